/*
 * Draws a modal popup over a panel summarising one batch of opened boxes, and each frame reports
 * whether the player asked to open more or to finish. Once show has stored a summary, render lays
 * out a header, then either a scrolling list of reward rows drawn by renderLine or, when one box
 * gave one reward, a medallion reveal drawn by renderSingle, then a footer note and two buttons.
 * The quick field doubles as the open flag: show sets it, close clears it, and render returns NONE
 * while it is null. The againCount and againAll fields, not written here, feed moreCount, which
 * sizes the open-more button.
 */
package com.bribevex.lansanor.ui.mysterybox;

import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.ScrollArea;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.Widgets;

/** The modal result of opening boxes: a scrollable, aggregated summary of the rewards,
 *  or a single reveal when exactly one box gave one reward. Shown over a fading backdrop. */
final class QuickResultsPopup
{
	/**
	 * NONE when nothing was chosen this frame, MORE for the open-more button, DONE for the Done
	 * button or a click outside the box.
	 */
	enum Action { NONE, MORE, DONE }

	/** Widget id bases for this popup's scroll area, buttons and rows. */
	private static final long KEY = 0x30000000000L;
	/**
	 * Button and row ids OR their own high bits onto KEY, apart from the scroll area's bits, so
	 * button ids (|1, |2) and per-row animation ids (|index) stay distinct.
	 */
	private static final long KEY_BUTTON = KEY | 0x700000000L;
	private static final long KEY_ROW = KEY | 0x800000000L;

	MysteryBoxData.Quick quick;
	/** "Open another N" count the panel reads back. */
	int againCount = 1;
	/** "Open all remaining" was chosen (capped at 100 per batch). */
	boolean againAll;
	private final ScrollArea scroll = new ScrollArea(KEY | 0x900000000L);
	/**
	 * Time of show, the zero point for the fade-in and for the single reveal's effect timings.
	 */
	private long openedAt;

	void show(MysteryBoxData.Quick q, long now)
	{
		quick = q;
		openedAt = now;
		scroll.reset();
	}

	boolean isOpen() { return quick != null; }

	void close() { quick = null; }

	/** Draw the popup centred in {@code panel}. Consumes every click: the backdrop is modal. */
	Action render(UiContext ctx, Rect panel, boolean busy)
	{
		if (quick == null) return Action.NONE;
		// The argument is the fraction of a 180 ms fade-in, e.g. 90 ms after show gives 0.5 before
		// smoothing; t then scales every alpha and the slide-in.
		float t = Fx.smooth((ctx.now - openedAt) / 180f);

		Gfx.fillRect(panel.x + 2, panel.y + 2, panel.w - 4, panel.h - 4,
			0x000000, (int) (150 * t));

		// A single result gets the full reveal instead of a list.
		boolean single = quick.opened == 1 && quick.lines.size() == 1;
		int w = Math.min(single ? 330 : 440, panel.w - 36);
		// The list height grows by 37 px per line, counting at most 6: 3 lines give 104+111+72 =
		// 287, 10 lines give 104+222+72 = 398, then the panel height limits it.
		int h = Math.min(single ? 252 : 104 + Math.min(quick.lines.size(), 6) * 37 + 6 + 66,
			panel.h - 30);
		int x = panel.cx() - w / 2;
		// The box starts 10 px low and slides up as t reaches 1.
		int y = panel.cy() - h / 2 + Math.round((1f - t) * 10);
		Rect box = new Rect(x, y, w, h);
		int best = quick.best;
		int col = Fx.colour(best);

		// Nine rings, 2 px lower than the box, with alpha falling outward from 90*t (i=1) to 10*t
		// (i=9), make a soft shadow.
		for (int i = 1; i <= 9; i++)
			Gfx.roundRect(x - i, y - i + 2, w + i * 2, h + i * 2, i + 4, 0x000000,
				(int) ((1f - i / 10f) * 100 * t));
		if (Fx.special(best))
			Gfx.glow(x, y, w, h, 6, col, (int) ((70 + 40 * ctx.pulse()) * t), 6);
		Gfx.fillRoundRect(x, y, w, h, 6, 0x040505, 256);
		Gfx.gradientRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 0x1D2622, 0x0B0F0D, 256);
		Widgets.border(box);

		Rect head = new Rect(x + 6, y + 6, w - 12, single ? 40 : 58);
		Gfx.gradientV(head.x, head.y, head.w, head.h,
			Gfx.blend(col, 0x000000, Fx.special(best) ? 175 : 215), 0x121815, 220);
		Gfx.hlineFade(head.x, head.bottom(), head.w,
			Fx.special(best) ? col : 0xC8A24A, 220);
		if (Fx.special(best))
			Fx.ambientSparkles(head, best + 41, ctx.now,
				Fx.huge(best) ? 8 : 4, Fx.light(best), t);

		String title = single ? "You opened a " + quick.boxName
			: "Opened " + quick.opened + " x " + quick.boxName;
		Icons.gem(head.x + 12, head.y + 15, 5f, Theme.EMERALD, 256);
		Text.draw(Text.bold, Text.fit(Text.bold, title, head.w - 34),
			head.x + 24, head.y + 8, 0xF2D98E, 0);

