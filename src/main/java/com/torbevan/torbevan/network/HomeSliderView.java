/*
 * Builds the view for one slide when the slider library asks for it. It inflates the slide layout
 * and copies the description set on the base view into the text. It then hands the view and its
 * image view to bindEventAndShow from the base class.
 */
package com.torbevan.torbevan.network;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.torbevan.torbevan.R;

/**
 * One home page slide: the image, with its description across the bottom edge.
 */
public class HomeSliderView extends BaseSliderView {

    public HomeSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        // A new view is inflated on every call, and with a null parent the root's XML layout
        // parameters are not applied here.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.home_slider_item, null);
        ImageView ivSlider = (ImageView) v.findViewById(R.id.ivHomeSlider);
        TextView txtDescription = (TextView) v.findViewById(R.id.txtHomeSliderDescription);
        txtDescription.setText(getDescription());
        bindEventAndShow(v, ivSlider);
        return v;
    }
}
