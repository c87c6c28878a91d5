/*
 * Posts a notification that opens a given activity when tapped. It is built through newBuilder so
 * that on Android 8 and later it is placed on the app's single channel.
 */
package org.dalritro.rootapps.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.dalritro.rootapps.R;

public class NotificationHelper {
    public static void addNotification(Context context, String info, Class<?> dest) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final int icon = R.drawable.notif;
        final long when = System.currentTimeMillis();
        CharSequence title = context.getString(R.string.app_name);
        
        Intent notificationIntent = new Intent(context, dest);
        // Request code 0 is used for every destination. FLAG_IMMUTABLE stops other apps from
        // changing the wrapped intent, and recent Android versions require a mutability flag here.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = newBuilder(context).setSmallIcon(icon).setTicker(title).setWhen(when)
                .setContentTitle(title).setContentText(info).setContentIntent(contentIntent).build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The id is fixed, so each call replaces the notification from the previous call instead
        // of adding another.
        final int id = 1;
        notificationManager.notify(id, notification);
    }

    /**
     * A builder on the app's one notification channel (Android 8 posts nothing without one).
     */
    public static Notification.Builder newBuilder(Context context) {
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not duplicate it and only updates
            // its name, so this can run on every build.
            nm.createNotificationChannel(new NotificationChannel("app", context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("app");
        }
        return builder;
    }
}
