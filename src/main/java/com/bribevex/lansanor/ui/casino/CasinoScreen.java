/*
 * Drives the casino panel from server snapshots. onMessage decodes each tagged section into its
 * own field (lobby, game, blackjack detail, items pot, stake, history, item stats, covers) and
 * opens the panel when the server asks. Each frame, render picks exactly one body: the stake
 * window when a stake is open, else the table when a game is shown, else the lobby. Player actions
 * go out through send, which locks the buttons for LOCK_MS; lobby, game, blackjack and stake
 * snapshots lift the lock early. tickRequests, also called from render, sends the debounced player
 * search, the periodic lobby refresh and the stake resync.
 */
package com.bribevex.lansanor.ui.casino;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.lansanor.ui.ConfirmDialog;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.ItemGrid;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.ScrollArea;
import com.bribevex.lansanor.ui.SearchField;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.UiScreen;
import com.bribevex.lansanor.ui.Widgets;

import java.util.ArrayList;
import java.util.List;

import static com.bribevex.lansanor.ui.casino.CasinoProtocol.*;

/**
 * The casino panel. The lobby shows five views (games, rules, stats, history
 * and challenge setup) beside the player list and the open challenges; a
 * running game takes the panel over with its felt table, and an item stake
 * shows the stake window with both offers and the inventory.
 */
public final class CasinoScreen extends UiScreen {

    /**
     * Animation and widget keys: each K_ constant claims its own band above bit 32, and the low
     * bits carry a tab, row, button or other index.
     */
    private static final long K_TAB = 0x180100000000L;
    /**
     * Button keys carry a small id or a mask plus row index in the low bits, for example 0x100 | i
     * for an incoming challenge's Accept and 0x200 | i for its Decline.
     */
    private static final long K_BTN = 0x180200000000L;
    /**
     * Player rows use their list index as the low bits, so hover fades follow the position in the
     * list, not the player.
     */
    private static final long K_ROW = 0x180300000000L;
    /**
     * Game cards use the game id; setup chips add masks 0x10 (game), 0x20/0x21 (stake kind) and
     * 0x30 (cover) so they never collide with the cards.
     */
    private static final long K_GAME = 0x180400000000L;
    private static final long K_MISC = 0x180500000000L;

    /**
     * renderTabs indexes this by view id from 0 up to CS_VIEW_COUNT, so its order must follow the
     * CS_VIEW_ ids and it needs at least that many entries.
     */
    private static final String[] VIEWS = {"Games", "Rules", "Stats", "History", "Setup"};
    /**
     * The order here is the order of the cover chips in setup, and the index i goes into each
     * chip's widget key.
     */
    private static final int[] COVERS = {CS_COVER_BASIC, CS_COVER_2X, CS_COVER_4X};
    /** Lobby poll while it shows, so the player list and the challenges stay current. */
    private static final long REFRESH_MS = 5_000L;
    /** Buttons stay locked this long after a command, or until the server answers. */
    private static final long LOCK_MS = 1_200L;
    /** A stake action that brings no new revision in this time asks for the window again. */
    private static final long STAKE_RESYNC_MS = 3_000L;
    /**
     * Each challenge row steps by CHALLENGE_H + 4, so the 4 px gap is part of every row's share in
     * the list and scroll maths.
     */
    private static final int CHALLENGE_H = 54;
    /**
     * Player rows have no gap: the list content is simply the player count times PLAYER_H.
     */
    private static final int PLAYER_H = 24;

    /**
     * Used as the picture in empty states; the colour argument is ignored and a five-pip die is
     * always drawn.
     */
    private static final Widgets.Glyph DICE_GLYPH = new Widgets.Glyph() {
        @Override
        public void draw(int cx, int cy, int color, int alpha) {
            CasinoGfx.die(cx, cy, 14f, 5, alpha);
        }
    };

    // ------------------------------------------------------------------ state

    private CasinoData.Lobby lobby;
    /**
     * tableShown needs this to be non-null and flagged CS_G_OPEN; it is replaced whole by each
     * CS_GAME snapshot.
     */
    private CasinoData.Game game;
    /**
     * Cleared when a fresh game arrives, so the previous game's split hands and bet line don't
     * show on the new table.
     */
    private CasinoData.Bj bj;
    /**
     * Also cleared on a fresh game; while present it switches stake text, seat rows and the result
     * banner to item values.
     */
    private CasinoData.Pot pot;
    /**
     * stakeShown reads this; the window stays up until a snapshot carries CS_S_CLOSED.
     */
    private CasinoData.Stake stake;
    /** The last history section, blood money (CS_HISTORY) or with items (CS_HISTORY2). */
    private CasinoData.History history;
    /**
     * May stay null; the stats view then draws only the blood money block.
     */
    private CasinoData.ItemStats itemStats;
    /**
     * Starts as an empty object rather than null, so covers.mine and the per-handle lookups work
     * before any covers snapshot; onReset restores this.
     */
    private CasinoData.Covers covers = new CasinoData.Covers();

    /**
     * Index into VIEWS and the CS_VIEW_ ids; changed only through showView so the scroll reset and
     * history fetch stay tied to it.
     */
    private int view = CS_VIEW_GAMES;
    /**
     * Set by showView and consumed once by renderHistory, so each showing of the history sends one
     * request, not one per frame.
     */
    private boolean historyWanted;
    /** The challenge being set up: game, opponent handle and stake kind. */
    private int setupGame = CS_GAME_FIFTY_FIVE;
    /**
     * The opponent handle; CS_NO_HANDLE means none picked yet, and renderSetup looks it up in
     * lobby.player each frame.
     */
    private int target = CS_NO_HANDLE;
    /**
     * The stake chip choice; it only takes effect while the chosen opponent is flagged CS_P_ITEMS.
     */
    private boolean itemStake;

    /** Set by "Back to lobby"; a new game shows the table again. */
    private boolean tableDismissed;
    /**
     * Drives the banner animation as (now - finishedAt) / 700, so it must be set only once per
     * finish.
     */
    private long finishedAt;
    /** When each side's newest flower was planted, for its bloom. */
    private final long[] flowerAt = new long[2];

    /**
     * Holds the blood money amount typed in setup; challengeProblem and sendChallenge both read
     * its value.
     */
    private final StakeField stakeField = new StakeField(K_MISC | 1);
    /**
     * The amount a click moves in the stake window; amountOf caps it at the stack's size.
     */
    private final StakeField amountField = new StakeField(K_MISC | 2);
    /**
     * Input is capped at CS_NAME_MAX characters.
     */
    private final SearchField search = new SearchField(K_MISC | 3, CS_NAME_MAX);
    /** The query on the wire; the field debounces ahead of it. */
    private String sentQuery = "";
    /**
     * Set on every search edit; tickRequests sends the find once 320 ms have passed since
     * searchChangedAt.
     */
    private boolean searchDirty;
    private long searchChangedAt;
    /**
     * Hands Enter from onKey to the next render, where the setup view decides whether a challenge
     * may go.
     */
    private boolean enterPressed;

    /**
     * Each scroll area and grid has its own K_MISC key, so their scroll state and animations stay
     * apart.
     */
    private final ScrollArea playerScroll = new ScrollArea(K_MISC | 4);
    /**
     * Shared by the rules and history views; showView resets it whenever the view changes.
     */
    private final ScrollArea viewScroll = new ScrollArea(K_MISC | 5);
    private final ScrollArea challengeScroll = new ScrollArea(K_MISC | 10);
    private final ItemGrid mineGrid = new ItemGrid(K_MISC | 6);
    private final ItemGrid theirGrid = new ItemGrid(K_MISC | 7);
    private final ItemGrid invGrid = new ItemGrid(K_MISC | 8);

    /**
     * The dialog only asks; the command it stands for waits in pendingAction and pendingArgs until
     * CONFIRMED.
     */
    private final ConfirmDialog confirm = new ConfirmDialog(K_MISC | 9);
    private String pendingAction;
    private int[] pendingArgs;

    /**
     * Commands are refused while now is before this; 0 means unlocked.
     */
    private long busyUntil;
    /**
     * Time of the last lobby poll or panel open, for the REFRESH_MS interval.
     */
    private long refreshedAt;
    /**
     * Time of the last stake command that went out, or 0 when no resync is pending.
     */
    private long stakeSentAt;
    /**
     * The stake revision that command was made against; a resync is needed only if this is still
     * the current revision.
     */
    private int stakeSentRev;

    public CasinoScreen() {
        // The same id 24 is the first argument of every sendCommand in this class.
        super(24);
        // The search starts unfocused, so an open lobby leaves the keys to the chat.
        search.setFocused(false);
    }

    // ---------------------------------------------------------------- network

    @Override
    public void onMessage(int tag, LansanorUiReader in) throws LansanorUiReader.MalformedException {
        // One timestamp for the whole message, so finishedAt and both flower times agree.
        long now = System.currentTimeMillis();
        switch (tag) {
            case CS_LOBBY -> {
                // The snapshot is fully read before any field changes, so a MalformedException
                // leaves the previous lobby in place.
                CasinoData.Lobby l = CasinoData.readLobby(in);
                // Taken before the open call below, so opening in this message still counts as not
                // open for the navigate test.
                boolean wasOpen = LansanorUi.isOpen(this);
                // The server's view and focus apply when the panel opens and whenever the server
                // moves them; a plain refresh keeps what the player is looking at.
                if (!wasOpen || lobby == null || l.view != lobby.view
                        || l.focusGame != lobby.focusGame || l.focusHandle != lobby.focusHandle) {
                    navigate(l);
                }
                // Stored only after the comparison above, which needs the previous lobby's view
                // and focus.
                lobby = l;
                // Any lobby answer releases the button lock.
                busyUntil = 0;
                // A popup needs both the flag and a non-empty reason.
                if (l.has(CS_L_POPUP) && !l.why.isEmpty()) LansanorUi.toast(l.why, 2);
                if (l.has(CS_L_OPEN) && !wasOpen) LansanorUi.open(this);
            }
            case CS_GAME -> {
                CasinoData.Game g = CasinoData.readGame(in);
                // Kept to compare against, since the freshness test and the flower counts need the
                // previous snapshot.
                CasinoData.Game old = game;
                // Another game, other players, or a restart after a finished one.
                boolean fresh = old == null || old.game != g.game || !old.nameA.equals(g.nameA)
                        || !old.nameB.equals(g.nameB) || old.finished() && !g.finished();
                if (fresh) {
                    // The last game's hands and items pot go with it.
                    tableDismissed = false;
                    bj = null;
                    pot = null;
                }
                // Set on the first finished snapshot only: an unfinished then finished pair sets
                // it, later finished snapshots of the same game leave it, so the banner doesn't
                // restart.
                if (g.finished() && (fresh || !old.finished())) finishedAt = now;
                // A change in a side's flower count restarts that side's bloom; a fresh game
                // restarts both.
                if (fresh || g.flowersA.length != old.flowersA.length) flowerAt[0] = now;
                if (fresh || g.flowersB.length != old.flowersB.length) flowerAt[1] = now;
                game = g;
                busyUntil = 0;
                // Only a fresh game may open the panel, so further updates to a running game don't
                // reopen a panel the player closed.
                if (fresh && g.has(CS_G_OPEN) && !LansanorUi.isOpen(this)) LansanorUi.open(this);
            }
            case CS_BJ -> {
                // Replaced whole; the lock is lifted because a blackjack move is answered by this
                // snapshot.
                bj = CasinoData.readBj(in);
                busyUntil = 0;
            }
            // An items pot snapshot doesn't lift the lock.
            case CS_ITEMS -> pot = CasinoData.readItems(in);
            case CS_STAKE -> {
                CasinoData.Stake s = CasinoData.readStake(in);
                // Taken before the new stake is stored, so the closing toast below fires only if
                // the window was on screen.
                boolean wasShown = stakeShown();
                // A new stake starts with an empty amount and both grids at the top.
                if (stake == null || stake.has(CS_S_CLOSED) || stake.theirHandle != s.theirHandle) {
                    amountField.set("");
                    mineGrid.scroll().reset();
                    theirGrid.scroll().reset();
                    invGrid.scroll().reset();
                }
                stake = s;
                // Any stake snapshot answers the last stake command, so the pending resync is
                // dropped.
                stakeSentAt = 0;
                busyUntil = 0;
                // The window goes with the close, so its last notice is kept as a toast.
                if (s.has(CS_S_CLOSED) && wasShown && !s.notice.isEmpty()) LansanorUi.toast(s.notice, 0);
                // A stake that is open and not closed brings the panel up if it was closed.
                if (stakeShown() && !LansanorUi.isOpen(this)) LansanorUi.open(this);
            }
            // Both history tags fill the same field; the newest one received wins.
            case CS_HISTORY -> history = CasinoData.readHistory(in);
            case CS_HISTORY2 -> history = CasinoData.readHistory2(in);
            case CS_ITEM_STATS -> itemStats = CasinoData.readItemStats(in);
            // No section constant names the covers; CS_COVERS (9), beside the cover options, is
            // taken as their tag, the value after CS_BJ (8).
            case CS_COVERS -> covers = CasinoData.readCovers(in);
            // Unknown tags are ignored, leaving all state as it was.
            default -> { }
        }
    }

