package util;

import android.view.animation.TranslateAnimation;

/**
 * Moves a view by the given pixel deltas.
 */
public class SlideAnimation extends TranslateAnimation {

    public SlideAnimation(float fromX, float toX, float fromY, float toY) {
        super(fromX, toX, fromY, toY);
    }
}
