package com.bribevex.draw;

/**
 * Stand-in for the engine's 3D rasterizer: only its shared state. There is no 3D renderer here;
 * it holds the 16-bit HSL to RGB table the colour hooks read, and the row offsets and projection
 * centre that SceneAA saves and scales.
 */
public final class Rasterizer3D {

	/**
	 * 0xRRGGBB for every 16-bit HSL colour {@code hue<<10 | sat<<7 | light} (hue 0-63,
	 * saturation 0-7, lightness 0-127).
	 */
	public static int[] hslToRgb = buildHslTable();

	/** Start of each raster row, {@code y*width}. */
	public static int[] scanOffsets;
	public static int originViewX;
	public static int originViewY;

	private Rasterizer3D() {
	}

	private static int[] buildHslTable() {
		int[] table = new int[65536];
		for (int i = 0; i < 65536; i++) {
			// Each field is sampled at the middle of its step.
			double h = ((i >> 10 & 63) + 0.5) / 64.0;
			double s = ((i >> 7 & 7) + 0.5) / 8.0;
			double l = ((i & 127) + 0.5) / 128.0;
			double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
			double p = 2 * l - q;
			int r = channel(p, q, h + 1 / 3.0);
			int g = channel(p, q, h);
			int b = channel(p, q, h - 1 / 3.0);
			table[i] = r << 16 | g << 8 | b;
		}
		return table;
	}

	private static int channel(double p, double q, double t) {
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		double v;
		if (t < 1 / 6.0) v = p + (q - p) * 6 * t;
		else if (t < 0.5) v = q;
		else if (t < 2 / 3.0) v = p + (q - p) * (2 / 3.0 - t) * 6;
		else v = p;
		return Math.min(255, Math.max(0, (int) (v * 256)));
	}
}
