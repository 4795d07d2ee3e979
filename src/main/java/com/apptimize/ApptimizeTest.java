/*
 * Base type for code-block tests, whose variants are methods picked by name, with baseline as the
 * required fallback.
 */
package com.apptimize;

// Apps subclass this with one public no-argument method per variant
public abstract class ApptimizeTest {
    public abstract void baseline();
}
