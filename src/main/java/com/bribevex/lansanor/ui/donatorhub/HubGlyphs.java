/*
 * Paints the hub's icons with Gfx and Icons primitives, each call drawing straight at the given
 * centre with the given alpha, so later fills land on top of earlier ones. The crown, lock, check
 * and arrow scale with a radius, while the perk and facility glyphs use fixed pixel offsets about
 * eleven pixels across. rankColor maps a tier to a gem shade for crown, and perk and facility turn
 * a wire kind code into one of the private glyphs, with a default glyph for unknown codes. Most
 * shapes get their outline by filling a slightly larger dark shape first and then the coloured one
 * inside it.
 */
package com.bribevex.lansanor.ui.donatorhub;

import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Theme;

/**
 * The DONATOR HUB's own vector art: the rank crowns, the lock, the check, the arrow and the perk and
 * facility glyphs.
 */
final class HubGlyphs {

    private HubGlyphs() {
        // pure paint helpers
    }

    /** The tier gem shades. */
    static final int RUBY = 0xE0564A;
    static final int SAPPHIRE = 0x4AA8FF;
    /**
     * Taken from Theme, so the tier 3 gem uses the same value as Theme.EMERALD.
     */
    static final int EMERALD = Theme.EMERALD;
    /** The unranked grey. */
    static final int NONE = 0x8A8676;

    /** The gem shade of a tier (0 none, 1 ruby, 2 sapphire, 3 emerald). */
    static int rankColor(int tier) {
        // Tier 0 and any value outside 1..3, such as 4 or -1, fall through to the NONE grey.
        switch (tier) {
            case 1:
                return RUBY;
            case 2:
                return SAPPHIRE;
            case 3:
                return EMERALD;
            default:
                return NONE;
        }
    }

    /**
     * A rank crown centred on (cx,cy) with a centre gem of {@code gemColor}. {@code lit} false paints the
     * crown in locked greys with a flat grey gem.
     */
    static void crown(float cx, float cy, float r, int gemColor, boolean lit, int alpha) {
        // Lit and locked crowns share one geometry; only these three golds change, from warm gold
        // to flat greys.
        int gold = lit ? 0xC8A24A : 0x6E6A5C;
        int light = lit ? 0xF2D98E : 0x9D9888;
        int dark = lit ? 0x7D6127 : 0x3D3B33;
        // Vertical anchors: with cy=50 and r=10, top is 43.8, base 52.8 and pt 56.2, so the band
        // sits below centre and the points rise above it.
        float top = cy - r * 0.62f;
        float base = cy + r * 0.28f;
        float pt = cy + r * 0.62f;
        // Nine outline vertices: tips at ±r and ±0.42r, valleys at ±0.62r and the centre, then the
        // two base corners at ±0.86r that close the shape.
        float[] px = {
                cx - r, cx - r * 0.62f, cx - r * 0.42f, cx, cx + r * 0.42f, cx + r * 0.62f, cx + r,
                cx + r * 0.86f, cx - r * 0.86f
        };
        float[] py = {
                top + r * 0.12f, base - r * 0.30f, top - r * 0.02f, base - r * 0.42f, top - r * 0.02f,
                base - r * 0.30f, top + r * 0.12f, base, base
        };
        // Each vertex is pushed 1.12 times farther from (cx,cy) and filled dark before the gold,
        // which leaves a thin rim; with r=10 the left tip moves from cx-10 to cx-11.2.
        float[] shadowX = new float[px.length];
        float[] shadowY = new float[px.length];
        for (int i = 0; i < px.length; i++) {
            shadowX[i] = cx + (px[i] - cx) * 1.12f;
            shadowY[i] = cy + (py[i] - cy) * 1.12f;
        }
        Gfx.fillPolygon(shadowX, shadowY, 0x040505, alpha);
        Gfx.fillPolygon(px, py, gold, alpha);
        // The band, a lit-top gradient strip the points sit on.
        int bx = Math.round(cx - r * 0.9f);
        // The band is 1.8r wide and at least 3 px tall; with r=10 and the anchors above, by is
        // round(51.8)=52 and bh is round(4.4)=4, and it gets a 1 px dark border.
        int bw = Math.round(r * 1.8f);
        int by = Math.round(base - 1f);
        int bh = Math.max(3, Math.round(pt - base + 1f));
        Gfx.fillRoundRect(bx - 1, by - 1, bw + 2, bh + 2, 2, 0x040505, alpha);
        Gfx.gradientRoundRect(bx, by, bw, bh, 2, light, dark, alpha);
        // alpha*70>>8 parses as (alpha*70)>>8 and keeps about 27 percent of the alpha, so 255
        // gives a highlight alpha of 69.
        Gfx.hline(bx + 2, by, bw - 4, 0xFFFFFF, alpha * 70 >> 8);
        // Point gems.
        float pr = Math.max(1.4f, r * 0.13f);
        Gfx.fillCircle(cx - r, top + r * 0.1f, pr, light, alpha);
        Gfx.fillCircle(cx - r * 0.42f, top - r * 0.05f, pr, light, alpha);
        Gfx.fillCircle(cx + r * 0.42f, top - r * 0.05f, pr, light, alpha);
        Gfx.fillCircle(cx + r, top + r * 0.1f, pr, light, alpha);
        // The centre gem and its two side studs.
        Icons.gem(cx, base + (pt - base) * 0.5f, Math.max(2f, r * 0.24f), lit ? gemColor : 0x55534A, alpha);
        Gfx.fillCircle(cx - r * 0.55f, base + (pt - base) * 0.5f, Math.max(1f, r * 0.09f),
                lit ? Gfx.shade(gemColor, -20) : dark, alpha);
        Gfx.fillCircle(cx + r * 0.55f, base + (pt - base) * 0.5f, Math.max(1f, r * 0.09f),
                lit ? Gfx.shade(gemColor, -20) : dark, alpha);
        // A glint.
        Gfx.line(cx - r * 0.82f, base - r * 0.10f, cx - r * 0.62f, base - r * 0.45f, 1f, 0xFFFFFF,
                alpha * 60 >> 8);
    }

