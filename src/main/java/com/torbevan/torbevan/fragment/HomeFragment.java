/*
 * Runs the home screen: a banner slider loaded over the network, a tabbed ViewPager whose page
 * selection recolors the tabs and toolbar, and a photo button shown only on the second page. The
 * button opens a choice dialog, asks for camera and storage permission, then starts either the
 * camera (request 1) or a content picker (request 2). onActivityResult decodes the chosen image,
 * resizes, rotates, saves and base64-encodes it, and posts it as a product search; the first
 * recognized product opens ProductDetailsFragment on top of this one. context and activity come
 * from onAttach and every later step uses them, while the view fields are usable only after
 * onCreateView binds them.
 */
package com.torbevan.torbevan.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Transformers.BaseTransformer;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.activity.MedinfoActivity;
import com.torbevan.torbevan.adapter.HomeTabsAdapter;
import com.torbevan.torbevan.custom.HomePageSlider;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.ExifUtil;
import com.torbevan.torbevan.helper.FileUtils;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.model.Banner;
import com.torbevan.torbevan.model.ImageUploadProduct;
import com.torbevan.torbevan.model.RecognizedProduct;
import com.torbevan.torbevan.network.APIResponse;
import com.torbevan.torbevan.network.HomeSliderView;
import com.torbevan.torbevan.network.RestClient;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Set as the click listener of every slide built in setUpSliderLayout, so onSliderClick receives
 * each banner tap.
 */
public class HomeFragment extends Fragment implements BaseSliderView.OnSliderClickListener {

    /**
     * Filled by ButterKnife.bind in onCreateView; every view field through rlSliderContainer is
     * null before that call.
     */
    @BindView(R.id.tlHome)
    TabLayout tabLayout;
    @BindView(R.id.vpHomeTabs)
    ViewPager vpHomeTabs;
    @BindView(R.id.slider)
    HomePageSlider slider;
    @BindView(R.id.indicators)
    PagerIndicator customIndicator;
    @BindView(R.id.pbHomeSlider)
    ProgressBar pbHomeSlider;
    @BindView(R.id.fabSelectPhoto)
    FloatingActionButton fabSelectPhoto;
    @BindView(R.id.rlFabContainer)
    RelativeLayout rlFabContainer;
    @BindView(R.id.rlSliderContainer)
    RelativeLayout rlSliderContainer;
    /**
     * Read once at bind time. onPageSelected picks tabText and tabIndicator values by page index,
     * and tabTextInactive is the unselected text color on every page.
     */
    @BindColor(R.color.tabTextInactive)
    int tabTextInactive;
    @BindColor(R.color.tabText1)
    int tabText1;
    @BindColor(R.color.tabText2)
    int tabText2;
    @BindColor(R.color.tabText3)
    int tabText3;

    @BindColor(R.color.tabIndicator1)
    int tabIndicator1;
    @BindColor(R.color.tabIndicator2)
    int tabIndicator2;
    @BindColor(R.color.tabIndicator3)
    int tabIndicator3;

    @BindColor(R.color.toolbarHome1)
    int toolbarHome1;
    @BindColor(R.color.toolbarHome2)
    int toolbarHome2;
    @BindColor(R.color.toolbarHome3)
    int toolbarHome3;

    /**
     * Both set in onAttach; activity stays null if the host context is not an Activity, and the
     * MainAppActivity casts below depend on it being one.
     */
    private Context context;
    private Activity activity;
    /**
     * Shared by searchProductByPhoto and the pause and destroy hooks, so the dialog of a pending
     * search can be dismissed when the screen leaves.
     */
    private ProgressDialog progressDialog;

    private ConnectionDetector connectionDetector;
    /**
     * Checked in onCreate and again on every onResume; only the onResume result decides whether
     * banners load.
     */
    private boolean conn;

    /**
     * Replaced by each successful banner response and read by setUpSliderLayout.
     */
    private ArrayList<Banner> banners;

