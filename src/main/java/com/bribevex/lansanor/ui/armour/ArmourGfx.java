package com.bribevex.lansanor.ui.armour;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;

/** Rendering primitives shared by the Evolving Armour surfaces: soft glows,
 *  star sparkles, particle bursts, piece artwork and tier colours.
 *
 *  All animation is driven off the caller-supplied timestamp: burst draws
 *  nothing outside its {@code [0, life]} window, and the idle twinkles derive
 *  from hashed per-slot phases, so the effects keep no state between frames. */
final class ArmourGfx {

	private ArmourGfx() {
	}

	/* ---- the purple palette ----------------------------------------------- */

	/** Violet — primary accent. */
	static final int PURPLE = 0x9A5CFF;
	static final int PURPLE_DARK = 0x3D2370;
	static final int PURPLE_LIGHT = 0xC9A6FF;
	/** Red accents. */
	static final int RED = 0xE2443A;
	static final int RED_LIGHT = 0xFF8A7A;

	/** Distinct colour per tier 1..10. */
	private static final int[] TIER = {
			0x86B46C, 0x5CC46A, 0x37D47A, 0x2FC4A0, 0x9BE03A,
			0x34E891, 0x8A6CFF, 0xB070FF, 0xD879F2, 0xFFE7A0
	};

	static int tier(int evolutionTier) {
		// Out-of-range tiers are clamped rather than rejected, so 0 or below gets the tier 1
		// colour and 12 gets the tier 10 colour.
		return TIER[Math.max(1, Math.min(10, evolutionTier)) - 1];
	}

	/** Colours per combat style, indexed 0..2. */
	private static final int[] STYLE = {0x3FD27F, 0x6FD8B8, 0xB38CFF};

	static int style(int styleIndex) {
		// Any style index below 0 maps to 0, and any above 2 maps to 2.
		return STYLE[Math.max(0, Math.min(2, styleIndex))];
	}

	/** {light, dark} bar colours; top tier earns the gold accent. */
	static int[] barColours(int tier, boolean tableTier) {
		// Tier 10 is checked first, so gold wins even when tableTier is true.
		if (tier >= 10) return new int[]{0xFFF2C4, 0xC9A24A};
		if (tableTier) return new int[]{PURPLE_LIGHT, 0x5A34A8};
		return new int[]{Theme.EMERALD_LIGHT, Theme.EMERALD_DARK};
	}

	/* ---- number formatting ------------------------------------------------- */

	/** Compact coin figure: 2.5M, 187k, 1.2B; below 10k grouped in full. */
	static String coins(long gp) {
		// Thresholds run from largest down; anything under 10,000, including negatives, falls
		// through to the full grouped form.
		if (gp >= 1_000_000_000L) return trim(gp / 1_000_000_000.0) + "B";
		if (gp >= 1_000_000L) return trim(gp / 1_000_000.0) + "M";
		if (gp >= 10_000L) return trim(gp / 1000.0) + "k";
		return number(gp);
	}

	private static String trim(double v) {
		// Values keep one decimal and a trailing ".0" is dropped, so 2,000,000 gives "2M" and
		// 12,345 gives "12.3k".
		String s = String.format("%.1f", v);
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}

	/** Compact count: 1.2M, 40k, 812. */
	static String shortNumber(long value) {
		if (value >= 1_000_000L) return trim(value / 1_000_000.0) + "M";
		if (value >= 1000L) return trim(value / 1000.0) + "k";
		return Long.toString(value);
	}

	/** Thousands-grouped figure: 1,499,020. */
	static String number(long value) {
		return String.format("%,d", value);
	}

	/* ---- glows and sparkles ----------------------------------------------- */

	/** Soft circular glow in {@code rgb}, fading quadratically from the centre
	 *  to nothing at {@code radius}. */
	static void softGlow(float cx, float cy, float radius, int rgb, int alpha) {
		// A zero radius would make radius2 zero and divide by it below, so it returns early here.
		if (alpha <= 0 || radius <= 0f) return;
		// The box is clipped to the rasterizer bounds, with bottomX and bottomY treated as
		// exclusive.
		int x0 = Math.max(Rasterizer2D.leftX, (int) Math.floor(cx - radius));
		int x1 = Math.min(Rasterizer2D.bottomX - 1, (int) Math.ceil(cx + radius));
		int y0 = Math.max(Rasterizer2D.topY, (int) Math.floor(cy - radius));
		int y1 = Math.min(Rasterizer2D.bottomY - 1, (int) Math.ceil(cy + radius));
		float radius2 = radius * radius;
		for (int py = y0; py <= y1; py++) {
			// Distance is measured from the pixel centre, so a glow at a half-pixel position stays
			// symmetric.
			float dy = py + 0.5f - cy;
			for (int px = x0; px <= x1; px++) {
				float dx = px + 0.5f - cx;
				float d2 = dx * dx + dy * dy;
				if (d2 >= radius2) continue;
				// Squared falloff: at half the radius, d2/radius2 = 0.25, fall = 0.75, and the
				// pixel gets about 56% of alpha.
				float fall = 1f - d2 / radius2;
				Gfx.pixel(px, py, rgb, (int) (alpha * fall * fall));
			}
		}
	}

