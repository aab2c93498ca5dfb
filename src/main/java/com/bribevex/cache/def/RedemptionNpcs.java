package com.bribevex.cache.def;

/**
 * Bankruptcy-redemption NPCs: the Debt Collector and the Wizard, each based
 * on a template NPC and recoloured.
 */
final class RedemptionNpcs {

	static final int DEBT_COLLECTOR = 8306;
	static final int WIZARD = 8305;

	private RedemptionNpcs() {
	}

	/**
	 * This must list the same ids as apply. Any other id gives -1.
	 */
	static int template(int id) {
		switch (id) {
			case DEBT_COLLECTOR:
				return 5567;
			case WIZARD:
				return 2056;
			default:
				return -1;
		}
	}

	/** Applies display-only identity and recolours for one redemption NPC. */
	static boolean apply(NpcDefinition d, int id) {
		switch (id) {
			case DEBT_COLLECTOR:
				d.name = "The Debt Collector";
				// Only the Debt Collector changes size and scale, using 165 on both axes. The
				// Wizard keeps its template's.
				d.combatLevel = 233;
				d.size = 2;
				d.scaleXZ = 165;
				d.scaleY = 165;
				d.actions = CustomBossNpcs.attackOptions();
				// Paired by index with recolourTarget, six entries each.
				d.recolourOriginal = new int[] {10004, 25238, 8741, 4550, 908, 7073};
				d.recolourTarget = new int[] {5231, 0, 0, 5353, 0, 8996};
				return true;
			case WIZARD:
				d.name = "Bankruptcy Wizard";
				d.combatLevel = 0;
				// Seven action slots, with only slot 0 used.
				d.actions = new String[] {"Talk-to", null, null, null, null, null, null};
				d.recolourOriginal = new int[] {25238, 8741, 6798, 908, 912};
				d.recolourTarget = new int[] {262, 262, 103, 8996, 9008};
				return true;
			default:
				return false;
		}
	}
}
