/*
 * Immutable EventBus message pairing a controller playback state with the surah number it
 * concerns.
 */
package rooh.apps.naaz.com.offline.mediaplayer;

public class PlaybackEvent {

    public final MediaPlayerController.PlaybackState state;
    public final String surahNumber;

    public PlaybackEvent(MediaPlayerController.PlaybackState state, String surahNumber){
        this.state = state;
        this.surahNumber = surahNumber;
    }
}
