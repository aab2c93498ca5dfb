package com.bribevex.lansanor.ui;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.graphics.RSFont;

import java.util.List;

/** Higher-level reusable Lansanor controls built from {@link Rect} + primitives. */
public final class Widgets {

    private Widgets() {}

    /** Small icon drawn centred at (cx, cy) with the given colour and alpha. */
    public interface Glyph {
        void draw(int cx, int cy, int color, int alpha);
    }

    public static final Glyph SKULL = (cx, cy, color, alpha) -> Icons.skull(cx, cy, 4f, color, alpha);
    public static final Glyph SWORDS = (cx, cy, color, alpha) -> Icons.swords(cx, cy, 3.5f, color, alpha);

    // ----------------------------------------------------------------- frame

    /**
     * Draws a panel frame: drop shadow, vignetted background, gold border,
     * gem title medallion, heading text, and a close button.
     *
     * @param ctx       interaction context (used for hover / clicks)
     * @param rect      outer rectangle of the panel
     * @param title     heading text
     * @param subtitle  optional small text right of the title (may be null)
     * @return the panel's inner content region and whether the close button was pressed
     */
    public static Frame frame(UiContext ctx, Rect rect, String title, String subtitle) {
        shadow(rect);
        background(rect);
        border(rect);

        Rect inner = rect.inset(Theme.FRAME);
        Rect bar = inner.top(Theme.TITLE_HEIGHT);
        Gfx.gradientV(bar.x, bar.y, bar.w, bar.h, Theme.TITLE_TOP, Theme.TITLE_BOTTOM, 200);
        Gfx.hline(bar.x, bar.y, bar.w, 0xFFFFFF, 10);                 // inner highlight
        Gfx.hline(bar.x, bar.bottom() - 1, bar.w, 0x040505, 256);     // title/body seam: shadow
        Gfx.hline(bar.x, bar.bottom(), bar.w, 0x3E3013, 256);
        Gfx.hlineFade(bar.x, bar.bottom(), bar.w, 0xC8A24A, 200);     // gold accent along seam
        Gfx.hline(bar.x, bar.bottom() + 1, bar.w, 0x040505, 120);

        int ty = Text.centerY(Text.bold, bar.y, bar.h);
        Icons.gem(bar.x + 16, bar.cy(), 5f, Theme.EMERALD, 256);
        int tx = bar.x + 30;
        Text.draw(Text.bold, title, tx, ty, 0xF2D98E, 0);
        if (subtitle != null && !subtitle.isEmpty()) {
            int sx = tx + Text.width(Text.bold, title) + 10;
            Gfx.fillCircle(sx - 5 + 0.5f, bar.cy() + 0.5f, 1.5f, 0x7D6127, 256);
            // The subtitle is fitted to end 40px before the bar's right edge, which keeps it clear
            // of the close button.
            Text.draw(Text.small, Text.fit(Text.small, subtitle, bar.right() - 40 - sx), sx + 2,
                    Text.centerY(Text.small, bar.y, bar.h), 0xA39D88, 0);
        }
        // The 22px button is centred vertically, e.g. (34 - 22) / 2 = 6px from the bar top.
        Rect close = new Rect(bar.right() - 28, bar.y + (bar.h - 22) / 2, 22, 22);
        // A fixed id means every frame's close button shares one hover animation and one tooltip
        // slot.
        boolean closed = closeButton(ctx, close, 0x7FFF0001L);

        // Content starts 2px below the title seam and fills the rest of the 6px inset.
        Rect content = new Rect(inner.x, bar.bottom() + 2, inner.w, inner.bottom() - bar.bottom() - 2);
        return new Frame(content, bar, closed);
    }

    /** Soft drop shadow: 10 fading rings offset 3px down. */
    private static void shadow(Rect rect) {
        for (int i = 1; i <= 10; i++) {
            // Ring 1 gets alpha (int)(110 * (10/11)^2) = 90; ring 10 gets (int)(110 * (1/11)^2) =
            // 0. The outermost ring is fully transparent.
            float f = 1f - i / 11f;                            // inner rings strongest, fading out
            int a = (int) (110f * f * f);
            Gfx.roundRect(rect.x - i, rect.y - i + 3, rect.w + i * 2, rect.h + i * 2, i + 2, 0x000000, a);
        }
    }

    private static int[] bgCache;
    private static int bgW, bgH, bgVersion;

