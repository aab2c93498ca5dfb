/*
 * Holds the fixed numbers BattlePassData decodes against: packet type ids 1 to 9, and single-bit
 * flag masks tested with AND. It also holds small enums for tracks, kinds, rarities, seasons,
 * tabs, categories, periods and slots, plus the caps passed to the reader as list and string
 * limits. Changing a value changes how existing packets decode, so both ends must agree.
 */
package com.bribevex.lansanor.ui.battlepass;

/**
 * Fixed-layout battle pass contract: packet ids, flags, enums and the maximum
 * length of every string and list.
 */
public final class BattlePassProtocol {
    private BattlePassProtocol() {}

    public static final String BP_CAPS_TOKEN = "goopybp1";
    public static final String BP_ACTION_OPEN = "open";
    public static final String BP_ACTION_TAB = "tab";
    public static final String BP_ACTION_CLAIM = "claim";
    public static final String BP_ACTION_CLAIM_ALL = "claimall";
    public static final String BP_ACTION_UPGRADE = "upgrade";
    public static final String BP_ACTION_STORE = "store";
    public static final String BP_ACTION_REFRESH = "refresh";
    public static final String BP_ACTION_CLOSE = "close";

    /**
     * These are packet type ids, listed out of numeric order. They cover 1 to 7 here, with 8 and 9
     * defined further down.
     */
    public static final int BP_STATE = 2;
    public static final int BP_TABLE = 1;
    public static final int BP_CHALLENGES = 3;
    public static final int BP_WARDROBE = 4;
    public static final int BP_CLAIMED = 5;
    public static final int BP_UPGRADE = 7;
    public static final int BP_LEVEL_UP = 6;

    /**
     * These are the bits of State.flags. Each is a distinct power of two, so several can be set in
     * one byte.
     */
    public static final int BP_STATE_OPEN = 1;
    public static final int BP_STATE_PREMIUM = 2;
    public static final int BP_STATE_ENABLED = 4;
    public static final int BP_STATE_LOADED = 8;
    public static final int BP_STATE_CLAIMS = 16;
    public static final int BP_UPGRADE_LINKS = 1;
    public static final int BP_UPGRADE_NOT_ON_SALE = 2;

    /**
     * Code compares only against BP_TRACK_PREMIUM, so every other value means free.
     */
    public static final int BP_TRACK_FREE = 0;
    public static final int BP_TRACK_PREMIUM = 1;
    /**
     * These are the per-level bits in State.bits, one byte per level. A level can be reached,
     * claimed on one track and claimable on the other at the same time.
     */
    public static final int BP_LV_REACHED = 1;
    public static final int BP_LV_FREE_CLAIMED = 2;
    public static final int BP_LV_PREMIUM_CLAIMED = 4;
    public static final int BP_LV_FREE_CLAIMABLE = 8;
    public static final int BP_LV_PREMIUM_CLAIMABLE = 16;
    /**
     * Bits of Level.flags, read by milestone() and last().
     */
    public static final int BP_LEVEL_MILESTONE = 1;
    public static final int BP_LEVEL_FINAL = 2;
    public static final int BP_KIND_ITEM = 0;
    public static final int BP_KIND_UNLOCK = 1;

    /**
     * Reward.read clamps rarity with BP_RARITY_LEGENDARY, so no decoded reward holds a value above
     * 4.
     */
    public static final int BP_RARITY_COMMON = 0;
    public static final int BP_RARITY_UNCOMMON = 1;
    public static final int BP_RARITY_RARE = 2;
    public static final int BP_RARITY_EPIC = 3;
    public static final int BP_RARITY_LEGENDARY = 4;

    public static final int BP_SEASON_DISABLED = 0;
    public static final int BP_SEASON_UPCOMING = 1;
    public static final int BP_SEASON_ACTIVE = 2;
    public static final int BP_SEASON_GRACE = 3;
    public static final int BP_SEASON_ENDED = 4;

