/*
 * Constants shared by the progression window: the caps token, action strings, the state message
 * type, the string-length and count limits that ProgressionData.read passes to the reader, and
 * flag and state codes. Values repeat across groups (WP_FLAG_OPEN and WP_TIER_MILESTONE are both
 * 1), so each value only has meaning in the field it belongs to.
 */
package com.bribevex.lansanor.ui.progression;

/** Constants for the progression window protocol. */
public final class ProgressionProtocol
{
	public static final String WP_CAPS_TOKEN = "goopywp1";

	public static final String WP_ACTION_TELEPORT = "tp", WP_ACTION_REFRESH = "refresh",
		WP_ACTION_BATTLE_PASS = "bp";

	public static final int WP_STATE = 1;

	public static final int WP_MAX_TIERS = 16, WP_MAX_ITEMS = 40, WP_MAX_SOURCES = 6,
		WP_LABEL_MAX = 6, WP_NAME_MAX = 32, WP_RATE_MAX = 48, WP_TEXT_MAX = 200,
		WP_ITEM_NAME_MAX = 40, WP_STATS_MAX = 40, WP_REQ_MAX = 20, WP_SOURCE_NAME_MAX = 32,
		WP_LOCATION_MAX = 64, WP_NONE = 255, WP_SPECIAL = 255;

	/**
	 * Flag values are single bits that can be combined, while the item-state and rate codes are
	 * plain values counting up from 0.
	 */
	public static final int WP_FLAG_OPEN = 1, WP_TIER_MILESTONE = 1, WP_TIER_SPECIAL = 2,
		WP_TIER_UPGRADE = 4, WP_ITEM_MISSING = 0, WP_ITEM_OBTAINED = 1, WP_ITEM_OWNED = 2,
		WP_RATE_APPROVED = 0, WP_RATE_PROPOSAL = 1, WP_RATE_EXISTING = 2, WP_SRC_TELEPORT = 1,
		WP_SRC_CONFIRM = 2, WP_SRC_UNAVAILABLE = 4, WP_SRC_MULTI = 8;

	private ProgressionProtocol() {}
}
