package com.bribevex.lansanor;

import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;

/**
 * Light animation for the enchantment table object (32702): each phase
 * recolours the custom model's source colour slots (runes, orb, beam,
 * crystal, sparks and glints).
 */
public final class EnchantTableFx {

    public static final int TEMPLATE = 6200;
    public static final int OBJECT = 32702;
    public static final int MODEL = 71300;

    static int hsl(final int hue, final int sat, final int lum) {
        return (hue & 63) << 10 | (sat & 7) << 7 | Math.max(1, Math.min(126, lum)) & 127;
    }

    public static boolean isTable(final int objectId) {
        return objectId == OBJECT;
    }

    public static final int SLOTS = 18;

    /** The six rune faces. */
    public static final int RUNE = 0;
    public static final int RUNE_GROUPS = 6;
    public static final int ORB = RUNE + RUNE_GROUPS;
    public static final int ORB_EDGE = ORB + 1;
    /** The four beam rows. */
    public static final int BEAM = ORB_EDGE + 1;
    public static final int BEAM_ROWS = 4;
    public static final int CRYSTAL = BEAM + BEAM_ROWS;
    public static final int CRYSTAL_EDGE = CRYSTAL + 1;
    public static final int SPARK = CRYSTAL_EDGE + 1;
    /** Two glints that flash out of step with each other. */
    public static final int GLINT_A = SPARK + 1;
    public static final int GLINT_B = GLINT_A + 1;
    public static final int GOOP = GLINT_B + 1;

    private static final int[] SOURCES = new int[SLOTS];

    static {
        // The source colours use the same pattern as the tree (hue 61, saturation 1, lightness
        // 2..19), one distinct colour per slot.
        for (int s = 0; s < SLOTS; s++) SOURCES[s] = hsl(61, 1, s + 2);
    }

    public static int[] sources() {
        return SOURCES.clone();
    }

    public static final int STEP_MS = 110;

    /**
     * One full cycle takes 24 × 110 = 2640 ms.
     */
    public static final int PHASES = 24;

    public static int forcedPhase = -1;

    public static int phase() {
        return forcedPhase >= 0 ? forcedPhase % PHASES
                : (int) (System.currentTimeMillis() / STEP_MS % PHASES);
    }

    public static int[] colours(final int phase) {
        final int[] out = new int[SLOTS];
        final double p = phase / (double) PHASES;
        // One bright rune chases around the six, two laps per cycle; the runes
        // behind it fade step by step.
        final int lead = (int) (p * RUNE_GROUPS * 2) % RUNE_GROUPS;
        for (int g = 0; g < RUNE_GROUPS; g++) {
            // This is the distance behind the lead, wrapping around: the lead gets lightness 108,
            // then 84, 62, and 44 for three or more steps behind.
            final int behind = (lead - g + RUNE_GROUPS) % RUNE_GROUPS;
            final int lum = behind == 0 ? 108 : behind == 1 ? 84 : behind == 2 ? 62 : 44;
            final int hue = behind == 0 ? 18 : 20;
            out[RUNE + g] = hsl(hue, 7, lum);
        }
        // Orb: a pulse twice per cycle; the edge follows slightly behind.
        final double pulse = 0.5 + 0.5 * Math.sin(p * Math.PI * 4);
        final double edgePulse = 0.5 + 0.5 * Math.sin(p * Math.PI * 4 - 1.1);
        out[ORB] = hsl(19, 6, 58 + (int) Math.round(pulse * 50));
        out[ORB_EDGE] = hsl(50, 5, 46 + (int) Math.round(edgePulse * 40));
        // Beam: each row peaks in turn as the cycle runs.
        for (int b = 0; b < BEAM_ROWS; b++) {
            // Row b peaks when p = b / 4. Squaring rise makes the peak sharper; lightness runs
            // 46..104.
            final double rise = 0.5 + 0.5 * Math.cos((p - b / (double) BEAM_ROWS) * Math.PI * 2);
            out[BEAM + b] = hsl(20, 6, 46 + (int) Math.round(58 * rise * rise));
        }
        // Crystal: a slow shimmer once per cycle; the edge follows it, brighter.
        final double shift = 0.5 + 0.5 * Math.sin(p * Math.PI * 2 + 2);
        out[CRYSTAL] = hsl(51, 6, 44 + (int) Math.round(shift * 44));
        out[CRYSTAL_EDGE] = hsl(53, 5, 62 + (int) Math.round(shift * 40));
        // Spark flickers every two phases; the glints flash for two of every
        // eight phases, four phases apart.
        out[SPARK] = phase % 4 < 2 ? hsl(18, 3, 120) : hsl(20, 7, 92);
        final int diamond = hsl(9, 6, 88);
        // Glint A flashes on phases 0–1 of every 8, and glint B on phases 4–5.
        out[GLINT_A] = (phase % 8) < 2 ? hsl(10, 1, 126) : diamond;
        out[GLINT_B] = (phase + 4) % 8 < 2 ? hsl(10, 1, 126) : hsl(9, 6, 78);
        // Goop: pulses with the orb edge.
        out[GOOP] = hsl(20, 7, 60 + (int) Math.round(30 * edgePulse));
        return out;
    }

    public static void apply(final ObjectDefinition def) {
        // The model is replaced and all scale, translation, animation and child settings are
        // reset, so nothing from the template object carries over.
        def.modelIds = new int[]{MODEL};
        def.modelTypes = null;
        def.ambientLighting = 24;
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
        // This uses the same per-phase key scheme as the tree: phase + 1 in bits 40 and up.
        keyPhase = phase();
        return ((long) (keyPhase + 1) << 40) | cacheKey;
    }

    // the phase last folded into a cache key, or -1 before any key was made
    private static int keyPhase = -1;

    public static void recolour(final Model model) {
        if (model == null) return;
        final int[] to = colours(keyPhase >= 0 ? keyPhase : phase());
        // This assumes the model still carries the source colours.
        for (int s = 0; s < SLOTS; s++) model.recolor(SOURCES[s], to[s]);
    }

    private EnchantTableFx() {
    }
}
