/*
 * Turns remote requests into Android activity launches and status-bar notifications.
 * startActivityFromUri picks one of three intent shapes from the action and the uri's scheme.
 * Contact insert or edit intents get name, phone and data-row extras rebuilt from a JSON string.
 * Sms view or sendto intents get a fixed set of string extras. Any other action with a non-empty
 * uri gets only its data. updateNotifications parses each JSON notification string and posts or
 * cancels it by its key; both methods are static and keep no state between calls.
 */
package com.galtenor.yungame.weiduan.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.yungame.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galtenor.yungame.weiduan.config.Settings;

public class ActivityLauncher {

    /**
     * Log tag shared by both methods of this class.
     */
    private static final String TAG = "lbclda:YunActivity";

    /**
     * Start an activity for the given action and uri, see {@link android.content.Intent#setData}.
     * For contact inserts and sms intents, extras are read from <code>extra</code>, a JSONObject
     * encoded as a string.
     */
    public static void startActivityFromUri(Context appContext, String action, String uri,
                                            String mime, String extra) {
        // The full request, including the raw extra string, is logged only while Settings.enabled
        // is set.
        if (Settings.enabled) {
            Log.i(TAG, "onStartActivityUri(action=" + action + ", uri=" + uri + ", type="
                    + mime + ", extraArgs=" + extra + ")");
        }

        Intent intent = null;
        String scheme = null;

        // The scheme is used only by the sms branch; it stays null for an empty uri, so such a
        // request can never match that branch.
        if (!TextUtils.isEmpty(uri)) {
            scheme = Uri.parse(uri).getScheme();
        }
        // Branch order matters: the insert test runs before the sms test, so an insert action with
        // an sms uri still gets contact extras.
        if (Intent.ACTION_INSERT.equals(action)
                || Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            intent = new Intent(action);

            // Uri and mime go in through one setDataAndType call because Intent.setData and
            // Intent.setType each clear the other; when only one of them is present, only that one
            // is set.
            if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(mime)) {
                intent.setDataAndType(Uri.parse(uri), mime);
            } else if (!TextUtils.isEmpty(uri)) {
                intent.setData(Uri.parse(uri));
            } else if (!TextUtils.isEmpty(mime)) {
                intent.setType(mime);
            }

            // Build up extras
            Bundle extras = new Bundle();
            // An empty or unparsable extra string leaves the bundle empty, but the intent is still
            // built and launched.
            if (!TextUtils.isEmpty(extra)) {
                JSONObject obj;
                try {
                    obj = new JSONObject(extra);
                } catch (JSONException e) {
                    obj = null;

                    Log.w(TAG, "failed to create JSONObject from string:" + extra + " :"
                            + e.toString());
                }

                if (obj != null) {
                    // One try covers every field. A JSONException on a later field, such as a data
                    // value that is not an array, stops the copy there, while keys already copied
                    // stay in the bundle.
                    try {
                        if (obj.has(ContactsContract.Intents.Insert.PHONE)) {
                            extras.putString(ContactsContract.Intents.Insert.PHONE,
                                    obj.getString(ContactsContract.Intents.Insert.PHONE));
                        }
                        if (obj.has(ContactsContract.Intents.Insert.NAME)) {
                            extras.putString(ContactsContract.Intents.Insert.NAME,
                                    obj.getString(ContactsContract.Intents.Insert.NAME));
                        }
                        if (obj.has(ContactsContract.Intents.Insert.DATA)) {
                            JSONArray data = obj.getJSONArray(ContactsContract.Intents.Insert.DATA);
                            // Reconstruct ArrayList<ContentValues>
                            ArrayList<ContentValues> mData = new ArrayList<ContentValues>();
                            JSONObject innerObj;
                            // Each array element becomes one ContentValues. An element without an
                            // "mValues" object still adds an empty ContentValues, so the list
                            // keeps the length and order of the JSON array.
                            for (int i = 0, e = data.length(); i < e; i++) {
                                innerObj = data.getJSONObject(i);
                                ContentValues cv = new ContentValues();
                                if (innerObj != null && innerObj.has("mValues")) {
                                    JSONObject cvObj = innerObj.getJSONObject("mValues");
                                    if (cvObj.has(ContactsContract.Data.DATA1)) {
                                        cv.put(ContactsContract.Data.DATA1, cvObj.getString(ContactsContract.Data.DATA1));
                                    }
                                    if (cvObj.has(ContactsContract.Data.DATA2)) {
                                        // DATA2 is read as an int, so a non-numeric value throws
                                        // and ends the whole extras parse; for example, "data2":2
                                        // stores the integer 2. The other three columns are copied
                                        // as strings.
                                        cv.put(ContactsContract.Data.DATA2, cvObj.getInt(ContactsContract.Data.DATA2));
                                    }
                                    if (cvObj.has(ContactsContract.Data.MIMETYPE)) {
                                        cv.put(ContactsContract.Data.MIMETYPE, cvObj.getString(ContactsContract.Data.MIMETYPE));
                                    }
                                    if (cvObj.has(ContactsContract.Data.DATA4)) {
                                        cv.put(ContactsContract.Data.DATA4, cvObj.getString(ContactsContract.Data.DATA4));
                                    }
                                }

                                mData.add(cv);
                            }
                            extras.putParcelableArrayList(ContactsContract.Intents.Insert.DATA, mData);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse JSON args:" + e.toString());
                    }
                }
            }
            // The bundle is attached even when it is empty, which adds no extras.
            intent.putExtras(extras);
        } else if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO
                .equals(action))
                && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            intent = new Intent(action);