		Action action = Action.NONE;
		if (!single)
		{
			int cx = head.x + 24;
			int cy = head.y + 30;
			// Badges run from rarity 4 down to 0, skip zero counts, and stop at the first that
			// would pass the header's right edge, so lower rarities are the ones left out.
			for (int r = 4; r >= 0; r--)
			{
				if (quick.perRarity[r] == 0) continue;
				String s = quick.perRarity[r] + " " + Fx.label(r);
				if (cx + Widgets.badgeWidth(s, false) > head.right() - 6) break;
				cx += Widgets.badge(cx, cy, s, Fx.colour(r), null) + 5;
			}

			// Scrollable results list.
			Rect well = new Rect(x + 10, head.bottom() + 10, w - 20,
				h - (head.bottom() + 10 - y) - 62);
			Widgets.well(well);
			Rect view = well.inset(3);
			int rowH = 34, gap = 3;
			// Rows plus the gaps between them, e.g. 5 lines give 5*37-3 = 182 px.
			int contentH = quick.lines.size() * (rowH + gap) - gap;
			int top = scroll.begin(ctx, view, contentH);
			// Rows give up width to the scrollbar gutter only when the content is taller than the
			// view.
			int rw = view.w - (contentH > view.h ? ScrollArea.gutter() : 0);
			for (int i = 0; i < quick.lines.size(); i++)
			{
				int ry = i * (rowH + gap);
				// Row positions are in content space; rows outside the view are skipped and the
				// rest are drawn shifted up by the scroll offset.
				if (!scroll.visible(ry, rowH)) continue;
				renderLine(ctx, new Rect(view.x, view.y + ry - top, rw, rowH), view,
					quick.lines.get(i), i);
			}
			scroll.end(ctx);
		}
		else
		{
			// The single branch guarantees lines holds exactly one entry.
			renderSingle(ctx, new Rect(x + 10, head.bottom() + 6, w - 20,
				h - (head.bottom() + 6 - y) - 50), quick.lines.get(0), t);
		}

		// Footer line: inventory note, then the two buttons.
		int footY = y + h - 60;
		String note; int noteCol = 0xA39D88;
		// Notes are ranked: a dropped reward beats banked rewards, which beat a short count, which
		// beats the plain message.
		if (quick.dropped > 0)
		{
			note = "Inventory and bank full - a reward was dropped under you. Opening stopped.";
			noteCol = 0xE2443A;
		}
		else if (quick.sentToBank > 0)
		{
			note = (quick.sentToBank == 1 ? "1 reward" : quick.sentToBank + " rewards")
				+ " went to your bank (inventory full).";
			noteCol = 0xF2D98E;
		}
		else if (quick.opened < quick.requested)
		{
			note = "Opened " + quick.opened + " of " + quick.requested + " - that was all you had.";
		}
		else
		{
			note = quick.opened == 1 ? "Added to your inventory." : "All rewards are in your inventory.";
		}
		Text.center(Text.small, Text.fit(Text.small, note, w - 24), box.cx(), footY + 4, noteCol, 0);

		// Two buttons with 12 px margins and a 12 px gap fill the width: 12+bw+12+bw+12 = w.
		int bw = (w - 36) / 2;
		Rect more = new Rect(x + 12, y + h - 12 - 30, bw, 30);
		Rect done = new Rect(x + w - 12 - bw, more.y, bw, 30);
		int n = moreCount();
		String moreLabel = busy ? "Opening..."
			: n <= 0 ? "No boxes left" : (n == 1 ? "Open another" : "Open " + n + " more");
		// Done is only queried when More did not fire, so one frame yields at most one action;
		// with n at 0 or while busy, More is disabled.
		if (Widgets.button(ctx, more, KEY_BUTTON | 1, moreLabel, Widgets.ButtonStyle.PRIMARY, n > 0 && !busy))
			action = Action.MORE;
		else if (Widgets.button(ctx, done, KEY_BUTTON | 2, "Done",
			Widgets.ButtonStyle.SECONDARY, true))
			action = Action.DONE;

