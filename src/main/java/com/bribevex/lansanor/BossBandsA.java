package com.bribevex.lansanor;

import com.bribevex.lansanor.GoopObjects.Band;

/** Supported NPC palette bands grouped by entity id. */
final class BossBandsA {
    /**
     * Holds only static tables; instances are not meant to exist.
     */
    private BossBandsA() {
    }

    /**
     * Positional wrapper so each row reads as one call, with arguments passed to Band in the same
     * order. Each from/to pair is a range, and rows with equal ends such as 42, 42 pick a single
     * value. Every row here keeps the second range within 0..7 and the third within 0..127.
     */
    private static Band band(int fromC0, int toC0,
                             int fromC1, int toC1,
                             int fromC2, int toC2,
                             int toH, int toS, int l, int dlo) {
        return new Band(fromC0, toC0, fromC1, toC1, fromC2, toC2, toH, toS, l, dlo);
    }

    // 8312 Rotroot mass; body, eye, hand/bud/highlight/caster relief.
    static final Band[] ROTROOT = {
            band(42, 42, 0, 7, 0, 127, 22, 6, 100, 22), // vine body: cyan-green stem/thorn highlights
            band(14, 14, 0, 7, 0, 127, 21, 7, 110, 6),  // glowing eye iris
            band(6, 7, 0, 2, 0, 127, 7, 0, 45, 4),      // sickly tuber highlights
            band(9, 9, 0, 7, 0, 127, 22, 5, 100, 0),    // bulbous hand
            band(0, 2, 4, 7, 0, 127, 22, 7, 150, 10),   // cream caster highlights
    };

    // 8313 Rimeclaw.
    static final Band[] RIMECLAW = {
            band(32, 32, 0, 7, 0, 127, 25, 3, 100, 0), // shadowed pelt
            band(48, 50, 0, 7, 0, 127, 23, 5, 90, 0),   // mane and underbelly
    };

    // 8314 Fen Matron.
    static final Band[] FEN_MATRON = {
            band(0, 7, 0, 0, 40, 90, 19, 3, 95, 0),      // robe/hood/cloth shading -> moss-green tint
            band(7, 7, 1, 3, 0, 127, 18, 4, 90, 0),      // amber beads/buckles
            band(0, 0, 6, 7, 0, 127, 22, 7, 100, 20),    // neon green sigil glow
            band(11, 11, 5, 7, 0, 127, 22, 7, 110, 0),   // green sigil accents
    };

    // 8315 Sandmaw; skin crusts, shadowed maw, pale velvet, bezel/chain relief.
    static final Band[] SANDMAW = {
            band(0, 0, 6, 7, 0, 127, 22, 7, 100, 30),     // saturated sigils -> toxic green glow
            band(0, 0, 0, 2, 0, 40, 22, 6, 100, 8),       // shadowed maw and dim 'eye' nubs
            band(37, 42, 0, 7, 0, 60, 22, 5, 100, 6),     // pale velvet -> sage sediment
            band(37, 42, 0, 7, 61, 127, 24, 3, 100, 0),   // bright edge cloth (mid-lite)
            band(5, 8, 2, 7, 0, 127, 9, 7, 115, 6),       // bezel/chain armour -> vivid gold
    };

    // 8316 Slagthrone; glowing furnace, chain highlights, dark runic slag.
    static final Band[] SLAGTHRONE = {
            band(6, 6, 5, 7, 0, 127, 22, 7, 160, 6),      // saturated orange forge glow -> toxic green
            band(6, 6, 4, 4, 0, 127, 6, 1, 90, 0),        // warm pulsing seam -> deep oxblood
            band(6, 6, 0, 3, 0, 127, 6, 0, 95, 0),        // duller ember edges -> dried rust
    };

    // 8322-8324.
    static final Band[] GOOP_SAPLING = {
            band(21, 21, 0, 2, 0, 127, 21, 7, 75, 0),     // dark mossy tunic/bark -> deep fern
    };

    /**
     * Looked up by id 8323. Uses the same four selector ranges as FEN_MATRON, row for row; only
     * the target values differ.
     */
    static final Band[] BOG_GHAST = {
            band(0, 7, 0, 0, 40, 90, 20, 2, 70, 0),       // cloth/robe shading -> very dark sage felt
            band(7, 7, 1, 3, 0, 127, 20, 3, 75, 0),       // bracers/belt -> dark sage
            band(0, 0, 6, 7, 0, 127, 22, 6, 100, 10),     // bright cloth emphasis -> pale seafoam sheen
            band(11, 11, 5, 7, 0, 127, 22, 7, 100, 0),    // high highlights -> soft cyan-mint
    };

    /**
     * Looked up by id 8324. Uses the same five selector ranges as SANDMAW, row for row; only the
     * target values differ.
     */
    static final Band[] SCARABLING = {
            band(0, 0, 6, 7, 0, 127, 22, 7, 100, 30),     // intense chitin glow -> toxic green
            band(0, 0, 0, 2, 0, 40, 21, 7, 100, 22),      // dark shell
            band(37, 42, 0, 7, 0, 60, 21, 6, 100, 18),    // sand carapace -> jade dust
            band(37, 42, 0, 7, 61, 127, 24, 3, 100, 0),   // bright edge shell
            band(5, 8, 2, 7, 0, 127, 9, 7, 115, 6),       // armor/metal trim -> vivid gold
    };

    /**
     * Returns the table for an id, or null for any id not listed, so callers must check for null.
     * The array is the shared static one, so writing into it changes every later lookup of that
     * id.
     */
    static Band[] forNpc(int npcId) {
        switch (npcId) {
            case 8312: return ROTROOT;
            case 8313: return RIMECLAW;
            case 8314: return FEN_MATRON;
            case 8315: return SANDMAW;
            case 8316: return SLAGTHRONE;
            case 8322: return GOOP_SAPLING;
            case 8323: return BOG_GHAST;
            case 8324: return SCARABLING;
            default: return null;
        }
    }

}
