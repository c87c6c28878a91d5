/*
 * Shows or clears one fixed-id notification that offers to re-hide watched apps. addNotification
 * posts it only when the notification setting is on and the saved watch list is non-empty. Tapping
 * it starts WatcherService with the rehide action, and the auto-cancel flag removes it after that
 * tap. removeNotification cancels the same id.
 */
package org.valvidex.toolkit.appwatcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.dalritro.rootapps.R;
import org.dalritro.rootapps.utils.NotificationHelper;

public class NotificationUtil {
	
	/**
	 * Shared by notify and cancel, so posting again replaces the earlier notification instead of
	 * adding a second one.
	 */
	private static final int ID = 100;

	public static void addNotification(Context ctx) {
		Config conf = Config.getInstance(ctx);
		if (conf.isShowNotification() && !TextUtils.isEmpty(conf.getWatchingList())) {
			String serviceName = Context.NOTIFICATION_SERVICE;
			int icon = R.drawable.ic_notif_rehide;
			String contentTitle = ctx.getString(R.string.app_name);
			String contentMsg = ctx.getString(R.string.rehide_msg);
			NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(serviceName);
			long when = System.currentTimeMillis();
			Intent notificationIntent = new Intent(ctx, WatcherService.class);
			notificationIntent.setAction(WatcherService.ACTION_REHIDE);
			PendingIntent contentIntent = PendingIntent.getService(ctx, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			Notification notification = NotificationHelper.newBuilder(ctx).setSmallIcon(icon).setTicker(contentTitle).setWhen(when)
					.setContentTitle(contentTitle).setContentText(contentMsg).setContentIntent(contentIntent).build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(ID, notification);
		}
	}
	
	public static void removeNotification(Context ctx) {
		// Any failure getting the service or cancelling is caught here, so callers never see an
		// exception from removal.
		try {
			NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(ID);
		} catch (Throwable e) {
			
		}
	}
	
}
