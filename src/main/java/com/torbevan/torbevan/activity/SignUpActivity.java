/*
 * Registers a new user account. On creation it fetches the specialty list for one spinner and
 * fills a country spinner from a constant list, and the spinners' listeners keep the chosen
 * country and specialty id in fields. On the create-account click the trimmed text fields are
 * checked by isValidFields and posted as a form. The returned token is stored with the
 * credentials, and a 201 reply opens the main screen. A 409 reply opens a dialog that posts an
 * email to the reminder endpoint. All three requests share the progress dialog field pd.
 */
package com.torbevan.torbevan.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.adapter.SpinnerSpecialtyAdapter;
import com.torbevan.torbevan.adapter.SpinnerStringAdapter;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.app.BaseActivity;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.model.ActivationData;
import com.torbevan.torbevan.model.Specialty;
import com.torbevan.torbevan.network.CustomRequest;
import com.torbevan.torbevan.network.VolleyErrorHelper;
import com.torbevan.torbevan.util.AppConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseActivity {

    /**
     * Holds this activity so the anonymous listeners below can pass it to dialogs, adapters and
     * the error helper, where `this` would be the listener.
     */
    private Activity activity;
    /**
     * Application context, used by isValidFields for its toasts.
     */
    private Context context;

    private static final String URL_REGISTER = "https://api.example/api/v1/users/register";

    private static final String URL_SPECIALITIES = "https://api.example/api/v1/specialties";

    private static final String URL_PASSWORD = "https://api.example/api/v1/reminder";

    /**
     * Written by onCreateAccountClick and the country listener, then read by
     * makeUserRegisterRequest and its success handler; country stays null until the country
     * listener first fires.
     */
    private String email, password, firstName, lastName, country;
    /**
     * Stays 0 until a specialty is picked; 0 is also the id of the appended hint entry, so
     * isValidFields treats it as no choice.
     */
    private int specialtyId;

    private EditText etFirstName, etLastName, etEmail, etPassword;
    private Spinner spCountry,spSpecialty;

    /**
     * Shared by all three requests: each replaces it with a new dialog, and the callbacks, onPause
     * and onDestroy hide whichever one it currently holds.
     */
    private ProgressDialog pd;

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base layout provides a container and this screen's layout is inflated into it, so
        // the findViewById calls below only find these views after addView.
        FrameLayout container = (FrameLayout) findViewById(R.id.flActivityContainer);
        View inflatedLayout = getLayoutInflater().inflate(R.layout.activity_sign_up, null, false);
        container.addView(inflatedLayout);

        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        spCountry = (Spinner) findViewById(R.id.spCountry);
        spSpecialty = (Spinner) findViewById(R.id.spSpecialty);

        activity = this;
        context = getApplicationContext();

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.button_register));
        }

        // Started before the spinner listeners are set; its reply fills the specialty spinner
        // later, and until it arrives the spinner has no adapter and specialtyId stays 0.
        getSpecialtyListRequest();

        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the display string of the chosen entry; makeUserRegisterRequest leaves it
                // out when it equals 'Select country' ignoring case.
                country = (String) parent.getItemAtPosition(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spSpecialty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds Specialty objects, so the cast reads the id, which is 0 for
                // the hint entry.
                Specialty sp = (Specialty) parent.getItemAtPosition(position);
                specialtyId = sp.getId();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        SpinnerStringAdapter countryAdapter = new SpinnerStringAdapter(
                activity, R.layout.spinner_item, AppConstants.COUNTRIES);
        countryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spCountry.setAdapter(countryAdapter);
        // Preselects the last entry of the constant country list; the listener reports this
        // selection once the spinner lays out, so country gets a value without user action.
        spCountry.setSelection(AppConstants.COUNTRIES.size()-1);
    }

    /**
     * Reads and trims all four text fields before validating, so a password made only of spaces
     * counts as empty; the clicked view is used to hide the keyboard.
     */
    public void onCreateAccountClick(View view) {

        firstName = etFirstName.getText().toString().trim();
        lastName = etLastName.getText().toString().trim();
        email = etEmail.getText().toString().trim();
        password = etPassword.getText().toString().trim();

        // specialtyId comes from the spinner listener, not a text field; validation stops at the
        // first failing field and shows one toast.
        if (isValidFields(firstName, lastName, email, password, specialtyId)){
            HelperConfig.hideKeyboard(getApplicationContext(), view);
            makeUserRegisterRequest();
        }
    }

    /**
     * Posts the registration form. The progress dialog cannot be cancelled by the user, so only a
     * callback, onPause or onDestroy removes it.
     */
    private void makeUserRegisterRequest() {
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.pd_loading));
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        // Country and specialty are optional in the form: the placeholder country text and
        // specialty id 0 are left out rather than sent.
        if(!country.equalsIgnoreCase("Select country")){
            params.put("country", country);
        }
        if(specialtyId != 0){
            params.put("specialty_id", String.valueOf(specialtyId));
        }
        // Logs only the key names, so the values, the password among them, do not reach the log.
        Log.d("params", params.keySet().toString());

        CustomRequest volleyRequest
                = new CustomRequest(Request.Method.POST, URL_REGISTER, null, params,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse networkResponse) {
                        HelperConfig.hideProgressDialog(pd);
                        JSONObject jsonObject;
                        // The body is decoded before the status check, so any success reply whose
                        // JSON carries a token has it stored, not only 201.
                        String response = CustomRequest.parseToString(networkResponse);

                        try {
                            jsonObject = new JSONObject(response);
                            // getString throws JSONException when the key is absent; the catch
                            // then skips storing activation data, but the status check below still
                            // runs.
                            String token = jsonObject.getString("token");

                            ActivationData activationData = new ActivationData(token, email, password);
                            // The token is kept with the email and password; SplashScreenActivity
                            // later routes to the main screen when stored activation data has an
                            // email.
                            dbh.insertActivationData(activationData);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Only 201 navigates; any other success code leaves the user on this form
                        // with no message.
                        if (networkResponse.statusCode == 201) {

                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.register_success),
                                    Toast.LENGTH_SHORT).show();


                            Intent intentMainActivity = new Intent(getApplicationContext(),
                                    MainAppActivity.class);
                            intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intentMainActivity.putExtra("login", true);
                            startActivity(intentMainActivity);

                            // Finishes this screen once the main screen has been started.
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                HelperConfig.hideProgressDialog(pd);

                JSONObject jsonObject;
                // The message is built for the log line at the end; it is not shown to the user
                // here.
                String message = VolleyErrorHelper.getMessage(volleyError, activity);

                // networkResponse is null for failures with no HTTP reply, such as a timeout or no
                // connection; then only the log line runs.
                final NetworkResponse networkResponse = volleyError.networkResponse;
                if (networkResponse != null) {
                    Log.d("status", String.valueOf(networkResponse.statusCode));

                    // Account already exists: offer a password reminder
                    if (networkResponse.statusCode == 409) {

                        // Lets the user ask for a password reminder at once; its input field takes
                        // a newly typed email, separate from the form's email field.
                        new MaterialDialog.Builder(activity)
                                .title(R.string.button_accounts_password)
                                .content(R.string.label_enter_email)
                                .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                                .input(R.string.hint_email, 0,
                                        new MaterialDialog.InputCallback() {
                                            @Override
                                            public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                                                String userEmail = charSequence.toString().trim();
                                                // An empty or invalid address only shows a toast;
                                                // only a valid one sends the reminder request.
                                                if (userEmail.length() == 0) {
                                                    Toast.makeText(getApplicationContext(),
                                                            getResources().getString(R.string.empty_email),
                                                            Toast.LENGTH_SHORT).show();
                                                } else if (HelperConfig.isValidEmail(userEmail)) {
                                                    forgotPasswordRequest(userEmail);
                                                } else {
                                                    Toast.makeText(getApplicationContext(),
                                                            getResources().getString(R.string.empty_email),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }).dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
                                        .getSystemService(INPUT_METHOD_SERVICE);
                                // toggleSoftInput flips the keyboard's current state rather than
                                // forcing it shown.
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            }
                        }).show();
                    }

                    // Parsing the error body serves logging only; a body that is not JSON just
                    // prints a stack trace.
                    String response = CustomRequest.parseToString(networkResponse);
                    try {
                        jsonObject = new JSONObject(response);
                        Log.d("res", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Log.d("error", volleyError.toString() + " = " + message);
            }
        });

        // Volley waits 5000 ms, then retries once with the timeout grown by the multiplier, 5000 +
        // 5000 × 1 = 10000 ms, before calling the error listener.
        RetryPolicy policy = new DefaultRetryPolicy(5000, 1, 1f);
        volleyRequest.setRetryPolicy(policy);
        // With caching off the POST is not answered from Volley's cache.
        volleyRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(volleyRequest, "register");
    }

    /**
     * Posts a reminder request for the email typed in the 409 dialog, replacing pd with a new
     * dialog after the registration error handler has hidden the old one.
     */
    private void forgotPasswordRequest(final String userEmail) {
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.pd_loading));
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();

        Map<String, String> params = new HashMap<>();
        params.put("email", userEmail);

        CustomRequest volleyRequest
                = new CustomRequest(Request.Method.POST, URL_PASSWORD, null, params,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse networkResponse) {
                        HelperConfig.hideProgressDialog(pd);

                        Log.d("status", networkResponse.statusCode + "");
                        // Only 201 gives the check-mail toast; other success codes pass without a
                        // message.
                        if (networkResponse.statusCode == 201) {

                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.success_check_mail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                HelperConfig.hideProgressDialog(pd);

                JSONObject jsonObject;
                String message = VolleyErrorHelper.getMessage(volleyError, activity);

                final NetworkResponse networkResponse = volleyError.networkResponse;
                if (networkResponse != null) {
                    Log.d("status", String.valueOf(networkResponse.statusCode));

                    String response = CustomRequest.parseToString(networkResponse);
                    try {
                        jsonObject = new JSONObject(response);
                        Log.d("res", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A 422 reply is shown with the email error text; other error codes are only
                    // logged.
                    if (networkResponse.statusCode == 422) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_email),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                Log.d("error", volleyError.toString() + " = " + message );
            }
        });

        RetryPolicy policy = new DefaultRetryPolicy(5000, 1, 1f);
        volleyRequest.setRetryPolicy(policy);
        volleyRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(volleyRequest, "forgot_password");
    }

    /**
     * Loads the specialties for the spinner. This dialog is dismissed directly behind a null check
     * rather than through HelperConfig.
     */
    private void getSpecialtyListRequest() {
            pd = new ProgressDialog(this);
            pd.setMessage(getResources().getString(R.string.pd_loading));
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();

            CustomRequest volleyRequest
                    = new CustomRequest(Request.Method.GET, URL_SPECIALITIES, null, null,
                    new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse networkResponse) {
                            if (pd != null) pd.dismiss();

                            JSONObject jsonObject;
                            final String response = CustomRequest.parseToString(networkResponse);
                            // A success reply other than 200 leaves the spinner without an
                            // adapter, so no specialty can be chosen and validation keeps failing
                            // on specialtyId.
                            if (networkResponse.statusCode == 200) {
                                try {
                                    jsonObject = new JSONObject(response);
                                    Log.d("res", jsonObject.toString());

                                    JSONArray jArrSpecialities = jsonObject.getJSONArray("specialties");

                                    ArrayList<Specialty> specialtyList = new ArrayList<>();
                                    // Each element needs an int 'id' and a string 'name'; one bad
                                    // element throws into the catch, and no adapter is set at all.
                                    for(int i = 0; i < jArrSpecialities.length(); i++){
                                        JSONObject jObj = jArrSpecialities.getJSONObject(i);

                                        int id = jObj.getInt("id");
                                        String name = jObj.getString("name");

                                        Specialty specialty = new Specialty(id, name);
                                        specialtyList.add(specialty);
                                    }
                                    // Hint entry with id 0, selected by default
                                    specialtyList.add(new Specialty(0,
                                            activity.getResources().getString(R.string.hint_specialty)));

                                    SpinnerSpecialtyAdapter specialtyAdapter = new SpinnerSpecialtyAdapter(
                                            activity,
                                            R.layout.spinner_item,
                                            specialtyList);

                                    specialtyAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                                    spSpecialty.setAdapter(specialtyAdapter);
                                    // The hint is appended last, so this selects it: with three
                                    // specialties the list has four entries and setSelection(3)
                                    // picks the hint, whose id 0 makes the listener set
                                    // specialtyId to 0.
                                    spSpecialty.setSelection(specialtyList.size()-1);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (pd != null) pd.dismiss();

                    JSONObject jsonObject;
                    String message = VolleyErrorHelper.getMessage(volleyError, activity);

                    final NetworkResponse networkResponse = volleyError.networkResponse;
                    if (networkResponse != null) {
                        Log.d("status", String.valueOf(networkResponse.statusCode));

                        String response = CustomRequest.parseToString(networkResponse);
                        try {
                            jsonObject = new JSONObject(response);
                            Log.d("res", jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d("error", volleyError.toString() + " = " + message );
                }
            });
            RetryPolicy policy = new DefaultRetryPolicy(5000, 1, 1f);
            volleyRequest.setRetryPolicy(policy);
            volleyRequest.setShouldCache(false);
            AppController.getInstance().addToRequestQueue(volleyRequest, "specialities");
        }

    /**
     * Checks in order and stops at the first failure with one toast: names non-empty, email
     * non-empty and valid per HelperConfig, password of at least 4 trimmed characters, and a
     * specialty other than the id-0 hint. A password 'abc' with no specialty fails at the length
     * check, so only the password toast shows.
     */
    private boolean isValidFields(String firsName, String lastName, String email, String password, int specialtyId) {
        Resources res = getResources();
        if (firsName.length() == 0) {
            Toast.makeText(context,
                    res.getString(R.string.error_register_firstName),
                    Toast.LENGTH_SHORT).show();

            return false;
        }
        if(lastName.length() == 0) {
            Toast.makeText(context,
                    res.getString(R.string.error_register_lastName),
                    Toast.LENGTH_SHORT).show();

            return false;
        }
        if(email.length() == 0) {
            Toast.makeText(context,
                    res.getString(R.string.error_register_email),
                    Toast.LENGTH_SHORT).show();

            return false;
        }
        else {
            if (!HelperConfig.isValidEmail(email)){
                Toast.makeText(context,
                        res.getString(R.string.error_email),
                        Toast.LENGTH_SHORT).show();

                return false;
            }
        }
        if(password.length() < 4) {
            Toast.makeText(context,
                    res.getString(R.string.error_register_password),
                    Toast.LENGTH_SHORT).show();

            return false;
        }
        if(specialtyId == 0) {
            Toast.makeText(context,
                    res.getString(R.string.error_register_specialty),
                    Toast.LENGTH_SHORT).show();

            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides whichever progress dialog pd holds when the screen pauses, so a pending request's
        // dialog does not stay up; the callbacks hide it again on reply.
        HelperConfig.hideProgressDialog(pd);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the dialog once more in case the screen is destroyed while pd still shows.
        HelperConfig.hideProgressDialog(pd);
    }
}
