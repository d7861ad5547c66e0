package ru.pelraro.search.mrb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.pelraro.search.analytics.GPController;
import ru.pelraro.search.db.MailRuBrowserSharedPreferences;

/**
 * Takes the install referrer from the INSTALL_REFERRER broadcast.
 */
public class MrbReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (!TextUtils.isEmpty(referrer)) {
            // Sent as gp with every search.
            MailRuBrowserSharedPreferences.getInstance().putGP(referrer);
            // Lets statistics URLs held for the referrer go out.
            GPController.onReferrerReceived(context, referrer);
        }
    }
}
