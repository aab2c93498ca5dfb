/*
 * Holds the constants that the hub decoder and painters share: the frame tag, tab indices, action
 * names, per-field wire limits, flag bits and perk and facility kind codes.
 * DonatorHubData.State.read takes its string sizes and list counts from the wire-shape block and
 * tests the flag bits against its flags byte, and HubGlyphs switches on the perk and facility
 * kinds to choose a glyph.
 */
package com.bribevex.lansanor.ui.donatorhub;

/**
 * The DONATOR HUB payload protocol constants: the frame tag, the tabs, the action names, the wire limits,
 * the flag bits and the perk/facility kinds.
 */
public final class DonatorHubProtocol {

    // ==================== frame tags ====================

    public static final int DH_STATE = 0x01;

    // ==================== tab contract ====================

    public static final int DH_TAB_BENEFITS = 0;
    public static final int DH_TAB_ZONES = 1;
    public static final int DH_TAB_PRESTIGE = 2;
    /**
     * One past the last tab index; State.read turns any tab byte at or above it into 0, so a tab
     * of 5 on the wire reads as the benefits tab.
     */
    public static final int DH_TAB_COUNT = 3;

    // ==================== action names ====================

    public static final String DH_ACTION_REFRESH = "refresh";
    public static final String DH_ACTION_TELEPORT = "tp";
    public static final String DH_ACTION_WARDROBE = "wardrobe";
    public static final String DH_ACTION_STORE = "store";
    public static final String DH_ACTION_BATTLE_PASS = "bp";

    /** The host's capability token. */
    public static final String DH_CAPS_TOKEN = "goopydh1";

    // ==================== wire shape ====================

    public static final int DH_PLAYER_MAX = 12;
    /**
     * State.read passes the DH_MAX_* values as the limit to count8 for each list length and the
     * *_MAX sizes as the limit to str for each string.
     */
    public static final int DH_MAX_RANKS = 4;
    public static final int DH_NAME_MAX = 24;
    public static final int DH_TAG_MAX = 24;
    public static final int DH_MAX_PERKS = 12;
    public static final int DH_PERK_MAX = 72;
    public static final int DH_MAX_ZONES = 4;
    public static final int DH_ZONE_NAME_MAX = 32;
    public static final int DH_GROUNDS_MAX = 48;
    public static final int DH_BLURB_MAX = 120;
    public static final int DH_MAX_FACILITIES = 8;
    public static final int DH_FACILITY_MAX = 28;

    /**
     * A rank card's tier must lie in 1..DH_MAX_TIER or State.read throws; the viewer's rank and
     * access may also be 0, meaning none, but throw above this value.
     */
    public static final int DH_MAX_TIER = 3;

    // ==================== flags bits ====================

    public static final int DH_FLAG_OPEN = 0x01;
    public static final int DH_FLAG_STAFF = 0x02;
    public static final int DH_FLAG_RANK_GRANTED = 0x04;

    // ==================== perk / facility kinds ====================

    public static final int DH_PERK_TAG = 0;
    public static final int DH_PERK_YELL = 1;
    public static final int DH_PERK_LUCK = 2;
    public static final int DH_PERK_TRADING = 3;
    public static final int DH_PERK_ZONE = 4;
    public static final int DH_PERK_ARMOURY = 5;
    public static final int DH_PERK_SUPPLIES = 6;
    public static final int DH_PERK_BANK = 7;
    /**
     * DH_PERK_KINDS and DH_FAC_KINDS are one past the last code; HubGlyphs draws its default glyph
     * for any other value.
     */
    public static final int DH_PERK_KINDS = 8;
    /**
     * Masks each perk's own flag byte; when the bit is set, State.read sets Perk.better.
     */
    public static final int DH_PERK_NEW = 1;

    public static final int DH_FAC_BANK = 0;
    public static final int DH_FAC_POOL = 1;
    public static final int DH_FAC_SHOP = 2;
    public static final int DH_FAC_FORGE = 3;
    public static final int DH_FAC_MINING = 4;
    public static final int DH_FAC_BOSS = 5;
    public static final int DH_FAC_MONSTERS = 6;
    public static final int DH_FAC_WOODCUTTING = 7;
    public static final int DH_FAC_PORTAL = 8;
    public static final int DH_FAC_COOKING = 9;
    public static final int DH_FAC_KINDS = 10;

    private DonatorHubProtocol() {
    }
}
