/*
 * Tests news, congresses and the About us, Contact and Disclaimer pages, each test starting signed
 * in through signIn. Several tests load data online, then change the stored credentials, the clock
 * offset or the connection, and reopen the screen. They then check that what the database or
 * LocalStore already holds is still there. Screen steps go through MainScreen helpers. page reads
 * the HTML a page's web view received, and loadedUrl reads the URL a web view was pointed at.
 */
package com.torbevan.torbevan;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.fragment.AboutUsFragment;
import com.torbevan.torbevan.fragment.CongressDetailsFragment;
import com.torbevan.torbevan.fragment.CongressesListFragment;
import com.torbevan.torbevan.fragment.ContactFragment;
import com.torbevan.torbevan.fragment.DisclaimerFragment;
import com.torbevan.torbevan.fragment.EventsListFragment;
import com.torbevan.torbevan.fragment.NewsDetailsFragment;
import com.torbevan.torbevan.fragment.NewsListFragment;
import com.torbevan.torbevan.model.ActivationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News, congresses and the About us, Contact and Disclaimer pages. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    @Before
    public void signIn() throws Exception {
        MainScreen.signInAsNewUser();
    }

    @Test
    public void newsAreListedAndStoredAndOneOpensItsDetails() throws Exception {
        MainAppActivity activity = MainScreen.open().get();
        ((TabLayout) MainScreen.top(activity).getView().findViewById(R.id.tlHome)).getTabAt(2).select();
        // Tab index 2 of tlHome is selected, and three NewsListFragment rows are expected there
        // before the first is tapped.
        MainScreen.tapRow(MainScreen.rows(MainScreen.tab(activity, NewsListFragment.class), 3), 0);
        View article = MainScreen.opened(activity, NewsDetailsFragment.class).getView();
        assertEquals("New indication approved", MainScreen.text(article, R.id.txtNewsTitle));
        assertEquals("15/01/2031", MainScreen.text(article, R.id.txtNewsDate));
        // Index 2 is the third stored item, so the order fetchAllNews returns is checked as well.
        assertEquals("Pain management guidelines", DatabaseHelper.getInstance(activity).fetchAllNews().get(2).getTitle());
    }

    @Test
    public void storedNewsStayWhenTheNextLoadIsRefused() throws Exception {
        ActivityController<MainAppActivity> online = MainScreen.open();
        MainScreen.rows(MainScreen.tab(online.get(), NewsListFragment.class), 3);
        // The first activity is destroyed before the credentials change, so only the second
        // activity's load runs with the refused credentials.
        online.pause().stop().destroy();
        // The password was changed elsewhere: the service refuses the stored token and a new log-in.
        DatabaseHelper dbh = DatabaseHelper.getInstance(online.get());
        String email = dbh.fetchActivationData().getEmail();
        dbh.deleteActivationData();
        // The activation record is replaced, keeping the same email, so the next load is sent with
        // credentials that the service refuses.
        dbh.insertActivationData(new ActivationData("old", email, "changed"));
        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        View news = MainScreen.tab(activity, NewsListFragment.class);
        // pbEvent going GONE marks the end of the load, refused or not. Only then is the stored
        // count compared with the three news items saved earlier.
        TestSupport.waitFor(() -> news.findViewById(R.id.pbEvent).getVisibility() == View.GONE);
        assertEquals(3, dbh.fetchAllNews().size());
    }

    @Test
    public void congressesFromTheMenuAreStoredAndOneOpensItsLink() throws Exception {
        MainAppActivity activity = MainScreen.open().get();
        shadowOf(activity).clickMenuItem(R.id.menuCongresses);
        View list = MainScreen.opened(activity, CongressesListFragment.class).getView();
        MainScreen.tapRow(MainScreen.rows(list, 2), 0);
        // Checked after the tap, this count confirms that the list load stored both congresses.
        assertEquals(2, DatabaseHelper.getInstance(activity).fetchAllCongresses().size());
        View congress = MainScreen.opened(activity, CongressDetailsFragment.class).getView();
        assertEquals("European Oncology Congress", MainScreen.text(congress, R.id.txtCongressTitle));
        MainScreen.click(congress, R.id.btnLink);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link button must hand off to an outside viewer with ACTION_VIEW and the congress
        // URL.
        assertEquals("https://www.example.org/eoc-2031", link.getDataString());
    }

    @Test
    public void aRefusedCongressesRequestKeepsTheStoredCongresses() throws Exception {
        MainAppActivity activity = MainScreen.open().get();
        shadowOf(activity).clickMenuItem(R.id.menuCongresses);
        MainScreen.rows(MainScreen.opened(activity, CongressesListFragment.class).getView(), 2);
        DatabaseHelper dbh = DatabaseHelper.getInstance(activity);
        String email = dbh.fetchActivationData().getEmail();
        dbh.deleteActivationData(); // the password was changed elsewhere: no token is given any more
        dbh.insertActivationData(new ActivationData("old", email, "changed"));
        // Choosing the menu item again on the same activity opens a new list, which sends a new
        // request with the refused credentials.
        shadowOf(activity).clickMenuItem(R.id.menuCongresses);
        View list = MainScreen.opened(activity, CongressesListFragment.class).getView();
        TestSupport.waitFor(() -> list.findViewById(R.id.pbEvent).getVisibility() == View.GONE);
        assertEquals(2, dbh.fetchAllCongresses().size());
    }

    @Test
    public void congressesLoadAfterAWrongClockIsResyncedWithoutHoldingUpTheMainThread() throws Exception {
        MainAppActivity activity = MainScreen.open().get();
        DatabaseHelper dbh = DatabaseHelper.getInstance(activity);
        dbh.deleteTimestamp();
        dbh.insertTimestamp(-3600); // the service answers 400 to a Date an hour off
        // The set is taken before the click, so it records main-thread waits for the whole load.
        // The final check fails if any entry starts with the CongressesListFragment class name,
        // which also covers its nested and anonymous classes.
        Set<String> waiters = TestSupport.mainThreadWaiters();
        shadowOf(activity).clickMenuItem(R.id.menuCongresses);
        MainScreen.rows(MainScreen.opened(activity, CongressesListFragment.class).getView(), 2);
        assertFalse(waiters.toString(), waiters.stream().anyMatch(c -> c.startsWith(CongressesListFragment.class.getName())));
    }

    @Test
    public void pagesFromTheMenuShowTheServicesContent() throws Exception {
        MainAppActivity activity = MainScreen.open().get();
        assertTrue(page(activity, R.id.menuAboutUs, AboutUsFragment.class).contains("Torbevan supports health care"));
        // The About us HTML must also be kept in LocalStore; the offline test reads it back from
        // there.
        assertTrue(new LocalStore(activity).getAboutUsContent().contains("Torbevan supports health care"));
        assertTrue(page(activity, R.id.menuContact, ContactFragment.class).contains("info@example.com"));
        assertTrue(page(activity, R.id.menuDisclaimer, DisclaimerFragment.class).contains("intended for health care professionals"));
    }

    @Test
    public void offlineTheListsComeFromTheDatabaseAndThePagesFromWhatWasKeptOrBundled() throws Exception {
        ActivityController<MainAppActivity> online = MainScreen.open();
        MainAppActivity activity = online.get();
        MainScreen.rows(MainScreen.tab(activity, NewsListFragment.class), 3);
        MainScreen.rows(MainScreen.tab(activity, EventsListFragment.class), 3);
        shadowOf(activity).clickMenuItem(R.id.menuCongresses);
        MainScreen.rows(MainScreen.opened(activity, CongressesListFragment.class).getView(), 2);
        page(activity, R.id.menuAboutUs, AboutUsFragment.class);
        // The online pass visits news, events, congresses and About us, so each is stored before
        // the activity is destroyed.
        online.pause().stop().destroy();

        MainScreen.goOffline();
        activity = MainScreen.open().get();
        // Offline, the slider container on Home must be hidden.
        assertEquals(View.GONE, MainScreen.top(activity).getView().findViewById(R.id.rlSliderContainer).getVisibility());
        assertEquals("Oncology Update 2031", MainScreen.rowText(
                MainScreen.rows(MainScreen.tab(activity, EventsListFragment.class), 3), 0, R.id.txtEventTitle));
        assertEquals("New indication approved", MainScreen.rowText(
                MainScreen.rows(MainScreen.tab(activity, NewsListFragment.class), 3), 0, R.id.txtNewsTitle));
        shadowOf(activity).clickMenuItem(R.id.menuCongresses);
        // Row 1 is the second congress, which checks that the stored order is kept.
        assertEquals("Middle East Pain Congress", MainScreen.rowText(MainScreen.rows(
                MainScreen.opened(activity, CongressesListFragment.class).getView(), 2), 1, R.id.txtCongressTitle));
        assertTrue(page(activity, R.id.menuAboutUs, AboutUsFragment.class).contains("Torbevan supports health care"));

        shadowOf(activity).clickMenuItem(R.id.menuContact);
        // Contact and Disclaimer were never opened online, so they must fall back to bundled asset
        // pages. Opening both assets at the end fails the test if either file is missing.
        assertEquals("file:///android_asset/contact.html", loadedUrl(activity, ContactFragment.class, R.id.wvContact));
        shadowOf(activity).clickMenuItem(R.id.menuDisclaimer);
        assertEquals("file:///android_asset/disclaimer.html",
                loadedUrl(activity, DisclaimerFragment.class, R.id.wvDisclaimer));
        activity.getAssets().open("contact.html").close();
        activity.getAssets().open("disclaimer.html").close();
    }

    @Test
    public void aPageLeftBeforeItsAnswerComesIsLeftAlone() throws Exception {
        // Each page is opened in a fresh activity that is destroyed at once. settle then gives the
        // late answer time to arrive, and the test passes only if handling it throws nothing.
        for (int item : new int[] {R.id.menuAboutUs, R.id.menuContact, R.id.menuDisclaimer}) {
            ActivityController<MainAppActivity> controller = MainScreen.open();
            shadowOf(controller.get()).clickMenuItem(item);
            MainScreen.top(controller.get()); // the page is up and has sent its request
            controller.pause().stop().destroy();
            TestSupport.settle(1500);
        }
    }

    /** Opens a page from the menu and returns the HTML its web view shows. */
    private static String page(MainAppActivity activity, int menuItem, Class<? extends Fragment> type) throws Exception {
        shadowOf(activity).clickMenuItem(menuItem);
        View page = MainScreen.opened(activity, type).getView();
        // Only Disclaimer has its own web view id here; About us and Contact are both read from
        // wvContact.
        WebView web = page.findViewById(type == DisclaimerFragment.class ? R.id.wvDisclaimer : R.id.wvContact);
        // Polls until HTML has reached the web view through loadDataWithBaseURL.
        TestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static String loadedUrl(MainAppActivity activity, Class<? extends Fragment> type, int webView) throws Exception {
        // Idling the main looper lets posted work, such as the menu's fragment transaction, run
        // before the shadow is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) MainScreen.opened(activity, type).getView().findViewById(webView)).getLastLoadedUrl();
    }
}
