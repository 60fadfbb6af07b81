package com.velnenor.liveviewremote.wear.camera.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnenor.liveviewremote.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Binary buffer of remote camera image.
 */
final class RemoteCameraImage {

    /**
     * Buffer holding the encoded image data.
     */
    private final byte[] mBuffer;

    /**
     * Holds read length.
     */
    private int mLength;

    /**
     * Constructor of RemoteCameraImage.
     *
     * @param capacity of image data buffer.
     */
    public RemoteCameraImage(final int capacity) {
        // The size is fixed for the object's life. A larger payload needs a new instance; see
        // ensureCapacity.
        mBuffer = new byte[capacity];
    }

    /**
     * Check if buffer capacity is enough to hold length.
     *
     * @param length to hold to test if size of bytes is enough to hold.
     * @return true if the current capacity is larger than size. otherwise false
     */
    public boolean ensureCapacity(final int length) {
        // Accepts 1 up to the buffer length. Zero or negative sizes return false, so the caller
        // allocates a new image for them.
        return length > 0 && length <= mBuffer.length;
    }

    /**
     * Read the specific length of bytes and store it into buffer.
     *
     * @param inputStream {@link InputStream} to open.
     * @param length      of bytes to read.
     * @throws java.io.IOException when failed to read bytes.
     */
    public void readBytes(final InputStream inputStream, final int length) throws IOException {
        mLength = length;
        // The same read loop as the headers': a stream that ends first throws.
        StartLiveView.readBytes(inputStream, mBuffer, length);
    }

    /**
     * Calculate the most reasonable sample size of bitmap using its data size, width and height.
     *
     * @param dataWidth  of for bitmap.
     * @param dataHeight of for bitmap.
     * @param width      for touching scale of data size of bitmap.
     * @param height     for touching scale of data size of bitmap.
     * @return the optimal sample size of bitmap.
     */
    private static int getSampleSize(final int dataWidth, final int dataHeight, final int width,
            final int height) {
        int inSampleSize = 1;
        final int ratio = Math.max(dataWidth, dataHeight);
        final int threshold = Math.max(width, height);
        // Halves the longest side until it no longer exceeds the longest target side. With data
        // 1920x1080 and target 320x320, the loop ends at 3. That gives sample 4 and a decoded
        // longest side of 480, never below the target. Data already within twice the target gives
        // 1.
        while (threshold < (ratio / Math.pow(2, inSampleSize))) {
            inSampleSize++;
        }
        inSampleSize = (int)Math.pow(2, inSampleSize - 1);
        return inSampleSize;
    }

    /**
     * Create {@link android.graphics.Bitmap} using specific threshold of size.
     * Bitmap data will be created by using the inBitmap option of the given options, so that
     * newly created bitmap can reuse the memory block of inBitmap.
     *
     * @param width       for threshold of bitmap size.
     * @param height      for threshold of bitmap size.
     * @param baseOptions to decode, and it can reuse memory block of inBitmap instead of allocating
     *                    new one.
     * @return {@link android.graphics.Bitmap} from data of this buffer, or null when decoding
     *         failed.
     */
    public Bitmap createBitmap(final int width, final int height,
            final BitmapFactory.Options baseOptions) {
        // A separate options object keeps the bounds pass away from baseOptions.inBitmap. Only
        // inSampleSize is written back.
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(mBuffer, 0, mLength, options);
        options.inJustDecodeBounds = false;
        // baseOptions is changed in place, so the caller's options keep this sample size until the
        // next call.
        baseOptions.inSampleSize = RemoteCameraImage.getSampleSize(options.outWidth,
                options.outHeight, width, height);

        Bitmap bitmap = null;
        try {
            // BitmapFactory throws IllegalArgumentException when inBitmap cannot hold the decoded
            // image. That case returns null, like a failed decode.
            bitmap = BitmapFactory.decodeByteArray(mBuffer, 0, mLength, baseOptions);
        } catch (IllegalArgumentException e) {
            LogUtil.w("RemoteCameraImage got " + e);
        }
        return bitmap;
    }

    @Override
    public String toString() {
        return super.toString() + "{" + "capacity=" + mBuffer.length + "}";
    }
}
