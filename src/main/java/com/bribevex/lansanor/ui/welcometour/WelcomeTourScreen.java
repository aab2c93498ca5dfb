/*
 * Drives the tour HUD from server pushes: a WT_STATE frame is parsed into a State and replaces the
 * current one, WT_CLOSE clears it, and WT_GLORIA frames go to GloriaGag. On each frame, hudRect
 * computes the panel rectangle and calls layout, which wraps the title, bullet lines and gag line
 * into cached row lists and sums the expanded height. renderHud then draws from those cached rows,
 * so it relies on hudRect having run for the current state and width. Button presses go through
 * act, which starts short debounce timers and sends the action with the current stop index.
 */
package com.bribevex.lansanor.ui.welcometour;

import com.bribevex.lansanor.GloriaGag;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.UiScreen;
import com.bribevex.lansanor.ui.Widgets;

import java.util.ArrayList;
import java.util.List;

import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_ACTION_CONTINUE;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_ACTION_HELP;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_ACTION_INSPECT;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_ACTION_LEAVE;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_ACTION_REPLAY;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_CHAPTER_MAX;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_CLOSE;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_FLAG_INSPECT;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_FLAG_LAST;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_FLAG_REPLAY;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_GLORIA;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_INSPECT_MAX;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_LINE_MAX;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_MAX_LINES;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_MAX_STOPS;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_STATE;
import static com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol.WT_TITLE_MAX;

/**
 * Floating HUD panel for the welcome tour. It slides in from the left edge,
 * shows the current stop's chapter, progress, title, summary bullets and the
 * Gloria gag line, and sends its button actions back through
 * {@code LansanorUi.sendCommand}. It can collapse to a one-row strip.
 */
public final class WelcomeTourScreen extends UiScreen {

    /**
     * The 7 matches the id passed to LansanorUi.sendCommand in act and the top byte of BASE_KEY.
     */
    public WelcomeTourScreen() { super(7); }

    // ---- pushed state ---------------------------------------------

    static final class State {
        /**
         * Bit set tested by last(), replay() and hasInspect() against the WT_FLAG_* masks.
         */
        int flags;
        int stop;            // 0-based; must be below total
        int total;           // 1..64
        String chapter;
        String title;
        String[] lines;      // 0..4
        String inspect;      // empty = absent

        boolean last() { return (flags & WT_FLAG_LAST) != 0; }
        boolean replay() { return (flags & WT_FLAG_REPLAY) != 0; }
        boolean hasInspect() {
            return (flags & WT_FLAG_INSPECT) != 0
                    && inspect != null && !inspect.isEmpty();
        }

