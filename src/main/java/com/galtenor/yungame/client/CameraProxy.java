/*
 * CameraProxy runs Android's legacy Camera API behind a dedicated HandlerThread. Each public call
 * turns a remote op code into a Handler message, and MessageHandler runs the matching handle*
 * method one message at a time. Camera frames go into a MultiSurfaceRenderer, which scales them
 * into a remote SurfaceRenderer or into the input surface of an H.264 MediaCodec encoder;
 * EncodeThread drains the encoder and passes each buffer to onPreviewFrame. In non-shared mode the
 * frames, pictures and focus events go to one MessageListener. In shared mode the getInstance
 * singleton keeps a CameraState per session and camera and merges them into one sharedState that
 * opens, previews or closes the single real camera. It also pushes the stream over RTMP and sends
 * each session the URL with the codec config bytes.
 */
package com.galtenor.yungame.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.octiplex.android.rtmp.H264VideoFrame;
import com.octiplex.android.rtmp.RtmpConnectionListener;
import com.octiplex.android.rtmp.RtmpMuxer;
import com.octiplex.android.rtmp.Time;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * CameraProxy管理一个本地摄像头的状态， 提供参数设置，拍照，预览视频流（编码与非编码）的管理
 * 如果是非shared preview的工作模式（即每个CameraProxy持有独立的camera设备非共享），所有接口调用类型需要为non-session类型接口（destroy，handleRemoteMessage，setMessageListener）
 * 如果是shared preview的工作模式（即所有CameraProxy共享一个camera设备），所有接口调用类型需要为session类型接口（destroySession，handleSessionRemoteMessage，setSessionMessageListener，getSessionMessageListener）
 */
public class CameraProxy {
    // -----------------static fields-----------------
    private static Camera.CameraInfo[] cameraInfos;
    /**
     * Both arrays are indexed by camera id and filled together by initCameraCache; when probing a
     * camera fails, both of its slots stay null.
     */
    private static Camera.Parameters[] cameraParameters;
    /**
     * This flag is set once, even when no camera is found, and nothing in this class resets it, so
     * the cache is built at most once per process.
     */
    private static boolean camerasInitialized = false;
    /**
     * This is the shared-mode singleton, created lazily by getInstance and never cleared here.
     */
    private static CameraProxy instance;
    /**
     * The lock is reentrant, so a thread that already holds it through lockCameras can still call
     * getCameraCount and the other static getters, which lock again and then unlock once each.
     */
    private static final java.util.concurrent.locks.ReentrantLock cameraLock = new ReentrantLock();

    // ----------------static method---------------------
    /**
     * 在多CameraProxy同时使用的情况下，调用lockCameras/unlockCameras进行资源锁定
     */
    public static void lockCameras() {
        cameraLock.lock();
    }

    /**
     * 在多CameraProxy同时使用的情况下，调用lockCameras/unlockCameras进行资源锁定
     */
    public static void unlockCameras() {
        // The thread that locked must call this, once per lockCameras call; ReentrantLock throws
        // IllegalMonitorStateException if an unlock has no matching lock.
        cameraLock.unlock();
    }

    /**
     * Callers must hold cameraLock, which is the only guard around the check of camerasInitialized
     * and the fill that follows. Each camera is opened briefly just to read its Parameters, so a
     * camera that another client holds open makes Camera.open throw, and its slots stay null.
     */
    private static void initCameraCache() {
        if (camerasInitialized) {
            return;
        }

        final int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount > 0) {
            cameraInfos = new Camera.CameraInfo[cameraCount];
            cameraParameters = new Camera.Parameters[cameraCount];
            for (int i = 0; i < cameraCount; i++) {
                Camera.CameraInfo info = null;
                Camera.Parameters params = null;
                Camera camera = null;
                try {
                    info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    // Camera.Parameters can only be read from an opened Camera, so this probe has
                    // to take the device for a moment.
                    camera = Camera.open(i);
                    params = camera.getParameters();
                } catch (final Exception exc) {
                    Log.w(TAG, "failed to get camera info for camera " + i);
                    // The continue skips storing anything for this id, but the finally block still
                    // runs first and releases any camera that was opened.
                    continue;
                } finally {
                    // The release runs on both the success path and the failure path, so the cache
                    // never keeps a device open after filling its slot.
                    if (camera != null) {
                        camera.release();
                    }
                }

                if (info != null) {
                    cameraInfos[i] = info;
                }
                if (params != null) {
                    cameraParameters[i] = params;
                }
            }
        }

