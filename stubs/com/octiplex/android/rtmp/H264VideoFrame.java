/*
 * Part of the RTMP publisher replacement in stubs/: one H.264 access unit in Annex-B form; the header is the
 * codec config (SPS and PPS).
 */
package com.octiplex.android.rtmp;

public interface H264VideoFrame {
    boolean isHeader();

    boolean isKeyframe();

    byte[] getData();

    long getTimestamp();
}
