/*
 * Holds the market surfaces' wire constants as static fields: action strings, a capability token,
 * bit masks, enumerated tab, action, category and sort values, and limits. MarketData uses these
 * limits as caps on record counts and string lengths while decoding, and as sentinels while
 * formatting.
 */
package com.bribevex.lansanor.ui.market;

/** Wire constants for the market surfaces. */
public final class MarketProtocol {
    private MarketProtocol() {}

    /**
     * Action strings are plain lowercase words; equal values in other surfaces' protocol classes
     * do not clash, because each class is used on its own.
     */
    public static final String MK_ACTION_OPEN = "open";
    public static final String MK_ACTION_CLOSE = "close";
    public static final String MK_ACTION_REFRESH = "refresh";
    public static final String MK_ACTION_BROWSE = "browse";
    public static final String MK_ACTION_ITEM = "item";
    public static final String MK_ACTION_FIND = "find";
    public static final String MK_ACTION_BUY = "buy";
    public static final String MK_ACTION_SELL = "sell";
    public static final String MK_ACTION_BID = "bid";
    public static final String MK_ACTION_CANCEL = "cancel";
    public static final String MK_ACTION_COLLECT = "collect";
    public static final String MK_CAPS_TOKEN = "goopymk1";

    /**
     * Each flag group uses distinct powers of two, so members of a group combine with OR and are
     * tested with a bitwise and.
     */
    public static final int MK_FLAG_OPEN = 1;
    public static final int MK_FLAG_CLOSED = 2;
    public static final int MK_FLAG_SEED_PAUSED = 4;
    /**
     * Tab, action and sort values are consecutive small integers starting from 0 or 1, not bit
     * masks.
     */
    public static final int MK_TAB_BROWSE = 0;
    public static final int MK_TAB_SELL = 1;
    public static final int MK_TAB_OFFERS = 2;
    public static final int MK_ACT_BUY = 1;
    public static final int MK_ACT_BID = 2;
    public static final int MK_ACT_SELL = 3;
    public static final int MK_ACT_CANCEL = 4;
    public static final int MK_ACT_COLLECT = 5;
    /**
     * MK_CATEGORIES is both the cap on the category count and the bound that readState checks ids
     * against, which matches the eight ids 0 to 7 below.
     */
    public static final int MK_CATEGORIES = 8;
    public static final int MK_CAT_ALL = 0;
    public static final int MK_CAT_WEAPONS = 1;
    public static final int MK_CAT_ARMOUR = 2;
    public static final int MK_CAT_RUNES_AMMO = 3;
    public static final int MK_CAT_FOOD_POTIONS = 4;
    public static final int MK_CAT_RESOURCES = 5;
    public static final int MK_CAT_SKILLING = 6;
    public static final int MK_CAT_OTHER = 7;
    public static final int MK_CAT_NAME_MAX = 16;
    /**
     * MK_SORTS equals the number of sort values, 0 to 3.
     */
    public static final int MK_SORTS = 4;
    public static final int MK_SORT_DEFAULT = 0;
    public static final int MK_SORT_PRICE_LOW = 1;
    public static final int MK_SORT_PRICE_HIGH = 2;
    public static final int MK_SORT_NAME = 3;

    /**
     * split divides coin amounts by MK_SPLIT into a millions part and a remainder.
     */
    public static final int MK_SPLIT = 1_000_000;
    public static final int MK_SLOT_SPLIT = 10_000;
    public static final int MK_MAX_TRADES = 20;
    /**
     * MK_QUERY_MAX caps both the cleaned search text and the query string read back in a page.
     */
    public static final int MK_QUERY_MAX = 12;
    public static final int MK_SEARCH_EXTRA = 12;
    public static final int MK_MAX_BID_QTY = 999_999;

    /**
     * Values such as 1 and 2 repeat across the inventory, offer, row, item and listing groups, so
     * a mask is meaningful only on its own field.
     */
    public static final int MK_INV_MARKETABLE = 1;
    public static final int MK_INV_NOTED = 2;
    public static final int MK_OFFER_BUY = 1;
    public static final int MK_OFFER_COMPLETE = 2;
    public static final int MK_ROW_SEED = 1;
    public static final int MK_ROW_MINE = 2;
    public static final int MK_ROW_PLAYERS = 4;
    public static final int MK_ROW_NONE = 8;
    public static final int MK_ITEM_STACKABLE = 1;
    public static final int MK_ITEM_NONE_FOR_SALE = 2;
    public static final int MK_LIST_SEED = 1;
    public static final int MK_LIST_MINE = 2;
    public static final int MK_LIST_CAPPED = 4;
    /**
     * ago shows this sentinel as long ago.
     */
    public static final int MK_MINUTES_MAX = 0xFFFF;         // "long ago"
    /**
     * readItem turns a cap whose high half equals this value into -1.
     */
    public static final int MK_UNLIMITED_HI = 0xFFFF;         // capLeft hi-word sentinel

    public static final int MK_STATE = 1;
    public static final int MK_PAGE = 2;
    public static final int MK_ITEM = 3;
    public static final int MK_RESULT = 4;
    /**
     * These limits bound the counts read for offers, collection entries, listings, page rows and
     * inventory slots.
     */
    public static final int MK_MAX_OFFERS = 8;
    public static final int MK_MAX_COLLECT = 28;
    public static final int MK_MAX_LISTINGS = 30;
    public static final int MK_PAGE_SIZE = 40;
    public static final int MK_INV_SLOTS = 28;
    /**
     * These lengths cap the notice, names, examine text and seller names that MarketData reads.
     */
    public static final int MK_TEXT_MAX = 160;
    public static final int MK_NAME_MAX = 40;
    public static final int MK_EXAMINE_MAX = 120;
    public static final int MK_SELLER_MAX = 14;
}
