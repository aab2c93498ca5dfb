package com.bribevex.lansanor.ui.prestige;

import com.bribevex.lansanor.ui.ConfirmDialog;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.UiScreen;
import com.bribevex.lansanor.ui.Widgets;
import com.bribevex.graphics.RSFont;

import java.util.List;

/**
 * 'Skill Prestige' — all 23 skills at a glance and the selected one in detail.
 *
 * The screen renders the {@link PrestigeData} state the server pushes and sends
 * the {@code prestige} command once the player confirms it. The left grid shows
 * every skill tile with its level, prestige and state colour; the right pane
 * shows the selected skill's detail card with the prestige button.
 */
public final class PrestigeScreen extends UiScreen {
	// Interface keys: base, tiles, the prestige button and misc widgets.
	private static final long K = 0xA00_0000_0000L;
	/**
	 * Each key block leaves the low bits for the widget inside it: tile keys add the skill index
	 * (0..22), and tooltips add 0x100 so they never share a key with a tile or button animation.
	 */
	private static final long K_BTN = 0xA02_0000_0000L;
	private static final long K_TILE = 0xA01_0000_0000L;
	private static final long K_MISC = 0xA03_0000_0000L;
	/**
	 * Celebration progress is elapsed time over this, so t reaches 1.0 after 1600 ms.
	 */
	private static final int CELEBRATE_MS = 1_600;

	private PrestigeData.State state;
	/**
	 * -1 means nothing picked yet; render replaces any value outside 0..22 before the detail pane
	 * indexes skills with it.
	 */
	private int selected = -1;
	private final ConfirmDialog confirm = new ConfirmDialog(K_MISC | 1);
	/** The skill whose celebration is playing, and when. */
	private int celebrateSkill = -1;
	private long celebrateAt;
	/** Whether the celebrated prestige reached the max. */
	private boolean celebrateMax;
	/** When the last command was sent, for throttling. */
	private long sentAt;
	// Rects from the last layout.
	private final Rect[] tileRects = new Rect[23];
	private Rect buttonRect;

	public PrestigeScreen() {
		super(10);
	}

	// ---- Server messages -----------------------------------------------

	@Override
	public void onMessage(int type, LansanorUiReader in) throws LansanorUiReader.MalformedException {
		long now = System.currentTimeMillis();
		switch (type) {
			case 1 -> {
				// If this read throws, nothing below runs, so the previous state and selection
				// survive a malformed message.
				PrestigeData.State s = PrestigeData.State.read(in);
				// A server focus (not 255) wins; otherwise keep the player's own pick
				// unless the panel is being opened or nothing is picked yet.
				if (s.focus != 255) selected = s.focus;
				else if (s.open() || selected < 0) selected = defaultSelection(s);
				state = s;
				PrestigeData.setCounts(s.counts());
				// Kept at 1 or more even if the server sends 0.
				PrestigeMarks.maxPrestige = Math.max(1, s.max);
				if (s.open() && !LansanorUi.isOpen(this)) {
					confirm.cancel(); // a fresh panel open never inherits a stale dialog
					LansanorUi.open(this);
				}
			}
			case 2 -> PrestigeData.setCounts(PrestigeData.readCounts(in));
			case 3 -> {
				// All three bytes are read before the range check, so an ignored message still
				// consumes its whole body.
				int skill = in.u8();
				int prestige = in.u8();
				boolean max = (in.u8() & 1) != 0;
				// Out-of-range skills are dropped: NAMES and the tiles only cover 0..22.
				if (skill < 23) {
					celebrateSkill = skill;
					celebrateAt = now;
					celebrateMax = max;
					if (!LansanorUi.isOpen(this)) // no card to celebrate on — still tell the player
						LansanorUi.toast(PrestigeData.NAMES[skill] + " prestige " + prestige
							+ (max ? " - MAX!" : "!"), 1);
				}
			}
			default -> { /* unknown message types are ignored */ }
		}
	}

