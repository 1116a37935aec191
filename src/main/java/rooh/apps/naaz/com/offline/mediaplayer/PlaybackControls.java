/*
 * Drives the activity's player strip: it wires the play, previous, next and seek widgets, and
 * starts or restarts the foreground playback service with the surah number, display name and
 * playback mode as extras. It keeps those widgets in step with the status, duration and progress
 * events that arrive over EventBus. Four of the six subscribers record the event's key in
 * currentKey and then drop events whose key differs from surahNumber. The surah list is loaded
 * lazily, first on a background executor and again on demand, and is indexed by surah number minus
 * one. unregister undoes the EventBus registration made in the constructor.
 */
package rooh.apps.naaz.com.offline.mediaplayer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import common.AppExecutors;
import common.DurationEvent;
import common.DurationMaxEvent;
import common.PlaybackStatus;
import common.ProgressEvent;
import common.SeekRequest;
import common.SurahChanged;
import common.IdleCheck;
import common.TimeUtils;

import loader.ReciterLoader;

import java.util.List;

import model.Reciter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rooh.apps.naaz.com.offline.QuranActivity;
import rooh.apps.naaz.com.quran.offline.R;

import app.ui.AppPrefs;
import helpers.ServiceUtils;

public class PlaybackControls {


    public static final int whiteColor;
    public static final int highlightColor;
    /**
     * Shared by every instance and started on downloadCircle by ShowCircleAnimation. It makes one
     * full turn about the view's centre every 1000 ms at a linear rate and restarts forever.
     */
    static final Animation spinAnimation;
    private static final Animation fadeAnimation;

    static {
        spinAnimation = new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF,.5f,Animation.RELATIVE_TO_SELF,.5f);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setRepeatMode(Animation.RESTART);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setDuration(1000);
        // Fades from invisible to opaque over 500 ms, then reverses, forever; PAUSED uses it to
        // blink the elapsed-time label.
        fadeAnimation = new AlphaAnimation(0.0f,1.0f);
        fadeAnimation.setDuration(500);
        fadeAnimation.setStartOffset(20);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        fadeAnimation.setRepeatCount(Animation.INFINITE);

