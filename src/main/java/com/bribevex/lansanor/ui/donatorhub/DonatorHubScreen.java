package com.bribevex.lansanor.ui.donatorhub;

import com.bribevex.Client;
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
import com.bribevex.graphics.RSFont;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.model.ChatCrown;

import java.util.List;
import java.util.function.IntFunction;

/**
 * Donator Hub screen: rank benefits, donator zones and prestige (::yell tag
 * and wardrobe), split over three tabs below a rank / spend-progress header.
 *
 * <p>{@link #sprites} resolves rank glyphs through the shared {@link Client}
 * sprite cache - the same images the chat crowns are drawn with.
 */
public final class DonatorHubScreen extends UiScreen {
	/** Resolves a {@code Client.spriteCache} image id to a rank glyph, or null. */
	public static IntFunction<Sprite> sprites = id -> Client.spriteCache.lookup(id);

	/** Tab labels, in tab order. */
	private static final String[] TAB_NAMES = {"Benefits", "Zones", "Prestige"};

	/** Base of this screen's widget ids. */
	private static final long K = 0x500_0000_0000L;
	/** Anim ids of the category tabs. */
	private static final long K_TAB = 0x501_0000_0000L;
	/** Anim ids of the rank cards. */
	private static final long K_RANK = 0x502_0000_0000L;
	/** Ids of the zone teleport buttons. */
	private static final long K_TP = 0x503_0000_0000L;
	/** Ids of the link and wardrobe buttons. */
	private static final long K_BTN = 0x504_0000_0000L;
	/** Id of the Battle Pass link. */
	private static final long K_BP = K_BTN | 1;
	/** Id of the Lansanor Store link. */
	private static final long K_STORE = K_BTN | 2;
	/** Anim ids of the zone cards. */
	private static final long K_ZONE = 0x505_0000_0000L;
	/** Tooltip ids. */
	private static final long K_TIP = 0x506_0000_0000L;

	private DonatorHubData.State state;
	private int tab = 0;
	/** Which rank is inspected on the Benefits tab. */
	private int selected = 1;
	private final ScrollArea perkScroll = new ScrollArea(0x50A_0000_0000L);
	private long busyUntil;

	public DonatorHubScreen() {
		super(5);
	}

	@Override
	public void onMessage(int tag, LansanorUiReader in) throws LansanorUiReader.MalformedException {
		if (tag != 1) return;
		// The message is parsed before any field changes, so a MalformedException leaves the
		// previous state, tab and selection untouched.
		DonatorHubData.State s = DonatorHubData.State.read(in);
		// This is captured before the screen is possibly opened below. It tells a first arrival
		// apart from a refresh of a screen already showing.
		boolean wasOpen = LansanorUi.isOpen(this);
		state = s;
		// Any server update lifts the double-send lock, so the reply to a request re-enables the
		// buttons at once.
		busyUntil = 0;
		// Take the server's tab and the default rank whenever the hub is opened
		// or wasn't showing yet.
		if (s.open() || !wasOpen) {
			// The tab comes straight from the server; render draws any value other than 1 or 2 as
			// Benefits.
			tab = s.tab;
			selected = defaultRank(s);
			perkScroll.reset();
		}
		// Only an explicit open request shows the screen.
		if (s.open()) LansanorUi.open(this);
	}

	/** The rank the hub should inspect by default: your own, else the lowest. */
	private static int defaultRank(DonatorHubData.State s) {
		// Your own rank is used only if it is listed; otherwise this falls back to the first
		// listed rank, or to 1 when the list is empty.
		if (s.rank >= 1 && s.rank(s.rank) != null) return s.rank;
		return s.ranks.isEmpty() ? 1 : s.ranks.get(0).tier;
	}

	@Override
	public void onReset() {
		state = null;
		tab = 0;
		busyUntil = 0;
	}

	@Override
	public boolean onKey(int keyCode) {
		// Tab cycles the top-level categories - the hub's one shortcut.
		if (keyCode == 9) {
			// This wraps from the last tab back to the first: 2 becomes (2 + 1) % 3 = 0.
			tab = (tab + 1) % TAB_NAMES.length;
			return true;
		}
		return false;
	}

	/** Asks the server for an action, briefly locking out double-sends. */
	private boolean request(long now, String action, int... args) {
		// Requests made while the lock holds are dropped, not queued. Each accepted request blocks
		// further sends until ctx.now passes now + 1200.
		if (now < busyUntil) return false;
		busyUntil = now + 1200;
		LansanorUi.sendCommand(5, action, args);
		return true;
	}

	// --- Layout -----------------------------------------------------------

	@Override
	public int preferredWidth() {
		return 660;
	}

	@Override
	public int preferredHeight() {
		return 440;
	}

