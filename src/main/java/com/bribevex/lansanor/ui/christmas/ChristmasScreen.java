/*
 * Draws a four-tab event panel from a State that the server sends, and turns button clicks into
 * commands sent on channel 23. onMessage either replaces the whole State through State.read (op 1)
 * or switches the winter theme (op 2). render runs every frame and draws the frame, falling snow,
 * a footer and whichever tab is selected, and it asks for fresh state every five seconds while the
 * event or its shop is running. Each frame clears and records again the rectangles of the buttons
 * it drew, so buttonRect reports their last drawn positions. The static recordCuts flag and CUT
 * list are shared by all instances and collect every string the layout had to shorten.
 */
package com.bribevex.lansanor.ui.christmas;

import com.bribevex.lansanor.sidepanel.SpUi;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.UiScreen;
import com.bribevex.lansanor.ui.Widgets;
import com.bribevex.graphics.RSFont;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Christmas event panel: level, quest, boss, level rewards, daily tasks,
 * the advent calendar and community goals, with snow falling over it.
 */
public final class ChristmasScreen extends UiScreen {

    /* ---------------- palette ---------------- */

    static final int NIGHT = 0x0B1220;
    static final int ICE = 0x5CC8FF;
    static final int ICE_LIGHT = 0xB8ECFF;
    static final int ICE_DARK = 0x1C5A86;
    static final int GOLD = 0xF2C94C;            // tokens, stars
    static final int RED = 0xE0453A;             // alerts
    static final int RED_DARK = 0x7A1C16;
    static final int GREEN = 0x3FBF5A;           // done, level reached
    static final int SNOW = 0xF4FBFF;

    /* ---------------- tabs ---------------- */

    static final String[] TABS = {"Overview", "Rewards", "Daily & Advent", "Community"};

    // Geometry cached at render time for buttonRect.
    private final Rect[] tabRects = new Rect[TABS.length];
    /**
     * Indexed by goal row, so slot i belongs to goals.get(i); its length of 6 matches the cap that
     * State.read passes to count8 for goals.
     */
    private final Rect[] claimRects = new Rect[6]; // up to six community goals
    private Rect teleRect;
    private Rect shopRect;
    private Rect doorRect;

    /**
     * Index of the selected tab, from 0 to 3; only tab() and clicks in renderTabs assign it.
     */
    private int tab;
    /**
     * Stays null until the first op 1 message and again after onReset; render shows a placeholder
     * while it is null.
     */
    private State state;

    /**
     * The same 23 is passed to every sendCommand call in this class.
     */
    public ChristmasScreen() { super(23); }

    public State state() { return state; }

    /**
     * Clamps out-of-range input instead of rejecting it: tab(7) selects 3 and tab(-2) selects 0.
     */
    public void tab(int t) { tab = Math.max(0, Math.min(3, t)); }

    @Override public int preferredWidth() { return 680; }
    @Override public int preferredHeight() { return 430; }
    @Override public int minWidth() { return 508; }
    @Override public int minHeight() { return 330; }

    /**
     * Starting the poll clock here means the first refresh request comes REFRESH_MS after opening,
     * not on the first frame.
     */
    @Override public void onOpen() { refreshedAt = System.currentTimeMillis(); }

    @Override
    public void onReset() {
        // Without state, render falls back to the placeholder until the next full-state message
        // arrives.
        state = null;
        // Drop the winter theme when the screen is reset.
        if (Theme.season() == 2) Theme.setSeason(0);
        SpUi.setWinter(false);
    }

    // Ask for a fresh state only once per poll window, not once per frame.
    private long refreshedAt;
    /**
     * render compares this against ctx.now minus refreshedAt, so polling follows the frame clock.
     */
    private static final int REFRESH_MS = 5000;

    @Override
    public void onMessage(int op, LansanorUiReader in) throws LansanorUiReader.MalformedException {
        // Message 2 switches the winter season on or off.
        if (op == 2) {
            // Any byte other than 1 counts as off.
            boolean winter = in.u8() == 1;
            // Turning winter on always sets season 2. Turning it off resets to 0 only when season
            // 2 is the current one, so an off message leaves any other season in place.
            if (winter || Theme.season() == 2)
                Theme.setSeason(winter ? 2 : 0);
            com.bribevex.lansanor.sidepanel.SpUi.setWinter(winter);
            return;
        }
        // Message 1 carries the full state.
        if (op != 1) return;

        // If read throws a MalformedException it throws before the assignment below, so the
        // previous state stays on screen.
        State s = State.read(in);
        state = s;
        // When state flag 1 is set, the screen opens itself on arrival; the new state is stored
        // whether or not it opens.
        if (s.has(1) && !com.bribevex.lansanor.ui.LansanorUi.isOpen(this)) {
            com.bribevex.lansanor.ui.LansanorUi.open(this);
        }
    }

    @Override
    public void onClose() {
        // Tells the server the screen closed; any RuntimeException from sending is swallowed so
        // onClose always returns normally.
        try { com.bribevex.lansanor.ui.LansanorUi.sendCommand(23, "close"); }
        catch (RuntimeException ignored) {}
    }

    // At most one command per 600ms so a double-fire is not sent twice.
    private long sentAt;
    private static final int SEND_GAP_MS = 600;

    /**
     * Returns false when the previous command went out less than 600 ms ago. For example, a click
     * at 1000 ms is sent, one at 1400 ms is dropped, and one at 1600 ms is sent. Both sent and
     * dropped calls go through this single timer, whatever the command.
     */
    private boolean send(String command, int... args) {
        long now = System.currentTimeMillis();
        if (now - sentAt < SEND_GAP_MS) return false;
        sentAt = now;
        com.bribevex.lansanor.ui.LansanorUi.sendCommand(23, command, args);
        return true;
    }

    /* ---------------- helpers ---------------- */

