/*
 * Follows page loads in one web view: load start and finish go to loadListeners, a failed load is
 * replaced by a bundled error page, and analytics events are counted from URL patterns. Links
 * outside http and https, and http links to the Google Play host, are handed to other apps. Two
 * fields carry state between calls: mPageStartsToIgnore hides the start events caused by showing
 * the error page, and parentUrl is checked once, on the next page start.
 */
package ru.pelraro.search;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.search.analytics.Analytics;
import ru.pelraro.search.util.DebugLog;
import ru.pelraro.search.util.NetworkUtils;
import ru.pelraro.search.util.ThisApplication;
import ru.pelraro.search.util.UrlUtils;

public class CustomWebViewClient extends WebViewClient {
	
	public static final String TAG = "CustomWebViewClient";
    /**
     * Matches the search host's result sections; it is used both for the URL being loaded and for
     * parentUrl.
     */
    private static final Pattern searchUrlPattern = Pattern.compile("https://go\\.pelraro\\.ru/(msearch|mimages|mvideo|mnews|manswer|mapps).*");
    private static final Pattern yandexAdRedirect = Pattern.compile(".*an\\.yandex\\.ru/count/.*");
    private static final Pattern yandexAdPixel = Pattern.compile("https://go\\.imgsmail\\.ru/(pxt)\\?.*(pxn=mya_d).*");

	public interface OnPageStartedFinishedListeners {
		public void onPageStarted(WebView webView, String url);
		public void onPageFinished(WebView webView, String title);
		public void onHistoryEvent(WebView webView, String url);
		public void onError();
		public void onSslErrorReceived(WebView web, SslErrorHandler handler, SslError error);
	}

	private WebViewFragment mWebViewFragment;

	private OnPageStartedFinishedListeners loadListeners;

	/**
	 * Number of upcoming onPageStarted calls that skip the listener; only onReceivedError sets it.
	 */
	private int mPageStartsToIgnore = 0;

	private String parentUrl = "";

	public CustomWebViewClient(OnPageStartedFinishedListeners loadListeners, WebViewFragment mWebViewFragment) {
		this.loadListeners = loadListeners;
		this.mWebViewFragment = mWebViewFragment;
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// This class does nothing with the handler itself; the listener receives it.
		loadListeners.onSslErrorReceived(view, handler, error);
	}

	@Override
	public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
		DebugLog.log(TAG, "Error: " + description + " failingUrl: " + failingUrl + " errorCode: " + errorCode);
		
		String offlinePage;
		// With a network the failure is shown as an HTTP error page, and without one as an offline
		// page.
		if (NetworkUtils.isNetworkAvailable()) {
			offlinePage = "file:///android_asset/http_error.html";
		} else {
			offlinePage = "file:///android_asset/http_offline.html";
		}

		loadListeners.onError();

		String content = UrlUtils.readTxtFileFromAsset(offlinePage);
		// Using failingUrl as the base URL keeps the error page under the address that failed.
		view.loadDataWithBaseURL(failingUrl, content, "text/html", "utf-8", null);
		
		// The two skipped starts still run the analytics checks in onPageStarted, because those
		// checks come before the counter test.
		mPageStartsToIgnore = 2; // to ignore old webViewClient.onPageStarted
	}

	/**
	 * Null becomes an empty string, which matches no pattern but still lets the next onPageStarted
	 * clear it; returns this so calls can be chained.
	 */
	CustomWebViewClient setParentUrl(String parentUrl) {
		if (parentUrl == null) {
			parentUrl = "";
		}
		this.parentUrl = parentUrl;
		return this;
	}
	
	@Override
	public void onPageStarted( final WebView view, final String url, Bitmap favicon ) {
		super.onPageStarted( view, url, favicon );
		if (parentUrl != null) {
			Matcher matcher;
			matcher = searchUrlPattern.matcher(parentUrl);
			// An ad redirect is counted only when parentUrl is a search page and the URL of the
			// first start after it was set matches the ad-redirect pattern.
			if (matcher.find()) {
				matcher = yandexAdRedirect.matcher(url);
				if (matcher.find()) {
					Analytics.trackToMyTracker("ad_redirect_pass", null);
				}
			}
			// Cleared so that later starts in the same view skip this check.
			parentUrl = null;
		}
		Matcher matcher = searchUrlPattern.matcher(url);

		// Every search-page start is counted, including the ignored ones.
		if (matcher.find()) {
			Analytics.trackToMyTracker("search", null);
		}
		DebugLog.log( TAG, "onPageStarted: " + url + " for webView=" + view );
		
		if ( mPageStartsToIgnore == 0 ) {
			loadListeners.onPageStarted( view, url );
		} else {
			mPageStartsToIgnore--;
		}
	}
	
	@Override
	public void onLoadResource( WebView view, String url ) {
		super.onLoadResource( view, url );

		DebugLog.log( TAG, "onLoadResource");
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		DebugLog.log( TAG, "onPageFinished: " + url + " with title " + view.getTitle() + " and icon " + view.getFavicon() + " for webView=" + view );

		loadListeners.onPageFinished(view, view.getTitle());
		loadListeners.onHistoryEvent(view, url);		
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the application context starts the intent, not an
	 * Activity.
	 */
	public void openIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			ThisApplication.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
			Toast.makeText(ThisApplication.context, ThisApplication.context.getResources().getString(R.string.unable_to_open_intent), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true keeps the WebView from loading the URL. about:blank and other http or
        // https URLs load in place, and so do https Play links, since only the http prefix is
        // matched.
        if (url.equals("about:blank")) {
            return false;
        } 
        else if(url.startsWith("http://play.google.com/")){
        	openIntent(url);
        	return true;
        }
        else if (!url.startsWith("http:") && !url.startsWith("https:")) {
        	openIntent(url);
			return true;
        }

        return false;
    }

    @Override
	public WebResourceResponse shouldInterceptRequest (WebView view, String url) {

		Matcher matcher;
		matcher = yandexAdPixel.matcher(url);
		// Only watches for the ad-click pixel request; the super call lets the WebView load every
		// request as usual.
		if (matcher.find()) {
			Analytics.trackToMyTracker("ad_click", null);
		}

		return super.shouldInterceptRequest(view, url);
	}

}
