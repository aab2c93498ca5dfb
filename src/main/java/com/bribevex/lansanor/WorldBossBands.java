package com.bribevex.lansanor;

import com.bribevex.entity.model.Model;

/**
 * Recolour bands for the world boss NPCs.
 */
public final class WorldBossBands {
    public static final int HOLLOWHEARTH = 8550;
    public static final int FINAL_PLEA = 8551;

    private WorldBossBands() {}

    /**
     * Each row is given in b's argument order: hue, saturation and lightness ranges, then target
     * hue, target saturation, lightness percent and lightness added.
     */
    static final GoopObjects.Band[] HOLLOW = {
        b( 6,  6, 1, 1,   0, 127,  0, 1,  30,   0),
        b( 5,  5, 1, 1,   0, 127,  0, 7,  85,   0),
        b( 2,  2, 2, 2,   0, 127, 21, 4,  62,   0),
        b( 0,  0, 0, 0,  80, 127,  4, 7,  60,   0),
        b(42, 42, 7, 7,   0, 127,  8, 7, 300,  10),
    };

    static final GoopObjects.Band[] PLEA = {
        b( 6,  6, 1, 1,   0, 127,  6,  0, 105,  6),
        b( 5,  5, 1, 1,   0, 127,  0,  2, 150,  0),
        b( 2,  2, 2, 2,   0, 127,  0,  7, 120,  0),
        b( 0,  0, 0, 0,  80, 127,  6,  1, 100,  0),
        b(42, 42, 7, 7,   0, 127, 38,  5, 360, 10),
    };

    /**
     * Shortens the table rows above.
     */
    private static GoopObjects.Band b(int hMin, int hMax, int sMin, int sMax,
                                       int lMin, int lMax,
                                       int toH, int toS, int toLMulPct, int toLAdd) {
        return new GoopObjects.Band(hMin, hMax, sMin, sMax, lMin, lMax, toH, toS, toLMulPct, toLAdd);
    }

    /** Bands for a given NPC id, or {@code null} if not a tracked boss. */
    public static GoopObjects.Band[] forNpc(int id) {
        // Ids must match exactly; any other NPC gets null.
        if (id == HOLLOWHEARTH) return HOLLOW;
        if (id == FINAL_PLEA)  return PLEA;
        return null;
    }

    /** Apply bands for a given NPC id to a model.
     *  No-op when the id has no bands. */
    public static void remap(Model model, int npcId) {
        GoopObjects.Band[] bands = forNpc(npcId);
        // A null band set leaves the model untouched.
        if (bands != null) GoopObjects.remap(model, bands);
    }
}