    static String minutes(int m) {
        // 0xFFFF is the largest value a u16 can carry, and this method shows it as an open-ended
        // time instead of a duration.
        if (m == 0xFFFF) return "until the Owner ends it";
        // Shows only the two largest units. 1500 gives "1d 1h", 125 gives "2h 5m", and 45 gives
        // "45m".
        int d = m / 1440, h = (m % 1440) / 60, mi = m % 60;
        return d > 0 ? d + "d " + h + "h" : h > 0 ? h + "h " + mi + "m" : mi + "m";
    }

    /**
     * Uses the default locale's grouping separator, so 12345 becomes "12,345" under an English
     * locale.
     */
    static String amount(long n) { return String.format("%,d", n); }

    /** Fit a string to a width, noting any cut while cuts are recorded. */
    private static String fit(RSFont font, String text, int width) {
        // A cut is detected only by the result differing from the input; the CUT entry records the
        // measured width against the slot width.
        String out = Text.fit(font, text, width);
        if (recordCuts && text != null && !out.equals(text)) {
            CUT.add(text + " (" + Text.width(font, text) + " > " + width + "px)");
        }
        return out;
    }

    /** The winter line under the title, chosen to fit its own slot. */
    static String subtitle(State s, int panelW) {
        // Returns null before any state has arrived.
        if (s == null) return null;
        String[] options;
        // Each branch lists a long wording and then a short one; flag 2 is checked before flag 4,
        // so flag 2 wins when both are set.
        if (s.has(2))
            options = new String[] {"Christmas 2026 - ends in " + minutes(s.minutesLeft), "Ends in " + minutes(s.minutesLeft)};
        else if (s.has(4))
            options = new String[] {"The snow is melting - the shop closes in " + minutes(s.minutesLeft), "Shop open " + minutes(s.minutesLeft)};
        else
            options = new String[] {"Christmas 2026", "Christmas"};

        // Pick the first option that fits the slot between title and close.
        int avail = panelW - 12 - 40 - 30 - Text.width(Text.bold, TITLE) - 10;
        // avail is panelW minus fixed margins of 92 px and the bold title width, so a 680 px panel
        // with a title W px wide leaves 588 - W px. The first option that fits is used; if none
        // fits, the shortest one is cut to avail.
        for (String cand : options) if (Text.width(Text.small, cand) <= avail) return cand;
        return fit(Text.small, options[options.length - 1], avail);
    }

    private static final String TITLE = "The Frozen Kingdom";

    /* ---------------- render ---------------- */

    @Override
    public void render(UiContext ctx, Rect panel) {
        // Every drawing step below reads this one reference instead of the field.
        State s = state;
        Widgets.Frame f = Widgets.frame(ctx, panel, TITLE, subtitle(s, panel.w));
        // Returns at once after closing, so nothing more is drawn for a closed screen.
        if (f.closeClicked) { LansanorUi.close(); return; }

        // Snow is drawn before the content, so the cards and tabs cover it.
        snow(ctx, f.content);

        if (s == null) {
            Widgets.emptyState(f.content, null, "Brushing off the snow...", null);
            return;
        }

        // Keep the bars moving without hammering the server.
        if ((s.has(2) || s.has(4))
                && ctx.now - refreshedAt > REFRESH_MS) {
            // Refresh goes straight to sendCommand rather than through send, so polling never uses
            // up the 600 ms gap that guards clicks. Polling only happens while flag 2 or flag 4 is
            // set.
            refreshedAt = ctx.now;
            LansanorUi.sendCommand(23, "refresh");
        }

        Rect c = f.content.inset(8);
        int lh = Text.lineHeight(Text.small);

        // ── footer: the notice if there is one, else the status ──
        String notice = !s.notice.isEmpty() ? s.notice : s.status;
        // A non-empty notice replaces the status line. The text wraps 8 px narrower than the
        // content and is capped at two lines, and the cap is logged when cuts are recorded.
        List<String> noticeLines = Text.wrap(Text.small, notice, c.w - 8);
        if (noticeLines.size() > 2) {
            noticeLines = noticeLines.subList(0, 2);
            if (recordCuts) CUT.add("footer: " + notice);
        }
        // With lh 12, two lines need 28 px; one line needs 16, which the 18 px minimum raises to
        // 18.
        int footH = Math.max(18, noticeLines.size() * lh + 4);

        // ── tab bar ──
        Rect body = new Rect(c.x, c.y, c.w, c.h - footH - 6);
        // The tab area is the content minus the footer and a 6 px gap, so the tabs never overlap
        // the footer.
        renderTabs(ctx, body, s);

        // ── footer drawn at the bottom ──
        Rect foot = new Rect(c.x, c.bottom() - footH, c.w, footH);
        // Centres the footer lines vertically: a 28 px footer holding one 12 px line starts 8 px
        // down.
        int fy = foot.y + (foot.h - noticeLines.size() * lh) / 2;
        for (String l : noticeLines) {
            // A notice is drawn in light ice and a status in grey, so players can tell the two
            // apart.
            Text.center(Text.small, l, foot.cx(), fy, s.notice.isEmpty() ? 0xA39D88 : ICE_LIGHT, 0);
            fy += lh;
        }
    }

