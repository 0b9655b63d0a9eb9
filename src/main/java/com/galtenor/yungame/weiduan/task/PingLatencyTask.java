/*
 * Measures round-trip times to one host by running the system ping binary and parsing the time
 * from each reply, guarded by a watchdog. call() starts the ping on the shared pool and checks
 * every 500 ms. If the ping has not begun within cappedTimeoutMs, it cancels that attempt and
 * starts a single retry. Once a ping has begun, it gives up after timeoutMs and returns an empty
 * result. The returned result holds at least pingCount entries, with missing replies padded with
 * Integer.MAX_VALUE.
 */
package com.galtenor.yungame.weiduan.task;

import android.os.SystemClock;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.config.NetworkLatency;
import com.galtenor.yungame.weiduan.config.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class PingLatencyTask extends AsyncTask<NetworkLatency> {
  private final String host;
  private final int timeoutMs;
  private final int sequence;
  private final int pingCount;
  private final int cappedTimeoutMs;
  private volatile boolean started = false;
  private volatile NetworkLatency pingResult;
  /**
   * Set on entry to call() and reset when a ping begins, so it first times the wait for a start
   * and then the ping itself.
   */
  private volatile long startTime = -1;

  public PingLatencyTask(String host, int sequence, int pingCount, int timeoutMs) {
    if (Settings.enabled) {
      Log.d("lbclda:LateTask", "ping:" + host + " count:" + pingCount + " time out:" + timeoutMs);
    } else {
      Log.d("lbclda:LateTask", "ping count:" + pingCount + " time out:" + timeoutMs);
    }
    this.host = host;
    this.pingCount = pingCount;
    this.sequence = sequence;
    this.timeoutMs = timeoutMs;
    // For example, a timeoutMs of 15000 gives 10000 here, while 3000 stays 3000.
    cappedTimeoutMs = Math.min(timeoutMs, 10000);
  }

  private NetworkLatency runPing() {
    NetworkLatency result = new NetworkLatency();
    result.setIp(host);
    result.setRegion(sequence);
    Process exec = null;
    try {
      // Arguments are passed separately so the host cannot add further ping options
      exec = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", String.valueOf(pingCount), String.valueOf(host)});
      InputStream is = exec.getInputStream();
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      while ((line = br.readLine()) != null) {
        if (isCancelled()) {
          break;
        }
        // A reply ending in "ttl=57 time=12.3 ms" yields the text "time=12.3", which is split at
        // "=" to give "12.3" and stored as 12 because the cast drops the fraction. Lines without
        // "ttl", such as the summary, are skipped.
        if (line.contains("ttl")) {
          int t = line.indexOf("time");
          int ms = line.indexOf("ms");
          if (ms > t) {
            String substring = line.substring(t, ms);
            String trim = substring.trim();
            String[] split = trim.split("=");
            if (split.length > 1) {
              result.addPing((int) Double.parseDouble(split[1]));
            }
          }
        }
      }
      is.close();
      isr.close();
      br.close();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // However reading ended (an error or an unparsable line too), the ping ends and its
      // streams close with it.
      if (exec != null) {
        exec.destroy();
      }
    }
    return result;
  }

  /**
   * Stores pingCount Integer.MAX_VALUE entries in pingResult; if call() is waiting, its loop sees
   * the non-null value at its next check.
   */
  public NetworkLatency getFakeResult() {
    Log.d("lbclda:LateTask", "getFakeResult");
    pingResult = new NetworkLatency();
    pingResult.getPings().clear();
    pingResult.setIp(host);
    pingResult.setRegion(sequence);
    for (int i = 0; i < pingCount; i++) {
      pingResult.addPing(Integer.MAX_VALUE);
    }
    return pingResult;
  }

  @Override public NetworkLatency call() {
    startTime = SystemClock.elapsedRealtime();
    RunnableTask task = enqueueOnPool(new Runnable() {
      @Override
      public void run() {
        // isCancelled() here is this PingLatencyTask's flag, not that of the RunnableTask running
        // it.
        if (isCancelled()) {
          return;
        }
        started = true;
        Log.d("lbclda:LateTask", "start ping : " + host);
        startTime = SystemClock.elapsedRealtime();
        pingResult = runPing();
      }
    });
    // Checked once per 500 ms sleep, so a timeout is noticed up to 500 ms late.
    while (pingResult == null) {
      try {
        Thread.sleep(500);
        if (started) {
            if (SystemClock.elapsedRealtime() - startTime > timeoutMs) {
              Log.d("lbclda:LateTask", "ping time out:" + host);
              task.cancel(true);
              // This result has host and region but no pings, so the padding below fills all
              // pingCount entries with Integer.MAX_VALUE.
              NetworkLatency timeoutResult = new NetworkLatency();
              pingResult = timeoutResult;
              timeoutResult.setIp(host);
              timeoutResult.setRegion(sequence);
              break;
            }
        }
        if (!started) {
            // No start within cappedTimeoutMs: startTime resets and started is forced true, so the
            // retry gets the full timeoutMs from now and no second retry is made.
            if (SystemClock.elapsedRealtime() - startTime > cappedTimeoutMs) {
              startTime = SystemClock.elapsedRealtime();
              started = true;
              Log.d("lbclda:LateTask", "try ping : " + host);
              task.cancel(true);
              enqueueOnPool(new Runnable() {
                @Override
                public void run() {
                  if (isCancelled()) {
                    Log.d("lbclda:LateTask", "task cancel");
                    return;
                  }
                  pingResult = runPing();
                }
              });
            }
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
      // Pads missing replies with Integer.MAX_VALUE, so pingCount 4 with 3 replies adds one. Extra
      // replies make left negative and add nothing. One result is read once: a ping that ends
      // after a timeout can't swap it meanwhile.
      NetworkLatency latency = pingResult;
      List<Integer> pings = latency.getPings();
      int left = pingCount - pings.size();
      for (int i = 0; i < left; i++) {
        latency.addPing(Integer.MAX_VALUE);
      }
    return latency;
  }
}
