// Stand-in for the analytics install-referrer receiver: logs the referrer it is handed.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GoogleAnalytics", "install referrer: " + intent.getStringExtra("referrer"));
    }
}
