package com.bribevex.cache.def;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.bribevex.entity.model.Model;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.lansanor.ArmourFx;
import com.bribevex.lansanor.CapeFx;
import com.bribevex.lansanor.HeartCapeFx;
import com.bribevex.lansanor.RareFx;

/**
 * Stand-in for the engine's item definition (cache config "obj"). No cache files exist here, so
 * the decoded record is the engine's defaults; lookup then runs the project's item tables over
 * it: the template's record copied under the item's id, then the table's apply (or, for the
 * entry-only tables, the entry stamped here). Item icons are plain placeholder shapes in a
 * colour taken from the definition.
 */
public final class ItemDefinition {

	private static final Map<Integer, ItemDefinition> CACHE = new HashMap<Integer, ItemDefinition>();

	public int id = -1;
	public String name;
	/** Inventory options: slot 1 wear/wield, slot 4 drop/destroy. */
	public String[] actions;
	public String[] groundActions;
	public boolean stackable;
	public int value = 1;
	public int team;
	/** Source colours, paired by index with their replacements in original_model_colors. */
	public int[] modified_model_colors;
	public int[] original_model_colors;
	/** Source textures, paired by index with their replacements in original_textures. */
	public short[] modified_textures;
	public short[] original_textures;
	public int[] stack_variant_id;
	public int[] stack_variant_size;
	public int noted_item_id = -1;
	public int unnoted_item_id = -1;
	public int inventory_model = -1;
	public int equipped_model_male_1 = -1;
	public int equipped_model_male_2 = -1;
	public int equipped_model_male_3 = -1;
	public int equipped_model_female_1 = -1;
	public int equipped_model_female_2 = -1;
	public int equipped_model_female_3 = -1;
	public int modelZoom = 2000;
	public int rotation_x;
	public int rotation_y;
	public int rotation_z;
	public int translate_x;
	public int translate_yz;

	private ItemDefinition() {
	}

	public static ItemDefinition lookup(int id) {
		synchronized (CACHE) {
			ItemDefinition d = CACHE.get(id);
			if (d == null) {
				d = build(id);
				CACHE.put(id, d);
			}
			return d;
		}
	}

	/** The record as decoded from the cache: here the engine's defaults. */
	private static ItemDefinition decode(int id) {
		ItemDefinition d = new ItemDefinition();
		d.id = id;
		return d;
	}

	private static ItemDefinition build(int id) {
		int template = template(id);
		ItemDefinition d = template >= 0 ? decode(template).copy(id) : decode(id);
		stamp(d, id);
		return d;
	}

	/** The template item of a custom id, or -1. The tables' id ranges do not overlap. */
	private static int template(int id) {
		int[] templates = {
				WorldBossItems.template(id), StoreItemsTable.itemTemplate(id),
				SanctuaryItems.itemTemplate(id), Update114Table.itemTemplate(id),
				HalloweenTable.itemTemplate(id)
		};
		for (int t : templates) {
			if (t >= 0) {
				return t;
			}
		}
		RaidItemTable.Entry raid = RaidItemTable.get(id);
		if (raid != null) {
			return raid.template;
		}
		PapaBearTable.Entry bear = PapaBearTable.get(id);
		if (bear != null) {
			return bear.template;
		}
		SeasonOneArmorTable.Entry armour = SeasonOneArmorTable.get(id);
		if (armour != null) {
			return armour.template;
		}
		SeasonOneExtras.Item extra = extra(id);
		if (extra != null) {
			return extra.template;
		}
		return JadCapesTable.cape(id) != null ? JadCapesTable.CAPE_TEMPLATE : -1;
	}

	/** Season-one extras and the low boss pet items share SeasonOneExtras.apply. */
	private static SeasonOneExtras.Item extra(int id) {
		SeasonOneExtras.Item extra = SeasonOneExtras.item(id);
		return extra != null ? extra : LowBossPets.item(id);
	}

