package ru.pelraro.search.util;

import android.app.Application;
import android.content.Context;

import ru.pelraro.search.db.MailRuBrowserSharedPreferences;

/**
 * Keeps the application context in a static field for classes that have no context of their own.
 */
public class ThisApplication extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        // Set first: the preferences and several classes read it as soon as they load.
        context = getApplicationContext();
        super.onCreate();
        MailRuBrowserSharedPreferences.init(context);
    }
}
