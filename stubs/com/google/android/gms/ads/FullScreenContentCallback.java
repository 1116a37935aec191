package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK of the same name (not served here): shows no real ad.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
