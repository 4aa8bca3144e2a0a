/*
 * Shows products in a RecyclerView, each row with the product's main image and its title. The
 * image URL is read from the product's images group and loaded by Picasso at 150x100. The list is
 * held by reference, so a caller changes it and then calls the adapter's notify methods for the
 * rows to update.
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
import com.torbevan.torbevan.model.Product;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Binds Product items to R.layout.litm_product rows with the main image and the title.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {

    private Activity activity;
    private ArrayList<Product> list;

    public ProductListAdapter(Activity activity, ArrayList<Product> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public ProductListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.litm_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductListAdapter.ViewHolder holder, int position) {
        Product product = list.get(position);

        if (product != null) {
            // A product without a main image keeps the placeholder (Picasso shows it for a null URL).
            String imageUrl = null;
            // Both the images group and its main entry are checked for null, because dereferencing
            // either one when absent would throw during the bind.
            if (product.getImages() != null && product.getImages().getMain() != null) {
                imageUrl = product.getImages().getMain().getUrl();
            }
            // Same cover-and-crop as the other lists: a 300x100 image is scaled by max(0.5,
            // 1.0)=1.0, staying 300x100, and its middle 150 columns are kept.
            Picasso.with(activity.getApplicationContext())
                    .load(imageUrl)
                    .resize(150, 100)
                    .centerCrop()
                    .placeholder(R.drawable.placeholder)
                    .into(holder.ivProduct);
            holder.txtProductTitle.setText(product.getTitle());
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivProduct;
        public TextView txtProductTitle;

        /**
         * Views are looked up once here, so each bind of a recycled row only sets the image
         * request and the title.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            ivProduct = (ImageView) itemView.findViewById(R.id.ivProduct);
            txtProductTitle = (TextView) itemView.findViewById(R.id.txtProductTitle);
        }
    }
}
