package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads, which no package registry here serves: it keeps the app id
 * and the muted setting and talks to no ad server.
 */
public class MobileAds {

    private static String appId;
    private static boolean appMuted;

    public static void initialize(Context context, String appId) {
        MobileAds.appId = appId;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }
}
