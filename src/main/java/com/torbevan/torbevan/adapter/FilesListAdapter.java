/*
 * Feeds File items to a list view through ArrayAdapter, showing only each file's title in a row
 * inflated from litm_file_download. getView reuses the convertView the list hands back when there
 * is one, inflates a new row otherwise, and then sets the title for that position.
 */
package com.torbevan.torbevan.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.model.File;

import java.util.ArrayList;

public class FilesListAdapter extends ArrayAdapter<File> {

    private Activity activity;
    private ArrayList<File> list;


    public FilesListAdapter(Activity act, int resource, ArrayList<File> list) {
        super(act, resource, list);
        activity = act;
        this.list = list;


    }

    @Override
    public int getCount() {
        // The count comes from the list held here, which is the same object that was passed to the
        // superclass constructor.
        return list.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with a null parent, so no parent is used to build layout params
            // for its root element.
            v = vi.inflate(R.layout.litm_file_download, null);
        }
        File file = list.get(position);

        if (file != null) {

            // No holder is cached on the row, so the title view is looked up again on every call.
            TextView txtFileTitle = (TextView) v.findViewById(R.id.txtFileName);


            txtFileTitle.setText(file.getTitle());
        }

        return v;
    }

}
