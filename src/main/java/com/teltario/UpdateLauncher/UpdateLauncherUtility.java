/*
 * Hands a package to recovery in two steps that must run in order: prepareTarget writes a one-line
 * command file, then applyUpdate reboots into recovery, which reads that file. After the reboot,
 * getResultCode reads and deletes the status that recovery left behind. The static methods touch
 * only the fixed directory; only the reboot needs the Context.
 */
package com.teltario.UpdateLauncher;

import android.content.Context;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Talks to recovery through /cache/recovery: writes the command that installs a package, reboots
 * into recovery, and reads the result of the last update after the reboot.
 */
public class UpdateLauncherUtility {
    private static final File RECOVERY_DIR = new File("/cache/recovery");

    private final Context mContext;

    public UpdateLauncherUtility(Context context) {
        this.mContext = context;
    }

    /**
     * Asks recovery to install the package at path, a path as the device sees it.
     */
    static void prepareTarget(String path) throws IOException {
        // The result of mkdirs is ignored. If the folder cannot be made, the FileWriter below
        // throws an IOException.
        RECOVERY_DIR.mkdirs();
        // FileWriter truncates any existing command, so only the latest package is asked for. For
        // example, the path /sdcard/a.zip writes "--update_package=/sdcard/a.zip" followed by a
        // newline.
        FileWriter writer = new FileWriter(new File(RECOVERY_DIR, "command"));
        try {
            writer.write("--update_package=" + path + "\n");
        } finally {
            writer.close();
        }
    }

    void applyUpdate() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Needs the system REBOOT permission; when the reboot succeeds, this call does not return.
        pm.reboot("recovery");
    }

    /**
     * Returns the code that recovery left in last_update_status: 0 completed, 1 failed, any other
     * code a failure with its reason. The file is removed once read, so a result is reported after
     * one boot only. A missing or unreadable file throws.
     */
    static int getResultCode() throws IOException {
        File status = new File(RECOVERY_DIR, "last_update_status");
        BufferedReader reader = new BufferedReader(new FileReader(status));
        try {
            // A line that is not a number throws NumberFormatException, and an empty file makes
            // readLine return null, which gives a NullPointerException. Because delete sits in the
            // finally block, the file is removed in either case.
            return Integer.parseInt(reader.readLine().trim());
        } finally {
            reader.close();
            status.delete();
        }
    }
}
