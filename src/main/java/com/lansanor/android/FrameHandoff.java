package com.lansanor.android;

/**
 * Latest-frame mailbox between the game thread and the draw thread. {@link #publish} copies the
 * game's frame and replaces any frame not yet taken; {@link #take} hands over the newest one.
 *
 * The buffers circulate (being written, ready, being drawn, spare) instead of being allocated per
 * frame. All methods may be called from any thread; the monitor guards the slots.
 */
public final class FrameHandoff {

    /** One copied frame: {@code width * height} ARGB pixels, row-major. */
    public static final class Frame {
        int[] pixels;
        int width;
        int height;
    }

    private Frame ready;           // published, not taken yet
    private Frame shown;           // the last frame taken; the draw thread may still be reading it
    private Frame spare;           // free for the next publish
    private boolean closed;

    /** Copy a frame in; never waits for the draw thread. Ignored once closed. */
    public void publish(int[] argb, int w, int h) {
        Frame f;
        synchronized (this) {
            if (closed) return;
            f = spare != null ? spare : new Frame();
            spare = null;
        }
        // The copy runs outside the monitor, so take and clear are not held up by it.
        int n = w * h;
        if (f.pixels == null || f.pixels.length != n) f.pixels = new int[n];
        System.arraycopy(argb, 0, f.pixels, 0, n);
        f.width = w;
        f.height = h;
        synchronized (this) {
            if (closed) return;
            // An unshown frame is dropped; its buffer becomes the spare.
            spare = ready;
            ready = f;
            notifyAll();
        }
    }

    /** The newest frame, waiting up to {@code timeoutMs} for one; null on timeout or once closed. */
    public synchronized Frame take(long timeoutMs) throws InterruptedException {
        long deadline = System.nanoTime() + timeoutMs * 1000000L;
        while (ready == null && !closed) {
            long left = (deadline - System.nanoTime()) / 1000000L;
            if (left <= 0) return null;
            wait(left);
        }
        if (closed) return null;
        // The previously taken frame has been drawn by now, so its buffer can be written again.
        if (spare == null) spare = shown;
        shown = ready;
        ready = null;
        return shown;
    }

    /** Drop a frame not taken yet (the surface went away, or the game crashed). */
    public synchronized void clear() {
        if (spare == null) spare = ready;
        ready = null;
    }

    /** For good: later publishes are ignored and take returns null, waking any waiter now. */
    public synchronized void close() {
        closed = true;
        ready = null;
        notifyAll();
    }

    public synchronized boolean isClosed() {
        return closed;
    }
}
