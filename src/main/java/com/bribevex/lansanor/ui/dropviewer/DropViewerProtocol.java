/*
 * Holds the drop viewer's wire constants: message ids, action strings, flag bits, category and
 * tier numbers, and the limits DropViewerData passes to the reader. Flags are single bits tested
 * with & in DropViewerData. DV_CATS and DV_TIERS are the exclusive upper bounds that readIndex and
 * readDetail enforce on categories and tiers.
 */
package com.bribevex.lansanor.ui.dropviewer;

/**
 * Wire constants for the drop viewer tab.
 */
public final class DropViewerProtocol
{

  private DropViewerProtocol()
  {
  }

  /** Capability token for this protocol. */
  public static final String DV_CAPS_TOKEN = "goopydv1";

  public static final int DV_INDEX = 1;
  public static final int DV_ENTRY = 2;

  public static final String DV_ACTION_OPEN = "open";
  public static final String DV_ACTION_CLOSE = "close";
  public static final String DV_ACTION_TELEPORT = "tp";
  public static final String DV_ACTION_ENTRY = "entry";

  public static final int DV_INDEX_OPEN = 1;
  public static final int DV_INDEX_LAUNCH = 1 << 1;

  /** Filters; values in between select category {@code filter - 1}. */
  public static final int DV_FILTER_ALL = 0;
  /**
   * DV_FILTER_BOSSES sits just past the category filters 1 to 5, so filter values 0 to 6 never
   * overlap; readIndex resets anything higher to DV_FILTER_ALL.
   */
  public static final int DV_FILTER_BOSSES = 6;

  /** Groups an entry can fall into; bit {@code 1 << group} of {@link DropViewerData.Entry#groups}. */
  public static final int DV_CATS = 5;

  /**
   * Each value is below DV_CATS, as readIndex requires of an entry's primary category.
   */
  public static final int DV_CAT_CUSTOM = 0;
  public static final int DV_CAT_WILDERNESS = 1;
  public static final int DV_CAT_SLAYER = 2;
  public static final int DV_CAT_PROGRESSION = 3;
  public static final int DV_CAT_OTHER = 4;

  // Entry flags.

  public static final int DV_E_BOSS = 1;
  /**
   * These bits are shared by Entry.flags and Detail.flags.
   */
  public static final int DV_E_TELEPORT = 1 << 1;
  public static final int DV_E_LOCKED = 1 << 2;
  public static final int DV_E_KC = 1 << 3;
  public static final int DV_E_LUCK = 1 << 4;
  public static final int DV_E_PET = 1 << 5;

  // Row flags.

  public static final int DV_R_COLLECTED = 1;
  /**
   * Listed out of numeric order, the row flags still use bits 0 to 7 once each.
   */
  public static final int DV_R_LOGGED = 1 << 1;
  public static final int DV_R_LUCK = 1 << 2;
  public static final int DV_R_BETA_ONLY = 1 << 4;
  public static final int DV_R_WILD_ONLY = 1 << 3;
  public static final int DV_R_UNIQUE = 1 << 6;
  public static final int DV_R_RDT = 1 << 7;
  public static final int DV_R_LAUNCH_CHANGED = 1 << 5;

  // Drop tiers.

  public static final int DV_TIERS = 6;

  /**
   * Tiers 0 to 5 index Detail.tierCounts, which has DV_TIERS slots; readDetail rejects a tier of 6
   * or more.
   */
  public static final int DV_TIER_ALWAYS = 0;
  public static final int DV_TIER_COMMON = 1;
  public static final int DV_TIER_UNCOMMON = 2;
  public static final int DV_TIER_RARE = 3;
  public static final int DV_TIER_VERY_RARE = 4;
  public static final int DV_TIER_PET = 5;

  // Limits.

  public static final int DV_NAME_MAX = 32;
  /**
   * String limits go to the reader's str calls, and DV_MAX_ENTRIES and DV_MAX_ROWS go to count16,
   * bounding the arrays that readIndex and readDetail allocate.
   */
  public static final int DV_ITEM_NAME_MAX = 40;
  public static final int DV_LOCATION_MAX = 60;
  public static final int DV_NOTE_MAX = 160;
  public static final int DV_SOURCE_MAX = 28;
  public static final int DV_QUERY_MAX = 24;
  public static final int DV_MAX_ENTRIES = 400;
  public static final int DV_MAX_ROWS = 200;
}
