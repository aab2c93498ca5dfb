package com.bribevex.lansanor;

import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Theme;

/**
 * The four quick-action HUD buttons. This class owns the button list, the
 * layout math and the drawing. Sprites are procedural vector drawings
 * ({@link com.bribevex.lansanor.ui.Gfx}): a gradient badge, an inner panel,
 * and a centred glyph.
 */
public final class HudButtons {

	/** One button: its colour-tagged menu text, command name and menu action id. */
	public static final class Button {
		/**
		 * Starts with an inline colour tag ahead of the visible label.
		 */
		public final String menuText;

		public final String command;

		/** Right-click menu action id. */
		public final int menuAction;

		Button(final String menuText, final String command, final int menuAction) {
			this.menuText = menuText;
			this.command = command;
			this.menuAction = menuAction;
		}
	}

	/**
	 * These indices must match the order of BUTTONS and the cases in draw().
	 */
	public static final int BATTLE_PASS = 0, PROGRESSION = 1, COLLECTION_LOG = 2, ARMOUR = 3;

	/** The buttons, in index order. */
	public static final Button[] BUTTONS = {
			new Button("Open @gre@Battle Pass", "bp", 852), new Button("Open @gre@Weapon Progression", "progression", 854),
			new Button("Open @gre@Collection Log", "log", 856), new Button("Open @gre@Evolving Armour", "armour", 862) };

	/** Button edge and spacing, px. */
	public static final int SIZE = 26, GAP = 3, STEP = SIZE + GAP;

	/**
	 * Returns the index of the first button with this action id, or -1 when none has it.
	 */
	public static int forAction(final int menuAction) {
		for (int i = 0; i < BUTTONS.length; i++) {
			if (BUTTONS[i].menuAction == menuAction) {
				return i;
			}
		}
		return -1;
	}

	/** Glyph drop-shadow colour. */
	private static final int GLYPH_SHADOW = 0x0B1F14;

	/** The minimap block's footprint, px. */
	private static final int MINIMAP_BLOCK_W = 217;

	private static final int MINIMAP_BLOCK_H = 172;

	private HudButtons() {
	}

	// ---- layout ----
	/**
	 * Returns the top-left corner {x, y} of each button in index order.
	 * Fixed mode stacks the buttons vertically at the right edge. Resizable
	 * modes run them left to right, moving them when they would overlap the
	 * minimap.
	 */
	public static int[][] positions(final boolean fixed, final int frameWidth, final int frameHeight,
			final boolean stackSideStones, final boolean showTabComponents) {
		final int count = BUTTONS.length;
		final int[][] at = new int[count][];
		if (fixed) {
			// The stack ends at y 123.
			final int top = 123 - (count - 1) * STEP - SIZE;
			for (int i = 0; i < count; i++)
				at[i] = new int[] { 739, top + i * STEP };
		} else {
			int buttonStepX = STEP;
			int buttonStepY = 0;
			int x;
			int y;
			if (!stackSideStones) {
				x = frameWidth - 239;
				y = frameHeight - 336 - SIZE - GAP;
				// The row spans x to x + 113. When that enters the minimap block, the row moves 87
				// px left.
				if (hitsMinimap(x, y, count, frameWidth)) {
					// Shift the row left so it ends where it would have started.
					x -= (count - 1) * STEP;
				}
			} else if (showTabComponents) {
				// The side panel sits higher in frames narrower than 1000 px.
				final int sideStonePanelTop = frameWidth >= 1000 ? frameHeight - 311 : frameHeight - 348;
				x = frameWidth - 202;
				y = sideStonePanelTop - SIZE - 2;
				if (hitsMinimap(x, y, count, frameWidth)) {
					// Overlapping the minimap: stack vertically beside the panel instead.
					buttonStepX = 0;
					buttonStepY = STEP;
					x = frameWidth - 204 - SIZE - GAP;
					y = sideStonePanelTop + 2;
				}
			} else {
				// This branch makes no minimap check.
				final int logicalHeight = frameWidth >= 1000 ? frameHeight - 37 : frameHeight - 73;
				x = frameWidth - (frameWidth >= 1000 ? 415 : 224);
				y = logicalHeight - SIZE - 2;
			}
			for (int i = 0; i < count; i++) {
				at[i] = new int[] { x + i * buttonStepX, y + i * buttonStepY };
			}
		}
		return at;
	}

