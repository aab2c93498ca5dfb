/*
 * Static drawing helpers for the battle-pass screens, all painted through Gfx, Icons and per-pixel
 * loops clipped to Rasterizer2D's leftX/topY/bottomX/bottomY bounds. The helpers keep no state:
 * every particle position, size and colour comes from hash(index, salt) together with the caller's
 * clock value, so the same inputs always give the same frame. Easing curves (smooth, easeOut)
 * shape glow falloff and particle motion. Composite glyphs are stacked fill/ring/line calls whose
 * order matters, because each later call paints over the earlier ones.
 */
package com.bribevex.lansanor.ui.battlepass;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.Theme;

/**
 * The little crafted flourishes that keep the Battle Pass from looking like
 * a spreadsheet — every one built from the same flat-shaded, deterministic
 * pixel painter: stars, medallions, sparkles, eases.
 */
final class BpGfx {

    /**
     * Holder for static helpers only; no instances are created.
     */
    private BpGfx() {}

    // --- palette ---------------------------------------------------------------------

    private static final int[] RARITY = {
            0xA9B3AC, 0x3CCF80, 0x4FA6FF, 0xBB78F7, 0xFFC844,
    };
    /**
     * Indexed in step with RARITY, so both arrays must keep the same length and order.
     */
    private static final String[] RARITY_LABEL = {
            "Common", "Uncommon", "Rare", "Epic", "Legendary",
    };

    /** Colour for a reward rarity (0 = common .. 4 = legendary). */
    static int rarity(int r) {
        // The index is clamped into the table, so bad rarities never throw: -3 gives the common
        // grey and 9 gives the legendary gold.
        return RARITY[Math.max(0, Math.min(RARITY.length - 1, r))];
    }

    /**
     * Label matching rarity(r), clamped the same way, so an out-of-range value still yields
     * "Common" or "Legendary".
     */
    static String rarityLabel(int r) {
        return RARITY_LABEL[Math.max(0, Math.min(RARITY_LABEL.length - 1, r))];
    }

    /** Deterministic pseudo-random float in [0,1] — a stable per-index stream. */
    static float hash(int i, int salt) {
        // Mixes the index and salt with multiply/xor-shift rounds; int overflow wraps silently,
        // which the mixing relies on. Different salts give independent streams for the same index.
        int h = i * 0x27d4eb2d + salt * 0x165667b1;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        h *= 0x297a2d39;
        h ^= h >>> 15;
        // Keeps the low 24 bits and divides by their maximum, so 0 maps to 0.0 and 0xFFFFFF to
        // exactly 1.0; for example i = 0 and salt = 0 leave h at 0 and return 0.
        return (h & 0xFFFFFF) / 16777215f;
    }

