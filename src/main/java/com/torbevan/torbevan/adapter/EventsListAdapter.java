/*
 * Shows Event items in a RecyclerView using rows from litm_event: a 150x100 center-cropped
 * thumbnail loaded through Picasso, the name, an optional location and a formatted date.
 * onCreateViewHolder inflates a row and its ViewHolder caches the four child views, and
 * onBindViewHolder fills them for the event at a position. Rows are recycled, so for a non-null
 * event binding resets every view it can change instead of only setting the values that are
 * present.
 */
package com.torbevan.torbevan.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.model.Event;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class EventsListAdapter extends RecyclerView.Adapter<EventsListAdapter.ViewHolder> {

    private Activity activity;

    public EventsListAdapter(Activity activity, ArrayList<Event> list) {
        this.activity = activity;
        this.list = list;
    }

    /**
     * The caller's list is kept by reference and is read by both getItemCount and
     * onBindViewHolder.
     */
    private ArrayList<Event> list;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.litm_event, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Event event = list.get(position);
        if (event != null) {
            Picasso.with(activity.getApplicationContext())
                    .load(event.getImageNormal())
                    .resize(150, 100)
                    .centerCrop()
                    .placeholder(R.drawable.placeholder)
                    .into(holder.ivEventList);
            holder.txtEventTitle.setText(event.getName());

            // The view is made visible again first because a recycled row may have been hidden by
            // an earlier event that had no location.
            holder.txtEventLocation.setVisibility(View.VISIBLE);
            // A null or empty location hides the text with INVISIBLE, which keeps the view's space
            // in the layout, unlike GONE.
            if (event.getLocation() != null && !event.getLocation().isEmpty())
                holder.txtEventLocation.setText(event.getLocation());
            else
                holder.txtEventLocation.setVisibility(View.INVISIBLE);

            // Starting from an empty string means a missing date clears the text, so the date from
            // the row's previous event does not stay on screen.
            String formattedDate = "";
            if (event.getFormattedDateV2() != null) {
                formattedDate = event.getFormattedDateV2();
            }

            holder.txtEventDate.setText(formattedDate);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public SelectableRoundedImageView ivEventList;
        public TextView txtEventTitle, txtEventLocation, txtEventDate;

        public ViewHolder(View itemView) {
            super(itemView);
            ivEventList = (SelectableRoundedImageView) itemView.findViewById(R.id.ivEventList);
            txtEventTitle = (TextView) itemView.findViewById(R.id.txtEventTitle);
            txtEventLocation = (TextView) itemView.findViewById(R.id.txtEventLocation);
            txtEventDate = (TextView) itemView.findViewById(R.id.txtEventDate);
        }
    }
}
