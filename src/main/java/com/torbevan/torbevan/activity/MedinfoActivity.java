/*
 * Shows a MedinfoFragment in flContent below a title bar whose back image behaves like the system
 * Back key.
 */
package com.torbevan.torbevan.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.fragment.MedinfoFragment;

public class MedinfoActivity extends AppCompatActivity {

    @BindView(R.id.tvMedinfoTitle)
    TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medinfo);
        ButterKnife.bind(this);

        // After a configuration change the restored fragment is already in flContent.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flContent, new MedinfoFragment())
                    .commit();
        }
    }

    /**
     * Delegating to onBackPressed makes the back image act exactly like the system Back key,
     * including popping any fragment back stack first.
     */
    @OnClick(R.id.ivMedinfoBack)
    public void onBackClicked() {
        onBackPressed();
    }
}
