package com.bribevex.model;

import com.bribevex.lansanor.LansanorCrowns;

/**
 * The crowns drawn before a name in chat, each a sprite of the sprite cache.
 */
public enum ChatCrown {
	MOD_CROWN(690),
	ADMIN_CROWN(691),
	OWNER_CROWN(692),
	DEVELOPER(693),
	DONATOR(694),
	SUPER_DONATOR(695),
	UBER_DONATOR(696),
	COMMUNITY_MANAGER(LansanorCrowns.COMMUNITY_MANAGER_SPRITE),
	HELPER(LansanorCrowns.HELPER_SPRITE),
	STAFF_MANAGER(LansanorCrowns.STAFF_MANAGER_SPRITE);

	private final int spriteId;

	ChatCrown(int spriteId) {
		this.spriteId = spriteId;
	}

	public int getSpriteId() {
		return spriteId;
	}
}
