/*
 * Runs surah audio as a started foreground service. Its custom notification carries play/pause,
 * next, previous and close buttons, and each button sends an action intent back to onStartCommand.
 * onStartCommand dispatches on that action: it toggles play and pause through
 * MediaPlayerController, steps the surah number and reloads through loadAndPlay, or stops the
 * service. After each change the notification is rebuilt from the shared surahNumber and surahName
 * fields, and a sticky PlaybackStatus is posted on EventBus. When a surah ends, the controller
 * calls playSurah, which re-enters onStartCommand through startService; IdleCheck events and
 * COMPLETED playback events stop the service once nothing is playing.
 */
package rooh.apps.naaz.com.offline.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import common.AppExecutors;
import common.IdleCheck;
import common.PlayRequest;
import common.PlaybackStatus;
import common.SurahFiles;

import loader.ReciterLoader;

import model.Reciter;

import java.text.NumberFormat;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import app.ui.AppPrefs;

import rooh.apps.naaz.com.offline.QuranActivity;
import rooh.apps.naaz.com.quran.offline.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/* Displays the currently playing surah in the notification area and provide control for the media player*/

public class ForegroundService extends Service {
    /**
     * Sent in every action intent, but assigned only when an INITIALIZED start reads PLAYBACK_KEY,
     * which defaults to 0.
     */
    private int playbackPosition;
    /**
     * Launcher bitmap decoded on the first notification build and reused by later builds.
     */
    private Bitmap largeIcon;
    /**
     * Formats the position text in the default locale's number format.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();
    /**
     * Surah number as a decimal string, which the next and previous steps keep between 1 and 114,
     * and its display title; both feed the notification, the intents and AppPrefs.
     */
    private String surahName, surahNumber;
    /**
     * Created once in onCreate and changed on every build, so button bindings and texts carry over
     * between notifications.
     */
    private RemoteViews expandedNotificationViews;
    private RemoteViews smallNotificationViews;
    /**
     * Created in onCreate and released in onDestroy, so its lifetime matches the service.
     */
    private  MediaPlayerController player;

    /**
     * Loaded lazily from ReciterLoader; index n-1 holds the title of surah n.
     */
    private List<Reciter> surahList;
    private NotificationManager notificationManager;
    private PendingIntent contentIntent;

