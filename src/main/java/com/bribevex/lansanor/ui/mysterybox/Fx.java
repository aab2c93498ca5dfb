package com.bribevex.lansanor.ui.mysterybox;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Rect;

/**
 * The scene's graphics vocabulary: rarity palettes and the module's free functions for
 * sparkles, bursts, shockwaves, rays and the shine band - all drawn
 * into the engine frame. Package-private; everything here is stateless (time-driven).
 */
final class Fx
{
	/** Rarity tier colours, index 0 = common -> 4 = jackpot. */
	private static final int[] COLOUR = {0xA9B3AC, 0x3CCF80, 0x4FA6FF, 0xBB78F7, 0xFFC844};
	/** Brighter variants of the tier colours. */
	private static final int[] LIGHT = {0xDFE6E0, 0x9AF0C0, 0xA9D3FF, 0xDCB6FF, 0xFFF0B8};
	private static final String[] LABEL = {"Common", "Uncommon", "Rare", "Very rare", "Jackpot"};

	private Fx()
	{
	}

	static int colour(int rarity)
	{
		return COLOUR[clampRarity(rarity)];
	}

	static int light(int rarity)
	{
		return LIGHT[clampRarity(rarity)];
	}

	static String label(int rarity)
	{
		return LABEL[clampRarity(rarity)];
	}

	/** The rare+ tiers (rare, very rare, jackpot). */
	static boolean special(int rarity)
	{
		return rarity >= 2;
	}

	/** The very rare and jackpot tiers. */
	static boolean huge(int rarity)
	{
		return rarity >= 3;
	}

	/**
	 * Out-of-range rarities map to the nearest tier, so the palette arrays are never indexed out
	 * of bounds.
	 */
	private static int clampRarity(int r)
	{
		return r < 0 ? 0 : (r >= 5 ? 4 : r);
	}

	// ---- primitives ---------------------------------------------------

	/** Deterministic per-index float in [0,1] - no Math.random, so frames are reproducible. */
	static float hash(int i, int salt)
	{
		// Int multiplies wrap on overflow, which mixes the bits; the same (i, salt) always gives
		// the same value.
		int h = 668265261 * i + 374761393 * salt;
		h = (h ^ (h >>> 15)) * 739982445;
		h = h ^ (h >>> 12);
		h = h * 695872825;
		h ^= h >>> 15;
		// The low 24 bits are divided by 2^24 - 1, so both 0 and 1 are reachable.
		return (h & 0xFFFFFF) / 16777215f;
	}

	static float smooth(float t)
	{
		t = Math.max(0f, Math.min(1f, t));
		// Clamped smoothstep with zero slope at both ends.
		return t * t * (3f - 2f * t);
	}

	static float easeOut(float t)
	{
		// 1 - (1 - t)^3, clamped: fast start, gentle stop. At t = 0.5 it gives 0.875.
		t = 1f - Math.max(0f, Math.min(1f, t));
		return 1f - t * t * t;
	}

	/** Additive-feel radial glow: bright core falling smoothly to clear at radius r. */
	static void softGlow(float cx, float cy, float r, int color, int peakAlpha)
	{
		if (peakAlpha <= 0 || r <= 0f)
		{
			return;
		}
		int x0 = (int) Math.floor(cx - r), x1 = (int) Math.ceil(cx + r);
		int y0 = (int) Math.floor(cy - r), y1 = (int) Math.ceil(cy + r);
		float r2 = r * r;
		for (int py = y0; py <= y1; py++)
		{
			float dy = py + 0.5f - cy;
			for (int px = x0; px <= x1; px++)
			{
				float dx = px + 0.5f - cx;
				float d2 = dx * dx + dy * dy;
				if (d2 >= r2)
				{
					continue;
				}
				// Falloff (1 - d²/r²)². At half radius k = 0.75, so alpha is about 56% of peak.
				float k = 1f - d2 / r2;
				Gfx.pixel(px, py, color, (int) (peakAlpha * k * k));
			}
		}
	}

	/** A four-pointed star twinkle: a glow core plus bright axis spikes; size scales the reach. */
	static void sparkle(float cx, float cy, float size, int color, int alpha)
	{
		// Sparkles below 0.6px are skipped.
		if (alpha <= 0 || size < 0.6f)
		{
			return;
		}
		softGlow(cx, cy, size * 1.6f, color, alpha / 3);
		float v = Math.max(0.8f, size * 0.32f);
		float h = Math.max(0.8f, size * 0.28f);
		Gfx.line(cx, cy - size * 1.5f, cx, cy + size * 1.5f, v, color, alpha);
		Gfx.line(cx - size, cy, cx + size, cy, h, color, alpha * 3 / 4);
		Gfx.fillCircle(cx, cy, Math.max(0.7f, size * 0.35f), 0xFFFFFF, alpha);
	}

