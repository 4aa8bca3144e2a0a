/*
 * Displays one image from a URL with Picasso and hides the progress bar once loading succeeds or
 * fails. newInstance keeps the URL in a plain field rather than in the arguments. So
 * onSaveInstanceState writes it under KEY, and onCreate reads it back when the system recreates
 * the fragment.
 */
package com.torbevan.torbevan.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.helper.ResizableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class EventGalleryFragment extends Fragment {

    private ResizableImageView rivImage;
    private ProgressBar pbImage;

    private String imageUrl;
    private Context context;

    /**
     * Bundle key under which imageUrl survives recreation.
     */
    private static final String KEY = "Fr:gallery";

    public static EventGalleryFragment newInstance(String imageUrl) {
        EventGalleryFragment fragment = new EventGalleryFragment();
        fragment.imageUrl = imageUrl;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment recreated by the system is built without newInstance, so imageUrl stays null
        // until it is restored here.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY)) {
            imageUrl = savedInstanceState.getString(KEY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_slider_fragment, null);
        rivImage = (ResizableImageView) view.findViewById(R.id.rivGallerySlide);
        pbImage = (ProgressBar) view.findViewById(R.id.pbImage);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no URL nothing is loaded, and the progress bar stays visible.
        if (imageUrl != null) {
            // resize(800, 500) with centerCrop scales the image to cover an 800×500 box and crops
            // the overflow. On failure the placeholder is drawn, and onError still hides the bar.
            Picasso.with(context)
                    .load(imageUrl)
                    .resize(800, 500)
                    .centerCrop()
                    .error(R.drawable.placeholder)
                    .into(rivImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            pbImage.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            pbImage.setVisibility(View.GONE);
                        }
                    });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY, imageUrl);
    }
}
