/*
 * Lists congresses in a RecyclerView. When online, it downloads them and replaces the stored rows
 * with the new list before showing it. When offline, it shows the rows held by DatabaseHelper.
 * Tapping an item replaces the main content area with a CongressDetailsFragment that carries the
 * chosen Congress, and adds the change to the back stack. Request errors retry like the about
 * page: after a refreshed token on 403, and once after a timestamp fetch on 400.
 */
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.adapter.CongressesListAdapter;
import com.torbevan.torbevan.app.AppController;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.RecyclerItemClickListener;
import com.torbevan.torbevan.model.Congress;
import com.torbevan.torbevan.network.CustomRequest;
import com.torbevan.torbevan.network.GetTimestamp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * showing congresses list
 */

public class CongressesListFragment extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private Activity activity;
    private ArrayList<Congress> congressList;
    private ConnectionDetector connectionDetector;
    private ProgressBar progressBar;
    private DatabaseHelper dbh;
    private LinearLayoutManager mLayoutManager;

    private TextView tvNoRes;
    /**
     * Sampled once in onActivityCreated to choose between network and database.
     */
    private boolean conn;
    /**
     * Set on the first 400 and never cleared, limiting 400 retries to one per fragment instance.
     */
    private boolean retried;


    public CongressesListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDetector = new ConnectionDetector(activity.getApplicationContext());
        dbh = DatabaseHelper.getInstance(activity.getApplicationContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_events, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rvEventList);
        tvNoRes = (TextView) view.findViewById(R.id.noRes);
        progressBar = (ProgressBar) view.findViewById(R.id.pbEvent);

        activity.setTitle(activity.getResources().getString(R.string.menu_congresses));

        // A fresh empty list on every view creation, so onActivityCreated always starts from an
        // empty list.
        congressList = new ArrayList<>();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        conn = connectionDetector.isNetworkAvailable();

        mLayoutManager = new LinearLayoutManager(activity.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);

        if (congressList != null && congressList.isEmpty()) {
            if (conn) {
                makeJsonRequest();
            } else {
                // The stored rows replace the list; if the table is empty, setUpRecyclerLayout
                // shows the no-results text.
                congressList = dbh.fetchAllCongresses();
                setUpRecyclerLayout();
            }
        } else {
            setUpRecyclerLayout();
        }
    }

    private void makeJsonRequest() {
        String url = "https://portal.health-app.example/api/v1/congresses";
        Log.d("url load more", url);
        // On a successful response, the parsed congresses are appended to congressList and written
        // to the database.
        CustomRequest volleyRequest = new CustomRequest(Request.Method.GET, url, null, null, activity.getApplicationContext(), new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse networkResponse) {

                String response = CustomRequest.parseToString(networkResponse);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.d("res", jsonObject.toString());

                    // A response without a "congresses" array throws here, before the delete, so
                    // the stored rows survive.
                    JSONArray jsonArrayArticles = jsonObject.getJSONArray("congresses");
                    // The stored congresses are replaced only once a list has arrived, so a failed
                    // request keeps the offline copy.
                    long deletedRows = dbh.deleteCongresses();
                    Log.d("deleted events", String.valueOf(deletedRows));

                    for (int i = 0; i < jsonArrayArticles.length(); i++) {
                        JSONObject jObjArticle = jsonArrayArticles.getJSONObject(i);
                        // optInt yields 0 when the id is missing or not numeric, instead of
                        // throwing.
                        int id = jObjArticle.optInt("id");


                        String title = jObjArticle.getString("title");
                        String slug = jObjArticle.getString("slug");
                        String lead = jObjArticle.getString("lead");
                        String description = jObjArticle.getString("description");
                        // Maps JSON null to Java null, which makes the details screen hide its
                        // link button.
                        String link = jObjArticle.isNull("link") ? null : jObjArticle.getString("link");
                        String created_at = jObjArticle.getString("created_at");
                        String url_image_main_normal = jObjArticle.getString("url_image_main_normal");
                        String url_image_main_thumbnail = jObjArticle.getString("url_image_main_thumbnail");

                        Congress congress = new Congress(id, title, slug, lead, description, link, created_at, url_image_main_normal, url_image_main_thumbnail);

                        congressList.add(congress);
                        // Each item is both listed and inserted. If parsing stops partway, the
                        // items already handled stay in the list and the table, and the rest are
                        // dropped.
                        dbh.insertCongress(congress);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("list size", String.valueOf(congressList.size()));
                // Runs even after a JSONException, showing whatever was parsed so far or the
                // no-results text.
                setUpRecyclerLayout();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The spinner is hidden on every error; the no-results text is not shown on this
                // path.
                progressBar.setVisibility(View.GONE);
                NetworkResponse networkResponse = volleyError.networkResponse;
                // A 403 retries after a token refresh, a first 400 retries once the timestamp has
                // been fetched in the background, anything else only gets logged.
                if (networkResponse != null && networkResponse.statusCode == 403) {
                    // Each 403 asks the host whether its token was refreshed, and repeats the
                    // request only when it says yes.
                    if(((MainAppActivity) activity).isUpdatedToken())
                        makeJsonRequest();
                } else if (networkResponse != null && networkResponse.statusCode == 400 && !retried) {
                    retried = true;
                    new GetTimestamp(activity.getApplicationContext()) {
                        @Override
                        protected void onPostExecute(Long timestamp) {
                            // The timestamp arrives asynchronously, so isAdded keeps a detached
                            // fragment from issuing a new request.
                            if (isAdded()) makeJsonRequest();
                        }
                    }.execute();
                }
                Log.d("error", volleyError.toString());
            }
        });

        // Allows 5000 ms for the first attempt, then Volley's default retry count and backoff.
        RetryPolicy policy = new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        volleyRequest.setRetryPolicy(policy);
        volleyRequest.setShouldCache(false);
        // The request is queued under the "congresses" tag.
        AppController.getInstance().addToRequestQueue(volleyRequest, "congresses");
    }


    private void setUpRecyclerLayout() {
        progressBar.setVisibility(View.GONE);
        if (congressList != null && !congressList.isEmpty()) {
            tvNoRes.setVisibility(View.GONE);
            mAdapter = new CongressesListAdapter(activity, congressList);
            recyclerView.setAdapter(mAdapter);

            // The touch listener maps the tapped position back to congressList, the same list the
            // adapter was built from.
            recyclerView.addOnItemTouchListener(
                    new RecyclerItemClickListener(activity, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                        @Override public void onItemClick(View view, int position) {

                            Congress congress = congressList.get(position);
                            FragmentTransaction fragmentTransaction;

                            // Replacing flContentMain and adding to the back stack lets Back
                            // return to this list.
                            fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            CongressDetailsFragment fragment = new CongressDetailsFragment();

                            Bundle data = new Bundle();
                            // The Congress travels as a Serializable under the "congress" key,
                            // which CongressDetailsFragment reads in onCreate.
                            data.putSerializable("congress", congress);
                            fragment.setArguments(data);

                            fragmentTransaction.addToBackStack(fragment.getTag());
                            fragmentTransaction.replace(R.id.flContentMain, fragment);
                            fragmentTransaction.commit();

                        }

                        // Long presses are deliberately ignored.
                        @Override public void onItemLongClick(View view, int position) {
                        }
                    })
            );
        } else {
            // Reached when both the network and the offline paths produced no congresses.
            tvNoRes.setText((activity.getApplicationContext().getResources().getString(R.string.empty_category)));
            tvNoRes.setVisibility(View.VISIBLE);
        }
    }

}
