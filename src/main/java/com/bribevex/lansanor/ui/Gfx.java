package com.bribevex.lansanor.ui;

import com.bribevex.draw.Rasterizer2D;

/**
 * Anti-aliased drawing primitives over the {@link Rasterizer2D} pixel buffer.
 * Pixel writes are clipped to the rasterizer's drawing area and blended by alpha.
 */
public final class Gfx {
	private Gfx() {}

	private static int clipDepth;
	/**
	 * 32 levels, four ints each: leftX, topY, bottomX, bottomY.
	 */
	private static final int[] CLIP_STACK = new int[32 * 4];

	/**
	 * Save the current rasterizer clip and intersect it with the given rect, so
	 * nested panels can clip to their visible area. Balance with popClip().
	 */
	public static void pushClip(int x, int y, int w, int h) {
		// Past 32 levels the depth still grows but nothing is saved.
		if (clipDepth < 32) {
			int i = clipDepth * 4;
			CLIP_STACK[i] = Rasterizer2D.leftX;
			CLIP_STACK[i + 1] = Rasterizer2D.topY;
			CLIP_STACK[i + 2] = Rasterizer2D.bottomX;
			CLIP_STACK[i + 3] = Rasterizer2D.bottomY;
		}
		clipDepth++;
		int l = Math.max(x, Rasterizer2D.leftX);
		int t = Math.max(y, Rasterizer2D.topY);
		int r = Math.min(x + w, Rasterizer2D.bottomX);
		int b = Math.min(y + h, Rasterizer2D.bottomY);
		// An empty intersection collapses to a zero-size area instead of an inverted one.
		if (r < l) r = l;
		if (b < t) b = t;
		// Argument order is bottom, left, right, top.
		Rasterizer2D.setDrawingArea(b, l, r, t);
	}

	/** Restore the clip saved by the matching pushClip(). */
	public static void popClip() {
		// Popping with nothing pushed does nothing.
		if (clipDepth <= 0) return;
		clipDepth--;
		// Levels past 32 were never saved, so only the depth drops and the clip stays as it is.
		if (clipDepth < 32) {
			int i = clipDepth * 4;
			Rasterizer2D.setDrawingArea(CLIP_STACK[i + 3], CLIP_STACK[i], CLIP_STACK[i + 2], CLIP_STACK[i + 1]);
		}
	}

	/**
	 * Pop every saved clip, restoring the area from before the first pushClip(),
	 * so an unbalanced pushClip() cannot leave drawing permanently clipped.
	 */
	public static void resetClipStack() {
		while (clipDepth > 0) {
			popClip();
		}
	}

	/** Blend {@code src} over {@code dst} by {@code a} (0-256). */
	public static int blend(int dst, int src, int a) {
		// Alpha runs 0..256, where 256 is pure src. Red and blue share one multiply because each
		// 8-bit product fits its gap. The top byte of the result is always 0. Example:
		// blend(0x000000, 0xFF0000, 128) = 0x7F0000.
		if (a >= 256) return src;
		if (a <= 0) return dst;
		int ia = 256 - a;
		int rb = (((dst & 0xFF00FF) * ia + (src & 0xFF00FF) * a) >>> 8) & 0xFF00FF;
		int g = (((dst & 0x00FF00) * ia + (src & 0x00FF00) * a) >>> 8) & 0x00FF00;
		return rb | g;
	}

	/** Blend two colors by a 0..1 factor. */
	public static int mix(int a, int b, float t) {
		// t is clamped first, so t=1 maps to 256 and returns b exactly.
		int ti = (int) (Math.max(0f, Math.min(1f, t)) * 256f);
		return blend(a, b, ti);
	}

	/** Lighten/darken an RGB color by {@code delta} per channel. */
	public static int shade(int c, int delta) {
		int r = clamp(((c >> 16) & 0xFF) + delta);
		int g = clamp(((c >> 8) & 0xFF) + delta);
		int b = clamp((c & 0xFF) + delta);
		return (r << 16) | (g << 8) | b;
	}

