/*
 * Sets AppTheme on the given context; it must run before that context inflates views.
 */
package util;

import android.content.Context;

import rooh.apps.naaz.com.quran.offline.R;

public final class ThemeHelper {

    private ThemeHelper() {
    }

    public static void apply(Context context) {
        context.setTheme(R.style.AppTheme);
    }
}
