/*
 * Draws the Trading Post screen each frame and turns clicks and keys into text commands for the
 * server, which does the trading. Server messages come in through onMessage: type 1 replaces the
 * market state, type 2 adds a result page, type 3 fills the item detail and type 4 reports how an
 * action ended. Each reply is checked against the current filter or selection, so replies that
 * arrive late are dropped. render runs the timers first (search debounce, page and item retries),
 * then draws the top bar and the browse, sell or offers tab, and the confirm dialog last. Buys,
 * bids, listings and cancels go through ask, which holds the command until the dialog is
 * confirmed; busyUntil then blocks repeats until a reply or a timeout.
 */
package com.bribevex.lansanor.ui.market;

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

import java.util.ArrayList;
import java.util.List;

/**
 * The Trading Post screen: browse and buy, sell from the inventory, and
 * manage your own offers and the collect box. The server does the trading;
 * this screen shows its state and sends commands.
 *
 * <p>Layout: a category rail on the left, a searchable list in the middle and
 * the item detail on the right. In the compact layout the detail is a
 * separate step shown over the list.</p>
 *
 * <p><b>Hook ranges:</b> {@code K_TAB} the top tabs, {@code K_CAT} the category
 * tabs, {@code K_ROW} result rows, {@code K_BTN} fixed buttons, {@code K_LIST}
 * the listing table, {@code K_MISC} fields and the sell grid, {@code K_OFFER}
 * offer cards, {@code K_SORT} the sort button.</p>
 */
public final class MarketScreen extends UiScreen {

    // ---- stable hook ids -------------------------------------------------

    private static final long K_TAB = 0xb0100000000L;
    /**
     * Hook ranges sit far apart so that an index can be ORed or added into the low bits: a tab
     * index, a category id, an item id, or a listing or offer id masked to 24 bits.
     */
    private static final long K_CAT = 0xb0200000000L;
    private static final long K_ROW = 0xb0300000000L;
    private static final long K_BTN = 0xb0400000000L;
    private static final long K_LIST = 0xb0500000000L;
    private static final long K_MISC = 0xb0600000000L;
    private static final long K_OFFER = 0xb0700000000L;
    private static final long K_SORT = 0xb0800000000L;

    /**
     * Result rows are placed at a 43 px pitch (40 + 3). The listing table in the buy area uses its
     * own 21 px rows with no gap.
     */
    private static final int ROW_H = 40;
    private static final int ROW_GAP = 3;
    private static final int LIST_ROW_H = 21;

    /**
     * The index into this array is the sort value sent with "browse" and stored in the page key.
     * Entry 0 is shown as "Best match" while a query is live.
     */
    private static final String[] SORT_NAMES = { "Newest", "Price: low", "Price: high", "Name" };
    /**
     * Indexed by category id in the compact rail, so every category id the server sends must stay
     * below the eight entries here.
     */
    private static final String[] SHORT_CATS = { "All", "Weapons", "Armour", "Ammo",
            "Food", "Resources", "Skilling", "Rare" };

    // ---- retained view state ----------------------------------------------

    private MarketData.State state;

    /** 0 browse, 1 sell, 2 my offers. */
    private int tab = 0;
    /**
     * Both values go out with every "browse" request and are part of the page key. Changing either
     * one goes through refilter.
     */
    private int category = 0;
    private int sort = 0;
    private final SearchField search = new SearchField(K_MISC + 1, 24);
    /** The query last sent; pages for another query are ignored. */
    private String sentQuery = "";
    /**
     * searchDirty with searchChangedAt makes the debounce: render sends the query once 320 ms pass
     * with no new key. A timestamp of 0 makes it fire on the next frame.
     */
    private long searchChangedAt;
    private boolean searchDirty;

    /** Result rows, oldest page first. */
    private final List<MarketData.Row> rows = new ArrayList<>();
    /**
     * Negative means no page has reported a total yet. The list then shows its loading text and no
     * count.
     */
    private int total = -1;
    /** Number of pages loaded; also the index of the next page to ask for. */
    private int loadedPages;
    /** Key of the page that is awaited. */
    private String pendingKey = "";
    /**
     * Only one page request is in flight at a time. render clears the flag after 5 s, so a lost
     * reply cannot stop further pages from loading.
     */
    private long pageSentAt;
    private boolean pagePending;
    private final ScrollArea listScroll = new ScrollArea(K_MISC + 2);

    /** Item whose detail is on screen, plus the row's numbers until it lands. */
    private int selectedItem = -1;
    /**
     * The row that was clicked, kept so its name shows before the detail arrives. It is null when
     * the item was picked from the sell tab.
     */
    private MarketData.Row selectedRow;
    private MarketData.Item detail;
    /**
     * The time of the last "item" request. render re-sends it every 2.5 s until a matching detail
     * lands.
     */
    private long itemSentAt;
    /** Compact layout: the detail is shown instead of the list. */
    private boolean detailView;
    /** 0 buy now, 1 place a buy offer. */
    private int buyMode;
    /** The seller picked in the listing table, by listing id. */
    private long selectedListingId = -1;
    /**
     * Each field gets a fixed hook id under K_MISC. buyQty.max is moved to the live buyable amount
     * on every buy box frame.
     */
    private final AmountField buyQty = new AmountField(K_MISC + 3);
    private final AmountField bidQty = new AmountField(K_MISC + 4);
    private final AmountField bidPrice = new AmountField(K_MISC + 5);
    private final ScrollArea listingScroll = new ScrollArea(K_MISC + 6);

    /** Inventory slot of the item being sold, and its base id (65535 for none). */
    private int sellSlot = -1;
    private int sellBase = 65535;
    /**
     * checkSellSlot and the grid click move sellQty.max to what the slot holds, so the quantity
     * cannot pass the stack size.
     */
    private final AmountField sellQty = new AmountField(K_MISC + 7);
    private final AmountField sellPrice = new AmountField(K_MISC + 8);
    /**
     * While true, renderList hands every click to the menu and turns input off for the rows and
     * the search field.
     */
    private boolean sortOpen;

    private final ScrollArea offerScroll = new ScrollArea(K_MISC + 10);
    private final ItemGrid boxGrid = new ItemGrid(K_MISC + 11);
    /**
     * Holds one pending command at a time, through pendingAction and pendingArgs.
     */
    private final ConfirmDialog confirm = new ConfirmDialog(K_MISC + 12);

    /** A pending server round trip: a double click must not send twice. */
    private long busyUntil;
    /** Rects laid out by the last render, read by the probes below. */
    private Rect lastFirstRow;
    /**
     * Each is overwritten whenever its button is drawn and keeps its old value on frames where
     * that button is not drawn.
     */
    private Rect lastBuyButton, lastSellButton, lastCollectButton;

    /** Enter was pressed since the last frame. */
    private boolean enterPressed;

    /**
     * The buy quantity starts unbounded. renderBuyBox narrows it each frame to the amount that can
     * actually be bought.
     */
    public MarketScreen() {
        super(11);
        buyQty.max = Integer.MAX_VALUE;
        bidQty.max = 999_999;
    }

    // ---- data in ------------------------------------------------------------

    @Override
    public void onMessage(int type, LansanorUiReader in) throws LansanorUiReader.MalformedException {
        // A full state snapshot. When it is flagged as open, the whole view resets and the screen
        // is shown.
        if (type == 1) {
            MarketData.State s = MarketData.readState(in);
            state = s;
            if (s.open()) {
                resetForOpen();
                LansanorUi.open(this);
            }
            // Runs on every snapshot, open or not, because the inventory may have shifted under
            // the chosen sell slot.
            checkSellSlot();
        } else if (type == 2) {
            // A result page. It is checked against the live query, category and sort rather than
            // against pendingKey, so a page asked for earlier under the same filter is still used.
            MarketData.Page pg = MarketData.readPage(in);
            String key = pageKey(pg.query, pg.category, pg.sort, pg.page);
            if (!pg.query.equals(sentQuery) || pg.category != category || pg.sort != sort) {
                return; // a filter change overtook this page
            }
            // Page 0 replaces the rows. A later page is added only when it is exactly the next one
            // expected. Example: with loadedPages at 2, page 2 is added and the count becomes 3,
            // while a repeated page 1 is dropped, so no row appears twice.
            if (pg.page == 0) {
                rows.clear();
                rows.addAll(pg.rows);
                loadedPages = 1;
            } else if (pg.page == loadedPages) {
                rows.addAll(pg.rows);
                loadedPages++;
            }
            // The total is taken from any matching page, even one whose rows were dropped, so the
            // count stays current.
            total = pg.total;
            // Only the reply to the awaited page frees the lock. Any other page leaves the 5 s
            // timeout to do it.
            if (key.equals(pendingKey)) {
                pagePending = false;
            }
        } else if (type == 3) {
            // A detail for anything but the selected item is ignored, so a fast change of
            // selection cannot show the wrong item.
            MarketData.Item d = MarketData.readItem(in);
            if (d.item != selectedItem) {
                return;
            }
            // Fresh means a different item from the detail already held. A refresh of the same
            // item keeps what the player typed.
            boolean fresh = detail == null || detail.item != d.item;
            detail = d;
            // Keep the player's seller pick across a refresh, or fall back to
            // the first listing someone else is offering.
            if (selectedListing(d) == null) {
                MarketData.Listing first = firstBuyable(d);
                selectedListingId = first == null ? -1 : first.id;
            }
            // Prefills the bid price only when the field is empty, using last sale, then guide,
            // then first listing.
            if (fresh && bidPrice.value() <= 0) {
                long p = suggestedPrice(d, 0);
                if (p > 0) {
                    bidPrice.set(p);
                }
            }
            // Pulls the buy quantity down when the refreshed stock is smaller. When nothing can be
            // bought (maxBuy 0), the value is left as it is.
            long maxBuy = maxBuyable(d);
            if (buyQty.value() > maxBuy && maxBuy > 0) {
                buyQty.set(maxBuy);
            }
        } else if (type == 4) {
            // Reads the action code, the success flag, a u16 that is not used, and a message of at
            // most 160 characters.
            int action = in.u8();
            boolean ok = in.u8() == 1;
            in.u16();
            String text = in.str(160);
            // Any result ends the busy window at once, without waiting for the 3–4 s timeout.
            busyUntil = 0;
            LansanorUi.toast(text, ok ? 1 : 3);
            if (ok) {
                // On success only the form behind that action is reset: action 3 clears the sell
                // fields, action 1 sets the buy quantity back to 1 and action 2 clears the bid
                // quantity.
                if (action == 3) {
                    sellQty.clear();
                    sellPrice.clear();
                } else if (action == 1) {
                    buyQty.set(1);
                } else if (action == 2) {
                    bidQty.clear();
                }
                reloadList(false); // quantities and slots changed behind the rows
            }
        }
    }

    /** The filter a page was computed for; a page that does not match is stale. */
    private static String pageKey(String q, int cat, int sort, int pg) {
        // Example: query "iron", category 2, sort 1, page 0 gives "iron|2|1|0".
        return q + "|" + cat + "|" + sort + "|" + pg;
    }

    /**
     * Returns the screen to the browse tab with no filter, no selection and an empty sell form.
     * Called each time the server reports the post as open.
     */
    private void resetForOpen() {
        tab = 0;
        category = 0;
        sort = 0;
        search.clear();
        sentQuery = "";
        searchDirty = false;
        rows.clear();
        total = -1;
        loadedPages = 0;
        // Marks page 0 of the blank filter as awaited without sending a request. If no page comes
        // within 5 s, render calls retryFirstPage.
        pendingKey = pageKey("", 0, 0, 0);
        pagePending = true;
        pageSentAt = System.currentTimeMillis();
        listScroll.reset();
        sortOpen = false;
        selectedItem = -1;
        selectedRow = null;
        detail = null;
        detailView = false;
        buyMode = 0;
        sellSlot = -1;
        sellBase = 65535;
        sellQty.clear();
        sellPrice.clear();
        confirm.cancel();
        busyUntil = 0;
        focusSearch();
    }

    @Override
    public void onReset() {
        // Drops the server state and the rows. Tab, search text and sell form stay, and the next
        // snapshot rebuilds the rest.
        state = null;
        rows.clear();
        total = -1;
        detail = null;
        selectedItem = -1;
    }

    @Override
    public void onClose() {
        // Closes any open dialog and the sort menu first, so neither is still open when the screen
        // returns. Then the server is told.
        confirm.cancel();
        sortOpen = false;
        LansanorUi.sendCommand(11, "close");
    }

    // ---- requests -------------------------------------------------------

    private void requestPage(int page, long now) {
        // The query is not part of "browse". It goes only with "find", from sendFind or
        // retryFirstPage.
        pendingKey = pageKey(sentQuery, category, sort, page);
        pagePending = true;
        pageSentAt = now;
        LansanorUi.sendCommand(11, "browse", category, sort, page);
    }

    /** A filter changed: fresh rows, fresh page, back to the top. */
    private void refilter(long now) {
        // Clearing the rows and setting loadedPages to 0 means only page 0 of the new filter will
        // be accepted. Late pages of the old filter fail the filter check in onMessage.
        rows.clear();
        total = -1;
        loadedPages = 0;
        listScroll.reset();
        requestPage(0, now);
    }

    /**
     * Unlike refilter, the rows stay on screen until page 0 replaces them, so the list does not
     * blank out after a trade.
     */
    private void reloadList(boolean scrollTop) {
        if (scrollTop) {
            listScroll.reset();
        }
        requestPage(0, System.currentTimeMillis());
    }

    /**
     * Sends the query again before asking for page 0, in case the "find" itself was lost.
     */
    private void retryFirstPage(long now) {
        if (sentQuery.isEmpty()) { LansanorUi.sendCommand(11, "find"); }
        else { LansanorUi.sendCommand(11, "find", MarketData.encodeQuery(sentQuery)); }
        requestPage(0, now);
    }

    private void sendFind(long now) {
        // cleanQuery runs before the comparison, so edits that clean to the same text send
        // nothing.
        String q = MarketData.cleanQuery(search.text());
        searchDirty = false;
        if (q.equals(sentQuery)) {
            return;
        }
        sentQuery = q;
        rows.clear();
        total = -1;
        loadedPages = 0;
        listScroll.reset();
        pendingKey = pageKey(q, category, sort, 0);
        pagePending = true;
        pageSentAt = now;
        // Only "find" goes out here, yet page 0 of the new query is marked as awaited and its
        // timeout has started.
        if (q.isEmpty()) { LansanorUi.sendCommand(11, "find"); }
        else { LansanorUi.sendCommand(11, "find", MarketData.encodeQuery(q)); }
    }

    /**
     * Resets the buy and bid forms only when the item changes. The request is sent and its timer
     * restarted every time, so a re-click also refreshes the detail.
     */
    private void selectItem(int item, MarketData.Row fromRow) {
        if (selectedItem != item) {
            detail = null;
            selectedListingId = -1;
            buyQty.set(1);
            bidQty.clear();
            bidPrice.clear();
            listingScroll.reset();
            // A row flagged none() has nobody selling, so the form opens on the buy offer mode.
            buyMode = fromRow != null && fromRow.none() ? 1 : 0;
        }
        selectedItem = item;
        selectedRow = fromRow;
        itemSentAt = System.currentTimeMillis();
        LansanorUi.sendCommand(11, "item", item);
    }

    /**
     * While true, trade and collect buttons are disabled and their labels read "Working...".
     */
    private boolean busy(long now) {
        return now < busyUntil;
    }

    /**
     * The command and arguments waiting for the confirm dialog. A cancel or a confirm clears the
     * command, so nothing is sent twice.
     */
    private String pendingAction;
    private int[] pendingArgs;

