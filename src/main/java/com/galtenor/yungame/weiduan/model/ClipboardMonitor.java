/*
 * Bridges the local clipboard and the presenter's session in both directions. The constructor
 * registers this object for primary clip changes, and each change sends the first item's text, or
 * its non-content URI, to the session. copyToClipboard writes remote text locally and remembers it
 * in lastClipText, so the change event it triggers is not sent back. stopListening removes the
 * registration.
 */
package com.galtenor.yungame.weiduan.model;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.yungame.weiduan.presenter.PlayerPresenter;

/**
 * 剪贴板监听
 */
public class ClipboardMonitor implements ClipboardManager.OnPrimaryClipChangedListener{

    private String lastClipText = null;
    private final PlayerPresenter presenter;
    private final ClipboardManager clipboardManager;

    public ClipboardMonitor(PlayerPresenter presenter) {
        this.presenter = presenter;
        clipboardManager = (ClipboardManager) presenter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.addPrimaryClipChangedListener(this);
        }
    }

    @Override
    public void onPrimaryClipChanged() {
        Log.d("lbclda:YunClipboard", "clipboard content changed");
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null) return;

        // Only the first item is read; any other items in a multi-item clip are ignored.
        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) return;

        String simpleClipData = null;
        if (item.getText() != null) {
            simpleClipData = item.getText().toString();
        } else if (item.getUri() != null && !ContentResolver.SCHEME_CONTENT.equals(item.getUri().getScheme())) {
            simpleClipData = item.getUri().toString();
        }

        if (presenter.getSession().getSession() == null) return;
        // Empty text, and text equal to the last text copied in from the session, is not sent; for
        // example, after copyToClipboard("abc") a local "abc" is suppressed.
        if (simpleClipData != null && !TextUtils.isEmpty(simpleClipData) && !simpleClipData.equals(lastClipText)) {
            presenter.getSession().getSession().sendSimpleClipDataEvent(simpleClipData);
        }
    }

    public void stopListening() {
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(this);
        }
    }

    public void copyToClipboard(String simpleClipData) {
        if (clipboardManager == null) {
            Log.w("lbclda:YunClipboard", "no ClipboardManager exist");
            return;
        }
        if (TextUtils.isEmpty(simpleClipData)) {
            Log.w("lbclda:YunClipboard", "empty simpleClipData");
            return;
        }
        lastClipText = simpleClipData;
        ClipData clip = ClipData.newPlainText(null, simpleClipData);
        clipboardManager.setPrimaryClip(clip);
    }
}
