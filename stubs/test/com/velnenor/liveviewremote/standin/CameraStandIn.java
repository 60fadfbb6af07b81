/*
 * Stand-in for the camera: answers SSDP M-SEARCH on a loopback UDP port with the LOCATION of its
 * device description, serves that description and the JSON-RPC "camera" endpoint with real state
 * (status, shoot mode, camera function, self-timer, storage), streams live view frames in the
 * packet format StartLiveView parses and serves each taken picture as a JPEG. Options: the API
 * version it reports, and storage without media. Tests and examples start it in-process; main()
 * runs it on its own and prints its ports.
 */
package com.velnenor.liveviewremote.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraStandIn implements Closeable {

    private static final String SEARCH_TARGET = "urn:schemas-sony-com:service:ScalarWebAPI:1";

    private static final long LONG_POLL_MSEC = 1000;

    private static final int FRAME_INTERVAL_MSEC = 100;

    private static final String[] METHODS = {"getApplicationInfo", "getMethodTypes", "getEvent",
            "setCameraFunction", "setShootMode", "setSelfTimer", "actTakePicture", "startRecMode",
            "startLiveview", "stopLiveview", "startMovieRec", "stopMovieRec"};

    private final String mApiVersion;

    private final boolean mNoMedia;

    private final InetAddress mLoopback = InetAddress.getLoopbackAddress();

    private final DatagramSocket mSsdpSocket;

    private final HttpServer mHttpServer;

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    /**
     * Every live view frame is this one solid green image, not a live picture as from a real
     * camera.
     */
    private final byte[] mFrameJpeg = jpeg(160, 120, Color.GREEN);

    private final byte[] mPictureJpeg = jpeg(320, 240, Color.BLUE);

    // The camera's state; each change bumps mVersion and wakes a waiting getEvent.
    private String mStatus = "IDLE";

    private String mShootMode = "still";

    private String mCameraFunction = "Remote Shooting";

    private int mSelfTimer;

    private int mPicturesTaken;

    private boolean mLiveViewOn;

    private long mVersion;

    private long mVersionSent = -1;

    /**
     * @param apiVersion the version getApplicationInfo reports, such as "2.0.0"
     * @param noMedia    true for storage without media
     */
    public CameraStandIn(String apiVersion, boolean noMedia) throws IOException {
        mApiVersion = apiVersion;
        mNoMedia = noMedia;
        // Binds a loopback port the system picks, whereas a real camera answers SSDP searches sent
        // to the multicast group on port 1900; searchers must be given getSsdpAddress().
        mSsdpSocket = new DatagramSocket(new InetSocketAddress(mLoopback, 0));
        mHttpServer = HttpServer.create(new InetSocketAddress(mLoopback, 0), 0);
        mHttpServer.setExecutor(mExecutor);
        mHttpServer.createContext("/dd.xml", exchange -> respond(exchange, "text/xml",
                description().getBytes(StandardCharsets.UTF_8)));
        mHttpServer.createContext("/sony/camera", this::handleRpc);
        mHttpServer.createContext("/liveview", this::streamLiveView);
        // HttpServer matches contexts by path prefix, so every /postview URL gets this same blue
        // image, whatever picture number it names, unlike a real camera's stored shot.
        mHttpServer.createContext("/postview", exchange -> respond(exchange, "image/jpeg",
                mPictureJpeg));
        mHttpServer.start();
        mExecutor.execute(this::answerSearches);
    }

    public CameraStandIn() throws IOException {
        this("2.0.0", false);
    }

    /** The address an M-SEARCH goes to, as host:port. */
    public String getSsdpAddress() {
        return mLoopback.getHostAddress() + ":" + mSsdpSocket.getLocalPort();
    }

    public String getBaseUrl() {
        return "http://" + mLoopback.getHostAddress() + ":" + mHttpServer.getAddress().getPort();
    }

    public synchronized String getStatus() {
        return mStatus;
    }

    public synchronized int getSelfTimer() {
        return mSelfTimer;
    }

    public synchronized int getPicturesTaken() {
        return mPicturesTaken;
    }

    @Override
    public void close() {
        mSsdpSocket.close();
        mHttpServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void answerSearches() {
        byte[] buffer = new byte[1024];
        while (!mSsdpSocket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                mSsdpSocket.receive(request);
                String message = new String(request.getData(), 0, request.getLength(),
                        StandardCharsets.UTF_8);
                if (message.startsWith("M-SEARCH") && message.contains(SEARCH_TARGET)) {
                    byte[] reply = ("HTTP/1.1 200 OK\r\n"
                            + "CACHE-CONTROL: max-age=1800\r\n"
                            + "EXT:\r\n"
                            + "LOCATION: " + getBaseUrl() + "/dd.xml\r\n"
                            + "ST: " + SEARCH_TARGET + "\r\n"
                            + "USN: uuid:camera-stand-in::" + SEARCH_TARGET + "\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8);
                    mSsdpSocket.send(new DatagramPacket(reply, reply.length,
                            request.getSocketAddress()));
                }
            } catch (IOException e) {
                // Closed.
            }
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<device xmlns:av=\"urn:schemas-sony-com:av\">\n"
                + "<friendlyName>DSC-QX10</friendlyName>\n"
                + "<av:X_ScalarWebAPI_DeviceInfo>\n"
                + "<av:X_ScalarWebAPI_ServiceList>\n"
                + "<av:X_ScalarWebAPI_Service>\n"
                + "<av:X_ScalarWebAPI_ServiceType>camera</av:X_ScalarWebAPI_ServiceType>\n"
                + "<av:X_ScalarWebAPI_ActionList_URL>" + getBaseUrl() + "/sony"
                + "</av:X_ScalarWebAPI_ActionList_URL>\n"
                + "</av:X_ScalarWebAPI_Service>\n"
                + "</av:X_ScalarWebAPI_ServiceList>\n"
                + "</av:X_ScalarWebAPI_DeviceInfo>\n"
                + "</device>\n"
                + "</root>\n";
    }

    private void handleRpc(HttpExchange exchange) throws IOException {
        JSONObject response;
        try {
            JSONObject request = new JSONObject(readAll(exchange.getRequestBody()));
            Object result = call(request.getString("method"), request.getJSONArray("params"));
            response = new JSONObject().put("id", request.getInt("id"));
            if (result instanceof RpcError) {
                response.put("error", new JSONArray().put(((RpcError) result).mCode)
                        .put(((RpcError) result).mMessage));
            } else {
                response.put("result", result);
            }
        } catch (JSONException | InterruptedException e) {
            response = new JSONObject();
        }
        respond(exchange, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object call(String method, JSONArray params) throws JSONException,
            InterruptedException {
        switch (method) {
            case "getApplicationInfo":
                return new JSONArray().put("Camera Stand-in").put(mApiVersion);
            case "getMethodTypes": {
                JSONArray types = new JSONArray();
                for (String name : METHODS) {
                    types.put(new JSONArray().put(name).put(new JSONArray()).put(new JSONArray())
                            .put("1.0"));
                }
                return types;
            }
            case "getEvent":
                return getEvent(params.getBoolean(0));
            case "setCameraFunction":
                synchronized (this) {
                    mCameraFunction = params.getString(0);
                    changed();
                }
                return new JSONArray().put(0);
            case "setShootMode":
                synchronized (this) {
                    if (!"IDLE".equals(mStatus)) {
                        return new RpcError(1, "Not Available Now");
                    }
                    mShootMode = params.getString(0);
                    changed();
                }
                return new JSONArray().put(0);
            case "setSelfTimer":
                synchronized (this) {
                    mSelfTimer = params.getInt(0);
                    changed();
                }
                return new JSONArray().put(0);
            case "actTakePicture":
                return takePicture();
            case "startRecMode":
                // Nothing here depends on startRecMode having been called, while some real cameras
                // refuse shooting calls until it is.
                return new JSONArray().put(0);
            case "startLiveview":
                synchronized (this) {
                    mLiveViewOn = true;
                }
                return new JSONArray().put(getBaseUrl() + "/liveview/stream");
            case "stopLiveview":
                synchronized (this) {
                    mLiveViewOn = false;
                }
                return new JSONArray().put(0);
            case "startMovieRec":
                return changeStatus("movie", "IDLE", "MovieRecording", 0);
            case "stopMovieRec":
                return changeStatus("movie", "MovieRecording", "IDLE", "");
            default:
                return new RpcError(12, "No Such Method");
        }
    }

    private Object takePicture() throws InterruptedException {
        int delaySec;
        synchronized (this) {
            if (!"still".equals(mShootMode) || !"IDLE".equals(mStatus)) {
                return new RpcError(1, "Not Available Now");
            }
            delaySec = mSelfTimer;
            mStatus = "StillCapturing";
            changed();
        }
        Thread.sleep(delaySec * 1000L + 100);
        synchronized (this) {
            mPicturesTaken++;
            mStatus = "IDLE";
            changed();
            return new JSONArray().put(new JSONArray()
                    .put(getBaseUrl() + "/postview/pict" + mPicturesTaken + ".jpg"));
        }
    }

    private synchronized Object changeStatus(String shootMode, String from, String to,
            Object result) {
        if (!shootMode.equals(mShootMode) || !from.equals(mStatus)) {
            return new RpcError(1, "Not Available Now");
        }
        mStatus = to;
        changed();
        return new JSONArray().put(result);
    }

    private synchronized JSONArray getEvent(boolean longPolling) throws JSONException,
            InterruptedException {
        long deadline = System.currentTimeMillis() + LONG_POLL_MSEC;
        while (longPolling && mVersionSent == mVersion && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        mVersionSent = mVersion;
        JSONArray available = new JSONArray();
        for (String name : METHODS) {
            if (isAvailable(name)) {
                available.put(name);
            }
        }
        JSONArray events = new JSONArray();
        for (int i = 0; i < 22; i++) {
            events.put(JSONObject.NULL);
        }
        events.put(0, new JSONObject().put("type", "availableApiList").put("names", available));
        events.put(1, new JSONObject().put("type", "cameraStatus").put("cameraStatus", mStatus));
        events.put(10, new JSONArray().put(new JSONObject().put("type", "storageInformation")
                .put("storageID", mNoMedia ? "No Media" : "Memory Card 1")
                .put("numberOfRecordableImages", mNoMedia ? 0 : 100)
                .put("recordableTime", mNoMedia ? 0 : 60)));
        events.put(12, new JSONObject().put("type", "cameraFunction")
                .put("currentCameraFunction", mCameraFunction)
                .put("cameraFunctionCandidates",
                        new JSONArray().put("Remote Shooting").put("Contents Transfer")));
        events.put(21, new JSONObject().put("type", "shootMode")
                .put("currentShootMode", mShootMode)
                .put("shootModeCandidates", new JSONArray().put("still").put("movie")));
        return events;
    }

    private boolean isAvailable(String method) {
        switch (method) {
            case "actTakePicture":
                return "IDLE".equals(mStatus) && "still".equals(mShootMode);
            case "startMovieRec":
                return "IDLE".equals(mStatus) && "movie".equals(mShootMode);
            case "stopMovieRec":
                return "MovieRecording".equals(mStatus);
            case "setShootMode":
                return "IDLE".equals(mStatus);
            default:
                return true;
        }
    }

    private void changed() {
        mVersion++;
        notifyAll();
    }

    /**
     * Streams frames: an 8-byte common header (start byte, payload type 1, sequence number, time
     * stamp), a 128-byte payload header (start code, 3-byte JPEG size, padding size), the JPEG
     * and its padding, until live view is stopped or the client goes away.
     */
    private void streamLiveView(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        int padding = 4;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int sequence = 0; isLiveViewOn(); sequence++) {
                // The four time stamp bytes stay zero here, where a real camera fills them in.
                byte[] common = {(byte) 0xFF, 0x01, (byte) (sequence >> 8), (byte) sequence,
                        0, 0, 0, 0};
                byte[] payload = new byte[128];
                payload[0] = 0x24;
                payload[1] = 0x35;
                payload[2] = 0x68;
                payload[3] = 0x79;
                payload[4] = (byte) (mFrameJpeg.length >> 16);
                payload[5] = (byte) (mFrameJpeg.length >> 8);
                payload[6] = (byte) mFrameJpeg.length;
                payload[7] = (byte) padding;
                out.write(common);
                out.write(payload);
                out.write(mFrameJpeg);
                out.write(new byte[padding]);
                out.flush();
                Thread.sleep(FRAME_INTERVAL_MSEC);
            }
        } catch (IOException | InterruptedException e) {
            // The client closed the stream.
        }
    }

    private synchronized boolean isLiveViewOn() {
        return mLiveViewOn;
    }

    private static void respond(HttpExchange exchange, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static byte[] jpeg(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static final class RpcError {
        final int mCode;

        final String mMessage;

        RpcError(int code, String message) {
            mCode = code;
            mMessage = message;
        }
    }

    /**
     * Runs the camera on its own: {@code [--api-version X.Y.Z] [--no-media]}.
     */
    public static void main(String[] args) throws Exception {
        String apiVersion = "2.0.0";
        boolean noMedia = false;
        for (int i = 0; i < args.length; i++) {
            if ("--api-version".equals(args[i])) {
                apiVersion = args[++i];
            } else if ("--no-media".equals(args[i])) {
                noMedia = true;
            }
        }
        CameraStandIn camera = new CameraStandIn(apiVersion, noMedia);
        System.out.println("SSDP " + camera.getSsdpAddress());
        System.out.println("HTTP " + camera.getBaseUrl());
        Thread.currentThread().join();
    }
}
