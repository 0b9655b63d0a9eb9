/*
 * Robolectric tests of the location mock and of the sync-mode decoder. The decoder's codec is a
 * ShadowMediaCodec that records the size of each input buffer.
 */
package com.galtenor.yungame.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteRenderTest {

    @Test
    public void mockLocationGivesFreshFixesNearTheSeed() {
        Location seed = new Location("gps");
        seed.setLatitude(31.2);
        seed.setLongitude(121.5);
        SimpleLocationMock mock = new SimpleLocationMock(seed);
        Location first = mock.nextLocation();
        Location second = mock.nextLocation();
        // Each call must return a new Location object, not the same one updated.
        assertNotSame(first, second);
        for (Location fix : new Location[] {first, second}) {
            assertEquals("gps", fix.getProvider());
            // The 0.001-degree delta allows a fix to move slightly away from the seed.
            assertEquals(31.2, fix.getLatitude(), 0.001);
            assertEquals(121.5, fix.getLongitude(), 0.001);
            assertTrue(fix.hasAccuracy());
            assertTrue(fix.getTime() > 0);
            assertTrue(fix.getElapsedRealtimeNanos() > 0);
        }
    }

    @Test
    public void remoteDecoderFeedsItsCodecAcrossAControlMessage() throws Exception {
        List<Integer> sizes = Collections.synchronizedList(new ArrayList<>());
        // The shadow codec copies each input to its output and records in.remaining(), giving one
        // entry per buffer fed.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            sizes.add(in.remaining());
            out.put(in);
        }));
        // A null session is enough for the paths this test drives.
        RemoteDecoderBase decoder = new SurfaceVideoDecoder(null, 1, 320, 240, "video/avc");
        decoder.onFrame(new byte[] {0, 0, 0, 1, 0x67, 1}, false, true, 0);
        awaitSize(sizes, 1);
        // Sent between the config frame and the key frame. The final assert shows both buffers
        // still reached the codec, with sizes 6 and 8.
        decoder.onControlMessage("width=640;height=480;mime=video/avc");
        decoder.onFrame(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3}, true, false, 0);
        awaitSize(sizes, 2);
        // Only the key frame counts as queued, so this blit may wait up to 100 ms for a picture
        // before going on.
        decoder.onBlitToTexture(7);
        decoder.destroy();
        assertEquals(List.of(6, 8), sizes);
    }

    /**
     * Polls up to 100 times at 20 ms, about 2 s, and returns quietly; the final assertEquals
     * reports any shortfall.
     */
    private static void awaitSize(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            Thread.sleep(20);
        }
    }
}
