/*
 * Shows a disclaimer page and records the user's agreement. With a network connection it requests
 * the page from the portal API, takes page.content from the JSON, wraps it in a styled HTML page
 * with full-width images and loads it into the WebView. Without a connection it loads a bundled
 * asset instead. A 400 error triggers one server-time sync and re-request. Tapping agree clears
 * the first-opening flag in LocalStore and moves on to the login screen.
 */
package com.torbevan.torbevan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.database.LocalStore;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.network.CustomRequest;
import com.torbevan.torbevan.network.GetTimestamp;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DisclaimerActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private WebView wvDisclaimer;
    private Button btnAgree;
    private Activity activity;
    private LocalStore localStore;
    /**
     * Network state is sampled once in onCreate. It decides between the remote page and the
     * bundled asset and is not checked again later.
     */
    private boolean conn;
    public ConnectionDetector connectionDetector;
    private ProgressBar pbContent;
    /**
     * Set before the first retry triggered by a 400 and never cleared, so a 400 leads to at most
     * one timestamp sync and re-request per screen instance.
     */
    private boolean retried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        FrameLayout container = (FrameLayout) findViewById(R.id.flActivityContainer);
        View inflatedLayout = getLayoutInflater().inflate(R.layout.disclaimer, null, false);
        container.addView(inflatedLayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        wvDisclaimer = (WebView) findViewById(R.id.wvDisclaimer);
        btnAgree = (Button) findViewById(R.id.btnAgree);
        pbContent = (ProgressBar) findViewById(R.id.pbContent);
        localStore = new LocalStore(getApplicationContext());
        activity = this;
        connectionDetector = new ConnectionDetector(activity.getApplicationContext());
        conn = connectionDetector.isNetworkAvailable();
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar !=null) {
            actionBar.setTitle(getResources().getString(R.string.menu_disclaimer));
        }
        // The UTF-8 default matches the charset passed to loadDataWithBaseURL in setUpContent.
        // Single-column layout keeps wide content within the view's width.
        wvDisclaimer.getSettings().setDefaultTextEncodingName("utf-8");
        wvDisclaimer.getSettings().setJavaScriptEnabled(true);
        wvDisclaimer.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wvDisclaimer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        wvDisclaimer.setVerticalScrollBarEnabled(false);
        // When online, the agree button appears after a fixed 1200 ms delay whether or not the
        // request has finished. The user can therefore agree before the text has loaded.
        if (conn) {
            makeJsonRequest();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    btnAgree.setVisibility(View.VISIBLE);
                }
            }, 1200L);

        } else {
            // Offline there is nothing to wait for, so the progress bar is hidden and the asset
            // page and button are shown at once.
            pbContent.setVisibility(View.GONE);
            wvDisclaimer.loadUrl("file:///android_asset/disclaimer.html");
            btnAgree.setVisibility(View.VISIBLE);
        }

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first-opening flag is cleared before leaving. finish() removes this screen,
                // so Back from the login screen does not return here.
                localStore.setFirstOpeningFalse();
                Intent intent = new Intent(getApplicationContext(), LoginMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

    }


    /**
     * Builds a full HTML page around a fragment of body markup, with a head that sets text and
     * heading colours. It then applies image and iframe sizing and loads the result into the
     * WebView.
     */
    private void setUpContent(String content) {
        String head = "<head>"
                + "<style>"
                + "body {color:#6f6f6f;}"
                + "h1, h2, h3, h4, h5 {color: #005095}"
                + "</style>"
                + "</head>";

        String text = "<html>" + head + "<body>" + content + "</body></html>";
        Document doc = Jsoup.parse(text, "https://portal.health-app.example/");
        Elements imgs = doc.select("img");
        for (Element img : imgs) {
            // Resolved against the portal, so absolute and root-relative sources stay valid.
            String imgSrc = img.absUrl("src");
            // Each image is stretched to the WebView's width with its margin removed, so large
            // images do not force horizontal scrolling.
            img.attr("style", "margin:0px");
            img.attr("width", "100%");
            img.attr("src", imgSrc);
        }
        // Iframes only get a full width. Their src is left unchanged.
        Elements iframes = doc.select("iframe");
        for (Element element : iframes) {
            element.attr("width", "100%");
        }

        // With a null base URL, relative links in the markup have nothing to resolve against. That
        // is why the image sources were made absolute above.
        wvDisclaimer.loadDataWithBaseURL(null, doc.html(), "text/html", "utf-8", null);

    }

    /**
     * Fetches the disclaimer with a GET. The listener expects a JSON body shaped like
     * {'page':{'content':'...'}} and passes content to setUpContent. The error listener calls this
     * method again for retries, and each call builds a fresh request.
     */
    private void makeJsonRequest() {
        String url = "https://portal.health-app.example/api/v1/pages/disclaimer";
        CustomRequest volleyRequest = new CustomRequest(Request.Method.GET, url, null, null,
                this,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // The progress bar is hidden before parsing. If the page or content key is
                        // missing, the exception is printed and nothing is loaded, so the WebView
                        // stays empty.
                        pbContent.setVisibility(View.GONE);
                        String jsonString = CustomRequest.parseToString(response);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            Log.d("res", jsonObject.toString());
                            String content = jsonObject.getJSONObject("page").getString("content");
                            setUpContent(content);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pbContent.setVisibility(View.GONE);
                        NetworkResponse response = error.networkResponse;
                        // A 403 re-sends the request only if the main screen's token update reports
                        // success. This screen comes on the first opening, before any sign-in, so it
                        // has no token to update and nothing more is shown.
                        if (response != null && response.statusCode == 403) {
                            // Refresh the access token, then retry the request
                            if(activity instanceof MainAppActivity && ((MainAppActivity)activity).isUpdatedToken()) {
                                makeJsonRequest();
                            }


                        }else if(response != null && response.statusCode == 400 && !retried) {
                            // Sync with the server time off the main thread, then retry the
                            // request once
                            retried = true;
                            // The returned timestamp is not read here. The isFinishing() check
                            // skips the retry once the screen has started closing.
                            new GetTimestamp(activity.getApplicationContext()) {
                                @Override
                                protected void onPostExecute(Long timestamp) {
                                    if (!isFinishing()) makeJsonRequest();
                                }
                            }.execute();
                        }
                        // Every error is logged, including those that lead to a retry.
                        Log.d("error", error.toString());

                    }
                });

        // Each attempt waits up to 5000 ms. Volley's default retry count and backoff multiplier
        // decide how many extra attempts are made and how the timeout grows between them.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        volleyRequest.setRetryPolicy(retryPolicy);
        // Caching is off, so every call, including retries, goes to the network instead of
        // returning a stored response.
        volleyRequest.setShouldCache(false);

        AppController.getInstance().addToRequestQueue(volleyRequest, "disclaimer");

    }
}
