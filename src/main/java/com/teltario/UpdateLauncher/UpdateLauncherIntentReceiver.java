/*
 * Routes storage, USB, boot and app-defined broadcasts to the update launcher. Events that suggest
 * storage has become available or changed start UpdateLauncherService with a REASON extra. Most of
 * those events first send the app's "boot" broadcast once boot has completed. Boot completion sets
 * a static flag and, if the recovery status file exists, opens the UpdateLauncher activity instead
 * of the service. The static path fields set here are read by UpdateInfo when it rewrites paths.
 */
package com.teltario.UpdateLauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.util.Log;

import java.io.File;

public class UpdateLauncherIntentReceiver extends BroadcastReceiver {
    /**
     * Null until the first broadcast, then set once from Environment.
     */
    public static String externalStoragePath = null;
    /**
     * Starts from a system property with a default, and MEDIA_MOUNTED handling overwrites it with
     * the path of an SD or adoptable volume.
     */
    public static String microSdPath = SystemProperties.get("ro.epad.mount_point.microsd", "/Removable/MicroSD");
    public static int startupCode = 456;
    /**
     * Static, so it lasts only as long as the process; BOOT_COMPLETED sets it and the ".activity"
     * action clears it.
     */
    private static boolean bootCompleted = false;

    /**
     * Returns 0 if the recovery status file exists and -1 otherwise, including when the check
     * throws; the file's contents are not read.
     */
    private static int getUpdateResult() {
        int nResult = -1;
        try {
            File recovery = new File("/cache/recovery/last_update_status");
            if (recovery.exists()) {
                Log.v("UpdateLauncherIntentReceiver", "getResult() last_update_status exist");
                nResult = 0;
            } else {
                Log.v("UpdateLauncherIntentReceiver", "getResult() last_update_status don't exist");
            }
        } catch (Exception e) {
            // keep the default result
        }
        return nResult;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A failure here is printed and leaves the field null.
            if (externalStoragePath == null) {
                externalStoragePath = Environment.getExternalStorageDirectory().getPath();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // This locks only the current receiver instance.
        synchronized (this) {
            String action = intent.getAction();
            Intent startIntent;
            Bundle extras = new Bundle();
            if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
                String changePath = intent.getData().getPath();
                Log.v("UpdateLauncherIntentReceiver", action + " path : " + changePath);
                StorageManager sm = context.getSystemService(StorageManager.class);
                // Each SD or adoptable volume overwrites the field, so when there are several, the
                // last one in getVolumes order wins.
                for (VolumeInfo stor : sm.getVolumes()) {
                    if (stor.disk != null && (stor.disk.isSd() || stor.disk.isAdoptable())) {
                        microSdPath = stor.path;
                    }
                }
                // Only mounts of the external-storage path or the microSD path start the service;
                // other volumes are ignored.
                if (changePath.equals(externalStoragePath) || changePath.equals(microSdPath)) {
                    if (bootCompleted) {
                        Intent bootIntent = new Intent();
                        bootIntent.setAction("com.teltario.UpdateLauncher.boot");
                        context.sendBroadcast(bootIntent);
                    }
                    extras.putInt("REASON", 1);
                    startIntent = new Intent(context, UpdateLauncherService.class);
                    startIntent.setAction("android.intent.action.MEDIA_MOUNTED");
                    startIntent.putExtras(extras);
                    context.startService(startIntent);
                }
            } else if (!action.equals("android.intent.action.MEDIA_UNMOUNTED") && !action.equals("android.intent.action.MEDIA_BAD_REMOVAL")) {
                if (action.equals("com.teltario.pcsynclauncher.PCSYNC_DISCONNECTED")) {
                    Log.v("UpdateLauncherIntentReceiver", action);
                    if (bootCompleted) {
                        Intent bootIntent = new Intent();
                        bootIntent.setAction("com.teltario.UpdateLauncher.boot");
                        context.sendBroadcast(bootIntent);
                    }
                    extras.putInt("REASON", 1);
                    startIntent = new Intent(context, UpdateLauncherService.class);
                    startIntent.setAction("com.teltario.pcsynclauncher.PCSYNC_DISCONNECTED");
                    startIntent.putExtras(extras);
                    context.startService(startIntent);
                } else if (action.equals("android.hardware.usb.action.USB_STATE")) {
                    Log.v("UpdateLauncherIntentReceiver", action);
                    Bundle state = intent.getExtras();
                    // Only an MTP disconnect starts the service; connecting only logs, and a
                    // missing extras bundle is treated like MTP being off.
                    if (state != null && state.getBoolean("mtp")) {
                        if (state.getBoolean("connected")) {
                            Log.v("UpdateLauncherIntentReceiver", "USB CONNECTED");
                        } else {
                            if (bootCompleted) {
                                Intent bootIntent = new Intent();
                                bootIntent.setAction("com.teltario.UpdateLauncher.boot");
                                context.sendBroadcast(bootIntent);
                            }
                            extras.putInt("REASON", 1);
                            startIntent = new Intent(context, UpdateLauncherService.class);
                            startIntent.setAction("android.hardware.usb.action.USB_STATE");
                            startIntent.putExtras(extras);
                            context.startService(startIntent);
                        }
                    } else {
                        Log.v("UpdateLauncherIntentReceiver", "mtp functions not enabled");
                    }
                } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                    Log.v("UpdateLauncherIntentReceiver", action);
                    if (!bootCompleted) {
                        bootCompleted = true;
                    }
                    int updateResult = getUpdateResult();
                    // The activity is started with REASON 0 instead of the service;
                    // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                    // activity.
                    if (updateResult == 0) {
                        extras.putInt("REASON", 0);
                        startIntent = new Intent(context, UpdateLauncher.class);
                        startIntent.setAction("android.intent.action.BOOT_COMPLETED");
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startIntent.putExtras(extras);
                        context.startActivity(startIntent);
                    }
                } else if (action.equals("com.teltario.UpdateLauncher.notify")) {
                    Log.v("UpdateLauncherIntentReceiver", action);
                    // Unlike the other service starts, this one sends no boot broadcast first.
                    extras.putInt("REASON", 4);
                    startIntent = new Intent(context, UpdateLauncherService.class);
                    startIntent.setAction("com.teltario.UpdateLauncher.notify");
                    startIntent.putExtras(extras);
                    context.startService(startIntent);
                } else if (action.equals("com.teltario.UpdateLauncher.activity")) {
                    Log.v("UpdateLauncherIntentReceiver", action);
                    if (bootCompleted) {
                        // Clearing the flag stops later events from sending the boot broadcast
                        // until the next BOOT_COMPLETED; the extras read here are not passed on.
                        bootCompleted = false;
                    }
                    extras = intent.getExtras();
                } else if (action.equals("com.teltario.UpdateLauncher.setting")) {
                    Log.v("UpdateLauncherIntentReceiver", action);
                    if (bootCompleted) {
                        Intent bootIntent = new Intent();
                        bootIntent.setAction("com.teltario.UpdateLauncher.boot");
                        context.sendBroadcast(bootIntent);
                    }
                    // Settings changes start the service with REASON 5.
                    extras.putInt("REASON", 5);
                    startIntent = new Intent(context, UpdateLauncherService.class);
                    startIntent.setAction("com.teltario.UpdateLauncher.setting");
                    startIntent.putExtras(extras);
                    context.startService(startIntent);
                }
            } else {
                Log.v("UpdateLauncherIntentReceiver", action);
                if (bootCompleted) {
                    Intent bootIntent = new Intent();
                    bootIntent.setAction("com.teltario.UpdateLauncher.boot");
                    context.sendBroadcast(bootIntent);
                }
                // Removal and unmount events use REASON 6, and this intent carries no action.
                extras.putInt("REASON", 6);
                startIntent = new Intent(context, UpdateLauncherService.class);
                startIntent.putExtras(extras);
                context.startService(startIntent);
            }
        }
    }
}
