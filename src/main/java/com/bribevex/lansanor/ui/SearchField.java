package com.bribevex.lansanor.ui;

/**
 * A single-line search box fed with key codes through {@link #key}.
 */
public final class SearchField {
    private final long key;
    public final int maxLength;
    private String text = "";
    /**
     * A new field starts focused, so typing goes in at once.
     */
    private boolean focused = true;

    public SearchField(long key, int maxLength) {
        this.key = key;
        this.maxLength = maxLength;
    }

    public String text() { return text; }

    /** Lower-cased and trimmed, ready to compare against names. */
    public String query() { return text.trim().toLowerCase(); }

    public boolean isEmpty() { return text.trim().isEmpty(); }

    public void clear() { text = ""; }

    public boolean focused() { return focused; }

    public void setFocused(boolean v) { focused = v; }

    /**
     * Apply one key. Returns true when the text changed, so callers can rebuild
     * their list only then.
     */
    public boolean key(int k) {
        if (!focused) return false;
        // Key code 8 is backspace and removes the last character. On empty text it reports no
        // change.
        if (k == 8) {
            if (text.length() > 0) {
                text = text.substring(0, text.length() - 1);
                return true;
            }
            return false;
        }
        // Only printable ASCII from 32 to 126 is accepted, up to maxLength characters. All other
        // codes are ignored.
        if (k < 32 || k > 126 || text.length() >= maxLength) return false;
        // Only a leading space is refused; spaces after the first character are kept.
        if (k == 32 && text.isEmpty()) return false; // blank search is no search
        text += (char) k;
        return true;
    }

    /** Draws the field and returns true on the frame its clear action was used. */
    public boolean render(UiContext ctx, Rect r, String placeholder) {
        boolean hot = ctx.hover(r);
        float h = ctx.anim(key, hot || focused);

        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, Theme.RADIUS + 1, Theme.OUTLINE, 256);
        Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, Theme.RADIUS, Theme.WELL, 256);
        Gfx.innerShadow(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 50);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, Theme.RADIUS,
                Gfx.mix(Theme.WELL_EDGE, Theme.GOLD_DARK, h), 256);
        if (focused) Gfx.glow(r.x, r.y, r.w, r.h, Theme.RADIUS + 1, Theme.GOLD, 34, 3);

        Icons.magnifier(r.x + 13, r.cy() + 0.5f, 6f, focused ? Theme.GOLD : Theme.TEXT_DIM, 256);

        int tx = r.x + 24;
        int ty = Text.centerY(Text.regular, r.y, r.h);
        Rect clear = new Rect(r.right() - 20, r.y + 3, 17, r.h - 6);
        // the clear control needs its own far edge, not just the text inset
        int maxW = r.w - 24 - (text.isEmpty() ? 6 : 24);

        if (text.isEmpty()) {
            Text.draw(Text.regular, Text.fit(Text.regular, placeholder, maxW),
                    tx, ty, Theme.TEXT_DIM, -1);
            if (focused && ctx.blink()) Gfx.vline(tx, r.y + 6, r.h - 12, Theme.GOLD_LIGHT, 220);
        } else {
            String shown = text;
            // Drops characters from the front so the newest typed text stays visible, always
            // keeping at least one character.
            while (shown.length() > 1 && Text.width(Text.regular, shown) > maxW) {
                shown = shown.substring(1);
            }
            Text.draw(Text.regular, shown, tx, ty, Theme.TEXT, Theme.TEXT_SHADOW);
            if (focused && ctx.blink()) {
                // The caret follows the shown tail, not the full text.
                Gfx.vline(tx + Text.width(Text.regular, shown) + 1, r.y + 6, r.h - 12, Theme.GOLD_LIGHT, 220);
            }

            boolean clearHot = ctx.hover(clear);
            Gfx.fillCircle(clear.cx() + 0.5f, clear.cy() + 0.5f, 6.5f,
                    clearHot ? 0x3A2A14 : 0x1A201D, 256);
            Icons.cross(clear.cx() + 0.5f, clear.cy() + 0.5f, 2.6f, 1.3f,
                    clearHot ? Theme.GOLD_LIGHT : Theme.TEXT_MUTED, 256);
            if (ctx.clicked(clear)) {
                text = "";
                focused = true;
                return true;
            }
        }

        // claim the click so a press in here does not fall through to the panel
        if (ctx.takeClick(r) != null) focused = true;
        return false;
    }
}
