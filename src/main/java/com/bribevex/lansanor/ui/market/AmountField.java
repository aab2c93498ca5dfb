package com.bribevex.lansanor.ui.market;

/**
 * A click-to-focus numeric text box with quantity shorthand ({@code 1.5k},
 * {@code 2m}, {@code 7b}) and an inline caret. Digits append, backspace deletes, and
 * the value is clamped to the field's {@link #max}. {@link #render} draws the
 * well, focus ring, placeholder, caret, and error colouring, and consumes
 * the frame's click when it lands inside.
 */
final class AmountField {
    private final long key;
    private String text = "";
    /**
     * fresh is true only right after set() seeds a value. The next digit or point then replaces
     * the text instead of appending to it.
     */
    private boolean focused, fresh;
    /** Upper clamp applied on parse and on typed input. */
    long max = Integer.MAX_VALUE;

    AmountField(long key) { this.key = key; }

    /** Parsed value, clamped to {@link #max}. */
    long value() { return parse(text, max); }
    boolean focused() { return focused; }
    void setFocused(boolean v) { focused = v; }

    /** Parse quantity text with {@code k}/{@code m}/{@code b} shorthand. */
    static long parse(String t, long max) {
        if (t == null || t.isEmpty()) return 0;
        t = t.trim().toLowerCase();
        long mult = 1;
        // Whitespace-only input is empty after trim, so it has no last character to read.
        char last = t.isEmpty() ? ' ' : t.charAt(t.length() - 1);
        if (last == 'k' || last == 'm' || last == 'b') {
            mult = last == 'k' ? 1_000L : last == 'm' ? 1_000_000L : 1_000_000_000L;
            t = t.substring(0, t.length() - 1);
        }
        // A bare suffix such as "k", or a lone ".", leaves nothing numeric. These return 0 instead
        // of reaching the parser.
        if (t.isEmpty() || t.equals(".")) return 0;
        try {
            double v = Double.parseDouble(t) * mult;
            // The clamp is applied to the double before the cast, so huge inputs such as
            // "9999999b" return max.
            if (v >= max) return max;
            // The 1e-6 nudge lets a product that lands just under a whole number, such as
            // 1004.9999999999999, floor to the intended value. Negative input such as "-5" comes
            // out as 0.
            return Math.max(0, (long) Math.floor(v + 1e-6));
        } catch (NumberFormatException e) { return 0; }
    }

    /** Empty the field. */
    void clear() { text = ""; fresh = false; }

    /** Replace contents with a value clamped to {@link #max}; zero or less empties the field. */
    void set(long v) {
        text = v <= 0 ? "" : Long.toString(Math.min(max, v));
        fresh = !text.isEmpty();
    }

    /**
     * Digit, shorthand-suffix, and backspace editing while focused. Input that
     * would exceed {@link #max} is clamped to it. The first digit or point typed
     * after {@link #set} replaces the seeded value instead of editing it.
     * @return true if the value changed.
     */
    boolean key(int ch) {
        if (!focused) return false;
        char c = Character.toLowerCase((char) ch);
        // Backspace (8) is neither a digit nor a point, so after set() it edits the seeded text
        // rather than wiping it.
        if (fresh && ((c >= '0' && c <= '9') || c == '.')) text = "";
        fresh = false;
        if (ch == 8) { if (!text.isEmpty()) { text = text.substring(0, text.length() - 1); return true; } return false; }
        // Once a k/m/b suffix ends the text, only backspace is accepted. The text is also capped
        // at 12 characters.
        boolean suffixed = !text.isEmpty() && "kmb".indexOf(text.charAt(text.length() - 1)) >= 0;
        if (suffixed || text.length() >= 12) return false;
        if (c >= '0' && c <= '9') {
            // A lone leading zero is replaced, so typing "5" after "0" gives "5", not "05".
            if (text.equals("0")) text = "";
            text += c;
            // Parsing against Long.MAX_VALUE detects overshoot. Exceeding text is rewritten to
            // max, e.g. max 1000 turns "1500" into "1000".
            if (parse(text, Long.MAX_VALUE) > max) text = Long.toString(max);
            return true;
        }
        // A leading point becomes "0." so the text stays parseable.
        if (c == '.' && text.indexOf('.') < 0) { text += text.isEmpty() ? "0." : "."; return true; }
        if ((c == 'k' || c == 'm' || c == 'b') && !text.isEmpty()) {
            text += c;
            // A suffix can overshoot too: "5" then "b" under the default max becomes "2147483647".
            if (parse(text, Long.MAX_VALUE) > max) text = Long.toString(max);
            return true;
        }
        return false;
    }

    /** Draw the field and consume the frame's click when it lands inside it. */
    boolean render(com.bribevex.lansanor.ui.UiContext ctx, com.bribevex.lansanor.ui.Rect r, String placeholder, boolean warn) {
        boolean hot = ctx.hover(r);
        float k = ctx.anim(key, hot || focused);
        com.bribevex.lansanor.ui.Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 263429, 256);
        com.bribevex.lansanor.ui.Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, 592907, 256);
        com.bribevex.lansanor.ui.Gfx.innerShadow(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 50);
        int edge = warn ? 14828602 : com.bribevex.lansanor.ui.Gfx.mix(com.bribevex.lansanor.ui.Theme.WELL_EDGE, 8216871, k);
        com.bribevex.lansanor.ui.Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, edge, 256);
        if (focused) com.bribevex.lansanor.ui.Gfx.glow(r.x, r.y, r.w, r.h, 4, warn ? 14828602 : 13148746, 34, 3);
        int ty = com.bribevex.lansanor.ui.Text.centerY(com.bribevex.lansanor.ui.Text.regular, r.y, r.h), tx = r.x + 7;
        // Plain digits show grouped with commas, but shorthand like "2m" shows raw
        // while focused so it can still be edited as typed.
        boolean digits = !text.isEmpty();
        for (int i = 0; i < text.length(); i++) digits &= Character.isDigit(text.charAt(i));
        String shown = text.isEmpty() ? "" : (focused && !digits) ? text : MarketData.fmt(value());
        if (shown.isEmpty() && !focused) {
            com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.regular, com.bribevex.lansanor.ui.Text.fit(com.bribevex.lansanor.ui.Text.regular, placeholder, r.w - 12), tx, ty, 7236445, 0xFFFFFFFF);
        } else {
            while (shown.length() > 1 && com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.regular, shown) > r.w - 14) shown = shown.substring(1);
            com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.regular, shown, tx, ty, warn ? 16751242 : 15525071, 0);
            if (focused && ctx.blink()) {
                com.bribevex.lansanor.ui.Gfx.vline(tx + com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.regular, shown) + 1, r.y + 5, r.h - 10, 15915406, 220);
            }
        }
        if (focused && shown.isEmpty() && ctx.blink()) {
            com.bribevex.lansanor.ui.Gfx.vline(tx, r.y + 5, r.h - 10, 15915406, 220);
        }
        return ctx.takeClick(r) != null;
    }
}
