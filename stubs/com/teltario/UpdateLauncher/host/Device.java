/*
 * Stand-in for the device around the app, not the app's code. Robolectric only records the
 * services and activities that the app starts; this class does the device's part: it sets the
 * device's identity and battery, delivers the device's events to the app's receiver, builds and
 * runs each start that the app asks for, answers the app's dialogs, and turns the app's
 * System.exit into the end of the step that called it.
 */
package com.teltario.UpdateLauncher.host;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.teltario.UpdateLauncher.UpdateLauncher;
import com.teltario.UpdateLauncher.UpdateLauncherIntentReceiver;
import com.teltario.UpdateLauncher.UpdateLauncherService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;

import static org.robolectric.Shadows.shadowOf;

public class Device {
    /** Where the app and recovery talk, a fixed path on the device. */
    public static final File RECOVERY = new File("/cache/recovery");
    public final Application app = RuntimeEnvironment.getApplication();
    /** The activity that the app started last. */
    public ActivityController<UpdateLauncher> activity;
    private String sdPath;

    /** A device with no storage but its primary one. */
    public Device() {
        ShadowDeviceStorage.reset();
    }

    /** Thrown in place of the app's System.exit. */
    public static class ProcessEnded extends SecurityException {
    }

    /** Sets the device's identity; the app reads it once, when its classes load. */
    public static void identity(String device, String sku, String version, String buildType) {
        ShadowSystemProperties.override("ro.product.device", device);
        ShadowSystemProperties.override("ro.build.asus.sku", sku);
        ShadowSystemProperties.override("ro.build.asus.version", version);
        ShadowSystemProperties.override("ro.build.type", buildType);
    }

    /** The device's battery, unplugged: level percent. */
    public void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** A microSD card (sd true) or an adoptable disk at the folder. */
    public void addStorage(File folder, boolean sd) {
        ShadowDeviceStorage.addVolume(folder.getAbsolutePath(), sd);
        if (sd) sdPath = folder.getAbsolutePath();
    }

    /**
     * Delivers one of the device's events: boot, boot=<status> (recovery's last_update_status
     * written first), mount, mount-sd, unmount, usb (MTP disconnected), pcsync or setting; then
     * runs what the app starts.
     */
    public void event(String name) throws IOException {
        Intent intent;
        if (name.startsWith("boot=")) {
            RECOVERY.mkdirs();
            Files.write(new File(RECOVERY, "last_update_status").toPath(), name.substring(5).getBytes());
            intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        } else if (name.equals("boot")) {
            intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        } else if (name.startsWith("mount")) {
            String path = name.equals("mount-sd") ? sdPath : Environment.getExternalStorageDirectory().getPath();
            intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(path)));
        } else if (name.equals("unmount")) {
            intent = new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
                    Uri.fromFile(Environment.getExternalStorageDirectory()));
        } else if (name.equals("usb")) {
            intent = new Intent("android.hardware.usb.action.USB_STATE")
                    .putExtra("mtp", true).putExtra("connected", false);
        } else if (name.equals("pcsync")) {
            intent = new Intent("com.teltario.pcsynclauncher.PCSYNC_DISCONNECTED");
        } else if (name.equals("setting")) {
            intent = new Intent("com.teltario.UpdateLauncher.setting");
        } else {
            throw new IllegalArgumentException("unknown event " + name);
        }
        // Robolectric matches manifest receivers by action alone: an intent with data goes to
        // the receiver directly.
        if (intent.getData() != null) {
            new UpdateLauncherIntentReceiver().onReceive(app, intent);
        } else {
            app.sendBroadcast(intent);
        }
        settle();
    }

    /** Starts the activity with this REASON, as another part of the system would. */
    public void startActivity(int reason) {
        app.startActivity(new Intent(app, UpdateLauncher.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("REASON", reason));
        settle();
    }

    /**
     * Answers the app: an entry's index in the list, ok, cancel (the dialog's Cancel button, or
     * the dialog cancelled where it has none), back, home, or tap (the notification).
     */
    public void answer(String answer) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (answer.matches("\\d+|ok|cancel") && (dialog == null || !dialog.isShowing())) {
            throw new IllegalStateException("no dialog is shown to answer " + answer);
        }
        if (answer.matches("\\d+")) {
            shadowOf(dialog).clickOnItem(Integer.parseInt(answer));
        } else if (answer.equals("ok")) {
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        } else if (answer.equals("cancel")) {
            if (dialog.getButton(Dialog.BUTTON_NEGATIVE) != null) {
                dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
            } else {
                dialog.cancel();
            }
        } else if (answer.equals("back")) {
            activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else if (answer.equals("home")) {
            activity.userLeaving();
        } else if (answer.equals("tap")) {
            notifications().getActiveNotifications()[0].getNotification().contentIntent.send();
        } else {
            throw new IllegalArgumentException("unknown answer " + answer);
        }
        settle();
    }

    public NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs the queued work, then each service and activity start that the app asked for, and
     * ends a finished activity, until nothing is left.
     */
    public void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (service != null) {
                Robolectric.buildService(UpdateLauncherService.class, service).create().startCommand(0, 1);
            } else if (started != null) {
                activity = Robolectric.buildActivity(UpdateLauncher.class, started).setup();
            } else if (activity != null && activity.get().isFinishing() && !activity.get().isDestroyed()) {
                activity.pause().stop().destroy();
            } else {
                return;
            }
        }
    }

    /** Removes what the app and the device left in /cache/recovery. */
    public static void clearRecovery() {
        new File(RECOVERY, "command").delete();
        new File(RECOVERY, "last_update_status").delete();
        RECOVERY.delete();
    }

    /** Runs the step; true when the app ended its process in it (System.exit). */
    public static boolean endsProcess(Step step) throws Exception {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ProcessEnded();
            }
        });
        try {
            step.run();
            return false;
        } catch (Exception e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ProcessEnded) return true;
            }
            throw e;
        } finally {
            System.setSecurityManager(null);
        }
    }

    public interface Step {
        void run() throws Exception;
    }
}
