/*
 * Turns the REASON integer in the start intent into one of three actions on a single notification
 * id, UpdateLauncherIntentReceiver.startupCode. Reasons 1 and 5 open the package list at once.
 * Reason 4 posts a reminder that opens the same list when tapped. Reason 6 removes that reminder
 * and stops the service. Every path returns START_NOT_STICKY, so the system does not restart a
 * killed service with this intent.
 */
package com.teltario.UpdateLauncher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Acts on the receiver's REASON: 1 and 5 open the list, 4 posts the reminder notification, and 6
 * clears it and stops.
 */
public class UpdateLauncherService extends Service {
    private static final String CHANNEL_ID = "updatelauncher";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra becomes -1, which matches no branch, so the call does
        // nothing but return.
        int reason = intent == null ? -1 : intent.getIntExtra("REASON", -1);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (reason == 1 || reason == 5) {
            startActivity(listIntent());
        } else if (reason == 4) {
            Notification.Builder builder = new Notification.Builder(this);
            // Notification channels exist from Android 8.0 on. Creating a channel whose id already
            // exists does not add a second one, so this can run on every reminder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                builder.setChannelId(CHANNEL_ID);
            }
            // setAutoCancel removes the reminder once it is tapped. FLAG_UPDATE_CURRENT makes an
            // existing PendingIntent with request code 0 take the new extras, and FLAG_IMMUTABLE
            // is required for PendingIntents on recent Android releases.
            builder.setSmallIcon(R.drawable.ic_update)
                    .setContentTitle(getString(R.string.notify_title))
                    .setContentText(getString(R.string.notify_text))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, listIntent(),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // The id is always the same, so a second reminder replaces the first rather than
            // adding another.
            nm.notify(UpdateLauncherIntentReceiver.startupCode, builder.build());
        } else if (reason == 6) {
            nm.cancel(UpdateLauncherIntentReceiver.startupCode);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /** The list of packages: UpdateLauncher with REASON 2, in a task of its own. */
    private Intent listIntent() {
        Intent intent = new Intent(this, UpdateLauncher.class);
        // A Service is not an activity context, so starting an activity from it needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("REASON", 2);
        return intent;
    }
}
