/*
 * Handles video decoder errors: it logs each one and, only while the activity is connected, posts
 * a VideoActivityErrorRunnable carrying the connection sequence read at report time to the
 * activity's handler.
 */
package com.galtenor.yungame.client;

import android.util.Log;

class VideoActivityErrorHandler implements VideoDecoder.ErrorListener
{
    final VideoActivity activity;

    VideoActivityErrorHandler(VideoActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onError(Exception e)
    {
        Log.e(VideoActivity.TAG, "VideoDecoder.FatalErrorHandler.onError(), mHasSession=" + activity.connected, e);
        if (!activity.connected)
        {
            return;
        }

        activity.mHandler.post(new VideoActivityErrorRunnable(this, activity.connectionSeq));
    }
}
