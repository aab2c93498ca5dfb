/*
 * Recolours the models of a fixed set of NPC ids through GoopObjects, using per-NPC band tables
 * built from the helper below. forNpc picks the table, remap applies it to a model, and
 * heartColour applies the HEART table to one HSL value.
 */
package com.bribevex.lansanor;

import com.bribevex.entity.model.Model;

public final class LansanorQuestBands {
    private LansanorQuestBands() {
    }

    /**
     * Passes its arguments unchanged and in the same order to the Band constructor.
     */
    private static GoopObjects.Band band(int hmin, int hmax, int smin, int smax,
                                         int lmin, int lmax,
                                         int toH, int toS, int mul, int add) {
        return new GoopObjects.Band(hmin, hmax, smin, smax, lmin, lmax, toH, toS, mul, add);
    }

    static final GoopObjects.Band[] HEART = {

            band(0, 0, 0, 0, 0, 30, 22, 4, 200, 6),

            band(0, 0, 7, 7, 0, 127, 22, 7, 200, 20),

            band(0, 0, 4, 6, 0, 127, 21, 5, 100, 0),

            band(7, 8, 0, 2, 0, 127, 20, 2, 100, 0),

            band(10, 10, 0, 7, 0, 127, 24, 4, 100, 0),

            band(12, 12, 0, 7, 0, 127, 16, 7, 100, 0),

            band(49, 49, 0, 7, 0, 127, 14, 7, 120, 4),
    };

    /**
     * CRYSTAL, ECHO and ECHO_MIRE each hold one band whose minimum and maximum arguments span
     * 0-63, 0-7 and 0-127.
     */
    static final GoopObjects.Band[] CRYSTAL = {
            band(0, 63, 0, 7, 0, 127, 27, 4, 80, 40),
    };

    static final GoopObjects.Band[] ECHO = {
            band(0, 63, 0, 7, 0, 127, 22, 3, 45, 4),
    };

    static final GoopObjects.Band[] ECHO_MIRE = {
            band(0, 63, 0, 7, 0, 127, 24, 3, 50, 2),
    };

    /**
     * Any id not listed yields null.
     */
    static GoopObjects.Band[] forNpc(int id) {
        switch (id) {
            case 8541:
            case 8543:
            case 8545:
                return HEART;
            case 8534:
                return CRYSTAL;
            case 8535:
            case 8536:
                return ECHO;
            case 8537:
                return ECHO_MIRE;
            default:
                return null;
        }
    }

    public static void remap(Model m, int id) {
        GoopObjects.Band[] b = forNpc(id);
        // For ids without a table the model is left untouched.
        if (b != null) {
            GoopObjects.remap(m, b);
        }
    }

    public static int heartColour(int hsl) {
        return GoopObjects.recolour(hsl, HEART);
    }
}
