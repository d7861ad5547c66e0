/*
 * Turns a stored or bundled partner code (utm_term) into a URL, fetches partner JSON from it in
 * the background, and then sends the partner first-start and first-search pings through
 * MrbService. Control runs from init, through the asset-reading task and finishReadUtmTermFile
 * when no term is stored, to getData, then AsyncTaskMrb calls loadPartnerParams and finally finish
 * on the UI thread. All state sits in static fields that init fills, so init must come before the
 * other methods. The term-parse-failed preference is set on each decode, read or fetch failure,
 * and the uploaded-partner preference is set when the flow ends with no term, an invalid URL, or
 * after a fetch.
 */
package ru.pelraro.search.mrb;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.zip.CRC32;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.search.HttpTransportManager;
import ru.pelraro.search.db.MailRuBrowserSharedPreferences;
import ru.pelraro.search.util.DebugLog;
import ru.pelraro.search.util.MailRuUtils;

public class MrbPartner {

	public static final String TAG = "MrbPartner";

	private static Context context;
	private static String guid;
	private static String devid;
	private static String kind;
	private static String type;
	private static String utmTerm;
	private static Boolean readUtmTermFile;
	private static String partnerFirstSearchUrl;
	private static String partnerNewUrl;
	private static String referer;
	private static AsyncTaskMrb taskMrb;
	/**
	 * XOR key that decodePartner applies to every decoded byte.
	 */
	private static final int pass = 0xAA;
	/**
	 * Appended to guid before the first hash in getSig.
	 */
	private static final String sigPref = "YOUR_SIG_PREFIX";

	public synchronized static void init(Context c, String p, String t) {
		// Stores the context exactly as passed; Mrb.init passes its caller's context here, not the
		// application context.
		context = c;

		kind = p;
		type = t;
		// Here guid holds the BID and devid holds the device id, unlike Mrb, where the device id
		// is sent as GUID.
		guid = MailRuUtils.getBid();
		devid = MailRuUtils.getDeviceId(c);

		utmTerm = MrbSharedPreferences.getInstance().getUtmTerm();

		// The read flag is cleared before the read starts, so the asset is read at most once even
		// if the task never finishes. The parse failure mark is reset only where a new parse
		// follows, which sets it again on a failure; otherwise the last one stands.
		if (utmTerm == null) {
			readUtmTermFile = MrbSharedPreferences.getInstance().getReadUtmTermFile();
			if (readUtmTermFile) {
				MrbSharedPreferences.getInstance().putTermParseFailed(false);
				MrbSharedPreferences.getInstance().putReadUtmTerm(false);
				new AsyncTaskMrbReadUtmTermFile(c).execute();
			}
		} else {
			MrbSharedPreferences.getInstance().putTermParseFailed(false);
			getData();
		}
	}

