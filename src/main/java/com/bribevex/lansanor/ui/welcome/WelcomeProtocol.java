/*
 * Holds only static constants and a private constructor, so the class cannot be instantiated from
 * outside. It groups the welcome message type codes, a mode bit, an id sentinel, count and length
 * caps, and the action strings.
 */
package com.bribevex.lansanor.ui.welcome;

/**
 * Wire constants for the welcome screen: message types, mode flags, field
 * limits and the action verbs sent back to the server.
 */
public final class WelcomeProtocol {

    public static final String WS_CAPS_TOKEN = "goopyws1";

    public static final int WS_INTRO = 1;
    public static final int WS_READY = 2;

    public static final int WS_MODE_RECOMMENDED = 1;

    /**
     * 0xFFFF is 65535, the largest unsigned 16-bit value, used as the "no id" sentinel.
     */
    public static final int WS_NO_ID = 0xFFFF;

    public static final int WS_MAX_MODES    = 4;
    public static final int WS_MAX_GOALS    = 8;
    public static final int WS_MAX_PILLARS  = 4;
    public static final int WS_MAX_STEPS    = 4;
    public static final int WS_MAX_REWARDS  = 10;
    public static final int WS_TITLE_MAX    = 48;
    public static final int WS_TEXT_MAX     = 160;
    public static final int WS_HEAD_MAX     = 32;
    public static final int WS_AMOUNT_MAX   = 16;
    public static final int WS_LINE_MAX     = 64;

    public static final String WS_ACTION_PLAY    = "play";
    public static final String WS_ACTION_LATER   = "later";
    public static final String WS_ACTION_DISCORD = "discord";
    public static final String WS_ACTION_VOTE    = "vote";
    public static final String WS_ACTION_MODE    = "mode";

    private WelcomeProtocol() {}
}
