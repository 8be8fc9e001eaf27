/*
 * Starts the app the way the launcher does or, when a file path is given, with a view intent for
 * that file. It follows each activity the previous one started, then writes PNGs of the final
 * screen and of every showing dialog. Nothing is asserted; the output is the printed screen name
 * and the images.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the launcher does (or, with -Dfile=path, as another app opening a file does),
 * follows each activity that the one before it starts, and writes PNGs of the screen it reaches
 * and of each dialog showing to target/.
 * Run: mvn test -Dtest=StartApp [-Dfile=/path/to/x.tnm]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String file = System.getProperty("file");
        // An empty property counts as absent, which gives a launcher start.
        Intent intent = (file == null || file.isEmpty())
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file)));
        // A bare ACTION_MAIN or ACTION_VIEW intent names no class, so setClass points it at
        // SplashActivity.
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each pass looks only at what
        // the newest activity started, and null ends the chain.
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            Driver.settle();
        }
        System.out.println("screen: " + activity.getClass().getSimpleName());
        write(activity.getWindow().getDecorView(), "target/screen.png");
        // i counts only the dialogs still showing, so the numbered files have no gaps.
        int i = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                write(dialog.getWindow().getDecorView(), "target/dialog-" + (i++) + ".png");
            }
        }
    }

    private static void write(View view, String path) throws IOException {
        // Math.max keeps both sides at least 1, because createBitmap rejects a zero width or
        // height on a view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("wrote " + path);
    }
}
