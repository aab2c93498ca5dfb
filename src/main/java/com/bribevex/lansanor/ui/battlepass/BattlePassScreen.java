/*
 * Receives typed server messages in onMessage and parses each into fields: the season Table, the
 * player State, the Challenges, the wardrobe Slots, claim pops, level-up banner values, the
 * upgrade note and the tracker feed. render reads those fields every frame. It draws the frame,
 * the header and the tab strip, then the body for the current tab: the rewards rail with its
 * preview strip, a challenge list or the wardrobe. User actions are sent as sendCommand(4, ...)
 * strings, and the screen shows the result only when the server pushes new data. The selection
 * (selLevel, selTrack, selSub), the rail scroll fields and the cached column geometry are shared
 * across frames, with layoutRevision forcing a rebuild. The static rewardsReady count and the HUD
 * tracker keep working while the panel is closed.
 */
package com.bribevex.lansanor.ui.battlepass;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.ItemGrid;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.ScrollArea;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.UiScreen;
import com.bribevex.lansanor.ui.Widgets;
import com.bribevex.graphics.sprite.Sprite;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Battle Pass panel. The server streams plain data (the season table, the player's state,
 * challenges, wardrobe and tracker); everything shown is drawn here.
 *
 * <p>Layout (top to bottom): header (season emblem, level badge, XP bar, countdown, Premium seal or
 * the unlock button), tab strip, then the body. The Rewards tab is a horizontally scrolling rail of
 * free and premium tiles with a preview strip below; the task tabs are scrollable challenge cards;
 * the wardrobe lists unlocked cosmetics per equipment slot.
 */
public final class BattlePassScreen extends UiScreen {
    /**
     * Duration handed to BpGfx.burst for a tile's claim burst, measured from the pop start; pop
     * entries are dropped 1200 ms after they start, so the burst plays within that window.
     */
    private static final int BURST_MS = 1000;
    /**
     * Indexed by the tab field: 0 Rewards, 1 Daily, 2 Weekly, 3 Wardrobe. render's switch and the
     * counts array in renderTabs use the same order.
     */
    private static final String[] TAB_LABELS = { "Rewards", "Daily", "Weekly", "Wardrobe" };
    /** The five equipment slots as the wardrobe shows them, head -> weapon. */
    private static final String[] SLOT_LABELS = { "Head", "Cape", "Body", "Legs", "Weapon" };
    /**
     * Lifetime of the level-up banner in renderOverlay: it fades in over the first 260 ms and out
     * over the last 500 ms of this span.
     */
    private static final int LEVEL_UP_MS = 3200;

    /**
     * Length of the claim swell in renderTile: sin(pt * PI / POP_MS) rises from 0 to 1 at 260 ms
     * and falls back to 0, scaling a growth of up to 5 px.
     */
    private static final int POP_MS = 520;

    /**
     * Bases for UiContext identity keys (animations, buttons, tooltips). Each family combines a
     * small index with its base by OR or addition, so keys from different families stay apart.
     */
    private static final long KEY_BASE = 0x40000000000L;
    private static final long KEY_TAB = 0x40100000000L;
    private static final long KEY_TILE = 0x40200000000L;
    private static final long KEY_BTN = 0x40300000000L;
    private static final long KEY_MISC = 0x40400000000L;
    private static final long KEY_WARD = 0x40500000000L;
    private static final long KEY_CHIP = 0x40600000000L;

    /** The crown emblem shown on empty states. */
    private static final Widgets.Glyph CROWN_GLYPH = new Widgets.Glyph() {
        @Override
        public void draw(int cx, int cy, int color, int alpha) {
            // The +0.5 and +1 offsets place the radius-9 crown relative to the centre the
            // empty-state widget passes in.
            BpGfx.crown(cx + 0.5f, cy + 1, 9, color, alpha);
        }
    };

    /**
     * Index into TAB_LABELS. It is taken from the server's State.tab when the panel opens and
     * changed by tab clicks, which also report the new tab to the server.
     */
    private int tab = 0;
    /** Selected preview: the level + track the preview strip describes. */
    private int selLevel = -1;
    /**
     * 0 is the free track and 1 the premium track; every prem test in this class is track == 1.
     */
    private int selTrack = 0;
    /** Which reward of a multi-reward tile is staged in the preview. */
    private int selSub;

    /** Cached column geometry (rebuilt when the season table or the row height changes). */
    private int[] colX, colW;
    /**
     * The -1 values never match a real row height or revision, so the first layout() call builds
     * the columns. onMessage type 1 and initialFocus reset layoutRevision to force a rebuild.
     */
    private int layoutRowH = -1;
    private int layoutRevision = -1;

    /** Horizontal scroll of the rewards rail. */
    private float scrollPos, scrollTarget;
    /**
     * True while a drag on the rail has moved past the 3 px dead zone. It suppresses tile hover,
     * and dragBase holds the scrollTarget captured when the drag began.
     */
    private boolean dragging;
    private float dragBase;

    /** Vertical scrolls for the challenge lists and the wardrobe. */
    private final ScrollArea challengeScroll = new ScrollArea(KEY_MISC | 1);
    /**
     * Both vertical scrolls are reset to the top whenever the tab changes in renderTabs.
     */
    private final ScrollArea wardrobeScroll = new ScrollArea(KEY_MISC | 2);
    /**
     * Set when a press is dragged on the scrollbar's hit box and cleared as soon as the mouse is
     * up. While it is set, dragging the rail itself is ignored.
     */
    private boolean barDragging;

    /**
     * Null until the first type 1 message. render shows the loading state until both table and
     * state are present.
     */
    private BattlePassData.Table table;
    private BattlePassData.State state;
    private BattlePassData.Challenges challenges;
    /**
     * Null until a type 4 message arrives, and renderWardrobe shows a loading state meanwhile.
     * Each entry is one equipment slot with its unlocked ids.
     */
    private BattlePassData.Slot[] wardrobe;
    /** When the last claim / track command went out, to throttle repeated clicks. */
    private long claimSentAt, trackSentAt;
    /** When the last table refresh was requested. */
    private long refreshAskedAt;

    /** Tracker ids for the daily/weekly challenges; cleared whenever the challenge list is replaced. */
    private BattlePassData.TrackIds trackIds;
    /** (track<<8 | level) -> when its claim pop animation starts. */
    private final Map<Integer, Long> pops = new HashMap<>();
    /** Item id and amount -> the stack's sprite, cached once resolved. */
    private final Map<Long, Sprite> coinSprites = new HashMap<>();

    /**
     * A levelUpAt of 0 means no banner. renderOverlay clears it once the banner has run
     * LEVEL_UP_MS.
     */
    private long levelUpAt;
    private int levelUpLevel;
    private int levelUpReady;

    /** The pinned challenge tracker drawn on the game screen. */
    private final BpTracker tracker = new BpTracker();

    /** Level the rail should centre on, applied on the next rail paint. */
    private int pendingCentre = -1;

    public BattlePassScreen() {
        // The 4 passed here matches the first argument of every sendCommand call in this class.
        super(4);
    }

    /** Unclaimed reward count, readable while the panel is closed. */
    private static int rewardsReady;

    /**
     * Static, so code without the screen instance can read it. Messages 2 and 6 update it and
     * onReset zeroes it.
     */
    public static int rewardsReady() {
        return rewardsReady;
    }

    /**
     * Dispatches on the message type, and each case replaces or updates one part of the screen's
     * state; unknown types are ignored. now is read once so the timestamps stored by State.read,
     * Challenges.read and the pop starts share one clock reading.
     */
    @Override
    public void onMessage(int type, LansanorUiReader in) throws LansanorUiReader.MalformedException {
        long now = System.currentTimeMillis();
        switch (type) {
            case 1:
                table = BattlePassData.Table.read(in);
                // Forces layout() to rebuild the column geometry for the new table on the next
                // rewards paint.
                layoutRevision = -1;
                break;
            case 2: {
                BattlePassData.State s = BattlePassData.State.read(in, now);
                // Only the closed -> open edge opens the panel.
                boolean opened = s.open() && !LansanorUi.isOpen(this);
                // opened is computed before the panel is opened below, so later state messages
                // while it is up do not re-run the opening steps.
                state = s;
                // While claims are not allowed the outside count is 0, so it reports only rewards
                // that can be claimed now.
                rewardsReady = s.claims() ? s.unclaimed() : 0;
                // Ask for a fresh table when the revision differs, at most every 5 s.
                if ((table == null || table.revision != s.revision) && now - refreshAskedAt > 5000
                        && (s.open() || LansanorUi.isOpen(this))) {
                    // Stamped before sending, so a run of state messages produces at most one
                    // refresh request every 5 seconds.
                    refreshAskedAt = now;
                    LansanorUi.sendCommand(4, "refresh");
                }
                if (opened) {
                    // On opening, the server's tab is adopted, initialFocus runs on the next
                    // render and any leftover upgrade note is dropped.
                    tab = s.tab;
                    needInitialFocus = true;
                    upgrade = null;
                    LansanorUi.open(this);
                }
                break;
            }
            case 3:
                // The whole challenge list is replaced; renderChallenges reads the new daily and
                // weekly arrays on the next frame.
                challenges = BattlePassData.Challenges.read(in, now);
                trackIds = null; // the ids refer to the old list
                break;
            case 4:
                wardrobe = BattlePassData.readWardrobe(in);
                break;
            case 5: {
                BattlePassData.Claimed c = BattlePassData.Claimed.read(in);
                for (int i = 0; i < c.levels.length; i++) {
                    // Pops are staggered by 45 ms per claimed level, with the step capped at 12.
                    // Levels at i = 0, 1, 2 start at now, now+45 and now+90, and i = 20 starts at
                    // now+540, the same as i = 12. A start in the future gives a negative age in
                    // renderTile, so nothing is drawn until it is reached.
                    pops.put(popKey(c.tracks[i], c.levels[i]), now + Math.min(i, 12) * 45L);
                }
                // The server's text for the claim is shown as a toast alongside the tile pops.
                LansanorUi.toast(c.text, 1);
                break;
            }
            case 6: {
                int level = in.u8();
                int ready = in.u8();
                in.str(40); // unused string
                // The banner's level and ready count come straight from the message. rewardsReady
                // is overwritten so the outside count matches the banner.
                levelUpLevel = level;
                levelUpReady = ready;
                levelUpAt = now;
                rewardsReady = ready;
                break;
            }
            case 7:
                // Showing the note makes the panel modal; upgradeAt drives the 160 ms fade-in in
                // renderUpgrade.
                upgrade = BattlePassData.Upgrade.read(in);
                upgradeAt = now;
                break;
            case 8:
                // The tracker keeps its own copy of the data and the arrival time for the HUD.
                tracker.onTracker(BattlePassData.readTracker(in), now);
                break;
            case 9:
                // Track ids arrive separately from the list. Because type 3 clears them, the Track
                // chips stay hidden until a fresh type 9 follows a new list.
                trackIds = BattlePassData.TrackIds.read(in);
                break;
            default:
                break;
        }
    }

    /**
     * Packs the track above the low 8 bits and the level into them: track 1, level 5 gives 256 | 5
     * = 261. onMessage and renderTile build keys the same way.
     */
    private static int popKey(int track, int level) {
        return (track << 8) | (level & 0xff);
    }

    /**
     * Time the upgrade note appeared, used for its fade-in and slide.
     */
    private long upgradeAt;
    private BattlePassData.Upgrade upgrade;

    @Override
    public void onClose() {
        upgrade = null;
        dragging = false;
        barDragging = false;
        try {
            LansanorUi.sendCommand(4, "close");
        } catch (RuntimeException e) {
            // the connection may already be gone
        }
    }

    @Override
    public void onReset() {
        table = null;
        state = null;
        challenges = null;
        wardrobe = null;
        upgrade = null;
        pops.clear();
        coinSprites.clear();
        levelUpAt = 0;
        rewardsReady = 0;
        tracker.reset();
        trackIds = null;
        selLevel = -1;
        needInitialFocus = true;
        tab = 0;
    }

