/*
 * Decodes server state for a skilling-task menu and draws it as a two-tab panel: the current task
 * with a difficulty board and a stats column, or a scrollable points shop. Each type 1 message
 * replaces the whole State. The screen opens when that state's open flag is set and it is not
 * already showing. Every frame, render reads the latest snapshot and hands off to renderTask or
 * renderShop by tab. Player actions go back as commands tagged 21 through send, which drops any
 * action within 600 ms of the last one. Tab switches and closing skip that gap, and onReset clears
 * the state so the loading placeholder shows until the next message.
 */
package com.bribevex.lansanor.ui.skillingtasks;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.ItemGrid;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.ScrollArea;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.UiScreen;
import com.bribevex.lansanor.ui.Widgets;

import java.util.ArrayList;
import java.util.List;

/** The skilling-task menu: get a task from a difficulty board, reroll or
 *  cancel it - and spend Skilling points in the points shop. */
public final class SkillingTasksScreen extends UiScreen {

	/**
	 * Widget-id bases: the high bits keep this screen's buttons, difficulty rows and shop offers
	 * apart, and the low bits carry an index, e.g. K_SHOP | 3 for the fourth offer.
	 */
	private static final long K = 0x1500_0000_0000L;
	private static final long K_BTN = 0x1501_0000_0000L;
	private static final long K_DIFF = 0x1502_0000_0000L;
	private static final long K_SHOP = 0x1503_0000_0000L;

	/**
	 * A snapshot decoded from one message; the only field the screen changes locally is tab.
	 */
	public static final class State {
		public int revision;
		public int flags;
		/** 0 = your task, 1 = the points shop. */
		public int tab;
		// difficulty board
		public final List<String> diffNames = new ArrayList<>();
		/**
		 * diffNames, diffPoints, diffOpen and diffLevels are parallel: index i in each describes
		 * one difficulty, and read appends to all four together so their sizes stay equal.
		 */
		public final List<Integer> diffPoints = new ArrayList<>();
		public final List<Boolean> diffOpen = new ArrayList<>();
		public final List<String> diffLevels = new ArrayList<>();
		// current task
		public String task = "", skill = "";
		public int icon;
		public int difficulty;
		public int done;
		public int amount;
		// progress
		public long points;
		public int streak;
		public int completed;
		public int streakBonus;
		/** Tasks left until the next collector fragment. */
		public int nextFragment;
		public String rerollCost = "";
		public String cancelCost = "";
		// shop: itemId, amount, cost
		public final List<int[]> shop = new ArrayList<>();
		public String notice = "";
		/** 0 points / 1 coins, when the wallet choice exists. */
		public int payWith = -1;

		/**
		 * Bit 0 of flags; bit 1 is checked in render to show that tasks are switched off.
		 */
		public boolean open() {
			return (flags & 0b01) != 0;
		}

		public boolean hasTask() {
			return !task.isEmpty();
		}

