/*
 * Write-only holder of the parameters for a port query; with no getters, toParamMap and toString
 * are the only places that read the fields.
 */
package com.galtenor.yungame.weiduan.beans.request;

import java.util.HashMap;
import java.util.Map;

public class QueryPort {

    private String uuid;
    private int rid;
    private String pingIp;
    private int pingRegId;
    private int width;
    private int height;
    private int dpi;


    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public void setPingIp(String pingIp) {
        this.pingIp = pingIp;
    }

    public void setPingRegId(int pingRegId) {
        this.pingRegId = pingRegId;
    }

    /**
     * Builds a new seven-entry map on each call. Ints pass through String.valueOf, so an unset
     * width gives "0", while an unset uuid or pingIp is stored as a null value, which HashMap
     * accepts. Keys are all lower-case, e.g. pingIp goes out as pingip and pingRegId as pingregid.
     */
    public Map<String, String> toParamMap() {
        Map<String, String> jParam = new HashMap<>();
        jParam.put("uuid", uuid);
        jParam.put("rid", String.valueOf(rid));
        jParam.put("pingip", pingIp);
        jParam.put("pingregid", String.valueOf(pingRegId));
        jParam.put("width", String.valueOf(width));
        jParam.put("height", String.valueOf(height));
        jParam.put("dpi", String.valueOf(dpi));
        return jParam;
    }

    @Override
    public String toString() {
        return "QueryPort{" +
                "uuid='" + uuid + '\'' +
                ", rid=" + rid +
                ", pingip='" + pingIp + '\'' +
                ", pingregid=" + pingRegId +
                ", width=" + width +
                ", height=" + height +
                ", dpi=" + dpi +
                '}';
    }
}
