/*
 * Creates one EventTracker and one ResultTracker per registry and always returns those same
 * instances.
 */
package com.apptimize;

public class SdkRegistry {
    private final EventTracker eventTracker = new EventTracker();
    private final ResultTracker resultTracker = new ResultTracker();

    public EventTracker getEventTracker() {
        return eventTracker;
    }

    public ResultTracker getResultTracker() {
        return resultTracker;
    }
}
