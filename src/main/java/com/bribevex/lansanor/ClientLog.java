/*
 * Copies console output into a log file and logs uncaught exceptions. install() moves the old
 * client.log to client-previous.log and opens a new one for append behind a size cap. It then
 * wraps both original console streams in tees that share that one sink, records the file for
 * file(), writes a startup line, and installs the crash handler. The handler prints the trace
 * through the redirected System.err and hands the game thread's errors (set through setGameThread)
 * to showCrash. It then passes every error on to the handler that was there before. Each step
 * catches its own Throwable.
 */
package com.bribevex.lansanor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Client logging. Copies everything written to stdout/stderr into
 * <appDirectory>/logs/client.log so there is a trail to inspect after a crash,
 * and installs an uncaught-exception handler that logs crashes. Failures here
 * are swallowed so they can never take the client itself down.
 */
public final class ClientLog {

    /**
     * 5 MiB, or 5,242,880 bytes. Past this, output still reaches the console but not the file.
     */
    static final long MAX_BYTES = 5L * 1024 * 1024;

    /**
     * Volatile because setGameThread writes it and the crash handler reads it from whichever
     * thread failed.
     */
    private static volatile Thread gameThread;
    private static volatile boolean crashShown;
    private static File logFile;

    private ClientLog() {
    }

    public static File file() {
        return logFile;
    }

    /**
     * Open <appDirectory>/logs/client.log for append and fork stdout/stderr into
     * it (still written through to the original console). The previous run's
     * log is kept as client-previous.log.
     */
    public static void install(final String appDirectory) {
        try {
            final File dir = new File(appDirectory, "logs");
            // Returning here also skips installCrashHandler at the end of the method, so a
            // directory that can't be made leaves both the log and the handler uninstalled.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            File file = new File(dir, "client.log");
            try {
                // The canonical path is what file() reports. If that fails, the path as built is
                // kept.
                file = file.getCanonicalFile();
            } catch (final IOException ignored) {
            }
            final File older = new File(dir, "client-previous.log");
            if (file.isFile()) {
                // The results of delete and rename are ignored. If the rename fails, the new run
                // appends to the existing client.log.
                older.delete();  // one previous run's log is enough
                file.renameTo(older);
            }
            final OutputStream fileOut = new FileOutputStream(file, true);
            // Both tees share this one capped sink, so the cap counts stdout and stderr together.
            // Its synchronized methods keep the byte count right when both write at once.
            final OutputStream sink = new CappedStream(fileOut, MAX_BYTES);
            System.setOut(new PrintStream(new TeeStream(System.out, sink), true));
            System.setErr(new PrintStream(new TeeStream(System.err, sink), true));
            logFile = file;
            System.out.println("Mossfield RSPS client started "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date())
                    + " | Java " + System.getProperty("java.version")
                    + " (" + System.getProperty("java.vendor") + ", "
                    + System.getProperty("sun.arch.data.model", "?") + "-bit)"
                    + " | " + System.getProperty("os.name") + " "
                    + System.getProperty("os.version")
                    + " | max memory " + (Runtime.getRuntime().maxMemory() >> 20) + " MB");
        } catch (final Throwable ignored) {
        }
        // Runs after the logging setup whether that setup succeeded or threw.
        installCrashHandler();
    }

    public static void setGameThread(final Thread t) {
        gameThread = t;
    }

    private static void installCrashHandler() {
        try {
            // Captured before it is replaced, so crashes still reach it afterwards.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(final Thread t, final Throwable e) {
                    try {
                        // Written through the redirected System.err, so the trace also reaches the
                        // log file.
                        System.err.println("Uncaught exception in thread \"" + t.getName() + "\":");
                        e.printStackTrace();
                    } catch (final Throwable ignored) {
                    }
                    if (t == gameThread) {
                        showCrash(e);
                    }
                    if (previous != null) {
                        try {
                            previous.uncaughtException(t, e);
                        } catch (final Throwable ignored) {
                        }
                    }
                }
            });
        } catch (final Throwable ignored) {
        }
    }

    /** Plain-language crash text telling the user what to do next. */
    static String crashMessage(final Throwable e, final File log) {
        // Messages over 120 characters are cut to 120 plus "...". An out-of-memory error gets its
        // own advice, and the log path is included when it is known.
        final StringBuilder body = new StringBuilder();
        body.append("Mossfield RSPS ran into a problem and stopped.\n\n");
        if (e instanceof OutOfMemoryError) {
            body.append("The client ran out of memory. Close other programs and start the game again.\n\n");
        } else {
            body.append("Please close the game and start it again.\n\n");
        }
        if (log != null) {
            body.append("If it keeps happening, send this file in our Discord so we can fix it:\n")
                    .append(log.getAbsolutePath()).append('\n');
        } else {
            body.append("If it keeps happening, tell us in our Discord what you were doing.\n");
        }
        body.append("\n(").append(e.getClass().getSimpleName());
        if (e.getMessage() != null) {
            final String m = e.getMessage();
            body.append(": ").append(m.length() > 120 ? m.substring(0, 120) + "..." : m);
        }
        body.append(')');
        return body.toString();
    }

    private static void showCrash(final Throwable e) {
        // The crash popup is disabled; the handler only logs.
    }

    /** Size-bounded sink: passes bytes through until the cap, then drops them. */
    static final class CappedStream extends OutputStream {
        private final OutputStream out;
        private final long max;
        private long written;

        CappedStream(final OutputStream out, final long max) {
            this.out = out;
            this.max = max;
        }

        @Override
        public synchronized void write(final int x) throws IOException {
            if (written < max) {
                out.write(x);
                written++;
            }
        }

        @Override
        public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
            if (written >= max) {
                return;
            }
            // Clamps the write to the remaining budget. With 5,242,870 bytes written and len 100,
            // only 10 bytes pass and the rest are dropped. The cast is safe because the result is
            // never more than len.
            final int n = (int) Math.min(len, max - written);
            out.write(b, off, n);
            written += n;
        }

        @Override
        public synchronized void flush() throws IOException {
            out.flush();
        }
    }

    /** Writes to the original stream first; a log-file failure is swallowed so
     *  it can never break the console. */
    static final class TeeStream extends OutputStream {
        private final OutputStream original;
        private final OutputStream mirror;
        /**
         * Once the mirror throws, this tee never writes to it again, while errors from the
         * original stream still reach the caller. Each tee keeps its own flag.
         */
        private boolean mirrorFailed;

        TeeStream(final OutputStream original, final OutputStream mirror) {
            this.original = original;
            this.mirror = mirror;
        }

        @Override
        public void write(final int x) throws IOException {
            // The console is written first, so it gets the output even when the mirror fails.
            original.write(x);
            if (!mirrorFailed) {
                try {
                    mirror.write(x);
                } catch (final IOException e) {
                    mirrorFailed = true;
                }
            }
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            original.write(b, off, len);
            if (!mirrorFailed) {
                try {
                    mirror.write(b, off, len);
                } catch (final IOException e) {
                    mirrorFailed = true;
                }
            }
        }

        @Override
        public void flush() throws IOException {
            original.flush();
            if (!mirrorFailed) {
                try {
                    mirror.flush();
                } catch (final IOException e) {
                    mirrorFailed = true;
                }
            }
        }
    }
}
