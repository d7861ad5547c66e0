/*
 * Singleton over a private SharedPreferences file that holds the flags and strings used by the mrb
 * classes. Each put method commits at once through its own editor. The WithoutCommit variants
 * instead write to one shared editor, which must be opened by startEdit and flushed by finishEdit.
 * Strings default to null, the first-start, first-search and read-file flags default to true, and
 * the uploaded and parse-failed flags default to false.
 */
package ru.pelraro.search.mrb;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.search.util.ThisApplication;

public class MrbSharedPreferences {

	// ключи настроечной таблицы
	public static final String PACKAGE_NAME = "ru.pelraro.mrb";
	public static final String UTMTERM = "utm_term";
	public static final String OLD_SEND_URL = "oldSendUrl";
	public static final String READ_UTMTERM_FILE = "read_utmterm_file";
	public static final String FIRST_START = "first_start";
	public static final String UPLOADED_PARTNER = "uploaded_partner";
	public static final String PARTNER_FIRST_START = "partnerFirstStart";
	public static final String PARTNER_FIRST_SEARCH = "partnerFirstSearch";
	public static final String TERM_PARSE_FAILED = "termParseFailed";


	private SharedPreferences appSettings;
	private SharedPreferences.Editor editor;
	private static MrbSharedPreferences instance;

	private MrbSharedPreferences() {
		// ThisApplication.context must already be set when getInstance is first called.
		appSettings = ThisApplication.context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static MrbSharedPreferences getInstance() {
		if (instance == null) {
			instance = new MrbSharedPreferences();
		}
		return instance;
	}

	/**
	 * Required before putLongWithoutCommit or putIntWithoutCommit, which otherwise dereference a
	 * null editor.
	 */
	public void startEdit() {
		editor = appSettings.edit();
	}

	public void finishEdit() {
		// commit writes synchronously. Resetting editor to null means the next batch needs
		// startEdit again.
		editor.commit();
		editor = null;
	}

	public String getString(String key) {
		return appSettings.getString(key, null);
	}
	/**
	 * Uses a fresh editor, so it does not touch a batch opened by startEdit.
	 */
	public void putString(String key, String value) {
		SharedPreferences.Editor editor = appSettings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public boolean getBoolean(String key, boolean value) {
		return appSettings.getBoolean(key, value);
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = appSettings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public long getLong(String key, long value) {
		return appSettings.getLong(key, value);
	}

	public void putLong(String key, long lastTime) {
		SharedPreferences.Editor editor = appSettings.edit();
		editor.putLong(key, lastTime);
		editor.commit();
	}

	public void putLongWithoutCommit(String key, long lastTime) {
		editor.putLong(key, lastTime);
	}

	public int getInt(String key, int value) {
		return appSettings.getInt(key, value);
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = appSettings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void putIntWithoutCommit(String key, int value) {
		editor.putInt(key, value);
	}

	public String getUtmTerm() {
		return getString(UTMTERM);
	}
	public void putUtmTerm(String value) {
		putString(UTMTERM, value);
	}

	public String getOldSendUrl() {
		return getString(OLD_SEND_URL);
	}

	public void putOldSendUrl(String value) {
		putString(OLD_SEND_URL, value);
	}

	/**
	 * Stays true, allowing the asset read, until MrbPartner.init clears it just before starting
	 * that read.
	 */
	public boolean getReadUtmTermFile() {
		return getBoolean(READ_UTMTERM_FILE, true);
	}
	public void putReadUtmTerm(Boolean value) {
		putBoolean(READ_UTMTERM_FILE, value);
	}

	/**
	 * Stays true until MrbService delivers an install ping.
	 */
	public boolean isFirstStart() {
		return getBoolean(FIRST_START, true);
	}
	public void putFirstStart(boolean value) {
		putBoolean(FIRST_START, value);
	}

	/**
	 * Set by MrbPartner when the partner flow ends; this class only stores it.
	 */
	public boolean isUploadedPartner() {
		return getBoolean(UPLOADED_PARTNER, false);
	}
	public void putUploadedPartner(Boolean value) {
		putBoolean(UPLOADED_PARTNER, value);
	}

	/**
	 * Cleared when the partner start URL is queued, so it is sent at most once per install.
	 */
	public boolean isPartnerFirstStart() {
		return getBoolean(PARTNER_FIRST_START, true);
	}
	public void putPartnerFirstStart(Boolean value) {
		putBoolean(PARTNER_FIRST_START, value);
	}

	public boolean isPartnerFirstSearch() {
		return getBoolean(PARTNER_FIRST_SEARCH, true);
	}
	public void putPartnerFirstSearch(Boolean value) {
		putBoolean(PARTNER_FIRST_SEARCH, value);
	}

	/**
	 * Set on partner decode or fetch failures; MrbPartner.init resets it only before a new read or
	 * decode.
	 */
	public boolean isTermParseFailed() {
		return getBoolean(TERM_PARSE_FAILED, false);
	}
	public void putTermParseFailed(Boolean value) {
		putBoolean(TERM_PARSE_FAILED, value);
	}
}
