/*
 * Keeps one RemoteVideoEncoder per handle for the remote session and routes encoder sub-operations
 * to it. The first Control message for a handle creates the encoder from the size and mime in its
 * text, and later ones go to onControlMessage. Encode hands a texture handle and timestamps to the
 * encoder. Destroy and releaseAll remove and destroy encoders, and all map access synchronizes on
 * the encoders map.
 */
package com.galtenor.yungame.weiduan.model;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.galtenor.yungame.client.RemoteVideoEncoder;
import com.galtenor.yungame.weiduan.beans.game.EncodeMessageType;
import com.galtenor.yungame.weiduan.presenter.PlayerPresenter;
import com.galtenor.yungame.weiduan.utils.StringParamUtils;

public class RemoteVideoEncoderManager {

    private static final String TAG = "lbclda:RemoteVideoEnc";

    private final PlayerPresenter presenter;
    /**
     * Live encoders by handle; every access synchronizes on this map.
     */
    private final Map<Integer, RemoteVideoEncoder> encoders = new HashMap<>();

    public RemoteVideoEncoderManager(PlayerPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Release all remote video encoders.
     */
    public void releaseAll() {
        synchronized (encoders) {
            for (RemoteVideoEncoder encoder : encoders.values()) {
                encoder.destroy();
            }
            encoders.clear();
        }
    }

    public void dispatchSubOp(int subOp, int handle, int videoTextureHandle, long timestampMs, long int64Reserved, byte[] buffer) {
        switch (EncodeMessageType.fromValue(subOp)) {
            case Control: {
                RemoteVideoEncoder encoder = null;
                synchronized (encoders) {
                    encoder = encoders.get(handle);

                    if (encoder == null) {
                        Point dimen = new Point(0, 0);
                        String message = new String(buffer, StandardCharsets.UTF_8);
                        StringParamUtils.parseSize(message, dimen);
                        String mime = StringParamUtils.getMime(message);

                        if (dimen.x > 0 && dimen.y > 0 && !TextUtils.isEmpty(mime)) {
                            Log.i(TAG, "create remote video encoder " + handle + ", dimen "
                                    + dimen.x + "x" + dimen.y + ", mime " + mime);
                            encoder = new RemoteVideoEncoder(this.presenter.getSession().getSession(), handle,
                                    dimen.x, dimen.y, mime);
                            encoders.put(handle, encoder);
                            // This break leaves the switch, so the creating message is not also
                            // passed to onControlMessage below.
                            break;
                        } else {
                            // A first Control message without a positive size and a mime throws to
                            // the caller, and no encoder is stored.
                            throw new IllegalArgumentException("invalid control message:"
                                    + message);
                        }
                    }
                }
                // Runs outside the lock and is reached only for an encoder that already existed.
                encoder.onControlMessage(new String(buffer, StandardCharsets.UTF_8));
                break;
            }
            case Create:
                //no-op
                break;
            case Destroy: {
                RemoteVideoEncoder encoder = null;
                synchronized (encoders) {
                    // remove returns the encoder, so lookup and removal happen in one step;
                    // destroy then runs while the lock is still held.
                    encoder = encoders.remove(handle);

                    if (encoder != null) {
                        encoder.destroy();
                    } else {
                        Log.w(TAG, "try to destroy remote video encoder " + handle
                                + " that not exist");
                    }
                }
                break;
            }
            case Encode: {
                RemoteVideoEncoder encoder;
                synchronized (encoders) {
                    encoder = encoders.get(handle);
                }

                if (encoder != null) {
                    // Called outside the lock, so however long it takes does not keep other
                    // threads waiting on the map.
                    encoder.blitFromTextureAndWait(videoTextureHandle, timestampMs,
                            int64Reserved);
                } else {
                    Log.w(TAG, "try to encode with non-exist remote video encoder " + handle);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("invalid RemoteVideoEncoderSubOp "
                        + subOp);
        }
    }
}
