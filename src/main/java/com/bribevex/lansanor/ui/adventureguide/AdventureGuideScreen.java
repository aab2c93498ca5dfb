/*
 * Shows a two-pane guide window. The left pane has a search box and a scrollable list of sections.
 * The right pane shows either the selected section's entry cards or search hits across all loaded
 * sections. Host messages reach onMessage, which builds the index, carries over loaded section
 * bodies and asks for missing ones; render then reads that state each frame through sidebar,
 * content, header and card. Card wraps are cached in layouts, and search results are recomputed
 * only when the guide, query or loaded count changes. Link commands go through request, whose
 * shared busyUntil throttle, together with the confirm dialog, gates them.
 */
package com.bribevex.lansanor.ui.adventureguide;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adventure Guide - native browser for the sectioned guide.
 * Sections on the left, one section at a time on the right, and a search box
 * that looks through every loaded section at once.
 *
 * <b>Messages - host -&gt; client</b>
 * <ul>
 *   <li>{@code 1}  <i>index</i></li>
 *   <li>{@code 2}  <i>section</i></li>
 * </ul>
 * <b>Commands - client -&gt; host</b>
 * <ul>
 *   <li>{@code refresh}                          ask for the missing sections</li>
 *   <li>{@code link(section, index, confirmed, revision)} follow an entry link</li>
 * </ul>
 */
public final class AdventureGuideScreen extends UiScreen {

    // ---- Widget keys ----

    private static final long K = 0x80000000000L;
    /**
     * Key bases for widgets and tooltips; the low bits are filled by OR-ing in a tab position or
     * (section << 8) | index, so each element gets its own key.
     */
    private static final long K_TAB = 0x80100000000L;
    private static final long K_CARD = 0x80200000000L;
    private static final long K_LINK = 0x80300000000L;
    private static final long K_TIP = 0x80400000000L;

    // ---- Colours ----

    private static final int SAPPHIRE = 0x6FA8DC;
    /**
     * Stripe and badge colours for badge kinds 3 and 4; see accent.
     */
    private static final int AMETHYST = 0xB07BE0;

    // ---- Layout ----

    private static final int GROUP_H = 20;
    /**
     * GROUP_H is the height reserved for a group heading and CARD_GAP the space after each card;
     * content adds both in its measuring pass and its drawing pass, so the two stay in step.
     */
    private static final int CARD_GAP = 5;

    // ---- State ----

    private AdventureGuideData.Guide guide;
    /**
     * Guide, query and loaded-section count that results were computed for; updateSearch compares
     * all three before searching again, and onReset nulls lastGuide to force a fresh search.
     */
    private AdventureGuideData.Guide lastGuide;
    /**
     * Position of the shown section; set from the index on open, by a tab click or by select.
     */
    private int selected;
    /**
     * Revision a refresh was last sent for, or -1 when none; stops the request repeating for each
     * index of the same revision.
     */
    private int refreshAsked = -1;
    /** Requests are ignored until this time. */
    private long busyUntil;

    /**
     * Its query decides both the sidebar counts and whether content shows results instead of a
     * section.
     */
    private final SearchField search = new SearchField(0x80A00000000L, 32);
    private final ScrollArea sectionScroll = new ScrollArea(0x80B00000000L);
    private final ScrollArea entryScroll = new ScrollArea(0x80C00000000L);
    /**
     * Wilderness confirmation; it keeps the (section << 8) | index payload until render sees it
     * confirmed.
     */
    private final ConfirmDialog confirm = new ConfirmDialog(0x80D00000000L);

    private String lastQuery = "";
    private int lastLoaded = -1;
    /**
     * Cached search hits and per-section hit counts, rebuilt by updateSearch; resultCounts is
     * indexed by section position.
     */
    private List<AdventureGuideData.Entry> results = Collections.emptyList();
    private int[] resultCounts = new int[0];

    // ---- Icon shapes ----

