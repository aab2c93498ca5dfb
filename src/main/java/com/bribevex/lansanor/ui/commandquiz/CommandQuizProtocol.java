package com.bribevex.lansanor.ui.commandquiz;

/** Wire contract for the Command Quiz: the state snapshot the plugin pushes
 *  and the two actions the client sends back. */
public final class CommandQuizProtocol
{
    private CommandQuizProtocol() {}

    // ---- message type and client actions ---------------------------------
    /** Message type of the full state snapshot. */
    public static final int CQ_STATE = 1;

    /**
     * Sent from the HUD to ask the plugin to show the window; the screen never sends it with the
     * window already in view.
     */
    public static final String CQ_ACTION_OPEN = "open";
    /** Opt out for good - no reward. */
    public static final String CQ_ACTION_OPTOUT = "optout";

    // ---- state flags ----------------------------------------------------
    public static final int CQ_FLAG_OPEN = 1;         // window should be open now
    /**
     * Each flag is one bit of the u8 flags byte and is tested by mask, so new flags must stay
     * distinct powers of two below 256.
     */
    public static final int CQ_FLAG_FINISHED = 2;     // all steps ticked
    public static final int CQ_FLAG_OPTED_OUT = 4;    // gave up - reference mode
    public static final int CQ_FLAG_NO_REWARD = 8;    // learning only
    public static final int CQ_FLAG_REWARDED = 16;    // the reward was paid
    public static final int CQ_FLAG_COMPLETED = 32;   // just completed (HUD banner)

    /** Wire bounds. */
    public static final int CQ_MAX_STEPS = 16;
    /**
     * Length caps handed to the string reader for each step field, the reward and the note.
     */
    public static final int CQ_COMMAND_MAX = 24;
    public static final int CQ_DESCRIPTION_MAX = 96;
    public static final int CQ_REWARD_MAX = 48;
    public static final int CQ_NOTE_MAX = 160;
    /** "No step" byte value in the ticked field. */
    public static final int CQ_NONE = 0xFF;
    public static final String CQ_CAPS_TOKEN = "goopycq1";
}
