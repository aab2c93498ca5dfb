package com.bribevex.graphics;

/**
 * Stand-in for the engine's older font class, the one the world overlays draw with: centred
 * text in one colour, drawn through an RSFont of the same face.
 */
public class GameFont {

	private final RSFont font;

	/** {@code face} is one of RSFont.SMALL, REGULAR, BOLD or FANCY. */
	public GameFont(int face) {
		font = new RSFont(face);
	}

	public int getTextWidth(String s) {
		return font.getTextWidth(s);
	}

	/** Draws {@code s} in {@code rgb}, centred on centreX, with its baseline at y. */
	public void drawText(int rgb, String s, int y, int centreX) {
		font.setDefaultTextEffectValues(rgb, -1, 256);
		font.drawBasicString(s, centreX - getTextWidth(s) / 2, y);
	}
}
