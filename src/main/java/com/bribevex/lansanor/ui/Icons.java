package com.bribevex.lansanor.ui;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.lansanor.HeartCapeFx;
import com.bribevex.lansanor.RareFx;
import com.bribevex.graphics.sprite.Sprite;

import java.util.HashMap;
import java.util.Map;

/**
 * Item icon drawing, plus small procedural icons that have no cache sprite.
 */
public final class Icons {
	/** Selects how an item sprite is recoloured before blending. */
	public enum Style {
		NORMAL, LOCKED, SILHOUETTE
	}

	private Icons() {
	}

	/** The cache sprite for an item, or null. */
	public static Sprite item(int itemId) {
		// Only ids 1 to 65534 are looked up. Anything else returns null, and callers then draw a
		// placeholder.
		if (itemId <= 0 || itemId >= 65535) {
			return null;
		}
		try {
			// A failed cache lookup is turned into null rather than propagating into the draw
			// loop.
			return ItemDefinition.getSprite(itemId, 1, 0);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Large renders keyed by (itemId, size). */
	private static final Map<Long, Sprite> LARGE = new HashMap<Long, Sprite>();
	/** Keys whose render failed, mapped to the earliest time to retry. */
	private static final Map<Long, Long> LARGE_RETRY = new HashMap<Long, Long>();

	/**
	 * A sprite rendered at a zoom scaled for {@code size} px, cached per (item, size). A failed
	 * render is retried only after a short backoff.
	 */
	public static Sprite large(int itemId, int size) {
		if (itemId <= 0 || itemId >= 65535) {
			return null;
		}
		// The item id sits above the low 16 bits. Size must stay within 0..65535, or it would
		// overlap the id bits and alias another key.
		long key = ((long) itemId << 16) | size;
		Sprite cached = LARGE.get(key);
		if (cached != null) {
			return cached;
		}
		Long retryAt = LARGE_RETRY.get(key);
		long now = System.currentTimeMillis();
		if (retryAt != null && now < retryAt) {
			return null; // a recent attempt failed; re-try only after the backoff window
		}
		Sprite s = null;
		try {
			ItemDefinition definition = ItemDefinition.lookup(itemId);
			// Example: modelZoom 2000 at size 64 gives 2000*16/64 = 500, and at size 32 gives
			// 1000. Sizes below 16 count as 16, and the result is never below 1.
			int zoom = Math.max(1, definition.modelZoom * 16 / Math.max(16, size));
			s = ItemDefinition.getSprite(itemId, 1, zoom, 0);
		} catch (RuntimeException ignored) {
		}
		if (s == null) {
			// Further attempts for this key return null until 250 ms have passed.
			LARGE_RETRY.put(key, 250L + now);
			return null;
		}
		LARGE.put(key, s);
		return s;
	}

	/**
	 * Draws an item sprite 1:1 at (x, y), with rare and heart-cape effects on full-opacity
	 * normal draws.
	 */
	public static void drawItem(int itemId, int x, int y, Style style, int alpha) {
		Sprite s = item(itemId);
		if (s == null) {
			placeholder(x, y, 32, 32);
			return;
		}
		boolean rare = shines(itemId, style, alpha);
		// Heart-cape effects use the same gate as shines: normal style and alpha of at least 200.
		boolean beats = style == Style.NORMAL && alpha >= 200 && HeartCapeFx.has(itemId);
		// The order is effects behind, then the sprite, then effects in front, so the item is
		// layered between them.
		if (rare) {
			RareFx.drawBehind(itemId, x, y, s);
		}
		if (beats) {
			HeartCapeFx.drawBehind(itemId, x, y);
		}
		drawSprite(s, x, y, style, alpha);
		if (rare) {
			RareFx.drawFront(itemId, x, y, s);
		}
		if (beats) {
			HeartCapeFx.drawFront(itemId, x, y);
		}
	}

	/**
	 * Shines render only on near-full-opacity normal draws, so fading or dimmed icons skip them.
	 */
	private static boolean shines(int itemId, Style style, int alpha) {
		return style == Style.NORMAL && alpha >= 200 && RareFx.has(itemId);
	}

	/**
	 * Draws {@code s} into a w x h box: 1:1 when the sizes match, otherwise scaled, with rare
	 * effects behind and in front.
	 */
	private static void drawBoxed(int itemId, Sprite s, int x, int y, int w, int h, int fx, Style style, int alpha) {
		boolean rare = shines(itemId, style, alpha);
		if (rare) {
			RareFx.drawBehind(itemId, x, y, w, h, fx, s);
		}
		// When the sizes match, the 1:1 blit is used, which avoids resampling blur.
		if (w == s.myWidth && h == s.myHeight) {
			drawSprite(s, x, y, style, alpha);
		} else {
			drawScaled(s, x, y, w, h, style, alpha);
		}
		if (rare) {
			RareFx.drawFront(itemId, x, y, w, h, fx, s);
		}
	}

	/** Draws an item centred at ({@code cx},{@code cy}) fitted to a size x size box. Sizes other
	 *  than 32 use the {@link #large} render at its natural size when available; otherwise the
	 *  32px sprite is stretched to the box. */
	public static void drawItemFit(int itemId, int cx, int cy, int size, Style style, int alpha) {
		// If the large render is unavailable, fall back to the 32px sprite.
		if (size != 32) {
			Sprite l = large(itemId, size);
			if (l != null) {
				// fx receives the requested size, not the render's natural size.
				drawBoxed(itemId, l, cx - l.myWidth / 2, cy - l.myHeight / 2, l.myWidth, l.myHeight, size, style, alpha);
				return;
			}
		}
		Sprite s = item(itemId);
		if (s == null) {
			placeholder(cx - size / 2, cy - size / 2, size, size);
			return;
		}
		drawBoxed(itemId, s, cx - size / 2, cy - size / 2, size, size, size, style, alpha);
	}

	/** Draws the large render at its natural size centred at (cx, cy), falling back to the
	 *  32px icon. */
	public static void drawLarge(int itemId, int cx, int cy, int size, Style style, int alpha) {
		Sprite s = large(itemId, size);
		if (s == null) {
			// The fallback passes size 32, so drawItemFit skips large() and cannot retry the
			// render that just failed.
			drawItemFit(itemId, cx, cy, 32, style, alpha);
			return;
		}
		drawBoxed(itemId, s, cx - s.myWidth / 2, cy - s.myHeight / 2, s.myWidth, s.myHeight, size, style, alpha);
	}

	private static void placeholder(int x, int y, int w, int h) {
		Gfx.fillCircle(x + w / 2f, y + h / 2f, Math.min(w, h) / 5f, 0x6e6b5d, 60);
	}

	/** 1:1 blit with per-pixel style mapping, clipped to the raster bounds. */
	public static void drawSprite(Sprite s, int x, int y, Style style, int alpha) {
		final int[] src = s.myPixels;
		final int w = s.myWidth;
		final int h = s.myHeight;
		final int[] px = Rasterizer2D.pixels;
		final int width = Rasterizer2D.width;
		for (int yy = 0; yy < h; yy++) {
			int dy = y + yy;
			// Rows and columns outside the Rasterizer2D clip are skipped. bottomX serves as the
			// right edge.
			if (dy < Rasterizer2D.topY || dy >= Rasterizer2D.bottomY) {
				continue;
			}
			for (int xx = 0; xx < w; xx++) {
				int dx = x + xx;
				if (dx < Rasterizer2D.leftX || dx >= Rasterizer2D.bottomX) {
					continue;
				}
				int d = src[yy * w + xx];
				// A zero pixel is transparent and leaves the destination untouched.
				if (d == 0) {
					continue;
				}
				d = styled(d, style);
				int i = dy * width + dx;
				px[i] = Gfx.blend(px[i], d, alpha);
			}
		}
	}

	private static int styled(int c, Style style) {
		switch (style) {
			case LOCKED:
				return Gfx.shade(Gfx.blend(Gfx.grey(c), 0x1a2420, 120), -30);
			case SILHOUETTE:
				return c == 1 ? 0x050706 : 0x232c27; // outline / body
			default:
				return c;
		}
	}

	/**
	 * Area-averaging scale: each output pixel averages the source pixels under its footprint,
	 * weighted by coverage. Same per-pixel style mapping as drawSprite; alpha is scaled by the
	 * covered fraction.
	 */
	public static void drawScaled(Sprite s, int x, int y, int w, int h, Style style, int alpha) {
		final int sw = s.myWidth;
		final int sh = s.myHeight;
		final int[] src = s.myPixels;
		for (int yy = 0; yy < h; yy++) {
			// Example: a 32 px sprite scaled to 48 gives output pixel 1 the source span
			// 0.667..1.333, so source pixels 0 and 1 each weigh 0.333.
			float sy0 = yy * (float) sh / h;
			float sy1 = (yy + 1) * (float) sh / h;
			for (int xx = 0; xx < w; xx++) {
				float sx0 = xx * (float) sw / w;
				float sx1 = (xx + 1) * (float) sw / w;
				float r = 0, g = 0, b = 0, cover = 0, total = 0;
				// The bound on sh guards against float rounding pushing ceil past the last row.
				// The same bound on sw is used for columns.
				for (int py = (int) sy0; py < Math.ceil(sy1) && py < sh; py++) {
					float wy = Math.min(sy1, py + 1) - Math.max(sy0, py);
					for (int pxl = (int) sx0; pxl < Math.ceil(sx1) && pxl < sw; pxl++) {
						float wx = Math.min(sx1, pxl + 1) - Math.max(sx0, pxl);
						float wgt = wx * wy;
						total += wgt;
						int c = src[py * sw + pxl];
						// Transparent pixels still add to total but not to cover, so partly
						// covered edge pixels fade out.
						if (c != 0) {
							c = styled(c, style);
							r += ((c >> 16) & 255) * wgt;
							g += ((c >> 8) & 255) * wgt;
							b += (c & 255) * wgt;
							cover += wgt;
						}
					}
				}
				if (cover <= 0) {
					continue;
				}
				int col = ((int) (r / cover) << 16) | ((int) (g / cover) << 8) | (int) (b / cover);
				// Coverage boosted slightly so edges stay crisp.
				float a = cover / total;
				// Example: coverage 0.8 gives 0.92 of alpha, and anything from about 0.87 upward
				// is capped at full alpha.
				Gfx.pixel(x + xx, y + yy, col, (int) (alpha * Math.min(1f, a * 1.15f)));
			}
		}
	}

	// ---- procedural icons (coords/size relative to the drawn glyph's centre) ----

	public static void star(float cx, float cy, float r, boolean filled, int color, int alpha) {
		float[] xs = new float[10];
		float[] ys = new float[10];
		for (int i = 0; i < 10; i++) {
			// The ten vertices alternate between the outer radius r and an inner radius of 0.45r.
			// They start straight up and step 36° apart.
			double ang = -Math.PI / 2 + i * Math.PI / 5;
			float rr = (i % 2 == 0) ? r : r * 0.45f;
			xs[i] = cx + (float) (Math.cos(ang) * rr);
			ys[i] = cy + (float) (Math.sin(ang) * rr);
		}
		if (filled) {
			Gfx.fillPolygon(xs, ys, color, alpha);
		} else {
			for (int i = 0; i < 10; i++) {
				int j = (i + 1) % 10;
				Gfx.line(xs[i], ys[i], xs[j], ys[j], 1.1f, color, alpha);
			}
		}
	}

	public static void magnifier(float cx, float cy, float r, int color, int alpha) {
		Gfx.ring(cx - r * 0.2f, cy - r * 0.2f, r * 0.62f, 1.4f, color, alpha);
		Gfx.line(cx + r * 0.25f, cy + r * 0.25f, cx + r * 0.85f, cy + r * 0.85f, 1.8f, color, alpha);
	}

	public static void cross(float cx, float cy, float r, float thickness, int color, int alpha) {
		Gfx.line(cx - r, cy - r, cx + r, cy + r, thickness, color, alpha);
		Gfx.line(cx - r, cy + r, cx + r, cy - r, thickness, color, alpha);
	}

	public static void clock(float cx, float cy, float r, int color, int alpha) {
		Gfx.ring(cx, cy, r, 1.4f, color, alpha);
		Gfx.line(cx, cy, cx, cy - r * 0.6f, 1.3f, color, alpha);
		Gfx.line(cx, cy, cx + r * 0.45f, cy + r * 0.2f, 1.3f, color, alpha);
	}

	public static void skull(float cx, float cy, float r, int color, int alpha) {
		Gfx.fillCircle(cx, cy - r * 0.15f, r * 0.8f, color, alpha);
		Gfx.fillRect(Math.round(cx - r * 0.45f), Math.round(cy + r * 0.3f), Math.round(r * 0.9f),
				Math.max(2, Math.round(r * 0.55f)), color, alpha);
		int hole = 0x101010;
		Gfx.fillCircle(cx - r * 0.33f, cy - r * 0.1f, r * 0.22f, hole, 230);
		Gfx.fillCircle(cx + r * 0.33f, cy - r * 0.1f, r * 0.22f, hole, 230);
	}

	public static void swords(float cx, float cy, float r, int color, int alpha) {
		Gfx.line(cx - r, cy - r, cx + r * 0.7f, cy + r * 0.7f, 1.3f, color, alpha);
		Gfx.line(cx + r, cy - r, cx - r * 0.7f, cy + r * 0.7f, 1.3f, color, alpha);
		Gfx.line(cx + r * 0.35f, cy + r * 0.95f, cx + r * 0.95f, cy + r * 0.35f, 1.2f, color, alpha);
		Gfx.line(cx - r * 0.35f, cy + r * 0.95f, cx - r * 0.95f, cy + r * 0.35f, 1.2f, color, alpha);
	}

	/** Chevron pointing 0=right, 1=down, 2=left, 3=up. */
	public static void chevron(float cx, float cy, float r, int dir, int color, int alpha) {
		float[][] p = {{-0.4f, -1, 0.5f, 0, -0.4f, 1}, {-1, -0.4f, 0, 0.5f, 1, -0.4f},
				{0.4f, -1, -0.5f, 0, 0.4f, 1}, {-1, 0.4f, 0, -0.5f, 1, 0.4f}};
		// Masking with 3 wraps any dir, including negative values, into 0..3.
		float[] q = p[dir & 3];
		Gfx.line(cx + q[0] * r, cy + q[1] * r, cx + q[2] * r, cy + q[3] * r, 1.5f, color, alpha);
		Gfx.line(cx + q[2] * r, cy + q[3] * r, cx + q[4] * r, cy + q[5] * r, 1.5f, color, alpha);
	}

	public static void gem(float cx, float cy, float r, int color, int alpha) {
		// A dark diamond one pixel larger is drawn first and shows as an outline around the fill.
		Gfx.diamond(cx, cy, r + 1, r + 1, 0x040505, alpha);
		Gfx.diamond(cx, cy, r, r, color, alpha);
		Gfx.diamond(cx - r * 0.25f, cy - r * 0.25f, r * 0.4f, r * 0.4f, Gfx.shade(color, 70), alpha * 3 / 4);
	}
}
