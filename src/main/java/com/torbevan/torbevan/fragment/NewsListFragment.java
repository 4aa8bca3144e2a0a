package com.torbevan.torbevan.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.adapter.NewsListAdapter;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.helper.RecyclerItemClickListener;
import com.torbevan.torbevan.model.ActivationData;
import com.torbevan.torbevan.model.NewsArticle;
import com.torbevan.torbevan.network.CustomRequest;
import com.torbevan.torbevan.network.GetTimestamp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which describes the fragment behavior of the news list
 */
public class NewsListFragment extends Fragment {

    private Activity activity;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private TextView tvNoRes;
    private ProgressBar progressBar;
    private DatabaseHelper dbh;
    private ArrayList<NewsArticle> newsArticles;
    private ConnectionDetector connectionDetector;
    /**
     * Read once in onActivityCreated. onResume branches on this stored value, not on the
     * connection at that moment.
     */
    private boolean conn;
    private boolean retried;
    private boolean tokenRetried;

    public NewsListFragment() {
    }

    /**
     * Method that is used to return an instance of this fragment
     * @return      instance of this local fragment
     */
    public static NewsListFragment newInstance(){
        return new NewsListFragment();
    }

    /**
     * Method that is called when a fragment is first attached to its activity.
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
        connectionDetector = new ConnectionDetector(activity.getApplicationContext());
        dbh = DatabaseHelper.getInstance(activity.getApplicationContext());
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * @param inflater              The LayoutInflater object that can be used to inflate any views in the fragment
     * @param container             This is the parent view that the fragment's UI should be attached to
     * @param savedInstanceState    If non-null, this fragment is being re-constructed from a previous saved state
     * @return View                 Return the View for the fragment's UI, or null
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_events, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.rvEventList);
        tvNoRes = (TextView) view.findViewById(R.id.noRes);
        progressBar = (ProgressBar) view.findViewById(R.id.pbEvent);

        // getUserVisibleHint is true by default, so the toolbar only keeps its colour when a host
        // has marked this fragment as not visible.
        if (getUserVisibleHint()){
            HelperConfig.changeToolbarColor(activity.getApplicationContext(), ((MainAppActivity) activity).toolbar,
                    R.color.toolbarHome3);
            ((MainAppActivity) activity).getCurrentColorId();
        }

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

        conn = connectionDetector.isNetworkAvailable();
        mLayoutManager = new LinearLayoutManager(activity.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Called when the Fragment is visible to the user
     */
    @Override
    public void onResume(){
        super.onResume();
        // Going to the details screen destroys only the view, so the adapter and list survive.
        // Coming back rebinds them to the new RecyclerView without fetching again.
        if(mAdapter != null){
            setUpRecyclerLayout();
        } else {
            // A first load, or a load after onDestroy, always starts from a cleared state.
            resetAllData();
            if (conn) {
                makeJsonRequest();
            } else {
                // Offline, the list shows whatever the last successful fetch stored.
                newsArticles = dbh.fetchAllNews();
                setUpRecyclerLayout();
            }
        }
    }

