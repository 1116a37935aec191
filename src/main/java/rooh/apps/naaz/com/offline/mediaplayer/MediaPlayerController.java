/*
 * Owns one MediaPlayer that plays surah audio from the app's assets and reports on EventBus. It
 * posts a PlaybackEvent on state changes, sticky duration events after each load, and a sticky
 * ProgressEvent every second while playing. Commands arrive either as direct calls from
 * ForegroundService or as bus requests for pause, play, seek, reset, state and progress control.
 * The state field, which the service reads to choose between loading and toggling, is set to
 * INITIALIZED by the constructor, resetPlayer and restart, to PLAYING by play and to PAUSED by
 * pause. When a surah ends, the controller repeats it, picks a random surah, or advances by one
 * through the service's playSurah.
 */
package rooh.apps.naaz.com.offline.mediaplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import common.DurationEvent;
import common.DurationMaxEvent;
import common.PauseRequest;
import common.PlayRequest;
import common.PlaybackStatus;
import common.ProgressStartRequest;
import common.ProgressStopRequest;
import common.ProgressEvent;
import common.ResetRequest;
import common.SeekRequest;
import common.StateQuery;
import common.SurahChanged;
import common.SurahFiles;

import loader.ReciterLoader;

import model.Reciter;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;

import app.ui.AppPrefs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/* Handles media player mechanics, the foreground service calls the class to set the current showing surah of app*/
public class MediaPlayerController implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Kept so restart and focus regain can reload the same file.
     */
    private String currentAssetPath;
    /**
     * Static, so it is shared by all instances; created on the first shuffle.
     */
    private static Random random;
    private PlaybackState state;
    /**
     * True when a transient loss paused or ducked audio that was playing; a later focus gain
     * resumes and restores volume only when this is set.
     */
    private boolean pausedByFocusLoss;
    /**
     * Supplies the context for assets, system services and ReciterLoader, and receives playSurah
     * when a surah ends.
     */
    private ForegroundService service;
    private List<Reciter> surahList;

    /**
     * Created on demand and discarded by stopProgressEvents, which shuts it down.
     */
    private ScheduledExecutorService scheduler;
    private Runnable progressTask;

    /**
     * Surah number attached to every posted event; set by the service or by the completion and
     * shuffle paths.
     */
    String currentSurah;

    /**
     * Replaced by a new instance on each load or reset and null after release, so its uses check
     * for null or catch the failure.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Registers for bus requests and requests audio focus as soon as it is built; the first player
     * has no data source until loadSurah runs.
     */
    public MediaPlayerController(ForegroundService service) {
        this.service = service;
        EventBus.getDefault().register(this);
        new AppPrefs(service);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackCompleted();
            }
        });

        state = PlaybackState.INITIALIZED;
        requestAudioFocus();
    }

    private void releaseAudioFocus(){
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Runs from the completion listener, with repeat taking priority over shuffle. Without either,
     * e.g. currentSurah "40" becomes "41", resetPlayer sets INITIALIZED and service.playSurah
     * makes the service load and play it. Any exception is swallowed, so the listener never
     * throws.
     */
    private void onPlaybackCompleted() {
        try {
            if (AppPrefs.isRepeat()) {
                // A completed player starts again from the beginning on start().
                play(); //continuously play the surah
            } else {
                //if shuffle is off then load next surah else play a random surah
                if (AppPrefs.isShuffle()) {
                    playRandomSurah();
                } else {
                    //load the next surah
                    int currentSurahNumber = Integer.parseInt(currentSurah);
                // After the last surah, progress is rewound to 0 and COMPLETED lets the service
                // stop once idle.
                if(currentSurahNumber == 114){
                    stopProgressEvents(true);
                    EventBus.getDefault().post(new PlaybackEvent(PlaybackState.COMPLETED, currentSurah));
                    return;
                }
                int nextSurahNumber = currentSurahNumber+1;
                    currentSurah = String.valueOf(nextSurahNumber);
                    // The INITIALIZED state set here makes the service's startforeground branch
                    // load the new asset instead of toggling.
                    resetPlayer();

                    //set the activity surah to new one
                    if(surahList == null){
                        surahList =  new ReciterLoader(service).loadReciters();
                    }
                    // After surah 2, nextSurahNumber is 3 and the title comes from element 2.
                    String surah = surahList.get(nextSurahNumber-1).getName(); //load the surah title
                    service.playSurah(currentSurah, surah);

                    //full update of activity
                    EventBus.getDefault().post(new SurahChanged(currentSurah));
                }
            }
        } catch (Exception ignore) {}

    }

    /**
     * Discards the current player even if stopping it fails, then installs a fresh one with the
     * completion listener and marks INITIALIZED; the progress scheduler keeps running.
     */
    private void resetPlayer() {
        try {
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception ignore) {
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackCompleted();
            }
        });
        state = PlaybackState.INITIALIZED;
    }

    /**
     * Registers this object as the focus listener for the music stream with full gain.
     */
    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Each call adds another fixed-rate schedule of the same task. Only stopProgressEvents
     * cancels them, by shutting the scheduler down.
     */
    private void startProgressEvents(){
        if(scheduler == null){
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        if(progressTask == null) {
            progressTask = new Runnable() {

                @Override
                public void run() {
                    // Posts only while playing, so a paused player leaves the last sticky progress
                    // in place; errors from a released player are ignored.
                    try {
                        if(mediaPlayer != null){
                            if(mediaPlayer.isPlaying()){
                                int currentPosition = mediaPlayer.getCurrentPosition();
                                EventBus.getDefault().postSticky(new ProgressEvent(mediaPlayer.getDuration(), currentPosition, currentSurah));
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            };
        }


        // The first tick runs immediately, then once every 1000 ms.
        scheduler.scheduleAtFixedRate(progressTask, 0, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Shutting down cancels every schedule added so far; when complete is true it also posts a
     * sticky progress of 0 with the full duration, so listeners rewind.
     */
    private void stopProgressEvents(boolean complete){
        try {
            scheduler.shutdownNow();
            scheduler = null;
            progressTask = null;
            if(complete){
                EventBus.getDefault().postSticky(new ProgressEvent(mediaPlayer.getDuration(), 0, currentSurah));
            }
        }catch (Exception ignore){
            ignore.printStackTrace();
        }
    }

    /**
     * Read by the service's startforeground case to choose between load, resume and pause.
     */
    public PlaybackState getState() {
        return state;
    }

    /**
     * Publishes the duration of the loaded surah
     */
    public void publishDuration() {

        // Without a player nothing is posted; an exception from the player is ignored.
        if (mediaPlayer == null) {
            return;
        }
        try {
            int duration = mediaPlayer.getDuration();
            EventBus.getDefault().postSticky(new DurationMaxEvent(duration, currentSurah));
        }catch (Exception ignore){

        }
    }

    /**
     * A null or released player reports false through the caught exception.
     */
    public boolean isPlaying() {
        try {
            return mediaPlayer.isPlaying();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Releases any old player and synchronously prepares a new one from the asset, then posts the
     * duration twice, as DurationEvent and DurationMaxEvent. It neither starts playback nor
     * changes state, so callers follow it with play() or a PlayRequest.
     */
    public void loadSurah(String assetPath) {
        //update the service about the duration and time of the currentSong

        currentAssetPath = assetPath;


        //setupdatasource
        try {
            if(mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            mediaPlayer = null;
        }

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onPlaybackCompleted();
                }
            });

            AssetFileDescriptor afd = service.getAssets().openFd(assetPath);
            long start = afd.getStartOffset();
            long length = afd.getLength();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), start, length);
            // MediaPlayer keeps what it needs once setDataSource returns, so the descriptor can be
            // closed before prepare.
            afd.close();
            mediaPlayer.prepare();
            long duration = mediaPlayer.getDuration();
            EventBus.getDefault().postSticky(new DurationEvent(duration));
            publishDuration();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports 2 while playing, 1 when loaded but not playing, and 0 when there is no player.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void getPlayerState(StateQuery query){
        int status = 0;
        try {
            status = mediaPlayer.isPlaying() ? 2 : 1;
        }catch (Exception e){
            e.printStackTrace();
        }
        // Posted without sticky, so only subscribers registered at that moment receive the answer.
        EventBus.getDefault().post(new PlaybackStatus(status, currentSurah));
    }

    /**
     * Loads the same asset as the service. NEXT is posted for both next and previous.
     */
    public void playSurah(String key) {
        // releasePlayer leaves state untouched; the caller decides what happens next.
        releasePlayer();
        currentSurah = key;
        String path = SurahFiles.getAssetPath(key);
        loadSurah(path);
        EventBus.getDefault().post(new PlaybackEvent(PlaybackState.NEXT, key));
    }


    /**
     * Pauses only a playing player; a failure releases the whole controller, including its bus
     * registration.
     */
    public void pause() {

        if(mediaPlayer == null){
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                EventBus.getDefault().post(new PlaybackEvent(PlaybackState.PAUSED, currentSurah));
                state = PlaybackState.PAUSED;
            }
        }catch (Exception ignore){
            release();
        }
    }

    /**
     * Does nothing while already playing or without a player; if start fails, state stays
     * unchanged.
     */
    public void play() {

        if(mediaPlayer == null){
            return;
        }
        try {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                startProgressEvents();
                EventBus.getDefault().post(new PlaybackEvent(PlaybackState.PLAYING, currentSurah));
                state = PlaybackState.PLAYING;
            }
        }catch (Exception ignore){

        }
    }


    public void playRandomSurah(){

        if (random == null) {
            random = new Random();
        }
        // nextInt(114) gives 0 to 113, so the result is 1 to 114 inclusive and may repeat the
        // surah that just ended.
        int rndSurahId = random.nextInt(114) + 1;
        currentSurah = String.valueOf(rndSurahId);
        // From here it follows the same path as advancing to the next surah.
        resetPlayer();
        if(surahList == null){
            surahList =  new ReciterLoader(service).loadReciters();
        }
        String surah = surahList.get(rndSurahId-1).getName(); //load the surah title
        service.playSurah(currentSurah, surah);
        EventBus.getDefault().post(new SurahChanged(currentSurah));
    }

    /**
     * Also runs when the player is already null (the release then throws and is ignored), so
     * focus, the progress ticks and the bus registration are given up in every case.
     */
    public void release() {

        stopProgressEvents(false);

        try {
            mediaPlayer.release();
            mediaPlayer = null;

        }catch (Exception ignore){}
        releaseAudioFocus();
        EventBus.getDefault().post(new PlaybackEvent(PlaybackState.COMPLETED, currentSurah));
        EventBus.getDefault().unregister(this);
    }


    /**
     * Returns to the start of the current asset without playing. loadSurah replaces the reset
     * player, progress is rewound to 0 and state goes back to INITIALIZED, so the service's next
     * play action loads the surah again.
     */
    public void restart(){

        if(mediaPlayer == null){
            return;
        }

        try {
            mediaPlayer.reset();
        }catch (Exception ignore){}
        loadSurah(currentAssetPath);
        stopProgressEvents(true);
        EventBus.getDefault().post(new PlaybackEvent(PlaybackState.INITIALIZED, currentSurah));
        state = PlaybackState.INITIALIZED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback
                    if(pausedByFocusLoss) {
                        if (mediaPlayer == null){
                            loadSurah(currentAssetPath);
                        }
                        play();
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time. Stop playback and release media player
                    try {
                        if (mediaPlayer.isPlaying()){
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }catch (Exception e){
                    }
                    // Stopping the service leads to release(), which gives up focus and the bus.
                    service.stopForeground(true);
                    service.stopSelf();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, but we have to stop
                    // playback. We don't release the media player because playback
                    // is likely to resume
                    if (mediaPlayer.isPlaying()) {
                        pause();
                        pausedByFocusLoss = true;
                    } else {
                        pausedByFocusLoss = false;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but it's ok to keep playing
                    // at an attenuated level
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.setVolume(0.1f, 0.1f);
                        // Marked so that the next focus gain restores full volume.
                        pausedByFocusLoss = true;
                    } else {
                        pausedByFocusLoss = false;
                    }
                    break;
                default:
                    // Any other change clears the flag, so a later gain does not resume playback.
                    pausedByFocusLoss = false;
                    break;
            }
        }catch (Exception ignore){}
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(PauseRequest pauseRequest) {
        pause();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ResetRequest reset){
        restart();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(SeekRequest seekRequest) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(seekRequest.position);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(PlayRequest playRequest) {
        play();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ProgressStartRequest startRequest) {
        startProgressEvents();
    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ProgressStopRequest stopRequest) {
        stopProgressEvents(false);
    }



    /**
     * The state field only ever holds INITIALIZED, PLAYING or PAUSED; COMPLETED and NEXT are sent
     * only inside PlaybackEvent.
     */
    enum PlaybackState {
        PLAYING, PAUSED, COMPLETED, NEXT, PREV, INITIALIZED;
    }

    /**
     * Called before loadSurah so that posted events carry the new surah number.
     */
    public void setCurrentSurah(String key) {
        this.currentSurah = key;
    }

    /**
     * Unlike release, keeps audio focus, progress ticks and the bus registration and leaves state
     * as it was; the field is nulled even if releasing fails.
     */
    public void releasePlayer() {
        if(mediaPlayer == null){
            return;
        }
        try {
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        mediaPlayer = null;
    }
}