    private static final Widgets.Glyph BOOK = new Widgets.Glyph() {
        @Override
        public void draw(int cx, int cy, int color, int alpha) {
            // Draws a 12 by 10 filled book with an outline and a centre spine around cx, cy; used
            // where a section or header has no item icon.
            Gfx.fillRect(cx - 6, cy - 5, 12, 10, 0x3E3013, alpha);
            Gfx.roundRect(cx - 6, cy - 5, 12, 10, 1, color, alpha);
            Gfx.vline(cx, cy - 5, 10, color, alpha);
        }
    };
    private static final Widgets.Glyph MAGNIFIER = new Widgets.Glyph() {
        @Override
        public void draw(int cx, int cy, int color, int alpha) {
            Icons.magnifier(cx, cy, 7f, color, alpha);
        }
    };

    public AdventureGuideScreen() {
        // Passes 8, the same id every sendCommand call in this class uses.
        super(8);
    }

    /**
     * Type 1 is the guide index, type 2 a single section's entries.
     * A new index frees the request throttle and asks once per revision for
     * any sections still missing.
     */
    @Override
    public void onMessage(int type, LansanorUiReader reader) throws LansanorUiReader.MalformedException {
        if (type == 1) {
            AdventureGuideData.Guide g = AdventureGuideData.Guide.readIndex(reader);
            // Taken before any open call below, so it tells an update of an already open window
            // from a first open.
            boolean wasOpen = LansanorUi.isOpen(this);
            AdventureGuideData.Guide old = guide;
            // With flag bit 2 set, the merge of loaded bodies and the refresh request below are
            // skipped, but the guide is still replaced.
            boolean partial = (g.flags & 2) != 0;

            if (!partial) {
                // Same revision and section count: keep the section bodies already loaded.
                if (old != null && old.revision == g.revision && old.sections.size() == g.sections.size()) {
                    // Copies by position, so section i of the new index takes the entries list of
                    // section i of the old one, null included.
                    for (int i = 0; i < g.sections.size(); i++) {
                        g.sections.get(i).entries = old.sections.get(i).entries;
                    }
                }
                // Ask for the missing sections, once per revision.
                if (!g.complete() && refreshAsked != g.revision) {
                    // Recorded before sending, so a later index of the same revision does not send
                    // refresh again even while sections are still missing.
                    refreshAsked = g.revision;
                    LansanorUi.sendCommand(8, "refresh");
                }
            }
            guide = g;
            // A new index clears the throttle, so link buttons become ready at once.
            busyUntil = 0;
            // Drops every cached card layout so they are measured again against the new index.
            layouts.clear();

            // Keep the current tab on an update of an open window, unless the index asks to open
            // or the tab no longer exists.
            if (g.open() || !wasOpen || g.section(selected) == null) {
                // Takes selection, query and scroll from the index; an update to an open window
                // otherwise keeps the user's tab and search.
                selected = g.selected;
                setSearch(g.query);
                entryScroll.reset();
                // 28 matches the non-tight row pitch (rowH 26 plus 2), so this points one row
                // above the selected tab, and 84 spans three such rows. Example: selected 4 gives
                // offset 3 * 28 = 84.
                sectionScroll.revealNext(Math.max(0, selected - 1) * 28, 84);
            }
            // Only an index asking to open brings the window up; other updates just change state.
            if (g.open()) LansanorUi.open(this);
        } else if (type == 2) {
            AdventureGuideData.Guide g = guide;
            if (g == null) return;                        // section before index - drop it
            if (g.readSection(reader)) lastLoaded = -1;   // search results depend on loaded sections
        }
    }

    private void setSearch(String query) {
        // Replays the query one key at a time through the field, so it gets the same handling as
        // typing, then focuses it.
        search.clear();
        if (query != null) for (int i = 0; i < query.length(); i++) search.key(query.charAt(i));
        search.setFocused(true);
    }

    @Override
    public void onReset() {
        // Drops all guide state so the next index starts fresh: refreshAsked -1 lets the first
        // revision ask for a refresh again, and the cleared lastGuide makes updateSearch run.
        guide = null;
        refreshAsked = -1;
        selected = 0;
        busyUntil = 0;
        search.clear();
        confirm.cancel();
        layouts.clear();
        lastGuide = null;
    }

    @Override
    public void onClose() {
        // Only the dialog is cancelled; selection, search and loaded sections survive closing.
        confirm.cancel();
    }