    private void ask(String heading, String body, String action, boolean danger,
                     String command, int[] args, long now) {
        // A newer ask overwrites any pending command before the dialog is shown.
        pendingAction = command;
        pendingArgs = args;
        confirm.show(heading, body, action, danger, 0, now);
    }

    private void runPending(long now) {
        if (pendingAction == null) {
            return;
        }
        LansanorUi.sendCommand(11, pendingAction, pendingArgs);
        // Blocks new trades for 4 s, or until the type 4 reply clears busyUntil.
        busyUntil = now + 4000L;
        pendingAction = null;
    }

    /**
     * Exactly one input owns the keys: the search field here, or one amount field in focus.
     */
    private void focusSearch() {
        search.setFocused(true);
        buyQty.setFocused(false);
        bidQty.setFocused(false);
        bidPrice.setFocused(false);
        sellQty.setFocused(false);
        sellPrice.setFocused(false);
    }

    /**
     * Passing null leaves no field focused, search included.
     */
    private void focus(AmountField f) {
        search.setFocused(false);
        buyQty.setFocused(f == buyQty);
        bidQty.setFocused(f == bidQty);
        bidPrice.setFocused(f == bidPrice);
        sellQty.setFocused(f == sellQty);
        sellPrice.setFocused(f == sellPrice);
    }

    // ---- input ----------------------------------------------------------

    @Override
    public boolean onKey(int c) {
        long now = System.currentTimeMillis();
        // With the dialog open, Enter confirms and every other key is swallowed, so nothing typed
        // reaches the forms behind it.
        if (confirm.isOpen()) {
            if (c == '\n' || c == '\r') {
                confirm.confirmByKey();
            }
            return true; // the dialog holds every key
        }
        // Enter is only latched here. The next render passes it to the form whose field has focus.
        if (c == '\n' || c == '\r') {
            enterPressed = true;
            return true;
        }
        // Tab is swallowed with no focus change.
        if (c == '\t') {
            return true;
        }
        // The amount fields take the key first, then the search field if focused.
        if (buyQty.key(c) || bidQty.key(c) || bidPrice.key(c)
                || sellQty.key(c) || sellPrice.key(c)) {
            return true;
        }
        // A key taken by the search field starts the debounce, and the view goes back to the
        // browse list so the results can be seen.
        if (search.focused() && search.key(c)) {
            searchDirty = true;
            searchChangedAt = now;
            // Typing a search goes back to the browse list.
            if (tab != 0) {
                tab = 0;
            }
            detailView = false;
        }
        // Every key is reported as handled while this screen is up.
        return true;
    }

    @Override
    public boolean onEscape() {
        // Escape closes one layer at a time, innermost first: dialog, sort menu, then the compact
        // detail view.
        if (confirm.isOpen()) {
            confirm.cancel();
            return true;
        }
        if (sortOpen) {
            sortOpen = false;
            return true;
        }
        if (detailView) {
            detailView = false; // back to the list, not out of the screen
            focusSearch();
            return true;
        }
        // Nothing was open, so escape is not consumed here.
        return false;
    }

    @Override
    public int preferredWidth() {
        return 800;
    }

    @Override
    public int preferredHeight() {
        return 520;
    }

    // ---- the frame ------------------------------------------------------

    /** The compact threshold: below it panes step apart instead of crowding. */
    private static boolean compact(Rect panel) {
        // Example: a 680 x 520 panel is compact because of its width; 800 x 390 is compact because
        // of its height; the preferred 800 x 520 is not.
        return panel.w < 690 || panel.h < 400;
    }

    @Override
    public void render(UiContext ctx, Rect panel) {
        long now = ctx.now;
        // Debounced search: type freely, search once it goes quiet.
        if (searchDirty && now - searchChangedAt > 320) {
            // Example: typing stops at t = 1000 ms, and the first frame after 1320 ms sends the
            // query.
            sendFind(now);
        }
        // A page that has not come after 5 s frees the lock. Only a list that never loaded is
        // asked for again; a missing later page is asked for by renderRows once the lock is free.
        if (pagePending && now - pageSentAt > 5000) {
            // The page never came. Free the lock; if nothing has ever loaded,
            // ask again.
            pagePending = false;
            if (loadedPages == 0) {
                retryFirstPage(now);
            }
        }
        // A selected row whose detail never arrived: ask again, slowly.
        if (selectedItem > 0 && (detail == null || detail.item != selectedItem)
                && now - itemSentAt > 2500) {
            // Resets the timer before sending, so a detail that never comes is asked for once
            // every 2.5 s and not on every frame.
            itemSentAt = now;
            LansanorUi.sendCommand(11, "item", selectedItem);
        }

        boolean compact = compact(panel);
        // The subtitle waits for the first state snapshot.
        String sub = state == null
                ? "Loading..."
                : MarketData.fmt(state.forSaleItems) + " items for sale";
        Widgets.Frame f = Widgets.frame(ctx, panel, "Lansanor's Trading Post", sub);
        // Returns at once, so nothing is drawn after the close.
        if (f.closeClicked) {
            LansanorUi.close();
            return;
        }
        // Enter is read and cleared in the same frame, so one press can fire at most one form.
        boolean enter = enterPressed;
        enterPressed = false;

        // While the confirm dialog is up the panels behind it take no input.
        ctx.inputEnabled = !confirm.isOpen();

        // body is the frame content inset 8 px at the sides and 6 px top and bottom. The top bar
        // takes 26 px and the work area starts 6 px below it.
        int pad = 8;
        Rect body = f.content.inset(pad, 6);

        Rect top = body.top(26);
        renderTopBar(ctx, top, compact);

        Rect work = body.below(26, 6);
        // A non-empty notice puts an 18 px banner on top and pushes the tab content 22 px down.
        if (state != null && !state.notice.isEmpty()) {
            Rect ban = work.top(18);
            Gfx.fillRoundRect(ban.x, ban.y, ban.w, ban.h, 3,
                    Gfx.blend(0xe2443a, 0, 170), 230);
            Gfx.roundRect(ban.x, ban.y, ban.w, ban.h, 3, 0xe2443a, 200);
            Text.center(Text.small, Text.fit(Text.small, state.notice,
                            ban.w - 12), ban.cx(),
                    Text.centerY(Text.small, ban.y, ban.h), 0xffd2c8, 0);
            work = work.below(18, 4);
        }

        // Only one of the three tabs is drawn per frame. Their hidden state stays in fields
        // between frames.
        if (state == null) {
            Widgets.emptyState(work, COIN_GLYPH, "Opening the Trading Post...",
                    "One moment.");
        } else if (tab == 0) {
            renderBrowse(ctx, work, compact, enter);
        } else if (tab == 1) {
            renderSell(ctx, work, compact, enter);
        } else {
            renderOffers(ctx, work, compact);
        }

        // Input is turned back on before the dialog is drawn, so the dialog itself can take
        // clicks.
        ctx.inputEnabled = true;
        // CONFIRMED sends the held command, and CANCELLED drops it.
        ConfirmDialog.Result r = confirm.render(ctx, panel);
        if (r == ConfirmDialog.Result.CONFIRMED) {
            runPending(now);
        } else if (r == ConfirmDialog.Result.CANCELLED) {
            pendingAction = null;
        }
    }

    // ---- top bar -----------------------------------------------------------

    private void renderTopBar(UiContext ctx, Rect top, boolean compact) {
        // The three tabs sit in one segmented bar: 330 px wide normally, 258 px compact.
        int tabW = compact ? 86 : 110;
        int n = 3;
        Rect seg = new Rect(top.x, top.y, tabW * n, top.h);
        Gfx.fillRoundRect(seg.x, seg.y, seg.w, seg.h, 5, 0x040505, 256);
        Gfx.fillRoundRect(seg.x + 1, seg.y + 1, seg.w - 2, seg.h - 2, 4, 0x090c0b, 240);
        String[] labels = { "Browse", "Sell", compact ? "Offers" : "My offers" };
        for (int i = 0; i < n; i++) {
            // Each tab is inset 2 px, and the last one loses 4 px so the bar keeps its right
            // border.
            Rect t = new Rect(seg.x + 2 + i * tabW, seg.y + 2, tabW - (i == n - 1 ? 4 : 2), seg.h - 4);
            boolean active = tab == i;
            boolean over = ctx.hover(t);
            float hoverFade = ctx.anim(K_TAB | i, over);
            // XOR with 0x77 gives the selection fade its own key, separate from the hover key of
            // the same tab.
            float on = ctx.anim((K_TAB | i) ^ 0x77L, active, 160);
            if (on > 0) {
                Gfx.gradientRoundRect(t.x, t.y, t.w, t.h, 4,
                        Gfx.mix(Theme.CARD_TOP, 0xe0bf68, on * 0.85f),
                        Gfx.mix(Theme.CARD, 0x9b7a2c, on * 0.85f), 256);
                Gfx.hline(t.x + 3, t.y, t.w - 6, 0xffffff, (int) (80 * on));
            } else if (hoverFade > 0) {
                Gfx.fillRoundRect(t.x, t.y, t.w, t.h, 4, Theme.CARD_HOVER, (int) (200 * hoverFade));
            }
            int labelColor = active ? 0x221a08 : Gfx.mix(0xa39d88, 0xf2d98e, hoverFade);
            // The offers tab shows the slots in use, green when one is complete.
            String name = labels[i];
            // Only the offers tab shows a count badge, and only when at least one slot is in use.
            int pill = i == 2 && state != null ? state.slotsUsed : 0;
            int tw = Text.width(Text.bold, name) + (pill > 0 ? 18 : 0);
            int lx = t.cx() - tw / 2;
            Text.draw(Text.bold, name, lx, Text.centerY(Text.bold, t.y, t.h),
                    labelColor, active ? -1 : 0);
            if (pill > 0) {
                float px = lx + Text.width(Text.bold, name) + 10;
                float py = t.cy() + 0.5f;
                boolean done = false;
                // A single complete offer is enough to turn the badge green.
                for (MarketData.Offer o : state.offers) {
                    if (o.complete()) {
                        done = true;
                        break;
                    }
                }
                int fill = done ? Theme.EMERALD : (active ? 0x3e3013 : 0x7d6127);
                Gfx.fillCircle(px, py, 7, fill, 256);
                Text.center(Text.small, String.valueOf(pill), (int) px + 1,
                        Text.centerY(Text.small, t.y, t.h),
                        done ? 0x08200f : (active ? 0xf2d98e : 0x221a08), -1);
            }
            // Switching tabs also closes the sort menu, so it does not reopen over another tab.
            if (ctx.clicked(t) && tab != i) {
                tab = i;
                sortOpen = false;
                if (i == 0) {
                    focusSearch();
                    // An item picked on the sell tab has no row here; leave
                    // the detail view.
                    if (sellBase != 65535 && selectedItem == sellBase
                            && selectedRow == null) {
                        detailView = false;
                    }
                } else if (i == 1) {
                    // On the sell tab, focus goes to the price if a slot is already chosen;
                    // otherwise no field has focus.
                    focus(sellSlot >= 0 ? sellPrice : null);
                    if (sellBase != 65535) {
                        // Asks for the chosen item's detail again, because browsing may have
                        // selected another item meanwhile.
                        selectItem(sellBase, null);
                    }
                } else {
                    focus(null);
                }
            }
        }

        // Right side: the collect button and the coin count.
        int x = top.right();
        // Without state there is neither a collect button nor a coin count.
        if (state == null) {
            return;
        }
        // The top bar button appears only while the box holds something. It blocks collect buttons
        // for 3 s, or until a reply clears busyUntil.
        if (!state.box.isEmpty()) {
            String c = compact ? "Collect" : "Collect (" + state.box.size() + ")";
            int cw = Text.width(Text.bold, c) + 22;
            Rect cb = new Rect(x - cw, top.y + 1, cw, top.h - 2);
            float pulse = ctx.pulse();
            Gfx.glow(cb.x, cb.y, cb.w, cb.h, 4, Theme.EMERALD,
                    (int) (40 + pulse * 60), 4);
            lastCollectButton = cb;
            if (Widgets.button(ctx, cb, K_BTN + 1, c, Widgets.ButtonStyle.PRIMARY,
                    !busy(ctx.now))) {
                LansanorUi.sendCommand(11, "collect");
                busyUntil = ctx.now + 3000L;
            }
            ctx.tooltip(cb, K_BTN + 1, "Take your sales, purchases and refunds");
            x = cb.x - 8;
        }
        // The chip's right edge is the top bar's edge, or 8 px left of the collect button when
        // that is shown.
        String coins = MarketData.fmt(state.coins);
        int cw = Text.width(Text.bold, coins) + 30;
        Rect chip = new Rect(x - cw, top.y + 3, cw, top.h - 6);
        Gfx.fillRoundRect(chip.x, chip.y, chip.w, chip.h, 9, 0x000000, 120);
        Gfx.roundRect(chip.x, chip.y, chip.w, chip.h, 9, 0x3e3013, 256);
        coin(chip.x + 11, chip.cy(), 5.5f);
        Text.draw(Text.bold, coins, chip.x + 21, Text.centerY(Text.bold, chip.y, chip.h),
                0xf2d98e, 0);
        ctx.tooltip(chip, K_BTN + 2, "Coins in your inventory");
    }

    /** A small gold coin. */
    private static void coin(float cx, float cy, float r) {
        // Draws a darker disc offset 0.6 px down as a shadow, then the face, a highlight disc up
        // and to the left, and a rim ring.
        Gfx.fillCircle(cx, cy + 0.6f, r, 0x3a2a08, 256);
        Gfx.fillCircle(cx, cy, r, 0xd9aa3a, 256);
        Gfx.fillCircle(cx - r * 0.25f, cy - r * 0.25f, r * 0.55f, 0xf5d67a, 200);
        Gfx.ring(cx, cy, r, 1, 0x7a5a14, 220);
    }

    // ---- browse tab -------------------------------------------------------

    private void renderBrowse(UiContext ctx, Rect body, boolean compact, boolean enter) {
        // In the compact layout an open detail takes the whole tab. A selectedItem of 0 or less
        // falls back to the list.
        if (compact && detailView && selectedItem > 0) {
            renderDetailCompact(ctx, body, enter);
            return;
        }
        int catW = compact ? 104 : 154;
        Rect cats = body.left(catW);
        renderCategories(ctx, cats, compact);
        Gfx.vline(cats.right() + 3, body.y + 4, body.h - 8, 0x040505, 160);
        Gfx.vline(cats.right() + 4, body.y + 4, body.h - 8, 0x3e3013, 120);

        // The detail pane takes 37 % of the width, held between 240 and 300 px. Example: an 800 px
        // body gives 296, a 600 px body gives 240.
        int detailW = compact ? 0 : Math.max(240, Math.min(300, body.w * 37 / 100));
        // The list fills what is left between the rail and the detail, with a 9 px gap after the
        // rail and 8 px before the detail.
        Rect list = new Rect(cats.right() + 9, body.y, body.right() - (cats.right() + 9)
                - (compact ? 0 : detailW + 8), body.h);
        renderList(ctx, list, compact);
        if (!compact) {
            Rect detailR = new Rect(body.right() - detailW, body.y, detailW, body.h);
            renderDetail(ctx, detailR, enter);
        }
    }

