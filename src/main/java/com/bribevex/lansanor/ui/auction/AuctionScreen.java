/*
 * Runs the auction house window. The server pushes state, browse pages, auction details and action
 * results into onMessage, and each frame render redraws one of four tabs from that data and turns
 * clicks and keys into commands sent through LansanorUi.sendCommand. Browse pages load lazily for
 * the current search text, category and sort, and replies for any other filter are dropped.
 * tickRequests runs first in every frame: it debounces search, resends lost page and detail
 * requests, and schedules periodic and end-of-auction refreshes. Bids, listings and cancels wait
 * in pendingAction until the confirm dialog reports CONFIRMED, then busyUntil disables action
 * buttons.
 */
package com.bribevex.lansanor.ui.auction;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.lansanor.ui.ConfirmDialog;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.ItemGrid;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.ScrollArea;
import com.bribevex.lansanor.ui.SearchField;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.UiScreen;
import com.bribevex.lansanor.ui.Widgets;
import com.bribevex.graphics.sprite.Sprite;

import java.util.ArrayList;
import java.util.List;

/**
 * The auction house screen with four tabs: browse and bid, sell from the
 * inventory, follow your own auctions and bids, and empty the collection box.
 *
 * <p>Bids, listings and cancels go through a confirm dialog before they are
 * sent.</p>
 */
public final class AuctionScreen extends UiScreen {

    /**
     * Key prefixes for ctx.anim, tooltips, buttons and scroll areas. Each is OR'd with a small
     * index or an id, so the same index in two groups gives two different keys.
     */
    private static final long K = 0x100000000000L;
    private static final long K_TAB = 0x100100000000L;
    private static final long K_CAT = 0x100200000000L;
    private static final long K_ROW = 0x100300000000L;
    private static final long K_BTN = 0x100400000000L;
    private static final long K_MISC = 0x100500000000L;
    private static final long K_SORT = 0x100600000000L;
    private static final long K_MINE = 0x100700000000L;
    private static final long K_DUR = 0x100800000000L;

    /** Interval between automatic refreshes. */
    private static final long REFRESH_MS = 10_000L;
    /**
     * Vertical space between list rows. Row i starts at i * (ROW_H + ROW_GAP), so both the browse
     * and mine lists use a 47 px pitch.
     */
    private static final int ROW_GAP = 3;
    /**
     * Height of one auction row. It is shared by the browse list, the mine lists and the sell
     * preview, and the lazy-load threshold is measured in these rows.
     */
    private static final int ROW_H = 44;
    /**
     * The array index is the sort value itself: it is sent in the browse command and compared
     * against each page reply, so the order must match what the server expects.
     */
    private static final String[] SORT_NAMES = {"Ending soon", "Newest", "Price: low", "Price: high", "Most bids"};
    /**
     * Short labels used when the full category name doesn't fit. They are indexed by category id,
     * and any id past the end falls back to the last entry.
     */
    private static final String[] SHORT_CATS = {"All", "Weapons", "Armour", "Ammo", "Food", "Resources", "Skilling",
        "Rare"};

    /**
     * Shared empty-state and loading icon. The half-pixel offset centres the drawing on the pixel
     * passed in.
     */
    private static final Widgets.Glyph GAVEL_GLYPH = new Widgets.Glyph() {
        @Override
        public void draw(int cx, int cy, int color, int alpha) {
            // Draws the gavel at size 10, about the size of the other glyphs.
            AuctionScreen.gavel(cx + 0.5f, cy + 0.5f, 10f, color, alpha);
        }
    };
    /**
     * Icon for the "no matches" empty state of a search.
     */
    private static final Widgets.Glyph SEARCH_GLYPH = new Widgets.Glyph() {
        @Override
        public void draw(int cx, int cy, int color, int alpha) {
            // The one-pixel nudge centres the magnifier in the glyph box.
            Icons.magnifier(cx + 1, cy + 1, 9f, color, alpha);
        }
    };
    /**
     * Collection box icon, used in the collect header card and its empty state.
     */
    private static final Widgets.Glyph CHEST_GLYPH = new Widgets.Glyph() {
        @Override
        public void draw(int cx, int cy, int color, int alpha) {
            // Body of the chest, which is the lower, taller block.
            Gfx.fillRoundRect(cx - 9, cy - 3, 18, 11, 2, color, alpha);
            // The lid sits above the body, drawn in a shade of the same colour so the two parts
            // read apart.
            Gfx.fillRoundRect(cx - 9, cy - 9, 18, 6, 3, Gfx.shade(color, 30), alpha);
            // The clasp straddles the seam between lid and body.
            Gfx.fillRect(cx - 2, cy - 4, 4, 5, 263429, alpha);
        }
    };

    /**
     * Java runs the field initializers after super returns, so qtyField already exists when the
     * constructor body changes it.
     */
    public AuctionScreen() {
        // 16 is the same first argument every sendCommand call in this class passes.
        super(16);
        // Quantity is a plain count, so it is not formatted as coins like the bid and start fields
        // are.
        qtyField.coins = false;
    }

    // ------------------------------------------------------------------ state

    private AuctionData.State state;

    private int tab = 0;        // 0 browse, 1 sell, 2 my auctions, 3 collection box
    /**
     * The category id currently filtering browse. It is sent with each browse request, and a page
     * reply for any other category is dropped.
     */
    private int category = 0;
    /**
     * Index into SORT_NAMES. It is sent with browse requests and checked against replies in the
     * same way as category.
     */
    private int sort = 0;

    /**
     * Search box. Its text is cleaned and sent as sentQuery only after the debounce in
     * tickRequests.
     */
    private final SearchField search = new SearchField(K_MISC | 1, 24);
    /** The query currently on the wire; the field debounces ahead of it. */
    private String sentQuery = "";
    /**
     * Set by typing; tickRequests clears it through sendFind once the text has been still for 320
     * ms.
     */
    private boolean searchDirty;
    /**
     * Time of the last keystroke in search. render sets it to 0 to make the next tick fire at
     * once.
     */
    private long searchChangedAt;
    /**
     * Set in onKey and consumed by exactly one render call, which passes it down as the enter
     * flag.
     */
    private boolean enterPressed;

    /**
     * Loaded browse rows, pages appended in order. It is cleared whenever the filter changes.
     */
    private final List<AuctionData.Row> rows = new ArrayList<>();
    /**
     * Total matching auctions reported by the server, or -1 while nothing has arrived; -1 drives
     * the "Loading..." caption and empty state.
     */
    private int total = -1;
    /** Number of contiguous pages loaded so far. */
    private int loadedPages;
    /**
     * Key of the newest page request, made by pageKey. Only the reply with the same key clears
     * pagePending.
     */
    private String pendingKey = "";
    /**
     * True while a page request is outstanding. It blocks further lazy loads and, after 5 s,
     * triggers the timeout path in tickRequests.
     */
    private boolean pagePending;
    /**
     * Send time of the pending page request, measured against the 5 s timeout.
     */
    private long pageSentAt;
    /**
     * Scroll state of the browse list. It is reset whenever the rows are dropped for a new filter.
     */
    private final ScrollArea listScroll = new ScrollArea(K_MISC | 2);
    /**
     * Whether the sort dropdown is open. While it is, renderList routes clicks to the menu and
     * disables input for the list.
     */
    private boolean sortOpen;
    /** Narrow layout: whether the detail is full-screen instead of a third pane. */
    private boolean detailView;

    /**
     * Id of the chosen auction, with 0 meaning none. Detail replies for any other id are ignored.
     */
    private long selectedId;
    /** The row as browse drew it - the detail's first paint, and the fallback
     *  until the detail arrives. */
    private AuctionData.Row selectedRow;
    /**
     * Latest detail for selectedId, or null until it arrives, after reselection, or once the
     * auction has ended.
     */
    private AuctionData.Detail detail;
    /**
     * Bid amount. It is seeded to the auction's minimum next bid on selection and on the first
     * detail.
     */
    private final CoinField bidField = new CoinField(K_MISC | 3);
    private final ScrollArea historyScroll = new ScrollArea(K_MISC | 4);
    /**
     * Time of the last view request. tickRequests resends it every 2.5 s until a matching detail
     * arrives.
     */
    private long detailSentAt;
    /**
     * Set when a view fails or a cancel succeeds for the selected auction. The detail pane then
     * shows the ended card and stops re-requesting.
     */
    private boolean ended;

    // Sell tab.
    private int sellSlot = -1;
    /** The identity behind {@link #sellSlot}, so a moved stack is re-found. */
    private int sellBase = 0xFFFF;
    /**
     * Index into state.durations. It defaults to the second entry and is clamped when the server
     * sends fewer durations.
     */
    private int durationIndex = 1;
    /**
     * Quantity to list. Its max is set to the owned count whenever a new item is picked.
     */
    private final CoinField qtyField = new CoinField(K_MISC | 5);
    /**
     * Starting bid for a listing. It is seeded from the item's guide price on a fresh pick.
     */
    private final CoinField startField = new CoinField(K_MISC | 6);

    /**
     * Each list keeps its own scroll state so switching tabs or sub-lists doesn't share offsets.
     */
    private final ScrollArea mineScroll = new ScrollArea(K_MISC | 8);
    private final ScrollArea bidsScroll = new ScrollArea(K_MISC | 9);
    private final ScrollArea boxScroll = new ScrollArea(K_MISC | 10);
    /** Narrow: which mine-tab list shows. */
    private boolean mineShowsBids;

    /**
     * Modal confirmation. While it is open, render disables input for everything beneath it.
     */
    private final ConfirmDialog confirm = new ConfirmDialog(K_MISC | 11);
    /**
     * Command arguments held until the dialog is confirmed. They are kept as ints already split by
     * split().
     */
    private int[] pendingArgs;
    /**
     * Command name waiting on the dialog. It is null when nothing is pending, which makes
     * runPending a no-op.
     */
    private String pendingAction;

    /** Last auto-refresh, so a long-open tab stays current without spamming. */
    private long lastRefresh;
    /**
     * One deadline covering every auction in view: the first paint that sees
     * a clock at zero schedules a single reload 2.5s out. 0 = nothing scheduled.
     */
    private long endReloadAt;
    /** Action buttons stay disabled until this time while our request is in flight. */
    private long busyUntil;
    /** Last drawn action button rects, exposed through bidButton() and listButton(). */
    private Rect lastBidButton;
    /**
     * Null until the sell form has drawn its button at least once.
     */
    private Rect lastListButton;

    // ---------------------------------------------------------------- network

    @Override
    public void onMessage(int opcode, LansanorUiReader r) throws LansanorUiReader.MalformedException {
        // One timestamp for the whole message, passed to the readers so row clocks count down from
        // the moment of receipt.
        long now = System.currentTimeMillis();
        // Opcodes: 1 is state, 2 a browse page, 3 an auction detail, 4 the result of an action;
        // anything else is ignored.
        switch (opcode) {
            case 1 -> {
                // The state replaces the old one outright. Only a state flagged open resets the
                // screen and shows it.
                state = AuctionData.readState(r, now);
                // Opening wipes every filter, selection and form so a reopened window starts on
                // the tab the server chose.
                if (state.open()) {
                    resetForOpen(state.tab);
                    // The reset runs before open so the first frame already sees the cleared
                    // fields.
                    LansanorUi.open(this);
                }
                // A listing leaving the inventory takes the stack it listed
                // with it: follow the identity.
                checkSellSlot();
            }
            case 2 -> {
                // The page's query, category and sort travel with it and are checked against the
                // current filter before use.
                AuctionData.Page p = AuctionData.readPage(r, now);
                // Stale replies from a query or page already superseded.
                if (!p.query.equals(sentQuery) || p.category != category || p.sort != sort)
                    return;
                // The key is built from the reply's own fields so it can be compared with
                // pendingKey below.
                String key = pageKey(p.query, p.category, p.sort, p.page);
                // Page 0 always replaces the list, which is how refreshes and new filters take
                // effect.
                if (p.page == 0) {
                    rows.clear();
                    rows.addAll(p.rows);
                    loadedPages = 1;
                } else if (p.page == loadedPages) {
                    rows.addAll(p.rows);
                    loadedPages = loadedPages + 1;
                }
                // Else: a page out of order - appending it would leave a gap.
                total = p.total;
                // A reply for an older request leaves the newer request pending.
                if (key.equals(pendingKey)) pagePending = false;
                // A refreshed selected row updates the hero and its clock.
                for (AuctionData.Row row : p.rows) {
                    // The selected row may be on this page; taking the fresh copy keeps the hero's
                    // price and clock current.
                    if (row.id == selectedId) selectedRow = row;
                }
            }
            case 3 -> {
                // Detail replies can arrive for an earlier selection, so the id is checked before
                // anything changes.
                AuctionData.Detail d = AuctionData.readDetail(r, now);
                if (d.row.id != selectedId) return;  // arrived after reselection
                // True for the first detail of this auction. Later refreshes of the same auction
                // leave a typed bid alone.
                boolean first = detail == null || detail.row.id != d.row.id;
                detail = d;
                selectedRow = d.row;
                // A detail that arrives means the auction is still viewable, which clears any
                // ended card.
                ended = false;
                // The field auto-fills the minimum on open and never stomps a
                // bid the user is typing.
                if (first || bidField.value() < d.row.minNext) bidField.set(d.row.minNext);
            }
            case 4 -> {
                // The fields are read in wire order (action, ok flag, id, a 16-bit field,
                // message), so every read must stay even if its value is not used.
                int action = r.u8();
                boolean ok = r.u8() == 1;
                long id = AuctionData.u32(r);
                r.u16();
                // The message is read with a limit of 160.
                String msg = r.str(160);
                // Any result ends the busy window at once instead of waiting for the timeout.
                busyUntil = 0;
                // Action 5 gets no toast: a view result only matters when it fails for the
                // selected auction.
                if (action == 5) {
                    // A failed view means the auction is gone: park the card.
                    if (!ok && id == selectedId) {
                        ended = true;
                        detail = null;
                    }
                    return;
                }
                // Toast style 1 on success, 3 on failure.
                LansanorUi.toast(msg, ok ? 1 : 3);
                if (!ok) return;
                // After a successful listing the form is cleared and the view jumps to the Selling
                // list so the new auction is visible.
                if (action == 1) {
                    // Listed: the slot is empty, the start typed for the old item.
                    sellSlot = -1;
                    sellBase = 0xFFFF;
                    qtyField.clear();
                    startField.clear();
                    // Tab 2 is My auctions, with the Selling list shown when in compact mode.
                    tab = 2;
                    mineShowsBids = false;
                } else if (action == 2) {
                    bidField.clear();  // re-fills to the new minimum on refresh
                } else if (action == 3 && id == selectedId) {
                    ended = true;
                    detail = null;
                }
                // Every successful non-view action reloads page 0, so prices and states in the
                // list reflect the change.
                reloadList();
            }
            default -> {}
        }
    }

