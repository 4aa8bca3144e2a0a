/*
 * Signs in as a new user through MainScreen, opens an event or one of its sub-events, and taps
 * confirm attendance. It then checks the screen, the attendance rows in DatabaseHelper and the QR
 * image. Two tests first store a clock offset of -3600 and collect the classes that wait on the
 * main thread, so they check that confirming still succeeds and that the details fragment did not
 * block that thread. The QR image is decoded with ZXing and read as JSON.
 */
package com.torbevan.torbevan;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.fragment.EventDetailsFragment;
import com.torbevan.torbevan.fragment.EventsListFragment;
import com.torbevan.torbevan.fragment.SubEventDetailsFragment;
import com.torbevan.torbevan.fragment.SubEventsListFragment;
import com.torbevan.torbevan.model.SubEvent;
import com.torbevan.torbevan.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Confirming attendance on an event and on a sub-event, and the QR code shown for it. Each
 * test signs in as a new user, who attends nothing yet.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

    @Test
    public void confirmingAnEventStoresTheAttendanceAndShowsTheUsersQrCode() throws Exception {
        String email = MainScreen.signInAsNewUser();
        MainAppActivity activity = MainScreen.open().get();
        View screen = openEvent(activity);
        MainScreen.click(screen, R.id.btnConfirmAttendance);

        ImageView qr = screen.findViewById(R.id.ivQRCode);
        TestSupport.waitFor(() -> qr.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.llAttendance).getVisibility());
        // The attendance stored under 1 must carry event id 1, and the confirm area must be gone
        // once the QR code shows.
        assertEquals(1, DatabaseHelper.getInstance(activity).fetchAttendance(1).getEventId());
        User user = new LocalStore(activity).getCurrentUser();
        // The QR code holds JSON with the user's e-mail, name and title, plus the qrCodeToken from
        // LocalStore as its confirmation_code.
        JSONObject code = new JSONObject(decode(qr));
        assertEquals(email, code.getString("email"));
        assertEquals("Test User", code.getString("full_name"));
        assertEquals("Oncologist", code.getString("title"));
        assertEquals(user.getQrCodeToken(), code.getString("confirmation_code"));
    }

    @Test
    public void eventAttendanceResyncsAWrongClockWithoutHoldingUpTheMainThread() throws Exception {
        MainScreen.signInAsNewUser();
        MainAppActivity activity = MainScreen.open().get();
        View screen = openEvent(activity);
        DatabaseHelper dbh = DatabaseHelper.getInstance(activity);
        dbh.deleteTimestamp();
        dbh.insertTimestamp(-3600); // the service answers 400 to a Date an hour off
        // The waiters are collected before the click, so any class that waits on the main thread
        // during the request is recorded. A name that starts with the fragment's class name, which
        // includes its inner classes, fails the test.
        Set<String> waiters = TestSupport.mainThreadWaiters();
        MainScreen.click(screen, R.id.btnConfirmAttendance);
        TestSupport.waitFor(() -> screen.findViewById(R.id.ivQRCode).getVisibility() == View.VISIBLE);
        assertEquals(1, dbh.fetchAttendance(1).getEventId());
        assertFalse(waiters.toString(), waiters.stream().anyMatch(c -> c.startsWith(EventDetailsFragment.class.getName())));
    }

    @Test
    public void subEventAttendanceResyncsAWrongClockAndAnOverlappingOneIsRefused() throws Exception {
        MainScreen.signInAsNewUser();
        MainAppActivity activity = MainScreen.open().get();
        DatabaseHelper dbh = DatabaseHelper.getInstance(activity);
        MainScreen.click(openEvent(activity), R.id.btnSubEvents);
        RecyclerView list = MainScreen.rows(MainScreen.opened(activity, SubEventsListFragment.class).getView(), 3);
        // Workshops A and B run at the same time; the one with more places left is taken first.
        List<SubEvent> subEvents = dbh.fetchEvents().get(0).getSubEvents();
        // For example, with 10 and 7 places left first is 0, and with 5 and 8 it is 1; a tie also
        // gives 0.
        int first = subEvents.get(0).getAvailablePlaces() >= subEvents.get(1).getAvailablePlaces() ? 0 : 1;

        MainScreen.tapRow(list, first);
        View screen = MainScreen.opened(activity, SubEventDetailsFragment.class).getView();
        assertEquals("Number of available spaces: " + subEvents.get(first).getAvailablePlaces(),
                MainScreen.text(screen, R.id.txtAttendanceLeft));
        dbh.deleteTimestamp();
        dbh.insertTimestamp(-3600); // the service answers 400 to a Date an hour off
        Set<String> waiters = TestSupport.mainThreadWaiters();
        MainScreen.click(screen, R.id.btnConfirmAttendance);
        TestSupport.waitFor(() -> screen.findViewById(R.id.ivQRCode).getVisibility() == View.VISIBLE);
        assertNotNull(dbh.fetchAttendanceForSubEvent(subEvents.get(first).getId()));
        // After confirming, the stored offset of -3600 must have been replaced by one smaller than
        // 60 in size.
        assertTrue(Math.abs(dbh.fetchTimestampDelay()) < 60);
        assertFalse(waiters.toString(), waiters.stream().anyMatch(c -> c.startsWith(SubEventDetailsFragment.class.getName())));

        activity.getSupportFragmentManager().popBackStackImmediate();
        // 1 - first picks the other of the two rows, giving 1 when first is 0 and 0 when first is
        // 1.
        MainScreen.tapRow(list, 1 - first);
        View other = MainScreen.opened(activity, SubEventDetailsFragment.class).getView();
        MainScreen.click(other, R.id.btnConfirmAttendance);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(activity.getString(R.string.already_check_other_sub),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // The refusal must leave no attendance stored for the other sub-event.
        assertEquals(null, dbh.fetchAttendanceForSubEvent(subEvents.get(1 - first).getId()));
    }

    /** Oncology Update 2031 (requires confirmation), opened from the Events tab. */
    private static View openEvent(MainAppActivity activity) throws Exception {
        MainScreen.tapRow(MainScreen.rows(MainScreen.tab(activity, EventsListFragment.class), 3), 0);
        return MainScreen.opened(activity, EventDetailsFragment.class).getView();
    }

    private static String decode(ImageView qr) throws Exception {
        // The cast works only when the image view holds a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // getPixels fills the array row by row with a stride of width, the layout that
        // RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // PURE_BARCODE tells ZXing that the image holds only the code, unskewed, so it decodes the
        // code without searching the image for it.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height,
                pixels))), Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }
}
