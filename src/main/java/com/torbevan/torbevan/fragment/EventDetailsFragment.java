/*
 * Shows one event passed in the fragment arguments: its title, date, location, image or gallery,
 * HTML description, a map marker, and buttons for agenda, speakers, sub-events and file downloads.
 * onCreate fills the event with stored attendance and, when offline, stored speakers; onCreateView
 * binds the views and calls setUpDetailsLayout, which chooses between a confirm-attendance button
 * and the attendance QR code. Confirming posts to the server, stores the returned attendance and
 * starts an AsyncTask that renders the QR bitmap. Downloads start a service, and a local broadcast
 * receiver, registered between onViewCreated and onDestroyView, closes the progress dialog and
 * opens the PDF. All progress dialogs share the pd field, so each new dialog replaces the previous
 * reference.
 */
package com.torbevan.torbevan.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.AgendaImageActivity;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.adapter.FilesListAdapter;
import com.torbevan.torbevan.adapter.GallerySliderAdapter;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.GenerateQR;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.helper.ResizableImageView;
import com.torbevan.torbevan.helper.ViewPagerWrapper;
import com.torbevan.torbevan.model.Attendance;
import com.torbevan.torbevan.model.Event;
import com.torbevan.torbevan.model.Image;
import com.torbevan.torbevan.model.ImageInterface;
import com.torbevan.torbevan.model.Speaker;
import com.torbevan.torbevan.model.User;
import com.torbevan.torbevan.network.CustomRequest;
import com.torbevan.torbevan.network.GetTimestamp;
import com.torbevan.torbevan.service.DownloadPdfService;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EventDetailsFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Read from the "event" argument in onCreate; setUpDetailsLayout, onMapReady and the
     * attendance request all work from this object.
     */
    private Event event;
    private User currentUser;
    /**
     * Network availability sampled once in onCreate and not refreshed, so the confirm click, the
     * offline speaker fallback and the WebView cache mode all use this snapshot.
     */
    private boolean conn;
    /**
     * Written by the QR task on its background thread and read in onPostExecute on the UI thread.
     */
    private Bitmap mBitmapQR;
    private GallerySliderAdapter gallerySliderAdapter;
    private GoogleMap googleMap;
    private LinearLayout llEventContainer;
    private RelativeLayout rlGalleryContainer;
    private LinearLayout llQRCodeContainer;
    private LinearLayout llAttendance;
    private TextView txtEventTitle;
    private TextView txtEventLocation;
    private TextView txtEventDate;
    private TextView txtQRCodeDesc;
    private WebView wvArticleContent;
    private Button btnConfirmAttendance;
    private Button btnSeeAgenda;
    private Button btnSpeakers;
    private Button btnSubEvents;
    private Button btnDownloads;
    private ScrollView scrollView;
    private ImageView ivQRCode;
    private ResizableImageView rivEventImage;
    private CustomSupportMapFragment mapFragment;
    private ViewPagerWrapper vpGallery;
    /**
     * The one progress dialog reference: every method that creates a dialog overwrites it, and
     * hideProgressDialog acts on whichever dialog is current.
     */
    private ProgressDialog pd;
    private LocalStore localStore;
    private ConnectionDetector connectionDetector;
    private Context context;
    private Activity activity;
    /**
     * Root view kept across onCreateView calls so it can be detached and replaced when the view is
     * recreated.
     */
    private View v;
    private DatabaseHelper dbh;
    /**
     * Set on the first 400 response so that the timestamp-then-retry path runs at most once for
     * this fragment instance; nothing resets it.
     */
    private boolean retried;

    /**
     * Stores the context; activity is set only when the context is an Activity, and later code
     * casts it to MainAppActivity, so the host must be that activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if (context instanceof Activity) {
            activity = (Activity) context;
        }

    }

    /**
     * Requires a Serializable "event" argument, since it is dereferenced at once; database and
     * local store are reached through the application context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        dbh = DatabaseHelper.getInstance(activity.getApplicationContext());
        connectionDetector = new ConnectionDetector(activity.getApplicationContext());
        localStore = new LocalStore(activity.getApplicationContext());
        currentUser = localStore.getCurrentUser();
        conn = connectionDetector.isNetworkAvailable();
        event = (Event) getArguments().getSerializable("event");

        Attendance attendance = dbh.fetchAttendance(event.getId());

        // The stored attendance is used only when its id, event id and creation time are all set;
        // a record with zeros or no time is treated as no attendance, leaving the event's own
        // value for the null test in setUpDetailsLayout.
        if (attendance.getId() != 0 && attendance.getEventId() != 0 && attendance.getCreatedAt() != null) {
            event.setAttendance(attendance);
        }

        // Offline, speakers cached in the database replace the event's list, but only when at
        // least one is found; online the list from the argument is kept.
        if (!conn) {
            ArrayList<Speaker> speakers = dbh.fetchEventSpeakers(event.getId());

            if (speakers != null && !speakers.isEmpty()) {
                event.setSpeakers(speakers);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is held in a field of this fragment. It is detached from any previous parent
        // before inflating again, because a view can only have one parent. If inflation throws
        // InflateException, the previous view stays in v and the rest of this method binds to it.
        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null)
                parent.removeView(v);
        }
        try {
            v = inflater.inflate(R.layout.event_details, container, false);
        } catch (InflateException e) {
        }

        scrollView = (ScrollView) v.findViewById(R.id.scrollView);
        txtEventTitle = v.findViewById(R.id.txtEventTitle);
        txtEventLocation = v.findViewById(R.id.txtEventLocation);
        txtEventDate = v.findViewById(R.id.txtEventDate);
        txtEventLocation = v.findViewById(R.id.txtEventLocation);
        txtEventLocation = v.findViewById(R.id.txtEventLocation);
        txtQRCodeDesc = v.findViewById(R.id.txtQRCodeDesc);
        wvArticleContent = v.findViewById(R.id.wvArticleContent);
        btnConfirmAttendance = v.findViewById(R.id.btnConfirmAttendance);
        btnSeeAgenda = v.findViewById(R.id.btnSeeAgenda);
        btnSpeakers = v.findViewById(R.id.btnSpeakers);
        btnSubEvents = v.findViewById(R.id.btnSubEvents);
        btnDownloads = v.findViewById(R.id.btnDownloads);
        rivEventImage = v.findViewById(R.id.rivEventImage);
        rlGalleryContainer = v.findViewById(R.id.rlGalleryContainer);
        vpGallery = (ViewPagerWrapper) v.findViewById(R.id.pagerGallery);
        ivQRCode = v.findViewById(R.id.ivQRCode);
        llEventContainer = v.findViewById(R.id.llEventContainer);
        llAttendance = v.findViewById(R.id.llAttendance);
        llQRCodeContainer = v.findViewById(R.id.llQRCodeContainer);
        // The map is a child fragment from the layout; its touch callback stops the scroll view
        // from intercepting touches, so drags pan the map instead of scrolling the page.
        mapFragment = (CustomSupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.setListener(new CustomSupportMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        activity.setTitle(activity.getResources().getString(R.string.title_event_details));
        // Toolbar color and home-as-up set here are reverted in onDestroyView to the dark color
        // and no up arrow.
        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbar_blue_light);

        ((MainAppActivity) activity).getCurrentColorId();

        ((MainAppActivity) activity).actionBar.setDisplayHomeAsUpEnabled(true);

        // onMapReady is called later with the map and places the event marker.
        mapFragment.getMapAsync(this);


        // The sub-events button keeps its layout label unless the event supplies a non-empty
        // title.
        if (event.getSubeventsTitle() != null && !event.getSubeventsTitle().isEmpty()) {
            btnSubEvents.setText(event.getSubeventsTitle());
        }

        setUpDetailsLayout(event);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The receiver is registered once per view and unregistered in onDestroyView.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(activity.getApplicationContext());
        bm.registerReceiver(broadcastReceiverPdfDownload, new IntentFilter("com.torbevan.torbevan.service.broadcast_action.DOWNLOAD_PDF"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(activity.getApplicationContext());
        bm.unregisterReceiver(broadcastReceiverPdfDownload);

        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbar_blue_dark);
        ((MainAppActivity) activity).actionBar.setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Does nothing when the fragment is not added. Three attendance cases: an existing attendance
     * or requiresConfirmation 0 shows the QR code; requiresConfirmation 1 shows the confirm button
     * only while the event is not finished; any other value shows neither.
     */
    private void setUpDetailsLayout(Event evt) {
        if (isAdded()) {

            llEventContainer.setVisibility(View.VISIBLE);

            if (evt.getAttendance() != null || evt.getRequiresConfirmation() == 0) {
                llQRCodeContainer.setVisibility(View.VISIBLE);
                generateQRCode();
            } else if (event.getRequiresConfirmation() == 1) {

                if (evt.isFinished()) {
                    llAttendance.setVisibility(View.GONE);
                } else {
                    llAttendance.setVisibility(View.VISIBLE);
                    btnConfirmAttendance.setVisibility(View.VISIBLE);
                    btnConfirmAttendance.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the connection snapshot from onCreate, so a network change
                            // after opening is not noticed.
                            if (conn) {
                                confirmAttendanceRequest();
                            } else {
                                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.no_internet_action), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            }

            // The gallery, when it has images, replaces the single image; each Image is added as
            // an ImageInterface for the slider adapter.
            final ArrayList<Image> galleryList = event.getImages();

            if (galleryList != null && !galleryList.isEmpty()) {
                ArrayList<ImageInterface> listInterface = new ArrayList<>();

                for (Image imageEvent : galleryList) {
                    listInterface.add(imageEvent);
                }

                rivEventImage.setVisibility(View.GONE);
                rlGalleryContainer.setVisibility(View.VISIBLE);
                gallerySliderAdapter = new GallerySliderAdapter(getChildFragmentManager(), listInterface);
                vpGallery.setAdapter(gallerySliderAdapter);
                // The offscreen limit equals the image count so every page stays loaded; with 4
                // images, up to 4 pages on each side are kept.
                vpGallery.setOffscreenPageLimit(galleryList.size());
            } else {
                rivEventImage.setVisibility(View.VISIBLE);
                rlGalleryContainer.setVisibility(View.GONE);
                // Picasso loads the normal image resized to 800 by 600 with center crop, showing
                // the placeholder until it arrives.
                Picasso.with(activity.getApplicationContext()).load(evt.getImageNormal()).resize(800, 600).centerCrop().placeholder(R.drawable.placeholder).into(rivEventImage);
            }

            txtEventTitle.setText(evt.getName());

            if (evt.getFormattedDate() != null) {
                txtEventDate.setText(evt.getFormattedDateV2());
            }

            txtEventLocation.setText(evt.getLocation());

            // The agenda button appears only for a non-null URL that is not the literal text
            // "null" in any case.
            if (evt.getImageAgenda() != null && !evt.getImageAgenda().equalsIgnoreCase("null")) {
                btnSeeAgenda.setVisibility(View.VISIBLE);
                btnSeeAgenda.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity.getApplicationContext(), AgendaImageActivity.class);
                        intent.putExtra("agenda_img_url", evt.getImageAgenda());
                        startActivity(intent);
                    }
                });
            }

            if (evt.getSpeakers() != null && !evt.getSpeakers().isEmpty()) {
                btnSpeakers.setVisibility(View.VISIBLE);
                btnSpeakers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The speakers list is added on top of this fragment in flContentMain, not
                        // swapped in, and put on the back stack so Back returns here; the whole
                        // event goes along as a Serializable.
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        SpeakersListFragment fragment = new SpeakersListFragment();
                        Bundle data = new Bundle();
                        data.putSerializable("event", evt);
                        fragment.setArguments(data);
                        fragmentTransaction.add(R.id.flContentMain, fragment, fragment.getTag());
                        fragmentTransaction.addToBackStack(fragment.getTag());
                        fragmentTransaction.commit();
                    }
                });
            }

            if (evt.getSubEvents() != null && !evt.getSubEvents().isEmpty()) {

                btnSubEvents.setVisibility(View.VISIBLE);

                btnSubEvents.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same pattern as the speakers button, opening the sub-events list with
                        // the event as argument.
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        SubEventsListFragment fragment = new SubEventsListFragment();
                        Bundle data = new Bundle();
                        data.putSerializable("event", evt);
                        fragment.setArguments(data);
                        fragmentTransaction.add(R.id.flContentMain, fragment, fragment.getTag());
                        fragmentTransaction.addToBackStack(fragment.getTag());
                        fragmentTransaction.commit();
                    }
                });
            }

            if (evt.getFiles() != null && !evt.getFiles().isEmpty()) {
                btnDownloads.setVisibility(View.VISIBLE);
                btnDownloads.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // The dialog lists the event's files; its positive button, labelled
                        // cancel, only closes the dialog.
                        new MaterialDialog.Builder(activity)
                                .title(R.string.button_download)
                                .titleColorRes(R.color.primaryColor)
                                .titleGravity(GravityEnum.CENTER)
                                .adapter(new FilesListAdapter(activity, 0, evt.getFiles()),
                                        new MaterialDialog.ListCallback() {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {


                                                // which is the tapped row's position, which matches
                                                // the index into getFiles because the adapter is
                                                // built from that same list.
                                                com.torbevan.torbevan.model.File selectedFile = evt.getFiles().get(which);

                                                // The service downloads the chosen file; the
                                                // non-cancelable dialog then stays up until the
                                                // broadcast receiver, onPause or onDestroy hides it.
                                                Intent intent = new Intent(activity.getApplicationContext(), DownloadPdfService.class);
                                                intent.putExtra("file", selectedFile);
                                                activity.startService(intent);

                                                dialog.dismiss();
                                                pd = new ProgressDialog(activity);
                                                pd.setMessage(getResources().getString(R.string.pd_downloading));
                                                pd.setIndeterminate(false);
                                                pd.setCancelable(false);

                                                if (!pd.isShowing()) {
                                                    pd.show();
                                                }
                                            }
                                        }).positiveText(R.string.button_cancel).show();
                    }
                });
            }

            // The description is wrapped in a full HTML page whose head sets grey body text and
            // blue headings; Jsoup then parses it so images and iframes can be adjusted.
            String head1 = "<head><style>body {color:#6f6f6f;}h1, h2, h3, h4, h5 {color: #005095}</style></head>";
            String text = "<html>" + head1 + "<body>" + evt.getDescription() + "</body></html>";

            Document doc = Jsoup.parse(text);
            // Zero body margin and padding let the content align with the rest of the screen.
            doc.body().attr("style", "margin:0;padding:0;");
            Elements imgs = doc.select("img");

            for (Element img : imgs) {
                String imgSrc = img.attr("src");
                // Each image is stretched to the WebView width with no margin.
                img.attr("style", "margin:0px");
                img.attr("width", "100%");

                // Each relative img src is prefixed with the portal base. The HTML is loaded below
                // with a null base URL, so relative paths would not resolve without this prefix.
                String fullSrc = imgSrc.matches("(?i)https?://.*") ? imgSrc : "https://portal.example/" + imgSrc;
                img.attr("src", fullSrc);
            }

            Elements iframes = doc.select("iframe");

            // Iframes also take the full width.
            for (Element element : iframes) {
                element.attr("width", "100%");
            }

            WebSettings webSettings = wvArticleContent.getSettings();

            // Offline, LOAD_CACHE_ELSE_NETWORK serves cached resources even when they have
            // expired.
            if (!conn) {
                webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            wvArticleContent.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
            wvArticleContent.setVerticalScrollBarEnabled(false);
            // No base URL or history URL is given, which is why image sources were made absolute
            // above.
            wvArticleContent.loadDataWithBaseURL(null, doc.html(), "text/html", "utf-8", null);
        }
    }

    /**
     * Shows a loading dialog and posts to the event's attendances endpoint with null params. On
     * success the body must parse as a JSON object; Gson maps it to an Attendance, which is stored
     * through a new Event and followed by QR generation. On JSONException nothing is stored and no
     * QR is made. The fragment's own event is not updated, only the database.
     */
    private void confirmAttendanceRequest() {

        pd = new ProgressDialog(activity);
        pd.setMessage(getResources().getString(R.string.pd_loading));
        pd.setIndeterminate(false);
        pd.setCancelable(false);

        if (!pd.isShowing()) {
            pd.show();
        }

        String url = "https://portal.example/api/v1/events/" + event.getId() + "/attendances";

        CustomRequest jobjRequest = new CustomRequest(Request.Method.POST,
                url, null, null, activity.getApplicationContext(),
                new Response.Listener<NetworkResponse>() {

                    @Override
                    public void onResponse(NetworkResponse networkResponse) {

                        HelperConfig.hideProgressDialog(pd);
                        String response = CustomRequest.parseToString(networkResponse);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Gson gson = new Gson();
                            Attendance attendance = gson.fromJson(response, Attendance.class);
                            // This local Event shadows the field and exists only to carry the
                            // attendance into insertAttendance.
                            Event event = new Event();
                            event.setAttendance(attendance);
                            dbh.insertAttendance(event);
                            Log.d("res", jsonObject.toString());
                            generateQRCode();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        HelperConfig.hideProgressDialog(pd);
                        NetworkResponse networkResponse = volleyError.networkResponse;

                        // A 403 retries the whole request only when the host activity reports a
                        // refreshed token; that branch does not limit the number of retries. A
                        // first 400 fetches a server timestamp in the background, then retries
                        // once.
                        if (networkResponse != null && networkResponse.statusCode == 403) {
                            if (((MainAppActivity) activity).isUpdatedToken()) {
                                confirmAttendanceRequest();
                            }
                        } else if (networkResponse != null && networkResponse.statusCode == 400 && !retried) {
                            retried = true;
                            new GetTimestamp(activity.getApplicationContext()) {
                                @Override
                                protected void onPostExecute(Long timestamp) {
                                    if (isAdded()) confirmAttendanceRequest();
                                }
                            }.execute();
                        }

                        Log.d("error", volleyError.toString());

                    }
                });

        // Each attempt allows 5000 ms; with Volley's default of one retry and multiplier 1, the
        // retry's timeout grows to 10000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jobjRequest.setRetryPolicy(policy);
        // Caching is off so each confirmation reaches the server; the tag names the request in the
        // shared queue.
        jobjRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jobjRequest, "confirm_attendance");
    }

    /**
     * Encodes the user's email, full name, title and QR token as a JSON string; a put that throws
     * is only logged and the object is encoded as built so far. The margin is passed as the single
     * parameter the task requires.
     */
    private void generateQRCode() {
        JSONObject jObjCode = new JSONObject();

        try {
            jObjCode.put("email", currentUser.getEmail());
            jObjCode.put("full_name", currentUser.getFullName());
            jObjCode.put("title", currentUser.getTitle());
            jObjCode.put("confirmation_code", currentUser.getQrCodeToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AsyncGenerateQRCode(jObjCode.toString()).execute(GenerateQR.MARGIN_AUTOMATIC);
    }

    /**
     * Keeps the map, clears earlier markers, then places one marker at the event's coordinates
     * with its name and custom icon, opens its info window and jumps the camera there at zoom 15
     * without animation.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (googleMap != null)
            googleMap.clear();

        LatLng ll = new LatLng(event.getLatitude(), event.getLongitude());

        if (googleMap != null) {
            googleMap.addMarker(new MarkerOptions()
                    .position(ll)
                    .title(event.getName())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))).showInfoWindow();

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));
        }
    }


    /** BroadcastReceiver for the download service's broadcast;
     * opens the downloaded PDF file when a path is given
     */
    private final BroadcastReceiver broadcastReceiverPdfDownload = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Repeats the filter's action check before reading the extra.
            if(intent.getAction().equals("com.torbevan.torbevan.service.broadcast_action.DOWNLOAD_PDF")) {
                String filePath = intent.getStringExtra("com.torbevan.torbevan.service.extra.PATH");
                // The dialog is hidden even when the path is empty, so a failed download still
                // releases the screen.
                HelperConfig.hideProgressDialog(pd);

                if (filePath.length() != 0) {
                    try{
                        Intent intentUrl = new Intent(Intent.ACTION_VIEW);
                        // The file path becomes a file URI typed as PDF for any viewer app; if
                        // none can handle it, ActivityNotFoundException shows a toast instead.
                        intentUrl.setDataAndType(Uri.fromFile(new File(filePath)), "application/pdf");
                        intentUrl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.error_missing_pdf_viewer), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Encodes a string into a 500 by 500 QR bitmap off the UI thread and returns 1 on success or 0
     * on failure; the bitmap goes into mBitmapQR, not the result.
     */
    private class AsyncGenerateQRCode extends AsyncTask<Integer, Void, Integer> {

        private String mEncodeString;

        private AsyncGenerateQRCode(String stringForEncode) {
            mEncodeString = stringForEncode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread and replaces pd with a new loading dialog, so an earlier
            // dialog reference is lost.
            pd = new ProgressDialog(activity);
            pd.setMessage(getResources().getString(R.string.pd_loading));
            pd.setIndeterminate(false);
            pd.setCancelable(false);

            if (!pd.isShowing()) {
                pd.show();
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Exactly one parameter, the margin, is accepted.
            if (params.length != 1) {
                throw new IllegalArgumentException("Must pass QR Code margin value as argument");
            }

            try {
                int colorQR = getResources().getColor(R.color.qr_code);
                int marginSize = params[0];
                // QR modules use the qr_code color on a white background; an
                // IllegalArgumentException or WriterException yields 0.
                mBitmapQR = GenerateQR.generateBitmap(mEncodeString, 500, 500, marginSize, colorQR, Color.WHITE);
            } catch (IllegalArgumentException iae) {
                Log.e("QR code", "Invalid arguments for encoding QR");
                iae.printStackTrace();
                return 0;
            } catch (WriterException we) {
                Log.e("QR code", "QR Writer unable to generate code");
                we.printStackTrace();
                return 0;
            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            HelperConfig.hideProgressDialog(pd);

            // On success the confirm area is hidden and the QR with its usage text is shown; on
            // failure only the description text changes to the error message.
            if (result != 0) {

                llAttendance.setVisibility(View.GONE);
                llQRCodeContainer.setVisibility(View.VISIBLE);
                ivQRCode.setImageBitmap(mBitmapQR);
                ivQRCode.setVisibility(View.VISIBLE);

                txtQRCodeDesc.setText(activity.getResources().getString(R.string.label_qr_code_use));
            } else {
                txtQRCodeDesc.setText(activity.getResources().getString(R.string.encode_error));
            }
        }
    }

    @Override
    public void onResume() {
        // The WebView is resumed and paused with the fragment.
        wvArticleContent.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        wvArticleContent.onPause();
        // Hiding the dialog here prevents it from outliving the paused screen; a download or
        // request still running will later call hide on the same reference.
        HelperConfig.hideProgressDialog(pd);
        super.onPause();
    }

    @Override
    public void onDestroy() {

        if (wvArticleContent != null) {
            // The WebView is destroyed and the field cleared when the fragment itself is
            // destroyed.
            wvArticleContent.destroy();
            wvArticleContent = null;
        }

        HelperConfig.hideProgressDialog(pd);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's back and forward state in the same bundle as the fragment's state.
        wvArticleContent.saveState(outState);
        super.onSaveInstanceState(outState);
    }

}
