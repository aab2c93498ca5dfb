package com.bribevex.lansanor;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.entity.model.Model;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.platform.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Rare item fx: an aura cloud and outline rim behind the icon, an occasional
 * glint sweep across the sprite, twinkle sparks, and a shimmer sweep over
 * worn models. Everything is keyed to the item id, never the item instance, so
 * every copy of the same item flashes in unison.
 */
public final class RareFx {

    private RareFx() {
    }

    private static final int GOLD = 0xffd45a;
    /** Glow colour value that cycles through the hues instead. */
    private static final int RAINBOW = -1;
    public static final int STEP_MS = 80;

    // { item id, glow colour 0xRRGGBB }.
    private static final int[][] RARES = {
            {962, GOLD}, {981, GOLD}, {1037, 0xffb6dc}, {1038, 0xff4646},
            {1040, 0xffe04e}, {1042, 0x5592ff}, {1044, 0x4be27e}, {1046, 0xbc66ff}, {1048, 0xf4f4ff}, {1050, 0xff4e4e},
            {1053, 0x4be27e}, {1055, 0x5592ff}, {1057, 0xff4646}, {1419, GOLD}, {1959, 0xff9c34}, {1961, GOLD},
            {1989, GOLD}, {11847, 0xb9a9ff}, {11862, 0xb9a9ff}, {11863, RAINBOW}, {12399, 0x5592ff}, {13173, GOLD},
            {13175, GOLD}, {13343, 0xb9a9ff}, {13344, 0xdcefff}, {21859, 0xff4e4e}, {32200, 0xff7a36}};

    private static final Map<Integer, Integer> COLOUR = new HashMap<>();
    private static final Map<Integer, Integer> INDEX  = new HashMap<>();

    static {
        for (int i = 0; i < RARES.length; i++) {
            COLOUR.put(RARES[i][0], RARES[i][1]);
            // If an id appears twice in RARES, the later entry wins in both maps.
            INDEX.put(RARES[i][0], i);
        }
        // High tier weapons glow too, indexed after the rares; rares win on overlap.
        for (int i = 0; i < HighTierWeapons.WEAPONS.length; i++) {
            int id = HighTierWeapons.WEAPONS[i][0];
            if (!COLOUR.containsKey(id)) {
                COLOUR.put(id, HighTierWeapons.WEAPONS[i][1]);
                // Weapon indices start after the rares, so no two items share an index-based time
                // offset.
                INDEX.put(id, RARES.length + i);
            }
        }
    }

    /**
     * Negative = live clock. Set to render the fx at a fixed time.
     */
    public static long forcedTime = -1L;
    /**
     * Weak keys let cached maps go once a sprite is no longer referenced elsewhere.
     */
    private static final Map<Sprite, byte[]> DIST = new WeakHashMap<>();

    /** Length of the shared phase cycle. */
    public static final int PHASES = 45;

    /** Number of phases at the start of each cycle during which worn models sweep. */
    public static final int SWEEP_PHASES = 16;

    /** Whether the item gets rare fx. */
    public static boolean has(int itemId) {
        return COLOUR.containsKey(itemId);
    }

    /** The ids of the curated rares (not including the high tier weapons). */
    public static int[] ids() {
        int[] out = new int[RARES.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = RARES[i][0];
        }
        return out;
    }

    /**
     * Current time in ms, or the forced time when one is set.
     */
    private static long now() {
        // A forced time of 0 counts as set; only negative values fall back to the clock.
        return forcedTime >= 0 ? forcedTime : System.currentTimeMillis();
    }

    /**
     * The shared phase clock: advances one phase every STEP_MS.
     */
    public static int phase() {
        // One cycle lasts 80 * 45 = 3600 ms. Example: at t = 1000 ms, 1000 / 80 = 12, so the phase
        // is 12.
        return (int) ((now() / STEP_MS) % PHASES);
    }

    /**
     * The worn sweep gate (phase % 45 < 16): 0..15 while sweeping, -1 while dark.
     */
    public static int wornPhase() {
        int ph = phase();
        // Sweeping covers the first 16 * 80 = 1280 ms of each cycle.
        return ph < SWEEP_PHASES ? ph : -1;
    }