    /**
     * Joins the four filter parts with '|', e.g. query "sword", category 2, sort 0, page 1 gives
     * "sword|2|0|1".
     */
    private static String pageKey(String query, int category, int sort, int page) {
        return query + "|" + category + '|' + sort + '|' + page;
    }

    /**
     * Any tab value outside 0..3 falls back to Browse.
     */
    private void resetForOpen(int openTab) {
        tab = openTab >= 0 && openTab < 4 ? openTab : 0;
        category = 0;
        sort = 0;
        search.clear();
        sentQuery = "";
        searchDirty = false;
        rows.clear();
        total = -1;
        loadedPages = 0;
        // Expects the server to push the first page for an empty query after opening; the key lets
        // that reply clear pagePending.
        pendingKey = pageKey("", 0, 0, 0);
        // If no page comes within 5 s, tickRequests sees loadedPages == 0 and resends find plus
        // page 0.
        pagePending = true;
        pageSentAt = System.currentTimeMillis();
        // Starts the 10 s refresh clock from the open so a refresh doesn't fire right away.
        lastRefresh = pageSentAt;
        listScroll.reset();
        sortOpen = false;
        selectedId = 0;
        selectedRow = null;
        detail = null;
        detailView = false;
        ended = false;
        sellSlot = -1;
        sellBase = 0xFFFF;
        qtyField.clear();
        startField.clear();
        durationIndex = 1;
        confirm.cancel();
        busyUntil = 0;
        // Clears every field's focus before search takes it.
        focus(null);
        // Land with the cursor in search, so typing filters from the first key.
        search.setFocused(true);
    }

    /**
     * Drops the server-driven data and selection. Filters and forms keep their values until the
     * next open.
     */
    @Override
    public void onReset() {
        state = null;
        rows.clear();
        total = -1;
        detail = null;
        selectedId = 0;
    }

    /**
     * Closes any pending confirmation and tells the server the window is gone.
     */
    @Override
    public void onClose() {
        confirm.cancel();
        sortOpen = false;
        LansanorUi.sendCommand(16, "close");
    }

    /** A listing leaving the inventory takes the stack it listed with it. */
    private void checkSellSlot() {
        // Nothing to track when no state or no item has been picked.
        if (state == null || sellSlot < 0) return;
        // The picked slot still holds the same listable item: keep it.
        if (sellSlot < state.inv.size() && state.inv.get(sellSlot).listable()
            && state.inv.get(sellSlot).base == sellBase) return;
        // The item may have merely shifted, not vanished - find it where it
        // went before giving up.
        for (int i = 0; i < state.inv.size(); i++) {
            if (state.inv.get(i).listable() && state.inv.get(i).base == sellBase) {
                sellSlot = i;
                return;
            }
        }
        // The item is gone from the inventory, so the sell form falls back to its intro.
        sellSlot = -1;
        sellBase = 0xFFFF;
    }

    // -------------------------------------------------------------- requests

    private void requestPage(int page, long now) {
        // The key is recorded before sending so the reply can be matched to this request.
        pendingKey = pageKey(sentQuery, category, sort, page);
        pagePending = true;
        pageSentAt = now;
        // The query is not in this command; the server uses the one last sent with find.
        LansanorUi.sendCommand(16, "browse", category, sort, page);
    }

    /** Drops the loaded rows and asks for page 0 of the new filter. */
    private void refilter(long now) {
        // Existing rows belong to the old filter, so they are dropped rather than mixed with new
        // results.
        rows.clear();
        total = -1;
        loadedPages = 0;
        listScroll.reset();
        requestPage(0, now);
    }

    /**
     * Asks for page 0 again without clearing rows; the reply replaces them when it lands.
     */
    private void reloadList() {
        requestPage(0, System.currentTimeMillis());
    }

    private void sendFind(long now) {
        // The text is normalised by AuctionData.cleanQuery before it is compared or sent.
        String q = AuctionData.cleanQuery(search.text());
        // Cleared first so an unchanged query still stops the debounce from firing again.
        searchDirty = false;
        // Text that cleans to the same query, such as extra spacing, sends nothing and keeps the
        // loaded rows.
        if (q.equals(sentQuery)) return;
        sentQuery = q;
        rows.clear();
        total = -1;
        loadedPages = 0;
        listScroll.reset();
        pendingKey = pageKey(q, category, sort, 0);
        pagePending = true;
        pageSentAt = now;
        // An empty query is sent as a bare find, which clears the search on the server.
        if (q.isEmpty()) {
            LansanorUi.sendCommand(16, "find");
        } else {
            LansanorUi.sendCommand(16, "find", AuctionData.encodeQuery(q));
        }
    }

    /** Splits a non-negative value into (millions, remainder) so it fits int
     *  command arguments. */
    private static int[] split(long value) {
        // Negative values become 0 before splitting.
        long v = Math.max(0L, value);
        // E.g. 12,345,678 gives {12, 345678}, and the receiver rebuilds it as 12 * 1,000,000 +
        // 345,678.
        return new int[]{(int) (v / 1000000L), (int) (v % 1000000L)};
    }

    /**
     * Selecting resends view even for the same auction, so clicking again refreshes the detail.
     */
    private void select(AuctionData.Row row, boolean showDetail) {
        if (row == null) return;
        // A different auction discards the old detail, ended flag, bid amount and history scroll;
        // the same auction keeps what is typed.
        if (selectedId != row.id) {
            detail = null;
            ended = false;
            bidField.set(row.minNext);
            historyScroll.reset();
        }
        selectedId = row.id;
        selectedRow = row;
        // Restarts the 2.5 s retry timer in tickRequests.
        detailSentAt = System.currentTimeMillis();
        int[] id = split(row.id);
        LansanorUi.sendCommand(16, "view", id[0], id[1]);
        if (showDetail) detailView = true;
        // Own auctions can't be bid on, so focus goes to the bid field only for others' auctions.
        focus(row.mine() ? null : bidField);
    }

    /** Jumps from a mine-tab line to its auction in Browse. */
    private void openInBrowse(AuctionData.Row row, boolean detailView) {
        // Switches to Browse before selecting so the detail pane that shows the auction is drawn.
        tab = 0;
        sortOpen = false;
        select(row, detailView);
        // The parameter shadows the field. When the jump is not to full-screen detail, any earlier
        // full-screen view is closed as well.
        if (!detailView) this.detailView = false;
    }

    /**
     * True while the last confirmed request is in its timeout window and no result has cleared it.
     */
    private boolean busy(long now) {
        return now < busyUntil;
    }

    private void ask(String title, String body, String button, boolean danger, String action,
                     int[] args, long now) {
        // Only one action can be pending; a second ask replaces the first.
        pendingAction = action;
        pendingArgs = args;
        // The 0 and now are passed straight to ConfirmDialog.show.
        confirm.show(title, body, button, danger, 0, now);
    }

    private void runPending(long now) {
        // Guards against a CONFIRMED result with nothing staged.
        if (pendingAction == null) return;
        // The staged arguments are sent exactly as built when the user clicked.
        LansanorUi.sendCommand(16, pendingAction, pendingArgs);
        // Buttons stay disabled for 4 s unless an opcode 4 reply clears busyUntil sooner.
        busyUntil = now + 4000L;
        pendingAction = null;
    }

    /**
     * Gives at most one of the three coin fields focus and always takes it from search; callers
     * that want search focused set it afterwards.
     */
    private void focus(CoinField f) {
        search.setFocused(false);
        bidField.setFocused(f == bidField);
        qtyField.setFocused(f == qtyField);
        startField.setFocused(f == startField);
    }

    // --------------------------------------------------------------- input

    @Override
    public boolean onKey(int keyCode) {
        // The confirm dialog is modal over typing: Enter confirms, everything
        // else is swallowed.
        if (confirm.isOpen()) {
            // Both 10 and 13 count as Enter here.
            if (keyCode == 10 || keyCode == 13) confirm.confirmByKey();
            return true;
        }
        // Enter is handled by the next frame, which knows which action is enabled.
        if (keyCode == 10 || keyCode == 13) {
            enterPressed = true;
            return true;
        }
        // The first field that accepts the key consumes it.
        if (bidField.key(keyCode) || qtyField.key(keyCode) || startField.key(keyCode)) return true;
        // Only a key the search box accepts marks the search as changed.
        if (search.focused() && search.key(keyCode)) {
            searchDirty = true;
            searchChangedAt = System.currentTimeMillis();
            // Typing filters: land on Browse.
            tab = 0;
            detailView = false;
            return true;
        }
        // Every key is reported as handled, even those nothing used.
        return true;
    }

    /**
     * Escape closes layers from the top: dialog, then sort menu, then compact detail. Returning
     * false lets the caller handle it.
     */
    @Override
    public boolean onEscape() {
        if (confirm.isOpen()) {
            confirm.cancel();
            return true;
        }
        if (sortOpen) {
            sortOpen = false;
            return true;
        }
        if (detailView) {
            // Narrow drill-back: detail -> list.
            detailView = false;
            focus(null);
            search.setFocused(true);
            return true;
        }
        // Nothing of this screen to close.
        return false;
    }

    // ----------------------------------------------------------------------
    // Frame
    // ----------------------------------------------------------------------

    @Override
    public int preferredWidth() {
        // With these sizes the normal layout is used; compact() switches below 700 x 420.
        return 820;
    }

    @Override
    public int preferredHeight() {
        return 540;
    }

    /**
     * E.g. a 680 x 500 panel is compact because of its width, and so is 820 x 400 because of its
     * height.
     */
    private static boolean compact(Rect panel) {
        return panel.w < 700 || panel.h < 420;
    }

    /**
     * The order matters: timers tick, the frame and top bar draw, then the tab body, and the
     * dialog draws last so it sits on top and takes input.
     */
    @Override
    public void render(UiContext ctx, Rect panel) {
        // One clock value per frame, so all countdowns and timers agree.
        long now = ctx.now;
        // Runs before drawing so requests it sends and state it clears show in this frame.
        tickRequests(now);
        boolean compact = compact(panel);

        // The subtitle shows the live auction count with singular or plural wording; compact mode
        // drops the fee note.
        String sub = state == null ? "Loading..."
            : AuctionData.fmt(state.running) + (state.running == 1 ? " live auction" : " live auctions")
            + (compact ? "" : "  -  bids only, no fee");
        Widgets.Frame f = Widgets.frame(ctx, panel, "Lansanor's Auction House", sub);
        // Returning at once skips the rest of the frame once the window is closing.
        if (f.closeClicked) {
            LansanorUi.close();
            return;
        }
        // Read and cleared here so one Enter press acts at most once.
        boolean enter = enterPressed;
        enterPressed = false;
        // The body still draws under the dialog but ignores the mouse.
        ctx.inputEnabled = !confirm.isOpen();

        // The content area gets a 26 px top bar, a 6 px gap, and the body below.
        Rect c = f.content.inset(8, 6);
        Rect bar = c.top(26);
        renderTopBar(ctx, bar, compact);
        Rect body = c.below(26, 6);
        // The notice band takes 18 px plus a gap, and only when the server sent a non-empty
        // notice.
        if (state != null && !state.notice.isEmpty()) {
            // The server's notice line, verbatim.
            Rect note = body.top(18);
            Gfx.fillRoundRect(note.x, note.y, note.w, note.h, 3, Gfx.blend(14828602, 0x000000, 170), 230);
            Gfx.roundRect(note.x, note.y, note.w, note.h, 3, 14828602, 200);
            Text.center(Text.small, Text.fit(Text.small, state.notice, note.w - 12),
                note.cx(), Text.centerY(Text.small, note.y, note.h), 16765640, 0);
            body = body.below(18, 4);
        }

        // No state yet means nothing to render, so a placeholder shows on every tab.
        if (state == null) {
            Widgets.emptyState(body, GAVEL_GLYPH, "Opening the Auction House...", "One moment.");
        } else if (tab == 0) {
            renderBrowse(ctx, body, compact, enter);
        } else if (tab == 1) {
            renderSell(ctx, body, compact, enter);
        } else if (tab == 2) {
            renderMine(ctx, body, compact);
        } else {
            renderCollect(ctx, body, compact);
        }

        // Input is restored before the dialog draws so the dialog itself gets the mouse.
        ctx.inputEnabled = true;
        // The result is read every frame; only CONFIRMED and CANCELLED change anything.
        ConfirmDialog.Result r = confirm.render(ctx, panel);
        // The command is sent only here, after confirmation.
        if (r == ConfirmDialog.Result.CONFIRMED) {
            runPending(now);
        } else if (r == ConfirmDialog.Result.CANCELLED) {
            // Cancelling drops the staged command without sending it.
            pendingAction = null;
        }
    }

    /**
     * Called once per frame; each block below is a timer checked against now.
     */
    private void tickRequests(long now) {
        // Debounce: a search fires once the text has been still for more than 320 ms; render's 0
        // timestamp makes it fire on the next frame.
        if (searchDirty && now - searchChangedAt > 320L) {
            sendFind(now);
        }
        // After 5 s the pending flag is released so lazy loading can retry.
        if (pagePending && now - pageSentAt > 5000L) {
            // A reply that never came must not wedge the list.
            pagePending = false;
            // Nothing loaded yet: resend the query and the first page.
            if (loadedPages == 0) {
                // The server may never have seen the query, so it is sent again before page 0.
                if (sentQuery.isEmpty()) {
                    LansanorUi.sendCommand(16, "find");
                } else {
                    LansanorUi.sendCommand(16, "find", AuctionData.encodeQuery(sentQuery));
                }
                // When pages were already loaded, only the flag is released, and the lazy-load
                // check in renderList asks again.
                requestPage(0, now);
            }
        }
        // Re-ask for a selected auction's detail until it arrives.
        if (selectedId > 0 && !ended && (detail == null || detail.row.id != selectedId)
            && now - detailSentAt > 2500L) {
            // Resets the timer so the view is resent at most every 2.5 s.
            detailSentAt = now;
            int[] id = split(selectedId);
            LansanorUi.sendCommand(16, "view", id[0], id[1]);
        }

        // Periodic refresh keeps a long-open auction house current: state,
        // the first page and the selected detail.
        if (state != null && now - lastRefresh > REFRESH_MS && !confirm.isOpen()) {
            // Skipped while the dialog is open, so the data behind it doesn't change mid-decision.
            lastRefresh = now;
            LansanorUi.sendCommand(16, "refresh");
            // Page 0 is reloaded only while at most one page is loaded, so a reload doesn't throw
            // away rows the user scrolled to.
            if (tab == 0 && loadedPages <= 1 && !pagePending) {
                requestPage(0, now);
            }
            // Ended auctions are not polled again.
            if (selectedId > 0 && !ended) {
                int[] id = split(selectedId);
                LansanorUi.sendCommand(16, "view", id[0], id[1]);
            }
        }
        // A single deferred refresh for every auction that ended in view.
        if (endReloadAt > 0 && now >= endReloadAt) {
            // Reset first so the next ending clock can schedule another reload.
            endReloadAt = 0;
            LansanorUi.sendCommand(16, "refresh");
            // The end reload asks for page 0 however many pages are loaded, since ended auctions
            // should leave the list.
            if (tab == 0 && !pagePending) requestPage(0, now);
            if (selectedId > 0) {
                int[] id = split(selectedId);
                LansanorUi.sendCommand(16, "view", id[0], id[1]);
            }
        }
    }

