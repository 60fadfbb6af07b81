/*
 * Stand-in for android.support.wearable.view.GridViewPager of the wearable UI library, which is
 * not served: the pages of the first row, one shown at a time; a horizontal swipe moves to the
 * next or the previous column.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {

    private FragmentGridPagerAdapter mAdapter;

    private Object[] mPages = new Object[0];

    private int mCurrentColumn;

    private float mDownX;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        mAdapter = adapter;
        mCurrentColumn = 0;
        mPages = new Object[adapter.getColumnCount(0)];
        for (int column = 0; column < mPages.length; column++) {
            mPages[column] = adapter.instantiateItem(this, 0, column);
        }
        adapter.finishUpdate(this);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showCurrentPage();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - mDownX;
                // The page changes at once when the finger lifts, with none of the library
                // GridViewPager's scrolling animation, and only the horizontal distance from down
                // to up counts.
                if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    int column = mCurrentColumn + (dx < 0 ? 1 : -1);
                    if (column >= 0 && column < mPages.length) {
                        mCurrentColumn = column;
                        showCurrentPage();
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void showCurrentPage() {
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(mAdapter.isViewFromObject(child, mPages[mCurrentColumn])
                    ? View.VISIBLE : View.GONE);
        }
    }
}
