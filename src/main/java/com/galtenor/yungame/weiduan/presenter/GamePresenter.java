/*
 * Runs the cloud-game launch sequence on a pool thread. It logs in, fetches the region IP list,
 * measures latency to every IP and reports it to get the fastest region. It then requests an
 * address and port, fetches the stream config, and hands the finished configuration to the
 * subclass through onGameStart. Each stage calls the next only on success, and they share state
 * through fields: account, fastRegion and yunGame are filled along the way and later read by
 * refreshPort and reportFailure. A failed request or an empty result ends the chain in
 * reportFailure with a stage-specific code. lastTime marks where each stage began, so each stage's
 * duration is recorded under its own index.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.beans.config.FastRegion;
import com.galtenor.yungame.weiduan.beans.config.NetworkLatency;
import com.galtenor.yungame.weiduan.beans.config.Region;
import com.galtenor.yungame.weiduan.beans.config.RegionList;
import com.galtenor.yungame.weiduan.beans.config.StreamConfig;
import com.galtenor.yungame.weiduan.beans.config.YunGame;
import com.galtenor.yungame.weiduan.beans.config.YunGameAccount;
import com.galtenor.yungame.weiduan.beans.game.FreshGamePort;
import com.galtenor.yungame.weiduan.beans.game.UserLocation;
import com.galtenor.yungame.weiduan.beans.game.YunGameConfiguration;
import com.galtenor.yungame.weiduan.beans.request.PingResult;
import com.galtenor.yungame.weiduan.beans.request.QueryPort;
import com.galtenor.yungame.weiduan.beans.request.YunToken;
import com.galtenor.yungame.weiduan.config.Settings;
import com.galtenor.yungame.weiduan.report.PingReporter;
import com.galtenor.yungame.weiduan.request.Response;
import com.galtenor.yungame.weiduan.task.AsyncTask;
import com.galtenor.yungame.weiduan.task.PingLatencyTask;
import com.galtenor.yungame.weiduan.task.ResultCallback;
import com.galtenor.yungame.weiduan.task.UdpLatencyTask;
import com.galtenor.yungame.weiduan.utils.ApiRequests;
import com.galtenor.yungame.weiduan.utils.CloudUtils;
import com.galtenor.yungame.weiduan.utils.DebugUtils;
import com.galtenor.yungame.weiduan.utils.TokenCrypto;
import com.galtenor.yungame.weiduan.utils.YunGameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses receive the two outcomes: onGameStart with the built configuration, at most once, and
 * onError with the failure text for every reported code except 1000.
 */
public abstract class GamePresenter {
    private final Activity activity;
    private final Context appContext;
    private YunGameAccount account;
    private FastRegion fastRegion;
    private YunGame yunGame;
    /**
     * Counts finished latency callbacks, successful or not, and doubles as the lock around the
     * shared result map. The callback that brings it up to the task list size triggers the report.
     */
    private final AtomicInteger finishedCount = new AtomicInteger();

    // 一个 activity只能运行一次游戏
    private final AtomicBoolean gameStarted = new AtomicBoolean();

    /**
     * Only reaches the fake results built in auto-test mode. Real UDP tasks take their ping count
     * and timeout from each Region.
     */
    private int pingCount = 4;
    /**
     * Recomputed by computeTimeout on every latency round unless timeoutLocked is set. Like
     * pingCount, it only feeds the fake auto-test tasks.
     */
    private int timeoutMs = 6000;
    private final PingReporter reporter;

    private final AtomicBoolean timeoutLocked = new AtomicBoolean();
    private Map<String, String> extraParams;
    private List<UdpLatencyTask> latencyTasks;

    /**
     * 屏幕高度.
     */
    private int height = 0;
    /**
     * 屏幕宽度.
     */
    private int width = 0;
    /**
     * dpi.
     */
    private int dpi = 0;
    /**
     * 屏幕方向.
     */
    private int rotation = 0;

    /**
     * Location updates start here, well before reportPing reads the current location, so a fix has
     * time to arrive.
     */
    public GamePresenter(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();

        reporter = PingReporter.getInstance(appContext);
        com.galtenor.yungame.weiduan.model.UserLocation.getInstance(activity).startLocationUpdates();
    }

