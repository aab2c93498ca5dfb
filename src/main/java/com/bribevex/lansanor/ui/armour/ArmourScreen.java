/*
 * Drives the evolving-armour menu: server messages come in through onMessage, and each frame
 * render draws three style cards and a wallet footer from the last received state. Player actions
 * go back out as commands through one throttled send. Type 1 messages replace the state and open
 * the screen; type 2 feeds the HUD tracker; type 3 starts a per-style celebration and may toast.
 * Per-card UI state is shared across frames: roadmap hover writes preview, which the next frame's
 * header and showcase read. An upgrade always passes through the confirm dialog first, and its
 * send skips the click throttle. The tracker toggle is shown optimistically until the server
 * echoes it.
 */
package com.bribevex.lansanor.ui.armour;

import com.bribevex.lansanor.ArmourFx;
import com.bribevex.lansanor.ui.ConfirmDialog;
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

import java.util.List;

/**
 * Evolving Goop Armour: three sets that level from kills while worn, evolve on
 * their own up to a point and are then upgraded at the Goop enchantment table
 * with tokens and coins. Also hosts the armour tracker HUD on the game screen.
 *
 * Messages: 1 = state, 2 = tracker, 3 = tier event.
 */
public final class ArmourScreen extends UiScreen {
    /**
     * Length of a card's celebration after a tier event; renderCard compares the time since
     * celebrateAt against it to fade the outline and run the burst.
     */
    private static final int CELEBRATE_MS = 1700;
    private static final long K = 0x90000000000L;
    /**
     * ORed with a style index 0..2 to give each card's action button its own key, also reused for
     * that button's tooltip.
     */
    private static final long K_BTN = 0x90100000000L;
    /**
     * Base for the confirm dialog and the misc tooltip and button keys; per-card tooltips OR in
     * style + 16, + 24 or + 40, so the three cards never share an id.
     */
    private static final long K_MISC = 0x90300000000L;
    /**
     * Combined with style << 8 and a tier number 1..10 to key each roadmap gem's hover animation
     * and tooltip; the anvil uses 0x63 in the low bits, which is above every tier number.
     */
    private static final long K_PIP = 0x90200000000L;
    /**
     * Fallback set names indexed by style, used only for the tier-up toast before any state
     * message has arrived.
     */
    private static final String[] STYLE_SETS = new String[]{"Goopplate", "Slimehide", "Oozeweave"};

    /**
     * Last state from a type 1 message; null until the first one and again after onReset, which
     * makes render show the loading placeholder.
     */
    private ArmourData.State state;
    /** Card highlighted by the server (255 = none). */
    private int focus = 255;
    /**
     * Roadmap tier hovered on each card, 0 for none. renderRoadmap writes it near the end of each
     * card, while the header and showcase read it earlier, so they show the hover from the
     * previous frame.
     */
    private final int[] preview = new int[3];
    /** Per-style celebration window after a tier broadcast. */
    private final long[] celebrateAt = new long[3];
    /**
     * Kind byte from the last tier event per style; kind 2 tints the burst purple, and any other
     * value uses the tier colour.
     */
    private final int[] celebrateKind = new int[3];
    /**
     * The dialog's payload is the style index given to show, and it becomes the argument of the
     * "upgrade" command once the upgrade is confirmed.
     */
    private final ConfirmDialog confirm = new ConfirmDialog(K_MISC + 1);
    /** Optimistic tracker-visibility flip awaiting the server echo. */
    private int trackAsked = -1;
    /**
     * Time of the last tracker flip; the footer trusts trackAsked for only 4000 ms after this.
     */
    private long trackAskedAt;
    /**
     * Time of the last accepted send, used for the 600 ms click throttle; setting it to 0 lets the
     * next send through.
     */
    private long sentAt;
    /**
     * Draws and handles the HUD tracker that the hud* overrides forward to.
     */
    private final ArmourTracker tracker = new ArmourTracker();

    /** Roadmap rect per card, from the last frame. */
    private final Rect[] roadRects = new Rect[3];
    /** Action button rect per card, from the last frame. */
    private final Rect[] buttonRects = new Rect[3];

    /**
     * The screen id 9 is also the channel that every sendCommand here uses.
     */
    public ArmourScreen()
    {
        super(9);
    }

    /** True while any armour set sits capped. */
    public static boolean upgradeWaiting()
    {
        // Asks the tracker's static state, so it answers without an ArmourScreen instance.
        return ArmourTracker.anyCapped();
    }

    @Override
    public void onMessage(int type, LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        // One timestamp per message, shared by the tracker update and the celebration start.
        long now = System.currentTimeMillis();
        switch (type)
        {
            case 1 -> {
                // A malformed payload throws out of onMessage before state is touched, so the
                // previous state stays in place.
                ArmourData.State s = ArmourData.State.read(in);
                boolean opening = s.open();
                // On an opening message the focus is taken as sent, including 255 (none). Other
                // messages only replace focus with a real card index, so an update carrying 0xFF
                // keeps the current highlight.
                if (opening) focus = s.focus; else if (s.focus != 0xFF) focus = s.focus;
                state = s;
                // An optimistic tracker flip that the server echo confirms ends here.
                if (trackAsked != -1 && s.trackerShown() == (trackAsked == 1)) trackAsked = -1;
                // Only the message that actually opens the screen clears the previews and the
                // dialog; later state messages while it is open just refresh the data.
                if (opening && !LansanorUi.isOpen(this))
                {
                    for (int i = 0; i < 3; i++) preview[i] = 0;
                    confirm.cancel();
                    LansanorUi.open(this);
                }
            }
            // The tracker keeps its own copy of the tracker payload, stamped with the arrival
            // time.
            case 2 -> tracker.onTracker(ArmourData.Tracker.read(in), now);
            // Tier event payload: three unsigned bytes in the order kind, style, tier.
            case 3 -> {
                int kind = in.u8(); // 1 = evolved up
                int style = in.u8();
                int tier = in.u8();
                // Guards the array indexes: style indexes the 3-element arrays and tier - 1
                // indexes prefix. Out-of-range events are read but otherwise ignored.
                if (style < 3 && tier >= 1 && tier <= 10)
                {
                    celebrateAt[style] = now;
                    celebrateKind[style] = kind;
                    tracker.flash(style, now);
                    // Even with the menu shut, a tier-up earns a quiet toast.
                    if (kind == 1 && !LansanorUi.isOpen(this))
                    {
                        // Before the first state both names fall back; example: style 1, tier 4
                        // with no state gives "Your slimehide evolved: T4 Tier 4!".
                        String set = state != null ? state.sets[style].setName : STYLE_SETS[style];
                        String tierName = state != null ? state.prefix[tier - 1] : ("Tier " + tier);
                        LansanorUi.toast("Your " + set.toLowerCase() + " evolved: T" + tier + " " + tierName + "!",
                                1);
                    }
                }
            }
            default -> { }
        }
    }

