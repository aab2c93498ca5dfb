/*
 * Shows a two-pane screen: a filterable, searchable list of monsters on the left and the selected
 * monster's drop table on the right, fed by server messages and answered with text commands.
 * Channel 1 delivers the index. It replaces the list and, when it carries the open flag, restores
 * the filter, search and selection the server sent. Channel 2 delivers one monster's detail, which
 * is cached by entry id. Chip, search and selection changes all pass through visible() and
 * select(), and select() asks for the table through requestEntry(), which throttles repeats. Each
 * render rebuilds hit rectangles and hover state from what it draws, paints both panes, then the
 * hover card and the teleport warning, and sends the teleport once the warning is confirmed.
 */
package com.bribevex.lansanor.ui.dropviewer;

import com.bribevex.lansanor.ui.ConfirmDialog;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.ScrollArea;
import com.bribevex.lansanor.ui.SearchField;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.UiScreen;
import com.bribevex.lansanor.ui.Widgets;
import com.bribevex.lansanor.ui.dropviewer.DropViewerData.Detail;
import com.bribevex.lansanor.ui.dropviewer.DropViewerData.Entry;
import com.bribevex.lansanor.ui.dropviewer.DropViewerData.Index;
import com.bribevex.lansanor.ui.dropviewer.DropViewerData.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of what each monster drops and how likely it is, with the
 * player's own luck-adjusted rates where the server sends them.
 *
 * <p>The index (names, icons, combat levels, kill counts) arrives on one
 * channel; one entry's full table (rates, collection log state, teleport
 * destination) is fetched when that entry is selected.</p>
 */
public final class DropViewerScreen extends UiScreen {

    // -------------------------------------------------------------------
    // Model
    // -------------------------------------------------------------------

    /** Widget id spaces: chips, monster rows, drop rows and one-off widgets. */
    private static final long K = 0xc00_0000_0000L;
    /**
     * Each id space starts 2^32 above the previous one (0xc01_0000_0000 minus 0xc00_0000_0000 is
     * 0x1_0000_0000). Callers OR or add a small index into the low bits, so chip, row, drop and
     * one-off ids stay apart while those indexes stay below 2^32.
     */
    private static final long K_CHIP = 0xc01_0000_0000L;
    private static final long K_ROW = 0xc02_0000_0000L;
    private static final long K_DROP = 0xc03_0000_0000L;
    private static final long K_MISC = 0xc04_0000_0000L;

    /**
     * Used as the tier colour of "Very rare & uniques" in TIER_COLORS.
     */
    private static final int PURPLE = 0xc792ff;

    /** The filter chips, their compact labels, and the filter value each selects. */
    private static final String[] CHIPS = {"All", "Bosses", "Custom", "Wilderness",
                                           "Slayer", "Progression", "Other"};

    /**
     * Compact labels; must stay index-aligned with CHIPS and CHIP_FILTERS, since renderLeft takes
     * a chip's label, tooltip name and filter by the same index.
     */
    private static final String[] CHIPS_SHORT = {"All", "Bosses", "Custom", "Wild",
                                                 "Slayer", "Prog.", "Other"};

    /**
     * The value stored in filter for each chip, by chip index. The order differs from the chip
     * order, so the "Bosses" chip (index 1) sets filter 6. Value 0, the "All" chip, is also what
     * turns on the group headers in the list.
     */
    private static final int[] CHIP_FILTERS = {0, 6, 1, 2, 3, 4, 5};

    /** The stacked sections of the "All" list. */
    private static final String[] GROUP_TITLES = {"Custom bosses", "Wilderness", "Slayer",
                                                  "Progression", "Other"};

    /** The item groups of a drop table and their titles. */
    private static final String[] TIER_TITLES = {"Always", "Common", "Uncommon", "Rare",
                                                 "Very rare & uniques", "Pets"};

    /** One colour per tier. */
    private static final int[] TIER_COLORS = {0xbdb6a0, 0xece4cf, 0x7beaa9, 0x7fb6ea,
                                              PURPLE, 0xf2d98e};

    /** The index: names, icons, combat levels and kill counts of every monster. */
    private Index index;

    /** Entry details, by id, fetched on selection. */
    private final Map<Integer, Detail> details = new HashMap<>();

    /**
     * Id of the selected entry, or -1 for none; select() falls back to -1 whenever the id is not
     * in the index.
     */
    private int selected = -1;
    /**
     * The current filter value, always one of CHIP_FILTERS; 0 is the "All" chip.
     */
    private int filter = 0;

    /** The entry currently being fetched, to avoid asking twice. */
    private int requested = -1;
    /**
     * Milliseconds of the last request sent. Together with requested it lets requestEntry skip
     * resending the same id within 1500 ms.
     */
    private long requestedAt;

    /** True until the first render after a (re)selection scrolls its row.*/
    private boolean revealSelected;

    /** The monster search. */
    private final SearchField search = new SearchField(K_MISC + 1, 24);
    /**
     * Compared in onSearchChanged, so a query reported both by the key handler and by the field's
     * render is acted on once; setSearch keeps it in step after a restore.
     */
    private String lastQuery = "";   // change detection only

    /**
     * Scroll of the monster list; reset when the filter, the search or the server's reopen changes
     * what the list holds.
     */
    private final ScrollArea listScroll = new ScrollArea(K_MISC + 2);
    /**
     * Scroll of the drop table; select() resets it only when the selection moves to a different
     * monster.
     */
    private final ScrollArea dropScroll = new ScrollArea(K_MISC + 3);

    /** The teleport warning. */
    private final ConfirmDialog confirm = new ConfirmDialog(K_MISC + 4);

    /**
     * Time in milliseconds until which the teleport button shows "..." and is disabled, and
     * teleport() ignores calls. Each sent teleport sets it 2500 ms ahead.
     */
    private long pendingUntil;

    /** Hit rects from the last render. */
    Rect[] chipRects = new Rect[CHIPS.length];
    /**
     * rowRects and rowIds are parallel lists: the rect at index i belongs to the entry id at index
     * i. A monster row is added only when it lies wholly inside the list viewport.
     */
    final List<Rect> rowRects = new ArrayList<>();
    final List<Integer> rowIds = new ArrayList<>();
    final List<Rect> dropRects = new ArrayList<>();
    /**
     * Null whenever no teleport button was drawn in the last frame.
     */
    Rect teleportRect;

    /** Item under the cursor this frame, for the hover card. */
    private Row hoverRow;
    /**
     * Set by dropRow for the drop row under the cursor and cleared at the start of each render.
     * render() reads it after both panes are drawn, so the card paints over them.
     */
    private Rect hoverRect;

    /**
     * Passes 12 to UiScreen, the same number this screen uses as the first argument of every
     * LansanorUi.sendCommand call.
     */
    public DropViewerScreen() {
        super(12);
    }

    // -------------------------------------------------------------------
    // Protocol
    // -------------------------------------------------------------------