    /**
     * Not 0 when a worn rare is currently sweeping - for the model cache salt
     * (changes with every sweep phase, so a stale shaded model is never reused).
     */
    public static long appearanceSalt(int[] equipment) {
        int wp = wornPhase();
        if (wp < 0 || equipment == null) {
            return 0;
        }
        for (int v : equipment) {
            // An equipment slot holds item id + 512. Values below 512 are never treated as items.
            if (v >= 512 && has(v - 512)) {
                // Phase 0 gives 1, not 0, because 0 is the "no sweep" salt. Each of the 16 sweep
                // phases yields a distinct non-zero salt.
                return wp + 1L;
            }
        }
        return 0;
    }

    // ===================================================================== //
    // Worn model shimmer                                                     //
    // ===================================================================== //

    /**
     * Sweeps a soft bright band diagonally across a worn model. Faces under
     * the band brighten and lose some saturation. Deterministic from the phase,
     * so model-cache rebuilds are stable. No-op for non-rare items.
     */
    public static void shimmer(int itemId, Model m) {
        if (m == null || !has(itemId) || m.triangleColours == null || m.numTriangles == 0) {
            return;
        }

        int wp = wornPhase();
        if (wp < 0) {
            return; // between sweeps: leave the model untouched
        }

        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;

        for (int v = 0; v < m.numVertices; v++) {
            minX = Math.min(minX, m.vertexX[v]);
            maxX = Math.max(maxX, m.vertexX[v]);
            minY = Math.min(minY, m.vertexY[v]);
            maxY = Math.max(maxY, m.vertexY[v]);
        }

        // Clamping to at least 1 keeps a flat model from dividing by zero.
        double rx = Math.max(1, maxX - minX);
        double ry = Math.max(1, maxY - minY);

        // One up-and-across sweep: a wave front travelling across the model,
        // held only while the phase gate is open - one visible sweep per
        // 45-phase cycle.
        double t = (wp + 0.5) / SWEEP_PHASES;
        // t runs from 0.5/16 ≈ 0.03 to 15.5/16 ≈ 0.97, so centre runs from about -0.25 to 1.25.
        // The band enters and leaves beyond the 0..1 range of w.
        double centre = -0.30 + 1.6 * t;

        for (int f = 0; f < m.numTriangles; f++) {
            // Leave textured faces alone.
            if (m.texture != null && m.texture[f] != -1) {
                continue;
            }

            int a = m.facePointA[f];
            int b = m.facePointB[f];
            int c = m.facePointC[f];

            // Position along the sweep: mostly sideways, partly upwards.
            double cy = (m.vertexY[a] + m.vertexY[b] + m.vertexY[c]) / 3.0;
            double cx = (m.vertexX[a] + m.vertexX[b] + m.vertexX[c]) / 3.0;
            double up = (maxY - cy) / ry; // 1 at top, 0 at bottom
            double side = (cx - minX) / rx; // 0 at the minimum x edge
            double w = 0.35 * up + 0.65 * side;
            double d = (w - centre) / 0.14;
            double k = Math.exp(-d * d);

            // k < 0.04 means |w - centre| is more than about 0.25. Those faces would change by
            // less than a rounding step, so they are skipped.
            if (k < 0.04) {
                continue;
            }

            // Colour layout: 6 bits hue, 3 bits saturation, 7 bits luminance.
            int hsl = m.triangleColours[f] & 0xffff;
            int hue = (hsl >> 10) & 0x3f;
            int sat = (hsl >> 7) & 0x07;
            int lum = hsl & 0x7f;

            // Lift brightness, shed a little saturation: reads white-hot, not
            // recoloured. Peak ~0.48 of the way to white.
            lum += (int) Math.round((122 - lum) * 0.48 * k);
            sat -= (int) Math.round(sat * 0.50 * k);

            // The short cast can make hues of 32 and up negative. The & 0xffff when reading
            // colours back undoes that sign extension, so the mask and the cast must stay paired.
            m.triangleColours[f] = (short) ((hue << 10) | (Math.max(0, sat) << 7) | Math.max(1, Math.min(126, lum)));
        }
    }

    // ===================================================================== //
    // Icon fx                                                                //
    // ===================================================================== //

    private static int glowRgb(int itemId) {
        Integer c = COLOUR.get(itemId);
        if (c == null) {
            return GOLD;
        }

        if (c == RAINBOW) {
            // Rainbow: ~6s hue cycle.
            return Platform.hsbToRgb((now() % 6000L) / 6000.0f, 0.60f, 1.0f) & 0xffffff;
        }

        return c;
    }

    private static int index(int itemId) {
        Integer i = INDEX.get(itemId);
        // Only reached after has() succeeds, so the fallback of 0 stays unused on the drawing
        // paths.
        return i == null ? 0 : i;
    }

