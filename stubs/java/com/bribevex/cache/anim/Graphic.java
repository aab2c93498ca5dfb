package com.bribevex.cache.anim;

/**
 * Stand-in for the engine's spot-graphic table. The table is decoded from the cache, which is
 * absent here, so it stays null and every graphic id counts as invalid.
 */
public final class Graphic {

	public static Graphic[] cache;

	public Animation animationSequence;
}
