/*
 * Animates one object's model by recolouring 20 marker colours every 110 ms step, cycling through
 * 24 phases per turn. apply points the object definition at a fixed model and clears its variable
 * parts. The low three bits of a settings entry choose which looks take turns. modelKey folds the
 * current look and phase into a cache key and stores it in keyFrame, which recolour then reads, so
 * modelKey must be called before recolour for the colours to match the cached key. forcedPhase and
 * forcedMask override the clock and the settings.
 */
package com.bribevex.lansanor;

import com.bribevex.Client;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;

public final class WellFx {
	public static final int OBJECT = 32700;
	public static final int MODEL = 70800;
	public static final int TEMPLATE = 3485;
	public static final int STEP_MS = 110;

	private WellFx() {}

	public static boolean isWell(int objectId) {
		return objectId == OBJECT;
	}

	/**
	 * Slot layout: 0 to 5 water rings, 6 to 9 beam rows, 10 to 13 rune groups, 14 gem, 15 gem
	 * edge, 16 to 18 glints, 19 spark.
	 */
	public static final int PHASES = 24;
	public static final int WATER = 0;
	public static final int RUNE = 10;
	public static final int BEAM = 6;
	public static final int GEM = 14;
	public static final int GEM_EDGE = 15;
	public static final int GLINT_A = 16;
	public static final int GLINT_B = 17;
	public static final int GLINT_C = 18;
	public static final int SPARK = 19;
	public static final int SLOTS = 20;

	public static final int BEAM_ROWS = 4;
	public static final int RUNE_GROUPS = 4;
	public static final int WATER_RINGS = 6;
	public static final int TURN_PHASES = PHASES;

	public static final int VARP = 1160;
	public static final int BIT_XP = 1;
	public static final int BIT_DROP = 2;
	public static final int BIT_SLAYER = 4;

	/**
	 * Zero or more overrides the clock or the settings; -1 leaves them in use.
	 */
	public static int forcedPhase = -1;
	public static int forcedMask = -1;

	private static final class Look {
		final int hue, sat, lo, hi, runeHue, runeSat, glint, beamHue;

		Look(int hue, int sat, int lo, int hi, int runeHue, int runeSat, int glint, int beamHue) {
			this.hue = hue;
			this.sat = sat;
			this.lo = lo;
			this.hi = hi;
			this.runeHue = runeHue;
			this.runeSat = runeSat;
			this.glint = glint;
			this.beamHue = beamHue;
		}
	}

	static int hsl(int hue, int sat, int lum) {
		// Packs hue into 6 bits, saturation into 3 and lightness into 7, clamped to 1..126;
		// hsl(62,1,2) gives 63618.
		return (hue & 63) << 10 | (sat & 7) << 7 | Math.max(1, Math.min(126, lum)) & 127;
	}

	private static final int[] SOURCES = new int[SLOTS];
	static {
		for (int slot = 0; slot < SLOTS; slot++) {
			// Each slot's marker colour differs only in lightness, 2 to 21, so every slot maps to
			// a distinct source colour.
			SOURCES[slot] = hsl(62, 1, slot + 2);
		}
	}

	public static int[] sources() {
		// A copy is returned so callers cannot change the colours recolour searches for.
		return SOURCES.clone();
	}

	/**
	 * Indexed by look(): entry 0 is used when no bit is set, and entries 1 to 3 match mask bits 0
	 * to 2.
	 */
	private static final Look[] LOOKS = {
			new Look(19, 6, 30, 80, 51, 6, hsl(11, 2, 124), 20),
			new Look(10, 7, 50, 106, 8, 7, hsl(10, 1, 126), 10),
			new Look(24, 7, 46, 104, 15, 7, hsl(18, 1, 126), 24),
			new Look(0, 7, 30, 80, 63, 7, hsl(3, 2, 122), 1),
	};

	public static int phase() {
		if (forcedPhase >= 0) {
			return forcedPhase % PHASES;
		}
		// One phase lasts 110 ms, so a full turn of 24 phases takes 2640 ms.
		return (int) ((System.currentTimeMillis() / STEP_MS) % PHASES);
	}

	public static int mask() {
		if (forcedMask >= 0) {
			return forcedMask & 7;
		}
		Client c = Client.instance;
		if (c != null && c.settings != null && VARP < c.settings.length) {
			return c.settings[VARP] & 7;
		}
		return 0;
	}

	public static int look() {
		// A forced phase also fixes the turn, e.g. forcedPhase 50 gives phase 2 in turn 2.
		long turn = forcedPhase >= 0 ? forcedPhase / PHASES : (System.currentTimeMillis() / STEP_MS) / PHASES;
		return look(mask(), turn);
	}

