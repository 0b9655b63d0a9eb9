package com.galtenor.yungame.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.galtenor.yungame.host.AppHost;
import com.galtenor.yungame.host.SessionServerFixture;

import backend.BackendStandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

/** The cloud-game SDK from its example host: the backend chain, the session and the failure path. */
@RunWith(RobolectricTestRunner.class)
public class SdkPlayTest {
    private final AppHost host = new AppHost();
    private final ByteArrayOutputStream backendLog = new ByteArrayOutputStream();
    private BackendStandInServer backend;
    private SessionServerFixture session;

    /**
     * Each test is a fresh run of the app, as a new process would be: the SDK's singletons, which
     * hold the previous test's application, start again.
     */
    static void freshProcess() throws Exception {
        String[][] singletons = {
                {"com.galtenor.yungame.weiduan.model.UserLocation", "instance"},
                {"com.galtenor.yungame.weiduan.report.PingReporter", "instance"},
                {"com.galtenor.yungame.weiduan.report.LogReporter", "instance"},
                {"com.galtenor.yungame.weiduan.crash.CrashHandler", "instance"},
                {"com.galtenor.yungame.weiduan.ab.AbTestManager", "instance"},
                {"com.galtenor.yungame.weiduan.utils.ApiRequests", "cachedUuid"},
                {"com.galtenor.yungame.weiduan.utils.PreferenceUtils", "sharedPreferences"}};
        for (String[] singleton : singletons) {
            java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private void start(String sessionPackage, Set<String> failing) throws Exception {
        freshProcess();
        backend = new BackendStandInServer(12345, "com.example.game", failing,
                new PrintStream(backendLog, true, StandardCharsets.UTF_8));
        backend.start(18080);
        session = new SessionServerFixture(sessionPackage);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_backend_url", "http://127.0.0.1:18080/").commit();
        host.start();
        host.step("start:" + ExampleHostActivity.class.getName());
    }

    @After
    public void tearDown() throws Exception {
        if (backend != null) {
            backend.stop();
        }
        if (session != null) {
            session.close();
        }
    }

    private String awaitEvent(String event) {
        for (int i = 0; i < 300 && !host.screen().contains(event); i++) {
            host.waitMs(20);
        }
        return host.screen();
    }

    private String backendRequests() {
        return backendLog.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void playRunsTheBackendChainToTheSessionAndSucceeds() throws Exception {
        start("com.example.game", Set.of());
        assertTrue(awaitEvent("onSuccess"), awaitEvent("onSuccess").contains("onSuccess"));
        String requests = backendRequests();
        for (String endpoint : new String[] {"api/ab-list", "api/login", "api/get-all-ip", "api/firstset-region",
                "api/get-port", "api/get-game-conf"}) {
            assertTrue("missing " + endpoint, requests.contains("POST " + endpoint + " "));
        }
        assertTrue(requests, requests.contains("calcu_ping=[{\"regid\":1,\"ips\":[{\"ip\":\"127.0.0.1\",\"ping\":["));
        assertTrue(requests, requests.matches("(?s).*POST api/login \\{[^\\n]*chid=1.*"));
        assertTrue(requests, requests.matches("(?s).*POST api/login \\{[^\\n]*sdkver=70602.*"));
        assertTrue(requests, requests.matches("(?s).*POST api/login \\{[^\\n]*ab=\\[A1\\].*"));

        JSONObject params = new JSONObject(session.lines().get(0));
        assertEquals("com.example.game", params.getString("homePackage"));
        assertEquals(12345, params.getInt("serverPort"));
        JSONObject token = new JSONObject(new String(Base64.getDecoder().decode(params.getString("token")), StandardCharsets.UTF_8));
        String uuid = requests.replaceAll("(?s).*POST api/login \\{[^\\n]*uuid=([0-9a-f]+).*", "$1");
        assertEquals("token-" + uuid, token.getString("token"));
        assertEquals("1_" + uuid, token.getString("uuid"));

        for (int i = 0; i < 100 && !backendRequests().contains("POST api/time-report"); i++) {
            host.waitMs(20);
        }
        assertTrue(backendRequests().contains("POST api/suc-port"));
        assertTrue(backendRequests().contains("POST api/time-report"));
    }

    @Test
    public void aFailingEndpointEndsInOnErrorWithItsReports() throws Exception {
        start("com.example.game", Set.of("api/get-port"));
        String screen = awaitEvent("onError");
        assertTrue(screen, screen.contains("onError get ip/port fail:sCode=1:sMsg=api/get-port failed in the stand-in"));
        for (int i = 0; i < 100 && !(backendRequests().contains("POST upload/logcat")
                && backendRequests().contains("POST api/err-port")); i++) {
            host.waitMs(20);
        }
        assertTrue(backendRequests(), backendRequests().matches("(?s).*POST api/err-port \\{[^\\n]*code=5000.*"));
        assertTrue(backendRequests().contains("POST upload/logcat"));
        boolean download = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            download |= "com.galtenor.yungame.action.SHOW_DOWNLOAD".equals(intent.getAction());
        }
        assertTrue(download);
        assertTrue(session.lines().isEmpty());
    }

    @Test
    public void aSessionOfAnotherPackageIsRefused() throws Exception {
        start("com.other.game", Set.of());
        for (int i = 0; i < 300 && !backendRequests().contains("code=12000"); i++) {
            host.waitMs(20);
        }
        assertTrue(backendRequests(), backendRequests().contains("code=12000"));
        for (int i = 0; i < 100 && !session.lines().contains("[\"destroy\"]"); i++) {
            host.waitMs(20);
        }
        assertTrue(session.lines().toString(), session.lines().contains("[\"destroy\"]"));
    }
}
