package com.bribevex.collection;

/**
 * A node of a doubly linked ring, keyed for HashTable. An unlinked node has null links.
 */
public class Linkable {

	public long key;
	public Linkable previous;
	public Linkable next;

	/** Takes the node out of its ring; a node that is not linked is left as it is. */
	public void unlink() {
		if (next == null) {
			return;
		}
		previous.next = next;
		next.previous = previous;
		next = null;
		previous = null;
	}
}
