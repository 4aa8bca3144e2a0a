package com.torbevan.torbevan;

import android.app.IntentService;
import android.content.Intent;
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
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.model.ActivationData;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the catalogue, photo, download, push and signing tests share: a user, taps, reads. */
final class ScreenActions {

    private ScreenActions() {
    }

    private static final String PASSWORD = "secret123";

    /**
     * Signs in as a user registered for this test alone (so no other run's log-in takes its token
     * away), the way LoginFragment leaves a signed-in user: past the first opening, with the
     * activation data.
     */
    static void signInNewUser() throws Exception {
        TestSupport.startService();
        TestSupport.freshDatabase();
        String email = "c" + System.nanoTime() + "@example.com";
        Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("https://service.example/api/v1/users/register")
                .post(new FormEncodingBuilder().add("email", email).add("password", PASSWORD)
                        .add("first_name", "Test").add("last_name", "User").add("country_id", "1")
                        .add("specialty_id", "1").build())
                .build()).execute();
        assertEquals(201, response.code());
        String token = new JSONObject(response.body().string()).getString("token");
        new LocalStore(RuntimeEnvironment.getApplication()).setFirstOpeningFalse();
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .insertActivationData(new ActivationData(token, email, PASSWORD));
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

    /** A finger tap on the row at the position, the way RecyclerItemClickListener sees one. */
    static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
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

    /** The screen shown in MainAppActivity's content frame. */
    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContentMain);
    }
}
