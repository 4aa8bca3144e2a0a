/*
 * Lists the sub-events of one Event in a RecyclerView and opens a detail fragment when one is
 * tapped. The Event is read from the fragment arguments under "event" in onCreate. onCreateView
 * finds the views and recolours the host toolbar, onActivityCreated attaches a linear layout
 * manager, and onResume fills the list. The host must be a MainAppActivity, because the toolbar is
 * reached through that cast. mAdapter and eventList survive view re-creation and are cleared in
 * onDestroy.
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

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.activity.MainAppActivity;
import com.torbevan.torbevan.adapter.SubEventsListAdapter;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.model.Event;
import com.torbevan.torbevan.model.SubEvent;

import java.util.List;

public class SubEventsListFragment extends Fragment implements SubEventsListAdapter.OnSubEventClickListener {
    private Context context;
    private Activity activity;
    private Event event;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    private boolean conn;
    private ConnectionDetector connectionDetector;
    private DatabaseHelper dbh;
    private SubEventsListAdapter mAdapter;
    private List<SubEvent> eventList;
    private TextView tvNoRes;
    private ProgressBar progressBar;

    /**
     * The flag is ignored and no arguments are set, so the caller must still call setArguments
     * with the Event under "event" before the fragment is added; otherwise onCreate fails.
     */
    public static SubEventsListFragment newInstance(boolean isInViewPager) {
        return new SubEventsListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // activity stays null when the context is not an Activity, and onCreate and the later
        // callbacks dereference it.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDetector = new ConnectionDetector(activity.getApplicationContext());
        dbh = DatabaseHelper.getInstance(activity.getApplicationContext());
        // A missing key leaves event null, and onResume then fails when it calls getSubEvents.
        event = (Event) getArguments().getSerializable("event");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_events, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rvEventList);
        tvNoRes = (TextView) view.findViewById(R.id.noRes);
        progressBar = (ProgressBar) view.findViewById(R.id.pbEvent);

        activity.setTitle(activity.getResources().getString(R.string.menu_events));
        // This switches the shared toolbar to this screen's colour, and onDestroyView switches it
        // back, so the two calls must stay paired.
        HelperConfig.changeToolbarColor(context,((MainAppActivity) activity).toolbar,R.color.toolbarHome1);
        ((MainAppActivity) activity).getCurrentColorId();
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
        // An existing adapter means the list was already loaded, for example before the view was
        // destroyed and re-created, so it is re-attached rather than reloaded.
        if (mAdapter != null) {
            setUpRecyclerLayout();
        } else {
            resetAllData();
            eventList = event.getSubEvents();
            setUpRecyclerLayout();
        }
    }

    private void setUpRecyclerLayout() {
        progressBar.setVisibility(View.GONE);
        // On a null or empty list no adapter is created, so mAdapter stays null and the next
        // onResume reads the Event again.
        if (eventList == null || eventList.isEmpty()) {
            tvNoRes.setVisibility(View.VISIBLE);
        } else {
            tvNoRes.setVisibility(View.GONE);
            if (mAdapter == null) {
                mAdapter = new SubEventsListAdapter(activity, eventList);
            } else {
                mAdapter.notifyDataSetChanged();
            }

            // The listener and adapter are set on every call because the RecyclerView may be a new
            // instance after onCreateView ran again.
            mAdapter.setOnSubEventClickListener(this);
            recyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HelperConfig.changeToolbarColor(context,((MainAppActivity) activity).toolbar,R.color.toolbar_blue_dark);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both fields are cleared only here, so a view-only teardown keeps them for reuse.
        resetAllData();
    }

    public void resetAllData() {
        mAdapter = null;
        eventList = null;
    }

    @Override
    public void onSubEventClickListener(SubEvent subEvent) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        SubEventDetailsFragment fragment = new SubEventDetailsFragment();

        Bundle data = new Bundle();
        data.putSerializable("subevent", subEvent);
        fragment.setArguments(data);
        // The new fragment has no tag before it is added, so getTag() returns null and the
        // back-stack entry is unnamed; pressing back pops it.
        fragmentTransaction.addToBackStack(fragment.getTag());
        // add, not replace, is used, so this transaction does not remove the current fragment from
        // the container.
        fragmentTransaction.add(R.id.flContentMain, fragment);

        fragmentTransaction.commit();
    }
}