    @Override
    public boolean onEscape() {
        if (upgrade != null) {
            upgrade = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean onKey(int key) {
        // Enter dismisses the upgrade note.
        if (upgrade != null && (key == 10 || key == 13)) {
            upgrade = null;
            return true;
        }
        return false;
    }

    /** The pinned tracker's area on the game screen, remembered by the tracker. */
    @Override
    public Rect hudRect(Rect viewport) {
        // The tracker picks its area from the viewport, and the result is handed back to it before
        // returning so it holds the same rect the caller will use.
        Rect r = tracker.hudRect(viewport);
        tracker.rememberRect(r);
        return r;
    }

    @Override
    public void renderHud(UiContext ctx, Rect rect) {
        tracker.render(ctx, rect);
    }

    @Override
    public String[] hudMenuOptions(int x, int y) {
        return tracker.menuOptions(x, y);
    }

    @Override
    public void hudMenuSelected(int index) {
        tracker.menuSelected(index);
    }

    /** Shows or hides the tracker from the side panel. */
    public static void toggleTrackerFromSidePanel() {
        // Static so the side panel can call it without the screen instance; the hidden flag lives
        // in BpTracker.
        BpTracker.toggleHiddenFromSidePanel();
    }

    @Override
    public int preferredWidth() {
        // 724 x 470 is above the 600 x 380 compact threshold in render, so the preferred size gets
        // the full layout.
        return 724;
    }

    @Override
    public int preferredHeight() {
        return 470;
    }

    /**
     * True at construction, after onReset and when a state message opens the panel. render calls
     * initialFocus once and it clears the flag.
     */
    private boolean needInitialFocus = true;

    @Override
    public void render(UiContext ctx, Rect panel) {
        // Either dimension below its threshold switches every part to the smaller sizes.
        boolean compact = panel.w < 600 || panel.h < 380;
        String sub = null;
        if (state != null && state.enabled()) {
            int n = state.unclaimed();
            // Subtitle examples: 3 unclaimed gives "3 rewards ready", 1 gives "1 reward ready",
            // none gives "Level 7 of 50".
            sub = n > 0 ? (n == 1 ? "1 reward ready" : n + " rewards ready")
                    : "Level " + state.level + " of " + state.maxLevel;
        }
        Widgets.Frame f = Widgets.frame(ctx, panel, "Battle Pass", sub);
        // Closing returns before anything else is drawn or takes input this frame.
        if (f.closeClicked) {
            LansanorUi.close();
            return;
        }

        // The upgrade note is modal: the rest of the panel takes no input while it is up.
        ctx.inputEnabled = upgrade == null;

        Rect c = f.content.inset(8, 6);
        if (table == null || state == null) {
            Widgets.emptyState(c, null, "Loading your Battle Pass...", "One moment.");
            // Input is turned back on before each early return, so a note left open does not leave
            // the shared context with input disabled.
            ctx.inputEnabled = true;
            return;
        }
        // A disabled pass or an empty table stops here. This also guards the rail code, which
        // reads colX[0] and colX[n - 1].
        if (!state.enabled() || table.levels.length == 0) {
            Widgets.emptyState(c, CROWN_GLYPH,
                    "The Battle Pass isn't available right now",
                    "The season is being set up. Your progress and Premium are safe - check back soon.");
            ctx.inputEnabled = true;
            return;
        }
        if (needInitialFocus) {
            // Runs after the guards, so table and state are both present for the search.
            initialFocus();
        }

        int headerH = compact ? 36 : 46;
        Rect header = new Rect(c.x, c.y, c.w, headerH);
        renderHeader(ctx, header, compact);
        Widgets.separator(c.x + 2, header.bottom() + (compact ? 3 : 4), c.w - 4);

        int tabsY = header.bottom() + (compact ? 8 : 10);
        Rect tabs = new Rect(c.x, tabsY, c.w, compact ? 22 : 24);
        renderTabs(ctx, tabs, compact);

        // The body starts below the tabs plus a gap and takes the rest of the content height.
        Rect body = new Rect(c.x, tabs.bottom() + (compact ? 6 : 8), c.w, c.bottom() - tabs.bottom() - (compact ? 6 : 8));
        // Any tab value outside 1..3 falls to the rewards view.
        switch (tab) {
            case 1:
                renderChallenges(ctx, body, false, compact);
                break;
            case 2:
                renderChallenges(ctx, body, true, compact);
                break;
            case 3:
                renderWardrobe(ctx, body, compact);
                break;
            case 0:
            default:
                renderRewards(ctx, body, compact);
                break;
        }

        // Re-enable input before the upgrade note paints, so its own buttons work.
        ctx.inputEnabled = true;
        if (upgrade != null) {
            renderUpgrade(ctx, panel, compact);
        }
    }

    /** Select the last claimable reward (or the next level if none) and centre the rail on the
     * player. One-shot per open. */
    private void initialFocus() {
        // Cleared first, so the search runs only once per open.
        needInitialFocus = false;
        int focus = -1;
        int track = 0;
        // Later levels overwrite earlier ones, so the highest claimable level wins. With free
        // claimable at 3 and 5 and premium at 4, the focus is level 5 on the free track.
        for (BattlePassData.Level l : table.levels) {
            if (state.claimable(0, l.level)) {
                focus = l.level;
                track = 0;
            }
            if (state.claimable(1, l.level)) {
                // Premium outranks free at the same level.
                focus = l.level;
                track = 1;
            }
        }
        if (focus < 0) {
            // Nothing to claim: select the next level.
            focus = Math.max(1, Math.min(table.levels.length, state.level + 1));
            track = 0;
        }
        selLevel = focus;
        selTrack = track;
        selSub = 0;
        // Forces a layout rebuild before the rail paints with the new selection.
        layoutRevision = -1;
        // The player's own level, at least 1 and at most the table length, is centred by
        // renderRewards once colX exists.
        pendingCentre = Math.max(1, Math.min(table.levels.length, Math.max(state.level, 1)));
    }

    /**
     * Splits the seconds left into days, hours and minutes, then wraps the text by season code 1
     * to 4; other codes show "Unavailable". Example: 200000 s gives d = 2, h = 7, m = 33, so "2d
     * 7h". Under one minute still shows "1m". In the claim window whole days read "1 day left" or
     * "3 days left".
     */
    private static String countdownText(BattlePassData.State s, long now) {
        long secs = s.secondsLeft(now);
        long d = secs / 86400;
        long h = (secs % 86400) / 3600;
        long m = (secs % 3600) / 60;
        String t;
        if (d > 0) {
            t = d + "d " + h + "h";
        } else if (h > 0) {
            t = h + "h " + m + "m";
        } else {
            t = Math.max(1, m) + "m";
        }
        switch (s.season) {
            case 1:
                return "Starts in " + t;
            case 2:
                return "Ends in " + t;
            case 3:
                return "Claim window: " + (d >= 1 ? d + (d == 1 ? " day left" : " days left")
                        : ((h > 0 ? h + "h left" : Math.max(1, m) + "m left")));
            case 4:
                return "Season ended";
            default:
                return "Unavailable";
        }
    }

    /** Season emblem (left) + title and countdown + level badge with the XP bar toward the next
     * level + the Premium seal / unlock button (right). */
    private void renderHeader(UiContext ctx, Rect r, boolean compact) {
        // Season emblem: a glowing seal with a small gold crown in it, gems on the diagonals.
        float er = compact ? 15.5f : 20;
        // The header is laid out from both ends: the emblem and title on the left, the Premium
        // seal or button pinned on the right, and the badge and XP bar fill the gap if at least
        // 110 px is left. The emblem is layered from outer glow to inner crown, with rings and
        // fills shrinking from er + 1 down to er - 6.5.
        float ex = r.x + er + 1, ey = r.cy() + 0.5f;
        // The glow's alpha rises and falls with ctx.pulse() above a base of 40.
        BpGfx.softGlow(ex, ey, er + 9, Theme.EMERALD, (int) (ctx.pulse() * 25) + 40);
        Gfx.fillCircle(ex, ey, er + 1, 0x040505, 256);
        Gfx.fillCircle(ex, ey, er, 0x7D6127, 256);
        Gfx.ring(ex, ey, er, 1.3f, 0xF2D98E, 230);
        Gfx.fillCircle(ex, ey, er - 3, 0x040505, 256);
        Gfx.fillCircle(ex, ey, er - 4, 0x10241A, 256);
        BpGfx.softGlow(ex, ey + 2, er - 4, Theme.EMERALD, 70);
        Gfx.ring(ex, ey, er - 6.5f, 1, 0x3E3013, 200);
        BpGfx.crown(ex, ey + 1, er * 0.5f, 0xF2D98E, 256);
        // Four gems at 45, 135, 225 and 315 degrees, placed on a circle of radius er - 1.5 around
        // the emblem centre.
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2 + Math.PI / 4;
            Icons.gem((float) Math.cos(a) * (er - 1.5f) + ex, (float) Math.sin(a) * (er - 1.5f) + ey, 1.4f, 0xF2D98E, 220);
        }
        // Premium seal / unlock button pin the right edge first: the XP bar fills what is left.
        // The width tracks the label.
        int pw = Math.max(compact ? 96 : 124, Text.width(Text.bold, "Unlock Premium") + (compact ? 14 : 24));
        int ph = compact ? 22 : 26;
        Rect prem = new Rect(r.right() - pw, r.cy() - ph / 2, pw, ph);
        // Owners get the seal. Others get the unlock button unless the season code is 4, in which
        // case a zero-width rect at the right edge stands in.
        if (state.premium()) {
            premiumSeal(ctx, prem);
        } else if (state.season != 4) {
            if (Widgets.button(ctx, prem, KEY_BTN + 1, "Unlock Premium",
                    Widgets.ButtonStyle.PRIMARY, true)) {
                LansanorUi.sendCommand(4, "upgrade");
            }
            ctx.tooltip(prem, KEY_BTN + 101, "How to get the Premium track (website store)");
        } else {
            prem = new Rect(prem.right(), prem.y, 0, prem.h); // bar reclaims the button's width
        }

        // Season title + countdown under it.
        int tx = Math.round(ex + er + 9);
        String name = table.name;
        // The title width stays between 110 px and the cap of 150 or 210 px, and the name is
        // fitted into it.
        int titleW = Math.min(compact ? 150 : 210, Math.max(Text.width(Text.bold, name), 110));
        String cd = countdownText(state, ctx.now);
        // The countdown colour depends on the season code: one colour for the claim window (3),
        // one for ended (4) and one for all others.
        int cdColor = state.season == 3 ? 0xE9C646
                : state.season == 4 ? 0x6E6B5D : 0xA39D88;
        if (compact) {
            Text.draw(Text.bold, Text.fit(Text.bold, name, titleW), tx, r.y + 3, 0xF2D98E, 0);
            BpGfx.clock(tx + 4.5f, r.y + 24.5f, 3.6f, cdColor, 256);
            Text.draw(Text.small, cd, tx + 12, r.y + 19, cdColor, 0);
        } else {
            Text.draw(Text.small, "SEASON ONE", tx, r.y + 1, 0x7D6127, -1);
            Text.draw(Text.bold, Text.fit(Text.bold, name, titleW), tx, r.y + 13, 0xF2D98E, 0);
            BpGfx.clock(tx + 4.5f, r.y + 37.5f, 3.8f, cdColor, 256);
            Text.draw(Text.small, cd, tx + 12, r.y + 32, cdColor, 0);
        }
        // Level badge and XP bar between the title and the right edge.
        int artRight = tx + Math.max(titleW, Text.width(Text.small, cd) + 12);
        int bx = artRight + (compact ? 10 : 16);
        int bw = compact ? 28 : 34;
        int bh = compact ? 30 : 36;
        int barRight = prem.x - (compact ? 10 : 16);
        // Example: bx 300 and a Premium rect at x 420 give barRight 404; 404 - 300 = 104 is under
        // 110, so the badge and bar are skipped.
        if (barRight - bx < 110) {
            return; // window too narrow for a bar; the title still fits
        }
        Rect badge = new Rect(bx, r.cy() - bh / 2, bw, bh);
        levelBadge(ctx, badge, state.level);
        int xx = badge.right() + 8;
        Rect bar = new Rect(xx, r.cy() + (compact ? 2 : 3), barRight - xx, compact ? 10 : 12);
        // maxLevel of 0 never counts as max level.
        boolean max = state.level >= state.maxLevel && state.maxLevel > 0;
        String left = max ? "Max level" : "Level " + state.level + "  >  " + (state.level + 1);
        String right = (max ? number(state.xp) : number(state.xpInto) + " / " + number(state.xpNext)) + " XP";
        // Two fallbacks keep the numbers on the right: "Level 7  >  8" becomes "Next: 8", then
        // nothing if even that does not fit beside the XP text.
        if (Text.width(Text.small, left) + Text.width(Text.small, right) + 8 > bar.w) {
            left = max ? "Max" : "Next: " + (state.level + 1); // a narrow window keeps both ends legible
        }
        if (Text.width(Text.small, left) + Text.width(Text.small, right) + 8 > bar.w) {
            left = ""; // degrade to just the numbers
        }
        Text.draw(Text.small, left, xx, bar.y - 14, 0xECE4CF, 0);
        Text.right(Text.small, right, bar.right(), bar.y - 14, Theme.EMERALD_LIGHT, 0);
        // At max level the bar is full. An xpNext of 0 or less gives 0 instead of dividing by
        // zero. Example: 350 into a 1,000 XP level gives 0.35.
        float p = max ? 1 : (state.xpNext <= 0 ? 0 : (float) state.xpInto / state.xpNext);
        xpBar(ctx, bar, p, max);
        // The tooltip covers the badge through the end of the bar over the full header height.
        ctx.tooltip(new Rect(badge.x, r.y, bar.right() - badge.x, r.h), KEY_MISC + 20,
                number(state.xp) + " Battle Pass XP total  -  passive today "
                        + state.passiveToday + "/" + state.passiveCap);
    }

    /** The Premium seal: a gold capsule with a periodic shine. */
    private void premiumSeal(UiContext ctx, Rect r) {
        // The shine sweeps during the first 900 ms of every 4200 ms cycle, with cyc / 900 going
        // from 0 to 1. It is clipped to the capsule.
        float pulse = ctx.pulse();
        Gfx.glow(r.x, r.y, r.w, r.h, 6, 0xC8A24A, (int) (pulse * 40 + 40), 5);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, r.h / 2, 0x2A1F08, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, r.h / 2 - 1, 0xF3D684, 0xA47F2E, 256);
        Gfx.roundRect(r.x + 2, r.y + 2, r.w - 4, r.h - 4, r.h / 2 - 2, 0xFFF0B8, 90);
        Gfx.hline(r.x + r.h / 2, r.y + 2, r.w - r.h, 0xFFFFFF, 110);
        long cyc = ctx.now % 4200;
        if (cyc < 900) {
            Gfx.pushClip(r.x + 1, r.y + 1, r.w - 2, r.h - 2);
            BpGfx.shine(r, cyc / 900f, 120);
            Gfx.popClip();
        }
        String label = "PREMIUM";
        int lw = Text.width(Text.bold, label);
        int cw = 16;
        // The crown's 16 px and the label are centred together as one unit.
        int sx = r.cx() - (lw + cw) / 2;
        BpGfx.crown(sx + 6, r.cy() + 0.5f, 5.5f, 0x3A2A08, 256);
        // The label is drawn twice: a light copy 1 px lower at alpha 120 under the dark label
        // gives an engraved look.
        Text.draw(Text.bold, label, sx + cw, Text.centerY(Text.bold, r.y, r.h) + 1, 0xF7E3A4, -1, 120);
        Text.draw(Text.bold, label, sx + cw, Text.centerY(Text.bold, r.y, r.h), 0x221A08, -1);
        ctx.tooltip(r, KEY_MISC + 21, "You own the Premium track this season");
    }

