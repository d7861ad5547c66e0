/*
 * Single access point to one private SharedPreferences file, named after the package, holding
 * device, referrer, push and first-run values. The instance is created once. If init runs first it
 * uses the given context; otherwise getInstance creates it lazily from the application context.
 * The plain put methods each open their own editor and commit synchronously. The two WithoutCommit
 * setters instead write into an editor that startEdit opens and finishEdit commits, so several
 * values can be saved in one write.
 */
package ru.pelraro.search.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import ru.pelraro.search.BuildConfig;
import ru.pelraro.search.util.ThisApplication;

/**
 * Get and put preference value
 */
public class MailRuBrowserSharedPreferences {
    /**
     * Used as the preferences file name. It is a fixed string, not read from the running package.
     */
    public static final String PACKAGE_NAME = "ru.pelraro.search";

    public static final String DEVICE_ID = "deviceId";
    public static final String REFERER = "referer";
    public static final String REFERER_GP = "referer_gp";
    public static final String BID = "bid";
    public static final String SHOWN_HELP = "shownHelp_v.1";
    public static final String FIRST_SEARCH = "firstSearch_v.1";
    public static final String DATE_UPDATE_DB = "dateUpdateDb_v.1";


    // Push
    public static final String NOTIF_REG_ID = "notifRegId_v.1";
    private static final String NOTIF_APP_VERSION = "notifAppVersion_v.1";
    private static final String NOTIF_SEND_MAILRU = "notifSendMailRu_v.1";

    private SharedPreferences appSettings;
    private Editor editor;

    private MailRuBrowserSharedPreferences() {
        appSettings = ThisApplication.context.getSharedPreferences(
                PACKAGE_NAME, Context.MODE_PRIVATE);
    }

    private MailRuBrowserSharedPreferences(Context context) {
        appSettings = context.getSharedPreferences(PACKAGE_NAME,
                Context.MODE_PRIVATE);
    }

    private static MailRuBrowserSharedPreferences instance;

    /**
     * Has no effect once an instance exists, including one that getInstance already built from the
     * application context.
     */
    public static void init(Context context) {
        if(instance == null)
            instance = new MailRuBrowserSharedPreferences(context);
    }

    public static MailRuBrowserSharedPreferences getInstance() {
        if(instance == null)
            instance = new MailRuBrowserSharedPreferences();
        return instance;
    }

    /**
     * Starts a batch. It must come before putLongWithoutCommit or putIntWithoutCommit, because
     * their editor field is null otherwise.
     */
    public void startEdit () {
        editor = appSettings.edit();
    }

    /**
     * Commits the batch and drops the editor, so any later WithoutCommit call needs a new
     * startEdit first.
     */
    public void finishEdit () {
        editor.commit();
        editor = null;
    }

    public String getString(String name, String def) {
        return appSettings.getString(name, def);
    }

    public String getString(String name) {
        return getString(name, null);
    }

    /**
     * commit writes synchronously, so a call on the main thread waits until the value is saved.
     */
    public void putString(String name, String value) {
        Editor editor = appSettings.edit();
        editor.putString(name, value);
        editor.commit();
    }

    public boolean getBoolean(String name, boolean def) {
        return appSettings.getBoolean(name, def);
    }

    public void putBoolean (String name, boolean value) {
        Editor editor = appSettings.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    public long getLong(String name, long def) {
        return appSettings.getLong(name, def);
    }

    public void putLong (String name, long value) {
        Editor editor = appSettings.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    /**
     * The value is only staged in the shared editor; nothing is saved until finishEdit.
     */
    public void putLongWithoutCommit (String name, long value) {
        editor.putLong(name, value);
    }

    public int getInt(String name, int def) {
        return appSettings.getInt(name, def);
    }

    public void putInt (String name, int value) {
        Editor editor = appSettings.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public void putIntWithoutCommit (String name, int value) {
        editor.putInt(name, value);
    }


    public String getDeviceId() { return getString(DEVICE_ID); }

    public void putDeviceId(String deviceId) {
        putString(DEVICE_ID, deviceId);
    }

    public String getReferer() {
        return getString(REFERER);
    }

    public void putReferer(String referer) {
        putString(REFERER, referer);
    }


    /**
     * On the first read with nothing stored, the build default is saved and returned, so later
     * reads find it stored.
     */
    public String getGP() {
        String referer_gp = getString(REFERER_GP);
        if (referer_gp == null) {
            referer_gp = BuildConfig.DEFAULT_GP;
            putGP(referer_gp);
        }
        return referer_gp;
    }

    public void putGP(String gp) {
        putString(REFERER_GP, gp);
    }

    public String getBid() {
        return getString(BID);
    }

    public void putBid(String bid) {
        putString(BID, bid);
    }

    public String getRegId() {
        return getString(NOTIF_REG_ID);
    }

    public void putRegId(String regId) {
        putString(NOTIF_REG_ID, regId);
    }

    public boolean getShownHelp() {
        return getBoolean(SHOWN_HELP, false);
    }

    public void putShownHelp(boolean flag) {
        putBoolean(SHOWN_HELP, flag);
    }

    /**
     * Defaults to true, so a fresh install reports a first search until false is stored.
     */
    public boolean isFirstSearch() {
        return getBoolean(FIRST_SEARCH, true);
    }

    public void putFirstSearch(boolean flag) {
        putBoolean(FIRST_SEARCH, flag);
    }

    public boolean isSendMailRu() {
        return getBoolean(NOTIF_SEND_MAILRU, false);
    }

    public void putSendMailRu(boolean flag) {
        putBoolean(NOTIF_SEND_MAILRU, flag);
    }

    /**
     * Integer.MIN_VALUE means no version has been stored yet.
     */
    public int getAppVersion() {
        return getInt(NOTIF_APP_VERSION, Integer.MIN_VALUE);
    }

    public void putAppVersion(int version) {
        putInt(NOTIF_APP_VERSION, version);
    }


    /**
     * Returns 0 when no update time has been stored.
     */
    public long getDateUpdateDb() {
        return getLong(DATE_UPDATE_DB, 0);
    }

    public void putDateUpdateDb(long time) {
        putLong(DATE_UPDATE_DB, time);
    }
}
