/*
 * Checks which events the receiver turns into a visible package list, and that after a boot every
 * event also broadcasts the boot action until the activity finishes. bootSent reads Robolectric's
 * record of sent broadcasts and then clears it, so each call sees only those sent since the last
 * call.
 */
package com.teltario.UpdateLauncher;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateLauncherIntentReceiverTest extends DeviceTestBase {

    boolean bootSent() {
        boolean sent = false;
        for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
            sent |= "com.teltario.UpdateLauncher.boot".equals(intent.getAction());
        }
        shadowOf(device.app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void mtpDisconnectPcSyncAndSettingOpenTheList_otherEventsDoNot() throws Exception {
        pkg(JobsTest.NEWER);
        for (String event : new String[] {"usb", "pcsync", "setting"}) {
            // Cleared so the assert sees the activity started by this event, not one left from
            // before.
            device.activity = null;
            device.event(event);
            assertEquals(event, 2, device.activity.getIntent().getIntExtra("REASON", -1));
        }
        // These intents go straight to a new receiver without settle, so any service start would
        // stay queued for the check below. MTP still connected, a USB state without MTP, and a
        // mount outside the known storage all start nothing.
        UpdateLauncherIntentReceiver receiver = new UpdateLauncherIntentReceiver();
        receiver.onReceive(device.app, new Intent("android.hardware.usb.action.USB_STATE")
                .putExtra("mtp", true).putExtra("connected", true));
        receiver.onReceive(device.app, new Intent("android.hardware.usb.action.USB_STATE").putExtra("mtp", false));
        receiver.onReceive(device.app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File("/mnt/usb"))));
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    @Test
    public void afterBootEachEventAlsoSendsBootUntilTheActivityHasFinished() throws Exception {
        pkg(JobsTest.NEWER);
        device.event("boot");
        device.event("setting");
        assertTrue(bootSent());
        // home ends the activity, which ends the boot state, so the next event sends no boot.
        answer("home");
        device.event("pcsync");
        assertFalse(bootSent());
    }
}
