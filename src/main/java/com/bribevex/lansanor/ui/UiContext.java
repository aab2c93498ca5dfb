package com.bribevex.lansanor.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immediate-mode context handed to UiScreen.render() every frame.
 * Carries input state, frame timing, and little toolkit helpers
 * (value animation, tooltips).
 */
public final class UiContext {

    /** A discrete left/right click captured since the last frame. */
    public static final class Click {
        public final int x, y;
        public final int button;  // 1 = left, 2 = right
        public final boolean doubleClick;
        boolean consumed;
        Click(int x, int y, int button, boolean doubleClick) {
            this.x = x; this.y = y; this.button = button; this.doubleClick = doubleClick;
        }
    }

    public int mouseX = -1, mouseY = -1;
    public boolean mouseDown;        // left button currently held
    public int pressX = -1, pressY = -1;

    public long now;                 // current frame time, ms
    public int dt;                   // frame delta, ms (clamped)
    private long frame;
    /** Master input gate; re-enabled at the start of every frame. */
    public boolean inputEnabled = true;

    final List<Click> clicks = new ArrayList<>();
    int wheel;                       // net wheel notches this frame

    private long lastClickTime;
    private int lastClickX, lastClickY;

    /** The panel rect. */
    public Rect panel;
    /** The viewport rect. */
    public Rect viewport;

    // ---- animation table, keyed by caller --------------------------
    private final Map<Long, float[]> anims = new HashMap<>();

    // ---- tooltips ----------------------------------------------------
    private String pendingTooltip;
    private long pendingTooltipKey = Long.MIN_VALUE;
    private String tooltip;
    private long tooltipKey = Long.MIN_VALUE;
    private long tooltipSince;

    void queueClick(int x, int y, int button, long time) {
        // A left click counts as a double-click within 400ms and 4px per axis of the previous left
        // click; right clicks never pair.
        boolean dbl = button == 1
            && time - lastClickTime <= 400
            && Math.abs(x - lastClickX) <= 4 && Math.abs(y - lastClickY) <= 4;
        if (button == 1) {
            // Zeroing the clock after a double-click makes the next click start a fresh pair.
            lastClickTime = dbl ? 0 : time;
            lastClickX = x; lastClickY = y;
        }
        // At most 8 clicks per frame are kept; the press point still moves for dropped ones.
        if (clicks.size() < 8) clicks.add(new Click(x, y, button, dbl));
        pressX = x; pressY = y;
    }

    void beginFrame(long now) {
        // The first frame assumes 16ms; later deltas clamp to 0..100, so a 250ms stall counts as
        // 100.
        this.dt = frame == 0 ? 16 : (int) Math.max(0, Math.min(100, now - this.now));
        this.now = now;
        this.frame++;
        this.inputEnabled = true;
        pendingTooltip = null;
        pendingTooltipKey = Long.MIN_VALUE;
    }

    void endFrame() {
        clicks.clear();
        wheel = 0;
        // The 350ms delay restarts only when the tip key changes.
        if (pendingTooltipKey != tooltipKey) {
            tooltipKey = pendingTooltipKey;
            tooltipSince = now;
        }
        tooltip = pendingTooltip;  // may be null -> hides
        // prune stale animation slots so the map can't grow forever
        if ((frame & 63) == 0) {
            var it = anims.entrySet().iterator();
            while (it.hasNext()) {
                if (frame - (long) it.next().getValue()[1] > 600) it.remove();
            }
        }
    }

    /** Drop pending clicks, wheel, animation and tooltip state. */
    void reset() {
        clicks.clear();
        wheel = 0;
        anims.clear();
        tooltip = null;
        pendingTooltip = null;
        mouseDown = false;
    }

    // =========================================================== input
    public boolean hover(Rect r) { return inputEnabled && r.contains(mouseX, mouseY); }
    public boolean hover(int x, int y, int w, int h) {
        return inputEnabled && mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }

    /** Next unconsumed left click inside {@code r}, marked consumed so
     *  it can't be acted on twice. */
    public Click takeClick(Rect r) { return take(r, 1); }
    public Click takeRightClick(Rect r) { return take(r, 2); }
    public boolean clicked(Rect r) { return takeClick(r) != null; }

    private Click take(Rect r, int button) {
        if (!inputEnabled) return null;
        for (Click c : clicks) {
            if (c.consumed || c.button != button) continue;
            if (r.contains(c.x, c.y)) { c.consumed = true; return c; }
        }
        return null;
    }

    /** Mark all clicks inside {@code r} consumed. */
    public void swallowClicks(Rect r) {
        // Ignores the input gate and the button.
        for (Click c : clicks) {
            if (r.contains(c.x, c.y)) c.consumed = true;
        }
    }

    /** Mark every click of this frame consumed. */
    public void swallowAllClicks() {
        for (Click c : clicks) c.consumed = true;
    }

    /** Net wheel notches over {@code r} this frame (0 if none). */
    public int takeWheel(Rect r) {
        // Zeroing the wheel means only the first caller under the pointer gets this frame's
        // notches.
        if (!inputEnabled || wheel == 0 || !r.contains(mouseX, mouseY)) return 0;
        int w = wheel;
        wheel = 0;
        return w;
    }

    // ===================================================== toolkit UX
    /** Discard the click-pairing clock so the next click can't register
     *  as a double-click of a previous one. */
    public void forgetLastClick() { lastClickTime = 0; }

    /** True while the left button is held and the press that grabbed
     *  it originated inside {@code r}. */
    public boolean dragging(Rect r) {
        // Tests where the press began, so a drag continues after the pointer leaves r.
        return inputEnabled && mouseDown && r.contains(pressX, pressY);
    }

    /** Animate a boolean 0..1 over ~120ms, keyed by caller. */
    public float anim(long key, boolean on) { return anim(key, on, 120); }

    public float anim(long key, boolean on, int ms) {
        float[] a = anims.get(key);
        if (a == null) {
            // A new slot starts off, so turning on eases in from 0.
            a = new float[]{0f, frame};
            anims.put(key, a);
        }
        // dt 16 with ms 120 gives a step of about 0.133, reaching 1 in 8 frames; ms of 0 or less
        // snaps at once.
        float step = ms <= 0 ? 1f : dt / (float) ms;
        a[0] = on ? Math.min(1f, a[0] + step) : Math.max(0f, a[0] - step);
        a[1] = frame;
        float t = a[0];
        // Smoothstep eases both ends: 0.25 maps to 0.156, 0.5 to 0.5.
        return t * t * (3f - 2f * t);  // smoothstep eased
    }

    /** 0..1 slow cosine pulse with a 1600ms period. */
    public float pulse() {
        double t = (now % 1600) / 1600.0;
        return (float) (0.5 - Math.cos(t * Math.PI * 2) * 0.5);
    }

    /** True on a ~530ms blink cycle. */
    public boolean blink() { return (now / 530) % 2 == 0; }

    /** Register a tooltip for {@code r}; only shown after hovering the
     *  same tip for 350ms. {@code key} identifies the tip content so
     *  moving between same-key slots doesn't reset the timer. */
    public void tooltip(Rect r, long key, String text) {
        // The last registration in a frame wins.
        if (text == null || !hover(r)) return;
        pendingTooltip = text;
        pendingTooltipKey = key;
    }

    /** The visible tooltip to draw this frame, or null. */
    String visibleTooltip() {
        if (tooltip == null || now - tooltipSince < 350) return null;
        return tooltip;
    }
}
