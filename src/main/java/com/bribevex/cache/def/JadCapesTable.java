/*
 * Describes tiered Jad NPCs and tiered fire capes as overrides on existing cache entries. cape(id)
 * returns a new Cape with a name, parallel colour lists and a one-entry texture swap from
 * LAVA_TEXTURE. npcTemplate and applyNpc cover the same four NPC ids, all started from
 * NPC_TEMPLATE.
 */
package com.bribevex.cache.def;

final class JadCapesTable {

    static final int NPC_TEMPLATE = 3127;
    static final int CAPE_TEMPLATE = 6570;
    static final int LAVA_TEXTURE = 40;


    private JadCapesTable() {
    }


    /**
     * Each cape swaps exactly one texture, LAVA_TEXTURE, for the given one; from and to are paired
     * index by index.
     */
    static final class Cape {
        final String name;
        final int[] from;
        final int[] to;
        final short[] textureFrom;
        final short[] textureTo;
        Cape(String name, int[] from, int[] to, int texture) {
            this.name = name;
            this.from = from;
            this.to = to;
            this.textureFrom = new short[]{LAVA_TEXTURE};
            this.textureTo = new short[]{(short) texture};
        }
    }

    /**
     * Handles three cape ids and builds a new Cape on each call; any other id gives null.
     */
    static Cape cape(int id) {
        switch (id) {
            case 32747:
                return new Cape("Fire cape (T2)", new int[]{924, 6032}, new int[]{9132, 8092}, 56);
            case 32748:
                return new Cape("Fire cape (T3)", new int[]{924, 6032}, new int[]{918, 65420}, 54);
            case 32749:
                return new Cape("Fire cape (T4)", new int[]{924, 6032}, new int[]{16, 51596}, 59);
            default:
                return null;
        }
    }

    static int npcTemplate(int id) {
        return id >= 8600 && id <= 8603 ? NPC_TEMPLATE : -1;
    }

    static boolean applyNpc(NpcDefinition npc, int id) {
        switch (id) {
            case 8600:
                npc.name = "Empowered Jad";
                npc.combatLevel = 879;
                npc.recolourOriginal = new int[]{900, 902, 929, 4011, 55170, 61962, 62342, 63368, 64394,
                        64396, 64398, 64400, 65426};
                npc.recolourTarget = new int[]{6921, 6924, 10167, 10177, 6919, 6929, 6924, 6926, 6929,
                        6932, 6934, 6937, 6939};
                // Scales are percentages of the values already in the definition, using integer
                // division. 100 leaves them unchanged, while the 112 used for 8603 turns 128 into
                // 143.
                npc.scaleXZ = npc.scaleXZ * 100 / 100;
                npc.scaleY = npc.scaleY * 100 / 100;
                break;
            case 8601:
                npc.name = "Infernal Jad";
                npc.combatLevel = 1098;
                npc.recolourOriginal = new int[]{900, 902, 929, 4011, 55170, 61962, 62342, 63368, 64394,
                        64396, 64398, 64400, 65426};
                npc.recolourTarget = new int[]{907, 910, 4028, 4038, 904, 914, 910, 912, 914,
                        917, 920, 922, 924};
                npc.scaleXZ = npc.scaleXZ * 104 / 100;
                npc.scaleY = npc.scaleY * 104 / 100;
                break;
            case 8602:
                npc.name = "Elder Jad";
                npc.combatLevel = 1373;
                // The two highest tiers add colour 82 at the front, so their lists hold fourteen
                // entries against thirteen for the lower tiers. The target lists keep the same
                // length and order.
                npc.recolourOriginal = new int[]{82, 900, 902, 929, 4011, 55170, 61962, 62342, 63368,
                        64394, 64396, 64398, 64400, 65426};
                npc.recolourTarget = new int[]{62, 6, 8, 49970, 49980, 4, 12, 8, 10,
                        12, 14, 16, 18, 20};
                npc.scaleXZ = npc.scaleXZ * 108 / 100;
                npc.scaleY = npc.scaleY * 108 / 100;
                break;
            case 8603:
                npc.name = "Apex Jad";
                npc.combatLevel = 1716;
                npc.recolourOriginal = new int[]{82, 900, 902, 929, 4011, 55170, 61962, 62342, 63368,
                        64394, 64396, 64398, 64400, 65426};
                npc.recolourTarget = new int[]{33114, 2, 4, 33252, 33262, 2, 6, 4, 5,
                        6, 7, 8, 10, 11};
                npc.scaleXZ = npc.scaleXZ * 112 / 100;
                npc.scaleY = npc.scaleY * 112 / 100;
                break;
            default:
                return false;
        }
        // Size is written only after a matched case. An unknown id returns false above and leaves
        // the NPC untouched.
        npc.size = 5;
        return true;
    }
}
