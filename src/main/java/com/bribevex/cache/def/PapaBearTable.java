package com.bribevex.cache.def;

import java.util.HashMap;
import java.util.Map;

/**
 * The Papa Bear item set. Head, body and legs carry their own male and
 * female wear models; the chest, legs and claws recolour their template
 * with the fur palette below.
 */
public final class PapaBearTable {

	public static final int BODY_MALE = 70100;
	public static final int BODY_FEMALE = 70101;
	public static final int LEGS_MALE = 70102;
	public static final int LEGS_FEMALE = 70103;
	public static final int HEAD_MALE = 70104;
	public static final int HEAD_FEMALE = 70105;


	/** Fur recolours. */
	static final int FUR_DEEP = 5648;
	static final int FUR = 5543;
	static final int FUR_LIGHT = 5551;
	static final int FUR_DARK = 5665;
	static final int TAN = 6581;
	static final int CLAW_GREY = 10326;

	/**
	 * Source colours for the chest and legs, paired by index with TO_OFF, so both arrays must keep
	 * the same length (7). Both entries share these array instances, so editing an element changes
	 * both items.
	 */
	private static final int[] FROM = {3369, 3373, 3489, 7516, 7636, 8493, 8497};
	/**
	 * Written as literals rather than the FUR_ and TAN constants, so changing a constant does not
	 * change these targets. For example, 5543 equals FUR and 6581 equals TAN.
	 */
	private static final int[] TO_OFF = {5543, 5551, 5665, 6581, 5551, 5648, 5665};

	/** Template item, name, action, recolours and wear models of one item. */
	public static final class Entry {
		/** Item whose definition this one is based on. */
		public final int template;
		public final String name;
		public final String action;
		/** Source colours and target colours, pairwise. */
		public final int[] from;
		public final int[] to;
		/** Male and female wear-model ids; -1 keeps the template's. */
		public final int male;
		public final int female;
		Entry(int template, String name, String action, int[] from, int[] to,
				int male, int female) {
			this.template = template;
			this.name = name;
			this.action = action;
			this.from = from;
			this.to = to;
			this.male = male;
			this.female = female;
		}
	}

	/**
	 * Keyed by item id. A second put with the same id replaces the earlier entry.
	 */
	private static final Map<Integer, Entry> ENTRIES = new HashMap<Integer, Entry>();

	static {
		// Head and feet carry no recolour arrays. The feet also pass -1 for both wear models, so
		// they keep the template's.
		put(31940, 4502, "Papa Bear's head", "Wear", null, null, HEAD_MALE, HEAD_FEMALE);
		put(31941, 10049, "Papa Bear's chest", "Wear", FROM, TO_OFF, BODY_MALE, BODY_FEMALE);
		put(31942, 10047, "Papa Bear's legs", "Wear", FROM, TO_OFF, LEGS_MALE, LEGS_FEMALE);
		put(31943, 23291, "Papa Bear's feet", "Wear", null, null, -1, -1);
		// Four claw source colours, paired by index with the four targets that follow.
		put(31944, 13652, "Bear Claws", "Wield",
		    new int[] {914, 918, 922, 929},
		    new int[] {FUR_DEEP, FUR_DARK, FUR, CLAW_GREY}, -1, -1);
	}

	private PapaBearTable() {
	}

	/** Null if the id isn't a Papa Bear item. */
	public static Entry get(int id) {
		return ENTRIES.get(id);
	}

	private static void put(int id, int template, String name, String action,
			int[] from, int[] to, int male, int female) {
		ENTRIES.put(id, new Entry(template, name, action, from, to, male, female));
	}
}
