package com.torbevan.torbevan;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.fragment.EventDetailsFragment;
import com.torbevan.torbevan.fragment.EventsListFragment;
import com.torbevan.torbevan.fragment.HomeFragment;
import com.torbevan.torbevan.fragment.NewsListFragment;
import com.torbevan.torbevan.fragment.NotificationArticleFragment;
import com.torbevan.torbevan.model.ActivationData;
import com.torbevan.torbevan.network.GetToken;
import com.torbevan.torbevan.service.DownloadPdfService;
import com.torbevan.torbevan.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static com.torbevan.torbevan.MainScreen.pickItem;
import static com.torbevan.torbevan.MainScreen.runStartedService;
import static com.torbevan.torbevan.MainScreen.top;
import static com.torbevan.torbevan.MainScreen.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * With an old token (the service answers 403) and a clock an hour off (400), the screens
 * get a new token and the service's time, then their content.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedRequestsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** CustomRequest (Volley), on the article a notification opens: 403, then 400, then the article. */
    @Test
    public void aVolleyScreenRecoversFromAnOldTokenAndAWrongClock() throws Exception {
        MainScreen.signInAsNewUser();
        String old = storeOldToken();
        storeWrongClock();
        Intent tap = new Intent(app, MainAppActivity.class)
                .putExtra(AppConstants.EXTRA_NOTIFICATION_INTENT_ARTICLE, true)
                .putExtra(AppConstants.EXTRA_NOTIFICATION_ID, 2);
        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class, tap).setup().get();
        TestSupport.waitFor(() -> top(activity) instanceof NotificationArticleFragment
                && ((TextView) top(activity).getView().findViewById(R.id.txtArticleTitle)).length() > 0);
        assertEquals("New product information",
                ((TextView) top(activity).getView().findViewById(R.id.txtArticleTitle)).getText().toString());
        assertRenewed(old);
    }

    /**
     * RestClient (Retrofit) on the Events tab, with the News tab (Volley) beside it; each meets the
     * 403 or the 400 on its first request. Then DownloadPdfService's own requests.
     */
    @Test
    public void homeAndADownloadRecoverFromAnOldTokenAndAWrongClock() throws Exception {
        MainScreen.signInAsNewUser();
        String old = storeOldToken();
        home();
        assertNotEquals(old, dbh().fetchActivationData().getToken());
        storeWrongClock();
        MainAppActivity activity = home();
        assertRenewed(old);

        RecyclerView events = top(activity).getView().findViewById(R.id.rvEventList);
        tapRow(events, 0);
        TestSupport.waitFor(() -> top(activity) instanceof EventDetailsFragment
                && top(activity).getView().findViewById(R.id.btnDownloads).isShown());
        top(activity).getView().findViewById(R.id.btnDownloads).performClick();
        pickItem(0);
        old = storeOldToken();
        storeWrongClock();
        runStartedService(DownloadPdfService.class);
        File pdf = new File(new File(Environment.getExternalStorageDirectory(), AppConstants.FILE_DIR), "programme.pdf");
        TestSupport.waitFor(pdf::exists);
        assertRenewed(old);
    }

    /** Retrofit's requests (RestClient, the Events tab) leave the user's e-mail and signature out of the log. */
    @Test
    public void signedRequestsLogNoEmailNorSignature() throws Exception {
        String email = MainScreen.signInAsNewUser();
        home();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(email) || item.msg.contains("TokenHash"));
        }
    }

    /** Home, with its Events and News tabs filled. */
    private static MainAppActivity home() throws Exception {
        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        TestSupport.waitFor(() -> rows(activity, EventsListFragment.class) > 0 && rows(activity, NewsListFragment.class) > 0);
        return activity;
    }

    private DatabaseHelper dbh() {
        return DatabaseHelper.getInstance(app);
    }

    /** Renews the token, then stores the old one back. Returns the old token. */
    private String storeOldToken() throws Exception {
        ActivationData data = dbh().fetchActivationData();
        new GetToken(app).execute().get();
        dbh().updateActivationData(data);
        return data.getToken();
    }

    /** An offset an hour behind the service's clock. */
    private void storeWrongClock() {
        dbh().deleteTimestamp();
        dbh().insertTimestamp(-3600);
    }

    private void assertRenewed(String old) {
        assertNotEquals(old, dbh().fetchActivationData().getToken());
        assertTrue(Math.abs(dbh().fetchTimestampDelay()) < 60);
    }

    private static int rows(MainAppActivity activity, Class<? extends Fragment> type) {
        for (Fragment tab : ((HomeFragment) top(activity)).getChildFragmentManager().getFragments()) {
            if (type.isInstance(tab) && tab.getView() != null) { // both tabs use the events list layout
                return ((RecyclerView) tab.getView().findViewById(R.id.rvEventList)).getChildCount();
            }
        }
        return 0;
    }
}
