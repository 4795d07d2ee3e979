/*
 * Carries no state; an instance is only passed to ExperimentManager's constructor.
 */
package com.apptimize;

public class ConfigStore {
}
