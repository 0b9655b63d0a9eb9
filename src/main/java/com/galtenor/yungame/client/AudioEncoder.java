/*
 * Records PCM from a supplied AudioRecord and encodes it to mono AAC with MediaCodec, handing each
 * encoded buffer and its flags to a listener. A read thread fills codec input buffers from the
 * record, with optional gain, while an encode thread dequeues encoded output and passes copies on.
 * stop sets a volatile flag and stops the record. The read thread then releases the record and
 * counts out, and the encode thread waits for that before releasing the codec and counting out.
 * The exit count and thread fields are guarded by the encoder's monitor.
 */
package com.galtenor.yungame.client;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioEncoder
{
    /**
     * Receives each encoded buffer as a new array, with the codec's BufferInfo flags, on the
     * encode thread.
     */
    public interface EncodedFrameListener
    {
        void onEncodedFrame(byte [] frame, int flags);
    }

    /**
     * Fixed format: mono 16-bit PCM at sampleRate, encoded with this AAC profile at this bitrate
     * in bits per second.
     */
    private int aacProfile = 2;
    private int sampleRate = 44100;
    private int bitrate = 128000;
    private AudioRecord audioRecord;
    private EncodedFrameListener listener;

    private MediaCodec codec;

    /**
     * Holds 1772 16-bit samples, i.e. 3544 bytes, the same as the maxSize cap in readPcmInput, so
     * a gain read of size/2 samples fits.
     */
    private short [] audioBuffer = new short[1772];
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Both loops read this without a lock; stop sets it once, under the encoder's monitor.
     */
    private volatile boolean stopped = false;
    /**
     * Guarded by the encoder's monitor: 1 after the read thread releases the record, 2 after the
     * encode thread releases the codec.
     */
    private int exitedThreadCount = 0;

    private Thread readThread;
    private Thread encodeThread;
    /**
     * applyGain and gain are copied to locals at each read, so one buffer is scaled by one value.
     */
    private boolean applyGain = false;
    private float gain = 1.0f;



    /**
     * A null audioRecord throws. A null listener is accepted, and encoded frames are then logged
     * and dropped.
     */
    public AudioEncoder(Context context, AudioRecord audioRecord, EncodedFrameListener listener)
    {
        if (audioRecord == null)
        {
            throw new IllegalArgumentException("audioRecord is null");
        }

        this.audioRecord = audioRecord;
        this.listener = listener;
    }

    /**
     * Builds a mono AAC encoder. Creation and configuration errors are logged and rethrown as
     * RuntimeException carrying only the original text.
     */
    private void createCodec(){
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate,
                1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);

        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        }catch (Exception e){
            String error = "failed to create audio encoder:" + e.toString();
            Log.e("AudioEncoder", error);
            throw new RuntimeException("failed to create audio encoder, caused by:" + e.toString());
        }
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }catch (Exception e){
            String error = "failed to config audio encoder:" + e.toString();
            Log.e("AudioEncoder", error);
            throw new RuntimeException("failed to config audio encoder, caused by:" + e.toString());
        }
    }

    /**
     * Fills one codec input buffer with PCM from the record. It waits without limit for a free
     * input buffer, reads at most min(capacity, 3544) bytes and queues them with the current time
     * in microseconds. A negative read result returns false.
     */
    private boolean readPcmInput()
    {
        ByteBuffer buffer = null;
        int inputBufferIndex = codec.dequeueInputBuffer(-1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buffer = codec.getInputBuffer(inputBufferIndex);
        }

        boolean applyGain = this.applyGain;
        float gainValue = this.gain;

        int ret = -1;
        int maxSize = 3544;
        if (buffer != null) {
            buffer.clear();
            int size = buffer.capacity();
            if (size > maxSize) {
                size = maxSize;
            }

            Log.i("AudioEncoder", "start read AudioRecord");

            if (applyGain)
            {
                // Reads size/2 samples, e.g. 1772 for 3544 bytes, scales each into the buffer in
                // native byte order and reports count*2 bytes. A negative count skips the loop and
                // yields a negative ret.
                int count = audioRecord.read(audioBuffer, 0, size / 2);
                ByteBuffer newBuf = buffer.order(ByteOrder.nativeOrder());
                for (int i = 0; i < count; ++i) {
                    int value = (int)((audioBuffer[i] & 0xffff) * gainValue);
                    newBuf.putShort((short)(value & 0xffff));
                }
                // Rewinds after the puts; the codec takes the data from offset 0 with length ret.
                newBuf.position(0);
                ret = count * 2;
            } else {
                // Without gain, the record writes straight into the codec buffer and returns a
                // byte count.
                ret = audioRecord.read(buffer, size);
            }
        } else {
            ret = -1;
            Log.e("AudioEncoder", "readRawAudioData input is null");
        }

        if (ret < 0) {
            Log.w("AudioEncoder", "failed to read audio buffer");
            return false;
        }

        Log.i("AudioEncoder", "read " + ret + " bytes audio data");
        codec.queueInputBuffer(inputBufferIndex, 0, ret, System.currentTimeMillis() * 1000, 0);
        return true;
    }

    /**
     * Takes one encoded buffer, waiting up to 2 s. Any negative index, buffer and format changes
     * included, counts as nothing ready. The valid bytes are copied to a new array before the
     * buffer goes back to the codec, so the listener may keep them. It returns true on each path.
     */
    private boolean readEncodedOutput()
    {
        Log.i("AudioEncoder", "start read encoded audio frame");
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 2000*1000);

        if (outputBufferIndex < 0) {
            Log.i("AudioEncoder", "no encoded audio frame available");
            return true;
        }
        Log.i("AudioEncoder", "end read encoded audio frame");


        ByteBuffer outputBuffer = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outputBuffer = codec.getOutputBuffer(outputBufferIndex);
        } else {
            outputBuffer = codec.getOutputBuffers()[outputBufferIndex];
        }
        if (outputBuffer != null) {
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
            byte[] audioDataBuffer = new byte[bufferInfo.size];
            outputBuffer.get(audioDataBuffer, 0, bufferInfo.size);
            Log.i("AudioEncoder", ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0?"codec config frame size=":"audio frame size=") + bufferInfo.size);
            outputBuffer.position(bufferInfo.offset);

            if (listener != null) {
                listener.onEncodedFrame(audioDataBuffer, bufferInfo.flags);
            } else {
                Log.w("AudioEncoder", "no audio frame listener, drop audio frame");
            }
        } else {
            Log.e("AudioEncoder", "readEncodedAudioData output is null");
        }

        codec.releaseOutputBuffer(outputBufferIndex, false);
        return true;
    }

    /**
     * Stops, releases and nulls what the bitmask selects, e.g. 3 selects both. Each of the
     * record's calls is in its own try, and a later call for a resource already nulled does
     * nothing.
     */
    private void releaseResources(int resources)
    {
        //1:AudioRecord 2:MediaCodec
        if ((resources & 1) != 0 && audioRecord != null) {
            try{
                audioRecord.stop();
            } catch (Exception ignored) {

            }

            try {
                audioRecord.release();
            } catch (Exception ignored) {
            }
            audioRecord = null;
        }

        if ((resources & 2) != 0 && codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    /**
     * Runs on the read thread until stopped. On exit it releases only the record, then counts
     * itself out and wakes the encode thread. A failed read calls stop(false), so the next pass
     * exits.
     */
    private void recordLoop()
    {
        while (true) {
            if (this.stopped)
            {
                Log.i("AudioEncoder", "threadLoop start exits");
                releaseResources(1);
                Log.i("AudioEncoder", "release resources");
                synchronized(AudioEncoder.this)
                {
                    exitedThreadCount += 1;
                    AudioEncoder.this.notifyAll();
                }
                Log.i("AudioEncoder", "threadLoop end exits");
                break;
            }
            if (!readPcmInput())
            {
                Log.e("AudioEncoder", "error in read audio record");
                stop(false);
            }
        }
    }

    /**
     * Runs on the encode thread. When stopped, it waits until the read thread has counted out, so
     * the codec is not released while that thread may still queue input. It then releases the
     * codec and raises the count to 2.
     */
    private void encodeLoop()
    {
        while (true)
        {
            if (stopped)
            {
                Log.i("AudioEncoder", "start waiting for AudioRecord read thread to exit");
                // 等待record线程退出
                synchronized(AudioEncoder.this)
                {
                    while (exitedThreadCount == 0)
                    {
                        try
                        {
                            AudioEncoder.this.wait();
                        }
                        catch (InterruptedException ex)
                        {
                            //
                        }
                    }
                }
                Log.i("AudioEncoder", "end waiting for AudioRecord read thread to exit");
                Log.i("AudioEncoder", "encodeThreadLoop start exits");
                releaseResources(2);
                Log.i("AudioEncoder", "release resources");
                synchronized(AudioEncoder.this)
                {
                    exitedThreadCount += 1;
                    AudioEncoder.this.notifyAll();
                }
                Log.i("AudioEncoder", "encodeThreadLoop end exits");
                break;
            }

            if (!readEncodedOutput())
            {
                Log.e("AudioEncoder", "error in read encoded audio data frame");
                stop(false);
            }
        }
    }

    /**
     * Creates the codec if absent, starts it and then the recording, and launches each worker
     * thread only if its field is still null.
     */
    public void start()
    {
        synchronized(this)
        {
            if (codec == null) {
                createCodec();
            }

            codec.start();
            audioRecord.startRecording();

            if (readThread == null)
            {
                readThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        recordLoop();
                    }
                });
                readThread.start();
            }

            if (encodeThread == null)
            {
                encodeThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        encodeLoop();
                    }
                });
                encodeThread.start();
            }
        }
    }

    /**
     * Acts on the first call only: it stops the record at once, and with waitForThreads it blocks
     * until both threads have counted out. Worker threads pass false, since waiting there would
     * block on a count only they can raise.
     */
    public void stop(boolean waitForThreads)
    {
        synchronized(this) {
            if (stopped) {
                return;
            }

            stopped = true;
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception ignored) {
                }
            }

            // Before start has started the threads, or when it failed, no thread counts out: the
            // record and the codec are released here.
            if (readThread == null) {
                releaseResources(3);
                return;
            }

            if (!waitForThreads) {
                return;
            }

            // Interrupts are ignored and the wait resumes.
            while (exitedThreadCount < 2) {
                try {
                    this.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

}
