package com.galtenor.yungame.client;

class VideoActivityErrorRunnable implements Runnable
{
    final VideoActivityErrorHandler handler;

    VideoActivityErrorRunnable(VideoActivityErrorHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        VideoActivity activity = handler.activity;
        // connectionSeq is read when this runs, not when the error was reported.
        activity.destroyConnection(activity.connectionSeq);
    }
}
