/*
 * Tests the activity's rules one at a time through the simulated device: how many confirmations a
 * package needs, what leaving does, the battery check, the dialog for each recovery result, how
 * records decide what is new, what happens with a broken database, and the path used for a package
 * on an adoptable disk.
 */
package com.teltario.UpdateLauncher;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;

import com.teltario.UpdateLauncher.host.Device;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the activity that the jobs rest on. */
public class UpdateLauncherTest extends DeviceTestBase {

    @Test
    public void packageAboveTheDeviceVersionNeedsOneConfirmation() throws Exception {
        pkg(JobsTest.NEWER);
        device.event("mount");
        // Entry 0 is above the device's 1.2.3, so after the list only one confirmation,
        // title_older, appears, and it names the 15% battery need.
        answer("0", "ok");
        assertEquals(text(R.string.title_older), title());
        assertTrue(message().contains("15%"));
        answer("ok");
        assertEquals(1, reboots().size());
    }

    @Test
    public void backOrCancellingEitherConfirmationPostsTheReminder() throws Exception {
        pkg(JobsTest.NEWER);
        pkg("ASUS/Update/" + JobsTest.OLDER);
        // Three ways out: back on the list, cancel on the newer package's only confirmation, and
        // cancel on the older package's second confirmation.
        String[][] ways = {{"back"}, {"0", "ok", "cancel"}, {"1", "ok", "ok", "cancel"}};
        for (String[] way : ways) {
            device.event("mount");
            answer(way);
            assertTrue(device.activity.get().isDestroyed());
            assertNotNull(way[way.length - 1], shadowOf(device.notifications()).getNotification(UpdateLauncherIntentReceiver.startupCode));
            // Cleared so the next way must post its own reminder.
            device.notifications().cancelAll();
        }
        assertTrue(reboots().isEmpty());
    }