    /** Smoothstep ease. */
    static float smooth(float t) {
        // Input is clamped to [0,1] first. t = 0.5 gives 0.5 and t = 0.25 gives 0.15625, so the
        // curve is flat at both ends.
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    /** Ease-out cubic. */
    static float easeOut(float t) {
        // Input is clamped to [0,1]; t = 0.5 gives 1 − 0.125 = 0.875, so most of the motion
        // happens early.
        float x = 1f - Math.max(0f, Math.min(1f, t));
        return 1f - x * x * x;
    }

    // --- glows & sparkles ------------------------------------------------------------

    /** Faint radial glow — the cheap way to make a thing feel warm. */
    static void softGlow(float cx, float cy, float radius, int rgb, int alpha) {
        // Zero or negative alpha or radius draws nothing and also keeps r2 from being zero in the
        // division below.
        if (alpha <= 0 || radius <= 0) return;
        int x0 = Math.max(Rasterizer2D.leftX, (int) Math.floor(cx - radius));
        // The loop below is inclusive, so the right and bottom edges are capped at bottomX − 1 and
        // bottomY − 1.
        int x1 = Math.min(Rasterizer2D.bottomX - 1, (int) Math.ceil(cx + radius));
        int y0 = Math.max(Rasterizer2D.topY, (int) Math.floor(cy - radius));
        int y1 = Math.min(Rasterizer2D.bottomY - 1, (int) Math.ceil(cy + radius));
        float r2 = radius * radius;
        for (int y = y0; y <= y1; y++) {
            // Distances are measured from pixel centres, which keeps the glow symmetric around
            // fractional centres.
            float dy = (y + 0.5f) - cy;
            for (int x = x0; x <= x1; x++) {
                float dx = (x + 0.5f) - cx;
                float d2 = dx * dx + dy * dy;
                if (d2 >= r2) continue;
                float f = 1f - d2 / r2;
                // Alpha falls off as (1 − d²/r²)², with no square root needed. For radius 10, a
                // pixel 5 away gives f = 0.75, so alpha 200 becomes 112.
                Gfx.pixel(x, y, rgb, (int) (alpha * f * f));
            }
        }
    }

    /** A 4-point sparkle — bright core, long fading rays. */
    static void sparkle(float cx, float cy, float size, int rgb, int alpha) {
        // Sizes below 0.6 are skipped as too small to read.
        if (alpha <= 0 || size < 0.6f) return;
        // The halo is drawn first at a third of the alpha and radius 1.6×size, so the rays and
        // core paint over it.
        softGlow(cx, cy, size * 1.6f, rgb, alpha / 3);
        // The vertical ray spans 3×size and the horizontal ray only 2×size at three-quarter alpha,
        // giving the tall four-point shape. Stroke widths never drop below 0.8; size 2 gives
        // widths of 0.8 for both.
        Gfx.line(cx, cy - size * 1.5f, cx, cy + size * 1.5f, Math.max(0.8f, size * 0.3f), rgb, alpha);
        Gfx.line(cx - size, cy, cx + size, cy, Math.max(0.8f, size * 0.26f), rgb, alpha * 3 / 4);
        Gfx.fillCircle(cx, cy, Math.max(0.7f, size * 0.35f), 0xFFFFFF, alpha);
    }

    /**
     * A field of temporal sparkles over {@code area} — each particle has its own
     * rhythm, position and life, all derived from time, no allocation.
     *
     * @param count particle budget
     * @param seed  distinguishes one sprinkle zone from another
     */
    static void ambientSparkles(Rect area, int seed, long now, int count, int rgb, float intensity) {
        // Zero or negative intensity skips all hash work; a count of zero or less also draws
        // nothing.
        if (intensity <= 0f) return;
        for (int i = 0; i < count; i++) {
            // Each particle gets its own period, between 1300 and 2800 ms, and its own phase
            // offset.
            float period = 1300f + hash(i, seed + 3) * 1500f;
            float phase = hash(i, seed + 4);
            // Position within the current cycle, in [0,1). Period 2000, phase 0.25 and now 1500
            // give 0.75 + 0.25, which wraps to 0.
            float t = ((now / period) + phase) % 1f;
            // sin² of π·t is 0 at both cycle edges and 1 at mid-cycle, so each particle fades in
            // and out once per cycle.
            float tw = (float) Math.sin(t * Math.PI);
            tw *= tw;
            // position re-rolls slowly so sparkles drift rather than freeze
            int cycle = (int) (now / period + phase);
            float x = area.x + hash(i * 31 + cycle, seed) * area.w;
            float y = area.y + hash(i * 17 + cycle, seed + 1) * area.h;
            float size = 1.4f + hash(i, seed + 2) * 2.2f;
            // Every third particle is white and the rest use rgb; size shrinks to 60% at the cycle
            // edges.
            sparkle(x, y, size * (0.6f + tw * 0.4f), i % 3 == 0 ? 0xFFFFFF : rgb,
                    (int) (210 * tw * intensity));
        }
    }

    /**
     * One-shot particle burst from (cx, cy) at elapsed {@code t} ms.
     * {@code life} ms to fade.
     */
    static void burst(float cx, float cy, long t, int life, int count, float reach, int rgb, int seed) {
        // Outside the [0, life] window nothing is drawn, so callers can call this every frame with
        // the elapsed time.
        if (t < 0 || t > life) return;
        float k = t / (float) life;                 // 0 → 1
        // Quadratic fade; halfway through, alpha is scaled by 0.25.
        float fade = (1f - k) * (1f - k);
        for (int i = 0; i < count; i++) {
            double ang = hash(i, seed) * Math.PI * 2;
            // easeOut(k·1.3) reaches full distance at k ≈ 0.77 and holds there. At k = 0.5 the
            // factor is about 0.957. Each particle's reach lies between 35% and 100% of reach.
            float dist = reach * (0.35f + hash(i, seed + 1) * 0.65f) * easeOut(k * 1.3f);
            float x = cx + (float) Math.cos(ang) * dist;
            // Vertical spread is squashed to 0.8 and a downward drift of 12·k² px is added,
            // reaching 12 px at the end of life.
            float y = cy + (float) Math.sin(ang) * dist * 0.8f + 12f * k * k;   // slight gravity
            float size = 1.1f + hash(i, seed + 2) * 1.9f;
            // Every fourth particle is white, the next is pale gold, and the other two use rgb.
            int c = i % 4 == 0 ? 0xFFFFFF : (i % 4 == 1 ? 0xF2D98E : rgb);
            // Every third particle is a full sparkle and the others are plain dots, with peak
            // alphas of 240 and 230.
            if (i % 3 == 0) sparkle(x, y, size * 1.2f, c, (int) (fade * 240));
            else Gfx.fillCircle(x, y, size * 0.7f, c, (int) (fade * 230));
        }
    }

    /**
     * Rotating god-rays from (cx, cy) — a starburst.
     */
    static void rays(float cx, float cy, float inner, float outer, int count, double angle,
                     int rgb, int alpha) {
        // Nothing is drawn when outer ≤ inner or alpha ≤ 0.
        if (alpha <= 0 || outer <= inner) return;
        int x0 = Math.max(Rasterizer2D.leftX, (int) Math.floor(cx - outer));
        int x1 = Math.min(Rasterizer2D.bottomX - 1, (int) Math.ceil(cx + outer));
        int y0 = Math.max(Rasterizer2D.topY, (int) Math.floor(cy - outer));
        int y1 = Math.min(Rasterizer2D.bottomY - 1, (int) Math.ceil(cy + outer));
        // Rays start at 70% of inner, so they emerge from just inside the inner radius rather than
        // from the centre.
        float blunt = inner * 0.7f;
        for (int y = y0; y <= y1; y++) {
            float dy = (y + 0.5f) - cy;
            for (int x = x0; x <= x1; x++) {
                float dx = (x + 0.5f) - cx;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                // Pixels inside the blunt radius or at/after outer are skipped.
                if (d < blunt || d >= outer) continue;
                double a = Math.atan2(dy, dx) - angle;
                // count alternating rays, each a soft wedge
                float w = (float) Math.cos(a * count);
                // Negative lobes are discarded, leaving dark gaps between rays; squaring sharpens
                // each wedge.
                if (w <= 0f) continue;
                w *= w;
                // Alpha ramps up over half the inner radius (never less than 1 px) past blunt,
                // then falls quadratically to zero at outer.
                float fadeIn = smooth((d - blunt) / Math.max(1f, inner * 0.5f));
                float fadeOut = 1f - d / outer;
                int a2 = (int) (alpha * w * fadeIn * fadeOut * fadeOut);
                if (a2 > 0) Gfx.pixel(x, y, rgb, a2);
            }
        }
    }

    /**
     * A diagonal shine band sweeping once across {@code r}. {@code phase} 0 → 1.
     */
    static void shine(Rect r, float phase, int alpha) {
        // The phase endpoints are excluded, which is when the band is entirely off the rect
        // anyway.
        if (alpha <= 0 || phase <= 0f || phase >= 1f) return;
        // Half-width of the band in pixels.
        float band = 10f;
        // Total travel moves the band from fully off the left edge, including its lean, to fully
        // off the right edge. For w 100 and h 20, travel is 132, and phase 0.5 puts pos at −22 +
        // 66 = 44.
        float travel = r.w + r.h * 0.6f + band * 2;
        float pos = -band - r.h * 0.6f + travel * phase;
        int l = Math.max(r.x, Rasterizer2D.leftX);
        // Right and bottom limits are exclusive, matching the < tests in the loops.
        int rt = Math.min(r.right(), Rasterizer2D.bottomX);
        int t = Math.max(r.y, Rasterizer2D.topY);
        int b = Math.min(r.bottom(), Rasterizer2D.bottomY);
        for (int y = t; y < b; y++) {
            // Rows nearer the top are pushed right by 0.6 px per row, so the band slants.
            float off = (r.bottom() - y) * 0.6f;     // lean the band
            for (int x = l; x < rt; x++) {
                float d = Math.abs((x - r.x) - off - pos);
                if (d >= band) continue;
                float f = 1f - d / band;
                // Brightness falls as (1 − d/band)², so the centre line is brightest.
                Gfx.pixel(x, y, 0xFFFFFF, (int) (alpha * f * f));
            }
        }
    }

    // --- glyphs ----------------------------------------------------------------------

    /** A hand-painted checkmark. */
    static void check(float cx, float cy, float r, int rgb, int alpha) {
        // Stroke width scales with r but never goes below 1.3 px.
        float t = Math.max(1.3f, r * 0.42f);
        // A short down-stroke to the knee at (−0.3r, +0.7r), followed by the long up-stroke to the
        // upper right.
        Gfx.line(cx - r, cy, cx - r * 0.3f, cy + r * 0.7f, t, rgb, alpha);
        Gfx.line(cx - r * 0.3f, cy + r * 0.7f, cx + r, cy - r * 0.75f, t, rgb, alpha);
    }

    /** A hand-painted padlock — shackle, body, keyhole. */
    static void lock(float cx, float cy, float r, int rgb, int alpha) {
        // The body is 1.7r wide and 1.3r tall, and its top sits slightly above cy.
        int bw = Math.round(r * 1.7f), bh = Math.round(r * 1.3f);
        int bx = Math.round(cx - bw / 2f), by = Math.round(cy - r * 0.15f);
        // The shackle ring is centred on the body's top edge; the body is drawn after it and
        // covers the lower half.
        Gfx.ring(cx, by - r * 0.05f, r * 0.55f, Math.max(1f, r * 0.24f), rgb, alpha);
        Gfx.fillRoundRect(bx, by, bw, bh, 1, rgb, alpha);
        // A one-pixel-wide keyhole in the middle third of the body, painted black at half alpha.
        Gfx.fillRect(Math.round(cx), by + bh / 3, 1, Math.max(1, bh / 3), 0x000000, alpha / 2);
    }

    /** Emerald medallion: ring + check, cast shadow. */
    static void checkBadge(float cx, float cy, float r, int alpha) {
        // A disc 1 px larger in near-black goes down first as a shadow rim; fill, ring and check
        // then paint over it in that order.
        Gfx.fillCircle(cx, cy, r + 1f, 0x040505, alpha);
        Gfx.fillCircle(cx, cy, r, Theme.EMERALD_DARK, alpha);
        Gfx.ring(cx, cy, r, 1f, Theme.EMERALD, alpha);
        // The check is nudged up 0.3 px to sit visually centred in the ring.
        check(cx, cy - 0.3f, r * 0.55f, 0xFFFFFF, alpha);
    }

    /** Dim gold medallion with a lock. */
    static void lockBadge(float cx, float cy, float r, int alpha) {
        // Same layering as checkBadge, with dark gold tones and a lock scaled to 62% of the
        // radius.
        Gfx.fillCircle(cx, cy, r + 1f, 0x040505, alpha);
        Gfx.fillCircle(cx, cy, r, 0x241D0C, alpha);
        Gfx.ring(cx, cy, r, 1f, 0x7D6127, alpha);
        lock(cx, cy, r * 0.62f, 0xC8A24A, alpha);
    }

    /** A crown with an emerald jewel. */
    static void crown(float cx, float cy, float r, int rgb, int alpha) {
        // Seven points trace the base corners and three spikes: outer tips at −0.55r and the
        // centre tip at −0.8r, with dips at −0.05r.
        float[] xs = {cx - r, cx - r, cx - r * 0.5f, cx, cx + r * 0.5f, cx + r, cx + r};
        float[] ys = {cy + r * 0.55f, cy - r * 0.55f, cy - r * 0.05f, cy - r * 0.8f,
                cy - r * 0.05f, cy - r * 0.55f, cy + r * 0.55f};
        Gfx.fillPolygon(xs, ys, rgb, alpha);
        // A band just below the crown body, at least 1 px tall.
        Gfx.fillRect(Math.round(cx - r), Math.round(cy + r * 0.62f),
                Math.round(r * 2), Math.max(1, Math.round(r * 0.28f)), rgb, alpha);
        // Pearls cap each spike tip, slightly above the polygon points.
        Gfx.fillCircle(cx, cy - r * 0.86f, Math.max(0.9f, r * 0.17f), rgb, alpha);
        Gfx.fillCircle(cx - r, cy - r * 0.62f, Math.max(0.8f, r * 0.14f), rgb, alpha);
        Gfx.fillCircle(cx + r, cy - r * 0.62f, Math.max(0.8f, r * 0.14f), rgb, alpha);
        // The emerald jewel sits on the body, always in Theme.EMERALD regardless of rgb.
        Gfx.fillCircle(cx, cy + r * 0.22f, Math.max(0.8f, r * 0.17f), Theme.EMERALD, alpha);
    }

    /** A tiny clock face. */
    static void clock(float cx, float cy, float r, int rgb, int alpha) {
        // Delegates to Icons.clock with the same arguments.
        Icons.clock(cx, cy, r, rgb, alpha);
    }

    // --- reward-category glyphs ------------------------------------------------------

    /**
     * A tier-reward medallion by category — every tile gets an identity beyond
     * its stat tag.
     *
     * @param category reward category
     */
    static void rewardGlyph(int category, float cx, float cy, float r, int rgb, int alpha) {
        // Only 7, 8 and 9 have their own glyphs; every other value, including negative ones, falls
        // through to the pennant. This numbering differs from the 0..4 range used by
        // categoryColor.
        switch (category) {
            case 7:                                  // TITLE — a scroll
                titleScroll(cx, cy, r, rgb, alpha);
                break;
            case 8:                                  // EMOTE — a waving figure
                emote(cx, cy, r, rgb, alpha);
                break;
            case 9:                                  // a spiral
                swirl(cx, cy, r, rgb, alpha);
                break;
            default:                                 // a pennant with a star
                badge(cx, cy, r, rgb, alpha);
                break;
        }
    }

    /** Title reward: a parchment scroll with dark end rollers and name bars. */
    static void titleScroll(float cx, float cy, float r, int rgb, int alpha) {
        float w = r * 1.5f, h = r * 0.62f;
        // Darker tone shared by the rollers and name bars.
        int dark = Gfx.shade(rgb, -70);
        // end rollers
        Gfx.fillPolygon(new float[]{cx - w - r * 0.42f, cx - w + r * 0.1f, cx - w + r * 0.1f,
                        cx - w - r * 0.42f, cx - w - r * 0.2f},
                new float[]{cy - h * 0.25f, cy - h * 0.25f, cy + h * 1.15f, cy + h * 1.15f, cy + h * 0.45f},
                dark, alpha);
        // Mirror of the left roller. Both are drawn before the body so the body overlaps their
        // inner edges.
        Gfx.fillPolygon(new float[]{cx + w + r * 0.42f, cx + w - r * 0.1f, cx + w - r * 0.1f,
                        cx + w + r * 0.42f, cx + w + r * 0.2f},
                new float[]{cy - h * 0.25f, cy - h * 0.25f, cy + h * 1.15f, cy + h * 1.15f, cy + h * 0.45f},
                dark, alpha);
        // body + bright top strip
        Gfx.fillRoundRect(Math.round(cx - w), Math.round(cy - h), Math.round(w * 2), Math.round(h * 2), 2, rgb, alpha);
        // A quarter-alpha white highlight one pixel inside the top edge, inset 2 px each side.
        Gfx.hline(Math.round(cx - w + 2), Math.round(cy - h + 1), Math.round(w * 2 - 4), 0xFFFFFF, alpha / 4);
        // "name" bars
        Gfx.fillRect(Math.round(cx - w * 0.62f), Math.round(cy - h * 0.32f),
                Math.round(w * 1.24f), Math.max(1, Math.round(r * 0.13f)), dark, alpha);
        // The second name bar is shorter and lower, so the pair reads as text lines.
        Gfx.fillRect(Math.round(cx - w * 0.42f), Math.round(cy + h * 0.22f),
                Math.round(w * 0.84f), Math.max(1, Math.round(r * 0.13f)), dark, alpha);
    }

    /** Emote reward: a waving stick figure with motion lines. */
    static void emote(float cx, float cy, float r, int rgb, int alpha) {
        // Shared stroke width, at least 1.2 px.
        float t = Math.max(1.2f, r * 0.2f);
        // head + torso
        Gfx.fillCircle(cx - r * 0.1f, cy - r * 0.62f, r * 0.24f, rgb, alpha);
        // The torso runs from under the head down to the hip point at +0.32r, where both legs
        // start.
        Gfx.line(cx - r * 0.1f, cy - r * 0.34f, cx - r * 0.05f, cy + r * 0.32f, t, rgb, alpha);
        // legs
        Gfx.line(cx - r * 0.05f, cy + r * 0.32f, cx - r * 0.38f, cy + r * 0.92f, t, rgb, alpha);
        Gfx.line(cx - r * 0.05f, cy + r * 0.32f, cx + r * 0.3f, cy + r * 0.92f, t, rgb, alpha);
        // arms — one low, one waving up
        Gfx.line(cx - r * 0.08f, cy - r * 0.18f, cx - r * 0.55f, cy + r * 0.15f, t, rgb, alpha);
        // The raised arm ends near (cx + 0.48r, cy − 0.62r), which is roughly where the wave arcs
        // are centred.
        Gfx.line(cx - r * 0.08f, cy - r * 0.18f, cx + r * 0.48f, cy - r * 0.62f, t, rgb, alpha);
        // wave lines
        for (int i = 0; i < 2; i++) {
            // Two arcs of radius 0.32r and 0.54r.
            float rr = r * (0.32f + i * 0.22f);
            float px = 0f, py = 0f;
            for (int s = 0; s <= 6; s++) {
                // Each arc sweeps from −0.55π to −0.05π in 6 segments, curving above and to the
                // right of the hand.
                double a = -Math.PI * 0.55 + (Math.PI * 0.5) * (s / 6.0);
                float x = cx + r * 0.5f + (float) Math.cos(a) * rr;
                float y = cy - r * 0.62f + (float) Math.sin(a) * rr;
                // Step 0 only seeds px/py, so 6 lines are drawn. The inner arc gets two-thirds
                // alpha and the outer arc one-third.
                if (s > 0) Gfx.line(px, py, x, y, 1f, rgb, alpha * (2 - i) / 3);
                px = x;
                py = y;
            }
        }
    }

    /** A dense spiral with a bright pip. */
    static void swirl(float cx, float cy, float r, int rgb, int alpha) {
        // The spiral starts from the exact centre, so the first segment links the centre to the
        // 12%-radius start point.
        float px = cx, py = cy;
        int steps = 34;
        for (int s = 1; s <= steps; s++) {
            double k = s / (double) steps;
            // 3.2π is 1.6 turns over 34 segments, while the radius grows linearly from 0.12r to r.
            double a = Math.PI * k * 3.2;
            float rr = (float) (r * (0.12 + k * 0.88));
            float x = cx + (float) Math.cos(a) * rr;
            float y = cy + (float) Math.sin(a) * rr * 0.86f;
            // Stroke width grows from about 0.9 to 2.3 and alpha from 45% to 100% toward the
            // outside.
            Gfx.line(px, py, x, y, (float) (0.9 + k * 1.4), rgb, (int) (alpha * (0.45 + k * 0.55)));
            px = x;
            py = y;
        }
        // The white pip is drawn last so it sits on top of the spiral's inner end.
        Gfx.fillCircle(cx, cy, Math.max(1f, r * 0.16f), 0xFFFFFF, alpha * 3 / 4);
    }

    /** Default reward: a little pennant with a star. */
    static void badge(float cx, float cy, float r, int rgb, int alpha) {
        float[] xs = {cx - r * 0.85f, cx + r * 0.85f, cx + r * 0.8f, cx, cx - r * 0.8f};
        float[] ys = {cy - r * 0.85f, cy - r * 0.85f, cy + r * 0.15f, cy + r, cy + r * 0.15f};
        // The outer pentagon, darkened by 60, forms a rim around the brighter inner pentagon drawn
        // next.
        Gfx.fillPolygon(xs, ys, Gfx.shade(rgb, -60), alpha);
        float[] xi = {cx - r * 0.68f, cx + r * 0.68f, cx + r * 0.64f, cx, cx - r * 0.64f};
        float[] yi = {cy - r * 0.7f, cy - r * 0.7f, cy + r * 0.1f, cy + r * 0.8f, cy + r * 0.1f};
        Gfx.fillPolygon(xi, yi, rgb, alpha);
        // The star is light cream, independent of rgb, and drawn last.
        Icons.star(cx, cy - r * 0.05f, r * 0.42f, true, 0xFFF6D8, alpha);
    }

    // --- category language -----------------------------------------------------------

    /** Per-category accent colour — PvM reads orange, PvP red, skilling blue, etc. */
    static int categoryColor(int category) {
        // Values 0..4 have their own colours; anything else, including negatives, gets the
        // challenge gold. Minigame and exploration reuse the epic and uncommon rarity colours.
        switch (category) {
            case 0:
                return 0xE0784A;   // PVM — ember
            case 1:
                return 0xE2443A;   // PVP — crimson
            case 2:
                return 0x6FC2E8;   // SKILLING — sky
            case 3:
                return 0xBB78F7;   // MINIGAME — arcane
            case 4:
                return 0x3CCF80;   // EXPLORATION — jade
            default:
                return 0xC8A24A;   // CHALLENGE — brass gold
        }
    }

    /**
     * Uses the same mapping as categoryColor, so label and colour always agree for any value.
     */
    static String categoryLabel(int category) {
        switch (category) {
            case 0:
                return "PvM";
            case 1:
                return "PvP";
            case 2:
                return "Skilling";
            case 3:
                return "Minigame";
            case 4:
                return "Exploration";
            default:
                return "Challenge";
        }
    }

    /** Hand-painted glyphs for every category — read as game modes at a glance. */
    static void categoryGlyph(int category, float cx, float cy, float r, int rgb, int alpha) {
        switch (category) {
            case 0: { // PVM — a sword
                // The blade runs lower-left to upper-right at width ≥ 1.4, and the crossguard line
                // below is perpendicular to it.
                Gfx.line(cx - r * 0.7f, cy + r * 0.7f, cx + r * 0.75f, cy - r * 0.75f,
                        Math.max(1.4f, r * 0.24f), rgb, alpha);
                Gfx.line(cx - r * 0.75f, cy + r * 0.15f, cx - r * 0.15f, cy + r * 0.75f,
                        Math.max(1.2f, r * 0.2f), rgb, alpha);
                // pommel
                Gfx.fillCircle(cx - r * 0.8f, cy + r * 0.8f, Math.max(1f, r * 0.17f), rgb, alpha);
                break;
            }
            case 1: { // PVP — skull
                Icons.skull(cx, cy, r * 0.9f, rgb, alpha);
                break;
            }
            // A darkened handle, then a blade arc of 8 segments.
            case 2: { // SKILLING — handle + curved blade
                Gfx.line(cx - r * 0.6f, cy + r * 0.8f, cx + r * 0.35f, cy - r * 0.35f,
                        Math.max(1.3f, r * 0.2f), Gfx.shade(rgb, -40), alpha);
                for (int s = 0; s < 8; s++) {
                    // Angles run from 1.05π to 1.95π around an origin offset to the lower right by
                    // 0.62r, which puts the arc above and to the left of that point, over the
                    // handle tip.
                    double a0 = Math.PI * (1.05 + 0.9 * (s / 8.0));
                    double a1 = Math.PI * (1.05 + 0.9 * ((s + 1) / 8.0));
                    float rr = r * 0.95f;
                    float ox = cx + r * 0.62f, oy = cy + r * 0.62f;
                    Gfx.line(ox + (float) Math.cos(a0) * rr, oy + (float) Math.sin(a0) * rr,
                            ox + (float) Math.cos(a1) * rr, oy + (float) Math.sin(a1) * rr,
                            Math.max(1.4f, r * 0.26f), rgb, alpha);
                }
                break;
            }
            case 3: { // MINIGAME — a trophy
                // A six-point cup outline, with the rim at −0.8r narrowing to the foot at +0.2r.
                Gfx.fillPolygon(new float[]{cx - r * 0.8f, cx + r * 0.8f, cx + r * 0.6f,
                                cx + r * 0.2f, cx - r * 0.2f, cx - r * 0.6f},
                        new float[]{cy - r * 0.8f, cy - r * 0.8f, cy - r * 0.1f,
                                cy + r * 0.2f, cy + r * 0.2f, cy - r * 0.1f}, rgb, alpha);
                // handles, stem and base
                Gfx.ring(cx - r * 0.78f, cy - r * 0.45f, r * 0.3f, 1f, rgb, alpha);
                Gfx.ring(cx + r * 0.78f, cy - r * 0.45f, r * 0.3f, 1f, rgb, alpha);
                // The stem hangs from the cup's bottom edge down to the base.
                Gfx.fillRect(Math.round(cx - r * 0.12f), Math.round(cy + r * 0.2f),
                        Math.max(1, Math.round(r * 0.24f)), Math.round(r * 0.4f), rgb, alpha);
                Gfx.fillRoundRect(Math.round(cx - r * 0.5f), Math.round(cy + r * 0.55f),
                        Math.round(r), Math.max(2, Math.round(r * 0.3f)), 1, rgb, alpha);
                break;
            }
            case 4: { // EXPLORATION — compass
                Gfx.ring(cx, cy, r * 0.88f, Math.max(1f, r * 0.14f), rgb, alpha);
                // The full diamond needle is drawn first; the white triangle then overlays its
                // upper half to mark north.
                Gfx.fillPolygon(new float[]{cx, cx + r * 0.24f, cx, cx - r * 0.24f},
                        new float[]{cy - r * 0.68f, cy, cy + r * 0.68f, cy}, rgb, alpha);
                Gfx.fillPolygon(new float[]{cx, cx + r * 0.24f, cx - r * 0.24f},
                        new float[]{cy - r * 0.68f, cy, cy}, 0xFFFFFF, alpha * 2 / 3);
                break;
            }
            default: { // CHALLENGE — seal star
                Icons.star(cx, cy, r, true, rgb, alpha);
                break;
            }
        }
    }

    /**
     * A stamped tier medallion: drop shadow, faint wash, then ring. The ring
     * is gold when {@code done}, otherwise tinted by {@code color}.
     */
    static void medallion(float cx, float cy, float r, int color, boolean done, int alpha) {
        // Layer order: shadow disc, tinted wash, outer ring, then a faint inner shadow ring.
        // Reordering these would hide some layers.
        Gfx.fillCircle(cx, cy, r + 1f, 0x040505, alpha);
        // Completed tiers get a stronger tint of color (blend weight 40) than open ones (22).
        Gfx.fillCircle(cx, cy, r, Gfx.blend(0x111613, color, done ? 40 : 22), alpha);
        Gfx.ring(cx, cy, r, 1.2f, done ? 0xC8A24A : Gfx.blend(0x7D6127, color, 90), alpha);
        // A one-third-alpha black ring 2.5 px inside gives the stamped, inset look.
        Gfx.ring(cx, cy, r - 2.5f, 1f, 0x000000, alpha / 3);
    }
}