    @Override
    public void onMessage(int channel, LansanorUiReader in) throws LansanorUiReader.MalformedException {
        // Channel 1 carries the index and channel 2 one entry's detail; any other channel is
        // ignored.
        if (channel == 1) {
            Index newIndex = DropViewerData.readIndex(in);
            // fresh is true for the first index or a changed revision. The cached details then
            // belong to the old revision and are dropped, since channel 2 only accepts a detail
            // whose revision matches the index.
            boolean fresh = index == null || index.revision != newIndex.revision;
            index = newIndex;
            if (fresh) {
                details.clear();
            }
            if (newIndex.open()) {
                // A complete new state: the server just (re)opened us, put
                // the navigation the server remembered back in place.
                details.clear();
                // Clearing requested lets the restored selection be asked for at once instead of
                // waiting out the throttle of an older request.
                requested = -1;
                filter = newIndex.filter;
                // The filter must be set and the search restored before visible() runs below,
                // because visible() reads both.
                setSearch(newIndex.search);
                confirm.cancel();
                List<Entry> shown = visible();
                // 0xffff means the server remembered no selection. Then the first visible entry is
                // chosen and requested now. A remembered id is selected without a request, and the
                // first render asks for it because details was just cleared. With nothing visible,
                // start is -1 and select() leaves the selection empty.
                int start = newIndex.selected != 0xffff ? newIndex.selected
                        : !shown.isEmpty() ? shown.get(0).id : -1;
                select(start, newIndex.selected == 0xffff);
                // The list scroll is reset right after, and the first render then scrolls to the
                // restored row.
                revealSelected = true;
                listScroll.reset();
                // The screen opens only after its state is restored, so the first frame already
                // shows the server's navigation.
                LansanorUi.open(this);
            } else if (index.entry(selected) == null) {
                List<Entry> shown = visible();
                int next = !shown.isEmpty() ? shown.get(0).id : -1;
                select(next, true);
            }
        } else if (channel == 2) {
            Detail detail = DropViewerData.readDetail(in);
            if (index == null || detail.revision != index.revision || index.entry(detail.entry) == null) {
                // A detail from before this index, or for a monster we don't
                // know: the picture is inconsistent, start over rather than
                // paint a lie.
                LansanorUi.sendCommand(12, "open");
                return;
            }
            // Cached by entry id; a later detail for the same entry replaces the earlier one.
            details.put(detail.entry, detail);
            Entry entry = index.entry(detail.entry);
            // Copies the kill count into the index entry, so the list row's kc tag shows it
            // without waiting for a new index.
            entry.kc = detail.kc;
            // requested is cleared only when this detail answers the outstanding request. A detail
            // for another entry leaves that request's throttle in place.
            if (requested == detail.entry) {
                requested = -1;
            }
        }
    }

