/*
 * Holds only constants for the pet enchant interface: a message id, a capability token, tab
 * indices, action name strings, two sets of bit flags, rarity levels and size limits. It has no
 * state and cannot be instantiated.
 */
package com.bribevex.lansanor.ui.petenchant;

public final class PetEnchantProtocol {

  public static final int PE_STATE = 1;

  /** Capability token. */
  public static final String PE_CAPS_TOKEN = "lansanor114";

  /** Tab indices. */
  public static final int PE_TAB_ENCHANT = 0;
  public static final int PE_TAB_PACK = 1;

  /** Action names. */
  public static final String PE_ACTION_OPEN = "open";
  public static final String PE_ACTION_CLOSE = "close";
  public static final String PE_ACTION_REFRESH = "refresh";
  public static final String PE_ACTION_TAB = "tab";
  public static final String PE_ACTION_ESCAPE = "escape";
  public static final String PE_ACTION_ENCHANT = "enchant";
  public static final String PE_ACTION_COMBINE = "combine";
  public static final String PE_ACTION_TOGGLE = "toggle";
  public static final String PE_ACTION_DISSOLVE = "dissolve";
  public static final String PE_ACTION_DEPOSIT = "deposit";
  public static final String PE_ACTION_WITHDRAW = "withdraw";

  /** State flags. */
  public static final int PE_FLAG_OPEN = 0x01;
  public static final int PE_FLAG_AT_TABLE = 0x02;
  public static final int PE_FLAG_PVP = 0x04;
  public static final int PE_FLAG_DISABLED = 0x08;

  /** Pet flags. */
  public static final int PE_PET_FOLLOWING = 0x01;
  public static final int PE_PET_IN_INVENTORY = 0x02;

  /**
   * Rarity levels run consecutively from 0 to 5, in the order the names are declared.
   */
  public static final int PE_RARITY_COSMETIC = 0;
  public static final int PE_RARITY_COMMON = 1;
  public static final int PE_RARITY_UNCOMMON = 2;
  public static final int PE_RARITY_RARE = 3;
  public static final int PE_RARITY_VERY_RARE = 4;
  public static final int PE_RARITY_MYTHIC = 5;

  public static final int PE_MAX_TIERS = 5;
  public static final int PE_MAX_COSTS = 5;
  public static final int PE_MAX_PETS = 40;
  public static final int PE_PACK_SLOTS = 10;
  public static final int PE_INVENTORY_SLOTS = 28;

  public static final int PE_TEXT_MAX = 120;
  public static final int PE_NAME_MAX = 32;

  private PetEnchantProtocol() {}
}
