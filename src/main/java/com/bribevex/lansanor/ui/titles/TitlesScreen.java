/*
 * Shows a titles panel: a "wearing now" strip, a scrollable list of titles grouped by how they are
 * earned, a footer, and a right-click option menu. Each type-1 message is parsed by State.read
 * into a fresh snapshot that replaces the old one. render reads that snapshot every frame and
 * records hit rectangles, which rowRect and removeButtonRect hand out. It sends "wear" and
 * "remove" commands through the rate-limited send. Menu input is handled before the list is drawn,
 * and list input is switched off while the menu is open, so a click lands on either the menu or a
 * row but not both.
 */
package com.bribevex.lansanor.ui.titles;

import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.ScrollArea;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.UiScreen;
import com.bribevex.lansanor.ui.Widgets;

import java.util.ArrayList;
import java.util.List;

/** The titles browser: your current title, then every title grouped the way they are earned. */
public final class TitlesScreen extends UiScreen
{

	// --- state -----------------------------------------------------------------

	public static final class State
	{

		/**
		 * Bit 1 means the screen should be open; renderWorn tests bit 2 to add "(not from this
		 * list)".
		 */
		public int flags;

		public int owned;

		/**
		 * Echoed back with each "wear" command.
		 */
		public int revision;

		/**
		 * Packed 0xRRGGBB, built by rgb().
		 */
		public int wornRgb;

		public int wornRow;

		public String wornText = "";

		public String notice = "";

		public final List<String> groupNames = new ArrayList<String>();

		public final List<String> groupHow = new ArrayList<String>();

		public final List<Row> rows = new ArrayList<Row>();

		public boolean open()
		{
			return (flags & 1) != 0;
		}

		public boolean wearing()
		{
			return !wornText.isEmpty();
		}

		/**
		 * Fields are read in a fixed wire order, so reordering these calls breaks parsing. A row
		 * whose group is not below the group count aborts the whole message, so a bad snapshot
		 * never replaces the current one.
		 */
		public static State read(final LansanorUiReader in) throws LansanorUiReader.MalformedException
		{
			final State s = new State();
			s.revision = in.u16();
			s.flags = in.u8();
			s.wornRow = in.u16();
			s.wornText = in.str(32);
			s.wornRgb = rgb(in);
			s.owned = in.u16();
			final int groups = in.count8(12);
			for (int i = 0; i < groups; i++)
			{
				s.groupNames.add(in.str(24));
				s.groupHow.add(in.str(90));
			}
			final int rows = in.count16(250);
			for (int i = 0; i < rows; i++)
			{
				final Row r = new Row();
				// Index equals list position, which renderList relies on when it looks rows up
				// with s.rows.get(index).
				r.index = i;
				r.group = in.u8();
				r.flags = in.u8();
				r.text = in.str(32);
				r.rgb = rgb(in);
				r.note = in.str(90);
				if (r.group >= groups)
					throw new LansanorUiReader.MalformedException("row group " + r.group);
				s.rows.add(r);
			}
			s.notice = in.str(120);
			return s;
		}

		/**
		 * Reads one byte for red and a 16-bit value for green and blue; e.g. 0x12 then 0x3456
		 * gives 0x123456.
		 */
		private static int rgb(final LansanorUiReader in) throws LansanorUiReader.MalformedException
		{
			final int hi = in.u8();
			return (hi << 16) | in.u16();
		}

	}

	public static final class Row
	{

		public int flags;

		public int group;

		/** Position in the row list; this is what gets sent when the title is worn. */
		public int index;

		public int rgb;

		public String text = "";

		public String note = "";

		public boolean owned()
		{
			// Bit 1 marks an earned title; bit 2 (worn) is tested separately.
			return (flags & 1) != 0;
		}

		public boolean worn()
		{
			return (flags & 2) != 0;
		}

	}

	// --- geometry & logic --------------------------------------------------------

