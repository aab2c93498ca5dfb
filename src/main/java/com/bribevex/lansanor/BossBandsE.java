package com.bribevex.lansanor;

import com.bribevex.lansanor.GoopObjects.Band;

/** Supported NPC palette bands grouped by entity id. */
final class BossBandsE {
    private BossBandsE() {
    }

    /**
     * Named hue values. The rows below write 9, 7 and 31 as plain numbers, so editing these
     * constants leaves the tables unchanged.
     */
    static final int GOLD = 9; // gold hue
    static final int SAND = 7; // sand hue
    static final int TURQ = 31; // turquoise hue

    /**
     * Looked up by id 8480. The first two rows split the third range into 0..30 and 31..60, so a
     * colour in that span matches only one of them.
     */
    static final Band[] BA_BA = {
            // Dark wood scythe shaft -> bone-pale scarab arm.
            band(0, 0, 0, 0, 0, 30, 7, 5, 230, 8),
            // Wrappings / dark strips.
            band(0, 0, 0, 0, 31, 60, 6, 3, 100, 0),

            // Authored dark body lining.
            band(7, 7, 1, 1, 0, 127, 31, 4, 70, 0),
    };

    // Kephri.
    static final Band[] KEPHRI = {
            band(0, 0, 0, 2, 0, 20, 8, 6, 280, 24),     // dark iris ring / mask
            band(0, 0, 7, 7, 0, 127, 31, 6, 200, 30),   // dark embroidered designs -> TURQUOISE
            band(42, 42, 0, 7, 0, 127, 31, 5, 250, 18), // silver woven cloth -> brighter turquoise
            band(37, 39, 0, 7, 0, 127, 7, 2, 100, 0),   // shadow fold
            band(5, 8, 0, 7, 0, 127, 9, 6, 115, 6),      // encrusted gems/gold -> saturated orange-gold
    };

    // Soldier scarab.
    static final Band[] SOLDIER_SCARAB = {
            band(13, 21, 0, 7, 0, 127, 8, 5, 130, 4),    // sandy carapace
            band(0, 0, 7, 7, 0, 127, 31, 6, 300, 20),    // blue mandible
    };

    // Arcane scarab.
    static final Band[] ARCANE_SCARAB = {
            band(16, 21, 0, 7, 0, 127, 31, 5, 140, 6), // sandy carapace -> cool stone blue
            band(13, 14, 0, 7, 0, 127, 9, 6, 160, 6),  // gilt plates -> vivid brass
            band(0, 0, 7, 7, 0, 127, 9, 7, 300, 20),   // mystic points -> solar white-gold
    };

    // Spitting scarab.
    static final Band[] SPITTING_SCARAB = {
            band(16, 21, 0, 7, 0, 127, 5, 6, 140, 6),  // sandy carapace
            band(13, 14, 0, 7, 0, 127, 7, 3, 120, 0),  // darker limb segments -> muted khaki
            band(0, 0, 7, 7, 0, 127, 31, 6, 300, 20), // acid/venom points
    };

    // Akkha.
    static final Band[] AKKHA = {
            band(41, 47, 0, 7, 0, 127, 31, 6, 110, 4), // turquoise vortex -> light sky cyan
            band(6, 6, 3, 5, 0, 127, 5, 3, 85, 0),     // sun-gold ring
            band(8, 8, 6, 7, 0, 127, 9, 7, 110, 6),    // coral orb -> electric orange
    };

    // The Warden.
    static final Band[] WARDEN = {
            band(3, 3, 0, 7, 0, 127, 7, 3, 95, 0),       // eye iris -> muted copper
            band(5, 5, 0, 7, 0, 127, 31, 6, 120, 10),    // lantern top -> turquoise
            band(28, 28, 0, 7, 0, 127, 31, 7, 120, 20),   // lantern squares -> cyan-azure
    };

    // Empowered Warden.
    static final Band[] WARDEN_EMPOWERED = {
            band(3, 3, 0, 7, 0, 127, 31, 4, 75, 0),      // eye iris
            band(5, 5, 0, 7, 0, 127, 9, 7, 160, 20),     // piercing point
            band(28, 28, 0, 7, 0, 127, 9, 7, 140, 30),   // lantern squares
    };

    private static Band band(int fromC0, int toC0,
                             int fromC1, int toC1,
                             int fromC2, int toC2,
                             int toH, int toS, int l, int dlo) {
        return new Band(fromC0, toC0, fromC1, toC1, fromC2, toC2, toH, toS, l, dlo);
    }

    /**
     * Ids 8480..8487. SPITTING_SCARAB is 8487, though it is declared before AKKHA. ARCANE_SCARAB
     * and SPITTING_SCARAB share the same three selector ranges. Any unlisted id gives null, and
     * the returned array is shared.
     */
    static Band[] forNpc(int npcId) {
        switch (npcId) {
            case 8480: return BA_BA;
            case 8481: return KEPHRI;
            case 8482: return SOLDIER_SCARAB;
            case 8483: return ARCANE_SCARAB;
            case 8484: return AKKHA;
            case 8485: return WARDEN;
            case 8486: return WARDEN_EMPOWERED;
            case 8487: return SPITTING_SCARAB;
            default: return null;
        }
    }

}
