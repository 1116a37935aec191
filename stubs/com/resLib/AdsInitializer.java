package com.resLib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Stand-in for the maker's ad helper of the same name (not in this source): shows a plain
 * banner, no real ad.
 */
public class AdsInitializer {

    static boolean ready;

    public static class ActivityWatcher implements Application.ActivityLifecycleCallbacks {

        /**
         * A new application starts with ads not ready and no banners.
         */
        public ActivityWatcher(Application application) {
            ready = false;
            BannerAdLifecycleObserver.containers.clear();
        }

        /**
         * Marks ads ready and fills the banner containers attached so far.
         */
        public void initialize() {
            ready = true;
            for (ViewGroup container : BannerAdLifecycleObserver.containers.values()) {
                BannerAdLifecycleObserver.fill(container);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            BannerAdLifecycleObserver.containers.remove(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }
    }
}