            if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(mime)) {
                intent.setDataAndType(Uri.parse(uri), mime);
            } else if (!TextUtils.isEmpty(uri)) {
                intent.setData(Uri.parse(uri));
            } else if (!TextUtils.isEmpty(mime)) {
                intent.setType(mime);
            }

            // Build up extras
            Bundle extras = new Bundle();
            if (!TextUtils.isEmpty(extra)) {
                JSONObject obj;
                try {
                    obj = new JSONObject(extra);
                } catch (JSONException e) {
                    obj = null;

                    Log.w(TAG, "failed to create JSONObject from string:" + extra + " :"
                            + e.toString());
                }

                if (obj != null) {
                    // Only these four keys are copied, each as a string; any other key in the JSON
                    // is ignored.
                    String[] values = {"address", "sms_body", Intent.EXTRA_TEXT,
                            Intent.EXTRA_EMAIL};
                    int i, e;

                    for (i = 0, e = values.length; i < e; i++) {
                        // The try sits inside the loop, so a bad value for one key skips only that
                        // key and the rest are still copied.
                        try {
                            if (obj.has(values[i])) {
                                extras.putString(values[i], obj.getString(values[i]));
                            }
                        } catch (JSONException e1) {
                            Log.e(TAG, "failed to parse JSON args:" + e1.toString());
                        }
                    }
                }
            }
            intent.putExtras(extras);
        } else if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(uri)) {
            intent = new Intent(action);
            intent.setData(Uri.parse(uri));
        }

        if (intent != null) {
            // The launch goes through a Context rather than an Activity, and Android requires
            // FLAG_ACTIVITY_NEW_TASK for that. setFlags also replaces any flags set earlier.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                appContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "failed to start remote activity request:" + e.toString());
            }
        }
    }

    /** Update notifications based on JSON format. If mode == 1, the listed notifications are cancelled. */
    public static void updateNotifications(Context appContext, long creationTimeMs, int number,
                                           int mode, String[] notificationStrings) {
        Context context = appContext;
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        JSONObject obj;

        // Only the first number entries are read, so number must not exceed the array length; zero
        // or a negative value does nothing.
        for (int i = 0; i < number; i++) {
            String tag;
            String title;
            String content;
            String tickerText;
            // All four fields are required; bad JSON or a missing field skips just that entry and
            // moves on to the next.
            try {
                obj = new JSONObject(notificationStrings[i]);
                tag = obj.getString("key");
                title = obj.getString("title");
                content = obj.getString("text");
                tickerText = obj.getString("tick");
            } catch (Exception e) {
                Log.e(TAG, "Parse notification " + notificationStrings[i] + " failed !", e);
                continue;
            }

            // The key becomes the notification tag; an entry with an empty key is neither posted
            // nor cancelled.
            if (!TextUtils.isEmpty(tag)) {
                if (mode == 1) {
                    // Posting and cancelling use the same fixed id, so each notification is
                    // identified by its tag alone. Posting a tag that is already shown replaces
                    // it.
                    nm.cancel(tag, 1193046);
                } else {
                    Notification.Builder nb = new Notification.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
                            .setContentText(content).setTicker(tickerText).setPriority(Notification.PRIORITY_DEFAULT)
                            .setAutoCancel(false);

                    // Sound is added only after more than 5000 ms have passed since
                    // creationTimeMs. With creationTimeMs 3 s in the past the notification is
                    // silent; 6 s in the past it plays the default sound.
                    if (System.currentTimeMillis() - creationTimeMs > 5 * 1000) {
                        nb.setDefaults(Notification.DEFAULT_SOUND);
                    }

                    nm.notify(tag, 1193046,
                            nb.build());
                }
            }
        }
    }

}
