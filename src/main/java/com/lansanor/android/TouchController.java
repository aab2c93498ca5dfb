package com.lansanor.android;

import com.bribevex.lansanor.ui.ScrollMath;

/**
 * Turns multitouch events into game input:
 *
 * <ul>
 *   <li><b>Tap</b>: move the pointer, then a left press and release at the touch point.</li>
 *   <li><b>Long-press</b>: after {@link #LONG_PRESS_MS} with no drag, a right press and release.</li>
 *   <li><b>Drag in the camera area</b>: a button-2 drag that rotates the camera. <b>Drag anywhere
 *       else</b>: a left-button drag following the finger.</li>
 *   <li><b>Pinch</b>: zoom with mouse-wheel notches.</li>
 *   <li><b>Hover</b>: move the pointer without pressing a button.</li>
 * </ul>
 *
 * Pure Java, no Android types. It emits through a {@link Sink} carrying raw input opcodes:
 * 1 = pointer move, 2 = button press (button 1 left, 2 camera, 3 right), 3 = drag move, 4 = release,
 * 5 = wheel notches.
 */
public final class TouchController {

    /** Camera-drag sensitivity: game pixels moved per game pixel dragged. */
    public static final float CAMERA_SPEED = 0.5f;
    /** Delivery of one input event. */
    public interface Sink {
        /** {@code opcode} is an input opcode; the args follow the receiver's contract. */
        void post(int opcode, int a, int b, int c);
        /** True iff the game point is in the camera area (a drag there rotates the camera). */
        boolean cameraArea(int gameX, int gameY);
    }

    /** Long-press threshold. A quick tap never reaches it; a drag/pinch cancels it. */
    public static final long LONG_PRESS_MS = 450;

    /**
     * DONE: the gesture is over, and fingers still down are ignored until every tracked finger is
     * up.
     */
    private static final int IDLE = 0, PENDING = 1, CAMERA = 2, DRAG = 3, LONG_PRESSED = 4, PINCH = 5, DONE = 6;

    private final Sink sink;
    private final ScreenLayout layout;
    private final float slopPx;

    private int state = IDLE;
    /**
     * -1 means no finger is tracked in that slot.
     */
    private int primaryId = -1, secondId = -1;
    private float downX, downY, lastX, lastY;
    private int downGX, downGY;
    private long downTime;
    /** Pinch state: the two fingers' last positions and the distance-ratio notch accumulator. */
    private float p1x, p1y, p2x, p2y;
    private double pinchStartDist;
    private int pinchSteps;

    public TouchController(Sink sink, ScreenLayout layout, float slopPx) {
        this.sink = sink;
        this.layout = layout;
        this.slopPx = slopPx;
    }

    /** Abort the current gesture, releasing a drag in progress. */
    public void cancel() {
        // A release is posted only when a press was posted, so presses and releases stay paired.
        if (state == CAMERA || state == DRAG) sink.post(4, 0, 0, 0);
        state = IDLE;
        secondId = -1;
        primaryId = -1;
    }

    public void down(int id, float x, float y, long now) {
        if (state == IDLE) {
            state = PENDING;
            primaryId = id;
            secondId = -1;
            downX = lastX = x; downY = lastY = y;
            downGX = layout.toGameX(x); downGY = layout.toGameY(y);
            downTime = now;
            sink.post(1, downGX, downGY, 0); // move the pointer where the finger lands
        } else if (secondId == -1 && id != primaryId
                && (state == PENDING || state == CAMERA || state == DRAG)) {
            // A second finger: a pinch zooms the camera. Release a drag cleanly first.
            if (state == CAMERA || state == DRAG) sink.post(4, 0, 0, 0);
            secondId = id;
            state = PINCH;
            // The first finger's current position is used, not its down point, since it may have
            // moved.
            p1x = lastX; p1y = lastY;
            p2x = x; p2y = y;
            // The floor of 1 px avoids dividing by zero when both fingers land on the same point.
            pinchStartDist = Math.max(1, dist(p1x, p1y, p2x, p2y));
            pinchSteps = 0;
            sink.post(1, layout.toGameX((p1x + p2x) / 2f), layout.toGameY((p1y + p2y) / 2f), 0);
        }
        // A third finger (or anything during a pinch) is ignored.
    }

