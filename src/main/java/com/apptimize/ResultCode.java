/*
 * Outcome codes counted by ResultTracker; the tests count VARIABLE_MISMATCH per failed variable
 * read.
 */
package com.apptimize;

public enum ResultCode {
    VARIABLE_MISMATCH
}
