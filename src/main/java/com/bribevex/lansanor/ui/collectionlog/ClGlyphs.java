/*
 * Draws small vector glyphs (a tick, a padlock, a cup with handles) and progress bars by composing
 * Gfx primitives, each glyph centred on (cx, cy) and scaled by r. The bar layers a dark well, then
 * a gradient fill sized by progress, then an optional moving highlight timed by the context clock,
 * and finally a rim drawn last so it sits over the fill.
 */
package com.bribevex.lansanor.ui.collectionlog;

import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;

/* ------------------------------------------------------------------------ */
/* Drawn glyphs                                                             */
/* ------------------------------------------------------------------------ */

final class ClGlyphs {
	private ClGlyphs() {}

	static void check(float cx, float cy, float r, int color, int alpha) {
		// Stroke width grows with r but never drops below 1.3, so r = 2 gets 1.3 rather than 0.84.
		float t = Math.max(1.3f, r * 0.42f);
		Gfx.line(cx - r, cy, cx - r * 0.3f, cy + r * 0.7f, t, color, alpha);
		Gfx.line(cx - r * 0.3f, cy + r * 0.7f, cx + r, cy - r * 0.75f, t, color, alpha);
	}

	static void lock(float cx, float cy, float r, int color, int alpha) {
		int bw = Math.round(r * 1.7f);
		int bh = Math.round(r * 1.25f);
		// The body is centred on cx and starts slightly above cy. The shackle ring is drawn first,
		// centred just above the body's top edge, so the body drawn after it covers the ring's
		// lower half.
		int bx = Math.round(cx - bw / 2f);
		int by = Math.round(cy - r * 0.15f);
		// shackle
		Gfx.ring(cx, by - r * 0.05f, r * 0.55f, Math.max(1f, r * 0.24f), color, alpha);
		// body
		Gfx.fillRoundRect(bx, by, bw, bh, 1, color, alpha);
		// keyhole
		Gfx.fillRect(Math.round(cx), by + bh / 3, 1, Math.max(1, bh / 3), 0, alpha / 2);
	}

	static void trophy(float cx, float cy, float r, int color, int alpha) {
		// Six vertices trace the cup: a flat rim at cy - r, sides tapering inward, and a narrow
		// bottom at cy + 0.25r where the stem begins.
		float[] xs = { cx - r, cx + r, cx + r * 0.75f, cx + r * 0.25f, cx - r * 0.25f, cx - r * 0.75f };
		float[] ys = { cy - r, cy - r, cy - r * 0.15f, cy + r * 0.25f, cy + r * 0.25f, cy - r * 0.15f };
		Gfx.fillPolygon(xs, ys, color, alpha);
		Gfx.ring(cx - r * 0.95f, cy - r * 0.55f, r * 0.38f, 1f, color, alpha);
		Gfx.ring(cx + r * 0.95f, cy - r * 0.55f, r * 0.38f, 1f, color, alpha);
		Gfx.fillRect(Math.round(cx - r * 0.15f), Math.round(cy + r * 0.20f),
				Math.max(1, Math.round(r * 0.3f)), Math.round(r * 0.45f), color, alpha);
		Gfx.fillRoundRect(Math.round(cx - r * 0.6f), Math.round(cy + r * 0.62f),
				Math.round(r * 1.2f), Math.max(2, Math.round(r * 0.36f)), 1, color, alpha);
		// shine glint
		Gfx.line(cx - r * 0.5f, cy - r * 0.8f, cx - r * 0.35f, cy - r * 0.2f, 1f, 0xFFFFFF, alpha / 3);
	}

	/* -------------------------------------------------------------------- */
	/* Bars                                                                 */
	/* -------------------------------------------------------------------- */

	/** Horizontal fade: full {@code alpha} at the left edge, quadratically down to nothing at the right. */
	static void fadeH(int x, int y, int w, int h, int color, int alpha) {
		for (int i = 0; i < w; i++) {
			// The weight falls toward 0 without reaching it. For w = 4 the columns get alpha times
			// 1, 0.5625, 0.25 and 0.0625.
			float t = 1f - (float) i / w;
			Gfx.vline(x + i, y, h, color, (int) (alpha * t * t));
		}
	}

	static void bar(UiContext ctx, Rect r, float progress, boolean complete, boolean sheen) {
		progress = Math.max(0f, Math.min(1f, progress));

		// Sunken well with a stepped fill.
		Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
		Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, 0x090C0B, 256);
		Gfx.innerShadow(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 0x3C);

		// The fill spans the inner width w - 4, inside a 2 px inset, and any nonzero width under 3
		// is widened to 3. For example, progress 0.01 on a 104 px bar rounds to 1 and is drawn as
		// 3.
		int fw = Math.round((r.w - 4) * progress);
		if (fw > 0 && fw < 3) fw = 3;
		if (fw > 0) {
			int top = complete ? 0xF2D98E : Theme.EMERALD_LIGHT;
			int bot = complete ? 0x7D6127 : Theme.EMERALD_DARK;
			Gfx.gradientRoundRect(r.x + 2, r.y + 2, fw, r.h - 4, 2, top, bot, 256);
			Gfx.hline(r.x + 3, r.y + 2, Math.max(0, fw - 2), 0xFFFFFF, 0x46);

			// Sheen sweep on load / completion.
			if (sheen || complete) {
				// The band offset cycles every (fw + 40) * 12 ms from -20 to fw + 19, so the
				// 16-column highlight enters and leaves beyond the fill. Columns outside the fill
				// are skipped, and the sine gives a peak alpha of 30 at mid-band.
				int sx = (int) ((ctx.now / 12) % (fw + 40)) - 20;
				for (int i = 0; i < 16; i++) {
					int xx = r.x + 2 + sx + i;
					if (xx >= r.x + 2 && xx < r.x + 2 + fw)
						Gfx.vline(xx, r.y + 2, r.h - 4, 0xFFFFFF, (int) (30.0 * Math.sin(i / 15.0 * Math.PI)));
				}
			}
		}
		// Inner bevel rim.
		Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, complete ? 0x3E3013 : Theme.WELL_EDGE, 200);
	}
}
