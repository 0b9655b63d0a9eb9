/*
 * Turns a server JSON response into stream endpoint and display settings: address, port,
 * directory, tokens, resolution, density, delay, port status, model and bitrate offset. fromJson
 * reads the values in a fixed order, and they are exposed through getters and setters. toString
 * prints every field except the model and the bitrate offset.
 */
package com.galtenor.yungame.weiduan.beans.config;

import org.json.JSONException;
import org.json.JSONObject;

public class YunGame {
    private String ip;
    private int port;
    private String dir;
    private String wanIp;
    private String newToken;
    private int dirId;
    private int height;
    private int width;
    private int dpi;
    private int delay;
    /**
     * Explicit defaults of 0, the same as Java's own, kept when the matching key is missing from
     * the response.
     */
    private int portStatusNew = 0;
    private String cloudModel;
    private int bitrateOffset = 0;

    /**
     * 服务器指定机型流参数、分辨率等 相关参数
     * 返回的新的分辨率，流参数
     */
    public static YunGame fromJson(String result) {
        YunGame yunGame = new YunGame();
        try {
            // Keys are read one after another, so the first missing or mistyped key stops parsing.
            // If wanIp is absent, ip, port and dir are filled, while wanIp and every later field
            // keep their defaults of null or 0.
            JSONObject jsonObject = new JSONObject(result);
            yunGame.setIp(jsonObject.getString("ip"));
            yunGame.setPort(jsonObject.getInt("port"));
            yunGame.setDir(jsonObject.getString("dir"));
            yunGame.setWanIp(jsonObject.getString("wanIp"));
            yunGame.setNewToken(jsonObject.getString("newToken"));
            // The JSON names differ from the field names here: dirid feeds dirId, and pre_time
            // feeds delay.
            yunGame.setDirId(jsonObject.getInt("dirid"));
            yunGame.setHeight(jsonObject.getInt("height"));
            yunGame.setWidth(jsonObject.getInt("width"));
            yunGame.setDpi(jsonObject.getInt("dpi"));
            yunGame.setDelay(jsonObject.getInt("pre_time"));
            // port_status_new, cloud_model and bitrate_offset are read last, so they are the first
            // values lost when any earlier key fails.
            yunGame.setPortStatusNew(jsonObject.getInt("port_status_new"));
            yunGame.setCloudModel(jsonObject.getString("cloud_model"));
            yunGame.setBitrateOffset(jsonObject.getInt("bitrate_offset"));
        } catch (JSONException e) {
            // The error is printed and the object built so far is returned. Callers get no
            // exception for malformed or incomplete JSON and must judge the result from its
            // fields.
            e.printStackTrace();
        }
        return yunGame;
    }

    public String getCloudModel() {
        return cloudModel;
    }

    public void setCloudModel(String cloudModel) {
        this.cloudModel = cloudModel;
    }

    public int getBitrateOffset() {
        return bitrateOffset;
    }

    public void setBitrateOffset(int bitrateOffset) {
        this.bitrateOffset = bitrateOffset;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getWanIp() {
        return wanIp;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }

    public String getNewToken() {
        return newToken;
    }

    public void setNewToken(String newToken) {
        this.newToken = newToken;
    }

    public int getDirId() {
        return dirId;
    }

    public void setDirId(int dirId) {
        this.dirId = dirId;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getPortStatusNew() {
        return portStatusNew;
    }

    public void setPortStatusNew(int portStatusNew) {
        this.portStatusNew = portStatusNew;
    }

    @Override
    public String toString() {
        return "YunGame{" +
                "mIp='" + ip + '\'' +
                ", mPort=" + port +
                ", mDir='" + dir + '\'' +
                ", mWanIp='" + wanIp + '\'' +
                ", mNewToken='" + newToken + '\'' +
                ", mDirId=" + dirId +
                ", height=" + height +
                ", width=" + width +
                ", dpi=" + dpi +
                ", delay=" + delay +
                ", portStatusNew=" + portStatusNew +
                '}';
    }
}
