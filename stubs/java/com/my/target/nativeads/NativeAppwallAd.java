// Stand-in for the ad SDK's app wall ad. This build has no ad inventory, so a load always answers
// "no ad" and the banner list stays empty.
package com.my.target.nativeads;

import android.content.Context;

import com.my.target.nativeads.banners.NativeAppwallBanner;
import com.my.target.nativeads.views.AppwallAdView;

import java.util.ArrayList;
import java.util.List;

public class NativeAppwallAd {

    public interface AppwallAdListener {
        void onLoad(NativeAppwallAd ad);
        void onNoAd(String reason, NativeAppwallAd ad);
        void onClick(NativeAppwallBanner banner, NativeAppwallAd ad);
        void onDismiss(NativeAppwallAd ad);
        void onDisplay(NativeAppwallAd ad);
    }

    private final int slotId;
    private final List<NativeAppwallBanner> banners = new ArrayList<NativeAppwallBanner>();
    private AppwallAdListener listener;
    private AppwallAdView adView;

    public NativeAppwallAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void setListener(AppwallAdListener listener) {
        this.listener = listener;
    }

    /** Answers at once: there is no inventory to fetch banners from. */
    public void load() {
        banners.clear();
        if (listener != null) {
            listener.onNoAd("no ad inventory for slot " + slotId, this);
        }
    }

    public List<NativeAppwallBanner> getBanners() {
        return banners;
    }

    /** Keeps the view that shows this ad's banners; showing it counts as a display. */
    public void registerAppwallAdView(AppwallAdView view) {
        adView = view;
        if (listener != null) {
            listener.onDisplay(this);
        }
    }

    public void unregisterAppwallAdView() {
        adView = null;
    }

    public void dismiss() {
        if (listener != null) {
            listener.onDismiss(this);
        }
    }

    public String prepareBannerClickLink(NativeAppwallBanner banner) {
        return banner.getUrl();
    }
}
