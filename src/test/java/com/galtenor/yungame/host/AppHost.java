/*
 * Runs the app in Robolectric the way the system and a user would. Steps come from the command
 * line or are called directly. step() parses one step and acts on the top activity, then settle()
 * follows any activities that were started or finished. A stack of ActivityControllers holds the
 * open activities, top first. For each activity, the surfaces map holds the SurfaceViews and
 * TextureViews given a surface. hide() and syncSurfaces() keep that map in line with the window,
 * firing surface callbacks once per view as it enters or leaves. waitMs() and advanceClock() run
 * the main looper; waitMs() also feeds sensor readings. screen() reports visible text and new
 * toasts.
 */
package com.galtenor.yungame.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's host: starts the manifest's launcher activity in Robolectric and does what the system
 * and the user would, step by step. Steps: type:ID=TEXT, click:ID (or a dialog button's text),
 * touch:X,Y or touch:ID=X,Y (a tap on the window or inside a view), clip:TEXT (another app copies),
 * broadcast:ACTION[?KEY=VALUE&...], start:CLASS[?KEY=VALUE&...] (an activity started from outside),
 * pref:KEY=VALUE (a stored setting), back, pause and resume (a window over part of this one),
 * wait:MS (the main looper runs meanwhile), png:FILE. After each step it prints what the
 * screen shows. Activities a step starts are followed with their extras; surfaces (SurfaceView's
 * and TextureView's) are created as the window system would, a surface-fed encoder gets frames as
 * the device's camera and GPU would give it (ShadowDeviceEncoder), and the device's two sensors
 * report while listened to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDeviceEncoder.class)
public class AppHost {
    /**
     * Open activities, top first; peek() is the one the user sees, and every step acts on it.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Per activity, the surface views whose surfaces are live; an activity with no entry has had
     * its surfaces taken away.
     */
    private final Map<Activity, Set<View>> surfaces = new HashMap<>();
    /** Intents for other apps' activities, which the system would open. */
    public final List<Intent> startedElsewhere = new ArrayList<>();
    /**
     * How many of the app's shown toasts screen() has already printed, so each toast appears once.
     */
    private int toastsSeen;
    /** The device's sensors, which report a reading about every 50 ms while a listener is registered. */
    private final List<Sensor> deviceSensors = new ArrayList<>();
    /**
     * Real time of the last sensor reading; it starts at zero, so the first waitMs() pass reads at
     * once.
     */
    private long lastReading;

    /**
     * Steps are joined by newlines and passed to run() through a system property; the process
     * exits 0 only if the test passed, after printing any failure traces.
     */
    public static void main(String[] args) {
        // Robolectric loads this class again in its sandbox, so the steps go by a system property.
        System.setProperty("apphost.steps", String.join("\n", args));
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Sets up the device's cameras and sensors, opens the launcher activity and runs each step,
     * printing the screen after each. At the end it finishes every activity from the top down, so
     * each is paused, loses its surfaces and is destroyed.
     */
    @Test
    public void run() throws IOException {
        // The device's cameras: a back one (0) and a front one (1).
        for (int facing : new int[] {android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK,
                android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
            camera.facing = facing;
            // Each camera is registered under its facing value as its id.
            org.robolectric.shadows.ShadowCamera.addCameraInfo(facing, camera);
        }
        // Its sensors: an accelerometer and a gyroscope.
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = ShadowSensor.newInstance(type);
            deviceSensors.add(sensor);
            shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                    .addSensor(sensor);
        }
        start();
        print("start");
        String steps = System.getProperty("apphost.steps", "");
        // An empty property means no steps, not one empty step that would fail as unknown.
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\n")) {
            step(step);
            print(step);
        }
        while (!stack.isEmpty()) {
            finishTop();
        }
    }

    /** Starts the activity that the manifest names as the launcher. */
    public Activity start() {
        // Resolves the launcher activity in this app's own package and opens it by explicit class,
        // since open() needs a component.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return open(launch);
    }

    /** An activity started from outside, as another app or the shell would. */
    public Activity startActivity(Intent intent) {
        // Needs an activity already open: it is paused, its surfaces are destroyed and it is
        // stopped before the new one opens.
        hide(stack.peek());
        return open(intent);
    }

    public Activity current() {
        // Fails on an empty stack, so it is only valid while some activity is open.
        return stack.peek().get();
    }

    public void step(String step) throws IOException {
        // Split into two parts only, so text after the first colon, including further colons,
        // stays in the argument.
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "type":
                String[] pair = arg.split("=", 2);
                ((TextView) view(pair[0])).setText(pair.length > 1 ? pair[1] : "");
                break;
            case "click":
                click(arg);
                break;
            case "touch":
                // touch:X,Y on the window, or touch:ID=X,Y inside that view: a down, then an up.
                String[] target = arg.contains("=") ? arg.split("=", 2) : new String[] {null, arg};
                String[] xy = target[1].split(",");
                long now = SystemClock.uptimeMillis();
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    // Both events share the same down time, as one gesture does, with the event
                    // time taken fresh for each.
                    MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action,
                            Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
                    if (target[0] == null) {
                        current().dispatchTouchEvent(event);
                    } else {
                        view(target[0]).dispatchTouchEvent(event);
                    }
                }
                break;
            case "clip":
                ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText(null, arg));
                break;
            case "broadcast":
                // The part before '?' is the action, and withExtras reads the rest.
                RuntimeEnvironment.getApplication().sendBroadcast(withExtras(new Intent(arg.split("\\?")[0]), arg));
                break;
            case "start":
                startActivity(withExtras(
                        new Intent().setClassName(RuntimeEnvironment.getApplication(), arg.split("\\?")[0]), arg));
                break;
            case "pref":
                // A setting, as the host app would store it: pref:KEY=VALUE (true/false, a number or text).
                String[] setting = arg.split("=", 2);
                android.content.SharedPreferences.Editor editor = android.preference.PreferenceManager
                        .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
                // Checked in order, so "true" is stored as a boolean and "12" as an int, never as
                // text.
                if (setting[1].equals("true") || setting[1].equals("false")) {
                    editor.putBoolean(setting[0], Boolean.parseBoolean(setting[1]));
                } else if (setting[1].matches("-?\\d+")) {
                    editor.putInt(setting[0], Integer.parseInt(setting[1]));
                } else {
                    editor.putString(setting[0], setting[1]);
                }
                // commit() writes at once, so the next step already sees the value.
                editor.commit();
                break;
            case "back":
                current().onBackPressed();
                break;
            case "pause":
                // Another window over part of this one (a dialog-styled activity): the surfaces stay.
                stack.peek().pause();
                break;
            case "resume":
                stack.peek().resume();
                break;
            case "wait":
                waitMs(Long.parseLong(arg));
                break;
            case "png":
                savePng(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        // Every step ends by following started or finished activities and syncing the top window's
        // surfaces.
        settle();
    }

    /**
     * The KEY=VALUE&... after a step's '?' as extras, typed as pref: types a value (true/false, a
     * whole number, else text); a whole number with a trailing L is a long.
     */
    private static Intent withExtras(Intent intent, String arg) {
        // For example start:X?n=5&big=5L&on=true&s=hi gives an int 5, a long 5, a boolean true and
        // the string "hi".
        String[] query = arg.split("\\?", 2);
        for (String extra : query.length < 2 ? new String[0] : query[1].split("&")) {
            String[] pair = extra.split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(pair[0], Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(pair[0], Integer.parseInt(value));
            } else if (value.matches("-?\\d+L")) {
                intent.putExtra(pair[0], Long.parseLong(value.substring(0, value.length() - 1)));
            } else {
                intent.putExtra(pair[0], value);
            }
        }
        return intent;
    }

    public View view(String idName) {
        Activity activity = current();
        // An unknown name gives id 0, reported as no view rather than passed to findViewById.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getLocalClassName());
        }
        return view;
    }

    private void click(String name) {
        // Only the most recent dialog is checked; while it shows, a matching button text takes
        // priority over a view id of the same name.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && name.contentEquals(button.getText())) {
                    button.performClick();
                    return;
                }
            }
        }
        // No dialog button matched, so the name is taken as a view id; an unknown one throws.
        view(name).performClick();
    }

    /** Runs the main looper for ms milliseconds of real time, so other threads' work gets in. */
    public void waitMs(long ms) {
        // Each pass moves the looper clock 10 ms and sleeps 10 ms of real time, so clock and wall
        // time move roughly together.
        long end = System.currentTimeMillis() + ms;
        // A do-while, so even wait:0 runs one pass.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Sensors report at most once per 50 ms of real time, however many passes run.
            if (System.currentTimeMillis() - lastReading >= 50) {
                lastReading = System.currentTimeMillis();
                readSensors();
            }
            // An activity that another thread started is followed at once, as the system would.
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // On interrupt, the flag is restored and the final settle is skipped.
                return;
            }
        } while (System.currentTimeMillis() < end);
        settle();
    }

    /** Each device sensor that a listener is registered for reports a reading, as a device at rest would. */
    private void readSensors() {
        for (Sensor sensor : deviceSensors) {
            boolean accelerometer = sensor.getType() == Sensor.TYPE_ACCELEROMETER;
            SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .setValues(new float[] {0.01f, 0.02f, accelerometer ? 9.81f : 0.001f}).build();
            shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                    .sendSensorEventToListeners(event, sensor);
        }
    }

    /**
     * Moves the main looper's clock on by ms in 100 ms steps, with only a short real pause per
     * step, for work that repeats each second over tens of seconds.
     */
    public void advanceClock(long ms) {
        // The clock moves in whole 100 ms steps, so 250 gives three steps and 300 ms in total.
        for (long done = 0; done < ms; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real pause per step gives other threads a chance to run against the
                // moved clock.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        settle();
    }

    /** Follows started and finished activities until nothing changes. */
    public void settle() {
        // Runs posted work first, so activities started by it are recorded before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An implicit intent is resolved; anything outside this app is listed in
            // startedElsewhere and never opened.
            if (next.getComponent() == null) {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
                if (info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    // Another app's activity: the system would open it; the host only reports it.
                    System.out.println("started elsewhere: " + next);
                    startedElsewhere.add(next);
                    continue;
                }
                next.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
            // The current top is hidden before the next opens, as the system stops a covered
            // activity.
            hide(stack.peek());
            open(next);
        }
        // Finished activities are popped from the top; the one underneath is restarted and
        // resumed, then checked in turn.
        while (!stack.isEmpty() && current().isFinishing()) {
            Intent result = shadowOf(current()).getResultIntent();
            if (result != null) {
                // What the system hands back to the activity that started this one.
                System.out.println("result: " + shadowOf(current()).getResultCode() + " " + result + " " + result.getExtras());
            }
            finishTop();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
        }
        if (!stack.isEmpty()) {
            // Syncs the top window again, so surface views added since the last sync get their
            // surfaces.
            syncSurfaces(current());
        }
    }

    private Activity open(Intent intent) {
        ActivityController<? extends Activity> controller;
        try {
            // Needs an explicit component; the class is loaded by name and must be an Activity.
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.push(controller);
        // setup() runs create, start, resume and makes the window visible, so the view tree exists
        // before the surface sync.
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        syncSurfaces(controller.get());
        return controller.get();
    }

    private void finishTop() {
        // hide() returns the stopped controller, so destroy follows pause, surface loss and stop
        // in that order.
        hide(stack.pop()).destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pauses the activity, takes its window's surfaces away and stops it, as Android does. */
    private ActivityController<? extends Activity> hide(ActivityController<? extends Activity> controller) {
        controller.pause();
        // Removed, not just cleared, so the next sync of this activity builds a new set and gives
        // fresh surfaces.
        Set<View> live = surfaces.remove(controller.get());
        if (live != null) {
            live.forEach(AppHost::destroySurface);
            // Emptying the captured set makes later detach listeners find nothing to remove, so no
            // surface is destroyed twice.
            live.clear();
        }
        return controller.stop();
    }

    /**
     * The window system's part: each SurfaceView or TextureView shown in the window gets its
     * surface, at the view's size, and loses it the moment it leaves the window.
     */
    private void syncSurfaces(Activity activity) {
        Set<View> shown = new HashSet<>();
        findSurfaceViews(activity.getWindow().getDecorView(), shown);
        // live.add is true only for a view not seen before, so each view's create callbacks fire
        // once for each time it holds a surface.
        Set<View> live = surfaces.computeIfAbsent(activity, a -> new HashSet<>());
        for (View view : shown) {
            if (live.add(view)) {
                // When the view leaves the window, the listener removes itself and destroys the
                // surface, but only if the view is still in the set.
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        v.removeOnAttachStateChangeListener(this);
                        if (live.remove(view)) {
                            destroySurface(view);
                        }
                    }
                });
                // A view not laid out yet (0 by 0) gets 720 by 1280; a larger one keeps its size,
                // so 1080 by 1920 stays 1080 by 1920.
                int width = Math.max(view.getWidth(), 720);
                int height = Math.max(view.getHeight(), 1280);
                if (view instanceof TextureView) {
                    TextureView texture = (TextureView) view;
                    texture.setSurfaceTexture(new SurfaceTexture(0));
                    // The TextureView must already have a listener set; it is told the texture is
                    // available at the chosen size.
                    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), width, height);
                    continue;
                }
                SurfaceView surfaceView = (SurfaceView) view;
                // Every registered holder callback gets surfaceCreated and then surfaceChanged,
                // the order a real window gives.
                for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(surfaceView.getHolder());
                    callback.surfaceChanged(surfaceView.getHolder(), PixelFormat.RGBA_8888, width, height);
                }
            }
        }
    }

    private static void destroySurface(View view) {
        if (view instanceof TextureView) {
            // As the framework does when a TextureView leaves its window: the listener's
            // onSurfaceTextureDestroyed, then the SurfaceTexture is gone.
            ReflectionHelpers.callInstanceMethod(view, "releaseSurfaceTexture");
            return;
        }
        // Every callback registered on the fake holder is told the surface is gone.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(((SurfaceView) view).getHolder());
        }
    }

    private static void findSurfaceViews(View view, Set<View> found) {
        // Surface views are collected and not searched further; other groups are walked depth
        // first.
        if (view instanceof SurfaceView || view instanceof TextureView) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findSurfaceViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** What the screen shows: the visible texts, new toasts and a showing dialog. */
    public String screen() {
        // Calling this uses up new toasts, so a second call right after shows none of them.
        StringBuilder out = new StringBuilder();
        if (stack.isEmpty()) {
            return "(no activity)\n";
        }
        out.append("[").append(current().getLocalClassName()).append("]\n");
        texts(current().getWindow().getDecorView(), out);
        List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.append("toast: ").append(toastText(toasts.get(toastsSeen))).append('\n');
        }
        // Only the latest dialog is reported, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static CharSequence toastText(android.widget.Toast toast) {
        try {
            // Reads the text that Robolectric's shadow keeps for each toast, so every toast prints
            // its own text.
            Object shadow = org.robolectric.shadow.api.Shadow.extract(toast);
            java.lang.reflect.Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            return (CharSequence) text.get(shadow);
        } catch (ReflectiveOperationException e) {
            // If the field can't be read, falls back to the latest toast's text, which may belong
            // to a different toast.
            return ShadowToast.getTextOfLatestToast();
        }
    }

    private void texts(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append("  ");
            // Only views with a real id get a name prefix.
            if (view.getId() != View.NO_ID && view.getId() > 0) {
                try {
                    out.append(view.getResources().getResourceEntryName(view.getId())).append(": ");
                } catch (RuntimeException ignored) {
                    // A framework id without a name.
                }
            }
            out.append(text.getText());
            if (view instanceof CompoundButton) {
                // Checkable buttons also show their state, as [on] or [off].
                out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            }
            out.append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void print(String step) {
        System.out.println("== " + step);
        System.out.print(screen());
    }

    private void savePng(String file) throws IOException {
        View root = current().getWindow().getDecorView();
        // At least 1 by 1 pixel, since a bitmap can't have a zero side when the window hasn't been
        // measured.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Lossless PNG; quality 100 is ignored for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
