/*
 * Copies the seed once, so later changes to the caller's Location do not move the fixes. Each
 * nextLocation adds an independent offset in [-0.0001, 0.0001) degrees to latitude and to
 * longitude, keeps the altitude, and takes the seed's accuracy or 10 m. For example, from latitude
 * 30.0 a random value of 0.75 gives 30.0 + 0.5 * 0.0001 = 30.00005.
 */
package com.galtenor.yungame.client;

import android.location.Location;
import android.os.SystemClock;

import java.util.Random;

/**
 * Makes fixes near a seed location: each nextLocation() is a fresh Location a few metres from the
 * seed, stamped with the current time, as a mock provider would report it.
 */
public class SimpleLocationMock {
    /** Largest offset from the seed, in degrees (about 10 m). */
    private static final double MAX_OFFSET_DEGREES = 0.0001;

    private final Location seed;
    private final Random random = new Random();

    public SimpleLocationMock(Location seed) {
        this.seed = new Location(seed);
    }

    public Location nextLocation() {
        // A seed without a provider gets the provider gps.
        Location location = new Location(seed.getProvider() == null ? "gps" : seed.getProvider());
        location.setLatitude(seed.getLatitude() + (random.nextDouble() * 2 - 1) * MAX_OFFSET_DEGREES);
        location.setLongitude(seed.getLongitude() + (random.nextDouble() * 2 - 1) * MAX_OFFSET_DEGREES);
        location.setAltitude(seed.getAltitude());
        location.setAccuracy(seed.hasAccuracy() ? seed.getAccuracy() : 10f);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set, as Android's
        // test-provider APIs expect of a complete Location.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
