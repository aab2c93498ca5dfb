/*
 * Runs a three-page welcome flow built from two server messages: message 1 fills an Intro payload
 * and opens the About page, from which the player moves to a difficulty picker, and message 2
 * fills a Ready payload and opens the Ready page. Each frame, render picks a page renderer from
 * the page field and the matching payload, and every card animation is timed from pageAt, the
 * moment the current page was entered. Choices go back through send: a confirmed mode sends "mode"
 * with the mode id, the Ready footer sends "vote" or "discord", and onClose sends "later" or
 * "play" when the page was left unanswered. The answered flag ties these paths together, and a
 * ConfirmDialog stands between picking a mode card and sending it.
 */
package com.bribevex.lansanor.ui.welcome;

import com.bribevex.lansanor.ui.ConfirmDialog;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.ScrollArea;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.UiScreen;
import com.bribevex.lansanor.ui.Widgets;

/**
 * The welcome flow, filled in from server messages. Three pages: the About,
 * the difficulty picker, and the Ready page with starter rewards, starter
 * tasks and "where next" cards.
 */
public final class WelcomeScreen extends UiScreen {

    /**
     * Page ids stored in page. PAGE_NONE means no payload has arrived yet, or onReset cleared it,
     * and render then shows the loading state.
     */
    private static final int PAGE_NONE = 0;
    private static final int PAGE_ABOUT = 1;
    private static final int PAGE_MODES = 2;
    private static final int PAGE_READY = 3;

    /**
     * Widget-key bases. Each family differs above the low 32 bits, and callers add or OR in a
     * small index (button number, card index, or 0x100 and 0x400 flags) so every hovered, animated
     * or tooltipped element gets its own key.
     */
    private static final long K           = 0x160000000000L;
    private static final long K_BTN       = 0x160100000000L;
    private static final long K_MODE      = 0x160200000000L;
    private static final long K_ROW       = 0x160300000000L;
    private static final long K_STEP      = 0x160400000000L;

    /** Mode accent colours by index; later modes reuse the last one. */
    private static final int[] MODE_COLOURS =
            {0x2FBF71, 0xE9C646, 0xEC8A2C, 0xE2443A};

    // -- state --

    private int page = PAGE_NONE;

    /** Selected mode card. -1 = none. */
    private int selected = -1;

    /**
     * The last payloads received. render falls back to "Loading..." when the payload the current
     * page needs is null.
     */
    private Intro intro;
    private Ready ready;

    /**
     * pageAt drives every entrance animation and is reset on each page change. openedAt is only
     * written in onOpen.
     */
    private long pageAt;
    private long openedAt;

    /** Whether the current page was answered; onClose reports it otherwise. */
    private boolean answered;

    /**
     * The dialog and the goal scroller take keys from the K_BTN and K families. They use offsets
     * that differ from buttons 1 to 7 and from the 0x400 pillar flag.
     */
    private final ConfirmDialog confirm = new ConfirmDialog(K_BTN + 16);
    private final ScrollArea goalsScroll = new ScrollArea(K + 32);

    public WelcomeScreen() {
        // The same 22 is the target passed to LansanorUi.sendCommand in send.
        super(22);
    }

    @Override
    public void onMessage(int messageId, LansanorUiReader in) throws LansanorUiReader.MalformedException {
        // Message 1 always restarts at the About page, even if the player was already further
        // along.
        if (messageId == 1) {
            // The field is assigned only after a complete read, so a malformed message throws and
            // leaves the previous intro and selection as they were.
            intro = Intro.read(in);
            // Preselect the recommended mode.
            selected = -1;
            // A later flagged mode overwrites an earlier one, so with several recommended modes
            // the last one is preselected. With none, selected stays -1 and the picker's play
            // button starts disabled.
            for (int i = 0; i < intro.modeFlags.length; i++) {
                if ((intro.modeFlags[i] & 1) != 0) selected = i;
            }
            showPage(PAGE_ABOUT);
        } else if (messageId == 2) {
            // As with message 1, a read that throws never reaches this assignment, so the old
            // Ready payload stays.
            ready = Ready.read(in);
            showPage(PAGE_READY);
        }
    }

    /**
     * Entering a page dismisses any open confirmation and marks the page unanswered, so closing it
     * reports again. It also restarts the entrance animation and returns the goal list to the top.
     */
    private void showPage(int newPage) {
        confirm.cancel();
        page = newPage;
        answered = false;
        pageAt = System.currentTimeMillis();
        goalsScroll.reset();
        // Opens the screen only when it is not already open, so a second message swaps the page in
        // place.
        if (!LansanorUi.isOpen(this)) LansanorUi.open(this);
    }

    @Override
    public void onOpen() {
        openedAt = System.currentTimeMillis();
    }

    @Override
    public void onClose() {
        confirm.cancel();
        // Closing an unanswered page still reports: "later" for the About and
        // the difficulty picker, "play" for the Ready page.
        if (!answered) {
            if (page == PAGE_ABOUT || page == PAGE_MODES) send("later");
            else if (page == PAGE_READY) send("play");
        }
        // Set after reporting, so a second close of the same page sends nothing.
        answered = true;
    }

    @Override
    public void onReset() {
        // Drops both payloads and the selection. Until a new message calls showPage, render shows
        // the loading state.
        intro = null;
        ready = null;
        page = PAGE_NONE;
        selected = -1;
        answered = false;
        confirm.cancel();
    }

    @Override
    public boolean onKey(int keyCode) {
        // Key codes 10 and 13 are consumed only while the confirmation is open. Any other key, and
        // these two when the dialog is closed, fall through with false.
        if (confirm.isOpen() && (keyCode == 10 || keyCode == 13)) {
            confirm.confirmByKey();
            return true;
        }
        return false;
    }

    @Override
    public boolean onEscape() {
        // Escape unwinds one layer at a time: first the dialog, then the picker back to About.
        // Only after that does it return false, letting the screen close.
        if (confirm.isOpen()) {
            confirm.cancel();
            return true;
        }
        if (page == PAGE_MODES) {
            // Back to the About instead of closing.
            page = PAGE_ABOUT;
            // Restarted so the About cards replay their entrance.
            pageAt = System.currentTimeMillis();
            return true;
        }
        return false; // closing is reported in onClose
    }

    // -------------------------------------------------------------------------
    // Sizing
    // -------------------------------------------------------------------------

    @Override public int preferredWidth() { return 660; }
    @Override public int preferredHeight() { return 440; }
    @Override public int minWidth() { return 500; }
    @Override public int minHeight() { return 320; }

    /**
     * The current page id, one of PAGE_NONE to PAGE_READY.
     */
    public int page() { return page; }

    /**
     * Every outgoing command passes through here, so lastActionAt records the send time that the
     * Vote and Discord buttons compare against.
     */
    private void send(String command, int... refs) {
        long now = System.currentTimeMillis();
        lastActionAt = now;
        LansanorUi.sendCommand(22, command, refs);
    }

