/*
 * Turns a template item definition into one of the sanctuary cosmetics or pets. itemTemplate gives
 * the template id for each custom id, and applyItem overwrites that definition's name, colours and
 * actions in place. The four wearables break to a shared tail that sets Wear and Drop and clears
 * stacking. The two pets return early with their own model, camera values and Drop-only actions.
 * Pet replacement colours are computed by painted each time applyItem runs.
 */
package com.bribevex.cache.def;

import com.bribevex.lansanor.SanctuaryTheme;

/**
 * Sanctuary cosmetic items and pets for the active theme, as recolours of
 * template items.
 */
final class SanctuaryItems {
	static final int HALO = 32762;
	static final int TOP = 32763;
	static final int BOTTOM = 32764;
	static final int CAPE = 32765;
	static final int SHARDLING = 30025;
	static final int SUNLING = 30026;

	/** Inventory model ids of the sanctuary pets. */
	private static final int SHARDLING_MODEL = 32930;
	private static final int SUNLING_MODEL = 28870;

	/** Source colours of the Prism shardling, painted through the theme. */
	private static final int[] SHARDLING_COLOURS = {
		559,
		941,
		957,
		8631,
		8635,
		8755,
		9901,
		10149,
		17069
	};

	/** Source colours of the Sunling, painted through the theme. */
	private static final int[] SUNLING_COLOURS = {
		551, 555, 557,
		675, 914, 920,
		5268, 5440, 5448,
		5452, 8650, 8658,
		34915, 41416, 43072, 43098, 43119,
		43123, 43204, 43208, 43321, 43325
	};

	/**
	 * Returns -1 for any id other than the six handled here; both pets share one template.
	 */
	static int itemTemplate(int id) {
		switch (id) {
			case HALO: return 12637;
			case TOP: return 21021;
			case BOTTOM: return 21024;
			case CAPE: return 21791;
			case SHARDLING:
			case SUNLING: return 12646;
			default: return -1;
		}
	}

	static boolean applyItem(ItemDefinition d, int id) {
		switch (id) {
			// In this code modified_model_colors holds the template's source colours and
			// original_model_colors their replacements, matched by index.
			case HALO:
				d.name = "Celestial halo";
				d.modified_model_colors = new int[] {32704};
				d.original_model_colors = new int[] {10208};
				break;
			case TOP:
				d.name = "Celestial robe top";
				d.modified_model_colors = new int[] {
					12, 5268, 6315, 6323, 6331, 6348, 6973, 7108,
					43301, 43305, 43311, 49189, 49197, 49209, 49218, 4550
				};
				d.original_model_colors = new int[] {
					12, 8360, 8388, 8398, 8408, 8430, 10193, 10200,
					10032, 10037, 10045, 43685, 43693, 43705, 43714, 4550
				};
				break;
			case BOTTOM:
				d.name = "Celestial robe bottom";
				d.modified_model_colors = new int[] {
					12, 6323, 6331, 6348, 43301,
					43305, 43311, 49197, 49209, 49218
				};
				d.original_model_colors = new int[] {
					12, 8398, 8408, 8430, 10032,
					10037, 10045, 43693, 43705, 43714
				};
				break;
			case CAPE:
				d.name = "Celestial cape";
				d.modified_model_colors = new int[] {
					127, 40012, 41154, 41666, 41783, 43102, 43115, 43119
				};
				d.original_model_colors = new int[] {
					127, 8410, 9798, 10060, 9146, 8414, 8427, 8431
				};
				break;
			case SHARDLING:
			case SUNLING:
				// Both pets share one branch, and shard picks every per-pet value; painted maps
				// the source colours using 8668 or 8669 as the NPC id, so the two arrays always
				// have equal length.
				boolean shard = id == SHARDLING;
				d.name = shard ? "Prism shardling" : "Sunling";
				d.inventory_model = shard ? SHARDLING_MODEL : SUNLING_MODEL;
				// The static colour array itself is assigned here, not a copy.
				d.modified_model_colors = shard
					? SHARDLING_COLOURS
					: SUNLING_COLOURS;
				d.original_model_colors = painted(
					shard ? 8668 : 8669, d.modified_model_colors);
				if (shard) {
					d.modelZoom = 8000;
					d.rotation_y = 150;
					d.rotation_x = 1850;
					d.translate_x = 0;
				} else {
					d.modelZoom = 1000;
					d.rotation_y = 9;
					d.rotation_x = 1931;
					d.translate_x = 5;
				}
				d.rotation_z = 0;
				d.translate_yz = 0;
				d.actions = new String[] {null, null, null, null, "Drop"};
				d.stackable = false;
				d.stack_variant_id = null;
				d.stack_variant_size = null;
				// Returns before the shared tail below, so pets never get the Wear action.
				return true;
			default:
				return false;
		}
		// Only the four wearables reach this point, through break; the default case has already
		// returned false without touching d.
		d.actions = new String[] {null, "Wear", null, null, "Drop"};
		d.stackable = false;
		d.stack_variant_id = null;
		d.stack_variant_size = null;
		return true;
	}

	/** Maps each basis colour through the active sanctuary theme for the given NPC. */
	static int[] painted(int npcId, int[] basis) {
		int[] painted = new int[basis.length];
		for (int i = 0; i < basis.length; i++) {
			painted[i] = SanctuaryTheme.npcColour(npcId, basis[i]);
		}
		return painted;
	}

	private SanctuaryItems() {
	}
}
