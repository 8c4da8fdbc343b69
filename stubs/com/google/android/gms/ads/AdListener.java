package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' listener: InterstitialAd calls it when an ad is loaded and
 * when a shown ad is closed.
 */
public class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