    /**
     * 获取全局ip
     */
    private void queryAllIps(YunGameAccount account) {
        if (Settings.DEBUG) {
            Log.d("lbclda:GameReq", "queryYunGameAllIps : " + account);
        } else {
            Log.d("lbclda:GameReq", "queryYunGameAllIps");
        }
        final Response<String> response = ApiRequests.getAllIp(appContext);
        // Stage 1 time is measured from when login finished; lastTime is then reset so the latency
        // stage measures from here.
        reporter.recordTiming(1, SystemClock.elapsedRealtime() - lastTime);
        lastTime = SystemClock.elapsedRealtime();
        if (response.isSuccess()) {
            final RegionList regionList = RegionList.fromJson(response.getData());
            if (regionList.getRegions().isEmpty()) {
                Log.e("lbclda:GameReq", "yun game ip list empty uuid:" + account.getUuid());
                // Code 3001 separates a successful response with no regions from a failed request
                // (3000).
                reportFailure(3001, response, "ip list empty");
            } else {
                queryLatency(regionList);
            }
        } else {
            Log.e("lbclda:GameReq", "queryYunGameIpList response:" + response);
            Log.e("lbclda:GameReq", "queryYunGameIpList uuid:" + account.getUuid());
            reportFailure(3000, response, "get ip list fail");
        }
    }

    private void queryLatency(RegionList regionList) {
        if (Settings.DEBUG) {
            Log.d("lbclda:GameReq", "queryLatencyMinimum : " + regionList);
        } else {
            Log.d("lbclda:GameReq", "queryLatencyMinimum");
        }
        // A new list is created per round. finishedCount is compared against its size, so it must
        // hold every task before any of them is executed.
        latencyTasks = new ArrayList<>();
        final List<Region> regions = regionList.getRegions();
        if (!timeoutLocked.get()) {
            timeoutMs = computeTimeout(regions);
        }
        final Map<Integer, List<NetworkLatency>> result = new HashMap<>();
        // In auto-test mode no probe is sent: each IP gets a fake result from PingLatencyTask, and
        // the report is made at once on this thread.
        if (DebugUtils.isAutoTestMode(appContext)) {
            for (Region region : regions) {
                final List<String> ips = region.getIps();
                List<NetworkLatency> array = new ArrayList<>();
                for (String ip : ips) {
                    PingLatencyTask task = new PingLatencyTask(ip, region.getRegionId(), pingCount, timeoutMs);
                    array.add(task.getFakeResult());
                }
                result.put(region.getRegionId(), array);
            }
            reportPing(result, regionList);
        } else {
            for (Region region : regions) {
                for (String ip : region.getIps()) {
                    // One task per IP, each using its own region's ping count and timeout rather
                    // than pingCount and timeoutMs.
                    UdpLatencyTask task = new UdpLatencyTask(ip, region.getRegionId(), region.getPingTimes(), region.getPingTimeout());
                    latencyTasks.add(task);
                    task.setCallback(new ResultCallback<NetworkLatency>() {
                        @Override
                        public void onResult(Response<NetworkLatency> response) {
                            if (Settings.DEBUG) {
                                Log.d("lbclda:GameReq", "LatencyTask onFinish : " + response);
                            } else {
                                Log.d("lbclda:GameReq", "LatencyTask onFinish code: " + response.getCode() + " msg:" + response.getMessage());
                            }
                            // The map update and the count check happen under one lock, so exactly
                            // one callback sees the final count and calls reportPing, from inside
                            // that lock. A failed or empty response still counts, so an
                            // unreachable IP leaves its latency out instead of stalling the round.
                            synchronized (finishedCount) {
                                if (response.isSuccess() && response.getData() != null) {
                                    final NetworkLatency latency = response.getData();
                                    List<NetworkLatency> latencies;
                                    if (result.get(latency.getRegion()) != null) {
                                        latencies = result.get(latency.getRegion());
                                        if (latencies == null) {
                                            latencies = new ArrayList<>();
                                        }
                                    } else {
                                        latencies = new ArrayList<>();
                                    }
                                    latencies.add(latency);
                                    // Results are grouped by the region id carried in the latency
                                    // itself. The put is repeated every time, so the first latency
                                    // for a region creates its list.
                                    result.put(latency.getRegion(), latencies);
                                }
                                finishedCount.incrementAndGet();
                                if (finishedCount.get() == latencyTasks.size()) {
                                    reporter.recordTiming(2, SystemClock.elapsedRealtime() - lastTime);
                                    lastTime = SystemClock.elapsedRealtime();
                                    reportPing(result, regionList);
                                }
                            }
                        }
                    });
                }
            }
            // Every task is in the list before the first one runs, so no early callback sees a
            // partial count. Regions without any IP leave nothing to wait for.
            for (UdpLatencyTask task : latencyTasks) {
                task.execute();
            }
            if (latencyTasks.isEmpty()) {
                reportPing(result, regionList);
            }
        }
    }

