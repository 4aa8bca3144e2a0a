package com.torbevan.torbevan.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.torbevan.torbevan.model.Specialty;

import java.util.ArrayList;

/**
 * Spinner adapter over Specialty items; each row shows the item's toString(), its name.
 */
public class SpinnerSpecialtyAdapter extends ArrayAdapter<Specialty> {

    public SpinnerSpecialtyAdapter(Activity activity, int resource, ArrayList<Specialty> list) {
        super(activity, resource, list);
    }
}