    /** A padlock centred on (cx,cy), {@code open} shifts the shackle to the side. */
    static void lock(float cx, float cy, float r, boolean open, int color, int alpha) {
        // The body is 1.5r wide and 1.1r tall, with its top just above the centre; the shackle
        // ring is centred 0.35r higher and moves 0.5r left when open.
        float bw = r * 1.5f;
        float bh = r * 1.1f;
        float ty = cy - r * 0.05f;
        Gfx.ring(cx + (open ? -r * 0.5f : 0f), cy - r * 0.35f, r * 0.5f, 1.3f, color, alpha);
        Gfx.fillRect(Math.round(cx - bw / 2f), Math.round(ty), Math.round(bw), Math.round(bh), 0x040505, alpha);
        Gfx.fillRect(Math.round(cx - bw / 2f + 1), Math.round(ty + 1), Math.round(bw - 2), Math.round(bh - 2),
                color, alpha);
        // The keyhole is a 1 px dark slot at least 2 px tall, below the centre.
        Gfx.fillRect(Math.round(cx - 0.5f), Math.round(cy + r * 0.25f), 1, Math.max(2, Math.round(r * 0.4f)),
                0x040505, alpha);
    }

    /** A check mark around (cx,cy). */
    static void check(float cx, float cy, float r, int color, int alpha) {
        // Two strokes joined at (cx-0.3r, cy+0.7r): a short one down from the left and a long one
        // up to the right.
        Gfx.line(cx - r, cy, cx - r * 0.3f, cy + r * 0.7f, 1.6f, color, alpha);
        Gfx.line(cx - r * 0.3f, cy + r * 0.7f, cx + r, cy - r * 0.7f, 1.6f, color, alpha);
    }

    /** An upward arrow centred on (cx,cy). */
    static void up(float cx, float cy, float r, int color, int alpha) {
        // Seven-point arrow: apex at cy-r, head corners at ±r on cy, and a shaft 0.7r wide that
        // runs down to cy+r.
        Gfx.fillPolygon(new float[]{cx, cx + r, cx + r * 0.35f, cx + r * 0.35f, cx - r * 0.35f, cx - r * 0.35f,
                        cx - r},
                new float[]{cy - r, cy, cy, cy + r, cy + r, cy, cy}, color, alpha);
    }