	static int readable(final int rgb)
	{
		final int r = (rgb >> 16) & 0xFF;
		final int g = (rgb >> 8) & 0xFF;
		final int b = rgb & 0xFF;
		final int lum = (r * 299 + g * 587 + b * 114) / 1000;
		return lum >= 90 ? rgb : Gfx.mix(rgb, 0xFFFFFF, (90 - lum) / 150f + .25f);
	}

	/** Greyed-out colour for a title that has not been earned yet. */
	private static int locked(final int rgb)
	{
		// Greys the readable version first, then blends it half-and-half with the muted text
		// colour.
		return Gfx.mix(Gfx.grey(readable(rgb)), 0x6E6B5D, .5f);
	}

	/**
	 * Pixel heights of the flat list items and menu parts; renderList and menuRect add these up
	 * for layout.
	 */
	private static final int ROW_H = 26;

	private static final int HEADER_H = 30;

	private static final int DIVIDER_H = 26;

	private static final int MENU_ITEM_H = 18;

	private static final int MENU_HEAD_H = 19;

	/**
	 * Menu option codes returned by menuOptions and dispatched by choose.
	 */
	private static final int OPT_WEAR = 1;

	private static final int OPT_REMOVE = 2;

	private static final int OPT_CANCEL = 3;

	private static final int OPT_INFO = 4;

	private static final int SEND_GAP_MS = 600;

	private final ScrollArea scroll = new ScrollArea(19791209299977L);

	private State state;

	/**
	 * -1 means no menu is open; otherwise it is the row index the menu belongs to.
	 */
	private int menuRow = -1;

	/**
	 * Mouse position at the right-click, used as the menu anchor.
	 */
	private int menuX;

	private int menuY;

	/**
	 * Row whose wear request was sent; it is outlined until the next snapshot clears it.
	 */
	private int pendingRow = -1;

	/**
	 * Time of the last command that send actually sent.
	 */
	private long sentAt;

	// hit geometry from the last render
	private final List<Rect> rowRects = new ArrayList<Rect>();

	/**
	 * Kept parallel to rowRects: entry i is the row index for rectangle i.
	 */
	private final List<Integer> rowIndex = new ArrayList<Integer>();

	private Rect removeRect;

	public TitlesScreen()
	{
		super(18);
	}

	@Override
	public void onMessage(final int type, final LansanorUiReader in) throws LansanorUiReader.MalformedException
	{
		// Only type 1 carries a snapshot; other types are ignored.
		if (type != 1)
			return;
		final State s = State.read(in);
		final boolean first = state == null;
		state = s;
		// A new snapshot shows the outcome of any pending wear, so the pending outline stops.
		pendingRow = -1;
		// Drops a menu whose row no longer exists in the shorter list, so menuRect never indexes
		// past the end.
		if (menuRow >= s.rows.size())
			menuRow = -1;
		// Opening from the server resets scroll and menu only when the screen was not already
		// open; the first snapshot for an already-open screen also starts at the top.
		if (s.open())
		{
			if (!LansanorUi.isOpen(this))
			{
				menuRow = -1;
				scroll.reset();
				LansanorUi.open(this);
			}
		}
		else if (first && LansanorUi.isOpen(this))
			scroll.reset();
	}

	@Override
	public void onClose()
	{
		menuRow = -1;
		// Exceptions from sending are ignored so that closing always completes locally.
		try
		{
			LansanorUi.sendCommand(18, "close");
		}
		catch (final RuntimeException e)
		{
		}
	}

	@Override
	public void onReset()
	{
		state = null;
		menuRow = -1;
		pendingRow = -1;
	}

	@Override
	public boolean onEscape()
	{
		// Escape is consumed only to dismiss the menu; otherwise it is left to the caller.
		if (menuRow >= 0)
		{
			menuRow = -1;
			return true;
		}
		return false;
	}

	@Override
	public int preferredWidth()
	{
		return 560;
	}

	@Override
	public int preferredHeight()
	{
		return 430;
	}

	@Override
	public int minWidth()
	{
		return 440;
	}

	@Override
	public int minHeight()
	{
		return 300;
	}

