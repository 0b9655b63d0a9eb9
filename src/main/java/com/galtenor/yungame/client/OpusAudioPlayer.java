/*
 * Plays a stream of Opus packets as 48 kHz PCM audio through an AudioTrack. queueFrame appends
 * packets to a shared list, guarded by the list's own monitor, and sheds a backlog once it reaches
 * ten. A decode thread started by start() takes the head packet, decodes it into one 20 ms PCM
 * buffer, writes it to the track and only then removes it. stop() sets a flag that the loop polls;
 * the loop then releases the decoder and track on its own thread and signals exitCount so a
 * waiting stopPlayer(true) can return.
 */
package com.galtenor.yungame.client;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.score.rahasak.utils.OpusDecoder;

import java.util.ArrayList;
import java.util.List;

public class OpusAudioPlayer extends MediaDecoder {

    private static final String TAG = "OpusAudioPlayer";
    private final int sampleRate;
    private final int channelConfig;
    private final int channelCount;
    private final String mimeType;
    private final int frameSize;
    private final int frameSamples;

    static class AudioFrame {
        public byte[] data;
        public boolean keyFrame;

        public AudioFrame(byte[] data, boolean keyFrame) {
            this.data = data;
            this.keyFrame = keyFrame;
        }
    }

    private final List<AudioFrame> frameList = new ArrayList<>();

    private Thread decodeThread;
    private OpusDecoder decoder;
    private boolean stopRequested = false;

    private AudioTrack audioTrack;
    private int exitCount = 0;
    private boolean started = false;

    public OpusAudioPlayer(Context context, String mime, int sampleRate, int channelConfig, int channelCount) {

        if (!TextUtils.equals(mime, MediaFormat.MIMETYPE_AUDIO_OPUS)) {
            throw new IllegalArgumentException("invalid mime:" + mime);
        }

        if (sampleRate != 48000) {
            throw new IllegalArgumentException("Audio sample rate " + sampleRate + " not supported");
        }

        if (channelCount != 2) {
            throw new IllegalArgumentException(
                        "Audio format " + channelCount + " not supported");
        }

        this.mimeType = mime;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.channelCount = channelCount;
        // For a stereo config this is 48000 * 2 * 2 / 50 = 3840 bytes, one 20 ms frame. A mono
        // config gives 1920. Any other config makes getChannelCount throw, so construction fails.
        this.frameSize = sampleRate * getChannelCount(channelConfig) * 2 / 50; //50 frames / second

        //each sample take 2byte (16bit per channel)
        this.frameSamples = frameSize / (getChannelCount(this.channelConfig) * 2);
    }

    @Override
    public String getMime() {
        return this.mimeType;
    }

    @Override
    public void start() {
        // Guards started, the track and thread setup, and the exitCount wait in stopPlayer. start
        // succeeds only once per instance; a later call throws even after stop.
        synchronized (this) {
            if (started) {
                throw new IllegalStateException("call start multiple times");
            }
            started = true;

            if (audioTrack == null) {
                int minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate,
								this.channelConfig, this.channelCount);
                Log.i(TAG, "minBufferSize=" + minBufferSize);

                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				this.sampleRate, this.channelConfig, this.channelCount,
				minBufferSize, AudioTrack.MODE_STREAM);
            }

            audioTrack.play();

            if (decoder == null) {
                initDecoder();
            }

