/*
 * Thin ArrayAdapter over a list of strings; each row shows the string itself in the given layout
 * resource.
 */
package com.torbevan.torbevan.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner adapter over plain strings.
 */
public class SpinnerStringAdapter extends ArrayAdapter<String> {

    public SpinnerStringAdapter(Activity activity, int resource, ArrayList<String> list) {
        super(activity, resource, list);
    }
}
