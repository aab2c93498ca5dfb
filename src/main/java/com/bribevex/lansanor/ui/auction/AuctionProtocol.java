/*
 * Holds the numeric and text constants that both ends of the auction frames must agree on: action
 * codes, frame sub kinds, size caps, flag bits, tab and sort ids, and action names. AuctionData
 * passes the caps to its reader for strings and lists, and tests the flag bits with masks.
 * Changing a value here therefore changes how frames are read.
 */
package com.bribevex.lansanor.ui.auction;

/** Wire contract of the Auction House frames. */
public final class AuctionProtocol {
    // Action codes.
    public static final int AH_ACT_LIST = 1;
    public static final int AH_ACT_BID = 2;
    public static final int AH_ACT_CANCEL = 3;
    public static final int AH_ACT_COLLECT = 4;
    public static final int AH_ACT_VIEW = 5;

    // Sub kinds (u8).
    public static final int AH_STATE = 1;
    public static final int AH_PAGE = 2;
    public static final int AH_DETAIL = 3;
    public static final int AH_RESULT = 4;

    // Encoding splits.
    public static final int AH_SPLIT = 1_000_000;
    public static final int AH_SLOT_SPLIT = 10_000;

    // Regulated bounds.
    public static final int AH_MAX_MINE = 32;
    /**
     * Every cap in this group except AH_MAX_PAGE is used by AuctionData as the limit for a count8
     * or str read, and AH_QUERY_MAX also bounds cleanQuery.
     */
    public static final int AH_MAX_BIDS = 40;
    public static final int AH_MAX_COLLECT = 40;
    public static final int AH_PAGE_SIZE = 30;
    public static final int AH_MAX_PAGE = 5_000;
    public static final int AH_MAX_DURATIONS = 3;
    public static final int AH_CATEGORIES = 8;
    public static final int AH_CAT_NAME_MAX = 16;
    public static final int AH_NAME_MAX = 40;
    public static final int AH_PLAYER_MAX = 12;
    public static final int AH_QUERY_MAX = 12;
    public static final int AH_EXAMINE_MAX = 120;
    public static final int AH_TEXT_MAX = 160;
    public static final int AH_MAX_HISTORY = 20;
    public static final int AH_INV_SLOTS = 28;

    // Category ids (u8).
    public static final int AH_CAT_ALL = 0;

    // State flags.
    public static final int AH_FLAG_OPEN = 1;
    /**
     * Separate bits, tested with masks by State.open and State.closed, so both can be read from
     * one u8.
     */
    public static final int AH_FLAG_CLOSED = 2;

    // Tabs.
    public static final int AH_TAB_BROWSE = 0;
    public static final int AH_TAB_SELL = 1;
    public static final int AH_TAB_MINE = 2;
    public static final int AH_TAB_COLLECT = 3;
    /**
     * Number of tab ids, one more than the last id.
     */
    public static final int AH_TABS = 4;

    // Sorts (u8).
    public static final int AH_SORT_ENDING = 0;
    public static final int AH_SORT_NEWEST = 1;
    public static final int AH_SORT_PRICE_LOW = 2;
    public static final int AH_SORT_PRICE_HIGH = 3;
    public static final int AH_SORT_BIDS = 4;
    /**
     * Number of sort ids, one more than the last id.
     */
    public static final int AH_SORTS = 5;

    // Listing row flags.
    public static final int AH_ROW_MINE = 1;
    /**
     * Row flags are distinct powers of two, so several can be set in one u8 and each tested on its
     * own.
     */
    public static final int AH_ROW_WINNING = 2;
    public static final int AH_ROW_OUTBID = 4;
    public static final int AH_ROW_STACKABLE = 8;

    // Inventory entry flags.
    public static final int AH_INV_LISTABLE = 1;
    /**
     * A bit alongside AH_INV_LISTABLE, read by Inv.noted, while Inv.listable reads the other bit.
     */
    public static final int AH_INV_NOTED = 2;

    // Detail flags.
    public static final int AH_DETAIL_SAME_CONNECTION = 1;

    // Client capability token.
    public static final String AH_CAPS_TOKEN = "goopyah1";

    /**
     * Text action names, kept beside the numeric AH_ACT_ codes above.
     */
    public static final String AH_ACTION_OPEN = "open";
    public static final String AH_ACTION_REFRESH = "refresh";
    public static final String AH_ACTION_BROWSE = "browse";
    public static final String AH_ACTION_FIND = "find";
    public static final String AH_ACTION_VIEW = "view";
    public static final String AH_ACTION_LIST = "list";
    public static final String AH_ACTION_BID = "bid";
    public static final String AH_ACTION_CANCEL = "cancel";
    public static final String AH_ACTION_COLLECT = "collect";
    public static final String AH_ACTION_CLOSE = "close";

    /**
     * The private constructor means the class has no instances and only holds constants.
     */
    private AuctionProtocol() {
    }
}
