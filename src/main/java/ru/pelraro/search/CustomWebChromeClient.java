/*
 * Turns WebView browser events into app actions: a page asking for a new window gets a fresh tab,
 * icons, titles and progress go to the listener objects passed in, location requests get a
 * yes-or-no dialog, and file requests go to attachListeners. For full-screen video,
 * onShowCustomView hides activityNonVideoView and puts the page's custom view into
 * activityVideoView, recording this in isVideoFullscreen, videoViewContainer and
 * videoViewCallback. Video end and errors from a native VideoView, as well as onBackPressed, all
 * lead to onHideCustomView, which restores the views and clears that state.
 */
package ru.pelraro.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.util.UUID;

import ru.pelraro.search.util.DebugLog;

public class CustomWebChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface OnReceivedIconListener {
        public void onReceivedIcon(WebView view, Bitmap icon);
    }

    public interface OnReceivedTitleListener {
        public void onReceivedTitle(WebView view, String title);
    }

    /**
     * Driven from onProgressChanged, so onPageStarted fires on every progress update below 100,
     * not once per load.
     */
    public interface OnPageStartedFinishedListeners{
        public void onPageStarted(WebView webView);
        public void onPageFinished(WebView webView);
    }

    public interface OnAttachEventListeners {
        public void onAttachFile(ValueCallback<Uri> attachFileCallback);
    }

    public interface ToggledFullscreenCallback
    {
        public void toggledFullscreen(boolean fullscreen);
    }

	public static final String TAG = "CustomWebViewClient";
    private MainActivity activity;
	private FrameLayout videoViewContainer;
	private CustomViewCallback videoViewCallback;
    private ProgressBar webLoading = null;
    /**
     * True from the first progress update below 100 until a progress of 100 arrives.
     */
    public boolean loading = false;
    public OnReceivedIconListener iconListener;
    public OnReceivedTitleListener titleListener;
    public OnPageStartedFinishedListeners loadListeners;
    public OnAttachEventListeners attachListeners;
    /**
     * Null from construction; getVideoLoadingProgressView and onPrepared only act on it when it is
     * non-null.
     */
    private View loadingView;
    private ViewGroup activityVideoView;
    private View activityNonVideoView;
    private boolean isVideoFullscreen; // Indicates if the video is being displayed using a custom view (typically full-screen)
    private CustomWebView webView;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public boolean isVideoFullscreen()
    {
        return isVideoFullscreen;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback)
    {
        this.toggledFullscreenCallback = callback;
    }



    /**
     * The two views swap visibility during full-screen video: activityNonVideoView is hidden while
     * activityVideoView holds the custom view.
     */
    public CustomWebChromeClient(MainActivity activity, ProgressBar webLoading, OnReceivedIconListener iconListener, OnReceivedTitleListener titleListener, OnPageStartedFinishedListeners loadListeners, OnAttachEventListeners attachListeners, View activityNonVideoView, ViewGroup activityVideoView, CustomWebView webView){
		this.activity = activity;
        this.webLoading = webLoading;
        this.iconListener = iconListener;
        this.titleListener = titleListener;
        this.loadListeners = loadListeners;
        this.attachListeners = attachListeners;
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
		this.loadingView = null;
        this.webView = webView;
		this.isVideoFullscreen = false;

	}

	@Override
	public boolean onCreateWindow(WebView webview, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		
    	// The new tab is opened from the requesting tab's id, starts with an empty history, and
    	// records that tab as its referer.
    	UUID oldTabId = activity.tabs.get(webview);
    	UUID newTabId = activity.tabs.newTab( oldTabId );
		activity.tabs.get( newTabId ).fragment.mWebView.clearHistory();
		activity.tabs.get( newTabId ).setReferer(oldTabId);
		
		((WebView.WebViewTransport)resultMsg.obj).setWebView(activity.tabs.get( newTabId ).fragment.mWebView);
		// Handing the new tab's WebView through the transport and sending the message makes the
		// page's new window load there; returning true reports that a window was created.
		resultMsg.sendToTarget();
		return true;
	}
	
	@Override
	public void onReceivedIcon( WebView view, Bitmap icon ) {
        super.onReceivedIcon( view, icon );

        // The listener runs on a freshly started thread, one per icon, rather than on the thread
        // that delivered the callback.
        OnReceivedIconThread onReceivedIconThread = new OnReceivedIconThread(view, icon);
        onReceivedIconThread.start();
    }

    class OnReceivedIconThread extends Thread
    {
        private WebView view;
        private Bitmap icon;

        public OnReceivedIconThread(WebView view, Bitmap icon)
        {
            this.view = view;
            this.icon = icon;
        }

        @Override
        public void run()
        {
            iconListener.onReceivedIcon(view, icon);
            DebugLog.log(TAG, "Received icon "+icon+" for "+view);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        DebugLog.log(TAG, "Received title "+title+" for "+view);
        titleListener.onReceivedTitle(view, title);

    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        DebugLog.log(TAG, "progress = "+newProgress);

        // Only a progress of exactly 100 counts as finished; every lower value reports a start
        // again.
        if(newProgress != 100) {
            loading = true;
            // Normal webpages
            webLoading.setMax(120);
            webLoading.setVisibility(View.VISIBLE);
            loadListeners.onPageStarted(view);
		} else {
            loading = false;
            webLoading.setVisibility(View.INVISIBLE);
            loadListeners.onPageFinished(view);
		}
	// The bar's maximum is 120 and it shows progress plus 20, so it never looks empty. Progress 10
	// draws 30 of 120, a quarter of the bar, and 100 fills it, though by then the bar is hidden.
	webLoading.setProgress(newProgress+20);
}

	@Override
    public void onShowCustomView (View view, CustomViewCallback callback){
        super.onShowCustomView(view, callback);
        // Views that are not FrameLayouts are ignored here and leave the full-screen state
        // unchanged.
        if (view instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) view;
            // Captured before the frame is moved; its type decides below how the end of the video
            // is detected.
            View focusedChild = frame.getFocusedChild();

            // Save video views
            this.isVideoFullscreen = true;
            this.videoViewContainer = frame;
            this.videoViewCallback = callback;
            activityNonVideoView.setVisibility(View.INVISIBLE);
            // Fills activityVideoView; onHideCustomView later removes this same container.
            activityVideoView.addView(videoViewContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            activityVideoView.setVisibility(View.VISIBLE);

            // A native VideoView reports through this class's MediaPlayer callbacks, so when it
            // ends, onCompletion runs and full screen is left.
            if (focusedChild instanceof VideoView) {
                VideoView video = (VideoView) focusedChild;
                video.setOnPreparedListener(this);
                video.setOnCompletionListener(this);
                video.setOnErrorListener(this);
            } else {
                // Otherwise a script is built that takes the page's first video element, turns on
                // its controls and starts playback. Once per new element, it also adds an 'ended'
                // handler that calls notifyVideoEnd on the page object _VideoEnabledWebView.
                String javascript = "javascript:";
                javascript += "var _ytrp_html5_video_last;";
                javascript += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                javascript += "_ytrp_html5_video.controls = true; _ytrp_html5_video.play();";
                javascript += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                javascript += "_ytrp_html5_video_last = _ytrp_html5_video;";
                javascript += "function _ytrp_html5_video_ended() {";
                javascript += "_VideoEnabledWebView.notifyVideoEnd();";
                javascript += "}";
                javascript += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                javascript += "}";

                    // The script runs only when the WebView has JavaScript enabled and the focused
                    // child is a SurfaceView; any other child gets no end detection.
                    if (this.webView != null && this.webView.getSettings().getJavaScriptEnabled()) {
                    // Run javascript code that detects the video end and notifies the Javascript interface
                    if (focusedChild instanceof SurfaceView) {
                        webView.loadUrl(javascript);
                    }
                }
            }

            // Listeners learn of full screen only when the custom view was a FrameLayout.
            if(toggledFullscreenCallback != null)
            {
                toggledFullscreenCallback.toggledFullscreen(true);
            }
        }
        DebugLog.log(TAG,"here in on ShowCustomView");
    }

    @Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored, and the two-argument form does all the work.
        this.onShowCustomView(view,callback);
	}

    @Override
    public void onHideCustomView() {
        // This guard makes extra calls harmless: after the first call resets the state, later
        // calls only log.
        if(this.isVideoFullscreen){
            activityVideoView.setVisibility(View.INVISIBLE);
            activityVideoView.removeView(videoViewContainer);
            activityNonVideoView.setVisibility(View.VISIBLE);
            // onCustomViewHidden is called only when a callback exists and its class name does not
            // contain ".chromium.".
            if (videoViewCallback != null && !videoViewCallback.getClass().getName().contains(".chromium.")) {
                videoViewCallback.onCustomViewHidden();
            }
            // Reset video views
            this.isVideoFullscreen = false;
            this.videoViewContainer = null;
            this.videoViewCallback = null;

            if(this.toggledFullscreenCallback != null)
            {
                this.toggledFullscreenCallback.toggledFullscreen(false);
            }

        }
        DebugLog.log(TAG,"here in on onHideCustomView");
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        } else {
            return super.getVideoLoadingProgressView();
        }
    }

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onHideCustomView();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false marks the error as unhandled, which makes MediaPlayer call onCompletion
		// next, so an error also leaves full screen.
		return false;
	}

    /**
     * Returns true when the back press was used to leave full-screen video, meaning the caller
     * should do nothing more with it; otherwise returns false.
     */
    public boolean onBackPressed(){
        if(this.isVideoFullscreen){
            this.onHideCustomView();
            return true;
        }

        return false;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // When there is no activity, or it is finishing, the request is denied without showing a
        // dialog.
        if (activity == null || activity.isFinishing()) {
            // The arguments are origin, allow and retain; retain is false on every path here, so
            // no answer is remembered and later requests come back to this method.
            callback.invoke(origin, false, false);
            return;
        }
        // OK, Cancel and cancelling the dialog each answer the callback exactly once.
        new AlertDialog.Builder(activity)
                .setTitle(origin)
                .setMessage("This site wants to use your location.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
    }

    /**
     * These overloads are not WebChromeClient overrides; each one ignores its extra arguments and
     * passes the callback on to the one-argument form.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        openFileChooser(valueCallback);
    }

    public void openFileChooser(ValueCallback valueCallback, String acceptType) {
        openFileChooser(valueCallback);
    }

    /**
     * All file requests end here, leaving both the picking and the answer to the callback to
     * attachListeners.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        attachListeners.onAttachFile(valueCallback);
    }

    // Android 5 and later: the chosen file comes back as a one-item array, null when cancelled.
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // fileChooserParams is ignored. Returning true commits this client to answering
        // filePathCallback, which the wrapper does once attachListeners answers the single-Uri
        // callback.
        attachListeners.onAttachFile(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                filePathCallback.onReceiveValue(value != null ? new Uri[]{value} : null);
            }
        });
        return true;
    }
	
}