    /** Note an auction whose clock has reached zero: the first ender
     *  schedules the single batched refresh. */
    private void noteEnded(AuctionData.Row row, long now) {
        // Rows received less than 1.5s ago are skipped.
        if (row.msLeft(now) <= 0 && endReloadAt == 0
            && now - row.receivedAt > 1500L) {
            // The first zero clock sets the deadline; later ones see it non-zero and add nothing
            // until it fires. With now = 10,000 the reload runs at 12,500.
            endReloadAt = now + 2500L;
        }
    }

    // ----------------------------------------------------------------------
    // Header
    // ----------------------------------------------------------------------

    private void renderTopBar(UiContext ctx, Rect bar, boolean compact) {
        // Four equal segments: 448 px wide normally and 296 px compact.
        int segW = compact ? 74 : 112;
        Rect seg = new Rect(bar.x, bar.y, segW * 4, bar.h);
        Gfx.fillRoundRect(seg.x, seg.y, seg.w, seg.h, 5, 263429, 256);
        Gfx.fillRoundRect(seg.x + 1, seg.y + 1, seg.w - 2, seg.h - 2, 4, 592907, 240);

        String[] names = {"Browse", "Sell", compact ? "Mine" : "My auctions", "Collect"};
        for (int i = 0; i < 4; i++) {
            // The last segment is 2 px narrower so it keeps the same inner margin on the right.
            Rect t = new Rect(seg.x + 2 + i * segW, seg.y + 2, segW - (i == 4 - 1 ? 4 : 2),
                seg.h - 4);
            boolean sel = tab == i;
            boolean hot = ctx.hover(t);
            // Hover and selection use separate fade keys; the XOR with 0x77 gives the selection
            // its own key.
            float h = ctx.anim(K_TAB | i, hot);
            float s = ctx.anim((K_TAB | i) ^ 0x77, sel, 160);
            if (s > 0) {
                Gfx.gradientRoundRect(t.x, t.y, t.w, t.h, 4, Gfx.mix(Theme.CARD_TOP, 14729064, s * 0.85f),
                    Gfx.mix(Theme.CARD, 10189356, s * 0.85f), 256);
                Gfx.hline(t.x + 3, t.y, t.w - 6, 0xFFFFFF, (int) (80 * s));
            } else if (h > 0) {
                Gfx.fillRoundRect(t.x, t.y, t.w, t.h, 4, Theme.CARD_HOVER, (int) (200 * h));
            }
            int nameColor = sel ? 2234888 : Gfx.mix(10722696, 15915406, h);
            String name = names[i];
            int badge = 0;
            int badgeColor = 8216871;
            // Tab 2 counts listings and bids, red when any bid is outbid;
            // tab 3 counts what waits in the collection box.
            if (state != null && i == 2) {
                // The count includes both own listings and bids; one outbid entry turns the badge
                // red.
                badge = state.mine.size() + state.bids.size();
                for (AuctionData.Row b : state.bids) {
                    if (b.outbid()) badgeColor = 14828602;
                }
            } else if (state != null && i == 3) {
                badge = state.box.size();
                badgeColor = Theme.EMERALD;
            }
            // The label is centred together with its badge, so 18 px is reserved when a badge
            // shows.
            int nameW = Text.width(Text.bold, name) + (badge > 0 ? 18 : 0);
            int nx = t.cx() - nameW / 2;
            Text.draw(Text.bold, name, nx, Text.centerY(Text.bold, t.y, t.h), nameColor, sel ? -1 : 0);
            if (badge > 0) {
                float bx = nx + Text.width(Text.bold, name) + 10;
                float by = t.cy() + 0.5f;
                if (i == 3) Gfx.fillCircle(bx, by, 7 + ctx.pulse() * 2, Theme.EMERALD,
                    (int) (70 * ctx.pulse()));
                Gfx.fillCircle(bx, by, 7, badgeColor, 256);
                // Counts above 99 are shown as "99" so the text fits the circle.
                Text.center(Text.small, badge > 99 ? "99" : String.valueOf(badge), (int) bx + 1,
                    Text.centerY(Text.small, t.y, t.h),
                    badgeColor == Theme.EMERALD ? 532495 : 16774102, -1);
            }
            // Clicking the current tab does nothing, so focus and the sort menu stay as they are.
            if (ctx.clicked(t) && tab != i) {
                tab = i;
                sortOpen = false;
                focus(null);
                if (i == 0) search.setFocused(true);
                else if (i == 1 && sellSlot >= 0) focus(startField);
            }
        }

        // The coin chip and beacon need state, so before it arrives only the tabs draw.
        if (state == null) return;

        String coins = AuctionData.fmt(state.coins);
        int chipW = Text.width(Text.bold, coins) + 30;
        // The chip is right-aligned and sized to its text, e.g. "1,250" plus 30 px of padding for
        // the coin mark.
        Rect chip = new Rect(bar.right() - chipW, bar.y + 3, chipW, bar.h - 6);
        Gfx.fillRoundRect(chip.x, chip.y, chip.w, chip.h, 9, 0x000000, 120);
        Gfx.roundRect(chip.x, chip.y, chip.w, chip.h, 9, 4075539, 256);
        coin(chip.x + 11, chip.cy(), 5.5f);
        Text.draw(Text.bold, coins, chip.x + 21, Text.centerY(Text.bold, chip.y, chip.h), 15915406, 0);
        // The tooltip key K_BTN | 2 differs from the button keys used elsewhere in this class.
        ctx.tooltip(chip, K_BTN | 2, "Coins in your inventory - bids are paid from these");

        // LIVE beacon, shown when there is room between the tabs and the coins.
        int beaconW = Text.width(Text.small, "LIVE") + 18;
        // The beacon is drawn only if it clears the tab segment by at least 4 px, so narrow panels
        // drop it.
        if (chip.x - beaconW - 8 > seg.right() + 4) {
            int bx = chip.x - beaconW - 6;
            float p = ctx.pulse();
            Gfx.fillCircle(bx + 6, bar.cy() + 0.5f, 3.2f + p * 2.2f, 14828602,
                (int) (60 * (1 - p)));
            Gfx.fillCircle(bx + 6, bar.cy() + 0.5f, 3.2f, 16734794, 256);
            Text.draw(Text.small, "LIVE", bx + 13, Text.centerY(Text.small, bar.y, bar.h), 16757672, 0);
        }
    }

    // ----------------------------------------------------------------------
    // Gold coin mark + gavel
    // ----------------------------------------------------------------------

    static void coin(float cx, float cy, float r) {
        // A darker disc offset 0.6 px down acts as the coin's edge and shadow.
        Gfx.fillCircle(cx, cy + 0.6f, r, 3811848, 256);
        // The coin face.
        Gfx.fillCircle(cx, cy, r, 14264890, 256);
        // A smaller, lighter disc up and to the left forms the shine.
        Gfx.fillCircle(cx - r * 0.25f, cy - r * 0.25f, r * 0.55f, 16111226, 200);
        // One-pixel rim around the face.
        Gfx.ring(cx, cy, r, 1f, 8018452, 220);
    }

    /**
     * All offsets scale with s, so the gavel keeps its shape at sizes 10, 18 and 20.
     */
    static void gavel(float cx, float cy, float s, int color, int alpha) {
        // The head is centred up and to the left of cx, cy, leaving room for the handle to run
        // down and right.
        float hx = cx - 0.25f * s, hy = cy - 0.3f * s;
        // Four points forming the tilted head.
        float[] xs = {hx - 0.65f * s, hx + 0.05f * s, hx + 0.6f * s, hx - 0.1f * s};
        float[] ys = {hy - 0.05f * s, hy - 0.75f * s, hy - 0.2f * s, hy + 0.5f * s};
        Gfx.fillPolygon(xs, ys, color, alpha);
        // The handle runs from the head to the lower right and is never thinner than 1.6 px.
        Gfx.line(hx + 0.05f * s, hy + 0.1f * s, cx + 0.85f * s, cy + 0.8f * s,
            Math.max(1.6f, 0.18f * s), color, alpha);
        // The base block sits under the handle's end.
        int bx = Math.round(cx - 0.9f * s), by = Math.round(cy + 0.72f * s);
        Gfx.fillRoundRect(bx, by, Math.round(1.1f * s), Math.max(2, Math.round(0.22f * s)), 1, color, alpha);
    }

    // ----------------------------------------------------------------------
    // Time
    // ----------------------------------------------------------------------

    /** Green -> amber -> red as the clock falls; under two minutes it pulses. */
    private static int timeColor(long ms, float pulse) {
        // More than an hour left shows light emerald, more than 10 minutes the next colour, more
        // than 2 minutes the next.
        if (ms > 3_600_000) return Theme.EMERALD_LIGHT;
        if (ms > 600_000) return 15320646;
        if (ms > 120_000) return 15501868;
        // Two minutes or less blends between two colours by the pulse, which makes the clock
        // flash.
        return Gfx.mix(14828602, 16751242, pulse);
    }

    // ================================================================== Browse

    private void renderBrowse(UiContext ctx, Rect body, boolean compact, boolean enter) {
        // In compact mode a selected auction can take the whole body instead of the list.
        if (compact && detailView && selectedId > 0) {
            renderDetailCompact(ctx, body, enter);
            return;
        }
        // The category column is 150 px wide, or 100 px compact.
        int catW = compact ? 100 : 150;
        Rect cats = body.left(catW);
        renderCategories(ctx, cats, compact);

        Gfx.vline(cats.right() + 3, body.y + 4, body.h - 8, 263429, 160);
        Gfx.vline(cats.right() + 4, body.y + 4, body.h - 8, 4075539, 120);

        // The detail pane is 38% of the body, clamped to 250..310 px: a 600 px body gives 250 and
        // a 900 px body gives 310. Compact has no pane.
        int detailW = compact ? 0 : Math.max(250, Math.min(310, body.w * 38 / 100));
        // The list takes the width left between the category column and the detail pane.
        Rect list = new Rect(cats.right() + 9, body.y, body.right() - cats.right() - 9 - (compact ? 0 : detailW + 8), body.h);
        renderList(ctx, list, compact);
        if (!compact) {
            renderDetail(ctx, new Rect(body.right() - detailW, body.y, detailW, body.h), enter);
        }
    }

    private void renderCategories(UiContext ctx, Rect cats, boolean compact) {
        // Categories are listed under a 13 px heading.
        int y = cats.y;
        Text.draw(Text.small, "CATEGORIES", cats.x + 6, y, 7236445, -1);
        y += 13;
        int h = compact ? 24 : 26;
        for (AuctionData.Category c : state.categories) {
            // Stops at the first row that would overflow, so later categories are hidden rather
            // than squeezed.
            if (y + h > cats.bottom()) break;
            // The full name is used only if it leaves 60 px for the count; otherwise the short
            // label is used.
            String label = !compact && Text.width(Text.regular, c.name) <= cats.w - 60
                ? c.name : SHORT_CATS[Math.min(c.id, SHORT_CATS.length - 1)];
            Rect row = new Rect(cats.x, y, cats.w, h);
            // The count column is hidden in compact mode.
            if (Widgets.tab(ctx, row, K_CAT | c.id, c.icon, null, label,
                    compact ? null : String.valueOf(c.count), category == c.id)) {
                // Clicking the active category doesn't reload.
                if (category != c.id) {
                    category = c.id;
                    refilter(ctx.now);
                }
            }
            y += h + 1;
        }

        // The auction rules, pinned to the bottom when there is room.
        if (!compact && cats.bottom() - y > 84) {
            // The rules block needs 84 px free below the last category and is anchored 66 px above
            // the bottom.
            int ty = cats.bottom() - 66;
            Widgets.separator(cats.x + 6, ty, cats.w - 12);
            ty += 8;
            Icons.gem(cats.x + 11, ty + 6, 3.2f, Theme.EMERALD, 256);
            Text.draw(Text.small, Text.fit(Text.small, "Bids only - no fee", cats.w - 24),
                cats.x + 20, ty, Theme.EMERALD_LIGHT, -1);
            Text.draw(Text.small, Text.fit(Text.small, "Beat a bid by " + pct(state.incrementBp) + "%", cats.w - 12),
                cats.x + 6, ty + 14, 7236445, -1);
            Text.draw(Text.small, Text.fit(Text.small, "Late bids add " + snipeText(), cats.w - 12),
                cats.x + 6, ty + 28, 7236445, -1);
            Text.draw(Text.small, Text.fit(Text.small, "Outbid? Coins go to Collect", cats.w - 12),
                cats.x + 6, ty + 42, 7236445, -1);
        }
    }

    /**
     * Basis points as a percent without a needless decimal: 500 gives "5" and 250 gives "2.5".
     */
    private static String pct(int basisPoints) {
        return basisPoints % 100 == 0 ? String.valueOf(basisPoints / 100) : String.valueOf(basisPoints / 100.0);
    }

    private String snipeText() {
        // Falls back to 120 s when there is no state.
        int sec = state == null ? 120 : state.antiSnipe;
        // Whole minutes read as minutes: 120 gives "2 min", 90 gives "90s" and 30 gives "30s".
        return sec >= 60 && sec % 60 == 0 ? (sec / 60) + " min" : sec + "s";
    }

    // --------------------------------------------------------------- the list

