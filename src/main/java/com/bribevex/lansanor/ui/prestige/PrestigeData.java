/*
 * Decodes prestige messages from a LansanorUiReader and keeps a process-wide snapshot of per-skill
 * prestige counts. readCounts builds a fresh array, and setCounts publishes it with one volatile
 * write. count reads that reference once, so each lookup sees one whole array. State.read parses
 * the full panel state with exactly PR_SKILLS skills. The number helpers build compact labels.
 */
package com.bribevex.lansanor.ui.prestige;

import com.bribevex.lansanor.ui.LansanorUiReader;

public final class PrestigeData {

  /** Skill names indexed by skill id. */
  public static final String[] NAMES =
      new String[] {
        "Attack", "Defence", "Strength", "Hitpoints", "Ranged", "Prayer", "Magic", "Cooking",
        "Woodcutting", "Fletching", "Fishing", "Firemaking", "Crafting", "Smithing", "Mining",
        "Herblore", "Agility", "Thieving", "Slayer", "Farming", "Runecrafting", "Construction",
        "Hunter",
      };

  /** Skill ids in display grid order; -1 leaves a hole. */
  public static final int[] GRID =
      new int[] {
        0,  3,  14, 2, 16, 13, 1, 15, 10,
        4,  17, 7,  5, 12, 11, 6, 9,  8,
        20, 18, 19, 21, 22, -1,
      };

  /** Per-skill prestige counts — 23 entries, max 255. */
  private static volatile int[] counts = new int[PrestigeProtocol.PR_SKILLS];

  private PrestigeData() {}

  /** Prestiges held in {@code skill}; 0 for out-of-range ids. */
  public static int count(int skill) {
    // Copies the volatile field into a local, so the bounds check and the index use the same array
    // even if setCounts swaps it in between.
    int[] c = counts;
    return (skill < 0 || skill >= c.length) ? 0 : c[skill];
  }

  /** Swap the counts snapshot in one volatile write. */
  static void setCounts(int[] c) {
    // The array is stored as given, not copied, so the caller must not change it afterwards.
    counts = c;
  }

  static void resetCounts() {
    // Replaces the array with a new zeroed one rather than clearing it in place, so a reader
    // holding the old snapshot is unaffected.
    counts = new int[PrestigeProtocol.PR_SKILLS];
  }

  /** Reads a per-skill count list; entries past the known skills are read and skipped. */
  static int[] readCounts(LansanorUiReader in) throws LansanorUiReader.MalformedException {
    // Accepts up to 64 entries. Entries past PR_SKILLS are still read to keep the stream aligned,
    // then dropped; skills not sent stay 0. For n = 25, entries 23 and 24 are read and discarded.
    int n = in.u8();
    if (n > 64) throw new LansanorUiReader.MalformedException("skills " + n);
    int[] c = new int[PrestigeProtocol.PR_SKILLS];
    for (int i = 0; i < n; i++) {
      int v = in.u8();
      if (i < c.length) c[i] = v;
    }
    return c;
  }

  /** Two unsigned 16-bit halves, high half first, as a long. */
  private static long u32(LansanorUiReader in) throws LansanorUiReader.MalformedException {
    // The cast to long before shifting keeps a high half of 0x8000 or more positive. For example,
    // halves 0x0001 and 0x0002 give 65538.
    return ((long) in.u16() << 16) | in.u16();
  }

  /** Compact form: "1.2M", "12.3k", otherwise grouped digits like "1,234". */
  public static String shortNumber(long n) {
    // For example, 1,200,000 gives "1.2M", 15,000 gives "15.0k" and 150,000 gives "150k". Values
    // under 10,000 fall through to grouped digits.
    if (n >= 1_000_000) return trim(n / 1_000_000.0) + "M";
    if (n >= 10_000) return trim(n / 1_000.0) + "k";
    return number(n);
  }

  public static String number(long n) {
    return String.format("%,d", n);
  }

  /** One decimal place; a trailing ".0" is dropped for values of 100 or more. */
  private static String trim(double v) {
    String s = String.format("%.1f", v);
    return s.endsWith(".0") && v >= 100 ? s.substring(0, s.length() - 2) : s;
  }

  /** Decoded prestige state. */
  public static final class State {
    public int flags;
    public int focus;
    public int max;
    public int total;
    public int reqLevel;
    public long reqXp;
    public final Skill[] skills = new Skill[PrestigeProtocol.PR_SKILLS];
    public String hint = "";

    public boolean open() {
      return (flags & PrestigeProtocol.PR_FLAG_OPEN) != 0;
    }

    public boolean enabled() {
      return (flags & PrestigeProtocol.PR_FLAG_ENABLED) != 0;
    }

    public boolean pvp() {
      return (flags & PrestigeProtocol.PR_FLAG_PVP) != 0;
    }

    public boolean placeOk() {
      return (flags & PrestigeProtocol.PR_FLAG_PLACE_OK) != 0;
    }

    public int readyCount() {
      int n = 0;
      // Requires every skills slot to be filled, as State.read does.
      for (Skill s : skills) if (s.ready()) n++;
      return n;
    }

    public int[] counts() {
      int[] c = new int[PrestigeProtocol.PR_SKILLS];
      for (int i = 0; i < PrestigeProtocol.PR_SKILLS; i++) c[i] = skills[i].prestige;
      return c;
    }

    /**
     * Fields are read in fixed order: flags, focus, max, required level, 32-bit required XP,
     * 16-bit total, the skill count, each skill's fields, then the hint. Any change in this order
     * desynchronises the stream.
     */
    static State read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
      State s = new State();
      s.flags = in.u8();
      s.focus = in.u8();
      s.max = in.u8();
      s.reqLevel = in.u8();
      s.reqXp = u32(in);
      s.total = in.u16();
      int n = in.u8();
      if (n != PrestigeProtocol.PR_SKILLS)
        throw new LansanorUiReader.MalformedException("skills " + n);
      for (int i = 0; i < n; i++) {
        Skill k = new Skill();
        k.prestige = in.u8();
        k.level = in.u8();
        k.kind = in.u8();
        k.state = in.u8();
        k.earned = u32(in);
        k.required = u32(in);
        k.now = in.str(PrestigeProtocol.PR_BONUS_MAX);
        k.next = in.str(PrestigeProtocol.PR_BONUS_MAX);
        s.skills[i] = k;
      }
      s.hint = in.str(PrestigeProtocol.PR_TEXT_MAX);
      // A focus outside the skill range becomes PR_NONE, so lookups by focus stay in bounds; for
      // example, 30 becomes 0xFF.
      if (s.focus != PrestigeProtocol.PR_NONE && s.focus >= PrestigeProtocol.PR_SKILLS)
        s.focus = PrestigeProtocol.PR_NONE;
      return s;
    }
  }

  public static final class Skill {
    public int prestige;
    public int level;
    public int kind;
    public int state;
    public long earned;
    public long required;
    public String now = "";
    public String next = "";

    public boolean ready() {
      return state == PrestigeProtocol.PR_SKILL_READY;
    }

    public boolean maxed() {
      return state == PrestigeProtocol.PR_SKILL_MAXED;
    }
  }
}
