/*
 * Keeps a bounded queue of obtained-item notices and draws its head as an animated banner each
 * frame. render stamps the head's start time on first draw and passes its age to draw. Once the
 * age reaches DURATION_MS, render drops the head and starts the next banner at that same instant.
 * draw is static and derives every fade, slide, burst and gauge fill from the age alone, so the
 * animation follows the caller's clock.
 */
package com.bribevex.lansanor.ui.collectionlog;

import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Item-obtained celebrations: a compact banner with the item icon on the left,
 * the item named in gold and the entry's progress beneath. Queued banners are
 * shown one after another.
 */
final class NewItemCelebration {
	private static final int MAX_QUEUE = 6;

	/**
	 * start stays 0 until the banner is first rendered, and render uses that 0 to know it has not
	 * been shown yet.
	 */
	static final class Shown {
		final CollectionLogData.NewItem item;
		long start;

		Shown(CollectionLogData.NewItem item) {
			this.item = item;
		}
	}

	private final List<Shown> queue = new ArrayList<>();

	void add(CollectionLogData.NewItem item) {
		// When the queue is full, the last queued banner is dropped so the new one takes its
		// place. Since the size is at least 6 here, the banner on screen at index 0 is never the
		// one removed.
		if (queue.size() >= MAX_QUEUE) queue.remove(queue.size() - 1);
		queue.add(new Shown(item));
	}

	void clear() {
		queue.clear();
	}

	boolean active() {
		return !queue.isEmpty();
	}

	void render(Rect area, int top, long now) {
		if (queue.isEmpty()) return;
		Shown s = queue.get(0);
		if (s.start == 0) s.start = now;
		long age = now - s.start;
		if (age >= DURATION_MS) {
			queue.remove(0);
			if (!queue.isEmpty()) {
				// The next banner's clock starts now and it is drawn in this same frame, so no
				// empty frame falls between banners.
				queue.get(0).start = now;
				render(area, top, now);
			}
			return;
		}
		draw(s.item, area.cx(), top, age);
	}

	private static final int IN_MS = 260;
	private static final int OUT_MS = 420;
	static final int DURATION_MS = 2900;

	/** Cubic ease-out, input clamped to 0..1. */
	private static float ease(float t) {
		t = Math.max(0f, Math.min(1f, t));
		return 1f - (1f - t) * (1f - t) * (1f - t);
	}

	static final int WIDTH = 300;
	static final int HEIGHT = 70;

