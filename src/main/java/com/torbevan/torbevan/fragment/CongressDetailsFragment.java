/*
 * Displays one Congress received as the "congress" serializable argument: a Picasso-loaded image,
 * the title, an optional button that opens the link in a browser, and the description rendered as
 * HTML in a WebView. setUpContent wraps the description in a styled page, prefixes image sources
 * with the portal host and makes images and iframes full width. When offline, it switches the
 * WebView to prefer its cache. The WebView follows the fragment's pause, resume and destroy calls.
 */
package com.torbevan.torbevan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.ResizableImageView;
import com.torbevan.torbevan.model.Congress;
import com.squareup.picasso.Picasso;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * showing congress article details fragment
 */
public class CongressDetailsFragment extends Fragment {
    private ResizableImageView rivCongressImage;
    private WebView wvArticleContent;
    private Activity activity;
    private TextView txtCongressTitle;
    private Button btnLink;
    private Congress congress;
    private ConnectionDetector connectionDetector;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDetector = new ConnectionDetector(activity.getApplicationContext());
        // The argument must be supplied before the fragment is created, as CongressesListFragment
        // does on item click; with no arguments Bundle, getArguments() returns null and this line
        // throws.
        congress = (Congress) getArguments().getSerializable("congress");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.congress_details, container, false);
        rivCongressImage = (ResizableImageView) view.findViewById(R.id.rivCongressImage);
        wvArticleContent = (WebView) view.findViewById(R.id.wvArticleContent);
        txtCongressTitle = (TextView) view.findViewById(R.id.txtCongressTitle);
        btnLink = (Button) view.findViewById(R.id.btnLink);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no congress in the arguments, the inflated views are left empty.
        if (congress != null) {
            // The image is resized to 800x600 and centre-cropped, with the placeholder drawable
            // shown until it loads.
            Picasso.with(activity.getApplicationContext()).load(congress.getImageNormal()).resize(800, 600).centerCrop().placeholder(R.drawable.placeholder).into(rivCongressImage);
            txtCongressTitle.setText(congress.getTitle());
            // A null link hides the button; otherwise a click sends an ACTION_VIEW intent so the
            // system opens the URL.
            if(congress.getLink() != null) {
                btnLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(congress.getLink()));
                        startActivity(browserIntent);
                    }
                });
            } else {
                btnLink.setVisibility(View.GONE);
            }
            setUpContent(congress.getDescription());
        }
    }

    /**
     * wrapping article content in html format for showing in webview
     * @param content article content
     */
    private void setUpContent(String content) {

        String head1 = "<head><style>body {color:#6f6f6f;}h1, h2, h3, h4, h5 {color: #005095}</style></head>";

        String text = "<html>" + head1 + "<body>" + content + "</body></html>";

        Document doc = Jsoup.parse(text);
        // Zero body margin and padding let the content sit flush with the surrounding views.
        doc.body().attr("style", "margin:0;padding:0;");
        Elements imgs = doc.select("img");
        for (Element img : imgs) {
            String imgSrc = img.attr("src");
            img.attr("style", "margin:0px");
            img.attr("width", "100%");
            // Prepends the portal host to each source, so relative paths from the description
            // become fetchable URLs.
            String fullSrc = "https://portal.health-app.example/" + imgSrc;
            img.attr("src", fullSrc);
        }

        Elements iframes = doc.select("iframe");
        for (Element iframe : iframes) {
            iframe.attr("width", "100%");
        }

        WebSettings ws = wvArticleContent.getSettings();
        // Offline, the WebView is told to use cached resources such as images even when they are
        // stale, and to go to the network only if they are missing; online, the default cache mode
        // stays.
        if (!connectionDetector.isNetworkAvailable()) {
            ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        ws.setJavaScriptEnabled(true);
        ws.setDefaultTextEncodingName("utf-8");
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wvArticleContent.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent)); // transparent wv
        wvArticleContent.setVerticalScrollBarEnabled(false);
        // The page is loaded from the built string with no base URL, so only the full image URLs
        // above can resolve.
        wvArticleContent.loadDataWithBaseURL(null, doc.html(), "text/html", "utf-8", null);
    }

    @Override
    public void onResume() {
        wvArticleContent.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        wvArticleContent.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Nulling the field after destroy lets the null check skip a second destroy.
        if (wvArticleContent != null) {
            wvArticleContent.destroy();
            wvArticleContent = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        wvArticleContent.saveState(outState);
        super.onSaveInstanceState(outState);
    }
}
