/*
 * Marks a fixed list of NPC ids as follower pets and answers membership by one array index, using
 * a boolean table that the static initialiser builds from the list before any lookup runs.
 */
package com.bribevex.lansanor;

/**
 * NPC ids that are treated as follower pets, with a constant-time lookup.
 */
public final class FollowerPets {
    private FollowerPets() {}

    /**
     * The ids need not be sorted or unique; a repeated id just sets the same flag twice.
     */
    static final int[] NPC_IDS = {
        318,
        495,
        497,
        964,
        2055,
        2130,
        2131, 2132, 5536, 5537, 5561,
        5884, 5892,
        6628, 6629, 6630, 6631, 6632, 6633, 6634, 6635, 6636, 6637,
        6638, 6639, 6640, 6642,
        8210, 8250, 8251, 8252, 8253, 8254, 8255, 8256, 8257,
        7520,
        425,
        8291, 8292, 8293, 8294,
        8400, 8401, 8402, 8403, 8404, 8405, 8406, 8407, 8408, 8409,
        8410, 8411, 8412, 8413, 8414, 8415, 8416, 8417, 8418, 8419,
        8500, 8501, 8502, 8503, 8504, 8505, 8506,
        8543,
        8617,
        8620, 8650, 8668, 8669, 8710, 8711, 8712,
        6715,
        6717,
        6719,
        6718,
        6720,
        7439,
        7334, 7335, 7336, 7337, 7338, 7339, 7340, 7341, 7342, 7343,
        7344, 7345, 7346, 7347, 7348, 7349, 7350,
    };

    /** O(1) lookup table sized to the highest id in the list. */
    private static final boolean[] IS_PET;
    static {
        // The table has one entry per id up to the largest, so the largest id, 8712, gives 8713
        // entries.
        int max = 0;
        for (int id : NPC_IDS) max = Math.max(max, id);
        IS_PET = new boolean[max + 1];
        for (int id : NPC_IDS) IS_PET[id] = true;
    }

    public static boolean isPet(int npcId) {
        // An id that is negative or above the largest listed id returns false instead of throwing.
        return npcId >= 0 && npcId < IS_PET.length && IS_PET[npcId];
    }

    /** A copy of the ids. */
    public static int[] npcIds() {
        // Callers get a clone, so changing it leaves NPC_IDS as it is.
        return NPC_IDS.clone();
    }
}
