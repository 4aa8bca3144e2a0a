/*
 * Drives SplashScreenActivity and DisclaimerActivity under Robolectric against the local web
 * service, checking where the start routes, what it does to the stored clock offset, and how the
 * disclaimer behaves online, offline and when its requests fail. setUp gives each test its own
 * database and seeds a large clock offset, so a test can tell whether the start replaced it.
 * launch() builds the splash screen, waits until it finishes and reads the activity it started.
 * Failures are forced by swapping the Retrofit service, which one test puts back in a finally
 * block, or by replacing the Volley queue.
 */
package com.torbevan.torbevan;

import android.app.Activity;
import android.app.Application;
import android.database.DatabaseUtils;
import android.view.View;
import android.webkit.WebView;

import com.torbevan.torbevan.activity.DisclaimerActivity;
import com.torbevan.torbevan.activity.LoginMainActivity;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.activity.SplashScreenActivity;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.model.ActivationData;
import com.torbevan.torbevan.network.APIService;
import com.torbevan.torbevan.network.RestClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start from the launcher (clock, version, routing; offline without the checks)
 * and the first-run disclaimer. The update dialog for a version other than 2 is not tested: the
 * shared service stand-in always answers 2, and the app offers no other way to that branch.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;
    private DatabaseHelper dbh;
    private LocalStore localStore;

    @Before
    public void setUp() throws Exception {
        TestSupport.startService();
        // freshDatabase has to run before getInstance, or the helper cached by an earlier test
        // would be handed back with that test's rows.
        TestSupport.freshDatabase();
        app = RuntimeEnvironment.getApplication();
        dbh = DatabaseHelper.getInstance(app);
        localStore = new LocalStore(app);
        dbh.insertTimestamp(100000); // a stale offset that only GetTimestamp replaces
    }

    @Test
    public void startSyncsTheClockAndRoutes() throws Exception {
        // First launch with the first-opening flag still set routes to the disclaimer.
        assertEquals(DisclaimerActivity.class, launch());
        // the stale offset replaced by one row with the service's (same machine: near 0)
        assertEquals(1, DatabaseUtils.queryNumEntries(dbh.getReadableDatabase(), "timestamp"));
        // Compared within a minute rather than exactly, since the service and the test read their
        // clocks at slightly different moments; the seeded 100000 would fail this check.
        assertTrue("offset " + dbh.fetchTimestampDelay(), Math.abs(dbh.fetchTimestampDelay()) < 60);

        localStore.setFirstOpeningFalse();
        // First opening cleared and no activation data stored: the start routes to log-in.
        assertEquals(LoginMainActivity.class, launch());

        dbh.insertActivationData(new ActivationData("t0", "someone@example.com", "pw"));
        // With activation data stored, the start opens the main screen.
        assertEquals(MainAppActivity.class, launch());
    }

    @Test
    public void offlineStartRoutesWithoutTheChecks() throws Exception {
        MainScreen.goOffline();
        assertEquals(DisclaimerActivity.class, launch());
        localStore.setFirstOpeningFalse();
        dbh.insertActivationData(new ActivationData("t0", "someone@example.com", "pw"));
        assertEquals(MainAppActivity.class, launch());
        // The seeded offset survives unchanged, showing that no clock sync ran while offline.
        assertEquals(100000, dbh.fetchTimestampDelay());
    }

    @Test
    public void disclaimerShowsServedPageAndAgreeOpensLogin() throws Exception {
        DisclaimerActivity activity = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.wvDisclaimer);
        // The page arrives asynchronously as HTML passed to loadDataWithBaseURL, so the test waits
        // until that data is there.
        TestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("intended for health care professionals only"));
        assertTrue(html, html.contains("https://portal.health-app.example/api/v1/images/page-disclaimer.png"));

        View agree = activity.findViewById(R.id.btnAgree);
        // Agree may not be visible right away, so the test waits for it before clicking.
        TestSupport.waitFor(() -> agree.getVisibility() == View.VISIBLE);
        agree.performClick();
        assertFalse(localStore.isFirstOpening());
        assertEquals(LoginMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Agree clears the first-opening flag, starts log-in and finishes the disclaimer screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineDisclaimerShowsTheAsset() throws Exception {
        MainScreen.goOffline();
        DisclaimerActivity activity = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        assertEquals("file:///android_asset/disclaimer.html",
                shadowOf((WebView) activity.findViewById(R.id.wvDisclaimer)).getLastLoadedUrl());
        // The \A delimiter makes the Scanner return the whole stream as a single token.
        String asset = new Scanner(app.getAssets().open("disclaimer.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(asset.contains("healthcare professionals only"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAgree).getVisibility());
    }

    @Test
    public void startGoesOnWhenTheVersionCannotBeRead() throws Exception {
        // RestClient.getInstance() hands back a shared instance, so the working service is kept
        // here and put back in finally; otherwise later tests in the same JVM would get the broken
        // one.
        APIService service = RestClient.getInstance().service;
        RestClient.getInstance().service = new Retrofit.Builder().baseUrl("https://service.example/api/v1/none/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(APIService.class); // 404
        try {
            // The version request fails, yet the start still routes to the disclaimer.
            assertEquals(DisclaimerActivity.class, launch());
        } finally {
            RestClient.getInstance().service = service;
        }
    }

    @Test
    public void aRefusedDisclaimerLeavesTheScreenUp() throws Exception {
        AtomicInteger sent = TestSupport.answerVolleyWith(403);
        DisclaimerActivity activity = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        TestSupport.settle(1500);
        // Exactly one request: after a 403 the disclaimer does not ask again, and Agree stays
        // visible.
        assertEquals(1, sent.get());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAgree).getVisibility());
    }

    @Test
    public void theDisclaimerIsAskedForAgainOnceAfterTheClockIsSynced() throws Exception {
        AtomicInteger sent = TestSupport.answerVolleyWith(400);
        Robolectric.buildActivity(DisclaimerActivity.class).setup();
        TestSupport.settle(1500);
        // Two requests and no more: the first 400 triggers a clock sync and one retry, and the
        // second 400 stops there.
        assertEquals(2, sent.get());
        // The clock sync does not use the replaced Volley queue, so it still sets an offset near
        // zero.
        assertTrue(Math.abs(dbh.fetchTimestampDelay()) < 60);
    }

    /** Starts the launcher activity and returns the screen it opens. */
    private Class<?> launch() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The launcher's thread starts the next screen, then finishes the splash.
        TestSupport.waitFor(splash::isFinishing);
        // Pops the intent this splash started, so each call reads only the screen of its own
        // launch.
        return Class.forName(shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
