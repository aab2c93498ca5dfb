/*
 * Keeps a client-side teleport browser in step with server messages and draws it as three columns:
 * tabs, a filtered destination list and a detail card. Message type 1 replaces the destination
 * catalog. Message type 2 carries the player's favourites, recents and flags; it may request a
 * fresh catalog and open the screen. Each frame, render calls refreshShown, which rebuilds the
 * cached list from the search query or active tab only when the dirty flag or the query changed.
 * Row double-clicks, Enter and the detail button all call requestTeleport, which sends the
 * teleport command or opens a confirmation dialog that render later resolves.
 */
package com.bribevex.lansanor.ui.teleport;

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
import java.util.List;

/**
 * Teleport browser: category tabs with counts, a searchable destination list
 * with favourites and recents, and a detail card with the teleport action.
 */
public final class TeleportScreen extends UiScreen {
  private static final long K = 0x10000000000L;
  /**
   * These bases have all-zero low 32 bits. A tab id, destination id or small offset is added or
   * OR-ed into them to make separate key ranges for animations, tooltips and widgets of each kind.
   */
  private static final long K_MISC = 0x10500000000L;
  private static final long K_TAB = 0x10100000000L;
  private static final long K_ROW = 0x10200000000L;
  private static final long K_STAR = 0x10300000000L;
  private static final long K_BTN = 0x10400000000L;

  /**
   * Stays null until a type 1 message arrives, and onReset clears it again; every reader checks
   * for null before touching it.
   */
  private TeleportData data;
  /**
   * The order is the order shown in the Favourites tab. The server sends at most 24 entries, and
   * toggleFavorite adds locally only while there are fewer than 24.
   */
  private int[] favorites = new int[0];
  private int[] recent = new int[0];
  private boolean playerInWilderness;
  /**
   * Stops repeat catalog requests while one is outstanding; a catalog arriving or onReset clears
   * it.
   */
  private boolean catalogRequested;

  /** Active tab (250 = favourites, 251 = recent), and the selected destination. -1 = none. */
  private int tab = 250;
  private int selectedId = -1;

  private final SearchField search = new SearchField(K_MISC + 1, 24);
  private final ScrollArea scroll = new ScrollArea(K_MISC + 2);
  private final ConfirmDialog confirm = new ConfirmDialog(K_MISC + 3);

  /**
   * The cached result of refreshShown. It is rebuilt only when dirty is set or the search text
   * differs from shownQuery.
   */
  private List<TeleportData.Destination> shown = new ArrayList<>();
  private boolean dirty = true;
  private String shownQuery = "";
  /** Blocks repeat teleport requests until this time. */
  private long pendingUntil;
  /** A blocked double-click briefly rings the teleport button until this time. */
  private long nudgeUntil;
  /** Scroll the selected row into view on the next render; set when the screen opens. */
  private boolean revealSelected;

  public TeleportScreen() {
    super(1);
  }

  // ------------------------------------------------------------------ data

  @Override
  public void onMessage(int type, LansanorUiReader in) throws LansanorUiReader.MalformedException {
    // A new catalog drops the selection if the selected id no longer exists in it, so selected()
    // cannot return a stale destination.
    if (type == 1) {
      data = TeleportData.read(in);
      catalogRequested = false;
      dirty = true;
      if (selectedId >= 0 && data.get(selectedId) == null) selectedId = -1;
    } else if (type == 2) {
      // Fields are read in a fixed order (revision, flags, tab, selected id, favourites, recents),
      // which must match the sender's layout byte for byte.
      int revision = in.u16();
      int flags = in.u8();
      int activeTab = in.u8();
      int selected = in.u16();
      int nf = in.count8(24);
      int[] fav = new int[nf];
      for (int i = 0; i < nf; i++) fav[i] = in.u16();
      int nr = in.count8(8);
      int[] rec = new int[nr];
      for (int i = 0; i < nr; i++) rec[i] = in.u16();

      favorites = fav;
      recent = rec;
      // Flag bit 2 marks the player as being in the Wilderness, and bit 1 asks for the screen to
      // open.
      playerInWilderness = (flags & 2) != 0;
      dirty = true;

      // Request the catalog only when its revision changed.
      if (data == null || data.revision != revision) {
        // Several state messages can arrive before the catalog does, so only the first one sends
        // the request.
        if (!catalogRequested) {
          catalogRequested = true;
          LansanorUi.sendCommand(1, "catalog");
        }
      }
      // Opening starts from a clean UI: the server's tab and selection, an empty search, no
      // pending teleport and no open dialog. A selected value of 65535 means no selection.
      if ((flags & 1) != 0) {
        tab = activeTab;
        search.clear();
        shownQuery = "";
        selectedId = selected != 65535 ? selected : -1;
        pendingUntil = 0;
        confirm.cancel();
        scroll.reset();
        // The list cannot scroll yet because row positions are only known during render, so it is
        // flagged for the next renderList.
        revealSelected = true;
        LansanorUi.open(this);
      }
    }
  }

