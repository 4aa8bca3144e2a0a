package com.torbevan.torbevan.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.helper.ResizableImageView;
import com.torbevan.torbevan.model.NewsArticle;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Class which describes the fragment behavior of the news details
 */
public class NewsDetailsFragment extends Fragment {

    /**
     * Set only when the attached context is an Activity. Later methods cast it to MainAppActivity,
     * so this fragment must be hosted by MainAppActivity.
     */
    private Activity activity;
    private Context context;
    private ConnectionDetector connectionDetector;
    private NewsArticle article;
    private ResizableImageView rivNewsImage;
    private WebView wvArticleContent;
    private TextView txtNewsTitle, txtNewsDate;

    /**
     * Method that is called when a fragment is first attached to its activity.
     * @param context       the activity you have to attach the fragment
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof Activity){
            activity = (Activity) context;
        }
    }

    /**
     * Called to do initial creation of a fragment.
     * @param savedInstanceState    If the fragment is being re-created from a previous saved state
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run at this point, so activity is set.
        connectionDetector = new ConnectionDetector(activity.getApplicationContext());

        // get the details of article to display from arguments
        Bundle arguments = getArguments();
        // Expects the NewsArticle under the "news" key, which is how NewsListFragment passes it.
        // If the key is missing, article stays null and onActivityCreated leaves every view
        // unfilled.
        article = (NewsArticle) arguments.getSerializable("news");
    }

    /*
     * Called to have the fragment instantiate its user interface view.
     * @param inflater              The LayoutInflater object that can be used to inflate any views in the fragment
     * @param container             This is the parent view that the fragment's UI should be attached to
     * @param savedInstanceState    If non-null, this fragment is being re-constructed from a previous saved state
     * @return View                 Return the View for the fragment's UI, or null
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.news_details, container, false);

        rivNewsImage = (ResizableImageView) view.findViewById(R.id.rivNewsImage);
        wvArticleContent = (WebView) view.findViewById(R.id.wvArticleContent);
        txtNewsTitle = (TextView) view.findViewById(R.id.txtNewsTitle);
        txtNewsDate = (TextView) view.findViewById(R.id.txtNewsDate);

        // The toolbar turns dark blue while details are shown. onDestroyView turns it back to
        // toolbarHome3, the colour the list uses, and hides the up arrow again.
        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbar_blue_dark);

        ((MainAppActivity) activity).getCurrentColorId();
        ((MainAppActivity) activity).actionBar.setDisplayHomeAsUpEnabled(true);
        activity.setTitle(activity.getResources().getString(R.string.menu_news));

        return view;
    }

    /**
     * Called when the fragment's activity has been created and this fragment's view hierarchy instantiated.
     * @param savedInstanceState    If the fragment is being re-created from a previous saved state
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (article != null) {
            // The image is scaled to 800x600 and centre-cropped, so any source fills that 4:3 box.
            // The placeholder shows until loading finishes.
            Picasso.with(activity.getApplicationContext()).load(article.getImageNormal())
                    .resize(800, 600).centerCrop().placeholder(R.drawable.placeholder).into(rivNewsImage);
            txtNewsTitle.setText(article.getTitle());

            // Turns a created_at string in "yyyy-MM-dd HH:mm:ss" form into "dd/MM/yyyy", so
            // "yyyy-MM-dd 14:20:00" keeps only the day, month and year. The fixed locale keeps
            // parsing the same on every device.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            final SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            Date date;
            try {
                date = formatter.parse(article.getCreatedAt());
                txtNewsDate.setText(displayFormat.format(date));
            } catch (ParseException e) {
                // If the date cannot be parsed, the date view keeps its layout text, and the
                // content is still loaded below.
                e.printStackTrace();
            }
            setUpContent(article.getContent());
        }
    }

    /**
     * Method that is used to set up WebView
     * @param articleContent    the content of the article
     */
    private void setUpContent(String articleContent){
        // The inline style greys the body text and colours h1 to h5 blue, so the article matches
        // the app colours.
        String style = "<head><style>body {color:#6f6f6f;}h1, h2, h3, h4, h5 {color: #005095}</style></head>";
        String finalContent = "<html>" + style + "<body>" + articleContent
                + "</body></html>";
        //parse html code to find img elements
        Document doc = Jsoup.parse(finalContent);
        // Removing the body margin lines the web content up with the native title and image above
        // it.
        doc.body().attr("style","margin:0;padding:0;");
        //modify img elements to fetch image from server and modify its position and size
        Elements imgs = doc.select("img");
        for (Element img: imgs){
            String imgSrc = img.attr("src");
            img.attr("style", "margin:0px");
            img.attr("width", "100%");
            // Every src gets the portal root as a prefix, so article images must use paths
            // relative to it: "uploads/a.jpg" becomes the root followed by "uploads/a.jpg".
            imgSrc = "https://portal.example/" + imgSrc;
            img.attr("src",imgSrc);
        }

        Elements iframes = doc.select("iframe");
        for (Element element : iframes) {
            // Only the width is stretched to fit the screen; the iframe height stays as the
            // content gave it.
            element.attr("width","100%");
        }
        WebSettings webSettings = wvArticleContent.getSettings();
        // When offline, the WebView uses cached resources first and falls back to the network.
        if (!connectionDetector.isNetworkAvailable()){
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wvArticleContent.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        wvArticleContent.setVerticalScrollBarEnabled(false);
        // With a null base URL, relative references are not resolved against the server. That is
        // why image sources were made absolute above.
        wvArticleContent.loadDataWithBaseURL(null, doc.html(), "text/html", "utf-8", null);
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

    /**
     * Called when the view previously created by onCreateView has been detached from the fragment
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HelperConfig.changeToolbarColor(activity.getApplicationContext(), ((MainAppActivity) activity).toolbar,
                R.color.toolbarHome3);
        ((MainAppActivity) activity).actionBar.setDisplayHomeAsUpEnabled(false);
    }
}