	/** The card to show: a skill that is ready to prestige now, failing
	 *  that the most-prestiged one. */
	static int defaultSelection(PrestigeData.State s) {
		// Starting bestP at -1 means skill 0 wins when nothing has prestiged; the strict > keeps
		// the lowest index on ties. Expects 23 entries in s.skills.
		int best = 0, bestP = -1;
		for (int i = 0; i < 23; i++) {
			if (s.skills[i].ready()) return i;
			if (s.skills[i].prestige > bestP) { best = i; bestP = s.skills[i].prestige; }
		}
		return best;
	}

	@Override
	public void onClose() {
		confirm.cancel();
		// Sending on close can fail when the connection is gone; closing must still finish.
		try { LansanorUi.sendCommand(10, "close"); }
		catch (RuntimeException ignored) { /* never throw from the close path */ }
	}

	@Override
	public void onReset() {
		state = null;
		selected = -1;
		celebrateSkill = -1;
		confirm.cancel();
		PrestigeData.resetCounts();
	}

	// ---- Keys -----------------------------------------------------------

	@Override
	public boolean onEscape() {
		if (confirm.isOpen()) {
			confirm.cancel(); // Escape backs out one level: dialog first, panel second
			return true;
		}
		return false;
	}

	@Override
	public boolean onKey(int key) {
		// Enter (LF or CR) confirms a pending dialog.
		if (confirm.isOpen() && (key == 10 || key == 13)) {
			confirm.confirmByKey();
			return true;
		}
		return false;
	}

	// ---- Layout ----------------------------------------------------------

	@Override
	public int preferredWidth() {
		return 700;
	}

	@Override
	public int preferredHeight() {
		return 460;
	}

	/** Sends at most one command per 600 ms; returns false when throttled. */
	private boolean send(String action, int... args) {
		long now = System.currentTimeMillis();
		// sentAt starts at 0, so the first command always goes through.
		if (now - sentAt < 600L) return false;
		sentAt = now;
		LansanorUi.sendCommand(10, action, args);
		return true;
	}

	// ---- Render ----------------------------------------------------------

	@Override
	public void render(UiContext ctx, Rect panel) {
		PrestigeData.State s = state;
		Widgets.Frame f = Widgets.frame(ctx, panel, "Skill Prestige", s == null ? null :
			"Total prestige " + s.total + "  -  max " + s.max + " per skill"
				+ (s.readyCount() > 0 ? "  -  " + s.readyCount() + " ready" : ""));
		if (f.closeClicked) { LansanorUi.close(); return; }
		if (s == null) {
			Widgets.emptyState(f.content, null, "Loading your skills...", null);
			return;
		}
		// Also catches a server focus outside 0..22, which onMessage stores unchecked.
		if (selected < 0 || selected >= 23) selected = defaultSelection(s);
		// The panes take no input while the confirmation dialog is up.
		ctx.inputEnabled = !confirm.isOpen();

		Rect body = f.content.inset(8);
		// Both the size and the spacing constants below switch on this one flag.
		boolean roomy = body.h >= 380 && body.w >= 640; // full-size layout
		int footerH = roomy ? 30 : 26;
		Rect view = new Rect(body.x, body.y, body.w, body.h - footerH - 6);
		// Capped in pixels and as a share of the width: a roomy view 684 wide gives min(330,
		// 684*47/100 = 321) = 321.
		int leftW = Math.min(roomy ? 330 : 250, view.w * (roomy ? 47 : 44) / 100);
		Rect left = new Rect(view.x, view.y, leftW, view.h);
		// The right pane starts 8 px after the grid (6 gap + 2) and takes the rest of the width.
		Rect right = new Rect(left.right() + 6 + 2, view.y, view.right() - left.right() - 6 - 2, view.h);

		renderGrid(ctx, left, s, roomy);
		renderDetail(ctx, right, s, roomy);
		renderFooter(new Rect(body.x, body.bottom() - footerH, body.w, footerH), s);
		// Restored before the dialog renders, so the dialog itself still gets input.
		ctx.inputEnabled = true;

		// The dialog paints last, over both panes.
		ConfirmDialog.Result r = confirm.render(ctx, panel);
		if (r == ConfirmDialog.Result.CONFIRMED) {
			sentAt = 0L; // a confirmed prestige is never throttled
			send("prestige", confirm.payload());
		}
	}

