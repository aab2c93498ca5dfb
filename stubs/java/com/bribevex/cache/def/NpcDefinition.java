package com.bribevex.cache.def;

import java.util.HashMap;
import java.util.Map;

import com.bribevex.entity.model.Model;
import com.bribevex.lansanor.BigPets;
import com.bribevex.lansanor.GloriaGag;
import com.bribevex.lansanor.GoopObjects;
import com.bribevex.lansanor.LansanorCastleNpcs;
import com.bribevex.lansanor.PetFx;

/**
 * Stand-in for the engine's NPC definition (cache config "npc"). No cache files exist here, so
 * the decoded record is the engine's defaults; lookup then runs the project's NPC tables over
 * it: the template's record copied under the NPC's id, the table's apply, BigPets once.
 */
public final class NpcDefinition {

	private static final Map<Integer, NpcDefinition> CACHE = new HashMap<Integer, NpcDefinition>();
	/** Built models by model-cache key (PetFx folds its phase into the key). */
	private static final Map<Long, Model> MODELS = new HashMap<Long, Model>();

	public int id = -1;
	/** The model-cache key: the NPC id, or a variant's own key. */
	public long interfaceType = -1;
	public String name;
	public int combatLevel = -1;
	/** Tiles a side. */
	public int size = 1;
	/** 128 = 100%. */
	public int scaleXZ = 128;
	public int scaleY = 128;
	public String[] actions;
	public int headIcon = -1;
	public boolean drawMinimapDot = true;
	public boolean clickable = true;
	public int standAnim = -1;
	public int walkAnim = -1;
	/** Body part models. */
	public int[] modelId;
	/** Chat-head models. */
	public int[] additionalModels;
	/** Source colours, paired by index with recolourTarget. */
	public int[] recolourOriginal;
	public int[] recolourTarget;

	private NpcDefinition() {
	}

	public static NpcDefinition lookup(int id) {
		synchronized (CACHE) {
			NpcDefinition d = CACHE.get(id);
			if (d == null) {
				d = build(id);
				CACHE.put(id, d);
			}
			return d;
		}
	}

	/** The record as decoded from the cache: here the engine's defaults. */
	private static NpcDefinition decode(int id) {
		NpcDefinition d = new NpcDefinition();
		d.id = id;
		d.interfaceType = id;
		return d;
	}

	private static NpcDefinition build(int id) {
		int template = template(id);
		NpcDefinition d = template >= 0 ? decode(template).copy(id, id) : decode(id);
		boolean applied = TobNpcs.apply(d, id) || RedemptionNpcs.apply(d, id)
				|| WorldBossNpcs.apply(d, id) || JadCapesTable.applyNpc(d, id)
				|| Update114Table.applyNpc(d, id) || HalloweenTable.applyNpc(d, id)
				|| LowBossPets.apply(d, id) || LansanorCastleNpcs.apply(d, id);
		SeasonOneExtras.Pet pet = SeasonOneExtras.pet(id);
		if (!applied && pet != null) {
			SeasonOneExtras.apply(d, pet);
		}
		// Exactly once: applying twice would compound the scale.
		BigPets.apply(d);
		return d;
	}

	/** The template NPC of a custom id, or -1. The tables' id ranges do not overlap. */
	private static int template(int id) {
		int[] templates = {
				TobNpcs.template(id), RedemptionNpcs.template(id), WorldBossNpcs.template(id),
				JadCapesTable.npcTemplate(id), Update114Table.npcTemplate(id),
				HalloweenTable.npcTemplate(id), LowBossPets.template(id),
				LansanorCastleNpcs.template(id)
		};
		for (int t : templates) {
			if (t >= 0) {
				return t;
			}
		}
		SeasonOneExtras.Pet pet = SeasonOneExtras.pet(id);
		return pet != null ? pet.template : -1;
	}

	/** A copy of this definition drawn under its own model-cache key; the id is kept. */
	public NpcDefinition variant(int key) {
		return copy(id, key);
	}

	private NpcDefinition copy(int newId, long key) {
		NpcDefinition d = new NpcDefinition();
		d.id = newId;
		d.interfaceType = key;
		d.name = name;
		d.combatLevel = combatLevel;
		d.size = size;
		d.scaleXZ = scaleXZ;
		d.scaleY = scaleY;
		d.actions = actions;
		d.headIcon = headIcon;
		d.drawMinimapDot = drawMinimapDot;
		d.clickable = clickable;
		d.standAnim = standAnim;
		d.walkAnim = walkAnim;
		d.modelId = modelId;
		d.additionalModels = additionalModels;
		d.recolourOriginal = recolourOriginal;
		d.recolourTarget = recolourTarget;
		return d;
	}

	/**
	 * The NPC's world model: parts loaded and undressed (GloriaGag), merged, recoloured, then the
	 * band tables and the pet colours. Null while a part has no model.
	 */
	public Model getModel() {
		long key = PetFx.modelKey(interfaceType);
		synchronized (MODELS) {
			Model cached = MODELS.get(key);
			if (cached != null) {
				return cached;
			}
		}
		Model[] parts = load(modelId);
		if (parts == null) {
			return null;
		}
		// Undressing works on the parts, before they are merged.
		GloriaGag.undress(parts, modelId, interfaceType);
		Model model = join(parts);
		recolour(model);
		GoopObjects.remapNpc(model, id);
		PetFx.recolour(model, id);
		synchronized (MODELS) {
			MODELS.put(key, model);
		}
		return model;
	}

	/** The chat-head model: Gloria's custom head when shown, else the head parts recoloured. */
	public Model getHeadModel() {
		Model custom = GloriaGag.chatHeadOverride(id);
		if (custom != null) {
			return custom;
		}
		Model[] parts = load(additionalModels);
		if (parts == null) {
			return null;
		}
		Model model = join(parts);
		recolour(model);
		return model;
	}

	/** A fresh model for every id, or null while one of them has none. */
	private static Model[] load(int[] ids) {
		if (ids == null || ids.length == 0) {
			return null;
		}
		Model[] parts = new Model[ids.length];
		for (int i = 0; i < ids.length; i++) {
			parts[i] = Model.getModel(ids[i]);
			if (parts[i] == null) {
				return null;
			}
		}
		return parts;
	}

	private static Model join(Model[] parts) {
		return parts.length == 1 ? parts[0] : new Model(parts);
	}

	private void recolour(Model model) {
		if (recolourOriginal == null || recolourTarget == null) {
			return;
		}
		for (int i = 0; i < recolourOriginal.length && i < recolourTarget.length; i++) {
			model.recolor(recolourOriginal[i], recolourTarget[i]);
		}
	}
}
