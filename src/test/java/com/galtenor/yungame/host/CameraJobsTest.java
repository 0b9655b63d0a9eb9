/*
 * Plays the session server against the stream screen. Each test registers fake cameras and codecs
 * with Robolectric, seeds preferences and connects through SessionServerFixture. It then sends
 * onCameraOp and remote codec ops as JSON lines and checks both the lines the app sends back and
 * the private state of the activity and its camera proxy. ShadowDeviceEncoder replaces MediaCodec
 * for the whole class so that surface-fed encoders produce output. Fakes and preferences must be
 * set before connect(), since the first line sent already lists the cameras.
 */
package com.galtenor.yungame.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.galtenor.yungame.client.CameraProxy;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The camera and remote-render jobs, driven from the session server's side. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceEncoder.class)
public class CameraJobsTest {

    private final AppHost host = new AppHost();
    /**
     * Set by connect(); it stays null when a test fails before connecting, hence the check in
     * tearDown.
     */
    private SessionServerFixture server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    private void connect() throws Exception {
        server = SessionServerFixture.connectStreamScreen(host);
    }

    private List<String> await(String name, int count) {
        return server.await(host, name, count);
    }

    /**
     * Reads a private field by reflection; getDeclaredField looks only at the runtime class
     * itself, so a field declared in a superclass is not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void remoteCameraOpsOpenPreviewFocusShootAndClose() throws Exception {
        // The camera is registered with orientation 90 before connect so that the parameters line
        // lists it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The encoder copies input to output unchanged, so the app sends exactly what
        // ShadowDeviceEncoder feeds in.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_camera_orientation", 90).commit();
        connect();
        assertTrue(server.lines().get(0), server.lines().get(0).contains("\"cameras\":[{\"id\":0,\"facing\":0,\"orientation\":90"));

        // The ops are sent back to back; the wait lets the app run them before its state is read.
        server.send("[\"onCameraOp\",1,0,null]");
        server.send("[\"onCameraOp\",6,0,\"preview-size=640x480\"]");
        server.send("[\"onCameraOp\",4,0,null]");
        host.waitMs(300);
        CameraProxy proxy = (CameraProxy) field(host.current(), "cameraProxy");
        Camera camera = (Camera) field(proxy, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // The camera's preview is 1280 wide while the proxy's frame stays at the 640x480 asked
        // for, so the two sizes are kept apart.
        assertEquals(1280, camera.getParameters().getPreviewSize().width);
        assertEquals(640, field(proxy, "frameWidth"));
        assertEquals(480, field(proxy, "frameHeight"));
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // A request for 650x480 leaves frameWidth at 640, so that size is not applied.
        server.send("[\"onCameraOp\",6,0,\"preview-size=650x480\"]");
        host.waitMs(200);
        assertEquals(640, field(proxy, "frameWidth"));

        // The first preview frame is the config buffer with flags true,false and the second is the
        // key frame with false,true, the order ShadowDeviceEncoder feeds them.
        List<String> preview = await("sendCameraPreviewFrame", 2);
        assertEquals(new JSONArray(List.of("sendCameraPreviewFrame", 0, true, false, base64(ShadowDeviceEncoder.CONFIG))).toString(),
                preview.get(0));
        assertEquals(new JSONArray(List.of("sendCameraPreviewFrame", 0, false, true, base64(ShadowDeviceEncoder.FRAME))).toString(),
                preview.get(1));

        server.send("[\"onCameraOp\",9,0,null]");
        // Polls up to 50 × 20 ms = 1 s for the app to request autofocus before firing the callback
        // with success.
        for (int i = 0; i < 50 && !shadowOf(camera).hasRequestedAutoFocus(); i++) {
            host.waitMs(20);
        }
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(List.of("[\"sendCameraCallbackMsg\",0,2,1,0]"), await("sendCameraCallbackMsg", 1));

        server.send("[\"onCameraOp\",7,0,null]");
        assertEquals(1, await("sendCameraJpegFrame", 1).size());

        // After these two ops the camera must be released.
        server.send("[\"onCameraOp\",5,0,null]");
        server.send("[\"onCameraOp\",3,0,null]");
        host.waitMs(300);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void remoteRenderDrivesRemoteDecodersEncodersAndThePreviewBlit() throws Exception {
        // Synchronized because codec callbacks run off the test thread; each entry is the input
        // size of one decoded buffer.
        List<Integer> decoded = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            decoded.add(in.remaining());
            out.put(in);
        }));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_remote_render", true).commit();
        connect();
        assertEquals(1, await("updateDisplay", 1).size());

        String control = base64("width=320;height=240;mime=video/avc;isSyncMode=1");
        // The 6-byte buffer is sent before the op that carries the width, height and mime
        // settings, yet the decoder must get 6 then 8, so data that comes early is still decoded
        // first.
        server.send("[\"onRemoteVideoDecoderOp\",5,1,3,0,\"" + base64(new byte[] {0, 0, 0, 1, 0x67, 1}) + "\"]");
        server.send("[\"onRemoteVideoDecoderOp\",3,1,0,0,\"" + control + "\"]");
        server.send("[\"onRemoteVideoDecoderOp\",5,1,1,0,\"" + base64(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3}) + "\"]");
        // Polls up to 100 × 20 ms = 2 s for both buffers.
        for (int i = 0; i < 100 && decoded.size() < 2; i++) {
            host.waitMs(20);
        }
        assertEquals(List.of(6, 8), decoded);
        // After these decoder and encoder ops both maps must be empty, so the app keeps no codec
        // entry once they have run.
        server.send("[\"onRemoteVideoDecoderOp\",4,1,5,0,null]");
        server.send("[\"onRemoteVideoDecoderOp\",2,1,0,0,null]");

        server.send("[\"onRemoteVideoEncoderOp\",3,2,0,0,0,\"" + base64("width=320;height=240;mime=video/avc") + "\"]");
        server.send("[\"onRemoteVideoEncoderOp\",4,2,6,33,0,null]");
        server.send("[\"onRemoteVideoEncoderOp\",2,2,0,0,0,null]");

        server.send("[\"onCameraOp\",1,0,null]");
        server.send("[\"onCameraOp\",4,0,null]");
        server.send("[\"onRemoteCameraPreviewOp\",1,7,0,0,null]");
        // The 1.5 s wait lets the remote preview start on the proxy; none of the ops may make the
        // app send destroy.
        host.waitMs(1500);
        Object proxy = field(host.current(), "cameraProxy");
        assertTrue(field(proxy, "remotePreview") != null);
        Map<?, ?> decoders = (Map<?, ?>) field(host.current(), "remoteVideoDecoders");
        Map<?, ?> encoders = (Map<?, ?>) field(host.current(), "remoteVideoEncoders");
        assertTrue(decoders.isEmpty());
        assertTrue(encoders.isEmpty());
        assertTrue(server.sent("destroy").isEmpty());
    }

    /**
     * Base64 of the UTF-8 bytes, the form in which the ops carry their settings strings.
     */
    private static String base64(String text) {
        return base64(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static String base64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
