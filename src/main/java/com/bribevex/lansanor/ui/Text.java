package com.bribevex.lansanor.ui;

import com.bribevex.graphics.RSFont;

import java.util.ArrayList;
import java.util.List;

/**
 * Text drawing on the engine's fonts: a small, a regular, a bold and a fancy face.
 *
 * <p>{@link #escape} neutralises the engine's in-string markup so that user text
 * renders as the literal characters.
 */
public final class Text {
    public static RSFont small;
    public static RSFont regular;
    public static RSFont bold;
    public static RSFont fancy;

    private Text() {}

    /** Receive the engine's fonts. */
    public static void init(RSFont small, RSFont regular, RSFont bold, RSFont fancy) {
        Text.small = small;
        Text.regular = regular;
        Text.bold = bold;
        Text.fancy = fancy;
    }

    /** True once the fonts exist; the toolkit draws nothing before then. */
    public static boolean ready() {
        return small != null && regular != null && bold != null;
    }

    /**
     * Line advance of a face: 12 for the small face, 14 for the others. This is
     * the spacing {@link #paragraph} uses; it is not a measured glyph height.
     */
    public static int lineHeight(RSFont f) {
        // Compared by identity, so any face other than the small one gets 14.
        return f == small ? 12 : 14;
    }

    /**
     * Cap-height approximation for vertical centring, derived from
     * {@code baseCharacterHeight}. Only the centring sites use this.
     */
    public static int capHeight(RSFont f) {
        return f.baseCharacterHeight - (f == small ? 2 : 3);
    }

    /**
     * Neutralise the engine's in-string markup. {@code <} and {@code >} delimit
     * its tags and {@code @} starts a colour tag. {@code <} and {@code >} are
     * escaped to the engine's own tag forms so they read back as the literal
     * characters, and {@code @} becomes a non-breaking space so it cannot start
     * a colour tag at all.
     */
    public static String escape(String s) {
        if (s == null) return "";
        // With no markup characters the same string is returned unchanged.
        if (s.indexOf('<') < 0 && s.indexOf('>') < 0 && s.indexOf('@') < 0) return s;
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                b.append("<lt>");     // renders as '<'
            } else if (c == '>') {
                b.append("<gt>");     // renders as '>'
            } else if (c == '@') {
                b.append('\u00a0');   // a colour tag that no longer starts
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    public static int width(RSFont f, String s) {
        // Measures the escaped form, so widths match what draw() renders.
        return f.getTextWidth(escape(s));
    }

    /** Left-aligned with the top of the line at {@code y}; a shadow of -1 draws none. */
    public static void draw(RSFont f, String s, int x, int y, int color, int shadow) {
        draw(f, s, x, y, color, shadow, 256);
    }

    /** As {@link #draw} but with the engine's 0..256 text alpha. */
    public static void draw(RSFont f, String s, int x, int y, int color, int shadow, int alpha) {
        // Null, empty or fully transparent text returns before the effect values are touched.
        if (s == null || s.isEmpty() || alpha <= 0) return;
        String e = escape(s);
        f.setDefaultTextEffectValues(color, shadow, Math.min(256, alpha));
        // y is the top of the line; adding baseCharacterHeight gives the baseline the engine draws
        // from.
        f.drawBasicString(e, x, f.baseCharacterHeight + y);
        f.setDefaultTextEffectValues(0, -1, 256); // restore the stock no-tint / no-shadow / opaque values
    }

    /** Centred on {@code cx}. */
    public static void center(RSFont f, String s, int cx, int y, int color, int shadow) {
        draw(f, s, cx - width(f, s) / 2, y, color, shadow, 256);
    }

    public static void center(RSFont f, String s, int cx, int y, int color, int shadow, int alpha) {
        draw(f, s, cx - width(f, s) / 2, y, color, shadow, alpha);
    }

    /** Right-aligned to {@code rx}. */
    public static void right(RSFont f, String s, int rx, int y, int color, int shadow) {
        draw(f, s, rx - width(f, s), y, color, shadow, 256);
    }

    /**
     * The {@code y} to pass to {@link #draw} so one line of {@code f} sits
     * vertically centred by its cap height inside {@code [y, y+h)}.
     */
    public static int centerY(RSFont f, int y, int h) {
        // Centres the cap height in h, then shifts up by the part of baseCharacterHeight above the
        // cap. For example, if baseCharacterHeight were 12, cap 9 and h 24, this gives y + 7 - 3 +
        // 1 = y + 5.
        return (h - capHeight(f)) / 2 + y
                - (f.baseCharacterHeight - capHeight(f)) + 1;
    }

    /**
     * Shorten {@code s} with an ellipsis so it fits {@code maxWidth}.
     */
    public static String fit(RSFont f, String s, int maxWidth) {
        if (s == null) return "";
        if (width(f, s) <= maxWidth) return s;
        int dots = width(f, "...");
        // binary-search the longest prefix that still fits beside the ellipsis
        int lo = 0, hi = s.length();
        while (lo < hi) {
            // mid rounds up, so lo = mid always advances. lo stays a prefix length that fits.
            int mid = (lo + hi + 1) / 2;
            if (width(f, s.substring(0, mid)) + dots <= maxWidth) lo = mid;
            else hi = mid - 1;
        }
        // Trailing spaces are trimmed before the dots. When no prefix fits, lo is 0 and only "..."
        // is returned, even if that alone is wider than maxWidth.
        return s.substring(0, lo).trim() + "...";
    }

    /** Word-wrap to {@code maxWidth}; words wider than a line are ellipsised whole. */
    public static List<String> wrap(RSFont f, String s, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        // Consecutive spaces produce empty words, which are rejoined as extra spaces. Trailing
        // spaces are dropped by split.
        String[] words = s.split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            String candidate = line.length() == 0 ? w : line + " " + w;
            if (width(f, candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }
            if (line.length() > 0) out.add(line.toString());
            line.setLength(0);
            // a single word wider than the line is fitted rather than allowed to bleed
            line.append(width(f, w) <= maxWidth ? w : fit(f, w, maxWidth));
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /**
     * Draw wrapped text, truncating past {@code maxLines} with an ellipsis.
     * Returns the height consumed so callers can follow the paragraph.
     */
    public static int paragraph(RSFont f, String s, int x, int y, int maxWidth, int maxLines,
                                int color, int shadow) {
        List<String> lines = wrap(f, s, maxWidth);
        int lh = lineHeight(f);
        int n = Math.min(lines.size(), maxLines);
        for (int i = 0; i < n; i++) {
            String line = lines.get(i);
            // The last drawn line gets " ..." and is refitted when more lines were cut off.
            if (i == n - 1 && lines.size() > n) line = fit(f, line + " ...", maxWidth);
            draw(f, line, x, y + i * lh, color, shadow);
        }
        // Zero when there is no text or maxLines is not positive.
        return n * lh;
    }
}
