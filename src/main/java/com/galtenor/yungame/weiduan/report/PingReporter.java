/*
 * Collects client timing and network-probe results and sends them to report endpoints through one
 * shared instance. Public report methods build a parameter map, mostly with ReportRequest.Builder
 * plus the common params from ApiRequests.buildParams, and hand it to reportToServer, which posts
 * it asynchronously and only logs the reply. The probe methods create one TCP or UDP latency task
 * per IP and start the tasks only after all are created. Their callbacks lock a shared
 * AtomicInteger counter, and the callback that brings the counter to the task total sends the
 * combined report. Stage timings build up in timeStats through recordTiming and are sent later by
 * reportTime.
 */
package com.galtenor.yungame.weiduan.report;

import android.content.Context;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.TimeStats;
import com.galtenor.yungame.weiduan.beans.config.NetworkLatency;
import com.galtenor.yungame.weiduan.beans.config.Region;
import com.galtenor.yungame.weiduan.beans.config.RegionList;
import com.galtenor.yungame.weiduan.beans.request.PingResult;
import com.galtenor.yungame.weiduan.config.Settings;
import com.galtenor.yungame.weiduan.request.HttpRequest;
import com.galtenor.yungame.weiduan.request.Response;
import com.galtenor.yungame.weiduan.task.AsyncTask;
import com.galtenor.yungame.weiduan.task.ResultCallback;
import com.galtenor.yungame.weiduan.task.TcpLatencyTask;
import com.galtenor.yungame.weiduan.task.UdpLatencyTask;
import com.galtenor.yungame.weiduan.utils.ApiRequests;
import com.galtenor.yungame.weiduan.utils.YunGameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PingReporter {
    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile PingReporter instance = null;
    private final Context appContext;
    private final TimeStats timeStats;

    /**
     * Keeps the application context when there is one, so the long-lived singleton does not hold
     * the caller's context; it falls back to the given context when getApplicationContext returns
     * null.
     */
    private PingReporter(Context context) {
        if (context.getApplicationContext() != null) {
            appContext = context.getApplicationContext();
        } else {
            appContext = context;
        }
        timeStats = new TimeStats();
    }

    /**
     * Only the first call's context is used; later calls return the same instance and ignore their
     * argument. The second null check inside the lock stops two racing threads from each creating
     * an instance.
     */
    public static PingReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (PingReporter.class) {
                if (instance == null) {
                    instance = new PingReporter(context);
                }
            }
        }
        return instance;
    }

    /**
     * Full payloads are logged only when Settings.enabled is set; otherwise just the call is
     * logged.
     */
    private void reportToServer(String url, Map<String, String> data) {
        if (Settings.enabled) {
            Log.d("lbclda:report", "reportToServer data :" + data.toString());
        } else {
            Log.d("lbclda:report", "reportToServer");
        }
        // The request is only started here: the reply reaches the callback later and is just
        // logged, so callers get no result back.
        new HttpRequest(appContext, url, data) {
        }.setCallback(new ResultCallback<String>() {
            @Override
            public void onResult(Response<String> response) {
                Log.d("lbclda:report", "reportToServer : " + url + " response : " + response);
            }
        }).execute();
    }

    /**
     * Sends the per-region latency lists gathered by LatencyProbeTask, with the device's Android
     * ID added as uuid. ApiRequests.reportTmpPing hands back its response directly, and that
     * response is only logged. This runs on whichever thread finished the last probe, inside that
     * callback's lock.
     */
    private void reportTmpPingResult(Map<Integer, List<NetworkLatency>> result) {
        if (Settings.enabled) {
            Log.d("lbclda:report", "reportTmpPingResult：" + result);
        } else {
            Log.d("lbclda:report", "reportTmpPingResult");
        }
        Map<String, String> map = PingResult.buildPingMap(result, true);
        map.put("uuid", YunGameUtils.getAndroidId(appContext));
        if (Settings.enabled) {
            Log.d("lbclda:report", "map : " + map);
        }
        Response response = ApiRequests.reportTmpPing(appContext, map);
        Log.d("lbclda:report", "reportIDCPingResult result:" + response);
    }

    /**
     * Stores one stage's time in timeStats; nothing is sent until reportTime, so stages must be
     * recorded before that call to be included.
     */
    public void recordTiming(int stage, long time) {
        timeStats.setStageTime(stage, time);
    }

    public void reportYunMessage(int code, String message) {
        Log.d("lbclda:report", "reportYunMessage code:" + code + " message:" + message);
        ReportRequest.Builder builder;
        // Code 1000 goes to the success endpoint; every other code, including 0 or negatives, goes
        // to the error endpoint. Both carry the code, message, current time in milliseconds and
        // the common params.
        if (code == 1000) {
            builder = new ReportRequest.Builder("api/suc-port");
        } else {
            builder = new ReportRequest.Builder("api/err-port");
        }
        ReportRequest request = builder.setCode(code).setMessage(message).addParam("time", String.valueOf(System.currentTimeMillis())).addParams(ApiRequests.buildParams(appContext)).build();
        reportToServer(request.getUrl(), request.getData());
    }

    /**
     * The data string is sent as the ping_result field to the error-detail endpoint; the probe
     * methods call this with codes 4000 and 7000.
     */
    public void reportPingResult(int code, String message, String data) {
        Log.d("lbclda:report", "reportPingResult : " + data);
        ReportRequest request = new ReportRequest.Builder("api/err-detail").setCode(code).setMessage(message).addParam("time", String.valueOf(System.currentTimeMillis())).addParam("ping_result", data).addParams(ApiRequests.buildParams(appContext)).build();
        reportToServer(request.getUrl(), request.getData());
    }

    /**
     * Pings every IP of every region over TCP, using that region's ping count and timeout, and
     * sends all successful results as one text block with code 4000 once every task has answered.
     * Failed probes add no text but still count. If the regions hold no IPs, no task runs and
     * nothing is reported.
     */
    public void reportTcpPingResult(RegionList regionList, final String message, Response<String> pingResponse) {
        Log.d("lbclda:report", "reportTcpPingResult : " + message);
        List<Region> list = regionList.getRegions();
        final ArrayList<AsyncTask> taskList = new ArrayList<>();
        final AtomicInteger finishedCount = new AtomicInteger();
        // Built once up front so every callback shares the same message, device ID and reply
        // message.
        final String prefix = message + " uuid:" + YunGameUtils.getAndroidId(appContext) + " pingResponse:" + pingResponse.getMessage();
        // StringBuffer because callbacks may append from different threads; the lock on
        // finishedCount also keeps the appends in order.
        final StringBuffer result = new StringBuffer();
        for (Region region : list) {
            for (String ip : region.getIps()) {
                AsyncTask<NetworkLatency> tcpLatencyTask = new TcpLatencyTask(ip, region.getRegionId(), region.getPingTimes(), region.getPingTimeout());
                taskList.add(tcpLatencyTask);
                tcpLatencyTask.setCallback(new ResultCallback<NetworkLatency>() {
                    @Override
                    public void onResult(Response<NetworkLatency> response) {
                        if (Settings.enabled) {
                            Log.d("lbclda:report", "tcpLatencyTask onFinish : " + response);
                        } else {
                            Log.d("lbclda:report", "tcpLatencyTask onFinish code: " + response.getCode() + " msg:" + response.getMessage());
                        }
                        // The counter doubles as the lock, so the append, the increment and the
                        // completion check happen together and only one callback sees the count
                        // equal the task total. For example, with 2 regions of 2 IPs each, the
                        // fourth callback to finish sends the report.
                        synchronized (finishedCount) {
                            if (response.isSuccess() && response.getData() != null) {
                                NetworkLatency networkLatency = response.getData();
                                result.append(networkLatency.toDebugString());
                            }
                            finishedCount.incrementAndGet();
                            if (finishedCount.get() == taskList.size()) {
                                reportPingResult(4000, prefix, result.toString());
                            }
                        }
                    }
                });
            }
        }
        // Every task is in the list before the first one runs, so no callback sees a partial count.
        for (AsyncTask task : taskList) {
            task.execute();
        }
    }

    /**
     * Probes one host with a TCP task and a UDP task, each with 3 tries and a timeout of 400, and
     * reports both results together with code 7000. The completion count of 2 matches these two
     * tasks, so whichever answers second sends the report; a failed probe adds no text but still
     * counts.
     */
    public void reportHostPing(final String message, String ip) {
        final AtomicInteger finishedCount = new AtomicInteger();
        final TcpLatencyTask tcpLatencyTask = new TcpLatencyTask(ip, -1, 3, 400,false);
        final StringBuffer result = new StringBuffer();
        AsyncTask asyncTask = tcpLatencyTask.setCallback(new ResultCallback<NetworkLatency>() {
            @Override
            public void onResult(Response<NetworkLatency> response) {
                synchronized (finishedCount) {
                    if (response.isSuccess() && response.getData()!=null) {
                        NetworkLatency networkLatency = response.getData();
                        result.append(" tcp ping res:").append(networkLatency.toDebugString());
                    }
                    finishedCount.incrementAndGet();
                    if (finishedCount.get() == 2) {
                        reportPingResult(7000, message, result.toString());
                    }
                }
            }
        });
        asyncTask.execute();
        final UdpLatencyTask udpLatencyTask = new UdpLatencyTask(ip, -1, 3, 400,false);
        final AsyncTask udpTask = udpLatencyTask.setCallback(new ResultCallback<NetworkLatency>() {
            @Override
            public void onResult(Response<NetworkLatency> response) {
                synchronized (finishedCount) {
                    if (response.isSuccess() && response.getData()!=null) {
                        NetworkLatency networkLatency = response.getData();
                        result.append(" udp ping res:").append(networkLatency.toDebugString());
                    }
                    finishedCount.incrementAndGet();
                    if (finishedCount.get() == 2) {
                        reportPingResult(7000, message, result.toString());
                    }
                }
            }
        });
        udpTask.execute();
    }

    /**
     * Sends every stage time recorded so far, merged with the common params built from the given
     * context.
     */
    public void reportTime(Context context) {
        reportToServer("api/time-report", ApiRequests.buildParams(context, timeStats.toReportMap()));
    }

    /**
     * Queues the probe on a shared pool, so the caller returns at once; results are sent later
     * through reportTmpPingResult.
     */
    public void startLatencyTest(final Context context) {
        AsyncTask.enqueueOnPool(new LatencyProbeTask(this, context));
    }

    /**
     * Fetches the IP list for the probe, then pings every IP over both UDP and TCP with that
     * region's settings. Both kinds of callback share one counter, one result map and both task
     * lists, and the map is reported when the count reaches the combined task total. If the fetch
     * fails, no probe runs.
     */
    private static class LatencyProbeTask implements Runnable{
        final Context context;
        final PingReporter reporter;

        LatencyProbeTask(PingReporter reporter, Context context) {
            this.reporter = reporter;
            this.context = context;
        }

        @Override
        public void run() {
            Response<String> response = ApiRequests.getTmpIp(context);
            if (response.isSuccess()) {
                RegionList result = RegionList.fromJson(response.getData());
                Log.i("lbclda:report", "reportIDCPingRes Ips : " + result);
                List<Region> list = result.getRegions();
                // The two lists grow in step, one UDP and one TCP task per IP, so they always have
                // the same size and the start loop below can index both by i.
                final ArrayList<AsyncTask> tcpTaskList = new ArrayList<>();
                final ArrayList<AsyncTask> udpTaskList = new ArrayList<>();
                final AtomicInteger finishedCount = new AtomicInteger();
                final Map<Integer, List<NetworkLatency>> resultMap = new HashMap<>();
                for (Region region : list) {
                    for (String ip : region.getIps()) {
                        final AsyncTask<NetworkLatency> udpLatencyTask = new UdpLatencyTask(ip, region.getRegionId(), region.getPingTimes(), region.getPingTimeout());
                        udpTaskList.add(udpLatencyTask);
                        udpLatencyTask.setCallback(new UdpProbeCallback(this, finishedCount, resultMap, tcpTaskList, udpTaskList));
                        final AsyncTask<NetworkLatency> tcpLatencyTask = new TcpLatencyTask(ip, region.getRegionId(), region.getPingTimes(), region.getPingTimeout());
                        tcpTaskList.add(tcpLatencyTask);
                        tcpLatencyTask.setCallback(new TcpProbeCallback(this, finishedCount, resultMap, tcpTaskList, udpTaskList));
                    }
                }
                // Both lists are complete before the first probe runs, so no callback sees a
                // partial count, and the callbacks only read them.
                for (int i = 0; i < udpTaskList.size(); i++) {
                    // The UDP and TCP probes of the same IP start one right after the other.
                    udpTaskList.get(i).execute();
                    tcpTaskList.get(i).execute();
                }
            }
        }

        /**
         * Files each successful UDP result under its region id; TcpProbeCallback does the same for
         * TCP results, so both kinds for a region end up in one list.
         */
        static class UdpProbeCallback implements ResultCallback<NetworkLatency> {
            final LatencyProbeTask owner;
            final AtomicInteger finishedCount;
            final Map resultMap;
            final ArrayList tcpTaskList;
            final ArrayList udpTaskList;

            UdpProbeCallback(LatencyProbeTask owner, AtomicInteger finishedCount, Map resultMap, ArrayList tcpTaskList, ArrayList udpTaskList) {
                this.owner = owner;
                this.finishedCount = finishedCount;
                this.resultMap = resultMap;
                this.tcpTaskList = tcpTaskList;
                this.udpTaskList = udpTaskList;
            }

            @Override
            public void onResult(Response<NetworkLatency> response) {
                if (Settings.enabled) {
                    Log.d("lbclda:report", "udpLatencyTask onFinish : " + response);
                } else {
                    Log.d("lbclda:report", "udpLatencyTask onFinish code: " + response.getCode() + " msg:" + response.getMessage());
                }
                // Every access to resultMap happens under this lock, because the plain HashMap is
                // shared with the TCP callbacks.
                synchronized (finishedCount) {
                    if (response.isSuccess() && response.getData()!=null) {
                        NetworkLatency networkLatency = response.getData();
                        // A region seen for the first time gets a new list, which the put below
                        // stores; for a region already present, the put stores the same list
                        // again.
                        List<NetworkLatency> list = (List<NetworkLatency>) resultMap.get(networkLatency.getRegion()) != null ? (List<NetworkLatency>) resultMap.get(networkLatency.getRegion()) : null;
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(networkLatency);
                        resultMap.put(networkLatency.getRegion(), list);
                    }
                    finishedCount.incrementAndGet();
                    // For example, 3 IPs give 3 UDP and 3 TCP tasks, so the sixth callback of
                    // either kind sends the report; failed probes still count toward the 6.
                    if (finishedCount.get() == tcpTaskList.size() + udpTaskList.size()) {
                        owner.reporter.reportTmpPingResult(resultMap);
                    }
                }
            }
        }

        /**
         * Mirrors UdpProbeCallback for TCP results; both must count against the same total under
         * the same lock for the report to be sent once.
         */
        static class TcpProbeCallback implements ResultCallback<NetworkLatency> {
            final LatencyProbeTask owner;
            final AtomicInteger finishedCount;
            final Map resultMap;
            final ArrayList tcpTaskList;
            final ArrayList udpTaskList;

            TcpProbeCallback(LatencyProbeTask owner, AtomicInteger finishedCount, Map resultMap, ArrayList tcpTaskList, ArrayList udpTaskList) {
                this.owner = owner;
                this.finishedCount = finishedCount;
                this.resultMap = resultMap;
                this.tcpTaskList = tcpTaskList;
                this.udpTaskList = udpTaskList;
            }

            @Override
            public void onResult(Response<NetworkLatency> response) {
                if (Settings.enabled) {
                    Log.d("lbclda:report", "tcpLatencyTask onFinish : " + response);
                } else {
                    Log.d("lbclda:report", "tcpLatencyTask onFinish code: " + response.getCode() + " msg:" + response.getMessage());
                }
                synchronized (finishedCount) {
                    if (response.isSuccess() && response.getData()!=null) {
                        NetworkLatency networkLatency = response.getData();
                        List<NetworkLatency> list = (List<NetworkLatency>) resultMap.get(networkLatency.getRegion()) != null ? (List<NetworkLatency>) resultMap.get(networkLatency.getRegion()) : null;
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(networkLatency);
                        resultMap.put(networkLatency.getRegion(), list);
                    }
                    finishedCount.incrementAndGet();
                    if (finishedCount.get() == tcpTaskList.size() + udpTaskList.size()) {
                        owner.reporter.reportTmpPingResult(resultMap);
                    }
                }
            }
        }
    }
}
