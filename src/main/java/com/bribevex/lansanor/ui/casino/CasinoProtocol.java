/*
 * Gathers the constants the plugin's casino panel shares: capability tokens, panel view indexes,
 * size limits, snapshot section ids, status bit flags, small enumerated codes and command action
 * strings. The class holds no state or logic. Flag groups use distinct powers of two, so several
 * can be combined with bitwise OR and tested with AND. Enumerated groups use small consecutive
 * integers and are meant to be compared for equality, not masked.
 */
package com.bribevex.lansanor.ui.casino;

/**
 * Constants for the plugin's online front end.
 */
public final class CasinoProtocol
{
	/**
	 * The private constructor stops instantiation; every member is a static constant.
	 */
	private CasinoProtocol() {}

	/** Capability tokens. */
	public static final String CS_CAPS_TOKEN = "goopycz1";

	public static final String CS_CAPS_TOKEN_ITEMS = "goopycz2";

	public static final String CS_CAPS_TOKEN_SPLIT = "goopycz3";

	// ------------------------------------------------------------------
	// The navigation model
	// ------------------------------------------------------------------

	/** Top-level panel views. */
	public static final int CS_VIEW_COUNT = 5;

	/**
	 * The views run from 0 to 4, each below CS_VIEW_COUNT, so an array sized by the count has
	 * exactly one slot per view.
	 */
	public static final int CS_VIEW_GAMES = 0;
	public static final int CS_VIEW_RULES = 1;
	public static final int CS_VIEW_STATS = 2;
	public static final int CS_VIEW_HISTORY = 3;
	public static final int CS_VIEW_SETUP = 4;

	/** Bounds for display strings and lists. */
	public static final int CS_NAME_MAX = 12;
	public static final int CS_TEXT_MAX = 120;
	public static final int CS_MAX_TOP = 5;
	public static final int CS_MAX_HISTORY = 20;
	public static final int CS_MAX_CHALLENGES = 6;

	/** Bounds for numeric and structural fields. */
	public static final int CS_MAX_PLAYERS = 120;
	/**
	 * Together these allow at most 2 × 11 = 22 cards per player.
	 */
	public static final int CS_MAX_HANDS = 2; // hands per player
	public static final int CS_MAX_CARDS = 11; // cards per hand
	public static final int CS_MAX_FLOWERS = 5;
	public static final int CS_MAX_STAKE_ITEMS = 28;

	/** Card and value sentinels. */
	public static final int CS_HIDDEN = 254;
	/**
	 * 254 and 255 are the two largest unsigned byte values.
	 */
	public static final int CS_NONE = 255;
	public static final int CS_BJ = 8;

	// ------------------------------------------------------------------
	// Snapshot sections
	// ------------------------------------------------------------------

	public static final int CS_LOBBY = 1;
	/**
	 * The section ids 1, 2, 3, 5, 6 and 7 leave 4 unused here; CS_STAKE below has the value 4.
	 */
	public static final int CS_GAME = 2;
	public static final int CS_HISTORY = 3;
	public static final int CS_ITEMS = 5;
	public static final int CS_HISTORY2 = 6;
	public static final int CS_ITEM_STATS = 7;

	// Lobby flags.
	public static final int CS_L_OPEN = 1;
	/**
	 * Each lobby flag is its own bit, so they can be combined. For example, open plus hosting is 1
	 * | 8 = 9. All eight bits set gives 255.
	 */
	public static final int CS_L_CASINO_OPEN = 2;
	public static final int CS_L_DICE_BAG = 4;
	public static final int CS_L_HOSTING = 8;
	public static final int CS_L_VERIFIED = 16;
	public static final int CS_L_IN_GAME = 32;
	public static final int CS_L_POPUP = 64;
	public static final int CS_L_IN_CASINO = 128;

	// Nearby-player flags.
	public static final int CS_P_NEARBY = 1;
	/**
	 * The nearby-player flags use the six bits from 1 to 32 and are combined the same way as the
	 * lobby flags.
	 */
	public static final int CS_P_HOSTING = 2;
	public static final int CS_P_DICE_BAG = 4;
	public static final int CS_P_VERIFIED = 8;
	public static final int CS_P_BUSY = 16;
	public static final int CS_P_ITEMS = 32;

	/**
	 * This slot count equals CS_MAX_STAKE_ITEMS, which is also 28.
	 */
	public static final int CS_INV_SLOTS = 28;
	public static final int CS_STAKE_SPLIT = 1000000;

	public static final int CS_IT_PRESENT = 1;

	// Stake flags, kinds and item flags.
	public static final int CS_STAKE = 4;
	/**
	 * The two acceptance flags are separate bits, so a stake both sides have accepted carries 4 |
	 * 8 = 12.
	 */
	public static final int CS_S_OPEN = 1;
	public static final int CS_S_CONFIRM = 2;
	public static final int CS_S_YOU_ACCEPTED = 4;
	public static final int CS_S_THEY_ACCEPTED = 8;
	public static final int CS_S_CLOSED = 16;
	public static final int CS_S_YOU_HOST = 32;
	/**
	 * Stake kinds are plain values compared for equality. The item flags that follow (1 and 2) are
	 * bits.
	 */
	public static final int CS_K_BLOOD_MONEY = 0;
	public static final int CS_K_ITEMS = 1;
	public static final int CS_I_BLOCKED = 1;
	public static final int CS_I_KEEP = 2;

	/**
	 * Game kinds are consecutive codes from 0 to 5, and 0 means no game.
	 */
	public static final int CS_GAME_NONE = 0;
	public static final int CS_GAME_FIFTY_FIVE = 1;
	public static final int CS_GAME_BLACKJACK = 2;
	public static final int CS_GAME_FLOWER_POKER = 3;
	public static final int CS_GAME_DICE = 4;
	public static final int CS_GAME_OTHER = 5;