    /**
     * Scales the timeout with the total IP count across all regions: 1–3 gives 6000, 4–6 gives
     * 8000 and 7–10 gives 10000. Above 10, integer division rounds down to whole tens, so 25 IPs
     * give 25 / 10 * 10000 = 20000. Zero IPs falls through to 6000.
     */
    private int computeTimeout(List<Region> regions) {
        int ipSize = 0;
        for (Region region : regions) {
            ipSize += region.getIps().size();
        }
        Log.d("lbclda:GameReq", "ipSize:" + ipSize);
        if (ipSize > 0 && ipSize <= 3) {
            return 6000;
        } else if (ipSize > 3 && ipSize <= 6) {
            return 8000;
        } else if (ipSize > 6 && ipSize <= 10) {
            return 10000;
        } else if (ipSize > 10) {
            return ipSize / 10 * 10000;
        } else {
            return 6000;
        }
    }

    /**
     * Sends the grouped latencies with the uuid, the location and, in auto-test mode, a debug
     * flag. The server answers with the fastest region, which queryPort then uses.
     */
    private void reportPing(Map<Integer, List<NetworkLatency>> result, RegionList list) {
        if (Settings.DEBUG) {
            Log.d("lbclda:GameReq", "reportPingResult：" + result);
        } else {
            Log.d("lbclda:GameReq", "reportPingResult");
        }
        Map<String, String> params = PingResult.toPingMap(result);
        // The same map object is kept, so every later put on params also lands in extraParams, and
        // updateExtraParams can resend the full ping data with a newer location.
        extraParams = params;
        params.put("uuid", account.getUuid());

        if (Settings.DEBUG) {
            Log.d("lbclda:GameReq", "map : " + params);
        }
        if (DebugUtils.isAutoTestMode(appContext)) {
            params.put("debug", String.valueOf(1));
        }

        com.galtenor.yungame.weiduan.model.UserLocation userLocation = com.galtenor.yungame.weiduan.model.UserLocation.getInstance(activity);
        UserLocation location = userLocation.getCurrentUserLocation();
        // Sent as read even when there is no fix yet. updateExtraParams runs right after the
        // request and resends only once both coordinates are non-zero.
        params.put("latitude", String.valueOf(location.getLatitude()));
        params.put("longitude", String.valueOf(location.getLongitude()));

        Response<String> response = ApiRequests.firstSetRegion(appContext, params);

        reporter.recordTiming(3, SystemClock.elapsedRealtime() - lastTime);
        lastTime = SystemClock.elapsedRealtime();
        updateExtraParams();

        if (Settings.DEBUG) {
            Log.d("lbclda:GameReq", "reportPingResult:" + response);
        } else {
            Log.d("lbclda:GameReq", "reportPingResult code:" + response.getCode() + " msg:" + response.getMessage());
        }

        if (response.isSuccess()) {
            FastRegion region = FastRegion.fromJson(response.getData());
            if (region.getFastIp() == null || region.getFastIp().isEmpty()) {
                Log.e("lbclda:GameReq", "fast ip :" + region.getFastIp());
                reportFailure(4001, response, "fast ip is empty");
            } else {
                queryPort(region);
            }
        } else {
            Log.e("lbclda:GameReq", "pingResult:" + response);
            // The same message, including a random id, goes to both the failure report and the TCP
            // ping report, so the two entries can be matched.
            final String randomId = UUID.randomUUID().toString();
            final String message = "report ping fail random:" + randomId;
            reportFailure(4000, response, message);
            reporter.reportTcpPingResult(list, message, response);
        }
    }

