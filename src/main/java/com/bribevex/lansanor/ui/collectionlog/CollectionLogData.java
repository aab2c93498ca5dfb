/*
 * Parses the collection-log payloads (index, entry detail, search results, newly obtained item)
 * from a LansanorUiReader into plain records, and packs header search text into integer arguments.
 * Inconsistent counts and out-of-range references are rejected with MalformedException. Each
 * reader consumes fields in a fixed order, so that order must match the incoming layout. Index
 * links entries to categories and categories to groups by array position, which is why each
 * reference is checked against counts already read.
 */
package com.bribevex.lansanor.ui.collectionlog;

import com.bribevex.lansanor.ui.LansanorUiReader;

/* ------------------------------------------------------------------------ */
/* Model                                                                    */
/* ------------------------------------------------------------------------ */

final class CollectionLogData {
	private CollectionLogData() {}

	/** Two u16 halves, high first, as an unsigned 32-bit value. */
	private static long u32(LansanorUiReader in) throws LansanorUiReader.MalformedException {
		// Casting to long before the shift keeps a high half of 0x8000 or more out of an int's
		// sign bit. Halves 0x0001 and 0x0002 give 65538.
		return ((long) in.u16() << 16) | in.u16();
	}

	static Index readIndex(LansanorUiReader in) throws LansanorUiReader.MalformedException {
		Index index = new Index();
		index.revision = in.u16();
		index.open = (in.u8() & 1) != 0;
		index.filter = in.u8();
		// An out-of-range filter falls back to 0 instead of failing the whole index.
		if (index.filter > 2) index.filter = 0;
		index.selected = in.u16();

		int ng = in.count8(8);
		index.groups = new String[ng];
		index.groupIcons = new int[ng];
		for (int i = 0; i < ng; i++) {
			index.groups[i] = in.str(16);
			index.groupIcons[i] = in.u16();
		}

		int nc = in.count8(32);
		index.categories = new String[nc];
		index.categoryGroup = new int[nc];
		for (int i = 0; i < nc; i++) {
			index.categories[i] = in.str(24);
			int g = in.u8();
			if (g >= ng) throw new LansanorUiReader.MalformedException("category group " + g);
			index.categoryGroup[i] = g;
		}

		int ne = in.count16(250);
		index.entries = new Entry[ne];
		for (int i = 0; i < ne; i++) {
			Entry e = new Entry();
			// Ids are array positions, which is what Index.entry(id) and the selected check below
			// rely on.
			e.id = i;
			e.category = in.u8();
			if (e.category >= nc) throw new LansanorUiReader.MalformedException("entry category " + e.category);
			e.name = in.str(32);
			e.icon = in.u16();
			e.obtained = in.u16();
			e.total = in.u16();
			e.flags = in.u8();
			// An entry claiming more obtained than total, or a total above 200, fails the whole
			// index, not just that entry.
			if (e.total > 200 || e.obtained > e.total)
				throw new LansanorUiReader.MalformedException("entry counts " + e.obtained + "/" + e.total);
			index.entries[i] = e;
		}
		// A stale preselect naming a removed entry resolves to nothing.
		if (index.selected != 0xFFFF && index.selected >= ne) index.selected = 0xFFFF;
		return index;
	}

	static Detail readDetail(LansanorUiReader in) throws LansanorUiReader.MalformedException {
		Detail d = new Detail();
		d.revision = in.u16();
		d.id = in.u16();
		d.flags = in.u8();
		d.obtained = in.u16();
		d.total = in.u16();
		d.kc = u32(in);
		d.kcLabel = in.str(12);
		d.reward = in.str(48);
		int n = in.count16(200);
		d.items = new Item[n];
		for (int i = 0; i < n; i++) {
			Item it = new Item();
			it.id = in.u16();
			it.name = in.str(40);
			it.unlocked = in.u8() != 0;
			it.count = u32(in);
			it.day = in.u16();
			d.items[i] = it;
		}
		// This check runs only after every item has been consumed, so a bad header still costs a
		// full read before it fails.
		if (d.total > 200 || d.obtained > d.total)
			throw new LansanorUiReader.MalformedException("detail counts " + d.obtained + "/" + d.total);
		return d;
	}

	static Results readResults(LansanorUiReader in) throws LansanorUiReader.MalformedException {
		Results r = new Results();
		r.revision = in.u16();
		r.query = in.str(12);
		r.total = in.u16();
		// Hits keep their entry and item ids exactly as read; nothing here checks them against an
		// index.
		int n = in.count16(60);
		r.hits = new Hit[n];
		for (int i = 0; i < n; i++) {
			Hit h = new Hit();
			h.entry = in.u16();
			h.item = in.u16();
			h.itemName = in.str(40);
			h.unlocked = in.u8() != 0;
			r.hits[i] = h;
		}
		return r;
	}

