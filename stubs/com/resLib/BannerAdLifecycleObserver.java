package com.resLib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's ad helper of the same name (not in this source): shows a plain
 * banner, no real ad.
 */
public class BannerAdLifecycleObserver {

    static final Map<Activity, ViewGroup> containers = new HashMap<>();

    /**
     * A plain banner goes into the container once ads are ready.
     */
    public static void attach(Activity activity, ViewGroup container) {
        containers.put(activity, container);
        if (AdsInitializer.ready) {
            fill(container);
        }
    }

    static void fill(ViewGroup container) {
        if (container.getChildCount() > 0) {
            return;
        }
        TextView banner = new TextView(container.getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setMinHeight((int) (50 * container.getResources().getDisplayMetrics().density));
        container.addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
