/*
 * Describes one dynamic variable: its store key, expected class, default and optional fingerprint.
 * The package-private fields are read through VariableHelper's static accessors.
 */
package com.apptimize;

public class ApptimizeVar<T> {
    final String name;
    final Class<T> type;
    final T defaultValue;
    final String fingerprint;

    public ApptimizeVar(String name, Class<T> type, T defaultValue, String fingerprint) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.fingerprint = fingerprint;
    }
}
