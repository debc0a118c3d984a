/*
 * Steps the app in real time: start builds an activity through its whole setup and makes it front,
 * and runFor keeps advancing the main looper while turning each intent that front starts into the
 * next front. Every view lookup goes through front, so the form is filled only after runFor(1) has
 * let the launch activity hand over, and the screen is read only after runFor(5).
 */
package com.privalio.gpstracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The host's part of a run (scripts/start.sh): launches the launcher activity, logs in with the
 * -Durl, -Demail and -Dpassword given, lets the app run, then prints the texts on screen and saves
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    /**
     * The activity built most recently; every start call replaces it and nothing clears it.
     */
    private Activity front;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Gives the launch activity a second to start another one, such as the login form when the
        // "authenticated" preference is not set, before its fields are looked up.
        runFor(1);
        ((EditText) front.findViewById(R.id.url)).setText(System.getProperty("url"));
        ((EditText) front.findViewById(R.id.email)).setText(System.getProperty("email"));
        ((EditText) front.findViewById(R.id.password)).setText(System.getProperty("password"));
        front.findViewById(R.id.login).performClick();
        // Five seconds for the login call to answer and for the activity started on success to
        // become front.
        runFor(5);
        System.out.println("== " + front.getClass().getSimpleName());
        printTexts(front.getWindow().getDecorView());
        View screen = front.getWindow().getDecorView();
        // The decor view already has its size from setup(); createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist for the file to open.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        front = Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper for a few seconds, bringing each activity started to the front. */
    private void runFor(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Advances the looper's clock by 50 ms and runs whatever falls due, while the real 50
            // ms sleep below lets network threads post their answers. For example, runFor(5) makes
            // at most 100 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Takes the intent off the shadow's queue, so each started activity is built only
            // once.
            Intent next = shadowOf(front).getNextStartedActivity();
            if (next != null && next.getComponent() != null) { // not a system screen
                start(next);
            }
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
