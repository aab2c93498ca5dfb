/*
 * Decodes mystery-box message bodies from a LansanorUiReader into immutable value objects, and
 * formats amounts for display. Each static read method takes fields in a fixed wire order and
 * passes through the shared helpers u32, rarity and key. Rarity is bounds-checked as it is read,
 * so later code can index arrays by it. Any reader failure or failed check surfaces as
 * MalformedException, and no partial object is returned.
 */
package com.bribevex.lansanor.ui.mysterybox;

import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.LansanorUiReader.MalformedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Decoded mystery-box bodies.
 */
public final class MysteryBoxData
{
	private MysteryBoxData()
	{
	}

	/**
	 * Joins two u16 reads, high half first, into a long so a full 32-bit value stays positive; hi
	 * 1 and lo 2 give 65,538.
	 */
	static long u32(LansanorUiReader in) throws MalformedException
	{
		long hi = in.u16();
		long lo = in.u16();
		return (hi << 16) | lo;
	}

	/**
	 * Rejects any byte of 5 (MB_RARITY_COUNT) or more, so Quick.perRarity and the rarity loop in
	 * topPrizes can index by the result.
	 */
	static int rarity(LansanorUiReader in) throws MalformedException
	{
		int r = in.u8();
		if (r >= MysteryBoxProtocol.MB_RARITY_COUNT)
		{
			throw new MalformedException("rarity " + r);
		}
		return r;
	}

	/**
	 * Reads MB_KEY_PARTS (4) u16 parts in order; Spin.sameSpin compares keys element by element.
	 */
	static int[] key(LansanorUiReader in) throws MalformedException
	{
		int[] k = new int[MysteryBoxProtocol.MB_KEY_PARTS];
		for (int i = 0; i < k.length; i++)
		{
			k[i] = in.u16();
		}
		return k;
	}

	/* ----------------------------- formatting ----------------------------- */

