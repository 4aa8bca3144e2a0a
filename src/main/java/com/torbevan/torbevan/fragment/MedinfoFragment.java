/*
 * Presents a medical-information enquiry form, checks its six fields, and posts them to the
 * enquiries endpoint. A send click first checks network availability; then isValidFields builds a
 * new Medinfo from the field texts, and only when every setter accepts its value does
 * makeMedinfoPostRequest send that Medinfo's parameters. A 200 reply confirms with a toast and
 * navigates back, while error replies and timeouts get toasts chosen by status. onDestroy cancels
 * the "medinfo" request and hides the progress dialog.
 */
package com.torbevan.torbevan.fragment;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.model.Medinfo;
import com.torbevan.torbevan.network.CustomRequest;
import com.torbevan.torbevan.network.VolleyErrorHelper;

import java.util.Map;

public class MedinfoFragment extends Fragment {

    private static final String URL_MEDINFO = "https://portal.medapp.example/api/v1/medinfo-enquiries";

    @BindView(R.id.etName)
    EditText etName;
    @BindView(R.id.etCountry)
    EditText etCountry;
    @BindView(R.id.etEmail)
    EditText etEmail;
    @BindView(R.id.etSpecialty)
    EditText etSpecialty;
    @BindView(R.id.etWorkplace)
    EditText etWorkplace;
    @BindView(R.id.etMessage)
    EditText etMessage;
    @BindView(R.id.btnSend)
    Button btnSend;
    @BindView(R.id.tvMedinfoEmailDisclaimer)
    TextView tvMedinfoEmailDisclaimer;
    @BindView(R.id.tvMedinfoBottom)
    TextView tvMedinfoBottom;

    /**
     * Set by isValidFields and read by makeMedinfoPostRequest, so the request sends the values
     * from the check that ran just before it.
     */
    private Medinfo mMedinfo;
    private ProgressDialog mProgressDialog;
    private ConnectionDetector mConnectionDetector;
    private boolean mIsConnected;

    public MedinfoFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_medinfo, container, false);
        ButterKnife.bind(this, view);
        // Html.fromHtml renders the markup in these string resources instead of showing the tags
        // as literal text.
        tvMedinfoEmailDisclaimer.setText(Html.fromHtml(getResources().getString(R.string.for_answers_to_your_medical)));
        tvMedinfoBottom.setText(Html.fromHtml(getResources().getString(R.string.medinfo_text_bottom)));
        return view;
    }

    @OnClick(R.id.btnSend)
    public void onSendClicked() {

        // A new detector on every click rechecks availability each time; without network no field
        // is validated and only the no_internet toast appears.
        mConnectionDetector = new ConnectionDetector(getContext());
        mIsConnected = mConnectionDetector.isNetworkAvailable();

        if (mIsConnected) {
            if (isValidFields()) {
                makeMedinfoPostRequest();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    private void makeMedinfoPostRequest() {

        // Non-cancelable, so the back key cannot dismiss it while the request runs.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getResources().getString(R.string.pd_loading));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        Map<String, String> params = mMedinfo.getParams();
        CustomRequest volleyRequest = new CustomRequest(Request.Method.POST,
                URL_MEDINFO,
                null,
                params,
                getActivity(),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse networkResponse) {
                        HelperConfig.hideProgressDialog(mProgressDialog);
                        // Only 200 counts as sent: the toast shows and onBackPressed leaves the
                        // form; other success codes only hide the dialog.
                        if (networkResponse.statusCode == 200) {
                            Toast.makeText(getContext(), R.string.message_sent, Toast.LENGTH_SHORT).show();
                            getActivity().onBackPressed();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        HelperConfig.hideProgressDialog(mProgressDialog);
                        String message = VolleyErrorHelper.getMessage(error, getContext());
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            Log.d("status", String.valueOf(networkResponse.statusCode));
                            // 409 shows the empty_email text; any other status, such as 400 or
                            // 500, shows the generic error_input_data text.
                            if (networkResponse.statusCode == 409) {
                                Toast.makeText(getContext(), getResources().getString(R.string.empty_email), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), getResources().getString(R.string.error_input_data), Toast.LENGTH_SHORT).show();
                            }
                        } else if (error instanceof TimeoutError) {
                            // A lost connection has its toast from VolleyErrorHelper already.
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        Log.d("error", error.toString() + " = " + message);
                    }
                });

        // 5000 ms per attempt; Volley's default single retry doubles that to 10000 ms with backoff
        // multiplier 1.
        RetryPolicy policy = new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        volleyRequest.setRetryPolicy(policy);

        volleyRequest.setShouldCache(false);
        // onDestroy cancels by this tag, and a cancelled request delivers no callback, so the
        // toast and onBackPressed do not run for a destroyed fragment.
        AppController.getInstance().addToRequestQueue(volleyRequest, "medinfo");

    }

    /**
     * Setters run in the order name, country, email, workplace, specialty, message; the first
     * returning false shows its toast and ends the checks, so a rejected country leaves email and
     * later fields unchecked. Returns true only when all six accept.
     */
    private boolean isValidFields() {

        boolean isvalid = false;

        // Starting from a new Medinfo each time means nothing from an earlier rejected attempt
        // carries into this one.
        mMedinfo = new Medinfo();
        Resources res = getResources();
        if (!mMedinfo.setName(etName.getText().toString())) {
            Toast.makeText(getContext(), res.getString(R.string.error_register_firstName), Toast.LENGTH_SHORT).show();
        } else if (!mMedinfo.setCountry(etCountry.getText().toString())) {
            Toast.makeText(getContext(), res.getString(R.string.country_not_valid), Toast.LENGTH_SHORT).show();
        } else if (!mMedinfo.setEmail(etEmail.getText().toString())) {
            Toast.makeText(getContext(), res.getString(R.string.error_email), Toast.LENGTH_SHORT).show();
        } else if (!mMedinfo.setWorkplace(etWorkplace.getText().toString())) {
            Toast.makeText(getContext(), res.getString(R.string.error_workplace), Toast.LENGTH_SHORT).show();
        } else if (!mMedinfo.setSpecialty(etSpecialty.getText().toString())) {
            Toast.makeText(getContext(), res.getString(R.string.error_register_specialty), Toast.LENGTH_SHORT).show();
        } else if (!mMedinfo.setMessage(etMessage.getText().toString())) {
            Toast.makeText(getContext(), R.string.error_message, Toast.LENGTH_SHORT).show();
        } else {
            isvalid = true;
        }
        return isvalid;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppController.getInstance().cancelPendingRequests("medinfo");
        HelperConfig.hideProgressDialog(mProgressDialog);
    }
}
