/*
 * Renders the seasonal event panel from the last state the server sent, and turns its buttons into
 * throttled commands back to the server. onMessage decodes a type 1 message into a fresh State
 * through State.read and swaps it in whole, while a type 2 message toggles the season theme. Each
 * render picks a three-column layout or a two-tab layout from the panel size. The card painters
 * share the compact flag and store the button rectangles they drew, which buttonRect hands out.
 * When recordCuts is set, the fit, paragraph and label helpers and the painters append a note to
 * CUT for each text or row that does not fit.
 */
package com.bribevex.lansanor.ui.halloween;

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
import java.util.List;

/**
 * The Goop-o'-Lantern Harvest screen: the Harvest Moon, the pitchfork and the Gourd Cache
 * side by side, or spread over two tabs when the window is small.
 */
public final class HalloweenScreen extends UiScreen {
    /**
     * Passed to the superclass and as the first argument of every sendCommand here; K below
     * carries the same value, 0x13, shifted 40 bits, and widget ids OR a small offset into its low
     * bits.
     */
    private static final int KIND = 19;

    /** Base of this screen's widget ids. */
    private static final long K = 0x13L << 40;

    /** Harvest colours. */
    static final int ORANGE = 0xFF8A1F, ORANGE_DARK = 0x8A3D0B, ORANGE_LIGHT = 0xFFC078;
    static final int PURPLE = 0x6B3FA0, PURPLE_LIGHT = 0xB48AE6;
    static final int NIGHT = 0x140F18, GOOP = 0x6CFF6A;

    /** When set, every text or row that does not fit is recorded in {@link #CUT}. */
    public static boolean recordCuts;
    /**
     * Static, so every instance shares it; entries are appended only while recordCuts is true, and
     * each names the text or row and how far it overran.
     */
    public static final List<String> CUT = new ArrayList<>();

    /**
     * Null until the first type 1 message and again after onReset, and render shows a waiting
     * message while it is null; each update replaces it whole rather than changing it in place.
     */
    private State state;
    /**
     * Changed only by a click on a tab and kept across renders, so the chosen tab survives a
     * resize.
     */
    private int tab;          // 0 = moon + fork, 1 = creatures + cache
    /**
     * Recomputed near the start of each render that has a state, before any card is painted, so
     * renderMoon, renderFork and renderCache read the value for the current frame.
     */
    private boolean compact;
    /**
     * sentAt backs the SEND_GAP throttle in send; refreshedAt is stamped in onOpen and paces the
     * LIVE refresh in render, which does not go through send.
     */
    private long sentAt, refreshedAt;

    public HalloweenScreen() { super(KIND); }

    public State state() { return state; }

    @Override public void onMessage(int type, LansanorUiReader in)
            throws LansanorUiReader.MalformedException {
        // The server switches the season theme on and off.
        if (type == 2) {
            // Any byte other than 1 counts as off.
            boolean on = in.u8() == 1;
            // Switching on always sets season 1; switching off resets the theme only when the
            // current season is 1, so another season value is left in place, while the side panel
            // flag follows the message either way.
            if (on || Theme.season() == 1) {
                Theme.setSeason(on ? 1 : 0);
            }
            SpUi.setHalloween(on);
            return;
        }
        // Every message type other than 1 and 2 is ignored.
        if (type != 1) return;
        // A MalformedException from read propagates before the assignment, so the previous state
        // stays on screen.
        State s = State.read(in);
        state = s;
        // The server can ask for the screen to be opened.
        if (s.has(State.OPEN) && !LansanorUi.isOpen(this)) LansanorUi.open(this);
    }

    /**
     * One Gourd Cache prize as decoded by State.read; renderCache shows chance with one decimal
     * place, so 1250 reads as 12.5%.
     */
    public static final class Pool {
        public static final int REMOVED = 0x1;
        public static final int RARE = 0x2;
        public int icon;
        public String label = "";
        public int chance;        // hundredths of a percent
        /**
         * Bit flags REMOVED and RARE; a removed prize is drawn struck through, with "owned" in
         * place of its chance.
         */
        public int flags;
        public boolean removed() { return (flags & REMOVED) != 0; }
    }

    /**
     * One creature row: the name and level, the token range min to max for a kill, and the zone
     * text shown under the row or in its tooltip.
     */
    public static final class Tier {
        public String name = "", zone = "";
        public int level, min, max;
    }

    public static final class State {
        public static final int OPEN = 0x1, LIVE = 0x2, CACHE_OPEN = 0x4,
                BOSS = 0x8, RISING = 0x10, FREE_FORK = 0x20;

        /**
         * bossHp is drawn as a percentage from 0 to 100, and risingSeconds counts down from
         * receivedAt.
         */
        public int flags, revision, minutesLeft, kills, target, bossHp, risingSeconds;
        /**
         * ownedTier and wieldedTier are 1-based positions in forks, with 0 meaning none; read
         * rejects a value above forks.size().
         */
        public int ownedTier, wieldedTier, setBonus, cacheCost;
        public int lastItem, lastAmount;
        /**
         * receivedAt is stamped locally when the message is decoded and is not read from the
         * message.
         */
        public long tokens, receivedAt;
        public String status = "", notice = "";
        /**
         * Index 0 is tier 1, so tier n is forks.get(n - 1).
         */
        public final List<int[]> forks = new ArrayList<>();   // icon, cost, %boss
        /**
         * In p[1], bit 0x1 means owned and bit 0x2 means worn, as tested in renderFork.
         */
        public final List<int[]> set = new ArrayList<>();     // icon, flags
        public final List<Pool> pool = new ArrayList<>();
        public final List<Tier> tiers = new ArrayList<>();

        public boolean has(int f) { return (flags & f) != 0; }

