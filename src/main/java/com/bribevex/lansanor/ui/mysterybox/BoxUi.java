package com.bribevex.lansanor.ui.mysterybox;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.graphics.RSFont;

import java.util.List;

/**
 * Visual primitives for the mystery box UI: the raised medallion button,
 * letter-spaced titling, recessed cards/slots with rarity rings, and the seamless odds bar.
 * Package-private - internal to the mystery box UI.
 */
final class BoxUi
{
	/**
	 * Static helpers only; never instantiated.
	 */
	private BoxUi()
	{
	}

	/** Raised circular button: shadow, gold rim, dark bezel, an inner accent-lit disc and a thin accent ring. */
	static void medallion(float cx, float cy, int r, int accent, float accentTint)
	{
		// Six rings offset 2px down, widening outward while alpha falls from 50 to 10, so the
		// shadow fades away from the plate.
		for (int i = 0; i < 6; i++)
		{
			Gfx.ring(cx, cy + 2, r + 4 + i, 1f, 0, 50 - i * 8); // plate shadow
		}
		Gfx.fillCircle(cx, cy, r + 3, 0x040505, 256); // outer dark rim
		Gfx.fillCircle(cx, cy, r + 2, 0x7D6127, 256); // gold rim
		Gfx.ring(cx, cy, r + 2, 1.2f, 0xC8A24A, 256);
		Gfx.fillCircle(cx, cy, r - 1, 0x040505, 256); // dark recess interior
		int hi = Gfx.mix(0x3A4D42, accent, accentTint);
		// Discs shrink 2px at a time, and each centre rises a quarter pixel per pixel of radius
		// lost, so the smallest discs sit highest. With r = 20, the 18px disc is centred and the
		// 2px disc is 4px up.
		for (int rr = r - 2; rr > 0; rr -= 2) // solid accent fill, a gentle top-light for dome read
		{
			Gfx.fillCircle(cx, cy - (r - 2 - rr) * 0.25f, rr, Gfx.mix(hi, 0x0D1210, rr / (float) r), 256);
		}
		Gfx.ring(cx, cy, r - 2, 1.2f, accent, 210); // accent rim
		Gfx.ring(cx, cy, r - 4, 1.0f, Gfx.blend(accent, 0, 140), 140); // quiet inner ring
	}

	/** Centered, letter-spaced text - gives runescape-font titles some breathing room. */
	static void spaced(RSFont f, String s, int cx, int y, int color, int shadow, int alpha, int spacing)
	{
		int total = 0;
		for (int i = 0; i < s.length(); i++)
		{
			// Spacing is added only between glyphs, not after the last one, so the run centres on
			// its letters. With "AB", 6px glyphs and spacing 2, the total is 14 and drawing starts
			// at cx - 7.
			total += Text.width(f, String.valueOf(s.charAt(i))) + (i < s.length() - 1 ? spacing : 0);
		}
		// Integer halving shifts odd widths half a pixel left.
		int x = cx - total / 2;
		for (int i = 0; i < s.length(); i++)
		{
			String c = String.valueOf(s.charAt(i));
			Text.draw(f, c, x, y, color, shadow, alpha);
			x += Text.width(f, c) + spacing;
		}
	}

	static void label(String s, int x, int y)
	{
		Text.draw(Text.small, s, x, y, 0x6E6B5D, -1);
	}

