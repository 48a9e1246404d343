/*
 * Keeps two parallel lists, titles and fragments, which addTab fills and getItem and getPageTitle
 * read by position.
 */
package com.dorvira.mark2.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragments, each with its tab title.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {
    /**
     * The same index in both lists is one tab. addTab is the only method that writes to them, so
     * they always have the same length.
     */
    private final List<Fragment> mFragments = new ArrayList<Fragment>();
    private final List<CharSequence> mTitles = new ArrayList<CharSequence>();

    public TabsPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public void addTab(CharSequence title, Fragment fragment) {
        mTitles.add(title);
        mFragments.add(fragment);
        // Tells the pager and its tab strip that the count changed, so a tab added after
        // setAdapter appears.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance rather than creating a new one.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
