/*
 * Shows an onboarding checklist of commands as a window and as a small HUD tracker, both drawn
 * from snapshots the plugin sends. onMessage decodes each snapshot through State.read, replaces
 * the stored state, marks the ticked row for a brief flash, and opens or closes the window
 * according to the snapshot's flags. render lays out the reward card, an optional note, the
 * scrolling step list and a footer. Opting out goes through a confirm dialog before the optout
 * action is sent. hudRect decides whether the HUD shows and how tall it is, renderHud draws it as
 * a completion line, a collapsed strip or an expanded panel, and every outgoing action passes
 * through send, which drops repeats within 600 ms.
 */
package com.bribevex.lansanor.ui.commandquiz;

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

import java.util.List;

/** Lansanor Command Quiz - an onboarding checklist of commands. The plugin
 *  pushes a full state snapshot on every change and decides when the window
 *  opens; a small HUD tracks progress while the player types. */
public final class CommandQuizScreen extends UiScreen
{
    /**
     * Stamped in onOpen each time the window opens.
     */
    private long openedAt;
    /**
     * Time of the last action sent; send refuses another within 600 ms of it, and setting it to 0
     * lets the next send through regardless.
     */
    private long sentAt;
    /**
     * Zero means no banner; bannerShowing compares it against the clock.
     */
    private long completedAt;             // completion banner window (auto-opened)
    private long flashAt;                 // start of the row flash
    /**
     * Row index to flash, -1 for none; it is not cleared when the flash fades, because renderRow
     * only draws while the elapsed fraction is below 1.
     */
    private int flashRow = -1;
    /**
     * Local view choice only: toggled by clicks in renderHud, never sent to the plugin, and
     * cleared in onReset.
     */
    private boolean collapsed;            // the collapsed in-progress HUD
    /**
     * Latest snapshot, null before the first one or after onReset; render and the HUD methods copy
     * it into a local before use.
     */
    private State state;

    public CommandQuizScreen()
    {
        // The same 13 is the id that send passes to LansanorUi.sendCommand.
        super(13);
    }

    /** Widget id bases for this screen. */
    private static final long BASE_KEY = 0xd0000000000L;
    private static final long BUTTON_KEY_BASE = 0xd0200000000L;
    /**
     * Its key sits at offset 0x10 of the button base, apart from the footer buttons at 1 to 3.
     */
    private final ConfirmDialog confirm = new ConfirmDialog(BUTTON_KEY_BASE | 0x10L);
    private final com.bribevex.lansanor.ui.ScrollArea scroll =
            new com.bribevex.lansanor.ui.ScrollArea(BASE_KEY | 0x20L);

    /**
     * Row height in pixels; together with the 3-pixel gap used in renderList and onOpen, each row
     * takes 37 pixels of scroll content.
     */
    private static final int ROW_H = 34;
    /**
     * The flash alpha fades linearly from 110 to 0 over this span.
     */
    private static final int FLASH_MS = 1400;
    private static final int COMPLETE_BANNER_MS = 30000;       // then the HUD hides

    // ---- protocol -------------------------------------------------------

    @Override
    public void onMessage(int type, LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        // Other message types are ignored without error.
        if (type != CommandQuizProtocol.CQ_STATE) return;
        // A malformed snapshot throws out of here before state is assigned, so the previous
        // snapshot stays in place.
        State next = State.read(in);
        long now = System.currentTimeMillis();
        // Flash the step the plugin just ticked.
        boolean pop = next.ticked != CommandQuizProtocol.CQ_NONE
                && next.ticked < next.done.length;
        // ticked is a raw byte, so it must also be below the step count to index a row; with 8
        // steps, a ticked of 9 flashes nothing. The snapshot is stored before the flag handling
        // below.
        state = next;
        if (pop) { flashRow = next.ticked; flashAt = now; }

        // CQ_FLAG_OPEN takes priority: the completion timer only starts when the plugin is not
        // asking for the window.
        if (next.has(CommandQuizProtocol.CQ_FLAG_OPEN))
        {
            if (!LansanorUi.isOpen(this))
            {
                // A confirm left over from an earlier session is dismissed so the window opens
                // without it.
                confirm.cancel();
                LansanorUi.open(this);
            }
        }
        else if (next.has(CommandQuizProtocol.CQ_FLAG_COMPLETED))
        {
            completedAt = now;                        // starts the completion banner
            if (!LansanorUi.isOpen()) LansanorUi.open(this);
        }
        // An opted-out quiz doesn't stay open unless the plugin asks for it.
        if (next.has(CommandQuizProtocol.CQ_FLAG_OPTED_OUT)
                && LansanorUi.isOpen(this) && !next.has(CommandQuizProtocol.CQ_FLAG_OPEN))
        {
            // Only closes when this screen is showing and the opt-out snapshot did not also carry
            // CQ_FLAG_OPEN.
            LansanorUi.close();
        }
    }

