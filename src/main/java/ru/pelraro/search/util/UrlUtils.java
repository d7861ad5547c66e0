/*
 * Classifies URL strings for the browser: it matches them exactly against the bundled asset pages,
 * checks the search host, and checks for the market prefix. getSearchUrl builds search URLs from
 * SEARCH_URL and a gp value read from MailRuBrowserSharedPreferences. The go.pelraro.ru readers
 * take the vertical and query back out of such URLs. The display helpers chain together:
 * getDomainFirstLetters runs getShortUrl, then cutMobileSubdomain, then strips punctuation. Every
 * member is static and none holds mutable state.
 */
package ru.pelraro.search.util;

import android.net.Uri;
import android.util.Patterns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import ru.pelraro.search.db.MailRuBrowserSharedPreferences;

/**
 * Helpers for recognising the browser's own pages and go.pelraro.ru search URLs, and for shortening
 * URLs to display forms.
 */
public class UrlUtils {

    // System page
    public static final String BLANK_HTML = "file:///android_asset/blank.html";
    public static final String ABOUT_BLANK = "about:blank";
    public static final String HTTP_ERROR = "file:///android_asset/http_error.html";
    public static final String HTTP_OFFLINE = "file:///android_asset/http_offline.html";

    public static final String MARKET_VOICE_SEARCH = "market://details?id=com.google.android.voicesearch";
    public static final String GO_MAIL_RU = "go.pelraro.ru";
    public static final String MARKET = "market://";
    public static final String HELP_MAIL_RU = "https://help.pelraro.ru/mgo-support";

    // Search
    public static final String SEARCH_URL = "https://go.pelraro.ru/%s?android=1&nwapp=1%s&q=%s";

    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final String WWW = "www.";

    /**
     * Prefixes that cutMobileSubdomain strips, matched only at the very start of the string; the
     * language prefixes ru. and en. are removed the same way as mobile ones.
     */
    public static final String[] MOBILE_SUBDOMAINS_LIST = {
            "m.", "touch.", "mobi.", "mobile.", "tel.", "wap.", "pda.", "tele.", "ru.", "en."
    };

    public static boolean isAboutBlank(String url) {
        if (url != null)
            return url.equals(ABOUT_BLANK);
        else
            return false;
    }

    public static boolean isHome(String url) {
        if (url != null)
            return url.equals(BLANK_HTML);
        else
            return false;
    }

    public static boolean isOfflinePage(String url) {
        if (url != null)
            return url.equals(HTTP_OFFLINE);
        else
            return false;
    }

    public static boolean isNetworkErrorPage(String url) {
        if (url != null)
            return url.equals(HTTP_ERROR);
        else
            return false;
    }

    /**
     * Only the home page counts; about:blank, the error page and the offline page all return false
     * here.
     */
    public static boolean isSystemPage(String url) {
        if (UrlUtils.isHome(url))
            return true;
        else
            return false;
    }

    public static boolean isUrl(String url) {
        // matches() requires the whole string to fit the pattern; a string that merely contains a
        // URL among other text gives false.
        if (Patterns.WEB_URL.matcher(url).matches())
            return true;
        else
            return false;
    }

    public static boolean isMarketPage(String url) {
        // Case-sensitive prefix test; a null url throws NullPointerException.
        return url.startsWith(UrlUtils.MARKET);
    }

    // Returns true if the string can't be parsed as a URL
    public static boolean isAddPref(String url) {
        try {
            // The URL is built only as a parse check. MalformedURLException is an IOException, so
            // input with no scheme or an unknown scheme lands in the catch, e.g. "example.com"
            // gives true.
            new URL(url);
            return false;
        } catch (IOException e) {
            DebugLog.log("isAddPref", "Error: " + e);
            return true;
        }
    }

    /**
     * The host must be exactly go.pelraro.ru and the URL must carry nwapp, which SEARCH_URL always
     * adds.
     */
    public static boolean isGoMailRu(String url) {
        // Check if it is GoMailRu url
        if (isUrl(url)) {
            Uri uri = Uri.parse(url);
            if (uri.getHost() != null && uri.getHost().equals(UrlUtils.GO_MAIL_RU)) {
                // Check if this is search url
                if (uri.getQueryParameter("nwapp") != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any go.pelraro.ru URL with a q parameter qualifies; nwapp is not required. getQueryParameter
     * returns the decoded value.
     */
    public static String getQueryFromGoMailRuUrl(String url) {
        // Unlike isGoMailRu, this does not run the isUrl pattern check first.
        Uri uri = Uri.parse(url);
        if (uri.getHost() != null && uri.getHost().equals(UrlUtils.GO_MAIL_RU)) {
            // Check if this is search url
            if (uri.getQueryParameter("q") != null) {
                return uri.getQueryParameter("q");
            }
        }
        return null;
    }

    public static String getVerticalFromGoMailRuUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getHost() != null && uri.getHost().equals(UrlUtils.GO_MAIL_RU)) {
            // Get vertical
            if (uri.getPathSegments().size() > 0) {
                return uri.getPathSegments().get(0);
            }
        }
        return null;
    }

    public static String getSearchUrl(String vertical, String query) {
        String gp = MailRuBrowserSharedPreferences.getInstance().getGP();
        return String.format(SEARCH_URL, vertical, (gp != null ? ("&gp=" + gp) : ""), query);
    }

    public static String readTxtFileFromAsset(String assetPath) {
        File filePath = new File(assetPath);
        byte[] buffer = new byte[0];
        InputStream is;

        try {
            is = ThisApplication.context.getAssets().open(filePath.getName());
            int size = is.available();

            buffer = new byte[size];
            is.read(buffer);
            is.close();

        } catch (IOException e) {
            // On any IOException the buffer stays empty, so the method returns an empty string.
            e.printStackTrace();
        }

        return new String(buffer);
    }

    /*
    ///
    * Drop http:// (or https://) and www. from url
    ///
    */
    public static String getShortUrl(String url) {
        String newUrl = null;

        if (url.startsWith(HTTP))
            newUrl = url.replaceFirst(HTTP, "");
        else if (url.startsWith(HTTPS))
            newUrl = url.replaceFirst(HTTPS, "");

        if (newUrl != null && newUrl.startsWith(WWW))
            newUrl = newUrl.replaceFirst(WWW, "");

        if (newUrl == null) newUrl = url;

        return newUrl;
    }

    /*
    ///
    * Drop mobile subdomain from url
    ///
    */
    public static String cutMobileSubdomain(String url) {
        boolean containsMobileSubdomain;
        // Repeats until no prefix matches, so stacked prefixes all go: "m.en.site.ru" becomes
        // "en.site.ru", then "site.ru".
        do {
            containsMobileSubdomain = false;
            for (int i = 0; i < MOBILE_SUBDOMAINS_LIST.length; i++) {
                if (url.startsWith(MOBILE_SUBDOMAINS_LIST[i])) {
                    url = url.replaceFirst(MOBILE_SUBDOMAINS_LIST[i], "");
                    containsMobileSubdomain = true;
                    break;
                }
            }
        } while (containsMobileSubdomain);
        return url;
    }

    /*
    ///
    * Returns first letters of domain
    ///
    */
    public static String getDomainFirstLetters(String text) {
        try {
            String url = getShortUrl(text);
            if (url.startsWith(WWW)) url = url.substring(4);
            url = cutMobileSubdomain(url);
            return url.replaceAll("\\-", "").replaceAll("_", "").replaceAll("\\.", "").replaceAll("~", "").toUpperCase().substring(0, 2);
        } catch (Exception e) {
            return "";
        }
    }
}
