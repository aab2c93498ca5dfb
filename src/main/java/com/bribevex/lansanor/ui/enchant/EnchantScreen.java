/*
 * Shows a server-built upgrade table and lets the player request enchant steps from it. onMessage
 * decodes a binary State of weapon lines, each with tiers, starting sources and steps. render
 * redraws it every frame as a filter bar, a filtered list of lines, a chain-plus-cards detail view
 * of the selected line, and a footer. Selection, filter chip, scroll positions and the pending
 * confirmation live in screen fields that survive each new State, which replaces the previous one
 * whole. Clicking Enchant only records the step and opens the confirm dialog; the command goes out
 * later from render, once the dialog returns CONFIRMED.
 */
package com.bribevex.lansanor.ui.enchant;

import com.bribevex.lansanor.ui.ConfirmDialog;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.ScrollArea;
import com.bribevex.lansanor.ui.SearchField;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.UiScreen;
import com.bribevex.lansanor.ui.Widgets;

import java.util.ArrayList;
import java.util.List;

/**
 * The upgrade table: the player's weapon lines as enchantment chains.
 *
 * <p>The left list picks which line to work on (filterable to the lines you can
 * already act on). The right side then shows that line as a chain of tiers with
 * each step's cost between them, so the whole progression reads at a glance,
 * followed by a card per step.
 */
public final class EnchantScreen extends UiScreen {

	// ---- State (server-built) -----------------------------------------------

	static final class State {
		/**
		 * Bits tested through has(): 1 asks for the screen to open, 2 tints the footer note as a
		 * warning, 4 shows the evolving-armour button and 8 adds its pulsing dot.
		 */
		int flags;
		int focus;          // preferred line, or 0xFF
		/**
		 * Together with celebrateStep, this picks the one step card that flashes after a success.
		 * Any value other than 255 also lets onMessage move the selection to focus.
		 */
		int celebrateLine;  // 0xFF when nothing to celebrate
		int celebrateStep;
		/**
		 * Both totals arrive as two u16 halves and are rebuilt into an unsigned 32-bit value held
		 * in a long.
		 */
		long tokens;
		long coins;
		String note;
		Line[] lines;

		boolean has(int f) {
			return (flags & f) != 0;
		}

