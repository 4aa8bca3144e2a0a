/*
 * Shows product categories in a RecyclerView, each row with the category's normal image, loaded by
 * Picasso and cropped to 150x100 pixels, and its title. The list is held by reference, so a caller
 * changes it and then calls the adapter's notify methods for the rows to update.
 */
package com.torbevan.torbevan.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.model.Category;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Binds Category items to R.layout.litm_product_category rows with a thumbnail and the title.
 */
public class ProductCategoriesListAdapter extends RecyclerView.Adapter<ProductCategoriesListAdapter.ViewHolder> {

    private Activity activity;
    private ArrayList<Category> list;

    public ProductCategoriesListAdapter(Activity activity, ArrayList<Category> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public ProductCategoriesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.litm_product_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductCategoriesListAdapter.ViewHolder holder, int position) {
        // A null entry is skipped rather than failing the bind.
        Category category = list.get(position);

        if (category != null) {
            // resize followed by centerCrop scales the image to cover 150x100 and trims the
            // overflow. For example, a 600x600 image is scaled by max(0.25, 0.167)=0.25 to
            // 150x150, then its middle 150x100 is kept.
            Picasso.with(activity.getApplicationContext())
                    .load(category.getImageNormal())
                    .resize(150, 100)
                    .centerCrop()
                    .placeholder(R.drawable.placeholder)
                    .into(holder.ivProductCategory);
            holder.txtProductCategoryTitle.setText(category.getTitle());
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivProductCategory;
        public TextView txtProductCategoryTitle;

        /**
         * Views are looked up once per holder here, so binding a recycled row only sets values.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            ivProductCategory = (ImageView) itemView.findViewById(R.id.ivProductCategory);
            txtProductCategoryTitle = (TextView) itemView.findViewById(R.id.txtProductCategoryTitle);
        }
    }
}