		/**
		 * Fields are read in a fixed order with no tags, so any change in what the server writes
		 * must be matched here field for field.
		 */
		public static State read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
			State s = new State();
			s.revision = in.u16();
			s.flags = in.u8();
			s.tab = in.u8();
			int diffs = in.count8(5);
			for (int i = 0; i < diffs; i++) {
				s.diffNames.add(in.str(40));
				s.diffPoints.add(in.u8());
				s.diffOpen.add(in.u8() != 0);
				s.diffLevels.add(in.str(40));
			}
			s.task = in.str(120);
			s.skill = in.str(40);
			s.icon = in.u16();
			s.difficulty = in.u8();
			s.done = in.u16();
			s.amount = in.u16();
			// Points arrive as two u16 halves, high half first: 0x0001 then 0x86A0 gives 65536 +
			// 34464 = 100000.
			s.points = ((long) in.u16() << 16) | in.u16();
			s.streak = in.u16();
			s.completed = in.u16();
			s.streakBonus = in.u8();
			s.nextFragment = in.u16();
			s.rerollCost = in.str(40);
			s.cancelCost = in.str(40);
			int shop = in.count8(40);
			for (int i = 0; i < shop; i++)
				s.shop.add(new int[]{in.u16(), in.u16(), in.u16()});
			s.notice = in.str(120);
			// Optional tail: only read when the server sent it.
			if (in.remaining() > 0)
				s.payWith = in.u8();
			return s;
		}
	}

	private State state;
	/**
	 * Time of the last accepted send; it starts at 0, so the first action always passes the gap
	 * check.
	 */
	private long sentAt;
	private static final int SEND_GAP_MS = 600;
	/**
	 * Indexed by difficulty; lookups clamp or fall back when the index runs past the end.
	 */
	private static final int[] DIFF_COLOURS = {8121001, 7317724, 15320646, 15501868, 14828602};

	private final ScrollArea shopScroll = new ScrollArea(K + 9);

	public SkillingTasksScreen() {
		super(21);
	}

	@Override
	public void onMessage(int type, LansanorUiReader in) throws LansanorUiReader.MalformedException {
		// Only type 1 carries state; other types are ignored.
		if (type != 1)
			return;
		State s = State.read(in);
		state = s;
		// The scroll resets only when the screen opens, so updates that arrive while it is showing
		// keep the shop's scroll position.
		if (s.open() && !LansanorUi.isOpen(this)) {
			shopScroll.reset();
			LansanorUi.open(this);
		}
	}

	@Override
	public void onClose() {
		try {
			// Tells the server the menu closed; a RuntimeException from sending is swallowed so
			// closing still completes.
			LansanorUi.sendCommand(21, "close");
		} catch (RuntimeException ignored) {
		}
	}

	@Override
	public void onReset() {
		state = null;
	}

	@Override
	public int preferredWidth() {
		return 600;
	}

	@Override
	public int preferredHeight() {
		return 430;
	}

	@Override
	public int minWidth() {
		return 520;
	}

	@Override
	public int minHeight() {
		return 380;
	}

	/**
	 * Throttle for player actions: within 600 ms of the last accepted send, the action is dropped
	 * and false is returned. Callers ignore the result, so a quick second click is lost rather
	 * than queued.
	 */
	private boolean send(String action, int... args) {
		long now = System.currentTimeMillis();
		if (now - sentAt < SEND_GAP_MS)
			return false;
		sentAt = now;
		LansanorUi.sendCommand(21, action, args);
		return true;
	}

	/**
	 * Falls back to "Item 42" for id 42 when the lookup throws or the definition has no name.
	 */
	static String itemName(int id) {
		try {
			String n = ItemDefinition.lookup(id).name;
			return n == null ? "Item " + id : n;
		} catch (RuntimeException e) {
			return "Item " + id;
		}
	}

	@Override
	public void render(UiContext ctx, Rect panel) {
		State s = state;
		// There is no subtitle until the first state arrives.
		String sub = s == null ? null : s.points + " Skilling points  -  streak "
				+ s.streak + "  -  " + s.completed + " tasks done";
		Widgets.Frame f = Widgets.frame(ctx, panel, "Skilling Tasks", sub);
		if (f.closeClicked) {
			LansanorUi.close();
			return;
		}
		if (s == null) {
			Widgets.emptyState(f.content, null, "Loading your task...", null);
			return;
		}
		Rect c = f.content.inset(8);
		// Tabs.
		int tabW = 130;
		Rect t1 = new Rect(c.x, c.y, tabW, 24);
		Rect t2 = new Rect(c.x + tabW + 6, c.y, tabW, 24);
		if (Widgets.button(ctx, t1, K_BTN + 1, "Task",
				s.tab == 0 ? Widgets.ButtonStyle.PRIMARY : Widgets.ButtonStyle.GHOST, true)) {
			// The tab changes locally at once, so the next frame shows it without waiting for the
			// server. The command skips send's throttle.
			if (s.tab != 0) {
				s.tab = 0;
				LansanorUi.sendCommand(21, "tab", 0);
			}
		}
		if (Widgets.button(ctx, t2, K_BTN + 2, "Points shop",
				s.tab == 1 ? Widgets.ButtonStyle.PRIMARY : Widgets.ButtonStyle.GHOST, true)) {
			if (s.tab != 1) {
				s.tab = 1;
				LansanorUi.sendCommand(21, "tab", 1);
			}
		}
		Text.right(Text.bold, s.points + " pts", c.right(), Text.centerY(Text.bold, c.y, 24), 15915406, 0);

		int footH = 18;
		// Body height is the content height minus the 24 px tab row, the 6 px gaps above and
		// below, and the footer: 360 - 24 - 12 - 18 = 306.
		Rect body = new Rect(c.x, c.y + 24 + 6, c.w, c.h - 24 - 12 - footH);
		Rect foot = new Rect(c.x, c.bottom() - footH, c.w, footH);
		if (s.tab == 1)
			renderShop(ctx, body, s);
		else
			renderTask(ctx, body, s);
		String footer;
		// Footer priority: a server notice first, then the switched-off flag (bit 1), then the
		// hint for the current tab. Only a notice uses the highlight colour.
		if (!s.notice.isEmpty())
			footer = s.notice;
		else if ((s.flags & 0b10) != 0)
			footer = "Skilling tasks are switched off right now.";
		else if (s.tab == 1)
			footer = "Skilling outfits: +0.5% XP per piece in their skill, +2.5% for the whole set.";
		else
			footer = "Only what you make with the skill counts - banking, buying or trading never does.";
		Text.center(Text.small, Text.fit(Text.small, footer, foot.w - 8), foot.cx(),
				Text.centerY(Text.small, foot.y, foot.h), s.notice.isEmpty() ? 10722696 : 15915406, 0);
	}

	private void renderTask(UiContext ctx, Rect r, State s) {
		int sideW = 170;
		Rect main = new Rect(r.x, r.y, r.w - sideW - 6, r.h);
		Rect side = new Rect(main.right() + 6, r.y, sideW, r.h);

		// Current task card.
		Rect cur = new Rect(main.x, main.y, main.w, 96);
		Widgets.well(cur);
		Rect in = cur.inset(10);
		if (s.hasTask()) {
			if (s.icon > 0)
				Icons.drawItemFit(s.icon, in.x + 18, in.y + 18, 32, Icons.Style.NORMAL, 256);
			// Difficulties past the colour table use the default text colour.
			int col = s.difficulty >= 0 && s.difficulty < DIFF_COLOURS.length
					? DIFF_COLOURS[s.difficulty] : 15525071;
			// An index beyond the board leaves the difficulty name empty.
			String dn = s.difficulty < s.diffNames.size() ? s.diffNames.get(s.difficulty) : "";
			Text.draw(Text.bold, Text.fit(Text.bold, s.task, in.w - 50), in.x + 42, in.y + 2, 15525071, 0);
			Text.draw(Text.small, s.skill + "  -  " + dn, in.x + 42, in.y + 20, col, 0);
			Rect bar = new Rect(in.x, in.y + 40, in.w, 16);
			// Progress is clamped to 1, so 30 of 20 shows a full bar, and it is 0 when amount is 0
			// to avoid dividing by zero.
			Widgets.progressBar(ctx, bar, s.amount <= 0 ? 0
					: Math.min(1f, (float) s.done / s.amount), s.done + " / " + s.amount);
			// Reroll / cancel; the labels show the price once the wallet choice is known.
			int bw = (in.w - 6) / 2;
			Rect rr = new Rect(in.x, in.bottom() - 20, bw, 20);
			Rect cc = new Rect(in.x + bw + 6, in.bottom() - 20, bw, 20);
			String rl = s.payWith >= 0 ? Text.fit(Text.bold, "Reroll: " + s.rerollCost, rr.w - 10) : "Reroll";
			String cl = s.payWith >= 0 ? Text.fit(Text.bold, "Cancel: " + s.cancelCost, cc.w - 10) : "Cancel";
			if (Widgets.button(ctx, rr, K_BTN + 10, rl, Widgets.ButtonStyle.SECONDARY, true))
				send("reroll");
			ctx.tooltip(rr, K_BTN + 11, "A new task of the same difficulty: " + s.rerollCost
					+ ". Your streak stays.");
			if (Widgets.button(ctx, cc, K_BTN + 12, cl, Widgets.ButtonStyle.DANGER, true))
				send("cancel");
			ctx.tooltip(cc, K_BTN + 13, "Drop the task: " + s.cancelCost + ". Your streak goes back to 0.");
		} else {
			Text.center(Text.bold, "No task right now", in.cx(), in.y + 18, 15525071, 0);
			Text.center(Text.small, "Pick a difficulty below. Harder tasks pay more points.",
					in.cx(), in.y + 40, 10722696, 0);
		}

		// Difficulty board.
		Rect grid = new Rect(main.x, cur.bottom() + 6, main.w, main.bottom() - cur.bottom() - 6);
		int n = s.diffNames.size();
		// Rows share the board height with 4 px gaps, capped at 46 px. For grid.h 200 and 5 rows:
		// (200 - 16) / 5 = 36. Math.max keeps an empty board from dividing by zero.
		int rowH = Math.min(46, (grid.h - (n - 1) * 4) / Math.max(1, n));
		for (int i = 0; i < n; i++) {
			Rect row = new Rect(grid.x, grid.y + i * (rowH + 4), grid.w, rowH);
			// A row reacts to hover or click only if that difficulty is open and no task is
			// active.
			boolean open = s.diffOpen.get(i) && !s.hasTask();
			boolean hot = open && ctx.hover(row);
			// Each row has its own hover animation id; its tooltip uses i + 100 so the two ids
			// never match.
			float a = ctx.anim(K_DIFF | i, hot);
			int col = DIFF_COLOURS[Math.min(i, DIFF_COLOURS.length - 1)];
			Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 3, Theme.CARD, 230);
			Gfx.roundRect(row.x, row.y, row.w, row.h, 3,
					Gfx.mix(Theme.CARD_EDGE_LIGHT, col, open ? 0.4f + 0.6f * a : 0f), 256);
			// The accent stripe is dimmed for locked difficulties whether or not a task is active.
			Gfx.fillRect(row.x + 1, row.y + 3, 3, row.h - 6, col, s.diffOpen.get(i) ? 256 : 90);
			int tc = s.diffOpen.get(i) ? 15525071 : 7236445;
			Text.draw(Text.bold, s.diffNames.get(i), row.x + 12, Text.centerY(Text.bold, row.y, row.h) - 6,
					s.diffOpen.get(i) ? col : tc, 0);
			Text.draw(Text.small, s.diffLevels.get(i), row.x + 12, Text.centerY(Text.small, row.y, row.h) + 7, tc, 0);
			Text.right(Text.bold, s.diffPoints.get(i) + " pts", row.right() - 10,
					Text.centerY(Text.bold, row.y, row.h), s.diffOpen.get(i) ? 15915406 : tc, 0);
			ctx.tooltip(row, K_DIFF | (i + 100), s.hasTask() ? "Finish, reroll or cancel your task first."
					: !s.diffOpen.get(i) ? "Your skill levels don't allow a task of this difficulty yet."
					: "Get a " + s.diffNames.get(i) + " task.");
			// The server gets the row index as the chosen difficulty.
			if (hot && ctx.clicked(row))
				send("assign", i);
		}

		// Right panel: streak, points and the fragment countdown.
		Widgets.well(side);
		Rect si = side.inset(10);
		int y = si.y;
		// Each stat block is 38 px tall, and stat returns the y for the next block.
		y = stat(si, y, "SKILLING POINTS", Long.toString(s.points), 15915406);
		y = stat(si, y, "STREAK", s.streak + (s.streakBonus > 0 ? "  (+" + s.streakBonus + "% points)" : ""),
				Theme.EMERALD_LIGHT);
		y = stat(si, y, "TASKS DONE", Integer.toString(s.completed), 15525071);
		y = stat(si, y, "NEXT COLLECTOR FRAGMENT", "in " + s.nextFragment
				+ (s.nextFragment == 1 ? " task" : " tasks"), 10976243);
		Icons.drawItemFit(32323, si.x + 14, y + 16, 26, Icons.Style.NORMAL, 256);
		Text.draw(Text.small, Text.fit(Text.small, "Fragments form", si.w - 32), si.x + 32, y + 6, 10722696, 0);
		Text.draw(Text.small, Text.fit(Text.small, "the Lansanor Collector pet", si.w - 32), si.x + 32, y + 19, 10722696, 0);

		// The wallet choice appears only when the optional payWith byte was sent.
		if (s.payWith >= 0) {
			// Choose whether rerolls and cancels cost points or coins.
			int py = si.bottom() - 40;
			Text.draw(Text.small, Text.fit(Text.small, "PAY REROLLS & CANCELS WITH", si.w),
					si.x, py, 7236445, 0);
			int hw = (si.w - 4) / 2;
			Rect pts = new Rect(si.x, py + 14, hw, 22);
			Rect gp = new Rect(si.x + hw + 4, py + 14, si.w - hw - 4, 22);
			boolean coins = s.payWith == 1;
			// Clicking the wallet that is already selected sends nothing; only a change is sent.
			if (Widgets.button(ctx, pts, K_BTN + 20, "Points",
					coins ? Widgets.ButtonStyle.GHOST : Widgets.ButtonStyle.PRIMARY, true) && coins)
				send("pay", 0);
			if (Widgets.button(ctx, gp, K_BTN + 21, "Coins",
					coins ? Widgets.ButtonStyle.PRIMARY : Widgets.ButtonStyle.GHOST, true) && !coins)
				send("pay", 1);
			ctx.tooltip(pts, K_BTN + 22, "Rerolls and cancels cost Skilling points.");
			ctx.tooltip(gp, K_BTN + 23, "Rerolls and cancels cost coins from your inventory.");
		}
	}

	private static int stat(Rect r, int y, String label, String value, int colour) {
		Text.draw(Text.small, label, r.x, y, 7236445, 0);
		Text.draw(Text.bold, Text.fit(Text.bold, value, r.w), r.x, y + 13, colour, 0);
		return y + 38;
	}

	private void renderShop(UiContext ctx, Rect r, State s) {
		Widgets.well(r);
		Rect view = r.inset(4);
		int rowH = 40, colW = 0, colGap = 4;
		// Two columns when there is room.
		int cols = view.w >= 520 ? 2 : 1;
		// Column width leaves room for the scroll gutter and the gap between columns.
		colW = (view.w - ScrollArea.gutter() - (cols - 1) * colGap) / cols;
		// Ceiling division: 5 offers in 2 columns need 3 rows.
		int rows = (s.shop.size() + cols - 1) / cols;
		// begin takes the total content height and returns the scroll offset that each row's y is
		// shifted by. It must be paired with end below.
		int top = shopScroll.begin(ctx, view, rows * rowH + colGap);
		for (int i = 0; i < s.shop.size(); i++) {
			// Offers fill row by row: with 2 columns, i = 3 lands in row 1, column 1.
			int row = i / cols, col = i % cols;
			int ry = row * rowH;
			// Draw only the rows the viewport will show.
			if (!shopScroll.visible(ry, rowH))
				continue;
			int[] offer = s.shop.get(i);
			Rect cell = new Rect(view.x + col * (colW + colGap), view.y + ry - top + 2,
					colW, rowH - colGap);
			// The Buy button is enabled only when points cover the offer's cost.
			boolean afford = s.points >= offer[2];
			// Only rows fully inside the viewport get a live Buy button.
			boolean inView = cell.y >= view.y && cell.bottom() <= view.bottom();
			Gfx.fillRoundRect(cell.x, cell.y, cell.w, cell.h, 3, Theme.CARD, 220);
			Icons.drawItemFit(offer[0], cell.x + 20, cell.cy(), 28, Icons.Style.NORMAL, 256);
			if (offer[1] > 1)
				Text.draw(Text.small, ItemGrid.shortAmount(offer[1]), cell.x + 4, cell.y + 2, 16776960, 0);
			Text.draw(Text.bold, Text.fit(Text.bold, itemName(offer[0]), cell.w - 118),
					cell.x + 40, Text.centerY(Text.bold, cell.y, cell.h) - 6, 15525071, 0);
			Text.draw(Text.small, offer[2] + " points", cell.x + 40,
					Text.centerY(Text.small, cell.y, cell.h) + 8, afford ? 15915406 : 7236445, 0);
			Rect buy = new Rect(cell.right() - 70, cell.y + (cell.h - 20) / 2, 62, 20);
			// Sends both the offer index and its item id.
			if (inView && Widgets.button(ctx, buy, K_SHOP | i, "Buy", Widgets.ButtonStyle.PRIMARY, afford))
				send("buy", i, offer[0]);
		}
		shopScroll.end(ctx);
	}
}
