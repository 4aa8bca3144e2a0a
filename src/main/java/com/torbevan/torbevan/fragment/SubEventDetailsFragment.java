/*
 * Shows one sub-event's image, title, date, location and HTML description, and lets the current
 * user from LocalStore register attendance and receive a QR code. onCreate reads the "subevent"
 * argument and, if it carries no attendance, loads one from the database. setUpDetailsLayout then
 * picks a state: a known attendance shows the QR section, a finished event hides registration, and
 * otherwise a confirm button appears. Confirming POSTs to the portal through Volley, stores the
 * returned attendance and starts QR generation; error statuses lead to a token check, a timestamp
 * refresh or a dialog. AsyncGenerateQRCode builds the bitmap off the UI thread and shares the pd
 * dialog field with the request.
 */
package com.torbevan.torbevan.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.GenerateQR;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.helper.ResizableImageView;
import com.torbevan.torbevan.model.Attendance;
import com.torbevan.torbevan.model.SubEvent;
import com.torbevan.torbevan.model.User;
import com.torbevan.torbevan.network.CustomRequest;
import com.torbevan.torbevan.network.GetTimestamp;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class SubEventDetailsFragment extends Fragment {

    public DatabaseHelper dbh;
    private SubEvent subEvent;
    private TextView txtAttendencesLeft, txtEventTitle, txtEventLocation, txtEventDate, txtQRCodeDesc;
    private WebView webEventDescription;
    private Button btnConfirmAttendance;
    private ImageView ivQRCode;
    private ResizableImageView rivEventImage;
    private View v;
    private ConnectionDetector connectionDetector;
    private ProgressDialog pd;
    private ScrollView scrollView;
    private LinearLayout llEventContainer, llAttendance, llQRCodeContainer;
    private LocalStore localStore;
    private User currentUser;
    /**
     * Connectivity is sampled once in onActivityCreated; the confirm button acts on this snapshot,
     * not on the live state.
     */
    private boolean conn;
    /**
     * Written by AsyncGenerateQRCode on its background thread and read in its onPostExecute on the
     * UI thread.
     */
    private Bitmap mBitmapQR;
    /**
     * Set on the first 400 response and never reset here, so the timestamp-and-retry path runs at
     * most once per fragment instance.
     */
    private boolean retried;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        dbh = DatabaseHelper.getInstance(getActivity());
        connectionDetector = new ConnectionDetector(getActivity());
        localStore = new LocalStore(getActivity());
        // This user, read once here, supplies the QR payload.
        currentUser = localStore.getCurrentUser();
        subEvent = (SubEvent) getArguments().getSerializable("subevent");
        // The database is queried by sub-event id only when the argument lacks an attendance; a
        // null result keeps the unregistered state.
        if(subEvent != null && subEvent.getAttendance() == null){
            Attendance attendance = dbh.fetchAttendanceForSubEvent(subEvent.getId());
            subEvent.setAttendance(attendance);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view kept from an earlier onCreateView is detached from its old parent before the new
        // inflation replaces it.
        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null)
                parent.removeView(v);
        }
        try {
            v = inflater.inflate(R.layout.fragment_sub_event, container, false);
        } catch (InflateException ie) {

        }
        scrollView = (ScrollView) v.findViewById(R.id.scrollView);
        txtEventTitle = (TextView) v.findViewById(R.id.txtEventTitle);
        txtEventLocation = (TextView) v.findViewById(R.id.txtEventLocation);
        txtEventDate = (TextView) v.findViewById(R.id.txtEventDate);
        txtEventLocation = (TextView) v.findViewById(R.id.txtEventLocation);
        txtQRCodeDesc = (TextView) v.findViewById(R.id.txtQRCodeDesc);
        txtAttendencesLeft = (TextView) v.findViewById(R.id.txtAttendanceLeft);
        webEventDescription = (WebView) v.findViewById(R.id.wvSubEventDescription);
        btnConfirmAttendance = (Button) v.findViewById(R.id.btnConfirmAttendance);
        rivEventImage = (ResizableImageView) v.findViewById(R.id.rivEventImage);
        ivQRCode = (ImageView) v.findViewById(R.id.ivQRCode);
        llEventContainer = (LinearLayout) v.findViewById(R.id.llEventContainer);
        llAttendance = (LinearLayout) v.findViewById(R.id.llAttendance);
        llQRCodeContainer = (LinearLayout) v.findViewById(R.id.llQRCodeContainer);
        getActivity().setTitle(getActivity().getResources().getString(R.string.title_event_details));
        // These casts require a MainAppActivity host; the up arrow is also enabled on its action
        // bar.
        HelperConfig.changeToolbarColor(getActivity(), ((MainAppActivity) getActivity()).toolbar,
                R.color.toolbar_blue_light);
        ((MainAppActivity) getActivity()).getCurrentColorId();
        ((MainAppActivity) getActivity()).actionBar.setDisplayHomeAsUpEnabled(true);

        webEventDescription.getSettings().setJavaScriptEnabled(true);
        // The description HTML is loaded as given; unlike in SpeakerDetailsFragment, it is not
        // restyled or rewritten.
        webEventDescription.loadDataWithBaseURL("", subEvent.getDescription(), "text/html", "UTF-8", "");
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        conn = connectionDetector.isNetworkAvailable();
        setUpDetailsLayout(subEvent);

    }

    /**
     * Reads the parameter, not the field; onActivityCreated passes the field.
     */
    public void setUpDetailsLayout(SubEvent subEvent) {

        llEventContainer.setVisibility(View.VISIBLE);
        // An existing attendance takes precedence over the finished flag, so a finished sub-event
        // the user registered for still shows its QR.
        if (subEvent.getAttendance() != null) {
            llQRCodeContainer.setVisibility(View.VISIBLE);
            generateQRCode();
        } else if (subEvent.isFinished()) {
            llAttendance.setVisibility(View.GONE);
        } else {
            llAttendance.setVisibility(View.VISIBLE);
            btnConfirmAttendance.setVisibility(View.VISIBLE);
            btnConfirmAttendance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (conn) {
                        confirmAttendanceRequest();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_internet_action),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // A null count hides the counter. A count of 0 keeps the counter visible but makes the
            // button inert by disabling click, long-click and focus and swapping in the disabled
            // background. A count of 5 shows the counter text with an active button.
            if (subEvent.getAvailablePlaces() == null) {
                txtAttendencesLeft.setVisibility(View.GONE);
            } else {
                txtAttendencesLeft.setVisibility(View.VISIBLE);
                txtAttendencesLeft.setText(subEvent.getAvailablePlacesString());
                if (subEvent.getAvailablePlaces() == 0) {
                    btnConfirmAttendance.setEnabled(false);
                    btnConfirmAttendance.setClickable(false);
                    btnConfirmAttendance.setFocusable(false);
                    btnConfirmAttendance.setLongClickable(false);
                    btnConfirmAttendance.setBackgroundResource(R.drawable.btn_confirm_disabled);

                }
            }
        }
        rivEventImage.setVisibility(View.VISIBLE);
        // The image is scaled to 800x600 and centre-cropped, with a placeholder shown until
        // Picasso finishes.
        Picasso.with(getActivity()).load(subEvent.getImageNormal()).resize(800, 600).centerCrop().placeholder
                (R.drawable.placeholder).into(rivEventImage);
        txtEventTitle.setText(subEvent.getName());
        txtEventDate.setText(subEvent.getFormattedDate());
        txtEventLocation.setText(subEvent.getLocation());
    }

    private void confirmAttendanceRequest() {

        // A new non-cancelable dialog goes into pd on each call, so a retry from the error
        // listener shows a fresh one after the previous one was hidden.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.pd_loading));
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        if (!pd.isShowing())
            pd.show();
        // The sub-event id goes into the path, e.g. id 42 posts to .../subevents/42/attendances;
        // the body and headers given to CustomRequest are null.
        String url = "https://portal.events-app.example/api/v1/subevents/"
                + subEvent.getId() + "/attendances";

        CustomRequest jobjRequest = new CustomRequest(Request.Method.POST, url,
                null, null, getActivity(),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        HelperConfig.hideProgressDialog(pd);
                        final String json = CustomRequest.parseToString(response);
                        JSONObject jsonObject;
                        try {
                            // Parsing into a JSONObject first means malformed JSON throws before
                            // Gson runs, so nothing is stored and no QR is generated.
                            jsonObject = new JSONObject(json);
                            Gson gson = new Gson();
                            Attendance attendance = gson.fromJson(json, Attendance.class);
                            // A new SubEvent carrying only the attendance is stored; the field
                            // subEvent, shadowed by this local, is not updated.
                            SubEvent subEvent = new SubEvent();
                            subEvent.setAttendance(attendance);
                            dbh.insertAttendanceForSub(subEvent);
                            Log.d("res", jsonObject.toString());
                            // The QR payload comes from currentUser, not from the attendance, so
                            // generation only needs the store step to have finished.
                            generateQRCode();

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                HelperConfig.hideProgressDialog(pd);
                NetworkResponse response = error.networkResponse;
                // 403 retries only when isUpdatedToken() returns true. A first 400 resyncs the clock in
                // the background, then retries once.
                // 409 shows the already-registered dialog. Any other status is only logged.
                if (response != null && response.statusCode == 403) {
                    // Each time isUpdatedToken returns true the whole request is sent again; when
                    // it returns false the attempt ends with no message.
                    if (((MainAppActivity) getActivity()).isUpdatedToken())
                        confirmAttendanceRequest();
                } else if (response != null && response.statusCode == 400 && !retried) {
                    retried = true;
                    new GetTimestamp(getActivity().getApplicationContext()) {
                        @Override
                        protected void onPostExecute(Long timestamp) {
                            // isAdded skips the retry if the fragment was detached while the
                            // timestamp task ran, since the retry uses getActivity and resources.
                            if (isAdded()) confirmAttendanceRequest();
                        }
                    }.execute();
                } else if(response != null && response.statusCode == 409){
                    new AlertDialogWrapper.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.error))
                            .setMessage(getActivity().getResources().getString(R.string.already_check_other_sub))
                            .setPositiveButton(getActivity().getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                if (response != null)
                    Log.d("error", String.valueOf(response.statusCode));
            }
        });

        // Each attempt waits 5000 ms on the socket; Volley's default retry count and backoff
        // multiplier apply on top.
        int socketTimeout = 5000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jobjRequest.setRetryPolicy(policy);
        // Caching is off so this POST is never answered from Volley's cache, and the tag lets the
        // shared queue identify the request.
        jobjRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jobjRequest, "confirm_attendance");

    }

    private void generateQRCode() {

        JSONObject jObjCode = new JSONObject();
        try {
            // The payload keys are email, full_name, title and confirmation_code. A JSONException
            // is only logged, leaving the object with the keys already put.
            jObjCode.put("email", currentUser.getEmail());
            jObjCode.put("full_name", currentUser.getFullName());
            jObjCode.put("title", currentUser.getTitle());
            jObjCode.put("confirmation_code", currentUser.getQrCodeToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Exactly one margin argument must be passed; doInBackground rejects any other count.
        new AsyncGenerateQRCode(jObjCode.toString()).execute(GenerateQR.MARGIN_AUTOMATIC);

    }

    private class AsyncGenerateQRCode extends AsyncTask<Integer, Void, Integer> {
        /**
         * Compile-time constants, so they may be static inside this inner class; onPostExecute
         * treats any value other than RETURN_ERROR as success.
         */
        public static final int RETURN_ERROR = 0;
        public static final int RETURN_SUCCESS = 1;
        private String mEncodeString;

        private AsyncGenerateQRCode(String stringForEncode) {
            mEncodeString = stringForEncode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reuses the shared pd field; after a confirmation the request's dialog was already
            // hidden in onResponse, so this one replaces it.
            pd = new ProgressDialog(getActivity());
            pd.setMessage(getResources().getString(R.string.pd_loading));
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            if (!pd.isShowing()) {
                pd.show();
            }
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            // This check sits outside the try, so a wrong argument count escapes as an exception
            // instead of becoming RETURN_ERROR.
            if (integers.length != 1) {
                throw new IllegalArgumentException("Must pass QR Code margin value as argument");
            }
            try {
                // The code is drawn 900x900 pixels in the qr_code colour on white, with the margin
                // passed to execute.
                int colorQR = getResources().getColor(R.color.qr_code);
                int marginSize = integers[0];
                mBitmapQR = GenerateQR.generateBitmap(mEncodeString, 900, 900,
                        marginSize, colorQR, Color.WHITE);
            } catch (IllegalArgumentException iae) {
                Log.e("QR code", "Invalid arguments for encoding QR");
                iae.printStackTrace();
                return RETURN_ERROR;
            } catch (WriterException we) {
                Log.e("QR code", "QR Writer unable to generate code");
                we.printStackTrace();
                return RETURN_ERROR;
            }
            return RETURN_SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // The dialog is hidden on both outcomes.
            HelperConfig.hideProgressDialog(pd);

            // On success the registration section is swapped for the QR container, which
            // setUpDetailsLayout may already have shown; on error only the description text
            // changes and the registration section stays as it was.
            if (integer != RETURN_ERROR) {
                llAttendance.setVisibility(View.GONE);
                llQRCodeContainer.setVisibility(View.VISIBLE);
                ivQRCode.setImageBitmap(mBitmapQR);
                ivQRCode.setVisibility(View.VISIBLE);
                txtQRCodeDesc.setText(getActivity().getResources().getString(R.string.label_qr_code_use));
            } else {
                txtQRCodeDesc.setText(getActivity().getResources().getString(R.string.encode_error));
            }
        }
    }

}