    private void renderList(UiContext ctx, Rect list, boolean compact) {
        // The sort button takes 112 px, or 92 compact; search takes the rest of the row.
        int sortW = compact ? 92 : 112;
        Rect searchRow = new Rect(list.x, list.y, list.w - sortW - 6, 24);
        Rect sortBtn = new Rect(searchRow.right() + 6, list.y, sortW, 24);

        // The sort menu draws last, over the rows; while it is open it takes
        // the clicks first and the list below gets no input.
        int dropRowH = 22;
        // The menu is right-aligned under the button, at least 120 px wide and 116 px tall for the
        // five options.
        Rect menu = new Rect(sortBtn.right() - Math.max(sortW, 120), sortBtn.bottom() + 2,
            Math.max(sortW, 120), dropRowH * 5 + 6);
        // The caller's input flag is saved so it can be restored before every exit from this
        // method.
        boolean inputEnabledSaved = ctx.inputEnabled;
        // The menu is only interactive if input is enabled, for example not under the confirm
        // dialog.
        if (sortOpen && inputEnabledSaved) {
            for (int i = 0; i < 5; i++) {
                Rect opt = new Rect(menu.x + 3, menu.y + 3 + i * dropRowH, menu.w - 6, dropRowH);
                if (ctx.clicked(opt)) {
                    sortOpen = false;
                    if (sort != i) {
                        sort = i;
                        refilter(ctx.now);
                    }
                }
            }
            // A click on the button or anywhere else closes the menu. takeClick consumes it, so no
            // control beneath reacts to the same click.
            if (sortOpen && ctx.takeClick(sortBtn) != null) sortOpen = false;
            else if (sortOpen && ctx.takeClick(ctx.panel) != null) sortOpen = false;
            // The rest of the list draws without input while the menu is open.
            ctx.inputEnabled = false;
        }

        // Remembers focus so the moment search gains focus by click can be detected.
        boolean wasFocused = search.focused();
        // A change reported by the widget itself, rather than typing in onKey, fires the search on
        // the next tick.
        if (search.render(ctx, searchRow, compact ? "Search..." : "Search auctions...")) {
            searchDirty = true;
            searchChangedAt = 0; // fire on the next frame's tick, not the idle timer
        }
        // When search gains focus, the coin fields drop theirs so typed keys go to search.
        if (search.focused() && !wasFocused) {
            focus(null);
            search.setFocused(true);
        }
        // The button gets an empty label; its text and chevron are drawn over it below so they can
        // be fitted and styled.
        if (Widgets.button(ctx, sortBtn, K_SORT | 0x63, "", Widgets.ButtonStyle.SECONDARY, true)) {
            sortOpen = !sortOpen;
        }
        // The current sort name is shortened to fit beside the chevron.
        Text.draw(Text.regular, Text.fit(Text.regular, SORT_NAMES[sort], sortBtn.w - 26),
            sortBtn.x + 8, Text.centerY(Text.regular, sortBtn.y, sortBtn.h), 15915406, 0);
        Icons.chevron(sortBtn.right() - 11, sortBtn.cy() + 0.5f, 3.5f, sortOpen ? 3 : 1, 13148746, 256);

        // The caption line over the list: what this is, and how many.
        int capY = searchRow.bottom() + 6;
        String caption;
        // total < 0 means no page has arrived yet for this filter.
        if (total < 0) {
            caption = "Loading...";
        } else if (!sentQuery.isEmpty()) {
            caption = AuctionData.fmt(total) + (total == 1 ? " auction" : " auctions")
                + " for \"" + sentQuery + "\"";
        } else {
            // Without a search the caption names the category, or "Auctions" if the id isn't in
            // the state.
            AuctionData.Category c = state.category(category);
            caption = (c == null ? "Auctions" : c.name) + "  -  " + AuctionData.fmt(total)
                + (total == 1 ? " auction" : " auctions");
        }
        // The caption is shortened to leave 70 px on the right for the "bid" column label.
        Text.draw(Text.small, Text.fit(Text.small, caption, list.w - 70), list.x + 2, capY, 10722696, 0);
        Text.right(Text.small, "bid", list.right() - 14, capY, 7236445, -1);

        Rect well = new Rect(list.x, capY + 15, list.w, list.bottom() - (capY + 15));
        Widgets.well(well);
        Rect in = well.inset(3);

        // Still loading and nothing to show: restore input and draw the menu before leaving, as at
        // every exit.
        if (total < 0 && rows.isEmpty()) {
            Widgets.emptyState(in, GAVEL_GLYPH, "Loading auctions...", null);
            // Restored before the menu draws, so it highlights only when input was enabled on
            // entry.
            ctx.inputEnabled = inputEnabledSaved;
            if (sortOpen) renderSortMenu(ctx, menu, dropRowH);
            return;
        }
        if (rows.isEmpty()) {
            if (!sentQuery.isEmpty()) {
                Widgets.emptyState(in, SEARCH_GLYPH, "No auctions match",
                    "Try a shorter word, or another category.");
            } else {
                Widgets.emptyState(in, GAVEL_GLYPH, "No auctions here yet",
                    "Start one in the Sell tab - bonds too!");
            }
            ctx.inputEnabled = inputEnabledSaved;
            if (sortOpen) renderSortMenu(ctx, menu, dropRowH);
            return;
        }

        // More pages exist while fewer rows are loaded than the reported total.
        boolean more = rows.size() < total;
        // E.g. 10 rows with more to load: 10 * 47 - 3 + 28 = 495 px, the 28 px holding the
        // "Loading more" line.
        int contentH = rows.size() * (ROW_H + ROW_GAP) - ROW_GAP + (more ? 28 : 4);
        // Returns the scroll offset, which is subtracted from each row's y.
        int scrollY = listScroll.begin(ctx, in, contentH);
        int rowW = in.w - ScrollArea.gutter();
        for (int i = 0; i < rows.size(); i++) {
            int ry = i * (ROW_H + ROW_GAP);
            // Rows outside the viewport are skipped entirely, which keeps long lists cheap.
            if (!listScroll.visible(ry, ROW_H)) continue;
            Rect row = new Rect(in.x, in.y + ry - scrollY, rowW, ROW_H);
            renderRow(ctx, row, in, rows.get(i), compact);
        }
        if (more) {
            // The loading line sits just below the last row.
            int my = in.y + rows.size() * (ROW_H + ROW_GAP) - scrollY + 6;
            // The dot count cycles 0..3, changing every 300 ms.
            int dots = (int) ((ctx.now / 300) % 4);
            Text.center(Text.small, "Loading more" + "...".substring(0, dots), in.x + rowW / 2, my,
                7236445, -1);
            // Fetch the next page once the view comes within three rows of the end.
            if (!pagePending && in.h + scrollY >= contentH - 3 * (ROW_H + ROW_GAP)) {
                // The next page number is loadedPages, so pages are requested in order;
                // pagePending stops duplicates while one is in flight.
                requestPage(loadedPages, ctx.now);
            }
        }
        // Must pair with begin above.
        listScroll.end(ctx);

        // Input is restored before the menu draws so its hover highlight works.
        ctx.inputEnabled = inputEnabledSaved;
        if (sortOpen) renderSortMenu(ctx, menu, dropRowH);
    }

    /**
     * Drawn after the list, so the menu sits over the rows.
     */
    private void renderSortMenu(UiContext ctx, Rect menu, int dropRowH) {
        Gfx.fillRoundRect(menu.x + 1, menu.y + 3, menu.w, menu.h, 4, 0x000000, 110);
        Gfx.fillRoundRect(menu.x, menu.y, menu.w, menu.h, 4, 263429, 256);
        Gfx.gradientRoundRect(menu.x + 1, menu.y + 1, menu.w - 2, menu.h - 2, 3, 1910306, 987921, 250);
        Gfx.roundRect(menu.x + 1, menu.y + 1, menu.w - 2, menu.h - 2, 3, 8216871, 256);
        for (int i = 0; i < 5; i++) {
            Rect opt = new Rect(menu.x + 3, menu.y + 3 + i * dropRowH, menu.w - 6, dropRowH);
            // The hover highlight is hidden when input is disabled.
            if (opt.contains(ctx.mouseX, ctx.mouseY) && ctx.inputEnabled) {
                Gfx.fillRoundRect(opt.x, opt.y, opt.w, opt.h, 3, Theme.CARD_HOVER, 230);
            }
            if (sort == i) Icons.gem(opt.x + 9, opt.cy() + 0.5f, 3f, Theme.EMERALD, 256);
            Text.draw(Text.regular, SORT_NAMES[i], opt.x + 18,
                Text.centerY(Text.regular, opt.y, opt.h),
                sort == i ? 15915406 : 15525071, 0);
        }
    }

    // -------------------------------------------------------------- item slot

    /** An item slot: the item icon fitted to 32px, the edge brightening on
     *  hover, and the stack count in the corner. */
    private static void itemSlot(Rect slot, int item, long qty, float hoverAmt, Icons.Style style) {
        // Slot background and border; the border blends toward a brighter colour as hoverAmt
        // rises.
        Gfx.fillRoundRect(slot.x, slot.y, slot.w, slot.h, 4, 658700, 220);
        int edge = Gfx.mix(Theme.WELL_EDGE, 8216871, hoverAmt);
        Gfx.roundRect(slot.x, slot.y, slot.w, slot.h, 4, edge, 256);
        // The icon is fitted into 32 px inside the slot.
        Icons.drawItemFit(item, slot.cx(), slot.cy(), 32, style, 256);
        // Single items show no count.
        if (qty > 1) {
            // Quantities above Integer.MAX_VALUE can't go through shortAmount, so they show "2B+".
            Text.draw(Text.small, qty > Integer.MAX_VALUE ? "2B+" : ItemGrid.shortAmount((int) qty),
                slot.x + 2, slot.y + 1, 0xFFFF00, 0);
        }
    }

    /** The one state word of a row: winning, outbid or ours. */
    private static int stateBadge(int x, int y, AuctionData.Row r) {
        // Winning is checked before outbid, and both before ours, so a row shows one badge in that
        // order.
        if (r.winning()) return Widgets.badge(x, y, "WINNING", Theme.EMERALD, null);
        if (r.outbid()) return Widgets.badge(x, y, "OUTBID", 14828602, null);
        if (r.mine()) return Widgets.badge(x, y, "YOURS", 0x6FA8DC, null);
        return 0;
    }

    /**
     * Must pick the same word in the same order as stateBadge so the space reserved matches what
     * is drawn.
     */
    private static int badgeW(AuctionData.Row r) {
        String t = r.winning() ? "WINNING" : r.outbid() ? "OUTBID" : r.mine() ? "YOURS" : null;
        return t == null ? 0 : Widgets.badgeWidth(t, false);
    }

    // ----------------------------------------------------------------- the row

    private void renderRow(UiContext ctx, Rect row, Rect clip, AuctionData.Row r, boolean compact) {
        // Whether the mouse is inside the visible list area at all.
        boolean clipHover = clip.contains(ctx.mouseX, ctx.mouseY);
        // A row partly scrolled out can be under the mouse outside the viewport, so hover also
        // needs clipHover.
        boolean over = clipHover && ctx.hover(row);
        boolean sel = r.id == selectedId;
        // Keyed by the low 24 bits of the id so each row keeps its own hover fade.
        float lift = ctx.anim(K_ROW | (r.id & 0xFFFFFF), over);
        // A bit above the 24 id bits keeps the selection fade apart from the hover lift of every row.
        float selA = ctx.anim(K_ROW | 0x80000000L | (r.id & 0xFFFFFF), sel, 160);
        // Drawing is split from input so the sell preview can reuse drawRow without hover or
        // clicks.
        drawRow(ctx, row, r, compact, lift, selA);
        // Rows scrolled outside the viewport take no hover or clicks.
        if (clipHover) {
            if (over) {
                ctx.tooltip(row, K_ROW | (r.id & 0xFFFFFF),
                    r.hasBids() ? "Top bid by " + r.topBidder + " - click to bid" : "No bids yet - click to bid");
            }
            // In compact mode a click opens the full-screen detail; otherwise the side pane
            // updates.
            if (ctx.clicked(row)) select(r, compact);
        }
    }

