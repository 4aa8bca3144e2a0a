/*
 * Lists events in a RecyclerView, loaded through Retrofit from the API when online, or from the
 * local database when offline. Connectivity is sampled in onActivityCreated. onResume loads only
 * while no adapter exists, so a resume with a list already built does not reload it. A 200
 * response replaces the stored events, which keeps the database as the offline copy. Tapping a row
 * adds EventDetailsFragment for that event over the content frame, and onDestroy drops the adapter
 * and list.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.adapter.EventsListAdapter;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.helper.RecyclerItemClickListener;
import com.torbevan.torbevan.model.Event;
import com.torbevan.torbevan.network.APIResponse;
import com.torbevan.torbevan.network.GetTimestamp;
import com.torbevan.torbevan.network.RestClient;

import java.net.UnknownHostException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventsListFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView tvNoRes;

    private Context context;
    private ConnectionDetector connectionDetector;
    private DatabaseHelper dbh;

    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private ArrayList<Event> eventList;

    private Activity activity;
    /**
     * Set once in onActivityCreated; onResume uses this stored value and does not check the
     * network again.
     */
    private boolean conn;
    /**
     * Allows one timestamp refresh and repeat on a 400 for the life of this instance.
     */
    private boolean retried;

    public static EventsListFragment newInstance() {
        return new EventsListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be an Activity, and a MainAppActivity for the later casts, because
        // onCreate and the callbacks dereference activity.
        if (context instanceof Activity)
            this.activity = (Activity) context;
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
        activity.setTitle(activity.getResources().getString(R.string.menu_events));

        // The toolbar colour changes only while the user-visible hint is set, which is true by
        // default unless a host clears it.
        if (getUserVisibleHint()){
            HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbarHome1);
            ((MainAppActivity) activity).getCurrentColorId();
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        conn = connectionDetector.isNetworkAvailable();
        mLayoutManager = new LinearLayoutManager(activity.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
    }


    @Override
    public void onResume() {
        super.onResume();
        // A null adapter means nothing is loaded yet, as on the first resume or after
        // resetAllData.
        if (mAdapter == null){
            resetAllData();
            if (conn){
                // Stored events stay until a list arrives, so a failed request keeps them.
                makeEventListRequest();
            }else{
                // Offline: the list saved by the last successful request, shown through the same
                // layout path.
                eventList = dbh.fetchEvents();
                setUpRecyclerLayout();
            }
        }
    }

    private void makeEventListRequest(){
        Call<APIResponse> eventsCall = new RestClient(true, activity.getApplicationContext()).service.getEvents();
        eventsCall.enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                progressBar.setVisibility(View.GONE);
                // Only 200 counts as success, and codes other than 403 and 400 leave the list as
                // it was. The database is replaced with the received list so that offline mode
                // shows the latest events. A 403 repeats the request only with an updated token; a
                // first 400 repeats it once the timestamp has been fetched in the background.
                if (response.isSuccessful() && response.code() == 200){
                    // For example, a 200 carrying three events clears the table, inserts three
                    // rows and logs 3. An empty list clears the table, and setUpRecyclerLayout
                    // then shows the no-results text.
                    dbh.deleteEvents();
                    eventList = response.body().getEvents();
                    for (Event event : eventList) {
                        dbh.insertEvent(event);
                    }
                    Log.d("list size", String.valueOf(eventList.size()));
                    setUpRecyclerLayout();
                }else if (response.code() == 403){
                    //token expired
                    if (((MainAppActivity)activity).isUpdatedToken()){
                        // call again
                        makeEventListRequest();
                    }
                }else if (response.code() == 400 && !retried){
                    retried = true;
                    new GetTimestamp(activity.getApplicationContext()) {
                        @Override
                        protected void onPostExecute(Long timestamp) {
                            if (isAdded()) makeEventListRequest();
                        }
                    }.execute();
                }
            }

            @Override
            public void onFailure(Call<APIResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                // UnknownHostException means the host name could not be resolved and is reported
                // as a network problem; any other throwable gets the server alert. Neither path
                // calls setUpRecyclerLayout, so neither the list nor the no-results text appears.
                if ( t instanceof UnknownHostException ) {
                    HelperConfig.showNetworkErrorAlert(context);
                } else {
                    HelperConfig.showServerErrorAlert(context);
                }
            }
        });
    }

    /**
     * Shows the list, or the no-results text for a null or empty list. The first call builds the
     * adapter around eventList; later calls only notify the existing adapter.
     */
    private void setUpRecyclerLayout() {
        progressBar.setVisibility(View.GONE);
        if (eventList != null && !eventList.isEmpty()){
            tvNoRes.setVisibility(View.GONE);
            if (mAdapter == null){
                mAdapter = new EventsListAdapter(activity, eventList);
            }else{
                mAdapter.notifyDataSetChanged();
            }

            recyclerView.setAdapter(mAdapter);
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(activity, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The tapped position is read from eventList.
                    Event event = eventList.get(position);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment eventDetail = new EventDetailsFragment();
                    Bundle data = new Bundle();
                    // The event travels as a Serializable argument under "event". The detail
                    // fragment is added on top in flContentMain and put on the back stack, so Back
                    // removes it and returns to this list.
                    data.putSerializable("event", event);
                    eventDetail.setArguments(data);
                    fragmentTransaction.add(R.id.flContentMain, eventDetail);
                    fragmentTransaction.addToBackStack(eventDetail.getTag());
                    fragmentTransaction.commit();
                }
                @Override
                public void onItemLongClick(View view, int position) { }
            }));
        }else{
            tvNoRes.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the blue toolbar when this view goes away.
        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar, R.color.toolbar_blue_dark);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resetAllData();
    }

    /**
     * Clearing the adapter makes the next onResume load the events again.
     */
    public void resetAllData(){
        mAdapter = null;
        eventList = null;
    }

}
