package com.bribevex.lansanor;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;
import com.bribevex.entity.model.Model;

/**
 * Colour effects for the pet NPCs and their inventory items. Each pet NPC model
 * is recoloured with an animated palette that advances one phase every
 * STEP_MS, and the inventory icon gets a glow behind it and sparkles in front.
 */
public final class PetFx {

    /**
     * LOOKS is indexed by id - FIRST_NPC and item - FIRST_ITEM, so it must hold exactly COUNT
     * entries, one per pet.
     */
    public static final int FIRST_NPC = 8400, COUNT = 20;
    public static final int FIRST_ITEM = 32300;
    public static final int FIRST_MODEL = 70740;

    // milliseconds per colour phase
    public static final int STEP_MS = 120;
    // phases in one full colour cycle
    public static final int PHASES = 24;

    // recolour slots: 0-7 are the sweep, 8 and 9 the glints, 10 the core
    public static final int CORE = 10;                               // breathing core
    /**
     * The sweep fills slots 0 to SWEEP-1, so GLINT_A must equal SWEEP for colours() to write every
     * slot exactly once.
     */
    public static final int SWEEP = 8;
    public static final int GLINT_A = SWEEP, GLINT_B = 9;                // blinking glints
    public static final int SLOTS = 11;                              // distinct recoloured slots

    // placeholder colours the shared model is built with, one per slot
    private static final int[] SOURCES = new int[SLOTS];
    static {
        // Same hue and sat, with lum 2 to 12, so the eleven placeholders are distinct and each
        // recolor() call matches one slot. PetTableFx uses hue 60, so its placeholders differ from
        // these.
        for (int c = 0; c < SLOTS; c++) SOURCES[c] = hsl(63, 1, c + 2);
    }

    /** When non-negative, pins the colour phase instead of following the clock. */
    public static int forcedPhase = -1;

    // a colour stop on a look's track: hue 0-63, sat 0-7, lum
    private static int[] stopOf(int hue, int sat, int lum) {
        return new int[] { hue, sat, lum };
    }

    private static final class Look {
        final int[][] stops;     // colour track the palette slots are read from
        final int glint;         // glint tint, HSL
        final int coreLo, coreHi;// core breathing range, HSL
        final double span;       // turns of the track spread across the sweep slots

        Look(int[][] stops, int glint, int coreLo, int coreHi, double span) {
            this.stops = stops;
            this.glint = glint;
            this.coreLo = coreLo;
            this.coreHi = coreHi;
            this.span = span;
        }
    }

