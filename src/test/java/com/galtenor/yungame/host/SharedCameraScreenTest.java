package com.galtenor.yungame.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.galtenor.yungame.client.MainActivity;
import com.galtenor.yungame.test.SharedCameraPreviewTestActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The shared camera test screen: two sessions, one per surface, against one session server. */
@RunWith(RobolectricTestRunner.class)
public class SharedCameraScreenTest {
    private final AppHost host = new AppHost();
    /** Lines from both sessions, each prefixed with the session's token suffix. */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, PrintWriter> clients = new ConcurrentHashMap<>();

    private void serve(ServerSocket server) {
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    new Thread(() -> {
                        try (Socket s = client) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                            String params = in.readLine();
                            String token = params.substring(params.indexOf("\"token\":\"") + 9).split("\"")[0];
                            String slot = token.substring(token.length() - 1);
                            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                            out.println("{\"homePkg\":\"com.example.game\",\"dockerId\":" + slot + "}");
                            clients.put(slot, out);
                            String line;
                            while ((line = in.readLine()) != null) {
                                lines.add(slot + line);
                            }
                            lines.add(slot + "closed");
                        } catch (Exception e) {
                            lines.add(e.toString());
                        }
                    }).start();
                }
            } catch (Exception closed) {
                // The test is over.
            }
        }).start();
    }

    /**
     * Each test is a fresh run of the app: the shared CameraProxy and its camera cache start again,
     * as in a new process.
     */
    @Before
    public void freshCameraProxy() throws Exception {
        for (String name : new String[] {"instance", "camerasInitialized"}) {
            java.lang.reflect.Field field = com.galtenor.yungame.client.CameraProxy.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("instance") ? null : false);
        }
    }

    private boolean awaitLine(String line) {
        for (int i = 0; i < 100 && !lines.contains(line); i++) {
            host.waitMs(20);
        }
        return lines.contains(line);
    }

    /** The device has one camera 0, facing as given; the RTMP setting points at this machine. */
    private static void device(int facing, int rtmpPort) {
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = facing;
        ShadowCamera.addCameraInfo(0, camera);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_custom_rtmp_server_addr", "rtmp://127.0.0.1:" + rtmpPort + "/live/cam").commit();
    }

    @Test
    public void twoSessionsEachWithItsButtonsSurfaceAndCameraErrors() throws Exception {
        device(Camera.CameraInfo.CAMERA_FACING_BACK, 1935);
        try (ServerSocket server = new ServerSocket(12345)) {
            serve(server);
            host.start();
            host.step("type:remote_addr=127.0.0.1");
            host.step("click:start_shared_camera_test");
            for (int i = 0; i < 50 && !(host.current() instanceof SharedCameraPreviewTestActivity); i++) {
                host.waitMs(20);
            }
            assertTrue(host.current() instanceof SharedCameraPreviewTestActivity);
            String token = host.current().getIntent().getStringExtra("session_token0");
            assertTrue(token.endsWith("-0"));
            assertEquals(token.substring(0, token.length() - 2) + "-1",
                    host.current().getIntent().getStringExtra("session_token1"));

            host.step("click:btn_home2");
            host.step("click:btn_back");
            assertTrue(awaitLine("1[\"sendKeyEvent\",1,3]"));
            assertTrue(awaitLine("0[\"sendKeyEvent\",1,4]"));
            host.step("click:btn_mute");
            assertTrue(awaitLine("0[\"sendAudioStreamEncOp\",true]"));

            long now = SystemClock.uptimeMillis();
            host.view("surface2").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 72, 128, 0));
            assertTrue(lines.toString(), awaitLine("1[\"sendMotionEvent\",100,0,[0],[0.1],[0.1],0]"));

            host.step("click:zoom_toggle");
            assertTrue(host.screen().contains("zoom_toggle: switch to 720"));
            assertTrue(awaitLine("0[\"sendVideoStreamEncOp\",true]"));
            host.step("click:scroll_toggle");
            assertTrue(host.screen().contains("scroll_toggle: scroll disabled"));

            clients.get("0").println("[\"onCameraOp\",4,0,null]");
            clients.get("0").println("[\"onCameraOp\",4,0,null]");
            assertTrue(lines.toString(), awaitLine("0[\"sendCameraPreviewUrl\",0,\"\",\"AA==\"]"));
            host.waitMs(200);
            String screen = host.screen();
            assertTrue(screen, screen.contains("toast: camera 0 disabled in shared preview mode was used in session"));
            assertEquals(screen.indexOf("disabled in shared"), screen.lastIndexOf("disabled in shared"));

            clients.get("1").close();
            host.waitMs(300);
            assertTrue(host.screen().contains("Network error"));
            host.step("click:OK");
            assertTrue(host.current() instanceof MainActivity);
            assertTrue(awaitLine("0closed"));
        }
    }

    @Test
    public void startedWithOneTokenEachSessionTakesItWithItsSuffix() throws Exception {
        device(Camera.CameraInfo.CAMERA_FACING_BACK, 1935);
        try (ServerSocket server = new ServerSocket(12345)) {
            serve(server);
            host.start();
            host.startActivity(new Intent(RuntimeEnvironment.getApplication(), SharedCameraPreviewTestActivity.class)
                    .putExtra("server_addr", "127.0.0.1").putExtra("session_token", "device"));
            for (int i = 0; i < 100 && clients.size() < 2; i++) {
                host.waitMs(20);
            }
            assertEquals(Set.of("0", "1"), clients.keySet());
        }
    }

    @Test
    @Config(shadows = ShadowDeviceEncoder.class)
    public void sharedCameraPreviewIsPublishedOverRtmpAndAnnounced() throws Exception {
        device(Camera.CameraInfo.CAMERA_FACING_FRONT, 19350);
        try (RtmpServerFixture rtmp = new RtmpServerFixture(19350); ServerSocket server = new ServerSocket(12345)) {
            serve(server);
            host.start();
            host.step("type:remote_addr=127.0.0.1");
            host.step("click:start_shared_camera_test");
            for (int i = 0; i < 100 && clients.size() < 2; i++) {
                host.waitMs(20);
            }
            clients.get("0").println("[\"onCameraOp\",1,0,null]");
            clients.get("0").println("[\"onCameraOp\",4,0,null]");
            String announced = new JSONArray(List.of("sendCameraPreviewUrl", 0, "rtmp://127.0.0.1:19350/live/cam",
                    Base64.getEncoder().encodeToString(ShadowDeviceEncoder.CONFIG))).toString();
            assertTrue(lines.toString(), awaitLine("0" + announced));
            host.waitMs(500);
            clients.get("0").println("[\"onCameraOp\",5,0,null]");
            host.waitMs(300);
            host.step("back");
            host.waitMs(300);
            String flv = new String(java.nio.file.Files.readAllBytes(rtmp.recording("cam").toPath()),
                    java.nio.charset.StandardCharsets.ISO_8859_1);
            assertTrue(flv.startsWith("FLV"));
            assertTrue("AVC sequence header", flv.contains("\u0017\u0000\u0000\u0000\u0000\u0001\u0042\u00c0\u001e"));
            assertTrue("AVC key frame", flv.contains("\u0017\u0001\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0065"));
        }
    }
}
