package service;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import common.IdleCheck;

public final class ServiceHelper {

    private ServiceHelper() {
    }

    /**
     * Asks the playback service to stop; it stops only when nothing plays.
     */
    public static void stopAll(Context context) {
        EventBus.getDefault().post(new IdleCheck());
    }
}
