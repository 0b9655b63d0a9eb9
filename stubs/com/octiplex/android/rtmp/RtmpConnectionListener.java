/* Part of the RTMP publisher replacement in stubs/ (the original library isn't served by any registry). */
package com.octiplex.android.rtmp;

import java.io.IOException;

public interface RtmpConnectionListener {
    void onConnected();

    void onReadyToPublish();

    void onConnectionError(IOException e);
}
