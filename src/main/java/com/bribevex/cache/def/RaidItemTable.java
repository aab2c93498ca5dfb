/*
 * Maps raid cosmetic item ids to the template item, display name, paired colours and five
 * interface actions each one gets. The static initializer fills the map once through put, and get
 * is the only read path, returning null for any id not listed. Nothing here writes to a
 * definition: callers take the Entry and apply it themselves.
 */
package com.bribevex.cache.def;

import java.util.HashMap;
import java.util.Map;

/**
 * Recolours, names and actions for the raid cosmetics, each based on a
 * template item.
 */
public final class RaidItemTable {

	/** Remap pairs (pairwise, original > replacement) + interface actions. */
	public static final class Entry {
		/** Item whose definition this one is based on. */
		public final int template;
		public final String name;
		/**
		 * from[i] is swapped for to[i], so both arrays must have the same length; every shown
		 * entry keeps them equal, for example three colours each for the chestplate.
		 */
		public final int[] from;
		public final int[] to;
		/**
		 * Five slots: every entry puts Wear or Wield in slot 1 and Drop in slot 4, and leaves the
		 * other slots null.
		 */
		public final String[] actions;

		Entry(int template, String name, int[] from, int[] to, String[] actions) {
			this.template = template;
			this.name = name;
			this.from = from;
			this.to = to;
			this.actions = actions;
		}
	}

	private static final Map<Integer, Entry> ENTRIES = new HashMap<Integer, Entry>();

	static {
		put(32400, 21018, "Xeric's goop hat",
		    new int[] {6323, 6331, 6340, 6348, 6356, 6364, 5268, 43301, 43544, 6973},
		    new int[] {22195, 22203, 22212, 22220, 22228, 22236, 22292, 7973, 7960, 22461},
		    new String[] {null, "Wear", null, null, "Drop"});
		put(32410, 6585, "Sanguine goop amulet",
		    new int[] {43164, 43026, 43074, 43086},
		    new int[] {792, 650, 22460, 22352},
		    new String[] {null, "Wear", null, null, "Drop"});
		put(32420, 6585, "Amascut's goop ankh",
		    new int[] {43164, 43026, 43074, 43086},
		    new int[] {9010, 32408, 22470, 32592},
		    new String[] {null, "Wear", null, null, "Drop"});
		// From here on the template is the item's own id, unlike the three goop items above, which
		// take another item's definition.
		put(26219, 26219, "Osmumten's fang",
		    new int[] {61, 11200}, new int[] {8420, 32562},
		    new String[] {null, "Wield", null, null, "Drop"});
		put(26217, 26217, "Masori headdress",
		    new int[] {61, 926}, new int[] {7622, 32562},
		    new String[] {null, "Wear", null, null, "Drop"});
		put(25969, 25969, "Masori chestplate",
		    new int[] {24, 61, 41}, new int[] {8872, 7622, 32562},
		    new String[] {null, "Wear", null, null, "Drop"});
		put(25971, 25971, "Masori chainskirt",
		    new int[] {61, 25238}, new int[] {7622, 32562},
		    new String[] {null, "Wear", null, null, "Drop"});
		put(25975, 25975, "Lightbearer",
		    new int[] {9152}, new int[] {10054},
		    new String[] {null, "Wear", null, null, "Drop"});
		put(25987, 25987, "Tumeken's heka",
		    new int[] {55227}, new int[] {9010},
		    new String[] {null, "Wield", null, null, "Drop"});
		put(25985, 25985, "Elidinis' ward",
		    new int[] {55227}, new int[] {32439},
		    new String[] {null, "Wield", null, null, "Drop"});
	}

	private RaidItemTable() {
	}

	/** Null for non-patched item ids. */
	public static Entry get(int id) {
		return ENTRIES.get(id);
	}

	private static void put(int id, int template, String name, int[] from,
			int[] to, String[] actions) {
		// Entry keeps the passed arrays without copying them, and a repeated id would replace the
		// earlier entry.
		ENTRIES.put(id, new Entry(template, name, from, to, actions));
	}
}
