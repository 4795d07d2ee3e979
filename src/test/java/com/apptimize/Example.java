/*
 * Runs one ExperimentManager under Robolectric through each job in turn: choosing and running a
 * code-block variant, and reading dynamic variables with one type mismatch. It then records
 * events, metrics and scoped values, checks property settings and flushes both trackers.
 * Everything shares the single manager and its DataStore, so later reads see earlier writes.
 */
package com.apptimize;

import static org.robolectric.RuntimeEnvironment.getApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The example: an app that uses the library once for each job, printing what it gets back
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Two variants, each printing when run, so the output shows which method was chosen.
     */
    public static class CheckoutTest extends ApptimizeTest {
        @Override
        public void baseline() {
            System.out.println("checkout: baseline runs");
        }

        public void greenButton() {
            System.out.println("checkout: greenButton runs");
        }
    }

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output to stdout so Logger messages appear alongside the prints.
        ShadowLog.stream = System.out;
        // Each Scheduler's task only prints, so the output shows when flushTrackers runs it.
        ExperimentManager manager = new ExperimentManager(new DataStore(), new ConfigStore(), new SdkRegistry(),
                getApplication(), "example-api-key",
                new Scheduler(() -> System.out.println("session tracker flushed")),
                new Scheduler(() -> System.out.println("upload tracker flushed")), new ApptimizeOptions());

        // Code-block experiments
        manager.setExperimentListener((test, variant) -> System.out.println("listener: " + test + " ran " + variant));
        // buildKey drops the empty and null parts, giving key "checkout". The TestMethodKey
        // selects greenButton for test checkout.
        manager.putValue(KeyHelper.buildKey("", null, "checkout"), new TestMethodKey("checkout", "greenButton", false, null, null));
        // ExperimentManagerTest expects null here when the variant finishes without throwing.
        System.out.println("runTest returns " + manager.runTest("checkout", new CheckoutTest()));
        // Nothing stored names a variant for signup, the case where the tests expect baseline to
        // run.
        System.out.println("runTest of a test with no variant returns " + manager.runTest("signup", new CheckoutTest()));
        // Runs the named method directly, whatever variant is stored.
        manager.runNamedTest(new CheckoutTest(), "checkout", "baseline");
        // Reports the stored variant, greenButton, not the baseline just run by name.
        System.out.println("checkout's variant: " + manager.getTestInfos().get("checkout").getVariantName());

        // Dynamic variables, one stored with the wrong type
        manager.putValue("welcome", "Hello");
        // Stored with type "String", which mismatches the Integer variable read below.
        manager.putValue("retries", "three");
        System.out.println("welcome = " + manager.getVariable(new ApptimizeVar<>("welcome", String.class, "Hi", null)));
        // The type mismatch yields the default 3 and counts one VARIABLE_MISMATCH.
        System.out.println("retries = " + manager.getVariable(new ApptimizeVar<>("retries", Integer.class, 3, null)));

        // Events, metrics and scoped values
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("item", "book");
        // Records a timed event whose metadata gains the event type.
        manager.putObject("purchase", EventType.USER, metadata);
        // Timed only, so it appears among the timed values but is not a variable.
        manager.storeDouble("load time", 1.5);
        manager.putDouble("cart total", 42.0);
        // putDouble stored type "Double", matching Double.class, so this prints 42.0.
        System.out.println("cart total = " + manager.getVariable(new ApptimizeVar<>("cart total", Double.class, 0.0, null)));
        manager.removeValue("welcome");
        // The key is gone, so the default "Hi" prints.
        System.out.println("welcome after removeValue = " + manager.getVariable(new ApptimizeVar<>("welcome", String.class, "Hi", null)));
        manager.putScopedValue(ScopeType.USER, "plan", "pro");
        manager.putScopedValue(ScopeType.DEVICE, "model", "tablet");
        // Dropping DEVICE makes the next line print an empty device scope and only plan=pro for
        // the user.
        manager.removeScope(ScopeType.DEVICE);
        System.out.println("user scope " + manager.getScopedValues(ScopeType.USER) + ", device scope " + manager.getScopedValues(ScopeType.DEVICE));
        // Keyed by millisecond, so the purchase and load time may share one bucket or sit in two.
        System.out.println("timed values " + manager.getTimedValues());
        System.out.println("session " + manager.getSessionId());

        // Property settings; their names are hidden and empty in this source, so the allowed one is ""
        Properties properties = new Properties();
        // The surrounding spaces are trimmed by validateProperties, so the read below gives 30.
        properties.setProperty("", " 30 ");
        ExperimentManager.validateProperties(properties);
        System.out.println("readLongProperty = " + ExperimentManager.readLongProperty(properties));
        // An unlisted key makes validateProperties throw an ApptimizeException naming that key.
        properties.setProperty("unknown", "1");
        try {
            ExperimentManager.validateProperties(properties);
        } catch (Exception e) {
            System.out.println("validateProperties refuses: " + e);
        }
        // Runs the session task, then the upload task.
        manager.flushTrackers();
    }
}