    /** The perk glyph for {@code kind}. Unknown kinds fall back to the tag. */
    static void perk(int kind, float cx, float cy, int color, int alpha) {
        // Luck, zone, supplies and bank ignore color, and supplies always draws a red-liquid
        // flask; a kind such as 8 takes the default and draws the same tag as kind 0.
        switch (kind) {
            case DonatorHubProtocol.DH_PERK_TAG:
                tag(cx, cy, color, alpha);
                break;
            case DonatorHubProtocol.DH_PERK_YELL:
                megaphone(cx, cy, color, alpha);
                break;
            case DonatorHubProtocol.DH_PERK_LUCK:
                clover(cx, cy, alpha);
                break;
            case DonatorHubProtocol.DH_PERK_TRADING:
                exchange(cx, cy, color, alpha);
                break;
            case DonatorHubProtocol.DH_PERK_ZONE:
                island(cx, cy, alpha);
                break;
            case DonatorHubProtocol.DH_PERK_ARMOURY:
                Icons.swords(cx, cy, 4.2f, color, alpha);
                break;
            case DonatorHubProtocol.DH_PERK_SUPPLIES:
                flask(cx, cy, 0xD2524A, alpha);
                break;
            case DonatorHubProtocol.DH_PERK_BANK:
                chest(cx, cy, alpha);
                break;
            default:
                tag(cx, cy, color, alpha);
                break;
        }
    }

    /** The facility glyph for {@code kind}. Unknown kinds fall back to a gold gem. */
    static void facility(int kind, float cx, float cy, int alpha) {
        // Every facility glyph uses fixed colours, so the call takes no colour; kind 10 or any
        // other unlisted code gets a gold gem of radius 3.
        switch (kind) {
            case DonatorHubProtocol.DH_FAC_BANK:
                chest(cx, cy, alpha);
                break;
            case DonatorHubProtocol.DH_FAC_POOL:
                droplet(cx, cy, 0x5FC8E8, alpha);
                break;
            case DonatorHubProtocol.DH_FAC_SHOP:
                coins(cx, cy, alpha);
                break;
            case DonatorHubProtocol.DH_FAC_FORGE:
                anvil(cx, cy, alpha);
                break;
            case DonatorHubProtocol.DH_FAC_MINING:
                pickaxe(cx, cy, alpha);
                break;
            case DonatorHubProtocol.DH_FAC_BOSS:
                Icons.skull(cx, cy, 4.6f, 0xE2443A, alpha);
                break;
            case DonatorHubProtocol.DH_FAC_MONSTERS:
                Icons.swords(cx, cy, 4.2f, 0xF2D98E, alpha);
                break;
            case DonatorHubProtocol.DH_FAC_WOODCUTTING:
                tree(cx, cy, alpha);
                break;
            case DonatorHubProtocol.DH_FAC_PORTAL:
                portal(cx, cy, alpha);
                break;
            case DonatorHubProtocol.DH_FAC_COOKING:
                flame(cx, cy, alpha);
                break;
            default:
                Icons.gem(cx, cy, 3f, 0xC8A24A, alpha);
                break;
        }
    }

    // ==================== the glyphs ====================

    private static void tag(float cx, float cy, int color, int alpha) {
        // A right-pointing tag about 10.5 px wide and 7 px tall, with a dark hole punched near its
        // point.
        float[] x = {cx - 5f, cx + 2f, cx + 5.5f, cx + 2f, cx - 5f};
        float[] y = {cy - 3.5f, cy - 3.5f, cy, cy + 3.5f, cy + 3.5f};
        Gfx.fillPolygon(x, y, color, alpha);
        Gfx.fillCircle(cx + 1.5f, cy, 1.1f, 0x040505, alpha);
    }

    /**
     * A cone flaring right from a narrow mouth at cx-4, plus a 2x4 handle below the mouth.
     */
    private static void megaphone(float cx, float cy, int color, int alpha) {
        float[] x = {cx - 4f, cx - 1f, cx + 5f, cx + 5f, cx - 1f, cx - 4f};
        float[] y = {cy - 1.8f, cy - 1.8f, cy - 5f, cy + 5f, cy + 1.8f, cy + 1.8f};
        Gfx.fillPolygon(x, y, color, alpha);
        Gfx.fillRect(Math.round(cx - 3f), Math.round(cy + 1f), 2, 4, color, alpha);
    }

