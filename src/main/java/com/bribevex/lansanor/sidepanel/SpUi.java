package com.bribevex.lansanor.sidepanel;

/**
 * No-op stub for the Halloween/Winter styling toggles.
 */
public final class SpUi {
	private SpUi() {}

	/**
	 * Both toggles discard their argument; no styling state is kept.
	 */
	public static void setHalloween(boolean on) {}

	public static void setWinter(boolean on) {}
}