            // The decode thread owns the decoder and track from here on and releases both when it
            // exits.
            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runDecodeLoop();
                }
            });

            decodeThread.start();
        }
    }


    @Override
    public void stop() {
        // Passing false only flags the stop and returns. The resources are released later, by the
        // decode thread.
        stopPlayer(false);
    }

    @Override
    public void queueFrame(byte[] frameData, boolean keyFrame) {
        AudioFrame frame = new AudioFrame(frameData, keyFrame);

        synchronized (frameList) {
            frameList.add(frame);
            // Wakes a decode thread parked in peekFrame's 50 ms wait.
            frameList.notifyAll();

            //check and drop stale audio frames if needed
            if (frameList.size() >= 10) {
                Log.w(TAG, "mAudioFrameList has " + frameList.size() + " pending frames");
                boolean dropped = true;
                int droppedCount = 0;

                // The head stays: the decode thread may hold it and removes it once played.
                while (frameList.size() >= 10 && dropped) {
                    dropped = false;

                    // Each pass removes the first non-key frame after the head. With ten frames
                    // and none of them key frames, a single pass brings the size to nine and the
                    // loop ends. If every frame after the head is a key frame, nothing is removed
                    // and the list stays at ten or more.
                    for (int i = 1; i < frameList.size(); i++) {
                        if (!frameList.get(i).keyFrame) {
                            frameList.remove(i);
                            droppedCount++;
                            dropped = true;
                            break;
                        }
                    }
                }

                Log.w(TAG, "dropped " + droppedCount + " stale audio frames");
            }
        }
    }

    private void stopPlayer(boolean waitDecodeThreadExit) {

        synchronized (this) {
            // Before start there is no thread or track, so stopping does nothing.
            if (!started) {
                return;
            }

            if (!stopRequested) {
                stopRequested = true;

                if (audioTrack != null) {
                    try {
                        // Stopping the track lets a blocked write in writeToTrack return, so the
                        // decode thread can reach its stopRequested check.
                        audioTrack.stop();
                    } catch (Exception e) {
                    }
                }
            }

            if (!waitDecodeThreadExit) {
                return;
            }

            // exitCount only changes when the decode thread exits. An interrupt is logged and the
            // wait resumes, so this returns only after that exit.
            while (exitCount < 1) {
                try {
                    Log.d(TAG, "start wait");
                    wait();
                    Log.d(TAG, "end wait");
                } catch (InterruptedException e1) {
                    Log.e(TAG, "destroy wait time out");
                }
            }
        }
    }

    private static int getChannelCount(int channelConfig) {
        int channelCount;

        if (channelConfig == AudioFormat.CHANNEL_OUT_MONO) {
            channelCount = 1;
        } else if (channelConfig == AudioFormat.CHANNEL_OUT_STEREO) {
            channelCount = 2;
        } else {
            throw new IllegalArgumentException("invalid channel config:" + channelConfig);
        }

        return channelCount;
    }

    private void initDecoder() {
        this.decoder = new OpusDecoder();
        decoder.init(sampleRate, getChannelCount(channelConfig));
    }

    // may block inside AudioTrack.write()
    private boolean writeToTrack(byte[] buffer, int size) {
        int written;

        if (audioTrack == null) {
            Log.w(TAG, "No AudioTrack, drop data");
            return false;
        }

        // Repeats blocking writes, each from where the last one ended, until the track has taken
        // all bytes; a negative result, or none taken (a stopped track), aborts and drops the rest.
        int offset = 0;
        while (size != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                written = audioTrack.write(buffer, offset, size, AudioTrack.WRITE_BLOCKING);
            } else {
                written = audioTrack.write(buffer, offset, size);
            }

            if (written <= 0) {
                Log.w(TAG, "failed to write AudioTrack:" + written);
                return false;
            }

            offset += written;
            size -= written;
        }
        return true;
    }

    /**
     * Returns the head frame without removing it. On an empty list it waits at most 50 ms and
     * returns null if nothing arrives in that time.
     */
    private AudioFrame peekFrame() {
        synchronized (frameList) {
            if (frameList.size() == 0) {
                try {
                    frameList.wait(50);
                } catch (InterruptedException e) {
                }
            }

            if (frameList.size() == 0) {
                return null;
            }
            return frameList.get(0);
        }
    }

    private void removeFirstFrame() {
        synchronized (frameList) {
            if (frameList.size() == 0) {
                Log.w(TAG, "call removeFirstFrame while mAudioFrameList is empty");
                return;
            }
            frameList.remove(0);
        }
    }

    private boolean decodeNextFrame() {
        // A null frame returns true straight away. The loop therefore rechecks stopRequested at
        // least every 50 ms while idle.
        AudioFrame frame = peekFrame();

        if (frame == null) {
            return true;
        }

        byte[] pcmout = new byte[frameSize];
        // A decode count other than frameSamples is only logged. The full frameSize buffer is
        // still written, with any unfilled part left as zeros.
        int decoded = decoder.decode(frame.data, pcmout, frameSamples);
        if (decoded != frameSamples) {
            Log.e(TAG, "OpusDecoder.decode() return " + decoded);
        }

        writeToTrack(pcmout, frameSize);
        // The frame is removed only after its write finishes. This is why queueFrame never drops
        // index 0.
        removeFirstFrame();
        return true;
    }

    private void runDecodeLoop() {

        Log.i(TAG, "decodeThreadLoop start");
        // Runs at audio priority so blocking track writes keep pace with playback.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        while (true) {
            if (stopRequested) {
                Log.i(TAG, "decodeThreadLoop start exits");
                // Release happens on this thread, which is the only one that uses the decoder and
                // track while running. This avoids freeing them during an in-flight write.
                releaseResources();
                Log.i(TAG, "release resources");
                {
                    synchronized (this) {
                        exitCount += 1;
                        // Wakes stopPlayer(true), which waits on this same monitor until exitCount
                        // reaches 1.
                        notifyAll();
                    }
                }
                Log.i(TAG, "decodeThreadLoop end exits");
                break;
            }

            if (!decodeNextFrame()) {
                Log.e(TAG, "error in decode audio frame");
                // This path is never taken, because decodeNextFrame always returns true.
                stopPlayer(false);
            }
        }

        Log.i(TAG, "decodeThreadLoop exit");
    }

    /**
     * Exceptions from close, stop and release are ignored, so each remaining step still runs. The
     * fields are nulled afterwards, so writeToTrack drops data instead of touching a released
     * track.
     */
    private void releaseResources() {
        if (this.decoder != null) {
            try {
                decoder.close();
            } catch (Exception e) {
            }
            this.decoder = null;
        }

        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (Exception e) {
            }

            try {
                audioTrack.release();
            } catch (Exception e) {
            }

            this.audioTrack = null;
        }
    }
}
