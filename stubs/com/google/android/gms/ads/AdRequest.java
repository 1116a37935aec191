package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK of the same name (not served here): shows no real ad.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