    /** The level badge: a hexagon medallion with the number inside. */
    private void levelBadge(UiContext ctx, Rect r, int level) {
        // Three nested hexagons share this centre. Vertices run top, upper right, lower right,
        // bottom, lower left, upper left; the dark outline is full size, the gold ring is inset by
        // 1 and the inner fill by 3.
        float cx = r.x + r.w / 2f, cy = r.y + r.h / 2f;
        float hw = r.w / 2f, hh = r.h / 2f;
        float[] hx = { cx, cx + hw, cx + hw, cx, cx - hw, cx - hw };
        float[] hy = { cy - hh, cy - hh * 0.5f, cy + hh * 0.5f, cy + hh, cy + hh * 0.5f, cy - hh * 0.5f };
        Gfx.fillPolygon(hx, hy, 0x040505, 256);
        float[] ox = { cx, cx + hw - 1, cx + hw - 1, cx, cx - hw + 1, cx - hw + 1 };
        float[] oy = { cy - hh + 1, cy - hh * 0.5f + 0.5f, cy + hh * 0.5f - 0.5f, cy + hh - 1, cy + hh * 0.5f - 0.5f,
                cy - hh * 0.5f + 0.5f };
        Gfx.fillPolygon(ox, oy, 0xC8A24A, 256);
        float[] ix = { cx, cx + hw - 3, cx + hw - 3, cx, cx - hw + 3, cx - hw + 3 };
        float[] iy = { cy - hh + 3, cy - hh * 0.5f + 1.5f, cy + hh * 0.5f - 1.5f, cy + hh - 3, cy + hh * 0.5f - 1.5f,
                cy - hh * 0.5f + 1.5f };
        Gfx.fillPolygon(ix, iy, 0x142A1E, 256);
        BpGfx.softGlow(cx, cy - 2, hw, Theme.EMERALD, 60);
        String n = String.valueOf(level);
        Text.center(Text.bold, n, Math.round(cx) + 1, Text.centerY(Text.bold, r.y, r.h), 0xF2D98E, 0);
    }

