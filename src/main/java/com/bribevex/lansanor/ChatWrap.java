package com.bribevex.lansanor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pixel-width word wrapping for chat lines. Tags stay inline with the text, and
 * the formatting tags active at a wrap point are repeated at the start of the
 * next row.
 */
public final class ChatWrap {

    /**
     * Each row is {opening prefix, bare opening tag or null, closing tag}; the row index is the
     * slot in the active-tag array, so prefix() repeats open tags in this row order.
     */
    private static final String[][] GROUPS = {
            {"<col=", null, "</col>"}, {"<shad=", "<shad>", "</shad>"},
            {"<trans=", null, "</trans>"}, {"<str=", "<str>", "</str>"}, {"<u=", "<u>", "</u>"}};

    private ChatWrap() {
    }

    /** Display width of one unit. */
    public interface Metrics {
        int width(String printableRun);
    }

    /** Wrap to a first-row width and a continuation width (the message gutter indent). */
    public static List<String> wrap(String line, Metrics m, int firstWidth, int restWidth) {
        if (line == null) {
            return Collections.singletonList("");
        }
        final List<String> toks = units(line);
        final int[] width = new int[toks.size()];
        int total = 0;
        for (int i = 0; i < width.length; i++) {
            // Formatting tags take no width; image and entity tags are measured through Metrics
            // like text. A lone "<" is one character long, so it is not a tag and gets measured
            // too.
            width[i] = isTag(toks.get(i)) && !isImage(toks.get(i)) && !isEntity(toks.get(i)) ? 0 : m.width(toks.get(i));
            total += width[i];
        }
        // A line that fits the first row comes back unchanged as a single row, so no tag prefixes
        // are added.
        if (total <= firstWidth) {
            return Collections.singletonList(line);
        }

        final List<String> out = new ArrayList<String>();
        final String[] active = new String[GROUPS.length];
        StringBuilder row = new StringBuilder();
        int rowW = 0;
        // True once the current row holds any unit with a width.
        boolean hasContent = false;
        int limit = firstWidth;
        int i = 0;
        final int n = toks.size();
        while (i < n) {
            // A run of spaces looks ahead to the next word, so a wrap at a gap moves the whole
            // word. With every unit 6 wide and widths of 30, "hello world" becomes "hello" and
            // "world", because 30 + 6 + 30 > 30.
            if (toks.get(i).equals(" ")) {
                final int s = i;
                int spaceW = 0;
                while (i < n && toks.get(i).equals(" ")) {
                    spaceW += width[i];
                    i++;
                }
                int e = i;
                int word = 0;
                while (e < n && !toks.get(e).equals(" ")) {
                    word += width[e];
                    e++;
                }
                if (e == i) { // ran into the end
                    if (rowW + spaceW > limit && hasContent) {
                        // The index is already past the spaces, so trailing spaces that would
                        // overflow are dropped rather than starting an empty row.
                        continue; // swallow trailing spaces as the wrap point
                    }
                    for (int k = s; k < i; k++) {
                        row.append(' ');
                    }
                    rowW += spaceW;
                } else if (hasContent && rowW + spaceW + word > limit) {
                    // The gap's spaces are not carried over; the next row starts with the active
                    // tags and then the word.
                    out.add(row.toString()); // wrap past the whole gap + next word
                    row.setLength(0);
                    row.append(prefix(active));
                    rowW = 0;
                    hasContent = false;
                    limit = restWidth;
                } else {
                    for (int k = s; k < i; k++) {
                        row.append(' ');
                    }
                    rowW += spaceW;
                }
            } else {
                final int s = i;
                int atom = 0;
                while (i < n && !toks.get(i).equals(" ")) {
                    atom += width[i];
                    i++;
                }
                final int e = i;
                // If the whole word would overflow but would fit on a fresh row, break
                // to a fresh row first rather than tearing it across two (the per-token
                // break below then only ever splits a word too wide for any row).
                if (hasContent && rowW + atom > limit && atom <= restWidth) {
                    out.add(row.toString());
                    row.setLength(0);
                    row.append(prefix(active));
                    rowW = 0;
                    hasContent = false;
                    limit = restWidth;
                }
                for (int k = s; k < e; k++) {
                    final String t = toks.get(k);
                    // Break before a unit with a width that would overflow; zero-width
                    // tags stay on the current row.
                    if (hasContent && width[k] > 0 && rowW + width[k] > limit) {
                        out.add(row.toString());
                        row.setLength(0);
                        row.append(prefix(active));
                        rowW = 0;
                        hasContent = false;
                        limit = restWidth;
                    }
                    row.append(t);
                    rowW += width[k];
                    if (width[k] > 0) {
                        hasContent = true;
                    }
                    if (isTag(t)) {
                        track(active, t);
                    }
                }
            }
        }
        // An empty input gives one empty row. A row holding only repeated tags is still non-empty,
        // so it is added.
        if (row.length() > 0 || out.isEmpty()) {
            out.add(row.toString());
        }
        return out;
    }

    /** Number of display rows needed. */
    public static int rows(String line, Metrics m, int firstWidth, int restWidth) {
        // This runs the full wrap, so it costs the same as wrap().
        return wrap(line, m, firstWidth, restWidth).size();
    }

    /** Split into atomic display units: a printable char, a space, or a whole <...> tag. */
    static List<String> units(String line) {
        final List<String> toks = new ArrayList<String>(line.length());
        int i = 0;
        while (i < line.length()) {
            final char c = line.charAt(i);
            if (c == '<') {
                // A "<" with no closing ">" takes the rest of the line as one tag unit.
                final int tag = line.indexOf('>', i + 1);
                final int end = tag == -1 ? line.length() : tag + 1;
                toks.add(line.substring(i, end));
                i = end;
            } else {
                toks.add(String.valueOf(c));
                i++;
            }
        }
        return toks;
    }

    static boolean isTag(String u) {
        return u.length() > 1 && u.charAt(0) == '<';
    }

    // Image/icon tags are drawn as glyphs, so they are measured like text.
    private static boolean isImage(String u) {
        return u.startsWith("<img=") || u.startsWith("<clan=");
    }

    // Entity tags render as a single glyph, so they are measured like text.
    private static boolean isEntity(String u) {
        switch (u) {
            case "<lt>": case "<gt>": case "<nbsp>": case "<shy>": case "<times>":
            case "<euro>": case "<copy>": case "<reg>":
                return true;
            default:
                return false;
        }
    }

    /**
     * "<br>" clears every group. Otherwise the first group whose opener matches replaces that
     * slot, and its closing tag clears it. equals(null) is false, so groups without a bare opener
     * match only by prefix.
     */
    private static void track(String[] active, String tag) {
        if (tag.equals("<br>")) {
            for (int g = 0; g < active.length; g++) active[g] = null;
            return;
        }
        for (int g = 0; g < GROUPS.length; g++) {
            final String[] grp = GROUPS[g];
            if (tag.startsWith(grp[0]) || tag.equals(grp[1])) {
                active[g] = tag;
                return;
            }
            if (tag.equals(grp[2])) {
                active[g] = null;
                return;
            }
        }
    }

    private static String prefix(String[] active) {
        final StringBuilder sb = new StringBuilder();
        for (final String a : active) {
            if (a != null) {
                sb.append(a);
            }
        }
        return sb.toString();
    }
}