    @Test
    public void batteryRulesForPadAndDock() throws Exception {
        // plugged, phone, pad, dock, pad on AC, dock on AC, scale: installs?
        Object[][] cases = {
                {BatteryManager.BATTERY_PLUGGED_AC, 10, 20, 0, false, false, 100, true},
                {BatteryManager.BATTERY_PLUGGED_USB, 5, 5, 20, false, false, 100, false},
                {BatteryManager.BATTERY_PLUGGED_AC, 10, 5, 5, false, false, 100, false},
                {BatteryManager.BATTERY_PLUGGED_AC, 10, 5, 5, false, true, 100, true},
                {BatteryManager.BATTERY_PLUGGED_AC, 10, 5, 0, false, false, 100, false},
                {BatteryManager.BATTERY_PLUGGED_AC, 10, 5, 0, true, false, 100, true},
                {BatteryManager.BATTERY_PLUGGED_AC, 10, 0, 0, false, false, 100, true},
                {BatteryManager.BATTERY_PLUGGED_WIRELESS, 10, 20, 0, false, false, 100, false},
                {0, 50, 0, 0, false, false, 200, true},
        };
        // Read each row against the header. The third row, on AC with pad and dock at 5 and
        // neither on AC, is refused; the fourth differs only by the dock being on AC and installs.
        // The last row, unplugged at 50 of scale 200, is 25% and installs.
        pkg(JobsTest.NEWER);
        for (Object[] c : cases) {
            // Sticky, so it replaces the base class's battery state, and the activity reads it
            // when it starts.
            device.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, (Integer) c[0])
                    .putExtra(BatteryManager.EXTRA_LEVEL, (Integer) c[1])
                    .putExtra("pad_level", (Integer) c[2]).putExtra("dock_level", (Integer) c[3])
                    .putExtra("pad_ac_online", (Boolean) c[4]).putExtra("dock_ac_online", (Boolean) c[5])
                    .putExtra(BatteryManager.EXTRA_SCALE, (Integer) c[6]));
            int before = reboots().size();
            Object shown = dialog();
            // Deleting the database each round makes the package new again; otherwise records from
            // an earlier install would leave nothing to offer.
            device.app.deleteDatabase("updatelauncher.db");
            device.startActivity(789);
            // Compared with the count before, because reboots add up over the rounds.
            assertEquals(Arrays.toString(c), c[7], reboots().size() > before);
            if (!(Boolean) c[7]) {
                // A refused round must show a new dialog, not the one left over from the previous
                // round.
                assertNotSame(shown, dialog());
                assertEquals(text(R.string.prompt_battery_low), message());
                device.answer("ok");
            }
        }
    }

    @Test
    public void resultCodesAfterTheReboot() throws Exception {
        String failed = text(R.string.prompt_update_failed);
        String retry = "\n\n" + text(R.string.suggest_retry_update);
        // Status 0 completes. Codes 12, 19 and 7 fail with the code in brackets and their own
        // reason, 7 getting the general reason_update_failed. -1 and a status that is not a number
        // show nothing, and the activity ends.
        String[][] cases = {
                {"0", text(R.string.prompt_update_completed)},
                {"12", failed + " (12)\n\n" + text(R.string.reason_partition_wrong) + retry},
                {"19", failed + " (19)\n\n" + text(R.string.reason_update_wrong) + retry},
                {"7", failed + " (7)\n\n" + text(R.string.reason_update_failed) + retry},
                {"-1", null},
                {"none", null}};
        for (String[] c : cases) {
            Object shown = dialog();
            // Each round writes a status and then boots. getResultCode deletes the status, so
            // rounds do not see each other's status.
            device.event("boot=" + c[0]);
            if (c[1] == null) {
                // assertSame shows that no new dialog appeared.
                assertSame(c[0], shown, dialog());
                assertTrue(c[0], device.activity.get().isDestroyed());
            } else {
                assertEquals(c[1], message());
                device.answer("ok");
            }
        }
    }

    @Test
    public void recordsDecideWhatIsNew() throws Exception {
        File pkg = pkg(JobsTest.NEWER);
        // A stamp that differs from the file's lastModified leaves the package new, so the list
        // appears.
        record(pkg, "12345");
        device.event("mount");
        assertEquals(text(R.string.title_select_update), title());
        // The activity is ended before the database is replaced.
        answer("home");

        // A stamp written as a date reads as "0", which matches any stamp.
        device.app.deleteDatabase("updatelauncher.db");
        record(pkg, "2012/01/31 10:00:00");
        assertTrue(Device.endsProcess(() -> device.event("mount")));
    }

    @Test
    public void aBrokenDatabaseIsDeletedAndThePackagesOfferedAgain() throws Exception {
        File path = device.app.getDatabasePath("updatelauncher.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase broken = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The version is already 4, so no upgrade step runs, and the table has none of the
        // expected columns.
        broken.execSQL("CREATE TABLE updatelauncher (name TEXT)");
        broken.setVersion(4);
        broken.close();
        pkg(JobsTest.NEWER);
        device.event("mount");
        answer("0", "ok", "ok");
        // The install still goes through, so the broken database did not block the list.
        assertEquals(1, reboots().size());
    }

    @Test
    public void packageMissingAtItsDevicePathIsTakenFromAnAdoptableDisk() throws Exception {
        File disk = new File(storage.getParentFile(), "adoptable");
        // The disk holds the package under media/0, matching the /data/media/0 form of the device
        // path.
        file(disk, "media/0/" + JobsTest.NEWER);
        // false registers an adoptable disk rather than a microSD card.
        device.addStorage(disk, false);
        // The list finds this copy on primary storage. Its /data/media/0 path does not exist here,
        // so the command names the disk's copy instead.
        pkg(JobsTest.NEWER);
        device.startActivity(789);
        assertEquals("--update_package=" + new File(disk, "media/0/" + JobsTest.NEWER), recoveryCommand());
    }
}