		// A click anywhere outside the box closes it.
		UiContext.Click outside = ctx.takeClick(panel);
		// An outside click counts only when no button fired this frame.
		if (action == Action.NONE && outside != null && !box.contains(outside.x, outside.y))
			action = Action.DONE;
		// Taking the remaining clicks keeps anything under the backdrop from reacting.
		ctx.swallowAllClicks();
		return action;
	}

	/** Opening exactly one box deserves the reveal: a large item on a medallion with its
	 *  rarity and name below. */
	private void renderSingle(UiContext ctx, Rect r, MysteryBoxData.Line l, float t)
	{
		int col = Fx.colour(l.rarity);
		boolean special = Fx.special(l.rarity);
		boolean huge = Fx.huge(l.rarity);
		// The medallion centre sits 46 px below the top of the content area, radius 36.
		float mcx = r.cx(), mcy = r.y + 46;
		int mr = 36;
		long since = ctx.now - openedAt;

		// Rays and glow are clipped to the content area plus 4 px above it.
		Gfx.pushClip(r.x, r.y - 4, r.w, r.h + 4);
		if (special)
		{
			Fx.rays(mcx, mcy, mr + 4, mr + (huge ? 80 : 56),
				huge ? 16 : 12, ctx.now / 2800.0, col, (int) ((huge ? 150 : 95) * t));
		}
		Fx.softGlow(mcx, mcy, mr * 2f, col, (int) ((special ? 110 : 50) * t));
		Gfx.popClip();

		BoxUi.medallion(mcx, mcy, mr, col, special ? .35f : .15f);
		Icons.drawLarge(l.itemId, Math.round(mcx), Math.round(mcy), 58, Icons.Style.NORMAL, 256);
		if (special)
			Fx.ambientSparkles(new Rect((int) mcx - mr - 10, (int) mcy - mr - 10,
				mr * 2 + 20, mr * 2 + 20), l.rarity + 61, ctx.now, huge ? 7 : 4,
				Fx.light(l.rarity), t);
		if (huge)
		{
			// The shockwave starts 120 ms and the burst 150 ms after show; the burst throws 40
			// particles for rarity 4, otherwise 28.
			Fx.shockwave(mcx, mcy, since - 120, 700, 80f, col);
			Fx.burst(mcx, mcy, since - 150, 1100, l.rarity == 4 ? 40 : 28, 120f, Fx.light(l.rarity), 17);
		}

		// Under the medallion, the rarity label goes 12 px down, the name 14 px below it and the
		// amount 16 px below that, the amount only when above 1.
		int y = (int) mcy + mr + 12;
		BoxUi.spaced(Text.small, Fx.label(l.rarity).toUpperCase(), r.cx(), y, col, 0, 256, 2);
		y += 14;
		Text.center(Text.bold, Text.fit(Text.bold, l.name, r.w - 10), r.cx(), y,
			special ? Fx.light(l.rarity) : 0xF2D98E, 0);
		y += 16;
		if (l.amount > 1)
			Text.center(Text.regular, "x " + MysteryBoxData.commas(l.amount), r.cx(), y,
				0xF2D98E, 0);
	}

	private void renderLine(UiContext ctx, Rect row, Rect view, MysteryBoxData.Line l, int i)
	{
		// Hover needs the mouse inside the view too, so a row scrolled partly out of the view does
		// not light up.
		boolean hot = view.contains(ctx.mouseX, ctx.mouseY) && ctx.hover(row);
		float a = ctx.anim(KEY_ROW | i, hot);
		int col = Fx.colour(l.rarity);
		boolean special = Fx.special(l.rarity);
		Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 4, 0x070908, 256);
		Gfx.gradientRoundRect(row.x + 1, row.y + 1, row.w - 2, row.h - 2, 3,
			Gfx.mix(Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, a), col, special ? .1f : .03f),
			Theme.CARD, 256);
		if (special)
			Gfx.gradientH(row.x + 1, row.y + 1, row.w / 2, row.h - 2,
				Gfx.blend(col, 0x000000, 190), Theme.CARD, 120);
		Gfx.hline(row.x + 3, row.y + 1, row.w - 6, 0xFFFFFF, 14);
		Gfx.fillRect(row.x + 1, row.y + 4, 3, row.h - 8, col, 240);
		Gfx.roundRect(row.x, row.y, row.w, row.h, 4,
			special ? Gfx.blend(col, 0x000000, 90) : Gfx.mix(Theme.CARD_EDGE_LIGHT, 0x7D6127, a), 220);

		Rect slot = new Rect(row.x + 8, row.y + 3, 28, 28);
		BoxUi.itemSlot(ctx, slot, l.itemId, l.rarity, slot.w - 4, a);

		int tx = slot.right() + 8;
		String amount = l.amount > 1 ? "x " + MysteryBoxData.commas(l.amount) : "";
		// The name is fitted into the space left after the wider of the amount and the rarity
		// label, with 18 px of margins.
		int aw = Math.max(Text.width(Text.bold, amount), Text.width(Text.small, Fx.label(l.rarity)));
		Text.draw(Text.regular, Text.fit(Text.regular, l.name, row.right() - aw - 18 - tx),
			tx, row.y + 4, special ? Fx.light(l.rarity) : 0xECE4CF, 0);
		Text.draw(Text.small, l.times == 1 ? "from 1 box" : "from " + l.times + " boxes",
			tx, row.y + 19, 0x6E6B5D, -1);
		if (!amount.isEmpty())
			Text.right(Text.bold, amount, row.right() - 8, row.y + 4, 0xF2D98E, 0);
		// With no amount the rarity label sits at mid-row (11 px), otherwise under the amount (19
		// px).
		Text.right(Text.small, Fx.label(l.rarity), row.right() - 8, row.y + (amount.isEmpty() ? 11 : 19),
			col, 0);
	}

	int moreCount()
	{
		if (quick == null) return 0;
		// E.g. 37 boxes left with againAll gives 37; 250 left gives 100; with no popup it is 0,
		// and 0 makes the button read "No boxes left".
		return Math.min(quick.boxesLeft, againAll ? 100 : againCount);
	}
}