        /**
         * Fields are read in one fixed order that must match the sender byte for byte, and each
         * list is preceded by its own count8. A read failure or the tier check below throws
         * MalformedException, and then no State is returned.
         */
        public static State read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            State s = new State();
            s.revision = in.u16();
            s.flags = in.u8();
            s.status = in.str(120);
            s.minutesLeft = in.u16();
            s.kills = in.u16();
            s.target = in.u16();
            s.bossHp = in.u8();
            s.risingSeconds = in.u16();
            // Tokens arrive as two u16 halves, high half first, so 0x0001 followed by 0x0002 gives
            // 65538.
            s.tokens = ((long) in.u16() << 16) | in.u16();
            s.ownedTier = in.u8();
            s.wieldedTier = in.u8();
            int forks = in.count8(8);
            // Each pitchfork entry is {icon, cost, boss damage percent}, matching the indexes
            // renderFork uses.
            for (int i = 0; i < forks; i++) s.forks.add(new int[] {in.u16(), in.u16(), in.u8()});
            s.setBonus = in.u8();
            int set = in.count8(6);
            for (int i = 0; i < set; i++) s.set.add(new int[] {in.u16(), in.u8()});
            s.cacheCost = in.u16();
            int pool = in.count8(10);
            for (int i = 0; i < pool; i++) {
                Pool p = new Pool();
                p.icon = in.u16(); p.label = in.str(34); p.chance = in.u16(); p.flags = in.u8();
                s.pool.add(p);
            }
            int tiers = in.count8(6);
            for (int i = 0; i < tiers; i++) {
                Tier t = new Tier();
                t.name = in.str(24); t.level = in.u16(); t.min = in.u16(); t.max = in.u16();
                t.zone = in.str(44);
                s.tiers.add(t);
            }
            s.notice = in.str(120);
            s.lastItem = in.u16();
            s.lastAmount = in.u16();