    // one look per pet, indexed by npc id - FIRST_NPC
    private static final Look[] LOOKS = {
        new Look(new int[][]{ stopOf(21,7,58), stopOf(59,5,80), stopOf(15,7,68), stopOf(9,7,78)  },
                 hsl(11,3,122), hsl(8,7,70), hsl(10,4,118), 0.55),
        new Look(new int[][]{ stopOf(32,7,70), stopOf(22,7,66), stopOf(47,6,72), stopOf(36,3,104) },
                 hsl(36,1,124), hsl(38,7,72), hsl(36,2,122), 0.6),
        new Look(new int[][]{ stopOf(27,7,60), stopOf(46,6,68), stopOf(58,5,82), stopOf(20,7,62) },
                 hsl(58,2,122), hsl(20,7,64), hsl(18,5,112), 0.6),
        new Look(new int[][]{ stopOf(8,7,70),  stopOf(3,7,60),  stopOf(55,7,62), stopOf(30,7,60) },
                 hsl(9,2,124),  hsl(30,7,64),  hsl(28,4,116), 0.7),
        new Look(new int[][]{ stopOf(2,7,56),  stopOf(5,7,70),  stopOf(9,6,94),  stopOf(4,7,62)  },
                 hsl(10,2,124), hsl(4,7,70),   hsl(9,3,122),  0.6),
        new Look(new int[][]{ stopOf(22,7,60), stopOf(48,6,62), stopOf(40,2,104), stopOf(26,7,56) },
                 hsl(22,1,124), hsl(22,7,66),  hsl(24,4,118), 0.55),
        new Look(new int[][]{ stopOf(49,7,56), stopOf(54,7,64), stopOf(8,7,78),  stopOf(45,7,58) },
                 hsl(9,2,124),  hsl(8,7,70),   hsl(10,4,118), 0.6),
        new Look(new int[][]{ stopOf(40,7,52), stopOf(32,7,66), stopOf(60,4,90), stopOf(45,6,62) },
                 hsl(60,1,124), hsl(32,7,66),  hsl(30,3,120), 0.6),
        new Look(new int[][]{ stopOf(0,7,48),  stopOf(4,7,62),  stopOf(8,7,80),  stopOf(61,7,50) },
                 hsl(9,2,124),  hsl(10,7,70),  hsl(11,3,122), 0.55),
        new Look(new int[][]{ stopOf(0,7,62),  stopOf(10,7,70), stopOf(21,7,62), stopOf(32,7,66), stopOf(42,7,62), stopOf(53,7,64) },
                 hsl(0,0,125),  hsl(21,7,66),  hsl(0,0,122),  1.0),
        new Look(new int[][]{ stopOf(50,7,60), stopOf(58,7,68), stopOf(32,7,70), stopOf(45,7,60) },
                 hsl(32,2,124), hsl(32,7,68),  hsl(30,3,120), 0.65),
        new Look(new int[][]{ stopOf(16,7,60), stopOf(11,7,74), stopOf(50,7,58), stopOf(20,7,56) },
                 hsl(11,2,124), hsl(3,7,62),   hsl(6,5,110),  0.6),
        new Look(new int[][]{ stopOf(9,7,70),  stopOf(5,7,62),  stopOf(11,7,80), stopOf(21,7,56) },
                 hsl(11,2,124), hsl(32,7,68),  hsl(32,2,124), 0.5),
        new Look(new int[][]{ stopOf(21,7,58), stopOf(31,7,64), stopOf(54,7,62), stopOf(40,7,60) },
                 hsl(31,1,124), hsl(54,7,66),  hsl(56,3,120), 0.7),
        new Look(new int[][]{ stopOf(18,7,60), stopOf(28,6,68), stopOf(34,1,98), stopOf(22,5,78) },
                 hsl(30,0,125), hsl(16,7,66),  hsl(14,4,118), 0.6),
        new Look(new int[][]{ stopOf(20,7,60), stopOf(11,7,72), stopOf(59,6,72), stopOf(31,7,66) },
                 hsl(11,1,124), hsl(59,7,66),  hsl(58,4,118), 0.8),
        new Look(new int[][]{ stopOf(31,6,72), stopOf(40,2,106), stopOf(9,6,82),  stopOf(35,6,66)  },
                 hsl(32,1,125), hsl(31,7,70),  hsl(30,3,122), 0.55),
        new Look(new int[][]{ stopOf(62,7,50), stopOf(1,7,60),  stopOf(8,7,78),  stopOf(58,7,54)  },
                 hsl(9,1,124),  hsl(1,7,60),   hsl(4,4,116),  0.55),
        new Look(new int[][]{ stopOf(36,6,72), stopOf(48,5,78), stopOf(40,1,108), stopOf(58,4,84)  },
                 hsl(40,0,125), hsl(48,7,68),  hsl(46,3,120), 0.6),
        new Look(new int[][]{ stopOf(48,7,50), stopOf(55,7,60), stopOf(4,7,68),  stopOf(8,7,82)   },
                 hsl(8,2,124),  hsl(4,7,66),   hsl(9,4,120),  0.7),
    };

    private PetFx() {}

    public static boolean isPetNpc(int id) { return id >= FIRST_NPC && id < FIRST_NPC + COUNT; }
    public static boolean isPetItem(int id) { return id >= FIRST_ITEM && id < FIRST_ITEM + COUNT; }
    public static int npcModel(int petIdx) { return FIRST_MODEL + petIdx; }
    /**
     * Inventory models follow the 20 NPC models: pet 0 uses FIRST_MODEL + 20, pet 19 uses
     * FIRST_MODEL + 39.
     */
    public static int inventoryModel(int petIdx) { return FIRST_MODEL + COUNT + petIdx; }

