/*
 * Builds a notification with Notification.Builder. The constructor copies the fields of an
 * existing Notification (icon, sound, vibration, lights, flags, delete intent) and adds the extra
 * values passed in. Optional actions and one expanded style can then be attached before build()
 * produces the result. Each style is created against the builder, which keeps a single style, so
 * calling a second add*Style method replaces the first. Nothing touches the builder after build()
 * in this class.
 */
package com.meldevik.chat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * Helper for accessing features in {@link android.app.Notification} introduced
 * after API level 4 in a backwards compatible fashion.
 */
class NotificationCompatJellybean {

	private Notification.Builder builder;

	public NotificationCompatJellybean(Context context, Notification n, CharSequence contentTitle,
			CharSequence contentText, CharSequence contentInfo, RemoteViews tickerView,
			int number, PendingIntent contentIntent, PendingIntent fullScreenIntent,
			Bitmap largeIcon, int progressMax, int progress, boolean progressIndeterminate,
			boolean useChronometer, int priority, CharSequence subText) {

        final int defaults = n.defaults & Notification.DEFAULT_ALL;

        builder = new Notification.Builder(context)
            .setWhen(n.when)
            .setSmallIcon(n.icon, n.iconLevel)
            .setContent(n.contentView)
            .setTicker(n.tickerText, tickerView)
            .setSound(n.sound, n.audioStreamType)
            .setVibrate(n.vibrate)
            .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
            .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
            .setDefaults(defaults)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSubText(subText)
            .setContentInfo(contentInfo)
            .setContentIntent(contentIntent)
            .setDeleteIntent(n.deleteIntent)
            .setFullScreenIntent(fullScreenIntent, (n.flags&Notification.FLAG_HIGH_PRIORITY) != 0)
            .setLargeIcon(largeIcon)
            .setNumber(number)
            .setUsesChronometer(useChronometer)
            .setPriority(priority)
            .setProgress(progressMax, progress, progressIndeterminate);

	}
	
	/**
	 * Adds an action button to the notification.
	 * @param icon
	 * @param title
	 * @param intent
	 */
	public void addAction(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
        }

        public void addBigTextStyle(CharSequence bigContentTitle,
                boolean useSummary, CharSequence summaryText,
                CharSequence bigText) {
            // Passing the builder links the style to it, so the local variable need not be kept or
            // returned.
            Notification.BigTextStyle style = new Notification.BigTextStyle(builder)
                    .setBigContentTitle(bigContentTitle)
                    .bigText(bigText);
            // The summary line is set only when useSummary is true; otherwise summaryText is
            // ignored.
            if (useSummary) {
                style.setSummaryText(summaryText);
            }
        }
        
        public void addBigPictureStyle(CharSequence bigContentTitle,
                boolean useSummary, CharSequence summaryText,
                Bitmap picture, Bitmap bigLargeIconBig, boolean bigLargeIconSet) {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle(builder)
                    .setBigContentTitle(bigContentTitle)
                    .bigPicture(picture);
            // The large icon in expanded view is overridden only when bigLargeIconSet is true, so
            // a null bitmap passed with true is applied as given.
            if (bigLargeIconSet) {
                style.bigLargeIcon(bigLargeIconBig);
            }
            if (useSummary) {
                style.setSummaryText(summaryText);
            }
        }
        
		public void addInboxStyle(CharSequence bigContentTitle, boolean useSummary,
				CharSequence summaryText, ArrayList<CharSequence> texts) {
			Notification.InboxStyle style = new Notification.InboxStyle(builder)
					.setBigContentTitle(bigContentTitle);
			
			if (useSummary) {
				style.setSummaryText(summaryText);
			}

			// texts must be non-null; each entry becomes one line of the inbox style, in list
			// order.
			for (CharSequence text : texts) {
				style.addLine(text);
			}
		}

        public Notification build() {
                return builder.build();
        }
}
