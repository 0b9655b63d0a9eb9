/*
 * Mutable pair of longitude and latitude as doubles, each 0.0 until its setter runs.
 */
package com.galtenor.yungame.weiduan.beans.game;

public class UserLocation {

    private double longitude;//经度
    private double latitude;//纬度

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public String toString() {
        // Prints longitude first, e.g. UserLocation{longitude=0.0, latitude=0.0} for an object
        // never set.
        return "UserLocation{" +
                "longitude=" + longitude +
                ", latitude=" + latitude +
                '}';
    }
}