	/** Desaturate to luma. */
	public static int grey(int c) {
		// The weights sum to 256, so white stays 0xFFFFFF.
		int l = (((c >> 16) & 0xFF) * 77 + ((c >> 8) & 0xFF) * 150 + (c & 0xFF) * 29) >> 8;
		return (l << 16) | (l << 8) | l;
	}

	private static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

	/** Deterministic hash noise in [-1, 1]. */
	public static float noise(int x, int y) {
		// Int overflow wraps by design. The low 16 bits map 0 to -1 and 65535 to 1.
		int h = x * 374761393 + y * 668265263;
		h = (h ^ (h >>> 13)) * 1274126177;
		h = h ^ (h >>> 16);
		return ((h & 0xFFFF) / 32767.5f) - 1f;
	}

	private static void plot(int x, int y, int color, int alpha) {
		// Right and bottom bounds are exclusive.
		if (x < Rasterizer2D.leftX || x >= Rasterizer2D.bottomX) return;
		if (y < Rasterizer2D.topY || y >= Rasterizer2D.bottomY) return;
		int i = Rasterizer2D.width * y + x;
		Rasterizer2D.pixels[i] = blend(Rasterizer2D.pixels[i], color, alpha);
	}

	public static void pixel(int x, int y, int color, int alpha) {
		plot(x, y, color, alpha);
	}

	/** Axis-aligned filled rect at full opacity (uses the fast opaque fill). */
	public static void fillRect(int x, int y, int w, int h, int color) {
		fillRect(x, y, w, h, color, 256);
	}

	/** Axis-aligned filled rect with opacity. */
	public static void fillRect(int x, int y, int w, int h, int color, int alpha) {
		int l = Math.max(x, Rasterizer2D.leftX);
		int t = Math.max(y, Rasterizer2D.topY);
		int r = Math.min(x + w, Rasterizer2D.bottomX);
		int b = Math.min(y + h, Rasterizer2D.bottomY);
		// This also covers negative w or h and rects that lie fully outside the clip.
		if (r <= l || b <= t || alpha <= 0) return;
		int[] px = Rasterizer2D.pixels;
		int stride = Rasterizer2D.width;
		// The opaque path stores color unchanged, while the blend path clears its top byte.
		if (alpha >= 256) {
			for (int yy = t; yy < b; yy++) {
				int i = yy * stride + l;
				for (int xx = l; xx < r; xx++) px[i++] = color;
			}
			return;
		}
		for (int yy = t; yy < b; yy++) {
			int i = yy * stride + l;
			for (int xx = l; xx < r; xx++) {
				px[i] = blend(px[i], color, alpha);
				i++;
			}
		}
	}

	/** Vertical gradient rect, clipped, with opacity. */
	public static void gradientV(int x, int y, int w, int h, int top, int bottom, int alpha) {
		if (h <= 0) return;
		for (int yy = 0; yy < h; yy++) {
			// Row 0 is pure top and the last row pure bottom, e.g. h=3 gives weights 0, 128, 256.
			int c = blend(top, bottom, h == 1 ? 0 : (yy * 256) / (h - 1));
			fillRect(x, y + yy, w, 1, c, alpha);
		}
	}

	/** Horizontal gradient rect, clipped, with opacity. */
	public static void gradientH(int x, int y, int w, int h, int left, int right, int alpha) {
		if (w <= 0) return;
		for (int xx = 0; xx < w; xx++) {
			int c = blend(left, right, w == 1 ? 0 : (xx * 256) / (w - 1));
			fillRect(x + xx, y, 1, h, c, alpha);
		}
	}

	/**
	 * Soft horizontal fade line with opacity: it peaks in the middle and tapers
	 * to nothing at the ends.
	 */
	public static void hlineFade(int x, int y, int w, int color, int alpha) {
		for (int i = 0; i < w; i++) {
			// t is 0 at the center and 1 at the ends. a=1-t^3, so e.g. t=0.5 keeps 87.5% of alpha.
			float t = Math.abs((i + 0.5f) / w * 2f - 1f);
			float a = 1f - t * t * t;
			plot(x + i, y, color, (int) (alpha * a));
		}
	}

