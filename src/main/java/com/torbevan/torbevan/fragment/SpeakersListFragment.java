/*
 * Lists the speakers of the Event passed in the "event" argument and opens a
 * SpeakerDetailsFragment for a tapped row. onCreate pulls the speaker list, and onCreateView binds
 * the list layout and sets the speakers title and light toolbar. onActivityCreated attaches a
 * vertical LinearLayoutManager, then setUpRecyclerLayout chooses between the adapter and an
 * empty-state message. The details fragment is added on top in the same container, so this view
 * stays alive underneath; when the details view goes, it reapplies the light toolbar and the
 * speakers title for this list.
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
import com.torbevan.torbevan.adapter.SpeakersListAdapter;
import com.torbevan.torbevan.database.DatabaseHelper;
import com.torbevan.torbevan.helper.ConnectionDetector;
import com.torbevan.torbevan.helper.HelperConfig;
import com.torbevan.torbevan.helper.RecyclerItemClickListener;
import com.torbevan.torbevan.model.Event;
import com.torbevan.torbevan.model.Speaker;

import java.util.ArrayList;

public class SpeakersListFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Static, so it is shared by every instance and readable by other classes; it is true from
     * onActivityCreated until onDestroyView.
     */
    public static boolean isOpenedSpeakers;
    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private Context context;
    private Activity activity;
    private ConnectionDetector connectionDetector;
    private boolean conn;
    private DatabaseHelper dbh;
    private ProgressBar progressBar;
    private TextView tvNoRes;
    /**
     * Stays null when the event or its speaker list is missing; setUpRecyclerLayout treats that
     * like an empty list.
     */
    private ArrayList<Speaker> speakers;
    private Event event;

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        context = c;
        // activity is set only for Activity contexts and is used unchecked afterwards, as is its
        // cast to MainAppActivity.
        if (c instanceof Activity)
            activity = (Activity) c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDetector = new ConnectionDetector(activity.getApplicationContext());
        dbh = DatabaseHelper.getInstance(activity.getApplicationContext());
        // A missing Bundle throws here; a missing event leaves speakers null.
        event = (Event) getArguments().getSerializable("event");
        if(event != null && event.getSpeakers() != null){
            speakers = event.getSpeakers();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.list_events, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.rvEventList);
        tvNoRes = (TextView) v.findViewById(R.id.noRes);
        progressBar = (ProgressBar) v.findViewById(R.id.pbEvent);
        activity.setTitle(activity.getResources().getString(R.string.button_speakers));
        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar,
                R.color.toolbar_blue_light);
        ((MainAppActivity) activity).getCurrentColorId();
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        conn = connectionDetector.isNetworkAvailable();
        isOpenedSpeakers = true;
        mLayoutManager = new LinearLayoutManager(activity.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        setUpRecyclerLayout();
    }

    private void setUpRecyclerLayout() {
        // The data is already in memory from the argument, so the progress bar is hidden at once
        // and nothing is loaded here.
        progressBar.setVisibility(View.GONE);
        // With a null or empty list only the message is shown and no touch listener is registered,
        // so taps do nothing.
        if (speakers != null && !speakers.isEmpty()) {
            tvNoRes.setVisibility(View.GONE);
            mAdapter = new SpeakersListAdapter(activity, speakers);
            recyclerView.setAdapter(mAdapter);
            // A single touch listener on the RecyclerView, rather than per-row click handlers,
            // maps taps to adapter positions.
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(activity, recyclerView,
                    new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {

                            // position indexes the same list that was given to the adapter, so it
                            // selects the tapped speaker.
                            Speaker speaker = speakers.get(position);
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                                    .beginTransaction();
                            // Each tap builds a new details fragment carrying the speaker as a
                            // Serializable under "speaker", the key SpeakerDetailsFragment reads.
                            SpeakerDetailsFragment f = new SpeakerDetailsFragment();
                            Bundle args = new Bundle();
                            args.putSerializable("speaker", speaker);
                            f.setArguments(args);
                            // add, not replace, keeps this fragment and its view in place.
                            // f.getTag() is still null because f has not been added yet, so the
                            // fragment and its back-stack entry carry no name. Back pops only the
                            // details fragment.
                            transaction.add(R.id.flContentMain, f, f.getTag());
                            transaction.addToBackStack(f.getTag());
                            transaction.commit();

                        }

                        @Override
                        public void onItemLongClick(View view, int position) {

                        }
                    }));
        } else {
            tvNoRes.setText(activity.getApplicationContext().getResources().getString(R.string.empty_category));
            tvNoRes.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the dark toolbar.
        HelperConfig.changeToolbarColor(context, ((MainAppActivity) activity).toolbar,
                R.color.toolbar_blue_dark);
        // Cleared together with the view, pairing with the true set in onActivityCreated.
        isOpenedSpeakers = false;
    }
}
