/*
 * Turns periodic network samples (packet loss, RTT and a second RTT) into a stuck level for a
 * listener. startStatistics arms it, and updateStuckInfo then counts samples. After 10 samples it
 * judges the window, calls the listener, disarms itself and clears its window counters, so it must
 * be armed again for the next window. startDelayStatistic disarms it and makes a given number of
 * later updates be skipped. The thresholds use built-in defaults unless applyConfig gives positive
 * overrides.
 */
package com.galtenor.yungame.weiduan.beans.stuck;

import android.content.Context;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.config.StuckThreshold;

/**
 * 卡顿检测
 */
public class StuckDetector {

    /**
     * A value of 0 or below means use the default; read the thresholds through the getters, which
     * resolve that.
     */
    private int lossStuckThreshold = 0;
    private int rttStuckThreshold = 0;
    private int rtt2StuckThreshold = 0;

    private int stuckStatus;// 卡顿统计状态：0=非统计，1=统计中
    /**
     * Counted samples in the current window; the window is judged when this reaches 10.
     */
    private int totalCount;
    /** 统计延迟次数 **/
    private int delayTime;

    /** 卡顿最大状态 **/
    private int stuckMaxStatus;
    /**
     * 帧率为0持续时间次数
     */
    private int fpsZeroCount;
    /**
     * 码率为0持续时间次数
     */
    private int bitrateZeroCount;

    /**
     * 切换低画质的次数
     */
    private int switchLowQualityCount;
    /**
     * 触发全量下载的卡顿次数
     */
    private int tipStuckDownloadAllCount;

    /**
     * 丢包率卡顿阈值次数
     */
    private int lossStuckCount;
    /**
     * 丢包率之和
     */
    private int lossStuckValue;
    /**
     * RTT 卡顿阈值次数
     */
    private int rttStuckCount;
    /**
     * RTT 之和
     */
    private int rttStuckValue;

    /**
     * RTT2 卡顿阈值次数
     */
    private int rtt2StuckCount;
    /**
     * RTT2 之和
     */
    private int rtt2StuckValue;

    /**
     * 轻微丢包率卡顿阈值次数
     */
    private int litterLossStuckCount;
    /**
     * 轻微RTT卡顿阈值次数
     */
    private int litterRttStuckCount;
    /**
     * 轻微RTT2卡顿阈值次数
     */
    private int litterRtt2StuckCount;

    /**
     * May be null: every call to it is guarded, so counting and resets still run without any
     * reporting.
     */
    private final StuckListener stuckListener;

    public StuckDetector(Context context, StuckListener listener) {
        this.stuckListener = listener;
    }

    /**
     * 更新卡顿统计信息
     */
    public void updateStuckInfo(int loss, int rtt, int rtt2) {
        Log.d("lbclda:stuck", "updateStuckInfo:" + loss + " rtt：" + rtt + " rtt2:" + rtt2);
        // The delay counts down on each skipped call whether or not the detector is armed, e.g.
        // startDelayStatistic(3) swallows the next three calls.
        if (stuckStatus != 1 || delayTime > 0) { //时延结束后，才开始进行统计
            if (delayTime > 0) {
                delayTime--;
            }
            return;
        }
        totalCount++;

        // Loss above the threshold (default 50) counts as both a full and a light hit, while loss
        // from 20 up to the threshold counts only as light. With the default, 60 hits both, 30
        // only light, and 19 neither.
        lossStuckValue += loss;
        //卡顿统计信息
        if (loss > getLossStuckThreshold()) { //丢包率超过阈值，记录
            lossStuckCount++;
            litterLossStuckCount++;
        } else if (loss >= 20) {
            litterLossStuckCount++;
        }

        rttStuckValue += rtt;
        // RTT and RTT2 have no light tier; only values strictly above their thresholds (500 by
        // default) are counted.
        if (rtt > getRttStuckThreshold()) { //RTT超过阈值，记录
            rttStuckCount++;
        }
        //RTT2的状态
        rtt2StuckValue += rtt2;
        if (rtt2 > getRtt2StuckThreshold()) {
            rtt2StuckCount++;
        }

        if (totalCount < 10) {
            return;
        }

        //卡顿总结，每10条统计总结一次
        if (stuckListener != null && (lossStuckCount > 5 || rttStuckCount > 5 || rtt2StuckCount > 5)) { //一次统计(10条)内超过5条数据RTT、RTT2或者丢包率卡顿
            Log.w("lbclda:stuck", "yun game stuck");
            //卡顿了，记录平均值及卡顿类型
            StuckInfo stuckInfo = new StuckInfo();
            stuckInfo.setAvgLoss(lossStuckValue / 10);
            stuckInfo.setAvgRtt(rttStuckValue / 10);
            stuckInfo.setAvgRtt2(rtt2StuckValue / 10);

            // Type 1 when loss and RTT or RTT2 are both over, 3 for loss alone, 4 for RTT or RTT2
            // alone; e.g. 6 loss hits and 7 RTT2 hits give type 1.
            if (lossStuckCount > 5 && (rttStuckCount > 5 || rtt2StuckCount > 5)) {
                stuckInfo.setStuckType(1);
            } else if (lossStuckCount > 5) {
                stuckInfo.setStuckType(3);
            } else {
                stuckInfo.setStuckType(4);
            }

            stuckListener.onStuckInfo(stuckInfo);

            stuckListener.onStuckLevel(1);

        } else if (stuckListener != null && litterLossStuckCount > 5) {
            stuckListener.onStuckLevel(2);
        } else {
            if (stuckListener != null) {
                stuckListener.onStuckLevel(0);
            }

        }

        //数值清零
        stuckStatus = 0;
        lossStuckCount = 0;
        lossStuckValue = 0;
        rttStuckCount = 0;
        rttStuckValue = 0;
        rtt2StuckCount = 0;
        rtt2StuckValue = 0;
        litterLossStuckCount = 0;
        litterRttStuckCount = 0;
        litterRtt2StuckCount = 0;
        totalCount = 0;

        // 回调中可能设置了延时
        if (delayTime > 0) {
            // A delay set from inside a callback is already reduced by this call, e.g.
            // startDelayStatistic(3) called in onStuckLevel leaves 2 updates to skip.
            delayTime--;
        }
    }

