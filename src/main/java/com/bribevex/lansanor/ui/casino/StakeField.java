package com.bribevex.lansanor.ui.casino;

import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;

// A text field for stake amounts: digits, commas, one decimal point and a
// single k/m/b suffix.
final class StakeField
{
	/**
	 * This is the animation key for this field's hover and focus blend in ctx.anim.
	 */
	private final long key;

	StakeField(long key)
	{
		this.key = key;
	}

	/**
	 * The text is never null, because set() maps null to the empty string.
	 */
	private String text = "";
	private boolean focused;

	String text() { return text; }
	void set(String t) { text = t == null ? "" : t; }
	/**
	 * An empty field gives -1 without being parsed.
	 */
	long value() { return text.isEmpty() ? -1 : CasinoData.parseStake(text); }
	boolean focused() { return focused; }
	void setFocused(boolean f) { focused = f; }

	/** Keys are filtered, not rejected after the fact: a character that does not fit does nothing. */
	boolean key(int k)
	{
		// The method returns true when the key is consumed. An unfocused field returns false, so
		// the key goes elsewhere.
		if (!focused)
		{
			return false;
		}
		// Code 8 is backspace. It is handled before the length cap, so a full field can still
		// shrink.
		if (k == 8)
		{
			if (!text.isEmpty())
			{
				text = text.substring(0, text.length() - 1);
			}
			return true;
		}
		// Lower-casing lets K, M and B be accepted as suffixes too.
		char c = Character.toLowerCase((char) k);
		if (text.length() >= 12)
		{
			return true; // eat it: the field has focus, the key does not type into the panel
		}
		// A suffix always stays last. With "1.5k", a further "0" is ignored until backspace
		// removes the "k".
		boolean hasSuffix = !text.isEmpty() && ("kmb".indexOf(text.charAt(text.length() - 1)) >= 0);
		if (hasSuffix)
		{
			return true;
		}
		// Commas have no limit on count or position. Only the decimal point is limited to one.
		if ((c >= '0' && c <= '9') || c == ',')
		{
			text += c;
		}
		else if (c == '.' && text.indexOf('.') < 0)
		{
			text += c;
		}
		else if ((c == 'k' || c == 'm' || c == 'b') && !text.isEmpty())
		{
			// A suffix needs at least one character before it, so the field can never start with
			// "k".
			text += c;
		}
		return true;
	}

	boolean render(UiContext ctx, Rect r, String placeholder, boolean selected)
	{
		boolean hot = ctx.hover(r);
		float h = ctx.anim(key, hot || focused);

		// Sunken well.
		Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 263429, 256);
		Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, 592907, 256);
		Gfx.innerShadow(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 50);

		// Selected fields get the accent edge; otherwise hover blends the edge
		// toward gold, and focus adds a glow.
		int edge = selected ? 13148746 : Gfx.mix(Theme.WELL_EDGE, 8216871, h);
		Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, edge, 256);
		if (focused)
		{
			Gfx.glow(r.x, r.y, r.w, r.h, 4, 13148746, 34, 3);
		}

		// The caret is a blinking line after the text.
		int ty = Text.centerY(Text.regular, r.y, r.h);
		if (text.isEmpty())
		{
			Text.draw(Text.regular, Text.fit(Text.regular, placeholder, r.w - 12), r.x + 7, ty, 7236445, -1);
			if (focused && ctx.blink())
			{
				Gfx.vline(r.x + 7, r.y + 5, r.h - 10, 15915406, 220);
			}
		}
		else
		{
			String shown = text;
			// Leading characters are dropped until the text fits, keeping at least one, so the end
			// of the text and the caret stay visible.
			while (shown.length() > 1 && Text.width(Text.regular, shown) > r.w - 14)
			{
				shown = shown.substring(1);
			}
			// Red when the text does not parse to a positive stake.
			boolean ok = value() > 0L;
			Text.draw(Text.regular, shown, r.x + 7, ty, ok ? 15525071 : 16736087, 0);
			if (focused && ctx.blink())
			{
				int cx = r.x + 7 + Text.width(Text.regular, shown);
				Gfx.vline(cx + 1, r.y + 5, r.h - 10, 15915406, 220);
			}
		}

		// A click only gives focus. This method never clears focus, which changes only through
		// setFocused.
		if (ctx.takeClick(r) != null)
		{
			focused = true;
			return true;
		}
		return false;
	}
}