    /**
     * 获取端口信息
     */
    private void queryPort(FastRegion region) {
        if (Settings.DEBUG) {
            Log.d("lbclda:GameReq", "queryYunGamePort : " + region);
        } else {
            Log.d("lbclda:GameReq", "queryYunGamePort");
        }
        // Stored so refreshPort can later repeat this request with the same fast IP and region id.
        this.fastRegion = region;
        QueryPort queryPort = new QueryPort();
        queryPort.setPingIp(region.getFastIp());
        queryPort.setPingRegId(region.getRegionId());
        queryPort.setUuid(account.getUuid());
        queryPort.setRid(account.getRid());
        queryPort.setDpi(dpi);
        // Height and width are sent in the natural orientation, from the same arguments. refreshPort
        // builds them the same way so both requests send matching dimensions.
        queryPort.setHeight(CloudUtils.getNaturalHeight(width, height, rotation));
        queryPort.setWidth(CloudUtils.getNaturalWidth(width, height, rotation));
        Response<String> response = ApiRequests.getPort(appContext, queryPort.toParamMap());
        reporter.recordTiming(4, SystemClock.elapsedRealtime() - lastTime);
        lastTime = SystemClock.elapsedRealtime();

        if (response.isSuccess()) {
            if (Settings.DEBUG) {
                Log.d("lbclda:GameReq", "queryYunGamePort : " + response);
            }
            YunGame yunGame = YunGame.fromJson(response.getData());
            // 领取到服务器返回的新token
            this.yunGame = yunGame;
            if (this.yunGame.getNewToken() != null && !this.yunGame.getNewToken().isEmpty()) {
                // A non-empty new token replaces the account token, and dirId is copied over.
                // buildYunToken reads both, so this must happen before queryConfig.
                account.setToken(this.yunGame.getNewToken());
            }
            account.setDirId(this.yunGame.getDirId());
            queryConfig(this.yunGame);
            // Called only after queryConfig returns, so on success onGameStart has already run by
            // the time this is invoked.
            ApiRequests.startPing(appContext, yunGame, account);
        } else {
            Log.e("lbclda:GameReq", "queryYunGamePort response:" + response);
            Log.e("lbclda:GameReq", "queryYunGamePort queryPort:" + queryPort);
            reportFailure(5000, response, "get ip/port fail");
        }
    }

    /**
     * Builds the connection token from the account's dirId (as region id), rid and token, the
     * given WAN IP, and a uuid joined from the cloud id and account uuid. It serialises this to
     * JSON and returns the encrypted string.
     */
    private String buildYunToken(String ip) {
        final YunToken yunToken = new YunToken();
        yunToken.setRegionId(account.getDirId());
        yunToken.setRid(account.getRid());
        yunToken.setToken(account.getToken());
        yunToken.setWanIp(ip);
        yunToken.setUuid(CloudUtils.getCloudId(appContext) + "_" + account.getUuid());
        String yunTokenStr = YunToken.toJson(yunToken);
        if (Settings.DEBUG) {
            Log.d("lbclda:GameReq", "yunToken:" + yunTokenStr);
        }

        return TokenCrypto.encrypt(yunTokenStr);
    }