    @Override
    public void onClose()
    {
        // The pending dialog is dropped before the server is told the screen closed.
        confirm.cancel();
        try
        {
            // Any runtime failure of this send is swallowed, so closing always completes.
            LansanorUi.sendCommand(9, "close");
        }
        catch (RuntimeException e)
        {
            // Best-effort teardown send.
        }
    }

    @Override
    public void onReset()
    {
        // Returns every field that render and onMessage read to its initial value. celebrateKind
        // is left as it is, but celebrateAt = 0 already stops renderCard from celebrating.
        state = null;
        focus = 255;
        trackAsked = -1;
        for (int i = 0; i < 3; i++)
        {
            preview[i] = 0;
            celebrateAt[i] = 0L;
        }
        confirm.cancel();
        tracker.reset();
    }

    @Override
    public boolean onEscape()
    {
        // Escape is consumed only to dismiss the dialog; returning false leaves the key to the
        // caller.
        if (confirm.isOpen())
        {
            confirm.cancel();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKey(int key)
    {
        // Enter confirms the pending upgrade.
        if (confirm.isOpen() && (key == '\n' || key == '\r'))
        {
            // Both '\n' and '\r' count as Enter, and only while the dialog is open.
            confirm.confirmByKey();
            return true;
        }
        return false;
    }

    @Override
    public int preferredWidth()
    {
        // Only a preference: render sizes itself from the panel it gets and switches layouts
        // through roomy.
        return 720;
    }

    @Override
    public int preferredHeight()
    {
        return 470;
    }

    // --- HUD forwards -------------------------------------------------------

    @Override
    public Rect hudRect(Rect viewport)
    {
        // The rect the tracker picks is stored back into it before the host receives it.
        Rect placed = tracker.hudRect(viewport);
        tracker.rememberRect(placed);
        return placed;
    }

    @Override
    public void renderHud(UiContext ctx, Rect rect)
    {
        tracker.render(ctx, rect);
    }

    @Override
    public String[] hudMenuOptions(int x, int y)
    {
        return tracker.menuOptions(x, y);
    }

    @Override
    public void hudMenuSelected(int index)
    {
        tracker.menuSelected(index);
    }

    // --- rendering ---------------------------------------------------------

    private boolean send(String action, int... args)
    {
        // Throttle: a call within 600 ms of the last accepted one is dropped and returns false.
        // Example: sends at 1000 ms and 1700 ms go out, one at 1400 ms does not. Callers that
        // update local state check this result.
        long now = System.currentTimeMillis();
        if (now - sentAt < 600) return false;
        sentAt = now;
        LansanorUi.sendCommand(9, action, args);
        return true;
    }

    private String subtitle(ArmourData.State s)
    {
        // Being at the table wins over the per-set counts.
        if (s.atTable()) return "At the Goop enchantment table";
        int capped = 0;
        int claimed = 0;
        for (ArmourData.Set set : s.sets)
        {
            if (set.capped()) capped++;
            if (set.claimed()) claimed++;
        }
        // Example: two capped sets give "2 sets wait for the Goop enchantment table".
        if (capped > 0) return capped + (capped == 1 ? " set waits" : " sets wait") + " for the Goop enchantment table";
        if (claimed == 0) return "Three free sets that level up as you fight";
        return "Levels itself from monster kills while worn";
    }

    @Override
    public void render(UiContext ctx, Rect panel)
    {
        ArmourData.State s = state;
        // The subtitle is left empty while no state has arrived.
        Widgets.Frame f = Widgets.frame(ctx, panel, "Evolving Armour", s == null ? null : subtitle(s));
        if (f.closeClicked)
        {
            LansanorUi.close();
            return;
        }
        if (s == null)
        {
            Widgets.emptyState(f.content, null, "Loading your armour...", null);
            return;
        }
        // Card widgets get no input while the dialog is open; input is turned back on before the
        // dialog renders so that the dialog itself can be clicked.
        ctx.inputEnabled = !confirm.isOpen();

        Rect c = f.content.inset(8);
        // A content height of 360 px or more selects the roomy layout; every per-card spacing
        // below branches on this flag.
        boolean roomy = c.h >= 360;
        // Footer: 1px separator + wallet band (+ a hint line when it fits).
        int footerH = roomy ? 32 : 28;

        // Cards take the height left after the footer and a 6 px gap.
        Rect cards = new Rect(c.x, c.y, c.w, c.h - footerH - 6);
        // Three columns with two 6 px gaps, the last one taking the rounding remainder. Example:
        // cards.w = 700 gives cw = 229, x offsets 0, 235, 470 and a last width of 230.
        int cw = (cards.w - 12) / 3;
        for (int i = 0; i < 3; i++)
        {
            int x = cards.x + i * (cw + 6);
            int w = i == 2 ? cards.right() - x : cw;
            renderCard(ctx, new Rect(x, cards.y, w, cards.h), i, s, roomy);
        }
        renderFooter(ctx, new Rect(c.x, c.bottom() - footerH, c.w, footerH), s, roomy);

        ctx.inputEnabled = true;
        ConfirmDialog.Result r = confirm.render(ctx, panel);
        if (r == ConfirmDialog.Result.CONFIRMED)
        {
            // Without this reset a confirm that comes within 600 ms of a click would be dropped
            // silently.
            sentAt = 0L; // user-confirmed send bypasses the click throttle
            send("upgrade", confirm.payload());
        }
    }

    private void renderCard(UiContext ctx, Rect r, int style, ArmourData.State st, boolean roomy)
    {
        ArmourData.Set s = st.sets[style];
        long now = ctx.now;
        // tierCol is the card's main colour for the tint, banner, tier bar, celebration and tier
        // percentage.
        int tierCol = ArmourGfx.tier(s.tier);
        int accent = ArmourGfx.style(style);
        boolean focused = focus == style;
        float pulse = ctx.pulse();

        // --- plate -----------------------------------------------------------
        if (focused)
        {
            // Focus glow is purple for a capped set and emerald otherwise, with alpha pulsing
            // between 90 and 160.
            int gc = s.capped() ? 0x9A5CFF : Theme.EMERALD;
            Gfx.glow(r.x, r.y, r.w, r.h, 5, gc, (int) (90 + 70 * pulse), 4);
        }
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 5, 0x040505, 256);
        Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 4, Theme.CARD_TOP, Theme.BG_BOTTOM, 245);
        // Tier tint washing down from the top.
        int tintH = roomy ? 70 : 48;
        Gfx.gradientV(r.x + 2, r.y + 2, r.w - 4, tintH, Gfx.blend(Theme.CARD_TOP, tierCol, 46), Theme.CARD_TOP, 200);
        // Coloured guild-banner edge.
        Gfx.hline(r.x + 3, r.y + 1, r.w - 6, tierCol, s.claimed() ? 230 : 110);
        Gfx.hline(r.x + 3, r.y + 2, r.w - 6, tierCol, s.claimed() ? 70 : 30);
        // Edge colour precedence: the focused edge first; then, for unfocused cards, the capped
        // warning, which a maxed set overrides because it is assigned last.
        int edge = focused ? Gfx.mix(0x7D6127, s.capped() ? 0xC9A6FF : Theme.EMERALD_LIGHT, 0.4f + 0.4f * pulse)
                : Theme.CARD_EDGE_LIGHT;
        if (s.capped() && !focused) edge = Gfx.mix(
                Theme.CARD_EDGE_LIGHT, st.atTable() ? 0x9A5CFF : 0xE2443A, 0.35f + 0.45f * pulse);
        if (s.max() && !focused) edge = Gfx.mix(0x7D6127, 0xF2D98E, 0.3f + 0.4f * pulse);
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 4, edge, 220);
        // Seed 7 + style keeps each card's twinkle pattern different.
        if (s.max()) ArmourGfx.twinkles(r.x, r.y, r.w, r.h, 7 + style, now, roomy ? 7 : 4, 0xF2D98E, 0.55f);