    /**
     * Tab indexes run from 0 to 3. BP_TAB_COUNT is one past the last and bounds State.tab.
     */
    public static final int BP_TAB_REWARDS = 0;
    public static final int BP_TAB_DAILY = 1;
    public static final int BP_TAB_WEEKLY = 2;
    public static final int BP_TAB_WARDROBE = 3;
    public static final int BP_TAB_COUNT = 4;

    public static final int BP_CH_PVM = 0;
    public static final int BP_CH_PVP = 1;
    public static final int BP_CH_SKILLING = 2;
    public static final int BP_CH_MINIGAMES = 3;
    public static final int BP_CH_EXPLORATION = 4;
    public static final int BP_CH_OTHER = 5;

    /**
     * In these reward categories, BP_CAT_ITEM and BP_CAT_COINS are listed out of order.
     * BP_CAT_COUNT is one past the highest value, 10.
     */
    public static final int BP_CAT_COINS = 1;
    public static final int BP_CAT_ITEM = 0;
    public static final int BP_CAT_ARMOUR = 2;
    public static final int BP_CAT_WEAPON = 3;
    public static final int BP_CAT_CAPE = 4;
    public static final int BP_CAT_PET = 5;
    public static final int BP_CAT_AURA = 6;
    public static final int BP_CAT_TITLE = 7;
    public static final int BP_CAT_EMOTE = 8;
    public static final int BP_CAT_TELEPORT = 9;
    public static final int BP_CAT_BADGE = 10;
    public static final int BP_CAT_COUNT = 11;

    /**
     * Each list cap is passed to count8 when reading the matching list. BP_MAX_LEVELS bounds both
     * the table's levels and the per-level state bytes.
     */
    public static final int BP_MAX_LEVELS = 60;
    public static final int BP_MAX_REWARDS = 4;
    public static final int BP_MAX_BADGES = 8;
    public static final int BP_MAX_CLAIMED = 200;
    public static final int BP_MAX_CHALLENGES = 8;

    /**
     * Each string cap is passed to str for the matching field.
     */
    public static final int BP_ID_MAX = 16;
    public static final int BP_NAME_MAX = 40;
    public static final int BP_CH_NAME_MAX = 32;
    public static final int BP_CH_DESC_MAX = 160;
    public static final int BP_TYPE_MAX = 40;
    public static final int BP_BODY_MAX = 240;
    public static final int BP_URL_MAX = 80;
    public static final int BP_TOAST_MAX = 120;

    // Wardrobe / tracker.
    public static final int BP_TRACKER = 8;
    public static final int BP_TRACK_IDS = 9;
    public static final String BP_ACTION_TRACK = "track";
    public static final String BP_ACTION_UNTRACK = "untrack";
    public static final String BP_ACTION_WEAR = "wear";
    public static final String BP_ACTION_REMOVE = "remove";
    public static final String BP_TRACK_CAPS_TOKEN = "goopybt1";

    public static final int BP_TRK_COMPLETED = 1;
    /**
     * readWardrobe uses BP_SLOT_COUNT twice: as the cap on the slot list and as the exclusive
     * bound on each slot number. This matches the five slots 0 to 4 below.
     */
    public static final int BP_SLOT_COUNT = 5;
    public static final int BP_MAX_WARDROBE_ITEMS = 40;

    public static final int BP_TRACK_PUSH_MS = 1500;

    // Wardrobe slots.
    public static final int BP_SLOT_HEAD = 0;
    public static final int BP_SLOT_CAPE = 1;
    public static final int BP_SLOT_BODY = 2;
    public static final int BP_SLOT_LEGS = 3;
    public static final int BP_SLOT_WEAPON = 4;

    public static final int BP_REWARD_MODEL = 1;

    public static final int BP_SEASON_NAME_MAX = 40;

    /**
     * readTracker rejects any period other than these two. BP_MAX_TRACKED caps the tracker list at
     * 3 lines.
     */
    public static final int BP_PERIOD_DAILY = 0;
    public static final int BP_PERIOD_WEEKLY = 1;
    public static final int BP_MAX_TRACKED = 3;
    public static final int BP_SET_MAX = 24;
}