    /**
     * Painted behind the icon: a soft radial haze plus a rim hugging the
     * sprite's outline, so the glow wraps round the item rather than sitting as
     * a blob behind it. The outline comes from a distance transform of the
     * icon's opaque pixels, cached per sprite.
     */
    public static void drawBehind(int itemId, int x, int y, Sprite icon) {
        drawBehind(itemId, x, y, 32, 32, 32, icon);
    }

    public static void drawBehind(int itemId, int x, int y, int w, int h, int fx, Sprite icon) {
        if (!has(itemId)) {
            return;
        }

        long t = now();
        int idx = index(itemId);
        // pulse stays within 0..1 with a period of about 3.5 s. The per-id offset staggers
        // different items while keeping copies of one item in step.
        double pulse = 0.5 + 0.5 * Math.sin((t + idx * 437) / 560.0);
        int rgb = glowRgb(itemId);
        // fx 32 means scale 1. Radii, rim width and spark arms all grow linearly with fx.
        float s = fx / 32.0f;

        // Cloud: a dim haze centred on the slot; the rim below carries the
        // silhouette.
        glow(x + w / 2, y + h / 2, Math.round(17 * s), rgb, (int) (38 + 26 * pulse), 1.6);

        if (icon == null || icon.myWidth <= 0 || icon.myHeight <= 0) {
            // No usable sprite - a brighter inner haze instead of the rim.
            glow(x + w / 2, y + h / 2, Math.round(12 * s), lighten(rgb, 0.3), (int) (60 + 50 * pulse), 1.3);
            return;
        }

        // Rim: glow within `rim` screen px of the silhouette. The distance map
        // is in the icon's own pixel space, padded by `rs` sprite pixels, and
        // sampled per screen pixel, clipped to the rasterizer bounds.
        int rim = Math.max(2, Math.round(4 * s));
        int sw = icon.myWidth;
        int sh = icon.myHeight;
        // This is the rim width in sprite pixels. Example: rim 4 on a 32px sprite drawn 32 wide
        // gives rs = 4 and a 40-wide map.
        int rs = (int) Math.ceil((double) rim * sw / w);

        byte[] dist = distances(icon, rs);
        int gw = sw + rs * 2;

        int maxA = (int) (120 + 90 * pulse);
        int r0 = (rgb >> 16) & 0xff, g0 = (rgb >> 8) & 0xff, b0 = rgb & 0xff;

        // The loop runs rim pixels past each slot edge so the rim can wrap outside the slot.
        for (int by = -rim; by < h + rim; by++) {
            int py = y + by;
            if (py < Rasterizer2D.topY || py >= Rasterizer2D.bottomY) {
                continue; // only paint the visible slice
            }

            // floorDiv rounds negative border rows down into the padding. Plain division would
            // pull them onto sprite row 0.
            int sy = Math.floorDiv(by * sh, h) + rs;
            if (sy < 0 || sy >= sh + rs * 2) {
                continue; // outside the padded distance map
            }

            for (int bx = -rim; bx < w + rim; bx++) {
                int px = x + bx;
                if (px < Rasterizer2D.leftX || px >= Rasterizer2D.bottomX) {
                    continue;
                }

                int sx = Math.floorDiv(bx * sw, w) + rs;
                if (sx < 0 || sx >= gw) {
                    continue;
                }

                int d = dist[sx + sy * gw] & 0xff;
                if (d == 0 || d == 255) {
                    continue; // on the icon itself / out past the rim
                }

                // Screen-space distance, minus a small inset, fading to zero
                // across the rim; capped at full strength.
                double f = 1.0 - (d / 4.0 * w / sw - 0.6) / rim;
                if (f <= 0) {
                    continue;
                }

                blend(px + py * Rasterizer2D.width, r0, g0, b0, (int) (maxA * Math.pow(Math.min(1.0, f), 1.5)));
            }
        }
    }

