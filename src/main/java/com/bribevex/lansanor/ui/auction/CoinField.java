/*
 * Holds the text of one coin entry box, turns typed keys into that text, parses it into a whole
 * coin count, and draws the box each frame. key accepts input only while setFocused(true) is in
 * effect, and it rewrites the text to max whenever a keystroke would pass the cap. value and parse
 * read the text, with its optional k, m or b suffix, while render reads the same text to choose
 * between raw and grouped display.
 */
package com.bribevex.lansanor.ui.auction;

import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;

/** Coin entry field: digits plus k/m/b shorthand, never above the field's cap. */
final class CoinField {
    private String text = "";
    private boolean focused;
    long max = Integer.MAX_VALUE;
    boolean coins = true;
    /**
     * Identifies this field to ctx.anim, so its hover and focus fade is tracked apart from other
     * fields.
     */
    private final long key;

    CoinField(final long key) {
        this.key = key;
    }

    long value() {
        return parse(text, max);
    }

    void set(long v) {
        // Zero or a negative value clears the box; larger values are clamped to max and stored
        // without a suffix.
        text = v <= 0 ? "" : Long.toString(Math.min(max, v));
    }

    void clear() {
        text = "";
    }

    boolean focused() {
        return focused;
    }

    void setFocused(final boolean f) {
        focused = f;
    }

    static long parse(final String s, final long max) {
        if (s == null || s.isEmpty()) {
            return 0;
        }
        String t = s.trim().toLowerCase();
        long mul = 1;
        final char last = t.isEmpty() ? ' ' : t.charAt(t.length() - 1);
        if (last == 'k' || last == 'm' || last == 'b') {
            // A trailing suffix scales the number, so 1.5k gives 1,500 and 2m gives 2,000,000.
            mul = last == 'k' ? 1_000L : last == 'm' ? 1_000_000L : 1_000_000_000L;
            t = t.substring(0, t.length() - 1);
        }
        if (t.isEmpty() || t.equals(".")) {
            return 0;
        }
        try {
            final double v = Double.parseDouble(t) * mul;
            if (v >= max) {
                return max;
            }
            // The 1e-6 nudge stops a product that binary rounding leaves a hair under a whole
            // number from flooring one coin short; negative input ends at 0, and text that Double
            // cannot parse also gives 0.
            return Math.max(0, (long) Math.floor(v + 1.0e-6));
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    boolean key(final int k) {
        if (!focused) {
            return false;
        }
        if (k == '\b') {
            if (!text.isEmpty()) {
                text = text.substring(0, text.length() - 1);
                return true;
            }
            return false;
        }
        final char c = Character.toLowerCase((char) k);
        final boolean suffixed = !text.isEmpty()
                && "kmb".indexOf(text.charAt(text.length() - 1)) >= 0;
        // Once a suffix is typed the entry is complete, and only backspace, handled above, can
        // change it; 12 characters is the length limit.
        if (suffixed || text.length() >= 12) {
            return false;
        }
        if (c >= '0' && c <= '9') {
            // A lone 0 is replaced, so typing 5 gives 5 and not 05; the text 0. is kept because it
            // is not exactly 0.
            if (text.equals("0")) {
                text = "";
            }
            text += c;
            // Checked against Long.MAX_VALUE so the true size is seen: with max 1,000, another 0
            // after 1000 would make 10000, so the text becomes 1000.
            if (parse(text, Long.MAX_VALUE) > max) {
                text = Long.toString(max);
            }
            return true;
        }
        if (c == '.' && text.indexOf('.') < 0) {
            // Only one decimal point is allowed, and a point typed first becomes 0. so the text
            // still parses.
            text += text.isEmpty() ? "0." : ".";
            return true;
        }
        if ((c == 'k' || c == 'm' || c == 'b') && !text.isEmpty()) {
            text += c;
            // A suffix can also push the value past max: with max 1,000,000, typing 5 then m would
            // give 5,000,000, so the text becomes 1000000 and the suffix is dropped.
            if (parse(text, Long.MAX_VALUE) > max) {
                text = Long.toString(max);
            }
            return true;
        }
        return false;
    }

    /** Draws the entry box; returns true if it was clicked this frame. */
    boolean render(final UiContext ctx, final Rect r, final String placeholder,
            final boolean error) {
        final boolean hot = ctx.hover(r);
        final float h = ctx.anim(key, hot || focused);
        final int edge;
        if (error) {
            edge = 0xE2443A;
        } else {
            // h is the fade from ctx.anim and mixes the edge between Theme.WELL_EDGE and a fixed
            // color; the error branch above takes precedence over it.
            edge = Gfx.mix(Theme.WELL_EDGE, 0x7D6127, h);
        }
        // Recessed well; the border shows hover, focus and error state.
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
        Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, 0x090C0B, 256);
        Gfx.innerShadow(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 50);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, edge, 256);
        if (focused) {
            Gfx.glow(r.x, r.y, r.w, r.h, 4, error ? 0xE2443A : 0xC8A24A, 34, 3);
        }
        int tx = r.x + 7;
        if (coins) {
            AuctionScreen.coin(r.x + 11, r.cy() + 0.5f, 4.5f);
            // With the coin icon shown, the text starts 20 px in instead of 7.
            tx = r.x + 20;
        }
        final int ty = Text.centerY(Text.regular, r.y, r.h);
        final boolean shown = !text.isEmpty();
        String label = text;
        // While focused, text with a suffix or decimal point is shown as typed;
        // otherwise the value is shown with digit grouping.
        boolean digits = !text.isEmpty();
        for (int i = 0; i < text.length(); i++) {
            digits &= Character.isDigit(text.charAt(i));
        }
        if (text.isEmpty()) {
            label = "";
        } else if (!focused || digits) {
            // Unfocused text, and focused text made only of digits, is shown grouped from value(),
            // so 1.5k typed and left shows as 1,500.
            label = AuctionData.fmt(value());
        }
        if (!shown && !focused) {
            Text.draw(Text.regular, Text.fit(Text.regular, placeholder, r.right() - tx - 5), tx,
                    ty, 0x6E6B5D, -1);
        } else {
            while (label.length() > 1
                    && Text.width(Text.regular, label) > r.right() - tx - 7) {
                // Drops characters from the left until the label fits, which keeps its end, where
                // the caret sits, in view.
                label = label.substring(1);
            }
            Text.draw(Text.regular, label, tx, ty, error ? 0xFF9A8A : 0xECE4CF, 0);
            if (focused && ctx.blink()) {
                Gfx.vline(tx + Text.width(Text.regular, label) + 1, r.y + 5, r.h - 10,
                        0xF2D98E, 220);
            }
        }
        if (focused && !shown && ctx.blink()) {
            // An empty focused box shows only the caret at the text start, with no placeholder.
            Gfx.vline(tx, r.y + 5, r.h - 10, 0xF2D98E, 220);
        }
        return ctx.takeClick(r) != null;
    }
}