    /** When the last command was sent; Vote and Discord stay disabled for 800 ms after it. */
    private long lastActionAt;

    // -------------------------------------------------------------------------
    // Frame
    // -------------------------------------------------------------------------

    @Override
    public void render(UiContext ctx, Rect screen) {
        // The Ready page is titled "Welcome"; every other state, loading included, is "Getting
        // started". The subtitle is null when no page is set.
        String title = page == PAGE_READY ? "Welcome" : "Getting started";
        String subtitle = page == PAGE_ABOUT ? "step 1 of 2"
                : page == PAGE_MODES ? "step 2 of 2"
                : page == PAGE_READY ? "you're ready" : null;
        Widgets.Frame frame = Widgets.frame(ctx, screen, title, subtitle);
        // Returns at once, so nothing else is drawn or clicked in the frame the close button was
        // pressed.
        if (frame.closeClicked) {
            LansanorUi.close();
            return;
        }
        // While the dialog is open, the page widgets draw with input off. Input is switched back
        // on before confirm.render, so only the dialog reacts.
        ctx.inputEnabled = !confirm.isOpen();
        Rect content = frame.content.inset(10, 8);

        // Entrance progress is the time on the page over 260 ms, capped at 1 and eased. For
        // example, 130 ms in gives 0.5, which eases to 0.875.
        float in = ease(Math.min(1f, (ctx.now - pageAt) / 260f));

        if (page == PAGE_ABOUT && intro != null) renderAbout(ctx, content, intro, in);
        else if (page == PAGE_MODES && intro != null) renderModes(ctx, content, intro, in);
        else if (page == PAGE_READY && ready != null) renderReady(ctx, content, ready, in);
        else Widgets.emptyState(frame.content, null, "Loading...", null);

        ctx.inputEnabled = true;
        ConfirmDialog.Result result = confirm.render(ctx, screen);
        // The mode is sent only if intro exists and selected still indexes intro.modeId. The index
        // is re-read here rather than taken from the dialog.
        if (result == ConfirmDialog.Result.CONFIRMED && intro != null
                && selected >= 0 && selected < intro.modeId.length) {
            // Marked answered before closing, so onClose does not also send "later".
            answered = true;
            send("mode", intro.modeId[selected]);
            LansanorUi.close();
        }
    }

    private static float ease(float t) {
        // For example, ease(0) is 0, ease(0.5) is 0.875 and ease(1) is 1, so motion is quick at
        // first and settles slowly.
        return 1f - (1f - t) * (1f - t) * (1f - t); // out-cubic
    }

    // -------------------------------------------------------------------------
    // Shared: the hero banner both pages open with
    // -------------------------------------------------------------------------

    /** Title + tagline banner. Returns the y below it. */
    private static int hero(UiContext ctx, Rect c, String title, String tagline, int accent, float in) {
        // The banner is 52 px tall when the content area is under 300 px high, otherwise 64. The
        // title offset at 223 follows the same threshold (7 or 10 px).
        int h = c.h < 300 ? 52 : 64;
        Rect hero = new Rect(c.x, c.y, c.w, h);
        Gfx.fillRoundRect(hero.x, hero.y, hero.w, hero.h, 5, 0x040505, 256);
        Gfx.gradientRoundRect(hero.x + 1, hero.y + 1, hero.w - 2, hero.h - 2, 4,
                Gfx.blend(Theme.CARD_TOP, accent, 46), Theme.BG_BOTTOM, 250);
        // Glow and light lines along the top, a darker line at the bottom.
        float pulse = ctx.pulse();
        // The glow's alpha is 18 plus 16 times the pulse value, so it breathes with ctx.pulse().
        Gfx.glow(hero.cx() - 70, hero.y + 2, 140, 10, 5, 0xF2D98E,
                (int) (18 + pulse * 16), 6);
        Gfx.hlineFade(hero.x + 6, hero.y + 1, hero.w - 12, 0xF2D98E, 150);
        Gfx.hlineFade(hero.x + 6, hero.bottom() - 2, hero.w - 12, 0xC8A24A, 120);
        Gfx.roundRect(hero.x + 1, hero.y + 1, hero.w - 2, hero.h - 2, 4,
                Gfx.mix(0x7D6127, 0xC8A24A, 0.35f + pulse * 0.25f), 230);
        // Crossed blades flanking the name.
        int oy = hero.cy();
        Icons.swords(hero.x + 24, oy, 10, Gfx.mix(0x7D6127, 0xC8A24A, 0.6f), 230);
        Icons.swords(hero.right() - 24, oy, 10, Gfx.mix(0x7D6127, 0xC8A24A, 0.6f), 230);
        // Text width leaves 48 px on each side for the blade icons.
        int tw = hero.w - 96;
        // The title, divider, gem and tagline fade in with the page entrance value; in = 0.5 gives
        // alpha 128.
        int a = (int) (256 * in);
        int ty = hero.y + (c.h < 300 ? 7 : 10);
        Text.center(Text.bold, Text.fit(Text.bold, title, tw), hero.cx(), ty, 0xF2D98E, 0, a);
        Gfx.hlineFade(hero.cx() - 60, ty + 16, 120, 0xC8A24A, (int) (200 * in));
        Icons.gem(hero.cx(), ty + 16, 2.5f, Theme.EMERALD, a);
        // The tagline is capped at two wrapped lines. When there are more, the second line gets "
        // ..." and is refit to the width.
        int rows = 2;
        java.util.List<String> lines = Text.wrap(Text.small, tagline, tw);
        for (int i = 0; i < lines.size() && i < rows; i++) {
            String line = i == rows - 1 && lines.size() > rows
                    ? Text.fit(Text.small, lines.get(i) + " ...", tw) : lines.get(i);
            Text.center(Text.small, line, hero.cx(), ty + 21 + i * 12, 0xECE4CF, 0, a);
        }
        return hero.bottom();
    }

    // -------------------------------------------------------------------------
    // Page 1: the About
    // -------------------------------------------------------------------------

