/*
 * Drives the mystery box panel from server messages. Opcode 1 loads a box, 2 starts or refreshes a
 * reel spin, 3 attaches a result to the current spin, and 4 shows quick-open results in a popup.
 * Each frame, render advances the reel and sends a single "complete" command when it lands. It
 * then draws the frame and two tabs, followed by either the odds list, the reel, or the choose
 * view with its spin and quick-open cards. Spin and quick requests share the busyUntil guard,
 * which blocks new requests for 2500 ms. Opcodes 1, 2 and 4 clear it, and so do onClose and
 * requestSpin's callers' replies.
 */
package com.bribevex.lansanor.ui.mysterybox;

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

import java.util.ArrayList;
import java.util.List;

/** The mystery box panel: animated opening, quick open, and the odds preview. */
public final class MysteryBoxScreen extends UiScreen {
    private static final long K = 0x30000000000L;
    /**
     * Id bases for ctx.anim, ctx.tooltip and Widgets.button. Each base has its low 32 bits clear
     * and is OR-ed with a small index, so K_PRIZE | 2 for the third prize cell can never equal an
     * id from another group.
     */
    private static final long K_BTN = 0x30100000000L;
    private static final long K_PRIZE = 0x30400000000L;
    private static final long K_ROW = 0x30500000000L;
    private static final long K_TAB = 0x30200000000L;

    /**
     * Null until opcode 1 arrives and again after onReset; the choose and rewards views draw a
     * placeholder while it is null.
     */
    private MysteryBoxData.Box box;
    private final ReelView reel = new ReelView();
    private final QuickResultsPopup quick = new QuickResultsPopup();
    private boolean rewardsTab;
    /**
     * The last count the server reported. It is set from box.held on load, then overwritten by
     * every spin, matching result and quick-open message.
     */
    private int boxesLeft;
    private final ScrollArea rewardsScroll = new ScrollArea(0x30A00000000L);
    /**
     * Millisecond timestamp before which spin and quick requests are refused; 0 means no request
     * is pending.
     */
    private long busyUntil;

    public MysteryBoxScreen() {
        super(3);
    }

    @Override
    public void onMessage(int opcode, LansanorUiReader in) throws LansanorUiReader.MalformedException {
        // A newly loaded box resets every piece of view state, so no spin, popup, tab or scroll
        // position from an earlier box survives.
        if (opcode == 1) {
            box = MysteryBoxData.Box.read(in);
            boxesLeft = box.held;
            reel.clear();
            quick.close();
            rewardsTab = false;
            rewardsScroll.reset();
            busyUntil = 0;
            LansanorUi.open(this);

        } else if (opcode == 2) {
            MysteryBoxData.Spin spin = MysteryBoxData.Spin.read(in);
            // A retransmit of the same spin must not reset the animation mid-spin.
            if (reel.spin == null || !reel.spin.sameSpin(spin.key)) {
                reel.begin(spin);
            }
            // On a retransmit only the animation is kept; the count, popup, tab and busy guard are
            // still updated.
            boxesLeft = spin.boxesLeft;
            quick.close();
            rewardsTab = false;
            // The server has answered, so the request guard is lifted before its 2500 ms run out.
            busyUntil = 0;
            LansanorUi.open(this);

        } else if (opcode == 3) {
            MysteryBoxData.Result result = MysteryBoxData.Result.read(in);
            // A result for any spin other than the current one is dropped.
            if (reel.spin != null && reel.spin.sameSpin(result.key)) {
                reel.status = result.status;
                boxesLeft = result.boxesLeft;
            }

        } else if (opcode == 4) {
            MysteryBoxData.Quick result = MysteryBoxData.Quick.read(in);
            // The popup is stamped with the wall clock rather than ctx.now, because messages are
            // handled outside render.
            quick.show(result, System.currentTimeMillis());
            boxesLeft = result.boxesLeft;
            busyUntil = 0;
            // Unlike opcodes 1 and 2, open is called only when the screen is not already open.
            if (!LansanorUi.isOpen(this)) {
                LansanorUi.open(this);
            }
        }
    }

    @Override
    public void onClose() {
        // A RuntimeException while telling the server the panel closed is swallowed, so the local
        // cleanup below always runs.
        try {
            LansanorUi.sendCommand(3, "close");
        } catch (RuntimeException ignored) {
        }
        reel.clear();
        quick.close();
        busyUntil = 0;
    }

