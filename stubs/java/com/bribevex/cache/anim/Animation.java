package com.bribevex.cache.anim;

/**
 * Stand-in for the engine's animation sequence table. The table is decoded from the cache, which
 * is absent here, so it stays null and every animation id counts as invalid.
 */
public final class Animation {

	public static Animation[] animations;

	public int frameCount;
	public int[] primaryFrames;
}