  @Override
  public void onReset() {
    // Clearing the catalog also clears catalogRequested, so the next state message requests a new
    // catalog.
    data = null;
    favorites = new int[0];
    recent = new int[0];
    catalogRequested = false;
    dirty = true;
  }

  @Override
  public void onOpen() {
    search.setFocused(true);
  }

  @Override
  public void onClose() {
    confirm.cancel();
  }

  @Override
  public boolean onKey(int keyCode) {
    // While the dialog is open it is modal, and only Enter (key code 10 or 13) reaches it, as a
    // confirm.
    if (confirm.isOpen()) {
      if (keyCode == 10 || keyCode == 13) confirm.confirmByKey();
      return true; // modal: nothing else hears keys
    }
    // Enter teleports to the selected row. Because typing selects the top result, typing a name
    // and pressing Enter goes there.
    if (keyCode == 10 || keyCode == 13) {
      TeleportData.Destination d = selected();
      if (d != null) requestTeleport(d, System.currentTimeMillis());
      return true;
    }
    // Every key is consumed. The search field reports whether its text changed so the list can be
    // rebuilt.
    if (search.key(keyCode)) dirty = true;
    return true;
  }

  @Override
  public boolean onEscape() {
    if (confirm.isOpen()) { confirm.cancel(); return true; }
    return false; // frame closes
  }

  // ------------------------------------------------------------------ state

  private TeleportData.Destination selected() {
    return data != null && selectedId >= 0 ? data.get(selectedId) : null;
  }

  private boolean isFavorite(int id) {
    for (int f : favorites) if (f == id) return true;
    return false;
  }

  private void toggleFavorite(TeleportData.Destination d) {
    // The local array is updated at once so the star and the count redraw without waiting for the
    // server, and the server is told either way.
    boolean on = !isFavorite(d.id);
    if (on && favorites.length < 24) {
      int[] f = new int[favorites.length + 1];
      System.arraycopy(favorites, 0, f, 0, favorites.length);
      f[favorites.length] = d.id;
      favorites = f;
    } else if (!on) {
      int[] f = new int[favorites.length - 1];
      int j = 0;
      for (int v : favorites) {
        if (v != d.id && j < f.length) f[j++] = v;
      }
      favorites = f;
    }
    dirty = true;
    LansanorUi.sendCommand(1, "fav", d.id, on ? 1 : 0);
  }

  /** The single teleport request - double-click, Enter and the button all land
   *  here, so the guards are written exactly once. */
  private void requestTeleport(TeleportData.Destination d, long now) {
    // Blocks any request within the pending window of the previous send, whichever input triggered
    // it.
    if (now < pendingUntil) return;
    if (playerInWilderness) {
      LansanorUi.toast("You can only use a teleport tablet to get out of the Wilderness.", 3);
      return;
    }
    // Dangerous destinations open the dialog with the destination id as its payload. render sends
    // it with confirmed set once the dialog returns CONFIRMED.
    if (d.needsConfirmation()) {
      String msg = d.name + " is in level " + d.wildLevel + " Wilderness"
          + (d.multi() ? " (multi-combat)" : "") + ". Other players can attack you there and "
          + "you can lose your items. Teleport anyway?";
      confirm.show("Wilderness teleport", msg, "Teleport", true, d.id, now);
      return;
    }
    send(d.id, false, now);
  }

  private void send(int destId, boolean confirmed, long now) {
    // Starts a 2.5-second window that blocks further requests and labels the button as in
    // progress. A send at now = 10000 blocks requests until 12500.
    pendingUntil = now + 2500;
    LansanorUi.sendCommand(1, "tp",
        destId, confirmed ? 1 : 0);
  }

