package com.velnenor.liveviewremote.wear.view;

import android.graphics.Bitmap;

import com.velnenor.liveviewremote.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * BitmapPool is a class for recycling Bitmaps to avoid the performance impact of creating objects.
 */
public class BitmapPool {

    private final int mCapacity;

    private final BlockingQueue<BitmapContainer> mPool;

    /**
     * Number of containers handed out by store() and not yet disposed. obtain() compares it with
     * the capacity to decide whether to block.
     */
    private int mStored;

    /**
     * Creates a BitmapPool.
     *
     * @param capacity Maximum number of elements to store
     */
    public BitmapPool(int capacity) {
        mCapacity = capacity;
        mPool = new ArrayBlockingQueue<>(capacity);
    }

    /**
     * Obtains a BitmapContainer from the pool. Returns null if the pool is empty and not yet full,
     * otherwise waits for a container to be recycled.
     */
    public BitmapContainer obtain() throws InterruptedException {
        // Below capacity, this returns at once, giving null when nothing is recycled, so the
        // caller makes a new Bitmap and stores it. At capacity it blocks. With capacity 2, the
        // first two calls on an empty pool return null and the third waits for recycle().
        return mCapacity > mStored ? mPool.poll() : mPool.take();
    }

    /**
     * Stores a Bitmap in the pool, or at least gives it to be stored.
     *
     * @return A BitmapContainer instance holding the Bitmap instance and wrapping a BitmapPool for
     * recycling
     */
    public BitmapContainer store(Bitmap bitmap) {
        // Only counts the container; it enters the queue only when recycle() is called.
        mStored++;
        return new BitmapContainer(bitmap, this);
    }

    private void restore(BitmapContainer container) {
        // The queue holds at most capacity entries; when it is full, the container is dropped
        // here.
        if (!mPool.offer(container)) {
            LogUtil.d("Evict " + container);
        }
    }

    private void remove(BitmapContainer container) {
        mPool.remove(container);
        mStored--;
    }

    /**
     * BitmapContainer is a class wrapping a Bitmap instance and holding a weak reference
     * to a BitmapPool {@link BitmapPool}.
     *
     * It provides two methods intended to be used when the Bitmap instance have reached its end of
     * life, one for recycling and one for disposing.
     */
    public static class BitmapContainer {

        public final Bitmap bitmap;

        /**
         * Weak, so containers do not keep the pool alive; once it is collected, recycle() and
         * dispose() do nothing.
         */
        private final WeakReference<BitmapPool> mPool;

        private BitmapContainer(Bitmap bitmap, BitmapPool pool) {
            this.bitmap = bitmap;
            this.mPool = new WeakReference<>(pool);
        }

        /**
         * Returns the container and its Bitmap to the pool for recycling.
         */
        public void recycle() {
            BitmapPool pool = mPool.get();
            if (pool != null) {
                pool.restore(this);
            }
        }

        /**
         * Removes the container and its Bitmap from the pool for disposing.
         */
        public void dispose() {
            BitmapPool pool = mPool.get();
            if (pool != null) {
                pool.remove(this);
            }
        }
    }
}