        /**
         * Reads the fields in a fixed order: flags, stop and total as one unsigned byte each, then
         * chapter, title, a line count capped by WT_MAX_LINES, that many lines, and the inspect
         * label.
         */
        static State read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            State s = new State();
            s.flags = in.u8();
            s.stop = in.u8();
            s.total = in.u8();
            // Rejects a total of 0 or above 64, and a stop not below total; for example stop 5
            // with total 5 throws, while stop 4 of 5 passes.
            if (s.total < 1 || s.total > WT_MAX_STOPS || s.stop >= s.total)
                throw new LansanorUiReader.MalformedException(
                        "stop " + s.stop + " of " + s.total);
            s.chapter = in.str(WT_CHAPTER_MAX);
            s.title = in.str(WT_TITLE_MAX);
            int n = in.count8(WT_MAX_LINES);
            s.lines = new String[n];
            for (int i = 0; i < n; i++) s.lines[i] = in.str(WT_LINE_MAX);
            s.inspect = in.str(WT_INSPECT_MAX);
            return s;
        }
    }

    // ---- layout ----------------------------------------------------

    private static final int SIDE = 12;
    private static final int TOP = 11;
    private static final int BOTTOM = 11;
    private static final int BUTTON_H = 20;
    private static final int COLLAPSED_H = 24;
    /**
     * Cap on summary rows across all bullet lines together, not per line.
     */
    private static final int MAX_SUMMARY_ROWS = 7;
    /**
     * Equals 0x0700_0000_0000; OR-ing 1 to 7 into its low bits gives each widget its own key for
     * hover animation, tooltips and buttons.
     */
    private static final long BASE_KEY = 0x0700_0000L << 16;

    // ---- state -----------------------------------------------------

    private State state;
    /**
     * When true, hudRect uses COLLAPSED_H and renderHud draws only the one-row strip.
     */
    private boolean collapsed;
    /** Wall-clock moment this panel first appeared; anchors the slide-in. */
    private long shownAt;
    /** Per-action debounce so repeated taps can't spray commands; cleared
     *  when the stop or the replay mode changes. */
    private long actionBusyUntil;
    /**
     * Gate for Continue and Leave replay only; act pushes it 1.5 s ahead for advancing actions.
     */
    private long advanceBusyUntil;

    // ---- cached layout ---------------------------------------------
    // layoutState/layoutWidth cache the whole panel layout; layoutOops
    // folds the gag's panel line into the check so a changed line
    // reflows the panel.

    private State layoutState;
    /**
     * Starts at -1 so it can never match a real panel width before the first layout.
     */
    private int layoutWidth = -1;
    private List<String> titleRows = new ArrayList<>();
    private List<String> summaryRows = new ArrayList<>();
    private List<Integer> bulletRows = new ArrayList<>();
    /** Gag panel line the cached layout was built for. */
    private String layoutOops;
    /** The gag line as small rows under the summary, wrapped at layout
     *  width, at most 2 rows. */
    private List<String> oopsRows = new ArrayList<>();

    // ---- push ------------------------------------------------------

    @Override
    public void onMessage(int idType, LansanorUiReader in)
            throws LansanorUiReader.MalformedException {
        // Each frame yields a new State object, so the identity check in layout always forces a
        // re-wrap.
        if (idType == WT_STATE) {
            State s = State.read(in);
            // The slide-in anchor is set only when the panel goes from hidden to shown, so moving
            // between stops does not replay the entrance.
            if (state == null) shownAt = System.currentTimeMillis();
            // Clearing both timers on a new stop or a replay change re-enables the buttons at once
            // instead of waiting out the debounce.
            if (state == null || state.stop != s.stop
                    || state.replay() != s.replay()) {
                advanceBusyUntil = 0L;
                actionBusyUntil = 0L;
            }
            state = s;
            layoutState = null; // new text of a mounted panel -> re-wrap
        } else if (idType == WT_CLOSE) {
            // shownAt is kept, but it is set again on the next WT_STATE since state is then null.
            state = null;
            layoutState = null;
        } else if (idType == WT_GLORIA) {
            // Gloria gag frames go to the shared gag adapter.
            GloriaGag.onMessage(in);
        }
    }

    @Override
    public void onReset() {
        // Reset the shared gag state too.
        GloriaGag.reset();
        // Drops the cached gag rows along with the tour state so a later show starts with an empty
        // layout and an expanded panel.
        layoutOops = null;
        oopsRows = new ArrayList<>();
        state = null;
        layoutState = null;
        collapsed = false;
        advanceBusyUntil = 0L;
        actionBusyUntil = 0L;
    }

    public boolean isShowing() { return state != null; }

    /** Collapsed strip <-> expanded panel. */
    public void setCollapsed(boolean c) { collapsed = c; }

    // ---- geometry --------------------------------------------------

    private static boolean small(Rect viewport) {
        // Viewports narrower than 600 px get the narrower panel and tighter anchor offsets in
        // hudRect.
        return viewport.w < 600;
    }

    /**
     * Measures the layout (never draws) so hudRect's height matches the drawn
     * rows. The cache keys are state identity, width and the gag's panel line.
     */
    private void layout(int w) {
        // The cache hit needs the same State object, the same width, and an equal gag line, with
        // null matching only null.
        String oops = GloriaGag.panelLine();
        if (layoutState == state && layoutWidth == w
                && (oops == null ? layoutOops == null
                        : oops.equals(layoutOops))) return;
        layoutState = state;
        layoutWidth = w;
        layoutOops = oops;
        // Content width inside the side padding; for a 244 px panel this is 244 - 24 = 220.
        int cw = w - SIDE * 2;
        // The gag line is clipped to at most 2 rows.
        oopsRows = new ArrayList<>();
        if (oops != null) {
            // The gag text is prefixed with the speaker label before wrapping, and only its first
            // two rows are kept.
            List<String> rows = Text.wrap(Text.small, "Gloria: " + oops, cw);
            for (int i = 0; i < rows.size() && i < 2; i++) oopsRows.add(rows.get(i));
        }
        titleRows = Text.wrap(Text.bold, state.title, cw);
        // A title wrapping past two rows keeps two, and the second gets " ..." appended and is
        // then fitted back to the width.
        if (titleRows.size() > 2) {
            List<String> t = new ArrayList<>(titleRows.subList(0, 2));
            t.set(1, Text.fit(Text.bold, t.get(1) + " ...", cw));
            titleRows = t;
        }
        summaryRows = new ArrayList<>();
        bulletRows = new ArrayList<>();
        // Each line wraps 10 px narrower than the content because renderHud indents bullet text by
        // 9 px after the dot.
        for (String ln : state.lines) {
            List<String> rows = Text.wrap(Text.small, ln, cw - 10);
            // Lines that wrap to nothing get no bullet and use no rows.
            if (rows.isEmpty()) continue;
            if (summaryRows.size() >= MAX_SUMMARY_ROWS) break;
            // Records the row index where this line starts so renderHud draws a dot there.
            bulletRows.add(summaryRows.size());
            for (int i = 0; i < rows.size(); i++) {
                // Example with lines wrapping to 3, 3 and 2 rows: the first two fill rows 0 to 5,
                // the third adds row 6, then hits the cap and its last row gets " ..." instead of
                // its second row; any fourth line breaks out at the check above.
                if (summaryRows.size() == MAX_SUMMARY_ROWS) {
                    int last = summaryRows.size() - 1;
                    summaryRows.set(last, Text.fit(Text.small, summaryRows.get(last) + " ...", cw - 10));
                    break;
                }
                summaryRows.add(rows.get(i));
            }
        }
        // Each term mirrors a y step in renderHud, so the two must change together; for example
        // one title row, two summary rows, no gag or inspect gives 11 + 36 + 17 + 4 + 30 + 24 + 29
        // = 151.
        int h = TOP;
        h += 17 + 19;                    // band + progress bar
        h += titleRows.size() * 14 + 3;  // title rows
        h += 4;                          // summary gap from the rule
        h += summaryRows.size() * 12 + (summaryRows.isEmpty() ? 0 : 6);
        h += oopsRows.size() * 12 + (oopsRows.isEmpty() ? 0 : 6);
        if (state.hasInspect()) h += 24;
        h += 24;                         // actions + button gap
        h += 18 + BOTTOM;
        expandedHeight = h;
    }

    /**
     * Set only by layout and read by hudRect for the expanded height.
     */
    private int expandedHeight;

    @Override
    public Rect hudRect(Rect viewport) {
        // No rectangle is returned while hidden, so nothing is drawn.
        if (state == null || viewport == null) return null;
        boolean sm = small(viewport);
        int w = sm ? 212 : 244;
        // Anchored top-left of the viewport.
        int x = viewport.x + (sm ? 6 : 8);
        int y = viewport.y + (sm ? 22 : 24);
        layout(w);
        // The height is clamped to the room left below the anchor minus a 6 px margin, and the
        // return value never drops below COLLAPSED_H even in a very short viewport.
        int h = collapsed ? COLLAPSED_H : expandedHeight;
        h = Math.min(h, viewport.h - (y - viewport.y) - 6);

        // Entrance slide: ease out from off the left edge to the anchor
        // over 220ms.
        float t = Math.min(1f, (System.currentTimeMillis() - shownAt) / 220f);
        float e = 1f - (1f - t) * (1f - t);
        return new Rect(x - Math.round((1f - e) * (w + 12)), y, w,
                Math.max(COLLAPSED_H, h));
    }

    // ---- render ----------------------------------------------------

    @Override
    public void renderHud(UiContext ctx, Rect r) {
        // A local copy keeps this frame's drawing on one State even if a message replaces the
        // field during it.
        final State s = this.state;
        if (s == null) return;

        // The shadow and background are drawn before the collapsed check, so the strip and the
        // full panel share them.
        shadow(r);
        Gfx.gradientRoundRect(r.x, r.y, r.w, r.h, 4,
                Theme.BG_TOP, Theme.BG_BOTTOM, 236);

        if (collapsed) { renderCollapsed(ctx, r, s); return; }
        Widgets.border(r);
        // The clip hides any rows that overflow when hudRect clamped the height to the viewport.
        Gfx.pushClip(r.x, r.y, r.w, r.h);
        int x = r.x + SIDE, cw = r.w - SIDE * 2, y = r.y + TOP;

        // Title band with the gem accent.
        Gfx.gradientV(r.x + 6, r.y + 6, r.w - 12, 22,
                Gfx.blend(Theme.TITLE_TOP, 0x3E3013, 120),
                Theme.TITLE_BOTTOM, 200);
        Gfx.hlineFade(r.x + 8, y + 14 + 2, r.w - 16, 0xC8A24A, 150);
        Icons.gem(x + 4, y + 7, 3.5f, Theme.EMERALD, 256);
        x += 12;

        Rect collapse = new Rect(r.right() - SIDE - 14, y, 14, 14);
        int right = collapse.x - 4;
        // The Replay badge takes space from the right, so the chapter text gets less width.
        if (s.replay()) {
            int bw = Widgets.badgeWidth("Replay", false);
            Widgets.badge(right - bw, y, "Replay", Theme.EMERALD, null);
            right -= bw + 4;
        }
        // An empty chapter shows the fallback heading, fitted between the gem and the badge or
        // collapse button.
        Text.draw(Text.small, Text.fit(Text.small,
                        s.chapter.isEmpty() ? "Welcome Tour" : s.chapter,
                        right - x), x, Text.centerY(Text.small, y, 14),
                0xC8A24A, 0);
        // The collapse takes effect next frame, when hudRect reads the flag.
        if (chevronButton(ctx, collapse, BASE_KEY | 1, 3)) collapsed = true;
        ctx.tooltip(collapse, BASE_KEY | 1, "Collapse the tour panel");
        x -= 12;      // back to the content column
        y += 17;

        Rect bar = new Rect(x, y, cw, 13);
        // Up to 12 stops get one segment each; above that a bar is used, for example stop 4 of 20
        // shows 5 / 20 = 0.25 and "Stop 5 of 20".
        if (s.total <= 12) segments(ctx, bar, s.stop, s.total);
        else Widgets.progressBar(ctx, bar,
                    (s.stop + 1) / (float) s.total,
                    "Stop " + (s.stop + 1) + " of " + s.total);
        y += 19;

        for (int i = 0; i < titleRows.size(); i++)
            Text.draw(Text.bold, titleRows.get(i), x, y + i * 14, 0xF2D98E, 0);
        y += titleRows.size() * 14 + 3;
        Widgets.separator(x, y, cw);
        y += 4;
        for (int i = 0; i < summaryRows.size(); i++) {
            int ry = y + i * 12;
            // Only the first row of each bullet line gets the dot; its continuation rows stay
            // aligned without one.
            if (bulletRows.contains(i))
                Gfx.fillCircle(x + 2.5f, ry + 6.5f, 1.8f, Theme.EMERALD, 230);
            Text.draw(Text.small, summaryRows.get(i), x + 9, ry, 0xECE4CF, 0);
        }
        y += summaryRows.size() * 12 + (summaryRows.isEmpty() ? 0 : 6);
        // The gag's line, above the action rows.
        for (int i = 0; i < oopsRows.size(); i++)
            Text.draw(Text.small, oopsRows.get(i), x, y + i * 12, 0xF2D98E, 0);
        y += oopsRows.size() * 12 + (oopsRows.isEmpty() ? 0 : 6);

        // Actions; a button is disabled while its command class is in flight.
        long now = ctx.now;
        boolean advanceOk = now >= advanceBusyUntil;
        boolean actionOk = now >= actionBusyUntil;
        if (s.hasInspect()) {
            Rect ins = new Rect(x, y, cw, BUTTON_H);
            if (Widgets.button(ctx, ins, BASE_KEY | 2,
                    Text.fit(Text.regular, s.inspect, cw - 12),
                    Widgets.ButtonStyle.SECONDARY, actionOk))
                act(WT_ACTION_INSPECT, false, now);
            y += BUTTON_H + 4;
        }
        // Continue takes 52 % of the row; with cw 220 it is 114 px wide and "Explain again" gets
        // 220 - 114 - 4 = 102 px.
        int cwid = cw * 52 / 100;
        Rect cont = new Rect(x, y, cwid, BUTTON_H);
        Rect again = new Rect(x + cwid + 4, y, cw - cwid - 4, BUTTON_H);
        // Continue uses the advance gate, so after a click it stays disabled for 1.5 s unless a
        // new stop arrives first.
        if (Widgets.button(ctx, cont, BASE_KEY | 3,
                s.last() ? "Finish" : "Continue", Widgets.ButtonStyle.PRIMARY,
                advanceOk))
            act(WT_ACTION_CONTINUE, true, now);
        ctx.tooltip(cont, BASE_KEY | 3,
                s.last() ? "Finish the tour" : "Go on to the next stop");
        if (Widgets.button(ctx, again, BASE_KEY | 4, "Explain again",
                Widgets.ButtonStyle.SECONDARY, actionOk))
            act(WT_ACTION_REPLAY, false, now);
        ctx.tooltip(again, BASE_KEY | 4,
                "Hear this stop's explanation again");
        y += BUTTON_H + 4;
        // In replay mode the help row splits into Help and Leave replay; Leave replay uses the
        // advance gate like Continue.
        if (s.replay()) {
            int hw = (cw - 4) / 2;
            Rect help = new Rect(x, y, hw, 18);
            Rect leave = new Rect(x + hw + 4, y, cw - hw - 4, 18);
            if (Widgets.button(ctx, help, BASE_KEY | 5, "Help",
                    Widgets.ButtonStyle.GHOST, actionOk))
                act(WT_ACTION_HELP, false, now);
            ctx.tooltip(help, BASE_KEY | 5, "Open the Adventure Guide");
            if (Widgets.button(ctx, leave, BASE_KEY | 6, "Leave replay",
                    Widgets.ButtonStyle.GHOST, advanceOk))
                act(WT_ACTION_LEAVE, true, now);
            ctx.tooltip(leave, BASE_KEY | 6,
                    "Stop the replay and go back home");
        } else {
            Rect help = new Rect(x, y, cw, 18);
            if (Widgets.button(ctx, help, BASE_KEY | 5, "Help - Adventure Guide",
                    Widgets.ButtonStyle.GHOST, actionOk))
                act(WT_ACTION_HELP, false, now);
            ctx.tooltip(help, BASE_KEY | 5, "Open the Adventure Guide");
        }
        Gfx.popClip();
    }

    /**
     * Draws the one-row strip; hovering it brightens the edge and chevron, and a click anywhere on
     * it expands the panel.
     */
    private void renderCollapsed(UiContext ctx, Rect r, State s) {
        boolean hot = ctx.hover(r);
        float a = ctx.anim(BASE_KEY | 7, hot);
        Gfx.roundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                Gfx.mix(0x7D6127, 0xC8A24A, a), 256);
        Gfx.pushClip(r.x, r.y, r.w, r.h);
        Icons.chevron(r.x + 12, r.cy(), 3.5f, 1,
                Gfx.mix(0xC8A24A, 0xF2D98E, a), 256);
        // Shown 1-based: stop 2 of 8 reads "3/8".
        String stop = (s.stop + 1) + "/" + s.total;
        int sw = Text.width(Text.small, stop);
        Text.draw(Text.small, stop, r.right() - 8 - sw,
                Text.centerY(Text.small, r.y, r.h), 0xA39D88, 0);
        int tx = r.x + 10 + 12;
        String label = "Tour: " + s.title;
        // The label gets the space between the chevron column and the counter, 14 px short of the
        // right edge plus the counter width.
        Text.draw(Text.small, Text.fit(Text.small, label,
                        r.right() - 14 - sw - tx), tx,
                Text.centerY(Text.small, r.y, r.h), 0xF2D98E, 0);
        // Progress hairline along the bottom edge.
        int pw = Math.round((r.w - 8) * ((s.stop + 1) / (float) s.total));
        Gfx.hline(r.x + 4, r.bottom() - 3, r.w - 8, 0x090C0B, 256);
        Gfx.hline(r.x + 4, r.bottom() - 3, pw, Theme.EMERALD, 256);
        Gfx.popClip();
        ctx.tooltip(r, BASE_KEY | 7, "Show the tour panel");
        if (ctx.clicked(r)) collapsed = false;
    }

    // ---- pieces ----------------------------------------------------

    /** Segmented progress strip with the "n / m" label; the current stop pulses. */
    private static void segments(UiContext ctx, Rect r, int stop, int total) {
        String label = (stop + 1) + " / " + total;
        int lw = Text.width(Text.small, label) + 6;
        int w = r.w - lw;
        int gap = 3;
        // The segments share the width left after the label and the 3 px gaps; for example 180 px
        // and 12 stops give (180 - 33) / 12 = 12 px per segment, with 4 px as the floor.
        int segW = Math.max(4,
                (w - (total - 1) * gap) / total);
        float pulse = ctx.pulse();
        int sy = r.y + 4, sh = 6;
        for (int i = 0; i < total; i++) {
            int sx = r.x + i * (segW + gap);
            Gfx.fillRoundRect(sx - 1, sy - 1, segW + 2, sh + 2, 3,
                    0x040505, 230);
            // Stops before the current one are filled, the current one glows with the pulse, and
            // later ones are drawn as empty wells.
            if (i < stop) {
                Gfx.gradientRoundRect(sx, sy, segW, sh, 2,
                        Theme.EMERALD_LIGHT, Theme.EMERALD_DARK, 256);
            } else if (i == stop) {
                Gfx.glow(sx, sy, segW, sh, 2, 0xF2D98E,
                        (int) (40 + 50 * pulse), 2);
                Gfx.gradientRoundRect(sx, sy, segW, sh, 2,
                        0xF2D98E, 0x7D6127, 256);
            } else {
                Gfx.fillRoundRect(sx, sy, segW, sh, 2, 0x090C0B, 256);
                Gfx.roundRect(sx, sy, segW, sh, 2, Theme.WELL_EDGE, 256);
            }
        }
        Text.right(Text.small, label, r.right(),
                Text.centerY(Text.small, r.y, r.h), 0xA39D88, 0);
    }

    /**
     * Five rings, each 1 px wider and shifted 2 px down; alpha falls from 90 * (5/6)^2 = 62 for
     * the inner ring to 90 * (1/6)^2 = 2 for the outer ring.
     */
    private static void shadow(Rect p) {
        for (int i = 1; i <= 5; i++) {
            float f = 1f - i / 6f;
            Gfx.roundRect(p.x - i, p.y - i + 2, p.w + i * 2, p.h + i * 2,
                    i + 3, 0x000000, (int) (90 * f * f));
        }
    }

    /**
     * Small chevron button with a hover fade; returns true when clicked.
     */
    private static boolean chevronButton(UiContext ctx, Rect r, long key, int dir) {
        // The key drives the hover fade of the fill, edge and chevron colours, and the click is
        // reported after drawing.
        boolean hot = ctx.hover(r);
        float a = ctx.anim(key, hot);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, 0x040505, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2,
                Gfx.mix(0x26302A, 0x34443A, a),
                0x141A17, 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2,
                Gfx.mix(0x7D6127, 0xC8A24A, a), 256);
        Icons.chevron(r.cx() + 0.5f, r.cy() + 0.5f, 3.0f, dir,
                Gfx.mix(0xC8A24A, 0xF2D98E, a), 256);
        return ctx.clicked(r);
    }

    /**
     * With no state the press is dropped and no timer starts.
     */
    private void act(String action, boolean advance, long now) {
        State s = state;
        if (s == null) return;
        // Advancing actions lock the advance gate for 1.5 s; every action also locks the other
        // buttons for 600 ms.
        if (advance) advanceBusyUntil = now + 1_500L;
        actionBusyUntil = now + 600L;
        // The current stop index is sent along with the action string.
        LansanorUi.sendCommand(7, action, s.stop);
    }

    @Override
    public void render(UiContext ctx, Rect panel) {
        // This screen draws only through renderHud; any call to the panel render path closes it at
        // once.
        LansanorUi.close();
    }
}