  // ------------------------------------------------------------ the shown list

  private void refreshShown() {
    String q = search.query();
    // Runs every frame, so it returns early unless something marked the list dirty or the query
    // text changed.
    if (!dirty && q.equals(shownQuery)) return;
    boolean queryChanged = !q.equals(shownQuery);
    dirty = false;
    shownQuery = q;
    List<TeleportData.Destination> out = new ArrayList<>();
    if (data != null) {
      if (!q.isEmpty()) {
        // Search every destination, not just the open tab. Three tiers:
        // names starting with the query, names containing the first word,
        // then every other match.
        String[] words = q.split(" +");
        // Each word must appear in searchText for a match. For "varrock east", names starting with
        // "varrock east" come first, then names containing "varrock", then destinations matching
        // only through their other search text.
        List<TeleportData.Destination> starts = new ArrayList<>();
        List<TeleportData.Destination> names = new ArrayList<>();
        List<TeleportData.Destination> rest = new ArrayList<>();
        for (TeleportData.Destination d : data.destinations) {
          boolean all = true;
          for (String w : words) if (!d.searchText.contains(w)) { all = false; break; }
          if (!all) continue;
          if (d.searchName.startsWith(q)) starts.add(d);
          else if (d.searchName.contains(words[0])) names.add(d);
          else rest.add(d);
        }
        out.addAll(starts);
        out.addAll(names);
        out.addAll(rest);
      } else if (tab == 250 || tab == 251) {
        // Favourites and recents are listed in their array order. Ids missing from the catalog are
        // skipped, so the list can be shorter than the array.
        int[] ids = tab == 250 ? favorites : recent;
        for (int id : ids) {
          TeleportData.Destination d = data.get(id);
          if (d != null) out.add(d);
        }
      } else {
        // A category tab lists destinations whose category equals the tab id, in catalog order.
        for (TeleportData.Destination d : data.destinations) {
          if (d.category == tab) out.add(d);
        }
      }
    }
    shown = out;
    // Selecting the top result as you type means Enter teleports there -
    // but only when the query changed, not on every refresh.
    if (queryChanged) {
      scroll.reset();
      // When the query has no results, the previous selection is kept.
      selectedId = out.isEmpty() ? selectedId : out.get(0).id;
    }
    // Falls back to the first row when the selection vanished or was never set, so Enter and the
    // detail card always have a target while the list has rows.
    if (selected() == null && !out.isEmpty()) selectedId = out.get(0).id;
  }

  private void selectTab(int newTab) {
    // Clicking the tab that is already open does nothing unless a search is active; in that case
    // the click clears the search and returns to that tab.
    if (tab == newTab && search.isEmpty()) return;
    tab = newTab;
    search.clear();
    dirty = true;
    scroll.reset();
    selectedId = -1;
    refreshShown();
    // Selects the first row of the new tab even when the query did not change, for example when
    // switching between two tabs with an empty search.
    if (!shown.isEmpty()) selectedId = shown.get(0).id;
  }

  // ---------------------------------------------------------------- render

  @Override
  public int preferredWidth() {
    return 660;
  }

  @Override
  public int preferredHeight() {
    return 430;
  }

  @Override
  public void render(UiContext ctx, Rect panel) {
    // Refreshes before drawing so that messages handled since the last frame show up.
    refreshShown();
    boolean compact = panel.w < 600;
    int total = data == null ? 0 : data.destinations.size();
    Widgets.Frame f = Widgets.frame(ctx, panel, "Teleports",
        total > 0 ? total + " destinations" : null);
    if (f.closeClicked) {
      LansanorUi.close();
      return;
    }
    // Widgets under the dialog ignore input while it is open.
    ctx.inputEnabled = !confirm.isOpen();

    Rect c = f.content.inset(8, 6);
    // Side columns scale with the panel and stay within fixed limits. At 660 px wide, the tabs get
    // min(150, max(130, 132)) = 132 and the detail gets min(214, max(176, 198)) = 198. The middle
    // takes what is left after an 8 px gutter on each side.
    int leftW = compact ? 116 : Math.min(150, Math.max(130, panel.w / 5));
    int detailW = compact ? 158 : Math.min(214, Math.max(176, panel.w * 3 / 10));
    Rect left = new Rect(c.x, c.y, leftW, c.h);
    Rect detail = new Rect(c.right() - detailW, c.y, detailW, c.h);
    Rect mid = new Rect(left.right() + 6 + 2, c.y, detail.x - 6 - 2 - (left.right() + 6 + 2), c.h);

    renderTabs(ctx, left, compact);
    // Channel between the tabs and the list.
    Gfx.vline(left.right() + 3 + 1, c.y + 4, c.h - 8, 0x040505, 0xa0);
    Gfx.vline(left.right() + 3 + 2, c.y + 4, c.h - 8, 0x3E3013, 0x78);
    renderList(ctx, mid, compact);
    renderDetail(ctx, detail, compact);

    // Input is turned back on before the dialog draws, so the dialog itself receives clicks.
    ctx.inputEnabled = true;
    ConfirmDialog.Result r = confirm.render(ctx, panel);
    if (r == ConfirmDialog.Result.CONFIRMED) send(confirm.payload(), true, ctx.now);
  }

