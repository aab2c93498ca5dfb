/*
 * Holds the fixed numbers and strings of the Evolving Armour protocol: message type codes, event
 * codes, bit flags, action words and size limits. The flag groups use powers of two, so several
 * flags can share one int and each is tested with a bitwise AND. The class keeps no state, and its
 * private constructor stops it from being created.
 */
package com.bribevex.lansanor.ui.armour;

/** Evolving Armour (EA) protocol constants: message types, flags, limits and
 *  action tokens. */
public final class ArmourProtocol {

	private ArmourProtocol() {
	}

	public static final int EA_EVENT = 3;
	public static final int EA_STATE = 1;
	public static final int EA_TRACKER = 2;

	/** Capability token. */
	public static final String EA_CAPS_TOKEN = "goopyea1";

	/**
	 * 255 is the largest value an unsigned byte can hold.
	 */
	public static final int EA_NONE = 255;
	public static final int EA_EVENT_EVOLVED = 1;
	public static final int EA_EVENT_UPGRADED = 2;

	/** Tracker flags. */
	public static final int EA_TRK_SHOWN = 1;
	public static final int EA_TRK_COLLAPSED = 2;

	/**
	 * These bits combine, so OPEN together with TRACKER_SHOWN gives 1 | 4 = 5.
	 */
	public static final int EA_FLAG_OPEN = 1;
	public static final int EA_FLAG_AT_TABLE = 2;
	public static final int EA_FLAG_TRACKER_SHOWN = 4;

	public static final String EA_ACTION_OPEN = "open";
	public static final String EA_ACTION_CLOSE = "close";
	public static final String EA_ACTION_FOLD = "fold";
	public static final String EA_ACTION_REFRESH = "refresh";
	public static final String EA_ACTION_CLAIM = "claim";
	public static final String EA_ACTION_UPGRADE = "upgrade";
	public static final String EA_ACTION_TRACK = "track";

	public static final int EA_PUSH_MS = 2000;
	public static final int EA_STYLES = 3;
	public static final int EA_TIERS = 10;
	public static final int EA_FIRST_ITEM = 32100;
	public static final int EA_NAME_MAX = 24;
	public static final int EA_PREFIX_MAX = 12;
	public static final int EA_STATS_MAX = 40;
	public static final int EA_TEXT_MAX = 160;
	public static final int EA_PROGRESS_SCALE = 1000;
	public static final int EA_STYLE_MAX = 8;

	/**
	 * This group skips the value 8, so the bit after CAPPED (4) is AFFORD (16).
	 */
	public static final int EA_STYLE_CLAIMED = 1;
	public static final int EA_STYLE_MISSING = 2;
	public static final int EA_STYLE_CAPPED = 4;
	public static final int EA_STYLE_AFFORD = 16;
	public static final int EA_STYLE_UPGRADE_READY = 32;
}
