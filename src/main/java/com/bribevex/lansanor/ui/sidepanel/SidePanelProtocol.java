/*
 * Constants for the side-panel protocol: the caps token, action strings, list and string-length
 * limits, panel and link codes, and request rate limits.
 */
package com.bribevex.lansanor.ui.sidepanel;

/** Constants for the side panel protocol. */
public final class SidePanelProtocol
{
	public static final String SP_CAPS_TOKEN = "goopysp1";

	public static final String SP_ACTION_INFO = "info", SP_ACTION_PRICE = "price";

	/**
	 * SP_NO_TIMER (65535) is a sentinel value, and the slayer and price flags are bits.
	 */
	public static final int SP_MAX_BOSSES = 60, SP_MAX_LINKS = 8, SP_MAX_LOOT_ITEMS = 40,
		SP_MAX_PRICE_RESULTS = 10, SP_QUEST_MAX_TASKS = 8, SP_SLAYER_HAS_TASK = 1,
		SP_SLAYER_BOSS_TASK = 2, SP_PRICES_MORE = 1, SP_NO_TIMER = 65535,
		SP_ITEM_NAME_MAX = 40, SP_NPC_NAME_MAX = 32, SP_BOSS_NAME_MAX = 32, SP_LINK_LABEL_MAX = 16,
		SP_LINK_URL_MAX = 120, SP_QUEST_TITLE_MAX = 40, SP_QUEST_TEXT_MAX = 200,
		SP_QUEST_TASK_MAX = 60, SP_WHERE_MAX = 60;

	/**
	 * Codes from separate groups share numbers, e.g. SP_LINKS and SP_LINK_VOTE are both 1, so a
	 * value has to be read against its own field. The _GAP_MS values are minimum spacings in
	 * milliseconds.
	 */
	public static final int SP_QUEST_NOT_STARTED = 0, SP_QUEST_IN_PROGRESS = 1,
		SP_QUEST_COMPLETE = 2, SP_LINK_VOTE = 1, SP_LINK_STORE = 2, SP_LINK_DISCORD = 3,
		SP_LINK_WIKI = 4, SP_LINK_HISCORES = 5, SP_TIER_MAX = 16, SP_BOSSES = 3,
		SP_LINKS = 1, SP_PRICES = 5, SP_LOOT = 4, SP_SLAYER = 2, SP_QUEST = 6,
		SP_PRICE_PER_MINUTE = 40, SP_PRICE_MIN_GAP_MS = 600,
		SP_INFO_MIN_GAP_MS = 2000, SP_QUERY_MIN = 2, SP_QUERY_MAX = 12, SP_TASK_MAX = 40;

	private SidePanelProtocol() {}
}
