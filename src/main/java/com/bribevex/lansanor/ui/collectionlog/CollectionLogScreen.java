/*
 * Shows a collection log panel that has group tabs and an entry list on the left, and on the right
 * either the selected entry's header, filter and item grid, or the current search hits. Server
 * messages in onMessage fill three caches: the index of entries, per-entry details, and search
 * results, each tagged with a revision. The render pass reads those caches each frame and issues
 * follow-up commands through LansanorUi.sendCommand: entry requests for missing details, debounced
 * search queries, filter changes and reward claims. Input handlers and render-time clicks only
 * change selection, filter and search state, which the next frame picks up. One-shot flags carry
 * scroll-into-view requests from those handlers into the layout code that knows row positions.
 */
package com.bribevex.lansanor.ui.collectionlog;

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

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Collection Log - group tabs and an entry list on the left, the selected entry's
 * item grid (or search results) on the right.
 *
 * The server sends an index first, then the detail of one entry at a time as the UI
 * asks for it. Details for a different revision or an unknown entry are not used;
 * the screen asks the server to send the log again instead.
 *
 * Search queries are debounced and sent to the server, which answers with the hits.
 */
public final class CollectionLogScreen extends UiScreen {
    /**
     * Indexed by LocalDate month value minus one in date(), so position 0 is the first month.
     */
    private static final String[] MONTHS = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

    // Widget id namespaces.
    private static final long ROOT_KEY    = 1L << 41;
    /**
     * Each namespace sets bit 41 and puts a small tag in bits 32 and up, which leaves the low 32
     * bits free for callers to OR in a per-widget number such as a group index, entry id, segment
     * index or hit index.
     */
    private static final long TAB_KEY     = ROOT_KEY | (1L << 32);
    private static final long ROW_KEY     = ROOT_KEY | (2L << 32);
    private static final long TILE_KEY    = ROOT_KEY | (3L << 32);
    private static final long BUTTON_KEY  = ROOT_KEY | (4L << 32);
    private static final long SEGMENT_KEY = ROOT_KEY | (7L << 32);
    private static final long MISC_KEY    = ROOT_KEY | (5L << 32);
    private static final long HIT_KEY     = ROOT_KEY | (6L << 32);

    /**
     * Quiet time after the last keystroke before pumpSearch sends the query; every keystroke
     * pushes the deadline forward by this much.
     */
    private static final int SEARCH_DELAY_MS = 260;
    /**
     * Length of the gold unlock flash; renderGrid divides elapsed time by this to get a 0 to 1
     * fraction and drops the pulse once it reaches 1.
     */
    private static final int NEW_PULSE_MS = 6000;
    /**
     * Length of the highlight left on an item after a search jump; renderTile only draws it while
     * elapsed divided by this stays below 1.
     */
    private static final int FOCUS_PULSE_MS = 2600;
    /**
     * Tile edge and gap in pixels; renderGrid's column count, row offsets and reveal math all step
     * by TILE + TILE_GAP, which is 48.
     */
    private static final int TILE = 42;
    private static final int TILE_GAP = 6;

    /**
     * Null until the first type-1 message and again after onReset; render and the helpers that
     * read it either return early on null or are only reached after that check.
     */
    private CollectionLogData.Index index;
    /**
     * Entry details keyed by entry id. Cleared on a new revision and on every server-forced open,
     * so stale item lists are never mixed with a fresh index.
     */
    private final Map<Integer, CollectionLogData.Detail> details = new HashMap<Integer, CollectionLogData.Detail>();
    /**
     * Latest search response for the current revision; it may still belong to an older query,
     * which resultsCurrent detects by comparing the query text.
     */
    private CollectionLogData.Results results;

    /**
     * Selected entry id, or -1 when nothing is selected; tab is the group index shown in the left
     * list; filter is 0 for all items, 1 for obtained only and 2 for missing only, as filtered()
     * applies it.
     */
    private int selected = -1;
    private int tab = 0;
    private int filter = 0;
    /** Entry id we have an outstanding request for, or -1. */
    private int requested = -1;
    /**
     * Time of the last entry request, used by requestEntry to throttle repeats for the same id.
     */
    private long requestedAt = 0L;

    /**
     * Widget ids for the search field and the three scroll areas come from the MISC namespace so
     * they never meet the per-row or per-tile ids.
     */
    private final SearchField search = new SearchField(MISC_KEY + 1, 12);
    private final ScrollArea entryScroll = new ScrollArea(MISC_KEY + 2);
    private final ScrollArea gridScroll = new ScrollArea(MISC_KEY + 3);
    private final ScrollArea hitScroll = new ScrollArea(MISC_KEY + 4);

    /**
     * Last cleaned query actually sent to the server. Resetting it to empty makes pumpSearch send
     * the current query again even if the text is unchanged.
     */
    private String sentQuery = "";
    /**
     * Earliest time the pending query may be sent; 0 means it may go on the next frame.
     */
    private long searchDue = 0L;

    /**
     * Unlock flash start times. The key holds the entry id shifted left 20 bits ORed with the item
     * id, and renderGrid rebuilds the same key to look up a tile's pulse.
     */
    private final Map<Long, Long> pulses = new HashMap<Long, Long>();
    /**
     * Item to highlight after opening an item search hit, and when the highlight started; -1 means
     * no highlight.
     */
    private int focusItem = -1;
    private long focusAt;
    private final NewItemCelebration celebration = new NewItemCelebration();

    /**
     * Cleared at the start of every render and set by renderGrid when a tile is hovered, so the
     * hover card is drawn last, above everything else in the panel.
     */
    private Rect hoverRect;
    private CollectionLogData.Item hoverItem;

    /**
     * One-shot scroll requests: renderLeft consumes revealSelected once the selected row's offset
     * is known, and renderGrid consumes revealFocus once the focused item's row is known.
     */
    private boolean revealSelected = false;
    private boolean revealFocus = false;
    /**
     * Set when the claim button is clicked, which disables it and shows "Claiming..."; it is
     * cleared by the next detail message or by a server-forced open.
     */
    private boolean claimPending = false;

    public CollectionLogScreen() {
        super(2);
    }

    // -----------------------------------------------------------------------------------------
    //  Messages
    // -----------------------------------------------------------------------------------------

    @Override
    public void onMessage(int type, LansanorUiReader in) throws LansanorUiReader.MalformedException {
        // Type 1 carries a fresh index snapshot.
        if (type == 1) {
            CollectionLogData.Index fresh = CollectionLogData.readIndex(in);
            // Revision decides cache validity: with a different revision every cached detail and
            // search result is dropped, while the same revision keeps them.
            boolean newRevision = index == null || index.revision != fresh.revision;
            index = fresh;
            if (newRevision) {
                // A new snapshot invalidates everything we cached from the old one.
                details.clear();
                results = null;
                sentQuery = "";
            }
            // The filter is taken from the server on every index, so a local filter change is
            // overwritten whenever an index arrives.
            filter = fresh.filter;

            // On a forced open the screen also drops state kept under the same revision: the
            // search text, the details and the outstanding request. This way the opened view
            // starts from the server's selection and fetches fresh details.
            if (fresh.open) {
                // Server asked us to open right now - claim the foreground.
                requested = -1;
                details.clear();
                search.clear();
                sentQuery = "";
                results = null;
                claimPending = false;
                // A selected value of 0xFFFF makes the screen fall back to the first entry of
                // group 0; select is called without a request because render asks for any uncached
                // detail anyway.
                int pick = fresh.selected != 0xFFFF ? fresh.selected : firstEntryOf(0);
                select(pick, false);
                revealSelected = true;
                gridScroll.reset();
                // Opening happens after all state is reset, so the first frame already has the
                // selection, the reveal flag and a reset grid scroll.
                LansanorUi.open(this);
            } else if (index.entry(selected) == null) {
                // Our selection vanished in this snapshot - fall somewhere sensible.
                select(firstEntryOf(tab), false);
            }
        } else if (type == 2) {
            // Type 2 carries one entry's detail.
            CollectionLogData.Detail d = CollectionLogData.readDetail(in);
            // A detail is only accepted when an index exists, the revisions match and the entry id
            // is known; otherwise nothing is cached and an "open" command asks the server to
            // resend.
            if (index == null || d.revision != index.revision || index.entry(d.id) == null) {
                // Stale or unknown entry: ask the server to send the log again.
                LansanorUi.sendCommand(2, "open");
                return;
            }
            details.put(d.id, d);

            // Fold the authoritative numbers back into the index so the list, the
            // header and the tab counters agree with what we just learned.
            CollectionLogData.Entry e = index.entry(d.id);
            // The detail's count is clamped to the index's total; for example, a detail saying 12
            // for an entry with total 10 stores 10.
            e.obtained = Math.min(d.obtained, e.total);
            e.flags = d.flags;

            // The outstanding request is cleared only when this detail answers it, whereas any
            // accepted detail ends a pending claim.
            if (requested == d.id) requested = -1;
            claimPending = false;
        } else if (type == 3) {
            // Type 3 carries search results; results from another revision are ignored, and
            // accepted ones restart the hit list at the top.
            CollectionLogData.Results r = CollectionLogData.readResults(in);
            if (index == null || r.revision != index.revision) return;
            results = r;
            hitScroll.reset();
        } else if (type == 4) {
            // Type 4 reports a newly obtained item.
            CollectionLogData.NewItem n = CollectionLogData.readNewItem(in);
            onNewItem(n, System.currentTimeMillis());
        }
    }

