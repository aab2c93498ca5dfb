/*
 * Static helpers for the Robolectric tests. start calls serveFiles before building the activity,
 * so the lansanor.files property already points at a local HTTP server when the activity is set
 * up. view, surface and screen reach the activity's GameView, its BitmapSurface shadow and that
 * surface's bitmap. until polls a condition while running the main looper, and fails the test once
 * the time runs out.
 */
package com.lansanor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts LansanorActivity as a person's tap on the icon would, with the game-files stand-in
 * (stubs/files) served on a loopback port, and gives its view a 960x540 surface.
 */
public final class Launch {
    public static final int WIDTH = 960, HEIGHT = 540;

    private Launch() {
    }

    public static ActivityController<LansanorActivity> start() throws Exception {
        serveFiles();
        // setup takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(LansanorActivity.class).setup();
    }

    /** Serves stubs/files and points the setting lansanor.files at it. */
    public static HttpServer serveFiles() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 keeps the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/files in the working directory, so /a/b
            // reads stubs/files/a/b.
            Path p = Paths.get("stubs/files", exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
            // A missing file gets 404 with length -1, which HttpServer treats as no response body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Each call starts another server and overwrites the property with that server's port.
        System.setProperty("lansanor.files", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    public static GameView view(LansanorActivity a) {
        // The GameView is the first child of the activity's content view.
        return (GameView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static BitmapSurface surface(GameView v) {
        return (BitmapSurface) Shadow.extract(v);
    }

    public static Bitmap screen(GameView v) {
        return surface(v).holder().screen();
    }

    /** Runs the main looper until the condition holds, failing after ms. */
    public static void until(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before any idling, so one that already holds returns at once;
        // the timeout is checked only after a false result.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            // The real sleep gives other threads, such as the game thread, time to run between
            // idles.
            Thread.sleep(20);
        }
    }
}