        // The flag is set even when cameraCount is 0. The arrays then stay null, getCameraCount
        // returns 0, and the other getters return null.
        camerasInitialized = true;
    }

    /**
     * 获取本机摄像头个数
     */
    public static int getCameraCount() {
        lockCameras();
        initCameraCache();
        int result = 0;
        if (cameraInfos != null) {
            // The array length also counts cameras whose probe failed, so getCameraInfo can return
            // null for an id below this count.
            result = cameraInfos.length;
        }
        unlockCameras();
        return result;
    }

    /**
     * 获取指定摄像头的信息
     */
    public static Camera.CameraInfo getCameraInfo(int cameraId) {
        lockCameras();
        initCameraCache();
        if (cameraInfos == null) {
            unlockCameras();
            return null;
        }
        // There is no try/finally, so every exit, including this throw, unlocks by hand first.
        // With two cameras, id 2 or -1 throws IllegalArgumentException.
        if (cameraId < 0 || cameraId >= cameraInfos.length) {
            unlockCameras();
            throw new IllegalArgumentException("invalid cameraId " + cameraId);
        }
        // The cached object itself is returned, not a copy, so a caller that changes it also
        // changes what later callers see.
        Camera.CameraInfo result = cameraInfos[cameraId];
        unlockCameras();
        return result;
    }

    /**
     * 获取指定摄像头的参数信息
     */
    public static Camera.Parameters getCameraParameters(int cameraId) {
        lockCameras();
        initCameraCache();
        if (cameraParameters == null) {
            unlockCameras();
            return null;
        }
        if (cameraId < 0 || cameraId >= cameraParameters.length) {
            unlockCameras();
            throw new IllegalArgumentException("invalid cameraId " + cameraId);
        }
        // The cached Parameters object is handed out directly, so changes a caller makes to it are
        // visible to all later callers.
        Camera.Parameters result = cameraParameters[cameraId];
        unlockCameras();
        return result;
    }

    // --------------------inner classes/interfaces-------------------
    private static class CameraState {
        public ZMCAPlayerController.Session session;
        public int cameraId;
        /**
         * updateSharedState compares this value by number (NONE 0 < OPENED 1 < PREVIEWING 2), and
         * the largest value across the entries wins.
         */
        public int state;

        public CameraState(ZMCAPlayerController.Session session, int cameraId) {
            this.session = session;
            this.cameraId = cameraId;
            this.state = 0;
        }
    }

    /**
     * JpegFrame carries a JPEG to the handler thread. The non-shared path fills camera so that
     * stale frames can be dropped. The shared path leaves camera null and fills session and the
     * client's cameraId. It is a non-static inner class, which is why JpegCompressTask builds it
     * with cameraProxy.new.
     */
    class JpegFrame {
        public ZMCAPlayerController.Session session;
        public int cameraId;
        public Camera camera;
        public byte[] data;

        public JpegFrame(Camera camera, byte[] data, ZMCAPlayerController.Session session, int cameraId) {
            this.camera = camera;
            this.data = data;
            this.session = session;
            this.cameraId = cameraId;
        }

        /**
         * The jpegCallback uses this form, which leaves session null and cameraId 0;
         * handleJpegCallback reports the proxy's own cameraId instead.
         */
        public JpegFrame(Camera camera, byte[] data) {
            this(camera, data, null, 0);
        }
    }

    /**
     * EncodeThread reads the outer encoder and bufferInfo fields, so releaseEncoder must wait
     * until requestStop has returned. stopPreviewSession keeps that order.
     */
    class EncodeThread extends Thread {
        /**
         * The field is volatile so the loop sees a stop request made on another thread without
         * taking the monitor on each pass.
         */
        private volatile boolean stopRequested = false;
        /**
         * This field is written in run and read in requestStop, both while holding this thread
         * object's monitor.
         */
        private boolean stopped = false;

        @Override
        public void run() {
            setName("CameraProxyEncodeThread");
            while (!stopRequested) {
                // drainEncoder returns true on each of its return paths, so the loop exits when it
                // sees stopRequested.
                if (!drainEncoder()) {
                    break;
                }
            }
            // notifyAll wakes requestStop, which waits on this same Thread object until stopped
            // becomes true.
            synchronized (this) {
                stopped = true;
                notifyAll();
            }
        }

        private boolean drainEncoder() {
            // The 50000 µs (50 ms) timeout limits how long a stop request waits for the loop to
            // check the flag again. Negative statuses (try-again-later, format-changed,
            // buffers-changed) are skipped and polling goes on.
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 50000);
            if (encoderStatus < 0) {
                return true;
            }

            ByteBuffer encodedData;
            // getOutputBuffer(int) exists from API 21. Older devices index into the array that
            // getOutputBuffers returns.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                encodedData = encoder.getOutputBuffer(encoderStatus);
            } else {
                encodedData = encoder.getOutputBuffers()[encoderStatus];
            }
            if (encodedData != null) {
                // The buffer is narrowed to the valid bytes and copied into a new array that the
                // listener or muxer can keep after the codec buffer is released. For example,
                // offset 0 and size 1500 copy 1500 bytes.
                encodedData.position(bufferInfo.offset);
                encodedData.limit(bufferInfo.offset + bufferInfo.size);
                byte[] data = new byte[bufferInfo.size];
                encodedData.get(data, 0, bufferInfo.size);
                // A codec-config buffer holds the H.264 SPS/PPS rather than a frame. In shared
                // mode onPreviewFrame keeps the first one as codecConfigData.
                final boolean isHeader = (bufferInfo.flags & android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                final boolean isKeyFrame = (bufferInfo.flags & android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                encodedData.position(bufferInfo.offset);
                onPreviewFrame(data, isHeader, isKeyFrame);
            }
            // The output buffer is given back even when encodedData was null, so the codec does
            // not run out of buffers. The render flag is false because this encoder has no output
            // surface.
            encoder.releaseOutputBuffer(encoderStatus, false);

            return true;
        }

        /**
         * requestStop blocks the caller until run has left its loop, which takes up to one 50 ms
         * dequeue plus the handling of any buffer in progress. Interrupts are swallowed and the
         * wait resumes. A second call throws IllegalStateException.
         */
        public void requestStop() {
            synchronized (this) {
                if (stopRequested) {
                    throw new IllegalStateException("call destroyThread twice");
                }
                // The flag is set while holding the same monitor that run uses to publish stopped,
                // so the notifyAll cannot be missed between the check and the wait.
                stopRequested = true;
                while (!stopped) {
                    try {
                        wait();
                    } catch (final InterruptedException exc) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * 通过CameraProxy的MessageListener接口实现结果反馈
     */
    public interface MessageListener {
        /**
         * 预览数据回调, 一般为h264-nal-stream格式
         * @param header 是否为codec config数据
         * @param keyframe 视频帧类型
         * @param data 视频帧数据
         */
        boolean onVideoFrame(int cameraId, boolean header, boolean keyframe, byte[] data);

        /**
         * 拍照数据回调
         * @param data 图片数据，格式为jpeg
         */
        boolean onPicture(int cameraId, byte[] data);

        /**
         * 摄像头状态事件回调
         * @param event 事件类型
         * @param param1 参数1
         * @param param2 参数2
         */
        boolean onCameraEvent(int cameraId, int event, int param1, int param2);
    }

    /**
     * CameraPayload puts two objects into one Message.obj. The parameters string and the session
     * for MSG_SET_PARAMETERS_SHARED travel this way.
     */
    private static class CameraPayload {
        public Object first;
        public Object second;

        public CameraPayload(Object first, Object second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * sharedMode下摄像头状态异常通知
     */
    public interface SharedCameraCallback {
        /**
         * 分享模式下摄像头状态异常通知
         * @param session 摄像头请求client的session
         * @param errotType 异常类型
         * @param message 错误消息
         * @param extras 附带参数
         */
        void onCameraError(ZMCAPlayerController.Session session, int errotType, String message, Bundle extras);
    }

    /**
     * These are the operations a remote client may request. fromCode turns the wire code into a
     * constant, and both dispatchers log and ignore NONE.
     */
    public enum CameraOp {
        CAMERA_OPEN(1),
        CAMERA_RELEASE(2),
        CAMERA_CLOSE(3),
        CAMERA_START_PREVIEW(4),
        CAMERA_STOP_PREVIEW(5),
        CAMERA_SET_PARAMETERS(6),
        CAMERA_TAKE_PICTURE(7),
        CAMERA_CANCEL_PICTURE(8),
        CAMERA_AUTO_FOCUS(9),
        CAMERA_CANCEL_AUTO_FOCUS(10),
        CAMERA_PREVIEW_SYNC_FRAME(11),
        CAMERA_PREVIEW_ENABLE_STREAM(12),
        CAMERA_PREVIEW_DISABLE_STREAM(13),
        NONE(0);

        CameraOp(int type) {
        }

        /**
         * For example, code 4 gives CAMERA_START_PREVIEW, while 0, 14 or any other unlisted code
         * gives NONE.
         */
        public static CameraOp fromCode(int code) {
            CameraOp result;
            switch (code) {
                case 1:
                    result = CAMERA_OPEN;
                    break;
                case 6:
                    result = CAMERA_SET_PARAMETERS;
                    break;
                case 4:
                    result = CAMERA_START_PREVIEW;
                    break;
                case 5:
                    result = CAMERA_STOP_PREVIEW;
                    break;
                case 7:
                    result = CAMERA_TAKE_PICTURE;
                    break;
                case 8:
                    result = CAMERA_CANCEL_PICTURE;
                    break;
                case 3:
                    result = CAMERA_CLOSE;
                    break;
                case 2:
                    result = CAMERA_RELEASE;
                    break;
                case 9:
                    result = CAMERA_AUTO_FOCUS;
                    break;
                case 10:
                    result = CAMERA_CANCEL_AUTO_FOCUS;
                    break;
                case 11:
                    result = CAMERA_PREVIEW_SYNC_FRAME;
                    break;
                case 12:
                    result = CAMERA_PREVIEW_ENABLE_STREAM;
                    break;
                case 13:
                    result = CAMERA_PREVIEW_DISABLE_STREAM;
                    break;
                default:
                    result = CameraProxy.CameraOp.NONE;
            }
            return result;
        }
    }

    // --------------------------static fields------------------------------------
    private final static String TAG = "CameraProxy";

    /**
     * These handler codes do not follow CameraOp's numbering (CAMERA_START_PREVIEW is 4 but
     * MSG_START_PREVIEW is 6), so handleRemoteMessage maps each op by name and never passes the op
     * code through.
     */
    private final static int MSG_OPEN_CAMERA = 1;
    private final static int MSG_RELEASE_CAMERA = 2;
    private final static int MSG_CLOSE_CAMERA = 3;
    private final static int MSG_SET_PARAMETERS = 5;
    private final static int MSG_START_PREVIEW = 6;
    private final static int MSG_STOP_PREVIEW = 7;
    private final static int MSG_TAKE_PICTURE = 8;
    private final static int MSG_JPEG_CALLBACK_ARRIVED = 9;
    private final static int MSG_PREVIEW_SYNC_FRAME = 10;
    private final static int MSG_CANCEL_PICTURE = 11;
    private final static int MSG_AUTO_FOCUS = 12;
    private final static int MSG_CANCEL_AUTO_FOCUS = 13;
    private final static int MSG_AUTO_FOCUS_CALLBACK_ARRIVED = 14;
    private final static int MSG_PREVIEW_ENABLE_STREAM = 15;
    private final static int MSG_PREVIEW_DISABLE_STREAM = 16;
    /**
     * 32 lies below 256, so it cannot collide with the shared-mode codes that the same handler
     * switch also handles.
     */
    private final static int REMOTE_CAMERA_PREVIEW_BLIT_REQUEST = 32;

    /**
     * Adding 256 keeps each shared code apart from its non-shared counterpart in one switch. For
     * example, MSG_START_PREVIEW_SHARED is 6 + 256 = 262.
     */
    private final static int MSG_OPEN_CAMERA_SHARED = MSG_OPEN_CAMERA + 256;
    private final static int MSG_RELEASE_CAMERA_SHARED = MSG_RELEASE_CAMERA + 256;
    private final static int MSG_CLOSE_CAMERA_SHARED = MSG_CLOSE_CAMERA + 256;
    private final static int MSG_SET_PARAMETERS_SHARED = MSG_SET_PARAMETERS + 256;
    private final static int MSG_START_PREVIEW_SHARED = MSG_START_PREVIEW + 256;
    private final static int MSG_STOP_PREVIEW_SHARED = MSG_STOP_PREVIEW + 256;
    private final static int MSG_TAKE_PICTURE_SHARED = MSG_TAKE_PICTURE + 256;
    /**
     * This field is package-private rather than private because JpegCompressTask posts it from its
     * own thread. Its value is 9 + 256 = 265.
     */
    final static int MSG_JPEG_CALLBACK_SHARED = MSG_JPEG_CALLBACK_ARRIVED + 256;
    private final static int MSG_PREVIEW_SYNC_FRAME_SHARED = MSG_PREVIEW_SYNC_FRAME + 256;
    private final static int MSG_CANCEL_PICTURE_SHARED = MSG_CANCEL_PICTURE + 256;
    private final static int MSG_AUTO_FOCUS_SHARED = MSG_AUTO_FOCUS + 256;
    private final static int MSG_CANCEL_AUTO_FOCUS_SHARED = MSG_CANCEL_AUTO_FOCUS + 256;
    private final static int MSG_AUTO_FOCUS_CALLBACK_SHARED = MSG_AUTO_FOCUS_CALLBACK_ARRIVED + 256;
    private final static int MSG_PREVIEW_ENABLE_STREAM_SHARED = MSG_PREVIEW_ENABLE_STREAM + 256;
    private final static int MSG_PREVIEW_DISABLE_STREAM_SHARED = MSG_PREVIEW_DISABLE_STREAM + 256;
    /**
     * 273 = 256 + 17, the value right after MSG_PREVIEW_DISABLE_STREAM_SHARED (16 + 256 = 272).
     */
    private final static int MSG_DESTROY_SESSION_SHARED = 273;

    /**
     * The three values rise in order (0 < 1 < 2), so taking the maximum over all sessions gives
     * the state the shared camera must be in, and PREVIEWING includes OPENED.
     */
    private static final int SHARED_STATE_NONE = 0;
    private static final int SHARED_STATE_OPENED = 1;
    private static final int SHARED_STATE_PREVIEWING = 2;

    // -----------------------member fields---------------------------------------
    private Context context; // 上下文
    /**
     * The session is passed to SurfaceRenderer.create for remote preview. The shared singleton is
     * built with null here and receives sessions per message instead.
     */
    private ZMCAPlayerController.Session session; // 本地摄像头请求client的session
    /**
     * closeCamera sets this to -1. Most handlers compare the incoming id with it and warn or
     * return on a mismatch.
     */
    private int cameraId; // 本地摄像头id
    private Camera camera; // 摄像头
    private Surface inputSurface; // 编码器输入surface
    private MediaCodec encoder; // 编码器
    /**
     * previewWidth and previewHeight are the size the camera captures at; filterParameters and
     * handleStartPreview force the camera back to this size whatever a client asks for.
     */
    private int previewWidth = 1280; // 摄像头preview数据宽
    private int previewHeight = 720; // 摄像头preview数据高
    /**
     * frameWidth and frameHeight are the size of the encoder and renderer output. They are
     * package-private because JpegCompressTask reads them from its own thread to size the bitmap.
     */
    int frameWidth = 1280; // 编码数据宽
    int frameHeight = 720; // 编码数据高
    private int bitrate = 2 * 1000 * 1000; // 编码有效码流：单位bps
    private int maxBitrate = 4 * 1000 * 1000; // 编码最大码流：单位bps
    private int frameRate = 30; // 编码帧率
    /**
     * At 30 fps with a 10 second interval, a key frame comes about every 300 frames, unless
     * forceSyncFrame asks for one sooner.
     */
    private int iFrameInterval = 10; // 编码I帧间隔：单位秒
    private int bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR; // 码流管理模式
    /**
     * One BufferInfo is reused for every dequeue. Only EncodeThread writes to it.
     */
    private android.media.MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo(); // 编码用的buffer

    private HandlerThread handlerThread;
    /**
     * The handler is package-private so that JpegCompressTask can post to it. Every handle* method
     * runs on its looper.
     */
    Handler handler;

    /**
     * This is set at the end of handleStartPreview and cleared only by stopPreviewSession.
     * Picture, focus, sync and stream handlers check it first.
     */
    private boolean previewing = false; // 是否进入预览状态
    private EncodeThread encodeThread; // 编码器线程
    private boolean takingPicture = false; // 是否在拍照中状态
    /**
     * Camera.takePicture stops the preview, so this is set after a picture completes or is
     * cancelled. The next start-preview request then only calls startPreview again and keeps the
     * renderer and encoder.
     */
    private boolean previewPaused = false; // 是否需要预览数据输出
    /**
     * handleCancelAutoFocus clears this so that a focus result arriving afterwards is dropped.
     */
    private boolean autoFocusing = false; // 是否在自动对焦中状态

    /**
     * Only the key pref_camera_orientation is read here, with 0 as the default.
     */
    private SharedPreferences prefs;    // 保存摄像头的配置

    /**
     * The JPEG is reposted instead of being handled inside the callback, so it is processed
     * through the same queue as other operations, in order after them.
     */
    private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() { // 拍照jpeg数据回调
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.i(TAG, "receive jpeg pic");
            // The frame records which Camera produced it, so handleJpegCallback can drop a picture
            // from a camera that has since been closed or reopened.
            handler.sendMessage(handler.obtainMessage(MSG_JPEG_CALLBACK_ARRIVED, new JpegFrame(camera, data)));
        }
    };

    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() { // 自动对焦结果回调
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.i(TAG, "receive auto focus callback");
            // The success flag travels as arg1 (1 or 0) and the Camera as obj, matching what
            // handleAutoFocusCallback expects.
            handler.sendMessage(handler.obtainMessage(MSG_AUTO_FOCUS_CALLBACK_ARRIVED, success ? 1 : 0, 0, camera));
        }
    };

    /**
     * This listener is used only in non-shared mode; setMessageListener throws in shared mode,
     * where sessionListeners is used instead.
     */
    private MessageListener messageListener;    // 消息回调对象
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();   // 摄像头信息
    /**
     * A new renderer is created for each preview session in handleStartPreview and destroyed in
     * stopPreviewSession.
     */
    private MultiSurfaceRenderer renderer;  // 摄像头重采样渲染器
    /**
     * This is created either at preview start when useRemotePreview is set, or on demand by the
     * first blit request.
     */
    private SurfaceRenderer remotePreview = null;   // 远端预览渲染器
    /**
     * Each new preview session resets this to false, so an enable request is needed before the
     * encoder is attached in remote-preview mode.
     */
    private boolean previewStreamEnabled = false; // 预览流启停状态
    private boolean useRemotePreview = false;   // 是否使用远端预览渲染器输出预览数据（否则使用编码器）
    private boolean sharedMode = false; // 是否多CameraProxy共用一个camera
    /**
     * The array is indexed by the client's camera id and gives the local id. When it is null, ids
     * pass through unchanged.
     */
    private int[] sharedPreviewCameraIdMap = null;  // cameraId映射列表
    private int[] disabledCameras = null;   // shared模式下禁用的摄像头
    /**
     * startRtmpMuxer creates this on a short-lived thread. Only shared mode uses it.
     */
    private RtmpMuxer muxer = null; // rtmp推流
    /**
     * rtmpLock is the monitor for waiting on rtmpConnected in awaitRtmpReady and for setting it in
     * notifyRtmpReady.
     */
    private final Object rtmpLock = new Object();
    /**
     * notifyRtmpReady sets this on success and on error alike, so it means the connection attempt
     * has ended; rtmpError tells which outcome it was.
     */
    private boolean rtmpConnected = false; // rtmp推流服务连接状态
    /**
     * onPreviewFrame and postVideoFrame check this flag. handleStartPreview resets it before
     * connecting, and stopPreviewSession resets it too.
     */
    private boolean rtmpError = false;  // rtmp推流服务连接异常状态

    /**
     * sharedState is the merged state that was last applied to the real camera. updateSharedState
     * compares it with a fresh merge and acts only on a change.
     */
    private int sharedState = SHARED_STATE_NONE;

    private final Object codecConfigLock = new Object(); // 同步锁
    /**
     * This holds the first codec-config buffer of the current shared preview. clearCodecConfig
     * empties it when the preview stops, awaitCodecConfig waits for it, and
     * handleStartPreviewShared sends it to clients.
     */
    private byte[] codecConfigData = null;  // h264-nal-stream 种带有sps，pps段信息

    /**
     * parseRtmpUrl fills the four rtmp* fields, and buildRtmpUrl puts them back together.
     */
    private String rtmpHost; // rtmp推流的host

    /**
     * The port is kept as text. getRtmpPort parses it on each use, so a missing or non-numeric
     * port throws NumberFormatException there.
     */
    private String rtmpPort; // rtmp推流的端口

    private String rtmpApp; // rtmp推流的app

    private String rtmpStream; // rtmp推流的stream

    /**
     * Every outcome wakes the thread blocked in awaitRtmpReady: success through onReadyToPublish,
     * failure through one of the two error paths.
     */
    private RtmpConnectionListener rtmpListener = new RtmpConnectionListener() { // rtmp推流调用结果回调
        @Override
        public void onReadyToPublish() { // rtmp推流ready
            Log.i(TAG, "onReadyToPublish");
            notifyRtmpReady();
        }

        @Override
        public void onConnectionError(java.io.IOException e) { // rtmp推流error
            Log.w(TAG, "onConnectionError:" + e.toString());
            // The error flag is set before the wake-up, so onPreviewFrame drops frames once the
            // preview starts.
            rtmpError = true;
            notifyRtmpReady();
        }

        @Override
        public void onConnected() { // rtmp推流connected
            Log.i(TAG, "onConnected");
            // create stream
            try {
                // After connecting, a stream named rtmpStream is created. If that throws, the
                // attempt counts as finished with an error.
                muxer.createStream(getRtmpStream());
            } catch (java.io.IOException e) {
                Log.w(TAG, "failed to create stream:" + e.toString());
                rtmpError = true;
                notifyRtmpReady();
            }
        }
    };

    // 复用share模式下摄像头的信息、状态管理
    private final List<CameraState> sharedStates = new ArrayList<>(); // 多摄像头管理
    private final Map<ZMCAPlayerController.Session, MessageListener> sessionListeners = new HashMap<>(); // session callback管理

    private SharedCameraCallback sharedCallback = null; // 摄像头状态异常callback

    private String getRtmpHost() {
        return this.rtmpHost;
    }

    /**
     * For example, the stored text "1935" gives 1935.
     */
    private int getRtmpPort() {
        return Integer.parseInt(this.rtmpPort);
    }

    private String getRtmpApp() {
        return this.rtmpApp;
    }

    private String getRtmpStream() {
        return this.rtmpStream;
    }

    // rtmp推流url
    private String buildRtmpUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("rtmp://").append(getRtmpHost()).append(":").append(getRtmpPort()).append("/").append(getRtmpApp()).append("/").append(getRtmpStream());
        return sb.toString();
    }

    /**
     * 获取一个多CameraProxy共享摄像头工作模式下的CameraProxy实例
     */
    public static CameraProxy getInstance(Context context) {
        // Locking on the class makes concurrent first calls create a single instance. Only the
        // first caller's Context is kept; later contexts are ignored.
        synchronized(CameraProxy.class) {
            if (instance == null) {
                instance = new CameraProxy(context, null, false, true);
            }
        }

        return instance;
    }

    /**
     * 创建一个自定义工作模式的CameraProxy实例
     * @param session 本地摄像头请求client的session
     * @param useRemotePreview 是否使用远端预览渲染器
     */
    public CameraProxy(Context context, ZMCAPlayerController.Session session, boolean useRemotePreview) {
        // Instances made through the public constructor are always non-shared.
        this(context, session, useRemotePreview, false);
    }

    /**
     * 创建CameraProxy构造函数
     * @param context 上下文
     * @param session 本地摄像头请求client的session
     * @param useRemotePreview 是否使用远端预览渲染器
     * @param sharedMode CameraProxy的工作模式，为True表示工作在共享摄像头模式，为False表示自定义构造一个单独占用一个独占camera设备的CameraProxy实例
     */
    private CameraProxy(Context context, ZMCAPlayerController.Session session, boolean useRemotePreview, boolean sharedMode) {
        this.context = context;
        this.session = session;
        this.useRemotePreview = useRemotePreview;
        this.sharedMode = sharedMode;

        // Each instance gets its own HandlerThread. destroy quits it in non-shared mode; destroy
        // throws in shared mode, so the singleton's thread is not quit by this class.
        handlerThread = new HandlerThread("CameraProxy HandlerThread");
        handlerThread.start();
        handler = new MessageHandler(handlerThread.getLooper());

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Looks up an existing entry; a missing one throws IllegalStateException on the handler
     * thread.
     */
    private CameraState getSharedCameraState(ZMCAPlayerController.Session session, int cameraId) {
        return getOrCreateSharedCameraState(session, cameraId, false);
    }

    /**
     * The search is linear through sharedStates. With create true, the first request from a
     * session for a camera adds an entry in state NONE. Non-shared mode throws whatever create is.
     */
    private CameraState getOrCreateSharedCameraState(ZMCAPlayerController.Session session, int cameraId, boolean create) {
        if (sharedMode) {
            for (CameraState state : sharedStates) {
                // Sessions are matched by reference, not by equals.
                if (state.session == session && cameraId == state.cameraId) {
                    return state;
                }
            }
            if (create) {
                CameraState state = new CameraState(session, cameraId);
                sharedStates.add(state);
                return state;
            } else {
                throw new IllegalStateException("invalid state: no CameraState exist for session:" + session);
            }
        } else {
            throw new IllegalStateException("call getCameraStateWithSession in non-shared mode");
        }
    }

    /**
     * Accepts sizes up to 1280x720 whose width and height are both multiples of 16. For example,
     * 640x480 passes (480 = 30 × 16), 1920x1080 fails the range, and 1000x600 fails because 1000 %
     * 16 = 8.
     */
    private boolean isValidPreviewSize(Camera.Size size) {
        if (size == null) {
            return false;
        }
        if (size.width <= 0 || size.width > 1280 || size.height <= 0 || size.height > 720) {
            return false;
        }
        if (size.width % 16 != 0 || size.height % 16 != 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the same Parameters object, rewritten, or null when it must not be applied. A
     * rejected size and an exception from the getters both give null.
     */
    private Camera.Parameters filterParameters(Camera.Parameters parameters) {
        if (parameters == null) {
            return null;
        }

        try {
            if (!isValidPreviewSize(parameters.getPreviewSize())) {
                Log.w(TAG, "invalid remote requested preview size:" + ((parameters.getPreviewSize() == null) ? "null" : parameters.getPreviewSize().toString()));
                return null;
            }

            // in non-shared mode the requested preview size becomes the encoded frame size
            if (!sharedMode) {
                // The new size takes effect when the next preview session builds its encoder and
                // renderer; a running session keeps its sizes. For example, asking for 640x480
                // makes the next session encode 640x480 while the camera still captures 1280x720.
                // handleOpenCamera resets this, so it must come after open.
                frameWidth = parameters.getPreviewSize().width;
                frameHeight = parameters.getPreviewSize().height;
            }

            // use default preview size
            parameters.setPreviewSize(previewWidth, previewHeight);

            return parameters;
        } catch (final Exception exc) {
            Log.w(TAG, "failed to filter remote camera parameters:" + exc.toString());
        }
        return null;
    }

    /**
     * Wraps one encoded buffer for the muxer. It returns -1 without a muxer, after an RTMP error,
     * or when postVideo throws IOException, and 0 otherwise.
     */
    private int postVideoFrame(byte[] data, boolean isHeader, boolean isKeyFrame) {
        if (muxer == null || rtmpError) {
            Log.e(TAG, "no rtmp muxer");
            return -1;
        }

        // A codec-config buffer is never marked as a key frame here, so the muxer sees header and
        // keyframe as exclusive even if the codec set both flags.
        final boolean keyframe = isKeyFrame && !isHeader;

        try {
        muxer.postVideo(new H264VideoFrame() {
            @Override
            public boolean isHeader() {
                return isHeader;
            }

            @Override
            public boolean isKeyframe() {
                return keyframe;
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }
        });
        } catch (java.io.IOException e) {
            Log.e(TAG, "failed to post video on rtmp:" + e.toString());
            return -1;
        }
        return 0;
    }

    /**
     * Called when a shared preview stops, so that the next session's encoder supplies new SPS/PPS
     * before awaitCodecConfig returns.
     */
    private void clearCodecConfig() {
        synchronized (codecConfigLock) {
            codecConfigData = null;
        }
    }

    /**
     * Runs on EncodeThread, not the handler thread. In shared mode frames go to RTMP and the
     * listener is unused; in non-shared mode they go to messageListener.
     */
    private boolean onPreviewFrame(byte[] data, boolean isHeader, boolean isKeyFrame) {
        if (sharedMode) {
            // shared mode: deliver the encoded stream over rtmp
            if (rtmpError) {
                Log.e(TAG, "error in rtmp, ignore preview frame");
                return false;
            }

            // Only the first header of a session is cached; later headers are still posted but do
            // not replace it. The notifyAll wakes awaitCodecConfig on the handler thread.
            if (isHeader) {
                synchronized (codecConfigLock) {
                    if (codecConfigData == null) {
                        codecConfigData = data;
                        codecConfigLock.notifyAll();
                    }
                }
            }

            try {
                postVideoFrame(data, isHeader, isKeyFrame);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "failed to send preview on rtmp:" + e.toString());
                return false;
            }

        } else {
            // non-shared mode: deliver the encoded stream to the message listener
            if (messageListener == null) {
                Log.w(TAG, "no mMsgListener, drop preview frame");
                return false;
            } else {
                return messageListener.onVideoFrame(cameraId, isHeader, isKeyFrame, data);
            }
        }
    }

    /**
     * Waits once, for at most 2000 ms, and the notifyAll in onPreviewFrame ends the wait early. If
     * no header has arrived by then, it throws a RuntimeException.
     */
    private void awaitCodecConfig() {
        synchronized(codecConfigLock) {
            if (codecConfigData == null) {
                try {
                    codecConfigLock.wait(2000);
                } catch (InterruptedException e1) {
                    // do nothing
                }
            }

            if (codecConfigData == null) {
                throw new RuntimeException("timeout in waiting for codec config data");
            }
        }

    }

    /**
     * Must run only after EncodeThread has stopped, because that thread dequeues from this
     * encoder. An exception from stop is logged so that release and the surface cleanup still
     * happen.
     */
    private void releaseEncoder() {
        if (encoder == null) {
            return;
        }

        try {
            encoder.stop();
        } catch (final Exception exc) {
            Log.w(TAG, "failed to stop mEncoder:" + exc.toString());
        }
        encoder.release();
        encoder = null;

        // The input surface belongs to this encoder, so it goes with it; the next initEncoder
        // makes a new one.
        inputSurface.release();
        inputSurface = null;
    }

    /**
     * COLOR_FormatSurface means input frames arrive through the surface from createInputSurface
     * rather than byte buffers. MediaCodec requires that call between configure and start, which
     * fixes the order below.
     */
    private void initEncoder() {
        if (encoder != null) {
            releaseEncoder();
        }

        // The size is read from frameWidth and frameHeight now, so a later change from
        // filterParameters needs a new encoder to take effect.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", frameWidth, frameHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger("max-bitrate", maxBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);

        try {
            encoder = MediaCodec.createEncoderByType("video/avc");
        } catch (final IOException exc) {
            Log.w(TAG, "failed to init mEncoder:" + exc.toString());
        }
        encoder.configure(format, /*surface*/null, /*crypto*/null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        inputSurface = encoder.createInputSurface();
        encoder.start();
    }
    /**
     * If opening fails, the error is logged, camera stays null, and cameraId keeps the requested
     * id. getCameraInfo fills cameraInfo, which handleStartPreview uses to mirror front cameras.
     */
    private void openCamera() {
        try {
            camera = Camera.open(cameraId);
            Camera.getCameraInfo(cameraId, cameraInfo);
        } catch (final Exception exc) {
            Log.w(TAG, "failed to open camera " + cameraId + ":" + exc.toString());
        }
    }

    /**
     * Callers check that camera is non-null first. Setting cameraId to -1 makes later requests for
     * the old id hit the mismatch checks until the next open.
     */
    private void closeCamera() {
        camera.stopPreview();
        camera.release();
        camera = null;
        cameraId = -1;
    }

    /**
     * The steps run in order: stop the camera, drop both renderers, stop EncodeThread, then
     * release the encoder, because the thread must stop dequeuing before the codec is released.
     * Calling this while not previewing does nothing.
     */
    private void stopPreviewSession() {
        if (!previewing) {
            return;
        }

        // stop preview and release camera
        camera.stopPreview();

        renderer.destroy();
        renderer = null;
        if (remotePreview != null) {
            remotePreview.destroy();
            remotePreview = null;
        }

        // requestStop blocks until the drain loop exits, so the encoder is idle by the time
        // releaseEncoder runs.
        if (encodeThread != null) {
            encodeThread.requestStop();
            encodeThread = null;
        }

        releaseEncoder();

        previewing = false;

        // In shared mode the muxer is torn down too. Clearing rtmpConnected makes the next shared
        // start open a new connection.
        if (sharedMode) {
            stopRtmpMuxer(muxer);
            muxer = null;
            rtmpConnected = false;
            rtmpError = false;
            clearCodecConfig();
        }
    }

    /**
     * Opening while another camera is held first tears down its preview and closes it. The frame
     * size goes back to the capture size, so a size requested for an earlier camera does not carry
     * over.
     */
    private void handleOpenCamera(final int cameraId) {
        Log.i(TAG, "handleOpenCamera(" + cameraId + ")");

        if (camera != null) {
            stopPreviewSession();
            closeCamera();
        }

        this.cameraId = cameraId;
        openCamera();

        takingPicture = false;
        previewPaused = false;
        frameWidth = previewWidth;
        frameHeight = previewHeight;
    }

    /**
     * Stops the preview session but keeps the camera open, unlike handleCloseCamera.
     */
    private void handleReleaseCamera(final int cameraId) {
        Log.i(TAG, "handleReleaseCamera(" + cameraId + ")");

        stopPreviewSession();
    }

    /**
     * Closing with no camera open only logs a warning. Otherwise the preview is torn down before
     * the device is released.
     */
    private void handleCloseCamera(final int cameraId) {
        Log.i(TAG, "handleCloseCamera(" + cameraId + ")");

        if (camera == null) {
            Log.w(TAG, "no camera opened");
            return;
        }

        stopPreviewSession();
        closeCamera();
    }

    /**
     * Starts from the camera's current parameters, overlays the flattened key=value;key=value
     * string with unflatten, then filters. Bad input is logged, and the camera keeps its previous
     * settings.
     */
    private void handleSetParameters(final int cameraId, final String parametersStr) {
        Log.i(TAG, "handleSetParameters(cameraId=" + cameraId + ", prams=" + parametersStr);

        if (TextUtils.isEmpty(parametersStr)) {
            Log.w(TAG, "empty parameters, ignore");
            return;
        }

        // A mismatched id only causes a warning here, and the parameters are still applied to the
        // open camera; the shared version returns instead.
        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to set parameters on camera " + cameraId + " while current open camera is " + this.cameraId);
        }

        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.unflatten(parametersStr);
                Camera.Parameters filteredParams = filterParameters(parameters);

                if (filteredParams != null) {
                    camera.setParameters(filteredParams);
                } else {
                    Log.w(TAG, "invalid remote requested parameters:" + parameters.flatten());
                }
            } catch (final Exception exc) {
                Log.w(TAG, "failed to set parameters:" + exc.toString());
            }
        }
    }

    /**
     * Called on success and on error alike, so a waiter in awaitRtmpReady always wakes once the
     * attempt ends.
     */
    private void notifyRtmpReady() {
        synchronized(rtmpLock) {
            rtmpConnected = true;
            rtmpLock.notifyAll();
        }
    }

    /**
     * Runs on the thread that handleStartPreview starts, so the handler thread can wait with a
     * timeout instead of blocking inside the muxer. Timestamps come from the wall clock.
     */
    private void startRtmpMuxer() {
        muxer = new RtmpMuxer(getRtmpHost(), getRtmpPort(), new Time() {
            @Override
            public long getCurrentTimestamp() {
                return System.currentTimeMillis();
            }
        });
        muxer.start(rtmpListener, getRtmpApp(), /*user*/null, /*password*/null);

    }

    /**
     * deleteStream and stop are guarded separately, so stop is still attempted when deleting the
     * stream fails.
     */
    private void stopRtmpMuxer(RtmpMuxer muxer) {
        if (muxer == null) {
            return;
        }
        try {
            muxer.deleteStream();
        } catch (final Exception exc) {
            Log.e(TAG, "failed to delete stream:" + exc.toString());
        }
        try {
            muxer.stop();
        } catch (final Exception exc) {
            Log.e(TAG, "failed to stop muxer:" + exc.toString());
        }
    }

    /**
     * Recomputes the remaining time after each wake. For example, with 2000 ms, a wake at 500 ms
     * without the flag waits another 1500 ms. It also returns true after an error, because
     * notifyRtmpReady sets the flag in both cases.
     */
    private boolean awaitRtmpReady(long timeoutMs) {
        // This fast path skips the lock once the attempt has already ended.
        if (rtmpConnected) {
            return true;
        }
        final long abortTime = System.currentTimeMillis() + timeoutMs;
        // A timeout of 0 means "do not wait", unlike Object.wait(0), which would wait without
        // limit.
        if (timeoutMs == 0) {
            return false;
        }

        synchronized(rtmpLock) {
            while (!rtmpConnected) {
                try {
                    rtmpLock.wait(timeoutMs);
                } catch (final InterruptedException exc) {
                    // do nothing
                }

                final long currentTime = System.currentTimeMillis();
                if (currentTime >= abortTime) {
                    break;
                }
                timeoutMs = abortTime - currentTime;
            }
            return rtmpConnected;
        }
    }

    /**
     * Either resumes a preview paused by a picture, or builds a full session: RTMP connection in
     * shared mode, capture size and orientation, output surfaces, renderer, then camera preview.
     * Shared mode then blocks for the codec config.
     */
    private void handleStartPreview(final int cameraId) {
        Log.i(TAG, "handleStartPreview(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to start preview on camera " + cameraId + " while current open camera is " + this.cameraId);
        }

        // After a picture the renderer and encoder are still in place, so calling startPreview on
        // the camera again is enough.
        if (previewing) {
            if (previewPaused) {
                previewPaused = false;
                camera.startPreview();
                return;
            } else {
                Log.w(TAG, "camera preview has been started");
                return;
            }
        }

        // Connecting comes before the preview so that the encoder's first output, including the
        // codec config, has a muxer to go to. The handler thread blocks up to 2000 ms. A failure
        // is only reported through sharedCallback, and setup continues.
        if (sharedMode && !rtmpConnected) {
            rtmpError = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startRtmpMuxer();
                }
            }).start();

            long startTime = System.currentTimeMillis();
            boolean connected = awaitRtmpReady(2000);
            if (!connected) {
                if (sharedCallback != null) {
                    Bundle extras = new Bundle();
                    extras.putInt("camera_id", cameraId);
                    sharedCallback.onCameraError(null, 0, "Rtmp connection establish error", extras);
                } else {
                    Log.e(TAG, "no mSharedPreviewCameraProxyCallback exist, lost rtmp connection establish error notify");
                }
            } else {
                long endTime = System.currentTimeMillis();
                Log.i(TAG, "waiting for rtmp connection establishment cost " + (endTime - startTime) + "ms");
            }
        }

        // first set default preview size
        try {
            // The camera is forced back to the fixed capture size; the size a client asked for
            // only affects the output surfaces through frameWidth and frameHeight.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(previewWidth, previewHeight);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(prefs.getInt(/* key */"pref_camera_orientation", /* default */0));
        } catch (final Exception exc) {
            Log.w(TAG, "failed to setup camera:" + exc.toString());
        }

        // prepare surface-renderer
        Surface[] streamingSurfaces = new Surface[1];
        previewStreamEnabled = false;
        // With remote preview the renderer draws only into the SurfaceRenderer, and the encoder is
        // attached later by handlePreviewEnableStream. Otherwise the encoder's input surface is
        // the only output, and EncodeThread drains it.
        if (useRemotePreview) {
            remotePreview = SurfaceRenderer.create(context, session, this.cameraId, frameWidth, frameHeight);
            streamingSurfaces[0] = remotePreview.getSurface();
        } else {
            if (encoder == null) {
                initEncoder();
            }
            streamingSurfaces[0] = inputSurface;
            if (encodeThread == null) {
                encodeThread = new EncodeThread();
                encodeThread.start();
            }
        }
        // These arrays run parallel to streamingSurfaces and give each output's size.
        int[] streamingSurfaceWidthes = new int[1];
        streamingSurfaceWidthes[0] = frameWidth;
        int[] streamingSurfaceHeights = new int[1];
        streamingSurfaceHeights[0] = frameHeight;
        // The renderer reads the camera's external OES texture at capture size and scales it into
        // each output at frame size, for example 1280x720 in and 640x480 out.
        renderer = MultiSurfaceRenderer.create(context, /*outputSurfaces*/streamingSurfaces, /*outputSurfaceWidth*/streamingSurfaceWidthes, /*outputSurfaceHeight*/streamingSurfaceHeights,
                                           /*inputSurfaceWidth*/previewWidth, /*inputSurfaceHeight*/previewHeight, /*isOES*/true);
        // Front-camera frames are mirrored in every output.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            renderer.setMirrored(true);
        }

        // set preview display
        try {
            // The camera must be given the renderer's texture before startPreview, or preview
            // frames have nowhere to go.
            camera.setPreviewTexture(renderer.getInputSurfaceTexture());
        } catch (IOException e) {
            Log.w(TAG, "failed to setPreviewDisplay:" + e.toString());
        }

        // start renderer and preview
        renderer.startRendering();
        // The renderer starts before the camera, so the first frames already have a consumer.
        camera.startPreview();
        // previewing is set before the shared-mode wait, so a timeout there still leaves a session
        // that stopPreviewSession can tear down.
        previewing = true;

        if (sharedMode) {
            // Shared mode blocks the handler thread until the encoder emits its codec config, for
            // at most 2000 ms, so handleStartPreviewShared can send it right after. A timeout
            // throws a RuntimeException out of handleMessage.
            awaitCodecConfig();
        }
    }

    /**
     * Non-shared pictures use Camera.takePicture with only a JPEG callback. takingPicture rejects
     * a second request until the JPEG arrives or the request is cancelled.
     */
    private void handleTakePicture(final int cameraId) {
        Log.i(TAG, "handleTakePicture(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to take picture on camera " + cameraId + " while current open camera is " + this.cameraId);
        }

        if (!previewing) {
            Log.w(TAG, "no preview session, cannot take picture");
            return;
        }

        if (takingPicture) {
            Log.w(TAG, "camera is taking picture");
            return;
        }

        // The shutter and raw callbacks are null; only the JPEG comes back, through jpegCallback.
        camera.takePicture(null, null, jpegCallback);
        takingPicture = true;
    }

    /**
     * Nothing is sent to the camera. Clearing takingPicture makes handleJpegCallback drop the JPEG
     * if it still arrives.
     */
    private void handleCancelPicture(final int cameraId) {
        Log.i(TAG, "handleCancelPicture(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to cancel picture on camera " + cameraId + " while current open camera is " + this.cameraId);
        }

        if (!takingPicture) {
            Log.w(TAG, "no taking picture");
            return;
        }

        // the next start-preview request restarts the camera preview
        takingPicture = false;
        previewPaused = true;
    }

    /**
     * The result comes back through autoFocusCallback as MSG_AUTO_FOCUS_CALLBACK_ARRIVED and is
     * matched against autoFocusing.
     */
    private void handleAutoFocus(final int cameraId) {
        Log.i(TAG, "handleAutoFocus(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to auto focus on camera " + cameraId + " while current open camera is " + this.cameraId);
        }

        if (!previewing) {
            Log.w(TAG, "no preview session, cannot auto focus");
            return;
        }

        camera.autoFocus(autoFocusCallback);
        autoFocusing = true;
    }

    /**
     * Clearing autoFocusing makes handleAutoFocusCallback ignore a result that was already on its
     * way.
     */
    private void handleCancelAutoFocus(final int cameraId) {
        Log.i(TAG, "handleCancelAutoFocus(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to cancel auto focus on camera " + cameraId + " while current open camera is " + this.cameraId);
        }

        camera.cancelAutoFocus();
        autoFocusing = false;
    }

    /**
     * The result is reported to the listener as event 2, with param1 set to 1 on success and 0 on
     * failure, and only while a focus request is still pending.
     */
    private void handleAutoFocusCallback(final int success, final Camera camera) {
        if (!autoFocusing) {
            Log.w(TAG, "auto focus has been canceled, ignore auto focus callback");
            return;
        }
        // The identity check drops a result from a camera that was closed or replaced after the
        // request.
        if (this.camera != camera) {
            Log.w(TAG, "auto focus callback camera not match with current opened camera");
            return;
        }

        autoFocusing = false;

        if (messageListener == null) {
            Log.w(TAG, "no mMsgListener, drop auto focus callback msg");
            return;
        }

        messageListener.onCameraEvent(cameraId, 2, success, 0);
    }

    /**
     * Does a full teardown through stopPreviewSession, unlike the pause after a picture, which
     * keeps the session.
     */
    private void handleStopPreview(final int cameraId) {
        Log.i(TAG, "handleStopPreview(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to stop preview on camera " + cameraId + " while current open camera is " + this.cameraId);
        }

        if (!previewing) {
            return;
        }

        stopPreviewSession();
    }

    /**
     * For example, with the map {1, 0}, client id 0 maps to local 1, and client id 2 gives -1,
     * which handleSessionRemoteMessage rejects. Synchronizing on this matches
     * setSharedPreviewCameraIdMap.
     */
    private int mapSharedCameraId(int cameraId) {
        synchronized(this) {
            if (sharedPreviewCameraIdMap == null) {
                return cameraId;
            }

            if (cameraId < 0 || cameraId >= sharedPreviewCameraIdMap.length) {
                Log.e(TAG, "invalid cameraId " + cameraId + " in shared preview mode, with mSharedPreviewCameraIdMap.length=" + sharedPreviewCameraIdMap.length);
                return -1;
            }

            return sharedPreviewCameraIdMap[cameraId];
        }
    }

    /**
     * A frame is dropped if it came from a different camera or if no picture is pending. Otherwise
     * it is delivered when a listener is set, and the preview counts as paused either way.
     */
    private void handleJpegCallback(final JpegFrame frame) {
        Log.i(TAG, "handleJpegCallback()");

        if (camera != frame.camera) {
            Log.w(TAG, "jpeg callback camera not match with current opened camera");
            return;
        }

        if (!takingPicture) {
            Log.w(TAG, "no taking picture, drop jpeg frame");
            return;
        }

        if (messageListener == null) {
            Log.w(TAG, "no mMsgListener, drop jpeg frame");
        } else {
            messageListener.onPicture(cameraId, frame.data);
        }

        // the next start-preview request restarts the camera preview
        takingPicture = false;
        previewPaused = true;
    }

    /**
     * The key frame is requested only during an active preview, and forceSyncFrame also needs an
     * encoder to exist.
     */
    private void handlePreviewSyncFrame(final int cameraId) {
        Log.i(TAG, "handlePreviewSyncFrame(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to sync preview frame on camera " + cameraId + " while current open camera is " + this.cameraId);
        }

        if (!previewing) {
            return;
        }

        if (!forceSyncFrame()) {
            Log.w(TAG, "failed to sync frame");
        }
    }

    /**
     * This only changes anything with remote preview, where the encoder's input surface is added
     * to or removed from the renderer as an extra output. Disabling detaches the surface and
     * leaves the encoder and EncodeThread running.
     */
    private void handlePreviewEnableStream(final int cameraId, final boolean enable) {
        Log.i(TAG, "handlePreviewEnableStream(enable=" + enable + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to handlePreviewEnableStream on camera " + cameraId + " while current open camera is " + this.cameraId);
        }

        if (!previewing) {
            Log.w(TAG, "try to handlePreviewEnableStream while no current preview session exist");
            return;
        }

        // A repeated enable or disable is ignored, so the same surface is never added to the
        // renderer twice.
        if (enable == previewStreamEnabled) {
            Log.w(TAG, "mEnablePreviewStream=" + previewStreamEnabled + ", enable=" + enable);
            return;
        }
        previewStreamEnabled = enable;

        if (useRemotePreview) {
            if (enable) {
                if (encoder == null) {
                    initEncoder();
                }
                renderer.addOutputSurface(inputSurface, frameWidth, frameHeight);
                if (encodeThread == null) {
                    encodeThread = new EncodeThread();
                    encodeThread.start();
                }
            } else {
                renderer.removeOutputSurface(inputSurface);
            }
        }
    }

    /**
     * With no preview the request fails through request.complete(false). Otherwise a remote
     * preview is created on first use and attached to the renderer as an extra output before the
     * blit is queued.
     */
    private void handleRemoteBlitRequest(final SurfaceRenderer.BlitRequest request) {
        Log.i(TAG, "handleRemoteCameraPreviewBlitToTexture");

        if (!previewing) {
            Log.w(TAG, "try to handleRemoteCameraPreviewBlitToTexture while no current preview session exist");
            request.complete(false);
            return;
        }
        if (remotePreview == null) {
            Log.i(TAG, "mRemoteCameraPreview not exist, create on demand");
            remotePreview = SurfaceRenderer.create(context, session, cameraId, frameWidth, frameHeight);
            renderer.addOutputSurface(remotePreview.getSurface(), frameWidth, frameHeight);
        }
        remotePreview.requestBlit(request);
    }

    /**
     * The transition table works as follows. NONE to PREVIEWING opens the camera and then starts
     * the preview. PREVIEWING to OPENED stops the preview but keeps the camera. Any state to NONE
     * closes the camera. Any other value throws IllegalStateException.
     */
    private void handleCameraStateChange(final int cameraId, final int oldState, final int newState) {
        if (oldState == newState) {
            return;
        }
        switch (oldState) {
            case SHARED_STATE_NONE:
                switch (newState) {
                    case SHARED_STATE_OPENED:
                        handleOpenCamera(cameraId);
                        break;
                    case SHARED_STATE_PREVIEWING:
                        handleOpenCamera(cameraId);
                        handleStartPreview(cameraId);
                        break;
                    default:
                        throw new IllegalStateException("invalid new state:" + newState);
                }
                break;
            case SHARED_STATE_OPENED:
                switch (newState) {
                    case SHARED_STATE_NONE:
                        handleCloseCamera(cameraId);
                        break;
                    case SHARED_STATE_PREVIEWING:
                        handleStartPreview(cameraId);
                        break;
                    default:
                        throw new IllegalStateException("invalid new state:" + newState);
                }
                break;
            case SHARED_STATE_PREVIEWING:
                switch(newState) {
                    case SHARED_STATE_NONE:
                        handleCloseCamera(cameraId);
                        break;
                    case SHARED_STATE_OPENED:
                        handleReleaseCamera(cameraId);
                        break;
                    default:
                        throw new IllegalStateException("invalid new state:" + newState);
                }
                break;
            default:
                throw new IllegalStateException("invalid old state:" + oldState);
        }
    }

    // 当state变更后，停止上一个state的任务，开启一个新的state任务
    private void updateSharedState() {
        // While a camera is open, only entries for its id count; otherwise the highest state over
        // all ids wins, with the first entry winning ties. For example, A(0, OPENED) and B(0,
        // PREVIEWING) give PREVIEWING on camera 0.
        int newState = SHARED_STATE_NONE;
        int newCameraId = -1;
        for (CameraState state : sharedStates) {
            if (camera != null && state.cameraId != cameraId) {
                continue;
            }
            if (state.state > newState) {
                newState = state.state;
                newCameraId = state.cameraId;
            }
        }
        if (sharedState != newState) {
            Log.i(TAG, "shared camera state changed from " + sharedState + " to " + newState);
            int oldState = sharedState;
            sharedState = newState;
            // When a camera is open its id is used, so a transition always applies to that device.
            // Otherwise the id of the entry that raised the state is used.
            handleCameraStateChange((camera != null) ? cameraId : newCameraId, oldState, newState);
        }
    }

    /**
     * The first open from a session creates its entry; every other shared handler requires that
     * entry and throws without it.
     */
    private void handleOpenCameraShared(final int cameraId, final ZMCAPlayerController.Session session) {
        Log.i(TAG, "handleOpenCameraShared(" + cameraId + ")");

        CameraState state = getOrCreateSharedCameraState(session, cameraId, true);
        state.state = SHARED_STATE_OPENED;
        updateSharedState();
    }

    /**
     * Lowers this session to OPENED. The preview stops only if no other session still needs
     * PREVIEWING.
     */
    private void handleReleaseCameraShared(final int cameraId, final ZMCAPlayerController.Session session) {
        Log.i(TAG, "handleReleaseCameraShared(" + cameraId + ")");

        CameraState state = getSharedCameraState(session, cameraId);
        state.state = SHARED_STATE_OPENED;
        updateSharedState();
    }

    /**
     * Lowers this session to NONE. The device is closed only when no entry for the open camera
     * stays above NONE.
     */
    private void handleCloseCameraShared(final int cameraId, final ZMCAPlayerController.Session session) {
        Log.i(TAG, "handleCloseCameraShared(" + cameraId + ")");

        CameraState state = getSharedCameraState(session, cameraId);
        state.state = SHARED_STATE_NONE;
        updateSharedState();
    }

    /**
     * Unlike the non-shared version, a mismatched id returns without applying anything. In shared
     * mode filterParameters leaves frameWidth and frameHeight alone, so the shared stream keeps
     * one size for all sessions.
     */
    private void handleSetParametersShared(final int cameraId, final String parametersStr, final ZMCAPlayerController.Session session) {
        Log.i(TAG, "handleSetParametersShared(cameraId=" + cameraId + ", prams=" + parametersStr);

        if (TextUtils.isEmpty(parametersStr)) {
            Log.w(TAG, "empty parameters, ignore");
            return;
        }

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to set parameters on camera " + cameraId + " while current open camera is " + this.cameraId);
            return;
        }

        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.unflatten(parametersStr);
                Camera.Parameters filteredParams = filterParameters(parameters);

                if (filteredParams != null) {
                    camera.setParameters(filteredParams);
                } else {
                    Log.w(TAG, "invalid remote requested parameters:" + parameters.flatten());
                }
            } catch (final Exception exc) {
                Log.w(TAG, "failed to set parameters:" + exc.toString());
            }
        }
    }

    /**
     * A second start from the same session is ignored. A session joining a preview that is already
     * running gets the existing URL and codec config without the camera being restarted.
     */
    private void handleStartPreviewShared(final int cameraId, final ZMCAPlayerController.Session session) {
        Log.i(TAG, "handleStartPreviewShared(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to start preview on camera " + cameraId + " while current open camera is " + this.cameraId);
        }

        CameraState state = getSharedCameraState(session, cameraId);
        if (state.state == SHARED_STATE_PREVIEWING) {
            Log.i(TAG, "camera " + cameraId + " in session " + session + " already in preview state, ignore handleStartPreviewShared");
            return;
        }
        state.state = SHARED_STATE_PREVIEWING;
        updateSharedState();

        // Read without codecConfigLock. It is only set when updateSharedState started a preview
        // here (handleStartPreview waits for it) or an earlier session's preview already produced
        // it. If neither happened, this throws on the handler thread. The client receives the rtmp
        // url together with these codec config bytes.
        byte[] data = codecConfigData;
        if (data != null) {
            session.sendCameraPreviewUrl(cameraId, buildRtmpUrl(), data);
        } else {
            throw new IllegalStateException("codec config data not exist");
        }
    }

    /**
     * The picture is taken by reading back the next frame drawn into the encoder surface instead
     * of calling Camera.takePicture, so the shared stream keeps running for other sessions.
     * clientCameraId is the id before mapping, so the reply uses the client's numbering.
     */
    private void handleTakePictureShared(final int cameraId, final int clientCameraId, final ZMCAPlayerController.Session session) {
        Log.i(TAG, "handleTakePictureShared(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to take picture on camera " + cameraId + " while current open camera is " + this.cameraId);
            return;
        }

        CameraState state = getSharedCameraState(session, cameraId);
        if (state.state != SHARED_STATE_PREVIEWING) {
            Log.w(TAG, "try to take picture while not preview on camera " + cameraId);
            return;
        }

        Camera.Parameters params = camera.getParameters();
        int rotation = 0;
        try {
            // When the parameter is missing or unreadable, the exception is caught and rotation
            // stays 0. Quality falls back to 90 in the same way.
            rotation = params.getInt("rotation");
        } catch (final Exception exc) {
            Log.w(TAG, "failed to get jpeg rotation:" + exc.toString());
        }
        int quality = 90;
        try {
            quality = params.getJpegQuality();
        } catch (final Exception exc) {
            Log.w(TAG, "failed to get jpeg quality:" + exc.toString());
        }

        // take picture with surface readback PixelsCallback
        SharedPictureCallback callback = new SharedPictureCallback(this, rotation, quality, session, clientCameraId);
        // Reading from inputSurface gives a picture of frameWidth by frameHeight, which is the
        // size JpegCompressTask assumes for its bitmap.
        renderer.setReadCallback(inputSurface, callback);
    }

    private void handleCancelPictureShared(final int cameraId, final ZMCAPlayerController.Session session) {
        Log.i(TAG, "handleCancelPictureShared(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to cancel picture on camera " + cameraId + " while current open camera is " + this.cameraId);
            return;
        }

        Log.e(TAG, "cancel picture on shared camera not supported");
    }

    private void handleAutoFocusShared(final int cameraId, final ZMCAPlayerController.Session session) {
        Log.i(TAG, "handleAutoFocusShared(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to auto focus on camera " + cameraId + " while current open camera is " + this.cameraId);
            return;
        }

        CameraState state = getSharedCameraState(session, cameraId);
        if (state.state != SHARED_STATE_PREVIEWING) {
            Log.w(TAG, "try to auto focus while not preview on camera " + cameraId);
            return;
        }

        Log.e(TAG, "auto focus on shared camera not supported");
    }

    private void handleCancelAutoFocusShared(final int cameraId, final ZMCAPlayerController.Session session) {
        Log.i(TAG, "handleCancelAutoFocusShared(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to cancel auto focus on camera " + cameraId + " while current open camera is " + this.cameraId);
            return;
        }

        Log.e(TAG, "cancel auto focus on shared camera not supported");
    }

    private void handleAutoFocusCallbackShared(final int success, final Camera camera, final ZMCAPlayerController.Session session) {
        throw new IllegalStateException("handleAutoFocusCallbackShared not supported");
    }

    /**
     * Only this session's entry drops to OPENED, so the shared preview keeps running while any
     * other session on the camera is still previewing.
     */
    private void handleStopPreviewShared(final int cameraId, final ZMCAPlayerController.Session session) {
        Log.i(TAG, "handleStopPreviewShared(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to stop preview on camera " + cameraId + " while current open camera is " + this.cameraId);
            return;
        }

        CameraState state = getSharedCameraState(session, cameraId);
        state.state = SHARED_STATE_OPENED;
        updateSharedState();
    }

    /**
     * The listener is looked up when the picture is delivered, so a session that replaced or
     * removed its listener in the meantime gets the new one or nothing.
     */
    private void handleJpegCallbackShared(final JpegFrame frame, final ZMCAPlayerController.Session session) {
        MessageListener listener = getSessionMessageListener(session);
        if (listener != null) {
            listener.onPicture(frame.cameraId, frame.data);
        }
    }

    /**
     * The stream is shared, so one session's request for a key frame reaches every session
     * watching this camera.
     */
    private void handlePreviewSyncFrameShared(final int cameraId, final ZMCAPlayerController.Session session) {
        Log.i(TAG, "handlePreviewSyncFrameShared(" + cameraId + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to sync preview frame on camera " + cameraId + " while current open camera is " + this.cameraId);
            return;
        }

        CameraState state = getSharedCameraState(session, cameraId);
        if (state.state != SHARED_STATE_PREVIEWING) {
            return;
        }

        if (!forceSyncFrame()) {
            Log.w(TAG, "failed to sync frame");
        }
    }

    private void handlePreviewEnableStreamShared(final int cameraId, final boolean enable, final ZMCAPlayerController.Session session) {
        Log.i(TAG, "handlePreviewEnableStreamShared(enable=" + enable + ")");

        if (this.cameraId != cameraId) {
            Log.w(TAG, "try to handlePreviewEnableStream on camera " + cameraId + " while current open camera is " + this.cameraId);
        }

        CameraState state = getSharedCameraState(session, cameraId);
        if (state.state != SHARED_STATE_PREVIEWING) {
            Log.w(TAG, "try to handlePreviewEnableStream while no current preview session exist");
            return;
        }
    }

    /**
     * Iterating backwards means remove(i) never shifts an entry that has not been checked yet. The
     * recomputed state can close the camera when the last session leaves.
     */
    private void handleDestroySessionShared(final ZMCAPlayerController.Session session) {
        Log.i(TAG, "handleDestroySessionShared");

        for (int i = sharedStates.size() - 1; i >= 0; i--) {
            if (sharedStates.get(i).session == session) {
                sharedStates.remove(i);
            }
        }
        updateSharedState();
    }

    /**
     * Asks the running encoder for a key frame; the value 0 is ignored by the codec. It returns
     * false with no encoder, which happens with remote preview and no stream enabled, and when
     * setParameters throws IllegalStateException.
     */
    private boolean forceSyncFrame() {
        if (encoder == null) {
            return false;
        }
        boolean result = true;
        android.os.Bundle params = new android.os.Bundle();
        Log.i(TAG, "start force sync frame");
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        try {
            encoder.setParameters(params);
        } catch (final IllegalStateException exc) {
            result = false;
        }
        Log.i(TAG, "end force sync frame");
        return result;
    }

    /**
     * 设置本地摄像头需要使用的rtmp推流地址
     * @param url rtmp推流地址
     */
    public void parseRtmpUrl(final String url) {
        if (!TextUtils.isEmpty(url)) {
            int length = "rtmp://".length();
            if (url.length() > length) {
                String[] categories = url.substring(7).split("/");
                if (categories == null || categories.length != 3) {
                    return;
                }
                String[] items = categories[0].split(":");
                if (items != null && items.length == 2) {
                    this.rtmpHost = items[0];
                    this.rtmpPort = items[1];
                }
                this.rtmpApp = categories[1];
                this.rtmpStream = categories[2];
            }
        }
    }

    /**
     * 设置共享模式下摄像头id映射列表
     * @param map 摄像头id映射列表
     */
    public void setSharedPreviewCameraIdMap(final int[] map) {
        // The array is stored by reference under the same monitor that mapSharedCameraId reads it
        // with, so a later change the caller makes to the array takes effect in the mapping.
        synchronized(this) {
            if (!sharedMode) {
                throw new IllegalStateException("call setSharedPreviewCameraIdMap on non shared preview CameraProxy");
            }

            sharedPreviewCameraIdMap = map;
        }
    }

    /**
     * 设置共享模式下禁用摄像头id列表
     * @param cameras 摄像头id列表
     */
    public void disableCamerasInSharedPreviewMode(final int[] cameras) {
        // The list is checked against the mapped local id, not the client's id.
        synchronized(this) {
            if (!sharedMode) {
                throw new IllegalStateException("call disableCamerasInSharedPreviewMode on non shared preview CameraProxy");
            }

            disabledCameras = cameras;
        }
    }

    /**
     * 判断摄像头是否已禁用
     * @param cameraId 摄像头id
     * @return 若摄像头禁用返回True，否则返回False
     */
    private boolean isCameraDisabled(final int cameraId) {
        // A linear scan of the list; a null list disables nothing.
        synchronized(this) {
            if (disabledCameras == null) {
                return false;
            }
            for (int disabled : disabledCameras) {
                if (cameraId == disabled) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 设置多CameraProxy共享摄像头异常回调
     */
    public void setSharedCameraCallback(final SharedCameraCallback callback) {
        // The callback is read on the handler thread and on the callers of
        // handleSessionRemoteMessage, with no lock.
        if (!sharedMode) {
            throw new IllegalStateException("call setSharedPreviewCameraProxyCallback on non-shared preview CameraProxy");
        }

        sharedCallback = callback;
    }

    /**
     * 设置摄像头状态事件回调
     */
    public void setMessageListener(final MessageListener listener) {
        if (sharedMode) {
            throw new IllegalStateException("call setMessageListener without session param in shared mode");
        }

        messageListener = listener;
    }

    /**
     * 设置session摄像头状态事件回调
     */
    public void setSessionMessageListener(final ZMCAPlayerController.Session session, final MessageListener listener) {
        if (!sharedMode) {
            throw new IllegalStateException("call setMessageListener with session param in non-shared mode");
        }

        synchronized (sessionListeners) {
            sessionListeners.put(session, listener);
        }
    }

    /**
     * 获取session摄像头状态变更回调
     */
    public MessageListener getSessionMessageListener(final ZMCAPlayerController.Session session) {
        // A null session throws before the lookup. A session with no registered listener gives
        // null, which handleJpegCallbackShared treats as "drop".
        if (!sharedMode) {
            throw new IllegalStateException("call getMessageListenerWithSession with session param in non-shared mode");
        }
        if (session == null) {
            throw new IllegalArgumentException("session is null");
        }
        synchronized (sessionListeners) {
            return sessionListeners.get(session);
        }
    }

    /**
     * 关闭摄像头并退出handler thread
     */
    public void destroy() {
        // The close request is queued first, and quitSafely lets messages already due, including
        // this close, run before the looper stops. The method returns without waiting for either.
        if (sharedMode) {
            throw new IllegalStateException("call destroy without session param in shared mode");
        }

        Log.i(TAG, "start destroy CameraProxy");
        handler.sendMessage(handler.obtainMessage(MSG_CLOSE_CAMERA, 0, 0));
        handlerThread.quitSafely();
        Log.i(TAG, "end destroy CameraProxy");
    }

    /**
     * 移除指定session的摄像头状态
     */
    public void destroySession(ZMCAPlayerController.Session session) {
        // Queued like the other requests, so operations already sent for this session run before
        // its entries are removed.
        if (!sharedMode) {
            throw new IllegalStateException("call destroy with session param in non-shared mode");
        }

        handler.sendMessage(handler.obtainMessage(MSG_DESTROY_SESSION_SHARED, 0, 0, session));
    }

    /**
     * 将远端预览画面绘制到指定纹理，最多等待1秒
     */
    public void blitRemotePreviewToTexture(final int destTex, final String userData) {
        // Blocks the caller up to 1000 ms while the handler thread performs the blit. Called on
        // the handler thread itself, the wait would simply time out, because the request cannot
        // run until this method returns.
        if (sharedMode) {
            throw new IllegalStateException("onRemoteCameraPreviewBlitToTexture not supported in shared preview mode");
        }
        Log.i(TAG, "onRemoteCameraPreviewBlitToTexture(destTex=" + destTex + ", extra=" + userData + ")");
        SurfaceRenderer.BlitRequest request = new SurfaceRenderer.BlitRequest(destTex, userData);
        handler.sendMessage(handler.obtainMessage(REMOTE_CAMERA_PREVIEW_BLIT_REQUEST, request));
        final boolean handled = request.await(1000);
        if (!handled) {
            Log.e(TAG, "timeout in waiting for RemoteCameraPreviewBlitRequest to be handled");
        } else if (!request.success) {
            Log.w(TAG, "RemoteCameraPreviewBlitRequest to tex " + destTex + " not blitted successfully");
        }

    }

    /**
     * Queues the matching message and returns at once. deferReply is never changed, so the result
     * is true for every op code, including unknown ones.
     */
    public boolean handleRemoteMessage(int opCode, int cameraId, String parameters) {
        if (sharedMode) {
            throw new IllegalStateException("call handleRemoteMessage without session param in shared mode");
        }

        boolean deferReply = true;
        switch (CameraOp.fromCode(opCode)) {
            case CAMERA_OPEN:
                handler.sendMessage(handler.obtainMessage(MSG_OPEN_CAMERA, cameraId, 0));
                break;
            case CAMERA_RELEASE:
                handler.sendMessage(handler.obtainMessage(MSG_RELEASE_CAMERA, cameraId, 0));
                break;
            case CAMERA_CLOSE:
                handler.sendMessage(handler.obtainMessage(MSG_CLOSE_CAMERA, cameraId, 0));
                break;
            case CAMERA_START_PREVIEW:
                handler.sendMessage(handler.obtainMessage(MSG_START_PREVIEW, cameraId, 0));
                break;
            case CAMERA_STOP_PREVIEW:
                handler.sendMessage(handler.obtainMessage(MSG_STOP_PREVIEW, cameraId, 0));
                break;
            case CAMERA_PREVIEW_SYNC_FRAME:
                handler.sendMessage(handler.obtainMessage(MSG_PREVIEW_SYNC_FRAME, cameraId, 0));
                break;
            case CAMERA_TAKE_PICTURE:
                handler.sendMessage(handler.obtainMessage(MSG_TAKE_PICTURE, cameraId, 0));
                break;
            case CAMERA_CANCEL_PICTURE:
                handler.sendMessage(handler.obtainMessage(MSG_CANCEL_PICTURE, cameraId, 0));
                break;
            case CAMERA_AUTO_FOCUS:
                handler.sendMessage(handler.obtainMessage(MSG_AUTO_FOCUS, cameraId, 0));
                break;
            case CAMERA_CANCEL_AUTO_FOCUS:
                handler.sendMessage(handler.obtainMessage(MSG_CANCEL_AUTO_FOCUS, cameraId, 0));
                break;
            case CAMERA_SET_PARAMETERS:
                handler.sendMessage(handler.obtainMessage(MSG_SET_PARAMETERS, cameraId, 0, parameters));
                break;
            case CAMERA_PREVIEW_ENABLE_STREAM:
                handler.sendMessage(handler.obtainMessage(MSG_PREVIEW_ENABLE_STREAM, cameraId, 0));
                break;
            case CAMERA_PREVIEW_DISABLE_STREAM:
                handler.sendMessage(handler.obtainMessage(MSG_PREVIEW_DISABLE_STREAM, cameraId, 0));
                break;
            default:
                Log.w(TAG, "invalid camera operation msg type:" + opCode);
                break;
        }
        return deferReply;
    }

    /**
     * 处理session操作摄像头请求
     * @param opCode 请求指令
     * @param cameraId 摄像头Id
     * @param parameters 参数
     * @param session client reply session
     */
    public boolean handleSessionRemoteMessage(
            final int opCode, final int cameraId, final String parameters, final ZMCAPlayerController.Session session) {
        if (!sharedMode) {
            throw new IllegalStateException("call handleRemoteMessage with session param in non-shared mode");
        }

        final int mappedCameraId = mapSharedCameraId(cameraId);
        if (mappedCameraId < 0) {
            Log.e(TAG, "invalid camera id " + mappedCameraId + " in shared preview mode, ignore remote message");
            return true;
        }

        if (isCameraDisabled(mappedCameraId)) {
            Log.w(TAG, "camera " + mappedCameraId + " disabled in shared preview mode, drop remote message");
            // 摄像头被禁用时丢弃请求
            SharedCameraCallback errorCallback = sharedCallback;
            // Only start-preview gets an error reply, through the callback with error type 1;
            // other operations on a disabled camera are dropped after the log line.
            if (CameraOp.fromCode(opCode) == CameraOp.CAMERA_START_PREVIEW) {
                if (errorCallback != null) {
                    Bundle extras = new Bundle();
                    extras.putInt("camera_id", mappedCameraId);
                    errorCallback.onCameraError(session, 1, "camera disabled in shared preview mode", extras);
                } else {
                    Log.w(TAG, "no SharedPreviewCameraProxyCallback exist");
                }

                // 发送空rtmp url让client可以感知对应camera错误
                session.sendCameraPreviewUrl(mappedCameraId, /*url*/"", /*codecData*/new byte[1]);
            }
            return true;
        }

        switch (CameraOp.fromCode(opCode)) {
            case CAMERA_OPEN:
                handler.sendMessage(handler.obtainMessage(MSG_OPEN_CAMERA_SHARED, mappedCameraId, 0, session));
                break;
            case CAMERA_RELEASE:
                handler.sendMessage(handler.obtainMessage(MSG_RELEASE_CAMERA_SHARED, mappedCameraId, 0, session));
                break;
            case CAMERA_CLOSE:
                handler.sendMessage(handler.obtainMessage(MSG_CLOSE_CAMERA_SHARED, mappedCameraId, 0, session));
                break;
            case CAMERA_START_PREVIEW:
                handler.sendMessage(handler.obtainMessage(MSG_START_PREVIEW_SHARED, mappedCameraId, 0, session));
                break;
            case CAMERA_STOP_PREVIEW:
                handler.sendMessage(handler.obtainMessage(MSG_STOP_PREVIEW_SHARED, mappedCameraId, 0, session));
                break;
            case CAMERA_PREVIEW_SYNC_FRAME:
                handler.sendMessage(handler.obtainMessage(MSG_PREVIEW_SYNC_FRAME_SHARED, mappedCameraId, 0, session));
                break;
            case CAMERA_TAKE_PICTURE:
                // arg2 carries the client's original id. For example, with the map {1, 0}, a
                // request for 0 travels as arg1 = 1 and arg2 = 0, and the picture is reported as
                // camera 0.
                handler.sendMessage(handler.obtainMessage(MSG_TAKE_PICTURE_SHARED, mappedCameraId, cameraId, session));
                break;
            case CAMERA_CANCEL_PICTURE:
                handler.sendMessage(handler.obtainMessage(MSG_CANCEL_PICTURE_SHARED, mappedCameraId, 0, session));
                break;
            case CAMERA_AUTO_FOCUS:
                handler.sendMessage(handler.obtainMessage(MSG_AUTO_FOCUS_SHARED, mappedCameraId, 0, session));
                break;
            case CAMERA_CANCEL_AUTO_FOCUS:
                handler.sendMessage(handler.obtainMessage(MSG_CANCEL_AUTO_FOCUS_SHARED, mappedCameraId, 0, session));
                break;
            case CAMERA_SET_PARAMETERS:
                // Two objects must go in one Message, so the parameters string and the session are
                // packed into a CameraPayload.
                handler.sendMessage(handler.obtainMessage(MSG_SET_PARAMETERS_SHARED, mappedCameraId, 0, new CameraPayload(parameters, session)));
                break;
            case CAMERA_PREVIEW_ENABLE_STREAM:
                handler.sendMessage(handler.obtainMessage(MSG_PREVIEW_ENABLE_STREAM_SHARED, mappedCameraId, 0, session));
                break;
            case CAMERA_PREVIEW_DISABLE_STREAM:
                handler.sendMessage(handler.obtainMessage(MSG_PREVIEW_DISABLE_STREAM_SHARED, mappedCameraId, 0, session));
                break;
            default:
                Log.w(TAG, "invalid camera operation msg type:" + opCode);
                break;
        }

        return true;
    }

    /**
     * Dispatches each queued message in turn on the HandlerThread's looper. The private handle*
     * methods are reached only from here, so none of them run concurrently with another.
     */
    class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_OPEN_CAMERA:
                    handleOpenCamera(msg.arg1);
                    break;
                case MSG_RELEASE_CAMERA:
                    handleReleaseCamera(msg.arg1);
                    break;
                case MSG_CLOSE_CAMERA:
                    handleCloseCamera(msg.arg1);
                    break;
                case MSG_SET_PARAMETERS:
                    handleSetParameters(msg.arg1, (String) msg.obj);
                    break;
                case MSG_START_PREVIEW:
                    handleStartPreview(msg.arg1);
                    break;
                case MSG_STOP_PREVIEW:
                    handleStopPreview(msg.arg1);
                    break;
                case MSG_TAKE_PICTURE:
                    handleTakePicture(msg.arg1);
                    break;
                case MSG_JPEG_CALLBACK_ARRIVED:
                    handleJpegCallback((JpegFrame) msg.obj);
                    break;
                case MSG_PREVIEW_SYNC_FRAME:
                    handlePreviewSyncFrame(msg.arg1);
                    break;
                case MSG_CANCEL_PICTURE:
                    handleCancelPicture(msg.arg1);
                    break;
                case MSG_AUTO_FOCUS:
                    handleAutoFocus(msg.arg1);
                    break;
                case MSG_CANCEL_AUTO_FOCUS:
                    handleCancelAutoFocus(msg.arg1);
                    break;
                case MSG_AUTO_FOCUS_CALLBACK_ARRIVED:
                    handleAutoFocusCallback(msg.arg1, (Camera) msg.obj);
                    break;
                case MSG_PREVIEW_ENABLE_STREAM:
                    handlePreviewEnableStream(msg.arg1, /*enable*/true);
                    break;
                case MSG_PREVIEW_DISABLE_STREAM:
                    handlePreviewEnableStream(msg.arg1, /*enable*/false);
                    break;
                case REMOTE_CAMERA_PREVIEW_BLIT_REQUEST:
                    handleRemoteBlitRequest((SurfaceRenderer.BlitRequest) msg.obj);
                    break;
                case MSG_OPEN_CAMERA_SHARED:
                    handleOpenCameraShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
                    break;
                case MSG_RELEASE_CAMERA_SHARED:
                    handleReleaseCameraShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
                    break;
                case MSG_CLOSE_CAMERA_SHARED:
                    handleCloseCameraShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
                    break;
                case MSG_SET_PARAMETERS_SHARED:
                    handleSetParametersShared(msg.arg1, (String) ((CameraPayload) msg.obj).first, (ZMCAPlayerController.Session) ((CameraPayload) msg.obj).second);
                    break;
                case MSG_START_PREVIEW_SHARED:
                    handleStartPreviewShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
                    break;
                case MSG_STOP_PREVIEW_SHARED:
                    handleStopPreviewShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
                    break;
                case MSG_TAKE_PICTURE_SHARED:
                    handleTakePictureShared(msg.arg1, msg.arg2, (ZMCAPlayerController.Session) msg.obj);
                    break;
                case MSG_JPEG_CALLBACK_SHARED:
                    // The session comes from the frame that JpegCompressTask built, not from a
                    // separate obj field.
                    handleJpegCallbackShared((JpegFrame) msg.obj, ((JpegFrame) msg.obj).session);
                    break;
                case MSG_PREVIEW_SYNC_FRAME_SHARED:
                    handlePreviewSyncFrameShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
                    break;
                case MSG_CANCEL_PICTURE_SHARED:
                    handleCancelPictureShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
                    break;
                case MSG_AUTO_FOCUS_SHARED:
                    handleAutoFocusShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
                    break;
                case MSG_CANCEL_AUTO_FOCUS_SHARED:
                    handleCancelAutoFocusShared(msg.arg1, (ZMCAPlayerController.Session) msg.obj);
                    break;
                case MSG_AUTO_FOCUS_CALLBACK_SHARED:
                    handleAutoFocusCallbackShared(msg.arg1, (Camera) ((CameraPayload) msg.obj).first, (ZMCAPlayerController.Session) ((CameraPayload) msg.obj).second);
                    break;
                case MSG_PREVIEW_ENABLE_STREAM_SHARED:
                    handlePreviewEnableStreamShared(msg.arg1, /*enable*/true, (ZMCAPlayerController.Session) msg.obj);
                    break;
                case MSG_PREVIEW_DISABLE_STREAM_SHARED:
                    handlePreviewEnableStreamShared(msg.arg1, /*enable*/false, (ZMCAPlayerController.Session) msg.obj);
                    break;
                case MSG_DESTROY_SESSION_SHARED:
                    handleDestroySessionShared((ZMCAPlayerController.Session) msg.obj);
                    break;
                default:
                    Log.w(TAG, "unknown msg type:" + msg.what);
                    break;
            }
        }
    };
}
