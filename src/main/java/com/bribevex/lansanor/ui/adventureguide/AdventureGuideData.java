/*
 * Holds the Adventure Guide in memory and parses its two payload kinds into it. Guide.readIndex
 * builds the guide from an index payload: a list of sections whose entries are still null.
 * Guide.readSection then fills in one section's entries at a time, and only when the payload's
 * revision matches the guide's. search and terms run over whatever sections have loaded so far,
 * matching against each entry's precomputed lower-case haystack. Entry and Section are mostly
 * immutable holders; Section.entries and Entry.haystack are the only fields written after
 * construction.
 */
package com.bribevex.lansanor.ui.adventureguide;

import com.bribevex.lansanor.ui.LansanorUiReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Plain holders/readers for the Adventure Guide. */
final class AdventureGuideData {
    private AdventureGuideData() {
    }

    /** The loaded guide. A section's {@link Section#entries} stay null until that section arrives. */
    static final class Guide {
        /**
         * Sections from readSection are accepted only when their revision equals this value, so a
         * guide re-read from a newer index rejects section payloads still in flight for the old
         * one.
         */
        final int revision;
        final int flags;
        /**
         * Always a valid section index, because readIndex replaces any out-of-range value with 0.
         */
        final int selected;
        final List<Section> sections;
        final String footer;
        final String query;

        Guide(int revision, int flags, int selected, List<Section> sections, String footer, String query) {
            this.revision = revision;
            this.flags = flags;
            this.selected = selected;
            this.sections = sections;
            this.footer = footer;
            this.query = query;
        }

        boolean open() {
            return (flags & AdventureGuideProtocol.AG_FLAG_OPEN) != 0;
        }

        /**
         * Returns null rather than throwing for any out-of-range index, including negative ones
         * and indices read straight off the wire.
         */
        Section section(int index) {
            return index >= 0 && index < sections.size() ? sections.get(index) : null;
        }

        /**
         * Becomes true once readSection has stored entries for every section; a section whose
         * payload was dropped keeps this false.
         */
        boolean complete() {
            for (Section section : sections) {
                if (section.entries == null) {
                    return false;
                }
            }
            return true;
        }

        static Guide readIndex(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            int revision = in.u16();
            int flags = in.u8();
            int selected = in.u8();
            // count8 caps the section count at AG_MAX_SECTIONS; the count sizes the loop below,
            // and sections get indices 0 to count-1 in wire order.
            int count = in.count8(AdventureGuideProtocol.AG_MAX_SECTIONS);
            List<Section> sections = new ArrayList<Section>(count);
            for (int i = 0; i < count; i++) {
                String title = in.str(AdventureGuideProtocol.AG_SECTION_TITLE_MAX);
                String summary = in.str(AdventureGuideProtocol.AG_SUMMARY_MAX);
                int icon = in.u16();
                int entryCount = in.count8(AdventureGuideProtocol.AG_MAX_ENTRIES);
                // An icon of 0xFFFF is stored as -1, the same conversion readSection applies to
                // entry icons.
                sections.add(new Section(i, title, summary, icon == 0xFFFF ? -1 : icon, entryCount));
            }
            String footer = in.str(AdventureGuideProtocol.AG_FOOTER_MAX);
            String query = in.str(AdventureGuideProtocol.AG_QUERY_MAX);
            // The whole payload is consumed before the empty check below, so a zero-section index
            // with extra bytes is reported as trailing data rather than as having no sections.
            if (in.remaining() != 0) {
                throw new LansanorUiReader.MalformedException("trailing data");
            }
            if (count == 0) {
                throw new LansanorUiReader.MalformedException("no sections");
            }
            // Example: selected 5 with 3 sections is stored as 0; selected 2 with 3 sections is
            // kept.
            return new Guide(revision, flags, selected < count ? selected : 0,
                    Collections.unmodifiableList(sections), footer, query);
        }

