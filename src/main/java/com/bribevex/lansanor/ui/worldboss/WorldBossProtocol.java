/*
 * Constants for the World Boss HUD messages: the two message type IDs, the length caps used when
 * decoding strings and the damage board, and the bits tested against a snapshot's flags byte.
 */
package com.bribevex.lansanor.ui.worldboss;

/** Wire IDs and limits for the World Boss HUD messages. */
public final class WorldBossProtocol {

  private WorldBossProtocol() {}

  public static final String WB_CAPS_TOKEN = "goopywb1";

  public static final int WB_STATE = 1; public static final int WB_HIDE = 2;

  public static final int WB_PLAYER_MAX = 12, WB_NAME_MAX = 32,
      WB_PHASE_MAX = 24;
  public static final int WB_MAX_TOP = 5;

  public static final int WB_FLAG_CARAPACE = 1;
  public static final int WB_FLAG_ELIGIBLE = 2;
  public static final int WB_FLAG_IP_SHARED = 4;
}
