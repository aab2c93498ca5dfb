/*
 * Draws a weapon-tier progression screen from state snapshots the server pushes as message 1, and
 * sends player actions back as command 6. onMessage stores each snapshot and decides whether the
 * tier being browsed survives it. Each render frame then draws a scrolling ladder of tiers on the
 * left and a scrolling detail pane for the selected tier on the right; a click in the ladder
 * changes selected, which the detail pane reads. Teleport and Battle Pass clicks go through
 * request, which debounces on busyUntil until the next snapshot clears it. Wilderness teleports
 * first pass through a ConfirmDialog whose payload packs the tier and source index, and the detail
 * pane's scroll height comes from measure, which must stay in step with the section-drawing code.
 */
package com.bribevex.lansanor.ui.progression;

import com.bribevex.lansanor.ui.ConfirmDialog;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.ScrollArea;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.UiScreen;
import com.bribevex.lansanor.ui.Widgets;

import java.util.Collections;
import java.util.List;

/**
 * The weapon-tier progression screen.
 *
 * <p>Layout is a classic master/detail: the full ladder runs down the left
 * with the player's row marked, and the selected tier's full picture - what
 * drops, where, how to reach it - fills the right. Selection is set by the
 * state message but can be browsed freely.
 *
 * <p>State arrives as message type 1 and every action leaves as command 6.
 */
public final class ProgressionScreen extends UiScreen {

    /**
     * Accent colours for special tiers; accent() picks between them by whether the label starts
     * with "W".
     */
    private static final int BLOOD = 0xD2483C;
    private static final int AMETHYST = 0xB07BE0;
    /**
     * Height of each section heading. Both measure and the section drawers add it, which keeps the
     * scroll extent equal to what is drawn.
     */
    private static final int SECTION_H = 20;

    /** Widget keys: the screen's base key plus one 2^32 block per kind. */
    private static final long K = 0x60000000000L;
    /**
     * Each kind sits one 2^32 step above K (K_TIER is K plus 0x100000000), leaving the low 32 bits
     * for the tier index, row index or small constant that is ORed in per widget.
     */
    private static final long K_TIER = 0x60100000000L;
    private static final long K_ITEM = 0x60200000000L;
    private static final long K_SRC = 0x60300000000L;
    private static final long K_TP = 0x60400000000L;
    private static final long K_BTN = 0x60500000000L;
    private static final long K_TIP = 0x60600000000L;
    private static final long K_SEL = 0x60700000000L;

    /**
     * Last snapshot received. It is null until the first message and again after onReset, and
     * render shows a loading placeholder while it is null.
     */
    private ProgressionData.State state;
    /** Tier index shown in the detail pane. */
    private int selected;
    /** Debounce for the server round trip so a double-click can't double-fire. */
    private long busyUntil;
    /** Scroll the selected tier into view on the next render. */
    private boolean revealSelected;

    /**
     * These three take keys in further 2^32 blocks above the seven named kinds, so they cannot
     * meet a per-row key.
     */
    private final ScrollArea ladderScroll = new ScrollArea(K + 0xA00000000L);
    private final ScrollArea detailScroll = new ScrollArea(K + 0xB00000000L);
    private final ConfirmDialog confirm = new ConfirmDialog(K + 0xC00000000L);

    /**
     * 6 is the same command id that request passes to LansanorUi.sendCommand.
     */
    public ProgressionScreen() { super(6); }

    @Override
    public void onMessage(int op, LansanorUiReader in) throws LansanorUiReader.MalformedException {
        // Only message type 1 carries state; any other op is ignored.
        if (op != 1) return;
        // Parsing runs before any field is assigned, so a read that throws leaves the previous
        // state in place.
        ProgressionData.State s = ProgressionData.State.read(in);
        // Read before LansanorUi.open below, so it reflects whether the screen was showing before
        // this message.
        boolean wasOpen = LansanorUi.isOpen(this);
        state = s;
        // Clearing the debounce here re-enables the buttons as soon as any snapshot arrives,
        // instead of waiting out the window set in request.
        busyUntil = 0;
        // The server's selection wins when it asks to open the screen, when the screen wasn't
        // showing, or when the browsed tier is missing from the new state; otherwise a refresh
        // keeps what the player was browsing. Example: while browsing tier 7 on an open screen, a
        // snapshot with open() false that still has tier 7 leaves selected at 7.
        if (s.open() || !wasOpen || s.tier(selected) == null) {
            selected = s.selected;
            detailScroll.reset();
            // The ladder scroll itself happens in the next render, where the rows of the new state
            // are laid out.
            revealSelected = true;
        }
        if (s.open()) {
            LansanorUi.open(this);
        }
    }

    /**
     * Besides dropping the snapshot and the debounce, this cancels any open dialog, so its packed
     * payload is not confirmed against a reset screen.
     */
    @Override public void onReset() { state = null; selected = 0; busyUntil = 0; confirm.cancel(); }
    @Override public void onClose() { confirm.cancel(); }

    @Override
    public boolean onKey(int keyCode) {
        // While the dialog shows, every key is reported as handled. With no dialog, false leaves
        // the key unhandled.
        if (confirm.isOpen()) {
            // Enter (LF or CR) confirms; the dialog swallows every other key.
            if (keyCode == 10 || keyCode == 13) confirm.confirmByKey();
            return true;
        }
        return false;
    }

    @Override
    public boolean onEscape() {
        // Escape dismisses the dialog without sending anything; with no dialog it is reported
        // unhandled.
        if (confirm.isOpen()) { confirm.cancel(); return true; }
        return false;
    }

    /** Fires a request to the plugin, debounced. */
    private boolean request(long now, String action, int... args) {
        // A click inside the window is dropped and reports false. Example: a request at now 5000
        // sets busyUntil to 6200, so a second click at 5600 sends nothing, while one at 6200 goes
        // through.
        if (now < busyUntil) return false;
        busyUntil = now + 1200;
        // The action string and variadic ints go out together. Here "tp" carries the tier, the
        // source index and a third int, and "bp" carries no ints.
        LansanorUi.sendCommand(6, action, args);
        return true;
    }

    @Override public int preferredWidth() { return 700; }
    @Override public int preferredHeight() { return 460; }

