/*
 * Recolours map floors, overlays, scenery and certain NPC models inside four fixed rectangles on
 * level 0. Each coordinate query goes through areaAt, which picks the first AREAS entry containing
 * the tile. That index selects the area's band table, its HIDDEN row and its paintTextures flag.
 * Scenery objects without a usable option are swapped for generated variant ids, and VARIANT and
 * TEMPLATE record the mapping so that template and remap can later recover the original id and the
 * area's bands. NPC recolouring is separate and is keyed only by NPC id through npcBands.
 */
package com.bribevex.lansanor;

import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;

import java.util.HashMap;
import java.util.Map;

public final class SanctuaryTheme {

    public static final String CAPS_TOKEN = "goopycs1";

    /**
     * Hue values passed as the toH argument of band rows below and in the NPC tables.
     */
    static final int GOLD     = 9;
    static final int INDIGO   = 45;
    static final int EMERALD  = 22;
    static final int JADE     = 28;
    static final int LILAC    = 48;
    static final int VIOLET   = 50;
    static final int ICE      = 33;
    static final int MAGENTA  = 54;
    static final int ROYAL    = 42;

    /**
     * Axis-aligned rectangle in tile coordinates, inclusive on all four edges, paired with the
     * band table used to recolour inside it.
     */
    static final class Area {
        final String name;
        final int x1;
        final int y1;
        final int x2;
        final int y2;
        /**
         * When true, floorColour brightens low-saturation floors instead of banding them, and
         * overlayColour paints the gold checker.
         */
        final boolean paintTextures;
        final GoopObjects.Band[] bands;
        Area(String name, int x1, int y1, int x2, int y2, boolean paintTextures,
             GoopObjects.Band... bands) {
            this.name = name;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.paintTextures = paintTextures;
            this.bands = bands;
        }
        /**
         * Inclusive test: for the courtyard both x 2368 and x 2495 match, so it spans 128 tiles
         * across.
         */
        boolean contains(int x, int y) {
            return x >= x1 && x <= x2 && y >= y1 && y <= y2;
        }
    }

    /**
     * Passes its ten arguments unchanged, in order, to the Band constructor.
     */
    static GoopObjects.Band band(int hMin, int hMax, int sMin, int sMax,
                                 int lMin, int lMax,
                                 int toH, int toS, int lMul, int lAdd) {
        return new GoopObjects.Band(hMin, hMax, sMin, sMax, lMin, lMax, toH, toS, lMul, lAdd);
    }

    /**
     * Each row gives hue min/max, saturation min/max and lightness min/max, then target hue,
     * target saturation, lightness multiplier and lightness addend, in the order named by band().
     */
    static final GoopObjects.Band[] COURTYARD = new GoopObjects.Band[] {
            band( 0, 63, 0, 1,  70, 127,  LILAC,   1, 100, 0),
            band(60, 63, 4, 7,   0, 127,    ICE,   6, 110, 8),
            band( 0,  2, 4, 7,   0, 127,    ICE,   6, 110, 8),
            band( 3, 10, 2, 7,   0, 127,   GOLD,   5, 112, 4),
            band(11, 40, 1, 7,   0, 127,     44,   3,  80, 0),
            band(41, 47, 1, 7,   0, 127,     43,   4,  88, 0),
    };

    static final GoopObjects.Band[] EMERALD_WING = new GoopObjects.Band[] {
            band( 7, 26, 1, 7,   0, 127,  EMERALD, 6,  92, 0),
            band(27, 46, 1, 7,   0, 127,    JADE,  5, 110, 4),
            band( 2,  6, 3, 7,  60, 127,      19,  4, 100, 0),
    };

    static final GoopObjects.Band[] CRYSTAL_WING = new GoopObjects.Band[] {
            band(44, 58, 0, 7,  70, 127, MAGENTA, 7, 105, 6),
            band(44, 58, 0, 7,   0,  69,  VIOLET, 6,  80, 0),
            band(26, 43, 1, 7,   0, 127,     ICE,  6, 115, 4),
            band( 0, 63, 0, 1,   0, 127,  VIOLET,  1,  75, 0),
    };

