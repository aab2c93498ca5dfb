/*
 * Holds the constants for the Titles interface wire format: one op code, row-state and flag
 * values, caps on row and group counts and on text lengths, the action strings, and a caps token.
 * The private constructor means the class is never instantiated.
 */
package com.bribevex.lansanor.ui.titles;

/**
 * Wire ops and the shared caps for the Titles interface.
 */
public final class TitlesProtocol {

  // ---- Titles --------------------------------------------------------
  public static final int TI_STATE = 1;
  /**
   * Row values 1 and 2 sit in separate bits, so 3 carries both owned and worn.
   */
  public static final int TI_ROW_OWNED = 1;
  public static final int TI_ROW_WORN = 2;
  public static final int TI_FLAG_OPEN = 1;
  public static final int TI_FLAG_OTHER_TITLE = 2;
  /**
   * Upper bounds on how many rows and groups the interface carries.
   */
  public static final int TI_MAX_ROWS = 250;
  public static final int TI_MAX_GROUPS = 12;
  /**
   * Length caps for the note, how-to, notice, text and group strings.
   */
  public static final int TI_NOTE_MAX = 90;
  public static final int TI_HOW_MAX = 90;
  public static final int TI_NOTICE_MAX = 120;
  public static final int TI_TEXT_MAX = 32;
  public static final int TI_GROUP_MAX = 24;
  public static final String TI_ACTION_OPEN = "open";
  public static final String TI_ACTION_CLOSE = "close";
  public static final String TI_ACTION_WEAR = "wear";
  public static final String TI_ACTION_REMOVE = "remove";
  public static final String TI_ACTION_REFRESH = "refresh";

  // ---- Shared --------------------------------------------------------
  public static final String TI_CAPS_TOKEN = "goopyti1";

  private TitlesProtocol() {}
}
