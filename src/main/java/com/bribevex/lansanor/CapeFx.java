/*
 * Derives colours and small 2D effects for a block of item ids. Even offsets from FIRST to LAST,
 * 50 ids in all, are numbered 0 to 49 by index(), and every third of them also shifts its hue with
 * the clock. colours() gives two packed HSL values. drawBehind paints a pulsing round glow and
 * drawFront draws sparkles, both blending into Rasterizer2D.pixels inside its clip bounds. No
 * state is kept between calls.
 */
package com.bribevex.lansanor;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;

public final class CapeFx {
    private static final int FIRST = 4315;
    private static final int LAST = 4413;
    private static final int SLOT_A = 7756;
    private static final int SLOT_B = 7845;
    /**
     * Duration in milliseconds of one palette step for a cycling cape.
     */
    public static final int STEP_MS = 80;

    private CapeFx() {}

    /**
     * Only even offsets count: 4319 is offset 4 and is accepted with index 2, while 4317 is
     * rejected.
     */
    public static boolean has(int itemId) {
        return itemId >= FIRST && itemId <= LAST && ((itemId - FIRST) & 1) == 0;
    }

    private static int index(int itemId) {
        return (itemId - FIRST) / 2;
    }

    public static boolean cycles(int itemId) {
        return has(itemId) && index(itemId) % 3 == 0;
    }

    /**
     * Advances every 80 ms, and the mask keeps the count non-negative if the int cast overflows.
     */
    public static int step() {
        return (int) ((System.currentTimeMillis() / STEP_MS) & 0x7fffffff);
    }

    /**
     * The masks keep each part inside its field, with 6 bits of hue, 3 of saturation and 7 of
     * lightness, so the result stays below 65536.
     */
    private static int hsl(int hue, int sat, int lum) {
        return ((hue & 63) << 10) | ((sat & 7) << 7) | (lum & 127);
    }

    private static int baseHue(int itemId) {
        int k = index(itemId);
        // Spreads hues by 23 per index, so index 2 gives (46 + 5) % 64 = 51. Cycling ids add
        // step() / 2, which moves one hue every 160 ms.
        int hue = (k * 23 + 5) % 64;
        if (cycles(itemId)) hue = (hue + step() / 2) % 64;
        return hue;
    }

    public static int[] colours(int itemId) {
        int k = index(itemId);
        int h1 = baseHue(itemId);
        int l1 = 58 + (k % 4) * 9;
        int h2;
        int l2;
        // Picks the second colour by index % 4. For index 2, h1 = 51 and l1 = 76, so h2 = 61 and
        // l2 = 90.
        switch (k % 4) {
            case 0: h2 = (h1 + 32) % 64; l2 = 62; break;
            case 1: h2 = h1; l2 = 22; break;
            case 2: h2 = (h1 + 10) % 64; l2 = 90; break;
            default: h2 = (h1 + 48) % 64; l2 = 45; break;
        }
        return new int[] {hsl(h1, 7, l1), hsl(h2, 7, l2)};
    }

    public static int[] sources() {
        return new int[] {SLOT_A, SLOT_B};
    }

    private static int glowRgb(int itemId) {
        int rgb = Rasterizer3D.hslToRgb[hsl(baseHue(itemId), 7, 78)];
        return rgb == 0 ? 0xffffff : rgb;
    }

    public static void drawBehind(int itemId, int x, int y) {
        if (!has(itemId)) return;
        long t = System.currentTimeMillis();
        // pulse runs from 0.6 to 1.0, so maxAlpha runs from 114 to 190, and the per-index time
        // offset keeps different capes out of step.
        double pulse = 0.80 + 0.20 * Math.sin((t + index(itemId) * 377L) / 260.0);
        int maxAlpha = (int) (190 * pulse);
        glow(x + 16, y + 16, 19, glowRgb(itemId), maxAlpha);
    }

