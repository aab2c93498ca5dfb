package com.bribevex.lansanor;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.entity.model.Model;

/**
 * The Heart Cape's pulse: a two-beat recolour of the cape model, plus a
 * glow and expanding rings drawn around the item at (x, y).
 */
public final class HeartCapeFx {

	/** Debug override for the current time in ms; negative uses the clock. */
	public static long forcedTime = -1;

	/** The Heart Cape item id. */
	public static final int CAPE = 32740;

	/** A pulse cycle and its sample phases. */
	public static final int BEAT_MS = 1200;
	public static final int PHASES = 15;
	/**
	 * 1200 / 15 = 80 ms per phase.
	 */
	public static final int STEP_MS = BEAT_MS / PHASES;

	/** Glow and ring colour. */
	private static final int GLOW = 0x6DFF4A;

	private HeartCapeFx() {
	}

	public static boolean has(final int itemId) {
		return itemId == CAPE;
	}

	private static long now() {
		return forcedTime >= 0 ? forcedTime : System.currentTimeMillis();
	}

	/** 0..14 phase over the beat. */
	public static int phase() {
		// Integer steps of 80 ms wrapped to 0..14. For example, now = 1000 gives 1000 / 80 = 12,
		// so phase 12.
		return (int) (now() / STEP_MS % PHASES);
	}

	/** 0..1 intensity — two soft beats over the cycle (lub-dub). */
	public static double strength(final int phase) {
		final double t = phase / (double) PHASES;
		// The first beat peaks at t 0.04 and the second at t 0.25 with 0.7 of its height; both
		// have width 0.06. Phase 0 gives about 0.64, phase 1 about 0.82 and phase 4 about 0.65.
		// Late phases fall under the 0.05 cutoff.
		final double lub = Math.exp(-Math.pow((t - 0.04) / 0.06, 2));
		final double dub = Math.exp(-Math.pow((t - 0.25) / 0.06, 2)) * 0.7;
		return Math.max(lub, dub);
	}

	/**
	 * A value that changes with the visible pulse phase when item 33252 is
	 * equipped, 0 otherwise or while the pulse is too faint to show.
	 */
	public static long appearanceSalt(final int[] equipment) {
		if (equipment == null) {
			return 0;
		}
		for (final int id : equipment) {
			if (id == 33252) {
				final int phase = HeartCapeFx.phase();

				// phase + 1 keeps phase 0 distinct from the 0 returned when the item is absent or
				// the pulse is faint.
				return strength(phase) < 0.05 ? 0 : phase + 1;
			}
		}

		return 0;
	}

	/** Lifts the lightness of untextured faces in the hue 15..24 range by the current pulse. */
	public static void pulse(final int itemId, final Model m) {
		if (!has(itemId) || m == null || m.triangleColours == null) {
			return;
		}
		final double s = strength(phase());
		if (s < 0.05) {
			return;
		}
		for (int f = 0; f < m.numTriangles && f < m.triangleColours.length; f++) {
			if (m.texture != null && f < m.texture.length && m.texture[f] != -1) {
				continue;
			}
			// The face colour is a 16-bit HSL value: 6 bits of hue, 3 of saturation and 7 of
			// lightness.
			final int hsl = m.triangleColours[f] & 0xFFFF;
			final int hue = hsl >> 10 & 0x3F;
			final int sat = hsl >> 7 & 0x7;
			final int v = hsl & 0x7F;
			if (hue < 15 || hue > 24) {
				continue;
			}
			// The lift is at most 34 and the result is capped at 122 so it stays inside 7 bits.
			// For example, v 100 at s 1.0 gives 122.
			final int lifted = Math.min(122, v + (int) Math.round(s * 34));
			// This writes into the model's colour array in place, so a later call lifts from the
			// already lifted value.
			m.triangleColours[f] = (short) (hue << 10 | sat << 7 | lifted);
		}
	}

	/** Soft glow behind the item, following the pulse. */
	public static void drawBehind(final int itemId, final int x, final int y) {
		if (!has(itemId)) {
			return;
		}
		final double s = strength(phase());
		// Glow alpha runs from 70 at rest to 200 at full strength.
		glow(x + 16, y + 16, 18, GLOW, (int) (70 + 130 * s));
	}

	/**
	 * Two staggered rings expanding and fading over the item, one per beat.
	 */
	public static void drawFront(final int itemId, final int x, final int y) {
		if (!has(itemId)) {
			return;
		}
		// Same length as BEAT_MS. The rings start at 0 and 0.25 of the cycle, next to the two beat
		// peaks.
		final long cycle = BEAT_MS;
		final long t = now() % cycle;
		final double p = t / (double) cycle;

		for (final double start : new double[] { 0.0, 0.25 }) {
			// Each ring lives 0.3 of the cycle (360 ms), growing from radius 6 to 18 while alpha
			// fades from 170 to 0.
			final double life = (p - start) / 0.3;
			if (life < 0 || life > 1) {
				continue;
			}
			final int r = 6 + (int) (12 * life);
			final int a = (int) (170 * (1 - life));
			ring(x + 16, y + 16, r, GLOW, a);
		}
	}

	private static void glow(final int cx, final int cy, final int radius, final int rgb, final int maxA) {
		final int r2 = radius * radius;
		for (int dy = -radius; dy <= radius; dy++) {
			for (int dx = -radius; dx <= radius; dx++) {
				final int d2 = dx * dx + dy * dy;
				if (d2 > r2) {
					continue;
				}
				final double f = 1 - Math.sqrt(d2) / radius;
				// The glow fades with distance: full maxA at the centre and 0 at the rim, with a
				// 1.6 power falloff.
				plot(cx + dx, cy + dy, rgb, (int) (maxA * Math.pow(f, 1.6)));
			}
		}
	}

	private static void ring(final int cx, final int cy, final int r, final int rgb, final int a) {
		// Samples grow with the radius so plotted points stay close. At least 24; r 18 gives 126.
		final int steps = Math.max(24, r * 7);
		for (int i = 0; i < steps; i++) {
			final double ang = 2 * Math.PI * i / steps;
			plot((int) Math.round(Math.cos(ang) * r) + cx, (int) Math.round(Math.sin(ang) * r) + cy, rgb, a);
		}
	}

	private static void plot(final int x, final int y, final int rgb, final int a) {
		if (a <= 0 || x < Rasterizer2D.leftX || x >= Rasterizer2D.bottomX || y < Rasterizer2D.topY || y >= Rasterizer2D.bottomY) {
			return;
		}
		final int[] px = Rasterizer2D.pixels;
		final int p = Rasterizer2D.width * y + x;
		// Guards the array index even after the clip test.
		if (p < 0 || p >= px.length) {
			return;
		}
		final int alpha = Math.min(255, a);
		// Blend weights sum to 256 and are shifted down by 8. Even at alpha 255 one part in 256 of
		// the old pixel remains.
		final int inv = 256 - alpha;
		final int c = px[p];
		final int r = (c >> 16 & 0xFF) * inv + (rgb >> 16 & 0xFF) * alpha >> 8;
		final int g = (c >> 8 & 0xFF) * inv + (rgb >> 8 & 0xFF) * alpha >> 8;
		final int b = (c & 0xFF) * inv + (rgb & 0xFF) * alpha >> 8;
		px[p] = r << 16 | g << 8 | b;
	}
}