    /**
     * Applies a new-item notice to the cached index and detail so the list, the header and the
     * grid update without a round trip, and starts the tile's unlock flash.
     */
    private void onNewItem(CollectionLogData.NewItem n, long now) {
        // The celebration toast is queued first, so it shows even when the index is missing or the
        // entry does not match.
        celebration.add(n);
        if (index == null) return;

        CollectionLogData.Entry e = index.entry(n.entry);
        // A different total means the cached entry does not describe the same item set, so nothing
        // cached is changed and no pulse starts.
        if (e == null || e.total != n.total) {
            // Unknown entry or a different item count: leave the index and pulses alone.
            return;
        }
        e.obtained = n.obtained;
        // When the notice says the page is complete, the value 1 is ORed into flags on the index
        // entry here and on the cached detail below.
        if (n.pageComplete()) e.flags |= 1;

        CollectionLogData.Detail d = details.get(e.id);
        if (d != null) {
            // Only a locked item with the matching id is unlocked; its count is raised to at least
            // 1 and its day is stored as whole days since the epoch, the unit date() expects.
            for (CollectionLogData.Item it : d.items) {
                if (it.id == n.item && !it.unlocked) {
                    it.unlocked = true;
                    it.count = Math.max(1L, it.count);
                    it.day = (int) (now / 86_400_000L);
                }
            }
            d.obtained = n.obtained;
            if (n.pageComplete()) d.flags |= 1;
        }

        // The pulse key matches the one renderGrid builds from the entry id and the tile's item
        // id.
        pulses.put(((long) e.id << 20) | n.item, now);
    }

    @Override
    public void onReset() {
        // Drops every cache and the selection so the next render shows the loading state until a
        // new index arrives.
        index = null;
        details.clear();
        results = null;
        celebration.clear();
        pulses.clear();
        selected = -1;
        requested = -1;
    }

    @Override
    public void onOpen() {
        // The search field gets focus on open, so typing goes straight into it.
        search.setFocused(true);
    }

    // -----------------------------------------------------------------------------------------
    //  Input
    // -----------------------------------------------------------------------------------------

    @Override
    public boolean onKey(int key) {
        // 10 and 13 are Enter.
        if (key == 10 || key == 13) {
            // Enter opens the first hit, but only when the visible results belong to the text now
            // in the field, so it never jumps to a hit from an older query.
            if (searching() && results != null && results.hits.length > 0 && resultsCurrent()) {
                openHit(results.hits[0], System.currentTimeMillis());
            }
            // Every key, Enter included, is reported as handled.
            return true;
        }
        // The debounce restarts only when the field reports that the key changed its text.
        if (search.key(key)) onSearchChanged(System.currentTimeMillis());
        return true;
    }

    @Override
    public boolean onEscape() {
        // Escape first clears a non-empty search and keeps the screen open.
        if (!search.isEmpty()) {
            search.clear();
            onSearchChanged(System.currentTimeMillis());
            return true;
        }
        // An empty search returns false, leaving Escape to the caller's default handling.
        return false;
    }

    private boolean searching() {
        // Searching is decided on the cleaned query, so text that cleanQuery reduces to empty
        // counts as not searching.
        return !CollectionLogData.cleanQuery(search.text()).isEmpty();
    }

    private boolean resultsCurrent() {
        // Results are current only when their query equals the cleaned field text; otherwise they
        // belong to an earlier query.
        return results != null && results.query.equals(CollectionLogData.cleanQuery(search.text()));
    }

    private void onSearchChanged(long now) {
        // Each change moves the send time 260 ms ahead of now.
        searchDue = now + SEARCH_DELAY_MS;
        // Clearing sentQuery when the field empties means retyping the same query later sends it
        // again.
        if (!searching()) sentQuery = "";
    }

    /** Sends the debounced server query once the typing pauses. */
    private void pumpSearch(long now) {
        // Example: keys at 1000 ms and 1100 ms set the due time to 1360 ms; frames before that
        // return early, the first frame at or after 1360 ms sends once, and later frames skip
        // because q equals sentQuery.
        String q = CollectionLogData.cleanQuery(search.text());
        if (q.isEmpty() || q.equals(sentQuery) || now < searchDue) return;
        sentQuery = q;
        LansanorUi.sendCommand(2, "search", CollectionLogData.encodeQuery(q));
    }

    /**
     * Returns the first entry of the group in index order.
     */
    private int firstEntryOf(int group) {
        if (index == null) return -1;
        for (CollectionLogData.Entry e : index.entries) {
            if (index.group(e) == group) return e.id;
        }
        // With no entry in the group, or no index, this returns -1.
        return -1;
    }

    /**
     * Selecting an unknown id, or any id without an index, clears the selection instead of keeping
     * a stale one.
     */
    private void select(int id, boolean request) {
        if (index == null || index.entry(id) == null) {
            selected = -1;
            return;
        }
        boolean changed = id != selected;
        selected = id;
        // The tab always follows the selected entry's group, so selecting a search hit in another
        // group switches the left list too.
        tab = index.group(index.entry(id));
        // The grid scroll only resets when the selection actually changes, so reselecting the same
        // entry keeps its scroll position.
        if (changed) gridScroll.reset();
        if (request) requestEntry(id, System.currentTimeMillis());
    }

    private void requestEntry(int id, long now) {
        // A repeat request for the same id within 1500 ms is skipped; render calls this every
        // frame while a detail is missing, so the command goes out at most about once every 1.5 s.
        if (requested == id && now - requestedAt < 1500) return;
        requested = id;
        requestedAt = now;
        LansanorUi.sendCommand(2, "entry", id);
    }

    private void selectTab(int group) {
        // Clicking the active tab does nothing unless a search is showing, in which case the
        // search is cleared and the tab's list comes back.
        if (group == tab && !searching()) return;
        search.clear();
        sentQuery = "";
        tab = group;
        entryScroll.reset();
        // The new tab's first entry is selected and requested; an empty group yields -1 and leaves
        // nothing selected.
        select(firstEntryOf(group), true);
    }

    private void setFilter(int f) {
        // Changing the filter resets the grid scroll and tells the server the new value.
        if (f == filter) return;
        filter = f;
        gridScroll.reset();
        LansanorUi.sendCommand(2, "filter", f);
        // Search results honour the filter too, so send the query again right away.
        if (searching()) { sentQuery = ""; searchDue = 0L; }
    }

    /**
     * Leaves search mode and selects the hit's entry with a request, then scrolls the list to it.
     */
    private void openHit(CollectionLogData.Hit h, long now) {
        search.clear();
        sentQuery = "";
        select(h.entry, true);
        revealSelected = true;
        // For an item hit, the item is focused so renderGrid scrolls to it and renderTile
        // highlights it.
        if (!h.isEntry()) {
            focusItem = h.item;
            focusAt = now;
            revealFocus = true;
            // If the hit is hidden by the active filter, relax it so it isn't missing
            // from the grid we're about to show.
            if (filter != 0
                    && (filter == 1) != h.unlocked) {
                // The filter is relaxed when it would hide the hit: an unlocked item under filter
                // 2 makes (false != true) true, and a locked item under filter 1 makes (true !=
                // false) true, while a locked item under filter 2 keeps the filter.
                setFilter(0);
            }
        } else {
            // An entry hit clears any earlier item focus.
            focusItem = -1;
        }
    }

    // -----------------------------------------------------------------------------------------
    //  Presentation helpers
    // -----------------------------------------------------------------------------------------

    private List<CollectionLogData.Item> filtered(CollectionLogData.Detail d) {
        // Builds a new list in item order; filter 0 keeps every item, and filters 1 and 2 keep
        // only unlocked or only locked items.
        List<CollectionLogData.Item> out = new ArrayList<CollectionLogData.Item>(d.items.length);
        for (CollectionLogData.Item it : d.items) {
            if (filter == 0) { out.add(it); continue; }
            boolean wanted = filter == 1;
            if (it.unlocked == wanted) out.add(it);
        }
        return out;
    }

