/*
 * Gives a ViewPager one full-image page per list item, built from that item's normal-size URL.
 */
package com.torbevan.torbevan.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torbevan.torbevan.fragment.EventGalleryFragment;
import com.torbevan.torbevan.model.ImageInterface;

import java.util.ArrayList;

/**
 * One EventGalleryFragment page per image, showing the image's normal-size URL.
 */
public class GallerySliderAdapter extends FragmentStatePagerAdapter {

    private ArrayList<ImageInterface> list;

    public GallerySliderAdapter(FragmentManager fm, ArrayList<ImageInterface> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter drops pages far from the current one and saves their state, so
        // this can run again for a position already shown. Each call reads the list again, so the
        // list must still hold that position.
        return EventGalleryFragment.newInstance(list.get(position).getImageNormalUrl());
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