    @Override
    public void onReset() {
        // Unlike onClose, a reset also forgets the box and the count, so the next open shows the
        // loading state until opcode 1 arrives.
        box = null;
        reel.clear();
        quick.close();
        boxesLeft = 0;
    }

    @Override
    public boolean onKey(int key) {
        // While the popup is up, only key 10 or 13 acts, by closing it. Otherwise key 32 skips a
        // running spin, but only on the Open tab. Every key is reported as handled.
        if (quick.isOpen()) {
            if (key == 10 || key == 13) {
                quick.close();
            }
        } else if (key == 32 && reel.spinning() && !rewardsTab) {
            reel.skip();
        }
        return true;
    }

    @Override
    public boolean onEscape() {
        // Escape undoes one layer at a time: popup, then a running spin, then the rewards tab. It
        // returns false only when there was nothing left to undo.
        if (quick.isOpen()) {
            quick.close();
            return true;
        }
        if (reel.spinning()) {
            reel.skip();
            // Leaving the rewards tab makes the skipped spin's landing visible.
            rewardsTab = false;
            return true;
        }
        if (rewardsTab) {
            rewardsTab = false;
            return true;
        }
        return false;
    }

    private boolean busy(long now) {
        return now < busyUntil;
    }

    /**
     * Example: a click at now = 10000 sets the guard to 12500, and any further click before then
     * returns here without sending, unless a reply clears the guard first.
     */
    private void requestSpin(int slot, int boxId, long now) {
        if (busy(now)) {
            return;
        }
        busyUntil = now + 2500;
        LansanorUi.sendCommand(3, "spin", slot, boxId);
    }

    private void requestQuick(int slot, int boxId, int count, boolean all, long now) {
        // A count below 1, such as "All 0", sends nothing. The requested count and all-flag are
        // kept on the popup for its MORE action, but at most 100 boxes are asked for per command.
        if (busy(now) || count < 1) {
            return;
        }
        busyUntil = now + 2500;
        quick.againCount = count;
        quick.againAll = all;
        LansanorUi.sendCommand(3, "quick", slot, boxId, Math.min(count, 100));
    }

    @Override
    public int preferredWidth() {
        return 640;
    }

    @Override
    public int preferredHeight() {
        return 420;
    }

    @Override
    public void render(UiContext ctx, Rect panel) {
        long now = ctx.now;

        // Animation first: its state machine must advance every frame, even when
        // the tab is not visible, so a finished spin is reported exactly once.
        if (reel.update(now) && !reel.completeSent) {
            reel.completeSent = true;
            LansanorUi.sendCommand(3, "complete", reel.spin.key[0], reel.spin.key[1],
                    reel.spin.key[2], reel.spin.key[3]);
        }

        // The title falls back from the loaded box to the spin's box name, and then to a fixed
        // label.
        String title = box != null ? box.name : reel.spin != null ? reel.spin.boxName : "Mystery Box";
        String sub = boxesLeft == 1 ? "1 in your inventory" : boxesLeft + " in your inventory";
        Widgets.Frame f = Widgets.frame(ctx, panel, title, sub);
        if (f.closeClicked) {
            LansanorUi.close();
            return;
        }

        // While the popup is open the tabs and cards below it ignore input. Input is re-enabled
        // before the popup is drawn so the popup itself still receives clicks.
        ctx.inputEnabled = !quick.isOpen();

        Rect body = f.content.inset(10, 6);
        Rect tabs = body.top(22);
        renderTabs(ctx, tabs);

        Rect content = body.below(22, 8);
        if (rewardsTab) {
            renderRewards(ctx, content);
        } else if (reel.spin != null) {
            // The reel draws itself and returns at most one action per frame. The busy flag lets
            // it disable its own again button.
            ReelView.Action action = reel.render(ctx, content, box, boxesLeft, busy(now));
            if (action == ReelView.Action.SKIP) {
                reel.skip();
            } else if (action == ReelView.Action.AGAIN) {
                // Spinning again reuses the current spin's slot and box id, and passes through the
                // same busy guard as the first spin.
                requestSpin(reel.spin.slot, reel.spin.boxId, now);
            } else if (action == ReelView.Action.BACK) {
                reel.clear();
            }
        } else {
            renderChoose(ctx, content);
        }

        ctx.inputEnabled = true;

        // Drawn last and over the whole panel, so it sits above both tabs and content.
        QuickResultsPopup.Action action = quick.render(ctx, panel, busy(now));
        if (action == QuickResultsPopup.Action.DONE) {
            quick.close();
        } else if (action == QuickResultsPopup.Action.MORE && quick.quick != null) {
            requestQuick(quick.quick.slot, quick.quick.boxId, quick.moreCount(), quick.againAll, now);
        }
    }