    /** Completion as a tidy percentage. Rounded so a single missing item never reads 100%. */
    static String percent(int got, int total) {
        // A non-positive total reads 0%.
        if (total <= 0) return "0%";
        // Works in tenths of a percent, clamped to 999 while incomplete. For example, 1999 of 2000
        // rounds to 1000 and is clamped to 999, giving "99.9%"; 1 of 3 gives 333, which is
        // "33.3%"; and 1 of 2 gives 500, which is "50%".
        long tenths = Math.round(got * 1000.0 / total);
        if (got < total) tenths = Math.min(tenths, 999);
        return (tenths % 10 == 0) ? (tenths / 10) + "%" : (tenths / 10) + "." + (tenths % 10) + "%";
    }

    /** Thousands separated, which is how game numbers read. */
    static String number(long n) {
        // Inserts a comma before every digit that has a multiple of three digits after it; for
        // "1234567" that happens before the 2 and before the 5, giving "1,234,567".
        String s = Long.toString(n);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) b.append(',');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    static String date(int day) {
        // Zero or negative days mean no date is known, and hoverCard then omits the line;
        // otherwise the epoch day formats as day of month, short month name and year.
        if (day <= 0) return null;
        LocalDate d = LocalDate.ofEpochDay(day);
        return d.getDayOfMonth() + " " + MONTHS[d.getMonthValue() - 1] + " " + d.getYear();
    }

    private String subtitle() {
        // Needs a non-null index; render only calls it after checking index.
        int done = 0;
        for (CollectionLogData.Entry e : index.entries) if (e.complete()) done++;
        return index.entries.length + " entries  -  " + done + " complete";
    }

    // -----------------------------------------------------------------------------------------
    //  Rendering
    // -----------------------------------------------------------------------------------------

    @Override
    public int preferredWidth() { return 700; }

    @Override
    public int preferredHeight() { return 456; }

    @Override
    public void render(UiContext ctx, Rect panel) {
        // Hover state is rebuilt each frame, so a card never outlives the tile that produced it.
        hoverItem = null;
        hoverRect = null;
        // The debounced search is pumped from render because this screen has no separate tick.
        pumpSearch(ctx.now);

        // Panels narrower than 600 px switch to the compact layout: a narrower left column,
        // shorter tabs and headers, and count-free filter chips.
        boolean compact = panel.w < 600;
        // all[0] is the obtained count and all[1] the total, as renderTop reads them; without an
        // index both are 0.
        int[] all = index == null ? new int[]{0, 0} : index.overall();

        Widgets.Frame frame = Widgets.frame(ctx, panel, "Collection Log",
                index == null ? null : subtitle());
        // Closing returns at once, so nothing is drawn for a panel that is going away.
        if (frame.closeClicked) { LansanorUi.close(); return; }
        Rect inner = frame.content.inset(8, 6);

        // Without an index only the loading state is drawn, so everything below may assume index
        // is non-null.
        if (index == null) {
            Widgets.emptyState(inner, null, "Loading your collection...", "One moment.");
            return;
        }

        // Ask for the selected entry's detail whenever it isn't cached.
        if (selected >= 0 && !details.containsKey(selected)) {
            // A missing detail is requested every frame, and requestEntry throttles the actual
            // commands.
            requestEntry(selected, ctx.now);
        }

        // The left column is clamped between 160 and 186 px from a quarter of the panel; for
        // example, a 700 px panel gives 175, and a 900 px panel gives 186.
        int leftW = compact ? 142 : Math.min(186, Math.max(160, panel.w / 4));
        int topH = 30;

        Rect top = new Rect(inner.x, inner.y, inner.w, topH);
        renderTop(ctx, top, all, compact, leftW);

        // The body starts 9 px under the top strip, leaving room for the separator drawn at 3 px.
        int bodyY = top.bottom() + 9;
        Widgets.separator(inner.x + 2, top.bottom() + 3, inner.w - 4);

        Rect left = new Rect(inner.x, bodyY, leftW, inner.bottom() - bodyY);
        // The right pane starts 12 px after the left column; the two seam lines are drawn at 5 and
        // 6 px into that gap.
        Rect right = new Rect(left.right() + 6 + 6, bodyY, inner.right() - (left.right() + 6 + 6), inner.bottom() - bodyY);

        renderLeft(ctx, left, compact);
        // Two faint lines form a seam between the panes without a hard border.
        Gfx.vline(left.right() + 3 + 2, bodyY + 2, left.h - 4, 0x040505, 160);
        Gfx.vline(left.right() + 3 + 3, bodyY + 2, left.h - 4, 0x3E3013, 120);

        // Search mode replaces the entry view entirely while the cleaned query is non-empty.
        if (searching()) renderResults(ctx, right, compact);
        else renderEntry(ctx, right, compact);

        // The card is positioned against the whole panel, so it may extend past the grid well.
        if (hoverItem != null) hoverCard(ctx, panel, hoverRect, hoverItem);
    }

    // ---- Top strip: search and overall completion --------------------------------------------

    private void renderTop(UiContext ctx, Rect r, int[] all, boolean compact, int leftW) {
        // The search field is right-aligned and vertically centred in the strip, and the totals
        // box takes the width to its left minus a 16 px gap.
        int searchW = compact ? 150 : 210;
        Rect sr = new Rect(r.right() - searchW, r.y + (r.h - 24) / 2, searchW, 24);
        // render reports a text change, which restarts the debounce like a key press does.
        if (search.render(ctx, sr, compact ? "Search..." : "Search items or bosses...")) {
            onSearchChanged(ctx.now);
        }

        // Overall completion, in the panel body rather than the title bar.
        Rect box = new Rect(r.x, r.y, sr.x - 16 - r.x, r.h);
        // Layered gold medallion with a trophy.
        float mx = box.x + 13.5f, my = box.cy() + 0.5f;
        // Discs and rings are drawn from largest to smallest, so each later layer sits on top of
        // the earlier ones.
        Gfx.fillCircle(mx, my, 13f, 0x040505, 256);
        Gfx.fillCircle(mx, my, 12f, 0x7D6127, 256);
        Gfx.ring(mx, my, 12f, 1.1f, 0xC8A24A, 256);
        Gfx.fillCircle(mx, my, 10f, 0x151C18, 256);
        ClGlyphs.trophy(mx, my, 6.5f, 0xF2D98E, 256);

        int tx = box.x + 34;
        // The fill fraction is 0 when the total is 0, avoiding a division by zero.
        float p = all[1] == 0 ? 0f : (float) all[0] / all[1];
        String pct = percent(all[0], all[1]);
        Text.draw(Text.small, "TOTAL COLLECTION", tx, r.y + 1, 0x6E6B5D, -1);
        String count = number(all[0]) + " / " + number(all[1]);
        int right = box.right();
        int pw = Text.width(Text.bold, pct);
        // The percentage is right-aligned to the box, and the count is placed 8 px to its left.
        Text.draw(Text.bold, pct, right - pw, r.y - 1, Theme.EMERALD_LIGHT, 0);
        int cw = Text.width(Text.small, count);
        Text.draw(Text.small, count, right - pw - 8 - cw, r.y + 1, 0xECE4CF, 0);

        Rect bar = new Rect(tx, r.y + 16, right - tx, 11);
        // The bar is shown as complete only when the total is non-zero and fully obtained.
        ClGlyphs.bar(ctx, bar, p, all[1] > 0 && all[0] == all[1], true);
        // The tooltip covers the whole totals box, not just the bar.
        ctx.tooltip(new Rect(box.x, r.y, box.w, r.h), MISC_KEY + 10,
                number(all[0]) + " of " + number(all[1]) + " collection slots (" + pct + ")");
    }

    // ---- Left column: tabs, then the scrolling entry list -------------------------------------

