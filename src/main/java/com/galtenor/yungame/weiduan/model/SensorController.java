/*
 * Exposes the host device's sensors to the remote session by numbered handle and forwards their
 * readings. The constructor numbers every sensor from TYPE_ALL starting at 1 and gives each a
 * SensorConfig with zero sampling period and latency. A batch op stores requested rates, converted
 * from ns to µs. An activate op registers or unregisters the shared listener for one sensor using
 * those stored rates. Each reading goes through reportSensorEvent, which finds the handle again by
 * list position and sends it to the session.
 */
package com.galtenor.yungame.weiduan.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import com.galtenor.yungame.weiduan.beans.game.SensorConfig;
import com.galtenor.yungame.weiduan.config.Settings;
import com.galtenor.yungame.weiduan.presenter.PlayerPresenter;

public class SensorController {

    private static final String TAG = "lbclda:YunSensor";
    private static final boolean debug = Settings.enabled;

    private final PlayerPresenter presenter;

    // Sensors available
    private final SensorManager sensorManager;
    /**
     * Handle h refers to sensors.get(h - 1), so the order returned by getSensorList fixes the
     * numbering.
     */
    private final List<Sensor> sensors;
    /**
     * Keyed by the same 1-based handles; batch ops change these configs in place.
     */
    private final HashMap<Integer, SensorConfig> sensorHandles = new HashMap<>();

    /**
     * {@link SensorController} collects all sensors available on the host Android device and
     * assigns each of them a 1-based handle; the sensor list is returned by {@link #getSensors()}.
     */
    public SensorController(PlayerPresenter presenter) {
        this.presenter = presenter;

        sensorManager = (SensorManager) this.presenter.getContext().getSystemService(
                Context.SENSOR_SERVICE);

        sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        if (sensors != null) {
            for (int i = 0, e = sensors.size(); i < e; i++) {
                // Every sensor starts with zero period and zero latency until a batch op sets
                // them.
                sensorHandles.put(i + 1, new SensorConfig(sensors.get(i), false, 0, 0));
            }
        }
    }

    /**
     * Sensor event listener, forwards every sensor change to the remote session.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (Settings.enabled) Log.i("YunSensor", "onSensorChanged:" + event.toString() + ", sensor:" + event.sensor.toString());
            reportSensorEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i("YunSensor", "onAccuracyChanged to " + accuracy + " on sensor:" + sensor.toString());
        }
    };

    private void reportSensorEvent(SensorEvent event) {

        // With no session, readings are dropped rather than queued.
        if (this.presenter.getSession().getSession() == null) {
            return;
        }
        // Accelerometer events and sensor type 27 are not reported
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER &&
                event.sensor.getType() != 27) {
            this.presenter.getSession().getSession().sendSensorEvent(
                    findSensorHandle(event.sensor),
                    event.sensor.getType(),
                    event.accuracy,
                    event.timestamp,
                    event.values
            );
        }
    }

    private int findSensorHandle(Sensor sensor) {
        // A linear scan by identity returns the 1-based handle, or -1 for a sensor not in the
        // list; for example, the third sensor in the list gives 3.
        int handle = -1;
        if (sensors != null) {
            for (int i = 0, e = sensors.size(); i < e; i++) {
                if (sensors.get(i) == sensor) {
                    handle = i + 1;
                    break;
                }
            }
        }
        return handle;
    }

    public List<Sensor> getSensors() {
        return sensors;
    }

    public void handleSensorOp(int subOp, int handle, int param1, int param2) {
        switch (subOp) {
            case 1/*activateSensor*/:
                if (debug) {
                    Log.i("YunSensor", "activateSensor(handle=" + handle + ", enabled=" + param1
                            + ")");
                }

                SensorConfig config = sensorHandles.get(handle);

                // The handle must be in 1..size and have a config; 0, negative or out-of-range
                // handles are logged and ignored.
                if (handle > 0 && handle <= sensors.size() && config != null) {
                    Sensor sensor = sensors.get(handle - 1);

                    // Any non-zero param1 enables the sensor. The rates are read at this moment,
                    // so a batch op must come before activation for its values to apply.
                    if (param1 != 0) {
                        sensorManager.registerListener(sensorListener,
                                sensor,
                                config.samplingPeriodUs,
                                config.maxReportLatencyUs);
                    } else {
                        // Only this sensor is detached; the listener stays registered for any
                        // others.
                        sensorManager.unregisterListener(sensorListener,
                                sensor);
                    }
                } else {
                    Log.w(TAG, "invalid sensor handle:" + handle);
                }
                break;
            case 2/*batchSensor*/:
                if (debug) {
                    Log.i("YunSensor", "batchSensor(handle=" + handle + ", sampling_period_ns="
                            + param1 + ", max_report_latency_ns=" + param2);
                }
                config = sensorHandles.get(handle);

                if (handle > 0 && handle <= sensors.size() && config != null) {
                    // Nanoseconds become microseconds by integer division: 20000000 ns becomes
                    // 20000 µs, and values under 1000 ns become 0.
                    config.samplingPeriodUs = param1 / 1000;
                    config.maxReportLatencyUs = param2 / 1000;
                } else {
                    Log.w(TAG, "invalid sensor handle:" + handle);
                }
                // Sub-ops other than 1 and 2 fall out of the switch and are ignored without a log.
                break;
        }
    }

    /** Stop listening all sensors */
    public void stopListening() {
        // Detaches the listener from every sensor at once; the stored configs are kept for a later
        // activation.
        sensorManager.unregisterListener(sensorListener);
    }
}