	/** Runs the item's table over the copied record. */
	private static void stamp(ItemDefinition d, int id) {
		if (WorldBossItems.apply(d, id) || StoreItemsTable.applyItem(d, id)
				|| SanctuaryItems.applyItem(d, id) || Update114Table.applyItem(d, id)
				|| HalloweenTable.applyItem(d, id)) {
			return;
		}
		RaidItemTable.Entry raid = RaidItemTable.get(id);
		if (raid != null) {
			d.name = raid.name;
			d.modified_model_colors = raid.from;
			d.original_model_colors = raid.to;
			d.actions = raid.actions;
			return;
		}
		PapaBearTable.Entry bear = PapaBearTable.get(id);
		if (bear != null) {
			d.name = bear.name;
			d.actions = new String[] {null, bear.action, null, null, "Drop"};
			if (bear.from != null) {
				d.modified_model_colors = bear.from;
				d.original_model_colors = bear.to;
			}
			// -1 keeps the template's wear models.
			if (bear.male != -1) {
				d.equipped_model_male_1 = bear.male;
			}
			if (bear.female != -1) {
				d.equipped_model_female_1 = bear.female;
			}
			return;
		}
		SeasonOneArmorTable.Entry armour = SeasonOneArmorTable.get(id);
		if (armour != null) {
			d.name = armour.name;
			d.inventory_model = armour.inventory;
			d.equipped_model_male_1 = armour.male;
			d.equipped_model_female_1 = armour.female;
			d.modelZoom = armour.zoom;
			d.rotation_x = armour.rotationX;
			d.rotation_y = armour.rotationY;
			d.translate_x = armour.translateX;
			d.translate_yz = armour.translateYZ;
			return;
		}
		SeasonOneExtras.Item extra = extra(id);
		if (extra != null) {
			SeasonOneExtras.apply(d, extra);
			return;
		}
		JadCapesTable.Cape cape = JadCapesTable.cape(id);
		if (cape != null) {
			d.name = cape.name;
			d.modified_model_colors = cape.from;
			d.original_model_colors = cape.to;
			d.modified_textures = cape.textureFrom;
			d.original_textures = cape.textureTo;
			return;
		}
		// The hand cannon items have no template: they overwrite their own record.
		if (id == HandCannonItems.HAND_CANNON || id == HandCannonItems.HAND_CANNON_SHOT) {
			HandCannonItems.apply(d, id);
		}
	}

	private ItemDefinition copy(int newId) {
		ItemDefinition d = new ItemDefinition();
		d.id = newId;
		d.name = name;
		d.actions = actions;
		d.groundActions = groundActions;
		d.stackable = stackable;
		d.value = value;
		d.team = team;
		d.modified_model_colors = modified_model_colors;
		d.original_model_colors = original_model_colors;
		d.modified_textures = modified_textures;
		d.original_textures = original_textures;
		d.stack_variant_id = stack_variant_id;
		d.stack_variant_size = stack_variant_size;
		d.noted_item_id = noted_item_id;
		d.unnoted_item_id = unnoted_item_id;
		d.inventory_model = inventory_model;
		d.equipped_model_male_1 = equipped_model_male_1;
		d.equipped_model_male_2 = equipped_model_male_2;
		d.equipped_model_male_3 = equipped_model_male_3;
		d.equipped_model_female_1 = equipped_model_female_1;
		d.equipped_model_female_2 = equipped_model_female_2;
		d.equipped_model_female_3 = equipped_model_female_3;
		d.modelZoom = modelZoom;
		d.rotation_x = rotation_x;
		d.rotation_y = rotation_y;
		d.rotation_z = rotation_z;
		d.translate_x = translate_x;
		d.translate_yz = translate_yz;
		return d;
	}

	/** Clears the worn models beyond the first two of each gender. */
	public void clearExtraEquippedModels() {
		equipped_model_male_3 = -1;
		equipped_model_female_3 = -1;
	}

	/** The inventory model, painted; null while it has no model. */
	public Model getInventoryModel() {
		Model model = inventory_model == -1 ? null : Model.getModel(inventory_model);
		if (model != null) {
			paint(model);
		}
		return model;
	}

	/**
	 * The worn model for gender 0 (male) or 1 (female): its parts merged and painted, then the
	 * heart cape's pulse and the rare shimmer. Fresh on every call, since both work in place.
	 */
	public Model getEquippedModel(int gender) {
		int[] ids = gender == 0
				? new int[] {equipped_model_male_1, equipped_model_male_2, equipped_model_male_3}
				: new int[] {equipped_model_female_1, equipped_model_female_2, equipped_model_female_3};
		Model[] parts = new Model[ids.length];
		int count = 0;
		for (int part : ids) {
			if (part == -1) {
				continue;
			}
			Model m = Model.getModel(part);
			if (m == null) {
				return null;
			}
			parts[count++] = m;
		}
		if (count == 0) {
			return null;
		}
		Model model = count == 1 ? parts[0] : new Model(Arrays.copyOf(parts, count));
		paint(model);
		HeartCapeFx.pulse(id, model);
		RareFx.shimmer(id, model);
		return model;
	}

