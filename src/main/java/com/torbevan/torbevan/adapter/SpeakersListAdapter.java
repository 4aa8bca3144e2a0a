/*
 * Shows speakers in a RecyclerView, each row with a round photo from the speaker's thumbnail URL,
 * the full name and the position. Picasso crops the photo to a 150x150 square before it goes into
 * the CircleImageView. The list is held by reference, so a caller changes it and then calls the
 * adapter's notify methods.
 */
package com.torbevan.torbevan.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.model.Speaker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binds Speaker items to R.layout.litm_speaker rows with a round photo, the name and the position.
 */
public class SpeakersListAdapter extends RecyclerView.Adapter<SpeakersListAdapter.ViewHolder> {

    private Activity activity;
    private ArrayList<Speaker> list;

    public SpeakersListAdapter(Activity activity, ArrayList<Speaker> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public SpeakersListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.litm_speaker, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SpeakersListAdapter.ViewHolder holder, int position) {
        Speaker speaker = list.get(position);

        // A null entry is skipped rather than failing the bind.
        if (speaker != null) {
            // For example, a 200x300 thumbnail is scaled by max(0.75, 0.5)=0.75 to 150x225, then
            // its middle 150x150 is kept.
            Picasso.with(activity.getApplicationContext())
                    .load(speaker.getImageThumbnail())
                    .resize(150, 150)
                    .centerCrop()
                    .placeholder(R.drawable.placeholder)
                    .into(holder.ivSpeakerList);
            holder.txtSpeakerListName.setText(speaker.getFullName());
            holder.txtSpeakerListPosition.setText(speaker.getPosition());
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView ivSpeakerList;
        public TextView txtSpeakerListName, txtSpeakerListPosition;

        /**
         * All three views are found once per holder, so scrolling only rebinds values and does not
         * search the row's view tree again.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            ivSpeakerList = (CircleImageView) itemView.findViewById(R.id.ivSpeakerList);
            txtSpeakerListName = (TextView) itemView.findViewById(R.id.txtSpeakerListName);
            txtSpeakerListPosition = (TextView) itemView.findViewById(R.id.txtSpeakerListPosition);
        }
    }
}
