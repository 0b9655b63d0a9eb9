/*
 * Plays an AAC stream: callers push compressed frames into a shared list, a decode thread feeds
 * the list's head into a MediaCodec AAC decoder, and an output thread drains the decoded PCM into
 * a streaming AudioTrack. start builds the track and the codec and launches both threads once.
 * stop sets a volatile flag, stops the track and waits for both threads to count out. On shutdown
 * the decode thread counts out first; the output thread then releases the codec and the track and
 * counts out, so the codec is freed only after feeding has ended. The frame list is guarded by its
 * own monitor, and the start state and exit count by the decoder's monitor.
 */
package com.galtenor.yungame.client;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioDecoder extends MediaDecoder {

    /**
     * Holds one compressed frame as it was queued; the decode thread copies its data into a codec
     * input buffer and removes it from the list only after queuing it.
     */
    static class AudioFrame
    {
        public byte[] data;

        public boolean keyFrame;

        /**
         * Arrival time in milliseconds, taken at construction. decodeInputFrame multiplies it by
         * 1000 to give the codec a presentation time in microseconds, e.g. 1,700 ms becomes
         * 1,700,000 µs.
         */
        public long timestampMs;

        public AudioFrame(byte[] data, boolean keyFrame)
        {
            this.data = data;
            this.keyFrame = keyFrame;
            this.timestampMs = System.currentTimeMillis();
        }
    }

    private String mimeType;
    private int sampleRate;
    private int channelConfig;
    private int pcmEncoding;

    /**
     * Kept for audio/aac-eld; the constructor replaces it with the LC profile constant for
     * audio/aac-lc, and configureCodec passes it as KEY_AAC_PROFILE.
     */
    private int aacProfile = 39;
    private AudioTrack audioTrack;
    private MediaCodec codec;

    /**
     * Reused by every dequeueOutputBuffer call; only the output thread touches it.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Filled only in start, and only below Lollipop, where outputBuffers is also refreshed on
     * INFO_OUTPUT_BUFFERS_CHANGED. On Lollipop and later both stay null and each buffer is fetched
     * by index.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * Both loops read this without a lock at the top of each pass; stopAndDrain sets it once,
     * under the decoder's monitor.
     */
    private volatile boolean stopping = false;
    /**
     * Guarded by the decoder's monitor: 1 after the decode thread exits, 2 after the output thread
     * has released the codec and the track; stopAndDrain(true) waits for 2.
     */
    private int exitedThreadCount = 0;
    /**
     * Guarded by the decoder's monitor and set at the top of start, so stopAndDrain can tell a
     * decoder that was never started from one whose start failed midway.
     */
    private boolean started = false;

    /**
     * Pending compressed frames in arrival order, guarded by the list's own monitor: queueFrame
     * appends and trims, and the decode thread peeks at index 0 and removes it once queued.
     */
    private final List<AudioFrame> frameList = new ArrayList<AudioFrame>();
    private Thread outputThread;
    private Thread decodeThread;

    /**
     * Accepts only audio/aac-eld and audio/aac-lc; any other mime, null included, throws.
     * sampleRate, channelConfig and pcmEncoding feed both the AudioTrack and the codec format.
     */
    public AudioDecoder(Context context, String mime, int sampleRate, int channelConfig, int pcmEncoding)
    {
        if (!"audio/aac-eld".equals(mime) && !"audio/aac-lc".equals(mime)) {
            throw new IllegalArgumentException("invalid mime:" + mime);
        }

        this.mimeType = mime;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.pcmEncoding = pcmEncoding;
        if("audio/aac-lc".equals(mime)){
            aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        }

    }

    /**
     * Sets stopping and stops the track only on the first call, and does nothing before start.
     * With waitForExit it blocks until both worker threads have counted themselves out, so the
     * worker threads must call it only with false.
     */
    private void stopAndDrain(boolean waitForExit)
    {
        synchronized(this) {
            // Not started yet
            if (!started) {
                return;
            }

            if (!stopping) {
                stopping = true;

                if (audioTrack != null) {
                    try {
                        audioTrack.stop();
                    } catch (Exception ignored) {
                    }
                }
            }

            // When start failed before its threads ran, none counts out: the codec and the
            // track are released here.
            if (outputThread == null) {
                releaseCodecAndTrack();
                return;
            }

            if (!waitForExit) {
                return;
            }

            // Interrupts are logged and the wait resumes, so this returns only once both threads
            // have counted out.
            while (exitedThreadCount < 2) {
                try {
                    Log.d("AudioDecoder", "start wait");
                    this.wait();
                    Log.d("AudioDecoder", "end wait");
                } catch (InterruptedException ex) {
                    Log.e("AudioDecoder", "destroy wait timeout");
                }
            }
        }
    }

    /**
     * Maps the AudioTrack output mask to a codec channel count: mono gives 1 and stereo gives 2.
     * Any other mask throws, which makes start fail after the track is already playing.
     */
    private static int channelCountFromConfig(int cfg)
    {
        if (cfg == AudioFormat.CHANNEL_OUT_MONO)
        {
            return 1;
        }

        if (cfg == AudioFormat.CHANNEL_OUT_STEREO)
        {
            return 2;
        }

        throw new IllegalArgumentException("invalid channel config:" + cfg);
    }

    private void configureCodec()
    {
        // The format uses the generic AAC mime; the requested mime only picks aacProfile.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCountFromConfig(channelConfig));
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, pcmEncoding);
        try {
            // Failures in creation and configuration are logged and rethrown as RuntimeException,
            // carrying only the original exception's text.
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        }catch (Exception e){
            String error = "failed to create audio decoder:" + e.toString();
            Log.e("AudioDecoder", error);
            throw new RuntimeException("failed to create audio decoder, caused by:" + e.toString());
        }
        try {
            // No surface, no crypto and flags 0, so the codec is set up as a decoder whose output
            // buffers drainOutputBuffer reads.
            codec.configure(format, null, null, 0);
        }catch (Exception e){
            String error = "failed to config audio decoder:" + e.toString();
            Log.e("AudioDecoder", error);
            throw new RuntimeException("failed to config audio decoder, caused by:" + e.toString());
        }
    }

    /**
     * Writes size bytes from the buffer to the track, looping until that many have been written.
     * Returns false on a negative write result or when there is no track, and drainOutputBuffer
     * then reports failure.
     */
    private boolean writeToAudioTrack(ByteBuffer buffer, int size)
    {
        if (audioTrack != null)
        {
            int k = size;
            // k counts the bytes still owed, e.g. size 4096 with a first write of 2048 leaves 2048
            // for the next pass.
            while(k != 0)
            {
                int ret;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ret = audioTrack.write(buffer, k, AudioTrack.WRITE_BLOCKING);
                } else {
                    // Below Lollipop the ByteBuffer overload is not used: the remaining bytes are
                    // copied into a new array and written from it.
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);
                    ret = audioTrack.write(data, 0, k);
                }
                // AudioTrack reports errors as negative codes, and any such result aborts the
                // write.
                if (ret < 0)
                {
                    Log.w("AudioDecoder", "failed to write AudioTrack:" + ret);
                    return false;
                }
                k -= ret;
            }

            return true;
        }

        Log.w("AudioDecoder", "No AudioTrack, drop data");

        return false;
    }

    /**
     * Peeks at the head frame without removing it, waiting at most 50 ms when the list is empty.
     * Returns null if the list is still empty, so the decode loop gets back control to check the
     * stop flag.
     */
    private AudioFrame pollFrame()
    {
        synchronized (frameList)
        {
            if (frameList.size() == 0)
            {
                try
                {
                    // queueFrame's notifyAll wakes this early; an interrupt just ends the wait.
                    frameList.wait(50);
                }
                catch (InterruptedException subEx)
                {
                    //
                }
            }

            if (frameList.size() == 0)
            {
                return null;
            }

            return frameList.get(0);
        }
    }

    /**
     * Removes the head after it has been queued to the codec; on an empty list it only logs.
     */
    private void removeFirstFrame()
    {
        synchronized (frameList)
        {
            if (frameList.size() == 0)
            {
                Log.w("AudioDecoder", "call removeFirstFrame while mAudioFrameList is empty");
                return;
            }
            frameList.remove(0);
        }
    }

    /**
     * Moves one pending frame into the codec. With no frame or no free input buffer it returns
     * without removing anything, so the same head is tried again on the next pass; it returns true
     * on each path.
     */
    private boolean decodeInputFrame()
    {
        AudioFrame frame = pollFrame();
        if (frame == null)
        {
            return true;
        }

        // Waits up to 50 ms (50,000 µs) for a free input buffer.
        int index = codec.dequeueInputBuffer(50 * 1000);
        if (index < 0)
        {
            return true;
        }

        ByteBuffer inputBuffer = null;
        // Uses the array cached in start when present; otherwise it fetches the buffer by index
        // from the codec.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (inputBuffers != null)
            {
                inputBuffer = inputBuffers[index];
            }
            else
            {
                inputBuffer = codec.getInputBuffer(index);
            }
        } else {
            if (inputBuffers != null)
            {
                inputBuffer = inputBuffers[index];
            }
            else
            {
                ByteBuffer[] buffers = codec.getInputBuffers();
                inputBuffer = buffers[index];
            }
        }

        //覆盖buffer
        if (inputBuffer != null)
        {
            inputBuffer.clear();

            // A frame at least as large as the buffer is logged and cut to the buffer's capacity.
            int length = inputBuffer.capacity();
            if (length <= frame.data.length)
            {
                Log.w("AudioDecoder", "input buffer=" + length + " bytes, audioFrame=" + frame.data.length + " bytes");
            }
            else
            {
                length = frame.data.length;
            }

            inputBuffer.put(frame.data, 0, length);
        }

        // The size is the buffer's position after the copy, i.e. the bytes written. A frame queued
        // with keyFrame set goes in flagged BUFFER_FLAG_CODEC_CONFIG.
        codec.queueInputBuffer(index, 0, inputBuffer != null ? inputBuffer.position() : frame.data.length, frame.timestampMs * 1000, frame.keyFrame ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);

        // queueFrame never removes index 0, so the head removed here is still the frame that
        // pollFrame returned.
        removeFirstFrame();
        return true;
    }

    /**
     * Runs on the decode thread at audio priority until it sees stopping. It then counts itself
     * out first and wakes the output thread, which waits for that count before releasing the
     * codec.
     */
    private void decodeLoop()
    {
        Log.i("AudioDecoder", "decodeThreadLoop start");

        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        while (true)
        {
            if (stopping)
            {
                Log.i("AudioDecoder", "decodeThreadLoop start exits");
                synchronized (this)
                {
                    exitedThreadCount++;
                    this.notifyAll();
                }
                Log.i("AudioDecoder", "decodeThreadLoop end exits");
                break;
            }

            if (!decodeInputFrame())
            {
                Log.e("AudioDecoder", "error in decode audio frame");
                this.stopAndDrain(false);
            }
        }

        Log.i("AudioDecoder", "decodeThreadLoop exit");
    }

    /**
     * Stops and releases the codec and the track, each call in its own try so one failure does not
     * skip the rest. The fields are nulled, so a later call does nothing. Runs on the output
     * thread at exit, or in stopAndDrain when no threads were started.
     */
    private void releaseCodecAndTrack() {
        if (codec != null)
        {
            try
            {
                codec.stop();
            } catch (Exception ignored) {
            }

            try
            {
                codec.release();
            } catch (Exception ignored) {
            }

            codec = null;
        }

        if (audioTrack != null)
        {
            try
            {
                audioTrack.stop();
            } catch (Exception ignored) {
            }
            try {
                audioTrack.release();
            } catch (Exception ignored) {
            }

            audioTrack = null;
        }
    }

    /**
     * Takes one decoded buffer from the codec, waiting up to 50 ms, and writes its valid bytes to
     * the track. A timeout, a buffer change or a format change returns true so the loop tries
     * again. Any other negative index, or a failed track write, returns false, and outputLoop then
     * begins shutdown.
     */
    private boolean drainOutputBuffer()
    {
        int index = codec.dequeueOutputBuffer(bufferInfo, 50 * 1000);

        if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
        {
            return true;
        }
        else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
            Log.i("AudioDecoder", "output buffer changed");
            // Output buffers are cached only below Lollipop, so the array needs refreshing only
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // nothing to do
            }else{
                outputBuffers = codec.getOutputBuffers();
            }

            return true;
        }
        else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            Log.i("AudioDecoder", "output format changed");
            return true;
        }
        else if (index < 0)
        {
            Log.w("AudioDecoder", "unexpected result from decoder.dequeueOutputBuffer:" + index);
            return false;
        }
        else {
            ByteBuffer buf = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (outputBuffers != null)
                {
                    buf = outputBuffers[index];
                }
                else
                {
                    buf = codec.getOutputBuffer(index);
                }
            }else{
                if (outputBuffers != null)
                {
                    buf = outputBuffers[index];
                }
                else
                {
                    ByteBuffer[] buffers = codec.getOutputBuffers();
                    buf = buffers[index];
                }
            }

            if (buf != null)
            {
                // 设置buf的offset和size
                buf.position(bufferInfo.offset);
                // Position and limit frame exactly the decoded bytes, e.g. offset 0 and size 4096
                // give the range 0 to 4096.
                buf.limit(bufferInfo.offset + bufferInfo.size);
                if (!writeToAudioTrack(buf, bufferInfo.size)) {
                    return false;
                }
            }

            // Returned to the codec without rendering, since the PCM goes to the track and not to
            // a surface.
            codec.releaseOutputBuffer(index, false);
            return true;
        }
    }

    /**
     * Runs on the output thread at audio priority. Once it sees stopping, it waits for the decode
     * thread's count, since that thread may still use the codec's input side. It then releases the
     * codec and the track and raises the count to 2, which wakes stop().
     */
    private void outputLoop()
    {
        Log.i("AudioDecoder", "outputThreadLoop start");

        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        while (true)
        {
            if (stopping)
            {
                Log.i("AudioDecoder", "start waiting for decodeThreadLoop to exit");
                synchronized (this)
                {
                    while (exitedThreadCount == 0)
                    {
                        try
                        {
                            this.wait();
                        }
                        catch (InterruptedException ex)
                        {
                            //
                        }
                    }
                }
                Log.i("AudioDecoder", "end waiting for decodeThreadLoop to exit");

                Log.i("AudioDecoder", "outputThreadLoop start exits");
                releaseCodecAndTrack();
                Log.i("AudioDecoder", "release resources");
                synchronized (this)
                {
                    exitedThreadCount++;
                    this.notifyAll();
                }
                Log.i("AudioDecoder", "outputThreadLoop end exits");
                break;
            }

            if (!drainOutputBuffer())
            {
                Log.e("AudioDecoder", "error in output audio data frame");
                this.stopAndDrain(false);
            }
        }

        Log.i("AudioDecoder","outputThreadLoop exit");
    }

    @Override
    public String getMime(){
        return mimeType;
    }

    /**
     * Runs once; a second call throws. started is set first, so if building the track or the codec
     * throws, stopAndDrain still finds the decoder started with no threads and releases what was
     * made.
     */
    @Override
    public void start(){
        synchronized(this)
        {
            if (started)
            {
                throw new IllegalStateException("call start multiple times");
            }

            started = true;

            if (audioTrack == null) {
                // The track's buffer is the platform minimum for this rate, channel mask and
                // encoding.
                int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, pcmEncoding);
                Log.i("AudioDecoder", "minBufferSize=" + minBufferSize);

                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, pcmEncoding, minBufferSize, AudioTrack.MODE_STREAM);
            }

            audioTrack.play();

            if (codec == null) {
                configureCodec();
            }

            codec.start();

            // Below Lollipop the codec's buffer arrays are fetched once, after codec.start, and
            // then used by index.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
            }

            // The output thread starts before the decode thread. outputThread is set before either
            // thread runs, which tells stopAndDrain that the threads now own the release.
            outputThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    outputLoop();
                }
            });

            outputThread.start();

            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    decodeLoop();
                }
            });

            decodeThread.start();
        }
    }

    /**
     * Blocks until both threads have counted out. Before start it returns at once; after an
     * earlier stop it returns as soon as it sees the count already at 2.
     */
    @Override
    public void stop() {
        stopAndDrain(true);
    }

    /**
     * Appends a frame and wakes the decode thread; once 3 or more frames are pending, it trims the
     * backlog.
     */
    @Override
    public void queueFrame(byte[] data,boolean keyFrame) {
        AudioFrame frame = new AudioFrame(data, keyFrame);
        synchronized (frameList)
        {
            frameList.add(frame);
            frameList.notifyAll();

            if (frameList.size() >= 3)
            {
                Log.w("AudioDecoder", "mAudioFrameList has " + frameList.size() + " pending frames");

                // Drop flagless frames, one at a time, until fewer than 3 are pending. The head
                // stays: the decode thread may hold it and removes it once queued.
                int _count = 0;
                boolean is0_found = true;
                // E.g. with [head, B, C] and B and C flagless, B is dropped and the list stops at
                // 2. With [head, K1, K2] and both keyFrame set, nothing is dropped, the loop ends
                // and 3 stay pending.
                while (frameList.size() >= 3 && is0_found)
                {
                    is0_found = false;
                    for (int i = 1; i < frameList.size(); ++i)
                    {
                        AudioFrame f = frameList.get(i);
                        if (!f.keyFrame)
                        {
                            frameList.remove(i);
                            is0_found = true;
                            _count++;
                            break;
                        }
                    }
                }
                Log.w("AudioDecoder", "dropped " + _count + " stale audio frames");
            }
        }
    }
}
