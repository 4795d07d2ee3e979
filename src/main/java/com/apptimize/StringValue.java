/*
 * A string StoredValue that also carries a fingerprint, with useDefault always false.
 */
package com.apptimize;

public class StringValue extends StoredValue {
    private final String fingerprint;

    public StringValue(String type, String value, String fingerprint) {
        super(type, value, false);
        this.fingerprint = fingerprint;
    }

    /**
     * The tests expect a read to succeed only when this equals the ApptimizeVar's fingerprint.
     */
    public String getFingerprint() {
        return fingerprint;
    }
}
