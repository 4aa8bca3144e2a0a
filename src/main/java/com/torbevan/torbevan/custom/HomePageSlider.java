/*
 * Slider layout that sets its own height from the width offered by the parent's measure spec and
 * ignores the height spec, then measures its content inside that box.
 */
package com.torbevan.torbevan.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.daimajia.slider.library.SliderLayout;

public class HomePageSlider extends SliderLayout {
    public HomePageSlider(Context context) {
        super(context);

    }

    public HomePageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomePageSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Height is computed as half of the width that widthMeasureSpec gives.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // Integer division rounds down, so for example a width of 1081 gives a height of 540.
        int parentHeight = parentWidth / 2;
        setMeasuredDimension(parentWidth, parentHeight);
        // Both sizes are passed to the superclass as EXACTLY specs, so a width of 1080 makes the
        // slider and its content measure to 1080x540.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.EXACTLY));
    }
}