    /**
     * Applies the server's view and focus; a focus game outside the range of game ids or an unset
     * handle leaves the current choice.
     */
    private void navigate(CasinoData.Lobby l) {
        showView(l.view);
        // Game ids run from CS_GAME_FIFTY_FIVE to CS_GAME_DICE; the games grid and the setup chips
        // both loop over that range.
        if (l.focusGame >= CS_GAME_FIFTY_FIVE && l.focusGame <= CS_GAME_DICE) setupGame = l.focusGame;
        if (l.focusHandle != CS_NO_HANDLE) target = l.focusHandle;
    }

    private void showView(int v) {
        // Only a real change resets the scroll, so reselecting the same view keeps the position.
        if (v != view) viewScroll.reset();
        view = v;
        // The history is fetched again each time its view is shown.
        if (v == CS_VIEW_HISTORY) historyWanted = true;
    }

    private boolean stakeShown() {
        // Both flags are checked, since a closed stake is kept around for its notice and partner
        // handle.
        return stake != null && stake.has(CS_S_OPEN) && !stake.has(CS_S_CLOSED);
    }

    private boolean tableShown() {
        // tableDismissed lets the player leave a finished or watched game without the server
        // clearing it.
        return game != null && game.has(CS_G_OPEN) && !tableDismissed;
    }

    @Override
    public void onOpen() {
        // Resetting the poll time puts the first refresh REFRESH_MS after opening instead of at
        // once.
        refreshedAt = System.currentTimeMillis();
        // A dialog left from before must not come back with the panel; focus(null) also drops
        // every text field's focus.
        confirm.cancel();
        focus(null);
        // Opened by a game or a stake before any lobby came: ask for the whole picture.
        if (lobby == null) LansanorUi.sendCommand(24, CS_ACTION_OPEN);
    }

    @Override
    public void onClose() {
        // Closing drops any half-asked confirmation along with its command, then tells the server
        // the panel is closed.
        confirm.cancel();
        pendingAction = null;
        focus(null);
        LansanorUi.sendCommand(24, CS_ACTION_CLOSE);
    }

    @Override
    public void onReset() {
        // Wipes all server state and input so nothing from before the reset shows; no command is
        // sent from here.
        lobby = null;
        game = null;
        bj = null;
        pot = null;
        stake = null;
        history = null;
        itemStats = null;
        covers = new CasinoData.Covers();
        view = CS_VIEW_GAMES;
        target = CS_NO_HANDLE;
        itemStake = false;
        tableDismissed = false;
        search.clear();
        sentQuery = "";
        searchDirty = false;
        stakeField.set("");
        amountField.set("");
        confirm.cancel();
        pendingAction = null;
        busyUntil = 0;
        stakeSentAt = 0;
    }

    // -------------------------------------------------------------- requests

    private boolean busy(long now) {
        // True until busyUntil passes; a snapshot that zeroes busyUntil ends it early.
        return now < busyUntil;
    }

    /** Sends a command unless the last one is still in flight; any snapshot lifts the lock. */
    private boolean send(String action, int... args) {
        // Example: a send at t = 1000 sets busyUntil to 2200; a second send at 1500 returns false
        // and nothing goes, unless a snapshot zeroed the lock in between.
        long now = System.currentTimeMillis();
        if (busy(now)) return false;
        busyUntil = now + LOCK_MS;
        LansanorUi.sendCommand(24, action, args);
        return true;
    }

    /** A stake command carries the revision it was made against; no new revision means resync. */
    private void stakeSend(String action, int... args) {
        // The resync timer starts only when the command actually went out.
        if (send(action, args)) {
            stakeSentAt = System.currentTimeMillis();
            // The revision is read after the send, from the stake still on screen, so it matches
            // the one in the arguments.
            stakeSentRev = stake.revision;
        }
    }

    /** Offers or removes {@code amount} of the stack at {@code index}. */
    private void stakeItem(String action, int index, long amount) {
        // The long amount is split into the two int arguments the command carries.
        int[] a = CasinoData.splitStake(amount);
        // The stake revision goes last, so the server can tell which window state the click was
        // made on.
        stakeSend(action, index, a[0], a[1], stake.revision);
    }

    /** The typed amount, capped at what there is; an empty field moves the whole stack. */
    private long amountOf(long max) {
        // Example: a typed 500 with a stack of 300 gives 300; a value of 0 or less gives the whole
        // 300.
        long v = amountField.value();
        return v > 0 ? Math.min(v, max) : max;
    }

    private void sendChallenge(CasinoData.PlayerRow p, boolean items) {
        // An item challenge carries no amount; the items are offered later in the stake window.
        if (items) {
            send(CS_ACTION_ITEM_CHALLENGE, p.handle, setupGame);
        } else {
            // The typed blood money is split into two ints, as for stake items.
            int[] s = CasinoData.splitStake(stakeField.value());
            send(CS_ACTION_CHALLENGE, p.handle, setupGame, s[0], s[1]);
        }
    }

    /** A challenge with no blood money on it is an item challenge. */
    private void askAccept(CasinoData.Challenge c, long now) {
        // The choice of command and dialog text both follow from the zero stake.
        boolean items = c.stake == 0;
        pendingAction = items ? CS_ACTION_ITEM_ACCEPT : CS_ACTION_ACCEPT;
        // Only the handle goes with the accept; the game and stake are the server's.
        pendingArgs = new int[]{c.handle};
        String name = CasinoData.gameName(c.game);
        confirm.show("Accept challenge", items
                ? "Play " + name + " against " + c.name + " for items? The stake window opens next."
                : "Play " + name + " against " + c.name + " for " + CasinoData.bm(c.stake) + "?",
                "Accept", false, c.handle, now);
    }

    private void runPending() {
        // A cancelled or never-asked dialog leaves nothing to run.
        if (pendingAction == null) return;
        send(pendingAction, pendingArgs);
        // Cleared whether or not the lock let the command through, so one confirmation sends at
        // most once.
        pendingAction = null;
    }

    private void sendFind() {
        // The dirty flag clears first, so an unchanged query is not retried every frame.
        searchDirty = false;
        String q = search.query();
        // The same query as last sent goes nowhere, which keeps the debounce from resending after
        // edits that end where they started.
        if (q.equals(sentQuery)) return;
        sentQuery = q;
        // New results start the list at the top.
        playerScroll.reset();
        // An empty query goes out as a bare find.
        LansanorUi.sendCommand(24, CS_ACTION_FIND, CasinoData.encodeQuery(q));
    }

    /**
     * Called once per render; lobbyShown is false while the stake window or table covers the
     * lobby.
     */
    private void tickRequests(long now, boolean lobbyShown) {
        // Debounce: find goes 320 ms after the last keystroke.
        if (searchDirty && now - searchChangedAt > 320L) sendFind();
        // Polls only while the lobby is on screen and loaded, and never under an open dialog,
        // where a refresh could change what the dialog asked about.
        if (lobbyShown && lobby != null && now - refreshedAt > REFRESH_MS && !confirm.isOpen()) {
            refreshedAt = now;
            LansanorUi.sendCommand(24, CS_ACTION_REFRESH);
        }
        // Example: a command made against revision 7 at t = 0; on the first frame after t = 3000,
        // if the stake is still at revision 7, the window is asked for again.
        if (stakeSentAt > 0 && now - stakeSentAt > STAKE_RESYNC_MS) {
            stakeSentAt = 0;
            // A new revision means the server already answered, so no resync is sent.
            if (stake != null && stake.revision == stakeSentRev) {
                LansanorUi.sendCommand(24, CS_ACTION_STAKE_VIEW);
            }
        }
    }

    // --------------------------------------------------------------- input

    private void focus(StakeField f) {
        // Only one stake field keeps focus; the search box loses it here and regains it only
        // through its own render.
        search.setFocused(false);
        stakeField.setFocused(f == stakeField);
        amountField.setFocused(f == amountField);
    }

    @Override
    public boolean takesKeys() {
        // Keys are taken only while something types, so the chat keeps working beside the lobby.
        return confirm.isOpen() || search.focused() || stakeField.focused() || amountField.focused();
    }

    @Override
    public boolean onKey(int key) {
        // An open dialog swallows every key; Enter as line feed (10) or carriage return (13)
        // confirms it.
        if (confirm.isOpen()) {
            if (key == 10 || key == 13) confirm.confirmByKey();
            return true;
        }
        if (key == 10 || key == 13) {
            // Enter in the stake field sends the challenge on the next frame, which knows
            // whether it can go; Enter anywhere leaves the field.
            enterPressed = stakeField.focused();
            focus(null);
            return true;
        }
        // Each field is tried in turn; the first that takes the key ends handling.
        if (stakeField.key(key) || amountField.key(key)) return true;
        if (search.key(key)) {
            // An edit is stamped, not sent; tickRequests sends it after the pause.
            searchDirty = true;
            searchChangedAt = System.currentTimeMillis();
            return true;
        }
        // A focused search box claims even unused keys, so they don't fall through to the chat.
        return search.focused();
    }

    @Override
    public boolean onEscape() {
        // Escape peels one layer at a time: dialog, then a focused field, then a finished or
        // watched table, then a non-Games view.
        if (confirm.isOpen()) {
            confirm.cancel();
            pendingAction = null;
            return true;
        }
        if (search.focused() || stakeField.focused() || amountField.focused()) {
            focus(null);
            return true;
        }
        // A running game you play in can't be left with Escape; only finished or watched tables
        // are dismissed.
        if (!stakeShown() && tableShown() && (game.finished() || game.you == CS_YOU_WATCH)) {
            tableDismissed = true;
            return true;
        }
        if (!stakeShown() && !tableShown() && view != CS_VIEW_GAMES) {
            showView(CS_VIEW_GAMES);
            return true;
        }
        // False lets the caller handle Escape, for example by closing the panel.
        return false;
    }

    // ----------------------------------------------------------------- frame

    @Override
    public int preferredWidth() {
        // The panel's preferred size; the minimums below are the smallest it may be shrunk to.
        return 760;
    }

    @Override
    public int preferredHeight() {
        return 490;
    }

    @Override
    public int minWidth() {
        return 600;
    }

    @Override
    public int minHeight() {
        return 380;
    }

