/*
 * Records a surface event: a SurfaceHolder, a width and height, and a status integer, all set once
 * by one of four constructors, with no setters afterwards.
 */
package com.galtenor.yungame.weiduan.beans.game;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

public class SurfaceBeans {

    private SurfaceHolder surfaceHolder;
    private int width;
    private int height;
    private int surfaceStatus;


    public SurfaceBeans(SurfaceHolder surfaceHolder, int width, int height, int surfaceStatus) {
        this.surfaceHolder = surfaceHolder;
        this.width = width;
        this.height = height;
        this.surfaceStatus = surfaceStatus;
    }

    /**
     * Without size arguments width and height stay 0, so getWidth and getHeight return 0 for
     * objects built this way; the same holds for the two-argument texture constructor.
     */
    public SurfaceBeans(SurfaceHolder surfaceHolder,int surfaceStatus) {
        this.surfaceHolder = surfaceHolder;
        this.surfaceStatus = surfaceStatus;
    }

    public SurfaceBeans(SurfaceTexture surfaceTexture, int width, int height, int surfaceStatus) {
        this.width = width;
        this.height = height;
        this.surfaceStatus = surfaceStatus;
    }

    public SurfaceBeans(SurfaceTexture surfaceTexture, int surfaceStatus) {
        this.surfaceStatus = surfaceStatus;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSurfaceStatus() {
        return surfaceStatus;
    }

    @Override
    public String toString() {
        // The labels carry an m prefix that the field names lack; the holder prints through its
        // own toString.
        return "SurfaceBeans{" +
                "mSurfaceHolder=" + surfaceHolder +
                ", mWidth=" + width +
                ", mHeight=" + height +
                ", mSurfaceStatus=" + surfaceStatus +
                '}';
    }
}
