/*
 * Started service that delivers stats URLs by HTTP GET and keeps undelivered ones in a JSON list
 * in preferences for retry. Each URL first passes through a GPController delegate that supplies
 * the referrer. A URL still holding $__REF with no referrer goes back into the stored list. A
 * successful send replays the stored list, and a failed one stores the URL and schedules a replay
 * after 30 minutes. Sends run one at a time on a single worker thread, and the executing set drops
 * duplicates already queued.
 */
package ru.pelraro.search.mrb;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.search.HttpTransportManager;
import ru.pelraro.search.analytics.GPController;
import ru.pelraro.search.util.DebugLog;
import ru.pelraro.search.util.MailRuUtils;

public class MrbService extends Service {

	public static final String TAG = "MrbService";

	private ScheduledExecutorService scheduler;
	private ExecutorService executorService;
	private Context context;
	/**
	 * Holds URLs that are queued or in flight. add returns false for a duplicate, so the same URL
	 * is not run twice at once, and finishedSend removes it afterwards.
	 */
	private Set<String> executing = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onCreate() {
		executorService = Executors.newFixedThreadPool(1);
		scheduler = Executors.newScheduledThreadPool(1);
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;//вызывается только для bound service
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url = intent.getStringExtra("url");
		context = getApplicationContext();
		send(url);
		// The service is not restarted if killed; pending URLs survive only in the stored list.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void addTask(String url) {
		if (executing.add(url)) {
			executorService.execute(new ExecutorRunnable(url));
		}
	}

	/**
	 * The callback first removes the URL from the stored list and puts it back only when a
	 * referrer is still missing. Example: "...&rfr=$__REF&term_parse_failed=1" with ref "r" and
	 * isTermParseFailed false is sent as "...&rfr=r".
	 */
	public void send(final String url) {
		GPController.addDelegate(context, new GPController.SendGP() {
			
			@Override
			public void send(String ref) {//referrer
				String finalUrl = url;
				removeUrl(finalUrl);
				if (finalUrl.contains("$__REF")) {
					if (ref == null) {
						//реферер не получен, отложить отправку
						addUrl(finalUrl);
						return;
					} else {
						finalUrl = finalUrl.replace("$__REF", ref);
						if (!MailRuUtils.isTermParseFailed()) {
							finalUrl = finalUrl.replace("&term_parse_failed=1", "");
						}
					}
				}
				addTask(finalUrl);
			}
		});
	}
	
	/**
	 * Passes each stored URL back through send, which removes it from the list before deciding
	 * again. A URL that fails to read stays null.
	 */
	public void sendOldUrl() {
		DebugLog.log(TAG, "Start sendOldUrl");
		
		JSONArray oldSendUrl = getOldUrl();
		for (int i = 0; i < oldSendUrl.length(); i++) {
			String url = null;
			try {
				url = oldSendUrl.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			send(url);
		}
	}
	
	public void laterStart() {
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				sendOldUrl();
			}
		};
		
		// 1800 seconds is 30 minutes; every failed send schedules another replay.
		scheduler.schedule(task, 1800, TimeUnit.SECONDS);
	}
	
	/**
	 * Runs on the worker thread. A delivered install ping clears FIRST_START, which stops
	 * Mrb.firstStart from resending it. The URL leaves executing only at the end, so a duplicate
	 * cannot be queued during this handling.
	 */
	public void finishedSend(boolean error, String url) {
		if (error) {
			addUrl(url);
			laterStart();
		} else {
			if (url.contains("type=install")) {
				MrbSharedPreferences.getInstance().putFirstStart(false);
			}
			removeUrl(url);
			sendOldUrl();
		}
		executing.remove(url);
	}

	/**
	 * addUrl and removeUrl each read, change and rewrite the stored string, and they lock on this
	 * service instance.
	 */
	public synchronized void addUrl(String url) {		
		JSONArray oldSendUrl = getOldUrl();
		oldSendUrl.put(url);
		setOldUrl(oldSendUrl);
	}
	
	/**
	 * Rebuilds the list without every entry equal to url, so duplicates are removed together.
	 */
	public synchronized void removeUrl(String url) {
		JSONArray oldSendUrl = new JSONArray();
		JSONArray oldSendUrl_old = getOldUrl();
		for (int i = 0; i < oldSendUrl_old.length(); i++) {
			String tempUrl = null;
			try {
				tempUrl = oldSendUrl_old.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!tempUrl.equals(url)) {
				oldSendUrl.put(tempUrl);
			}
		}
		setOldUrl(oldSendUrl);
	}
	
	/**
	 * The stored form is {"sendUrl":[...]}; a missing or unparsable value yields an empty array.
	 */
	private JSONArray getOldUrl() {
		String oldSendUrl_string = MrbSharedPreferences.getInstance().getOldSendUrl();
		JSONArray oldSendUrl = new JSONArray();
		if (oldSendUrl_string != null) {
			try {
				oldSendUrl = (new JSONObject(oldSendUrl_string)).getJSONArray("sendUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return oldSendUrl;
	}
	
	private void setOldUrl(JSONArray jsonArray) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sendUrl", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MrbSharedPreferences.getInstance().putOldSendUrl(jsonObject.toString());
	}

	private class ExecutorRunnable implements Runnable {
		private String url;
		HttpResponse response = null;
		private boolean error = false;

		private ExecutorRunnable(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			try {
				// error is set only by an exception, so any HTTP response, whatever its status,
				// counts as delivered.
				response = HttpTransportManager.doGet(url, null, null);
				error = false;
				DebugLog.log(TAG, "send url: " + url);
			} catch (ClientProtocolException e) {
				error = true;
				e.printStackTrace();
			} catch (IOException e) {
				error = true;
				e.printStackTrace();
			}
			finished();
		}

		public void finished() {
			finishedSend(error, url);
		}
	}

}
