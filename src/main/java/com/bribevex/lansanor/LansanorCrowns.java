/*
 * Maps staff sprite IDs to sprites, building each one on first request and caching it in a static
 * field. Three come from pixel arrays supplied by other classes; the community manager crown is
 * painted here from a character grid by draw.
 */
package com.bribevex.lansanor;

import com.bribevex.graphics.sprite.Sprite;

/**
 * Pixel-art staff crown sprites.
 */
public final class LansanorCrowns {

    public static final int COMMUNITY_MANAGER_SPRITE = 700;
    public static final int HELPER_SPRITE = 701;
    public static final int EXTREME_SPRITE = 702;
    public static final int STAFF_MANAGER_SPRITE = 703;

    /**
     * Each stays null until lookup first asks for its ID, then is reused.
     */
    private static Sprite communityManager;
    private static Sprite extreme;
    private static Sprite helper;
    private static Sprite staffManager;

    /**
     * 13 columns by 11 rows, so draw yields a 143-pixel sprite.
     */
    private static final String[] CROWN = {
        "s.....s.....s",
        "hs...hms...hs",
        "hs...hms...hs",
        "hms.hmmms.hms",
        "hms.hmmms.hms",
        ".hmmmmmmmmms.",
        ".hmmmmmmmmms.",
        "..hmkkmkkms..",
        "..hmkmkmkms..",
        "..hmkmkmkms..",
        "..sssssssss.."
    };

    private LansanorCrowns() {
    }

    /**
     * The class lock means concurrent first calls build at most one sprite per ID; any other ID
     * returns null.
     */
    public static Sprite lookup(int spriteId) {
        synchronized (LansanorCrowns.class) {
            if (spriteId == HELPER_SPRITE) {
                if (helper == null) helper = new Sprite(11, 11, 0, 0, HelperInsignia.pixels());
                return helper;
            }
            if (spriteId == STAFF_MANAGER_SPRITE) {
                if (staffManager == null) staffManager = new Sprite(11, 11, 0, 0, StaffManagerBadge.pixels());
                return staffManager;
            }
            if (spriteId == EXTREME_SPRITE) {
                if (extreme == null) extreme = new Sprite(13, 13, 0, 0, ExtremeIcon.pixels());
                return extreme;
            }
            if (spriteId != COMMUNITY_MANAGER_SPRITE) {
                return null;
            }
            if (communityManager == null) communityManager = draw(CROWN, 0xA8FFC4, 0x2FBF71, 0x17824A);
            return communityManager;
        }
    }

    /**
     * Width comes from the first row, so shorter later rows make charAt throw. Example: row
     * "s.....s.....s" puts shade at x = 0, 6 and 12; '.' or any unmapped letter gives 0.
     */
    static Sprite draw(String[] rows, int highlight, int mid, int shade) {
        int width = rows[0].length();
        int height = rows.length;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                char c = rows[y].charAt(x);
                // 'k' is near-black rather than 0, which is transparent
                pixels[y * width + x] = c == 'h' ? highlight : c == 'm' ? mid : c == 's' ? shade : c == 'k' ? 0x000001 : 0;
            }
        }
        return new Sprite(width, height, 0, 0, pixels);
    }
}
