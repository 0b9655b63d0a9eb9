/*
 * Names the message kinds of an encoder exchange and maps an integer code back to one of them
 * through fromValue.
 */
package com.galtenor.yungame.weiduan.beans.game;

/**
 * 编码消息 定义
 *
 */
public enum EncodeMessageType {
    //创建编码调用
    Create(1),
    //销毁编码器调用
    Destroy(2),
    //外部主动控制
    Control(3),
    //输入视频图像数据,编码
    Encode(4),
    //无效
    none(0);

    EncodeMessageType(int v) {

    }

    /**
     * Codes 1 to 4 give Create, Destroy, Control and Encode; any other code, including 0 and 5,
     * gives none rather than null.
     */
    public static EncodeMessageType fromValue(int value){

        switch (value){
            case 1:
                return Create;
            case 2:
                return Destroy;
            case 3:
                return Control;
            case 4:
                return Encode;
            default:
                return none;
        }
    }

}