    /**
     * Method that is used to make the json request
     */
    private void makeJsonRequest(){
        String url = "https://portal.example/api/v1/news";
        Log.d("url load more", url);
        // The token this request is signed with: CustomRequest reads the same stored data when built.
        final ActivationData signedWith = dbh.fetchActivationData();

        CustomRequest volleyRequest = new CustomRequest(Request.Method.GET, url, null,
                null, activity.getApplicationContext(),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse networkResponse) {
                        // parse json
                        String response = CustomRequest.parseToString(networkResponse);

                        newsArticles = new ArrayList<>();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Log.d("res", jsonObject.toString());
                            // The response must contain a "news" array. Each item needs every
                            // string field, but a missing id becomes 0. A missing field stops the
                            // loop, keeping the items already parsed and inserted.
                            JSONArray jsonArrayArticles = jsonObject.getJSONArray("news");
                            // The stored news are replaced only once the new list has come.
                            long res = dbh.deleteNews();
                            Log.d("deleted events", String.valueOf(res));
                            for (int i=0; i<jsonArrayArticles.length(); i++){
                                JSONObject jObjArticle = jsonArrayArticles.getJSONObject(i);
                                int id = jObjArticle.optInt("id");
                                String title = jObjArticle.getString("title");
                                String slug = jObjArticle.getString("slug");
                                String lead = jObjArticle.getString("lead");
                                String content = jObjArticle.getString("content");
                                String created_at = jObjArticle.getString("created_at");
                                String url_image_main_normal = jObjArticle.getString("url_image_main_normal");
                                String url_image_main_thumbnail = jObjArticle.getString("url_image_main_thumbnail");

                                NewsArticle article = new NewsArticle(id, title, slug, lead, content, created_at,
                                        url_image_main_normal, url_image_main_thumbnail);
                                newsArticles.add(article);
                                // Each article is stored as soon as it is parsed, so the offline
                                // branch of onResume can show it later.
                                dbh.insertNewsArticle(article);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d("list size", String.valueOf(newsArticles.size()));
                        setUpRecyclerLayout();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressBar.setVisibility(View.GONE);

                        NetworkResponse networkResponse = volleyError.networkResponse;
                        // A 403 on a token that another screen has since replaced is sent again
                        // with the current one. Otherwise the request is repeated once, and only
                        // when the token refresh reports success; else the error is just logged.
                        ActivationData current = dbh.fetchActivationData();
                        if (networkResponse != null && networkResponse.statusCode == 403 && signedWith != null
                                && current != null && !current.getToken().equals(signedWith.getToken())){
                            makeJsonRequest();
                        }else if (networkResponse != null && networkResponse.statusCode == 403 && !tokenRetried){
                            tokenRetried = true;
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

        // Volley's defaults are 1 retry with a backoff multiplier of 1, so the first attempt waits
        // 5000 ms and the retry waits 5000 + 5000 × 1 = 10000 ms.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Volley's cache is skipped, so every online load reaches the server; offline data comes
        // from the database instead.
        volleyRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(volleyRequest, "news");
    }

    /**
     *  Method that is used to set up the recycler adapter
     */
    private void setUpRecyclerLayout(){
        progressBar.setVisibility(View.GONE);
        // A null or empty list shows the empty_category message instead of the list.
        if (newsArticles != null && !newsArticles.isEmpty()){
            tvNoRes.setVisibility(View.GONE);
            // The adapter keeps the list it was built with. Later calls only notify it of changes.
            if (mAdapter == null) {
                mAdapter = new NewsListAdapter(activity, newsArticles);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            // adapter for the recycler
            recyclerView.setAdapter(mAdapter);

            // Item Click Listener
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(activity, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // position indexes newsArticles, the same list the adapter displays.
                    NewsArticle article = newsArticles.get(position);

                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    NewsDetailsFragment fragment = new NewsDetailsFragment();
                    // we pass article details in arguments and at the onCreate() method of local framgent we retrieve them.
                    Bundle data = new Bundle();
                    // The "news" key must match the one NewsDetailsFragment.onCreate reads.
                    data.putSerializable("news", article);
                    fragment.setArguments(data);
                    //replace the fragments according to tag name
                    fragmentTransaction.replace(R.id.flContentMain, fragment, NewsDetailsFragment.class.getSimpleName());
                    //is used so that when user clicks the back button it will be easier to recreate the initial fragment
                    fragmentTransaction.addToBackStack(NewsDetailsFragment.class.getSimpleName());
                    fragmentTransaction.commit();
                }

                @Override
                public void onItemLongClick(View view, int position)  {

                }
            }));
        } else {
            tvNoRes.setText(activity.getApplicationContext().getResources().getString(R.string.empty_category));
            tvNoRes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the view previously created by onCreateView has been detached from the fragment
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the dark blue toolbar when the list's view goes away.
        HelperConfig.changeToolbarColor(activity.getApplicationContext(), ((MainAppActivity) activity).toolbar,
                R.color.toolbar_blue_dark);
    }

    /**
     * Called when the Fragment is no longer in use
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the adapter and list makes the next onResume load from scratch.
        resetAllData();
    }

    /**
     * Method that is used to reset instance fields
     */
    public void resetAllData(){
        mAdapter = null;
        newsArticles = null;
    }
}
