package com.torbevan.torbevan.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.torbevan.torbevan.model.Country;

import java.util.ArrayList;

/**
 * Spinner adapter over Country items; each row shows the item's toString(), its name.
 */
public class SpinnerCountryAdapter extends ArrayAdapter<Country> {

    public SpinnerCountryAdapter(Activity activity, int resource, ArrayList<Country> list) {
        super(activity, resource, list);
    }
}