        boolean readSection(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            int revision = in.u16();
            int index = in.u8();
            int count = in.count8(AdventureGuideProtocol.AG_MAX_ENTRIES);
            // Parsing continues even when the index is unknown and section is null, so the payload
            // is still fully read and checked for trailing bytes.
            Section section = section(index);
            List<Entry> entries = new ArrayList<Entry>(count);
            // The section title is part of every entry's search haystack, so searching a
            // section's name finds all of its entries.
            String sectionTitle = section == null ? "" : section.title.toLowerCase(java.util.Locale.ENGLISH);
            for (int i = 0; i < count; i++) {
                String title = in.str(AdventureGuideProtocol.AG_TITLE_MAX);
                String group = in.str(AdventureGuideProtocol.AG_GROUP_MAX);
                String subtitle = in.str(AdventureGuideProtocol.AG_SUBTITLE_MAX);
                String text = in.str(AdventureGuideProtocol.AG_TEXT_MAX);
                String note = in.str(AdventureGuideProtocol.AG_NOTE_MAX);
                String keywords = in.str(AdventureGuideProtocol.AG_KEYWORDS_MAX);
                int icon = in.u16();
                int badge = in.u8();
                int linkKind = in.u8();
                int linkFlags = in.u8();
                int wildLevel = in.u8();
                String label = in.str(AdventureGuideProtocol.AG_LABEL_MAX);
                // Unknown badge/link values fall back to none.
                if (badge > AdventureGuideProtocol.AG_BADGE_UBER) {
                    // The check relies on UBER being the highest badge value, so for example a
                    // badge byte of 9 becomes NONE while 0 through 4 pass through unchanged.
                    badge = AdventureGuideProtocol.AG_BADGE_NONE;
                }
                if (linkKind > AdventureGuideProtocol.AG_LINK_OPEN) {
                    linkKind = AdventureGuideProtocol.AG_LINK_NONE;
                }
                Entry entry = new Entry(index, i, title, group, subtitle, text, note, keywords,
                        icon == 0xFFFF ? -1 : icon, badge, linkKind, linkFlags, wildLevel, label);
                // Lower-cased search haystack over all text fields plus the section title.
                entry.haystack = (title + " " + group + " " + subtitle + " "
                        + text + " " + note + " " + keywords + " " + sectionTitle).toLowerCase(java.util.Locale.ENGLISH);
                // Entries keep their wire order; each entry's index is its position i in that
                // order.
                entries.add(entry);
            }
            // The trailing-data check comes before the revision check, so a malformed payload
            // throws even when it would have been dropped as stale.
            if (in.remaining() != 0) {
                throw new LansanorUiReader.MalformedException("trailing data");
            }
            // A section for a stale revision (or unknown index) is dropped silently.
            if (revision != this.revision || section == null) {
                return false;
            }
            // Replaces any entries an earlier payload stored for this section.
            section.entries = Collections.unmodifiableList(entries);
            return true;
        }

        /**
         * Every whitespace-separated term must appear somewhere in an entry's haystack.
         * Entries whose title contains the first term come first, the other matches follow.
         */
        List<Entry> search(String query) {
            // Both lists are filled in section order and then entry order, so each group keeps
            // guide order.
            List<String> terms = terms(query);
            List<Entry> titleHits = new ArrayList<Entry>();
            List<Entry> rest = new ArrayList<Entry>();
            // A null, blank or all-whitespace query returns an empty list rather than every entry.
            if (terms.isEmpty()) {
                return titleHits;
            }
            for (Section section : sections) {
                // Sections that have not arrived yet are skipped, so results can grow as more
                // section payloads are read.
                if (section.entries == null) {
                    continue;
                }
                entries:
                for (Entry entry : section.entries) {
                    for (String term : terms) {
                        // Matching is plain substring search, so the term "cave" also matches
                        // "caves" and text inside longer words.
                        if (entry.haystack.indexOf(term) < 0) {
                            continue entries;
                        }
                    }
                    // Only the first term decides the ranking; later terms just have to appear
                    // somewhere in the haystack.
                    if (entry.title.toLowerCase(java.util.Locale.ENGLISH).contains(terms.get(0))) {
                        titleHits.add(entry);
                    } else {
                        rest.add(entry);
                    }
                }
            }
            titleHits.addAll(rest);
            return titleHits;
        }

