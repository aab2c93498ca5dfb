/*
 * Recolours the custom Christmas tree model over time. phase() turns the clock, or forcedPhase
 * when it is zero or more, into one of 24 steps; colours() maps a step to 18 packed colours;
 * recolour() swaps each fixed source colour in the model for its colour at that step. apply()
 * points the object definition at the single custom model. modelKey() puts the current phase into
 * a cache key and stores it in keyPhase, so recolour() uses the phase of the key made last.
 */
package com.bribevex.lansanor;

import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;

/**
 * Light animation for the Christmas tree object (32744): each phase recolours
 * the custom model's source colour slots.
 */
public final class ChristmasTreeFx {

    public static final int TEMPLATE = 1276;
    public static final int OBJECT = 32744;
    public static final int MODEL = 71340;

    /**
     * Packs a 6-bit hue at bit 10, a 3-bit saturation at bit 7 and a luminance clamped to 1..126
     * in the low 7 bits; for example hsl(9, 7, 88) = 9216 + 896 + 88 = 10200.
     */
    static int hsl(final int hue, final int sat, final int lum) {
        return (hue & 63) << 10 | (sat & 7) << 7 | Math.max(1, Math.min(126, lum)) & 127;
    }

    public static boolean isTree(final int objectId) {
        return objectId == OBJECT;
    }

    public static final int SLOTS = 18;

    public static final int LIGHTS = 12;
    public static final int BAUBLES = 4;
    public static final int BAUBLE = LIGHTS;
    public static final int STAR = LIGHTS + BAUBLES;
    public static final int STAR_GLOW = STAR + 1;

    public static final int LIGHT = 0;
    private static final int[] SOURCES = new int[SLOTS];

    static {
        for (int s = 0; s < SLOTS; s++) {
            // Every source shares hue 61 and saturation 1 and differs only in luminance (2 to 19),
            // so each slot has its own colour to replace.
            SOURCES[s] = hsl(61, 1, s + 2);
        }
    }

    public static int[] sources() {
        return SOURCES.clone();
    }

    public static final int STEP_MS = 160;

    public static final int PHASES = 24;

    private static final int[] HUES = {0, 9, 22, 38};

    public static int forcedPhase = -1;

    public static int phase() {
        // For example, at 4000 ms the step is 4000 / 160 = 25, and 25 % 24 = 1.
        return forcedPhase >= 0 ? forcedPhase % PHASES
                : (int) (System.currentTimeMillis() / STEP_MS % PHASES);
    }

    public static int[] colours(final int phase) {
        final int[] out = new int[SLOTS];
        for (int t = 0; t < LIGHTS; t++) {
            // The hue moves one entry every three phases, and each next light is one entry ahead;
            // one light in three is dim (luminance 48), so at phase 0 light 0 is dim red.
            final int hue = HUES[(phase / 3 + t) % HUES.length];
            final boolean bright = (t + phase) % 3 != 0;
            out[LIGHT + t] = hsl(hue, hue == 9 ? 6 : 7, bright ? (hue == 9 ? 104 : 88) : 48);
        }
        final int[] bauble = {0, 9, 50, 38};
        for (int b = 0; b < BAUBLES; b++) {
            // Each bauble follows one sine wave over the cycle, offset by 1.6 radians per bauble,
            // so its luminance moves between 42 and 78.
            final double pulse = Math.sin(phase / (double) PHASES * Math.PI * 2 + b * 1.6);
            out[BAUBLE + b] = hsl(bauble[b], 7, 60 + (int) Math.round(pulse * 18));
        }
        // glow runs from 0 to 1 twice per cycle, giving the star a luminance of 92 to 122 and its
        // glow 110 to 124.
        final double glow = 0.5 + 0.5 * Math.sin(phase * Math.PI * 2 / PHASES * 2);
        out[STAR] = hsl(9, 6, 92 + (int) Math.round(glow * 30));
        out[STAR_GLOW] = hsl(10, 4, 110 + (int) Math.round(glow * 14));
        return out;
    }

    public static void apply(final ObjectDefinition def) {
        def.modelIds = new int[]{MODEL};
        def.modelTypes = null;
        def.ambientLighting = 28;
        def.lightDiffusion = 0;
        def.contouredGround = false;
        def.delayShading = false;
        def.scaleZ = 128;
        def.scaleY = 128;
        def.scaleX = 128;
        def.translateZ = 0;
        def.translateY = 0;
        def.translateX = 0;
        def.animation = -1;
        def.childrenIDs = null;
        def.varbit = -1;
        def.varp = -1;
        def.isInteractive = true;
    }

    public static long modelKey(final long cacheKey) {
        keyPhase = phase();
        // Adding one to the phase means phase 0 still sets a bit; phase 5 adds 6 << 40. Keys for
        // different phases stay apart only while cacheKey uses bits below 40.
        return ((long) (keyPhase + 1) << 40) | cacheKey;
    }

    // the phase last folded into a cache key, or -1 before any key was made
    private static int keyPhase = -1;

    public static void recolour(final Model model) {
        if (model == null) {
            return;
        }
        // Uses the phase of the key made last, so the colours match the cached entry. Before any
        // key exists, it uses the current phase.
        final int[] to = colours(keyPhase >= 0 ? keyPhase : phase());
        for (int s = 0; s < SLOTS; s++) {
            model.recolor(SOURCES[s], to[s]);
        }
    }

    private ChristmasTreeFx() {
    }
}
