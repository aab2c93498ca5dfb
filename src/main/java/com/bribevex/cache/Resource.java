/*
 * Holds one cacheable resource's bytes, id and type; new instances start incomplete.
 */
package com.bribevex.cache;

import com.bribevex.collection.Cacheable;

public final class Resource extends Cacheable {

	public int    ID;
	public byte[] buffer;
	public int    dataType;
	int loopCycle;
	boolean incomplete = true;

}