    /**
     * 开始统计卡顿
     */
    public void startStatistics() {
        if (stuckStatus == 1 || delayTime > 0) { // 已经开始统计后，就不重复统计，在初始化延时后可以开始统计
            return;
        }
        Log.d("lbclda:stuck", "start Statistics stuck");
        stuckStatus = 1;
        // The value sums are not cleared here; they are already zero whenever the detector is
        // disarmed, since each path that disarms it also zeroes them.
        lossStuckCount = 0;
        rttStuckCount = 0;
        totalCount = 0;
        litterLossStuckCount = 0;
        litterRttStuckCount = 0;
        litterRtt2StuckCount = 0;
        rtt2StuckCount = 0;
    }

    public int getSwitchLowQualityCount() {
        return switchLowQualityCount;
    }

    /**
     * These two counters are never reset here; callers increment them and read them back.
     */
    public void incrementSwitchLowQualityCount() {
        switchLowQualityCount += 1;
    }

    public int getTipStuckDownloadAllCount() {
        return tipStuckDownloadAllCount;
    }

    public void incrementTipStuckDownloadAllCount() {
        tipStuckDownloadAllCount += 1;
    }

    /**
     * Also blocks startStatistics until the delay has run down; a delay of 0 or less only disarms
     * the detector and clears the window.
     */
    public void startDelayStatistic(int delay) {
        Log.d("lbclda:stuck", "delayStatistic:" + delay);
        delayTime = delay;
        stuckStatus = 0;
        lossStuckCount = 0;
        lossStuckValue = 0;
        rttStuckCount = 0;
        rttStuckValue = 0;
        totalCount = 0;
        rtt2StuckCount = 0;
        rtt2StuckValue = 0;
        litterLossStuckCount = 0;
        litterRttStuckCount = 0;
        litterRtt2StuckCount = 0;
    }

    /**
     * A value of 0 or below keeps the current threshold, which may be an earlier override rather
     * than the default.
     */
    public void applyConfig(StuckThreshold config) {
        if (config.getLossStuck() > 0) {
            this.lossStuckThreshold = config.getLossStuck();
        }
        if (config.getRttStuck() > 0) {
            this.rttStuckThreshold = config.getRttStuck();
        }
        if (config.getRtt2Stuck() > 0) {
            this.rtt2StuckThreshold = config.getRtt2Stuck();
        }
    }

    public int getLossStuckThreshold() {
        //丢包率卡顿阈值
        return lossStuckThreshold <= 0 ? DEFAULT_LOSS_STUCK : lossStuckThreshold;
    }

    public int getRttStuckThreshold() {
        //RTT卡顿阈值，RTT超过此阈值记为一次卡顿
        return rttStuckThreshold <= 0 ? DEFAULT_RTT_STUCK : rttStuckThreshold;
    }

    /**
     * Shares the 500 default with RTT.
     */
    public int getRtt2StuckThreshold() {
        //RTT2卡顿阈值，RTT2超过此阈值记为一次卡顿
        return rtt2StuckThreshold <= 0 ? DEFAULT_RTT_STUCK : rtt2StuckThreshold;
    }

    @Override
    public String toString() {
        return "Stuck{" +
                "mLossStuckThreshold=" + lossStuckThreshold +
                ", mRttStuckThreshold=" + rttStuckThreshold +
                ", mRtt2StuckThreshold=" + rtt2StuckThreshold +
                ", mStuckStatus=" + stuckStatus +
                ", mTotalCount=" + totalCount +
                ", mDelayTime=" + delayTime +
                ", mStuckMaxStatus=" + stuckMaxStatus +
                ", mFpsZeroCount=" + fpsZeroCount +
                ", mBitrateZeroCount=" + bitrateZeroCount +
                ", mSwitchLowQualityCount=" + switchLowQualityCount +
                ", mTipStuckDownloadAllCount=" + tipStuckDownloadAllCount +
                ", mLossStuckCount=" + lossStuckCount +
                ", mLossStuckValue=" + lossStuckValue +
                ", mRttStuckCount=" + rttStuckCount +
                ", mRttStuckValue=" + rttStuckValue +
                ", mRtt2StuckCount=" + rtt2StuckCount +
                ", mRtt2StuckValue=" + rtt2StuckValue +
                ", mLitterLossStuckCount=" + litterLossStuckCount +
                ", mLitterRttStuckCount=" + litterRttStuckCount +
                ", mLitterRtt2StuckCount=" + litterRtt2StuckCount +
                ", mStuckListener=" + stuckListener +
                '}';
    }

    /**
     * 卡顿回调
     */
    public interface StuckListener {

        /**
         * @param stuckLoss 1:卡顿，2:第二级限制，0：未卡顿
         */
        void onStuckLevel(int stuckLoss);

        /**
         * Called only for a stuck window, before onStuckLevel(1); the detector leaves
         * currentBitrate at 0.
         */
        void onStuckInfo(StuckInfo info);
    }

    /** 默认丢包率卡顿门限 */
    private static final int DEFAULT_LOSS_STUCK = 50;
    /** 默认RTT卡顿门限 */
    private static final int DEFAULT_RTT_STUCK = 500;
}
