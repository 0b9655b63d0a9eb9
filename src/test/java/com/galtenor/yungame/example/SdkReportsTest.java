/*
 * Tests of the SDK's longer-running behaviour through SdkHarness. They cover the play-time limit
 * counted only while connected, and broadcasts that reconfigure or restart the session and trigger
 * reports. They check that the A/B group is asked for again after a failed fetch and that reports
 * carry that group. They also check that an uncaught exception is reported and passed to the
 * handler installed before it.
 */
package com.galtenor.yungame.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galtenor.yungame.client.SettingsActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The SDK's play-time limit, the broadcasts it listens to, and what it reports. */
@RunWith(RobolectricTestRunner.class)
public class SdkReportsTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * split with limit -1 keeps trailing empty strings, so a part at the very end still counts,
     * and Pattern.quote makes part literal. E.g. count("a,b,", ",") splits into 3 pieces and gives
     * 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void playTimeCountsWhileConnectedAndOnceOverStaysOver() throws Exception {
        Bundle play = new Bundle();
        // The test expects no time-over after 2000 ms connected plus 10000 ms in SettingsActivity,
        // but a time-over after 4000 ms more. So only connected time may count toward this limit.
        play.putLong("game_time", 5);
        try (SdkHarness sdk = new SdkHarness("com.example.game", Set.of(), play)) {
            sdk.awaitEvent("onSuccess");
            sdk.host.advanceClock(2000);
            sdk.host.startActivity(new Intent(app(), SettingsActivity.class));
            sdk.host.advanceClock(10000);
            sdk.host.step("back");
            assertFalse(sdk.host.screen().contains("onYunGameTimeOver"));
            // Returning from SettingsActivity starts a second session, seen as a second serverAddr
            // in the session's lines.
            for (int i = 0; i < 500 && count(String.valueOf(sdk.session.lines()), "serverAddr") < 2; i++) {
                sdk.host.waitMs(20);
            }
            assertEquals(2, count(String.valueOf(sdk.session.lines()), "serverAddr"));
            sdk.host.waitMs(300);
            sdk.host.advanceClock(4000);
            assertTrue(sdk.awaitEvent("onYunGameTimeOver") + sdk.session.lines(),
                    sdk.awaitEvent("onYunGameTimeOver").contains("onYunGameTimeOver"));

            // Once the limit is over, reopening the host must show the time-over at once and send
            // no new login.
            sdk.host.step("back");
            int logins = count(sdk.backendRequests(), "POST api/login ");
            sdk.host.startActivity(new Intent(app(), ExampleHostActivity.class));
            assertTrue(sdk.host.screen().contains("onYunGameTimeOver"));
            sdk.host.waitMs(300);
            assertEquals(logins, count(sdk.backendRequests(), "POST api/login "));
        }
    }

    @Test
    public void broadcastsChangeTheSessionAndReachTheirReports() throws Exception {
        try (SdkHarness sdk = new SdkHarness("com.example.game", Set.of(), new Bundle())) {
            sdk.awaitEvent("onSuccess");
            app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            assertTrue(sdk.awaitLine("[\"noteNetworkChanged\"]"));
            // The quality extra becomes the bitrate in the second element of the
            // updateVideoStreamEncCfg line, and exactly one such line is expected.
            app().sendBroadcast(new Intent("com.galtenor.ACTION_UPDATE_SCREEN_QUALITY").putExtra("quality", 2000000));
            for (int i = 0; i < 100 && sdk.session.sent("updateVideoStreamEncCfg").isEmpty(); i++) {
                sdk.host.waitMs(20);
            }
            List<Integer> bitrates = new ArrayList<>();
            for (String line : sdk.session.sent("updateVideoStreamEncCfg")) {
                bitrates.add(new JSONArray(line).getJSONObject(1).getInt("bitrate"));
            }
            assertEquals(List.of(2000000), bitrates);

            String pkg = app().getPackageName();
            // The dialog, download-speed and download-progress actions are prefixed with the
            // host's package name, and each must lead to a backend report.
            app().sendBroadcast(new Intent(pkg + ".action.dialog.behavior").putExtra("dialogType", 3).putExtra("clickType", 1));
            app().sendBroadcast(new Intent(pkg + ".action.downloadcomponent.speed.max").putExtra("max", 2560L));
            app().sendBroadcast(new Intent(pkg + ".action.downloadcomponent.downloaded")
                    .putExtra("downloaded", 57L).putExtra("size", 100L));
            assertTrue(sdk.awaitRequest("POST api/dialog-statistic \\{[^\\n]*dialog_type=3"));
            // [,}] ends each value match, so net_speed=2 can't also match 20 or 25.
            assertTrue(sdk.awaitRequest("POST api/user-speed \\{[^\\n]*net_speed=2[,}]"));
            assertTrue(sdk.awaitRequest("POST api/download-progress \\{[^\\n]*progress=50[,}]"));
            assertTrue(sdk.awaitRequest("POST api/report-name-size \\{[^\\n]*size=100[,}]"));

            // The restart must destroy the current session and start another whose parameters
            // include bootMode 1.
            app().sendBroadcast(new Intent("com.galtenor.ACTION_RESTART_YUN_GAME"));
            for (int i = 0; i < 300 && count(String.valueOf(sdk.session.lines()), "serverAddr") < 2; i++) {
                sdk.host.waitMs(20);
            }
            List<String> lines = sdk.session.lines();
            assertTrue(lines.toString(), lines.contains("[\"destroy\"]"));
            assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.contains("\"bootMode\":1")));

            // The download's clock runs until the restart that reports it, and stops there.
            app().sendBroadcast(new Intent("com.galtenor.open.action.updateInfo").putExtra("result", 6));
            sdk.host.advanceClock(3000);
            app().sendBroadcast(new Intent(pkg + "com.galtenor.open.action.restart"));
            // download_time=[1-9] requires a nonzero leading digit, so the reported time can't be
            // zero.
            assertTrue(sdk.awaitRequest("POST api/download-time \\{[^\\n]*download_time=[1-9]"));
            int downloadTime = PreferenceManager.getDefaultSharedPreferences(app()).getInt("downloadTime", 0);
            sdk.host.advanceClock(3000);
            assertEquals(downloadTime, PreferenceManager.getDefaultSharedPreferences(app()).getInt("downloadTime", 0));
        }
    }

    @Test
    public void aFailedGroupRequestIsAskedAgainAtTheNextStart() throws Exception {
        try (SdkHarness sdk = new SdkHarness("com.example.game", Set.of("api/ab-list"), new Bundle())) {
            sdk.awaitEvent("onSuccess");
            sdk.host.step("back");
            sdk.host.startActivity(new Intent(app(), ExampleHostActivity.class));
            // With the (?s) wrapping that awaitRequest adds, this needs two ab-list requests
            // anywhere in the log, the second from reopening the host.
            assertTrue(sdk.backendRequests(), sdk.awaitRequest("POST api/ab-list .*POST api/ab-list "));
        }
    }

    @Test
    public void reportsCarryTheAbGroupAndACrashIsReportedAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the SDK starts; the crash below must end up in this list.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try (SdkHarness sdk = new SdkHarness("com.example.game", Set.of(), new Bundle())) {
            sdk.awaitEvent("onSuccess");
            assertTrue(sdk.awaitRequest("POST api/report-tmp-ping \\{[^\\n]*ping_result=\\[\\{\"regid\":1"));
            assertTrue(sdk.awaitRequest("POST api/time-report \\{[^\\n]*time_detail="));
            String requests = sdk.backendRequests();
            // Exactly one group fetch, sent with abList=A1.
            assertEquals(1, count(requests, "POST api/ab-list {abList=A1"));
            // Every POST but one carries ab=[A1].
            assertEquals(count(requests, "POST ") - 1, count(requests, "ab=[A1]"));

            RuntimeException crash = new RuntimeException("boom");
            // Calls the currently installed default handler directly, so no real thread crashes;
            // the new Thread is never started.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), crash);
            assertEquals(List.of(crash), handedOn);
            // The crash reaches api/err-port with code 10000 and the exception's text.
            assertTrue(sdk.awaitRequest("POST api/err-port \\{[^\\n]*code=10000[^\\n]*EXCEPTION : java.lang.RuntimeException: boom"));

            sdk.host.step("back");
            sdk.host.startActivity(new Intent(app(), ExampleHostActivity.class));
            assertTrue(sdk.awaitEvent("onSuccess").contains("onSuccess"));
            // After reopening, the group isn't fetched again, so the count stays at one.
            assertEquals(1, count(sdk.backendRequests(), "POST api/ab-list "));
        } finally {
            // Restores the process-wide handler so later tests don't keep the recording one.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