    /** @param text the new query, typed into the field key by key. */
    private void setSearch(String text) {
        // Clearing, focusing and then feeding each character through key() builds the query the
        // same way typing does; a null text leaves the field empty.
        search.clear();
        search.setFocused(true);
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                search.key(text.charAt(i));
            }
        }
        // Syncing lastQuery keeps the restored query from later counting as a user change, which
        // would reset the scroll and possibly the selection.
        lastQuery = search.query();
    }

    @Override
    public void onReset() {
        // Drops all server-sent state; filter, search text and scroll positions are kept, and the
        // next opening index overwrites filter and search anyway.
        index = null;
        details.clear();
        selected = -1;
        requested = -1;
        confirm.cancel();
    }

    @Override
    public void onOpen() {
        // Focus the field so the first keystroke filters without a click.
        search.setFocused(true);
    }

    @Override
    public void onClose() {
        // Tell the server the window closed.
        confirm.cancel();
        // The warning is cancelled first, so no open teleport warning outlives the window.
        LansanorUi.sendCommand(12, "close");
    }

    // -------------------------------------------------------------------
    // Input
    // -------------------------------------------------------------------

    @Override
    public boolean onKey(int code) {
        if (confirm.isOpen()) {
            // Enter confirms; every other key is swallowed while the
            // dialog is up.
            if (code == '\n' || code == 13) {
                confirm.confirmByKey();
            }
            return true;
        }

        // Enter selects the first match.
        if (code == '\n' || code == 13) {
            // Enter picks the first entry in display order, requests it and scrolls it into view.
            // On an empty list nothing changes, but the key is still claimed.
            List<Entry> shown = visible();
            if (!shown.isEmpty()) {
                select(shown.get(0).id, true);
                revealSelected = true;
            }
            return true;
        }
        // key() reports whether the field used the key; onSearchChanged() still compares with
        // lastQuery before acting.
        if (search.key(code)) {
            onSearchChanged();
        }
        // Claim the key whether or not the field used it.
        return true;
    }

    @Override
    public boolean onEscape() {
        // Escape removes one layer per press: first the warning, then the search text. Only when
        // neither is active does it return false, leaving the key to the caller.
        if (confirm.isOpen()) {
            confirm.cancel();
            return true;
        }
        if (!search.isEmpty()) {
            search.clear();
            onSearchChanged();
            return true;
        }
        return false;
    }

    /** The query changed: reset scroll, keep the selection if still shown. */
    private void onSearchChanged() {
        // Reached from both the key handler and the field's render; the lastQuery check turns a
        // repeated report of the same text into a no-op.
        String now = search.query();
        if (now.equals(lastQuery)) {
            return;
        }
        lastQuery = now;
        // The list's content changed, so its old scroll offset no longer points at the same rows.
        listScroll.reset();

        List<Entry> shown = visible();
        // With no matches the selection is kept even though its row is hidden, so the right pane
        // goes on showing that monster.
        if (shown.isEmpty()) {
            return;
        }
        // Otherwise the selection moves to the first match only when the current one has dropped
        // out of the list.
        if (!contains(shown, selected)) {
            select(shown.get(0).id, true);
        }
    }

    /**
     * Linear scan by id; -1 never matches because select() stores only ids found in the index.
     */
    private static boolean contains(List<Entry> shown, int id) {
        for (Entry entry : shown) {
            if (entry.id == id) {
                return true;
            }
        }
        return false;
    }

    /** The entries under the current chip and search, in display order. */
    List<Entry> visible() {
        // Returns a new list on each call, empty until the first index arrives.
        List<Entry> out = new ArrayList<>();
        if (index == null) {
            return out;
        }
        // The field's text is squashed and matched as a substring of each entry's key. An empty
        // query keeps every entry that passes the filter, and the order is always that of
        // index.entries.
        String query = DropViewerData.squash(search.text());
        for (Entry entry : index.entries) {
            if (entry.in(filter) && (query.isEmpty() || entry.key.contains(query))) {
                out.add(entry);
            }
        }
        return out;
    }

    private void select(int id, boolean request) {
        // Unknown ids, -1 included, clear the selection without touching the drop scroll.
        if (index == null || index.entry(id) == null) {
            selected = -1;
            return;
        }
        // The drop scroll is reset only on a real change, so re-clicking the current monster keeps
        // the table where it was.
        if (id != selected) {
            dropScroll.reset();
        }
        selected = id;
        // Passing request as false leaves the fetch to render(), which asks whenever the selection
        // has no cached detail.
        if (request) {
            requestEntry(id, System.currentTimeMillis());
        }
    }

    /** @param now the current time, for the re-request throttle. */
    private void requestEntry(int id, long now) {
        // Asking for entry 7 at t=10000 sends; asking again at 11000 is skipped; at 11500 the
        // difference is exactly 1500, so it is sent again. A different id always sends and becomes
        // the one tracked.
        if (requested == id && now - requestedAt < 1500) {
            return;
        }
        requested = id;
        requestedAt = now;
        LansanorUi.sendCommand(12, "entry", id);
    }

    private void setFilter(int mask) {
        // Re-clicking the active chip returns here, so the list keeps its scroll.
        if (mask == filter) {
            return;
        }
        filter = mask;
        listScroll.reset();

        List<Entry> shown = visible();
        // The selection moves only when it has dropped out of the new list. When the filter shows
        // nothing, the selection is kept.
        if (!shown.isEmpty() && !contains(shown, selected)) {
            select(shown.get(0).id, true);
        }
        // Set even when the selection stays, so the list, just scrolled back to the top, brings it
        // back into view on the next render.
        revealSelected = true;
    }

    /** How many monsters one chip would show. */
    private int count(int mask) {
        // Counts by filter only, ignoring the search; 0 before the index arrives. Feeds the chip
        // tooltips.
        int n = 0;
        if (index != null) {
            for (Entry entry : index.entries) {
                if (entry.in(mask)) {
                    n++;
                }
            }
        }
        return n;
    }

    private void teleport(Entry entry, Detail detail, long now) {
        // Nothing happens during the 2500 ms busy window or when the detail has no destination
        // (0xffff, the value renderMain also treats as "no button").
        if (now < pendingUntil || detail.teleport == 0xffff) {
            return;
        }
        // A positive Wilderness level opens the warning with the entry id as payload. Nothing is
        // sent until render() sees the dialog return CONFIRMED.
        if (detail.teleportWild > 0) {
            confirm.show("Wilderness teleport",
                entry.name + " is in level " + detail.teleportWild + " Wilderness."
                    + " Other players can attack you there and you can lose your items."
                    + " Teleport anyway?", "Teleport", true, entry.id, now);
            return;
        }
        // The direct path sends 0 as the last argument; the confirmed path in render() sends 1.
        pendingUntil = now + 2500;
        LansanorUi.sendCommand(12, "tp", entry.id, 0);
    }

    // -------------------------------------------------------------------
    // Layout + render
    // -------------------------------------------------------------------

    @Override
    public int preferredWidth() {
        // 760 is above the 620 px compact threshold, so the preferred size gets the full layout.
        return 760;
    }

    @Override
    public int preferredHeight() {
        return 520;
    }

    @Override
    public void render(UiContext ui, Rect size) {
        // Rebuilt every frame from what is actually drawn.
        hoverRow = null;
        hoverRect = null;
        rowRects.clear();
        rowIds.clear();
        dropRects.clear();
        teleportRect = null;

        // Under 620 px wide the compact layout uses shorter chip labels, a narrower list, a
        // shorter header and smaller rows.
        boolean compact = size.w < 620;
        // The subtitle counts all entries regardless of filter and adds the luck bonus only when
        // luckPercent is positive; it stays null before the index arrives.
        String sub = index == null ? null
            : index.entries.length + " monsters"
                + (index.luckPercent > 0 ? "  -  your luck +" + index.luckPercent + "%" : "");
        Widgets.Frame frame = Widgets.frame(ui, size, "Boss Drops", sub);
        // After a close, nothing else is drawn this frame.
        if (frame.closeClicked) {
            LansanorUi.close();
            return;
        }
        Rect body = frame.content.inset(8, 6);
        // Until the index arrives only the loading message shows; hit rects stay empty and no
        // request is made.
        if (index == null) {
            Widgets.emptyState(body, null, "Loading the drop tables...", "One moment.");
            return;
        }

        // The selection's table isn't here yet: ask for it (requestEntry
        // throttles repeats).
        if (selected >= 0 && !details.containsKey(selected)) {
            requestEntry(selected, ui.now);
        }
        // While the warning is open, inputEnabled is false, so clicks, hovers and tooltips in both
        // panes are ignored. It is set back to true before the dialog renders, so the dialog
        // itself receives input.
        ui.inputEnabled = !confirm.isOpen();

        // Narrow windows get a fixed list width; wide ones give the list
        // 30%, clamped.
        int listW = compact ? 162 : Math.min(224, Math.max(196, size.w * 3 / 10));
        // At 760 px wide, 760*3/10 = 228 is clamped down to 224; at 650 px, 195 is raised to 196;
        // compact windows always use 162.
        Rect list = new Rect(body.x, body.y, listW, body.h);
        // The main pane starts 13 px right of the list, leaving room for the two divider lines
        // drawn at +6 and +7.
        Rect main = new Rect(list.right() + 6 + 7, body.y, body.right() - (list.right() + 6 + 7), body.h);

        renderLeft(ui, list, compact);

        // A two-tone divider between the panes.
        int by = body.y + 2;
        Gfx.vline(list.right() + 3 + 3, by, body.h - 4, 0x040505, 160);
        Gfx.vline(list.right() + 3 + 4, by, body.h - 4, 0x3e3013, 120);

        renderMain(ui, main, compact);

        // hoverRow was set while renderMain drew the drop rows; no card is shown while the warning
        // is up.
        if (hoverRow != null && !confirm.isOpen()) {
            hoverCard(size, hoverRect, hoverRow);
        }

        // Last: the warning floats over everything it was over.
        ui.inputEnabled = true;
        ConfirmDialog.Result result = confirm.render(ui, size);
        // The entry id stored when the warning opened is sent with last argument 1, and the same
        // 2500 ms busy window as a direct teleport starts.
        if (result == ConfirmDialog.Result.CONFIRMED) {
            pendingUntil = ui.now + 2500;
            LansanorUi.sendCommand(12, "tp",
                confirm.payload(), 1);
        }
    }

    // -------------------------------------------------------------------
    // Left: monster list
    // -------------------------------------------------------------------

    private void renderLeft(UiContext ui, Rect rect, boolean compact) {
        Rect searchRect = new Rect(rect.x, rect.y, rect.w, 24);
        // render() returns true when the text changed; onSearchChanged filters out repeats of the
        // same query.
        if (search.render(ui, searchRect, compact ? "Search..." : "Search monsters...")) {
            onSearchChanged();
        }

        // The chips wrap onto a new line when the row is full.
        int y = searchRect.bottom() + 6;
        int cx = rect.x;
        int chipH = 17;
        String[] labels = compact ? CHIPS_SHORT : CHIPS;
        for (int i = 0; i < labels.length; i++) {
            // A chip is its label's width plus 9 px of padding in compact mode or 12 px otherwise.
            int w = com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.small, labels[i]) + (compact ? 9 : 12);
            // A chip wraps only when it would pass the right edge and is not already first on its
            // line. A chip wider than the whole row therefore stays where it is instead of leaving
            // an empty line above it.
            if (cx + w > rect.right() && cx > rect.x) {
                cx = rect.x;
                y += chipH + 3;
            }
            int gap = compact ? 2 : 3;
            Rect chip = new Rect(cx, y, w, chipH);
            chipRects[i] = chip;
            // A chip is highlighted by comparing the stored filter value with its own entry in
            // CHIP_FILTERS, not by comparing chip indexes.
            boolean selectedChip = filter == CHIP_FILTERS[i];
            boolean over = ui.hover(chip);
            // The hover animation uses K_CHIP | i, while the tooltip adds 0x100, so the two never
            // share widget state.
            float t = ui.anim(K_CHIP | i, over);
            int edge = selectedChip ? Theme.EMERALD : Gfx.mix(Theme.WELL_EDGE, 0x7d6127, t);
            Gfx.fillRoundRect(chip.x, chip.y, chip.w, chip.h, 8, 0x040505, 256);
            Gfx.gradientRoundRect(chip.x + 1, chip.y + 1, chip.w - 2, chip.h - 2, 7,
                selectedChip ? 0x245c3e : Gfx.mix(0x1b2420, 0x26332c, t),
                selectedChip ? 0x173826 : 0x111613, 256);
            Gfx.roundRect(chip.x + 1, chip.y + 1, chip.w - 2, chip.h - 2, 7, edge, 0xe6);
            com.bribevex.lansanor.ui.Text.center(com.bribevex.lansanor.ui.Text.small, labels[i], chip.cx(),
                com.bribevex.lansanor.ui.Text.centerY(com.bribevex.lansanor.ui.Text.small, chip.y, chip.h),
                selectedChip ? 0xffffff : Gfx.mix(0xa39d88, 0xf2d98e, t), 0);
            // The tooltip reads e.g. "Slayer: 12 monsters", and "1 monster" in the singular.
            ui.tooltip(chip, K_CHIP | 0x100L | i, CHIPS[i] + ": " + count(CHIP_FILTERS[i])
                + (count(CHIP_FILTERS[i]) == 1 ? " monster" : " monsters"));
            if (ui.clicked(chip)) {
                setFilter(CHIP_FILTERS[i]);
            }
            cx += w + gap;
        }

        // y is still the top of the last chip line, so the list starts 6 px below that line's
        // bottom.
        int listY = y + (chipH + 6);
        Rect listRect = new Rect(rect.x, listY, rect.w, rect.bottom() - listY);
        Widgets.well(listRect);
        Rect inner = listRect.inset(3);

        List<Entry> shown = visible();
        if (shown.isEmpty()) {
            Widgets.emptyState(inner, null, "No monsters",
                search.isEmpty() ? "Nothing in this group." : "Nothing matches \"" + search.text() + "\".");
            return;
        }

        // In "All" with no search, the list is split into titled groups.
        boolean headers = filter == 0 && search.isEmpty();
        int rowH = compact ? 30 : 32;
        int headerH = 17;
        List<Object> flat = new ArrayList<>();
        // lastGroup starts at -1 so the first entry always gets a header when headers are on.
        int lastGroup = -1;
        for (Entry entry : shown) {
            // A header is inserted whenever primary differs from the previous entry's, so each
            // group gets a single header only if its entries sit together in index order. primary
            // indexes GROUP_TITLES.
            if (headers && entry.primary != lastGroup) {
                flat.add(Integer.valueOf(entry.primary));
                lastGroup = entry.primary;
            }
            flat.add(entry);
        }
        // The first pass measures the total height and the selected row's offset. Headers take 17
        // px and rows rowH plus a 2 px gap; the drawing pass below must use the same heights.
        int height = 0;
        int selectedY = -1;
        for (Object thing : flat) {
            if (thing instanceof Entry && ((Entry) thing).id == selected) {
                selectedY = height;
            }
            height += thing instanceof Integer ? headerH : rowH + 2;
        }
        if (revealSelected && selectedY >= 0) {
            revealSelected = false;
            // The reveal starts one header height above the row and spans row plus header, so the
            // group title above it shows too. With the row at offset 100 and rowH 32, it reveals
            // 83 to 132.
            listScroll.revealNext(Math.max(0, selectedY - headerH), rowH + headerH);
        }

        // begin() returns the scroll offset. Only items the scroll area reports visible are drawn,
        // each at its offset minus the scroll.
        int scroll = listScroll.begin(ui, inner, height);
        // Rows stop short of the scroll gutter so the scrollbar does not cover them.
        int rowW = inner.w - ScrollArea.gutter() + 2;
        int offset = 0;
        for (Object thing : flat) {
            int h = thing instanceof Integer ? headerH : rowH + 2;
            if (listScroll.visible(offset, h)) {
                int rowY = inner.y + offset - scroll;
                if (thing instanceof Integer) {
                    // A header item is the group index; its title is drawn in capitals and a
                    // fading rule fills the rest of the row.
                    String title = GROUP_TITLES[(Integer) thing].toUpperCase();
                    Text.draw(Text.small, title, inner.x + 5, rowY + 4, 0x7d6127, -1);
                    int lx = inner.x + 9 + Text.width(Text.small, title);
                    Gfx.hlineFade(lx, rowY + 9, rowW - (lx - inner.x) - 2, 0x3e3013, 220);
                } else {
                    entryRow(ui, new Rect(inner.x, rowY, rowW, rowH), inner, (Entry) thing, compact);
                }
            }
            offset += h;
        }
        listScroll.end(ui);
    }

    /** A monster row: its icon, name, combat level, wilderness level and kill count. */
    private void entryRow(UiContext ui, Rect row, Rect inner, Entry entry, boolean compact) {
        // Hover and selection animate separately and mix into the row colours.
        boolean mouseInside = inner.contains(ui.mouseX, ui.mouseY);
        // Hover counts only while the cursor is inside the list viewport, so a half-scrolled row
        // cannot be hovered through the area outside.
        boolean hovered = mouseInside && ui.hover(row);
        boolean selectedRow = entry.id == selected;
        float hover = ui.anim(K_ROW | entry.id, hovered);
        // The selection animation sets bit 31 of the id to stay apart from the hover animation,
        // and runs over 160.
        float select = ui.anim(K_ROW | 0x8000_0000L | entry.id, selectedRow, 160);

        // Colours blend in two steps: the card colour moves toward the hover colour, then the
        // result moves toward the selected colour.
        int top = Gfx.mix(Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, hover), Theme.CARD_SELECTED, select);
        int bottom = Gfx.mix(Gfx.mix(Theme.CARD, Gfx.shade(Theme.CARD_HOVER, -6), hover),
            Gfx.shade(Theme.CARD_SELECTED, -10), select);
        if (select > 0) {
            // The selection glow pulses, and its alpha is scaled by select, so it fades with the
            // selection.
            Gfx.glow(row.x, row.y, row.w, row.h, 4, Theme.EMERALD,
                (int) ((40 + ui.pulse() * 50) * select), 3);
        }
        Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 4, 0x070908, 256);
        Gfx.gradientRoundRect(row.x + 1, row.y + 1, row.w - 2, row.h - 2, 3, top, bottom, 256);
        Gfx.hline(row.x + 3, row.y + 1, row.w - 6, 0xffffff, (int) (12 + 10 * hover));
        if (select > 0) {
            Gfx.roundRect(row.x, row.y, row.w, row.h, 4, Theme.EMERALD, (int) (220 * select));
            Gfx.fillRect(row.x + 1, row.y + 5, 2, row.h - 10, Theme.EMERALD_LIGHT, (int) (256 * select));
        } else if (hover > 0) {
            Gfx.roundRect(row.x, row.y, row.w, row.h, 4, 0x7d6127, (int) (200 * hover));
        }

        // The medallion with the monster's icon.
        int iconX = row.x + 17;
        int iconY = row.cy();
        Gfx.fillCircle(iconX + 0.5f, iconY + 0.5f, 12.5f, 0x0b0f0d, 0xdc);
        Gfx.ring(iconX + 0.5f, iconY + 0.5f, 12.5f, 1f, entry.boss() ? 0x7d6127 : Theme.WELL_EDGE, 0xe6);
        // 0xffff means the entry has no icon; the empty medallion is still drawn. Locked entries
        // use the LOCKED icon style.
        if (entry.icon != 0xffff) {
            Icons.drawItemFit(entry.icon, iconX, iconY, 24,
                entry.locked() ? Icons.Style.LOCKED : Icons.Style.NORMAL, 256);
        }

        int textX = row.x + 17 + 17;
        String tag = entry.kc > 0 ? DropViewerData.shortNumber(entry.kc) + " kc" : null;
        // Room for the kill-count tag plus 6 px is taken off the name's width, so a long name is
        // shortened instead of running under the tag.
        int tagRoom = tag == null ? 0 : com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.small, tag) + 6;
        // The selected colour wins over the locked grey, which wins over the hover brightening.
        int nameColor = selectedRow ? 0xf2d98e
            : entry.locked() ? 0x6e6b5d
            : Gfx.mix(0xece4cf, 0xffffff, hover);
        com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.regular, com.bribevex.lansanor.ui.Text.fit(com.bribevex.lansanor.ui.Text.regular, entry.name,
            row.right() - textX - 6 - tagRoom), textX, row.y + 3, nameColor, 0);

        int line = row.y + (compact ? 16 : 17);
        int lx = textX;
        if (entry.boss()) {
            Icons.star(lx + 3.5f, line + 5.5f, 3.6f, true, 0xc8a24a, 0xe6);
            lx += 9;
        }
        String combat = "Lv " + entry.combat;
        com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.small, combat, lx, line, 0xa39d88, 0);
        lx += com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.small, combat) + 6;
        // The Wilderness level shows only when positive, coloured by its danger level.
        if (entry.wildLevel > 0) {
            Icons.skull(lx + 3, line + 5.5f, 3.4f, Theme.dangerColor(entry.wildLevel), 256);
            com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.small, Integer.toString(entry.wildLevel),
                lx + 8, line, Theme.dangerColor(entry.wildLevel), 0);
        }

        // The kill count, when there is one.
        if (tag != null) {
            com.bribevex.lansanor.ui.Text.right(com.bribevex.lansanor.ui.Text.small, tag, row.right() - 6, row.y + 5,
                0xc8a24a, 0);
        }

        // Rows partly scrolled out are drawn but not recorded in the hit lists.
        if (row.y >= inner.y && row.bottom() <= inner.bottom()) {
            rowRects.add(row);
            rowIds.add(entry.id);
        }
        // Clicks also require the cursor inside the viewport, for the same reason as hover.
        if (mouseInside && ui.clicked(row)) {
            select(entry.id, true);
        }
    }

    // -------------------------------------------------------------------
    // Right: the drop table
    // -------------------------------------------------------------------

    private void renderMain(UiContext ui, Rect rect, boolean compact) {
        // Covers both no selection (-1) and an id absent from the index.
        Entry entry = index.entry(selected);
        if (entry == null) {
            Widgets.emptyState(rect, null, "Pick a monster", "Choose one on the left to see what it drops.");
            return;
        }

        Detail detail = details.get(entry.id);
        // Header height: 52 px compact, 66 px otherwise.
        int headH = compact ? 52 : 66;
        Rect head = new Rect(rect.x, rect.y, rect.w, headH);
        header(ui, head, entry, detail, compact);

        // The action bar: the live facts, then the action pinned right.
        int barY = head.bottom() + 6;
        int barH = 22;
        int cx = rect.x;
        int right = rect.right();
        // The teleport button appears only once the detail has arrived and names a destination. It
        // is pinned to the right, and right then moves left past it, so the status chips cannot
        // overlap it.
        if (detail != null && detail.teleport != 0xffff) {
            String label = detail.teleportWild > 0
                ? "Teleport (Wild " + detail.teleportWild + ")" : "Teleport";
            // Compact windows drop the Wilderness suffix from the label; the button's danger style
            // still marks it.
            if (compact) {
                label = "Teleport";
            }
            int w = com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.bold, label) + 24;
            Rect tele = new Rect(right - w, barY, w, barH);
            teleportRect = tele;
            // During the busy window the button shows "..." and is disabled.
            boolean busy = ui.now < pendingUntil;
            if (Widgets.button(ui, tele, K_MISC + 10, busy ? "..." : label,
                detail.teleportWild > 0 ? Widgets.ButtonStyle.DANGER : Widgets.ButtonStyle.PRIMARY, !busy)) {
                teleport(entry, detail, ui.now);
            }
            ui.tooltip(tele, K_MISC + 11,
                detail.teleportWild > 0 ? "Teleport - Wilderness level " + detail.teleportWild
                    + ", you will be asked to confirm" : "Teleport there (the teleport screen's destination)");
            right = tele.x - 8;
        }

        if (detail != null) {
            // The player's luck multiplier, when it changes anything.

            if (detail.luck() && detail.luckPermille != 1000) {
                String luck = "Your luck x" + luckText(detail.luckPermille);
                int w = com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.small, luck) + 24;
                // Chips go left to right and are skipped whole when they would cross right; cx
                // then stays where it was.
                if (cx + w <= right) {
                    Rect chip = new Rect(cx, barY + 3, w, 16);
                    pill(chip, Theme.EMERALD);
                    clover(chip.x + 10, chip.cy() + 0.5f, 3.2f, Theme.EMERALD_LIGHT, 256);
                    com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.small, luck, chip.x + 17, com.bribevex.lansanor.ui.Text.centerY(com.bribevex.lansanor.ui.Text.small, chip.y, chip.h),
                        Theme.EMERALD_LIGHT, 0);
                    ui.tooltip(chip, K_MISC + 12,
                        "Pets, rank, account mode and events improve these chances: the green rates are yours");
                    cx += w + 6;
                }
            }

            // Collection log progress.

            int logged = detail.logged();
            // Monsters with no log items get no progress chip.
            if (logged > 0) {
                String progress = detail.collected() + "/" + logged + " logged";
                int w = com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.small, progress) + 24;
                if (cx + w <= right) {
                    Rect chip = new Rect(cx, barY + 3, w, 16);
                    pill(chip, 0xc8a24a);
                    check(chip.x + 10, chip.cy() + 0.5f, 3.4f, 0xf2d98e, 256);
                    com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.small, progress, chip.x + 17,
                        com.bribevex.lansanor.ui.Text.centerY(com.bribevex.lansanor.ui.Text.small, chip.y, chip.h), 0xf2d98e, 0);
                    ui.tooltip(chip, K_MISC + 13,
                        "Collection log: " + detail.collected() + " of the " + logged
                            + " log items here are ticked");
                    cx += w + 6;
                }
            }

            // The monster's note, fitted into what is left of the bar.
            if (detail.note != null && !detail.note.isEmpty() && right - cx > 40) {
                Rect noteRect = new Rect(cx, barY, right - cx, barH);
                com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.small,
                    com.bribevex.lansanor.ui.Text.fit(com.bribevex.lansanor.ui.Text.small, detail.note, noteRect.w), noteRect.x,
                    com.bribevex.lansanor.ui.Text.centerY(com.bribevex.lansanor.ui.Text.small, noteRect.y, noteRect.h), 0x6e6b5d, -1);
                if (com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.small, detail.note) > noteRect.w) {
                    // Too long to fit: the tooltip shows the whole note.
                    ui.tooltip(noteRect, K_MISC + 14, detail.note);
                }
            }
        }

        int listY = barY + barH + 6;
        Rect listRect = new Rect(rect.x, listY, rect.w, rect.bottom() - listY);
        Widgets.well(listRect);
        Rect inner = listRect.inset(3);

        // The table is blank until the detail arrives; render() keeps asking for it, throttled.
        if (detail == null) {
            Widgets.emptyState(inner, null, "Loading drops...", null);
            return;
        }
        // An empty row array means the detail arrived with nothing to list.
        if (detail.rows.length == 0) {
            Widgets.emptyState(inner, null, "No drops here", "Everything on its table is Wilderness-only or switched off right now.");
            return;
        }
        drops(ui, inner, detail, compact);
    }

    /** Luck permille as the player reads it: 2950 -> "2.95", 1900 -> "1.9". */
    private static String luckText(int permille) {
        // The permille is divided by 10 and rounded to hundredths (2950 → 295), then split into
        // whole part and two-digit fraction with a leading zero below 10 (1050 → 105 → "1.05").
        // One trailing zero is then dropped, so 1000 would give "1.0".
        int hundredths = Math.round(permille / 10f);
        String out = (hundredths / 100) + "." + (hundredths % 100 < 10 ? "0" : "") + (hundredths % 100);
        if (out.endsWith("0")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }

    /** The rounded backing of a status chip. */
    private static void pill(Rect rect, int color) {
        // The fill is the chip's colour blended toward black, the edge is the colour itself, and a
        // faint white line marks the top highlight.
        Gfx.fillRoundRect(rect.x, rect.y, rect.w, rect.h, 8, Gfx.blend(color, 0x000000, 175), 0xeb);
        Gfx.roundRect(rect.x, rect.y, rect.w, rect.h, 8, color, 190);
        Gfx.hline(rect.x + 6, rect.y + 1, rect.w - 12, 0xffffff, 16);
    }

    private void header(UiContext ui, Rect rect, Entry entry, Detail detail, boolean compact) {
        // The Wilderness flag switches the header's background tint and its accent wash to red.
        boolean wilderness = entry.wildLevel > 0;
        Gfx.fillRoundRect(rect.x, rect.y, rect.w, rect.h, 4, 0x040505, 256);
        Gfx.gradientRoundRect(rect.x + 1, rect.y + 1, rect.w - 2, rect.h - 2, 3,
            Gfx.mix(wilderness ? 0x3a1d18 : Theme.CARD_SELECTED, Theme.CARD_TOP, 0.55f),
            0x0e1311, 256);

        // An accent wash fading in from the left edge: red in the
        // Wilderness, gold on bosses, green otherwise.
        int accent = wilderness ? 0xe2443a
            : entry.boss() ? 0xc8a24a : Theme.EMERALD;
        // The wash covers at most 240 px, with alpha 40 × fade²: 40 at the left edge, 10 at 120 px
        // and 0 at 240 px.
        for (int i = 0; i < Math.min(240, rect.w - 2); i++) {
            float fade = 1f - i / 240f;
            Gfx.vline(rect.x + 1 + i, rect.y + 1, rect.h - 2, accent, (int) (40 * fade * fade));
        }
        Gfx.hline(rect.x + 4, rect.y + 1, rect.w - 8, 0xffffff, 16);

        Gfx.roundRect(rect.x + 1, rect.y + 1, rect.w - 2, rect.h - 2, 3,
            entry.boss() ? 0x7d6127 : Theme.CARD_EDGE_LIGHT, 256);

        // The medallion: a ringed disc with a shaded fill behind the icon.
        int badge = compact ? 18 : 24;
        // The medallion centre sits badge + 10 px in from the left and on the header's vertical
        // centre.
        float bx = rect.x + 10 + badge + 0.5f;
        float by = rect.cy() + 0.5f;
        Gfx.fillCircle(bx, by, badge + 3, 0x040505, 256);
        Gfx.fillCircle(bx, by, badge + 2, entry.boss() ? 0xc8a24a : 0x7d6127, 256);
        Gfx.ring(bx, by, badge + 2, 1.2f, entry.boss() ? 0xf2d98e : 0xc8a24a, 256);
        Gfx.fillCircle(bx, by, badge - 1, 0x040505, 256);
        // Concentric discs shrink 2 px at a time, each raised 0.25 px per step and darkened as it
        // shrinks. With badge 24, radii run 22, 20, … 2 and the last disc sits 5 px above centre.
        for (int r = badge - 2; r > 0; r -= 2) {
            Gfx.fillCircle(bx, by - (badge - 2 - r) * 0.25f, r,
                Gfx.mix(0x3a4d42, 0x0d1210, r / (float) badge), 256);
        }
        if (entry.icon != 0xffff) {
            Icons.drawLarge(entry.icon, Math.round(bx), Math.round(by), compact ? 30 : 40, Icons.Style.NORMAL, 256);
        }

        // Your kills of it, the collection log's count.

        int kcWidth = 0;
        // The kill box appears only when the detail has a kill count. Otherwise kcWidth stays 0
        // and the name gets the full width.
        if (detail != null && detail.hasKc()) {
            String kc = DropViewerData.number(detail.kc);
            kcWidth = Math.max(com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.bold, kc),
                com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.small, "KILLS")) + 22;
            // The box is 18 px shorter than the header: 48 px at normal size, so the number sits
            // 19 px down, and 34 px when compact, so it sits 16 px down.
            Rect kcRect = new Rect(rect.right() - 8 - kcWidth, rect.y + 9, kcWidth, rect.h - 18);
            Gfx.fillRoundRect(kcRect.x, kcRect.y, kcRect.w, kcRect.h, 4, 0x000000, 90);
            Gfx.roundRect(kcRect.x, kcRect.y, kcRect.w, kcRect.h, 4, Theme.WELL_EDGE, 256);
            Gfx.hline(kcRect.x + 3, kcRect.y, kcRect.w - 6, 0x3e3013, 256);
            com.bribevex.lansanor.ui.Text.center(com.bribevex.lansanor.ui.Text.small, "KILLS", kcRect.cx(), kcRect.y + 4, 0x6e6b5d, -1);
            com.bribevex.lansanor.ui.Text.center(com.bribevex.lansanor.ui.Text.bold, kc, kcRect.cx(),
                kcRect.y + (kcRect.h > 34 ? 19 : 16), 0xf2d98e, 0);
            ui.tooltip(kcRect, K_MISC + 20,
                "Your " + entry.name + " kill count (collection log)");
        }

        int textX = Math.round(bx + badge + 12);
        // The name and badges end 10 px from the right edge, or 8 px before the kill box when one
        // is drawn.
        int textRight = rect.right() - 10 - (kcWidth > 0 ? kcWidth + 8 : 0);
        com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.bold, com.bribevex.lansanor.ui.Text.fit(com.bribevex.lansanor.ui.Text.bold, entry.name,
            textRight - textX), textX, rect.y + (compact ? 5 : 8),
            0xf2d98e, 0);

        int subY = rect.y + (compact ? 21 : 27);
        int x = textX;
        String combat = "Combat " + entry.combat;
        com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.small, combat, x, subY + 1, 0xece4cf, 0);
        x += com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.small, combat) + 8;
        // The danger badge needs 50 px of room; x then advances by the width it reports.
        if (x + 50 < textRight) {
            x += Widgets.dangerBadge(x, subY, entry.wildLevel) + 5;
        }
        // The Boss and rank badges are drawn only when they fit before textRight; the last one
        // does not advance x.
        if (entry.boss() && x + Widgets.badgeWidth("Boss", false) < textRight) {
            x += Widgets.badge(x, subY, "Boss", 0xc8a24a, null) + 5;
        }
        if (entry.locked() && x + Widgets.badgeWidth("Donator rank", false) < textRight) {
            Widgets.badge(x, subY, "Donator rank", 0xec8a2c, null);
        }

        // Where you find it, when there is one to say.
        String location = detail == null ? "" : detail.location;
        if (location != null && !location.isEmpty()) {
            subY += compact ? 15 : 18;
            com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.small,
                com.bribevex.lansanor.ui.Text.fit(com.bribevex.lansanor.ui.Text.small, location, textRight - textX), textX, subY,
                0xa39d88, 0);
        }
    }

    /** The drop table, grouped by tier. */
    private void drops(UiContext ui, Rect inner, Detail detail, boolean compact) {
        int rowH = compact ? 28 : 30;
        int headerH = 19;

        // Tier headers interleave with the rows; heights first, for the
        // scroll area.

        List<Object> flat = new ArrayList<>();
        int lastTier = -1;
        for (Row row : detail.rows) {
            // A tier header is inserted whenever the tier changes, so each tier gets one header
            // only if its rows are adjacent. The tier indexes TIER_TITLES and TIER_COLORS, so it
            // must lie in 0 to 5.
            if (row.tier != lastTier) {
                flat.add(Integer.valueOf(row.tier));
                lastTier = row.tier;
            }
            flat.add(row);
        }
        // Height starts at 2 px of top padding, matching y starting at 2 in the drawing loop.
        // Headers take 19 px and rows rowH + 1.
        int height = 2;
        for (Object thing : flat) {
            height += thing instanceof Integer ? headerH : rowH + 1;
        }

        int scroll = dropScroll.begin(ui, inner, height);
        int rowW = inner.w - ScrollArea.gutter() + 2;

        int y = 2;
        boolean mouseInside = inner.contains(ui.mouseX, ui.mouseY);
        // dropIndex counts rows only, not headers. dropRow uses it for banding and as its
        // animation id, so hover state follows a row's position rather than its item.
        int dropIndex = 0;
        for (Object thing : flat) {
            int h = thing instanceof Integer ? headerH : rowH + 1;
            if (dropScroll.visible(y, h)) {
                int rowY = inner.y + y - scroll;

                if (thing instanceof Integer) {
                    int tier = (Integer) thing;
                    String title = TIER_TITLES[tier].toUpperCase();
                    int color = TIER_COLORS[tier];
                    Gfx.fillCircle(inner.x + 8.5f, rowY + 9.5f, 2.5f, color, 0xe6);
                    com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.small, title, inner.x + 15, rowY + 4, color, 0);
                    // The count comes from the detail's tierCounts, not from the rows listed here.
                    String n = Integer.toString(detail.tierCounts[tier]);
                    int lx = inner.x + 15 + com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.small, title) + 5;
                    com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.small, n, lx, rowY + 4, 0x6e6b5d, -1);
                    lx += com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.small, n) + 6;
                    Gfx.hlineFade(lx, rowY + 9, rowW - (lx - inner.x) - 2, 0x3e3013, 220);
                } else {
                    dropRow(ui, new Rect(inner.x, rowY, rowW, rowH), mouseInside, (Row) thing, dropIndex, compact);
                }
            }

            // The counter advances for every row, drawn or not, so the banding does not shift
            // while scrolling.
            if (!(thing instanceof Integer)) {
                dropIndex++;
            }
            y += h;
        }
        dropScroll.end(ui);
    }

    private void dropRow(UiContext ui, Rect rect, boolean mouseInside, Row row, int index, boolean compact) {
        boolean hovered = mouseInside && ui.hover(rect);
        float hover = ui.anim(K_DROP | index, hovered);
        // Every drawn drop row is recorded, including rows partly scrolled out of the viewport.
        dropRects.add(rect);
        int tierColor = TIER_COLORS[row.tier];
        // Flag 128 is the one the hover card describes as the rare drop table; it greys the icon
        // and the name.
        boolean rdt = row.has(128);

        // Alternate rows are banded; hover floods the row.
        if (index % 2 == 0) {
            // Even-numbered rows get a faint white band.
            Gfx.fillRoundRect(rect.x, rect.y, rect.w, rect.h, 3, 0xffffff, 6);
        }
        if (hover > 0) {
            Gfx.fillRoundRect(rect.x, rect.y, rect.w, rect.h, 3, Theme.CARD_HOVER, (int) (200 * hover));
            Gfx.roundRect(rect.x, rect.y, rect.w, rect.h, 3, 0x7d6127, (int) (190 * hover));
        }

        // Collection log status.

        int dotX = rect.x + 9;
        int dotY = rect.cy();
        // Collected items get a filled check, logged but uncollected items an empty ring, and
        // items outside the log neither.
        if (row.collected()) {
            Gfx.fillCircle(dotX + 0.5f, dotY + 0.5f, 5.5f, Theme.EMERALD_DARK, 256);
            check(dotX + 0.5f, dotY + 0.5f, 3.3f, Theme.EMERALD_LIGHT, 256);
        } else if (row.logged()) {
            Gfx.ring(dotX + 0.5f, dotY + 0.5f, 5.0f, 1f, 0x6e6b5d, 0xc8);
        }

        int iconX = rect.x + 18;
        // The icon slot is a square 4 px shorter than the row.
        int slotSize = rect.h - 4;
        Gfx.fillRoundRect(iconX, rect.y + 2, slotSize, slotSize, 3, 0x0b0f0d, 0xe6);
        // Flag 64 tints the slot edge toward the tier colour and the name toward gold.
        Gfx.roundRect(iconX, rect.y + 2, slotSize, slotSize, 3,
            row.has(64) ? Gfx.mix(0x7d6127, tierColor, 0.3f) : Theme.WELL_EDGE, 0xe6);
        Icons.drawItemFit(row.item, iconX + slotSize / 2, rect.y + 2 + slotSize / 2, slotSize - 2,
            rdt ? Icons.Style.LOCKED : Icons.Style.NORMAL, 256);

        // The headline rate is the player's own chance when luck changes
        // it and the rank allows the loot, else the base chance. Luck can
        // also make the odds worse, shown in its own colour.
        boolean locked = row.mine <= 0 && row.base > 0;
        // Example: base 0.01 and mine 0.0125 with lucky() true give best, so 0.0125 is shown in
        // green because mine > base. With mine 0 and base 0.01 the row is locked and shows the
        // base rate in grey with a padlock.
        boolean best = row.lucky() && !locked;
        float chance = best ? row.mine : row.base;
        String rate = DropViewerData.oneIn(chance);
        // A chance of at least 0.9999 counts as guaranteed: no percentage line, and the rate is
        // centred in grey.
        String secondary = chance >= 0.9999f ? "" : DropViewerData.percent(chance);
        int rateWidth = compact ? 66 : 76;
        int rateRight = rect.right() - 6;
        // Better odds use the light green; worse odds from luck use amber.
        boolean better = row.mine > row.base;
        int luckColor = better ? Theme.EMERALD_LIGHT : 0xd9a64a;
        // Colour priority: locked grey, then guaranteed grey, then the luck colour, then the tier
        // colour lightened by 15%.
        int rateColor = locked ? 0x6e6b5d
            : chance >= 0.9999f ? 0xa39d88
            : best ? luckColor
            : Gfx.mix(tierColor, 0xffffff, 0.15f);
        com.bribevex.lansanor.ui.Text.right(com.bribevex.lansanor.ui.Text.regular, rate, rateRight,
            secondary.isEmpty() ? com.bribevex.lansanor.ui.Text.centerY(com.bribevex.lansanor.ui.Text.regular, rect.y, rect.h) : rect.y + 2, rateColor, 0);
        if (!secondary.isEmpty()) {
            com.bribevex.lansanor.ui.Text.right(com.bribevex.lansanor.ui.Text.small, secondary, rateRight, rect.y + 15,
                best ? Gfx.mix(luckColor,
                    0xa39d88, 0.45f) : 0x6e6b5d, 0);
        }

        // The quiet status beside the rate: a lock for an entry you don't
        // meet the rank for, luck's clover for one your luck changes.
        if (locked) {
            // The padlock or clover goes just left of the rate text, aligned with its line.
            lock(rateRight - com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.regular, rate) - 8,
                secondary.isEmpty() ? rect.cy() : rect.y + 8.5f, 0xec8a2c, 0xe6);
        } else if (best && chance < 0.9999f) {
            clover(rateRight - com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.regular, rate) - 7,
                rect.y + 8.5f, 3f, better ? Theme.EMERALD : 0xb08636, 0xe6);
        }

        // The quantity.

        String quantity = DropViewerData.quantity(row.min, row.max);
        // The quantity ends at the left edge of the fixed rate column: 66 px compact, 76 px
        // otherwise.
        int qtyRight = rect.right() - rateWidth - 6;
        if (!quantity.isEmpty()) {
            com.bribevex.lansanor.ui.Text.right(com.bribevex.lansanor.ui.Text.small, quantity, qtyRight,
                com.bribevex.lansanor.ui.Text.centerY(com.bribevex.lansanor.ui.Text.small, rect.y, rect.h), 0xece4cf, 0);
        }
        int qtyWidth = com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.small, quantity);

        int nameX = iconX + slotSize + 7;
        // The name gets what lies between the icon slot and the quantity, minus an 8 px gap.
        int nameRoom = qtyRight - qtyWidth - 8 - nameX;
        int nameColor = rdt ? 0xa39d88
            : row.has(64) ? Gfx.mix(tierColor, 0xf2d98e, 0.4f) : 0xece4cf;
        com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.regular, com.bribevex.lansanor.ui.Text.fit(com.bribevex.lansanor.ui.Text.regular, row.name, nameRoom),
            nameX, rect.y + 2, hover > 0 ? Gfx.mix(nameColor, 0xffffff, 0.5f * hover) : nameColor, 0);

        // The meta line: the source, then status pills while they fit.
        int metaY = rect.y + (compact ? 15 : 16);
        int meta = nameX;
        int metaRight = nameX + nameRoom;
        // The source is always tried first and drawn as plain text. A tag that does not fit
        // returns the same x, so a shorter pill after it can still be placed.
        meta = tag(meta, metaY, row.source, 0x6e6b5d, metaRight, nameX, false);
        if (row.has(8)) {
            meta = tag(meta, metaY, "Wilderness only", 0xe2443a, metaRight, nameX, true);
        }
        if (row.has(16)) {
            meta = tag(meta, metaY, "Beta only", 0xec8a2c, metaRight, nameX, true);
        }
        if (row.has(32)) {
            // The last tag's returned x is not needed.
            tag(meta, metaY, "Changes at launch", 0xe9c646, metaRight, nameX, true);
        }

        // The hovered row and its rect are recorded for the card that render() draws after both
        // panes.
        if (hovered) {
            hoverRow = row;
            hoverRect = rect;
        }
    }

    /** A meta tag; returns the x the next one should start at, or the start if it would not fit. */
    private static int tag(int x, int y, String text, int color, int right, int nameX, boolean pill) {
        // Pills add 8 px of padding around the text; plain text gets none.
        int w = com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.small, text) + (pill ? 8 : 0);
        // The bound works out to right itself; a tag that would pass it draws nothing.
        if (x + w > nameX + (right - nameX)) {
            return x;
        }
        if (pill) {
            Gfx.fillRoundRect(x, y, w, 12, 6, Gfx.blend(color, 0x000000, 185), 0xe6);
            Gfx.roundRect(x, y, w, 12, 6, color, 150);
            com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.small, text, x + 4, y, Gfx.mix(color, 0xffffff, 0.3f), 0);
        } else {
            com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.small, text, x, y, color, 0);
        }
        // The next tag starts 6 px after this one.
        return x + w + 6;
    }

    // -------------------------------------------------------------------
    // Hover card
    // -------------------------------------------------------------------

    private void hoverCard(Rect size, Rect rowRect, Row row) {
        List<String> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        // A range shows when max exceeds min; otherwise a single amount of at least 1, so a 0
        // minimum reads as 1.
        String qty = row.max > row.min
            ? DropViewerData.number(row.min) + " - " + DropViewerData.number(row.max)
            : DropViewerData.number(Math.max(1L, row.min));
        lines.add(row.source + "   |   amount " + qty);
        colors.add(0xa39d88);

        // The value guide, with a per-drop estimate from the average amount.

        if (row.value > 0) {
            // The estimate uses the integer average amount: value 1000 with min 2 and max 5 gives
            // (2+5)/2 = 3, so about 3000 a drop.
            long payout = row.value * Math.max(1L, (row.min + row.max) / 2L);
            // The per-drop estimate is shown only when more than one can drop.
            lines.add("Value guide: " + DropViewerData.number(row.value) + " gp each"
                + (row.max > 1 ? " (~" + DropViewerData.shortNumber(payout) + " a drop)" : ""));
            colors.add(0xf2d98e);
        }

        // Rank-locked loot, a guaranteed drop, or the per-kill chance with
        // the player's luck.
        if (row.mine <= 0 && row.base > 0) {
            lines.add("Your rank can't get this loot here ("
                + DropViewerData.oneIn(row.base) + " for the right rank)");
            colors.add(0xec8a2c);
        } else if (row.base >= 0.9999f) {
            lines.add("Drops every kill");
            colors.add(0xece4cf);
        } else {
            lines.add("Chance per kill: " + DropViewerData.oneIn(row.base)
                + "  (" + DropViewerData.percent(row.base) + ")");
            colors.add(0xece4cf);
            // The luck line shows only when lucky() is true. Otherwise flag 4 adds a hint that
            // luck would improve the chance.
            if (row.lucky()) {
                lines.add("With your luck: " + DropViewerData.oneIn(row.mine)
                    + "  (" + DropViewerData.percent(row.mine) + ")"
                    + (row.mine < row.base ? " - luck favours the rarer tables" : ""));
                colors.add(row.mine > row.base ? Theme.EMERALD_LIGHT : 0xd9a64a);
            } else if (row.has(4)) {
                lines.add("Luck (pets, rank, mode, events) improves it");
                colors.add(0x6e6b5d);
            }
        }

        if (row.has(128)) {
            lines.add("Rare drop table: a hit replaces the rest of the drop");
            colors.add(0x6e6b5d);
        }
        if (row.has(8)) {
            lines.add("Only drops in the Wilderness");
            colors.add(0xe2443a);
        }
        if (row.has(16)) {
            lines.add("Beta only: the launch economy removes this drop");
            colors.add(0xec8a2c);
        }
        if (row.has(32)) {
            lines.add("The amount changes with the launch economy");
            colors.add(0xe9c646);
        }

        if (row.collected()) {
            lines.add("In your collection log");
            colors.add(Theme.EMERALD);
        } else if (row.logged()) {
            lines.add("Not in your collection log yet");
            colors.add(0x6e6b5d);
        }

        // The card is as wide as its widest line plus 20 px, capped at 24 px under the window
        // width; lines are then shortened to fit.
        int width = com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.bold, row.name);
        for (String line : lines) {
            width = Math.max(width, com.bribevex.lansanor.ui.Text.width(com.bribevex.lansanor.ui.Text.small, line));
        }
        width = Math.min(width + 20, size.w - 24);
        // 8 px of padding and an 18 px title, plus 13 px per line.
        int height = 8 + 18 + lines.size() * 13;

        // The card starts 40 px into the row and 4 px below it, pulled left when it would pass 10
        // px from the window's right edge.
        int x = rowRect.x + 40;
        int y = rowRect.bottom() + 4;
        if (x + width > size.right() - 10) {
            x = size.right() - 10 - width;
        }
        // When it would run off the bottom, it flips to sit 4 px above the row instead.
        if (y + height > size.bottom() - 10) {
            y = rowRect.y - height - 4;
        }
        // Finally it is kept at least 8 px below the window's top.
        y = Math.max(size.y + 8, y);

        // A dark shadow offset 2 px right and 3 px down sits under the card.
        Gfx.fillRoundRect(x + 2, y + 3, width, height, 5, 0x000000, 110);
        Gfx.fillRoundRect(x, y, width, height, 5, 0x040505, 256);
        Gfx.gradientRoundRect(x + 1, y + 1, width - 2, height - 2, 4,
            0x1f2a24, 0x0e1311, 0xfa);
        Gfx.roundRect(x + 1, y + 1, width - 2, height - 2, 4,
            Gfx.mix(TIER_COLORS[row.tier], 0x7d6127, 0.5f), 256);
        com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.bold, com.bribevex.lansanor.ui.Text.fit(com.bribevex.lansanor.ui.Text.bold, row.name, width - 16),
            x + 9, y + 5, TIER_COLORS[row.tier], 0);
        Gfx.hlineFade(x + 6, y + 21, width - 12, 0x7d6127, 200);
        for (int i = 0; i < lines.size(); i++) {
            com.bribevex.lansanor.ui.Text.draw(com.bribevex.lansanor.ui.Text.small, com.bribevex.lansanor.ui.Text.fit(com.bribevex.lansanor.ui.Text.small, lines.get(i), width - 18),
                x + 9, y + 25 + i * 13, colors.get(i), 0);
        }
    }

    // -------------------------------------------------------------------
    // Shared marks
    // -------------------------------------------------------------------

    /** A check mark. */
    static void check(float cx, float cy, float r, int color, int alpha) {
        // Two strokes: a short one down-right from the left, then a long one up to the right,
        // meeting near the bottom.
        Gfx.line(cx - r, cy, cx - r * 0.3f, cy + r * 0.75f, 1.6f, color, alpha);
        Gfx.line(cx - r * 0.3f, cy + r * 0.75f, cx + r, cy - r * 0.8f, 1.6f, color, alpha);
    }

    /** A padlock: the shackle ring and the body. */
    static void lock(float cx, float cy, int color, int alpha) {
        // The shackle ring sits 2.5 px above centre, and a 7 by 6 px body below it overlaps its
        // lower half.
        Gfx.ring(cx, cy - 2.5f, 2.6f, 1.2f, color, alpha);
        Gfx.fillRoundRect(Math.round(cx - 3.5f), Math.round(cy - 1f), 7, 6, 1, color, alpha);
    }

    /** A four-leaf clover, the luck mark. */
    static void clover(float cx, float cy, float r, int color, int alpha) {
        // Leaf centres sit 0.55 r off on each axis with radius 0.58 r, so adjacent leaves (1.1 r
        // apart) overlap slightly. The stem runs from near the centre down and to the right.
        float off = r * 0.55f;
        float leaf = r * 0.58f;
        Gfx.fillCircle(cx - off, cy - off, leaf, color, alpha);
        Gfx.fillCircle(cx + off, cy - off, leaf, color, alpha);
        Gfx.fillCircle(cx - off, cy + off, leaf, color, alpha);
        Gfx.fillCircle(cx + off, cy + off, leaf, color, alpha);
        Gfx.line(cx + r * 0.2f, cy + r * 0.2f, cx + r * 1.1f, cy + r * 1.3f, 1.1f, color, alpha);
    }

}
