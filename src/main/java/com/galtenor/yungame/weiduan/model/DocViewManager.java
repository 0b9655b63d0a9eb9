/*
 * Receives remote documents block by block and writes each one to its own file in the app's
 * private docs directory, tracking each transfer as an OutputChunk keyed by its doc session id.
 * openDocSession checks the request, picks a unique file name and opens the stream. writeDocData
 * then appends blocks that must arrive in order, and ends the session with an end event on any
 * mismatch or write error. A completed download becomes the active session until a newer one
 * completes or onDocViewActivityFinished ends it. All session state changes happen while holding
 * the docSessions lock.
 */
package com.galtenor.yungame.weiduan.model;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.yungame.weiduan.beans.game.OutputChunk;
import com.galtenor.yungame.weiduan.config.Settings;
import com.galtenor.yungame.weiduan.presenter.PlayerPresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DocViewManager {
    private static final boolean DEBUG = Settings.enabled;
    /**
     * Open transfers keyed by doc session id; this map is also the lock for every change to
     * session state.
     */
    private final HashMap<Integer, OutputChunk> docSessions = new HashMap<Integer, OutputChunk>();
    /**
     * Set after the first open, so files left from earlier runs are deleted only once per manager.
     */
    private boolean docDirReady = false;
    private final PlayerPresenter presenter;
    /**
     * -1 means no completed document is active; otherwise the session whose last block arrived
     * most recently.
     */
    private int activeDocSessionId = -1;

    /**
     * 下载进度框
     */
    private ProgressDialog progressDialog = null;

    /**
     * Percent from 0 to 100, read by progressRunnable; every path that ends a transfer sets it to
     * 100 so the dialog is dismissed on its next poll.
     */
    private int downloadProgress = 0;

    /**
     * 更新下载进度
     */
    private Runnable progressRunnable = new Runnable() {
        // Reposts itself every 500 ms while progress is below 100, creating and showing the dialog
        // on first use; at 100 it dismisses the dialog and stops reposting.
        public void run() {
            int total = 100;
            if (downloadProgress < total) {
                getProgressDialog().show();
                getProgressDialog().setProgress(downloadProgress);
                presenter.getHandler().postDelayed(this, 500);
            } else {
                getProgressDialog().dismiss();
            }
        }
    };

    public DocViewManager(PlayerPresenter presenter) {
        this.presenter = presenter;
    }

    private void showToast(final String error) {
        presenter.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(presenter.getContext(), error , Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a name from the session and handle when none is given, then rescans all open sessions
     * and appends -1, -2 and so on until no session uses the name. Example: with "a" and "a-1"
     * open, the first pass gives "a-1", and the second finds that name too and gives "a-1-2".
     */
    private String makeUniqueFileName(String requestedName, int viewSession, int handle) {
        if (TextUtils.isEmpty(requestedName)) {
            requestedName = "remote-" + viewSession + "-" + handle;
        }
        int suffix = 1;
        while (true) {
            boolean nameUsed = false;
            for (Map.Entry<Integer, OutputChunk> e : docSessions.entrySet()) {
                OutputChunk doc = e.getValue();
                if (doc.name.equals(requestedName)) {
                    requestedName += "-" + suffix;
                    nameUsed = true;
                    break;
                }
            }
            if (!nameUsed)
                break;
            suffix++;
        }
        return requestedName;
    }

    /**
     * Unknown ids do nothing; close errors are ignored, and the written file stays on disk.
     */
    private void closeDocSession(int docSessionId) {
        if (!docSessions.containsKey(docSessionId)) {
            return;
        }
        OutputChunk doc = docSessions.get(docSessionId);
        if (doc != null && doc.sink != null) {
            try {
                doc.sink.close();
            } catch (IOException e) {
            }
        }
        docSessions.remove(docSessionId);
    }

    /**
     * Callers must hold the docSessions lock. The remote side is told the session ended, canceled
     * or not, only when a session exists, and errorMsg is shown only if it is non-empty and
     * showToast is set.
     */
    private void finishDocSessionLocked(ZMCAPlayerController.Session session, int docSessionId, boolean canceled, String errorMsg, boolean showToast) {
        Log.i("lbclda:YunDoc", "finishDocSessionLocked(docSessionId=" + docSessionId + ", canceled=" + canceled + ", reason=" + errorMsg + ")");
        closeDocSession(docSessionId);
        if (session != null){
            session.sendRemoteDocViewSessionEndEvent(docSessionId, canceled);
        }
        if (!TextUtils.isEmpty(errorMsg) && showToast) {
            showToast(errorMsg);
        }
    }

    /**
     * With no session it returns without replying. Every other rejection (duplicate id, empty mime
     * type, size of zero or less or above 52428800 bytes, unusable file) sends a canceled end
     * event for the id.
     */
    public void openDocSession(int docSessionId, int handle, String name, long totalSize, String mimeType) {
        if (presenter.getSession().getSession() == null) {
            Log.w("lbclda:YunDoc", "no session exist");
            return;
        }
        synchronized (docSessions) {
            if (!docDirReady) {
                clearDirectory(getDocDirPath());
                docDirReady = true;
            }
            // A duplicate id is refused rather than replacing the open transfer and its stream.
            if (docSessions.containsKey(docSessionId)) {
                Log.w("lbclda:YunDoc", "viewSession " + docSessionId + " has already exist");
                presenter.getSession().getSession().sendRemoteDocViewSessionEndEvent(docSessionId, true);
                return;
            }

            if (TextUtils.isEmpty(mimeType)) {
                Log.w("lbclda:YunDoc", "invalid mime");
                presenter.getSession().getSession().sendRemoteDocViewSessionEndEvent(docSessionId, true);
                return;
            } else if (totalSize <= 0 || totalSize > 52428800) {
                Log.w("lbclda:YunDoc", "invalid doc size:" + totalSize);
                presenter.getSession().getSession().sendRemoteDocViewSessionEndEvent(docSessionId, true);
                return;
            }

            name = makeUniqueFileName(name, docSessionId, handle);
            FileOutputStream sink = null;
            try {
                File tempFile = new File(getDocDirPath() + name);
                // The name comes from the remote side, so its canonical path must stay inside the
                // docs directory; a name like "../x" resolves outside and leaves sink null.
                if (!isInDocDir(tempFile)) {
                    Log.w("lbclda:YunDoc", "invalid doc file name " + name);
                } else {
                    // False only means the file already existed; it is logged, and the stream then
                    // overwrites it.
                    if (!tempFile.createNewFile()) {
                        Log.w("lbclda:YunDoc", "createNewFile " + tempFile.getPath() + " fail");
                    }
                    sink = new FileOutputStream(tempFile);
                }
            } catch (IOException e) {
                Log.w("lbclda:YunDoc", "failed to create temp doc file " + name + ":" + e.toString());
            }
            if (sink == null) {
                presenter.getSession().getSession().sendRemoteDocViewSessionEndEvent(docSessionId, true);
                return;
            }

            OutputChunk doc = new OutputChunk(handle, name, totalSize, mimeType, sink);
            docSessions.put(docSessionId, doc);

            // Removing the pending runnable first keeps a single chain of progress polls running.
            downloadProgress = 0;
            presenter.getHandler().removeCallbacks(progressRunnable);
            presenter.getHandler().post(progressRunnable);
        }
    }

    /**
     * Each block must carry the session's handle and start exactly at the bytes written so far.
     * The first block has offset 0, and the second has an offset equal to the first block's
     * length.
     */
    public void writeDocData(int docSessionId, int handle, long offset, boolean lastBlock, byte[] data) {
        if (presenter.getSession().getSession() == null) {
            Log.w("lbclda:YunDoc", "no session exist");
            return;
        }
        synchronized (docSessions) {
            if (!docSessions.containsKey(docSessionId)) {
                Log.w("lbclda:YunDoc", "no doc view session " + docSessionId + " exist");
                presenter.getSession().getSession().sendRemoteDocViewSessionEndEvent(docSessionId, true);
                return;
            }

            OutputChunk doc = docSessions.get(docSessionId);
            if (doc != null && (doc.handle != handle || doc.written != offset)) {
                downloadProgress = 100;
                Log.w("lbclda:YunDoc", "invalid state in doc view session " + docSessionId
                        + ", doc.mHandle=" + doc.handle + ", doc.mOffset=" + doc.written + ", handle=" + handle + ", offset=" + offset);
                finishDocSessionLocked(presenter.getSession().getSession(), docSessionId, true, "error in receive doc file", true);
                return;
            }
            boolean saveError = false;
            if (doc != null) {
                try {
                    doc.sink.write(data);
                } catch (IOException e) {
                    Log.w("lbclda:YunDoc","failed to write data to temp doc file:" + e.toString());
                    saveError = true;
                }
            }

            if (saveError) {
                downloadProgress = 100;
                finishDocSessionLocked(presenter.getSession().getSession(), docSessionId, true, "error in save doc file", true);
                return;
            }

            if (doc != null)
                doc.written += data.length;
            // Written share of the declared size: 5,242,880 of 10,485,760 bytes gives 50.
            if (doc != null)
                downloadProgress = (int) ((doc.written / (float)doc.size) * 100);

            // On the last block, the previously active session is ended quietly and this one
            // becomes active. Its stream stays open until it is finished in turn.
            if (lastBlock) {
                if (activeDocSessionId != -1) {
                    finishDocSessionLocked(presenter.getSession().getSession(), activeDocSessionId, false, "new doc view session started", false);
                }
                activeDocSessionId = docSessionId;
                downloadProgress = 100;
            }
        }
    }

    /**
     * Closes every stream and empties the map without sending end events.
     */
    public void closeAllDocSessions() {
        synchronized(docSessions) {
            Iterator<Map.Entry<Integer, OutputChunk>> i = docSessions.entrySet().iterator();
            while (i.hasNext()) {
                OutputChunk doc = i.next().getValue();
                if (doc != null && doc.sink != null) {
                    try {
                        doc.sink.close();
                    } catch (IOException e) {
                    }
                }
            }
            docSessions.clear();
            downloadProgress = 100;
        }
    }

    /**
     * The unlocked check only skips the work when nothing is active.
     */
    public void onDocViewActivityFinished() {
        if (activeDocSessionId != -1) {
            synchronized (docSessions) {
                finishDocSessionLocked(presenter.getSession().getSession(), activeDocSessionId, false, "doc view activity finished", false);
                activeDocSessionId = -1;
            }
        }
    }

    public int getActiveDocSessionId() {
        return activeDocSessionId;
    }

    private ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(presenter.getContext());
            progressDialog.setTitle("Downloading remote doc files"); // 进度框标题
            progressDialog.setIndeterminate(false); // 是否是不明确的，无法显示进度的进度框
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
        }

        return progressDialog;
    }

    /**
     * Creates the directory if it is missing and deletes only its direct children; failures are
     * logged.
     */
    private void clearDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()){
            dir.mkdirs();
        }

        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!child.delete()) {
                        Log.w("lbclda:YunDoc","failed to delete file:" + child.getAbsolutePath());
                    }
                }
            }
        }
    }


    private String getDocDirPath() {
        return presenter.getContext().getFilesDir() + "/docs/";
    }

    private boolean isInDocDir(File file) throws IOException {
        // The added separator stops a sibling such as "docs2" from passing the prefix test.
        String dirPath = new File(getDocDirPath()).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

}