    /** Panel body: vertical gradient, darkened toward the edges, with stone noise. Cached per size and theme version. */
    private static void background(Rect rect) {
        int w = rect.w, h = rect.h;
        // Single-slot cache: only the last size and Theme.version are kept, so panels of two
        // different sizes drawn in turn rebuild the whole w*h buffer each time.
        if (bgCache == null || bgW != w || bgH != h || bgVersion != Theme.version) {
            bgCache = new int[w * h];
            bgW = w; bgH = h; bgVersion = Theme.version;
            for (int y = 0; y < h; y++) {
                // Row gradient weight runs from 0 on the top row to 256 on the bottom row;
                // Math.max keeps h == 1 from dividing by zero.
                int base = Gfx.blend(Theme.BG_TOP, Theme.BG_BOTTOM, y * 256 / Math.max(1, h - 1));
                for (int x = 0; x < w; x++) {
                    float cx = (x - w / 2f) / (w / 2f);
                    float cy = (y - h / 2f) / (h / 2f);
                    // Corners give 0.6 + 0.8 = 1.4, clamped to 1, so they darken by the full
                    // 70/256; the centre gets 0 and is not darkened.
                    float vign = Math.min(1f, (cx * cx * 0.6f) + (cy * cy * 0.8f));
                    int c = Gfx.blend(base, 0x000000, (int) (70 * vign));              // vignette
                    float n = Gfx.noise(x, y) * 5f + Gfx.noise(x / 3, y / 3) * 2.5f;   // stone grain
                    c = Gfx.shade(c, Math.round(n));
                    bgCache[y * w + x] = c;
                }
            }
        }
        // Blit clipped to the active clip rect of Rasterizer2D with a plain arraycopy overwrite.
        int x0 = Math.max(rect.x, Rasterizer2D.leftX);
        int x1 = Math.min(rect.x + w, Rasterizer2D.bottomX);
        int y0 = Math.max(rect.y, Rasterizer2D.topY);
        int y1 = Math.min(rect.y + h, Rasterizer2D.bottomY);
        // Only the horizontal span needs this check; an empty vertical span already skips the loop
        // below.
        if (x1 <= x0) return;
        for (int y = y0; y < y1; y++) {
            System.arraycopy(bgCache, (y - rect.y) * w + (x0 - rect.x),
                    Rasterizer2D.pixels, Rasterizer2D.width * y + x0,
                    x1 - x0);
        }
    }

    /** Panel border stack: shadow rule -> faceted gold bevels -> inner rules -> corner ornaments,
     *  plus a top gem brooch. */
    public static void border(Rect rect) {
        int x = rect.x, y = rect.y, w = rect.w, h = rect.h;
        // Each rule sits 1px further inside than the one before it, down to the inset of 5 at
        // which the frame's content begins.
        Gfx.rect(x, y, w, h, 0x040505, 256);                          // outer shadow rule
        bevel(x + 1, y + 1, w - 2, h - 2, Gfx.mix(0xC8A24A, 0xF2D98E, 0.35f), 0x7D6127);  // gold bevel light
        bevel(x + 2, y + 2, w - 4, h - 4, 0xC8A24A, Gfx.mix(0x7D6127, 0x3E3013, 0.5f));   // gold face -> shadow facet
        Gfx.rect(x + 3, y + 3, w - 6, h - 6, 0x3E3013, 256);
        Gfx.rect(x + 4, y + 4, w - 8, h - 8, 0x040505, 220);          // inner rule
        Gfx.rect(x + 5, y + 5, w - 10, h - 10, 0x7D6127, 150);
        corner(x, y, 1, 1);
        corner(x + w - 1, y, -1, 1);
        corner(x, y + h - 1, 1, -1);
        corner(x + w - 1, y + h - 1, -1, -1);
        float cx = x + w / 2f;
        Gfx.hlineFade((int) cx - 40, y + 2, 80, 0xF2D98E, 200);       // fading highlight under the top edge
        Icons.gem(cx, y + 3, 5f, Theme.EMERALD, 256);                 // brooch on the top edge
        Gfx.fillCircle(cx - 12f, y + 3, 1.6f, 0xF2D98E, 230);
        Gfx.fillCircle(cx + 12f, y + 3, 1.6f, 0xF2D98E, 230);
    }

    private static void bevel(int x, int y, int w, int h, int light, int dark) {
        Gfx.hline(x, y, w, light, 256);
        Gfx.vline(x, y, h, light, 256);
        Gfx.hline(x, y + h - 1, w, dark, 256);
        Gfx.vline(x + w - 1, y, h, dark, 256);
    }

