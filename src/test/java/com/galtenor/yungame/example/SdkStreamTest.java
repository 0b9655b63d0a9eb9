/*
 * Checks the SDK while it streams through the example host. A fake AVC decoder is registered and
 * one frame is fed. Echo-delay and packet statistics must then show up on the host's screen after
 * one second of looper clock. After forty more seconds, the stuck detector must report to the
 * server with the configured bitrate. It must also send a lowered encoder config and show a toast.
 */
package com.galtenor.yungame.example;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Base64;
import java.util.Set;

/** The SDK while it streams: stats to the listener and the stuck detector. */
@RunWith(RobolectricTestRunner.class)
public class SdkStreamTest {

    @Test
    public void statsReachTheListenerAndAStuckStreamGetsALowerBitrate() throws Exception {
        // The fake decoder passes input through unchanged, so the single frame decodes without a
        // real codec.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        Bundle play = new Bundle();
        // The configured bitrate, which the stuck report below must carry.
        play.putInt("bitrate", 3000000);
        try (SdkHarness sdk = new SdkHarness("com.example.game", Set.of(), play)) {
            sdk.awaitEvent("onSuccess");
            sdk.session.send("[\"onDisplayConfigChanged\",720,1280,\"video/avc\"]");
            sdk.session.send("[\"onVideoFrame\",\"" + Base64.getEncoder().encodeToString(new byte[] {0, 0, 0, 1, 0x65}) + "\",true,false]");
            sdk.session.send("[\"onEchoDelay\",900]");
            sdk.session.send("[\"onRxPktStatsUpdate\",100,20,0,30]");
            // The echo delay is sent before the packet stats; the test expects it on the screen as
            // is.
            assertTrue(sdk.awaitEvent("onEchoDelay 900").contains("onEchoDelay 900"));
            sdk.host.advanceClock(1000);
            // One second of clock lets the per-second stats reach the screen; the loss of 20
            // matches the second field of the stats message.
            String screen = sdk.awaitEvent("onYunGameLossPacketChange 20");
            assertTrue(screen, screen.contains("onYunGameLossPacketChange 20"));
            assertTrue(screen, screen.contains("onBitrateChange "));
            assertTrue(screen, screen.contains("onYunGameFpsChange "));

            // Forty seconds of clock with no further frames, after which a report-stuck POST and a
            // lowered bitrate are expected.
            sdk.host.advanceClock(40000);
            assertTrue(sdk.awaitRequest("POST api/report-stuck \\{[^\\n]*bitrate=3000000"));
            boolean lowered = false;
            // Any one of the encoder-config lines counts if its second element's bitrate is
            // 1000000.
            for (String line : sdk.session.sent("updateVideoStreamEncCfg")) {
                lowered |= new JSONArray(line).getJSONObject(1).getInt("bitrate") == 1000000;
            }
            assertTrue(sdk.session.sent("updateVideoStreamEncCfg").toString(), lowered);
            assertTrue(sdk.host.screen().contains("toast: The network is slow, the picture quality was lowered"));
        }
    }
}
