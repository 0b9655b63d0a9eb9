/*
 * Checks DeviceTokenProvider.getToken: the first call yields a 36-character token that later calls
 * repeat. Once pref_fixed_token is committed, the call returns the constant 123456789 instead.
 */
package com.galtenor.yungame.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTokenProviderTest {

    @Test
    public void tokenIsMadeOnceAndKeptUnlessTheFixedTokenIsOn() {
        Context context = RuntimeEnvironment.getApplication();
        String token = DeviceTokenProvider.getToken(context);
        assertEquals(36, token.length());
        assertEquals(token, DeviceTokenProvider.getToken(context));

        // The very next call already sees the committed preference.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_fixed_token", true).commit();
        assertEquals("123456789", DeviceTokenProvider.getToken(context));
        assertNotEquals(token, DeviceTokenProvider.getToken(context));
    }
}