	/** Inset recessed card on the computer-UI palette, with a bevel and an optional accent top streak. */
	static void card(Rect r, int accent, int accentAlpha)
	{
		Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x070908, 256);
		Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
			Theme.CARD_TOP, Gfx.shade(Theme.CARD, -6), 256);
		Gfx.hline(r.x + 3, r.y + 1, r.w - 6, 0xFFFFFF, 16);
		Gfx.roundRect(r.x, r.y, r.w, r.h, 4, Theme.CARD_EDGE_LIGHT, 200);
		if (accentAlpha > 0)
		{
			Gfx.hlineFade(r.x + 2, r.y, r.w - 4, accent, accentAlpha);
		}
	}

	/** A contents/pool slot: recessed tray, a large rarity-tinted glow behind the item, a coloured
	 *  rarity ring that brightens on hover. */
	static void itemSlot(UiContext ctx, Rect r, int itemId, int rarity, int icon, float hover)
	{
		int c = Fx.colour(rarity);
		Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x070A09, 235);
		float cx = r.cx(), cy = r.cy();
		float gr = r.w * 0.55f;
		Fx.softGlow(cx, cy, gr, c, Fx.special(rarity) ? 70 : 34); // rarity glow radiates from the item
		// Bright coloured ring: present at rest (it IS the rarity signifier), flares on hover
		Gfx.roundRect(r.x, r.y, r.w, r.h, 4, c, (int) ((rarity == 0 ? 90f : 170f) + (rarity == 0 ? 80f : 60f) * hover));
		Gfx.hline(r.x + 3, r.bottom() - 2, r.w - 6, c, rarity == 0 ? 70 : 150); // rarity base line
		Icons.drawItemFit(itemId, r.cx(), r.cy(), icon, Icons.Style.NORMAL, 256);
	}

	/**
	 * The odds strip as one seamless bar: tiers drawn common -> jackpot in their share
	 * of total weight, colour-coded so rarer tiers read at a glance. Optional
	 * legend below. Returns the height consumed.
	 */
	static int oddsBar(Rect r, List<MysteryBoxData.Tier> tiers, boolean legend)
	{
		// Summed as long so many large ppm weights cannot overflow an int.
		long total = 0;
		for (MysteryBoxData.Tier t : tiers)
		{
			total += t.ppm;
		}
		int h = 10;
		Gfx.fillRoundRect(r.x, r.y, r.w, h, 5, 0x040505, 256); // recessed track
		Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, h - 2, 4, 0x090C0B, 256);
		// An empty tier list or all-zero weights draws only the empty track and trim.
		if (total > 0)
		{
			int inner = r.w - 2, x = r.x + 1, used = 0;
			// Only rarities 0-4 are drawn. The last-segment stretch applies only when every tier
			// is in that range.
			for (int rarity = 0; rarity < 5; rarity++) // common -> jackpot, last segment absorbs rounding
			{
				for (MysteryBoxData.Tier t : tiers)
				{
					if (t.rarity != rarity)
					{
						continue;
					}
					used++;
					// Every tier gets at least 2px so tiny odds stay visible. With inner 198 and
					// 1000 of 1,000,000 ppm, 0.198px becomes 2.
					int w = (int) Math.max(2, Math.round(inner * (double) t.ppm / total));
					if (used == tiers.size())
					{
						// The final segment takes whatever is left, so rounding never leaves a gap
						// or spills past the track.
						w = (r.x + 1 + inner) - x;
					}
					// The 2px minimums can run out the track early; later segments clamp to the
					// remaining width and are skipped at zero.
					w = Math.min(w, (r.x + 1 + inner) - x);
					if (w <= 0)
					{
						continue;
					}
					int cc = Fx.colour(rarity);
					// Vertical segment gradient: lit top, deeper bottom
					Gfx.gradientV(x, r.y + 1, w, h - 2, Gfx.mix(cc, 0xFFFFFF, 0.25f), Gfx.blend(cc, 0, 80), 256);
					// No divider on the track's left edge.
					if (x > r.x + 1)
					{
						Gfx.vline(x, r.y + 1, h - 2, 0, 140); // segment divider
					}
					x += w;
				}
			}
			Gfx.hline(r.x + 3, r.y + 1, r.w - 6, 0xFFFFFF, 40); // glaze sheen on the bar
		}
		Gfx.roundRect(r.x, r.y, r.w, h, 5, 0x3E3013, 220); // brushed-metal trim
		if (!legend)
		{
			return h;
		}
		int lx = r.x, ly = r.y + h + 5, lines = 1;
		// The legend lists the rarest tier first.
		for (int rarity = 4; rarity >= 0; rarity--)
		{
			for (MysteryBoxData.Tier t : tiers)
			{
				if (t.rarity != rarity)
				{
					continue;
				}
				String s = Fx.label(rarity) + " " + t.chance;
				int w = Text.width(Text.small, s) + 14;
				// Wraps only when not already at the line start, so an entry wider than the rect
				// sits alone on its line.
				if (lx + w > r.right() && lx > r.x)
				{
					lx = r.x;
					ly += 13;
					lines++;
				}
				Gfx.fillCircle(lx + 3.5f, ly + 6f, 3f, Fx.colour(rarity), 256);
				Gfx.ring(lx + 3.5f, ly + 6f, 3.5f, 1f, 0, 160);
				Text.draw(Text.small, s, lx + 10, ly, Gfx.mix(Fx.colour(rarity), 0xECE4CF, 0.45f), 0);
				lx += w + 4;
			}
		}
		// 10px bar, 5px gap, then 13px per legend line. Two lines give 41.
		return h + 5 + lines * 13;
	}

	/** An item's name: the box's own name for the item, the game definition only as a fallback. */
	static String itemName(MysteryBoxData.Box box, int itemId)
	{
		String name = box == null ? null : box.nameOf(itemId);
		if (name != null)
		{
			return name;
		}
		// A failing lookup falls back to "Item" instead of breaking the frame.
		try
		{
			ItemDefinition def = ItemDefinition.lookup(itemId);
			return def != null && def.name != null ? def.name : "Item";
		}
		catch (RuntimeException ex)
		{
			return "Item";
		}
	}
}
