/*
 * Common decoder contract: start, stop, queue compressed frames with a key flag, and report the
 * mime.
 */
package com.galtenor.yungame.client;

public abstract class MediaDecoder {
        public abstract void start();
        public abstract void stop();
        public abstract void queueFrame(byte[] data,boolean keyFrame);
        public abstract String getMime();
}