    private void renderAbout(UiContext ctx, Rect c, Intro s, float in) {
        // Cards begin 8 px below the banner.
        int y = hero(ctx, c, s.title, s.tagline, Theme.EMERALD, in) + 6 + 2;

        int footerH = 30;
        // The card area fills the space between the banner and the footer, keeping 6 px above the
        // 30 px footer.
        Rect cardsArea = new Rect(c.x, y, c.w, (c.bottom() - footerH - 6) - y);
        int n = s.pillarTitle.length;
        // Wide enough = one row; narrow = 2 columns.
        boolean oneRow = cardsArea.w >= 560 || n <= 2;
        int cols = Math.max(1, oneRow ? n : 2);
        int rows = (n + cols - 1) / cols;
        int gap = 6;
        int cw = (cardsArea.w - gap * (cols - 1)) / cols;
        int ch = (cardsArea.h - gap * (rows - 1)) / Math.max(1, rows);
        for (int i = 0; i < n; i++) {
            int col = i % cols;
            int row = i / cols;
            // Card i starts 60 ms after the card before it and eases in over 300 ms. It slides up
            // from 8 px below its place while its alpha rises from 0 to 256.
            float t = ease(clamp((ctx.now - pageAt - 60 * i) / 300f));
            Rect card = new Rect(cardsArea.x + col * (cw + gap),
                    cardsArea.y + row * (ch + gap) + Math.round((1f - t) * 8), cw, ch);
            pillar(ctx, card, s.pillarTitle[i], s.pillarText[i], s.pillarIcon[i], i,
                    (int) (256 * t), oneRow);
        }

        // Footer: "Later" as the ghost button, the advance as the primary.
        Rect footer = new Rect(c.x, c.bottom() - footerH, c.w, footerH);
        int gw = 96;
        Rect later = new Rect(footer.x, footer.y, gw, footer.h);
        // The button and its tooltip share key K_BTN + 1, so the hover and the tip match.
        if (Widgets.button(ctx, later, K_BTN + 1,
                "Later", Widgets.ButtonStyle.GHOST, true)) {
            LansanorUi.close(); // the onClose seam sends "later"
        }
        ctx.tooltip(later, K_BTN + 1, "Close - ::mode or the Lansanor Guide opens this again");

        // The primary button is up to 230 px wide, or half the footer when that is narrower.
        int nw = Math.min(230, footer.w / 2);
        Rect next = new Rect(footer.right() - nw, footer.y, nw, footer.h);
        if (Widgets.button(ctx, next, K_BTN + 2,
                "Choose your difficulty", Widgets.ButtonStyle.PRIMARY, true)) {
            // Changes page directly rather than through showPage. The entrance animation replays,
            // but answered, the dialog and the goal scroll are left untouched.
            page = PAGE_MODES;
            pageAt = ctx.now;
        }
        Icons.chevron(next.right() - 14, next.cy(), 3.5f, 0, 0x221A08, 220);
        // The breadcrumb fills the gap between the two buttons, with step 0 current.
        stepDots(later.right() + 10, next.x - 10, footer.cy(), 0);
    }

