package consent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

import rooh.apps.naaz.com.quran.offline.R;

/**
 * Asks for and stores the user's ad consent, and posts the events that follow from it.
 */
public class ConsentManager {

    private static ConsentManager instance;
    private final SharedPreferences prefs;
    private AlertDialog form;

    private ConsentManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    public static boolean isConsentGiven(Context context) {
        return getInstance(context).prefs.getBoolean("agreed", false);
    }

    public static boolean canShowAds(Activity activity) {
        return activity != null && isConsentGiven(activity);
    }

    public void showConsentForm(Activity activity) {
        if (form != null && form.isShowing()) {
            return;
        }
        form = new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.agree, (dialog, which) -> choose(true))
                .setNegativeButton(R.string.decline, (dialog, which) -> choose(false))
                .show();
    }

    private void choose(boolean agreed) {
        prefs.edit().putBoolean("agreed", agreed).putBoolean("answered", true).apply();
        postChoice();
    }

    private void postChoice() {
        if (prefs.getBoolean("agreed", false)) {
            EventBus.getDefault().post(new ConsentGrantedEvent());
            EventBus.getDefault().post(new ConsentSetupEvent());
        }
        EventBus.getDefault().post(new PrivacyEvent(true));
    }

    /**
     * On each activity's resume: the form while no choice is stored, else the events of the
     * stored choice. ApplicationMain sets started once ad setup has run.
     */
    public static class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        public final AtomicBoolean started = new AtomicBoolean(false);

        @Override
        public void onActivityResumed(Activity activity) {
            ConsentManager manager = getInstance(activity);
            if (manager.prefs.getBoolean("answered", false)) {
                manager.postChoice();
            } else {
                manager.showConsentForm(activity);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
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

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
