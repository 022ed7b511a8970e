/*
 * The pager gets the page count from getCount and each page from getItem, both read straight from
 * the list passed to the constructor.
 */
package com.dalsanix.connect.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages for the main screen's tabs, one per fragment in list order.
 */
public class FragmentsAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragments;

    public FragmentsAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        // The list is kept rather than copied, so later changes to it show up in getCount and
        // getItem.
        mFragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