        whiteColor = Color.parseColor("#ffffff");
        highlightColor = Color.parseColor("#EE6630");
    }

    private final QuranActivity activity;
    private final View nextButton;
    private final View prevButton;
    private final SeekBar seekBar;
    private final TextView startTime;
    private final TextView endTime;
    private final ImageView playButton;
    private final TextView surahNameView;
    /**
     * Package-private so ShowCircleAnimation can tint and spin it; it is also the click target
     * that starts playback.
     */
    final ImageView downloadCircle;
    private String surahNumber;
    private String displayName;

    /**
     * Local view of whether playback is on: clicks flip it, and status and playback events
     * overwrite it.
     */
    private boolean playing;
    /**
     * True only while the user drags the thumb, so progress events stop moving it under the
     * finger.
     */
    private boolean seeking;
    /**
     * Filled by the background preload or on first use; entry i is surah i + 1.
     */
    private List<Reciter> surahs;
    private int playbackMode;
    /**
     * Last key reported by a service event; startPlaybackService compares it with surahNumber to
     * decide whether the running service must be stopped first.
     */
    private volatile String currentKey;

    /**
     * Finds every widget in layout, shows 0 as elapsed time and the saved duration as end time,
     * then registers for events.
     */
    public PlaybackControls(QuranActivity activity
                            , View layout, String surahNumber
                            , String displayName) {

        nextButton = layout.findViewById(R.id.next);
        prevButton = layout.findViewById(R.id.prev);
        seekBar = layout.findViewById(R.id.seekbar);
        startTime = layout.findViewById(R.id.start_time);
        startTime.setText(TimeUtils.format(0));
        endTime = layout.findViewById(R.id.end_time);

        surahNameView = layout.findViewById(R.id.sura_plaing_name);
        downloadCircle = layout.findViewById(R.id.download_circle);
        playButton = layout.findViewById(R.id.play);

        this.activity = activity;
        this.surahNumber = surahNumber;
        this.displayName = displayName;
        this.playing = false;
        // Preloads the list off the main thread so later lookups usually find it ready; the null
        // check keeps an earlier load.
        AppExecutors.getInstance().backgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if(surahs == null) {
                    surahs = new ReciterLoader(PlaybackControls.this.activity).loadReciters();
                }
            }
        });
        bindListeners();
        // Without a display name, fall back to the first entry's name
        if (displayName.equals("")) {
            // Loaded synchronously here; get(0) throws if the loader returns an empty list.
            List<Reciter> reciters = new ReciterLoader(activity).loadReciters();
            displayName = reciters.get(0).getName();
            this.displayName = displayName;
            AppPrefs.setDisplayName(displayName);
        }
        // Shows the value onDurationEvent last saved until a new duration arrives.
        endTime.setText(AppPrefs.getDuration());
        surahNameView.setText(displayName);
        // Registered last, because sticky events are replayed during registration and need every
        // widget and field already set.
        EventBus.getDefault().register(this);
    }


    /**
     * Spins the circle, starts the service and flips the playing flag, then refreshes the list row
     * at number minus one; surahNumber "5" refreshes row 4.
     */
    private void onPlayClick(final View view) {
        // The task is posted rather than run directly, so the spin starts after this click handler
        // returns.
        new Handler().post(new ShowCircleAnimation(this));
        startPlaybackService();
        // Flipped locally; a later PlaybackStatus or PlaybackEvent sets the value the service
        // reports.
        playing = !playing;
        activity.adapter.notifyItemChanged(Integer.parseInt(surahNumber)-1);
        if (playing) {
            ServiceUtils.showPlayer(activity);
        }
    }

    private void onPrevClick(View view) {
        // Prev Surah (play previous surah)
        int current = Integer.parseInt(surahNumber);
        if(current == 1) { return; } // this is the first surah. exit method
        // For example, "10" becomes "9"; the field is stored before playSurahAt runs, because
        // playSurahAt reads it for selectedKey.
        int next = current - 1;
        surahNumber = String.valueOf(next);
        playSurahAt(next);
    }

    private void onNextClick(View view) {
        // Next Surah (play next surah)
        int current = Integer.parseInt(surahNumber);
        if(current == 114) { return; } // this is the last surah, do nothing
        // For example, 113 becomes 114; it is stored first for the same reason as in onPrevClick.
        int next = current + 1;
        surahNumber = String.valueOf(next);
        playSurahAt(next);

    }

    /**
     * If the service runs for another key, it is stopped so the start intent launches it on the
     * new surah. If the key is the same, no stop is sent, and the intent reaches the running
     * service.
     */
    private void startPlaybackService() {
        if (TimeUtils.isServiceRunning(activity)) {
            // If new surah, stop old surah and start it using a new key
            if (!surahNumber.equals(currentKey)) {
                Intent msgIntent = new Intent(activity, ForegroundService.class);
                activity.stopService(msgIntent);
            }
        }
        Intent msgIntent = new Intent(activity, ForegroundService.class);
        // Same action and extras as updateSurah sends.
        msgIntent.setAction("toolkit.apps.com.offline.foregroundservice.action.startforeground");
        msgIntent.putExtra("SURAH_KEY", surahNumber);
        msgIntent.putExtra("DISPLAY_KEY", displayName);
        msgIntent.putExtra("PLAYBACK_KEY", playbackMode);
        surahNameView.setText(displayName);
        activity.startService(msgIntent);
    }

    private void bindListeners() {
        downloadCircle.setOnClickListener(this::onPlayClick);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    // Last value the user chose; it persists across callbacks of this one
                    // listener.
                    int progress = 0;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        // setProgress calls made from progress events arrive with fromUser false
                        // and are ignored. A touch without a drag therefore leaves seeking false.
                        if(fromUser) {
                            this.progress = progressValue;
                            seeking = true;
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        this.progress = seekBar.getProgress();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Cleared before posting, so progress events move the thumb again right
                        // away.
                        seeking = false;
                        // Posts the last value the user chose. A release with no drag sends the
                        // position the thumb had when touched.
                        SeekRequest event = new SeekRequest(progress);
                        EventBus.getDefault().post(event);
                    }
                }
        );

        prevButton.setOnClickListener(this::onPrevClick);

        nextButton.setOnClickListener(this::onNextClick);

    }

    /**
     * Moves the selection to surahNumber without touching the service. It saves the number and
     * name, highlights the row, and scrolls to position number minus one.
     */
    private void loadSurah(final int surahNumber) {
        // Loaded synchronously if the background preload has not set the list yet.
        if(surahs == null){
            surahs = new ReciterLoader(activity).loadReciters();
        }
        this.surahNumber = String.valueOf(surahNumber);

        final Reciter reciter = surahs.get(surahNumber - 1);
        displayName = reciter.getName();

        AppPrefs.setSurahNumber(this.surahNumber);
        AppPrefs.setDisplayName(displayName);
        surahNameView.setText(displayName);
        activity.adapter.selectedKey = this.surahNumber;
        activity.adapter.notifyDataSetChanged();
        activity.scrollToPosition(surahNumber-1);
    }

    /**
     * Highlights and scrolls at once on the calling thread. The lookup, the saving and the service
     * restart through updateSurah run in a task handed to AppExecutors.
     */
    private void playSurahAt(final int surahNumber) {
        if(surahs == null) {
            surahs = new ReciterLoader(activity).loadReciters();
        }
        // Runs on the executor with the parameter, so a later click cannot pair its number with
        // this surah's name.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final Reciter reciter = surahs.get(surahNumber - 1);
                AppPrefs.setSurahNumber(String.valueOf(surahNumber));
                AppPrefs.setDisplayName(reciter.getName());
                // Calls updateSurah on the instance held in the activity's playbackControls field.
                activity.playbackControls.updateSurah(String.valueOf(surahNumber), reciter.getName());
            }
        };
        AppExecutors.execute(r);
        // Reads the field, which onPrevClick and onNextClick set before calling this method.
        activity.adapter.selectedKey = this.surahNumber;
        activity.adapter.notifyDataSetChanged();
        activity.scrollToPosition(surahNumber-1);
        ServiceUtils.showPlayer(activity);
    }

    /**
     * Sticky, so the latest status arrives as soon as the constructor registers. currentKey is
     * recorded before the key filter, so startPlaybackService knows the service's surah even when
     * it differs.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getIsPlayingResponse(final PlaybackStatus event) {
        currentKey = event.key;
        if(!event.key.equals(this.surahNumber)) { return; }
        // state 2: playing
        if(TimeUtils.isServiceRunning(activity) && event.state == 2) {
            playing = true;
            playButton.setImageResource(R.drawable.pause);
            try {
                DurationMaxEvent max = EventBus.getDefault().getStickyEvent(DurationMaxEvent.class);
                if(max != null) {
                    seekBar.setMax(max.max);
                }
                ProgressEvent p= EventBus.getDefault().getStickyEvent(ProgressEvent.class);
                if(p != null) {
                    // The animated setProgress overload exists only from API 24; older versions
                    // jump straight to the value.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        seekBar.setProgress(p.progress, true);
                    }
                    else {
                        seekBar.setProgress(p.progress);
                    }
                    String time = TimeUtils.format(p.progress);
                    startTime.setText(time);
                }
            } catch (Exception e) {

            }

        }
        // state 0: stopped
        else if(event.state == 0) {
            // The 200 ms delay lets work already queued on the main looper, such as MAIN_ORDERED
            // progress events, run before the bar is zeroed.
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    seekBar.setProgress(0);
                    startTime.setText(TimeUtils.format(0));
                }
            }, 200);

            playing = false;
            activity.adapter.notifyItemChanged(Integer.parseInt(surahNumber)-1);
            playButton.setImageResource(R.drawable.play);
        }
        else {
            // Any other state value only clears the flag and leaves every widget as it is.
            playing = false;
        }
    }

    /**
     * Stops delivery to this instance, then posts IdleCheck for other subscribers.
     */
    public void unregister() {
        try {
            EventBus.getDefault().unregister(this);
            EventBus.getDefault().post(new IdleCheck());
        }
        catch (Exception e) {

        }
    }

    public boolean isPlaying() { return playing; }

    /**
     * No key filter: any duration updates the end label and is saved so the next constructor shows
     * it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDurationEvent(final DurationEvent event) {
        String time = TimeUtils.format(event.duration);
        endTime.setText(time);
        AppPrefs.setDuration(time);
    }

    /**
     * Sets the bar's range so that positions from ProgressEvent map onto it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final DurationMaxEvent event) {
        currentKey = event.key;
        if(!event.key.equals(this.surahNumber)) { return; }
        seekBar.setMax(event.max);
    }

    /**
     * MAIN_ORDERED always queues delivery on the main looper, even when the event is posted from
     * it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(final ProgressEvent event) {
        try {
            currentKey = event.key;
            // Only update the loaded surah
            if(!event.key.equals(this.surahNumber)) { return; }
            // Skipped while dragging; both the thumb and the elapsed label stay where the user put
            // them.
            if (!seeking) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    seekBar.setProgress(event.progress, true);
                }
                else {
                    seekBar.setProgress(event.progress);
                }
                String time = TimeUtils.format(event.progress);
                startTime.setText(time);
            }
        }
        catch(Exception e) {

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final PlaybackEvent event) {
        currentKey = event.surahNumber;
        // NEXT and PREV are handled before the key filter, because they carry the new surah
        // number, which would not match yet. For example, surahNumber "7" with NEXT carrying "8"
        // calls loadSurah(8) and shows the pause icon.
        if(event.state.equals(MediaPlayerController.PlaybackState.NEXT)
                ||
                event.state.equals(MediaPlayerController.PlaybackState.PREV)
                ) {
            this.playButton.setImageResource(R.drawable.pause);
            this.startTime.clearAnimation();
            int surahNumberInt = Integer.parseInt(event.surahNumber);
            loadSurah(surahNumberInt);
            playing = true;
            return;
        }

        //Ignore messages that aren't the currently loaded surah.
        if (!event.surahNumber.equals(surahNumber)) {
            return;
        }

        // Each matching event stops the spin started by ShowCircleAnimation; a white MULTIPLY
        // filter leaves the colours unchanged.
        downloadCircle.clearAnimation();
        downloadCircle.setColorFilter(whiteColor, PorterDuff.Mode.MULTIPLY);

        switch(event.state) {
            case PLAYING:
                playButton.setImageResource(R.drawable.pause);
                startTime.clearAnimation();
                playing = true;
                break;

            case PAUSED:
                playButton.setImageResource(R.drawable.play);
                startTime.startAnimation(fadeAnimation);
                playing = false;
                break;

            // Returns on its own after refreshing the row, so it skips the shared refresh below.
            case COMPLETED:
                playButton.setImageResource(R.drawable.play);
                startTime.clearAnimation();
                startTime.setText(TimeUtils.format(0));
                playing = false;
                activity.adapter.notifyItemChanged(Integer.parseInt(surahNumber)-1);
                seekBar.setProgress(0);
                return;

            // Any other state only stops the blink and refreshes nothing.
            default:
                startTime.clearAnimation();
                return;
        }
        // Reached only from PLAYING and PAUSED.
        activity.adapter.notifyItemChanged(Integer.parseInt(surahNumber)-1);
    }

    /**
     * Follows a surah change announced by an event. It uses a freshly loaded list, not the cached
     * surahs field, and sends nothing to the service.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayShuffledEvent(final SurahChanged event) {
        surahNumber = event.surahNumber;
        AppPrefs.setSurahNumber(surahNumber);
        int surahNumberInt = Integer.parseInt(event.surahNumber);
        final List<Reciter> surahs = new ReciterLoader(activity).loadReciters();
        final Reciter surah = surahs.get(surahNumberInt-1);
        displayName = surah.getName();
        AppPrefs.setDisplayName(displayName);
        activity.adapter.selectedKey = event.surahNumber;
        activity.adapter.notifyDataSetChanged();
        activity.scrollToPosition(surahNumberInt-1);
        surahNameView.setText(surah.getName());
    }

    /**
     * Restarts the service on a new surah: stopService, then widget resets posted to the main
     * looper, then startService with the new extras. playSurahAt calls this from an executor task,
     * so widget changes are posted rather than made directly.
     */
    public void updateSurah(final String surahNumber, final String displayName) {
        this.surahNumber = surahNumber;
        this.displayName = displayName;
        Intent msgIntent = new Intent(activity, ForegroundService.class);
        msgIntent.setAction("toolkit.apps.com.offline.foregroundservice.action.startforeground");
        msgIntent.putExtra("SURAH_KEY", surahNumber);
        msgIntent.putExtra("DISPLAY_KEY", displayName);
        msgIntent.putExtra("PLAYBACK_KEY", playbackMode);
        // stopService uses the intent only to find the service component; the extras matter for
        // the startService call below.
        activity.stopService(msgIntent);
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(0);
                startTime.setText(TimeUtils.format(0));
                startTime.clearAnimation();
                surahNameView.setText(displayName);
            }
        });
        activity.startService(msgIntent);


    }

    /**
     * Overrides the local flag; later service events can overwrite it again.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
