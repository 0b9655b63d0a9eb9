/*
 * Runs the SDK through the example host inside Robolectric, with messages going both ways. Each
 * test opens an SdkHarness session and waits for onSuccess. It then feeds JSON-array messages in
 * with session.send and checks two kinds of result: lines the SDK sent back (awaitLine, sent), and
 * events or Android state on the host side. The host side is reached through sdk.host, which runs
 * the main looper, moves the clock and reports the screen. Private fields of ExampleHostActivity
 * are read by reflection. Every exchange is asynchronous, so each check comes after a bounded poll
 * or wait, never right after a send.
 */
package com.galtenor.yungame.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galtenor.yungame.weiduan.YunGameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** The SDK's session from its example host: remote operations, lifecycle and messages both ways. */
@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest {

    /**
     * Video frames and document chunks carry binary data as standard Base64 text inside the JSON
     * message, so payloads are built with this.
     */
    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Reads the private gameView field of whatever activity is on top of the host's stack, so it
     * only works while that activity is an ExampleHostActivity.
     */
    private static YunGameView gameView(SdkHarness sdk) throws Exception {
        java.lang.reflect.Field field = ExampleHostActivity.class.getDeclaredField("gameView");
        field.setAccessible(true);
        return (YunGameView) field.get(sdk.host.current());
    }

    /**
     * Sends a display config, one video frame, a clipboard op and a one-chunk document into the
     * session. It checks that each lands in the matching Android model, and that host-side
     * clipboard and IME changes are sent back out.
     */
    @Test
    public void sessionCallbacksReachTheSdkModels() throws Exception {
        // The decoder callback runs off the test thread, so the list is synchronized; each entry
        // is the byte count of one input buffer.
        List<Integer> decoded = Collections.synchronizedList(new ArrayList<>());
        // A fake AVC decoder copies input straight to output and records the size, so the test
        // sees exactly what reached MediaCodec.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            decoded.add(in.remaining());
            out.put(in);
        }));
        try (SdkHarness sdk = new SdkHarness("com.example.game", Set.of(), new Bundle())) {
            sdk.awaitEvent("onSuccess");
            // The display config comes first and names the same video/avc type the fake decoder
            // was registered for.
            sdk.session.send("[\"onDisplayConfigChanged\",720,1280,\"video/avc\"]");
            // The frame is six bytes long, which is the number the decoder check below expects to
            // see in one buffer.
            sdk.session.send("[\"onVideoFrame\",\"" + base64(new byte[] {0, 0, 0, 1, 0x65, 1}) + "\",true,false]");
            sdk.session.send("[\"onSimpleClipDataOp\",\"from the game\"]");
            sdk.session.send("[\"onRemoteSingleDocViewSessionStartOp\",3,9,\"a.txt\",5,\"text/plain\"]");
            sdk.session.send("[\"onRemoteDocData\",3,9,0,true,\"" + base64("hello".getBytes(StandardCharsets.UTF_8)) + "\"]");
            // Polls in 20 ms steps, up to about two seconds, until the decoder has seen a buffer.
            for (int i = 0; i < 100 && decoded.isEmpty(); i++) {
                sdk.host.waitMs(20);
            }
            // Exactly one buffer holding all six frame bytes; a split or a second buffer would
            // fail this.
            assertEquals(List.of(6), decoded);
            // A fixed wait, since neither the clipboard write nor the document file gives a signal
            // to poll for.
            sdk.host.waitMs(300);
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("from the game", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            // Expects the docs directory under the app's files dir to exist and hold this document
            // as its first entry.
            File[] docs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs").listFiles();
            assertEquals("hello", new String(Files.readAllBytes(docs[0].toPath()), StandardCharsets.UTF_8));

            // A copy made on the host side must come back as one sendSimpleClipDataEvent line with
            // the same text; the session's lines are the failure message, so a miss shows what was
            // sent instead.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, "from the host"));
            assertTrue(sdk.session.lines().toString(), sdk.awaitLine("[\"sendSimpleClipDataEvent\",\"from the host\"]"));

            sdk.session.send("[\"onImeShowOp\",1,0,0,0]");
            java.lang.reflect.Field imeField = ExampleHostActivity.class.getDeclaredField("imeInput");
            imeField.setAccessible(true);
            com.galtenor.yungame.ime.ImeInput ime = (com.galtenor.yungame.ime.ImeInput) imeField.get(sdk.host.current());
            // Polls until the IME view the op should reveal is visible, for about two seconds at
            // most.
            for (int i = 0; i < 100 && ime.getVisibility() != View.VISIBLE; i++) {
                sdk.host.waitMs(20);
            }
            assertEquals(View.VISIBLE, ime.getVisibility());
            ime.append("ok");
            // 111 and 107 are the code points of 'o' and 'k', so the appended "ok" is expected to
            // go out as one sendImeEvent with both codes.
            assertTrue(sdk.session.lines().toString(), sdk.awaitLine("[\"sendImeEvent\",3,[111,107]]"));
        }
    }

    /**
     * Covers a touch, a pause and resume with surfaces kept, another activity covering the game,
     * and the back step after a long clock advance.
     */
    @Test
    public void touchResumePauseAndALostSurfaceFollowTheLifecycle() throws Exception {
        try (SdkHarness sdk = new SdkHarness("com.example.game", Set.of(), new Bundle())) {
            sdk.awaitEvent("onSuccess");
            View view = gameView(sdk);
            long now = SystemClock.uptimeMillis();
            // The expected 0.5 and 0.25 equal 360/720 and 320/1280: the touch point as fractions
            // of a 720 by 1280 area.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 360, 320, 0));
            assertTrue(sdk.session.lines().toString(), sdk.awaitLine("[\"sendMotionEvent\",100,0,[0],[0.5],[0.25],0]"));
            // Pause then resume without hiding the window; the test expects the two key events
            // below from this pair of steps.
            sdk.host.step("pause");
            sdk.host.step("resume");
            assertTrue(sdk.awaitLine("[\"sendKeyEvent\",0,223]"));
            assertTrue(sdk.awaitLine("[\"sendKeyEvent\",1,224]"));

            // The count before the settings activity opens, so the check after it sees exactly one
            // more updateDockerStateTimeout line.
            int timeouts = sdk.session.sent("updateDockerStateTimeout").size();
            sdk.host.startActivity(new Intent(RuntimeEnvironment.getApplication(),
                    com.galtenor.yungame.client.SettingsActivity.class));
            assertEquals(timeouts + 1, sdk.session.sent("updateDockerStateTimeout").size());
            // Moves the looper clock on by 331 seconds before back; after that the listener must
            // report onYunGameDestroy.
            sdk.host.advanceClock(331000);
            sdk.host.step("back");
            assertTrue(sdk.awaitEvent("onYunGameDestroy").contains("onYunGameDestroy"));
        }
    }

    /**
     * Covers a message queued before the session is up, one sent by broadcast, an incoming async
     * message the example answers, and an activity request from the game with its result.
     */
    @Test
    public void messagesGoToTheGameAndComeBackToTheHost() throws Exception {
        try (SdkHarness sdk = new SdkHarness("com.example.game", Set.of(), new Bundle())) {
            YunGameView view = gameView(sdk);
            Bundle early = new Bundle();
            early.putString("say", "queued");
            // Sent before onSuccess, so the SDK must hold it and deliver it once the session is
            // up.
            view.sendCustomizeMessageToYunGame(early);
            sdk.awaitEvent("onSuccess");
            // The Bundle goes out as an Intent URI with the game package's CustomizeMessage action
            // and the extra as S.say.
            assertTrue(sdk.session.lines().toString(), sdk.awaitLine("[\"sendBroadcast\",\"#Intent;action=com.example.game"
                    + ".CustomizeMessage;package=com.example.game;S.say=queued;end\"]"));

            // The broadcast action is the app's own package name plus
            // .action.send.customize.message; the space in the extra appears as %20 in the URI.
            Intent broadcast = new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".action.send.customize.message");
            broadcast.putExtra("say", "by broadcast");
            RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
            assertTrue(sdk.awaitLine("[\"sendBroadcast\",\"#Intent;action=com.example.game"
                    + ".CustomizeMessage;package=com.example.game;S.say=by%20broadcast;end\"]"));

            // An async message: the listener and the host's YunGameMessage see it, and the example answers it.
            sdk.session.send("[\"onAppMessageReport\",\"com.example.game\",\"title\",\"#Intent;S.taskUUID=task-1;end\"]");
            // All three must appear: the async listener with the task id, the customize message,
            // and the host's YunGameMessage copy of it.
            for (String event : new String[] {"onAsyncMessageChange task-1",
                    "\nonCustomizeMessageChange #Intent;S.taskUUID=task-1;end",
                    "YunGameMessage onCustomizeMessageChange #Intent;S.taskUUID=task-1;end"}) {
                assertTrue(event, sdk.awaitEvent(event).contains(event));
            }
            // The example answers by sending a broadcast that carries the same taskUUID back.
            assertTrue(sdk.awaitLine("[\"sendBroadcast\",\"#Intent;action=com.example.game"
                    + ".CustomizeMessage;package=com.example.game;S.taskUUID=task-1;end\"]"));

            sdk.session.send("[\"onStartActivityForResult\",5,1,\"#Intent;action=android.intent.action.PICK;i.type=2;end\",null]");
            for (String event : new String[] {"onYunGameMessageChange Intent { act=android.intent.action.PICK",
                    "YunGameMessage onYunGameMessageChange Intent { act=com.galtenor.yungame.yun.game.YUN_GAME_MESSAGE_CHANGE"}) {
                assertTrue(event, sdk.awaitEvent(event).contains(event));
            }
            // The result goes out as sendOnActivityResult with request number 5 from the incoming
            // message and the result intent as a URI.
            view.sendActivityResult(new Intent("done"));
            assertTrue(sdk.session.lines().toString(), sdk.awaitLine("[\"sendOnActivityResult\",5,1000,\"#Intent;action=done;end\",null]"));
        }
    }

    /**
     * With local_debug set, both broadcasts are handled on the device, and none of it goes to the
     * session.
     */
    @Test
    public void inLocalDebugModeMessagesStayLocalAndTheResultEndsTheHost() throws Exception {
        Bundle play = new Bundle();
        play.putBoolean("local_debug", true);
        try (SdkHarness sdk = new SdkHarness("com.example.game", Set.of(), play)) {
            sdk.awaitEvent("onSuccess");
            Activity example = sdk.host.current();
            // Both broadcasts share this prefix, followed by customize.message or activity.result.
            String action = RuntimeEnvironment.getApplication().getPackageName() + ".action.send.";
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action + "customize.message").putExtra("say", "local"));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action + "activity.result").putExtra("picked", 7));
            sdk.host.waitMs(200);
            // The activity.result broadcast finishes the host with RESULT_OK and hands its picked
            // extra on as the result intent.
            assertTrue(example.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(example).getResultCode());
            assertEquals(7, shadowOf(example).getResultIntent().getIntExtra("picked", 0));
            // Scans every broadcast the app sent for the local CustomizeMessage with the same
            // extra.
            boolean local = false;
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                local |= "com.yun.local.test.CustomizeMessage".equals(intent.getAction())
                        && "local".equals(intent.getStringExtra("say"));
            }
            assertTrue(local);
            // The result stayed local, so no sendOnActivityResult line was sent.
            assertEquals(List.of(), sdk.session.sent("sendOnActivityResult"));
        }
    }
}
