/*
 * Shared wire constants for the Adventure Guide: action names, payload type ids, index flags,
 * entry badge and link codes, and the caps AdventureGuideData passes to the reader. The badge and
 * link codes are ordered so that the highest known value works as an upper bound.
 */
package com.bribevex.lansanor.ui.adventureguide;

/**
 * Wire constants for the Adventure Guide.
 */
public final class AdventureGuideProtocol {
    private AdventureGuideProtocol() {
    }

    // Action names
    public static final String AG_ACTION_REFRESH = "refresh";
    public static final String AG_ACTION_LINK = "link";

    // Payload types
    public static final int AG_INDEX = 1;   // index: sections, icons, footer
    /**
     * Payload id for one section's entries, parsed by Guide.readSection.
     */
    public static final int AG_SECTION = 2;  // one section's entries

    public static final String AG_CAPS_TOKEN = "goopyag1";

    // flags (index)
    public static final int AG_FLAG_OPEN = 0x01;
    /**
     * Index flag bit; Guide.open tests AG_FLAG_OPEN, the bit next to this one.
     */
    public static final int AG_FLAG_SECTIONS = 0x02;

    // entry badges and links
    public static final int AG_BADGE_NONE = 0x00;
    public static final int AG_BADGE_WILDERNESS = 0x01;
    public static final int AG_BADGE_DONATOR = 0x02;
    public static final int AG_BADGE_SUPER = 0x03;
    /**
     * Must stay the highest badge code, because readSection maps anything above it to NONE.
     */
    public static final int AG_BADGE_UBER = 0x04;
    public static final int AG_LINK_NONE = 0x00;
    public static final int AG_LINK_TELEPORT = 0x01;
    /**
     * Must stay the highest link kind, because readSection maps anything above it to NONE.
     */
    public static final int AG_LINK_OPEN = 0x02;
    public static final int AG_LINKF_CONFIRM = 0x01;  // warn first

    /**
     * Tested by Entry.multi independently of the link kind.
     */
    public static final int AG_LINKF_MULTI = 0x02;

    // Count and string length caps
    public static final int AG_MAX_SECTIONS = 20;
    /**
     * Caps the count of entries read in each section payload.
     */
    public static final int AG_MAX_ENTRIES = 150;
    public static final int AG_TITLE_MAX = 48;     // entry name
    public static final int AG_GROUP_MAX = 24;
    public static final int AG_SECTION_TITLE_MAX = 32;
    public static final int AG_SUMMARY_MAX = 160;    // section summary
    public static final int AG_SUBTITLE_MAX = 80;
    public static final int AG_TEXT_MAX = 255;
    public static final int AG_NOTE_MAX = 200;
    public static final int AG_KEYWORDS_MAX = 80;
    public static final int AG_LABEL_MAX = 20;
    public static final int AG_FOOTER_MAX = 160;
    /**
     * Also caps a search query locally: Guide.terms truncates to this length before splitting.
     */
    public static final int AG_QUERY_MAX = 32;
}
