/*
 * Drives the app through AppHost steps as a user would, from the connect screen to settings and
 * the stream screen, and checks toasts, intent extras, saved preferences and the lines a session
 * server receives. Each test has its own host, and Robolectric gives each test fresh default
 * preferences, so values written by one test never reach another. The stream test needs port 12345
 * free because SessionServerFixture binds it. The failure test needs nothing listening there.
 */
package com.galtenor.yungame.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galtenor.yungame.client.MainActivity;
import com.galtenor.yungame.client.SettingsActivity;
import com.galtenor.yungame.client.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app from its launcher: connect screen, settings, stream connect, teardown. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    /**
     * Preferences that a screen reads when it opens must be written before start(), as the prefill
     * test does.
     */
    private final AppHost host = new AppHost();

    /**
     * Reads the same default preferences the screens write, so a test can seed them before start()
     * and check them after a save.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Current text of the view with that id; the cast fails if that view is not a TextView.
     */
    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void connectScreenValidatesAndStartsTheStreamWithItsOrientation() throws Exception {
        host.start();
        assertTrue(host.screen().contains("local_addr: local ip:"));

        // An address with only three parts is refused: the toast shows and the field is emptied
        // rather than left as typed.
        host.step("type:remote_addr=1.2.3");
        host.step("click:submit");
        assertTrue(host.screen().contains("toast: not a valid ip address"));
        assertEquals("", text("remote_addr"));

        // Pairs of button id and the screen_orientation extra that button must put on the stream
        // intent, e.g. submit_port starts the stream with 1.
        String[][] buttons = {{"submit", "4"}, {"submit_port", "1"}, {"submit_landscape", "6"}};
        for (String[] button : buttons) {
            host.step("type:remote_addr=127.0.0.1");
            host.step("click:" + button[0]);
            assertTrue(host.current() instanceof VideoActivity);
            assertEquals("127.0.0.1", host.current().getIntent().getStringExtra("server_addr"));
            assertEquals("com.supercell.clashofclans.kunlun", host.current().getIntent().getStringExtra("home_package"));
            assertEquals(Integer.parseInt(button[1]), host.current().getIntent().getIntExtra("screen_orientation", -1));
            // back must close the stream screen and land on the connect screen before the next
            // button is tried.
            host.step("back");
            assertTrue(host.current() instanceof MainActivity);
        }
        // A valid submit remembers the address under pref_last_remote_ip_addr.
        assertEquals("127.0.0.1", prefs().getString("pref_last_remote_ip_addr", ""));

        // With no active network, a submit stays on the connect screen and only shows the toast.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.step("click:submit");
        assertTrue(host.screen().contains("toast: No network connection available"));
        assertTrue(host.current() instanceof MainActivity);

        host.step("click:settings");
        assertTrue(host.current() instanceof SettingsActivity);
    }

    @Test
    public void lastAddressIsPrefilledOnlyWhenValid() {
        // 300 is outside an IPv4 octet's 0–255 range, so the stored address must not be put back
        // in the field.
        prefs().edit().putString("pref_last_remote_ip_addr", "300.1.1.1").commit();
        host.start();
        assertEquals("", text("remote_addr"));
    }

    @Test
    public void settingsSaveSwitchesAtOnceAndValidateTheTextFields() throws Exception {
        host.start();
        host.step("click:settings");
        // The switch writes pref_mock_location as soon as it is clicked, with no save press.
        host.step("click:mock_location_switch");
        assertTrue(prefs().getBoolean("pref_mock_location", false));

        // 45 is not one of the four right angles, so the save is refused and the field emptied.
        host.step("type:camera_rotation=45");
        host.step("click:settings_save");
        assertTrue(host.screen().contains("toast: camera orientation must be 0/90/180/270"));
        assertEquals("", text("camera_rotation"));

        host.step("type:camera_rotation=90");
        // Both 75 and 201 are out of range, and both toasts must show from one save, so a save
        // reports every bad field rather than stopping at the first; the fps field is reset to 60.
        host.step("type:input_video_fps=75");
        host.step("type:video_stream_kcp_jitter_buffer_max_delay_ms=201");
        host.step("click:settings_save");
        String screen = host.screen();
        assertTrue(screen.contains("toast: fps 不得大于60"));
        assertTrue(screen.contains("toast: video stream kcp jitter buffer max delay must between 0-200 ms"));
        // No key is written when any field fails, so a save is all or nothing.
        assertFalse(prefs().contains("pref_video_fps"));
        assertEquals("60", text("input_video_fps"));

        host.step("type:video_stream_kcp_jitter_buffer_max_delay_ms=200");
        // 99999999999 is above Integer.MAX_VALUE (2147483647), and the bitrate is read back with
        // getInt, so it is refused as not a number.
        host.step("type:input_bitrate=99999999999");
        host.step("click:settings_save");
        assertTrue(host.screen().contains("toast: invalid number"));
        assertFalse(prefs().contains("pref_video_fps"));

        // With every field valid the save stores each one as an int, and fps keeps the 60 its
        // field was reset to.
        host.step("type:input_bitrate=2000000");
        host.step("click:settings_save");
        assertTrue(host.screen().contains("toast: Settings saved"));
        assertEquals(2000000, prefs().getInt("pref_bitrate", 0));
        assertEquals(60, prefs().getInt("pref_video_fps", 0));
        assertEquals(90, prefs().getInt("pref_camera_orientation", 0));
        assertEquals(200, prefs().getInt("pref_video_stream_kcp_jitter_buffer_max_delay_ms", 0));
        // The switch stays checked after the save, matching the stored preference.
        assertTrue(((CompoundButton) host.view("mock_location_switch")).isChecked());
    }

    @Test
    public void streamScreenConnectsToTheSessionServerAndTearsDownOnLeaving() throws Exception {
        try (SessionServerFixture server = new SessionServerFixture("com.example.game")) {
            // With pref_fixed_token set, the app sends the token 123456789 asserted below.
            prefs().edit().putBoolean("pref_fixed_token", true).commit();
            host.start();
            host.step("type:remote_addr=127.0.0.1");
            host.step("click:submit");
            // The waits let the app's socket work run; the fixture records lines on its own
            // thread.
            host.waitMs(300);
            host.step("click:btn_home");
            host.step("back");
            host.waitMs(200);
            // lines() is a copy taken now; index 0 is the parameters line the fixture read first.
            List<String> lines = server.lines();

            // The app sends its own home package in the parameters, not the com.example.game the
            // fixture answers with.
            assertTrue(lines.get(0), lines.get(0).contains("\"token\":\"123456789\""));
            assertTrue(lines.get(0), lines.get(0).contains("\"homePackage\":\"com.supercell.clashofclans.kunlun\""));
            assertTrue(lines.toString(), lines.contains("[\"sendKeyEvent\",0,3]"));
            assertTrue(lines.toString(), lines.contains("[\"sendKeyEvent\",1,223]"));
            // Leaving the stream screen must send destroy and then close the socket, in that
            // order, as the last two lines.
            assertEquals("[\"destroy\"]", lines.get(lines.size() - 2));
            assertEquals("closed", lines.get(lines.size() - 1));
            assertTrue(host.current() instanceof MainActivity);
        }
    }

    @Test
    public void unreachableServerEndsInTheNetworkErrorDialog() throws Exception {
        // No fixture listens on 12345 here, so connecting fails, the stream screen shows its error
        // dialog, and OK returns to the connect screen.
        host.start();
        host.step("type:remote_addr=127.0.0.1");
        host.step("click:submit");
        host.waitMs(500);
        assertTrue(host.screen().contains("Network error"));
        host.step("click:OK");
        assertTrue(host.current() instanceof MainActivity);
    }
}