	private static boolean hitsMinimap(final int x, final int y, final int count, final int frameWidth) {
		final int rightmost = x + (count - 1) * STEP + SIZE;

		// Overlap means the row starts above y 175 and its right edge reaches into the rightmost
		// 217 px of the frame.
		return y < 175 && rightmost > frameWidth - MINIMAP_BLOCK_W;
	}

	// ---- drawing ----
	/**
	 * Draws one button with its top-left corner at {@code x,y}: the badge,
	 * the glyph for {@code index}, and a pulsing dot in the top-right corner
	 * when {@code dot}.
	 */
	public static void draw(final int index, final int x, final int y, final boolean hover, final boolean dot,
							final long now) {
		// Order matters: the badge goes under the glyph, and the dot is drawn last, on top of
		// both.
		badge(x, y, hover);
		final float cx = x + SIZE / 2.0F;
		final float cy = y + SIZE / 2.0F;

		switch (index) {
			case BATTLE_PASS:
				battlePassGlyph(cx, cy, hover);
				break;
			case PROGRESSION:
				progressionGlyph(cx, cy, hover);
				break;
			case COLLECTION_LOG:
				collectionLogGlyph(cx, cy, hover);
				break;
			case ARMOUR:
				armourGlyph(cx, cy, hover);
				break;
			default:
				break;
		}
		if (dot) {
			// Gold dot with a gentle pulse.
			final float pulse = (float) (Math.sin(now / 260.0) * 0.5 + 0.5);
			final float dx = x + SIZE - 3.5F;
			final float dy = y + 3.5F;

			// A dark disc 1 px wider than the gold dot outlines it against the badge.
			Gfx.fillCircle(dx, dy, 4.4F, SHELL, 240);
			Gfx.fillCircle(dx, dy, 3.4F, Gfx.mix(0xE0A812, 0xFFD94A, pulse), 256);
			Gfx.fillCircle(dx - 0.9F, dy - 0.9F, 1.2F, 0xFFF6C8, 190);
		}
	}

	// ---- glyphs ----
	private static void badge(final int x, final int y, final boolean hover) {
		// Drop shadow offset by (1, 2). The hover glow is drawn before the shell so the shell
		// covers its inner part.
		Gfx.fillRoundRect(x + 1, y + 2, SIZE, SIZE, 6, 0, 110);
		if (hover) {
			Gfx.glow(x, y, SIZE, SIZE, 6, 0xF2D98E, 90, 3);
		}
		Gfx.fillRoundRect(x, y, SIZE, SIZE, 6, SHELL, 256);
		// One-pixel gold gradient rim between the dark shell and the inner panel.
		Gfx.gradientRoundRect(x + 1, y + 1, SIZE - 2, SIZE - 2, 5, hover ? 0xFFF0B8 : 0xF2D98E, hover ? 0xC8A24A : 0x7D6127,
				256);
		Gfx.fillRoundRect(x + 3, y + 3, SIZE - 6, SIZE - 6, 4, BODY, 256);
		final int bodyTop = hover ? BODY_TOP : 0x27A862;
		final int bodyBottom = hover ? 0x19703F : Theme.EMERALD_DARK;

		Gfx.gradientRoundRect(x + 4, y + 4, SIZE - 8, SIZE - 8, 3, bodyTop, bodyBottom, 256);
		// Translucent gloss band over the top 7 px of the face.
		Gfx.fillRoundRect(x + 5, y + 5, SIZE - 10, 7, 2, 0xFFFFFF, hover ? 46 : 30);
		Gfx.innerShadow(x + 4, y + 4, SIZE - 8, SIZE - 8, 40);
	}

	/** Glyph gold, brighter on hover. */
	private static int gold(final boolean hover) {
		return hover ? 0xFFE7A0 : 0xF2D98E;
	}

	/** Badge shell, inner panel, and hovered face-top colours. */
	private static final int SHELL = 0x040505, BODY = 0x3E3013, BODY_TOP = 0x3FD283;

