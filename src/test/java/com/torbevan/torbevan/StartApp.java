/*
 * Walks the app's start the way a user would see it: it starts the local web service, launches
 * SplashScreenActivity, then for each screen prints its visible texts and builds whichever
 * activity that screen started next. The chain stops when no further activity is started within
 * the wait, and at most five screens are printed. nextActivity treats TestSupport.waitFor's
 * timeout as the end of the chain, and print lets the main looper run before reading, so network
 * answers reach the views first.
 */
package com.torbevan.torbevan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torbevan.torbevan.activity.SplashScreenActivity;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as its host does it (README: mvn test -Dtest=StartApp): launches the launcher
 * activity against the service stand-in, follows each activity it starts, and prints every screen
 * it reaches with its visible texts. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startService();
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        for (int screen = 0; screen < 5; screen++) {
            print(activity);
            Intent next = nextActivity();
            if (next == null) {
                return;
            }
            // The started intent names its target only by class name, so the class is loaded by
            // reflection and checked to be an Activity before Robolectric builds it with that
            // intent as its starting intent.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
    }

    private static Intent nextActivity() throws Exception {
        final Intent[] next = new Intent[1];
        try {
            // Each poll pops one intent off the application's started-activity queue, so an
            // implicit intent with no component is dropped and polling goes on for the next one.
            TestSupport.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity()) != null && next[0].getComponent() != null);
        } catch (AssertionError noMore) {
            return null;
        }
        return next[0];
    }

    private static void print(Activity activity) throws Exception {
        // Three seconds of main-looper time let network replies and delayed UI work land before
        // the texts are read.
        TestSupport.settle(3000);
        System.out.println("=== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk of the view tree: a view that is not VISIBLE is skipped with all its
     * children, and TextView subclasses such as buttons print their own text.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            // A WebView filled through loadDataWithBaseURL prints its HTML reduced to plain text
            // by Jsoup; one loaded by URL prints that URL instead.
            String html = web.getLastLoadDataWithBaseURL() != null
                    ? web.getLastLoadDataWithBaseURL().data : null;
            System.out.println("  [web] " + (html != null ? Jsoup.parse(html).text() : web.getLastLoadedUrl()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