        // --- header: style + tier badge ---------------------------------------
        int pad = roomy ? 10 : 8;
        int x = r.x + pad;
        int tw = r.w - pad * 2;
        int y = r.y + (roomy ? 8 : 6);
        ArmourGfx.styleGlyph(style, x + 5, y + 7, 5f, accent, 256);
        Text.draw(Text.small, s.styleName.toUpperCase(), x + 14, Text.centerY(Text.small, y, 14), accent, 0);
        String badge = "T" + s.tier;
        int bw = Text.width(Text.small, badge) + 9;
        // Badge width is the text width plus 9, right-aligned inside the padding; an unclaimed set
        // draws it dimmed at alpha 170.
        ArmourGfx.tierBadge(r.right() - pad - bw, y, s.tier, 14, s.claimed(), s.claimed() ? 256 : 170);
        // Hovering the roadmap shows a PREVIEW tag.
        if (preview[style] > 0 && preview[style] != s.tier)
        {
            String pv = "PREVIEW";
            int pc = ArmourGfx.tier(preview[style]);
            Text.draw(Text.small, pv, r.right() - pad - bw - 6 - Text.width(Text.small, pv),
                    Text.centerY(Text.small, y, 14), Gfx.mix(pc, 0xFFFFFF, 0.3f), -1, (int) (170 + 86 * pulse));
        }
        else if (s.claimed() && s.worn > 0)
        {
            String worn = "Worn " + s.worn + "/3";
            int wx = r.right() - pad - bw - 6 - Text.width(Text.small, worn);
            Text.draw(Text.small, worn, wx, Text.centerY(Text.small, y, 14), 0x6E6B5D, -1);
        }

        // --- name + showcase ---------------------------------------------------
        y += roomy ? 19 : 16;
        // shown stays in 1..10 because prefix is indexed at shown - 1.
        int shown = preview[style] > 0 ? preview[style] : s.tier; // the showcase follows the roadmap
        String name = st.prefix[shown - 1] + " " + s.setName;
        int nameCol = shown >= 10 ? 0xF2D98E : Gfx.mix(ArmourGfx.tier(shown), 0xFFFFFF, 0.45f);
        // An unclaimed set's name is greyed only when showing its own tier, not while previewing.
        if (!s.claimed() && shown == s.tier) nameCol = 0xA39D88;
        // Row budget: header ~19, name ~15, then the showcase well.
        int wellH = roomy ? 84 : 46;
        // Bold when it fits, else regular, trimmed to the width.
        RSFont nf = Text.width(Text.bold, name) <= tw ? Text.bold : Text.regular;
        Text.center(nf, Text.fit(nf, name, tw), r.cx(), y, nameCol, 0);
        y += roomy ? 18 : 15;
        Rect well = new Rect(x, y, tw, wellH);
        renderShowcase(ctx, well, style, s, st, roomy, now);
        y += wellH + (roomy ? 8 : 5);

        // --- level row: Lv cur / max ................... armour xp -----------------
        String lv = "Lv " + s.level;
        Text.draw(Text.regular, lv, x, y - 1, s.claimed() ? 0xECE4CF : 0xA39D88, 0);
        int lvw = Text.width(Text.regular, lv);
        if (roomy)
        {
            Text.draw(Text.small, " / " + st.maxLevel, x + lvw, y, 0x6E6B5D, -1);
            lvw += Text.width(Text.small, " / " + st.maxLevel);
        }
        String xp;
        int xpCol = 0xA39D88;
        if (s.max()) { xp = "Max level"; xpCol = 0xF2D98E; }
        else if (s.capped()) { xp = "XP capped"; xpCol = st.atTable() ? 0xC9A6FF : 0xFF8A7A; }
        else
        {
            // Progress inside the current level. Example: levelStart 1000, xp 1300, levelNext 2000
            // give 300 of 1000, before number formatting.
            long have = s.xp - s.levelStart;
            long need = s.levelNext - s.levelStart;
            xp = ArmourGfx.number(have) + " / " + ArmourGfx.number(need) + " xp";
            // Width-aware: compact when the row is tight, percentage as last resort.
            int room = tw - lvw - 12;
            if (Text.width(Text.small, xp) > room)
                xp = ArmourGfx.shortNumber(have) + " / " + ArmourGfx.shortNumber(need) + " xp";
            if (Text.width(Text.small, xp) > room)
                xp = Math.round(s.levelProgress() * 100) + "%";
        }
        Text.right(Text.small, xp, x + tw, y, xpCol, 0);
        y += roomy ? 15 : 13;
        // Level progress bar - gradient fill, sheen sweep, glass highlight.
        Rect bar = new Rect(x, y, tw, roomy ? 12 : 9);
        if (s.tier <= st.autoMax && (s.tier != st.autoMax || !s.capped())) { }
        int[] bc;
        // Capped bars use fixed colour pairs depending on table presence; otherwise the pair comes
        // from the tier and whether it lies beyond the auto-evolving range.
        if (s.capped()) bc = st.atTable() ? new int[]{0xC9A6FF, 0x5A34A8} : new int[]{0xFF9A6A, 0x9A2A1C};
        else bc = ArmourGfx.barColours(s.tier, s.tier > st.autoMax);
        // Fill is full when capped, empty when unclaimed, and the level progress otherwise.
        xpBar(ctx, bar, s.capped() ? 1f : (s.claimed() ? s.levelProgress() : 0f), bc[0], bc[1], s.capped(), pulse);
        // Math.max keeps the remaining-XP figure from going negative when xp has passed levelNext.
        ctx.tooltip(bar, K_MISC | (style + 16),
                s.max() ? "Every level reached."
                        : s.capped() ? "At the tier's max level: XP waits until the table upgrade."
                        : ArmourGfx.number(Math.max(0, s.levelNext - s.xp)) + " armour XP to level "
                                + (s.level + 1) + ".");
        y += bar.h + (roomy ? 7 : 4);

