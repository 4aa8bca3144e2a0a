/*
 * Shows one product's monograph or leaflet, first as a nested, tappable table of contents and
 * then, after a title is tapped, as the whole document's HTML in a WebView scrolled to that
 * section. The arguments supply the product and the starting document type in onCreate,
 * ButterKnife binds the views in onCreateView, and onActivityCreated fetches the inflater before
 * setUpInit builds the first list, because row building needs it. selectedTocType decides which
 * document's text the WebView loads, and isFirstTimeClosed records whether the list or the WebView
 * is showing. The close menu item uses that flag either to leave the screen or to return from the
 * WebView to the list.
 */
package com.torbevan.torbevan.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.model.Product;
import com.torbevan.torbevan.model.TocItem;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ProductContentFragment extends Fragment {
    
    /**
     * Set only when the attached context is an Activity; later code also casts it to
     * MainAppActivity for the toolbar.
     */
    private Activity activity;
    private Context context;
    
    @BindView(R.id.svContents)
    ScrollView svContents;
    @BindView(R.id.llTocContentContainer)
    LinearLayout llTocContentContainer;
    @BindView(R.id.wvProductToc)
    WebView wvProductToc;
    @BindView(R.id.btnLeaflet)
    Button btnLeaflet;
    @BindView(R.id.btnMonograph)
    Button btnMonograph;
    
    @BindColor(R.color.transparent)
    int transparentColor;
    
    /**
     * Read from the "product" argument; both buttons, both TOC lists and both HTML texts come from
     * it.
     */
    private Product product;
    // 1 = monograph, 2 = leaflet
    private int selectedTocType;
    
    /**
     * True while the TOC list is showing and false while the WebView is showing; the close menu
     * item branches on it.
     */
    private boolean isFirstTimeClosed = true;
    
    /**
     * Assigned in onActivityCreated and used to inflate every TOC row.
     */
    private LayoutInflater inflater;
    
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        
        if (context instanceof Activity)
            activity = (Activity) context;
        
        
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // getArguments() must be non-null here. A missing "toc_type" reads as 0, which setUpInit
        // treats as the leaflet because only 1 selects the monograph.
        product = (Product) getArguments().getSerializable("product");
        selectedTocType = getArguments().getInt("toc_type");
        
        // Needed so onCreateOptionsMenu adds the close item.
        setHasOptionsMenu(true);
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.product_details_toc, container, false);
        
        // Fills the annotated view fields and transparentColor; setUpInit relies on them.
        ButterKnife.bind(this, view);
        
        activity.setTitle(context.getResources().getString(R.string.menu_products));
        
        // The toolbar color set here is changed again to a different color in onDestroyView.
        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbarHome2);
        ((MainAppActivity) activity).getCurrentColorId();
        
        return view;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Must be set before setUpInit, because setUpContentLayout inflates rows with it.
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        
        setUpInit();
        
    }
    
    private void setUpInit() {
        
        // A button shows only when its document text is non-null and non-empty. Its click sets
        // selectedTocType, so a later tap on a title loads the matching document in the WebView.
        if (product.getMonograph() != null && product.getMonograph().length() != 0) {
            btnMonograph.setVisibility(View.VISIBLE);
            btnMonograph.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnMonograph.setSelected(true);
                    btnLeaflet.setSelected(false);
                    selectedTocType = 1;
                    setUpContentLayout(product.getMonographToc());
                }
            });
        } else {
            
            btnMonograph.setVisibility(View.GONE);
            
        }
        
        if (product.getLeaflet() != null && product.getLeaflet().length() != 0) {
            btnLeaflet.setVisibility(View.VISIBLE);
            btnLeaflet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnMonograph.setSelected(false);
                    btnLeaflet.setSelected(true);
                    selectedTocType = 2;
                    setUpContentLayout(product.getLeafletToc());
                }
            });
        } else {
            btnLeaflet.setVisibility(View.GONE);
        }
        
        // Picks the starting list: 1 means monograph and any other value means leaflet. If that
        // TOC is null or empty, neither button is selected and no rows are built. For example,
        // toc_type 2 with an empty leaflet TOC leaves the container blank even when a monograph
        // exists.
        if (selectedTocType == 1) {
            if (product.getMonographToc() != null && !product.getMonographToc().isEmpty()) {
                btnMonograph.setSelected(true);
                btnLeaflet.setSelected(false);
                setUpContentLayout(product.getMonographToc());
            }
        } else {
            if (product.getLeafletToc() != null && !product.getLeafletToc().isEmpty()) {
                btnMonograph.setSelected(false);
                btnLeaflet.setSelected(true);
                setUpContentLayout(product.getLeafletToc());
            }
        }
    }
    
    /**
     * Switches to list mode and rebuilds the first-level rows, with their nested children, from
     * tocList.
     */
    private void setUpContentLayout(ArrayList<TocItem> tocList) {
        
        wvProductToc.setVisibility(View.GONE);
        llTocContentContainer.setVisibility(View.VISIBLE);
        isFirstTimeClosed = true;
        
        // Clears old rows so switching between monograph and leaflet replaces the list rather than
        // appending to it.
        llTocContentContainer.removeAllViews();
        
        LinearLayout.LayoutParams lParamsMain = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // A document without a table of contents leaves the list empty.
        if (tocList == null)
            return;
        
        for (TocItem tocItem : tocList) {
            
            // Entries with an empty title are skipped together with all their children.
            if (tocItem.getTitle().length() == 0)
                continue;
            
            // Inflated without a parent so that the match-parent/wrap-content params are applied
            // when the row is added.
            View viewItem = inflater.inflate(R.layout.toc_item_first_level, null);
            llTocContentContainer.addView(viewItem, lParamsMain);
            
            TextView txtTitle = (TextView) viewItem.findViewById(R.id.txtTocTitleFirst);
            LinearLayout llTocChildrenContainer = (LinearLayout) viewItem.findViewById(R.id.llTocChildrenContainer);
            
            txtTitle.setText(tocItem.getTitle().trim());
            
            // The item id is captured for the click handler and later used as a DOM element id in
            // the loaded HTML.
            final String itemHash = tocItem.getId();
            txtTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setUpContentDescription(itemHash);
                }
            });
            
            ArrayList<TocItem> tocChildren = tocItem.getChildren();
            
            if (tocChildren != null && !tocChildren.isEmpty()) {
                setUpTocChildrenLayout(tocChildren, llTocChildrenContainer);
            } else {
                llTocChildrenContainer.setVisibility(View.GONE);
            }
            
        }
        
    }
    
    /**
     * Adds child rows to container, recursing into each child's own sub-container, so the list
     * nests as deep as the TocItem tree does.
     */
    private void setUpTocChildrenLayout(ArrayList<TocItem> tocChildren, LinearLayout container) {
        
        
        for (TocItem tocItem : tocChildren) {
            
            if (tocItem.getTitle().length() == 0)
                continue;
            
            int level = tocItem.getLevel();
            
            // Indentation grows with the item's level: level 2 gives 40dp of left padding and 4dp
            // on the other sides.
            int paddingLeftDp = HelperConfig.getPixelsFromDp(context, 20) * level;
            int padding = HelperConfig.getPixelsFromDp(context, 4);
            
            View viewItem = inflater.inflate(R.layout.toc_item_child, null);
            container.addView(viewItem);
            
            TextView txtTitle = (TextView) viewItem.findViewById(R.id.txtTocTitleChild);
            txtTitle.setPadding(paddingLeftDp, padding, padding, padding);
            
            LinearLayout llTocChildrenContainer = (LinearLayout) viewItem.findViewById(R.id.llTocChildrenContainerSub);
            
            txtTitle.setText(tocItem.getTitle().trim());
            
            final String itemHash = tocItem.getId();
            txtTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setUpContentDescription(itemHash);
                }
            });
            
            ArrayList<TocItem> nestedChildren = tocItem.getChildren();
            
            if (nestedChildren != null && !nestedChildren.isEmpty()) {
                setUpTocChildrenLayout(nestedChildren, llTocChildrenContainer);
            } else {
                // Leaf rows hide their empty sub-container.
                llTocChildrenContainer.setVisibility(View.GONE);
            }
            
            
        }
        
    }
    
    /**
     * Switches to WebView mode and loads the full text of the currently selected document, then
     * scrolls to the element whose id is hash.
     */
    private void setUpContentDescription(final String hash) {
        
        llTocContentContainer.setVisibility(View.GONE);
        wvProductToc.setVisibility(View.VISIBLE);
        
        // Marks WebView mode so the next close returns to the list instead of leaving the screen.
        isFirstTimeClosed = false;
        
        String content;
        if (selectedTocType == 1) {
            content = product.getMonograph();
        } else {
            content = product.getLeaflet();
        }
        
        wvProductToc.getSettings().setDefaultTextEncodingName("utf-8");
        // JavaScript is needed for the javascript: URL that scrolls to the section.
        wvProductToc.getSettings().setJavaScriptEnabled(true);
        wvProductToc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wvProductToc.setBackgroundColor(transparentColor);
        wvProductToc.setVerticalScrollBarEnabled(false);
        
        Document doc = Jsoup.parse(content);
        
        // image sources are relative to the portal, make them absolute and fit them to the width
        Elements imgs = doc.select("img");
        // Each image gets zero margin and full width so it fits the screen, and its src is
        // rewritten onto the fixed prefix.
        for (Element img : imgs) {
            String imgSrc = img.attr("src");
            img.attr("style", "margin:0px");
            img.attr("width", "100%");
            
            String fullSrc = "https://portal.example/" + imgSrc;
            img.attr("src", fullSrc);
        }
        
        // Iframes are stretched to full width in the same way as images.
        Elements iframes = doc.select("iframe");
        for (Element element : iframes) {
            element.attr("width", "100%");
        }
        
        // Loads the rewritten HTML from a string with no base URL.
        wvProductToc.loadDataWithBaseURL(null, doc.html(), "text/html", "utf-8", null);
        
        // once loaded, jump to the selected section
        wvProductToc.setWebViewClient(new WebViewClient() {
            // Each call installs a new client, so only the hash captured by the latest tap is
            // scrolled to.
            @Override
            public void onPageFinished(WebView view, String url) {
                // The id is escaped because it is placed inside a single-quoted JavaScript string.
                wvProductToc.loadUrl("javascript:document.getElementById('" + escapeJsString(hash) + "').scrollIntoView()");
            }
        });
        
    }
    
    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJsString(String value) {
        // Null becomes the text null, which inside the quotes looks up an element with id "null".
        if (value == null)
            return "null";
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. For example, a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the close item whose handling is in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_close, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // In list mode, close acts like Back and leaves the screen. In WebView mode, it shows the
        // list again, scrolls it to the top and returns to list mode.
        if (item.getItemId() == R.id.menuClose) {
            
            if (isFirstTimeClosed) {
                activity.onBackPressed();
            } else {
                llTocContentContainer.setVisibility(View.VISIBLE);
                wvProductToc.setVisibility(View.GONE);
                svContents.fullScroll(ScrollView.FOCUS_UP);
                
                isFirstTimeClosed = true;
            }
            
        }
        
        // The superclass result is returned even when the close item has been handled here.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the toolbar to the color used outside this screen; activity must still be a
        // MainAppActivity at this point.
        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbar_blue_dark);
    }
}