	/** Rate-limits commands so a double click does not send the same action twice. */
	private boolean send(final String action, final int... args)
	{
		// One gap is shared by all actions, so a "remove" 300 ms after a "wear" is dropped and
		// returns false. sentAt advances only when a command goes out.
		final long now = System.currentTimeMillis();
		if (now - sentAt < SEND_GAP_MS)
			return false;
		sentAt = now;
		LansanorUi.sendCommand(18, action, args);
		return true;
	}

	private void wear(final Row row)
	{
		final State s = state;
		// pendingRow is set only when the command was really sent, so a rate-limited click leaves
		// no outline.
		if (s != null && row.owned() && !row.worn() && send("wear", row.index, s.revision))
			pendingRow = row.index;
	}

	private void remove()
	{
		final State s = state;
		if (s != null && s.wearing())
			send("remove");
	}

	// --- render ------------------------------------------------------------------

	@Override
	public void render(final UiContext ctx, final Rect panel)
	{
		final State s = state;
		// The subtitle is null until the first snapshot arrives and switches between singular and
		// plural: 1 gives "1 title owned", 3 gives "3 titles owned".
		final String sub = s == null
			? null
			: s.owned + (s.owned == 1 ? " title owned" : " titles owned") + "  -  click to wear, right-click for options";
		final Widgets.Frame f = Widgets.frame(ctx, panel, "Titles", sub);
		if (f.closeClicked)
		{
			LansanorUi.close();
			return;
		}
		if (s == null)
		{
			Widgets.emptyState(f.content, null, "Loading your titles...", null);
			return;
		}

		final Rect c = f.content.inset(8);
		final int topH = 52;
		final int footH = 20;
		final Rect top = new Rect(c.x, c.y, c.w, topH);
		// The list takes what is left after the top strip, the footer and two 6 px gaps; e.g.
		// content height 380 leaves 380 - 52 - 20 - 12 = 296.
		final Rect list = new Rect(c.x, top.bottom() + 6, c.w, c.h - topH - footH - 12);
		final Rect foot = new Rect(c.x, c.bottom() - footH, c.w, footH);

		// Menu input runs before the rows draw so that menu clicks are taken first. While the menu
		// is open, row hover and click handling are then disabled.
		final MenuHit hit = menuRow >= 0 ? menuInput(ctx, s, panel) : null;
		if (menuRow >= 0)
			ctx.inputEnabled = false;

		renderWorn(ctx, top, s);
		renderList(ctx, list, s);

		// A server notice overrides the two default hints and is drawn in the highlight colour.
		final String footer = !s.notice.isEmpty() ? s.notice
			: s.owned == 0 ? "Titles are cosmetic. Earn one and it shows up here at once."
			: "Your title shows above your head for everyone. ::titles off removes it too.";
		Text.center(Text.small, Text.fit(Text.small, footer, foot.w - 8), foot.cx(), Text.centerY(Text.small, foot.y, foot.h),
			s.notice.isEmpty() ? 0xA39D88 : 0xF2D98E, 0);

		// Input is re-enabled before the menu draws, and before the next frame.
		ctx.inputEnabled = true;
		if (menuRow >= 0)
			renderMenu(ctx, s, panel, hit);
	}

	private void renderWorn(final UiContext ctx, final Rect r, final State s)
	{
		Widgets.well(r);
		final int bw = 112;
		final Rect btn = new Rect(r.right() - bw - 10, r.y + (r.h - 24) / 2, bw, 24);
		// Stored for removeButtonRect.
		removeRect = btn;

		Text.draw(Text.small, "WEARING NOW", r.x + 12, r.y + 8, 0x6E6B5D, 0);
		// Width left for the title text, between the 12 px left margin and the button.
		final int textW = btn.x - r.x - 24;
		if (s.wearing())
		{
			final int col = readable(s.wornRgb);
			Icons.star(r.x + 18, r.y + 33, 6, true, 0xC8A24A, 256);
			Text.draw(Text.bold, Text.fit(Text.bold, s.wornText, textW - 20), r.x + 30, r.y + 25, col, 0);
			if ((s.flags & 2) != 0)
			{
				// The suffix is placed after the full title width and squeezed into whatever space
				// remains, down to zero.
				final int tw = Text.width(Text.bold, s.wornText);
				Text.draw(Text.small, Text.fit(Text.small, "(not from this list)", Math.max(0, textW - tw - 40)),
					r.x + 38 + tw, r.y + 27, 0x6E6B5D, 0);
			}
		}
		else
			Text.draw(Text.bold, "No title", r.x + 12, r.y + 25, 0xA39D88, 0);

		if (Widgets.button(ctx, btn, 19799799234561L, "No title", Widgets.ButtonStyle.SECONDARY, s.wearing()))
			remove();
		ctx.tooltip(btn, 19799799234562L, s.wearing() ? "Take your title off" : "You aren't wearing a title");
	}

