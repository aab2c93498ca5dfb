package com.bribevex.lansanor.ui.welcometour;

/**
 * Wire constants for the welcome tour panel and the Gloria gag: message
 * types, state flags, field limits and the action verbs sent back to the
 * server.
 */
public final class WelcomeTourProtocol {

    public static final String WT_CAPS_TOKEN = "goopywt1";

    /**
     * Message type values compared with idType in onMessage.
     */
    public static final int WT_STATE = 1;
    public static final int WT_CLOSE = 2;
    public static final int WT_GLORIA = 3;

    /**
     * Bit masks for Gloria messages.
     */
    public static final int WT_GLORIA_FLAG_STRIP = 1;
    public static final int WT_GLORIA_FLAG_CUSTOM = 2;

    /**
     * Bit masks ORed into the u8 flags byte of a WT_STATE message.
     */
    public static final int WT_FLAG_LAST = 1;
    public static final int WT_FLAG_REPLAY = 2;
    public static final int WT_FLAG_INSPECT = 4;
    /**
     * Limits passed to the reader for counts and string lengths. WT_MAX_STOPS also bounds total,
     * which State.read checks as 1..64.
     */
    public static final int WT_MAX_LINES = 4;

    /** Maximum number of stops in a tour. */
    public static final int WT_MAX_STOPS = 64;
    public static final int WT_CHAPTER_MAX = 32;
    public static final int WT_TITLE_MAX = 48;
    public static final int WT_LINE_MAX = 100;
    public static final int WT_INSPECT_MAX = 32;

    public static final String WT_ACTION_CONTINUE = "continue";
    public static final String WT_ACTION_INSPECT = "inspect";
    public static final String WT_ACTION_REPLAY = "replay";
    public static final String WT_ACTION_HELP = "help";
    public static final String WT_ACTION_LEAVE = "leave";

    public static final String WT_GAG_CAPS_TOKEN = "goopygg1";
    public static final int WT_GLORIA_STAGES = 9;
    public static final int WT_GLORIA_LINE_MAX = 48;
    /**
     * 0xFFFF is the largest unsigned 16-bit value.
     */
    public static final int WT_GLORIA_NONE = 0xFFFF;
    public static final int WT_GLORIA_FX_NONE = 0xFFFF;
    public static final int WT_GLORIA_FX_HEIGHT_MAX = 400;

    private WelcomeTourProtocol() {}
}
