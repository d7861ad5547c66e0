package ru.pelraro.search;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The tab's WebView. It registers _VideoEnabledWebView, which the script CustomWebChromeClient
 * injects into a full-screen HTML5 video calls when the video ends.
 */
public class CustomWebView extends WebView {

    private CustomWebChromeClient videoChromeClient;

    public CustomWebView(Context context) {
        super(context);
        addJavascriptInterface(new VideoJavascriptInterface(), "_VideoEnabledWebView");
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new VideoJavascriptInterface(), "_VideoEnabledWebView");
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addJavascriptInterface(new VideoJavascriptInterface(), "_VideoEnabledWebView");
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        videoChromeClient = client instanceof CustomWebChromeClient ? (CustomWebChromeClient) client : null;
        super.setWebChromeClient(client);
    }

    public class VideoJavascriptInterface {
        @JavascriptInterface
        public void notifyVideoEnd() {
            // Called on the JavaScript thread; the custom view is hidden on the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    if (videoChromeClient != null) {
                        videoChromeClient.onHideCustomView();
                    }
                }
            });
        }
    }
}
