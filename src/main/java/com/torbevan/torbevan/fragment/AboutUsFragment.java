/*
 * Shows the about page as styled HTML in a WebView. When a network is available, it fetches the
 * page JSON, caches the "content" string in LocalStore and renders it. When offline, it renders
 * the cached copy, or shows the empty-category text if nothing has been cached. setUpContent wraps
 * the HTML in a styled page and rewrites images and iframes to fill the width. A 403 retries only
 * when the host activity reports a refreshed token, and a 400 retries once after a timestamp
 * fetch. Requests carry the "about-us" tag, which onDestroy cancels.
 */
package com.torbevan.torbevan.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.network.CustomRequest;
import com.torbevan.torbevan.network.GetTimestamp;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * showing about us content
 */
public class AboutUsFragment extends Fragment {
    private WebView wvContent;
    private ConnectionDetector connectionDetector;
    private Activity activity;
    private ProgressBar pbContent;
    private TextView tvNoRes;
    private LocalStore localStore;
    /**
     * Set on the first 400 and never cleared, so this fragment instance retries after a 400 at
     * most once.
     */
    private boolean retried;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for contexts and for casts to MainAppActivity; onCreate relies on it being set here
        // first.
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDetector = new ConnectionDetector(activity.getApplicationContext());
        localStore = new LocalStore(activity.getApplicationContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact, container, false);
        wvContent = (WebView) view.findViewById(R.id.wvContact);
        pbContent = (ProgressBar) view.findViewById(R.id.pbContent);
        tvNoRes = (TextView) view.findViewById(R.id.noRes);

        activity.setTitle(activity.getResources().getString(R.string.menu_about_us));
        // The cast means the host must be a MainAppActivity; any other activity throws
        // ClassCastException here.
        HelperConfig.changeToolbarColor(activity.getApplicationContext(), ((MainAppActivity) activity).toolbar, R.color.toolbar_blue_dark);
        ((MainAppActivity) activity).getCurrentColorId();


        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Settings are applied before any load, so both the network path and the cached path
        // render with them.
        wvContent.getSettings().setDefaultTextEncodingName("utf-8");
        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wvContent.setBackgroundColor(getResources().getColor(android.R.color.transparent)); // transparent wv
        wvContent.setVerticalScrollBarEnabled(false);