  private void renderTabs(UiContext ctx, Rect r, boolean compact) {
    int y = r.y;
    int th = 26;
    Text.draw(Text.small, "YOUR LIST", r.x + 6, y, 0x6E6B5D, -1);
    y += 13;
    boolean searching = !search.isEmpty();
    // The count label is hidden in compact mode. No tab is highlighted while searching, because
    // results then cover every category.
    if (Widgets.tab(ctx, new Rect(r.x, y, r.w, th), K_TAB + 250, 0, STAR_GLYPH, "Favourites",
        compact ? null : String.valueOf(favorites.length), !searching && tab == 250)) {
      selectTab(250);
    }
    y += th + 1;
    if (Widgets.tab(ctx, new Rect(r.x, y, r.w, th), K_TAB + 251, 0, CLOCK_GLYPH, "Recent",
        compact ? null : String.valueOf(recent.length), !searching && tab == 251)) {
      selectTab(251);
    }
    y += th + 7;
    Widgets.separator(r.x + 4, y, r.w - 8);
    y += 7;
    Text.draw(Text.small, "CATEGORIES", r.x + 6, y, 0x6E6B5D, -1);
    y += 13;
    if (data == null) return;
    for (TeleportData.Category cat : data.categories) {
      // Categories that would run past the bottom of the column are not drawn.
      if (y + th > r.bottom()) break;
      if (Widgets.tab(ctx, new Rect(r.x, y, r.w, th), K_TAB | cat.id, cat.icon, null,
          cat.name, compact ? null : String.valueOf(cat.count),
          !searching && tab == cat.id)) {
        selectTab(cat.id);
      }
      y += th + 1;
    }
  }

  private void renderList(UiContext ctx, Rect r, boolean compact) {
    Rect sr = r.top(24);
    // The search field changes during this call, so the list is refreshed again here and shows
    // this frame's typing.
    if (search.render(ctx, sr, compact ? "Search..." : "Search all destinations...")) dirty = true;
    refreshShown();
    int hy = sr.bottom() + 6;
    String heading;
    String sub;
    if (!search.isEmpty()) {
      heading = shown.size() == 1 ? "1 result" : shown.size() + " results";
      sub = "for \"" + search.text().trim() + "\"";
    } else if (tab == 250) {
      heading = "Favourites";
      sub = "Your starred places";
    } else if (tab == 251) {
      heading = "Recent";
      sub = "Your last 8 teleports";
    } else {
      // A category id missing from the catalog gives an empty heading rather than a null.
      TeleportData.Category cat = data == null ? null : data.category(tab);
      heading = cat == null ? "" : cat.name;
      sub = cat == null ? "" : cat.subtitle;
    }
    Text.draw(Text.bold, heading, r.x + 2, hy, 0xF2D98E, 0);
    int sx = r.x + 2 + Text.width(Text.bold, heading) + 8;
    Text.draw(Text.small, Text.fit(Text.small, sub, r.right() - sx - 2), sx, hy + 2,
        0xA39D88, 0);

    Rect well = new Rect(r.x, hy + 18, r.w, r.bottom() - (hy + 18));
    Widgets.well(well);
    Rect view = well.inset(3);
    if (data == null) {
      Widgets.emptyState(view, null, "Loading destinations...", "One moment.");
      return;
    }
    if (shown.isEmpty()) {
      if (!search.isEmpty()) {
        Widgets.emptyState(view, SEARCH_GLYPH, "Nothing found",
            "Try another word - names, bosses, skills and towns all work.");
      } else if (tab == 250) {
        Widgets.emptyState(view, STAR_GLYPH, "No favourites yet",
            "Click the star on any destination to pin it here.");
      } else if (tab == 251) {
        Widgets.emptyState(view, CLOCK_GLYPH, "Nowhere yet",
            "Your last 8 teleports will show up here.");
      } else {
        Widgets.emptyState(view, null, "Nothing here yet",
            "This category has no destinations.");
      }
      return;
    }

    final int rh = 42;
    final int gap = 3;
    // Rows sit 45 px apart with no gap after the last row, so 10 rows need 10 * 45 - 3 = 447 px of
    // content height.
    int content = shown.size() * (rh + gap) - gap;
    // One-shot: only the first render after opening scrolls to the selected row.
    if (revealSelected) {
      revealSelected = false;
      for (int i = 0; i < shown.size(); i++) {
        if (shown.get(i).id == selectedId) scroll.revealNext(i * (rh + gap), rh);
      }
    }
    int top = scroll.begin(ctx, view, content, ctx.panel);
    int rw = view.w - ScrollArea.gutter();
    boolean searching = !search.isEmpty();
    for (int i = 0; i < shown.size(); i++) {
      int y = i * (rh + gap);
      // Rows outside the scroll viewport are skipped. Each drawn row is shifted up by the scroll
      // offset.
      if (!scroll.visible(y, rh)) continue;
      TeleportData.Destination d = shown.get(i);
      Rect row = new Rect(view.x, view.y + y - top, rw, rh);
      renderRow(ctx, row, view, d, searching, compact);
    }
    scroll.end(ctx);
  }

