/*
 * Names the separate key/value maps DataStore keeps per scope.
 */
package com.apptimize;

public enum ScopeType {
    USER,
    DEVICE
}
