/*
 * Exposes methods to the page script of one tab. The bridge calls these off the UI thread, so
 * methods that reload the page or change the address bar post their work with runOnUiThread.
 * focusAddressBar, autoCorrect and mediaURL first require isTrusted, which reads the tab's current
 * URL.
 */
package ru.pelraro.search;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import ru.pelraro.search.tabs.TabInfo;
import ru.pelraro.search.util.DebugLog;
import ru.pelraro.search.util.ThisApplication;
import ru.pelraro.search.util.UrlUtils;

public class JavaScriptInterface {

	public final String TAG = "JavaScriptInterface";

	private MainActivity activity;
	private TabInfo tab;

	public JavaScriptInterface(MainActivity activity, TabInfo tab) {
		this.activity = activity;
		this.tab = tab;
	}

	/**
	 * The address bar and the media link answer only the search's https pages; reloadUrl and
	 * i18nGetMessage stay open to the app's error pages, which show at the failed address.
	 */
	private boolean isTrusted() {
		String url = tab.getUrl();
		// Needs an https prefix and a host exactly equal to UrlUtils.GO_MAIL_RU; a subdomain or a
		// null URL fails.
		return url != null && url.startsWith(UrlUtils.HTTPS) && UrlUtils.GO_MAIL_RU.equals(Uri.parse(url).getHost());
	}
	
	@JavascriptInterface
	public void reloadUrl() {
		DebugLog.log(TAG, "reloadUrl");
		// Once the activity is finishing, calls are dropped instead of posted.
		if (!activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.reloadWeb();
				}
			});
		}
	}

	@JavascriptInterface
	public void focusAddressBar() {

		DebugLog.log(TAG, "focusAddressBar");
		if (!activity.isFinishing() && isTrusted()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.focusAddressBar();
				}
			});
		}
	}

	@JavascriptInterface
	public void autoCorrect(final String text) {

		DebugLog.log(TAG, "autoCorect");
		// Empty text is ignored.
		if (text.length() != 0) {
			if (!activity.isFinishing() && isTrusted()) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.setTextAddressBarOfWeb(text);
					}
				});
			}
		}
	}

	@JavascriptInterface
	public void mediaURL(String url) {

		DebugLog.log(TAG, "mediaURL");
		if (!isTrusted()) {
			return;
		}
		// Runs on the bridge thread without posting; an empty URL clears the stored media URL.
		if (url.length() != 0) {
			activity.setMediaUrl(url);
		} else {
			activity.clearMediaUrl();
		}
	}

	@JavascriptInterface
	public String i18nGetMessage(String messageName) {
		String packageName = ThisApplication.context.getPackageName();
		int resId = ThisApplication.context.getResources().getIdentifier(messageName, "string", packageName);
		// getIdentifier returns 0 when no string has that name, and the script then receives null.
		if (resId == 0) {
			return null;
		} else {
			return ThisApplication.context.getResources().getString(resId);
		}
	}
}