        static List<String> terms(String query) {
            List<String> out = new ArrayList<String>();
            // A null query yields no terms, which makes search return an empty list.
            if (query == null) {
                return out;
            }
            String q = query.trim().toLowerCase(java.util.Locale.ENGLISH);
            // The trimmed, lower-cased query is cut to AG_QUERY_MAX characters before splitting,
            // so a word crossing the 32-character mark is shortened and any later words are lost.
            if (q.length() > AdventureGuideProtocol.AG_QUERY_MAX) {
                q = q.substring(0, AdventureGuideProtocol.AG_QUERY_MAX);
            }
            // Splitting on runs of whitespace, for example "dragon   cave" gives ["dragon",
            // "cave"]; the length check drops the empty string that splitting a blank query
            // yields.
            for (String word : q.split("\\s+")) {
                if (word.length() > 0) {
                    out.add(word);
                }
            }
            return out;
        }
    }

    /**
     * One section as listed in the index; readIndex creates it without entries, and readSection
     * later attaches them.
     */
    static final class Section {
        final int index;
        final String title;
        final String summary;
        final int icon;
        /**
         * The entry count announced in the index, capped at AG_MAX_ENTRIES; it is separate from
         * the entries list and is set before that list exists.
         */
        final int count;
        /**
         * Null until readSection stores an unmodifiable list; search and complete both use null to
         * mean not loaded.
         */
        List<Entry> entries;

        Section(int index, String title, String summary, int icon, int count) {
            this.index = index;
            this.title = title;
            this.summary = summary;
            this.icon = icon;
            this.count = count;
        }
    }

    /**
     * One guide entry built by readSection; badge and linkKind have already had unknown values
     * replaced with NONE.
     */
    static final class Entry {
        /**
         * Index of the owning section and this entry's position within that section's entries.
         */
        final int section;
        final int index;
        final String title;
        final String group;
        final String subtitle;
        final String text;
        final String note;
        final String keywords;
        /**
         * -1 when the wire value was 0xFFFF.
         */
        final int icon;
        final int badge;
        final int linkKind;
        final int linkFlags;
        final int wildLevel;
        final String label;
        /** Lower-cased search text (built by {@link Guide#readSection}). */
        String haystack = "";

        Entry(int section, int index, String title, String group, String subtitle, String text,
                String note, String keywords, int icon, int badge, int linkKind, int linkFlags,
                int wildLevel, String label) {
            this.section = section;
            this.index = index;
            this.title = title;
            this.group = group;
            this.subtitle = subtitle;
            this.text = text;
            this.note = note;
            this.keywords = keywords;
            this.icon = icon;
            this.badge = badge;
            this.linkKind = linkKind;
            this.linkFlags = linkFlags;
            this.wildLevel = wildLevel;
            this.label = label;
        }

        /**
         * Only teleport and open links count; NONE, the value unknown kinds are mapped to, does
         * not.
         */
        boolean hasLink() {
            return linkKind == AdventureGuideProtocol.AG_LINK_TELEPORT
                    || linkKind == AdventureGuideProtocol.AG_LINK_OPEN;
        }

        /** Teleports flagged for confirmation warn first. */
        boolean confirm() {
            return linkKind == AdventureGuideProtocol.AG_LINK_TELEPORT
                    && (linkFlags & AdventureGuideProtocol.AG_LINKF_CONFIRM) != 0;
        }

        /** Entries with several destinations. */
        boolean multi() {
            // Looks only at the flag bit, so it can be true whatever linkKind is.
            return (linkFlags & AdventureGuideProtocol.AG_LINKF_MULTI) != 0;
        }
    }
}
