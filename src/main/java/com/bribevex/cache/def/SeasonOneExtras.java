/*
 * Holds two fixed tables, one of season-one items and one of pet NPCs, keyed by cache id and
 * filled once in the static initializer. The public item and pet lookups return null for unknown
 * ids. Each apply overload overwrites a definition in place with the entry's values and clears its
 * recolours so the template's colour swaps are not carried over. Neither apply reads the template
 * field.
 */
package com.bribevex.cache.def;

import java.util.HashMap;
import java.util.Map;

/**
 * Further season-one items and pet NPCs with fixed cache ids.
 */
public final class SeasonOneExtras {
    public static final class Item {
        public final int template;
        public final String name;
        public final String action;
        public final int inventory;
        public final int male;
        public final int female;
        public final int zoom;
        public final int rotY;
        public final int rotX;
        public final int rotZ;
        public final int translateX;
        public final int translateYZ;

        /**
         * The parameter order puts rotY before rotX, unlike the armour table's rotationX then
         * rotationY, so new rows must follow this order.
         */
        Item(int template, String name, String action, int inventory, int male,
                int female, int zoom, int rotY, int rotX, int rotZ,
                int translateX, int translateYZ) {
            this.template = template;
            this.name = name;
            this.action = action;
            this.inventory = inventory;
            this.male = male;
            this.female = female;
            this.zoom = zoom;
            this.rotY = rotY;
            this.rotX = rotX;
            this.rotZ = rotZ;
            this.translateX = translateX;
            this.translateYZ = translateYZ;
        }
    }

    public static final class Pet {
        public final int template;
        public final String name;
        public final int model;
        public final int scale;
        public final int size;

        Pet(int template, String name, int model, int scale, int size) {
            this.template = template;
            this.name = name;
            this.model = model;
            this.scale = scale;
            this.size = size;
        }
    }

    private static final Map<Integer, Item> ITEMS = new HashMap<Integer, Item>();
    private static final Map<Integer, Pet> PETS = new HashMap<Integer, Pet>();

    static {
        // Columns are id, template, name, action, inventory model, male model, female model, zoom,
        // rotY, rotX, rotZ, translateX and translateYZ. For example, the claws use inventory model
        // 70301 and model 70300 for both wear slots.
        item(32040, 13652, "Emerald Dragon Claws", "Wield", 70301, 70300, 70300, 1500, 100, 0, 256, 0, 0);
        item(32041, 11808, "Shadow Godsword", "Wield", 70304, 70302, 70303, 2800, 80, 0, 1792, -40, 0);
        item(32042, 1377, "Lansanor Battleaxe", "Wield", 70306, 70305, 70305, 1800, 80, 0, 1792, -25, 0);
        item(32043, 1419, "Infernal Scythe", "Wield", 70308, 70307, 70307, 3200, 80, 0, 1792, -50, 0);
        item(32050, 1019, "Season One cape", "Wear", 70312, 70310, 70311, 2400, 512, 0, 0, 0, 0);
        item(32051, 1019, "Emerald Warlord cape", "Wear", 70315, 70313, 70314, 2500, 512, 0, 0, 0, 0);
        // The pet items have a null action and -1 wear models, so apply leaves Drop as their only
        // action.
        item(32060, 12646, "Mini Goop King", null, 70330, -1, -1, 2600, 150, 200, 0, 0, 0);
        item(32061, 12646, "Shadow Dragon", null, 70331, -1, -1, 5200, 150, 1700, 0, 0, 0);
        item(32062, 12646, "Golden Bear Cub", null, 70332, -1, -1, 1650, 150, 1700, 0, 0, 0);
        item(32063, 12646, "Infernal Wolf", null, 70333, -1, -1, 3000, 150, 1700, 0, 0, 0);
        item(32070, 1704, "Emerald aura", "Wear", 70342, -1, -1, 1700, 380, 0, 0, 0, 0);
        item(32071, 1704, "Golden aura", "Wear", 70343, -1, -1, 1700, 380, 0, 0, 0, 0);

        // Pet NPC ids are separate from the pet item ids above; the table does not link them, and
        // only their names match.
        PETS.put(8291, new Pet(437, "Mini Goop King", 70320, 48, 1));
        PETS.put(8292, new Pet(241, "Shadow Dragon", 70321, 58, 1));
        PETS.put(8293, new Pet(3424, "Golden Bear Cub", 70322, 120, 1));
        PETS.put(8294, new Pet(106, "Infernal Wolf", 70323, 68, 1));
    }

    private static void item(int id, int template, String name, String action,
            int inventory, int male, int female, int zoom, int rotY, int rotX,
            int rotZ, int translateX, int translateYZ) {
        ITEMS.put(id, new Item(template, name, action, inventory, male, female,
            zoom, rotY, rotX, rotZ, translateX, translateYZ));
    }

    /**
     * Shares its name with the private builder above; the two are overloaded by parameter list,
     * and this one only reads.
     */
    public static Item item(int id) { return ITEMS.get(id); }
    public static Pet pet(int npcId) { return PETS.get(npcId); }

    /**
     * Writes each field whatever its prior value. The secondary wear models are set to -1, and the
     * action array puts e.action in slot 1 and Drop in slot 4.
     */
    static void apply(ItemDefinition d, Item e) {
        d.name = e.name;
        d.modified_model_colors = null;
        d.original_model_colors = null;
        d.inventory_model = e.inventory;
        d.modelZoom = e.zoom;
        d.rotation_y = e.rotY;
        d.rotation_x = e.rotX;
        d.rotation_z = e.rotZ;
        d.translate_x = e.translateX;
        d.translate_yz = e.translateYZ;
        d.stackable = false;
        d.stack_variant_id = null;
        d.stack_variant_size = null;
        d.team = 0;
        d.equipped_model_male_1 = e.male;
        d.equipped_model_female_1 = e.female;
        d.equipped_model_male_2 = -1;
        d.equipped_model_female_2 = -1;
        d.clearExtraEquippedModels();
        d.actions = new String[] {null, e.action, null, null, "Drop"};
    }

    /**
     * Replaces the template's model list with the single pet model and drops additional models and
     * recolours. One scale value sets both scaleXZ and scaleY, for example 120 for the bear cub.
     */
    static void apply(NpcDefinition d, Pet p) {
        d.name = p.name;
        d.combatLevel = 0;
        d.actions = new String[] {"Talk-to", null, "Pick-up", null, null, null, null};
        d.modelId = new int[] {p.model};
        d.additionalModels = null;
        d.recolourOriginal = null;
        d.recolourTarget = null;
        d.scaleXZ = p.scale;
        d.scaleY = p.scale;
        d.size = p.size;
        d.drawMinimapDot = true;
        d.clickable = true;
    }

    private SeasonOneExtras() {
    }
}
