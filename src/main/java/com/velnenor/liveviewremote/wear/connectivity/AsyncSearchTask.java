/*
 * Finds a camera on the local network by SSDP discovery, running on a background thread and
 * reporting on the UI thread. doInBackground repeats search() until a reply is accepted or the
 * retry window runs out, and each search() sends one M-SEARCH datagram from a fresh socket and
 * waits for one reply. An accepted reply stores its LOCATION value in mLocation, which
 * onPostExecute hands to the listener's onReceive; every other outcome calls onError. Each
 * instance runs once, as with any AsyncTask.
 */
package com.velnenor.liveviewremote.wear.connectivity;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.velnenor.liveviewremote.util.Constants;
import com.velnenor.liveviewremote.util.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

/**
 * An AsyncTask to perform SSDP search to the Liveview Camera.
 * <p>
 * AsyncSearchTask passes the result of SSDP search to its {@link AsyncSearchTaskListener}
 * at {@link AsyncSearchTaskListener#onReceive(String)} or
 * {@link AsyncSearchTaskListener#onError(String)}
 * <p>
 * */
public class AsyncSearchTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Interface to receive SSDP M-Search Response via OnReceive or OnError.
     */
    public interface AsyncSearchTaskListener {

        /**
         * Called when M-Search Response received successfully.
         * 
         * @param location - "LOCATION:" field value in M-Search Response.
         */
        void onReceive(String location);

        /**
         * Called when some errors occur during waiting M-Search Response.
         * 
         * @param error - unused in this app.
         */
        void onError(String error);
    }

    private static final String SSDP_URI = "*";

    private static final String SSDP_KEY_USERAGENT = "USER-AGENT";

    private static final String SSDP_KEY_ST = "ST";

    private static final String SSDP_KEY_MX = "MX";

    private static final String SSDP_KEY_MAN = "MAN";

    private static final String SSDP_KEY_HOST = "HOST";

    private static final String SSDP_VALUE_MAN = "\"ssdp:discover\"";

    private static final String SSDP_VALUE_MX = "1";

    private static final String SSDP_VALUE_USERAGENT = "OS/Android XPERIA/Anything";

    private static final String SSDP_VALUE_ST =
            "urn:schemas-sony-com:service:ScalarWebAPI:1";

    private static final String SSDP_HTTP_VERSION = "HTTP/1.1";

    private static final String SSDP_VALUE_ADDRESS = "239.255.255.250:1900";

    private static final String SSDP_METHOD = "M-SEARCH";

    /**
     * Total time window for all attempts, measured from the start of doInBackground rather than
     * per attempt.
     */
    private static final int RETRY_LIMIT_MSEC = 20000;

    private static final String SSDP_ADDRESS = "239.255.255.250";

    private static final int SSDP_PORT = 1900;

    /**
     * Receive timeout for each attempt, so one attempt lasts at most this plus
     * WAIT_BEFORE_START_MSEC, about 2.5 s.
     */
    private static final int TIMEOUT_MSEC = 2000;

    private static final int WAIT_BEFORE_START_MSEC = 500;

    /**
     * Only the first 1024 bytes of a longer reply are kept, so a LOCATION line beyond that point
     * is not found.
     */
    private static final int RECEIVE_PACKET_BUFFER_LENGTH = 1024;

    /**
     * Default destination, used by getSearchAddress when SSDP_ADDRESS_PROPERTY is not set.
     */
    private static final InetSocketAddress MULTI_CAST_ADDRESS =
            new InetSocketAddress(SSDP_ADDRESS, SSDP_PORT);

    /**
     * System property that points the search at another host:port, such as a camera stand-in on
     * this machine. Without it the search goes to MULTI_CAST_ADDRESS.
     */
    public static final String SSDP_ADDRESS_PROPERTY = "liveviewremote.ssdp.address";

    private static final Pattern LOCATION_FIELD =
            Pattern.compile("^LOCATION:\\s+(\\S+)$", Pattern.MULTILINE);

    private final AsyncSearchTaskListener mAsyncSearchTaskListener;

    /**
     * Written by search() on the background thread and read by onPostExecute once doInBackground
     * has returned.
     */
    private String mLocation;

    /**
     * Create AsyncSearchTask instance.
     * 
     * @param listener the instance of interface {@code AsyncSearchTaskListener}.
     */
    public AsyncSearchTask(AsyncSearchTaskListener listener) {
        mAsyncSearchTaskListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        final long startTime = SystemClock.uptimeMillis();
        // With no replies each loop takes about 2.5 s, so the 20 s window gives roughly eight
        // attempts, and the last one may start just before the limit and run past it.
        long retryTimeLeft = RETRY_LIMIT_MSEC;
        while (retryTimeLeft > 0) {
            try {
                // Wait a bit before each search.
                Thread.sleep(WAIT_BEFORE_START_MSEC);
                // A successful search ends the task at once.
                boolean isFound = search();
                if (isFound) {
                    return true;
                } else {
                    // Remaining time is recomputed from the fixed start time, so sleep and timeout
                    // durations count against the limit.
                    retryTimeLeft = RETRY_LIMIT_MSEC + startTime - SystemClock.uptimeMillis();
                }
            } catch (InterruptedException e) {
                LogUtil.d("M-Search canceled");
                break;
            } catch (IOException e) {
                LogUtil.e("M-Search aborted: " + e);
                break;
            }
        }
        return false;
    }

    /**
     * Perform SSDP search
     * 
     * @return true if a successful response was received
     * @throws InterruptedException
     * @throws IOException
     */
    private Boolean search() throws InterruptedException, IOException {
        DatagramSocket socket = null;
        try {
            // Create datagram socket.
            LogUtil.i("start M-search");
            // A new unbound socket per attempt gets an ephemeral port, and the camera's unicast
            // reply comes back to that port.
            socket = new DatagramSocket();

            // Generate M-Search request.
            DatagramPacket requestPacket = createSearchPacket();

            // Send M-Search request.
            socket.send(requestPacket);

            // Wait Response.
            socket.setSoTimeout(TIMEOUT_MSEC);
            LogUtil.i("M-search get response");
            DatagramPacket responsePacket =
                    new DatagramPacket(new byte[RECEIVE_PACKET_BUFFER_LENGTH],
                            RECEIVE_PACKET_BUFFER_LENGTH);

            // Blocks until one datagram arrives or TIMEOUT_MSEC passes; only this first datagram
            // is examined, so a non-OK reply makes the attempt fail and the loop retries.
            socket.receive(responsePacket);
            LogUtil.i("M-search got response");

            // Parse response as string
            try {
                String ssdpResMessage = new String(responsePacket.getData(), 0,
                                            responsePacket.getLength(), Constants.CHARSET_UTF_8);
                LogUtil.i("SSDP RES = \n" + ssdpResMessage + "\n");
                // ConnectUtil.isReplyOk only checks that the text contains the digits of HTTP_OK.
                if (ConnectUtil.isReplyOk(ssdpResMessage)) {
                    // parseField returns null when no LOCATION line matches, and that null is
                    // still passed to onReceive.
                    mLocation = ConnectUtil.parseField(ssdpResMessage, LOCATION_FIELD);
                    LogUtil.i("SSDP Location = " + mLocation);
                    return true;
                }
            } catch (UnsupportedEncodingException e1) {
                LogUtil.e("Failed to encode.", e1);
            }
        } catch (SocketTimeoutException e) {
            LogUtil.d("M-Search timed out: " + e);
        } catch (SocketException e) {
            LogUtil.d("M-Search failed: " + e);
        } finally {
            // Closing in finally releases the port on every path, including timeouts and thrown
            // exceptions.
            if (socket != null) {
                socket.close();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        if (isSuccess) {
            mAsyncSearchTaskListener.onReceive(mLocation);
        } else {
            // The error argument is always null here.
            mAsyncSearchTaskListener.onError(null);
        }
    }

    /**
     * Builds the request line and headers joined by CRLF, e.g. "M-SEARCH * HTTP/1.1" followed by
     * HOST, MAN, MX, ST and USER-AGENT lines.
     */
    private static DatagramPacket createSearchPacket() throws SocketException {
        LogUtil.methodEntry();

        StringBuffer strBuf = new StringBuffer();
        
        strBuf.append(SSDP_METHOD).append(" ").append(SSDP_URI).append(" ").append(
                SSDP_HTTP_VERSION).append("\r\n");

        strBuf.append(SSDP_KEY_HOST).append(": ").append(SSDP_VALUE_ADDRESS).append("\r\n");

        strBuf.append(SSDP_KEY_MAN).append(": ").append(SSDP_VALUE_MAN).append("\r\n");

        strBuf.append(SSDP_KEY_MX).append(": ").append(SSDP_VALUE_MX).append("\r\n");

        strBuf.append(SSDP_KEY_ST).append(": ").append(SSDP_VALUE_ST).append("\r\n");

        strBuf.append(SSDP_KEY_USERAGENT).append(": ").append(SSDP_VALUE_USERAGENT).append("\r\n");

        // The empty line ends the header block; without it the request is incomplete.
        strBuf.append("\r\n");

        byte[] requestBytes;
        try {
            requestBytes = strBuf.toString().getBytes(Constants.CHARSET_UTF_8);
        } catch (UnsupportedEncodingException e) {
            LogUtil.e("Failed to encode UTF-8");
            return null;
        }
        return new DatagramPacket(requestBytes, requestBytes.length, getSearchAddress());
    }

    private static InetSocketAddress getSearchAddress() {
        String address = System.getProperty(SSDP_ADDRESS_PROPERTY);
        if (address == null) {
            return MULTI_CAST_ADDRESS;
        }
        int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1)));
    }

}