	private static void battlePassGlyph(final float cx, final float cy, final boolean hover) {
		// A crown over two chevrons (shadow + fill).
		ladderCrown(cx + 0.6F, cy - 2.4F, GLYPH_SHADOW, 200);
		ladderCrown(cx, cy - 3.0F, gold(hover), 256);
		Gfx.fillRect(Math.round(cx - 5.0F), Math.round(cy - 0.6F), 10, 1, 0x7D6127, 200);

		Gfx.fillCircle(cx, cy - 7.6F, 1.15F, Theme.EMERALD_LIGHT, 256);

		// The last argument shifts only the shadow copies 0.6 px to the right.
		chevronDown(cx, 3.6F + cy, GLYPH_SHADOW, 170, 0.6F);
		chevronDown(cx, 3.0F + cy, hover ? 0xFFE7A0 : 0xC8A24A, 256, 0);
		chevronDown(cx, 6.6F + cy, GLYPH_SHADOW, 170, 0.6F);
		chevronDown(cx, 6.0F + cy, hover ? 0xF2D98E : 0x7D6127, 256, 0);
	}

	private static void ladderCrown(final float cx, final float cy, final int color, final int alpha) {
		// A band across the base, then a crown outline with three points: outer tips at -3.6 and a
		// centre tip at -4.6.
		Gfx.fillPolygon(new float[] { cx - 6.5F, cx + 6.5F, cx + 6.5F, cx - 6.5F },
				new float[] { cy + 1.6F, cy + 1.6F, cy + 4.0F, cy + 4.0F }, color, alpha);
		Gfx.fillPolygon(
				new float[] { cx - 6.5F, cx - 6.5F, cx - 3.2F, cx, cx + 3.2F, cx + 6.5F, cx + 6.5F },
				new float[] { cy + 2.0F, cy - 3.6F, cy - 0.4F, cy - 4.6F, cy - 0.4F, cy - 3.6F, cy + 2.0F }, color,
				alpha);
	}

	private static void chevronDown(final float cx, final float cy, final int color, final int alpha, final float dx) {
		Gfx.line(cx - 5.0F + dx, cy - 1.6F, cx + 0 + dx, cy + 1.4F, 1.7F, color, alpha);
		Gfx.line(cx + 0 + dx, cy + 1.4F, cx + 5.0F + dx, cy - 1.6F, 1.7F, color, alpha);
	}

	private static void progressionGlyph(final float cx, final float cy, final boolean hover) {
		/*
		 * A sword beside a stair of three rising chevrons.
		 */
		final float bladeX = cx - 3.5F;
		final int blade = hover ? 0xFFF6DC : 0xE9E4D4;

		// sword: blade, crossguard, grip, pommel
		sword(bladeX + 0.6F, cy + 0.6F, GLYPH_SHADOW, 190);
		sword(bladeX, cy, blade, 256);
		Gfx.fillRect(Math.round(bladeX - 3.5F), Math.round(cy + 2.5F), 7, 2, gold(hover), 256);
		Gfx.fillRect(Math.round(bladeX - 0.5F), Math.round(cy + 4.5F), 1, 3, 0x7D6127, 256);
		Gfx.fillCircle(bladeX, cy + 8.2F, 1.2F, gold(hover), 256);

		/*
		 * the stair: three rising chevrons, brightest at the top
		 */
		final float stepX = cx + 5.2F;
		final int[] rungs = { hover ? 0xD8B65E : 0x7D6127, hover ? 0xF2D98E : 0xC8A24A, gold(hover) };
		for (int i = 0; i < 3; i++) {
			// Rungs rise 4.6 px each: tops at cy + 6, cy + 1.4 and cy - 3.2. The highest one uses
			// the brightest colour.
			final float top = 6.0F + cy - i * 4.6F;

			chevronUp(stepX + 0.5F, top + 0.6F, GLYPH_SHADOW, 170);
			chevronUp(stepX, top, rungs[i], 256);
		}
	}

	private static void sword(final float x, final float cy, final int color, final int alpha) {
		Gfx.fillPolygon(new float[] { x - 1.4F, x + 0, x + 1.4F, x + 1.4F, x - 1.4F },
				new float[] { cy - 6.6F, cy - 8.8F, cy - 6.6F, cy + 2.6F, cy + 2.6F }, color, alpha);
	}

	private static void chevronUp(final float cx, final float cy, final int color, final int alpha) {
		Gfx.line(cx - 3.2F, cy + 1.3F, cx + 0, cy - 1.3F, 1.6F, color, alpha);
		Gfx.line(cx + 0, cy - 1.3F, cx + 3.2F, cy + 1.3F, 1.6F, color, alpha);
	}

