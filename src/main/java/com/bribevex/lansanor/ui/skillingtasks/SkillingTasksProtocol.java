/*
 * Constants for the skilling-tasks protocol: the caps token, action strings, the state message
 * type, limits, and the flag, tab and payment codes.
 */
package com.bribevex.lansanor.ui.skillingtasks;

public final class SkillingTasksProtocol
{
	public static final String ST_CAPS_TOKEN = "lansanor114", ST_ACTION_OPEN = "open",
		ST_ACTION_REFRESH = "refresh", ST_ACTION_CLOSE = "close", ST_ACTION_ASSIGN = "assign",
		ST_ACTION_TAB = "tab", ST_ACTION_PAY = "pay", ST_ACTION_CANCEL = "cancel",
		ST_ACTION_REROLL = "reroll", ST_ACTION_BUY = "buy";
	/**
	 * The flags are combinable bits (1 and 2), while the tab and payment codes are plain values
	 * starting at 0.
	 */
	public static final int ST_STATE = 1, ST_NAME_MAX = 40, ST_TEXT_MAX = 120, ST_DIFFICULTIES = 5,
		ST_MAX_SHOP = 40, ST_FLAG_OPEN = 1, ST_FLAG_DISABLED = 2, ST_TAB_TASK = 0,
		ST_TAB_SHOP = 1, ST_PAY_POINTS = 0, ST_PAY_COINS = 1;

	private SkillingTasksProtocol() {}
}