    @Override
    public boolean onKey(int key) {
        // While the dialog is open it takes every key: key codes 10 and 13 confirm, and all others
        // are swallowed.
        if (confirm.isOpen()) {
            if (key == 10 || key == 13) confirm.confirmByKey();
            return true;
        }
        // A key the search field uses changes the results, so the entry list scrolls back to the
        // top.
        if (search.key(key)) {
            entryScroll.reset();
            return true;
        }
        return false;
    }

    @Override
    public boolean onEscape() {
        // Escape first dismisses the dialog, then clears a non-empty search; returning false
        // leaves it to the caller otherwise.
        if (confirm.isOpen()) { confirm.cancel(); return true; }
        if (!search.isEmpty()) { search.clear(); entryScroll.reset(); return true; }
        return false;
    }

    /** Sends a command unless one went out less than 1.2 seconds ago. */
    private boolean request(long now, String action, int... args) {
        // card reads the same busyUntil to mark link buttons not ready, so a throttled window also
        // shows on the buttons.
        if (now < busyUntil) return false;
        busyUntil = now + 1_200;
        LansanorUi.sendCommand(8, action, args);
        return true;
    }

    // ---- Rendering ----

    @Override public int preferredWidth() { return 720; }
    @Override public int preferredHeight() { return 470; }

    private boolean searching() { return !search.isEmpty(); }

    private void updateSearch() {
        AdventureGuideData.Guide g = guide;
        // Counts sections whose entries have arrived; a newly loaded section can add hits without
        // the guide or query changing.
        int loaded = 0;
        for (AdventureGuideData.Section s : g.sections) if (s.entries != null) loaded++;
        String q = search.query();
        // guide is compared by identity, so any new index forces a rescan.
        if (g == lastGuide && q.equals(lastQuery) && loaded == lastLoaded) return;
        lastGuide = g;
        lastQuery = q;
        lastLoaded = loaded;
        results = g.search(q);
        resultCounts = new int[g.sections.size()];
        // Hits whose section is outside the list are left out. Example: hits in sections 0, 0 and
        // 2 of three sections give counts [2, 0, 1].
        for (AdventureGuideData.Entry e : results) if (e.section < resultCounts.length) resultCounts[e.section]++;
    }

    @Override
    public void render(UiContext ctx, Rect panel) {
        // Read once, so every part of this frame uses the same index even if a message swaps
        // guide.
        AdventureGuideData.Guide g = guide;
        String sub;
        if (g == null) {
            sub = null;
        } else if (searching()) {
            updateSearch();
            // Example: two hits for "  ore " give the subtitle 2 results for "ore".
            sub = results.size() + (results.size() == 1 ? " result" : " results") + " for \""
                    + search.text().trim() + "\"";
        } else {
            AdventureGuideData.Section s = g.section(selected);
            sub = s == null ? null : s.summary;
        }
        Widgets.Frame frame = Widgets.frame(ctx, panel, "Adventure Guide", sub);
        if (frame.closeClicked) { LansanorUi.close(); return; }
        Rect inner = frame.content.inset(8, 6);

        // Before the index arrives, only the frame and a loading message are drawn, and input is
        // left as it was.
        if (g == null) { Widgets.emptyState(inner, null, "Loading...", null); return; }

        // Sidebar and content ignore input while the dialog is open; input comes back on before
        // the dialog renders, so the dialog alone stays clickable.
        ctx.inputEnabled = !confirm.isOpen();

        // tight also drops the footer and uses shorter rows, a shorter header and a shorter search
        // hint.
        boolean tight = inner.w < 560 || inner.h < 300;
        // Example: inner.w 700 gives 700 * 27 / 100 = 189, inside the 168 to 196 range; 600 gives
        // 162, raised to 168; a tight layout gets a fixed 146.
        int leftW = tight ? 146 : Math.max(168, Math.min(196, inner.w * 27 / 100));
        Rect left = new Rect(inner.x, inner.y, leftW, inner.h);
        // The 9 pixels between the columns hold the two-tone divider drawn at left.right() + 4 and
        // + 5.
        Rect right = new Rect(left.right() + 6 + 3, inner.y,
                inner.right() - left.right() - 6 - 3, inner.h);

        sidebar(ctx, g, left, tight);
        Gfx.vline(left.right() + 3 + 1, inner.y + 4, inner.h - 8, 0x040505, 160);
        Gfx.vline(left.right() + 3 + 2, inner.y + 4, inner.h - 8, 0x3E3013, 120);
        content(ctx, g, right, tight);

        ctx.inputEnabled = true;

        ConfirmDialog.Result r = confirm.render(ctx, panel);
        // The payload stored in card splits back apart here. Example: section 3, index 5 packs to
        // 773, then 773 >> 8 = 3 and 773 & 0xFF = 5. The third argument 1 marks the link as
        // confirmed, and the throttle still applies.
        if (r == ConfirmDialog.Result.CONFIRMED) {
            int payload = confirm.payload();
            request(ctx.now, "link",
                    payload >> 8, payload & 0xFF, 1, g.revision);
        }
    }

