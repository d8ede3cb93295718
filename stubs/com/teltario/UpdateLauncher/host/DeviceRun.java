/*
 * The start, not the app's code and not a test: runs the app on the Robolectric host as the
 * device would, from options on the command line (see README.md), and prints what a user of the
 * device would see. Surefire runs it only when named: mvn -q test -Dtest=DeviceRun -D...
 */
package com.teltario.UpdateLauncher.host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
    private static final List<String> EVENTS = Arrays.asList("boot", "mount", "mount-sd", "unmount", "usb",
            "pcsync", "setting");
    private Device device;
    private int dialogsSeen = 0;
    private Set<Integer> notificationsSeen = new HashSet<Integer>();
    private Object endSeen;

    private static String option(String name, String def) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? def : value;
    }

    private static String[] list(String name) {
        String value = option(name, "");
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    @Test
    public void run() throws Exception {
        String product = option("device", "ASUS-Pad7"), sku = option("sku", "WW");
        String version = option("version", "1.0.0"), buildType = option("buildtype", "user");
        String battery = option("battery", "80");
        Device.identity(product, sku, version, buildType);
        device = new Device();
        device.battery(Integer.parseInt(battery));
        Device.clearRecovery();
        File storage = Environment.getExternalStorageDirectory();
        if (!option("packages", "").isEmpty()) copy(new File(option("packages", "")), storage);
        if (!option("sdcard", "").isEmpty()) device.addStorage(new File(option("sdcard", "")), true);
        if (!option("adoptable", "").isEmpty()) device.addStorage(new File(option("adoptable", "")), false);
        System.out.println("Device " + product + ", sku " + sku + ", version " + version + ", " + buildType
                + " build, battery " + battery + " %; primary storage " + storage);
        boolean ended = Device.endsProcess(() -> {
            for (String event : list("events")) step(event);
            if (!option("reason", "").isEmpty()) {
                System.out.println("> activity started with REASON " + option("reason", ""));
                device.startActivity(Integer.parseInt(option("reason", "")));
                report();
            }
            for (String answer : list("answers")) step(answer);
        });
        if (ended) {
            report();
            System.out.println("The app ended its process (System.exit).");
        }
        File command = new File(Device.RECOVERY, "command");
        System.out.println(command.exists() ? "Recovery command written: "
                + new String(Files.readAllBytes(command.toPath())).trim() : "No recovery command written.");
        PowerManager pm = (PowerManager) device.app.getSystemService(Context.POWER_SERVICE);
        System.out.println(shadowOf(pm).getRebootReasons().contains("recovery")
                ? "Reboot into recovery asked for." : "No reboot asked for.");
        Device.clearRecovery();
    }

    /**
     * One step: an event, delete=<name> (a package removed from the primary storage), or an
     * answer to the app.
     */
    private void step(String step) throws Exception {
        System.out.println("> " + step);
        if (step.startsWith("delete=")) {
            new File(Environment.getExternalStorageDirectory(), step.substring(7)).delete();
        } else if (EVENTS.contains(step) || step.startsWith("boot=")) {
            device.event(step);
        } else {
            device.answer(step);
        }
        report();
    }

    /** Prints each dialog shown and each notification posted or cleared since the last report. */
    private void report() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < shown.size(); dialogsSeen++) {
            AlertDialog dialog = (AlertDialog) shown.get(dialogsSeen);
            System.out.println("  Dialog: " + shadowOf(dialog).getTitle());
            if (shadowOf(dialog).getMessage() != null && shadowOf(dialog).getMessage().length() > 0) {
                System.out.println("    " + shadowOf(dialog).getMessage().toString().replace("\n", "\n    "));
            }
            CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                System.out.println("    [" + i + "] " + items[i].toString().replace('\u00a0', ' ').replace("\n", "  "));
            }
        }
        if (device.activity != null && device.activity.get().isDestroyed() && endSeen != device.activity) {
            endSeen = device.activity;
            System.out.println("  The activity finished.");
        }
        Set<Integer> active = new HashSet<Integer>();
        for (StatusBarNotification posted : device.notifications().getActiveNotifications()) {
            active.add(posted.getId());
            if (!notificationsSeen.contains(posted.getId())) {
                System.out.println("  Notification " + posted.getId() + ": "
                        + posted.getNotification().extras.getCharSequence("android.title") + " - "
                        + posted.getNotification().extras.getCharSequence("android.text"));
            }
        }
        for (Integer id : notificationsSeen) {
            if (!active.contains(id)) System.out.println("  Notification " + id + " cleared");
        }
        notificationsSeen = active;
    }

    private static void copy(File from, File to) throws Exception {
        Path source = from.toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
