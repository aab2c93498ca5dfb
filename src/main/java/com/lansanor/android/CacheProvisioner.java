package com.lansanor.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Makes the game files usable in {@code <appDir>/cache/}, from the game-files server
 * ({@code <base>/version.txt} and {@code <base>/cache.zip}) or from the zip bundled into the APK.
 *
 * The marker {@code cache/version.txt} holds the version of a complete copy: it is deleted before
 * unpacking and written last, so an interrupted copy never counts as one. Runs on the start thread.
 */
public final class CacheProvisioner {

    /** The game files bundled into the APK. */
    public interface Bundled {
        /** A fresh stream of the bundled cache.zip on every call. */
        InputStream open() throws IOException;
        String version();
    }

    /** Status updates: {@code percent} 0..100 draws a bar, -1 hides it. */
    public interface Progress {
        void update(int percent, String message);
    }

    /** On success the message names the files' source and version (logged); else it is for the player. */
    public static final class Result {
        final boolean ok;
        final String message;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    private final String baseUrl;
    private final File appDir;
    private final File cacheDir;
    private final File marker;
    private final Bundled bundled;                    // null when the APK has no bundle
    private final Progress progress;
    private int shownPercent = -2;                    // last reported status, so only changes are drawn
    private String shownMessage;

    public CacheProvisioner(String baseUrl, File appDir, Bundled bundled, Progress progress) {
        this.baseUrl = baseUrl;
        this.appDir = appDir;
        this.cacheDir = new File(appDir, "cache");
        this.marker = new File(cacheDir, "version.txt");
        this.bundled = bundled;
        this.progress = progress;
    }

    /**
     * Up to date when the local marker equals the server's version; otherwise the bundle when it
     * has that version, else a download. Without the server (or when fetching fails), a complete
     * local copy is used, else the bundle.
     */
    public Result run() {
        String remote = remoteVersion();              // null = server unreachable
        if (remote != null && remote.equals(localVersion())) {
            return new Result(true, "version " + remote + ", up to date");
        }
        if (remote != null) {
            try {
                if (bundled != null && remote.equals(bundled.version())) {
                    return install(bundled.open(), -1, "Unpacking the game files...", remote, "from the app");
                }
                HttpURLConnection c = open(baseUrl + "/cache.zip");
                try {
                    return install(c.getInputStream(), c.getContentLengthLong(),
                            "Downloading the game files...", remote, "downloaded");
                } finally {
                    c.disconnect();
                }
            } catch (IOException e) {
                System.err.println("[lansanor] game files " + remote + " not fetched: " + e);
            }
        }
        // Read again: a failed unpack above has removed the marker.
        String local = localVersion();
        if (local != null) return new Result(true, "version " + local + ", local copy (offline)");
        if (bundled != null) {
            try {
                return install(bundled.open(), -1, "Unpacking the game files...", bundled.version(), "from the app");
            } catch (IOException e) {
                System.err.println("[lansanor] bundled game files not unpacked: " + e);
            }
        }
        return new Result(false, "The game files couldn't be downloaded.\n"
                + "Check the internet connection and free storage.");
    }

    /**
     * Copies the zip to a temporary file (so a failed download leaves the local copy whole), then
     * unpacks it into the cache folder and writes the marker last.
     */
    private Result install(InputStream in, long length, String fetching, String version, String source)
            throws IOException {
        appDir.mkdirs();
        File zip = new File(appDir, "cache.zip.part");
        byte[] buf = new byte[64 * 1024];
        try {
            try (InputStream src = in; OutputStream out = new FileOutputStream(zip)) {
                long done = 0;
                for (int n; (n = src.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    report(length > 0 ? (int) (done * 100 / length) : -1, fetching);
                }
            }
            cacheDir.mkdirs();
            marker.delete();
            String root = cacheDir.getCanonicalPath() + File.separator;
            try (ZipFile z = new ZipFile(zip)) {
                long total = 0, done = 0;
                for (ZipEntry e : Collections.list(z.entries())) total += Math.max(0, e.getSize());
                for (ZipEntry e : Collections.list(z.entries())) {
                    File f = new File(cacheDir, e.getName());
                    // An entry such as "../x" would land outside the cache folder.
                    if (!f.getCanonicalPath().startsWith(root)) throw new IOException("bad zip entry " + e.getName());
                    if (e.isDirectory()) {
                        f.mkdirs();
                        continue;
                    }
                    f.getParentFile().mkdirs();
                    try (InputStream src = z.getInputStream(e); OutputStream out = new FileOutputStream(f)) {
                        for (int n; (n = src.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            done += n;
                            report(total > 0 ? (int) (done * 100 / total) : -1, "Unpacking the game files...");
                        }
                    }
                }
            }
            try (OutputStream out = new FileOutputStream(marker)) {
                out.write(version.getBytes(StandardCharsets.UTF_8));
            }
            return new Result(true, "version " + version + ", " + source);
        } finally {
            zip.delete();
        }
    }

    /** The server's version, or null when it can't be reached. */
    private String remoteVersion() {
        try {
            HttpURLConnection c = open(baseUrl + "/version.txt");
            try (InputStream in = c.getInputStream()) {
                String v = text(in);
                return v.isEmpty() ? null : v;
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            System.err.println("[lansanor] game files server unreachable: " + e);
            return null;
        }
    }

    /** The version of the complete local copy, or null when there is none. */
    private String localVersion() {
        try (InputStream in = new FileInputStream(marker)) {
            String v = text(in);
            return v.isEmpty() ? null : v;
        } catch (IOException none) {
            return null;
        }
    }

    /** A GET that answered 200, with short timeouts so a dead network fails fast. */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return c;
    }

    /** At most 64 bytes of UTF-8 text, trimmed. */
    private static String text(InputStream in) throws IOException {
        byte[] b = new byte[64];
        int n = 0;
        for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; ) n += r;
        return new String(b, 0, n, StandardCharsets.UTF_8).trim();
    }

    /** Each update redraws the status screen, so only changes are passed on. */
    private void report(int percent, String message) {
        if (percent == shownPercent && message.equals(shownMessage)) return;
        shownPercent = percent;
        shownMessage = message;
        progress.update(percent, message);
    }
}
