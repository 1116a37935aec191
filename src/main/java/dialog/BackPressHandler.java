package dialog;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import rooh.apps.naaz.com.quran.offline.R;

/**
 * The exit dialog: Exit closes the activity, Cancel stays.
 */
public class BackPressHandler {

    private final Activity activity;
    /**
     * Shown inside the dialog when not null.
     */
    private final View content;

    public BackPressHandler(Activity activity, View content) {
        this.activity = activity;
        this.content = content;
    }

    /**
     * A theme of -1 uses the activity's default dialog theme.
     */
    public AlertDialog show(Activity activity, int theme) {
        AlertDialog.Builder builder = theme == -1
                ? new AlertDialog.Builder(activity) : new AlertDialog.Builder(activity, theme);
        if (content != null) {
            builder.setView(content);
        }
        return builder.setTitle(R.string.app_name)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit, (dialog, which) -> {
                    this.activity.finish();
                    this.activity.overridePendingTransition(0, R.anim.activity_exit);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
