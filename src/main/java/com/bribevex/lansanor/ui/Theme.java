package com.bribevex.lansanor.ui;

/**
 * Every colour and metric the toolkit draws with, in one place so the palette can
 * be tuned without hunting through the widgets.
 *
 * <p>The non-final colours change with the active season; the default season
 * keeps the skin the app opens with.
 */
public final class Theme {
    private Theme() {}

    // ── season ──

    /** Seasonal palettes. */
    public static final int SEASON_LANSANOR = 0;
    public static final int SEASON_HALLOWEEN = 1;
    public static final int SEASON_WINTER = 2;
    /**
     * Volatile so reads on other threads see the latest season without locking.
     */
    private static volatile int season = SEASON_LANSANOR;

    /** Bumped whenever the current palette changes. */
    public static volatile int version = 0;

    /** Raster texture strength used by shared panel backgrounds. */
    public static final int BG_NOISE = 5;

    /** The active season. */
    public static int season() {
        return season;
    }

    /**
     * Switches the seasonal colours; unknown values fall back to the default
     * season. Synchronized so concurrent writers cannot interleave.
     */
    public static synchronized void setSeason(int newSeason) {
        // Any value other than the two named seasons becomes the default season.
        if (newSeason != SEASON_HALLOWEEN && newSeason != SEASON_WINTER) {
            newSeason = SEASON_LANSANOR;
        }
        // An unchanged season returns early, so version does not move.
        if (newSeason == season) return;
        season = newSeason;
        boolean halloween = newSeason == SEASON_HALLOWEEN;
        // Winter sets every seasonal field itself and returns before the shared branch below.
        if (newSeason == SEASON_WINTER) {
            BG_TOP = 0x15202E;
            BG_BOTTOM = 0x090E16;
            TITLE_TOP = 0x1D2C40;
            TITLE_BOTTOM = 0x101824;
            WELL_EDGE = 0x1C2A3A;
            CARD = 0x142030;
            CARD_TOP = 0x1A283C;
            CARD_HOVER = 0x22344C;
            CARD_SELECTED = 0x1D3A5A;
            CARD_EDGE_LIGHT = 0x2A3E56;
            EMERALD = 0x5CC8FF;
            EMERALD_LIGHT = 0xB8ECFF;
            EMERALD_DARK = 0x1C5A86;
            version++;
            return;
        }
        // The non-Halloween values equal the field initialisers, so switching back to the default
        // restores the opening skin.
        BG_TOP = halloween ? 0x1D1622 : 0x18201C;
        BG_BOTTOM = halloween ? 0x0D0A10 : 0x0B0E0D;
        TITLE_TOP = halloween ? 0x2B2030 : 0x232D27;
        TITLE_BOTTOM = halloween ? 0x18121B : 0x141A17;
        WELL_EDGE = halloween ? 0x2A1E2C : 0x1E2621;
        CARD = halloween ? 0x1D1621 : 0x18211C;
        CARD_TOP = halloween ? 0x241B28 : 0x1D2822;
        CARD_HOVER = halloween ? 0x2E2232 : 0x22302A;
        CARD_SELECTED = halloween ? 0x40250F : 0x1D3A2B;
        CARD_EDGE_LIGHT = halloween ? 0x3A2C3E : 0x2C3A32;
        EMERALD = halloween ? 0xFF8A1F : 0x2FBF71;
        EMERALD_LIGHT = halloween ? 0xFFC078 : 0x7BEAA9;
        EMERALD_DARK = halloween ? 0x8A3D0B : 0x16613B;
        version++;
    }

    /** Icon size in pixels. */
    public static final int ICON = 32;
    /** Size of an item slot. */
    public static final int SLOT = 38;
    /** Padding between a container's edge and its content. */
    public static final int PAD = 8;
    /** Space between neighbouring controls. */
    public static final int GAP = 6;
    /** Height of a list row, and the vertical space between stacked rows. */
    public static final int ROW_HEIGHT = 42;
    public static final int ROW_GAP = 3;
    /** Width reserved at the right of a view for its scroll indicator. */
    public static final int SCROLLBAR = 6;
    /** Baseline corner radius for panels and buttons. */
    public static final int RADIUS = 3;
    /** Frame inset. */
    public static final int FRAME = 6;