    @Override
    public void render(UiContext ctx, Rect panel) {
        long now = ctx.now;
        // The stake window wins over the table: the table shows only when no stake is open.
        boolean staking = stakeShown();
        boolean table = !staking && tableShown();
        // Runs before drawing, so a find or refresh due this frame goes out even if the panel
        // closes below.
        tickRequests(now, !staking && !table);

        // Until a lobby arrives the subtitle shows a loading line; seeds are added only when there
        // are some.
        String sub = lobby == null ? "Loading..." : CasinoData.bm(lobby.bloodMoney)
                + (lobby.seeds > 0 ? "  -  " + CasinoData.commas(lobby.seeds) + " seeds" : "");
        Widgets.Frame f = Widgets.frame(ctx, panel, "Lansanor Casino", sub);
        if (f.closeClicked) {
            // Nothing else is drawn or handled on the frame the panel closes.
            LansanorUi.close();
            return;
        }
        // Read and cleared at once, so one Enter triggers at most one frame's challenge.
        boolean enter = enterPressed;
        enterPressed = false;
        // A field that is not on screen must not keep taking keys.
        if (staking || table || view != CS_VIEW_SETUP) stakeField.setFocused(false);
        if (!staking) amountField.setFocused(false);
        if (staking || table) search.setFocused(false);
        // Widgets under an open dialog ignore input; it is switched back on before the dialog
        // itself draws.
        ctx.inputEnabled = !confirm.isOpen();

        // Taken before the body draws, so the check below sees a click into the search box made
        // this frame.
        boolean searching = search.focused();
        // Leaves an 8 px side and 6 px top and bottom margin inside the frame's content.
        Rect c = f.content.inset(8, 6);
        if (staking) {
            renderStake(ctx, c, now);
        } else if (table) {
            renderTable(ctx, c, now);
        } else {
            renderLobby(ctx, c, now, enter);
        }
        // A click into the search box takes the typing away from the stake field.
        if (!searching && search.focused()) stakeField.setFocused(false);

        ctx.inputEnabled = true;
        // The dialog draws last so it covers the whole panel.
        ConfirmDialog.Result r = confirm.render(ctx, panel);
        if (r == ConfirmDialog.Result.CONFIRMED) {
            // The waiting command goes out only on confirm; a cancel just drops it.
            runPending();
        } else if (r == ConfirmDialog.Result.CANCELLED) {
            pendingAction = null;
        }
    }

    // ----------------------------------------------------------------- lobby

    private void renderLobby(UiContext ctx, Rect c, long now, boolean enter) {
        // Until the first lobby snapshot nothing in the lobby can be drawn, since every view reads
        // it.
        if (lobby == null) {
            Widgets.emptyState(c, DICE_GLYPH, "Opening the casino...", "One moment.");
            return;
        }
        // The tab bar takes the top 24 px; the body starts 8 px below.
        Rect bar = c.top(24);
        renderTabs(ctx, bar, now);
        Rect body = c.below(24, 8);
        // The server's notice is shown first; with none, a closed casino shows its own line,
        // otherwise no band is drawn.
        String note = !lobby.notice.isEmpty() ? lobby.notice
                : !lobby.has(CS_L_CASINO_OPEN) ? "The casino is closed right now." : "";
        if (!note.isEmpty()) {
            // The server's notice line, verbatim.
            Rect band = body.top(18);
            Gfx.fillRoundRect(band.x, band.y, band.w, band.h, 3, Gfx.blend(Theme.GOLD, 0x000000, 170), 230);
            Gfx.roundRect(band.x, band.y, band.w, band.h, 3, Theme.GOLD, 200);
            Text.center(Text.small, Text.fit(Text.small, note, band.w - 12), band.cx(),
                    Text.centerY(Text.small, band.y, band.h), Theme.GOLD_LIGHT, 0);
            // The band takes 18 px plus a 6 px gap off the body.
            body = body.below(18, 6);
        }

        // The side column is 36% of the body clamped to 200..250 px: a 744 px body gives 267,
        // clamped to 250; a 500 px body gives 180, raised to 200.
        int sideW = Math.max(200, Math.min(250, body.w * 36 / 100));
        // The main column takes what is left after the side column and a 10 px gap.
        Rect main = body.left(body.w - sideW - 10);
        Rect side = new Rect(main.right() + 10, body.y, sideW, body.h);
        switch (view) {
            case CS_VIEW_RULES -> renderRules(ctx, main);
            case CS_VIEW_STATS -> renderStats(main);
            case CS_VIEW_HISTORY -> renderHistory(ctx, main);
            case CS_VIEW_SETUP -> renderSetup(ctx, main, now, enter);
            // Games is also the fallback for any view id without its own case.
            default -> renderGames(ctx, main);
        }
        renderSide(ctx, side, now);
    }

    private void renderTabs(UiContext ctx, Rect r, long now) {
        int x = r.x;
        for (int i = 0; i < CS_VIEW_COUNT; i++) {
            boolean on = view == i;
            // Each tab is its label width plus 22 px of padding, and tabs are spaced 4 px apart.
            int w = Text.width(Text.regular, VIEWS[i]) + 22;
            Rect tab = new Rect(x, r.y, w, r.h);
            // The hover fade and the selection fade below run separately, so a selected tab under
            // the mouse keeps its selection look.
            float h = ctx.anim(K_TAB | i, ctx.hover(tab));
            // XOR gives the selection fade its own key, apart from the hover fade.
            float s = ctx.anim((K_TAB | i) ^ 0x5EL, on, 160);
            // A selected tab draws the gradient and emerald underline; a hover tint is drawn only
            // on tabs that are not selected.
            if (s > 0) {
                Gfx.gradientV(tab.x, tab.y, tab.w, tab.h, Theme.BG_TOP, Theme.CARD_SELECTED, (int) (200 * s));
                Gfx.fillRect(tab.x + 4, tab.bottom() - 2, tab.w - 8, 2, Theme.EMERALD, (int) (256 * s));
            } else if (h > 0) {
                Gfx.fillRoundRect(tab.x, tab.y, tab.w, tab.h - 1, 3, Theme.CARD_HOVER, (int) (150 * h));
            }
            Text.center(Text.regular, VIEWS[i], tab.cx(), Text.centerY(Text.regular, tab.y, tab.h),
                    on ? Theme.TEXT_TITLE : Gfx.mix(Theme.TEXT_MUTED, Theme.TEXT, h), 0);
            if (ctx.clicked(tab)) showView(i);
            x += w + 4;
        }
        Gfx.hline(r.x, r.bottom(), r.w, Theme.OUTLINE, 200);
        Gfx.hlineFade(r.x, r.bottom() + 1, r.w, Theme.GOLD_DEEP, 256);

        // Hosting: the host rolls and deals for the players who challenge them.
        boolean hosting = lobby.has(CS_L_HOSTING);
        // Stopping is always possible while hosting; starting needs a dice bag.
        boolean can = hosting || lobby.has(CS_L_DICE_BAG);
        String label = hosting ? "Stop hosting" : "Host games";
        int bw = Text.width(Text.regular, label) + 24;
        Rect btn = new Rect(r.right() - bw, r.y + 1, bw, r.h - 3);
        // The button is disabled while locked, so a double click can't toggle hosting twice.
        if (Widgets.button(ctx, btn, K_BTN | 1, label,
                hosting ? Widgets.ButtonStyle.DANGER : Widgets.ButtonStyle.SECONDARY, can && !busy(now))) {
            // The argument is 1 to start hosting and 0 to stop.
            send(CS_ACTION_HOST, hosting ? 0 : 1);
        }
        // The tooltip explains a disabled button, or names the current cover while hosting.
        ctx.tooltip(btn, K_BTN | 1, !can ? "Hosting needs a dice bag."
                : hosting ? "Hosting with " + CasinoData.coverText(covers.mine) : "Host games for other players.");
        if (lobby.has(CS_L_VERIFIED)) {
            int vw = Widgets.badgeWidth("Verified host", false);
            // Shown only where it clears the last tab.
            if (btn.x - 6 - vw > x + 4) Widgets.badge(btn.x - 6 - vw, r.y + 5, "Verified host", Theme.EMERALD, null);
        }
    }

    // ---- games

    private void renderGames(UiContext ctx, Rect r) {
        int gap = 8;
        // 30 px are kept at the bottom only when the lobby carries a reason to show.
        int whyH = lobby.why.isEmpty() ? 0 : 30;
        // A 2 by 2 grid with one 8 px gap each way: a 482 px wide area gives two 237 px cards.
        int cw = (r.w - gap) / 2;
        int ch = (r.h - whyH - gap) / 2;
        for (int i = 0; i < 4; i++) {
            // Game ids start at 1, so card i shows game i + 1.
            int g = i + 1;
            // i % 2 picks the column and i / 2 the row.
            Rect card = new Rect(r.x + (i % 2) * (cw + gap), r.y + (i / 2) * (ch + gap), cw, ch);
            if (gameCard(ctx, card, g)) {
                // Clicking a card carries its game into the setup view.
                setupGame = g;
                showView(CS_VIEW_SETUP);
            }
        }
        if (whyH > 0) {
            Text.paragraph(Text.small, lobby.why, r.x + 2, r.bottom() - whyH + 6, r.w - 4, 2, Theme.DANGER_MID, 0);
        }
    }