    /**
     * The system recreates fragments through a public no-argument constructor.
     */
    public HomeFragment() {
    }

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
        // context is already set because onAttach always runs before onCreate.
        connectionDetector = new ConnectionDetector(context);
        conn = connectionDetector.isNetworkAvailable();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Binding must come before any use of the annotated fields; onActivityCreated runs after
        // this and depends on it.
        ButterKnife.bind(this, view);
        ((MainAppActivity) activity).setAppBarVisibility(true);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragment manager scopes the tab pages to this fragment rather than to the
        // activity.
        vpHomeTabs.setAdapter(new HomeTabsAdapter(getChildFragmentManager(), context));
        tabLayout.setupWithViewPager(vpHomeTabs);
        // Page 0's colors are applied here because the listener added below is not called for the
        // page shown first.
        tabLayout.setTabTextColors(tabTextInactive, tabText1);
        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbarHome1);
        // A limit of 3 keeps up to three pages on each side of the current one alive, so indices 0
        // to 2 handled below all stay built while swiping.
        vpHomeTabs.setOffscreenPageLimit(3);

        vpHomeTabs.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only page 1 shows the photo button and its container; pages 0 and 2 hide both,
                // and any other index changes nothing.
                switch (position) {
                    case 0:
                        tabLayout.setTabTextColors(tabTextInactive, tabText1);
                        tabLayout.setSelectedTabIndicatorColor(tabIndicator1);
                        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbarHome1);
                        rlFabContainer.setVisibility(View.GONE);
                        fabSelectPhoto.setVisibility(View.GONE);
                        break;
                    case 1:
                        tabLayout.setTabTextColors(tabTextInactive, tabText2);
                        tabLayout.setSelectedTabIndicatorColor(tabIndicator2);
                        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbarHome2);
                        rlFabContainer.setVisibility(View.VISIBLE);
                        fabSelectPhoto.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tabLayout.setTabTextColors(tabTextInactive, tabText3);
                        tabLayout.setSelectedTabIndicatorColor(tabIndicator3);
                        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbarHome3);
                        rlFabContainer.setVisibility(View.GONE);
                        fabSelectPhoto.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        fabSelectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectPhotoDialog();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh check on each resume means coming back online reloads banners and going offline
        // hides the slider area.
        connectionDetector = new ConnectionDetector(context);
        conn = connectionDetector.isNetworkAvailable();

        if (conn) {
            // Banners are fetched again on every resume, not only the first.
            getBannersRequest();
            rlSliderContainer.setVisibility(View.VISIBLE);
        } else {
            rlSliderContainer.setVisibility(View.GONE);
        }
    }

    private void setUpSliderLayout() {

        // A null or empty list leaves the slider's current slides untouched.
        if (banners != null && !banners.isEmpty()) {
            // Old slides are cleared first so a refetch on resume does not add duplicates.
            slider.removeAllSliders();
            for (Banner item : banners) {
                HomeSliderView homeSliderView = new HomeSliderView(context);
                homeSliderView
                        .description(item.getTitle())
                        .image(item.getImageNormal())
                        .setScaleType(BaseSliderView.ScaleType.Fit)
                        .setOnSliderClickListener(this);

                // The bundle must exist before the banner is stored in it; onSliderClick reads it
                // back under the same "banner" key.
                homeSliderView.bundle(new Bundle());

                homeSliderView.getBundle()
                        .putSerializable("banner", item);
                slider.addSlider(homeSliderView);
            }

            slider.setPresetIndicator(SliderLayout.PresetIndicators.Right_Bottom);
            // With cycling on, each slide stays 8000 ms.
            slider.setDuration(8000);

            // For example, 3 banners start auto-cycling with the default transformer, while
            // exactly 1 banner takes the else branch.
            if (banners.size() > 1) {
                slider.startAutoCycle();
                slider.setPresetTransformer(SliderLayout.Transformer.Default);
            } else {
                // A single banner: no cycling and no page transition
                slider.stopAutoCycle();
                slider.setPagerTransformer(false, new BaseTransformer() {
                    @Override
                    protected void onTransform(View view, float v) {
                    }
                });
            }

        }

    }

    private void getBannersRequest() {

        // The spinner stays visible until one of the two callbacks hides it.
        pbHomeSlider.setVisibility(View.VISIBLE);

        RestClient client = new RestClient(true, context);

        final Call<APIResponse> bannersCall = client.service.getHomeBanners();
        // enqueue runs the call in the background, and Retrofit on Android delivers both callbacks
        // on the main thread, so they update views directly.
        bannersCall.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {

                pbHomeSlider.setVisibility(View.GONE);
                // Any other outcome leaves banners and the slider unchanged, with only the spinner
                // hidden.
                if (response.isSuccessful() && response.code() == 200) {
                    banners = response.body().getBanners();
                    setUpSliderLayout();
                }

            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {

                pbHomeSlider.setVisibility(View.GONE);

                // A host that cannot be resolved counts as a network problem; every other
                // throwable gets the server-error alert.
                if (t instanceof UnknownHostException) {
                    HelperConfig.showNetworkErrorAlert(context);
                } else {
                    HelperConfig.showServerErrorAlert(context);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // slider is null if no view was ever bound.
        if (slider != null) {
            slider.stopAutoCycle();
        }
    }

    /**
     * Undoes the setAppBarVisibility(true) made in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainAppActivity) activity).setAppBarVisibility(false);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {

        Log.d("BannerClick", "Clicked");

        // Reads the banner stored with this slide in setUpSliderLayout.
        Banner banner = (Banner) slider.getBundle()
                .getSerializable("banner");

        // A missing banner or a null or empty URL makes the tap do nothing.
        if (banner != null && banner.getUrl() != null
                && banner.getUrl().length() != 0) {
            // Any URL containing "medinfo" opens MedinfoActivity inside the app, and the URL
            // itself is not passed on.
            if (banner.getUrl().contains("medinfo")) {
                Intent i = new Intent(activity, MedinfoActivity.class);
                startActivity(i);
            } else {
                // Every other URL goes to whichever app handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(banner.getUrl()));
                startActivity(i);
            }
        }
    }

    private void showSelectPhotoDialog() {

        // The item index the user picks from R.array.dialog_photo_options becomes which, and it
        // reaches pickImage only after the permission check.
        new MaterialDialog.Builder(activity)
                .title(R.string.title_select_photo)
                .items(R.array.dialog_photo_options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, final int which, CharSequence text) {

                        // which is declared final so this anonymous listener can capture it.
                        PermissionListener permissionlistener = new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                pickImage(which);
                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                                Toast.makeText(context, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT)
                                        .show();

                            }
                        };

                        // CAMERA and WRITE_EXTERNAL_STORAGE are both requested whichever option
                        // was picked, and onPermissionGranted runs only once all of them are
                        // granted.
                        new TedPermission(context)
                                .setPermissionListener(permissionlistener)
                                .setRationaleMessage(R.string.cameraStorage_rationale)
                                .setDeniedMessage("If you reject permission, you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                                .setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .check();

                    }
                })
                .positiveText(android.R.string.cancel)
                .show();
    }

    /**
     * Index 0 starts the camera with request code 1, index 1 a content picker with request code 2,
     * and any other index does nothing; onActivityResult treats both codes alike.
     */
    private void pickImage(int which) {
        if (which == 0) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera starts only if some activity can handle the capture intent; otherwise the
            // choice does nothing.
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, 1);
            }
        } else if (which == 1) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or null data ends here with no message to the user.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String imageFilePath = null;
            Uri uri = null;
            if (requestCode == 1 || requestCode == 2) {
                uri = data.getData();
                if (uri == null) {
                    // Camera may return no URI; fall back to the most recent photo
                    uri = HelperConfig.getLastPhoto(activity);
                }
                if (uri != null) {
                    // The URI is turned into a file path because both the decode and the rotation
                    // below work from a path.
                    imageFilePath = FileUtils.getPath(context, uri);
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    Bitmap bitmap = null;
                    // Default options decode the full-size image; bitmap is null if the path is
                    // null or the file cannot be decoded, and then nothing is sent.
                    bitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);
                    if (bitmap != null) {
                        // Each step replaces bitmap: it is resized with 600 by 600 passed to the
                        // helper, then rotated using the original file path, then saved to a new
                        // file.
                        bitmap = HelperConfig.getResizedBitmap(bitmap, 600, 600);
                        bitmap = ExifUtil.rotateBitmap(imageFilePath, bitmap);
                        File photoFile = HelperConfig.savePhoto(bitmap);
                        if (photoFile != null) {

                            // The saved file, not the in-memory bitmap, is what gets
                            // base64-encoded for upload.
                            String base64Photo = HelperConfig.createBitmapBase64(photoFile.getPath());
                            ImageUploadProduct image = new ImageUploadProduct(base64Photo);

                            searchProductByPhoto(image);
                        }
                    }
                }
            }
        }
    }


    private void searchProductByPhoto(ImageUploadProduct image) {

        // The helper takes the current dialog and returns the one to keep, which is stored so
        // later calls can hide it.
        progressDialog = HelperConfig.showProgressDialog(context, progressDialog);

        RestClient client = new RestClient(true, context);

        final Call<APIResponse> searchCall = client.service.searchProductByPhoto(image);
        searchCall.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                // The dialog is hidden before the isAdded check, so it does not stay up after the
                // screen has gone.
                HelperConfig.hideProgressDialog(progressDialog);
                // A screen that has gone takes no answer.
                if (!isAdded()) return;
                if (response.isSuccessful()) {

                    ArrayList<RecognizedProduct> products = response.body().getRecognizedProducts();

                    if (products != null && !products.isEmpty()) {
                        // Only the first recognized product is used; with three matches, the
                        // second and third are ignored.
                        RecognizedProduct product = products.get(0);

                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                        ProductDetailsFragment fragment = new ProductDetailsFragment();
                        Bundle data = new Bundle();
                        // Only the product id is passed on, under the key "product".
                        data.putSerializable("product", product.getId());
                        fragment.setArguments(data);
                        fragmentTransaction.addToBackStack(fragment.getTag());
                        // Using add rather than replace keeps this fragment underneath the detail
                        // fragment in flContentMain. The answer may come after the state was saved.
                        fragmentTransaction.add(R.id.flContentMain, fragment);
                        fragmentTransaction.commitAllowingStateLoss();

                    } else {
                        // A successful response with a null or empty product list gets a no-match
                        // toast.
                        Toast.makeText(context, context.getResources().getString(R.string.error_no_recognized_products),
                                Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Any unsuccessful HTTP status is reported as a server error.
                    HelperConfig.showServerErrorAlert(context);
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                HelperConfig.hideProgressDialog(progressDialog);
                if (!isAdded()) return;

                if (t instanceof UnknownHostException) {
                    HelperConfig.showNetworkErrorAlert(context);
                } else {
                    HelperConfig.showServerErrorAlert(context);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hidden on pause and again on destroy, so no dialog is left over a screen that is going
        // away.
        HelperConfig.hideProgressDialog(progressDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HelperConfig.hideProgressDialog(progressDialog);
    }
}
