package com.bribevex.lansanor;

import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;

/**
 * Castle NPC definitions: names, combat levels, actions, scale and model recolours.
 *
 * <p>
 * Each castle NPC is built on a cache template NPC ({@link #template(int)});
 * {@link LansanorCastleNpcs#apply(NpcDefinition, int)} rewrites the loaded definition.
 */
public final class LansanorCastleNpcs {

    /**
     * Castle NPC IDs. template, apply and remap all switch on these, so a new castle NPC needs a
     * case in each of the three.
     */
    public static final int ARMOUR = 8380;
    public static final int GOLEM = 8381;
    public static final int CHAMPION = 8382;
    public static final int CAPTAIN = 8383;
    public static final int SIR_GOOPALOT = 8384;
    public static final int STEWARD = 8385;

    /**
     * GOLD and LIME fill the same Band slot as GREEN. The literal 22 in several bands has the same
     * value as LansanorCastleTheme.EMERALD.
     */
    private static final int GREEN = LansanorCastleTheme.GREEN;
    private static final int GOLD = 9;
    private static final int LIME = 17;

    private static final GoopObjects.Band[] ARMOUR_BANDS = {
        new GoopObjects.Band(21, 21, 4, 7, 0, 127, GOLD, 7, 220, 12),
        new GoopObjects.Band(21, 21, 1, 2, 0, 127, GREEN, 6, 140, 10)
    };
    private static final GoopObjects.Band[] GOLEM_BANDS = {
        new GoopObjects.Band(28, 40, 1, 7, 0, 127, GREEN, 5, 110, 4),
        new GoopObjects.Band(3, 3, 1, 1, 60, 127, GOLD, 4, 100, 0)
    };
    private static final GoopObjects.Band[] CHAMPION_BANDS = {
        new GoopObjects.Band(5, 7, 7, 7, 0, 127, GOLD, 6, 150, 8),
        new GoopObjects.Band(3, 7, 2, 6, 0, 127, 22, 5, 85, 0)
    };
    private static final GoopObjects.Band[] CAPTAIN_BANDS = {
        new GoopObjects.Band(10, 10, 2, 7, 0, 127, GREEN, 7, 130, 6),
        new GoopObjects.Band(8, 10, 0, 1, 40, 127, GOLD, 5, 110, 4),
        new GoopObjects.Band(6, 6, 2, 4, 0, 127, 22, 4, 90, 0)
    };
    private static final GoopObjects.Band[] GOOPALOT_BANDS = {
        new GoopObjects.Band(7, 7, 1, 1, 0, 127, GREEN, 6, 100, 0),
        new GoopObjects.Band(2, 2, 4, 5, 0, 127, 22, 6, 90, 0),
        new GoopObjects.Band(4, 7, 3, 6, 0, 127, GOLD, 6, 120, 6)
    };
    private static final GoopObjects.Band[] STEWARD_BANDS = {
        new GoopObjects.Band(0, 0, 0, 0, 38, 52, GREEN, 4, 100, 0),
        new GoopObjects.Band(4, 6, 4, 6, 0, 30, LIME, 3, 100, 0)
    };

    private LansanorCastleNpcs() {
    }

    /** Returns the cache NPC ID used as the template for a castle NPC, or -1. */
    public static int template(int npcId) {
        // Returns -1 for any ID not listed, including the template IDs themselves.
        switch (npcId) {
            case ARMOUR: return 2455;
            case GOLEM: return 6600;
            case CHAMPION: return 3328;
            case CAPTAIN: return 6588;
            case SIR_GOOPALOT: return 4344;
            case STEWARD: return 1759;
            default: return -1;
        }
    }

    /**
     * Builds a fresh array on every call, so no two definitions share one. Slot 1 holds "Attack"
     * and the other six slots are empty.
     */
    private static String[] attack() {
        return new String[]{null, "Attack", null, null, null, null, null};
    }

    /**
     * Applies castle-specific names, combat levels, actions and visual scale to cache-backed NPCs.
     *
     * @return {@code true} when the supplied ID is one of the castle NPC replacements
     */
    public static boolean apply(NpcDefinition definition, int npcId) {
        // Only the name, combat level, actions and (for Sir Goopalot) scale are overwritten. Every
        // other field keeps the value loaded from the template.
        switch (npcId) {
            case ARMOUR:
                definition.name = "Goop-Animated Armour";
                definition.combatLevel = 48;
                definition.actions = attack();
                return true;

            case GOLEM:
                definition.name = "Gloopstone Golem";
                definition.combatLevel = 74;
                definition.actions = attack();
                return true;

            case CHAMPION:
                definition.name = "Mire Champion";
                definition.combatLevel = 98;
                definition.actions = attack();
                return true;

            case CAPTAIN:
                definition.name = "Captain of the Goop Guard";
                definition.combatLevel = 124;
                definition.actions = attack();
                return true;

            case SIR_GOOPALOT:
                definition.name = "Sir Goopalot";
                definition.combatLevel = 152;
                // Sir Goopalot is the only NPC rescaled, with the width/depth and height scales
                // set equally.
                definition.scaleXZ = 140;
                definition.scaleY = 140;
                definition.actions = attack();
                return true;

            case STEWARD:
                definition.name = "Castle Steward";
                // The Steward has level 0 and no Attack option. It offers Talk-to in slot 0 and
                // Progress in slot 2.
                definition.combatLevel = 0;
                definition.actions = new String[]{"Talk-to", null, "Progress", null, null, null, null};
                return true;

            // For a non-castle ID the definition is left untouched.
            default:
                return false;
        }
    }

    /** Recolours a castle NPC's model with its colour bands. */
    public static void remap(Model model, int npcId) {
        // Any other ID leaves the model unchanged.
        switch (npcId) {
            case ARMOUR: GoopObjects.remap(model, ARMOUR_BANDS); break;
            case GOLEM: GoopObjects.remap(model, GOLEM_BANDS); break;
            case CHAMPION: GoopObjects.remap(model, CHAMPION_BANDS); break;
            case CAPTAIN: GoopObjects.remap(model, CAPTAIN_BANDS); break;
            case SIR_GOOPALOT: GoopObjects.remap(model, GOOPALOT_BANDS); break;
            case STEWARD: GoopObjects.remap(model, STEWARD_BANDS); break;
            default: break;
        }
    }
}
