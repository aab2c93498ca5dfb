/*
 * Decodes the drop viewer's index and detail messages from a LansanorUiReader into plain objects,
 * and formats counts, quantities and rates as display text. readIndex builds an Index whose
 * Entries take their array position as id, so Index.entry and the selected field both resolve by
 * position. readDetail builds a Detail of Rows and tallies rows per tier as it goes. Both readers
 * take fields in a fixed order that must match the sender's. They throw MalformedException on an
 * out-of-range category or tier, but correct an out-of-range selection or filter instead of
 * rejecting it.
 */
package com.bribevex.lansanor.ui.dropviewer;

import com.bribevex.lansanor.ui.LansanorUiReader;

/**
 * Wire data model for the drop viewer tab plus the shared formatting helpers.
 */
public final class DropViewerData
{

  private DropViewerData()
  {
  }



  /**
   * Reads two 16-bit values, high half first, into a long so the full 32-bit range stays
   * non-negative; hi 1 and lo 2 give 65538.
   */
  private static long u32(LansanorUiReader in) throws LansanorUiReader.MalformedException
  {
    long hi = in.u16();
    long lo = in.u16();
    return (hi << 16) | lo;
  }

  /** A float rate from its raw bits, clamped to [0, 1]; NaN and negatives read as 0. */
  private static float chance(LansanorUiReader in) throws LansanorUiReader.MalformedException
  {
    // The int cast keeps the 32 raw bits for intBitsToFloat; positive infinity passes the NaN and
    // sign test and is then clamped to 1 by Math.min.
    float f = Float.intBitsToFloat((int) u32(in));
    if (Float.isNaN(f) || f < 0f)
    {
      return 0f;
    }
    return Math.min(1f, f);
  }

