package com.galtenor.yungame.example;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galtenor.yungame.host.AppHost;
import com.galtenor.yungame.host.SessionServerFixture;

import backend.BackendStandInServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/** The example host with the backend stand-in and a session server, for the SDK's tests. */
class SdkHarness implements AutoCloseable {
    final AppHost host = new AppHost();
    private final ByteArrayOutputStream backendLog = new ByteArrayOutputStream();
    private final BackendStandInServer backend;
    final SessionServerFixture session;

    /** Starts both servers and the example host with the given play bundle. */
    SdkHarness(String sessionPackage, Set<String> failing, Bundle play) throws Exception {
        // Must run before the servers and host start, so nothing from the previous test's
        // singletons is reused.
        freshProcess();
        backend = new BackendStandInServer(12345, "com.example.game", failing,
                new PrintStream(backendLog, true, StandardCharsets.UTF_8));
        backend.start(18080);
        session = new SessionServerFixture(sessionPackage);
        // commit() writes synchronously, so the backend URL is stored before host.start() runs.
        // Its port matches backend.start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_backend_url", "http://127.0.0.1:18080/").commit();
        host.start();
        host.startActivity(new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class).putExtras(play));
    }

    /**
     * Each test is a fresh run of the app, as a new process would be: the SDK's singletons, which
     * hold the previous test's application, start again.
     */
    private static void freshProcess() throws Exception {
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
            // A null receiver addresses the static field, which is set back to null.
            field.set(null, null);
        }
    }

    /** Waits (running the main looper) until the example shows the event; returns the screen. */
    String awaitEvent(String event) {
        // At most 300 polls of 20 ms, about 6 s. The screen comes back whether or not the event
        // showed, so callers assert on it.
        for (int i = 0; i < 300 && !host.screen().contains(event); i++) {
            host.waitMs(20);
        }
        return host.screen();
    }

    String backendRequests() {
        return backendLog.toString(StandardCharsets.UTF_8);
    }

    /** Waits until the backend has had a request that matches the regular expression. */
    boolean awaitRequest(String regex) {
        // (?s) lets . cross line breaks. The .* on each side lets matches(), which must match the
        // whole string, find regex anywhere in the log.
        for (int i = 0; i < 300 && !backendRequests().matches("(?s).*" + regex + ".*"); i++) {
            host.waitMs(20);
        }
        // Checked once more after the loop, so the result reflects the final log even when the
        // poll limit was reached.
        return backendRequests().matches("(?s).*" + regex + ".*");
    }

    /** Waits until the session server has had the line. */
    boolean awaitLine(String line) {
        for (int i = 0; i < 300 && !session.lines().contains(line); i++) {
            host.waitMs(20);
        }
        return session.lines().contains(line);
    }

    @Override
    public void close() throws Exception {
        backend.stop();
        session.close();
    }
}