	static void draw(CollectionLogData.NewItem n, int cx, int y, long age) {
		float in = ease(age / (float) IN_MS);
		// Opacity is the lower of a 260 ms cubic ease-in and a linear 420 ms fade-out. At age 0 it
		// is 0 and nothing draws, at 130 ms the ease gives 0.875, and at 2690 ms the fade gives
		// 0.5.
		float out = Math.min(1f, (DURATION_MS - age) / (float) OUT_MS);
		float a = Math.min(in, out);
		if (a <= 0f) return;
		int alpha = (int) (256f * a);

		boolean complete = n.pageComplete();
		int w = WIDTH, h = HEIGHT;
		int x = cx - w / 2;
		// The offset is -14 px at age 0 and reaches 0 once the ease-in completes.
		int y1 = y + Math.round((1f - in) * -14f); // slides in from above
		int accent = complete ? 0xF2D98E : Theme.EMERALD;

		// Aura behind the whole slab.
		float burst = Math.max(0f, 1f - age / 900f);
		Gfx.glow(x, y1, w, h, 7, complete ? 0xC8A24A : Theme.EMERALD,
				(int) ((50f + 110f * burst) * a), 6);

		// Drop shadow, dark border, gold frame, black bevel and dark face.
		Gfx.fillRoundRect(x + 1, y1 + 4, w, h, 7, 0, (110 * alpha) >> 8);
		Gfx.fillRoundRect(x, y1, w, h, 7, 0x040505, alpha);
		Gfx.fillRoundRect(x + 1, y1 + 1, w - 2, h - 2, 6, 0x7D6127, alpha);
		Gfx.gradientRoundRect(x + 2, y1 + 2, w - 4, h - 4, 5,
				Gfx.mix(0xF2D98E, 0xC8A24A, 0.40f), 0x3E3013, alpha);
		Gfx.fillRoundRect(x + 3, y1 + 3, w - 6, h - 6, 4, 0x040505, alpha);
		Gfx.gradientRoundRect(x + 4, y1 + 4, w - 8, h - 8, 3, 0x223029, 0x0D1210, alpha);
		Gfx.hline(x + 8, y1 + 4, w - 16, 0xFFFFFF, (22 * alpha) >> 8);

		// The item sits on a lit plate at the left, with a brief burst of
		// rotating rays and sparks before it stills.
		Gfx.gradientH(x + 4, y1 + 4, 120, h - 8, Gfx.blend(accent, 0, 170), 0x0D1210, (alpha * 150) >> 8);
		float mx = x + 38.5f;
		float my = y1 + h / 2f;
		float mr = 24f;
		if (burst > 0f) {
			double spin = age / 900.0;
			for (int i = 0; i < 12; i++) {
				double ang = i * Math.PI / 6.0 + spin;
				float r0 = mr + 1f, r1 = mr + 6f + (1f - burst) * 10f + (i % 2) * 4;
				Gfx.line(mx + (float) Math.cos(ang) * r0, my + (float) Math.sin(ang) * r0,
						mx + (float) Math.cos(ang) * r1, my + (float) Math.sin(ang) * r1, 1.2f,
						i % 2 == 0 ? 0xF2D98E : Theme.EMERALD_LIGHT, (int) (alpha * burst * 0.7f));
			}
		}
		float ringT = Math.min(1f, age / 700f);
		if (ringT < 1f) Gfx.ring(mx, my, mr + 2f + 18f * ringT, 1.6f, accent, (int) (alpha * (1f - ringT) * 0.90f));
		// Layered circular frame around the item.
		Gfx.fillCircle(mx, my, mr + 3f, 0x040505, alpha);
		Gfx.fillCircle(mx, my, mr + 2f, 0x7D6127, alpha);
		Gfx.ring(mx, my, mr + 2f, 1.2f, 0xC8A24A, alpha);
		Gfx.fillCircle(mx, my, mr - 1f, 0x040505, alpha);
		// Concentric discs run from radius 22 down in steps of 2. Each is drawn slightly higher
		// than the last with mix weight i / mr, building a shaded dome under the icon.
		for (int i = (int) mr - 2; i > 0; i -= 2) {
			Gfx.fillCircle(mx, my - (mr - 2 - i) * 0.25f, i,
					Gfx.mix(Gfx.mix(0x3A4D42, accent, 0.18f), 0x0D1210, i / mr), alpha);
		}
		float glowPulse = (float) Math.sin(age / 160.0) * 0.5f + 0.5f;
		Gfx.ring(mx, my, mr - 2f, 1f, accent, (int) (alpha * (0.45f + 0.35f * glowPulse)));
		// The icon scale starts at 0.82, rises by the eased amount plus a sine bump of up to 0.06,
		// and is exactly 1 from 380 ms on. At 190 ms it is 0.82 + 0.875*0.18 + 0.06 = 1.0375.
		float pop = age < 380 ? 0.82f + ease(age / 380f) * 0.18f
				+ (float) Math.sin(Math.min(1f, age / 380f) * Math.PI) * 0.06f : 1f;
		Icons.drawLarge(n.item, Math.round(mx), Math.round(my), Math.round(40f * pop), Icons.Style.NORMAL, alpha);
		if (age < 1400) {
			float t = age / 1400f;
			for (int i = 0; i < 9; i++) {
				double ang = i * (2 * Math.PI / 9.0) + 0.4;
				float d = mr + 4f + t * (16f + (i % 3) * 6f);
				float sx = mx + (float) Math.cos(ang) * d, sy = my + (float) Math.sin(ang) * d * 0.8f;
				float s = (1f - t) * 1.8f + 0.4f;
				Gfx.diamond(sx, sy, s, s * 1.6f, i % 2 == 0 ? 0xF2D98E : Theme.EMERALD_LIGHT, (int) (alpha * (1f - t)));
			}
		}

		// ── Text: title, then the item name in gold ──
		int tx = x + 74, tw = w - 74 - 12;
		String title = complete ? "COLLECTION COMPLETE!" : "NEW COLLECTION LOG ITEM";
		Text.draw(Text.small, title, tx, y1 + 9, complete ? 0xF2D98E : Theme.EMERALD_LIGHT, 0, alpha);
		Text.draw(Text.bold, Text.fit(Text.bold, n.itemName, tw), tx, y1 + 23, 0xF2D98E, 0, alpha);

		// Progress line: entry name · x/y, with a thin gauge beneath. The
		// label yields whatever width the fraction leaves.
		String frac = n.obtained + " / " + n.total;
		// The fraction is right-aligned in the text column, and the entry name is fitted to the
		// width that remains minus an 8 px gap.
		int fw = Text.width(Text.small, frac);
		Text.draw(Text.small, Text.fit(Text.small, n.entryName, tw - fw - 8), tx, y1 + 40, 0xA39D88, 0, alpha);
		Text.draw(Text.small, frac, tx + tw - fw, y1 + 40, complete ? 0xF2D98E : 0xECE4CF, 0, alpha);
		int by = y1 + 54, bw = tw;
		Gfx.fillRoundRect(tx, by, bw, 6, 3, 0x040505, alpha);
		Gfx.fillRoundRect(tx + 1, by + 1, bw - 2, 4, 2, 0x090C0B, alpha);
		// The gauge moves from the count before this item to the count after it, starting at 250
		// ms and running for 700 ms. With 3 of 10 it goes from 0.3 to 0.4 and reaches 0.3875 at
		// 600 ms. A total of 0 keeps it empty.
		float before = n.total == 0 ? 0f : Math.max(0, n.obtained - 1) / (float) n.total;
		float after = n.total == 0 ? 0f : n.obtained / (float) n.total;
		float fill = before + (after - before) * ease((age - 250f) / 700f);
		int fwid = Math.round((bw - 2) * fill);
		if (fwid > 0) {
			Gfx.gradientRoundRect(tx + 1, by + 1, fwid, 4, 2, complete ? 0xF2D98E : Theme.EMERALD_LIGHT,
					complete ? 0x7D6127 : Theme.EMERALD_DARK, alpha);
		}

		// One sweep of light across the line.
		if (age > 250 && age < 1250) {
			float t = (age - 250) / 1000f;
			// The 28-column sweep travels from 40 px left of the banner to 40 px past its right
			// edge over one second. It is drawn inside a clip of the inner face so it stays off
			// the frame.
			int sx = x + Math.round((w + 80) * t - 40);
			Gfx.pushClip(x + 4, y1 + 4, w - 8, h - 8);
			for (int i = 0; i < 28; i++) {
				int xx = sx + i;
				int al = (int) (alpha * 0.16f * Math.sin(i / 27.0 * Math.PI));
				Gfx.line(xx, y1 + h, xx + 18, y1, 1f, 0xFFFFFF, al);
			}
			Gfx.popClip();
		}
		Icons.gem(x + 1.5f, y1 + 1.5f, 2.6f, 0xF2D98E, alpha);
		Icons.gem(x + w - 1.5f, y1 + 1.5f, 2.6f, 0xF2D98E, alpha);
		Icons.gem(x + 1.5f, y1 + h - 1.5f, 2.6f, 0xF2D98E, alpha);
		Icons.gem(x + w - 1.5f, y1 + h - 1.5f, 2.6f, 0xF2D98E, alpha);
		Icons.gem(cx, y1 + 1, 4f, accent, alpha);
	}
}
