package com.torbevan.torbevan.fragment;

import android.app.Activity;
import android.content.Intent;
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
import com.android.volley.VolleyError;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.activity.NoConnAct;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.model.Article;
import com.torbevan.torbevan.network.CustomRequest;
import com.torbevan.torbevan.network.GetTimestamp;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * fragment class which displays a notification article
 */
public class NotificationArticleFragment extends Fragment {

    private Activity activity;
    private TextView txtArticleTitle;
    private WebView wvArticleContent;
    private int pushNotificationId;
    private String notificationMessage;
    private ProgressBar pbArticle;
    private ConnectionDetector connectionDetector;
    private boolean conn;
    private boolean retried;

    public NotificationArticleFragment() {
    }

    /**
     * Method that is called when a fragment is first attached to an activity.
     * @param activity       the activity you have to attach the fragment
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Called to do initial creation of a fragment.
     * @param savedInstanceState    If the fragment is being re-created from a previous saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add items to the host's options menu.
        setHasOptionsMenu(true);

        connectionDetector = new ConnectionDetector(activity.getApplicationContext());

        // get the details of article to display from arguments
        Bundle arguments = getArguments();
        // getInt returns 0 when the key is missing, and the request then asks for notification 0.
        pushNotificationId = arguments.getInt("push_notification_id");
        notificationMessage = arguments.getString("message");
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * @param inflater              The LayoutInflater object that can be used to inflate any views in the fragment
     * @param container             This is the parent view that the fragment's UI should be attached to
     * @param savedInstanceState    If non-null, this fragment is being re-constructed from a previous saved state
     * @return                      Return the View for the fragment's UI, or null
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.article_details, container, false);

        txtArticleTitle = (TextView) v.findViewById(R.id.txtArticleTitle);
        wvArticleContent = (WebView) v.findViewById(R.id.wvArticleContent);
        pbArticle = (ProgressBar) v.findViewById(R.id.pbArticle);
        activity.setTitle(activity.getResources().getString(R.string.title_notification));
        return  v;
    }

    /**
     * Called when the fragment's activity has been created and this fragment's view hierarchy instantiated.
     * @param savedInstanceState    If the fragment is being re-created from a previous saved state
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // There is no cached fallback here. Offline, NoConnAct opens in a new task and the host
        // activity finishes.
        conn = connectionDetector.isNetworkAvailable();
        if (conn) {
            makeJsonRequest();
        } else {
            Intent intentNoConn = new Intent(activity.getApplicationContext(), NoConnAct.class);
            intentNoConn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intentNoConn);
            activity.finish();
        }
    }

    /**
     * Method that is used to set up the details layout
     * @param article   the article model
     */
    private void setUpDetailsLayout(Article article){
        txtArticleTitle.setText(article.getTitle());

        String style = "<head><style>body {color:#6f6f6f;}h1, h2, h3, h4, h5 {color: #005095}</style></head>";
        String finalContent = "<html>" + style + "<body>" + article.getContent()
                + "</body></html>";
        //parse html code to find img elements
        Document doc = Jsoup.parse(finalContent);
        // Removing the body margin lines the web content up with the native title.
        doc.body().attr("style","margin:0;padding:0;");
        //modify img elements to fetch image from server and modify its position and size
        Elements imgs = doc.select("img");
        for (Element img: imgs){
            String imgSrc = img.attr("src");
            img.attr("style", "margin:0px");
            img.attr("width", "100%");
            // Every src gets the portal root as a prefix, so images must use paths relative to it:
            // "img/b.png" becomes the root followed by "img/b.png".
            imgSrc = "https://portal.example/" + imgSrc;
            img.attr("src",imgSrc);
        }

        Elements iframes = doc.select("iframe");
        for (Element element : iframes) {
            // Only the width is stretched to fit the screen; the iframe height stays as given.
            element.attr("width","100%");
        }
        WebSettings webSettings = wvArticleContent.getSettings();
        if (!conn){
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wvArticleContent.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        wvArticleContent.setVerticalScrollBarEnabled(false);
        // With a null base URL, relative references are not resolved. That is why image sources
        // were made absolute above.
        wvArticleContent.loadDataWithBaseURL(null, doc.html(), "text/html", "utf-8", null);
    }

    /**
     * Method that is used to make the json request
     */
    private void makeJsonRequest(){
        // The notification id becomes the last path segment; for example, id 42 requests
        // ".../push-notifications/42".
        String url = "https://portal.example/api/v1/push-notifications/" + pushNotificationId;

        CustomRequest jobjRequest = new CustomRequest(Request.Method.GET, url, null,
                null, activity.getApplicationContext(), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse networkResponse) {
                // parse json
                String response = CustomRequest.parseToString(networkResponse);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.d("res", jsonObject.toString());
                    // The response needs a "push_notification" object with id, title and content.
                    // If any is missing, parsing throws, the progress bar is hidden and no content
                    // appears.
                    JSONObject jObjNotification = jsonObject.getJSONObject("push_notification");
                    int id = jObjNotification.getInt("id");
                    String title = jObjNotification.getString("title");
                    String content = jObjNotification.getString("content");

                    Article article = new Article(id, title, content);
                    pbArticle.setVisibility(View.GONE);
                    setUpDetailsLayout(article);
                } catch (JSONException e) {
                    e.printStackTrace();
                    pbArticle.setVisibility(View.GONE);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        pbArticle.setVisibility(View.GONE);

                        NetworkResponse networkResponse = volleyError.networkResponse;
                        // On 403 the request is repeated only when the token refresh reports
                        // success.
                        if (networkResponse != null && networkResponse.statusCode == 403){
                            boolean isUpdate = ((MainAppActivity)activity).isUpdatedToken();
                            if (isUpdate){
                                makeJsonRequest();
                            }
                        }else if (networkResponse != null && networkResponse.statusCode == 400 && !retried){
                            retried = true;
                            // On 400 the server timestamp is fetched in the background, then the
                            // request is repeated once.
                            new GetTimestamp(activity.getApplicationContext()) {
                                @Override
                                protected void onPostExecute(Long timestamp) {
                                    if (isAdded()) makeJsonRequest();
                                }
                            }.execute();
                        }
                        Log.d("error", volleyError.toString());
                    }
                });

        // With Volley's defaults of 1 retry and multiplier 1, the waits are 5000 ms and then 10000
        // ms.
        jobjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Skips Volley's cache, so each notification is fetched fresh from the server.
        jobjRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jobjRequest, "push_notification");
    }

    /**
     * Called when the Fragment is visible to the user
     */
    @Override
    public void onResume() {
        // Forwards the fragment's pause and resume to the WebView, so its processing stops while
        // the fragment is not resumed.
        wvArticleContent.onResume();
        super.onResume();
    }

    /**
     * Called when Fragment is no longer resumed
     */
    @Override
    public void onPause() {
        wvArticleContent.onPause();
        super.onPause();
    }

    /**
     * Called when the Fragment is no longer in use
     */
    @Override
    public void onDestroy() {
        AppController.getInstance().cancelPendingRequests("push_notification");
        // destroy() frees the WebView, and clearing the field afterwards stops it being destroyed
        // a second time.
        if (wvArticleContent != null) {
            wvArticleContent.destroy();
            wvArticleContent = null;
        }
        super.onDestroy();
    }

    /**
     * Called to ask the webview to write out its state into a Bundle
     * @param outState  the bundle in which state will be saved
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView's history is written into the same bundle as the fragment's own state.
        wvArticleContent.saveState(outState);
        super.onSaveInstanceState(outState);
    }
}
