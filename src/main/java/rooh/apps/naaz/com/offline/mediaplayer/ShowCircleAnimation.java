/*
 * A posted task that tints the play circle with the highlight colour and spins it with the shared
 * rotation. Both stay until a matching PlaybackEvent clears them.
 */
package rooh.apps.naaz.com.offline.mediaplayer;

import android.graphics.PorterDuff;

class ShowCircleAnimation implements Runnable {

    final PlaybackControls playbackControls;

    ShowCircleAnimation(PlaybackControls playbackControls) {
        this.playbackControls = playbackControls;
    }

    @Override
    public void run() {
        playbackControls.downloadCircle.setColorFilter(PlaybackControls.highlightColor, PorterDuff.Mode.MULTIPLY);
        playbackControls.downloadCircle.startAnimation(PlaybackControls.spinAnimation);

    }
}