    private void renderTabs(UiContext ctx, Rect body, State s) {
        int th = 22;
        // Splits the width among four tabs with 6 px gaps between them. A body 660 px wide gives
        // tw = (660 - 18) / 4 = 160.
        int tw = (body.w - (TABS.length - 1) * 6) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            int x = body.x + i * (tw + 6);
            // The last tab runs to the right edge to absorb the integer-division remainder; in the
            // 660 px case it is 162 px wide.
            Rect t = new Rect(x, body.y, i == TABS.length - 1 ? body.right() - x : tw, th);
            tabRects[i] = t;
            boolean sel = tab == i;
            boolean hot = ctx.hover(t);
            // Each tab gets its own animation key, so hover fades are tracked per tab.
            float h = ctx.anim(BASE_KEY | 0x3C | i, hot);

            Gfx.fillRoundRect(t.x, t.y, t.w, t.h, 4, sel ? 0x1D3A5A : Gfx.mix(NIGHT, 0x16243A, h), 235);
            Gfx.roundRect(t.x, t.y, t.w, t.h, 4, sel ? ICE : Gfx.mix(Theme.WELL_EDGE, ICE_DARK, h), 230);
            if (sel) Gfx.fillRect(t.x + 6, t.bottom() - 3, t.w - 12, 2, ICE, 230);

            // Badge the tab when something there is waiting.
            boolean alert = (i == 2 && s.adventCanOpen != 0) || (i == 3 && anyClaimable(s));
            String label = TABS[i];
            label = fit(Text.bold, label, t.w - 14);
            Text.center(Text.bold, label, t.cx(), Text.centerY(Text.bold, t.y, t.h - 2),
                    sel ? ICE_LIGHT : Gfx.mix(0xA39D88, 0xECE4CF, h), 0);
            // Tab 2 shows a red dot while a door can be opened, and tab 3 while any goal can be
            // claimed. The dot's alpha pulses between 170 and 250.
            if (alert) Gfx.fillCircle(t.right() - 7, t.y + 7, 3.5f, RED, (int) (170 + ctx.pulse() * 80));

            // The click changes tab before the content below is drawn, so the new tab appears in
            // this same frame.
            if (ctx.clicked(t)) tab = i;
        }

        Rect area = new Rect(body.x, body.y + th + 4, body.w, body.h - th - 4);
        // Cleared every frame so that buttonRect returns null for buttons on tabs that are not
        // showing.
        doorRect = shopRect = teleRect = null;
        Arrays.fill(claimRects, null);

