package com.bribevex.cache.def;

/**
 * Static definitions for custom item and NPC ids, stamped over a template
 * definition ({@code itemTemplate}/{@code npcTemplate}) by
 * {@code applyItem}/{@code applyNpc}.
 */
final class Update114Table {

	/** Custom item ids. */
	static final int ESSENCE = 32320;
	static final int SHARD = 32321;
	static final int WILDSOUL = 32322;
	static final int FRAGMENT = 32323;
	static final int COLLECTOR_ITEM = 32324;
	static final int HELM_ENCHANTED = 32325;
	static final int HELM_SUPERIOR = 32326;
	static final int HELM_ELITE = 32327;

	/** Custom NPC ids. */
	static final int COLLECTOR = 8650;
	static final int MASTER = 8651;

	private Update114Table() {
	}

	/** HSL encode: hue(6) sat(3) lightness(7), lightness clamped to 2..126. */
	static int hsl(int hue, int sat, int light) {
		// Packs the fields as hue<<10 | sat<<7 | lightness, with no masking, so hue must stay in
		// 0..63 and sat in 0..7 or the fields overlap. Example: hsl(30, 6, 57) = 30720 + 768 + 57
		// = 31545, and a lightness of 200 is stored as 126.
		return hue << 10 | sat << 7 | Math.max(2, Math.min(126, light));
	}

	/** Source colours of the Collector's model that get retinted. */
	static final int[] JELLY_FROM = {6841, 17304, 43472, 43480, 48051, 55207};

	/** The Collector's replacement colours, one per entry of JELLY_FROM. */
	static final int[] COLLECTOR_TO = {
			hsl(30, 6, 57),
			hsl(9, 7, 26),
			hsl(10, 3, 84),
			hsl(10, 3, 94),
			hsl(8, 6, 52),
			hsl(8, 7, 39),
	};

	/** The slayer helmet's source colours and the lightness kept for each on recolour. */
	static final int[] HELM_FROM = {24, 49, 78, 103, 37925, 49230, 50227, 50244, 54311};
	/**
	 * Must be the same length as HELM_FROM, because helm() indexes this array up to
	 * HELM_FROM.length.
	 */
	static final int[] HELM_L = {24, 49, 78, 103, 37, 78, 51, 68, 39};

	/**
	 * Builds one colour per HELM_FROM entry, using a single hue and saturation and that entry's
	 * lightness. Example: helm(32, 4)[0] = 32768 + 512 + 24 = 33304.
	 */
	private static int[] helm(int h, int s) {
		int[] c = new int[HELM_FROM.length];
		for (int i = 0; i < c.length; i++) {
			c[i] = hsl(h, s, HELM_L[i]);
		}
		return c;
	}

	/**
	 * The template item id for a custom item id (-1 = not ours).
	 * The helms keep the template's model and recolour it.
	 */
	static int itemTemplate(int id) {
		switch (id) {
			case HELM_ENCHANTED:
			case HELM_SUPERIOR:
			case HELM_ELITE:
				// All three helms share one template and differ only in the name and colours that
				// applyItem sets by id.
				return 11865;
			case ESSENCE:
				return 22372;
			case SHARD:
				return 23962;
			case WILDSOUL:
				return 24777;
			case FRAGMENT:
				return 25547;
			case COLLECTOR_ITEM:
				return 30006;
			default:
				return -1;
		}
	}

