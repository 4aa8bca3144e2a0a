/*
 * Shows SubEvent items using the same litm_event row layout as the events list, and reports row
 * taps through OnSubEventClickListener. Each ViewHolder attaches a click handler to its root
 * ripple layout when it is created. The handler looks up the item from the holder's current
 * adapter position, so it follows the row as it is recycled. Because the handler calls the
 * listener without a null check, setOnSubEventClickListener has to be called before any row can be
 * tapped.
 */
package com.torbevan.torbevan.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.joooonho.SelectableRoundedImageView;
import com.torbevan.torbevan.R;
import com.torbevan.torbevan.model.SubEvent;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SubEventsListAdapter extends RecyclerView.Adapter<SubEventsListAdapter.ViewHolder> {


    /**
     * Receives the tapped SubEvent and is set through setOnSubEventClickListener.
     */
    private OnSubEventClickListener onSubEventClickListener;
    private Activity activity;
    private List<SubEvent> list;

    public void setOnSubEventClickListener(OnSubEventClickListener onSubEventClickListener) {
        this.onSubEventClickListener = onSubEventClickListener;
    }

    public SubEventsListAdapter(Activity activity, List<SubEvent> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.litm_event, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SubEvent event = list.get(position);
        if (event != null) {
            // The thumbnail is resized to 150x100 and center-cropped, with the placeholder shown
            // until the image loads.
            Picasso.with(activity.getApplicationContext()).load(event.getImageNormal()).resize(150, 100).centerCrop().placeholder(R.drawable.placeholder).into(holder.ivEventList);
            holder.txtEventTitle.setText(event.getName());
            // The location is written as it is, and the view is not hidden when the location is
            // empty or null.
            holder.txtEventLocation.setText(event.getLocation());
            // The empty default clears any date left over on a recycled row when this sub-event
            // has none.
            String formattedDate = "";
            if(event.getFormattedDate() != null){
                formattedDate = event.getFormattedDate();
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
        public MaterialRippleLayout root;

        public ViewHolder(View itemView) {
            super(itemView);
            // The view with id root in litm_event has to be a MaterialRippleLayout, or this cast
            // fails when the holder is created.
            root = (MaterialRippleLayout) itemView.findViewById(R.id.root);
            ivEventList = (SelectableRoundedImageView) itemView.findViewById(R.id.ivEventList);
            txtEventTitle = (TextView) itemView.findViewById(R.id.txtEventTitle);
            txtEventLocation = (TextView) itemView.findViewById(R.id.txtEventLocation);
            txtEventDate = (TextView) itemView.findViewById(R.id.txtEventDate);

            // The click handler is set once per holder rather than on each bind, which is why it
            // reads the position when the click happens.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so a reused holder reports the item it
                    // currently shows rather than the one it was created for.
                    onSubEventClickListener.onSubEventClickListener(list.get(getAdapterPosition()));
                }
            });

        }
    }


    /**
     * Callback interface that receives the SubEvent behind the tapped row.
     */
    public interface OnSubEventClickListener {
        void onSubEventClickListener(SubEvent subEvent);
    }

}
