package com.bribevex.lansanor;

/**
 * The Helper badge: an 11x11 pixel-art insignia with a dark outline,
 * green shading and a white cross.
 */
public final class HelperInsignia {

	/** The badge's sprite id. */
	public static final int SPRITE = 701;

	public static final int WIDTH = 11;

	public static final int HEIGHT = 11;

	static final int OUTLINE = 0x0B4A2A;
	static final int HIGHLIGHT = 0x7FE8A6;
	static final int MID = 0x2FBF71;
	static final int SHADE = 0x17824A;
	static final int WHITE = 0xFFFFFF;

	/**
	 * The badge, 11x11, one colour key per pixel: k outline, h highlight,
	 * m mid, s shade, w white, '.' transparent.
	 */
	static final String[] ROWS = { ".kkkkkkkkk.", // 0
			"khhhhhhhhmk", // 1
			"khmmwwwmmsk", // 2
			"khmmwwwmmsk", // 3
			"khwwwwwwwsk", // 4
			"khwwwwwwwsk", // 5
			"khwwwwwwwsk", // 6
			"khmmwwwmmsk", // 7
			"khmmwwwmmsk", // 8
			"kmssssssssk", // 9
			".kkkkkkkkk." }; // 10

	private HelperInsignia() {
	}

	/**
	 * The sprite's RGB pixels, row by row. Transparent pixels are 0.
	 */
	public static int[] pixels() {
		final int[] pixels = new int[WIDTH * HEIGHT];

		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				// Any key not handled in colour(), including '.', becomes 0, which is transparent.
				pixels[y * WIDTH + x] = colour(ROWS[y].charAt(x));
			}
		}

		return pixels;
	}

	static int colour(final char c) {
		switch (c) {
		case 'k':
			return OUTLINE;
		case 'h':
			return HIGHLIGHT;
		case 'm':
			return MID;
		case 's':
			return SHADE;
		case 'w':
			return WHITE;
		default:
			return 0;
		}
	}
}
