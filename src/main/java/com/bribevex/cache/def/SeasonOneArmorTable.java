/*
 * Builds a fixed table from season-one armour item id to its template, name, three model ids and
 * inventory camera values. put works out the model ids from a set index and a piece index instead
 * of taking them directly. get returns null for any id not listed.
 */
package com.bribevex.cache.def;

import java.util.HashMap;
import java.util.Map;

/**
 * Season-one armour: each piece gets three consecutive models (male, female,
 * inventory) from FIRST_MODEL, 20 per set and 3 per piece.
 */
public final class SeasonOneArmorTable {
    public static final int FIRST_MODEL = 70200;
    public static final int LAST_MODEL = 70271;

    public static final class Entry {
        public final int template;
        public final String name;
        public final int male;
        public final int female;
        public final int inventory;
        public final int zoom;
        public final int rotationX;
        public final int rotationY;
        public final int translateX;
        public final int translateYZ;

        Entry(int template, String name, int male, int female, int inventory,
                int zoom, int rotationX, int rotationY, int translateX,
                int translateYZ) {
            this.template = template;
            this.name = name;
            this.male = male;
            this.female = female;
            this.inventory = inventory;
            this.zoom = zoom;
            this.rotationX = rotationX;
            this.rotationY = rotationY;
            this.translateX = translateX;
            this.translateYZ = translateYZ;
        }
    }

    private static final Map<Integer, Entry> ENTRIES = new HashMap<Integer, Entry>();

    static {
        // Arguments are item id, set, piece, template, name, zoom, rotation X, rotation Y,
        // translate X and translate YZ. Item ids follow 32000 + set*10 + piece but are written out
        // by hand. Only the Goop King set has a fourth piece, which uses models 70209 to 70211.
        put(32000, 0, 0, 22326, "Goop King crown", 1050, 0, 50, 0, 0);
        put(32001, 0, 1, 22327, "Goop King royal chestplate", 1600, 0, 90, 0, 0);
        put(32002, 0, 2, 22328, "Goop King royal greaves", 1650, 0, 90, 0, 0);
        put(32003, 0, 3, 12437, "Goop King cape", 1750, 0, 160, 0, 0);

        put(32010, 1, 0, 22625, "Emerald Warlord helm", 1150, 0, 50, 0, 0);
        put(32011, 1, 1, 22628, "Emerald Warlord body", 1700, 0, 90, 0, 0);
        put(32012, 1, 2, 22631, "Emerald Warlord legs", 1650, 0, 90, 0, 0);

        put(32020, 2, 0, 24419, "Shadow Knight helm", 1100, 0, 50, 0, 0);
        put(32021, 2, 1, 24420, "Shadow Knight body", 1600, 0, 90, 0, 0);
        put(32022, 2, 2, 24421, "Shadow Knight legs", 1750, 0, 90, 0, 0);

        put(32030, 3, 0, 21298, "Infernal Guardian helm", 1150, 0, 50, 0, 0);
        put(32031, 3, 1, 21301, "Infernal Guardian body", 1650, 0, 90, 0, 0);
        put(32032, 3, 2, 21304, "Infernal Guardian legs", 1650, 0, 90, 0, 0);
    }

    private static void put(int id, int set, int piece, int template,
            String name, int zoom, int rotX, int rotY, int tx, int tyz) {
        // Each set spans 20 ids and each piece 3. For example, set 2 piece 1 gives base 70243 and
        // models 70243, 70244 and 70245. A piece index above 5 would run into the next set's
        // range.
        int base = FIRST_MODEL + set * 20 + piece * 3;
        ENTRIES.put(id, new Entry(template, name, base, base + 1, base + 2,
            zoom, rotX, rotY, tx, tyz));
    }

    public static Entry get(int id) {
        return ENTRIES.get(id);
    }

    private SeasonOneArmorTable() {
    }
}
