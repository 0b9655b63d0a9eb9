/*
 * Records a time value for each of eight stages and turns them into a report map. Every stage
 * starts at -1, meaning not yet recorded. Stages can be set by name or by position through
 * setStageTime. toReportMap packs the sum together with a JSON breakdown of every stage, all as
 * strings.
 */
package com.galtenor.yungame.weiduan.beans;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeStats {
    /**
     * -1 marks a stage that has not been recorded, and the getters return it unchanged.
     */
    private long login = -1L;
    private long queryIpList = -1L;
    private long pingServer = -1L;
    private long reportPing = -1L;
    private long queryIpPort = -1L;
    private long queryGameConfig = -1L;
    private long connectSession = -1L;
    private long preTime = -1L;

    public long getLogin() {
        return login;
    }

    public void setLogin(long login) {
        this.login = login;
    }

    public long getQueryIpList() {
        return queryIpList;
    }

    public void setQueryIpList(long queryIpList) {
        this.queryIpList = queryIpList;
    }

    public long getPingServer() {
        return pingServer;
    }

    public void setPingServer(long pingServer) {
        this.pingServer = pingServer;
    }

    public long getReportPing() {
        return reportPing;
    }

    public void setReportPing(long reportPing) {
        this.reportPing = reportPing;
    }

    public long getQueryIpPort() {
        return queryIpPort;
    }

    public void setQueryIpPort(long queryIpPort) {
        this.queryIpPort = queryIpPort;
    }

    public long getQueryGameConfig() {
        return queryGameConfig;
    }

    public void setQueryGameConfig(long queryGameConfig) {
        this.queryGameConfig = queryGameConfig;
    }

    public long getConnectSession() {
        return connectSession;
    }

    public void setConnectSession(long connectSession) {
        this.connectSession = connectSession;
    }

    public long getPreTime() {
        return preTime;
    }

    public void setPreTime(long preTime) {
        this.preTime = preTime;
    }

    /**
     * Index order is 0 login, 1 queryIpList, 2 pingServer, 3 reportPing, 4 queryIpPort, 5
     * queryGameConfig, 6 connectSession and 7 preTime. Any other index, including a negative one,
     * is silently ignored.
     */
    public void setStageTime(int index, long time) {
        switch (index) {
            case 0:
                setLogin(time);
                break;
            case 1:
                setQueryIpList(time);
                break;
            case 2:
                setPingServer(time);
                break;
            case 3:
                setReportPing(time);
                break;
            case 4:
                setQueryIpPort(time);
                break;
            case 5:
                setQueryGameConfig(time);
                break;
            case 6:
                setConnectSession(time);
                break;
            case 7:
                setPreTime(time);
                break;
            default:
                break;
        }
    }

    /**
     * Adds the raw fields without filtering out the -1 markers. With only login set to 120, the
     * result is 120 + 7 × (-1) = 113, and with nothing set it is -8.
     */
    public long getTotalTime() {
        return getLogin() + getQueryIpList() + getPingServer() + getReportPing()
                + getQueryIpPort() + getQueryGameConfig() + getConnectSession()
                + getPreTime();
    }

    /**
     * Builds a new HashMap on each call with exactly two entries. total_time holds a decimal
     * string, and time_detail holds the string form of a JSON object whose keys mix camel case
     * (login, queryIpList) and snake case names.
     */
    public Map<String, String> toReportMap() {
        Map<String, String> reportValue = new HashMap<>();
        reportValue.put("total_time", String.valueOf(getTotalTime()));
        JSONObject detailJson = new JSONObject();
        try {
            detailJson.put("login", String.valueOf(getLogin()));
            detailJson.put("queryIpList", String.valueOf(getQueryIpList()));
            detailJson.put("ping_server", String.valueOf(getPingServer()));
            detailJson.put("report_ping", String.valueOf(getReportPing()));
            detailJson.put("query_ip_port", String.valueOf(getQueryIpPort()));
            detailJson.put("query_game_config", String.valueOf(getQueryGameConfig()));
            detailJson.put("connect_session", String.valueOf(getConnectSession()));
            detailJson.put("pre_time", String.valueOf(getPreTime()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reportValue.put("time_detail", detailJson.toString());
        return reportValue;
    }
}
