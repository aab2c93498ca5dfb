package com.bribevex.lansanor.ui.armour;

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
 * The on-screen armour tracker: a compact panel with one row per Goop armour style.
 *
 * Each row shows the style's tier badge, name and level, a progress bar to the next
 * level (with a finer underline marking progress toward the next tier), and a pulsing
 * "UPGRADE!" once the style is capped and only a Goop enchantment table can raise the
 * tier. The display data arrives as an {@link ArmourData.Tracker} snapshot.
 *
 * The panel can be collapsed or hidden, and a row or title click opens the Evolving
 * Armour window. Hiding turns the tracker off on the server; the "::armour" screen is
 * the way back.
 */
final class ArmourTracker {

    private static final String[] NAMES = { "Melee", "Range", "Mage" };

    private static final int SIDE = 8;          // horizontal padding
    private static final int PAD_TOP = 3;
    private static final int PAD_BOTTOM = 4;
    private static final int LINE_H = 21;       // one row: text line + progress bars
    private static final int HEADER_H = 18;
    private static final int COLLAPSED_H = 20;

    /** How long (ms) the flash on a row lasts. */
    private static final long FLASH_MS = 2200;

    // Right-click menu actions.
    private static final int MENU_OPEN = 0, MENU_FOLD = 1, MENU_HIDE = 2;

    private ArmourData.Tracker data;                  // the pushed snapshot
    private final long[] flashAt = new long[3];       // per-style flash start
    /** True while any style in the last snapshot is capped. */
    private static volatile boolean capped;
    private long shownAt;                             // appearance animation start

    private int localHidden = -1;                     // -1 none, 0 shown, 1 hidden (4 s)
    private long localHiddenAt;
    private int localCollapsed = -1;
    private long localCollapsedAt;

    private Rect lastRect;                            // where the panel last drew (menu hit-test)
    private final List<Integer> menuActions = new ArrayList<>();
    private int menuRow = -1;                         // armour style row under the right-click

    /** Base of this class's animation and tooltip keys. */
    private static final long baseKey = 9925669421056L;

    /** Installs a fresh server snapshot - visibility falls out of {@link #hidden()}. */
    void onTracker(ArmourData.Tracker t, long now) {
        // This must be read before data is replaced. shownAt then restarts only when the panel
        // goes from hidden or empty to visible, so later snapshots don't replay the fade-in.
        boolean wasVisible = data != null && data.shown() && data.rows.length > 0;
        data = t;
        // Drop the local override as soon as a snapshot agrees with it. localHidden 0 means shown,
        // so the override ends when t.shown() matches. Until then the 4 s window in hidden() keeps
        // the local choice.
        if (localHidden != -1 && (t.shown()) == (localHidden == 0)) localHidden = -1;
        // Same rule for folding: the override ends once the server's collapsed flag equals the
        // local one.
        if (localCollapsed != -1 && t.collapsed() == (localCollapsed == 1)) localCollapsed = -1;
        boolean any = false;
        for (ArmourData.Row r : t.rows) any |= r.capped();
        capped = any;

        if (!wasVisible && t.shown() && t.rows.length > 0) shownAt = now;
    }

    /** True while any Goop armour style has hit its tier cap. */
    static boolean anyCapped() { return capped; }

    /** Flashes the row of one style. */
    void flash(int style, long now) {
        // Styles outside 0..2 are ignored rather than indexing past flashAt.
        if (style >= 0 && style < 3) flashAt[style] = now;
    }

    /** Clears the tracker. */
    void reset() {
        data = null;
        for (int i = 0; i < 3; i++) flashAt[i] = 0;
        // capped is static, so anyCapped() needs no instance. It is volatile, so a read on another
        // thread sees the latest write.
        capped = false;
        localHidden = -1;
        localCollapsed = -1;
        menuRow = -1;
        lastRect = null;
    }

    /** Applies a locally-initiated toggle, which overrides server snapshots for 4 s. */
    void setLocalHidden(boolean h) {
        localHidden = h ? 1 : 0;
        localHiddenAt = System.currentTimeMillis();
    }

    /** The effective hidden state - the local override if fresh, else the server flag. */
    private boolean hidden() {
        // After 4000 ms the server flag wins again, even if the server never confirmed the local
        // toggle.
        if (localHidden != -1 && System.currentTimeMillis() - localHiddenAt < 4000) {
            return localHidden == 1;
        }
        // With no snapshot the panel counts as hidden; collapsed() below treats null as expanded.
        return data == null || !data.shown();
    }

