/*
 * Reads the device's last known position and can register for location updates. getInstance keeps
 * one shared instance bound to the first Activity passed to it. getCurrentUserLocation asks the
 * network provider first and falls back to GPS when that fix is missing or has a zero coordinate,
 * then copies the result into a game UserLocation bean. Lookups and updates both need fine and
 * coarse location permissions; without either, lookups return null and startLocationUpdates does
 * nothing. The update listener only logs, so the positions read by getCurrentUserLocation come
 * from the last-known cache and not from those callbacks.
 */
package com.galtenor.yungame.weiduan.model;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import com.galtenor.yungame.weiduan.utils.PermissionUtils;

/**
 * 获取用户当前的定位信息
 */
public class UserLocation {
    private final Activity activity;
    private final LocationManager locationManager;
    private static UserLocation instance;

    private UserLocation(Activity activity) {
        this.activity = activity;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public static UserLocation getInstance(Activity activity) {
        if (instance == null) {
            synchronized (UserLocation.class) {
                if (instance == null) {
                    // Only the first call's Activity is kept; later calls return this instance and
                    // ignore their argument.
                    instance = new UserLocation(activity);
                }
            }
        }
        return instance;
    }
    /**
     * 先取网络定位，无效时再取GPS定位
     */
    private Location getBestLocation(Activity activity){
        Location location = getNetworkLocation(activity);
        Log.d("lbclda:UserLocation", "NetworkLocation : " + location);
        if (!isValidLocation(location)) {
            // The GPS result is returned without validation, so it may be null or have a zero
            // coordinate.
            location = getGpsLocation(activity);
            Log.d("lbclda:UserLocation", "GpsLocation : " + location);
        }
        return location;
    }
    /**
     * Judgment of the location information is valid 判断位置信息是否有效
     */
    private boolean isValidLocation(Location location) {
        boolean isValid=false;
        if (location != null) {
            double locationLongitude = location.getLongitude();
            double locationLatitude = location.getLatitude();
            // A zero in either coordinate counts as invalid: (0, 12.5) is rejected, and so is
            // (48.1, 0).
            if (locationLatitude!=0 && locationLongitude!=0){
                isValid=true;
            }
        }
        return isValid;
    }

    @SuppressWarnings("MissingPermission")
    public Location queryLastKnownLocation(Activity activity, String provider) {
        try {
            // Fine and coarse permissions are both required; missing either returns null before
            // the LocationManager is used.
            if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return null;
            }
            if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                return null;
            }
            // Any exception here, for instance for an unknown provider, yields null.
            return locationManager.getLastKnownLocation(provider);
        } catch (Exception e) {
            Log.w("lbclda:UserLocation", "getLastKnownLocation fail");
            return null;
        }
    }

    private Location getNetworkLocation(Activity activity) {
        Location location = null;
        // Networks available 网络可用
        if (isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            location = queryLastKnownLocation(activity, LocationManager.NETWORK_PROVIDER); //网络定位
        }
        return location;
    }

    //判断定位提供者是否可用
    public boolean isProviderEnabled(String provider) {
        boolean isSupport = false;
        // getProviders(true) lists only enabled providers, so a provider that exists but is turned
        // off reports false.
        List<String> providers = locationManager.getProviders(true);
        if (providers != null) {
            isSupport = providers.contains(provider);
        }
        return isSupport;
    }

    /**
     * 获得gps定位
     */
    private Location getGpsLocation(Activity activity) {
        Location location = null;
        // GPS available 判断GPS是否可用
        if (isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location = queryLastKnownLocation(activity, LocationManager.GPS_PROVIDER); //GPS定位
        }
        return location;
    }

    public com.galtenor.yungame.weiduan.beans.game.UserLocation getCurrentUserLocation() {//获取当前的经纬度
        Location bestLocation = getBestLocation(activity);
        com.galtenor.yungame.weiduan.beans.game.UserLocation location  = new com.galtenor.yungame.weiduan.beans.game.UserLocation();
        // With no fix, the bean is returned with its coordinates left unset.
        if (bestLocation != null) {
            location.setLatitude(bestLocation.getLatitude());
            location.setLongitude(bestLocation.getLongitude());
        }
        Log.d("lbclda:UserLocation", "getCurrentUserLocation : " + location);
        return location;
    }

    @SuppressWarnings("MissingPermission")
    public void startLocationUpdates() {
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return;
        }

        // Register the listener with the Location Manager to receive location updates
        if (isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Network is preferred over GPS; updates are requested at most every 2000 ms and for
            // moves of at least 2 meters.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 2, locationListener);
        }
        else if (isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 2, locationListener);
        }
        else {
            Log.w("lbclda:UserLocation", "no location provider available");
        }
    }

    public void stopLocationUpdates() {
        // Removes the listener whichever provider it was registered with.
        locationManager.removeUpdates(locationListener);
    }

    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Only logs; the location is not stored or forwarded.
            Log.d("lbclda:UserLocation", "onLocationChanged : " + location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("lbclda:UserLocation", "onStatusChanged : " + status);

        }

        public void onProviderEnabled(String provider) {
            Log.d("lbclda:UserLocation", "onProviderEnabled : " + provider);

        }

        public void onProviderDisabled(String provider) {
            Log.d("lbclda:UserLocation", "onProviderDisabled : " + provider);
        }
    };
}