    private void renderCategories(UiContext ctx, Rect r, boolean compact) {
        int y = r.y;
        Text.draw(Text.small, "CATEGORIES", r.x + 6, y, 0x6e6b5d, -1);
        y += 13;
        int rowH = compact ? 24 : 26;
        // A search counts as active only once it has been sent, not while it is still being typed.
        boolean filtered = !sentQuery.isEmpty();
        for (MarketData.Category c : state.categories) {
            // Categories that do not fit are cut off, not scrolled.
            if (y + rowH > r.bottom()) {
                break;
            }
            // The full name is used only when it leaves 60 px for the count in the wide layout.
            // Otherwise the short name from SHORT_CATS is used.
            String name = !compact && Text.width(Text.regular, c.name) <= r.w - 60 ? c.name : SHORT_CATS[c.id];
            Rect cr = new Rect(r.x, y, r.w, rowH);
            boolean sel = category == c.id;
            // Clicking the category already chosen does nothing, so it does not reload the list.
            if (Widgets.tab(ctx, cr, K_CAT | c.id, c.icon, null, name,
                    compact ? null : MarketData.shortFmt(c.count), sel) && !sel) {
                category = c.id;
                refilter(ctx.now);
            }
            y += rowH + 1;
        }
        // While searching, name the category the search runs in.
        if (filtered && y + 30 < r.bottom()) {
            // This two-line note needs more than 30 px under the last category.
            y += 6;
            Text.draw(Text.small, Text.fit(Text.small, "Searching in", r.w - 8), r.x + 6, y,
                    0x6e6b5d, -1);
            Text.draw(Text.small, Text.fit(Text.small,
                            state.category(category) == null ? "" : state.category(category).name,
                            r.w - 8), r.x + 6, y + 12, 0xa39d88, -1);
        }

        // The stock and tax footer sits 52 px above the rail bottom. It needs more than 70 px of
        // free space so it does not cover the categories.
        if (!compact && r.bottom() - y > 70) {
            // The server's own stock and the sales tax.
            int by = r.bottom() - 52;
            Widgets.separator(r.x + 6, by, r.w - 12);
            by += 8;
            Icons.gem(r.x + 11, by + 6, 3.2f, Theme.EMERALD, 256);
            Text.draw(Text.small, Text.fit(Text.small, "Lansanor Market stock", r.w - 24), r.x + 20, by,
                    Theme.EMERALD_LIGHT, -1);
            Text.draw(Text.small, Text.fit(Text.small,
                            MarketData.shortFmt(state.forSaleUnits) + " units listed", r.w - 12),
                    r.x + 6, by + 14, 0x6e6b5d, -1);
            Text.draw(Text.small, Text.fit(Text.small,
                            "Tax " + taxText() + "% on sales", r.w - 12), r.x + 6, by + 28,
                    0x6e6b5d, -1);
        }
    }

    private String taxText() {
        // Basis points shown as a percent: 200 gives "2", 250 gives "2.5". Without state, 200 is
        // assumed.
        int bp = state == null ? 200 : state.taxBp;
        return bp % 100 == 0 ? String.valueOf(bp / 100) : String.valueOf(bp / 100.0);
    }

    private void renderList(UiContext ctx, Rect list, boolean compact) {
        // Search field + sort
        int sortW = compact ? 84 : 104;
        // The search field takes the row's width minus the sort button and a 6 px gap.
        Rect field = new Rect(list.x, list.y, list.w - sortW - 6, 24);
        Rect sortBtn = new Rect(field.right() + 6, list.y, sortW, 24);

        // The open sort menu takes the clicks before anything under it; it is
        // drawn after the rows.
        int optH = 22;
        // The menu is right-aligned under the sort button and at least 112 px wide; 4 options x 22
        // px + 6 px makes it 94 px tall.
        Rect menu = new Rect(sortBtn.right() - Math.max(sortW, 112), sortBtn.bottom() + 2,
                Math.max(sortW, 112), optH * SORT_NAMES.length + 6);
        boolean prevInput = ctx.inputEnabled;
        // Menu clicks are handled before any widget drawn later in the frame, which is why the
        // menu is drawn only after the rows.
        if (sortOpen && prevInput) {
            for (int i = 0; i < SORT_NAMES.length; i++) {
                Rect item = new Rect(menu.x + 3, menu.y + 3 + i * optH, menu.w - 6, optH);
                if (ctx.clicked(item)) {
                    sortOpen = false;
                    if (sort != i) {
                        sort = i;
                        refilter(ctx.now);
                    }
                }
            }
            // A click on the sort button closes the menu, and so does a click anywhere else on the
            // panel. takeClick consumes it, so the button does not toggle the menu straight back
            // open.
            if (sortOpen && ctx.takeClick(sortBtn) != null) {
                sortOpen = false;
            } else if (sortOpen && ctx.takeClick(ctx.panel) != null) {
                sortOpen = false;
            }
            // With the menu open, the search field, sort button and rows take no input for the
            // rest of this list.
            ctx.inputEnabled = false; // input belongs to the open menu
        }

        boolean wasFocused = search.focused();
        // A true return from the field's render runs the search on the next frame, skipping the
        // debounce.
        if (search.render(ctx, field, compact ? "Search..." : "Search items for sale...")) {
            searchDirty = true;
            searchChangedAt = 0; // search at once
        }
        // Clicking into the search field takes focus from the amount fields.
        if (search.focused() && !wasFocused) {
            focusSearch();
        }
        // With a query live, the first sort option reads "Best match".
        String sortName = sort == 0 && !sentQuery.isEmpty() ? "Best match" : SORT_NAMES[sort];
        if (Widgets.button(ctx, sortBtn, K_SORT + 99, "", Widgets.ButtonStyle.SECONDARY, true)) {
            sortOpen = !sortOpen;
        }
        Text.draw(Text.regular, Text.fit(Text.regular, sortName, sortBtn.w - 26),
                sortBtn.x + 8, Text.centerY(Text.regular, sortBtn.y, sortBtn.h),
                0xf2d98e, 0);
        Icons.chevron(sortBtn.right() - 11, sortBtn.cy() + 0.5f, 3.5f, sortOpen ? 3 : 1,
                0xc8a24a, 256);
        ctx.tooltip(sortBtn, K_SORT + 98, "Change the order");

        // Result count + column heading, then the well of rows.
        int hy = field.bottom() + 6;
        // Examples: total 1 with query "rune" gives 1 result for "rune"; category "Food" with 120
        // items gives Food  -  120 items.
        String count = total < 0
                ? "Loading..."
                : (!sentQuery.isEmpty()
                ? MarketData.fmt(total) + (total == 1 ? " result" : " results")
                  + " for \"" + sentQuery + "\""
                : (state.category(category) == null ? "Items"
                        : state.category(category).name) + "  -  "
                  + MarketData.fmt(total) + (total == 1 ? " item" : " items"));
        Text.draw(Text.small, Text.fit(Text.small, count, list.w - 90), list.x + 2, hy,
                0xa39d88, 0);
        Text.right(Text.small, "price each", list.right() - 14, hy, 0x6e6b5d, -1);

        // The well starts 15 px under the count line and runs to the bottom of the list area.
        Rect well = new Rect(list.x, hy + 15, list.w, list.bottom() - (hy + 15));
        Widgets.well(well);
        Rect inner = well.inset(3);
        // Cleared each frame; renderRows sets it again only when row 0 is visible.
        lastFirstRow = null;

        // A negative total with no rows means the first page is still on its way, which is
        // different from an empty result.
        if (total < 0 && rows.isEmpty()) {
            Widgets.emptyState(inner, COIN_GLYPH, "Loading the market...", null);
        } else if (rows.isEmpty()) {
            if (!sentQuery.isEmpty()) {
                Widgets.emptyState(inner, SEARCH_GLYPH, "Nothing matches",
                        "Try a shorter word, or another category.");
            } else {
                Widgets.emptyState(inner, BAG_GLYPH, "Nothing for sale here yet",
                        "Be the first: list something in the Sell tab.");
            }
        } else {
            // Room for a "loading more" line while pages remain.
            boolean more = rows.size() < total;
            // Height of the scroll content. Example: 20 rows with more to load gives 20 x 43 − 3 +
            // 28 = 885 px; the 28 px holds the "Loading more" line.
            int body = rows.size() * (ROW_H + ROW_GAP) - ROW_GAP + (more ? 28 : 4);
            renderRows(ctx, inner, body, more, compact);
        }
        // Input comes back before the menu is drawn so the menu's hover highlight works.
        ctx.inputEnabled = prevInput;
        if (sortOpen) {
            renderSortMenu(ctx, menu, optH);
        }
    }

    private void renderSortMenu(UiContext ctx, Rect menu, int optH) {
        // Drawing only: clicks on the menu were handled in renderList, before the rows.
        Gfx.fillRoundRect(menu.x + 1, menu.y + 3, menu.w, menu.h, 4, 0x000000, 110);
        Gfx.fillRoundRect(menu.x, menu.y, menu.w, menu.h, 4, 0x040505, 256);
        Gfx.gradientRoundRect(menu.x + 1, menu.y + 1, menu.w - 2, menu.h - 2, 3,
                0x1d2622, 0x0f1311, 250);
        Gfx.roundRect(menu.x + 1, menu.y + 1, menu.w - 2, menu.h - 2, 3, 0x7d6127, 256);
        for (int i = 0; i < SORT_NAMES.length; i++) {
            Rect item = new Rect(menu.x + 3, menu.y + 3 + i * optH, menu.w - 6, optH);
            // The highlight follows the mouse only while input is enabled, so nothing lights up
            // under the confirm dialog.
            boolean over = item.contains(ctx.mouseX, ctx.mouseY) && ctx.inputEnabled;
            if (over) {
                Gfx.fillRoundRect(item.x, item.y, item.w, item.h, 3, Theme.CARD_HOVER, 230);
            }
            String name = i == 0 && !sentQuery.isEmpty() ? "Best match" : SORT_NAMES[i];
            if (sort == i) {
                Icons.gem(item.x + 9, item.cy() + 0.5f, 3, Theme.EMERALD, 256);
            }
            Text.draw(Text.regular, name, item.x + 18, Text.centerY(Text.regular, item.y, item.h),
                    sort == i ? 0xf2d98e : 0xece4cf, 0);
        }
    }

    private void renderRows(UiContext ctx, Rect view, int content, boolean more, boolean compact) {
        // begin returns the scroll offset in content pixels. Row positions are computed in content
        // space and shifted by it.
        int top = listScroll.begin(ctx, view, content);
        // The scrollbar gutter is always reserved here, even when everything fits.
        int w = view.w - ScrollArea.gutter();
        for (int i = 0; i < rows.size(); i++) {
            int ry = i * (ROW_H + ROW_GAP);
            // Rows outside the viewport are neither drawn nor hit-tested.
            if (!listScroll.visible(ry, ROW_H)) {
                continue;
            }
            Rect row = new Rect(view.x, view.y + ry - top, w, ROW_H);
            if (i == 0) {
                lastFirstRow = row;
            }
            renderRow(ctx, row, view, rows.get(i), compact);
        }
        if (more) {
            // The "Loading more" line sits 6 px under the last row; its dots cycle every 300 ms.
            int qy = view.y + rows.size() * (ROW_H + ROW_GAP) - top + 6;
            int dots = (int) ((ctx.now / 300) % 4);
            Text.center(Text.small, "Loading more" + "...".substring(0, dots), view.x + w / 2, qy,
                    0x6e6b5d, -1);
            // Near the bottom with nothing in flight: ask for the next page.
            if (!pagePending && top + view.h >= content - (ROW_H + ROW_GAP) * 3) {
                // Fires when the viewport comes within three rows (129 px) of the content's end.
                // Example: content 885 px asks for the next page once top + view height reaches
                // 756.
                requestPage(loadedPages, ctx.now);
            }
        }
        listScroll.end(ctx);
    }

    private void renderRow(UiContext ctx, Rect rr, Rect view, MarketData.Row row, boolean compact) {
        // Hover and clicks count only while the mouse is inside the scroll viewport, so rows
        // scrolled past the clip edge cannot be clicked.
        boolean inView = view.contains(ctx.mouseX, ctx.mouseY);
        boolean over = inView && ctx.hover(rr);
        // The highlight needs the item to match and either a clicked row or a loaded detail. Until
        // then, an item picked from the sell tab does not mark a row.
        boolean sel = row.item == selectedItem && (selectedRow != null || detail != null);
        float k = ctx.anim(K_ROW | row.item, over);
        // A separate animation key for the selection fade, a bit above the 16-bit item id apart
        // from every row's hover key.
        float s = ctx.anim(K_ROW | 0x8000_0000L | row.item, sel, 160);
        int fill = Gfx.mix(Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, k), Theme.CARD_SELECTED, s);
        int fillBot = Gfx.mix(Gfx.mix(Theme.CARD, Gfx.shade(Theme.CARD_HOVER, -6), k),
                Gfx.shade(Theme.CARD_SELECTED, -10), s);
        // Rows with nobody selling are dimmed toward the background and get a locked icon.
        if (row.none()) {
            fill = Gfx.blend(fill, Theme.BG_BOTTOM, 90);
            fillBot = Gfx.blend(fillBot, Theme.BG_BOTTOM, 90);
        }
        Gfx.fillRoundRect(rr.x, rr.y, rr.w, rr.h, 4, 0x070908, 256);
        Gfx.gradientRoundRect(rr.x + 1, rr.y + 1, rr.w - 2, rr.h - 2, 3, fill, fillBot, 256);
        Gfx.hline(rr.x + 3, rr.y + 1, rr.w - 6, 0xffffff, (int) (12 + 10 * k));
        if (s > 0) {
            Gfx.roundRect(rr.x, rr.y, rr.w, rr.h, 4, Theme.EMERALD, (int) (s * 220));
            Gfx.fillRect(rr.x + 1, rr.y + 6, 2, rr.h - 12, Theme.EMERALD_LIGHT, (int) (256 * s));
        } else if (k > 0) {
            Gfx.roundRect(rr.x, rr.y, rr.w, rr.h, 4, 0x7d6127, (int) (200 * k));
        }

        // Icon, then price, then a two-line label.
        Rect iconBox = new Rect(rr.x + 4, rr.y + 3, 34, 34);
        Gfx.fillRoundRect(iconBox.x, iconBox.y, iconBox.w, iconBox.h, 4, 0x0a0d0c, 220);
        Gfx.roundRect(iconBox.x, iconBox.y, iconBox.w, iconBox.h, 4,
                Gfx.mix(Theme.WELL_EDGE, 0x7d6127, k), 256);
        Icons.drawItemFit(row.item, iconBox.cx(), iconBox.cy(), 32,
                row.none() ? Icons.Style.LOCKED : Icons.Style.NORMAL, 256);

        int left = iconBox.right() + 8;
        int right = rr.right() - 9;
        String price = row.none() ? "" : MarketData.fmt(row.price);
        // Narrow rows abbreviate the price rather than eating the name.
        int priceW = Text.width(Text.bold, price);
        // The full price is kept when it fits 64 px (compact) or 84 px; past that the short form
        // is used.
        if (priceW > (compact ? 64 : 84)) {
            price = MarketData.shortFmt(row.price);
            priceW = Text.width(Text.bold, price);
        }
        // At least 24 px is reserved for the price column. Rows with nobody selling reserve none.
        priceW = row.none() ? 0 : Math.max(priceW, 24);
        if (!row.none()) {
            Text.right(Text.bold, price, right, rr.y + 6, 0xf2d98e, 0);
            Text.right(Text.small, "each", right, rr.y + 22, 0x6e6b5d, -1);
        }

