/*
 * Shows a sign-up form, fills its country and specialty spinners from the server, checks the input
 * and posts it to a register endpoint. Loading runs as a chain: onActivityCreated starts the
 * country call, its response starts the specialty call, and the shared progress dialog field pd is
 * hidden by whichever callback ends the chain. Spinner listeners copy the chosen ids into
 * countryId and specialtyId, which registerClick checks along with the trimmed text before
 * sending. A 201 reply leads to the main activity, and a 409 reply offers a password-reset
 * request. Both POSTs carry tags so that onDestroy can cancel them.
 */
package com.torbevan.torbevan.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.adapter.SpinnerCountryAdapter;
import com.torbevan.torbevan.adapter.SpinnerSpecialtyAdapter;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.model.ActivationData;
import com.torbevan.torbevan.model.Country;
import com.torbevan.torbevan.model.Specialty;
import com.torbevan.torbevan.network.APIResponse;
import com.torbevan.torbevan.network.CustomRequest;
import com.torbevan.torbevan.network.RestClient;
import com.torbevan.torbevan.network.VolleyErrorHelper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class RegisterFragment extends Fragment {

    private static final String URL_REGISTER = "https://portal.example/api/v1/users/register";
    private static final String URL_PASSWORD = "https://portal.example/api/v1/reminder";


    private DatabaseHelper dbh;
    private ProgressDialog pd;
    /**
     * Set in onAttach, which runs before onCreate needs it to get the database helper.
     */
    private Context context;
    /**
     * Stays null if the host context is not an Activity, yet dialogs, adapters, resources and
     * finish() in the callbacks all use it.
     */
    private Activity activity;

    /**
     * A snapshot of the form taken on each register click; the success callback reads email and
     * password from here, not from the views.
     */
    private String firstName, lastName, email, password;
    /**
     * Each holds the id of the current spinner item. Id 0 is the appended placeholder entry, which
     * validation rejects and the request body omits.
     */
    private int countryId, specialtyId;

    @BindView(R.id.etEmail)
    EditText etEmail;
    @BindView(R.id.etPassword)
    EditText etPassword;
    @BindView(R.id.etFirstName)
    EditText etFirstName;
    @BindView(R.id.etLastName)
    EditText etLastName;
    @BindView(R.id.spCountry)
    Spinner spCountry;
    @BindView(R.id.spSpecialty)
    Spinner spSpecialty;
    @BindView(R.id.btnRegister)
    Button btnRegister;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbh = DatabaseHelper.getInstance(context);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        // Fills the annotated view fields through the view binder; they are null until this runs.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts the country-then-specialty load, which finishes asynchronously after the
        // listeners below are in place, so they see the selections made once the lists arrive.
        getCountryListRequest();

        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every item is a Country, including the placeholder whose id 0 stands for no
                // choice.
                Country country = (Country) parent.getItemAtPosition(position);
                countryId = country.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spSpecialty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Specialty specialty = (Specialty) parent.getItemAtPosition(position);
                specialtyId = specialty.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    @OnClick(R.id.btnRegister)
    public void registerClick(View view) {
        // Values are trimmed, so a password of four spaces becomes empty and fails the length
        // check.
        firstName = etFirstName.getText().toString().trim();
        lastName = etLastName.getText().toString().trim();
        email = etEmail.getText().toString().trim();
        password = etPassword.getText().toString().trim();
        // The ids come from the spinner listeners, not from reading the spinners here.
        if (isValidFields(firstName, lastName, email, password, specialtyId, countryId)) {
            // register account api
            HelperConfig.hideKeyboard(context, view);
            makeUserRegisterRequest();
        }
    }

    /**
     * Method to make json request to register a user
     */
    private void makeUserRegisterRequest() {
        // Replaces pd with a dialog that cannot be cancelled, so the form stays covered until a
        // callback hides it.
        pd = new ProgressDialog(activity);
        pd.setMessage(getResources().getString(R.string.pd_loading));
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        // Zero ids are left out of the body. Validation has already rejected zero, so both keys
        // are normally sent.
        if (countryId != 0) {
            params.put("country_id", String.valueOf(countryId));
        }
        if (specialtyId != 0) {
            params.put("specialty_id", String.valueOf(specialtyId));
        }

        // Logs only the key names, not the values.
        Log.d("params", params.keySet().toString());
        // CustomRequest hands back the raw NetworkResponse, so the callbacks can read the status
        // code and body themselves.
        CustomRequest volleyRequest = new CustomRequest(Request.Method.POST, URL_REGISTER, null,
                params, new Response.Listener<NetworkResponse>() {

            @Override
            public void onResponse(NetworkResponse response) {
                HelperConfig.hideProgressDialog(pd);
                // The token is read and stored before the status check, so any success reply whose
                // body holds a token saves activation data with the typed email and password. A
                // body without one only prints the JSONException.
                String strResponse = CustomRequest.parseToString(response);
                try {
                    JSONObject jsonObject = new JSONObject(strResponse);
                    String token = jsonObject.getString("token");
                    ActivationData activationData = new ActivationData(token, email, password);
                    dbh.insertActivationData(activationData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only 201 shows the toast and navigates. Any other success status leaves the user
                // on the form with the dialog already hidden.
                if (response.statusCode == 201) {
                    Toast.makeText(context, getResources().getString(R.string.register_success), Toast.LENGTH_SHORT).show();

                    /* Navigate to MainAppActivity in a new task and close this activity */
                    Intent intentMainActivity = new Intent(context, MainAppActivity.class);
                    intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // setFlags replaces any flags set earlier, so the intent carries NEW_TASK with
                    // CLEAR_TASK, which starts the main activity on an emptied task.
                    intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Passes a boolean extra named login, set to true, to the started activity.
                    intentMainActivity.putExtra("login", true);
                    startActivity(intentMainActivity);
                    activity.finish();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                HelperConfig.hideProgressDialog(pd);
                // The message is used only in the log line at the end of this callback.
                String message = VolleyErrorHelper.getMessage(error, activity);
                NetworkResponse response = error.networkResponse;
                // A null networkResponse means no HTTP reply arrived, such as after a timeout.
                // Then only the final log line runs.
                if (response != null) {
                    Log.d("status", String.valueOf(response.statusCode));
                    // On 409 a dialog offers a password reset, with its input prefilled from the
                    // email field's current text.
                    if (response.statusCode == 409) {
                        new MaterialDialog.Builder(activity)
                                .title(R.string.button_accounts_password)
                                .content(R.string.content_in_use)
                                .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                                .input(getResources().getString(R.string.hint_email), etEmail.getText().toString(), new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        String userEmail = input.toString().trim();
                                        // Empty or invalid input only shows a toast; because
                                        // autoDismiss is false, the dialog stays open for another
                                        // try.
                                        if (userEmail.length() == 0 || !HelperConfig.isValidEmail(userEmail)) {
                                            Toast.makeText(context, getResources().getString(R.string.empty_email), Toast.LENGTH_SHORT).show();
                                        } else {
                                            forgotPasswordRequest(userEmail);
                                            // toggleSoftInput flips the keyboard's visibility
                                            // rather than only hiding it.
                                            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                            dialog.dismiss();
                                        }
                                    }
                                })
                                .positiveText(R.string.button_yes)
                                .negativeText(R.string.button_no)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                        dialog.dismiss();
                                    }
                                })
                                .autoDismiss(false)
                                .show();

                    }

                    // Parsing here only logs the error body; it does not change what the user
                    // sees.
                    String strResponse = CustomRequest.parseToString(response);
                    try {
                        JSONObject jsonObject = new JSONObject(strResponse);
                        Log.d("res", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                Log.d("error", error.toString() + " = " + message);
            }
        });

        // 5000 ms initial timeout, one retry and a backoff multiplier of 1. Volley adds the
        // timeout times the multiplier before retrying, so the retry waits 5000 + 5000 = 10000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(5000, 1, 1f);
        volleyRequest.setRetryPolicy(policy);
        // Not cached, so each attempt goes to the server.
        volleyRequest.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(volleyRequest, "register");
    }

    /**
     * Method to call api to get country list
     */
    private void getCountryListRequest() {
        // Shows the shared dialog and stores it in pd. The success path leaves it showing for the
        // specialty callbacks to hide.
        pd = HelperConfig.showProgressDialog(context, pd);
        Call<APIResponse> callCountries = RestClient.getInstance().service.getCountries();
        callCountries.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, retrofit2.Response<APIResponse> response) {
                if(response.isSuccessful()) {
                    ArrayList<Country> countries = response.body().getCountries();
                    // The placeholder is appended after the server's countries, so it always
                    // occupies the last index.
                    countries.add(new Country(0, activity.getResources().getString(R.string.hint_country)));
                    SpinnerCountryAdapter adapter = new SpinnerCountryAdapter(activity, R.layout.spinner_item, countries);
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spCountry.setAdapter(adapter);
                    // Selecting the last index makes the placeholder the first choice, so
                    // countryId starts at 0. Example: 3 countries give a list of 4 and selection
                    // index 3. With an empty server list, the placeholder sits alone at index 0,
                    // which a spinner already shows first.
                    if (countries.size() > 1) {
                        spCountry.setSelection(countries.size() - 1);
                    }

                    //get specialty list
                    getSpecialtyListRequest();

                } else {
                    // The specialty list still loads after an unsuccessful country reply, and its
                    // callbacks hide pd again.
                    HelperConfig.hideProgressDialog(pd);
                    getSpecialtyListRequest();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                // After a transport failure the chain stops here, so the specialty spinner gets no
                // adapter.
                HelperConfig.hideProgressDialog(pd);
                //network error
                if (t instanceof UnknownHostException) {
                    HelperConfig.showNetworkErrorAlert(context);
                }
            }
        });
    }

    /**
     * Method to call api to get specialty list
     */
    private void getSpecialtyListRequest() {
        Call<APIResponse> callSpecialty = RestClient.getInstance().service.getSpecialties();
        callSpecialty.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, retrofit2.Response<APIResponse> response) {
                // Hides pd in every outcome, ending the loading chain started by
                // getCountryListRequest.
                HelperConfig.hideProgressDialog(pd);
                if (response.isSuccessful()) {
                    ArrayList<Specialty> specialties = response.body().getSpecialties();
                    // As with countries, the placeholder with id 0 goes last and is selected when
                    // the server list is not empty, so specialtyId starts at 0.
                    specialties.add(new Specialty(0, activity.getResources().getString(R.string.hint_specialty)));
                    SpinnerSpecialtyAdapter specialtyAdapter = new SpinnerSpecialtyAdapter(activity, R.layout.spinner_item, specialties);
                    specialtyAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spSpecialty.setAdapter(specialtyAdapter);
                    if (specialties.size() > 1) {
                        spSpecialty.setSelection(specialties.size() - 1);
                    }
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                HelperConfig.hideProgressDialog(pd);
                //network error
                if (t instanceof UnknownHostException) {
                    HelperConfig.showNetworkErrorAlert(context);
                }
            }
        });
    }

    /**
     * Method to make json request to get new password on mail
     */
    private void forgotPasswordRequest(String userEmail) {
        // Overwrites pd. The register dialog was already hidden at the start of the error callback
        // that leads here.
        pd = new ProgressDialog(activity);
        pd.setMessage(getResources().getString(R.string.pd_loading));
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.show();

        Map<String, String> params = new HashMap<>();
        params.put("email", userEmail);

        CustomRequest volleyRequest = new CustomRequest(Request.Method.POST, URL_PASSWORD, null, params, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                HelperConfig.hideProgressDialog(pd);
                Log.d("status", "" + response.statusCode);
                // Only 201 shows the check-mail toast; other success codes are only logged.
                if (response.statusCode == 201) {
                    Toast.makeText(context, getResources().getString(R.string.success_check_mail), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                HelperConfig.hideProgressDialog(pd);
                String message = VolleyErrorHelper.getMessage(error, activity);
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    Log.d("status", String.valueOf(response.statusCode));
                    String strResponse = CustomRequest.parseToString(response);
                    try {
                        JSONObject jsonObject = new JSONObject(strResponse);
                        Log.d("res", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // 422 shows the invalid-email toast; other error codes are only logged.
                    if (response.statusCode == 422) {
                        Toast.makeText(context, getResources().getString(R.string.error_email), Toast.LENGTH_SHORT).show();
                    }
                }
                Log.d("error", error.toString() + " = " + message);
            }
        });

        RetryPolicy policy = new DefaultRetryPolicy(5000, 1, 1f);
        volleyRequest.setRetryPolicy(policy);
        volleyRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(volleyRequest, "forgot_password");
    }

    /**
     * Runs the checks in a fixed order and toasts only the first failure, returning true only if
     * every check passes. Example: an empty last name together with a malformed email shows only
     * the last-name message.
     */
    private boolean isValidFields(String firstName, String lastName, String email, String password, int specialtyId, int countryId) {
        boolean valid = false;
        Resources resources = getResources();
        if (firstName.length() == 0) {
            Toast.makeText(context, resources.getString(R.string.error_register_firstName), Toast.LENGTH_SHORT).show();
            etFirstName.setFocusable(true);
        } else if (lastName.length() == 0) {
            Toast.makeText(context, resources.getString(R.string.error_register_lastName), Toast.LENGTH_SHORT).show();
        } else if (email.length() == 0) {
            Toast.makeText(context, resources.getString(R.string.error_register_email), Toast.LENGTH_SHORT).show();
        } else if (!HelperConfig.isValidEmail(email)) {
            Toast.makeText(context, resources.getString(R.string.error_email), Toast.LENGTH_SHORT).show();
        } else if (password.length() < 4) {
            Toast.makeText(context, resources.getString(R.string.error_register_password), Toast.LENGTH_SHORT).show();
        } else if (countryId == 0) {
            Toast.makeText(context, resources.getString(R.string.error_register_country), Toast.LENGTH_SHORT).show();
        } else if (specialtyId == 0) {
            Toast.makeText(context, resources.getString(R.string.error_register_specialty), Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides whichever dialog pd holds at this point, so none stays up after the fragment
        // pauses.
        HelperConfig.hideProgressDialog(pd);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels queued register and reset requests by their tags so their callbacks do not run
        // against a destroyed fragment.
        AppController.getInstance().cancelPendingRequests("register");
        AppController.getInstance().cancelPendingRequests("forgot_password");
        HelperConfig.hideProgressDialog(pd);
    }

}