    private void renderTabs(UiContext ctx, Rect r) {
        String[] labels = {
                reel.spin != null ? "Open" : "Open box",
                "Possible rewards" + (box != null ? " (" + box.entryCount + ")" : "")
        };
        int x = r.x;
        for (int tabIndex = 0; tabIndex < 2; tabIndex++) {
            // Tab 1 is selected exactly when rewardsTab is true, and tab 0 exactly when it is
            // false.
            boolean on = (tabIndex == 1) == rewardsTab;
            int w = Text.width(Text.regular, labels[tabIndex]) + 22;
            Rect tab = new Rect(x, r.y, w, r.h);
            boolean hover = ctx.hover(tab);
            float hoverAmt = ctx.anim(K_TAB | tabIndex, hover);
            // XOR-ing a constant into the tab id gives the selection animation its own key,
            // separate from the hover animation of the same tab.
            float selAmt = ctx.anim((K_TAB | tabIndex) ^ 0x5eL, on, 160);
            if (selAmt > 0) {
                Gfx.gradientV(tab.x, tab.y, tab.w, tab.h, Theme.BG_TOP, Theme.CARD_SELECTED, (int) (200 * selAmt));
                // Underline marks the selected tab.
                Gfx.fillRect(tab.x + 4, tab.bottom() - 2, tab.w - 8, 2, Theme.EMERALD, (int) (0x100 * selAmt));
                Gfx.fillRect(tab.x + 8, tab.bottom() - 3, tab.w - 16, 1, Theme.EMERALD_LIGHT,
                        (int) (90 * selAmt * (0.6f + 0.4f * ctx.pulse())));
            } else if (hoverAmt > 0) {
                Gfx.fillRoundRect(tab.x, tab.y, tab.w, tab.h - 1, 3, Theme.CARD_HOVER, (int) (150 * hoverAmt));
            }
            int colour = on ? 0xf2d98e : Gfx.mix(0xa39d88, 0xece4cf, hoverAmt);
            Text.center(Text.regular, labels[tabIndex], tab.cx(), Text.centerY(Text.regular, tab.y, tab.h), colour, 0);
            if (ctx.clicked(tab)) {
                rewardsTab = (tabIndex == 1);
            }
            // After the loop, x marks the end of the last tab plus its 4px gap; the badge check
            // below depends on it.
            x += w + 4;
        }

        // A hairline under the tab row, with a fading line below it.
        Gfx.hline(r.x, r.bottom(), r.w, 0x040505, 200);
        Gfx.hlineFade(r.x, r.bottom() + 1, r.w, 0x3e3013, 0x100);

        String honest = "Server-rolled - real odds";
        int pillW = Widgets.badgeWidth(honest, false);
        // The odds badge is drawn only when it leaves at least 8px clear of the last tab;
        // otherwise it and its tooltip are skipped.
        if (r.right() - pillW > x + 8) {
            Widgets.badge(r.right() - pillW, r.y + 4, honest, Theme.EMERALD, null);
            ctx.tooltip(new Rect(r.right() - pillW, r.y + 4, pillW, 14), K_TAB | 9,
                    "Rewards are rolled by the server when a box opens. Luck does not change box odds.");
        }
    }

    // ---- The before-the-spin view ----