	/** The fixed 3-column grid over the pane's own bounds — always in view, no
	 *  scrolling. Cells without a skill show the total tile. */
	private void renderGrid(UiContext ctx, Rect r, PrestigeData.State s, boolean roomy) {
		Widgets.well(r);
		// GRID length must be a multiple of 3; a trailing partial row would be drawn outside the
		// pane.
		int rows = PrestigeData.GRID.length / 3;
		int gap = roomy ? 4 : 3;
		Rect pad = r.inset(roomy ? 6 : 4);
		// Integer division drops the remainder: pad.w 309 and gap 4 give tiles of 100, and the
		// last column takes pad.right() - x = 101.
		int tileW = (pad.w - gap * 2) / 3;
		int tileH = (pad.h - gap * (rows - 1)) / rows;
		for (int i = 0; i < PrestigeData.GRID.length; i++) {
			int col = i % 3, row = i / 3;
			int x = pad.x + col * (tileW + gap);
			int y = pad.y + row * (tileH + gap);
			int w = col == 2 ? pad.right() - x : tileW; // last column soaks rounding
			int skill = PrestigeData.GRID[i];
			Rect tile = new Rect(x, y, w, tileH);
			// Negative GRID entries mark the total tile.
			if (skill < 0) renderTotalTile(tile, s, roomy);
			else renderTile(ctx, tile, skill, s, roomy);
		}
	}

