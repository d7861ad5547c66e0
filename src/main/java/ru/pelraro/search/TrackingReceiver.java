/*
 * Handles install referrer broadcasts by passing the same Intent to three campaign receivers in
 * turn. It then reads the "referrer" extra into a static field and logs it.
 */
package ru.pelraro.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.my.tracker.campaign.CampaignReceiver;

import ru.pelraro.search.mrb.MrbReferrerReceiver;
import ru.pelraro.search.util.DebugLog;

/**
 * Класс для захвата информации о Referrer при установке приложения
 * Данные передаются в интентах, через BroadcastReceiver
 */
public class TrackingReceiver extends BroadcastReceiver {
  
  public static final String TAG = "TrackingReceiver";
  
  private static String referrer = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		new CampaignTrackingReceiver().onReceive(context, intent);
		new CampaignReceiver().onReceive(context, intent);
		new MrbReferrerReceiver().onReceive(context, intent);
		
		Bundle extras = intent.getExtras();
		// The field is reset first, so a broadcast without extras logs an empty referrer rather
		// than the previous one; getString can still leave it null.
		referrer = "";
		if (extras != null){
			referrer = extras.getString("referrer");
		}
		DebugLog.log(TAG, "Referer is: " + referrer);
	}
}
