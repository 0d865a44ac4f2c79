/*
 * Static helpers tests use to stand in for the device around the SDK. They start the stub ad
 * server and publish its address in the ralterex.server system property, set the active network
 * type, move or drain the Robolectric main looper, and run services the SDK started. SDK worker
 * threads post their results back to the main looper, so tests call waitFor or idle to let those
 * results arrive.
 */
package com.ralterex.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.StubAdServer;

/** What the Android host does around the SDK in a test: server, looper, started services. */
public final class Host {

    private Host() {
    }

    /**
     * Starts the stub ad server on a free port below 10000 (the creative's image pattern reads
     * four port digits at most) and points the SDK at it.
     */
    public static StubAdServer startServer() throws IOException {
        // Starts at a random port from 8000 to 9899 and counts up while ports are busy; a failure
        // at 9999 is rethrown, so every port tried has four digits.
        for (int port = 8000 + (int) (Math.random() * 1900); ; port++) {
            try {
                StubAdServer server = new StubAdServer(port);
                // Set only after the server has bound, so the property names a port that is
                // listening.
                System.setProperty("ralterex.server", "http://127.0.0.1:" + port);
                return server;
            } catch (IOException busy) {
                if (port > 9998) {
                    throw busy;
                }
            }
        }
    }

    /** Connects the device to a network of the given ConnectivityManager type. */
    public static void network(int type) {
        // Replaces the active network with a connected one of this type, so
        // AdRequest.isWifiConnected is true only for TYPE_WIFI.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Lets the main looper's clock run on by the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; fails after 10 s of real time. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline, because the wait is for real worker threads rather than for looper
        // time.
        long end = System.currentTimeMillis() + 10000;
        // Checked before each pass, so a condition that already holds returns without running the
        // looper.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            // Runs every task now due on the main looper, then sleeps so worker threads can finish
            // and post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Creates and starts each service the SDK asked for, as Android would; returns how many. */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
            // Start ids run 1, 2, 3 in the order the intents were taken from the queue.
            Robolectric.buildService(type, intent).create().startCommand(0, count + 1);
        }
        return count;
    }
}