	/** Stamp definition content over the template. Returns false if not ours. */
	static boolean applyItem(ItemDefinition d, int id) {
		// Ids not listed here fall through and leave d untouched.
		switch (id) {
			case ESSENCE:
				d.name = "Pet essence";
				d.modified_model_colors = new int[]{722, 3794, 5842, 18332, 18341, 18355, 64051, 64059, 64175};
				d.original_model_colors = new int[]{
						hsl(50, 5, 82), hsl(50, 5, 82), hsl(51, 5, 82),
						hsl(21, 7, 28), hsl(21, 7, 37), hsl(21, 7, 51),
						hsl(32, 4, 51), hsl(32, 4, 59), hsl(32, 5, 47),
				};
				material(d);
				return true;

			case SHARD:
				d.name = "Enchanted goop shard";
				d.modified_model_colors = new int[]{32995};
				d.original_model_colors = new int[]{hsl(21, 6, 90)};
				material(d);
				return true;

			case WILDSOUL:
				d.name = "Wildsoul fragment";
				d.modified_model_colors = new int[]{926, 966};
				d.original_model_colors = new int[]{hsl(53, 6, 22), hsl(50, 7, 60)};
				material(d);
				return true;

			case FRAGMENT:
				d.name = "Collector fragment";
				d.modified_model_colors = new int[]{28826, 28946, 29070, 37035, 49420, 49424, 49432};
				d.original_model_colors = new int[]{
						hsl(8, 6, 40), hsl(8, 7, 32), hsl(9, 7, 26),
						hsl(9, 6, 62), hsl(30, 5, 30), hsl(30, 5, 36), hsl(30, 5, 44),
				};
				material(d);
				return true;

			case COLLECTOR_ITEM:
				d.name = "Lansanor Collector";
				d.inventory_model = 32917;
				d.modelZoom = 9000;
				d.rotation_x = 160;
				d.rotation_y = 200;
				// Cloned so that changing one definition's colours cannot alter the shared tables
				// or the NPC that uses them.
				d.modified_model_colors = JELLY_FROM.clone();
				d.original_model_colors = COLLECTOR_TO.clone();
				// Option slots are positional, so "Drop" has to stay at index 4.
				d.actions = new String[]{null, null, null, null, "Drop"};
				d.stackable = false;
				// Clears any stack variants carried over from the template.
				d.stack_variant_id = null;
				d.stack_variant_size = null;
				return true;

			case HELM_ENCHANTED:
			case HELM_SUPERIOR:
			case HELM_ELITE:
				d.name = id == HELM_ENCHANTED ? "Enchanted slayer helmet"
						: id == HELM_SUPERIOR ? "Superior slayer helmet"
						: "Elite slayer helmet";
				// Each HELM_FROM colour is replaced by the helm() entry at the same index, so both
				// arrays must stay the same length.
				d.modified_model_colors = HELM_FROM.clone();
				d.original_model_colors = id == HELM_ENCHANTED ? helm(32, 4)
						: id == HELM_SUPERIOR ? helm(50, 4)
						: helm(8, 5);
				d.actions = new String[]{null, "Wear", "Check", null, "Drop"};
				d.stackable = false;
				return true;
		}
		return false;
	}

	/**
	 * Settings shared by the four material items: they stack, can only be destroyed, and drop the
	 * template's stack variants.
	 */
	private static void material(ItemDefinition d) {
		d.actions = new String[]{null, null, null, null, "Destroy"};
		d.stackable = true;
		d.stack_variant_id = null;
		d.stack_variant_size = null;
	}

	/** The template NPC id for a custom npc id (-1 = not ours). */
	static int npcTemplate(int id) {
		// Must return a non-negative id for exactly the ids that applyNpc accepts.
		return id == COLLECTOR ? 7400 : id == MASTER ? 5810 : -1;
	}

	/** Stamp definition content over the template. Returns false if not ours. */
	static boolean applyNpc(NpcDefinition d, int id) {
		switch (id) {
			case COLLECTOR:
				d.name = "Lansanor Collector";
				d.combatLevel = 0;
				d.size = 1;
				// Shrink the template's model.
				d.scaleXZ = 36;
				d.scaleY = 36;
				// Uses the same recolour pair as COLLECTOR_ITEM so the NPC and the item match.
				d.recolourOriginal = JELLY_FROM.clone();
				d.recolourTarget = COLLECTOR_TO.clone();
				d.actions = new String[]{"Talk-to", null, "Pick-up", null, null, null, null};
				d.drawMinimapDot = true;
				d.clickable = true;
				d.headIcon = -1;
				return true;

			case MASTER:
				d.name = "Lansanor Skilling Master";
				d.combatLevel = 0;
				d.actions = new String[]{"Talk-to", "Tasks", "Points shop", null, null};
				d.drawMinimapDot = true;
				d.clickable = true;
				d.headIcon = -1;
				return true;
		}
		return false;
	}
}
