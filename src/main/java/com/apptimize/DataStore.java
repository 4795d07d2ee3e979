/*
 * Keeps one session's state in memory: keyed StoredValue entries, timestamped events and
 * measurements, per-scope key/value maps and a random session id. TestMethodKey entries name the
 * variant chosen for a test. markUsed reads them to notify the listener once per key, and
 * getTestInfos summarises them. record groups timed entries by the current millisecond in
 * ascending order. Getters return copies of the outer maps, but nested maps and stored objects are
 * shared with the store.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

// In-memory store of the values, events, metrics and scoped values of a session
public class DataStore {
    private final Map<String, StoredValue> values = new HashMap<String, StoredValue>();
    /**
     * Keys ever passed to markUsed. Nothing removes them, so removing and re-putting a key does
     * not notify again.
     */
    private final Set<String> usedKeys = new HashSet<String>();
    /**
     * A TreeMap, so buckets iterate by ascending millisecond. Each bucket maps an entry name to
     * its value.
     */
    private final Map<Long, Map<String, Object>> timedValues = new TreeMap<Long, Map<String, Object>>();
    private final Map<ScopeType, Map<String, Object>> scopedValues = new HashMap<ScopeType, Map<String, Object>>();
    /**
     * Generated once per DataStore, so each new store is a new session id.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private Apptimize.OnExperimentRunListener experimentListener;

    public StoredValue getStoredValue(String key) {
        return values.get(key);
    }

    public void putValue(String key, Object value) {
        // Values that are not already a StoredValue are wrapped with their simple class name as
        // the type and useDefault false. For example, "three" becomes type "String" and 42.0
        // becomes type "Double". A null value throws NullPointerException from getClass.
        values.put(key, value instanceof StoredValue ? (StoredValue) value : new StoredValue(value.getClass().getSimpleName(), value, false));
    }

    public void remove(String key) {
        values.remove(key);
    }

    // The first use of a key that holds a test's variant tells the listener that the test ran it
    public void markUsed(String key) {
        StoredValue value = values.get(key);
        // usedKeys.add is evaluated first on every call. A key used before a listener is set, or
        // while it holds a non-test value, therefore never notifies later.
        if (usedKeys.add(key) && value instanceof TestMethodKey && experimentListener != null) {
            TestMethodKey testMethodKey = (TestMethodKey) value;
            experimentListener.onExperimentRun(testMethodKey.getTestName(), testMethodKey.getMethodName());
        }
    }

    public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
        experimentListener = listener;
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> testInfos = new HashMap<String, ApptimizeTestInfo>();
        // If two keys hold the same test name, the one the HashMap iterates last wins.
        for (StoredValue value : values.values()) {
            if (value instanceof TestMethodKey) {
                TestMethodKey testMethodKey = (TestMethodKey) value;
                testInfos.put(testMethodKey.getTestName(), new ApptimizeTestInfo(testMethodKey.getMethodName()));
            }
        }
        return testInfos;
    }

    public void putDouble(String metricName, double value) {
        putValue(metricName, value);
    }

    /**
     * Unlike putDouble, this only adds a timed entry and is not readable as a stored value.
     */
    public void storeDouble(String metricName, double value) {
        record(metricName, value);
    }

    public void putEvent(String event, EventType eventType, Map<String, Object> metadata) {
        // Writes the event type into the caller's map itself, and that same map object is then
        // stored.
        metadata.put("type", eventType);
        record(event, metadata);
    }

    private void record(String name, Object value) {
        // Two records in the same millisecond share one bucket, and the same name there overwrites
        // the earlier value.
        Long time = System.currentTimeMillis();
        Map<String, Object> recorded = timedValues.get(time);
        if (recorded == null) {
            recorded = new HashMap<String, Object>();
            timedValues.put(time, recorded);
        }
        recorded.put(name, value);
    }

    public Map<Long, Map<String, Object>> getTimedValues() {
        // Copies only the outer map; the bucket maps are the live ones.
        return new TreeMap<Long, Map<String, Object>>(timedValues);
    }

    public void putScopedValue(ScopeType scopeType, String key, Object value) {
        scope(scopeType).put(key, value);
    }

    public void putScopedValues(ScopeType scopeType, Map<String, Object> values) {
        scope(scopeType).putAll(values);
    }

    public void removeScope(ScopeType scopeType) {
        scopedValues.remove(scopeType);
    }

    public Map<String, Object> getScopedValues(ScopeType scopeType) {
        // For an absent or removed scope, this creates and keeps an empty map before copying it.
        return new HashMap<String, Object>(scope(scopeType));
    }

    private Map<String, Object> scope(ScopeType scopeType) {
        Map<String, Object> scope = scopedValues.get(scopeType);
        if (scope == null) {
            scope = new HashMap<String, Object>();
            scopedValues.put(scopeType, scope);
        }
        return scope;
    }

    public String getSessionId() {
        return sessionId;
    }
}
