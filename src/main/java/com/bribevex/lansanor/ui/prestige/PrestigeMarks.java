package com.bribevex.lansanor.ui.prestige;

public final class PrestigeMarks {

  /** Skill tab button widget ids, indexed by skill id. */
  public static final int[] BUTTONS =
      new int[] {
        8654, 8660, 8657, 8655, 8663, 8666, 8669, 8665, 8671, 8670, 8662, 8668,
        8667, 8659, 8656, 8661, 8658, 8664, 12162, 13928, 8672, 18801, 18829,
      };

  /** Prestige count at which a skill counts as maxed. */
  static volatile int maxPrestige = 10;

  /**
   * Holds the last position recorded per skill; the height is not kept.
   */
  private static final int[] X = new int[BUTTONS.length];
  private static final int[] Y = new int[BUTTONS.length];
  private static final int[] W = new int[BUTTONS.length];
  private static final boolean[] SEEN = new boolean[BUTTONS.length];

  private PrestigeMarks() {}

  /** Skill id for a button widget id, or -1. */
  public static int skillOf(int widgetId) {
    for (int i = 0; i < BUTTONS.length; i++) {
      if (BUTTONS[i] == widgetId) return i;
    }
    return -1;
  }

  /** Records where a skill button was drawn this frame. */
  public static void remember(int widgetId, int x, int y, int w, int h) {
    // Widget ids that are not skill buttons are ignored.
    int s = skillOf(widgetId);
    if (s >= 0) {
      X[s] = x;
      Y[s] = y;
      W[s] = w;
      SEEN[s] = true;
    }
  }

  /**
   * Appends the skill's prestige count to its tooltip once one is held; the skill id comes from
   * the first script when that script is opcode 6.
   */
  public static String tooltip(int[][] scripts, String message) {
    if (scripts == null
        || scripts.length == 0
        || scripts[0] == null
        || scripts[0].length < 2
        || scripts[0][0] != 6) return message;
    // The script's second value is taken as the skill id; count() returns 0 for ids out of range.
    int p = PrestigeData.count(scripts[0][1]);
    if (p <= 0) return message;
    // The separator is the two characters backslash and n, not a newline character.
    return message
        + "\\nPrestige: "
        + p
        + " / "
        + maxPrestige
        + (p >= maxPrestige ? " (max)" : "");
  }

  /** Draws a badge on every prestiged skill button recorded since the last call. */
  public static void draw() {
    for (int s = 0; s < BUTTONS.length; s++) {
      if (!SEEN[s]) continue;
      // Cleared as it is consumed, so a button not recorded again in the next frame gets no badge.
      SEEN[s] = false;
      int p = PrestigeData.count(s);
      if (p > 0) {
        try {
          // The badge's right and bottom edges sit 34 and 30 px from the button's recorded
          // top-left corner.
          int bx = X[s] + 34, by = Y[s] + 30;
          PrestigeGfx.tabBadge(bx, by, p, p >= maxPrestige);
        } catch (RuntimeException ignored) {
          // Skip this badge; the next frame records the button again.
        }
      }
    }
  }
}