    /** The colour phase currently shown; forcedPhase pins it when set. */
    public static int phase() {
        if (forcedPhase >= 0) return forcedPhase % PHASES;
        // 120 ms times 24 phases gives one full cycle every 2880 ms.
        return (int) ((System.currentTimeMillis() / STEP_MS) % PHASES);
    }

    /**
     * A copy is returned so callers cannot change the placeholders recolour() matches against.
     */
    public static int[] sources() { return SOURCES.clone(); }

    // packed HSL colour - hue 0-63, sat 0-7, lum clamped to 1-126
    static int hsl(int hue, int sat, int lum) {
        if (lum < 1) lum = 1;
        if (lum > 126) lum = 126;
        return (hue & 0x3F) << 10 | (sat & 7) << 7 | lum;
    }

    // a track colour at position t (smoothed between stops), lifted by lumAdd
    private static int sample(Look look, double t, int lumAdd) {
        int n = look.stops.length;
        // t - floor(t) keeps x in 0..1 even for negative t, so t = 1.3 and t = -0.7 both give 0.3.
        double x = t - Math.floor(t);          // 0..1 around the track
        double pos = x * n;
        // The % n keeps i in range if x rounds up to exactly 1.0.
        int i = (int) pos % n;
        double f = pos - Math.floor(pos);
        // This is a smoothstep, so f = 0.25 becomes 0.15625, and the colour eases into and out of
        // each stop.
        f = f * f * (3 - 2 * f);               // smooth the join between stops
        int[] a = look.stops[i], b = look.stops[(i + 1) % n];

        int hd = b[0] - a[0];
        // Going from hue 62 to hue 2 gives hd = -60, which becomes +4, so the hue runs 62, 63, 0,
        // 1, 2 and the & 63 below wraps it.
        if (hd > 32) hd -= 64; else if (hd < -32) hd += 64; // wrap hue the short way
        int h = (int) Math.round(a[0] + hd * f) & 63;
        int s = (int) Math.round(a[1] + (b[1] - a[1]) * f);
        // lumAdd can push lum past 126, and hsl() clamps it.
        int l = (int) Math.round(a[2] + (b[2] - a[2]) * f) + lumAdd;
        return hsl(h, s, l);
    }

    // the target colour of every slot for one pet at one phase
    public static int[] colours(int petIdx, int phase) {
        // petIdx must be 0 to COUNT-1.
        Look look = LOOKS[petIdx];
        int[] palette = new int[SLOTS];
        double t = phase / (double) PHASES;     // 0..1 across the cycle

        // a bright band moves across the sweep slots, each slot sampling the track
        double lag = 1.6, cr = 1.3, rest = 0.3;
        // band runs from (0 - 0.3) * 8 = -2.4 at t = 0 to (1.6 - 0.3) * 8 = 10.4 at t = 1. The
        // highlight therefore enters before slot 0 and leaves past slot 7, and no slot is lit at
        // the cycle's seams.
        double band = (lag * t - rest) * SWEEP;
        for (int k = 0; k < SWEEP; k++) {
            double d = (k - band) / cr;
            // Lum is lifted by 26 at the band centre. One slot-spacing of 1.3 away it is lifted by
            // about 26 * e^-1, which rounds to 10.
            int shine = (int) Math.round(26 * Math.exp(-d * d));
            // With span 0.55, slot 7 samples 0.48 turns ahead of slot 0. Adding t moves the whole
            // sweep once round the track per cycle.
            palette[k] = sample(look, look.span * k / SWEEP + t, shine);
        }
        // the glints flash for two phases out of every eight, offset by four
        boolean flashA = phase % 8 < 2;
        // A flashes on phases 0-1 mod 8 and B on 4-5 mod 8, so the two never flash together.
        // Between flashes they sample opposite quarters of the track.
        boolean flashB = (phase + 4) % 8 < 2;
        palette[GLINT_A] = flashA ? look.glint
                : sample(look, 0.25 + t, 14);
        palette[GLINT_B] = flashB ? look.glint
                : sample(look, 0.75 + t, 14);

        // the core breathes twice per cycle
        double ph = 2 * t, core = 0.5 + 0.5 * Math.sin(ph * 2 * Math.PI);
        // ph = 2t gives two sine periods per cycle. At t = 0 the core sits halfway between coreLo
        // and coreHi.
        palette[CORE] = mixHsl(look.coreLo, look.coreHi, core);
        return palette;
    }

