/*
 * Robolectric tests that open the app's first screen and check how the consent answer controls the
 * banner, the app-open ad and the privacy button. startAndAnswer launches the activity through
 * Host and presses one button of the consent form. adShownOnReturn sends the app to the background
 * and back, reports whether a new dialog reading Ad appeared, and dismisses it. Ad timing is
 * steered through AppPrefs.setAdLoadTime, and in one test through AppOpenManager's private
 * loadTime field.
 */
package rooh.apps.naaz.com.offline;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.AppPrefs;
import consent.ConsentManager;
import consent.ConsentSetupEvent;
import rooh.apps.naaz.com.quran.offline.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConsentAdsTest {

    /**
     * One hour in milliseconds, used to move load times back by half an hour, two hours and four
     * hours.
     */
    private static final long HOUR = 3600000;

    @After
    public void tearDown() {
        // Dismisses whatever dialog is left and stops Host, so the next test starts without one.
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null) {
            latest.dismiss();
        }
        Host.stop();
    }

    /** Opens the app and answers the consent form that its first screen shows. */
    private static QuranActivity startAndAnswer(int button) {
        QuranActivity activity = Host.start();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        form.getButton(button).performClick();
        // Runs the work the click posted, so the form has closed and the privacy button is shown
        // before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(form.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privacyIv).getVisibility());
        return activity;
    }

    /** Sends the app to the background and brings it back; returns whether the app-open ad shows. */
    private static boolean adShownOnReturn() {
        Dialog before = ShadowDialog.getLatestDialog();
        Host.controller.pause().stop();
        // Advances the main looper by one second while the app is in the background.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Host.controller.restart().resume();
        ShadowLooper.idleMainLooper();
        Dialog ad = ShadowDialog.getLatestDialog();
        // No ad counts as shown when no new dialog appeared or the newest one is not showing.
        if (ad == before || !ad.isShowing()) {
            return false;
        }
        // The ad dialog is recognised by its first TextView reading Ad.
        assertEquals("Ad", Host.find(ad.getWindow().getDecorView(), TextView.class).get(0).getText().toString());
        ad.dismiss();
        ShadowLooper.idleMainLooper();
        return true;
    }

    @Test
    public void agreeingShowsTheBannerAndTheAppOpenAdOnReturn() {
        QuranActivity activity = startAndAnswer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ConsentManager.canShowAds(activity));
        ViewGroup banner = activity.findViewById(R.id.ad_view_container);
        // One child means a banner view was added after agreement.
        assertEquals(1, banner.getChildCount());

        // The setup runs once: a second setup event would show the ad loaded by the first at once.
        Dialog latest = ShadowDialog.getLatestDialog();
        EventBus.getDefault().post(new ConsentSetupEvent());
        ShadowLooper.idleMainLooper();
        // An unchanged latest dialog shows that the second setup event opened nothing.
        assertEquals(latest, ShadowDialog.getLatestDialog());

        assertTrue(adShownOnReturn());
        // Showing the ad leaves a nonzero load time in the prefs.
        assertTrue(AppPrefs.getAdLoadTime() > 0);
    }

    @Test
    public void theAppOpenAdWaitsAnHourBetweenShows() {
        startAndAnswer(DialogInterface.BUTTON_POSITIVE);
        // Half an hour back is inside the one-hour gap, so no ad shows; two hours back is outside
        // it, so one does.
        AppPrefs.setAdLoadTime(System.currentTimeMillis() - HOUR / 2);
        assertFalse(adShownOnReturn());
        AppPrefs.setAdLoadTime(System.currentTimeMillis() - 2 * HOUR);
        assertTrue(adShownOnReturn());
    }

    @Test
    public void anAdLoadedOverFourHoursAgoIsNotShown() throws Exception {
        QuranActivity activity = startAndAnswer(DialogInterface.BUTTON_POSITIVE);
        AppOpenManager manager = new AppOpenManager((ApplicationMain) activity.getApplication(), 1);
        manager.loadAd();
        assertTrue(manager.isAdAvailable());
        java.lang.reflect.Field loadTime = AppOpenManager.class.getDeclaredField("loadTime");
        loadTime.setAccessible(true);
        // Moves the load time just over four hours back, past the age after which isAdAvailable
        // returns false.
        loadTime.setLong(manager, System.currentTimeMillis() - 4 * HOUR - 1000);
        assertFalse(manager.isAdAvailable());
    }

    @Test
    public void decliningShowsNoAdsAndThePrivacyButtonReopensTheForm() {
        QuranActivity activity = startAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ConsentManager.canShowAds(activity));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_view_container)).getChildCount());
        // With consent declined, no app-open ad appears on return.
        assertFalse(adShownOnReturn());

        Dialog answered = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.privacyIv).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // A different dialog shows that the click opened a new form instead of finding the old
        // one.
        assertNotEquals(answered, form);
        assertTrue(form.isShowing());
    }
}
