package com.bribevex.entity;

import com.bribevex.cache.def.NpcDefinition;

/**
 * Stand-in for the engine's player entity: worn equipment, an NPC transform and the position
 * the aura is placed at.
 */
public final class Player extends Renderable
{
    /** Per slot: item id + 512 for a worn item, below 512 a body part. */
    public int[] equipment = new int[12];
    /** The NPC the player is shown as, or null. */
    public NpcDefinition npcDefinition;
    /** Hides the amulet aura (AuraFx). */
    public boolean hideAura;
    public int sceneHeight;
    /** Fine scene coordinates. */
    public int x;
    public int y;
}