    @Override
    public void render(UiContext ctx, Rect bounds) {
        // Read once into a local, so every part of this frame draws from the same snapshot.
        ProgressionData.State s = state;
        String sub = null;
        if (s != null) {
            // 255 marks "no current tier", which gives the "No tier yet" subtitle.
            ProgressionData.Tier cur = s.current == 255 ? null : s.tier(s.current);
            sub = (cur == null ? "No tier yet" : cur.label + " reached")
                    + "  -  " + s.have + " / " + s.total + " weapons";
        }
        Widgets.Frame f = Widgets.frame(ctx, bounds, "Weapon Progression", sub);
        // Returning right after the close skips drawing the rest of the frame.
        if (f.closeClicked) { LansanorUi.close(); return; }
        Rect c = f.content.inset(8, 6);

        if (s == null) {
            // No state received yet.
            Widgets.emptyState(c, null, "Loading...", null);
            return;
        }

        // The ladder and detail widgets are drawn with input turned off while the dialog is open.
        // Input is turned back on only for the dialog itself, after everything beneath it.
        ctx.inputEnabled = !confirm.isOpen();
        // Compact mode starts below 560 px wide or 300 px tall. Otherwise the ladder rail is 27%
        // of the content width, clamped to 150..184: c.w 600 gives 162, and c.w 800 gives 216,
        // clamped to 184. Compact mode pins it at 150.
        boolean compact = c.w < 560 || c.h < 300;
        // The ladder rail scales with the panel width.
        int lw = compact ? 150 : Math.max(150, Math.min(184, c.w * 27 / 100));
        Rect left = new Rect(c.x, c.y, lw, c.h);
        // The right pane starts 9 px past the ladder, and the two rule lines below sit at offsets
        // 4 and 5 inside that gap.
        Rect right = new Rect(left.right() + 6 + 3, c.y, c.right() - left.right() - 6 - 3, c.h);

        ladder(ctx, s, left, compact);

        // A thin rule between the panes.
        Gfx.vline(left.right() + 3 + 1, c.y + 4, c.h - 8, 0x040505, 160);
        Gfx.vline(left.right() + 3 + 2, c.y + 4, c.h - 8, 0x3E3013, 120);

        // When tier(selected) gives null, the first listed tier is shown instead; selected itself
        // is left unchanged.
        ProgressionData.Tier t = s.tier(selected);
        if (t == null) t = s.tiers.get(0);
        detail(ctx, s, t, right, compact);

        // The dialog owns input; the teleport command is only sent once the
        // player has confirmed.
        ctx.inputEnabled = true;
        // The dialog is rendered last over the full bounds, so it paints on top of both panes.
        ConfirmDialog.Result r = confirm.render(ctx, bounds);
        if (r == ConfirmDialog.Result.CONFIRMED) {
            int p = confirm.payload();
            // Unpacks the payload built in sourceRow: the tier index sits above the low byte and
            // the source row in the low byte. The trailing argument is 1 here and 0 on the direct
            // path in sourceRow.
            request(ctx.now, "tp", p >> 8, p & 0xFF, 1);
        }
    }

    // -----------------------------------------------------------------------
    // Ladder
    // -----------------------------------------------------------------------

    private void ladder(UiContext ctx, ProgressionData.State s, Rect r, boolean compact) {
        // The footer sits under the list. The list well takes the remaining height minus a 4 px
        // gap.
        int footH = compact ? 30 : 36;
        Rect list = new Rect(r.x, r.y, r.w, r.h - footH - 4);
        Widgets.well(list);
        Rect view = list.inset(2, 3);
        int rowH = compact ? 25 : 28;
        int headH = 18;

        // Content height: rows plus the optional divider band.
        int total = 4;
        boolean specialHeader = false;
        // A single header band of headH + 4 is added before the first special tier. Example: 10
        // regular and 3 special tiers at rowH 28 give 4 + 22 + 13 * 28 = 390.
        for (ProgressionData.Tier t : s.tiers) {
            if (t.special() && !specialHeader) { total += headH + 4; specialHeader = true; }
            total += rowH;
        }
        // Scroll the selected tier into view once after a state change.
        if (revealSelected) {
            // Walks the same layout as the total above, starting 2 px down like the drawn rows, to
            // find the content offset of the selected row.
            int y = 2;
            boolean hdr = false;
            for (ProgressionData.Tier t : s.tiers) {
                if (t.special() && !hdr) { y += headH + 4; hdr = true; }
                if (t.index == selected) {
                    // Asks for a window three rows tall starting one row above the selected row,
                    // so its neighbours come into view with it.
                    ladderScroll.revealNext(Math.max(0, y - rowH), rowH * 3);
                    break;
                }
                y += rowH;
            }
            // Cleared after one pass, so later frames leave the scrolling to the player.
            revealSelected = false;
        }
        // begin returns the scroll offset. A content coordinate is a screen y minus view.y plus
        // off, which is the form visible takes below.
        int off = ladderScroll.begin(ctx, view, total);

        // Rows stop short of the scrollbar gutter.
        int rw = view.w - ScrollArea.gutter();
        int y = view.y + 2 - off;

        // The spine: one continuous timeline through the regular tiers only,
        // ending before the special section.
        int spineX = view.x + 17;
        // -1 means no regular tier has been seen yet. If the list opens with a special tier, the
        // spine is skipped entirely.
        int firstY = -1;
        int lastY = -1;
        int yy = y;
        for (ProgressionData.Tier t : s.tiers) {
            // The loop stops at the first special tier, so the spine spans exactly the regular
            // tiers only when they are listed before every special one.
            if (t.special()) break;
            int cy = yy + rowH / 2;
            if (firstY < 0) firstY = cy;
            lastY = cy;
            yy += rowH;
        }
        if (firstY >= 0) {
            Gfx.fillRect(spineX - 2, firstY, 4, lastY - firstY, 0x040505, 200);
            Gfx.fillRect(spineX - 1, firstY, 2, lastY - firstY, 0x3E3013, 256);
            // The reached part of the ladder glows emerald.
            if (s.current != 255) {
                // Here s.current counts rows down from the first node, which relies on current
                // being the tier's position in the list. Example: current 3 at rowH 28 puts the
                // end of the glow 84 px below firstY, cut back to lastY if that is shorter.
                int cy = firstY + s.current * rowH;
                // No glow is drawn when current is outside the list or names a special tier.
                if (s.current < s.tiers.size() && !s.tiers.get(s.current).special()) {
                    Gfx.fillRect(spineX - 1, firstY,
                            2, Math.min(lastY, cy) - firstY, Theme.EMERALD_DARK, 256);
                    Gfx.vline(spineX, firstY, Math.min(lastY, cy) - firstY, Theme.EMERALD, 200);
                }
            }
        }

        boolean hdr = false;
        for (ProgressionData.Tier t : s.tiers) {
            if (t.special() && !hdr) {
                hdr = true;
                int dy = y + 4;
                // The header band is culled in content coordinates: dy - view.y + off turns its
                // screen y back into an offset from the top of the content.
                if (ladderScroll.visible(dy - view.y + off, headH)) {
                    Gfx.hlineFade(view.x + 4, dy + headH / 2, rw - 8, 0x7D6127, 160);
                    String h = "SPECIAL WEAPONS";
                    int hw = Text.width(Text.small, h) + 10;
                    // A plate behind the title masks the middle of the fading rule so the text
                    // reads over it.
                    Gfx.fillRect(view.x + (rw - hw) / 2, dy + 2, hw, headH - 4, 0x090C0B, 256);
                    Text.center(Text.small, h, view.x + rw / 2, Text.centerY(Text.small, dy, headH), 0xC8A24A, 0);
                }
                // This is the same headH + 4 that the total and reveal passes add, so all three
                // layouts agree.
                y += headH + 4;
            }
            // Only rows inside the viewport are drawn.
            if (ladderScroll.visible(y - view.y + off, rowH)) {
                Rect row = new Rect(view.x, y, rw, rowH);
                // tierRow draws the row and reports a click. A row outside the viewport is never
                // passed here, so it is neither drawn nor clickable.
                if (tierRow(ctx, s, t, row, view, spineX, compact)) {
                    // Switching tier starts the detail pane at the top.
                    if (selected != t.index) detailScroll.reset();
                    selected = t.index;
                }
            }
            // y advances for every row, drawn or not, which keeps later rows in place.
            y += rowH;
        }
        ladderScroll.end(ctx);

        // Combat context + have/total, anchored under the list.
        Rect foot = new Rect(r.x, list.bottom() + 4, r.w, footH);
        // A zero total would give 0 / 0, so it is shown as an empty bar instead.
        float prog = s.total == 0 ? 0 : (float) s.have / s.total;
        if (compact) {
            Widgets.progressBar(ctx, new Rect(foot.x, foot.y + 4, foot.w, 18), prog,
                    s.have + " / " + s.total + " weapons");
        } else {
            Text.draw(Text.small, "Combat " + s.combat, foot.x + 2, foot.y, 0xA39D88, 0);
            Text.right(Text.small, s.have + " / " + s.total, foot.right() - 2, foot.y,
                    0xF2D98E, 0);
            Widgets.progressBar(ctx, new Rect(foot.x, foot.y + 14, foot.w, 16), prog, null);
        }
        // ORing a small constant into K_TIP gives each fixed tooltip its own key.
        ctx.tooltip(foot, K_TIP | 1, "Tier weapons you own or have in your collection log");
    }