    /**
     * Four green lobes 2.2 px out on the diagonals, a light centre dot and a stem toward the lower
     * right.
     */
    private static void clover(float cx, float cy, int alpha) {
        int lobe = 0x4FCF6E;
        Gfx.fillCircle(cx - 2.2f, cy - 2.2f, 2.4f, lobe, alpha);
        Gfx.fillCircle(cx + 2.2f, cy - 2.2f, 2.4f, lobe, alpha);
        Gfx.fillCircle(cx - 2.2f, cy + 2.2f, 2.4f, lobe, alpha);
        Gfx.fillCircle(cx + 2.2f, cy + 2.2f, 2.4f, lobe, alpha);
        Gfx.fillCircle(cx, cy, 1.4f, Theme.EMERALD_LIGHT, alpha);
        Gfx.line(cx + 1f, cy + 2f, cx + 4f, cy + 5.5f, 1.1f, 0x2B7A3E, alpha);
    }

    /**
     * Two opposite arrows: the top one points right and the bottom one left, each a line capped by
     * a filled triangle.
     */
    private static void exchange(float cx, float cy, int color, int alpha) {
        Gfx.line(cx - 4.5f, cy - 2f, cx + 4f, cy - 2f, 1.3f, color, alpha);
        Gfx.fillPolygon(new float[]{cx + 5.5f, cx + 2.5f, cx + 2.5f},
                new float[]{cy - 2f, cy - 4.5f, cy + 0.5f}, color, alpha);
        Gfx.line(cx + 4.5f, cy + 2.5f, cx - 4f, cy + 2.5f, 1.3f, color, alpha);
        Gfx.fillPolygon(new float[]{cx - 5.5f, cx - 2.5f, cx - 2.5f},
                new float[]{cy + 2.5f, cy, cy + 5f}, color, alpha);
    }

    private static void island(float cx, float cy, int alpha) {
        // The water disc is drawn at (alpha*200)>>8, about 78 percent of alpha (255 gives 199), so
        // the land and gem over it stand out.
        Gfx.fillCircle(cx, cy + 2.5f, 5f, 0x2A6F8F, alpha * 200 >> 8);
        Gfx.fillPolygon(new float[]{cx - 4.5f, cx - 1f, cx + 1.5f, cx + 4.5f},
                new float[]{cy + 3f, cy - 1.5f, cy + 0.5f, cy + 3f}, 0x3FAE5C, alpha);
        Icons.gem(cx + 0.5f, cy - 3.5f, 1.8f, 0xF2D98E, alpha);
    }

    /** A potion flask (the Supplies bullet). */
    static void flask(float cx, float cy, int liquid, int alpha) {
        // A 3x3 neck above a dark outer disc and a 3.4 px liquid disc; the faint white dot on top
        // gives the shine.
        Gfx.fillRect(Math.round(cx - 1.5f), Math.round(cy - 5f), 3, 3, 0xB9AD8F, alpha);
        Gfx.fillCircle(cx, cy + 1.5f, 4.2f, 0x040505, alpha);
        Gfx.fillCircle(cx, cy + 1.5f, 3.4f, liquid, alpha);
        Gfx.fillCircle(cx - 1.2f, cy + 0.3f, 1f, 0xFFFFFF, alpha * 120 >> 8);
    }

    private static void chest(float cx, float cy, int alpha) {
        // The dark 12x10 backing sits 1 px left and 2 px above the lid, so it frames both the lid
        // and the body.
        int x = Math.round(cx - 5f);
        int y = Math.round(cy - 3f);
        Gfx.fillRoundRect(x - 1, y - 2, 12, 10, 2, 0x040505, alpha);
        Gfx.fillRoundRect(x, y - 1, 10, 4, 2, 0x8A5A2B, alpha);
        Gfx.fillRect(x, y + 3, 10, 4, 0x6B4320, alpha);
        Gfx.hline(x, y + 3, 10, 0xC8A24A, alpha);
        Gfx.fillRect(x + 4, y + 2, 2, 3, 0xF2D98E, alpha);
    }

    private static void droplet(float cx, float cy, int color, int alpha) {
        Gfx.fillPolygon(new float[]{cx, cx + 3.6f, cx - 3.6f},
                new float[]{cy - 5.5f, cy + 0.5f, cy + 0.5f}, color, alpha);
        Gfx.fillCircle(cx, cy + 1.6f, 3.7f, color, alpha);
        Gfx.fillCircle(cx - 1.2f, cy + 1f, 1.1f, 0xFFFFFF, alpha * 150 >> 8);
    }

