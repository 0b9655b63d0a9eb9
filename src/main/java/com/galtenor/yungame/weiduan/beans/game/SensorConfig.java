/*
 * Plain holder of two public, mutable microsecond values, copied from the constructor's arguments
 * as given, with no range check.
 */
package com.galtenor.yungame.weiduan.beans.game;

import android.hardware.Sensor;

/**
 * The rate the remote side asked for one sensor, in microseconds.
 */
public class SensorConfig {
    public int samplingPeriodUs;
    public int maxReportLatencyUs;

    public SensorConfig(Sensor sensor, boolean active, int samplingPeriodUs, int maxReportLatencyUs) {
        this.samplingPeriodUs = samplingPeriodUs;
        this.maxReportLatencyUs = maxReportLatencyUs;
    }
}
