/*
 * Drives each job of the app end to end through the simulated device. A storage event or an
 * activity start leads to the package list, a choice, confirmations, the recovery command and a
 * reboot. Leaving the list leads to the reminder, a reboot leads to the result dialog, and an old
 * database leads to an upgrade. Each test runs on the base class's fresh device. The two package
 * names sit one step above and one step below the device's version 1.2.3.
 */
package com.teltario.UpdateLauncher;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltario.UpdateLauncher.host.Device;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job of the app, from the event that starts it. */
public class JobsTest extends DeviceTestBase {
    static final String NEWER = "UL-Pad7-WW-1.2.4-user.zip";
    static final String OLDER = "UL-Pad7-WW-1.2.2-user.zip";

    void reminder() {
        device.app.sendBroadcast(new Intent("com.teltario.UpdateLauncher.notify"));
        device.settle();
        // The reminder is posted first so that later steps can show they remove it.
        assertNotNull(shadowOf(device.notifications()).getNotification(UpdateLauncherIntentReceiver.startupCode));
    }

    int records() {
        DatabaseHelper db = new DatabaseHelper(device.app);
        // Counts every row that the helper returns for a query with no columns and no filter.
        Cursor cursor = db.queryRecords(null, null, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    @Test
    public void mountListsMatchingPackagesFromTheFourFolders() throws Exception {
        // A sibling folder of primary storage. It is registered below as the microSD card, so
        // mount-sd sends this path.
        File sd = new File(storage.getParentFile(), "microsd");
        pkg("UL-Pad7-WW-1.2.4-user.zip");
        pkg("ASUS/Update/UL-Pad7-WW-1.2.5-user.zip");
        file(sd, "UL-Pad7-WW-1.2.6-user.zip");
        file(sd, "ASUS/Update/UL-Pad7-WW-1.2.7-user.zip");
        // The product field names a different device, so the matcher rejects it; four of the five
        // files are listed.
        pkg("UL-Pad9-WW-1.2.8-user.zip");
        device.addStorage(sd, true);
        device.event("mount-sd");

        assertEquals(text(R.string.title_select_update), title());
        CharSequence[] entries = shadowOf(dialog()).getItems();
        assertEquals(4, entries.length);
        // The first entry stays first and the others are listed in reverse.
        String[] versions = {"1.2.4", "1.2.7", "1.2.6", "1.2.5"};
        for (int i = 0; i < 4; i++) {
            assertTrue(entries[i].toString().startsWith("UL-Pad7-WW-" + versions[i] + "-user\n"));
        }
        // An entry holds the base name, a newline, then a yyyy/MM/dd HH:mm:ss date and the size.
        // (?s) lets '.' cross the newline, and 2048 bytes show as 2 KB.
        assertTrue(entries[0].toString().matches("(?s).*\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d.*2 KB"));
    }

    @Test
    public void chosenPackageIsConfirmedRecordedAndInstalledThroughRecovery() throws Exception {
        pkg(NEWER);
        pkg("ASUS/Update/" + OLDER);
        device.event("mount");
        // Entry 1 is the package below the device's version. After the list's ok, it needs two
        // confirmations, title_newer and then title_newer_confirm naming 1.2.2, before the
        // install.
        answer("1", "ok");
        assertEquals(text(R.string.title_newer), title());
        answer("ok");
        assertEquals(text(R.string.title_newer_confirm), title());
        assertTrue(message().contains("1.2.2"));
        answer("ok");

        // The file is created under external storage, but recovery is given its /data/media/0
        // path.
        assertEquals("--update_package=/data/media/0/ASUS/Update/" + OLDER, recoveryCommand());
        assertEquals(Collections.singletonList("recovery"), reboots());
        // Two records, as many as the packages listed, although only one was installed.
        assertEquals(2, records());
    }

    @Test
    public void lowBatteryRefusesTheInstall() throws Exception {
        // 14 of 100, while the base class's 80 installs; the confirmation's text names 15%.
        device.battery(14);
        pkg(NEWER);
        device.event("mount");
        // Select entry 0, confirm the list, then confirm the one question for a newer package; the
        // battery check runs only after that.
        answer("0", "ok", "ok");
        assertEquals(text(R.string.title_error), title());
        assertEquals(text(R.string.prompt_battery_low), message());
        // No command file exists, so the check comes before prepareTarget.
        assertFalse(new File(RECOVERY, "command").exists());
        assertTrue(reboots().isEmpty());
    }

    @Test
    public void packageGoneBeforeTheInstallIsInvalid() throws Exception {
        File pkg = pkg(NEWER);
        device.event("mount");
        // Deleted after the list was built but before the install, so the file must be checked
        // again at install time.
        pkg.delete();
        answer("0", "ok", "ok");
        assertEquals(text(R.string.title_error), title());
        assertEquals(text(R.string.prompt_update_invalid), message());
        assertTrue(reboots().isEmpty());
    }

    @Test
    public void reason789InstallsTheFirstPackageAtOnce() throws Exception {
        pkg(NEWER);
        pkg("ASUS/Update/" + OLDER);
        // REASON 789 skips every dialog and installs the first entry. That is the newer package at
        // the storage root, not the older one in the update folder.
        device.startActivity(789);
        assertNull(dialog());
        assertEquals("--update_package=/data/media/0/" + NEWER, recoveryCommand());
        assertEquals(Collections.singletonList("recovery"), reboots());
    }

    @Test
    public void failedUpdateIsReportedAfterTheRebootAndItsRecordsCleared() throws Exception {
        // A record with stamp 0 and a copy in the download cache are what a failed result must
        // clean up.
        record(pkg(NEWER), "0");
        File copy = file(new File(UpdateLauncher.downloadCacheDir), NEWER);
        // Writes status 1 and then delivers boot; getResultCode trims the trailing newline.
        device.event("boot=1\n");

        assertEquals(text(R.string.title_update), title());
        assertEquals(text(R.string.prompt_update_failed) + "\n\n" + text(R.string.suggest_retry_update), message());
        // getResultCode deleted the status after reading it, so another boot would report nothing.
        assertFalse(new File(RECOVERY, "last_update_status").exists());
        assertFalse(copy.exists());
        // With no records left, the same package counts as new again at the next mount.
        assertEquals(0, records());
    }

    @Test
    public void leavingTheListPostsAReminderThatReopensIt() throws Exception {
        pkg(NEWER);
        device.event("mount");
        // home calls userLeaving on the activity, which ends it and leaves the reminder behind.
        answer("home");
        assertTrue(device.activity.get().isDestroyed());
        assertNotNull(shadowOf(device.notifications()).getNotification(UpdateLauncherIntentReceiver.startupCode));
        // The tap sends the notification's PendingIntent, which starts the activity with REASON 2.
        answer("tap");
        assertEquals(2, device.activity.getIntent().getIntExtra("REASON", -1));
        assertFalse(device.activity.get().isFinishing());
        assertEquals(text(R.string.title_select_update), title());
    }

    @Test
    public void cancelOnTheListClearsTheReminderAndEndsTheProcess() throws Exception {
        pkg(NEWER);
        reminder();
        device.event("mount");
        // cancel ends the process through System.exit, but only after the service has been asked
        // to clear the reminder and stop.
        assertTrue(Device.endsProcess(() -> answer("cancel")));
        assertNull(shadowOf(device.notifications()).getNotification(UpdateLauncherIntentReceiver.startupCode));
        // Robolectric records the service's stopSelf as a stopped service.
        assertEquals(UpdateLauncherService.class.getName(),
                shadowOf(device.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void nothingNewClearsTheReminderAndEndsTheProcess() throws Exception {
        File pkg = pkg(NEWER);
        // A stamp equal to the file's lastModified marks the file as seen, so the mount finds
        // nothing new.
        record(pkg, Long.toString(pkg.lastModified()));
        reminder();
        // The process ends during the mount itself, before any list is shown.
        assertTrue(Device.endsProcess(() -> device.event("mount")));
        assertNull(shadowOf(device.notifications()).getNotification(UpdateLauncherIntentReceiver.startupCode));
        assertNull(dialog());
    }

    @Test
    public void storageRemovedClearsTheReminder() throws Exception {
        reminder();
        device.event("unmount");
        assertNull(shadowOf(device.notifications()).getNotification(UpdateLauncherIntentReceiver.startupCode));
    }

    @Test
    public void databasesOfVersions1To3AreUpgradedOnOpen() {
        File path = device.app.getDatabasePath("updatelauncher.db");
        path.getParentFile().mkdirs();
        // Each row holds the old schema version, the stored path, the stored stamp (null for
        // version 1, which has no last_modified column) and the stamp expected after the upgrade.
        // Version 1 gains the stamp "0", and both /data/mnt/sdcard and /mnt/sdcard paths become
        // /storage/sdcard0.
        String[][] cases = {
                {"1", "/data/mnt/sdcard/a.zip", null, "0"},
                {"2", "/data/mnt/sdcard/a.zip", "123", "123"},
                {"3", "/mnt/sdcard/a.zip", "123", "123"}};
        for (String[] c : cases) {
            // Deleted first so that each case opens a new file at its old version.
            device.app.deleteDatabase("updatelauncher.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
            if (c[2] == null) {
                old.execSQL("CREATE TABLE updatelauncher (_id INTEGER primary key autoincrement, file_path TEXT)");
                old.execSQL("INSERT INTO updatelauncher (file_path) VALUES (?)", new Object[] {c[1]});
            } else {
                old.execSQL("CREATE TABLE updatelauncher (_id INTEGER primary key autoincrement, file_path TEXT, last_modified TEXT)");
                old.execSQL("INSERT INTO updatelauncher (file_path, last_modified) VALUES (?, ?)", new Object[] {c[1], c[2]});
            }
            // This version makes DatabaseHelper run its upgrade to version 4 the next time the
            // database is opened.
            old.setVersion(Integer.parseInt(c[0]));
            old.close();

            DatabaseHelper db = new DatabaseHelper(device.app);
            // The query opens the database, and that open is what runs the upgrade.
            Cursor cursor = db.queryRecords(new String[] {"file_path", "last_modified"}, null, null);
            assertTrue(cursor.moveToFirst());
            assertEquals(Arrays.asList("/storage/sdcard0/a.zip", c[3]),
                    Arrays.asList(cursor.getString(0), cursor.getString(1)));
            assertEquals(4, db.getReadableDatabase().getVersion());
            cursor.close();
            db.close();
        }
    }
}
