/*
 * Pages a ViewPager through a list of fragments the caller keeps: getCount is the list size and
 * getItem is the element at a position. The list is held, not copied, and instantiateItem writes
 * into it, so it must support set and the caller's list changes with it.
 */
package com.velmemex.tiandin.sharehouse.main.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager的页面：依次为列表中的Fragment
 */
public class FragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> list_fragment;

    public FragmentAdapter(FragmentManager fm, List<Fragment> list_fragment) {
        super(fm);
        this.list_fragment = list_fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return list_fragment.get(position);
    }

    // After a restore the pager shows the fragments the system re-created; the list then holds those.
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        list_fragment.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return list_fragment.size();
    }
}