    /**
     * Builds the tap intent that brings QuranActivity to the front only on the first call and
     * returns the cached one afterwards, so its extras keep the surah and position from that first
     * build.
     */
    private PendingIntent createContentIntent(){
        if(contentIntent == null){
            Intent notificationIntent = new Intent(this, QuranActivity.class);
            notificationIntent.putExtra("SURAH_KEY", surahNumber);
            notificationIntent.putExtra("DISPLAY_KEY", surahName);
            notificationIntent.putExtra("PLAYBACK_KEY", playbackPosition);
            notificationIntent.putExtra("START_PLAYBACK", false);
            notificationIntent.setAction("toolkit.apps.com.offline.foregroundservice.action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return contentIntent;
    }

    /**
     * Stops the service when there is no player or it is not playing, first posting a sticky
     * status 0 so screens show the stopped state; if the player check throws, the service stops as
     * well.
     */
    private void stopIfIdle() {
        try {
            if (player == null || !player.isPlaying()) {
                EventBus.getDefault().postSticky(new PlaybackStatus(0, surahNumber));
                stopForeground(true);
                stopSelf();
            }
        } catch (Exception e) {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * All four button intents use request code 0 but differ in action, so the system keeps them as
     * separate PendingIntents; this one reaches the exit case of onStartCommand.
     */
    private PendingIntent createExitPendingIntent(){
        Intent playIntent = new Intent(this, ForegroundService.class);
        playIntent.putExtra("SURAH_KEY", surahNumber);
        playIntent.putExtra("DISPLAY_KEY", surahName);
        playIntent.putExtra("PLAYBACK_KEY", playbackPosition);
        playIntent.putExtra("START_PLAYBACK", false);
        playIntent.setAction("toolkit.apps.com.offline.foregroundservice.action.exit");
        return PendingIntent.getService(this, 0,
                playIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createNextPendingIntent(){
        Intent playIntent = new Intent(this, ForegroundService.class);
        playIntent.putExtra("SURAH_KEY", surahNumber);
        playIntent.putExtra("DISPLAY_KEY", surahName);
        playIntent.putExtra("PLAYBACK_KEY", playbackPosition);
        playIntent.putExtra("START_PLAYBACK", false);
        playIntent.setAction("toolkit.apps.com.offline.foregroundservice.action.next");
        return PendingIntent.getService(this, 0,
                playIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the following surah number, e.g. "5" gives "6"; "114" gives null, so the next action
     * does nothing.
     */
    private String nextSurahNumber(){
        int i = Integer.parseInt(surahNumber);
        String option = null;
        if(i != 114){
            option = String.valueOf(++i);
        }
        return option;
    }

    /**
     * Bound to the play button; the startforeground case toggles between play and pause according
     * to the player state.
     */
    private PendingIntent createPlayPendingIntent() {
        Intent playIntent = new Intent(this, ForegroundService.class);
        playIntent.putExtra("SURAH_KEY", surahNumber);
        playIntent.putExtra("DISPLAY_KEY", surahName);
        playIntent.putExtra("PLAYBACK_KEY", playbackPosition);
        playIntent.putExtra("START_PLAYBACK", false);
        playIntent.setAction("toolkit.apps.com.offline.foregroundservice.action.startforeground");
        return PendingIntent.getService(this, 0,
                playIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createPrevPendingIntent(){
        Intent playIntent = new Intent(this, ForegroundService.class);
        playIntent.putExtra("SURAH_KEY", surahNumber);
        playIntent.putExtra("DISPLAY_KEY", surahName);
        playIntent.putExtra("PLAYBACK_KEY", playbackPosition);
        playIntent.putExtra("START_PLAYBACK", false);
        playIntent.setAction("toolkit.apps.com.offline.foregroundservice.action.prev");
        return PendingIntent.getService(this, 0,
                playIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Mirror of nextSurahNumber: "5" gives "4", and "1" gives null.
     */
    private String previousSurahNumber(){
        int i = Integer.parseInt(surahNumber);
        String option = null;
        if(i != 1){
            option = String.valueOf(--i);
        }
        return option;
    }

    /**
     * Plays the surah already in surahNumber, which the caller must set first, inside an
     * AppExecutors task. It looks up the title, has the controller release the old player and load
     * the new asset, shows the pause icon, posts PlayRequest so the controller's subscriber starts
     * playback, and posts a sticky status 2.
     */
    private void loadAndPlay(){
        AppExecutors.execute(new Runnable() {
            @Override
            public void run() {

                if(surahList == null){
                    surahList =  new ReciterLoader(ForegroundService.this).loadReciters();
                }
                surahName = surahList.get(Integer.parseInt(surahNumber)-1).getName(); //load the surah title
                player.playSurah(surahNumber);
                startForegroundNotification(true);
                // PlayRequest must come after playSurah, because play() returns early until
                // loadSurah has created the new MediaPlayer.
                EventBus.getDefault().post(new PlayRequest());
                EventBus.getDefault().postSticky(new PlaybackStatus(2, surahNumber));
            }
        });
    }

   public void startForegroundNotification(boolean play){
        // The fixed id 32 makes every call replace the same notification instead of adding
        // another.
        startForeground(32,
                buildNotification(play));
   }

    /**
     * Rebinds every button, swaps the play icon, refreshes the position and title texts, saves the
     * current surah to AppPrefs and makes sure the channel exists before returning the ongoing
     * notification; play being true means audio is playing, so the button shows pause.
     */
    public Notification buildNotification(boolean play) {
        // each pending intent is shared by the small and the expanded view
        PendingIntent pendingIntent = createPlayPendingIntent();
        smallNotificationViews.setOnClickPendingIntent(R.id.play, pendingIntent);
        expandedNotificationViews.setOnClickPendingIntent(R.id.play, pendingIntent);

        PendingIntent pendingIntentNext = createNextPendingIntent();
        smallNotificationViews.setOnClickPendingIntent(R.id.next, pendingIntentNext);
        expandedNotificationViews.setOnClickPendingIntent(R.id.next, pendingIntentNext);

        PendingIntent pendingIntentPrev = createPrevPendingIntent();
        smallNotificationViews.setOnClickPendingIntent(R.id.prev, pendingIntentPrev);
        expandedNotificationViews.setOnClickPendingIntent(R.id.prev, pendingIntentPrev);

        PendingIntent pendingIntentExit = createExitPendingIntent();
        smallNotificationViews.setOnClickPendingIntent(R.id.status_bar_collapse, pendingIntentExit);
        expandedNotificationViews.setOnClickPendingIntent(R.id.status_bar_collapse, pendingIntentExit);

        int image;
        if (play) {//if the player is playing use image for pause action
            image = R.drawable.apollo_holo_dark_pause;
        } else {
            image = R.drawable.apollo_holo_dark_play;
        }

        //change the play pause button base on action
        expandedNotificationViews.setImageViewResource(R.id.play, image);
        smallNotificationViews.setImageViewResource(R.id.play, image);


        //set the surah position and surah name
        if(surahNumber != null){
            // E.g. surahNumber "2" gives "2 / 114"; with no surah set the previous text stays.
            String totalCount = numberFormat.format(114);
            String currentSurah = numberFormat.format(Integer.parseInt(surahNumber));

            String positionText = currentSurah+" / "+totalCount;
            smallNotificationViews.setTextViewText(R.id.status_bar_reciter_name, positionText);
            expandedNotificationViews.setTextViewText(R.id.status_bar_reciter_name, positionText);
        }
        smallNotificationViews.setTextViewText(R.id.status_bar_surah_name, surahName);
        expandedNotificationViews.setTextViewText(R.id.status_bar_surah_name, surahName);

        // Reads the system language rather than the app's configuration, so the larger Arabic text
        // sizes follow the device setting.
        String locale = Resources.getSystem().getConfiguration().locale.getLanguage();
        if(locale.equals("ar")){
            expandedNotificationViews.setTextViewTextSize(R.id.status_bar_surah_name, TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen._20));
            expandedNotificationViews.setTextViewTextSize(R.id.status_bar_app_name, TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen._22));
        }



        // Written on every build so AppPrefs always holds the surah last shown.
        AppPrefs.setSurahNumber(surahNumber);
        AppPrefs.setDisplayName(surahName);
        // One fixed id, so every build reuses the same channel.
        String CHANNEL_ID = "rooh.apps.naaz.com.offline.mishary.mediaplayer";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if(notificationManager == null){
                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // The channel id is also used as the channel name
            CharSequence name = CHANNEL_ID;
            // Low importance shows the ongoing notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.canShowBadge();
            mChannel.setShowBadge(true);

            // Creating a channel that already exists keeps the user's settings for it, so
            // repeating this on every build changes nothing.
            if(notificationManager != null){
                notificationManager.createNotificationChannel(mChannel);
            }

        }

        if(largeIcon == null){
            largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        }

        //build the notification with the custom views
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(surahName)
                .setTicker(surahName)
                .setContentText(surahName)
                .setContent(smallNotificationViews)
                .setCustomBigContentView(expandedNotificationViews)
                .setSmallIcon(R.drawable.ic_stat_quran_book)
                .setLargeIcon(largeIcon)
                .setContentIntent(createContentIntent())
                .setOngoing(true)
                .build();
    }

    /**
     * Binding is not offered; the service is only driven by started action intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Creates the controller, which requests audio focus and starts in INITIALIZED, builds both
     * notification layouts, binds an early exit button and preloads the surah list in the
     * background.
     */
    @Override
    public void onCreate() {

        EventBus.getDefault().register(this);
        player = new MediaPlayerController(this);

        smallNotificationViews = new RemoteViews(this.getPackageName(), R.layout.notif_small);
        expandedNotificationViews = new RemoteViews(this.getPackageName(), R.layout.notif_expanded);

        //add listener to the close button of the notification
        Intent closeIntent = new Intent(ForegroundService.this, ForegroundService.class);
        closeIntent.setAction("toolkit.apps.com.offline.foregroundservice.action.exit");
        PendingIntent exitPendingIntent;
        // buildNotification later rebinds this button with createExitPendingIntent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            exitPendingIntent = PendingIntent.getService(this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            exitPendingIntent = PendingIntent.getService(this, 0, closeIntent, 0);
        }
        smallNotificationViews.setOnClickPendingIntent(R.id.status_bar_collapse, exitPendingIntent);
        expandedNotificationViews.setOnClickPendingIntent(R.id.status_bar_collapse, exitPendingIntent);

        AppExecutors.getInstance().backgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // loadAndPlay checks the same field, so whichever runs first does the loading.
                if(surahList == null){
                    surahList =  new ReciterLoader(ForegroundService.this).loadReciters();
                }
            }
        });


        super.onCreate();
    }


    /**
     * Because the service unregisters first, the COMPLETED event that release() posts does not
     * reach stopIfIdle on this destroyed service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        player.release();
    }

    /**
     * Any IdleCheck on the bus stops the service unless audio is playing.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(IdleCheck idleCheck){
        stopIfIdle();
    }

    /**
     * COMPLETED is posted after the last surah ends without repeat or shuffle, and by the
     * controller's release(); the service then stops if nothing plays.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(PlaybackEvent playerEvent){
        if(playerEvent.state == MediaPlayerController.PlaybackState.COMPLETED){
            stopIfIdle();
        }
    }

    /**
     * START_NOT_STICKY is returned on every path, so the system does not restart a killed service
     * with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing intent or action returns without touching the player.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        switch (action){
            case "toolkit.apps.com.offline.foregroundservice.action.startforeground":


                // Toggles on the controller's state: INITIALIZED loads a new surah from the
                // extras, PAUSED resumes, and PLAYING pauses, shows the play icon and posts status
                // 1; any other state does nothing.
                switch (player.getState()) {
                    case INITIALIZED:
                        surahNumber = intent.getStringExtra("SURAH_KEY");
                        surahName = intent.getStringExtra("DISPLAY_KEY");
                        playbackPosition = intent.getIntExtra("PLAYBACK_KEY", 0);
                        // Setting the surah before loading makes the duration and progress events
                        // carry the new number.
                        player.setCurrentSurah(surahNumber);
                        startForegroundNotification(true);
                        player.loadSurah(SurahFiles.getAssetPath(surahNumber));
                        // The controller's PlayRequest subscriber starts the freshly loaded
                        // player.
                        EventBus.getDefault().post(new PlayRequest());
                        EventBus.getDefault().postSticky(new PlaybackStatus(2, surahNumber));
                        break;
                    case PAUSED:
                        player.play();
                        startForegroundNotification(true);
                        EventBus.getDefault().postSticky(new PlaybackStatus(2, surahNumber));
                        break;
                    case PLAYING:
                        player.pause();
                        startForegroundNotification(false);
                        EventBus.getDefault().postSticky(new PlaybackStatus(1, surahNumber));
                        break;
                    default:

                        break;
                }


                break;
            // Replays whatever surah is already held in surahNumber.
            case "toolkit.apps.com.offline.foregroundservice.action.startforegroundNew":

                loadAndPlay();
                break;

            case "toolkit.apps.com.offline.foregroundservice.action.next":

                String next = nextSurahNumber();
                // At the last surah the intent is ignored and current playback continues.
                if(next == null){
                    break;
                }
                surahNumber = next;
                loadAndPlay();
                break;

            case "toolkit.apps.com.offline.foregroundservice.action.prev":

                String prev = previousSurahNumber();
                // At surah 1 nothing changes.
                if(prev == null){
                    break;
                }
                surahNumber = prev;
                loadAndPlay();

                break;

            case "toolkit.apps.com.offline.foregroundservice.action.exit":
                // Stopping the service leads to onDestroy, which releases the player.
                EventBus.getDefault().postSticky(new PlaybackStatus(0, surahNumber));
                stopForeground(true);
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }


    /**
     * Called by the controller after a surah ends; it stores the new surah and sends the
     * startforeground action to this service. The controller has just reset its player to
     * INITIALIZED, so onStartCommand loads and plays the new surah instead of toggling.
     */
    public void playSurah(String key, String displayName){//push the play in foreground service
        surahNumber = key;
        surahName = displayName;
        Intent playIntent = new Intent(this, ForegroundService.class);
        playIntent.setAction("toolkit.apps.com.offline.foregroundservice.action.startforeground");
        playIntent.putExtra("SURAH_KEY", key);
        playIntent.putExtra("DISPLAY_KEY", displayName);
        playIntent.putExtra("PLAYBACK_KEY", playbackPosition);
        startService(playIntent);
    }



}
