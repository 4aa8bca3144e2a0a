package com.torbevan.torbevan.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torbevan.torbevan.R;

/**
 * Screen shown instead of a notification article when there is no internet connection.
 */
public class NoConnAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_conn);
    }
}
