/*
 * One-row, two-column wearable pager: column 0 creates a LiveViewFragment and column 1 a
 * SettingsFragment. instantiateItem and destroyItem keep mFragmentList matched to the fragments
 * the pager currently holds, so getLiveViewFragment can give callers the live-view page while it
 * exists, or null otherwise.
 */
package com.velnenor.liveviewremote.wear.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PageAdapter containing a {@link com.velnenor.liveviewremote.wear.view
 * .LiveViewFragment} and a {@link com.velnenor.liveviewremote.wear
 * .view.SettingsFragment}.
 */
public class LiveViewPagerAdapter extends FragmentGridPagerAdapter {

    private static final int PAGER_ROW_COUNT = 1;
    private static final int PAGER_COLUMN_COUNT = 2;
    private static final int COLUMN_LIVE_VIEW = 0;
    private static final int COLUMN_SETTINGS = 1;

    /**
     * Copy-on-write lets getLiveViewFragment iterate while pages are added or removed, without a
     * ConcurrentModificationException.
     */
    private List<Fragment> mFragmentList = new CopyOnWriteArrayList<>();

    public LiveViewPagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getFragment(final int row, final int column) {
        Fragment fragment;
        switch (column) {
            case COLUMN_LIVE_VIEW:
                fragment = new LiveViewFragment();
                break;
            case COLUMN_SETTINGS:
                fragment = new SettingsFragment();
                break;
            default:
                // Not reached for the two columns getColumnCount reports.
                fragment = null;
                break;
        }
        return fragment;
    }

    @Override
    public Fragment instantiateItem(final ViewGroup container, final int row, final int column) {
        Fragment fragment = (Fragment) super.instantiateItem(container, row, column);
        // Recorded here rather than in getFragment, so the list holds the instance the pager
        // actually returns.
        mFragmentList.add(fragment);
        return fragment;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int row, final int column,
                            final Object object) {
        super.destroyItem(container, row, column, object);
        // Fragment equality is identity, so exactly this page is removed.
        mFragmentList.remove(object);
    }

    @Override
    public int getRowCount() {
        return PAGER_ROW_COUNT;
    }

    @Override
    public int getColumnCount(final int row) {
        return PAGER_COLUMN_COUNT;
    }

    /**
     * Returns the first match; callers must handle null before the page is instantiated or after
     * it is destroyed.
     */
    public LiveViewFragment getLiveViewFragment() {
        for (Fragment f : mFragmentList) {
            if (f instanceof LiveViewFragment) {
                return (LiveViewFragment) f;
            }
        }
        return null;
    }
}
