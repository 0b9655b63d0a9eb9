/*
 * Tracks which of the application's activities are started by hooking the Application lifecycle
 * callbacks, and reports foreground and background changes to one listener. startMonitor registers
 * the callbacks through the given activity's Application and keeps that activity so stopMonitor
 * can unregister from the same place. onActivityStarted adds to the started list, fires onAppFront
 * and records the top activity. onActivityStopped removes the activity and fires onAppBack once
 * the list is empty. isApplicationBack reads the same list, so it is true before any start has
 * been seen.
 */
package com.galtenor.yungame.weiduan.model;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class ActivityMonitor {
    /**
     * 保存正在显示的activity
     */
    private ArrayList<Activity> startedActivities = new ArrayList<>();
    /**
     * 注册生命周期监听
     */
    private Activity monitoredActivity;

    /**
     * Last activity seen starting; it is not cleared when that activity stops or is destroyed.
     */
    private Activity topActivity;

    public void startMonitor(Activity activity) {
        if (activity == null) {
            return;
        }
        monitoredActivity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        
    }

    /**
     * 对Activity生命周期的监听
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities.add(activity);
            if (listener != null) {
                // onAppFront fires on every start, not only when the list goes from empty to one.
                listener.onAppFront();
            }
            topActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities.remove(activity);
            if (startedActivities.isEmpty() && listener != null) {
                listener.onAppBack();
            }
            Log.d("lbclda:ActivityMonitor", "mActivities size:"+startedActivities.size());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public boolean isApplicationBack() {
        return startedActivities.isEmpty();
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    private AppStatusListener listener;
    /**
     * Replaces any earlier listener; a null listener silences both callbacks.
     */
    public void addAppStatusListener(AppStatusListener listener) {
        this.listener = listener;
    }

    public void stopMonitor() {
        if (monitoredActivity != null) {
            monitoredActivity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
}