    private void renderChoose(UiContext ctx, Rect r) {
        if (box == null) {
            Widgets.emptyState(r, null, "Loading...", "One moment.");
            return;
        }
        long now = ctx.now;

        // Adapt to the window instead of overflowing it: below 250px high or
        // 520px wide the hero shrinks to a compact strip and the prize wall gets
        // whatever room is left.
        boolean tight = r.h < 250 || r.w < 520;
        int iconZone = tight ? 60 : 76;
        // Example: when tight, iconZone 60 gives a radius of 30, placing the medallion centre at
        // r.x + 40, r.y + 38.
        int medR = iconZone / 2;
        float medX = r.x + medR + 10;
        float medY = r.y + medR + 8;

        // The medallion holds the real box art.
        Fx.softGlow(medX, medY, medR * 2.2f, 0xc8a24a, 40);
        BoxUi.medallion(medX, medY, medR, 0xc8a24a, 0.10f);
        Icons.drawLarge(box.boxId, Math.round(medX), Math.round(medY),
                tight ? 46 : 58, Icons.Style.NORMAL, 0x100);

        // The text column starts 18px past the medallion's right edge, so the name, count and odds
        // bar never overlap the art.
        int hx = Math.round(medR + medX + 18);
        int hy = r.y + (tight ? 4 : 8);
        Text.draw(Text.bold, Text.fit(Text.bold, box.name, r.right() - hx), hx, hy, 0xf2d98e, 0);

        String held = boxesLeft == 0 ? "You have none left" : "You have " + MysteryBoxData.commas(boxesLeft);
        Text.width(Text.small, held);
        Text.draw(Text.small, held, hx + Text.width(Text.bold, box.name) + 10, hy + 2,
                boxesLeft == 0 ? 0xec8a2c : Theme.EMERALD_LIGHT, 0);

        BoxUi.label("REWARD ODDS PER BOX", hx, hy + 18);
        int barH = BoxUi.oddsBar(new Rect(hx, hy + 31, r.right() - hx, 10), box.tiers, true);

        // The separator goes below whichever ends lower, the medallion (with an 8px margin) or the
        // odds bar, whose height oddsBar returns.
        int afterHero = Math.max((int) (medR + medY + 8), hy + 31 + barH) + (tight ? 3 : 6);
        Widgets.separator(r.x + 20, afterHero, r.w - 40);
        int y = afterHero + (tight ? 5 : 8);

        // The two actions live at the bottom; the prize wall fills everything
        // between, however tall the window is.
        int actionH = tight ? 72 : 100;
        // The action cards are anchored 14px above the bottom, which leaves room for the footer
        // line drawn at bottom - 11.
        Rect actions = new Rect(r.x, r.bottom() - 14 - actionH, r.w, actionH);

        int prizeH = actions.y - 8 - y;
        // The prize wall is dropped entirely when under 44px remain, rather than drawn cramped.
        if (prizeH >= 44) {
            renderPrizes(ctx, new Rect(r.x, y, r.w, prizeH), tight);
        }

        // The right card takes the remainder, so odd widths still fill exactly. For example,
        // actions.w 501 gives cw 245 and a right card of 246.
        int cw = (actions.w - 10) / 2;
        renderSpinCard(ctx, new Rect(actions.x, actions.y, cw, actions.h), now, tight);
        renderQuickCard(ctx, new Rect(actions.x + cw + 10, actions.y, actions.w - cw - 10, actions.h), now, tight);

        Text.center(Text.small, "Every reward is rolled on the server the moment a box opens.",
                r.cx(), r.bottom() - 11, 0x6e6b5d, -1);
    }

    /** The box's top prizes, each with its exact odds on hover. */
    private void renderPrizes(UiContext ctx, Rect r, boolean tight) {
        BoxUi.label("TOP PRIZES", r.x + 2, r.y);
        Text.right(Text.small, "hover for the exact odds", r.right() - 2, r.y, 0x6e6b5d, -1);

        // The row grows with the zone instead of clamping small and wasting it.
        int slot = Math.max(26, Math.min(tight ? 36 : 44, r.h - 14 - (tight ? 8 : 20)));
        int gap = tight ? 6 : 8;
        Rect row = new Rect(r.x, r.y + 14, r.w, Math.min(r.h - 14, slot + (tight ? 8 : 20)));
        Widgets.well(row);

        // Counts how many cells fit across, with an 8px margin on each side. Example: row.w 600,
        // slot 44, gap 8 gives (600 - 16 + 8) / 52 = 11 cells; the result is never below 1.
        int fit = Math.max(1, (row.w - 16 + gap) / (slot + gap));
        List<MysteryBoxData.Entry> top = box.topPrizes(fit);
        // The used width is size * (slot + gap) - gap, with no trailing gap, and the row of cells
        // is centred in the well.
        int sx = row.x + (row.w - (top.size() * (slot + gap) - gap)) / 2;
        int sy = row.cy() - slot / 2;
        for (int i = 0; i < top.size(); i++) {
            MysteryBoxData.Entry e = top.get(i);
            Rect cell = new Rect(sx + i * (slot + gap), sy, slot, slot);
            boolean hover = ctx.hover(cell);
            float hoverAmt = ctx.anim(K_PRIZE | i, hover);
            // Only rarities Fx.huge accepts get a glow, and the glow brightens from alpha 36
            // toward 86 on hover.
            if (Fx.huge(e.rarity)) {
                Gfx.glow(cell.x, cell.y, cell.w, cell.h, 4, Fx.colour(e.rarity),
                        (int) (36 + 50 * hoverAmt), 4);
            }
            // Slots under 32px get an icon 4px smaller than the slot; larger slots use a fixed 30
            // or 34.
            BoxUi.itemSlot(ctx, cell, e.itemId, e.rarity, slot < 32 ? slot - 4 : (tight ? 30 : 34), hoverAmt);
            ctx.tooltip(cell, K_PRIZE | i,
                    e.name + " - " + Fx.label(e.rarity) + ", " + e.chance + " (" + e.oneIn + ")");
        }
    }

