/*
 * Maps NPC ids 8340 to 8346 to fixed tables of Band entries, built once at class load through
 * band(), and returns null for ids it does not list. Lookups hand back the shared static array, so
 * a change a caller makes to it is seen by every later lookup.
 */
package com.bribevex.lansanor;

import com.bribevex.lansanor.GoopObjects.Band;

/** Supported NPC palette bands grouped by entity id. */
final class BossBandsD {
    private BossBandsD() {
    }

    private static Band band(int fromC0, int toC0,
                             int fromC1, int toC1,
                             int fromC2, int toC2,
                             int toH, int toS, int l, int dlo) {
        return new Band(fromC0, toC0, fromC1, toC1, fromC2, toC2, toH, toS, l, dlo);
    }

    static final Band[] SLIMETONGUE = {
            band(10, 10, 0, 7, 0, 127, 21, 4, 88, 0),
            band(7, 7, 0, 7, 0, 127, 17, 3, 115, 0),
            band(52, 52, 0, 7, 0, 127, 49, 6, 105, 0),
    };

    static final Band[] REVENANT_OVERLORD = {
            band(42, 42, 0, 0, 0, 127, 24, 4, 100, 6),
            band(0, 0, 0, 0, 15, 50, 49, 2, 75, 0),
            band(0, 4, 2, 4, 0, 127, 9, 6, 140, 10),
    };

    /**
     * Close to the first two REVENANT_OVERLORD rows: here the first row ends in 0 instead of 6,
     * the second row's third range stops at 40 instead of 50, and there is no third row.
     */
    static final Band[] REVENANT_THRALL = {
            band(42, 42, 0, 0, 0, 127, 24, 4, 100, 0),
            band(0, 0, 0, 0, 15, 40, 49, 2, 75, 0),
    };

    static final Band[] CRIMSON_EXECUTIONER = {
            band(35, 35, 0, 7, 0, 127, 0, 6, 80, 0),
            band(0, 1, 6, 7, 0, 127, 0, 7, 110, 4),
            band(4, 7, 3, 7, 0, 127, 0, 3, 70, 0),
    };

    static final Band[] REVENANT_DRAGON = {
            band(42, 42, 0, 0, 0, 127, 29, 4, 92, 0),
            band(37, 37, 0, 7, 0, 127, 29, 5, 95, 0),
            band(5, 5, 0, 0, 90, 127, 24, 2, 100, 0),
    };

    static final Band[] ETHER_WISP = {
            band(42, 42, 0, 0, 0, 127, 30, 6, 105, 10),
    };

    static final Band[] CINDER_PROPHET = {
            band(0, 0, 6, 7, 0, 127, 20, 7, 105, 4),
            band(0, 0, 1, 4, 0, 127, 0, 0, 90, 0),
    };

    /**
     * Ids are not in declaration order: CINDER_PROPHET answers 8344 and REVENANT_THRALL answers
     * 8345.
     */
    static Band[] forNpc(int npcId) {
        switch (npcId) {
            case 8340: return SLIMETONGUE;
            case 8341: return REVENANT_OVERLORD;
            case 8342: return CRIMSON_EXECUTIONER;
            case 8343: return REVENANT_DRAGON;
            case 8344: return CINDER_PROPHET;
            case 8345: return REVENANT_THRALL;
            case 8346: return ETHER_WISP;
            default: return null;
        }
    }
}