    private void renderLeft(UiContext ctx, Rect r, boolean compact) {
        // Group tabs, each showing its own completion so the player can see where their
        // collection stands without drilling in.
        int th = compact ? 23 : 25;
        // Tabs stack top-down, each th px tall plus a 1 px gap.
        int y = r.y;
        boolean srch = searching();
        for (int g = 0; g < index.groups.length; g++) {
            int[] tp = index.groupProgress(g);
            // A group counts as done only with a non-zero total, so an empty group never gets a
            // check.
            boolean done = tp[1] > 0 && tp[0] == tp[1];
            Rect tabRect = new Rect(r.x, y, r.w, th);
            String c = tp[0] + "/" + tp[1];
            // A tab looks active only when it is the current tab and no search is showing,
            // matching selectTab's rule that clicking it during a search clears the search.
            if (Widgets.tab(ctx, tabRect, TAB_KEY | g,
                    index.groupIcons[g] != 0xFFFF ? index.groupIcons[g] : 0,
                    null, index.groups[g], c, !srch && tab == g)) {
                selectTab(g);
            }
            // The check sits just left of the count text, so its position follows the width of
            // that text.
            if (done) ClGlyphs.check(tabRect.right() - Text.width(Text.small, c) - 13, tabRect.cy() + 0.5f, 3.5f, 0xF2D98E, 256);
            // Tooltip ids add 0x100 to the tab's id so they differ from the tab widget's own id.
            ctx.tooltip(tabRect, TAB_KEY | 0x100 | g,
                    index.groups[g] + ": " + tp[0] + " / " + tp[1] + " (" + percent(tp[0], tp[1]) + ")");
            y += th + 1;
        }

        // The well that holds the scrolling list.
        y += 5;
        // The list well fills the rest of the column below the tabs.
        Rect list = new Rect(r.x, y, r.w, r.bottom() - y);
        Widgets.well(list);
        Rect inner = list.inset(3);

        // Categories only earn a header when the tab actually mixes them; a single
        // category tab is just a flat list of its own entries.
        List<Object> rows = new ArrayList<Object>();
        // The first pass counts changes of category among the tab's entries in index order; only a
        // count above 1 turns on headers.
        int lastCat = -1;
        int cats = 0;
        for (CollectionLogData.Entry e : index.entries) {
            if (index.group(e) == tab && e.category != lastCat) { lastCat = e.category; cats++; }
        }
        lastCat = -1;
        // The second pass builds the rows as a mixed list: a String is a category header and an
        // Entry is a row.
        for (CollectionLogData.Entry e : index.entries) {
            if (index.group(e) != tab) continue;
            if (cats > 1 && e.category != lastCat) {
                rows.add(index.categories[e.category]);
            }
            lastCat = e.category;
            rows.add(e);
        }

        // Entry rows take rowH plus a 2 px gap and headers take catH; the same heights are used
        // for measuring, for scrolling and for drawing.
        int rowH = 30;
        int catH = 17;
        int content = 0;
        int selY = -1;
        for (Object o : rows) {
            // Records the selected row's content offset so a pending reveal can scroll to it.
            if (o instanceof CollectionLogData.Entry && ((CollectionLogData.Entry) o).id == selected) selY = content;
            content += o instanceof String ? catH : rowH + 2;
        }
        // The reveal flag is only consumed once the selected row is found in this tab's list;
        // otherwise it waits for a later frame.
        if (revealSelected && selY >= 0) {
            revealSelected = false;
            entryScroll.revealNext(selY, rowH);
        }

        // begin returns the scroll offset; each row is drawn at its content offset minus that
        // value.
        int top = entryScroll.begin(ctx, inner, content);
        // Rows stop short of the scrollbar gutter.
        int cx = inner.x, w = inner.w - ScrollArea.gutter() + 2;
        int yy = 0;
        for (Object o : rows) {
            int h = o instanceof String ? catH : rowH + 2;
            // Rows outside the visible range are skipped but still advance the offset.
            if (entryScroll.visible(yy, h)) {
                int ry = inner.y + yy - top;
                if (o instanceof String) {
                    // Headers are upper-cased, followed by a fading rule that runs to the row's
                    // right edge.
                    String title = ((String) o).toUpperCase();
                    Text.draw(Text.small, title, cx + 5, ry + 4, 0x7D6127, -1);
                    int lx = cx + 9 + Text.width(Text.small, title);
                    Gfx.hlineFade(lx, ry + 9, w - (lx - cx) - 2, 0x3E3013, 220);
                } else {
                    // The list's inner rect is passed as the clip so the row can ignore the mouse
                    // outside the visible area.
                    renderEntryRow(ctx, new Rect(cx, ry, w, rowH), inner, (CollectionLogData.Entry) o);
                }
            }
            yy += h;
        }
        // end is called after all rows, closing the scroll area opened by begin.
        entryScroll.end(ctx);
    }

    private void renderEntryRow(UiContext ctx, Rect r, Rect clip, CollectionLogData.Entry e) {
        // Hover and click need the mouse inside the list clip, so a row scrolled partly out of
        // view doesn't react to the pointer beyond the well.
        boolean inView = clip.contains(ctx.mouseX, ctx.mouseY);
        boolean hover = inView && ctx.hover(r);
        // The selection highlight is hidden while searching, since the right pane then shows hits
        // rather than this entry.
        boolean sel = e.id == selected && !searching();
        // Hover and selection each get their own animation id, so the two blends fade
        // independently.
        float h = ctx.anim(ROW_KEY | e.id, hover);
        float a = ctx.anim(ROOT_KEY | (8L << 32) | e.id, sel, 160);
        boolean done = e.complete();

        // Card colours blend toward the hover and selected states.
        int topCol = Gfx.mix(Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, h), Theme.CARD_SELECTED, a);
        // The hover blend is applied first and the selection blend over it, so a selected row
        // keeps its selected colour while hovered.
        int botCol = Gfx.mix(Gfx.mix(Theme.CARD, Gfx.shade(Theme.CARD_HOVER, -6), h), Gfx.shade(Theme.CARD_SELECTED, -10), a);

