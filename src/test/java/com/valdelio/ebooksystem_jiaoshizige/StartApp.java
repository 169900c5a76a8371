/*
 * Drives the app from its launch intent through at most five started activities, idling the main
 * looper between steps so timed work and page loads run. Each activity is built visible, drawn
 * into a 480x800 bitmap saved as a PNG, and printed with its visible texts and its WebView's URL.
 * The loop reads the next started activity from the current one's shadow. When that activity is
 * the launcher again, the loop reuses the running launcher and does not build a second one.
 */
package com.valdelio.ebooksystem_jiaoshizige;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (mvn -q test -Dtest=StartApp): starts the manifest's launcher with the app's
 * own App, lets the splash time pass and follows each activity the app starts, as a person would
 * (on the guide: to the last page, then its enter button). For each screen it prints the activity
 * and its visible texts and writes target/screen-N.png.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher's own shot is screen 0 and later screens use the loop counter. Guide shots
        // add 10 to the counter, so at step 1 the guide's last page is written as screen-11.png
        // and does not overwrite screen-1.png.
        Activity launcher = start(launch, 0);
        Activity current = launcher;
        // The cap of five steps stops a chain of screens that keep starting others; the loop also
        // ends as soon as nothing new was started.
        for (int screen = 1; screen < 6; screen++) {
            WebViews.idle(2500);
            ViewPager pager = (ViewPager) current.findViewById(R.id.user_guide_content_view_pager);
            if (pager != null) {
                // Jumping to the last page makes the enter button visible; with the two-page guide
                // this is index 1. The 600 ms idle lets the pager settle before the shot.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                WebViews.idle(600);
                shot(current, screen + 10);
                current.findViewById(R.id.user_guide_enter_app).performClick();
            }
            // getNextStartedActivity consumes the intent, so each started activity is followed
            // once.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // the launcher is single-task: starting it again brings the one that runs back
            current = launcher.getComponentName().equals(next.getComponent()) ? launcher : start(next, screen);
            if (current == launcher) {
                WebViews.idle(500);
                // The reused launcher gets its own shot here, because start() was not called for
                // it.
                shot(launcher, screen);
            }
        }
    }

    private Activity start(Intent intent, int screen) throws Exception {
        ComponentName component = intent.getComponent();
        // Only explicit intents work: the class is loaded from the intent's component name and
        // checked to be an Activity.
        Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        WebViews.idle(100);
        shot(activity, screen);
        return activity;
    }

    private void shot(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 480x800 before drawing gives the decor view a fixed
        // size, whatever the window did, and the bitmap matches that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        // The URL part is added only when a shown WebView exists under the root; find runs twice,
        // once to test and once to read the URL.
        String page = WebViews.find(root) == null ? "" : "  page: " + shadowOf(WebViews.find(root)).getLastLoadedUrl();
        System.out.println("screen " + screen + ": " + activity.getClass().getSimpleName() + "  texts:" + texts + page + "  -> " + file);
    }

    private void collectTexts(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with everything under it, so only visible,
        // non-empty texts are listed, in tree order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
