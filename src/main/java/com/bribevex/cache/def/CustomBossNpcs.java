package com.bribevex.cache.def;

/**
 * Shared pieces of the custom boss NPC definitions.
 */
final class CustomBossNpcs {

	private CustomBossNpcs() {
	}

	/**
	 * The seven NPC menu slots with "Attack" in slot 1. A fresh array on every call, so no two
	 * definitions share one.
	 */
	static String[] attackOptions() {
		return new String[] {null, "Attack", null, null, null, null, null};
	}
}
