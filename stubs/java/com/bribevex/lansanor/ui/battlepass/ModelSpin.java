package com.bribevex.lansanor.ui.battlepass;

/**
 * Stand-in for the engine-side spinning item model of the Battle Pass reward stage. There is no
 * 3D renderer here, so nothing is drawn and the screen falls back to the item's icon.
 */
public final class ModelSpin {

	private ModelSpin() {
	}

	/** Would draw the item's model centred at (cx, cy); false = not drawn. */
	public static boolean draw(int itemId, int cx, int cy, int size, int yaw, int alpha) {
		return false;
	}
}
