package mong.moptt.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import mong.moptt.ServerList;
import stubs.rest.RestServer;

/**
 * One REST stand-in for the test run, named by the app's server list (the API clients the app
 * keeps are built once, so every test talks to the same server; tests use their own names).
 */
public final class RestStandIn {
    private static RestServer server;

    public static synchronized RestServer get() {
        if (server == null) {
            try {
                server = new RestServer(0);
                File list = File.createTempFile("servers", ".properties");
                server.writeServerList(list);
                System.setProperty(ServerList.SETTING, list.getPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        ServerList.initialize(null);
        return server;
    }

    /** Runs the main looper until the condition holds (background work reports back through it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The app's REST session of a user signed in to the PTT BBS (what SessionManager.onClientChanged sets up). */
    public static UserSession signIn(String user) {
        UserSession session = new PttUserSession(1, user, "secret1");
        SessionManager.getInstance().setUserSession(session);
        return session;
    }
}
