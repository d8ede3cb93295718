/*
 * Describes one update file for display and lookup: its last-modified time as millisecond text,
 * its size in KB, its name without extension, the version numbers parsed from that name, and a
 * rewritten form of its path. The rewrite compares against the storage paths held in
 * UpdateLauncherIntentReceiver's static fields, which that receiver fills in when it handles
 * broadcasts.
 */
package com.teltario.UpdateLauncher;

import android.os.UserHandle;

import java.io.File;

public class UpdateInfo {
    public static long fileLength(File file) {
        return file.length();
    }

    public String absolutePath;

    public String baseName;
    public String lastModified;
    public String path;
    public String sizeText;
    public int[] versionNumbers;

    public UpdateInfo(File file) {
        this.lastModified = Long.toString(file.lastModified());
        // Integer division rounds down, and grouping follows the default locale; for example,
        // 1,572,864 bytes gives "1,536 KB".
        this.sizeText = String.format("%,d KB", fileLength(file) / 1024);
        String fileName = file.getName();
        int dotPos = fileName.lastIndexOf('.');
        // A dot at position 0 keeps the whole name, so ".zip" stays ".zip".
        if (dotPos > 0) {
            this.baseName = fileName.substring(0, dotPos);
        }else
        this.baseName = fileName;
        // The version field follows UpdateFileMatcher's layouts: field 3 for "UL-" names (checked
        // case-sensitively here) and field 1 for "-ota-" names. Fewer than five fields, or neither
        // marker, leaves versionNumbers null.
        if (this.baseName.contains("UL-")) {
            String[] fileNumber = this.baseName.split("-");
            this.versionNumbers = null;
            if (fileNumber.length > 4) {
                this.versionNumbers = parseVersion(fileNumber[3]);
            }
        }else if (this.baseName.contains("-ota-")) {
            String[] fileVersion = this.baseName.split("-");
            this.versionNumbers = null;
            if (fileVersion.length > 4) {
                this.versionNumbers = parseVersion(fileVersion[1]);
            }
        }

        this.absolutePath = file.getAbsolutePath();
        int myUserId = UserHandle.myUserId();
        String path = this.absolutePath;
        // With external storage at /storage/emulated/0 and user 0, "/storage/emulated/0/a.zip"
        // becomes "/data/media/0/a.zip".
        if (path.startsWith(UpdateLauncherIntentReceiver.externalStoragePath)) {
            path = "/data/media/" + myUserId + path.substring(UpdateLauncherIntentReceiver.externalStoragePath.length());
        } else if (path.startsWith(UpdateLauncherIntentReceiver.microSdPath) && !UpdateFileMatcher.boardPlatform.equals("rk30xx")) {
            path = "/sdcard" + path.substring(UpdateLauncherIntentReceiver.microSdPath.length());
        }
        this.path = path;
    }

    private static int[] parseVersion(String version) {
        String[] versionStrings = version.split("\\.");
        int[] versionNumbers = new int[versionStrings.length];
        for (int i = 0; i < versionNumbers.length; i++) {
            try {
                versionNumbers[i] = Integer.valueOf(versionStrings[i]).intValue();
            } catch (Exception e) {
                versionNumbers[i] = 0;
            }
        }
        return versionNumbers;
    }
}
