/*
 * Boots SplashActivity with the backend and permissions from Phone.setUp and waits for the screen
 * it starts. It then builds that activity from the same intent and prints every visible, non-empty
 * text in its view tree to standard output. The target class is read from the started intent, so
 * the launch follows whatever screen the splash routes to.
 */
package com.calvevex.videofacechanger;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvevex.videofacechanger.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric's device against the stand-in server and prints the screen it reaches.
 * Run by README's start command; not part of the test run, asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Phone.setUp();
        System.out.println("server: " + System.getProperty("api.url"));
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("started SplashActivity, waiting 3 s for the server call");
        // Moves the main looper's clock forward 3 s so that delayed posts from the splash run;
        // waitFor then polls for the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        final Intent[] next = new Intent[1];
        Phone.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        Activity main = Robolectric.buildActivity(
                Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        System.out.println("reached " + main.getClass().getSimpleName() + " after the server's answer");
        printTexts(main.getWindow().getDecorView(), "  ");
    }

    private static void printTexts(View view, String indent) {
        // A parent that is not visible hides everything it holds, so its whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the parent's indent, so the output is a flat list in tree order.
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