	/** The definition's recolours and retextures, then the armour and cape colour sets. */
	private void paint(Model model) {
		if (modified_model_colors != null && original_model_colors != null) {
			for (int i = 0; i < modified_model_colors.length && i < original_model_colors.length; i++) {
				model.recolor(modified_model_colors[i], original_model_colors[i]);
			}
		}
		if (modified_textures != null && original_textures != null) {
			for (int i = 0; i < modified_textures.length && i < original_textures.length; i++) {
				model.retexture(modified_textures[i], original_textures[i]);
			}
		}
		if (ArmourFx.has(id)) {
			recolour(model, ArmourFx.sources(), ArmourFx.colours(id));
		}
		if (CapeFx.has(id)) {
			recolour(model, CapeFx.sources(), CapeFx.colours(id));
		}
	}

	private static void recolour(Model model, int[] from, int[] to) {
		for (int i = 0; i < from.length && i < to.length; i++) {
			model.recolor(from[i], to[i]);
		}
	}

	public static Sprite getSprite(int id, int amount, int x) {
		return getSprite(id, amount, -1, x);
	}

	/**
	 * A 32x32 placeholder icon: a disc in the item's colour (of the stack variant the amount
	 * picks). The UI asks for half the item's zoom to fill 32 px, so that zoom gives the plain
	 * icon's disc, and a smaller or larger zoom a larger or smaller disc. x is unused.
	 */
	public static Sprite getSprite(int id, int amount, int zoom, int x) {
		ItemDefinition d = lookup(id);
		int variant = d.stackVariant(amount);
		if (variant != id) {
			d = lookup(variant);
		}
		int radius = 11;
		if (zoom > 0 && d.modelZoom > 0) {
			radius = Math.max(4, Math.min(15, 11 * d.modelZoom / (2 * zoom)));
		}
		int rgb = colour(d);
		int[] pixels = new int[32 * 32];
		for (int py = 0; py < 32; py++) {
			for (int px = 0; px < 32; px++) {
				int dx = 2 * px - 31, dy = 2 * py - 31;
				if (dx * dx + dy * dy <= 4 * radius * radius) {
					pixels[py * 32 + px] = rgb;
				}
			}
		}
		return new Sprite(32, 32, 0, 0, pixels);
	}

	/** The item shown for a stack of amount: the last variant whose size it reaches. */
	private int stackVariant(int amount) {
		int variant = id;
		if (stack_variant_id != null && stack_variant_size != null && amount > 1) {
			for (int i = 0; i < stack_variant_id.length && i < stack_variant_size.length; i++) {
				if (stack_variant_size[i] != 0 && amount >= stack_variant_size[i]) {
					variant = stack_variant_id[i];
				}
			}
		}
		return variant;
	}

	/** The first recolour target, else a hue from the id; never 0 (transparent). */
	private static int colour(ItemDefinition d) {
		int hsl;
		if (d.original_model_colors != null && d.original_model_colors.length > 0) {
			hsl = d.original_model_colors[0] & 0xFFFF;
		} else {
			int hue = (d.id * 37) & 63;
			hsl = hue << 10 | 5 << 7 | 70;
		}
		int rgb = hslToRgb(hsl);
		return rgb == 0 ? 1 : rgb;
	}

	/** 16-bit packed HSL (hue<<10 | sat<<7 | light) to 0xRRGGBB. */
	static int hslToRgb(int hsl) {
		double h = (hsl >> 10 & 63) / 64.0;
		double s = (hsl >> 7 & 7) / 7.0;
		double l = (hsl & 127) / 127.0;
		double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
		double p = 2 * l - q;
		int r = (int) (255 * channel(p, q, h + 1 / 3.0));
		int g = (int) (255 * channel(p, q, h));
		int b = (int) (255 * channel(p, q, h - 1 / 3.0));
		return r << 16 | g << 8 | b;
	}

	private static double channel(double p, double q, double t) {
		if (t < 0) {
			t += 1;
		}
		if (t > 1) {
			t -= 1;
		}
		if (t < 1 / 6.0) {
			return p + (q - p) * 6 * t;
		}
		if (t < 1 / 2.0) {
			return q;
		}
		if (t < 2 / 3.0) {
			return p + (q - p) * (2 / 3.0 - t) * 6;
		}
		return p;
	}
}
