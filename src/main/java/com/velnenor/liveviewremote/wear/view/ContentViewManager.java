package com.velnenor.liveviewremote.wear.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.WindowInsets;

import com.velnenor.liveviewremote.R;

/**
 * A manager for an activity in order to switch Fragment views properly.
 */
public class ContentViewManager {

    /** The fragment manager of the activity. */
    private final FragmentManager mFragmentManager;

    /** Whether commit is allowed state in the activity. */
    private boolean mIsCommitAllowed;

    /**
     * A fragment transaction held while commit is not allowed.
     * It is committed once the "commit allowed" state is reached.
     */
    private FragmentTransaction mPendingTransaction;

    /**
     * Create an instance of the ContentViewManager.
     * @param activity An activity.
     */
    public ContentViewManager(final Activity activity) {
        // Sets the layout holding R.id.content and R.id.dialog, which every fragment operation
        // below targets.
        mFragmentManager = activity.getFragmentManager();
        activity.setContentView(R.layout.activity_main_wear);
        // Insets are passed to both containers explicitly and returned unconsumed.
        activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(
                new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(final View view,
                                                            final WindowInsets windowInsets) {
                        view.findViewById(R.id.dialog).onApplyWindowInsets(windowInsets);
                        view.findViewById(R.id.content).onApplyWindowInsets(windowInsets);
                        return windowInsets;
                    }
                });
    }

    /**
     * A foreground activity calls this method to allow the fragment transaction.
     */
    public void onResume() {
        // Set before the pending commit so calls made after this point commit directly.
        mIsCommitAllowed = true;
        if (mPendingTransaction != null) {
            // Commits every operation queued while paused, in call order, as one transaction.
            mPendingTransaction.commit();
            mPendingTransaction = null;
        }
    }

    /**
     * A foreground activity calls this method in order to prohibit the fragment transaction.
     */
    public void onPause() {
        // Committing after the activity has saved its state throws IllegalStateException, so later
        // operations are held in mPendingTransaction.
        mIsCommitAllowed = false;
    }

    /**
     * Get the fragment view on the content holder.
     * @return The fragment on the content holder.
     */
    public Fragment getContentFragment() {
        return mFragmentManager.findFragmentById(R.id.content);
    }

    /**
     * Set the new fragment view on the content holder.
     * @param fragment A fragment. The instance will be replaced to the
     *                 current content view.
     */
    public void setContentFragment(final Fragment fragment) {
        FragmentTransaction transaction = beginTransaction();
        transaction.replace(R.id.content, fragment);
        commit(transaction);
    }

    /**
     * Remove the fragment view on the content holder.
     */
    public void removeContentFragment() {
        Fragment contentFragment = mFragmentManager.findFragmentById(R.id.content);
        if (contentFragment != null) {
            FragmentTransaction transaction = beginTransaction();
            transaction.remove(contentFragment);
            commit(transaction);
        }
    }

    /**
     * Show a fragment dialog on the dialog holder.
     * @param dialog A fragment.
     */
    public void showDialog(final Fragment dialog) {
        // Only one dialog is shown; a call while one is present is ignored.
        Fragment contentFragment = mFragmentManager.findFragmentById(R.id.dialog);
        if (contentFragment == null) {
            FragmentTransaction transaction = beginTransaction();
            transaction.replace(R.id.dialog, dialog);
            commit(transaction);
        }
    }

    /**
     * Dismiss a fragment dialog on the dialog holder.
     */
    public void dismissDialog() {
        Fragment contentFragment = mFragmentManager.findFragmentById(R.id.dialog);
        if (contentFragment != null) {
            FragmentTransaction transaction = beginTransaction();
            transaction.remove(contentFragment);
            commit(transaction);
        }
    }

    /**
     * Begin a fragment transaction or reuse the pending transaction.
     * @return The instance of a fragment transaction.
     */
    @SuppressLint("CommitTransaction")
    private FragmentTransaction beginTransaction() {
        // Reusing the pending transaction lets operations made while paused accumulate rather than
        // overwrite each other.
        return mPendingTransaction == null
                ? mFragmentManager.beginTransaction() : mPendingTransaction;
    }

    /**
     * Commit the fragment transaction, or keep it pending while commit is not allowed.
     * @param transaction The fragment transaction to commit.
     */
    private void commit(final FragmentTransaction transaction) {
        if (mIsCommitAllowed) {
            transaction.commit();
        } else {
            // Replaces the field with the same object when it came from beginTransaction(); it is
            // committed in onResume.
            mPendingTransaction = transaction;
        }
    }

}