    private void queryConfig(YunGame game) {
        if (Settings.DEBUG) {
            Log.d("lbclda:GameReq", "queryYunGameConfig ： " + game);
        } else {
            Log.d("lbclda:GameReq", "queryYunGameConfig");
        }
        Response<String> response = ApiRequests.getGameConf(appContext);

        reporter.recordTiming(5, SystemClock.elapsedRealtime() - lastTime);
        lastTime = SystemClock.elapsedRealtime();

        if (response.isSuccess()) {
            final StreamConfig streamConfig = StreamConfig.parse(response.getData());
            final String yunTokenStr64 = buildYunToken(game.getWanIp());
            if (Settings.DEBUG) {
                Log.d("lbclda:GameReq", "yunToken64:" + yunTokenStr64);
            }
            final YunGameConfiguration configuration = new YunGameConfiguration();
            configuration.setExtra(streamConfig);
            configuration.setPackageName(streamConfig.getRealPackageName());
            configuration.setAddress(game.getIp());
            configuration.setPort(game.getPort());
            configuration.setToken(yunTokenStr64);
            configuration.setBitrate(game.getPortStatusNew());
            configuration.setScreenOrientation(streamConfig.getOrientation());
            configuration.setDelay(game.getDelay());
            // 设置串流模式
            configuration.setStreamMode(game.getBitrateOffset());
            // 设置动态与静态标签
            configuration.setUuid(game.getCloudModel());

            // Index 7 records the server-reported delay itself, not a time measured here.
            reporter.recordTiming(7, game.getDelay());

            // 屏幕宽高DP，优先用服务器返回的，服务器返回的宽或高为0的时候使用手机自带的
            if (game.getWidth() != 0 && game.getHeight() != 0) {
                configuration.setDisplayWidth(game.getWidth());
                configuration.setDisplayHeight(game.getHeight());
                configuration.setDisplayDp(game.getDpi());
            } else {
                configuration.setDisplayWidth(width);
                configuration.setDisplayHeight(height);
                configuration.setDisplayDp(dpi);
            }
            // startGame ignores any second call, so reaching this line again starts nothing.
            startGame(configuration);
        } else {
            Log.e("lbclda:GameReq", "queryYunGameConfig:" + response);
            reportFailure(6000, response, "get config msg fail");
        }
    }

    /**
     * These values are read by queryPort, refreshPort and queryConfig. Until this is called they
     * are 0, and zeros are what those stages send.
     */
    public void setScreenInfo(int width, int height, int dpi) {
        Log.d("lbclda:GameReq", "setScreenInfo width: " + width + " height:" + height + " dpi:" + dpi);
        this.width = width;
        this.dpi = dpi;
        this.height = height;
    }


    /**
     * Read together with width and height to give the natural size when the port is queried.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Written on the pool thread and inside latency callbacks, hence volatile. Each stage computes
     * its duration from it and then resets it.
     */
    private volatile long lastTime = 0; // 上次阶段结束的时间

    /**
     * Runs the whole chain on a pool thread. Every stage's request is made in sequence from there,
     * except that after the latency round the chain continues from inside the last latency
     * callback.
     */
    public void start() {
        AsyncTask.enqueueOnPool(new Runnable() {
            @Override
            public void run() {
                lastTime = SystemClock.elapsedRealtime();
                // 查询服务端ab组
                AbTestManager.getInstance(appContext).queryServerFixAbGroup();
                Response<String> response = ApiRequests.login(appContext);
                reporter.recordTiming(0, SystemClock.elapsedRealtime() - lastTime);
                lastTime = SystemClock.elapsedRealtime();
                if (response.isSuccess()) {
                    account = YunGameAccount.fromJson(response.getData());
                    // A login that succeeds but carries no uuid is reported as 2001. Every later
                    // request and the ping map rely on that uuid.
                    if (account.getUuid() == null || account.getUuid().isEmpty()) {
                        Log.e("lbclda:GameReq", "uuid is null :" + account.getUuid());
                        reportFailure(2001, response, "uuid is null");
                    } else {
                        queryAllIps(account);
                    }
                } else {
                    Log.e("lbclda:GameReq", "yun game login fail");
                    reportFailure(2000, response, "login fail");
                }
            }
        });
    }