    /**
     * Euclidean distance of every pixel to the nearest opaque icon pixel, over
     * the icon padded by a `margin` ring - cached per sprite in a weak-keyed map.
     */
    private static byte[] distances(Sprite icon, int margin) {
        byte[] cached = DIST.get(icon);
        int sw = icon.myWidth, sh = icon.myHeight;
        int gw = sw + margin * 2, gh = sh + margin * 2;
        // For a given sprite size, each margin gives a different array length, so the length check
        // is enough to catch a change in rs.
        if (cached != null && cached.length == gw * gh) {
            return cached;
        }

        byte[] out = new byte[gw * gh];
        int[] p = icon.myPixels;
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int x0 = gx - margin, y0 = gy - margin;
                // Opaque = any non-zero pixel.
                if (x0 >= 0 && y0 >= 0 && x0 < sw && y0 < sh && p[y0 * sw + x0] != 0) {
                    out[gy * gw + gx] = 0; // on the item itself: never glowing
                    continue;
                }

                int best = Integer.MAX_VALUE;
                // The search is bounded by margin, so pixels further away keep the MAX_VALUE
                // sentinel. The cost per map is about gw * gh * (2 * margin + 1)^2.
                for (int dy = -margin; dy <= margin; dy++) {
                    int yy = y0 + dy;
                    if (yy < 0 || yy >= sh) continue;
                    for (int dx = -margin; dx <= margin; dx++) {
                        int xx = x0 + dx;
                        if (xx < 0 || xx >= sw) continue;

                        if (p[xx + yy * sw] != 0) {
                            best = Math.min(best, dx * dx + dy * dy);
                        }
                    }
                }

                // Squared->true distance x4 so the band maths runs in 1/4 steps;
                // 255 = well past the rim.
                double d = Math.sqrt(best);
                // Stores distance x4 with 0 meaning opaque and 255 meaning out of range. Real
                // values reach at most 4 * margin, so they stay below 255 only while margin is at
                // most 63.
                out[gy * gw + gx] = (byte) (best == Integer.MAX_VALUE || d > margin ? 255 : Math.max(1, (int) Math.round(d * 4)));
            }
        }

        DIST.put(icon, out);
        return out;
    }

    /** Glints + twinkles, painted over the icon. */
    public static void drawFront(int itemId, int x, int y, Sprite icon) {
        drawFront(itemId, x, y, 32, 32, 32, icon);
    }

    public static void drawFront(int itemId, int x, int y, int w, int h, int fx, Sprite icon) {
        if (!has(itemId)) {
            return;
        }

        long t = now();
        int idx = index(itemId);
        int rgb = glowRgb(itemId);
        float s = fx / 32.0f;

        // Glint sweep: a bright diagonal band crossing the sprite, then dark
        // for the rest of the period - a sweep every ~3.6-4.3s. Only drawn over
        // opaque sprite pixels.
        if (icon != null) {
            int period = 3600 + (idx % 5) * 170;
            // The glint is visible only for the first 560 ms of each 3600 to 4280 ms period.
            double life = ((t + idx * 733L) % period) / 560.0;
            if (life < 1.0) {
                // Band centre moves from before the top-left corner to past
                // the bottom-right one over the glint's life.
                double centre = -0.25 + 1.5 * life;
                for (int yy = 0; yy < h; yy++) {
                    for (int xx = 0; xx < w; xx++) {
                        double u = (xx + yy) / (double) (w + h);
                        // d is in units of the band half-width, which is 3.2 * s pixels measured
                        // along x + y.
                        double d = Math.abs(u - centre) * (w + h) / (3.2 * s);
                        if (d >= 1.0) {
                            continue;
                        }
                        if (!onItem(icon, xx, yy, w, h)) {
                            continue;
                        }

                        int a = (int) (150 * Math.pow(1.0 - d, 1.6));
                        plot(x + xx, y + yy, 0xffffff, a);
                    }
                }
            }
        }

        // Twinkle sparks: short-lived 4-point stars at deterministic spots,
        // three per item on staggered periods.
        int core = 0xffffff;
        int arm = lighten(rgb, 0.55);

        for (int k = 0; k < 3; k++) {
            int period = 1500 + k * 260 + (idx % 3) * 90;
            long pt = t + idx * 389L + k * 577L;
            long cycle = pt / period;
            // Past 62% of the period, life reaches 1 and the spark stays hidden until the next
            // cycle.
            double life = (pt % period) / (double) period / 0.62; // sparks live 62% of the cycle

            if (life >= 1.0) {
                continue;
            }

            // The seed changes each cycle, so a spark appears at a new spot every time. The
            // arithmetic wraps on overflow, which the pseudo-random step relies on.
            int seed = (int) (cycle * 7919 + k * 104729 + itemId * 31);
            int sx = -1, sy = -1;

            // Prefer opaque sprite pixels.
            for (int tries = 0; tries < 12 && sx < 0; tries++) {
                seed = seed * 1103515245 + 12345;
                // seed >> 8 can be negative, and floorMod keeps the result in 0..w-5; the +2 keeps
                // the star 2px inside the slot. w and h must exceed 4, because a modulus of zero
                // throws ArithmeticException.
                int px = Math.floorMod(seed >> 8, w - 4) + 2;
                int py = Math.floorMod(seed >> 18, h - 4) + 2;

                // With no icon, the first candidate spot is accepted.
                if (icon == null || onItem(icon, px, py, w, h)) {
                    sx = x + px;
                    sy = y + py;
                }
            }

            if (sx < 0) {
                continue;
            }

            // Ease in/out so sparks twinkle rather than pop.
            double b = Math.sin(Math.PI * life);
            int alpha = (int) (255 * b);
            int len = Math.max(1, Math.round((1 + (float) b * 2) * s));
            plot(sx, sy, core, alpha);

            for (int dd = 1; dd <= len; dd++) {
                // Arms fade linearly toward their tips. Example: with len 3, alpha scales by 3/4,
                // 2/4 and 1/4.
                int a = alpha * (len + 1 - dd) / (len + 1);
                plot(sx - dd, sy, arm, a);
                plot(sx + dd, sy, arm, a);
                plot(sx, sy - dd, arm, a);
                plot(sx, sy + dd, arm, a);
            }

            if (len >= 3) { // tiny sparkle diagonals for the big ones
                int a = alpha / 4;
                plot(sx - 1, sy - 1, arm, a);
                plot(sx + 1, sy - 1, arm, a);
                plot(sx - 1, sy + 1, arm, a);
                plot(sx + 1, sy + 1, arm, a);
            }
        }
    }

    /** Whether the scaled slot position lands on a visible sprite pixel; 0, 1 and 0x302020 count as background. */
    private static boolean onItem(Sprite icon, int xx, int yy, int w, int h) {
        int sx = icon.myWidth * xx / w;
        int sy = icon.myHeight * yy / h;

        if (sx < 0 || sy < 0 || sx >= icon.myWidth || sy >= icon.myHeight) {
            return false;
        }

        int p = icon.myPixels[sx + icon.myWidth * sy];
        return p != 0 && p != 1 && p != 0x302020;
    }

    // ===================================================================== //
    // Drawing helpers                                                        //
    // ===================================================================== //

    /** Toward white by f. */
    private static int lighten(int rgb, double f) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        r += (int) ((255 - r) * f);
        g += (int) ((255 - g) * f);
        b += (int) ((255 - b) * f);
        return (r << 16) | (g << 8) | b;
    }

    /** Soft circular alpha falloff, clipped to the active rasterizer bounds. */
    private static void glow(int cx, int cy, int radius, int rgb, int maxAlpha, double falloff) {
        int r0 = (rgb >> 16) & 0xff, g0 = (rgb >> 8) & 0xff, b0 = rgb & 0xff;
        int rr = radius * radius;

        for (int dy = -radius; dy <= radius; dy++) {
            int py = cy + dy;

            if (py < Rasterizer2D.topY || py >= Rasterizer2D.bottomY) {
                continue;
            }

            for (int dx = -radius; dx <= radius; dx++) {
                int px = cx + dx;

                if (px < Rasterizer2D.leftX || px >= Rasterizer2D.bottomX) {
                    continue;
                }

                int d2 = dx * dx + dy * dy;

                if (d2 > rr) {
                    continue;
                }

                double f = 1.0 - Math.sqrt(d2) / radius;
                int a = (int) (maxAlpha * Math.pow(f, falloff));

                if (a > 0) {
                    blend(px + py * Rasterizer2D.width, r0, g0, b0, a);
                }
            }
        }
    }

    private static void plot(int x, int y, int rgb, int alpha) {
        if (alpha <= 0 || x < Rasterizer2D.leftX || x >= Rasterizer2D.bottomX || y < Rasterizer2D.topY || y >= Rasterizer2D.bottomY) {
            return;
        }

        blend(x + y * Rasterizer2D.width, (rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, Math.min(255, alpha));
    }

    private static void blend(int pos, int r0, int g0, int b0, int a) {
        int[] px = Rasterizer2D.pixels;

        if (pos < 0 || pos >= px.length) {
            return;
        }

        int c = px[pos];
        // a is at most 255 from plot; with 256 - a as the inverse weight, the >> 8 keeps every
        // channel within 0..255.
        int inv = 256 - a;
        int r = (((c >> 16) & 0xff) * inv + r0 * a) >> 8;
        int g = (((c >> 8) & 0xff) * inv + g0 * a) >> 8;
        int b = ((c & 0xff) * inv + b0 * a) >> 8;
        px[pos] = (r << 16) | (g << 8) | b;
    }

}