    private void renderSpinCard(UiContext ctx, Rect r, long now, boolean tight) {
        BoxUi.card(r, 0xc8a24a, 220);
        int y = r.y + 8;
        reelGlyph(r.x + 14, y + 6);
        Text.draw(Text.bold, "Animated open", r.x + 28, y, 0xf2d98e, 0);
        y += 16;
        if (!tight) {
            Text.draw(Text.small, Text.fit(Text.small, "Spin the reel and watch it land on your reward.", r.w - 20),
                    r.x + 10, y, 0xa39d88, 0);
        }
        // While a request is pending the button shows "Opening..." and is disabled, as it is when
        // no boxes are left.
        boolean wait = busy(now);
        Rect btn = new Rect(r.x + 10, r.bottom() - 10 - 30, r.w - 20, 30);
        if (Widgets.button(ctx, btn, K_BTN | 1, wait ? "Opening..." : "Spin the reel",
                Widgets.ButtonStyle.PRIMARY, boxesLeft > 0 && !wait)) {
            requestSpin(box.slot, box.boxId, now);
        }
        if (boxesLeft > 0 && !wait) {
            ctx.tooltip(btn, K_BTN | 11, "Opens one box. Skip any time - the reward is already decided.");
        }
    }

    private void renderQuickCard(UiContext ctx, Rect r, long now, boolean tight) {
        BoxUi.card(r, Theme.EMERALD, 200);
        int y = r.y + 8;
        boltGlyph(r.x + 14, y + 6);
        Text.draw(Text.bold, "Quick open", r.x + 28, y, 0xf2d98e, 0);
        y += 16;
        if (!tight) {
            Text.draw(Text.small, Text.fit(Text.small, "Instant - rewards grouped, rarest first.", r.w - 20),
                    r.x + 10, y, 0xa39d88, 0);
        }

        boolean wait = busy(now);
        // The last button opens up to 100. Example: boxesLeft 7 gives counts {1, 5, 10, 7} and
        // "All 7", with the 10 button disabled because 10 > 7. A count of 250 gives "Max 100".
        int allCount = Math.min(boxesLeft, 100);
        String allLabel = boxesLeft > 100 ? "Max 100"
                : "All " + Math.max(allCount, 0);
        int[] counts = {1, 5, 10, allCount};
        String[] labels = {"1", "5", "10", allLabel};
        int gap = 5;
        int h = 30;
        int wAll = Text.width(Text.regular, allLabel) + 20;
        // The three small buttons split evenly what remains after the all button's text width and
        // three 5px gaps. The all button then stretches to the right edge, absorbing any rounding.
        int wSmall = (r.w - 20 - wAll - gap * 3) / 3;
        int bx = r.x + 10;
        int by = r.bottom() - 10 - h;
        for (int i = 0; i < counts.length; i++) {
            int bw = i == 3 ? r.right() - 10 - bx : wSmall;
            Rect rb = new Rect(bx, by, bw, h);
            // The all button is the accent.
            boolean enabled = !wait && boxesLeft > 0 && (i == 3 || counts[i] <= boxesLeft);
            if (Widgets.button(ctx, rb, K_BTN | (i + 2), labels[i],
                    i == 3 ? Widgets.ButtonStyle.PRIMARY : Widgets.ButtonStyle.SECONDARY, enabled)) {
                requestQuick(box.slot, box.boxId, counts[i], i == 3, now);
            }
            if (i == 3 && enabled) {
                ctx.tooltip(rb, K_BTN | 12,
                        boxesLeft > 100
                                ? "Opens 100 (the most per click)"
                                : "Opens all " + allCount);
            }
            bx += bw + gap;
        }
    }

