/*
 * Hosts one browser tab: it inflates a layout holding a custom WebView, configures it, and relays
 * page, title, icon, file-attach, history and error events from its chrome and view clients to the
 * hosting activity through OnEventListener. The host must implement that interface (checked in
 * onAttach) and be a MainActivity, and tabInfo must be set before onActivityCreated, because
 * configure reads its referer and saved state. A long press captures a hit-test result
 * asynchronously, then opens a context menu whose items copy, download or open the link, image,
 * phone number or mail address. Certificate errors are pooled so one dialog answers every queued
 * handler, and that answer is reused until the next page start. WebView state is saved into
 * tabInfo on pause and restored by the next configure.
 */
package ru.pelraro.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.cocosw.undobar.UndoBarController;

import java.io.File;
import java.util.ArrayList;

import ru.pelraro.search.tabs.TabInfo;
import ru.pelraro.search.util.KeyboardUtils;
import ru.pelraro.search.util.MailRuUtils;

public class WebViewFragment extends Fragment {

    public final String TAG = "WebViewFragment";
    /**
     * Token appended after the WebView's default agent string in getUserAgent, ahead of the
     * optional channel and device parts.
     */
    private static final String prefUserAgent = "SRCHAPP";

    /**
     * Member variables
     */

    // Интерфейс для передачи ивентов на главную Activity
    private OnEventListener eventListener;
    // Обработчик системных вызовов
    private CustomWebChromeClient webChromeClient;

    /**
     * Public Variables
     */
    public CustomWebView mWebView = null;
    /**
     * Must be assigned by whoever creates the fragment before onActivityCreated runs; configure
     * dereferences it for the referer and saved state, and onPause writes the WebView state back
     * into it.
     */
    public TabInfo tabInfo; // Информация о вкладке
    private View view; // Основной вьюшник поля
    /**
     * Replaced on each qualifying long press and filled in later by the focus-node message;
     * onCreateContextMenu and onContextItemSelected both read it, so the menu always reflects the
     * latest press.
     */
    public HitWebViewResult mLongPressHitTest;
    /**
     * True while the certificate dialog is on screen; further SSL errors then only queue their
     * handlers until the user answers.
     */
    public boolean isSslErrorDialogShowed = false;
    /**
     * Set when the user answers the dialog and cleared on every page start, so each new page asks
     * again on its first certificate error.
     */
    public boolean isSslErrorAnswered = false;
    /**
     * Stored answer, true meaning proceed; meaningful only while isSslErrorAnswered is true, and
     * used to settle later errors without a dialog.
     */
    public boolean sslErrorLastAnswer = false;
    /**
     * Handlers waiting for the dialog answer; a fresh list is made in configure and emptied after
     * each answer.
     */
    private ArrayList<SslErrorHandler> sslErrorHandlers = null;

    // Стандартный конструктор
    public WebViewFragment() {

    }

    // Определяем интерфейс
    public interface OnEventListener {
        public void onReceivedTitle(WebView view, String title);

        public void onReceivedIcon(WebView view, Bitmap icon);

        /**
         * Reached from the chrome client's page-start callback, which carries no URL; the view
         * client's start callback goes to onPageStarted instead.
         */
        public void onPagePreloader(WebView view);

        /**
         * The host receives the upload callback through which the chosen file is handed back to
         * the page.
         */
        public void onAttachFile(ValueCallback<Uri> mUploadMessage);

        /**
         * Reached from both the chrome client and the view client finish listeners below.
         */
        public void onPageFinished(WebView view);

        public void onPageStarted(WebView view, String url);

        public void onHistoryEvent(WebView view, String url);



        public void onError();

        /**
         * Fired at the end of onActivityCreated, after configure, so the host can use mWebView
         * when it arrives.
         */
        public void onFragmentCreated();
    }

