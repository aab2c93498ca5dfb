package com.bribevex.collection;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The engine cache's hash table: 1024 buckets, each a ring of nodes behind a sentinel. */
public class HashTableTest {

    final HashTable table = new HashTable();

    @Test
    public void nodesAreFoundByTheirKey() {
        Linkable a = new Linkable(), b = new Linkable();
        table.put(a, 5);
        table.put(b, 70000L << 20);

        assertSame(a, table.get(5));
        assertSame(b, table.get(70000L << 20));
        assertNull(table.get(6));
    }

    @Test
    public void keysSharingABucketStayApart() {
        // Same low 10 bits, so all three land in bucket 3.
        Linkable a = new Linkable(), b = new Linkable(), c = new Linkable();
        table.put(a, 3);
        table.put(b, 3 + 1024);
        table.put(c, -1021);

        assertSame(a, table.get(3));
        assertSame(b, table.get(3 + 1024));
        assertSame(c, table.get(-1021));
        assertNull(table.get(3 + 2048));
    }

    @Test
    public void reputMovesANodeAndUnlinkRemovesIt() {
        Linkable a = new Linkable(), b = new Linkable();
        table.put(a, 9);
        table.put(a, 10);
        assertNull(table.get(9));
        assertSame(a, table.get(10));

        // A second node under the same key does not replace the first: get finds the older one.
        table.put(b, 10);
        assertSame(a, table.get(10));

        a.unlink();
        assertSame(b, table.get(10));
        b.unlink();
        assertNull(table.get(10));
    }
}
