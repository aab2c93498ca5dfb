package com.bribevex.lansanor.ui;

/**
 * Shared wire-protocol constants for the server-driven GUI: the opcode, screen ids, command ids
 * and the size caps that bound decoded messages.
 */
public final class LansanorUiProtocol {
	/**
	 * Holds constants only and is never instantiated.
	 */
	private LansanorUiProtocol() {
	}

	/** Wire version. */
	public static final int PROTOCOL_VERSION = 1;

	/** Chat command prefix for the GUI. */
	public static final String COMMAND_PREFIX = "gui";

	/** Packet opcode carrying GUI messages. */
	public static final int OPCODE = 129;

	/* ---------- screen ids ---------- */
	public static final int SCREEN_SYSTEM = 0;
	public static final int SCREEN_TELEPORT = 1;
	public static final int SCREEN_COLLECTION_LOG = 2;
	public static final int SCREEN_MYSTERY_BOX = 3;
	public static final int SCREEN_BATTLE_PASS = 4;
	public static final int SCREEN_DONATOR_HUB = 5;
	public static final int SCREEN_PROGRESSION = 6;
	public static final int SCREEN_WELCOME_TOUR = 7;
	public static final int SCREEN_ADVENTURE_GUIDE = 8;
	public static final int SCREEN_EVOLVING_ARMOUR = 9;
	public static final int SCREEN_PRESTIGE = 10;
	public static final int SCREEN_MARKET = 11;
	public static final int SCREEN_DROP_VIEWER = 12;
	public static final int SCREEN_COMMAND_QUIZ = 13;
	public static final int SCREEN_ENCHANT = 14;
	public static final int SCREEN_SIDE_PANEL = 15;
	public static final int SCREEN_AUCTION = 16;
	public static final int SCREEN_WORLD_BOSS = 17;
	public static final int SCREEN_TITLES = 18;
	public static final int SCREEN_HALLOWEEN = 19;
	public static final int SCREEN_PET_ENCHANT = 20;
	public static final int SCREEN_SKILLING_TASKS = 21;
	public static final int SCREEN_WELCOME = 22;
	public static final int SCREEN_CHRISTMAS = 23;
	/**
	 * Screen ids run contiguously from 0 to 24. SCREEN_COUNT is one more than the highest id, so
	 * adding a screen means raising the count as well.
	 */
	public static final int SCREEN_CASINO = 24;
	/** Number of screen ids. */
	public static final int SCREEN_COUNT = 25;

	/* ---------- server -> client commands ---------- */
	public static final int SYS_CLOSE = 1;
	public static final int SYS_TOAST = 2;
	/** Item-name list for the spawn tab. */
	public static final int SYS_SPAWN_LIST = 3;
	/** Level ids carried by SYS_TOAST. */
	public static final int TOAST_INFO = 0;
	public static final int TOAST_SUCCESS = 1;
	public static final int TOAST_WARNING = 2;
	public static final int TOAST_ERROR = 3;