    /** One about card. Wide layout: tall card with the icon centred above the
     *  text. Narrow: icon chip on the left, title and text beside it. */
    private static void pillar(UiContext ctx, Rect r, String title, String content,
                               int icon, int i, int alpha, boolean wide) {
        boolean hot = ctx.hover(r);
        // The hover animation, keyed K | 0x400 | i, blends both the card fill and the edge colour.
        float a = ctx.anim(K | 0x400 | i, hot);
        // Every layer's alpha is scaled by the entrance alpha. For example, the shadow uses
        // 220/256 of it.
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, alpha * 220 / 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, a), Theme.BG_BOTTOM,
                alpha * 240 / 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                Gfx.mix(Theme.CARD_EDGE_LIGHT, 0x7D6127, a), alpha);
        Gfx.hlineFade(r.x + 4, r.y + 1, r.w - 8, 0xC8A24A, alpha * 90 / 256);
        int pad = 8;
        if (wide) {
            int ix = r.cx();
            float ic = r.y + 24;
            Gfx.fillCircle(ix, ic, 17, 0x090C0B, alpha * 230 / 256);
            Gfx.ring(ix, ic, 17, 1.2f, Gfx.mix(0x7D6127, 0xC8A24A, a), alpha);
            // An icon id of 0xFFFF leaves the ring empty. The narrow layout at 329 does the same.
            if (icon != 0xFFFF) Icons.drawLarge(icon, ix, (int) ic, 30, Icons.Style.NORMAL, alpha);
            int ty = r.y + 46;
            Text.center(Text.bold, Text.fit(Text.bold, title, r.w - pad * 2), r.cx(), ty,
                    0xF2D98E, 0, alpha);
            java.util.List<String> lines = Text.wrap(Text.small, content, r.w - pad * 2);
            // Text rows fit between 17 px below the title and 6 px above the card bottom. A 150 px
            // card gives (150 - 6 - 63) / 12 = 6 rows, and the last shown row gets " ..." when
            // text is cut off.
            int maxRows = Math.max(1, (r.bottom() - 6 - (ty + 17)) / 12);
            for (int i2 = 0; i2 < lines.size() && i2 < maxRows; i2++) {
                String line = i2 == maxRows - 1 && lines.size() > maxRows
                        ? Text.fit(Text.small, lines.get(i2) + " ...", r.w - pad * 2) : lines.get(i2);
                Text.center(Text.small, line, r.cx(), ty + 17 + i2 * 12, 0xA39D88, 0, alpha);
            }
            return;
        }
        // In the narrow layout the text column starts 54 px in, clear of the icon chip centred 27
        // px from the left edge.
        int tx = r.x + 54;
        int tw = r.right() - pad - tx;
        java.util.List<String> lines = Text.wrap(Text.small, content, tw);
        // For example, an 80 px card allows (80 - 29) / 12 = 4 text rows.
        int maxRows = Math.max(1, (r.h - 12 - 17) / 12);
        int shown = Math.min(lines.size(), maxRows);
        // The block is the title plus the shown rows, at least 40 px so the chip fits. It is
        // centred vertically, and the chip sits at its middle.
        int blockH = Math.max(40, 17 + shown * 12);
        int by = r.y + (r.h - blockH) / 2;
        int ix = r.x + 27;
        float ic = by + blockH / 2f;
        Gfx.fillCircle(ix, ic, 20, 0x090C0B, alpha * 230 / 256);
        Gfx.ring(ix, ic, 20, 1.2f, Gfx.mix(0x7D6127, 0xC8A24A, a), alpha);
        Gfx.ring(ix, ic, 23, 1f, 0x3E3013, alpha * 160 / 256);
        if (icon != 0xFFFF) Icons.drawLarge(icon, ix, (int) ic, 34, Icons.Style.NORMAL, alpha);
        int ty = by + (blockH - (17 + shown * 12)) / 2;
        Text.draw(Text.bold, Text.fit(Text.bold, title, tw), tx, ty, 0xF2D98E, 0, alpha);
        for (int i2 = 0; i2 < shown; i2++) {
            String line = i2 == shown - 1 && lines.size() > shown
                    ? Text.fit(Text.small, lines.get(i2) + " ...", tw) : lines.get(i2);
            Text.draw(Text.small, line, tx, ty + 17 + i2 * 12, 0xECE4CF, 0, alpha);
        }
    }

    /** The two-step breadcrumb in the footer; skipped when it does not fit. */
    private static void stepDots(int x0, int x1, int cy, int step) {
        // The width needed is each label plus 16 px for its dot, plus 24 px for the connector.
        // Labels 30 and 50 px wide need 46 + 66 + 24 = 136 px; a narrower gap draws nothing.
        final String[] names = {"About", "Difficulty"};
        int spanW = 0;
        for (int i = 0; i < names.length; i++) {
            spanW += Text.width(Text.small, names[i]) + 16;
        }
        spanW += 24;
        if (x1 - x0 < spanW) return;
        // Centres the breadcrumb between x0 and x1.
        int x = (x0 + x1 - spanW) / 2;
        for (int i = 0; i < names.length; i++) {
            boolean on = i == step;
            boolean done = i < step;
            // The current step gets a filled dot in its own colour, and earlier steps get
            // Theme.EMERALD with a filled dot. Later steps show only an empty ring.
            int col = on ? 0xF2D98E : done ? Theme.EMERALD : 0x6E6B5D;
            Gfx.fillCircle(x + 6, cy, 6, 0x090C0B, 256);
            Gfx.ring(x + 6, cy, 6, 1.2f, col, 256);
            if (on) Gfx.fillCircle(x + 6, cy, 3, col, 256);
            else if (done) Gfx.fillCircle(x + 6, cy, 3, Theme.EMERALD, 256);
            Text.draw(Text.small, names[i], x + 16,
                    Text.centerY(Text.small, cy - 7, 14), col, 0);
            x += Text.width(Text.small, names[i]) + 16;
            if (i < names.length - 1) {
                Gfx.hline(x + 4, cy, 16, 0x7D6127, 200);
                x += 24;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Page 2: mode selection
    // -------------------------------------------------------------------------

    private void renderModes(UiContext ctx, Rect c, Intro s, float in) {
        int y = c.y;
        Text.draw(Text.bold, "Choose your difficulty", c.x + 2, y, 0xF2D98E, 0);
        y += 16;
        java.util.List<String> note = Text.wrap(Text.small, s.note, c.w - 4);
        for (int i = 0; i < note.size() && i < 2; i++) {
            Text.draw(Text.small, note.get(i), c.x + 2, y + i * 12, 0xA39D88, 0);
        }
        // Advances past the note lines actually drawn (0 to 2), then adds 8 px.
        y += Math.min(2, note.size()) * 12 + 6 + 2;

        int footerH = 30;
        Rect cardsArea = new Rect(c.x, y, c.w, (c.bottom() - footerH - 6) - y);
        int n = s.modeName.length;
        // Same rule as the About page with a 520 px threshold. n is at least 1 because Intro.read
        // rejects zero modes, so cols is never 0 when wide.
        boolean wide = cardsArea.w >= 520 || n <= 2;
        int cols = wide ? n : 2;
        int rows = (n + cols - 1) / cols;
        int gap = 6;
        int cw = (cardsArea.w - gap * (cols - 1)) / cols;
        int ch = (cardsArea.h - gap * (rows - 1)) / Math.max(1, rows);
        for (int i = 0; i < n; i++) {
            int col = i % cols;
            int row = i / cols;
            // Modes stagger by 50 ms and ease in over 280 ms.
            float t = ease(clamp((ctx.now - pageAt - 50 * i) / 280f));
            Rect card = new Rect(cardsArea.x + col * (cw + gap),
                    cardsArea.y + row * (ch + gap) + Math.round((1f - t) * 8), cw, ch);
            // A click only changes selected; nothing is sent until the choice is confirmed.
            if (modeCard(ctx, card, s, i, (int) (256 * t), wide)) selected = i;
        }

        Rect footer = new Rect(c.x, c.bottom() - footerH, c.w, footerH);
        Rect back = new Rect(footer.x, footer.y, 96, footer.h);
        // Back skips showPage, like the About advance, so only pageAt changes.
        if (Widgets.button(ctx, back, K_BTN + 3,
                "Back", Widgets.ButtonStyle.GHOST, true)) {
            page = PAGE_ABOUT;
            pageAt = ctx.now;
        }

        // Selecting a card only marks it; the button asks for confirmation.
        boolean haveChoice = selected >= 0 && selected < n;
        int gw = Math.min(230, footer.w / 2);
        Rect go = new Rect(footer.right() - gw, footer.y, gw, footer.h);
        String goLabel = haveChoice ? "Play on " + s.modeName[selected] : "Pick a difficulty";
        // The button is disabled without a valid choice, so confirm.show only runs with a selected
        // index inside the mode arrays.
        if (Widgets.button(ctx, go, K_BTN + 4,
                goLabel, Widgets.ButtonStyle.PRIMARY, haveChoice)) {
            // The dialog text uses the current selection. When it returns CONFIRMED, render reads
            // selected again rather than the value passed here.
            confirm.show("Play on " + s.modeName[selected] + "?",
                    s.modeName[selected] + ": " + s.modePace[selected]
                            + ". It's permanent - you can't change it later.",
                    "Yes, " + s.modeName[selected] + " it is", false,
                    selected, ctx.now);
        }
        stepDots(back.right() + 10, go.x - 10, footer.cy(), 1);
    }

    /** One mode card. Returns true when clicked. Wide: tall card with a gem
     *  header. Narrow: compact row. */
    private boolean modeCard(UiContext ctx, Rect r, Intro s, int i, int alpha, boolean wide) {
        boolean sel = i == selected;
        // Bit 0 of the flags marks the recommended mode, the same bit onMessage preselects on.
        boolean rec = (s.modeFlags[i] & 1) != 0;
        int accent = MODE_COLOURS[Math.min(i, MODE_COLOURS.length - 1)];
        boolean hot = ctx.hover(r);
        // The animation is held on while the card is selected, so its highlight does not fade when
        // the pointer leaves.
        float a = ctx.anim(K_MODE | i, hot || sel);
        float pulse = ctx.pulse();
        if (sel) {
            Gfx.glow(r.x, r.y, r.w, r.h, 5, accent, (int) (40 + pulse * 30), 4);
        }
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 5, 0x040505, alpha * 230 / 256);
        // The accent is blended in at 60 when selected. Otherwise it is 18 plus 22 times the hover
        // animation.
        int top = Gfx.blend(Theme.CARD_TOP, accent, sel ? 60 : (int) (18 + a * 22));
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 4, top, Theme.BG_BOTTOM,
                alpha * 245 / 256);
        Gfx.fillRect(r.x + 2, r.y + 2, r.w - 4, 3, accent, (sel ? 256 : 170) * alpha / 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 4,
                sel ? accent : Gfx.mix(Theme.CARD_EDGE_LIGHT, 0x7D6127, a), alpha);

        // Pace plus two perks; rows measured first so the block centres
        // when it is short.
        int pad = 8;
        int tw = r.w - pad * 2;
        // Null or empty lines are skipped both when counting and when drawing, and each line
        // counts at most 2 wrapped rows.
        String[] info = {s.modePace[i], s.modePerk1[i], s.modePerk2[i]};
        int infoRows = 0;
        for (String line : info) {
            if (line != null && !line.isEmpty()) {
                infoRows += Math.min(2, Text.wrap(Text.small, line, tw - 10).size());
            }
        }
        // Narrow cards under 100 px tall are capped: the name and pips share one line, and the
        // tick replaces the gem.
        boolean capped = !wide && r.h < 100;
        // For example, a wide recommended card has a 16 + 45 + 14 = 75 px header. With 3 info
        // rows, blockH is 75 + 4 + 36 + 4 = 119, so a 200 px card starts drawing at r.y + 40. No
        // card starts above r.y + 9.
        int headH = wide ? (rec ? 16 : 0) + 45 + 14 : capped ? 16 : 30;
        int blockH = headH + 4 + infoRows * 12 + 4;
        int y = Math.max(r.y + 9, r.y + (r.h - blockH) / 2);

        if (wide) {
            // One ring per difficulty level behind the gem.
            float gx = r.cx();
            float gy = y + 12;
            // Mode 0 gets one ring and mode 3 or later gets four, each 3 px wider and fainter than
            // the last.
            for (int k = 0; k <= i && k < 4; k++) {
                Gfx.ring(gx, gy, 9 + k * 3, 1, accent, (180 - k * 35) * alpha / 256);
            }
            Icons.gem(gx, gy, 6, accent, alpha);
            y += 30;
            Text.center(Text.bold, Text.fit(Text.bold, s.modeName[i], tw), r.cx(), y,
                    sel ? 0xF2D98E : 0xECE4CF, 0, alpha);
            y += 15;
            if (rec) {
                int bw = Widgets.badgeWidth("Recommended", false);
                Widgets.badge(r.cx() - bw / 2, y, "Recommended", 0xC8A24A, null);
                y += 16;
            }
            // The pip row spans about 54 px, so starting 27 px left of centre centres it.
            difficultyPips(r.cx() - 27, y + 4, i, accent, alpha);
            y += 14;
        } else {
            if (sel && capped) tick(r.x + pad + 6, y + 6, accent, alpha);
            else Icons.gem(r.x + pad + 6, y + 6, 5, accent, alpha);
            String name = Text.fit(Text.bold, s.modeName[i], tw - 40);
            Text.draw(Text.bold, name, r.x + pad + 16, y,
                    sel ? 0xF2D98E : 0xECE4CF, 0, alpha);
            int nx = r.x + pad + 16 + Text.width(Text.bold, name) + 8;
            if (rec) {
                int bw = Widgets.badgeWidth("Recommended", false);
                // The badge is drawn only if it ends before the right margin. The margin is wider
                // in the capped layout to leave room for the pips.
                if (nx + bw < r.right() - (capped ? 66 : 22)) {
                    Widgets.badge(nx, y + 1, "Recommended", 0xC8A24A, null);
                }
            }
            if (capped) {
                difficultyPips(r.right() - pad - 56, y + 7, i, accent, alpha);
                y += 16;
            } else {
                y += 16;
                difficultyPips(r.x + pad + 2, y + 4, i, accent, alpha);
                y += 14;
            }
        }
        Gfx.hlineFade(r.x + pad, y + 1, r.w - pad * 2, accent, alpha * 90 / 256);
        y += 5;
        int lines = 0;
        // Rows that would cross 4 px above the card bottom are not drawn, so long text is cut off
        // instead of spilling out.
        int maxY = r.bottom() - 4;
        for (String line : info) {
            if (line == null || line.isEmpty()) continue;
            // The first non-empty line is treated as the pace. If modePace is empty, the first
            // perk gets the clock.
            boolean pace = lines++ == 0;
            java.util.List<String> wrapped = Text.wrap(Text.small, line, tw - 10);
            for (int k = 0; k < wrapped.size() && k < 2 && y + 12 <= maxY; k++, y += 12) {
                if (k == 0) {
                    // Pace gets a clock, each perk a dot.
                    if (pace) Icons.clock(r.x + pad + 3, y + 6, 3.5f, 0xA39D88, alpha);
                    else Gfx.fillCircle(r.x + pad + 3, y + 6.5f, 1.8f, accent, alpha);
                }
                Text.draw(Text.small, wrapped.get(k), r.x + pad + 10, y,
                        pace ? 0xECE4CF : 0xA39D88, 0, alpha);
            }
        }
        if (sel && !capped) tick(r.right() - 12, r.y + 13, accent, alpha);

        // The whole card is the click target.
        return ctx.clicked(r);
    }

    /** Check disc in the accent colour, marking the selected card. */
    private static void tick(float tx, float ty, int accent, int alpha) {
        Gfx.fillCircle(tx, ty, 6.5f, accent, alpha);
        Gfx.line(tx - 3, ty, tx - 1, ty + 2.5f, 1.6f, 0xFFFFFF, alpha);
        Gfx.line(tx - 1, ty + 2.5f, tx + 3.2f, ty - 2.5f, 1.6f, 0xFFFFFF, alpha);
    }

    /** One pip per difficulty level, so the ladder reads at a glance. */
    private static void difficultyPips(int x, int cy, int level, int accent, int alpha) {
        // There are always four pips, 14 px apart, and pips 0 to level are filled. Level 1 fills
        // two; level 3 or higher fills all four.
        for (int i = 0; i < 4; i++) {
            float px = x + 4 + i * 14;
            if (i <= level) {
                Gfx.fillRoundRect((int) px - 5, cy - 2, 11, 5, 2, accent, alpha);
                Gfx.hline((int) px - 4, cy - 2, 9, 0xFFFFFF, alpha * 60 / 256);
            } else {
                Gfx.fillRoundRect((int) px - 5, cy - 2, 11, 5, 2, 0x090C0B, alpha);
                Gfx.roundRect((int) px - 5, cy - 2, 11, 5, 2, Theme.CARD_EDGE_LIGHT, alpha);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Page 3: Ready
    // -------------------------------------------------------------------------

    private void renderReady(UiContext ctx, Rect c, Ready s, float in) {
        // The reward row begins 6 px below the banner.
        int y = hero(ctx, c, s.title, s.subtitle, 0xC8A24A, in) + 6;

        // The row is 50 px tall with reward slots, or 22 px when it holds only the note line.
        Rect rewardRow = new Rect(c.x, y, c.w, s.rewardItem.length > 0 ? 50 : 22);
        y = rewards(ctx, rewardRow, s) + 6;

        // Goals list on the left, "where next" on the right.
        int footerH = 30;
        Rect cards = new Rect(c.x, y, c.w, (c.bottom() - footerH - 6) - y);
        // Goals take 52% of the width. For example, 640 px gives a 332 px goals column and, after
        // the 6 px gap, a 302 px steps column.
        int goalsW = cards.w * 52 / 100;
        Rect goalsRect = new Rect(cards.x, cards.y, goalsW, cards.h);
        Rect stepsRect = new Rect(cards.x + goalsW + 6, cards.y, cards.w - goalsW - 6, cards.h);

        goals(ctx, goalsRect, s);
        steps(ctx, stepsRect, s);

        // Footer: community on the left, the game itself on the right.
        Rect footer = new Rect(c.x, c.bottom() - footerH, c.w, footerH);
        // Each community button is up to 100 px wide, shrinking to keep roughly 200 px for the
        // rest. For example, a 300 px footer gives (300 - 200) / 2 = 50 px buttons.
        int bw = Math.min(100, (footer.w - 200) / 2);
        Rect vote = new Rect(footer.x, footer.y, bw, footer.h);
        Rect discord = new Rect(vote.right() + 6, footer.y, bw, footer.h);
        // Vote and Discord are enabled only once more than 800 ms have passed since the last send,
        // so a click cannot fire either command back to back.
        if (Widgets.button(ctx, vote, K_BTN + 5, "Vote",
                Widgets.ButtonStyle.SECONDARY, ctx.now - lastActionAt > 800)) {
            send("vote");
        }
        ctx.tooltip(vote, K_BTN + 5, "Vote for the server - free rewards (::vote)");
        if (Widgets.button(ctx, discord, K_BTN + 6, "Discord",
                Widgets.ButtonStyle.SECONDARY, ctx.now - lastActionAt > 800)) {
            send("discord");
        }
        ctx.tooltip(discord, K_BTN + 6, "Join our Discord (::discord)");
        // The play button is up to 180 px wide, limited to the space right of Discord.
        int gw = Math.min(180, footer.right() - discord.right() - 6);
        Rect play = new Rect(footer.right() - gw, footer.y, gw, footer.h);
        if (Widgets.button(ctx, play, K_BTN + 7, "Start playing",
                Widgets.ButtonStyle.PRIMARY, true)) {
            LansanorUi.close(); // the onClose seam sends "play"
        }
        ctx.tooltip(play, K_BTN + 7, s.footer);
    }

    /** Starter rewards: item icons that slide in one by one. Returns the y
     *  below the row. */
    private int rewards(UiContext ctx, Rect r, Ready s) {
        int n = s.rewardItem.length;
        // With no rewards there is no panel. Only the star and the note are drawn, and only when
        // the note is non-empty.
        if (n == 0) {
            if (s.rewardsNote != null && !s.rewardsNote.isEmpty()) {
                Icons.star(r.x + 7, r.cy(), 4.5f, true, 0xC8A24A, 256);
                Text.draw(Text.small, Text.fit(Text.small, s.rewardsNote, r.w - 20), r.x + 16,
                        Text.centerY(Text.small, r.y, r.h), 0xA39D88, 0);
            }
            return r.bottom();
        }
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 220);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                Gfx.blend(Theme.CARD_TOP, 0x3E3013, 80), Theme.BG_BOTTOM, 240);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, 0x7D6127, 230);
        // "Starter reward" header on the left column.
        int labelW = 74;
        Text.draw(Text.small, "Starter", r.x + 10, r.y + 12, 0xC8A24A, 0);
        Text.draw(Text.bold, "reward", r.x + 10, r.y + 24, 0xF2D98E, 0);
        // Slots start staggered; landed rewards shimmer once.
        int slotSize = 38;
        int room = r.w - labelW - 10;
        // The gap is the leftover width per slot, kept between 2 and 8 px. A 640 px row gives room
        // 556, so 3 rewards give (556 - 114) / 3 = 147, which becomes 8.
        int gap = Math.max(2, Math.min(8, (room - slotSize * n) / Math.max(1, n)));
        int x = r.x + labelW;
        int y = r.y + (r.h - slotSize) / 2;
        for (int i = 0; i < n; i++, x += slotSize + gap) {
            // A slot that would end past 4 px before the right edge is dropped, along with all
            // slots after it.
            if (x + slotSize > r.right() - 4) break;
            // Slot i starts 120 + 70i ms after the page opens and eases in over 260 ms.
            float t = ease(clamp((ctx.now - pageAt - 120 - i * 70) / 260f));
            int alpha = (int) (256 * t);
            Gfx.fillRoundRect(x, y, slotSize, slotSize, 3, 0x090C0B, alpha);
            Gfx.roundRect(x, y, slotSize, slotSize, 3, Theme.WELL_EDGE, alpha);
            // Once a slot has nearly landed, a shine starts at 400 + 70i ms and fades from alpha
            // 70 to 0 over 500 ms.
            if (t > 0.98f) {
                float shine = clamp((ctx.now - pageAt - 400 - i * 70) / 500f);
                if (shine < 1f) Gfx.fillRoundRect(x, y, slotSize, slotSize, 3,
                        0xF2D98E, (int) ((1f - shine) * 70));
            }
            // Fitted to the slot, dropping in as it fades in.
            Icons.drawItemFit(s.rewardItem[i], x + slotSize / 2,
                    y + slotSize / 2 + Math.round((1f - t) * 6),
                    slotSize - 6, Icons.Style.NORMAL, alpha);
            String amount = s.rewardAmount[i];
            if (amount != null && !amount.isEmpty()) {
                // The amount is drawn at the slot's top-left only when it is non-empty.
                Text.draw(Text.small, amount, x + 2, y + 1, 0xFFFF00, 0, alpha);
            }
        }
        return r.bottom();
    }

    /** The starter-task checklist in a scrolling well, with the goals note
     *  under it. */
    private void goals(UiContext ctx, Rect r, Ready s) {
        int n = s.goalTitle.length;
        Text.draw(Text.bold, "Starter tasks", r.x + 2, r.y, 0xF2D98E, 0);
        // The "done" counter is shown only when there are goals.
        if (n > 0) {
            String count = s.goalsDone() + " / " + n + " done";
            Text.right(Text.small, count, r.right() - 2, r.y + 2, 0xA39D88, 0);
        }
        Rect well = new Rect(r.x, r.y + 16, r.w, r.h - 16);
        Widgets.well(well);
        // With no goals, the well shows the star and up to 4 lines of the goals note, with no
        // scroll area.
        if (n == 0) {
            Rect inner = well.inset(8);
            Icons.star(inner.cx(), inner.y + 16, 7, true, 0xC8A24A, 256);
            java.util.List<String> lines = Text.wrap(Text.small, s.goalsNote, inner.w);
            for (int i = 0; i < lines.size() && i < 4; i++) {
                Text.center(Text.small, lines.get(i), inner.cx(), inner.y + 30 + i * 12,
                        0xA39D88, 0);
            }
            return;
        }
        // Room for the note under the list.
        int noteH = 14;
        Rect view = new Rect(well.x + 4, well.y + 4, well.w - 8, well.h - 8 - noteH);
        // 30 px rows with a 3 px gap.
        int rowStep = 33;
        // The total height has no trailing gap; 5 goals give 5 * 33 - 3 = 162 px.
        int contentH = rowStep * n - 3;
        // begin returns the scroll offset, and each row drawn before end is shifted up by it.
        int offset = goalsScroll.begin(ctx, view, contentH);
        // The first unfinished goal is the one to chase.
        int next = -1;
        for (int i = 0; i < n; i++) {
            if (!s.goalDone[i]) { next = i; break; }
        }
        // Rows are narrowed by the scroll gutter only when the content is taller than the view.
        int rw = view.w - (contentH > view.h ? ScrollArea.gutter() : 0);
        for (int i = 0; i < n; i++) {
            int ry0 = i * rowStep;
            // Rows outside the visible window are skipped entirely.
            if (!goalsScroll.visible(ry0, 30)) continue;
            Rect row = new Rect(view.x, view.y + ry0 - offset, rw, 30);
            goalRow(ctx, row, s, i, i == next);
        }
        goalsScroll.end(ctx);
        // The note is drawn after end, in the 14 px kept free below the view.
        Text.draw(Text.small, Text.fit(Text.small, s.goalsNote, well.w - 10),
                well.x + 5, well.bottom() - noteH, 0xC8A24A, 0);
    }

    /** One goal row: a numbered dial for unfinished goals, a green tick for
     *  done ones, plus the hint and reward underneath. */
    private void goalRow(UiContext ctx, Rect r, Ready s, int i, boolean current) {
        boolean done = s.goalDone[i];
        boolean hot = ctx.hover(r);
        float a = ctx.anim(K_ROW | i, hot);
        float pulse = ctx.pulse();
        // The current goal is tinted and its edge pulses.
        int top = current ? Gfx.blend(Theme.CARD_TOP, 0x3E3013, 60)
                : Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, a);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, 0x040505, 220);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2, top,
                Theme.BG_BOTTOM, 235);
        // A done goal's edge wins over the current goal's pulsing edge.
        int edge = done ? Theme.EMERALD_DARK
                : current ? Gfx.mix(0x7D6127, 0xF2D98E, 0.3f + pulse * 0.4f)
                : Theme.CARD_EDGE_LIGHT;
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2, edge, 220);
        // The goal dial: emerald tick when done, the goal number in a ring
        // otherwise.
        float ccx = r.x + 14;
        float ccy = r.cy();
        if (done) {
            Gfx.fillCircle(ccx, ccy, 8, Theme.EMERALD_DARK, 256);
            Gfx.fillCircle(ccx, ccy - 0.5f, 7, Theme.EMERALD, 256);
            Gfx.line(ccx - 3.5f, ccy, ccx - 1, ccy + 2.5f, 1.8f, 0xFFFFFF, 256);
            Gfx.line(ccx - 1, ccy + 2.5f, ccx + 4, ccy - 3, 1.8f, 0xFFFFFF, 256);
        } else {
            Gfx.fillCircle(ccx, ccy, 8, 0x090C0B, 256);
            Gfx.ring(ccx, ccy, 7.5f, 1.3f,
                    current ? Gfx.mix(0xC8A24A, 0xF2D98E, pulse) : 0x6E6B5D, 256);
            Text.center(Text.small, Integer.toString(i + 1), (int) ccx,
                    Text.centerY(Text.small, r.y, r.h),
                    current ? 0xF2D98E : 0x6E6B5D, 0);
        }
        int tx = r.x + 28;
        String prog = s.goalProgress[i];
        // The progress text reserves its width plus 8 px, taken only from the title line. The hint
        // line below uses the full width.
        int progW = prog == null || prog.isEmpty() ? 0 : Text.width(Text.small, prog) + 8;
        int tw = r.right() - 6 - tx - progW;
        Text.draw(Text.small, Text.fit(Text.small, s.goalTitle[i], tw), tx, r.y + 3,
                done ? Theme.EMERALD_LIGHT : 0xECE4CF, 0);
        // Done goals show only the reward; unfinished ones show the hint and then the reward.
        String sub = done ? "Done - " + s.goalReward[i]
                : s.goalHint[i] + "  -  " + s.goalReward[i];
        Text.draw(Text.small, Text.fit(Text.small, sub, r.right() - 6 - tx), tx, r.y + 16,
                done ? 0x6E6B5D : 0xA39D88, 0);
        if (progW > 0) {
            Text.right(Text.small, prog, r.right() - 6, r.y + 3, 0xF2D98E, 0);
        }
        // The tooltip key K_ROW | 0x100 | i is kept apart from the row's animation key K_ROW | i.
        ctx.tooltip(r, K_ROW | 0x100 | i, s.goalHint[i] + " - reward: " + s.goalReward[i]);
    }

    /** The "where next" cards, stacked down the column. */
    private void steps(UiContext ctx, Rect r, Ready s) {
        Text.draw(Text.bold, "Where next", r.x + 2, r.y, 0xF2D98E, 0);
        int n = s.stepTitle.length;
        int y = r.y + 16;
        // The rows share the leftover height, capped so short lists do not
        // balloon.
        int gap = 4;
        // For example, 200 px of room for 3 steps gives (200 - 8) / 3 = 64, capped at 52. With 10
        // steps it gives (200 - 36) / 10 = 16, raised to 20, and the break below drops the cards
        // that overflow.
        int ch = n == 0 ? 0 : Math.max(20, Math.min(52, (r.bottom() - y - gap * (n - 1)) / n));
        for (int i = 0; i < n; i++) {
            Rect card = new Rect(r.x, y, r.w, ch);
            if (card.bottom() > r.bottom()) break;
            // Step i slides in from 10 px to the right, starting 200 + 60i ms after the page
            // opens.
            float t = ease(clamp((ctx.now - pageAt - 200 - i * 60) / 260f));
            step(ctx, card.offset(Math.round((1f - t) * 10), 0), s, i, (int) (256 * t));
            y += ch + gap;
        }
    }

    private static void step(UiContext ctx, Rect r, Ready s, int i, int alpha) {
        boolean hot = ctx.hover(r);
        float a = ctx.anim(K_STEP | i, hot);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, 0x040505, alpha * 220 / 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2,
                Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, a), Theme.BG_BOTTOM, alpha * 235 / 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2,
                Gfx.mix(Theme.CARD_EDGE_LIGHT, 0x7D6127, a), alpha);
        // The icon is capped at 24 px and at the card height minus 6, so a 20 px card gets a 14 px
        // icon.
        int iconSize = Math.min(24, r.h - 6);
        float icx = r.x + 4 + iconSize / 2f + 2f;
        float icy = r.cy();
        Gfx.fillCircle(icx, icy, iconSize / 2f + 1, 0x090C0B, alpha * 220 / 256);
        // A step icon of 0xFFFF leaves the dark disc empty.
        if (s.stepIcon[i] != 0xFFFF) {
            Icons.drawItemFit(s.stepIcon[i], (int) icx, (int) icy, iconSize, Icons.Style.NORMAL, alpha);
        }
        int tx = r.x + iconSize + 12;
        int tw = r.right() - 6 - tx;
        String command = s.stepCommand[i];
        // cw is 0 when there is no command, so the title gets the full text width minus 6.
        int cw = command == null || command.isEmpty() ? 0
                : Widgets.badgeWidth(command, false);
        // Rows 30 px or taller get a text block under the title.
        boolean multi = r.h >= 30;
        // Single-line rows centre the title vertically, nudged up 1 px.
        int titleY = multi ? r.y + 4 : Text.centerY(Text.small, r.y, r.h);
        Text.draw(Text.bold, Text.fit(Text.bold, s.stepTitle[i], tw - cw - 6), tx,
                multi ? r.y + 4 : titleY - 1, 0xF2D98E, 0, alpha);
        // The command badge is drawn only if at least 40 px remain for the title.
        if (cw > 0 && cw + 40 < tw) {
            Widgets.badge(r.right() - 6 - cw, r.y + 5, command, 0xC8A24A, null);
        }
        if (multi) {
            java.util.List<String> lines = Text.wrap(Text.small, s.stepText[i], tw);
            // Text rows run from r.y + 18 to 2 px above the bottom, so a 52 px card gets (52 - 2 -
            // 18) / 12 = 2 rows.
            int maxRows = Math.max(1, (r.bottom() - 2 - (r.y + 18)) / 12);
            for (int k = 0; k < lines.size() && k < maxRows; k++) {
                String line = k == maxRows - 1 && lines.size() > maxRows
                        ? Text.fit(Text.small, lines.get(k) + " ...", tw) : lines.get(k);
                Text.draw(Text.small, line, tx, r.y + 18 + k * 12, 0xA39D88, 0, alpha);
            }
        }
        // The tooltip puts the command in front of the text when there is one.
        ctx.tooltip(r, K_STEP | 0x100 | i,
                (command == null || command.isEmpty() ? "" : command + " - ") + s.stepText[i]);
    }

    private static float clamp(float v) {
        // Limits v to 0..1. Negative times before a staggered start give 0, so the card stays
        // invisible until its turn.
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    // -------------------------------------------------------------------------
    // Payloads
    // -------------------------------------------------------------------------

    /** Message 1: the About content and the difficulty modes. */
    static final class Intro {
        /**
         * The pillar arrays are parallel, indexed by pillar; the mode arrays are parallel, indexed
         * by mode card.
         */
        String title;
        String tagline;
        String[] pillarTitle;
        String[] pillarText;
        int[] pillarIcon;
        int[] modeId;
        int[] modeFlags;
        String[] modeName;
        String[] modePace;
        String[] modePerk1;
        String[] modePerk2;
        String note;

        /**
         * Fields are read in a fixed order that must match the order the message was written. Any
         * MalformedException from the reader propagates to onMessage.
         */
        static Intro read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            Intro s = new Intro();
            s.title = in.str(48);
            s.tagline = in.str(160);
            // Each count comes from count8 with its own limit, and each str call passes its own
            // length argument.
            int p = in.count8(4);
            s.pillarTitle = new String[p];
            s.pillarText = new String[p];
            s.pillarIcon = new int[p];
            for (int i = 0; i < p; i++) {
                s.pillarTitle[i] = in.str(32);
                s.pillarText[i] = in.str(160);
                // An icon of 0xFFFF is not drawn by pillar.
                s.pillarIcon[i] = in.u16();
            }
            int m = in.count8(4);
            // At least one mode is required; the layout in renderModes relies on this.
            if (m < 1) throw new LansanorUiReader.MalformedException("no modes");
            s.modeId = new int[m];
            s.modeFlags = new int[m];
            s.modeName = new String[m];
            s.modePace = new String[m];
            s.modePerk1 = new String[m];
            s.modePerk2 = new String[m];
            for (int i = 0; i < m; i++) {
                // modeId is the value the "mode" command sends, and it is separate from the card
                // index.
                s.modeId[i] = in.u8();
                s.modeName[i] = in.str(32);
                s.modePace[i] = in.str(64);
                s.modePerk1[i] = in.str(64);
                s.modePerk2[i] = in.str(64);
                // The flags are read last for each mode; bit 0 marks it recommended.
                s.modeFlags[i] = in.u8();
            }
            s.note = in.str(160);
            return s;
        }
    }

    /** Message 2: the Ready page content. */
    static final class Ready {
        /**
         * The reward, goal and step arrays are each parallel, indexed by slot, goal and step.
         */
        String title;
        String subtitle;
        int[] rewardItem;
        String[] rewardAmount;
        String rewardsNote;
        String[] goalTitle;
        String[] goalHint;
        String[] goalProgress;
        String[] goalReward;
        boolean[] goalDone;
        String goalsNote;
        String[] stepTitle;
        String[] stepCommand;
        String[] stepText;
        int[] stepIcon;
        String footer;

        /**
         * Counts the true entries, giving the "x / n done" figure in goals.
         */
        int goalsDone() {
            int done = 0;
            for (boolean d : goalDone) if (d) done++;
            return done;
        }

        /**
         * As with Intro, the read order must match the message layout, and a throw leaves
         * onMessage's current payload in place.
         */
        static Ready read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            Ready s = new Ready();
            s.title = in.str(48);
            s.subtitle = in.str(160);
            // The reward count is read with count8(10); the goal count follows at 885 with
            // count8(8).
            int r = in.count8(10);
            s.rewardItem = new int[r];
            s.rewardAmount = new String[r];
            for (int i = 0; i < r; i++) {
                s.rewardItem[i] = in.u16();
                s.rewardAmount[i] = in.str(16);
            }
            s.rewardsNote = in.str(160);
            int g = in.count8(8);
            s.goalTitle = new String[g];
            s.goalHint = new String[g];
            s.goalProgress = new String[g];
            s.goalReward = new String[g];
            s.goalDone = new boolean[g];
            for (int i = 0; i < g; i++) {
                s.goalTitle[i] = in.str(64);
                s.goalHint[i] = in.str(64);
                s.goalProgress[i] = in.str(16);
                s.goalReward[i] = in.str(64);
                // Any non-zero byte counts as done.
                s.goalDone[i] = in.u8() != 0;
            }
            s.goalsNote = in.str(160);
            int n = in.count8(4);
            s.stepTitle = new String[n];
            s.stepCommand = new String[n];
            s.stepText = new String[n];
            s.stepIcon = new int[n];
            for (int i = 0; i < n; i++) {
                s.stepTitle[i] = in.str(32);
                s.stepCommand[i] = in.str(16);
                s.stepText[i] = in.str(160);
                // A step icon of 0xFFFF leaves the icon disc empty in step.
                s.stepIcon[i] = in.u16();
            }
            s.footer = in.str(160);
            return s;
        }
    }
}
