/*
 * Wraps the map's own view in a FrameLayout that sees the start of each touch and calls a
 * registered listener before the map handles it. A scroll container holding the map can use that
 * call to stop intercepting the gesture.
 */
package com.torbevan.torbevan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment that reports touches on the map, so a scrolling parent can let the map take the
 * gesture.
 */
public class CustomSupportMapFragment extends SupportMapFragment {

    public interface OnTouchListener {
        void onTouch();
    }

    private OnTouchListener mListener;

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout wrapper = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // The listener fires only on ACTION_DOWN, so it runs once per gesture and not on
                // each move. When no listener is set, touches pass through without a call.
                if (ev.getAction() == MotionEvent.ACTION_DOWN && mListener != null) {
                    mListener.onTouch();
                }
                // The event still goes on to the map, so it pans and zooms as usual.
                return super.dispatchTouchEvent(ev);
            }
        };
        wrapper.addView(mapView);
        return wrapper;
    }
}