	private void renderList(final UiContext ctx, final Rect r, final State s)
	{
		Widgets.well(r);
		final Rect view = r.inset(3);
		rowRects.clear();
		rowIndex.clear();

		// The empty message shows only when nothing is owned and no rows exist; it shows the
		// how-to-earn text of up to three groups.
		if (s.owned == 0 && s.rows.isEmpty())
		{
			Widgets.emptyState(view, null, "No titles yet", howText(s));
			return;
		}

		// Lay the list out flat first so the scroll area knows the full content height.
		final List<int[]> items = new ArrayList<int[]>(); // {kind, arg, y, h}; kind 0 header, 1 row, 2 divider, 3 none owned
		int y = 0;
		int lastGroup = -1;
		// The "not earned yet" divider is inserted once, before the first unowned row in list
		// order.
		boolean lockedStarted = false;
		if (s.owned == 0)
		{
			// With nothing owned, a 46 px banner goes at the top. For example, banner, divider,
			// one header and one row give y = 46 + 26 + 30 + 26 = 128, so the content height is
			// 132.
			items.add(new int[] { 3, 0, y, 46 });
			y += 46;
		}

		for (final Row row : s.rows)
		{
			if (!row.owned() && !lockedStarted)
			{
				lockedStarted = true;
				lastGroup = -1; // group headings start over below the "not earned yet" divider
				items.add(new int[] { 2, 0, y, DIVIDER_H });
				y += DIVIDER_H;
			}
			if (row.group != lastGroup)
			{
				lastGroup = row.group;
				items.add(new int[] { 0, row.group, y, HEADER_H });
				y += HEADER_H;
			}
			items.add(new int[] { 1, row.index, y, ROW_H });
			y += ROW_H;
		}
		// The extra 4 px leaves a margin under the last item.
		final int contentH = y + 4;
		final int top = scroll.begin(ctx, view, contentH);
		final int w = view.w - ScrollArea.gutter();
		for (final int[] it : items)
		{
			// Items outside the scrolled viewport are skipped, so off-screen rows register no hit
			// rectangles that frame.
			if (!scroll.visible(it[2], it[3]))
				continue;
			final Rect box = new Rect(view.x, view.y + it[2] - top, w, it[3]);
			switch (it[0])
			{
				case 0 -> renderHeader(box, s, it[1]);
				case 1 -> renderRow(ctx, box, s, s.rows.get(it[1]), view);
				case 2 ->
				{
					Widgets.separator(box.x + 20, box.y + 8, box.w - 40);
					Text.center(Text.bold, "Not earned yet", box.cx(), box.y + 12, 0xA39D88, 0);
				}
				default ->
				{
					Text.center(Text.bold, "You haven't earned a title yet", box.cx(), box.y + 8, 0xECE4CF, 0);
					Text.center(Text.small, "Every title below shows how to earn it.", box.cx(), box.y + 26, 0xA39D88, 0);
				}
			}
		}
		scroll.end(ctx);
	}

