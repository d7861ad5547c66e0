package ru.pelraro.search.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import ru.pelraro.search.MainActivity;
import ru.pelraro.search.R;
import ru.pelraro.search.util.DebugLog;
import ru.pelraro.search.util.UrlUtils;

/**
 * Turns GCM data messages into one notification. The notification is posted only after an attempt
 * to download the icon named in the "icon" extra has finished.
 */
public class GcmIntentService extends IntentService {

	public static final String TAG = "GcmIntentService";

	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;

	private String url, icon, text;
	/**
	 * Set by the background icon download and read when the notification is built. Each download
	 * clears it first, so it stays null if that download fails.
	 */
	private Bitmap loadIcon = null;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			// has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				url = extras.getString("url");
				icon = extras.getString("icon");
				text = extras.getString("text");
				// The notification is posted from onPostExecute. So it appears only after the
				// download attempt ends, whether or not the icon decoded.
				new ImgDownload(icon).execute();
				DebugLog.log(TAG, "Received: " + extras.toString());

			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void finishLoadIcon() {
		sendNotification(text, icon, url);
	}

	private void sendNotification(String text, String icon, String url) {
		// Get an instance of the NotificationManager service
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Build the notification using NotificationCompat.Builder
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				getIntent(url), 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setAutoCancel(true)
				.setSound(soundUri)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(
						this.getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentText(text);
		// A large icon is added only when the message named an icon and a bitmap is held.
		// Otherwise only the small icon shows.
		if (icon != null && loadIcon != null) {
			builder.setLargeIcon(loadIcon);
		}
		builder.setContentIntent(contentIntent);

		// Using a fixed id means each new message replaces the previous notification instead of
		// adding another.
		mNotificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Market-page URLs open as ACTION_VIEW in a new task, so another app can handle them. Other
	 * URLs open MainActivity with the URL as data. A null URL opens MainActivity with no data.
	 */
	public Intent getIntent(String url) {
		Intent intent = new Intent(this, MainActivity.class);
		if (url != null && UrlUtils.isMarketPage(url)) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(this.url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if (url != null) {
			intent.setData(Uri.parse(url));
		}
		return intent;
	}

	private class ImgDownload extends AsyncTask {

		private String requestUrl;

		private ImgDownload(String requestUrl) {
			this.requestUrl = requestUrl;
		}

		@Override
		protected Object doInBackground(Object... params) {
			DebugLog.log(TAG, "ImgDownload");
			loadIcon = null;
			try {
				// A null or malformed icon URL throws here and is caught, so loadIcon stays null.
				URL urlIcon = new URL(requestUrl);
				URLConnection connection = urlIcon.openConnection();
				InputStream in = connection.getInputStream();
				loadIcon = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			finishLoadIcon();
		}

	}
}
