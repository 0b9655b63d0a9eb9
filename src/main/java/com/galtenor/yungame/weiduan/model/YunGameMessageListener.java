package com.galtenor.yungame.weiduan.model;

import android.content.Intent;

/**
 * 通信消息的回调
 */
public interface YunGameMessageListener {
    /**
     * 云游戏消息的回调
     * @param intent 保存了相关数据的intent
     */
    void onYunGameMessageChange(Intent intent);

    /**
     * 自定义消息的回调
     * @param message 广播中content字段的内容
     */
    void onCustomizeMessageChange(String message);
}
