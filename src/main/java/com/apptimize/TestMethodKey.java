/*
 * A StoredValue that also records which test it selects a variant for and the variant's name.
 * DataStore uses it to notify listeners and report test infos.
 */
package com.apptimize;

public class TestMethodKey extends StoredValue {
    private final String testName;
    private final String variantName;

    /**
     * The argument order differs from StoredValue's: type and value come last.
     */
    public TestMethodKey(String testName, String variantName, boolean useDefault, String type, Object value) {
        super(type, value, useDefault);
        this.testName = testName;
        this.variantName = variantName;
    }

    public String getTestName() {
        return testName;
    }

    // The variant's name is the name of the method that runs it
    public String getMethodName() {
        return variantName;
    }
}
