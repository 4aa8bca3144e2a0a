/*
 * Tests the product catalogue under Robolectric: the list of categories, one category's products,
 * a product's details page, and the leaflet and monograph viewer, plus two checks that run
 * straight on the database. The first test walks the same route twice through browse. The first
 * run starts from the Products menu item while online. The second starts from the Products tab
 * inside HomeFragment after going offline, so both runs must show the same rows. Screens fill in
 * asynchronously, so each step polls with TestSupport.waitFor. The show helper mounts a single
 * fragment with one serializable argument for the edge-case tests.
 */
package com.torbevan.torbevan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.fragment.HomeFragment;
import com.torbevan.torbevan.fragment.ProductContentFragment;
import com.torbevan.torbevan.fragment.ProductDetailsFragment;
import com.torbevan.torbevan.fragment.ProductsCategoryFragment;
import com.torbevan.torbevan.fragment.ProductsHomeFragment;
import com.torbevan.torbevan.model.Category;
import com.torbevan.torbevan.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import static com.torbevan.torbevan.MainScreen.top;
import static com.torbevan.torbevan.MainScreen.tapRow;
import static com.torbevan.torbevan.MainScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Categories, a category's products, a product's details and its leaflet and monograph. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Test
    public void browsesTheCatalogueOnlineThenOfflineFromTheDatabase() throws Exception {
        MainScreen.signInAsNewUser();
        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        // The wait needs both the right fragment on top and exactly two category rows; rows
        // returns -1 until the list exists, so the poll keeps waiting instead of failing.
        shadowOf(activity).clickMenuItem(R.id.menuProducts);
        TestSupport.waitFor(() -> top(activity) instanceof ProductsHomeFragment && rows(top(activity)) == 2);
        browse(activity, top(activity));

        // Offline, the Products tab of Home shows what the online visit stored.
        MainScreen.goOffline();
        MainAppActivity offline = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        Fragment[] tab = new Fragment[1];
        // tab is a one-element array so the lambda can both store the fragment it finds and test
        // it. The search runs again on every poll because Home's child fragments may not be
        // attached yet.
        TestSupport.waitFor(() -> (tab[0] = productsTab(offline)) != null && rows(tab[0]) == 2);
        browse(offline, tab[0]);
    }

    @Test
    public void aCategoryStoredAgainKeepsOneRowAndItsProducts() throws Exception {
        // Works directly on the DatabaseHelper singleton, with no screen, so only storage rules
        // are checked.
        TestSupport.freshDatabase();
        DatabaseHelper dbh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        Category category = new Category();
        category.setId(1);
        category.setTitle("Oncology");
        dbh.insertOrUpdateCategory(category);
        category.setProductsJson("[{\"id\":1}]");
        dbh.updateCategoryProducts(category);
        category.setTitle("Oncology care");
        // Storing the same id again after its products were attached must update the title in
        // place, keep the stored products JSON and add no second row. The three asserts below
        // check each of these.
        dbh.insertOrUpdateCategory(category);
        assertEquals(1, dbh.fetchCategories().size());
        assertEquals("Oncology care", dbh.fetchCategoriesById(1).getTitle());
        assertEquals("[{\"id\":1}]", dbh.fetchCategoriesById(1).getProductsJson());
    }

    @Test
    public void aCategoryTheServiceNoLongerHasStopsLoadingAndShowsNoProducts() throws Exception {
        MainScreen.signInAsNewUser();
        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        Category withdrawn = new Category();
        withdrawn.setId(99);
        withdrawn.setTitle("Withdrawn");
        // The category exists only in the argument bundle, under the key product_category. The
        // screen must end up showing its no-results view.
        View list = show(activity, new ProductsCategoryFragment(), "product_category", withdrawn).getView();
        TestSupport.waitFor(() -> list.findViewById(R.id.noRes).isShown());
        // The spinner must be GONE, not just covered by noRes, to show that loading really
        // stopped.
        assertEquals(View.GONE, list.findViewById(R.id.pbList).getVisibility());
    }

    @Test
    public void aDocumentWithoutATableOfContentsOpensWithAnEmptyList() throws Exception {
        MainScreen.signInAsNewUser();
        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        Product product = new Product();
        product.setLeaflet("<p>Indications text.</p>");
        // The leaflet table of contents is an empty list and the monograph's is never set;
        // switching to the monograph must still leave the container with no children.
        product.setLeafletToc(new ArrayList<>());
        product.setMonograph("<p>Pharmacology text.</p>");
        View content = show(activity, new ProductContentFragment(), "product", product).getView();
        content.findViewById(R.id.btnMonograph).performClick();
        assertEquals(0, ((ViewGroup) content.findViewById(R.id.llTocContentContainer)).getChildCount());
    }

    /** Puts the screen, with its one argument, in the main screen's content frame. */
    private static Fragment show(MainAppActivity activity, Fragment fragment, String key, Serializable value) {
        Bundle args = new Bundle();
        args.putSerializable(key, value);
        fragment.setArguments(args);
        // commitNow runs the transaction synchronously, so the fragment's view can be read as soon
        // as show returns; replace drops whatever flContentMain held before.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContentMain, fragment).commitNow();
        return fragment;
    }

    /**
     * Goes from categories to the first category, then its first product, the leaflet and the
     * monograph, checking fixed content at each step. The caller passes the category screen
     * because online it is the top fragment, while offline it is a tab inside Home.
     */
    private static void browse(MainAppActivity activity, Fragment categories) throws Exception {
        RecyclerView list = categories.getView().findViewById(R.id.rvList);
        assertEquals(Arrays.asList("Oncology", "Pain management"), texts(list));
        tapRow(list, 0);
        TestSupport.waitFor(() -> top(activity) instanceof ProductsCategoryFragment && rows(top(activity)) == 2);
        list = top(activity).getView().findViewById(R.id.rvList);
        assertEquals(Arrays.asList("Torbevan 100 mg", "Torbevan 200 mg"), texts(list));

        tapRow(list, 0);
        TestSupport.waitFor(() -> top(activity) instanceof ProductDetailsFragment
                && ((TextView) top(activity).getView().findViewById(R.id.tvProductTitle)).length() > 0);
        View details = top(activity).getView();
        assertEquals("Torbevan 100 mg", ((TextView) details.findViewById(R.id.tvProductTitle)).getText().toString());
        assertEquals("Torbevan 100 mg, film-coated tablets.",
                ((TextView) details.findViewById(R.id.tvProductLead)).getText().toString().trim());
        // The first product is expected to have two gallery pages and one file, whose row shows
        // the PDF's file name.
        assertEquals(2, ((ViewPager) details.findViewById(R.id.pagerGallery)).getAdapter().getCount());
        assertTrue(details.findViewById(R.id.rlGalleryContainer).isShown());
        assertEquals(Arrays.asList("product-1-leaflet.pdf"), texts(details.findViewById(R.id.llFilesContainer)));

        details.findViewById(R.id.btnLeaflet).performClick();
        TestSupport.waitFor(() -> top(activity) instanceof ProductContentFragment);
        View content = top(activity).getView();
        View toc = content.findViewById(R.id.llTocContentContainer);
        // Six entries in order, each subsection title following its section.
        assertEquals(Arrays.asList("Indications", "Adults", "Children", "Dosage", "Usual dose", "Side effects"),
                texts(toc));
        // A section opens the leaflet in the web view, its images made absolute.
        find(toc, "Adults").performClick();
        WebView web = content.findViewById(R.id.wvProductToc);
        assertTrue(web.isShown());
        // The assertion message is the HTML itself, so a failure shows what the web view was
        // given.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Adults text.")
                && html.contains("src=\"https://portal.example/api/v1/images/product-1-leaflet.png\""));

        content.findViewById(R.id.btnMonograph).performClick();
        // The same toc container is read again. Exactly three monograph entries proves that the
        // six leaflet entries were removed, not just added to.
        assertEquals(Arrays.asList("Pharmacology", "Mechanism of action", "Clinical studies"), texts(toc));
    }

    /**
     * Returns null until Home's child fragment manager holds a ProductsHomeFragment. The cast
     * throws ClassCastException if the top screen is not a HomeFragment.
     */
    private static Fragment productsTab(MainAppActivity activity) {
        for (Fragment f : ((HomeFragment) top(activity)).getChildFragmentManager().getFragments()) {
            if (f instanceof ProductsHomeFragment) {
                return f;
            }
        }
        return null;
    }

    private static int rows(Fragment fragment) {
        // Counts the children RecyclerView has laid out, meaning visible rows rather than adapter
        // items. The result is -1 while there is no view or no rvList.
        RecyclerView list = fragment.getView() == null ? null : fragment.getView().findViewById(R.id.rvList);
        return list == null ? -1 : list.getChildCount();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals text exactly.
     * contentEquals compares against the CharSequence, so styled text matches as well.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View v = find(((android.view.ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