        if (connectionDetector.isNetworkAvailable()) {
            makeJsonRequest();
        } else {
            String cachedContent = localStore.getAboutUsContent();
            // Any saved page with at least one character is rendered; a zero-length string (the
            // getter's default) falls through to the empty-category message.
            if (cachedContent.length() != 0)
                setUpContent(cachedContent);
            else {
                tvNoRes.setText(activity.getApplicationContext().getResources().getString(R.string.empty_category));
                tvNoRes.setVisibility(View.VISIBLE);
            }
            // Hides the spinner on both offline branches; on the network path the request
            // callbacks hide it instead.
            pbContent.setVisibility(View.GONE);
        }
    }

    private void setUpContent(String content) {
        String head1 = "<head><style>body {color:#6f6f6f;}h1, h2, h3, h4, h5 {color: #005095}</style></head>";
        float density = getResources().getDisplayMetrics().density;
        // Converts 8 dp to pixels, rounding to the nearest whole pixel: density 2.0 gives 16.5,
        // which becomes 16 px, and density 1.5 gives 12.5, which becomes 12 px.
        int marginPx = (int) ((8 * density) + 0.5f);
        // The server HTML is inserted as-is between the styled head and a trailing line break.
        String text = "<html>" + head1 + "<body style=margin-top:" + marginPx + "px;>" + content + "<br/></body></html>";

        // Parsing into a Jsoup document makes the img and iframe tags selectable so they can be
        // rewritten before loading.
        Document doc = Jsoup.parse(text);

        Elements imgs = doc.select("img");
        for (Element img : imgs) {
            String imgSrc = img.attr("src");
            img.attr("style", "margin:0px");
            img.attr("width", "100%");
            // Each src gets the portal host prepended, so a relative path such as "uploads/a.png"
            // becomes a full URL the WebView can fetch.
            String fullSrc = "https://portal.health-app.example/" + imgSrc;
            img.attr("src", fullSrc);
        }

        Elements iframes = doc.select("iframe");
        for (Element iframe : iframes) {
            iframe.attr("width", "100%");
        }
        // No base URL is given, so resources load only through the full URLs written above.
        wvContent.loadDataWithBaseURL(null, doc.html(), "text/html", "utf-8", null);
    }

    /**
     * sending json request to server and retrieve data
     */
    private void makeJsonRequest() {
        String url = "https://portal.health-app.example/api/v1/pages/about";

        CustomRequest volleyRequest = new CustomRequest(Request.Method.GET, url, null, null, activity.getApplicationContext(), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse networkResponse) {
                // Hidden before parsing, so the spinner also goes away when the JSON turns out to
                // be malformed.
                pbContent.setVisibility(View.GONE);
                String response = CustomRequest.parseToString(networkResponse);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.d("res", jsonObject.toString());

                    // Expects a body shaped like {"page":{"content":...}}; a missing key throws
                    // JSONException and lands in the catch below.
                    JSONObject objPage = jsonObject.getJSONObject("page");
                    String content = objPage.getString("content");
                    // Cached before rendering so the offline path can show it later. On a
                    // JSONException nothing is cached, and the no-results text is shown.
                    localStore.saveAboutUsContent(content);
                    setUpContent(content);

                } catch (JSONException e) {
                    e.printStackTrace();
                    tvNoRes.setText(activity.getApplicationContext().getResources().getString(R.string.empty_category));
                    tvNoRes.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pbContent.setVisibility(View.GONE);
                NetworkResponse networkResponse = volleyError.networkResponse;
                // A 403 is retried only when the host activity reports a refreshed token. A 400
                // fetches a new timestamp in the background and then retries once. Any other
                // error only gets logged.
                if (networkResponse != null && networkResponse.statusCode == 403) {
                    if(((MainAppActivity) activity).isUpdatedToken())
                        makeJsonRequest();
                } else if (networkResponse != null && networkResponse.statusCode == 400 && !retried) {
                    retried = true;
                    new GetTimestamp(activity.getApplicationContext()) {
                        @Override
                        protected void onPostExecute(Long timestamp) {
                            // The timestamp arrives asynchronously, so the fragment may already be
                            // detached; isAdded prevents a request whose callbacks would touch a
                            // detached fragment.
                            if (isAdded()) makeJsonRequest();
                        }
                    }.execute();
                }
                // Logged for every error, including those that trigger a retry.
                Log.d("error", volleyError.toString());
            }
        });

        // Allows 5000 ms for the first attempt, with Volley's default retry count and backoff
        // multiplier for later attempts.
        RetryPolicy policy = new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        volleyRequest.setRetryPolicy(policy);
        // Volley's HTTP cache is bypassed; the offline copy comes from LocalStore instead.
        volleyRequest.setShouldCache(false);
        // The tag matches the one cancelled in onDestroy.
        AppController.getInstance().addToRequestQueue(volleyRequest, "about-us");
    }

    @Override
    public void onResume() {
        // Forwarding resume and pause keeps the WebView's own activity in step with the fragment's
        // visibility.
        wvContent.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        wvContent.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancelling by tag first keeps a late response from reaching a WebView that is about to
        // be destroyed.
        AppController.getInstance().cancelPendingRequests("about-us");
        if (wvContent != null) {
            // Nulling the field after destroy lets the null check skip a second destroy.
            wvContent.destroy();
            wvContent = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        wvContent.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Reapplies the dark blue toolbar colour as the view is torn down.
        HelperConfig.changeToolbarColor(activity.getApplicationContext(), ((MainAppActivity) activity).toolbar, R.color.toolbar_blue_dark);
    }
}
