/*
 * Shows the login screen, validates the entered email and password, and posts them to the token
 * endpoint; on a 201 reply it opens MainAppActivity in a fresh task, after storing the returned
 * token with the credentials through DatabaseHelper. A second flow, started from the underlined
 * forgot-password button, asks for an email in a dialog and posts it to the reminder endpoint.
 * Both requests show a non-cancelable progress dialog kept in the shared pd field, which their
 * callbacks, onPause and onDestroy hide. The requests are tagged "tokens" and "forgot_password",
 * the tags onDestroy cancels.
 */
package com.torbevan.torbevan.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.model.ActivationData;
import com.torbevan.torbevan.network.CustomRequest;
import com.torbevan.torbevan.network.VolleyErrorHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
    private static final String URL_LOGIN = "https://portal.medapp.example/api/v1/tokens";
    private static final String URL_PASSWORD = "https://portal.medapp.example/api/v1/reminder";

    /**
     * Fetched in onCreate; the login request clears its activation data before sending and inserts
     * new data when the reply carries a token.
     */
    public DatabaseHelper dbh;

    @BindView(R.id.etEmail)
    EditText etEmail;
    @BindView(R.id.etPassword)
    EditText etPassword;
    @BindView(R.id.btnLogin)
    Button btnLogin;
    @BindView(R.id.btnForgotPassword)
    Button btnForgotPassword;
    /**
     * Holds only the latest dialog from either request, so starting a request replaces the
     * reference to any earlier one.
     */
    private ProgressDialog pd;
    private Context context;
    /**
     * Filled by loginClick and read later by the login response listener, which saves them with
     * the token.
     */
    private String email, password;
    private Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so context is set when dbh is fetched; activity stays
        // null if the host context is not an Activity, and the dialogs and finish() below use it.
        this.context = context;
        if (context instanceof Activity){
            this.activity =(Activity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on onAttach having stored context first, which the fragment lifecycle guarantees.
        dbh = DatabaseHelper.getInstance(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // The @BindView fields are null until this runs; onActivityCreated comes later in the
        // lifecycle, so btnForgotPassword is set there.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ORing the underline flag into the current paint flags underlines the text while keeping
        // every flag already set.
        btnForgotPassword.setPaintFlags(btnForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(activity)
                        .title(R.string.button_accounts_password)
                        .content(R.string.label_enter_email)
                        .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .input(R.string.hint_email, 0, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                String userEmail = input.toString().trim();
                                if (userEmail.length() == 0 || !HelperConfig.isValidEmail(userEmail)){
                                    Toast.makeText(context, getResources().getString(R.string.empty_email), Toast.LENGTH_SHORT)
                                            .show();
                                }else {
                                    forgotPasswordRequest(userEmail);
                                }
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                ((InputMethodManager) activity.getApplicationContext()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            }
                        })
                        .show();
            }
        });
    }

    @OnClick(R.id.btnLogin)
    public void loginClick(View view){
        // Both values are trimmed and kept in fields because the response listener builds
        // ActivationData from them after the reply arrives; a password typed with surrounding
        // spaces is sent and stored without them.
        email = etEmail.getText().toString().trim();
        password = etPassword.getText().toString().trim();
        if (isValidFields(email, password)){
            // The keyboard is hidden only when validation passes, so it stays open for correcting
            // a rejected field.
            HelperConfig.hideKeyboard(context, view);
            loginUserRequest();
        }

    }

    private void loginUserRequest() {

        // Non-cancelable, so the back key cannot dismiss it while the request runs; only the
        // callbacks, onPause or onDestroy hide it.
        pd = new ProgressDialog(activity);
        pd.setMessage(getResources().getString(R.string.pd_loading));
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();

        //clean local data once before save new information on Database
        dbh.deleteActivationData();

        Map<String, String> params = new HashMap<String, String>();
        params.put("email"          , email);
        params.put("password"       , password);

        CustomRequest volleyRequest = new CustomRequest(Request.Method.POST,
                URL_LOGIN,
                null,
                params,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse networkResponse) {
                        HelperConfig.hideProgressDialog(pd);
                        String response = CustomRequest.parseToString(networkResponse);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws JSONException when "token" is absent, so such a
                            // body skips the insert, yet the status check below still runs.
                            String token = jsonObject.getString("token");
                            ActivationData activationData = new ActivationData(token, email, password);
                            dbh.insertActivationData(activationData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d("status", ""+networkResponse.statusCode);
                        // Only 201 opens the main screen; any other success status hides the
                        // dialog and leaves the user here with no message.
                        if (networkResponse.statusCode == 201) {
                            Intent intentMainActivity = new Intent(context, MainAppActivity.class);
                            intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intentMainActivity.putExtra("login", true);
                            startActivity(intentMainActivity);
                            activity.finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        HelperConfig.hideProgressDialog(pd);
                        // Computed for every error; shown below for statuses other than 422 and
                        // 403 and for timeouts, and always logged at the end.
                        String message = VolleyErrorHelper.getMessage(error, activity);
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            Log.d("status", String.valueOf(networkResponse.statusCode));
                            // 422 and 403 share the error_login text; a 500 reply, for example,
                            // shows VolleyErrorHelper's message instead.
                            if (networkResponse.statusCode == 422 || networkResponse.statusCode == 403){
                                Toast.makeText(context, getResources().getString(R.string.error_login), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                            // The error body is parsed only to log it; a non-JSON body just prints
                            // the exception.
                            String response = CustomRequest.parseToString(networkResponse);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                Log.d("res", jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (error instanceof TimeoutError) {
                            // A lost connection has its toast from VolleyErrorHelper already.
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                        Log.d("error", error.toString() + " = " + message);
                    }
                });

        // Each attempt waits 5000 ms; with Volley's defaults of one retry and backoff multiplier
        // 1, the retry's timeout becomes 5000 + 5000 × 1 = 10000 ms, so a silent server ends in a
        // TimeoutError after about 15 s.
        RetryPolicy policy = new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        volleyRequest.setRetryPolicy(policy);

        // The reply is never stored in or served from Volley's cache.
        volleyRequest.setShouldCache(false);
        // onDestroy cancels this tag; a cancelled Volley request delivers neither callback, so no
        // toast or navigation runs after the fragment is gone.
        AppController.getInstance().addToRequestQueue(volleyRequest, "tokens");

    }

    /**
     * Called only after the dialog input passed the empty and format checks.
     */
    private void forgotPasswordRequest(final String userEmail) {

        pd = new ProgressDialog(activity);
        pd.setMessage(getResources().getString(R.string.pd_loading));
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();

        Map<String, String> params = new HashMap<String, String>();
        params.put("email"      , userEmail);

        CustomRequest volleyRequest = new CustomRequest(Request.Method.POST,
                URL_PASSWORD,
                null,
                params,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse networkResponse) {

                        HelperConfig.hideProgressDialog(pd);
                        Log.d("status", ""+networkResponse.statusCode);
                        // Only a 201 reply shows the check-your-mail toast; other success statuses
                        // just hide the progress dialog.
                        if (networkResponse.statusCode == 201) {
                            Toast.makeText(context, getResources().getString(R.string.success_check_mail), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        HelperConfig.hideProgressDialog(pd);
                        // Used only in the closing log line; this flow shows no toast with it.
                        String message = VolleyErrorHelper.getMessage(error, activity);
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            Log.d("status", String.valueOf(networkResponse.statusCode));
                            String response = CustomRequest.parseToString(networkResponse);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                Log.d("res", jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A 422 reply shows the error_email text; every other status, and
                            // every error with no response such as a timeout, is only logged.
                            if (networkResponse.statusCode == 422){
                                Toast.makeText(context, getResources().getString(R.string.error_email), Toast.LENGTH_SHORT).show();
                            }
                        }
                        Log.d("error", error.toString() + " = " + message);
                    }
                });

        // Same timing as the login request: 5000 ms, then one retry at 10000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        volleyRequest.setRetryPolicy(policy);

        volleyRequest.setShouldCache(false);
        // A separate tag lets onDestroy cancel this request independently of a pending login.
        AppController.getInstance().addToRequestQueue(volleyRequest, "forgot_password");
    }

    /**
     * Checks in a fixed order and stops at the first failure with its toast: empty email,
     * malformed email, then empty password. For example, an empty email with an empty password
     * shows only the empty-email toast and returns false.
     */
    private boolean isValidFields(String email, String password) {

        boolean isvalid = false;
        Resources res = getResources();

        if (email.length() == 0) {
            Toast.makeText(context, res.getString(R.string.error_login_email), Toast.LENGTH_SHORT)
                    .show();
        } else if (!HelperConfig.isValidEmail(email)) {
            Toast.makeText(context, res.getString(R.string.error_email), Toast.LENGTH_SHORT)
                    .show();
        } else if (password.length() == 0) {
            Toast.makeText(context, res.getString(R.string.error_login_password), Toast.LENGTH_SHORT)
                    .show();
        } else {
            isvalid = true;
        }
        return isvalid;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only hides the dialog; the request is not cancelled here, and its callback still calls
        // hide on the same dialog.
        HelperConfig.hideProgressDialog(pd);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both tags are cancelled before the dialog is hidden, so neither callback runs against
        // the destroyed fragment.
        AppController.getInstance().cancelPendingRequests("tokens");
        AppController.getInstance().cancelPendingRequests("forgot_password");
        HelperConfig.hideProgressDialog(pd);
    }
}
