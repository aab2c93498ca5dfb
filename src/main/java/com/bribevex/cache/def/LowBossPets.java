/*
 * Defines seven boss pets as NPC and item overrides, where each index i ties NPC FIRST_NPC + i,
 * item FIRST_ITEM + i and model FIRST_MODEL + i together through parallel arrays. The items are
 * built once in a static block and shared. apply fills an NPC definition from the arrays, and
 * remap hands model remapping to LansanorCastleNpcs for the pet's boss.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;
import com.bribevex.lansanor.LansanorCastleNpcs;

public final class LowBossPets {

    public static final int FIRST_NPC = 8500;
    public static final int FIRST_ITEM = 32600;
    public static final int FIRST_MODEL = 71100;
    public static final int COUNT = 7;

    /**
     * Parallel to BOSSES, TEMPLATES, SCALES, ICON_YAW and ICON_ZOOM. Each must hold COUNT entries,
     * since each is indexed by the id minus the first id.
     */
    static final String[] NAMES = {
            "Animated Armourling", "Gloopstone Golemling", "Mire Squire",
            "Goop Guard Cadet", "Sir Goopalittle", "Blood Jellyling", "Royal Hatchling"
    };

    static final int[] BOSSES = {8380, 8381, 8382, 8383, 8384, 8301, 8350};
    static final int[] TEMPLATES = {2455, 6600, 3328, 6588, 4344, 437, 239};
    static final int[] SCALES = {45, 36, 52, 46, 58, 79, 38};
    static final int[] ICON_YAW = {1900, 1900, 1900, 1900, 1900, 1792, 1700};
    static final int[] ICON_ZOOM = {3900, 3900, 3900, 3900, 3900, 5600, 4000};

    /**
     * Recolours used only for the pets whose boss is 8301 or 8350; the other pets keep the
     * template's colours.
     */
    private static final int[] JELLY_FROM = {21557, 21565, 21570, 21574, 21578},
            JELLY_TO = {924, 931, 936, 940, 945};
    private static final int[] QUEEN_FROM = {10378, 10502, 11138, 11140, 5198, 5206, 5214, 5219, 43906},
            QUEEN_TO = {51734, 51854, 54034, 54042, 9020, 9028, 9036, 9041, 936};

    private static final SeasonOneExtras.Item[] ITEMS = new SeasonOneExtras.Item[COUNT];

    static {
        // Item i uses model FIRST_MODEL + i, so item 32603 gets model 71103 and the fourth name,
        // Goop Guard Cadet.
        for (int i = 0; i < COUNT; i++) {
            ITEMS[i] = new SeasonOneExtras.Item(12646, NAMES[i], null, FIRST_MODEL + i, -1,
                    -1, ICON_ZOOM[i], 120, ICON_YAW[i], 0, 0, 0);
        }
    }

    private LowBossPets() {
    }

    public static boolean isPetNpc(int id) {
        return id >= FIRST_NPC && id < FIRST_NPC + COUNT;
    }

    public static boolean isPetItem(int id) {
        return id >= FIRST_ITEM && id < FIRST_ITEM + COUNT;
    }

    static int template(int id) {
        return isPetNpc(id) ? TEMPLATES[id - FIRST_NPC] : -1;
    }

    static SeasonOneExtras.Item item(int id) {
        return isPetItem(id) ? ITEMS[id - FIRST_ITEM] : null;
    }

    static boolean apply(NpcDefinition definition, int id) {
        if (!isPetNpc(id)) {
            return false;
        }
        // Example: 8505 gives i = 5, which means the name Blood Jellyling, boss 8301 and therefore
        // the jelly recolour, and scale 79 on both axes.
        int i = id - FIRST_NPC;
        definition.name = NAMES[i];
        definition.combatLevel = 0;
        definition.actions = new String[]{"Talk-to", null, "Pick-up", null, null, null, null};
        definition.additionalModels = null;
        definition.headIcon = -1;
        if (BOSSES[i] == 8301) {
            definition.recolourOriginal = JELLY_FROM;
            definition.recolourTarget = JELLY_TO;
        } else if (BOSSES[i] == 8350) {
            definition.recolourOriginal = QUEEN_FROM;
            definition.recolourTarget = QUEEN_TO;
        }
        definition.scaleXZ = SCALES[i];
        definition.scaleY = SCALES[i];
        definition.size = 1;
        definition.drawMinimapDot = true;
        definition.clickable = true;
        return true;
    }

    /**
     * Does nothing for non-pet ids or when LansanorCastleNpcs has no template for the boss.
     * Otherwise it applies the boss's remapping to the pet's model.
     */
    public static void remap(Model model, int id) {
        if (!isPetNpc(id)) {
            return;
        }
        int boss = BOSSES[id - FIRST_NPC];
        if (LansanorCastleNpcs.template(boss) != -1) {
            LansanorCastleNpcs.remap(model, boss);
        }
    }
}