    /** Standard and prominent button heights. */
    public static final int BUTTON_HEIGHT = 24;
    public static final int BUTTON_HEIGHT_LARGE = 30;
    /** Search field, tab and title heights. */
    public static final int SEARCH_HEIGHT = 24;
    public static final int TAB_HEIGHT = 26;
    public static final int TITLE_HEIGHT = 34;

    /** Shell gradient. */
    public static int BG_TOP = 0x18201C;
    public static int BG_BOTTOM = 0x0B0E0D;
    /** Command-band gradient. */
    public static int TITLE_TOP = 0x232D27;
    public static int TITLE_BOTTOM = 0x141A17;

    /** Inset well for search and inputs. */
    public static final int WELL = 0x090C0B;
    public static int WELL_EDGE = 0x1E2621;

    /** Card surfaces, gradient and edges. */
    public static int CARD = 0x18211C;
    public static int CARD_TOP = 0x1D2822;
    public static int CARD_HOVER = 0x22302A;
    public static int CARD_SELECTED = 0x1D3A2B;
    public static int CARD_EDGE_LIGHT = 0x2C3A32;
    public static final int CARD_EDGE_DARK = 0x070908;

    /** Primary action accent; varies with the season. */
    public static int EMERALD = 0x2FBF71;
    public static int EMERALD_LIGHT = 0x7BEAA9;
    public static int EMERALD_DARK = 0x16613B;
    /** Gold accent. */
    public static final int GOLD = 0xC8A24A;
    public static final int GOLD_LIGHT = 0xF2D98E;
    public static final int GOLD_DARK = 0x7D6127;
    public static final int GOLD_DEEP = 0x3E3013;

    /** Body text. */
    public static final int TEXT = 0xECE4CF;
    public static final int TEXT_TITLE = 0xF2D98E;
    public static final int TEXT_DIM = 0x6E6B5D;
    public static final int TEXT_MUTED = 0xA39D88;
    /** Text shadow colour. */
    public static final int TEXT_SHADOW = 0;

    /** Informational accent. */
    public static final int INFO = 0x6FA8DC;
    /** Label drawn on the gold button fill. */
    public static final int TEXT_ON_GOLD = 0x221A08;
    /** Outline colour. */
    public static final int OUTLINE = 0x040505;

    // game semantics
    public static final int DANGER_LOW = 0xE9C646;
    public static final int DANGER_MID = 0xEC8A2C;
    public static final int DANGER_HIGH = 0xE2443A;
    /**
     * Same value as the default EMERALD but final, so it stays green when the season recolours
     * EMERALD.
     */
    public static final int SAFE = 0x2FBF71;

    // ── motion ──
    public static final int HOVER_FADE_MS = 120;
    public static final int PULSE_PERIOD_MS = 1600;

    // ── behaviour ──
    public static final int DOUBLE_CLICK_MS = 400;
    public static final int TOAST_MS = 3200;
    public static final int TOOLTIP_DELAY_MS = 350;

    // ── modal ──
    public static final int DIM = 0;
    public static final int DIM_ALPHA_POPUP = 150;    // dim behind a popup
    public static final int DIM_ALPHA_VIEWPORT = 96;  // light dim over the viewport

    /** Danger accent graded on the risk curve: green when safe, then yellow, orange, red. */
    public static int dangerColor(int wildLevel) {
        // Level 0 or below is safe, 1 to 10 is low, 11 to 30 is mid, and above 30 is high.
        if (wildLevel <= 0) return SAFE;
        if (wildLevel <= 10) return DANGER_LOW;
        if (wildLevel <= 30) return DANGER_MID;
        return DANGER_HIGH;
    }
}
