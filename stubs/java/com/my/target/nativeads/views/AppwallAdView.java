// Stand-in for the ad SDK's app wall view: a vertical list with one row per banner of the ad.
package com.my.target.nativeads.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.target.nativeads.NativeAppwallAd;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

public class AppwallAdView extends LinearLayout {

    public interface AppwallAdViewListener {
        void onBannersShow(List<NativeAppwallBanner> banners);
        void onBannerClick(NativeAppwallBanner banner);
    }

    private AppwallAdViewListener viewListener;
    private List<NativeAppwallBanner> shown = new ArrayList<NativeAppwallBanner>();

    public AppwallAdView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setAppwallAdViewListener(AppwallAdViewListener listener) {
        viewListener = listener;
        // Rows built before the listener came are reported to it as shown.
        if (!shown.isEmpty()) {
            listener.onBannersShow(shown);
        }
    }

    /** Builds one row per banner; a tap on a row goes to the view listener. */
    public void setupView(NativeAppwallAd ad) {
        removeAllViews();
        shown = new ArrayList<NativeAppwallBanner>(ad.getBanners());
        for (final NativeAppwallBanner banner : shown) {
            TextView row = new TextView(getContext());
            row.setText(banner.getUrl());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewListener != null) {
                        viewListener.onBannerClick(banner);
                    }
                }
            });
            addView(row);
        }
    }
}
