/*
 * Shows one catalog product, chosen by the integer in the "product" argument, with its title,
 * lead, image or gallery, monograph and leaflet buttons and a list of downloadable files. With a
 * network connection the product is fetched from the server. Its files, images and both tables of
 * contents are then stored as JSON strings in the local database before the layout is filled.
 * Without a connection the stored row is read back, and those strings are parsed with Gson before
 * the same layout method runs. Tapping a file starts DownloadPdfService and shows a progress
 * dialog, which a local broadcast receiver hides before opening the PDF. The monograph and leaflet
 * buttons replace this fragment with ProductContentFragment.
 */
package com.torbevan.torbevan.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.adapter.GallerySliderAdapter;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.helper.ResizableImageView;
import com.torbevan.torbevan.helper.ViewPagerWrapper;
import com.torbevan.torbevan.model.ImageInterface;
import com.torbevan.torbevan.model.ImageProduct;
import com.torbevan.torbevan.model.ImagesProduct;
import com.torbevan.torbevan.model.Product;
import com.torbevan.torbevan.model.TocItem;
import com.torbevan.torbevan.network.APIResponse;
import com.torbevan.torbevan.network.RestClient;
import com.torbevan.torbevan.service.DownloadPdfService;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductDetailsFragment extends Fragment {

    /**
     * ButterKnife.bind in onCreateView fills these fields, and every id must exist in
     * product_details_main or binding fails.
     */
    @BindView(R.id.rlGalleryContainer)
    RelativeLayout rlGalleryContainer;

    @BindView(R.id.pagerGallery)
    ViewPagerWrapper vpGallery;

    @BindView(R.id.rivNewsImage)
    ResizableImageView rivNewsImage;

    @BindView(R.id.tvProductTitle)
    TextView tvProductTitle;

    @BindView(R.id.tvProductLead)
    TextView tvProductLead;

    @BindView(R.id.pbContent)
    ProgressBar pbContent;

    @BindView(R.id.llProductContainer)
    LinearLayout llProductContainer;

    @BindView(R.id.llDownloadSection)
    LinearLayout llDownloadSection;

    @BindView(R.id.llFilesContainer)
    LinearLayout llFilesContainer;

    @BindView(R.id.btnLeaflet)
    Button btnLeaflet;

    @BindView(R.id.btnMonograph)
    Button btnMonograph;


    /**
     * Read once in onCreate. The same id is used for the server request and for the offline
     * database lookup.
     */
    private int productId;

    // Detect internet connection
    private boolean conn;

    /**
     * Created in onActivityCreated, before any request is made.
     */
    private ConnectionDetector connectionDetector;

    /**
     * Both are set in onAttach. activity stays null if the host context is not an Activity, yet
     * later code uses it and casts it to MainAppActivity.
     */
    private Context context;
    private Activity activity;

    /**
     * A new dialog is created for each download. The receiver hides it, and onDestroy hides it
     * again.
     */
    private ProgressDialog progressDialog;

    /**
     * Shared instance from DatabaseHelper.getInstance. It caches products fetched online and
     * serves them offline.
     */
    private DatabaseHelper dbh;

    /**
     * Keeps the host so later callbacks can reach resources and the activity through these fields.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Requires a non-null arguments Bundle. getInt returns 0 when the "product" key is absent.
        productId = getArguments().getInt("product");

    }


    /**
     * Receives the result of a download started in downloadFile. It is registered in onViewCreated
     * and unregistered in onDestroyView.
     */
    private final BroadcastReceiver broadcastReceiverPdfDownload = new BroadcastReceiver() {

        // Once the action matches, the dialog is hidden whatever the result. An empty path means
        // there is no file to open.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the product download action is handled. This is the same string the receiver is
            // filtered on in onViewCreated.
            if (intent.getAction()
                    .equals("com.torbevan.torbevan.service.broadcast_action.DOWNLOAD_PDF_PRODUCT")) {
                // fetch the message from intent.
                String path = intent.getStringExtra("com.torbevan.torbevan.service.extra.PATH");

                // Hide progress dialog
                HelperConfig.hideProgressDialog(progressDialog);

                // IF FILE EXISTS
                if (path.length() != 0) {

                    // The viewer is chosen by the application/pdf type. With no such app
                    // installed, startActivity throws ActivityNotFoundException, which is turned
                    // into a long toast.
                    try {

                        // DISPLAY DOWNLOADED FILE TO USER

                        Intent intentUrl = new Intent(
                                Intent.ACTION_VIEW);
                        intentUrl.setDataAndType(
                                Uri.fromFile(new File(path)),
                                "application/pdf");
                        intentUrl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ProductDetailsFragment.this.startActivity(intentUrl);

                    } catch (ActivityNotFoundException e) {

                        Toast.makeText(
                                activity.getApplicationContext(),
                                activity.getApplicationContext()
                                        .getResources()
                                        .getString(
                                                R.string.error_missing_pdf_viewer),
                                Toast.LENGTH_LONG).show();
                    }

                }

            }

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager adds the returned view
        // itself. The fields must be bound before anything below touches them.
        final View view = inflater.inflate(R.layout.product_details_main, container, false);
        ButterKnife.bind(this, view);

        // Changing toolbar color for actionbar for specified section
        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbarHome2);

        ((MainAppActivity) activity).getCurrentColorId();

        ((MainAppActivity) activity).actionBar.setDisplayHomeAsUpEnabled(true);

        // Setting title on ActionBar specific to this section
        activity.setTitle(context.getResources().getString(R.string.menu_products));

        // Setting a listener makes the root view clickable, so taps on empty areas are consumed
        // here and do not pass to views behind it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }


    /**
     * Runs after the view exists, so either branch can fill the bound views.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Detecting internet connection
        connectionDetector = new ConnectionDetector(getActivity());

        dbh = DatabaseHelper.getInstance(context);

        // Check if the Internet connection or Wifi are present
        conn = connectionDetector.isNetworkAvailable();

        // IF INTERNET CONNECTION OR WI-FI ARE PRESENT
        if (conn) {

            // Take product detail object from server
            makeJsonRequest(productId);

        } else {

            // The anonymous TypeToken subclasses capture the generic list types, which a plain
            // class literal cannot express. This lets Gson build lists of File and TocItem.
            Gson gson = new Gson();
            Type type = new TypeToken<List<com.torbevan.torbevan.model.File>>() {}.getType();
            Type tocListType = new TypeToken<List<TocItem>>() {}.getType();


            // This path reads a row that makeJsonRequest stored earlier. Gson returns null for a
            // null JSON string, so an empty column leaves that part of the product null.
            Product product = dbh.fetchProductById(productId);
            ArrayList<com.torbevan.torbevan.model.File> files = gson.fromJson(product.getFilesJson(), type);
            ImagesProduct images = gson.fromJson(product.getImagesJson(), ImagesProduct.class);
            ArrayList<TocItem> monographToc = gson.fromJson(product.getMonographTocJson(), tocListType);
            ArrayList<TocItem> leafletToc = gson.fromJson(product.getLeafletTocJson(), tocListType);

            // The parsed values are put back on the product so setUpDetailsLayout sees the same
            // shape as a server response.
            product.setFiles(files);
            product.setImages(images);
            product.setMonographToc(monographToc);
            product.setLeafletToc(leafletToc);

            setUpDetailsLayout(product);

        }
    }

    /**
     * The filter uses the same action string the receiver checks, on the application-wide
     * LocalBroadcastManager. The registration is paired with the unregister in onDestroyView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // LocalBroadcastManager for receiving downloaded PDF
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(activity
                .getApplicationContext());
        bm.registerReceiver(broadcastReceiverPdfDownload, new IntentFilter(
                "com.torbevan.torbevan.service.broadcast_action.DOWNLOAD_PDF_PRODUCT"));
    }

    /**
     * Can be reached from the Retrofit callback after the fragment has left its activity. In that
     * case the isAdded check skips all view work.
     */
    private void setUpDetailsLayout(final Product product) {

        if(isAdded()) {
            // Hide progress bar
            pbContent.setVisibility(View.GONE);

            // Set title
            tvProductTitle.setText(product.getTitle());

            // Set lead, if lead is empty hide it
            String leadStr = product.getLead();
            // The lead is HTML and is rendered through Html.fromHtml. A null or empty lead hides
            // the view instead.
            if (leadStr != null && leadStr.length() != 0) {
                tvProductLead.setText(Html.fromHtml(leadStr));
            } else {
                tvProductLead.setVisibility(View.GONE);
            }

            // Images section
            if (product.getImages() != null) {

                // A non-empty gallery replaces the single image with the pager. Otherwise only the
                // main image URL is loaded.
                if (!product.getImages().getGallery().isEmpty()) {

                    ArrayList<ImageProduct> galleryList = product.getImages().getGallery();
                    // The gallery items are copied one by one into a list declared as
                    // ImageInterface, the element type handed to the adapter.
                    ArrayList<ImageInterface> listInterface = new ArrayList<ImageInterface>();
                    for (ImageProduct imageProduct : galleryList) {
                        listInterface.add(imageProduct);
                    }

                    // Hide image view
                    rivNewsImage.setVisibility(View.GONE);

                    // Show news gallery
                    rlGalleryContainer.setVisibility(View.VISIBLE);

                    // Pass content of product into pager view adapter
                    GallerySliderAdapter gallerySliderAdapter = new GallerySliderAdapter(getChildFragmentManager(), listInterface);
                    vpGallery.setAdapter(gallerySliderAdapter);
                    // The limit equals the number of images. For example, 4 images keep all 4
                    // pages alive, so swiping never rebuilds one.
                    vpGallery.setOffscreenPageLimit(galleryList.size());

                } else {

                    // Show image view
                    rivNewsImage.setVisibility(View.VISIBLE);

                    // Hide news gallery
                    rlGalleryContainer.setVisibility(View.GONE);

                    // The image is scaled to fill 800 by 600 and the overflow is cropped off. The
                    // placeholder shows until loading finishes.
                    Picasso.with(activity.getApplicationContext())
                            .load(product.getImages().getMain().getUrl())
                            .resize(800, 600)
                            .centerCrop()
                            .placeholder(R.drawable.placeholder)
                            .into(rivNewsImage);

                }

            } else {

                // With no images object at all, neither the single image nor the gallery is shown.
                rivNewsImage.setVisibility(View.GONE);
                rlGalleryContainer.setVisibility(View.GONE);

            }

            // Monograph
            if (product.getMonograph() != null && product.getMonograph().length() != 0) {

                // The button appears only for a non-empty monograph string. Type code 1 tells
                // ProductContentFragment to show the monograph.
                btnMonograph.setVisibility(View.VISIBLE);
                btnMonograph.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        redirectToContent(product, 1);
                    }
                });

            } else{
                btnMonograph.setVisibility(View.GONE);
            }

            // Leaflet
            if (product.getLeaflet() != null && product.getLeaflet().length() != 0) {

                // Same rule for the leaflet, which uses type code 2.
                btnLeaflet.setVisibility(View.VISIBLE);
                btnLeaflet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        redirectToContent(product, 2);
                    }
                });

            } else {

                btnLeaflet.setVisibility(View.GONE);

            }

            // Files list (downloadable)
            if (product.getFiles() != null && !product.getFiles().isEmpty()) {

                // Each file gets one inflated row, appended to llFilesContainer in list order.
                final ArrayList<com.torbevan.torbevan.model.File> files = product.getFiles();

                // Show section
                llDownloadSection.setVisibility(View.VISIBLE);

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                for (final com.torbevan.torbevan.model.File file : files) {

                    View viewItem = inflater.inflate(R.layout.product_file_item, null);

                    llFilesContainer.addView(viewItem);

                    TextView txtTitle = (TextView) viewItem.findViewById(R.id.txtFileName);

                    txtTitle.setText(file.getName());
                    // OR-ing keeps the existing paint flags and adds the underline.
                    txtTitle.setPaintFlags(txtTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    txtTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Each listener captures its own loop variable, so each row downloads
                            // its own file.
                            downloadFile(file);

                        }
                    });

                }

            }

            // Display products
            llProductContainer.setVisibility(View.VISIBLE);

            // All three being null is the case where the no-internet toast is shown, after the
            // rest of the layout has been filled.
            if (product.getImages() == null && product.getLeafletToc() == null && product.getMonographToc() == null) {

                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_internet_action), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * The request runs asynchronously through enqueue. On Android, Retrofit delivers both
     * callbacks on the main thread, so they may touch views directly.
     */
    private void makeJsonRequest(int productId){

        // Make call to server
        Call<APIResponse> productDetailsCall = new RestClient(true, context).service.getSingleCatalogProduct(productId);

        productDetailsCall.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {

                // isSuccessful accepts any 2xx code, but only exactly 200 is handled. For example,
                // a 204 just hides the progress bar.
                if (response.isSuccessful() && response.code() == 200) {
                    Log.d("res", response.body().toString());

                    Product product = response.body().getProduct();
                    Gson gsonParser = new Gson();

                    // The objects are serialized so the offline path in onActivityCreated can
                    // parse them back. The setters must run before insertOrUpdateProducts, or the
                    // stored row would lack these strings.
                    String filesJson = gsonParser.toJson(product.getFiles());
                    String imagesJson = gsonParser.toJson(product.getImages());
                    String leafletTocJson = gsonParser.toJson(product.getLeafletToc());
                    String monographTocJson = gsonParser.toJson(product.getMonographToc());

                    product.setFilesJson(filesJson);
                    product.setImagesJson(imagesJson);
                    product.setLeafletTocJson(leafletTocJson);
                    product.setMonographTocJson(monographTocJson);

                    dbh.insertOrUpdateProducts(product);

                    setUpDetailsLayout(product);
                } else{
                    pbContent.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                // On connectivity error
                pbContent.setVisibility(View.GONE);
                // UnknownHostException means the host name could not be resolved, and it gets the
                // network alert. Any other failure gets the server alert.
                if(t instanceof UnknownHostException) {
                    HelperConfig.showNetworkErrorAlert(context);
                } else {
                    HelperConfig.showServerErrorAlert(context);
                }
            }
        });
    }

    /**
     * The service receives the file object under "file" and the flag "file_product" set to true.
     * The dialog cannot be cancelled, so it stays up until the receiver or onDestroy hides it.
     */
    private void downloadFile(com.torbevan.torbevan.model.File file) {

        Intent downloadService = new Intent(activity.getApplicationContext(),
                DownloadPdfService.class);
        downloadService.putExtra("file", file);
        downloadService.putExtra("file_product", true);
        activity.startService(downloadService);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getResources().getString(R.string.pd_downloading));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }

    }

    /**
     * tocType comes from the callers: 1 for the monograph and 2 for the leaflet. The product goes
     * in as a Serializable argument. The transaction is added to the back stack so Back returns to
     * this fragment.
     */
    private void redirectToContent(Product product, int tocType){
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        ProductContentFragment fragment = new ProductContentFragment();
        Bundle args = new Bundle();
        args.putSerializable("product", product);
        args.putInt("toc_type", tocType);
        fragment.setArguments(args);


        fragmentTransaction.addToBackStack(fragment.getTag());
        fragmentTransaction.replace(R.id.flContentMain, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Hides a dialog that is still showing so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        HelperConfig.hideProgressDialog(progressDialog);
    }

    /**
     * Removes the receiver registered in onViewCreated. It also turns off the home-as-up arrow
     * that onCreateView enabled.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(activity
                .getApplicationContext());
        // Pairs with the registration in onViewCreated.
        bm.unregisterReceiver(broadcastReceiverPdfDownload);
        ( (MainAppActivity) activity).actionBar.setDisplayHomeAsUpEnabled(false);

    }
}
