/*
 * Shows NewsArticle items in a RecyclerView using rows from litm_news, each with a thumbnail
 * loaded through Picasso, a title and a lead text. onCreateViewHolder inflates a row and its
 * ViewHolder caches the three child views, then onBindViewHolder fills them for the article at a
 * position. The adapter reads the caller's list by reference for both the item count and binding.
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
import com.torbevan.torbevan.model.NewsArticle;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.ViewHolder> {

    private Activity activity;
    private ArrayList<NewsArticle> list;

    public NewsListAdapter(Activity activity, ArrayList<NewsArticle> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public NewsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false the row gets layout params from the parent, and RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.litm_news, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsListAdapter.ViewHolder holder, int position) {
        NewsArticle article = list.get(position);

        // A null article leaves the recycled row unchanged from its previous binding.
        if (article != null) {
            // The thumbnail is resized to 150x100 and center-cropped, with the placeholder
            // drawable shown until loading completes.
            Picasso.with(activity.getApplicationContext())
                    .load(article.getImageNormal())
                    .resize(150, 100)
                    .centerCrop()
                    .placeholder(R.drawable.placeholder)
                    .into(holder.ivNews);
            holder.txtNewsTitle.setText(article.getTitle());
            holder.txtNewsLead.setText(article.getLead());
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public SelectableRoundedImageView ivNews;
        public TextView txtNewsTitle, txtNewsLead;

        public ViewHolder(View itemView) {
            super(itemView);

            // Each lookup runs once per holder, and the results are then reused every time the row
            // is rebound.
            ivNews = (SelectableRoundedImageView) itemView.findViewById(R.id.ivNews);
            txtNewsTitle = (TextView) itemView.findViewById(R.id.txtNewsTitle);
            txtNewsLead = (TextView) itemView.findViewById(R.id.txtNewsLead);

        }
    }
}
