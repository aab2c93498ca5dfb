package com.bribevex.lansanor.ui;

/**
 * An immutable screen rectangle in client pixels. The right and bottom edges are exclusive,
 * and every helper returns a new Rect.
 */
public final class Rect {

    public final int x, y, w, h;

    public Rect(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    /** First column past the rect. */
    public int right() { return x + w; }

    /** First row past the rect. */
    public int bottom() { return y + h; }

    public int cx() { return x + w / 2; }

    public int cy() { return y + h / 2; }

    /** Half-open test, the same as UiContext.hover(x, y, w, h). */
    public boolean contains(int px, int py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** Shrinks every side by n. */
    public Rect inset(int n) {
        return inset(n, n);
    }

    /** Shrinks the left and right sides by dx and the top and bottom by dy. */
    public Rect inset(int dx, int dy) {
        return new Rect(x + dx, y + dy, w - dx * 2, h - dy * 2);
    }

    /** The strip of height h along the top. */
    public Rect top(int h) {
        return new Rect(x, y, w, h);
    }

    /** What is left under a top(h) strip and a gap. */
    public Rect below(int h, int gap) {
        return new Rect(x, y + h + gap, w, this.h - h - gap);
    }

    /** The column of width w along the left. */
    public Rect left(int w) {
        return new Rect(x, y, w, h);
    }

    /** The strip of height h along the bottom. */
    public Rect bottomStrip(int h) {
        return new Rect(x, y + this.h - h, w, h);
    }

    /** The same rect moved by (dx, dy). */
    public Rect offset(int dx, int dy) {
        return new Rect(x + dx, y + dy, w, h);
    }
}
