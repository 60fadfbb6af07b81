package com.velnenor.liveviewremote.wear.view;

import android.app.Fragment;
import android.os.Bundle;
import android.support.wearable.view.GridViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.liveviewremote.R;

/**
 * The pager of the connected camera: the live view page and the settings page.
 */
public class MainGridFragment extends Fragment {

    private LiveViewPagerAdapter mPagerAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        GridViewPager pager =
                (GridViewPager) inflater.inflate(R.layout.fragment_main_grid, container, false);
        mPagerAdapter = new LiveViewPagerAdapter(getChildFragmentManager());
        pager.setAdapter(mPagerAdapter);
        return pager;
    }

    /**
     * @return the live view page, or null while it is not instantiated
     */
    public LiveViewFragment getLiveViewFragment() {
        return mPagerAdapter == null ? null : mPagerAdapter.getLiveViewFragment();
    }
}
