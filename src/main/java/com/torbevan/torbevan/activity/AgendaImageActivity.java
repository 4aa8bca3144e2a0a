/*
 * Loads one agenda image from the URL passed in the launching intent into a ResizableImageView,
 * and shows a placeholder drawable until Picasso has fetched it.
 */
package com.torbevan.torbevan.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.helper.ResizableImageView;
import com.torbevan.torbevan.util.AppConstants;
import com.squareup.picasso.Picasso;

/**
 * Shows the event agenda image whose URL comes in the extra "agenda_img_url", full width and
 * scrollable.
 */
public class AgendaImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda_image);

        ResizableImageView rivAgendaImage = (ResizableImageView) findViewById(R.id.rivAgendaImage);
        String imageUrl = getIntent().getStringExtra(AppConstants.EXTRA_AGENDA_IMG_URL);

        // Picasso fetches the image off the main thread and sets it on the view when it is done.
        // If the extra is missing, the URL is null and the placeholder stays.
        Picasso.with(getApplicationContext())
                .load(imageUrl)
                .placeholder(R.drawable.placeholder)
                .into(rivAgendaImage);
    }
}
