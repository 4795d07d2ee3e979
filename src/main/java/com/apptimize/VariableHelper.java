/*
 * Static accessors for ApptimizeVar's package-private fields, used to look up and check stored
 * values.
 */
package com.apptimize;

public class VariableHelper {
    public static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    public static String getKey(ApptimizeVar<?> var) {
        // The variable's name is used unchanged as its store key.
        return var.name;
    }

    // The simple class name, as DataStore.putValue types what it stores
    public static String getType(ApptimizeVar<?> var) {
        return var.type.getSimpleName();
    }

    public static String getFingerprint(ApptimizeVar<?> var) {
        return var.fingerprint;
    }
}
