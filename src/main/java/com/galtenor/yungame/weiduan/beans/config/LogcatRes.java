/*
 * Extracts the newName string from the data object of a JSON response.
 */
package com.galtenor.yungame.weiduan.beans.config;

import android.util.Log;

import org.json.JSONObject;

public class LogcatRes {
    private String newName;

    public static LogcatRes fromJson(String result) {
        LogcatRes logcatRes = new LogcatRes();
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONObject data = jsonObject.getJSONObject("data");
            logcatRes.setNewName(data.getString("newName"));
        } catch (Exception e) {
            Log.e("lbclda:LogcatRes", "parse json fail");
            e.printStackTrace();
        }
        return logcatRes;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    @Override
    public String toString() {
        return "LogcatRes{" +
                "newName='" + newName + '\'' +
                '}';
    }
}