	/* ---------- collection log ---------- */
	public static final String CL_ACTION_OPEN = "open";
	public static final String CL_ACTION_SEARCH = "search";
	public static final String CL_ACTION_FILTER = "filter";
	public static final String CL_ACTION_CLAIM = "claim";
	public static final String CL_ACTION_ENTRY = "entry";
	public static final int CL_INDEX = 1;
	public static final int CL_ENTRY = 2;
	public static final int CL_INDEX_OPEN = 1;
	public static final int CL_SEARCH = 3;
	public static final int CL_FILTER_ALL = 0;
	public static final int CL_FILTER_OBTAINED = 1;
	public static final int CL_FILTER_MISSING = 2;
	/** Search query encoding. */
	public static final int CL_QUERY_BASE = 40;
	/**
	 * Three base-40 digits give 40^3 = 64,000 combinations, which stays under 65,536. CL_QUERY_MAX
	 * of 12 equals 3 chars times MAX_COMMAND_ARGS (4).
	 */
	public static final int CL_QUERY_CHARS_PER_ARG = 3;
	public static final int CL_QUERY_MAX = 12;
	/**
	 * This alphabet has 39 symbols, so every index stays below CL_QUERY_BASE (40). Adding a symbol
	 * past the 40th would overflow a digit.
	 */
	public static final String CL_QUERY_CHARS = " abcdefghijklmnopqrstuvwxyz0123456789'-";
	/** Entry status flags. */
	public static final int CL_ENTRY_COMPLETE = 0x1;
	public static final int CL_ENTRY_HAS_KC = 0x2;
	public static final int CL_ENTRY_REWARD_AVAILABLE = 0x4;
	public static final int CL_ENTRY_REWARD_CLAIMED = 0x8;
	/** "New" flags. */
	public static final int CL_NEW_PAGE_COMPLETE = 0x1;
	public static final int CL_NEW_FIRST_EVER = 0x2;
	public static final int CL_NEW_ITEM = 0x4;
	/** Collection-log size caps. */
	public static final int CL_MAX_CATEGORIES = 32;
	public static final int CL_MAX_ENTRIES = 250;
	public static final int CL_MAX_ITEMS = 200;
	public static final int CL_MAX_GROUPS = 8;
	public static final int CL_MAX_HITS = 60;
	public static final int CL_CATEGORY_NAME_MAX = 24;
	public static final int CL_ENTRY_NAME_MAX = 32;
	public static final int CL_ITEM_NAME_MAX = 40;
	public static final int CL_GROUP_NAME_MAX = 16;
	public static final int CL_KC_LABEL_MAX = 12;
	public static final int CL_REWARD_MAX = 48;
	public static final String CAPS_TOKEN = "goopyui1";

	/* ---------- teleport ---------- */
	public static final String TP_ACTION_CATALOG = "catalog";
	public static final String TP_ACTION_TELEPORT = "tp";
	public static final String TP_ACTION_FAVORITE = "fav";
	public static final int TP_CATALOG = 1;
	public static final int TP_STATE = 2;
	public static final int TP_FLAG_MULTI = 0x1;
	public static final int TP_FLAG_PVP = 0x2;
	public static final int TP_FLAG_CONFIRM = 0x4;
	public static final int TP_STATE_OPEN = 0x1;
	public static final int TP_STATE_IN_WILDERNESS = 0x2;
	public static final int TP_MAX_CATEGORIES = 16;
	/**
	 * At 400 this cap is above 255, so its count cannot fit one byte and must be read with
	 * count16. The same holds for SPAWN_MAX_ITEMS (1300).
	 */
	public static final int TP_MAX_DESTINATIONS = 400;
	public static final int TP_MAX_FAVORITES = 24;
	public static final int TP_MAX_RECENT = 8;
	public static final int TP_NAME_MAX = 40;
	public static final int TP_SUBTITLE_MAX = 80;
	/**
	 * At 220 this is the largest string cap. LansanorUiReader.str reads a one-byte length, so any
	 * string cap above 255 could never be reached.
	 */
	public static final int TP_DESCRIPTION_MAX = 220;
	public static final int TP_CATEGORY_NAME_MAX = 20;
	/** Virtual category ids for the favourites and recent tabs. */
	public static final int TP_TAB_FAVORITES = 250;
	public static final int TP_TAB_RECENT = 251;

	/** Message framing and decoder caps. */
	public static final int NO_ID = 0xffff;
	public static final int HEADER_SIZE = 5;
	public static final int MAX_CHUNK_DATA = 3800;
	public static final int MAX_CHUNKS = 16;
	/**
	 * 3800 * 16 = 60,800 bytes at most for one reassembled message.
	 */
	public static final int MAX_MESSAGE_BYTES = MAX_CHUNK_DATA * MAX_CHUNKS;
	public static final int MAX_COMMAND_ARGS = 4;
	public static final int MAX_COMMAND_LENGTH = 64;
	public static final int TOAST_MAX = 120;

	/* ---------- spawn list ---------- */
	/** Maximum number of entries in the spawn list. */
	public static final int SPAWN_MAX_ITEMS = 1300;
	public static final int SPAWN_NAME_MAX = 40;
	/** Spawn-list item kinds. */
	public static final int SPAWN_KIND_WEAPON = 0;
	public static final int SPAWN_KIND_ARMOUR = 1;
	public static final int SPAWN_KIND_OTHER = 2;
	public static final int SPAWN_KIND_PET = 3;
}
