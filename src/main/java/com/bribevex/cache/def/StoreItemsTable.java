package com.bribevex.cache.def;

/**
 * Store items: the pet boost scroll, the pet mystery box and the bundle
 * chest, each a recoloured template item.
 */
final class StoreItemsTable {

	/** Item ids. */
	static final int PET_BOOST_SCROLL = 31600;
	static final int PET_MYSTERY_BOX = 31601;
	static final int BUNDLE_CHEST = 31610;

	/** Template items the store items are based on. */
	static final int CHEST_TEMPLATE = 405;
	static final int SCROLL_TEMPLATE = 2677;
	static final int BOX_TEMPLATE = 6199;

	/** Hues. */
	static final int GOLD = 8;
	static final int GOOP = 22;
	static final int PURPLE = 50;

	/** Source colours of the scroll's parchment and seal. */
	private static final int[] PARCHMENT = {6464, 6583, 6587, 6604, 6608, 6740};
	private static final int[] SEAL = {22034, 22305, 22422};

	private StoreItemsTable() {
	}

	/** Packs hue, saturation and a clamped lightness into a model colour. */
	static int hsl(int h, int s, int l) {
		// Hue sits from bit 10 up, saturation in bits 7 to 9, and lightness in bits 0 to 6,
		// clamped to 2..126. Saturation above 7 spills into the hue bits. For example, hsl(8, 7,
		// 66) = 8192 + 896 + 66 = 9154.
		return (h << 10) | (s << 7) | Math.max(2, Math.min(126, l));
	}

	/** Recolours a source colour to the given hue and saturation, shifting its lightness. */
	static int tone(int c, int h, int s, int dl) {
		// Only the lightness of c (its low 7 bits) is kept. For example, tone(6583, 8, 6, 4) takes
		// 55 + 4 = 59 and gives hsl(8, 6, 59) = 9019.
		return hsl(h, s, (c & 0x7f) + dl);
	}

	/**
	 * Any id other than the three store items gives -1.
	 */
	static int itemTemplate(int id) {
		switch (id) {
			case PET_BOOST_SCROLL: return SCROLL_TEMPLATE;
			case PET_MYSTERY_BOX: return BOX_TEMPLATE;
			case BUNDLE_CHEST: return CHEST_TEMPLATE;
			default: return -1;
		}
	}

	/** Applies the store item's name, palette and actions. False for other ids. */
	static boolean applyItem(ItemDefinition d, int id) {
		switch (id) {
			case PET_BOOST_SCROLL: {
				// The parchment colours come first and the seal colours follow. The to array
				// matches them by index, 9 entries in all.
				int[] from = new int[PARCHMENT.length + SEAL.length];
				int[] to = new int[from.length];
				for (int i = 0; i < PARCHMENT.length; i++) {
					from[i] = PARCHMENT[i];
					// The hue here is the literal 8, not the GOLD constant, so changing GOLD does
					// not affect the parchment.
					to[i] = tone(PARCHMENT[i], 8, 6, 4);
				}
				for (int i = 0; i < SEAL.length; i++) {
					from[PARCHMENT.length + i] = SEAL[i];
					to[PARCHMENT.length + i] = tone(SEAL[i], PURPLE, 6, 12);
				}
				d.name = "Pet boost scroll";
				d.modified_model_colors = from;
				d.original_model_colors = to;
				d.actions = new String[] {"Read", null, null, null, "Destroy"};
				// Only the scroll stacks. The shared tail clears the stack variants for all three
				// items.
				d.stackable = true;
				break;
			}
			case PET_MYSTERY_BOX:
				d.name = "Pet mystery box";
				d.modified_model_colors = new int[] {2999, 22410};
				d.original_model_colors = new int[] {hsl(GOLD, 7, 66), hsl(PURPLE, 6, 40)};
				d.actions = new String[] {"Open", null, null, null, "Destroy"};
				d.stackable = false;
				break;
			case BUNDLE_CHEST:
				d.name = "Lansanor bundle chest";
				d.modified_model_colors = new int[] {7062, 13248, 43059};
				d.original_model_colors = new int[] {
					hsl(PURPLE, 5, 30),
					hsl(GOOP, 6, 56),
					hsl(GOLD, 7, 66)
				};
				d.actions = new String[] {"Open", null, null, null, "Destroy"};
				d.stackable = false;
				break;
			default:
				return false;
		}
		d.stack_variant_id = null;
		d.stack_variant_size = null;
		return true;
	}
}
