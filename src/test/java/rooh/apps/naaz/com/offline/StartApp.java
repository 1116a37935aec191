/*
 * Asserts nothing and reports only through System.out, so it fails only if startup, drawing or
 * writing the file throws.
 */
package rooh.apps.naaz.com.offline;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a launcher would, under Robolectric as its host: prints the main screen's
 * visible texts, then those of a dialog on top of it, and writes target/main-screen.png.
 * Run by name: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        QuranActivity activity = Host.start();
        View root = activity.getWindow().getDecorView();
        // Exact measure specs give the decor view the same 1080 by 1920 area that the bitmap
        // covers.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, hence the isShowing check.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog on top:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode on the class is what lets this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing.
        File out = new File("target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("list rows: " + activity.adapter.getItemCount() + "; screenshot: " + out);
    }

    private static void printTexts(View root) {
        for (TextView view : Host.find(root, TextView.class)) {
            // isShown also needs every ancestor to be visible, so texts inside hidden containers
            // are skipped.
            if (view.isShown() && view.getText().length() > 0) {
                System.out.println(view.getText());
            }
        }
    }
}
