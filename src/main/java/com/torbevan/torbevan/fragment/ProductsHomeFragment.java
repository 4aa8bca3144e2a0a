/*
 * Shows a list of product categories, loaded from the server when the network was available at
 * onActivityCreated and otherwise read from the local database, and opens a category fragment when
 * an item is tapped. When the fragment is not in a view pager it also shows a button to take or
 * pick a photo; after a permission check the photo is decoded, resized, rotated, saved,
 * base64-encoded and sent to a search call whose first recognized product opens a details
 * fragment. Lifecycle order matters: onAttach stores context and activity, onCreate reads argument
 * flags and builds helpers, onCreateView binds views, onActivityCreated samples connectivity, and
 * onResume loads. The adapter and list survive view recreation and are cleared only in onDestroy.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.adapter.ProductCategoriesListAdapter;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.ExifUtil;
import com.torbevan.torbevan.helper.FileUtils;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.helper.RecyclerItemClickListener;
import com.torbevan.torbevan.model.Category;
import com.torbevan.torbevan.model.ImageUploadProduct;
import com.torbevan.torbevan.model.RecognizedProduct;
import com.torbevan.torbevan.network.APIResponse;
import com.torbevan.torbevan.network.RestClient;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductsHomeFragment extends Fragment {

    /**
     * These view fields are assigned and nulled directly by the generated ViewBinder in the same
     * package, so they cannot be private.
     */
    @BindView(R.id.pbList)
    ProgressBar pbList;

    @BindView(R.id.noRes)
    TextView tvNoRes;

    @BindView(R.id.rvList)
    RecyclerView recyclerView;

    @BindView(R.id.rlFabContainer)
    RelativeLayout rlFabContainer;

    @BindView(R.id.fabSelectPhoto)
    FloatingActionButton fabSelectPhoto;

    /**
     * A non-null adapter marks that categories were loaded once; onResume then skips the network
     * and database load, and resetAllData clears it.
     */
    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private ConnectionDetector connectionDetector;
    /**
     * Sampled in onActivityCreated; onResume uses this stored value rather than checking the
     * network again.
     */
    private boolean conn;
    /**
     * Filled by the server response or the database read, and indexed by position in the item
     * click listener.
     */
    private ArrayList<Category> categories;
    private Context context;
    private DatabaseHelper dbh;
    /**
     * Defaults to true; false shows the photo button container, and it is set by newInstance or,
     * after recreation, by the notInViewPager argument.
     */
    private boolean isInViewPager = true;
    /**
     * True when the arguments contain a product_category key, which is the key category taps put
     * on ProductsCategoryFragment; it makes onActivityCreated recolor the toolbar and pad the
     * list.
     */
    private boolean isMenu;
    private Activity activity;
    /**
     * Passed into showProgressDialog and replaced by its return value, so both search callbacks
     * hide the same dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * The framework rebuilds fragments through a public no-argument constructor.
     */
    public ProductsHomeFragment() {

    }

    /**
     * The flag is stored on the field and, when false, as the "notInViewPager" argument that
     * onCreate reads, so a fragment the system recreates keeps it.
     */
    public static ProductsHomeFragment newInstance(boolean isInViewPager) {
        ProductsHomeFragment fragment = new ProductsHomeFragment();
        fragment.isInViewPager = isInViewPager;
        // Only false is written; a missing key leaves the field's default of true.
        if (!isInViewPager) {
            Bundle args = new Bundle();
            args.putBoolean("notInViewPager", true);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // activity is set only when the context is an Activity; the title, dialog and toolbar code
        // later reads this field.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers need the context stored in onAttach, which runs before onCreate.
        connectionDetector = new ConnectionDetector(context);
        dbh = DatabaseHelper.getInstance(context);
        if (getArguments() != null && getArguments().containsKey("product_category")) {
            isMenu = true;
        }

        if (getArguments() != null && getArguments().containsKey("notInViewPager")) {
            isInViewPager = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_products_catalog, container, false);
        // Binding must come before any view field below is touched.
        ButterKnife.bind(this, view);
        activity.setTitle(activity.getResources().getString(R.string.menu_products));

        if (isInViewPager) {
            rlFabContainer.setVisibility(View.GONE);
        } else {
            rlFabContainer.setVisibility(View.VISIBLE);
        }

        fabSelectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectPhotoDialog();
            }
        });

        tvNoRes.setText(activity.getApplicationContext().getResources().getString(R.string.empty_category));

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Kept for onResume, which runs after this and chooses between network and database by it.
        conn = connectionDetector.isNetworkAvailable();

        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);

        if (isMenu) {
            // Reaches the toolbar by casting the host to MainAppActivity.
            HelperConfig.changeToolbarColor(context,
                    ((MainAppActivity) activity).toolbar,
                    R.color.toolbarHome2);
            ((MainAppActivity) activity).getCurrentColorId();
            // With clipToPadding off, the 10 dp left padding is empty space at the list's edge and
            // items are not cut off at the padding.
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(HelperConfig.getPixelsFromDp(context, 10), 0,
                    0, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden first so a resume that reuses the adapter leaves no spinner; makeJsonRequest
        // shows it again when a request starts.
        pbList.setVisibility(View.GONE);
        // First resume online requests from the server, first resume offline reads the database,
        // and later resumes keep the adapter and only reattach it to the current RecyclerView.
        if (mAdapter == null) {
            if (conn) {
                makeJsonRequest();
            } else {
                categories = dbh.fetchCategories();
                setUpRecyclerLayout();
            }
        } else {
            setUpRecyclerLayout();
        }
    }

    private void showSelectPhotoDialog() {
        // The chosen item position is passed as which to pickImage once TedPermission confirms
        // camera and storage permission; a denial shows a toast listing the denied permissions,
        // and the positive button only closes the dialog.
        new MaterialDialog.Builder(activity)
                .title(R.string.title_select_photo)
                .items(R.array.dialog_photo_options)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, final int which, CharSequence text) {
                        PermissionListener permissionlistener = new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                // which is declared final so this inner listener can read it.
                                pickImage(which);
                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                                Toast.makeText(context, "Permission Denied\n" + deniedPermissions.toString(),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        };
                        new TedPermission(context)
                                .setPermissionListener(permissionlistener)
                                .setRationaleMessage(R.string.cameraStorage_rationale)
                                .setDeniedMessage("If you reject permission, you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                                .setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .check();
                    }
                }).positiveText(android.R.string.cancel).show();
    }

    private void pickImage(int which) {
        // Request codes 1 for the camera and 2 for the gallery are matched again in
        // onActivityResult; the camera intent starts only if some app resolves it, otherwise the
        // tap does nothing.
        if (which == 0) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, 1);

            }
        } else if (which == 1) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // createChooser wraps the get-content intent so the user chooses which app provides
            // the image.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or a null intent ends here and nothing is sent.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 1 || requestCode == 2) {
                Uri photoUri = data.getData();
                // With no URI in the result, HelperConfig.getLastPhoto is asked for one instead.
                if (photoUri == null) {
                    photoUri = HelperConfig.getLastPhoto(activity);
                }
                if (photoUri != null) {
                    // A file path is needed because both decodeFile and the Exif rotation read
                    // from the file.
                    String imageFilePath = FileUtils.getPath(context, photoUri);

                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, bmOptions);

                    if (bitmap != null) {
                        // Each step feeds the next: getResizedBitmap with 600 by 600, rotation
                        // using the original file's Exif data, savePhoto to a new file, then that
                        // file's path goes to createBitmapBase64 for the request body.
                        Bitmap bmResized = HelperConfig.getResizedBitmap(bitmap, 600, 600);
                        bmResized = ExifUtil.rotateBitmap(imageFilePath, bmResized);
                        File f = HelperConfig.savePhoto(bmResized);
                        if (f != null) {
                            String base64 = HelperConfig.createBitmapBase64(f.getPath());
                            ImageUploadProduct image = new ImageUploadProduct(base64);
                            searchProductByPhoto(image);
                        }
                    }
                }
            }
        }
    }

    private void searchProductByPhoto(ImageUploadProduct image) {
        // Shown before the call is queued and hidden in whichever callback runs.
        progressDialog = HelperConfig.showProgressDialog(context, progressDialog);
        RestClient restClient = new RestClient(true, context);
        Call<APIResponse> searchCall = restClient.service.searchProductByPhoto(image);

        searchCall.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                // Hidden before the isAdded check so the dialog is dismissed even when the
                // fragment has already left.
                HelperConfig.hideProgressDialog(progressDialog);
                // A screen that has gone opens nothing.
                if (!isAdded())
                    return;
                if (response.isSuccessful()) {
                    ArrayList<RecognizedProduct> recognizedProducts = response.body().getRecognizedProducts();
                    if (recognizedProducts != null && !recognizedProducts.isEmpty()) {
                        // Only the first recognized product is used, and only its id goes into the
                        // product argument.
                        RecognizedProduct recognizedProduct = recognizedProducts.get(0);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        ProductDetailsFragment productDetailsFragment = new ProductDetailsFragment();
                        Bundle args = new Bundle();
                        args.putSerializable("product", recognizedProduct.getId());
                        productDetailsFragment.setArguments(args);

                        // getTag is still null because the new fragment is not added yet, so the
                        // back-stack entry has no name; add keeps this fragment underneath, unlike
                        // the replace used for category taps.
                        fragmentTransaction.addToBackStack(productDetailsFragment.getTag());
                        fragmentTransaction.add(R.id.flContentMain, productDetailsFragment);
                        fragmentTransaction.commit();
                    } else {
                        // A null or empty list of recognized products ends here with a toast and
                        // no navigation.
                        Toast.makeText(context, context.getResources().getString(R.string.error_no_recognized_products), Toast.LENGTH_LONG).show();
                    }
                } else {
                    HelperConfig.showServerErrorAlert(context);
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                HelperConfig.hideProgressDialog(progressDialog);
                // An unknown host is reported as a network problem; every other failure is
                // reported as a server error.
                if (t instanceof UnknownHostException) {
                    HelperConfig.showNetworkErrorAlert(context);
                } else {
                    HelperConfig.showServerErrorAlert(context);
                }
            }
        });
    }

    private void makeJsonRequest() {
        pbList.setVisibility(View.VISIBLE);
        RestClient restClient = new RestClient(true, context);
        Call<APIResponse> getHomeCatalog = restClient.service.getCatalogCategories();

        getHomeCatalog.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {

                pbList.setVisibility(View.GONE);
                // isSuccessful alone would accept any 2xx, so 200 is required too. On success the
                // cache is emptied and refilled with each category, so the database mirrors the
                // last server list; any other response leaves categories unchanged before
                // rendering.
                if (response.isSuccessful() && response.code() == 200) {
                    categories = response.body().getCategories();
                    dbh.deleteCategories();
                    for (Category category : categories) {
                        dbh.insertOrUpdateCategory(category);
                    }
                }
                setUpRecyclerLayout();
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                // A failed request still renders, showing whatever categories already holds or the
                // empty message.
                setUpRecyclerLayout();
                pbList.setVisibility(View.GONE);
                if (t instanceof UnknownHostException) {
                    HelperConfig.showNetworkErrorAlert(context);
                } else {
                    HelperConfig.showServerErrorAlert(context);
                }
            }
        });
    }

    private void setUpRecyclerLayout() {
        // A null or empty list shows the no-results text and creates no adapter, so the next
        // onResume tries to load again.
        if (categories != null && !categories.isEmpty()) {
            tvNoRes.setVisibility(View.GONE);

            // Created on the first data and reused afterwards; setAdapter runs every time so a
            // RecyclerView from a recreated view receives the existing adapter.
            if (mAdapter == null) {
                mAdapter = new ProductCategoriesListAdapter(activity, this.categories);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            recyclerView.setAdapter(mAdapter);

            recyclerView.addOnItemTouchListener(
                    new RecyclerItemClickListener(activity, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // The tapped position is used directly as an index into categories.
                            Category category = categories.get(position);
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            ProductsCategoryFragment productsCategoryFragment = new ProductsCategoryFragment();
                            Bundle args = new Bundle();
                            // The whole Category is passed under product_category, the key that
                            // makes onCreate set isMenu on the fragment that receives it.
                            args.putSerializable("product_category", category);
                            productsCategoryFragment.setArguments(args);

                            fragmentTransaction.addToBackStack(productsCategoryFragment.getTag());
                            // replace swaps this fragment out of flContentMain, and the back-stack
                            // entry lets back return to it.
                            fragmentTransaction.replace(R.id.flContentMain, productsCategoryFragment);
                            fragmentTransaction.commit();
                        }

                        @Override
                        public void onItemLongClick(View view, int position) {

                        }
                    })
            );


        } else {
            tvNoRes.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the toolbar to toolbar_blue_dark whenever the view goes, whether or not the
        // isMenu color was applied.
        HelperConfig.changeToolbarColor(context,
                ((MainAppActivity) activity).toolbar,
                R.color.toolbar_blue_dark);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter and list are cleared only here, not in onDestroyView, so a recreated view
        // reuses them.
        resetAllData();
    }

    /**
     * After this call both fields are null, so the next onResume loads from the server or the
     * database again.
     */
    public void resetAllData() {
        mAdapter = null;
        categories = null;
    }
}
