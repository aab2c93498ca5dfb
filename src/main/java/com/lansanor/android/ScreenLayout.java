package com.lansanor.android;

/**
 * Maps screen <-> game coordinates.
 *
 * The game frame is fitted into the surface preserving its aspect (letterbox/pillarbox as needed);
 * this class keeps the resulting scale and offsets and maps surface pixels to game pixels.
 *
 * Fields are written and read from different threads, so access is guarded by a monitor.
 */
public final class ScreenLayout {
    /** Default game-row count. */
    public static final int TARGET_ROWS = 540;
    /** Minimum game rows. */
    public static final int MIN_HEIGHT = 503;
    /** Minimum game columns. */
    public static final int MIN_WIDTH = 800;

    /**
     * The game's logical size for a screen: {@code rows} rows (at least MIN_HEIGHT) and as many columns
     * as the screen's landscape aspect gives, but never below MIN_WIDTH columns (the rows then follow
     * the aspect again). 960x540 when the screen size is unknown.
     */
    public static int[] logicalSize(int screenW, int screenH, int rows) {
        if (screenW <= 0 || screenH <= 0) return new int[] {960, TARGET_ROWS};
        int longSide = Math.max(screenW, screenH), shortSide = Math.min(screenW, screenH);
        // Rows below MIN_HEIGHT are raised to it.
        int h = Math.max(MIN_HEIGHT, rows);
        // Example: a 2400x1080 screen with rows 540 gives w = round(540 * 2400 / 1080) = 1200, so
        // 1200x540.
        int w = Math.round((float) h * longSide / shortSide);
        if (w < MIN_WIDTH) {
            w = MIN_WIDTH;
            // Example: 1024x768 with rows 540 gives w = 720 < 800, so w = 800 and h = round(800 *
            // 768 / 1024) = 600.
            h = Math.max(MIN_HEIGHT, Math.round((float) w * shortSide / longSide));
        }
        return new int[] {w, h};
    }

    private float scale = 1f;
    private float offX, offY;
    private int frameW = 1, frameH = 1;

    /** Fit a frame inside a surface, preserving aspect (letterbox/pillarbox as needed). */
    public synchronized void fit(int frameW, int frameH, int surfW, int surfH) {
        // The floor of 1 keeps the divisions here and in toGameX/Y away from zero.
        this.frameW = Math.max(1, frameW);
        this.frameH = Math.max(1, frameH);
        scale = Math.min(surfW / (float) this.frameW, surfH / (float) this.frameH);
        // A zero-sized surface gives scale 0, which is reset to 1 so the mapping never divides by
        // zero.
        if (scale <= 0f) scale = 1f;
        float drawW = this.frameW * scale, drawH = this.frameH * scale;
        // The frame is centred. Example: 960x540 in 2400x1080 gives scale min(2.5, 2) = 2, drawW
        // 1920, offX 240, offY 0.
        offX = (surfW - drawW) / 2f;
        offY = (surfH - drawH) / 2f;
    }

    public synchronized float scale() { return scale; }
    public synchronized float offsetX() { return offX; }
    public synchronized float offsetY() { return offY; }

    /** True when the fit is integer-scaled. */
    public synchronized boolean integerScale() {
        return Math.abs(scale - Math.round(scale)) < 0.001f;
    }

    /** Map a surface x to a game x, clamped to the frame. */
    public synchronized int toGameX(float surfX) {
        // floor, not a cast, so -0.5 becomes -1 and clamps to 0. Touches in the bars clamp to the
        // frame edge.
        int gx = (int) Math.floor((surfX - offX) / scale);
        return clamp(gx, frameW);
    }

    /** Map a surface y to a game y, clamped to the frame. */
    public synchronized int toGameY(float surfY) {
        int gy = (int) Math.floor((surfY - offY) / scale);
        return clamp(gy, frameH);
    }

    private static int clamp(int v, int size) {
        return v < 0 ? 0 : (v >= size ? size - 1 : v);
    }
}
