/*
 * End-to-end tests through SdkHarness. A successful start walks the backend endpoints and sends
 * the session a JSON line with a Base64 token. The TextureView path registers location updates and
 * removes them on back. A failing endpoint ends in onError with reports and a download broadcast.
 * A session for another package is refused and destroyed.
 */
package com.galtenor.yungame.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

/** The cloud-game SDK from its example host: the backend chain, the session and the failure path. */
@RunWith(RobolectricTestRunner.class)
public class SdkPlayTest {

    @Test
    public void playRunsTheBackendChainToTheSessionAndSucceeds() throws Exception {
        try (SdkHarness sdk = new SdkHarness("com.example.game", Set.of(), new Bundle())) {
            // The first awaitEvent result is only the failure message; the second supplies the
            // condition.
            assertTrue(sdk.awaitEvent("onSuccess"), sdk.awaitEvent("onSuccess").contains("onSuccess"));
            String requests = sdk.backendRequests();
            // Checks only that each endpoint was called, not their order.
            for (String endpoint : new String[] {"api/ab-list", "api/login", "api/get-all-ip", "api/firstset-region",
                    "api/get-port", "api/get-game-conf"}) {
                assertTrue("missing " + endpoint, requests.contains("POST " + endpoint + " "));
            }
            // Some request body carries the measured ping list for region 1 and the local address.
            assertTrue(requests, requests.contains("calcu_ping=[{\"regid\":1,\"ips\":[{\"ip\":\"127.0.0.1\",\"ping\":["));
            // [^\n]* keeps each match inside a single login line, so chid, sdkver and ab must all
            // be on that one request.
            assertTrue(requests, requests.matches("(?s).*POST api/login \\{[^\\n]*chid=1.*"));
            assertTrue(requests, requests.matches("(?s).*POST api/login \\{[^\\n]*sdkver=70602.*"));
            assertTrue(requests, requests.matches("(?s).*POST api/login \\{[^\\n]*ab=\\[A1\\].*"));

            JSONObject params = new JSONObject(sdk.session.lines().get(0));
            assertEquals("com.example.game", params.getString("homePackage"));
            assertEquals(12345, params.getInt("serverPort"));
            // The token field is Base64 of a UTF-8 JSON object, the form TokenCrypto produces.
            JSONObject token = new JSONObject(new String(Base64.getDecoder().decode(params.getString("token")),
                    StandardCharsets.UTF_8));
            // Pulls the hex uuid out of the login line; the token and the token's uuid field are
            // both built from it.
            String uuid = requests.replaceAll("(?s).*POST api/login \\{[^\\n]*uuid=([0-9a-f]+).*", "$1");
            assertEquals("token-" + uuid, token.getString("token"));
            assertEquals("1_" + uuid, token.getString("uuid"));

            assertTrue(sdk.awaitRequest("POST api/time-report"));
            assertTrue(sdk.backendRequests().contains("POST api/suc-port"));
        }
    }

    @Test
    public void theTextureViewPlaysOnItsSurfaceTextureAndLeavingEndsTheSession() throws Exception {
        Bundle play = new Bundle();
        play.putBoolean("texture_view", true);
        // Location permissions and an enabled network provider let the SDK register the location
        // listener that is checked after success.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        try (SdkHarness sdk = new SdkHarness("com.example.game", Set.of(), play)) {
            assertTrue(sdk.awaitEvent("onSuccess"), sdk.awaitEvent("onSuccess").contains("onSuccess"));
            assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
            sdk.host.step("back");
            assertTrue(sdk.session.lines().toString(), sdk.awaitLine("[\"destroy\"]"));
            // Leaving must destroy the session and also unregister every location listener.
            assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        }
    }

    @Test
    public void aFailingEndpointEndsInOnErrorWithItsReports() throws Exception {
        // api/get-port answers with an error, which stops the chain before any session starts.
        try (SdkHarness sdk = new SdkHarness("com.example.game", Set.of("api/get-port"), new Bundle())) {
            String screen = sdk.awaitEvent("onError");
            assertTrue(screen, screen.contains("onError get ip/port fail:sCode=1:sMsg=api/get-port failed in the stand-in"));
            assertTrue(sdk.awaitRequest("POST api/err-port \\{[^\\n]*code=5000"));
            assertTrue(sdk.awaitRequest("POST upload/logcat"));
            boolean download = false;
            // |= keeps download true once any broadcast with the SHOW_DOWNLOAD action is found.
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                download |= "com.galtenor.yungame.action.SHOW_DOWNLOAD".equals(intent.getAction());
            }
            assertTrue(download);
            assertTrue(sdk.session.lines().isEmpty());
        }
    }

    @Test
    public void aSessionOfAnotherPackageIsRefused() throws Exception {
        try (SdkHarness sdk = new SdkHarness("com.other.game", Set.of(), new Bundle())) {
            // The refusal reaches the backend as code 12000.
            assertTrue(sdk.backendRequests(), sdk.awaitRequest("code=12000"));
            assertTrue(sdk.session.lines().toString(), sdk.awaitLine("[\"destroy\"]"));
        }
    }
}
