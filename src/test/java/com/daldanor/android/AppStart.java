/*
 * Robolectric test that starts the app the way its launcher does and records each screen it lands
 * on. The launcher intent is resolved to a component, and that activity is created through setup.
 * follow moves past activities that finish at once to the ones they started. show prints a
 * screen's texts and draws its decor view to a PNG. A second screen is recorded only when the
 * first one has the onboarding button.
 */
package com.daldanor.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.daldanor.android.library.LibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher would, against the store API stand-in on this machine: the
 * application, then LibraryActivity from ACTION_MAIN / CATEGORY_LAUNCHER. Prints each screen's
 * texts and saves a picture of it under target/: the first launch's onboarding and, after its
 * button, where the library sends a signed-out user.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws IOException {
        // Prints where TestApp.API listens, so the run's output shows which server the app talked
        // to.
        System.out.println("Store API stand-in at " + TestApp.API.baseUrl());
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // setPackage limits resolution to this app's own package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity gives null when the package has no launcher activity, and the
        // dereference then throws.
        launcher.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.getComponentName());
        // setup drives create, start and resume, so the screen is laid out before it is drawn.
        Activity first = follow(Robolectric.buildActivity(LibraryActivity.class, launcher).setup().get());
        show(1, first);
        View button = first.findViewById(R.id.get_started_button);
        // The button exists only on the onboarding screen, and without it only one screen is
        // recorded.
        if (button != null) {
            button.performClick();
            // The click may finish first, so follow is needed to reach the screen it started.
            show(2, follow(first));
        }
    }

    /** Prints the activity's texts and saves its screen. */
    private static void show(int number, Activity activity) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // Example: screen 1 in LibraryActivity gives "target/app-start-1-LibraryActivity.png";
        // FileOutputStream throws if target/ does not exist.
        String name = "target/app-start-" + number + "-" + activity.getClass().getSimpleName() + ".png";
        System.out.println("Screen " + number + ": " + activity.getClass().getName());
        for (String text : TestApp.texts(screen)) {
            // Empty texts are skipped so that only visible words are printed.
            if (text.length() > 0) System.out.println("  " + text);
        }
        // The qualifiers give a screen of 720 by 1280 pixels, 360 by 640 dp at xhdpi's factor of
        // 2, and the bitmap is that size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(name)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + name);
    }

    /** Follows an activity that finishes to the one it started, as the launcher's task would. */
    @SuppressWarnings("unchecked")
    private static Activity follow(Activity activity) {
        // Each pass takes the next started activity off the queue; an activity that finishes
        // without starting one leaves intent null and throws.
        while (activity.isFinishing()) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            try {
                // The class named by the intent's component is built with the intent itself, so
                // its extras reach it.
                activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                        intent.getComponent().getClassName()), intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return activity;
    }
}