	public static String commas(long v)
	{
		// Groups the digits of the magnitude and restores the sign afterwards; a comma goes before
		// index i when the digits left form a multiple of three, so 1234567 gives "1,234,567".
		String s = Long.toString(Math.abs(v));
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			if (i > 0 && (s.length() - i) % 3 == 0)
			{
				b.append(',');
			}
			b.append(s.charAt(i));
		}
		return (v < 0 ? "-" : "") + b;
	}

	/** Short form: 45,000 -> 45K; below 10,000 the full figure with commas. */
	public static String shortAmount(long v)
	{
		// Examples: 1,500,000 gives "1.5M"; 250,000 gives 250.0, formatted with no decimal, so
		// "250K"; 45,000 gives "45K"; 9,999 and negative values fall through to commas.
		if (v >= 10_000_000)
		{
			return trim(v / 1_000_000d) + "M";
		}
		if (v >= 1_000_000)
		{
			return trim(v / 1_000_000d) + "M";
		}
		if (v >= 10_000)
		{
			return trim(v / 1_000d) + "K";
		}
		return commas(v);
	}

	private static String trim(double d)
	{
		// Figures of 100 or more drop the decimal, smaller ones keep one, and a trailing ".0" is
		// cut, so 45.0 gives "45".
		String s = String.format(Locale.ROOT, d >= 100 ? "%.0f" : "%.1f", d);
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}

	public static String range(long min, long max)
	{
		// Equal bounds of 1 give empty text, so no multiplier is shown; range(5, 5) gives "x5" and
		// range(10000, 50000) gives "x10K-50K".
		if (min == max)
		{
			return min == 1 ? "" : "x" + shortAmount(min);
		}
		return "x" + shortAmount(min) + "-" + shortAmount(max);
	}

	/* ----------------------------- artifacts ----------------------------- */

	public static final class Entry
	{
		/**
		 * One prize line; chance and oneIn are display text kept as received, and Box.read copies
		 * rarity from the enclosing tier.
		 */
		public final int itemId;
		public final String name;
		public final long min, max, ppm;
		public final String chance, oneIn;
		public final int rarity;

		Entry(int itemId, String name, long min, long max, long ppm,
			String chance, String oneIn, int rarity)
		{
			this.itemId = itemId;
			this.name = name;
			this.min = min;
			this.max = max;
			this.ppm = ppm;
			this.chance = chance;
			this.oneIn = oneIn;
			this.rarity = rarity;
		}
	}

	public static final class Tier
	{
		public final int rarity;
		public final long ppm;
		public final String chance;
		public final List<Entry> entries;

		Tier(int rarity, long ppm, String chance, List<Entry> entries)
		{
			this.rarity = rarity;
			this.ppm = ppm;
			this.chance = chance;
			// Exposes a read-only view, and Box.read does not touch the list after building the
			// tier.
			this.entries = Collections.unmodifiableList(entries);
		}
	}

	public static final class Box
	{
		public final int boxId, slot, held;
		public final String name, oddsNote;
		public final List<Tier> tiers;
		public final int entryCount;

		Box(int boxId, int slot, int held, String name, String oddsNote, List<Tier> tiers)
		{
			this.boxId = boxId;
			this.slot = slot;
			this.held = held;
			this.name = name;
			this.oddsNote = oddsNote;
			this.tiers = Collections.unmodifiableList(tiers);
			// Totals the entries once here, so entryCount needs no walk over the tiers later.
			int n = 0;
			for (Tier t : tiers)
			{
				n += t.entries.size();
			}
			this.entryCount = n;
		}

		/** Name of a prize if it can come from this box, otherwise null. */
		public String nameOf(int itemId)
		{
			for (Tier t : tiers)
			{
				for (Entry e : t.entries)
				{
					if (e.itemId == itemId)
					{
						return e.name;
					}
				}
			}
			return null;
		}

		public List<Entry> topPrizes(int max)
		{
			List<Entry> out = new ArrayList<>();
			// Walks rarities from 4 down to 0, taking entries from matching tiers and skipping
			// item ids already taken, until max is reached; with max 3 and two jackpot entries,
			// one more comes from the very-rare tiers. A max of 0 or less returns an empty list.
			for (int r = MysteryBoxProtocol.MB_RARITY_COUNT - 1; r >= 0 && out.size() < max; r--)
			{
				for (Tier t : tiers)
				{
					if (t.rarity != r)
					{
						continue;
					}
					for (Entry e : t.entries)
					{
						if (out.size() >= max)
						{
							break;
						}
						// A linear scan over the collected entries, so an item listed in several
						// tiers appears once, at its highest rarity.
						boolean dup = false;
						for (Entry o : out)
						{
							dup |= o.itemId == e.itemId;
						}
						if (!dup)
						{
							out.add(e);
						}
					}
				}
			}
			return out;
		}

		public static Box read(LansanorUiReader in) throws MalformedException
		{
			// Wire order: id, slot byte, held count, name, odds note, then tiers, each carrying
			// its own entries.
			int boxId = in.u16();
			int slot = in.u8();
			int held = in.u16();
			String name = in.str(MysteryBoxProtocol.MB_NAME_MAX);
			String note = in.str(MysteryBoxProtocol.MB_NOTE_MAX);
			int nt = in.count8(MysteryBoxProtocol.MB_MAX_TIERS);
			List<Tier> tiers = new ArrayList<>(nt);
			int total = 0;
			for (int t = 0; t < nt; t++)
			{
				int rarity = rarity(in);
				long ppm = u32(in);
				String chance = in.str(MysteryBoxProtocol.MB_CHANCE_MAX);
				// Each tier's count is capped on its own, and the running total across tiers is
				// capped at 96 too; two tiers of 60 fail on the second.
				int ne = in.count8(MysteryBoxProtocol.MB_MAX_ENTRIES);
				total += ne;
				if (total > MysteryBoxProtocol.MB_MAX_ENTRIES)
				{
					throw new MalformedException("entries " + total);
				}
				List<Entry> entries = new ArrayList<>(ne);
				for (int i = 0; i < ne; i++)
				{
					int id = in.u16();
					String entryName = in.str(MysteryBoxProtocol.MB_NAME_MAX);
					// Three u32 values in order: minimum amount, maximum amount, then the entry's
					// own ppm.
					long min = u32(in), max = u32(in), entryPpm = u32(in);
					String entryChance = in.str(MysteryBoxProtocol.MB_CHANCE_MAX), entryOneIn = in.str(MysteryBoxProtocol.MB_CHANCE_MAX);
					entries.add(new Entry(id, entryName, min, max, entryPpm, entryChance, entryOneIn, rarity));
				}
				tiers.add(new Tier(rarity, ppm, chance, entries));
			}
			return new Box(boxId, slot, held, name, note, tiers);
		}
	}

	public static final class Spin
	{
		public final int boxId;
		public final String boxName;
		public final int[] key;
		public final boolean resumed;
		public final int slot;
		/** The strip cells; empty when none was sent. */
		public final int[] stripItems, stripRarity;
		public final int stopIndex, rewardId, rarity;
		public final long amount;
		public final String rewardName;
		public final int boxesLeft;

		Spin(int boxId, String boxName, int[] key, boolean resumed, int slot,
			int[] stripItems, int[] stripRarity, int stopIndex, int rewardId,
			long amount, int rarity, String rewardName, int boxesLeft)
		{
			this.boxId = boxId;
			this.boxName = boxName;
			this.key = key;
			this.resumed = resumed;
			this.slot = slot;
			this.stripItems = stripItems;
			this.stripRarity = stripRarity;
			this.stopIndex = stopIndex;
			this.rewardId = rewardId;
			this.amount = amount;
			this.rarity = rarity;
			this.rewardName = rewardName;
			this.boxesLeft = boxesLeft;
		}

		/** An empty strip means no strip arrived. */
		public boolean hasStrip()
		{
			return stripItems.length > 0;
		}

		/** Whether the given key belongs to this spin. */
		public boolean sameSpin(int[] other)
		{
			return Arrays.equals(key, other);
		}

		public static Spin read(LansanorUiReader in) throws MalformedException
		{
			int boxId = in.u16();
			String boxName = in.str(MysteryBoxProtocol.MB_NAME_MAX);
			int[] key = MysteryBoxData.key(in);
			int flags = in.u8();
			int slot = in.u8();
			int n = in.count8(MysteryBoxProtocol.MB_STRIP_MAX);
			// With no strip, n is 0 and both arrays are empty, which is what hasStrip tests.
			int[] items = new int[n], rar = new int[n];
			for (int i = 0; i < n; i++)
			{
				items[i] = in.u16();
				rar[i] = rarity(in);
			}
			int stop = in.u8();
			int rewardId = in.u16();
			long amount = u32(in);
			int rarity = rarity(in);
			String name = in.str(MysteryBoxProtocol.MB_NAME_MAX);
			int left = in.u16();
			// Only checked when a strip exists: the stop index must fall inside it, and that
			// cell's item and rarity must equal the reward. Without a strip, the stored stop is
			// forced to 0.
			if (n > 0 && (stop >= n || items[stop] != rewardId || rar[stop] != rarity))
			{
				// Reject a strip whose stop cell does not match the reward.
				throw new MalformedException("stop cell is not the reward");
			}
			// Only bit MB_SPIN_RESUMED of the flags byte is read; other bits are ignored.
			return new Spin(boxId, boxName, key, (flags & MysteryBoxProtocol.MB_SPIN_RESUMED) != 0,
				slot, items, rar, n > 0 ? stop : 0, rewardId, amount, rarity, name, left);
		}
	}

	public static final class Result
	{
		public final int[] key;
		public final int status, boxesLeft;

		Result(int[] key, int status, int boxesLeft)
		{
			this.key = key;
			this.status = status;
			this.boxesLeft = boxesLeft;
		}

		public static Result read(LansanorUiReader in) throws MalformedException
		{
			int[] key = MysteryBoxData.key(in);
			// Status is kept as the raw byte and is not checked against the MB_STATUS values.
			int status = in.u8();
			int left = in.u16();
			return new Result(key, status, left);
		}
	}

	public static final class Line
	{
		public final int itemId, rarity, times;
		public final long amount;
		public final String name;

		Line(int itemId, long amount, int rarity, int times, String name)
		{
			this.itemId = itemId;
			this.amount = amount;
			this.rarity = rarity;
			this.times = times;
			this.name = name;
		}
	}

	public static final class Quick
	{
		public final int boxId, requested, opened, sentToBank, dropped, boxesLeft, slot, best;
		public final boolean stoppedFull;
		public final String boxName;
		public final List<Line> lines;
		/**
		 * Filled in the constructor; each slot sums the times of lines at that rarity, so rare
		 * lines with times 3 and 2 give perRarity[2] = 5.
		 */
		public final int[] perRarity = new int[MysteryBoxProtocol.MB_RARITY_COUNT];

		Quick(int boxId, String boxName, int requested, int opened, int sentToBank,
			int dropped, boolean stoppedFull, int boxesLeft, int slot, List<Line> lines)
		{
			this.boxId = boxId;
			this.boxName = boxName;
			this.requested = requested;
			this.opened = opened;
			this.sentToBank = sentToBank;
			this.dropped = dropped;
			this.stoppedFull = stoppedFull;
			this.boxesLeft = boxesLeft;
			this.slot = slot;
			this.lines = Collections.unmodifiableList(lines);
			int b = 0;
			for (Line l : lines)
			{
				perRarity[l.rarity] += l.times;
				// best is the highest rarity among the lines, and 0 when there are no lines, the
				// same as common.
				b = Math.max(b, l.rarity);
			}
			this.best = b;
		}

		public static Quick read(LansanorUiReader in) throws MalformedException
		{
			int boxId = in.u16();
			String boxName = in.str(MysteryBoxProtocol.MB_NAME_MAX);
			// Requested and opened are read as separate counts; the code does not check them
			// against each other or against MB_MAX_QUICK.
			int requested = in.u16(), opened = in.u16();
			int bank = in.u16(), dropped = in.u16();
			int flags = in.u8();
			int left = in.u16();
			int slot = in.u8();
			// The number of lines is capped at MB_MAX_LINES (128), and each line carries its own
			// repeat count.
			int n = in.count8(MysteryBoxProtocol.MB_MAX_LINES);
			List<Line> lines = new ArrayList<>(n);
			for (int i = 0; i < n; i++)
			{
				int id = in.u16();
				long amount = u32(in);
				int rarity = rarity(in);
				int times = in.u16();
				String name = in.str(MysteryBoxProtocol.MB_NAME_MAX);
				lines.add(new Line(id, amount, rarity, times, name));
			}
			return new Quick(boxId, boxName, requested, opened, bank, dropped,
				(flags & MysteryBoxProtocol.MB_QUICK_STOPPED_FULL) != 0, left, slot, lines);
		}
	}
}
