package com.weltaren;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Make the engine's HTTP calls work no matter WHICH network is default.
 *
 * AnyNet asks Android for the CELLULAR network explicitly and routes requests
 * over it only while the cell routing window is open; otherwise requests take
 * the normal default-network path.
 */
public final class AnyNet {
    private AnyNet() {}
    /**
     * Written by the network callback thread and read by request threads.
     */
    private static volatile Network cell;
    private static ConnectivityManager.NetworkCallback cb;
    /**
     * Set only after requestNetwork succeeds, so a failed request is tried again on the next call.
     */
    private static volatile boolean asked;
    // Time of the last reported success over the cell network.
    private static volatile long lastCellOk;
    // Requests are routed over the cell network until this time.
    private static volatile long cellUntil;

    /** Open a connection to {@code url}, forced over the cellular network while
     *  the routing window is open. If no cellular is available (or it fails),
     *  falls back to a normal default-network connection. */
    static HttpURLConnection open(URL url) throws IOException {
        Network n = cell;
        // A known cell network is not enough: until cellWorked() opens the window, cellUntil is 0
        // and the default route is used.
        if (n != null && System.currentTimeMillis() < cellUntil) {
            try { return (HttpURLConnection) n.openConnection(url); }
            catch (Exception ignored) { // fall through to default route
            }
        }
        return (HttpURLConnection) url.openConnection();
    }

    /** True when requests are currently routed over the cell network. */
    public static boolean onCell() {
        return cell != null && System.currentTimeMillis() < cellUntil;
    }

    /** System clock (ms) of the most recent cell-success report, 0 if none yet. */
    public static long lastCellOk() {
        return lastCellOk;
    }

    /** True when the platform's default (active) network is not cellular. */
    static boolean defaultIsWifi(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // Any non-cellular transport counts. No active network gives false.
            return caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        } catch (Exception e) {
            return false;
        }
    }

    /** The cellular Network, requested on first call; may block briefly while
     *  waiting for it. Null when there is no cellular. */
    static Network cellular(Context ctx) {
        Network n = cell;
        // Fast path without the lock once the callback has delivered a network.
        if (n != null) return n;
        Context app = ctx.getApplicationContext();
        synchronized (AnyNet.class) {
            if (!asked) {
                try {
                    ConnectivityManager cm = (ConnectivityManager)
                        app.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkRequest req = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                    cb = new ConnectivityManager.NetworkCallback() {
                        @Override public void onAvailable(Network network) { cell = network; }
                        @Override public void onLost(Network network) {
                            // Clears only when the lost network is the one in use, so a newer
                            // network is kept.
                            if (network.equals(cell)) cell = null;
                        }
                    };
                    cm.requestNetwork(req, cb);
                    asked = true;
                } catch (Exception e) {
                    // asked stays false here, so the next call retries the request.
                    return null;
                }
            }
        }
        // The wait runs outside the lock. 40 × 100 ms gives about 4 s, and an interrupt ends it
        // early.
        for (int i = 0; i < 40 && cell == null; i++) {   // up to ~4s for the callback
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        return cell;
    }

    /** Work succeeded over the cell network: record it and, if the routing
     *  window has expired, open it for another five minutes. */
    static void cellWorked() {
        long now = System.currentTimeMillis();
        lastCellOk = now;
        // Only an expired window is reopened. A success at 0:00 opens it to 5:00, one at 3:00
        // changes nothing, and one at 5:10 opens it to 10:10.
        if (now >= cellUntil) cellUntil = now + 5 * 60_000L;
    }

    /** The cell network failed: close the routing window at once. */
    static void cellFailed() {
        // open() uses the default route until the next cellWorked().
        cellUntil = 0;
    }
}
