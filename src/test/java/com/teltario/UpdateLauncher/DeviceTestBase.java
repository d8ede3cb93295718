/*
 * Builds a fresh simulated device before each test. It resets the receiver's static storage paths,
 * sends the activity's end broadcast so no boot state from an earlier test remains, and sets an
 * unplugged battery. The helpers create 2 KB packages, seed the record database, and read back the
 * latest dialog, the reboot reasons and the recovery command. After each test the recovery files
 * are removed, so every test starts with none.
 */
package com.teltario.UpdateLauncher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;

import com.teltario.UpdateLauncher.host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** A device of product Pad7, sku WW, version 1.2.3 on a user build, battery 80 %. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    static final File RECOVERY = Device.RECOVERY;
    Device device;
    File storage;

    @Before
    public void setUpDevice() {
        Device.identity("ASUS-Pad7", "WW", "1.2.3", "user");
        // These are static fields of the receiver, so they keep their values across tests in one
        // JVM and must be reset here.
        UpdateLauncherIntentReceiver.externalStoragePath = null;
        UpdateLauncherIntentReceiver.microSdPath = "/Removable/MicroSD";
        device = new Device();
        // Read after the Device constructor has reset the storage volumes.
        storage = Environment.getExternalStorageDirectory();
        // The activity's end clears the receiver's boot state and caches this test's storage.
        device.app.sendBroadcast(new Intent("com.teltario.UpdateLauncher.activity"));
        // settle runs whatever the broadcast started, so nothing is still pending when the test
        // body begins.
        device.settle();
        // Level 80 of scale 100, with no plugged extra. Tests that need another battery state send
        // their own sticky broadcast, which replaces this one.
        device.battery(80);
    }

    @After
    public void clearRecovery() {
        Device.clearRecovery();
    }

    static File file(File folder, String name) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        // Writes 2048 zero bytes, which the package list shows as "2 KB".
        Files.write(file.toPath(), new byte[2048]);
        return file;
    }

    File pkg(String name) throws IOException {
        return file(storage, name);
    }

    void record(File file, String stamp) {
        DatabaseHelper db = new DatabaseHelper(device.app);
        // The stamp is stored as the record's last_modified text. A test passes the file's
        // lastModified to mark the file as seen, or other text to leave it new.
        db.insertRecord(file.getAbsolutePath(), stamp);
        db.close();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title() {
        // Gives null when no dialog has been shown yet.
        return dialog() == null ? null : shadowOf(dialog()).getTitle().toString();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    String text(int id) {
        return device.app.getString(id);
    }

    List<String> reboots() {
        return shadowOf((PowerManager) device.app.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
    }

    static String recoveryCommand() throws IOException {
        // Trimmed so the trailing newline that prepareTarget writes does not affect comparisons.
        return new String(Files.readAllBytes(new File(RECOVERY, "command").toPath())).trim();
    }

    /** Delivers the answers one after the other. */
    void answer(String... answers) throws Exception {
        for (String answer : answers) device.answer(answer);
    }
}
