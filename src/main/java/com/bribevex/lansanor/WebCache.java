/*
 * Decides once whether the client reads its cache files from a local directory or a remote one,
 * and copies them locally the first time each published version is seen. The version string from
 * VERSION_URL is compared with a local marker file and with a failure marker. The local marker is
 * written only after every copied file's length checks out, and the failure marker stops a failed
 * version from being retried. Progress text, and clearing it afterwards, go through
 * WebSocketBridge.showStatus.
 */
package com.bribevex.lansanor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class WebCache {

    private static final String LOCAL = "/files/lansanor/cache/";
    private static final String REMOTE = "/app/webclient/Cache/";
    private static final String VERSION_URL = "/app/webclient/cache-version.txt";

    /**
     * The files copied and length-checked, in this order; the choice of directory covers all of
     * them together.
     */
    private static final String[] FILES = {
            "main_file_cache.idx0", "main_file_cache.idx1", "main_file_cache.idx2",
            "main_file_cache.idx3", "main_file_cache.idx4", "main_file_cache.idx5",
            "main_file_sprites.idx", "main_file_sprites.dat",
            "obj.idx", "obj.dat", "main_file_cache.dat",
    };

    /**
     * Cached result of choose(); null until the first directory() call.
     */
    private static String chosen;

    private WebCache() {
    }

    /**
     * Synchronized so that concurrent first callers wait for a single choice and all get the same
     * path. The status text is cleared once, right after that choice.
     */
    public static synchronized String directory() {
        if (chosen == null) {
            chosen = choose();
            WebSocketBridge.showStatus("");
        }
        return chosen;
    }

    private static String choose() {
        String version = readSmall(VERSION_URL);
        // An unreadable or empty version file means no copy is attempted.
        if (version == null || version.isEmpty()) {
            return REMOTE;
        }
        File marker = new File(LOCAL + "version.txt");
        if (version.equals(readSmall(marker.getPath()))) {
            return LOCAL;
        }
        File failed = new File("/files/lansanor/cache-failed.txt");
        if (version.equals(readSmall(failed.getPath()))) {
            return REMOTE;
        }
        try {
            new File(LOCAL).mkdirs();
            // Deleting the marker before copying means an interrupted copy never looks complete on
            // the next run.
            marker.delete();
            long total = 0;
            for (String name : FILES) {
                long len = new File(REMOTE + name).length();
                total += Math.max(0, len);
            }
            long copied = 0;
            int lastPercent = -1;
            byte[] buf = new byte[1 << 20];
            for (String name : FILES) {
                try (InputStream in = new FileInputStream(REMOTE + name);
                     OutputStream out = new FileOutputStream(LOCAL + name)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        copied += n;
                        // Capped at 99 so that 100% never shows while copying; for example, 50 MB
                        // copied of 200 MB gives 50.
                        int percent = total > 0 ? (int) Math.min(99, copied * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            WebSocketBridge.showStatus("Saving the game files to your device "
                                    + "(first visit only): " + percent + "%");
                        }
                    }
                }
            }
            // Files whose remote length reads as 0 are skipped here. Any other size mismatch jumps
            // to the catch, which records this version as failed.
            for (String name : FILES) {
                long expected = new File(REMOTE + name).length();
                if (expected > 0 && new File(LOCAL + name).length() != expected) {
                    throw new IllegalStateException("incomplete " + name);
                }
            }
            // Written last, so a later run picks LOCAL only if every check passed.
            write(marker, version);
            return LOCAL;
        } catch (Throwable t) {
            try {
                write(failed, version);
            } catch (Throwable ignored) {
            }
            return REMOTE;
        }
    }

    /**
     * Reads at most 512 bytes and trims them. It returns null on any error, such as a missing
     * file, and null never equals a version string.
     */
    private static String readSmall(String path) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[512];
            int len = 0;
            int n;
            while (len < buf.length
                    && (n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
            }
            return new String(buf, 0, len, StandardCharsets.UTF_8).trim();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Creates the parent directories, then overwrites the file with the text as UTF-8.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
