/*
 * Unit tests of the rules the camera code relies on. SonyCameraUtil must accept only camera SSIDs.
 * SonyCameraEvents must read a getEvent result array by fixed slot and drop the whole response
 * when one entry is broken. SonyCameraEventsObserver must dispatch only changed state and end a
 * loop superseded by a restart. StartLiveView.parseImage must read framed packets and fail when
 * the stream ends. The events and storage helpers build result arrays, packet builds one framed
 * live view packet, and recorder collects live view updates, recording null as the NULL container.
 */
package com.velnenor.liveviewremote.wear.camera.api;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.liveviewremote.standin.CameraStandIn;
import com.velnenor.liveviewremote.standin.WatchHost;
import com.velnenor.liveviewremote.util.Constants;
import com.velnenor.liveviewremote.wear.camera.CameraController;
import com.velnenor.liveviewremote.wear.camera.api.events.ShootModeEvent;
import com.velnenor.liveviewremote.wear.camera.api.events.SonyCameraEvents;
import com.velnenor.liveviewremote.wear.camera.api.events.SonyCameraEventsObserver;
import com.velnenor.liveviewremote.wear.connectivity.HttpClient;
import com.velnenor.liveviewremote.wear.camera.api.events.StorageInformationEvent;
import com.velnenor.liveviewremote.wear.util.SonyCameraUtil;
import com.velnenor.liveviewremote.wear.view.BitmapPool;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the camera jobs rest on: SSIDs, getEvent parsing and live view packets. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewAndEventsTest {

    @Test
    public void onlyCameraSsidsMatch() {
        // Four characters between "DIRECT-" and the colon are accepted, with or without a
        // surrounding pair of quotes.
        assertTrue(SonyCameraUtil.isTargetCamera("DIRECT-Ab1C:DSC-QX10"));
        assertTrue(SonyCameraUtil.isTargetCamera("\"DIRECT-Ab1C:DSC-QX10\""));
        // Three characters in that part are rejected.
        assertFalse(SonyCameraUtil.isTargetCamera("DIRECT-Ab1:DSC-QX10"));
        // A quote with no closing partner is rejected rather than stripped.
        assertFalse(SonyCameraUtil.isTargetCamera("\"DIRECT-Ab1C:DSC-QX10"));
        assertFalse(SonyCameraUtil.isTargetCamera("HomeNetwork"));
        assertFalse(SonyCameraUtil.isTargetCamera("<unknown ssid>"));
        // Null yields false rather than an exception.
        assertFalse(SonyCameraUtil.isTargetCamera(null));
    }

    /**
     * Builds a getEvent result of 22 slots, all JSON null except available APIs at 0, camera
     * status at 1, storage at 10 and shoot mode at 21. Every other slot, such as camera function,
     * stays null.
     */
    private static JSONArray events(JSONArray storage) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < 22; i++) {
            result.put(JSONObject.NULL);
        }
        result.put(0, new JSONObject().put("type", "availableApiList")
                .put("names", new JSONArray().put("actTakePicture")));
        result.put(1, new JSONObject().put("type", "cameraStatus").put("cameraStatus", "IDLE"));
        result.put(10, storage);
        result.put(21, new JSONObject().put("type", "shootMode").put("currentShootMode", "still")
                .put("shootModeCandidates", new JSONArray().put("still").put("movie")));
        return result;
    }

    /**
     * One storageInformation entry in an array, with its ID, recordable image count and recordable
     * minutes.
     */
    private static JSONArray storage(String id, int images, int minutes) throws Exception {
        return new JSONArray().put(new JSONObject().put("type", "storageInformation")
                .put("storageID", id).put("numberOfRecordableImages", images)
                .put("recordableTime", minutes));
    }

    @Test
    public void getEventIsReadFromItsIndexesAndABrokenEventDropsTheResponse() throws Exception {
        SonyCameraEvents events = SonyCameraEvents.parse(new JSONObject()
                .put("result", events(storage("Memory Card 1", 0, 5))).toString());
        assertTrue(events.mAvailableApiList.isAvailable("actTakePicture"));
        assertFalse(events.mAvailableApiList.isAvailable("startMovieRec"));
        assertEquals("IDLE", events.mCameraStatus.mCameraStatus);
        assertEquals("still", events.mShootMode.mCurrentShootMode);
        assertNull(events.mCameraFunction);
        // Zero recordable images with five minutes left still counts as available storage.
        assertTrue(events.mStorageInfo.isStorageAvailable());

        StorageInformationEvent noMedia = SonyCameraEvents.parse(new JSONObject()
                .put("result", events(storage("No Media", 3, 3))).toString()).mStorageInfo;
        // The "No Media" ID makes storage unavailable even with nonzero counts.
        assertFalse(noMedia.isStorageAvailable());
        StorageInformationEvent full = SonyCameraEvents.parse(new JSONObject()
                .put("result", events(storage("Memory Card 1", 0, 0))).toString()).mStorageInfo;
        // Zero images and zero minutes is unavailable.
        assertFalse(full.isStorageAvailable());

        JSONArray broken = events(storage("Memory Card 1", 1, 1));
        // A camera status entry without its value breaks parsing.
        broken.put(1, new JSONObject().put("type", "cameraStatus"));
        SonyCameraEvents dropped = SonyCameraEvents.parse(
                new JSONObject().put("result", broken).toString());
        // Even the API list at slot 0, which precedes the broken entry, comes back null, so one
        // bad entry drops the whole response.
        assertNull(dropped.mAvailableApiList);
        assertNull(dropped.mShootMode);
    }

    @Test
    public void observerDispatchesOnlyChanges() throws Exception {
        // The camera closes when the block ends, after both observer runs have stopped.
        try (CameraStandIn camera = new CameraStandIn()) {
            SonyCameraEventsObserver observer = new SonyCameraEventsObserver(
                    Uri.parse(camera.getBaseUrl() + "/sony/camera"));
            final List<String> modes = new CopyOnWriteArrayList<>();
            observer.registerEventReceiver(new SonyCameraEventsObserver.SonyCameraEventReceiver(
                    new Handler(Looper.getMainLooper())) {
                @Override
                public void onShootModeChanged(ShootModeEvent shootMode) {
                    modes.add(shootMode.mCurrentShootMode);
                }
            });
            // Threads with this name that already exist are kept, so that only those started below
            // are counted later.
            Set<Thread> earlier = pollingThreads();
            observer.start();
            // The first poll reports "still" as a change from no state.
            assertTrue(WatchHost.waitFor(() -> modes.size() == 1, 5000));
            // Long polls that bring the same state dispatch nothing.
            assertFalse(WatchHost.waitFor(() -> modes.size() > 1, 1500));
            // Changes the mode on the camera over HTTP; getResponseCode waits for the request to
            // complete before the observer is checked.
            new HttpClient().post(Uri.parse(camera.getBaseUrl() + "/sony/camera"),
                    new SetShootMode("movie").mJsonObject.toString()).getResponseCode();
            assertTrue(WatchHost.waitFor(() -> modes.size() == 2, 5000));
            observer.stop();
            assertEquals("[still, movie]", modes.toString());

            // Started again while the stopped loop waits on its long poll: that loop ends.
            observer.start();
            // Threads started since the snapshot are the stopped loop's and the new one's; only
            // one may stay alive, showing the older loop ended.
            Set<Thread> started = pollingThreads();
            started.removeAll(earlier);
            assertTrue(WatchHost.waitFor(() -> started.stream().filter(Thread::isAlive).count() == 1,
                    5000));
            observer.stop();
        }
    }

    private static Set<Thread> pollingThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("SonyCameraEventsObserverThread".equals(thread.getName())) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * Builds an 8-byte common header (0xFF, then the payload type) and a 128-byte payload header.
     * Bytes 4 to 6 of the payload header hold the payload size big-endian and byte 7 the padding
     * size; the payload follows at offset 136, then zero padding. Example: a 10-byte payload with
     * 3 padding bytes gives 8 + 128 + 10 + 3 = 149 bytes, with size bytes 0, 0, 10.
     */
    private static byte[] packet(int type, byte[] payload, int padding) {
        byte[] packet = new byte[8 + 128 + payload.length + padding];
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) type;
        packet[8 + 4] = (byte) (payload.length >> 16);
        packet[8 + 5] = (byte) (payload.length >> 8);
        packet[8 + 6] = (byte) payload.length;
        packet[8 + 7] = (byte) padding;
        System.arraycopy(payload, 0, packet, 136, payload.length);
        return packet;
    }

    @Test
    public void liveViewFramesAreParsedAndAnEndedStreamStopsTheViewfinder() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 64 by 48 JPEG serves as the frame's payload.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        PipedOutputStream camera = new PipedOutputStream();
        // The pipe lets the writer thread feed packets while parseImage reads them on the test
        // thread.
        BufferedInputStream stream = new BufferedInputStream(new PipedInputStream(camera, 65536));
        final CountDownLatch framed = new CountDownLatch(1);
        final List<BitmapPool.BitmapContainer> updates = new CopyOnWriteArrayList<>();
        CameraController.CameraControllerCallback callback = recorder(updates, framed);
        Thread writer = new Thread(() -> {
            try {
                // A type 0x02 packet comes first; the first recorded update holding a bitmap shows
                // that it produced no frame.
                camera.write(packet(0x02, new byte[10], 3));
                camera.write(packet(0x01, jpeg.toByteArray(), 4));
                camera.flush();
                // Waits until the frame reaches the callback, so the garbage and the end of the
                // stream come only after it.
                framed.await(5, TimeUnit.SECONDS);
                // Twenty zero bytes do not begin with 0xFF, and closing the pipe then ends the
                // stream.
                camera.write(new byte[20]);
                camera.close();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        writer.start();
        try {
            // Blocks on this thread until the stream fails.
            new StartLiveView().parseImage(stream, callback, 320, 320);
            fail("an ended stream is a failed stream");
        } catch (IOException expected) {
            // The viewfinder task reports it as a connectivity error.
        }
        writer.join();
        assertNotNull(updates.get(0).bitmap);
        // The null update can arrive after parseImage has thrown, so this polls up to 2 s for it
        // to be recorded last.
        long deadline = System.currentTimeMillis() + 2000;
        while (updates.get(updates.size() - 1) != NULL && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(NULL, updates.get(updates.size() - 1));
    }

    /**
     * Records every live view update, storing NULL in place of null, and counts down the latch so
     * the writer knows a frame was delivered.
     */
    private static CameraController.CameraControllerCallback recorder(
            final List<BitmapPool.BitmapContainer> updates, final CountDownLatch framed) {
        return new CameraController.CameraControllerCallback() {
            @Override
            public void onUpdateLiveView(BitmapPool.BitmapContainer container) {
                updates.add(container == null ? NULL : container);
                framed.countDown();
            }

            @Override
            public void onGetPictureResponse(Bitmap picture) {
            }

            @Override
            public void onPhotoResponse(String url) {
            }

            @Override
            public void onFunctionAvailabilityChanged(boolean still, boolean timer,
                    CameraController.RecordMovieState state) {
            }

            @Override
            public void onError(Constants.ErrorCode error) {
            }
        };
    }

    /**
     * The timeout fails the test if parseImage keeps reading past the end instead of throwing.
     */
    @Test(timeout = 10000)
    public void aStreamThatEndsInThePaddingStopsTheViewfinder() throws Exception {
        // The header declares 50 padding bytes, but the bytes are cut right after the 10-byte
        // payload (146 bytes), so the stream ends inside the padding.
        byte[] cut = Arrays.copyOf(packet(0x02, new byte[10], 50), 8 + 128 + 10);
        try {
            new StartLiveView().parseImage(new BufferedInputStream(new ByteArrayInputStream(cut)),
                    recorder(new CopyOnWriteArrayList<>(), new CountDownLatch(1)), 320, 320);
            fail("an ended stream is a failed stream");
        } catch (IOException expected) {
            // The retrieve thread stopped at the end instead of skipping on.
        }
    }

    /**
     * A single container that recorder stores in place of null, so the end-of-stream update can be
     * found in the update list.
     */
    private static final BitmapPool.BitmapContainer NULL =
            new BitmapPool(1).store(null);
}
