/*
 * Holds a session token with device id, rid, region id and WAN address, and serializes them into a
 * JSON object string through the static toJson.
 */
package com.galtenor.yungame.weiduan.beans.request;

import org.json.JSONException;
import org.json.JSONObject;

public class YunToken {

    private String token;
    private String uuid;
    private int rid;
    private int regionId;
    private String wanIp;

    /**
     * regionId goes out under spaceId and wanIp under ip. The two ints are always written, while
     * org.json drops a key whose value is null, so an unset token, uuid or wanIp is absent rather
     * than null. A JSONException prints its trace and the object built so far is returned. The
     * argument must not be null.
     */
    public static String toJson(YunToken yunToken) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", yunToken.getToken());
            jsonObject.put("uuid", yunToken.getUuid());
            jsonObject.put("rid", yunToken.getRid());
            jsonObject.put("spaceId", yunToken.getRegionId());
            jsonObject.put("ip", yunToken.getWanIp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public String getWanIp() {
        return wanIp;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }

    @Override
    public String toString() {
        return "YunToken{" +
                "mToken='" + token + '\'' +
                ", mUuid='" + uuid + '\'' +
                ", mRid=" + rid +
                ", mRegionId=" + regionId +
                ", mWanIp='" + wanIp + '\'' +
                '}';
    }
}
