package com.bribevex.lansanor;

import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.platform.AndroidBridge;
import com.bribevex.platform.Painter;

/**
 * Procedurally draws teleport icons: a dark disc with a ring in a given
 * colour, carrying a bold white letter with a dark drop shadow.
 * {@link #get} rasterizes the icon into a {@link Sprite}.
 */
public final class LansanorTeleportIcons {

	/** The icon's width and height, px. */
	public static final int SIZE = 24;

	private LansanorTeleportIcons() {
	}

	/**
	 * Renders {@code letter} on a dark disc inside a ring drawn in
	 * {@code ringColour}.
	 */
	public static Sprite get(final char letter, final int ringColour) {
		// Drawing happens between begin and end on the shared frontend painter, so the canvas is
		// SIZE x SIZE (24 x 24).
		final Painter painter = AndroidBridge.frontend().painter();
		painter.begin(SIZE, SIZE);
		// Dark keyline, inner disc, coloured ring.
		painter.fillCircle(SIZE / 2.0F, SIZE / 2.0F, 11.5F, 0xFF14100C);
		painter.fillCircle(SIZE / 2.0F, SIZE / 2.0F, 10.0F, 0xFF2B1D3A);
		painter.strokeCircle(SIZE / 2.0F, SIZE / 2.0F, 9.5F, 2, 0xFF000000 | ringColour);
		final String glyph = String.valueOf(letter);
		final float fontSize = 13.0F;
		final float advance = painter.textWidth(glyph, fontSize, true);
		// Centres the letter horizontally. For example, an advance of 8 gives textX = (24 - 8) / 2
		// = 8.
		final float textX = (SIZE - advance) / 2.0F;
		final float textY = 17.0F;

		// The shadow is drawn first, one pixel down and right, so the white letter covers all of
		// it except a lower-right edge.
		painter.text(glyph, textX + 1, textY + 1, fontSize, true, 0xFF14100C);
		painter.text(glyph, textX, textY, fontSize, true, 0xFFFFFFFF);

		final int[] argb = new int[SIZE * SIZE];
		painter.end(argb);

		// The Sprite format carries no alpha: mostly transparent pixels
		// become 0 (transparent), and opaque black becomes 0x010101 so it
		// is not read as transparent.
		final int[] spritePixels = new int[SIZE * SIZE];
		for (int i = 0; i < spritePixels.length; i++) {
			final int rgb = argb[i] & 0x00FFFFFF;

			// Pixels with alpha below 110 are dropped, and those at 110 or above are kept fully
			// opaque. Pure black maps to 0x010101 because 0 marks transparency.
			spritePixels[i] = (argb[i] >>> 24 & 0xFF) < 110 ? 0 : rgb == 0 ? 0x010101 : rgb;
		}
		return new Sprite(SIZE, SIZE, 0, 0, spritePixels);
	}
}