	/** 1px horizontal line. */
	public static void hline(int x, int y, int w, int color, int alpha) {
		fillRect(x, y, w, 1, color, alpha);
	}

	/** 1px vertical line. */
	public static void vline(int x, int y, int h, int color, int alpha) {
		fillRect(x, y, 1, h, color, alpha);
	}

	/** 1px rectangle outline with opacity. */
	public static void rect(int x, int y, int w, int h, int color, int alpha) {
		if (w <= 0 || h <= 0) return;
		hline(x, y, w, color, alpha);
		hline(x, y + h - 1, w, color, alpha);
		if (h > 2) {
			vline(x, y + 1, h - 2, color, alpha);
			vline(x + w - 1, y + 1, h - 2, color, alpha);
		}
	}

	/**
	 * Fractional coverage of a rounded-rect edge: 1 inside, 0 outside, ~0.5 on
	 * the boundary. Analytic distance to the nearest corner circle (or box face).
	 */
	private static float roundCoverage(int px, int py, int x, int y, int w, int h, float r) {
		float cx = px + 0.5f, cy = py + 0.5f;
		// dx and dy are positive only inside a corner square of side r.
		float dx = Math.max(x + r - cx, cx - (x + w - r));
		float dy = Math.max(y + r - cy, cy - (y + h - r));
		dx = Math.max(dx, 0f);
		dy = Math.max(dy, 0f);
		// If either is 0, the pixel center is not in a corner region, so the plain box test
		// applies.
		if (dx == 0f || dy == 0f) {
			/* outside the corner regions: plain inside-the-box test */
			if (cx >= x && cx <= x + w && cy >= y && cy <= y + h) return 1f;
			return 0f;
		}
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		// Coverage is about 0.5 when the center lies on the arc (d=r) and ramps over one pixel.
		return Math.max(0f, Math.min(1f, r - d + 0.5f));
	}

	/** Filled rounded rect with antialiased corners. */
	public static void fillRoundRect(int x, int y, int w, int h, int r, int color, int alpha) {
		if (w <= 0 || h <= 0) return;
		// The radius is limited to half the shorter side, e.g. w=10, h=6, r=5 gives 3.
		int r1 = Math.min(r, Math.min(w, h) / 2);
		if (r1 <= 0) {
			fillRect(x, y, w, h, color, alpha);
			return;
		}
		// Middle band first, then the straight strips between corners; corner pixels are mirrored
		// four ways.
		fillRect(x, y + r1, w, h - r1 * 2, color, alpha);
		for (int yy = 0; yy < r1; yy++) {
			fillRect(x + r1, y + yy, w - r1 * 2, 1, color, alpha);
			fillRect(x + r1, y + h - 1 - yy, w - r1 * 2, 1, color, alpha);
			for (int xx = 0; xx < r1; xx++) {
				float c = roundCoverage(x + xx, y + yy, x, y, w, h, r1);
				if (c <= 0f) continue;
				int a = (int) (alpha * c);
				plot(x + xx, y + yy, color, a);
				plot(x + w - 1 - xx, y + yy, color, a);
				plot(x + xx, y + h - 1 - yy, color, a);
				plot(x + w - 1 - xx, y + h - 1 - yy, color, a);
			}
		}
	}