        if (tab == 0) {                                        // level, quest, teleport, boss
            // The left card gets 55% of the width after the gap. On a 660 px area that is 654 * 55
            // / 100 = 359 px, which leaves 295 px for the boss card.
            int lw = (area.w - 6) * 55 / 100;
            renderYou(ctx, new Rect(area.x, area.y, lw, area.h), s);
            renderBoss(ctx, new Rect(area.x + lw + 6, area.y, area.right() - area.x - lw - 6, area.h), s);
        }
        else if (tab == 1) renderRewards(ctx, area, s);        // every level's prize
        else if (tab == 2) {                                   // tasks + advent: the two things done daily
            // Same split at 52%, giving tasks and the advent calendar nearly equal halves.
            int lw = (area.w - 6) * 52 / 100;
            renderTasks(ctx, new Rect(area.x, area.y, lw, area.h), s);
            renderAdvent(ctx, new Rect(area.x + lw + 6, area.y, area.right() - area.x - lw - 6, area.h), s);
        }
        else renderCommunity(ctx, area, s);
    }

    static boolean anyClaimable(State s) {
        // Goal flag 8 marks a goal as claimable; the same flag enables its Claim button.
        for (Goal g : s.goals) if (g.has(8)) return true;
        return false;
    }

    /* ---------------- "you" tab ---------------- */

    /**
     * A card with a title bar. Returns the area below it.
     */
    static Rect card(Rect r, String title) {
        // Draws the well, a 20 px header gradient and the title. It returns an inner rect inset 6
        // px at the sides, 26 px at the top and 4 px at the bottom.
        Widgets.well(r);
        Gfx.gradientV(r.x + 1, r.y + 1, r.w - 2, 20, 0x1D2C40, 0x0E1626, 210);
        // A row of snow along the top edge.
        for (int x = r.x + 4; x < r.right() - 4; x += 9)
            Gfx.fillCircle(x, r.y + 2, 3.2f + (x / 9) % 3 * 0.8f, SNOW, 190);
        // The snow bumps above cycle through radii 3.2, 4.0 and 4.8 as x / 9 moves through its
        // residues mod 3.
        Gfx.hline(r.x + 4, r.y + 21, r.w - 8, ICE_DARK, 200);
        Text.draw(Text.small, title, r.x + 8, r.y + 6, ICE_LIGHT, 0);
        return new Rect(r.x + 6, r.y + 26, r.w - 12, r.h - 30);
    }

    static void bar(Rect r, float fraction, int colorA, int colorB, String label) {
        // Clamping keeps overfull values at a full bar and turns negative progress into an empty
        // one; NaN is not clamped by this.
        fraction = Math.max(0f, Math.min(1f, fraction));
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, 0x060A12, 230);
        // Fill width is measured inside the 1 px border: a 102 px bar at 0.5 fills 50 px.
        int fw = (int) ((r.w - 2) * fraction);
        if (fw > 0) {
            Gfx.gradientRoundRect(r.x + 1, r.y + 1, fw, r.h - 2, 2, colorB, colorA, 240);
            // A faint white strip over the top third of the fill gives it a glossy look.
            Gfx.fillRect(r.x + 2, r.y + 2, Math.max(0, fw - 2), Math.max(1, (r.h - 4) / 3), 0xFFFFFF, 40);
        }
        Gfx.roundRect(r.x, r.y, r.w, r.h, 3, ICE_DARK, 220);
        if (label != null)
            Text.center(Text.small, fit(Text.small, label, r.w - 6), r.cx(), Text.centerY(Text.small, r.y, r.h), 0xECE4CF, 0);
    }

    private void renderYou(UiContext ctx, Rect r, State s) {
        Rect in = card(r, "YOUR CHRISTMAS");
        int lh = Text.lineHeight(Text.small);

        // ── level badge ──
        float bx = in.x + 26, by = in.y + 24, br = 22;
        // Four halo rings around the badge, from i = 4 outermost with alpha 12 to i = 1 innermost
        // with alpha 48.
        for (int i = 4; i >= 1; i--) Gfx.ring(bx, by, br + i * 2, 2, ICE, 12 * (5 - i));
        Gfx.fillCircle(bx, by, br, 0x123050, 256);
        Gfx.fillCircle(bx - 7, by - 8, 8, 0xFFFFFF, 50);
        Gfx.ring(bx, by, br, 2, GOLD, 230);
        Gfx.fillRoundRect((int) bx - 4, (int) (by - br - 6), 8, 6, 2, GOLD, 230);
        Text.center(Text.bold, String.valueOf(s.level), (int) bx, (int) by - 7, SNOW, 0);

        int tx = (int) (bx + br + 10);
        // At or above maxLevel the heading reads as the top level, and the bar below is drawn
        // full.
        String rank = s.level >= s.maxLevel ? "Level " + s.level + " - the top!" : "Christmas level " + s.level;
        Text.draw(Text.bold, rank, tx, in.y + 4, 0xF2D98E, 0);

        // The bar shows progress through the band, which is what actually moves.
        long into = s.xp - s.xpLevel;
        // The bar shows progress within the current level. With xp 1500, xpLevel 1000 and xpNext
        // 2000, it is half full and reads "500 / 1,000 XP". The minimum of 1 prevents division by
        // zero when both bounds are equal.
        long span = Math.max(1, s.xpNext - s.xpLevel);
        boolean max = s.level >= s.maxLevel;
        Rect xpBar = new Rect(tx, in.y + 4 + lh + 4, in.right() - tx - 2, 14);
        bar(xpBar, max ? 1f : (float) into / span, ICE, 0x1C5A86,
                max ? amount(s.xp) + " XP" : amount(into) + " / " + amount(span) + " XP");
        ctx.tooltip(xpBar, BASE_KEY | 0x46, amount(s.xp) + " event XP in total");

        // Everything from here on is positioned from a fixed offset below the badge, not from the
        // height of the heading text.
        int y = in.y + 54;
        // 31500: the event token item
        Icons.drawItemFit(31500, in.x + 10, y + 7, 16, Icons.Style.NORMAL, 256);
        Text.draw(Text.bold, amount(s.tokens) + " tokens", in.x + 22, y, GOLD, 0);
        // Shown only when the surge bonus is positive.
        if (s.surge > 0)
            Text.right(Text.small, "Winter surge: +" + s.surge + "% XP", in.right() - 2, y + 2, ICE_LIGHT, 0);
        y += lh + 8;

        // ── the quest ──
        Gfx.hline(in.x + 2, y - 4, in.w - 4, ICE_DARK, 150);
        // Quest stage 4 or higher counts as complete and turns the heading green.
        Text.draw(Text.small, s.questStage >= 4 ? "SANTA'S FROZEN WORKSHOP - COMPLETE" : "SANTA'S FROZEN WORKSHOP", in.x + 2, y, s.questStage >= 4 ? GREEN : RED, 0);
        y += lh;
        // The paragraph below shows at most three lines, so any longer quest text is logged as
        // cut.
        if (recordCuts && Text.wrap(Text.small, s.quest, in.w - 4).size() > 3) CUT.add("quest: " + s.quest);
        Text.paragraph(Text.small, s.quest, in.x + 2, y, in.w - 4, 3, 0xECE4CF, 0);
        if (s.questStage == 2 && s.shardsNeeded > 0) {
            // The shard row sits under the paragraph, using the wrapped line count capped at 3 to
            // match what the paragraph actually drew. Filled diamonds count owned shards, and each
            // diamond is 14 px apart.
            int sy = y + Math.min(3, Text.wrap(Text.small, s.quest, in.w - 4).size()) * lh + 2;
            for (int i = 0; i < s.shardsNeeded; i++)
                Gfx.diamond(in.x + 8 + i * 14, sy + 5, 4, 6, i < s.shards ? GOLD : 0x2A3B52, 240);
        }

        // ── the two buttons that do something ──
        int bh = 24;
        // Two equal buttons share the bottom row; the right one absorbs any odd pixel.
        int bw = (in.w - 6) / 2;
        Rect tele = new Rect(in.x, in.bottom() - bh, bw, bh);
        Rect shop = new Rect(tele.right() + 6, tele.y, in.right() - tele.right() - 6, bh);
        teleRect = tele;
        shopRect = shop;
        // Flag 128 enables teleporting. When it is off, the tooltip uses flag 2 to explain why.
        boolean canTele = s.has(128);
        if (Widgets.button(ctx, tele, BASE_KEY | 0x01, fit(Text.bold, "Frozen Kingdom", tele.w - 8),
                Widgets.ButtonStyle.PRIMARY, canTele))
            send("tele");
        ctx.tooltip(tele, BASE_KEY | 0x47, canTele ? "Teleport to Santa's workshop yard"
                : s.has(2) ? "Talk to Santa at home first" : "The Frozen Kingdom is closed");

        // The shop needs both flag 4 and flag 8.
        boolean canShop = s.has(4) && s.has(8);
        if (Widgets.button(ctx, shop, BASE_KEY | 0x02, fit(Text.bold, "Token shop", shop.w - 8),
                Widgets.ButtonStyle.SECONDARY, canShop))
            send("shop");
        ctx.tooltip(shop, BASE_KEY | 0x48, canShop ? "Tinsel's Token Shop" : "Finish Santa's quest to thaw Tinsel");
    }

    /* ---------------- boss ---------------- */

    private void renderBoss(UiContext ctx, Rect r, State s) {
        Rect in = card(r, "KING FROSTBANE");
        int lh = Text.lineHeight(Text.small);

        // Flag 16 means the boss is up and flag 32 means the boss schedule is on; the text below
        // has three cases built from these two flags.
        boolean up = s.has(16);
        boolean on = s.has(32);

        // The emblem: a crown whose halo pulses red while he is up.
        float cx = in.cx(), cy = in.y + 26;
        float pulse = up ? ctx.pulse() : 0f;
        // While the boss is up, ring alpha goes from (30 + 40 * pulse) for i = 1 down to a fifth
        // of that for i = 5, so the halo fades outward and throbs. Otherwise it stays a steady 14
        // fading outward.
        for (int i = 5; i >= 1; i--)
            Gfx.ring(cx, cy, 22 + i * 2, 2, up ? RED : ICE, (int) ((up ? 30 + 40 * pulse : 14) * (6 - i) / 5));
        // Seven points drawn left to right form a three-pointed crown, and the bar under it forms
        // the band.
        float[] hx = {cx - 22, cx - 22, cx - 11, cx, cx + 11, cx + 22, cx + 22}, hy = {cy + 12, cy - 6, cy + 2, cy - 16, cy + 2, cy - 6, cy + 12};
        Gfx.fillPolygon(hx, hy, up ? 0x9FE3FF : 0x6FB6E0, 240);
        Gfx.fillRect((int) cx - 22, (int) cy + 10, 44, 6, ICE_DARK, 240);
        Gfx.fillCircle(cx, cy - 12, 3, RED, 240);

        int y = (int) cy + 26;
        // When the schedule is off, only the arrival time is shown; otherwise the boss is either
        // up with an HP bar or counting down.
        if (!on) {
            Text.center(Text.small, "Arrives " + s.bossTime, in.cx(), y, 0xA39D88, 0);
        } else if (up) {
            Text.center(Text.bold, "HE HAS RISEN!", in.cx(), y, RED, 0);
            y += lh + 4;
            // bossHp is a percentage, so 40 becomes a 0.4 fraction; values over 100 are clamped by
            // bar.
            bar(new Rect(in.x + 4, y, in.w - 8, 14), s.bossHp / 100f, 0xFF6A5C, RED_DARK,
                    s.bossHp + "% - phase " + s.bossPhase);
            y += 20;
            Text.paragraph(Text.small, "Frostbane's Frozen Lake: the portal at the north of the Frozen Kingdom.", in.x + 2, y, in.w - 4, 3, 0xECE4CF, 0);
        } else {
            Text.center(Text.small, "Rises in", in.cx(), y, 0xA39D88, 0);
            y += lh;
            Text.center(Text.bold, minutes(s.bossMinutes), in.cx(), y, ICE_LIGHT, 0);
            y += lh + 2;
            Text.center(Text.small, fit(Text.small, "at " + s.bossTime, in.w - 4), in.cx(), y, 0xA39D88, 0);
            y += lh + 4;
            Text.paragraph(Text.small, "Every 3 hours. Everyone who helps rolls their own loot.", in.x + 2, y, in.w - 4, 3, 0x6E6B5D, 0);
        }

        // Sits two lines above the card's bottom so that it never covers the time-left line.
        if (s.has(64))
            Text.center(Text.small, "Merry Christmas!", in.cx(), in.bottom() - lh * 2 - 2, GOLD, 0);
        // How long the event or its shop has left.
        String left = s.has(2) ? "Event ends in " + minutes(s.minutesLeft)
                : s.has(4) ? "Shop closes in " + minutes(s.minutesLeft) : "";
        // When neither flag 2 nor flag 4 is set, an empty string is drawn, which leaves the line
        // blank.
        Text.center(Text.small, left, in.cx(), in.bottom() - lh, 0xA39D88, 0);
    }

    /* ---------------- rewards ---------------- */

    private void renderRewards(UiContext ctx, Rect r, State s) {
        Rect in = card(r, "LEVEL REWARDS - every level also pays tokens");
        // Returns after the card when there are no milestones, so the cell maths never divides by
        // zero columns.
        int n = s.milestones.size();
        if (n == 0) return;
        // Two rows once there are many, so the icons stay big enough to recognise.
        int cols = n > 5 ? (n + 1) / 2 : n, rows = (n + cols - 1) / cols;
        // More than five milestones wrap into two rows: 12 gives 6 x 2, and 7 gives 4 columns with
        // three cells on the second row. Five or fewer stay on one row.
        int cw = (in.w - (cols - 1) * 6) / cols, ch = (in.h - (rows - 1) * 6) / rows;
        int next = -1;
        // next is the first milestone not yet reached; it stays -1 when all are reached, so no
        // cell pulses.
        for (int i = 0; i < n; i++) if (!s.milestones.get(i).reached) { next = i; break; }
        int lh = Text.lineHeight(Text.small);

        for (int i = 0; i < n; i++) {
            Milestone m = s.milestones.get(i);
            int col = i % cols, row = i / cols;
            // The last column stretches to the card's right edge to absorb the rounding remainder.
            Rect cell = new Rect(in.x + col * (cw + 6), in.y + row * (ch + 6),
                    col == cols - 1 ? in.right() - (in.x + col * (cw + 6)) : cw, ch);
            boolean isNext = i == next;
            ctx.hover(cell);
            Gfx.fillRoundRect(cell.x, cell.y, cell.w, cell.h, 4,
                    m.reached ? 0x173A2A : isNext ? 0x1D3A5A : Theme.CARD, 220);
            Gfx.roundRect(cell.x, cell.y, cell.w, cell.h, 4,
                    m.reached ? GREEN : isNext ? Gfx.mix(ICE_DARK, ICE, ctx.pulse()) : Theme.WELL_EDGE, 230);
            Text.center(Text.bold, "Lv " + m.level, cell.cx(), cell.y + 3,
                    m.reached ? GREEN : isNext ? ICE_LIGHT : 0xECE4CF, 0);

            // A 0xFFFF icon falls back to the token item.
            int icon = m.icon == 0xFFFF ? 31500 : m.icon;
            // The icon shrinks to fit between the level line and two label lines, but it is never
            // drawn smaller than 16 px.
            int isz = Math.min(32, ch - lh * 2 - 12);
            Icons.drawItemFit(icon, cell.cx(), cell.y + lh + 6 + isz / 2, Math.max(16, isz),
                    Icons.Style.NORMAL, m.reached ? 256 : 200);

            List<String> lines = Text.wrap(Text.small, m.label, cell.w - 6);
            int ly = cell.bottom() - lines.size() * lh - 3;
            // Labels are capped at two lines, and the start row is recomputed so the two kept
            // lines stay bottom-aligned.
            if (lines.size() > 2) { lines = lines.subList(0, 2); ly = cell.bottom() - lh * 2 - 3;
                if (recordCuts) CUT.add("milestone " + m.label); }
            for (String l : lines) { Text.center(Text.small, l, cell.cx(), ly, 0xA39D88, 0); ly += lh; }

            if (m.reached) Icons.star(cell.right() - 9, cell.y + 9, 5, true, GOLD, 240);
            // Tooltip keys run from 0x64 upward by milestone index.
            ctx.tooltip(cell, BASE_KEY | (0x64 + i), "Christmas level " + m.level + ": " + m.label + (m.reached ? " (earned)" : ""));
        }
    }

    /* ---------------- tasks ---------------- */

    private void renderTasks(UiContext ctx, Rect r, State s) {
        Rect in = card(r, "TODAY'S TASKS - new at 00:00");
        int lh = Text.lineHeight(Text.small);
        int[] colours = {GREEN, GOLD, RED};
        String[] names = {"EASY", "MEDIUM", "HARD"};
        // Rows share the card height three ways but never drop below three text lines plus 10 px,
        // even if that overflows the card.
        int rowH = Math.max(lh * 3 + 10, (in.h - 12) / 3);
        for (int i = 0; i < s.tasks.size(); i++) {
            Task t = s.tasks.get(i);
            Rect row = new Rect(in.x, in.y + i * (rowH + 6), in.w, rowH);
            Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 4, t.done ? 0x173A2A : Theme.CARD, 220);
            // colours and names hold three entries, matching the count8(3) cap that State.read
            // uses for tasks.
            Gfx.fillRect(row.x, row.y + 3, 3, row.h - 6, colours[i], 230);

            Text.draw(Text.small, names[i], row.x + 8, row.y + 3, colours[i], 0);
            String rw = "+" + amount(t.xp) + " XP, " + amount(t.tokens) + " tokens";
            // The reward text may take at most half the row, so it leaves room for the difficulty
            // name on the left.
            Text.right(Text.small, fit(Text.small, rw, row.w / 2), row.right() - 4, row.y + 3, 0xA39D88, 0);
            Text.draw(Text.small, fit(Text.small, t.text, row.w - 14), row.x + 8, row.y + 3 + lh, 0xECE4CF, 0);

            // The progress bar takes whatever height is left under two text lines, up to 12 px.
            Rect b = new Rect(row.x + 8, row.y + 5 + lh * 2, row.w - 14, Math.min(12, row.h - lh * 2 - 8));
            // A done task shows a full bar whatever its counts; an amount of 0 or less shows empty
            // instead of dividing by zero.
            float f = t.done ? 1f : t.amount <= 0 ? 0f : (float) t.progress / t.amount;
            bar(b, f, t.done ? GREEN : ICE, t.done ? 0x16613B : ICE_DARK,
                    t.done ? "Done!" : t.progress + " / " + t.amount);
        }
    }

    /* ---------------- advent ---------------- */

    private void renderAdvent(UiContext ctx, Rect r, State s) {
        Rect in = card(r, "ADVENT CALENDAR");
        int lh = Text.lineHeight(Text.small);

        // 25 doors in five rows, sized to the room they have.
        int bh = 24;
        // Space is reserved for up to two note lines, the same cap the paragraph below uses.
        int noteLines = Math.min(2, Text.wrap(Text.small, s.adventNote, in.w - 4).size());
        Rect grid = new Rect(in.x, in.y, in.w, in.h - bh - 6 - noteLines * lh - 4);
        int cols = 5, rows = 5;
        // Doors stay square, sized by the tighter dimension. A 200 x 150 grid gives min(37, 27) =
        // 27 px doors.
        int cell = Math.min((grid.w - (cols - 1) * 3) / cols, (grid.h - (rows - 1) * 3) / rows);
        // Centres the grid horizontally; in the example above the 147 px grid starts 26 px in.
        int gx = grid.x + (grid.w - (cols * cell + (cols - 1) * 3)) / 2;

        for (int d = 1; d <= 25; d++) {
            int col = (d - 1) % cols, row = (d - 1) / cols;
            Rect door = new Rect(gx + col * (cell + 3), grid.y + row * (cell + 3), cell, cell);
            // Day d is bit d - 1, so day 1 is bit 0 and day 25 is bit 24.
            boolean opened = (s.adventOpened & 1 << (d - 1)) != 0;
            boolean today = d == s.adventToday;
            // past includes today, so today's door also counts as ready to open.
            boolean past = d <= s.adventToday;

            // Priority order is opened, then today, then past, then future; an opened door shows
            // green even if it is today.
            int fill = opened ? 0x173A2A : today ? 0x5A1A16 : past ? 0x3A1F1A : 0x101A2A;
            Gfx.fillRoundRect(door.x, door.y, door.w, door.h, 3, fill, 235);
            int edge = opened ? GREEN : today ? Gfx.mix(RED, GOLD, ctx.pulse()) : past ? RED : Theme.WELL_EDGE;
            Gfx.roundRect(door.x, door.y, door.w, door.h, 3, edge, 230);
            if (d == 25) Icons.star(door.right() - 5, door.y + 5, 3, true, GOLD, 230);

            String label = opened ? "✓" : String.valueOf(d);
            Text.center(Text.small, label, door.cx(),
                    Text.centerY(Text.small, door.y, door.h), opened ? GREEN : past ? SNOW : 0x6E6B5D, 0);
            // Tooltip keys run from 0xC9 to 0xE1 for days 1 to 25.
            ctx.tooltip(door, BASE_KEY | (0xC8 + d), "December " + d + (opened ? " - opened" : past ? " - ready to open" : " - not yet"));
        }

        // One button: open today's door when there is one.
        int ny = in.bottom() - bh - 6 - noteLines * lh;
        // The note uses a brighter colour while a door can be opened.
        Text.paragraph(Text.small, s.adventNote, in.x + 2, ny, in.w - 4, 2,
                s.adventCanOpen != 0 ? ICE_LIGHT : 0xA39D88, 0);
        Rect btn = new Rect(in.x, in.bottom() - bh, in.w, bh);
        doorRect = btn;
        // The button carries no day number; the server decides which door to open.
        if (Widgets.button(ctx, btn, BASE_KEY | 0x03, "Open a door", Widgets.ButtonStyle.PRIMARY, s.adventCanOpen != 0))
            send("door");
    }

    /* ---------------- community ---------------- */

    private void renderCommunity(UiContext ctx, Rect r, State s) {
        Rect in = card(r, "COMMUNITY GOALS - everyone fills them together");
        int lh = Text.lineHeight(Text.small);
        // n is at least 1 so that an empty goal list cannot cause a division by zero.
        int n = Math.max(1, s.goals.size());

        // Two lines of text need 2*lh + a bar + a margin. Below that we drop to
        // one line per goal rather than drawing text on top of itself.
        int fair = (in.h - (n - 1) * 6) / n;
        // Compact mode starts when a fair share is under 2 * lh + 18. With lh 12 and a card 200 px
        // tall, six goals get 28 px each (compact, row height 28), while three goals get 62 px
        // (normal, capped at 56).
        boolean compact = fair < lh * 2 + 18;
        int rowH = compact ? Math.max(28, Math.min(fair, lh + 18)) : Math.min(fair, 56);
        for (int i = 0; i < s.goals.size(); i++) {
            Goal g = s.goals.get(i);
            Rect row = new Rect(in.x, in.y + i * (rowH + 6), in.w, rowH);
            // The 2 px tolerance lets a row end just past the card; the first row that goes
            // further stops the loop, and later rows are not drawn.
            if (row.bottom() > in.bottom() + 2) {
                // Stop at the first goal with no room, noting it while cuts are recorded.
                if (recordCuts) CUT.add("goal row " + i + " overflows");
                break;
            }
            boolean open = g.has(1);
            boolean met = g.has(2);
            boolean claimed = g.has(4);
            boolean can = g.has(8);

            Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 4, met ? 0x173A2A : Theme.CARD, 220);
            int ix = row.x + 18, isz = compact ? Math.min(26, row.h - 4) : 26;
            Icons.drawItemFit(g.icon == 0xFFFF ? 31500 : g.icon, ix, row.cy(), isz,
                    Icons.Style.NORMAL, open ? 256 : 130);

            int bw = 70;
            // The text column lies between the icon and the 70 px button, with 10 px of padding.
            int tx = row.x + 36, tw = row.w - (tx - row.x) - bw - 10;
            // Until the goal opens, say so instead of showing counts.
            String yours = open ? "You: " + g.yours + " / " + g.needed + " needed" : "Opens later";
            Rect barRect;
            if (compact) {
                String yoursShort = open ? "You " + g.yours + "/" + g.needed : "Opens later";
                int yw = Text.width(Text.small, yoursShort);
                Text.draw(Text.small, fit(Text.small, g.label, tw - yw - 6), tx, row.y + 2, open ? 0xECE4CF : 0x6E6B5D, 0);
                Text.right(Text.small, yoursShort, tx + tw, row.y + 2, g.yours >= g.needed ? GREEN : 0xA39D88, 0);
                // In compact mode the bar sits right under the single text line and is kept
                // between 6 and 11 px tall.
                barRect = new Rect(tx, row.y + 4 + lh, tw, Math.max(6, Math.min(11, row.h - lh - 7)));
            } else {
                Text.draw(Text.small, fit(Text.small, g.label, tw), tx, row.y + 3, open ? 0xECE4CF : 0x6E6B5D, 0);
                Text.draw(Text.small, fit(Text.small, yours, tw), tx, row.y + 3 + lh,
                        g.yours >= g.needed ? GREEN : 0xA39D88, 0);
                barRect = new Rect(tx, row.y + 5 + lh * 2, tw, Math.min(11, row.h - lh * 2 - 8));
            }
            // A target of 0 or less shows an empty bar labelled with a dash instead of dividing by
            // zero.
            bar(barRect, g.target <= 0 ? 0f : (float) g.progress / g.target, met ? GREEN : ICE,
                    met ? 0x16613B : ICE_DARK, g.target <= 0 ? "-" : amount(g.progress) + " / " + amount(g.target));

            Rect btn = new Rect(row.right() - bw - 4, row.cy() - 12, bw, 24);
            // The claim slot index, the widget key offset and the claim argument all use the
            // goal's list index i.
            claimRects[i] = btn;
            if (Widgets.button(ctx, btn, BASE_KEY | (300 + i), claimed ? "Claimed" : "Claim",
                    can ? Widgets.ButtonStyle.PRIMARY : Widgets.ButtonStyle.GHOST, can)) {
                send("claim", i);
            }
        }
    }

    /* ---------------- snow ---------------- */

    private static void snow(UiContext ctx, Rect r) {
        long t = ctx.now;
        // Each flake's position is a pure function of its index and the frame time, so snow needs
        // no stored state. Its fall speed is 9 to 21 px per second from seed % 13, and it wraps to
        // the top after passing the bottom.
        for (int i = 0; i < 38; i++) {
            int seed = i * 7919;
            float speed = 9 + seed % 13;
            // The horizontal spread comes from the seed, plus a sine sway of plus or minus 6 px;
            // Math.max(1, ...) avoids a modulo by zero on an empty rect.
            float x = r.x + (seed * 31) % Math.max(1, r.w) + (float) Math.sin(t / 900.0 + i) * 6;
            float y = r.y + (float) ((t / 1000.0 * speed + seed % 500) % Math.max(1, r.h));
            Gfx.fillCircle(x, y, 1 + ((i % 3) * 0.5f), SNOW, 60 + (i % 4) * 20);
        }
    }

    /* ---------------- geometry ---------------- */

    public Rect buttonRect(String buttonId) {
        // Ids take the form "tab0" to "tab3", "claim" plus an index, "tele", "shop" and "door".
        // Unknown names give null, while a malformed index throws from parseInt or the array
        // access.
        if (buttonId.startsWith("tab")) return tabRects[Integer.parseInt(buttonId.substring(3))];
        if (buttonId.startsWith("claim")) return claimRects[Integer.parseInt(buttonId.substring(5))];
        return "tele".equals(buttonId) ? teleRect : "shop".equals(buttonId) ? shopRect
                : "door".equals(buttonId) ? doorRect : null;
    }

    // Base of this screen's widget keys for buttons, tooltips and animations.
    private static final long BASE_KEY = 0x1700_0000_0000L;

    /* ---------------- audit recorder ---------------- */

    /**
     * When set, every string that had to be cut is noted in CUT.
     */
    public static boolean recordCuts;
    /**
     * The list only grows while recordCuts is set; this class never clears it.
     */
    public static final java.util.List<String> CUT = new java.util.ArrayList<>();

    // ── wire state ──────────────────────────────────────────────────────────────

    public static final class Milestone {
        public int level;
        public int icon;
        public String label = "";
        public boolean reached;
    }
    public static final class Task {
        public String text = "";
        public int progress, amount, xp, tokens;
        public boolean done;
    }
    public static final class Goal {
        public String label = "";
        public int progress, target, yours, needed, flags, icon;
        /**
         * Goal flag bits as this class uses them: 1 open, 2 met, 4 claimed, 8 claimable.
         */
        public boolean has(int f) { return (flags & f) != 0; }
    }

    public static final class State {
        public int flags;
        public String status = "";          // footer line when there is no notice

        public int minutesLeft;
        public int level, maxLevel;
        public long xp, xpLevel, xpNext, tokens;
        public int surge;

        public String quest = "";
        public int questStage, shards, shardsNeeded;

        public int bossHp, bossPhase, bossMinutes;
        public String bossTime = "";

        public final java.util.List<Milestone> milestones = new java.util.ArrayList<>();
        public final java.util.List<Task> tasks = new java.util.ArrayList<>();

        public int adventToday, adventCanOpen;
        public int adventOpened;            // low 25 bits
        public String adventNote = "";

        public final java.util.List<Goal> goals = new java.util.ArrayList<>();
        public String notice = "";

        /**
         * Set when read succeeds; this class never reads it.
         */
        public long receivedAt;

        /**
         * State flag bits as this class uses them: 1 open on arrival, 2 event running, 4 shop
         * open, 8 shop unlocked, 16 boss up, 32 boss schedule on, 64 greeting shown, 128 teleport
         * allowed.
         */
        public boolean has(int f) { return (flags & f) != 0; }

        // ---- a 32-bit value sent as two u16 halves ----

        static long u32(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            // Java evaluates the left operand first, so the high half is read before the low half;
            // 0x0001 then 0x0002 gives 65538.
            return (long) in.u16() << 16 | in.u16();
        }

        public static State read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            State s = new State();
            // Every read must happen in the exact order the sender writes fields, because nothing
            // marks where one field ends and the next starts. Reordering or skipping any line
            // shifts everything after it.
            s.flags = in.u8();
            s.status = in.str(120);
            s.minutesLeft = in.u16();

            s.level = in.u8();
            s.maxLevel = in.u8();
            s.xp = u32(in);
            s.xpLevel = u32(in);
            s.xpNext = u32(in);
            s.tokens = u32(in);
            s.surge = in.u8();

            s.quest = in.str(120);
            s.questStage = in.u8();
            s.shards = in.u8();
            s.shardsNeeded = in.u8();

            s.bossHp = in.u8();
            s.bossPhase = in.u8();
            s.bossMinutes = in.u16();
            s.bossTime = in.str(24);

            // Each list is counted in one byte, with a maximum passed to count8: 12 milestones, 3
            // tasks and 6 goals.
            int ms = in.count8(12);
            for (int i = 0; i < ms; i++) {
                Milestone m = new Milestone();
                m.level = in.u8();
                m.icon = in.u16();
                m.label = in.str(34);
                m.reached = in.u8() != 0;
                s.milestones.add(m);
            }

            int nt = in.count8(3);
            for (int i = 0; i < nt; i++) {
                Task t = new Task();
                t.text = in.str(48);
                t.progress = in.u16();
                t.amount = in.u16();
                t.done = in.u8() != 0;
                t.xp = in.u16();
                t.tokens = in.u16();
                s.tasks.add(t);
            }

            s.adventToday = in.u8();
            // Built as an int rather than through u32; only the low 25 bits are read by
            // renderAdvent.
            s.adventOpened = in.u16() << 16 | in.u16();
            s.adventCanOpen = in.u8();
            s.adventNote = in.str(120);

            int ng = in.count8(6);
            for (int i = 0; i < ng; i++) {
                Goal g = new Goal();
                g.label = in.str(48);
                g.progress = in.u16();
                g.target = in.u16();
                g.yours = in.u16();
                g.needed = in.u16();
                g.flags = in.u8();
                g.icon = in.u16();
                s.goals.add(g);
            }

            s.notice = in.str(120);

            // These checks run only after the whole message has been read. adventToday above 25 is
            // rejected, and so is a level above max(1, maxLevel); with maxLevel 0, level 1 still
            // passes.
            if (s.adventToday > 25 || s.level > Math.max(1, s.maxLevel))
                throw new LansanorUiReader.MalformedException("advent " + s.adventToday + " level " + s.level);

            s.receivedAt = System.currentTimeMillis();
            return s;
        }
    }

}
