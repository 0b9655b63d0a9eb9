/*
 * Feeds device location to the remote session, either as real fixes from the fused provider or,
 * when the "pref_mock_location" preference is on, as a generated track. setLocationRequested
 * starts or stops listening. In mock mode, the first real fix, the last known fix or a fixed
 * fallback position seeds a SimpleLocationMock. A runnable on the presenter's handler then reports
 * nextLocation() every second. Real fixes and mock ticks both end in reportLocation, and the mock
 * generator field is shared by the listener, the runnable and setLocationRequested.
 */
package com.galtenor.yungame.weiduan.model;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.galtenor.yungame.client.SimpleLocationMock;
import com.galtenor.yungame.weiduan.config.Settings;
import com.galtenor.yungame.weiduan.presenter.PlayerPresenter;
import com.galtenor.yungame.weiduan.utils.PermissionUtils;

/**
 * Supply simple location info based on {@link LocationManager} API.
 *
 */
public class LocationReporter {

    private static final String TAG = "lbclda:YunLocation";
    // For debug
    private static final boolean debug = Settings.enabled;

    private final PlayerPresenter presenter;
    /**
     * Read once in the constructor, so a change to the preference takes effect only for a new
     * instance.
     */
    private final boolean mockLocationEnabled;
    private final LocationManager locationManager;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "onLocationChanged:" + location.toString());

            // In mock mode real fixes are never reported. Only a fix that arrives while no
            // generator exists is used, to seed one and restart the loop.
            if (mockLocationEnabled) {
                if (mockLocationGenerator == null) {
                    mockLocationGenerator = new SimpleLocationMock(location);
                    // Removing before posting keeps at most one pending copy of the runnable, so
                    // the ticks cannot multiply.
                    presenter.getHandler().removeCallbacks(mockLocationRunnable);
                    presenter.getHandler().post(mockLocationRunnable);
                }
            } else {
                reportLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Null means the mock loop is idle; setting it back to null makes the loop stop at its next
     * tick.
     */
    private SimpleLocationMock mockLocationGenerator = null;
    private final Runnable mockLocationRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop reschedules itself only while this check passes, so clearing the generator
            // ends it after at most one more run.
            if (mockLocationEnabled && mockLocationGenerator != null) {
                Log.i(TAG, "mMockLocationR run");
                Location location = mockLocationGenerator.nextLocation();
                reportLocation(location);

                // The fixed 1000 ms period does not depend on minUpdateIntervalMs.
                presenter.getHandler().postDelayed(this, 1000);
            } else {
                Log.d(TAG, "mMockLocationR not enable");
            }
        }
    };


    public LocationReporter(PlayerPresenter presenter) {

        this.presenter = presenter;

        mockLocationEnabled = PreferenceManager.getDefaultSharedPreferences(presenter.getContext()).getBoolean(
                "pref_mock_location", false);

        locationManager = (LocationManager) this.presenter.getContext().getSystemService(
                Context.LOCATION_SERVICE);

        if (debug) {
            Log.i(TAG, "mMockLocation=" + mockLocationEnabled);
        }
    }

    private void reportLocation(Location location) {
        // With no session, the location is dropped and nothing is queued for later.
        if (this.presenter.getSession().getSession() == null) {
            return;
        }
        this.presenter.getSession().getSession().sendLocationEvent(location.getProvider(),
                location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                location.getTime(), location.getElapsedRealtimeNanos());
    }

    /**
     * Enable or disable listening location change event. When requests disabling, parameter
     * <code>minUpdateIntervalMs</code> will be ignored.
     *
     * @param disabled If true, means toggle off. Otherwise listening request will be requested
     *                 according to <code>minUpdateIntervalMs</code>.
     * @param minUpdateIntervalMs the minimum interval between location updates, in milliseconds.
     */
    public void setLocationRequested(boolean disabled, long minUpdateIntervalMs) {
        if (disabled) {
            // stop listening location
            if (debug) {
                Log.i(TAG, "disable location listener");
            }
            // Clearing the generator lets the next enable seed a fresh mock track from a new
            // position.
            if (mockLocationEnabled) {
                mockLocationGenerator = null;
                this.presenter.getHandler().removeCallbacks(mockLocationRunnable);
            }

            this.locationManager.removeUpdates(locationListener);
        } else {
            // start listening location
            if (debug) {
                Log.i(TAG, "request location update, interval=" + minUpdateIntervalMs + "ms");
            }

            // Request fine location permission.
            if (this.presenter.getActivity() != null && !PermissionUtils.hasPermission(this.presenter.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The permission request does not wait for an answer. If the permission is still
                // missing, the SecurityException below is caught and the listener is not
                // registered.
                List<String> permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                PermissionUtils.requestPermissions(this.presenter.getActivity(), permissionList);
            }

            // The mock is seeded only once, so a repeated enable while the loop runs does not
            // reset the track.
            if (mockLocationEnabled && mockLocationGenerator == null) {

                Location location = null;
                try {
                    location = locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
                } catch (SecurityException e) {
                    Log.w(TAG, "failed to requestLocationUpdates:" + e.toString());
                }

                if (debug) {
                    Log.i(TAG, "last location=" + (location == null ? "null" : location.toString()));
                }

                // Without a last known fix, the mock track starts from a fixed coordinate with no
                // accuracy or time set.
                if (location == null) {
                    // Fake a location entry
                    location = new Location(LocationManager.GPS_PROVIDER);
                    location.setLatitude(31.239688873291016);
                    location.setLongitude(121.49756622314453);
                }

                mockLocationGenerator = new SimpleLocationMock(location);
                this.presenter.getHandler().removeCallbacks(mockLocationRunnable);
                this.presenter.getHandler().post(mockLocationRunnable);
            }
            // register listener
            try {
                // A minimum distance of 0 limits updates by time only, and callbacks arrive on the
                // main looper.
                this.locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER,
                        minUpdateIntervalMs, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.w(TAG, "failed to requestLocationUpdates:" + e.toString());
            }
        }
    }

    public void startMockUpdates() {
        // Posts one tick; the runnable keeps going only if mock mode is on and a generator already
        // exists.
        this.presenter.getHandler().post(mockLocationRunnable);
    }

    public void stopMockUpdates() {
        // Cancels the pending tick but keeps the generator, so startMockUpdates resumes the same
        // track.
        this.presenter.getHandler().removeCallbacks(mockLocationRunnable);
    }

    public void stopLocationUpdates() {
        // Stops real fixes only; a running mock loop keeps reporting.
        this.locationManager.removeUpdates(locationListener);
    }
}