	/** Elliptical variant of {@link #softGlow} with separate x and y radii. */
	static void ellipseGlow(float cx, float cy, float rx, float ry, int rgb, int alpha) {
		if (alpha <= 0 || rx <= 0f || ry <= 0f) return;
		int x0 = Math.max(Rasterizer2D.leftX, (int) Math.floor(cx - rx));
		int x1 = Math.min(Rasterizer2D.bottomX - 1, (int) Math.ceil(cx + rx));
		int y0 = Math.max(Rasterizer2D.topY, (int) Math.floor(cy - ry));
		int y1 = Math.min(Rasterizer2D.bottomY - 1, (int) Math.ceil(cy + ry));
		for (int py = y0; py <= y1; py++) {
			// Offsets are scaled by each radius, so the ellipse edge is always at d2 = 1.
			float dy = (py + 0.5f - cy) / ry;
			for (int px = x0; px <= x1; px++) {
				float dx = (px + 0.5f - cx) / rx;
				float d2 = dx * dx + dy * dy;
				if (d2 >= 1f) continue;
				float fall = 1f - d2;
				Gfx.pixel(px, py, rgb, (int) (alpha * fall * fall));
			}
		}
	}

	/** Deterministic per-slot value in [0, 1] — stable across frames, decorrelated
	 *  across slots. */
	static float hash(int i, int salt) {
		// Integer overflow wraps in Java, which the mixing relies on. The low 16 bits over 65535
		// give a range that includes both 0 and 1.
		int h = i * 374761393 + salt * 668265263;
		h = (h ^ (h >>> 13)) * 1274126177;
		h = h ^ (h >>> 16);
		return (h & 0xFFFF) / 65535f;
	}

	/** A four-point star: tall/wide cross with a bright core — the sparkle staple. */
	static void sparkle(float cx, float cy, float size, int rgb, int alpha) {
		// Sparkles smaller than 0.6 are skipped. The halo uses a third of alpha so the cross stays
		// brighter.
		if (alpha <= 0 || size < 0.6f) return;
		softGlow(cx, cy, size * 1.6f, rgb, alpha / 3);
		// Line widths have a floor so small sparkles still show a visible cross.
		Gfx.line(cx, cy - size * 1.5f, cx, cy + size * 1.5f, Math.max(0.8f, size * 0.3f), rgb, alpha);
		Gfx.line(cx - size, cy, cx + size, cy, Math.max(0.8f, size * 0.26f), rgb, alpha * 3 / 4);
		Gfx.fillCircle(cx, cy, Math.max(0.7f, size * 0.35f), 0xFFFFFF, alpha);
	}

	/** Idle twinkles scattered over a rectangle. Each slot has an independent
	 *  period and phase, so the field never pulses in sync; the birth spot is
	 *  re-hashed at the start of every cycle. Stateless — safe in previews. */
	static void twinkles(int x, int y, int w, int h, int seed, long now, int count, int rgb, float intensity) {
		for (int i = 0; i < count; i++) {
			// Each slot gets a period between 1400 and 2800 ms.
			float period = 1400f + hash(i, seed + 3) * 1400f;
			float phase = hash(i, seed + 4);
			float t = ((now / period + phase) % 1f);
			// sin² is 0 at both ends of a cycle and peaks mid-cycle, so each twinkle fades in and
			// out.
			float blink = (float) Math.sin(t * Math.PI);
			blink *= blink;
			// The cycle count steps exactly when t wraps to 0, while the twinkle is invisible, so
			// the jump to a new spot is never seen.
			int cycle = (int) (now / period + phase);
			// The position is inset 4 px on each side of the rectangle.
			float px = x + 4 + hash(i * 31 + cycle, seed) * (w - 8);
			float py = y + 4 + hash(i * 17 + cycle, seed + 1) * (h - 8);
			float size = 1.3f + hash(i, seed + 2) * 1.6f;
			sparkle(px, py, size, i % 3 == 0 ? 0xFFFFFF : rgb, (int) (200 * blink * intensity));
		}
	}

