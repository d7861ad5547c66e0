/*
 * Keeps one process-wide app-wall ad object and wraps its load, banner list, view setup and
 * click-link calls. The ad object is built from ThisApplication.context when getInstance first
 * runs, and every caller shares it and its single listener.
 */
package ru.pelraro.search;

import com.my.target.nativeads.NativeAppwallAd;
import com.my.target.nativeads.banners.NativeAppwallBanner;
import com.my.target.nativeads.views.AppwallAdView;

import java.util.ArrayList;

import ru.pelraro.search.util.ThisApplication;

public class AdmanSingleton {

	public static final int APP_ADMAN_ID = 6003; // id на ADMAN, у которого есть размещение
	private static AdmanSingleton mInstance;
	NativeAppwallAd nativeAppwallAd = new NativeAppwallAd(APP_ADMAN_ID, ThisApplication.context);

	private AdmanSingleton() {
	}

	public static AdmanSingleton getInstance() {
		if (mInstance == null) {
			mInstance = new AdmanSingleton();
		}
		return mInstance;
	}

	public void update() {
		nativeAppwallAd.load();
	}

	/**
	 * Copies the banners into a new ArrayList, so callers can change the returned list without
	 * changing the list held by the ad object.
	 */
	public ArrayList<NativeAppwallBanner> getArray() {
		return new ArrayList<NativeAppwallBanner>(nativeAppwallAd.getBanners());
	}

	public void setListener(NativeAppwallAd.AppwallAdListener listener) {
		nativeAppwallAd.setListener(listener);
	}

	public AppwallAdView getAppwallView() {
		AppwallAdView appwallAdView = new AppwallAdView(ThisApplication.context);
		appwallAdView.setupView(nativeAppwallAd);
		return appwallAdView;
	}

	public void registerAppwallAdView(AppwallAdView appwallAdView) {
		nativeAppwallAd.registerAppwallAdView(appwallAdView);
		// Registration and dismiss() run together on the same ad object; unregisterAppwallAdView
		// is the matching call when the view goes away.
		nativeAppwallAd.dismiss();
	}

	public void unregisterAppwallAdView() {
		nativeAppwallAd.unregisterAppwallAdView();
	}

	public String getBannerUrl(NativeAppwallBanner banner) {
		return nativeAppwallAd.prepareBannerClickLink(banner);
	}
}
