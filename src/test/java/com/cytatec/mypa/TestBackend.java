package com.cytatec.mypa;

import com.cytatec.mypa.devserver.DevServer;

/**
 * Starts the backend stand-in once per Robolectric sandbox and points the app's host setting at it.
 * Call it before the first request class is loaded.
 */
public final class TestBackend {

    private static int port;

    public static synchronized int start() {
        if (port == 0) {
            try {
                port = DevServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("mypa.host", "localhost:" + port);
        }
        return port;
    }
}
