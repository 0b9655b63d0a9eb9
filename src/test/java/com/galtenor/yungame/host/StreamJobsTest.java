/*
 * Drives the stream screen end to end: a SessionServerFixture connects AppHost's stream screen,
 * each test sends JSON-array messages from the session side with server.send, and checks the
 * JSON-array lines the app sends back through await and server.sent. Robolectric shadows replace
 * codecs, audio tracks, sensors, clipboard and notifications, so each test feeds them input and
 * records what the app writes out. Shadows and preferences are always set up before connect in the
 * tests that use them. The app does its work on its own threads, so results are polled with
 * host.waitMs in bounded loops instead of being read at once.
 */
package com.galtenor.yungame.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.galtenor.yungame.ime.ImeInput;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/** The stream screen's jobs, driven from the session server's side as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class StreamJobsTest {
    private final AppHost host = new AppHost();
    /**
     * Null until connect(), so tearDown closes nothing for a test that failed before connecting.
     */
    private SessionServerFixture server;

    private Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private void connect() throws Exception {
        server = SessionServerFixture.connectStreamScreen(host);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Callers treat the result as the first count lines sent under that call name, in order; for
     * example, get(1) on await(name, 2) is the second line.
     */
    private List<String> await(String name, int count) {
        return server.await(host, name, count);
    }

    /**
     * Frames and file data travel as Base64 text inside the JSON messages.
     */
    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * The shadow decoder records each input's size and copies it to the output, so decoded lists
     * frame sizes: the 7-byte and 9-byte frames give [7, 9].
     */
    @Test
    public void rawVideoFramesAreDecodedIntoTheSurface() throws Exception {
        List<Integer> decoded = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            decoded.add(in.remaining());
            out.put(in);
        }));
        connect();
        server.send("[\"onDisplayConfigChanged\",720,1280,\"video/avc\"]");
        server.send("[\"onVideoFrame\",\"" + base64(new byte[] {0, 0, 0, 1, 0x67, 1, 2}) + "\",false,true]");
        server.send("[\"onVideoFrame\",\"" + base64(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3, 4}) + "\",true,false]");
        // Polls at most 100 times 20 ms, about two seconds, and stops early once both frames are
        // in.
        for (int i = 0; i < 100 && decoded.size() < 2; i++) {
            host.waitMs(20);
        }
        assertEquals(List.of(7, 9), decoded);
        // anyMatch is used because the QoS event repeats; one line carrying 2, the number of
        // frames decoded so far, is enough.
        assertTrue(await("sendQosEvent", 1).stream().anyMatch(line -> line.equals("[\"sendQosEvent\",2,0,0]")));

        // A frame larger than the codec's input buffer is cut to the buffer, and the stream goes on.
        byte[] large = new byte[70000];
        // Bytes 3 and 4 give the large frame the same 0,0,0,1,0x65 start as the 9-byte frame; the
        // rest stays zero. Against the 65536-byte input buffer set in CodecConfig, the 70000 bytes
        // arrive as 65536.
        large[3] = 1;
        large[4] = 0x65;
        server.send("[\"onVideoFrame\",\"" + base64(large) + "\",true,false]");
        for (int i = 0; i < 100 && decoded.size() < 3; i++) {
            host.waitMs(20);
        }
        assertEquals(List.of(7, 9, 65536), decoded);
        // An empty destroy list shows that the oversize frame did not end the session.
        assertTrue(server.sent("destroy").isEmpty());
    }

    @Test
    public void videoUrlPlaysInThePlayerWhoseFramesTheQosEventsCount() throws Exception {
        connect();
        // With no video source yet, 1100 ms pass without any QoS event. Once a URL arrives, the
        // first event carries zeros because no frames have been counted.
        host.waitMs(1100);
        assertTrue(server.sent("sendQosEvent").isEmpty());
        server.send("[\"onVideoAudioUrl\",\"rtmp://127.0.0.1/live/v\",null]");
        assertEquals("[\"sendQosEvent\",0,0,0]", await("sendQosEvent", 1).get(0));
    }

    @Test
    public void opusAudioFramesPlayThroughAnAudioTrack() throws Exception {
        List<Integer> written = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));
        // Encodes one stereo frame of a sine wave, 960 samples per channel at 48 kHz, with
        // Concentus, so the app's Opus path decodes a real packet.
        OpusEncoder encoder = new OpusEncoder(48000, 2, OpusApplication.OPUS_APPLICATION_AUDIO);
        short[] pcm = new short[960 * 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(i / 10.0));
        }
        byte[] packet = new byte[1500];
        int length = encoder.encode(pcm, 0, 960, packet, 0, packet.length);
        connect();
        server.send("[\"onAudioOutputConfigChanged\",\"audio/opus\"]");
        for (int i = 0; i < 3; i++) {
            // Only the first length bytes of packet hold the encoded frame, so only that prefix is
            // sent.
            server.send("[\"onAudioFrame\",\"" + base64(java.util.Arrays.copyOf(packet, length)) + "\",true]");
        }
        for (int i = 0; i < 100 && written.isEmpty(); i++) {
            host.waitMs(20);
        }
        assertFalse(written.isEmpty());
        // One packet decodes to 960 samples times 2 channels times 2 bytes, which is 3840 bytes,
        // the size of the first AudioTrack write.
        assertEquals(960 * 2 * 2, (int) written.get(0));
    }

    @Test
    public void aacAudioFramesAreDecodedIntoAnAudioTrack() throws Exception {
        List<Integer> written = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));
        // The server names audio/aac-lc, but the shadow decoder is registered under
        // audio/mp4a-latm, so audio reaches the track only if the app opens the codec under that
        // type. The decoder fills each output with zeros, and only the fact of a write is checked.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            while (out.hasRemaining()) {
                out.put((byte) 0);
            }
        }));
        connect();
        server.send("[\"onAudioOutputConfigChanged\",\"audio/aac-lc\"]");
        for (int i = 0; i < 3; i++) {
            server.send("[\"onAudioFrame\",\"" + base64(new byte[] {0x21, 0x10, 0x05}) + "\",true]");
        }
        for (int i = 0; i < 100 && written.isEmpty(); i++) {
            host.waitMs(20);
        }
        assertFalse(written.isEmpty());
    }

    @Test
    public void touchAndNavigationButtonsReachTheSession() throws Exception {
        connect();
        View surface = host.view("surface");
        long now = SystemClock.uptimeMillis();
        // The up event's time is now+40 and its line ends in 40, while the down event's ends in 0,
        // so that field is the time since the down event. The point 360,320 goes out as 0.5 and
        // 0.25.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 360, 320, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 360, 320, 0));
        // The back button, pause and resume each give a pair of sendKeyEvent lines, the first with
        // 0 and the second with 1 in the first field, in that order.
        host.step("click:btn_back");
        host.step("pause");
        host.step("resume");
        assertEquals(List.of("[\"sendMotionEvent\",100,0,[0],[0.5],[0.25],0]",
                "[\"sendMotionEvent\",117,0,[0],[0.5],[0.25],40]"), await("sendMotionEvent", 2));
        assertEquals(List.of("[\"sendKeyEvent\",0,4]", "[\"sendKeyEvent\",1,4]", "[\"sendKeyEvent\",0,223]",
                "[\"sendKeyEvent\",1,223]", "[\"sendKeyEvent\",0,224]", "[\"sendKeyEvent\",1,224]"), await("sendKeyEvent", 6));
    }

    @Test
    public void touchIsMappedThroughTheDisplayRotation() throws Exception {
        android.view.Display display = ((android.view.WindowManager) app().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // At ROTATION_90 the same touch at 360,320 goes out as 0.75 and 0.5 instead of 0.5 and
        // 0.25: the new x is 1 minus the old 0.25, and the new y is the old 0.5. The rotation is
        // set before connect.
        shadowOf(display).setRotation(android.view.Surface.ROTATION_90);
        connect();
        long now = SystemClock.uptimeMillis();
        host.view("surface").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 360, 320, 0));
        assertEquals(List.of("[\"sendMotionEvent\",100,0,[0],[0.75],[0.5],0]"), await("sendMotionEvent", 1));
    }

    @Test
    public void keyboardShowsOnRequestAndSendsWhatIsTyped() throws Exception {
        connect();
        // onImeShowOp with 1 first shows the input; later, with 0, it hides it as INVISIBLE, not
        // GONE.
        server.send("[\"onImeShowOp\",1,0,0,0]");
        for (int i = 0; i < 50 && host.view("ime_input").getVisibility() != View.VISIBLE; i++) {
            host.waitMs(20);
        }
        ImeInput ime = (ImeInput) host.view("ime_input");
        assertEquals(View.VISIBLE, ime.getVisibility());
        ime.append("hé");
        ime.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE);
        // "hé" goes out in one event as its Unicode code points [104, 233]. The Done action then
        // goes out as [6], the value of EditorInfo.IME_ACTION_DONE, and the field is left empty.
        assertEquals(List.of("[\"sendImeEvent\",3,[104,233]]", "[\"sendImeEvent\",2,[6]]"), await("sendImeEvent", 2));
        assertEquals("", ime.getText().toString());

        server.send("[\"onImeShowOp\",0,0,0,0]");
        for (int i = 0; i < 50 && ime.getVisibility() == View.VISIBLE; i++) {
            host.waitMs(20);
        }
        assertEquals(View.INVISIBLE, ime.getVisibility());
    }

    @Test
    public void clipboardGoesBothWaysWithoutEcho() throws Exception {
        connect();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // A local clip goes out once. A clip written from the remote side lands in the clipboard,
        // and after a 200 ms wait there is still only one sendSimpleClipDataEvent, so the app's
        // own write is not sent back.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "local text"));
        assertEquals(List.of("[\"sendSimpleClipDataEvent\",\"local text\"]"), await("sendSimpleClipDataEvent", 1));

        server.send("[\"onSimpleClipDataOp\",\"remote text\"]");
        for (int i = 0; i < 50 && !"remote text".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()); i++) {
            host.waitMs(20);
        }
        assertEquals("remote text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        host.waitMs(200);
        assertEquals(1, server.sent("sendSimpleClipDataEvent").size());
    }

    @Test
    public void sensorsActivatedByTheRemoteSideSendTheirReadings() throws Exception {
        SensorManager sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensorManager);
        Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added to the shadow before connect. The poll then waits until the
        // two onSensorOp messages have led the app to register a listener.
        shadowSensors.addSensor(accelerometer);
        connect();
        server.send("[\"onSensorOp\",2,1,20000000,0]");
        server.send("[\"onSensorOp\",1,1,1,0]");
        for (int i = 0; i < 50 && !shadowSensors.hasListener(null); i++) {
            host.waitMs(20);
        }
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(123).setValues(new float[] {1f, 2f, 9.5f}).build());
        // Timestamp 123 and values 1, 2 and 9.5 appear unchanged in the sent line, with whole
        // floats written without a decimal part.
        assertEquals(List.of("[\"sendSensorEvent\",1,1,0,123,[1,2,9.5]]"), await("sendSensorEvent", 1));

        // An op with 0 where the earlier one had 1 removes the listener. After 200 ms, the reading
        // at 124 does not go out, so the count stays at one.
        server.send("[\"onSensorOp\",1,1,0,0]");
        host.waitMs(200);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(124).setValues(new float[] {0f, 0f, 0f}).build());
        host.waitMs(100);
        assertEquals(1, server.sent("sendSensorEvent").size());
    }

    @Test
    public void mockLocationSendsAFixEverySecondUntilDisabled() throws Exception {
        // The mock-location preference is committed before connect. onLocationUpdateOp with
        // false,1000 starts location events, and true,0 stops them. After 300 ms to settle, 1500
        // ms pass, longer than the one-second period, with no new event.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_mock_location", true).commit();
        connect();
        server.send("[\"onLocationUpdateOp\",false,1000]");
        List<String> fixes = await("sendLocationEvent", 2);
        assertTrue(fixes.get(0), fixes.get(0).startsWith("[\"sendLocationEvent\",\"gps\",31.239"));
        server.send("[\"onLocationUpdateOp\",true,0]");
        host.waitMs(300);
        int count = server.sent("sendLocationEvent").size();
        host.waitMs(1500);
        assertEquals(count, server.sent("sendLocationEvent").size());
    }

    @Test
    public void microphoneRecordingIsEncodedAndSentUntilStopped() throws Exception {
        // RECORD_AUDIO is granted, and an AAC encoder that copies input to output is registered
        // before connect. Turning recording on gives at least two frames. After turning it off,
        // the test allows 300 ms for frames already under way, then requires a second 300 ms with
        // no change.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            out.put(in);
        }));
        connect();
        server.send("[\"onAudioRecordOp\",true]");
        List<String> frames = await("sendAudioRecordFrame", 2);
        assertTrue(frames.size() >= 2);
        server.send("[\"onAudioRecordOp\",false]");
        host.waitMs(300);
        int count = server.sent("sendAudioRecordFrame").size();
        host.waitMs(300);
        assertEquals(count, server.sent("sendAudioRecordFrame").size());
    }

    @Test
    public void qualityButtonCyclesTheBitrateAndNetworkChangesAreNoted() throws Exception {
        connect();
        for (int i = 0; i < 4; i++) {
            host.step("click:btn_video_quality");
        }
        // Four clicks give four config lines. The fourth bitrate equals the first and the first
        // three all differ, so the button cycles through three values, and the toast names the
        // last one.
        List<String> configs = await("updateVideoStreamEncCfg", 4);
        List<Integer> bitrates = new ArrayList<>();
        for (String config : configs) {
            bitrates.add(new org.json.JSONArray(config).getJSONObject(1).getInt("bitrate"));
        }
        assertEquals(bitrates.get(0), bitrates.get(3));
        assertEquals(3, new java.util.HashSet<>(bitrates.subList(0, 3)).size());
        assertTrue(host.screen().contains("toast: Video bitrate switch to: " + bitrates.get(3)));

        // One CONNECTIVITY_ACTION broadcast yields one noteNetworkChanged. The status text is
        // checked after 1100 ms, showing no frames received and zero round-trip time.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, await("noteNetworkChanged", 1).size());
        host.waitMs(1100);
        assertTrue(host.screen().contains("status: Frame rx:0  Rtt:0ms"));
    }

    @Test
    public void remoteRequestsPostNotificationsAndStartActivities() throws Exception {
        connect();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification op with 0 as its third field posts a notification whose title lands in
        // the android.title extra. The same op with 1 cancels it.
        server.send("[\"onPackageNotificationOp\",\"com.example.game\",1,0,"
                + "[\"{\\\"key\\\":\\\"k1\\\",\\\"title\\\":\\\"Hi\\\",\\\"text\\\":\\\"Body\\\",\\\"tick\\\":\\\"T\\\"}\"]]");
        for (int i = 0; i < 50 && shadowOf(notifications).size() == 0; i++) {
            host.waitMs(20);
        }
        assertEquals("Hi", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        server.send("[\"onPackageNotificationOp\",\"com.example.game\",1,1,"
                + "[\"{\\\"key\\\":\\\"k1\\\",\\\"title\\\":\\\"Hi\\\",\\\"text\\\":\\\"Body\\\",\\\"tick\\\":\\\"T\\\"}\"]]");
        for (int i = 0; i < 50 && shadowOf(notifications).size() > 0; i++) {
            host.waitMs(20);
        }
        assertEquals(0, shadowOf(notifications).size());

        // The sms URI and the JSON extras become the data and a string extra of an intent recorded
        // in host.startedElsewhere.
        server.send("[\"onStartActivityUri\",\"android.intent.action.VIEW\",\"sms:10086\",null,\"{\\\"sms_body\\\":\\\"hello\\\"}\"]");
        for (int i = 0; i < 50 && host.startedElsewhere.isEmpty(); i++) {
            host.waitMs(20);
        }
        Intent started = host.startedElsewhere.get(0);
        assertEquals("sms:10086", started.getDataString());
        assertEquals("hello", started.getStringExtra("sms_body"));

        // Request 7 comes back as sendOnActivityResult with the same fields it was sent with.
        server.send("[\"onStartActivityForResult\",7,1,\"#Intent;action=android.intent.action.PICK;end\",null]");
        host.waitMs(300);
        assertEquals(List.of("[\"sendOnActivityResult\",7,1,\"#Intent;action=android.intent.action.PICK;end\",null]"),
                await("sendOnActivityResult", 1));
    }

    @Test
    public void remoteDocumentIsSavedWithProgressAndItsSessionEnded() throws Exception {
        connect();
        // Session 3,9, for a 10-byte a.txt, gets "hello" at offset 0 and "world" at offset 5, the
        // second marked as the last. The progress text shows between the two, and the single file
        // under files/docs holds "helloworld".
        server.send("[\"onRemoteSingleDocViewSessionStartOp\",3,9,\"a.txt\",10,\"text/plain\"]");
        server.send("[\"onRemoteDocData\",3,9,0,false,\"" + base64("hello".getBytes(StandardCharsets.UTF_8)) + "\"]");
        host.waitMs(200);
        assertTrue(host.screen().contains("Downloading remote doc files"));
        server.send("[\"onRemoteDocData\",3,9,5,true,\"" + base64("world".getBytes(StandardCharsets.UTF_8)) + "\"]");
        host.waitMs(700);
        File[] docs = new File(app().getFilesDir(), "docs").listFiles();
        assertEquals(1, docs.length);
        assertEquals("helloworld", new String(Files.readAllBytes(docs[0].toPath()), StandardCharsets.UTF_8));

        // A session announced at 60000000 bytes ends at once with true. Session 3 ends, with
        // false, only once the screen pauses and resumes.
        server.send("[\"onRemoteSingleDocViewSessionStartOp\",4,1,\"b.txt\",60000000,\"text/plain\"]");
        assertEquals(List.of("[\"sendRemoteDocViewSessionEndEvent\",4,true]"), await("sendRemoteDocViewSessionEndEvent", 1));
        host.step("pause");
        host.step("resume");
        assertEquals("[\"sendRemoteDocViewSessionEndEvent\",3,false]", await("sendRemoteDocViewSessionEndEvent", 2).get(1));
    }
}