	private static void collectionLogGlyph(final float cx, final float cy, final boolean hover) {
		/* a book with a green tick */
		final int lx = Math.round(cx - 6.0F);
		final int ly = Math.round(cy - 7.0F);
		final int lw = 12, lh = 14;

		// shadow, pages, cover
		Gfx.fillRoundRect(lx + 1, ly + 1, lw + 1, lh + 1, 2, GLYPH_SHADOW, 190);
		Gfx.fillRoundRect(lx + 1, ly + 1, lw, lh, 1, 0xF3EAD2, 256);
		Gfx.gradientRoundRect(lx, ly, lw - 1, lh - 1, 2, gold(hover), hover ? 0xC8A24A : 0x7D6127, 256);

		// spine + its highlight
		Gfx.fillRect(lx, ly, 3, lh - 1, BODY, 150);
		Gfx.vline(lx + 3, ly + 1, lh - 3, 0xFFF3C4, 120);

		// green tick
		final float tx = lx + 7.4F, ty = ly + 7.2F;
		// Each stroke of the tick is a 2 px dark line under a 1 px light line raised by 0.5 px.
		Gfx.line(tx - 2.6F, ty - 0.2F, tx - 0.7F, ty + 2.0F, 2.0F, Theme.EMERALD_DARK, 256);
		Gfx.line(tx - 0.7F, ty + 2.0F, tx + 3.0F, ty - 2.6F, 2.0F, Theme.EMERALD_DARK, 256);
		Gfx.line(tx - 2.6F, ty - 0.7F, tx - 0.7F, ty + 1.5F, 1.0F, Theme.EMERALD_LIGHT, 200);
		Gfx.line(tx - 0.7F, ty + 1.5F, tx + 3.0F, ty - 3.1F, 1.0F, Theme.EMERALD_LIGHT, 200);
	}

	private static void armourGlyph(final float cx, final float cy, final boolean hover) {
		/*
		 * A breastplate with a small emerald gem and one light facet.
		 */
		chestplate(cx + 0.6F, cy + 0.6F, GLYPH_SHADOW, 200, GLYPH_SHADOW);
		chestplate(cx, cy, gold(hover), 256, hover ? 0xC8A24A : 0x7D6127);

		// centre seam + waist line
		Gfx.line(cx, cy - 1.6F, cx, cy + 6.2F, 1.0F, 0x7D6127, 190);
		Gfx.line(cx - 3.7F, cy + 4.3F, cx + 3.7F, cy + 4.3F, 1.0F, 0x7D6127, 170);

		final float gx = cx, gy = cy + 0.9F;

		// The gem shadow is larger and sits 0.2 px below the gem.
		Gfx.fillCircle(gx, 1.1F + cy, 2.4F, GLYPH_SHADOW, 230);
		Gfx.fillCircle(gx, gy, 1.9F, hover ? 0x7BEAA9 : Theme.EMERALD, 256);
		Gfx.fillCircle(gx - 0.6F, 0.3F + cy, 0.75F, 0xC9A6FF, 230);
	}

	private static void chestplate(final float cx, final float cy, final int color, final int alpha, final int pauldron) {
		Gfx.fillPolygon(
				new float[] { cx - 4.8F, cx - 2.0F, cx + 0, cx + 2.0F, cx + 4.8F, cx + 4.5F, cx + 3.5F, cx + 3.8F, cx - 3.8F,
						cx - 3.5F, cx - 4.5F },
				new float[] { cy - 5.0F, cy - 5.0F, cy - 2.4F, cy - 5.0F, cy - 5.0F, cy + 0.8F, cy + 4.4F, cy + 6.6F, cy + 6.6F,
						cy + 4.4F, cy + 0.8F },
				color, alpha);
		// Shoulder discs in the pauldron colour first. The smaller discs in the body colour over
		// them leave a crescent edge.
		Gfx.fillCircle(cx - 5.4F, cy - 3.9F, 2.7F, pauldron, alpha);
		Gfx.fillCircle(cx + 5.4F, cy - 3.9F, 2.7F, pauldron, alpha);
		Gfx.fillCircle(cx - 5.6F, cy - 4.3F, 1.9F, color, alpha);
		Gfx.fillCircle(cx + 5.2F, cy - 4.3F, 1.9F, color, alpha);
	}
}
