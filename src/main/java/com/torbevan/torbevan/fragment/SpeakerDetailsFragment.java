/*
 * Shows a speaker's photo, name, position, location and HTML description. onAttach keeps the host
 * context, and onCreate reads the speaker argument and builds a connectivity helper. onCreateView
 * binds the views and sets the title and toolbar. onActivityCreated fills the views and hands the
 * description to setUpContent, which wraps it in styled HTML, rewrites images and iframes with
 * Jsoup and loads the result into the WebView. The WebView is paused, resumed, saved and destroyed
 * along with the fragment.
 */
package com.torbevan.torbevan.fragment;

import android.annotation.SuppressLint;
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
import com.torbevan.torbevan.model.Speaker;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shows one Speaker passed in the "speaker" argument, over the speakers list. The toolbar is tinted
 * light blue while this view exists and stays so for the list when the view is destroyed.
 */
public class SpeakerDetailsFragment extends Fragment {

    private WebView wvContent;
    private TextView txtSpeakerName, txtSpeakerPosition, txtSpeakerLocation;
    private CircleImageView ivSpeaker;
    private Speaker speaker;
    private Context context;
    /**
     * Set only when the attached context is an Activity; onCreate, onCreateView and the later
     * callbacks use it without a check, so the host must be an Activity.
     */
    private Activity activity;
    private ConnectionDetector connectionDetector;

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        context = c;
        if (c instanceof Activity)
            activity = (Activity) c;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so activity is already assigned here.
        connectionDetector = new ConnectionDetector(activity.getApplicationContext());
        // The caller must set arguments: a missing Bundle throws here, while a missing "speaker"
        // entry leaves speaker null.
        speaker = (Speaker) getArguments().getSerializable("speaker");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.speaker_details, container, false);
        wvContent = (WebView) v.findViewById(R.id.wvArticleContent);
        txtSpeakerName = (TextView) v.findViewById(R.id.tvSpeakerName);
        txtSpeakerLocation = (TextView) v.findViewById(R.id.txtSpeakerLocation);
        txtSpeakerPosition = (TextView) v.findViewById(R.id.txtSpeakerPosition);
        ivSpeaker = (CircleImageView) v.findViewById(R.id.ivSpeaker);
        // The speaker's full name becomes the title until onDestroyView puts the speakers-list
        // title back.
        activity.setTitle(speaker.getFullName());
        // The host must be a MainAppActivity for these casts.
        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar,
                R.color.toolbar_blue_light);
        ((MainAppActivity) activity).getCurrentColorId();
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so every view field is bound; a null speaker leaves the
        // inflated layout as it is.
        if(speaker != null){
            Picasso.with(activity.getApplicationContext()).load(speaker.getImageNormal())
                    .into(ivSpeaker);
            txtSpeakerName.setText(speaker.getFullName());
            // Location is shown only when both parts exist, e.g. city "Oslo" and country "Norway"
            // give "Oslo, Norway"; with either one missing, the layout's own text stays.
            if(speaker.getCity() != null && speaker.getCountry() != null){
                String location = speaker.getCity() + ", " + speaker.getCountry();
                txtSpeakerLocation.setText(location);
            }
            if(speaker.getPosition() != null){
                txtSpeakerPosition.setText(speaker.getPosition());
            }
            setUpContent(speaker.getDescription());
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpContent(String body_string) {
        // Inline stylesheet: body text in gray and h1 to h5 in blue. body_string is inserted
        // unescaped, so its own markup is rendered.
        String head1 = "<head>" +
                "<style>" +
                "body {" +
                "color:#6f6f6f;" +
                "}" +
                "h1, h2, h3, h4, h5 {" +
                "color: #005095" +
                "}" +
                "</style>" +
                "</head>";
        String finalContent = "<html>" + head1 + "<body>" + body_string + "</body></html>";
        // Jsoup.parse normalises the concatenated string into a full document, so body() and
        // select() work even when the description has no html or body tags.
        Document doc = Jsoup.parse(finalContent);
        doc.body().attr("style", "margin:0;padding:0;");
        Elements elements = doc.select("img");
        for (Element element : elements) {
            String imgSrc = element.attr("src");
            element.attr("style", "margin:0px");
            element.attr("width", "100%");
            // Every src gets the portal address prefixed, e.g. "uploads/a.jpg" becomes that
            // address followed by "uploads/a.jpg". This is needed because loadDataWithBaseURL
            // below gets a null base URL. Each image is also stretched to full width with no
            // margin.
            String src = "https://portal.events-app.example/" + imgSrc;
            element.attr("src", src);
        }
        Elements iframes = doc.select("iframe");
        for (Element iframe : iframes) {
            // Embedded frames are stretched to the WebView's width, like the images.
            iframe.attr("width", "100%");
        }
        WebSettings webSettings = wvContent.getSettings();
        // When offline, cached resources are used even if stale, falling back to the network; when
        // online, the default cache mode stays.
        if (!connectionDetector.isNetworkAvailable()) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // SINGLE_COLUMN reflows the content to the view's width.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // A transparent background lets the fragment's layout show behind the HTML.
        wvContent.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        wvContent.setVerticalScrollBarEnabled(false);
        // doc.html() serialises the rewritten document, including the head styles, and passes it
        // as data rather than as a URL.
        wvContent.loadDataWithBaseURL(null, doc.html(), "text/html", "utf-8", null);
    }

    @Override
    public void onResume() {
        // Lets the WebView resume the processing that onPause suspended.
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
        // The WebView is destroyed once and the field is nulled, so a repeated call skips it.
        if (wvContent != null) {
            wvContent.destroy();
            wvContent = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView's navigation state into the fragment's saved state before the
        // superclass saves its own.
        wvContent.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Gives the speakers list underneath its light toolbar and title back.
        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar,
                R.color.toolbar_blue_light);
        activity.setTitle(activity.getResources().getString(R.string.button_speakers));
    }

}