  private void renderRow(UiContext ctx, Rect row, Rect view, TeleportData.Destination d,
      boolean searching, boolean compact) {
    // Hover and clicks count only while the pointer is inside the list viewport, so a partly
    // clipped row cannot react to a pointer outside the list.
    boolean inView = view.contains(ctx.mouseX, ctx.mouseY);
    boolean hot = inView && ctx.hover(row);
    boolean sel = d.id == selectedId;
    float hv = ctx.anim(K_ROW | d.id, hot);
    // The selection animation needs a key distinct from the hover key of every row, derived here
    // by setting a bit above the 16-bit id range.
    float sv = ctx.anim(K_ROW | 0x80000000L | d.id, sel, 160);

    // Hover and selection blend in two stages, and selection is applied last so it wins when both
    // are active.
    int top = Gfx.mix(Gfx.mix(Theme.CARD_TOP, Theme.CARD_HOVER, hv), Theme.CARD_SELECTED, sv);
    int mid = Gfx.mix(Gfx.mix(Theme.CARD, Gfx.shade(Theme.CARD_HOVER, -6), hv),
        Gfx.shade(Theme.CARD_SELECTED, -10), sv);
    if (sv > 0) {
      // The selection glow pulses, with alpha (pulse * 70 + 60) scaled by the selection animation
      // so that it fades in and out.
      int g = (int) ((ctx.pulse() * 70 + 60) * sv);
      Gfx.glow(row.x, row.y, row.w, row.h, 4, Theme.EMERALD, g, 3);
    }
    Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 4, 0x070908, 256);
    Gfx.gradientRoundRect(row.x + 1, row.y + 1, row.w - 2, row.h - 2, 3, top, mid, 256);
    Gfx.hline(row.x + 3, row.y + 1, row.w - 6, 0xffffff, (int) (hv * 10 + 14));
    if (sv > 0) {
      Gfx.roundRect(row.x, row.y, row.w, row.h, 4, Theme.EMERALD, (int) (220 * sv));
      Gfx.fillRect(row.x + 1, row.y + 6, 2, row.h - 12, Theme.EMERALD_LIGHT, (int) (256 * sv));
    } else if (hv > 0) {
      Gfx.roundRect(row.x, row.y, row.w, row.h, 4, 0x7D6127, (int) (200 * hv));
    }