    private static int mixHsl(int lo, int hi, double f) {
        int h0 = (lo >> 10) & 63, s0 = (lo >> 7) & 7, l0 = lo & 127;
        int h1 = (hi >> 10) & 63, s1 = (hi >> 7) & 7, l1 = hi & 127;
        int hd = h1 - h0;
        if (hd > 32) hd -= 64; else if (hd < -32) hd += 64;
        int h = (int) Math.round(h0 + hd * f) & 63;
        int s = (int) Math.round(s0 + (s1 - s0) * f);
        int l = (int) Math.round(l0 + (l1 - l0) * f);
        return hsl(h, s, l);
    }

    // pet models are cached per phase, so the phase is folded into the key
    public static long modelKey(long rawType) {
        // Only the low 32 bits are tested, and non-pet keys pass through unchanged.
        if (!isPetNpc((int) rawType)) return rawType;
        // The +1 makes a phase-0 key differ from the raw key. Phase + 1 is at most 24, so it
        // occupies bits 32-36.
        keyPhase = phase();
        return ((long) (keyPhase + 1)) << 32 | rawType;
    }

    // the phase last folded into a cache key, or -1 before any key was made
    private static int keyPhase = -1;

    /** Paints a pet NPC's model with the colours of the phase last folded into a cache key. */
    public static void recolour(Model m, int npcId) {
        if (m == null || !isPetNpc(npcId)) return;
        int[] to = colours(npcId - FIRST_NPC, keyPhase >= 0 ? keyPhase : phase());
        for (int c = 0; c < SLOTS; c++) m.recolor(SOURCES[c], to[c]);
    }

    private static int rgb(int col, int fallback) {
        // the HSL to RGB table may not be built yet; fall back to `fallback`
        int[] table = Rasterizer3D.hslToRgb;
        // A colour that maps to pure black also gets the fallback, because 0 is read as "not
        // built".
        int rgb = (table == null) ? 0 : table[col & 0xFFFF];
        return rgb != 0 ? rgb : fallback;
    }

    // a colour taken straight from the clock rather than from a phase number,
    // one pass around the track per colour cycle
    private static int liveColour(int petIdx, long wall, double shift, int lumAdd) {
        // STEP_MS * PHASES = 2880 ms per turn, the same length as the phase cycle, but this colour
        // moves smoothly instead of in steps.
        return sample(LOOKS[petIdx], wall / (double) (STEP_MS * PHASES) + shift, lumAdd);
    }

    /** Draws the pulsing glow behind a pet item's icon. */
    public static void drawBehind(int item, int x, int y) {
        if (!isPetItem(item)) return;
        int petIdx = item - FIRST_ITEM;
        long wall = System.currentTimeMillis();
        // breath ranges from 0.5 to 1.0 with a period of about 1.6 s. petIdx * 377 offsets each
        // pet so icons do not pulse in step.
        double breath = 0.75 + 0.25 * Math.sin((petIdx * 377 + wall) / 260.0);

        // an outer glow and a smaller, brighter inner one
        int rim = rgb(liveColour(petIdx, wall, 0.0, 8), 0x9A5CFF);
        glow(x + 16, y + 17, 19, rim, (int) (190 * breath));
        // A shift of 0.5 samples the opposite side of the track from the rim.
        int inner = rgb(liveColour(petIdx, wall, 0.5, 30), 0xFFF4C8);
        glow(x + 16, y + 17, 10, inner, (int) (120 * breath));
    }

