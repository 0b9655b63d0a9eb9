/*
 * Names the message kinds of a decoder exchange and maps an incoming integer code back to one of
 * them through fromValue.
 */
package com.galtenor.yungame.weiduan.beans.game;

/**
 * 解码消息 定义
 *
 */
public enum DecodeMessageType {
    //创建解码器调用
    Create(1),
    //销毁解码器调用
    Destroy(2),
    //外部主动控制
    Control(3),
    //输入编码数据，解码
    Decode(4),
    //返回解码后的图像数据
    VideoFrame(5),
    //无效
    none(0);

    DecodeMessageType(int v) {

    }

    /**
     * Codes 1 to 5 give Create through VideoFrame; 0, negatives and any code above 5 all fall to
     * none, so a caller never gets null.
     */
    public static DecodeMessageType fromValue(int value){

        switch (value){
            case 1:
                return Create;

            case 2:
                return Destroy;
            case 3:
                return Control;
            case 4:
                return Decode;
            case 5:
                return VideoFrame;
            default:
                return none;
        }
    }

}
