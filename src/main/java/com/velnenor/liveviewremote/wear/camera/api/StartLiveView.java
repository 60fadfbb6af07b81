package com.velnenor.liveviewremote.wear.camera.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnenor.liveviewremote.wear.camera.CameraController;
import com.velnenor.liveviewremote.util.LogUtil;
import com.velnenor.liveviewremote.wear.view.BitmapPool;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Parses Live View image stream. This class parses the datagram of Remote Camera Protocol v1.0 that
 * kept in the input stream. Each image is decoded with
 * {@link BitmapFactory#decodeByteArray(byte[], int, int, BitmapFactory.Options) decodeByteArray}.
 */
public final class StartLiveView extends ApiRequest {

    /**
     * Payload type for live view image data.
     */
    private static final byte IMAGE_PAYLOAD_TYPE = 0x01;
    /**
     * A surplus capacity of internal buffer to prevent unnecessary alloc/dealloc.
     */
    private static final int BUFFER_MARGIN = 1024 * 10;
    /**
     * Indicates the viewfinding state.
     */
    private final AtomicBoolean mIsParsing = new AtomicBoolean();
    /**
     * Buffer queue which is filled with jpeg image.
     */
    private final BlockingQueue<RemoteCameraImage> mJpegQueue =
            new ArrayBlockingQueue<>(2);
    /**
     * Cached RemoteCameraImage instances to avoid wasteful instantiations.
     */
    private final BlockingQueue<RemoteCameraImage> mCache =
            new ArrayBlockingQueue<>(4);
    /**
     * A pool of Bitmap image with 8 slots.
     */
    private final BitmapPool mBitmapPool = new BitmapPool(8);
    /**
     * An exception thrown by the retrieve thread.
     */
    private Throwable mException;

    /**
     * Constructor of create request for startLiveview event.
     */
    public StartLiveView() {
        // parseImage resets mIsParsing and mException on entry. The same instance can parse again
        // after an earlier call has returned.
        super("startLiveview", API_VERSION_1_0);
    }

    /**
     * Parse Live View image stream.
     *
     * @param inputStream {@link InputStream} to open.
     * @param callback  for view finder display.
     * @param width       of CameraSurface.
     * @param height      of CameraSurface.
     * @throws java.io.IOException when the retrieve thread failed.
     */
    public void parseImage(final BufferedInputStream inputStream,
            final CameraController.CameraControllerCallback callback,
            final int width, final int height) throws IOException {
        LogUtil.methodEntry();

        // Set before either thread starts, so the drawing loop's first check sees true.
        mIsParsing.set(true);
        mException = null;

        final Thread retrieveThread = new Thread() {
            @Override
            public void run() {
                // Read while the queue is empty, since a finished run clears it in finally. This
                // gives the queue's full size, 2.
                final int capacity = mJpegQueue.remainingCapacity();
                // Each frame begins with an 8-byte common header and a 128-byte payload header.
                // Both are read in full before the payload.
                final ByteBuffer commonHeader = ByteBuffer.allocate(8);
                final ByteBuffer payloadHeader = ByteBuffer.allocate(128);
                try {
                    while (true) {
                        commonHeader.clear();
                        payloadHeader.clear();
                        StartLiveView.readBytes(inputStream, commonHeader.array(),
                                commonHeader.remaining());
                        StartLiveView.readBytes(inputStream, payloadHeader.array(),
                                payloadHeader.remaining());

                        // Padding follows the payload and must be skipped too, or the next header
                        // read would be misaligned.
                        final int payloadSize = StartLiveView.getPayloadDataSize(payloadHeader);
                        final int paddingSize = payloadHeader.get(7) & 0xFF;

                        // Byte 1 of the common header is the payload type. Other payloads are
                        // skipped with their padding so the next read lands on a header.
                        if (commonHeader.get(1) != IMAGE_PAYLOAD_TYPE) {
                            StartLiveView.skipBytes(inputStream, payloadSize + paddingSize);
                            continue;
                        }

                        // A cached buffer is reused when it fits. Otherwise a new one is allocated
                        // with 10 KB spare, so slightly bigger later frames still fit. A payload
                        // size of 0 always allocates.
                        RemoteCameraImage image = mCache.poll();
                        if (image == null || !image.ensureCapacity(payloadSize)) {
                            LogUtil.d("Evict " + image);
                            image = new RemoteCameraImage(payloadSize + BUFFER_MARGIN);
                            LogUtil.d("Allocate " + image);
                        }
                        image.readBytes(inputStream, payloadSize);
                        StartLiveView.skipBytes(inputStream, paddingSize);

                        // Only this thread adds, so after the oldest frame is dropped there is
                        // room and add cannot throw. The newest frame always replaces older
                        // undrawn ones. A dropped buffer returns to the cache if there is space.
                        if (mJpegQueue.size() >= capacity) {
                            final RemoteCameraImage evicted = mJpegQueue.poll();
                            if (evicted != null && !mCache.offer(evicted)) {
                                LogUtil.d("Evict " + evicted);
                            }
                        }
                        mJpegQueue.add(image);
                    }
                } catch (Exception e) {
                    LogUtil.d("LiveView retrieve thread Exception");
                    // Any failure ends the loop. The exception is kept for parseImage to rethrow.
                    mException = e;
                } finally {
                    // Clearing the flag lets the drawing loop end, and undrawn frames are
                    // discarded.
                    mIsParsing.set(false);
                    mJpegQueue.clear();
                }
            }
        };
        final Thread drawingThread = new Thread() {
            @Override
            public void run() {
                final BitmapFactory.Options options = new BitmapFactory.Options();

                options.inSampleSize = 1;
                // inBitmap reuse needs a mutable target, so decoded bitmaps are mutable.
                options.inMutable = true;

                while (mIsParsing.get()) {
                    try {
                        // Blocks until a frame arrives. Once the stream is done, the interrupt
                        // from parseImage frees it.
                        final RemoteCameraImage image = mJpegQueue.take();
                        final BitmapPool.BitmapContainer container = mBitmapPool.obtain();

                        // A free pooled bitmap is decoded into directly. With none free, the
                        // decoder allocates and the new bitmap is stored in the pool below.
                        if (container != null) {
                            options.inBitmap = container.bitmap;
                        } else {
                            options.inBitmap = null;
                        }

                        final Bitmap bitmap = image.createBitmap(width, height, options);
                        // The buffer is not needed after decoding. It returns to the cache, or is
                        // dropped when the cache already holds 4.
                        if (!mCache.offer(image)) {
                            LogUtil.d("Evict " + image);
                        }
                        if (bitmap != null) {
                            BitmapPool.BitmapContainer updatedContainer = container;
                            if (updatedContainer == null) {
                                LogUtil.d("store bitmap");
                                updatedContainer = mBitmapPool.store(bitmap);
                            }
                            callback.onUpdateLiveView(updatedContainer);

                        } else if (container != null) {
                            container.dispose();
                        }

                    } catch (InterruptedException e) {
                        LogUtil.d("LiveView drawing thread was interrupted");
                        break;
                    }
                }

                // The null tells the callback that viewfinding has stopped.
                callback.onUpdateLiveView(null);
            }
        };

        retrieveThread.start();
        drawingThread.start();

        try {
            // Blocks the caller for the whole stream. An interrupt ends the wait.
            retrieveThread.join();
        } catch (InterruptedException e) {
            // The interrupt is kept in the thread's status for the caller.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on both exit paths, so the drawing thread does not stay blocked in take().
            drawingThread.interrupt();
        }

        // join makes the retrieve thread's write visible here. A captured failure is rethrown as
        // IOException.
        if (mException != null) {
            throw new IOException("RetrieveThread got " + mException, mException);
        }
    }

    /**
     * Skip a specific length of bytes in this stream.
     * It keeps to read the input stream until it reaches to the specified length.
     *
     * @param inputStream {@link InputStream} to open.
     * @param length      of bytes.
     * @throws java.io.IOException when it is failed to skip.
     * @see InputStream#skip(long)
     */
    private static void skipBytes(final InputStream inputStream, final int length)
            throws IOException {
        long lengthLeft;
        // skip may skip less than asked, so this repeats until the whole length is consumed. A
        // length of 0 or less skips nothing. skip gives 0 at the end of the stream, so a byte is
        // read then to tell the end from a slow stream.
        for (lengthLeft = length; 0 < lengthLeft;) {
            long skipped = inputStream.skip(lengthLeft);
            if (skipped == 0) {
                if (inputStream.read() == -1) {
                    throw new EOFException("The stream ended before " + length + " bytes");
                }
                skipped = 1;
            }
            lengthLeft -= skipped;
        }
    }

    /**
     * Get a length of payload data from payload header.
     * The size is stored as a 3-byte big-endian value at offset 4.
     *
     * @param payloadHeader {@link java.nio.ByteBuffer} that contains a payload header.
     * @return size of bytes.
     */
    private static int getPayloadDataSize(final ByteBuffer payloadHeader) {
        final int byte2 = payloadHeader.get(4) & 0xFF;
        final int byte1 = payloadHeader.get(5) & 0xFF;
        final int byte0 = payloadHeader.get(6) & 0xFF;
        // Bytes 0x01 0x02 0x03 give 66051; the largest possible size is 16,777,215.
        return (byte2) << 16 | (byte1 << 8) | byte0;
    }

    /**
     * Read a specific length of byte array from the input stream.
     * It keeps to read the input stream until it reaches the specified length.
     *
     * @param inputStream {@link InputStream} to open.
     * @param bytes       to store.
     * @param length      of bytes to read.
     * @throws java.io.IOException when it is failed to read bytes.
     */
    static void readBytes(final InputStream inputStream, final byte[] bytes,
            final int length) throws IOException {
        int offset = 0;
        int lengthLeft = length;
        while (true) {
            // read may return fewer bytes than asked, so this repeats with the remaining length,
            // filling from offset 0.
            final int readed = inputStream.read(bytes, offset, lengthLeft);
            if (readed == -1) {
                throw new EOFException("The stream ended before " + length + " bytes");
            }
            if ((lengthLeft -= readed) == 0) {
                break;
            }
            offset += readed;
        }
    }

}
