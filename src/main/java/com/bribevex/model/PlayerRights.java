/*
 * Ties each privilege level (the constant's ordinal) to a chat crown, with none for NONE; get maps
 * a level back to its constant, and the static checks test raw levels.
 */
package com.bribevex.model;

import java.util.HashMap;
import java.util.Map;

/**
 * This enum represents the privileges a player has.
 *
 */
public enum PlayerRights {

	NONE(null),
	MODERATOR(ChatCrown.MOD_CROWN),
	ADMINISTRATOR(ChatCrown.ADMIN_CROWN),
	OWNER(ChatCrown.OWNER_CROWN),
	DEVELOPER(ChatCrown.DEVELOPER),
	CO_OWNER(ChatCrown.OWNER_CROWN),
	COMMUNITY_MANAGER(ChatCrown.COMMUNITY_MANAGER),
	HELPER(ChatCrown.HELPER),
	STAFF_MANAGER(ChatCrown.STAFF_MANAGER);

	/**
	 * These must match the declaration positions; reordering the constants breaks them and the
	 * range checks below.
	 */
	public static final int HELPER_ORDINAL = 7;
	public static final int OWNER_ORDINAL = 3;
	public static final int STAFF_MANAGER_ORDINAL = 8;
	private static final Map<Integer, PlayerRights> rights = new HashMap<>();
	private final ChatCrown crown;

	static {
		for(PlayerRights right : values()) {
			rights.put(right.ordinal(), right);
		}
	}

	public static boolean adminTools(int privilege) {
		// Levels 2 to 5 are ADMINISTRATOR through CO_OWNER, so MODERATOR and HELPER fail.
		return (privilege >= 2 && privilege <= 5) || privilege == STAFF_MANAGER_ORDINAL;
	}

	public static boolean console(int privilege) {
		return (privilege >= 1 && privilege <= 6) || privilege == STAFF_MANAGER_ORDINAL;
	}

	public static boolean canSpawnItems(int privilege) { //Spawn of players items
		return privilege == 3 || privilege == 4 || privilege == 5 || privilege == STAFF_MANAGER_ORDINAL;
	}



	PlayerRights(ChatCrown crown) {
		this.crown = crown;
	}

	public ChatCrown getCrown() {
		return crown;
	}

	public static PlayerRights get(int ordinal) {
		// Unknown levels such as -1 or 9 give NONE, never null.
		return rights.getOrDefault(ordinal, NONE);
	}
}