    /** A three-reel strip glyph, the middle reel highlighted. */
    private static void reelGlyph(int cx, int cy) {
        // Bars 4px wide start at cx - 8, cx - 3 and cx + 2. The vertical line at cx - 1 runs
        // through the middle bar's centre.
        for (int i = -1; i <= 1; i++) {
            Gfx.fillRoundRect(cx - 2 + i * 5 - 1, cy - 4, 4, 8, 1, i == 0 ? 0xf2d98e : 0x7d6127, 0x100);
        }
        Gfx.vline(cx - 1, cy - 7, 14, 0xf2d98e, 220);
    }

    private static void boltGlyph(int cx, int cy) {
        // A six-point zigzag spanning cy - 7 to cy + 7, drawn as one filled polygon.
        Gfx.fillPolygon(
                new float[]{cx + 1.5f, cx - 4, cx - 0.5f, cx - 2, cx + 4, cx + 0.5f},
                new float[]{cy - 7, cy + 1, cy + 1, cy + 7, cy - 1.5f, cy - 1.5f},
                Theme.EMERALD_LIGHT, 0x100);
    }

    // ---- Possible rewards ----

    private void renderRewards(UiContext ctx, Rect r) {
        if (box == null) {
            Widgets.emptyState(r, null, "No box selected", "Click a mystery box in your inventory.");
            return;
        }

        Text.draw(Text.small, Text.fit(Text.small,
                "Everything this box can give, with the server's real odds per box. Nothing else can come out of it.",
                r.w - 4), r.x + 2, r.y, 0xa39d88, 0);

        int noteH = 28;
        Rect list = new Rect(r.x, r.y + 16, r.w, r.h - 16 - noteH);
        Widgets.well(list);
        Rect scrollRect = list.inset(3);

        // Lay the tiers out two columns wide when there is room, one when not.
        int cols = scrollRect.w >= 500 ? 2 : 1;
        int tierH = 24;
        int rowH = 34;
        int gap = 3;

        // First pass: content height, so the scroll area knows its range.
        List<int[]> placements = new ArrayList<>();
        int y = 0;
        for (int t = 0; t < box.tiers.size(); t++) {
            MysteryBoxData.Tier tier = box.tiers.get(t);
            if (t > 0) {
                // Every tier after the first gets an extra 6px above its header.
                y += 6;
            }
            placements.add(new int[]{0, t, -1, y, 0});
            y += tierH + gap;
            int n = tier.entries.size();
            for (int i = 0; i < n; i++) {
                // Entries wrap across columns. Example: with 2 columns, entry 3 sits in row 1,
                // column 1, at y + 37.
                placements.add(new int[]{1, t, i, y + (i / cols) * (rowH + gap), i % cols});
            }
            // The row count rounds up, so 5 entries in 2 columns take 3 rows of 37, which is
            // 111px.
            y += ((n + cols - 1) / cols) * (rowH + gap);
        }
        // The gap after the final row is dropped, and an empty tier list yields 0 rather than -3.
        int content = Math.max(0, y - gap);

        int scroll = rewardsScroll.begin(ctx, scrollRect, content);
        // The scrollbar gutter is subtracted only when the content is taller than the view.
        int inner = scrollRect.w - (content > scrollRect.h ? ScrollArea.gutter() : 0);
        int colW = (inner - (cols - 1) * 4) / cols;

        // The running index keeps entry hovers from colliding across tiers.
        int idx = 0;
        for (int[] place : placements) {
            MysteryBoxData.Tier tier = box.tiers.get(place[1]);
            int h = place[0] == 0 ? tierH : rowH;
            // Hidden placements still advance idx, so a row keeps the same hover and tooltip key
            // as it scrolls in and out of view.
            if (!rewardsScroll.visible(place[3], h)) {
                idx++;
                continue;
            }
            // Content offsets are converted to screen y by subtracting the scroll offset returned
            // by begin.
            int py = scrollRect.y + place[3] - scroll;
            if (place[0] == 0) {
                renderTierHeader(new Rect(scrollRect.x, py, inner, tierH), tier);
            } else {
                Rect row = new Rect(scrollRect.x + place[4] * (colW + 4), py, colW, rowH);
                renderEntry(ctx, row, scrollRect, tier.entries.get(place[2]), idx);
            }
            idx++;
        }
        rewardsScroll.end(ctx);

        // Footer note with the box's odds text.
        Rect note = new Rect(r.x, r.bottom() - noteH + 6, r.w, noteH - 6);
        // An "i" marker sits left of the box's odds note, which wraps within the remaining width.
        Gfx.fillCircle(note.x + 7.5f, note.y + 6.5f, 5.5f, 0x6fa8dc, 200);
        Text.center(Text.small, "i", note.x + 8, note.y + 1, 0xffffff, -1);
        Text.paragraph(Text.small, box.oddsNote, note.x + 18, note.y, note.w - 20, 2, 0xa39d88, 0);
    }