	/** Antialiased 1px rounded-rect outline. */
	public static void roundRect(int x, int y, int w, int h, int r, int color, int alpha) {
		if (w <= 0 || h <= 0) return;
		int r1 = Math.min(r, Math.min(w, h) / 2);
		if (r1 <= 0) {
			rect(x, y, w, h, color, alpha);
			return;
		}
		/* straight runs between the corner arcs */
		hline(x + r1, y, w - r1 * 2, color, alpha);
		hline(x + r1, y + h - 1, w - r1 * 2, color, alpha);
		vline(x, y + r1, h - r1 * 2, color, alpha);
		vline(x + w - 1, y + r1, h - r1 * 2, color, alpha);
		/* corners: outer coverage minus the coverage of the 1px-inset rect gives the AA stroke */
		for (int yy = 0; yy < r1; yy++) {
			for (int xx = 0; xx < r1; xx++) {
				float outer = roundCoverage(x + xx, y + yy, x, y, w, h, r1);
				// The inner shape is inset 1px with radius r1-1, so the difference is a 1px
				// antialiased stroke.
				float inner = roundCoverage(x + xx, y + yy, x + 1, y + 1, w - 2, h - 2, Math.max(0, r1 - 1));
				float c = outer - inner;
				if (c <= 0f) continue;
				int a = (int) (alpha * c);
				plot(x + xx, y + yy, color, a);
				plot(x + w - 1 - xx, y + yy, color, a);
				plot(x + xx, y + h - 1 - yy, color, a);
				plot(x + w - 1 - xx, y + h - 1 - yy, color, a);
			}
		}
	}

	/** Fill a rounded rect with a vertical gradient (clipped edges). */
	public static void gradientRoundRect(int x, int y, int w, int h, int r, int top, int bottom, int alpha) {
		if (w <= 0 || h <= 0) return;
		int r1 = Math.min(r, Math.min(w, h) / 2);
		for (int yy = 0; yy < h; yy++) {
			int c = blend(top, bottom, h == 1 ? 0 : (yy * 256) / (h - 1));
			int inset = 0;
			/* full-width span for interior rows; antialias only the corner rows */
			if (yy >= r1 && yy < h - r1) {
				inset = 0;
			} else {
				for (int xx = 0; xx < r1; xx++) {
					// Bottom rows reuse the mirrored top-row coverage.
					float cov = roundCoverage(x + xx, y + (yy < r1 ? yy : h - 1 - yy), x, y, w, h, r1);
					// The first fully covered pixel ends the antialiased run; the span fill starts
					// there.
					if (cov >= 1f) { inset = xx; break; }
					if (cov > 0f) {
						plot(x + xx, y + yy, c, (int) (alpha * cov));
						plot(x + w - 1 - xx, y + yy, c, (int) (alpha * cov));
					}
					inset = xx + 1;
				}
			}
			fillRect(x + inset, y + yy, w - inset * 2, 1, c, alpha);
		}
	}

	/** Soft outer glow ring around a rounded rect. */
	public static void glow(int x, int y, int w, int h, int r, int color, int alpha, int spread) {
		for (int i = 1; i <= spread; i++) {
			// Falloff is squared per ring, e.g. spread=4 with i=1 gives t=0.875 and 77% of alpha.
			float t = 1f - (i - 0.5f) / spread;
			roundRect(x - i, y - i, w + i * 2, h + i * 2, r + i, color, (int) (alpha * t * t));
		}
	}

	/** Inner top/left shadow to inset a slot. */
	public static void innerShadow(int x, int y, int w, int h, int alpha) {
		for (int i = 0; i < 3; i++) {
			// Alpha halves with each step inward, and the vertical edge gets half again.
			int a = alpha >> i;
			hline(x + 1, y + 1 + i, w - 2, 0x000000, a);
			vline(x + 1 + i, y + 1, h - 2, 0x000000, a / 2);
		}
	}

