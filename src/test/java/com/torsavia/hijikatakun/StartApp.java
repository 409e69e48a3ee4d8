/*
 * start turns an intent into a built activity by loading the class the intent names. The test's
 * loop follows each screen's next started intent until it reaches a MainMenuActivity that isn't
 * finishing. printTexts walks the view tree depth first.
 */
package com.torsavia.hijikatakun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app as Android would, from the manifest's launcher
 * activity, in its host Robolectric; a new user swipes through the intro and leaves it, then the
 * main menu's texts are printed and a screenshot of it is saved as target/main-menu.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(launch);
        // A finishing MainMenuActivity is the first-run one that has handed over to the intro, so
        // it is stepped past like any other screen.
        while (!(activity instanceof MainMenuActivity) || activity.isFinishing()) {
            System.out.println("screen: " + activity.getClass().getSimpleName());
            // Only the intro needs input: moving to its last page and pressing cancel starts the
            // menu. Other screens must start their successor on their own for waitForStarted to
            // return one.
            if (activity instanceof com.torsavia.hijikatakun.FirstRuns.FirstrunActivity) {
                ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                activity.findViewById(R.id.bt_cancel).performClick();
            }
            activity = start(waitForStarted(activity));
        }
        System.out.println("screen: MainMenuActivity");
        printTexts(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A zero width or height would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-menu.png");
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException. The quality of 100 is ignored for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the intent names a class that isn't an Activity.
        // setup runs create, start, resume and visible in order.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // Visible, non-empty TextViews are printed, while hidden or empty ones are skipped. A
        // ViewGroup is walked even when it is hidden itself.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
