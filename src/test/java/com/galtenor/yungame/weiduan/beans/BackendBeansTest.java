/*
 * Exercises the JSON parsers of SessionName, FastRegion and FileConfig with full and partial
 * input, and StuckDetector's per-window level reports through a listener that records every level.
 */
package com.galtenor.yungame.weiduan.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galtenor.yungame.weiduan.beans.config.FastRegion;
import com.galtenor.yungame.weiduan.beans.config.StuckThreshold;
import com.galtenor.yungame.weiduan.beans.stuck.StuckDetector;
import com.galtenor.yungame.weiduan.beans.stuck.StuckInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackendBeansTest {

    @Test
    public void sessionNameParsesTheConnectedSessionName() {
        SessionName name = SessionName.fromJson("{\"homePkg\":\"com.example.game\",\"dockerId\":7}");
        assertEquals("com.example.game", name.getHomePkg());
        assertEquals(7, name.dockerId);

        // dockerId is present here but still reads 0, so a missing homePkg ends the parse before
        // later fields are set.
        SessionName broken = SessionName.fromJson("{\"dockerId\":7}");
        assertNull(broken.getHomePkg());
        assertEquals(0, broken.dockerId);
    }

    @Test
    public void fastRegionStopsAtTheFirstMissingField() {
        FastRegion region = FastRegion.fromJson("{\"regid\":4,\"pingip\":\"127.0.0.1\",\"ip\":[\"127.0.0.1\",\"127.0.0.2\"]}");
        assertEquals(4, region.getRegionId());
        assertEquals("127.0.0.1", region.getFastIp());
        assertEquals("FastRegion{fastRegionId=4, fastIp='127.0.0.1', ips=[127.0.0.1, 127.0.0.2]}", region.toString());

        // Only regid is read; the missing pingip leaves the address null.
        FastRegion partial = FastRegion.fromJson("{\"regid\":4}");
        assertEquals(4, partial.getRegionId());
        assertNull(partial.getFastIp());
    }

    /**
     * Keeps every reported level in order, but only the most recent StuckInfo.
     */
    private static class Levels implements StuckDetector.StuckListener {
        final List<Integer> levels = new ArrayList<>();
        StuckInfo info;

        @Override
        public void onStuckLevel(int level) {
            levels.add(level);
        }

        @Override
        public void onStuckInfo(StuckInfo info) {
            this.info = info;
        }
    }

    /**
     * Each window restarts the statistics and then feeds ten equal samples. The report comes
     * within these calls, since the tests read the listener right after.
     */
    private static void window(StuckDetector detector, int loss, int rtt, int rtt2) {
        detector.startStatistics();
        for (int i = 0; i < 10; i++) {
            detector.updateStuckInfo(loss, rtt, rtt2);
        }
    }

    @Test
    public void stuckDetectorReportsItsLevelsPerWindow() {
        Levels listener = new Levels();
        StuckDetector detector = new StuckDetector(null, listener);

        // Loss 60 with rtt 600 gives level 1 and a StuckInfo of type 1 with an average loss of 60.
        // Loss 25 then gives level 2, and all zeros give level 0.
        window(detector, 60, 600, 0);
        assertEquals(1, listener.info.getStuckType());
        assertEquals(60, listener.info.getAvgLoss());
        window(detector, 25, 0, 0);
        window(detector, 0, 0, 0);
        assertEquals(List.of(1, 2, 0), listener.levels);

        // A configured threshold replaces the default; a delay skips samples.
        StuckThreshold threshold = new StuckThreshold();
        threshold.setLossStuck(70);
        detector.applyConfig(threshold);
        detector.startDelayStatistic(3);
        // Right after startDelayStatistic(3) this window adds no level. The next window reports
        // level 2 for loss 60, which under the default gave level 1.
        window(detector, 60, 0, 0);
        assertEquals(List.of(1, 2, 0), listener.levels);
        window(detector, 60, 0, 0);
        assertEquals(List.of(1, 2, 0, 2), listener.levels);
    }

    @Test
    public void playTimeConfigFileSkipsKeysItDoesNotKnow() throws Exception {
        File file = File.createTempFile("yuntest", ".json");
        // The unknown key holds an array, so the parser has to pass over a nested value before it
        // reaches time and recordTime.
        Files.write(file.toPath(), "{\"other\":[1,2],\"time\":5,\"recordTime\":7}".getBytes(StandardCharsets.UTF_8));
        FileConfig config = new FileConfig(file.getPath());
        assertTrue(config.loaded);
        assertEquals(5, config.time);
        assertEquals(7, config.recordTime);
    }
}