	private void renderTile(UiContext ctx, Rect r, int skill, PrestigeData.State st, boolean roomy) {
		PrestigeData.Skill s = st.skills[skill];
		// Recorded only when a tile is drawn, so entries stay null until the first layout.
		tileRects[skill] = r;
		boolean sel = selected == skill;
		boolean hot = ctx.hover(r);
		float ha = ctx.anim(K_TILE | skill, hot);
		float pulse = ctx.pulse();
		boolean maxed = s.maxed();

		int base = sel ? Theme.CARD_SELECTED : Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, ha);
		Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, 0x04_0505, 256); // hard 1px shadow edge
		Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2, base, Theme.BG_BOTTOM, 240);
		// A tint wash on tiles that have prestiged.
		if (s.prestige > 0) {
			int tint = maxed ? PrestigeGfx.MAX_GOLD : PrestigeGfx.PURPLE;
			Gfx.gradientH(r.x + 1, r.y + 1, r.w - 2, r.h - 2,
				Gfx.blend(base, tint, maxed ? 0x28 : 0x22), base, 160);
		}

		// Border: resting tiles keep the card outline; ready / max-prestige /
		// selected tiles take their state colours, selection last.
		int edge = Theme.CARD_EDGE_LIGHT;
		if (s.ready()) {
			edge = Gfx.mix(Theme.EMERALD_DARK, Theme.EMERALD_LIGHT, 0.3f + 0.5f * pulse);
			Gfx.glow(r.x, r.y, r.w, r.h, 3, Theme.EMERALD, (int) (40 + 50 * pulse), 3);
		} else if (maxed) {
			edge = Gfx.mix(0x7D_6127, PrestigeGfx.MAX_GOLD, 0.35f + 0.3f * pulse);
		}
		// Selection is applied after ready and max, so it always wins the border colour.
		if (sel) edge = Gfx.mix(0xC8_A24A, 0xF2_D98E, 0.4f + 0.4f * pulse);
		Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2, edge, 230);
		if (sel) Gfx.fillRect(r.x + 1, r.y + 3, 2, r.h - 6, 0xF2_D98E, 220); // selected accent bar

		int pad = 6;
		int iconSize = Math.min(r.h - 6, roomy ? 26 : 20);
		int icx = r.x + 4 + iconSize / 2;
		// Greyed only while below the required level and never prestiged; a prestiged skill keeps
		// full colour at any level.
		boolean grey = s.level < st.reqLevel && s.prestige == 0;
		PrestigeGfx.skillIcon(skill, icx, r.cy(), iconSize, false, grey ? 190 : 256);
		int tx = icx + iconSize / 2 + (roomy ? 6 : pad - 2);
		int levelColor = s.level >= st.reqLevel ? 0xF2_D98E : 0xEC_E4CF;
		if (roomy && r.h >= 34) {
			Text.draw(Text.small, Text.fit(Text.small, PrestigeData.NAMES[skill], r.right() - tx - 4),
				tx, r.y + 4, 0xA3_9D88, 0);
			int by = r.bottom() - 4 - Text.lineHeight(Text.bold);
			Text.draw(Text.bold, Integer.toString(s.level), tx, by, levelColor, 0);
		} else {
			Text.draw(Text.regular, Integer.toString(s.level), tx,
				s.prestige > 0 ? r.y + 2 : Text.centerY(Text.regular, r.y, r.h), levelColor, 0);
		}
		// Right edge: the prestige badge for prestiged skills, a bare pulsing
		// star while only ready.
		if (s.prestige > 0) {
			if (roomy && r.h >= 34) PrestigeGfx.badge(r.right() - 4, r.bottom() - 17, s.prestige, maxed, 256);
			else PrestigeGfx.tabBadge(r.right() - 3, r.bottom() - 2, s.prestige, maxed);
		} else if (s.ready()) {
			Icons.star(r.right() - 9, r.cy(), 4.5f, false,
				Gfx.mix(Theme.EMERALD, Theme.EMERALD_LIGHT, pulse), 256);
		}
		// Ready-to-prestige tiles with a standing prestige keep their little pulse dot too.
		if (s.ready() && s.prestige > 0) {
			Gfx.fillCircle(r.right() - 5, r.y + 5, 2.4f, Theme.EMERALD_LIGHT,
				(int) (150 + 100 * pulse));
		}
		// Celebration burst for the skill that just prestiged.
		if (celebrateSkill == skill) {
			// Only the skill in celebrateSkill gets a burst, and t keeps growing past 1.0;
			// celebrateSkill is cleared only by onReset.
			float t = (ctx.now - celebrateAt) / (float) CELEBRATE_MS;
			PrestigeGfx.burst(r.cx(), r.cy(), Math.max(r.w, r.h) * 0.55f, t,
				celebrateMax ? PrestigeGfx.MAX_GOLD : PrestigeGfx.PURPLE_LIGHT);
		}

		String tip = PrestigeData.NAMES[skill] + ": level " + s.level + ", prestige "
			+ s.prestige + "/" + st.max + (s.now.isEmpty() ? "" : " (" + s.now + ")")
			+ (s.ready() ? " - ready!" : "");
		ctx.tooltip(r, K_TILE | 0x100L | skill, tip);
		if (ctx.clicked(r)) selected = skill;
	}

	/** The Total tile: the sum of every skill's prestige, no state colours. */
	private void renderTotalTile(Rect r, PrestigeData.State s, boolean roomy) {
		Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, 0x04_0505, 200);
		Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2,
			Gfx.blend(Theme.CARD_TOP, PrestigeGfx.PURPLE_DARK, 110), Theme.BG_BOTTOM, 230);
		Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2, PrestigeGfx.PURPLE_DARK, 230);
		if (roomy && r.h >= 34) {
			Text.center(Text.small, "Total", r.cx(), r.y + 4, 0xA3_9D88, 0);
			String n = Integer.toString(s.total);
			int w = Text.width(Text.bold, n);
			Icons.star(r.cx() - w / 2 - 7, r.bottom() - 11, 5f, true, PrestigeGfx.PURPLE_LIGHT, 256);
			Text.draw(Text.bold, n, r.cx() - w / 2 + 1, r.bottom() - 4 - Text.lineHeight(Text.bold), PrestigeGfx.PURPLE_LIGHT, 0);
		} else {
			String n = Integer.toString(s.total);
			int w = Text.width(Text.regular, n);
			Icons.star(r.cx() - w / 2 - 6, r.cy(), 4.5f, true, PrestigeGfx.PURPLE_LIGHT, 256);
			Text.draw(Text.regular, n, r.cx() - w / 2 + 1, Text.centerY(Text.regular, r.y, r.h), PrestigeGfx.PURPLE_LIGHT, 0);
		}
	}

	private void renderDetail(UiContext ctx, Rect r, PrestigeData.State st, boolean roomy) {
		// Relies on render having already clamped selected to 0..22.
		int skill = selected;
		PrestigeData.Skill s = st.skills[skill];
		String name = PrestigeData.NAMES[skill];
		boolean maxed = s.maxed();
		float pulse = ctx.pulse();

		Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 5, 0x04_0505, 256); // hard 1px shadow edge
		Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 4, Theme.CARD_TOP, Theme.BG_BOTTOM, 245);
		// Header wash tinted by the skill's prestige state.
		int headH = roomy ? 74 : 54;
		int tint = maxed ? PrestigeGfx.MAX_GOLD : s.prestige > 0 ? PrestigeGfx.PURPLE : Theme.EMERALD;
		Gfx.gradientV(r.x + 2, r.y + 2, r.w - 4, headH, Gfx.blend(Theme.CARD_TOP, tint, 40), Theme.CARD_TOP, 210);
		Gfx.hline(r.x + 3, r.y + 1, r.w - 6, tint, 220); // tint rule across the top
		Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 4,
			maxed ? Gfx.mix(0x7D_6127, PrestigeGfx.MAX_GOLD, 0.3f + 0.3f * pulse) : Theme.CARD_EDGE_LIGHT, 220);

		int pad = roomy ? 12 : 8;
		int x = r.x + pad, w = r.w - pad * 2;
		int y = r.y;

		// Hero block: the skill icon drawn big inside a medallion, the name and
		// a coloured kind tag.
		int iconY = y + (roomy ? 10 : 7);
		int iconSize = roomy ? 48 : 34;
		Gfx.fillCircle(x + iconSize / 2f, iconY + iconSize / 2f, iconSize / 2f + 2f, 0x09_0C0B, 220);
		Gfx.ring(x + iconSize / 2f, iconY + iconSize / 2f, iconSize / 2f + 2f, 1.2f,
			maxed ? PrestigeGfx.MAX_GOLD : s.prestige > 0 ? PrestigeGfx.PURPLE : 0x7D_6127, 230);
		PrestigeGfx.skillIconLarge(skill, x + iconSize / 2, iconY + iconSize / 2, iconSize - 10, 256);
		if (celebrateSkill == skill) {
			float t = (ctx.now - celebrateAt) / (float) CELEBRATE_MS;
			PrestigeGfx.burst(x + iconSize / 2, iconY + iconSize / 2, iconSize * 0.75f, t,
				celebrateMax ? PrestigeGfx.MAX_GOLD : PrestigeGfx.PURPLE_LIGHT);
		}
		int hx = x + iconSize + (roomy ? 12 : 8);
		Text.draw(Text.bold, name, hx, iconY + (roomy ? 2 : 0), 0xF2_D98E, 0);

		// The kind tag is a chip next to the name.
		String kindName = s.kind == 2 ? "Combat bonus" : "XP bonus";
		int kindX = hx + Text.width(Text.bold, name) + 8;
		Widgets.badge(kindX, iconY + (roomy ? 2 : 0), kindName,
			s.kind == 2 ? 0xEC_8A2C : Theme.EMERALD, null);

		// Prestige stars, at most 20 shown; the readout gives the exact number.
		float starR = roomy ? 6.5f : 4.6f;
		// Between 1 and 20 stars: max 50 shows 20, and prestige 35 fills all 20.
		int starGap = roomy ? 5 : 3, maxShown = Math.max(1, Math.min(st.max, 20));
		int starsY = iconY + (roomy ? 30 : 21);
		PrestigeGfx.stars(hx, starsY, maxShown, Math.min(s.prestige, maxShown),
			starR, starGap, pulse, 256);
		// The "Prestige X / max" readout follows the stars when it fits,
		// otherwise it goes beneath them.
		String prestLabel = "Prestige " + s.prestige + " / " + st.max;
		// The readout goes beside the stars only when it ends within the right padding.
		int infoX = hx + PrestigeGfx.starsWidth(maxShown, starR, starGap) + 8;
		if (infoX + Text.width(Text.small, prestLabel) <= r.right() - pad) {
			Text.draw(Text.small, prestLabel, infoX, Text.centerY(Text.small, starsY - 6, 12),
				PrestigeGfx.color(s.prestige, st.max), 0);
		} else {
			Text.draw(Text.small, prestLabel, hx, starsY + (int) starR + 3,
				PrestigeGfx.color(s.prestige, st.max), 0);
		}
		y = r.y + headH + (roomy ? 8 : 5);
		// Bonus rows: the current bonus and what the next prestige gives.
		int rowH = roomy ? 22 : 17;
		y = bonusRow(x, y, w, rowH, "Now", s.now.isEmpty() ? "No bonus yet" : s.now,
			s.now.isEmpty() ? 0x6E_6B5D : Theme.EMERALD_LIGHT, roomy);
		if (maxed) y = bonusRow(x, y, w, rowH, "Next", "Max prestige reached", PrestigeGfx.MAX_GOLD, roomy);
		else y = bonusRow(x, y, w, rowH, "Next", s.next + "  (prestige " + (s.prestige + 1) + ")", PrestigeGfx.PURPLE_LIGHT, roomy);
		if (s.kind == 2) {
			// Combat bonuses say whether they also work against players.
			String note = st.pvp() ? "Works against monsters and players." : "Works against monsters only.";
			Text.draw(Text.small, note, x + (roomy ? 44 : 36), y - 1, 0x6E_6B5D, 0);
			y += roomy ? 14 : 12;
		}
		y += roomy ? 6 : 3;
		Widgets.separator(x, y, w);
		y += roomy ? 10 : 7;

		// Requirements — colour shows met or unmet.
		int barH = roomy ? 16 : 13, labelH = roomy ? 14 : 12;
		if (!maxed) {
			boolean metLvl = s.level >= st.reqLevel;
			Text.draw(Text.small, "Level", x, y, 0xA3_9D88, 0);
			check(r.right() - pad - 6, y + 5, metLvl);
			y += labelH;
			// A reqLevel of 0 is divided as 1. The fraction is not clamped, so level 99 against 90
			// passes 1.1.
			PrestigeGfx.bar(x, y, w, barH, s.level / (float) Math.max(1, st.reqLevel),
				metLvl ? Theme.EMERALD_LIGHT : 0xD8_C27A, metLvl ? Theme.EMERALD_DARK : 0x7D_6127,
				s.level + " / " + st.reqLevel);
			y += barH + (roomy ? 8 : 5);

			boolean metXp = s.earned >= s.required;
			Text.draw(Text.small, "XP earned by training since the last prestige", x, y, 0xA3_9D88, 0);
			check(r.right() - pad - 6, y + 5, metXp);
			y += labelH;
			// A required of 0 or less counts as full; otherwise it is capped at 1.0, e.g. 3M
			// earned of 2M gives 1.0.
			float frac = s.required <= 0 ? 1f : (float) Math.min(1.0, s.earned / (double) s.required);
			PrestigeGfx.bar(x, y, w, barH, frac, metXp ? Theme.EMERALD_LIGHT : PrestigeGfx.PURPLE_LIGHT,
				metXp ? Theme.EMERALD_DARK : PrestigeGfx.PURPLE_DARK,
				PrestigeData.shortNumber(Math.min(s.earned, s.required)) + " / " + PrestigeData.shortNumber(s.required));
			y += barH + (roomy ? 8 : 5);
		}

		// The button waits at the bottom; the status text fills the space
		// between the requirements and the button.
		Rect btn = new Rect(x, r.bottom() - pad - (roomy ? 30 : 24), w, roomy ? 30 : 24);
		buttonRect = btn;
		// Status text, word-wrapped to at most three lines; skipped when there
		// is no room for even one line.
		String status = status(skill, s, st);
		int statusColor = s.ready() ? (st.placeOk() ? Theme.EMERALD_LIGHT : 0xEC_8A2C)
			: maxed ? PrestigeGfx.MAX_GOLD : 0xEC_E4CF;
		// One status line per 12 px, from 1 to 3: 40 px of room gives 3 lines, 30 gives 2, under
		// 12 draws nothing.
		int room = btn.y - y - 4;
		int statusLines = Math.max(1, Math.min(3, room / 12));
		if (room >= 12) {
			int statusH = Text.paragraph(Text.small, status, x, y, w, statusLines, statusColor, 0);
			// Advances at least one line height even if the paragraph reports less.
			y += Math.max(12, statusH) + 8;
		}
		// Needs 50 px above the button; the star radius is a quarter of that room, at most 22 (60
		// px gives 15).
		if (maxed && btn.y - y >= 50) {
			// Max-prestige emblem, centred in the room left above the button.
			int cy = y + (btn.y - y) / 2 - 6;
			float R = Math.min(22f, (btn.y - y) / 4f);
			Gfx.fillCircle(r.cx(), cy, R + 8f, PrestigeGfx.MAX_GOLD, (int) (26 + 26 * pulse));
			Icons.star(r.cx(), cy + 1.5f, R + 1.5f, true, 0x04_0505, 256); // shadow
			Icons.star(r.cx(), cy, R, true, PrestigeGfx.MAX_GOLD, 256);
			Icons.star(r.cx() - R * 0.18f, cy - R * 0.2f, R * 0.35f, true, 0xFF_F4C8, 160);
			Text.center(Text.bold, "MAX PRESTIGE", r.cx(), cy + (int) R + 8, PrestigeGfx.MAX_GOLD, 0);
		}
		if (!maxed && btn.y - y >= 64) {
			// The XP figure for skill 3 belongs with resetLevel returning 10 for it; change the
			// two together.
			String[] facts = {
				name + " goes back to level " + resetLevel(skill) + " (XP " + (skill == 3 ? "1,154" : "0") + ").",
				"Every prestige bonus you already have stays.",
				"Gear you can't wear any more moves to your inventory or bank.",
				"Not in combat, the Wilderness or minigames.",
			};
			Text.draw(Text.small, "WHAT A PRESTIGE DOES", x, y, 0x6E_6B5D, 0);
			y += 14;
			for (String fact : facts) {
				Icons.gem(x + 4, y + 6, 2.2f, PrestigeGfx.PURPLE, 256);
				Text.draw(Text.small, Text.fit(Text.small, fact, w - 12), x + 12, y, 0xA3_9D88, 0);
				y += 13;
			}
		}

		// The button is enabled only when the skill is ready, the place allows it and prestige is
		// switched on.
		boolean ready = s.ready() && st.placeOk() && st.enabled();
		String label = maxed ? "Max prestige" : "Prestige " + name;
		// The confirmation dialog carries the skill as its payload.
		if (Widgets.button(ctx, btn, K_BTN | skill, label, Widgets.ButtonStyle.PRIMARY, ready)) {
			int reset = resetLevel(skill);
			confirm.show("Prestige " + name + "?",
				"Reset " + name + " to level " + reset + " for " + s.next + "? (Prestige "
					+ s.prestige + " -> " + (s.prestige + 1) + ")",
				"Prestige", false, skill, ctx.now);
		}
		if (ready && ctx.hover(btn))
			ctx.tooltip(btn, K_BTN | 0x100L, "Gear that needs a higher " + name + " level moves to your inventory or bank");
	}

	/** The level a prestige of {@code skill} resets to (hitpoints resets to 10). */
	static int resetLevel(int skill) {
		// Skill 3 resets to 10, every other skill to 1; the facts list and status text both use
		// this.
		return skill == 3 ? 10 : 1;
	}

	private static int bonusRow(int x, int y, int w, int h, String label, String value, int color, boolean roomy) {
		int labelW = roomy ? 44 : 36;
		// Label and value, each centred vertically in the row.
		Gfx.fillRoundRect(x, y, w, h - 3, 3, 0x09_0C0B, 170);
		Text.draw(Text.small, label.toUpperCase(), x + 6, Text.centerY(Text.small, y, h - 3), 0x6E_6B5D, 0);
		RSFont font = roomy ? Text.bold : Text.regular;
		Text.draw(font, Text.fit(font, value, w - labelW - 6), x + labelW,
			Text.centerY(font, y, h - 3), color, 0);
		return y + h;
	}

	private static void check(int cx, int cy, boolean met) {
		if (met) {
			Gfx.fillCircle(cx, cy, 5f, Theme.EMERALD_DARK, 256);
			Gfx.line(cx - 2.6f, cy + 0.2f, cx - 0.6f, cy + 2.2f, 1.5f, Theme.EMERALD_LIGHT, 256);
			Gfx.line(cx - 0.6f, cy + 2.2f, cx + 2.8f, cy - 2.2f, 1.5f, Theme.EMERALD_LIGHT, 256);
		} else Gfx.ring(cx, cy, 4.5f, 1.2f, 0x6E_6B5D, 230);
	}

	/** The status text under the requirements: what is missing, or why
	 *  nothing can happen right now. */
	static String status(int skill, PrestigeData.Skill s, PrestigeData.State st) {
		// The checks run in priority order: switched off overrides max, and max overrides ready.
		if (!st.enabled()) return "Skill prestige is switched off right now.";
		if (s.maxed()) return "Max prestige - this skill keeps its full bonus for good.";
		if (s.ready()) {
			return st.placeOk() ? "Ready! Back to level " + resetLevel(skill) + " - your bonuses stay."
				: "Ready, but not here - see below.";
		}
		// States 3 and 4 are the only not-ready states with a message; any other state shows empty
		// text.
		if (s.state == 3)
			return "Train to level " + st.reqLevel + " to prestige (" + (st.reqLevel - s.level) + " to go).";
		if (s.state == 4) {
			return "Level " + s.level + ", but prestige needs " + PrestigeData.shortNumber(s.required)
				+ " XP earned by training since the last one. "
				+ PrestigeData.shortNumber(Math.max(0L, s.required - s.earned)) + " to go.";
		}
		return "";
	}

	private static void renderFooter(Rect r, PrestigeData.State s) {
		Widgets.separator(r.x, r.y, r.w);
		// A red skull when prestige is not allowed here, a gem otherwise.
		int color = s.placeOk() ? 0xA3_9D88 : 0xEC_8A2C;
		if (!s.placeOk()) Icons.skull(r.x + 8, r.y + r.h / 2 + 1, 5f, 0xEC_8A2C, 256);
		else Icons.gem(r.x + 8, r.y + r.h / 2 + 1, 3.5f, Theme.EMERALD, 256);
		// At most two lines of hint, centred vertically.
		List<String> lines = Text.wrap(Text.small, s.hint, r.w - 22);
		// Centres at most two 12 px lines below the 3 px separator: r.h 30 with one line gives ty
		// = r.y + 3 + (27 - 12) / 2 = r.y + 10.
		int lh = 12, ty = r.y + 3 + Math.max(0, (r.h - 3 - Math.min(2, lines.size()) * lh) / 2);
		for (int i = 0; i < lines.size() && i < 2; i++)
			Text.draw(Text.small, lines.get(i), r.x + 18, ty + i * lh, color, 0);
	}

	// ---- Accessors -------------------------------------------------------

	public Rect tileRect(int skill) {
		// Null for an index outside 0..22 or a tile not yet drawn.
		return skill >= 0 && skill < tileRects.length ? tileRects[skill] : null;
	}

	/** The detail button's rect from the last layout. */
	public Rect buttonRect() {
		return buttonRect;
	}

	/** The currently selected skill index. */
	public int selected() {
		return selected;
	}

	/** True while the confirmation dialog is up. */
	public boolean confirmOpen() {
		return confirm.isOpen();
	}
}
