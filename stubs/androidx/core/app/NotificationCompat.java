/*
 * Stand-in for androidx.core's NotificationCompat (androidx is not served): a Builder with a
 * channel id and the styles, building a platform Notification through Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context, String channelId) {
			builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setStyle(Style style) {
			builder.setStyle(style.style);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setDefaults(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setDeleteIntent(PendingIntent intent) {
			builder.setDeleteIntent(intent);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}

	public abstract static class Style {
		final Notification.Style style;

		Style(Notification.Style style) {
			this.style = style;
		}
	}

	public static class BigTextStyle extends Style {
		public BigTextStyle() {
			super(new Notification.BigTextStyle());
		}

		public BigTextStyle bigText(CharSequence text) {
			((Notification.BigTextStyle) style).bigText(text);
			return this;
		}
	}

	public static class InboxStyle extends Style {
		public InboxStyle() {
			super(new Notification.InboxStyle());
		}

		public InboxStyle addLine(CharSequence line) {
			((Notification.InboxStyle) style).addLine(line);
			return this;
		}

		public InboxStyle setBigContentTitle(CharSequence title) {
			((Notification.InboxStyle) style).setBigContentTitle(title);
			return this;
		}
	}
}