	static NewItem readNewItem(LansanorUiReader in) throws LansanorUiReader.MalformedException {
		NewItem n = new NewItem();
		n.entry = in.u16();
		n.item = in.u16();
		n.itemName = in.str(40);
		n.entryName = in.str(32);
		n.obtained = in.u16();
		n.total = in.u16();
		n.flags = in.u8();
		if (n.obtained > n.total || n.total > 200)
			throw new LansanorUiReader.MalformedException("new item counts");
		return n;
	}

	/** Header search text to the bridge's packed query args: three alphabet indices per int, base 40. */
	private static final String QUERY_ALPHABET = " abcdefghijklmnopqrstuvwxyz0123456789'-";
	private static final int QUERY_MAX_CHARS = 12;

	/**
	 * Lowercases the text, drops each character outside the alphabet, stops after 12 kept
	 * characters, then trims. "Ab!c d" becomes "abc d", and null or fully rejected input gives "".
	 * Because trimming happens after the cap, leading spaces count toward the 12.
	 */
	static String cleanQuery(String text) {
		StringBuilder b = new StringBuilder();
		String lower = text == null ? "" : text.toLowerCase();
		for (int i = 0; i < lower.length() && b.length() < QUERY_MAX_CHARS; i++) {
			if (QUERY_ALPHABET.indexOf(lower.charAt(i)) >= 0) b.append(lower.charAt(i));
		}
		return b.toString().trim();
	}

	static int[] encodeQuery(String clean) {
		// Each int packs three characters as digits 1..39 (alphabet index plus one) in base 40,
		// with 0 padding the tail, so no int exceeds 63999. "abcd" gives (2*40+3)*40+4 = 3324 and
		// 5*40*40 = 8000, and an empty query still yields one int, 0. Feed it cleanQuery output,
		// because a character outside the alphabet encodes as 0, the same as padding.
		int args = Math.max(1, (clean.length() + 3 - 1) / 3);
		int[] out = new int[args];
		for (int i = 0; i < args * 3; i++) {
			int c = i < clean.length() ? QUERY_ALPHABET.indexOf(clean.charAt(i)) + 1 : 0;
			out[i / 3] = out[i / 3] * 40 + c;
		}
		return out;
	}

	/* ------------------------------------------------------------------- */
	/* Records                                                             */
	/* ------------------------------------------------------------------- */

	static final class Index {
		int revision;
		boolean open;
		int filter; // 0..2
		int selected; // entry id, or 0xFFFF
		String[] groups;
		int[] groupIcons;
		String[] categories;
		int[] categoryGroup;
		Entry[] entries;

		int group(Entry e) {
			return categoryGroup[e.category];
		}

		/**
		 * Sums the counts of every entry whose category maps to group g and returns {obtained,
		 * total}. A group with no entries yields {0, 0}.
		 */
		int[] groupProgress(int g) {
			int got = 0, total = 0;
			for (Entry e : entries) {
				if (group(e) == g) {
					got += e.obtained;
					total += e.total;
				}
			}
			return new int[] { got, total };
		}

		int[] overall() {
			int got = 0, total = 0;
			for (Entry e : entries) {
				got += e.obtained;
				total += e.total;
			}
			return new int[] { got, total };
		}

		Entry entry(int id) {
			// Out-of-range ids, including the 0xFFFF no-selection marker, return null.
			return id >= 0 && id < entries.length ? entries[id] : null;
		}
	}

	static final class Entry {
		int id;
		int category;
		String name;
		int icon;
		int obtained;
		int total;
		int flags; // bit 0 = complete

		boolean complete() {
			return (flags & 1) != 0;
		}
	}

	static final class Detail {
		int revision;
		int id;
		int flags; // bit 0 complete, bit 1 kc visible, bit 2 reward available
		int obtained;
		int total;
		long kc;
		String kcLabel;
		String reward;
		Item[] items;

		boolean complete() {
			return (flags & 1) != 0;
		}

		boolean hasKc() {
			return (flags & 2) != 0;
		}

		boolean rewardAvailable() {
			return (flags & 4) != 0 && reward != null && !reward.isEmpty();
		}
	}

	static final class Item {
		int id;
		String name;
		boolean unlocked;
		long count;
		int day;
	}

	static final class Results {
		int revision;
		String query;
		int total;
		Hit[] hits;
	}

	static final class Hit {
		int entry;
		int item; // 0xFFFF = matched the entry title, not an item
		String itemName;
		boolean unlocked;

		boolean isEntry() {
			return item == 0xFFFF;
		}
	}

	static final class NewItem {
		int entry;
		int item;
		String itemName;
		String entryName;
		int obtained;
		int total;
		int flags; // bit 0 = that completed the entry

		boolean pageComplete() {
			return (flags & 1) != 0;
		}
	}
}
