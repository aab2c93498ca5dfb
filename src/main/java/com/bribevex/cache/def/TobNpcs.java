/*
 * template and apply cover the same eight NPC ids. For any other id, template returns -1, and
 * apply returns false and leaves d unchanged.
 */
package com.bribevex.cache.def;

/**
 * Theatre of Blood NPCs, each based on a template NPC with its own name,
 * combat level, size and scale.
 */
final class TobNpcs {

	static final int MAIDEN = 8460;
	static final int BLOAT = 8461;
	static final int NYLO_MELEE = 8462;
	static final int NYLO_RANGED = 8463;
	static final int NYLO_MAGIC = 8464;
	static final int VERZIK = 8465;
	static final int VERZIK_SPIDER = 8466;
	static final int MATOMENOS = 8467;

	private TobNpcs() {
	}

	/**
	 * The three Nylocas ids share template 2477 and, in apply, the same data.
	 */
	static int template(int id) {
		switch (id) {
			case MAIDEN: return 4056;
			case BLOAT: return 5889;
			case NYLO_MELEE:
			case NYLO_RANGED:
			case NYLO_MAGIC: return 2477;
			case VERZIK_SPIDER: return 134;
			case VERZIK: return 3740;
			case MATOMENOS: return 2478;
			default: return -1;
		}
	}

	/** Applies the NPC's data in place. False for other ids. */
	static boolean apply(NpcDefinition d, int id) {
		switch (id) {
			case MAIDEN:
				set(d, "The Maiden of Sugadinti", 350, 3, 330);
				return true;
			case BLOAT:
				set(d, "Pestilent Bloat", 340, 5, 108);
				return true;
			case NYLO_MELEE:
			case NYLO_RANGED:
			case NYLO_MAGIC:
				set(d, "Nylocas Vasilias", 360, 3, 470);
				return true;
			case VERZIK:
				set(d, "Verzik Vitur", 420, 3, 330);
				return true;
			// Same name and level as Verzik, but scale 190 instead of 330 and a different
			// template.
			case VERZIK_SPIDER:
				set(d, "Verzik Vitur", 420, 3, 190);
				return true;
			case MATOMENOS:
				set(d, "Nylocas matomenos", 80, 1, 330);
				return true;
			default:
				return false;
		}
	}

	/**
	 * One scale value is written to both scaleXZ and scaleY, so the NPC scales evenly; the action
	 * array comes from CustomBossNpcs.attackOptions().
	 */
	private static void set(NpcDefinition d, String name, int combat,
			int size, int scale) {
		d.name = name;
		d.combatLevel = combat;
		d.size = size;
		d.scaleXZ = scale;
		d.scaleY = scale;
		d.actions = CustomBossNpcs.attackOptions();
	}
}
