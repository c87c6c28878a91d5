/*
 * Gives each unseen page a plain View tagged with its position, and uses mShown to record which
 * positions have been displayed. When a page is selected, onPageSelected marks it and calls
 * notifyDataSetChanged. getItemPosition then reports that page's placeholder as POSITION_NONE, so
 * the pager destroys it and calls instantiateItem again, which now builds the fragment. The
 * adapter must be added to the pager as its page-change listener, or no placeholder is ever
 * replaced.
 */
package com.belrolia.ru.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment pager adapter that builds a page's fragment only once the page is shown: a page the
 * pager keeps ready beside the current one holds an empty view until it is selected. It is also
 * the pager's page-change listener, which is how it hears that a page was selected.
 */
public abstract class LazyFragmentPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    private final FragmentManager mFragmentManager;
    /**
     * Positions allowed to build their fragment; entries are never removed, so a page once shown
     * stays a fragment.
     */
    private final SparseBooleanArray mShown = new SparseBooleanArray();

    public LazyFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        mFragmentManager = fm;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The current page, and a page whose fragment the manager kept or restored (it is tagged
        // as FragmentPagerAdapter tags it), count as shown.
        if (position == ((ViewPager) container).getCurrentItem() || mFragmentManager.findFragmentByTag(
                "android:switcher:" + container.getId() + ":" + getItemId(position)) != null) {
            mShown.put(position, true);
        }
        if (mShown.get(position)) {
            return super.instantiateItem(container, position);
        }
        View placeholder = new View(container.getContext());
        // getItemPosition reads this tag to learn which page the placeholder stands for.
        placeholder.setTag(position);
        container.addView(placeholder);
        return placeholder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Placeholders are removed directly; fragments go through the super class's fragment
        // transaction.
        if (object instanceof View) {
            container.removeView((View) object);
        } else {
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // A placeholder is passed as null because the super class would cast the primary item to
        // Fragment.
        super.setPrimaryItem(container, position, object instanceof Fragment ? object : null);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A placeholder is its own page view; for fragments, the super class compares the view
        // against the fragment's view.
        return object instanceof View ? view == object : super.isViewFromObject(view, object);
    }

    /**
     * A placeholder whose page has been shown is dropped, so that the pager builds the fragment.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object instanceof View && mShown.get((Integer) ((View) object).getTag())) {
            return POSITION_NONE;
        }
        // Fragments and placeholders of unshown pages stay where they are.
        return POSITION_UNCHANGED;
    }

    @Override
    public void onPageSelected(int position) {
        // Only the first selection of a page triggers the rebuild; later selections return at
        // once.
        if (!mShown.get(position)) {
            mShown.put(position, true);
            notifyDataSetChanged();
        }
    }

    /**
     * Only a selection builds a page; scrolling past one does not.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