    /** The XP bar: a dark well with a gradient fill and a moving shimmer. */
    private static void xpBar(UiContext ctx, Rect r, float progress, boolean gold) {
        // Progress is clamped to 0..1 before use, so callers may pass values out of range.
        float p = Math.max(0, Math.min(1, progress));
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
        Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, 0x090C0B, 256);
        Gfx.innerShadow(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 60);
        int fw = Math.round((r.w - 4) * p);
        // A non-zero fill is at least 3 px so tiny progress stays visible. Width 104 at 1 percent
        // rounds to 1 px and is raised to 3.
        if (fw > 0 && fw < 3) {
            fw = 3;
        }
        if (fw > 0) {
            Gfx.gradientRoundRect(r.x + 2, r.y + 2, fw, r.h - 4, 2, gold ? 0xF2D98E : Theme.EMERALD_LIGHT,
                    gold ? 0x7D6127 : Theme.EMERALD_DARK, 256);
            Gfx.hline(r.x + 3, r.y + 2, Math.max(0, fw - 2), 0xFFFFFF, 70);
            // A 16 px shimmer band moves 1 px every 12 ms. It cycles over fw + 40, starting 20 px
            // before the fill and leaving 20 px after it; pixels outside the fill are skipped.
            int sx = (int) ((ctx.now / 12) % (fw + 40)) - 20;
            for (int i = 0; i < 16; i++) {
                int xx = r.x + 2 + sx + i;
                if (xx >= r.x + 2 && xx < r.x + 2 + fw) {
                    // The band's alpha follows a sine bell over its 16 columns, peaking at 30 in
                    // the middle.
                    Gfx.vline(xx, r.y + 2, r.h - 4, 0xFFFFFF, (int) (Math.sin(i / 15.0 * Math.PI) * 30));
                }
            }
            // The bright leading edge is drawn only while the fill is short of the full width.
            if (fw < r.w - 4) {
                Gfx.vline(r.x + 2 + fw - 1, r.y + 2, r.h - 4, 0xFFFFFF, 90);
            }
        }
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, Theme.WELL_EDGE, 200);
    }

    private void renderTabs(UiContext ctx, Rect r, boolean compact) {
        // Count pills: ready rewards, done/total challenges, owned cosmetics.
        String[] counts = { state.unclaimed() > 0 ? String.valueOf(state.unclaimed()) : null,
                challenges == null ? null : done(challenges.daily) + "/" + challenges.daily.length,
                challenges == null ? null : done(challenges.weekly) + "/" + challenges.weekly.length,
                wardrobe != null ? String.valueOf(wardrobeCount()) : null };
        int[] widths = new int[TAB_LABELS.length];
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            // Each tab is its label width plus padding: 16 or 22 px with no count, or the pill
            // text width plus 21 or 27 px with one.
            widths[i] = Text.width(Text.regular, TAB_LABELS[i])
                    + (counts[i] == null ? (compact ? 16 : 22)
                    : Text.width(Text.small, counts[i]) + (compact ? 21 : 27));
            total += widths[i];
        }
        // The box is as wide as the tabs plus a 2 px border, not the whole row.
        Rect box = new Rect(r.x, r.y, total + 2, r.h);
        Gfx.fillRoundRect(box.x, box.y, box.w, box.h, 4, 0x040505, 256);
        Gfx.fillRoundRect(box.x + 1, box.y + 1, box.w - 2, box.h - 2, 3, 0x090C0B, 256);
        Gfx.innerShadow(box.x + 1, box.y + 1, box.w - 2, box.h - 2, 40);
        int sx = box.x + 1;
        for (int i = 0; i < TAB_LABELS.length; i++) {
            Rect tabRect = new Rect(sx, box.y + 1, widths[i], r.h - 2);
            boolean on = tab == i;
            // Two animations per tab: hover, and selection with a 140 ms duration. XOR with a
            // fixed mask gives the selection a key distinct from the same tab's hover key.
            float a = ctx.anim(KEY_TAB | i, ctx.hover(tabRect));
            float o = ctx.anim((KEY_TAB | i) ^ 0x77L, on, 140);
            if (o > 0) {
                Gfx.gradientRoundRect(tabRect.x + 1, tabRect.y + 1, tabRect.w - 2, tabRect.h - 2, 3,
                        Gfx.mix(Theme.CARD_SELECTED, 0x2B5A40, 0.5f), Theme.CARD_SELECTED, (int) (256 * o));
                Gfx.roundRect(tabRect.x + 1, tabRect.y + 1, tabRect.w - 2, tabRect.h - 2, 3, Theme.EMERALD, (int) (o * 200));
                Gfx.hline(tabRect.x + 3, tabRect.y + 2, tabRect.w - 6, 0xFFFFFF, (int) (o * 30));
            } else if (a > 0) {
                Gfx.fillRoundRect(tabRect.x + 1, tabRect.y + 1, tabRect.w - 2, tabRect.h - 2, 3, Theme.CARD_HOVER, (int) (a * 200));
            }
            // A divider is drawn only between two unselected tabs, so none touches the highlighted
            // one.
            if (i > 0 && !on && tab != i - 1) {
                Gfx.vline(tabRect.x, tabRect.y + 4, tabRect.h - 8, Theme.WELL_EDGE, 256);
            }
            int color = on ? 0xF2D98E : Gfx.mix(0xA39D88, 0xECE4CF, a);
            int ty = Text.centerY(Text.regular, tabRect.y, tabRect.h);
            int lw = Text.width(Text.regular, TAB_LABELS[i]);
            if (counts[i] == null) {
                Text.center(Text.regular, TAB_LABELS[i], tabRect.cx(), ty, color, 0);
            } else { // label + a pill badge for the count, centred as one unit
                int cw = Text.width(Text.small, counts[i]);
                // Label, 5 px gap and a pill of text width + 6 are centred as one unit in the tab.
                int lx = tabRect.cx() - (lw + 5 + cw + 6) / 2;
                Text.draw(Text.regular, TAB_LABELS[i], lx, ty, color, 0);
                // Only the Rewards pill is highlighted and pulses.
                boolean ready = i == 0;
                Rect pill = new Rect(lx + lw + 5, tabRect.cy() - 6, cw + 6, 12);
                Gfx.fillRoundRect(pill.x, pill.y, pill.w, pill.h, 6, ready ? Theme.EMERALD_DARK : 0x0D1110, 256);
                if (ready) {
                    Gfx.roundRect(pill.x, pill.y, pill.w, pill.h, 6, Theme.EMERALD,
                            (int) (ctx.pulse() * 100 + 150));
                }
                Text.draw(Text.small, counts[i], pill.x + 3, Text.centerY(Text.small, pill.y, pill.h),
                        ready ? 0xFFFFFF : (on ? Theme.EMERALD_LIGHT : 0x6E6B5D), -1);
            }
            // Clicking the active tab does nothing. A switch tells the server the new tab index.
            if (ctx.clicked(tabRect) && tab != i) {
                tab = i;
                LansanorUi.sendCommand(4, "tab", i);
                challengeScroll.reset();
                wardrobeScroll.reset(); // the new tab starts at the top
            }
            sx += widths[i];
        }
        int right = r.right();
        // The right side depends on the tab: Claim all on Rewards, a note on Wardrobe, the reset
        // countdown on the challenge tabs once challenges exist.
        if (tab == 0) {
            int n = state.unclaimed();
            String label = n > 0 ? "Claim all (" + n + ")" : "Claim all";
            int bw = Math.max(compact ? 92 : 112, Text.width(Text.bold, label) + 24);
            Rect b = new Rect(right - bw, r.y, bw, r.h);
            // Throttled so a double click sends one claim.
            boolean enabled = n > 0 && state.claims() && ctx.now - claimSentAt > 600;
            // The gold glow is drawn only while the button is enabled.
            if (n > 0 && enabled) {
                Gfx.glow(b.x, b.y, b.w, b.h, 5, 0xC8A24A, (int) (ctx.pulse() * 50 + 30), 4);
            }
            if (Widgets.button(ctx, b, KEY_BTN + 2, label,
                    Widgets.ButtonStyle.PRIMARY, enabled)) {
                claimSentAt = ctx.now;
                LansanorUi.sendCommand(4, "claimall");
            }
        } else if (tab == 3) {
            String hint = compact ? "Looks only" : "Looks only - stats never change";
            Text.right(Text.small, hint, right - 2, Text.centerY(Text.small, r.y, r.h), 0x6E6B5D, -1);
        } else if (challenges != null) {
            // tab == 2 selects the weekly reset time; otherwise the daily one is shown.
            String t = "Resets in " + span(challenges.secondsLeft(tab == 2, ctx.now));
            int tw = Text.width(Text.small, t);
            BpGfx.clock(right - tw - 9, r.cy() + 0.5f, 3.8f, 0xC8A24A, 256);
            Text.right(Text.small, t, right - 2, Text.centerY(Text.small, r.y, r.h), 0xA39D88, 0);
        }
    }

    /**
     * Counts completed challenges. The tab pills and the challenge header show it as done/total.
     */
    private static int done(BattlePassData.Challenge[] list) {
        int n = 0;
        for (BattlePassData.Challenge c : list) {
            if (c.completed) {
                n++;
            }
        }
        return n;
    }

    /**
     * Total unlocked cosmetics across every slot. It is 0 for slots with empty id arrays, which
     * makes renderWardrobe show its empty state.
     */
    private int wardrobeCount() {
        int n = 0;
        for (BattlePassData.Slot s : wardrobe) {
            n += s.ids.length;
        }
        return n;
    }

    /** Build the per-level column offsets (cached). Each column's width follows the level kind so
     * milestones and the final level stand out. */
    private void layout(int rowH) {
        // The cached columns are reused unless the row height, the table revision or the level
        // count changed.
        if (layoutRowH == rowH && layoutRevision == table.revision && colX != null
                && colX.length == table.levels.length) {
            return;
        }
        layoutRowH = rowH;
        layoutRevision = table.revision;
        int n = table.levels.length;
        colX = new int[n];
        colW = new int[n];
        int x = 6;
        for (int i = 0; i < n; i++) {
            BattlePassData.Level l = table.levels[i];
            // Width by kind: the final level is 2 * rowH + 4, a milestone rowH + 8, others rowH -
            // 6. With rowH 48 that is 100, 56 and 42 px, each followed by a 6 px gap.
            int w = l.last() ? rowH * 2 + 4 : l.milestone() ? rowH + 8 : rowH - 6;
            colX[i] = x;
            colW[i] = w;
            x += w + 6;
        }
        // contentW includes the 6 px left margin and the trailing gap: three plain 48 px-row
        // levels give 6 + 3 * (42 + 6) = 150.
        contentW = x;
    }

    /**
     * Total rail width from layout(), used for the scroll range and the scrollbar's proportions.
     */
    private int contentW;

    private void renderRewards(UiContext ctx, Rect r, boolean compact) {
        // Draws the row labels, the clipped rail and tiles, the edge fades and arrows, the
        // scrollbar and the preview strip. Scroll input (centring, wheel, arrows, bar drag, rail
        // drag) is applied before drawing so this frame uses the new offset.
        int rowH = compact ? 40 : 48;
        int stripH = compact ? 15 : 17;
        int rowGap = compact ? 4 : 5;
        // Height of the rail block: level strip + FREE + PREMIUM rows + scrollbar.
        int trackH = stripH + 2 + rowH * 2 + rowGap + 9;
        // Must run before colX, colW and contentW are read below.
        layout(rowH);

        // Row labels column (left), the scrolling rail (right).
        int labelW = compact ? 58 : 76;
        Rect labels = new Rect(r.x, r.y + stripH + 2, labelW, rowH * 2 + rowGap);
        Rect view = new Rect(r.x + labelW + 6, r.y, r.w - labelW - 6, stripH + 2 + rowH * 2 + rowGap);

        // The scrollbar below the rail.
        Rect bar = new Rect(view.x + 18, view.bottom() + 4, view.w - 36, 4);

        // One bordered well holding both rows.
        int freeY = view.y + stripH + 2;
        int premY = freeY + rowH + rowGap;
        Rect well = new Rect(view.x - 2, freeY - 2, view.w + 4, rowH * 2 + rowGap + 4);
        Gfx.fillRoundRect(well.x, well.y, well.w, well.h, 4, 0x070908, 170);
        Gfx.innerShadow(well.x, well.y, well.w, well.h, 50);
        Gfx.roundRect(well.x, well.y, well.w, well.h, 4, Theme.WELL_EDGE, 200);
        renderRowLabels(ctx, labels, rowH, rowGap, compact);

        // Scroll range. 0 when the rail fits, which disables the arrows and the scrollbar.
        int max = Math.max(0, contentW - view.w);
        // Centre the requested level once.
        if (pendingCentre > 0 && colX != null) {
            int idx = pendingCentre - 1;
            // Centres the column: colX 300, width 42 and view width 600 give 300 + 21 - 300 = 21,
            // clamped to 0..max. Both position and target jump, so there is no easing.
            scrollTarget = scrollPos = clamp(colX[idx] + colW[idx] / 2f - view.w / 2f, 0, max);
            pendingCentre = -1;
        }

        // Horizontal scroll: wheel over the rail, drag it, or drag the bar below.
        int notches = ctx.takeWheel(new Rect(view.x, view.y, view.w, view.h + 10));
        if (notches != 0) {
            scrollTarget = clamp(scrollTarget + (compact ? 110 : 150) * notches, 0, max);
        }

        // Edge arrows step the rail by most of a view width.
        boolean canLeft = scrollTarget > 0.5f;
        // The 0.5 px tolerance matches the snap in the easing below, so an arrow hides once the
        // rail settles at an end.
        boolean canRight = scrollTarget < max - 0.5f;
        Rect leftArrow = new Rect(view.x, freeY, 16, rowH * 2 + rowGap);
        Rect rightArrow = new Rect(view.right() - 16, freeY, 16, rowH * 2 + rowGap);
        if (canLeft && ctx.clicked(leftArrow)) {
            scrollTarget = clamp(scrollTarget - view.w * 0.7f, 0, max);
        }
        if (canRight && ctx.clicked(rightArrow)) {
            scrollTarget = clamp(scrollTarget + view.w * 0.7f, 0, max);
        }
        // The thumb width is proportional to the visible share, at least 24 px. A 560 px bar, 600
        // px view and 2000 px content give 168.
        int thumbW = Math.max(24, Math.round((float) (bar.w * view.w) / Math.max(1, contentW)));
        Rect barHit = new Rect(bar.x, bar.y - 3, bar.w, bar.h + 6);
        // Releasing the mouse ends a bar drag. A drag starts on the bar only when there is
        // something to scroll.
        if (!ctx.mouseDown) {
            barDragging = false;
        } else if (!barDragging && max > 0 && ctx.dragging(barHit)) {
            barDragging = true;
        }
        if (barDragging) {
            // The thumb follows the mouse directly, without smoothing.
            float t = (ctx.mouseX - bar.x - thumbW / 2f) / Math.max(1, bar.w - thumbW);
            scrollTarget = scrollPos = clamp(max * t, 0, max);
        }

        // Drag scrolling only past a small dead zone, so a click still selects.
        if (!barDragging) {
            // The offset is measured from the press point against the target captured once at drag
            // start, so the rail follows the cursor without drift.
            if (ctx.dragging(view) && Math.abs(ctx.mouseX - ctx.pressX) > 3) {
                if (!dragging) {
                    dragging = true;
                    dragBase = scrollTarget;
                }
                scrollTarget = scrollPos = clamp(dragBase - (ctx.mouseX - ctx.pressX), 0, max);
            } else if (!ctx.mouseDown) {
                dragging = false;
            }
        }

        // Eases toward the target by dt / 80 of the gap, capped at 1: at dt 16 ms each frame
        // closes 20 percent. It snaps within 0.5 px so it stops exactly.
        float k = Math.min(1, ctx.dt / 80f);
        scrollPos += (scrollTarget - scrollPos) * k;
        if (Math.abs(scrollTarget - scrollPos) < 0.5f) {
            scrollPos = scrollTarget;
        }
        int off = Math.round(scrollPos);

        // The level rail above the two reward rows.
        Gfx.pushClip(view.x, view.y, view.w, view.h);
        renderRail(ctx, view, stripH, off);

        // Reward tiles; columns outside the view are skipped.
        int hoverLevel = -1, hoverTrack = -1;
        Rect hoverRect = null;
        for (int i = 0; i < table.levels.length; i++) {
            int cx = view.x + colX[i] - off;
            // Columns more than 30 px outside the view are skipped. The margin leaves room for the
            // claim swell and glow.
            if (cx + colW[i] < view.x - 30 || cx > view.right() + 30) {
                continue;
            }
            BattlePassData.Level l = table.levels[i];
            for (int track = 0; track < 2; track++) {
                int ry = track == 0 ? freeY : premY;
                // Plain tiles are inset 3 px top and bottom, so milestones and the final level
                // stand taller.
                int inset = (l.milestone() || l.last()) ? 0 : 3;
                Rect t = new Rect(cx, ry + inset, colW[i], rowH - inset * 2);
                // Hit areas are clipped to the view, so a partly hidden tile reacts only where it
                // is visible.
                Rect hit = intersect(t, view);
                // No hover while dragging, and none under the edge arrows.
                boolean hot = hit.w > 0 && !dragging && ctx.hover(hit)
                        && !leftArrow.contains(ctx.mouseX, ctx.mouseY)
                        && !rightArrow.contains(ctx.mouseX, ctx.mouseY);
                if (hot) {
                    hoverLevel = l.level;
                    hoverRect = t;
                    hoverTrack = track;
                }
                boolean sel = selLevel == l.level && selTrack == track;
                renderTile(ctx, t, l, track, hot, sel);
                // Click = preview, double-click = claim.
                UiContext.Click ct = hit.w > 0 ? ctx.takeClick(hit) : null;
                if (ct != null) {
                    if (selLevel != l.level || selTrack != track) {
                        selSub = 0;
                    }
                    selLevel = l.level;
                    selTrack = track;
                    if (ct.doubleClick && state.claimable(track, l.level) && state.claims()) {
                        claim(track, l.level, ctx.now);
                    }
                }
            }
        }
        Gfx.popClip();

        // Fade the rail edges where there is more to scroll to.
        if (canLeft) {
            for (int s = 0; s < 18; s++) {
                Gfx.vline(view.x + s, freeY - 2, rowH * 2 + rowGap + 4, 0x000000, 150 - s * 8);
            }
            arrow(ctx, leftArrow, 2, KEY_MISC + 30);
        }
        if (canRight) {
            for (int s = 0; s < 18; s++) {
                Gfx.vline(view.right() - 1 - s, freeY - 2, rowH * 2 + rowGap + 4, 0x000000, 150 - s * 8);
            }
            arrow(ctx, rightArrow, 0, KEY_MISC + 31);
        }

        // The draggable scrollbar, with a tick at the player's level.
        if (max > 0) {
            boolean hot = ctx.hover(barHit) || barDragging;
            float a = ctx.anim(KEY_MISC + 32, hot);
            Gfx.fillRoundRect(bar.x, bar.y, bar.w, bar.h, 2, 0x090C0B, 230);
            Gfx.roundRect(bar.x, bar.y, bar.w, bar.h, 2, Theme.WELL_EDGE, 200);
            // The thumb follows the eased scrollPos, not the target, so it moves with the rail.
            int tx = bar.x + Math.round((bar.w - thumbW) * (scrollPos / max));
            Gfx.gradientRoundRect(tx, bar.y, thumbW, bar.h, 2, Gfx.mix(0x7D6127, 0xF2D98E, a),
                    Gfx.mix(0x3E3013, 0x7D6127, a), 256);
            // The tick marks the player's column centre, scaled from content width to bar width.
            // Levels outside 1..colX.length get none.
            if (state.level >= 1 && state.level <= colX.length) {
                int smx = bar.x + Math.round((colX[state.level - 1] + colW[state.level - 1] / 2f)
                        / contentW * bar.w);
                Gfx.fillRect(smx, bar.y - 1, 1, bar.h + 2, Theme.EMERALD_LIGHT, 220);
            }
        }

        // One tooltip for the hovered tile.
        if (hoverRect != null && hoverLevel > 0) {
            // Levels are addressed as table.levels[level - 1] here and elsewhere, so level numbers
            // run 1..n in table order.
            BattlePassData.Reward[] rw = table.levels[hoverLevel - 1].track(hoverTrack);
            if (rw.length > 0) {
                ctx.tooltip(intersect(hoverRect, view), KEY_TILE | (hoverTrack << 8) | hoverLevel,
                        "Level " + hoverLevel + ": " + rw[0].name
                                + (rw.length > 1 ? " +" + (rw.length - 1) + " more" : ""));
            }
        }

        // Preview strip: model stage + claim column.
        Rect preview = new Rect(r.x, r.y + trackH + (compact ? 4 : 6), r.w,
                r.bottom() - (r.y + trackH + (compact ? 4 : 6)));
        if (preview.h >= 50) {
            renderPreview(ctx, preview, compact);
        }
    }

    /** One edge chevron over the rail fade. */
    private void arrow(UiContext ctx, Rect r, int dir, long key) {
        // Draws one edge button: a small rounded box with a chevron, brightened by a hover
        // animation under the caller's key. The caller passes dir 2 for the left arrow and 0 for
        // the right.
        boolean hot = ctx.hover(r);
        float a = ctx.anim(key, hot);
        Rect b = new Rect(r.x + 1, r.cy() - 14, r.w - 2, 28);
        Gfx.fillRoundRect(b.x, b.y, b.w, b.h, 4, 0x040505, 220);
        Gfx.gradientRoundRect(b.x + 1, b.y + 1, b.w - 2, b.h - 2, 3, Gfx.mix(0x26302A, 0x3A4A3F, a),
                Gfx.mix(0x141A17, 0x1F2A24, a), 240);
        Gfx.roundRect(b.x + 1, b.y + 1, b.w - 2, b.h - 2, 3, Gfx.mix(0x7D6127, 0xC8A24A, a), 256);
        Icons.chevron(b.cx() + 0.5f, b.cy() + 0.5f, 3.5f, dir, Gfx.mix(0xC8A24A, 0xF2D98E, a), 256);
    }

    /** Row labels: a FREE pane, and a PREMIUM pane that lights up when owned. */
    private void renderRowLabels(UiContext ctx, Rect r, int rowH, int rowGap, boolean compact) {
        // Both panes match the tile rows' height and gap so the labels line up with the rail.
        Rect free = new Rect(r.x, r.y, r.w, rowH);
        Rect prem = new Rect(r.x, r.y + rowH + rowGap, r.w, rowH);
        Gfx.fillRoundRect(free.x, free.y, free.w, free.h, 4, 0x040505, 256);
        Gfx.gradientRoundRect(free.x + 1, free.y + 1, free.w - 2, free.h - 2, 3,
                0x1D2A22, 0x111814, 256);
        Gfx.roundRect(free.x + 1, free.y + 1, free.w - 2, free.h - 2, 3, Theme.EMERALD_DARK, 256);
        Gfx.fillRect(free.x + 1, free.y + 4, 2, free.h - 8, Theme.EMERALD, 220);
        Text.center(Text.bold, "FREE", free.cx() + 1, free.cy() - (compact ? 11 : 13), Theme.EMERALD_LIGHT, 0);
        Text.center(Text.small, "Everyone", free.cx() + 1, free.cy() + (compact ? 2 : 3), 0xA39D88, -1);

        boolean owned = state.premium();
        Gfx.fillRoundRect(prem.x, prem.y, prem.w, prem.h, 4, 0x040505, 256);
        Gfx.gradientRoundRect(prem.x + 1, prem.y + 1, prem.w - 2, prem.h - 2, 3,
                owned ? 0x3A2E12 : 0x221D10, owned ? 0x1A1508 : 0x110F08, 256);
        Gfx.roundRect(prem.x + 1, prem.y + 1, prem.w - 2, prem.h - 2, 3, owned ? 0xC8A24A : 0x7D6127, 256);
        Gfx.fillRect(prem.x + 1, prem.y + 4, 2, prem.h - 8, 0xC8A24A, owned ? 230 : 120);
        int py = prem.cy() - (compact ? 11 : 13);
        // A short label when the full word does not fit the column.
        int lw = Text.width(Text.bold, "PREMIUM");
        // Falls back to "PREM." when the bold word plus 4 px is wider than the column.
        String label = lw + 4 > prem.w ? "PREM." : "PREMIUM";
        Text.center(Text.bold, label, prem.cx() + 1, py,
                owned ? 0xF2D98E : Gfx.mix(0xC8A24A, 0x6E6B5D, 0.3f), 0);
        // Owners see a crown. Others see a lock, and a tooltip on the pane points to the store.
        if (owned) {
            BpGfx.crown(prem.cx() + 0.5f, prem.cy() + (compact ? 8 : 10), compact ? 4.5f : 5.5f, 0xF2D98E, 256);
        } else {
            BpGfx.lock(prem.cx() + 0.5f, prem.cy() + (compact ? 7 : 9), compact ? 3.6f : 4.2f, 0x7D6127, 256);
            ctx.tooltip(prem, KEY_MISC + 33, "Premium track - unlock it on the website store");
        }
    }

    /** The level rail: level numbers across the top and a filled line up to the player's progress. */
    private void renderRail(UiContext ctx, Rect view, int stripH, int off) {
        // The rail line sits 4 px above the strip's bottom, between the level numbers and the
        // tiles.
        int railY = view.y + stripH - 4;
        int n = table.levels.length;
        // The base line runs from the centre of the first column to the centre of the last,
        // shifted by the scroll offset.
        int x0 = view.x + colX[0] + colW[0] / 2 - off;
        int x1 = view.x + colX[n - 1] + colW[n - 1] / 2 - off;
        Gfx.fillRect(x0, railY, x1 - x0, 3, 0x040505, 256);
        Gfx.fillRect(x0, railY + 1, x1 - x0, 1, 0x1E2621, 256);
        // Fill up to the current level plus the part of the leg toward the next level.
        int level = state.level;
        float frac = state.xpNext <= 0 ? 0 : Math.min(1, (float) state.xpInto / state.xpNext);
        // Below level 1 the fill runs from the left margin toward the first centre by frac. At or
        // past the last level it ends at x1. Otherwise it runs between the player's column centre
        // (index level - 1) and the next (index level): centres 27 and 75 with half the XP give
        // 51.
        float fx = level <= 0 ? (view.x + 6 - off) + (x0 - (view.x + 6 - off)) * frac
                : level >= n ? x1
                        : (view.x + colX[level - 1] + colW[level - 1] / 2 - off)
                        + ((view.x + colX[level] + colW[level] / 2 - off)
                        - (view.x + colX[level - 1] + colW[level - 1] / 2 - off)) * frac;
        // The fill and its glow are drawn only once the head is past the first centre.
        if (fx > x0) {
            Gfx.gradientH(x0, railY, Math.round(fx) - x0, 3, Theme.EMERALD_DARK, Theme.EMERALD_LIGHT, 256);
            Gfx.hline(x0, railY, Math.round(fx) - x0, 0xFFFFFF, 50);
            BpGfx.softGlow(fx, railY + 1.5f, 6, Theme.EMERALD_LIGHT, 120);
        }
        for (int i = 0; i < n; i++) {
            BattlePassData.Level l = table.levels[i];
            int cx = view.x + colX[i] + colW[i] / 2 - off;
            if (cx < view.x - 20 || cx > view.right() + 20) {
                continue;
            }
            boolean reached = state.reached(l.level);
            boolean current = l.level == state.level;
            String num = String.valueOf(l.level);
            // The player's level is white. Plain levels are light green once reached and grey
            // before. The final level and milestones are gold, brighter once reached.
            int color = current ? 0xFFFFFF
                    : !l.last() && !l.milestone() ? (reached ? Theme.EMERALD_LIGHT : 0x6E6B5D)
                    : reached ? 0xF2D98E : 0xC8A24A;
            // The final level gets a crown, milestones a gem, other levels a dot.
            if (l.last()) {
                BpGfx.crown(cx + 0.5f, railY + 1.5f, 5, reached ? 0xF2D98E : 0xC8A24A, 256);
                int nw = Text.width(Text.small, num);
                Text.draw(Text.small, num, cx + 10, railY - 7, color, 0);
                Text.draw(Text.small, "", cx - nw, railY - 7, color, -1);
            } else {
                if (l.milestone()) {
                    Icons.gem(cx + 0.5f, railY + 1.5f, 3.2f, reached ? 0xF2D98E : 0x7D6127, 256);
                } else {
                    Gfx.fillCircle(cx + 0.5f, railY + 1.5f, 2.6f, 0x040505, 256);
                    Gfx.fillCircle(cx + 0.5f, railY + 1.5f, 1.8f,
                            reached ? Theme.EMERALD_LIGHT : 0x2C3A32, 256);
                }
                // The player's level gets a pill behind its number.
                if (current) { // a pill behind the player's level number
                    int nw = Text.width(Text.small, num) + 8;
                    Gfx.fillRoundRect(cx - nw / 2, railY - 13, nw, 11, 5, Theme.EMERALD_DARK, 256);
                    Gfx.roundRect(cx - nw / 2, railY - 13, nw, 11, 5, Theme.EMERALD_LIGHT, 220);
                }
                Text.center(Text.small, num, cx + 1, railY - 13, color, current ? -1 : 0);
            }
        }
    }

    /** One reward tile: a state-coloured card, the reward art, kind markers, state badges, the
     * selection ring and the claim pop. */
    private void renderTile(UiContext ctx, Rect t0, BattlePassData.Level l, int track, boolean hot, boolean sel) {
        // Draws one tile from its state: claimable, claimed, big (milestone or final) or plain.
        // Effects are layered so the selection ring, shine and burst come last on top.
        BattlePassData.Reward[] rw = l.track(track);
        BattlePassData.Reward main = rw.length > 0 ? rw[0] : null;
        boolean prem = track == 1;
        // The free track always counts as owned; the premium track only for Premium owners.
        boolean owned = !prem || state.premium();
        boolean reached = state.reached(l.level);
        boolean claimed = state.claimed(track, l.level);
        boolean claimable = state.claimable(track, l.level);
        boolean big = l.milestone() || l.last();

        // The hover animation lifts the card by up to its value in pixels.
        float hover = ctx.anim(KEY_TILE | ((long) track << 8) | l.level, hot);
        // Claim pop: a one-shot swell after a claim.
        Long ps = pops.get(popKey(track, l.level));
        // pt is the age of this tile's pop, or -1 without one. Entries older than 1200 ms are
        // removed, so the pops map only keeps recent claims.
        long pt = ps == null ? -1 : ctx.now - ps;
        if (ps != null && pt > 1200) {
            pops.remove(popKey(track, l.level));
            pt = -1;
        }
        // At pt 260 ms the sine is 1, so the card grows by 5 px on every side.
        float pop = pt >= 0 && pt < POP_MS ? (float) Math.sin(pt * Math.PI / POP_MS) : 0;
        int grow = Math.round(5 * pop);
        Rect t = new Rect(t0.x - grow, t0.y - grow - Math.round(hover), t0.w + grow * 2, t0.h + grow * 2);

        // Outer glow: ready-to-claim in the track's colour; an owned final level hums gold.
        int accent = prem ? 0xC8A24A : Theme.EMERALD;
        if (claimable) {
            float p = ctx.pulse();
            Gfx.glow(t.x, t.y, t.w, t.h, 5, prem ? 0xF2D98E : Theme.EMERALD_LIGHT, (int) (75 * p + 55), 5);
        } else if (l.last() && owned) {
            Gfx.glow(t.x, t.y, t.w, t.h, 5, 0xC8A24A, (int) (ctx.pulse() * 30 + 30), 5);
        }

        // Card: state-coloured gradient with the rarity line on the bottom edge.
        int top, bot;
        // Card colours in priority order: claimable, claimed, big, plain.
        if (claimable) {
            top = prem ? 0x3E3216 : 0x23402E;
            bot = prem ? 0x1C160A : 0x122219;
        } else if (claimed) {
            top = 0x17221C;
            bot = 0x0E1411;
        } else if (big) {
            top = prem ? 0x2A2312 : 0x1A2620;
            bot = 0x0C0F0D;
        } else {
            top = 0x121815;
            bot = 0x090C0A;
        }
        Gfx.fillRoundRect(t.x, t.y, t.w, t.h, 4, 0x040505, 256);
        Gfx.gradientRoundRect(t.x + 1, t.y + 1, t.w - 2, t.h - 2, 3, top, bot, 256);
        if (!claimable && !claimed) {
            Gfx.innerShadow(t.x + 1, t.y + 1, t.w - 2, t.h - 2, 40);
        }
        // The final level gets clipped rotating rays.
        if (l.last()) {
            Gfx.pushClip(t.x + 1, t.y + 1, t.w - 2, t.h - 2);
            // The final level's rays are dimmer (28 instead of 60) on an unowned premium tile.
            BpGfx.rays(t.cx(), t.cy(), 8, t.w * 0.75f, 7, ctx.now / 2600.0, 0xF2D98E,
                    !owned && prem ? 28 : 60);
            Gfx.popClip();
        }
        if (main != null) {
            int rc = BpGfx.rarity(main.rarity);
            // The rarity line is bright only when the level is reached and the track owned.
            Gfx.hline(t.x + 4, t.bottom() - 3, t.w - 8, rc, reached && owned ? 200 : 80);
        }

        // Art.
        int sz = l.last() ? Math.min(t0.h - 10, 40) : l.milestone() ? 36 : 32;
        int cx = t.cx(), cy = t.cy() - 1;
        boolean dim = !owned || (!reached && !claimed);
        Icons.Style st = Icons.Style.NORMAL;
        // Alpha: claimed 190, unowned 120, reached 256, otherwise 165.
        int alpha = claimed ? 190 : (!owned ? 120 : (reached ? 256 : 165));
        // On a wide final-level tile the second and third rewards sit either side of the main one.
        boolean spread = l.last() && rw.length > 1 && t.w >= 80;
        if (spread) {
            // Side rewards are half the tile height, clamped to 18..26. A 100 x 48 tile gives 24
            // and an offset of min(32, 34) = 32 px from the centre.
            int msz = Math.max(18, Math.min(26, t.h / 2));
            int off = Math.min(t.w / 2 - msz / 2 - 6, sz / 2 + msz / 2 + 2);
            // At most two side rewards, rewards 1 and 2.
            for (int k = 1; k < rw.length && k <= 2; k++) {
                int sx = k == 1 ? cx - off : cx + off;
                BpGfx.softGlow(sx, cy + 3, msz * 0.6f, 0xC8A24A, owned ? 40 : 20);
                drawReward(rw[k], sx, cy + 3, msz, st, alpha, dim);
            }
        }
        if (main != null) {
            // The main reward also grows with the pop.
            drawReward(main, cx, cy, sz + grow, st, alpha, dim);
            // Amounts over 1 are shown in the corner in short form, clamped to the int range
            // first.
            if (main.item() && main.amount > 1) {
                Text.draw(Text.small, ItemGrid.shortAmount((int) Math.min(Integer.MAX_VALUE, main.amount)),
                        t.x + 3, t.y + 1, dim ? 0x9A9A40 : 0xFFFF00, 0);
            }
        }

        // Multi-reward tile: a count chip for the rewards not drawn.
        if (rw.length > (spread ? 3 : 1)) {
            String chip = "+" + (rw.length - (spread ? 3 : 1));
            int cfw = Text.width(Text.small, chip) + 6;
            Gfx.fillRoundRect(t.right() - cfw - 2, t.y + 2, cfw, 11, 5,
                    prem ? 0x3A2C0C : 0x12301F, 240);
            Gfx.roundRect(t.right() - cfw - 2, t.y + 2, cfw, 11, 5,
                    prem ? 0xC8A24A : Theme.EMERALD, 200);
            Text.draw(Text.small, chip, t.right() - cfw + 1, t.y + 1,
                    prem ? 0xF2D98E : Theme.EMERALD_LIGHT, -1);
        }

        // Kind markers: the final level's double ring with corner gems, the milestone's top gem.
        if (l.last()) {
            // The final level's frame gold shimmers between two golds via ctx.pulse().
            int gx = t.x + 1, gy = t.y + 1, gw = t.w - 2, gh = t.h - 2;
            float shimmer = ctx.pulse() * 0.3f + 0.4f;
            Gfx.roundRect(gx, gy, gw, gh, 3, Gfx.mix(0xC8A24A, 0xF2D98E, shimmer), 256);
            Gfx.roundRect(t.x + 3, t.y + 3, t.w - 6, t.h - 6, 2, 0x7D6127, 220);
            Icons.gem(t.x + 3.5f, t.y + 3.5f, 2.2f, 0xF2D98E, 256);
            Icons.gem(t.right() - 3.5f, t.y + 3.5f, 2.2f, 0xF2D98E, 256);
            Icons.gem(t.x + 3.5f, t.bottom() - 3.5f, 2.2f, 0xF2D98E, 256);
            Icons.gem(t.right() - 3.5f, t.bottom() - 3.5f, 2.2f, 0xF2D98E, 256);
        } else if (l.milestone()) {
            Gfx.roundRect(t.x + 1, t.y + 1, t.w - 2, t.h - 2, 3, Gfx.mix(0xC8A24A, 0xF2D98E, hover), 256);
            Gfx.roundRect(t.x + 2, t.y + 2, t.w - 4, t.h - 4, 2, 0x3E3013, 230);
            Icons.gem(t.cx() + 0.5f, t.y + 1.5f, 2.2f, 0xF2D98E, 256);
        } else {
            int edge = claimable ? Gfx.mix(accent, 0xFFFFFF, ctx.pulse() * 0.25f)
                    : claimed ? 0x2B4A39 : Gfx.mix(prem ? 0x3A3018 : 0x223029, 0x7D6127, hover);
            Gfx.roundRect(t.x + 1, t.y + 1, t.w - 2, t.h - 2, 3, edge, 256);
        }
        // Claimable big tiles get an extra pulsing outer ring in the track colour.
        if (claimable && big) {
            Gfx.roundRect(t.x, t.y, t.w, t.h, 4, prem ? 0xF2D98E : Theme.EMERALD_LIGHT,
                    (int) (ctx.pulse() * 110 + 120));
        }

        // State badges.
        if (!owned) {
            // Badge priority: a lock with a dark veil for unowned, then a check for claimed, then
            // sparkles for claimable.
            Gfx.fillRoundRect(t.x + 1, t.y + 1, t.w - 2, t.h - 2, 3, 0x000000, 50);
            BpGfx.lockBadge(t.right() - 7.5f, t.bottom() - 7.5f, 5.5f, 256);
        } else if (claimed) {
            BpGfx.checkBadge(t.right() - 7.5f, t.bottom() - 7.5f, 5.5f, 256);
        } else if (claimable) {
            // The seed comes from track and level, so each tile has its own sparkle pattern.
            BpGfx.ambientSparkles(t.inset(3), track * 977 + l.level * 31, ctx.now,
                    big ? 3 : 2, prem ? 0xF2D98E : Theme.EMERALD_LIGHT, 0.8f);
        }

        // Selection ring + claim shine + burst (drawn last so they sit on top).
        if (sel) {
            Gfx.roundRect(t.x - 2, t.y - 2, t.w + 4, t.h + 4, 5, 0x040505, 200);
            Gfx.roundRect(t.x - 1, t.y - 1, t.w + 2, t.h + 2, 5, 0xFFFFFF, (int) (ctx.pulse() * 70 + 170));
        }
        if (pt >= 0) {
            // The shine sweeps over the first 700 ms of the pop; the burst runs by age against
            // BURST_MS.
            if (pt < 700) {
                BpGfx.shine(t, pt / 700f, 140);
            }
            BpGfx.burst(t.cx(), t.cy(), pt, BURST_MS, big ? 26 : 16, big ? 40 : 28,
                    !prem ? Theme.EMERALD_LIGHT : 0xF2D98E, l.level * 7 + track);
        }
    }

    /** Draws one reward: items as their (stack) sprite, other rewards as a rarity-coloured glyph. */
    private void drawReward(BattlePassData.Reward r, int cx, int cy, int size, Icons.Style style, int alpha,
            boolean dim) {
        // Category 1 items at size 36 or less use the cached stack sprite, drawn as a 32 px image
        // centred on cx, cy. Other items draw their icon fitted to size, category 1 using the
        // amount's stack variant. Non-items become a rarity-coloured glyph.
        if (r.item()) {
            if (r.category == 1 && size <= 36) {
                Sprite s = coinSprite(r.itemId, r.amount);
                if (s != null) {
                    Icons.drawSprite(s, cx - 16, cy - 16, style, alpha);
                    return;
                }
            }
            Icons.drawItemFit(r.category == 1 ? stackVariant(r.itemId, r.amount) : r.itemId, cx, cy, size, style, alpha);
            return;
        }
        int color = BpGfx.rarity(r.rarity);
        if (dim) {
            // A dimmed glyph is blended toward a dark tone and drawn without the soft glow.
            color = Gfx.blend(color, 0x1A2420, 90);
        }
        if (!dim) {
            BpGfx.softGlow(cx, cy, size * 0.55f, color, 55);
        }
        BpGfx.rewardGlyph(r.category, cx, cy, size * 0.34f, color, alpha);
    }

    private Sprite coinSprite(int itemId, long amount) {
        // Item id in the high 32 bits and the amount, clamped to int, in the low bits: item 7 with
        // 1000 gives (7 << 32) | 1000.
        long key = (long) itemId << 32 | Math.min(Integer.MAX_VALUE, amount);
        Sprite s = coinSprites.get(key);
        if (s == null) {
            try {
                s = ItemDefinition.getSprite(itemId, (int) Math.min(Integer.MAX_VALUE, amount), 0);
            } catch (RuntimeException e) {
                // not resolvable yet; retried on the next paint
            }
            // Only successful lookups are cached, so a missing sprite is looked up again on each
            // paint.
            if (s != null) {
                coinSprites.put(key, s);
            }
        }
        return s;
    }

    /** The item id of the stack variant matching the amount, or the item itself. */
    private static int stackVariant(int itemId, long amount) {
        // Walks the variant thresholds in order and keeps the last one the amount reaches; zero
        // thresholds are skipped. Sizes {2, 3, 5, 25} with amount 10 pick the third id. Missing
        // data or any runtime error gives the item itself.
        try {
            ItemDefinition d = ItemDefinition.lookup(itemId);
            int id = itemId;
            if (d != null && d.stack_variant_id != null && d.stack_variant_size != null) {
                for (int i = 0; i < d.stack_variant_id.length && i < d.stack_variant_size.length; i++) {
                    if (d.stack_variant_size[i] != 0 && amount >= d.stack_variant_size[i]) {
                        id = d.stack_variant_id[i];
                    }
                }
            }
            return id;
        } catch (RuntimeException e) {
            return itemId;
        }
    }

    private void claim(int track, int level, long now) {
        // Claims within 400 ms of the previous send, including a Claim all, are dropped.
        if (now - claimSentAt < 400) {
            return;
        }
        claimSentAt = now;
        LansanorUi.sendCommand(4, "claim", track, level);
    }

    /** The preview strip: a stage with the selected reward, its details and the claim column. */
    private void renderPreview(UiContext ctx, Rect r, boolean compact) {
        // Draws the preview for selLevel and selTrack: a square stage with the model, icon or
        // glyph, a right column with the action button and sub-reward chips, and text details
        // between them. It ends with a clickable line for the next milestone.
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 5, 0x040505, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 4, 0x18221D, 0x0D1210, 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 4, 0x3E3013, 256);
        Gfx.hline(r.x + 4, r.y + 1, r.w - 8, 0xFFFFFF, 14);
        // selLevel is -1 until a selection exists and may point past a shorter new table, so
        // out-of-range values show a hint.
        if (selLevel < 1 || selLevel > table.levels.length) {
            Text.center(Text.regular, "Select a reward to see it here", r.cx(), Text.centerY(Text.regular, r.y, r.h),
                    0xA39D88, -1);
            return;
        }
        BattlePassData.Level l = table.levels[selLevel - 1];
        BattlePassData.Reward[] rw = l.track(selTrack);
        if (rw.length == 0) {
            Text.center(Text.regular, "No reward on this track at level " + l.level, r.cx(),
                    Text.centerY(Text.regular, r.y, r.h), 0xA39D88, -1);
            return;
        }
        // selSub can outlive a table change that shortened this list, so it falls back to the
        // first reward.
        if (selSub >= rw.length) {
            selSub = 0;
        }
        BattlePassData.Reward main = rw[selSub];
        boolean prem = selTrack == 1;
        boolean owned = !prem || state.premium();
        boolean claimed = state.claimed(selTrack, l.level);
        boolean claimable = state.claimable(selTrack, l.level);
        boolean reached = state.reached(l.level);
        int rc = BpGfx.rarity(main.rarity);

        // Stage: rays for rare rewards, a glow, a floor shadow, then the model or icon.
        int s = r.h - 10;
        Rect stage = new Rect(r.x + 5, r.y + 5, s, s);
        Gfx.fillRoundRect(stage.x, stage.y, stage.w, stage.h, 4, 0x040505, 256);
        Gfx.gradientRoundRect(stage.x + 1, stage.y + 1, stage.w - 2, stage.h - 2, 3, Gfx.blend(0x0D1210, rc, 26),
                0x070908, 256);
        Gfx.pushClip(stage.x + 1, stage.y + 1, stage.w - 2, stage.h - 2);
        float scx = stage.x + stage.w / 2f;
        float scy = stage.y + stage.h / 2f;
        // Rays appear for the finale or rarity 3 and above.
        if (l.last() || main.rarity >= 3) {
            BpGfx.rays(scx, scy, s * 0.18f, s * 0.75f, l.last() ? 9 : 7, ctx.now / 3000.0, l.last() ? 0xF2D98E : rc,
                    l.last() ? 70 : 45);
        }
        BpGfx.softGlow(scx, scy + 2, s * 0.46f, rc, 70);
        // Six translucent circles shrinking by 2 px each stack into a soft floor shadow.
        for (int i = 0; i < 6; i++) {
            Gfx.fillCircle(scx, stage.bottom() - s * 0.16f, s * 0.3f - i * 2, 0, 26);
        }
        int size = Math.round(s * (compact ? 0.62f : 0.64f));
        boolean drawn = false;
        // The yaw swings by up to 370 either way on a sine and is masked to 0..2047, so negatives
        // wrap: -370 becomes 1678.
        int yaw = (int) Math.round(Math.sin(ctx.now / 1500.0) * 370.0) & 0x7ff;
        if (main.model()) {
            // A spinning model is tried only for model rewards; if it reports nothing drawn, the
            // icon or glyph below is used.
            drawn = ModelSpin.draw(main.itemId, Math.round(scx), Math.round(scy), Math.round(s * 0.84f), yaw, 256);
        }
        if (!drawn) {
            if (main.item()) {
                int id = main.category == 1 ? stackVariant(main.itemId, main.amount) : main.itemId;
                Icons.drawLarge(id, Math.round(scx), Math.round(scy), Math.round(size * 0.9f), Icons.Style.NORMAL, 256);
            } else {
                BpGfx.softGlow(scx, scy, s * 0.36f, rc, 80);
                BpGfx.rewardGlyph(main.category, scx, scy, s * 0.22f, rc, 256);
            }
        }
        if (main.rarity >= 3 || l.last()) {
            BpGfx.ambientSparkles(stage.inset(4), l.level + 4242, ctx.now, l.last() ? 6 : 4, rc, 1.0f);
        }
        Gfx.popClip();
        Gfx.roundRect(stage.x + 1, stage.y + 1, stage.w - 2, stage.h - 2, 3,
                l.last() ? 0xC8A24A : Gfx.mix(0x3E3013, rc, 0.35f), 256);
        if (l.last()) {
            Gfx.roundRect(stage.x + 3, stage.y + 3, stage.w - 6, stage.h - 6, 2, 0x7D6127, 200);
        }

        // Right column: the action button and the reward selector chips.
        int sideW = compact ? 104 : 132;
        Rect col = new Rect(r.right() - sideW - 8, r.y + 6, sideW, r.h - 12);
        int bh = compact ? 24 : 28;
        Rect btn = new Rect(col.x, col.bottom() - bh, col.w, bh);
        // Button choice in order: Claim when claimable and claims are open, Unlock Premium on an
        // unowned premium track before the season ends, a static Claimed label. Otherwise no
        // button.
        if (claimable && state.claims()) {
            Gfx.glow(btn.x, btn.y, btn.w, btn.h, 5, 0xC8A24A, (int) (ctx.pulse() * 60 + 40), 4);
            if (Widgets.button(ctx, btn, KEY_BTN + 3, "Claim", Widgets.ButtonStyle.PRIMARY,
                    ctx.now - claimSentAt > 400)) {
                claim(selTrack, l.level, ctx.now);
            }
        } else if (prem && !owned && state.season != 4) {
            if (Widgets.button(ctx, btn, KEY_BTN + 4, "Unlock Premium", Widgets.ButtonStyle.SECONDARY, true)) {
                LansanorUi.sendCommand(4, "upgrade");
            }
        } else if (claimed) {
            Gfx.fillRoundRect(btn.x, btn.y, btn.w, btn.h, 4, 0x0F2A1C, 230);
            Gfx.roundRect(btn.x, btn.y, btn.w, btn.h, 4, Theme.EMERALD_DARK, 256);
            int lw = Text.width(Text.bold, "Claimed");
            BpGfx.check(btn.cx() - lw / 2f - 6, btn.cy(), 4, Theme.EMERALD_LIGHT, 256);
            Text.draw(Text.bold, "Claimed", btn.cx() - lw / 2 + 4, Text.centerY(Text.bold, btn.y, btn.h),
                    Theme.EMERALD_LIGHT, 0);
        }
        if (rw.length > 1) {
            int chip = compact ? 24 : 28;
            int cy = btn.y - chip - (compact ? 5 : 7);
            // The chips are right-aligned in the column: three 28 px chips with 4 px gaps need 92
            // px.
            int total = rw.length * chip + (rw.length - 1) * 4;
            int cx0 = col.right() - total;
            for (int i = 0; i < rw.length; i++) {
                Rect ch = new Rect(cx0 + (chip + 4) * i, cy, chip, chip);
                boolean on = i == selSub;
                float a = ctx.anim(KEY_CHIP | i, ctx.hover(ch));
                Gfx.fillRoundRect(ch.x, ch.y, ch.w, ch.h, 3, 0x040505, 256);
                Gfx.gradientRoundRect(ch.x + 1, ch.y + 1, ch.w - 2, ch.h - 2, 2, 0x1D2822, 0x0D110F, 256);
                Gfx.roundRect(ch.x + 1, ch.y + 1, ch.w - 2, ch.h - 2, 2,
                        on ? Theme.EMERALD_LIGHT : Gfx.mix(0x3E3013, 0xC8A24A, a), 256);
                BattlePassData.Reward cr = rw[i];
                if (cr.item()) {
                    Icons.drawItemFit(cr.itemId, ch.cx(), ch.cy(), chip - 4, Icons.Style.NORMAL, 256);
                } else {
                    BpGfx.rewardGlyph(cr.category, ch.cx(), ch.cy(), chip * 0.26f, BpGfx.rarity(cr.rarity), 256);
                }
                ctx.tooltip(ch, KEY_CHIP | (i + 100), cr.name);
                if (ctx.clicked(ch)) {
                    selSub = i;
                }
            }
            Text.right(Text.small, rw.length + " rewards", col.right(), cy - 13, 0x6E6B5D, -1);
        }

        // Details between the stage and the column.
        int tx = stage.right() + (compact ? 10 : 14);
        // The text area runs from the stage's right edge to 10 px short of the column.
        int tw = col.x - 10 - tx;
        int y = r.y + (compact ? 5 : 8);
        String trackName = prem ? "Premium" : "Free";
        // badge returns its width so the location text can start after it.
        int pillW = Widgets.badge(tx, y, BpGfx.rarityLabel(main.rarity), rc, null);
        String where = "Level " + l.level + "  -  " + trackName
                + (l.last() ? "  -  Season finale" : l.milestone() ? "  -  Milestone" : "");
        Text.draw(Text.small, Text.fit(Text.small, where, tw - pillW - 8), tx + pillW + 6, y + 1,
                prem ? 0xC8A24A : 0xA39D88, -1);
        y += compact ? 16 : 19;
        // Names of rarity 4 and above are gold.
        int nameColor = main.rarity < 4 ? 0xECE4CF : 0xF2D98E;
        if (compact) {
            Text.draw(Text.bold, Text.fit(Text.bold, main.name, tw), tx, y, nameColor, 0);
            y += 15;
        } else {
            // In full mode the name wraps to at most two lines.
            List<String> lines = Text.wrap(Text.bold, main.name, tw);
            for (int i = 0; i < lines.size() && i < 2; i++) {
                Text.draw(Text.bold, lines.get(i), tx, y, nameColor, 0);
                y += 15;
            }
            y++;
        }
        Text.draw(Text.small, Text.fit(Text.small, main.type, tw), tx, y, 0xA39D88, -1);
        y += compact ? 13 : 16;

        // Status line with a glyph: 0 check, 1 lock, 2 star, 3 none.
        String status;
        int sc;
        int glyph;
        // Status in priority order: claimed, unowned premium, ready, not reached. The last case is
        // reached, owned and unclaimed but not claimable now.
        if (claimed) {
            status = "Claimed - it's yours";
            sc = Theme.EMERALD_LIGHT;
            glyph = 0;
        } else if (!owned) {
            status = "Premium reward - unlock Premium to claim";
            sc = 0xC8A24A;
            glyph = 1;
        } else if (claimable && state.claims()) {
            status = "Ready to claim!";
            sc = Theme.EMERALD_LIGHT;
            glyph = 2;
        } else if (!reached) {
            // XP still needed as level * xpPerLevel minus total XP, with xpPerLevel at least 1:
            // level 10 at 1,000 per level with 8,200 XP needs 1,800. It is shown only in season 2.
            long need = (long) l.level * Math.max(1, table.xpPerLevel) - state.xp;
            status = "Reach level " + l.level
                    + (need > 0 && state.season == 2 ? "  (" + number(need) + " XP to go)" : "");
            sc = 0x6E6B5D;
            glyph = 1;
        } else {
            status = state.season == 1 ? "The season hasn't started yet" : "Claims are closed for this season";
            sc = 0x6E6B5D;
            glyph = 3;
        }
        int gx = tx;
        if (glyph == 0) {
            BpGfx.check(tx + 3.5f, y + 5.5f, 3.4f, sc, 256);
            gx += 11;
        } else if (glyph == 1) {
            BpGfx.lock(tx + 3.5f, y + 5.0f, 3.2f, sc, 256);
            gx += 11;
        } else if (glyph == 2) {
            Icons.star(tx + 4.0f, y + 5.5f, 4.2f, true, sc, 256);
            gx += 12;
        }
        // The status is fitted to the width left after the glyph.
        Text.draw(Text.small, Text.fit(Text.small, status, tx + tw - gx), gx, y, sc, 0);

        // The next milestone ahead of the player, clickable to jump to it.
        int my = r.bottom() - (compact ? 17 : 21);
        // The milestone line is shown only if at least 16 or 20 px separate it from the status.
        if (my - y < (compact ? 16 : 20)) {
            return;
        }
        BattlePassData.Level next = null;
        // Finds the first milestone or final level above the player's level. It is hidden when
        // that is the level already previewed.
        for (BattlePassData.Level m : table.levels) {
            if ((m.milestone() || m.last()) && m.level > state.level) {
                next = m;
                break;
            }
        }
        if (next == null || next.level == l.level) {
            return;
        }
        Gfx.hlineFade(tx, my - 5, tw, 0x3E3013, 200);
        Icons.gem(tx + 3.5f, my + 6.0f, 3.0f, 0xC8A24A, 256);
        String lead = (next.last() ? "Season finale" : "Next milestone") + " - level " + next.level + ": ";
        int lw = Text.width(Text.small, lead);
        Text.draw(Text.small, lead, tx + 11, my, 0xC8A24A, -1);
        // Premium owners see the premium reward, others the free one. An empty premium track falls
        // back to free.
        BattlePassData.Reward[] nr = next.track(state.premium() ? 1 : 0);
        if (nr.length == 0) {
            nr = next.free;
        }
        if (nr.length > 0) {
            String what = nr[0].name + (nr.length > 1 ? " +" + (nr.length - 1) : "");
            Text.draw(Text.small, Text.fit(Text.small, what, tw - 11 - lw), tx + 11 + lw, my, 0xECE4CF, -1);
        }
        // Clicking the line selects that level and recentres the rail on it next paint.
        if (ctx.clicked(new Rect(tx, my - 2, tw, 14))) {
            selLevel = next.level;
            selTrack = state.premium() ? 1 : 0;
            selSub = 0;
            pendingCentre = next.level;
        }
    }

    private void renderChallenges(UiContext ctx, Rect r, boolean weekly, boolean compact) {
        // Shows one challenge list: a header with the done count, a tracker link or passive XP
        // note, then scrolling cards and a footer if space allows. A local reference to the
        // challenges is used for the whole paint.
        if (this.challenges == null) {
            Widgets.emptyState(r, null, "Loading challenges...", null);
            return;
        }
        BattlePassData.Challenges current = this.challenges;
        BattlePassData.Challenge[] list = weekly ? current.weekly : current.daily;
        if (list.length == 0) {
            String hint;
            // The empty-list hint depends on the season code: not started (1), running (2), or
            // anything else.
            if (state.season == 1) {
                hint = "Challenges start the moment the season begins.";
            } else if (state.season == 2) {
                hint = "Check back in a moment.";
            } else {
                hint = "The season is over - challenges are closed.";
            }
            Widgets.emptyState(r, CROWN_GLYPH, weekly ? "No weekly challenges" : "No daily challenges", hint);
            return;
        }
        // The header uses the first card's XP as the per-challenge value.
        int xpEach = list[0].xp;
        int doneN = done(list);
        String head = doneN + " of " + list.length + " completed  -  +" + number(xpEach) + " XP each";
        Text.draw(Text.small, head, r.x + 2, r.y, 0xA39D88, -1);
        // The link to show the tracker needs track ids and a hidden tracker. Otherwise the daily
        // tab shows passive XP when a cap exists.
        if (trackIds != null && BpTracker.isHidden()) {
            // A link that brings the hidden tracker back.
            String link = "Show challenge tracker";
            int lw = Text.width(Text.small, link);
            Rect lr = new Rect(r.right() - 2 - lw - 14, r.y - 2, lw + 14, 14);
            boolean hot = ctx.hover(lr);
            BpTracker.pin(lr.x + 5, lr.y + 7, 4.0f, false, hot ? 0xF2D98E : 0xC8A24A, 256);
            Text.draw(Text.small, link, lr.x + 12, r.y, hot ? 0xF2D98E : 0xC8A24A, -1);
            Gfx.hline(lr.x + 12, r.y + 12, lw, hot ? 0xF2D98E : 0x7D6127, 200);
            if (ctx.clicked(lr)) {
                BpTracker.setHidden(false, true);
            }
        } else if (!weekly && state.passiveCap > 0) {
            String pv = "Passive XP today " + state.passiveToday + " / " + state.passiveCap;
            Text.right(Text.small, pv, r.right() - 2, r.y, 0x6E6B5D, -1);
        }
        Rect view = new Rect(r.x, r.y + 16, r.w, r.h - 16);
        int gap = compact ? 4 : 5;
        // Card height splits the view evenly, clamped to 40..52 or 44..56. A 300 px view with 5
        // cards and 5 px gaps gives (300 - 20) / 5 = 56.
        int cardH = Math.max(compact ? 40 : 44,
                Math.min(compact ? 52 : 56, (view.h - (list.length - 1) * gap) / list.length));
        int content = list.length * (cardH + gap) - gap;
        // begin returns the scroll top and visible culls cards outside the view. The cards narrow
        // by the gutter only when a scrollbar is needed.
        int top = challengeScroll.begin(ctx, view, content);
        int w = content > view.h ? view.w - ScrollArea.gutter() : view.w;
        for (int i = 0; i < list.length; i++) {
            int y = i * (cardH + gap);
            if (challengeScroll.visible(y, cardH)) {
                renderChallenge(ctx, new Rect(view.x, view.y + y - top, w, cardH), list[i], compact, i, weekly);
            }
        }
        challengeScroll.end(ctx);
        // The reset note is shown only when 30 px or more remain below the cards.
        if (content + 30 <= view.h) {
            String foot = weekly ? "New weekly challenges every Monday at 00:00 UTC"
                    : "New daily challenges every day at 00:00 UTC";
            Text.center(Text.small, foot, view.cx(), view.y + content + 12, 0x6E6B5D, -1);
        }
    }

    /** One challenge card: category medallion, name and description, XP pill, tracker chip and a
     * progress bar. */
    private void renderChallenge(UiContext ctx, Rect r, BattlePassData.Challenge c, boolean compact, int index,
            boolean weekly) {
        // Text takes the left part after the category medallion; a column of rightW px on the
        // right holds the XP pill, the Track chip or Completed label, and the progress bar.
        int color = BpGfx.categoryColor(c.category);
        boolean done = c.completed;
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, done ? 0x1C3326 : Theme.CARD_TOP,
                done ? 0x10201A : Theme.CARD, 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, done ? Theme.EMERALD_DARK : Theme.CARD_EDGE_LIGHT, 256);
        Gfx.fillRect(r.x + 1, r.y + 4, 2, r.h - 8, done ? Theme.EMERALD : color, 200);
        float mr = compact ? 13 : 16;
        float mx = r.x + 10 + mr;
        float my = r.cy() + 0.5f;
        BpGfx.medallion(mx, my, mr, color, done, 256);
        if (done) {
            BpGfx.check(mx, my, 0.45f * mr, 0xF2D98E, 256);
        } else {
            BpGfx.categoryGlyph(c.category, mx, my, mr * 0.5f, color, 256);
        }
        int rightW = compact ? 124 : 168;
        int tx = Math.round(mx + mr + 10);
        int tw = r.right() - rightW - 14 - tx;
        // Cards under 48 px are tight: one fitted description line instead of a two-line
        // paragraph.
        boolean tight = r.h < 48;
        int y1 = r.y + (tight ? 5 : 7);
        // The name is fitted to tw - 60 so the category label after it stays on the line.
        Text.draw(Text.bold, Text.fit(Text.bold, c.name, tw - 60), tx, y1, done ? Theme.EMERALD_LIGHT : 0xECE4CF, 0);
        int nw = Math.min(Text.width(Text.bold, c.name), tw - 60);
        String cat = BpGfx.categoryLabel(c.category);
        Text.draw(Text.small, cat, tx + nw + 8, y1 + 2, color, -1);
        if (tight) {
            Text.draw(Text.small, Text.fit(Text.small, c.description, tw), tx, y1 + 17, 0xA39D88, -1);
        } else {
            Text.paragraph(Text.small, c.description, tx, y1 + 17, tw, 2, 0xA39D88, -1);
        }
        Rect col = new Rect(r.right() - rightW - 10, r.y, rightW, r.h);
        String xp = "+" + number(c.xp) + " XP";
        int pw = Text.width(Text.small, xp) + 10;
        Rect pill = new Rect(col.right() - pw, r.y + (tight ? 5 : 7), pw, 13);
        Gfx.fillRoundRect(pill.x, pill.y, pill.w, pill.h, 6, done ? 0x2A2410 : 0x14251B, 256);
        Gfx.roundRect(pill.x, pill.y, pill.w, pill.h, 6, done ? 0xC8A24A : Theme.EMERALD_DARK, 220);
        Text.draw(Text.small, xp, pill.x + 5, Text.centerY(Text.small, pill.y, pill.h),
                done ? 0xF2D98E : Theme.EMERALD_LIGHT, -1);
        if (done) {
            Text.draw(Text.small, "Completed", col.x, pill.y + 1, Theme.EMERALD_LIGHT, -1);
        } else if (trackIds != null && trackIds.id(weekly, index) >= 0) {
            trackChip(ctx, new Rect(col.x, pill.y, Math.min(pill.x - 4 - col.x, compact ? 62 : 70), 13), weekly, index);
        }
        Rect bar = new Rect(col.x, r.bottom() - (tight ? 17 : 20), col.w, tight ? 11 : 13);
        // A target of 0 or less gives no progress. The counter clamps progress to the target so it
        // never reads past it.
        float p = c.target <= 0 ? 0 : Math.min(1, (float) c.progress / c.target);
        xpBar(ctx, bar, done ? 1 : p, done);
        Text.center(Text.small, number(Math.min(c.progress, c.target)) + " / " + number(c.target), bar.cx(),
                Text.centerY(Text.small, bar.y, bar.h), 0xECE4CF, 0);
    }

    /** The Track / Tracking chip on a challenge card; at most 3 challenges can be tracked. */
    private void trackChip(UiContext ctx, Rect r, boolean weekly, int row) {
        // Chips under 30 px wide are skipped.
        if (r.w < 30) {
            return;
        }
        boolean on = trackIds.tracked(weekly, row);
        // The limit of 3 only blocks adding; a tracked chip can always be untracked.
        boolean full = !on && trackIds.trackedCount() >= 3;
        // Clicks within 400 ms of the last track command are ignored.
        boolean busy = ctx.now - trackSentAt < 400;
        long key = KEY_MISC | ((weekly ? 16 : 0) + 64 + row);
        boolean hot = ctx.hover(r);
        float a = ctx.anim(key, hot && !full);
        int edge;
        if (on) {
            edge = Theme.EMERALD;
        } else if (full) {
            edge = Theme.WELL_EDGE;
        } else {
            edge = Gfx.mix(0x7D6127, 0xC8A24A, a);
        }
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 6, 0x040505, 256);
        Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 5,
                on ? Gfx.mix(0x173A28, 0x1F4A33, a) : Gfx.mix(0x141A17, 0x22302A, a), 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 5, edge, 220);
        int fg;
        if (on) {
            fg = Theme.EMERALD_LIGHT;
        } else if (full) {
            fg = 0x6E6B5D;
        } else {
            fg = Gfx.mix(0xC8A24A, 0xF2D98E, a);
        }
        BpTracker.pin(r.x + 7, r.cy() + 0.5f, 3.6f, on, fg, 256);
        String label = on ? "Tracking" : "Track";
        Text.draw(Text.small, Text.fit(Text.small, label, r.w - 16), r.x + 13, Text.centerY(Text.small, r.y, r.h), fg,
                -1);
        ctx.tooltip(r, key,
                on ? "Stop tracking this challenge"
                        : full ? "You can track up to 3 challenges - untrack one first"
                        : "Track this challenge on the game screen");
        // Tracking while the tracker is hidden shows it again. The command carries 1 for weekly or
        // 0 for daily and the row's tracker id.
        if (ctx.clicked(r) && !busy && !full) {
            trackSentAt = ctx.now;
            if (!on && BpTracker.isHidden()) {
                BpTracker.setHidden(false, false);
            }
            String command = on ? "untrack" : "track";
            int[] args = { weekly ? 1 : 0, trackIds.id(weekly, row) };
            LansanorUi.sendCommand(4, command, args);
        }
    }

    private void renderWardrobe(UiContext ctx, Rect r, boolean compact) {
        // Lays out one row per slot, each clamped to 34..48 px high, in a vertical ScrollArea with
        // culling like the challenge lists.
        if (wardrobe == null) {
            Widgets.emptyState(r, null, "Opening your wardrobe...", null);
            return;
        }
        if (wardrobeCount() == 0) {
            Widgets.emptyState(r, CROWN_GLYPH, "No cosmetics yet",
                    "Claim armour, weapons and capes on the reward track - they show up here to wear over your gear. Looks only: stats never change.");
            return;
        }
        int gap = compact ? 4 : 5;
        // Rows share the height evenly, clamped to 34..48. max(1, ...) keeps an empty wardrobe
        // array from dividing by zero.
        int rowH = Math.max(34, Math.min(48, (r.h - (wardrobe.length - 1) * gap) / Math.max(1, wardrobe.length)));
        int content = wardrobe.length * (rowH + gap) - gap;
        int top = wardrobeScroll.begin(ctx, r, content);
        int w = content > r.h ? r.w - ScrollArea.gutter() : r.w;
        for (int i = 0; i < wardrobe.length; i++) {
            int y = i * (rowH + gap);
            if (wardrobeScroll.visible(y, rowH)) {
                renderSlotRow(ctx, new Rect(r.x, r.y + y - top, w, rowH), wardrobe[i], r, compact);
            }
        }
        wardrobeScroll.end(ctx);
    }

    /** One wardrobe slot: its label, a Remove button while a cosmetic is shown, and the unlocked
     * cosmetics as clickable tiles. */
    private void renderSlotRow(UiContext ctx, Rect r, BattlePassData.Slot s, Rect view, boolean compact) {
        // A cosmetic counts as applied only when s.applied is neither 65535 nor zero or below. A
        // tile is marked on when its id equals s.applied.
        boolean applied = s.applied != 65535 && s.applied > 0;
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, Theme.CARD_TOP, Theme.CARD, 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, applied ? Theme.EMERALD_DARK : Theme.CARD_EDGE_LIGHT, 256);
        int labelW = compact ? 96 : 124;
        // Slot numbers past the last label reuse the last label.
        String label = SLOT_LABELS[Math.min(SLOT_LABELS.length - 1, s.slot)];
        int ly = r.cy() - 13;
        Text.draw(Text.bold, label, r.x + 10, ly, 0xF2D98E, 0);
        String sub = applied ? "Cosmetic shown" : "Real gear shown";
        Text.draw(Text.small, sub, r.x + 10, ly + 15, applied ? Theme.EMERALD_LIGHT : 0x6E6B5D, -1);
        int rbw = compact ? 64 : 76;
        Rect rb = new Rect(r.right() - rbw - 8, r.cy() - 11, rbw, 22);
        // Tiles stop 8 px before the Remove button when it is shown, or before the row's right
        // edge.
        int tilesRight = (applied ? rb.x : r.right()) - 8;
        if (applied
                && Widgets.button(ctx, rb, KEY_WARD | (s.slot + 900), "Remove", Widgets.ButtonStyle.SECONDARY, true)) {
            LansanorUi.sendCommand(4, "remove", s.slot);
        }
        int ts = r.h - 8;
        int x = r.x + labelW;
        if (s.ids.length == 0) {
            Text.draw(Text.small, "Nothing unlocked for this slot yet", x, Text.centerY(Text.small, r.y, r.h), 0x6E6B5D,
                    -1);
            return;
        }
        for (int j = 0; j < s.ids.length; j++) {
            Rect t = new Rect(x + (ts + 5) * j, r.y + 4, ts, ts);
            // Tiles that would cross that limit end the loop, so extra cosmetics are not drawn.
            if (t.right() > tilesRight) {
                break;
            }
            boolean on = s.ids[j] == s.applied;
            // Hits are clipped to the scroll view, so tiles in a partly scrolled row react only
            // where visible.
            Rect hit = intersect(t, view);
            boolean hot = hit.w > 0 && ctx.hover(hit);
            float a = ctx.anim(KEY_WARD | ((long) s.slot << 8) | j, hot);
            if (on) {
                Gfx.glow(t.x, t.y, t.w, t.h, 4, Theme.EMERALD, (int) (ctx.pulse() * 40 + 40), 4);
            }
            Gfx.fillRoundRect(t.x, t.y, t.w, t.h, 4, 0x040505, 256);
            Gfx.gradientRoundRect(t.x + 1, t.y + 1, t.w - 2, t.h - 2, 3, on ? 0x1F3A2B : 0x1A231E,
                    on ? 0x10201A : 0x0C100E, 256);
            Gfx.roundRect(t.x + 1, t.y + 1, t.w - 2, t.h - 2, 3,
                    on ? Theme.EMERALD_LIGHT : Gfx.mix(0x3E3013, 0xC8A24A, a), 256);
            Icons.drawItemFit(s.ids[j], t.cx(), t.cy(), Math.min(32, ts - 4), Icons.Style.NORMAL, 256);
            if (on) {
                BpGfx.checkBadge(t.right() - 6.5f, t.bottom() - 6.5f, 4.8f, 256);
            }
            String tip = s.names[j] + (s.sets[j].isEmpty() ? "" : " (" + s.sets[j] + ")")
                    + (on ? " - shown now" : " - click to wear");
            ctx.tooltip(hit, (KEY_WARD | 0x10000L) | ((long) s.slot << 8) | j, tip);
            // Clicking the applied tile does nothing; other tiles ask the server to wear that id
            // in this slot.
            if (hit.w > 0 && ctx.clicked(hit) && !on) {
                LansanorUi.sendCommand(4, "wear", s.slot, s.ids[j]);
            }
        }
    }

    /** The modal upgrade note: title, body text, the store address and its buttons. */
    private void renderUpgrade(UiContext ctx, Rect panel, boolean compact) {
        BattlePassData.Upgrade u = upgrade;
        // Fades in over 160 ms with a smoothed curve, dims the panel and slides the box down 8 px
        // into place.
        float t = Math.min(1, (ctx.now - upgradeAt) / 160f);
        float e = BpGfx.smooth(t);
        Gfx.fillRect(panel.x + 2, panel.y + 2, panel.w - 4, panel.h - 4, 0, (int) (150 * e));
        int w = Math.min(compact ? 330 : 360, panel.w - 30);
        List<String> lines = Text.wrap(Text.regular, u.body, w - 36);
        int nl = Math.min(7, lines.size());
        boolean offSale = u.notOnSale();
        // Height is lines * 14, 42 for the title, 10 of spacing, the address block when on sale
        // (26 plus 12, or 26 with the hint line), then 24 for the buttons and 12 margin. Three
        // lines on sale with links give 168.
        int h = nl * 14 + 42 + 10 + (offSale ? 0 : (u.links() ? 12 : 26) + 26) + 24 + 12;
        int x = panel.cx() - w / 2;
        int y = panel.cy() - h / 2 + Math.round((1 - e) * 8);
        Rect box = new Rect(x, y, w, h);
        // Eight widening rings with falling alpha form the drop shadow.
        for (int i = 1; i <= 8; i++) {
            Gfx.roundRect(x - i, y - i + 2, w + i * 2, h + i * 2, i + 4, 0, (int) ((1 - i / 9f) * 100 * e));
        }
        Gfx.fillRoundRect(x, y, w, h, 5, 0x040505, 256);
        Gfx.gradientRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 0x1D2622, 0x0D110F, 256);
        Gfx.roundRect(x + 1, y + 1, w - 2, h - 2, 4, 0xC8A24A, 256);
        Gfx.roundRect(x + 3, y + 3, w - 6, h - 6, 3, 0x3E3013, 200);
        Gfx.gradientV(x + 4, y + 4, w - 8, 28, 0x2E2610, 0x14120B, 230);
        BpGfx.crown(x + 22, y + 18, 7, 0xF2D98E, 256);
        Text.draw(Text.bold, u.title, x + 36, Text.centerY(Text.bold, y + 4, 28), 0xF2D98E, 0);
        Gfx.hlineFade(x + 8, y + 32, w - 16, 0xC8A24A, 200);
        int ly = y + 42;
        for (int i = 0; i < nl; i++) {
            Text.center(Text.regular, lines.get(i), box.cx(), ly + i * 14, 0xECE4CF, 0);
        }
        if (!offSale) {
            Rect url = new Rect(x + 18, ly + nl * 14 + 8, w - 36, 24);
            Gfx.fillRoundRect(url.x, url.y, url.w, url.h, 4, 0x090C0B, 256);
            Gfx.innerShadow(url.x, url.y, url.w, url.h, 50);
            Gfx.roundRect(url.x, url.y, url.w, url.h, 4, 0x7D6127, 220);
            String shown = u.url.isEmpty() ? "game.example/store" : u.url;
            Text.center(Text.bold, Text.fit(Text.bold, shown, url.w - 12), url.cx(),
                    Text.centerY(Text.bold, url.y, url.h), 0xF2D98E, 0);
            if (!u.links()) {
                Text.center(Text.small, "Type this address into your browser.", box.cx(), url.bottom() + 6, 0x6E6B5D, -1);
            }
        }
        int by = y + h - 24 - 12;
        boolean close = false;
        // With links on sale there are two buttons, the first asking the server to open the store.
        // Otherwise a single centred Close.
        if (u.links() && !offSale) {
            int bw = (w - 36) / 2;
            Rect open = new Rect(x + 12, by, bw, 24);
            Rect no = new Rect(x + w - 12 - bw, by, bw, 24);
            if (Widgets.button(ctx, open, KEY_BTN + 10, "Open store page", Widgets.ButtonStyle.PRIMARY, true)) {
                LansanorUi.sendCommand(4, "store");
                close = true;
            } else if (Widgets.button(ctx, no, KEY_BTN + 11, "Close", Widgets.ButtonStyle.SECONDARY, true)) {
                close = true;
            }
        } else {
            Rect no = new Rect(box.cx() - 60, by, 120, 24);
            if (Widgets.button(ctx, no, KEY_BTN + 11, "Close", Widgets.ButtonStyle.SECONDARY, true)) {
                close = true;
            }
        }
        // A click outside the note closes it; no click reaches the panel behind.
        UiContext.Click outside = ctx.takeClick(panel);
        if (!close && outside != null && !box.contains(outside.x, outside.y)) {
            close = true;
        }
        // All other clicks this frame are swallowed, so nothing behind the note reacts.
        ctx.swallowAllClicks();
        if (close) {
            // Clearing the note lets the next render keep input enabled.
            upgrade = null;
        }
    }

    /** The level-up banner, shown over the panel or at the top of the game view. */
    @Override
    public void renderOverlay(Rect viewport, Rect panel, long now) {
        // Draws the level-up banner while its age is within LEVEL_UP_MS. It sits above the panel's
        // bottom when a panel is passed, or near the top of the viewport when not.
        if (levelUpAt == 0) {
            return;
        }
        long age = now - levelUpAt;
        if (age <= LEVEL_UP_MS && age >= 0) {
            float in = BpGfx.smooth(age / 260f);
            float out = BpGfx.smooth((LEVEL_UP_MS - age) / 500f);
            // Alpha is the lower of the fade-in (260 ms) and fade-out (500 ms) curves, so the
            // banner fades at both ends.
            float a = Math.min(in, out);
            int alpha = (int) (256 * a);
            int w = 236;
            int h = 50;
            int cx = panel != null ? panel.cx() : viewport.cx();
            int y = panel != null ? panel.bottom() - h - 34 : viewport.y + 46;
            // The banner slides down from 10 px above its spot as it fades in.
            int y1 = y + Math.round((1 - in) * -10);
            int x = cx - w / 2;
            BpGfx.rays(cx, y1 + h / 2f, 20, 120, 10, now / 2400.0, 0xF2D98E, (int) (55 * a));
            for (int i = 1; i <= 6; i++) {
                Gfx.roundRect(x - i, y1 - i + 2, w + i * 2, h + i * 2, i + 6, 0, (int) ((1 - i / 7f) * 90 * a));
            }
            Gfx.fillRoundRect(x, y1, w, h, 6, 0x040505, alpha);
            // Scales alpha by 245 / 256 with a shift, keeping the fill slightly under the border.
            Gfx.gradientRoundRect(x + 1, y1 + 1, w - 2, h - 2, 5, 0x2F2711, 0x120F08, alpha * 245 >> 8);
            Gfx.roundRect(x + 1, y1 + 1, w - 2, h - 2, 5, 0xC8A24A, alpha);
            Gfx.roundRect(x + 3, y1 + 3, w - 6, h - 6, 4, 0x3E3013, alpha * 200 >> 8);
            Icons.gem(cx, y1 + 1, 4, Theme.EMERALD, alpha);
            BpGfx.crown(x + 26, y1 + h / 2f + 1, 9, 0xF2D98E, alpha);
            Text.draw(Text.small, "BATTLE PASS LEVEL UP", x + 46, y1 + 8, 0xC8A24A, -1, alpha);
            Text.draw(Text.bold, "Level " + levelUpLevel + " reached!", x + 46, y1 + 20, 0xF2D98E, 0, alpha);
            String sub = levelUpReady > 0
                    ? levelUpReady == 1 ? "1 reward ready to claim" : levelUpReady + " rewards ready to claim"
                    : "Keep going!";
            // The command hint is added only when no panel is open and rewards are ready.
            Text.draw(Text.small, sub + (panel == null && levelUpReady > 0 ? " - ::bp" : ""),
                    x + 46, y1 + 34, Theme.EMERALD_LIGHT, -1, alpha);
            BpGfx.burst(cx, y1 + h / 2f, age, 1100, 22, 70, 0xF2D98E, levelUpLevel);
            BpGfx.ambientSparkles(new Rect(x, y1, w, h), levelUpLevel + 77, now, 4, 0xF2D98E, a);
            return;
        }
        if (age > LEVEL_UP_MS) {
            // An expired banner is cleared so later frames return at once.
            levelUpAt = 0;
        }
    }

    /**
     * Overlap of two rects. No overlap gives zero width or height, which callers test as hit.w >
     * 0.
     */
    private static Rect intersect(Rect a, Rect b) {
        int x0 = Math.max(a.x, b.x);
        int y0 = Math.max(a.y, b.y);
        int x1 = Math.min(a.right(), b.right());
        int y1 = Math.min(a.bottom(), b.bottom());
        return new Rect(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
    }

    /**
     * Bounds v to lo..hi; callers pass lo 0 and hi max, which is never negative.
     */
    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Locale.ROOT gives a comma grouping separator everywhere: 12345 becomes "12,345".
     */
    private static String number(long n) {
        return String.format(Locale.ROOT, "%,d", n);
    }

    /** A short duration: "2d 5h", "3h 12m" or "7m". */
    private static String span(long secs) {
        long d = secs / 86400;
        long h = (secs % 86400) / 3600;
        long m = (secs % 3600) / 60;
        if (d > 0) {
            return d + "d " + h + "h";
        }
        if (h > 0) {
            return h + "h " + m + "m";
        }
        return Math.max(1, m) + "m";
    }
}