    // Icon tile; its edge takes the danger colour in the Wilderness.
    Rect slot = new Rect(row.x + 5, row.y + 4, 34, 34);
    Gfx.fillRoundRect(slot.x, slot.y, slot.w, slot.h, 4, 0x0A0D0C, 220);
    // Wilderness destinations get a danger colour on the icon edge, and hover does not change it.
    // Safe ones shift from the well edge toward gold on hover.
    int edge = d.wildLevel > 0 ? Theme.dangerColor(d.wildLevel) : Theme.WELL_EDGE;
    Gfx.roundRect(slot.x, slot.y, slot.w, slot.h, 4,
        d.wildLevel > 0 ? Gfx.blend(edge, 0, 120) : Gfx.mix(Theme.WELL_EDGE, 0x7D6127, hv), 256);
    Icons.drawItemFit(d.icon, slot.cx(), slot.cy(), 32, Icons.Style.NORMAL, 256);

    // The star is its own target with its own hover, so favouriting never
    // needs the detail pane.
    Rect star = new Rect(row.right() - 22, row.y + 3, 18, 18);
    boolean fav = isFavorite(d.id);
    boolean starHot = inView && ctx.hover(star);
    float pv = ctx.anim(K_STAR | d.id, starHot);
    // An empty star shows only on hovered, selected or still-animating rows, while favourites
    // always show a filled one.
    if (fav) {
      Icons.star(star.cx(), star.cy(), 6.5f + pv, true, Gfx.mix(0xC8A24A, 0xF2D98E, pv), 256);
    } else if (hot || pv > 0 || sel) {
      Icons.star(star.cx(), star.cy(), 6.5f, false, Gfx.mix(0x6E6B5D, 0xF2D98E, pv), 256);
    }
    if (starHot) {
      ctx.tooltip(star, K_STAR | d.id,
          fav ? "Remove from favourites" : "Add to favourites");
    }
    if (inView && ctx.clicked(star)) toggleFavorite(d);

    int tx = slot.right() + 7;
    int maxW = row.right() - 24 - tx;
    Text.draw(Text.regular, Text.fit(Text.regular, d.name, maxW), tx, row.y + 6,
        sel ? 0xF2D98E : Gfx.mix(0xECE4CF, 0xFFFFFF, hv), 0);
    // Second line: danger and multi-combat badges, then the description.
    int ly = row.y + 24;
    int lx = tx;
    if (d.wildLevel > 0) {
      lx += Widgets.dangerBadge(lx, ly - 1, d.wildLevel) + 4;
      if (d.multi() && !compact) {
        lx += Widgets.badge(lx, ly - 1, "Multi", 0xEC8A2C, Widgets.SWORDS) + 4;
      }
    }
    String line = d.description;
    // Search results mix categories, so each line is prefixed with its category name.
    if (searching && data != null) {
      TeleportData.Category cat = data.category(d.category);
      if (cat != null) line = cat.name + " - " + line;
    }
    int room = row.right() - 8 - lx;
    // The description is dropped when fewer than 25 px remain after the badges.
    if (room > 24) {
      Text.draw(Text.small, Text.fit(Text.small, line, room), lx, ly,
          sel ? 0xECE4CF : 0xA39D88, 0);
    }

