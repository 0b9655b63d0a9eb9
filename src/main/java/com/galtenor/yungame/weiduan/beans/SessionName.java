/*
 * Parses a small JSON object into a home package name and a docker id, and offers toString for
 * logging.
 */
package com.galtenor.yungame.weiduan.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionName {
    public String homePkg;
    public int dockerId;

    /**
     * session name:
     * {
     * "homePkg": "",
     * "dockerId": 0
     * }
     */
    public static SessionName fromJson(String json) {
        SessionName sessionName = new SessionName();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Keys are read in order, so if homePkg parses but dockerId is missing, the object
            // keeps the package name and dockerId stays 0. A missing homePkg leaves both at their
            // defaults of null and 0.
            sessionName.setHomePkg((String) jsonObject.get("homePkg"));
            sessionName.setDockerId((int)jsonObject.get("dockerId"));
        } catch (JSONException e) {
            // JSON errors are only printed, so callers receive an object rather than an exception
            // and must check its fields.
            e.printStackTrace();
        }
        return sessionName;
    }

    public String getHomePkg() {
        return homePkg;
    }

    public void setHomePkg(String homePkg) {
        this.homePkg = homePkg;
    }

    public void setDockerId(int dockerId) {
        this.dockerId = dockerId;
    }

    @Override
    public String toString() {
        return "SessionName{" +
                "homePkg='" + homePkg + '\'' +
                ", dockerId='" + dockerId + '\'' +
                '}';
    }
}
