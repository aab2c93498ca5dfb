package com.bribevex.lansanor.ui.christmas;

/**
 * Constants for the plugin's online read-only front end.
 */
public final class ChristmasProtocol
{
	private ChristmasProtocol() {}

	/** Capability token. */
	public static final String XS_CAPS_TOKEN = "goopyxs1";

	/** Bounds for display strings and lists. */
	public static final int XS_STATUS_MAX = 120;
	public static final int XS_LABEL_MAX = 34;
	public static final int XS_TASK_MAX = 48;
	public static final int XS_MAX_GOALS = 6;
	public static final int XS_MAX_MILESTONES = 12;
	public static final int XS_TIME_MAX = 24;

	/** Sentinel for an unknown value. */
	public static final int XS_UNKNOWN = 0xFFFF;

	/** Actions the plugin may send. */
	public static final String XS_ACTION_OPEN = "open";
	/**
	 * The string value is what identifies each action, so changing it changes the command.
	 */
	public static final String XS_ACTION_CLOSE = "close";
	public static final String XS_ACTION_SHOP = "shop";
	public static final String XS_ACTION_DOOR = "door";
	public static final String XS_ACTION_CLAIM = "claim";
	public static final String XS_ACTION_TELE = "tele";
	public static final String XS_ACTION_REFRESH = "refresh";

	// Snapshot state section and its flag bits.
	public static final int XS_STATE = 1;
	/**
	 * State flags are single bits in one mask. 128 is the highest, so they fit in one unsigned
	 * byte.
	 */
	public static final int XS_FLAG_OPEN = 1;
	public static final int XS_FLAG_LIVE = 2;
	public static final int XS_FLAG_SHOP = 4;
	public static final int XS_FLAG_QUEST_DONE = 8;
	public static final int XS_FLAG_BOSS_UP = 16;
	public static final int XS_FLAG_BOSS_ON = 32;
	public static final int XS_FLAG_XMAS_DAY = 64;
	public static final int XS_FLAG_CAN_TELE = 128;

	/**
	 * Theme values are exclusive values, not bits, and 0 means no theme. XS_NO_ID has the same
	 * value as XS_UNKNOWN, 65535, the largest unsigned 16-bit value.
	 */
	public static final int XS_THEME = 2;
	public static final int XS_THEME_NONE = 0;
	public static final int XS_THEME_WINTER = 1;

	/** Sentinel for no id. */
	public static final int XS_NO_ID = 65535;

	/** Goal flag bits. */
	public static final int XS_GOAL_OPEN = 1;
	/**
	 * Goal flags are bits in one mask, numbered apart from the state flags.
	 */
	public static final int XS_GOAL_MET = 2;
	public static final int XS_GOAL_CLAIMED = 4;
	public static final int XS_GOAL_CAN_CLAIM = 8;
}
