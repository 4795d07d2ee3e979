/*
 * Runs A/B test variants and resolves experiment variables against a DataStore, and offers static
 * helpers that check and read Properties. runTest looks up the stored selection for a test.
 * runTestMethod then finds the matching method on the test object by reflection, falls back to
 * baseline() when that method cannot be used, and returns rather than throws a RuntimeException
 * from user code. getVariable hands back a stored value only when its type and fingerprint match
 * the variable, and otherwise the variable's default. Fixed log and error text is taken from a
 * string table decoded at class load.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ExperimentManager {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String logTag = ExperimentManager.class.getSimpleName();
    /**
     * Built by the same decoding routine as STRINGS; decode and toChars read no static fields, so
     * calling them here, before STRINGS is initialised, is fine.
     */
    public static String defaultName = decode(toChars(""));

    /**
     * Held only to be handed out by getStorage; no other method here reads it.
     */
    private final ConfigStore storage;
    /**
     * Source of stored test selections and variable values, and target of every write and scope
     * operation in this class.
     */
    private final DataStore store;
    private final SdkRegistry registry;

    private final Context appContext;
    private final String apiKey;
    private final Scheduler sessionTracker;
    private final Scheduler uploadTracker;

    private final ApptimizeOptions options;

    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS = {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};


    /**
     * Stores the collaborators as given; no argument is checked here, so a null store or registry
     * fails only later, when a method uses it.
     */
    public ExperimentManager(DataStore store, ConfigStore storage, SdkRegistry registry, Context appContext, String apiKey, Scheduler sessionTracker, Scheduler uploadTracker, ApptimizeOptions options) {
        this.store = store;
        this.storage = storage;
        this.registry = registry;
        this.appContext = appContext;
        this.apiKey = apiKey;
        this.sessionTracker = sessionTracker;
        this.uploadTracker = uploadTracker;
        this.options = options;
    }

    /**
     * Returns the RuntimeException raised while running the test, or null when the chosen method
     * or baseline() completed; only Errors and checked exceptions escape. With a null key the
     * default method name from the table is used, and the run is neither logged nor marked used.
     */
    public static RuntimeException runTestMethod(final ApptimizeTest test, final TestMethodKey testMethodKey, final String testName, final DataStore dataStore) {
        String testMethodName = STRINGS[36];
        try {
            if (testMethodKey != null) {
                // A non-null key supplies the variant's method name in place of the default.
                testMethodName = testMethodKey.getMethodName();
            }
            Method instanceMethod = null;
            try {
                // look for instance methods
                instanceMethod = test.getClass().getMethod(testMethodName);
            } catch (NoSuchMethodException ignored) {
                // retry with an alternate form of the method name
                String oldInstanceMethodName = testMethodName;
                String alternateName = null;
                // The alternate name is tried only when the name contains one of two table
                // substrings, checked in this order; when neither matches, control goes straight
                // to the baseline fallback.
                if (testMethodName.contains(STRINGS[59])) {
                    alternateName = testMethodName.replace(STRINGS[37], STRINGS[33]);
                } else if (testMethodName.contains(STRINGS[40])) {
                    alternateName = testMethodName.replace(STRINGS[34], STRINGS[55]);
                    oldInstanceMethodName = alternateName;
                }
                if (alternateName != null) {
                    try {
                        instanceMethod = test.getClass().getMethod(alternateName);
                        testMethodName = alternateName;
                    } catch (NoSuchMethodException ignored2) {
                    }
                }
                // Reached when both lookups fail: the test still runs its baseline, and the call
                // reports success with null.
                if (instanceMethod == null) {
                    Logger.warn(logTag, STRINGS[39] + oldInstanceMethodName + STRINGS[62] + testName + STRINGS[63]);
                    testMethodName = STRINGS[53];
                    test.baseline();
                    return null;
                }
            }
            // Logged only for a selected or named variant, not for the default method name.
            if (testMethodKey != null) {
                Logger.verbose(logTag, STRINGS[52] + testName + STRINGS[64] + testMethodName + STRINGS[45]);
            }
            //Validate that all exceptions thrown by the method are instances
            //of RuntimeException
            for (Class<?> exceptionClass : instanceMethod.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exceptionClass)) {
                    Logger.warn(logTag, STRINGS[60] + testMethodName + STRINGS[38] + testName + STRINGS[49]);
                    testMethodName = STRINGS[44];
                    test.baseline();
                    return null;
                }
            }
            // The run is recorded as used just before invocation, so it counts even if the method
            // then throws; recording is skipped for a null key or store.
            if (testMethodKey != null && dataStore != null) {
                String runKey = KeyHelper.buildKey(STRINGS[46], null, testName);
                dataStore.markUsed(runKey);
            }
            try {
                instanceMethod.invoke(test);
            } catch (IllegalAccessException iae) {
                Logger.error(logTag, STRINGS[56] + testMethodName + STRINGS[41] + testName + STRINGS[50], iae);
                testMethodName = STRINGS[57];
                test.baseline();
            } catch (InvocationTargetException e) {

                // InvocationTargetException wraps whatever the test method itself threw, so the
                // caller gets the cause, not the wrapper.
                if (e.getCause() instanceof RuntimeException) {
                    //A RuntimeException raised by the user code is handed back to the caller.
                    Logger.error(logTag, STRINGS[54] + testMethodName + STRINGS[61] + testName + STRINGS[35], e);
                    return (RuntimeException) e.getCause();
                } else {
                    //The method declares no checked exceptions, so this is unexpected: it is thrown on to the caller.
                    Logger.error(logTag, STRINGS[43] + testMethodName + STRINGS[51] + testName + STRINGS[58], e);
                    // sneakyThrow never returns, and the throw keyword only satisfies the
                    // compiler. The outer catch takes RuntimeException only, so this cause leaves
                    // the method.
                    throw sneakyThrow(e.getCause());
                }
            }
        } catch (RuntimeException e) {
            //Any other RuntimeException is logged and handed back to the caller.
            Logger.error(logTag, STRINGS[48] + testMethodName + STRINGS[42] + testName + STRINGS[47], e);
            return e;
        }
        return null;
    }

    /**
     * Looks up which variant was chosen for testName and runs it. If the lookup itself fails, only
     * baseline() runs, and any RuntimeException from it is returned.
     */
    public RuntimeException runTest(final String testName, final ApptimizeTest test) {
        TestMethodKey testMethodKey = null;
        try {
            String testKey = KeyHelper.buildKey(STRINGS[22], null, testName);
            StoredValue selectedVariation = store.getStoredValue(testKey);
            // With no stored selection, or with one of another type, testMethodKey stays null, so
            // runTestMethod runs the default method without marking it used.
            if (selectedVariation == null) {
                Logger.debug(logTag, STRINGS[24] + testName + STRINGS[23]);
            } else if (selectedVariation instanceof TestMethodKey) {
                testMethodKey = (TestMethodKey) selectedVariation;
            } else {
                Logger.verbose(logTag, STRINGS[19] + testName + STRINGS[20]);
            }
        } catch (Exception e) {
            // Catches any exception from key building or the store lookup; the test still runs,
            // falling back to baseline().
            Logger.severe(logTag, STRINGS[21], e);
            try {
                test.baseline();
            } catch (RuntimeException e2) {
                return e2;
            }
            return null;
        }
        return runTestMethod(test, testMethodKey, testName, store);
    }

    public DataStore getStore() {
        return store;
    }

    public ConfigStore getStorage() {
        return storage;
    }

    /**
     * Not cached: each call asks the registry.
     */
    public EventTracker getDataManager() {
        return registry.getEventTracker();
    }

    public void removeValue(String key) {
        store.remove(key);
    }

    public void putDouble(String metricName, double value) {
        store.putDouble(metricName, value);
    }

    public void storeDouble(String metricName, double value) {
        store.storeDouble(metricName, value);
    }

    public void putObject(String event, EventType eventType, Map<String, Object> metadata) {
        // Copies the caller's map first, so later changes the caller makes to its own map do not
        // go through this reference. A null map throws NullPointerException from the HashMap
        // constructor.
        metadata = new HashMap<String, Object>(metadata);

        store.putEvent(event, eventType, metadata);
    }

    /**
     * Returns the stored value only after three checks pass. A value must exist, its type must
     * equal the variable's type, and, when the variable has a fingerprint, the value must be a
     * StringValue whose fingerprint matches. Each failed check after the first records
     * VARIABLE_MISMATCH; every failure returns the default and leaves the key unmarked.
     */
    public <T> T getVariable(final ApptimizeVar<T> var) {
        final T defaultValue = VariableHelper.getDefaultValue(var);

        String varKey = VariableHelper.getKey(var);

        StoredValue sv = store.getStoredValue(varKey);

        // Absence is not a mismatch: it is logged at debug level and nothing is recorded.
        if (sv == null) {

            Logger.debug(logTag, STRINGS[6] + KeyHelper.formatKey(varKey) + STRINGS[9]);

            return defaultValue;

        } else {
            if (!sv.getType().equals(VariableHelper.getType(var))) {
                Logger.warn(logTag, STRINGS[8] + KeyHelper.formatKey(varKey) + STRINGS[12] + sv.getType() + STRINGS[4]);
                registry.getResultTracker().record(ResultCode.VARIABLE_MISMATCH);
                return defaultValue;
            }

            String expectedFingerprint = VariableHelper.getFingerprint(var);
            // Only StringValue carries a fingerprint here, so no other stored type can satisfy a
            // fingerprinted variable.
            if (expectedFingerprint != null && !(sv instanceof StringValue)) {
                Logger.warn(logTag, STRINGS[7] + KeyHelper.formatKey(varKey) + STRINGS[5]);
                registry.getResultTracker().record(ResultCode.VARIABLE_MISMATCH);
                return defaultValue;
            }

            if (expectedFingerprint != null) {
                String fingerprint = ((StringValue) sv).getFingerprint();
                // expectedFingerprint is non-null here, so a null stored fingerprint also counts
                // as a mismatch.
                if (!expectedFingerprint.equals(fingerprint)) {
                    Logger.warn(logTag, STRINGS[2] + KeyHelper.formatKey(varKey) + STRINGS[3] + fingerprint + STRINGS[11]);
                    registry.getResultTracker().record(ResultCode.VARIABLE_MISMATCH);
                    return defaultValue;
                }
            }
        }

        // Marked used once all checks pass, even when useDefault then yields the default.
        store.markUsed(varKey);

        // The cast is unchecked and relies on the type comparison above. For example, a stored
        // value flagged useDefault yields the variable's default even though every check passed.
        final T value = sv.useDefault() ? defaultValue : (T) sv.getValue();

        Logger.verbose(logTag, STRINGS[1] + KeyHelper.formatKey(varKey) + STRINGS[10] + value);

        return value;
    }

    public void putValue(String key, Object value) {
        store.putValue(key, value);
    }

    public void putScopedValue(ScopeType scopeType, String key, Object value) {
        store.putScopedValue(scopeType, key, value);
    }

    public void putScopedValues(ScopeType scopeType, Map<String, Object> values) {
        store.putScopedValues(scopeType, values);
    }

    public void removeScope(ScopeType scopeType) {
        store.removeScope(scopeType);
    }

    public Map<String, Object> getScopedValues(ScopeType scopeType) {

        return store.getScopedValues(scopeType);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getTimedValues() {
        return store.getTimedValues();
    }

    public String getSessionId() {
        return store.getSessionId();
    }

    public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
        store.setExperimentListener(listener);
    }

    /**
     * Keys that validateProperties accepts. All three collections are filled in the static block
     * below and cannot be modified afterwards.
     */
    static final Set<String> allowedKeys;
    static final Map<String, String> keyAliases;

    static final Map<String, String> valueAliases;

    static {
        Set<String> s = new HashSet<String>();
        s.add(decode(toChars("")));
        s.add(decode(toChars("")));
        s.add(decode(toChars("")));
        s.add(decode(toChars("")));
        s.add(decode(toChars("")));
        s.add(decode(toChars("")));
        s.add(decode(toChars("")));
        s.add(decode(toChars("")));
        allowedKeys = Collections.unmodifiableSet(s);

        Map<String, String> ka = new HashMap<String, String>();
        ka.put(decode(toChars("")), decode(toChars("")));
        ka.put(decode(toChars("")), decode(toChars("")));
        ka.put(decode(toChars("")), decode(toChars("")));
        ka.put(decode(toChars("")), decode(toChars("")));
        keyAliases = Collections.unmodifiableMap(ka);

        Map<String, String> va = new HashMap<String, String>();
        va.put(decode(toChars("")), decode(toChars("")));
        va.put(decode(toChars("")), decode(toChars("")));
        va.put(decode(toChars("")), decode(toChars("")));
        va.put(decode(toChars("")), decode(toChars("")));
        valueAliases = Collections.unmodifiableMap(va);
    }


    /**
     * Rejects the whole set at the first key outside allowedKeys, or at a key whose getProperty is
     * null (a non-String value), throwing ApptimizeException unchecked through sneakyThrow.
     * Accepted values are trimmed in place, so "  x " is stored back as "x".
     */
    public static void validateProperties(Properties properties) {
        //Iterate over the keys set, and check each of them to be sure they're allowed
        Enumeration keys = properties.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String val = properties.getProperty(key);
            if (val == null || !allowedKeys.contains(key)) {
                throw sneakyThrow(new ApptimizeException(STRINGS[0] + key));
            }
            properties.setProperty(key, val.trim());

        }
    }


    public static String readKeyProperty(final Properties properties) {
        // A value under the direct key is returned as written; only when that key is missing is
        // the alias key looked up and mapped.
        return properties.containsKey(STRINGS[26]) ? properties.getProperty(STRINGS[27]) : resolveProperty(properties, STRINGS[25], keyAliases);
    }

    public static String readValueProperty(final Properties properties) {
        return properties.containsKey(STRINGS[29]) ? properties.getProperty(STRINGS[30]) : resolveProperty(properties, STRINGS[28], valueAliases);
    }

    public static String readContainedProperty(final Properties properties) {
        return properties.containsKey(STRINGS[18]) ? properties.getProperty(STRINGS[17]) : null;
    }

    /**
     * Returns null when the key is absent. A present value must be one of the alias names and is
     * swapped for its mapped value; otherwise ApptimizeException is thrown unchecked. For example,
     * if aliases held "a" to "b", a value "a" gives "b", while "c" throws.
     */
    private static String resolveProperty(final Properties properties, final String key, final Map<String, String> aliases) {
        String expandedKey = null;
        if (properties.containsKey(key)) {
            final String value = properties.getProperty(key);
            if (!aliases.containsKey(value)) {
                throw sneakyThrow(new ApptimizeException(STRINGS[31] + key + STRINGS[32] + value));
            }
            expandedKey = aliases.get(value);
        }

        return expandedKey;

    }

    /**
     * An absent property gives null. A present one must parse as a decimal long, so "42" gives 42,
     * while "4.2" or " 42" throws the checked ApptimizeException. Values are free of surrounding
     * spaces only if validateProperties trimmed them first.
     */
    public static Long readLongProperty(final Properties properties) throws ApptimizeException {
        Long number = null;
        String numberString = properties.getProperty(STRINGS[13]);
        if (numberString != null) {
            try {
                number = Long.parseLong(numberString);
            } catch (NumberFormatException e) {
                throw new ApptimizeException(STRINGS[14]);
            }
        }
        return number;
    }

    /**
     * Tri-state: null when absent, otherwise true only for "true" in any letter case, so "yes" or
     * "1" gives false.
     */
    public static Boolean readBooleanOrNull(final Properties properties) {
        Boolean value = null;
        String prop = properties.getProperty(STRINGS[15]);
        if (prop != null) {
            value = Boolean.valueOf(prop);
        }

        return value;
    }

    public static String readString(final Properties properties) {
        return properties.getProperty(STRINGS[65]);
    }

    /**
     * Same parsing as readBooleanOrNull, but it reads its own table key and treats absence as
     * false.
     */
    public static boolean readBoolean(final Properties properties) {
        boolean value = false;
        String prop = properties.getProperty(STRINGS[16]);
        if (prop != null) {
            value = Boolean.valueOf(prop);
        }
        return value;
    }

    /**
     * Calls run() on each tracker's task directly, session first; an exception from the first
     * skips the second.
     */
    public void flushTrackers() {
        sessionTracker.getTask().run();
        uploadTracker.getTask().run();
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getApiKey() {
        return apiKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }


    /**
     * Runs a variant chosen by the caller without consulting the store. The key is always non-null
     * here, so the run is logged and marked used.
     */
    public RuntimeException runNamedTest(ApptimizeTest test, String testName, String variantName) {
        return runTestMethod(test, new TestMethodKey(testName, variantName, false, null, null), testName,
                store);
    }

    // Single-character strings get their first character masked
    private static char[] toChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x18;
        }
        return chars;
    }

    // Undoes the repeating five-value XOR mask of the string table
    private static String decode(char[] chars) {
        // Each character is XORed with the mask picked by its position modulo 5, from the cycle
        // 46, 101, 16, 77, 24. For example, a char of value 65 at index 0 becomes 65 ^ 46 = 111,
        // and index 7 uses 16. The array is changed in place.
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 77;
                    break;
                default:
                    mask = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        // intern() returns the shared canonical instance, so equal decoded strings are the same
        // object.
        return new String(chars).intern();
    }

    // Throws the given exception without it having to be declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
