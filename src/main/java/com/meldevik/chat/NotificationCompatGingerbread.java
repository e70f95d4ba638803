/*
 * Fills a legacy Notification in place with title, text and content intent through
 * setLatestEventInfo, sets its full-screen intent, and returns the same object.
 */
package com.meldevik.chat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

class NotificationCompatGingerbread {

	public static Notification add(Notification notification, Context context,
			CharSequence contentTitle, CharSequence contentText,
			PendingIntent contentIntent, PendingIntent fullScreenIntent) {
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		notification.fullScreenIntent = fullScreenIntent;
		return notification;
	}

}
