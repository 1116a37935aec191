/*
 * Application setup: onCreate registers for events and creates the preferences and the banner,
 * app-open and consent lifecycle helpers. When a consent setup event arrives, the Mobile Ads SDK
 * is configured and initialized once, and then banners and the app-open ad are started.
 */
package rooh.apps.naaz.com.offline;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.resLib.AdsInitializer;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import consent.ConsentManager;
import consent.ConsentSetupEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.ui.AppPrefs;

public class ApplicationMain extends Application {

    private ConsentManager.ActivityTracker consentLifecycle;
    private AppOpenManager appOpenManager;
    private AdsInitializer.ActivityWatcher bannerLifecycle;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConsentGrantedAppSetup(ConsentSetupEvent consentSetupEvent) {

        // getAndSet lets this setup run at most once even if the event is posted several times;
        // consentLifecycle must already exist, which onCreate ensures.
        if (consentLifecycle.started.getAndSet(true))
            return;

        try {
            // list of devices
            final List<String> deviceList = Arrays.asList(
                    "73C4F07A71AAA5C9E1CFA9220B83C70A",
                    "12336802BFB30B7AAC4DDB5FE8BEDE6B",
                    "91988B500427E1771E4A876D8A227704");
            // Test device IDs go into the request configuration before initialize, so those
            // devices get test ads.
            MobileAds.setRequestConfiguration(
                    MobileAds.getRequestConfiguration()
                    .toBuilder().setTestDeviceIds(deviceList)
                    .build());

            MobileAds.initialize(this,
                    status -> logInitStatus(status));
            MobileAds.setAppMuted(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the SDK setup above threw, because that exception is caught.
        bannerLifecycle.initialize();
        appOpenManager.markShowOnStart();
    }

    private static void logInitStatus(InitializationStatus initializationStatus) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        // initialize shared preference
        new AppPrefs(getApplicationContext());

        registerActivityLifecycleCallbacks(bannerLifecycle =
                new AdsInitializer.ActivityWatcher(this));

        // With maxAgeHours 1, app-open ads are shown at most once per hour.
        appOpenManager = new AppOpenManager(this, 1);
        registerActivityLifecycleCallbacks(consentLifecycle = new ConsentManager.ActivityTracker());

    }


}