    // ---- Sidebar ----

    private void sidebar(UiContext ctx, AdventureGuideData.Guide g, Rect area, boolean tight) {
        Rect searchRect = new Rect(area.x, area.y, area.w, 24);
        // Typing in the box changes the results, so the entry list scrolls back to the top.
        if (search.render(ctx, searchRect, tight ? "Search..." : "Search the guide...")) entryScroll.reset();

        Rect list = new Rect(area.x, searchRect.bottom() + 6, area.w, area.bottom() - searchRect.bottom() - 6);
        Widgets.well(list);
        Rect view = list.inset(2, 3);

        int rowH = tight ? 24 : 26;
        // Example: 10 sections at row height 26 give 10 * 28 + 2 = 282 pixels of scroll height.
        int total = g.sections.size() * (rowH + 2) + 2;
        int scroll = sectionScroll.begin(ctx, view, total);
        int w = view.w - ScrollArea.gutter();

        boolean searching = searching();
        for (int i = 0; i < g.sections.size(); i++) {
            // y is shifted by scroll for drawing, while the visibility test takes the unshifted
            // content offset.
            int y = view.y + 1 + i * (rowH + 2) - scroll;
            if (!sectionScroll.visible(y - view.y + scroll, rowH)) continue;
            AdventureGuideData.Section sec = g.sections.get(i);
            Rect row = new Rect(view.x, y, w, rowH);
            Rect hit = clip(row, view);
            // In search mode the count shows that section's hit count or "-", otherwise the
            // section's own entry count.
            String count = searching
                    ? (i < resultCounts.length && resultCounts[i] > 0 ? Integer.toString(resultCounts[i]) : "-")
                    : Integer.toString(sec.count);
            // No tab is highlighted while searching, since content then shows results rather than
            // a section.
            boolean active = !searching && i == selected;
            // Rows partly scrolled out of the view get their clipped rect.
            Rect rect = hit.h >= rowH ? row : hit;
            if (Widgets.tab(ctx, rect, K_TAB | i, sec.icon, sec.icon > 0 ? null : BOOK,
                    sec.title, count, active)) {
                // Clicking a tab during a search ends the search so the chosen section shows.
                selected = i;
                if (searching) search.clear();
                entryScroll.reset();
            }
            // The tooltip uses the clipped rect, so the hidden part of a half-visible row does not
            // react.
            ctx.tooltip(hit, K_TIP | (100L + i),
                    sec.title + "  -  " + count + (searching ? " matching" : " entries"));
        }
        sectionScroll.end(ctx);
    }

    // ---- Content ----

    /** Intersection of an element's rect with the scroll view; may be empty. */
    private static Rect clip(Rect row, Rect view) {
        // Example: a row at y -10, height 24, against a view at y 0, height 200 gives y 0 and
        // height 14; a row fully outside gets width or height 0.
        int x = Math.max(row.x, view.x);
        int y = Math.max(row.y, view.y);
        return new Rect(x, y,
                Math.max(0, Math.min(row.right(), view.right()) - x),
                Math.max(0, Math.min(row.bottom(), view.bottom()) - y));
    }