    private static void coins(float cx, float cy, int alpha) {
        // Coins are drawn from the top one (i=2, at cy-1.8) downward, so each lower coin covers
        // the one above; only the top coin is light gold.
        for (int i = 2; i >= 0; i--) {
            float y = cy + 3f - i * 2.4f;
            Gfx.fillCircle(cx - 0.5f, y, 4f, 0x040505, alpha);
            Gfx.fillCircle(cx - 0.5f, y - 0.4f, 3.4f, i == 2 ? 0xF2D98E : 0xC8A24A, alpha);
        }
    }

    private static void anvil(float cx, float cy, int alpha) {
        int ink = 0x9AA3A8;
        Gfx.fillPolygon(new float[]{cx - 6f, cx + 4f, cx + 5.5f, cx + 2.5f, cx + 2f, cx - 2f, cx - 2.5f,
                        cx - 3.5f},
                new float[]{cy - 3f, cy - 3f, cy - 1.5f, cy - 0.5f, cy + 1.5f, cy + 1.5f, cy - 0.5f,
                        cy - 0.5f}, ink, alpha);
        // The foot uses the body grey darkened by Gfx.shade with -40, and a faint white line
        // lights the top face.
        Gfx.fillRect(Math.round(cx - 4f), Math.round(cy + 2f), 8, 2, Gfx.shade(ink, -40), alpha);
        Gfx.hline(Math.round(cx - 5f), Math.round(cy - 3f), 9, 0xFFFFFF, alpha * 90 >> 8);
    }

    private static void pickaxe(float cx, float cy, int alpha) {
        // The handle is drawn first so the steel head covers its upper end.
        Gfx.line(cx - 3.5f, cy + 4.5f, cx + 2.5f, cy - 2.5f, 1.4f, 0x8A5A2B, alpha);
        Gfx.fillPolygon(new float[]{cx - 3.5f, cx + 1f, cx + 5.5f, cx + 4f, cx + 1f, cx - 2f},
                new float[]{cy - 4.5f, cy - 5.5f, cy - 1f, cy - 1f, cy - 3.6f, cy - 3.4f}, 0xB6C0C4, alpha);
    }

    private static void tree(float cx, float cy, int alpha) {
        // The trunk is drawn before the canopy, so only its lower part shows below the dark-edged
        // green disc.
        Gfx.fillRect(Math.round(cx - 1f), Math.round(cy + 1f), 2, 5, 0x7A4F27, alpha);
        Gfx.fillCircle(cx, cy - 1.5f, 4.6f, 0x040505, alpha);
        Gfx.fillCircle(cx, cy - 1.5f, 3.9f, 0x3F9A4F, alpha);
        Gfx.fillCircle(cx - 1.3f, cy - 2.8f, 1.4f, 0x7FD28A, alpha * 160 >> 8);
    }

    private static void portal(float cx, float cy, int alpha) {
        // A dark purple disc under two rings; the inner ring uses (alpha*180)>>8 so it reads as a
        // depth glow.
        Gfx.fillCircle(cx, cy, 4.8f, 0x2E1A4A, alpha);
        Gfx.ring(cx, cy, 4.6f, 1.6f, 0xB07CF0, alpha);
        Gfx.ring(cx, cy, 2.3f, 1f, 0xD8B8FF, alpha * 180 >> 8);
    }

    private static void flame(float cx, float cy, int alpha) {
        // An orange outer flame with a smaller yellow core drawn over its lower part; both share
        // the flat bottom at cy+4.
        Gfx.fillPolygon(new float[]{cx, cx + 4f, cx + 3f, cx - 3f, cx - 4f},
                new float[]{cy - 6f, cy, cy + 4f, cy + 4f, cy}, 0xE8742C, alpha);
        Gfx.fillPolygon(new float[]{cx, cx + 2f, cx + 1.5f, cx - 1.5f, cx - 2f},
                new float[]{cy - 2f, cy + 1f, cy + 4f, cy + 4f, cy + 1f}, 0xF8D26A, alpha);
    }
}