    /** Intersection of two rects, used to clip hit and tooltip areas to a
     *  viewport; drawing culls itself via {@link ScrollArea#visible}. */
    private static Rect clip(Rect a, Rect view) {
        // Example: a row spanning y 0..28, clipped to a view that starts at y 10, gives a hit area
        // at y 10 with height 18, so a half-scrolled row only reacts inside the list.
        int x = Math.max(a.x, view.x), y = Math.max(a.y, view.y);
        return new Rect(x, y, Math.min(a.right(), view.right()) - x, Math.min(a.bottom(), view.bottom()) - y);
    }

    /** One ladder row: timeline node, label, name and count; true when clicked. */
    private boolean tierRow(UiContext ctx, ProgressionData.State s, ProgressionData.Tier t,
                            Rect row, Rect view, int spineX, boolean compact) {
        boolean sel = t.index == selected;
        Rect hit = clip(row, view);
        boolean hot = ctx.hover(hit);
        // Hover uses K_TIER keys and selection uses K_SEL keys, both keyed by tier index, so each
        // row keeps its own fade across frames.
        float a = ctx.anim(K_TIER | t.index, hot);
        float sa = ctx.anim(K_SEL | t.index, sel, 160);
        boolean you = t.index == s.current;
        // "Can I wear this?" is judged on the recommended combat level alone.
        boolean reachable = t.recommended <= s.combat;

        int accent = accent(t);

        // Selection: a card gradient plus an emerald edge and an inner
        // emerald rail.
        if (sa > 0) {
            // Every selection layer scales its alpha by sa, so a row fades in and out as the
            // selection moves.
            Gfx.gradientH(row.x + 1, row.y + 1, row.w - 2, row.h - 2,
                    Theme.CARD_SELECTED, 0x090C0B, (int) (230 * sa));
            Gfx.hline(row.x + 1, row.y + 1, row.w - 2, Theme.EMERALD, (int) (40 * sa));
            Gfx.fillRect(row.x + 1, row.y + 3, 2, row.h - 6, Theme.EMERALD, (int) (256 * sa));
        }
        // The hover highlight is suppressed on the selected row, where the selection fill already
        // shows.
        if (a > 0 && !sel) Gfx.fillRoundRect(row.x + 1, row.y + 1, row.w - 2, row.h - 2, 3,
                Theme.CARD_HOVER, (int) (150 * a));

        // Timeline node.
        float cx = spineX + 0.5f, cy = row.y + row.h / 2f;
        // The node radius shrinks in compact mode, and regular milestones get one extra pixel.
        float nr = compact ? 7.5f : 8.5f;
        if (t.milestone() && !t.special()) nr += 1;
        node(ctx, t, cx, cy, nr, accent, you);

        // Content column.
        int tx = Math.round(cx + nr + 7);
        // The count is measured first, so the name width tw leaves 6 px on each side of it.
        String count = t.have + "/" + t.items.size();
        int cw = Text.width(Text.small, count);
        int tw = row.right() - 6 - cw - 6 - tx;
        // Colour precedence runs selected, then complete, then a regular tier above the player's
        // combat level, then the default.
        int nameColor = (sel) ? 0xF2D98E : t.complete() ? Theme.EMERALD_LIGHT
                : (!reachable && !t.special()) ? 0xA39D88 : 0xECE4CF;
        if (compact) {
            Text.draw(Text.small, Text.fit(Text.small, t.name, tw),
                    tx, Text.centerY(Text.small, row.y, row.h), nameColor, 0);
        } else {
            // The label line and the name line are centred together as a 25 px block inside the
            // row.
            int ly = row.y + (row.h - 25) / 2;
            // Label + inline "YOU" tag share a line above the name.
            String lab = t.special() ? t.label : "TIER " + t.number;
            Text.draw(Text.small, lab, tx, ly, t.milestone() ? 0xC8A24A : 0x6E6B5D, 0);
            int lx = tx + Text.width(Text.small, lab) + 4;
            // The YOU tag needs about 26 px of room before the count column and is skipped
            // otherwise.
            if (you && lx + 26 < row.right() - cw - 8) youTag(ctx, lx, ly + 1);
            Text.draw(Text.regular, Text.fit(Text.regular, t.name, tw), tx, ly + 11, nameColor, 0);
        }
        // have/total at a glance.
        Text.right(Text.small, count, row.right() - 6, Text.centerY(Text.small, row.y, row.h),
                t.complete() ? Theme.EMERALD_LIGHT : t.have > 0 ? 0xF2D98E : 0x6E6B5D, 0);

        // + binds tighter than |, so the key is (index + 64) | K_TIP. For non-negative indices the
        // 64 offset keeps tier tooltips apart from the fixed K_TIP | 1..7 keys.
        ctx.tooltip(hit, t.index + 64 | K_TIP, t.label + " " + t.name
                + (t.special() ? "" : "  -  combat " + t.recommended + "+")
                + (you ? "  -  your tier" : ""));
        // The click is tested on the clipped hit area, the same area used for hover.
        return ctx.clicked(hit);
    }