    private void renderTierHeader(Rect r, MysteryBoxData.Tier tier) {
        // The rarity colour tints the gradient, the left edge bar, the bottom fade and the dot, so
        // every header matches its tier.
        int colour = Fx.colour(tier.rarity);
        Gfx.gradientH(r.x, r.y, r.w, r.h, Gfx.blend(colour, 0, 175), 0x0b0f0d, 230);
        Gfx.fillRect(r.x, r.y + 3, 3, r.h - 6, colour, 0x100);
        Gfx.hlineFade(r.x, r.bottom() - 1, r.w, colour, 160);
        Gfx.fillCircle(r.x + 14.5f, r.cy() + 0.5f, 4, colour, 0x100);
        Gfx.fillCircle(r.x + 13.5f, r.cy() - 0.5f, 1.4f, 0xffffff, 150);

        Text.draw(Text.bold, Fx.label(tier.rarity), r.x + 24, Text.centerY(Text.bold, r.y, r.h),
                Fx.light(tier.rarity), 0);

        // The singular "item" is used only when the tier has exactly one entry.
        String summary = tier.chance + " per box  -  " + tier.entries.size()
                + (tier.entries.size() == 1 ? " item" : " items");
        Text.right(Text.small, summary, r.right() - 8, Text.centerY(Text.small, r.y, r.h), 0xece4cf, 0);
    }

    private void renderEntry(UiContext ctx, Rect row, Rect clip, MysteryBoxData.Entry e, int idx) {
        // The mouse must also be inside the scroll view, so a row clipped at the edge does not
        // react to a pointer outside the visible list.
        boolean hover = clip.contains(ctx.mouseX, ctx.mouseY) && ctx.hover(row);
        float hoverAmt = ctx.anim(K_ROW | idx, hover);

        // Card background.
        Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 4, 0x070908, 0x100);
        Gfx.gradientRoundRect(row.x + 1, row.y + 1, row.w - 2, row.h - 2, 3,
                Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, hoverAmt), Theme.CARD, 0x100);
        Gfx.hline(row.x + 3, row.y + 1, row.w - 6, 0xffffff, 12);
        if (hoverAmt > 0) {
            Gfx.roundRect(row.x, row.y, row.w, row.h, 4, 0x7d6127, (int) (200 * hoverAmt));
        }

        // Icon well + the item's real sprite.
        Rect slot = new Rect(row.x + 4, row.y + 3, 28, 28);
        BoxUi.itemSlot(ctx, slot, e.itemId, e.rarity, slot.w - 4, hoverAmt);

        int ix = slot.right() + 7;
        // Reserve room for the odds block so a long name never runs into it.
        int oddsW = Math.max(Text.width(Text.small, e.chance), Text.width(Text.small, e.oneIn)) + 10;
        int nameW = row.right() - oddsW - ix - 4;
        Text.draw(Text.regular, Text.fit(Text.regular, e.name, nameW), ix, row.y + 3, 0xece4cf, 0);

        String range = MysteryBoxData.range(e.min, e.max);
        // Entries with no quantity range show "x1" in place of the range.
        Text.draw(Text.small, range.isEmpty() ? "x1" : range, ix, row.y + 19, 0x6e6b5d, -1);

        // Right-aligned odds.
        Text.right(Text.small, e.chance, row.right() - 7, row.y + 5, Gfx.mix(Fx.colour(e.rarity), 0xece4cf, 0.5f), 0);
        Text.right(Text.small, e.oneIn, row.right() - 7, row.y + 18, 0x6e6b5d, -1);

        // The tooltip repeats the name, any range and both odds forms in one line, so truncated
        // names can still be read in full.
        ctx.tooltip(row, K_ROW | idx,
                e.name + (range.isEmpty() ? "" : " " + range) + ": " + e.chance + " per box (" + e.oneIn + ")");
    }
}