    /**
     * Draws a few sparkles over the cape icon, each fading in and out over its own
     * period at a pseudo-random spot chosen anew every cycle.
     */
    public static void drawFront(int itemId, int x, int y) {
        if (!has(itemId)) return;
        long t = System.currentTimeMillis();
        int colour = glowRgb(itemId);
        int sparkles = 2 + index(itemId) % 3; // 2..4 motes
        for (int s = 0; s < sparkles; s++) {
            int period = 900 + s * 170;
            long phaseT = t + index(itemId) * 211L + s * 397L;
            long cycle = phaseT / period;
            double life = (double) (phaseT % period) / period; // 0..1 over the mote's lifetime
            // The seed changes only when cycle does, so a mote stays put for its whole life.
            // floorMod keeps offsets non-negative after int overflow, placing motes within
            // x+4..x+28 and y+3..y+28.
            int seed = (int) (cycle * 7919L + s * 104729 + itemId * 31);
            int sx = x + 4 + Math.floorMod(seed * 1103515245 + 12345, 25);
            int sy = y + 3 + Math.floorMod((seed >> 3) * 22695477 + 1, 26);
            int alpha = (int) (255 * Math.sin(Math.PI * life));
            // Sparkles grow larger in the second half of their life.
            int size = life < 0.5 ? 1 : 2;
            int core = (s % 2 == 0) ? 0xffffff : colour;
            plot(sx, sy, core, alpha);
            for (int d = 1; d <= size; d++) {
                int a = alpha * (size + 1 - d) / (size + 1);
                plot(sx - d, sy, colour, a);
                plot(sx + d, sy, colour, a);
                plot(sx, sy - d, colour, a);
                plot(sx, sy + d, colour, a);
            }
        }
    }

    private static void glow(int cx, int cy, int radius, int rgb, int maxAlpha) {
        int r0 = (rgb >> 16) & 255;
        int g0 = (rgb >> 8) & 255;
        int b0 = rgb & 255;
        int rr = radius * radius;
        for (int dy = -radius; dy <= radius; dy++) {
            int py = cy + dy;
            if (py < Rasterizer2D.topY || py >= Rasterizer2D.bottomY) continue;
            for (int dx = -radius; dx <= radius; dx++) {
                int px = cx + dx;
                if (px < Rasterizer2D.leftX || px >= Rasterizer2D.bottomX) continue;
                int d2 = dx * dx + dy * dy;
                if (d2 > rr) continue;
                // Falloff runs from 1 at the centre to 0 at the rim. Halfway out, f = 0.5 and
                // 0.5^1.4 ≈ 0.38, which gives about 72 when maxAlpha is 190.
                double f = 1.0 - Math.sqrt(d2) / radius;
                int a = (int) (maxAlpha * Math.pow(f, 1.4));
                if (a <= 0) continue;
                blend(px + py * Rasterizer2D.width, r0, g0, b0, a);
            }
        }
    }

    private static void plot(int x, int y, int rgb, int alpha) {
        if (alpha <= 0 || x < Rasterizer2D.leftX || x >= Rasterizer2D.bottomX
                || y < Rasterizer2D.topY || y >= Rasterizer2D.bottomY) return;
        blend(x + y * Rasterizer2D.width, (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, Math.min(255, alpha));
    }

    private static void blend(int pos, int r0, int g0, int b0, int a) {
        int[] px = Rasterizer2D.pixels;
        if (pos < 0 || pos >= px.length) return;
        int c = px[pos];
        // Weights by 256 - a and shifts by 8, so a = 255 still keeps 1/256 of the old colour, and
        // the written pixel has its top byte cleared.
        int inv = 256 - a;
        int r = (((c >> 16) & 255) * inv + r0 * a) >> 8;
        int g = (((c >> 8) & 255) * inv + g0 * a) >> 8;
        int b = ((c & 255) * inv + b0 * a) >> 8;
        px[pos] = (r << 16) | (g << 8) | b;
    }
}