    private static void youTag(UiContext ctx, int x, int y) {
        int w = Text.width(Text.small, "YOU") + 6;
        Gfx.fillRoundRect(x, y, w, 10, 3, Theme.EMERALD_DARK, 240);
        // The outline alpha follows ctx.pulse(), the same pulse that drives the node's "you are
        // here" ring.
        Gfx.roundRect(x, y, w, 10, 3, Theme.EMERALD, (int) (170 + ctx.pulse() * 80));
        Text.draw(Text.small, "YOU", x + 3, y - 1, Theme.EMERALD_LIGHT, -1);
    }

    /** Timeline node for one tier - milestones get a diamond behind the
     *  circle. */
    private static void node(UiContext ctx, ProgressionData.Tier t, float cx, float cy,
                             float r, int accent, boolean you) {
        boolean done = t.complete();
        boolean some = t.have > 0;

        // "You are here" - a breathing ring.
        if (you) Gfx.ring(cx, cy, r + 3f, 1.2f, Theme.EMERALD_LIGHT,
                (int) (90 + ctx.pulse() * 120));

        // The diamond is layered: a dark outline one pixel larger first, then the fill.
        if (t.milestone()) {
            Gfx.diamond(cx, cy, r + 3.5f, r + 3.5f, 0x040505, 256);
            Gfx.diamond(cx, cy, r + 2.5f, r + 2.5f,
                    done ? Theme.EMERALD_DARK : Gfx.blend(0x3E3013, accent, 60), 256);
        }
        Gfx.fillCircle(cx, cy, r + 1.2f, 0x040505, 256);
        // Fill precedence runs complete, then partly collected, then special, then plain.
        int fill = done ? Theme.EMERALD_DARK
                : some ? Gfx.blend(0x090C0B, Theme.EMERALD, 50)
                : t.special() ? Gfx.blend(0x090C0B, accent, 40) : 0x161C19;
        Gfx.fillCircle(cx, cy, r, fill, 256);
        Gfx.ring(cx, cy, r, 1.2f, done ? Theme.EMERALD_LIGHT : t.milestone() ? 0xC8A24A
                : some ? Theme.EMERALD : t.special() ? accent : 0x7D6127, 256);

        // Partial progress reads as an arc - the node fills as you collect.
        if (some && !done && !t.items.isEmpty()) {
            // Arcs are tessellated: up to 24 segments around the node.
            float frac = (float) t.have / t.items.size();
            // The segment count scales with the fraction, with a minimum of 2. Example: 3 of 6
            // items gives frac 0.5 and 12 segments, each spanning π/12. The arc starts at the top
            // (-π/2) and runs clockwise on screen, because y grows downward.
            int steps = Math.max(2, Math.round(24 * frac));
            for (int i = 0; i < steps; i++) {
                double a0 = -Math.PI / 2 + frac * Math.PI * 2 * i / steps;
                double a1 = -Math.PI / 2 + frac * Math.PI * 2 * (i + 1) / steps;
                // The arc is drawn 0.2 px inside the radius so it sits on the ring.
                Gfx.line(cx + (float) Math.cos(a0) * (r - 0.2f), cy + (float) Math.sin(a0) * (r - 0.2f),
                        cx + (float) Math.cos(a1) * (r - 0.2f), cy + (float) Math.sin(a1) * (r - 0.2f),
                        1.6f, Theme.EMERALD_LIGHT, 256);
            }
        }

        // The centre shows a tick when the tier is complete, a mark for special tiers, and
        // otherwise the tier number.
        if (done) {
            check(cx, cy, r * 0.5f, Theme.EMERALD_LIGHT, 256);
        } else if (t.special()) {
            // Special tiers get a mark instead of a number: a skull for
            // "W" labels, crossed swords otherwise.
            if (t.label.startsWith("W")) Icons.skull(cx, cy, r * 0.62f, accent, 256);
            else Icons.swords(cx, cy, 0.55f * r, accent, 256);
        } else {
            String n = Integer.toString(t.number);
            // Single-digit numbers are nudged one pixel right; longer ones stay centred.
            Text.center(Text.small, n, Math.round(cx) + (n.length() > 1 ? 0 : 1),
                    Text.centerY(Text.small, Math.round(cy - r), Math.round(2 * r)),
                    t.milestone() ? 0xF2D98E : some ? Theme.EMERALD_LIGHT : 0xA39D88, 0);
        }
    }

    private static void check(float cx, float cy, float r, int color, int alpha) {
        // The tick is a short stroke down to the elbow, then a long stroke up to the right.
        Gfx.line(cx - r, cy, cx - r * 0.3f, cy + r * 0.7f, 1.6f, color, alpha);
        Gfx.line(cx - r * 0.3f, cy + r * 0.7f, cx + r, cy - r * 0.7f, 1.6f, color, alpha);
    }

    private static int accent(ProgressionData.Tier t) {
        if (t.special()) return t.label.startsWith("W") ? BLOOD : AMETHYST;
        return t.milestone() ? 0xC8A24A : Theme.EMERALD;
    }

    // -----------------------------------------------------------------------
    // Detail pane
    // -----------------------------------------------------------------------

