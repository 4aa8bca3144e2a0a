/*
 * Robolectric tests of MainAppActivity's Home screen. Each test signs in a new user through
 * MainScreen, opens the activity, and reads Home's tab layout, tab pager and banner slider from
 * the top fragment's view. The helpers banners, slide and pager find the slider's ViewPagerEx in
 * the view tree and read its real adapter once the banner request has been answered, so banners
 * must run before slide can find any slide views. Two tests feed a gallery result into Home, then
 * take the activity through its lifecycle so the search answer arrives while it is stopped or
 * destroyed.
 */
package com.torbevan.torbevan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.activity.MedinfoActivity;
import com.torbevan.torbevan.custom.HomePageSlider;
import com.torbevan.torbevan.fragment.ProductDetailsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home (HomeFragment) with its three tabs and the banner slider. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The slide descriptions expected, in order: banners() builds a list from the adapter and
     * compares it with this one, so a reordered, extra or missing slide fails the check.
     */
    private static final List<String> BANNERS = Arrays.asList("Ask our medical information service",
            "Oncology Week 2031");

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each test gets a fresh database and a newly registered user's
        // token, as MainScreen.signInAsNewUser sets them up.
        MainScreen.signInAsNewUser();
    }

    @Test
    public void homeShowsTheTabsAndTheBannersThatOpenTheirTargets() throws Exception {
        MainAppActivity activity = MainScreen.open().get();
        View home = MainScreen.top(activity).getView();
        TabLayout tabs = home.findViewById(R.id.tlHome);
        assertEquals(3, tabs.getTabCount());
        assertTrue(home.findViewById(R.id.vpHomeTabs).getHeight() > 0); // the tab pages show under the slider
        String[] titles = {"Events", "Products", "News"};
        int[] colours = {R.color.toolbarHome1, R.color.toolbarHome2, R.color.toolbarHome3};
        // Visits tab 1, then tab 2, then tab 0, so each step moves away from the tab selected
        // before it and the last step comes back to the first tab.
        for (int tab : new int[] {1, 2, 0}) {
            tabs.getTabAt(tab).select();
            // Lets the main looper run what the selection posted before the title and the
            // activity's current colour are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(titles[tab], tabs.getTabAt(tab).getText().toString());
            // The titles and colours arrays are indexed by tab position, so tab 2, for example,
            // must read News and give toolbarHome3.
            assertEquals(activity.getResources().getColor(colours[tab]), activity.getCurrentColorId());
        }

        // banners() waits for the slider to fill, so the slide views that slide() searches exist
        // only after this line.
        assertEquals(BANNERS, banners(home));
        slide(home, BANNERS.get(0)).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so the check after the
        // second click reads only the intent that click started.
        assertEquals(MedinfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        slide(home, BANNERS.get(1)).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The second banner leaves the app through a plain view intent carrying its link, not
        // through one of the app's activities.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/oncology-week", view.getDataString());
    }

    @Test
    public void sliderIsHalfAsHighAsWideAndShowsEachBannerOnceAfterAReturnToHome() throws Exception {
        ActivityController<MainAppActivity> controller = MainScreen.open();
        View home = MainScreen.top(controller.get()).getView();
        assertEquals(BANNERS, banners(home));
        HomePageSlider slider = home.findViewById(R.id.slider);
        assertTrue(slider.getWidth() > 0);
        // Integer division rounds down: a width of 1081 would give 540, the same rounding the
        // explicit measure below expects.
        assertEquals(slider.getWidth() / 2, slider.getHeight());
        // Any width the parent allows, in any measure mode: 1081 at most gives 1081 x 540.
        slider.measure(View.MeasureSpec.makeMeasureSpec(1081, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The AndState getters keep the state bits, so comparing with plain 1081 and 540 also
        // checks that the slider sets no too-small flag.
        assertEquals(1081, slider.getMeasuredWidthAndState());
        assertEquals(540, slider.getMeasuredHeightAndState());

        // Away to another activity (a banner, say) and back: Home resumes and loads the banners again.
        controller.pause().stop().restart().start().resume();
        // The same home view is read again: after the restart the banners come back once each, in
        // the same order.
        assertEquals(BANNERS, banners(home));
    }

    @Test
    public void aPhotoSearchAnsweredWhileTheAppIsAwayOpensItsProductOnReturn() throws Exception {
        ActivityController<MainAppActivity> controller = MainScreen.open();
        searchPhoto(controller.get());
        controller.pause().saveInstanceState(new Bundle()).stop(); // home pressed
        // The answer to the search arrives while the activity is stopped; the product screen is
        // looked for only after the resume that follows.
        TestSupport.settle(1500);
        controller.restart().start().resume();
        // opened looks for a ProductDetailsFragment on top with a view, which only appears if the
        // answer that came while stopped was still acted on.
        MainScreen.opened(controller.get(), ProductDetailsFragment.class);
    }

    @Test
    public void aPhotoSearchAnsweredAfterHomeHasGoneIsLeftAlone() throws Exception {
        ActivityController<MainAppActivity> controller = MainScreen.open();
        searchPhoto(controller.get());
        controller.pause().stop().destroy();
        // The test has no assertion of its own and passes as long as nothing throws while the
        // answer arrives after the activity is destroyed.
        TestSupport.settle(1500);
    }

    /** A picture of product 3's colour comes back from the gallery: Home sends it to the search. */
    private static void searchPhoto(MainAppActivity activity) throws Exception {
        // The picture goes into the app's cache directory under a fixed name, so each call
        // replaces the previous file.
        File picture = new File(activity.getCacheDir(), "picture.jpg");
        Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x38, 0x8e, 0x3c));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Calls the top fragment's onActivityResult directly with request code 2, RESULT_OK and
        // the file's URI, skipping the chooser and the gallery.
        MainScreen.top(activity).onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** The slides' descriptions, once the banner request has been answered. */
    private static List<String> banners(View home) throws Exception {
        // The slider counts as loaded only when its progress bar is gone and the infinite adapter
        // has at least one real slide; getRealCount is the count of actual banners.
        View progress = home.findViewById(R.id.pbHomeSlider);
        ViewPagerEx pager = pager(home.findViewById(R.id.slider));
        TestSupport.waitFor(() -> progress.getVisibility() == View.GONE && pager.getAdapter() != null
                && ((InfinitePagerAdapter) pager.getAdapter()).getRealCount() > 0);
        // The real adapter's count and slider views give each banner once, in adapter order,
        // whatever pages the pager holds.
        SliderAdapter slides = ((InfinitePagerAdapter) pager.getAdapter()).getRealAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < slides.getCount(); i++) {
            titles.add(slides.getSliderView(i).getDescription());
        }
        return titles;
    }

    /** The slide view the user sees for a banner. */
    private static View slide(View home, String title) {
        ViewPagerEx pager = pager(home.findViewById(R.id.slider));
        // Only the pages the pager currently holds as children are searched; a banner whose page
        // is not among them raises the AssertionError below.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(MainScreen.text(page, R.id.txtHomeSliderDescription))) {
                return page;
            }
        }
        throw new AssertionError("no slide " + title);
    }

    /**
     * Depth-first search for the first ViewPagerEx at or below the view; returns null when there
     * is none, and a view that is not a ViewGroup skips the loop.
     */
    private static ViewPagerEx pager(View view) {
        if (view instanceof ViewPagerEx) {
            return (ViewPagerEx) view;
        }
        ViewPagerEx found = null;
        // The found == null test stops the loop at the first match, so a pager under an earlier
        // child wins.
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = pager(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
