/*
 * Checks ExperimentManager's behaviour through a shared manager whose Scheduler tasks append to a
 * list and whose registry is kept for reading result counts. It covers choosing variants and
 * notifying the listener once, falling back to baseline, and handing back runtime exceptions. It
 * also covers variable reads with defaults, type and fingerprint mismatches, timed events, scoped
 * values, property checks and tracker flushing. JUnit makes a new instance per test method, so
 * each test starts with an empty DataStore.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperimentManagerTest {
    /**
     * Collects which Scheduler task ran, in order.
     */
    private final List<String> ran = new ArrayList<>();
    /**
     * Kept in a field so tests can read the counts of the manager's ResultTracker.
     */
    private final SdkRegistry registry = new SdkRegistry();
    private final ExperimentManager manager = new ExperimentManager(new DataStore(), new ConfigStore(), registry,
            RuntimeEnvironment.getApplication(), "key", new Scheduler(() -> ran.add("session")),
            new Scheduler(() -> ran.add("upload")), new ApptimizeOptions());
    /**
     * One shared instance, so assertSame can prove runTest returns the exact exception thrown.
     */
    private static final IllegalStateException failure = new IllegalStateException();

    /**
     * Variants for the tests: baseline and green record themselves, failing throws a
     * RuntimeException, checked declares a checked exception, and broken throws an Error.
     */
    public static class Checkout extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        public void baseline() {
            ran.add("baseline");
        }

        public void green() {
            ran.add("green");
        }

        public void failing() {
            throw failure;
        }

        /**
         * runTestFallsBackToBaseline expects this variant not to run, with baseline running
         * instead.
         */
        public void checked() throws Exception {
            ran.add("checked");
        }

        public void broken() {
            throw new AssertionError();
        }
    }

    /**
     * Stores the chosen variant under key "checkout", which is what buildKey yields here.
     */
    private void select(String variant) {
        manager.putValue(KeyHelper.buildKey("", null, "checkout"), new TestMethodKey("checkout", variant, false, null, null));
    }

    /**
     * Uses a fresh Checkout so the result lists only this run's methods, and asserts a successful
     * run returns null.
     */
    private String run() {
        Checkout test = new Checkout();
        assertNull(manager.runTest("checkout", test));
        return String.join(",", test.ran);
    }

    @Test
    public void runTestRunsTheStoredVariantAndTellsTheListenerOnce() {
        List<String> heard = new ArrayList<>();
        manager.setExperimentListener((test, variant) -> heard.add(test + ":" + variant));
        select("green");
        assertEquals("green", run());
        assertEquals("green", run());
        // Two runs give one notification, because markUsed notifies only on a key's first use.
        assertEquals(List.of("checkout:green"), heard);
        assertEquals("green", manager.getTestInfos().get("checkout").getVariantName());
    }

    @Test
    public void runTestFallsBackToBaseline() {
        // With nothing stored, baseline runs.
        assertEquals("baseline", run());
        select("missing");
        // An unknown variant name also falls back to baseline.
        assertEquals("baseline", run());
        select("checked");
        // A variant declaring a checked exception is not chosen either.
        assertEquals("baseline", run());
    }

    @Test
    public void aVariantsRuntimeExceptionIsHandedBackAndNamedVariantsRun() {
        select("failing");
        // A RuntimeException from a variant is returned rather than thrown.
        assertSame(failure, manager.runTest("checkout", new Checkout()));
        select("broken");
        // An Error from a variant propagates out of runTest.
        assertThrows(AssertionError.class, () -> manager.runTest("checkout", new Checkout()));
        Checkout test = new Checkout();
        // The stored "broken" variant is ignored; the named green runs and null is returned.
        assertNull(manager.runNamedTest(test, "checkout", "green"));
        assertEquals(List.of("green"), test.ran);
    }

    @Test
    public void getVariableReturnsTheStoredValueOrTheDefault() {
        ApptimizeVar<String> greeting = new ApptimizeVar<>("greeting", String.class, "Hi", null);
        // Nothing is stored yet, so the default is returned.
        assertEquals("Hi", manager.getVariable(greeting));
        manager.putValue("greeting", "Hello");
        // The plain stored value has type "String", matching String.class.
        assertEquals("Hello", manager.getVariable(greeting));
        manager.putValue("greeting", new StoredValue("String", "Hello", true));
        // useDefault true forces the default even though a value is stored.
        assertEquals("Hi", manager.getVariable(greeting));
        // None of these reads counts as a mismatch.
        assertEquals(0, registry.getResultTracker().getCount(ResultCode.VARIABLE_MISMATCH));
    }

    @Test
    public void eachMismatchGivesTheDefaultAndIsCounted() {
        ResultTracker results = registry.getResultTracker();
        manager.putValue("retries", "three");
        // "three" has type "String" but the variable wants Integer, so the default 3 is returned
        // and counted.
        assertEquals(3, (int) manager.getVariable(new ApptimizeVar<>("retries", Integer.class, 3, null)));
        assertEquals(1, results.getCount(ResultCode.VARIABLE_MISMATCH));
        ApptimizeVar<String> title = new ApptimizeVar<>("title", String.class, "Hi", "f1");
        manager.putValue("title", new StringValue("String", "Hello", "f2"));
        // Fingerprint f2 does not match the variable's f1, giving the default and count 2.
        assertEquals("Hi", manager.getVariable(title));
        assertEquals(2, results.getCount(ResultCode.VARIABLE_MISMATCH));
        manager.putValue("title", "Hello");
        // A plain StoredValue has no fingerprint, so the variable with f1 mismatches again, giving
        // count 3.
        assertEquals("Hi", manager.getVariable(title));
        assertEquals(3, results.getCount(ResultCode.VARIABLE_MISMATCH));
        manager.putValue("title", new StringValue("String", "Hello", "f1"));
        // Matching type and fingerprint return the stored value.
        assertEquals("Hello", manager.getVariable(title));
    }

    @Test
    public void eventsAndMeasurementsAreRecordedInTime() {
        // A mutable copy, because Map.of maps cannot be changed.
        Map<String, Object> metadata = new HashMap<>(Map.of("item", "book"));
        manager.putObject("purchase", EventType.USER, metadata);
        manager.storeDouble("load", 1.5);
        Map<String, Object> recorded = new HashMap<>();
        // Merges all millisecond buckets, since the two records may fall in one bucket or two.
        manager.getTimedValues().values().forEach(recorded::putAll);
        assertEquals(Map.of("item", "book", "type", EventType.USER), recorded.get("purchase"));
        assertEquals(1.5, recorded.get("load"));
        // The caller's map is left without the "type" entry.
        assertEquals(Map.of("item", "book"), metadata);
    }

    @Test
    public void putDoubleIsReadBackAndRemoveValueDropsIt() {
        ApptimizeVar<Double> total = new ApptimizeVar<>("total", Double.class, 0.0, null);
        manager.putDouble("total", 42.0);
        // The stored type "Double" matches Double.class, so the value reads back.
        assertEquals(42.0, manager.getVariable(total), 0);
        manager.removeValue("total");
        // After removal the default 0.0 returns.
        assertEquals(0.0, manager.getVariable(total), 0);
    }

    @Test
    public void scopedValuesAreKeptPerScope() {
        manager.putScopedValue(ScopeType.USER, "plan", "pro");
        // Copies every entry into the DEVICE scope.
        manager.putScopedValues(ScopeType.DEVICE, Map.of("model", "tablet"));
        manager.removeScope(ScopeType.DEVICE);
        assertEquals(Map.of("plan", "pro"), manager.getScopedValues(ScopeType.USER));
        // A removed scope reads back as empty.
        assertTrue(manager.getScopedValues(ScopeType.DEVICE).isEmpty());
    }

    // The property names are hidden and empty in this source, so each read looks up the property ""
    @Test
    public void validatePropertiesTrimsAllowedKeysAndRefusesOthers() {
        Properties properties = new Properties();
        properties.setProperty("", " 30 ");
        ExperimentManager.validateProperties(properties);
        // The allowed value comes back trimmed, " 30 " to "30".
        assertEquals("30", properties.getProperty(""));
        properties.setProperty("unknown", "1");
        // The exception message is the refused key.
        assertEquals("unknown", assertThrows(ApptimizeException.class, () -> ExperimentManager.validateProperties(properties)).getMessage());
    }

    @Test
    public void readPropertiesParseOrRefuse() throws ApptimizeException {
        Properties properties = new Properties();
        // With nothing set, readBoolean gives false and readBooleanOrNull gives null.
        assertEquals(false, ExperimentManager.readBoolean(properties));
        assertNull(ExperimentManager.readBooleanOrNull(properties));
        properties.setProperty("", "30");
        // "30" parses to 30L.
        assertEquals(30L, (long) ExperimentManager.readLongProperty(properties));
        properties.setProperty("", "thirty");
        // A non-numeric value throws ApptimizeException.
        assertThrows(ApptimizeException.class, () -> ExperimentManager.readLongProperty(properties));
    }

    @Test
    public void flushTrackersRunsBothTasks() {
        manager.flushTrackers();
        // The session task runs before the upload task.
        assertEquals(List.of("session", "upload"), ran);
    }
}
