/*
 * Replacement for the JNI Opus decoder wrapper (not served by any registry): hands the decoding on to
 * Concentus, a pure-Java port of libopus. PCM comes out as 16-bit little-endian interleaved samples.
 */
package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusException;

public class OpusDecoder {
    private io.github.jaredmdobson.concentus.OpusDecoder decoder;

    public void init(int sampleRate, int channels) {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
        } catch (OpusException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Decodes one packet into pcmOut; returns the samples per channel, or a negative Opus error code. */
    public int decode(byte[] in, byte[] pcmOut, int frames) {
        try {
            return decoder.decode(in, 0, in.length, pcmOut, 0, frames, false);
        } catch (OpusException e) {
            // Every Concentus failure comes back here as -1, whereas libopus itself reports the
            // specific negative error code.
            return -1;
        }
    }

    public void close() {
        decoder = null;
    }
}
