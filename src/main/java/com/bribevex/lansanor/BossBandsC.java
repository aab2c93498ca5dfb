/*
 * Maps NPC ids 8332 to 8338 to fixed tables of Band entries and returns null for any other id.
 * Each table is built once when the class loads, through band(), which passes its ten arguments to
 * the Band constructor in the same order. forNpc returns the shared array itself rather than a
 * copy, so writing into a returned array changes it for every later lookup.
 */
package com.bribevex.lansanor;

import com.bribevex.lansanor.GoopObjects.Band;

/** Supported NPC palette bands grouped by entity id. */
final class BossBandsC {
    /**
     * Private and empty, so the class is used only through its static members.
     */
    private BossBandsC() {
    }

    /**
     * Shorthand that keeps each table row short. All ten parameters are ints, so this order must
     * stay in step with the Band constructor, because a swap would still compile.
     */
    private static Band band(int fromC0, int toC0,
                             int fromC1, int toC1,
                             int fromC2, int toC2,
                             int toH, int toS, int l, int dlo) {
        return new Band(fromC0, toC0, fromC1, toC1, fromC2, toC2, toH, toS, l, dlo);
    }

    static final Band[] GLOOMCAP = {
            band(2, 3, 3, 7, 0, 127, 49, 5, 85, 0),
            band(10, 10, 0, 0, 0, 127, 49, 4, 80, 0),
            band(10, 10, 1, 1, 0, 127, 22, 4, 85, 0),
            band(7, 7, 0, 1, 70, 127, 24, 2, 95, 0),
            band(6, 6, 1, 1, 0, 127, 22, 7, 80, 10),
            band(53, 53, 0, 7, 0, 127, 49, 4, 100, 0),
    };

    static final Band[] SPORE_POD = {
            band(2, 2, 4, 7, 0, 127, 22, 7, 90, 6),
            band(7, 7, 0, 1, 70, 127, 24, 2, 95, 0),
    };

    static final Band[] GRUNK = {
            band(6, 6, 2, 2, 60, 127, 20, 3, 85, 0),
            band(5, 5, 0, 1, 0, 127, 23, 3, 80, 0),
            band(37, 37, 0, 7, 0, 127, 49, 5, 110, 0),
            band(8, 8, 4, 7, 0, 127, 9, 6, 150, 8),
            band(62, 62, 0, 7, 0, 127, 22, 6, 110, 0),
    };

    static final Band[] GLOOPEYE = {
            band(4, 5, 3, 3, 0, 127, 19, 3, 95, 0),
            band(5, 5, 2, 2, 0, 127, 21, 4, 90, 0),
            band(6, 8, 2, 3, 0, 60, 0, 0, 70, 0),
            band(32, 32, 0, 0, 0, 127, 22, 7, 90, 10),
            band(32, 32, 4, 4, 0, 127, 23, 7, 120, 6),
    };

    static final Band[] GOORILLA = {
            band(10, 10, 0, 2, 0, 127, 23, 4, 100, 0),
            band(19, 21, 5, 7, 0, 127, 21, 7, 110, 6),
            band(5, 5, 0, 1, 0, 127, 9, 6, 100, 0),
            band(7, 7, 0, 1, 0, 127, 24, 2, 95, 0),
            band(2, 3, 1, 1, 0, 127, 24, 2, 95, 0),
    };

    static final Band[] OOZE_WYRM = {
            band(42, 42, 0, 0, 0, 127, 22, 6, 72, 0),
            band(39, 39, 0, 0, 0, 127, 21, 4, 90, 0),
            band(0, 0, 2, 3, 0, 127, 23, 5, 85, 0),
            band(8, 8, 7, 7, 0, 127, 21, 7, 120, 8),
            band(6, 6, 4, 4, 0, 127, 0, 0, 70, 0),
    };

    static final Band[] VOLATILE_OOZE = {
            band(21, 21, 0, 0, 0, 127, 17, 7, 100, 10),
    };

    /**
     * Case order differs from declaration order: SPORE_POD is declared second but answers id 8337.
     * Callers must handle the null returned for ids without a table.
     */
    static Band[] forNpc(int npcId) {
        switch (npcId) {
            case 8332: return GLOOMCAP;
            case 8333: return GRUNK;
            case 8334: return GLOOPEYE;
            case 8335: return GOORILLA;
            case 8336: return OOZE_WYRM;
            case 8337: return SPORE_POD;
            case 8338: return VOLATILE_OOZE;
            default: return null;
        }
    }
}
