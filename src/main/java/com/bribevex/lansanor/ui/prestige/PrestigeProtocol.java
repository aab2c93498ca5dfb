/*
 * Holds only constants for the prestige interface: message ids, a capability token, action names,
 * state flag bits, a no-focus sentinel, skill kinds and states, and size caps. PrestigeData tests
 * state flags against these masks, compares skill states with PR_SKILL_READY and PR_SKILL_MAXED,
 * and uses PR_BONUS_MAX and PR_TEXT_MAX as string read caps.
 */
package com.bribevex.lansanor.ui.prestige;

public final class PrestigeProtocol {

  public static final int PR_STATE = 1;
  public static final int PR_COUNTS = 2;
  public static final int PR_EVENT = 3;

  /** Capability token. */
  public static final String PR_CAPS_TOKEN = "goopypr1";

  /** Action names. */
  public static final String PR_ACTION_OPEN = "open";

  public static final String PR_ACTION_CLOSE = "close";
  public static final String PR_ACTION_REFRESH = "refresh";
  public static final String PR_ACTION_PRESTIGE = "prestige";

  /** State flags. */
  public static final int PR_FLAG_OPEN = 0x01;

  public static final int PR_FLAG_ENABLED = 0x02;
  public static final int PR_FLAG_PVP = 0x04;
  public static final int PR_FLAG_PLACE_OK = 0x08;

  /** "No skill focused" sentinel. */
  public static final int PR_NONE = 0xFF;

  /** Skill kinds. */
  public static final int PR_KIND_SKILLING = 0;

  public static final int PR_KIND_XP_COMBAT = 1;
  public static final int PR_KIND_COMBAT = 2;

  /** Skill states. */
  public static final int PR_SKILL_READY = 1;

  public static final int PR_SKILL_MAXED = 2;
  public static final int PR_SKILL_LEVEL = 3;
  public static final int PR_SKILL_EARN = 4;
  public static final int PR_SKILL_OFF = 5;

  /**
   * Sets the length of each per-skill array and the exact skill count State.read accepts;
   * PrestigeData.NAMES also has 23 entries.
   */
  public static final int PR_SKILLS = 23;
  public static final int PR_BONUS_MAX = 48; // bonus text cap
  public static final int PR_TEXT_MAX = 160; // hint cap

  /** Event kinds. */
  public static final int PR_EVENT_MAX = 1;

  private PrestigeProtocol() {}
}
