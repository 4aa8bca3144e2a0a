/*
 * Robolectric tests of photo search from the products screen and from Home's products tab. Each
 * test signs in a new user. The photo tests then click the photo button, pick the gallery item
 * from the chooser dialog, and answer the chooser request with a JPEG made by picture. The app's
 * reply shows either a product's details or a toast. assertSentSize reads back the size of the
 * photo_search.jpg the app saved before sending. The last two tests check that leaving during a
 * search opens nothing and that a recreated products screen keeps its photo button.
 */
package com.torbevan.torbevan;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.fragment.HomeFragment;
import com.torbevan.torbevan.fragment.ProductDetailsFragment;
import com.torbevan.torbevan.fragment.ProductsHomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.torbevan.torbevan.MainScreen.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo button of the products screen, from the chooser to the recognised product. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSearchTest {

    @Test
    public void aGalleryPhotoOpensTheRecognisedProductOnlyWithThePermissions() throws Exception {
        MainScreen.signInAsNewUser();
        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menuProducts);
        TestSupport.waitFor(() -> top(activity) instanceof ProductsHomeFragment);
        choose(top(activity).getView().findViewById(R.id.fabSelectPhoto), 1);
        // Without the permissions, choosing the gallery only shows a toast, and no request for a
        // result is started.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission Denied"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        Application app = RuntimeEnvironment.getApplication();
        // Granting through the application's shadow lets the second attempt start the chooser
        // request that pick then answers.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(top(activity).getView().findViewById(R.id.fabSelectPhoto), 1);
        // A landscape picture in the colour of product 3's image.
        pick(activity, picture(Color.rgb(0x38, 0x8e, 0x3c), 800, 400, ExifInterface.ORIENTATION_NORMAL));
        // The test waits for the title as well as the fragment, because the product's details fill
        // in after the screen comes on top.
        TestSupport.waitFor(() -> top(activity) instanceof ProductDetailsFragment
                && ((TextView) top(activity).getView().findViewById(R.id.tvProductTitle)).length() > 0);
        assertEquals("Analgex 50 mg",
                ((TextView) top(activity).getView().findViewById(R.id.tvProductTitle)).getText().toString());
        // 800 x 400 scaled by 600/800 gives 600 x 300: the longer side becomes 600 and the ratio
        // is kept.
        assertSentSize(600, 300); // fitted into 600 x 600
    }

    /** The Home products tab has its own photo button: a picture like no product says so. */
    @Test
    public void aPhotoOfNoProductSaysSo() throws Exception {
        MainScreen.signInAsNewUser();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        ViewPager tabs = top(activity).getView().findViewById(R.id.vpHomeTabs);
        // Moves Home's pager to tab 1, the products tab; Home's photo button is then expected to
        // be shown.
        tabs.setCurrentItem(1);
        ViewGroup home = (ViewGroup) tabs.getParent(); // Home's own button, not the tab page's hidden one
        View button = null;
        // Only Home's direct children are searched for rlFabContainer, so a button inside the tab
        // page is never picked; if no child matches, button stays null and isShown throws.
        for (int i = 0; i < home.getChildCount(); i++) {
            if (home.getChildAt(i).getId() == R.id.rlFabContainer) {
                button = home.getChildAt(i).findViewById(R.id.fabSelectPhoto);
            }
        }
        assertTrue(button.isShown());
        choose(button, 1);
        // Stored turned by a quarter, as cameras do (Robolectric's graphics leave the turned copy
        // black: like no product either).
        pick(activity, picture(Color.WHITE, 800, 400, ExifInterface.ORIENTATION_ROTATE_90));
        // The toast is waited for because it comes only after the search is answered; Home stays
        // on top, since no product opens.
        TestSupport.waitFor(() -> activity.getString(R.string.error_no_recognized_products)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top(activity) instanceof HomeFragment);
        // Fitting 800 x 400 gives 600 x 300, and the quarter turn from the orientation tag swaps
        // it to 300 x 600.
        assertSentSize(300, 600); // fitted, then turned upright
    }

    @Test
    public void leavingWhileThePhotoIsSearchedForOpensNothing() throws Exception {
        MainScreen.signInAsNewUser();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainAppActivity activity = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menuProducts);
        TestSupport.waitFor(() -> top(activity) instanceof ProductsHomeFragment);
        choose(top(activity).getView().findViewById(R.id.fabSelectPhoto), 1);
        pick(activity, picture(Color.rgb(0x38, 0x8e, 0x3c), 800, 400, ExifInterface.ORIENTATION_NORMAL));
        // The search dialog is kept before leaving, so its dismissal can be checked after the
        // products screen is popped.
        Dialog searching = ShadowDialog.getLatestDialog();
        // Popping the back stack puts Home back on top while the search request is still
        // outstanding.
        activity.getSupportFragmentManager().popBackStackImmediate();
        TestSupport.waitFor(() -> !searching.isShowing());
        // Extra time for a late answer; Home must still be on top afterwards, so no product screen
        // was opened.
        TestSupport.settle(200);
        assertTrue(top(activity) instanceof HomeFragment);
    }

    @Test
    public void theProductsScreenOutsideThePagerKeepsItsPhotoButtonWhenRecreated() throws Exception {
        MainScreen.signInAsNewUser();
        ActivityController<MainAppActivity> controller = Robolectric.buildActivity(MainAppActivity.class).setup();
        // Places the products screen directly in the content frame, so it is not a page of Home's
        // pager; commitNow makes it the top screen before recreate.
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.flContentMain, ProductsHomeFragment.newInstance(false)).commitNow();
        MainAppActivity activity = controller.recreate().get();
        TestSupport.waitFor(() -> top(activity) instanceof ProductsHomeFragment && top(activity).getView() != null);
        assertTrue(top(activity).getView().findViewById(R.id.fabSelectPhoto).isShown());
    }

    /** The picture the app sent, as it saved it before encoding it. */
    private static void assertSentSize(int width, int height) {
        // inJustDecodeBounds makes decodeFile fill in only the width and height, without decoding
        // the pixels.
        BitmapFactory.Options sent = new BitmapFactory.Options();
        sent.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "photo_search.jpg").getPath(), sent);
        // Comparing one joined string shows both sizes together in a failure message.
        assertEquals(width + " x " + height, sent.outWidth + " x " + sent.outHeight);
    }

    /** The photo button, then the chooser's item (0 camera, 1 gallery). */
    private static void choose(View button, int which) {
        // The click shows the chooser dialog; pickItem then taps item which of the latest dialog.
        button.performClick();
        MainScreen.pickItem(which);
    }

    /** The gallery answers the app's request with the picture. */
    private static void pick(MainAppActivity activity, File picture) {
        // Takes the chooser request off Robolectric's queue; it must wrap a GET_CONTENT request
        // for any image type.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        Intent gallery = request.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // Delivers RESULT_OK and the picture's file URI to the request that was started, as the
        // gallery's return would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private static File picture(int colour, int width, int height, int orientation) throws Exception {
        // Every pixel gets the one colour, and every call writes the same cache file, replacing
        // the previous picture.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation goes into the JPEG's EXIF tag, written back into the same file by
        // saveAttributes.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }
}
