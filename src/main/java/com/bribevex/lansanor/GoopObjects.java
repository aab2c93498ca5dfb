package com.bribevex.lansanor;

import com.bribevex.cache.def.LowBossPets;
import com.bribevex.entity.model.Model;

/**
 * Colour bands for recolouring models and tiles, the NPC band dispatch, and the ids of the
 * client-defined objects. Colours are 16-bit HSL: hue in bits 10-15, saturation in bits 7-9 and
 * lightness in bits 0-6.
 */
public final class GoopObjects {

    /** The castle object copies of LansanorCastleTheme (PAINT), 45300 to 45323. */
    static final int FIRST_CASTLE_COPY = 45300;
    static final int LAST_CASTLE_COPY = 45323;

    private GoopObjects() {
    }

    /**
     * One recolour rule: inclusive hue, saturation and lightness ranges to match, then the target
     * hue and saturation, and the new lightness as light * lMulPct / 100 + lAdd, clamped to
     * 0..127.
     */
    public static final class Band {
        private final int hMin, hMax, sMin, sMax, lMin, lMax;
        private final int toH, toS, lMulPct, lAdd;

        public Band(int hMin, int hMax, int sMin, int sMax, int lMin, int lMax,
                    int toH, int toS, int lMulPct, int lAdd) {
            this.hMin = hMin;
            this.hMax = hMax;
            this.sMin = sMin;
            this.sMax = sMax;
            this.lMin = lMin;
            this.lMax = lMax;
            this.toH = toH;
            this.toS = toS;
            this.lMulPct = lMulPct;
            this.lAdd = lAdd;
        }

        boolean matches(int h, int s, int l) {
            return h >= hMin && h <= hMax && s >= sMin && s <= sMax && l >= lMin && l <= lMax;
        }

        int apply(int l) {
            int light = Math.max(0, Math.min(127, l * lMulPct / 100 + lAdd));
            return toH << 10 | toS << 7 | light;
        }
    }

    /**
     * The colour through the first band that matches it; catch-all rows therefore go last. A
     * colour no band matches comes back unchanged.
     */
    public static int recolour(int hsl, Band[] bands) {
        int c = hsl & 0xFFFF;
        int h = c >> 10 & 63, s = c >> 7 & 7, l = c & 127;
        for (Band band : bands) {
            if (band.matches(h, s, l)) {
                return band.apply(l);
            }
        }
        return hsl;
    }

    /**
     * Recolours every untextured face of the model in place. The model must be a private copy:
     * the model builder caches it under its own key.
     */
    public static void remap(Model model, Band[] bands) {
        if (model == null || model.triangleColours == null || bands == null) {
            return;
        }
        short[] colours = model.triangleColours;
        for (int f = 0; f < model.numTriangles && f < colours.length; f++) {
            if (model.texture != null && f < model.texture.length && model.texture[f] != -1) {
                continue;
            }
            // The & 0xFFFF undoes the sign extension of hues 32 and up.
            colours[f] = (short) recolour(colours[f] & 0xFFFF, bands);
        }
    }

    /**
     * Every NPC band table in one call, for the NPC model builder after the parts are merged and
     * recoloured. The id ranges of the tables do not overlap, so at most one applies.
     */
    public static void remapNpc(Model model, int npcId) {
        Band[] bands = packageBands(npcId);
        if (bands != null) {
            remap(model, bands);
        }
        WorldBossBands.remap(model, npcId);
        LansanorQuestBands.remap(model, npcId);
        LansanorCastleNpcs.remap(model, npcId);
        LowBossPets.remap(model, npcId);
        SanctuaryTheme.remapNpc(model, npcId);
    }

    /** The package-private boss tables, which have no public entry of their own. */
    static Band[] packageBands(int npcId) {
        Band[] bands = BossBandsA.forNpc(npcId);
        if (bands == null) {
            bands = BossBandsC.forNpc(npcId);
        }
        if (bands == null) {
            bands = BossBandsD.forNpc(npcId);
        }
        if (bands == null) {
            bands = BossBandsE.forNpc(npcId);
        }
        if (bands == null) {
            bands = TobBands.forNpc(npcId);
        }
        return bands;
    }

    /** Whether an object id is defined by the client rather than the cache. */
    public static boolean isCustom(int objectId) {
        return WellFx.isWell(objectId) || EnchantTableFx.isTable(objectId)
                || PetTableFx.isTable(objectId) || ChristmasTreeFx.isTree(objectId)
                || objectId >= FIRST_CASTLE_COPY && objectId <= LAST_CASTLE_COPY;
    }
}