    /** The effective collapsed state - local override beats the server's persisted flag. */
    private boolean collapsed() {
        if (localCollapsed != -1 && System.currentTimeMillis() - localCollapsedAt < 4000) {
            return localCollapsed == 1;
        }
        return data != null && data.collapsed();
    }

    /** Collapses/expands immediately (local) and reports it to the server (persisted). */
    private void setCollapsed(boolean c) {
        localCollapsed = c ? 1 : 0;
        localCollapsedAt = System.currentTimeMillis();
        LansanorUi.sendCommand(9, "fold", c ? 1 : 0);
    }

    /** Hides the tracker: turns tracking off on the server and says how it returns. */
    private void hide() {
        setLocalHidden(true);
        // The local override keeps the panel hidden for up to 4 s, until a snapshot reports
        // tracking off.
        LansanorUi.sendCommand(9, "track", 0);
        LansanorUi.toast("Armour tracker hidden - turn it back on in the Evolving Armour screen (::armour).", 0);
    }

    /**
     * Opens the Evolving Armour window, optionally highlighting one style's tab.
     * Debounced so a held click does not stream requests.
     */
    private long sentAt;
    private void open(int style) {
        long now = System.currentTimeMillis();
        // One timestamp debounces every open path (title, row, menu). A second request within 1000
        // ms is dropped even when it names a different style.
        if (now - sentAt < 1000) return;
        sentAt = now;
        LansanorUi.sendCommand(9, "open", style);
    }

    /**
     * Where the panel should sit, or null when hidden/empty, kept clear of the
     * HUD areas to avoid and of the panel drawn this frame under HUD id 7.
     */
    Rect hudRect(Rect vp) {
        ArmourData.Tracker t = data;
        if (vp == null || t == null || t.rows.length == 0 || hidden()) return null;
        // Viewports narrower than 600 px get a 184 px panel, 6 px right margin and 22 px top
        // offset.
        boolean sm = vp.w < 600;
        int w = sm ? 184 : 204;
        // With three rows this is 3 + 18 + 3 * 21 + 4 = 88 px; folded it is always 20 px.
        int h = collapsed() ? COLLAPSED_H : PAD_TOP + HEADER_H + t.rows.length * LINE_H + PAD_BOTTOM;
        int right = sm ? 6 : 8;
        // Top offset inside the viewport.
        int top = vp.y + (sm ? 22 : 24);
        List<Rect> avoid = new ArrayList<>();
        for (Rect rr : LansanorUi.hudAvoid()) if (rr != null) avoid.add(rr);
        // Keep a 4 px gap around the other panel drawn this frame.
        Rect tour = LansanorUi.hudRectThisFrame(7);
        // Growing the rect by 4 on each side adds 8 to its width and height.
        if (tour != null) avoid.add(new Rect(tour.x - 4, tour.y - 4, tour.w + 8, tour.h + 8));
        return LansanorUi.placeHudPanel(vp, w, h, right, top, avoid);
    }

    /** Records where the panel drew, for the right-click menu hit test. */
    void rememberRect(Rect r) { lastRect = r; }