  /**
   * Lowercased ASCII letters and digits only; everything else is dropped.
   */
  public static String squash(String s)
  {
    // For example "King Black-Dragon 2" becomes "kingblackdragon2"; a null argument throws on
    // s.length().
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = Character.toLowerCase(s.charAt(i));
      if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
      {
        b.append(c);
      }
    }
    return b.toString();
  }

  /**
   * Entries follow a fixed header of revision, flags, selected, filter, search and luckPercent,
   * read in exactly that order.
   */
  public static Index readIndex(LansanorUiReader in) throws LansanorUiReader.MalformedException
  {
    Index x = new Index();
    x.revision = in.u16();
    x.flags = in.u8();
    x.selected = in.u16();
    x.filter = in.u8();
    x.search = in.str(DropViewerProtocol.DV_QUERY_MAX);
    x.luckPercent = in.u16();
    int n = in.count16(DropViewerProtocol.DV_MAX_ENTRIES);
    Entry[] entries = new Entry[n];
    for (int i = 0; i < n; i++)
    {
      Entry e = new Entry();
      // The id equals the array index, which is what Index.entry(id) and Index.selected rely on.
      e.id = i;
      e.name = in.str(DropViewerProtocol.DV_NAME_MAX);
      e.combat = in.u16();
      e.primary = in.u8();
      e.groups = in.u8();
      e.flags = in.u8();
      e.icon = in.u16();
      e.wildLevel = in.u8();
      e.kc = u32(in);
      e.key = squash(e.name);
      // The category is checked only after the whole entry has been read; groups bits are not
      // checked here, and Entry.in ignores any bit at or above DV_CATS.
      if (e.primary >= DropViewerProtocol.DV_CATS)
      {
        throw new LansanorUiReader.MalformedException("group " + e.primary);
      }
      entries[i] = e;
    }
    // An out-of-range selection falls back to "none".
    if (x.selected != 0xFFFF && x.selected >= n)
    {
      x.selected = 0xFFFF;
    }
    // Filters 1 to 5 pass unchanged and select a category in Entry.in; anything above
    // DV_FILTER_BOSSES, such as 9, becomes DV_FILTER_ALL.
    if (x.filter > DropViewerProtocol.DV_FILTER_BOSSES)
    {
      x.filter = DropViewerProtocol.DV_FILTER_ALL;
    }
    x.entries = entries;
    return x;
  }

  public static Detail readDetail(LansanorUiReader in) throws LansanorUiReader.MalformedException
  {
    Detail d = new Detail();
    d.revision = in.u16();
    d.entry = in.u16();
    d.flags = in.u8();
    d.kc = u32(in);
    d.teleport = in.u16();
    d.teleportWild = in.u8();
    d.location = in.str(DropViewerProtocol.DV_LOCATION_MAX);
    d.note = in.str(DropViewerProtocol.DV_NOTE_MAX);
    d.luckPermille = in.u16();
    int n = in.count16(DropViewerProtocol.DV_MAX_ROWS);
    Row[] rows = new Row[n];
    for (int i = 0; i < n; i++)
    {
      Row r = new Row();
      r.item = in.u16();
      r.name = in.str(DropViewerProtocol.DV_ITEM_NAME_MAX);
      r.tier = in.u8();
      r.flags = in.u8();
      r.min = u32(in);
      r.max = u32(in);
      // base and mine both go through chance, so every Row rate lies in 0 to 1.
      r.base = chance(in);
      r.mine = chance(in);
      r.value = u32(in);
      r.source = in.str(DropViewerProtocol.DV_SOURCE_MAX);
      // This check must come before the tierCounts increment, which would otherwise index past the
      // DV_TIERS slots.
      if (r.tier >= DropViewerProtocol.DV_TIERS)
      {
        throw new LansanorUiReader.MalformedException("tier " + r.tier);
      }
      rows[i] = r;
      d.tierCounts[r.tier]++;
    }
    d.rows = rows;
    return d;
  }

  /**
   * The list of drop viewer entries.
   */
  public static final class Index
  {
    public int revision;
    /** {@link DropViewerProtocol#DV_INDEX_OPEN}, {@link DropViewerProtocol#DV_INDEX_LAUNCH}. */
    public int flags;
    /** Entry id of the selected NPC, or 65535 for none. */
    public int selected;
    /** The active {@link DropViewerProtocol} filter. */
    public int filter;
    public String search;
    public int luckPercent;
    public Entry[] entries;

    public boolean open()
    {
      return (flags & DropViewerProtocol.DV_INDEX_OPEN) != 0;
    }

    public boolean launch()
    {
      return (flags & DropViewerProtocol.DV_INDEX_LAUNCH) != 0;
    }

    /**
     * Yields null for 0xFFFF (no selection), for any other id out of range, and before entries is
     * set.
     */
    public Entry entry(int id)
    {
      return entries != null && id >= 0 && id < entries.length ? entries[id] : null;
    }
  }

  /**
   * Built by readIndex; key is computed once from name while reading.
   */
  public static final class Entry
  {
    public int id;
    public String name;
    public int combat;
    /** A {@link DropViewerProtocol} DV_CAT_* value. */
    public int primary;
    /** Bit {@code 1 << category} per group. */
    public int groups;
    public int flags;
    public int icon;
    public int wildLevel;
    /** Kill count. */
    public long kc;
    /** {@link DropViewerData#squash} of {@link #name}. */
    public String key;

    public boolean boss()
    {
      return (flags & DropViewerProtocol.DV_E_BOSS) != 0;
    }

    public boolean hasKc()
    {
      return (flags & DropViewerProtocol.DV_E_KC) != 0;
    }

    public boolean locked()
    {
      return (flags & DropViewerProtocol.DV_E_LOCKED) != 0;
    }

    /** @param filter a {@link DropViewerProtocol} DV_FILTER_* value, or a category + 1 */
    public boolean in(int filter)
    {
      if (filter == DropViewerProtocol.DV_FILTER_ALL)
      {
        return true;
      }
      if (filter == DropViewerProtocol.DV_FILTER_BOSSES)
      {
        return boss();
      }
      // Filter 1 maps to category 0, so filter 3 tests bit 1 << 2 (DV_CAT_SLAYER); negative
      // filters and filters of 7 or more give false.
      int cat = filter - 1;
      return cat >= 0 && cat < DropViewerProtocol.DV_CATS && (groups & (1 << cat)) != 0;
    }
  }



  /** One drop table row. */
  public static final class Row
  {
    public int item;
    public String name;
    public int tier;
    public int flags;
    /** max <= min means a single quantity. */
    public long min;
    public long max;
    /** The base drop rate. */
    public float base;
    /** The drop rate after luck. */
    public float mine;
    public long value;
    public String source;

    public boolean collected()
    {
      return (flags & DropViewerProtocol.DV_R_COLLECTED) != 0;
    }

    public boolean logged()
    {
      return (flags & DropViewerProtocol.DV_R_LOGGED) != 0;
    }

    public boolean has(int flag)
    {
      return (flags & flag) != 0;
    }

    /**
     * True when the boosted rate differs noticeably from the base rate.
     */
    public boolean lucky()
    {
      // The tolerance is 0.01% of base: base 0.01 and mine 0.0125 differ by 0.0025, above
      // 0.000001, so this is true. When base is 0, any positive mine counts.
      return Math.abs(mine - base) > base * 0.0001f;
    }
  }

  /**
   * readDetail fills rows and tierCounts; tierCounts is allocated with the object, so its counts
   * start at zero.
   */
  public static final class Detail
  {
    public int revision;
    public int entry;
    public int flags;
    public long kc;
    public int teleport;
    public int teleportWild;
    public String location;
    public String note;
    /** Luck bonus, in per-mille. */
    public int luckPermille;
    public Row[] rows;

    /** Count of rows per tier. */
    public int[] tierCounts = new int[DropViewerProtocol.DV_TIERS];

    public boolean hasKc()
    {
      return (flags & DropViewerProtocol.DV_E_KC) != 0;
    }

    public boolean locked()
    {
      return (flags & DropViewerProtocol.DV_E_LOCKED) != 0;
    }

    public boolean luck()
    {
      return (flags & DropViewerProtocol.DV_E_LUCK) != 0;
    }

    /**
     * Needs rows to be set, as readDetail does; it counts rows whose DV_R_COLLECTED bit is on.
     */
    public int collected()
    {
      int n = 0;
      for (Row r : rows)
      {
        if (r.collected())
        {
          n++;
        }
      }
      return n;
    }

    public int logged()
    {
      int n = 0;
      for (Row r : rows)
      {
        if (r.logged())
        {
          n++;
        }
      }
      return n;
    }
  }



  /** Digit grouping with commas. */
  public static String number(long n)
  {
    // A comma goes before each digit whose remaining digit count is a multiple of three, so
    // 1234567 becomes "1,234,567".
    String s = Long.toString(n);
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      if (i > 0 && (s.length() - i) % 3 == 0)
      {
        b.append(',');
      }
      b.append(s.charAt(i));
    }
    return b.toString();
  }

  /** Abbreviates to K, M or B from ten thousand up, otherwise groups digits. */
  public static String shortNumber(long n)
  {
    // 12345 becomes "12.3K", 250000 becomes "250K" and 1500000 becomes "1.5M"; 9999 stays "9,999".
    if (n >= 1_000_000_000L)
    {
      return trim(n / 1_000_000_000d) + "B";
    }
    if (n >= 1_000_000L)
    {
      return trim(n / 1_000_000d) + "M";
    }
    if (n >= 10_000L)
    {
      return trim(n / 1_000d) + "K";
    }
    return number(n);
  }

  /**
   * Values of 100 or more are rounded to whole numbers. Smaller ones keep one decimal, with a
   * trailing ".0" dropped, so 2.0 gives "2" and 99.96 gives "100".
   */
  private static String trim(double v)
  {
    if (v >= 100)
    {
      return Long.toString(Math.round(v));
    }
    String s = String.format(java.util.Locale.ROOT, "%.1f", v);
    return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
  }

  /** "x5" or "x5-10", or the empty string for a single quantity of at most one. */
  public static String quantity(long min, long max)
  {
    // A reversed range such as (3, 1) is shown as the single quantity "x3"; (1, 1) gives "" and
    // (5, 10) gives "x5-10".
    if (max <= min)
    {
      return min <= 1 ? "" : "x" + shortNumber(min);
    }
    return "x" + shortNumber(min) + "-" + shortNumber(max);
  }

  /**
   * Formats a rate as "1/N".
   */
  public static String oneIn(float p)
  {
    if (p <= 0f)
    {
      return "-";
    }
    // Rates within 0.0001 of 1 count as certain. Otherwise p 0.4 gives "1/2.5", p 0.5 gives "1/2"
    // and p 0.001 gives "1/1,000".
    if (p >= 0.9999f)
    {
      return "Always";
    }
    double x = 1.0 / p;
    if (x < 10)
    {
      String s = String.format(java.util.Locale.ROOT, "%.1f", x);
      return "1/" + (s.endsWith(".0") ? s.substring(0, s.length() - 2) : s);
    }
    return "1/" + number(Math.round(x));
  }

  public static String percent(float p)
  {
    if (p <= 0f)
    {
      return "0%";
    }
    double v = p * 100.0;
    // Anything at or above 99.995 is shown as "100%".
    if (v >= 99.995)
    {
      return "100%";
    }
    String s;
    if (v >= 10)
    {
      s = String.format(java.util.Locale.ROOT, "%.1f", v);
    }
    else if (v >= 1)
    {
      s = String.format(java.util.Locale.ROOT, "%.2f", v);
    }
    else
    {
      // Below 1%, the decimals grow with the leading zeros, capped at 6: v 0.01 gives 4 digits,
      // "0.0100", trimmed below to "0.01".
      int digits = Math.max(2, (int) Math.ceil(-Math.log10(v)) + 2);
      s = String.format(java.util.Locale.ROOT, "%." + Math.min(6, digits) + "f", v);
    }
    // Trailing zeros and then a bare dot are removed, so "25.0" ends as "25" and "1.50" as "1.5".
    if (s.contains("."))
    {
      while (s.endsWith("0"))
      {
        s = s.substring(0, s.length() - 1);
      }
      if (s.endsWith("."))
      {
        s = s.substring(0, s.length() - 1);
      }
    }
    return s + "%";
  }
}