	/** Ambient drifting sparkles over a rect - the always-on "magic is alive" layer. Each sparkle
	 *  has its own period/phase and re-rolls its position each cycle. */
	static void ambientSparkles(Rect area, int seed, long nowMs, int count, int color, float intensity)
	{
		if (intensity <= 0f)
		{
			return;
		}
		for (int i = 0; i < count; i++)
		{
			float period = 1100f + hash(i, seed + 3) * 1300f;
			float phase = hash(i, seed + 4);
			// The per-sparkle phase offsets each cycle so sparkles do not pulse in unison.
			float t = ((nowMs / period) + phase) % 1f;
			float a = (float) Math.sin(t * Math.PI); // fade up + down in lifetime
			a = a * a;
			// The cycle index changes exactly when t wraps, where the sine alpha is 0, so each
			// sparkle jumps to a new position while invisible.
			int cycle = (int) (nowMs / period + phase);
			float x = area.x + hash(i * 31 + cycle, seed) * area.w;
			float y = area.y + hash(i * 17 + cycle, seed + 1) * area.h;
			float size = 1.6f + hash(i, seed + 2) * 2.6f;
			int c = (i % 3 == 0) ? 0xFFFFFF : color;
			// Size swells from 60% to 100% with brightness.
			sparkle(x, y, size * (0.4f * a + 0.6f), c, (int) (230 * a * intensity));
		}
	}

	/** A radial particle burst: dots and star-sparkles flying out from a point over `life` ms,
	 *  then falling under light gravity while fading. `count` fixed pieces. */
	static void burst(float cx, float cy, long t, int life, int count, float reach, int color, int seed)
	{
		if (t < 0 || t > life)
		{
			return;
		}
		float k = t / (float) life;
		float fade = (1f - k) * (1f - k);
		for (int i = 0; i < count; i++)
		{
			double ang = hash(i, seed) * Math.PI * 2;
			// The 1.3 factor lets pieces reach full distance at about 77% of life. Each flies
			// 35-100% of reach.
			float r = reach * easeOut(k * 1.3f) * (0.35f + 0.65f * hash(i, seed + 1));
			float gx = cx + (float) Math.cos(ang) * r;
			// Vertical spread is squashed to 0.8, and gravity adds up to 18px by the end of life.
			float gy = cy + (float) Math.sin(ang) * r * 0.8f + 18f * k * k; // light gravity
			float size = 1.2f + hash(i, seed + 2) * 2.2f;
			// Every fourth piece is white, the next is pale gold, and the rest use the given
			// colour.
			int c = (i % 4 == 0) ? 0xFFFFFF : (i % 4 == 1) ? 0xF2D98E : color;
			if (i % 3 == 0)
			{
				sparkle(gx, gy, size * 1.2f, c, (int) (fade * 240));
			}
			else
			{
				Gfx.fillCircle(gx, gy, 0.7f * size, c, (int) (fade * 230));
			}
		}
	}

	/** Expanding ring shockwave (thick head + thin trail) over `life` ms. */
	static void shockwave(float cx, float cy, long t, int life, float maxRadius, int color)
	{
		if (t < 0 || t > life)
		{
			return;
		}
		float k = easeOut(t / (float) life);
		float fade = 1f - t / (float) life;
		// The head thins from 3.5px to 1px as it expands; alpha fades quadratically.
		Gfx.ring(cx, cy, 6f + maxRadius * k, 1f + 2.5f * (1f - k), color, (int) (fade * fade * 200));
		Gfx.ring(cx, cy, 6f + maxRadius * k * 0.82f, 1.2f, 0xFFFFFF, (int) (fade * fade * 90));
	}

