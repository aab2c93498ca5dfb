package com.bribevex.cache.def;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.bribevex.entity.model.Model;
import com.bribevex.lansanor.ChristmasTreeFx;
import com.bribevex.lansanor.EnchantTableFx;
import com.bribevex.lansanor.PetTableFx;
import com.bribevex.lansanor.SanctuaryTheme;
import com.bribevex.lansanor.WellFx;

/**
 * Stand-in for the engine's object definition (cache config "loc"). No cache files exist here,
 * so the decoded record is the engine's defaults. lookup builds the client's own objects on a
 * copy of their template's record: the Fx objects through their apply, Sanctuary variants
 * through SanctuaryTheme.apply.
 */
public final class ObjectDefinition {

	private static final Map<Integer, ObjectDefinition> CACHE = new HashMap<Integer, ObjectDefinition>();
	/** Built models by model-cache key (the Fx objects fold their phase into the key). */
	private static final Map<Long, Model> MODELS = new HashMap<Long, Model>();

	public int id = -1;
	public int[] modelIds;
	/** The object type each model is for; null = every model, untyped. */
	public int[] modelTypes;
	public int ambientLighting;
	public int lightDiffusion;
	public boolean contouredGround;
	public boolean delayShading;
	public boolean isInteractive;
	/** 128 = 1.0. */
	public int scaleX = 128;
	public int scaleY = 128;
	public int scaleZ = 128;
	public int translateX;
	public int translateY;
	public int translateZ;
	public int animation = -1;
	/** Morph ids picked by varbit or varp; null = no morphs. */
	public int[] childrenIDs;
	public int varbit = -1;
	public int varp = -1;
	/** Menu options; "hidden" counts as none. */
	public String[] interactions;
	/** Source colours, paired by index with originalModelColors. */
	public int[] modifiedModelColors;
	public int[] originalModelColors;

	private ObjectDefinition() {
	}

	/** The definition of an object id, or null for a negative id. */
	public static ObjectDefinition lookup(int id) {
		if (id < 0) {
			return null;
		}
		synchronized (CACHE) {
			ObjectDefinition d = CACHE.get(id);
			if (d == null) {
				d = build(id);
				CACHE.put(id, d);
			}
			return d;
		}
	}

	/** The record as decoded from the cache: here the engine's defaults. */
	private static ObjectDefinition decode(int id) {
		ObjectDefinition d = new ObjectDefinition();
		d.id = id;
		return d;
	}

	private static ObjectDefinition build(int id) {
		if (ChristmasTreeFx.isTree(id)) {
			ObjectDefinition d = decode(ChristmasTreeFx.TEMPLATE).copy(id);
			ChristmasTreeFx.apply(d);
			return d;
		}
		if (EnchantTableFx.isTable(id)) {
			ObjectDefinition d = decode(EnchantTableFx.TEMPLATE).copy(id);
			EnchantTableFx.apply(d);
			return d;
		}
		if (PetTableFx.isTable(id)) {
			ObjectDefinition d = decode(PetTableFx.TEMPLATE).copy(id);
			PetTableFx.apply(d);
			return d;
		}
		if (WellFx.isWell(id)) {
			ObjectDefinition d = decode(WellFx.TEMPLATE).copy(id);
			WellFx.apply(d);
			return d;
		}
		if (SanctuaryTheme.isVariant(id)) {
			ObjectDefinition d = decode(SanctuaryTheme.template(id)).copy(id);
			SanctuaryTheme.apply(d);
			return d;
		}
		return decode(id);
	}

	private ObjectDefinition copy(int newId) {
		ObjectDefinition d = new ObjectDefinition();
		d.id = newId;
		d.modelIds = modelIds;
		d.modelTypes = modelTypes;
		d.ambientLighting = ambientLighting;
		d.lightDiffusion = lightDiffusion;
		d.contouredGround = contouredGround;
		d.delayShading = delayShading;
		d.isInteractive = isInteractive;
		d.scaleX = scaleX;
		d.scaleY = scaleY;
		d.scaleZ = scaleZ;
		d.translateX = translateX;
		d.translateY = translateY;
		d.translateZ = translateZ;
		d.animation = animation;
		d.childrenIDs = childrenIDs;
		d.varbit = varbit;
		d.varp = varp;
		d.interactions = interactions;
		d.modifiedModelColors = modifiedModelColors;
		d.originalModelColors = originalModelColors;
		return d;
	}

	/**
	 * The object's model for an object type: its models of that type (all of them when untyped),
	 * merged and recoloured, then the Sanctuary bands or the Fx colours of the current phase.
	 * Null while a model is missing.
	 */
	public Model getModel(int type) {
		long key = (long) id << 5 | type;
		if (ChristmasTreeFx.isTree(id)) {
			key = ChristmasTreeFx.modelKey(key);
		} else if (EnchantTableFx.isTable(id)) {
			key = EnchantTableFx.modelKey(key);
		} else if (PetTableFx.isTable(id)) {
			key = PetTableFx.modelKey(key);
		} else if (WellFx.isWell(id)) {
			key = WellFx.modelKey(key);
		}
		synchronized (MODELS) {
			Model cached = MODELS.get(key);
			if (cached != null) {
				return cached;
			}
		}
		Model model = merge(type);
		if (model == null) {
			return null;
		}
		if (modifiedModelColors != null && originalModelColors != null) {
			for (int i = 0; i < modifiedModelColors.length && i < originalModelColors.length; i++) {
				model.recolor(modifiedModelColors[i], originalModelColors[i]);
			}
		}
		SanctuaryTheme.remap(model, id);
		// Each Fx expects the model to still carry its source colours.
		if (ChristmasTreeFx.isTree(id)) {
			ChristmasTreeFx.recolour(model);
		} else if (EnchantTableFx.isTable(id)) {
			EnchantTableFx.recolour(model);
		} else if (PetTableFx.isTable(id)) {
			PetTableFx.recolour(model);
		} else if (WellFx.isWell(id)) {
			WellFx.recolour(model);
		}
		synchronized (MODELS) {
			MODELS.put(key, model);
		}
		return model;
	}

	private Model merge(int type) {
		if (modelIds == null) {
			return null;
		}
		int count = 0;
		Model[] parts = new Model[modelIds.length];
		for (int i = 0; i < modelIds.length; i++) {
			if (modelTypes != null && (i >= modelTypes.length || modelTypes[i] != type)) {
				continue;
			}
			// Model ids above 16 bits are the custom ones; the rest are masked.
			Model part = Model.getModel(WellFx.file(modelIds[i]));
			if (part == null) {
				return null;
			}
			parts[count++] = part;
		}
		if (count == 0) {
			return null;
		}
		return count == 1 ? parts[0] : new Model(Arrays.copyOf(parts, count));
	}
}
