/*
 * Shows a screen of appwall ads and returns the URL of a tapped banner to the caller as an
 * activity result. onCreate shows the loading view, hides the wall container, gives its listener
 * to AdmanSingleton and then asks it to update. The listener's onLoad swaps the loading view for
 * the container, adds the appwall view and hooks up banner clicks. A banner click puts the banner
 * URL under the URL extra with RESULT_OK and closes the screen. onDestroy unregisters the appwall
 * view that onLoad registered.
 */
package ru.pelraro.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.target.nativeads.NativeAppwallAd;
import com.my.target.nativeads.banners.NativeAppwallBanner;
import com.my.target.nativeads.views.AppwallAdView;

import java.util.List;

public class MoreMailRuActivity extends Activity{
    /**
     * Extra key under which the chosen banner's URL is returned in the result Intent.
     */
    public static final String URL = "more_url";

    private LinearLayout loading;
    private LinearLayout wallContainer;
    private WebView dummyWebView;

    /**
     * AdmanSingleton calls this back after update(); only onLoad and onNoAd change the screen, and
     * the other callbacks are empty.
     */
    private NativeAppwallAd.AppwallAdListener admanListener = new NativeAppwallAd.AppwallAdListener() {

        @Override
        public void onLoad(@NonNull NativeAppwallAd ad) {
            wallContainer.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);

            // The view is added to the layout before it is registered with AdmanSingleton, and
            // onDestroy later undoes that registration.
            AppwallAdView appwallAdView = AdmanSingleton.getInstance().getAppwallView();
            wallContainer.addView(appwallAdView);
            AdmanSingleton.getInstance().registerAppwallAdView(appwallAdView);

            appwallAdView.setAppwallAdViewListener(new AppwallAdView.AppwallAdViewListener() {

                @Override
                public void onBannersShow(@NonNull List<NativeAppwallBanner> banners) {
                }

                @Override
                public void onBannerClick(@NonNull NativeAppwallBanner banner) {
                    String url = AdmanSingleton.getInstance().getBannerUrl(banner);
                    Intent data = new Intent();
                    data.putExtra(URL, url);
                    // The result has to be set before onBackPressed finishes the activity, or the
                    // caller would not receive the URL.
                    setResult(Activity.RESULT_OK, data);
                    onBackPressed();
                }
            });
        }

        @Override
        public void onNoAd(String s, NativeAppwallAd ad) {
            // With no ad, both the loading view and the container stay hidden, so only the title
            // bar is left on screen.
            wallContainer.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
        }

        @Override
        public void onClick(NativeAppwallBanner banner, NativeAppwallAd ad) {
        }

        @Override
        public void onDismiss(@NonNull NativeAppwallAd ad) {

        }

        @Override
        public void onDisplay(@NonNull NativeAppwallAd ad) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_mailru);

        TextView mainTitle = (TextView)findViewById(R.id.actionbar_title);
        LinearLayout titleClickable = (LinearLayout)findViewById(R.id.actionbar_clickable);

        mainTitle.setText(getTitle());

        titleClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                MoreMailRuActivity.this.onBackPressed();
            }
        });

        loading = (LinearLayout)findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

        // This WebView is never added to the layout; onResume and onPause use it to resume and
        // pause WebView timers, which apply to every WebView in the process.
        dummyWebView = new WebView(this);

        wallContainer = (LinearLayout)findViewById(R.id.wall_container);
        wallContainer.setVisibility(View.GONE);

        // The listener is registered first and the ad is requested after it, so the onLoad or
        // onNoAd answer reaches this screen.
        AdmanSingleton.getInstance().setListener(admanListener);
        AdmanSingleton.getInstance().update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dummyWebView.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dummyWebView.pauseTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdmanSingleton.getInstance().unregisterAppwallAdView();
    }
}
