package com.bribevex.lansanor.ui;

/**
 * Pure, graphics-free math behind {@link ScrollArea}.
 */
public final class ScrollMath {
    /** Most wheel notches applied in a single frame. */
    public static final int MAX_NOTCHES_PER_FRAME = 6;
    /** Pixels a stationary press may wander before it is a drag, not a click. */
    public static final int DRAG_SLOP = 6;
    /** Recent drag samples kept for the release velocity. */
    public static final int VELOCITY_WINDOW_MS = 100;
    /** px/ms below which a release is a dead stop, not a fling. */
    public static final float MIN_FLING = 0.15f;
    /** px/ms cap so a flick cannot hurtle past the content in one frame. */
    public static final float MAX_FLING = 4f;
    /** How long a fling glides, in ms. */
    public static final int FLING_MS = 260;

    private ScrollMath() {}

    /** Furthest the offset may travel; zero when the content fits the view. */
    public static int max(int contentHeight, int viewHeight) {
        return Math.max(0, contentHeight - viewHeight);
    }

    /** {@code offset} pinned into {@code [0, max]}. */
    public static float clamp(float offset, int max) {
        return offset < 0 ? 0 : offset > max ? max : offset;
    }

    /**
     * Wheel input: {@code notches} rows of {@code stepPx}, capped per frame so a
     * flood of events from a trackpad cannot fling the list in a single frame.
     */
    public static float wheel(float target, int notches, int stepPx, int max) {
        // A burst of 10 notches at 44 px moves only 6 × 44 = 264 px.
        int n = Math.max(-MAX_NOTCHES_PER_FRAME, Math.min(MAX_NOTCHES_PER_FRAME, notches));
        return clamp(target + n * (float) stepPx, max);
    }

    /** A held press is a drag only once the mouse has moved {@link #DRAG_SLOP} px. */
    public static boolean dragStarts(int pressY, int mouseY) {
        return Math.abs(mouseY - pressY) >= DRAG_SLOP;
    }

    /**
     * Grab-and-hold: the grabbed content sticks under the cursor, so dragging
     * the mouse down by {@code dy} from the anchor scrolls up by {@code dy} px.
     */
    public static float drag(float anchorOffset, int anchorY, int mouseY, int max) {
        // Anchor 100, grab at y 300, mouse at 340 gives offset 60.
        return clamp(anchorOffset - (mouseY - anchorY), max);
    }

    /**
     * Where a release flings to: a glide of {@link #FLING_MS} at the sampled
     * velocity, clamped. Below {@link #MIN_FLING} it is a dead stop where it lies.
     */
    public static float fling(float offset, float velocity, int max) {
        if (Math.abs(velocity) < MIN_FLING) return clamp(offset, max);
        // The velocity is capped before scaling. 1 px/ms glides 260 px, and anything at or above 4
        // px/ms glides 1040 px.
        float px = Math.max(-MAX_FLING, Math.min(MAX_FLING, velocity)) * FLING_MS;
        return clamp(offset + px, max);
    }

    /**
     * One frame of easing toward {@code target}, snapping when the remaining
     * distance is sub-pixel so a glide ends exactly on the target.
     */
    public static float ease(float pos, float target, int dtMs) {
        // Closes dt/70 of the remaining gap, so a 16 ms frame covers about 23% of it. A frame of
        // 70 ms or more lands at once, and a negative dt moves nothing.
        float f = Math.min(1f, Math.max(0, dtMs) / 70f);
        float next = pos + (target - pos) * f;
        // Without the snap the approach would never equal the target, and ScrollArea clears
        // flinging only on equality.
        return Math.abs(target - next) < 0.5f ? target : next;
    }

    /**
     * Accumulates trackpad-precise scroll amounts into whole notches,
     * resetting while discrete wheel clicks are flowing so the two never mix.
     */
    public static final class Notches {
        private double rest;

        /**
         * Discrete clicks win and reset the accumulator; otherwise the precise
         * delta is summed and whole notches are released, sign-aware (a reversed
         * swipe drops the stale remainder instead of fighting it).
         */
        public int add(int rotation, double precise) {
            if (rotation != 0) {
                rest = 0;
                return rotation;
            }
            // Non-finite deltas are dropped so the remainder stays finite.
            if (Double.isNaN(precise) || Double.isInfinite(precise)) return 0;
            if (precise != 0 && rest != 0 && Math.signum(precise) != Math.signum(rest)) rest = 0;
            rest += precise;
            // The cast truncates toward zero, so the remainder keeps its sign. 2.7 releases 2 and
            // keeps 0.7, and -1.4 releases -1 and keeps -0.4.
            int whole = (int) rest;
            rest -= whole;
            return whole;
        }
    }

    /** A short ring of recent drag positions, for a velocity estimate at release. */
    public static final class Velocity {
        private static final int N = 32;
        private final long[] times = new long[N];
        private final float[] offsets = new float[N];
        private int head;
        private int count;

        public void reset() { head = count = 0; }

        public void add(long timeMs, float offset) {
            times[head] = timeMs;
            offsets[head] = offset;
            // After 32 samples the oldest is overwritten.
            head = (head + 1) % N;
            count = Math.min(N, count + 1);
        }

        /**
         * px/ms over the most recent {@link #VELOCITY_WINDOW_MS} of samples, or
         * 0 with fewer than two samples or no elapsed time.
         */
        public float get() {
            if (count < 2) return 0;
            int last = (head - 1 + N) % N;
            long t = times[last];
            int first = last;
            // Walks back from the newest sample and stops at the first one more than 100 ms older.
            // first ends as the oldest sample inside the window.
            for (int k = 1; k < count; k++) {
                int idx = (last - k + N) % N;
                if (t - times[idx] > VELOCITY_WINDOW_MS) break;
                first = idx;
            }
            long dt = t - times[first];
            // Positive means the offset was growing, toward the end of the content.
            return dt > 0 ? (offsets[last] - offsets[first]) / (float) dt : 0;
        }
    }
}
