/*
 * A fixed 1024-bucket table of intrusive Linkable nodes. Each bucket is a circular list whose
 * sentinel points to itself when empty.
 */
package com.bribevex.collection;

final class HashTable {

	public HashTable() {
		bucketCount = 1024;
		buckets = new Linkable[bucketCount];
		for (int index = 0; index < bucketCount; index++) {
			Linkable linkable = buckets[index] = new Linkable();
			linkable.previous = linkable;
			linkable.next = linkable;
		}
	}

	public Linkable get(long key) {
		// The mask works as modulo only because 1024 is a power of two: key 1030 lands in bucket
		// 6. The walk runs backwards, so with duplicate keys the earliest put still linked is
		// found.
		Linkable sentinel = buckets[(int) (key & bucketCount - 1)];
		for (Linkable linkable = sentinel.previous; linkable != sentinel; linkable = linkable.previous) {
			if (linkable.key == key)
				return linkable;
		}

		return null;
	}

	public void put(Linkable linkable, long key) {
		try {
			// A node that is still linked (next != null) is detached before being inserted after
			// the sentinel.
			if (linkable.next != null)
				linkable.unlink();
			Linkable bucket = buckets[(int) (key & bucketCount - 1)];
			linkable.next = bucket.next;
			linkable.previous = bucket;
			linkable.next.previous = linkable;
			linkable.previous.next = linkable;
			linkable.key = key;
			return;
		} catch (RuntimeException e) {
			System.out.println("91499, " + linkable + ", " + key + ", 7, " + e);
		}
		throw new RuntimeException();
	}

	private final int bucketCount;
	private final Linkable buckets[];
}
