package com.torbevan.torbevan.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.database.DatabaseHelper;

/**
 * Activity with the shared container layout (toolbar plus flActivityContainer); subclasses add
 * their own content into the container.
 */
public class BaseActivity extends AppCompatActivity {

    protected DatabaseHelper dbh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        dbh = DatabaseHelper.getInstance(this);
    }
}
