/*
 * Immutable stored entry: a type name compared with a variable's class, the value, and a flag to
 * ignore it.
 */
package com.apptimize;

public class StoredValue {
    private final String type;
    private final Object value;
    private final boolean useDefault;

    public StoredValue(String type, Object value, boolean useDefault) {
        this.type = type;
        this.value = value;
        this.useDefault = useDefault;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * ExperimentManagerTest expects getVariable to return the variable's default when this is
     * true.
     */
    public boolean useDefault() {
        return useDefault;
    }
}
