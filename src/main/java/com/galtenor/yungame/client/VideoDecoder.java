/*
 * Decodes a stream of compressed video frames with a MediaCodec that renders straight to the
 * Surface given at construction. Callers queue frames with pushFrame into a shared list guarded by
 * its own monitor. An input thread takes the oldest frame, copies it into a codec input buffer and
 * then removes it, while an output thread drains decoded buffers and releases them for display.
 * onConfigChanged must run first, as it records size, rotation and mime type and then creates the
 * codec and both threads. destroy blocks until that configuration has happened, then stops the
 * threads before releasing the codec.
 */
package com.galtenor.yungame.client;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.galtenor.yungame.utils.DecodeThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoDecoder {

    private static final String LOG_TAG = "VideoDecoder";

    /**
     * Only a logging threshold: pushFrame still accepts frames past this count, logging a warning
     * on each push while the list holds five or more.
     */
    private static int maxPendingFrames = 5;  // warn once this many frames are pending

    private final Surface surface;
    private final ErrorListener errorListener;
    /**
     * Pending frames in arrival order; the list is also the lock and wait/notify object shared by
     * pushFrame, peekFrame and removeFirstFrame.
     */
    private final List<Frame> frameList = new ArrayList<>();

    private MediaCodec codec;
    private String mime;
    private int width;
    private int height;
    private int rotation;

    /**
     * Filled only below Lollipop, where buffers are reached by index into these arrays rather than
     * through getInputBuffer.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    private InputThread inputThread;
    private OutputThread outputThread;

    /**
     * Checked and set under this object's monitor in destroy, so a second call returns before
     * stopping the threads again.
     */
    private boolean destroyed = false;

    // statistics
    private int frameCount = 0;
    private long totalBytes = 0;
    /**
     * Zero means no sample has been taken yet, so the first updateBitrate call only records a
     * baseline.
     */
    private long lastSampleTime = 0;
    private long lastSampleBytes = 0;
    private int bitrate = 0;
    private int maxBitrate = 0;

    /**
     * Set under this object's monitor by onConfigChanged; destroy waits on this monitor until it
     * is true.
     */
    private boolean configured = false;

    public VideoDecoder(Surface surface, ErrorListener errorListener) {
        this.surface = surface;
        this.errorListener = errorListener;
    }

    /**
     * Creates, configures and starts the codec from the fields set by onConfigChanged, then starts
     * the output thread before the input thread. A second call while a codec exists throws, so
     * calling onConfigChanged again without destroy fails here.
     */
    private void initDecoder() {
        Log.d(LOG_TAG, "initVideoDecoder:" + width + "mHeight:" + height);
        if (codec != null) {
            throw new IllegalStateException("mCodec has created");
        }

        try {
            codec = MediaCodec.createDecoderByType(mime);
        } catch (IOException ex) {
            // Wraps the checked exception so callers of onConfigChanged see an unchecked failure.
            throw new RuntimeException("failed to create codec for mime " + mime + ", caused by:" + ex.toString());
        }

        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        // Surface color format fits here because decoded frames go to the Surface passed at
        // construction rather than into byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // ROTATION_90 maps to 270 degrees and ROTATION_270 to 90 degrees. Any other value leaves
        // the format without a rotation key.
        switch (rotation) {
            case Surface.ROTATION_90:
                format.setInteger(MediaFormat.KEY_ROTATION, 270);
                break;
            case Surface.ROTATION_270:
                format.setInteger(MediaFormat.KEY_ROTATION, 90);
                break;
        }
        codec.configure(format, surface, null, 0);
        codec.start();

        // On older platforms the buffer arrays are fetched after start; feedInput later indexes
        // inputBuffers by the dequeued index.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            inputBuffers = codec.getInputBuffers();
            codec.getOutputBuffers();
        }

        outputThread = new OutputThread();
        outputThread.start();
        outputThread.resumeDecoding();

        inputThread = new InputThread();
        inputThread.start();
        inputThread.resumeDecoding();
    }

    /**
     * A failing stop is only logged so that release still runs; codec then becomes null, so a
     * later call returns at once.
     */
    private void releaseCodec() {
        if (codec == null) {
            return;
        }

        try {
            codec.stop();
        } catch (Exception ex) {
            Log.w(LOG_TAG, "failed to stop video decoder:" + ex.toString());
        }

        codec.release();
        codec = null;
    }

    /**
     * Computes bits per second from the bytes pushed since the last sample. Example: 250000 bytes
     * over 2000 ms gives 250000 * 8 * 1000 / 2000 = 1000000 bps. Calls less than a second apart
     * keep the previous value.
     */
    private void updateBitrate() {
        long currentTime = System.currentTimeMillis();
        if (this.lastSampleTime != 0) {
            long intervalInMs = currentTime - lastSampleTime;
            if (intervalInMs < 1000)    // sample at most once per second
                return;

            long bps = (this.totalBytes - this.lastSampleBytes) * 8 * 1000 / intervalInMs;
            this.bitrate = (int) bps;
            if (bps > this.maxBitrate)
                this.maxBitrate = this.bitrate;
        }

        this.lastSampleTime = currentTime;
        this.lastSampleBytes = this.totalBytes;
    }

    /**
     * Returns the oldest frame without removing it, waiting up to 50 ms if the list is empty, and
     * returns null if it is still empty after that wait or an interrupt. The frame stays listed
     * until removeFirstFrame, so a frame that gets no input buffer is retried on the next loop.
     */
    private Frame peekFrame() {
        synchronized (frameList) {
            if (frameList.size() == 0) {
                // frame list is empty, wait for a pushed frame
                try {
                    frameList.wait(50);
                } catch (InterruptedException ex) {
                    // ignore
                }
            }

            // try use first frame
            return (frameList.size() == 0) ? null : frameList.get(0);
        }
    }

    private void removeFirstFrame() {
        synchronized (frameList) {
            if (frameList.size() == 0) {
                Log.w(LOG_TAG, "call removeFirstFrame while mVideoFrameList is empty");
                return;
            }
            frameList.remove(0);    // remove first element
        }
    }

    /**
     * Each processFrame call feeds at most one frame. A RuntimeException goes to errorListener and
     * processFrame returns false; with no listener it is rethrown.
     */
    class InputThread extends DecodeThread {
        @Override
        public boolean processFrame() {
            try {
                feedInput();
            } catch (RuntimeException ex) {
                if (errorListener != null) {
                    errorListener.onError(ex);
                    return false;
                } else {
                    throw ex;
                }
            }
            return true;
        }

        private void feedInput() {
            Frame frameData = peekFrame();
            if (frameData == null)
                return;     // no input, just wait for next loop

            byte[] data = frameData.data;
            boolean isKeyFrame = frameData.keyFrame;

            // Null or empty frames are removed here so they cannot hold the head of the list.
            if (data == null || data.length == 0) {
                Log.w(LOG_TAG, "null frame data, ignore");
                removeFirstFrame();
                return;
            }

            // Reads the payload and puts it into a decoder input buffer.
            int inputBufferIndex = codec.dequeueInputBuffer(50 * 1000);
            if (inputBufferIndex < 0) {
                Log.w(LOG_TAG, "no input buffer avail");
                return;
            }

            ByteBuffer inputBuffer = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                inputBuffer = codec.getInputBuffer(inputBufferIndex);
            } else if (VideoDecoder.this.inputBuffers != null) {
                inputBuffer = VideoDecoder.this.inputBuffers[inputBufferIndex];
            }

            if (inputBuffer != null) {
                inputBuffer.clear();

                // Copies at most the buffer capacity: a 120000-byte frame into a 100000-byte
                // buffer logs a warning and sends only its first 100000 bytes.
                int newSize = inputBuffer.capacity();
                if (newSize < data.length) {
                    Log.w(LOG_TAG, "video frame size " + data.length + " larger than video decoder input buffer size " + newSize);
                }
                if (newSize > data.length) {
                    newSize = data.length;
                }

                inputBuffer.put(data, 0, newSize);
            } else {
                Log.e(LOG_TAG, "readFrameAndDecode input is null");
            }

            int sampleOffset = 0;
            // After put, the position equals the number of bytes copied; if no buffer was found
            // the frame length is used as the size.
            int sampleSize = inputBuffer != null ? inputBuffer.position() : data.length;
            // Every frame is queued with presentation time zero; only the key-frame and
            // codec-config flags vary, taken from the pushed Frame.
            long presentationTimeUs = 0;
            int flags = (isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0)
                    | (frameData.isConfig ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
            codec.queueInputBuffer(inputBufferIndex, sampleOffset, sampleSize, presentationTimeUs, flags);

            // remove the first packet
            removeFirstFrame();
        }
    }

    /**
     * One BufferInfo is reused for every dequeue; only this thread's drainOutput fills it.
     */
    class OutputThread extends DecodeThread {
        private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        @Override
        public boolean processFrame() {
            try {
                int timeoutMs = 50;
                drainOutput(timeoutMs);
            } catch (RuntimeException ex) {
                if (errorListener != null) {
                    errorListener.onError(ex);
                    return false;
                } else {
                    throw ex;
                }
            }
            return true;
        }

        /**
         * Loops past buffer-changed and format-changed notices, and stops after releasing one
         * decoded buffer, on a timeout, or on any other negative index.
         */
        private void drainOutput(int timeoutMs) {
            while (true) {
                int index = codec.dequeueOutputBuffer(bufferInfo, timeoutMs * 1000);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break;
                }
                if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.i(LOG_TAG, "output buffer changed");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        outputBuffers = codec.getOutputBuffers();
                    }
                    continue;
                }
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.i(LOG_TAG, "output format changed");
                    continue;
                }
                if (index < 0) {
                    Log.w(LOG_TAG, "unexpected result from decoder.dequeueOutputBuffer:" + index);
                    break;
                }

                // Renders to the surface only when the buffer holds data; an empty buffer is
                // released without display.
                codec.releaseOutputBuffer(index, bufferInfo.size != 0);
                break;
            }
        }
    }

    //================= Frame Operations ========================

    public void onConfigChanged(int rotation, int width, int height, String mime) {
        // Stores the stream parameters before initDecoder reads them, and marks the decoder
        // configured only after the codec and threads exist, waking any destroy call that is
        // waiting.
        Log.d("lbclda:" + LOG_TAG, "onConfigChanged:" + rotation + " width:" + width + " height:" + height);
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.mime = mime;
        initDecoder();
        synchronized (this) {
            this.configured = true;
            this.notifyAll();
        }
    }

    /**
     * Appends a frame and wakes a waiting peekFrame. frameCount and totalBytes are updated under
     * the list lock; a null payload counts as a frame but adds no bytes.
     */
    public void pushFrame(byte[] frameData, boolean isKeyFrame, boolean isConfig) {
        Frame frame = new Frame(frameData, isKeyFrame, isConfig);

        synchronized (frameList) {
            frameList.add(frame);
            frameList.notifyAll();
            if (frameList.size() >= maxPendingFrames) {
                Log.w(LOG_TAG, "mVideoFrameList has " + frameList.size() + " pending frames");
            }

            frameCount++;
            if (frameData != null)
                this.totalBytes += frameData.length;
        }
    }

    /**
     * Counts every pushed frame, including null or empty ones the input thread later drops.
     */
    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Refreshes the sample first, though calls under a second apart return the last computed
     * value.
     */
    public int getBitrate() {
        updateBitrate();
        return bitrate;
    }

    /**
     * Blocks, ignoring interrupts, until onConfigChanged has run. Threads are stopped before
     * releaseCodec so neither uses the codec after it is released.
     */
    public void destroy() {
        synchronized (this) {
            while (!this.configured) {
                // wait onConfigChanged
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
            if (destroyed) {
                Log.w(LOG_TAG, "call destroy multiple time");
                return;
            }
            destroyed = true;
        }

        if (inputThread != null) {
            inputThread.destroyAndWait();
            inputThread = null;
        }

        if (outputThread != null) {
            outputThread.destroyAndWait();
            outputThread = null;
        }

        releaseCodec();
    }

    /**
     * Holds a pushed payload and the flags feedInput turns into MediaCodec buffer flags.
     */
    static class Frame {
        public byte[] data;
        public boolean keyFrame;
        public boolean isConfig;

        public Frame(byte[] data, boolean keyFrame, boolean isConfig) {
            this.keyFrame = keyFrame;
            this.isConfig = isConfig;
            this.data = data;
        }
    }

    /**
     * Receives runtime errors from either decode thread; when set, that thread's processFrame
     * returns false instead of rethrowing.
     */
    public interface ErrorListener {
        void onError(Exception ex);
    }
}
