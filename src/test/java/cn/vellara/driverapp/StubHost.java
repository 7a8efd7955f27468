package cn.vellara.driverapp;

import android.os.Looper;

import cn.vellara.stubserver.StubServer;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server once for the JVM and points the app at it (vellara.host), before the
 * app's Urls are first read. Also waits for the app's asynchronous HTTP replies.
 */
public class StubHost {
    public static synchronized void ensure() throws java.io.IOException {
        if (System.getProperty("vellara.host") == null) {
            StubServer server = StubServer.start(0);
            System.setProperty("vellara.host", "http://127.0.0.1:" + server.port());
        }
    }

    /** Runs the main looper until the condition holds, as the app's HTTP replies come in. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for the app");
    }
}
