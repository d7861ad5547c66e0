/*
 * Builds a stats URL from the launch parameters (kind, type, device id, BID, app version, a
 * referrer placeholder and two optional cookie values) and hands it to MrbService for delivery.
 * When preferences still mark a first start, firstStart sends a second copy tagged type=install.
 * init then passes the same arguments to MrbPartner.init. firstStart reads the static context that
 * init stores, so init has to run first.
 */
package ru.pelraro.search.mrb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.search.util.MailRuUtils;
import ru.pelraro.search.util.Telemetry;

public final class Mrb {

	public static final String TAG = "Mrb";

	private static String kind;
	private static String type;
	/**
	 * Placeholder kept in the URL as is; MrbService replaces it with the referrer and stores the
	 * URL until a referrer is available.
	 */
	private static String referrer = "$__REF";
	private static String guid;
	private static String bid;
	private static String appVersion;
	private static String url = "http://stats.example/mobile_update/1/version.txt";
	private static Context context;

	/**
	 * 
	 * @param c
	 *            Контекст
	 * @param p
	 *            Значение параметра kind
	 * 
	 * @param t
	 *            Значение тега type, например:
	 *            * start - любой запуск
	 *            * first_search - первый поиск пользователя
	 */
	public static synchronized void init(Context c, String p, String t) {
		
		Map<String, String> params = new HashMap<String, String>();
		
		// firstStart uses this field, not a parameter, to start the service.
		context = c.getApplicationContext();
		
		kind = p;
		type = t;
		guid = MailRuUtils.getDeviceId(c);
		bid = MailRuUtils.getBid();
		
		// If the lookup fails, appVersion keeps its earlier value (null on the first call), and
		// that value goes into "ver".
		try {
			appVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		params.put("kind", kind);
		params.put("type", type);
		params.put("GUID", guid);
		params.put("BID", bid);
		params.put("ver", appVersion);
		params.put("rfr", referrer);
		
		//Telemetry cookie
		CookieSyncManager.createInstance(c.getApplicationContext());
		// mrcu and vid are added only when they are non-empty, so either key may be absent from
		// the URL.
		String cookies = CookieManager.getInstance().getCookie("pelraro.ru");
		String mrcu =  Telemetry.getCookieValue(cookies, "mrcu");
		if (!TextUtils.isEmpty(mrcu)) {
			params.put("mrcu", mrcu);
		}
		String vid =  Telemetry.getCookieValue(cookies, "vid");
		if (!TextUtils.isEmpty(vid)) {
			params.put("vid", vid);
		}
		String url_start = generateUrl(params);
		
		c.startService(new Intent(c, MrbService.class).putExtra("url", url_start));
		firstStart(params);
		
		MrbPartner.init(c, p, t);
	}
	
	/**
	 * Appends each entry as key=value, with '?' before the first and '&' before the rest; values
	 * are not encoded, and a null value becomes the text "null". Example: {kind=a, type=start}
	 * gives url?kind=a&type=start, though HashMap iteration order can put type first.
	 */
	public static synchronized String generateUrl(Map<String, String> params) {
		String result = url;
		int i = 0;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String prefix = (i == 0)? "?": "&";
			result += prefix + entry.getKey() + "=" + entry.getValue();
			i++;
		}
		return result;
	}
	
	public static synchronized void firstStart(Map<String, String> params) {
		// Copies the map so the entries changed here do not alter params, which init has already
		// sent.
		Map<String, String> installParams = new HashMap<String, String>(params);//копия, обычная, не-глубокая
		// The flag is cleared only after MrbService delivers a URL containing type=install, so
		// each init sends the install ping again until one delivery succeeds.
		if (MrbSharedPreferences.getInstance().isFirstStart()) {
			installParams.put("type", "install");
			installParams.put("term_parse_failed", "1");
			
			String url_start = generateUrl(installParams);

			context.startService(new Intent(context, MrbService.class).putExtra("url", url_start));
		}
	}
}
