package com.torbevan.torbevan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.model.ActivationData;
import com.torbevan.torbevan.util.AppConstants;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests of MainAppActivity's screens: the activity as a log-in opens it, and the taps
 * and reads a user makes on its screens.
 */
final class MainScreen {

    private MainScreen() {
    }

    /**
     * Signs in as a user of its own, registered with the service for this test: the seeded user's
     * token changes whenever another test logs in, and requests that don't refresh it (banners)
     * would then fail. Kept as a log-in keeps it: first opening past, activation data stored.
     */
    static String signInAsNewUser() throws Exception {
        TestSupport.startService();
        TestSupport.freshDatabase();
        String email = "user" + System.nanoTime() + "@example.com";
        RequestBody form = new FormBody.Builder().add("email", email).add("password", TestSupport.PASSWORD)
                .add("first_name", "Test").add("last_name", "User").add("specialty_id", "2")
                .add("country_id", "6").build();
        Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("https://service.example/api/v1/users/register").post(form).build()).execute();
        String token = new JSONObject(response.body().string()).getString("token");
        Context app = RuntimeEnvironment.getApplication();
        new LocalStore(app).setFirstOpeningFalse();
        DatabaseHelper.getInstance(app).insertActivationData(new ActivationData(token, email, TestSupport.PASSWORD));
        return email;
    }

    /** MainAppActivity right after a log-in: it fetches and saves the user (users/me). */
    static ActivityController<MainAppActivity> open() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MainAppActivity.class).putExtra(AppConstants.EXTRA_LOGIN, true);
        ActivityController<MainAppActivity> controller = Robolectric.buildActivity(MainAppActivity.class, intent).setup();
        LocalStore store = new LocalStore(app);
        TestSupport.waitFor(() -> store.getCurrentUser() != null);
        return controller;
    }

    /** From now on ConnectionDetector reports no network (the service stays reachable). */
    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The screen on top in MainAppActivity's content frame. */
    static Fragment top(FragmentActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContentMain);
    }

    /** Waits for a screen of the given type to come on top, as a tap or a menu item opens it. */
    static <T extends Fragment> T opened(FragmentActivity activity, Class<T> type) throws Exception {
        TestSupport.waitFor(() -> type.isInstance(top(activity)) && top(activity).getView() != null);
        return type.cast(top(activity));
    }

    /** A tab of Home's view pager: the fragment of the given type. */
    static View tab(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : top(activity).getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list of a list screen (they all use list_events), once it shows the given count of rows. */
    static RecyclerView rows(View root, int count) throws Exception {
        RecyclerView list = root.findViewById(R.id.rvEventList);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.getChildCount() > 0);
        return list;
    }

    /** The text of a view in a row, as the row shows it. */
    static String rowText(RecyclerView list, int position, int id) throws Exception {
        return text(row(list, position), id);
    }

    /** Taps a row as a finger does: down and up on it, which the list's item touch listener reads. */
    static void tapRow(RecyclerView list, int position) throws Exception {
        View row = row(list, position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks a view, then lets the main looper run what the click posted. */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps an item of the list dialog shown last (a MaterialDialog); returns the item's view. */
    static View pickItem(int which) {
        ListView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        View item = items.getAdapter().getView(which, null, items);
        items.performItemClick(item, which, which);
        return item;
    }

    /** Runs the last IntentService of this type that the app started, as the system would. */
    static void runStartedService(Class<? extends IntentService> type) {
        Intent intent;
        do { // MainAppActivity starts RegistrationIntentService first
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        Robolectric.buildIntentService(type, intent).create().handleIntent();
    }
}