    @Override
    public void onOpen()
    {
        openedAt = System.currentTimeMillis();
        // Scroll the list to the first unticked step.
        int next = state == null ? -1 : state.next();
        scroll.reset();
        // The offset is the step index times 37 pixels, matching renderList's layout; for index 4
        // that is 148.
        if (next > 0) scroll.revealNext(next * (ROW_H + 3), ROW_H);
    }

    @Override
    public void onClose()
    {
        // Closing dismisses any pending opt-out confirm so it never reappears on reopen; a
        // finished quiz also drops its banner timer, which hides the HUD line.
        confirm.cancel();
        // Closing a finished sheet retires the completion banner.
        if (state != null && state.has(CommandQuizProtocol.CQ_FLAG_FINISHED)) completedAt = 0;
    }

    @Override
    public void onReset()
    {
        // Drops the snapshot and all local view state, so hasState turns false and hudRect returns
        // null until the next snapshot.
        state = null;
        flashRow = -1;
        completedAt = 0;
        collapsed = false;
        confirm.cancel();
    }

    // ---- the confirm gets the keyboard ----------------------------------

    @Override
    public boolean takesKeys()
    {
        // The screen claims the keyboard only while the opt-out confirm is showing.
        return confirm.isOpen();
    }

    @Override
    public boolean onKey(int jvmKeyCode)
    {
        // With no confirm showing, every key is declined.
        if (!confirm.isOpen()) return false;
        // Enter, matched either by its key-event code or as 13, confirms the dialog; any other key
        // is declined even while the dialog is open.
        if (jvmKeyCode == java.awt.event.KeyEvent.VK_ENTER
                || jvmKeyCode == 13)
        {
            confirm.confirmByKey();                   // the destructive default
            return true;
        }
        return false;
    }

    @Override
    public boolean onEscape()
    {
        // Escape cancels the confirm first; returning false when there is none leaves Escape to
        // the caller.
        if (confirm.isOpen())
        {
            confirm.cancel();
            return true;
        }
        return false;
    }

    // ---- sizing ---------------------------------------------------------

    @Override public int preferredWidth()  { return 560; }
    @Override public int preferredHeight() { return 580; }
    @Override public int minWidth()        { return 460; }
    @Override public int minHeight()       { return 320; }

    /**
     * True from the first snapshot until onReset.
     */
    public boolean hasState() { return state != null; }

    // ---- helpers --------------------------------------------------------

    private boolean send(String action)
    {
        long now = System.currentTimeMillis();
        // Throttle: sends at 1000 ms and 1400 ms leave only the first, and the second call returns
        // false so callers can skip their follow-up.
        if (now - sentAt < 600) return false;
        sentAt = now;
        LansanorUi.sendCommand(13, action);
        return true;
    }

    // ---- window ---------------------------------------------------------

