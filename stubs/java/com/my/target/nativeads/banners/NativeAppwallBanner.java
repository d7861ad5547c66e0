// Stand-in for the ad SDK's app wall banner: one entry of the wall, holding where a tap leads.
package com.my.target.nativeads.banners;

public class NativeAppwallBanner {

    private final String url;

    public NativeAppwallBanner(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
