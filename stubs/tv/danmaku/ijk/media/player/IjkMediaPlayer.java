/*
 * Plain stand-in for the native IjkMediaPlayer (an FFmpeg-based player, not served by any registry). It keeps
 * its options, data source and output, and moves through the player's states; it renders nothing.
 */
package tv.danmaku.ijk.media.player;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public enum State { IDLE, INITIALIZED, PREPARING, STARTED, STOPPED, RELEASED }

    private final Map<String, Long> options = new HashMap<>();
    private String dataSource;
    private Surface surface;
    private int audioStreamType;
    private State state = State.IDLE;

    /**
     * The body is empty here, while the real IjkMediaPlayer loads its native FFmpeg and player
     * libraries through this call.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setDisplay(SurfaceHolder holder) {
        setSurface(holder == null ? null : holder.getSurface());
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setDataSource(String path) throws IOException {
        if (state != State.IDLE) {
            throw new IllegalStateException("setDataSource in state " + state);
        }
        if (path == null || path.isEmpty()) {
            throw new IOException("no data source");
        }
        dataSource = path;
        state = State.INITIALIZED;
    }

    public void setAudioStreamType(int streamType) {
        audioStreamType = streamType;
    }

    public void prepareAsync() {
        if (state != State.INITIALIZED && state != State.STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + state);
        }
        // Nothing is prepared and no callback fires here, while the real player prepares in the
        // background and then notifies its listener.
        state = State.PREPARING;
    }

    public void start() {
        if (state == State.RELEASED) {
            throw new IllegalStateException("start after release");
        }
        state = State.STARTED;
    }

    public void stop() {
        if (state != State.RELEASED) {
            state = State.STOPPED;
        }
    }

    public void release() {
        state = State.RELEASED;
        surface = null;
    }

    /** Sequence number of the last shown frame; this stand-in shows none. */
    public int getCurrentVideoFrameSeq() {
        return 0;
    }
}