            // Reject a tier that points past the pitchforks that were sent.
            if (s.ownedTier > s.forks.size() || s.wieldedTier > s.forks.size())
                throw new LansanorUiReader.MalformedException("tier " + s.ownedTier);
            s.receivedAt = System.currentTimeMillis();
            return s;
        }
    }

    /**
     * Stamps the refresh clock that render compares against ctx.now to pace the LIVE refreshes.
     */
    @Override public void onOpen() { refreshedAt = System.currentTimeMillis(); }
    @Override public void onClose() {
        // A RuntimeException from sending is swallowed, so closing the screen still completes when
        // the command cannot be sent.
        try { LansanorUi.sendCommand(KIND, "close"); } catch (RuntimeException ignored) { }
    }

    /**
     * Drops the state so the next render shows the waiting message, and turns off both the season
     * theme and the side panel flag that type 2 messages set.
     */
    @Override public void onReset() { state = null; Theme.setSeason(0); SpUi.setHalloween(false); }

    /**
     * TICK paces the LIVE refreshes in render, and SEND_GAP is the shortest time allowed between
     * two commands sent through send.
     */
    private static final long TICK = 5_000L, SEND_GAP = 600L;

    @Override public int preferredWidth() { return 700; }
    @Override public int preferredHeight() { return 440; }
    @Override public int minWidth() { return 508; }
    /**
     * A panel at these minimum sizes falls under the compact thresholds in render, which are below
     * 600 wide or below 400 high.
     */
    @Override public int minHeight() { return 330; }

    /**
     * Returns the rectangle a button was last drawn in, or null for an unknown id or for a button
     * the current layout skipped; the tab branches and the wide layout set to null the rectangles
     * they do not draw.
     */
    public Rect buttonRect(String id) {
        return "tele".equals(id) ? teleRect : "fork".equals(id) ? forkRect
             : "roll".equals(id) ? rollRect : "tab0".equals(id) ? tab0Rect
             : "tab1".equals(id) ? tab1Rect : null;
    }

    private Rect forkRect, rollRect, teleRect, tab0Rect, tab1Rect;

    /** Text.fit, recording the cut when asked to. */
    private static String fit(RSFont f, String s, int maxWidth) {
        // Compares the fitted result with the input, so any shortening is recorded together with
        // the measured width and the limit.
        String r = Text.fit(f, s, maxWidth);
        if (recordCuts && s != null && !r.equals(s))
            CUT.add(s + " (" + Text.width(f, s) + " > " + maxWidth + "px)");
        return r;
    }

    /** Text.paragraph, recording a paragraph that needs more than maxLines. */
    private static int paragraph(RSFont f, String s, int x, int y, int maxWidth, int maxLines, int color) {
        // Wraps once here only to measure when recording; the drawing call does its own wrapping.
        if (recordCuts && Text.wrap(f, s, maxWidth).size() > maxLines)
            CUT.add("paragraph '" + s + "' needs " + Text.wrap(f, s, maxWidth).size() + " lines > " + maxLines);
        // Returns whatever Text.paragraph returns, and renderMoon adds that value to its y cursor
        // to place the teleport button below the status text.
        return Text.paragraph(f, s, x, y, maxWidth, maxLines, color, 0);
    }

    /** A button label, recorded when it is wider than the button. */
    private static String label(String s, Rect btn) {
        // Never shortens the text; it only records, and it uses the button width minus 8 as the
        // room.
        if (recordCuts && Text.width(Text.bold, s) > btn.w - 8)
            CUT.add("button '" + s + "' (" + Text.width(Text.bold, s) + " > " + (btn.w - 8) + "px)");
        return s;
    }

    /** Ignores a send within SEND_GAP ms of the last one, so a double click sends once. */
    private boolean send(String action, int... args) {
        long now = System.currentTimeMillis();
        // sentAt starts at 0, so the first send goes through. A blocked call returns false and
        // leaves sentAt unchanged, so the gap counts from the last command that was actually sent.
        if (now - sentAt < SEND_GAP) return false;
        sentAt = now;
        LansanorUi.sendCommand(KIND, action, args);
        return true;
    }

    /** Minutes as "2d 3h", "3h 20m" or "20m"; 65535 means it has no set end. */
    static String minutes(int min) {
        if (min == 65535) return "until the Owner ends it";
        // Example: 3000 gives 2 days with 120 minutes left over, so "2d 2h"; 200 gives "3h 20m";
        // and 45 gives "45m". Once days show, the minutes are dropped.
        int days = min / 1440, hours = (min % 1440) / 60, mins = min % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ").append(hours).append("h");
        else if (hours > 0) sb.append(hours).append("h ").append(mins).append("m");
        else sb.append(mins).append("m");
        return sb.toString();
    }

    /**
     * Groups thousands with the default locale's separator, so 12345 shows as 12,345 in an English
     * locale.
     */
    static String amount(long n) { return String.format("%,d", n); }

    /** Ordered from longest to shortest; the first that fits beside the title is used. */
    static String subtitle(State s, int panelW) {
        // Returns null when there is no state yet, so the frame gets no subtitle before the first
        // update.
        if (s == null) return null;
        String[] forms;
        if (s.has(State.LIVE))
            forms = new String[] {"Ends in " + minutes(s.minutesLeft)};
        else if (s.has(State.CACHE_OPEN))
            forms = new String[] {"The Harvest is over - the Gourd Cache closes in " + minutes(s.minutesLeft),
                "Over - the shop closes in " + minutes(s.minutesLeft),
                "Shop open " + minutes(s.minutesLeft)};
        else
            forms = new String[] {"Returns every Halloween", "Back next Halloween"};
        // The room beside the title is the panel width less fixed margins of 12, 40, 30 and 10 px
        // and less the bold title width; at 700 px wide that is 608 px minus the title.
        int room = panelW - 12 - 40 - 30
            - Text.width(Text.bold, "Goop-o'-Lantern Harvest") - 10;
        for (String f : forms) if (Text.width(Text.small, f) <= room) return f;
        // When even the shortest form is too wide, it is cut with fit, which also records the cut.
        return fit(Text.small, forms[forms.length - 1], room);
    }

    /**
     * Paints one frame: the frame and subtitle, then either the three cards side by side or the
     * tabbed pair, then the footer. It returns early after a close click or while no state has
     * arrived, so in those frames no refresh is sent and no button rectangle changes.
     */
    @Override public void render(UiContext ctx, Rect panel) {
        State s = state;
        Widgets.Frame frame = Widgets.frame(ctx, panel, "Goop-o'-Lantern Harvest", subtitle(s, panel.w));
        if (frame.closeClicked) { LansanorUi.close(); return; }
        if (s == null) { Widgets.emptyState(frame.content, null, "Waking the patch...", null); return; }

        // While the Harvest runs, ask for fresh state every TICK ms.
        if (s.has(State.LIVE) && ctx.now - refreshedAt > TICK) {
            // The timer is reset before the send; this refresh bypasses send, so it neither waits
            // for SEND_GAP nor moves sentAt.
            refreshedAt = ctx.now;
            LansanorUi.sendCommand(KIND, "refresh");
        }

        Rect c = frame.content.inset(8);
        // Either dimension under its threshold switches to tabs, so a 700 by 380 panel is compact
        // even though it is wide enough.
        compact = panel.h < 400 || panel.w < 600;

        // Wrap the footer first so the body leaves room for it.
        String notice = !s.notice.isEmpty() ? s.notice
            : ("Only pitchforks hurt the Goop-o'-Lantern."
                + (compact ? " Each Harvest piece you wear adds pitchfork damage."
                           : " Each Harvest piece you wear adds to your pitchfork's damage."));
        // Wrapped to the content width minus 8 and kept to two lines, so the body height below can
        // be fixed before any card is drawn.
        List<String> footLines = Text.wrap(Text.small, notice, c.w - 8);
        if (footLines.size() > 2) {
            footLines = footLines.subList(0, 2);
            if (recordCuts)
                CUT.add("footer: " + notice);
        }
        int lh = Text.lineHeight(Text.small);
        // With a line height of 12, two lines give 28 px; the 18 px floor keeps a footer band even
        // for one short line.
        int footH = Math.max(18, footLines.size() * lh + 4);
        // The body stops footH plus a 6 px gap above the bottom, leaving the band the footer uses.
        Rect body = new Rect(c.x, c.y, c.w, c.h - footH - 6);

        if (compact) {
            renderTabs(ctx, body, s);
        } else {
            // Column widths come from the width minus two 6 px gaps. At a body width of 600 that
            // is 588, giving 182 left and 194 middle, and the right column takes the remaining
            // 212, so rounding leaves no gap at the edge.
            int leftW = (body.w - 12) * 31 / 100;
            int midW = (body.w - 12) * 33 / 100;
            Rect left = new Rect(body.x, body.y, leftW, body.h);
            Rect mid = new Rect(left.right() + 6, body.y, midW, body.h);
            Rect right = new Rect(mid.right() + 6, body.y, body.right() - mid.right() - 6, body.h);
            // The wide layout draws the creature tiers inside the moon card, so renderCreatures is
            // not used here.
            renderMoon(ctx, left, s, true);
            renderFork(ctx, mid, s);
            renderCache(ctx, right, s);
            // The tabs are not drawn in this layout, so buttonRect reports them as absent.
            tab0Rect = tab1Rect = null;
        }

        // The footer, at most two centred lines.
        Rect foot = new Rect(c.x, c.bottom() - footH, c.w, footH);
        // The lines are centred vertically in the footer band; a server notice is drawn in
        // ORANGE_LIGHT and the default text in another colour.
        int fy = foot.y + (foot.h - footLines.size() * lh) / 2;
        for (String l : footLines) {
            Text.center(Text.small, l, foot.cx(), fy,
                s.notice.isEmpty() ? 10722696 : ORANGE_LIGHT, 0);
            fy += lh;
        }
    }

    static final String[] TABS = {"Moon & Pitchfork", "Creatures & Gourd Cache"};

    /** In a small window the four cards share two tabs. */
    private void renderTabs(UiContext ctx, Rect body, State s) {
        int th = 22;
        // The two tabs split the width around a 6 px gap, and the second tab takes the remainder,
        // so an odd leftover pixel goes to it.
        int tw = (body.w - 6) / 2;
        for (int i = 0; i < 2; i++) {
            Rect t = new Rect(body.x + i * (tw + 6), body.y,
                i == 0 ? tw : body.right() - (body.x + tw + 6), th);
            if (i == 0) tab0Rect = t; else tab1Rect = t;
            boolean sel = tab == i;
            boolean hot = ctx.hover(t);
            // Each tab has its own animation id under K, driven by hover; the value a blends the
            // idle colours toward their hover colours.
            float a = ctx.anim(K | 0x3c | i, hot);
            Gfx.fillRoundRect(t.x, t.y, t.w, t.h, 4,
                sel ? 2825523 : Gfx.mix(NIGHT, 2234410, a), 235);
            Gfx.roundRect(t.x, t.y, t.w, t.h, 4,
                sel ? ORANGE : Gfx.mix(Theme.WELL_EDGE, ORANGE_DARK, a), 230);
            if (sel) Gfx.fillRect(t.x + 6, t.bottom() - 3, t.w - 12, 2, ORANGE, 230);
            Text.center(Text.bold, fit(Text.bold, TABS[i], t.w - 10), t.cx(),
                Text.centerY(Text.bold, t.y, t.h - 2),
                sel ? ORANGE_LIGHT : Gfx.mix(10722696, 15525071, a), 0);
            // The click updates tab before the area below is drawn, so the newly chosen tab shows
            // in the same frame.
            if (ctx.clicked(t)) tab = i;
        }
        // The cards start 4 px below the 22 px tab row.
        Rect area = new Rect(body.x, body.y + th + 4, body.w, body.h - th - 4);
        if (tab == 0) {
            // The moon takes 46% of the width and the pitchfork the rest, and the moon is drawn
            // without its tier rows.
            int lw = (area.w - 6) * 46 / 100;
            renderMoon(ctx, new Rect(area.x, area.y, lw, area.h), s, false);
            renderFork(ctx, new Rect(area.x + lw + 6, area.y, area.right() - area.x - lw - 6, area.h), s);
            // The cache is not on this tab, so its roll button is reported as absent.
            rollRect = null;
        } else {
            // The creatures take 42% of the width here and the cache the rest.
            int lw = (area.w - 6) * 42 / 100;
            renderCreatures(ctx, new Rect(area.x, area.y, lw, area.h), s);
            renderCache(ctx, new Rect(area.x + lw + 6, area.y, area.right() - area.x - lw - 6, area.h), s);
            // The moon and pitchfork cards are not on this tab, so their buttons are reported as
            // absent.
            forkRect = teleRect = null;
        }
    }

    /** The creatures that give tokens: level, tokens a kill and where they are. */
    private void renderCreatures(UiContext ctx, Rect r, State s) {
        Rect in = card(r, "THE CREATURES");
        int lh = Text.lineHeight(Text.small);
        int y = in.y;
        for (int i = 0; i < s.tiers.size(); i++) {
            Tier t = s.tiers.get(i);
            String tokens = t.min + "-" + t.max;
            List<String> zone = Text.wrap(Text.small, t.zone, in.w - 20);
            // A row grows by one line height for each wrapped zone line, so a name line plus two
            // zone lines at a line height of 12 gives 12 + 4 + 24 + 3 = 43 px.
            int rowH = lh + 4 + zone.size() * lh + 3;
            Gfx.fillRoundRect(in.x, y, in.w, rowH, 3,
                (i % 2 == 0) ? Theme.CARD : Theme.CARD_TOP, 200);
            // The dots blend from ORANGE_DARK toward ORANGE by row index in thirds, and the row at
            // index 3 is purple instead.
            Gfx.fillCircle(in.x + 8, y + 4 + lh / 2f, 4,
                i == 3 ? PURPLE_LIGHT : Gfx.mix(ORANGE_DARK, ORANGE, i / 3f), 256);
            // The token range is measured first, so the name is fitted into the space left beside
            // it.
            int tokW = Text.width(Text.small, tokens);
            Text.draw(Text.small, fit(Text.small, t.name + " (" + t.level + ")",
                in.w - 16 - tokW - 10), in.x + 16, y + 3, 15525071, 0);
            Text.right(Text.small, tokens, in.right() - 4, y + 3, ORANGE_LIGHT, 0);
            int zy = y + 3 + lh;
            for (String z : zone) {
                Text.draw(Text.small, z, in.x + 16, zy, 7236445, 0);
                zy += lh;
            }
            // These tooltip ids are the same as those of the moon card's tier rows; the two sets
            // are never drawn in the same layout.
            ctx.tooltip(new Rect(in.x, y, in.w, rowH), K | (0x0a + i),
                t.zone + " - " + t.min + "-" + t.max + " tokens a kill");
            // Rows do not stop at the card bottom; any overflow is only recorded below.
            y += rowH + 3;
        }
        String note = "Tokens a kill. Every kill fills the Harvest Moon.";
        // The closing note is drawn only when two lines fit above the card bottom.
        if (lh * 2 + y <= in.bottom())
            Text.paragraph(Text.small, note, in.x + 2, y + 2, in.w - 4, 2, 10722696, 0);
        else if (recordCuts)
            CUT.add("creatures note (no room)");
        // Report rows that run past the bottom of the card.
        if (recordCuts && y - 3 > in.bottom() + 4)
            CUT.add("creature rows overflow the card by " + (y - 3 - in.bottom()) + "px");
    }

    /** Draws a card with a heading; returns the area below the heading. */
    static Rect card(Rect r, String heading) {
        Widgets.well(r);
        Gfx.gradientV(r.x + 1, r.y + 1, r.w - 2, 20, 2825523, 1445659, 200);
        Gfx.hline(r.x + 4, r.y + 21, r.w - 8, ORANGE_DARK, 200);
        Text.draw(Text.small, heading, r.x + 8, r.y + 5, ORANGE_LIGHT, 0);
        // The returned area starts 26 px down, under the 20 px heading band and its rule, and is
        // inset 6 px at each side.
        return new Rect(r.x + 6, r.y + 26, r.w - 12, r.h - 30);
    }

    /** The Harvest Moon: kills toward the target, or the boss's health once it is awake. */
    private void renderMoon(UiContext ctx, Rect r, State s, boolean withTiers) {
        Rect in = card(r, "THE HARVEST MOON");
        // The radius is 32 px when compact and 44 px when wide, and the centre sits rad + 8 below
        // the top of the card content.
        float rad = compact ? 32 : 44, cx = in.cx(), cy = in.y + rad + 8;
        boolean boss = s.has(State.BOSS), rising = s.has(State.RISING), live = s.has(State.LIVE);
        // Fill is the boss health share while the boss is up, and otherwise kills over target
        // clamped to 1; a target of 0 or less gives 0. Example: 150 of 600 kills gives 0.25.
        float fill = boss ? s.bossHp / 100f
            : (s.target <= 0 ? 0 : Math.min(1f, (float) s.kills / s.target));
        float pulse = ctx.pulse();

        // A glow, then the moon, filled from the bottom through a clip.
        int glow = boss ? GOOP : ORANGE;
        // Six rings step outward by 2 px each. Their alpha falls from the full base at the inner
        // ring to a sixth of it at the outer ring, and the base pulses while the boss is rising or
        // awake.
        for (int i = 6; i >= 1; i--)
            Gfx.ring(cx, cy, rad + i * 2, 2, glow,
                (int) ((rising || boss ? 26 + pulse * 30 : 14) * (7 - i) / 6f));
        Gfx.fillCircle(cx, cy, rad, NIGHT, 256);
        // The clip top rises with fill; at 0.25 it sits at cy + rad / 2, so the lit disc shows
        // only over the bottom quarter of the diameter.
        int top = (int) (cy + rad - rad * 2 * fill);
        Gfx.pushClip((int) (cx - rad), top, (int) (rad * 2) + 1, (int) (cy + rad) - top + 1);
        Gfx.fillCircle(cx, cy, rad, boss ? 3836460 : Gfx.mix(ORANGE_DARK, ORANGE, 0.6f + 0.4f * fill), 256);
        Gfx.fillCircle(cx - rad * 0.25f, cy - rad * 0.2f, rad * 0.55f, boss ? 5686332 : ORANGE_LIGHT, 60);
        Gfx.popClip();
        // Craters, so it reads as a moon and not a target.
        Gfx.fillCircle(cx + 14, cy - 12, 6, 0x000000, 40);
        Gfx.fillCircle(cx - 16, cy + 14, 8, 0x000000, 34);
        Gfx.fillCircle(cx + 6, cy + 22, 4, 0x000000, 40);
        // The outline is drawn after popClip, so it circles the whole moon whatever the fill.
        Gfx.ring(cx, cy, rad, 2, boss ? GOOP : ORANGE, 230);

        // The boss percentage is shown as sent, while the kill percentage is truncated, so a fill
        // of 0.999 shows as 99%.
        String big = boss ? (s.bossHp + "%") : ((int) (fill * 100) + "%");
        Text.center(Text.bold, big, (int) cx, (int) cy - 7, 15525071, 0);

        int ty = (int) (cy + rad + 8);
        String line;
        int lineCol = 15525071;
        // The line is chosen in this order: not live, then boss awake, then the rising countdown,
        // then the kill count.
        if (!live) { line = "The moon has set"; lineCol = 7236445; }
        else if (boss) { line = "IT IS AWAKE!"; lineCol = GOOP; }
        else if (rising) {
            // The countdown runs locally from the seconds sent and the receive time: 125 s sent
            // with 5 s since receipt gives 2:00. The value is clamped at zero, so it never goes
            // negative.
            long left = Math.max(0, s.risingSeconds - (ctx.now - s.receivedAt) / 1000);
            line = "It rises in " + (left / 60) + ":" + String.format("%02d", left % 60);
            lineCol = ORANGE_LIGHT;
        } else line = amount(s.kills) + " / " + amount(s.target) + " kills";
        Text.center(Text.bold, fit(Text.bold, line, in.w), in.cx(), ty, lineCol, 0);
        ty += 16;
        int statusLines = compact ? 5 : 3;
        // The status text gets five lines in the compact card and three in the wide one.
        ty += paragraph(Text.small, s.status, in.x + 2, ty, in.w - 4, statusLines, 10722696) + 4;

        // The teleport button spans the card width and is enabled only while the Harvest is live.
        Rect tele = new Rect(in.x, ty, in.w, 24);
        teleRect = tele;
        if (Widgets.button(ctx, tele, K | 1, label("Go to the Hollow Patch", tele),
                Widgets.ButtonStyle.SECONDARY, live))
            send("tele");
        ctx.tooltip(tele, K | 2, live ? "The Haunted Woods east of Canifis - Old Hob's camp"
            : "The Harvest isn't running");
        int ty2 = tele.bottom() + 6;
        if (recordCuts && tele.bottom() > in.bottom() + 4)
            CUT.add("teleport button below the moon card by " + (tele.bottom() - in.bottom()) + "px");
        // Tier rows are 17 px tall, each keeping a 2 px gap, and the loop stops at the first row
        // that would cross the card bottom.
        if (withTiers) {
            for (int i = 0; i < s.tiers.size(); i++) {
                Tier t = s.tiers.get(i);
                int rowH = 17;
                if (ty2 + rowH > in.bottom()) {
                    if (recordCuts)
                        CUT.add("creature row " + t.name + " has no room");
                    break;
                }
                Gfx.fillRoundRect(in.x, ty2, in.w, rowH - 2, 3,
                    (i % 2 == 0) ? Theme.CARD : Theme.CARD_TOP, 200);
                Gfx.fillCircle(in.x + 8, ty2 + 7.5f, 4, i == 3 ? PURPLE_LIGHT : Gfx.mix(ORANGE_DARK, ORANGE, i / 3f), 256);
                Text.draw(Text.small, fit(Text.small, t.name + " (" + t.level + ")", in.w - 70), in.x + 16, ty2 + 2, 15525071, 0);
                Text.right(Text.small, t.min + "-" + t.max, in.right() - 4, ty2 + 2, ORANGE_LIGHT, 0);
                Rect row = new Rect(in.x, ty2, in.w, rowH - 2);
                ctx.tooltip(row, K | (0x0a + i), t.zone + " - " + t.min + "-" + t.max + " tokens a kill");
                ty2 += rowH;
            }
        } else if (live && !boss) {
            // Without tier rows, a hint is drawn while the event is live and the boss is not up,
            // and only when two lines fit.
            if (Text.lineHeight(Text.small) * 2 + ty2 <= in.bottom())
                paragraph(Text.small,
                    "Kill the creatures (other tab) to fill it - then only pitchforks hurt the boss.",
                    in.x + 2, ty2, in.w - 4, 3, 7236445);
        }
    }

    /** The pitchfork card: the owned tier, the tier ladder, the claim or upgrade button,
     *  the tokens and the Harvest set. */
    private void renderFork(UiContext ctx, Rect r, State s) {
        Rect in = card(r, "YOUR PITCHFORK");
        int tiers = s.forks.size(), owned = s.ownedTier;

        if (compact) {
            // In a compact card the token count sits in the heading row.
            String tok = amount(s.tokens) + " tokens";
            int tw0 = Text.width(Text.small, tok);
            // The token count is right-aligned in the heading band of the outer card rectangle,
            // and the token icon is placed to the left of the text.
            Text.right(Text.small, tok, r.right() - 8, r.y + 5, ORANGE_LIGHT, 0);
            Icons.drawItemFit(32733, r.right() - 8 - tw0 - 10, r.y + 10, 14, Icons.Style.NORMAL, 256);
            if (recordCuts
                    && Text.width(Text.small, "YOUR PITCHFORK") + tw0 + 30 > r.w - 16)
                CUT.add("pitchfork heading + tokens overlap");
        }

        // The owned pitchfork, or a silhouette of the first one.
        int icon = owned > 0 ? s.forks.get(owned - 1)[0] : (tiers > 0 ? s.forks.get(0)[0] : -1);
        int slotSize = compact ? 50 : 64;
        Rect slot = new Rect(in.x + 4, in.y + (compact ? 2 : 4), slotSize, slotSize);
        Gfx.fillRoundRect(slot.x, slot.y, slot.w, slot.h, 6, NIGHT, 230);
        Gfx.roundRect(slot.x, slot.y, slot.w, slot.h, 6,
            owned > 0 ? ORANGE : Theme.WELL_EDGE, 230);
        // icon is -1 when no pitchforks were sent, and any id of 0 or less is skipped.
        if (icon > 0)
            Icons.drawLarge(icon, slot.cx(), slot.cy(), slotSize - 8,
                owned > 0 ? Icons.Style.NORMAL : Icons.Style.SILHOUETTE, 256);

        int tx = slot.right() + 8, tw = in.right() - tx;
        Text.draw(Text.bold, fit(Text.bold, owned > 0 ? "Tier " + owned + " of " + tiers
            : "No pitchfork", tw), tx, slot.y + 2, 15915406, 0);
        // owned - 1 stays inside forks because State.read rejects an ownedTier above forks.size().
        if (owned > 0) {
            Text.draw(Text.small, fit(Text.small, s.forks.get(owned - 1)[2] + "% damage on the boss",
                tw), tx, slot.y + 18, ORANGE_LIGHT, 0);
            Text.draw(Text.small, s.wieldedTier > 0 ? "Wielded" : "Not wielded", tx, slot.y + 31,
                s.wieldedTier > 0 ? GOOP : 7236445, 0);
        } else
            paragraph(Text.small, "Old Hob gives the first one away for free.", tx, slot.y + 18, tw, 3, 10722696);

        // One pip per tier, lit up to the owned one.
        int pipY = slot.bottom() + 10;
        // The pips spread across the width minus 24 px: with 5 tiers and a 200 px card the gap is
        // 176 / 4 = 44 px, and a single tier sits at the left edge.
        float gap = tiers <= 1 ? 0f : (float) (in.w - 24) / (tiers - 1);
        for (int i = 0; i < tiers; i++) {
            float px = in.x + 12 + i * gap;
            if (i > 0)
                Gfx.line(px - gap + 6, pipY, px - 6, pipY, 2,
                    i < owned ? ORANGE : Theme.WELL_EDGE, 220);
            // Pip i stands for tier i + 1, so with ownedTier 2 the pips T1 and T2 light up.
            boolean got = i < owned;
            Gfx.fillCircle(px, pipY, 6, got ? ORANGE : NIGHT, 256);
            Gfx.ring(px, pipY, 6, 1.4f, got ? ORANGE_LIGHT : 7236445, 230);
            Text.center(Text.small, "T" + (i + 1), (int) px, pipY + 9,
                got ? 15525071 : 7236445, 0);
        }

        int y = pipY + (compact ? 24 : 26);
        boolean shop = s.has(State.CACHE_OPEN);

        int btnH = compact ? 24 : 30;
        // The button sits below a caption line at y. It is stored in forkRect even when no branch
        // below draws a button, as for a player with no pitchfork and no free claim.
        Rect btn = new Rect(in.x, y + (compact ? 14 : 16), in.w, btnH);
        forkRect = btn;
        // Both action buttons in this card are enabled only while the Gourd Cache is open.
        if (s.has(State.FREE_FORK)) {
            Text.draw(Text.small, fit(Text.small, "Claim your free tier 1 pitchfork:", in.w), in.x, y, 10722696, 0);
            if (Widgets.button(ctx, btn, K | 0x14, label("Claim pitchfork", btn), Widgets.ButtonStyle.PRIMARY, shop))
                send("claim");
        } else if (owned > 0 && owned < tiers) {
            // forks is 0-based, so index owned holds the next tier; with owned 2 this reads entry
            // 2, which is tier 3.
            int[] next = s.forks.get(owned);
            String nextLine = "Next: tier " + (owned + 1) + " - " + next[2] + "% boss damage";
            // Falls back to a shorter caption when the full one is wider than the card.
            if (Text.width(Text.small, nextLine) > in.w) nextLine = "Next: T" + (owned + 1) + " - " + next[2] + "% boss dmg";
            Text.draw(Text.small, fit(Text.small, nextLine, in.w), in.x, y, 10722696, 0);
            // afford compares tokens with the next tier's cost, and the tooltip shows any
            // shortfall; for example, 400 tokens against a cost of 1,000 shows 600 more.
            boolean afford = s.tokens >= next[1];
            String lbl = "Upgrade (" + amount(next[1]) + " tokens)";
            if (Text.width(Text.bold, lbl) > btn.w - 12) lbl = "Upgrade: " + amount(next[1]);
            if (Widgets.button(ctx, btn, K | 0x15, label(lbl, btn),
                    Widgets.ButtonStyle.PRIMARY, shop && afford))
                send("upgrade", owned + 1);
            ctx.tooltip(btn, K | 0x16, !shop ? "The Harvest is over"
                : (afford ? "Uses your tier " + owned + " pitchfork and the tokens"
                    : "You need " + amount(next[1] - s.tokens) + " more tokens in your inventory"));
        } else if (owned >= tiers && tiers > 0) {
            Text.draw(Text.small, "The best pitchfork there is.", in.x, y, GOOP, 0);
            Widgets.button(ctx, btn, K | 0x17, label("Fully upgraded", btn), Widgets.ButtonStyle.SECONDARY, false);
        }

        // The tokens and the Harvest set go below the button, if there is room.
        int y2 = btn.bottom() + (compact ? 8 : 10);
        // Only the wide card has the token strip, since the compact card shows tokens in its
        // heading.
        if (!compact) {
            Gfx.fillRoundRect(in.x, y2, in.w, 26, 4, NIGHT, 220);
            Icons.drawItemFit(32733, in.x + 14, y2 + 13, 22, Icons.Style.NORMAL, 256);
            Text.draw(Text.bold, amount(s.tokens), in.x + 30, y2 + 6, ORANGE_LIGHT, 0);
            Text.right(Text.small, "tokens", in.right() - 6, y2 + 8, 10722696, 0);
            y2 += 34;
        }

        int sz = compact ? 32 : 34;
        int setH = 14 + sz;
        // The set row needs 14 px for its caption plus one slot height, and it may extend up to 4
        // px past the card bottom.
        if (y2 + setH <= in.bottom() + 4) {
            Text.draw(Text.small, "HARVEST SET  +" + s.setBonus + "% worn", in.x, y2,
                s.setBonus > 0 ? GOOP : 10722696, 0);
            // The slots are centred: 4 pieces of 34 px with 4 px gaps take 148 px, so in a 200 px
            // card they start 26 px in.
            int n = s.set.size(), sx = in.x + (in.w - n * sz - (n - 1) * 4) / 2;
            for (int i = 0; i < n; i++) {
                int[] p = s.set.get(i);
                boolean ownedPiece = (p[1] & 1) != 0, worn = (p[1] & 2) != 0;
                Rect ps = new Rect(sx + i * (sz + 4), y2 + 14, sz, sz);
                Gfx.fillRoundRect(ps.x, ps.y, ps.w, ps.h, 4, NIGHT, 230);
                Gfx.roundRect(ps.x, ps.y, ps.w, ps.h, 4,
                    worn ? GOOP : (ownedPiece ? ORANGE_DARK : Theme.WELL_EDGE), 230);
                Icons.drawItemFit(p[0], ps.cx(), ps.cy(), sz - 6,
                    ownedPiece ? Icons.Style.NORMAL : Icons.Style.LOCKED, 256);
                ctx.tooltip(ps, K | (0x1e + i), worn ? "Worn"
                    : (ownedPiece ? "Owned - wear it for the bonus" : "From pumpkins, mobs, the boss and the Gourd Cache"));
            }
        } else if (recordCuts)
            CUT.add("Harvest set row has no room (" + (y2 + setH - in.bottom()) + "px short)");
    }

    /** The Gourd Cache: every prize with its chance, the roll button and the last roll. */
    private void renderCache(UiContext ctx, Rect r, State s) {
        Rect in = card(r, "THE GOURD CACHE");

        Text.draw(Text.small, "Your chances - nothing hidden:", in.x, in.y, 10722696, 0);
        int y = in.y + (compact ? 14 : 16);
        // The bottom keeps room for the roll button, the 40 px last-roll box in the wide card, and
        // 8 px more; room is what is left for the prize rows.
        int btnH = compact ? 24 : 30, lastH = compact ? 0 : 40, bottomH = btnH + lastH + 8;
        int room = in.bottom() - bottomH - y;
        int lh = Text.lineHeight(Text.small);

        // Wrap every label first so the rows can be sized before anything is drawn.
        List<List<String>> labels = new ArrayList<>();
        int lines = 0;
        for (Pool p : s.pool) {
            // Chance is in hundredths of a percent, so 1250 shows as 12.5%.
            String pct = p.removed() ? "owned" : String.format("%.1f%%", p.chance / 100.0);
            // The label width leaves space for the icon column and for this row's percentage text,
            // so each row wraps according to its own percentage width.
            List<String> l = Text.wrap(Text.small, p.label, in.w - 36 - Text.width(Text.small, pct) - 8);
            // An empty wrap is replaced by one blank line, so every row counts at least one line.
            if (l.isEmpty()) l.add("");
            labels.add(l);
            lines += l.size();
        }
        // Share the room between the rows; each extra label line adds a line height.
        int extra = lh;
        // Row height shares room among the rows after reserving one line height for each extra
        // label line, clamped to between 16 and 26 px. Example: room 200 with 5 prizes, 7 lines
        // and a line height of 12 gives (200 - 24) / 5 = 35, clamped to 26.
        int rowH = Math.max(16, Math.min(26,
            s.pool.isEmpty() ? 26 : (room - (lines - s.pool.size()) * extra) / s.pool.size()));
        for (int i = 0; i < s.pool.size(); i++) {
            Pool p = s.pool.get(i);
            List<String> l = labels.get(i);
            // A row is the base height plus one line height for each extra label line.
            int h = rowH + (l.size() - 1) * extra;
            // The rows stop at the first one that would overlap the reserved bottom area, allowing
            // 2 px of slack.
            if (y + h > in.bottom() - bottomH + 2) {
                if (recordCuts)
                    CUT.add("cache row '" + p.label + "' has no room");
                break;
            }
            boolean rare = (p.flags & Pool.RARE) != 0;
            Rect row = new Rect(in.x, y, in.w, h - 3);
            Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 3,
                p.removed() || i % 2 != 0 ? Theme.CARD : Theme.CARD_TOP, 210);
            // Rare prizes pulse with a purple glow unless they are already owned.
            if (rare && !p.removed())
                Gfx.glow(row.x, row.y, row.w, row.h, 3, PURPLE_LIGHT,
                    (int) (40 + ctx.pulse() * 30), 3);
            Icons.drawItemFit(p.icon, row.x + 13, row.cy(), Math.min(20, rowH),
                p.removed() ? Icons.Style.LOCKED : Icons.Style.NORMAL, 256);
            int col = p.removed() ? 7236445 : (rare ? PURPLE_LIGHT : 15525071);
            String pct = p.removed() ? "owned" : String.format("%.1f%%", p.chance / 100.0);
            int ty = row.y + (row.h - l.size() * lh) / 2 + 1;
            for (int k = 0; k < l.size(); k++) {
                Text.draw(Text.small, l.get(k), row.x + 28, ty + k * lh, col, 0);
                // Removed prizes get a line through each label line.
                if (p.removed())
                    Gfx.hline(row.x + 28, ty + k * lh + lh / 2 - 1,
                        Text.width(Text.small, l.get(k)), 7236445, 200);
            }
            Text.right(Text.small, pct, row.right() - 6, Text.centerY(Text.small, row.y, row.h),
                p.removed() ? 7236445 : ORANGE_LIGHT, 0);
            y += h;
        }

        // The roll itself.
        Rect btn;
        // When compact, the roll button takes 55% of the width with the last roll beside it; when
        // wide, it spans the full width above the last-roll box with a 4 px gap.
        if (compact) btn = new Rect(in.x, in.bottom() - btnH, in.w * 55 / 100, btnH);
        else btn = new Rect(in.x, in.bottom() - lastH - btnH - 4, in.w, btnH);
        rollRect = btn;
        // Rolling needs the cache to be open, enough tokens and a cost above 0.
        boolean can = s.has(State.CACHE_OPEN) && s.tokens >= s.cacheCost && s.cacheCost > 0;
        String rl = "Roll (" + amount(s.cacheCost) + " tokens)";
        // Falls back to a shorter label when the full one would not fit the button.
        if (Text.width(Text.bold, rl) > btn.w - 10) rl = "Roll: " + amount(s.cacheCost);
        if (Widgets.button(ctx, btn, K | 0x28, label(rl, btn), Widgets.ButtonStyle.PRIMARY, can))
            send("roll", s.revision);
        ctx.tooltip(btn, K | 0x29, !s.has(State.CACHE_OPEN) ? "The Gourd Cache is closed"
            : (can ? "One roll - the chances above are exact"
                : "You need " + amount(s.cacheCost) + " tokens in your inventory"));

        Rect last;
        if (compact) last = new Rect(btn.right() + 4, btn.y, in.right() - btn.right() - 4, btnH);
        else last = new Rect(in.x, in.bottom() - lastH, in.w, lastH);
        Gfx.fillRoundRect(last.x, last.y, last.w, last.h, 4, NIGHT, 220);
        // A lastItem of 65535 or 0 means there is no roll to show.
        boolean got = s.lastItem != 65535 && s.lastItem > 0;
        if (compact) {
            if (got) {
                Icons.drawItemFit(s.lastItem, last.x + 12, last.cy(), 20, Icons.Style.NORMAL, 256);
                // An amount above 1 shows as a count, and otherwise a plain line is shown.
                String t = "Last: " + (s.lastAmount > 1 ? (s.lastAmount + " x") : "got it!");
                Text.draw(Text.small, fit(Text.small, t, last.w - 28), last.x + 25,
                    Text.centerY(Text.small, last.y, last.h), ORANGE_LIGHT, 0);
            } else {
                Text.center(Text.small, fit(Text.small, "No rolls yet", last.w - 6), last.cx(),
                    Text.centerY(Text.small, last.y, last.h), 7236445, 0);
            }
        } else {
            if (got) {
                Icons.drawItemFit(s.lastItem, last.x + 20, last.cy(), 30, Icons.Style.NORMAL, 256);
                Text.draw(Text.small, "Last roll:", last.x + 40, last.y + 6, 10722696, 0);
                Text.draw(Text.bold, s.lastAmount > 1 ? (s.lastAmount + " x") : "Got it!",
                    last.x + 40, last.y + 20, ORANGE_LIGHT, 0);
            } else
                Text.center(Text.small, "Your rolls show up here.", last.cx(), Text.centerY(Text.small, last.y, last.h), 7236445, 0);
        }
    }
}
