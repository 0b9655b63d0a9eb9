/*
 * Captures the device logcat into one file in the app cache directory and uploads it zipped when
 * asked. startGrabLog runs logcat on a background task that writes to logFile. startBlockTask
 * repeatedly kills that process, recreates the file and starts capture again, so the file only
 * holds the latest period. reportLog limits uploads per report type and queues an UploadTask,
 * which zips the log file, posts it, stores the name the server returns and deletes the zips.
 * Capture and upload share the running flag and process field, and serialise on the LogReporter
 * class lock.
 */
package com.galtenor.yungame.weiduan.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ConditionVariable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.config.LogcatRes;
import com.galtenor.yungame.weiduan.request.Response;
import com.galtenor.yungame.weiduan.task.RunnableTask;
import com.galtenor.yungame.weiduan.utils.ApiRequests;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogReporter {

    /**
     * Only waited on and never opened in this class, so each block() in BlockTask returns after
     * its full timeout.
     */
    private final ConditionVariable blockCondition = new ConditionVariable();
    private final Context context;
    /**
     * Starts true and stopGrabbing is the only writer, setting it false. After the first upload
     * that stops capture, the block loop ends and capture is not restarted.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private File logDir;
    private File logFile;
    private static LogReporter instance;
    private Process process;
    private String userId;
    private int cloudId;
    /**
     * Counts of reportLog calls per type, used only to limit uploads; they are never reset.
     */
    private int fuCount = 0;
    private int msCount = 0;
    private int otherCount = 0;
    private RunnableTask blockTask;
    private RunnableTask logcatTask;
    private RunnableTask uploadTask;

    private LogReporter(Context context) {
        if (context != null && context.getApplicationContext() != null) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        // logDir must be set before prepareLogFile and deleteOldZips read it; zips left over from
        // an earlier run are removed at start-up.
        createLogDir(context);
        prepareLogFile();
        deleteOldZips();
    }

    public static LogReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (LogReporter.class) {
                if (instance == null) {
                    instance = new LogReporter(context);
                }
            }
        }
        return instance;
    }

    public void startGrabLog() {
        Log.d("lbclda:LogReport", "startGrabLog");
        // Each call replaces logcatTask, and BlockTask calls this again every cycle, so the field
        // holds the most recent capture task.
        logcatTask = new RunnableTask(new LogcatTask());
        logcatTask.execute();
    }

    private void stopGrabbing() {
        Log.d("lbclda:LogReport", "stopGrabLog");
        running.set(false);
        // Destroying logcat closes its output, so copyStream and waitFor in runCommand return and
        // the capture task finishes.
        process.destroy();
        blockTask.cancel(true);
        logcatTask.cancel(true);
    }

    private class LogcatTask implements Runnable {
        @Override
        public void run() {
            // Clearing the buffer first keeps older lines out of the new file; -v threadtime adds
            // date, time, pid and tid to each line.
            clearLogcat();
            runCommand("logcat", "-v", "threadtime");
        }
    }

    public void startBlockTask(int time) {
        blockTask = new RunnableTask(new BlockTask(time));
        blockTask.execute();
    }

    private class BlockTask implements Runnable {
        private final int blockTime;

        private BlockTask(int blockTime) {
            this.blockTime = blockTime;
        }

        @Override
        public void run() {
            while (running.get()) {
                Log.d("lbclda:LogReport", "block " + blockTime + " s");
                // blockTime is in seconds, so startBlockTask(60) waits 60000 ms per cycle.
                blockCondition.block(blockTime * 1000);
                Log.d("lbclda:LogReport", "block out" + blockTime + " s");
                // Ends the current capture so that a fresh file and logcat process can be started.
                process.destroy();
                // Checked under the lock, so an upload that stops grabbing meanwhile is seen.
                synchronized (LogReporter.class) {
                    if (running.get()) {
                        prepareLogFile();
                        startGrabLog();
                    }
                }
                // When capture was stopped this still clears logcat, and then the loop exits
                // because running is false.
                clearLogcat();
            }
        }
    }

    private void saveServerName(String name) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes in the background; logServerName keeps the latest name returned by an
        // upload.
        shared.edit().putString("logServerName", name).apply();
    }

    private void runCommand(String... cmd) {
        FileOutputStream fileOutputStream = null;
        ProcessBuilder builder = new ProcessBuilder(cmd);
        // Merges stderr into stdout so logcat's error output lands in the same file.
        builder.redirectErrorStream(true);
        try {
            // Stored in the field so stopGrabbing and BlockTask can destroy it from other threads;
            // each call overwrites it.
            process = builder.start();
            // FileOutputStream truncates logFile, so each capture writes the file from empty.
            fileOutputStream = new FileOutputStream(logFile);
            // Blocks until logcat's output closes, which for a streaming logcat happens only when
            // the process is destroyed.
            copyStream(process.getInputStream(), fileOutputStream);
            process.waitFor();
        } catch (Throwable e) {
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void clearLogcat() {
        Log.d("lbclda:LogReport", "clearLogcat");
        try {
            // exec does not wait for the clear to finish, and the returned process is not kept.
            Runtime.getRuntime().exec("logcat -c");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Points logFile at lebian_weiduan.log in logDir, deleting any existing file and creating an
     * empty one. If the delete fails it returns and leaves the old file in place. If logDir is
     * null, logFile keeps its previous value.
     */
    private void prepareLogFile() {
        try {
            if (logDir != null) {
                logFile = new File(logDir, "lebian_weiduan.log");
                if (logFile.exists()) {
                    boolean delete = logFile.delete();
                    Log.d("lbclda:LogReport", "log file already exit, delete it:" + delete);
                    if (logFile.exists()) {
                        return;
                    } else {
                        boolean created = logFile.createNewFile();
                        Log.d("lbclda:LogReport", "create new log file:" + created);
                    }
                } else {
                    boolean created = logFile.createNewFile();
                    Log.d("lbclda:LogReport", "log file not exit, create it:" + created);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void deleteOldZips() {
        // listFiles gives null for a missing or unreadable directory, which the check allows; any
        // name ending in "zip" is removed.
        File[] files = logDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().endsWith("zip")) {
                    boolean delete = file.delete();
                    Log.d("lbclda:LogReport", "log zip file is exits, delete it:" + delete);
                }
            }
        }
    }

    private void createLogDir(Context context) {
        // Recreated when absent, since the cache directory can be emptied; a failed mkdirs is only
        // logged.
        logDir = new File(context.getCacheDir().getPath() + "/weiduanlog");
        if (!logDir.exists()) {
            boolean created = logDir.mkdirs();
            Log.d("lbclda:LogReport", "LogSaveDir not exit create it :" + created);
        }
    }

    private class UploadTask implements Runnable {

        /**
         * Decides only whether capture is stopped (and the log file started anew); the cloud id
         * goes into the zip name.
         */
        private final int reportType;

        public UploadTask(int reportType) {
            this.reportType = reportType;
        }

        @Override
        public void run() {
            // Holding the class lock stops BlockTask from restarting capture between the stop and
            // the zip, and lets only one upload run at a time.
            synchronized (LogReporter.class) {
                // reportLog passes fuCount here. The first type-1 report passes 1 and stops
                // capture, while a type-2 or type-3 report made before any type-1 report passes 0
                // and leaves capture running.
                if (reportType >= 1) {
                    stopGrabbing();
                }
                // The zip is written into logDir beside the log file and holds one entry,
                // lebian_weiduan.log.
                File zip = zipFolder(logFile.getPath(), logFile.getParent());
                if (zip != null && zip.exists()) {

                    // The class lock stays held during this call, so BlockTask's restart check
                    // waits until the upload returns.
                    Response result = ApiRequests.uploadLogcat(context, zip);
                    if (result.isSuccess()) {
                        //save serverName
                        LogcatRes res = LogcatRes.fromJson((String) result.getData());
                        // Only a non-empty new name replaces the stored one.
                        if (res.getNewName() != null && !res.getNewName().isEmpty()) {
                            saveServerName(res.getNewName());
                        }
                    }
                    Log.d("lbclda:LogReport", "uploadZipLogFile response : " + result);
                    boolean delete = zip.delete();
                    Log.d("lbclda:LogReport", "delete zip:" + delete);
                    // A capture that goes on keeps writing to the file, so only a stopped one
                    // gets a new, empty file.
                    if (reportType >= 1) {
                        prepareLogFile();
                    }
                    // Removes zips left by earlier failed attempts; the one just sent was already
                    // deleted above.
                    deleteOldZips();
                }
            }
        }
    }

    /**
     * Writes dirPath+name into the zip under the entry name. A file is copied in 4 KB chunks, and
     * an empty directory gets an entry ending in the separator. A directory's children are added
     * recursively with the directory folded into dirPath, so their entries carry only the child
     * names. dirPath must end with a separator because it is joined directly. Exceptions are
     * printed and that entry is skipped.
     */
    private void addToZip(String dirPath, String name, ZipOutputStream zos) {
        if (zos == null) {
            return;
        }
        try {
            File file = new File(dirPath + name);
            if (file.isFile()) {
                ZipEntry zipEntry = new ZipEntry(name);
                try (FileInputStream fis = new FileInputStream(file)) {
                    zos.putNextEntry(zipEntry);
                    byte[] bufs = new byte[1024 * 4];
                    int length;
                    while ((length = fis.read(bufs)) != -1) {
                        zos.write(bufs, 0, length);
                    }
                    zos.closeEntry();
                }
            } else {
                String[] fileList = file.list();
                if (fileList == null) {
                    return;
                }
                if (fileList.length <= 0) {
                    ZipEntry zipEntry = new ZipEntry(name + File.separator);
                    zos.putNextEntry(zipEntry);
                    zos.closeEntry();
                }
                for (String vv : fileList) {
                    addToZip(dirPath + name + "/", vv, zos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 1 uploads only on its first call, and types 2 and 3 on their first two calls each;
     * other types, such as the 4 sent on a crash, only log. For example, calls 1, 1, 2 give an
     * upload with fuCount 1 that stops capture, then nothing, then an upload with fuCount 2.
     */
    public void reportLog(int type) {
        Log.d("lbclda:LogReport", "reportLog : " + type + " FU count:" + fuCount + " MS count:" + msCount);
        if (type == 1) {
            fuCount++;
            if (fuCount < 2) {
                uploadTask = new RunnableTask(new UploadTask(fuCount));
                uploadTask.execute();
            }
        }
        if (type == 2) {
            msCount++;
            if (msCount <= 2) {
                uploadTask = new RunnableTask(new UploadTask(fuCount));
                uploadTask.execute();
            }
        }
        if (type == 3) {
            otherCount++;
            if (otherCount <= 2) {
                uploadTask = new RunnableTask(new UploadTask(fuCount));
                uploadTask.execute();
            }
        }

    }

    /**
     * Used only in the zip name; if this is never called the name starts with "0_null_".
     */
    public void setReportInfo(String userId, int cloudId) {
        this.userId = userId;
        this.cloudId = cloudId;
    }

    /**
     * Copies to end of stream in 8 KB reads and closes neither stream.
     */
    public void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] bs = new byte[8192];
        int count;
        while ((count = inputStream.read(bs)) != -1) {
            outputStream.write(bs, 0, count);
        }
    }

    @SuppressLint("SimpleDateFormat")
    public File zipFolder(String srcFilePath, String zipFileString) {
        Log.d("lbclda:LogReport", "ZipFolder : " + srcFilePath + " zipFileString:" + zipFileString);
        ZipOutputStream outZip;
        // A new formatter per call means no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-HH-mm-ss");
        // Name is "<cloudId>_<userId>_<MM-dd-HH-mm-ss>.zip"; two zips in the same second get
        // the same name.
        File zip = new File(zipFileString, cloudId + "_" + userId + "_" + formatter.format(new java.util.Date()) + ".zip");
        try {
            outZip = new ZipOutputStream(new FileOutputStream(zip));
            File file = new File(srcFilePath);
            // Splits the path into a parent ending in a separator and a name, which is the form
            // addToZip expects.
            addToZip(file.getParent() + File.separator, file.getName(), outZip);
            outZip.finish();
            outZip.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return zip;
    }

}
