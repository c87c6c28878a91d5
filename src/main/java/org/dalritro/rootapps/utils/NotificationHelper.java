package org.dalritro.rootapps.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.dalritro.rootapps.R;

public class NotificationHelper {
    /**
     * The id is fixed, so each call replaces this app's previous notification instead of adding
     * another. Tapping it opens dest, and auto-cancel then removes it.
     */
    public static void addNotification(Context context, String info, Class<?> dest) {
        final String ns = Context.NOTIFICATION_SERVICE;
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        final int icon = R.drawable.notif;
        final long when = System.currentTimeMillis();
        CharSequence title = context.getString(R.string.app_name);
        
        Notification notification = new Notification(icon, title, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        Intent notificationIntent = new Intent(context, dest);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, title, info, contentIntent);

        final int id = 1;
        mNotificationManager.notify(id, notification);
    }
}
