/*
 * Checks CacheProvisioner, which reads version.txt from a base URL and unpacks cache.zip into the
 * app's cache folder when the version is new. It falls back to a bundled zip or to a local copy,
 * and otherwise reports a failure. Each test points it at a loopback HttpServer that answers from
 * the served map and logs every request path. Progress percents are kept so the last update can be
 * checked.
 */
package com.lansanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The game files: downloaded, from the bundle, offline from a local copy, or a failure to show. */
public class CacheProvisionerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The handler looks this map up on every request, so puts made after serve() has started still
     * take effect.
     */
    private final Map<String, byte[]> served = new HashMap<>();   // path -> body; others answer 404
    private final List<String> requests = new ArrayList<>();
    private final List<Integer> percents = new ArrayList<>();
    private HttpServer server;

    /**
     * Stops at once with no delay; a test that never called serve() has no server to stop.
     */
    @After public void stop() {
        if (server != null) server.stop(0);
    }

    @Test public void downloadsAndUnpacksTheServersFiles() throws Exception {
        served.put("/version.txt", "7\n".getBytes(StandardCharsets.UTF_8));
        served.put("/cache.zip", zip("main_file_cache.dat", "dat", "main_file_cache.idx0", "idx"));
        File app = tmp.newFolder();

        // No bundle is given, so only the server can supply the files.
        CacheProvisioner.Result r = provisioner(serve(), app, null).run();

        assertTrue(r.message, r.ok);
        assertEquals("version 7, downloaded", r.message);
        assertEquals("dat", read(new File(app, "cache/main_file_cache.dat")));
        // The server sent "7\n" but "7" is stored, so the trailing newline is dropped.
        assertEquals("7", read(new File(app, "cache/version.txt")));
        assertEquals(100, (int) percents.get(percents.size() - 1));
        assertFalse("the temporary zip is removed", new File(app, "cache.zip.part").exists());

        // Same version again: the local copy is used without downloading.
        requests.clear();
        assertEquals("version 7, up to date", provisioner(serve(), app, null).run().message);
        // With the stored version equal to the served one, only version.txt is fetched.
        assertEquals(List.of("/version.txt"), requests);
    }

    @Test public void theBundleIsUsedWhenTheServerIsUnreachableOrHasItsVersion() throws Exception {
        File app = tmp.newFolder();
        // Nothing listens at the base URL, so the bundle's zip is unpacked and its version() is
        // recorded.
        CacheProvisioner.Result r = provisioner(unreachable(), app, bundle("b1")).run();
        assertTrue(r.ok);
        assertEquals("version b1, from the app", r.message);
        assertEquals("dat", read(new File(app, "cache/main_file_cache.dat")));
        assertEquals("b1", read(new File(app, "cache/version.txt")));

        served.put("/version.txt", "b2".getBytes(StandardCharsets.UTF_8));
        assertEquals("version b2, from the app", provisioner(serve(), app, bundle("b2")).run().message);
        // The server's version matches the bundle's, so the bundle is unpacked and cache.zip is
        // never requested.
        assertFalse(requests.contains("/cache.zip"));
    }

    @Test public void aLocalCopyIsUsedOfflineOrWhenTheDownloadFails() throws Exception {
        File app = tmp.newFolder();
        new File(app, "cache").mkdirs();
        Files.write(new File(app, "cache/version.txt").toPath(), "5".getBytes(StandardCharsets.UTF_8));

        // No server and no bundle, but cache/version.txt holds 5, so the local copy is used.
        assertEquals("version 5, local copy (offline)", provisioner(unreachable(), app, null).run().message);

        served.put("/version.txt", "6".getBytes(StandardCharsets.UTF_8));   // no cache.zip: 404
        // The server offers version 6 but cache.zip answers 404, so the run still succeeds on
        // local version 5.
        CacheProvisioner.Result r = provisioner(serve(), app, null).run();
        assertTrue(r.ok);
        assertEquals("version 5, local copy (offline)", r.message);
    }

    @Test public void withNoFilesAnywhereThePlayerIsToldWhy() throws Exception {
        CacheProvisioner.Result r = provisioner(unreachable(), tmp.newFolder(), null).run();
        assertFalse(r.ok);
        assertEquals("The game files couldn't be downloaded.\nCheck the internet connection and free storage.",
                r.message);
    }

    @Test public void aZipEntryEscapingTheCacheFolderIsRefused() throws Exception {
        File app = tmp.newFolder();
        served.put("/version.txt", "8".getBytes(StandardCharsets.UTF_8));
        // The entry's name climbs out of the cache folder, which makes the whole run fail.
        served.put("/cache.zip", zip("../escaped.dat", "x"));

        assertFalse(provisioner(serve(), app, null).run().ok);
        assertFalse(new File(app, "escaped.dat").exists());
        // No version file is written, so the failed unpack does not count as an installed version.
        assertFalse(new File(app, "cache/version.txt").exists());
    }

    private CacheProvisioner provisioner(String base, File app, CacheProvisioner.Bundled bundled) {
        // The progress callback records only the percent and drops the message.
        return new CacheProvisioner(base, app, bundled, new CacheProvisioner.Progress() {
            @Override public void update(int percent, String message) {
                percents.add(percent);
            }
        });
    }

    /** Starts (once) a loopback server answering from {@link #served}; returns its base URL. */
    private String serve() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, read back later through getAddress().
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                requests.add(path);
                byte[] body = served.get(path);
                // A length of -1 sends the 404 with no body, and the 200 carries the exact body
                // length.
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
                ex.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A loopback address where nothing listens. */
    private static String unreachable() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket closes as the try block ends, so the port it got has no listener for the
            // provisioner to reach.
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    private static CacheProvisioner.Bundled bundle(final String version) {
        return new CacheProvisioner.Bundled() {
            @Override public InputStream open() throws IOException {
                // Each open() returns a new stream over a zip holding only main_file_cache.dat.
                return new ByteArrayInputStream(zip("main_file_cache.dat", "dat"));
            }
            @Override public String version() { return version; }
        };
    }

    /** A zip of name, content pairs. */
    private static byte[] zip(String... nameContent) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            // Arguments are taken in pairs, even index for the entry name and the next for its
            // text.
            for (int i = 0; i < nameContent.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameContent[i]));
                z.write(nameContent[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The bytes are taken only after the try block has closed the ZipOutputStream, which
        // finishes the archive.
        return b.toByteArray();
    }

    private static String read(File f) throws IOException {
        // Files are read as UTF-8, matching how the tests write version text and entry contents.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
