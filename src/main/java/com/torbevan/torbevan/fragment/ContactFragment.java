/*
 * Shows the contact page in a WebView. When a network is available it fetches the page HTML over
 * Volley, wraps it in a styled HTML shell and loads it. Otherwise it loads a page bundled in the
 * app's assets. The host activity stored in onAttach supplies the title, toolbar colour, context
 * and token state, and is cast to MainAppActivity, so this fragment only works inside that
 * activity. Requests carry the tag "contact", which onDestroy cancels before it destroys the
 * WebView.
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

public class ContactFragment extends Fragment {

    private WebView wvContent;
    private ProgressBar pbContent;
    private TextView tvNoRes;

    private Activity activity;
    private ConnectionDetector connectionDetector;
    /**
     * Set when the first 400 arrives, so the timestamp refresh and the repeated request happen at
     * most once per fragment instance; any later 400 is only logged.
     */
    private boolean retried;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onCreate, onCreateView and the request callbacks all read this field; onAttach runs
        // before them, so it is set by then.
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDetector = new ConnectionDetector(activity.getApplicationContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact, container, false);
        wvContent = (WebView) view.findViewById(R.id.wvContact);
        pbContent = (ProgressBar) view.findViewById(R.id.pbContent);
        tvNoRes = (TextView) view.findViewById(R.id.noRes);

        activity.setTitle(activity.getResources().getString(R.string.menu_contact));
        // Grey toolbar while this page shows; onDestroyView puts the blue one back.
        HelperConfig.changeToolbarColor(activity.getApplicationContext(), ((MainAppActivity)activity).toolbar, R.color.toolbar_grey_dark);
        ((MainAppActivity)activity).getCurrentColorId();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // configure webview settings
        wvContent.getSettings().setDefaultTextEncodingName("utf-8");
        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wvContent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        wvContent.setVerticalScrollBarEnabled(false);
        // Connectivity is checked once, here; with no network the spinner is hidden at once, the
        // asset page is shown and no request is made.
        if (connectionDetector.isNetworkAvailable()){
            makeJsonRequest();
        }else {
            pbContent.setVisibility(View.GONE);
            wvContent.loadUrl("file:///android_asset/contact.html");
        }
    }

    /**
     * Wraps the server fragment in a full document and displays it. The top margin is 5 dp rounded
     * to whole pixels: at density 2.0, 5 × 2.0 + 0.5 = 10.5 truncates to 10 px; at 1.5 it gives 8
     * px.
     */
    private void setUpContent(String content) {
        String  head = "<head><style>body {color:#6f6f6f;}h1, h2, h3, h4, h5 {color: #005095}</style></head>";
        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (5 * scale + 0.5f);
        String text = "<html>" + head + "<body style=margin-top:" + pixels + "px;>" + content + "<br/></body></html>";
        Document doc = Jsoup.parse(text);
        Elements images = doc.select("img");
        for (Element image : images) {
            String src = image.attr("src");
            image.attr("style", "margin:0px");
            image.attr("width", "100%");
            // The page is loaded with a null base URL, so relative image paths would not resolve;
            // each src gets the portal root prepended, so uploads/a.png becomes the root followed
            // by uploads/a.png.
            src = "https://portal.sample-health.example/" + src;
            image.attr("src", src);
        }

        Elements videos = doc.select("iframe");
        for (Element video : videos) {
            video.attr("width", "100%");
        }
        wvContent.loadDataWithBaseURL(null, doc.html(), "text/html", "utf-8", null);
    }

    /**
     * Queues a GET for the contact page; both listeners hide the spinner first. The error listener
     * can call this method again, and each call builds and queues a new request.
     */
    private void makeJsonRequest() {
        String url = "https://portal.sample-health.example/api/v1/pages/contact";
        CustomRequest volleyRequest = new CustomRequest(Request.Method.GET, url, null, null, activity.getApplicationContext(), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                pbContent.setVisibility(View.GONE);
                String json = CustomRequest.parseToString(response);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    Log.d("res", jsonObject.toString());
                    // The body must have the shape {"page":{"content":"..."}}; a missing key or
                    // non-JSON text throws JSONException, which is only printed, leaving the
                    // WebView empty.
                    String content = jsonObject.getJSONObject("page").getString("content");
                    setUpContent(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pbContent.setVisibility(View.GONE);
                // On 403 the request is repeated only when the activity reports an updated token.
                // On 400 the timestamp is fetched in the background and the request is repeated
                // once. Any other failure is only logged.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.statusCode == 403) {
                    //authentication error
                    if (((MainAppActivity)activity).isUpdatedToken()){
                        // call again
                        makeJsonRequest();
                    }
                }else if (networkResponse != null && networkResponse.statusCode == 400 && !retried){
                    retried = true;
                    new GetTimestamp(activity.getApplicationContext()) {
                        @Override
                        protected void onPostExecute(Long timestamp) {
                            // GetTimestamp finishes asynchronously; isAdded() skips the repeat if
                            // the fragment has left its activity in the meantime, because the
                            // request and callbacks use the activity and views.
                            if (isAdded()) makeJsonRequest();
                        }
                    }.execute();
                }
                Log.d("error", error.toString());
            }
        });
        // 5000 ms timeout, one retry, backoff multiplier 1.0: Volley adds timeout × multiplier on
        // a retry, so the second attempt waits 5000 + 5000 = 10000 ms.
        RetryPolicy mRetryPolicy = new DefaultRetryPolicy(5000, 1, 1.0f);
        volleyRequest.setRetryPolicy(mRetryPolicy);
        volleyRequest.setShouldCache(false);
        // The tag groups this request and its repeats so onDestroy can cancel them all at once.
        AppController.getInstance().addToRequestQueue(volleyRequest, "contact");
    }

    @Override
    public void onResume() {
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
        // Cancelling first keeps a late response from loading into a destroyed WebView.
        AppController.getInstance().cancelPendingRequests("contact");
        if (wvContent != null) {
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
        // Restores the blue toolbar that onCreateView replaced with grey.
        HelperConfig.changeToolbarColor(activity.getApplicationContext(), ((MainAppActivity)activity).toolbar, R.color.toolbar_blue_dark);
    }
}