    // A click selects the row; a double-click teleports, or nudges the
    // button when the destination needs confirmation.
    if (inView) {
      UiContext.Click click = ctx.takeClick(row);
      if (click != null) {
        selectedId = d.id;
        if (click.doubleClick) {
          // A double-click on a destination that needs confirmation only flashes the button for
          // 900 ms, so the dialog opens from the button alone.
          if (d.needsConfirmation()) nudgeUntil = ctx.now + 900;
          else requestTeleport(d, ctx.now);
        }
      }
    }
  }

  private void renderDetail(UiContext ctx, Rect r, boolean compact) {
    Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x0C100E, 210);
    Gfx.roundRect(r.x, r.y, r.w, r.h, 4, Theme.WELL_EDGE, 256);
    Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, 0x3E3013, 0x8c);

    TeleportData.Destination d = selected();
    if (d == null) {
      Widgets.emptyState(r, SEARCH_GLYPH, "Pick a destination",
          "Choose a place from the list to see its details.");
      return;
    }
    // data is not null here because selected() returned a destination.
    TeleportData.Category cat = data.category(d.category);
    int danger = Theme.dangerColor(d.wildLevel);

    // Hero plate with a ringed medallion behind the icon.
    Gfx.gradientV(r.x + 2, r.y + 2, r.w - 4, 70, Gfx.blend(d.wildLevel > 0 ? danger : Theme.EMERALD, 0, 200), 0x0C100E, 160);
    int mr = compact ? 25 : 30;
    float mcx = r.cx() + 0.5f;
    float mcy = r.y + 12 + mr;
    // Six widening rings with falling alpha form a soft shadow under the medallion.
    for (int i = 0; i < 6; i++) {
      Gfx.ring(mcx, mcy + 2, mr + 4 + i, 1f, 0, 50 - i * 8);
    }
    Gfx.fillCircle(mcx, mcy, mr + 3, 0x040505, 256);
    Gfx.fillCircle(mcx, mcy, mr + 2, 0x7D6127, 256);
    Gfx.ring(mcx, mcy, mr + 2, 1.2f, 0xC8A24A, 256);
    Gfx.fillCircle(mcx, mcy, mr - 1, 0x040505, 256);
    // Circles shrink in 2 px steps and move slightly upward, blending from dark toward green to
    // shade the medallion face.
    for (int i = mr - 2; i > 0; i -= 2) {
      float t = (float) i / mr;
      Gfx.fillCircle(mcx, mcy - (mr - 2 - i) * 0.25f, i, Gfx.mix(0x3A4D42, 0x0D1210, t), 256);
    }
    Gfx.ring(mcx, mcy, mr - 2, 1f, Gfx.blend(danger, 0, 90), 200);
    Icons.drawLarge(d.icon, Math.round(mcx), Math.round(mcy), compact ? 44 : 54,
        Icons.Style.NORMAL, 256);

    int y = (int) (mr + mcy + 9);
    List<String> nameLines = Text.wrap(Text.bold, d.name, r.w - 16);
    // The name is wrapped and cut to at most two lines.
    for (int i = 0; i < nameLines.size() && i < 2; i++) {
      Text.center(Text.bold, nameLines.get(i), r.cx(), y, 0xF2D98E, 0);
      y += 14;
    }
    if (cat != null) {
      Text.center(Text.small, cat.name.toUpperCase(), r.cx(), y, 0x6E6B5D, -1);
      y += 14;
    }

    // Danger, multi-combat and PvP badges, centred as one row.
    int bw = Widgets.badgeWidth(d.wildLevel > 0 ? "Wild " + d.wildLevel : "Safe", d.wildLevel > 0)
        + (d.multi() ? Widgets.badgeWidth("Multi", true) + 4 : 0)
        + (d.pvp() ? Widgets.badgeWidth("PvP", false) + 4 : 0);
    int bx = r.cx() - bw / 2;
    bx += Widgets.dangerBadge(bx, y, d.wildLevel) + 4;
    if (d.multi()) {
      Rect mb = new Rect(bx, y, Widgets.badgeWidth("Multi", true), 14);
      bx += Widgets.badge(bx, y, "Multi", 0xEC8A2C, Widgets.SWORDS) + 4;
      ctx.tooltip(mb, K_MISC + 20, "Multi-combat: several players can attack you at once");
    }
    if (d.pvp()) {
      Rect pb = new Rect(bx, y, Widgets.badgeWidth("PvP", false), 14);
      Widgets.badge(bx, y, "PvP", 0xE2443A, null);
      ctx.tooltip(pb, K_MISC + 21, "Other players can attack you and take your items");
    }
    y += 22;

    Widgets.separator(r.x + 10, y, r.w - 20);
    y += 9;
    int boxW = r.w - 16;
    // The card is laid out from the bottom up. The teleport button leaves an 8 px margin and a 13
    // px hint line below it, and the favourite button sits 6 px above the teleport button.
    Rect tp = new Rect(r.x + 8, r.bottom() - 8 - 13 - 30, boxW, 30);
    Rect favBtn = new Rect(r.x + 8, tp.y - 6 - 22, boxW, 22);

    // The facts box shows only when the column has room for three lines
    // of text above it.
    final int FACT_H = 17 * 3;
    Rect facts = new Rect(r.x + 8, favBtn.y - 8 - FACT_H, boxW, FACT_H);
    // The facts box needs three small text lines of space for the description above it; otherwise
    // it is left out and the description takes that space.
    boolean roomForFacts = facts.y - y >= Text.lineHeight(Text.small) * 3;

    // The description flows into whatever height is left.
    int descBottom = roomForFacts ? facts.y - 6 : favBtn.y - 6;
    // At least one description line is kept, even when the space is less than a line.
    int maxLines = Math.max(1, (descBottom - y) / Text.lineHeight(Text.small));
    Text.paragraph(Text.small, d.description, r.x + 10, y, boxW - 4, maxLines,
        0xECE4CF, 0);

    // Facts: area, combat type and risk.
    if (roomForFacts) {
      Gfx.fillRoundRect(facts.x, facts.y, facts.w, facts.h, 3, 0x000000, 70);
      Gfx.roundRect(facts.x, facts.y, facts.w, facts.h, 3, Theme.WELL_EDGE, 200);
      fact(facts, 0, "Area",
          d.wildLevel > 0 ? "Wilderness level " + d.wildLevel : "Safe zone",
          danger);
      fact(facts, 1, "Combat", d.multi() ? "Multi-combat" : "Single combat",
          d.multi() ? 0xEC8A2C : 0xECE4CF);
      fact(facts, 2, "Risk", d.pvp() ? "PvP - items at risk" : "No PvP",
          d.pvp() ? 0xE2443A : 0x2FBF71);
    }

    // Favourite + the one action.
    boolean fav = isFavorite(d.id);
    if (Widgets.button(ctx, favBtn, K_BTN + 1, fav ? "Unfavourite" : "Favourite",
        Widgets.ButtonStyle.SECONDARY, true)) {
      toggleFavorite(d);
    }
    Icons.star(favBtn.x + 14, favBtn.cy() + 0.5f, 5.5f, fav,
        fav ? 0xF2D98E : 0xC8A24A, 256);

    // The button label says whether pressing it will teleport, ask first,
    // or is already under way.
    boolean pending = ctx.now < pendingUntil;
    if (ctx.now < nudgeUntil) {
      // The nudge glow fades linearly from alpha 200 to 0 over the 900 ms window.
      float n = (nudgeUntil - ctx.now) / 900f;
      Gfx.glow(tp.x, tp.y, tp.w, tp.h, 4, 0xE2443A, (int) (n * 200), 6);
    }
    // While a request is pending the label says so. The button is disabled then and also while the
    // player is in the Wilderness, matching the guards in requestTeleport.
    String label = pending ? "Teleporting..."
        : d.needsConfirmation() ? "Teleport..." : "Teleport";
    if (Widgets.button(ctx, tp, K_BTN + 2, label, Widgets.ButtonStyle.PRIMARY,
        !pending && !playerInWilderness)) {
      requestTeleport(d, ctx.now);
    }
    String hint = playerInWilderness ? "Leave the Wilderness first"
        : d.needsConfirmation() ? "You will be asked to confirm" : "Tip: double-click to go now";
    Text.center(Text.small, hint, r.cx(), tp.bottom() + 2,
        !d.needsConfirmation() && !playerInWilderness ? 0x6E6B5D : Gfx.mix(danger, 0xA39D88, 0.4f),
        -1);
  }

  private static final Widgets.Glyph STAR_GLYPH = new Widgets.Glyph() {
    @Override public void draw(int cx, int cy, int color, int alpha) {
      Icons.star(cx, cy + 0.5f, 7.5f, true, color, alpha);
    }
  };

  private static final Widgets.Glyph CLOCK_GLYPH = new Widgets.Glyph() {
    @Override public void draw(int cx, int cy, int color, int alpha) {
      Icons.clock(cx + 0.5f, cy + 0.5f, 7, color, alpha);
    }
  };

  private static final Widgets.Glyph SEARCH_GLYPH = new Widgets.Glyph() {
    @Override public void draw(int cx, int cy, int color, int alpha) {
      Icons.magnifier(cx + 1, cy + 1, 9, color, alpha);
    }
  };

  /** One rule-divided fact line of the detail card. */
  private static void fact(Rect box, int row, String label, String value, int color) {
    // Fact rows are 15 px apart. Rows after the first get a dotted rule every 3 px just above
    // them.
    int y = box.y + 3 + row * 15;
    if (row > 0) {
      for (int x = box.x + 6; x < box.right() - 6; x += 3) {
        Gfx.pixel(x, y - 1, Theme.WELL_EDGE, 200);
      }
    }
    Text.draw(Text.small, label, box.x + 7, y + 1, 0x6E6B5D, -1);
    // The value is right-aligned and cut to the box width minus 60, leaving room for the label on
    // the left.
    Text.right(Text.small, Text.fit(Text.small, value, box.w - 60), box.right() - 7, y + 1,
        color, 0);
  }
}
