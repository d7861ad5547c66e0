// Stand-in for the tracker SDK's install-referrer receiver: logs the referrer it is handed.
package com.my.tracker.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MyTracker", "install referrer: " + intent.getStringExtra("referrer"));
    }
}
