package ru.pelraro.search;

import android.webkit.JavascriptInterface;

import ru.pelraro.search.util.DebugLog;
import ru.pelraro.search.util.ThisApplication;

public class JavaScriptInterface {

	public final String TAG = "JavaScriptInterface";

	private MainActivity activity;

	public JavaScriptInterface(MainActivity activity) {
		this.activity = activity;
	}
	
	@JavascriptInterface
	public void reloadUrl() {
		DebugLog.log(TAG, "reloadUrl");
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
		if (!activity.isFinishing()) {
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
		if (text.length() != 0) {
			if (!activity.isFinishing()) {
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
		if (resId == 0) {
			return null;
		} else {
			return ThisApplication.context.getResources().getString(resId);
		}
	}
}
