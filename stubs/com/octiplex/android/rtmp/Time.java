/* Part of the RTMP publisher replacement in stubs/: the clock that stamps the published messages, in ms. */
package com.octiplex.android.rtmp;

public interface Time {
    long getCurrentTimestamp();
}
