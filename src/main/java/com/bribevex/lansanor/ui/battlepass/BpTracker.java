package com.bribevex.lansanor.ui.battlepass;

import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-game HUD tracker: the player's tracked challenges in a compact panel placed
 * on the viewport.
 *
 * <p>A challenge that completes stays on the list with a completed badge for a few
 * seconds, then fades out.
 *
 * <p>The panel can be collapsed to a single strip or hidden; both flags persist in the
 * shared lansanor-ui prefs file.
 */
final class BpTracker {

    private static final int SIDE = 8, PAD_TOP = 3, HEADER_H = 18, LINE_H = 22, PAD_BOTTOM = 5;
    /** How long a finished challenge lingers, how long its closing fade takes, and how long it flashes (ms). */
    private static final long GHOST_MS = 5200, FADE_MS = 900, FLASH_MS = 1800;

    private static final int COLLAPSED_H = 20;

    /** Base of this panel's animation and tooltip keys. */
    private static final long K = 0x40700000000L;

    /** Right-click option tags, stored in {@link #menuActions} parallel to the options {@link #menuOptions} returns. */
    private static final int MENU_OPEN = 0, MENU_FOLD = 1, MENU_HIDE = 2;
    /** Prefs-file keys for the hidden / collapsed flags. */
    private static final String PREF_TRACKER_HIDDEN = "bpTrackerHidden",
            PREF_TRACKER_COLLAPSED = "bpTrackerCollapsed";

    private volatile static boolean prefsLoaded;
    /** User-facing toggles - see {@link #isHidden} / {@link #setCollapsed}. */
    private volatile static boolean hidden, collapsed;
    /** 0 = nothing pending; 1 = "hidden" toast; 2 = "shown" toast. Shown from {@link #hudRect}. */
    private volatile static int pendingToast;

    /**
     * The lines on screen, including completed ones still fading out. Each completed line
     * carries the time it was first seen complete, so its clock survives a new line list.
     */
    private List<Shown> shown = new ArrayList<>();
    /** When the panel first got lines, to animate it in. */
    private long shownAt;
    /**
     * False until the first onTracker after construction or reset; hudRect returns null until
     * then.
     */
    private boolean received;
    /** The panel's last rect, so {@link #menuOptions} can hit-test the cursor. */
    private Rect lastRect;
    /**
     * Position in the visible list of the live line under the cursor when menuOptions last ran; -1
     * when there was none.
     */
    private int menuLine = -1;
    /** The action tag of each option {@link #menuOptions} returned, by position. */
    private final List<Integer> menuActions = new ArrayList<>();
    /** Throttle for the open request - at most one per second. */
    private long openSentAt;

    /** One line on the tracker: a live line, or a completed one fading out. */
    static final class Shown {
        final BattlePassData.TrackedLine line;
        /** When this line was first seen complete (0 = still live). */
        final long completedAt;
        Shown(BattlePassData.TrackedLine line, long completedAt) {
            this.line = line;
            this.completedAt = completedAt;
        }
    }

