/*
 * Defines four consecutive reward item ids and maps each to a template item id. It then stamps a
 * name, recolour tables, a Wear action and non-stackable flags over a definition built from that
 * template. template() and apply() reject any other id, with -1 and false.
 */
package com.bribevex.cache.def;

/**
 * Client-side definitions for the world boss reward items.
 */
public final class WorldBossItems {

	public static final int HELM = 32607;
	public static final int BODY = 32608;
	public static final int LEGS = 32609;
	public static final int MANTLE = 32610;

	private static final int[] SET_FROM = {10388, 10394, 10291, 8656, 8664, 7731, 7510, 6554, 4762, 4626, 4550};
	private static final int[] SET_TO = {393, 397, 6330, 5054, 5062, 926, 5968, 658, 790, 654, 790};
	private static final int[] MANTLE_FROM = {41666, 41783, 43102, 43115, 43119, 127, 40012, 41154};
	private static final int[] MANTLE_TO = {922, 916, 7100, 7110, 7114, 5072, 6322, 148};

	private WorldBossItems() {
	}

	/**
	 * This range check holds only while the four ids stay consecutive: 32606 and 32611 fall
	 * outside it.
	 */
	public static boolean has(int id) {
		return id >= HELM && id <= MANTLE;
	}

	static int template(int id) {
		return switch (id) {
			case HELM -> 4716;
			case BODY -> 4720;
			case LEGS -> 4722;
			case MANTLE -> 21791;
			default -> -1;
		};
	}

	static boolean apply(ItemDefinition d, int id) {
		switch (id) {
			case HELM -> d.name = "Emberglade helm";
			case BODY -> d.name = "Emberglade platebody";
			case LEGS -> d.name = "Emberglade platelegs";
			case MANTLE -> {
				d.name = "Mantle of the Lost Home";
				// The mantle gets its own colours. The static arrays are assigned, not cloned, so
				// every mantle definition shares them.
				d.modified_model_colors = MANTLE_FROM;
				d.original_model_colors = MANTLE_TO;
			}
			default -> {
				return false;
			}
		}
		// The three armour pieces share one recolour table; the mantle has already set its own in
		// the switch.
		if (id != MANTLE) {
			d.modified_model_colors = SET_FROM;
			d.original_model_colors = SET_TO;
		}
		d.stackable = false;
		d.stack_variant_id = null;
		d.stack_variant_size = null;
		d.actions = new String[]{null, "Wear", null, null, "Drop"};
		return true;
	}
}