    @Override
    public void render(UiContext ctx, Rect panel)
    {
        State s = state;
        // Opted out takes precedence over finished in the subtitle; with no snapshot the frame
        // gets no subtitle.
        String subtitle = s == null ? null
                : s.has(CommandQuizProtocol.CQ_FLAG_OPTED_OUT) ? "opted out - reference"
                : s.has(CommandQuizProtocol.CQ_FLAG_FINISHED) ? "complete!"
                : s.doneCount() + " / " + s.done.length + " done";
        Widgets.Frame frame = Widgets.frame(ctx, panel, "Lansanor Command Quiz", subtitle);
        // Returns immediately so nothing more is drawn into a window that is closing.
        if (frame.closeClicked) { LansanorUi.close(); return; }

        if (s == null)
        {
            Widgets.emptyState(frame.content, null, "Loading the quiz...", null);
            return;
        }

        // While the confirm is open the widgets below get no input, so a click meant for the
        // dialog cannot also hit the list or footer; input is re-enabled just before the dialog
        // renders.
        ctx.inputEnabled = !confirm.isOpen();

        Rect c = frame.content.inset(10, 8);
        int y = c.y;

        // The card is 58 pixels tall, and the 6 leaves space before the note.
        y = renderRewardCard(ctx, new Rect(c.x, y, c.w, 58), s) + 6;

        // Plugin-supplied note under the card, at most two lines.
        List<String> note = Text.wrap(Text.small, s.note, c.w - 4);
        // The note turns reddish only while a learning-only quiz is still active.
        for (int i = 0; i < note.size() && i < 2; i++)
        {
            Text.draw(Text.small, note.get(i), c.x + 2, y + i * 12,
                    s.has(CommandQuizProtocol.CQ_FLAG_NO_REWARD) && s.active()
                            ? 0xff9a7a : 0xa39d88, 0);
        }
        // Advances by the lines actually drawn, capped at two: a three-line note still takes 24
        // pixels plus 6.
        y += Math.min(2, note.size()) * 12 + 6;

        // The row list grows; the footer hugs the bottom edge.
        int footerH = 36;
        // The list gets whatever height remains above a 36-pixel footer band; the footer starts 6
        // pixels into that band and is 30 tall, so it ends on c's bottom edge.
        Rect list = new Rect(c.x, y, c.w, c.bottom() - footerH - y);
        renderList(ctx, list, s);
        renderFooter(ctx, new Rect(c.x, c.bottom() - footerH + 6, c.w, 30), s);

        ctx.inputEnabled = true;
        ConfirmDialog.Result result = confirm.render(ctx, panel);
        // The opt-out action is sent here, not by the footer button, which only opens this dialog.
        // Zeroing sentAt keeps the throttle from swallowing the send, and then the window closes.
        if (result == ConfirmDialog.Result.CONFIRMED)
        {
            sentAt = 0;
            send(CommandQuizProtocol.CQ_ACTION_OPTOUT);
            LansanorUi.close();
        }
    }

