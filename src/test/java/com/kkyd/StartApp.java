/*
 * Launches the app the way a device would and prints what each screen shows, following the guide
 * screen into the main activity and visiting every tab. It uses the address in the kkyd.server
 * property, starting a StubServer on a free port when none is set. start, startNext, settle and
 * print run only on the test thread and the Robolectric main looper; print walks the visible view
 * tree and writes text and loaded page URLs to standard output.
 */
package com.kkyd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.kkyd.stub.StubServer;
import com.tormedex.activity.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as a phone would: the launcher activity, then the screen it opens.
 * Runs against the server in system property kkyd.server, else starts the stub server itself.
 * Not a test (no assertions, not matched by Surefire's patterns); see README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the stub bind any free port; its address is then published where the app
        // reads its server.
        if (System.getProperty("kkyd.server") == null) {
            System.setProperty("kkyd.server", StubServer.start(0).getBaseUrl());
        }
        Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        show(guide);
        // Skipping the guide makes it start the main activity, which is then built from the
        // recorded intent.
        guide.findViewById(R.id.btn_guide_jump).performClick();
        Activity main = startNext(guide);
        // The shelf tab comes last so the final printout shows the shelf after the other tabs have
        // loaded.
        for (int tab : new int[]{R.id.tab_store, R.id.tab_discover, R.id.tab_person, R.id.tab_shelf}) {
            main.findViewById(tab).performClick();
            settle();
        }
        show(main);
    }

    /**
     * Lets the screens' background loads finish.
     */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idling with 50 ms sleeps give background threads about a second to post
        // results back to the main looper; the final idle runs what they posted last.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Activity startNext(Activity from) throws Exception {
        // Robolectric records started intents instead of launching them, so the next screen is
        // built here from the component class named in the intent, keeping its extras.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so nothing beneath it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  [page] " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        // Empty text views are skipped so only visible text appears.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
