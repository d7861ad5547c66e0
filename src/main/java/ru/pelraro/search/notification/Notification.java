/*
 * Registers the app with Google Cloud Messaging and reports the registration id to a push settings
 * server, all started from the constructor. The stored id, the app version it was saved under and
 * a sent flag in MailRuBrowserSharedPreferences choose the path. With no id or a changed version,
 * a background task registers afresh and then posts the id. With a stored id not yet confirmed as
 * sent, the constructor only posts. The post runs in its own AsyncTask and sets the sent flag only
 * on an ok answer, so a failed post is retried on the next construction.
 */
package ru.pelraro.search.notification;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.search.HttpTransportManager;
import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.util.DebugLog;
import ru.pelraro.search.util.ThisApplication;

public class Notification {

	static final String TAG = "Notification";
	private static final String APPLICATION_NAME = "rider";
	private static final String PLATFORM = "android";
	private static final String domain = "push.example";
	private static final String URL = "https://" + domain + "/ss/set_settings";

	GoogleCloudMessaging gcm;

	String regid;

	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public Notification() {
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging
					.getInstance(ThisApplication.context);
			regid = getRegistrationId();

			// getRegistrationId returns an empty string, never null, both when nothing is stored
			// and when the version changed, so this check forces a fresh registration after each
			// app upgrade.
			if (regid == null || regid.equals("")) {
				registerInBackground();
			} else if (!isSendMailRu())
				sendRegistrationIdToBackend();
		} else {
			DebugLog.log(TAG, "No valid Google Play Services APK found.");
		}
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(ThisApplication.context);

		return resultCode == ConnectionResult.SUCCESS;
	}

	private String getRegistrationId() {
		String registrationId = MailRuBrowserSharedPreferences.getInstance()
				.getRegId();
		if (registrationId == null) {
			DebugLog.log(TAG, "Registration not found.");
			return "";
		} else if (isNewVersion()) {
			return "";
		}

		return registrationId;
	}

	/**
	 * True only when the server confirmed the id and the app version is unchanged since it was
	 * stored; otherwise the constructor posts again.
	 */
	private boolean isSendMailRu() {
		boolean isSend = MailRuBrowserSharedPreferences.getInstance()
				.isSendMailRu();

		if (!isSend) {
			return false;
		}

		return !isNewVersion();
	}

	private boolean isNewVersion() {
		int registeredVersion = MailRuBrowserSharedPreferences.getInstance()
				.getAppVersion();
		int currentVersion = getAppVersion();

		if (registeredVersion != currentVersion) {
			DebugLog.log(TAG, "App version changed.");
			return true;
		}

		return false;
	}

	/**
	 * Builds the request body from regid as it is at call time. For example, versionCode 12 in
	 * zone Europe/Moscow gives
	 * {"status":"0","application":"rider","settings":{"client":{"version":"12"},"client_time_zone":"Europe/Moscow"},"platform":"android","token":regid},
	 * with the version sent as a string.
	 */
	private String getSendParams() {
		int appVersion = getAppVersion();
		TimeZone defaultTimeZone = TimeZone.getDefault();
		String timeZone = defaultTimeZone.getID();

		JSONObject resultJsonObject = new JSONObject();

		try {
			resultJsonObject.put("status", "0");
			resultJsonObject.put("application", APPLICATION_NAME);
			JSONObject versionJsonObject = new JSONObject();
			versionJsonObject.put("version", String.valueOf(appVersion));
			JSONObject settingsJsonObject = new JSONObject();
			settingsJsonObject.put("client", versionJsonObject);
			settingsJsonObject.put("client_time_zone", timeZone);
			resultJsonObject.put("settings", settingsJsonObject);
			resultJsonObject.put("platform", PLATFORM);
			resultJsonObject.put("token", regid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resultJsonObject.toString();
	}

	private void registerInBackground() {
		DebugLog.log(TAG, "registerInBackground");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(ThisApplication.context);
					}
					// regid must be assigned before sending, because getSendParams reads the field
					// from the other task. Storing also saves the current version, so isNewVersion
					// is false on the next start; the sent flag is cleared until this id is confirmed.
					regid = gcm.register(SENDER_ID);
					MailRuBrowserSharedPreferences.getInstance().putSendMailRu(false);
					sendRegistrationIdToBackend();
					storeRegistrationId(regid);
				} catch (IOException e) {
					e.printStackTrace();
					msg = "Error :" + e.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend() {
		DebugLog.log(TAG, "sendRegistrationIdToBackend");
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				String msg = "";
				// The body is built on the background thread, so it carries whatever regid holds
				// when this task runs.
				String sendParams = getSendParams();
				HttpResponse response = null;
				try {
					response = HttpTransportManager.doPost(URL, null, null,
							new StringEntity(sendParams));
					String responseBody = HttpTransportManager
							.getResponseBody(response);

					try {
						JSONObject jsonObj = new JSONObject(responseBody);
						JSONObject error = jsonObj.getJSONObject("error");
						// Only a response such as {"error":{"message":"ok","code":0}} marks the id
						// as sent. Any other message, a missing error object, unparsable JSON or a
						// network error leaves the flag as it was.
						if (error.getString("message").equals("ok")
								&& error.getInt("code") == 0) {
							MailRuBrowserSharedPreferences.getInstance()
									.putSendMailRu(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					msg = "Error :" + e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					msg = "Error :" + e.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute();
	}

	/**
	 * Reads this package's versionCode, the number compared in isNewVersion; a failed lookup of
	 * the app's own package becomes a RuntimeException.
	 */
	private static int getAppVersion() {
		Context context = ThisApplication.context;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Saves the id together with the current versionCode, so isNewVersion stays false until the
	 * next upgrade.
	 */
	private void storeRegistrationId(String regId) {
		int appVersion = getAppVersion();
		MailRuBrowserSharedPreferences.getInstance().putRegId(regId);
		MailRuBrowserSharedPreferences.getInstance().putAppVersion(appVersion);
	}

}
