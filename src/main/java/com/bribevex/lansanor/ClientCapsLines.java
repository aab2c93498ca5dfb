package com.bribevex.lansanor;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a client capabilities line into command lines of at most 200 chars,
 * with a literal "more" token on every line but the last.
 */
public final class ClientCapsLines {

    public static final int MAX_LINE = 200;
    public static final String MORE = "more";
    public static final String COMMAND = "clientcaps";

    private ClientCapsLines() {
    }

    /**
     * Cram a full line's tokens into as few commands as fit, with build and
     * platform tokens first; a token too long to ever fit on an empty line is
     * dropped.
     */
    public static List<String> split(final String fullLine) {
        final List<String> priority = new ArrayList<String>();
        final List<String> ordered = new ArrayList<String>();
        // Blank input splits to [""], which lines() drops as empty.
        final String[] words = fullLine.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            final String w = words[i];
            if (i == 0 && w.equalsIgnoreCase(COMMAND)) {
                continue; // the leading token is the command itself, not a field
            }
            // Only tokens longer than the bare words "build" or "plat" count as priority tokens.
            if ((w.startsWith("build") && w.length() > "build".length())
                    || (w.startsWith("plat") && w.length() > "plat".length())) {
                priority.add(w);
            } else {
                ordered.add(w);
            }
        }
        // Priority tokens go first, and both lists keep their input order.
        ordered.addAll(0, priority);
        return lines(ordered);
    }

    /** Reference algorithm: greedy pack tokens up to {@link #MAX_LINE}; only a
     *  token that alone can't fit on an empty line is dropped. */
    public static List<String> lines(final List<String> tokens) {
        final List<List<String>> groups = new ArrayList<List<String>>();
        List<String> cur = new ArrayList<String>();
        // base = 10 + 1 + 4 = 15. It reserves " more" even on the last line, so no token can be
        // longer than 184 characters.
        final int base = COMMAND.length() + 1 + MORE.length(); // "clientcaps" + " " + "more"
        int len = base;
        for (final String token : tokens) {
            if (token == null || token.isEmpty() || token.indexOf(' ') >= 0
                    || base + 1 + token.length() > MAX_LINE) {
                continue; // empty, contains a space, or could never fit a line
            }
            // The !cur.isEmpty() guard stops an empty line from being emitted before the first
            // token.
            if (len + 1 + token.length() > MAX_LINE && !cur.isEmpty()) {
                groups.add(cur);
                cur = new ArrayList<String>();
                len = base;
            }
            cur.add(token);
            len += 1 + token.length();
        }
        // The last group is always added, so no tokens gives a single "clientcaps" line.
        groups.add(cur);

        final List<String> out = new ArrayList<String>();
        for (int i = 0; i < groups.size(); i++) {
            final StringBuilder sb = new StringBuilder(COMMAND);
            if (i < groups.size() - 1) {
                sb.append(' ').append(MORE);
            }
            for (final String token : groups.get(i)) {
                sb.append(' ').append(token);
            }
            out.add(sb.toString());
        }
        return out;
    }
}
