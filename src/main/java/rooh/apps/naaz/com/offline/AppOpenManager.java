/*
 * Loads a full-screen app-open ad and shows it over the current activity when the app process
 * comes to the foreground. Activity callbacks keep currentActivity pointing at the started or
 * resumed activity, and a process lifecycle observer calls showAdIfAvailable on each start once
 * markShowOnStart has been called. A show needs an ad loaded less than 4 hours ago and a last show
 * older than maxAgeHours, stored in AppPrefs. When a show is not possible a load starts instead,
 * and after a dismissal the next ad is loaded.
 */
package rooh.apps.naaz.com.offline;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

import rooh.apps.naaz.com.quran.offline.R;

import consent.ConsentManager;

import app.ui.AppPrefs;

public class AppOpenManager
        implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private Activity currentActivity;

    private final ApplicationMain application;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private AppOpenAd appOpenAd = null;
    /**
     * Static, so all instances share it; set when the ad appears and cleared on dismissal, it
     * blocks a second show while one is on screen.
     */
    private static boolean isShowingAd = false;
    private int maxAgeHours;
    private boolean showOnStart;
    private long loadTime = 0;
    /**
     * Milliseconds in one hour, 60 × 60 × 1000.
     */
    private static long hourInMillis = 3600000;

    public AppOpenManager(ApplicationMain application, int maxAgeHours) {
        this.maxAgeHours = maxAgeHours;
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * True when maxAgeHours is 0 or less, when no show time is stored, or when the stored show
     * time lies more than maxAgeHours back; with maxAgeHours 1 the limit is 3,600,000 ms, so a
     * show 3,700,000 ms ago passes. Any exception yields false, which blocks the show.
     */
    private boolean isAdStale() {
        try {
            if (maxAgeHours <= 0)
                return true;
            long time = AppPrefs.getAdLoadTime();
            if (time <= 0)
                return true;
            return new Date().getTime() - time > (hourInMillis * maxAgeHours);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Measures the age of the ad held in memory from loadTime, unlike isAdStale, which measures
     * the stored show time.
     */
    private boolean wasLoadedWithin(long hours) {
        return (new Date().getTime() - loadTime) < (hourInMillis * hours);
    }

    public void loadAd() {
        try {
            // Skips a request while a fresh ad is held; an ad older than 4 hours counts as
            // unavailable and is replaced by the next load.
            if (isAdAvailable())
                return;
            loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd ad) {
                    super.onAdLoaded(ad);
                    appOpenAd = ad;
                    loadTime = (new Date()).getTime();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Log.d("AppOpenManager", "failed to load");
                }
            };
            final AdRequest request = buildAdRequest();
            AppOpenAd.load(application, application.getString(R.string
                            .appOpenAdUnitId),
                    request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    loadCallback);
        } catch (Exception ignore) {
        }
    }

    /**
     * Tries a show right away, then sets the flag so every later process start tries again.
     */
    public void markShowOnStart() {
        showAdIfAvailable();
        showOnStart = true;
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadedWithin(4);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference only if the destroyed activity is the tracked one, so a newer
        // activity that has already started stays tracked.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (showOnStart) {
            showAdIfAvailable();
        }
    }

    public void showAdIfAvailable() {
        try {
            // Checks run in order: no ad on screen, show interval passed, fresh ad held, and
            // consent allows ads for the current activity.
            if (!isShowingAd && isAdStale()
                    && isAdAvailable()
                    && ConsentManager.canShowAds(currentActivity)) {
                Log.d("AppOpenManager", "Will show ad.");
                FullScreenContentCallback fullScreenContentCallback
                        = new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Drops the used ad before loading, because loadAd returns early while
                        // isAdAvailable still reports an ad.
                        appOpenAd = null;
                        isShowingAd = false;
                        loadAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {

                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        isShowingAd = true;
                    }
                };
                appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                appOpenAd.show(currentActivity);
                // Records the show time that isAdStale measures against on the next attempt.
                AppPrefs.setAdLoadTime((new Date()).getTime());
            } else {
                Log.d("AppOpenManager", "Can not show ad.");
                loadAd();
            }
        } catch (Exception ignore) {
        }
    }

}
