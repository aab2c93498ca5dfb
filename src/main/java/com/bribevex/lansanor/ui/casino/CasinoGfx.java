/*
 * Paints casino table art: felt tables, playing cards, dice, a pentagon die with a label, flowers
 * with soil, chips, banners, status pills, a countdown ring and small glyphs. Almost everything is
 * composed from Gfx primitives, with every offset taken as a fraction of a size argument so the
 * same art scales. The felt and the large display text also write to Rasterizer2D's pixel buffer
 * and clip bounds directly. Two static caches carry state between calls: one felt background keyed
 * by width and height, and an access-ordered map of coverage masks keyed by text. Higher painters
 * reuse lower ones: table calls felt, card calls suit, pips, cardBack and the face emblems,
 * gameIcon reuses card, die, percentile and flower, and banner and percentile draw titles through
 * bigText.
 */
package com.bribevex.lansanor.ui.casino;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.graphics.RSFont;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Casino-specific vector art, built from {@link Gfx} primitives.
 * <p>
 * The felt table, playing cards with corner indices and pip layouts, dice,
 * the 55 percentile die, chips, card backs, soil, blooming flowers and the
 * animated <em>spray-on banners</em>.
 */
public final class CasinoGfx {

    /**
     * Holds only static painters and palette constants, so no instances are made.
     */
    private CasinoGfx() {
    }

    // -------------------------------------------------------------------
    // palette
    // -------------------------------------------------------------------
    public static final int FELT = 0x0F5B3D;
    /**
     * Darker and lighter felt tones are the ends of the cloth gradient that felt() builds around
     * FELT.
     */
    public static final int FELT_DARK = 0x062B1C;
    public static final int FELT_LIGHT = 0x1F8A5A;
    public static final int RAIL = 0x3B2013;
    public static final int RAIL_DARK = 0x1C0E07;
    public static final int RAIL_LIGHT = 0x7A4426;

    /**
     * The crimson tones are shared by the card back, the die pips and the crown's centre jewel.
     */
    public static final int CRIMSON = 0xB3263A;
    public static final int CRIMSON_DARK = 0x5A0E1B;
    public static final int CRIMSON_LIGHT = 0xE35A6D;
    public static final int IVORY = 0xF8F3E7;
    public static final int IVORY_SHADE = 0xE0D6BF;
    public static final int INK = 0x17171C;

    public static final int WIN = 0x52E08E;
    public static final int LOSS = 0xFF5F57;
    public static final int PUSH = 0xF2C94C;
    public static final int NIGHT = 0x0A0F0C;

    public static final int CHIP_RED = 0xC8283C;
    public static final int CHIP_BLUE = 0x2C6FD6;
    public static final int CHIP_BLACK = 0x2A2A33;
    public static final int CHIP_PURPLE = 0x7D40C8;

    /**
     * Per-game accents: accent() picks one from a game number, and ACCENT_55 is also the colour of
     * the crown's side jewels.
     */
    public static final int ACCENT_55 = 0x4F8DF0;
    public static final int ACCENT_BJ = 0x2FBF71;
    public static final int ACCENT_DICE = 0xE9A93A;
    public static final int ACCENT_FP = 0xE2588F;

    /**
     * Accent colour for each game.
     */
    public static int accent(int game) {
        // Games 1, 2 and 3 map to their own accents, and every other value, including 0 and
        // negatives, falls through to the dice accent. gameIcon uses the same numbering.
        switch (game) {
            case 1:
                return ACCENT_55;
            case 2:
                return ACCENT_BJ;
            case 3:
                return ACCENT_FP;
            default:
                return ACCENT_DICE;
        }
    }

    // -------------------------------------------------------------------
    // the green baize table
    // -------------------------------------------------------------------

