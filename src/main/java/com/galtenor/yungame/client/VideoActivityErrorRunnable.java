package com.galtenor.yungame.client;

class VideoActivityErrorRunnable implements Runnable
{
    final VideoActivityErrorHandler handler;
    final int seq;

    VideoActivityErrorRunnable(VideoActivityErrorHandler handler, int seq)
    {
        this.handler = handler;
        this.seq = seq;
    }

    @Override
    public void run()
    {
        VideoActivity activity = handler.activity;
        // The connection of the error, taken when it was reported: a newer one stays.
        activity.destroyConnection(seq);
    }
}