    static final GoopObjects.Band[] GOLDEN_WING = new GoopObjects.Band[] {
            band( 0, 63, 0, 1,  90, 127,       8,   1, 104, 10),
            band( 0, 63, 0, 1,   0,  89,       8,   2, 118, 22),
            band(60, 63, 3, 7,   0, 127,  ROYAL,    6, 140, 6),
            band( 0,  2, 3, 7,   0, 127,  ROYAL,    6, 140, 6),
            band(28, 40, 2, 7,   0, 127,      36,   4, 110, 4),
            band( 3,  8, 1, 7,   0, 127,       7,   7, 120, 8),
    };

    /**
     * Order matters: areaAt returns the first index whose rectangle holds the tile, and that same
     * index picks the HIDDEN row and is stored in TEMPLATE entries.
     */
    static final Area[] AREAS = new Area[] {
            new Area("Grand Courtyard", 2368, 4400, 2495, 4479, false, COURTYARD),
            new Area("Emerald Wing",    2240, 3136, 2303, 3263, false, EMERALD_WING),
            new Area("Crystal Wing",    1600, 9984, 1727, 10111, false, CRYSTAL_WING),
            new Area("Golden Wing",     2816, 10176, 2943, 10239, true, GOLDEN_WING),
    };

    /**
     * Object ids removed per area, indexed in parallel with AREAS. It needs one row per area
     * because object() indexes it by area; only the courtyard row hides anything.
     */
    static final int[][] HIDDEN = new int[][] {
            new int[] {15506, 15507, 15508},
            new int[0],
            new int[0],
            new int[0],
    };

    /**
     * Maps (area << 20 | object id) to the variant id handed out for that pair.
     */
    private static final Map<Integer, Integer> VARIANT = new HashMap<>();
    /**
     * Maps each variant id to {original object id, area index}. Both maps are filled together, so
     * TEMPLATE.size() is the count of assigned variants.
     */
    private static final Map<Integer, int[]> TEMPLATE = new HashMap<>();

    /**
     * Variant ids count up from VARIANT_BASE and must stay below VARIANT_LIMIT, which leaves room
     * for 4000 of them.
     */
    public static final int VARIANT_BASE = 61000;
    public static final int VARIANT_LIMIT = 65000;

    private SanctuaryTheme() {
    }