    private void detail(UiContext ctx, ProgressionData.State s, ProgressionData.Tier t,
                        Rect r, boolean compact) {
        // The body is whatever remains between header and footer, with 6 px below the header and 4
        // px above the footer.
        int headH = compact ? 46 : 56;
        header(ctx, s, t, r.top(headH), compact);

        int footH = 22;
        Rect foot = new Rect(r.x, r.bottom() - footH, r.w, footH);
        footer(ctx, s, foot);

        Rect body = new Rect(r.x, r.y + headH + 6, r.w,
                foot.y - 4 - (r.y + headH + 6));
        Widgets.well(body);
        Rect view = body.inset(6, 4);
        // The gutter plus 2 more pixels are kept clear for the scrollbar.
        int cw = view.w - ScrollArea.gutter() - 2;

        // The height is measured before drawing because begin takes the full content height.
        int total = measure(t, cw, compact);
        int off = detailScroll.begin(ctx, view, total);
        int y = view.y - off;
        int x = view.x;

        // Compact: sources first. Roomy: weapons lead.
        int y1 = compact ? sourcesSection(ctx, s, t, view, x, y, cw, off, true)
                : itemsSection(ctx, s, t, view, x, y, cw, off, false);
        // Each section returns the y under its last row. The 8 px gaps here match the + 8 that
        // measure adds after each section, and since measure just sums the parts, swapping the
        // order in compact mode does not change the total.
        y1 = compact ? itemsSection(ctx, s, t, view, x, y1 + 8, cw, off, true)
                : sourcesSection(ctx, s, t, view, x, y1 + 8, cw, off, false);
        // The unlock section is drawn without culling; its height reaches measure through
        // unlockHeight.
        unlockSection(t, x, y1 + 8, cw);

        detailScroll.end(ctx);
    }

    private void header(UiContext ctx, ProgressionData.State s, ProgressionData.Tier t,
                        Rect r, boolean compact) {
        int accent = accent(t);
        card(r, false);
        // A wash of the tier's colour leaking from the left.
        Gfx.gradientH(r.x + 1, r.y + 1, Math.min(240, r.w / 2), r.h - 2,
                Gfx.blend(Theme.CARD_TOP, accent, 46), Theme.CARD_TOP, 230);
        Gfx.hlineFade(r.x, r.y, r.w, accent, 140);

        // The medallion radius comes from the header height: 56 gives 23, and compact 46 gives 18.
        int mr = (r.h - 10) / 2;
        float mx = r.x + 8 + mr, my = r.cy();
        Gfx.fillCircle(mx, my, mr + 1.5f, 0x040505, 256);
        Gfx.fillCircle(mx, my, mr, Gfx.blend(0x090C0B, accent, 30), 256);
        Gfx.ring(mx, my, mr, 1.4f, t.milestone() ? 0xC8A24A : 0x7D6127, 256);
        Gfx.ring(mx, my, mr - 3, 1f, accent, (int) (70 + ctx.pulse() * 50));
        if (t.icon > 0) Icons.drawItemFit(t.icon, Math.round(mx), Math.round(my),
                compact ? 28 : 36, Icons.Style.NORMAL, 256);

        int tx = Math.round(mx + mr + 10), right = r.right() - 8;
        int y = r.y + (compact ? 6 : 9);
        // The label + badges ride the top line, the name below, the rate
        // on its own row.
        String lab = t.special() ? "SPECIAL" : "TIER " + t.number;
        Text.draw(Text.small, lab, tx, y, t.milestone() ? 0xC8A24A : 0xA39D88, 0);
        int bx = tx + Text.width(Text.small, lab) + 6;
        if (t.milestone() && !t.special()) {
            // A regular milestone gets one badge reading Upgrade or Milestone; any other upgrade
            // tier gets the Upgrade badge alone. bx advances by each badge's width plus 4.
            bx += Widgets.badge(bx, y - 1, t.upgrade() ? "Upgrade" : "Milestone",
                    0xC8A24A, null) + 4;
        } else if (t.upgrade()) {
            bx += Widgets.badge(bx, y - 1, "Upgrade", 0xC8A24A, null) + 4;
        }
        if (t.index == s.current) Widgets.badge(bx, y - 1, "Your tier",
                Theme.EMERALD, null);
        // Special tiers show the combat badge only above a recommended 3.
        if (!t.special() || t.recommended > 3) {
            // This is the same test as the ladder's reachable flag: combat at least the
            // recommended level.
            boolean ok = s.combat >= t.recommended;
            String rec = "Combat " + t.recommended + "+";
            int rw = Widgets.badgeWidth(rec, false);
            Widgets.badge(right - rw, y - 1, rec, ok ? Theme.EMERALD : 0xEC8A2C, null);
            ctx.tooltip(new Rect(right - rw, y - 1, rw, 14), K_TIP | 2, ok
                    ? "Recommended combat level - you're ready (" + s.combat + ")"
                    : "Recommended combat level - you're " + s.combat + ", train a little first");
        }
        // The tier's own collection fraction.
        int pw = 0;
        if (!compact && !t.items.isEmpty()) {
            // The bar is a third of the text span, clamped to 90..150; a span of 360 gives 120.
            pw = Math.max(90, Math.min(150, (right - tx) / 3));
            Rect pb = new Rect(right - pw, y + 17, pw, 14);
            Widgets.progressBar(ctx, pb, (float) t.have / t.items.size(),
                    t.have + " / " + t.items.size());
            ctx.tooltip(pb, K_TIP | 7, "Weapons of this tier you own or have in your collection log");
        }

        y += compact ? 13 : 15;
        // When a bar is drawn, the name gives up the bar's width plus 8 px.
        int nameW = right - tx - (pw > 0 ? pw + 8 : 0);
        Text.draw(Text.bold, Text.fit(Text.bold, t.name, nameW), tx, y, 0xF2D98E, 0);
        if (!compact) {
            y += 17;
            int x = tx;
            Text.draw(Text.small, "Drop rate", x, y, 0x6E6B5D, 0);
            x += Text.width(Text.small, "Drop rate") + 5;
            // 90 px past the rate text are held back for the status badge.
            String rate = Text.fit(Text.small, t.rate, Math.max(40, right - x - 90 - pw));
            Text.draw(Text.small, rate, x, y, 0xECE4CF, 0);
            x += Text.width(Text.small, rate) + 6;
            // rateBadge gets right - pw - 6 as its limit, so it cannot run into the progress bar.
            rateBadge(ctx, t, x, y - 1, right - pw - 6);
        } else {
            // Squeezed: the rate collapses into one chip that is dropped
            // rather than overlap the name.
            String rate = Text.fit(Text.small, "Drop " + t.rate, 120);
            int rw2 = Widgets.badgeWidth(rate, false);
            // The name's end is measured from the same fitted string that was just drawn.
            int nameEnd = tx + Text.width(Text.bold, Text.fit(Text.bold, t.name, nameW)) + 6;
            // The chip is skipped whenever it would reach back over the name.
            if (nameEnd + rw2 <= right) {
                Widgets.badge(right - rw2, y, rate,
                        t.rateStatus == 1 ? 0xE9C646 : 0x6FA8DC, null);
                ctx.tooltip(new Rect(right - rw2, y, rw2, 14), K_TIP | 3,
                        t.rateStatus == 1
                                ? "Drop rate - not final yet" : "Drop rate");
            }
        }
    }