	/** Rotating ray beams radiating from a point - tapered spokes with a soft fade to the tips. */
	static void rays(float cx, float cy, float inner, float outer, int count, double angle,
		int color, int alpha)
	{
		if (alpha <= 0 || outer <= inner)
		{
			return;
		}
		// Scan bounds are clamped to the Rasterizer2D clip area so off-screen pixels are never
		// visited.
		int x0 = Math.max(Rasterizer2D.leftX, (int) Math.floor(cx - outer));
		int x1 = Math.min(Rasterizer2D.bottomX - 1, (int) Math.ceil(cx + outer));
		int y0 = Math.max(Rasterizer2D.topY, (int) Math.floor(cy - outer));
		int y1 = Math.min(Rasterizer2D.bottomY - 1, (int) Math.ceil(cy + outer));
		float start = inner * 0.7f;
		for (int py = y0; py <= y1; py++)
		{
			float dy = py + 0.5f - cy;
			for (int px = x0; px <= x1; px++)
			{
				float dx = px + 0.5f - cx;
				float d = (float) Math.sqrt(dx * dx + dy * dy);
				if (d < start || d >= outer)
				{
					continue;
				}
				double theta = Math.atan2(dy, dx) - angle;
				// cos(count·θ) is positive over half of each period, giving count beams separated
				// by dark gaps.
				float beam = (float) Math.cos(count * theta);
				if (beam <= 0f)
				{
					continue;
				}
				// every other ray reaches further
				float len = (Math.cos(count * theta * 0.5) > 0) ? outer : outer * 0.72f;
				if (d >= len)
				{
					continue;
				}
				float shape = beam * beam;
				// Beams fade in from 70% of inner across inner/2 px. The 1px floor avoids division
				// by zero when inner is 0.
				float fillIn = smooth((d - start) / Math.max(1f, inner * 0.5f));
				float tip = 1f - d / len;
				int a = (int) (alpha * shape * fillIn * tip * (0.35f + 0.65f * tip)
					* ((Math.cos(count * theta * 0.5) > 0) ? 1f : 0.7f));
				if (a > 0)
				{
					Gfx.pixel(px, py, color, a);
				}
			}
		}
	}

	/**
	 * A drawn '?' without a font: an arc stroked from short line segments,
	 * a stem and a dot.
	 */
	static void questionMark(float cx, float cy, float size, int color, int alpha)
	{
		float r = size * 0.36f;
		float t = Math.max(2f, size * 0.13f); // stroke weight
		// The hook: arc from the left over the top, round to below the arc's centre
		float acx = cx, acy = cy - size * 0.2f;
		float px = 0f, py = 0f;
		for (int i = 0; i <= 14; i++)
		{
			// Fifteen points sweep from just above the left, over the top, down the right, to
			// directly below the arc centre (screen y grows downward).
			double a = (1.05 + (i / 14.0) * 1.45) * Math.PI;
			float x = acx + (float) Math.cos(a) * r;
			float y = acy + (float) Math.sin(a) * r;
			if (i > 0)
			{
				Gfx.line(px, py, x, y, t, color, alpha);
			}
			px = x;
			py = y;
		}
		// Stem from the arc's end down towards the dot
		Gfx.line(px, py, cx, cy + size * 0.1f, t, color, alpha);
		Gfx.line(cx, cy + size * 0.1f, cx, cy + size * 0.2f, t, color, alpha);
		Gfx.fillCircle(cx, cy + size * 0.38f, t * 0.62f, color, alpha);
	}

	/** Diagonal shine band sweeping across a rect. */
	static void shine(Rect r, float phase, int peakAlpha)
	{
		// Phases 0 and 1 and beyond draw nothing; the band is fully outside the rect at both ends.
		if (peakAlpha <= 0 || phase <= 0f || phase >= 1f)
		{
			return;
		}
		float band = 14f;
		// Travel covers the width, the 0.6·h lean and a band width at each end. A 100×50 rect with
		// a 14px band gives 158.
		float total = r.w + r.h * 0.6f + band * 2f;
		float bandPos = -band - r.h * 0.6f + total * phase;
		int x0 = Math.max(r.x, Rasterizer2D.leftX);
		int x1 = Math.min(r.right(), Rasterizer2D.bottomX);
		int y0 = Math.max(r.y, Rasterizer2D.topY);
		int y1 = Math.min(r.bottom(), Rasterizer2D.bottomY);
		for (int py = y0; py < y1; py++)
		{
			// The offset grows toward the top, so the band leans right as it rises.
			float along = (r.bottom() - py) * 0.6f; // the band runs diagonally
			for (int px = x0; px < x1; px++)
			{
				float d = Math.abs((px - r.x) - along - bandPos);
				if (d < band)
				{
					float k = 1f - d / band;
					Gfx.pixel(px, py, 0xFFFFFF, (int) (peakAlpha * k * k));
				}
			}
		}
	}
}