    /**
     * Repeats the port query with the stored fast region and the current screen values. It updates
     * the account's token and dirId the same way queryPort does, then returns a fresh token,
     * address and port for the running game. It returns null before queryPort has stored a region,
     * and on failure. Unlike queryPort, it does not replace yunGame.
     */
    public FreshGamePort refreshPort() {
        if (account == null || fastRegion == null) return null;
        QueryPort queryPort = new QueryPort();
        queryPort.setPingIp(fastRegion.getFastIp());
        queryPort.setPingRegId(fastRegion.getRegionId());
        queryPort.setUuid(account.getUuid());
        queryPort.setRid(account.getRid());
        queryPort.setDpi(dpi);
        queryPort.setHeight(CloudUtils.getNaturalHeight(width, height, rotation));
        queryPort.setWidth(CloudUtils.getNaturalWidth(width, height, rotation));
        Response<String> response = ApiRequests.getPort(appContext, queryPort.toParamMap());
        if (response.isSuccess()) {
            if (Settings.DEBUG) {
                Log.d("lbclda:GameReq", "queryYunGamePort : " + response);
            }
            YunGame yunGame = YunGame.fromJson(response.getData());
            // 领取到服务器返回的新token
            if (yunGame.getNewToken() != null && !yunGame.getNewToken().isEmpty()) {
                account.setToken(yunGame.getNewToken());
            }
            account.setDirId(yunGame.getDirId());
            final String yunTokenStr64 = buildYunToken(yunGame.getWanIp());
            FreshGamePort port = new FreshGamePort();
            port.setFreshToken(yunTokenStr64);
            port.setBitrateOffset(yunGame.getBitrateOffset());
            port.setCloudModel(yunGame.getCloudModel());
            port.setFreshIp(yunGame.getIp());
            port.setFreshPort(yunGame.getPort());
            return port;
        } else {
            Log.e("lbclda:GameReq", "freshQueryYunGamePort response:" + response);
            Log.e("lbclda:GameReq", "freshQueryYunGamePort queryPort:" + queryPort);
            // Reported with the same code as the first port query, so onError fires here too. The
            // caller still gets null.
            reportFailure(5000, response, "get ip/port fail");
        }
        return null;
    }

    /**
     * The check and the set run under the instance lock, so only the first caller reaches
     * onGameStart. Later calls are ignored, even with a different configuration.
     */
    public synchronized void startGame(YunGameConfiguration conf) {
        if (!gameStarted.get()) {
            gameStarted.set(true);
            Log.d("lbclda:GameReq", "realStartGame : " + conf.getPackageName());
            onGameStart(conf);
        }
    }

    public YunGameAccount getAccount() {
        return account;
    }

    /**
     * The throwable is replaced by its cause, which may be null. For every code but 1000, a
     * non-empty response message is appended (using the cause's text instead when there is one),
     * then a dialog is shown and onError is called. For example, code 5000 with message "timeout"
     * and no throwable shows "get ip/port fail:timeout". Every code, 1000 included, goes to the
     * reporter.
     */
    public void reportFailure(int code, Response<String> response, String message) {
        Throwable throwable = response.getThrowable();
        if (throwable != null) {
            throwable = throwable.getCause();
        }
        if (code != 1000) {
            if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                message = message + ":" + (throwable != null ? throwable.toString() : response.getMessage());
            }
            final String detail = "FAIL_MSG=" + message + ";UUID:" + YunGameUtils.getAndroidId(appContext) + ";ACCOUNT=" + account
                    + ";GAME=" + yunGame;
            CloudUtils.showDownloadDialogDetail(appContext, message + ":" + YunGameUtils.getAndroidId(appContext), detail);
            onError(message);
        }
        final String msg = message + " uuid :" + YunGameUtils.getAndroidId(appContext) + ":" + (throwable != null ? throwable.toString() : response.getMessage());
        reporter.reportYunMessage(code, msg);
    }

    /**
     * Called directly from reportFailure on the thread of the failing stage.
     */
    public abstract void onError(String message);

    /**
     * Called at most once per presenter, from startGame, on the thread that finished queryConfig.
     */
    public abstract void onGameStart(YunGameConfiguration conf);

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Null until queryPort succeeds.
     */
    public YunGame getYunGame() {
        return yunGame;
    }

    /**
     * Does nothing before reportPing has created extraParams. Otherwise it resends the whole ping
     * map with the current coordinates, but only when both are non-zero, because a coordinate of
     * exactly 0 counts as no fix.
     */
    public void updateExtraParams() {
        if (extraParams == null) {
            return;
        }
        boolean validUpdate = false;
        com.galtenor.yungame.weiduan.model.UserLocation userLocation = com.galtenor.yungame.weiduan.model.UserLocation.getInstance(activity);
        UserLocation location = userLocation.getCurrentUserLocation();
        if (location.getLatitude() != 0D && location.getLongitude() != 0D) {
            extraParams.put("latitude", String.valueOf(location.getLatitude()));
            extraParams.put("longitude", String.valueOf(location.getLongitude()));
            validUpdate = true;
        }
        if (validUpdate) {
            ApiRequests.reportPosition(appContext, extraParams);
        }
    }
}
