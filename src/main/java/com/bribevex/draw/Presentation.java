package com.bribevex.draw;

import com.bribevex.platform.ScreenGraphics;

/**
 * Presentation hooks. There is no scaling layer: everything renders 1:1, and
 * the frame hooks only decide when the screen graphics are presented.
 */
public final class Presentation {

    /**
     * Volatile so that a flag set on one thread is seen by afterDraw on another.
     */
    private static volatile boolean inFrame;

    private Presentation() {
    }

    /** Called when game settings apply. No-op - there is no scaling layer. */
    public static void optionsChanged() {
    }

    /** Whether an integer scale > 1 is active. Always false - render is 1:1. */
    public static boolean isActive() {
        return false;
    }

    /** The active integer factor; always 1. */
    public static int factor() {
        return 1;
    }

    /** Always 1.0 - no OS scale factor is applied here. */
    public static double osScale() {
        return 1.0;
    }

    /** Logical -> game input scale; always 1. */
    public static int gameWidth(int logicalWidth) {
        return logicalWidth;
    }

    public static int gameHeight(int logicalHeight) {
        return logicalHeight;
    }

    public static int toGame(int logical) {
        return logical;
    }

    // Within a frame, drawing is presented once at endFrame(); outside a frame,
    // each afterDraw() presents immediately.
    public static void beginFrame() {
        inFrame = true;
    }

    public static void endFrame(ScreenGraphics g) {
        // The flag is cleared before presenting, so any afterDraw after this frame presents
        // immediately.
        inFrame = false;
        if (g != null) {
            g.present();
        }
    }

    public static void afterDraw(ScreenGraphics g) {
        // Inside a frame this does nothing and leaves presentation to endFrame. A null g is
        // ignored in both places.
        if (!inFrame && g != null) {
            g.present();
        }
    }
}