        int nameX = left;
        // The name gets the row's width minus the icon, the price and a 10 px gap. A "yours" badge
        // takes another 40 px.
        int nameW = right - priceW - 10 - left;
        int nameColor = sel ? 0xf2d98e : Gfx.mix(row.none() ? 0xa39d88 : 0xece4cf, 0xffffff, k);
        String name = Text.fit(Text.regular, row.name, nameW - (row.mine() ? 40 : 0));
        Text.draw(Text.regular, name, nameX, rr.y + 5, nameColor, 0);
        if (row.mine()) {
            Widgets.badge(nameX + Text.width(Text.regular, name) + 6, rr.y + 5, "yours",
                    0x6fa8dc, null);
        }

        int line2 = rr.y + 22;
        if (row.none()) {
            Text.draw(Text.small, Text.fit(Text.small,
                    "Nobody sells this - place a buy offer", nameW), nameX, line2,
                    0x6e6b5d, -1);
        } else {
            String st = MarketData.shortFmt(row.units) + " for sale";
            Text.draw(Text.small, st, nameX, line2, Theme.EMERALD_LIGHT, 0);
            int sx = nameX + Text.width(Text.small, st);
            Gfx.fillCircle(sx + 6, line2 + 6, 1.4f, 0x6e6b5d, 256);
            sx += 12;
            // Example: seller "Ann" with 3 listings gives "Ann  +2".
            String who = row.seller + (row.listings > 1 ? "  +" + (row.listings - 1) : "");
            int wMax = right - priceW - 8 - sx;
            // The seller text is drawn only when more than 20 px remain; a stock listing loses 9
            // px more to its gem.
            if (wMax > 20) {
                if (row.seed()) {
                    Icons.gem(sx + 3, line2 + 6, 2.8f, Theme.EMERALD, 256);
                    sx += 9;
                    wMax -= 9;
                }
                Text.draw(Text.small, Text.fit(Text.small, who, wMax), sx, line2,
                        row.seed() ? Theme.EMERALD : 0xa39d88, 0);
            }
        }

