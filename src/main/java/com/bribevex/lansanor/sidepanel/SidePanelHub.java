package com.bribevex.lansanor.sidepanel;

import com.bribevex.lansanor.ui.LansanorUiReader;

/**
 * No-op stub: every member does nothing, so the call sites stay valid.
 */
public final class SidePanelHub {
	private SidePanelHub() {}

	/**
	 * Always false; every other member here ignores its arguments and keeps no state.
	 */
	public static boolean enabled() {
		return false;
	}

	public static void onSkillXp(int skill, int experience) {}

	public static void onLogin(String username) {}

	/**
	 * Reads nothing from the reader and never throws, despite the declared exception.
	 */
	public static void onMessage(int type, LansanorUiReader in) throws LansanorUiReader.MalformedException {}

	public static void sendQueued() {}

	public static void gameCycle() {}
}