    /** Badge saying whether the drop rate is confirmed or may still change;
     *  drawn only when it fits before {@code right}. */
    private static void rateBadge(UiContext ctx, ProgressionData.Tier t, int x, int y, int right) {
        final String b;
        final int col;
        final String tip;
        // Only statuses 0 and 1 get a badge; any other value draws nothing.
        switch (t.rateStatus) {
            case 0:
                b = "Confirmed"; col = Theme.EMERALD;
                tip = "The live drop rate"; break;
            case 1:
                b = "Rate not final"; col = 0xE9C646;
                tip = "This rate may still change"; break;
            default: return;
        }
        int w = Widgets.badgeWidth(b, false);
        // The badge is not drawn at all if it would cross right.
        if (x + w > right) return;
        Widgets.badge(x, y, b, col, null);
        ctx.tooltip(new Rect(x, y, w, 14), K_TIP | 4, tip);
    }

    // -----------------------------------------------------------------------
    // Detail sections
    // -----------------------------------------------------------------------

    private static int itemColumns(int cw) { return cw >= 340 ? 2 : 1; }
    /**
     * These row heights are shared by measure and the section drawers, so both add the same
     * amounts. itemColumns switches to two columns at 340 px.
     */
    private static int itemRowH(boolean compact) { return compact ? 40 : 44; }
    private static int sourceRowH(boolean compact) { return compact ? 34 : 38; }

    /** Content height of the detail body, for scroll extents. */
    private int measure(ProgressionData.Tier t, int cw, boolean compact) {
        // rows is a ceiling division of items by columns. Example: 5 items at cw 400 in roomy mode
        // give 2 columns, 3 rows and a weapons section of 20 + 3 * 48 + 8 = 172.
        int cols = itemColumns(cw);
        int rows = (t.items.size() + cols - 1) / cols;
        int h = SECTION_H + rows * (itemRowH(compact) + 4) + 8;
        h += SECTION_H + t.sources.size() * (sourceRowH(compact) + 4) + 8;
        // The + 6 is the bottom padding after the unlock text.
        h += SECTION_H + unlockHeight(t, cw) + 6;
        return h;
    }

    private static void section(String title, String right, int x, int y, int w) {
        Text.draw(Text.small, title, x, y + 3, 0xC8A24A, 0);
        int tw = Text.width(Text.small, title) + 6;
        // Right-hand text reserves its width plus 6 px, so the rule stops before it; with null,
        // the rule runs to the edge.
        int rw = right == null ? 0 : Text.width(Text.small, right) + 6;
        Gfx.hlineFade(x + tw, y + 9, w - tw - rw, 0x7D6127, 150);
        if (right != null) Text.right(Text.small, right, x + w, y + 3, 0xA39D88, 0);
    }

    private int itemsSection(UiContext ctx, ProgressionData.State s, ProgressionData.Tier t,
                             Rect view, int x, int y, int cw, int off, boolean compact) {
        section("WEAPONS", t.have + " / " + t.items.size() + " collected", x, y, cw);
        y += SECTION_H;
        int cols = itemColumns(cw);
        int gap = 6;
        // Example: cw 400 with two columns and a 6 px gap gives colW 197.
        int colW = (cw - gap * (cols - 1)) / cols;
        int rh = itemRowH(compact);
        for (int i = 0; i < t.items.size(); i++) {
            ProgressionData.Item it = t.items.get(i);
            int col = i % cols;
            int row = i / cols;
            Rect card = new Rect(x + col * (colW + gap), y + row * (rh + 4), colW, rh);
            // Cards are culled in content coordinates, the same way as the ladder rows.
            if (detailScroll.visible(card.y - view.y + off, card.h)) {
                itemCard(ctx, t, it, i, card, view);
            }
        }
        int rows = (t.items.size() + cols - 1) / cols;
        // Returns the y under the last row, including its 4 px spacing. With no items, that is
        // just below the heading.
        return y + rows * (rh + 4);
    }