	static int look(int mask, long turn) {
		int active = Integer.bitCount(mask & 7);
		if (active == 0) {
			return 0;
		}
		// The turn picks among the set bits in order; mask 5 with turn 3 gives pick 1, which skips
		// bit 0 and returns 3 for bit 2.
		int pick = (int) (Math.abs(turn) % active);
		for (int bit = 0; bit < 3; bit++) {
			if ((mask & 1 << bit) != 0) {
				if (pick-- == 0) {
					return bit + 1;
				}
			}
		}
		return 0;
	}

	public static int[] colours(int look, int phase) {
		// Out-of-range looks are clamped to the first or last entry rather than failing.
		Look s = LOOKS[Math.max(0, Math.min(LOOKS.length - 1, look))];
		int[] out = new int[SLOTS];
		double t = phase / (double) PHASES;
		int range = s.hi - s.lo;

		for (int r = 0; r < WATER_RINGS; r++) {
			// Each ring lags the one before it by a sixth of a cycle, and the wave runs twice per
			// turn, so brightness appears to travel outward.
			double dist = Math.cos((t * 2.0 - r / (double) WATER_RINGS) * Math.PI * 2) * 0.5 + 0.5;
			int l = s.lo + (int) Math.round(range * (0.25 + 0.75 * dist * dist));
			int hue = s.hue + (dist > 0.8 ? 1 : 0) & 63;
			out[WATER + r] = hsl(hue, s.sat, l);
		}

		for (int i = 0; i < BEAM_ROWS; i++) {
			double lit = Math.cos((t - i / (double) BEAM_ROWS) * Math.PI * 2) * 0.5 + 0.5;
			out[BEAM + i] = hsl(s.beamHue, s.sat, s.lo + 16 + (int) Math.round((range - 4) * lit * lit));
		}

		// The lead group advances every 3 phases; phase 7 gives lead 2, so group 2 is at 104,
		// group 1 at 76 and the rest at 46.
		int lead = (int) (t * RUNE_GROUPS * 2) % RUNE_GROUPS;
		for (int g = 0; g < RUNE_GROUPS; g++) {
			int behind = (lead - g + RUNE_GROUPS) % RUNE_GROUPS;
			int l = behind == 0 ? 104 : behind == 1 ? 76 : 46;
			out[RUNE + g] = hsl(s.runeHue, s.runeSat, l);
		}

		double jade = Math.sin(t * Math.PI * 4) * 0.5 + 0.5;
		double rind = Math.sin(t * Math.PI * 4 - 1.2) * 0.5 + 0.5;
		out[GEM] = hsl(s.hue, s.sat, s.lo + 18 + (int) Math.round((range + 8) * jade));
		out[GEM_EDGE] = hsl(s.hue, Math.max(2, s.sat - 1), s.lo + 30 + (int) Math.round(range * 0.8 * rind));

		int dim = hsl(9, 6, 88);
		// Each glint is bright for 2 of every 8 phases, and the three are offset so they flash at
		// different times.
		out[GLINT_A] = phase % 8 < 2 ? s.glint : dim;
		out[GLINT_B] = (phase + 3) % 8 < 2 ? s.glint : dim;
		out[GLINT_C] = (phase + 6) % 8 < 2 ? s.glint : hsl(9, 6, 78);
		out[SPARK] = phase % 4 < 2 ? hsl(s.hue, Math.max(2, s.sat - 2), 118) : hsl(s.hue, s.sat, s.hi);
		return out;
	}

	public static void apply(ObjectDefinition def) {
		// Clearing the model types, children and var ids fixes the object to this single model
		// whatever its original definition held.
		def.modelIds = new int[] { MODEL };
		def.modelTypes = null;

		def.ambientLighting = 20;
		def.lightDiffusion = 0;
		def.contouredGround = false;
		def.delayShading = false;
		def.scaleX = def.scaleY = def.scaleZ = 128;
		def.translateX = def.translateY = def.translateZ = 0;
		def.animation = -1;
		def.childrenIDs = null;
		def.varbit = -1;
		def.varp = -1;
	}

	public static long modelKey(long base) {
		keyFrame = look() * PHASES + phase();
		// The frame index, at most 95, is stored plus one above bit 40, so base must fit below bit
		// 40 to stay separate.
		return (long) (keyFrame + 1) << 40 | base;
	}

	// the look * PHASES + phase last folded into a cache key, or -1 before any key was made
	private static int keyFrame = -1;

	public static void recolour(Model model) {
		if (model == null) {
			return;
		}
		// Colours come from the frame of the last key made, so the model matches its cache entry
		// even if the clock has moved on since.
		int[] to = keyFrame >= 0 ? colours(keyFrame / PHASES, keyFrame % PHASES) : colours(look(), phase());
		for (int slot = 0; slot < SLOTS; slot++) {
			model.recolor(SOURCES[slot], to[slot]);
		}
	}

	public static int file(int modelId) {
		// Ids that CustomModels.isCustom rejects are cut to their low 16 bits, e.g. 70800 becomes
		// 5264.
		return CustomModels.isCustom(modelId) ? modelId : modelId & 0xffff;
	}
}
