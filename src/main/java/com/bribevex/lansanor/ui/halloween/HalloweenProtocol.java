/*
 * Groups the Halloween event surface's wire values as public static constants in a class that
 * cannot be instantiated. These are action strings, a capability token string, bit-flag masks,
 * theme values, length and count limits, and sentinel ids.
 */
package com.bribevex.lansanor.ui.halloween;

/** Wire constants for the Halloween event surface. */
public final class HalloweenProtocol {
    /**
     * The private constructor means the class is only ever used through its static fields.
     */
    private HalloweenProtocol() {}

    public static final String HW_ACTION_OPEN = "open";
    public static final String HW_ACTION_CLOSE = "close";
    public static final String HW_ACTION_REFRESH = "refresh";
    public static final String HW_ACTION_ROLL = "roll";
    public static final String HW_ACTION_CLAIM = "claim";
    public static final String HW_ACTION_UPGRADE = "upgrade";
    public static final String HW_ACTION_TELE = "tele";
    public static final String HW_CAPS_TOKEN = "goopyhw1";

    /**
     * Each flag is a distinct power of two, so several can be OR-ed into one int and tested with a
     * bitwise and.
     */
    public static final int HW_FLAG_OPEN = 1;
    public static final int HW_FLAG_LIVE = 2;
    public static final int HW_FLAG_SHOP = 4;
    public static final int HW_FLAG_BOSS = 8;
    public static final int HW_FLAG_RISING = 16;
    public static final int HW_FLAG_CAN_CLAIM = 32;
    /**
     * Piece and pool flags reuse the values 1 and 2, so they only mean anything inside their own
     * field.
     */
    public static final int HW_PIECE_OWNED = 1;
    public static final int HW_PIECE_WORN = 2;
    public static final int HW_POOL_REMOVED = 1;
    public static final int HW_POOL_RARE = 2;
    public static final int HW_THEME_NONE = 0;
    public static final int HW_THEME_HALLOWEEN = 1;
    public static final int HW_NAME_MAX = 24;
    public static final int HW_LABEL_MAX = 34;
    public static final int HW_STATUS_MAX = 120;
    public static final int HW_NOTICE_MAX = 120;
    public static final int HW_ZONE_MAX = 44;
    /**
     * NO_ID and HW_UNKNOWN share 65535, the largest unsigned 16-bit value, so code comparing
     * against one also matches the other.
     */
    public static final int NO_ID = 0xFFFF;
    public static final int HW_UNKNOWN = 0xFFFF;

    public static final int HW_STATE = 1;
    public static final int HW_THEME = 2;
    public static final int HW_MAX_SET = 6;
    public static final int HW_MAX_POOL = 10;
    public static final int HW_MAX_TIERS = 6;
    public static final int HW_MAX_FORKS = 8;
}