    /** Reward card: the reward item in its disc, the value seal, the labels
     *  and a progress bar. Returns the card's bottom edge. */
    private int renderRewardCard(UiContext ctx, Rect r, State s)
    {
        // For the card's colours an opt-out counts as no reward even when the learning-only flag
        // is clear.
        boolean noReward = s.has(CommandQuizProtocol.CQ_FLAG_NO_REWARD)
                || s.has(CommandQuizProtocol.CQ_FLAG_OPTED_OUT);
        boolean paid = s.has(CommandQuizProtocol.CQ_FLAG_REWARDED);
        float pulse = ctx.pulse();
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 5, 0x040505, 256);
        int top = noReward ? 0x231c1a : Gfx.blend(Theme.CARD_TOP, 0x3e3013, 90);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 4, top, Theme.BG_BOTTOM, 245);
        // Edge colour precedence: no reward, then paid, then a gold edge pulsing with the
        // context's pulse value.
        int edge = noReward ? 0x5a3a30
                : paid ? Theme.EMERALD
                : Gfx.mix(0x7d6127, 0xf2d98e, 0.25f + 0.35f * pulse);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 4, edge, 230);
        // The glow only marks a reward that is still pending.
        if (!noReward && !paid)
            Gfx.glow(r.x, r.y, r.w, r.h, 5, 0xc8a24a, (int) (20 + 30 * pulse), 3);

        // The reward item in its disc.
        int icx = r.x + 30;
        Gfx.fillCircle(icx, r.cy(), 21, 0x090c0b, 220);
        Gfx.ring(icx, r.cy(), 21, 1.2f, noReward ? 0x5a3a30 : 0x7d6127, 230);
        // BLOOD_KEY is drawn in the locked style whenever there is no reward.
        Icons.drawItemFit(BLOOD_KEY, icx, r.cy(), 32,
                noReward ? Icons.Style.LOCKED : Icons.Style.NORMAL, 256);

        // The reward value as a seal, with the labels beside it.
        int badgeCx = icx + 44;
        Gfx.fillCircle(badgeCx, r.cy(), 17, noReward ? 0x3a3530 : 0x7d6127, 256);
        Gfx.fillCircle(badgeCx, r.cy() - 1, 15, noReward ? 0x55504a : 0xc8a24a, 256);
        Gfx.ring(badgeCx, r.cy() - 1, 15, 1.2f, noReward ? 0x3a3530 : 0xf2d98e, 200);
        Text.center(Text.bold, "25M", badgeCx,
                Text.centerY(Text.bold, r.y, r.h) - 1, noReward ? 0x6e6b5d : 0x221a08, -1);

        int tx = badgeCx + 26;
        int tw = r.right() - 12 - tx;
        // Label precedence runs paid, opted out, learning only, then the plain reward label.
        String label = paid ? "Reward paid!"
                : s.has(CommandQuizProtocol.CQ_FLAG_OPTED_OUT) ? "Opted out - no reward"
                : s.has(CommandQuizProtocol.CQ_FLAG_NO_REWARD) ? "Learning only - no reward"
                : "Reward";
        Text.draw(Text.small, label, tx, r.y + 7,
                noReward ? 0xd07a62 : paid ? Theme.EMERALD_LIGHT : 0xc8a24a, 0);
        Text.draw(Text.bold, Text.fit(Text.bold, s.reward, tw), tx, r.y + 19,
                noReward ? 0x6e6b5d : 0xf2d98e, 0);

        // Progress bar along the card's lower edge.
        Rect bar = new Rect(tx, r.bottom() - 18, tw, 12);
        int done = s.doneCount();
        int total = s.done.length;
        // total is at least 1 because State.read rejects a snapshot with no steps, so the fraction
        // is always defined; 3 of 12 gives 0.25.
        Widgets.progressBar(ctx, bar, (float) done / total, done + " / " + total + " commands");
        return r.bottom();
    }

    private void renderList(UiContext ctx, Rect r, State s)
    {
        Widgets.well(r);
        Rect view = r.inset(4);
        int gap = 3;
        // The last row has no trailing gap: 16 steps give 16 * 37 - 3 = 589 pixels.
        int contentH = s.done.length * (gap + ROW_H) - gap;
        // begin returns the current scroll offset, which is subtracted from each row's y below.
        int off = scroll.begin(ctx, view, contentH);
        boolean scrolls = contentH > view.h;
        // Rows are narrowed by the scrollbar gutter only when the content overflows the view.
        int rw = view.w - (scrolls ? com.bribevex.lansanor.ui.ScrollArea.gutter() : 0);

        // Once the quiz is finished or opted out, no row is highlighted as next.
        int next = s.active() ? s.next() : -1;
        for (int i = 0; i < s.done.length; i++)
        {
            int ry = i * (gap + ROW_H);
            // Rows outside the scrolled view are skipped entirely.
            if (!scroll.visible(ry, ROW_H)) continue;
            renderRow(ctx, new Rect(view.x, view.y + ry - off, rw, ROW_H),
                    s, i, i == next);
        }
        scroll.end(ctx);
    }

    private void renderRow(UiContext ctx, Rect r, State s, int i, boolean isNext)
    {
        boolean done = s.done[i];
        boolean hot = ctx.hover(r);
        // The row index is folded into the key so each row keeps its own hover animation.
        float h = ctx.anim(BASE_KEY | 0x100000000L | i, hot);
        float pulse = ctx.pulse();

        // Row body card; the edge carries the step's state.
        int top = isNext ? Gfx.blend(Theme.CARD_TOP, 0x3e3013, 70)
                : Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, h);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, 0x040505, 220);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2, top, Theme.BG_BOTTOM, 235);
        // A done step's emerald edge beats the next-step pulse, which beats the plain edge.
        int edge = done ? Theme.EMERALD_DARK
                : isNext ? Gfx.mix(0x7d6127, 0xf2d98e, 0.3f + 0.4f * pulse)
                : Theme.CARD_EDGE_LIGHT;
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2, edge, 220);
        if (flashRow == i)
        {
            // At 700 ms into the flash t is 0.5, giving an alpha of 55; before flashAt or after
            // 1400 ms nothing is drawn.
            float t = (ctx.now - flashAt) / (float) FLASH_MS;
            if (t >= 0 && t < 1)
                Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2,
                        Theme.EMERALD, (int) (110 * (1 - t)));
        }

        // Check medallion: an emerald disc with a stroked check when done, a
        // step number otherwise.
        float ccx = r.x + 17, ccy = r.cy();
        if (done)
        {
            Gfx.fillCircle(ccx, ccy, 9, Theme.EMERALD_DARK, 256);
            Gfx.fillCircle(ccx, ccy - 0.5f, 8, Theme.EMERALD, 256);
            Gfx.line(ccx - 4f, ccy, ccx - 1f, ccy + 3f, 2f, 0xffffff, 256);
            Gfx.line(ccx - 1f, ccy + 3f, ccx + 4.5f, ccy - 3.5f, 2f, 0xffffff, 256);
        }
        else
        {
            Gfx.fillCircle(ccx, ccy, 9, 0x090c0b, 256);
            Gfx.ring(ccx, ccy, 8.5f, 1.4f,
                    isNext ? Gfx.mix(0xc8a24a, 0xf2d98e, pulse) : 0x6e6b5d, 256);
            Text.center(Text.small, Integer.toString(i + 1), (int) ccx,
                    Text.centerY(Text.small, r.y, r.h),
                    isNext ? 0xf2d98e : 0x6e6b5d, 0);
        }

        int tx = r.x + 34;
        int tw = r.right() - 8 - tx;
        Text.draw(Text.bold, Text.fit(Text.bold, s.commands[i], tw),
                tx, r.y + 3, done ? Theme.EMERALD_LIGHT : isNext ? 0xf2d98e : 0xece4cf, 0);
        int cw = Text.width(Text.bold, s.commands[i]);
        // Badge widths are checked against the command's full unfitted width plus 70, or plus 50
        // for "done", so a long command loses its badge instead of overlapping it.
        if (isNext && cw + 70 < tw)
        {
            int bw = Widgets.badgeWidth("type this next", false);
            Widgets.badge(r.right() - 8 - bw, r.y + 4, "type this next", 0xc8a24a, null);
        }
        else if (done && cw + 50 < tw)
        {
            int bw = Widgets.badgeWidth("done", false);
            Widgets.badge(r.right() - 8 - bw, r.y + 4, "done", Theme.EMERALD, null);
        }
        Text.draw(Text.small, Text.fit(Text.small, s.descriptions[i], tw),
                tx, r.y + 19, done ? 0x6e6b5d : 0xa39d88, 0);
        // Whole-row tooltip: the description is the same text, readable even
        // when the row is too narrow for it.
        ctx.tooltip(r, BASE_KEY | 0x100000100L | i, s.descriptions[i]);
    }

    private void renderFooter(UiContext ctx, Rect r, State s)
    {
        if (s.active())
        {
            // Left: the opt-out button, which asks for confirmation first.
            int ow = Math.min(120, r.w / 4);
            // Opt-out takes at most a quarter of the footer width, capped at 120 pixels.
            Rect opt = new Rect(r.x, r.y, ow, r.h);
            // Clicking only shows the confirm; the action is sent from render once the dialog is
            // confirmed.
            if (Widgets.button(ctx, opt, BUTTON_KEY_BASE | 1, "Opt out",
                    Widgets.ButtonStyle.DANGER, true))
            {
                confirm.show("Opt out of the quiz?",
                        "You won't get " + s.reward + ", and the quiz won't pop up again."
                                + " ::quiz still shows the list.", "Opt out", true, 0, ctx.now);
            }
            ctx.tooltip(opt, BUTTON_KEY_BASE | 1,
                    "Skip the quiz for good - no reward");

            // Right: the primary button just closes the window; the HUD keeps
            // tracking.
            int sw = Math.min(190, r.w / 3);
            // Right-anchored, at most a third of the width and capped at 190; clicking just closes
            // the window and sends nothing.
            Rect start = new Rect(r.right() - sw, r.y, sw, r.h);
            if (Widgets.button(ctx, start, BUTTON_KEY_BASE | 2,
                    s.doneCount() == 0 ? "Start typing!" : "Keep going",
                    Widgets.ButtonStyle.PRIMARY, true))
            {
                LansanorUi.close();
            }
            ctx.tooltip(start, BUTTON_KEY_BASE | 2,
                    "Close this window - the tracker keeps count");

            // A short hint between the two buttons.
            int hx = opt.right() + 10;
            // The hint fills whatever gap is left between the two buttons, with 10 pixels of
            // margin on each side.
            int hw = start.x - 10 - hx;
            List<String> hint = Text.wrap(Text.small,
                    "Tip: this window can stay open - click the chat box and type.", hw);
            // Centres the hint block on the footer's midline: one line starts 6 pixels above it,
            // two lines start 12 above, with 12-pixel line spacing.
            int hy = r.cy() - Math.min(2, hint.size()) * 6;
            for (int i = 0; i < hint.size() && i < 2; i++)
                Text.center(Text.small, hint.get(i), hx + hw / 2, hy + i * 12,
                        0x6e6b5d, 0);
        }
        else
        {
            // Finished or opted out: just a close button.
            int sw = Math.min(160, r.w / 3);
            // A single close button, centred and capped at 160 pixels.
            Rect close = new Rect(r.cx() - sw / 2, r.y, sw, r.h);
            if (Widgets.button(ctx, close, BUTTON_KEY_BASE | 3, "Close",
                    Widgets.ButtonStyle.PRIMARY, true)) LansanorUi.close();
        }
    }

    // ---- HUD ------------------------------------------------------------

    /** Widget id base for the HUD tracker in the top-left of the viewport. */
    private static final long HUD_KEY_BASE = 0xd0300000000L;

    private boolean bannerShowing(long now)
    {
        // Zero means no banner; otherwise the banner lasts 30 seconds from the completion
        // snapshot.
        return completedAt != 0 && now - completedAt < COMPLETE_BANNER_MS;
    }

    @Override
    public Rect hudRect(Rect viewport)
    {
        State s = state;
        // A null rect keeps the HUD hidden.
        if (s == null || viewport == null) return null;
        long now = System.currentTimeMillis();
        // A finished or opted-out quiz shows a HUD only while the completion banner runs.
        if (!s.active() && !bannerShowing(now)) return null;

        // Narrow viewports get a smaller band.
        boolean compact = viewport.w < 600;
        int w = compact ? 196 : 222;
        int x = viewport.x + (compact ? 6 : 8);
        int y = viewport.y + (compact ? 22 : 24);
        // The collapsed strip and the completion line are 24 pixels tall, and the expanded panel
        // is 100.
        int h = collapsed || !s.active() ? 24 : 100;
        // Clamped to the space below y, minus 6, but never under 24: a compact 80-pixel-tall
        // viewport gives min(100, 80 - 22 - 6) = 52.
        return new Rect(x, y, w, Math.min(h, Math.max(24, viewport.h - (y - viewport.y) - 6)));
    }

    @Override
    public void renderHud(UiContext ctx, Rect r)
    {
        State s = state;
        if (s == null) return;
        // Drop shadow, then the panel.
        for (int i = 1; i <= 5; i++)
        {
            // The shadow rings fade quadratically: i = 1 gives an alpha of about 62, and i = 5
            // about 2.
            float f = 1f - i / 6f;
            Gfx.roundRect(r.x - i, r.y - i + 2, r.w + 2 * i, r.h + 2 * i, i + 3,
                    0x000000, (int) (90 * f * f));
        }
        Gfx.gradientRoundRect(r.x, r.y, r.w, r.h, 4, Theme.BG_TOP, Theme.BG_BOTTOM, 236);
        int done = s.doneCount();
        int total = s.done.length;

        // An inactive quiz reaches here only while the banner runs, because hudRect returns null
        // otherwise.
        if (!s.active())
        {
            // After completion: one clickable line to reopen the window.
            boolean hot = ctx.hover(r);
            float h = ctx.anim(HUD_KEY_BASE | 1, hot);
            Gfx.roundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
            Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                    Gfx.mix(Theme.EMERALD_DARK, Theme.EMERALD_LIGHT, 0.3f + 0.5f * h), 256);
            Icons.star(r.x + 13, r.cy(), 5f, true, 0xf2d98e, 256);
            Text.draw(Text.small, Text.fit(Text.small, "Command Quiz complete! Click to see",
                    r.w - 30), r.x + 23, Text.centerY(Text.small, r.y, r.h), 0xf2d98e, 0);
            // completedAt is cleared only when send went through, so a throttled click leaves the
            // banner up; opening the window waits for the plugin's next snapshot.
            if (ctx.clicked(r) && send(CommandQuizProtocol.CQ_ACTION_OPEN))
                completedAt = 0;
            return;
        }

        // -1 when every step is ticked but the finished flag has not arrived yet.
        int next = s.next();
        if (collapsed)
        {
            boolean hot = ctx.hover(r);
            float h = ctx.anim(HUD_KEY_BASE | 2, hot);
            Gfx.roundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
            Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                    Gfx.mix(0x7d6127, 0xc8a24a, h), 256);
            Gfx.pushClip(r.x, r.y, r.w, r.h);
            Icons.chevron(r.x + 12, r.cy(), 3.5f, 1, Gfx.mix(0xc8a24a, 0xf2d98e, h), 256);
            // The count sits at the right; the current step gets the width
            // left between the chevron and the count.
            String count = done + "/" + total;
            int cw = Text.width(Text.small, count);
            Text.draw(Text.small, count, r.right() - 8 - cw, Text.centerY(Text.small, r.y, r.h), 0xa39d88, 0);
            // Falls back to "done" when no unticked step remains.
            String curStep = "Quiz: " + (next < 0 ? "done" : s.commands[next]);
            // The step text gets the width between the chevron at x + 22 and 14 pixels short of
            // the count.
            Text.draw(Text.small, Text.fit(Text.small, curStep, r.right() - 14 - cw - (r.x + 22)), r.x + 22,
                    Text.centerY(Text.small, r.y, r.h), 0xf2d98e, 0);
            // Mini progress along the bottom edge.
            int pw = Math.round((r.w - 8) * ((float) done / total));
            // The bar width is rounded from the done fraction: on a 196-pixel strip, 3 of 8 gives
            // round(188 * 0.375) = 71.
            Gfx.hline(r.x + 4, r.bottom() - 3, r.w - 8, 0x090c0b, 256);
            Gfx.hline(r.x + 4, r.bottom() - 3, pw, Theme.EMERALD, 256);
            Gfx.popClip();
            ctx.tooltip(r, HUD_KEY_BASE | 2, "Show the Command Quiz tracker");
            // Expanding is local only and takes effect on the next hudRect call, which reads
            // collapsed.
            if (ctx.clicked(r)) collapsed = false;
            return;
        }

        // The expanded widget: heading with a collapse button, progress bar,
        // the next step and a button to open the window.
        Widgets.border(r);
        Gfx.pushClip(r.x, r.y, r.w, r.h);
        int x = r.x + 11, cw = r.w - 22, y = r.y + 10;
        Rect collapse = new Rect(r.right() - 11 - 14, y, 14, 14);
        Text.draw(Text.small, Text.fit(Text.small, "Lansanor Command Quiz", collapse.x - 4 - x),
                x, Text.centerY(Text.small, y, 14), 0xc8a24a, 0);
        // Collapsing is purely local; the HUD shrinks to the 24-pixel strip.
        if (chevronButton(ctx, collapse, HUD_KEY_BASE | 3)) collapsed = true;
        ctx.tooltip(collapse, HUD_KEY_BASE | 3, "Collapse the quiz tracker");

        y += 17;
        Widgets.progressBar(ctx, new Rect(x, y, cw, 12), (float) done / total,
                done + " / " + total);
        y += 16;
        // The next-step lines are skipped when no unticked step remains.
        if (next >= 0)
        {
            String nx = "Next: " + s.commands[next];
            Text.draw(Text.bold, Text.fit(Text.bold, nx, cw), x, y, 0xf2d98e, 0);
            y += 15;
            Text.draw(Text.small, Text.fit(Text.small, s.descriptions[next], cw),
                    x, y, 0xa39d88, 0);
        }
        Gfx.popClip();

        Rect show = new Rect(x, r.bottom() - 9 - 16, cw, 16);
        // Only requests opening; onMessage opens the window when a snapshot carrying CQ_FLAG_OPEN
        // arrives.
        if (Widgets.button(ctx, show, HUD_KEY_BASE | 4, "Show all commands",
                Widgets.ButtonStyle.GHOST, true)) send(CommandQuizProtocol.CQ_ACTION_OPEN);
        ctx.tooltip(show, HUD_KEY_BASE | 4, "Open the Lansanor Command Quiz window");
    }

    /** Flat chevron corner button. True on click. */
    private static boolean chevronButton(UiContext ctx, Rect r, long key)
    {
        boolean hot = ctx.hover(r);
        float h = ctx.anim(key, hot);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, 0x040505, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2,
                Gfx.mix(0x26302a, 0x34443a, h), 0x141a17, 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2,
                Gfx.mix(0x7d6127, 0xc8a24a, h), 256);
        Icons.chevron(r.cx() + 0.5f, r.cy() + 0.5f, 3f, 3, Gfx.mix(0xc8a24a, 0xf2d98e, h), 256);
        // Reports a click on the whole square; drawing happens regardless of the result.
        return ctx.clicked(r);
    }

    /** Item shown on the reward card. */
    private static final int BLOOD_KEY = 30005;

    // ---- state ----------------------------------------------------------

    static final class State
    {
        /**
         * Bitmask of the CQ_FLAG_* values, tested through has.
         */
        int flags;
        String[] commands;
        String[] descriptions;
        boolean[] done;
        int ticked;                       // flash target, CQ_NONE if none
        String reward;
        String note;

        boolean has(int flag) { return (flags & flag) != 0; }
        /**
         * Active means neither finished nor opted out; it decides the footer buttons, the HUD form
         * and the next-row highlight.
         */
        boolean active() { return !has(CommandQuizProtocol.CQ_FLAG_FINISHED)
                && !has(CommandQuizProtocol.CQ_FLAG_OPTED_OUT); }
        int doneCount()
        {
            int n = 0;
            for (boolean b : done) if (b) n++;
            return n;
        }
        int next()
        {
            // Index of the first unticked step, or -1 when all are ticked.
            for (int i = 0; i < done.length; i++) if (!done[i]) return i;
            return -1;
        }

        /**
         * Reads fields in wire order: flags, ticked, step count, then a command, description and
         * done byte per step, then the reward and the note.
         */
        static State read(LansanorUiReader in) throws LansanorUiReader.MalformedException
        {
            State s = new State();
            s.flags = in.u8();
            s.ticked = in.u8();
            // The step count is read with CQ_MAX_STEPS as its bound.
            int n = in.count8(CommandQuizProtocol.CQ_MAX_STEPS);
            // Rejecting zero steps keeps done non-empty, which the progress fractions and row
            // layout rely on.
            if (n < 1) throw new LansanorUiReader.MalformedException("no steps");
            s.commands = new String[n];
            s.descriptions = new String[n];
            s.done = new boolean[n];
            for (int i = 0; i < n; i++)
            {
                s.commands[i] = in.str(CommandQuizProtocol.CQ_COMMAND_MAX);
                s.descriptions[i] = in.str(CommandQuizProtocol.CQ_DESCRIPTION_MAX);
                // Any non-zero byte counts as done.
                s.done[i] = in.u8() != 0;
            }
            s.reward = in.str(CommandQuizProtocol.CQ_REWARD_MAX);
            s.note = in.str(CommandQuizProtocol.CQ_NOTE_MAX);
            return s;
        }
    }
}
