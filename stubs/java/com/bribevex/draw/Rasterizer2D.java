package com.bribevex.draw;

import java.util.Arrays;

/**
 * Stand-in for the engine's 2D rasterizer: the current target buffer (0xRRGGBB pixels, row
 * stride {@code width}), its clip area and the few fills the project calls. The clip's
 * right ({@code bottomX}) and bottom ({@code bottomY}) edges are exclusive.
 */
public final class Rasterizer2D {

	public static int[] pixels;
	public static int width;
	public static int height;
	public static int topY;
	public static int bottomY;
	public static int leftX;
	public static int bottomX;

	private Rasterizer2D() {
	}

	/** Targets {@code px} ({@code width*height}) and resets the clip to the whole buffer. */
	public static void initDrawingArea(int height, int width, int[] px) {
		pixels = px;
		Rasterizer2D.width = width;
		Rasterizer2D.height = height;
		setDrawingArea(height, 0, width, 0);
	}

	/** Sets the clip, kept inside the buffer. */
	public static void setDrawingArea(int bottom, int left, int right, int top) {
		leftX = Math.max(0, left);
		topY = Math.max(0, top);
		bottomX = Math.min(width, right);
		bottomY = Math.min(height, bottom);
	}

	/** Fills the whole buffer with black. */
	public static void clear() {
		if (pixels != null) {
			Arrays.fill(pixels, 0, Math.min(pixels.length, width * height), 0);
		}
	}

	/** A filled box, clipped. */
	public static void drawBox(int x, int y, int w, int h, int rgb) {
		int x0 = Math.max(x, leftX), x1 = Math.min(x + w, bottomX);
		int y0 = Math.max(y, topY), y1 = Math.min(y + h, bottomY);
		for (int yy = y0; yy < y1; yy++) {
			int row = yy * width;
			for (int xx = x0; xx < x1; xx++) {
				pixels[row + xx] = rgb;
			}
		}
	}
}