    /** Row face: item, name and state badge, clock and seller, price on the
     *  right. Hover lifts; selection wears an emerald frame. */
    private void drawRow(UiContext ctx, Rect row, AuctionData.Row r, boolean compact, float lift, float sel) {
        long now = ctx.now;
        // Past halfway through the selection fade the row counts as selected, which switches the
        // name colour.
        boolean selected = sel > 0.5f;
        // Card colours blend hover first, then selection, so selection wins as it fades in.
        int top = Gfx.mix(Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, lift), Theme.CARD_SELECTED, sel);
        int bot = Gfx.mix(Gfx.mix(Theme.CARD, Gfx.shade(Theme.CARD_HOVER, -6), lift),
            Gfx.shade(Theme.CARD_SELECTED, -10), sel);
        Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 4, 461064, 256);
        Gfx.gradientRoundRect(row.x + 1, row.y + 1, row.w - 2, row.h - 2, 3, top, bot, 256);
        Gfx.hline(row.x + 3, row.y + 1, row.w - 6, 0xFFFFFF, 12 + (int) (10 * lift));
        // The left stripe shows the strongest state: selection, then winning, then outbid;
        // otherwise a hover frame.
        if (sel > 0) {
            Gfx.roundRect(row.x, row.y, row.w, row.h, 4, Theme.EMERALD, (int) (220 * sel));
            Gfx.fillRect(row.x + 1, row.y + 6, 2, row.h - 12, Theme.EMERALD_LIGHT, (int) (256 * sel));
        } else if (r.winning()) {
            Gfx.fillRect(row.x + 1, row.y + 6, 2, row.h - 12, Theme.EMERALD, 200);
        } else if (r.outbid()) {
            Gfx.fillRect(row.x + 1, row.y + 6, 2, row.h - 12, 14828602, 200);
        } else if (lift > 0) {
            Gfx.roundRect(row.x, row.y, row.w, row.h, 4, 8216871, (int) (200 * lift));
        }

        // Item slot on the left, 36 px square.
        Rect slot = new Rect(row.x + 5, row.y + 4, 36, 36);
        itemSlot(slot, r.item, r.quantity, lift, Icons.Style.NORMAL);

        // Right column: the price.
        int rightX = row.right() - 9;
        // Full digits are used while they fit 84 px (62 compact); wider prices switch to short
        // form.
        String price = AuctionData.fmt(r.price());
        if (Text.width(Text.bold, price) > (compact ? 62 : 84)) price = AuctionData.shortFmt(r.price());
        // The price column is at least 40 px wide, whatever the text.
        int priceW = Math.max(Text.width(Text.bold, price) + 12, 40);
        // The coin mark sits just left of the price text.
        coin(rightX - Text.width(Text.bold, price) - 7, row.y + 12.5f, 4f);
        Text.right(Text.bold, price, rightX, row.y + 6, r.hasBids() ? 15915406 : 10722696, 0);
        Text.right(Text.small, r.hasBids() ? (r.bids == 1 ? "1 bid" : r.bids + " bids") : "starting bid",
            rightX, row.y + 24, r.hasBids() ? 10722696 : 7236445, -1);

        // Middle: name + state, clock + seller beneath.
        int midX = slot.right() + 8;
        // The middle text gets what's left between the slot and the price column.
        int midW = rightX - priceW - 8 - midX;
        int stW = badgeW(r);
        int nameColor = !selected ? Gfx.mix(15525071, 0xFFFFFF, lift) : 15915406;
        // The name is shortened after reserving room for the state badge and its 6 px gap.
        String name = Text.fit(Text.regular, r.name, midW - (stW > 0 ? stW + 6 : 0));
        Text.draw(Text.regular, name, midX, row.y + 6, nameColor, 0);
        if (stW > 0) stateBadge(midX + Text.width(Text.regular, name) + 6, row.y + 6, r);

        // Time left is computed from the row's receipt time, so it counts down every frame without
        // new data.
        long ms = r.msLeft(now);
        // Rows with a non-positive id don't schedule the batched end reload.
        if (r.id > 0) noteEnded(r, now);
        int tc = timeColor(ms, ctx.pulse());
        int sub = row.y + 24;
        Icons.clock(midX + 5, sub + 6.5f, 4.5f, tc, 256);
        // The clock text uses the same colour as the icon.
        String time = AuctionData.left(ms);
        Text.draw(Text.small, time, midX + 13, sub, tc, 0);
        int sx = midX + 13 + Text.width(Text.small, time) + 6;
        // The seller label uses whatever width is left after the clock.
        int sellerW = rightX - priceW - sx;
        // With 30 px or less the seller label is omitted.
        if (sellerW > 30) {
            Gfx.fillCircle(sx, sub + 6.5f, 1.4f, 7236445, 256);
            Text.draw(Text.small, Text.fit(Text.small, "by " + r.seller, sellerW - 6),
                sx + 5, sub, 7236445, 0);
        }
    }

    // ----------------------------------------------------------- detail pane

    private void renderPane(Rect r) {
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 790542, 210);
        Gfx.roundRect(r.x, r.y, r.w, r.h, 4, Theme.WELL_EDGE, 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, 4075539, 140);
    }

    /**
     * A procedural green pool painted clipped to its rect: layered glow, a
     * wobbling body with rims, rising bubbles and drips along the top edge.
     */
    private static void goopPool(Rect r, float cx, float cy, float rad, long now, long seed) {
        // Everything drawn until popClip is cut to r, so glow and drips never leak past the card.
        Gfx.pushClip(r.x, r.y, r.w, r.h);
        // Soft glow, largest and faintest first.
        for (int i = 6; i >= 1; i--) {
            // Radii run from 1.27 * rad at alpha 16 (i = 6) down to 0.67 * rad at alpha 51 (i =
            // 1), so the rings brighten toward the centre.
            float gr = rad * (0.55f + i * 0.12f);
            Gfx.fillCircle(cx, cy, gr, Theme.EMERALD_DARK, 16 + (6 - i) * 7);
        }
        // A slow sine wobble of up to 1.5 px on the pool body.
        float wob = (float) Math.sin(now / 520.0) * 1.5f;
        Gfx.fillCircle(cx, cy + rad * 0.55f, rad * 0.95f + wob, 932386, 120);
        Gfx.fillCircle(cx - rad * 0.30f, cy + rad * 0.48f, rad * 0.35f, Theme.EMERALD, 40);
        Gfx.ring(cx, cy, rad * 0.92f, 1.4f, Theme.EMERALD, 90);
        Gfx.ring(cx, cy, rad * 0.92f + 3, 1.0f, 8216871, 70);
        // Rising bubbles.
        for (int i = 0; i < 6; i++) {
            // Derived from the seed and bubble index, so each pool and each bubble has its own
            // timing.
            long s = seed * 31 + i * 977;
            // Each bubble's cycle lasts 2200 to 3099 ms.
            float period = 2200 + (s % 900);
            // t is the fraction of the cycle elapsed, 0 to 1, offset per bubble so they don't rise
            // together.
            float t = ((s * 37 + now) % (long) period) / period;
            // Bubbles sway sideways within 0.7 * rad of the centre.
            float sx = cx + (float) Math.sin(now / 900.0 + i * 2.1) * rad * 0.7f;
            // Rises from 0.8 * rad below the centre to 1.1 * rad above it as t goes from 0 to 1.
            float sy = cy + rad * 0.8f - t * rad * 1.9f;
            // Bubble radius is 1.2, 2.0 or 2.8.
            float sd = 1.2f + (s % 3) * 0.8f;
            // Alpha follows sin(t * pi): zero at both ends of the rise and 150 at the middle, so
            // bubbles fade in and out.
            int a = (int) (150 * Math.sin(t * Math.PI));
            Gfx.ring(sx, sy, sd, 0.9f, Theme.EMERALD_LIGHT, a);
            Gfx.fillCircle(sx - sd * 0.3f, sy - sd * 0.3f, sd * 0.35f, 0xFFFFFF, a / 2);
        }
        // Drips from the top edge.
        for (int i = 0; i < 5; i++) {
            // The drips are spread along the top edge by the fractional part of a per-index,
            // per-seed value, inside a 10 px margin.
            float dx = r.x + 10 + (r.w - 20) * (((i * 0.23f + seed * 0.07f) % 1f));
            // Drip length swings between 5 and 12 px on its own period.
            float drip = (float) (Math.sin(now / (700.0 + i * 130) + i) * 0.5 + 0.5) * 7 + 5;
            Gfx.fillRoundRect(Math.round(dx - 2), r.y, 4, Math.round(drip), 2, Theme.EMERALD_DARK, 200);
            Gfx.fillCircle(dx, r.y + drip, 2.6f, Theme.EMERALD, 210);
            Gfx.fillCircle(dx - 0.8f, r.y + drip - 0.8f, 0.9f, Theme.EMERALD_LIGHT, 200);
        }
        // Must pair with pushClip above.
        Gfx.popClip();
    }

    /**
     * The layout is top to bottom: hero, clock, bid box, history filling the middle, and the
     * action footer pinned to the bottom.
     */
    private void renderDetail(UiContext ctx, Rect pane, boolean enter) {
        renderPane(pane);
        // With no selection the pane shows the welcome text.
        if (selectedId <= 0) {
            renderWelcome(ctx, pane);
            return;
        }
        Rect c = pane.inset(8);
        // An ended auction shows the ended card in place of the details.
        if (ended) {
            Widgets.emptyState(c, GAVEL_GLYPH, "This auction has ended",
                "Won items and refunds go to the Collect tab.");
            return;
        }
        // The detail's row when it has arrived, else the row browse drew.
        AuctionData.Row live = detail != null ? detail.row : selectedRow;
        if (live == null) {
            Widgets.emptyState(c, null, "Loading...", null);
            return;
        }
        // Each render method returns its bottom edge, which places the next band.
        int y = renderHero(ctx, new Rect(c.x, c.y, c.w, 74), live);
        y = renderClock(ctx, new Rect(c.x, y + 6, c.w, 40), live) + 6;
        y = renderBidBox(ctx, new Rect(c.x, y, c.w, 52), live) + 8;
        int openH = live.mine() ? 46 : 70; // our own auctions show no bid field
        Rect openFooter = new Rect(c.x, c.bottom() - openH, c.w, openH);
        // History takes whatever height is left between the bid box and the footer.
        renderHistory(ctx, new Rect(c.x, y, c.w, openFooter.y - 6 - y));
        // The footer draws after history, so its controls are the last input in the pane.
        renderAction(ctx, openFooter, live, enter);
    }

    /**
     * The welcome page shown when nothing is selected: a pool with the gavel, the title and a list
     * of rules.
     */
    private void renderWelcome(UiContext ctx, Rect pane) {
        Rect c = pane.inset(10);
        // Seed 7 fixes this pool's bubble timing.
        goopPool(new Rect(c.x, c.y, c.w, 120), c.cx(), c.y + 62, 38, ctx.now, 7);
        gavel(c.cx() + 0.5f, c.y + 60, 20, 13148746, 256);
        int y = c.y + 128;
        Text.center(Text.bold, "Lansanor's Auction House", c.cx(), y, 15915406, 0);
        y += 20;
        String[] lines = {
            "Pick an auction to see its bids.",
            "",
            "Bids are paid from your inventory coins.",
            "Outbid? Your coins wait in Collect.",
            "Win: the item waits in Collect.",
            "Sell anything tradeable - bonds too.",
            "No fee: sellers get the whole bid."};
        for (String line : lines) {
            // Lines that would run past the pane bottom are dropped.
            if (y > c.bottom() - 12) break;
            Text.center(Text.small, Text.fit(Text.small, line, c.w - 8), c.cx(), y,
                line.startsWith("Pick") ? 15525071 : 10722696, -1);
            y += 14;
        }
    }

    /**
     * Returns the hero's bottom edge so callers can stack the next band.
     */
    private int renderHero(UiContext ctx, Rect hero, AuctionData.Row r) {
        Gfx.fillRoundRect(hero.x, hero.y, hero.w, hero.h, 4, 464142, 200);
        Gfx.roundRect(hero.x, hero.y, hero.w, hero.h, 4, Theme.EMERALD_DARK, 160);
        // The item is centred 40 px from the left edge, over its pool.
        float pc = hero.x + 40;
        float py = hero.cy();
        // Seeded by the auction id, so each auction's pool bubbles differently but stays steady
        // across frames.
        goopPool(hero, pc, py, 28, ctx.now, r.id);
        Icons.drawLarge(r.item, (int) pc, (int) py, 48, Icons.Style.NORMAL, 256);
        int tx = hero.x + 82;
        int w = hero.right() - 8 - tx;
        Text.draw(Text.bold, Text.fit(Text.bold, r.name, w), tx, hero.y + 9, 15915406, 0);
        // Quantity is always shown, "x 1" for single items.
        String qty = r.quantity > 1 ? "x " + AuctionData.fmt(r.quantity) : "x 1";
        Text.draw(Text.regular, qty, tx, hero.y + 26, 15525071, 0);
        Text.draw(Text.small, Text.fit(Text.small, "Seller: " + r.seller, w), tx, hero.y + 43, 10722696, -1);
        // The examine line arrives with the detail; the hero draws without it.
        if (detail != null && detail.row.id == r.id && !detail.examine.isEmpty()
            && hero.h > 70) {
            Text.draw(Text.small, Text.fit(Text.small, detail.examine, w), tx, hero.y + 56,
                7236445, -1);
        }
        // The badge is placed in the top-right corner by its measured width.
        int sw = badgeW(r);
        if (sw > 0) stateBadge(hero.right() - 6 - sw, hero.y + 6, r);
        // Returns the hero's bottom edge.
        return hero.bottom();
    }

    /** The clock band: a big countdown and a progress bar, with the
     *  anti-snipe rule written out under two minutes. */
    private int renderClock(UiContext ctx, Rect band, AuctionData.Row r) {
        // The clock band also reports a zero clock for the batched end reload.
        long ms = r.msLeft(ctx.now);
        noteEnded(r, ctx.now);
        int tc = timeColor(ms, ctx.pulse());
        Gfx.fillRoundRect(band.x, band.y, band.w, band.h, 4, 0x000000, 130);
        Gfx.roundRect(band.x, band.y, band.w, band.h, 4, Gfx.mix(4075539, tc, 0.35f), 256);

        Icons.clock(band.x + 16, band.y + 15.5f, 7.5f, tc, 256);
        // At zero the band shows "Ending..." while the server settles the auction.
        String time = ms <= 0 ? "Ending..." : AuctionData.clock(ms);
        Text.draw(Text.bold, time, band.x + 30, band.y + 8, tc, 0);
        // Under two minutes the note states the anti-snipe extension.
        String note = ms <= 0 ? "settling"
            : ms < 120_000 ? "late bids add " + snipeText() : "left";
        Text.draw(Text.small, note, band.x + 36 + Text.width(Text.bold, time), band.y + 10,
            7236445, -1);

        // The duration is only known from a detail for this auction; 0 means unknown.
        int durationHours = (detail != null && detail.row.id == r.id) ? detail.durationHours : 0;
        if (durationHours > 0) {
            Text.right(Text.small, durationHours + "h auction", band.right() - 8, band.y + 10, 7236445, -1);
        }

        Rect bar = new Rect(band.x + 8, band.bottom() - 11, band.w - 16, 6);
        Gfx.fillRoundRect(bar.x, bar.y, bar.w, bar.h, 3, 592907, 256);
        // With a known duration the bar shows the fraction left, e.g. 6 h of 24 h gives 0.25.
        // Without one it is full until the clock ends.
        float frac = durationHours > 0 ? Math.max(0, Math.min(1, ms / (durationHours * 3.6E06f)))
            : (ms <= 0 ? 0 : 1f);
        int fillW = Math.round(bar.w * frac);
        // Fills of 2 px or less are skipped.
        if (fillW > 2) {
            Gfx.gradientH(bar.x, bar.y, fillW, bar.h, Gfx.shade(tc, -50), tc, 256);
            Gfx.hline(bar.x + 1, bar.y + 1, fillW - 2, 0xFFFFFF, 50);
        }
        Gfx.roundRect(bar.x, bar.y, bar.w, bar.h, 3, 263429, 200);
        return band.bottom();
    }

    /** The money band: current bid, leader, and the stats column. */
    private int renderBidBox(UiContext ctx, Rect band, AuctionData.Row r) {
        // Current price on the left, the stats column on the right.
        Gfx.gradientRoundRect(band.x, band.y, band.w, band.h, 4, 2038284, 1183495, 230);
        Gfx.roundRect(band.x, band.y, band.w, band.h, 4, 8216871, 220);
        Gfx.hline(band.x + 4, band.y + 1, band.w - 8, 15915406, 40);

        // Stats take 36% of the band width, at least 90 px.
        int statsW = Math.max(90, band.w * 36 / 100);
        Text.draw(Text.small, r.hasBids() ? "CURRENT BID" : "STARTING BID", band.x + 8, band.y + 5, 8216871, -1);
        String big = AuctionData.fmt(r.price());
        int priceMax = band.w - statsW - 30;
        // A price too wide for the space left of the stats switches to short form.
        if (Text.width(Text.bold, big) > priceMax) big = AuctionData.shortFmt(r.price());
        coin(band.x + 14, band.y + 25.5f, 6f);
        // The price pulses only once there are bids.
        float glow = r.hasBids() ? ctx.pulse() * 0.5f + 0.5f : 0;
        Text.draw(Text.bold, big, band.x + 24, band.y + 19, Gfx.mix(15915406, 16773832, 0.4f * glow), 0);

        // A leading bid of our own reads "by you!" rather than our name.
        String who = r.hasBids() ? (r.winning() ? "by you!" : "by " + r.topBidder) : "no bids yet";
        Text.draw(Text.small, Text.fit(Text.small, who, band.w - statsW - 16), band.x + 8, band.y + 36,
            r.winning() ? Theme.EMERALD_LIGHT : 10722696, -1);

        // Stats: bids / next bid / guide.
        int sx = band.right() - statsW;
        Gfx.vline(sx - 6, band.y + 6, band.h - 12, 4075539, 200);
        Text.draw(Text.small, "BIDS", sx, band.y + 5, 8216871, -1);
        Text.draw(Text.bold, String.valueOf(r.bids), sx, band.y + 17, 15525071, 0);
        Text.draw(Text.small, "NEXT BID", sx + 36, band.y + 5, 8216871, -1);
        // A non-positive minimum next bid shows "max"; canBid in renderAction needs minNext > 0,
        // so such auctions can't be bid on.
        String next = r.minNext > 0 ? AuctionData.shortFmt(r.minNext) : "max";
        Text.draw(Text.bold, Text.fit(Text.bold, next, band.right() - sx - 40), sx + 36, band.y + 17,
            Theme.EMERALD_LIGHT, 0);
        // The guide price is shown only from a detail for this auction and only when positive.
        if (detail != null && detail.row.id == r.id && detail.guide > 0) {
            Text.draw(Text.small, Text.fit(Text.small, "guide " + AuctionData.shortFmt(detail.guide), statsW - 4),
                sx, band.y + 36, 7236445, -1);
        }
        return band.bottom();
    }

    /**
     * Below 30 px there is no room for the header and list, so nothing is drawn.
     */
    private void renderHistory(UiContext ctx, Rect band) {
        if (band.h < 30) return;
        Text.draw(Text.small, "BID HISTORY", band.x + 2, band.y, 7236445, -1);
        Rect well = new Rect(band.x, band.y + 13, band.w, band.h - 13);
        Widgets.well(well);
        Rect in = well.inset(3);
        // No detail yet reads "Loading..."; a detail with no entries invites the first bid.
        if (detail == null || detail.history.isEmpty()) {
            Text.center(Text.small, detail == null ? "Loading..." : "No bids yet - be the first!",
                in.cx(), in.y + Math.max(0, in.h / 2 - 6), 7236445, -1);
            return;
        }
        // Fixed 18 px lines; the scroll area handles any count.
        int lineH = 18;
        int contentH = detail.history.size() * lineH;
        int sy = historyScroll.begin(ctx, in, contentH);
        int rowW = in.w - ScrollArea.gutter();
        for (int i = 0; i < detail.history.size(); i++) {
            int ly = i * lineH;
            if (!historyScroll.visible(ly, lineH)) continue;
            AuctionData.HistoryEntry e = detail.history.get(i);
            Rect ln = new Rect(in.x, in.y + ly - sy, rowW, lineH);
            if (i == 0) {
                // The current leader gets a highlight and a star.
                Gfx.gradientH(ln.x, ln.y, ln.w, ln.h, 2761744, 790542, 220);
                Icons.star(ln.x + 8, ln.cy() + 0.5f, 4.5f, true, 13148746, 256);
            } else if (i % 2 == 1) {
                Gfx.fillRect(ln.x, ln.y, ln.w, ln.h, 0xFFFFFF, 6);
            }
            int cy = Text.centerY(Text.small, ln.y, ln.h);
            Text.draw(Text.small, Text.fit(Text.small, e.bidder, rowW / 2 - 20),
                ln.x + 17, cy, i == 0 ? 15915406 : 15525071, -1);
            String amt = AuctionData.fmt(e.amount);
            // The amount column ends a fixed "00m ago" width in from the right, so amounts stay
            // aligned whatever the age text.
            int agoW = Text.width(Text.small, "00m ago") + 4;
            Text.right(Text.small, amt, ln.right() - agoW - 6, cy, i == 0 ? 15915406 : 10722696, -1);
            // The age is recomputed from the receipt time every frame.
            long agoSec = e.secondsAgo + (ctx.now - detail.row.receivedAt) / 1000;
            // E.g. an entry sent as 50 s ago, with the detail received 15 s earlier, reads as 65 s
            // ago.
            Text.right(Text.small, AuctionData.ago(agoSec), ln.right() - 3, cy, 7236445, -1);
        }
        historyScroll.end(ctx);
    }

    /** The decision footer: the bid field + button, or - on our own auctions -
     *  the cancel path. */
    private void renderAction(UiContext ctx, Rect foot, AuctionData.Row r, boolean enter) {
        long now = ctx.now;
        // Own auctions get a cancel footer instead of the bid controls.
        if (r.mine()) {
            Gfx.fillRoundRect(foot.x, foot.y, foot.w, foot.h, 4, 660000, 200);
            Gfx.roundRect(foot.x, foot.y, foot.w, foot.h, 4, 0x6FA8DC, 140);
            Text.draw(Text.small, "This is your auction.", foot.x + 8, foot.y + 6, 0x6FA8DC, -1);
            Text.draw(Text.small, Text.fit(Text.small, r.hasBids()
                    ? "It has bids - no cancelling now." : "Cancel any time before the first bid.",
                foot.w - 100),
                foot.x + 8, foot.y + 22, 7236445, -1);
            Rect cancel = new Rect(foot.right() - 84, foot.y + 10, 76, 24);
            // Cancel is enabled only before the first bid and while no request is in flight.
            if (Widgets.button(ctx, cancel, K_BTN | 20, "Cancel", Widgets.ButtonStyle.DANGER,
                    !r.hasBids() && !busy(now))) {
                // Ids are split into millions and remainder to fit the int arguments.
                int[] id = split(r.id);
                ask("Cancel this auction?", "Your " + r.name + " goes back to your collection box.",
                    "Cancel auction", true, "cancel", new int[]{id[0], id[1]}, now);
            }
            // Nothing below applies to our own auctions.
            return;
        }

        // The detail's coin count while it is for this auction, else the state's.
        long coins = (detail != null && detail.row.id == r.id) ? detail.coins : state.coins;
        // Auctions listed from the same connection can't be bid on.
        boolean sameConnection = detail != null && detail.row.id == r.id && detail.sameConnection();
        // Bidding needs a positive minimum, time left, not already leading, not listed from this
        // connection, and an open auction house.
        boolean canBid = r.minNext > 0 && r.msLeft(now) > 0 && !r.winning() && !sameConnection
            && !state.closed();
        long value = bidField.value();
        // An empty field (0) is not flagged as low.
        boolean low = value > 0 && value < r.minNext;
        // A bid above the coins on hand is flagged; coins come from the detail when it matches
        // this auction.
        boolean broke = value > coins;

        // The field leaves room for the Min and +10% buttons, and is never narrower than 90 px.
        int fieldW = Math.max(90, foot.w - 8 - 84 - 8);
        Rect field = new Rect(foot.x, foot.y, fieldW, 24);
        // Clicking into the field gives it focus and takes focus from the others.
        if (bidField.render(ctx, field, "Your bid", low || broke)) focus(bidField);
        Rect min = new Rect(field.right() + 4, foot.y, 42, 24);
        Rect plus = new Rect(min.right() + 4, foot.y, foot.right() - min.right() - 4, 24);
        // Min sets the field to the lowest bid that beats the current one.
        if (Widgets.button(ctx, min, K_BTN | 21, "Min", Widgets.ButtonStyle.SECONDARY, canBid)) {
            bidField.set(r.minNext);
            focus(bidField);
        }
        ctx.tooltip(min, K_BTN | 21, "The lowest bid that beats the current one");
        if (Widgets.button(ctx, plus, K_BTN | 22, "+10%", Widgets.ButtonStyle.SECONDARY, canBid)) {
            // The increase is from the larger of the current price and the minimum next bid.
            long base = Math.max(r.minNext, r.price());
            // base plus a tenth, rounded up.
            bidField.set(Math.min(Integer.MAX_VALUE, Math.max(r.minNext, base + (base + 9) / 10)));
            focus(bidField);
        }

        // The reason line: always present, worded by the real constraint.
        String hint;
        int hc = 7236445;
        // Only one hint shows, chosen in this order: same connection, winning, too low, not enough
        // coins, then the default.
        if (sameConnection) {
            hint = "Listed from your connection - you can't bid.";
            hc = 15501868;
        } else if (r.winning()) {
            hint = "You're the highest bidder!";
            hc = Theme.EMERALD_LIGHT;
        } else if (low) {
            hint = "At least " + AuctionData.fmt(r.minNext) + " coins.";
            hc = 16751242;
        } else if (broke) {
            hint = "You have " + AuctionData.fmt(coins) + " coins in your inventory.";
            hc = 16751242;
        } else {
            hint = "Paid now from your " + AuctionData.shortFmt(coins) + " coins.";
        }
        Text.draw(Text.small, Text.fit(Text.small, hint, foot.w - 4), foot.x + 2, foot.y + 28, hc, -1);

        // The rect is remembered for bidButton() before the button draws.
        Rect bid = lastBidButton = new Rect(foot.x, foot.bottom() - 24 - 2, foot.w, 26);
        // Sending needs everything canBid does, plus an amount between the minimum and the coins
        // on hand, and no request in flight.
        boolean canSend = canBid && value >= r.minNext && value <= coins && !busy(now);
        // Without a typed amount the label is plain "Place bid".
        String label = r.winning() ? "You're winning"
            : value > 0 ? "Place bid: " + AuctionData.shortFmt(value) : "Place bid";
        if (canSend) {
            Gfx.glow(bid.x, bid.y, bid.w, bid.h, 4, Theme.EMERALD,
                (int) (30 + 40 * ctx.pulse()), 4);
        }
        // Enter triggers the bid only when the bid field has focus and the bid could be sent.
        if (Widgets.button(ctx, bid, K_BTN | 24, label, Widgets.ButtonStyle.PRIMARY, canSend)
            || (enter && canSend && bidField.focused())) {
            // Both the id and the amount are split so the bid command carries four int arguments.
            int[] id = split(r.id);
            int[] amt = split(value);
            // The confirmation spells out that the coins leave now and come
            // back only if outbid.
            ask("Place this bid?",
                "Bid " + AuctionData.fmt(value) + " coins on "
                    + (r.quantity > 1 ? AuctionData.fmt(r.quantity) + " x " : "")
                    + r.name + "? The coins leave your inventory now and come back to your"
                    + " collection box if someone outbids you.",
                "Bid " + AuctionData.shortFmt(value), false, "bid",
                new int[]{id[0], id[1], amt[0], amt[1]}, now);
        }
    }

    /** Narrow detail: the same cards behind a back button, in two columns. */
    private void renderDetailCompact(UiContext ctx, Rect body, boolean enter) {
        // The back button returns to the list and puts focus back in search, as Escape does.
        Rect back = new Rect(body.x, body.y, 64, 22);
        // Returning at once skips drawing the detail in the frame the view closes.
        if (Widgets.button(ctx, back, K_BTN | 30, "< Back", Widgets.ButtonStyle.GHOST, true)) {
            detailView = false;
            focus(null);
            search.setFocused(true);
            return;
        }
        // The pane fills the body below the back button.
        Rect pane = new Rect(body.x, back.bottom() + 4, body.w, body.h - back.h - 4);
        renderPane(pane);
        Rect c = pane.inset(6);
        if (ended) {
            Widgets.emptyState(c, GAVEL_GLYPH, "This auction has ended",
                "Won items and refunds go to the Collect tab.");
            return;
        }
        AuctionData.Row live = detail != null ? detail.row : selectedRow;
        if (live == null) {
            Widgets.emptyState(c, null, "Loading...", null);
            return;
        }
        // The left column takes 54% of the width: hero, clock and bid box.
        int leftW = c.w * 54 / 100;
        Rect left = new Rect(c.x, c.y, leftW, c.h);
        Rect right = new Rect(left.right() + 6, c.y, c.right() - left.right() - 6, c.h);

        // A 60 px hero is under the 70 px needed for the examine line, so the compact view never
        // shows it.
        int y = renderHero(ctx, new Rect(left.x, left.y, left.w, 60), live);
        y = renderClock(ctx, new Rect(left.x, y + 4, left.w, 38), live) + 4;
        // The bid box's bottom edge is not needed, since the right column holds history and
        // actions.
        renderBidBox(ctx, new Rect(left.x, y, left.w, 50), live);

        // The footer height follows the same rule as in the wide layout.
        int openH = live.mine() ? 46 : 70; // our own auctions show no bid field
        Rect openFoot = new Rect(right.x, right.bottom() - openH, right.w, openH);
        renderHistory(ctx, new Rect(right.x, right.y, right.w, openFoot.y - 6 - right.y));
        renderAction(ctx, openFoot, live, enter);
    }

    // ================================================================== Sell

    private void renderSell(UiContext ctx, Rect body, boolean compact, boolean enter) {
        // The inventory grid sits on the left and the sell form on the right.
        List<AuctionData.Inv> inv = state.inv;
        int gap = 3;
        // A 4 x 7 inventory grid, cells 22-40px to fit the height.
        int slot = Math.max(22, Math.min(40, (body.h - 13 - 12 - gap * 6) / 7));
        // Four cells, three gaps and 12 px of padding: with 40 px cells, 181 px.
        int gridW = slot * 4 + gap * 3 + 12;
        // The panel width follows the cell size, so the form gets the rest.
        Rect inv_panel = body.left(gridW);
        Text.draw(Text.small, "YOUR INVENTORY", inv_panel.x + 2, inv_panel.y, 7236445, -1);
        Rect well = new Rect(inv_panel.x, inv_panel.y + 13,
            inv_panel.w, Math.min(inv_panel.h - 13, slot * 7 + gap * 6 + 12));
        Widgets.well(well);

        int chosen = -1;
        int selBox = (int) (90 + 110 * ctx.pulse());
        // At most the first 28 entries are shown, in a 4 x 7 grid.
        for (int i = 0; i < 28 && i < inv.size(); i++) {
            AuctionData.Inv v = inv.get(i);
            // Column is i % 4 and row is i / 4, so slot 5 lands in column 1, row 1.
            int sx = well.x + 6 + (i % 4) * (slot + gap);
            int sy = well.y + 6 + (i / 4) * (slot + gap);
            Rect cell = new Rect(sx, sy, slot, slot);
            // An item of 0xFFFF marks an empty cell; empty cells draw a frame but take no hover or
            // clicks.
            boolean empty = v.item == 0xFFFF;
            boolean hot = !empty && ctx.hover(cell);
            // Cell fade keys are offset by 100 so they don't reuse the duration button keys K_DUR
            // | 0..n.
            float lift = ctx.anim(K_DUR | (i + 100), hot);
            Gfx.fillRoundRect(cell.x, cell.y, cell.w, cell.h, 3, 263429, 200);
            Gfx.gradientRoundRect(cell.x + 1, cell.y + 1, cell.w - 2, cell.h - 2, 2,
                1185556, 658700, 256);
            Gfx.roundRect(cell.x + 1, cell.y + 1, cell.w - 2, cell.h - 2, 2,
                Gfx.mix(Theme.WELL_EDGE, 13148746, lift), empty ? 120 : 256);
            if (!empty) {
                Icons.Style style = v.listable() ? Icons.Style.NORMAL : Icons.Style.LOCKED;
                // Full-size sprite in large cells, fitted below that; hover
                // lifts it a pixel.
                if (slot >= 34) {
                    Icons.drawItem(v.item, cell.cx() - 16, cell.cy() - 16 - Math.round(lift), style,
                        v.listable() ? 256 : 190);
                } else {
                    Icons.drawItemFit(v.item, cell.cx(), cell.cy() - Math.round(lift), slot - 3,
                        style, v.listable() ? 256 : 190);
                }
                // Counts show only for stacks; unlistable stacks use a duller count colour.
                if (v.amount > 1) {
                    // Amounts are capped at Integer.MAX_VALUE before shortAmount.
                    Text.draw(Text.small, ItemGrid.shortAmount((int) Math.min(Integer.MAX_VALUE, v.amount)),
                        cell.x + 2, cell.y + 1,
                        v.listable() ? 0xFFFF00 : 10132032, 0);
                }
                // The picked cell glows with a pulsing strength.
                if (i == sellSlot) {
                    Gfx.glow(cell.x, cell.y, cell.w, cell.h, 3, Theme.EMERALD, selBox, 4);
                    Gfx.roundRect(cell.x, cell.y, cell.w, cell.h, 3, Theme.EMERALD_LIGHT, 256);
                }
                if (hot) ctx.tooltip(cell, K_DUR | (i + 100),
                    v.listable() ? v.name + " - click to auction" : v.name + " - can't be auctioned");
                // The click is remembered and handled after the loop, once the whole grid is
                // drawn.
                if (ctx.clicked(cell)) chosen = i;
            }
        }
        // Legend for the greyed cells.
        if (well.bottom() + 30 < body.bottom() && !compact) {
            int ny = well.bottom() + 8;
            Text.draw(Text.small, Text.fit(Text.small, "Greyed items can't be auctioned", inv_panel.w - 4),
                inv_panel.x + 2, ny, 7236445, -1);
        }

        // Listable picks fill the form; unlistable ones only explain why with a toast.
        if (chosen >= 0 && chosen < inv.size()) {
            AuctionData.Inv v = inv.get(chosen);
            if (v.listable()) {
                // Picking the same item again, even in another slot, keeps the typed quantity and
                // price.
                boolean changed = v.base != sellBase;
                sellSlot = chosen;
                sellBase = v.base;
                if (changed) {
                    // The quantity can go up to the amount owned, and at least 1.
                    qtyField.max = Math.max(1, v.owned);
                    qtyField.set(v.owned);
                    // A fresh pick reseeds the start field from the guide price.
                    startField.set(v.guide > 0 ? v.guide : 0);
                }
                // Focus goes to the starting bid, the field most likely to need typing.
                focus(startField);
            } else if (v.item != 0xFFFF) {
                // Say why the item can't be listed.
                LansanorUi.toast(v.name + " can't be auctioned (coins, platinum and untradeables can't).",
                    2);
            }
        }

        // The form pane fills the width right of the inventory panel.
        Rect form = new Rect(inv_panel.right() + 8, body.y, body.right() - inv_panel.right() - 8, body.h);
        renderPane(form);
        renderSellForm(ctx, form.inset(compact ? 6 : 10), compact, enter);
    }

    private void renderSellForm(UiContext ctx, Rect c, boolean compact, boolean enter) {
        long now = ctx.now;
        // The slot index is range-checked against the current inventory before use.
        AuctionData.Inv v = sellSlot >= 0 && sellSlot < state.inv.size() ? state.inv.get(sellSlot) : null;

        // With no listable item picked, the form shows an intro with the rules and the slot count.
        if (v == null || !v.listable()) {
            goopPool(new Rect(c.x, c.y, c.w, Math.min(c.h, 120)), c.cx(), c.y + 58, 34, now, 3);
            gavel(c.cx() + 0.5f, c.y + 56, 18, 13148746, 256);
            // The intro text starts below the 120 px pool, a little higher in compact mode.
            int y = c.y + (compact ? 102 : 124);
            Text.center(Text.bold, "Auction an item", c.cx(), y, 15915406, 0);
            String[] lines = {
                "Click an item in your inventory.",
                "Anything tradeable - Lansanor bonds too.",
                "No fee: you get the whole winning bid.",
                "Runs " + durationsText() + ".",
                state.listings + " of " + state.listingCap + " auctions running."};
            y += 18;
            for (String line : lines) {
                if (y > c.bottom() - 10) break;
                Text.center(Text.small, Text.fit(Text.small, line, c.w - 6), c.cx(), y, 10722696, -1);
                y += 14;
            }
            return;
        }

        // The hero: what is being sold, at a glance.
        int heroH = compact ? 46 : 58;
        Rect hero = new Rect(c.x, c.y, c.w, heroH);
        Gfx.fillRoundRect(hero.x, hero.y, hero.w, hero.h, 4, 464142, 200);
        Gfx.roundRect(hero.x, hero.y, hero.w, hero.h, 4, Theme.EMERALD_DARK, 160);
        // Seeded by the item base, so the pool stays steady for a given item.
        goopPool(hero, hero.x + 30, hero.cy(), compact ? 18 : 22, now, sellBase);
        // The large icon is drawn from sellBase, the same id checkSellSlot follows.
        Icons.drawLarge(sellBase, hero.x + 30, hero.cy(), compact ? 34 : 42, Icons.Style.NORMAL, 256);
        Text.draw(Text.bold, Text.fit(Text.bold, v.name, hero.w - 70), hero.x + 60, hero.y + (compact ? 7 : 10), 15915406, 0);
        Text.draw(Text.small, "You have " + AuctionData.fmt(v.owned)
            + (v.noted() ? " (notes count)" : ""), hero.x + 60, hero.y + (compact ? 25 : 30), 10722696, -1);

        int y = hero.bottom() + (compact ? 5 : 8);
        int labelW = compact ? 64 : 84;
        int quick = compact ? 40 : 48;

        // The amount row appears only when more than one is owned; otherwise the quantity is 1.
        if (v.owned > 1) {
            Text.draw(Text.small, "Amount", c.x, y + 6, 10722696, -1);
            Rect qtyRow = new Rect(c.x + labelW, y, c.w - labelW - (quick + 4) * 2, 22);
            // A quantity above the owned count is flagged in the field.
            if (qtyField.render(ctx, qtyRow, "How many", qtyField.value() > v.owned)) focus(qtyField);
            if (Widgets.button(ctx, new Rect(qtyRow.right() + 4, y, quick, 22), K_BTN | 40, "1", Widgets.ButtonStyle.SECONDARY, true)) {
                qtyField.set(1);
            }
            if (Widgets.button(ctx, new Rect(qtyRow.right() + 8 + quick, y, quick, 22), K_BTN | 41, "All", Widgets.ButtonStyle.SECONDARY, true)) {
                qtyField.set(v.owned);
            }
            y += compact ? 26 : 30;
        }
        // The quantity used below for the guide total, the preview and the listing.
        long qty = v.owned > 1 ? qtyField.value() : 1;

        Text.draw(Text.small, "Starting bid", c.x, y + 6, 10722696, -1);
        long start = startField.value();
        // An empty field (0) is not flagged; only a positive value under the minimum is.
        boolean startBad = start > 0 && start < state.minStart;
        Rect startRow = new Rect(c.x + labelW, y, c.w - labelW - (quick + 4) * 2, 22);
        if (startField.render(ctx, startRow, "Coins", startBad)) focus(startField);
        // Guide times quantity, capped to int: guide 1500 and qty 3 give 4500, so "1/2" would set
        // 2250.
        long guideTotal = v.guide > 0 ? Math.min((long) Integer.MAX_VALUE, v.guide * Math.max(1, qty)) : 0;
        if (Widgets.button(ctx, new Rect(startRow.right() + 4, y, quick, 22), K_BTN | 42, "Guide",
                Widgets.ButtonStyle.SECONDARY, guideTotal > 0)) {
            startField.set(guideTotal);
        }
        ctx.tooltip(new Rect(startRow.right() + 4, y, quick, 22), K_BTN | 42,
            guideTotal > 0 ? "Guide price: " + AuctionData.fmt(guideTotal) : "No guide price");
        // Halving needs a total above 1 so the result is at least 1.
        if (Widgets.button(ctx, new Rect(startRow.right() + 8 + quick, y, quick, 22), K_BTN | 43, "1/2",
                Widgets.ButtonStyle.SECONDARY, guideTotal > 1)) {
            startField.set(guideTotal / 2);
        }
        y += compact ? 26 : 30;

        Text.draw(Text.small, "Runs for", c.x, y + 6, 10722696, -1);
        int durationCount = state.durations.length;
        // Keeps the index valid if the server sends fewer durations than before.
        if (durationIndex >= durationCount) durationIndex = Math.max(0, durationCount - 1);
        // Duration buttons split the row equally with 4 px gaps; with no durations no buttons
        // draw.
        int dW = durationCount == 0 ? 0 : (c.w - labelW - (durationCount - 1) * 4) / durationCount;
        for (int i = 0; i < durationCount; i++) {
            Rect dRow = new Rect(c.x + labelW + i * (dW + 4), y, dW, 22);
            boolean sel = i == durationIndex;
            boolean hot = ctx.hover(dRow);
            float h = ctx.anim(K_DUR | i, hot);
            if (sel) {
                Gfx.fillRoundRect(dRow.x, dRow.y, dRow.w, dRow.h, 4, 263429, 256);
                Gfx.gradientRoundRect(dRow.x + 1, dRow.y + 1, dRow.w - 2, dRow.h - 2, 3, 2853461,
                    Theme.EMERALD_DARK, 256);
                Gfx.roundRect(dRow.x + 1, dRow.y + 1, dRow.w - 2, dRow.h - 2, 3, Theme.EMERALD_LIGHT, 180);
            } else {
                Gfx.fillRoundRect(dRow.x, dRow.y, dRow.w, dRow.h, 4, 263429, 256);
                Gfx.fillRoundRect(dRow.x + 1, dRow.y + 1, dRow.w - 2, dRow.h - 2, 3,
                    Gfx.mix(592907, Theme.CARD_HOVER, h), 256);
                Gfx.roundRect(dRow.x + 1, dRow.y + 1, dRow.w - 2, dRow.h - 2, 3,
                    Gfx.mix(Theme.WELL_EDGE, 8216871, h), 256);
            }
            Text.center(Text.bold, state.durations[i] + "h", dRow.cx(), Text.centerY(Text.bold, dRow.y, dRow.h),
                sel ? 15400944 : 10722696, 0);
            // The selection is stored as an index into state.durations.
            if (ctx.clicked(dRow)) durationIndex = i;
        }
        y += compact ? 28 : 34;

        // The auction rules, as many as fit above the button.
        if (!compact) {
            Widgets.separator(c.x + 10, y, c.w - 20);
            y += 8;
        }
        String[] facts = {
            "No fee: you get the whole winning bid.",
            "Bids beat the last by " + pct(state.incrementBp) + "%; late bids add " + snipeText() + ".",
            "Cancel any time before the first bid.",
            "Coins / unsold item go to your collection box."};
        int factsShown = 0;
        for (String line : facts) {
            // Stops when another fact would crowd the 30 px button and its 4 px margin.
            if (y + 12 > c.bottom() - 30 - 4) break; // leave room for the button
            Icons.gem(c.x + 4, y + 6, 2.4f, factsShown == 0 ? Theme.EMERALD : 8216871, 256);
            Text.draw(Text.small, Text.fit(Text.small, line, c.w - 14), c.x + 12, y,
                factsShown == 0 ? Theme.EMERALD_LIGHT : 7236445, -1);
            y += 13;
            factsShown++;
        }

        // The live preview: the auction as buyers will see it, built from the
        // form's own inputs.
        if (!compact && c.bottom() - 30 - 10 - (y + 18) >= 74) {
            y += 10;
            Text.draw(Text.small, "BUYERS WILL SEE", c.x + 2, y, 7236445, -1);
            Text.right(Text.small, state.listings + " of " + state.listingCap + " auctions running",
                c.right() - 2, y, 7236445, -1);
            // A row built from the form's inputs, never sent; drawRow shows it exactly as the list
            // would.
            AuctionData.Row preview = new AuctionData.Row();
            preview.item = sellBase;
            preview.name = v.name;
            preview.quantity = Math.max(1, qty);
            preview.start = Math.max(0, start);
            preview.flags = 1;
            preview.seller = "you";
            preview.topBidder = "";
            preview.receivedAt = now;
            // The preview clock starts at the full chosen duration, e.g. 24 h gives 86,400 s.
            preview.secondsLeft = durationCount > 0 ? state.durations[durationIndex] * 3600L : 0;
            Rect pr = new Rect(c.x, y + 14, c.w, ROW_H);
            Gfx.glow(pr.x, pr.y, pr.w, pr.h, 4, Theme.EMERALD, (int) (25 + 25 * ctx.pulse()), 4);
            // Zero lift and selection draw it at rest.
            drawRow(ctx, pr, preview, false, 0, 0);
        }

        // The action button is enabled only for valid inputs.
        boolean full = state.listings >= state.listingCap;
        // Listing needs a quantity within what is owned, a start from the minimum up to int range,
        // a duration, a free slot, an open house and no request in flight.
        boolean canList = qty >= 1 && qty <= v.owned && start >= state.minStart
            && start <= Integer.MAX_VALUE && durationCount > 0 && !full && !state.closed()
            && !busy(now);
        Rect btn = lastListButton = new Rect(c.x, c.bottom() - 30, c.w, 30);
        // A full slot count takes priority in the label over the price and duration.
        String label = full ? "All " + state.listingCap + " auction slots in use"
            : start > 0 ? "Start auction: " + AuctionData.shortFmt(start) + ", "
                + (durationCount > 0 ? state.durations[durationIndex] + "h" : "")
            : "Start auction";
        // Enter lists only while the start or quantity field has focus and the listing is allowed.
        if (Widgets.button(ctx, btn, K_BTN | 44, label, Widgets.ButtonStyle.PRIMARY, canList)
            || (enter && canList && (startField.focused() || qtyField.focused()))) {
            int[] args = new int[4];
            int[] q = split(qty);
            int[] s = split(start);
            // Duration and slot share the first argument with the quantity's millions.
            args[0] = (durationIndex * 28 + sellSlot) * 10000 + q[0];
            args[1] = q[1];
            args[2] = s[0];
            args[3] = s[1];
            // The dialog repeats the quantity, item, duration and start so the user checks them
            // before the item leaves the inventory.
            ask("Start this auction?",
                "Auction " + AuctionData.fmt(qty) + " x " + v.name + " for "
                    + state.durations[durationIndex] + " hours, starting at "
                    + AuctionData.fmt(start) + " coins? The item leaves your inventory now.",
                "Start auction", false, "list", args, now);
        }
    }

    /**
     * Joins the durations in plain words: [12, 24, 48] gives "12h, 24h or 48h" and a single 12
     * gives "12h".
     */
    private String durationsText() {
        // The text shown when there is no state or no durations.
        if (state == null || state.durations.length == 0) return "12h, 24h or 48h";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < state.durations.length; i++) {
            // The last join uses " or ", the others ", ".
            if (i > 0) sb.append(i == state.durations.length - 1 ? " or " : ", ");
            sb.append(state.durations[i]).append('h');
        }
        return sb.toString();
    }

    // ========================================================== My auctions

    private void renderMine(UiContext ctx, Rect body, boolean compact) {
        // Compact mode shows one list at a time behind a two-way switch; otherwise both lists sit
        // side by side.
        if (compact) {
            // Selling and My bids share one well behind a two-way switch.
            Rect switchRow = body.top(22);
            String[] names = {"Selling (" + state.mine.size() + "/" + state.listingCap + ")",
                "My bids (" + state.bids.size() + ")"};
            // The switch splits its row in half, with a 2 px gap after the first half.
            int segW = switchRow.w / 2;
            for (int i = 0; i < 2; i++) {
                Rect seg = new Rect(switchRow.x + i * segW, switchRow.y, segW - (i == 0 ? 2 : 0), switchRow.h);
                // The active side is drawn as PRIMARY; keys are offset by 900 to keep them apart
                // from the row keys.
                if (Widgets.button(ctx, seg, K_MINE | (i + 900), names[i],
                        (i == 1) == mineShowsBids ? Widgets.ButtonStyle.PRIMARY : Widgets.ButtonStyle.SECONDARY, true)) {
                    mineShowsBids = i == 1;
                }
            }
            Rect listArea = body.below(22, 6);
            if (mineShowsBids) renderMineList(ctx, listArea, state.bids, bidsScroll, true, compact);
            else renderMineList(ctx, listArea, state.mine, mineScroll, false, compact);
            return;
        }
        // Two equal columns with a 10 px gap; the right one takes any odd pixel.
        int half = (body.w - 10) / 2;
        Rect leftCol = new Rect(body.x, body.y, half, body.h);
        Rect rightCol = new Rect(body.x + half + 10, body.y, body.w - half - 10, body.h);

        Text.draw(Text.bold, "Selling", leftCol.x + 2, leftCol.y, 15915406, 0);
        Text.right(Text.small, state.mine.size() + " / " + state.listingCap + " slots",
            leftCol.right() - 4, leftCol.y + 2, 7236445, -1);
        Text.draw(Text.bold, "My bids", rightCol.x + 2, rightCol.y, 15915406, 0);
        int winning = 0;
        // Counts bids where we lead.
        for (AuctionData.Row b : state.bids) winning += b.winning() ? 1 : 0;
        // Every bid that is not winning is counted as outbid.
        Text.right(Text.small, winning + " winning, " + (state.bids.size() - winning) + " outbid",
            rightCol.right() - 4, rightCol.y + 2, 7236445, -1);

        // Each list keeps its own scroll state.
        renderMineList(ctx, leftCol.below(18, 2), state.mine, mineScroll, false, compact);
        renderMineList(ctx, rightCol.below(18, 2), state.bids, bidsScroll, true, compact);
    }

    private void renderMineList(UiContext ctx, Rect area, List<AuctionData.Row> list,
                                ScrollArea scroll, boolean asBids, boolean compact) {
        // Shared by both lists; asBids changes the badges, status text and cancel button.
        Widgets.well(area);
        Rect in = area.inset(3);
        if (list.isEmpty()) {
            if (asBids) Widgets.emptyState(in, GAVEL_GLYPH, "No bids yet", "Find something in Browse and bid!");
            else Widgets.emptyState(in, GAVEL_GLYPH, "Nothing for sale", "Start an auction in the Sell tab.");
            return;
        }
        int lineH = ROW_H + ROW_GAP;
        // The same 47 px row pitch as browse, with 4 px of padding at the end.
        int contentH = list.size() * lineH - ROW_GAP + 4;
        int sy = scroll.begin(ctx, in, contentH);
        int rowW = in.w - ScrollArea.gutter();
        long now = ctx.now;
        for (int i = 0; i < list.size(); i++) {
            int ly = i * lineH;
            if (!scroll.visible(ly, ROW_H)) continue;
            AuctionData.Row r = list.get(i);
            Rect line = new Rect(in.x, in.y + ly - sy, rowW, ROW_H);
            // Hover and clicks only count while the mouse is inside the visible well.
            boolean inView = in.contains(ctx.mouseX, ctx.mouseY);
            boolean hot = inView && ctx.hover(line);
            // The 0x8000 bit separates bid rows from listing rows, so the same auction in both
            // lists fades on its own.
            float lift = ctx.anim(K_MINE | (asBids ? 0x8000 : 0) | (r.id & 0x7FFF), hot);
            Gfx.fillRoundRect(line.x, line.y, line.w, line.h, 4, 461064, 256);
            Gfx.gradientRoundRect(line.x + 1, line.y + 1, line.w - 2, line.h - 2, 3,
                Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, lift), Theme.CARD, 256);
            // The stripe shows winning, outbid, has bids or idle, in that order.
            int border = r.winning() ? Theme.EMERALD : r.outbid() ? 14828602
                : r.hasBids() ? 13148746 : 7236445;
            Gfx.fillRect(line.x + 1, line.y + 6, 2, line.h - 12, border, 220);

            itemSlot(new Rect(line.x + 5, line.y + 4, 36, 36), r.item, r.quantity, lift, Icons.Style.NORMAL);
            int tx = line.x + 49;
            // Listings without bids reserve 70 px on the right for the cancel button.
            int actW = !asBids && !r.hasBids() ? 70 : 8;
            int right = line.right() - actW;
            String price = AuctionData.shortFmt(r.price());
            Text.right(Text.bold, price, right, line.y + 6, r.hasBids() ? 15915406 : 10722696, 0);
            int priceW = Text.width(Text.bold, price) + 8;
            int stW = badgeW(r);
            String name = Text.fit(Text.regular, r.name, right - priceW - tx - (stW > 0 ? stW + 6 : 0));
            Text.draw(Text.regular, name, tx, line.y + 6, Gfx.mix(15525071, 0xFFFFFF, lift), 0);
            // Own rows in the Selling list show no badge, since every one would say YOURS.
            if (stW > 0 && (!r.mine() || asBids)) stateBadge(tx + Text.width(Text.regular, name) + 6, line.y + 6, r);

            long ms = r.msLeft(now);
            // Ending clocks here also schedule the batched end reload.
            noteEnded(r, now);
            int tc = timeColor(ms, ctx.pulse());
            Icons.clock(tx + 5, line.y + 30.5f, 4.5f, tc, 256);
            String time = AuctionData.left(ms);
            Text.draw(Text.small, time, tx + 13, line.y + 24, tc, 0);
            String status;
            // Bid rows say who leads; listings give the bid count and top bidder, or "no bids
            // yet".
            if (asBids) status = r.winning() ? "you're winning" : "outbid - " + r.topBidder + " leads";
            else status = r.hasBids() ? (r.bids + (r.bids == 1 ? " bid, top " : " bids, top ") + r.topBidder)
                : "no bids yet";
            // The status follows the clock text after a small gap.
            int stx = tx + 19 + Text.width(Text.small, time);
            Text.draw(Text.small, Text.fit(Text.small, status, right - stx), stx, line.y + 24, 7236445, -1);

            // Our listings without bids can be cancelled right from the list.
            if (!asBids && !r.hasBids()) {
                Rect cancel = new Rect(line.right() - 64, line.y + 10, 58, 22);
                // Button keys use the low 14 bits of the id with the 0x4000 bit set.
                if (Widgets.button(ctx, cancel, K_MINE | 0x4000 | (r.id & 0x3FFF), "Cancel",
                        Widgets.ButtonStyle.DANGER, !busy(now))) {
                    int[] id = split(r.id);
                    ask("Cancel this auction?", "Your " + r.name + " goes back to your collection box.",
                        "Cancel auction", true, "cancel", new int[]{id[0], id[1]}, now);
                }
            }
            // Clicking a line opens the auction in Browse, full-screen in compact mode.
            if (inView && ctx.clicked(line)) openInBrowse(r, compact);
        }
        // Must pair with the begin call above.
        scroll.end(ctx);
    }

    // ============================================================ Collection

    private void renderCollect(UiContext ctx, Rect body, boolean compact) {
        long now = ctx.now;
        // Header card with the chest, the explanation and the collect button.
        Rect head = body.top(compact ? 40 : 52);
        Gfx.fillRoundRect(head.x, head.y, head.w, head.h, 4, 464142, 200);
        Gfx.roundRect(head.x, head.y, head.w, head.h, 4, Theme.EMERALD_DARK, 160);
        goopPool(head, head.x + 26, head.cy(), compact ? 14 : 18, now, 11);
        CHEST_GLYPH.draw(head.x + 26, head.cy(), 13148746, 256);
        Text.draw(Text.bold, "Collection box", head.x + 52, head.y + (compact ? 5 : 9), 15915406, 0);
        Text.draw(Text.small, Text.fit(Text.small,
                "Won items, sale coins and outbid refunds wait here - even while you're offline.",
                head.w - 52 - 150),
            head.x + 52, head.y + (compact ? 22 : 28), 10722696, -1);
        // The button is centred vertically near the header's right edge.
        Rect boxBtn = new Rect(head.right() - 138, head.y + (head.h - 30) / 2, 130, 30);
        // Anything in the box enables collecting and the pulsing glow.
        boolean pending = !state.box.isEmpty();
        if (pending) Gfx.glow(boxBtn.x, boxBtn.y, boxBtn.w, boxBtn.h, 4, Theme.EMERALD,
            (int) (40 + 60 * ctx.pulse()), 4);
        String btnLabel = pending ? "Collect all" : "Nothing to collect";
        // Collecting skips the confirm dialog and is sent directly.
        if (Widgets.button(ctx, boxBtn, K_BTN | 60, btnLabel, Widgets.ButtonStyle.PRIMARY,
                pending && !busy(now))) {
            LansanorUi.sendCommand(16, "collect");
            // Locks the button for 3 s, or until the result reply clears busyUntil.
            busyUntil = now + 3000L;
        }

        Rect well = body.below(head.h, 8);
        Widgets.well(well);
        // An empty box shows only the empty-state card.
        if (!pending) {
            Widgets.emptyState(well.inset(4), CHEST_GLYPH, "Your collection box is empty",
                "Win an auction or sell something - it lands here.");
            return;
        }
        List<long[]> box = state.box;
        Rect in = well.inset(6);
        int gap = 6;
        // Compact mode uses two cards across; otherwise cards are a fixed 236 px.
        int cardW = compact ? (in.w - ScrollArea.gutter() - gap) / 2 : 236;
        int cardH = 44;
        // E.g. 500 px usable with 6 px gaps gives (500 + 6) / 242 = 2 columns, and never fewer
        // than 1.
        int cols = Math.max(1, (in.w - ScrollArea.gutter() + gap) / (cardW + gap));
        // Rows are rounded up: 5 entries in 2 columns give 3 rows.
        int rows = (box.size() + cols - 1) / cols;
        // The height includes a gap after every row.
        int contentH = rows * (cardH + gap);
        int sy = boxScroll.begin(ctx, in, contentH);
        for (int i = 0; i < box.size(); i++) {
            int row = i / cols;
            int col = i % cols;
            int ry = row * (cardH + gap);
            if (!boxScroll.visible(ry, cardH)) continue;
            // Each box entry is an {item, amount} pair.
            int item = (int) box.get(i)[0];
            long amount = box.get(i)[1];
            Rect card = new Rect(in.x + col * (cardW + gap), in.y + ry - sy, cardW, cardH);
            // All cards pulse together.
            float glow = 0.5f + 0.5f * ctx.pulse();
            Gfx.fillRoundRect(card.x, card.y, card.w, card.h, 4, 461064, 256);
            Gfx.gradientRoundRect(card.x + 1, card.y + 1, card.w - 2, card.h - 2, 3, 1585700, 857874, 256);
            Gfx.roundRect(card.x, card.y, card.w, card.h, 4, Theme.EMERALD, (int) (120 + 80 * glow));

            Rect slot = new Rect(card.x + 4, card.y + 4, 36, 36);
            Gfx.fillRoundRect(slot.x, slot.y, slot.w, slot.h, 4, 658700, 220);
            Gfx.roundRect(slot.x, slot.y, slot.w, slot.h, 4, Theme.WELL_EDGE, 256);
            // The stack sprite when one can be built; otherwise the plain item icon.
            Sprite spr = null;
            // Sprite building may throw for some items; any RuntimeException falls back to the
            // plain item icon.
            try {
                spr = ItemDefinition.getSprite(item, (int) Math.min(Integer.MAX_VALUE, amount), 0);
            } catch (RuntimeException ignored) {
            }
            if (spr != null) Icons.drawSprite(spr, slot.cx() - 16, slot.cy() - 16, Icons.Style.NORMAL, 256);
            else Icons.drawItemFit(item, slot.cx(), slot.cy(), 32, Icons.Style.NORMAL, 256);

            String itemName = null;
            // If the name lookup throws, the card reads "Item " followed by the number.
            try {
                itemName = ItemDefinition.lookup(item).name;
            } catch (RuntimeException ignored) {
            }
            // Item 995 is labelled "Coins" and its amount shown as a coin count.
            boolean coins = item == 995;
            int tx = slot.right() + 8;
            Text.draw(Text.regular, Text.fit(Text.regular,
                coins ? "Coins" : itemName != null ? itemName : "Item " + item, card.right() - tx - 6),
                tx, card.y + 7, 15525071, 0);
            // Coins read as "N coins"; items as "x N".
            String qty = coins ? AuctionData.fmt(amount) + " coins" : "x " + AuctionData.fmt(amount);
            Text.draw(Text.small, Text.fit(Text.small, qty, card.right() - tx - 6),
                tx, card.y + 25, coins ? 15915406 : Theme.EMERALD_LIGHT, 0);
        }
        boxScroll.end(ctx);
    }

    // ------------------------------------------------------- introspection

    public boolean hasState() {
        // False before the first state message and after onReset.
        return state != null;
    }

    /**
     * Sets the tab directly, without the focus changes a click on the tab makes.
     */
    public void showTab(int which) {
        tab = which;
    }

    /**
     * Only looks through loaded rows; an id not among them does nothing.
     */
    public void selectAuction(long id, boolean compact) {
        for (AuctionData.Row r : rows) {
            if (r.id == id) {
                select(r, compact);
                return;
            }
        }
    }

    /**
     * Picks an inventory slot as a click would, ignoring indexes out of range and unlistable
     * items.
     */
    public void pickSellSlot(int slot) {
        if (state == null || slot < 0 || slot >= state.inv.size()) return;
        AuctionData.Inv v = state.inv.get(slot);
        // Unlistable items are ignored silently, with no toast.
        if (!v.listable()) return;
        sellSlot = slot;
        sellBase = v.base;
        qtyField.max = Math.max(1, v.owned);
        qtyField.set(v.owned);
        // Unlike a click, this always reseeds the quantity and start, even for the same item.
        startField.set(v.guide);
        focus(startField);
    }

    /**
     * The bid button's rect from the last frame that drew it, or null if it has not been drawn.
     */
    public Rect bidButton() {
        return lastBidButton;
    }

    /**
     * The list button's rect from the last frame that drew the sell form, or null before that.
     */
    public Rect listButton() {
        return lastListButton;
    }

}
