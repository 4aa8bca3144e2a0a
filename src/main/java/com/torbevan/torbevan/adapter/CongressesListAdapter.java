/*
 * Shows a list of Congress items in a RecyclerView, one row per item inflated from litm_congress,
 * with an image loaded through Picasso plus a title and a lead text. RecyclerView calls
 * onCreateViewHolder to inflate a row and cache its three child views in a ViewHolder, then calls
 * onBindViewHolder to fill those views for a position. The adapter keeps the caller's list by
 * reference, so getItemCount and binding read whatever that list holds at the time of the call.
 */
package com.torbevan.torbevan.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.helper.ResizableImageView;
import com.torbevan.torbevan.model.Congress;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CongressesListAdapter extends RecyclerView.Adapter<CongressesListAdapter.ViewHolder> {

    private Activity activity;
    private ArrayList<Congress> list;

    public CongressesListAdapter(Activity activity, ArrayList<Congress> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public CongressesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row layout params from the parent
        // while leaving RecyclerView to attach the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.litm_congress, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CongressesListAdapter.ViewHolder holder, int position) {
        Congress congress = list.get(position);

        // A null entry skips binding, so a recycled row keeps whatever the earlier binding put in
        // it.
        if (congress != null) {
            // The image is scaled to 800x600 and center-cropped to fill that box, and the
            // placeholder drawable shows until the load finishes.
            Picasso.with(activity.getApplicationContext()).load(congress.getImageNormal()).resize(800, 600).centerCrop().placeholder(R.drawable.placeholder).into(holder.rivCongress);
            holder.txtCongressTitle.setText(congress.getTitle());
            holder.txtCongressLead.setText(congress.getLead());
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ResizableImageView rivCongress;
        public TextView txtCongressTitle;
        public TextView txtCongressLead;

        public ViewHolder(View itemView) {
            super(itemView);

            // Child views are looked up once per holder here, so binding does not repeat
            // findViewById for every recycled row.
            rivCongress = (ResizableImageView) itemView.findViewById(R.id.rivCongress);
            txtCongressTitle = (TextView) itemView.findViewById(R.id.txtCongressTitle);
            txtCongressLead = (TextView) itemView.findViewById(R.id.txtCongressLead);
        }

    }
}