    /** One weapon card - the item icon in a slot, ownership status and
     *  requirement beside it. */
    private static void itemCard(UiContext ctx, ProgressionData.Tier t, ProgressionData.Item it,
                                 int i, Rect r, Rect view) {
        Rect hit = clip(r, view);
        boolean hot = ctx.hover(hit);
        // The tier index is shifted above the low byte and i fills the low byte, so cards in
        // different tiers animate separately.
        float a = ctx.anim(((long) t.index << 8) | K_ITEM | i, hot);
        // state 2 counts as owned and 1 as logged; any other value reads as not yet obtained.
        boolean owned = it.state == 2;
        boolean logged = it.state == 1;

        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 220);
        int top = owned ? Gfx.blend(Theme.CARD_TOP, Theme.EMERALD, 22) : Theme.CARD_TOP;
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                Gfx.mix(top, Theme.CARD_HOVER, 0.7f * a), Theme.CARD, 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                owned ? Gfx.blend(Theme.CARD_EDGE_LIGHT, Theme.EMERALD, 120)
                : logged ? Gfx.blend(Theme.CARD_EDGE_LIGHT, 0xC8A24A, 100) : Theme.CARD_EDGE_LIGHT, 256);

        // The item slot.
        int ss = r.h - 8;
        // The slot is a square r.h - 8 on a side, inset 4 px.
        Rect slot = new Rect(r.x + 4, r.y + 4, ss, ss);
        Gfx.fillRoundRect(slot.x, slot.y, slot.w, slot.h, 3, 0x090C0B, 230);
        Gfx.innerShadow(slot.x, slot.y, slot.w, slot.h, 50);
        Gfx.roundRect(slot.x, slot.y, slot.w, slot.h, 3, Theme.WELL_EDGE, 220);
        // The icon dims to alpha 120 when it.have() is false, and an id of 0 or below draws no
        // icon.
        if (it.id > 0) Icons.drawItemFit(it.id, slot.cx(), slot.cy(), Math.min(32, ss - 2),
                Icons.Style.NORMAL, it.have() ? 256 : 120);
        // Status as a corner mark.
        if (owned || logged) {
            float mx = slot.right() - 4, my = slot.y + 4;
            Gfx.fillCircle(mx, my, 4.5f, 0x040505, 256);
            Gfx.fillCircle(mx, my, 3.8f, owned ? Theme.EMERALD : 0x7D6127, 256);
            check(mx, my, 2f, owned ? 0xFFFFFF : 0xF2D98E, 256);
        }

        int tx = slot.right() + 6, tw = r.right() - 5 - tx;
        int y = r.y + (r.h - 34) / 2;
        Text.draw(Text.regular, Text.fit(Text.regular, it.name, tw), tx, y,
                owned ? Theme.EMERALD_LIGHT : logged ? 0xF2D98E : 0xECE4CF, 0);
        // The second line prefers stats and falls back to the requirement.
        String stats = !it.stats.isEmpty() ? it.stats
                : !it.requirement.isEmpty() ? it.requirement : "";
        Text.draw(Text.small, Text.fit(Text.small, stats, tw), tx, y + 13, 0xA39D88, 0);
        // Ownership leads; the source hangs off it.
        String status = owned ? "Owned" : logged ? "In your log" : "Not yet";
        // 255 means no source, and an index past the end of the list is also skipped.
        if (it.source != 255 && it.source < t.sources.size()) {
            status += " - " + t.sources.get(it.source).name;
        }
        // The requirement gets its own spot only when the stats line isn't
        // already showing it.
        String req = !it.stats.isEmpty() && !it.requirement.isEmpty() ? it.requirement : "";
        Text.draw(Text.small, status, tx, y + 24,
                owned ? Theme.EMERALD : logged ? 0xC8A24A : 0x6E6B5D, 0);
        // The requirement gets a spot on the status line only when stats took the second line. It
        // is right-aligned and fitted into the space left after the status text.
        if (!req.isEmpty()) {
            int rx = tx + Text.width(Text.small, status) + 8;
            String rq = Text.fit(Text.small, "Req " + req, r.right() - 5 - rx);
            Text.right(Text.small, rq, r.right() - 5, y + 24, 0x6E6B5D, 0);
        }
        String from = it.source != 255 && it.source < t.sources.size()
                ? "  -  from " + t.sources.get(it.source).name : "";
        // The key here is ((index << 6) + 1024 + i) | K_TIP, because + binds tighter than |.
        ctx.tooltip(hit, ((long) t.index << 6) + 1024L + i | K_TIP, it.name + (owned ? "  -  on your account"
                : logged ? "  -  in your collection log" : "  -  not obtained yet") + from);
    }

    private int sourcesSection(UiContext ctx, ProgressionData.State s, ProgressionData.Tier t,
                               Rect view, int x, int y, int cw, int off, boolean compact) {
        // The count label is hidden for exactly one source; zero sources show "0 places".
        section("WHERE TO GET THEM", t.sources.size() == 1 ? null : t.sources.size() + " places",
                x, y, cw);
        y += SECTION_H;
        int rh = sourceRowH(compact);
        for (int i = 0; i < t.sources.size(); i++) {
            Rect row = new Rect(x, y, cw, rh);
            if (detailScroll.visible(row.y - view.y + off, row.h)) {
                sourceRow(ctx, s, t, t.sources.get(i), i, row, view, compact);
            }
            // y advances for every row, visible or not.
            y += rh + 4;
        }
        return y;
    }

    /** One source row: danger level is a colour band; the teleport button
     *  sits on the right. */
    private void sourceRow(UiContext ctx, ProgressionData.State s, ProgressionData.Tier t,
                           ProgressionData.Source src, int i, Rect r, Rect view, boolean compact) {
        Rect hit = clip(r, view);
        boolean hot = ctx.hover(hit);
        float a = ctx.anim(((long) t.index << 8) | K_SRC | i, hot);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3,
                Gfx.mix(Theme.CARD, Theme.CARD_HOVER, 0.8f * a), 230);
        Gfx.roundRect(r.x, r.y, r.w, r.h, 3,
                src.unavailable() ? 0x2A302C : Theme.CARD_EDGE_LIGHT, 220);

        // Only Wilderness levels above 0 draw the rail.
        if (src.wildLevel > 0) {
            // A vertical danger rail.
            Gfx.fillRect(r.x + 1, r.y + 3, 2, r.h - 6,
                    Theme.dangerColor(src.wildLevel), 220);
        }

        int bw = compact ? 74 : 86;
        // The button is 22 px high and centred vertically in the row.
        Rect btn = new Rect(r.right() - bw - 6, r.y + (r.h - 22) / 2, bw, 22);
        // Every click round-trips to the plugin, so the button refuses to
        // fire while a request is in flight.
        boolean busy = ctx.now < busyUntil;
        // A Teleport button appears only for a teleport source that is not unavailable, and it is
        // disabled while busy.
        if (src.teleport() && !src.unavailable()) {
            boolean wild = src.confirm();
            // The button key packs row i into the low byte and the tier above it, under K_TP.
            if (Widgets.button(ctx, btn, i | (((long) t.index << 8) | K_TP),
                    "Teleport",
                    wild ? Widgets.ButtonStyle.DANGER : Widgets.ButtonStyle.PRIMARY, !busy)) {
                // Sources that need confirmation go through the dialog; nothing is sent until
                // render sees CONFIRMED. The decode there keeps only the low byte for the row, so
                // it assumes i is below 256.
                if (wild) {
                    String msg = src.name + " is in level " + src.wildLevel + " Wilderness"
                            + (src.multi() ? " (multi-combat)" : "")
                            + ". Other players can attack you there and you can lose your items. Teleport anyway?";
                    // Key = row index in the low byte, tier above it - both
                    // unpacked again when the dialog confirms.
                    confirm.show("Wilderness teleport", msg, "Teleport",
                            true, (t.index << 8) | i, ctx.now);
                } else {
                    // Direct send, with a trailing 0.
                    request(ctx.now, "tp", t.index, i, 0);
                }
            }
        } else if (src.unavailable() || src.combat > 0) {
            // Sources without a teleport show text only when unavailable or when they have a
            // combat level; otherwise the button area stays blank.
            String why = src.unavailable() ? "Coming soon" : "No teleport";
            Text.center(Text.small, why, btn.cx(), Text.centerY(Text.small, btn.y, btn.h),
                    src.unavailable() ? 0xE9C646 : 0x6E6B5D, 0);
        }

        int tx = r.x + 9, tw = btn.x - 8 - tx;
        int y = r.y + (r.h - (compact ? 25 : 27)) / 2;
        String name = Text.fit(Text.bold, src.name, tw);
        Text.draw(Text.bold, name, tx, y, src.unavailable() ? 0xA39D88 : 0xECE4CF, 0);
        int bx = tx + Text.width(Text.bold, name) + 6;
        // The danger badge needs 44 px of room before the button and is skipped otherwise.
        if (src.wildLevel > 0 && bx + 44 <= btn.x - 4) {
            bx += Widgets.dangerBadge(bx, y, src.wildLevel) + 4;
        }
        if (src.combat > 0) {
            String cb = "Lvl " + src.combat;
            if (bx + Text.width(Text.small, cb) <= btn.x - 6) {
                Text.draw(Text.small, cb, bx, y + 1, 0x6E6B5D, 0);
            }
        }
        // An empty location becomes "Coming soon" for unavailable sources and stays blank
        // otherwise.
        Text.draw(Text.small, Text.fit(Text.small,
                        src.location.isEmpty() ? (src.unavailable() ? "Coming soon" : "") : src.location, tw),
                tx, y + (compact ? 14 : 16), !src.unavailable() ? 0xA39D88 : 0xE9C646, 0);

        // Tooltip precedence runs unavailable, then teleport needing confirmation, then plain
        // teleport, then no teleport.
        String tip = src.unavailable() ? src.name + " is on its way - not in the world yet"
                : src.teleport()
                ? (src.confirm() ? "Wilderness - you'll be asked to confirm" : "Teleport straight there")
                : "No teleport here - " + (src.location.isEmpty() ? "walk there" : src.location);
        // Tooltip on the button area only, clipped to the viewport.
        ctx.tooltip(clip(btn, view), K_TIP | ((long) t.index << 6) + 4096L + i, tip);
    }

    private static int unlockHeight(ProgressionData.Tier t, int cw) {
        // The heading draws whether or not there is text under it, so at
        // least one line is reserved.
        int h = 0;
        // Each block takes up to 4 lines at 12 px, wrapped at the same width cw - 14 that
        // unlockSection uses; the cap of 4 mirrors the 4 passed to Text.paragraph. Example: a
        // 6-line unlock text and 2-line notes give 48 + 28 = 76.
        if (!t.unlock.isEmpty()) h += Math.min(4, Text.wrap(Text.small, t.unlock, cw - 14).size()) * 12;
        if (!t.notes.isEmpty()) h += Math.min(4, Text.wrap(Text.small, t.notes, cw - 14).size()) * 12 + 4;
        return Math.max(12, h);
    }

    private void unlockSection(ProgressionData.Tier t, int x, int y, int cw) {
        section(t.upgrade() ? "HOW TO GET THERE" : "UNLOCK", null, x, y, cw);
        int lineY = y + SECTION_H;
        if (!t.unlock.isEmpty()) {
            Icons.chevron(x + 4, lineY + 6, 2.6f, 0, 0xC8A24A, 256);
            // paragraph returns the height it used, so the notes start under the unlock text.
            lineY += Text.paragraph(Text.small, t.unlock, x + 12, lineY, cw - 14, 4, 0xECE4CF, 0);
        }
        if (!t.notes.isEmpty()) {
            // This is the same 4 px gap that unlockHeight adds for notes.
            lineY += 4;
            Icons.gem(x + 4, lineY + 6, 2.0f, Theme.EMERALD, 256);
            Text.paragraph(Text.small, t.notes, x + 12, lineY, cw - 14, 4, 0xA39D88, 0);
        }
    }

    private void footer(UiContext ctx, ProgressionData.State s, Rect r) {
        // Link to the Battle Pass.
        String bp = "Battle Pass";
        // The extra 26 px fit the label padding and the chevron.
        int bw = Text.width(Text.small, bp) + 26;
        Rect link = new Rect(r.right() - bw, r.y + 2, bw, r.h - 4);
        if (link(ctx, link, K_BTN | 1, bp)) {
            // "bp" goes through the same debounce as teleports.
            request(ctx.now, "bp");
        }
        ctx.tooltip(link, K_TIP | 5, "Another way to earn gear - opens the Battle Pass");
        Icons.gem(r.x + 4, r.cy(), 2.5f, 0x7D6127, 256);
        // The fit width is the span from the text's start to 8 px before the link.
        Text.draw(Text.small, Text.fit(Text.small, s.footer, link.x - 8 - (r.x + 12)),
                r.x + 12, Text.centerY(Text.small, r.y, r.h), 0xA39D88, 0);
        // The full footer line on hover when the visible copy had to be
        // clipped.
        if (Text.width(Text.small, s.footer) > link.x - 8 - (r.x + 12)) {
            ctx.tooltip(new Rect(r.x, r.y, link.x - r.x - 4, r.h), K_TIP | 6, s.footer);
        }
    }

    /** A chevron link that reads as a button - same key for hover + press. */
    private static boolean link(UiContext ctx, Rect r, long key, String label) {
        // down also needs the press to have started inside the link.
        boolean hot = ctx.hover(r), down = hot && ctx.mouseDown
                && r.contains(ctx.pressX, ctx.pressY);
        float a = ctx.anim(key, hot);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 200);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                Gfx.mix(0x1F2823, 0x2C3A31, a), Gfx.mix(0x121714, 0x18201B, a), 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                Gfx.mix(0x3E3013, 0x7D6127, a), 256);
        int col = Gfx.mix(0xC8A24A, 0xF2D98E, a);
        // The label drops 1 px while pressed.
        Text.draw(Text.small, label, r.x + 9, Text.centerY(Text.small, r.y, r.h) + (down ? 1 : 0), col, 0);
        // The chevron slides up to 1.5 px right as the hover animates in.
        Icons.chevron(r.right() - 9 + 1.5f * a, r.cy() + 0.5f, 2.6f, 0, col, 256);
        return ctx.clicked(r);
    }

    /**
     * selected switches the gradient and edge colours; the header passes false.
     */
    private static void card(Rect r, boolean selected) {
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                selected ? Theme.CARD_SELECTED : Theme.CARD_TOP,
                selected ? Gfx.blend(Theme.CARD_SELECTED, 0x000000, 60) : Theme.CARD, 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                selected ? 0x7D6127 : Theme.CARD_EDGE_LIGHT, 256);
        // A faint highlight line runs along the top inner edge.
        Gfx.hline(r.x + 3, r.y + 1, r.w - 6, 0xFFFFFF, 12);
    }

    // -----------------------------------------------------------------------

    /** Selects a tier, if it exists, and scrolls it into view. */
    public void select(int tierIndex) {
        // Unknown indices and a missing state are ignored, leaving the selection unchanged.
        if (state != null && state.tier(tierIndex) != null) {
            selected = tierIndex;
            detailScroll.reset();
            revealSelected = true;
        }
    }

    /**
     * Returns an empty list before the first state arrives, or after onReset.
     */
    List<ProgressionData.Tier> tiers() {
        return state == null ? Collections.emptyList() : state.tiers;
    }
}