    /**
     * Reads the hidden and collapsed flags from the shared lansanor-ui prefs file, once.
     * An unreadable file keeps the defaults.
     */
    static synchronized void loadPrefs() {
        if (prefsLoaded) return;
        // Set before the file is read, so a missing or unreadable file is tried only once rather
        // than on every isHidden call made each frame.
        prefsLoaded = true;
        java.io.File f = prefsFile();
        if (f == null || !f.isFile()) return;
        java.util.Properties p = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            p.load(in);
        } catch (Exception e) {
            return; // unreadable prefs - keep defaults
        }
        // A missing key, or any value other than "true" in any case, reads as false; surrounding
        // whitespace is ignored.
        hidden = "true".equalsIgnoreCase(p.getProperty(PREF_TRACKER_HIDDEN, "false").trim());
        collapsed = "true".equalsIgnoreCase(p.getProperty(PREF_TRACKER_COLLAPSED, "false").trim());
    }

    private static java.io.File prefsFile() {
        try {
            // Any failure while resolving the directory yields null, which both callers treat as
            // "no prefs file".
            return new java.io.File(com.bribevex.Configuration.APP_DIRECTORY, "lansanor-ui.properties");
        } catch (Throwable t) {
            return null;
        }
    }

    /** Merge-write the tracker flags into the shared prefs file, preserving everything
     *  else. Best-effort. */
    static synchronized void savePrefs() {
        java.io.File f = prefsFile();
        if (f == null) return;
        java.util.Properties p = new java.util.Properties();
        // Existing keys are read first so other options in the shared file survive; a missing or
        // unreadable file leaves only the two tracker keys to be written.
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            p.load(in);
        } catch (Exception ignored) {
        }
        p.setProperty(PREF_TRACKER_HIDDEN, Boolean.toString(hidden));
        p.setProperty(PREF_TRACKER_COLLAPSED, Boolean.toString(collapsed));
        try {
            java.io.File dir = f.getParentFile();
            // Creates the app directory so the very first save can succeed.
            if (dir != null) dir.mkdirs();
            try (java.io.OutputStream out = new java.io.FileOutputStream(f)) {
                p.store(out, "Lansanor's RSPS interface options");
            }
        } catch (Exception ignored) {
        }
    }

    static boolean isHidden() { loadPrefs(); return hidden; }

    /** Set the hidden flag, persist it, and optionally announce the change in a toast. */
    static void setHidden(boolean h, boolean toast) {
        loadPrefs();
        // An unchanged value writes nothing and shows no toast.
        if (hidden == h) return;
        hidden = h;
        savePrefs();
        if (toast) {
            LansanorUi.toast(h
                    ? "Challenge tracker hidden - show it again from the Battle Pass or the Lansanor side panel."
                    : "Challenge tracker shown.", 0);
        }
    }

    /** Flip the hidden flag from the Lansanor side panel; the toast follows on the next {@link #hudRect}. */
    static void toggleHiddenFromSidePanel() {
        loadPrefs();
        hidden = !hidden;
        savePrefs();
        // The toast is shown by the next hudRect call, not here.
        pendingToast = hidden ? 1 : 2;
    }

    /** Collapse or expand the panel, remembered across restarts. */
    static void setCollapsed(boolean c) {
        loadPrefs();
        if (collapsed == c) return;
        collapsed = c;
        savePrefs();
    }

    /** Preview entry: sets both flags without reading or writing the prefs file. */
    static void setForPreview(boolean hide, boolean collapse) {
        // Marking prefs as loaded stops a later loadPrefs from overwriting these flags; a later
        // setHidden or setCollapsed still writes the file.
        prefsLoaded = true;
        hidden = hide;
        collapsed = collapse;
    }

    /**
     * Apply a new line list. A completed line keeps the time it was first seen complete,
     * and previously completed lines missing from the list keep showing until they fade.
     */
    void onTracker(BattlePassData.TrackedLine[] lines, long now) {
        List<Shown> next = new ArrayList<>();
        for (BattlePassData.TrackedLine l : lines) {
            long completedAt = 0;
            if (l.completed()) {
                // Keep the earliest completion sighting so a repeated line does not restart its clock.
                Shown old = find(l);
                // Lines are matched with same(), so a line that stays complete keeps its first
                // completion time and fades on schedule.
                completedAt = old != null && old.completedAt > 0 ? old.completedAt : now;
            }
            next.add(new Shown(l, completedAt));
        }
        // Keep any previously-complete line the server no longer returns, until its fade ends.
        for (Shown s : shown) {
            // Kept ghosts are added after the server's lines, so a completed line the server drops
            // moves to the bottom until GHOST_MS has passed.
            if (s.completedAt > 0 && now - s.completedAt < GHOST_MS && !contains(next, s.line)) next.add(s);
        }
        // Start the appear animation when the panel goes from empty to populated.
        if (shown.isEmpty() && !next.isEmpty()) shownAt = now;
        shown = next;
        received = true;
    }

    private Shown find(BattlePassData.TrackedLine l) {
        for (Shown s : shown) if (s.line.same(l)) return s;
        return null;
    }

    private static boolean contains(List<Shown> list, BattlePassData.TrackedLine l) {
        for (Shown s : list) if (s.line.same(l)) return true;
        return false;
    }

    /** Clear all lines and wait for a new list. */
    void reset() {
        // Because the list is now empty, the next populated list restarts the appear animation.
        shown = new ArrayList<>();
        received = false;
        menuLine = -1;
    }

    /** The lines this frame, dropping completed ones whose fade has finished. */
    private List<Shown> visible(long now) {
        List<Shown> out = new ArrayList<>(shown.size());
        for (Shown s : shown) {
            // With completedAt = 10000 a line is drawn through now = 15199 and dropped at 15200.
            if (s.completedAt != 0 && now - s.completedAt >= GHOST_MS) continue;
            out.add(s);
        }
        // Drop finished lines from the retained list so menu line indices match what is drawn.
        if (out.size() != shown.size()) shown = out;
        return out;
    }

    /** Challenges still to finish (completed lines excluded) - what the header's count reads. */
    int trackedCount() {
        int n = 0;
        for (Shown s : shown) if (s.completedAt == 0) n++;
        return n;
    }

    /**
     * The HUD panel's rect for this viewport, or null while there is nothing to show
     * (no list yet / hidden / empty). {@link #render} draws inside this rect.
     */
    Rect hudRect(Rect vp) {
        // The queued toast is checked after this, so it stays pending until the first line list
        // has arrived.
        if (vp == null || !received) return null;
        // Show a toast queued by toggleHiddenFromSidePanel.
        int p = pendingToast;
        if (p != 0) {
            pendingToast = 0;
            LansanorUi.toast(p == 1
                    ? "Challenge tracker hidden - show it again from the Battle Pass or the Lansanor side panel."
                    : "Challenge tracker shown.", 0);
        }
        if (isHidden()) return null;
        long now = System.currentTimeMillis();
        List<Shown> lines = visible(now);
        if (lines.isEmpty()) return null;
        // Viewports narrower than 600 px get a 184 px panel with a 6 px inset and a top of vp.y +
        // 22.
        boolean compact = vp.w < 600;
        int w = compact ? 184 : 204, inset = compact ? 6 : SIDE;
        // Expanded height with three lines: 3 + 18 + 3 * 22 + 5 = 92 px; when collapsed it is
        // always 20 px.
        int h = collapsed ? COLLAPSED_H
                : PAD_TOP + HEADER_H + lines.size() * LINE_H + PAD_BOTTOM;
        // Avoid the host HUD rects plus padded rects of the panels 7 and 9 placed this frame.
        java.util.List<Rect> avoid = new ArrayList<>();
        // Null entries in the host list are skipped.
        for (Rect a : LansanorUi.hudAvoid()) if (a != null) avoid.add(a);
        Rect tour = LansanorUi.hudRectThisFrame(7);
        // Adds 4 px of padding on every side, so the panel keeps at least that gap from the other
        // panel.
        if (tour != null) avoid.add(new Rect(tour.x - 4, tour.y - 4, tour.w + 8, tour.h + 8));
        Rect armour = LansanorUi.hudRectThisFrame(9);
        if (armour != null) avoid.add(new Rect(armour.x - 4, armour.y - 4, armour.w + 8, armour.h + 8));
        return LansanorUi.placeHudPanel(vp, w, h, inset, vp.y + (compact ? 22 : 24), avoid);
    }

    /** Render the panel inside its {@link #hudRect}. */
    void render(UiContext ctx, Rect r) {
        long now = ctx.now;
        List<Shown> lines = visible(now);
        // Fades in over 200 ms from shownAt; after that appear stays at 1 and alpha at 256.
        float appear = Math.min(1f, (now - shownAt) / 200f);
        int alpha = Math.round(256f * appear);

        // Soft shadow + rounded card.
        shadow(r, alpha);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, alpha);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                0x17241d, Theme.BG_BOTTOM, Math.round(232f * appear));
        // The rim pulses while any line is in its completion flash.
        boolean celebrating = false;
        for (Shown s : lines) celebrating |= s.completedAt > 0 && now - s.completedAt < FLASH_MS;
        // The rim brightness swings with a period of about 880 ms (2 * pi * 140).
        float rim = celebrating ? 0.5f + 0.5f * (float) Math.sin(now / 140.0) : 0f;
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                Gfx.mix(0x7d6127, 0xf2d98e, rim), alpha);

        if (collapsed) { renderCollapsed(ctx, r, lines); return; }

        // Every pushClip needs a matching popClip; the collapsed branch returns before this push
        // and clips on its own.
        Gfx.pushClip(r.x, r.y, r.w, r.h); // nothing may draw past the rounded edge
        int x = r.x + SIDE, cw = r.w - 2 * SIDE;
        int y = r.y + PAD_TOP;

        // Header: crown + title, a counter, the collapse and hide buttons on the right.
        Gfx.gradientV(r.x + 2, r.y + 2, r.w - 4, HEADER_H, 0x1f3a2b, 0x15211b, 200);
        BpGfx.crown(x + 5, y + HEADER_H / 2f, 4.6f, 0xc8a24a, 256);
        // Close is a 12 px square at the right edge, and fold sits 3 px to its left.
        Rect close = new Rect(r.right() - SIDE - 12, y + 3, 12, 12);
        Rect fold = new Rect(close.x - 15, y + 3, 12, 12);
        Text.draw(Text.small, "Challenges", x + 14, Text.centerY(Text.small, y, HEADER_H),
                0xf2d98e, 0);
        // The count reads the retained list, which visible() has just pruned, so it matches the
        // live lines drawn; the denominator is always 3.
        String count = trackedCount() + "/3";
        Text.right(Text.small, count, fold.x - 5, Text.centerY(Text.small, y, HEADER_H),
                0x6e6b5d, -1);
        // Takes effect from the next frame; the rest of this frame still draws expanded.
        if (smallButton(ctx, fold, K + 1, false)) setCollapsed(true);
        ctx.tooltip(fold, K + 1, "Collapse the tracker");
        // hudRect returns null from the next frame on, so the panel disappears.
        if (smallButton(ctx, close, K + 2, true)) setHidden(true, true);
        ctx.tooltip(close, K + 2, "Hide the tracker");

        y += HEADER_H;
        Gfx.hline(r.x + 4, y, r.w - 8, 0x3e3013, 220);

        for (int i = 0; i < lines.size(); i++) {
            Rect row = new Rect(r.x + 2, y + 1, r.w - 4, LINE_H);
            renderLine(ctx, row, lines.get(i), x, cw, now, i);
            y += LINE_H;
        }
        Gfx.popClip();
    }

    /** One line: category dot, name, a progress readout and its own progress bar;
     *  clicking a live line opens the Battle Pass. */
    private void renderLine(UiContext ctx, Rect row, Shown s, int x, int cw, long now, int index) {
        BattlePassData.TrackedLine l = s.line;
        boolean done = s.completedAt > 0;
        long age = done ? now - s.completedAt : 0;
        // Only the closing fade lowers the opacity.
        int alpha = done && age > GHOST_MS - FADE_MS
                ? Math.max(0, Math.round((GHOST_MS - age) * 256L / (float) FADE_MS)) : 256;

        boolean hover = ctx.hover(row);
        // K has zero low bits, so K | n equals K + n: rows use keys 16 and up and tooltips 32 and
        // up, clear of the header keys K+1 to K+3, and distinct while there are fewer than 16
        // lines.
        float hv = ctx.anim(K | (index + 16), hover);
        if (done) {
            // A pulsing flash at first, then a steady highlight.
            float flash = age < FLASH_MS ? 0.5f + 0.5f * (float) Math.sin(age / 110.0) : 0.25f;
            Gfx.fillRoundRect(row.x + 1, row.y, row.w - 2, row.h - 1, 3,
                    0xc8a24a, Math.round(alpha * (0.10f + 0.22f * flash)));
        } else if (hv > 0.01f) {
            Gfx.fillRoundRect(row.x + 1, row.y, row.w - 2, row.h - 1, 3,
                    Theme.CARD_HOVER, Math.round(200f * hv));
        }

        int catColor = BpGfx.categoryColor(l.category);
        int ty = row.y + 2;
        Gfx.fillCircle(x + 2.5f, ty + 6.5f, 2.6f, 0x040505, alpha);
        Gfx.fillCircle(x + 2.5f, ty + 6.5f, 2.0f, done ? 0xf2d98e : catColor, alpha);

        // The readout clamps progress to the target.
        String nums = done ? "Complete!" : BpTracker.number(Math.min(l.progress, l.target))
                + " / " + BpTracker.number(l.target);
        int nw = Text.width(Text.small, nums);
        // The name takes the width up to the numbers.
        int nameX = x + 9;
        Text.draw(Text.small,
                Text.fit(Text.small, l.name, x + cw - nw - 6 - nameX),
                nameX, ty, done ? 0xf2d98e : Gfx.mix(0xece4cf, 0xffffff, 0.4f * hv), 0, alpha);
        Text.draw(Text.small, nums, x + cw - nw, ty, done ? 0xf2d98e : Theme.EMERALD_LIGHT, 0, alpha);

        // Progress bar.
        int by = row.y + LINE_H - 7, bw = cw - 9, bx = nameX;
        // A target of zero or less draws an empty bar instead of dividing by it.
        float p = done ? 1f : (l.target <= 0 ? 0f : Math.min(1f, l.progress / (float) l.target));
        Gfx.fillRoundRect(bx, by, bw, 4, 2, 0x090c0b, alpha);
        Gfx.roundRect(bx, by, bw, 4, 2, Theme.WELL_EDGE, alpha / 2);
        int fw = Math.round(bw * p);
        if (fw > 0) {
            if (done) {
                Gfx.gradientRoundRect(bx, by, fw, 4, 2, 0xf2d98e, 0xc8a24a, alpha);
            } else {
                Gfx.gradientRoundRect(bx, by, fw, 4, 2, Theme.EMERALD_LIGHT, Theme.EMERALD, alpha);
                // The highlight is inset 1 px at each end; the max keeps its width from going
                // negative when fw is 1.
                Gfx.hline(bx + 1, by, Math.max(0, fw - 2), 0xffffff, alpha / 5);
            }
        }

        // Clicking a live line opens the Battle Pass on its tab.
        if (!done) {
            ctx.tooltip(row, K | (index + 32),
                    (l.weekly() ? "Weekly" : "Daily") + " - " + BpGfx.categoryLabel(l.category)
                            + ". Click to open the Battle Pass.");
            if (ctx.clicked(row)) open(l.weekly(), now);
        }
    }

    /** Collapsed: one thin strip - chevron, crown and title, and a micro-bar per line
     *  (gold when complete). Clicking it expands the panel. */
    private void renderCollapsed(UiContext ctx, Rect r, java.util.List<Shown> lines) {
        boolean hover = ctx.hover(r);
        float hv = ctx.anim(K + 3, hover);
        if (hv > 0.01f) {
            Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                    0xc8a24a, Math.round(200f * hv));
        }
        Gfx.pushClip(r.x, r.y, r.w, r.h);
        // Chevron at the left, as the expand affordance.
        Icons.chevron(r.x + 11, r.cy(), 3.2f, 3, Gfx.mix(0xc8a24a, 0xf2d98e, hv), 256);
        BpGfx.crown(r.x + 24, r.cy(), 4.4f, 0xc8a24a, 256);
        Text.draw(Text.small, "Challenges", r.x + 33,
                Text.centerY(Text.small, r.y, r.h), 0xf2d98e, 0);

        // One micro-bar per line, right-aligned.
        int n = lines.size(), bw = 18, gap = 3;
        // Bars are right-aligned: three lines take 3 * 18 + 2 * 3 = 60 px, ending SIDE px from the
        // right edge.
        int bx = r.right() - SIDE - n * bw - (n - 1) * gap;
        for (int i = 0; i < n; i++) {
            BattlePassData.TrackedLine l = lines.get(i).line;
            boolean done = lines.get(i).completedAt > 0;
            float p = done ? 1f : (l.target <= 0 ? 0f : Math.min(1f, l.progress / (float) l.target));
            int x = bx + i * (bw + gap), y = r.cy() - 2;
            Gfx.fillRoundRect(x, y, bw, 4, 2, 0x090c0b, 256);
            int fw = Math.round(bw * p);
            if (fw > 0) {
                Gfx.fillRoundRect(x, y, fw, 4, 2, done ? 0xf2d98e : Theme.EMERALD, 256);
            }
        }
        Gfx.popClip();

        ctx.tooltip(r, K + 3, "Show the challenge tracker");
        if (ctx.clicked(r)) setCollapsed(false);
    }

    private static void shadow(Rect p, int alpha) {
        for (int i = 1; i <= 4; i++) {
            // At full alpha the four rings get alpha 51, 29, 13 and 3 (80 * f * f), shifted 2 px
            // down.
            float f = 1f - i / 5f;
            Gfx.roundRect(p.x - i, p.y - i + 2, p.w + i * 2, p.h + i * 2, i + 3,
                    0x000000, Math.round(80f * f * f * alpha / 256f));
        }
    }

    private static boolean smallButton(UiContext ctx, Rect r, long key, boolean cross) {
        boolean hover = ctx.hover(r);
        float hv = ctx.anim(key, hover);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, 0x040505, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2,
                Gfx.mix(0x26302a, 0x34443a, hv), 0x141a17, 256);
        int ic = Gfx.mix(0xc8a24a, 0xf2d98e, hv);
        if (cross) Icons.cross(r.cx() + 0.5f, r.cy() + 0.5f, 2.6f, 1.3f, ic, 256);
        else Icons.chevron(r.cx() + 0.5f, r.cy() + 0.5f, 2.6f, 1, ic, 256);
        return ctx.clicked(r);
    }

    private void open(boolean weekly, long now) {
        // At most one open command per 1000 ms; openSentAt starts at 0, so the first click always
        // goes through.
        if (now - openSentAt < 1000) return;
        openSentAt = now;
        // Weekly lines send 2 and daily lines send 1.
        LansanorUi.sendCommand(4, "open", weekly ? 2 : 1);
    }

    // ---------- right-click menu ----------

    /** Capture the latest frame's panel rect, read by {@link #menuOptions} to hit-test the cursor. */
    void rememberRect(Rect r) { lastRect = r; }

    /** Right-click menu options for the mouse position, or null when the cursor is not
     *  over the panel. A live line under the cursor adds an option to open the Battle Pass. */
    String[] menuOptions(int mx, int my) {
        Rect r = lastRect;
        if (r == null || !r.contains(mx, my)) return null;
        // Rebuilt on every call, so menuSelected positions always refer to the most recently
        // returned array.
        menuActions.clear();
        List<String> out = new ArrayList<>();
        // Cleared on every call so a selection never opens a line from an earlier menu.
        menuLine = -1;
        // Only an expanded panel offers the open option, and never for a completed line.
        if (!collapsed) {
            // Mirrors render's layout: lines start below the top pad and header.
            int ly = r.y + PAD_TOP + HEADER_H;
            List<Shown> shownList = visible(System.currentTimeMillis());
            // Row under the cursor: with r.y = 100 the rows start at 121, so my = 150 gives (150 -
            // 121) / 22 = row 1.
            int lineIdx = my < ly ? -1 : (my - ly) / LINE_H;
            if (lineIdx >= 0 && lineIdx < shownList.size() && shownList.get(lineIdx).completedAt == 0) {
                menuLine = lineIdx;
                out.add("Open @gre@Battle Pass@whi@ (" + (shownList.get(lineIdx).line.weekly() ? "Weekly" : "Daily") + ")");
                menuActions.add(MENU_OPEN);
            }
        }
        out.add((collapsed ? "Expand" : "Collapse") + " @gre@challenge tracker");
        menuActions.add(MENU_FOLD);
        out.add("Hide @gre@challenge tracker");
        menuActions.add(MENU_HIDE);
        return out.toArray(new String[0]);
    }

    /** Run the menu option at the given position of the array {@link #menuOptions} returned. */
    void menuSelected(int index) {
        // An index outside the last menu returned is ignored.
        if (index < 0 || index >= menuActions.size()) return;
        switch (menuActions.get(index)) {
            case MENU_OPEN -> {
                // The list is re-read when the option is picked, and lines may have faded since
                // the menu opened, so the stored index is bounds-checked.
                List<Shown> shownList = visible(System.currentTimeMillis());
                if (menuLine >= 0 && menuLine < shownList.size()) {
                    open(shownList.get(menuLine).line.weekly(), System.currentTimeMillis());
                }
            }
            case MENU_FOLD -> setCollapsed(!collapsed);
            case MENU_HIDE -> setHidden(true, true);
        }
    }

    /** A pin glyph: a stem to the lower left and a round head up-right, filled when
     *  pinned, a ring otherwise. */
    static void pin(float cx, float cy, float r, boolean pinned, int c, int a) {
        // The head's centre sits up and to the right of (cx, cy), and the stem runs to the lower
        // left.
        float tx = cx + 0.25f * r, ty = cy - 0.35f * r;
        Gfx.line(tx - r * 0.20f, ty + r * 0.20f, cx - r * 0.95f, cy + r * 0.95f, 1.2f, c, a);
        Gfx.fillCircle(tx, ty, r * 0.62f + 0.6f, 0x040505, a); // cut back to the backdrop
        if (pinned) Gfx.fillCircle(tx, ty, r * 0.62f, c, a);
        else Gfx.ring(tx, ty, r * 0.62f, 1.1f, c, a);
        Gfx.line(tx - r * 0.75f, ty + r * 0.05f, tx + r * 0.05f, ty - r * 0.75f + 0.2f, 1.1f, c, a);
    }

    static String number(long n) { return String.format("%,d", n); }
}