    void render(UiContext ctx, Rect r) {
        ArmourData.Tracker t = data;
        if (t == null) return;
        long now = ctx.now;

        // Fades in over 200 ms: 100 ms after showing, appear is 0.5 and a is 128.
        float appear = Math.min(1f, (now - shownAt) / 200f);
        int a = Math.round(256 * appear);

        shadow(r, a);

        // Shell.
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, a);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                0x1C1A2A, Theme.BG_BOTTOM, Math.round(232 * appear));
        // Any capped row puts a pulsing rim on the whole panel - one readable
        // "something here needs the enchantment table" cue.
        boolean any = false, flashing = false;
        for (ArmourData.Row row : t.rows) {
            any |= row.capped();
            // flashAt and NAMES are indexed by style, so every row's style must be 0..2.
            flashing |= now - flashAt[row.style] < FLASH_MS;
        }
        // A row flash takes over the rim while it lasts.
        float rim = flashing ? 0.5f + 0.5f * (float) Math.sin(now / 130.0) : any ? 0.35f + 0.35f * ctx.pulse() : 0f;
        int rimTint = flashing ? 0xF2D98E : 0xE2443A;
        // rim (0..1) blends the purple edge toward the flash gold or the capped red.
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, Gfx.mix(0x5A3F8A, rimTint, rim), a);

        if (collapsed()) {
            renderCollapsed(ctx, r, t, now);
            return;
        }

        Gfx.pushClip(r.x, r.y, r.w, r.h);
        int x = r.x + SIDE;
        int cw = r.w - SIDE * 2;     // content width
        int y = r.y + PAD_TOP;

        // Header strip: helmet icon + title, with the fold/hide buttons at the top-right.
        Gfx.gradientV(r.x + 2, r.y + 2, r.w - 4, HEADER_H, 0x2A2147, 0x171A1F, 210);
        ArmourGfx.helmet(x + 5, y + HEADER_H / 2f - 1, 4.6f, 0xC8A24A, 256);

        // Right buttons; the title area takes what is left of the header.
        Rect hide = new Rect(r.right() - SIDE - 12, y + 3, 12, 12);
        Rect fold = new Rect(hide.x - 15, y + 3, 12, 12);
        // The title hit area stops 4 px short of the fold button, so a button click never also
        // opens the window.
        Rect hdr = new Rect(r.x + 2, y, fold.x - 4 - r.x, HEADER_H);
        boolean onTitle = ctx.hover(hdr);
        Text.draw(Text.small, "Evolving Armour", x + 14,
                Text.centerY(Text.small, y, HEADER_H), onTitle ? 0xFFF2C8 : 0xF2D98E, 0);

        if (smallButton(ctx, fold, baseKey + 1, false)) setCollapsed(true);
        ctx.tooltip(fold, baseKey + 1, "Collapse the armour tracker");
        if (smallButton(ctx, hide, baseKey + 2, true)) hide();
        ctx.tooltip(hide, baseKey + 2, "Hide the armour tracker");
        // Clicking the title opens the full window (same as a row click).
        ctx.tooltip(hdr, baseKey + 4, "Open Evolving Armour");
        // 0xFF is the style sent when no single row was chosen.
        if (ctx.clicked(hdr)) open(0xFF);

        y += HEADER_H;
        // Divider under the header.
        Gfx.hline(r.x + 4, y, r.w - 8, 0x3D2C63, 220);

        for (int i = 0; i < t.rows.length; i++) {
            Rect row = new Rect(r.x + 2, y + 1, r.w - 4, LINE_H);
            renderRow(ctx, row, t.rows[i], x, cw, now, i);
            y += LINE_H;
        }
        Gfx.popClip();
    }

    /** Renders one style: tier badge + name + level + two-line progress. */
    private void renderRow(UiContext ctx, Rect row, ArmourData.Row entry, int x, int cw, long now, int index) {
        boolean hot = ctx.hover(row);
        // "+" binds before "|", and baseKey's low 32 bits are zero, so this is baseKey + index +
        // 16. Rows use keys +16..+18 here and +32..+34 for tooltips, which stay clear of the
        // button keys +1..+4 while there are fewer than 16 rows.
        float hv = ctx.anim(index + 16 | baseKey, hot);

        // Row flash - a warm tint that fades over FLASH_MS.
        long fa = now - flashAt[entry.style];
        if (fa < FLASH_MS) {
            // Fades linearly over 2200 ms; the sine pulse keeps alpha between 40 and 100 at the
            // start, shrinking toward 40.
            float fade = 1f - fa / (float) FLASH_MS;
            float pulse = 0.5f + 0.5f * (float) Math.sin(fa / 110.0);
            Gfx.fillRoundRect(row.x + 1, row.y, row.w - 2, row.h - 1, 3, 0xC8A24A,
                    Math.round(40 + 60 * pulse * fade));
        } else if (entry.capped()) {
            // A gently pulsing wash on the capped row.
            Gfx.fillRoundRect(row.x + 1, row.y, row.w - 2, row.h - 1, 3, 0xE2443A,
                    Math.round(26 + 34 * ctx.pulse()));
        }
        if (hv > 0.01f) {
            Gfx.fillRoundRect(row.x + 1, row.y, row.w - 2, row.h - 1, 3, Theme.CARD_HOVER,
                    Math.round(170 * hv));
        }

        // Top line: tier badge ("T4") and the style name.
        int ty = row.y + 2;
        // The badge reports its own width, so the name always starts 5 px after it whatever the
        // tier's digit count.
        int bw = ArmourGfx.tierBadge(x, ty, entry.tier, 13, true, 256);
        int nameX = x + bw + 5;
        Text.draw(Text.small, NAMES[entry.style], nameX, ty + 1,
                Gfx.mix(0xECE4CF, 0xFFFFFF, 0.4f * hv), 0);

        // Right side: the level readout. Capped pulses "UPGRADE!"; max shows "MAX".
        int ra = 256;
        String right;
        int rc;
        // Capped is tested first, so a row that is both capped and max shows "UPGRADE!".
        if (entry.capped()) { right = "UPGRADE!"; rc = 0xFF8A7A; ra = Math.round(170 + 86 * ctx.pulse()); }
        else if (entry.max()) { right = "MAX"; rc = 0xF2D98E; }
        else { right = "Lv " + entry.level; rc = entry.tier > 5 ? 0xC9A6FF : Theme.EMERALD_LIGHT; }
        if (entry.capped() || entry.max()) {
            // Capped and maxed rows still show the level, dimmed, after the name.
            Text.draw(Text.small, "Lv " + entry.level, nameX + Text.width(Text.small, NAMES[entry.style]) + 5,
                    ty + 1, 0x6E6B5D, -1);
        }
        Text.draw(Text.small, right, x + cw - Text.width(Text.small, right), ty + 1, rc, 0, ra);

        // Bottom block: the level bar plus a thin tier underline. Readouts live in
        // the tooltip, not a third line - the tracker reads as a glance, not a report.
        int by = row.y + LINE_H - 6;
        int bx = nameX;
        int bwid = x + cw - nameX;
        // Progress is in thousandths: 500 fills half the bar, and the tooltip shows 500 / 10 =
        // 50%. Integer division shows 999 as 99%.
        float p = entry.levelProgress / 1000f;
        Gfx.fillRoundRect(bx, by, bwid, 3, 1, 0x090C0B, 256);
        int fw = Math.round(bwid * p);
        if (fw > 0) {
            // Max-tier or tier 10+ rows read gold; capped reads red.
            int cA = entry.capped() ? 0xFF9A6A : entry.max() || entry.tier >= 10 ? 0xFFF2C4 :
                    entry.tier > 5 ? 0xC9A6FF : Theme.EMERALD_LIGHT;
            int cB = entry.capped() ? 0xE2443A : entry.max() || entry.tier >= 10 ? 0xC8A24A :
                    entry.tier > 5 ? 0x9A5CFF : Theme.EMERALD;
            Gfx.gradientH(bx, by, fw, 3, cB, cA, 256);
            // The highlight is one pixel shorter than the fill; max(0) keeps a 1 px fill from
            // passing a negative length.
            Gfx.hline(bx, by, Math.max(0, fw - 1), 0xFFFFFF, 50);
        }
        // Tier-progress underline toward the next tier.
        int tp = Math.round(bwid * entry.tierProgress / 1000f);
        // The underline sits at by + 3, directly under the 3 px level bar.
        if (tp > 0) Gfx.hline(bx, by + 3, tp, ArmourGfx.tier(entry.tier), 150);

        StringBuilder tip = new StringBuilder(NAMES[entry.style]).append(" armour, tier ")
                .append(entry.tier).append(", level ").append(entry.level);
        tip.append(entry.capped() ? " - capped: upgrade it at a Goop enchantment table."
                : entry.max() ? " - max tier."
                : " - " + (entry.levelProgress / 10) + "% to the next level.");
        ctx.tooltip(row, index + 32 | baseKey, tip.toString());

        if (ctx.clicked(row)) open(entry.style);
    }

    /** The minimised one-liner: helmet + tier badges (capped ones glow). */
    private void renderCollapsed(UiContext ctx, Rect r, ArmourData.Tracker t, long now) {
        boolean hot = ctx.hover(r);
        float a = ctx.anim(baseKey + 3, hot);
        if (a > 0.01f) Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, 0xC8A24A,
                Math.round(200 * a));
        Gfx.pushClip(r.x, r.y, r.w, r.h);
        Icons.chevron(r.x + 11, r.cy(), 3.2f, 3, Gfx.mix(0xC8A24A, 0xF2D98E, a), 256);
        ArmourGfx.helmet(r.x + 24, r.cy() - 1, 4.4f, 0xC8A24A, 256);
        Text.draw(Text.small, "Armour", r.x + 33, Text.centerY(Text.small, r.y, r.h), 0xF2D98E, 0);
        // Tier badges, right-aligned; a capped one pulses a backlight.
        int bx = r.right() - 7;
        // Badges are placed right to left from the last row, so they still read in row order. Each
        // takes its text width + 9 px plus a 3 px gap.
        for (int i = t.rows.length - 1; i >= 0; i--) {
            ArmourData.Row row = t.rows[i];
            int cw = Text.width(Text.small, "T" + row.tier) + 9;
            bx -= cw;
            if (row.capped()) Gfx.glow(bx, r.cy() - 6, cw, 13, 6, 0xE2443A,
                    Math.round(90 + 90 * ctx.pulse()), 3);
            ArmourGfx.tierBadge(bx, r.cy() - 6, row.tier, 13, true, 256);
            bx -= 3;
        }
        Gfx.popClip();
        ctx.tooltip(r, baseKey + 3, "Show the armour tracker");
        if (ctx.clicked(r)) setCollapsed(false);
    }

    // ---- chrome helpers ----------------------------------------------------

    /** Drop shadow ring. */
    private static void shadow(Rect p, int alpha) {
        // Four rings, shifted 2 px down. The innermost at full alpha is 80 * 0.8² ≈ 51, and all
        // rings scale with the fade-in.
        for (int i = 1; i <= 4; i++) {
            float fade = 1f - i / 5f;
            Gfx.roundRect(p.x - i, p.y - i + 2, p.w + i * 2, p.h + i * 2, i + 3, 0,
                    Math.round(80 * fade * fade * alpha / 256f));
        }
    }

    /** A little bordered button with a hover fill + a chevron/cross glyph. */
    private static boolean smallButton(UiContext ctx, Rect r, long key, boolean cross) {
        boolean hot = ctx.hover(r);
        float a = ctx.anim(key, hot);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, 0x040505, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2,
                Gfx.mix(0x2B2840, 0x3C3660, a), 0x15141C, 256);
        int ic = Gfx.mix(0xC8A24A, 0xF2D98E, a);
        if (cross) Icons.cross(r.cx() + 0.5f, r.cy() + 0.5f, 2.6f, 1.3f, ic, 256);
        else Icons.chevron(r.cx() + 0.5f, r.cy() + 0.5f, 2.6f, 1, ic, 256);
        return ctx.clicked(r);
    }

    /**
     * The world context-menu options for a right-click at {@code (mx, my)} over
     * the panel, or null outside it. Records what each index does.
     */
    String[] menuOptions(int mx, int my) {
        Rect r = lastRect;
        ArmourData.Tracker t = data;
        // lastRect is the rect from the last rememberRect call, so the hit test uses the previous
        // frame's position.
        if (r == null || t == null || !r.contains(mx, my)) return null;
        menuActions.clear();
        menuRow = -1;
        // Which style? Derived from the y-band under the cursor.
        if (!collapsed()) {
            int rowY = r.y + PAD_TOP + HEADER_H;
            // Java integer division truncates toward zero, so a cursor 5 px above rowY gives -5 /
            // 21 = 0. The my >= rowY test keeps header clicks from landing on row 0.
            int i = (my - rowY) / LINE_H;
            // menuRow stores the style, not the row index, because open() and NAMES both take a
            // style.
            if (my >= rowY && i >= 0 && i < t.rows.length) menuRow = t.rows[i].style;
        }
        List<String> out = new ArrayList<>();
        out.add("Open @gre@Evolving Armour" + (menuRow >= 0 ? "@whi@ (" + NAMES[menuRow] + ")" : ""));
        menuActions.add(MENU_OPEN);
        out.add((collapsed() ? "Expand" : "Collapse") + " @gre@armour tracker");
        menuActions.add(MENU_FOLD);
        out.add("Hide @gre@armour tracker");
        menuActions.add(MENU_HIDE);
        return out.toArray(new String[0]);
    }

    /** Runs the chosen menu action by index. */
    void menuSelected(int index) {
        // Indices follow the options list built in menuOptions; anything else is ignored.
        if (index < 0 || index >= menuActions.size()) return;
        switch (menuActions.get(index)) {
            case MENU_OPEN -> open(menuRow >= 0 ? menuRow : 0xFF);
            // The toggle reads the effective state at selection time, including a still-fresh
            // local override.
            case MENU_FOLD -> setCollapsed(!collapsed());
            case MENU_HIDE -> hide();
        }
    }

    /** Sets the panel data directly for a preview, with no appearance animation. */
    void setForPreview(ArmourData.Tracker t) {
        data = t;
        // shownAt 0 makes appear 1 on the first frame, so the preview skips the fade-in.
        shownAt = 0;
    }
}
