/*
 * Stores the consent choice in a private preferences file named consent, under the key agreed, and
 * the tracker reads it on every resume. While no key is stored, the shared manager shows a dialog
 * that cannot be cancelled, and its buttons store the answer. Once a key exists, each resume posts
 * the events for that answer again. Agreement posts ConsentGrantedEvent and ConsentSetupEvent, and
 * either answer posts PrivacyEvent(true), so subscribers receive these again on every resume.
 */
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

    /**
     * Created lazily under the class lock, so every caller shares one form state.
     */
    private static ConsentManager instance;
    private AlertDialog form;
    private Activity formActivity;

    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static boolean isConsentGiven(Context context) {
        return prefs(context).getBoolean("agreed", false);
    }

    public static boolean canShowAds(Activity activity) {
        return activity != null && isConsentGiven(activity);
    }

    public void showConsentForm(Activity activity) {
        // A second dialog is skipped only when the one showing belongs to the same activity; a
        // different activity gets its own dialog.
        if (form != null && form.isShowing() && formActivity == activity) {
            return;
        }
        formActivity = activity;
        // The dialog cannot be cancelled, so the user must press Agree or Decline. Each button
        // stores the choice for the activity the dialog was built with.
        form = new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.agree, (dialog, which) -> choose(activity, true))
                .setNegativeButton(R.string.decline, (dialog, which) -> choose(activity, false))
                .show();
    }

    private static void choose(Context context, boolean agreed) {
        // apply updates the in-memory preferences at once, so postChoice can read the new value
        // right after.
        prefs(context).edit().putBoolean("agreed", agreed).apply();
        postChoice(context);
    }

    private static void postChoice(Context context) {
        if (isConsentGiven(context)) {
            EventBus.getDefault().post(new ConsentGrantedEvent());
            // These go out only after agreement; a decline posts only the privacy event.
            EventBus.getDefault().post(new ConsentSetupEvent());
        }
        EventBus.getDefault().post(new PrivacyEvent(true));
    }

    /**
     * On each activity's resume: the form while no choice is stored, else the events of the
     * stored choice. ApplicationMain sets started once ad setup has run.
     */
    public static class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        /**
         * Atomic, so a value set on one thread is seen by reads on another.
         */
        public final AtomicBoolean started = new AtomicBoolean(false);

        @Override
        public void onActivityResumed(Activity activity) {
            // The presence of the key decides, not its value: a stored decline also counts as
            // answered, so the form is not shown again on resume.
            if (prefs(activity).contains("agreed")) {
                postChoice(activity);
            } else {
                getInstance(activity).showConsentForm(activity);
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
