package com.torbevan.torbevan.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.fragment.AboutUsFragment;
import com.torbevan.torbevan.fragment.CongressesListFragment;
import com.torbevan.torbevan.fragment.ContactFragment;
import com.torbevan.torbevan.fragment.DisclaimerFragment;
import com.torbevan.torbevan.fragment.HomeFragment;
import com.torbevan.torbevan.fragment.NotificationArticleFragment;
import com.torbevan.torbevan.fragment.ProductsHomeFragment;
import com.torbevan.torbevan.model.User;
import com.torbevan.torbevan.network.CustomRequest;
import com.torbevan.torbevan.network.GetTimestamp;
import com.torbevan.torbevan.network.GetToken;
import com.torbevan.torbevan.service.RegistrationIntentService;
import com.torbevan.torbevan.util.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutionException;

/**
 * The signed-in user's main screen: the toolbar, and the fragment container every screen is
 * shown in. HomeFragment opens first; the options menu reaches the other top-level screens.
 */
public class MainAppActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public ActionBar actionBar;

    private AppBarLayout appBarLayout;
    private LocalStore localStore;
    private DatabaseHelper dbh;
    private boolean retried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_app);

        appBarLayout = (AppBarLayout) findViewById(R.id.ablMain);
        toolbar = (Toolbar) findViewById(R.id.toolbarMain);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        localStore = new LocalStore(getApplicationContext());
        dbh = DatabaseHelper.getInstance(getApplicationContext());

        // The device token is sent once; until the service reports it sent, every start tries again.
        if (!localStore.isTokenSentToServer()) {
            startService(new Intent(this, RegistrationIntentService.class));
        }

        // After a rotation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flContentMain, new HomeFragment())
                    .commit();

            Intent intent = getIntent();
            if (intent.getBooleanExtra(AppConstants.EXTRA_LOGIN, false)) {
                makeUserRequest();
            }

            // A tapped notification opens its article above Home.
            if (intent.getBooleanExtra(AppConstants.EXTRA_NOTIFICATION_INTENT_ARTICLE, false)) {
                NotificationArticleFragment fragment = new NotificationArticleFragment();
                Bundle data = new Bundle();
                data.putInt(AppConstants.EXTRA_NOTIFICATION_ID,
                        intent.getIntExtra(AppConstants.EXTRA_NOTIFICATION_ID, 0));
                data.putString(AppConstants.EXTRA_NOTIFICATION_MESSAGE,
                        intent.getStringExtra(AppConstants.EXTRA_NOTIFICATION_MESSAGE));
                fragment.setArguments(data);
                openFragment(fragment);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getSupportFragmentManager().popBackStack();
                return true;
            case R.id.menuHome:
                // Home is the first screen, under every other one.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            case R.id.menuProducts:
                // Both keys are read by presence: the products outside the home tabs, as a menu screen.
                ProductsHomeFragment productsFragment = new ProductsHomeFragment();
                Bundle data = new Bundle();
                data.putBoolean(AppConstants.EXTRA_VIEW_PAGER, true);
                data.putBoolean(AppConstants.EXTRA_PRODUCT_CATEGORY, true);
                productsFragment.setArguments(data);
                openFragment(productsFragment);
                return true;
            case R.id.menuCongresses:
                openFragment(new CongressesListFragment());
                return true;
            case R.id.menuAboutUs:
                openFragment(new AboutUsFragment());
                return true;
            case R.id.menuContact:
                openFragment(new ContactFragment());
                return true;
            case R.id.menuDisclaimer:
                openFragment(new DisclaimerFragment());
                return true;
            case R.id.menuMedinfo:
                startActivity(new Intent(this, MedinfoActivity.class));
                return true;
            case R.id.menuLogOut:
                dbh.deleteActivationData();
                localStore.deleteCurrentUser();
                startActivity(new Intent(this, LoginMainActivity.class));
                finish();
                return true;
        }
        // Items added by the fragments are handled by the fragments.
        return super.onOptionsItemSelected(item);
    }

    private void openFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.flContentMain, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        fragmentTransaction.commit();
    }

    /**
     * Expands or collapses the app bar, with the toolbar in it; a collapsed bar comes back when the
     * content is scrolled up. HomeFragment expands it when its view is made and collapses it when
     * its view goes.
     */
    public void setAppBarVisibility(boolean visible) {
        appBarLayout.setExpanded(visible);
    }

    /**
     * The toolbar colour (ARGB) last set, as HelperConfig.changeToolbarColor sets it on the
     * toolbar's background.
     */
    public int getCurrentColorId() {
        return ((ColorDrawable) toolbar.getBackground()).getColor();
    }

    /**
     * True only when GetToken reports 201. Interruption or a task failure yields false.
     */
    public boolean isUpdatedToken() {

        try {
            Integer responseCode = new GetToken(this).execute().get();
            if (responseCode != null && responseCode == 201) {
                return true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Fetches the signed-in user (users/me) and stores it for the QR codes.
     */
    private void makeUserRequest() {
        String url = "https://service.example/api/v1/users/me";

        CustomRequest volleyRequest = new CustomRequest(Request.Method.GET, url, null, null, getApplicationContext(), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse networkResponse) {
                String response = CustomRequest.parseToString(networkResponse);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    User user = new Gson().fromJson(jsonObject.getJSONObject("user").toString(), User.class);
                    localStore.saveCurrentUser(user);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse networkResponse = volleyError.networkResponse;
                // A 403 retries after a token refresh, a first 400 once after a new timestamp
                // fetched in the background, as the other requests do. Anything else only gets logged.
                if (networkResponse != null && networkResponse.statusCode == 403) {
                    if (isUpdatedToken())
                        makeUserRequest();
                } else if (networkResponse != null && networkResponse.statusCode == 400 && !retried) {
                    retried = true;
                    new GetTimestamp(getApplicationContext()) {
                        @Override
                        protected void onPostExecute(Long timestamp) {
                            if (!isFinishing()) makeUserRequest();
                        }
                    }.execute();
                }
                Log.d("error", volleyError.toString());
            }
        });

        RetryPolicy policy = new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        volleyRequest.setRetryPolicy(policy);
        volleyRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(volleyRequest, "users-me");
    }
}