    private void content(UiContext ctx, AdventureGuideData.Guide g, Rect r, boolean tight) {
        int headH = tight ? 34 : 42;
        Rect head = r.top(headH);
        int footH = tight ? 0 : 16;
        // The body fills what the header, a 6-pixel gap and the footer leave.
        Rect body = new Rect(r.x, head.bottom() + 6, r.w, r.bottom() - head.bottom() - 6 - footH);

        boolean searching = searching();
        AdventureGuideData.Section sec = g.section(selected);
        // null entries means the section body has not arrived and shows Loading; an empty list
        // shows Nothing found.
        List<AdventureGuideData.Entry> entries = searching ? results
                : (sec == null || sec.entries == null ? null : sec.entries);

        if (searching) {
            header(ctx, head, -1, "Search",
                    results.isEmpty() ? "No entries match - try another word."
                            : "Matches in every section and every command.", tight, true);
        } else {
            header(ctx, head, sec == null ? -1 : sec.icon, sec == null ? "" : sec.title,
                    sec == null ? "" : sec.summary, tight, false);
        }

        Widgets.well(body);
        Rect view = body.inset(6, 4);

        if (entries == null) {
            Widgets.emptyState(view, null, "Loading...", null);
        } else if (entries.isEmpty()) {
            Widgets.emptyState(view, MAGNIFIER, "Nothing found",
                    "Search looks in every section and command: names, text and aliases.");
        } else {
            int cardW = view.w - ScrollArea.gutter() - 2;
            // Cached layouts hold lines wrapped for one column width only.
            if (cardW != layoutWidth) { layouts.clear(); layoutWidth = cardW; }
            // Measuring pass: sums heading and card heights to size the scroll area, and the
            // drawing pass below repeats the same grouping so positions match.
            int total = 0;
            String lastGroup = null;
            for (AdventureGuideData.Entry e : entries) {
                // A heading is added whenever the group differs from the previous entry's, so
                // entries of one group get a single heading only when they are adjacent; while
                // searching, the group is the entry's section title.
                String group = searching ? sectionTitle(g, e) : e.group;
                if (!group.equals(lastGroup)) {
                    lastGroup = group;
                    total += GROUP_H;
                }
                total += layout(e, cardW, tight).height + CARD_GAP;
            }
            int scroll = entryScroll.begin(ctx, view, total);
            int y = view.y - scroll;
            lastGroup = null;
            for (AdventureGuideData.Entry e : entries) {
                String group = searching ? sectionTitle(g, e) : e.group;
                if (!group.equals(lastGroup)) {
                    lastGroup = group;
                    // Headings and cards out of view are not drawn but still advance y.
                    if (entryScroll.visible(y - view.y + scroll, GROUP_H)) {
                        groupHeader(group, view.x, y, cardW);
                    }
                    y += GROUP_H;
                }
                Layout lay = layout(e, cardW, tight);
                if (entryScroll.visible(y - view.y + scroll, lay.height)) {
                    Rect card = new Rect(view.x, y, cardW, lay.height);
                    card(ctx, g, e, lay, card, view, tight);
                }
                y += lay.height + CARD_GAP;
            }
            entryScroll.end(ctx);
        }

        if (footH > 0) {
            // Footer with a gem marker, in the roomy layout only; its text is cut to r.w - 14.
            Icons.gem(r.x + 4, r.bottom() - 7, 2.5f, 0x7D6127, 256);
            Text.draw(Text.small, Text.fit(Text.small, g.footer, r.w - 14),
                    r.x + 12, r.bottom() - 13, 0xA39D88, 0);
        }
    }

    private static String sectionTitle(AdventureGuideData.Guide g, AdventureGuideData.Entry e) {
        // Entries pointing at a section the guide lacks group under an empty title.
        AdventureGuideData.Section s = g.section(e.section);
        return s == null ? "" : s.title;
    }

    // ---- Header ----