	/** Radiating sparkle burst over {@code [0, life]}: particles fly outward with
	 *  an eased spread, sag slightly and fade out. */
	static void burst(float cx, float cy, long t, int life, int count, float reach, int rgb, int seed) {
		// k is progress from 0 to 1 and assumes life > 0.
		if (t < 0 || t > life) return;
		float k = (float) t / life;
		float fade = (1f - k) * (1f - k);
		// This is an ease-out that reaches full spread at k ≈ 0.77 (1/1.3). Particles then hold
		// their distance while fade finishes.
		float eased = 1f - (1f - Math.min(1f, k * 1.3f)) * (1f - Math.min(1f, k * 1.3f));
		for (int i = 0; i < count; i++) {
			double angle = hash(i, seed) * Math.PI * 2;
			// Each particle travels between 35% and 100% of reach.
			float dist = reach * (0.35f + hash(i, seed + 1) * 0.65f) * eased;
			float px = cx + (float) Math.cos(angle) * dist;
			// The vertical spread is squashed to 75%, and the sag grows to 10 px at the end of
			// life.
			float py = cy + (float) Math.sin(angle) * dist * 0.75f + k * k * 10f; // mild gravity sag
			float size = 1.1f + hash(i, seed + 2) * 1.8f;
			// Colours cycle white, light purple, rgb, rgb.
			int c = i % 4 == 0 ? 0xFFFFFF : (i % 4 == 1 ? PURPLE_LIGHT : rgb);
			if (i % 3 == 0) {
				sparkle(px, py, size * 1.2f, c, (int) (240 * fade));
			} else {
				Gfx.fillCircle(px, py, size * 0.7f, c, (int) (230 * fade));
			}
		}
	}

	/* ---- piece artwork ------------------------------------------------------- */

	/** Style glyph: 0 = sword, 1 = bow with arrow, otherwise a staff with an orb.
	 *  All artwork is centred on (cx, cy) within radius r. */
	static void styleGlyph(int style, float cx, float cy, float r, int rgb, int alpha) {
		if (style == 0) { // sword — blade, guard, pommel
			Gfx.line(cx - r * 0.75f, cy + r * 0.75f, cx + r * 0.80f, cy - r * 0.80f,
					Math.max(1.3f, r * 0.32f), rgb, alpha);
			Gfx.line(cx - r * 0.75f, cy + r * 0.05f, cx - r * 0.05f, cy + r * 0.75f,
					Math.max(1.2f, r * 0.26f), rgb, alpha);
			Gfx.fillCircle(cx - r * 0.85f, cy + r * 0.85f, Math.max(1f, r * 0.20f), rgb, alpha);
		} else if (style == 1) { // bow — curved limb, string and nocked arrow
			// curved limb
			int segments = 10;
			for (int i = 0; i < segments; i++) {
				// The limb sweeps ±0.42π (about 151°) in ten segments.
				double a0 = -Math.PI * 0.42 + Math.PI * 0.84 * i / segments;
				double a1 = -Math.PI * 0.42 + Math.PI * 0.84 * (i + 1) / segments;
				Gfx.line(cx - r * 0.35f + (float) Math.cos(a0) * r * 0.9f, cy + (float) Math.sin(a0) * r,
						cx - r * 0.35f + (float) Math.cos(a1) * r * 0.9f, cy + (float) Math.sin(a1) * r,
						Math.max(1.1f, r * 0.24f), rgb, alpha);
			}
			// string, arrow shaft and arrowhead
			Gfx.line(cx - r * 0.12f, cy - r * 0.93f, cx - r * 0.12f, cy + r * 0.93f, 0.9f, rgb, alpha * 2 / 3);
			Gfx.line(cx - r * 0.9f, cy, cx + r * 0.95f, cy, Math.max(1f, r * 0.18f), rgb, alpha);
			Gfx.fillPolygon(new float[]{cx + r * 0.95f, cx + r * 0.55f, cx + r * 0.55f},
					new float[]{cy, cy - r * 0.30f, cy + r * 0.30f}, rgb, alpha);
		} else { // staff — diagonal shaft topped by an orb with a white highlight
			Gfx.line(cx - r * 0.6f, cy + r * 0.95f, cx + r * 0.35f, cy - r * 0.45f,
					Math.max(1.2f, r * 0.26f), rgb, alpha);
			Gfx.fillCircle(cx + r * 0.5f, cy - r * 0.62f, Math.max(1.6f, r * 0.42f), rgb, alpha);
			Gfx.fillCircle(cx + r * 0.38f, cy - r * 0.75f, Math.max(0.7f, r * 0.15f), 0xFFFFFF, alpha * 2 / 3);
		}
	}

