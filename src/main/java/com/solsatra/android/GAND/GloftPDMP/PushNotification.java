package com.solsatra.android.GAND.GloftPDMP;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Push notices of the game. */
public final class PushNotification
{
	/** The extra of a push message that holds its text. */
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * The receiver of a push message: posts a notification with the message's text, which opens
	 * the game (its launcher) when touched.
	 */
	public static class Defaults extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String text = intent.getStringExtra(EXTRA_MESSAGE);
			if (text == null)
			{
				return;
			}
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent game = new Intent(context, SolsatraDRM.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Notification.Builder notice;
			if (Build.VERSION.SDK_INT >= 26)
			{
				manager.createNotificationChannel(new NotificationChannel("push", context.getString(R.string.PUSH_CHANNEL), NotificationManager.IMPORTANCE_DEFAULT));
				notice = new Notification.Builder(context, "push");
			}
			else
			{
				notice = new Notification.Builder(context);
			}
			notice.setSmallIcon(android.R.drawable.stat_notify_chat)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(text)
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, 0, game, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			manager.notify(1, notice.build());
		}
	}
}