        // Both the glow and the emerald border scale with the selection blend, so they fade in and
        // out together.
        if (a > 0) Gfx.glow(r.x, r.y, r.w, r.h, 4, Theme.EMERALD,
                (int) ((50 + ctx.pulse() * 60) * a), 3);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x070908, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, topCol, botCol, 256);
        Gfx.hline(r.x + 3, r.y + 1, r.w - 6, 0xFFFFFF, (int) (12 + 10 * h));
        if (a > 0) {
            Gfx.roundRect(r.x, r.y, r.w, r.h, 4, Theme.EMERALD, (int) (220 * a));
            // The selection cue sits on the row's inner edge and stays inside the card.
            Gfx.fillRect(r.x + 1, r.y + 5, 2, r.h - 10, Theme.EMERALD_LIGHT, (int) (256 * a));
        } else if (h > 0) Gfx.roundRect(r.x, r.y, r.w, r.h, 4, 0x7D6127, (int) (200 * h));
        else if (done) Gfx.roundRect(r.x, r.y, r.w, r.h, 4, 0x3E3013, 256);

        // The fraction is right-aligned; the name gets the space left of it, and 8 px more are
        // kept for the check on complete entries.
        String frac = e.obtained + "/" + e.total;
        int fw = Text.width(Text.small, frac);
        int nx = r.right() - 7 - fw;
        // Name colour: gold when selected, a gold-leaning mix when complete, and otherwise a light
        // tone that brightens with hover.
        int name = sel ? 0xF2D98E : (done ? Gfx.mix(0xF2D98E, 0xECE4CF, 0.35f) : Gfx.mix(0xECE4CF, 0xFFFFFF, h));
        Text.draw(Text.regular, Text.fit(Text.regular, e.name, nx - (r.x + 8) - (done ? 16 : 8)),
                r.x + 8, r.y + 4, name, 0);
        Text.draw(Text.small, frac, nx, r.y + 5, done ? 0xF2D98E : (e.obtained > 0 ? 0xA39D88 : 0x6E6B5D), 0);
        if (done) ClGlyphs.check(nx - 8, r.y + 10.5f, 3.3f, 0xF2D98E, 256);

        // Progress bar on a dark track: gold once complete, emerald before.
        Rect bar = new Rect(r.x + 8, r.y + 21, r.w - 15, 4);
        Gfx.fillRoundRect(bar.x, bar.y, bar.w, bar.h, 2, 0x040505, 256);
        Gfx.fillRect(bar.x + 1, bar.y + 1, bar.w - 2, bar.h - 2, 0x0D110F, 256);
        // The fill width is proportional to the inner track. For example, a 160 px bar has a 158
        // px track, and 3 of 10 gives 47.4, which rounds to 47.
        int fwid = e.total == 0 ? 0 : Math.round((float) ((bar.w - 2) * e.obtained) / e.total);
        if (fwid > 0) Gfx.gradientV(bar.x + 1, bar.y + 1, fwid, bar.h - 2,
                done ? 0xF2D98E : Theme.EMERALD_LIGHT, done ? 0xC8A24A : Theme.EMERALD, 256);

        // Clicking a row selects and requests its entry and drops any search-jump focus.
        if (inView && ctx.clicked(r)) {
            select(e.id, true);
            focusItem = -1;
        }
    }

    // ---- Right column: the selected entry -----------------------------------------------------

    private void renderEntry(UiContext ctx, Rect r, boolean compact) {
        // The selection may be -1 or missing from this tab, which shows an empty state.
        CollectionLogData.Entry e = index.entry(selected);
        if (e == null) {
            Widgets.emptyState(r, null, "Nothing here yet", "This tab has no entries.");
            return;
        }
        CollectionLogData.Detail d = details.get(e.id);
        // The detail's numbers are used when cached, otherwise the index entry's, so the header
        // shows something before the detail arrives.
        boolean done = d != null ? d.complete() : e.complete();
        int obtained = d != null ? d.obtained : e.obtained;
        int total = d != null ? d.total : e.total;

        // ---- Header: icon medallion, title, kill count ------------------------------------
        int headH = compact ? 56 : 64;
        // The header is drawn in layers: dark base, gradient fill, a left fade, a top highlight
        // and a border whose colour depends on completion.
        Rect head = new Rect(r.x, r.y, r.w, headH);
        Gfx.fillRoundRect(head.x, head.y, head.w, head.h, 4, 0x040505, 256);
        // Completion washes the entry header gold; otherwise a quiet neutral tint.
        Gfx.gradientRoundRect(head.x + 1, head.y + 1, head.w - 2, head.h - 2, 3,
                done ? Gfx.mix(0x2A2A1A, Theme.CARD_TOP, 0.4f) : Gfx.mix(Theme.CARD_SELECTED, Theme.CARD_TOP, 0.55f),
                0x0E1311, 256);
        ClGlyphs.fadeH(head.x + 1, head.y + 1, Math.min(260, head.w - 2), head.h - 2,
                done ? 0xC8A24A : Theme.EMERALD, 46);
        Gfx.hline(head.x + 4, head.y + 1, head.w - 8, 0xFFFFFF, 16);
        Gfx.roundRect(head.x + 1, head.y + 1, head.w - 2, head.h - 2, 3,
                done ? 0x7D6127 : Theme.CARD_EDGE_LIGHT, 256);

        // The entry icon in a small layered socket at the left.
        int mr = compact ? 21 : 24;
        // The icon socket's centre is mr + 10 px from the header's left edge.
        int mcx = head.x + 10 + mr;
        float mx = mcx + 0.5f, my = head.cy() + 0.5f;
        Gfx.fillCircle(mx, my, mr + 3, 0x040505, 256);
        Gfx.fillCircle(mx, my, mr + 2, done ? 0xC8A24A : 0x7D6127, 256);
        Gfx.ring(mx, my, mr + 2, 1.2f, done ? 0xF2D98E : 0xC8A24A, 256);
        Gfx.fillCircle(mx, my, mr - 1, 0x040505, 256);
        // A faint radial recess behind the icon.
        for (int i = mr - 2; i > 0; i -= 2) {
            // Discs shrink in 2 px radius steps from mr - 2, each shifted slightly upward,
            // building the recess under the icon.
            Gfx.fillCircle(mx, my - (mr - 2 - i) * 0.25f, i,
                    Gfx.mix(0x3A4D42, 0x0D1210, (float) i / mr), 256);
        }
        // Complete entries get a ring whose alpha pulses with ctx.pulse().
        if (done) Gfx.ring(mx, my, mr - 2, 1f, 0xF2D98E, (int) (120 + 80 * ctx.pulse()));
        Icons.drawLarge(e.icon, Math.round(mx), Math.round(my), compact ? 34 : 40, Icons.Style.NORMAL, 256);

        int kw = 0;
        // The kill count box only appears once a detail says it has a count; its width then
        // narrows the title area.
        if (d != null && d.hasKc()) {
            // Kill count box on the header's right.
            String kc = number(d.kc);
            // An empty label falls back to "Count".
            String label = d.kcLabel.isEmpty() ? "Count" : d.kcLabel;
            // The box is as wide as the wider of the number and the upper-cased label, plus 22 px
            // padding.
            kw = Math.max(Text.width(Text.bold, kc), Text.width(Text.small, label.toUpperCase())) + 22;
            Rect box = new Rect(head.right() - 8 - kw, head.y + 9, kw, head.h - 18);
            Gfx.fillRoundRect(box.x, box.y, box.w, box.h, 4, 0x000000, 90);
            Gfx.roundRect(box.x, box.y, box.w, box.h, 4, Theme.WELL_EDGE, 256);
            Gfx.hline(box.x + 3, box.y, box.w - 6, 0x3E3013, 256);
            Text.center(Text.small, label.toUpperCase(), box.cx(), box.y + 4, 0x6E6B5D, -1);
            Text.center(Text.bold, kc, box.cx(), box.y + (box.h > 34 ? 19 : 16), 0xF2D98E, 0);
            ctx.tooltip(box, MISC_KEY + 11, label + ": " + kc);
        }
        // Text starts 12 px right of the icon socket's edge.
        int tx = Math.round(mr + mx + 12);
        // The text area ends 10 px before the header edge, or before the count box plus an 8 px
        // gap when that box is shown.
        int tRight = head.right() - 10 - (kw > 0 ? kw + 8 : 0);

        Text.draw(Text.small, Text.fit(Text.small, index.categories[e.category].toUpperCase(), tRight - tx),
                tx, head.y + (compact ? 6 : 8), 0x6E6B5D, -1);
        int ty = head.y + (compact ? 18 : 21);
        String pct = percent(obtained, total);
        String count = obtained + " / " + total;
        int pctW = Text.width(Text.bold, pct);
        int countW = Text.width(Text.small, count);
        Text.draw(Text.bold, pct, tRight - pctW, ty, done ? 0xF2D98E : Theme.EMERALD_LIGHT, 0);
        Text.draw(Text.small, count, tRight - pctW - 7 - countW, ty + 2, 0xECE4CF, 0);
        // The name gets what remains after the percentage, the count, 16 px spacing and, when
        // complete, the badge with its gap.
        int nmax = tRight - tx - pctW - countW - 16 - (done ? Widgets.badgeWidth("Complete", false) + 8 : 0);
        String name = Text.fit(Text.bold, e.name, nmax);
        Text.draw(Text.bold, name, tx, ty, 0xF2D98E, 0);
        if (done) {
            int bx = tx + Text.width(Text.bold, name) + 8;
            Widgets.badge(bx, ty, "Complete", 0xC8A24A, null);
        }
        // The header bar spans the same width as the text area.
        Rect bar = new Rect(tx, head.bottom() - (compact ? 16 : 19), tRight - tx, 10);
        ClGlyphs.bar(ctx, bar, total == 0 ? 0f : (float) obtained / total, done, true);

        // ---- Filter chips and the item grid ----------------------------------------------------
        int ctrl = head.bottom() + 7;
        int ctrlH = 22;

        // Chip counts come from the detail's items once it has arrived.
        int got = 0;
        // Obtained is counted from the detail's item flags rather than its summary number, so the
        // chips match what the filter would show.
        if (d != null) for (CollectionLogData.Item it : d.items) if (it.unlocked) got++;
        int totalItems = d != null ? d.items.length : total;

        String[] labels = {"All", "Obtained", "Missing"};
        // Without a detail the chip counts come from the index entry's obtained and total.
        int[] counts = {totalItems, d != null ? got : obtained, d != null ? totalItems - got : total - obtained};
        // The segmented control returns its box so the hint below can avoid overlapping it.
        Rect seg = segmented(ctx, r.x, ctrl, ctrlH, labels, counts, compact);

        // The claim button replaces the hint whenever the detail offers a reward, in compact mode
        // too.
        if (d != null && d.rewardAvailable()) {
            String actionLabel = claimPending ? "Claiming..." : "Claim reward";
            int bw = Text.width(Text.bold, actionLabel) + 26;
            Rect claim = new Rect(r.right() - bw, ctrl, bw, ctrlH);
            // The button is disabled while a claim is pending, so at most one claim command goes
            // out until a detail arrives.
            if (Widgets.button(ctx, claim, BUTTON_KEY | 1, actionLabel, Widgets.ButtonStyle.PRIMARY, !claimPending)) {
                claimPending = true;
                LansanorUi.sendCommand(2, "claim", e.id);
            }
            ctx.tooltip(claim, BUTTON_KEY | 2, "Completion reward: " + d.reward);
        } else if (!compact) {
            // The hint chosen depends on whether the detail has arrived and whether every item is
            // unlocked.
            String hint = d == null ? "Loading..." : got == totalItems && totalItems > 0
                    ? "Every item collected" : "Hover an item for details";
            int hx = r.right() - Text.width(Text.small, hint) - 2;
            // Yield to the segmented control rather than drawing behind it.
            if (hx > seg.right() + 8) {
                // The hint is right-aligned and skipped entirely when it would come within 8 px of
                // the chips.
                Text.draw(Text.small, hint, hx, Text.centerY(Text.small, ctrl, ctrlH), 0x6E6B5D, -1);
            }
        }

        // The grid well.
        int gy = ctrl + ctrlH + 7;
        Rect well = new Rect(r.x, gy, r.w, r.bottom() - gy);
        Widgets.well(well);
        Rect viewr = well.inset(3);

        // The well is drawn even while loading, so the layout does not jump when items arrive.
        if (d == null) {
            Widgets.emptyState(viewr, null, "Loading items...", null);
            return;
        }
        // When the filter leaves nothing, the empty state explains why: filter 2 means nothing is
        // missing, and anything else means nothing is obtained yet.
        List<CollectionLogData.Item> shown = filtered(d);
        if (shown.isEmpty()) {
            if (filter == 2) {
                Widgets.emptyState(viewr, CHECK_GLYPH, "Nothing missing!",
                        "You have every item from " + e.name + ".");
            } else {
                Widgets.emptyState(viewr, LOCK_GLYPH, "Nothing obtained yet",
                        d.hasKc() ? "Every kill is a chance. Good luck!" : "Your first one is out there.");
            }
            return;
        }
        // The entry and detail are passed on for the tile animation ids and for the footer.
        renderGrid(ctx, viewr, e, d, shown);
    }

    /**
     * Glyph adapters let Widgets.emptyState draw this screen's check, lock and magnifier shapes.
     */
    private static final Widgets.Glyph CHECK_GLYPH = new Widgets.Glyph() {
        @Override
        public void draw(int cx, int cy, int color, int alpha) {
            ClGlyphs.check(cx, cy + 0.5f, 7f, color, alpha);
        }
    };
    private static final Widgets.Glyph LOCK_GLYPH = new Widgets.Glyph() {
        @Override
        public void draw(int cx, int cy, int color, int alpha) {
            ClGlyphs.lock(cx + 0.5f, cy + 0.5f, 7f, color, alpha);
        }
    };
    private static final Widgets.Glyph SEARCH_GLYPH = new Widgets.Glyph() {
        @Override
        public void draw(int cx, int cy, int color, int alpha) {
            Icons.magnifier(cx + 1, cy + 1, 9f, color, alpha);
        }
    };

    /** The three-way filter as one segmented control with live counts. */
    private Rect segmented(UiContext ctx, int x, int y, int h, String[] labels, int[] counts, boolean compact) {
        // Each segment is as wide as its label plus 14 px in compact mode, or plus its count's
        // width and 24 px otherwise.
        int[] widths = new int[labels.length];
        int total = 0;
        for (int i = 0; i < labels.length; i++) {
            widths[i] = Text.width(Text.regular, labels[i]) + (compact ? 14
                    : Text.width(Text.small, String.valueOf(counts[i])) + 24);
            total += widths[i];
        }
        // The outer box adds a 1 px border on each side.
        Rect box = new Rect(x, y, total + 2, h);
        Gfx.fillRoundRect(box.x, box.y, box.w, box.h, 4, 0x040505, 256);
        Gfx.fillRoundRect(box.x + 1, box.y + 1, box.w - 2, box.h - 2, 3, 0x090C0B, 256);
        Gfx.innerShadow(box.x + 1, box.y + 1, box.w - 2, box.h - 2, 40);

        int sx = box.x + 1;
        for (int i = 0; i < labels.length; i++) {
            Rect s = new Rect(sx, box.y + 1, widths[i], h - 2);
            boolean on = filter == i;
            boolean hover = ctx.hover(s);
            float a = ctx.anim(SEGMENT_KEY | i, hover);
            // XOR with 0x77 gives the selected-state animation its own id, distinct from the
            // segment's hover id.
            float o = ctx.anim((SEGMENT_KEY | i) ^ 0x77L, on, 140);
            if (o > 0) {
                Gfx.gradientRoundRect(s.x + 1, s.y + 1, s.w - 2, s.h - 2, 3,
                        Gfx.mix(Theme.CARD_SELECTED, 0x2B5A40, 0.5f), Theme.CARD_SELECTED, (int) (256 * o));
                Gfx.roundRect(s.x + 1, s.y + 1, s.w - 2, s.h - 2, 3, Theme.EMERALD, (int) (200 * o));
                Gfx.hline(s.x + 3, s.y + 2, s.w - 6, 0xFFFFFF, (int) (30 * o));
            } else if (a > 0) {
                Gfx.fillRoundRect(s.x + 1, s.y + 1, s.w - 2, s.h - 2, 3, Theme.CARD_HOVER, (int) (200 * a));
            }
            // A divider is drawn before a segment unless that segment or its left neighbour is
            // selected, so the selected pill never has a line touching it.
            if (i > 0 && !on && filter != i - 1) {
                Gfx.vline(s.x, s.y + 4, s.h - 8, Theme.WELL_EDGE, 256);
            }

            int ty = Text.centerY(Text.regular, s.y, s.h);
            int col = on ? 0xF2D98E : Gfx.mix(0xA39D88, 0xECE4CF, a);
            if (compact) {
                Text.center(Text.regular, labels[i], s.cx(), ty, col, 0);
            } else {
                String c = String.valueOf(counts[i]);
                int lw = Text.width(Text.regular, labels[i]), cw = Text.width(Text.small, c);
                // Label and count are centred together as one unit with a 5 px gap between them.
                int lx = s.cx() - (lw + 5 + cw) / 2;
                Text.draw(Text.regular, labels[i], lx, ty, col, 0);
                Text.draw(Text.small, c, lx + lw + 5, Text.centerY(Text.small, s.y, s.h),
                        on ? Theme.EMERALD_LIGHT : 0x6E6B5D, -1);
            }
            // A click goes through setFilter, which ignores the filter already active.
            if (ctx.clicked(s)) setFilter(i);
            sx += widths[i];
        }
        // The box is returned so callers can lay out around it.
        return box;
    }

    private void renderGrid(UiContext ctx, Rect clip, CollectionLogData.Entry e, CollectionLogData.Detail d,
                            List<CollectionLogData.Item> items) {
        // Columns fit the width left after the gutter and 4 px padding. For example, 430 px gives
        // (430 + 6) / 48 = 9 columns, and the max keeps at least one column in a very narrow well.
        int cols = Math.max(1, (clip.w - ScrollArea.gutter() - 4 + TILE_GAP) / (TILE + TILE_GAP));
        int rows = (items.size() + cols - 1) / cols;
        int gridW = cols * TILE + (cols - 1) * TILE_GAP;
        // The grid is centred: with 9 columns the grid is 9 × 42 + 8 × 6 = 426 px, leaving 2 px on
        // the left of a 430 px area.
        int left = clip.x + 2 + (clip.w - ScrollArea.gutter() - 4 - gridW) / 2;
        int pad = 6;
        // Content height covers whole rows plus top and bottom padding, minus the trailing gap; 20
        // items in 9 columns make 3 rows, so 12 + 3 × 48 − 6 = 150.
        int content = pad * 2 + rows * (TILE + TILE_GAP) - TILE_GAP;

        // The flag is cleared even when the focused item is not in the filtered list, so a reveal
        // is never retried later.
        if (revealFocus) {
            revealFocus = false;
            // Scroll the focused item's row into view.
            for (int i = 0; i < items.size(); i++) {
                // The reveal targets the row's top minus 4 px with a TILE + 8 span, so the whole
                // tile with its lift and glow margin comes into view.
                if (items.get(i).id == focusItem) gridScroll.revealNext(pad + (i / cols) * (TILE + TILE_GAP) - 4, TILE + 8);
            }
        }

        // Tiles are placed at their content offset minus the scroll offset returned here.
        int top = gridScroll.begin(ctx, clip, content);
        boolean clipHover = clip.contains(ctx.mouseX, ctx.mouseY);
        for (int i = 0; i < items.size(); i++) {
            int col = i % cols;
            int ry = pad + (i / cols) * (TILE + TILE_GAP);
            // Visibility uses the same 4 px margin, so a tile whose glow peeks into view is still
            // drawn.
            if (!gridScroll.visible(ry - 4, TILE + 8)) continue;
            CollectionLogData.Item it = items.get(i);
            Rect box = new Rect(left + col * (TILE + TILE_GAP), clip.y + ry - top, TILE, TILE);
            boolean hover = clipHover && ctx.hover(box);
            // Tile animation ids mix in the entry id shifted left 16 bits, so switching entries
            // does not carry one entry's hover state over to another.
            float a = ctx.anim((long) e.id << 16 | TILE_KEY | i, hover);
            // The pulse key matches the one onNewItem stores.
            Long pulse = pulses.get(((long) e.id << 20) | it.id);
            // Elapsed time over NEW_PULSE_MS gives the flash progress, and -1 means there is no
            // flash.
            float np = pulse == null ? -1f : (ctx.now - pulse) / (float) NEW_PULSE_MS;
            // Pulses are removed from the map when they finish, which happens only for tiles that
            // get drawn.
            if (np >= 1f) { pulses.remove(((long) e.id << 20) | it.id); np = -1f; }
            // The focus fraction keeps growing after 1, and renderTile stops drawing the highlight
            // from that point.
            float sp = it.id == focusItem ? (ctx.now - focusAt) / (float) FOCUS_PULSE_MS : -1f;
            // Hover lifts the tile by up to about one pixel through the animation value.
            renderTile(ctx, box.offset(0, -Math.round(a)), it, a, np, sp);
            if (hover) {
                hoverItem = it;
                hoverRect = box;
            }
        }
        gridScroll.end(ctx);

        // The footer only shows in the All view, when there is room under the grid.
        // The footer needs 96 px free under the grid. In that case the grid is shorter than the
        // well, so it is placed right after the content.
        if (filter == 0 && content + 96 <= clip.h) {
            footer(ctx, new Rect(clip.x, clip.y + content, clip.w, clip.h - content), e, d);
        }
    }

    private void footer(UiContext ctx, Rect r, CollectionLogData.Entry e, CollectionLogData.Detail d) {
        // The footer's centre sits at most 74 px below its top, so tall spare space doesn't push
        // it far from the grid.
        int cx = r.cx(), cy = r.y + Math.min(r.h / 2, 74);
        boolean done = d.complete();
        if (done) {
            // Complete: a layered gold medallion with a check, inside a pulsing halo.
            float pulse = 0.5f + ctx.pulse() * 0.5f;
            // Eight halo rings grow outward with falling alpha, all scaled by the pulse.
            for (int i = 0; i < 8; i++)
                Gfx.ring(cx + 0.5f, cy - 12.5f, 25 + i, 1f, 0xC8A24A, (int) ((26 - 3 * i) * (0.6f + 0.4f * pulse)));
            Gfx.fillCircle(cx + 0.5f, cy - 12.5f, 24f, 0x040505, 256);
            Gfx.fillCircle(cx + 0.5f, cy - 12.5f, 23f, 0x7D6127, 256);
            Gfx.ring(cx + 0.5f, cy - 12.5f, 23f, 1.3f, 0xF2D98E, 256);
            Gfx.fillCircle(cx + 0.5f, cy - 12.5f, 19f, 0x040505, 256);
            Gfx.fillCircle(cx + 0.5f, cy - 12.5f, 18f, 0x2A2410, 256);
            Gfx.ring(cx + 0.5f, cy - 12.5f, 15f, 1f, 0x3E3013, 256);
            ClGlyphs.check(cx + 0.5f, cy - 12f, 8f, 0xF2D98E, 256);
            // Eight gold gems around the rim.
            for (int i = 0; i < 8; i++) {
                // Gems sit every 45 degrees on a 21 px radius around the medallion centre.
                double ang = i * Math.PI / 4;
                float ox = cx + 0.5f + (float) Math.cos(ang) * 21, oy = cy - 12.5f + (float) Math.sin(ang) * 21;
                Icons.gem(ox, oy, 1.6f, 0xF2D98E, 220);
            }
            Text.center(Text.bold, "Collection complete", cx, cy + 18, 0xF2D98E, 0);
            // The kill count suffix only appears when the detail has a count and it is positive.
            String detail = "All " + d.total + " items obtained"
                    + (d.hasKc() && d.kc > 0 ? "  -  " + number(d.kc) + " " + d.kcLabel.toLowerCase() : "");
            Text.center(Text.small, detail, cx, cy + 34, 0xA39D88, 0);
            return;
        }
        // A gap of exactly one reads "item", any other number "items".
        String line = (d.total - d.obtained) + (d.total - d.obtained == 1 ? " item left to complete " : " items left to complete ") + e.name;
        // The line is cut to leave 60 px for the lock glyph and margins.
        line = Text.fit(Text.small, line, r.w - 60);
        int lw = Text.width(Text.small, line);
        // A lock and a short label, rather than a banner of text.
        int y = cy - 6;
        Gfx.hlineFade(cx - lw / 2 - 50, y - 8, lw + 100, 0x3E3013, 200);
        ClGlyphs.lock(cx - lw / 2 - 7, y + 5, 3.4f, 0x6E6B5D, 256);
        Text.draw(Text.small, line, cx - lw / 2 + 2, y, 0xA39D88, 0);
        Text.center(Text.small, "Missing items are shown dimmed - hover one to see it", cx, y + 14, 0x6E6B5D, -1);
    }

    /** A single item slot on a recessed plate. */
    private void renderTile(UiContext ctx, Rect box, CollectionLogData.Item it, float hover, float newPulse, float focus) {
        // Layer order matters: the flash glow goes under the plate, while the NEW badge and the
        // focus ring go over the icon.
        boolean got = it.unlocked;

        // A just-unlocked item flashes gold around its plate for a few seconds.
        if (newPulse >= 0) {
            // The flash fades linearly as its progress runs from 0 to 1, and the gold glow also
            // pulses over time.
            float f = 1f - newPulse;
            float p = (float) Math.sin(ctx.now / 140.0) * 0.5f + 0.5f;
            Gfx.glow(box.x, box.y, box.w, box.h, 4, 0xC8A24A, (int) ((90 + 130 * p) * f), 6);
        }

        // Obtained plates are lighter with a warm rim; missing plates are darker and sunken.
        Gfx.fillRoundRect(box.x, box.y, box.w, box.h, 4, 0x040505, 256);
        // Plate styles differ by unlock state: lighter with a warm rim when obtained, darker and
        // sunken when missing.
        if (got) {
            // Obtained: a lighter plate with a highlight line.
            Gfx.gradientRoundRect(box.x + 1, box.y + 1, box.w - 2, box.h - 2, 3,
                    0x1F2A24, 0x101512, 256);
            Gfx.hline(box.x + 3, box.y + 1, box.w - 6, 0xFFFFFF, 18);
            Gfx.roundRect(box.x + 1, box.y + 1, box.w - 2, box.h - 2, 3,
                    Gfx.mix(Gfx.mix(0x3E3013, 0x7D6127, 0.6f), 0xC8A24A, hover), 256);
        } else {
            Gfx.gradientRoundRect(box.x + 1, box.y + 1, box.w - 2, box.h - 2, 3, 0x0B0E0D, 0x070908, 256);
            Gfx.innerShadow(box.x + 1, box.y + 1, box.w - 2, box.h - 2, 60);
            Gfx.roundRect(box.x + 1, box.y + 1, box.w - 2, box.h - 2, 3, Gfx.mix(0x161C19, 0x7D6127, hover), 256);
        }

        if (got) {
            Icons.drawItem(it.id, box.cx() - 16, box.cy() - 16, Icons.Style.NORMAL, 256);
            // Stack counts show only above 1; the long is clamped to int range before shortAmount
            // formats it.
            if (it.count > 1) {
                Text.draw(Text.small, ItemGrid.shortAmount((int) Math.min(Integer.MAX_VALUE, it.count)),
                        box.x + 3, box.y + 2, 0xFFFF00, 0);
            }
        } else {
            // Missing is a readable ghost: faintly visible but clearly locked.
            Icons.drawItem(it.id, box.cx() - 16, box.cy() - 16, Icons.Style.LOCKED,
                    (int) (170 + 86 * hover));
            ClGlyphs.lock(box.right() - 7.5f, box.bottom() - 8f, 2.6f, Gfx.mix(0x3A433E, 0xA39D88, hover), 256);
        }

        if (newPulse >= 0) {
            float f = 1f - newPulse;
            // The border and badge reach full strength and hold it through the first half and the
            // first third of the flash, then fade with it.
            Gfx.roundRect(box.x, box.y, box.w, box.h, 4, 0xF2D98E, (int) (256 * Math.min(1f, 2f * f)));
            int bw = Text.width(Text.small, "NEW") + 6;
            Gfx.fillRoundRect(box.right() - bw - 1, box.bottom() - 11, bw, 10, 3, Theme.EMERALD_DARK,
                    (int) (240 * Math.min(1f, f * 3f)));
            Text.draw(Text.small, "NEW", box.right() - bw + 2, box.bottom() - 12, Theme.EMERALD_LIGHT, -1,
                    (int) (256 * Math.min(1f, f * 3f)));
        }

        // A search jump leaves the target item highlighted for a few seconds.
        if (focus >= 0 && focus < 1f) {
            // The focus highlight fades linearly over FOCUS_PULSE_MS and pulses faster than the
            // unlock flash.
            float f = 1f - focus;
            float p = (float) Math.sin(ctx.now / 120.0) * 0.5f + 0.5f;
            Gfx.glow(box.x, box.y, box.w, box.h, 4, Theme.EMERALD, (int) ((80 + 120 * p) * f), 5);
            Gfx.roundRect(box.x, box.y, box.w, box.h, 4, Theme.EMERALD_LIGHT, (int) (256 * f));
        }
    }

    private void hoverCard(UiContext ctx, Rect panel, Rect tile, CollectionLogData.Item it) {
        // An item with an empty name is labelled by its id.
        String name = it.name.isEmpty() ? "Item " + it.id : it.name;
        String line2, line3 = null;
        if (it.unlocked) {
            line2 = "Obtained: " + number(it.count);
            String dt = date(it.day);
            if (dt != null) line3 = "First obtained " + dt;
        } else {
            line2 = "Not yet obtained";
        }
        int cw = Math.max(Text.width(Text.bold, name),
                Math.max(Text.width(Text.small, line2) + 12,
                        line3 == null ? 0 : Text.width(Text.small, line3))) + 18;
        // The card is 36 px tall, or 49 px with the first-obtained date line.
        int ch = line3 == null ? 36 : 49;

        // The card goes to the right of the tile first.
        int x = tile.right() + 6;
        int y = tile.y - 2;
        // It flips to the tile's left when it would come within 8 px of the panel's right edge.
        if (x + cw > panel.right() - 8) x = tile.x - cw - 6;
        // The vertical position is clamped to keep an 8 px margin at the top and bottom of the
        // panel.
        y = Math.max(panel.y + 8, Math.min(y, panel.bottom() - ch - 8));

        // A beveled tooltip card with a drop shadow.
        Gfx.fillRoundRect(x + 1, y + 3, cw, ch, 4, 0x000000, 110);
        Gfx.fillRoundRect(x, y, cw, ch, 4, 0x040505, 256);
        Gfx.gradientRoundRect(x + 1, y + 1, cw - 2, ch - 2, 3, 0x1A231E, 0x0B0F0D, 250);
        Gfx.roundRect(x + 1, y + 1, cw - 2, ch - 2, 3, it.unlocked ? 0x7D6127 : Theme.WELL_EDGE, 256);
        Gfx.hline(x + 4, y + 1, cw - 8, 0xFFFFFF, 14);
        Text.draw(Text.bold, name, x + 9, y + 6, it.unlocked ? 0xF2D98E : 0xECE4CF, 0);
        if (it.unlocked) ClGlyphs.check(x + 13, y + 26.5f, 3.2f, Theme.EMERALD_LIGHT, 256);
        else ClGlyphs.lock(x + 13, y + 26f, 3.6f, 0x6E6B5D, 256);
        Text.draw(Text.small, line2, x + 21, y + 21, it.unlocked ? Theme.EMERALD_LIGHT : 0xA39D88, 0);
        if (line3 != null) Text.draw(Text.small, line3, x + 9, y + 34, 0x6E6B5D, -1);
    }

    // ---- Search results ----------------------------------------------------------------------

    private void renderResults(UiContext ctx, Rect r, boolean compact) {
        // Results are shown for the cleaned query, the same string that resultsCurrent compares.
        String q = CollectionLogData.cleanQuery(search.text());
        boolean current = resultsCurrent();
        // Until results for this exact query arrive, the heading reads "Searching...".
        String heading = !current ? "Searching..."
                : results.total == 0 ? "No results"
                : results.total == 1 ? "1 result" : number(results.total) + " results";
        int hy = r.y + 3;
        Text.draw(Text.bold, heading, r.x + 2, hy, 0xF2D98E, 0);
        int hx = r.x + 2 + Text.width(Text.bold, heading) + 8;
        // When the server reports more matches than it sent, the subtitle notes how many are
        // shown.
        String sub = "for \"" + q + "\""
                + (current && results.total > results.hits.length ? "  (showing " + results.hits.length + ")" : "");

        // The filter still applies to search, so it stays available here.
        int ctrl = r.y, ctrlH = 22;
        String[] labels = {"All", "Obtained", "Missing"};
        int segW = 0;
        // The width is measured the same way segmented() sizes compact segments, so the control
        // sits flush with the right edge.
        for (String l : labels) segW += Text.width(Text.regular, l) + 14;
        // Compact mode hides counts, so all three are passed as zero.
        Rect seg = segmented(ctx, r.right() - segW - 2, ctrl, ctrlH, labels, new int[]{0, 0, 0}, true);
        Text.draw(Text.small, Text.fit(Text.small, sub, seg.x - hx - 8), hx, ctrl + 5, 0xA39D88, 0);

        Rect well = new Rect(r.x, ctrl + ctrlH + 7, r.w, r.h - ctrlH - 7);
        Widgets.well(well);
        Rect viewr = well.inset(3);
        // The "Searching..." state is shown when there are no results at all, or only old results
        // that were empty.
        if (results == null || (!current && results.hits.length == 0)) {
            Widgets.emptyState(viewr, SEARCH_GLYPH, "Searching...", null);
            return;
        }
        // Zero hits for the current query get a hint, and with a filter active the hint suggests
        // switching to All.
        if (current && results.hits.length == 0) {
            Widgets.emptyState(viewr, SEARCH_GLYPH, "Nothing found",
                    filter == 0 ? "Try part of an item or boss name."
                            : "Nothing matches with this filter - try All.");
            return;
        }

        int rowH = 38, gap = 3;
        // Rows are rowH tall with a 3 px gap, and the content height drops the trailing gap.
        int content = results.hits.length * (rowH + gap) - gap;
        int top = hitScroll.begin(ctx, viewr, content);
        int w = viewr.w - ScrollArea.gutter();
        boolean clipHover = viewr.contains(ctx.mouseX, ctx.mouseY);
        // Results from an older query stay visible but dimmed until the new ones arrive.
        int alpha = current ? 256 : 140;
        for (int i = 0; i < results.hits.length; i++) {
            int yy = i * (rowH + gap);
            if (!hitScroll.visible(yy, rowH)) continue;
            CollectionLogData.Hit h = results.hits[i];
            // Hits naming an entry that isn't in the index are skipped, though they still take up
            // their row slot.
            CollectionLogData.Entry e = index.entry(h.entry);
            if (e == null) continue;
            Rect row = new Rect(viewr.x, viewr.y + yy - top, w, rowH);
            boolean hover = clipHover && ctx.hover(row);
            float a = ctx.anim(HIT_KEY | i, hover);
            Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 4, 0x070908, 256);
            Gfx.gradientRoundRect(row.x + 1, row.y + 1, row.w - 2, row.h - 2, 3,
                    Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, a), Gfx.mix(Theme.CARD, Gfx.shade(Theme.CARD_HOVER, -6), a), 256);
            Gfx.hline(row.x + 3, row.y + 1, row.w - 6, 0xFFFFFF, (int) (12 + 10 * a));
            if (a > 0) Gfx.roundRect(row.x, row.y, row.w, row.h, 4, 0x7D6127, (int) (200 * a));

            // An entry hit counts as got when the entry is complete, an item hit when the item is
            // unlocked.
            boolean got = h.isEntry() ? e.complete() : h.unlocked;
            // Item hits show the item's own icon, entry hits the entry's.
            Rect ib = new Rect(row.x + 4, row.y + 3, 32, 32);
            Gfx.fillRoundRect(ib.x, ib.y, ib.w, ib.h, 4, 0x0A0D0C, 230);
            Gfx.roundRect(ib.x, ib.y, ib.w, ib.h, 4, got ? 0x7D6127 : Theme.WELL_EDGE, 256);
            // Missing items are drawn as silhouettes; entry hits always use the entry icon in
            // normal style.
            Icons.drawItemFit(h.isEntry() ? e.icon : h.item, ib.cx(), ib.cy(), 32,
                    !h.isEntry() && !got ? Icons.Style.SILHOUETTE : Icons.Style.NORMAL, alpha);

            String badge;
            int badgeCol;
            if (h.isEntry()) {
                badge = e.obtained + " / " + e.total;
                badgeCol = e.complete() ? 0xF2D98E : 0xA39D88;
            } else {
                badge = got ? "Obtained" : "Missing";
                badgeCol = got ? Theme.EMERALD_LIGHT : 0x6E6B5D;
            }
            int bw = Text.width(Text.small, badge);
            int bx = row.right() - 10 - bw;
            Text.draw(Text.small, badge, bx, Text.centerY(Text.small, row.y, row.h), badgeCol, 0, alpha);
            // Checks mark complete entries and unlocked items; a lock marks missing items only, so
            // incomplete entries get no glyph.
            if (h.isEntry() ? e.complete() : got) {
                ClGlyphs.check(bx - 9, row.cy() + 0.5f, 3.3f, h.isEntry() ? 0xF2D98E : Theme.EMERALD_LIGHT, alpha);
            } else if (!h.isEntry()) {
                ClGlyphs.lock(bx - 9, row.cy(), 3.6f, 0x6E6B5D, alpha);
            }

            int tx = ib.right() + 8;
            // The title width runs from after the icon to 16 px before the badge.
            int tw = bx - 16 - tx;
            String title = h.isEntry() ? e.name : h.itemName;
            Text.draw(Text.regular, Text.fit(Text.regular, title, tw), tx, row.y + 5, got ? 0xECE4CF : Gfx.mix(0xA39D88, 0xECE4CF, a), 0, alpha);
            String sub2 = h.isEntry() ? "Collection log entry  -  " + index.categories[e.category]
                    : e.name + "  -  " + index.categories[e.category];
            Text.draw(Text.small, Text.fit(Text.small, sub2, tw), tx, row.y + 21, 0x6E6B5D, -1, alpha);

            // Clicking a hit leaves search mode and opens its entry through openHit.
            if (clipHover && ctx.clicked(row)) openHit(h, ctx.now);
        }
        hitScroll.end(ctx);
    }

    // ---- World overlay -----------------------------------------------------------------------

    @Override
    public void renderOverlay(Rect viewport, Rect panel, long now) {
        // The overlay draws only while the celebration has toasts to show.
        if (!celebration.active()) return;
        // Place the toasts near the bottom of the panel, or at the top of the viewport without one.
        int lootTop = panel != null ? panel.bottom() - 6 - 70 - 10 : viewport.y + 12;
        celebration.render(viewport, lootTop, now);
    }
}