    private void header(UiContext ctx, Rect r, int icon, String title, String summary,
                        boolean tight, boolean searchMode) {
        // Layers a dark base, a vertical gradient, a left tint at most 220 wide, an edge and a
        // faded gold top line.
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                Theme.CARD_TOP, Theme.CARD, 256);
        Gfx.gradientH(r.x + 1, r.y + 1, Math.min(220, r.w / 2), r.h - 2,
                Gfx.blend(Theme.CARD_TOP, Theme.EMERALD, 40), Theme.CARD_TOP, 220);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, Theme.CARD_EDGE_LIGHT, 256);
        Gfx.hlineFade(r.x, r.y, r.w, 0xC8A24A, 140);

        // Medallion radius from the header height: 42 gives 16, and tight 34 gives 12; it sits 8
        // pixels in from the left.
        int mr = (r.h - 10) / 2;
        float mx = r.x + 8 + mr;
        float my = r.cy();
        Gfx.fillCircle(mx, my, mr + 1.5f, 0x040505, 256);
        Gfx.fillCircle(mx, my, mr, Gfx.blend(0x090C0B, Theme.EMERALD, 30), 256);
        Gfx.ring(mx, my, mr, 1.4f, 0xC8A24A, 256);
        // Inner ring alpha follows ctx.pulse() on top of a base of 70.
        Gfx.ring(mx, my, mr - 3, 1f, Theme.EMERALD, (int) (70 + ctx.pulse() * 50));
        if (searchMode) Icons.magnifier(mx, my, mr * 0.55f, 0xF2D98E, 256);
        else if (icon > 0) Icons.drawItemFit(icon, Math.round(mx), Math.round(my), tight ? 22 : 28, Icons.Style.NORMAL, 256);
        else BOOK.draw(Math.round(mx), Math.round(my), 0xF2D98E, 256);

        // Text starts 9 pixels right of the medallion's right edge.
        int tx = Math.round(mr + mx + 9);
        int tw = r.right() - 8 - tx;
        // Tight headers show only the vertically centred title; the summary is dropped.
        if (tight) {
            Text.draw(Text.bold, Text.fit(Text.bold, title, tw), tx,
                    Text.centerY(Text.bold, r.y, r.h), 0xF2D98E, 0);
        } else {
            Text.draw(Text.bold, Text.fit(Text.bold, title, tw), tx, r.y + 7, 0xF2D98E, 0);
            Text.draw(Text.small, Text.fit(Text.small, summary, tw), tx, r.y + 23, 0xA39D88, 0);
            // The full summary goes to a tooltip only when it was cut to fit.
            if (Text.width(Text.small, summary) > tw) ctx.tooltip(r, K_TIP + 1, summary);
        }
    }

    // ---- Groups and cards ----

    private static void groupHeader(String group, int x, int y, int w) {
        String label = group.toUpperCase();
        Text.draw(Text.small, label, x, y + 5, 0xC8A24A, 0);
        // The rule starts 6 pixels after the label and runs to the column width.
        int lw = Text.width(Text.small, label) + 6;
        Gfx.hlineFade(x + lw, y + 11, w - lw, 0x7D6127, 150);
    }

    private static boolean isCommand(AdventureGuideData.Entry e) {
        // Titles starting with :: count as commands, which changes the stripe, title and subtitle
        // colours.
        return e.title.startsWith("::");
    }

    /**
     * Cached measurements per entry: wrapped text and note lines, total card height, link button
     * width and text start offset.
     */
    private static final class Layout {
        List<String> text;
        List<String> note;
        int height;
        int buttonW;
        int textX;
    }

    /**
     * Keyed by identity, so a new Entry object gets fresh measurements even if it equals an old
     * one.
     */
    private final Map<AdventureGuideData.Entry, Layout> layouts = new IdentityHashMap<>();
    /** Column width the cached layouts were measured for; a width change must flush them. */
    private int layoutWidth = -1;

    /** Wrapped text and total height for {@code e} at column width {@code cardW} - cached, wrapping is not cheap. */
    private Layout layout(AdventureGuideData.Entry e, int cardW, boolean tight) {
        Layout l = layouts.get(e);
        if (l != null) return l;
        l = new Layout();
        // Text starts 8 pixels in, or 44 when the 32-pixel icon slot is shown.
        int bodyX = (e.icon > 0 ? 36 : 0) + 8;
        l.textX = bodyX;
        int textW = cardW - bodyX - 8;
        // The button is at least 64 wide (tight) or 78, or the label width plus 22 when that is
        // wider.
        l.buttonW = e.hasLink()
                ? Math.max(tight ? 64 : 78, Text.width(Text.bold, e.label) + 22) : 0;
        List<String> lines;
        // Only without a subtitle does the first text line sit beside the button; otherwise the
        // title and subtitle rows sit beside it.
        if (e.hasLink() && e.subtitle.isEmpty()) {
            // The first text line shares its row with the button.
            List<String> first = Text.wrap(Text.small, e.text, textW - l.buttonW - 6);
            lines = new ArrayList<>();
            if (!first.isEmpty()) {
                lines.add(first.get(0));
                // The remainder is cut from the original text at the first line's length, trimmed
                // and wrapped again at the full width.
                String rest = e.text.length() > first.get(0).length()
                        ? e.text.substring(first.get(0).length()).trim() : "";
                lines.addAll(Text.wrap(Text.small, rest, textW));
            }
        } else {
            lines = Text.wrap(Text.small, e.text, textW);
        }
        l.text = lines;
        l.note = e.note.isEmpty() ? Collections.<String>emptyList()
                : Text.wrap(Text.small, e.note, textW - 10);

        // Example: with an icon, no subtitle, two text lines and no note, 7 + 15 + 2 * 12 + 7 =
        // 53, above the 46 minimum for the icon slot; with no icon and one line it is 41.
        int h = 7 + 15;
        if (!e.subtitle.isEmpty()) h += 13;
        h += lines.size() * 12;
        if (!l.note.isEmpty()) h += 3 + l.note.size() * 12;
        h += 7;
        l.height = Math.max(e.icon > 0 ? 46 : 0, h);
        layouts.put(e, l);
        return l;
    }

    /** The stripe colour for the entry: by badge, otherwise by whether it is a command. */
    private int accent(AdventureGuideData.Entry e) {
        switch (e.badge) {
            // Badge 1 colours by danger level, with a level of 0 or less treated as 1.
            case 1: return Theme.dangerColor(Math.max(1, e.wildLevel));
            case 2: return Theme.EMERALD;
            case 3: return SAPPHIRE;
            case 4: return AMETHYST;
        }
        return isCommand(e) ? 0x7D6127 : Theme.EMERALD_DARK;
    }

    private void card(UiContext ctx, AdventureGuideData.Guide g, AdventureGuideData.Entry e,
                      Layout l, Rect r, Rect view, boolean tight) {
        Rect hit = clip(r, view);
        boolean hot = ctx.hover(hit);
        // Animation key built like the link key, per section and index; lift rises while the card
        // is hovered and tints the fill and edge.
        float lift = ctx.anim(K_CARD | ((long) e.section << 8) | e.index, hot);
        int accent = accent(e);

        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 220);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, 0.7f * lift), Theme.CARD, 256);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
                Gfx.mix(Theme.CARD_EDGE_LIGHT, Gfx.blend(Theme.CARD_EDGE_LIGHT, 0xC8A24A, 90), lift), 256);
        // Left stripe in the colour from accent.
        Gfx.fillRect(r.x + 1, r.y + 3, 2, r.h - 6, accent, 230);
        Gfx.hline(r.x + 3, r.y + 1, r.w - 6, 0xFFFFFF, 10);

        if (e.icon > 0) {
            Rect slot = new Rect(r.x + 8, r.y + 7, 32, 32);
            Gfx.fillRoundRect(slot.x, slot.y, slot.w, slot.h, 3, 0x090C0B, 230);
            Gfx.innerShadow(slot.x, slot.y, slot.w, slot.h, 50);
            Gfx.roundRect(slot.x, slot.y, slot.w, slot.h, 3, Theme.WELL_EDGE, 220);
            Icons.drawItemFit(e.icon, slot.cx(), slot.cy(), 28, Icons.Style.NORMAL, 256);
        }

        int x = r.x + l.textX;
        int right = r.right() - 8;
        int y = r.y + 7;

        if (e.hasLink()) {
            // Danger style for links that ask for confirmation, secondary for link kind 2,
            // primary otherwise.
            Rect btn = new Rect(right - l.buttonW, r.y + 6, l.buttonW, 20);
            Rect bhit = clip(btn, view);
            // The button is drawn only while at least 8 pixels of it are inside the view.
            if (bhit.h >= 8) {
                boolean danger = e.confirm();
                // Not ready while the shared throttle runs, matching when request would refuse.
                boolean ready = ctx.now >= busyUntil;
                // A button partly scrolled out of the view gets its clipped rect.
                Rect rect = bhit.h >= btn.h ? btn : bhit;
                if (Widgets.button(ctx, rect, K_LINK | ((long) e.section << 8) | e.index,
                        e.label, danger
                        ? Widgets.ButtonStyle.DANGER
                        : e.linkKind == 2 ? Widgets.ButtonStyle.SECONDARY
                        : Widgets.ButtonStyle.PRIMARY, ready)) {
                    // Links needing confirmation open the dialog with the packed (section << 8) |
                    // index payload, and render sends the link once confirmed; the others are sent
                    // at once with confirmed 0.
                    if (danger) {
                        String msg = e.title + " is in level " + e.wildLevel + " Wilderness"
                                + (e.multi() ? " (multi-combat)" : "") + ". Other players can attack you "
                                + "there and you can lose your items. Teleport anyway?";
                        confirm.show("Wilderness teleport", msg, "Teleport",
                                true, (e.section << 8) | e.index, ctx.now);
                    } else {
                        request(ctx.now, "link",
                                e.section, e.index, 0, g.revision);
                    }
                }
                String tip = e.linkKind == 2
                        ? "Opens it for you"
                        : danger ? "Level " + e.wildLevel + " Wilderness - you'll be asked to confirm"
                        : "Teleport straight there";
                // Button tips use (section << 8) + 4096 + index under K_TIP, offset from the
                // header's 1 and the sidebar's 100 + i.
                ctx.tooltip(bhit, K_TIP | (((long) e.section << 8) + 4096L + e.index), tip);
            }
            // Title, badge and subtitle stop 6 pixels before the button.
            right = btn.x - 6;
        }

        int badgeRight = right;
        // The title keeps at least 30 pixels even when the button leaves less.
        String title = Text.fit(Text.bold, e.title, Math.max(30, badgeRight - x));
        Text.draw(Text.bold, title, x, y, isCommand(e) ? Theme.EMERALD_LIGHT : 0xF2D98E, 0);

        // Badge chip after the title, when there is room. Wilderness entries get the danger badge.
        int bx = x + Text.width(Text.bold, title) + 6;
        String badge = badgeText(e);
        if (badge != null) {
            // The danger badge needs 44 pixels; a badge that does not fit is left out rather than
            // shrunk.
            if (e.badge == 1 && e.wildLevel > 0) {
                if (bx + 44 <= badgeRight) Widgets.dangerBadge(bx, y, e.wildLevel);
            } else if (bx + Widgets.badgeWidth(badge, false) <= badgeRight) {
                Widgets.badge(bx, y, badge, accent, null);
            }
        }

        // Rows follow the pitch layout measured: 15 below the title, 13 for a subtitle, 12 per
        // line and 3 before the note.
        int ty = y + 15;
        if (!e.subtitle.isEmpty()) {
            Text.draw(Text.small, Text.fit(Text.small, e.subtitle, badgeRight - x), x, ty,
                    isCommand(e) ? 0xC8A24A : 0xA39D88, 0);
            ty += 13;
        }
        for (String line : l.text) {
            Text.draw(Text.small, line, x, ty, 0xECE4CF, 0);
            ty += 12;
        }
        if (!l.note.isEmpty()) {
            ty += 3;
            Icons.gem(x + 3, ty + 6, 2f, Theme.EMERALD, 256);
            for (String line : l.note) {
                Text.draw(Text.small, line, x + 10, ty, 0x6E6B5D, 0);
                ty += 12;
            }
        }
    }

    /**
     * Badge label by kind, or null for none, which leaves only the title.
     */
    private static String badgeText(AdventureGuideData.Entry e) {
        switch (e.badge) {
            case 1: return "Wilderness";
            case 2: return "Donator";
            case 3: return "Super";
            case 4: return "Uber";
        }
        return null;
    }

    // ---- Helpers for callers outside the window ----

    /** Switches to a section from outside the window. */
    public void select(int section) {
        AdventureGuideData.Guide g = guide;
        // Ignored before the index arrives or for a section position the guide does not have.
        if (g == null || g.section(section) == null) return;
        selected = section;
        search.clear();
        entryScroll.reset();
    }

    /** Fills in the search box from outside the window. */
    public void searchFor(String query) {
        setSearch(query);
        entryScroll.reset();
    }

    /** Entries matching the current query. */
    List<AdventureGuideData.Entry> results() {
        // Gives package code the hits from the last updateSearch.
        return results == null ? new ArrayList<AdventureGuideData.Entry>() : results;
    }
}
