/*
 * Constants for the enchant tab: action names, two capability tokens, a message id, ownership
 * codes, state and step flag bits, and size limits. It holds only constants and no logic.
 */
package com.bribevex.lansanor.ui.enchant;

/**
 * Wire constants for the enchant tab.
 */
public final class EnchantProtocol
{

  private EnchantProtocol()
  {
  }

  public static final String EN_ACTION_OPEN = "open";
  public static final String EN_ACTION_REFRESH = "refresh";
  public static final String EN_ACTION_ENCHANT = "enchant";
  public static final String EN_ACTION_ARMOUR = "armour";

  public static final String EN_CAPS_TOKEN = "goopyen1";
  public static final String EN_CAPS_TOKEN_V2 = "goopyen2";

  public static final int EN_STATE = 1;

  /**
   * Ownership codes run from 0 to 3, and EN_NONE at 0xFF lies outside that range.
   */
  public static final int EN_OWN_NONE = 0;
  public static final int EN_OWN_BANK = 1;
  public static final int EN_OWN_INVENTORY = 2;
  public static final int EN_OWN_EQUIPPED = 3;
  public static final int EN_NONE = 0xFF;

  public static final int EN_FLAG_OPEN = 1;
  public static final int EN_FLAG_BLOCKED = 1 << 1;
  public static final int EN_FLAG_ARMOUR = 1 << 2;

  /**
   * 16 is bit 4, so it stays distinct from the bits 0 to 3 used by the other state flags.
   */
  public static final int EN_FLAG_AT_TABLE = 16;

  public static final int EN_FLAG_ARMOUR_READY = 1 << 3;

  public static final int EN_MAX_SOURCES = 32;
  public static final int EN_MAX_TIERS = 6;
  public static final int EN_MAX_LINES = 64;
  public static final int EN_MAX_LINES_V2 = 96;
  public static final int EN_MAX_STEPS = 7;
  public static final int EN_NAME_MAX = 40;
  public static final int EN_REQ_MAX = 60;
  public static final int EN_NOTE_MAX = 160;
  public static final int EN_LABEL_MAX = 24;
  public static final int EN_WHY_MAX = 80;
  public static final int EN_EXTRA_MAX = 80;

  // Step flags.

  public static final int EN_STEP_STARTER = 1;
  /**
   * Listed out of order, the step flags still use bits 0 to 6 once each.
   */
  public static final int EN_STEP_HAVE = 1 << 1;
  public static final int EN_STEP_IN_BANK = 1 << 2;
  public static final int EN_STEP_AFFORD = 1 << 3;
  public static final int EN_STEP_LEVELS = 1 << 5;
  public static final int EN_STEP_READY = 1 << 4;
  public static final int EN_STEP_COMBINE = 1 << 6;

}
