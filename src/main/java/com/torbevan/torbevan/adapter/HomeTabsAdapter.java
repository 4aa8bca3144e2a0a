/*
 * Supplies the home ViewPager with three fixed tabs and builds each tab's fragment and title from
 * the position alone. Positions 0 and 1 map to events and products, and every other position falls
 * to news, so only getCount keeps the pager at three tabs.
 */
package com.torbevan.torbevan.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.torbevan.torbevan.R;
import com.torbevan.torbevan.fragment.EventsListFragment;
import com.torbevan.torbevan.fragment.NewsListFragment;
import com.torbevan.torbevan.fragment.ProductsHomeFragment;

/**
 * The three home tabs: events, products and news, in that order.
 */
public class HomeTabsAdapter extends FragmentPagerAdapter {

    private static final int TAB_COUNT = 3;

    /**
     * Kept only to read the tab titles from resources in getPageTitle.
     */
    private Context context;

    public HomeTabsAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter keeps created tab fragments in the manager, so this runs only when
        // a tab's fragment does not exist yet, not on every swipe.
        switch (position) {
            case 0:
                return EventsListFragment.newInstance();
            case 1:
                return ProductsHomeFragment.newInstance(true);
            default:
                return NewsListFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.menu_events);
            case 1:
                return context.getResources().getString(R.string.menu_products);
            default:
                return context.getResources().getString(R.string.menu_news);
        }
    }
}
