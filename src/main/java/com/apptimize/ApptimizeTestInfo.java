/*
 * Immutable holder of the variant chosen for one test, built by DataStore.getTestInfos from a
 * stored TestMethodKey.
 */
package com.apptimize;

public class ApptimizeTestInfo {
    private final String variantName;

    public ApptimizeTestInfo(String variantName) {
        this.variantName = variantName;
    }

    public String getVariantName() {
        return variantName;
    }
}