    /** Draws five twinkling sparkles over a pet item's icon. */
    public static void drawFront(int item, int x, int y) {
        if (!isPetItem(item)) return;
        int petIdx = item - FIRST_ITEM;
        long wall = System.currentTimeMillis();

        int glint = rgb(LOOKS[petIdx].glint, 0xFFFFFF);
        for (int s = 0; s < 5; s++) {
            // each sparkle runs on its own period and offset
            int life = 700 + s * 170;
            long cyc = wall + petIdx * 191L + s * 293L;
            long gen = cyc / life;                                      // which life of the sparkle
            double pos = (cyc % life) / (double) life;                  // 0..1 through that life
            // The narrowing cast may overflow, which only changes the seed.
            int seed = (int) (gen * 7919 + s * 104729 + item * 31);       // seed for this life's spot

            // a new pseudo-random spot inside the icon every life
            int px = x + 3 + Math.floorMod(seed * 1103515245 + 12345, 27);
            int py = y + 2 + Math.floorMod((seed >> 3) * 22695477 + 1, 27);

            // fade in and out over the life
            int a = (int) (255 * Math.sin(Math.PI * pos));

            int big = 2;                                   // arm length
            // Sparkle 0 grows to arm length 3 mid-life. The others use arm length 1 in the first
            // half of their life and 2 after.
            if (s == 0) { if (pos >= 0.3 && pos <= 0.7) big = 3; }
            else if (pos < 0.5) big = 1;

            int arm = rgb(liveColour(petIdx, wall, s * 0.2, 20), 0xFFE08A);
            star(px, py, big, s % 2 == 0 ? 0xFFFFFF : glint, arm, a);
        }
    }

    /** A small four-pointed star: a core pixel, arms fading toward the tips,
     *  and faint diagonals on the larger sizes. */
    private static void star(int px, int py, int big, int core, int arm, int a) {
        plot(px, py, core, a);                             // centre
        for (int d = 1; d <= big; d++) {
            // With big = 2, the arms run 2a/3 at d = 1 and a/3 at d = 2.
            int ta = a * (big + 1 - d) / (big + 1);        // fade toward the tips
            plot(px - d, py, arm, ta);
            plot(px + d, py, arm, ta);
            plot(px, py - d, arm, ta);
            plot(px, py + d, arm, ta);
        }
        if (big >= 2) {                                    // faint diagonals
            int da = a / 3;
            plot(px - 1, py - 1, arm, da);
            plot(px + 1, py - 1, arm, da);
            plot(px - 1, py + 1, arm, da);
            plot(px + 1, py + 1, arm, da);
        }
    }

    /** Radial falloff in the given colour, clipped to the raster bounds. */
    private static void glow(int cx, int cy, int radius, int rgb, int alpha) {
        int sr = (rgb >> 16) & 0xFF, sg = (rgb >> 8) & 0xFF, sb = rgb & 0xFF;
        int r2 = radius * radius;
        for (int yy = -radius; yy <= radius; yy++) {
            int py = cy + yy;
            if (py < Rasterizer2D.topY || py >= Rasterizer2D.bottomY) continue;
            for (int xx = -radius; xx <= radius; xx++) {
                int px = cx + xx;
                if (px < Rasterizer2D.leftX || px >= Rasterizer2D.bottomX) continue;
                int d2 = xx * xx + yy * yy;
                if (d2 > r2) continue;
                // falloff is 1 at the centre and 0 at the radius. Raising it to 1.6 tightens the
                // glow, so halfway out keeps about 33% of alpha.
                double falloff = 1.0 - Math.sqrt(d2) / radius;
                int a = (int) (alpha * Math.pow(falloff, 1.6));
                if (a > 0) blend(Rasterizer2D.width * py + px, sr, sg, sb, a);
            }
        }
    }

    private static void plot(int px, int py, int rgb, int a) {
        if (a <= 0 || px < Rasterizer2D.leftX || px >= Rasterizer2D.bottomX
                || py < Rasterizer2D.topY || py >= Rasterizer2D.bottomY) return;
        blend(Rasterizer2D.width * py + px,
              (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, Math.min(255, a));
    }

    /** Alpha blend onto the software canvas. */
    private static void blend(int p, int sr, int sg, int sb, int a) {
        int[] px = Rasterizer2D.pixels;
        if (px == null || p < 0 || p >= px.length) return;
        int c = px[p];
        // + binds tighter than >>, so this is (dst * (256 - a) + src * a) >> 8. For example, dst
        // 0, src 255 and a = 128 give 127.
        int r = ((c >> 16) & 0xFF) * (256 - a) + sr * a >> 8;
        int g = ((c >> 8) & 0xFF) * (256 - a) + sg * a >> 8;
        int b = (c & 0xFF) * (256 - a) + sb * a >> 8;
        px[p] = (r << 16) | (g << 8) | b;
    }
}
