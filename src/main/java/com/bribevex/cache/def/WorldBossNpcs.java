/*
 * Maps both boss NPC ids to one shared template NPC and stamps the same name, combat level, size
 * and attack options, varying only the model scale.
 */
package com.bribevex.cache.def;

/** Client-side definitions for the world boss NPCs. */
final class WorldBossNpcs {

	static final int HOLLOWHEARTH = 8550;
	static final int FINAL_PLEA = 8551;
	static final int TEMPLATE = 319;

	private WorldBossNpcs() {
	}

	static int template(int id) {
		return id == HOLLOWHEARTH || id == FINAL_PLEA ? TEMPLATE : -1;
	}

	static boolean apply(NpcDefinition d, int id) {
		if (id != HOLLOWHEARTH && id != FINAL_PLEA) {
			return false;
		}
		d.name = "Hollowhearth";
		d.combatLevel = 1450;
		d.size = 5;
		// FINAL_PLEA is drawn slightly smaller and flatter: 320/305 against 345 on both axes.
		d.scaleXZ = id == FINAL_PLEA ? 320 : 345;
		d.scaleY = id == FINAL_PLEA ? 305 : 345;
		d.actions = CustomBossNpcs.attackOptions();
		return true;
	}
}
