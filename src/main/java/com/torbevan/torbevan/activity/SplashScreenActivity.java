/*
 * Chooses the first screen the app shows. On each resume with a network it syncs a timestamp in
 * the background, then asks the REST service for the app version. A matching version, an
 * unreadable reply or a failed call starts the IntentLauncher thread, while any other version
 * shows a dialog whose only button opens the store. Without a network the launcher starts at once.
 * The launcher waits one second, then opens the disclaimer on first opening, the main screen when
 * stored activation data has an email, or the login screen, and finishes the splash.
 */
package com.torbevan.torbevan.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.model.ActivationData;
import com.torbevan.torbevan.network.APIResponse;
import com.torbevan.torbevan.network.GetTimestamp;
import com.torbevan.torbevan.network.RestClient;
import com.torbevan.torbevan.util.AppConstants;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreenActivity extends Activity {

    /**
     * Read once in onCreate; the launcher thread uses it to pick the disclaimer screen.
     */
    private boolean isFirstOpening;
    private DatabaseHelper dbh;
    private LocalStore localStore;

    private Activity activity;
    private ConnectionDetector cd;
    /**
     * Network state read on each resume; it decides whether the version check runs at all.
     */
    private boolean conn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbh = DatabaseHelper.getInstance(getApplicationContext());
        localStore = new LocalStore(getApplicationContext());

        activity = this;
        isFirstOpening = localStore.isFirstOpening();

        cd = new ConnectionDetector(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        conn = cd.isNetworkAvailable();
        if (conn) {
            // The clock is synced off the main thread; the version check follows it.
            new GetTimestamp(getApplicationContext()) {
                @Override
                protected void onPostExecute(Long timestamp) {
                    // Skipped when the splash is already finishing, so no version request or
                    // launcher starts for a closing screen.
                    if (!isFinishing()) checkAppVersionRequest();
                }
            }.execute();
        } else {
            IntentLauncher launcher = new IntentLauncher();
            launcher.start();
        }
    }

    private void checkAppVersionRequest() {
        Call<APIResponse> versionCall = RestClient.getInstance().service.getAppVersion();
        versionCall.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                // isSuccessful covers all 2xx codes, but only 200 reads the body; other 2xx codes
                // fall to the else and launch as usual.
                if(response.isSuccessful() && response.code() == 200) {
                    // Any other server version means this build is outdated
                    if (response.body().getVersion() == AppConstants.CURRENT_APP_VERSION) {
                        IntentLauncher launcher = new IntentLauncher();
                        launcher.start();
                    }
                    else {
                        // The dialog cannot be cancelled and autoDismiss is off, so tapping update
                        // opens the store while the dialog stays, and this screen offers no way
                        // on.
                        new MaterialDialog.Builder(activity)
                                .cancelable(false)
                                .content(R.string.update_app)
                                .positiveText(R.string.button_update)
                                .backgroundColorRes(R.color.white)
                                .contentColor(Color.BLACK)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(final MaterialDialog dialog, final DialogAction which){
                                        // The store app is tried first through the market scheme;
                                        // when no app handles it, ActivityNotFoundException falls
                                        // back to the web page for the same package.
                                        final String appPackageName = getPackageName();
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException e) {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                    }
                                })
                                .autoDismiss(false)
                                .show();
                    }
                } else {
                    // The version could not be read: go on, as when the request fails.
                    IntentLauncher launcher = new IntentLauncher();
                    launcher.start();
                }
            }
            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                // A failed call still launches the next screen; an unknown host also shows the
                // network alert.
                IntentLauncher launcher = new IntentLauncher();
                launcher.start();
                if (t instanceof UnknownHostException) {

                    HelperConfig.showNetworkErrorAlert(getApplicationContext());

                }
            }
        });

    }

    /**
     * Runs off the main thread so the one-second sleep does not block the UI; startActivity and
     * finish are called from this thread.
     */
    private class IntentLauncher extends Thread {
        public IntentLauncher() {
        }

        @Override
        public void run() {
            Intent intent;

            try {
                // An interrupt cuts the wait short and routing goes on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (isFirstOpening) {
                intent = new Intent(activity, DisclaimerActivity.class);
            } else {
                // A stored email is taken as a registered account; SignUpActivity stores one after
                // registering.
                ActivationData ad = dbh.fetchActivationData();
                if (ad != null && ad.getEmail() != null) {
                    intent = new Intent(activity, MainAppActivity.class);
                } else {
                    intent = new Intent(activity, LoginMainActivity.class);
                }
            }

            // NEW_TASK is added to CLEAR_TOP, and finish removes the splash so back does not
            // return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }
}