    /** Dotted corner bracket that fades away from the corner, with a gold stud at the elbow. */
    private static void corner(int cx, int cy, int dx, int dy) {
        // The bracket elbow sits 9px in from the corner along both axes; dx and dy of ±1 mirror it
        // for each corner.
        int ix = cx + dx * 9, iy = cy + dy * 9;
        for (int i = 0; i < 14; i++) {
            // Alpha fades from 230 at the elbow to 48 at the 14th dot.
            int a = (230 - i * 14);
            Gfx.pixel(ix + dx * i, iy, 0xC8A24A, a);
            Gfx.pixel(ix, iy + dy * i, 0xC8A24A, a);
        }
        // bright corner elbow
        Gfx.pixel(ix + dx, iy + dy, 0xF2D98E, 200);
        Gfx.pixel(ix + dx * 16, iy, 0x7D6127, 160);
        Gfx.pixel(ix, iy + dy * 16, 0x7D6127, 160);
        // Using min() makes the 7x7 stud always extend inward from the corner, whatever the sign
        // of dx and dy.
        Gfx.fillRect(Math.min(cx, cx + dx * 6), Math.min(cy, cy + dy * 6), 7, 7, 0x3E3013, 256);
        Gfx.rect(Math.min(cx, cx + dx * 6), Math.min(cy, cy + dy * 6), 7, 7, 0x7D6127, 256);
        Icons.gem(cx + dx * 3 + 0.5f, cy + dy * 3 + 0.5f, 2.6f, 0xF2D98E, 256);
    }

    // ---------------------------------------------------------------- buttons

