/*
 * Routes decoder sub-operations from the remote session to per-handle decoder objects. A Control
 * message for an unknown handle creates a SurfaceVideoDecoder or a RemoteVideoDecoder from the
 * size, mime and sync mode in its text, and later Control messages go to that decoder. Frames that
 * arrive before their decoder exists are buffered per handle. They are replayed in order just
 * ahead of the next frame once the decoder exists. Destroy and releaseAll tear decoders down, and
 * each map is guarded by its own lock, never nested inside the other.
 */
package com.galtenor.yungame.weiduan.model;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.galtenor.yungame.client.RemoteDecoderBase;
import com.galtenor.yungame.client.RemoteVideoDecoder;
import com.galtenor.yungame.client.SurfaceVideoDecoder;
import com.galtenor.yungame.weiduan.beans.game.DecodeMessageType;
import com.galtenor.yungame.weiduan.beans.game.VideoFrameData;
import com.galtenor.yungame.weiduan.presenter.PlayerPresenter;
import com.galtenor.yungame.weiduan.utils.StringParamUtils;

/**
 * Manages remote video decoders by handle.
 *
 */

public class RemoteVideoDecoderManager {

    private static final String TAG = "lbclda:RemoteVideoDec";

    private final PlayerPresenter presenter;
    /**
     * Frames for handles with no decoder yet, kept in arrival order until the first frame after
     * creation flushes them.
     */
    private final Map<Integer, List<VideoFrameData>> pendingFrames = new HashMap<>();
    /**
     * Live decoders by handle; every access synchronizes on this map.
     */
    private final Map<Integer, RemoteDecoderBase> decoders = new HashMap<>();

    public RemoteVideoDecoderManager(PlayerPresenter presenter) {
        this.presenter = presenter;
    }

    public void dispatchSubOp(int subOp, int handle, int param, long val, byte[] buffer) {
        // Any decoded type other than the five handled below reaches the default case and throws
        // IllegalArgumentException.
        switch (DecodeMessageType.fromValue(subOp)) {
            case Control: {
                synchronized (decoders) {
                    RemoteDecoderBase decoder = decoders.get(handle);

                    // The first Control message for a handle is used only to create the decoder;
                    // it is not also passed to onControlMessage.
                    if (decoder == null) {
                        Point dimen = new Point(0, 0);
                        String message = new String(buffer, StandardCharsets.UTF_8);
                        StringParamUtils.parseSize(message, dimen);
                        String mime = StringParamUtils.getMime(message);
                        boolean isSyncMode = StringParamUtils.isSyncMode(message);

                        // Both dimensions must be positive and a mime must be present. Otherwise
                        // nothing is created, and later frames for the handle are queued as
                        // pending.
                        if (dimen.x > 0 && dimen.y > 0 && !TextUtils.isEmpty(mime)) {
                            Log.i(TAG, "create remote video decoder " + handle + ", dimen "
                                    + dimen.x + "x" + dimen.y + ", mime " + mime + ", isSyncMode=" + isSyncMode);
                            RemoteDecoderBase decoderBase;
                            // Sync mode selects the surface decoder; both kinds take the same
                            // session, handle, size and mime.
                            if (isSyncMode) {
                                decoderBase = new SurfaceVideoDecoder(this.presenter.getSession().getSession(), handle,
                                        dimen.x, dimen.y, mime);
                            } else {
                                decoderBase = new RemoteVideoDecoder(this.presenter.getSession().getSession(), handle,
                                        dimen.x, dimen.y, mime);
                            }
                            decoders.put(handle, decoderBase);
                        } else {
                            Log.e(TAG, "invalid control message:" + message + ", decoder "
                                    + handle + " destroyed ?");
                        }
                    } else {
                        // Once the decoder exists, every Control message goes to it unparsed.
                        decoder.onControlMessage(new String(buffer, StandardCharsets.UTF_8));
                    }
                }
                break;
            }
            case Create:
                //no-op
                break;
            case Destroy: {
                synchronized (decoders) {
                    if (decoders.containsKey(handle)) {
                        RemoteDecoderBase decoder = decoders.get(handle);

                        if (decoder != null) {
                            // The entry is removed even when its value is null, so containsKey is
                            // what decides the warning.
                            decoder.destroy();
                        }
                        decoders.remove(handle);
                    } else {
                        Log.w(TAG, "try to destroy remote video decoder " + handle
                                + " that not exist");
                    }
                }
                break;
            }
            case VideoFrame: {
                RemoteDecoderBase decoder;
                // The decoder is looked up under the lock but fed outside it, so decoding does not
                // hold the map while other messages wait.
                synchronized (decoders) {
                    decoder = decoders.get(handle);
                }

                if (decoder != null) {
                    List<VideoFrameData> pendingFrames = null;
                    // The pending list is taken out of the map before replay, so each buffered
                    // frame is delivered only once.
                    synchronized (this.pendingFrames) {
                        pendingFrames = this.pendingFrames.get(handle);
                        if (pendingFrames != null) {
                            this.pendingFrames.remove(handle);
                        }
                    }

                    if (pendingFrames != null && pendingFrames.size() > 0) {
                        for (VideoFrameData frameData : pendingFrames) {
                            decoder.onFrame(frameData.data, frameData.keyFrame, frameData.codecConfig, frameData.timestamp);
                        }
                    }

                    // Bit 0 of param marks a key frame, bit 1 marks codec config, and val is
                    // passed as the timestamp. For example, param 3 is a key frame that also
                    // carries codec config.
                    decoder.onFrame(buffer, (param & 0x01) != 0, (param & 0x02) != 0, val);
                } else {
                    Log.w(TAG, "try to queue video frame data with non-exist remote video decoder "
                            + handle);

                    // Queue into pendingFrames
                    synchronized (this.pendingFrames) {
                        List<VideoFrameData> frames = this.pendingFrames.get(handle);
                        if (frames == null) {
                            frames = new ArrayList<>();
                            this.pendingFrames.put(handle, frames);
                        }
                        // Pending lists grow without limit until a decoder for the handle appears
                        // or releaseAll clears them.
                        frames.add(new VideoFrameData(buffer, (param & 0x01) != 0, (param & 0x02) != 0, val));
                    }
                }
                break;
            }
            case Decode: {
                RemoteDecoderBase decoder = null;
                synchronized (decoders) {
                    decoder = decoders.get(handle);
                }

                if (decoder != null) {
                    // For Decode, param is the only argument used and goes straight to
                    // onBlitToTexture.
                    decoder.onBlitToTexture(param);
                } else {
                    Log.w(TAG, "try to decode with non-exist remote video decoder " + handle);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("invalid RemoteVideoDecoderSubOp "
                        + subOp);
        }
    }

    /**
     * Release all remote video decoders.
     */
    public void releaseAll() {
        synchronized (decoders) {
            if (!decoders.isEmpty()) {
                for (Map.Entry<Integer, RemoteDecoderBase> entry : decoders.entrySet()) {
                    RemoteDecoderBase decoder = entry.getValue();
                    if (decoder == null) {
                        Log.w(TAG, "null RemoteVideoDecoder for handle " + entry.getKey());
                        continue;
                    }
                    decoder.destroy();
                }
            }
            // Cleared after the loop, so entries with null values are dropped along with the
            // destroyed ones.
            decoders.clear();
        }
        synchronized (pendingFrames) {
            // Frames still buffered for decoders that never appeared are discarded.
            pendingFrames.clear();
        }
    }
}
