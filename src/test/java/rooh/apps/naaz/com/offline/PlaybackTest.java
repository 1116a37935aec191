/*
 * Checks playback across QuranActivity, ForegroundService and its MediaPlayerController under
 * Robolectric, with every MediaPlayer source reported as 2000 ms of audio. The app's start intents
 * are taken from the application shadow's queue and handed to runService. runService does the
 * system's part: it creates one service per test, lists it as running in ActivityManager and
 * delivers each intent through onStartCommand. The controller is found as the listener of the last
 * audio-focus request, and its MediaPlayer is read through reflection. AppPrefs statics and the
 * event bus are shared by the activity, the service and the checks.
 */
package rooh.apps.naaz.com.offline;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.ui.AppPrefs;
import common.SeekRequest;
import common.StateQuery;
import common.SurahChanged;
import rooh.apps.naaz.com.offline.mediaplayer.ForegroundService;
import rooh.apps.naaz.com.offline.mediaplayer.MediaPlayerController;
import rooh.apps.naaz.com.quran.offline.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ForegroundService service;

    @Before
    public void setUp() {
        // Set here as well because tests that use only playFromService never call Host.start,
        // which also sets this provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.AUDIO_MS, 0));
    }

    @After
    public void tearDown() {
        Host.stop();
        // The service is destroyed after the activity, and only if a test left one. A test that
        // destroys it itself sets the field to null.
        if (service != null) {
            service.onDestroy();
        }
    }

    /** The host's part: runs the service for a recorded start intent, and reports it running. */
    private ForegroundService runService(Intent intent) {
        // Only the first call builds and creates the service, and later intents reach the same
        // instance. Listing it in ActivityManager's running services lets any code that looks for
        // a running service find it.
        if (service == null) {
            service = Robolectric.buildService(ForegroundService.class, intent).create().get();
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, ForegroundService.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(Collections.singletonList(info));
        }
        // Each delivery uses flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private Intent nextStart() {
        // Takes and removes the oldest recorded startService intent, or gives null when none is
        // left.
        return shadowOf(app).getNextStartedService();
    }

    private MediaPlayerController controller() {
        // Relies on the current controller having made the latest audio-focus request. The cast
        // fails if another listener asked last.
        return (MediaPlayerController) shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
    }

    private void playFromService(String surah) {
        new AppPrefs(app);
        // Starts playback without the activity: the startforeground action carries the surah
        // number and "name " plus that number as the display name.
        runService(new Intent(app, ForegroundService.class)
                .setAction("toolkit.apps.com.offline.foregroundservice.action.startforeground")
                .putExtra("SURAH_KEY", surah).putExtra("DISPLAY_KEY", "name " + surah));
        Host.await(() -> controller().isPlaying());
        // Drops the next queued start so that later nextStart calls see only intents sent after
        // playback began.
        nextStart();
    }

    private static MediaPlayer player(MediaPlayerController controller) {
        try {
            // Reads the private mediaPlayer field by name, so renaming that field makes these
            // tests fail with an AssertionError.
            java.lang.reflect.Field field = MediaPlayerController.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(controller);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The last seek that the seek bar asked for. */
    public static class Seeks {
        /**
         * Stays -1 until a SeekRequest arrives, so a seek that was never posted does not match the
         * bar's progress.
         */
        int position = -1;

        /**
         * Must stay public so that EventBus delivers the posted SeekRequest to it after register.
         */
        @Subscribe
        public void onSeek(SeekRequest request) {
            position = request.position;
        }
    }

    private static int image(QuranActivity activity, int id) {
        // Gives the resource id that Robolectric recorded for the drawable now set on the
        // ImageView.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theRoundButtonPlaysAndPausesTheStoredSurah() {
        QuranActivity activity = Host.start();
        // With no surah stored, the round button sends a start for surah 1. The service runs only
        // when runService delivers that intent.
        activity.findViewById(R.id.download_circle).performClick();
        Intent start = nextStart();
        assertEquals("1", start.getStringExtra("SURAH_KEY"));
        runService(start);
        Host.await(() -> image(activity, R.id.play) == R.drawable.pause);
        assertTrue(activity.playbackControls.isPlaying());
        // 2000 ms of audio shows as an end time of 0:02.
        assertEquals("0:02", Host.text(activity, R.id.end_time));

        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // After 1500 ms the elapsed time reads 0:01, so part seconds are dropped.
        Host.await(() -> Host.text(activity, R.id.start_time).equals("0:01"));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // a touch that does not move the thumb seeks to where it is
        Seeks seeks = new Seeks();
        EventBus.getDefault().register(seeks);
        drag.onStartTrackingTouch(seekBar);
        drag.onStopTrackingTouch(seekBar);
        assertEquals(seekBar.getProgress(), seeks.position);
        // A user drag to 1800 and then a release must move the player to at least 1800 ms, so
        // progress counts milliseconds.
        drag.onProgressChanged(seekBar, 1800, true);
        drag.onStopTrackingTouch(seekBar);
        Host.await(() -> player(controller()).getCurrentPosition() >= 1800);

        // A second press pauses once its intent reaches the service, and the image turns back to
        // play.
        activity.findViewById(R.id.download_circle).performClick();
        runService(nextStart());
        Host.await(() -> image(activity, R.id.play) == R.drawable.play);
        assertFalse(controller().isPlaying());
    }

    @Test
    public void thePlayButtonSendsTheNameOfTheSurahShown() {
        QuranActivity activity = Host.start();   // no name stored yet: the first surah's
        activity.findViewById(R.id.download_circle).performClick();
        Intent start = nextStart();
        assertEquals("Al-Fatihah", start.getStringExtra("DISPLAY_KEY"));
        runService(start);
        Host.await(() -> controller().isPlaying());

        // The next action moves the service on to surah 2. The activity must show that name and
        // send it, not the name it started with, on the next press.
        runService(new Intent(app, ForegroundService.class)
                .setAction("toolkit.apps.com.offline.foregroundservice.action.next"));
        Host.await(() -> Host.text(activity, R.id.sura_plaing_name).equals("Al-Baqarah"));
        activity.findViewById(R.id.download_circle).performClick();
        assertEquals("Al-Baqarah", nextStart().getStringExtra("DISPLAY_KEY"));
        assertEquals("Al-Baqarah", Host.text(activity, R.id.sura_plaing_name));

        EventBus.getDefault().post(new SurahChanged("9"));   // shuffle moved on
        activity.findViewById(R.id.download_circle).performClick();
        // After SurahChanged for 9, the button must send the name of surah 9.
        assertEquals("At-Tawbah", nextStart().getStringExtra("DISPLAY_KEY"));
    }

    /** At the end given, the button beyond it does nothing and the other one moves one step. */
    private void stepFrom(String end, int beyond, int back, String expected, String name) {
        // For example, at 114 next does nothing and prev must start 113, shown as Al-Falaq; at 1
        // prev does nothing and next starts 2.
        new AppPrefs(app);
        AppPrefs.setSurahNumber(end);
        QuranActivity activity = Host.start();
        activity.findViewById(beyond).performClick();
        activity.findViewById(back).performClick();
        // The button beyond the end must send no start, so the first start queued has to come from
        // the other button. A start from the wrong one fails the equality below.
        Host.await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(expected, nextStart().getStringExtra("SURAH_KEY"));
        Host.await(() -> Host.text(activity, R.id.sura_plaing_name).equals(name));
        // Stops the activity so that a second call in the same test can start a new one.
        Host.stop();
    }

    @Test
    public void nextAndPrevStayWithinOneTo114() {
        stepFrom("114", R.id.next, R.id.prev, "113", "Al-Falaq");
        stepFrom("1", R.id.prev, R.id.next, "2", "Al-Baqarah");
    }

    @Test
    public void theEndOfASurahRepeatsBeforeShuffleElsePlaysTheNext() {
        // At 114 the next-surah rule would stop, so a start can only come from shuffle.
        playFromService("114");
        // With repeat and shuffle both on, the end of the track restarts it: the player plays
        // again and no new start is queued.
        AppPrefs.setRepeat(true);
        AppPrefs.setShuffle(true);
        // Moving the clock 100 ms past the 2000 ms track makes the fake player reach its end.
        ShadowLooper.idleMainLooper(Host.AUDIO_MS + 100, TimeUnit.MILLISECONDS);
        Host.await(() -> controller().isPlaying());
        assertNull(nextStart());

        // With repeat off and shuffle on, the end queues a start of ForegroundService for
        // whichever surah shuffle picked.
        AppPrefs.setRepeat(false);
        ShadowLooper.idleMainLooper(Host.AUDIO_MS + 100, TimeUnit.MILLISECONDS);
        Intent shuffled = nextStart();
        assertEquals(ForegroundService.class.getName(), shuffled.getComponent().getClassName());

        AppPrefs.setShuffle(false);
        // With both off, the end of surah 7 starts surah 8. The service built earlier in this test
        // takes the new start.
        playFromService("7");
        ShadowLooper.idleMainLooper(Host.AUDIO_MS + 100, TimeUnit.MILLISECONDS);
        assertEquals("8", nextStart().getStringExtra("SURAH_KEY"));
    }

    @Test
    public void afterSurah114PlaybackStopsAndTheIdleServiceEnds() {
        playFromService("114");
        // At the end of surah 114 no next surah is started, and the idle service stops itself.
        ShadowLooper.idleMainLooper(Host.AUDIO_MS + 100, TimeUnit.MILLISECONDS);
        Host.await(() -> shadowOf(service).isStoppedBySelf());
        assertNull(nextStart());
    }

    @Test
    public void theNotificationShowsTheSurahAndItsButtonsAct() {
        playFromService("5");
        // Inflates the notification's small content view into a throwaway parent to read its
        // texts, such as "5 / 114" for surah 5 of the 114.
        View small = service.buildNotification(true).contentView.apply(app, new FrameLayout(app));
        assertEquals("5 / 114", ((TextView) small.findViewById(R.id.status_bar_reciter_name)).getText().toString());
        assertEquals("name 5", ((TextView) small.findViewById(R.id.status_bar_surah_name)).getText().toString());

        // The click on the notification's next button queues a start of the service, which
        // runService then delivers.
        small.findViewById(R.id.next).performClick();
        runService(nextStart());
        Host.await(() -> "6".equals(AppPrefs.getSurahNumber()) && controller().isPlaying());
        // After next, the shown notification carries surah 6 under its name from the app's list,
        // not in the "name 5" form sent with the start.
        View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals("6 / 114", ((TextView) shown.findViewById(R.id.status_bar_reciter_name)).getText().toString());
        assertEquals("Al-An'am", ((TextView) shown.findViewById(R.id.status_bar_surah_name)).getText().toString());
        // Building the notification again must still leave only one channel.
        assertEquals(1, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannels().size());

        // The notification's play button pauses the player, and its collapse button makes the
        // service stop itself.
        shown.findViewById(R.id.play).performClick();
        runService(nextStart());
        assertFalse(controller().isPlaying());
        shown.findViewById(R.id.status_bar_collapse).performClick();
        runService(nextStart());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void audioFocusLossPausesDucksOrStops() {
        playFromService("3");
        MediaPlayerController controller = controller();
        // Ducking keeps playback at volume 0.1, a transient loss pauses, a gain resumes at full
        // volume, and a permanent loss pauses and stops the service.
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(controller.isPlaying());
        assertEquals(0.1f, shadowOf(player(controller)).getLeftVolume(), 0);
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(controller.isPlaying());
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(controller.isPlaying());
        assertEquals(1f, shadowOf(player(controller)).getLeftVolume(), 0);
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(controller.isPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();   // the system's part for a service stopped by itself
        service = null;
        // Destroying the service must unregister the controller from the bus and abandon its audio
        // focus.
        assertFalse(EventBus.getDefault().isRegistered(controller));
        assertEquals(controller, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAbandonedAudioFocusListener());
    }

    @Test
    public void leavingTheScreenStopsTheServiceOnlyWhenNothingPlays() {
        QuranActivity activity = Host.start();
        playFromService("1");
        // Leaving the screen while audio plays must keep the service. The await with a condition
        // that always holds runs the main looper once.
        Host.controller.pause();
        Host.await(() -> true);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Resumed so that the next pause is a fresh leave of the screen.
        Host.controller.resume();

        // Pausing the player directly does not tell the activity, so a StateQuery is sent by hand
        // before the activity is expected to show it as not playing.
        controller().pause();
        controller().getPlayerState(new StateQuery());   // a paused player answers as not playing
        assertFalse(activity.playbackControls.isPlaying());
        Host.controller.pause();
        Host.await(() -> shadowOf(service).isStoppedBySelf());
    }
}
