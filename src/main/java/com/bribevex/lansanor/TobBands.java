/*
 * Holds fixed recolour band tables for eight NPC ids and returns them by id through forNpc. Rows
 * follow the same ten-argument order as SanctuaryTheme: hue, saturation and lightness bounds, then
 * target hue, target saturation, lightness multiplier and addend.
 */
package com.bribevex.lansanor;

final class TobBands {

    private TobBands() {
    }

    /**
     * Passes its arguments unchanged, in order, to the Band constructor.
     */
    private static GoopObjects.Band band(int hMin, int hMax, int sMin, int sMax,
                                         int lMin, int lMax,
                                         int toH, int toS, int lMul, int lAdd) {
        return new GoopObjects.Band(hMin, hMax, sMin, sMax, lMin, lMax, toH, toS, lMul, lAdd);
    }

    static final GoopObjects.Band[] MAIDEN = new GoopObjects.Band[] {
            band( 0,  0, 0, 0, 15, 62, 0, 7, 80, 2),
            band(42, 42, 0, 1,  0, 127, 0, 5, 50, 0),
            band( 0,  0, 7, 7,  0, 127, 0, 7, 70, 0),
            band( 4,  4, 3, 3,  0, 127, 4, 1, 110, 0),
    };

    static final GoopObjects.Band[] BLOAT = new GoopObjects.Band[] {
            band( 0,  0, 7, 7,  0, 127, 12, 3, 150, 6),
            band( 0,  0, 4, 4,  0, 127, 10, 5, 100, 0),
            band( 7, 12, 0, 7,  0, 127, 0, 6, 80, 0),
            band(49, 49, 0, 7,  0, 127, 12, 4, 60, 0),
            band(18, 18, 0, 7,  0, 127, 13, 7, 100, 10),
    };

    /**
     * The three nylo tables share their first row and differ only in the second row's target hue
     * (0, 22 or 40), target saturation and lightness values.
     */
    static final GoopObjects.Band[] NYLO_MELEE = new GoopObjects.Band[] {
            band( 2,  2, 7, 7, 55, 80, 0, 7, 90, 0),
            band( 0,  4, 0, 7,  0, 127, 0, 0, 260, 12),
    };

    static final GoopObjects.Band[] NYLO_RANGED = new GoopObjects.Band[] {
            band( 2,  2, 7, 7, 55, 80, 0, 7, 90, 0),
            band( 0,  4, 0, 7,  0, 127, 22, 6, 230, 8),
    };

    static final GoopObjects.Band[] NYLO_MAGIC = new GoopObjects.Band[] {
            band( 2,  2, 7, 7, 55, 80, 0, 7, 90, 0),
            band( 0,  4, 0, 7,  0, 127, 40, 6, 230, 8),
    };

    /**
     * Most rows here match a single hue because hMin equals hMax. The first row multiplies
     * lightness by 300 before adding 8.
     */
    static final GoopObjects.Band[] VERZIK = new GoopObjects.Band[] {
            band(53, 53, 0, 7,  0, 127, 0, 7, 300, 8),
            band(49, 49, 0, 7,  0, 127, 0, 6, 100, 0),
            band(42, 42, 0, 7,  0, 127, 0, 3, 100, 0),
            band( 0,  0, 7, 7,  0, 127, 0, 7, 160, 0),
            band( 4,  4, 3, 3,  0, 127, 4, 1, 115, 0),
            band(10, 10, 1, 1,  0, 127, 0, 4, 60, 0),
    };

    static final GoopObjects.Band[] VERZIK_SPIDER = new GoopObjects.Band[] {
            band( 0,  4, 4, 7,  0, 127, 0, 7, 110, 2),
            band( 0,  0, 0, 0,  0,  30, 0, 3, 100, 0),
    };

    static final GoopObjects.Band[] MATOMENOS = new GoopObjects.Band[] {
            band(10, 10, 0, 7,  0, 127, 0, 7, 130, 4),
    };

    /**
     * Returns null for any id other than 8460 to 8467.
     */
    static GoopObjects.Band[] forNpc(int npcId) {
        switch (npcId) {
            case 8460: return MAIDEN;
            case 8461: return BLOAT;
            case 8462: return NYLO_MELEE;
            case 8463: return NYLO_RANGED;
            case 8464: return NYLO_MAGIC;
            case 8465: return VERZIK;
            case 8466: return VERZIK_SPIDER;
            case 8467: return MATOMENOS;
            default: return null;
        }
    }
}