    /**
     * Returns the AREAS index for a tile, or -1 when the tile is on any level but 0 or lies
     * outside every rectangle.
     */
    public static int areaAt(int x, int y, int level) {
        if (level != 0) {
            return -1;
        }
        for (int i = 0; i < AREAS.length; i++) {
            if (AREAS[i].contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean inArea(int x, int y, int level) {
        return areaAt(x, y, level) >= 0;
    }

    public static boolean paintsTextures(int x, int y, int level) {
        int area = areaAt(x, y, level);
        return area >= 0 && AREAS[area].paintTextures;
    }

    /**
     * Colours outside the areas, and negative colours, pass through untouched. Only the low 16
     * bits are used; within them the code reads lightness from the low 7 bits and saturation from
     * the next 3.
     */
    public static int floorColour(int x, int y, int level, int original) {
        int area = areaAt(x, y, level);
        if (area < 0 || original < 0) {
            return original;
        }
        int hsl = original & 0xFFFF;
        // Low-saturation floors in painted areas get a brightened fixed hue
        if (AREAS[area].paintTextures && ((hsl >> 7) & 0x07) <= 2) {
            // Example: lightness 60 becomes 60 * 110 / 100 + 6 = 72, while 120 would give 138 and
            // is capped at 127 before the fixed 0x1E80 bits are ORed in.
            return Math.min(127, (hsl & 0x7F) * 110 / 100 + 6) | 0x1E80;
        }
        return GoopObjects.recolour(hsl, AREAS[area].bands);
    }

    /**
     * In painted areas, overlays with saturation 0 to 2 become the gold checker. Every other case,
     * including all unpainted areas, falls back to floorColour.
     */
    public static int overlayColour(int x, int y, int level, int original) {
        int area = areaAt(x, y, level);
        if (area < 0 || original < 0 || !AREAS[area].paintTextures) {
            return floorColour(x, y, level, original);
        }
        int hsl = original & 0xFFFF;
        if (((hsl >> 7) & 0x07) <= 2) {
            return goldChecker(x, y);
        }
        return floorColour(x, y, level, original);
    }

    /**
     * Alternates lightness by tile parity: an even x+y gives 78 and an odd one gives 62, so (2816,
     * 10176) is light and (2817, 10176) is dark. Hue 7 and saturation 6 are fixed at bits 10 and
     * 7.
     */
    public static int goldChecker(int x, int y) {
        boolean light = ((x + y) & 1) == 0;
        int lightness = light ? 78 : 62;
        return (7 << 10) | (6 << 7) | lightness;
    }

    /**
     * Returns the id to place at a tile: -1 to hide it, the same id when nothing applies, or a
     * variant id bound to this area. A given (area, id) pair always gets the same variant, so
     * repeated calls agree.
     */
    public static int object(int id, int x, int y, int level) {
        int area = areaAt(x, y, level);
        if (area < 0 || id < 0) {
            return id;
        }
        // Hidden ids are checked first, so custom or variant ids listed here are removed as well.
        for (int hidden : HIDDEN[area]) {
            if (hidden == id) {
                return -1;
            }
        }
        // Ids that are already custom or already a variant pass through, so a variant is never
        // wrapped again.
        if (GoopObjects.isCustom(id) || isVariant(id)) {
            return id;
        }
        ObjectDefinition def = ObjectDefinition.lookup(id);
        // Objects with no definition, or with any option that hasOption counts, keep their own id.
        if (def == null || def.interactions != null && hasOption(def.interactions)) {
            return id;
        }
        // The key stays unique per pair only while id is below 1 << 20, because the area index
        // sits in the bits above that.
        int key = (area << 20) | id;
        Integer v = VARIANT.get(key);
        if (v == null) {
            // Numbering is sequential: the first new pair gets 61000 and the next gets 61001. Once
            // 4000 are assigned, new pairs keep their original id.
            int next = VARIANT_BASE + TEMPLATE.size();
            if (next >= VARIANT_LIMIT) {
                return id;
            }
            v = Integer.valueOf(next);
            VARIANT.put(Integer.valueOf(key), v);
            TEMPLATE.put(v, new int[] { id, area });
        }
        return v.intValue();
    }

    /**
     * True when any entry is non-null, non-empty and not "hidden" in any letter case; an empty or
     * all-null array yields false.
     */
    private static boolean hasOption(String[] options) {
        for (String option : options) {
            if (option != null && !option.isEmpty() && !"hidden".equalsIgnoreCase(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An id inside the range that was never handed out does not count as a variant.
     */
    public static boolean isVariant(int id) {
        return id >= VARIANT_BASE && id < VARIANT_LIMIT && TEMPLATE.containsKey(Integer.valueOf(id));
    }

    /**
     * Returns the original object id for a variant, or -1 for any id not in TEMPLATE.
     */
    public static int template(int id) {
        int[] t = TEMPLATE.get(Integer.valueOf(id));
        return t == null ? -1 : t[0];
    }

    /**
     * Recolours a variant's model with the bands of the area it was created for. Unknown ids leave
     * the model as it is.
     */
    public static void remap(Model model, int variantId) {
        int[] t = TEMPLATE.get(Integer.valueOf(variantId));
        if (t != null) {
            GoopObjects.remap(model, AREAS[t[1]].bands);
        }
    }

    /**
     * Both colour arrays are replaced with empty ones only when modifiedModelColors is null; a
     * definition that already has them is left unchanged.
     */
    public static void apply(ObjectDefinition def) {
        if (def.modifiedModelColors == null) {
            def.modifiedModelColors = new int[0];
            def.originalModelColors = new int[0];
        }
    }

    public static int variantCount() {
        return TEMPLATE.size();
    }

    /**
     * NPC tables are picked by npcBands from the NPC id alone, whatever tile the NPC stands on.
     */
    static final GoopObjects.Band[] NPC_EMERALD = new GoopObjects.Band[] {
            band( 0, 63, 0, 0,   0, 127,  0, 0, 100, 0),
            band( 0, 63, 1, 7,   0, 127, EMERALD, 6, 95, 0),
    };

    static final GoopObjects.Band[] NPC_EMERALD_DEEP = new GoopObjects.Band[] {
            band( 0, 63, 0, 0,   0, 127,  0, 0, 100, 0),
            band( 0, 63, 1, 7,   0, 127, 23, 5, 70, 0),
    };

    static final GoopObjects.Band[] NPC_CRYSTAL = new GoopObjects.Band[] {
            band( 0, 63, 0, 7,  75, 127, MAGENTA, 6, 110, 6),
            band( 0, 63, 0, 7,   0,  74,  VIOLET, 5,  85, 0),
    };

    static final GoopObjects.Band[] NPC_CRYSTAL_ICE = new GoopObjects.Band[] {
            band( 0, 63, 0, 7,  80, 127,    ICE, 5, 110, 8),
            band( 0, 63, 0, 7,   0,  79, VIOLET, 6,  90, 0),
    };

    static final GoopObjects.Band[] NPC_GOLD = new GoopObjects.Band[] {
            band( 0, 63, 0, 7,  85, 127,      8, 2, 105, 6),
            band( 0, 63, 0, 7,   0,  84,   GOLD, 6, 120, 6),
    };

    static final GoopObjects.Band[] NPC_SOVEREIGN = new GoopObjects.Band[] {
            band( 0, 63, 0, 1,  70, 127,      8, 1, 105, 8),
            band(36, 46, 1, 7,   0, 127, ROYAL,  6, 100, 0),
            band( 0, 63, 0, 7,   0, 127,   GOLD, 7, 125, 10),
    };

    static final GoopObjects.Band[] NPC_WARDEN = new GoopObjects.Band[] {
            band( 0, 63, 0, 1,   0, 127,   0, 0, 100, 0),
            band( 0, 63, 2, 7,   0, 127, INDIGO, 5, 95, 0),
    };

    /**
     * Maps NPC ids to their band table. Any id not listed returns null, which remapNpc and
     * npcColour treat as no change.
     */
    static GoopObjects.Band[] npcBands(int npcId) {
        switch (npcId) {
            case 8652:
            case 8653: return NPC_EMERALD;
            case 8654: return NPC_EMERALD_DEEP;
            case 8665:
            case 8669: return NPC_SOVEREIGN;
            case 8667: return NPC_WARDEN;
            case 8655:
            case 8660: return NPC_CRYSTAL_ICE;
            case 8656:
            case 8657:
            case 8658:
            case 8659: return NPC_CRYSTAL;
            case 8661:
            case 8662:
            case 8663:
            case 8664:
            case 8666: return NPC_GOLD;
            case 8668: return NPC_CRYSTAL;
            default: return null;
        }
    }

    public static void remapNpc(Model model, int npcId) {
        GoopObjects.Band[] bands = npcBands(npcId);
        if (bands != null) {
            GoopObjects.remap(model, bands);
        }
    }

    /**
     * With no table the value comes back exactly as given; otherwise only its low 16 bits are
     * recoloured.
     */
    public static int npcColour(int npcId, int hsl) {
        GoopObjects.Band[] bands = npcBands(npcId);
        return bands == null ? hsl : GoopObjects.recolour(hsl & 0xFFFF, bands);
    }
}