    private boolean gameCard(UiContext ctx, Rect r, int g) {
        int accent = CasinoGfx.accent(g);
        float h = ctx.anim(K_GAME | g, ctx.hover(r));
        if (h > 0) Gfx.glow(r.x, r.y, r.w, r.h, 5, accent, (int) (50 * h), 4);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 5, Theme.OUTLINE, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 4,
                Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, h), Theme.CARD, 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 4, Gfx.mix(Theme.CARD_EDGE_LIGHT, accent, h), 256);
        Gfx.fillRect(r.x + 1, r.y + 5, 3, r.h - 10, accent, 256);

        // The icon size is the card height less 24, clamped to 24..56: a 100 px card gives 56, a
        // 40 px card gives 24.
        int s = Math.max(24, Math.min(56, r.h - 24));
        CasinoGfx.gameIcon(g, r.x + 14 + s / 2f, r.cy(), s, 256);
        int tx = r.x + 24 + s;
        int tw = r.right() - 8 - tx;
        Text.draw(Text.bold, Text.fit(Text.bold, CasinoData.gameName(g), tw), tx, r.y + 10, Theme.TEXT_TITLE, 0);
        // The blurb gets as many lines as fit under the title and above the footer line, but at
        // least one.
        int lines = Math.max(1, (r.h - 48) / Text.lineHeight(Text.small));
        Text.paragraph(Text.small, blurb(g), tx, r.y + 28, tw, lines, Theme.TEXT_MUTED, 0);
        // The footer line brightens toward white as the hover fade rises.
        Text.draw(Text.small, "Set up a challenge", tx, r.bottom() - 16, Gfx.mix(accent, 0xFFFFFF, 0.3f + 0.4f * h), 0);
        return ctx.clicked(r);
    }

    private String blurb(int g) {
        return switch (g) {
            // The win threshold and seed counts come from the current lobby, so the text follows
            // the server's settings.
            case CS_GAME_FIFTY_FIVE -> "Roll the percentile die: " + lobby.winFrom + " or more doubles the stake.";
            case CS_GAME_BLACKJACK -> "Draw to 21 against the host without going bust.";
            case CS_GAME_FLOWER_POKER -> "Plant flowers; the better hand wins. Needs "
                    + lobby.seedsNeeded + " seeds, you have " + lobby.seeds + ".";
            default -> "Both sides roll the dice and the higher roll wins.";
        };
    }

    // ---- rules

    private void renderRules(UiContext ctx, Rect r) {
        // Text is wrapped and measured in a first pass, because the scroll area needs the total
        // height before anything is drawn.
        Widgets.well(r);
        Rect area = r.inset(3);
        String[][] blocks = rules();
        // Lines wrap to the area less the scroll gutter and the 22 px left indent.
        int w = area.w - ScrollArea.gutter() - 22;
        int lh = Text.lineHeight(Text.small);
        List<List<String>> wrapped = new ArrayList<>();
        int content = 8;
        for (String[] b : blocks) {
            List<String> lines = Text.wrap(Text.small, b[1], w);
            wrapped.add(lines);
            // Each block adds an 18 px title, its wrapped lines and a 10 px gap; the 8 px starting
            // value is the top padding.
            content += 18 + lines.size() * lh + 10;
        }
        // begin returns the scroll offset, which shifts every block up.
        int y = area.y + 8 - viewScroll.begin(ctx, area, content);
        for (int i = 0; i < blocks.length; i++) {
            // Block 0 is the general one; the others follow the game ids 1..4.
            int accent = i == 0 ? Theme.GOLD : CasinoGfx.accent(i);
            Gfx.fillCircle(area.x + 11.5f, y + 6.5f, 3f, accent, 256);
            Text.draw(Text.bold, blocks[i][0], area.x + 20, y, Gfx.mix(accent, 0xFFFFFF, 0.4f), 0);
            y += 18;
            for (String line : wrapped.get(i)) {
                Text.draw(Text.small, line, area.x + 20, y, Theme.TEXT, 0);
                y += lh;
            }
            y += 10;
        }
        // Must pair with the begin above, after all blocks are drawn.
        viewScroll.end(ctx);
    }

    private String[][] rules() {
        StringBuilder hands = new StringBuilder();
        // CasinoData.HANDS is read from its last entry to its first, with a comma after all but
        // the last.
        for (int i = CasinoData.HANDS.length - 1; i >= 0; i--) {
            hands.append(CasinoData.HANDS[i]).append(i > 0 ? ", " : "");
        }
        // The blocks' order matters: renderRules colours block i with game i's accent.
        return new String[][]{
                {"Staking", "Stakes run from " + CasinoData.bm(lobby.minStake) + " to " + CasinoData.bm(lobby.maxStake)
                        + ". The house keeps " + lobby.tax + "% of every win. A challenge runs out after "
                        + lobby.challengeSeconds + " seconds. Item stakes open a stake window: both sides offer"
                        + " items, accept the offers, then accept again on the confirm screen."},
                {CasinoData.gameName(CS_GAME_FIFTY_FIVE), "The percentile die rolls up to 100. A roll of "
                        + lobby.winFrom + " or more wins double the stake; anything lower loses it."},
                {CasinoData.gameName(CS_GAME_BLACKJACK), "Get closer to 21 than the host without going over:"
                        + " pictures count 10, aces 1 or 11. One side must be hosting to deal. Covers: "
                        + CasinoData.coverText(CS_COVER_BASIC) + "; " + CasinoData.coverText(CS_COVER_2X) + "; "
                        + CasinoData.coverText(CS_COVER_4X) + "."},
                {CasinoData.gameName(CS_GAME_FLOWER_POKER), "Both sides plant " + CS_MAX_FLOWERS
                        + " flowers and the better hand wins; a tie is replanted. Hands, best first: " + hands
                        + ". A game needs " + lobby.seedsNeeded + " seeds."},
                {CasinoData.gameName(CS_GAME_DICE), "Both sides roll the dice and the higher roll wins."}
        };
    }

    // ---- stats

    private void renderStats(Rect r) {
        // The blood money block always draws, with its own no-games line when there are no stats;
        // each block returns the y below it.
        int y = statBlock(r.x, r.y, r.w, "BLOOD MONEY", lobby.hasStats, lobby.games, lobby.wins,
                lobby.wagered, lobby.netNegative, lobby.net, false);
        // The item block appears only once an item stats snapshot has arrived.
        if (itemStats != null) {
            y = statBlock(r.x, y, r.w, "ITEM STAKES", itemStats.has, itemStats.games, itemStats.wins,
                    itemStats.wagered, itemStats.netNegative, itemStats.net, true);
        }
        label(r.x, y, "TOP PLAYERS");
        Rect list = new Rect(r.x, y + 14, r.w, r.bottom() - y - 14);
        Widgets.well(list);
        if (lobby.top.isEmpty()) {
            Text.center(Text.small, "Nobody has played yet.", list.cx(), list.y + 10, Theme.TEXT_DIM, -1);
            return;
        }
        // Rows stop at the end of the list or when the next would overflow: a 100 px list fits 4
        // rows, since 6 + 4 × 22 = 94 but 6 + 5 × 22 = 116.
        for (int i = 0; i < lobby.top.size() && 6 + (i + 1) * 22 <= list.h; i++) {
            CasinoData.TopRow t = lobby.top.get(i);
            int ry = list.y + 4 + i * 22;
            // The first three places get stars, the first in the lighter gold; the rest show their
            // rank number.
            if (i < 3) CasinoGfx.star(list.x + 14, ry + 9, 6f, i == 0 ? Theme.GOLD_LIGHT : Theme.GOLD_DARK, 256);
            else Text.center(Text.small, Integer.toString(i + 1), list.x + 14, ry + 3, Theme.TEXT_DIM, 0);
            Text.draw(Text.regular, t.name, list.x + 28, ry + 2, Theme.TEXT, 0);
            Text.right(Text.small, CasinoData.shortAmount(t.wagered) + " bm wagered  -  " + CasinoData.commas(t.wins)
                    + " / " + CasinoData.commas(t.games) + " won", list.right() - 8, ry + 4, Theme.TEXT_MUTED, 0);
        }
    }

    /** One stats row of five tiles; returns the y below it. Item figures are gp values. */
    private static int statBlock(int x, int y, int w, String title, boolean has, long games, long wins,
                                 long wagered, boolean negative, long net, boolean items) {
        label(x, y, title);
        y += 14;
        if (!has) {
            Text.draw(Text.small, "No games played yet.", x + 2, y + 2, Theme.TEXT_DIM, -1);
            return y + 24;
        }
        String[] names = {"Games", "Wins", "Win rate", "Wagered", "Net"};
        String[] values = {CasinoData.commas(games), CasinoData.commas(wins),
                games == 0 ? "-" : wins * 100 / games + "%", money(wagered, items),
                (negative ? "-" : "+") + money(net, items)};
        // Five tiles share the width with four 6 px gaps: 480 px gives tiles of 91.
        int tw = (w - 4 * 6) / 5;
        for (int i = 0; i < 5; i++) {
            Rect t = new Rect(x + i * (tw + 6), y, tw, 40);
            Widgets.well(t);
            Text.draw(Text.small, names[i], t.x + 7, t.y + 5, Theme.TEXT_DIM, -1);
            // Only the Net tile is coloured: loss colour when negative, win colour when positive,
            // plain when zero.
            int col = i < 4 ? Theme.TEXT : negative ? CasinoGfx.LOSS : net == 0 ? Theme.TEXT : CasinoGfx.WIN;
            Text.draw(Text.bold, Text.fit(Text.bold, values[i], t.w - 12), t.x + 7, t.y + 20, col, 0);
        }
        return y + 50;
    }

    private static String money(long v, boolean items) {
        // Item figures print as gp values and blood money as a short amount with "bm".
        return items ? CasinoData.gp(v) : CasinoData.shortAmount(v) + " bm";
    }

    // ---- history

    private void renderHistory(UiContext ctx, Rect r) {
        if (historyWanted) {
            // The flag is cleared before sending, so exactly one request goes out per showing.
            historyWanted = false;
            LansanorUi.sendCommand(24, CS_ACTION_HISTORY);
        }
        Widgets.well(r);
        // A loading flag in the snapshot is treated the same as no snapshot yet.
        if (history == null || history.has(CS_H_LOADING)) {
            Widgets.emptyState(r, DICE_GLYPH, "Loading your games...", null);
            return;
        }
        if (history.rows.isEmpty()) {
            Widgets.emptyState(r, DICE_GLYPH, "No games yet", "Your finished games show here.");
            return;
        }
        // The restart footnote takes 16 px off the bottom only when flagged.
        int foot = history.has(CS_H_SINCE_RESTART) ? 16 : 0;
        Rect area = new Rect(r.x + 3, r.y + 3, r.w - 6, r.h - 6 - foot);
        int rowH = 36;
        // Each row is 36 px plus a 2 px gap.
        int content = history.rows.size() * (rowH + 2);
        int top = viewScroll.begin(ctx, area, content);
        // The rows narrow by the gutter only when they overflow and a scrollbar shows.
        int w = area.w - (content > area.h ? ScrollArea.gutter() : 0);
        for (int i = 0; i < history.rows.size(); i++) {
            // Rows outside the viewport are skipped rather than drawn and clipped.
            if (!viewScroll.visible(i * (rowH + 2), rowH)) continue;
            historyRow(new Rect(area.x, area.y + i * (rowH + 2) - top, w, rowH), history.rows.get(i));
        }
        viewScroll.end(ctx);
        if (foot > 0) {
            Text.draw(Text.small, "Games since the last server restart.", r.x + 6, r.bottom() - 15, Theme.TEXT_DIM, -1);
        }
    }

    private static void historyRow(Rect row, CasinoData.HistoryRow h) {
        Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 3, Theme.CARD, 220);
        Gfx.fillRect(row.x, row.y + 4, 3, row.h - 8, CasinoGfx.accent(h.game), 256);
        CasinoGfx.gameIcon(h.game, row.x + 20, row.cy(), 24f, 256);

        // Any result other than a win or a loss reads as a push, with the push colour.
        String result = h.result == CS_R_WIN ? "Won" : h.result == CS_R_LOSS ? "Lost" : "Push";
        int col = h.result == CS_R_WIN ? CasinoGfx.WIN : h.result == CS_R_LOSS ? CasinoGfx.LOSS : CasinoGfx.PUSH;
        // An item game shows both sides' values; a blood money game shows the stake.
        String amount = h.kind == CS_K_ITEMS
                ? CasinoData.gp(h.yourValue) + " vs " + CasinoData.gp(h.theirValue)
                : CasinoData.bm(h.stake);
        String right = result + "  " + amount;
        // The result width is measured so the title on the left is fitted to the space before it.
        int rw = Text.width(Text.bold, right);
        Text.right(Text.bold, right, row.right() - 8, row.y + 4, col, 0);
        String ago = CasinoData.ago(h.minutes);
        Text.right(Text.small, ago, row.right() - 8, row.y + 20, Theme.TEXT_DIM, -1);

        int tx = row.x + 38;
        Text.draw(Text.regular, Text.fit(Text.regular, CasinoData.gameName(h.game) + " vs " + h.opponent,
                row.right() - 16 - rw - tx), tx, row.y + 4, Theme.TEXT, 0);
        // The details line is fitted to the space left of the time-ago text.
        Text.draw(Text.small, Text.fit(Text.small, h.details, row.right() - 16 - Text.width(Text.small, ago) - tx),
                tx, row.y + 20, Theme.TEXT_MUTED, 0);
    }

    // ---- setup

    private void renderSetup(UiContext ctx, Rect r, long now, boolean enter) {
        int y = r.y;
        label(r.x, y, "GAME");
        y += 14;
        // Four chips with three 4 px gaps between them.
        int gw = (r.w - 12) / 4;
        for (int g = CS_GAME_FIFTY_FIVE; g <= CS_GAME_DICE; g++) {
            // Ids start at 1, so game g sits in slot g - 1.
            Rect chip = new Rect(r.x + (g - 1) * (gw + 4), y, gw, 30);
            // The chip gets no label of its own because the icon and a fitted name are drawn over
            // it.
            if (choice(ctx, chip, K_GAME | 0x10 | g, "", setupGame == g, CasinoGfx.accent(g))) setupGame = g;
            CasinoGfx.gameIcon(g, chip.x + 16, chip.cy(), 20f, 256);
            Text.draw(Text.regular, Text.fit(Text.regular, CasinoData.gameName(g), chip.w - 36), chip.x + 30,
                    Text.centerY(Text.regular, chip.y, chip.h), setupGame == g ? Theme.TEXT_TITLE : Theme.TEXT, 0);
        }
        y += 38;

        // Looked up fresh each frame, so a player who leaves the list empties the opponent box.
        CasinoData.PlayerRow p = lobby.player(target);
        label(r.x, y, "OPPONENT");
        y += 14;
        Rect opp = new Rect(r.x, y, r.w, 26);
        Widgets.well(opp);
        if (p == null) {
            Text.draw(Text.regular, "Pick a player from the list.", opp.x + 8,
                    Text.centerY(Text.regular, opp.y, opp.h), Theme.TEXT_DIM, -1);
        } else {
            CasinoGfx.person(opp.x + 14, opp.cy(), 7f, Theme.GOLD_LIGHT, 230);
            Text.draw(Text.bold, p.name, opp.x + 26, Text.centerY(Text.bold, opp.y, opp.h), Theme.TEXT, 0);
            Text.right(Text.small, playerStatus(p), opp.right() - 8, Text.centerY(Text.small, opp.y, opp.h),
                    Theme.TEXT_MUTED, 0);
        }
        y += 34;

        // Item stakes need an opponent whose client takes them.
        boolean itemsOk = p != null && p.has(CS_P_ITEMS);
        // The Items chip stays chosen in itemStake, but the stake falls back to blood money while
        // the opponent can't take items.
        boolean items = itemStake && itemsOk;
        label(r.x, y, "STAKE");
        y += 14;
        Rect bmChip = new Rect(r.x, y, 104, 24);
        Rect itChip = new Rect(bmChip.right() + 4, y, 70, 24);
        if (choice(ctx, bmChip, K_GAME | 0x20, "Blood money", !items, Theme.GOLD)) itemStake = false;
        // A click on the Items chip is ignored unless the opponent takes items; the tooltip says
        // why.
        if (choice(ctx, itChip, K_GAME | 0x21, "Items", items, Theme.INFO) && itemsOk) itemStake = true;
        if (!itemsOk) {
            ctx.tooltip(itChip, K_GAME | 0x21, p == null ? "Pick a player first." : p.name + " can't stake items.");
        }
        if (items) {
            Text.paragraph(Text.small, "Both sides offer items in the stake window once the challenge is accepted.",
                    itChip.right() + 10, y, r.right() - itChip.right() - 10, 2, Theme.TEXT_MUTED, 0);
        } else {
            // The field is at most 160 px wide and shrinks with a narrow panel.
            Rect field = new Rect(itChip.right() + 10, y, Math.min(160, r.right() - itChip.right() - 10), 24);
            // A true result from the field moves focus to it, taking it from the search box.
            if (stakeField.render(ctx, field, "e.g. 250k or 1.5m", false)) focus(stakeField);
            Text.draw(Text.small, Text.fit(Text.small, "Min " + CasinoData.shortAmount(lobby.minStake) + ", max "
                    + CasinoData.shortAmount(lobby.maxStake) + "  -  you have " + CasinoData.bm(lobby.bloodMoney), r.w),
                    r.x, y + 29, Theme.TEXT_DIM, -1);
        }
        y += 46;

        // Cover chips show only for blackjack; the flower game shows its seed line instead.
        if (setupGame == CS_GAME_BLACKJACK) {
            label(r.x, y, "COVER");
            y += 14;
            int cx = r.x;
            for (int i = 0; i < COVERS.length; i++) {
                int cv = COVERS[i];
                Rect chip = new Rect(cx, y, 60, 24);
                // The chip shows the server's covers.mine, so a click only sends the change; the
                // chip moves once a covers snapshot comes back.
                if (choice(ctx, chip, K_GAME | 0x30 | i, CasinoData.coverShort(cv), covers.mine == cv,
                        CasinoGfx.ACCENT_BJ) && covers.mine != cv) {
                    send(CS_ACTION_COVER, cv);
                }
                ctx.tooltip(chip, K_GAME | 0x30 | i, CasinoData.coverText(cv));
                cx += 64;
            }
            // Your own hosting comes first, then the opponent's, then the warning that nobody
            // deals.
            String host = lobby.has(CS_L_HOSTING) ? "You are hosting, so you deal."
                    : p != null && p.has(CS_P_HOSTING)
                    ? p.name + " hosts with " + CasinoData.coverShort(covers.host(p.handle)) + " cover."
                    : "One of you must be hosting to deal.";
            Text.draw(Text.small, Text.fit(Text.small, host, r.right() - cx - 6), cx + 6,
                    Text.centerY(Text.small, y, 24), Theme.TEXT_MUTED, 0);
        } else if (setupGame == CS_GAME_FLOWER_POKER) {
            Text.draw(Text.small, "Needs " + lobby.seedsNeeded + " seeds - you have " + lobby.seeds + ".", r.x, y,
                    lobby.seeds < lobby.seedsNeeded ? Theme.DANGER_MID : Theme.TEXT_MUTED, 0);
        }

        // The challenge button sits in the bottom right corner, 150 by 30.
        Rect btn = new Rect(r.right() - 150, r.bottom() - 30, 150, 30);
        String problem = challengeProblem(p, items);
        // A blocking problem is shown in the danger colour; otherwise the lobby's reason line, if
        // any, is shown muted.
        String msg = problem != null ? problem : lobby.why;
        Text.paragraph(Text.small, msg, r.x, btn.y + 2, btn.x - r.x - 10, 2,
                problem != null ? Theme.DANGER_MID : Theme.TEXT_MUTED, 0);
        boolean ok = problem == null && !busy(now);
        if (Widgets.button(ctx, btn, K_BTN | 2, items ? "Challenge for items" : "Send challenge",
                Widgets.ButtonStyle.PRIMARY, ok) || enter && ok) {
            sendChallenge(p, items);
        }
    }

    /** Why the challenge can't go yet, or null when it can. */
    private String challengeProblem(CasinoData.PlayerRow p, boolean items) {
        // The checks run from the broadest to the amount, so the first failing rule is the one
        // shown.
        if (!lobby.has(CS_L_CASINO_OPEN)) return "The casino is closed.";
        if (p == null) return "Pick a player from the list.";
        if (lobby.outgoing != null) return "You already have a challenge waiting.";
        if (lobby.has(CS_L_IN_GAME)) return "Finish your game first.";
        if (p.has(CS_P_BUSY)) return p.name + " is busy.";
        // Item challenges skip the amount checks, since no blood money is typed.
        if (items) return null;
        long v = stakeField.value();
        if (v <= 0) return "Enter a stake.";
        // Example: with stakes from 100k to 10m and 500k to hand, a typed 1m passes the range test
        // but fails the next one, showing how much the player has.
        if (v < lobby.minStake || v > lobby.maxStake) {
            return "Stakes run from " + CasinoData.bm(lobby.minStake) + " to " + CasinoData.bm(lobby.maxStake) + ".";
        }
        if (v > lobby.bloodMoney) return "You have " + CasinoData.bm(lobby.bloodMoney) + ".";
        return null;
    }

    /** A selectable chip: accent rim when on, hover tint when off. Returns whether it was clicked. */
    private static boolean choice(UiContext ctx, Rect r, long key, String label, boolean on, int accent) {
        // Hover fade uses the chip's own key, so chips animate independently.
        float h = ctx.anim(key, ctx.hover(r));
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, Theme.OUTLINE, 256);
        // A selected chip tints its top with the accent; an unselected one tints with the hover
        // fade.
        int top = on ? Gfx.blend(Theme.CARD_TOP, accent, 70) : Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, h);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, top, Theme.CARD, 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                on ? accent : Gfx.mix(Theme.CARD_EDGE_LIGHT, Theme.GOLD_DARK, h), 256);
        Text.center(Text.regular, label, r.cx(), Text.centerY(Text.regular, r.y, r.h),
                on ? Theme.TEXT_TITLE : Gfx.mix(Theme.TEXT_MUTED, Theme.TEXT, h), 0);
        return ctx.clicked(r);
    }

    // ---- players and challenges

    private void renderSide(UiContext ctx, Rect r, long now) {
        int y = r.y;
        // The outgoing challenge, if any, counts as one row with the incoming ones.
        int rows = lobby.incoming.size() + (lobby.outgoing != null ? 1 : 0);
        if (rows > 0) {
            label(r.x, y, "CHALLENGES");
            y += 14;
            // As many rows as leave the player list 110 px show; the rest scroll into view.
            int fit = Math.max(1, (r.h - 110 - 14) / (CHALLENGE_H + 4));
            Rect list = new Rect(r.x, y, r.w, Math.min(rows, fit) * (CHALLENGE_H + 4));
            // Row positions start at the list top less the scroll offset.
            int cy = y - challengeScroll.begin(ctx, list, rows * (CHALLENGE_H + 4));
            // Rows narrow for the scrollbar only when there are more rows than fit.
            int w = rows > fit ? r.w - ScrollArea.gutter() : r.w;
            if (lobby.outgoing != null) {
                // The outgoing challenge always comes first in the list.
                outgoingRow(ctx, new Rect(r.x, cy, w, CHALLENGE_H), list, lobby.outgoing, now);
                cy += CHALLENGE_H + 4;
            }
            for (int i = 0; i < lobby.incoming.size(); i++) {
                incomingRow(ctx, new Rect(r.x, cy, w, CHALLENGE_H), list, lobby.incoming.get(i), i, now);
                cy += CHALLENGE_H + 4;
            }
            challengeScroll.end(ctx);
            // The player section starts 4 px under the visible part of the list, not under all its
            // rows.
            y = list.bottom() + 4;
        }

        label(r.x, y, "PLAYERS");
        // The count is of the listed players, which follow the current search.
        Text.right(Text.small, Integer.toString(lobby.players.size()), r.right() - 2, y, Theme.TEXT_DIM, -1);
        y += 14;
        // A true result means the text changed; the find goes out later through tickRequests.
        if (search.render(ctx, new Rect(r.x, y, r.w, 22), "Find a player")) {
            searchDirty = true;
            searchChangedAt = now;
        }
        y += 26;
        Rect list = new Rect(r.x, y, r.w, r.bottom() - y);
        Widgets.well(list);
        if (lobby.players.isEmpty()) {
            // The empty text depends on whether a search filters the list.
            Text.center(Text.small, search.isEmpty() ? "Nobody is nearby." : "No player by that name.",
                    list.cx(), list.y + 10, Theme.TEXT_DIM, -1);
            return;
        }
        Rect area = list.inset(2);
        // Content height is rows times PLAYER_H; the gutter is taken only when that overflows.
        int content = lobby.players.size() * PLAYER_H;
        int top = playerScroll.begin(ctx, area, content);
        int w = area.w - (content > area.h ? ScrollArea.gutter() : 0);
        for (int i = 0; i < lobby.players.size(); i++) {
            if (!playerScroll.visible(i * PLAYER_H, PLAYER_H)) continue;
            // Rows get the list area as a clip, since a row half scrolled out still gets a full
            // rect.
            playerRow(ctx, new Rect(area.x, area.y + i * PLAYER_H - top, w, PLAYER_H), area, lobby.players.get(i), i);
        }
        playerScroll.end(ctx);
    }

    private void playerRow(UiContext ctx, Rect row, Rect clip, CasinoData.PlayerRow p, int i) {
        // A row partly scrolled out only reacts inside the visible list.
        boolean hot = clip.contains(ctx.mouseX, ctx.mouseY) && ctx.hover(row);
        // The fade key is the row index, so a hover fade belongs to the list position.
        float h = ctx.anim(K_ROW | i, hot);
        // The row matching the setup opponent is drawn selected.
        boolean sel = p.handle == target;
        if (sel) {
            Gfx.fillRoundRect(row.x + 1, row.y + 1, row.w - 2, row.h - 2, 3, Theme.CARD_SELECTED, 230);
            Gfx.fillRect(row.x + 1, row.y + 4, 2, row.h - 8, Theme.EMERALD, 256);
        } else if (h > 0) {
            Gfx.fillRoundRect(row.x + 1, row.y + 1, row.w - 2, row.h - 2, 3, Theme.CARD_HOVER, (int) (170 * h));
        }
        // Marks, right to left.
        int x = row.right() - 5;
        int py = row.cy() - 6;
        // Each pill returns the x where the next mark must end, so marks pack leftwards without
        // overlapping.
        if (p.has(CS_P_BUSY)) x = pillLeft(x, py, "Busy", CasinoGfx.LOSS);
        if (p.has(CS_P_HOSTING)) {
            int cover = covers.host(p.handle);
            // The cover appears in the pill only when it is above 1.
            x = pillLeft(x, py, cover > 1 ? "Host " + CasinoData.coverShort(cover) : "Host", CasinoGfx.ACCENT_BJ);
        }
        if (p.has(CS_P_ITEMS)) x = pillLeft(x, py, "Items", Theme.INFO);
        if (p.has(CS_P_DICE_BAG)) {
            // The die and tick are drawn at fixed widths of 15 and 14 px.
            CasinoGfx.die(x - 6, row.cy(), 10f, 5, 230);
            x -= 15;
        }
        if (p.has(CS_P_VERIFIED)) {
            CasinoGfx.tick(x - 6, row.cy(), 4f, Theme.EMERALD_LIGHT, 256);
            x -= 14;
        }
        // Busy players and players not nearby are dimmed.
        boolean away = p.has(CS_P_BUSY) || !p.has(CS_P_NEARBY);
        int col = sel ? Theme.TEXT_TITLE : away ? Theme.TEXT_DIM : Theme.TEXT;
        // The name is fitted to the space left of all the marks.
        Text.draw(Text.regular, Text.fit(Text.regular, p.name, x - row.x - 12), row.x + 8,
                Text.centerY(Text.regular, row.y, row.h), col, 0);
        if (hot) ctx.tooltip(row, K_ROW | i, p.name + ": " + playerStatus(p));
        // Clicking requires the clip test too, so the hidden part of a row can't be clicked.
        if (hot && ctx.clicked(row)) {
            target = p.handle;
            showView(CS_VIEW_SETUP);
        }
    }

    private static String playerStatus(CasinoData.PlayerRow p) {
        StringBuilder b = new StringBuilder(p.has(CS_P_NEARBY) ? "nearby" : "not nearby");
        if (p.has(CS_P_BUSY)) b.append(", in a game");
        if (p.has(CS_P_HOSTING)) b.append(", hosting");
        if (p.has(CS_P_DICE_BAG)) b.append(", dice bag");
        if (p.has(CS_P_VERIFIED)) b.append(", verified");
        if (p.has(CS_P_ITEMS)) b.append(", stakes items");
        return b.toString();
    }

    private void incomingRow(UiContext ctx, Rect r, Rect list, CasinoData.Challenge c, int i, long now) {
        // The cover shown is the one stored for this challenger's handle.
        challengeCard(r, c, "From " + c.name, covers.incoming(c.handle), now);
        int left = c.secondsLeft(now);
        // The first matching reason wins: an expired challenge, then your own running game, then a
        // blackjack challenge with no host.
        String why = left == 0 ? "This challenge ran out."
                : lobby.has(CS_L_IN_GAME) ? "Finish your game first."
                : c.host == CS_HOST_MISSING ? "Blackjack needs a host: one of you must be hosting." : null;
        boolean idle = !busy(now);
        // The buttons leave the timer's column free.
        int bw = (r.w - 16 - 40 - 4) / 2;
        Rect accept = inList(new Rect(r.x + 8, r.bottom() - 23, bw, 19), list);
        // When the buttons are scrolled almost out, neither Accept nor Decline is drawn or
        // clickable.
        if (accept == null) return;
        Rect decline = new Rect(accept.right() + 4, accept.y, bw, accept.h);
        // Accept only opens the confirm dialog; the command waits there.
        if (Widgets.button(ctx, accept, K_BTN | 0x100 | i, "Accept", Widgets.ButtonStyle.PRIMARY,
                why == null && idle)) {
            askAccept(c, now);
        }
        if (why != null) ctx.tooltip(accept, K_BTN | 0x100 | i, why);
        // Decline needs no reason check, only that the lock is off, and goes out without
        // confirmation.
        if (Widgets.button(ctx, decline, K_BTN | 0x200 | i, "Decline", Widgets.ButtonStyle.SECONDARY, idle)) {
            send(CS_ACTION_DECLINE, c.handle);
        }
    }

    private void outgoingRow(UiContext ctx, Rect r, Rect list, CasinoData.Challenge c, long now) {
        // The outgoing challenge uses covers.outgoing rather than a per-handle cover.
        challengeCard(r, c, "To " + c.name, covers.outgoing, now);
        // Cancel spans the width left of the timer column and is clipped to the list like Accept.
        Rect cancel = inList(new Rect(r.x + 8, r.bottom() - 23, r.w - 16 - 40, 19), list);
        if (cancel != null && Widgets.button(ctx, cancel, K_BTN | 3, "Cancel", Widgets.ButtonStyle.SECONDARY,
                !busy(now))) {
            send(CS_ACTION_CANCEL);
        }
    }

    /** The part of a card's button inside the scrolled challenge list, or null under 8 px of it. */
    private static Rect inList(Rect b, Rect list) {
        // Example: a button from y 90 to 109 in a list ending at 100 keeps 10 px and is clipped to
        // that; ending at 95 leaves 5 px, so null.
        int top = Math.max(b.y, list.y);
        int bottom = Math.min(b.bottom(), list.bottom());
        return bottom - top < 8 ? null : new Rect(b.x, top, b.w, bottom - top);
    }

    /** The card, both text lines and the countdown shared by incoming and outgoing challenges. */
    private void challengeCard(Rect r, CasinoData.Challenge c, String title, int cover, long now) {
        int accent = CasinoGfx.accent(c.game);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, Theme.OUTLINE, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, Theme.CARD_TOP, Theme.CARD, 256);
        Gfx.fillRect(r.x + 1, r.y + 4, 3, r.h - 8, accent, 256);

        // A zero stake reads as items, matching askAccept's rule.
        String d = CasinoData.gameName(c.game) + " - "
                + (c.stake == 0 ? "items" : CasinoData.shortAmount(c.stake) + " bm");
        // The cover is added only for blackjack and only when set.
        if (c.game == CS_GAME_BLACKJACK && cover > 0) d += " - " + CasinoData.coverShort(cover);
        if (c.host == CS_HOST_YOU) d += " - you deal";
        else if (c.host == CS_HOST_THEM) d += " - they deal";
        Text.draw(Text.regular, Text.fit(Text.regular, title, r.w - 52), r.x + 10, r.y + 4, Theme.TEXT, 0);
        Text.draw(Text.small, Text.fit(Text.small, d, r.w - 52), r.x + 10, r.y + 18, Theme.TEXT_MUTED, 0);

        int left = c.secondsLeft(now);
        // The ring shows the share of time left: 12 of 30 seconds gives 0.4; a zero total gives 0
        // instead of dividing by zero.
        float frac = lobby.challengeSeconds > 0 ? left / (float) lobby.challengeSeconds : 0f;
        // The last five seconds switch to the loss colour.
        CasinoGfx.timer(r.right() - 21, r.cy(), 13f, frac, left, left <= 5 ? CasinoGfx.LOSS : accent);
    }

    // ----------------------------------------------------------------- table

    private void renderTable(UiContext ctx, Rect c, long now) {
        // A local copy keeps the whole frame on one snapshot.
        CasinoData.Game g = game;
        boolean done = g.finished();
        Rect head = c.top(26);
        String name = CasinoData.gameName(g.game);
        CasinoGfx.gameIcon(g.game, head.x + 12, head.cy(), 22f, 256);
        Text.draw(Text.bold, name, head.x + 30, Text.centerY(Text.bold, head.y, head.h), Theme.TEXT_TITLE, 0);
        // The stake line starts 10 px past the game name and is fitted to the space before the
        // pills.
        int sx = head.x + 40 + Text.width(Text.bold, name);
        int px = head.right();
        if (g.has(CS_G_HOST_LEFT)) px = pillLeft(px, head.y + 6, "Host left", CasinoGfx.LOSS);
        if (g.you == CS_YOU_WATCH) px = pillLeft(px, head.y + 6, "Watching", Theme.INFO);
        else if (!done && g.has(CS_G_YOUR_TURN)) px = pillLeft(px, head.y + 6, "Your turn", CasinoGfx.WIN);
        Text.draw(Text.small, Text.fit(Text.small, stakeLine(g), px - sx - 6), sx,
                Text.centerY(Text.small, head.y, head.h), Theme.TEXT_MUTED, 0);

        Rect foot = c.bottomStrip(30);
        // The felt fills the space between the 26 px header and the 30 px footer, less the gaps.
        Rect felt = CasinoGfx.table(new Rect(c.x, head.bottom() + 4, c.w, foot.y - head.bottom() - 10));
        // Your own side sits nearest you; in blackjack the host always deals from the far side.
        int near = g.game != CS_GAME_BLACKJACK && g.you == CS_YOU_B ? 1 : 0;
        Rect farHalf = new Rect(felt.x, felt.y, felt.w, felt.h / 2);
        // The near half takes the odd pixel when the felt height is odd.
        Rect nearHalf = new Rect(felt.x, farHalf.bottom(), felt.w, felt.h - farHalf.h);
        CasinoGfx.feltLine(new Rect(felt.x + 30, farHalf.bottom() - 1, felt.w - 60, 3), 90);
        seat(ctx, farHalf, 1 - near, true, g);
        seat(ctx, nearHalf, near, false, g);
        // The play areas leave each seat's name line free.
        Rect far = new Rect(farHalf.x, farHalf.y + 26, farHalf.w, farHalf.h - 30);
        Rect close = new Rect(nearHalf.x, nearHalf.y + 4, nearHalf.w, nearHalf.h - 30);
        switch (g.game) {
            case CS_GAME_FIFTY_FIVE -> {
                // Each game draws both sides, the far side first with the index opposite to near.
                roll55(far, 1 - near, g);
                roll55(close, near, g);
            }
            // Blackjack draws both hands at once, since the player's hands depend on the blackjack
            // detail.
            case CS_GAME_BLACKJACK -> blackjack(far, close, g);
            case CS_GAME_FLOWER_POKER -> {
                flowers(far, 1 - near, g, now);
                flowers(close, near, g, now);
            }
            default -> {
                dice(far, 1 - near, g);
                dice(close, near, g);
            }
        }

        int left = g.secondsLeft(now);
        // The countdown shows only for a running game with a timer; Math.max avoids a divide by
        // zero when no total is set.
        if (!done && left != CS_NONE) {
            CasinoGfx.timer(felt.right() - 28, felt.cy(), 14f, left / (float) Math.max(1, g.seconds), left,
                    g.has(CS_G_YOUR_TURN) ? CasinoGfx.WIN : CasinoGfx.IVORY_SHADE);
        }
        if (done) {
            String[] text = resultText(g);
            // The colour is chosen by comparing the title text, so it depends on the exact titles
            // resultText and bjResultText return.
            int col = text[0].equals("YOU WIN!") ? CasinoGfx.WIN
                    : text[0].equals("YOU LOSE") ? CasinoGfx.LOSS : CasinoGfx.PUSH;
            // The banner animation runs from the moment finishedAt was stamped.
            CasinoGfx.banner(felt, text[0], text[1], col, (now - finishedAt) / 700f);
        }
        renderActions(ctx, foot, g, now);
    }

    String stakeLine(CasinoData.Game g) {
        String s;
        // A blackjack game for blood money shows the bet total and cover once the detail has
        // arrived; items and other games fall to the cases below.
        if (g.game == CS_GAME_BLACKJACK && bj != null && !bj.has(CS_B_ITEMS)) {
            s = "Bet " + CasinoData.bm(bj.playerTotal) + "  -  cover " + CasinoData.coverShort(bj.cover);
        } else if (pot != null && pot.present()) {
            s = "Items worth " + CasinoData.gp(pot.total());
        } else {
            s = "Stake " + CasinoData.bm(g.stake);
        }
        // Seeds and the round are added only for the flower game and from round 1 on.
        if (g.game == CS_GAME_FLOWER_POKER) s += "  -  " + g.seeds + " seeds";
        if (g.round > 0) s += "  -  round " + g.round;
        return s;
    }

    /** A seat's name line: the far seat along the top edge, the near one along the bottom. */
    private void seat(UiContext ctx, Rect half, int side, boolean far, CasinoData.Game g) {
        // The far seat's line runs 8 px below the top; the near seat's 22 px above the bottom.
        int y = far ? half.y + 8 : half.bottom() - 22;
        // Your own seat is marked in gold and named with "(you)".
        boolean mine = g.you == side;
        int col = mine ? Theme.GOLD_LIGHT : CasinoGfx.IVORY;
        CasinoGfx.person(half.x + 18, y + 7, 8f, col, 220);
        String name = (side == 0 ? g.nameA : g.nameB) + (mine ? " (you)" : "");
        Text.draw(Text.bold, name, half.x + 32, y, col, 0);
        int x = half.x + 40 + Text.width(Text.bold, name);
        String score = score(g, side);
        Text.draw(Text.regular, score, x, y, CasinoGfx.IVORY_SHADE, 0);
        // The staked items appear only while an items pot is present, between the score and the
        // right edge.
        if (pot != null && pot.present()) {
            potRow(ctx, half.right() - 50, y, x + Text.width(Text.regular, score) + 12,
                    side == 0 ? pot.a : pot.b, side == 0 ? pot.valueA : pot.valueB, side);
        }
    }

    private static String score(CasinoData.Game g, int side) {
        switch (g.game) {
            case CS_GAME_BLACKJACK:
                // The totals sit under the cards.
                return "";
            case CS_GAME_FLOWER_POKER: {
                int n = (side == 0 ? g.flowersA : g.flowersB).length;
                // A full row of flowers shows the hand's name; a partial row shows the count so
                // far out of CS_MAX_FLOWERS.
                return n == CS_MAX_FLOWERS ? CasinoData.handName(side == 0 ? g.rankA : g.rankB)
                        : n + " / " + CS_MAX_FLOWERS;
            }
            default: {
                int roll = side == 0 ? g.rollA : g.rollB;
                // A roll of 0 means not rolled yet, so nothing is shown.
                return roll == 0 ? "" : "rolled " + roll;
            }
        }
    }

    /** A side's staked items, right-aligned before its value, as many as fit after {@code left}. */
    private static void potRow(UiContext ctx, int right, int y, int left, List<CasinoData.Stack> items,
                               long value, int side) {
        String v = CasinoData.gp(value);
        // The value is right-aligned first; the icons then run leftwards from 26 px before it.
        int x = right - Text.width(Text.small, v);
        Text.draw(Text.small, v, x, y + 2, Theme.GOLD_LIGHT, 0);
        x -= 26;
        // Icons step 24 px left and stop at the first one that would cross left, so items that
        // don't fit are not drawn.
        for (int i = 0; i < items.size() && x >= left; i++, x -= 24) {
            CasinoData.Stack s = items.get(i);
            Rect cell = new Rect(x, y - 4, 22, 22);
            Icons.drawItemFit(s.id, cell.cx(), cell.cy(), 22, Icons.Style.NORMAL, 256);
            // Shift binds tighter than |, so the key is K_MISC | 0x100 | (side shifted by 6) | i,
            // keeping the two sides' tooltips apart.
            ctx.tooltip(cell, K_MISC | 0x100 | side << 6 | i, itemName(s.id) + " x " + CasinoData.commas(s.amount));
        }
    }

    private void roll55(Rect area, int side, CasinoData.Game g) {
        int roll = side == 0 ? g.rollA : g.rollB;
        // A roll counts as a win only once rolled and at or above the lobby's threshold; with no
        // lobby nothing shows as a win.
        boolean wins = lobby != null && roll > 0 && roll >= lobby.winFrom;
        // The die size is the area height less 4, clamped to 24..64.
        float size = Math.max(24, Math.min(64, area.h - 4));
        // 0 is a roll still to come.
        CasinoGfx.percentile(area.cx(), area.cy(), size, roll == 0 ? "?" : Integer.toString(roll),
                wins ? CasinoGfx.WIN : CasinoGfx.ACCENT_55, roll == 0 ? 110 : 256);
    }

    private static void dice(Rect area, int side, CasinoData.Game g) {
        int roll = side == 0 ? g.rollA : g.rollB;
        // The dice size is the area height less 8, clamped to 16..40.
        float s = Math.max(16, Math.min(40, area.h - 8));
        float cx = area.cx();
        float cy = area.cy();
        if (roll == 0) {
            // Faded dice until the roll comes in.
            CasinoGfx.die(cx - s * 0.6f, cy, s, 6, 70);
            CasinoGfx.die(cx + s * 0.6f, cy, s, 6, 70);
        } else if (roll == 1) {
            CasinoGfx.die(cx, cy, s, 1, 256);
        } else if (roll <= 12) {
            // A total of two dice, split so the pair shows it: 7 is 4 and 3.
            CasinoGfx.die(cx - s * 0.6f, cy, s, (roll + 1) / 2, 256);
            CasinoGfx.die(cx + s * 0.6f, cy, s, roll / 2, 256);
        } else {
            // Rolls above 12 show as a number instead of dice.
            CasinoGfx.bigText(Integer.toString(roll), cx, cy - 12, 24, CasinoGfx.IVORY, 256, 0);
        }
    }

    private void flowers(Rect area, int side, CasinoData.Game g, long now) {
        int[] f = side == 0 ? g.flowersA : g.flowersB;
        // Flowers are spaced at most 58 px apart and leave 80 px of the width free.
        float step = Math.min(58f, (area.w - 80) / (float) CS_MAX_FLOWERS);
        // A flower reaches r above its centre and about 1.9 r below it (stem and soil).
        float r = Math.max(5f, Math.min(step * 0.3f, area.h * 0.3f));
        float cy = area.cy() - r * 0.45f;
        // x0 places the first flower so the row is centred on the area.
        float x0 = area.cx() - step * (CS_MAX_FLOWERS - 1) / 2f;
        for (int i = 0; i < CS_MAX_FLOWERS; i++) {
            float cx = x0 + i * step;
            // Every slot gets soil, so empty slots show how many flowers are still to come.
            CasinoGfx.soil(cx, cy, r, 230);
            if (i < f.length) {
                // Only the newest flower is still opening.
                float bloom = i < f.length - 1 ? 1f : (now - flowerAt[side]) / 600f;
                CasinoGfx.flower(cx, cy, r, f[i], bloom, 256);
            }
        }
    }

    private void blackjack(Rect far, Rect near, CasinoData.Game g) {
        // Card height is the smaller half less 18, clamped to 30..66, and width is 5/7 of it: 56
        // gives 40.
        int ch = Math.max(30, Math.min(66, Math.min(far.h, near.h) - 18));
        int cw = ch * 5 / 7;
        // The host's hand; hidden cards leave the shown total open.
        Rect fan = cards(far, g.cardsB, 1, cw, ch, false);
        if (g.cardsB.length > 0) {
            boolean hidden = false;
            // One hidden card is enough to show the partial total with "+ ?" instead of the
            // server's total.
            for (int card : g.cardsB) hidden |= card == CS_HIDDEN;
            Text.center(Text.bold, hidden ? CasinoData.total(g.cardsB) + " + ?" : Integer.toString(g.totalB),
                    fan.cx(), fan.bottom() + 3, CasinoGfx.IVORY, 0);
        }
        // Without split hands in the detail, the player's cards come from the game snapshot.
        if (bj == null || bj.hands.isEmpty()) {
            Rect own = cards(near, g.cardsA, 0, cw, ch, false);
            if (g.cardsA.length > 0) {
                Text.center(Text.bold, Integer.toString(g.totalA), own.cx(), own.bottom() + 3, CasinoGfx.IVORY, 0);
            }
            return;
        }
        int n = bj.hands.size();
        // Split hands share the near half in equal columns.
        int hw = near.w / n;
        for (int i = 0; i < n; i++) {
            CasinoData.BjHand h = bj.hands.get(i);
            Rect area = new Rect(near.x + i * hw, near.y, hw, near.h);
            // The active hand glows only while the game is still running.
            Rect own = cards(area, h.cards, 0, cw, ch, bj.active == i && !g.finished());
            // A settled result comes first; otherwise bust, natural and split aces are shown in
            // that order.
            String tag = h.result == CS_BR_WIN ? "Win" : h.result == CS_BR_LOSS ? "Loss"
                    : h.result == CS_BR_PUSH ? "Push" : h.has(CS_BH_BUST) ? "Bust"
                    : h.has(CS_BH_NATURAL) ? "Blackjack!" : h.has(CS_BH_SPLIT_ACES) ? "Split aces" : "";
            int col = h.result == CS_BR_WIN ? CasinoGfx.WIN
                    : h.result == CS_BR_LOSS || h.has(CS_BH_BUST) ? CasinoGfx.LOSS
                    : tag.isEmpty() ? CasinoGfx.IVORY : CasinoGfx.PUSH;
            Text.center(Text.bold, h.total + (tag.isEmpty() ? "" : "  " + tag), own.cx(), own.bottom() + 3, col, 0);
            // The bet stands beside the hand, taller when doubled.
            if (own.right() + 34 < area.right()) {
                float bx = own.right() + 20;
                CasinoGfx.chipStack(bx, own.bottom() - 12, 9f, h.has(CS_BH_DOUBLED) ? 4 : 2,
                        CasinoGfx.chipColor(h.bet), 256);
                Text.center(Text.small, CasinoData.shortAmount(h.bet), Math.round(bx), own.bottom() - 6,
                        CasinoGfx.IVORY, 0);
            }
        }
    }

    /** Fans the cards out centred in {@code area}; returns the fan's rect. */
    private static Rect cards(Rect area, int[] cards, int seat, int cw, int ch, boolean lit) {
        int n = cards.length;
        // The overlap shrinks until the fan fits the area.
        int step = n < 2 ? 0 : Math.max(6, Math.min(cw * 3 / 5, (area.w - 24 - cw) / (n - 1)));
        int w = cw + step * Math.max(0, n - 1);
        Rect fan = new Rect(area.cx() - w / 2, area.cy() - ch / 2 - 7, w, ch);
        if (lit) Gfx.glow(fan.x, fan.y, fan.w, fan.h, 4, Theme.GOLD_LIGHT, 90, 5);
        // An empty hand draws an outline where its cards will land.
        if (n == 0) Gfx.roundRect(fan.x, fan.y, fan.w, fan.h, 4, Theme.GOLD_DARK, 120);
        for (int i = 0; i < n; i++) {
            CasinoGfx.card(fan.x + i * step, fan.y, cw, ch, cards[i], CasinoGfx.suitFor(seat, i, cards[i]),
                    cards[i] != CS_HIDDEN, 256);
        }
        return fan;
    }

    /** Title and line of the result banner. */
    private String[] resultText(CasinoData.Game g) {
        // A cancelled game shows the status line whatever the game.
        if (g.outcome == CS_OUT_CANCELLED) return new String[]{"CANCELLED", g.status};
        // A blackjack game with hands gets its per-hand result text from CasinoData.
        if (g.game == CS_GAME_BLACKJACK && bj != null && !bj.hands.isEmpty()) return CasinoData.bjResultText(g, bj);
        boolean items = pot != null && pot.present();
        String prize = items ? CasinoData.gp(pot.total()) + " in items" : CasinoData.bm(g.payout);
        if (g.outcome == CS_OUT_PUSH) return new String[]{"PUSH", items ? "The items go back" : "Stakes returned"};
        // A spectator sees the winner's name in capitals and the prize.
        if (g.you == CS_YOU_WATCH && g.outcome != CS_OUT_NONE) {
            return new String[]{(g.outcome == CS_OUT_A ? g.nameA : g.nameB).toUpperCase() + " WINS", prize};
        }
        if (g.youWon()) return new String[]{"YOU WIN!", "+" + prize};
        if (g.youLost()) return new String[]{"YOU LOSE", g.status};
        // A finish that is neither a win nor a loss for you shows a neutral title with the status.
        return new String[]{"GAME OVER", g.status};
    }

    private void renderActions(UiContext ctx, Rect r, CasinoData.Game g, long now) {
        int x = r.right();
        boolean idle = !busy(now);
        if (g.finished() || g.you == CS_YOU_WATCH) {
            Rect b = new Rect(x - 130, r.y + 2, 130, r.h - 4);
            // The back button is never disabled, since it only hides the table locally.
            if (Widgets.button(ctx, b, K_BTN | 0x40, "Back to lobby", Widgets.ButtonStyle.SECONDARY, true)) {
                tableDismissed = true;
            }
            x = b.x - 8;
        } else if (g.game == CS_GAME_BLACKJACK) {
            // Blackjack moves need your turn, the playing phase and the blackjack detail.
            boolean turn = g.has(CS_G_YOUR_TURN) && g.phase == CS_PH_PLAYING && bj != null;
            // The hand the move is for; 255 (none) goes out as hand 0.
            int hand = bj == null || bj.active == CS_NONE ? 0 : bj.active;
            String[] labels = {"Hit", "Stand", "Double", "Split"};
            String[] actions = {CS_ACTION_HIT, CS_ACTION_STAND, CS_ACTION_DOUBLE, CS_ACTION_SPLIT};
            // Laid out right to left, so Hit ends up first.
            for (int i = 3; i >= 0; i--) {
                // Hit and Stand need only the turn; Double and Split also need the server's
                // permission flags.
                boolean ok = turn && (i < 2 || bj.has(i == 2 ? CS_B_DOUBLE_OK : CS_B_SPLIT_OK));
                Rect b = new Rect(x - 76, r.y + 2, 76, r.h - 4);
                if (Widgets.button(ctx, b, K_BTN | (0x41 + i), labels[i],
                        i == 0 ? Widgets.ButtonStyle.PRIMARY : Widgets.ButtonStyle.SECONDARY, ok && idle)) {
                    send(actions[i], hand);
                }
                // A reason is shown only for a move refused while it is your turn.
                String why = turn && !ok ? (i == 2 ? bj.whyDouble : bj.whySplit) : "";
                if (!why.isEmpty()) ctx.tooltip(b, K_BTN | (0x41 + i), why);
                x = b.x - 6;
            }
            x -= 2;
        } else if (g.has(CS_G_YOUR_TURN)) {
            // Non-flower games roll; the flower game plants, or replants in its replant phase.
            String label = g.game != CS_GAME_FLOWER_POKER ? "Roll" : g.phase == CS_PH_REPLANT ? "Replant" : "Plant";
            Rect b = new Rect(x - 110, r.y + 2, 110, r.h - 4);
            if (Widgets.button(ctx, b, K_BTN | 0x45, label, Widgets.ButtonStyle.PRIMARY, idle)) {
                // The round number goes with the move, so the server can match it to the round on
                // screen.
                send(CS_ACTION_GAME, g.round);
            }
            x = b.x - 8;
        }
        // The status text fills whatever width the buttons leave.
        Text.draw(Text.regular, Text.fit(Text.regular, g.status, x - r.x - 4), r.x + 2,
                Text.centerY(Text.regular, r.y, r.h), Theme.TEXT, 0);
    }

    // ----------------------------------------------------------------- stake

    private void renderStake(UiContext ctx, Rect c, long now) {
        CasinoData.Stake s = stake;
        // The confirm stage comes after both sides have accepted the offers.
        boolean confirmStage = s.confirmStage();
        Rect head = c.top(26);
        String title = "Item stake with " + s.them;
        CasinoGfx.gameIcon(s.game, head.x + 12, head.cy(), 22f, 256);
        Text.draw(Text.bold, title, head.x + 30, Text.centerY(Text.bold, head.y, head.h), Theme.TEXT_TITLE, 0);
        int sx = head.x + 40 + Text.width(Text.bold, title);
        // The stage pill always shows, with "You host" added when flagged.
        int px = pillLeft(head.right(), head.y + 6, confirmStage ? "Confirm" : "Offer",
                confirmStage ? CasinoGfx.PUSH : Theme.INFO);
        if (s.has(CS_S_YOU_HOST)) px = pillLeft(px, head.y + 6, "You host", CasinoGfx.ACCENT_BJ);
        Text.draw(Text.small, Text.fit(Text.small, CasinoData.gameName(s.game), px - sx - 6), sx,
                Text.centerY(Text.small, head.y, head.h), Theme.TEXT_MUTED, 0);

        Rect body = c.below(26, 6);
        Rect foot = body.bottomStrip(30);
        int y = body.y;
        if (!s.rules.isEmpty()) {
            // The rules paragraph, when present, pushes the columns down by its height plus 6 px.
            y += Text.paragraph(Text.small, s.rules, body.x, y, body.w, 2, Theme.TEXT_MUTED, 0) + 6;
        }
        // Once both have accepted the offers, the inventory steps aside for the two offers.
        int n = confirmStage ? 2 : 3;
        // The columns stop 26 px above the footer to leave room for the slots line.
        Rect cols = new Rect(body.x, y, body.w, foot.y - 26 - y);
        int cw = (cols.w - (n - 1) * 8) / n;
        Rect mine = new Rect(cols.x, cols.y, cw, cols.h);
        // With two columns the second takes all the remaining width; with three it is as wide as
        // the first and the inventory takes the rest.
        Rect theirs = new Rect(mine.right() + 8, cols.y, n == 2 ? cols.right() - mine.right() - 8 : cw, cols.h);
        // Only your offer can be clicked for removal, and only before the confirm stage.
        int removed = offerColumn(ctx, mine, "Your offer", s.mine, s.yourValue, mineGrid, !confirmStage,
                s.has(CS_S_YOU_ACCEPTED));
        offerColumn(ctx, theirs, s.them + "'s offer", s.theirs, s.theirValue, theirGrid, false,
                s.has(CS_S_THEY_ACCEPTED));
        // The removal is sent after both columns are drawn, for at most the typed amount of that
        // stack.
        if (removed >= 0) stakeItem(CS_ACTION_REMOVE, removed, amountOf(s.mine.get(removed).amount));
        if (!confirmStage) {
            // What is left of each stack after the current offer, indexed like the inventory.
            long[] left = s.shown();
            int picked = inventoryColumn(ctx, new Rect(theirs.right() + 8, cols.y, cols.right() - theirs.right() - 8,
                    cols.h), s, left);
            // The offer amount is capped at what is left of that stack, not its full size.
            if (picked >= 0) stakeItem(CS_ACTION_OFFER, picked, amountOf(left[picked]));
        }

        int ly = foot.y - 20;
        // The slots line turns red when you have fewer free slots than a win needs.
        String slots = "Winning needs " + s.slotsNeeded + " free slots - you have " + s.freeSlots;
        int slotsW = Text.width(Text.small, slots);
        Text.right(Text.small, slots, body.right(), ly,
                s.freeSlots < s.slotsNeeded ? Theme.DANGER_MID : Theme.TEXT_DIM, 0);
        // The server's notice comes first, then the acceptance states, then a hint for the current
        // stage.
        String line = !s.notice.isEmpty() ? s.notice
                : s.has(CS_S_YOU_ACCEPTED) ? "Waiting for " + s.them + "..."
                : s.has(CS_S_THEY_ACCEPTED) ? s.them + " has accepted."
                : confirmStage ? "Check both offers, then accept." : "Click your items to offer them.";
        Text.draw(Text.small, Text.fit(Text.small, line, body.w - slotsW - 12), body.x, ly,
                s.notice.isEmpty() ? Theme.TEXT : Theme.GOLD_LIGHT, 0);

        boolean idle = !busy(now);
        Rect accept = new Rect(foot.right() - 120, foot.y, 120, foot.h);
        Rect decline = new Rect(accept.x - 106, foot.y, 100, foot.h);
        // Disabled once you have accepted, so the same revision can't be accepted twice.
        if (Widgets.button(ctx, accept, K_BTN | 0x50, confirmStage ? "Accept stake" : "Accept offer",
                Widgets.ButtonStyle.PRIMARY, idle && !s.has(CS_S_YOU_ACCEPTED))) {
            // Before the confirm stage the button sends CS_ACTION_STAKE_CONFIRM, in it
            // CS_ACTION_STAKE_ACCEPT, each with the current revision.
            stakeSend(confirmStage ? CS_ACTION_STAKE_ACCEPT : CS_ACTION_STAKE_CONFIRM, s.revision);
        }
        if (Widgets.button(ctx, decline, K_BTN | 0x51, "Decline", Widgets.ButtonStyle.DANGER, idle)) {
            // Declining uses plain send, so it starts no resync timer.
            send(CS_ACTION_STAKE_DECLINE);
        }
        if (!confirmStage) {
            // The amount a click moves; empty moves the whole stack.
            Text.draw(Text.small, "Amount", foot.x, Text.centerY(Text.small, foot.y, foot.h), Theme.TEXT_MUTED, 0);
            // The amount field is at most 130 px and ends 10 px before Decline.
            Rect field = new Rect(foot.x + 48, foot.y + 3, Math.min(130, decline.x - foot.x - 58), foot.h - 6);
            if (amountField.render(ctx, field, "All", false)) focus(amountField);
        }
    }

    /** One side's offer with its value; returns the stack clicked for removal, or -1. */
    private static int offerColumn(UiContext ctx, Rect r, String title, List<CasinoData.Stack> items, long value,
                                   ItemGrid grid, boolean removable, boolean accepted) {
        // The title is fitted to leave 90 px for the value on the right.
        String shown = Text.fit(Text.bold, title, r.w - 90);
        Text.draw(Text.bold, shown, r.x + 2, r.y, accepted ? CasinoGfx.WIN : Theme.TEXT_TITLE, 0);
        if (accepted) CasinoGfx.tick(r.x + 12 + Text.width(Text.bold, shown), r.y + 6, 4f, CasinoGfx.WIN, 256);
        Text.right(Text.small, CasinoData.gp(value), r.right() - 2, r.y + 2, Theme.GOLD_LIGHT, 0);
        Rect well = new Rect(r.x, r.y + 18, r.w, r.h - 18);
        Widgets.well(well);
        // An empty offer draws a placeholder and can't be clicked.
        if (items.isEmpty()) {
            Text.center(Text.small, "Nothing offered", well.cx(), well.cy() - 5, Theme.TEXT_DIM, -1);
            return -1;
        }
        int hit = grid.render(ctx, well.inset(2), new ItemGrid.Cells() {
            @Override
            public int count() {
                return items.size();
            }

            @Override
            public int itemId(int i) {
                return items.get(i).id;
            }

            @Override
            public int amount(int i) {
                // Amounts above the int range are clamped for the grid, which takes ints.
                return (int) Math.min(Integer.MAX_VALUE, items.get(i).amount);
            }

            @Override
            public boolean highlighted(int i) {
                return false;
            }

            @Override
            public Icons.Style style(int i) {
                return Icons.Style.NORMAL;
            }

            @Override
            public String tooltip(int i) {
                CasinoData.Stack s = items.get(i);
                return itemName(s.id) + " x " + CasinoData.commas(s.amount) + " - " + CasinoData.gp(s.value)
                        + (removable ? " - click to take back" : "");
            }
        });
        // A column that can't be edited never reports a click.
        return removable ? hit : -1;
    }

    /**
     * The inventory with what is already offered taken off; returns the inventory index clicked
     * to offer, or -1. Empty slots are left out of the grid but keep their index.
     */
    private int inventoryColumn(UiContext ctx, Rect r, CasinoData.Stake s, long[] left) {
        Text.draw(Text.bold, "Your inventory", r.x + 2, r.y, Theme.TEXT_TITLE, 0);
        Rect well = new Rect(r.x, r.y + 18, r.w, r.h - 18);
        Widgets.well(well);
        // Example: inventory ids 5, 0, 9 give slots 0 and 2 with n = 2, so grid cell 1 maps back
        // to inventory index 2.
        int n = 0;
        int[] slots = new int[s.inventory.size()];
        for (int i = 0; i < s.inventory.size(); i++) {
            if (s.inventory.get(i).id > 0) slots[n++] = i;
        }
        if (n == 0) {
            Text.center(Text.small, "Nothing to stake", well.cx(), well.cy() - 5, Theme.TEXT_DIM, -1);
            return -1;
        }
        int count = n;
        int hit = invGrid.render(ctx, well.inset(2), new ItemGrid.Cells() {
            @Override
            public int count() {
                return count;
            }

            @Override
            public int itemId(int i) {
                return s.inventory.get(slots[i]).id;
            }

            @Override
            public int amount(int i) {
                // The grid shows what is left to offer, not the stack's full size.
                return (int) Math.min(Integer.MAX_VALUE, left[slots[i]]);
            }

            @Override
            public boolean highlighted(int i) {
                return false;
            }

            @Override
            public Icons.Style style(int i) {
                // Blocked stacks and stacks with nothing left are drawn locked.
                return s.inventory.get(slots[i]).has(CS_I_BLOCKED) || left[slots[i]] <= 0
                        ? Icons.Style.LOCKED : Icons.Style.NORMAL;
            }

            @Override
            public String tooltip(int i) {
                CasinoData.Stack st = s.inventory.get(slots[i]);
                return itemName(st.id) + " x " + CasinoData.commas(left[slots[i]])
                        + (st.has(CS_I_BLOCKED) ? " - can't be staked" : left[slots[i]] <= 0 ? " - all offered"
                        : " - click to offer") + (st.has(CS_I_KEEP) ? " (kept)" : "");
            }
        });
        // A click on a locked cell is refused here too, since the grid still reports it.
        if (hit < 0) return -1;
        int slot = slots[hit];
        return s.inventory.get(slot).has(CS_I_BLOCKED) || left[slot] <= 0 ? -1 : slot;
    }

    // ---------------------------------------------------------------- helpers

    private static void label(int x, int y, String s) {
        // Section labels are small gold text inset by 2 px.
        Text.draw(Text.small, s, x + 2, y, Theme.GOLD, 0);
    }

    /** Draws a status pill ending at {@code right}; returns where the next one ends. */
    private static int pillLeft(int right, int y, String text, int color) {
        // CasinoGfx.pill pads its text by 5 px a side.
        int w = Text.width(Text.small, text) + 10;
        CasinoGfx.pill(right - w, y, text, color);
        // 4 px separate neighbouring pills.
        return right - w - 4;
    }

    static String itemName(int id) {
        try {
            String name = ItemDefinition.lookup(id).name;
            // A missing definition or name falls back to "Item" and the id.
            return name == null ? "Item " + id : name;
        } catch (RuntimeException e) {
            return "Item " + id;
        }
    }
}