    // Родительская активность вызывается при подключении фрагмента
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the activity, instead of failing later at the first event.
            eventListener = (OnEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnEventListener");
        }
    }

    // Генерация основного содержимого
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view itself; the view is
        // kept so configure can find its children.
        view = inflater.inflate(R.layout.fragment_webview, container, false);

        return view;
    }

    // Запускаем после создания Activity
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Конфигурация таба
        configure();

        // Must follow configure, since the host may immediately load a URL into the freshly
        // configured WebView.
        eventListener.onFragmentCreated();
    }

    // Конфигурация таба
    private void configure() {
        // configure resets the dialog flag and the handler queue each time it runs, so a recreated
        // view starts with no pending SSL handlers; isSslErrorAnswered is cleared by page starts
        // instead.
        isSslErrorDialogShowed = false;
        sslErrorHandlers = new ArrayList<>();
        ProgressBar prBar = (ProgressBar) view.findViewById(R.id.web_loading);

        // The cast requires the host to be MainActivity, whose tabs map is read below and which is
        // handed to the chrome client and the script interface.
        MainActivity activity = (MainActivity) getActivity();

        // Кастомный WebView
        mWebView =  (CustomWebView) view.findViewById(R.id.webArea);

        // Хост таба с картинкой
        View tabHost = getActivity().findViewById(android.R.id.tabhost);

        // Both this layout and the tab host are looked up in the activity's layout, not in this
        // fragment's view, and are handed to the chrome client.
        ViewGroup frameLayout = (ViewGroup) getActivity().findViewById(R.id.videoLayout);

        // A scale of 0 leaves the initial zoom to the WebView, which with the wide viewport and
        // overview mode below fits the page width to the screen.
        mWebView.setInitialScale (0);

        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.getSettings().setLoadWithOverviewMode(true);

        mWebView.getSettings().setBuiltInZoomControls(true);

        // Both settings exist from API 11; there pinch zoom stays available while the on-screen
        // zoom buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.getSettings().setAllowContentAccess(true);
        }

        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        mWebView.getSettings().setSavePassword(true);

        mWebView.getSettings().setSaveFormData(true);

        mWebView.getSettings().setGeolocationEnabled(true);

        mWebView.getSettings().setGeolocationDatabasePath("/data/data/ru.pelraro.search/databases/");

        mWebView.getSettings().setDomStorageEnabled(true);

        // getUserAgent reads the WebView's current agent string, so it has to run after mWebView
        // is assigned and before any other agent change.
        mWebView.getSettings().setUserAgentString(getUserAgent());

        // With multiple windows supported, window-open requests from pages go to the chrome client
        // instead of replacing the current page.
        mWebView.getSettings().setSupportMultipleWindows(true);

        mWebView.getSettings().setDatabaseEnabled(true);

        // Включить загрузку картинок
        mWebView.getSettings().setLoadsImagesAutomatically(true);

        mWebView.getSettings().setAllowFileAccess(true);

        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Фокус на WebArea (Вряд ли на старте)
        mWebView.getSettings().setNeedInitialFocus(false);

        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAppCachePath("/data/data/ru.pelraro.search/cache");
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Plugin state and the app cache size limit are only applied below API 18, where those
        // settings still have an effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        }

        // Every touch hides the soft keyboard; down and up also request focus so page inputs can
        // get keys. Returning false leaves scrolling and clicks to the WebView.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(v);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }

                return false;
            }
        });

        // Only link, image, phone and mail hits open the custom menu; any other type returns false
        // so the WebView's own long-press handling, such as text selection, goes on.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView webView = (WebView) v;
                WebView.HitTestResult result = webView.getHitTestResult();

                switch (result.getType()) {
                    case WebView.HitTestResult.PHONE_TYPE:
                    case WebView.HitTestResult.IMAGE_TYPE:
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                    case WebView.HitTestResult.EMAIL_TYPE:
                        mLongPressHitTest = new HitWebViewResult();
                        mLongPressHitTest.setType(result.getType());
                        // requestFocusNodeHref fills this message's data bundle with the "url",
                        // "title" and "src" of the pressed node and sends it to the handler,
                        // created on the UI thread, which then stores them and opens the menu.
                        Message mess = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                mLongPressHitTest.setUrl(msg.getData().getString("url"));
                                mLongPressHitTest.setText(msg.getData().getString("title"));
                                mLongPressHitTest.setSrc(msg.getData().getString("src"));
                                // The WebView is registered only around this single open, so the
                                // menu appears only after this path has filled mLongPressHitTest
                                // and never from ordinary long presses.
                                getActivity().registerForContextMenu(mWebView);
                                getActivity().openContextMenu(mWebView);
                                getActivity().unregisterForContextMenu(mWebView);
                            }
                        }.obtainMessage();
                        webView.requestFocusNodeHref(mess);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Обработчик загрузки иконки сайта
        CustomWebChromeClient.OnReceivedIconListener receivedIconListener = new CustomWebChromeClient.OnReceivedIconListener() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                eventListener.onReceivedIcon(view, icon);
            }
        };

        // Обработчик загрузки названия сайта
        CustomWebChromeClient.OnReceivedTitleListener receivedTitleListener = new CustomWebChromeClient.OnReceivedTitleListener() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                eventListener.onReceivedTitle(view, title);
            }
        };

        // Обработчик начала/конца загрузки страницы
        CustomWebChromeClient.OnPageStartedFinishedListeners pageStartedFinishedListeners = new CustomWebChromeClient.OnPageStartedFinishedListeners() {
            @Override
            public void onPageStarted(WebView view) {
                eventListener.onPagePreloader(view);
            }

            @Override
            public void onPageFinished(WebView view) {
                eventListener.onPageFinished(view);
            }
        };

        // Обработчик загрузки прикрепляемого файла
        CustomWebChromeClient.OnAttachEventListeners attachEventListeners = new CustomWebChromeClient.OnAttachEventListeners() {
            @Override
            public void onAttachFile(ValueCallback<Uri> mUploadMessage) {
                eventListener.onAttachFile(mUploadMessage);
            }
        };

        webChromeClient = new CustomWebChromeClient(
                activity,
                prBar,
                receivedIconListener,
                receivedTitleListener,
                pageStartedFinishedListeners,
                attachEventListeners,
                tabHost,
                frameLayout,
                mWebView
        );

        // Обработчик события FullScreen
        webChromeClient.setOnToggledFullscreen(new CustomWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {

                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });

        // Installed only after the fullscreen callback is set, so no fullscreen change can arrive
        // without a handler.
        mWebView.setWebChromeClient(webChromeClient);


        // Обработчик добавления в историю
        CustomWebViewClient.OnPageStartedFinishedListeners webViewClientListeners = new CustomWebViewClient.OnPageStartedFinishedListeners() {
            @Override
            public void onPageStarted(WebView view, String url) {
                eventListener.onPageStarted(view, url);
                // Resetting the stored answer on each page start makes the first certificate error
                // of the new page show the dialog again.
                isSslErrorAnswered = false;
                sslErrorLastAnswer = false;
            }

            @Override
            public void onPageFinished(WebView view, String title) {
                // The view client's finish carries a title, so the host gets a title update at
                // each finish as well as from the chrome client.
                eventListener.onReceivedTitle(view, title);
                eventListener.onPageFinished(view);
            }

            @Override
            public void onError() {
                eventListener.onError();
            }

            @Override
            public void onHistoryEvent(WebView view, String url) {
                eventListener.onHistoryEvent(view, url);
            }

            @Override
            public void onSslErrorReceived(WebView view, final SslErrorHandler handler, final SslError error) {
                // Every handler is queued first. Then there are three cases: no dialog and no
                // answer yet shows the dialog; an answer since the last page start is applied at
                // once; a dialog already on screen leaves the handler queued until the user
                // answers.
                sslErrorHandlers.add(handler);
                if (!isSslErrorDialogShowed && !isSslErrorAnswered) {
                    isSslErrorDialogShowed = true;
                    // An unlisted primary error leaves this empty, so the dialog then shows only
                    // the continue-anyway question after a leading space.
                    String message = "";
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_UNTRUSTED:
                            message = getResources().getString(R.string.ssl_untrusted);
                            break;
                        case SslError.SSL_EXPIRED:
                            message = getResources().getString(R.string.ssl_expired);
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = getResources().getString(R.string.ssl_idmismatch);
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = getResources().getString(R.string.ssl_notyetvalid);
                            break;
                        case SslError.SSL_DATE_INVALID:
                            message = getResources().getString(R.string.ssl_date_invalid);
                            break;
                        case SslError.SSL_INVALID:
                            message = getResources().getString(R.string.ssl_invalid);
                            break;
                    }
                    message += " " + getResources().getString(R.string.do_you_want_to_continue_anyway);

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.certificate_error_title))
                            .setMessage(message)
                            .setNegativeButton(getResources().getString(R.string.ssl_error_negative_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancels every queued handler, including those that arrived
                                    // while the dialog was open, then records the refusal for
                                    // later errors on this page.
                                    for (SslErrorHandler handler : sslErrorHandlers) {
                                        handler.cancel();
                                    }
                                    sslErrorHandlers.clear();
                                    isSslErrorDialogShowed = false;
                                    sslErrorLastAnswer = false;
                                    isSslErrorAnswered = true;
                                }
                            })
                            .setPositiveButton(getResources().getString(R.string.ssl_error_positive_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Proceeds with every queued handler and records the
                                    // acceptance, so later errors on this page proceed without
                                    // asking.
                                    for (SslErrorHandler handler : sslErrorHandlers) {
                                        handler.proceed();
                                    }
                                    sslErrorHandlers.clear();
                                    isSslErrorDialogShowed = false;
                                    sslErrorLastAnswer = true;
                                    isSslErrorAnswered = true;
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false);

                    AlertDialog dialog = alert.create();
                    dialog.show();
                } else if (isSslErrorAnswered) {
                    if (sslErrorLastAnswer) {
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                }
            }
        };

        // URL of the tab that opened this one, found in the activity's tab map by this tab's
        // referer; it stays empty when no such tab is registered.
        String parentUrl = "";
        TabInfo referrered = activity.tabs.get(tabInfo.getReferer());
        if (referrered != null) {
            parentUrl = referrered.getUrl();
        }

        // setParentUrl returns the client, which lets it be built and installed in one expression.
        mWebView.setWebViewClient(new CustomWebViewClient(webViewClientListeners, this).setParentUrl(parentUrl));

        // The WebView does not fetch downloads itself; the URL goes to an ACTION_VIEW intent for
        // another app, and if none can take it a bar shows the error instead of crashing.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    mWebView.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    UndoBarController.show(getActivity(), getResources().getString(R.string.unable_to_open_intent));
                }
            }
        });

        // A tab without saved state starts with an empty history; otherwise restoreState rebuilds
        // the back/forward list from the bundle written in onPause.
        if (tabInfo.getState() == null) {
            mWebView.clearHistory();
        } else {
            mWebView.restoreState(tabInfo.getState());
        }

        // Page scripts get an object bound to the activity and this tab's info under a fixed
        // global name.
        mWebView.addJavascriptInterface(new JavaScriptInterface(activity, tabInfo), "MailRuApi");

        // Paired with the unregister in onDestroyView; configure runs once per created view, so
        // each registration has one matching removal.
        getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Builds the agent from the WebView default plus fixed tokens: with channel r and device id d
     * the result is the default, then " SRCHAPP CHANNEL_r UUID_d"; a null channel or id simply
     * drops its part.
     */
    private String getUserAgent() {
        MainActivity activity = (MainActivity) getActivity();
        String ua = mWebView.getSettings().getUserAgentString();

        String deviceId = MailRuUtils.getDeviceId(activity);
        String referer = MailRuUtils.getReferer(activity);

        String result = ua + " " + prefUserAgent;
        result += (referer != null) ? (" CHANNEL_" + referer) : "";
        result += (deviceId != null) ? (" UUID_" + deviceId) : "";

        return result;
    }

    @Override
    public void onResume() {
        // Any failure of the reflective call is caught and logged, so the fragment's own resume
        // still runs.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mWebView.onResume();
            }
            WebView.class.getMethod("onResume").invoke(mWebView);
        } catch (Exception e) {
            Log.e("TAG", "Didn't work");
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Closes any context menu left open from this tab before pausing; registration around the
        // close mirrors the open path in the long-press handler.
        getActivity().registerForContextMenu(mWebView);
        getActivity().closeContextMenu();
        getActivity().unregisterForContextMenu(mWebView);
        // A fresh bundle replaces the previous state on every pause, and saveState writes the
        // back/forward list into it for the next configure to restore.
        tabInfo.setState(new Bundle());
        mWebView.saveState(tabInfo.getState());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mWebView.onPause();
            }
            WebView.class.getMethod("onPause").invoke(mWebView);
        } catch (Exception e) {
            Log.e("TAG", "Didn't work");
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Removes the download-click receiver registered in configure, so a destroyed view no
        // longer reacts to notification clicks.
        getActivity().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    /**
     * Back handling is delegated wholly to the chrome client; the caller gets its result to decide
     * whether the press was consumed.
     */
    public boolean onBackPressed() {
        return webChromeClient.onBackPressed();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        AnimationSet set = new AnimationSet(false);

        Animation animation;
        if (enter) {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);

        } else {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mWebView.setWebChromeClient(null);
                        mWebView.setWebViewClient(null);
                        mWebView.loadUrl("about:blank");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }
        set.addAnimation(animation);
        // With sharing disabled the set keeps the loaded animation's own interpolator.
        return set;
    }

    /**
     * Item ids for the long-press context menu; they only need to be distinct and to match the
     * cases in onContextItemSelected.
     */
    private final static int IDM_OPEN_NEW_TAB = 101;
    private final static int IDM_OPEN_INCOGNITO = 102;
    private final static int IDM_COPY_LINK_ADDRESS = 103;
    private final static int IDM_COPY_LINK_TEXT = 105;
    private final static int IDM_SAVE_LINK = 106;
    private final static int IDM_SAVE_IMAGE = 107;
    private final static int IDM_COPY_IMAGE_LINK = 108;
    private final static int IDM_OPEN_IMAGE = 109;
    private final static int IDM_OPEN_IMAGE_NEW_TAB = 110;
    private final static int IDM_CALL_PHONENUMBER = 111;
    private final static int IDM_SEND_MESSAGE = 112;

    /**
     * On a download notification click, the first id is looked up in DownloadManager; a successful
     * download is opened from its local file with its stored media type, or from its local URI
     * with no type when the media type is null. Other statuses do nothing, and the cursor is
     * closed either way.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the shown tab opens the download, once.
            if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action) && isVisible()) {
                long ids[] = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                DownloadManager mgr = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                // Only the first id is used even when the click carries several.
                if (ids.length > 0) {
                    long id = ids[0];
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor c = mgr.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            String uriMediaType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                            if (uriMediaType != null) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setDataAndType(Uri.fromFile(new File(uriString)), uriMediaType);
                                startActivity(i);
                            } else {
                                String originUriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setData(Uri.parse(originUriString));
                                startActivity(i);
                            }
                        }
                    }
                    c.close();
                }
            }
        }
    };


    /**
     * Builds the menu from the type stored by the long-press handler, which runs before the menu
     * is opened. Plain images have no link, so their header is cleared instead of showing a URL.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        switch (mLongPressHitTest.getType()) {
            case WebView.HitTestResult.PHONE_TYPE:
                menu.setHeaderTitle(mLongPressHitTest.getUrl());
                menu.add(0, IDM_CALL_PHONENUMBER, 0, getResources().getString(R.string.webview_context_menu_call));
                menu.add(0, IDM_COPY_LINK_ADDRESS, 0, getResources().getString(R.string.webview_context_menu_copy_link_address));
                menu.add(0, IDM_COPY_LINK_TEXT, 0, getResources().getString(R.string.webview_context_menu_copy_link_text));

                break;
            case WebView.HitTestResult.EMAIL_TYPE:
                menu.setHeaderTitle(mLongPressHitTest.getUrl());
                menu.add(0, IDM_SEND_MESSAGE, 0, getResources().getString(R.string.webview_context_menu_send_mail));
                menu.add(0, IDM_COPY_LINK_ADDRESS, 0, getResources().getString(R.string.webview_context_menu_copy_link_address));
                menu.add(0, IDM_COPY_LINK_TEXT, 0, getResources().getString(R.string.webview_context_menu_copy_link_text));
                break;
            case WebView.HitTestResult.IMAGE_TYPE:
                menu.clearHeader();
                // Save items appear only from API 9, where DownloadManager, which saving uses,
                // exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    menu.add(0, IDM_SAVE_IMAGE, 0, getResources().getString(R.string.webview_context_menu_save_image));
                }
                menu.add(0, IDM_OPEN_IMAGE, 0, getResources().getString(R.string.webview_context_menu_open_image));
                menu.add(0, IDM_OPEN_IMAGE_NEW_TAB, 0, getResources().getString(R.string.webview_context_menu_open_image_new_tab));
                menu.add(0, IDM_COPY_IMAGE_LINK, 0, getResources().getString(R.string.webview_context_menu_copy_image_link));
                break;
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                menu.setHeaderTitle(mLongPressHitTest.getUrl());
                menu.add(0, IDM_OPEN_NEW_TAB, 0, getResources().getString(R.string.webview_context_menu_open_new_tab));
                menu.add(0, IDM_COPY_LINK_ADDRESS, 0, getResources().getString(R.string.webview_context_menu_copy_link_address));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    menu.add(0, IDM_SAVE_LINK, 0, getResources().getString(R.string.webview_context_menu_save_link));
                    menu.add(0, IDM_SAVE_IMAGE, 0, getResources().getString(R.string.webview_context_menu_save_image));
                }
                menu.add(0, IDM_OPEN_IMAGE, 0, getResources().getString(R.string.webview_context_menu_open_image));
                menu.add(0, IDM_OPEN_IMAGE_NEW_TAB, 0, getResources().getString(R.string.webview_context_menu_open_image_new_tab));
                menu.add(0, IDM_COPY_IMAGE_LINK, 0, getResources().getString(R.string.webview_context_menu_copy_image_link));
                break;
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                menu.setHeaderTitle(mLongPressHitTest.getUrl());
                menu.add(0, IDM_OPEN_NEW_TAB, 0, getResources().getString(R.string.webview_context_menu_open_new_tab));
                menu.add(0, IDM_COPY_LINK_ADDRESS, 0, getResources().getString(R.string.webview_context_menu_copy_link_address));
                menu.add(0, IDM_COPY_LINK_TEXT, 0, getResources().getString(R.string.webview_context_menu_copy_link_text));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    menu.add(0, IDM_SAVE_LINK, 0, getResources().getString(R.string.webview_context_menu_save_link));
                }
                break;
        }
    }

    /**
     * API 11 and later use the content clipboard with a plain-text clip; older systems fall back
     * to the text-only clipboard service.
     */
    private void copyToClipboard(String data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", data);
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(data);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case IDM_OPEN_NEW_TAB:
                if (mLongPressHitTest.getUrl() != null) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("with_referer",true);
                    intent.setData(Uri.parse(mLongPressHitTest.getUrl()));
                    startActivity(intent);
                }
                return true;
            case IDM_OPEN_INCOGNITO:

                return true;
            case IDM_COPY_LINK_ADDRESS:
                if (mLongPressHitTest.getUrl() != null) {
                    copyToClipboard(mLongPressHitTest.getUrl());
                }
                return true;
            case IDM_COPY_LINK_TEXT:
                if (mLongPressHitTest.getText() != null) {
                    copyToClipboard(mLongPressHitTest.getText());
                }
                return true;
            case IDM_SAVE_LINK: {
                UndoBarController
                        .show(getActivity(),
                                getResources().getString(R.string.start_downloading));
                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(new DownloadManager.Request(Uri.parse(mLongPressHitTest.getUrl()))
                                .setVisibleInDownloadsUi(true)
                                .setDescription(getResources().getString(R.string.app_name))
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                );
                return true;
            }
            case IDM_SAVE_IMAGE: {
                UndoBarController
                        .show(getActivity(),
                                getResources().getString(R.string.start_downloading));
                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(new DownloadManager.Request(Uri.parse(mLongPressHitTest.getSrc()))
                                .setVisibleInDownloadsUi(true)
                                .setDescription(getResources().getString(R.string.app_name))
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                );
                return true;
            }
            case IDM_COPY_IMAGE_LINK:
                if (mLongPressHitTest.getSrc() != null) {
                    copyToClipboard(mLongPressHitTest.getSrc());
                }
                return true;
            case IDM_OPEN_IMAGE:
                // Opens the image address in this same tab, replacing the current page.
                mWebView.loadUrl(mLongPressHitTest.getSrc());
                return true;
            case IDM_OPEN_IMAGE_NEW_TAB:
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("with_referer",true);
                intent.setData(Uri.parse(mLongPressHitTest.getSrc()));
                startActivity(intent);
                return true;
            // Phone and mail items pass the stored url to openIntent, which leaves the scheme to
            // whatever app answers ACTION_VIEW.
            case IDM_CALL_PHONENUMBER:
                openIntent(mLongPressHitTest.getUrl());
                return true;
            case IDM_SEND_MESSAGE:
                openIntent(mLongPressHitTest.getUrl());
                return true;
        }
        // Unknown ids return false so the menu event can reach other handlers.
        return false;
    }

    /**
     * Holder for one long press: the type comes from getHitTestResult, while url, text and src
     * arrive later from the focus-node message bundle.
     */
    public class HitWebViewResult {
        int type;
        String url;
        String text;
        String src;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }
    }

    /**
     * Opens the URI in another app as a new task; when no app can handle it, a bar shows the error
     * instead of letting the exception escape.
     */
    public void openIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            UndoBarController
                    .show(getActivity(),
                            getResources().getString(R.string.unable_to_open_intent));
        }
    }

}