	/**
	 * Reads only the first line of the "utm_term" asset. The result is null when the asset is
	 * missing or unreadable (the parse failure is marked) or when the file is empty, because
	 * readLine returns null at end of stream.
	 */
	public synchronized static String readFileUtmTerm(Context c) {
		String result = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getAssets().open("utm_term"), "UTF-8"));
			result = in.readLine();
			in.close();
		} catch (IOException e) {
			MrbSharedPreferences.getInstance().putTermParseFailed(true);
			e.printStackTrace();
		}
		DebugLog.log("MrbPartner","readFileUtmTerm = " + result);
		return result;
	}

	/**
	 * A null or empty term ends the flow as "no partner". Otherwise the term is saved, so later
	 * init calls skip the asset and go straight to getData.
	 */
	public synchronized static void finishReadUtmTermFile(String t) {
		if (t == null || t.equals("")) {
			MrbSharedPreferences.getInstance().putUploadedPartner(true);
		} else {
			MrbSharedPreferences.getInstance().putUtmTerm(t);
			utmTerm = t;
			getData();
		}

	}

	public synchronized static void getData() {
		// decodePartner returns "" on bad input; URLUtil.isValidUrl rejects that, and the else
		// branch runs.
		String decodeString = decodePartner(utmTerm);
		if (URLUtil.isValidUrl(decodeString)) {
			taskMrb = new AsyncTaskMrb();
			taskMrb.execute(decodeString);
		} else {
			MrbSharedPreferences.getInstance().putTermParseFailed(true);
			MrbSharedPreferences.getInstance().putUploadedPartner(true);
		}
	}

	/**
	 * Sends only when partner_new_url was loaded in this process and init was called with type
	 * "start". The persisted flag is cleared as soon as the URL is handed to the service, not
	 * after delivery.
	 */
	public synchronized static void sendFirstStart() {
		boolean firstStart = MrbSharedPreferences.getInstance().isPartnerFirstStart();
		if (partnerNewUrl == null)
			return;
		if (type.equals("start") && firstStart) {
			String url = generateUrl(partnerNewUrl);
			context.startService(new Intent(context, MrbService.class).putExtra(
					"url", url));
			MrbSharedPreferences.getInstance().putPartnerFirstStart(false);
		}
	}

	/**
	 * Same rule as sendFirstStart, but for type "first_search" and partner_firstsearch_url.
	 */
	public synchronized static void sendFirstSearch() {
		boolean firstSearch = MrbSharedPreferences.getInstance().isPartnerFirstSearch();
		if (partnerFirstSearchUrl == null)
			return;
		if (type.equals("first_search") && firstSearch) {
			String url = generateUrl(partnerFirstSearchUrl);
			context.startService(new Intent(context, MrbService.class).putExtra(
					"url", url));
			MrbSharedPreferences.getInstance().putPartnerFirstSearch(false);
		}
	}

	// URL-декодирование, затем Base64 и XOR каждого байта с pass
	public synchronized static String decodePartner(String pcode) {
		// If URL decoding fails, pcode keeps its raw value. If Base64 decoding (flag 0, the
		// default alphabet) throws, data stays null and "" is returned.
		String str = "";
		try {
			pcode = URLDecoder.decode(pcode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			MrbSharedPreferences.getInstance().putTermParseFailed(true);
			e.printStackTrace();
		}
		byte[] data = null;
		try {
			data = Base64.decode(pcode.getBytes(), 0);
		} catch (Exception e) {
			DebugLog.log("MrbPartner", "Incorrect value");
			e.printStackTrace();
		}
		if (data != null) {
			for (Byte b : data) {
				str += (char) (byte) (b.byteValue() ^ pass);
			}
		}
		return str;
	}

	/**
	 * Runs on AsyncTaskMrb's background thread. Each key is optional and skipped when absent or
	 * JSON null. On any exception the parse failure is marked, and fields already set keep their
	 * earlier values.
	 */
	public synchronized static void loadPartnerParams(String url) {
		try {
			HttpResponse response = HttpTransportManager.doGet(url, null, null);
			if (response == null) {
				DebugLog.log("MrbPartner", "respons null");
			}
			String responseBody = HttpTransportManager.getResponseBody(response);

			// Response
			JSONObject json = new JSONObject(responseBody);
			if (!json.isNull("partner_new_url")) {
				partnerNewUrl = json.getString("partner_new_url");
			}
			if (!json.isNull("partner_firstsearch_url")) {
				partnerFirstSearchUrl = json
						.getString("partner_firstsearch_url");
			}
			if (!json.isNull("referer")) {
				referer = json.getString("referer");
			}
		} catch (ClientProtocolException e) {
			MrbSharedPreferences.getInstance().putTermParseFailed(true);
			e.printStackTrace();
		} catch (IOException e) {
			MrbSharedPreferences.getInstance().putTermParseFailed(true);
			e.printStackTrace();
		} catch (JSONException e) {
			MrbSharedPreferences.getInstance().putTermParseFailed(true);
			e.printStackTrace();
		} catch (Exception e) {
			MrbSharedPreferences.getInstance().putTermParseFailed(true);
			e.printStackTrace();
		}
	}

	/**
	 * Called from onPostExecute whether or not the fetch succeeded; the two send methods then
	 * return early if their URL is still null.
	 */
	public synchronized static void finish() {
		setReferer();
		sendFirstStart();
		sendFirstSearch();
	}

	public synchronized static void setReferer() {
		if (referer != null) {
			MailRuBrowserSharedPreferences.getInstance().putReferer(referer);
		}
		// Set even when no referer arrived, so a failed fetch still counts as uploaded.
		MrbSharedPreferences.getInstance().putUploadedPartner(true);
	}

	/**
	 * Replaces each placeholder with the fields from init, so guid, kind and devid must be
	 * non-null; String.replace throws NullPointerException on a null replacement. Example:
	 * "x?g=$__GUID" with guid "b1" gives "x?g=b1".
	 */
	public synchronized static String generateUrl(String url) {
		url = url.replace("$__GUID", guid);
		url = url.replace("$__KIND", kind);
		url = url.replace("$__SIG", getSig());
		url = url.replace("$__DEVID", devid);
		return url;
	}

	/**
	 * Hashes guid+sigPref with digest_hex, takes the CRC32 of that hex text's bytes as an unsigned
	 * decimal string (for example "3632233996"), and returns digest_hex of that string.
	 */
	public synchronized static String getSig() {
		String guid_sigpref = guid + sigPref;
		String temp = MailRuUtils.digest_hex(guid_sigpref);
		CRC32 crc32 = new CRC32();
		crc32.update(temp.getBytes());
		String crc = String.valueOf(crc32.getValue());
		temp = MailRuUtils.digest_hex(crc);
		return temp;
	}

	private static class AsyncTaskMrb extends AsyncTask<String, Integer, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			loadPartnerParams(params[0]);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			finish();
		}
	}

	private static class AsyncTaskMrbReadUtmTermFile extends
			AsyncTask<String, Integer, Void> {

		Context context;
		/**
		 * Holds the term read in doInBackground until onPostExecute passes it on the UI thread. It
		 * is separate from the outer static utmTerm.
		 */
		String utmTerm = null;

		public AsyncTaskMrbReadUtmTermFile(Context c) {
			this.context = c;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			utmTerm = readFileUtmTerm(context);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			finishReadUtmTermFile(utmTerm);
		}

	}

}