	/** Anvil: wide top plate, waist, and splayed foot. */
	static void anvil(float cx, float cy, float r, int rgb, int alpha) {
		float top = cy - r * 0.62f;
		float waist = cy - r * 0.12f;
		Gfx.fillPolygon(new float[]{cx - r * 1.05f, cx + r, cx + r, cx - r * 0.35f},
				new float[]{top, top, waist, waist}, rgb, alpha);
		Gfx.fillPolygon(new float[]{cx - r * 0.22f, cx + r * 0.50f, cx + r * 0.38f, cx - r * 0.10f},
				new float[]{waist, waist, cy + r * 0.38f, cy + r * 0.38f}, rgb, alpha);
		Gfx.fillPolygon(new float[]{cx - r * 0.62f, cx + r * 0.95f, cx + r * 0.78f, cx - r * 0.45f},
				new float[]{cy + r * 0.38f, cy + r * 0.38f, cy + r * 0.72f, cy + r * 0.72f}, rgb, alpha);
		Gfx.hline(Math.round(cx - r * 0.30f), Math.round(top), Math.max(1, Math.round(r * 1.2f)), 0xFFFFFF, alpha / 4);
	}

	/** Helmet silhouette: dome over a lower guard, with a dark T-shaped visor slit. */
	static void helmet(float cx, float cy, float r, int rgb, int alpha) {
		int segs = 14;
		float[] px = new float[segs + 2];
		float[] py = new float[segs + 2];
		for (int i = 0; i <= segs; i++) {
			// Angles from π to 2π give negative sine values, so every point sits at or above the
			// base line.
			double a = Math.PI + Math.PI * i / segs; // upper half of the circle
			px[i] = cx + (float) Math.cos(a) * r;
			py[i] = cy + r * 0.15f + (float) Math.sin(a) * r * 0.95f;
		}
		// The last vertex returns to the centre of the base to close the dome polygon.
		px[segs + 1] = cx;
		py[segs + 1] = cy + r * 0.15f;
		// lower guard first, then the dome over it
		Gfx.fillPolygon(new float[]{px[0], px[segs], cx + r, cx + r * 0.55f, cx - r * 0.55f, cx - r},
				new float[]{py[0], py[segs], cy + r * 0.85f, cy + r * 0.85f, cy + r * 0.85f, cy + r * 0.85f}, rgb, alpha);
		Gfx.fillPolygon(px, py, rgb, alpha);
		Gfx.fillRect(Math.round(cx - r * 0.60f), Math.round(cy + r * 0.18f), Math.max(2, Math.round(r * 1.2f)), Math.max(1, Math.round(r * 0.2f)), 0x0B1F14, alpha);
		Gfx.fillRect(Math.round(cx - r * 0.08f), Math.round(cy + r * 0.18f),
				Math.max(1, Math.round(r * 0.16f)), Math.max(1, Math.round(r * 0.62f)), 0x0B1F14, alpha);
	}

	/* ---- shared small elements -------------------------------------------- */

	/** Tier badge "T7" in the tier colour — returns the badge width. */
	static int tierBadge(int x, int y, int tier, int h, boolean bright, int alpha) {
		String label = "T" + tier;
		// Nine px of padding: 5 on the left where the label starts, and the rest on the right.
		int w = Text.width(Text.small, label) + 9;
		int c = tier(tier);
		Gfx.fillRoundRect(x, y, w, h, h / 2, 0x040505, alpha);
		Gfx.gradientRoundRect(x + 1, y + 1, w - 2, h - 2, h / 2 - 1,
				Gfx.blend(c, 0x000000, bright ? 60 : 110),
				Gfx.blend(c, 0x000000, bright ? 140 : 190), alpha);
		// alpha*200>>8 is about 78% of alpha, so 255 gives 199.
		Gfx.roundRect(x + 1, y + 1, w - 2, h - 2, h / 2 - 1, c, alpha * 200 >> 8);
		Gfx.hline(x + 4, y + 1, w - 8, 0xFFFFFF, alpha * 40 >> 8);
		Text.draw(Text.small, label, x + 5, Text.centerY(Text.small, y, h),
				tier >= 10 ? 0xFFF6D8 : Gfx.mix(c, 0xFFFFFF, 0.55f), 0, alpha);
		return w;
	}
}