	private static String howText(final State s)
	{
		// Joins the first three group how-to texts, or fewer, with single spaces.
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.groupHow.size() && i < 3; i++)
			b.append(b.length() == 0 ? "" : " ").append(s.groupHow.get(i));
		return b.toString();
	}

	private void renderHeader(final Rect r, final State s, final int group)
	{
		// Out-of-range groups draw blank text instead of throwing.
		final String name = group < s.groupNames.size() ? s.groupNames.get(group) : "";
		final String how = group < s.groupHow.size() ? s.groupHow.get(group) : "";
		final int ty = r.y + 9;
		Text.draw(Text.bold, name, r.x + 8, ty, 0xF2D98E, 0);
		final int nx = r.x + 16 + Text.width(Text.bold, name);
		Text.draw(Text.small, Text.fit(Text.small, how, r.right() - nx - 6), nx, ty + 2, 0x6E6B5D, 0);
		Gfx.hlineFade(r.x + 4, r.bottom() - 3, r.w - 8, 0x7D6127, 150);
	}

	private void renderRow(final UiContext ctx, final Rect r, final State s, final Row row, final Rect view)
	{
		final Rect hitBox = new Rect(r.x + 2, r.y + 1, r.w - 4, r.h - 2);
		// Only the part of the row inside the visible list takes input.
		final Rect input;
		// Clips the hit box to the visible list. If view.y is 100 and the row spans 90 to 114,
		// input covers 100 to 114; a row fully outside gets null and takes no input.
		final int iy = Math.max(hitBox.y, view.y);
		final int ib = Math.min(hitBox.bottom(), view.bottom());
		input = ib > iy ? new Rect(hitBox.x, iy, hitBox.w, ib - iy) : null;

		final boolean hot = input != null && ctx.hover(input);
		// The animation key mixes the row index into a fixed high-bit pattern so each row animates
		// on its own; the highlight also stays on while this row's menu is open.
		final float a = ctx.anim(((long) row.index) | 0x120100000000L, hot || menuRow == row.index);
		if (row.worn())
		{
			Gfx.fillRoundRect(hitBox.x, hitBox.y, hitBox.w, hitBox.h, 3, Theme.CARD_SELECTED, 230);
			Gfx.roundRect(hitBox.x, hitBox.y, hitBox.w, hitBox.h, 3, Theme.EMERALD_DARK, 256);
		}
		else if (a > 0)
			Gfx.fillRoundRect(hitBox.x, hitBox.y, hitBox.w, hitBox.h, 3, Theme.CARD_HOVER, (int) (200 * a));
		if (pendingRow == row.index)
			Gfx.roundRect(hitBox.x, hitBox.y, hitBox.w, hitBox.h, 3, 0xC8A24A, (int) (100 * ctx.pulse()) + 120);

		final int cy = hitBox.cy();
		final int col = row.owned() ? readable(row.rgb) : locked(row.rgb);
		Gfx.fillCircle(hitBox.x + 12, cy + .5f, 4, 0x040505, 256);
		Gfx.fillCircle(hitBox.x + 12, cy + .5f, 3, col, row.owned() ? 256 : 140);

		int tx = hitBox.x + 24;
		final int badgeW = row.worn() ? Widgets.badgeWidth("WORN", false) + 8 : 0;
		final int textW = Text.width(Text.bold, row.text);
		// Title text gets at most half the row width, but never less than 40 px, leaving room for
		// the badge and the note.
		final int maxText = Math.max(40, (hitBox.w - 40) / 2);
		final String shown = Text.fit(Text.bold, row.text, maxText);
		Text.draw(Text.bold, shown, tx, Text.centerY(Text.bold, hitBox.y, hitBox.h), col, 0);
		int nx = tx + Math.min(textW, maxText) + 12;
		if (row.worn())
		{
			Widgets.badge(nx, cy - 7, "WORN", Theme.EMERALD, null);
			nx += badgeW;
		}
		else if (!row.owned())
		{
			// A small padlock shape marks unearned titles.
			Gfx.fillRoundRect(nx, cy - 4, 7, 6, 1, 0x6E6B5D, 200);
			Gfx.roundRect(nx + 1, cy - 8, 5, 5, 2, 0x6E6B5D, 200);
			nx += 14;
		}

		final String note = row.note;
		// The note is right-aligned into the space after the title and badge.
		if (!note.isEmpty())
			Text.right(Text.small, Text.fit(Text.small, note, hitBox.right() - nx - 10), hitBox.right() - 8,
				Text.centerY(Text.small, hitBox.y, hitBox.h), row.owned() ? 0xA39D88 : 0x6E6B5D, 0);

		if (input == null)
			return;
		// Only rows that take input are recorded, so rowRect reports nothing for hidden rows.
		rowRects.add(input);
		rowIndex.add(row.index);
		final String tip = row.worn() ? "You're wearing this - right-click to remove it"
			: row.owned() ? "Click to wear " + row.text
			: note.isEmpty() ? "Not earned yet" : "Not earned yet: " + note;
		ctx.tooltip(input, ((long) row.index) | 0x120100100000L, tip);

		// A right-click is checked first and opens the menu; only otherwise does a left click wear
		// the title or show how to earn it.
		if (ctx.takeRightClick(input) != null)
		{
			menuRow = row.index;
			menuX = ctx.mouseX;
			menuY = ctx.mouseY;
		}
		else if (ctx.takeClick(input) != null)
		{
			if (row.owned() && !row.worn())
				wear(row);
			else if (!row.owned())
				LansanorUi.toast(note.isEmpty() ? "You haven't earned that title yet." : "Not earned yet: " + note, 0);
		}
	}

	// --- menu --------------------------------------------------------------------

	static int[] menuOptions(final Row r)
	{
		// Every row gets exactly two options, and Cancel is always last.
		if (r.worn())
			return new int[] { OPT_REMOVE, OPT_CANCEL };
		if (r.owned())
			return new int[] { OPT_WEAR, OPT_CANCEL };
		return new int[] { OPT_INFO, OPT_CANCEL };
	}

	private static String optionLabel(final int opt, final Row r)
	{
		return switch (opt)
		{
			case OPT_WEAR -> "Wear";
			case OPT_REMOVE -> "Remove";
			case OPT_INFO -> "How to earn";
			default -> "Cancel";
		};
	}

	private Rect menuRect(final State s, final Rect panel)
	{
		final Row r = s.rows.get(menuRow);
		// The width fits the widest "label title" line or the header, plus 16 px padding, capped
		// at panel width minus 20. Two options give a height of 2 * 18 + 19 + 4 = 59.
		int w = Text.width(Text.bold, "Choose Option") + 16;
		for (final int opt : menuOptions(r))
			w = Math.max(w, Text.width(Text.bold, optionLabel(opt, r) + " " + r.text) + 16);
		w = Math.min(w, panel.w - 20);
		final int h = menuOptions(r).length * MENU_ITEM_H + MENU_HEAD_H + 4;
		// Centred on the click horizontally and just below it, then clamped to keep 6 px inside
		// the panel.
		final int x = Math.max(panel.x + 6, Math.min(menuX - w / 2, panel.right() - w - 6));
		final int y = Math.max(panel.y + 6, Math.min(menuY - 4, panel.bottom() - h - 6));
		return new Rect(x, y, w, h);
	}

	private Rect itemRect(final Rect m, final int i)
	{
		return new Rect(m.x + 2, m.y + MENU_HEAD_H + i * MENU_ITEM_H, m.w - 4, MENU_ITEM_H);
	}

	private MenuHit menuInput(final UiContext ctx, final State s, final Rect panel)
	{
		final MenuHit hit = new MenuHit();
		// A stale menu row closes the menu and returns an empty hit with no hover.
		if (menuRow < 0 || menuRow >= s.rows.size())
		{
			menuRow = -1;
			return hit;
		}
		final Row r = s.rows.get(menuRow);
		final Rect m = menuRect(s, panel);
		final int[] opts = menuOptions(r);
		for (int i = 0; i < opts.length; i++)
		{
			final Rect ir = itemRect(m, i);
			if (ir.contains(ctx.mouseX, ctx.mouseY))
				hit.hover = i;
			// Choosing an item closes the menu first, then swallows every remaining click so no
			// row underneath reacts in the same frame.
			if (ctx.takeClick(ir) != null || ctx.takeRightClick(ir) != null)
			{
				menuRow = -1;
				choose(opts[i], r);
				ctx.swallowAllClicks();
				return hit;
			}
		}
		// A click on the menu's header or padding is consumed and leaves the menu open.
		if (ctx.takeClick(m) != null || ctx.takeRightClick(m) != null)
			return hit;
		// A click anywhere else in the panel dismisses the menu without acting.
		if (ctx.takeClick(panel) != null || ctx.takeRightClick(panel) != null)
		{
			menuRow = -1;
			ctx.swallowAllClicks();
		}
		return hit;
	}

	private void choose(final int opt, final Row r)
	{
		switch (opt)
		{
			case OPT_WEAR -> wear(r);
			case OPT_REMOVE -> remove();
			case OPT_INFO -> LansanorUi.toast(r.note.isEmpty() ? "You haven't earned that title yet." : "Not earned yet: " + r.note, 0);
			// Cancel only closes the menu, which menuInput has already done.
			default ->
			{
			}
		}
	}

	private void renderMenu(final UiContext ctx, final State s, final Rect panel, final MenuHit hit)
	{
		if (menuRow < 0 || menuRow >= s.rows.size())
			return;
		final Row r = s.rows.get(menuRow);
		final Rect m = menuRect(s, panel);
		// Drop shadow, offset 2 px right and 3 px down, drawn before the menu body.
		Gfx.fillRoundRect(m.x + 2, m.y + 3, m.w, m.h, 3, 0, 110);
		Gfx.fillRoundRect(m.x, m.y, m.w, m.h, 3, 0x0B0F0D, 250);
		Gfx.roundRect(m.x, m.y, m.w, m.h, 3, 0x7D6127, 256);
		Gfx.fillRect(m.x + 1, m.y + 1, m.w - 2, MENU_HEAD_H - 2, Theme.TITLE_BOTTOM, 256);
		Text.draw(Text.bold, "Choose Option", m.x + 6, Text.centerY(Text.bold, m.y, MENU_HEAD_H), 0xF2D98E, 0);

		final int[] opts = menuOptions(r);
		final int col = r.owned() ? readable(r.rgb) : locked(r.rgb);
		for (int i = 0; i < opts.length; i++)
		{
			final Rect ir = itemRect(m, i);
			final boolean hot = hit != null && hit.hover == i;
			if (hot)
				Gfx.fillRect(ir.x, ir.y, ir.w, ir.h, Theme.CARD_HOVER, 230);
			final String label = optionLabel(opts[i], r);
			final int ty = Text.centerY(Text.bold, ir.y, ir.h);
			// The title name after the option is drawn in the title's own colour.
			Text.draw(Text.bold, label, ir.x + 4, ty,
				opts[i] == OPT_INFO ? 0x6E6B5D : hot ? 0xFFFF00 : 0xECE4CF, 0);
			// Cancel is drawn alone, with no title after it.
			if (opts[i] != OPT_CANCEL)
			{
				final int lx = ir.x + 4 + Text.width(Text.bold, label + " ");
				Text.draw(Text.bold, Text.fit(Text.bold, r.text, ir.right() - lx - 4), lx, ty, col, 0);
			}
		}
	}

	/** Clickable area of the row with the given index from the last render, or null. */
	public Rect rowRect(final int index)
	{
		// Linear search over the rows recorded by the last render; returns null when that row was
		// off-screen or not yet drawn.
		for (int i = 0; i < rowIndex.size(); i++)
			if (rowIndex.get(i) == index)
				return rowRects.get(i);
		return null;
	}

	public Rect removeButtonRect()
	{
		return removeRect;
	}

	public State state()
	{
		return state;
	}

	public int menuRow()
	{
		return menuRow;
	}

	private static final class MenuHit
	{

		/**
		 * Item index under the mouse, or -1 when none.
		 */
		int hover = -1;

	}

}
