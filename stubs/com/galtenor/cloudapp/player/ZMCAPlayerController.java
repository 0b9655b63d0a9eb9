/*
 * Plain stand-in for the maker's cloud-session SDK (the real one is a native library that streams from a
 * cloud-phone server; it isn't served by any registry). It speaks a line protocol over TCP with
 * SessionStandInServer: the first line is the session's parameters as JSON, the answer is the session name;
 * every Session call is then written as a JSON array ["name", args...] (byte arrays as Base64), and every
 * line the server sends, ["onSomething", args...], calls that Session.Callback method.
 */
package com.galtenor.cloudapp.player;

import android.hardware.Sensor;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZMCAPlayerController {
    private static final ZMCAPlayerController INSTANCE = new ZMCAPlayerController();

    public static ZMCAPlayerController getInstance() {
        return INSTANCE;
    }

    /**
     * No callback reaches the caller before this has returned to it: on a thread with a Looper the
     * connection starts after the current message, as a real server's answer comes after a round trip.
     * Calls made on the session meanwhile are written once it is connected.
     */
    public Session createSession(SessionParams params, Session.Callback callback) {
        Session session = new Session(callback);
        session.writer.execute(() -> session.connect(params));
        Looper looper = Looper.myLooper();
        if (looper != null) {
            new Handler(looper).post(session.returned::countDown);
        } else {
            session.returned.countDown();
        }
        return session;
    }

    public static class Session {
        private final Callback callback;
        private final ExecutorService writer = Executors.newSingleThreadExecutor();
        private final CountDownLatch returned = new CountDownLatch(1);
        private volatile Socket socket;
        private volatile boolean destroyed;
        private volatile long rxBytes, txBytes;
        private final long[] rxDataBytes = new long[3];

        Session(Callback callback) {
            this.callback = callback;
        }

        private void connect(SessionParams params) {
            try {
                returned.await();
                Socket s = new Socket();
                s.connect(new InetSocketAddress(params.serverAddr, params.serverPort), 5000);
                socket = s;
                write(params.toJson().toString());
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String sessionName = readLine(in);
                if (sessionName == null) {
                    throw new IOException("connection closed by the server");
                }
                callback.onSessionConnected(0, sessionName);
                Thread reader = new Thread(() -> readLoop(in), "session-reader");
                reader.setDaemon(true);
                reader.start();
            } catch (Exception e) {
                if (!destroyed) {
                    callback.onNetworkError(String.valueOf(e.getMessage()));
                }
            }
        }

        private String readLine(BufferedReader in) throws IOException {
            String line = in.readLine();
            if (line != null) {
                rxBytes += line.length() + 1;
            }
            return line;
        }

        private void readLoop(BufferedReader in) {
            try {
                String line;
                while ((line = readLine(in)) != null) {
                    if (!line.trim().isEmpty()) {
                        dispatch(new JSONArray(line));
                    }
                }
                if (!destroyed) {
                    callback.onNetworkError("connection closed by the server");
                }
            } catch (Exception e) {
                if (!destroyed) {
                    callback.onNetworkError(String.valueOf(e.getMessage()));
                }
            }
        }

        /** Calls the Callback method that the line names, its arguments converted to the parameter types. */
        private void dispatch(JSONArray line) throws Exception {
            String name = line.getString(0);
            for (Method method : Callback.class.getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (!method.getName().equals(name) || types.length != line.length() - 1) {
                    continue;
                }
                if (name.equals("onSessionFrame") && (types[2] == byte[].class) != (line.get(3) instanceof String)) {
                    continue;
                }
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = convert(line.get(i + 1), types[i]);
                }
                method.invoke(callback, args);
                return;
            }
            throw new IllegalArgumentException("no callback " + name + " with " + (line.length() - 1) + " arguments");
        }

        private Object convert(Object value, Class<?> type) throws Exception {
            if (value == JSONObject.NULL) {
                return null;
            } else if (type == int.class) {
                return ((Number) value).intValue();
            } else if (type == long.class) {
                return ((Number) value).longValue();
            } else if (type == float.class) {
                return ((Number) value).floatValue();
            } else if (type == double.class) {
                return ((Number) value).doubleValue();
            } else if (type == boolean.class) {
                return value instanceof Boolean ? value : ((Number) value).intValue() != 0;
            } else if (type == byte[].class) {
                byte[] data = Base64.getDecoder().decode((String) value);
                rxDataBytes[0] += data.length;
                return data;
            } else if (type.isArray()) {
                JSONArray array = (JSONArray) value;
                Object result = Array.newInstance(type.getComponentType(), array.length());
                for (int i = 0; i < array.length(); i++) {
                    Array.set(result, i, convert(array.get(i), type.getComponentType()));
                }
                return result;
            }
            return String.valueOf(value);
        }

        private void write(String line) throws IOException {
            byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
            txBytes += bytes.length;
        }

        /** Writes ["name", args...] after the connection is made; dropped when it never was. */
        private void send(String name, Object... args) {
            JSONArray line = new JSONArray();
            line.put(name);
            for (Object arg : args) {
                line.put(toJson(arg));
            }
            if (destroyed || writer.isShutdown()) {
                return;
            }
            writer.execute(() -> {
                try {
                    if (socket != null && !socket.isClosed()) {
                        write(line.toString());
                    }
                } catch (IOException e) {
                    // The reader sees the broken connection and reports it.
                }
            });
        }

        public void destroy() {
            send("destroy");
            destroyed = true;
            writer.execute(() -> {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException ignored) {
                }
            });
            writer.shutdown();
        }

        public void noteNetworkChanged() {
            send("noteNetworkChanged");
        }

        public void setVideoStreamKcpJitterBufferDelayMs(int minDelayMs, int maxDelayMs) {
            send("setVideoStreamKcpJitterBufferDelayMs", minDelayMs, maxDelayMs);
        }

        public void updateDockerStateTimeout(int timeout) {
            send("updateDockerStateTimeout", timeout);
        }

        public void updateAppMessageListener(String pkg, String msgType) {
            send("updateAppMessageListener", pkg, msgType);
        }

        public void sendOnActivityResult(int requestSeq, int resultCode, String intentUri, String extraInfo) {
            send("sendOnActivityResult", requestSeq, resultCode, intentUri, extraInfo);
        }

        public void updateVideoStreamEncCfg(SessionParams.VideoStreamEncCfg cfg) {
            send("updateVideoStreamEncCfg", cfg);
        }

        public long getGlRenderTotalRxBytes() {
            return rxBytes;
        }

        public long getGlRenderTotalRxUncompressedBytes() {
            return rxBytes;
        }

        /** Type 0: bytes carried as byte arrays; nothing else of the kind crosses this connection. */
        public long getGlRenderTotalRxGlDataBytes(int type) {
            return type >= 0 && type < rxDataBytes.length ? rxDataBytes[type] : 0;
        }

        public long getGlRenderTotalTxUncompressedBytes() {
            return txBytes;
        }

        public void sendRemoteDocViewSessionEndEvent(int viewSessionId, boolean canceled) {
            send("sendRemoteDocViewSessionEndEvent", viewSessionId, canceled);
        }

        public void sendCameraPreviewUrl(int cameraHandle, String url, byte[] extraData) {
            send("sendCameraPreviewUrl", cameraHandle, url, extraData);
        }

        public void sendAudioRecordFrame(boolean codecConfig, byte[] frame) {
            send("sendAudioRecordFrame", codecConfig, frame);
        }

        public void sendCameraJpegFrame(int cameraHandle, byte[] jpeg) {
            send("sendCameraJpegFrame", cameraHandle, jpeg);
        }

        public void sendCameraPreviewFrame(int cameraHandle, boolean keyFrame, boolean codecConfig, byte[] frame) {
            send("sendCameraPreviewFrame", cameraHandle, keyFrame, codecConfig, frame);
        }

        public void sendCameraCallbackMsg(int cameraHandle, int event, int arg1, int arg2) {
            send("sendCameraCallbackMsg", cameraHandle, event, arg1, arg2);
        }

        public void updateDisplay(Surface surface, int width, int height) {
            send("updateDisplay", surface != null, width, height);
        }

        public void sendVideoStreamEncOp(boolean enable) {
            send("sendVideoStreamEncOp", enable);
        }

        public void sendAudioStreamEncOp(boolean enable) {
            send("sendAudioStreamEncOp", enable);
        }

        public void sendSensorEvent(int handle, int type, int accuracy, long timestamp, float[] values) {
            send("sendSensorEvent", handle, type, accuracy, timestamp, values);
        }

        public void sendLocationEvent(String provider, double latitude, double longitude, float accuracy,
                long time, long elapsedRealtimeNanos) {
            send("sendLocationEvent", provider, latitude, longitude, accuracy, time, elapsedRealtimeNanos);
        }

        public void sendMotionEvent(char action, int actionIndex, int[] pointerIds, float[] x, float[] y, int metaState) {
            send("sendMotionEvent", (int) action, actionIndex, pointerIds, x, y, metaState);
        }

        public void sendKeyEvent(int action, int keyCode) {
            send("sendKeyEvent", action, keyCode);
        }

        public void sendImeEvent(int type, int[] data) {
            send("sendImeEvent", type, data);
        }

        public void sendQosEvent(int frameSeq, int arg, int arg2) {
            send("sendQosEvent", frameSeq, arg, arg2);
        }

        public void sendSimpleClipDataEvent(String data) {
            send("sendSimpleClipDataEvent", data);
        }

        public void sendBroadcast(String intentUri) {
            send("sendBroadcast", intentUri);
        }

        public interface Callback {
            Object onSessionConnected(int flags, String sessionName);
            Object onSessionFrame(int width, int height, byte[] frame);
            Object onSessionFrame(int width, int height, int texture);
            Object onEchoDelay(int ms);
            Object onSensorOp(int opCode, int handle, int arg, int arg2);
            Object onLocationUpdateOp(boolean disable, long updateIntervalMs);
            Object onPackageNotificationOp(String pkg, int count, int op, String[] notificationEvents);
            Object onAudioRecordOp(boolean enabled);
            Object onCameraOp(int opCode, int cameraHandle, String args);
            Object onImeShowOp(int show, int type, int flags, int curTextLength);
            Object onAudioFrame(byte[] frame, boolean endOfFrame);
            Object onAudioDeviceRoute(int device);
            Object onAppMessageReport(String pkg, String msgType, String extraInfo);
            Object onStartActivityUri(String action, String data, String type, String extraInfo);
            Object onStartActivityForResult(int requestSeq, int requestCode, String intentUri, String extraInfo);
            Object onSimpleClipDataOp(String data);
            Object onRemoteSingleDocViewSessionStartOp(int viewSessionId, int transferId, String name, long size, String mime);
            Object onRemoteDocData(int viewSessionId, int transferId, long offset, boolean eof, byte[] data);
            Object onUploadFileSessionEndOp(int viewSessionId, int status, String message);
            Object onUploadFileAckOp(int viewSessionId, int transferId, long offset, int status, String message);
            Object onNotifyActivityLifecycle(int stage, String name);
            Object onVideoAudioUrl(String videoUrl, String audioUrl);
            Object onRxPktStatsUpdate(int totalPkts, int lostPkts, int maxLostCount, int rtt);
            Object onDisplayConfigChanged(int width, int height, String mimeType);
            Object onVideoFrame(byte[] frame, boolean keyFrame, boolean endOfFrame);
            Object onAudioOutputConfigChanged(String mimeType);
            Object onNetworkError(String msg);
            Object onRemoteVideoDecoderOp(int op, int subOp, int arg, long timestamp, byte[] data);
            Object onRemoteVideoEncoderOp(int op, int subOp, int dpy, long arg, long arg2, byte[] data);
            Object onRemoteCameraPreviewOp(int op, int cameraId, int textureId, long timestamp, byte[] params);
            Object onRemoteStorageMediaFileOp(String filePath, int opCode, byte[] data, int dataOffset, long fileOffset);
        }
    }

    static Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        } else if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJson(Array.get(value, i)));
            }
            return array;
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        JSONObject object = new JSONObject();
        try {
            for (Field field : value.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    object.put(field.getName(), toJson(field.get(value)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    public static class SessionParams {
        public String serverAddr;
        public int serverPort;
        public String token;
        public String homePackage;
        public int displayWidth;
        public int displayHeight;
        public int displayDpi;
        public String optionalGlExtensions;
        public String glDataCacheDir;
        public int glDcoThreshold;
        public String remoteStorageDir;
        public String remoteDnsServers;
        public int transportType;
        public int bootMode;
        public FpsBasedQosParams fpsBasedQosParams;
        public VideoStreamEncCfg initVideoStreamEncCfg;
        public List<SensorInfo> sensors;
        public List<CameraInfo> cameras;
        public List<String> supportedAudioMimes;
        public List<String> supportedVideoMimes;
        private boolean remoteRender, remoteIme, remoteNetProxy, enableUiAutomation;
        private boolean videoStreamKcpNackMode, videoStreamKcpRsFec, videoStreamKcpPaceSendMode;
        private boolean videoStreamKcpJitterBuffer, kcpPacketLossBasedQos, lowDelayMode, amBroadcast;
        private boolean cameraSharedPreview, disableAudioEncodeOnStart;

        JSONObject toJson() {
            return (JSONObject) ZMCAPlayerController.toJson(this);
        }

        public void setRemoteRender(boolean enable) {
            remoteRender = enable;
        }

        public void setRemoteIme(boolean enable) {
            remoteIme = enable;
        }

        public void setRemoteNetProxy(boolean enable) {
            remoteNetProxy = enable;
        }

        public void setEnableUiAutomation(boolean enable) {
            enableUiAutomation = enable;
        }

        public void setEnableVideoStreamKcpNackMode(boolean enable) {
            videoStreamKcpNackMode = enable;
        }

        public void setEnableVideoStreamKcpRsFec(boolean enable) {
            videoStreamKcpRsFec = enable;
        }

        public void setEnableVideoStreamKcpPaceSendMode(boolean enable) {
            videoStreamKcpPaceSendMode = enable;
        }

        public void setEnableVideoStreamKcpJitterBuffer(boolean enable) {
            videoStreamKcpJitterBuffer = enable;
        }

        public void setEnableKcpPacketLossBasedQos(boolean enable) {
            kcpPacketLossBasedQos = enable;
        }

        public void setEnableLowDelayMode(boolean enable) {
            lowDelayMode = enable;
        }

        public void setEnableAmBroadcast(boolean enable) {
            amBroadcast = enable;
        }

        public void setCameraSharedPreview(boolean enable) {
            cameraSharedPreview = enable;
        }

        public void setDisableAudioEncodeOnStart(boolean disable) {
            disableAudioEncodeOnStart = disable;
        }

        public static class FpsBasedQosParams {
            public int lowFpsDurationMs;
            public int recoverDurationMs;

            public FpsBasedQosParams(int lowFpsDurationMs, int recoverDurationMs) {
                this.lowFpsDurationMs = lowFpsDurationMs;
                this.recoverDurationMs = recoverDurationMs;
            }
        }

        public static class VideoStreamEncCfg {
            public int bitrateMode;
            public int bitrate;
            public int maxBitrate;
            public int fps;
            public int iframeInterval;
            public int idrInterval;
            public int videoWidth;
            public int videoHeight;
        }

        public static class SensorInfo {
            public int handle;
            public int type;
            public String name;

            public static SensorInfo build(Sensor sensor, int handle) {
                SensorInfo info = new SensorInfo();
                info.handle = handle;
                info.type = sensor.getType();
                info.name = sensor.getName();
                return info;
            }
        }

        public static class CameraInfo {
            public int id;
            public int facing;
            public int orientation;
            public String parameters;

            public static CameraInfo build(int id, int facing, int orientation, String parameters) {
                CameraInfo info = new CameraInfo();
                info.id = id;
                info.facing = facing;
                info.orientation = orientation;
                info.parameters = parameters;
                return info;
            }
        }
    }
}