	@Override
	public void render(UiContext ctx, Rect p) {
		DonatorHubData.State s = state;
		DonatorHubData.Rank mine = s == null ? null : s.rank(s.rank);
		// The subtitle stays null until the first state arrives.
		String sub = s == null ? null : (mine != null ? mine.name : "No donator rank")
				+ (s.staff() ? "  -  staff: every zone open" : "");
		Widgets.Frame frame = Widgets.frame(ctx, p, "Donator Hub", sub);
		if (frame.closeClicked) {
			LansanorUi.close();
			return;
		}

		Rect c = frame.content.inset(8, 6);
		if (s == null) {
			Widgets.emptyState(c, null, "Loading...", null);
			return;
		}

		// Below 330 px of content, the hero shrinks and drops its "Signed in as" line.
		boolean roomy = c.h >= 330;
		int heroH = roomy ? 72 : 58;
		hero(ctx, s, c.top(heroH), roomy);

		// Tab strip just under the hero; the Battle Pass / Store links sit at
		// its right end.
		Rect tabs = new Rect(c.x, c.y + heroH + 6 + 1, c.w, 24);
		tabRow(ctx, s, tabs);

		Rect body = new Rect(c.x, tabs.bottom() + 6, c.w, c.bottom() - tabs.bottom() - 6);
		// Any tab value other than 1 or 2 shows Benefits.
		switch (tab) {
			case 1:
				zones(ctx, s, body);
				break;
			case 2:
				prestige(ctx, s, body);
				break;
			default:
				benefits(ctx, s, body);
				break;
		}
	}

	/** Identity panel: rank orb, name, ::yell tag and the spend-progress bar. */
	private void hero(UiContext ctx, DonatorHubData.State s, Rect r, boolean roomy) {
		DonatorHubData.Rank mine = s.rank(s.rank);
		int accent = HubGlyphs.rankColor(s.rank);
		card(r, false, false);
		Gfx.gradientH(r.x + 1, r.y + 1, Math.min(220, r.w / 2), r.h - 2,
				Gfx.blend(Theme.CARD_TOP, accent, mine != null ? 40 : 14), Theme.CARD_TOP, 230);
		Gfx.hlineFade(r.x, r.y, r.w, mine != null ? accent : 0x7D6127, 120);

		// Rank orb: a crown on a dark disc tinted with the rank's colour.
		int orb = (r.h - 14) / 2;
		float ox = r.x + 10 + orb, oy = r.cy();
		Gfx.fillCircle(ox, oy, orb + 1.5f, 0x040505, 256);
		Gfx.fillCircle(ox, oy, orb, Gfx.blend(0x090C0B, accent, mine != null ? 34 : 10), 256);
		Gfx.ring(ox, oy, orb, 1.4f, mine != null ? 0xC8A24A : 0x7D6127, 256);
		if (mine != null) {
			// A soft pulsing halo so the rank feels active, not a splash screen.
			Gfx.ring(ox, oy, orb - 3, 1f, accent, (int) (90 + ctx.pulse() * 60));
		}
		HubGlyphs.crown(ox, oy + 1, orb * 0.62f, accent, mine != null || s.staff(), 256);

		int tx = Math.round(ox + orb + 12);
		int right = r.right() - 10;
		// The bar width is two fifths of the hero, clamped to between 150 and 250 px. For example,
		// r.w = 644 gives 257, which is clamped to 250.
		int barX = right - Math.max(150, Math.min(250, r.w * 2 / 5));
		int barW = right - barX;

		// Left column: name + status badges, then the tag / ::yell line.
		int row = r.y + (roomy ? 12 : 8);
		int tw = barX - 14 - tx;
		String name = mine != null ? mine.name : "No donator rank yet";
		Text.draw(Text.bold, Text.fit(Text.bold, name, tw), tx, row,
				mine != null ? 0xF2D98E : 0xECE4CF, 0);
		int nx = tx + Text.width(Text.bold, Text.fit(Text.bold, name, tw)) + 6;
		// Each badge is drawn only if it still fits before the progress bar; otherwise it is
		// dropped.
		if (s.staff() && nx + 40 < tx + tw) nx += Widgets.badge(nx, row, "Staff", 0x6FA8DC, null) + 4;
		if (s.granted() && nx + 60 < tx + tw) Widgets.badge(nx, row, "Granted", 0xC8A24A, null);

		int lineY = row + (roomy ? 20 : 17);
		if (mine != null) {
			// Chat crown, then the rank's ::yell tag and yell cooldown.
			int tagX = tx + rankIcon(s.rank, tx, lineY + 1, 1) + 5;
			String tag = mine.tag;
			Text.draw(Text.small, Text.fit(Text.small, tag, tx + tw - tagX), tagX, lineY, accent, 0);
			int after = tagX + Text.width(Text.small, tag) + 6;
			String yell = "::yell every " + mine.yellSeconds + "s";
			if (Text.width(Text.small, yell) + after <= tx + tw)
				Text.draw(Text.small, yell, after, lineY, 0xA39D88, 0);
		} else {
			Text.paragraph(Text.small, "Ranks come from your total spent in the Lansanor Store.",
					tx, lineY, tw, 2, 0xA39D88, 0);
		}
		if (roomy && mine != null) {
			Text.draw(Text.small, Text.fit(Text.small, "Signed in as " + s.player, tw), tx, lineY + 16, 0x6E6B5D, 0);
		}

		// Spend progress bar - how tier is earned, made concrete.
		int px = barX;
		int py = r.y + (roomy ? 12 : 8);
		DonatorHubData.Rank next = s.next();
		Text.draw(Text.small, "Total spent", px, py, 0xA39D88, 0);
		Text.draw(Text.small, "$" + s.totalSpent, px + Text.width(Text.small, "Total spent ") + 2, py, 0xF2D98E, 0);
		Text.right(Text.small, s.credits + (s.credits == 1 ? " credit" : " credits"), right, py, 0x6E6B5D, 0);
		Rect bar = new Rect(px, py + 14, barW, roomy ? 16 : 14);
		if (next != null) {
			int lo = s.spentFloor();
			// Progress is measured within the current tier, not from zero. With a floor of 50, a
			// next threshold of 100 and 75 spent, f = 25 / 50 = 0.5. Math.max(1, ...) keeps a
			// zero-width tier from dividing by zero.
			float f = (float) (s.totalSpent - lo) / Math.max(1, next.spend - lo);
			Widgets.progressBar(ctx, bar, f, "$" + s.totalSpent + " / $" + next.spend);
			String more = "$" + (next.spend - s.totalSpent) + " more for " + next.name;
			Text.draw(Text.small, Text.fit(Text.small, more, barW), px, bar.bottom() + 3, 0xA39D88, 0);
			ctx.tooltip(bar, K_TIP | 1, "Every Lansanor Store purchase counts towards your rank (bonds bought with credits don't)");
		} else {
			Widgets.progressBar(ctx, bar, 1f, "Highest rank");
			Text.draw(Text.small, Text.fit(Text.small, s.rank >= 3 ? "You hold the top donator rank." : "Every rank threshold reached.", barW),
					px, bar.bottom() + 3, Theme.EMERALD_LIGHT, 0);
		}
	}

