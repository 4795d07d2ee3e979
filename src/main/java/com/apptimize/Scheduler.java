/*
 * Holds a Runnable and hands it out through getTask. Nothing in this class runs the task.
 */
package com.apptimize;

public class Scheduler {
    private final Runnable task;

    public Scheduler(Runnable task) {
        this.task = task;
    }

    public Runnable getTask() {
        return task;
    }
}