	/** Filled antialiased circle. */
	public static void fillCircle(float cx, float cy, float r, int color, int alpha) {
		// The box is padded 1px so the antialiased fringe is included.
		int x0 = (int) Math.floor(cx - r - 1), x1 = (int) Math.ceil(cx + r + 1);
		int y0 = (int) Math.floor(cy - r - 1), y1 = (int) Math.ceil(cy + r + 1);
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
				float d = (float) Math.sqrt(dx * dx + dy * dy);
				float c = r - d + 0.5f;
				if (c <= 0f) continue;
				plot(x, y, color, (int) (alpha * Math.min(1f, c)));
			}
		}
	}

	/** Antialiased ring (annulus). */
	public static void ring(float cx, float cy, float r, float thickness, int color, int alpha) {
		int x0 = (int) Math.floor(cx - r - 1), x1 = (int) Math.ceil(cx + r + 1);
		int y0 = (int) Math.floor(cy - r - 1), y1 = (int) Math.ceil(cy + r + 1);
		float half = thickness / 2f;
		// The stroke is centered on mid, so its outer edge lies at r.
		float mid = r - half;
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
				float d = (float) Math.sqrt(dx * dx + dy * dy);
				float c = half - Math.abs(d - mid) + 0.5f;
				if (c <= 0f) continue;
				plot(x, y, color, (int) (alpha * Math.min(1f, c)));
			}
		}
	}

	/** Filled antialiased polygon, even-odd point test with 4x4 supersampling per pixel. */
	public static void fillPolygon(float[] xs, float[] ys, int color, int alpha) {
		int n = xs.length;
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			minX = Math.min(minX, xs[i]);
			maxX = Math.max(maxX, xs[i]);
			minY = Math.min(minY, ys[i]);
			maxY = Math.max(maxY, ys[i]);
		}
		int x0 = (int) Math.floor(minX), x1 = (int) Math.ceil(maxX);
		int y0 = (int) Math.floor(minY), y1 = (int) Math.ceil(maxY);

		// 16 samples per pixel, so 8 hits at alpha 256 plot with alpha 128.
		final int SS = 4; /* supersamples per axis */
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				int hits = 0;
				for (int sy = 0; sy < SS; sy++) {
					float py = y + (sy + 0.5f) / SS;
					for (int sx = 0; sx < SS; sx++) {
						float px = x + (sx + 0.5f) / SS;
						if (inside(xs, ys, px, py)) hits++;
					}
				}
				if (hits == 0) continue;
				plot(x, y, color, (alpha * hits) / (SS * SS));
			}
		}
	}

	private static boolean inside(float[] xs, float[] ys, float px, float py) {
		boolean c = false;
		// Even-odd crossing test. Horizontal edges fail the first condition, so the division never
		// sees a zero denominator.
		for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
			if (((ys[i] > py) != (ys[j] > py)) && (px < (xs[j] - xs[i]) * (py - ys[i]) / (ys[j] - ys[i]) + xs[i])) {
				c = !c;
			}
		}
		return c;
	}

	/** Filled antialiased line (a capsule segment of the given thickness). */
	public static void line(float x0, float y0, float x1, float y1, float thickness, int color, int alpha) {
		float half = thickness / 2f;
		int minX = (int) Math.floor(Math.min(x0, x1) - half - 1), maxX = (int) Math.ceil(Math.max(x0, x1) + half + 1);
		int minY = (int) Math.floor(Math.min(y0, y1) - half - 1), maxY = (int) Math.ceil(Math.max(y0, y1) + half + 1);
		float dx = x1 - x0, dy = y1 - y0;
		float len2 = dx * dx + dy * dy;
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				float px = x + 0.5f, py = y + 0.5f;
				// A zero-length segment draws a dot of radius half.
				float t = len2 == 0 ? 0 : ((px - x0) * dx + (py - y0) * dy) / len2;
				t = Math.max(0, Math.min(1, t));
				float ex = t * dx + x0 - px, ey = t * dy + y0 - py;
				float d = (float) Math.sqrt(ex * ex + ey * ey);
				float c = half - d + 0.5f;
				if (c <= 0f) continue;
				plot(x, y, color, (int) (alpha * Math.min(1f, c)));
			}
		}
	}

	/** Filled antialiased diamond. */
	public static void diamond(float cx, float cy, float rx, float ry, int color, int alpha) {
		// Vertices run top, right, bottom, left.
		fillPolygon(new float[]{cx, cx + rx, cx, cx - rx}, new float[]{cy - ry, cy, cy + ry, cy}, color, alpha);
	}
}
