/*
 * Holds an account's rid, uuid, region id, dir id and token. fromJson fills only the first three,
 * so dirId and token must be set separately through their setters and otherwise stay 0 and null.
 */
package com.galtenor.yungame.weiduan.beans.config;

import org.json.JSONException;
import org.json.JSONObject;

public class YunGameAccount {
    private int rid;
    private String uuid;
    private int dirId;
    private int regionId;
    private String token;

    public static YunGameAccount fromJson(String result) {
        YunGameAccount yunGameAccount = new YunGameAccount();
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Keys are read in the order rid, uuid, region_id. The first missing one stops parsing
            // and leaves it and every later field at 0 or null, and the error is only printed.
            yunGameAccount.setRid(jsonObject.getInt("rid"));
            yunGameAccount.setUuid(jsonObject.getString("uuid"));
            yunGameAccount.setRegionId(jsonObject.getInt("region_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return yunGameAccount;
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public String getToken() {
        return token;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getDirId() {
        return dirId;
    }

    public void setDirId(int dirId) {
        this.dirId = dirId;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "YunGameAccount{" +
                "mRid=" + rid +
                ", mUuid='" + uuid + '\'' +
                ", mDirId=" + dirId +
                ", mRegionId=" + regionId +
                ", mToken=" + token +
                '}';
    }
}
