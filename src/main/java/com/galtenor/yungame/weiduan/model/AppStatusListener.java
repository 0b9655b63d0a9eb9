/*
 * Callbacks for the application entering the foreground or going to the background.
 */
package com.galtenor.yungame.weiduan.model;

public interface AppStatusListener {
    void onAppFront();
    void onAppBack();
}
