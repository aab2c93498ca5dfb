package com.bribevex.cache.def;

/**
 * Tiered pet items: each pet owns TIERS consecutive item ids starting at
 * START, in the order of BASES.
 */
public final class PetTierTable {

	public static final int START = 30500;
	public static final int TIERS = 5;

	/** Base pet ids in order; the pet at index n owns ids START+n*TIERS .. +TIERS-1. */
	static final int[] BASES = {
		12816, 13177, 13178, 13247, 11995, 12921, 13179, 13181, 13262, 13225,
		12643, 12644, 12645, 12649, 12650, 12651, 12652, 12646, 12653, 12654,
		12648, 12655, 12703, 30006, 30030, 30031, 30032, 30033, 30034, 30035,
		30036, 30037, 20851, 21273, 32300, 32301, 32302, 32303, 32304, 32305,
		32306, 32307, 32308, 32309, 32310, 32311, 32312, 32313, 32314, 32315,
		32316, 32317, 32318, 32319, 32600, 32601, 32602, 32603, 32604, 32605,
		32606, 32744, 30025, 30026, 32739, 32761, 32324, 13320, 13322, 13324,
		13323, 13325, 13321, 20659, 20665, 20667, 20669, 20671, 20673, 20675,
		20677, 20679, 20681, 20683, 20685, 20687, 20689, 20691, 31540
	};

	private PetTierTable() {
	}

	/** Base pet item id, or -1 for non-tiered items. */
	public static int base(int itemId) {
		int off = itemId - START;
		// Ids from 30500 to 30944 are covered, which is 89 bases times 5 tiers. For example, 30507
		// gives off 7, and 7 / 5 = 1, so the base is BASES[1] = 13177. Inserting or reordering
		// bases shifts every later pet's ids.
		return off < 0 || off >= BASES.length * TIERS ? -1 : BASES[off / TIERS];
	}

	/** 1-based tier, 0 = not a tiered pet. */
	public static int tier(int itemId) {
		// For example, 30507 gives 7 % 5 + 1 = tier 3.
		return base(itemId) == -1 ? 0 : (itemId - START) % TIERS + 1;
	}
}