    public static boolean closeButton(UiContext ctx, Rect r, long id) {
        boolean hover = ctx.hover(r);
        float h = ctx.anim(id, hover);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, 0x040505, 256);     // flat bezel, no glow
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2,
                Gfx.mix(0x26302A, 0x5A1F1A, h), Gfx.mix(0x141A17, 0x3A1310, h), 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2, Gfx.mix(0x7D6127, 0xE2443A, h), 256);
        // Compact, chunky cross.
        Icons.cross(r.cx() + 0.5f, r.cy() + 0.5f, 3.6f, 1.6f, Gfx.mix(0xF2D98E, 0xFFFFFF, h), 256);
        if (hover) ctx.tooltip(r, id, "Close (Esc)");
        // The tooltip shows only while hovering; the click result comes from the context.
        return ctx.clicked(r);
    }

    public static boolean button(UiContext ctx, Rect r, long id, String label, ButtonStyle style, boolean enabled) {
        // When disabled, hover stays false, so the hover animation falls back to 0, no glow is
        // drawn and clicks are ignored.
        boolean hover = enabled && ctx.hover(r);
        // A press counts only if the button was first pressed inside r and the cursor is still
        // over it; dragging in from outside does not show it pressed.
        boolean down = hover && ctx.mouseDown && r.contains(ctx.pressX, ctx.pressY);
        float h = ctx.anim(id, hover);

        int top, bot, edge, txt;
        RSFont font = Text.bold;
        switch (style) {
            case PRIMARY -> {
                // Gold face with a dark edge and dark text.
                top = Gfx.mix(0xE0BF68, 0xF3D684, h); bot = Gfx.mix(0x9B7A2C, 0xB48F36, h);
                edge = 0x2A1F08; txt = 0x221A08;
            }
            case DANGER -> {
                top = Gfx.mix(0xC9493D, 0xE05A4C, h); bot = Gfx.mix(0x7A2119, 0x922A20, h);
                edge = 0x220806; txt = 0xFFF3E6;
            }
            case GHOST -> {
                top = Gfx.mix(Theme.BG_TOP, Theme.CARD_HOVER, h); bot = top;
                edge = Gfx.mix(Theme.BG_TOP, 0x7D6127, h);
                txt = Gfx.mix(0xA39D88, 0xF2D98E, h);
                font = Text.regular;
            }
            default -> {                       // SECONDARY
                top = Gfx.mix(0x27332C, 0x2F3E35, h); bot = Gfx.mix(0x161D19, 0x1B241F, h);
                edge = 0x040505; txt = Gfx.mix(0xF2D98E, 0xFFF2C8, h);
                font = Text.regular;
            }
        }
        if (!enabled) { top = Gfx.blend(Gfx.grey(top), Theme.BG_BOTTOM, 120); bot = Gfx.blend(Gfx.grey(bot), Theme.BG_BOTTOM, 120); txt = 0x6E6B5D; }
        // Swapping top and bottom turns the bevel upside down, which makes the button look pushed
        // in.
        if (down) { int t = top; top = Gfx.shade(bot, -10); bot = t; }   // pressed = inverted bevel

        // Glow under the button (gold, red for danger) — the clickable tell.
        if (style != ButtonStyle.GHOST && enabled && h > 0f)
            Gfx.glow(r.x, r.y, r.w, r.h, 4, style == ButtonStyle.DANGER ? 0xE2443A : 0xC8A24A,
                    (int) (70 * h), 4);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, edge, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, top, bot, 256);
        if (style == ButtonStyle.SECONDARY)     // dim gold rim, brighter on hover
            Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, Gfx.mix(0x7D6127, 0xC8A24A, h), enabled ? 256 : 90);
        else if (style != ButtonStyle.GHOST)    // tactile lip above the face (primary/danger)
            Gfx.hline(r.x + 3, r.y + 1, r.w - 6, 0xFFFFFF, enabled ? 90 : 30);
        else
            Gfx.roundRect(r.x, r.y, r.w, r.h, 4, edge, (int) (256 * h));

        int shadow = style == ButtonStyle.PRIMARY ? -1 : 0;
        int ty = Text.centerY(font, r.y, r.h) + (down ? 1 : 0);
        // A lighter copy is drawn 1px lower first, so the main label on top reads as inlaid.
        if (style == ButtonStyle.PRIMARY && enabled)   // bright inner inset: the face reads inlaid
            Text.center(font, label, r.cx(), ty + 1, 0xF7E3A4, -1, 110);
        Text.center(font, label, r.cx(), ty, txt, shadow);
        return enabled && ctx.clicked(r);
    }

    // ----------------------------------------------------------- list / tabs

    /**
     * Vertical tab row with icon or glyph, label and optional count. Returns whether it was clicked.
     * Selected tab gets the emerald rail + tinted body.
     */
    public static boolean tab(UiContext ctx, Rect r, long id, int icon, Glyph glyph, String label,
                              String badge, boolean selected) {
        boolean hover = ctx.hover(r);
        float h = ctx.anim(id, hover);
        // The id is XORed with a constant so the selection animation state is stored apart from
        // the hover state under the same id.
        float s = ctx.anim(0x5E1EC7L ^ id, selected, 180);
        if (s > 0f) {
            Gfx.gradientH(r.x, r.y, r.w, r.h, Theme.CARD_SELECTED, Theme.BG_TOP, (int) (230 * s));
            Gfx.hline(r.x, r.y, r.w, Theme.EMERALD, (int) (40 * s));
            Gfx.hline(r.x, r.bottom() - 1, r.w, 0x000000, (int) (120 * s));
            // Slime rail with a soft glow beside it, breathing with the pulse.
            float breathe = 0.6f + ctx.pulse() * 0.4f;
            Gfx.fillRect(r.x, r.y + 3, 3, r.h - 6, Theme.EMERALD, (int) (256 * s));
            Gfx.fillRect(r.x + 3, r.y + 3, 2, r.h - 6, Theme.EMERALD_LIGHT, (int) (70 * s * breathe));
            Gfx.fillRect(r.x + 5, r.y + 4, 3, r.h - 8, Theme.EMERALD, (int) (30 * s * breathe));
        }
        // Hover fill is skipped on the selected tab so it does not wash out the selected tint.
        if (h > 0f && !selected)
            Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, Theme.CARD_HOVER, (int) (170 * h));

        int ix = r.x + 18;
        int iy = r.cy();
        // A positive item icon wins over the glyph; with neither, the icon slot stays empty.
        if (icon > 0) Icons.drawItemFit(icon, ix, iy, 22, Icons.Style.NORMAL, 256);
        else if (glyph != null) glyph.draw(ix, iy, selected ? 0xF2D98E : Gfx.mix(0xC8A24A, 0xF2D98E, h), 256);

        int lx = r.x + 34;
        int textCol = selected ? 0xF2D98E : Gfx.mix(0xEC_E4CF, 0xFF_FFFF, h);
        int badgeW = badge != null ? Text.width(Text.small, badge) + 6 : 0;
        // The label starts 34px in and ends 2px before the badge column, so it is fitted to r.w -
        // 36 minus the badge width.
        Text.draw(Text.regular, Text.fit(Text.regular, label, r.w - 36 - badgeW), lx, Text.centerY(Text.regular, r.y, r.h), textCol, 0);
        if (badge != null) {
            Text.right(Text.small, badge, r.right() - 6, Text.centerY(Text.small, r.y, r.h), selected ? Theme.EMERALD_LIGHT : 0x6E6B5D, 0);
        }
        return ctx.clicked(r);
    }

    // ----------------------------------------------------------------- badges

    /** Width of a badge pill for the given text, with or without a leading glyph. */
    public static int badgeWidth(String text, boolean withGlyph) {
        // Must stay in step with the width arithmetic in badge(); layouts use this to place pills
        // before drawing them.
        return Text.width(Text.small, text) + 10 + (withGlyph ? 11 : 0);
    }

    /** Rounded pill with optional leading mini-glyph. Returns the pill width. */
    public static int badge(int x, int y, String text, int color, Glyph glyph) {
        int tw = Text.width(Text.small, text);
        int glyphW = glyph != null ? 11 : 0;
        int w = tw + 10 + glyphW;
        int h = 14;
        // 3D chip: glass fill + rim + top specular
        Gfx.fillRoundRect(x, y, w, h, h / 2, Gfx.blend(color, 0x000000, 170), 235);
        Gfx.roundRect(x, y, w, h, h / 2, color, 210);
        Gfx.hline(x + 5, y + 1, w - 10, 0xFFFFFF, 18);
        int tx = x + 5;
        if (glyph != null) { glyph.draw(x + 9, y + h / 2, color, 256); tx += glyphW; }
        Text.draw(Text.small, text, tx, Text.centerY(Text.small, y, h),
                Gfx.mix(color, 0xFF_FFFF, 0.35f), 0);
        return w;
    }

    /** Wilderness danger badge: green “Safe” or a danger-coloured “Wild N” with skull. */
    public static int dangerBadge(int x, int y, int wild) {
        // Any level of 0 or below is shown as Safe.
        if (wild <= 0) return badge(x, y, "Safe", 0x2FBF71, null);
        return badge(x, y, "Wild " + wild, Theme.dangerColor(wild), SKULL);
    }

    // --------------------------------------------------------------- progress

    /**
     * Progress bar with gradient fill, moving sheen, and centred label.
     * {@code value} is clamped to 0..1.
     */
    public static void progressBar(UiContext ctx, Rect r, float value, String label) {
        float v = Math.max(0f, Math.min(1f, value));
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
        Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, 0x090C0B, 256);
        Gfx.innerShadow(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 60);
        // Fill width covers the area inside the 2px bezel, e.g. r.w = 104 and v = 0.5 give 50.
        int fw = Math.round((r.w - 4) * v);
        if (fw > 0) {
            Gfx.gradientRoundRect(r.x + 2, r.y + 2, fw, r.h - 4, 2, Theme.EMERALD_LIGHT, Theme.EMERALD_DARK, 256);
            Gfx.hline(r.x + 3, r.y + 2, Math.max(0, fw - 2), 0xFFFFFF, 70);     // top sheen
            // moving sheen highlight
            int sx = (int) ((ctx.now / 12) % (fw + 40)) - 20;
            for (int i = 0; i < 16; i++) {
                int xx = r.x + 2 + sx + i;
                if (xx < r.x + 2 || xx >= r.x + 2 + fw) continue;
                // Band alpha follows a half sine: 0 at both ends and about 28 in the middle.
                int a = (int) (28 * Math.sin(i / 15.0 * Math.PI));
                Gfx.vline(xx, r.y + 2, r.h - 4, 0xFFFFFF, a);
            }
        }
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, Theme.WELL_EDGE, 200);
        if (label != null)
            Text.center(Text.small, label, r.cx(), Text.centerY(Text.small, r.y, r.h), 0xECE4CF, 0);
    }

    // -------------------------------------------------------------- separator

    public static void separator(int x, int y, int w) {
        Gfx.hlineFade(x, y, w, 0x7D6127, 230);
        Gfx.hlineFade(x, y + 1, w, 0x000000, 120);
        Icons.gem(x + w / 2f, y + 0.5f, 2.5f, 0xC8A24A, 256);
    }

    // ------------------------------------------------------------ inset well

    /** Recessed container: dark fill, inner shadow and rim, for dropzones/previews/lists. */
    public static void well(Rect r) {
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, 0x090C0B, 200);
        Gfx.innerShadow(r.x, r.y, r.w, r.h, 50);
        Gfx.roundRect(r.x, r.y, r.w, r.h, 3, Theme.WELL_EDGE, 220);
        Gfx.hline(r.x + 2, r.bottom(), r.w - 4, 0xFFFFFF, 10);
    }

    // ------------------------------------------------------------ empty state

    public static void emptyState(Rect r, Glyph glyph, String title, String sub) {
        int cx = r.cx();
        int y = r.cy() - 18;
        if (glyph != null) {
            Gfx.fillCircle(cx, y - 6, 18f, Theme.CARD, 200);
            Gfx.ring(cx, y - 6, 18f, 1.2f, 0x7D6127, 200);
            glyph.draw(cx, y - 6, 0xC8A24A, 256);
        }
        Text.center(Text.bold, title, cx, y + 20, 0xECE4CF, 0);
        if (sub != null) {
            // Wrapping width never drops below 60px, and at most three lines are drawn.
            List<String> lines = Text.wrap(Text.small, sub, Math.max(60, r.w - 40));
            for (int i = 0; i < lines.size() && i < 3; i++)
                Text.center(Text.small, lines.get(i), cx, y + 38 + i * 12, 0xA39D88, 0);
        }
    }

    // ---------------------------------------------------------------- tooltip

    /** Floating tooltip box near the cursor, kept inside {@code bounds}. */
    public static void tooltipBox(Rect bounds, int mx, int my, String text) {
        int w = Text.width(Text.small, text) + 12;
        int h = 18;
        int x = mx + 12;
        int y = my + 16;
        // The box flips to the other side of the cursor when it would cross the right or bottom
        // edge. After that, only the left and top edges are clamped.
        if (x + w > bounds.right() - 2) x = mx - w - 6;
        if (y + h > bounds.bottom() - 2) y = my - h - 6;
        x = Math.max(bounds.x + 2, x);
        y = Math.max(bounds.y + 2, y);
        Gfx.fillRoundRect(x + 1, y + 2, w, h, 3, 0x000000, 90);
        Gfx.fillRoundRect(x, y, w, h, 3, 0x0B0F0D, 245);
        Gfx.roundRect(x, y, w, h, 3, 0x7D6127, 256);
        Text.draw(Text.small, text, x + 6, Text.centerY(Text.small, y, h), 0xECE4CF, 0);
    }

    // ----------------------------------------------------------------- toasts

    public static void toastBox(int cx, int y, String text, int kind, int alpha) {
        // Kind 1 is emerald, 2 orange, 3 red, and any other value gold.
        int accent = kind == 1 ? Theme.EMERALD : kind == 2 ? 0xEC8A2C : kind == 3 ? 0xE2443A : 0xC8A24A;
        int tw = Text.width(Text.regular, text) + 40;
        int h = 26;
        int x = cx - tw / 2;
        // Part alphas are scaled by the overall alpha, e.g. alpha 128 gives a shadow of 128 * 100
        // >> 8 = 50.
        Gfx.fillRoundRect(x + 1, y + 3, tw, h, 6, 0x000000, alpha * 100 >> 8);      // drop shadow
        Gfx.fillRoundRect(x, y, tw, h, 6, 0x040505, alpha);
        Gfx.gradientRoundRect(x + 1, y + 1, tw - 2, h - 2, 5, 0x1D2622, 0x0F1311, alpha * 245 >> 8);
        Gfx.roundRect(x + 1, y + 1, tw - 2, h - 2, 5, accent, alpha * 200 >> 8);
        Gfx.fillCircle(x + 14, y + h / 2f, 4f, accent, alpha);                       // kind dot
        Gfx.fillCircle(x + 13, y + h / 2f - 1f, 1.5f, 0xFFFFFF, alpha * 120 >> 8);   // dot specular
        Text.draw(Text.regular, text, x + 26, Text.centerY(Text.regular, y, h), 0xECE4CF, 0, alpha);
    }

    public enum ButtonStyle { PRIMARY, SECONDARY, DANGER, GHOST }

    /**
     * Immutable result of frame(): content is the area below the title seam, and closeClicked
     * reports this pass's close press.
     */
    public static final class Frame {
        public final Rect content;
        public final Rect titleBar;
        public final boolean closeClicked;
        Frame(Rect content, Rect titleBar, boolean closeClicked) {
            this.content = content; this.titleBar = titleBar; this.closeClicked = closeClicked;
        }
    }
}
