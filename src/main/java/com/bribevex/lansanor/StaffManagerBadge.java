/*
 * Builds an 11 by 11 badge image by mapping each character of ROWS to an RGB colour, row by row.
 */
package com.bribevex.lansanor;

public final class StaffManagerBadge {

    public static final int SPRITE = 703;

    public static final int WIDTH = 11;
    public static final int HEIGHT = 11;

    static final int OUTLINE   = 0x0F2E08;
    static final int MID       = 0x5EA82A;
    static final int HIGHLIGHT = 0xB8F070;
    static final int SHADE     = 0x3B7A1A;
    static final int STAR      = 0xFFD54A;

    /**
     * One string per row, each WIDTH characters long, with HEIGHT rows in all; pixels() reads them
     * with charAt and throws on a short row.
     */
    static final String[] ROWS = new String[] {
        "kkkkkkkkkkk",
        "khhhhwhhhmk",
        "khmmmwmmmsk",
        "khwwwwwwwsk",
        "khmwwwwwmsk",
        "khmmwwwmmsk",
        ".kmwwmwwsk.",
        ".kmwmmmwsk.",
        "..kmmmmsk..",
        "...kmssk...",
        "....kkk...."
    };

    private StaffManagerBadge() {
    }

    /**
     * Fills a row-major array, so pixel (x, y) sits at index y * 11 + x.
     */
    public static int[] pixels() {
        int[] px = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            String row = ROWS[y];
            for (int x = 0; x < WIDTH; x++) {
                px[y * WIDTH + x] = colour(row.charAt(x));
            }
        }
        return px;
    }

    static int colour(char code) {
        switch (code) {
            case 'k': return OUTLINE;
            case 'h': return HIGHLIGHT;
            case 'm': return MID;
            case 's': return SHADE;
            case 'w': return STAR;
            // Any other code, such as '.', yields 0.
            default: return 0;
        }
    }
}