    public void move(int id, float x, float y, long now) {
        // Tracked in every state, so a pinch started later begins from the primary finger's
        // current position.
        if (id == primaryId) { lastX = x; lastY = y; }
        switch (state) {
            case PENDING:
                if (id != primaryId) return;
                // Written as !(d <= slop), so a NaN distance also counts as a drag.
                if (!(dist(x, y, downX, downY) <= slopPx)) {
                    // The area is decided by the down point, not the current one. The press goes
                    // at the down point before the first drag move.
                    if (sink.cameraArea(downGX, downGY)) { state = CAMERA; sink.post(2, downGX, downGY, 2); }
                    else { state = DRAG; sink.post(2, downGX, downGY, 1); }
                    drag(x, y);
                }
                break;
            case CAMERA:
            case DRAG:
                if (id == primaryId) drag(x, y);
                break;
            case PINCH:
                if (id == primaryId) { p1x = x; p1y = y; }
                else if (id == secondId) { p2x = x; p2y = y; }
                else return;
                // The ratio is against the start distance, so the notch count is cumulative.
                // pinchSteps holds how many notches were already posted.
                double steps = pinchNotches(dist(p1x, p1y, p2x, p2y) / pinchStartDist);
                // Spreading posts -1 notches and closing posts +1. Moving back needs a full notch,
                // for example 1.5 (one posted) down to 0.5 posts nothing.
                while (steps >= pinchSteps + 1) { pinchSteps++; sink.post(5, -1, 0, 0); }
                while (steps <= pinchSteps - 1) { pinchSteps--; sink.post(5, 1, 0, 0); }
                break;
            default: break;
        }
    }

    /** A drag: swivel the camera or follow the finger, depending on the start area. */
    private void drag(float x, float y) {
        if (state == CAMERA) {
            float f = layout.scale();
            // Scale the finger distance travelled (in screen pixels, /f gives game px) by CAMERA_SPEED.
            sink.post(3,
                    downGX + Math.round((x - downX) / f * CAMERA_SPEED),
                    downGY + Math.round((y - downY) / f * CAMERA_SPEED), 0);
        } else {
            // A normal drag follows the finger's absolute game position, clamped to the frame.
            sink.post(3, layout.toGameX(x), layout.toGameY(y), 0);
        }
    }

    public void up(int id, long now) {
        if (id == primaryId) {
            switch (state) {
                case PENDING:
                    // A tap: left press, then release, at the down point.
                    sink.post(2, downGX, downGY, 1);
                    sink.post(4, 0, 0, 0);
                    break;
                case CAMERA:
                case DRAG:
                    sink.post(4, 0, 0, 0);
                    break;
                default: break;
            }
            primaryId = -1;
        } else if (id == secondId) {
            secondId = -1;
        } else {
            return;
        }
        // The gesture resets to IDLE only once both tracked fingers are off; until then it stays DONE,
        // so a finger still down can't produce a click.
        if (state == PINCH) state = DONE;
        if (primaryId == -1 && secondId == -1) state = IDLE;
        else if (state != DONE) state = DONE;
    }

    /** Promote a pending touch to a long-press (right-click) once the threshold elapses. */
    public void tick(long now) {
        // A long press fires only from here, so the caller must keep calling tick while
        // waitingForLongPress() is true.
        if (state == PENDING && now - downTime >= LONG_PRESS_MS) {
            state = LONG_PRESSED;
            // Button 3 is the right button. The primary finger's later up posts nothing in
            // LONG_PRESSED.
            sink.post(2, downGX, downGY, 3);
            sink.post(4, 0, 0, 0); // release immediately
        }
    }

    /** Move the pointer without pressing, only while no gesture is in progress. */
    public void hover(float x, float y) {
        if (state == IDLE) {
            sink.post(1, layout.toGameX(x), layout.toGameY(y), 0);
        }
    }

    private static double dist(float ax, float ay, float bx, float by) {
        double dx = ax - bx, dy = ay - by;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Zoom notches for a pinch whose fingers are now ratio x their start distance. Each notch is a
     * PINCH_STEP ratio, accelerated by PINCH_ACCEL per doubling of |log ratio|, so a longer pinch
     * zooms faster. 0 for a non-positive, infinite or NaN ratio.
     */
    static final double PINCH_STEP = Math.log(1.06); // no-accel notch size: 6%
    static final double PINCH_ACCEL = 0.5;
    public static double pinchNotches(double ratio) {
        // !(ratio > 0) also catches NaN.
        if (!(ratio > 0) || Double.isInfinite(ratio)) return 0;
        double l = Math.log(ratio);
        // Example: ratio 1.06 gives l = 0.0583, which is 1 notch times (1 + 0.5 * 0.0583 / 0.693)
        // = 1.04, so one notch.
        return l / PINCH_STEP * (1 + PINCH_ACCEL * Math.abs(l) / Math.log(2));
    }

    public boolean waitingForLongPress() { return state == PENDING; }

    /**
     * Fold a scroll-wheel movement (+v = wheel up) into mouse-wheel notches and, when there is at
     * least one, move the pointer to the wheel position and post them.
     */
    private final ScrollMath.Notches wheelNotches = new ScrollMath.Notches();
    public void scroll(float sx, float sy, float vscroll) {
        // The sign is flipped, so wheel up gives negative notches, the same sign a spreading pinch
        // posts.
        int steps = wheelNotches.add(0, -vscroll);
        if (steps == 0) return;
        // The pointer is moved first, so the notches apply at the wheel position.
        sink.post(1, layout.toGameX(sx), layout.toGameY(sy), 0);
        sink.post(5, steps, 0, 0);
    }
}
