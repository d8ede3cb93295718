/*
 * Stand-in for the device's storage service, not the app's code. Under Robolectric
 * StorageManager.getVolumes() has no service behind it; this shadow, in force for every run and
 * test through robolectric.properties, answers with the volumes that a run or test added.
 */
package com.teltario.UpdateLauncher.host;

import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.util.ArrayList;
import java.util.List;

@Implements(StorageManager.class)
public class ShadowDeviceStorage extends ShadowStorageManager {
    private static final List<VolumeInfo> volumes = new ArrayList<VolumeInfo>();

    /** Adds a microSD card (sd true) or an adoptable disk, mounted at the folder path. */
    public static void addVolume(String path, boolean sd) {
        DiskInfo disk = new DiskInfo("disk:" + volumes.size(), sd ? DiskInfo.FLAG_SD : DiskInfo.FLAG_ADOPTABLE);
        VolumeInfo volume = new VolumeInfo("volume:" + volumes.size(),
                sd ? VolumeInfo.TYPE_PUBLIC : VolumeInfo.TYPE_PRIVATE, disk, null);
        volume.path = path;
        volumes.add(volume);
    }

    @Implementation
    protected List<VolumeInfo> getVolumes() {
        // Gives only volumes added here, unlike Android, whose list also holds the device's own
        // internal and emulated volumes.
        return new ArrayList<VolumeInfo>(volumes);
    }

    /** Leaves the device with no volumes but its primary storage. */
    public static void reset() {
        volumes.clear();
    }
}
