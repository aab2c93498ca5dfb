/*
 * Static hooks that take parallel id, name and tier arrays and return a polled command string.
 */
package com.bribevex.lansanor;

public final class LansanorSidebar {
    private LansanorSidebar() {
    }

    public static void onSpawnList(int[] ids, String[] names, int[] tiers) {
    }

    public static String pollCommand() {
        return null;
    }
}
