/*
 * Shows the products of one category, which comes in the fragment arguments under
 * product_category. On each resume without an adapter, it either asks the server for the category
 * or, when offline, reads the category stored in the local database and parses its saved products
 * JSON. A successful server answer is written back to the database as JSON, which feeds the
 * offline path later. setUpRecyclerLayout turns whichever category is current into the list, or
 * into the empty message. The fields category, mAdapter and products are shared across the
 * lifecycle methods and the network callback. Views exist only between onCreateView and
 * onDestroyView.
 */
package com.torbevan.torbevan.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.adapter.ProductListAdapter;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.helper.RecyclerItemClickListener;
import com.torbevan.torbevan.model.Category;
import com.torbevan.torbevan.model.Product;
import com.torbevan.torbevan.network.APIResponse;
import com.torbevan.torbevan.network.RestClient;

import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductsCategoryFragment extends Fragment {

    private Context context;
    private Activity activity;
    private ConnectionDetector connectionDetector;
    /**
     * Read again on every resume, and it picks server or cache.
     */
    private boolean conn;
    /**
     * Begins as the argument copy and is replaced by the server or database copy.
     * setUpRecyclerLayout reads its products.
     */
    private Category category;
    private DatabaseHelper dbh;

    @BindView(R.id.pbList)
    ProgressBar pbList;
    @BindView(R.id.noRes)
    TextView tvNoRes;
    @BindView(R.id.rvList)
    RecyclerView recyclerView;
    /**
     * Null means nothing is shown yet, so onResume only loads data while it is null.
     */
    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private ArrayList<Product> products;
    private Unbinder unbinder;

    public ProductsCategoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept because onCreate, which runs after onAttach, builds the connection detector and
        // database helper from it.
        this.context = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDetector = new ConnectionDetector(context);
        dbh = DatabaseHelper.getInstance(context);
        // The fragment must be created with arguments that hold a Category under this key.
        category = (Category) getArguments().getSerializable("product_category");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.list_products_catalog, container, false);
        // Binding has to happen here, before tvNoRes is used below and before onActivityCreated
        // and onResume touch the list.
        unbinder = ButterKnife.bind(this, view);

        // The host must be a MainAppActivity for these casts. The toolbar colour and up arrow set
        // here are undone in onDestroyView.
        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbarHome2);
        ((MainAppActivity) activity).getCurrentColorId();

        if (category != null) {
            activity.setTitle(category.getTitle());
            ((MainAppActivity) activity).actionBar.setDisplayHomeAsUpEnabled(true);
        }

        tvNoRes.setText(activity.getApplicationContext().getResources().getString(R.string.empty_category));
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so recyclerView is already bound. The padding is 10dp on
        // the left only, and turning off clipping lets rows draw into it.
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(HelperConfig.getPixelsFromDp(context, 10), 0, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        conn = connectionDetector.isNetworkAvailable();
        // The spinner starts hidden, and makeJsonRequest shows it while a request is pending.
        pbList.setVisibility(View.GONE);
        /*no adapter yet: load the products from the network or the local database*/
        if (mAdapter == null) {

            if (conn) {

                // Clears products before the request so the list is rebuilt from the answer.
                resetAllData();
                makeJsonRequest();
            } else {

                // With no network, the category is swapped for its stored copy by id, and that
                // copy holds the products as a JSON string.
                category = dbh.fetchCategoriesById(category.getId());
                Gson gson = new Gson();
                // The TypeToken keeps the generic element type, so Gson builds Product objects
                // rather than plain maps.
                Type listType = new TypeToken<List<Product>>(){}.getType();
                ArrayList<Product> products = gson.fromJson(category.getProductsJson(), listType);
                category.setProducts(products);
                setUpRecyclerLayout(category);
            }
        } else {
            /*existing products exist in the view*/
            setUpRecyclerLayout(category);
        }
    }

    /**
     * Fetches the current category with its products by id, asynchronously. The callbacks run
     * later, after the fragment may have been detached.
     */
    private void makeJsonRequest() {

        pbList.setVisibility(View.VISIBLE);

        /*make network request for categories*/
        RestClient client = new RestClient(true, context);
        Call<APIResponse> categoryCall = client.service.getSingleCategory(category.getId());
        categoryCall.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {

                // A screen that has gone is left alone.
                if (!isAdded())
                    return;
                // Only a 200 response updates the list. Other responses are shown as a failure.
                if (response.isSuccessful() && response.code() == 200) {

                    pbList.setVisibility(View.GONE);
                    // The server copy replaces category, and its product list is stored as JSON so
                    // the offline branch of onResume can rebuild it.
                    category = response.body().getCategory();

                    Gson gson = new Gson();
                    String productsJson = gson.toJson(category.getProducts());
                    category.setProductsJson(productsJson);
                    dbh.updateCategoryProducts(category);

                    setUpRecyclerLayout(category);
                } else {
                    // On a non-200 answer the list is still built from the category held so far,
                    // so any earlier products stay visible.
                    setUpRecyclerLayout(category);
                    pbList.setVisibility(View.GONE);
                    HelperConfig.showServerErrorAlert(context);
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                if (!isAdded())
                    return;

                // Failure also falls back to the category held so far before the alert is shown.
                setUpRecyclerLayout(category);
                pbList.setVisibility(View.GONE);

                // An unknown host usually means the server's name could not be resolved, which is
                // reported as a network problem rather than a server one.
                if (t instanceof UnknownHostException) {
                    HelperConfig.showNetworkErrorAlert(context);
                }
                else {
                    HelperConfig.showServerErrorAlert(context);
                }
            }
        });
    }

    /**
     * Shows the given category's products, or tvNoRes when there are none. It is called from
     * onResume and from both request callbacks.
     */
    private void setUpRecyclerLayout(Category category) {

        products = category.getProducts();
        // A null list and an empty list both end in the empty message.
        if (!(products == null || products.isEmpty())) {

            tvNoRes.setVisibility(View.GONE);

            // The first call with products creates the adapter. Later calls only ask the existing
            // adapter to refresh.
            if (mAdapter == null) {

                mAdapter = new ProductListAdapter(activity, products);
            } else {
                mAdapter.notifyDataSetChanged();
            }

            recyclerView.setAdapter(mAdapter);
            recyclerView.addOnItemTouchListener(
                    new RecyclerItemClickListener(activity, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                        @Override public void onItemClick(View view, int position) {

                            // position indexes the products field as it is at click time.
                            Product product = products.get(position);
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            ProductDetailsFragment fragment = new ProductDetailsFragment();
                            Bundle data = new Bundle();
                            // Only the product id is passed, under key product, so the details
                            // screen must look the product up itself.
                            data.putSerializable("product", product.getId());
                            fragment.setArguments(data);
                            // The back stack entry lets Back return to this list. replace puts the
                            // details screen in flContentMain.
                            fragmentTransaction.addToBackStack(fragment.getTag());
                            fragmentTransaction.replace(R.id.flContentMain, fragment);
                            fragmentTransaction.commit();
                        }

                        @Override public void onItemLongClick(View view, int position) {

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
        // Unbinding nulls the view fields. The toolbar colour and up arrow are then restored for
        // the host screen.
        unbinder.unbind();
        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbar_blue_dark);
        ((MainAppActivity) activity).actionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Drops the adapter and list along with the fragment.
        resetAllData();
    }

    /**
     * With mAdapter null, the next onResume loads data again instead of reusing the shown list.
     */
    public void resetAllData() {

        mAdapter = null;
        products = null;
    }
}
