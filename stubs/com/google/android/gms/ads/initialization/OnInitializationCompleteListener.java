package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the ad SDK of the same name (not served here): shows no real ad.
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
