/*
 * Lays out item cells in as many columns as fit the view, centres the grid, and draws only the
 * rows the ScrollArea reports visible. Each cell gets an animated hover lift, a border tinted
 * toward gold, its icon, a shortened stack amount, a highlight glow and a tooltip. Cells supplies
 * the data per index, and all drawing runs between scroll.begin and scroll.end.
 */
package com.bribevex.lansanor.ui;

/**
 * An item-slot grid clipped to its own rect (via ScrollArea) with virtualized rows and a
 * per-slot hover lift.
 */
public final class ItemGrid {
	/** Cell size in px. */
	public int slot = Theme.SLOT;
	public int gap = 4;

	public interface Cells {
		int count();

		int itemId(int index);

		/** Stack amount; drawn small top-left when above 1. */
		int amount(int index);

		boolean highlighted(int index);

		Icons.Style style(int index);

		String tooltip(int index);
	}

	private final long key;
	private final ScrollArea scroll;

	public ItemGrid(long key) {
		this.key = key;
		scroll = new ScrollArea(key ^ 0x6e1dL);
	}

	public ScrollArea scroll() {
		return scroll;
	}

	/** Renders into {@code view}; returns the index clicked this frame, or -1. */
	public int render(UiContext ctx, Rect view, Cells cells) {
		int n = cells.count();
		int usable = view.w - ScrollArea.gutter() - 4;
		// Adding one gap to usable accounts for the last column having no trailing gap, e.g.
		// usable 120, slot 36, gap 4 gives 124 / 40 = 3 columns; the max keeps one column in a
		// view narrower than a slot.
		int cols = Math.max(1, (usable + gap) / (slot + gap));
		// Ceiling division, so a partly filled last row still counts.
		int rows = (n + cols - 1) / cols;
		int gridW = cols * slot + (cols - 1) * gap;
		int left = view.x + 2 + (usable - gridW) / 2;
		int content = rows * (slot + gap) + 4;
		int top = scroll.begin(ctx, view, content);
		int clicked = -1;
		int pulse = (int) (80 + 120 * ctx.pulse());
		for (int i = 0; i < n; i++) {
			int r = i / cols, c = i % cols;
			int cy = 4 + r * (slot + gap);
			if (!scroll.visible(cy, slot)) {
				continue;
			}
			Rect s = new Rect(left + c * (slot + gap), view.y + cy - top, slot, slot);
			// Also requiring the mouse inside the view stops cells clipped by scrolling from
			// reacting.
			boolean hot = ctx.hover(s) && view.contains(ctx.mouseX, ctx.mouseY);
			// Mixing the grid key with the index gives each cell its own lift animation.
			float a = ctx.anim(key * 1000003L + i, hot);
			int lift = Math.round(a);
			Rect d = s.offset(0, -lift);
			Gfx.fillRoundRect(d.x, d.y, d.w, d.h, 3, 0x040505, 256);
			Gfx.gradientRoundRect(d.x + 1, d.y + 1, d.w - 2, d.h - 2, 2, 0x111613, 0x0A0D0C, 256);
			Gfx.innerShadow(d.x + 1, d.y + 1, d.w - 2, d.h - 2, 40);
			Gfx.roundRect(d.x + 1, d.y + 1, d.w - 2, d.h - 2, 2, Gfx.mix(Theme.WELL_EDGE, 0xC8A24A, a), 256);
			Icons.Style style = cells.style(i);
			Icons.drawItem(cells.itemId(i), d.cx() - 16, d.cy() - 16, style, style == Icons.Style.NORMAL ? 256 : 210);
			int amount = cells.amount(i);
			if (amount > 1 && style == Icons.Style.NORMAL) {
				Text.draw(Text.small, shortAmount(amount), d.x + 3, d.y + 2, 0xFFFF00, 0);
			}
			if (cells.highlighted(i)) {
				Gfx.glow(d.x, d.y, d.w, d.h, 3, Theme.EMERALD, pulse, 4);
				Gfx.roundRect(d.x, d.y, d.w, d.h, 3, Theme.EMERALD_LIGHT, 256);
			}
			if (hot) {
				ctx.tooltip(s, key * 1000003L + i, cells.tooltip(i));
				if (ctx.clicked(s)) {
					clicked = i;
				}
			}
		}
		scroll.end(ctx);
		return clicked;
	}

	public static String shortAmount(int amount) {
		// Division truncates: 12,345,678 gives "12M", 150,000 gives "150K", 99,999 stays whole.
		if (amount >= 10_000_000) {
			return (amount / 1_000_000) + "M";
		}
		if (amount >= 100_000) {
			return (amount / 1000) + "K";
		}
		return Integer.toString(amount);
	}
}