        // --- tier progress bar: To T{n} {prefix} ................ {pct}% -----------
        String toward = s.tier >= 10 ? "Ascension" : "To T" + (s.tier + 1) + " " + st.prefix[s.tier];
        // An unclaimed set shows "-" on the right in place of this percentage.
        int pct = Math.round(s.tierProgress() * 100);
        Text.draw(Text.small, Text.fit(Text.small, toward, tw - 34), x, y, 0x6E6B5D, -1);
        Text.right(Text.small, s.claimed() ? pct + "%" : "-", x + tw, y,
                s.claimed() ? Gfx.mix(tierCol, 0xFFFFFF, 0.3f) : 0x6E6B5D, -1);
        y += roomy ? 13 : 11;
        // Clamped so that tier 10 does not ask for an eleventh colour; tier 10 uses gold instead
        // anyway.
        int nextCol = ArmourGfx.tier(Math.min(10, s.tier + 1));
        Gfx.fillRoundRect(x, y, tw, 3, 1, 0x090C0B, 256);
        // Example: tw = 200 and tier progress 0.37 give a 74 px fill; unclaimed sets draw none.
        int tbw = Math.round(tw * (s.claimed() ? s.tierProgress() : 0f));
        if (tbw > 0) Gfx.gradientH(x, y, tbw, 3, tierCol, s.tier >= 10 ? 0xF2D98E : nextCol, 256);
        y += roomy ? 9 : 6;

        // --- status + tier roadmap ------------------------------------------------
        String status; int statusCol; int statusA = 256;
        // Status precedence: unclaimed, maxed, capped, still in the auto-evolving tiers, and
        // otherwise a table tier that is still levelling.
        if (!s.claimed()) { status = "Free set waiting for you"; statusCol = Theme.EMERALD_LIGHT; }
        else if (s.max()) { status = "MAX TIER - fully ascended"; statusCol = 0xF2D98E; }
        else if (s.capped())
        {
            status = st.atTable() ? "CAPPED - upgrade it here!"
                    : roomy ? "CAPPED - visit the Goop table" : "CAPPED - visit the table";
            statusCol = st.atTable() ? 0xC9A6FF : 0xFF8A7A;
            // A capped status pulses between alpha 170 and 256.
            statusA = (int) (170 + 86 * pulse);
        }
        else if (s.tier < st.autoMax)
        {
            // maxLvl[tier - 1] is the current tier's top level, and evolution happens one level
            // later; example: maxLvl 20 gives "Auto-evolves at level 21".
            status = "Auto-evolves at level " + (st.maxLvl[s.tier - 1] + 1);
            statusCol = Theme.EMERALD_LIGHT;
        }
        else
        {
            status = roomy ? "Grows to level " + st.maxLvl[s.tier - 1] + ", then the table"
                    : "Grows to level " + st.maxLvl[s.tier - 1];
            statusCol = Gfx.mix(0xC9A6FF, 0xECE4CF, 0.35f);
        }
        Text.center(Text.small, Text.fit(Text.small, status, tw), r.cx(), y, statusCol, 0, statusA);
        y += roomy ? 16 : 13;
        // Roadmap rail: 10 gem nodes; hovering one previews that tier.
        int roadH = roomy ? 26 : 15;
        // The roadmap gets 2 px of extra width on each side; the rect is kept per card from this
        // frame.
        roadRects[style] = new Rect(x - 2, y, tw + 4, roadH);
        renderRoadmap(ctx, roadRects[style], style, s, st, roomy);
        y += roadH + (roomy ? 6 : 2);

        // --- current set bonus ------------------------------------------------------
        int sc = s.claimed() ? 0xECE4CF : 0xA39D88;
        if (roomy)
        {
            Text.draw(Text.small, "Set", x, y, 0x6E6B5D, -1);
            Text.right(Text.small, Text.fit(Text.small, s.stats[s.tier - 1], tw - 24), x + tw, y, sc, 0);
        }
        else
        {
            String stats = s.stats[s.tier - 1].replace("  ", " ");
            Text.center(Text.small, Text.fit(Text.small, stats, r.w - 8), r.cx(), y, sc, 0);
        }
        y += roomy ? 15 : 13;

        // --- cost line ----------------------------------------------------------------
        renderCost(r, x, y, tw, style, s, st, roomy);
        y += roomy ? 30 : 13;

        // --- a peek at the next tier (roomy cards only) --------------------------------
        int bh = roomy ? 26 : 22;
        // The peek draws only on roomy cards below tier 10, and only when at least 36 px remain
        // above the button.
        if (roomy && s.tier < 10 && (r.bottom() - pad - bh) - y >= 36)
        {
            renderNextPeek(ctx, new Rect(x, y, tw, 30), style, s, st);
        }

        // --- the action button ---------------------------------------------------------
        Rect btn = new Rect(x, r.bottom() - pad - bh, tw, bh);
        buttonRects[style] = btn;
        renderAction(ctx, btn, style, s, st, pulse);

