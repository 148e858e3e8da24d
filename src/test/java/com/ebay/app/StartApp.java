/*
 * Runs one test that launches an app activity and dumps what it shows. The intent comes from the
 * package manager's launch intent or from the activity system property, and the activity is built
 * from the intent's component class. The main looper then runs for about two seconds before the
 * texts of the window and of the showing dialogs are printed. Finally the screen and the topmost
 * dialog are drawn into target/screen.png. Native graphics mode and a fixed 360x640 dp screen give
 * the drawing real pixels and a fixed size.
 */
package com.ebay.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone's launcher does (README: the start command): the stand-in servers, then the
 * manifest's launcher activity, or the activity that -Dactivity names (as `am start -n` can). Prints the
 * texts on screen, window and dialogs, and saves a PNG of the screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestCase.startServer();
        Intent intent;
        // An empty property means the launcher activity; any other value must be a full class
        // name, which is paired with the app's package to form the component.
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            android.content.Context context = RuntimeEnvironment.getApplication();
            // getLaunchIntentForPackage returns null if the manifest declares no launcher
            // activity.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent().setClassName("com.ebay.app", name);
        }
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Twenty idles 100 ms apart give background work about two seconds to post its results
        // before anything is read.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("== " + activity.getClass().getName());
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs that are still showing are listed.
            if (dialog.isShowing()) {
                texts.add("-- dialog");
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        for (String text : texts) {
            System.out.println(text);
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size, which the configured screen qualifiers
        // determine.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // The loop keeps the last showing dialog in the list as the one on top.
                top = dialog;
            }
        }
        if (top != null) {
            // the dialog on top, over the dimmed screen, as a phone shows it
            canvas.drawColor(0x99000000);
            View window = top.getWindow().getDecorView();
            // Translating by half the size difference centres the dialog: a 1080-pixel-wide screen
            // and a 900-pixel-wide dialog give a 90-pixel offset.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void collect(View view, List<String> texts) {
        // An invisible child of the DrawerLayout is noted as a closed drawer and is still walked,
        // so its texts follow the marker. Any other view that is not visible is skipped together
        // with its subtree.
        if (view.getParent() instanceof DrawerLayout && view.getVisibility() == View.INVISIBLE) {
            texts.add("-- drawer (closed)");
        } else if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