	/**
	 * Draws the in-game chat crown for a rank - the same sprite the chat uses,
	 * fetched through {@link #sprites} - at the given scale. Without a sprite a
	 * vector crown is drawn instead. Returns the drawn width.
	 */
	private static int rankIcon(int rank, int x, int y, int scale) {
		Sprite s = sprite(rank);
		if (s == null) {
			// No chat crown sprite available: draw a vector crown instead.
			HubGlyphs.crown(x + 6, y + 5, 5f, HubGlyphs.rankColor(rank), true, 256);
			// The fallback crown is a fixed 12 px wide. Callers lay out the following text from
			// this width.
			return 12;
		}
		Icons.drawScaled(s, x, y, s.myWidth * scale, s.myHeight * scale, Icons.Style.NORMAL, 256);
		return s.myWidth * scale;
	}

	private static Sprite sprite(int rank) {
		// Only tiers 1 to 3 map to a chat crown. Any other tier gets no sprite, and callers fall
		// back to vector glyphs.
		ChatCrown crown = rank == 1 ? ChatCrown.DONATOR : rank == 2 ? ChatCrown.SUPER_DONATOR
				: rank == 3 ? ChatCrown.UBER_DONATOR : null;
		if (crown == null || sprites == null) return null;
		try {
			Sprite s = sprites.apply(crown.getSpriteId());
			// Empty or pixel-less sprites, and exceptions from the lookup, all count as "no
			// sprite", so the vector fallback is drawn instead.
			return s != null && s.myWidth > 0 && s.myHeight > 0 && s.myPixels != null ? s : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The category tabs, full-height, with link buttons to the adjacent systems. */
	private void tabRow(UiContext ctx, DonatorHubData.State s, Rect r) {
		int x = r.x;
		// About 200 px is reserved for the link buttons, and each tab gets 64 to 92 px. For
		// example, r.w = 644 gives (644 - 200) / 3 = 148, which is clamped to 92.
		int tw = Math.max(64, Math.min(92, (r.w - 200) / TAB_NAMES.length));
		for (int i = 0; i < TAB_NAMES.length; i++) {
			Rect tab = new Rect(x, r.y, tw, r.h);
			if (tabButton(ctx, tab, K_TAB | i, TAB_NAMES[i], i == this.tab)) {
				this.tab = i;
				perkScroll.reset();
			}
			x += tw + 4;
		}
		Gfx.hlineFade(r.x, r.bottom(), r.w, 0x7D6127, 150);

		// Links into systems that aren't donator-rank scoped (so they sit to the
		// right, apart from the tab strip).
		String bp = "Battle Pass (separate purchase)";
		int bw = Text.width(Text.small, bp) + 26;
		Rect bpr = new Rect(r.right() - bw, r.y + 3, bw, r.h - 6);
		if (link(ctx, bpr, K_BP, bp)) request(ctx.now, "bp");
		ctx.tooltip(bpr, K_TIP | 2, "Its own pass with its own screen - not part of any donator rank");

		String store = "Lansanor Store";
		int sw = Text.width(Text.small, store) + 26;
		Rect sr = new Rect(bpr.x - sw - 6, bpr.y, sw, bpr.h);
		// The Store link is drawn only if it clears the last tab; on narrow screens it is omitted
		// rather than overlapping.
		if (sr.x > x + 4) {
			if (link(ctx, sr, K_STORE, store)) request(ctx.now, "store");
			ctx.tooltip(sr, K_TIP | 3, "Opens the Lansanor Store (::store)");
		}
	}

	private static boolean tabButton(UiContext ctx, Rect r, long id, String label, boolean on) {
		boolean hot = ctx.hover(r);
		// Selection uses a second anim id derived from the same tab id, so the hover and selected
		// fades run as separate animations.
		float h = ctx.anim(id, hot), a = ctx.anim(id ^ 0x5E1EC7L, on, 160);
		if (a > 0) {
			Gfx.gradientRoundRect(r.x, r.y, r.w, r.h + 1, 3, Gfx.blend(Theme.CARD_SELECTED, 0, 30), Theme.CARD_SELECTED, (int) (240 * a));
			Gfx.roundRect(r.x, r.y, r.w, r.h + 1, 3, 0x7D6127, (int) (200 * a));
			Gfx.fillRect(r.x + 3, r.bottom() - 1, r.w - 6, 2, Theme.EMERALD, (int) (256 * a));
			Gfx.hline(r.x + 5, r.bottom() - 2, r.w - 10, Theme.EMERALD_LIGHT, (int) (80 * a * (0.6f + ctx.pulse() * 0.4f)));
		}
		if (h > 0 && !on) Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, Theme.CARD_HOVER, (int) (160 * h));
		int tc = on ? 0xF2D98E : Gfx.mix(0xA39D88, 0xECE4CF, h);
		Text.center(on ? Text.bold : Text.regular, label, r.cx(), Text.centerY(Text.bold, r.y, r.h), tc, 0);
		return ctx.clicked(r);
	}

	private static boolean link(UiContext ctx, Rect r, long id, String label) {
		// The pressed look needs the press to have started inside the link, so dragging in from
		// outside doesn't depress it.
		boolean hot = ctx.hover(r), down = hot && ctx.mouseDown && r.contains(ctx.pressX, ctx.pressY);
		float h = ctx.anim(id, hot);
		Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 200);
		Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
				Gfx.mix(0x1F2823, 0x2C3A31, h), Gfx.mix(0x121714, 0x18201B, h), 256);
		Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, Gfx.mix(0x3E3013, 0x7D6127, h), 256);
		int c = Gfx.mix(0xC8A24A, 0xF2D98E, h);
		Text.draw(Text.small, label, r.x + 9, Text.centerY(Text.small, r.y, r.h) + (down ? 1 : 0), c, 0);
		Icons.chevron(r.right() - 9 + 1.5f * h, r.cy() + 0.5f, 2.6f, 0, c, 256);
		return ctx.clicked(r);
	}

	// --- Benefits ---------------------------------------------------------

	/** Rank list on the left, the inspected rank's perk breakdown on the right. */
	private void benefits(UiContext ctx, DonatorHubData.State s, Rect body) {
		List<DonatorHubData.Rank> ranks = s.ranks;
		if (ranks.isEmpty()) {
			Widgets.emptyState(body, null, "No ranks", null);
			return;
		}
		int lw = Math.max(146, Math.min(196, body.w * 31 / 100));
		Rect list = new Rect(body.x, body.y, lw, body.h);

		// Rows share the list height with 5 px gaps, capped at 60 px (or 64 px below a 220 px
		// body). For example, a 300 px list with 3 ranks gives (300 - 10) / 3 = 96, which is
		// capped to 60.
		int rowH = Math.min(body.h >= 220 ? 60 : 64, (list.h - (ranks.size() - 1) * 5) / ranks.size());
		for (int i = 0; i < ranks.size(); i++) {
			DonatorHubData.Rank rk = ranks.get(i);
			Rect r = new Rect(list.x, list.y + i * (rowH + 5), list.w, rowH);
			if (rankCard(ctx, s, rk, r)) {
				// The perk scroll resets only when a different rank is picked, so clicking the
				// inspected card again keeps its position.
				if (selected != rk.tier) perkScroll.reset();
				selected = rk.tier;
			}
		}

		// How-it-works note fills the rest of the list column.
		int ny = list.y + ranks.size() * (rowH + 5) + 3;
		// The note is shown only when at least 70 px remain under the rank cards.
		if (body.bottom() - ny >= 70) {
			Rect note = new Rect(list.x, ny, list.w, body.bottom() - ny);
			Widgets.well(note);
			Rect nc = note.inset(8, 6);
			Text.draw(Text.bold, "How ranks work", nc.x, nc.y, 0xF2D98E, 0);
			// This counts how many 12 px lines fit under the 17 px heading, with at least one
			// shown.
			int room = (nc.bottom() - nc.y - 17) / 12;
			Text.paragraph(Text.small, "Every Lansanor Store purchase counts towards your total spent (bonds bought with credits don't).",
					nc.x, nc.y + 17, nc.w, Math.max(1, room), 0xA39D88, 0);
		}

		DonatorHubData.Rank inspect = s.rank(selected);
		// If the selected tier isn't in the list, the lowest rank is shown instead.
		if (inspect == null) inspect = ranks.get(0);
		Rect perk = new Rect(body.x + lw + 8, body.y, body.w - lw - 8, body.h);
		Widgets.well(perk);
		perkList(ctx, s, inspect, perk.inset(8, 6));
	}

	/** One selectable rank card; returns true when clicked. */
	private boolean rankCard(UiContext ctx, DonatorHubData.State s, DonatorHubData.Rank rk, Rect r) {
		boolean on = rk.tier == selected, hot = ctx.hover(r);
		float h = ctx.anim(K_RANK | rk.tier, hot);
		int accent = HubGlyphs.rankColor(rk.tier);
		// Ranks are cumulative: any tier at or below the player's own counts as held.
		boolean have = s.rank >= rk.tier;
		card(r, on, false);
		if (h > 0 && !on) Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, Theme.CARD_HOVER, (int) (150 * h));
		if (on) {
			// A lit accent stripe down the inspected card.
			float gl = 0.6f + ctx.pulse() * 0.4f;
			Gfx.fillRect(r.x + 1, r.y + 4, 3, r.h - 8, accent, 256);
			Gfx.fillRect(r.x + 4, r.y + 4, 2, r.h - 8, accent, (int) (60 * gl));
		}
		float cr = Math.min(11, r.h * 0.2f);
		HubGlyphs.crown(r.x + 12 + cr, r.cy() - 1, cr, accent, true, !have && !on ? 190 : 256);

		int tx = Math.round(r.x + 20 + 2 * cr);
		int tw = r.right() - 6 - tx;
		int ty = r.y + (r.h - 28) / 2;
		Text.draw(Text.bold, Text.fit(Text.bold, rk.name, tw), tx, ty, on ? 0xF2D98E : have ? 0xECE4CF : 0xA39D88, 0);

		String sub;
		int sc;
		if (s.rank == rk.tier) {
			sub = "Your rank";
			sc = Theme.EMERALD_LIGHT;
		} else if (have) {
			sub = "Included";
			sc = Theme.EMERALD;
		} else {
			int need = rk.spend - s.totalSpent;
			// "to go" appears only when something has been spent but the threshold isn't reached
			// yet. With a threshold of 100 and 30 spent, this reads "$100  -  $70 to go". With
			// nothing spent it reads "$100 total spent".
			sub = "$" + rk.spend + (need > 0 && need < rk.spend ? "  -  $" + need + " to go" : " total spent");
			sc = 0x6E6B5D;
		}
		if (have) {
			HubGlyphs.check(tx + 3, ty + 21, 3f, sc, 256);
			Text.draw(Text.small, Text.fit(Text.small, sub, tw - 10), tx + 10, ty + 16, sc, 0);
		} else {
			Text.draw(Text.small, Text.fit(Text.small, sub, tw), tx, ty + 16, sc, 0);
		}
		return ctx.clicked(r);
	}

	/** The scrollable breakdown of the inspected rank's advantages. */
	private void perkList(UiContext ctx, DonatorHubData.State s, DonatorHubData.Rank rk, Rect r) {
		int accent = HubGlyphs.rankColor(rk.tier);
		boolean have = s.rank >= rk.tier;

		// Header: rank name + a status badge on the right.
		Text.draw(Text.bold, Text.fit(Text.bold, rk.name + " benefits", r.w - 90), r.x, r.y, 0xF2D98E, 0);
		String status = have ? (s.rank == rk.tier ? "Yours" : "Included") : "$" + rk.spend + " total spent";
		int bw = Widgets.badgeWidth(status, false);
		Widgets.badge(r.right() - bw, r.y, status, have ? Theme.EMERALD : accent, null);
		Widgets.separator(r.x, r.y + 18, r.w);

		// Footnote explaining the upgrade copy, kept below the scrolling list.
		String foot = rk.tier > 1 ? "Upgrade: better than the rank below." : "Higher ranks keep these perks and improve some of them.";
		int footH = r.h >= 200 ? 14 : 0;
		Rect list = new Rect(r.x, r.y + 24, r.w, r.h - 24 - footH);
		// The text width leaves room for the 22 px glyph column, the scroll gutter and, on tiers
		// above 1, the Upgrade capsule. This way wrapped lines never run under the capsule.
		int textW = list.w - 22 - ScrollArea.gutter() - (rk.tier > 1 ? Widgets.badgeWidth("Upgrade", false) + 14 : 4);

		// Perks are variable-height (long lines wrap), so draw from one running
		// offset rather than fixed rows.
		int gap = r.h >= 200 ? 9 : 3;
		int content = 0;
		// The content height uses the same rowHeight as the drawing loop, so the scroll extent
		// matches the rows drawn.
		for (DonatorHubData.Perk p : rk.perks) content += rowHeight(p, textW, gap);
		int off = perkScroll.begin(ctx, list, content);
		int y = list.y - off;
		int i = 0;
		for (DonatorHubData.Perk p : rk.perks) {
			int h = rowHeight(p, textW, gap), ty = y + gap / 2;
			// Off-screen rows are skipped, but y and i still advance below, so later rows keep
			// their positions and anim ids.
			if (perkScroll.visible(y - list.y + off, h)) {
				Rect row = new Rect(list.x, y, list.w - ScrollArea.gutter(), h);
				boolean hot = ctx.hover(row) && row.y >= list.y && row.bottom() <= list.bottom() + h;
				// The perk index fills the low 8 bits and the tier sits above it, so each rank's
				// rows animate independently. For example, tier 2, perk 3 gives 0x507_0000_0203. A
				// rank with 256 or more perks would share ids with the next tier.
				float a = ctx.anim(i | (rk.tier << 8 | 0x507_0000_0000L), hot);
				// Alternating bloom so adjacent perks read as a list, not a wall.
				if (i % 2 == 1) Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 2, 0xFFFFFF, 6);
				if (a > 0) Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 2, Theme.CARD_HOVER, (int) (150 * a));

				// Vector perk glyph so every line reads as a feature; rank perks
				// (kind 0) use the rank's crown in its accent colour.
				int glyphColor = p.kind == 0 ? accent : 0xF2D98E;
				// The sprite is checked first, so a missing chat crown falls back to the perk
				// glyph here rather than to rankIcon's vector crown.
				if (p.kind == 0 && sprite(rk.tier) != null) rankIcon(rk.tier, row.x + 6, ty + 2, 1);
				else HubGlyphs.perk(p.kind, row.x + 10, ty + 7.5f, glyphColor, 256);

				List<String> lines = Text.wrap(Text.small, p.text, textW);
				// This stops at three lines, the same cap rowHeight uses. Longer text is cut
				// rather than overflowing into the next row.
				for (int l = 0; l < lines.size() && l < 3; l++)
					Text.draw(Text.small, lines.get(l), row.x + 22, ty + 1 + l * 12, have ? 0xECE4CF : 0xA39D88, 0);
				if (p.better && rk.tier > 1) {
					// An emerald capsule marks a perk improved over the rank below.
					String up = "Upgrade";
					int uw = Widgets.badgeWidth(up, false) + 8;
					int bx = row.right() - uw;
					Gfx.fillRoundRect(bx, ty + 1, uw, 13, 6, Gfx.blend(Theme.EMERALD, 0, 170), 235);
					Gfx.roundRect(bx, ty + 1, uw, 13, 6, Theme.EMERALD, 210);
					HubGlyphs.up(bx + 7, ty + 7.5f, 3f, Theme.EMERALD_LIGHT, 256);
					Text.draw(Text.small, up, bx + 13, Text.centerY(Text.small, ty + 1, 13), Theme.EMERALD_LIGHT, 0);
				}
			}
			y += h;
			i++;
		}
		perkScroll.end(ctx);

		if (footH > 0) Text.draw(Text.small, Text.fit(Text.small, foot, r.w), r.x, r.bottom() - 11, 0x6E6B5D, 0);
	}

	/** Height of one perk row: the wrapped line count (capped at 3) plus a gap. */
	private static int rowHeight(DonatorHubData.Perk p, int textW, int gap) {
		// Even empty text gets at least one line. For example, 2 wrapped lines with a gap of 9
		// give 2 * 12 + 9 = 33.
		int lines = Math.max(1, Math.min(3, Text.wrap(Text.small, p.text, textW).size()));
		return lines * 12 + gap;
	}

	// --- Zones ------------------------------------------------------------

	/** One card per donator zone: facility glyphs, locked state, teleport. */
	private void zones(UiContext ctx, DonatorHubData.State s, Rect body) {
		List<DonatorHubData.Zone> zs = s.zones;
		if (zs.isEmpty()) {
			Widgets.emptyState(body, null, "No zones", null);
			return;
		}

		int gap = body.w < 520 ? 5 : 8;
		// All zones share one row in equal columns. For example, 644 px with 3 zones and an 8 px
		// gap gives (644 - 16) / 3 = 209 px per card.
		int cols = zs.size(), cw = (body.w - (cols - 1) * gap) / cols;
		for (int i = 0; i < zs.size(); i++) {
			Rect card = new Rect(body.x + i * (cw + gap), body.y, cw, body.h);
			zoneCard(ctx, s, zs.get(i), card);
		}
	}

	private void zoneCard(UiContext ctx, DonatorHubData.State s, DonatorHubData.Zone z, Rect r) {
		// Zone access is judged by s.access rather than s.rank, which the header ties to staff
		// having every zone open.
		boolean open = s.access >= z.tier;
		int accent = HubGlyphs.rankColor(z.tier);
		boolean hot = ctx.hover(r);
		float h = ctx.anim(K_ZONE | z.id, hot);

		// Shell: rounded card with a dimmed-but-legible locked treatment.
		Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
		Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
				open ? Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, 0.6f * h) : 0x151A17,
				open ? Theme.CARD : 0x0E1210, 256);
		Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
				open ? Gfx.mix(0x7D6127, 0xC8A24A, h) : 0x2A302C, 256);

		// Accent-washed header strip carrying the zone's name + tier insignia.
		Rect head = new Rect(r.x + 2, r.y + 2, r.w - 4, 40);
		Gfx.gradientV(head.x, head.y, head.w, head.h,
				Gfx.blend(open ? 0x1A2620 : 0x141816, accent, open ? 46 : 16),
				open ? Theme.CARD_TOP : 0x151A17, 256);
		Gfx.hlineFade(head.x, head.bottom(), head.w, open ? 0x7D6127 : 0x2A302C, 220);

		// The zone name steps down from bold to regular to small to fit the
		// card's width before it is truncated.
		int tx = head.x + 7;
		int tw = head.w - 12;
		String zName = z.name;
		RSFont nf = Text.width(Text.bold, zName) <= tw ? Text.bold
				: Text.width(Text.regular, zName) <= tw ? Text.regular : Text.small;
		Text.draw(nf, Text.fit(nf, zName, tw), tx, head.y + (nf == Text.small ? 5 : 4), open ? 0xF2D98E : 0xA39D88, 0);
		// Zone-numeral medallion: the zone's id in a ring, or a lock when closed.
		float mx = head.x + 14, my = head.y + 29;
		Gfx.fillCircle(mx, my, 8.5f, 0x040505, 256);
		Gfx.fillCircle(mx, my, 7.5f, open ? Gfx.blend(0x090C0B, accent, 70) : 0x1B1F1D, 256);
		Gfx.ring(mx, my, 7.5f, 1.1f, open ? 0xC8A24A : 0x4A4D45, 256);
		if (open) Text.center(Text.small, Integer.toString(z.id), Math.round(mx) + 1,
				Text.centerY(Text.small, Math.round(my - 8), 16), 0xF2D98E, 0);
		else HubGlyphs.lock(mx, my + 0.5f, 4.2f, false, 0x8A8676, 256);

		// Tier badge + open/locked pill along the header's lower edge, colour-keyed.
		DonatorHubData.Rank need = s.rank(z.tier);
		// Lower tiers read "X+" because higher ranks also qualify; tier 3 and above read "X only".
		// The badge is blank when the tier has no listed rank.
		String tier = need == null ? "" : (z.tier < 3 ? shortName(need) + "+" : shortName(need) + " only");
		int bx = head.x + 26;
		int bEnd = Widgets.badge(bx, head.y + 22, tier, accent, null) + 4 + bx;
		String rightBadge = open ? "Open" : "Locked";
		if (bEnd + Widgets.badgeWidth(rightBadge, false) <= head.right() - 2)
			Widgets.badge(bEnd, head.y + 22, rightBadge, open ? Theme.EMERALD : 0x8A8676, null);
		// Hovering the header shows the zone's grounds and its ::dz command.
		ctx.tooltip(head, K_TIP | (z.id + 16), z.grounds + "  (::dz " + z.id + ")");

		// Footer button anchored at the bottom; the facility list fills between.
		Rect btn = new Rect(r.x + 8, r.bottom() - 8 - 24, r.w - 16, 24);
		int listTop = head.bottom() + 5, listBot = btn.y - 4;
		int fx = r.x + 8;
		// The row height drops from 14 to 13 px when the facilities plus the caption wouldn't fit
		// at 14.
		int rowH = (listBot - listTop < z.facilities.size() * 14 + 13) ? 13 : 14;
		int ly = listTop;
		// The caption is shown only if every facility row still fits under it.
		if (listBot - ly >= z.facilities.size() * rowH + 13) {
			Text.draw(Text.small, "FACILITIES", fx, ly, open ? 0x6E6B5D : 0x55574F, -1);
			ly += 13;
		}
		for (int i = 0; i < z.facilities.size(); i++) {
			// Rows that would reach into the button area are dropped, with 1 px of slack.
			if (ly + rowH > listBot + 1) break;
			DonatorHubData.Facility f = z.facilities.get(i);
			HubGlyphs.facility(f.kind, fx + 5, ly + 6, open ? 256 : 110);
			int lx = fx + 14, lw = r.right() - 5 - lx;
			String fname = Text.fit(Text.small, f.label, lw);
			Text.draw(Text.small, fname, lx, ly, open ? 0xECE4CF : 0x6E6B5D, 0);
			// A tooltip with the full label is added only when the label was truncated.
			if (!fname.equals(f.label)) ctx.tooltip(new Rect(fx, ly, r.w - 12, rowH),
					K_TIP | (z.id * 16 + 64 + z.facilities.indexOf(f)), f.label);
			ly += rowH;
		}
		// Blurb fills whatever room the facility rows leave.
		if (listBot - ly >= 30) {
			ly += 4;
			Gfx.hlineFade(fx, ly, r.w - 18, 0x3E3013, 200);
			ly += 5;
			Text.paragraph(Text.small, z.blurb, fx, ly, r.w - 18, (listBot - ly) / 12,
					open ? 0xA39D88 : 0x6E6B5D, 0);
		}

		// Dim the body of locked cards.
		if (!open) Gfx.fillRoundRect(r.x + 2, head.bottom() + 1, r.w - 4, r.h - head.h - 4, 3, 0x000000, 40);
		boolean ready = ctx.now >= busyUntil;
		String label = open ? "Teleport" : "Needs " + (need == null ? "rank" : shortName(need));
		// The button is disabled while the request lock holds; request would also drop the click.
		if (Widgets.button(ctx, btn, K_TP | z.id, label,
				open ? Widgets.ButtonStyle.PRIMARY : Widgets.ButtonStyle.SECONDARY, open && ready))
			request(ctx.now, "tp", z.id);
		if (!open) ctx.tooltip(btn, K_TIP | (0x20 + z.id), need != null
				? z.name + " opens at " + need.name + " ($" + need.spend + " total spent)" : "Locked");
	}

	/** First word of a rank's name, for space-constrained badges. */
	private static String shortName(DonatorHubData.Rank r) {
		String n = r.name;
		int sp = n.indexOf(' ');
		// A name that starts with a space, or has no space at all, is returned whole.
		return sp > 0 ? n.substring(0, sp) : n;
	}

	// --- Prestige ---------------------------------------------------------

	/** The ::yell tag ladder plus the Wardrobe entry point. */
	private void prestige(UiContext ctx, DonatorHubData.State s, Rect body) {
		int split = body.w * 58 / 100;
		Rect col1 = new Rect(body.x, body.y, split, body.h);
		Rect col2 = new Rect(body.x + split + 8, body.y, body.w - split - 8, body.h);

		// Column 1 - the ::yell tag ladder, previewed live for the donator's name.
		Widgets.well(col1);
		Rect c = col1.inset(8, 6);
		Text.draw(Text.bold, "Rank icon and ::yell tag", c.x, c.y, 0xF2D98E, 0);
		Widgets.separator(c.x, c.y + 18, c.w);
		int y = c.y + 25;

		// The headline preview: how a ::yell actually reads at your current rank.
		DonatorHubData.Rank preview = s.rank(s.rank);
		// Players without a listed rank are shown the lowest rank's preview instead.
		if (preview == null && !s.ranks.isEmpty()) preview = s.ranks.get(0);
		if (preview != null) {
			String cap = s.rank >= 1 ? "How your ::yell looks"
					: "With " + preview.name + ", your ::yell looks like";
			Text.draw(Text.small, cap, c.x, y, 0xA39D88, 0);
			y += 13;
			Rect chat = new Rect(c.x, y, c.w, 20);
			Gfx.fillRoundRect(chat.x, chat.y, chat.w, chat.h, 3, 0x2A2014, 256);
			Gfx.gradientRoundRect(chat.x + 1, chat.y + 1, chat.w - 2, chat.h - 2, 2, 0xD8C9A3, 0xC4B48B, 256);
			String me = s.player != null && !s.player.isEmpty() ? s.player : "You";
			Text.draw(Text.regular, Text.fit(Text.regular, preview.tag + " " + me + ": Hello, everyone!", chat.w - 12),
					chat.x + 6, Text.centerY(Text.regular, chat.y, chat.h), 0x000000, -1);
			y += 26;
		}

		// Every rank's tag + ::yell cadence, with the ranks you hold picked out.
		List<DonatorHubData.Rank> ranks = s.ranks;
		// Rows are 20 to 26 px; Math.max(1, ...) keeps an empty rank list from dividing by zero.
		int rowH = Math.max(20, Math.min(26, (c.bottom() - y) / Math.max(1, ranks.size())));
		for (DonatorHubData.Rank rk : ranks) {
			// Ranks that don't fit are left out, with 2 px of slack.
			if (y + rowH > c.bottom() + 2) break;
			boolean have = s.rank >= rk.tier;
			Rect rr = new Rect(c.x, y, c.w, rowH - 2);
			Gfx.fillRoundRect(rr.x, rr.y, rr.w, rr.h, 3,
					have ? Gfx.blend(Theme.CARD, HubGlyphs.rankColor(rk.tier), 24) : Theme.CARD, 230);
			Gfx.roundRect(rr.x, rr.y, rr.w, rr.h, 3, have ? 0x7D6127 : Theme.CARD_EDGE_LIGHT, 200);
			int ix = rr.x + 6;
			// At least 10 px is reserved, so tags line up even with a narrow crown.
			int ixOff = Math.max(rankIcon(rk.tier, ix, rr.y + (rr.h - 11) / 2, 1), 10);
			int tagX = ix + ixOff + 6;
			Text.draw(Text.small, rk.tag, tagX, Text.centerY(Text.small, rr.y, rr.h),
					have ? HubGlyphs.rankColor(rk.tier) : 0x6E6B5D, 0);
			String yell = "every " + rk.yellSeconds + "s";
			int xr = rr.right() - 6;
			if (have) HubGlyphs.check(xr - 4, rr.cy(), 3f, Theme.EMERALD_LIGHT, 256);
			else HubGlyphs.lock(xr - 4, rr.cy() - 1, 3.6f, false, 0x6E6B5D, 256);
			Text.right(Text.small, yell, xr - 14, Text.centerY(Text.small, rr.y, rr.h), have ? 0xA39D88 : 0x6E6B5D, 0);
			y += rowH;
		}

		// Column 2 - the Wardrobe entry.
		card(col2, false, false);
		Rect wardrobe = col2.inset(9, 7);
		Text.draw(Text.bold, "Wardrobe", wardrobe.x, wardrobe.y, 0xF2D98E, 0);
		Widgets.separator(wardrobe.x, wardrobe.y + 18, wardrobe.w);
		int wy = wardrobe.y + 26;
		Text.paragraph(Text.small, "Cosmetic looks for your head, cape, body, legs and weapon, shown over the gear you wear. "
				+ "Cosmetics you unlock are kept here.", wardrobe.x, wy, wardrobe.w,
				Math.max(1, (wardrobe.bottom() - 30 - wy) / 12), 0xA39D88, 0);
		Rect go = new Rect(wardrobe.x, wardrobe.bottom() - 24, wardrobe.w, 24);
		if (Widgets.button(ctx, go, K_BTN | 3, "Open wardrobe", Widgets.ButtonStyle.SECONDARY, ctx.now >= busyUntil))
			request(ctx.now, "wardrobe");
		ctx.tooltip(go, K_TIP | 4, "Lists your unlocked cosmetics in the chat box (::wardrobe)");
	}

	private static void card(Rect r, boolean on, boolean hot) {
		Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
		Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
				on ? Theme.CARD_SELECTED : hot ? Theme.CARD_HOVER : Theme.CARD_TOP,
				on ? Gfx.blend(Theme.CARD_SELECTED, 0, 60) : Theme.CARD, 256);
		Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, on ? 0x7D6127 : Theme.CARD_EDGE_LIGHT, 256);
		Gfx.hline(r.x + 3, r.y + 1, r.w - 6, 0xFFFFFF, 12);
	}

}