		/**
		 * Fields must be read in exactly this order to match the message layout. Each count8 bound
		 * caps its list, and any inconsistent line aborts the whole message with
		 * MalformedException before state is replaced.
		 */
		static State read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
			State s = new State();
			s.flags = in.u8();
			s.focus = in.u8();
			s.celebrateLine = in.u8();
			s.celebrateStep = in.u8();
			// High half shifted up, low half OR'd in. For example, halves 1 and 34464 give 65536 +
			// 34464 = 100000 tokens.
			s.tokens = ((long) in.u16() << 16) | in.u16();
			s.coins = ((long) in.u16() << 16) | in.u16();
			s.note = in.str(160);
			// At most 96 lines. The focus and celebrate bytes use 255 as "none", so line indexes
			// must stay below it.
			int n = in.count8(96);
			s.lines = new Line[n];
			for (int i = 0; i < n; i++) {
				Line l = new Line();
				l.label = in.str(24);
				l.category = in.u8();
				int t = in.count8(6);
				// At least one tier is required because best(), target() and renderRow index
				// tiers[0] and tiers[length - 1] without checking.
				if (t < 1) {
					throw new LansanorUiReader.MalformedException("line without tiers");
				}
				l.tiers = new Tier[t];
				for (int k = 0; k < t; k++) {
					Tier tier = new Tier();
					tier.item = in.u16();
					tier.name = in.str(40);
					tier.owned = in.u8();
					tier.levels = in.str(60);
					tier.levelsOk = in.u8() != 0;
					l.tiers[k] = tier;
				}
				int src = in.count8(32);
				l.sources = new Source[src];
				for (int k = 0; k < src; k++) {
					Source so = new Source();
					so.item = in.u16();
					so.name = in.str(40);
					so.owned = in.u8();
					l.sources[k] = so;
				}
				// Up to 7 steps per line: step 0 from a source plus one step into each later tier,
				// for at most 6 tiers.
				int st = in.count8(7);
				l.steps = new Step[st];
				for (int k = 0; k < st; k++) {
					Step step = new Step();
					step.step = in.u8();
					step.flags = in.u8();
					step.tokens = in.u16();
					step.coins = ((long) in.u16() << 16) | in.u16();
					step.extra = in.str(80);
					step.source = in.u16();
					step.why = in.str(80);
					// A step's number is the index of the tier it produces, so it must be below
					// the tier count. Step 0 consumes a source, so it needs at least one. With 3
					// tiers and no sources, steps 1 and 2 pass but 0 and 3 are rejected.
					if (step.step >= t || (step.step == 0 && src == 0)) {
						throw new LansanorUiReader.MalformedException("bad step " + step.step);
					}
					l.steps[k] = step;
				}
				s.lines[i] = l;
			}
			return s;
		}
	}

	/** A tier is one weapon tier, I..VI. */
	static final class Tier {
		/**
		 * Item id handed to Icons for drawing; item > 0 is required before the chain draws it.
		 */
		int item;
		String name;
		int owned;        // 0 none, 1 bank, 2 inventory, 3 worn
		String levels; // requirements, or ""
		boolean levelsOk;
	}

	/** Step 0's real sources: the regular weapon(s) to start from. */
	static final class Source {
		int item;
		String name;
		/**
		 * Same 0..3 holding scale as Tier.owned; the code takes maxima and minima of it and
		 * colours it with ownedColor.
		 */
		int owned;
	}

	/** One legal transition in a line. */
	static final class Step {
		/**
		 * Index of the tier produced. Step N consumes tier N-1, while step 0 consumes a source
		 * weapon.
		 */
		int step;
		/**
		 * Bits: 2 draws the consumed item unlocked, 4 turns the why-note amber, 8 marks the cost
		 * as affordable, 16 means ready, 32 means the result needs levels to wield, 64 marks a
		 * combine that consumes every source.
		 */
		int flags;
		int tokens;
		long coins;
		String extra;   // other requirements, or ""
		/**
		 * 65535 means no specific source; fromIcon then falls back to the best-held source.
		 */
		int source;  // step 0: exactly which regular weapon this is
		String why; // why it can't be done, or ""

		boolean has(int f) {
			return (flags & f) != 0;
		}
	}

	/** One upgrade line. */
	static final class Line {
		String label;
		int category;        // 0 melee, 1 ranged, 2 magic, 3 gear
		Tier[] tiers;
		Source[] sources;       // step 0's starting weapon(s)
		Step[] steps;

		/**
		 * A line counts as ready when any step has bit 16. This drives the Ready chip filter, its
		 * badge and the row's "!" dot.
		 */
		boolean ready() {
			for (Step s : steps) {
				if (s.has(16)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Holding any tier or any source in any place counts, including the bank (owned 1).
		 */
		boolean yours() {
			for (Tier t : tiers) {
				if (t.owned != 0) {
					return true;
				}
			}
			for (Source s : sources) {
				if (s.owned != 0) {
					return true;
				}
			}
			return false;
		}

		/** The highest tier you own anywhere, or -1 when you own none. */
		int best() {
			// Scanning downward makes the first owned hit the highest tier.
			for (int i = tiers.length - 1; i >= 0; i--) {
				if (tiers[i].owned != 0) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * q must already be lowercase and trimmed; visibleLines does that, and only the candidate
		 * names are lowercased here. An empty q matches every line.
		 */
		boolean matches(String q) {
			if (q.isEmpty() || label.toLowerCase().contains(q)) {
				return true;
			}
			for (Tier t : tiers) {
				if (t.name.toLowerCase().contains(q)) {
					return true;
				}
			}
			for (Source s : sources) {
				if (s.name.toLowerCase().contains(q)) {
					return true;
				}
			}
			return false;
		}

		/** Multi-source combine step, where every source item is consumed. */
		boolean combine() {
			for (Step s : steps) {
				if (s.has(64)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Names appear in source order with the joiner only between them; no sources gives "".
		 */
		String allSources(String joiner) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < sources.length; i++) {
				b.append(i > 0 ? joiner : "").append(sources[i].name);
			}
			return b.toString();
		}

		/** The item a step produces (tier N). */
		Tier target(Step s) {
			// Step N yields tiers[N], clamped to the last tier. read() already rejects step
			// numbers at or above the tier count.
			return s.step == 0 ? tiers[0] : tiers[Math.min(tiers.length - 1, s.step)];
		}

		/** What a step consumes: the previous tier, or any starting weapon. */
		String fromName(Step s) {
			if (s.step > 0) {
				return tiers[s.step - 1].name;
			}
			if (s.has(64)) {
				return allSources(" + ");
			}
			// Step 0 names the source whose item id equals the step's source field. If none
			// matches, it uses the only source, or a generic phrase when there are several.
			for (Source src : sources) {
				if (src.item == s.source) {
					return src.name;
				}
			}
			return sources.length == 1 ? sources[0].name : "a regular weapon";
		}

		int fromIcon(Step s) {
			if (s.step > 0) {
				return tiers[s.step - 1].item;
			}
			// Step 0 falls back to shownSource() when source is 65535. That can be -1, and
			// renderCard only draws ids above 0.
			return s.source != 65535 ? s.source : shownSource();
		}

		/** The source item you hold best, or -1 without sources. */
		int shownSource() {
			// The strict comparison keeps the first of equally held sources. Starting bestOwn at
			// -1 makes the first source win even when nothing is held.
			int best = -1;
			int bestOwn = -1;
			for (Source s : sources) {
				if (s.owned > bestOwn) {
					best = s.item;
					bestOwn = s.owned;
				}
			}
			return best;
		}
	}

	// ---- State ---------------------------------------------------------------

	private State state;
	/**
	 * Index into state.lines, or -1. It can point at a line the filter hides until render snaps it
	 * to the first visible one.
	 */
	private int selected = -1;
	/**
	 * Index into CHIPS, matching the case numbers in visibleLines.
	 */
	private int chip;

	private final SearchField search = new SearchField(K + 16, 20);
	private final ScrollArea listScroll = new ScrollArea(K + 17);
	private final ScrollArea stepScroll = new ScrollArea(K + 18);
	private final ConfirmDialog confirm = new ConfirmDialog(K + 19);

	/**
	 * The step waiting for confirmation, captured at the Enchant click. pendingLine of -1 means
	 * nothing is waiting.
	 */
	private int pendingLine = -1;
	private int pendingStep = -1;
	private int pendingItem = -1;

	/**
	 * One-shot request, consumed and cleared by renderList after scrolling the selected row into
	 * view.
	 */
	private boolean revealSelected;
	/**
	 * Time of the last command, used by send() to throttle.
	 */
	private long sentAt;
	/**
	 * Line and step of the card to flash, and when the flash started. onMessage sets these from
	 * the celebrate fields.
	 */
	private int flashLine = -1;
	private int flashStep = -1;
	private long flashAt;

	public EnchantScreen() {
		// 14 is the same screen number that send() passes with every command.
		super(14);
	}

	@Override
	public void onMessage(int type, LansanorUiReader in)
		throws LansanorUiReader.MalformedException {
		// Only message type 1 carries a State; other types are ignored and leave the screen
		// untouched.
		if (type != 1) {
			return;
		}
		State read = State.read(in);
		state = read;
		// Follow the server's focus line when it asks to open or celebrates a
		// result, then clamp the selection in case lines disappeared.
		if (read.focus != 255 && read.focus < read.lines.length
			&& (read.has(1) || read.celebrateLine != 255)) {
			selected = read.focus;
			revealSelected = true;
		}
		if (selected >= read.lines.length) {
			selected = -1;
		}
		// Falls back to the first line so the detail pane has something to show whenever any line
		// exists.
		if (selected < 0 && read.lines.length > 0) {
			selected = 0;
		}
		if (read.celebrateLine != 255) {
			flashLine = read.celebrateLine;
			flashStep = read.celebrateStep;
			// Stamped on arrival; renderCard fades the flash out over FLASH_MS from this moment.
			flashAt = System.currentTimeMillis();
		}
		// An already open screen just takes the new state without reopening, so the user's chip is
		// kept.
		if (read.has(1) && !LansanorUi.isOpen(this)) {
			if (read.focus == 255) {
				// Without a focus line, start on the full list.
				chip = 0;
			}
			LansanorUi.open(this);
		}
	}

	@Override
	public void onOpen() {
		// Each opening drops a stale dialog, rewinds both scroll areas and asks the list to bring
		// the selection into view.
		confirm.cancel();
		search.setFocused(false);
		listScroll.reset();
		stepScroll.reset();
		revealSelected = true;
	}

	@Override
	public void onClose() {
		confirm.cancel();
		search.setFocused(false);
	}

	@Override
	public void onReset() {
		// With state null, render shows the loading message until the next type-1 message arrives.
		state = null;
		selected = -1;
		chip = 0;
		search.clear();
		confirm.cancel();
		flashLine = -1;
	}

	@Override
	public boolean takesKeys() {
		// Keys go to this screen only while typing in search or while the dialog is up.
		return search.focused() || confirm.isOpen();
	}

	@Override
	public boolean onKey(int keyChar) {
		// While the dialog is up, only Enter is handled (it confirms); every other key returns
		// false.
		if (confirm.isOpen()) {
			if (keyChar == '\n' || keyChar == '\r') {
				confirm.confirmByKey();
				return true;
			}
			return false;
		}
		// When the search field consumed the key, the results may have changed, so the list scroll
		// is rewound to the top.
		if (search.key(keyChar)) {
			listScroll.reset();
			return true;
		}
		if (keyChar == '\n' || keyChar == '\r') {
			search.setFocused(false);
			return true;
		}
		return false;
	}

	@Override
	public boolean onEscape() {
		// Escape first closes the dialog, then clears a focused non-empty search. Otherwise it
		// returns false.
		if (confirm.isOpen()) {
			confirm.cancel();
			return true;
		}
		if (search.focused() && !search.isEmpty()) {
			search.clear();
			return true;
		}
		return false;
	}

	@Override
	public int preferredWidth() {
		return 740;
	}

	@Override
	public int preferredHeight() {
		return 480;
	}

	@Override
	public int minWidth() {
		return 500;
	}

	@Override
	public int minHeight() {
		return 320;
	}

	public boolean hasState() {
		return state != null;
	}

	/** Jump to a line with a filter. */
	public void select(int line, int filterChip) {
		// The line is not range-checked here; render replaces it with the first visible line when
		// the filter or line count excludes it.
		selected = line;
		chip = Math.max(0, Math.min(CHIPS.length - 1, filterChip));
		revealSelected = true;
	}

	// ---- Actions -------------------------------------------------------------

	private boolean send(String action, int... args) {
		// Drops any command within 600 ms of the previous one and returns false. A second click
		// 200 ms after the first is ignored.
		long now = System.currentTimeMillis();
		if (now - sentAt < 600) {
			return false;
		}
		sentAt = now;
		LansanorUi.sendCommand(14, action, args);
		return true;
	}

	// ---- Formatting ----------------------------------------------------------

	/** 1250000 becomes "1.2M": costs read better short. */
	static String shortNumber(long n) {
		// The B form is used only for exact multiples of 100 million: 2,500,000,000 gives "2.5B".
		// 2,550,000,000 falls through to "2550M".
		if (n >= 1_000_000_000L && n % 100_000_000L == 0) {
			return (n / 1_000_000_000L)
				+ (n % 1_000_000_000L == 0 ? "" : "." + (n % 1_000_000_000L) / 100_000_000L)
				+ "B";
		}
		if (n >= 1_000_000L) {
			// Truncates to tenths of a million: 1,999,999 gives tenths 19 and reads "1.9M";
			// 3,000,000 gives "3M".
			long tenths = n / 100_000L;
			return (tenths / 10) + (tenths % 10 == 0 ? "" : "." + tenths % 10) + "M";
		}
		if (n >= 10_000L) {
			// Whole thousands, truncated: 15,999 reads "15k". Below 10,000 the full number is
			// shown with commas.
			return (n / 1000) + "k";
		}
		return commas(n);
	}

	static String commas(long n) {
		String s = Long.toString(n);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			// A comma goes before a digit when the digits left, counting it, are a multiple of
			// three: 1234567 becomes "1,234,567".
			if (i > 0 && (s.length() - i) % 3 == 0) {
				b.append(',');
			}
			b.append(s.charAt(i));
		}
		return b.toString();
	}

	/**
	 * Order matters: visibleLines switches on these indexes, and index 2 (Ready) gets the badge in
	 * renderTopBar.
	 */
	private static final String[] CHIPS = {"All", "Yours", "Ready", "Melee", "Ranged", "Magic", "Gear"};
	private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI"};

	/** Tiers read I..VI; beyond that they fall back to numbers. */
	private static String tierLabel(int index) {
		// Index 0 reads "Tier I"; index 6 falls back to "Tier 7".
		return (index >= 0 && index < ROMAN.length) ? "Tier " + ROMAN[index] : "Tier " + (index + 1);
	}

	private static String ownedText(int owned) {
		switch (owned) {
			case 3:
				return "Wielded";
			case 2:
				return "In inventory";
			case 1:
				return "In bank";
			default:
				return "";
		}
	}

	private static int ownedColor(int owned) {
		// Carried items (inventory or worn) are emerald, banked items amber, and anything else
		// grey.
		if (owned == 3 || owned == 2) {
			return Theme.EMERALD_LIGHT;
		}
		return owned == 1 ? 0xC8A24A : 0x6E6B5D;
	}

	private List<Integer> visibleLines(State s) {
		List<Integer> out = new ArrayList<>();
		// A null query is treated as empty, which matches everything.
		String q = search.query() == null ? "" : search.query().toLowerCase().trim();
		for (int i = 0; i < s.lines.length; i++) {
			Line l = s.lines[i];
			boolean ok = false;
			switch (chip) {
				// An out-of-range chip falls through to case 0 and shows every line.
				default:
				case 0:
					ok = true;
					break;
				case 1:
					ok = l.yours();
					break;
				case 2:
					ok = l.ready();
					break;
				case 3:
					ok = l.category == 0;
					break;
				case 4:
					ok = l.category == 1;
					break;
				case 5:
					ok = l.category == 2;
					break;
				case 6:
					ok = l.category == 3;
					break;
			}
			// Indexes into s.lines are kept in their original order, so positions in this list
			// differ from line indexes.
			if (ok && l.matches(q)) {
				out.add(i);
			}
		}
		return out;
	}

	/** Coin sprite drawn beside coin costs. */
	private static final int COIN_PILE = 1004;

	/** Lansanor token sprite drawn beside token costs. */
	private static final int TOKEN = 30040;

	// ---- Rendering -----------------------------------------------------------

	@Override
	public void render(UiContext ctx, Rect panel) {
		State s = state;
		Widgets.Frame f = Widgets.frame(ctx, panel, "Goop Enchanting",
			s == null ? null
				: shortNumber(s.tokens) + " tokens  -  " + shortNumber(s.coins) + " coins");
		if (f.closeClicked) {
			LansanorUi.close();
			return;
		}
		if (s == null) {
			Widgets.emptyState(f.content, null, "Loading the upgrades...", null);
			return;
		}
		// Input is off while the dialog is open so the panel beneath ignores clicks. It is turned
		// back on before the dialog itself renders.
		ctx.inputEnabled = !confirm.isOpen();

		Rect c = f.content.inset(8, 8);
		boolean compact = c.h < 300;

		// Top bar: search plus the category/readiness chips.
		Rect bar = new Rect(c.x, c.y, c.w, 24);
		renderTopBar(ctx, bar, s);

		int footerH = 24;
		// The body fills the space between the 24 px bar and the 24 px footer, with a 6 px gap on
		// each side.
		Rect body = new Rect(c.x, bar.bottom() + 6, c.w,
			c.bottom() - footerH - 6 - bar.bottom() - 6);
		// About 30% of the width, clamped to 150..214: a 400 px content gives 150, and 724 px
		// gives 214.
		int listW = Math.max(150, Math.min(214, c.w * 30 / 100));
		Rect list = new Rect(body.x, body.y, listW, body.h);
		Rect detail = new Rect(list.right() + 6, body.y, body.right() - list.right() - 6, body.h);

		List<Integer> visible = visibleLines(s);
		// If the filter hides the selected line, the first visible one is selected and the step
		// list is rewound.
		if (!visible.isEmpty() && !visible.contains(selected)) {
			selected = visible.get(0);
			stepScroll.reset();
		}
		renderList(ctx, list, s, visible);
		if (selected >= 0 && selected < s.lines.length) {
			renderDetail(ctx, detail, s, selected, compact);
		} else {
			Widgets.well(detail);
			Widgets.emptyState(detail, null, "Pick a weapon line", "Every upgrade chain is on the left.");
		}
		renderFooter(ctx, new Rect(c.x, c.bottom() - footerH, c.w, footerH), s);

		// A press outside the top bar takes focus away from the search field.
		if (search.focused() && ctx.inputEnabled && !bar.contains(ctx.pressX, ctx.pressY) && ctx.mouseDown) {
			search.setFocused(false);
		}

		ctx.inputEnabled = true;
		ConfirmDialog.Result r = confirm.render(ctx, panel);
		if (r == ConfirmDialog.Result.CONFIRMED && pendingLine >= 0) {
			// Clearing sentAt bypasses the throttle, so a confirmed enchant is never dropped by
			// send().
			sentAt = 0;
			send("enchant", pendingLine, pendingStep, pendingItem);
			// Only pendingLine is cleared; the other pending fields are overwritten on the next
			// Enchant click.
			pendingLine = -1;
		} else if (r == ConfirmDialog.Result.CANCELLED) {
			pendingLine = -1;
		}
	}

	private void renderTopBar(UiContext ctx, Rect bar, State s) {
		// The search gets what the chips leave, within its own limits.
		int chipsW = 0;
		int[] widths = new int[CHIPS.length];
		for (int i = 0; i < CHIPS.length; i++) {
			widths[i] = Text.width(Text.small, CHIPS[i]) + 14;
			chipsW += widths[i] + 3;
		}
		// The search box gets what the chips leave, clamped to 110..200 px. It can therefore push
		// chips past the right edge on narrow panels.
		int searchW = Math.max(110, Math.min(200, bar.w - chipsW - 6));
		search.render(ctx, new Rect(bar.x, bar.y, searchW, bar.h), "Search upgrades...");
		int x = bar.x + searchW + 6;
		// The loop stops at the first chip that would overflow. Later chips are neither drawn nor
		// clickable.
		for (int i = 0; i < CHIPS.length && x + widths[i] <= bar.right(); i++) {
			Rect r = new Rect(x, bar.y + 3, widths[i], bar.h - 6);
			boolean sel = chip == i;
			boolean hot = ctx.hover(r);
			float a = ctx.anim(K_CHIP | i, hot);
			int fill = sel ? Gfx.blend(Theme.CARD_SELECTED, Theme.EMERALD_DARK, 90) : Gfx.mix(Theme.CARD, Theme.CARD_HOVER, a);
			Gfx.fillRoundRect(r.x, r.y, r.w, r.h, r.h / 2, 0x040505, 256);
			Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, r.h / 2 - 1, fill, 256);
			Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, r.h / 2 - 1,
				sel ? Theme.EMERALD : Gfx.mix(Theme.CARD_EDGE_LIGHT, 0x7D6127, a),
				230);
			int col = sel ? Theme.EMERALD_LIGHT : Gfx.mix(0xA39D88, 0xF2D98E, a);
			Text.center(Text.small, CHIPS[i], r.cx(), Text.centerY(Text.small, r.y, r.h), col, 0);
			// The Ready chip wears a pulsing badge when something is actionable.
			if (i == 2) {
				// Counts ready lines across all lines, not just those passing the current filter.
				int ready = 0;
				for (Line l : s.lines) {
					ready += l.ready() ? 1 : 0;
				}
				if (ready > 0) {
					float p = ctx.pulse();
					Gfx.fillCircle(r.right() - 3, r.y + 2, 4.5f, Gfx.mix(0xC8A24A, 0xF2D98E, p), 256);
				}
			}
			if (ctx.clicked(r)) {
				chip = i;
				listScroll.reset();
			}
			x += widths[i] + 3;
		}
	}

	private void renderList(UiContext ctx, Rect r, State s, List<Integer> visible) {
		Widgets.well(r);
		Rect view = r.inset(3);
		int gap = 2;
		// Rows are ROW_H tall with a 2 px gap and no trailing gap: 3 rows give 3 * 36 - 2 = 106
		// px.
		int contentH = Math.max(0, visible.size() * (ROW_H + gap) - gap);
		if (revealSelected) {
			int idx = visible.indexOf(selected);
			if (idx >= 0) {
				// Asks the scroll area to bring the selected row's offset into view on this frame.
				listScroll.revealNext(idx * (ROW_H + gap), ROW_H);
			}
			revealSelected = false;
		}
		int off = listScroll.begin(ctx, view, contentH);
		// The scrollbar gutter is reserved only when the content overflows the view.
		int rw = view.w - (contentH > view.h ? ScrollArea.gutter() : 0);
		for (int i = 0; i < visible.size(); i++) {
			int ry = i * (ROW_H + gap);
			// Off-screen rows are skipped entirely, so they neither draw nor take clicks.
			if (!listScroll.visible(ry, ROW_H)) {
				continue;
			}
			int li = visible.get(i);
			Rect row = new Rect(view.x, view.y + ry - off, rw, ROW_H);
			if (renderRow(ctx, row, s.lines[li], li, li == selected)) {
				selected = li;
				stepScroll.reset();
			}
		}
		listScroll.end(ctx);
		if (visible.isEmpty()) {
			Widgets.emptyState(view, null, chip == 2 ? "Nothing to enchant yet" : "No weapon lines match",
				chip == 2 ? "Get the weapon + tokens + coins first." : "Try another filter or search.");
		}
	}

	/** Returns true when the row was clicked. */
	private boolean renderRow(UiContext ctx, Rect r, Line l, int index, boolean sel) {
		boolean hot = ctx.hover(r);
		float a = ctx.anim(K_ROW | index, hot);
		// A separate key with bit 0x1000 lets the selection fade run independently of the hover
		// fade.
		float sa = ctx.anim(K_ROW | 0x1000L | index, sel, 160);
		Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3,
			Gfx.mix(Gfx.mix(Theme.CARD, Theme.CARD_HOVER, a), Theme.CARD_SELECTED, sa), 236);
		if (sa > 0f) {
			Gfx.fillRect(r.x, r.y + 3, 3, r.h - 6, Theme.EMERALD, (int) (256 * sa));
		}
		// Show what you have on this line: your best tier, or the top tier.
		int best = l.best();
		// With nothing owned, the top tier is shown in the locked style as the goal of the line.
		Tier shown = best >= 0 ? l.tiers[best] : l.tiers[l.tiers.length - 1];
		Icons.drawItemFit(shown.item, r.x + 19, r.cy(), 26,
			best >= 0 ? Icons.Style.NORMAL : Icons.Style.LOCKED, 256);

		int tx = r.x + 36;
		int tw = r.right() - 6 - tx;
		boolean ready = l.ready();
		// Keep the text clear of the ready dot.
		int labelW = tw - (ready ? 14 : 0);
		Text.draw(Text.regular, Text.fit(Text.regular, l.label, labelW), tx, r.y + 4,
			sel ? 0xF2D98E : 0xECE4CF, 0);
		if (ready) {
			float p = ctx.pulse();
			float cx = r.right() - 10;
			float cy = r.y + 10;
			Gfx.fillCircle(cx, cy, 6f, Gfx.mix(0x7D6127, 0xC8A24A, p), 256);
			Text.center(Text.small, "!", (int) cx, (int) cy - 6, 0x221A08, 0xFFFFFFFF);
		}
		// Tier progress: dots where the first swatch is the step-0 starting
		// weapon(s), then one per tier. Your tiers fill emerald.
		int dx = tx;
		int dy = r.bottom() - 9;
		// The first swatch summarises every starting weapon at once, using the best holding among
		// them.
		if (l.sources.length > 0) {
			// Coloured by the best-held starting weapon; faint when you hold none.
			int own = 0;
			for (Source so : l.sources) {
				own = Math.max(own, so.owned);
			}
			Gfx.roundRect(dx - 3, dy - 3, 7, 7, 2,
				ownedColor(own), own == 0 ? 120 : 256);
			dx += 9;
			Gfx.hline(dx - 3, dy, 3, 0x6E6B5D, 160);
			dx += 3;
		}
		for (int t = 0; t < l.tiers.length; t++) {
			int own = l.tiers[t].owned;
			if (own == 3 || own == 2) {
				Gfx.fillCircle(dx + 0.5f, dy + 0.5f, 3.5f, Theme.EMERALD, 256);
			} else {
				Gfx.ring(dx + 0.5f, dy + 0.5f, 3.2f, 1.2f, own == 1 ? 0xC8A24A : 0x6E6B5D,
					own == 1 ? 256 : 150);
			}
			dx += 10;
		}
		String count = l.tiers.length == 1 ? "1 tier" : l.tiers.length + " tiers";
		Text.right(Text.small, count, r.right() - 6, r.bottom() - 15, 0x6E6B5D, 0);
		return ctx.clicked(r);
	}

	private void renderDetail(UiContext ctx, Rect r, State s, int index, boolean compact) {
		Line l = s.lines[index];
		Widgets.well(r);
		Rect in = r.inset(8, 6);
		// Category 0 and any unknown value both render as Melee.
		String cat = l.category == 3 ? "Gear" : l.category == 1 ? "Ranged"
			: l.category == 2 ? "Magic" : "Melee";
		int catColor = l.category == 3 ? 0xC8A24A : l.category == 1 ? 0x7FCF5A
			: l.category == 2 ? 0x6FA8DC : 0xE08A5A;
		Text.draw(Text.bold, Text.fit(Text.bold, l.label + " line", in.w - 70), in.x, in.y, 0xF2D98E,
			0);
		int bw = Widgets.badgeWidth(cat, false);
		Widgets.badge(in.right() - bw, in.y, cat, catColor, null);

		int y = in.y + 18;
		int chainH = compact ? 76 : 112;
		renderChain(ctx, new Rect(in.x, y, in.w, chainH), l, index, compact);
		y += chainH + 4;
		Widgets.separator(in.x, y, in.w);
		int stepsY = y + 6;
		Rect steps = new Rect(in.x, stepsY, in.w, in.bottom() - stepsY);
		renderSteps(ctx, steps, s, l, index, compact);
	}

	/**
	 * The line as a horizontal chain: nodes joined by arrows that carry the
	 * cost of each step, read left to right.
	 */
	private void renderChain(UiContext ctx, Rect r, Line l, int index, boolean compact) {
		// The chain starts with the regular weapon(s) the first step consumes,
		// then the tiers themselves. Multi-source lines fold every starter into
		// one node.
		boolean starter = l.sources.length > 0;
		// One node per tier, plus a leading node for the starting weapons when the line has
		// sources.
		int nodes = l.tiers.length + (starter ? 1 : 0);
		// Integer division leaves any remainder as unused space at the right; each node is centred
		// in its slot.
		int slotW = r.w / nodes;
		int radius = compact ? 16 : 23;
		int cy = r.y + 14 + radius;
		float pulse = ctx.pulse();
		int[] cx = new int[nodes];
		for (int n = 0; n < nodes; n++) {
			cx[n] = r.x + slotW * n + slotW / 2;
		}
		// Arrows carry each step's cost.
		for (int n = 0; n + 1 < nodes; n++) {
			Step st = stepFor(l, starter ? n : n + 1);
			boolean ready = st != null && st.has(16);
			float x0 = cx[n] + radius + 4;
			float x1 = cx[n + 1] - radius - 6;
			int col = ready ? Gfx.mix(0xC8A24A, 0xF2D98E, pulse) : Theme.CARD_EDGE_LIGHT;
			Gfx.line(x0, cy, x1, cy, ready ? 2.2f : 1.6f, col, 256);
			Gfx.fillPolygon(new float[]{x1 - 1, x1 + 6, x1 - 1},
				new float[]{cy - 5, cy, cy + 5}, col, 256);
			if (ready && x1 - x0 > 12) {
				// The travelling dot loops every 900 ms and fades out as it nears the target node.
				float t = (ctx.now % 900) / 900f;
				Gfx.fillCircle(x0 + (x1 - x0) * t, cy, 2.2f, 0xF2D98E, (int) (256 * (1 - t)));
			}
			// Cost labels are shown only when the arrow is longer than 28 px.
			if (st != null && x1 - x0 > 28) {
				// Tokens above the arrow, coins below it.
				String cost = shortNumber(st.tokens) + "t";
				Text.center(Text.small, cost, (int) ((x0 + x1) / 2), cy - 15,
					ready ? 0xF2D98E : 0x6E6B5D, 0);
				Text.center(Text.small, shortNumber(st.coins), (int) ((x0 + x1) / 2), cy + 4,
					ready ? 0xC8A24A : 0x6E6B5D, 0);
			}
		}
		for (int n = 0; n < nodes; n++) {
			boolean src = starter && n == 0;
			// Node data: source nodes read as the regular weapon(s) feeding in.
			int item;
			int owned;
			String title;
			String name;
			String tip;
			if (src) {
				item = l.shownSource();
				owned = 0;
				for (Source so : l.sources) {
					owned = Math.max(owned, so.owned);
				}
				// Defaults to the first source's name when shownSource matches none.
				String shownName = l.sources[0].name;
				for (Source so : l.sources) {
					if (so.item == item) {
						shownName = so.name;
					}
				}
				// With three sources, the node reads the shown name followed by " +2".
				name = l.sources.length > 1 ? shownName + " +" + (l.sources.length - 1) : shownName;
				title = "Regular";
				StringBuilder tipBuilder = new StringBuilder("Any of: ");
				for (int i = 0; i < l.sources.length; i++) {
					tipBuilder.append(i > 0 ? ", " : "").append(l.sources[i].name);
				}
				tip = tipBuilder.toString();
				if (l.combine()) {
					title = "All " + l.sources.length;
					name = l.sources.length + " tier V items";
					tip = "Uses ALL of: " + l.allSources(", ");
					for (Source so : l.sources) {
						// owned starts at the maximum, so taking the minimum yields the lowest
						// holding. A combine node only looks held when every source is held.
						owned = Math.min(owned, so.owned);
					}
				}
			} else {
				// The starter node shifts the tier index down by one.
				Tier t = l.tiers[starter ? n - 1 : n];
				item = t.item;
				owned = t.owned;
				name = t.name;
				title = tierLabel(starter ? n - 1 : n);
				tip = t.name + (t.levels.isEmpty() ? " - no level needed" : " - needs " + t.levels)
					+ (t.levelsOk ? "" : " (you don't have them yet)");
			}
			Rect hit = new Rect(cx[n] - slotW / 2 + 2, r.y, slotW - 4, r.h);
			boolean hot = ctx.hover(hit);
			// The key packs the line index above the node number; a line has at most 7 nodes.
			float a = ctx.anim(K_NODE | ((long) index << 8) | n, hot);
			boolean onYou = owned == 3 || owned == 2;
			Text.center(Text.small, title, cx[n], r.y, src ? 0xA39D88 : 0xC8A24A, 0);
			if (onYou) {
				Gfx.glow(cx[n] - radius, cy - radius, radius * 2, radius * 2, radius, Theme.EMERALD,
					(int) (40 + 30 * pulse), 4);
			}
			Gfx.fillCircle(cx[n], cy, radius + 2, 0x040505, 256);
			Gfx.fillCircle(cx[n], cy, radius, Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, a), 256);
			Gfx.fillCircle(cx[n], cy + 2, radius - 4, 0x090C0B, 200);
			int ring = onYou ? Theme.EMERALD
				: owned == 1 ? 0xC8A24A : src ? Theme.CARD_EDGE_LIGHT : 0x7D6127;
			Gfx.ring(cx[n], cy, radius, 1.6f, Gfx.mix(ring, 0xF2D98E, a * 0.5f), 256);
			if (item > 0) {
				Icons.drawItemFit(item, cx[n], cy, compact ? 28 : 36,
					owned == 0 ? Icons.Style.LOCKED : Icons.Style.NORMAL, 256);
			}
			int ny = cy + radius + 4;
			List<String> nameLines = Text.wrap(Text.small, name, slotW - 6);
			int maxLines = compact ? 1 : 2;
			for (int k = 0; k < nameLines.size() && k < maxLines; k++) {
				// When the wrapped name needs more lines than allowed, the last shown line gets
				// "..." and is refitted to the slot.
				String line = k == maxLines - 1 && nameLines.size() > maxLines
					? Text.fit(Text.small, nameLines.get(k) + "...", slotW - 6)
					: nameLines.get(k);
				Text.center(Text.small, line, cx[n], ny + k * 11, 0xECE4CF, 0);
			}
			String where = ownedText(owned);
			if (!where.isEmpty() && !compact) {
				Text.center(Text.small, where, cx[n], ny + Math.min(maxLines, nameLines.size()) * 11,
					ownedColor(owned), 0);
			}
			// Bit 0x8000 keeps this tooltip id apart from the node's animation key.
			ctx.tooltip(hit, K_NODE | 0x8000L | ((long) index << 8) | n, tip);
		}
	}

	/**
	 * Returns the first step with that number, or null when the line has no such step.
	 */
	private static Step stepFor(Line l, int stepNo) {
		for (Step s : l.steps) {
			if (s.step == stepNo) {
				return s;
			}
		}
		return null;
	}

	/** The "next step" list: one card per legal transition. */
	private void renderSteps(UiContext ctx, Rect r, State s, Line l, int index, boolean compact) {
		// Lines without steps get an explanatory note of at most three lines instead of cards.
		if (l.steps.length == 0) {
			List<String> note = Text.wrap(Text.small, l.tiers.length == 1
				? l.tiers[0].name + " is a single-tier weapon: it has no upgrades. Get it from drops or shops."
				: "This line has no upgrades.", r.w - 8);
			for (int k = 0; k < note.size() && k < 3; k++) {
				Text.draw(Text.small, note.get(k), r.x + 4, r.y + 4 + k * 12, 0xA39D88, 0);
			}
			return;
		}
		int cardH = compact ? 42 : 50;
		int gap = 4;
		// Fixed-height cards with 4 px gaps and no trailing gap: 3 cards at 50 px give 158 px.
		int contentH = l.steps.length * (cardH + gap) - gap;
		int off = stepScroll.begin(ctx, r, contentH);
		int cw = r.w - (contentH > r.h ? ScrollArea.gutter() : 0);
		for (int k = 0; k < l.steps.length; k++) {
			int y = k * (cardH + gap);
			if (!stepScroll.visible(y, cardH)) {
				continue;
			}
			renderCard(ctx, new Rect(r.x, r.y + y - off, cw, cardH), s, l, index, l.steps[k]);
		}
		stepScroll.end(ctx);
	}

	private void renderCard(UiContext ctx, Rect r, State s, Line l, int index, Step st) {
		boolean ready = st.has(16);
		float pulse = ctx.pulse();
		int top = Theme.CARD_TOP;
		int fill = ready ? Gfx.blend(top, 0x3E3013, 80) : top;
		Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 230);
		Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, fill, Theme.BG_BOTTOM, 240);
		int edge = ready ? Gfx.mix(0x7D6127, 0xF2D98E, 0.3f + 0.4f * pulse) : Theme.CARD_EDGE_LIGHT;
		Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, edge, 220);
		// A success happened here: flash this step's card, not its neighbours.
		if (flashLine == index && flashStep == st.step) {
			// Progress through the flash: 900 ms in, t is 0.5 and the overlay alpha is 65. After
			// 1800 ms it stops drawing.
			float t = (ctx.now - flashAt) / (float) FLASH_MS;
			if (t >= 0 && t < 1) {
				Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, Theme.EMERALD, (int) (130 * (1 - t)));
			}
		}

		Tier target = l.target(st);
		int ix = r.x + 16;
		int iy = r.y + r.h / 2;
		// Step 0 with no resolvable source yields -1, and no "from" icon is drawn.
		int from = l.fromIcon(st);
		if (from > 0) {
			Icons.drawItemFit(from, ix, iy, 26,
				st.has(2) ? Icons.Style.NORMAL : Icons.Style.LOCKED, 256);
		}
		Icons.chevron(ix + 18, iy, 3.5f, 0, ready ? 0xF2D98E : 0x6E6B5D, 256);
		Icons.drawItemFit(target.item, ix + 36, iy, 26, Icons.Style.NORMAL, 256);

		// The action is the card's verb; dim + explained when it can't fire.
		int btnW = Math.min(84, r.w / 4);
		// At most 84 px, or a quarter of the card, vertically centred.
		Rect btn = new Rect(r.right() - 8 - btnW, r.y + (r.h - 24) / 2, btnW, 24);

		int tx = ix + 56;
		int tw = btn.x - 8 - tx;
		String title = (st.has(64) ? "Combine: "
			: st.step == 0 ? "Starter: " : "") + l.fromName(st) + " -> " + target.name;
		// Short cards pack their rows tighter.
		boolean tight = r.h < 46;
		Text.draw(Text.regular, Text.fit(Text.regular, title, tw), tx, r.y + (tight ? 2 : 4),
			ready ? 0xF2D98E : 0xECE4CF, 0);
		// Costs, spelled out with the actual coin sprite.
		int cy = r.y + (tight ? 16 : 21);
		// Bit 8 sets the base cost colour. Each currency also turns red on its own when the
		// player's total is below the cost.
		boolean afford = st.has(8);
		int costCol = afford ? 0xECE4CF : 0xFF9A7A;
		Icons.drawItemFit(TOKEN, tx + 7, cy + 6, 16, Icons.Style.NORMAL, 256);
		String tok = commas(st.tokens);
		Text.draw(Text.small, tok, tx + 16, cy,
			s.tokens >= st.tokens ? costCol : 0xFF9A7A, 0);
		int x2 = tx + 20 + Text.width(Text.small, tok) + 6;
		Icons.drawItemFit(COIN_PILE, x2 + 7, cy + 6, 18, Icons.Style.NORMAL, 256);
		String coins = shortNumber(st.coins);
		Text.draw(Text.small, coins, x2 + 17, cy,
			s.coins >= st.coins ? costCol : 0xFF9A7A, 0);
		int x3 = x2 + 21 + Text.width(Text.small, coins) + 6;
		// Extra requirements are drawn only if room is left after the coin figure, and are fitted
		// to that room.
		if (!st.extra.isEmpty() && x3 < tx + tw) {
			Text.draw(Text.small, Text.fit(Text.small, st.extra, tx + tw - x3), x3, cy,
				0xA39D88, 0);
		}
		// The why-not line, or which levels gate the wielding.
		String note = !ready ? st.why
			: st.has(32) ? "Needs " + target.levels + " to wield"
			: "Ready to enchant!";
		int noteCol = !ready ? (st.has(4) ? 0xC8A24A : 0x6E6B5D)
			: st.has(32) ? 0xFFB35C : Theme.EMERALD_LIGHT;
		if (note != null && !note.isEmpty()) {
			Text.draw(Text.small, Text.fit(Text.small, note, tw), tx, r.y + (tight ? 28 : 34), noteCol, 0);
		}

		String why = ready ? null : st.why;
		// The button is enabled only when the step is ready. Its id packs line index and step
		// number onto K_BTN; steps stay below 7, clear of the footer's 0xFFD..0xFFF ids.
		if (Widgets.button(ctx, btn, ((long) index << 8) | K_BTN | st.step, "Enchant",
			Widgets.ButtonStyle.PRIMARY, ready)) {
			// The step is captured now; render sends line, step and source id together once the
			// dialog confirms.
			pendingLine = index;
			pendingStep = st.step;
			pendingItem = st.source;
			String body = "Uses your " + (st.has(64) ? l.allSources(", ") : l.fromName(st)) + " + "
				+ commas(st.tokens) + " Lansanor tokens + " + commas(st.coins) + " coins"
				+ (st.extra.isEmpty() ? "" : " " + st.extra) + ". Enchanting can't be undone."
				+ (st.has(32) ? " You need " + target.levels + " to wield it." : "");
			confirm.show("Enchant into " + target.name + "?", body, "Enchant", false, index, ctx.now);
		}
		if (why != null) {
			ctx.tooltip(btn, ((long) index << 8) | K_CARD | st.step, why);
		}
	}

	private void renderFooter(UiContext ctx, Rect r, State s) {
		int bw = 0;
		// The armour button and its tooltip appear only when state flag 4 is set; the note then
		// gives up that width.
		if (s.has(4)) {
			int btnW = Math.min(140, r.w / 4);
			Rect b = new Rect(r.right() - btnW, r.y, btnW, r.h);
			if (Widgets.button(ctx, b, K_BTN | 0xFFF, "Evolving armour", Widgets.ButtonStyle.SECONDARY, true)) {
				send("armour");
			}
			if (s.has(8)) {
				float p = ctx.pulse();
				Gfx.fillCircle(b.right() - 4, b.y + 3, 4.5f, Gfx.mix(0xC8A24A, 0xF2D98E, p), 256);
			}
			ctx.tooltip(b, K_BTN | 0xFFE, s.has(8)
				? "An armour set is ready to upgrade at the table" : "Your evolving armour sets");
			bw = btnW + 6;
		}
		// State flag 2 turns the note into a warning colour.
		int col = s.has(2) ? 0xFF9A7A : 0xA39D88;
		Rect noteRect = new Rect(r.x, r.y, r.w - bw, r.h);
		Text.draw(Text.small, Text.fit(Text.small, s.note, noteRect.w - 4), r.x + 2,
			Text.centerY(Text.small, r.y, r.h), col, 0);
		ctx.tooltip(noteRect, K_BTN | 0xFFD, s.note);
	}

	/**
	 * Id prefixes live in the upper 32 bits so that lower bits can carry line, node and step
	 * numbers without mixing families.
	 */
	private static final long K = 0xE00L << 32;
	private static final long K_ROW = 0xE01L << 32;
	private static final long K_CHIP = 0xE02L << 32;
	private static final long K_NODE = 0xE04L << 32;
	private static final long K_BTN = 0xE03L << 32;
	private static final long K_CARD = 0xE05L << 32;
	/**
	 * Height of a list row, shared by renderList's layout and its reveal offsets.
	 */
	private static final int ROW_H = 34;
	/**
	 * Duration of the success flash on a step card, in milliseconds.
	 */
	private static final int FLASH_MS = 1800;
}
