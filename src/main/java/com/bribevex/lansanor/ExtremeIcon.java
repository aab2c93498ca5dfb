package com.bribevex.lansanor;

/**
 * The 13x13 "Extreme" icon, generated from a char grid so the whole design is
 * readable in this file.
 */
public final class ExtremeIcon {

    /**
     * ROWS must be exactly 13 rows of 13 characters, or pixels() throws an index exception.
     */
    public static final int WIDTH = 13;
    public static final int HEIGHT = 13;

    /** Sprite id the icon is loaded into. */
    public static final int SPRITE = 702;

    /** Appearance value marking the extreme look. */
    public static final int APPEARANCE_EXTREME = 1;

    /** Capabilities token reported by this build. */
    public static final String CAPS_TOKEN = "goopyxm1";

    /** Player model flag bit for extreme mode. */
    public static final int PM_EXTREME_FLAG = 0x80;

    /** 'w' pixels. */
    static final int BONE = 0xF6F0E0;

    /** 'g' pixels. */
    static final int BONE_SHADE = 0xC4B89C;

    /** 'o' pixels. */
    static final int ORANGE = 0xFF7210;

    /** 'y' pixels. */
    static final int YELLOW = 0xFFD83A;

    /** 'r' pixels. */
    static final int RED = 0xC81E0A;

    /** 'k' pixels. */
    static final int OUTLINE = 0x2B0802;

    /** 'e' pixels. */
    static final int EYE = 0x140402;

    /** Char -> colour; '.' is transparent. */
    static final String[] ROWS = {
            "......k......",
            ".k...kyk...k.",
            "krk..kyk..krk",
            "kok.kyoyk.kok",
            "kyokoyyyokoyk",
            "kroykkkkkyork",
            "krkwwwwwwwkrk",
            ".kwwwwwwwwwk.",
            ".kweewwweewk.",
            ".kweewwweewk.",
            ".kgwwwkwwwgk.",
            "..kgwkwkwgk..",
            "...kkkkkkk...",
    };

    private ExtremeIcon() {
    }

    /** 0xRRGGBB per pixel, row-major; 0 is transparent. */
    public static int[] pixels() {
        // Pixels are stored row-major at y × 13 + x. For example, x = 6, y = 0 is index 6, the top
        // 'k'.
        final int[] px = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                px[y * WIDTH + x] = colour(ROWS[y].charAt(x));
            }
        }
        return px;
    }

    static int colour(final char c) {
        switch (c) {
            case 'w': return BONE;
            case 'g': return BONE_SHADE;
            case 'o': return ORANGE;
            case 'k': return OUTLINE;
            case 'y': return YELLOW;
            case 'r': return RED;
            case 'e': return EYE;
            // None of the palette colours is 0, so 0 always means transparent.
            default: return 0x00000000;
        }
    }
}