        // --- upgrade celebration ---------------------------------------------------------
        long age = now - celebrateAt[style];
        if (celebrateAt[style] > 0 && age < CELEBRATE_MS)
        {
            float k = age / (float) CELEBRATE_MS;
            ArmourGfx.burst(well.cx(), well.cy(), age, CELEBRATE_MS, 26, tw * 0.6f,
                    celebrateKind[style] == 2 ? 0xC9A6FF : tierCol, style * 97 + (int) (celebrateAt[style] & 0xFF));
            Gfx.roundRect(r.x, r.y, r.w, r.h, 5, 0xF2D98E, (int) (220 * (1f - k)));
            shine(r, Math.min(1f, age / 900f), 70);
        }
    }

    /** Showcase well: the three pieces of the shown tier. */
    private void renderShowcase(UiContext ctx, Rect well, int style, ArmourData.Set s,
            ArmourData.State st, boolean roomy, long now)
    {
        Widgets.well(well);
        // A set is locked only when unclaimed and not previewing, so hovering the roadmap shows
        // real tier art even for an unclaimed set.
        int show = preview[style] > 0 ? preview[style] : s.tier; // the showcase follows the roadmap
        boolean previewing = show != s.tier;
        boolean locked = !s.claimed() && !previewing;
        int col = ArmourGfx.tier(show);
        // Clipped just inside the well so that glows and large icons do not spill over the frame.
        Gfx.pushClip(well.x + 1, well.y + 1, well.w - 2, well.h - 2);
        // Stage glow under the pieces.
        ArmourGfx.ellipseGlow(well.cx(), well.bottom() - (roomy ? 14 : 7),
                well.w * 0.46f, roomy ? 16 : 9, col, locked ? 26 : 70);
        // Twinkles from tier 7 up.
        if (!locked && show >= 7)
            ArmourGfx.twinkles(well.x, well.y, well.w, well.h, style * 11 + show, now,
                    show >= 10 ? 6 : 3, col, show >= 10 ? 1f : 0.6f);
        int cy = well.cy() + (roomy ? -7 : 0);
        // Wider spacing and larger icons when roomy.
        int step = roomy ? 58 : Math.min(42, (well.w - 34) / 2);
        int size = roomy ? 46 : 32;
        String[] parts = {"Helm", "Body", "Legs"};
        for (int p = 0; p < 3; p++)
        {
            int id = ArmourData.item(style, show, p);
            // p - 1 places the helm left of centre, the body in the centre and the legs to the
            // right.
            int ix = well.cx() + (p - 1) * step;
            int iy = cy;
            if (!locked)
            {
                // Soft glow behind larger pieces from tier 4.
                if (size > 32 && show >= 4) ArmourGfx.softGlow(ix, iy, size * 0.62f, col, show >= 7 ? 70 : 45);
                // The front and back effect layers wrap the icon and are skipped for locked sets.
                ArmourFx.drawBehind(id, ix - 16, iy - 16);
            }
            Icons.Style istyle = locked ? Icons.Style.LOCKED : Icons.Style.NORMAL;
            // At 32 px the icon draws unscaled.
            if (size == 32) Icons.drawItem(id, ix - 16, iy - 16, istyle, previewing ? 220 : 256);
            else Icons.drawItemFit(id, ix, iy, size, istyle, previewing ? 220 : 256);
            if (!locked) ArmourFx.drawFront(id, ix - 16, iy - 16);
            if (roomy) Text.center(Text.small, parts[p], ix, iy + 25, 0x6E6B5D, -1);
        }
        Gfx.popClip();
        // Chip: what you're looking at - locked / previewing / missing.
        if (previewing)
        {
            Gfx.roundRect(well.x, well.y, well.w, well.h, 3, col, 150);
        }
        else if (locked)
        {
            float lx = well.right() - 10;
            float ly = well.y + 10;
            Gfx.fillCircle(lx, ly, 6.5f, 0x040505, 220);
            Gfx.fillCircle(lx, ly, 5.5f, 0x3E3013, 256);
            lock(lx, ly, 3.2f, 0xF2D98E, 256);
        }
        else if (s.missing())
        {
            float mx = well.right() - 9;
            float my = well.y + 9;
            Gfx.fillCircle(mx, my, 6f, 0x040505, 230);
            Gfx.fillCircle(mx, my, 5f, 0xEC8A2C, 256);
            Text.center(Text.small, "!", (int) mx, Text.centerY(Text.small, (int) my - 6, 12), 0xFFFFFF, -1);
            ctx.tooltip(new Rect(well.right() - 16, well.y + 2, 14, 14),
                    K_MISC | (style + 24), "A piece of this set is missing: claim it again for free (::armour claim).");
        }
    }

    /** What is one upgrade away: the next tier's look and name. */
    private void renderNextPeek(UiContext ctx, Rect a, int style, ArmourData.Set s, ArmourData.State st)
    {
        // Callers draw this only below tier 10, so next - 1 stays a valid index.
        int next = s.tier + 1;
        int col = ArmourGfx.tier(next);
        Gfx.fillRoundRect(a.x, a.y, a.w, a.h, 4, 0x000000, 70);
        Gfx.roundRect(a.x, a.y, a.w, a.h, 4, Gfx.blend(col, 0x000000, 150), 200);
        // Three tiny pieces of the next dress.
        int ix = a.x + 16;
        for (int p = 0; p < 3; p++)
        {
            int id = ArmourData.item(style, next, p);
            Icons.drawItemFit(id, ix + p * 26, a.cy(), 24, Icons.Style.NORMAL, 235);
        }
        // Text starts right after the three icons, which are spaced 26 px apart.
        int tx = ix + 78 - 4;
        Text.draw(Text.small, "Next look", tx, a.y + 3, 0x6E6B5D, -1);
        Text.draw(Text.small, Text.fit(Text.small, "T" + next + " " + st.prefix[next - 1], a.right() - tx - 4),
                tx, a.y + 15, Gfx.mix(col, 0xFFFFFF, 0.35f), 0);
        ctx.tooltip(a, K_MISC | (style + 40), "Tier " + next + ": " + st.prefix[next - 1] + " "
                + s.setName.toLowerCase() + " - " + s.stats[next - 1]);
    }

    /** A padlock glyph: U-shaft + body. */
    private static void lock(float cx, float cy, float r, int color, int alpha)
    {
        // Padlock body 1.7r wide and 1.3r tall, with its top just above cy; the shackle ring sits
        // on that top edge.
        int bw = Math.round(r * 1.7f);
        int bh = Math.round(r * 1.3f);
        int bx = Math.round(cx - bw / 2f);
        int by = Math.round(cy - r * 0.15f);
        Gfx.ring(cx, by - r * 0.05f, r * 0.55f, Math.max(1f, r * 0.26f), color, alpha);
        Gfx.fillRoundRect(bx, by, bw, bh, 1, color, alpha);
    }

    /** Dark-glass bar with gradient fill, shimmer (or the capped stripes) and a sheen line. */
    private static void xpBar(UiContext ctx, Rect r, float p, int colA, int colB,
            boolean capped, float pulse)
    {
        // Clamping keeps the fill inside the bar even if progress is reported outside 0..1.
        p = Math.max(0f, Math.min(1f, p));
        // Corner radius is at most 4 and at most half the bar height.
        int rad = Math.min(4, r.h / 2);
        Gfx.fillRoundRect(r.x, r.y, r.w, r.h, rad, 0x040505, 256);
        Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, rad - 1, 0x090C0B, 256);
        Gfx.innerShadow(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 50);
        // Example: a 202 px bar at p = 0.5 fills 100 px of the 200 px interior.
        int fw = Math.round((r.w - 2) * p);
        if (fw > 0)
        {
            Gfx.gradientRoundRect(r.x + 1, r.y + 1, fw, r.h - 2, rad - 1, colA, colB, 256);
            Gfx.hline(r.x + 2, r.y + 1, Math.max(0, fw - 2), 0xFFFFFF, 60); // glass sheen
            if (capped)
            {
                // Diagonal hazard stripes, crawling.
                Gfx.pushClip(r.x + 1, r.y + 1, fw, r.h - 2);
                // The offset steps through 0..7 every 40 ms; with stripes 8 px apart the pattern
                // crawls 1 px per step and repeats seamlessly.
                int off = (int) (ctx.now / 40 % 8);
                // Starting r.h + 8 left of the bar lets the slanted strokes cover the left edge
                // too.
                for (int sx = r.x - r.h - 8 + off; sx < r.x + fw; sx += 8)
                    Gfx.line(sx, r.bottom(), sx + r.h, r.y, 2f, 0xFFFFFF, (int) (24 + 20 * pulse));
                Gfx.popClip();
            }
            else
            {
                // Travelling shimmer, one pixel per 12 ms.
                int sx = (int) (ctx.now / 12 % (fw + 40)) - 20;
                for (int i = 0; i < 14; i++)
                {
                    int xx = r.x + 1 + sx + i;
                    if (xx < r.x + 1 || xx >= r.x + 1 + fw) continue;
                    // Alpha follows a sine bump over the 14 columns, peaking near 26 in the
                    // middle.
                    int a = (int) (26 * Math.sin(i / 13.0 * Math.PI));
                    Gfx.vline(xx, r.y + 1, r.h - 2, 0xFFFFFF, a);
                }
            }
        }
        Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, rad - 1, Theme.WELL_EDGE, 150);
    }

    /**
     * The tier roadmap: 10 gem nodes on a rail, each in its tier colour and
     * growing under the cursor; the current tier glows and breathes, and an
     * anvil marks where table upgrades begin. Hovering a gem saves its tier
     * for the showcase.
     */
    private void renderRoadmap(UiContext ctx, Rect a, int style, ArmourData.Set s,
            ArmourData.State st, boolean roomy)
    {
        // autoMax is clamped to 1..9 so that px[auto - 1] and px[auto] are always valid indexes.
        int auto = Math.max(1, Math.min(9, st.autoMax));
        // Wider gap at the table break.
        int gap = roomy ? 16 : 14;
        // Ten nodes need nine intervals after 6 px margins and the break gap; example: a.w = 204
        // with gap 16 gives 176 / 9 ≈ 19.6 px.
        float step = (a.w - 12 - gap) / 9f;
        float cy = a.y + (roomy ? 8 : 7);
        float[] px = new float[10];
        for (int i = 0; i < 10; i++)
            px[i] = a.x + 6 + i * step + (i >= auto ? gap : 0);

        // The table's rail: a quiet dark channel from the anvil to T10.
        float hl = px[auto] - 6;
        float hr = px[9] + 6;
        Gfx.fillRoundRect(Math.round(hl), Math.round(cy - 6), Math.round(hr - hl), 12, 6, 0x3D2370, 150);
        Gfx.roundRect(Math.round(hl), Math.round(cy - 6), Math.round(hr - hl), 12, 6, 0x9A5CFF, 110);
        // Anvil x is halfway between just past the last auto node and the rail's left end.
        float ax = (px[auto - 1] + 4 + hl) / 2; // between the last auto tier and the table rail
        ArmourGfx.anvil(ax + 0.6f, cy + 0.6f, roomy ? 6.5f : 5.6f, 0x0B0B10, 200);
        ArmourGfx.anvil(ax, cy, roomy ? 6.5f : 5.6f, s.tier < auto ? Gfx.mix(0xC9A6FF, 0x6E6B5D, 0.5f) : 0xC9A6FF, 256);
        Rect anvilHit = new Rect(Math.round(ax - 6), a.y, 12, a.h);
        ctx.tooltip(anvilHit, style << 8 | K_PIP | 0x63L,
                "From T" + (auto + 1) + " each tier is bought at the Goop enchantment table.");

        // Segments between the gems: earned ground lit in the source tier's colour.
        for (int i = 0; i < 9; i++)
        {
            // Segment i joins tiers i + 1 and i + 2 and lights once the set's tier is above i + 1.
            boolean lit = s.claimed() && s.tier > i + 1;
            float segL = px[i] + 3;
            float segR = px[i + 1] - 3;
            // Broken across the anvil.
            if (i == auto - 1) segR = ax - 6;
            if (i == auto - 1)
                Gfx.line(ax + 6, cy, px[i + 1] - 3, cy, 1.2f, lit ? ArmourGfx.tier(i + 2) : 0x2E3631, lit ? 220 : 256);
            Gfx.line(segL, cy, segR, cy, 1.2f, lit ? ArmourGfx.tier(i + 1) : 0x2E3631, lit ? 220 : 256);
        }
        int hovered = 0;
        for (int i = 0; i < 10; i++)
        {
            int t = i + 1;
            boolean unlocked = s.claimed() && t <= s.tier;
            boolean current = t == s.tier;
            int col = ArmourGfx.tier(t);
            // Each gem's hit area is one step wide, never narrower than 6 px.
            Rect hit = new Rect(Math.round(px[i] - step / 2), a.y, Math.max(6, Math.round(step)), a.h);
            boolean hot = ctx.hover(hit);
            float hv = ctx.anim(t | (style << 8 | K_PIP), hot); // 0..1 hover spring
            if (hot) hovered = t;
            // The current tier is drawn bigger, and hover adds up to 1.2 px through the spring.
            float rad = (current ? (roomy ? 5.6f : 4.8f) : (roomy ? 4.0f : 3.3f)) + 1.2f * hv;
            if (current && s.claimed())
            {
                float pl = ctx.pulse();
                ArmourGfx.softGlow(px[i], cy, rad + 7, col, (int) (90 + 70 * pl));
                Gfx.ring(px[i], cy, rad + 2.6f, 1.1f, Gfx.mix(col, 0xFFFFFF, 0.4f), (int) (150 + 100 * pl));
            }
            if (unlocked) Icons.gem(px[i], cy, rad, col, 256);
            else Icons.gem(px[i], cy, rad, Gfx.mix(0x343C37, col, 0.25f * (current ? 1f : 0f) + hv * 0.5f), 256);
            if (roomy)
                Text.center(Text.small, Integer.toString(t), Math.round(px[i]), Math.round(cy) + 7,
                        unlocked ? Gfx.mix(col, 0xFFFFFF, 0.3f) : 0x6E6B5D, -1);
            // Tooltip: level range and how the tier is reached.
            String lv = "lv " + st.minLevel[i] + (st.maxLvl[i] > st.minLevel[i] ? "-" + st.maxLvl[i] : "");
            String how = t == 1 ? "free set" : st.tableTier(t) ? "table upgrade" : "evolves itself";
            ctx.tooltip(hit, t | (style << 8 | K_PIP),
                    "T" + t + " " + st.prefix[i] + " (" + lv + "): " + s.stats[i] + " - " + how);
        }
        // Written after every gem has been checked, so a frame with no gem under the cursor clears
        // the preview to 0.
        preview[style] = hovered;
    }

    /** The upgrade bill: affordability in green/red, the verdict on the right. */
    private void renderCost(Rect card, int x, int y, int w, int style, ArmourData.Set s,
            ArmourData.State st, boolean roomy)
    {
        // Four cases, in order: unclaimed, fully tiered, next tier auto-evolves, next tier is
        // bought at the table.
        if (!s.claimed())
        {
            Text.center(Text.small, Text.fit(Text.small,
                    roomy ? "Free helm, body and legs - once per account" : "Free - once per account", w),
                    card.cx(), y, 0x6E6B5D, -1);
            return;
        }
        if (s.tier >= 10)
        {
            Text.center(Text.small, Text.fit(Text.small, "Every tier unlocked", w),
                    card.cx(), y, Gfx.mix(0xC8A24A, 0x6E6B5D, 0.3f), -1);
            return;
        }
        int next = s.tier + 1;
        if (!st.tableTier(next))
        {
            Text.center(Text.small, Text.fit(Text.small,
                    "Next: T" + next + " " + st.prefix[next - 1] + " at level " + st.minLevel[next - 1], w),
                    card.cx(), y, 0x6E6B5D, -1);
            return;
        }
        int tok = st.costTokens[next - 1];
        long coins = st.costCoins[next - 1];
        // Each currency is coloured on its own, while the overall verdict comes from the set's
        // affords() and not from these two checks.
        boolean ownTok = st.tokens >= tok;
        boolean ownCoins = st.coins >= coins;
        int okCol = Theme.EMERALD_LIGHT;
        int badCol = 0xFF8A7A;
        if (roomy)
        {
            Text.draw(Text.small, "Next: T" + next + " " + st.prefix[next - 1], x, y, 0xA39D88, -1);
            Text.right(Text.small, "table upgrade", x + w, y, 0xC9A6FF, -1);
            y += 14;
            String tokenText = ArmourGfx.number(tok) + " tokens";
            String coinText = ArmourGfx.coins(coins) + " coins";
            Text.draw(Text.small, tokenText, x, y, ownTok ? okCol : badCol, 0);
            Text.draw(Text.small, "+", x + Text.width(Text.small, tokenText) + 5, y, 0x6E6B5D, -1);
            Text.draw(Text.small, coinText, x + Text.width(Text.small, tokenText) + 15, y, ownCoins ? okCol : badCol, 0);
            Text.right(Text.small, s.affords() ? "affordable" : "not enough", x + w, y,
                    s.affords() ? okCol : 0x6E6B5D, -1);
            return;
        }
        // Cozy single line: "T8: 500 tok + 12M gp".
        String lead = "T" + next + ":";
        String tokenText = ArmourGfx.number(tok) + " tok";
        String coinText = ArmourGfx.coins(coins) + " gp";
        int lw = Text.width(Text.small, lead);
        int total = lw + 5 + Text.width(Text.small, tokenText) + 12 + Text.width(Text.small, coinText);
        int sx = card.cx() - total / 2;
        Text.draw(Text.small, lead, sx, y, 0xC9A6FF, -1);
        sx += lw + 5;
        Text.draw(Text.small, tokenText, sx, y, ownTok ? okCol : badCol, 0);
        sx += Text.width(Text.small, tokenText) + 3;
        Text.draw(Text.small, "+", sx, y, 0x6E6B5D, -1);
        sx += 9;
        Text.draw(Text.small, coinText, sx, y, ownCoins ? okCol : badCol, 0);
    }

    private void renderAction(UiContext ctx, Rect btn, int style, ArmourData.Set s,
            ArmourData.State st, float pulse)
    {
        // One key per card serves both the button and its tooltip.
        long key = K_BTN | style;
        if (!s.claimed())
        {
            Gfx.glow(btn.x, btn.y, btn.w, btn.h, 4, 0xC8A24A, (int) (40 + 50 * pulse), 3);
            // The claim goes through the click throttle, so a click within 600 ms of the previous
            // send does nothing.
            if (Widgets.button(ctx, btn, key, "Claim free set", Widgets.ButtonStyle.PRIMARY, true))
                send("claim", style);
            ctx.tooltip(btn, key, "Your free tier 1 " + s.setName.toLowerCase() + " (helm, body, legs) - once per account.");
            return;
        }
        if (s.max())
        {
            // Maxed sets show a gold ASCENDED plate in place of a button.
            Gfx.glow(btn.x, btn.y, btn.w, btn.h, 4, 0xF2D98E, (int) (50 + 50 * pulse), 4);
            Gfx.fillRoundRect(btn.x, btn.y, btn.w, btn.h, 4, 0x040505, 256);
            Gfx.gradientRoundRect(btn.x + 1, btn.y + 1, btn.w - 2, btn.h - 2, 3, 0x3A2F12, 0x1A1508, 256);
            Gfx.roundRect(btn.x + 1, btn.y + 1, btn.w - 2, btn.h - 2, 3, Gfx.mix(0xC8A24A, 0xF2D98E, pulse), 256);
            String t = "ASCENDED";
            int tw = Text.width(Text.bold, t);
            Icons.star(btn.cx() - tw / 2f - 10, btn.cy(), 4.2f, true, 0xF2D98E, 256);
            Icons.star(btn.cx() + tw / 2f + 10, btn.cy(), 4.2f, true, 0xF2D98E, 256);
            Text.center(Text.bold, t, btn.cx(), Text.centerY(Text.bold, btn.y, btn.h), 0xF2D98E, 0);
            ctx.tooltip(btn, key, "Tier 10 at level " + st.maxLevel + ": this set is complete.");
            return;
        }
        // The table branch covers tiers from autoMax up to 9; its label checks run in order: still
        // levelling, away from the table, short of funds, ready.
        boolean tableTier = s.tier >= st.autoMax && s.tier < 10;
        if (tableTier)
        {
            String label;
            String tip;
            int next = s.tier + 1;
            if (!s.capped())
            {
                label = "Reach level " + st.maxLvl[s.tier - 1];
                tip = "The table can upgrade this set once it is level " + st.maxLvl[s.tier - 1] + ".";
            }
            else if (!st.atTable())
            {
                // Longer labels are used only when the button is at least 170 px wide.
                label = btn.w >= 170 ? "Upgrade at the table" : "Visit the table";
                tip = "Stand at a Goop enchantment table (Edgeville or home) - or use a piece on it.";
            }
            else if (!s.affords())
            {
                label = btn.w >= 170 ? "Need more tokens / coins" : "Short on funds";
                tip = "Needs " + ArmourGfx.number(st.costTokens[next - 1]) + " Lansanor tokens and "
                        + ArmourGfx.number(st.costCoins[next - 1]) + " coins in your inventory.";
            }
            else
            {
                label = "Upgrade to T" + next;
                tip = "Evolve into " + st.prefix[next - 1] + " " + s.setName.toLowerCase()
                        + " (tier " + next + ").";
            }
            // Whether the button is enabled comes from the set's ready() flag, not from the label
            // case chosen above.
            boolean enabled = s.ready();
            if (enabled) Gfx.glow(btn.x, btn.y, btn.w, btn.h, 4, 0xC9A6FF, (int) (60 + 80 * pulse), 4);
            if (Widgets.button(ctx, btn, key, Text.fit(Text.bold, label, btn.w - 10),
                    Widgets.ButtonStyle.PRIMARY, enabled))
            {
                String from = st.prefix[s.tier - 1] + " " + s.setName.toLowerCase();
                String to = st.prefix[next - 1] + " " + s.setName.toLowerCase();
                // Clicking only opens the dialog, with the style as its payload; the upgrade
                // command is sent from render once the dialog reports CONFIRMED.
                confirm.show("Upgrade armour", "Evolve your " + from + " into " + to + " (tier " + next
                                + ") for " + ArmourGfx.number(st.costTokens[next - 1]) + " Lansanor tokens and "
                                + ArmourGfx.number(st.costCoins[next - 1]) + " coins from your inventory?",
                        "Upgrade", false, style, ctx.now);
            }
            // Mention a missing piece while hovering a disabled button.
            if (s.missing() && ctx.hover(btn) && !enabled)
                tip += " (A piece is missing: ::armour claim gives it back.)";
            ctx.tooltip(btn, key, tip);
            return;
        }
        // Below the table tiers the button either reclaims a missing piece or stays disabled as a
        // label.
        if (s.missing())
        {
            if (Widgets.button(ctx, btn, key, "Reclaim missing piece", Widgets.ButtonStyle.SECONDARY, true))
                send("claim", style);
            ctx.tooltip(btn, key, "A lost piece comes back free, at your tier.");
            return;
        }
        Widgets.button(ctx, btn, key, "Evolves by itself", Widgets.ButtonStyle.SECONDARY, false);
        ctx.tooltip(btn, key, "Tiers 1-" + st.autoMax + " evolve on their own: keep fighting in it.");
    }

    /** Diagonal white sweep over the card. */
    private static void shine(Rect r, float phase, int alphaPeak)
    {
        // Phases outside (0, 1) draw nothing, so the sweep ends cleanly once it has crossed the
        // card.
        if (phase <= 0 || phase >= 1) return;
        float band = 14;
        // span lets the band travel from fully off the left side to fully off the right; each row
        // shifts by half a pixel to give the slant.
        float span = r.w + r.h * 0.5f + band * 2;
        float sx = -band - r.h * 0.5f + span * phase;
        Gfx.pushClip(r.x + 1, r.y + 1, r.w - 2, r.h - 2);
        for (int y = r.y; y < r.bottom(); y++)
        {
            float off = (r.bottom() - y) * 0.5f;
            int c = Math.round(r.x + off + sx);
            for (int dx = (int) -band; dx <= band; dx++)
            {
                // Quadratic falloff from alphaPeak at the band centre to 0 at its edges.
                float f = 1f - Math.abs(dx) / band;
                Gfx.pixel(c + dx, y, 0xFFFFFF, (int) (alphaPeak * f * f));
            }
        }
        Gfx.popClip();
    }

    private void renderFooter(UiContext ctx, Rect f, ArmourData.State st, boolean roomy)
    {
        Widgets.separator(f.x + 20, f.y, f.w - 40);
        // Vertical centre line of the footer that the wallet, toggle and hint align to.
        int cy = f.y + f.h / 2 + 1;

        // Wallet: tokens and coins with their icons - the upgrade bill's payer.
        int x = f.x + 2;
        Icons.drawItemFit(30040, x + 11, cy, 22, Icons.Style.NORMAL, 256);
        x += 24;
        String tok = ArmourGfx.number(st.tokens);
        Text.draw(Text.regular, tok, x, Text.centerY(Text.regular, cy - 9, 18) - 5, 0xECE4CF, 0);
        Text.draw(Text.small, "tokens", x, Text.centerY(Text.small, cy - 9, 18) + 6, 0x6E6B5D, -1);
        // Advances past whichever is wider, the number or its label, plus 10 px.
        x += Math.max(Text.width(Text.regular, tok), Text.width(Text.small, "tokens")) + 10;
        Icons.drawItemFit(1004, x + 11, cy, 24, Icons.Style.NORMAL, 256);
        x += 24;
        String gp = ArmourGfx.coins(st.coins);
        Text.draw(Text.regular, gp, x, Text.centerY(Text.regular, cy - 9, 18) - 5, 0xECE4CF, 0);
        Text.draw(Text.small, "coins", x, Text.centerY(Text.small, cy - 9, 18) + 6, 0x6E6B5D, -1);
        int walletRight = x + Math.max(Text.width(Text.regular, gp), Text.width(Text.small, "coins")) + 8;
        // The wallet tooltip covers both currencies up to walletRight.
        Rect wallet = new Rect(f.x, f.y + 2, walletRight - f.x, f.h - 2);
        ctx.tooltip(wallet, K_MISC + 8, "Lansanor tokens and coins in your inventory - upgrades are paid from there.");

        // HUD tracker switch (optimistic until the server echo).
        boolean shown = trackAsked != -1 && System.currentTimeMillis() - trackAskedAt < 4000
                ? trackAsked == 1 : st.trackerShown();
        int tw = roomy ? 118 : 100;
        Rect toggle = new Rect(f.right() - tw, cy - 11, tw, 22);
        String s = shown ? "Tracker: On" : "Tracker: Off";
        if (Widgets.button(ctx, toggle, K_MISC + 9, s,
                shown ? Widgets.ButtonStyle.SECONDARY : Widgets.ButtonStyle.GHOST, true))
        {
            // The optimistic flip is recorded only if the throttle let the command out.
            if (send("track", shown ? 0 : 1))
            {
                trackAsked = shown ? 0 : 1;
                trackAskedAt = System.currentTimeMillis();
                // Passing the old shown value hides the tracker locally when turning it off and
                // unhides it when turning it on.
                tracker.setLocalHidden(shown); // instant on the planted tracker too
            }
        }
        // A status bead on the switch: green while the HUD is up.
        float pinX = toggle.x + 11;
        float pinY = toggle.cy();
        Gfx.fillCircle(pinX, pinY, 3.4f, 0x040505, 256);
        Gfx.fillCircle(pinX, pinY, 2.6f, shown ? Theme.EMERALD : 0x3A423D, 256);
        ctx.tooltip(toggle, K_MISC + 9, shown
                ? "Hide the armour tracker from your game screen."
                : "Show your armour levels on the game screen.");

        // Server hint in the space between the wallet and the switch.
        int hx = walletRight + 10;
        // The hint uses the space between the wallet and the toggle, and only when that is more
        // than 60 px.
        int hw = toggle.x - 10 - hx;
        if (hw > 60 && st.hint != null)
        {
            List<String> lines = Text.wrap(Text.small, st.hint, hw);
            // At most two wrapped lines are shown; if more exist, the second is refit with a
            // trailing " ...".
            int n = Math.min(2, lines.size());
            // Lines are 12 px apart, so starting n * 6 above cy centres the block on the footer.
            int ty = cy - (n * 6) - (roomy ? 1 : 1);
            for (int i = 0; i < n; i++)
            {
                String line = lines.get(i);
                if (i == n - 1 && lines.size() > n) line = Text.fit(Text.small, line + " ...", hw);
                Text.draw(Text.small, line, hx, ty + i * 12, 0xA39D88, -1);
            }
        }
    }
}
