package helpers;

import android.app.Activity;

import org.greenrobot.eventbus.EventBus;

import common.StateQuery;

public final class ServiceUtils {

    private ServiceUtils() {
    }

    /**
     * Asks the player for its state, so the controls refresh from its answer.
     */
    public static void showPlayer(Activity activity) {
        EventBus.getDefault().post(new StateQuery());
    }
}