    /**
     * Paint a wooden rail + textured felt inside {@code r} and return the felt
     * area for the caller to draw the game on.
     */
    public static Rect table(Rect r) {
        // The rail thickness is a 28th of the shorter side, clamped to 5..9 pixels. For a 280x200
        // table, 200 / 28 = 7 gives a 7-pixel rail. A 100-pixel side gives 3, raised to 5, and a
        // 400-pixel side gives 14, capped at 9.
        final int rail = Math.max(5, Math.min(9, Math.min(r.w, r.h) / 28));

        // outer drop shadow
        Gfx.fillRoundRect(r.x, r.y + 2, r.w, r.h, 12, 0x000000, 110);
        // wooden rail
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 12, RAIL_DARK, 256);
        // The gradient is inset by one pixel with radius 11, so the dark fill beneath shows as a
        // one-pixel outline around the rail.
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 11,
                RAIL_LIGHT, RAIL, 256);
        // wood grain
        for (int i = 0; i < 6; i++) {
            // The six grain lines are spread over the rail's top band by integer division. With
            // rail 7 the offsets are 5*i/6, giving 0, 0, 1, 2, 3 and 4, so two lines overlap at
            // the top.
            int yy = r.y + 2 + Math.max(1, rail - 2) * i / 6;
            Gfx.hline(r.x + 10, yy, r.w - 20, RAIL_DARK, 40);
        }
        // inner bevel
        Rect felt = r.inset(rail);
        // The bevel outline sits one pixel outside the felt rect, on the rail itself, so the felt
        // copy that follows does not cover it.
        Gfx.roundRect(felt.x - 1, felt.y - 1, felt.w + 2, felt.h + 2, 8,
                0x7D6127, 220);

        // The felt must come after the bevel and before the inner shadow. felt() overwrites pixels
        // without blending, so anything drawn under it inside the rounded area would vanish.
        felt(felt);
        // inner shadow from the rail onto the cloth
        Gfx.roundRect(felt.x, felt.y, felt.w, felt.h, 7, 0x000000, 90);
        // top glint on the rail
        Gfx.hline(r.x + 12, r.y + 1, r.w - 24, 0xFFFFFF, 40);
        // Callers draw the game inside this inset rect, which is smaller than r by the rail width
        // on every side.
        return felt;
    }

    // cache of the (constant) felt background per felt size
    private static int[] feltCache;
    /**
     * The cached width and height form the only cache key. Two tables of the same size share one
     * buffer wherever they sit, and any size change rebuilds it.
     */
    private static int feltW;
    private static int feltH;

    /**
     * The cloth: a vignetted radial gradient with subtle luminance noise and a
     * faint diamond weave, rendered into the software pixel buffer directly.
     */
    public static void felt(Rect r) {
        // Empty or negative sizes return before the cache is touched, so the buffer is never
        // allocated with a zero or negative length.
        if (r.w <= 0 || r.h <= 0) {
            return;
        }
        // The per-pixel gradient, noise and weave are built once per size. Later calls only copy
        // rows out of the buffer.
        if (feltCache == null || feltW != r.w || feltH != r.h) {
            feltW = r.w;
            feltH = r.h;
            feltCache = new int[r.w * r.h];
            float cx = r.w / 2f;
            // The bright spot sits slightly toward the top.
            float cy = r.h * 0.42f;
            // maxD is the distance from the bright spot to a bottom corner. Because the spot sits
            // above the middle, that corner is the farthest point, so the normalised distance d
            // stays within about 0..1.
            float maxD = (float) Math.sqrt(cx * cx + (r.h - cy) * (r.h - cy));
            for (int y = 0; y < r.h; y++) {
                for (int x = 0; x < r.w; x++) {
                    // d is each pixel's distance from the bright spot, divided by maxD.
                    float d = (float) Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy)) / maxD;
                    // The first mix reaches plain FELT at d = 0.8, since 0.8 * 1.25 = 1.
                    int c = Gfx.mix(FELT_LIGHT, FELT, Math.min(1f, d * 1.25f));
                    // The second mix darkens only beyond d = 0.55. At d = 1 it blends (1 - 0.55) *
                    // 1.6 = 0.72 of the way to FELT_DARK, which gives the vignette.
                    c = Gfx.mix(c, FELT_DARK, Math.max(0f, d - 0.55f) * 1.6f);
                    // fine cloth weave + noise
                    float n = Gfx.noise(x, y) * 4f + (((x + y) & 3) == 0 ? 2f : 0f);
                    // Every fourth diagonal (x + y) is brightened by 2 and every fourth
                    // anti-diagonal (x - y) darkened by 1.5. The two crossing sets of lines form
                    // the diamond weave.
                    n -= ((x - y) & 3) == 0 ? 1.5f : 0f;
                    // The noise and weave total is rounded to a whole shade step before Gfx.shade
                    // applies it.
                    feltCache[y * r.w + x] = Gfx.shade(c, Math.round(n));
                }
            }
        }

        // blit through the current clip + a rounded-corner mask
        int l = Math.max(r.x, Rasterizer2D.leftX);
        // Rasterizer2D.bottomX serves as the exclusive right clip edge here, matching how blit()
        // checks columns further down.
        int rr = Math.min(r.x + r.w, Rasterizer2D.bottomX);
        int t = Math.max(r.y, Rasterizer2D.topY);
        int b = Math.min(r.y + r.h, Rasterizer2D.bottomY);
        // An empty horizontal span returns early. An empty vertical span needs no check because
        // the row loop simply does not run.
        if (rr <= l) {
            return;
        }
        // The corner radius is fixed at 7 whatever the felt size, matching the radius-7 shadow
        // that table() draws over it.
        final int rad = 7;
        for (int y = t; y < b; y++) {
            int ly = y - r.y;
            int inset = 0;
            // Only the top and bottom seven rows are shortened, and each row loses the same number
            // of pixels at both ends.
            if (ly < rad || ly >= r.h - rad) {
                int dy = ly < rad ? rad - ly : ly - (r.h - rad - 1);
                // The inset is the radius minus the circle's half-width at that row. Top row: ly =
                // 0 gives dy = 7 and sqrt(0) = 0, so the inset is 7. At ly = 3, dy = 4 and
                // sqrt(33) truncates to 5, so the inset is 2. At ly = 6 it is 1. The bottom rows
                // mirror this.
                inset = rad - (int) Math.sqrt(Math.max(0, rad * rad - dy * dy));
            }
            // The span is the rounded-row span intersected with the clip, so a partly clipped felt
            // still copies only visible pixels.
            int from = Math.max(l, r.x + inset);
            int to = Math.min(rr, r.x + r.w - inset);
            if (to <= from) {
                continue;
            }
            // Each row is a direct array copy that replaces the destination pixels and ignores
            // alpha. The source offset uses the felt-local row ly and column (from - r.x), so
            // clipping on the left or top still reads the matching cache pixels.
            System.arraycopy(feltCache, ly * r.w + (from - r.x),
                    Rasterizer2D.pixels, y * Rasterizer2D.width + from, to - from);
        }
    }

    /** The thin painted playing-line across the felt. */
    public static void feltLine(Rect r, int alpha) {
        // The radius is capped at half the height, so a short rect draws as a pill and a tall one
        // keeps 40-pixel corners.
        Gfx.roundRect(r.x, r.y, r.w, r.h, Math.min(r.h / 2, 40), 0xC8A24A, alpha);
    }

    // -------------------------------------------------------------------
    // suits
    // -------------------------------------------------------------------

    public static final int SPADE = 0;
    /**
     * Suit codes run 0..3 so that suit() can reduce any int with & 3.
     */
    public static final int HEART = 1;
    public static final int DIAMOND = 2;
    public static final int CLUB = 3;

    /**
     * Red suits use their own red for ink, distinct from the CRIMSON tones used by the card back.
     */
    public static final int CARD_RED = 0xC8283A;

    /**
     * Only hearts and diamonds count as red. Every other value, including out-of-range codes,
     * draws in the dark INK.
     */
    public static boolean red(int suit) {
        return suit == HEART || suit == DIAMOND;
    }

    /**
     * A suit symbol centred at {@code (cx,cy)}, about {@code s} pixels tall.
     *
     * @param suit 0 spade,1 heart,2 diamond,3 club
     */
    public static void suit(int suit, float cx, float cy, float s, int color, int alpha) {
        // Masking with & 3 maps any int, negatives included, onto the four suits, so the default
        // branch only repeats the spade.
        switch (suit & 3) {
            case HEART:
                // A heart is two lobes above a downward triangle whose apex sits at cy + s.
                Gfx.fillCircle(cx - s * 0.48f, cy - s * 0.28f, s * 0.53f, color, alpha);
                Gfx.fillCircle(cx + s * 0.48f, cy - s * 0.28f, s * 0.53f, color, alpha);
                Gfx.fillPolygon(new float[]{cx - s * 1.0f, cx + s * 1.0f, cx},
                        new float[]{cy - s * 0.12f, cy - s * 0.12f, cy + s * 1.0f}, color, alpha);
                break;
            case DIAMOND:
                // The diamond's width is 0.74 s, narrower than its 1.02 s height.
                Gfx.diamond(cx, cy, s * 0.74f, s * 1.02f, color, alpha);
                break;
            case CLUB:
                // A club is three lobes: the top one above centre and two below to each side. A
                // centre disc joins them, and a narrow triangle reaches down to cy + s as the
                // stem.
                Gfx.fillCircle(cx, cy - s * 0.48f, s * 0.44f, color, alpha);
                Gfx.fillCircle(cx - s * 0.50f, cy + s * 0.12f, s * 0.44f, color, alpha);
                Gfx.fillCircle(cx + s * 0.50f, cy + s * 0.12f, s * 0.44f, color, alpha);
                Gfx.fillCircle(cx, cy, s * 0.30f, color, alpha);
                Gfx.fillPolygon(new float[]{cx, cx - s * 0.38f, cx + s * 0.38f},
                        new float[]{cy, cy + s * 1.0f, cy + s * 1.0f}, color, alpha);
                break;
            case SPADE:
            default:
                // The spade reuses the heart's idea inverted. Two lobes sit below the point of an
                // upward triangle, and a separate narrow triangle below forms the stem.
                Gfx.fillCircle(cx - s * 0.48f, cy + s * 0.20f, s * 0.50f, color, alpha);
                Gfx.fillCircle(cx + s * 0.48f, cy + s * 0.20f, s * 0.50f, color, alpha);
                Gfx.fillPolygon(new float[]{cx - s * 0.97f, cx + s * 0.97f, cx},
                        new float[]{cy + s * 0.28f, cy + s * 0.28f, cy - s * 1.0f}, color, alpha);
                Gfx.fillPolygon(new float[]{cx, cx - s * 0.36f, cx + s * 0.36f},
                        new float[]{cy + s * 0.20f, cy + s * 1.0f, cy + s * 1.0f}, color, alpha);
                break;
        }
    }

    /**
     * A deterministic pseudo-random suit for a {@code (seat, index, rank)}
     * triple, so every repaint shows the same face.
     */
    public static int suitFor(int seat, int index, int rank) {
        // Weighting seat, index and rank by 7, 3 and 5, then keeping the low two bits, gives a
        // fixed suit for each triple. For example seat 1, index 0, rank 2 gives 7 + 0 + 10 = 17,
        // and 17 & 3 = 1, a heart.
        return ((seat * 7) + index * 3 + rank * 5) & 3;
    }

    // -------------------------------------------------------------------
    // cards
    // -------------------------------------------------------------------

    /**
     * Draw a playing card, top-left anchored at {@code x,y}, size
     * {@code w x h}.
     *
     * @param rank card rank (0..12 ascending, 254 = face down)
     * @param suit 0..3
     */
    public static void card(int x, int y, int w, int h, int rank, int suit, boolean faceUp, int alpha) {
        // The corner radius grows with width, at an eighth of w with a 3-pixel floor. cardBack
        // uses the same formula so both faces share an outline.
        final int rad = Math.max(3, w / 8);
        // drop shadow
        Gfx.fillRoundRect(x + 1, y + 2, w, h, rad, 0x000000, alpha * 90 >> 8);
        // Two offset shadows at decreasing strength, scaled by the card's own alpha, give a soft
        // drop shadow. Both are drawn before the face-down check, so backs get them too.
        Gfx.fillRoundRect(x + 2, y + 4, w, h, rad + 1, 0x000000, alpha * 40 >> 8);

        // The value 254 forces a back even when faceUp is true.
        if (!faceUp || rank == 254) {
            cardBack(x, y, w, h, alpha);
            return;
        }

        // face
        Gfx.fillRoundRect(x, y, w, h, rad, 0x8A826E, alpha);
        // Like the rail, the face gradient is inset one pixel inside a darker fill, which leaves a
        // thin edge line.
        Gfx.gradientRoundRect(x + 1, y + 1, w - 2, h - 2, rad - 1, IVORY, IVORY_SHADE, alpha);
        // The white top highlight starts and ends one radius in, so it stays clear of the rounded
        // corners.
        Gfx.hline(x + rad, y + 1, w - rad * 2, 0xFFFFFF, alpha * 160 >> 8);

        // The rank text and suit symbols share one ink colour, chosen by suit colour.
        int ink = red(suit) ? CARD_RED : INK;
        // The rank is clamped to 0..12 only for the label lookup. The artwork branch below still
        // tests the raw rank.
        String r = CasinoData.RANKS[Math.max(0, Math.min(12, rank))];
        // Cards 40 or more pixels wide use the bold font for the index, and narrower cards use the
        // small font.
        RSFont f = w >= 40 ? Text.bold : Text.small;
        // The index margin scales with the card, at a twelfth of the width and a 22nd of the
        // height, floored at 3 and 2 pixels. A 52-pixel-wide card gets a 4-pixel side margin.
        int ix = x + Math.max(3, w / 12);
        int iy = y + Math.max(2, h / 22);
        Text.draw(f, r, ix, iy, ink, -1, alpha);
        // The index suit size is a 13th of the width, never below 2.6. A 52-wide card draws it at
        // 4 pixels.
        float ss = Math.max(2.6f, w / 13f);
        // The small suit is centred under the rank label, one line height plus its own size below
        // the label's top.
        suit(suit, ix + Text.width(f, r) / 2f, iy + Text.lineHeight(f) + ss + 1, ss, ink, alpha);

        // mirrored index
        int bw = Text.width(f, r);
        // The bottom-right index is not rotated. The suit is placed above the label and both are
        // right-aligned to the same margin, so the corner mirrors the top-left by position only.
        suit(suit, x + w - Math.max(3, w / 12) - bw / 2f,
                y + h - Math.max(3, h / 22) - Text.lineHeight(f) - ss - 1, ss, ink, alpha);
        // The mirrored margin uses a floor of 3 on the vertical axis, where the top-left index
        // uses 2.
        Text.draw(f, r, x + w - Math.max(3, w / 12) - bw,
                y + h - Math.max(3, h / 22) - Text.lineHeight(f) + 1, ink, -1, alpha);

        // The centre art is laid out around the card's geometric centre.
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        // Ranks from 10 up get a framed panel covering half the width and 52% of the height,
        // tinted by suit colour. Rank 12 draws the gold crown, 11 the tiara and every other value
        // the blade, including ranks above 12 that are not 254.
        if (rank >= 10) {
            int pw = Math.round(w * 0.50f);
            int ph = Math.round(h * 0.52f);
            int px = Math.round(cx - pw / 2f);
            int py = Math.round(cy - ph / 2f);
            Gfx.fillRoundRect(px, py, pw, ph, 3, red(suit) ? 0xF6E3E0 : 0xE4E8EE, alpha);
            Gfx.roundRect(px, py, pw, ph, 3, 0x7D6127, alpha);
            Gfx.roundRect(px + 2, py + 2, pw - 4, ph - 4, 2, 0xC8A24A, alpha * 150 >> 8);
            // The emblem size is a third of the panel's shorter side.
            float s = Math.min(pw, ph) * 0.34f;
            if (rank == 12) {
                crown(cx, cy, s, 0xC8A24A, alpha);
            } else if (rank == 11) {
                tiara(cx, cy, s, ink, alpha);
            } else {
                blade(cx, cy, s, ink, alpha);
            }
        } else if (rank == 0) {
            // Rank 0 gets one large suit symbol sized at 24% of the card's shorter side instead of
            // pips.
            suit(suit, cx, cy, Math.min(w, h) * 0.24f, ink, alpha);
        } else {
            // Ranks 1..9 draw rank + 1 pips, so rank 1 shows 2 pips and rank 9 shows 10.
            pips(rank + 1, suit, x, y, w, h, ink, alpha);
        }
    }

    /** Pip layouts 2..10 in classic playing-card positions. */
    private static void pips(int count, int suit, int x, int y, int w, int h, int ink, int alpha) {
        // Pips sit on a grid of three columns, at 34%, 50% and 66% of the width, between rows at
        // 27% and 73% of the height. mid, q1 and q2 split that span in halves and thirds.
        float l = x + w * 0.34f;
        float m = x + w * 0.50f;
        float r = x + w * 0.66f;
        float t = y + h * 0.27f;
        float b = y + h * 0.73f;
        // Pips are drawn at an 11th of the card width, with a 2.2-pixel floor, slightly larger
        // than the corner index suits.
        float s = Math.max(2.2f, w / 11f);
        float mid = (t + b) / 2f;
        float q1 = t + (b - t) / 3f;
        float q2 = t + (b - t) * 2f / 3f;
        float[][] at;
        switch (count) {
            case 2:
                at = new float[][]{{m, t}, {m, b}};
                break;
            case 3:
                at = new float[][]{{m, t}, {m, mid}, {m, b}};
                break;
            case 4:
                at = new float[][]{{l, t}, {r, t}, {l, b}, {r, b}};
                break;
            case 5:
                at = new float[][]{{l, t}, {r, t}, {m, mid}, {l, b}, {r, b}};
                break;
            case 6:
                at = new float[][]{{l, t}, {r, t}, {l, mid}, {r, mid}, {l, b}, {r, b}};
                break;
            case 7:
                // Seven adds one centre pip halfway between the top row and the middle row to the
                // six layout. Eight also mirrors it below the middle.
                at = new float[][]{{l, t}, {r, t}, {m, (t + mid) / 2f}, {l, mid}, {r, mid}, {l, b}, {r, b}};
                break;
            case 8:
                at = new float[][]{{l, t}, {r, t}, {m, (t + mid) / 2f}, {l, mid}, {r, mid},
                        {m, (mid + b) / 2f}, {l, b}, {r, b}};
                break;
            case 9:
                at = new float[][]{{l, t}, {r, t}, {l, q1}, {r, q1}, {m, mid}, {l, q2}, {r, q2}, {l, b}, {r, b}};
                break;
            case 10:
            // Counts outside 2..9 fall to the ten-pip layout. Its two centre pips sit halfway
            // between the outer rows and the third lines.
            default:
                at = new float[][]{{l, t}, {r, t}, {m, (t + q1) / 2f}, {l, q1}, {r, q1},
                        {l, q2}, {r, q2}, {m, (q2 + b) / 2f}, {l, b}, {r, b}};
                break;
        }
        // Each pip is a full suit() call at the pip size, so the symbols match the corner indices
        // in shape.
        for (float[] p : at) {
            suit(suit, p[0], p[1], s, ink, alpha);
        }
    }

    /** A classic lacquered card back with a diamond lattice. */
    public static void cardBack(int x, int y, int w, int h, int alpha) {
        // The radius formula matches card(), so front and back share one silhouette.
        int rad = Math.max(3, w / 8);
        Gfx.fillRoundRect(x, y, w, h, rad, 0x2A0710, alpha);
        Gfx.gradientRoundRect(x + 1, y + 1, w - 2, h - 2, rad - 1, IVORY, IVORY_SHADE, alpha);
        // The crimson panel is inset 3 pixels, leaving an ivory border around it.
        int ix = x + 3;
        int iy = y + 3;
        int iw = w - 6;
        int ih = h - 6;
        // The inner panel radius shrinks with the inset but never drops below 2.
        Gfx.gradientRoundRect(ix, iy, iw, ih, Math.max(2, rad - 2), CRIMSON, CRIMSON_DARK, alpha);

        // diamond lattice, clipped to the back
        Gfx.pushClip(ix + 1, iy + 1, iw - 2, ih - 2);
        // The spacing between lattice lines scales with width, at a seventh of w with a 5-pixel
        // floor.
        int step = Math.max(5, w / 7);
        // Starting at -ih and running to iw + ih means the 45-degree diagonals, which shift ih
        // pixels sideways over the panel height, still cross every part of the panel, corners
        // included.
        for (int k = -ih; k < iw + ih; k += step) {
            // Each step draws one down-right and one down-left diagonal from the same offset,
            // which builds the diamond grid.
            Gfx.line(ix + k, iy, ix + k + ih, iy + ih, 1f, 0xC8A24A, alpha * 70 >> 8);
            Gfx.line(ix + k + ih, iy, ix + k, iy + ih, 1f, 0xC8A24A, alpha * 70 >> 8);
        }
        // The pop must pair with the push above, or later drawing would stay confined to this
        // card's panel.
        Gfx.popClip();

        Gfx.roundRect(ix, iy, iw, ih, Math.max(2, rad - 2), 0xC8A24A, alpha * 200 >> 8);

        // golden centre seal
        float s = Math.min(iw, ih) * 0.20f;
        // The seal is three stacked diamonds: a crimson one 1.5 pixels larger as an outline, the
        // gold body, and a small pale highlight shifted up and to the left.
        Gfx.diamond(x + w / 2f, y + h / 2f, s + 1.5f, s * 1.35f + 1.5f, CRIMSON_DARK, alpha);
        Gfx.diamond(x + w / 2f, y + h / 2f, s, s * 1.35f, 0xC8A24A, alpha);
        Gfx.diamond(x + w / 2f - s * 0.20f, y + h / 2f - s * 0.30f, s * 0.35f, s * 0.45f, 0xF2D98E, alpha);
    }

    /** Face-card crown. */
    public static void crown(float cx, float cy, float s, int color, int alpha) {
        // The seven points trace the crown's left base, left peak, left valley, centre peak, right
        // valley, right peak and right base.
        float[] xs = new float[]{cx - s, cx - s, cx - s * 0.5f, cx, cx + s * 0.5f, cx + s, cx + s};
        float[] ys = new float[]{cy + s * 0.6f, cy - s * 0.5f, cy, cy - s * 0.75f,
                cy, cy - s * 0.5f, cy + s * 0.6f};
        // The first fill in dark gold is the outline colour.
        Gfx.fillPolygon(xs, ys, 0x7D6127, alpha);
        // Moving each point 10% toward the centre shrinks the polygon, so the second fill leaves a
        // thin dark rim. The arrays are changed in place, so the outline must be drawn first.
        for (int i = 0; i < xs.length; i++) {       // tiny hem inset
            xs[i] += (cx - xs[i]) * 0.10f;
            ys[i] += (cy - ys[i]) * 0.10f;
        }
        Gfx.fillPolygon(xs, ys, color, alpha);
        // The band sits at the crown's base, 2s wide and at least 2 pixels tall.
        Gfx.fillRect(Math.round(cx - s), Math.round(cy + s * 0.55f), Math.round(s * 2), Math.max(2, Math.round(s * 0.28f)),
                0x7D6127, alpha);
        // The jewels sit on the three peaks: crimson on the centre one at cy - 0.75s, and the blue
        // accent on the side peaks at cy - 0.5s.
        Gfx.fillCircle(cx, cy - s * 0.75f, Math.max(1.2f, s * 0.14f), CRIMSON, alpha);
        Gfx.fillCircle(cx - s, cy - s * 0.5f, Math.max(1f, s * 0.11f), ACCENT_55, alpha);
        Gfx.fillCircle(cx + s, cy - s * 0.5f, Math.max(1f, s * 0.11f), ACCENT_55, alpha);
    }

    /** Face-card tiara. */
    private static void tiara(float cx, float cy, float s, int color, int alpha) {
        // A dark gold ring below centre forms the circlet. Three ink gems sit above it, and a
        // faint white dot on the largest gem gives it a glint.
        Gfx.ring(cx, cy + s * 0.5f, s * 0.95f, Math.max(1.4f, s * 0.20f), 0x7D6127, alpha);
        Gfx.fillCircle(cx, cy - s * 0.45f, s * 0.32f, color, alpha);
        Gfx.fillCircle(cx - s * 0.6f, cy - s * 0.1f, s * 0.20f, color, alpha);
        Gfx.fillCircle(cx + s * 0.6f, cy - s * 0.1f, s * 0.20f, color, alpha);
        Gfx.fillCircle(cx - s * 0.1f, cy - s * 0.55f, s * 0.10f, 0xFFFFFF, alpha * 150 >> 8);
    }

    /** Face-card blade. */
    private static void blade(float cx, float cy, float s, int color, int alpha) {
        // The blade is a pointed five-sided polygon from cy - 1.05s down to cy + 0.35s. A guard
        // bar, an ink grip and a gold pommel circle follow below it.
        Gfx.fillPolygon(new float[]{cx, cx + s * 0.22f, cx + s * 0.22f, cx - s * 0.22f, cx - s * 0.22f},
                new float[]{cy - s * 1.05f, cy - s * 0.75f, cy + s * 0.35f, cy + s * 0.35f, cy - s * 0.75f},
                0x9AA4B2, alpha);
        // A faint white line down the middle gives the blade a ridge.
        Gfx.line(cx, cy - s * 0.9f, cx, cy + s * 0.3f, 1f, 0xFFFFFF, alpha * 120 >> 8);
        // The guard starts where the blade polygon ends, at cy + 0.35s.
        Gfx.fillRect(Math.round(cx - s * 0.6f), Math.round(cy + s * 0.35f),
                Math.round(s * 1.2f), Math.max(2, Math.round(s * 0.18f)), 0x7D6127, alpha);
        Gfx.fillRect(Math.round(cx - s * 0.1f), Math.round(cy + s * 0.5f),
                Math.max(2, Math.round(s * 0.2f)), Math.round(s * 0.45f), color, alpha);
        Gfx.fillCircle(cx, cy + s * 1.0f, Math.max(1.2f, s * 0.14f), 0xC8A24A, alpha);
    }

    // -------------------------------------------------------------------
    // dice
    // -------------------------------------------------------------------

    /** A faceted d6 showing {@code pips} (1..6) around its centre. */
    public static void die(float cx, float cy, float size, int pips, int alpha) {
        // The die is placed by its centre, and position and size are rounded to whole pixels so
        // the square body stays crisp.
        int s = Math.round(size);
        int x = Math.round(cx - size / 2f);
        int y = Math.round(cy - size / 2f);
        // The corner radius is a fifth of the size, at least 2.
        int rad = Math.max(2, s / 5);
        // shadow
        Gfx.fillRoundRect(x + 1, y + 2, s, s, rad, 0x000000, alpha * 100 >> 8);
        // body
        Gfx.fillRoundRect(x, y, s, s, rad, 0x6E6555, alpha);
        // The white-to-ivory gradient inset by one pixel leaves the darker body fill as an
        // outline.
        Gfx.gradientRoundRect(x + 1, y + 1, s - 2, s - 2, rad - 1, 0xFFFFFF, IVORY_SHADE, alpha);
        // A full-strength white line across the top edge reads as a bevel highlight.
        Gfx.hline(x + rad, y + 1, s - rad * 2, 0xFFFFFF, alpha);

        // pips
        float r = Math.max(1.3f, size * 0.09f);
        // Pip positions form a 3x3 grid at 27%, 50% and 73% of the side on each axis.
        float l = x + s * 0.27f;
        float m = x + s * 0.50f;
        float rr = x + s * 0.73f;
        float t = y + s * 0.27f;
        float mid = y + s * 0.50f;
        float b = y + s * 0.73f;
        float[][] at;
        // The pip count is clamped to 1..6, so 0 or negatives show one pip and larger values show
        // six.
        switch (Math.max(1, Math.min(6, pips))) {
            case 1:
                at = new float[][]{{m, mid}};
                break;
            case 2:
                at = new float[][]{{l, t}, {rr, b}};
                break;
            case 3:
                at = new float[][]{{l, t}, {m, mid}, {rr, b}};
                break;
            case 4:
                at = new float[][]{{l, t}, {rr, t}, {l, b}, {rr, b}};
                break;
            case 5:
                at = new float[][]{{l, t}, {rr, t}, {m, mid}, {l, b}, {rr, b}};
                break;
            case 6:
            default:
                at = new float[][]{{l, t}, {rr, t}, {l, mid}, {rr, mid}, {l, b}, {rr, b}};
                break;
        }
        // Each pip is a dark crimson disc with a smaller, brighter disc shifted up and left, so it
        // looks recessed.
        for (float[] p : at) {
            // recessed little dish per pip
            Gfx.fillCircle(p[0], p[1], r, CRIMSON_DARK, alpha);
            Gfx.fillCircle(p[0] - r * 0.15f, p[1] - r * 0.2f, r * 0.8f, CRIMSON, alpha);
        }
    }

    /** The marquee 55 percentile die (sketched as a pentagon with inner facets). */
    public static void percentile(float cx, float cy, float size, String label, int color, int alpha) {
        // The pentagon vertices go clockwise from the top: top, right shoulder, bottom right,
        // bottom left, left shoulder, using radius half the size.
        float r = size / 2f;
        float[] xs = new float[]{cx, cx + r * 0.95f, cx + r * 0.62f, cx - r * 0.62f, cx - r * 0.95f};
        float[] ys = new float[]{cy - r, cy - r * 0.15f, cy + r * 0.85f, cy + r * 0.85f, cy - r * 0.15f};
        // shadow
        float[] sx = new float[5];
        // The shadow copies the outline shifted 1 pixel right and 3 down.
        float[] sy = new float[5];
        for (int i = 0; i < 5; i++) {
            sx[i] = xs[i] + 1f;
            sy[i] = ys[i] + 3f;
        }
        Gfx.fillPolygon(sx, sy, 0x000000, alpha * 110 >> 8);
        // The outer pentagon is a darker shade of the colour (-70). It becomes the rim once the
        // inner face covers it.
        Gfx.fillPolygon(xs, ys, Gfx.shade(color, -70), alpha);
        // inner face
        float[] ix = new float[5];
        float[] iy = new float[5];
        for (int i = 0; i < 5; i++) {
            // The inner face is the same pentagon scaled to 90% about the centre.
            ix[i] = cx + (xs[i] - cx) * 0.90f;
            iy[i] = cy + (ys[i] - cy) * 0.90f;
        }
        // The highlight wedge and the seams below meet at a point 0.30r below centre, so the top
        // facet looks raised.
        Gfx.fillPolygon(ix, iy, color, alpha);
        // facet highlight wedge
        Gfx.fillPolygon(new float[]{cx, ix[1], cx, ix[4]},
                new float[]{iy[0], iy[1], cy + r * 0.30f, iy[4]},
                Gfx.shade(color, 40), alpha * 150 >> 8);
        // radial facet seams
        for (int i = 0; i < 5; i++) {
            // Five seams run from that point to each inner vertex, giving the facet lines.
            Gfx.line(cx, cy + r * 0.30f, ix[i], iy[i], 1f, Gfx.shade(color, -50), alpha * 120 >> 8);
        }
        // A null label skips the text. An empty one reaches bigText, which returns without
        // drawing.
        if (label != null) {
            // The label cap height is about a third of the die's size, at least 10 pixels. It is
            // centred just below the die's centre and drawn with a black shadow, since shadow 0 is
            // not negative.
            int h = Math.max(10, Math.round(size * 0.34f));
            bigText(label, cx, cy - h / 2f + r * 0.08f, h, 0xFFFFFF, alpha, 0);
        }
    }

    // -------------------------------------------------------------------
    // flowers (Flower Poker)
    // -------------------------------------------------------------------

    // petal palettes per flower type
    private static final int[][] PETALS = {
            {0xF7B6D2, 0xCBB8F8, 0xB8F0D8, 0xFDE3A7, 0xF7B6D2, 0xCBB8F8},
            {0xE0303A},
            {0x3D72E6},
            {0xF4D03A},
            {0x9346DC},
            {0xF28A22},
            {0xE8343C, 0xF2902A, 0xF4D63A, 0x46C35C, 0x3D72E6, 0x9346DC},
            {0xF6F6F0},
            {0x2A2A32},
    };
    /**
     * CENTRE is parallel to PETALS: both have nine entries indexed by the clamped flower type.
     */
    private static final int[] CENTRE = {0xFFF1B0, 0xFFD34A, 0xFFE27A, 0xD9851C, 0xFFE27A, 0xFFE27A,
            0xFFFFFF, 0xD9C14A, 0xC23A3A};

    /**
     * A blooming flower. {@code bloom} animates 0 (closed bud) -> 1 (full
     * bloom) with an ease-out.
     *
     * @param type 0..8 flower type (clamped)
     */
    public static void flower(float cx, float cy, float r, int type, float bloom, int alpha) {
        // A bloom of zero or below draws nothing at all, not even the stem or leaves.
        if (bloom <= 0f) {
            return;
        }
        // Values above 1 are treated as full bloom.
        float b = Math.min(1f, bloom);
        // The ease-out curve is 1 - (1 - b)^2. At b = 0.5 it gives e = 0.75, so most of the
        // opening happens early.
        float e = 1f - (1f - b) * (1f - b);            // ease-out
        // The petal radius grows from 35% of r in bud to the full r. At e = 0.75 it is r * (0.35 +
        // 0.4875) = 0.8375r.
        float rr = r * (0.35f + e * 0.65f);
        // Opacity reaches full at bloom 0.4, since 0.4 * 2.5 = 1, well before the head has
        // finished growing.
        int a = (int) (alpha * Math.min(1f, b * 2.5f));

        // stem
        Gfx.line(cx, cy + rr * 0.3f, cx + r * 0.08f, cy + r * 1.55f, Math.max(1.4f, r * 0.13f),
                0x2C7A2E, a);
        // leaves
        ellipse(cx - r * 0.38f, cy + r * 1.05f, r * 0.36f, r * 0.15f, -0.5f, 0x3C9A3A, a);
        ellipse(cx + r * 0.46f, cy + r * 1.20f, r * 0.34f, r * 0.14f, 0.55f, 0x358C34, a);

        // Types outside 0..8 are clamped, so out-of-range values reuse the first or last palette.
        int pt = Math.max(0, Math.min(8, type));
        int[] pc = PETALS[pt];
        // Types 7 and 8 get a grey outline drawn at alpha 200. All other types use black (0) at
        // alpha 90.
        boolean sparkle = pt >= 7;
        // outline dark drawn first, fill second
        int outline = pt == 7 ? 0x9A9A92 : (pt == 8 ? 0x8A8A96 : 0);
        // The outline alpha is applied on top of the flower's current alpha, a, so outlines fade
        // in with the bloom.
        int outlineA = sparkle ? 200 : 90;
        // Petals start turned 0.8 radians further and rotate into place as e reaches 1. The pt *
        // 0.4 term gives each type its own resting angle.
        float spin = (pt * 0.4f + (1f - e) * 0.8f);
        // All six outlines are drawn before any fill, so no outline lands over a neighbouring
        // petal's fill.
        for (int i = 0; i < 6; i++) {
            // The constant is pi / 3, so the six petals sit 60 degrees apart. Each one's long axis
            // points out from the centre.
            float ang = i * 1.0471976f + spin;
            float px = cx + (float) Math.cos(ang) * rr * 0.55f;
            float py = cy + (float) Math.sin(ang) * rr * 0.55f;
            ellipse(px, py, rr * 0.50f + 0.8f, rr * 0.30f + 0.8f, ang, outline,
                    a * outlineA >> 8);
        }
        // The fill pass must repeat exactly the same angle and position maths as the outline pass,
        // or outlines and fills would separate.
        for (int i = 0; i < 6; i++) {
            float ang = i * 1.0471976f + spin;
            float px = cx + (float) Math.cos(ang) * rr * 0.55f;
            float py = cy + (float) Math.sin(ang) * rr * 0.55f;
            // Single-colour palettes repeat for every petal through i % pc.length. Six-colour
            // palettes give each petal its own colour.
            int col = pc[i % pc.length];
            ellipse(px, py, rr * 0.50f, rr * 0.30f, ang, col, a);
            // inner petal vein highlight
            ellipse(px - (float) Math.cos(ang) * rr * 0.08f, py - (float) Math.sin(ang) * rr * 0.08f - rr * 0.05f,
                    rr * 0.28f, rr * 0.12f, ang, Gfx.shade(col, 45), a * 120 >> 8);
        }
        // centre
        Gfx.fillCircle(cx, cy, rr * 0.27f + 0.8f, Gfx.shade(CENTRE[pt], -80), a);
        // The flower centre is a disc over a darker ring 0.8 pixels larger, with a small white
        // highlight offset up and left.
        Gfx.fillCircle(cx, cy, rr * 0.27f, CENTRE[pt], a);
        Gfx.fillCircle(cx - rr * 0.08f, cy - rr * 0.08f, rr * 0.10f, 0xFFFFFF, a * 140 >> 8);
    }

    /** A soil mound below a flower position. */
    public static void soil(float cx, float cy, float r, int alpha) {
        // The mound sits at cy + 1.5r to 1.55r, which is where flower() ends its stem at the same
        // r, so a flower and its soil line up when drawn at the same centre.
        ellipse(cx, cy + r * 1.55f, r * 0.90f, r * 0.32f, 0f, 0x2A1A0E, alpha);
        ellipse(cx, cy + r * 1.5f, r * 0.75f, r * 0.24f, 0f, 0x4A2F19, alpha);
        Gfx.fillCircle(cx - r * 0.25f, cy + r * 1.45f, Math.max(1f, r * 0.07f), 0x6B4527, alpha);
        Gfx.fillCircle(cx + r * 0.30f, cy + r * 1.50f, Math.max(1f, r * 0.06f), 0x6B4527, alpha);
    }

    /** A filled, rotated ellipse approximated by a 14-sided polygon. */
    public static void ellipse(float cx, float cy, float rx, float ry, float angle, int color, int alpha) {
        // Fourteen vertices keep petals and chip faces smooth at small sizes while keeping the
        // polygons short.
        final int n = 14;
        float[] xs = new float[n];
        float[] ys = new float[n];
        float ca = (float) Math.cos(angle);
        float sa = (float) Math.sin(angle);
        for (int i = 0; i < n; i++) {
            double t = i * 2 * Math.PI / n;
            float ex = (float) Math.cos(t) * rx;
            float ey = (float) Math.sin(t) * ry;
            // The points are rotated about the origin, then moved to the centre: x = ex*cos -
            // ey*sin + cx and y = ex*sin + ey*cos + cy.
            xs[i] = ex * ca + cx - ey * sa;
            ys[i] = ex * sa + cy + ey * ca;
        }
        Gfx.fillPolygon(xs, ys, color, alpha);
    }

    // -------------------------------------------------------------------
    // chips
    // -------------------------------------------------------------------

    /** A faceted casino chip in the given base colour. */
    public static void chip(float cx, float cy, float r, int color, int alpha) {
        // shadow
        Gfx.fillCircle(cx + 0.5f, cy + 1.5f, r, 0x000000, alpha * 110 >> 8);
        // The outer disc is a darker shade of the base colour (-60), and the disc one pixel
        // smaller on top leaves it as a rim.
        Gfx.fillCircle(cx, cy, r, Gfx.shade(color, -60), alpha);
        Gfx.fillCircle(cx, cy, r - 1f, color, alpha);
        // the chip rim has six white inlays
        for (int i = 0; i < 6; i++) {
            // The six inlays start every 60 degrees and each spans 0.32 radians, about 18 degrees.
            // Each is a quad from the rim at r - 1 inward to 0.72r.
            double a0 = i * Math.PI / 3;
            double a1 = a0 + 0.32;
            float[] xs = new float[]{
                    cx + (float) Math.cos(a0) * (r - 1f), cx + (float) Math.cos(a1) * (r - 1f),
                    cx + (float) Math.cos(a1) * (r * 0.72f), cx + (float) Math.cos(a0) * (r * 0.72f)};
            float[] ys = new float[]{
                    cy + (float) Math.sin(a0) * (r - 1f), cy + (float) Math.sin(a1) * (r - 1f),
                    cy + (float) Math.sin(a1) * (r * 0.72f), cy + (float) Math.sin(a0) * (r * 0.72f)};
            Gfx.fillPolygon(xs, ys, IVORY, alpha);
        }
        // inner ring + centre
        Gfx.ring(cx, cy, r * 0.62f, Math.max(1f, r * 0.08f), IVORY, alpha * 220 >> 8);
        // The centre disc is slightly darker than the body (-20), sitting inside the ivory ring at
        // 0.62r.
        Gfx.fillCircle(cx, cy, r * 0.50f, Gfx.shade(color, -20), alpha);
        Gfx.fillCircle(cx - r * 0.3f, cy - r * 0.35f, r * 0.22f, 0xFFFFFF, alpha * 70 >> 8);
    }

    /** A short tower of chips standing on {@code (cx,by)}, growing upward. */
    public static void chipStack(float cx, float by, float r, int n, int color, int alpha) {
        // Each layer is 0.28r thick, at least 2 pixels. A stack of n chips stands about n * th
        // tall above by.
        float th = Math.max(2f, r * 0.28f);
        // Layers are drawn from the bottom up, so each higher chip covers the top face of the one
        // below. An n of zero or below draws nothing.
        for (int i = 0; i < n; i++) {
            float y = by - i * th;
            ellipse(cx, y, r, r * 0.38f, 0f, Gfx.shade(color, -70), alpha);
            Gfx.fillRect(Math.round(cx - r), Math.round(y - th), Math.round(r * 2),
                    Math.round(th), Gfx.shade(color, -40), alpha);
            // edge inlays
            for (int k = -2; k <= 2; k += 2) {
                // Three 2-pixel inlay stripes sit at offsets -0.76r, 0 and +0.76r on each layer's
                // edge.
                Gfx.fillRect(Math.round(cx + k * r * 0.38f - 1f), Math.round(y - th),
                        2, Math.round(th), IVORY, alpha * 200 >> 8);
            }
            // The top face is drawn last in the layer's full colour, so it covers the upper ends
            // of the side stripes.
            ellipse(cx, y - th, r, r * 0.38f, 0f, color, alpha);
            Gfx.ring(cx, y - th, r * 0.55f, 1f, IVORY, alpha * 120 >> 8);
        }
    }

    /** Chip colour for a stake size (under 1m red, under 10m blue, under 50m black, else purple). */
    public static int chipColor(long stake) {
        // The lower bounds are inclusive. Exactly 1,000,000 is already blue, 5,000,000 is blue,
        // 10,000,000 is black, and zero or negative stakes are red.
        if (stake < 1_000_000L) {
            return CHIP_RED;
        }
        if (stake < 10_000_000L) {
            return CHIP_BLUE;
        }
        if (stake < 50_000_000L) {
            return CHIP_BLACK;
        }
        return CHIP_PURPLE;
    }

    // -------------------------------------------------------------------
    // game marks
    // -------------------------------------------------------------------

    /**
     * A composed emblem for one of the games.
     */
    public static void gameIcon(int game, float cx, float cy, float s, int alpha) {
        // The numbering follows accent(): 1 is the labelled pentagon die, 2 two cards, 3 two
        // flowers, and any other value two dice.
        switch (game) {
            case 1:
                percentile(cx, cy, s * 0.92f, "55", ACCENT_55, alpha);
                break;
            // The rank-0 spade card is drawn second, so it overlaps the rank-12 heart.
            case 2: {
                int w = Math.round(s * 0.50f);
                int h = Math.round(s * 0.70f);
                card(Math.round(cx - s * 0.42f), Math.round(cy - s * 0.40f), w, h,
                        12, HEART, true, alpha);
                card(Math.round(cx - s * 0.08f), Math.round(cy - s * 0.30f), w, h,
                        0, SPADE, true, alpha);
                break;
            }
            // Types 1 and 6 are drawn at full bloom, which picks a single-colour palette and a
            // six-colour palette.
            case 3:
                flower(cx - s * 0.20f, cy - s * 0.12f, s * 0.24f, 1, 1f, alpha);
                flower(cx + s * 0.22f, cy - s * 0.18f, s * 0.24f, 6, 1f, alpha);
                break;
            // The dice are different sizes and overlap, showing 6 and 3.
            default:
                die(cx - s * 0.18f, cy - s * 0.05f, s * 0.48f, 6, alpha);
                die(cx + s * 0.22f, cy + s * 0.12f, s * 0.42f, 3, alpha);
                break;
        }
    }

    // -------------------------------------------------------------------
    // spray-on banners
    // -------------------------------------------------------------------

    /**
     * A large spray-on banner: a dark band with coloured edges fades and grows
     * in vertically, with the title drawn over it. Returns the band rect used.
     *
     * @param area the area to centre the band in
     * @param t    entrance progress 0..1
     */
    public static Rect banner(Rect area, String title, String subtitle, int color, float t) {
        // Entrance progress uses the same ease-out as flower(), with t capped at 1.
        float e = 1f - (1f - Math.min(1f, t)) * (1f - Math.min(1f, t));
        // The band's full height is the area height clamped to 24..84 pixels.
        int h = Math.max(24, Math.min(84, area.h));
        // The band opens from 60% to 100% of that height. With area.h = 100, h = 84, so the band
        // grows from round(50.4) = 50 at t = 0 to 84 at t = 1.
        int bh = Math.round(h * (0.40f * e + 0.60f));
        // Centring on area.cy() makes the band grow evenly up and down.
        int y = area.cy() - bh / 2;
        // Opacity reaches full at t = 0.625, since 0.625 * 1.6 = 1. The scale is 0..256, so later
        // alpha products shifted by 8 stay within range.
        int a = (int) (Math.min(1f, t * 1.6f) * 256);

        // curtain of colour
        Gfx.gradientV(area.x, y, area.w, bh, 0x000000, 0x000000, a * 225 >> 8);
        // Two-pixel colour edges at the top and bottom frame the dark band. A fading lighter line
        // just inside the top adds a sheen.
        Gfx.fillRect(area.x, y, area.w, 2, color, a);
        Gfx.fillRect(area.x, y + bh - 2, area.w, 2, color, a);
        Gfx.hlineFade(area.x, y + 3, area.w, Gfx.mix(color, 0xFFFFFF, 0.5f), a * 150 >> 8);
        // shoulder feathers
        for (int i = 0; i < 6; i++) {
            // The six rounded rects widen by 28 pixels each around the centre, while their
            // strength falls from 18 to 3 256ths. Where they overlap in the middle the colour
            // builds up, and it thins toward the sides.
            int k = 18 - i * 3;
            Gfx.fillRoundRect(area.cx() - 60 - i * 14, y + 6, 120 + i * 28, bh - 12, 10,
                    color, (a * k) >> 8);
        }

        // A band at least 50 pixels tall is roomy. The title sits near its top with the subtitle
        // beneath; otherwise the title is centred and the subtitle is dropped.
        boolean roomy = bh >= 50;
        // The title cap height is the band height minus 30 (roomy) or minus 8, clamped to 13..32.
        // An 84-pixel band gives 54, capped at 32.
        int th = Math.max(13, Math.min(32, bh - (roomy ? 30 : 8)));
        // shrink to fit so long banner text stays inside the area
        while (th > 12 && bigTextWidth(title, th) > area.w - 12) {
            // The shrink stops at 12, one below the normal 13 floor, so very long titles may still
            // overflow the area.
            th--;
        }
        // In a narrow band, (bh - th) / 2 centres the title vertically.
        int ty = y + (roomy ? 6 : (bh - th) / 2);
        // The title is drawn 35% of the way from the banner colour to white and with a black
        // shadow, since shadow is 0.
        bigText(title, area.cx(), ty, th, Gfx.mix(color, 0xFFFFFF, 0.35f), a, 0);
        // The subtitle is trimmed by Text.fit to 20 pixels narrower than the area and placed 6
        // pixels below the title.
        if (roomy && subtitle != null && !subtitle.isEmpty()) {
            String s = Text.fit(Text.regular, subtitle, area.w - 20);
            Text.center(Text.regular, s, area.cx(), ty + th + 6, 0xECE4CF, 0, a);
        }
        // The returned rect is the band at its current animated height, so callers can place
        // content relative to it while it grows.
        return new Rect(area.x, y, area.w, bh);
    }

    // caches for rasterised display text (small)
    private static final Map<String, float[]> MASKS =
            new LinkedHashMap<String, float[]>(32, 0.75f, true) {
                // With access order on (the third constructor argument), each get moves a key to
                // the end. Dropping the eldest entry once the size passes 48 therefore removes the
                // least recently used mask.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, float[]> e) {
                    return size() > 48;
                }
            };

    /**
     * Draw {@code text} rasterised large, scaling a coverage mask with bilinear
     * sampling so letters have anti-aliased edges (and an optional shadow).
     * {@code height} is the cap height in pixels; {@code shadow} is the shadow
     * colour (negative = none).
     *
     * @return rendered width in pixels
     */
    public static int bigText(String text, float cx, float top, int height, int color, int alpha, int shadow) {
        // Empty text returns 0 before any mask is built or cached. A missing bold font also
        // returns 0.
        if (text == null || text.isEmpty() || Text.bold == null) {
            return 0;
        }
        RSFont f = Text.bold;
        // Masks are keyed by text alone and always rendered in Text.bold, so one cached mask
        // serves every height, colour and position.
        float[] m = MASKS.get(text);
        if (m == null) {
            // The mask adds 2 pixels of padding each side and a few rows, so the bilinear sampling
            // in blit() reads zeros around the glyphs instead of clipping them.
            int mw = Text.width(f, text) + 4;
            int mh = f.baseCharacterHeight + 5;
            int[] buf = new int[mw * mh];
            // The rasterizer's buffer, size and clip are global, so all of them are saved before
            // it is pointed at the scratch buffer.
            int[] oldPx = Rasterizer2D.pixels;
            int ow = Rasterizer2D.width;
            int oh = Rasterizer2D.height;
            int ot = Rasterizer2D.topY;
            int ob = Rasterizer2D.bottomY;
            int ol = Rasterizer2D.leftX;
            int orr = Rasterizer2D.bottomX;
            // The restore sits in finally, so a failure while drawing still returns the rasterizer
            // to the caller's buffer and clip.
            try {
                Rasterizer2D.initDrawingArea(mh, mw, buf);
                Text.draw(f, text, 2, 1, 0xFFFFFF, -1);
            } finally {
                // The scratch buffer now holds the text drawn in white at offset (2, 1), and the
                // caller's buffer, size and clip are back in place.
                Rasterizer2D.pixels = oldPx;
                Rasterizer2D.width = ow;
                Rasterizer2D.height = oh;
                Rasterizer2D.setDrawingArea(ob, ol, orr, ot);
            }
            // The first two floats store the mask width and height, and pixel coverage starts at
            // index 2. sample() relies on this layout.
            m = new float[mw * mh + 2];
            m[0] = mw;
            m[1] = mh;
            for (int i = 0; i < mw * mh; i++) {
                // Coverage is binary, 1 where the font wrote any non-zero pixel. The smooth edges
                // come only from scaled sampling in blit().
                m[2 + i] = buf[i] != 0 ? 1f : 0f;
            }
            MASKS.put(text, m);
        }
        int mw = (int) m[0];
        int mh = (int) m[1];
        // scale so the cap height lands on {@code height}
        float scale = (float) height / Math.max(1, Text.capHeight(f));
        int dw = Math.round(mw * scale);
        int dh = Math.round(mh * scale);
        // mask includes the font's internal baseline offset; align on the cap top
        int x0 = Math.round(cx - dw / 2f);
        // The top is pulled up by the scaled gap between the font's base character height and its
        // cap height, less one. The tops of the capitals then land on top rather than the mask's
        // upper edge.
        int y0 = Math.round(top - (f.baseCharacterHeight - Text.capHeight(f) - 1) * scale);

        // Any colour of zero or more, black included, draws a shadow. The offset grows with size:
        // dw / 90 sideways and about one scale step down, each at least 1 pixel.
        if (shadow >= 0) {
            blit(m, mw, mh, x0 + Math.max(1, dw / 90), y0 + Math.max(1, Math.round(scale)),
                    dw, dh, shadow, alpha * 170 >> 8, -1);
        }
        // gradient fill: lit top, deeper bottom
        blit(m, mw, mh, x0, y0, dw, dh, color, alpha, Gfx.shade(color, -55));
        // The returned width includes the mask's padding and matches bigTextWidth() up to
        // rounding.
        return dw;
    }

    /** Pixel width of {@link #bigText} at {@code height}. */
    public static int bigTextWidth(String text, int height) {
        // bigTextWidth measures without building a mask, using the same padded width times height
        // / capHeight that bigText uses for dw.
        if (text == null || Text.bold == null) {
            return 0;
        }
        // Multiplying before the division keeps precision. For a text width of 56, height 30 and
        // cap height 10, the result is (56 + 4) * 30 / 10 = 180.
        return Math.round((float) ((Text.width(Text.bold, text) + 4) * height)
                / Math.max(1, Text.capHeight(Text.bold)));
    }

    private static void blit(float[] m, int mw, int mh, int x0, int y0, int dw, int dh,
                             int color, int alpha, int bottom) {
        // Rows and columns outside the current clip are skipped before any sampling, so clipped
        // text costs little.
        for (int y = 0; y < dh; y++) {
            int py = y0 + y;
            if (py < Rasterizer2D.topY || py >= Rasterizer2D.bottomY) {
                continue;
            }
            // Each destination pixel centre maps back into mask space. At scale 3, x = 0 gives sx
            // = 0.5 / 3 - 0.5 = -0.33, so ix = -1 with weight fx = 0.67 on column 0, and the edge
            // fades in.
            float sy = (y + 0.5f) * mh / dh - 0.5f;
            int iy = (int) Math.floor(sy);
            float fy = sy - iy;
            // A bottom of -1 means flat colour, as the shadow pass uses. Otherwise each row blends
            // toward bottom in proportion to y / dh, reaching about 90% at the last row.
            int col = bottom == -1 ? color
                    : Gfx.mix(color, bottom, (float) y / Math.max(1, dh) * 0.9f);
            for (int x = 0; x < dw; x++) {
                int px = x0 + x;
                if (px < Rasterizer2D.leftX || px >= Rasterizer2D.bottomX) {
                    continue;
                }
                float sx = (x + 0.5f) * mw / dw - 0.5f;
                int ix = (int) Math.floor(sx);
                float fx = sx - ix;
                // bilinear sample of the mask
                float c = sample(m, mw, mh, ix, iy) * (1 - fx) * (1 - fy)
                        + sample(m, mw, mh, ix + 1, iy) * fx * (1 - fy)
                        + sample(m, mw, mh, ix, iy + 1) * (1 - fx) * fy
                        + sample(m, mw, mh, ix + 1, iy + 1) * fx * fy;
                // Pixels with near-zero coverage are skipped, so the large empty parts of the
                // scaled box never reach Gfx.pixel.
                if (c <= 0.02f) {
                    continue;
                }
                // soft edge: smoothstep(0.12..0.82) of coverage
                float k = Math.max(0f, Math.min(1f, (c - 0.12f) / 0.7f));
                // The smoothstep maps coverage 0.12 to none and 0.82 to full. Coverage 0.47 gives
                // k = 0.5, and smoothstep keeps it at 0.5.
                k = k * k * (3f - 2f * k);
                Gfx.pixel(px, py, col, (int) (alpha * k));
            }
        }
    }

    /**
     * Reads outside the mask return 0 coverage, which lets bilinear sampling at the edges fade to
     * transparent. The offset of 2 skips the size header.
     */
    private static float sample(float[] m, int mw, int mh, int x, int y) {
        if (x < 0 || y < 0 || x >= mw || y >= mh) {
            return 0f;
        }
        return m[2 + y * mw + x];
    }

    // -------------------------------------------------------------------
    // badges, timers, glyphs
    // -------------------------------------------------------------------

    /** A rounded status pill; returns its width. */
    public static int pill(int x, int y, String text, int color) {
        // The pill is the text width plus 5 pixels of padding each side, and always 13 pixels
        // tall.
        int w = Text.width(Text.small, text) + 10;
        int h = 13;
        // The body is the colour blended toward black, drawn nearly opaque, with the full colour
        // as the outline.
        Gfx.fillRoundRect(x, y, w, h, 6, Gfx.blend(color, 0, 150), 240);
        Gfx.roundRect(x, y, w, h, 6, color, 220);
        // The label is the pill colour lightened 45% toward white and centred vertically in the
        // 13-pixel height.
        Text.draw(Text.small, text, x + 5, Text.centerY(Text.small, y, h),
                Gfx.mix(color, 0xFFFFFF, 0.45f), 0);
        return w;
    }

    /**
     * A radial countdown. {@code left} is fraction remaining (1 -> 0);
     * {@code seconds} is drawn in the middle.
     */
    public static void timer(float cx, float cy, float r, float left, int seconds, int color) {
        // A translucent black disc and a dark ring in the colour form the dial behind the progress
        // dots.
        Gfx.fillCircle(cx, cy, r, 0x000000, 150);
        Gfx.ring(cx, cy, r, 2.2f, Gfx.shade(color, -90), 230);
        // The remaining fraction is clamped to 0..1 and split into 64 dots, at least 1. For
        // example left = 0.5 gives 32 dots, and 0 still shows one dot at the top.
        int steps = Math.max(1, Math.round(Math.max(0, Math.min(1, left)) * 64));
        for (int i = 0; i < steps; i++) {
            // Dots start at the top (-pi/2) and step 2pi/64 each. Screen y points down, so they
            // advance clockwise.
            double a = -Math.PI / 2 + i * 2 * Math.PI / 64;
            Gfx.fillCircle(cx + (float) Math.cos(a) * (r - 1.1f),
                    cy + (float) Math.sin(a) * (r - 1.1f), 1.25f, color, 240);
        }
        String s = Integer.toString(seconds);
        // The seconds label is centred in the circle's bounding box, from cy - r with height 2r.
        Text.center(Text.bold, s, Math.round(cx), Text.centerY(Text.bold, Math.round(cy - r), Math.round(r * 2)),
                0xECE4CF, 0);
    }

    /** A little seated-player glyph for seat rails. */
    public static void person(float cx, float cy, float r, int color, int alpha) {
        // The head sits above centre and a flattened ellipse below it forms the shoulders.
        Gfx.fillCircle(cx, cy - r * 0.35f, r * 0.42f, color, alpha);
        ellipse(cx, cy + r * 0.55f, r * 0.75f, r * 0.45f, 0f, color, alpha);
    }

    /** A check-mark tick rendered from primitives. */
    public static void tick(float cx, float cy, float r, int color, int alpha) {
        // Two 1.8-pixel strokes meet at (cx - 0.25r, cy + 0.7r): a short one down from the left
        // and a longer one up to the right.
        Gfx.line(cx - r, cy, cx - r * 0.25f, cy + r * 0.7f, 1.8f, color, alpha);
        Gfx.line(cx - r * 0.25f, cy + r * 0.7f, cx + r, cy - r * 0.75f, 1.8f, color, alpha);
    }

    /** A drawn filled star. */
    public static void star(float cx, float cy, float r, int color, int alpha) {
        // Delegates to Icons.star with its boolean argument set to true.
        Icons.star(cx, cy, r, true, color, alpha);
    }
}
