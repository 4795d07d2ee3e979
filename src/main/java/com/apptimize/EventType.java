/*
 * Event kinds; DataStore.putEvent stores the kind under "type" in the event's metadata.
 */
package com.apptimize;

public enum EventType {
    USER
}