	// Game flags.
	public static final int CS_G_OPEN = 1;
	public static final int CS_G_FINISHED = 2;
	public static final int CS_G_YOUR_TURN = 4;
	public static final int CS_G_HOST_LEFT = 8;

	// Which side of the game you are on.
	public static final int CS_YOU_A = 0;
	public static final int CS_YOU_B = 1;
	public static final int CS_YOU_WATCH = 2;

	// Host state.
	public static final int CS_HOST_NONE_NEEDED = 0;
	public static final int CS_HOST_YOU = 1;
	public static final int CS_HOST_THEM = 2;
	public static final int CS_HOST_MISSING = 3;

	// History flags.
	public static final int CS_H_LOADING = 1;
	public static final int CS_H_SINCE_RESTART = 2;

	// Round results.
	public static final int CS_R_WIN = 0;
	public static final int CS_R_LOSS = 1;
	public static final int CS_R_PUSH = 2;

	// Match outcomes.
	public static final int CS_OUT_NONE = 0;
	public static final int CS_OUT_A = 1;
	public static final int CS_OUT_B = 2;
	public static final int CS_OUT_PUSH = 3;
	public static final int CS_OUT_CANCELLED = 4;

	// Game phases.
	public static final int CS_PH_PLAYING = 1;
	/**
	 * The phase codes are not contiguous here. Values 0, 2, 3 and 4 are declared further down
	 * under the same CS_PH_ prefix.
	 */
	public static final int CS_PH_DEALER = 5;
	public static final int CS_PH_DONE = 6;

	// Blackjack betting flags.
	public static final int CS_B_SPLIT_OK = 1;
	public static final int CS_B_DOUBLE_OK = 2;
	public static final int CS_B_SPLIT = 4;
	public static final int CS_B_ITEMS = 8;

	// Blackjack hand-outcome enum.
	public static final int CS_BR_NONE = 0;
	public static final int CS_BR_WIN = 1;
	public static final int CS_BR_LOSS = 2;
	public static final int CS_BR_PUSH = 3;

	// Blackjack per-hand bit set.
	public static final int CS_BH_DOUBLED = 1;
	public static final int CS_BH_DONE = 2;
	public static final int CS_BH_BUST = 4;
	public static final int CS_BH_NATURAL = 16;
	/**
	 * Every value in this set is a distinct bit, but the list is out of order: SPLIT_ACES is 8 and
	 * NATURAL is 16.
	 */
	public static final int CS_BH_SPLIT_ACES = 8;

	/**
	 * These fill 0, 2, 3 and 4, so all seven CS_PH_ values from 0 to 6 are distinct.
	 */
	public static final int CS_PH_STARTING = 0;
	public static final int CS_PH_ROLLING = 2;
	public static final int CS_PH_PLANTING = 3;
	public static final int CS_PH_REPLANT = 4;

	// ------------------------------------------------------------------
	// Command actions
	// ------------------------------------------------------------------

	public static final String CS_ACTION_OPEN = "open";
	/**
	 * Open, close and refresh use the same action text as the Christmas protocol's actions.
	 */
	public static final String CS_ACTION_CLOSE = "close";
	public static final String CS_ACTION_REFRESH = "refresh";
	public static final String CS_ACTION_HOST = "host";
	public static final String CS_ACTION_CANCEL = "cancel";
	public static final String CS_ACTION_CHALLENGE = "chal";
	public static final String CS_ACTION_ACCEPT = "accept";
	public static final String CS_ACTION_DECLINE = "decline";
	public static final String CS_ACTION_FIND = "find";
	public static final String CS_ACTION_HISTORY = "history";

	public static final String CS_ACTION_GAME = "game";
	public static final String CS_ACTION_SPLIT = "split";
	public static final String CS_ACTION_HIT = "hit";
	public static final String CS_ACTION_STAND = "stand";
	public static final String CS_ACTION_DOUBLE = "double";
	public static final String CS_ACTION_COVER = "cover";

	/**
	 * The item variants of challenge and accept start with "i", and the stake-trade actions start
	 * with "s".
	 */
	public static final String CS_ACTION_ITEM_CHALLENGE = "ichal";
	public static final String CS_ACTION_ITEM_ACCEPT = "iaccept";
	public static final String CS_ACTION_OFFER = "soffer";
	public static final String CS_ACTION_REMOVE = "sremove";
	public static final String CS_ACTION_STAKE_VIEW = "sview";
	public static final String CS_ACTION_STAKE_CONFIRM = "sconfirm";
	public static final String CS_ACTION_STAKE_ACCEPT = "saccept";
	public static final String CS_ACTION_STAKE_DECLINE = "sdecline";

	/** Cover options. */
	public static final int CS_COVERS = 9;
	/**
	 * The cover options 1, 2 and 4 are distinct bits.
	 */
	public static final int CS_COVER_BASIC = 1;
	public static final int CS_COVER_2X = 2;
	public static final int CS_COVER_4X = 4;

	/** Query character alphabet and its base. */
	public static final int CS_QUERY_BASE = 40;
	public static final String CS_QUERY_CHARS = " abcdefghijklmnopqrstuvwxyz0123456789_-";
	public static final int CS_DETAILS_MAX = 60;
	/** Sentinel for a missing handle. */
	public static final int CS_NO_HANDLE = 65535;
	/** Sentinel for an age too old to show. */
	public static final int CS_LONG_AGO = 65535;

}
