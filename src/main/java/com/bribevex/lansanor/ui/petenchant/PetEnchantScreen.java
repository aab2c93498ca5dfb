/*
 * Client screen for pet enchanting. It decodes a state message into a State object and renders one
 * of two tabs. The enchant tab has a pet list, an animated ritual circle, a next-tier cost card
 * and a bottom strip with collector toggles, escape and collector fragments. The pack tab has a
 * pet-pack grid and an inventory grid. Clicks other than the tab switch do not edit the State:
 * they go out through send(), which allows one command per 600 ms, and the screen waits for the
 * next message. onMessage compares the old and new state to start the scanner-roll or tier-burst
 * animation, and renderRitual hands a finished scanner to the burst. Every animation timer
 * (scanAt, burstAt, chargingAt) is a wall-clock millisecond stamp, and 0 means idle.
 */
package com.bribevex.lansanor.ui.petenchant;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.PetTierTable;
import com.bribevex.lansanor.ui.ConfirmDialog;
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
import com.bribevex.graphics.RSFont;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PetEnchantScreen extends UiScreen {
    /**
     * Key bases for animations, tooltips, the scroll area and the dialog. Their low 32 bits are
     * zero, so OR-ing in a slot index or a u16 item id (plus the 0x10000–0x30000 offsets used
     * below, at most 0x3FFFF) keeps every key distinct from the other bases.
     */
    private static final long K = 0x140000000000L;
    private static final long K_TIER = 0x140400000000L, K_PET = 0x140100000000L, K_BTN = 0x140200000000L, K_SLOT = 0x140300000000L;
    /**
     * SEND_GAP_MS is the shortest gap allowed between two outgoing commands. PET_ROW is the pixel
     * pitch of one pet-list row, of which 37 px are painted.
     */
    private static final int SEND_GAP_MS = 600, PET_ROW = 40;
    private static final int VIOLET = 0xA77BF3, VIOLET_DARK = 0x5A3C8C, RED = 0xE2443A;
    /**
     * Indexed by Pet.cls, and used only when the pet has no rarity. RARITY_NAMES and RARITY_COLORS
     * are parallel arrays indexed by Pet.rarity.
     */
    private static final String[] CLASS_NAMES = {"Cosmetic", "Common", "Boss", "Rare", "Collector"};
    private static final String[] RARITY_NAMES = {"Cosmetic", "Common", "Uncommon", "Rare", "Very rare", "Mythic"};
    private static final int[] RARITY_COLORS = {0x9A948A, 0xC8C8C8, 0x5FD068, 0x4FA3FF, 0xB76CFF, 0xFFB02E};
    /**
     * Tier numerals by 0-based index. Callers cap indexes with Math.min(4, …) wherever a pet's max
     * could run past V.
     */
    private static final String[] NUMERALS = {"I", "II", "III", "IV", "V"};

    private final ScrollArea petScroll = new ScrollArea(K + 9);
    private final ConfirmDialog confirm = new ConfirmDialog(K + 7);
    /**
     * Each entry is {mouseX, mouseY, startMs}. renderRipples draws it and removes it once 420 ms
     * have passed.
     */
    private final List<long[]> ripples = new ArrayList<>();
    /**
     * Slot key mapped to the time a move from that slot was sent. drawSlot paints a fading flash
     * and removes the entry after 500 ms.
     */
    private final Map<Long, Long> slotFlash = new HashMap<>();
    /**
     * Latest decoded state. It is null before the first message and after onReset, and render then
     * shows the loading text.
     */
    private State state;
    /**
     * Item id of the pet shown in the ritual and cost views, or -1 for none. onMessage re-points
     * it to the first pet whenever it no longer matches a pet.
     */
    private int selectedItem = -1;
    /**
     * Time of the last command that went out, read by send() for throttling.
     */
    private long sentAt;
    /** Scanner-roll window: announces the next tier on the selected pet. */
    private long scanAt;
    /**
     * scanFrom is drawn before the 1700 ms swap and scanTo after it. scanTier is the 1-based tier
     * being announced.
     */
    private int scanFrom, scanTo, scanTier;
    /** Tier-burst on the constellation. */
    private long burstAt;
    /**
     * burstItem limits the burst to that pet's ritual view, and burstTier (1-based) picks the node
     * that swells and the tier name that rises.
     */
    private int burstItem, burstTier;
    /** Set while waiting for the answer to the current enchant. */
    private long chargingAt;
    /**
     * Item id the pending enchant was sent for. The enchant button is held only while the selected
     * pet matches it.
     */
    private int chargingItem;
    /**
     * Mouse-button state of the previous frame, so a ripple starts only on the press edge and not
     * on every frame the button is held.
     */
    private boolean wasDown;
    /** Animated tab indicator. */
    private float tabPos;
    /** Last cost row clicked for its source, and when (8 s window). */
    private int sourceItem;
    /**
     * sourceItem is 0 when no row has been clicked. sourceAt starts the 8000 ms window in which
     * the row stays outlined and its source text replaces the reason line.
     */
    private long sourceAt;

    public PetEnchantScreen() {
        // Passes 20, the same number the screen uses as the target of every sendCommand call.
        super(20);
    }

    @Override
    public void onMessage(int msg, LansanorUiReader in) throws LansanorUiReader.MalformedException {
        // Only message 1 carries a state, and any other message id is ignored.
        if (msg != 1) return;
        // The whole state is decoded before the field is replaced, so a MalformedException leaves
        // the previous state on screen.
        State next = State.read(in);
        State old = state;
        state = next;
        // The enchanted form left the state: it continued as the next tier, so play the scanner.
        if (old != null && chargingAt > 0 && chargingItem != 0 && find(next, chargingItem) == null) {
            // Example: the enchant was sent for an item at tier 2 in its family. If that item is
            // gone and another item of the same base is at tier 3, the scanner rolls from the old
            // item to the new one with scanTier 3, and the new item is selected.
            int base = baseOf(chargingItem);
            int oldTier = PetTierTable.tier(chargingItem);
            // If several pets match, the last one in the list wins the scanner and the selection.
            for (Pet np : next.pets)
                if (baseOf(np.item) == base && PetTierTable.tier(np.item) == oldTier + 1) {
                    scanAt = System.currentTimeMillis();
                    scanFrom = chargingItem;
                    scanTo = np.item;
                    scanTier = oldTier + 1;
                    selectedItem = np.item;
                }
        }
        // A tier went up on the same item: burst on it and select it.
        if (old != null)
            for (Pet np : next.pets) {
                // This compares the per-item tier field of the State, not the PetTierTable tier,
                // so it catches upgrades that keep the same item id.
                Pet op = find(old, np.item);
                if (op != null && np.tier > op.tier) {
                    burstAt = System.currentTimeMillis();
                    burstItem = np.item;
                    burstTier = np.tier;
                    selectedItem = np.item;
                }
            }
        // Any state message ends the charge, so the button leaves "CHANNELING..." as soon as an
        // answer arrives rather than waiting out the 2500 ms cap.
        chargingAt = 0;
        // Keeps the selection pointing at a real pet. With an empty pet list the old id stays, and
        // the views fall back to their empty states.
        if (selected(next) == null && !next.pets.isEmpty()) selectedItem = next.pets.get(0).item;
        // Opens only on flag bit 1 and only when not already open. The scroll is reset and tabPos
        // is snapped to the tab, so the indicator does not slide in from the last session.
        if (next.open() && !LansanorUi.isOpen(this)) {
            petScroll.reset();
            tabPos = next.tab;
            LansanorUi.open(this);
        }
    }

    @Override
    public void onClose() {
        // Drops any pending confirm so it cannot fire after the screen is gone. Then "close" is
        // sent directly, bypassing the throttle. A RuntimeException from sending is swallowed so
        // closing always completes.
        confirm.cancel();
        try {
            LansanorUi.sendCommand(20, "close");
        } catch (RuntimeException ignored) {}
    }

    /** Family base of the item, or the item itself when it has none. */
    static int baseOf(int item) {
        // PetTierTable.base returns -1 for an item with no family, so such an item counts as its
        // own base and only matches itself in onMessage.
        int b = PetTierTable.base(item);
        return b == -1 ? item : b;
    }

    /**
     * Plays the scanner-roll for {@code to} being descended from {@code from}, and
     * selects {@code to}.
     */
    public void playScanner(int from, int to, int tier) {
        // Sets the same fields as the onMessage path. The 3600 ms roll plays only while the
        // selected pet is scanTo, which this selection guarantees at the start.
        scanAt = System.currentTimeMillis();
        scanFrom = from;
        scanTo = to;
        scanTier = tier;
        selectedItem = to;
    }

    @Override
    public void onReset() {
        // Returns the screen to its loading state. The confirm dialog is cancelled and ripples are
        // cleared, so nothing from the previous session is painted or confirmed.
        state = null;
        selectedItem = -1;
        scanAt = 0;
        burstAt = 0;
        chargingAt = 0;
        confirm.cancel();
        ripples.clear();
    }

    @Override
    public boolean onEscape() {
        // Escape is consumed only to close the confirm dialog. Returning false reports that this
        // screen had nothing to cancel.
        if (confirm.isOpen()) {
            confirm.cancel();
            return true;
        }
        return false;
    }

    @Override
    public int preferredWidth() { return 680; }

    @Override
    public int preferredHeight() { return 470; }

    @Override
    public int minWidth() { return 540; }

    @Override
    public int minHeight() { return 392; }

    private boolean send(String action, int... args) {
        long now = System.currentTimeMillis();
        // Throttle. With sentAt = 1000, a call at 1500 returns false and sends nothing, while a
        // call at 1600 sends. Callers check the result before starting a charge or a slot flash,
        // so a dropped click leaves no visual trace.
        if (now - sentAt < SEND_GAP_MS) return false;
        sentAt = now;
        LansanorUi.sendCommand(20, action, args);
        return true;
    }

    /**
     * Linear search that returns the first pet with the id, or null.
     */
    private static Pet find(State state, int item) {
        for (Pet p : state.pets) if (p.item == item) return p;
        return null;
    }

    private Pet selected(State state) {
        return find(state, selectedItem);
    }

    static String itemName(int id) {
        try {
            // Falls back to "Item <id>" both when the definition has no name and when the lookup
            // throws.
            String name = ItemDefinition.lookup(id).name;
            return name == null ? "Item " + id : name;
        } catch (RuntimeException e) {
            return "Item " + id;
        }
    }

    /** Short amount text: 1B, 2.5M, 250K, or the grouped number. */
    static String amountText(long n) {
        // Whole billions only: 2,000,000,000 gives "2B". 1,500,000,000 is not a whole billion, so
        // it falls through to the next rule.
        if (n >= 1000000000L && n % 1000000000L == 0) return (n / 1000000000L) + "B";
        // Multiples of 100,000 are shown in millions with at most one decimal. 2,500,000 gives
        // tenths 25, so "2.5M". 3,000,000 gives "3M". 1,500,000,000 gives "1500M".
        if (n >= 1000000L && n % 100000L == 0) {
            long tenths = n / 100000L;
            return ((tenths % 10 == 0) ? Long.toString(tenths / 10) : (tenths / 10) + "." + (tenths % 10)) + "M";
        }
        // Other values from 100,000 up are truncated to thousands: 1,234,567 gives "1234K" and
        // 250,000 gives "250K". Below that the grouped number is printed, e.g. "99,999".
        if (n >= 100000L) return (n / 1000L) + "K";
        return String.format("%,d", n);
    }

    private static String tierName(State s, int tier) {
        // Tier numbers are 1-based positions in s.tiers. Zero or any number past the list reads
        // "None".
        return (tier >= 1 && tier <= s.tiers.size()) ? s.tiers.get(tier - 1).name : "None";
    }

    private static float ease(float t) {
        // Ease-out cubic with t clamped to 0..1. For example, t = 0.5 gives 1 − 0.125 = 0.875, so
        // motion is mostly done by halfway.
        t = Math.max(0, Math.min(1, t));
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    @Override
    public void render(UiContext ctx, Rect panel) {
        // The field is read once so the whole frame draws a single state.
        State s = state;
        long now = System.currentTimeMillis();
        // The subtitle is null while loading. When a tier is active it shows that tier's name,
        // otherwise only the collected count.
        Widgets.Frame f = Widgets.frame(ctx, panel, "Pet Enchanting",
                s == null ? null : s.active > 0
                        ? "Active: " + tierName(s, s.active) + "  -  " + String.format("%,d", s.collected) + " items collected"
                        : String.format("%,d", s.collected) + " items collected by your pets");
        // Returns at once, so nothing is drawn or clicked on the frame that closes the screen.
        if (f.closeClicked) { LansanorUi.close(); return; }
        if (s == null) {
            Widgets.emptyState(f.content, null, "Loading your pets...", null);
            return;
        }
        // A ripple starts only on the press edge and only inside the panel. wasDown is updated
        // only once a state exists.
        if (ctx.mouseDown && !wasDown && panel.contains(ctx.mouseX, ctx.mouseY))
            ripples.add(new long[]{ctx.mouseX, ctx.mouseY, now});
        wasDown = ctx.mouseDown;
        boolean modal = confirm.isOpen();
        // Under the confirm every hover is frozen: a modal must not let the mouse
        // hit the panel behind it by proxy.
        if (modal) ctx.inputEnabled = false;
        // Vertical layout: a 24 px tab row, a 6 px gap, the body, a 6 px gap and the 16 px footer.
        // That is why the body height subtracts tabH + footH + 12.
        Rect c = f.content.inset(8);
        int tabH = 24, footH = 16;
        Rect tabR = new Rect(c.x, c.y, c.w, tabH);
        renderTabs(ctx, tabR, s, now);
        Rect body = new Rect(c.x, c.y + tabH + 6, c.w, c.h - tabH - footH - 12);
        // Tab 1 is the pack and any other value is the enchant view.
        if (s.tab == 1) renderPack(ctx, body, s, now);
        else renderEnchant(ctx, body, s, now);
        Rect foot = new Rect(c.x, c.bottom() - footH, c.w, footH);
        // A non-empty notice replaces the per-tab hint and is drawn in the brighter gold.
        String note = !s.notice.isEmpty() ? s.notice
                : s.tab == 1
                ? "Click an item to move it. Needs an Enhanced+ pet with you, outside PvP and combat."
                : "The tier belongs to the pet itself - it trades with it. Use a pet on the table to dissolve it.";
        Text.center(Text.small, Text.fit(Text.small, note, foot.w - 8), foot.cx(), Text.centerY(Text.small, foot.y, foot.h),
                s.notice.isEmpty() ? 0xA39D88 : 0xF2D98E, 0);
        // Input is re-enabled before the dialog renders, so the dialog itself still gets hovers
        // and clicks.
        ctx.inputEnabled = true;
        renderRipples(now);
        if (modal) {
            ConfirmDialog.Result r = confirm.render(ctx, panel);
            // The payload is the item id given to confirm.show, and the dissolve goes out through
            // the throttled send.
            if (r == ConfirmDialog.Result.CONFIRMED) send("dissolve", confirm.payload());
        }
    }

    // ----- mouse ripples (juice) --------------------------------------------

    private void renderRipples(long now) {
        // Each ripple lives 420 ms.
        final long life = 420;
        // Iterating from the end lets expired entries be removed without skipping the next one.
        for (int i = ripples.size() - 1; i >= 0; --i) {
            long[] r = ripples.get(i);
            float t = (now - r[2]) / (float) life;
            if (t >= 1) { ripples.remove(i); continue; }
            float e = ease(t);
            // Alpha falls linearly from 200 to 0 while the rings grow on the eased curve, so they
            // expand fast and fade evenly.
            int a = (int) (200 * (1 - t));
            Gfx.ring(r[0], r[1], 4 + 22 * e, 2, VIOLET, a);
            Gfx.ring(r[0], r[1], 2 + 12 * e, 1.2f, 0xF2D98E, a / 2);
            for (int k = 0; k < 6; ++k) {
                // Six dots 60° apart that turn 1.5 rad over the ripple's life as they move out
                // from 6 to 26 px.
                double ang = k * Math.PI / 3 + t * 1.5;
                float d = 6 + 20 * e;
                Gfx.fillCircle((float) (r[0] + Math.cos(ang) * d), (float) (r[1] + Math.sin(ang) * d),
                        1.4f, 0xF2D98E, a);
            }
        }
    }

    // ----- tabs with a sliding indicator ------------------------------------

    private void renderTabs(UiContext ctx, Rect r, State s, long now) {
        int w = 120;
        Rect left = new Rect(r.x, r.y, w, r.h), right = new Rect(r.x + w + 4, r.y, w, r.h);
        // The slide is chasing its target, not jumping to it.
        tabPos += (s.tab - tabPos) * 0.25f;
        Gfx.fillRoundRect(r.x - 2, r.y - 2, w * 2 + 8, r.h + 4, 6, 0x090C0B, 0xDC);
        Gfx.roundRect(r.x - 2, r.y - 2, w * 2 + 8, r.h + 4, 6, Theme.WELL_EDGE, 0x100);
        // tabPos 0 places the indicator on the left tab and 1 on the right one, w + 4 px further.
        // After a switch from 0 to 1, one frame gives 0.25 (31 px). About ten frames give 0.94.
        int ix = r.x + Math.round(tabPos * (w + 4)) ;
        Gfx.gradientRoundRect(ix, r.y, w, r.h, 5, 0x6D4BB0, 0x3A2566, 0x100);
        Gfx.roundRect(ix, r.y, w, r.h, 5, Gfx.mix(VIOLET, 0xFFFFFF, 0.25f * ctx.pulse()), 0x100);
        Gfx.hline(ix + 6, r.y + 1, w - 12, 0xFFFFFF, 40);
        String[] labels = {"Enchant", "Pet pack"};
        Rect[] tabs = {left, right};
        for (int i = 0; i < 2; ++i) {
            boolean on = s.tab == i, hot = ctx.hover(tabs[i]);
            Text.center(Text.bold, labels[i], tabs[i].cx(), Text.centerY(Text.bold, tabs[i].y, tabs[i].h),
                    on ? 0xFFFFFF : hot ? 0xF2D98E : 0xA39D88, 0);
            // The tab changes locally at once and is also sent directly, outside the throttle.
            // Clicking the tab already shown does nothing.
            if (!on && ctx.clicked(tabs[i])) { s.tab = i; LansanorUi.sendCommand(20, "tab", i); }
        }
        // Flag bit 8 of the state means enchanting is switched off. It outranks the at-table
        // status on the chip and disables the enchant button.
        boolean off = (s.flags & 8) != 0;
        // Table status chip: switched off, at the table, or away from it.
        String where = off ? "SWITCHED OFF" : s.atTable() ? "AT THE TABLE" : "TABLE IS AT HOME";
        int ww = Text.width(Text.small, where) + 22;
        // The chip is right-aligned in the tab row and is sized from its text plus room for the
        // dot.
        Rect wr = new Rect(r.right() - ww, r.y + 3, ww, r.h - 6);
        int col = off ? RED : s.atTable() ? Theme.EMERALD : 0x6E6B5D;
        Gfx.fillRoundRect(wr.x, wr.y, wr.w, wr.h, wr.h / 2, Gfx.blend(col, 0, 0xBE), 0xE6);
        Gfx.roundRect(wr.x, wr.y, wr.w, wr.h, wr.h / 2, col, 0xC8);
        // A live dot: breathes when the table is usable.
        float breathe = s.atTable() ? 0.5f + 0.5f * ctx.pulse() : 0.4f;
        Gfx.fillCircle(wr.x + 9, wr.cy() + 0.5f, 3, col, (int) (0x100 * breathe));
        Text.draw(Text.small, where, wr.x + 16, Text.centerY(Text.small, wr.y, wr.h), col, 0);
        // The explanation is shown only when the table is merely away, not when the feature is
        // switched off.
        if (!off && !s.atTable())
            ctx.tooltip(wr, K_BTN + 90, "Enchanting, dissolving and forming the Collector happen at the Pet enchantment table at home.");
    }

    // ----- the enchant view: pet list | ritual constellation | cost ----------

    private void renderEnchant(UiContext ctx, Rect r, State s, long now) {
        int bottomH = 58;
        // The left column is 24% of the width clamped to 128–170, and the right is 31% clamped to
        // 176–214. The centre takes the rest minus two 6 px gaps. At r.w = 640 that gives 153, 198
        // and 277.
        int leftW = Math.max(128, Math.min(170, r.w * 24 / 100));
        int rightW = Math.max(176, Math.min(214, r.w * 31 / 100));
        Rect top = new Rect(r.x, r.y, r.w, r.h - bottomH - 6);
        Rect left = new Rect(top.x, top.y, leftW, top.h);
        Rect right = new Rect(top.right() - rightW, top.y, rightW, top.h);
        Rect centre = new Rect(left.right() + 6, top.y, right.x - left.right() - 12, top.h);
        renderPetList(ctx, left, s);
        Pet pet = selected(s);
        renderRitual(ctx, centre, s, pet, now);
        renderCost(ctx, right, s, pet, now);
        renderBottom(ctx, new Rect(r.x, r.bottom() - bottomH, r.w, bottomH), s, now);
    }

    private void renderPetList(UiContext ctx, Rect r, State s) {
        Widgets.well(r);
        Text.draw(Text.small, "YOUR PETS", r.x + 8, r.y + 5, 0x6E6B5D, 0);
        Pet selPeek = selected(s);
        // 24 px are held back under the list for the dissolve button, but only when the selected
        // pet has a dissolve value.
        int reserve = selPeek != null && selPeek.dissolve > 0 ? 24 : 0;
        Rect view = new Rect(r.x + 3, r.y + 18, r.w - 6, r.h - 21 - reserve);
        if (s.pets.isEmpty()) {
            Widgets.emptyState(view, null, "No pets with you", "Bring one: following or in your inventory.");
            return;
        }
        // Content height is one 40 px pitch per pet plus 2 px. begin returns the current scroll
        // offset, which is subtracted from each row's y.
        int top = petScroll.begin(ctx, view, s.pets.size() * PET_ROW + 2);
        int w = view.w - ScrollArea.gutter();
        for (int i = 0; i < s.pets.size(); ++i) {
            int y = i * PET_ROW;
            // Rows outside the viewport are skipped entirely, so they take no hover, tooltip or
            // click.
            if (!petScroll.visible(y, PET_ROW)) continue;
            Pet pet = s.pets.get(i);
            Rect row = new Rect(view.x + 1, view.y + y - top + 1, w - 2, PET_ROW - 3);
            // Hover counts only while the mouse is inside the visible viewport, so a row clipped
            // at the edge cannot be hovered or clicked through its hidden part.
            boolean painted = view.contains(ctx.mouseX, ctx.mouseY), hot = ctx.hover(row) && painted;
            // The hover animation key is per item, so each row fades on its own.
            float a = ctx.anim(K_PET | pet.item, hot);
            boolean sel = pet.item == selectedItem;
            if (sel) {
                Gfx.gradientRoundRect(row.x, row.y, row.w, row.h, 4, 0x3B2A63, 0x22183B, 0xF0);
                Gfx.roundRect(row.x, row.y, row.w, row.h, 4, VIOLET, 0xE6);
            } else if (a > 0) {
                Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 4, Theme.CARD_HOVER, (int) (200 * a));
            }
            Icons.drawItemFit(pet.item, row.x + 16, row.cy(), 26, Icons.Style.NORMAL, 0x100);
            int textX = row.x + 32;
            int textW = row.right() - textX - 4;
            Text.draw(Text.bold, Text.fit(Text.bold, listName(pet), textW), textX, row.y + 3, sel ? 0xFFFFFF : 0xECE4CF, 0);
            // A diamond per tier: earned, within the pet's reach, and beyond its ceiling.
            for (int t = 0; t < 5; ++t) {
                // Diamonds are 11 px apart. Slot t (0-based) is earned when t < tier, within reach
                // when t < max, and dimmed beyond the pet's ceiling.
                float dx = textX + 4 + t * 11, dy = row.y + 24;
                if (t < pet.tier) {
                    Gfx.diamond(dx, dy, 4, 4, VIOLET, 0x100);
                    Gfx.diamond(dx, dy, 2, 2, 0xFFFFFF, 0x8C);
                } else if (t < pet.max) {
                    Gfx.diamond(dx, dy, 4, 4, 0x040505, 0x100);
                    Gfx.diamond(dx, dy, 3, 3, VIOLET_DARK, 0xC8);
                } else {
                    Gfx.diamond(dx, dy, 2.5f, 2.5f, 0x6E6B5D, 0x46);
                }
            }
            // The rarity word goes on the row when it fits; otherwise a swatch in its colour.
            if (pet.rarity >= 0) {
                // The word starts 60 px right of the text, past the five diamonds, which end about
                // 52 px in.
                int wordX = textX + 60, wordRoom = row.right() - wordX - 12;
                if (Text.width(Text.small, pet.kind()) <= wordRoom)
                    Text.draw(Text.small, pet.kind(), wordX, row.y + 19, pet.kindColor(), 0);
                else
                    Gfx.diamond(wordX + 3, row.y + 24, 3.5f, 4.5f, pet.kindColor(), 0x100);
                // The offsets 0x10000, 0x20000 and 0x30000 keep the several tooltips on one pet
                // from sharing a key with each other or with the hover animation.
                ctx.tooltip(row, K_PET | (pet.item + 0x30000L),
                        (pet.kind()) + " pet" + (pet.perk.isEmpty() ? "" : " - " + pet.perk));
            }
            if (pet.following()) {
                Text.right(Text.small, "•", row.right() - 4, row.y + 18, Theme.EMERALD, 0);
                ctx.tooltip(row, K_PET | (pet.item + 0x10000L), "Following you");
            }
            // Clicking requires hot, which already requires the mouse to be inside the visible
            // viewport.
            if (hot && ctx.clicked(row)) selectedItem = pet.item;
        }
        petScroll.end(ctx);
        if (reserve > 0) {
            Rect dis = new Rect(r.x + 5, r.bottom() - 22, r.w - 10, 18);
            // Dissolving needs the pet IN hand - it has to be in the inventory, at
            // the table. A following pet cannot be dissolved from across the map.
            boolean can = selPeek.inInventory() && s.atTable();
            // A disabled button cannot open the confirm. When it can, the dialog carries the item
            // id that render later sends with "dissolve".
            if (Widgets.button(ctx, dis, K_BTN + 12, Text.fit(Text.bold, "Dissolve +" + selPeek.dissolve, dis.w - 10),
                    Widgets.ButtonStyle.DANGER, can))
                confirm.show("Dissolve " + selPeek.name + "?",
                        "The pet is destroyed for " + selPeek.dissolve + " Pet essence. Its tier is lost with it.",
                        "Dissolve", true, selPeek.item, System.currentTimeMillis());
            ctx.tooltip(dis, K_BTN + 13, can ? "Turn this pet into " + selPeek.dissolve + " Pet essence."
                    : "The pet has to be in your inventory, at the table.");
        }
    }

    /** Shortens a " (Tier N)" name suffix to " TN" for the list row. */
    static String listName(Pet pet) {
        // When the suffix is present, the name is cut at the suffix, " T" is appended, then the
        // text between " (Tier " and the last character. "X (Tier 12)" gives "X T12".
        int open = pet.name.lastIndexOf(" (Tier ");
        // "Lansanor (Tier 3)" becomes "Lansanor T3". The +7 skips " (Tier " and the final character is
        // dropped as the closing bracket.
        return open < 0 ? pet.name : pet.name.substring(0, open) + " T" + pet.name.substring(open + 7, pet.name.length() - 1);
    }

    /** Length of the scanner animation, in ms. */
    static final int SCAN_MS = 3600;

    private void renderScanner(UiContext ctx, Rect r, State s, long t) {
        int nameH = 30;
        float cx = r.cx();
        // The belt sits at 76% of the stage height above the 30 px name strip. The tube is at most
        // 140 px wide and 130 px tall and overlaps the belt by 10 px.
        float beltY = r.y + (r.h - nameH) * 0.76f;
        float tubeW = Math.min(r.w * 0.40f, 140);
        float tubeH = Math.min((r.h - nameH) * 0.64f, 130);
        float tubeTop = beltY - tubeH + 10;
        // One pet size for every phase of the scan.
        int psz = (int) Math.max(30, Math.min(72, tubeH * 0.62f));
        // True until the scan phase ends at 2300 ms. The pet is drawn translucent only while this
        // holds and t is at least 900.
        boolean in = t < 2300;
        // the conveyor belt
        float bx0 = r.x + 10, bx1 = r.right() - 10, bw = bx1 - bx0, bh = 14;
        Gfx.fillRoundRect((int) bx0, (int) beltY, (int) bw, (int) bh, 6, 0x0C0B12, 0x100);
        Gfx.roundRect((int) bx0, (int) beltY, (int) bw, (int) bh, 6, 0x3B3348, 0x100);
        // The belt slows while the pet stands still.
        double beltSpeed = t >= 900 && (t <= 2300 || t >= 3100) ? 0.02 : 0.09;
        // The chevron offset wraps at 16, their spacing, so the pattern scrolls without a jump.
        float tick = (float) ((t * beltSpeed) % 16);
        Gfx.pushClip((int) bx0 + 3, (int) beltY + 2, (int) bw - 6, (int) bh - 4);
        for (float x = bx0 - 16 + tick; x < bx1; x += 16) {
            Gfx.line(x, beltY + 3, x + 5, beltY + bh / 2f, 1.6f, 0x4D4360, 0x100);
            Gfx.line(x + 5, beltY + bh / 2f, x, beltY + bh - 3, 1.6f, 0x4D4360, 0x100);
        }
        Gfx.popClip();
        // Two rollers with spokes.
        float[] rolls = {bx0 + 7, bx1 - 7};
        for (float rx : rolls) {
            Gfx.fillCircle(rx, beltY + bh / 2f, 6, 0x2A2433, 0x100);
            Gfx.ring(rx, beltY + bh / 2f, 6, 1.2f, 0x7D6127, 0x100);
            double spin = t * beltSpeed * 0.4;
            Gfx.line(rx, beltY + bh / 2f, (float) (rx + Math.cos(spin) * 5), (float) (beltY + bh / 2f + Math.sin(spin) * 5),
                    1.2f, 0xC8A24A, 0xDC);
        }
        // legs under the belt
        Gfx.fillRect((int) bx0 + 14, (int) (beltY + bh), 4, 10, 0x1B1724, 0x100);
        Gfx.fillRect((int) bx1 - 18, (int) (beltY + bh), 4, 10, 0x1B1724, 0x100);

        // Pet position: carried in, held under the tube, carried out, then hopping.
        float aL = psz * 0.6f + bx0, aR = bx1 - psz * 0.6f;
        float petX;
        int shown;
        // Each branch sets both the x position and which item icon is shown for its phase.
        if (t < 900) { petX = aL + (cx - aL) * ease(t / 900f); shown = scanFrom; }
        else if (t < 2300) { petX = cx; shown = t < 1700 ? scanFrom : scanTo; }
        else if (t < 3100) { petX = cx + (aR - cx) * ease((t - 2300) / 800f); shown = scanTo; }
        else { petX = aR; shown = scanTo; }
        // The hop is |sin| over a 500 ms period, peaking at 10 px above the belt.
        float barHop = t >= 3100 ? (float) Math.abs(Math.sin((t - 3100) / 500.0 * Math.PI)) * 10 : 0;
        float petY = beltY - psz / 2f - 1 - barHop;

        // the tube standing over the belt, filling up while it charges
        float tubeX = cx - tubeW / 2, tubeX1 = cx + tubeW / 2;
        // Charge is 0 before 900 ms, rises linearly to 1 at 2300 ms and then drains to 0 by 3300
        // ms. At t = 1600 it is 0.5.
        float sCharge = t < 900 ? 0 : t < 2300 ? (t - 900) / 1400f : Math.max(0, 1 - (t - 2300) / 1000f);
        float tpulse = (float) Math.sin(t / 90.0) * 0.5f + 0.5f;
        Gfx.gradientRoundRect((int) tubeX, (int) tubeTop, (int) tubeW, (int) (beltY - tubeTop + 4), 10,
                0x2A2240, 0x110E1A, 0x100);
        if (sCharge > 0)
            Gfx.fillRoundRect((int) tubeX + 6, (int) tubeTop + 6, (int) tubeW - 12, (int) (beltY - tubeTop - 6), 8,
                    Gfx.mix(VIOLET_DARK, 0x7BE8FF, tpulse * 0.4f), (int) (60 + 110 * sCharge));

        // a soft ground shadow, then the pet, faded while it is being scanned
        Gfx.fillCircle(petX, beltY - 1, psz * 0.28f, 0x000000, 0x50);
        // While scanned, the pet's alpha pulses between 0x5A and 0xAA. Otherwise it is drawn fully
        // opaque.
        int petAlpha = in && t >= 900 ? (int) (0x5A + 0x50 * tpulse) : 0x100;
        Icons.drawLarge(shown, (int) petX, (int) petY, psz, Icons.Style.NORMAL, petAlpha);

        // The scan sweep: a line moving up and down the tube.
        if (t >= 900 && t < 2300) {
            // The scan line moves up and down the tube on a sine, about one full cycle every 1.45
            // s.
            float sw = (float) ((Math.sin((t - 900) / 230.0) + 1) / 2);
            float ly = tubeTop + 8 + (beltY - tubeTop - 14) * sw;
            Gfx.hline((int) tubeX + 6, (int) ly, (int) tubeW - 12, 0x7BE8FF, 0xE6);
            Gfx.hline((int) tubeX + 6, (int) ly - 1, (int) tubeW - 12, 0x7BE8FF, 0x6E);
            Gfx.hline((int) tubeX + 6, (int) ly + 1, (int) tubeW - 12, 0x7BE8FF, 0x6E);
            Gfx.glow((int) tubeX + 6, (int) ly - 2, (int) tubeW - 12, 4, 2, 0x7BE8FF, 0x50, 4);
        }

        Gfx.roundRect((int) tubeX, (int) tubeTop, (int) tubeW, (int) (beltY - tubeTop + 4), 10,
                Gfx.mix(VIOLET, 0xF2D98E, sCharge * tpulse), 0x100);
        Gfx.roundRect((int) tubeX + 1, (int) tubeTop + 1, (int) tubeW - 2, (int) (beltY - tubeTop + 2), 9, 0xFFFFFF, 0x1E);
        // three glints running down the glass, lit while charging
        for (int k = 0; k < 3; ++k) {
            float bxk = tubeX + (0.2f + k * 0.3f) * tubeW;
            // Each glint is phase-shifted by 1.3 rad, so the light runs across the three strips
            // instead of flashing together.
            float lit = sCharge > 0 ? (float) Math.max(0, Math.sin(t / 120.0 - k * 1.3)) : 0;
            Gfx.fillRect((int) bxk - 2, (int) tubeTop + 2, 4, (int) (beltY - tubeTop), Gfx.mix(0x3A2F55, 0x7BE8FF, lit * sCharge), 0xC8);
        }
        float[] arms = {tubeX, tubeX1};
        // An ellipse rim on each side of the tube, brightening with the charge.
        for (int side = 0; side < 2; ++side) {
            float ax = arms[side];
            float ay = (tubeTop + beltY) / 2f + 2, ah = (beltY - tubeTop) / 2f + 2;
            final int AP = 16;
            float[] px = new float[AP], py = new float[AP];
            for (int i = 0; i < AP; ++i) {
                double ang = i * Math.PI * 2 / AP;
                px[i] = (float) (ax + Math.cos(ang) * 7);
                py[i] = (float) (ay + Math.sin(ang) * ah);
            }
            for (int i = 0; i < AP; ++i) {
                int j = (i + 1) % AP;
                Gfx.line(px[i], py[i], px[j], py[j], 2, Gfx.mix(0x7D6127, 0xF2D98E, 0.3f + 0.7f * sCharge * tpulse), 0x100);
            }
        }
        // 5 charge pips along the top of the tube, the one being earned breathing.
        for (int k = 0; k < 5; ++k) {
            // Before 2300 ms the earned pips are the tiers below scanTier, and the pip for
            // scanTier blinks during the scan. Afterwards scanTier pips are lit. With scanTier 3,
            // pips 0–1 are lit and pip 2 blinks at t = 1000, and pips 0–2 are lit at t = 2500.
            boolean lit = k < scanTier - (t < 2300 ? 1 : 0)
                    || t >= 900 && t < 2300 && k == scanTier - 1 && tpulse > 0.5f;
            Gfx.fillCircle(cx - 16 + k * 8, tubeTop - 5, 2.5f, lit ? 0xF2D98E : 0x2A2433, 0x100);
        }
        String cap;
        // The caption percentage is the charge, so it reads 0% at 900 ms and 100% at 2300 ms.
        if (t < 900) cap = "Loading pet...";
        else if (t < 2300) cap = "Enchanting... " + (int) (100 * sCharge) + "%";
        else cap = "TIER " + scanTier + "!";
        Text.center(Text.bold, cap, (int) cx, (int) tubeTop - 24, t < 2300 ? 0xBFE9FF : 0xF2D98E, 0);

        // After the scan: sparkles circling the pet and a tag naming the new tier.
        if (t >= 2300) {
            // The sparkles open out over 500 ms after the scan and fade from 3100 ms to nothing by
            // 3600 ms.
            float e = ease(Math.min(1, (t - 2300) / 500f));
            for (int k = 0; k < 12; ++k) {
                double ang = k * Math.PI * 2 / 12 + t / 400.0;
                float d = psz * (0.35f * e + 0.45f);
                Gfx.fillCircle((float) (petX + Math.cos(ang) * d), (float) (petY + Math.sin(ang) * d * 0.8f),
                        1.8f, k % 2 == 0 ? 0xF2D98E : 0xD9C4FF,
                        (int) ((1 - Math.max(0, (t - 3100) / 500f)) * 220));
            }
            String tag = "Tier " + scanTier + " - " + tierName(s, scanTier);
            int tagW = Text.width(Text.small, tag) + 10;
            // The tag is centred on the pet but clamped 6 px inside both edges of the stage.
            int tagX = (int) Math.min(r.right() - 6 - tagW, Math.max(r.x + 6, petX - tagW / 2f));
            int tagY = (int) (petY - psz / 2f - 16);
            Gfx.fillRoundRect(tagX, tagY, tagW, 14, 4, 0x1D1528, (int) (240 * e));
            Gfx.roundRect(tagX, tagY, tagW, 14, 4, 0xC8A24A, (int) (256 * e));
            Text.draw(Text.small, tag, tagX + 5, tagY + 1, 0xF2D98E, 0, (int) (256 * e));
        }

        // If scanTo is no longer in the state the name strip is empty.
        Pet endPet = find(s, scanTo);
        Rect nameR = new Rect(r.x + 6, r.bottom() - nameH, r.w - 12, nameH);
        String nm = endPet == null ? "" : endPet.name;
        // The name shows the previous tier until the pet has changed under the tube.
        String scanTitle = t < 1700 ? previousName(nm) : nm;
        Text.center(Text.bold, Text.fit(Text.bold, scanTitle, nameR.w), nameR.cx(), nameR.y + 1, 0xFFFFFF, 0);
    }

    /** The name of a "Name (Tier N)" pet as it was one tier before the scan. */
    private String previousName(String name) {
        // Rewrites the suffix one tier down. With scanTier 3, "X (Tier 3)" becomes "X (Tier 2)".
        // With scanTier 1 the suffix is dropped, giving "X". Names without the suffix are returned
        // unchanged.
        int open = name.lastIndexOf(" (Tier ");
        if (open < 0) return name;
        return scanTier <= 1 ? name.substring(0, open)
                : name.substring(0, open) + " (Tier " + (scanTier - 1) + ")";
    }

    private void renderRitual(UiContext ctx, Rect r, State s, Pet pet, long now) {
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x07060C, 0xEB);
        Gfx.roundRect(r.x, r.y, r.w, r.h, 4, VIOLET_DARK, 0xC8);
        if (pet == null) {
            Widgets.emptyState(r, null, "Pick a pet", "Your pets are on the left.");
            return;
        }
        // Everything inside is clipped to the frame.
        Gfx.pushClip(r.x + 1, r.y + 1, r.w - 2, r.h - 2);
        // The scanner has the stage while it rolls the selected pet.
        if (scanAt > 0 && now - scanAt < SCAN_MS && pet.item == scanTo) {
            renderScanner(ctx, r, s, now - scanAt);
        } else {
            // This runs whenever the ritual is drawn after the roll has expired, even for another
            // pet. The burst is tied to scanTo, so it shows only when that pet is selected.
            if (scanAt > 0 && now - scanAt >= SCAN_MS) {
                // The roll is over: hand off to the tier burst.
                scanAt = 0;
                burstAt = now;
                burstItem = scanTo;
                burstTier = scanTier;
            }
            renderRitualInside(ctx, r, s, pet, now);
        }
        Gfx.popClip();
    }

    private void renderRitualInside(UiContext ctx, Rect r, State s, Pet pet, long now) {
        // Uses the same 2500 ms cap as the held flag in renderCost, so the ritual and the button
        // stop channeling together.
        boolean charging = chargingAt > 0 && chargingItem == pet.item && now - chargingAt < 2500;
        // Burst progress runs 0 to 1 over 1400 ms. The value 2 stands for "no burst on this pet"
        // and skips both burst branches below.
        float burst = burstAt > 0 && burstItem == pet.item ? (now - burstAt) / 1400f : 2;
        int nameH = 30;
        float cx = r.cx();
        float cy = r.y + (r.h - nameH) / 2f + 2;
        // The radius fits the stage minus the name strip but never drops below 40 px.
        float R = Math.max(40, Math.min(r.w / 2f - 16, (r.h - nameH) / 2f - 10));
        // Angular phase for the ring and motes. Charging turns them 1400 / 260 ≈ 5.4 times faster.
        double t = now / (charging ? 260.0 : 1400.0);
        // the arena itself: concentric dusk washes, brighter while channeling
        for (int ring = 6; ring > 0; --ring)
            Gfx.fillCircle(cx, cy, R * (0.55f + ring * 0.08f), VIOLET_DARK, (charging ? 8 : 0) + 10);
        Gfx.ring(cx, cy, R, 1.5f, VIOLET, 0xAA);
        Gfx.ring(cx, cy, R - 7, 1, VIOLET_DARK, 0xDC);
        // ticks around the ring
        for (int i = 0; i < 24; ++i) {
            double ang = i * Math.PI * 2 / 24 + t;
            // r0 equals r1, so each tick is a short chord of π/30 along the ring rather than a
            // radial mark.
            float r0 = R - 3.5f, r1 = R - 3.5f;
            Gfx.line((float) (cx + Math.cos(ang) * r0), (float) (cy + Math.sin(ang) * r0),
                    (float) (cx + Math.cos(ang + Math.PI / 30) * r1), (float) (cy + Math.sin(ang + Math.PI / 30) * r1), 2,
                    i % 3 == 0 ? 0xC8A24A : VIOLET, 0xD2);
        }
        // an inner ring of small diamonds turning the other way
        float r2 = 0.62f * R;
        for (int i = 0; i < 12; ++i) {
            double ang = -t * 1.6 + i * Math.PI / 6;
            Gfx.diamond((float) (cx + Math.cos(ang) * r2), (float) (cy + Math.sin(ang) * r2), 2, 2, 0xF2D98E, 150);
        }
        // The constellation: five nodes on an inner radius, connected in a star.
        float nodeR = R - 3.5f;
        float[] nx = new float[5], ny = new float[5];
        for (int i = 0; i < 5; ++i) {
            // Node 0 sits at the top (−π/2) and the others follow 72° apart, so node i is tier i +
            // 1.
            double ang = -Math.PI / 2 + i * Math.PI * 2 / 5;
            nx[i] = (float) (cx + Math.cos(ang) * nodeR);
            ny[i] = (float) (cy + Math.sin(ang) * nodeR);
        }
        // Gap 1 draws the five pentagon edges and gap 2 draws the five star lines, each pair once.
        for (int gap = 1; gap <= 2; ++gap)
            for (int i = 0; i < 5; ++i) {
                int j = (i + gap) % 5;
                boolean links = i < pet.tier && j < pet.tier;
                boolean reachable = i < pet.max && j < pet.max;
                // Earned links are lit; links within the pet's reach stay dim violet.
                Gfx.line(nx[i], ny[i], nx[j], ny[j], links ? 1.8f : 1,
                        links ? gap == 1 ? 0xC8A24A : VIOLET : reachable ? VIOLET_DARK : 0x2A2433,
                        links ? 0xE6 : gap == 1 ? 0x5A : 0xA0);
            }
        int psz = Math.max(32, Math.min(96, (int) (R * 0.95f)));
        float bobY = (float) Math.sin(now / 500.0) * 3;
        // a soft ground shadow so the pet sits in the ring instead of hovering in it
        Gfx.fillCircle(cx, cy + psz * 0.42f, psz * 0.32f, 0x000000, 0x5A);
        Icons.drawLarge(pet.item, (int) cx, (int) (cy + bobY), psz, Icons.Style.NORMAL, 0x100);
        // drifting motes, more of them while channeling
        int motes = charging ? 14 : 7;
        for (int i = 0; i < motes; ++i) {
            double ang = t * (1.2 + 0.35 * (i % 3)) + i * 2.1;
            float d = R * (0.35f + 0.12f * (i % 4));
            float a = 0.5f + 0.5f * (float) Math.sin(now / 180.0 + i);
            Gfx.fillCircle((float) (cx + Math.cos(ang) * d), (float) (cy + Math.sin(ang) * d * 0.9f),
                    1.6f, i % 2 == 0 ? 0xF2D98E : 0xD9C4FF, (int) (90 + 140 * a));
        }
        for (int i = 0; i < 5; ++i) {
            boolean lit = i < pet.tier;
            // The next node is the first unearned one, and only if the pet's ceiling allows it.
            boolean next = i == pet.tier && i < pet.max;
            boolean locked = i >= pet.max;
            float rad = 10;
            // During a burst the newly earned node swells by up to 6 px. The swell peaks at burst
            // 0.25 and is gone by 0.5.
            if (burst < 1 && i == burstTier - 1) rad += (float) Math.sin(Math.min(1, burst * 2) * Math.PI) * 6;
            // dark rim under the disc so a BRIGHT icon cannot blur the numeral
            Gfx.fillCircle(nx[i], ny[i], rad + 2, 0x040505, 0x100);
            if (lit) {
                Gfx.fillCircle(nx[i], ny[i], rad + 5, VIOLET, 0x32);
                // An earned tier is a filled gem, not a hollow ring.
                Gfx.fillCircle(nx[i], ny[i], rad, 0x7A52C7, 0x100);
                Gfx.fillCircle(nx[i], ny[i] - 3, rad * 0.55f, 0xFFFFFF, 0x32);
            } else if (next) {
                float pu = ctx.pulse();
                Gfx.fillCircle(nx[i], ny[i], rad, 0x2A1F12, 0x100);
                Gfx.ring(nx[i], ny[i], rad, 1.6f, 0xC8A24A, (int) (0x96 + 0x64 * pu));
                Gfx.ring(nx[i], ny[i], rad + 3 + pu * 2, 1, 0xC8A24A, (int) (0x50 * (1 - pu)));
            } else {
                // beyond the pet's ceiling the node goes darker than a merely unearned one
                Gfx.fillCircle(nx[i], ny[i], rad, locked ? 0x141118 : 0x1D1828, 0x100);
                Gfx.ring(nx[i], ny[i], rad, 1, locked ? 0x2E2836 : VIOLET_DARK, 0xDC);
            }
            int gc = lit ? 0xFFFFFF : next ? 0xF2D98E : locked ? 0x4A4452 : 0xA39D88;
            Text.center(Text.small, NUMERALS[i], (int) nx[i], (int) ny[i] - 6, gc, 0);
            Rect hitR = new Rect((int) nx[i] - 12, (int) ny[i] - 12, 24, 24);
            // Tooltips appear only for tiers the state describes, so a short tier list leaves the
            // higher nodes without one.
            if (i < s.tiers.size())
                ctx.tooltip(hitR, K_TIER | i,
                        (s.tiers.get(i).name) + (locked ? " - not for this pet" : lit ? " - unlocked" : "") + ": " + s.tiers.get(i).unlocks);
        }
        if (burst < 1) {
            // THE POP: a whitening that fades fast, three shockwaves, a
            // spark spray and the tier name rising.
            float e = ease(burst);
            // Wash alpha falls linearly from 0xE6 to 0 over the burst while the shock rings grow
            // on the eased curve.
            int wash = (int) ((1 - burst) * 0xE6);
            Gfx.fillCircle(cx, cy, R * (0.3f + e), 0xFFFFFF, wash / 3);
            Gfx.fillCircle(cx, cy, R * 0.25f * (1 - e) + 2, 0xFFFFFF, wash);
            for (int ring = 0; ring < 3; ++ring) {
                float rr = R * (0.2f + e * (1.1f + 0.25f * ring));
                Gfx.ring(cx, cy, rr, 2.5f - ring * 0.6f, ring == 1 ? 0xF2D98E : VIOLET, wash);
            }
            for (int k = 0; k < 20; ++k) {
                double ang = k * Math.PI * 2 / 20 + k * 0.37;
                float d = R * (0.2f + 1.3f * e) * (0.7f + 0.3f * (k % 3));
                Gfx.fillCircle((float) (cx + Math.cos(ang) * d), (float) (cy + Math.sin(ang) * d),
                        2f * (1 - burst) + 0.6f, k % 2 == 0 ? 0xF2D98E : 0xE6D9FF, wash);
            }
            String msg = tierName(s, burstTier).toUpperCase() + "!";
            int my = (int) (cy - R * 0.25f - 24 * e);
            // The rising tier name stays opaque until burst 0.6 and then fades linearly to 0 at 1.
            int a = burst < 0.6f ? 0x100 : (int) (0x100 * (1 - burst) / 0.4f);
            Text.center(Text.bold, msg, (int) cx, my, Gfx.mix(0xFFFFFF, 0xF2D98E, e), 0, Math.max(0, a));
        } else if (burst >= 1 && burst < 1.5f) {
            // The burst is over.
            burstAt = 0;
        }
        Rect nameR = new Rect(r.x + 6, r.bottom() - nameH, r.w - 12, nameH);
        Text.center(Text.bold, Text.fit(Text.bold, pet.name, nameR.w), nameR.cx(), nameR.y + 1, 0xFFFFFF, 0);
        String cls = (pet.kind()) + " pet  -  "
                + (pet.max == 0 ? "can't be enchanted" : tierName(s, pet.tier) + " (" + pet.tier + "/" + pet.max + ")");
        Text.center(Text.small, Text.fit(Text.small, cls, nameR.w), nameR.cx(), nameR.y + 16,
                pet.rarity >= 0 ? pet.kindColor() : pet.tier > 0 ? 0xC9B3FF : 0xA39D88, 0);
        if (!pet.perk.isEmpty())
            ctx.tooltip(nameR, K_PET | (pet.item + 0x20000L), "Perk now: " + pet.perk);
    }

    private void renderCost(UiContext ctx, Rect r, State s, Pet pet, long now) {
        Widgets.well(r);
        Rect in = r.inset(7);
        if (pet == null) return;
        // There is a next tier only when the pet is enchantable, below its ceiling, and the state
        // describes the tier at index pet.tier.
        boolean roomLeft = pet.max > 0 && pet.tier < pet.max && pet.tier < s.tiers.size();
        if (!roomLeft) {
            float cx = in.cx(), cy = in.y + 46;
            // No next tier: a badge stands in place of the cost list.
            boolean capped = pet.max > 0;
            Gfx.diamond(cx, cy, 26, 30, capped ? 0x3B2A63 : 0x1D1A22, 0x100);
            Gfx.diamond(cx, cy, 20, 24, capped ? VIOLET : 0x3A3540, 0xC8);
            // The badge shows the numeral of the pet's ceiling, capped at V.
            Text.center(Text.bold, capped ? NUMERALS[Math.min(4, pet.max - 1)] : "-", (int) cx, (int) cy - 7, 0xFFFFFF, 0);
            Text.center(Text.bold, capped ? "HIGHEST TIER" : "COSMETIC PET", in.cx(), in.y + 86, capped ? 0xF2D98E : 0xA39D88, 0);
            // wrap returns the y below the text it painted, and the perk or hint is placed under
            // it.
            int y = wrap(Text.small, capped
                            ? pet.name + " has everything its kind can learn: " + tierName(s, pet.max) + "."
                            : "Season One Battle Pass pets stay cosmetic and can't be enchanted.",
                    in.x, in.y + 104, in.w, 4, 0xA39D88, true);
            // At the ceiling the pet's perk is shown; a pet stopping short of tier V gets a hint instead.
            if (capped && !pet.perk.isEmpty()) {
                Text.center(Text.small, "EMPOWERED PERK", in.cx(), y + 6, 0x6E6B5D, 0);
                wrap(Text.small, pet.perk, in.x, y + 20, in.w, 5, Theme.EMERALD_LIGHT, true);
            } else if (capped && pet.max < 5)
                wrap(Text.small, "Rarer pets go higher. The Lansanor Collector reaches Legendary.", in.x, y + 4, in.w, 3, 0x6E6B5D, true);
            return;
        }
        // pet.tier counts the earned tiers, so as a 0-based index it names the next tier.
        Tier tier = s.tiers.get(pet.tier);
        Text.draw(Text.small, "NEXT TIER", in.x, in.y, 0x6E6B5D, 0);
        // Reads like "II / IV": the next tier over the pet's ceiling.
        Text.right(Text.small, NUMERALS[pet.tier] + " / " + NUMERALS[Math.min(4, pet.max - 1)], in.right(), in.y, 0x6E6B5D, 0);
        Text.draw(Text.bold, Text.fit(Text.bold, tier.name, in.w), in.x, in.y + 12, 0xF2D98E, 0);
        int y = wrap(Text.small, tier.unlocks, in.x, in.y + 28, in.w, 3, 0xC9B3FF, false);
        // The next tier's perk goes on the card only when the cost rows, the
        // button and the reason line still fit below it; the tooltip always has it.
        if (!pet.perkNext.isEmpty()) {
            int lines = Math.min(2, wrapLines(Text.small, "Perk: " + pet.perkNext, in.w));
            // Height the rest of the card needs below the perk: perk lines at 13 px, the gaps and
            // rule, the 13 px COST label, 18 px per cost row, the 28 px button, a 26 or 39 px
            // reason block and a 4 px margin.
            int room = lines * 13 + 1 + 4 + 5 + 13 + tier.costItems.size() * 18 + 28
                    + (s.sources.isEmpty() ? 26 : 39) + 4;
            Rect perkR = new Rect(in.x, y + 1, in.w, lines * 13);
            if (y + room <= in.bottom())
                y = wrap(Text.small, "Perk: " + pet.perkNext, in.x, y + 1, in.w, 2, Theme.EMERALD_LIGHT, false);
            else
                perkR = new Rect(in.x, in.y + 12, in.w, 14);
            ctx.tooltip(perkR, K_TIER + 90,
                    "Perk now: " + (pet.perk.isEmpty() ? "-" : pet.perk) + "  ->  " + tier.name + ": " + pet.perkNext);
        }
        y += 4;
        Gfx.hlineFade(in.x, y, in.w, 0x7D6127, 0xA0);
        y += 5;
        Text.draw(Text.small, "COST", in.x, y, 0x6E6B5D, 0);
        int rows = y + 13;
        // On a short card the rows shrink, the button comes down to 22 and the
        // reason line to one.
        boolean compact = (in.bottom() - 28 - (s.sources.isEmpty() ? 26 : 39) - rows - 4)
                / Math.max(1, tier.costItems.size()) < 18;
        int btnH = compact ? 22 : 28;
        int reserve = compact ? 14 : (s.sources.isEmpty() ? 26 : 39);
        int avail = in.bottom() - btnH - reserve - rows - 4;
        // Rows share the space left and are clamped to 15–24 px. The max(1, …) guards a tier with
        // no cost items.
        int rowH = Math.max(15, Math.min(24, avail / Math.max(1, tier.costItems.size())));
        for (int i = 0; i < tier.costItems.size(); ++i) {
            int id = tier.costItems.get(i);
            long need = tier.costAmounts.get(i);
            boolean ok = tier.costHave.get(i);
            Rect row = new Rect(in.x, rows + i * rowH, in.w, rowH - 2);
            Gfx.fillRoundRect(row.x, row.y, row.w, row.h, 3, ok ? 0x10251A : 0x2A1214, 0xC8);
            Gfx.fillRect(row.x, row.y + 2, 2, row.h - 4, ok ? Theme.EMERALD : RED, 0xE6);
            Icons.drawItemFit(id, row.x + 14, row.cy(), Math.min(22, row.h + 2), Icons.Style.NORMAL, 0x100);
            String amount = amountText(need);
            int aw = Text.width(Text.bold, amount);
            int mx = row.right() - 9;
            Text.right(Text.bold, amount, mx - 9, Text.centerY(Text.bold, row.y, row.h), ok ? Theme.EMERALD_LIGHT : 0xFF8A80, 0);
            int nameW = row.w - 28 - aw - 22;
            Text.draw(Text.small, Text.fit(Text.small, itemName(id), nameW), row.x + 27,
                    Text.centerY(Text.small, row.y, row.h), 0xA39D88, 0);
            // The tick is drawn with lines; a missing item gets a cross.
            if (ok) {
                Gfx.line(mx - 4, row.cy(), mx - 1, row.cy() + 3, 1.8f, Theme.EMERALD_LIGHT, 0x100);
                Gfx.line(mx - 1, row.cy() + 3, mx + 4, row.cy() - 3, 1.8f, Theme.EMERALD_LIGHT, 0x100);
            } else
                Icons.cross(mx, row.cy(), 3.5f, 1.6f, 0xFF8A80, 0x100);
            String from = s.sources.get(id);
            ctx.tooltip(row, K_TIER | (i + 100), String.format("%,d", need) + " x " + itemName(id)
                    + (ok ? " - you have it" : " - not enough in your inventory")
                    + (from == null ? "" : ". Get it: " + from));
            // A row with a known source can be clicked to show where to get it.
            if (from != null && ctx.clicked(row)) {
                sourceItem = id;
                sourceAt = now;
            }
            // the clicked row stays outlined for 8 s
            if (from != null && sourceItem == id && now - sourceAt < 8000)
                Gfx.roundRect(row.x, row.y, row.w, row.h, 3, 0xF2D98E, 0xC8);
        }
        // Each gate is checked on its own so the reason line can name it.
        boolean petHere = pet.following() || pet.inInventory();
        boolean disabled = (s.flags & 8) != 0;
        boolean enabled = s.atTable() && petHere && tier.affordable() && !disabled;
        Rect btn = new Rect(in.x, in.bottom() - btnH - reserve, in.w, btnH);
        // held is true for up to 2500 ms after a send or until the next state message, and it
        // keeps the button from sending twice.
        boolean held = chargingAt > 0 && chargingItem == pet.item && now - chargingAt < 2500;
        // The charge starts only if send accepted the command, so a throttled click does not show
        // "CHANNELING...".
        if (enchantButton(ctx, btn, "ENCHANT: " + tier.name.toUpperCase(), enabled && !held, held, now)
                && send("enchant", pet.item)) {
            chargingAt = now;
            chargingItem = pet.item;
        }
        // The first failing gate is named, in this order: switched off, pet present, at table,
        // affordable.
        String why = disabled ? "Pet enchanting is switched off right now."
                : !petHere ? "Bring this pet - following you or in your inventory."
                : !s.atTable() ? "Stand at the Pet enchantment table at home."
                : !tier.affordable() ? s.sources.isEmpty()
                ? "Missing the red ones (inventory only)." : "Click a red row: where to get it." : "Everything is ready!";
        // For 8 s after a row is clicked, the line below the button says where to get the item.
        String from = sourceItem != 0 && now - sourceAt < 8000 ? s.sources.get(sourceItem) : null;
        if (from != null)
            wrap(Text.small, from, in.x, btn.bottom() + 2, in.w, compact ? 2 : 3, 0xF2D98E, true);
        else
            wrap(Text.small, why, in.x, btn.bottom() + 2, in.w, compact ? 1 : 2, enabled ? Theme.EMERALD_LIGHT : 0xA39D88, true);
    }

    /** Number of wrapped lines {@code text} needs at {@code width}, at most 20. */
    private static int wrapLines(RSFont font, String text, int width) {
        // Uses the same breaking rule as wrap but only counts lines, capped at 20.
        String rest = text == null ? "" : text.trim();
        int lines = 0;
        while (!rest.isEmpty() && lines < 20) {
            int cut = rest.length();
            while (cut > 0 && Text.width(font, rest.substring(0, cut)) > width) {
                int sp = rest.lastIndexOf(' ', cut - 1);
                if (sp <= 0) { cut = 0; break; }
                cut = sp;
            }
            // A leading word wider than the width counts as one last line and ends the count, as
            // wrap truncates it there.
            if (cut <= 0) return lines + 1;
            rest = rest.substring(cut).trim();
            ++lines;
        }
        return lines;
    }

    /**
     * The enchant button: a light sweep while it can be used, and a channeling
     * bar while an enchant is waiting for its answer.
     */
    private static boolean enchantButton(UiContext ctx, Rect r, String label, boolean enabled, boolean channeling, long now) {
        // Hover and press apply only when enabled. A press shifts the whole face down 1 px.
        boolean hot = enabled && ctx.hover(r), press = hot && ctx.mouseDown;
        float a = ctx.anim(K_BTN + 10, hot);
        int py = r.y + (press ? 1 : 0);
        if (enabled || channeling) {
            Gfx.glow(r.x, py, r.w, r.h, 5, VIOLET, (int) (0x3C + 0x5A * a), 5);
            Gfx.gradientRoundRect(r.x, py, r.w, r.h, 5, Gfx.mix(0x8A63D8, 0xA47FF0, a), 0x432A7A, 0x100);
            Gfx.roundRect(r.x, py, r.w, r.h, 5, Gfx.mix(0xC8A24A, 0xF2D98E, a), 0x100);
            Gfx.hline(r.x + 6, py + 1, r.w - 12, 0xFFFFFF, 70);
            // a soft band of light sweeping across the button
            float sx = (now % 2600) / 2600f * 1.8f - 0.4f;
            int bx = r.x + (int) (r.w * sx);
            Gfx.pushClip(r.x + 2, py + 2, r.w - 4, r.h - 4);
            for (int c = 0; c < 14; ++c)
                Gfx.vline(bx + c - (py - r.y), py + 2, r.h - 4, 0xFFFFFF, (int) (55 * Math.sin(c / 13.0 * Math.PI)));
            Gfx.popClip();
            if (channeling) {
                // the channel bar fills every 0.9 s while waiting
                float fill = Math.min(1f, (now % 900) / 900f);
                Gfx.fillRoundRect(r.x + 3, r.h + py - 5, (int) ((r.w - 6) * fill), 2, 1, 0xF2D98E, 0xDC);
            }
        } else {
            Gfx.fillRoundRect(r.x, py, r.w, r.h, 5, 0x1B1822, 0xF0);
            Gfx.roundRect(r.x, py, r.w, r.h, 5, 0x3A3346, 0x100);
        }
        String text = channeling ? "CHANNELING..." : label;
        Text.center(Text.bold, Text.fit(Text.bold, text, r.w - 12), r.cx(), Text.centerY(Text.bold, py, r.h),
                (enabled || channeling) ? 0xFFFFFF : 0x6E6878, 0);
        // Returns a click only when enabled, so a channeling button cannot send again.
        return enabled && ctx.clicked(r);
    }

    /** Paints up to {@code rows} wrapped lines and returns the y below the last. */
    private static int wrap(RSFont font, String text, int x, int y, int w, int rows, int color, boolean center) {
        // Breaks at the last space that fits, at a 13 px row pitch.
        String rest = text == null ? "" : text.trim();
        int row = 0;
        while (!rest.isEmpty() && row < rows) {
            String line = rest;
            if (Text.width(font, rest) > w) {
                int cut = rest.length();
                while (cut > 0 && Text.width(font, rest.substring(0, cut)) > w) {
                    cut = rest.lastIndexOf(' ', cut - 1);
                    if (cut <= 0) break;
                }
                // A first word wider than w is cut by Text.fit instead of being split.
                line = cut <= 0 ? Text.fit(font, rest, w) : rest.substring(0, cut);
                // On the last allowed row any remaining text is cut by Text.fit, so overflow shows
                // as a truncated line.
                if (row == rows - 1 && line.length() < rest.length()) line = Text.fit(font, rest, w);
            }
            if (center) Text.center(font, line, x + w / 2, y + row * 13, color, 0);
            else Text.draw(font, line, x, y + row * 13, color, 0);
            // A line ending in "..." ends the loop, since text cut by Text.fit has nothing left to
            // continue.
            rest = line.endsWith("...") ? "" : rest.substring(Math.min(rest.length(), line.length())).trim();
            ++row;
        }
        return y + row * 13;
    }

    private void renderBottom(UiContext ctx, Rect r, State s, long now) {
        // Three equal columns with 6 px gaps. The right one takes the rounding remainder.
        int w = (r.w - 12) / 3;
        Rect left = new Rect(r.x, r.y, w, r.h);
        Rect mid = new Rect(left.right() + 6, r.y, w, r.h);
        Rect right = new Rect(mid.right() + 6, r.y, r.right() - mid.right() - 6, r.h);
        for (Rect col : new Rect[]{left, mid, right})
            Widgets.well(col);
        // Collectors with toggles.
        Text.draw(Text.small, "COLLECTORS", left.x + 7, left.y + 4, 0x6E6B5D, 0);
        boolean coins = toggle(ctx, new Rect(left.x + 7, left.y + 18, left.w - 14, 16),
                K_BTN + 20, "Coins & tokens", (s.toggles & 1) != 0);
        // Only the bit to flip is sent. The switch shows the new position after the next state
        // message updates toggles.
        if (coins) send("toggle", 1);
        boolean tele = toggle(ctx, new Rect(left.x + 7, left.y + 37, left.w - 14, 16),
                K_BTN + 21, s.telekinetic > 0 ? "Telekinetic " + NUMERALS[s.telekinetic - 1] : "Telekinetic",
                (s.toggles & 2) != 0);
        if (tele) send("toggle", 2);
        // What the Telekinetic levels do.
        ctx.tooltip(new Rect(left.x + 7, left.y + 37, left.w - 14, 16), K_BTN + 22,
                s.telekinetic > 0
                        ? "Telekinetic level " + s.telekinetic + " is working (I stackables, II all drops, III + boss rewards)."
                        : "Telekinetic needs a Superior or better pet following you.");
        // Wilderness escape.
        Text.draw(Text.small, "WILDERNESS ESCAPE", mid.x + 7, mid.y + 4, 0x6E6B5D, 0);
        // An active tier of at least 4 unlocks escape, and the button works only in a PvP area.
        boolean elite = s.active >= 4;
        boolean canEscape = elite && s.pvp();
        Rect esc = new Rect(mid.x + 7, mid.y + 18, mid.w - 14, 18);
        if (Widgets.button(ctx, esc, K_BTN + 30, Text.fit(Text.bold, "Escape now", esc.w - 8),
                Widgets.ButtonStyle.DANGER, canEscape))
            send("escape");
        String escHint = elite ? s.escape : "Needs an Elite pet.";
        // Only the part before " - " goes on the card; the whole text is in the tooltip.
        int dashAt = escHint.indexOf(" - ");
        String escFirst = dashAt > 0 ? escHint.substring(0, dashAt) : escHint;
        Text.draw(Text.small, Text.fit(Text.small, escFirst, mid.w - 14), mid.x + 7, mid.y + 40,
                elite ? 0xECE4CF : 0x6E6B5D, 0);
        ctx.tooltip(mid, K_BTN + 31, escHint);
        // Collector progression: fragments joined at the table.
        Text.draw(Text.small, "LANSANOR COLLECTOR", right.x + 7, right.y + 4, 0x6E6B5D, 0);
        // need is at least 1 to avoid dividing by zero, and the fill fraction is capped at 1 when
        // fragments exceed need.
        int need = Math.max(1, s.fragmentsNeeded);
        float frac = Math.min(1, s.fragments / (float) need);
        Icons.drawItemFit(32323, right.x + 15, right.y + 26, 18, Icons.Style.NORMAL, 0x100);
        Rect track = new Rect(right.x + 27, right.y + 20, right.w - 34, 11);
        Gfx.fillRoundRect(track.x, track.y, track.w, track.h, 5, 0x0C0A10, 0x100);
        int fw = (int) (track.w * frac);
        // The fill is drawn only when wider than 2 px so the rounded corners have room.
        if (fw > 2) {
            Gfx.gradientRoundRect(track.x, track.y, fw, track.h, 5, 0xE9C66A, 0x9A7428, 0x100);
            Gfx.hline(track.x + 3, track.y + 1, Math.max(0, fw - 6), 0xFFFFFF, 60);
        }
        Gfx.roundRect(track.x, track.y, track.w, track.h, 5, 0x7D6127, 0xDC);
        Text.center(Text.small, s.fragments + " / " + need, track.cx(), track.y - 1, 0xFFFFFF, 0);
        Rect form = new Rect(right.x + 7, right.y + 36, right.w - 14, 17);
        // Enabled once enough fragments are held and the player is at the table.
        if (Widgets.button(ctx, form, K_BTN + 40, Text.fit(Text.bold, "Form the Collector", form.w - 8),
                Widgets.ButtonStyle.PRIMARY, s.fragments >= need && s.atTable()))
            send("combine");
        ctx.tooltip(right, K_BTN + 41, "Collector fragments drop from bosses and come from skilling tasks and the point shops. Join " + need + " at the table.");
    }

    /** A labelled on/off switch; returns true when the row is clicked. */
    private static boolean toggle(UiContext ctx, Rect r, long key, String label, boolean on) {
        boolean hot = ctx.hover(r);
        float a = ctx.anim(key, on, 180);
        Rect pill = new Rect(r.right() - 30, r.y + (r.h - 14) / 2, 30, 14);
        Gfx.fillRoundRect(pill.x, pill.y, pill.w, pill.h, 7, Gfx.mix(0x241F2C, 0x2FBF71, a), 0x100);
        Gfx.roundRect(pill.x, pill.y, pill.w, pill.h, 7, hot ? 0xF2D98E : Gfx.mix(0x3A3346, Theme.EMERALD_LIGHT, a), 0x100);
        // The knob slides with the same animated value that blends the pill's colour.
        float knob = pill.x + 7 + (pill.w - 14) * a;
        Gfx.fillCircle(knob, pill.cy() + 0.5f, 5, 0xF4EFE2, 0x100);
        Text.draw(Text.small, Text.fit(Text.small, label, r.w - 36), r.x, Text.centerY(Text.small, r.y, r.h),
                on ? 0xECE4CF : 0xA39D88, 0);
        return ctx.clicked(r);
    }

    // ----- pet pack tab: the pack on the left, the inventory on the right ----

    private void renderPack(UiContext ctx, Rect r, State s, long now) {
        // The pack card is 40% of the width clamped to 200–270. The inventory well takes the rest
        // after a 6 px gap.
        int packW = Math.max(200, Math.min(270, r.w * 40 / 100));
        Rect pack = new Rect(r.x, r.y, packW, r.h);
        Rect inv = new Rect(pack.right() + 6, r.y, r.w - packW - 6, r.h);
        Gfx.fillRoundRect(pack.x, pack.y, pack.w, pack.h, 4, 0x0B0912, 0xEB);
        Gfx.roundRect(pack.x, pack.y, pack.w, pack.h, 4, VIOLET_DARK, 0xDC);
        Widgets.well(inv);
        Text.draw(Text.bold, "Pet pack", pack.x + 8, pack.y + 6, 0xC9B3FF, 0);
        Text.right(Text.small, used(s) + " / " + s.capacity + " slots", pack.right() - 8, pack.y + 8, 0xA39D88, 0);
        Text.draw(Text.bold, "Inventory", inv.x + 8, inv.y + 6, 0xF2D98E, 0);
        // Slots are inert when the pack has no capacity or the player is in a PvP area, and the
        // note below says which.
        boolean locked = s.capacity <= 0 || s.pvp();
        // Pack cells are at most 38px, centred in the card.
        int packCols = 5, packRows = 2, packGap = 4;
        // Cells fill the card width and are capped at 38 px. At pack.w = 256, (256 − 16 − 16) / 5
        // = 44, so 38 is used.
        int packCell = Math.min(38, (pack.w - 16 - (packCols - 1) * packGap) / packCols);
        int packGridW = packCols * packCell + (packCols - 1) * packGap;
        int packX0 = pack.x + (pack.w - packGridW) / 2;
        int packY0 = pack.y + 26;
        for (int i = 0; i < 10; ++i) {
            Rect cell = new Rect(packX0 + (i % packCols) * (packCell + packGap),
                    packY0 + (i / packCols) * (packCell + packGap), packCell, packCell);
            // A slot is dead only when it is past the capacity and empty, so an item left beyond
            // the capacity is still shown and can be withdrawn.
            boolean dead = i >= s.capacity && s.packIds[i] == 0;
            long key = K_SLOT | i;
            // The slot index and item id go out together. The flash starts only if the throttle
            // let the command through.
            if (drawSlot(ctx, cell, key, s.packIds[i], s.packAmounts[i], dead, !locked, now))
                if (send("withdraw", i, s.packIds[i]))
                    slotFlash.put(K_SLOT | i, now);
        }
        String note = locked ? s.capacity <= 0 ? "The pack opens with an Enhanced or better pet following you."
                : "Your pet won't open its pack in a PvP area." : "Click an item to take it out.";
        int noteY = packY0 + packRows * (packCell + packGap) + 6;
        wrap(Text.small, note, pack.x + 8, noteY, pack.w - 16, 4, locked ? 0xFF8A80 : 0xA39D88, true);
        wrap(Text.small, "Tradeable items only. Safe on death.", pack.x + 8, pack.bottom() - 30, pack.w - 16, 2, 0x6E6B5D, true);
        int cols = 7, rows = 4;
        // 7 × 4 cells cover the 28 inventory slots, sized to both the width and the height and
        // capped at 38 px.
        int cellSize = Math.min(38, Math.min((inv.w - 16 - (cols - 1) * packGap) / cols,
                (inv.h - 34 - (rows - 1) * packGap) / rows));
        int gridW = cols * cellSize + (cols - 1) * packGap;
        int gridX0 = inv.x + (inv.w - gridW) / 2, gridY0 = inv.y + 26;
        for (int i = 0; i < 28; ++i) {
            Rect cell = new Rect(gridX0 + (i % cols) * (cellSize + packGap),
                    gridY0 + (i / cols) * (cellSize + packGap), cellSize, cellSize);
            // Inventory keys are offset by 100 so they never meet the pack keys 0–9.
            if (drawSlot(ctx, cell, K_SLOT | (i + 100), s.invIds[i], s.invAmounts[i], false, !locked, now))
                if (send("deposit", i, s.invIds[i]))
                    slotFlash.put(K_SLOT | (i + 100), now);
        }
    }

    /**
     * Counts occupied pack slots for the "used / capacity" header.
     */
    private static int used(State s) {
        int n = 0;
        for (int id : s.packIds) if (id > 0) ++n;
        return n;
    }

    private boolean drawSlot(UiContext ctx, Rect s, long key, int id, int amount, boolean dead, boolean active, long now) {
        // Only an occupied slot in an active grid can be hovered or clicked.
        boolean hot = id > 0 && active && ctx.hover(s);
        float h = ctx.anim(key, hot);
        // Hovering lifts the drawn cell by up to 2 px, while hit-testing stays on the unlifted
        // rect s.
        Rect cell = s.offset(0, -Math.round(2 * h));
        Gfx.fillRoundRect(cell.x, cell.y, cell.w, cell.h, 3, 0x040505, 0x100);
        Gfx.gradientRoundRect(cell.x + 1, cell.y + 1, cell.w - 2, cell.h - 2, 2, 0x15121C, 0x0A090E, 0x100);
        Gfx.roundRect(cell.x + 1, cell.y + 1, cell.w - 2, cell.h - 2, 2,
                Gfx.mix(dead ? 0x1A1820 : 0x2A2436, VIOLET, h), 0x100);
        if (h > 0) Gfx.glow(cell.x, cell.y, cell.w, cell.h, 3, VIOLET, (int) (90 * h), 3);
        Long flash = slotFlash.get(key);
        if (flash != null) {
            float f = (now - flash) / 500f;
            // A flash older than 500 ms is dropped from the map here.
            if (f >= 1) slotFlash.remove(key);
            else {
                // a short flash after a move from this slot
                Gfx.fillRoundRect(cell.x + 1, cell.y + 1, cell.w - 2, cell.h - 2, 2, 0xF2D98E, (int) (140 * (1 - f)));
            }
        }
        if (dead) {
            // a small lock mark so a dead slot reads as "locked", not "empty bag space"
            Gfx.fillRoundRect(cell.cx() - 4, cell.cy() - 1, 9, 7, 1, 0x4A4452, 0xC8);
            Gfx.roundRect(cell.cx() - 3, cell.cy() - 6, 7, 6, 2, 0x4A4452, 0xC8);
            return false;
        }
        // Empty and dead slots never report a click.
        if (id <= 0) return false;
        Icons.drawItemFit(id, cell.cx(), cell.cy(), Math.min(32, cell.w - 4), Icons.Style.NORMAL, active ? 0x100 : 0x96);
        // stack size in the corner
        if (amount > 1)
            Text.draw(Text.small, ItemGrid.shortAmount(amount), cell.x + 3, cell.y + 2, 0xFFFF00, 0);
        // The tooltip key is the slot key XOR 0x7777, so it differs from the slot's animation key.
        ctx.tooltip(cell, 0x7777L ^ key, (itemName(id)) + (amount > 1 ? " x " + String.format("%,d", amount) : ""));
        return hot && ctx.clicked(s);
    }

    public State state() {
        return state;
    }

    /**
     * Field order in read() is the wire order, so new fields must be added at the same place on
     * both sides.
     */
    public static final class State {
        /**
         * flags bits: 1 opens the screen, 2 means at the table, 4 means a PvP area and 8 means
         * switched off. toggles bit 1 is coins and bit 2 is Telekinetic.
         */
        public int revision, flags, active, toggles, capacity, telekinetic;
        public long collected;
        public String escape = "";
        public final List<Tier> tiers = new ArrayList<>();
        public final List<Pet> pets = new ArrayList<>();
        /**
         * Fixed-size slot arrays. Slots past the count in the message stay at 0, which drawSlot
         * treats as empty.
         */
        public final int[] packIds = new int[10];
        public final int[] packAmounts = new int[10];
        public final int[] invIds = new int[28];
        public final int[] invAmounts = new int[28];
        public String notice = "";
        public int fragments, fragmentsNeeded, tab;
        /** Where to get a cost item, keyed by item id. */
        public final Map<Integer, String> sources = new HashMap<>();

        public boolean open() { return (flags & 1) != 0; }
        public boolean atTable() { return (flags & 2) != 0; }
        public boolean pvp() { return (flags & 4) != 0; }

        public static State read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            State s = new State();
            s.revision = in.u16();
            s.flags = in.u8();
            s.tab = in.u8();
            // The bounds passed to count8 match NUMERALS (5 tiers), the pack arrays (10) and the
            // inventory arrays (28).
            int tiers = in.count8(5);
            for (int t = 0; t < tiers; ++t) {
                Tier tier = new Tier();
                tier.name = in.str(32);
                tier.unlocks = in.str(120);
                int costs = in.count8(5);
                for (int c = 0; c < costs; ++c) {
                    tier.costItems.add(in.u16());
                    tier.costAmounts.add(u32(in));
                    // Every cost adds one entry to each of the three lists, so index i refers to
                    // the same cost item in all of them.
                    tier.costHave.add(in.u8() != 0);
                }
                s.tiers.add(tier);
            }
            int pets = in.count8(40);
            for (int p = 0; p < pets; ++p) {
                Pet pet = new Pet();
                pet.item = in.u16();
                pet.name = in.str(32);
                pet.cls = in.u8();
                pet.tier = in.u8();
                pet.max = in.u8();
                pet.flags = in.u8();
                pet.dissolve = in.u8();
                s.pets.add(pet);
            }
            s.toggles = in.u8();
            s.active = in.u8();
            s.telekinetic = in.u8();
            s.escape = in.str(120);
            s.collected = u32(in);
            s.fragments = in.u16();
            s.fragmentsNeeded = in.u16();
            s.capacity = in.u8();
            int pack = in.count8(10);
            for (int i = 0; i < pack; ++i) {
                s.packIds[i] = in.u16();
                // Amounts are read as unsigned 32-bit values and clamped to Integer.MAX_VALUE to
                // fit the int arrays.
                s.packAmounts[i] = (int) Math.min(Integer.MAX_VALUE, u32(in));
            }
            int inv = in.count8(28);
            for (int i = 0; i < inv; ++i) {
                s.invIds[i] = in.u16();
                s.invAmounts[i] = (int) Math.min(Integer.MAX_VALUE, u32(in));
            }
            s.notice = in.str(120);
            // optional perk block: read only when there is data left
            if (in.remaining() > 0) {
                int perks = in.count8(40);
                for (int i = 0; i < perks; ++i) {
                    int item = in.u16();
                    int rarity = in.u8();
                    String now = in.str(120);
                    String next = in.str(120);
                    // A perk entry applies to every pet with that item id. Entries for items not
                    // in the list are ignored.
                    for (Pet pet : s.pets)
                        if (pet.item == item) { pet.rarity = rarity; pet.perk = now; pet.perkNext = next; }
                }
            }
            // optional sources block
            if (in.remaining() > 0) {
                int n = in.count8(5);
                for (int i = 0; i < n; ++i) {
                    int item = in.u16();
                    String where = in.str(120);
                    // Empty source texts are not stored, so any key in sources has text to show.
                    if (!where.isEmpty()) s.sources.put(item, where);
                }
            }
            return s;
        }

        static long u32(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            // High half first: 0x0001 then 0x86A0 gives 0x186A0, i.e. 100,000.
            return ((long) in.u16() << 16) | in.u16();
        }
    }

    /**
     * Pet flags bit 1 means following and bit 2 means in the inventory. tier and max count tiers
     * from 0 to 5.
     */
    public static final class Pet {
        public int item, cls, tier, max, flags, dissolve;
        public String name = "";
        /** Perk text at the current tier. */
        public String perk = "";
        /** Perk text at the next tier. */
        public String perkNext = "";
        /** Index into RARITY_NAMES; -1 when the state carries no rarity for this pet. */
        public int rarity = -1;

        /**
         * The rarity name is preferred, then the class name, then "?" when neither index is in
         * range.
         */
        String kind() {
            if (rarity >= 0 && rarity < RARITY_NAMES.length) return RARITY_NAMES[rarity];
            return cls >= 0 && cls < CLASS_NAMES.length ? CLASS_NAMES[cls] : "?";
        }
        int kindColor() {
            return rarity >= 0 && rarity < RARITY_COLORS.length ? RARITY_COLORS[rarity] : 0xA39D88;
        }

        boolean following() { return (flags & 1) != 0; }
        boolean inInventory() { return (flags & 2) != 0; }
    }

    /**
     * The three cost lists are parallel, one entry per cost item.
     */
    public static final class Tier {
        public String name = "", unlocks = "";
        public final List<Integer> costItems = new ArrayList<>();
        public final List<Long> costAmounts = new ArrayList<>();
        public final List<Boolean> costHave = new ArrayList<>();

        boolean affordable() {
            // A tier with no costs counts as affordable.
            for (boolean have : costHave) if (!have) return false;
            return true;
        }
    }
}