        if (inView) {
            if (over && !row.none()) {
                ctx.tooltip(rr, K_ROW | row.item, row.listings == 1
                        ? "1 listing - click for details"
                        : row.listings + " listings - click to see every seller");
            }
            // A click selects the row's item; in compact it also opens the detail view with focus
            // on the field the buy mode uses.
            if (ctx.clicked(rr)) {
                selectItem(row.item, row);
                if (compact) {
                    detailView = true;
                    focus(buyMode == 0 ? buyQty : bidQty);
                }
            }
        }
    }

    // ---- detail: buy now ----------------------------------------------------

    private MarketData.Listing selectedListing(MarketData.Item d) {
        // Only a listing owned by someone else can be chosen, so the player's own listing never
        // becomes the buy target.
        if (d == null) {
            return null;
        }
        for (MarketData.Listing l : d.listings) {
            if (l.id == selectedListingId && !l.mine()) {
                return l;
            }
        }
        return null;
    }

    /**
     * The first listing, in list order, that the player does not own; null if every listing is the
     * player's own.
     */
    private static MarketData.Listing firstBuyable(MarketData.Item d) {
        for (MarketData.Listing l : d.listings) {
            if (!l.mine()) {
                return l;
            }
        }
        return null;
    }

    /** Units obtainable at the selected listing's price or better, within the stock cap. */
    private long maxBuyable(MarketData.Item d) {
        // Adds up the stock of every non-own listing priced at or below the chosen one. Stock
        // listings are limited by capLeft when it is 0 or more. Example: stock 50 at 10, other 30
        // at 12, chosen price 12, capLeft 40 gives min(50, 40) + 30 = 70.
        MarketData.Listing sel = selectedListing(d);
        if (sel == null) {
            return 0;
        }
        long sum = 0;
        long seedLeft = 0;
        for (MarketData.Listing l : d.listings) {
            if (l.mine() || l.price > sel.price) {
                continue;
            }
            if (l.seed()) {
                seedLeft += l.left;
            } else {
                sum += l.left;
            }
        }
        if (d.capLeft >= 0) {
            seedLeft = Math.min(seedLeft, d.capLeft);
        }
        // The result never goes above Integer.MAX_VALUE, so it fits an int-sized quantity field.
        return Math.min(Integer.MAX_VALUE, sum + seedLeft);
    }

    /** The cost of buying {@code qty} from listings up to the selected price. */
    private long costOf(MarketData.Item d, long qty) {
        // Walks the listings in list order and takes from each eligible one until qty is met.
        MarketData.Listing sel = selectedListing(d);
        if (sel == null || qty <= 0) {
            return 0;
        }
        long cost = 0;
        long need = qty;
        long seedTaken = 0;
        for (MarketData.Listing l : d.listings) {
            if (need <= 0) {
                break;
            }
            if (l.mine() || l.price > sel.price) {
                continue;
            }
            long avail = l.left;
            // Stock listings share capLeft: seedTaken tracks what earlier stock listings used.
            // Example: capLeft 40, first stock listing holding 50 gives only 40.
            if (l.seed() && d.capLeft >= 0) {
                avail = Math.min(avail, d.capLeft - seedTaken);
            }
            // The clamp at 0 keeps a used-up cap from making the take negative.
            long take = Math.max(0, Math.min(avail, need));
            if (l.seed()) {
                seedTaken += take;
            }
            // Continuing the maxBuyable example, qty 60 takes 40 at 10 and 20 at 12: 400 + 240 =
            // 640.
            cost += take * l.price;
            need -= take;
        }
        // Any shortfall is priced at the selected listing.
        return cost + need * sel.price;
    }

    /** A starting price: last sale, then guide, then the first listing. */
    private static long suggestedPrice(MarketData.Item d, long fallback) {
        // The fallback is used when the detail is missing or when it has no last sale, no guide
        // and no listings.
        if (d == null) {
            return fallback;
        }
        if (d.last > 0) {
            return d.last;
        }
        if (d.guide > 0) {
            return d.guide;
        }
        if (!d.listings.isEmpty()) {
            return d.listings.get(0).price;
        }
        return fallback;
    }

    private void renderPane(Rect r) {
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x0c100e, 210);
        Gfx.roundRect(r.x, r.y, r.w, r.h, 4, Theme.WELL_EDGE, 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, 0x3e3013, 140);
    }

    private void renderDetail(UiContext ctx, Rect pane, boolean enter) {
        // With no selection, the pane shows a short guide instead of an empty box.
        renderPane(pane);
        if (selectedItem <= 0) {
            renderWelcome(pane);
            return;
        }
        Rect r = pane.inset(8);
        int y = renderItemHeader(ctx, r, 2);

        // The header is drawn from the row's name while the detail for this item is still on its
        // way.
        if (detail == null || detail.item != selectedItem) {
            Widgets.emptyState(new Rect(r.x, y, r.w, r.bottom() - y), null,
                    "Loading...", null);
            return;
        }

        Rect facts = new Rect(r.x, y + 2, r.w, 56);
        // The facts box is a fixed 56 px tall.
        renderFacts(facts);
        y = facts.bottom() + 6;

        // The price chart only when there is room and at least two sales.
        if (detail.trades.size() >= 2 && r.bottom() - y > 250) {
            // The chart needs at least two trades to draw a line, and more than 250 px left so the
            // buy area is not crowded.
            Rect spark = new Rect(r.x, y, r.w, 34);
            renderSpark(ctx, spark);
            y = spark.bottom() + 6;
        }
        renderBuyArea(ctx, new Rect(r.x, y, r.w, r.bottom() - y), enter);
    }

    /** Shown when no item is selected: how the Trading Post works. */
    private void renderWelcome(Rect pane) {
        // A static guide with three numbered steps, plus live totals once state has arrived.
        Rect r = pane.inset(14);
        int y = r.y + 8;
        // Two coins in a circle.
        float cx = r.cx() + 0.5f;
        Gfx.fillCircle(cx, y + 22, 24, Theme.CARD, 220);
        Gfx.ring(cx, y + 22, 24, 1.3f, 0x7d6127, 230);
        coin(cx - 6, y + 26, 8);
        coin(cx + 5, y + 19, 8);
        y += 58;
        Text.center(Text.bold, "How the Trading Post works", r.cx(), y, 0xf2d98e, 0);
        y += 22;

        String[][] steps = {
                { "Find it", "Everything for sale is on the left - pick a category or search. Prices are the cheapest each." },
                { "Buy it", "Click an item to see every seller, recent prices and the guide price, then buy in two clicks." },
                { "Sell yours", "In the Sell tab pick an item and a price. It sells by itself, even while you're offline." },
        };
        for (int i = 0; i < steps.length; i++) {
            Gfx.fillCircle(r.x + 9.5f, y + 7, 8, 0x3e3013, 256);
            Gfx.ring(r.x + 9.5f, y + 7, 8, 1, 0xc8a24a, 230);
            Text.center(Text.small, String.valueOf(i + 1), r.x + 10,
                    Text.centerY(Text.small, y + 7 - 8, 16), 0xf2d98e, -1);
            Text.draw(Text.bold, steps[i][0], r.x + 24, y, 0xece4cf, 0);
            int used = Text.paragraph(Text.small, steps[i][1], r.x + 24, y + 15,
                    r.w - 26, 3, 0xa39d88, 0);
            // Each step takes its paragraph height plus 19 px for the title, plus a 10 px gap.
            y += used + 19 + 10;
        }

        Widgets.separator(r.x + 10, y, r.w - 20);
        y += 12;
        if (state != null) {
            Text.center(Text.small, MarketData.fmt(state.forSaleItems) + " items, "
                    + MarketData.shortFmt(state.forSaleUnits) + " units for sale",
                    r.cx(), y, 0xa39d88, -1);
            y += 14;
            Icons.gem(r.cx() - Text.width(Text.small, "Lansanor Market = the server's own stock") / 2f - 6,
                    y + 6, 3, Theme.EMERALD, 256);
            Text.center(Text.small, "Lansanor Market = the server's own stock",
                    r.cx() + 4, y, Theme.EMERALD_LIGHT, -1);
            y += 14;
            Text.center(Text.small, "Sellers pay " + taxText() + "% tax. Buying is tax free.",
                    r.cx(), y, 0x6e6b5d, -1);
        }
    }

    // ---- detail: compact (the pushed-over view) ----------------------------

    private void renderDetailCompact(UiContext ctx, Rect body, boolean enter) {
        // A way back to the list.
        Rect back = new Rect(body.x, body.y, 64, 22);
        // The back button returns at once, so the detail is not drawn in the frame that leaves it.
        if (Widgets.button(ctx, back, K_BTN + 10, "", Widgets.ButtonStyle.SECONDARY, true)) {
            detailView = false;
            focusSearch();
            return;
        }
        Icons.chevron(back.x + 12, back.cy() + 0.5f, 3.5f, 2, 0xf2d98e, 256);
        Text.draw(Text.regular, "Back", back.x + 22, Text.centerY(Text.regular, back.y, back.h), 0xf2d98e, 0);

        // Item facts on the left, the buy area on the right.
        int infoW = Math.min(214, body.w * 45 / 100);
        // The info column takes 45 % of the width, at most 214 px, and starts under the back
        // button.
        Rect info = new Rect(body.x, back.bottom() + 6, infoW, body.bottom() - back.bottom() - 6);
        // The buy column runs the full height, beside the back button as well.
        Rect buy = new Rect(info.right() + 8, body.y, body.right() - info.right() - 8, body.h);
        renderPane(info);
        Rect r = info.inset(6);
        int y = renderItemHeader(ctx, r, 1);
        // While the detail is loading, only the buy column shows a loading state; the header on
        // the left still shows the row's name.
        if (detail == null || detail.item != selectedItem) {
            Widgets.emptyState(buy, null, "Loading...", null);
            return;
        }
        Rect facts = new Rect(r.x, y + 2, r.w, 56);
        renderFacts(facts);
        y = facts.bottom() + 6;
        // Here the chart needs only 34 px, is capped at 40 px, and always advances y by 46.
        if (detail.trades.size() >= 2 && r.bottom() - y >= 34) {
            renderSpark(ctx, new Rect(r.x, y, r.w, Math.min(40, r.bottom() - y)));
            y += 46;
        }
        // Each extra line is drawn only when at least 14 px remain in the column.
        if (r.bottom() - y >= 14) {
            y = line(r, y, "You have", MarketData.fmt(detail.owned),
                    detail.owned > 0 ? 0xece4cf : 0x6e6b5d);
        }
        if (r.bottom() - y >= 14) {
            line(r, y, "Highest buy offer", detail.bestBid > 0
                    ? MarketData.fmt(detail.bestBid) : "none", detail.bestBid > 0 ? Theme.EMERALD_LIGHT : 0x6e6b5d);
        }
        renderPane(buy);
        renderBuyArea(ctx, buy.inset(6), enter);
    }

    // ---- detail pieces ---------------------------------------------------------

    /** Icon + name + category + examine; returns the content top for what follows. */
    private int renderItemHeader(UiContext ctx, Rect r, int examineLines) {
        int item = selectedItem;
        // The detail's name is used only once it matches the selection; before that the clicked
        // row's name is shown, or nothing from the sell tab.
        String name = detail != null && detail.item == item ? detail.name
                : (selectedRow != null ? selectedRow.name : "");
        // A round medallion behind the item icon.
        int med = 20;
        float mx = r.x + med + 2 + 0.5f;
        float my = r.y + med + 2 + 0.5f;
        // Five widening rings with falling alpha form a soft shadow under the medallion.
        for (int g = 0; g < 5; g++) {
            Gfx.ring(mx, my + 2, med + 3 + g, 1, 0, 50 - g * 9);
        }
        Gfx.fillCircle(mx, my, med + 2, 0x040505, 256);
        Gfx.fillCircle(mx, my, med + 1, 0x7d6127, 256);
        Gfx.ring(mx, my, med + 1, 1.1f, 0xc8a24a, 256);
        // Nested discs every 2 px, each shifted a little upward and blended from the outer to the
        // inner colour, give the medallion a domed look.
        for (int g = med - 1; g > 0; g -= 2) {
            Gfx.fillCircle(mx, my - (med - 1 - g) * 0.25f, g,
                    Gfx.mix(0x3a4d42, 0x0d1210, g / (float) med), 256);
        }
        Icons.drawLarge(item, Math.round(mx), Math.round(my), 34, Icons.Style.NORMAL, 256);

        int tx = r.x + med * 2 + 12;
        List<String> lines = Text.wrap(Text.bold, name, r.right() - tx);
        // A name that wraps starts higher; at most two lines are drawn.
        int ny = r.y + (lines.size() > 1 ? 2 : 7);
        for (int i = 0; i < lines.size() && i < 2; i++) {
            Text.draw(Text.bold, lines.get(i), tx, ny, 0xf2d98e, 0);
            ny += 14;
        }
        if (state != null && detail != null && detail.item == item) {
            MarketData.Category c = state.category(detail.category);
            if (c != null) {
                Text.draw(Text.small, c.name.toUpperCase(), tx, ny + 1, 0x6e6b5d, -1);
            }
        }

        // Content starts 8 px under the 40 px medallion, or lower when an examine text is shown.
        int y = r.y + med * 2 + 8;
        if (examineLines > 0 && detail != null && detail.item == item && !detail.examine.isEmpty()) {
            y += Text.paragraph(Text.small, detail.examine, r.x + 2, y, r.w - 4,
                    examineLines, 0xa39d88, 0) + 2;
        }
        return y;
    }

    /** Guide price, last sale, day average and week range in a 2x2 grid. */
    private void renderFacts(Rect facts) {
        // The box is split into four cells by a centre line each way. fact places each value with
        // its column and row index.
        Gfx.fillRoundRect(facts.x, facts.y, facts.w, facts.h, 3, 0x000000, 80);
        Gfx.roundRect(facts.x, facts.y, facts.w, facts.h, 3, Theme.WELL_EDGE, 220);
        Gfx.vline(facts.cx(), facts.y + 5, facts.h - 10, Theme.WELL_EDGE, 200);
        Gfx.hline(facts.x + 5, facts.cy(), facts.w - 10, Theme.WELL_EDGE, 200);
        MarketData.Item d = detail;
        fact(facts, 0, 0, "Guide price", d.guide > 0 ? MarketData.fmt(d.guide) : "-", 0xece4cf);
        fact(facts, 1, 0, "Last sale", d.last > 0 ? MarketData.fmt(d.last) : "No sales yet",
                d.last > 0 ? 0xf2d98e : 0x6e6b5d);
        if (d.last > 0) {
            // How long ago the last sale was.
            int clx = facts.x + (facts.w / 2) * 2 - 6;
            Text.right(Text.small, MarketData.ago(d.lastMinutes), clx,
                    facts.y + 3, 0x6e6b5d, -1);
        }
        fact(facts, 0, 1, "24h average", d.avgDay > 0 ? MarketData.fmt(d.avgDay) : "-", 0xece4cf);
        // The low and high of the range both use the short number form, to fit half the box.
        fact(facts, 1, 1, "7 day range", d.low > 0
                ? MarketData.shortFmt(d.low) + " - " + MarketData.shortFmt(d.high) : "-", 0xece4cf);
    }

    private static void fact(Rect facts, int col, int row, String head, String value, int valueInk) {
        // Each cell is half the box in both directions. The heading sits 3 px down and the value
        // 12 px under it.
        int cw = facts.w / 2;
        int cellH = facts.h / 2;
        int x = facts.x + col * cw + 6;
        int y = facts.y + row * cellH + 3;
        Text.draw(Text.small, head, x, y, 0x6e6b5d, -1);
        Text.draw(Text.regular, Text.fit(Text.regular, value, cw - 10), x, y + 12,
                valueInk, 0);
    }

    private void renderSpark(UiContext ctx, Rect r) {
        // The caller makes sure at least two trades exist: newest is taken from index 0 and a line
        // needs two points.
        List<MarketData.Trade> trades = detail.trades;
        int n = trades.size();
        long lo = Long.MAX_VALUE;
        long hi = 0;
        for (MarketData.Trade t : trades) {
            lo = Math.min(lo, t.price);
            hi = Math.max(hi, t.price);
        }
        // Label, then the newest sale.
        Text.draw(Text.small, "Recent sales", r.x + 2, r.y, 0x6e6b5d, -1);
        // Index 0 is read as the newest trade; the plot reverses the list so time runs from left
        // to right.
        MarketData.Trade newest = trades.get(0);
        Text.right(Text.small, Text.fit(Text.small, "last: "
                        + MarketData.shortFmt(newest.amount) + " at "
                        + MarketData.fmt(newest.price) + ", " + MarketData.ago(newest.minutes),
                r.w - 80), r.right() - 2, r.y, 0xa39d88, -1);
        Rect g = new Rect(r.x + 2, r.y + 13, r.w - 4, r.h - 15);
        Gfx.fillRoundRect(g.x, g.y, g.w, g.h, 3, 0x000000, 70);
        // A span of at least 1 keeps all-equal prices from dividing by zero; they draw as a flat
        // line at the bottom.
        float span = Math.max(1L, hi - lo);
        float px = 0, py = 0;
        for (int i = 0; i < n; i++) {
            MarketData.Trade t = trades.get(n - 1 - i); // oldest first, left to right
            // Points are spread evenly over the width minus 4 px margins each side. Example: 3
            // trades in a 108 px graph sit at x + 4, x + 54 and x + 104.
            float sx = g.x + 4 + (n == 1 ? (g.w - 8) * 0.5f : (g.w - 8) * (i / (float) (n - 1)));
            // Higher prices plot higher: lo maps 4 px above the bottom and hi 4 px below the top.
            float sy = g.bottom() - 4 - (g.h - 8) * ((t.price - lo) / span);
            if (i > 0) {
                Gfx.line(px, py, sx, sy, 1.3f, Theme.EMERALD, 230);
            }
            px = sx;
            py = sy;
        }
        // The dot marks the last point drawn, the newest trade.
        Gfx.fillCircle(px, py, 2.4f, Theme.EMERALD_LIGHT, 256);
    }

    // ---- the buy area ---------------------------------------------------------

    private void renderModeTabs(UiContext ctx, Rect r, boolean hasSellers) {
        // Two halves: buy now, or place a buy offer.
        String[] tabs = { hasSellers ? "Buy now" : "Buy now (none)", "Place buy offer" };
        // The right half takes any odd pixel, so the two tabs fill the width exactly.
        int tabW = r.w / 2;
        for (int i = 0; i < 2; i++) {
            Rect t = new Rect(r.x + i * tabW, r.y, i == 1 ? r.w - tabW : tabW, r.h);
            boolean on = buyMode == i;
            boolean over = ctx.hover(t);
            // Hover keys K_BTN | 20 and 21 stay clear of the other K_BTN ids on the screen.
            float a = ctx.anim(K_BTN | (i + 20), over);
            Gfx.fillRect(t.x, t.bottom() - 2, t.w, 2, on ? 0xc8a24a : Theme.WELL_EDGE, 256);
            if (a > 0 && !on) {
                Gfx.fillRect(t.x, t.y, t.w, t.h - 2, Theme.CARD_HOVER, (int) (120 * a));
            }
            Text.center(Text.regular, Text.fit(Text.regular, tabs[i], t.w - 6),
                    t.cx(), Text.centerY(Text.regular, t.y, t.h - 2),
                    on ? 0xf2d98e : Gfx.mix(0xa39d88, 0xece4cf, a), 0);
            // Switching mode moves focus to the field that mode types into first.
            if (ctx.clicked(t) && buyMode != i) {
                buyMode = i;
                focus(i == 0 ? buyQty : bidQty);
            }
        }
    }

    private void renderBuyArea(UiContext ctx, Rect r, boolean enter) {
        MarketData.Item d = detail;
        boolean buyable = firstBuyable(d) != null;
        // Nothing listed: open the mode that can actually trade.
        if (!buyable && buyMode == 0 && d.listings.isEmpty()) {
            // This switch happens only when there are no listings at all. When every listing is
            // the player's own, buy now stays selected but has nothing to buy.
            buyMode = 1;
        }
        Rect modes = r.top(20);
        renderModeTabs(ctx, modes, buyable);
        Rect form = r.below(20, 6);
        if (buyMode == 1) {
            renderBidForm(ctx, form, enter);
            return;
        }

        // Buy now: who sells, at what, then a quantity and a checkout.
        int buyBoxH = 86;
        // The buy box has a fixed 86 px at the bottom; the listing table takes the rest.
        Rect listArea = new Rect(form.x, form.y, form.w, form.h - buyBoxH - 6);
        Rect buyBox = new Rect(form.x, listArea.bottom() + 6, form.w, buyBoxH);

        Text.draw(Text.small, "PRICE EACH", listArea.x + 4, listArea.y, 0x6e6b5d, -1);
        // Columns start at 45 % (stock) and 70 % (seller) of the width, and the price is fitted to
        // the space before the stock column.
        int xQty = listArea.x + listArea.w * 45 / 100;
        Text.draw(Text.small, "FOR SALE", xQty, listArea.y, 0x6e6b5d, -1);
        int xSeller = listArea.x + listArea.w * 70 / 100;
        Text.draw(Text.small, "SELLER", xSeller, listArea.y, 0x6e6b5d, -1);

        Rect listR = new Rect(listArea.x, listArea.y + 13, listArea.w, listArea.h - 13);
        Widgets.well(listR);
        Rect view = listR.inset(2);
        int rowH = LIST_ROW_H;
        // Listing rows have no gap, so content is count x 21 px.
        int content = d.listings.size() * rowH;
        int top = listingScroll.begin(ctx, view, content);
        // Unlike the result list, the gutter is reserved only when the table overflows.
        int w = view.w - (content > view.h ? ScrollArea.gutter() : 0);
        MarketData.Listing chosen = selectedListing(d);
        for (int i = 0; i < d.listings.size(); i++) {
            int ry = i * rowH;
            if (!listingScroll.visible(ry, rowH)) {
                continue;
            }
            MarketData.Listing l = d.listings.get(i);
            Rect row = new Rect(view.x, view.y + ry - top, w, rowH);
            boolean inView = view.contains(ctx.mouseX, ctx.mouseY);
            // The player's own listings show no hover, cannot be clicked and get no tooltip.
            boolean over = inView && ctx.hover(row) && !l.mine();
            boolean pick = chosen != null && l.id == chosen.id;
            // The shading covers exactly the listings maxBuyable and costOf draw from: not own and
            // priced at or below the chosen one.
            boolean inRange = chosen != null && !l.mine() && l.price <= chosen.price;
            float k = ctx.anim(K_LIST | (l.id & 0xffffffL), over);
            if (pick) {
                Gfx.fillRect(row.x, row.y, row.w, row.h, Theme.CARD_SELECTED, 230);
                Gfx.fillRect(row.x, row.y + 3, 2, row.h - 6, Theme.EMERALD_LIGHT, 256);
            } else if (inRange) {
                // The range that will be bought, shaded.
                Gfx.fillRect(row.x, row.y, row.w, row.h, Theme.CARD_SELECTED, 90);
            } else if (i % 2 == 1) {
                Gfx.fillRect(row.x, row.y, row.w, row.h, 0xffffff, 6);
            }
            if (k > 0) {
                Gfx.fillRect(row.x, row.y, row.w, row.h, Theme.CARD_HOVER, (int) (160 * k));
            }
            int ty = Text.centerY(Text.regular, row.y, row.h);
            int ink = l.mine() ? 0x6e6b5d : 0;
            Text.draw(Text.regular, Text.fit(Text.regular, MarketData.fmt(l.price), xQty - row.x - 8),
                    row.x + 5, ty, ink != 0 ? ink : 0xf2d98e, 0);
            Text.draw(Text.regular, Text.fit(Text.regular, MarketData.shortFmt(l.left), xSeller - xQty - 4),
                    xQty, ty, ink != 0 ? ink : 0xece4cf, 0);
            String seller = l.mine() ? "You" : l.seller;
            int sx = xSeller;
            if (l.seed()) {
                Icons.gem(sx + 3, row.cy() + 0.5f, 2.8f, Theme.EMERALD, 256);
                sx += 9;
            }
            Text.draw(Text.small, Text.fit(Text.small, seller, row.right() - sx - 4), sx,
                    Text.centerY(Text.small, row.y, row.h),
                    l.mine() ? 0x6fa8dc : (l.seed() ? Theme.EMERALD : 0xa39d88), 0);
            // Clicking a row makes it the price cap and sends focus to the quantity.
            if (inView && ctx.clicked(row) && !l.mine()) {
                selectedListingId = l.id;
                focus(buyQty);
            }
            if (over) {
                // On stock listings the tooltip shows how much more this account may take.
                String tip = l.seed() && d.capLeft >= 0
                        ? "Lansanor Market stock - limit " + d.capLeft + " more for your account"
                        : "Buy at up to this price";
                ctx.tooltip(row, K_LIST | (l.id & 0xffffffL), tip);
            }
        }
        if (d.listings.isEmpty()) {
            Text.center(Text.small, "Nobody sells this right now.", view.cx(), view.cy() - 6,
                    0x6e6b5d, -1);
        }
        listingScroll.end(ctx);

        renderBuyBox(ctx, buyBox, enter);
    }

    private void renderBuyBox(UiContext ctx, Rect r, boolean enter) {
        // Drawn only after the detail is loaded; renderBuyArea reaches here only past that check.
        MarketData.Item d = detail;
        long now = ctx.now;
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x000000, 80);
        Gfx.roundRect(r.x, r.y, r.w, r.h, 4, 0x3e3013, 220);
        MarketData.Listing chosen = selectedListing(d);
        long maxQ = maxBuyable(d);

        int y = r.y + 6;
        Text.draw(Text.small, "Quantity", r.x + 7, y + 6, 0x6e6b5d, -1);
        int fx = r.x + 56;
        int bw = 30; // the quick-amount buttons
        int gap = 3;
        // The quantity field keeps at least 50 px after the label and the three 30 px quick
        // buttons.
        int fw = Math.max(50, r.w - (fx - r.x) - 3 * (bw + gap) - 6);
        Rect qty = new Rect(fx, y, fw, 22);
        // The field's upper bound follows the stock each frame; the value of 1 stops a zero bound
        // when nothing is buyable.
        buyQty.max = Math.max(1, maxQ);
        long q = buyQty.value();
        // Above stock, the field is drawn in its over state and the buy button turns into the
        // "Only N available" label.
        boolean over = q > maxQ;
        if (buyQty.render(ctx, qty, "1", over)) {
            focus(buyQty);
        }
        String[] quickLabels = { "1", "10", "Max" };
        // "Max" uses the current buyable amount; the quick buttons are disabled when that is 0.
        long[] quickAmounts = { 1, 10, maxQ };
        for (int i = 0; i < 3; i++) {
            Rect qb = new Rect(qty.right() + gap + i * (bw + gap), y, bw, 22);
            if (Widgets.button(ctx, qb, K_BTN | (i + 30), quickLabels[i], Widgets.ButtonStyle.GHOST, maxQ > 0)) {
                buyQty.set(Math.min(maxQ, quickAmounts[i]));
                focus(buyQty);
            }
        }

        // Totals and the buy itself.
        y += 27;
        // The cost is computed for the quantity clamped to stock, so it never includes the costOf
        // shortfall. Negative entries count as 0.
        long total = costOf(d, Math.min(q, Math.max(0, maxQ)));
        // A zero total counts as affordable, so affordability alone never blocks an empty form.
        boolean affordable = total <= d.coins;
        Text.draw(Text.small, "Total", r.x + 7, y + 1, 0x6e6b5d, -1);
        String totalTxt = q <= 0 ? "-" : MarketData.fmt(total) + " coins";
        Text.draw(Text.bold, totalTxt, r.x + 56, y,
                affordable ? 0xf2d98e : 0xe2443a, 0);
        // The right-hand note gives the average price per unit when affordable and more than one
        // unit is chosen, or the coins on hand when not.
        String eachTxt = chosen == null || q <= 0 ? ""
                : (affordable ? (q > 1 ? MarketData.shortFmt(total / q) + " ea" : "")
                   : "you have " + MarketData.shortFmt(d.coins));
        int totalW = Text.width(Text.bold, totalTxt);
        int ew = Text.width(Text.small, eachTxt);
        int eachRight = r.right() - 7;
        // Only drawn when it fits a gap past the total.
        int wallStart = r.x + 56 + totalW + 10;
        // The note is dropped when it would run into the total, not shrunk to fit.
        boolean fits = !eachTxt.isEmpty() && ew <= eachRight - wallStart;
        if (fits) {
            Text.right(Text.small, eachTxt, eachRight, y + 1,
                    affordable ? 0x6e6b5d : 0xff9a8a, -1);
        }

        Rect buy = new Rect(r.x + 6, r.bottom() - 6 - 26, r.w - 12, 26);
        lastBuyButton = buy;
        boolean enabled = chosen != null && q > 0 && !over && affordable && !busy(now);
        // Labels are tested in order: busy, no seller, over stock, can't afford, then the normal
        // buy text.
        String label = busy(now) ? "Working..."
                : chosen == null ? "Nothing to buy"
                : over ? "Only " + MarketData.fmt(maxQ) + " available"
                : !affordable ? "Not enough coins"
                : q > 0 ? "Buy " + MarketData.fmt(q) + " for "
                        + MarketData.shortFmt(total) : "Buy";
        // A label wider than the button is cut down to "Buy" and the short quantity, but only
        // while the button is enabled.
        if (Text.width(Text.bold, label) > buy.w - 12) {
            label = q > 0 && enabled ? "Buy " + MarketData.shortFmt(q) : label;
        }
        boolean fire = Widgets.button(ctx, buy, K_BTN + 40, label,
                Widgets.ButtonStyle.PRIMARY, enabled);
        // Enter counts only while the quantity field has focus and the button would be enabled, so
        // it cannot send what a click could not.
        if (fire || (enter && buyQty.focused() && enabled && !confirm.isOpen())) {
            // The listing id and quantity each go as the two ints that MarketData.split returns.
            int[] iv = MarketData.split(chosen.id);
            int[] qv = MarketData.split(q);
            String who = chosen.seed() ? "the Lansanor Market" : chosen.seller;
            // If the quantity takes from several price levels, say so.
            long cheapest = 0;
            for (MarketData.Listing l : d.listings) {
                if (!l.mine() && l.price <= chosen.price) {
                    cheapest = l.price;
                }
            }
            // When the total differs from quantity x chosen price, cheaper levels were used, and
            // the text says so; otherwise it names the price and the one seller.
            String walk = cheapest > 0 && total != chosen.price * q
                    ? " Cheapest sellers first, up to " + MarketData.fmt(chosen.price) + " each."
                    : " " + MarketData.fmt(chosen.price) + " each from " + who + ".";
            ask("Buy " + Text.fit(Text.bold, d.name, 160),
                    "Buy " + MarketData.fmt(q) + " x " + d.name + " for "
                            + MarketData.fmt(total) + " coins?" + walk,
                    "Buy", false, "buy", new int[] { iv[0], iv[1], qv[0], qv[1] }, now);
        }
    }

    // ---- the bid form ------------------------------------------------------------

    private void renderBidForm(UiContext ctx, Rect r, boolean enter) {
        // The bid form prices nothing from listings; coins held are simply quantity x price.
        MarketData.Item d = detail;
        long now = ctx.now;
        int y = r.y;

        // The market, summarised: highest bid and cheapest listing.
        String bestBid = d.bestBid > 0 ? MarketData.fmt(d.bestBid) + " (" + MarketData.shortFmt(d.bidQty) + " wanted)"
                : "none";
        Text.draw(Text.small, "Highest buy offer now: " + bestBid, r.x + 2, y,
                0xa39d88, -1);
        y += 13;
        // Index 0 is read as the cheapest listing.
        String cheapest = d.listings.isEmpty() ? "nobody sells it"
                : MarketData.fmt(d.listings.get(0).price);
        Text.draw(Text.small, Text.fit(Text.small, "Cheapest listing: " + cheapest, r.w - 4),
                r.x + 2, y, 0xa39d88, -1);
        y += 16;
        Text.draw(Text.small, Text.fit(Text.small,
                "Your coins wait on the post until sellers fill the offer - "
                        + "even while you're offline.", r.w), r.x + 2, y, 0x6e6b5d, -1);
        y += 16;

        int lblW = 62;
        Text.draw(Text.small, "Quantity", r.x + 2, y + 6, 0x6e6b5d, -1);
        Rect q = new Rect(r.x + lblW, y, r.w - lblW, 22);
        if (bidQty.render(ctx, q, "How many?", false)) {
            focus(bidQty);
        }
        y += 27;

        Text.draw(Text.small, "Price each", r.x + 2, y + 6, 0x6e6b5d, -1);
        Rect price = new Rect(r.x + lblW, y, r.w - lblW, 22);
        if (bidPrice.render(ctx, price, "Coins each", false)) {
            focus(bidPrice);
        }
        y += 26;

        // The percent buttons work from the typed price, or from the suggested price when the
        // field is empty.
        int pctY = percentButtons(ctx, new Rect(r.x + lblW, y, r.w - lblW, 20), bidPrice,
                suggestedPrice(d, 0), K_BTN + 50);
        y = pctY + 6;

        long qv = bidQty.value();
        long pv = bidPrice.value();
        long total = qv * pv;
        boolean affordable = total <= d.coins;
        Text.draw(Text.small, "Coins held", r.x + 2, y + 1, 0x6e6b5d, -1);
        Text.draw(Text.bold, qv > 0 && pv > 0 ? MarketData.fmt(total) : "-",
                r.x + lblW, y, affordable ? 0xf2d98e : 0xe2443a, 0);

        // The button sits 22 px under the coins line but never past the form's bottom.
        Rect place = new Rect(r.x, Math.min(r.bottom() - 26, y + 22), r.w, 26);
        // Every open offer, buy or sell, uses one slot, so placing a bid needs a free one.
        boolean roomSlot = state.slotsUsed < state.slotLimit;
        boolean enabled = qv > 0 && pv > 0 && affordable && roomSlot && !busy(now);
        String label = busy(now) ? "Working..."
                : !roomSlot ? "No free offer slot" : "Place buy offer";
        boolean fire = Widgets.button(ctx, place, K_BTN + 41, label,
                Widgets.ButtonStyle.PRIMARY, enabled);
        // Enter places the bid from either field while the button would be enabled.
        if (fire || (enter && (bidQty.focused() || bidPrice.focused()) && enabled && !confirm.isOpen())) {
            // The quantity is cast to an int; the price goes as the two ints from
            // MarketData.split.
            int[] pr = MarketData.split(pv);
            ask("Place buy offer", "Offer to buy " + MarketData.fmt(qv) + " x " + d.name
                            + " at " + MarketData.fmt(pv) + " each? " + MarketData.fmt(total)
                            + " coins are held until it fills or you cancel it.",
                    "Place offer", false, "bid",
                    new int[] { d.item, (int) qv, pr[0], pr[1] }, now);
        }
    }

    /**
     * Steps the field by ±5 % or ±10 %. "Guide" sets base outright and returns the bottom of the
     * button row for the caller's layout.
     */
    private int percentButtons(UiContext ctx, Rect r, AmountField field, long base, long id) {
        // Fixed steps around the current value, or the guide when empty.
        // "Guide" sets the guide and is disabled when there is none.
        String[] labels = { "-10%", "-5%", "Guide", "+5%", "+10%" };
        int[] percents = { -10, -5, 0, 5, 10 };
        int gap = 3;
        // Five buttons with four 3 px gaps; the last one takes any leftover pixels.
        int w = (r.w - gap * 4) / 5;
        for (int i = 0; i < labels.length; i++) {
            Rect b = new Rect(r.x + i * (w + gap), r.y, i == 4 ? r.right() - (r.x + i * (w + gap)) : w, r.h);
            // Guide needs a base; the percent steps need either a typed value or a base.
            boolean enabled = percents[i] == 0 ? base > 0 : field.value() > 0 || base > 0;
            if (Widgets.button(ctx, b, id + i, labels[i], Widgets.ButtonStyle.GHOST, enabled)) {
                long from = percents[i] == 0 || field.value() <= 0 ? base : field.value();
                // Rounded to the nearest coin and never below 1. Example: 100 at −5 % gives 95,
                // and 10 at +5 % gives round(10.5) = 11.
                long value = percents[i] == 0 ? base : Math.max(1, Math.round(from * (percents[i] + 100) / 100.0));
                // A step that rounds back to the same value is forced one coin in that direction.
                // Example: 5 at +5 % gives round(5.25) = 5, so 6. At 1, a minus step stays 1.
                if (percents[i] != 0 && value == from) {
                    value = Math.max(1, from + Integer.signum(percents[i]));
                }
                field.set(value);
                focus(field);
            }
        }
        return r.bottom();
    }

    // ---- the sell tab ------------------------------------------------------------

    private MarketData.InvSlot slot(int i) {
        // Null for a missing state, a negative index or an index past the inventory.
        return state != null && i >= 0 && i < state.inventory.size() ? state.inventory.get(i) : null;
    }

    /** Keep the offer form's slot honest as inventory churns. */
    private void checkSellSlot() {
        // The slot is stale when it is gone, no longer marketable, or holds a different item. The
        // form then follows the item to its first marketable slot. Example: the stack moves from
        // slot 3 to slot 7, and sellSlot becomes 7 with the price kept.
        MarketData.InvSlot cur = slot(sellSlot);
        if (sellSlot >= 0 && (cur == null || !cur.marketable() || cur.base != sellBase)) {
            // Find the same item elsewhere in the grid, else drop the selection.
            int found = -1;
            if (state != null && sellBase != 65535) {
                for (int i = 0; i < state.inventory.size(); i++) {
                    MarketData.InvSlot s = state.inventory.get(i);
                    if (s.marketable() && s.base == sellBase) {
                        found = i;
                        break;
                    }
                }
            }
            sellSlot = found;
            // The item has left the inventory, so the selection and quantity are cleared. The
            // price stays for when the player picks again.
            if (found < 0) {
                sellBase = 65535;
                sellQty.clear();
            }
        }
        MarketData.InvSlot s = slot(sellSlot);
        if (s != null) {
            // The bound follows what the slot holds, at least 1, at most Integer.MAX_VALUE. A
            // quantity above a shrunken stack is cut down to it.
            sellQty.max = Math.max(1L, Math.min(Integer.MAX_VALUE, s.owned));
            if (sellQty.value() > s.owned) {
                sellQty.set(s.owned);
            }
        }
    }

    private void renderSell(UiContext ctx, Rect body, boolean compact, boolean enter) {
        // Draws the inventory grid, handles a click on it, then the sell form and the item's
        // market side by side, or stacked in compact.
        List<MarketData.InvSlot> inv = state.inventory;

        // Four columns, or seven in the compact layout.
        int cell = compact ? 32 : 36;
        int gap = compact ? 3 : 4;
        int cols = compact ? 7 : 4;
        // An empty inventory still gets one row. Example: 28 slots in four columns of 36 px with 4
        // px gaps give a well 164 x 284; compact (seven columns of 32 px, 3 px gaps) gives 250 x
        // 145.
        int rows = (Math.max(1, inv.size()) + cols - 1) / cols;
        int gridW = cols * cell + (cols - 1) * gap + 8;
        int gridH = rows * (cell + gap) - gap + 8;

        Text.draw(Text.small, "YOUR INVENTORY", body.x + 2, body.y, 0x6e6b5d, -1);
        // The grid's height is cut to the body; cells lower down are still drawn by
        // renderInventoryGrid.
        Rect well = new Rect(body.x, body.y + 13, gridW, Math.min(gridH, body.h - 13));
        Widgets.well(well);
        int picked = renderInventoryGrid(ctx, well.inset(4), cols, cell, gap);

        // A hint under the grid when there is room.
        if (!compact && body.bottom() - well.bottom() > 40) {
            Text.paragraph(Text.small,
                    "Click an item to sell it. Greyed out items can't be traded.",
                    body.x + 2, well.bottom() + 8, gridW - 4, 3, 0x6e6b5d, -1);
        }

        // A click on an empty cell does nothing; renderInventoryGrid reports a click only on cells
        // that are not empty.
        if (picked >= 0) {
            MarketData.InvSlot s = inv.get(picked);
            if (!s.empty()) {
                if (!s.marketable()) {
                    LansanorUi.toast(s.name + " can't be sold on the Trading Post.", 2);
                } else {
                    // Picking another stack of the same item keeps the typed quantity and price. A
                    // new item resets them to the whole stack and a known price.
                    boolean changed = s.base != sellBase;
                    sellSlot = picked;
                    sellBase = s.base;
                    sellQty.max = Math.max(1L, Math.min(Integer.MAX_VALUE, s.owned));
                    if (changed) {
                        sellQty.set(s.owned); // default to selling all
                        // The price defaults to the guide, then to the cheapest listing; with
                        // neither known it is left blank.
                        long p = s.guide > 0 ? s.guide : s.cheapest;
                        if (p > 0) {
                            sellPrice.set(p);
                        } else {
                            sellPrice.clear(); // no price known: let the player enter one
                        }
                    }
                    focus(sellPrice);
                    // Selecting the item asks for its detail, which feeds the market column and
                    // the form's last sale figure.
                    selectItem(s.base, null);
                }
            }
        }

        // In compact the market column is dropped: the form goes on the right, and its totals and
        // button go into the space under the grid.
        if (compact) {
            int px = well.right() + 8;
            Rect pricePane = new Rect(px, body.y, body.right() - well.right() - 8, body.h);
            Rect market = new Rect(body.x, well.bottom() + 6, gridW, body.bottom() - well.bottom() - 6);
            renderSellForm(ctx, pricePane, market, enter);
        } else {
            int px = well.right() + 10;
            Rect form = new Rect(px, body.y, body.right() - well.right() - 10, body.h);
            // The form on the left, the item's market on the right.
            int formW = Math.min(330, Math.max(280, form.w * 56 / 100));
            // The form takes 56 % of the width, held between 280 and 330 px; the item's market
            // takes the rest.
            Rect offerForm = form.left(formW);
            renderSellForm(ctx, offerForm, null, enter);
            Rect market = new Rect(offerForm.right() + 8, form.y, form.right() - offerForm.right() - 8,
                    form.h);
            renderSellMarket(ctx, market);
        }
    }

    /** The right column of the sell tab: the market for the picked item. */
    private void renderSellMarket(UiContext ctx, Rect pane) {
        renderPane(pane);
        Rect r = pane.inset(8);
        MarketData.InvSlot s = slot(sellSlot);
        // The detail is used only when it is for the item being sold; otherwise "Loading..." is
        // shown.
        MarketData.Item d = s != null && detail != null && detail.item == s.base ? detail : null;
        Text.draw(Text.bold, "The market for it", r.x, r.y, 0xf2d98e, 0);
        int y = r.y + 18;
        if (s == null || !s.marketable()) {
            Text.paragraph(Text.small, "Pick an item to see who else sells it and what it sold for.",
                    r.x, y, r.w, 4, 0x6e6b5d, -1);
            return;
        }
        if (d == null) {
            Text.draw(Text.small, "Loading...", r.x, y, 0x6e6b5d, -1);
            return;
        }
        // A chart of recent sales replaces the last sale line when there are at least two trades.
        if (d.trades.size() >= 2) {
            renderSpark(ctx, new Rect(r.x, y, r.w, 40));
            y += 48;
        } else {
            y = line(r, y, "Last sale", d.last > 0 ? MarketData.fmt(d.last) : "no sales yet",
                    d.last > 0 ? 0xece4cf : 0x6e6b5d) + 4;
        }
        y = line(r, y, "Highest buy offer", d.bestBid > 0
                ? MarketData.fmt(d.bestBid) + " (x" + MarketData.shortFmt(d.bidQty) + ")"
                : "none", d.bestBid > 0 ? Theme.EMERALD_LIGHT : 0x6e6b5d) + 6;
        Text.draw(Text.small, "CHEAPEST LISTINGS NOW", r.x, y, 0x6e6b5d, -1);
        y += 13;
        if (d.listings.isEmpty()) {
            Text.paragraph(Text.small, "Nobody else sells it - your listing would be the only one.",
                    r.x, y, r.w, 3, Theme.EMERALD_LIGHT, -1);
            return;
        }
        // Listings are shown 21 px apart until the next would pass the bottom; there is no
        // scrolling here.
        for (int i = 0; i < d.listings.size() && y + 21 <= r.bottom(); i++, y += 21) {
            MarketData.Listing l = d.listings.get(i);
            Rect lr = new Rect(r.x, y, r.w, 19);
            Gfx.fillRect(lr.x, lr.y, lr.w, lr.h, i % 2 == 0 ? 0x000000 : 0xffffff,
                    i % 2 == 0 ? 60 : 6);
            int ty = Text.centerY(Text.regular, lr.y, lr.h);
            Text.draw(Text.regular, MarketData.fmt(l.price), lr.x + 4, ty,
                    l.mine() ? 0x6fa8dc : 0xf2d98e, 0);
            String who = (l.mine() ? "You" : l.seller) + "  x" + MarketData.shortFmt(l.left);
            Text.right(Text.small, Text.fit(Text.small, who, lr.w / 2),
                    lr.right() - 4, Text.centerY(Text.small, lr.y, lr.h),
                    l.mine() ? 0x6fa8dc : (l.seed() ? Theme.EMERALD : 0xa39d88), -1);
        }
    }

    /** Tax in basis points on a gross total, split so gross * bp cannot overflow. */
    private static long taxOn(long gross, int taxBp) {
        // Splitting at 10 000 means the full gross is never multiplied by the rate. Example: 12
        // 345 at 200 bp gives 1 x 200 + 2 345 x 200 / 10 000 = 200 + 46 = 246.
        return gross <= 0 ? 0 : (gross / 10_000) * taxBp + (gross % 10_000) * taxBp / 10_000;
    }

    private void renderSellForm(UiContext ctx, Rect pane, Rect frame, boolean enter) {

        long now = ctx.now;
        // frame is null in the wide layout; in compact it is the space under the grid, where the
        // totals and button go.
        renderPane(pane);
        MarketData.InvSlot s = slot(sellSlot);

        // With no marketable slot, only a prompt is shown. In compact the space under the grid
        // shows the slot count instead.
        if (s == null || !s.marketable()) {
            Widgets.emptyState(frame == null ? pane : new Rect(pane.x, pane.y, pane.w, pane.h),
                    BAG_GLYPH, "Pick something to sell",
                    "Click an item in your inventory. Items that can't be traded are greyed out.");
            if (frame != null) {
                renderSlotsInfo(frame.x + 2, frame.y + 4, frame.w);
                Text.paragraph(Text.small, "Greyed out items can't be traded.",
                        frame.x + 2, frame.y + 18, frame.w, 2, 0x6e6b5d, -1);
            }
            return;
        }

        Rect fr = pane.inset(8);
        Rect head = new Rect(fr.x, fr.y, 36, 36);
        Gfx.fillRoundRect(head.x, head.y, head.w, head.h, 4, 0x0a0d0c, 230);
        Gfx.roundRect(head.x, head.y, head.w, head.h, 4, 0x7d6127, 256);
        Icons.drawItemFit(s.base, head.cx(), head.cy(), 32, Icons.Style.NORMAL, 256);
        int tx = head.right() + 8;
        Text.draw(Text.bold, Text.fit(Text.bold, s.name, fr.right() - tx), tx, fr.y + 3, 0xf2d98e, 0);
        Text.draw(Text.small, "You have " + MarketData.fmt(s.owned), tx, fr.y + 20,
                0xa39d88, -1);

        // The numbers worth knowing before naming a price.
        int y = head.bottom() + 6;
        // Last sale and live listings come from the detail only once it matches the item; until
        // then the cheapest price comes from the slot's own figure.
        MarketData.Item d = detail != null && detail.item == s.base ? detail : null;
        long guide = s.guide;
        long last = d == null ? 0 : d.last;
        long cheapest = d != null ? (d.listings.isEmpty() ? 0 : d.listings.get(0).price) : s.cheapest;
        y = line(fr, y, "Guide price", guide > 0 ? MarketData.fmt(guide) : "-", 0xece4cf);
        y = line(fr, y, frame != null ? "Cheapest now" : "Cheapest listing now",
                cheapest > 0 ? MarketData.fmt(cheapest) : (frame != null ? "none" : "none - you'd be the only seller"),
                cheapest > 0 ? 0xf2d98e : Theme.EMERALD_LIGHT);
        y = line(fr, y, "Last sale", last > 0
                ? MarketData.fmt(last) + (frame != null ? "" : "  (" + MarketData.ago(d.lastMinutes) + ")")
                : "no sales yet", last > 0 ? 0xece4cf : 0x6e6b5d);
        y += frame != null ? 3 : 6;

        // Quantity, with quick "1" and "All" buttons.
        int lblW = frame != null ? 54 : 64;
        Text.draw(Text.small, "Quantity", fr.x, y + 6, 0x6e6b5d, -1);
        int bw = 34;
        int gap = 3;
        // The quantity field leaves room for two 34 px quick buttons.
        Rect qf = new Rect(fr.x + lblW, y, fr.w - lblW - (bw + gap) * 2, 22);
        // More than the player holds draws the field in its over state.
        if (sellQty.render(ctx, qf, "How many?", sellQty.value() > s.owned)) {
            focus(sellQty);
        }
        String[] quickLabels = { "1", "All" };
        long[] quickAmounts = { 1, s.owned };
        for (int i = 0; i < 2; i++) {
            Rect b = new Rect(qf.right() + gap + i * (bw + gap), y, bw, 22);
            if (Widgets.button(ctx, b, K_BTN | (i + 60), quickLabels[i], Widgets.ButtonStyle.GHOST, true)) {
                sellQty.set(quickAmounts[i]);
                focus(sellQty);
            }
        }
        y += 27;

        Text.draw(Text.small, "Price each", fr.x, y + 6, 0x6e6b5d, -1);
        Rect pf = new Rect(fr.x + lblW, y, fr.w - lblW, 22);
        if (sellPrice.render(ctx, pf, "Coins each", false)) {
            focus(sellPrice);
        }
        y += 26;
        // The suggested price for the percent buttons and the warnings: last sale, then guide,
        // then cheapest listing.
        long suggest = last > 0 ? last : (guide > 0 ? guide : cheapest);
        y = percentButtons(ctx, frame != null ? new Rect(fr.x, y, fr.w, 20)
                : new Rect(fr.x + lblW, y, fr.w - lblW, 20), sellPrice, suggest, K_BTN + 70);
        y += frame != null ? 5 : 8;

        // What you actually receive.
        long q = Math.min(sellQty.value(), s.owned);
        // The quantity used for totals is capped at what the player holds.
        long price = sellPrice.value();
        long gross = q * price;
        // Example: 10 at 1 234 each gives gross 12 340; at 200 bp the tax is 246 and the net 12
        // 094.
        long tax = taxOn(gross, state.taxBp);
        long net = gross - tax;
        String warn = null;
        // Two separate warnings, checked in order: a price under half the suggestion, or a price
        // above the cheapest listing. Example: suggestion 1 000 and price 400 gives 800 < 1 000,
        // so the first warning.
        if (price > 0 && suggest > 0 && price * 2 < suggest) {
            warn = "That's less than half the usual price (" + MarketData.shortFmt(suggest) + ").";
        } else if (price > 0 && cheapest > 0 && price > cheapest) {
            warn = "Cheaper listings sell first (" + MarketData.shortFmt(cheapest) + ").";
        }

        Rect summary;
        Rect btn;
        // In compact the warning stays in the form and the totals and button move under the grid,
        // with the button held inside that space.
        if (frame != null) {
            summary = new Rect(frame.x, frame.y, frame.w, 32);
            btn = new Rect(frame.x, Math.min(frame.bottom() - 26, summary.bottom() + 4), frame.w, 26);
            if (warn != null && y + 12 < fr.bottom()) {
                Text.draw(Text.small, Text.fit(Text.small, warn, fr.w), fr.x, y, 0xec8a2c, -1);
            }
        } else {
            if (warn != null) {
                Text.draw(Text.small, Text.fit(Text.small, warn, fr.w), fr.x, y, 0xec8a2c, -1);
                y += 14;
            }
            // In the wide layout the warning pushes the summary down 14 px.
            summary = new Rect(fr.x, y, fr.w, 46);
            btn = new Rect(fr.x, Math.min(fr.bottom() - 40, summary.bottom() + 8), fr.w, 28);
        }
        Gfx.fillRoundRect(summary.x, summary.y, summary.w, summary.h, 4, 0x000000, 80);
        Gfx.roundRect(summary.x, summary.y, summary.w, summary.h, 4, 0x3e3013, 220);
        int sy = summary.y + 4;
        // Compact fits gross and tax on one line and the net on the next; the wide layout gives
        // each its own line.
        if (frame != null) {
            Text.draw(Text.small, Text.fit(Text.small, gross > 0
                    ? "Total " + MarketData.fmt(gross) + "   tax " + taxText() + "%: -"
                      + MarketData.fmt(tax) : "Set a quantity and a price", summary.w - 14),
                    summary.x + 7, sy, 0x6e6b5d, -1);
            Text.draw(Text.small, "You get", summary.x + 7, sy + 14, 0xece4cf, -1);
            Text.right(Text.bold, gross > 0 ? MarketData.fmt(net) + " coins" : "-",
                    summary.right() - 7, sy + 13, Theme.EMERALD_LIGHT, 0);
        } else {
            Text.draw(Text.small, "Total", summary.x + 7, sy, 0x6e6b5d, -1);
            Text.right(Text.small, gross > 0 ? MarketData.fmt(gross) : "-",
                    summary.right() - 7, sy, 0xece4cf, -1);
            sy += 13;
            Text.draw(Text.small, "Sales tax (" + taxText() + "%)", summary.x + 7, sy,
                    0x6e6b5d, -1);
            Text.right(Text.small, gross > 0 ? "-" + MarketData.fmt(tax) : "-",
                    summary.right() - 7, sy, 0xec8a2c, -1);
            sy += 13;
            Text.draw(Text.small, "You get", summary.x + 7, sy, 0xece4cf, -1);
            Text.right(Text.bold, gross > 0 ? MarketData.fmt(net) + " coins" : "-",
                    summary.right() - 7, sy - 1, Theme.EMERALD_LIGHT, 0);
        }

        boolean roomSlot = state.slotsUsed < state.slotLimit;
        // The raw typed quantity is checked against the stack too, so an amount above it disables
        // listing rather than listing less. A closed market also blocks it.
        boolean enabled = q > 0 && price > 0 && sellQty.value() <= s.owned
                && roomSlot && !busy(now) && !state.closed();
        String label = busy(now) ? "Working..."
                : !roomSlot ? "All offer slots in use" : "List for sale";
        lastSellButton = btn;
        boolean fire = Widgets.button(ctx, btn, K_BTN + 80, label,
                Widgets.ButtonStyle.PRIMARY, enabled);
        // Enter lists from either field while the button would be enabled.
        if (fire || (enter && (sellQty.focused() || sellPrice.focused()) && enabled && !confirm.isOpen())) {
            int[] qv = MarketData.split(q);
            int[] pv = MarketData.split(price);
            String body = "List " + MarketData.fmt(q) + " x " + s.name + " at "
                    + MarketData.fmt(price) + " each? When it all sells you get "
                    + MarketData.fmt(net) + " coins (after the " + taxText() + "% tax)."
                    + (warn != null && price * 2 < suggest ? " That's far below the usual price!" : "");
            // The dialog uses its danger style only for the below-half-price case, not for the
            // cheaper-listings warning.
            ask("List for sale", body, "List it", warn != null && price * 2 < suggest,
                    "sell", new int[] { (sellSlot * 10_000) + qv[0], qv[1], pv[0], pv[1] }, now);
        }
        // Slot usage under the button.
        if (frame == null) {
            // In compact the slot count is shown only before a slot is picked.
            renderSlotsInfo(btn.x, btn.bottom() + 4, btn.w);
        }
    }

    private void renderSlotsInfo(int x, int y, int w) {
        // The donator line is added only when this player's limit is below the top limit.
        String txt = "Offer slots: " + state.slotsUsed + " / " + state.slotLimit + " used"
                + (state.slotLimit < state.slotMax ? "  (donators get up to " + state.slotMax + ")" : "");
        Text.draw(Text.small, Text.fit(Text.small, txt, w), x, y,
                state.slotsUsed >= state.slotLimit ? 0xec8a2c : 0x6e6b5d, -1);
    }

    /**
     * Draws a label on the left and a value fitted to the right, joined by dots every 3 px;
     * returns the next line's y, 14 px down.
     */
    private static int line(Rect r, int y, String head, String value, int ink) {
        Text.draw(Text.small, head, r.x, y, 0x6e6b5d, -1);
        int hw = Text.width(Text.small, head) + 8;
        Text.right(Text.small, Text.fit(Text.small, value, r.w - hw), r.right(), y, ink, 0);
        // A dotted leader between label and value.
        for (int x = r.x + hw; x < r.right() - Text.width(Text.small, Text.fit(Text.small, value, r.w - hw)) - 6; x += 3) {
            // The dots stop 6 px before the fitted value.
            Gfx.pixel(x, y + 9, Theme.WELL_EDGE, 200);
        }
        return y + 14;
    }

    /** Draws the sell grid; returns the clicked slot index, or -1. */
    private int renderInventoryGrid(UiContext ctx, Rect area, int cols, int cell, int gap) {
        // Hover, tooltip and clicks are only checked on cells that are not empty.
        List<MarketData.InvSlot> inv = state.inventory;
        int picked = -1;
        // The glow around the picked slot pulses between alpha 80 and 200.
        int pulse = (int) (80 + ctx.pulse() * 120);
        for (int i = 0; i < inv.size(); i++) {
            // Cells fill row by row from the top left; the slot index gives the column (i % cols)
            // and the row (i / cols).
            Rect c = new Rect(area.x + (i % cols) * (cell + gap),
                    area.y + (i / cols) * (cell + gap), cell, cell);
            MarketData.InvSlot s = inv.get(i);
            boolean over = !s.empty() && ctx.hover(c);
            // The offset of 256 keeps these hover keys clear of the K_MISC + 1 to + 12 ids given
            // to the fields and grids.
            float k = ctx.anim(K_MISC | (i + 256), over);
            boolean pick = i == sellSlot;
            Gfx.fillRoundRect(c.x, c.y, c.w, c.h, 3, 0x040505, 256);
            Gfx.gradientRoundRect(c.x + 1, c.y + 1, c.w - 2, c.h - 2, 2, 0x111613, 0x0a0d0c, 256);
            Gfx.roundRect(c.x + 1, c.y + 1, c.w - 2, c.h - 2, 2,
                    Gfx.mix(Theme.WELL_EDGE, 0xc8a24a, k), s.empty() ? 140 : 256);
            if (!s.empty()) {
                Icons.Style st = s.marketable() ? Icons.Style.NORMAL : Icons.Style.LOCKED;
                // A hovered icon lifts up to 1 px; items that can't be traded are drawn locked and
                // faded.
                Icons.drawItemFit(s.item, c.cx(), c.cy() - Math.round(k), 32, st, st == Icons.Style.NORMAL ? 256 : 200);
                // Stack counts show only for stacks above 1 that can be sold.
                if (s.amount > 1 && s.marketable()) {
                    Text.draw(Text.small, ItemGrid.shortAmount((int) Math.min(Integer.MAX_VALUE, s.amount)),
                            c.x + 2, c.y + 1, 0xffff00, 0);
                }
            }
            if (pick) {
                Gfx.glow(c.x, c.y, c.w, c.h, 3, Theme.EMERALD, pulse, 4);
                Gfx.roundRect(c.x, c.y, c.w, c.h, 3, Theme.EMERALD_LIGHT, 256);
            }
            if (over) {
                ctx.tooltip(c, K_MISC | (i + 256), s.marketable()
                        ? s.name + (s.guide > 0 ? " - guide " + MarketData.shortFmt(s.guide) : "")
                        : s.name + " can't be traded here");
                if (ctx.clicked(c)) {
                    picked = i;
                }
            }
        }
        return picked;
    }

    // ---- the offers tab -------------------------------------------------------------

    private void renderOffers(UiContext ctx, Rect body, boolean compact) {
        // Lists the offers in a scroll well and shows the collect box beside it, or under it in
        // compact.
        int boxW = 214;
        // Compact stacks the collect box under the offers instead of beside.
        Rect list;
        Rect box;
        // The compact strip is 64 px, and the list leaves a 6 px gap above it.
        if (compact) {
            box = body.bottomStrip(64);
            list = new Rect(body.x, body.y, body.w, body.h - 70);
        } else {
            box = new Rect(body.right() - boxW, body.y, boxW, body.h);
            list = new Rect(body.x, body.y, body.w - boxW - 10, body.h);
        }
        Text.draw(Text.small, "YOUR OFFERS", list.x + 2, list.y, 0x6e6b5d, -1);
        renderSlotsInfoRight(list.right() - 2, list.y);
        Rect listWell = new Rect(list.x, list.y + 13, list.w, list.h - 13);
        Widgets.well(listWell);
        Rect view = listWell.inset(3);
        List<MarketData.Offer> offers = state.offers;
        if (offers.isEmpty()) {
            Widgets.emptyState(view, BAG_GLYPH, "No offers yet",
                    "Sell something in the Sell tab, or place a buy offer from an item's card.");
        } else {
            int rowH = 50;
            // Offer cards are 50 px tall with the same 3 px gap as result rows.
            int content = offers.size() * (rowH + ROW_GAP) - ROW_GAP;
            int top = offerScroll.begin(ctx, view, content);
            int w = view.w - (content > view.h ? ScrollArea.gutter() : 0);
            for (int i = 0; i < offers.size(); i++) {
                int ry = i * (rowH + ROW_GAP);
                if (!offerScroll.visible(ry, rowH)) {
                    continue;
                }
                renderOfferCard(ctx, new Rect(view.x, view.y + ry - top, w, rowH), view,
                        offers.get(i), compact);
            }
            offerScroll.end(ctx);
        }
        renderCollect(ctx, box, compact);
    }

    private void renderSlotsInfoRight(int right, int y) {
        String txt = state.slotsUsed + " / " + state.slotLimit + " slots used";
        Text.right(Text.small, txt, right, y, state.slotsUsed >= state.slotLimit
                ? 0xec8a2c : 0x6e6b5d, -1);
    }

    /**
     * A complete offer shows a badge in place of its cancel button, so only open offers can be
     * cancelled.
     */
    private void renderOfferCard(UiContext ctx, Rect rr, Rect view, MarketData.Offer o, boolean compact) {
        long now = ctx.now;
        boolean over = view.contains(ctx.mouseX, ctx.mouseY) && ctx.hover(rr);
        float a = ctx.anim(K_OFFER | (o.id & 0xffffffL), over);
        Gfx.fillRoundRect(rr.x, rr.y, rr.w, rr.h, 4, 0x070908, 256);
        Gfx.gradientRoundRect(rr.x + 1, rr.y + 1, rr.w - 2, rr.h - 2, 3,
                Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, a), Theme.CARD, 256);
        // The left stripe colour marks state: complete first, then buy against sell.
        int side = o.complete() ? Theme.EMERALD : (o.buy() ? 0x6fa8dc : 0xc8a24a);
        Gfx.fillRect(rr.x + 1, rr.y + 5, 2, rr.h - 10, side, 230);

        // Icon, kind, name, price, progress, and a cancel button.
        Rect iconBox = new Rect(rr.x + 7, rr.y + 8, 34, 34);
        Gfx.fillRoundRect(iconBox.x, iconBox.y, iconBox.w, iconBox.h, 4, 0x0a0d0c, 220);
        Gfx.roundRect(iconBox.x, iconBox.y, iconBox.w, iconBox.h, 4, Theme.WELL_EDGE, 256);
        Icons.drawItemFit(o.item, iconBox.cx(), iconBox.cy(), 32, Icons.Style.NORMAL, 256);

        int tx = iconBox.right() + 8;
        int btnW = compact ? 58 : 70;
        Rect cancel = new Rect(rr.right() - btnW - 8, rr.y + (rr.h - 22) / 2, btnW, 22);

        if (o.complete()) {
            Widgets.badge(rr.right() - Widgets.badgeWidth("Complete", false) - 10, rr.y + 10,
                    "Complete", Theme.EMERALD, null);
            Text.right(Text.small, "collect it", rr.right() - 10, rr.y + 28, 0x6e6b5d, -1);
        } else if (Widgets.button(ctx, cancel, K_OFFER | (o.id & 0xffffffL), "Cancel",
                Widgets.ButtonStyle.DANGER, !busy(now))) {
            int[] iv = MarketData.split(o.id);
            // The number left unfilled goes into the dialog text, saying what the collect box will
            // get.
            long left = o.quantity - o.filled;
            ask("Cancel offer",
                    "Cancel your " + (o.buy() ? "buy" : "sell") + " offer for " + o.name
                            + "? " + (o.buy()
                                    ? "The coins for the " + MarketData.fmt(left) + " not bought yet"
                                    : "The " + MarketData.fmt(left) + " not sold yet")
                            + " go to your collect box.",
                    "Cancel offer", true, "cancel", iv, now);
        }

        String kind = o.buy() ? "BUY" : "SELL";
        int kindCol = o.buy() ? 0x6fa8dc : 0xc8a24a;
        // The name is fitted to end before the badge or the button.
        int rightEdge = o.complete()
                ? rr.right() - Widgets.badgeWidth("Complete", false) - 16
                : cancel.x - 8;
        // badge returns its width; the name starts 6 px past the badge.
        int kx = Widgets.badge(tx, rr.y + 6, kind, kindCol, null) + tx + 6;
        String price = MarketData.fmt(o.price) + " ea";
        int priceW = Text.width(Text.small, price);
        Text.draw(Text.regular, Text.fit(Text.regular, o.name, rightEdge - kx - priceW - 10),
                kx, rr.y + 6, 0xece4cf, 0);
        Text.right(Text.small, price, rightEdge, rr.y + 8, 0xf2d98e, 0);
        Rect pr = new Rect(tx, rr.y + 27, Math.max(40, rightEdge - tx), 14);
        // A quantity of zero or less shows an empty bar rather than dividing by zero.
        float p = o.quantity <= 0 ? 0 : o.filled / (float) o.quantity;
        String fill = (o.buy() ? "Bought " : "Sold ") + MarketData.shortFmt(o.filled)
                + " / " + MarketData.shortFmt(o.quantity);
        Widgets.progressBar(ctx, pr, p, fill);

        // The tooltip says how long ago the offer was placed and how it fills.
        ctx.tooltip(rr, K_OFFER | (o.id & 0xffffffL), "Placed " + MarketData.ago(o.minutes)
                + (o.buy() ? " - fills from sellers at this price or lower"
                           : " - sells to the best buyers"));
    }

    /**
     * Both layouts send the same "collect" command with the same 3 s busy window and the same
     * button id.
     */
    private void renderCollect(UiContext ctx, Rect box, boolean compact) {
        long now = ctx.now;
        renderPane(box);
        List<MarketData.Boxed> contents = state.box;
        if (compact) {
            // A strip: title, the items across, and the collect button.
            Rect r = box.inset(6);
            Text.draw(Text.small, "COLLECT BOX", r.x, r.y, 0x6e6b5d, -1);
            Rect btn = new Rect(r.right() - 96, r.y + 14, 96, 30);
            lastCollectButton = btn;
            if (Widgets.button(ctx, btn, K_BTN + 90, busy(now) ? "Working..." : "Collect all",
                    Widgets.ButtonStyle.PRIMARY, !contents.isEmpty() && !busy(now))) {
                LansanorUi.sendCommand(11, "collect");
                busyUntil = now + 3000L;
            }
            if (contents.isEmpty()) {
                Text.draw(Text.small, Text.fit(Text.small, "Empty - sales and refunds land here.",
                        btn.x - r.x - 6), r.x, r.y + 24, 0xa39d88, -1);
            } else {
                int x = r.x;
                // The strip draws items at a 37 px pitch only while each fits before the button;
                // the rest are not shown.
                for (int i = 0; i < contents.size() && x + 34 < btn.x - 6; i++, x += 37) {
                    MarketData.Boxed b = contents.get(i);
                    Rect cell = new Rect(x, r.y + 13, 34, 34);
                    Gfx.fillRoundRect(cell.x, cell.y, cell.w, cell.h, 3, 0x0a0d0c, 230);
                    Gfx.roundRect(cell.x, cell.y, cell.w, cell.h, 3, Theme.WELL_EDGE, 256);
                    Icons.drawItemFit(b.item, cell.cx(), cell.cy(), 32, Icons.Style.NORMAL, 256);
                    if (b.amount > 1) {
                        Text.draw(Text.small, MarketData.shortFmt(b.amount), cell.x + 2, cell.y + 1,
                                0xffff00, 0);
                    }
                    ctx.tooltip(cell, K_BTN | (i + 200), MarketData.fmt(b.amount) + " waiting");
                }
            }
            return;
        }

        Rect r = box.inset(8);
        Text.draw(Text.bold, "Collect box", r.x, r.y, 0xf2d98e, 0);
        Text.draw(Text.small, "Sales, purchases and refunds wait here.", r.x, r.y + 16, 0xa39d88, -1);
        Rect grid = new Rect(r.x, r.y + 34, r.w, 130);
        Widgets.well(grid);
        if (contents.isEmpty()) {
            Widgets.emptyState(grid, COIN_GLYPH, "Empty", null);
        } else {
            // The full layout hands the box to an ItemGrid through a Cells view that reads
            // straight from the box list, so it always matches the latest state.
            boxGrid.slot = 36;
            boxGrid.gap = 4;
            boxGrid.render(ctx, grid.inset(2), new ItemGrid.Cells() {
                @Override
                public int count() {
                    return contents.size();
                }

                @Override
                public int itemId(int i) {
                    return contents.get(i).item;
                }

                @Override
                public int amount(int i) {
                    // Amounts above the int range are clamped to fit the grid's int count.
                    return (int) Math.min(Integer.MAX_VALUE, contents.get(i).amount);
                }

                @Override
                public Icons.Style style(int i) {
                    return Icons.Style.NORMAL;
                }

                @Override
                public String tooltip(int i) {
                    return MarketData.fmt(contents.get(i).amount) + " waiting";
                }

                @Override
                public boolean highlighted(int i) {
                    return false;
                }
            });
        }
        Rect btn = new Rect(r.x, grid.bottom() + 8, r.w, 30);
        lastCollectButton = btn;
        if (Widgets.button(ctx, btn, K_BTN + 90, busy(now) ? "Working..." : "Collect all",
                Widgets.ButtonStyle.PRIMARY, !contents.isEmpty() && !busy(now))) {
            LansanorUi.sendCommand(11, "collect");
            busyUntil = now + 3000L;
        }
        int sy = btn.bottom() + 12;
        Widgets.separator(r.x, sy, r.w);
        sy += 10;
        Text.draw(Text.small, "Offer slots", r.x, sy, 0x6e6b5d, -1);
        sy += 13;
        // A limit of 0 or less shows an empty bar rather than dividing by zero.
        Widgets.progressBar(ctx, new Rect(r.x, sy, r.w, 14),
                state.slotLimit <= 0 ? 0 : state.slotsUsed / (float) state.slotLimit,
                state.slotsUsed + " / " + state.slotLimit);
        sy += 20;
        if (state.slotLimit < state.slotMax) {
            sy += Text.paragraph(Text.small, "Donators get up to " + state.slotMax + " slots.",
                    r.x, sy, r.w, 2, 0x6e6b5d, -1);
        }
        sy += 6;
        // The closing note gets as many 12 px lines as fit, at least one.
        Text.paragraph(Text.small, "Offers trade by themselves at the best price, "
                + "even while you're offline. Sellers pay a " + taxText()
                + "% tax when something sells; buying is tax free.", r.x, sy, r.w,
                Math.max(1, (r.bottom() - sy) / 12), 0x6e6b5d, -1);
    }

    // ---- glyphs & probes ----------------------------------------------------------

    private static final Widgets.Glyph COIN_GLYPH = new Widgets.Glyph() {
        // The glyph ignores the colour and alpha passed in and always draws the gold coin at
        // radius 9.
        @Override
        public void draw(int cx, int cy, int color, int alpha) {
            coin(cx + 0.5f, cy + 0.5f, 9);
        }
    };
    private static final Widgets.Glyph SEARCH_GLYPH = new Widgets.Glyph() {
        @Override
        public void draw(int cx, int cy, int color, int alpha) {
            Icons.magnifier(cx + 1, cy + 1, 9, color, alpha);
        }
    };
    private static final Widgets.Glyph BAG_GLYPH = new Widgets.Glyph() {
        @Override
        public void draw(int cx, int cy, int color, int alpha) {
            // A rounded body with a ring above it for the handle, both in the colour passed in.
            Gfx.fillRoundRect(cx - 7, cy - 4, 14, 12, 4, color, alpha);
            Gfx.ring(cx, cy - 5, 4, 1.4f, color, alpha);
        }
    };

    /** The selected item id, or -1. */
    public int selectedItem() {
        // Read-only accessors for outside callers; the rects are from the last frame that drew
        // them and may be null before then.
        return selectedItem;
    }

    public int rowCount() {
        return rows.size();
    }

    public int totalRows() {
        // Negative until a page has reported a total.
        return total;
    }

    public int tab() {
        return tab;
    }

    public boolean confirmOpen() {
        return confirm.isOpen();
    }

    public boolean detailShown() {
        // True only once a detail for the current selection has arrived.
        return detail != null && detail.item == selectedItem;
    }

    public Rect firstRowRect() {
        return lastFirstRow;
    }

    public Rect buyButtonRect() {
        return lastBuyButton;
    }

    public Rect sellButtonRect() {
        return lastSellButton;
    }

    public Rect collectButtonRect() {
        return lastCollectButton;
    }

    /** Switch to a tab and focus its first field. */
    public void showTab(int index) {
        // Sets the tab directly, without the click path's side effects: the sort menu state and
        // the sell item's selection are left as they are.
        tab = index;
        if (index == 0) {
            focusSearch();
        } else {
            focus(null);
        }
    }

    /** Pick a sellable inventory slot by index. */
    public void pickSellSlot(int index) {
        // Unlike a grid click, this always resets the quantity to the whole stack and the price to
        // guide or cheapest, even for the item already chosen.
        MarketData.InvSlot s = slot(index);
        if (s != null && s.marketable()) {
            sellSlot = index;
            sellBase = s.base;
            sellQty.max = Math.max(1L, Math.min(Integer.MAX_VALUE, s.owned));
            sellQty.set(s.owned);
            sellPrice.set(s.guide > 0 ? s.guide : s.cheapest);
            focus(sellPrice);
            selectItem(s.base, null);
        }
    }

    /** Type text into the search box key by key, as a player would. */
    public void typeSearch(String text) {
        focusSearch();
        // Each character goes through onKey, so the debounce applies and the query is sent by a
        // later render.
        for (char ch : text.toCharArray()) {
            onKey(ch);
        }
    }

    /** Set the buy quantity by the same field typing uses. */
    public void setBuyQuantity(long qty) {
        // The quantity is stored directly; clamping to stock happens when the detail refreshes or
        // the buy box draws.
        buyQty.set(qty);
    }
}
