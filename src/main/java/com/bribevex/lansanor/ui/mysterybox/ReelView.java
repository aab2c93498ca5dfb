package com.bribevex.lansanor.ui.mysterybox;

import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiContext;
import com.bribevex.lansanor.ui.Widgets;

/**
 * The reel itself: the scrolling strip, its centre marker, and the stage that shows the
 * landed reward once the spin settles. Purely visual - it never decides the outcome, it
 * only reveals {@code spin.rewardId}, which the server chose before this ever ran.
 */
final class ReelView {
    /** A one-shot outcome from the stage, acted on by the shell. */
    enum Action { NONE, SKIP, AGAIN, BACK }

    private static final long K = 0x300_0000_0000L;
    /** Base id for the stage buttons. */
    private static final long K_BTN = 0x306_0000_0000L;
    /** Base id for the strip tile tooltips. */
    private static final long K_TILE = 0x303_0000_0000L;

    /** The spin currently on screen. */
    MysteryBoxData.Spin spin;
    /**
     * 0 = not yet confirmed by the server; 1 = added to inventory, 2 = sent to bank,
     * 3 = dropped under the player, 4 = no space to receive it, 5 = delivered.
     */
    int status;
    /**
     * Reset by begin and clear. It is read only while status is 0, to choose the pending status
     * line.
     */
    boolean completeSent;

    /**
     * A value of -1 means the clock has not started. The first update after begin stamps it.
     */
    private long start = -1;
    /** Set the moment the spin first lands on screen; {@code -1} while it is still running. */
    long landedAt = -1;
    private boolean skip;

    /**
     * Every per-spin field is reset here, including skip, so nothing carries over from the
     * previous spin.
     */
    void begin(MysteryBoxData.Spin s) {
        spin = s;
        start = -1;
        // A resumed spin, or one without a strip, has nothing worth scrolling - snap straight to rest.
        skip = s.resumed || !s.hasStrip();
        landedAt = -1;
        completeSent = false;
        status = 0;
    }

    /**
     * Afterwards landed() and spinning() are both false, and update and render do nothing until
     * begin.
     */
    void clear() {
        spin = null;
        start = -1;
        landedAt = -1;
        completeSent = false;
        status = 0;
    }

    void skip() {
        skip = true;
    }

    boolean landed()   { return landedAt >= 0; }
    /**
     * This is also true before the first update, while start is still -1.
     */
    boolean spinning() { return spin != null && landedAt < 0; }
    /**
     * This is 0 until the first update stamps start, so a render before any update draws the strip
     * at time zero.
     */
    long elapsed(long now) { return start >= 0 ? now - start : 0; }

    /**
     * Advance the animation one frame. Returns whether the spin has just landed, so the
     * shell can claim it the frame it settles.
     */
    boolean update(long now) {
        if (spin == null) {
            return false;
        }
        if (start < 0) {
            start = now;
        }
        if (skip) {
            // Pull the clock back rather than storing a position, so the rest of the
            // animation still detects landing on its own schedule.
            start = Math.min(start, now - ReelMath.skipTo());
        }
        // Landing is purely time-based: it happens 4600 after the clock starts, whatever the strip
        // shows. landedAt is written only once per spin, so this returns true on exactly one
        // frame.
        if (landedAt < 0 && now - start >= ReelMath.SPIN_MS) {
            landedAt = now;
            return true;
        }
        return false;
    }

    /**
     * One frame of the stage: the reel, then the landed reward (or the skip control while
     * it is still running). Returns whatever the player did, if anything.
     */
    Action render(UiContext ctx, Rect area, MysteryBoxData.Box box, int boxesLeft, boolean busy) {
        if (spin == null) {
            return Action.NONE;
        }
        // Short or narrow hosts get a compact, lower reel so the reveal card never collides
        // with it.
        boolean compact = area.h < 280 || area.w < 520;
        int rh = compact ? 92 : 124;
        Rect reel = new Rect(area.x, area.y + 4, area.w, rh);
        Rect stage = new Rect(area.x, reel.bottom() + (compact ? 10 : 14), area.w,
                area.bottom() - reel.bottom() - (compact ? 10 : 14));

        // Draw the stage first, then the reel and its landing effects over it.
        Action a = renderStage(ctx, stage, box, boxesLeft, busy, compact);
        renderReel(ctx, reel, box, compact);
        renderLandingFx(ctx, reel, compact);
        return a;
    }

    private void renderReel(UiContext ctx, Rect well, MysteryBoxData.Box box, boolean compact) {
        long now = ctx.now;
        int tileW = compact ? 64 : 86;
        int gap = compact ? 8 : 10;
        int stride = tileW + gap;
        // This gives a tile height of 124 - 22 = 102 at full size, or 92 - 18 = 74 when compact.
        // The stride is 86 + 10 = 96, or 64 + 8 = 72.
        int tileH = well.h - (compact ? 18 : 22);

        Gfx.fillRoundRect(well.x, well.y, well.w, well.h, 5, 0x040505, 256);
        Gfx.gradientRoundRect(well.x + 1, well.y + 1, well.w - 2, well.h - 2, 4,
                0x060908, 0x0E1412, 256);
        Gfx.innerShadow(well.x + 1, well.y + 1, well.w - 2, well.h - 2, 70);
        // A hairline above and below the window frames it.
        Gfx.hlineFade(well.x + 8, well.y + 5, well.w - 16, 0x3E3013, 200);
        Gfx.hlineFade(well.x + 8, well.bottom() - 6, well.w - 16, 0x3E3013, 200);

        // The strip never paints outside the window - a tile sliding past either edge is
        // clipped hard, which is what makes it read as seen through a machine.
        Rect inner = well.inset(2);
        // Paired with the popClip below; nothing between them may return early, or the clip stays
        // pushed for the rest of the frame.
        Gfx.pushClip(inner.x, inner.y, inner.w, inner.h);

        double markerX = well.x + well.w / 2.0;
        final boolean hasStrip = spin.hasStrip();
        double pos = hasStrip ? ReelMath.position(spin.stopIndex, elapsed(now)) : 0.5;
        double pxPerSec = hasStrip ? ReelMath.speed(spin.stopIndex, elapsed(now)) * stride : 0;
        // The speed is scaled by stride into pixels. For example, a speed of 10 with stride 96
        // gives 960 and a blur of 10.56. From about 1818 upward the blur is capped at 20.
        float blur = (float) Math.min(20.0, pxPerSec * 0.011);

        // Eases from 0 to 1 over the first moments after landing; drives the dimming of the
        // other tiles and the winner's highlight.
        float landT = landed() ? Fx.smooth((now - landedAt) / 320f) : 0f;

        int ty = well.y + (well.h - tileH) / 2;
        if (hasStrip) {
            // This is the tiles that fit on each side of the marker, plus 2 spare. For example, a
            // width of 600 with stride 96 gives 600/96/2 + 2 = 5, so up to 11 tiles around
            // floor(pos). The range is then clamped to the strip's bounds.
            int half = well.w / stride / 2 + 2;
            int first = Math.max(0, (int) Math.floor(pos) - half);
            int last = Math.min(spin.stripItems.length - 1, (int) Math.floor(pos) + half);
            for (int i = first; i <= last; i++) {
                int cx = (int) Math.round(ReelMath.tileCenterX(i, pos, markerX, stride));
                Rect t = new Rect(cx - tileW / 2, ty, tileW, tileH);
                if (t.right() < inner.x || t.x > inner.right()) {
                    continue;
                }
                // Only stopIndex counts as the winner, so ReelMath must bring stopIndex under the
                // marker by the time landing fires.
                boolean win = landed() && i == spin.stopIndex;
                drawTile(ctx, t, spin.stripItems[i], spin.stripRarity[i], blur, win, landT, compact);
                if (landed() && !win) {
                    // The rest of the reel dims once the prize takes the light - they're
                    // still there, just not what you won.
                    Gfx.fillRoundRect(t.x, t.y, t.w, t.h, 4, 0x000000, (int) (125 * landT));
                }
                // Both checks are needed: a tile half past the window edge can still be hovered on
                // its clipped part, and that part must not raise a tooltip.
                if (landed() && ctx.hover(t) && inner.contains(ctx.mouseX, ctx.mouseY)) {
                    // Only at rest: the strip runs underneath, so a live tooltip would
                    // blink in and out between two half-seen items mid-roll.
                    ctx.tooltip(t, K_TILE | i,
                            BoxUi.itemName(box, spin.stripItems[i]) + " - " + Fx.label(spin.stripRarity[i]));
                }
            }
        } else {
            // No strip: one card, sat on the marker, doing only the landing reveal.
            Rect t = new Rect((int) markerX - tileW / 2, ty, tileW, tileH);
            // With no strip, the single card has no blur. It becomes the winner the moment the
            // spin lands.
            drawTile(ctx, t, spin.rewardId, spin.rarity, 0, landed(), landT, compact);
        }

        // Soft vignette so the tiles melt into the ends of the window rather than cut off.
        int fade = Math.min(70, inner.w / 6);
        for (int i = 0; i < fade; i++) {
            float f = 1f - (float) i / fade;
            // The alpha is 250 at the very edge and falls as f^1.7 toward 0 at the inner end of
            // the fade.
            int a = (int) (250 * Math.pow(f, 1.7));
            Gfx.vline(inner.x + i, inner.y, inner.h, 0x070A09, a);
            Gfx.vline(inner.right() - 1 - i, inner.y, inner.h, 0x070A09, a);
        }

        // Spinning content gets a top and bottom blur band on the strip.
        if (blur > 4f) {
            Gfx.hline(inner.x, ty - 3, inner.w, 0xC8A24A, (int) (blur * 2));
            Gfx.hline(inner.x, ty + tileH + 2, inner.w, 0xC8A24A, (int) (blur * 2));
        }
        Gfx.popClip();

        // Drawn after popClip on purpose: the tick triangles reach a pixel past the well edge, and
        // the clip would cut them.
        drawMarker(ctx, well, (int) Math.round(markerX), landT);

        // The bezel, drawn last so it sits clean over the window's edge.
        Gfx.roundRect(well.x, well.y, well.w, well.h, 5, 0x7D6127, 230);
        Gfx.roundRect(well.x + 1, well.y + 1, well.w - 2, well.h - 2, 4, 0x040505, 200);
    }

    private void drawTile(UiContext ctx, Rect t, int itemId, int rarity, float blur,
                          boolean win, float landT, boolean compact) {
        int col = Fx.colour(rarity);
        boolean special = Fx.special(rarity);
        long now = ctx.now;

        // The winning tile throws light onto its neighbours so it is unmistakable.
        if (win) {
            float pulse = 0.65f + 0.35f * ctx.pulse();
            Gfx.glow(t.x, t.y, t.w, t.h, 5, col, (int) ((special ? 210 : 150) * pulse * landT),
                    special ? 7 : 5);
        }

        Gfx.fillRoundRect(t.x, t.y, t.w, t.h, 5, 0x070908, 256);
        Gfx.gradientRoundRect(t.x + 1, t.y + 1, t.w - 2, t.h - 2, 4,
                Gfx.mix(Theme.CARD_TOP, col, special ? 0.16f : 0.07f),
                Gfx.mix(0x0B100E, col, 0.05f), 256);
        Fx.softGlow(t.cx(), t.cy() - 4, t.w * 0.5f, col, special ? 75 : 30);
        Gfx.hline(t.x + 4, t.y + 1, t.w - 8, 0xFFFFFF, 22);

        // The tier undersells itself at rest - one thin, steady rule to read at a glance.
        // The loud treatment (ray burst) is saved for the reward card.
        Gfx.fillRect(t.x + 3, t.bottom() - 5, t.w - 6, 3, col, rarity == 0 ? 110 : 230);
        Gfx.hline(t.x + 3, t.bottom() - 6, t.w - 6, 0x000000, 120);

        int iconSize = compact ? 36 : 48;
        int icx = t.cx();
        int icy = t.cy() - 3;
        // The ghosts sit to the right of the icon at blur and 0.55 × blur px. At the cap of 20
        // that puts them 20 and 11 px over.
        if (blur > 2.5f) {
            // Motion blur is a stack of trailing, translucent ghosts.
            Icons.drawItemFit(itemId, Math.round(icx + blur), icy, iconSize, Icons.Style.NORMAL, 50);
            Icons.drawItemFit(itemId, Math.round(icx + blur * 0.55f), icy, iconSize, Icons.Style.NORMAL, 90);
            Icons.drawItemFit(itemId, icx, icy, iconSize, Icons.Style.NORMAL, 200);
        } else {
            Icons.drawItemFit(itemId, icx, icy, iconSize, Icons.Style.NORMAL, 256);
        }

        // The tier shows up as a border: a marked one for the prized tiers, a quiet one for
        // the lowest.
        Gfx.roundRect(t.x, t.y, t.w, t.h, 5, col, win ? 256 : (rarity == 0 ? 80 : 175));
        if (win) {
            Gfx.roundRect(t.x + 1, t.y + 1, t.w - 2, t.h - 2, 4, Gfx.mix(col, 0xFFFFFF, 0.4f), (int) (200 * landT));
            // One camera flash at the instant it locks - the "it stopped HERE" moment.
            long since = now - landedAt;
            // The flash fades linearly to nothing over 420 after landing. Math.max keeps its alpha
            // from going negative afterwards.
            float flash = Math.max(0f, 1f - since / 420f);
            Gfx.fillRoundRect(t.x, t.y, t.w, t.h, 5, 0xFFFFFF, (int) (flash * 80));
            if (special) {
                // The sweep repeats every 2600, giving a position of 0 to about 2.9. The +300
                // means the first frame already starts a third of the way in (300/900).
                long cyc = (300 + since) % 2600;
                Fx.shine(t.inset(1), cyc / 900f, 120);
            }
        }
    }

    private void drawMarker(UiContext ctx, Rect well, int x, float landT) {
        // Once a special reward lands the marker blends into the winner's colour.
        int col = landed() && Fx.special(spin.rarity)
                ? Gfx.mix(0xF2D98E, Fx.light(spin.rarity), landT)
                : 0xF2D98E;
        int top = well.y + 3;
        int h = well.h - 6;
        // A soft beam either side of the needle rather than a 1px rule.
        for (int d = 1; d <= 7; d++) {
            // The beam fades with distance: d = 1 gives alpha 42, and d = 7 gives 0.
            float f = 1f - d / 8f;
            int a = (int) (55 * f * f);
            Gfx.vline(x - 1 - d, top, h, col, a);
            Gfx.vline(x + d, top, h, col, a);
        }
        Gfx.fillRect(x - 1, top, 2, h, col, 235);
        Gfx.vline(x - 1, top, h, 0xFFFFFF, 60);
        // Triangular ticks at top and bottom - a dark pass for weight, a bright pass for
        // the ink - like a needle pointing into the window.
        float cx = x;
        Gfx.fillPolygon(new float[]{cx - 8, cx + 8, cx}, new float[]{well.y - 1, well.y - 1, well.y + 9}, 0x040505, 256);
        Gfx.fillPolygon(new float[]{cx - 6.5f, cx + 6.5f, cx}, new float[]{well.y, well.y, well.y + 7.5f}, 0xC8A24A, 256);
        Gfx.fillPolygon(new float[]{cx - 3.5f, cx + 1, cx}, new float[]{well.y + 0.5f, well.y + 0.5f, well.y + 4}, 0xF2D98E, 200);
        float b = well.bottom();
        Gfx.fillPolygon(new float[]{cx - 8, cx + 8, cx}, new float[]{b + 1, b + 1, b - 9}, 0x040505, 256);
        Gfx.fillPolygon(new float[]{cx - 6.5f, cx + 6.5f, cx}, new float[]{b, b, b - 7.5f}, 0xC8A24A, 256);
    }

    /**
     * The marker lands on the reward, and that is where the payoff happens. Special tiers
     * get sparkles around the marker; huge ones also throw a shockwave and a burst across
     * the reel. Ordinary tiers get nothing here.
     */
    private void renderLandingFx(UiContext ctx, Rect reel, boolean compact) {
        if (!landed() || !Fx.special(spin.rarity)) {
            return;
        }
        long since = ctx.now - landedAt;
        float cx = reel.x + reel.w / 2f;
        float cy = reel.y + reel.h / 2f;
        int col = Fx.colour(spin.rarity);

        // The win blooms from the marker, the spot the eye already follows.
        int tileW = compact ? 64 : 86;
        Rect around = new Rect((int) cx - tileW / 2 - 14, reel.y - 4, tileW + 28, reel.h + 8);
        Fx.ambientSparkles(around, spin.rarity + 7, ctx.now, Fx.huge(spin.rarity) ? 9 : 5,
                Fx.light(spin.rarity), Fx.smooth(since / 500f));

        if (Fx.huge(spin.rarity)) {
            Fx.shockwave(cx, cy, since, 700, compact ? 70 : 90, col);
            // The burst starts 60 after the shockwave. Rarity 4 gets 44 particles, and other huge
            // tiers get 30.
            Fx.burst(cx, cy, since - 60, 1100, spin.rarity == 4 ? 44 : 30,
                    compact ? 110 : 150, Fx.light(spin.rarity), 91);
        }
    }

    private Action renderStage(UiContext ctx, Rect card, MysteryBoxData.Box box,
                               int boxesLeft, boolean busy, boolean compact) {
        boolean shown = landed();
        long since = shown ? ctx.now - landedAt : 0;
        float in = shown ? Fx.smooth(since / 320f) : 0f;
        int rarity = spin.rarity;
        int col = shown ? Fx.colour(rarity) : 0xC8A24A;
        boolean special = shown && Fx.special(rarity);
        boolean huge = shown && Fx.huge(rarity);

        if (huge) {
            Gfx.glow(card.x, card.y, card.w, card.h, 5, col, (int) ((50 + 40 * ctx.pulse()) * in), 5);
        }
        BoxUi.card(card, col, shown ? (int) (120 + in * 110) : 140);

        // The reveal mirrors the reel above it: a medallion on dark felt, and rarity shown
        // as quiet marks below.
        int r = compact ? 27 : 40;
        float mcx = card.cx();
        float mcy = card.y + (compact ? 8 : 16) + r + 3;
        // The starburst must never throw a ray outside the box - an overflowing spike reads
        // as a hole torn in the panel. Clip it to the card.
        Gfx.pushClip(card.x + 1, card.y + 1, card.w - 2, card.h - 2);
        if (shown) {
            Fx.softGlow(mcx, mcy, card.w * 0.42f, col, (int) ((special ? 46 : 20) * in));
            if (special) {
                Fx.rays(mcx, mcy, r + 4, huge ? (compact ? 80 : 120) + r : (compact ? 56 : 80) + r,
                        huge ? 16 : 12, ctx.now / 2800.0, col, (int) ((huge ? 150 : 95) * in));
            }
        } else {
            Fx.softGlow(mcx, mcy, r * 2.4f, 0xC8A24A, (int) (26 + ctx.pulse() * 16));
        }
        Fx.softGlow(mcx, mcy, r * 1.7f, col, shown ? (int) ((special ? 120 : 60) * in) : 40);
        Gfx.popClip();
        BoxUi.medallion(mcx, mcy, r, col, special ? 0.35f : 0.12f);

        if (shown) {
            Icons.drawLarge(spin.rewardId, Math.round(mcx), Math.round(mcy),
                    compact ? 46 : 62, Icons.Style.NORMAL, (int) (256 * Math.min(1f, in + 0.25f)));
            if (special) {
                // Sparks circle the medallion - energy around the prize.
                Rect rect = new Rect((int) mcx - r - 12, (int) mcy - r - 12, r * 2 + 24, r * 2 + 24);
                Fx.ambientSparkles(rect, rarity + 23, ctx.now, huge ? 8 : 5, Fx.light(rarity), in);
            }
            if (huge) {
                // This starts 80 after landing, so it trails the reel's shockwave rather than
                // firing with it.
                Fx.shockwave(mcx, mcy, since - 80, 760, compact ? 70 : 110, col);
            }
        } else {
            // The reward stays hidden until the reel lands; a pulsing question mark stands in.
            float b = 0.5f + 0.5f * ctx.pulse();
            Fx.questionMark(mcx + 1, mcy + 1.5f, r * 1.05f, 0x000000, 160);
            Fx.questionMark(mcx, mcy, r * 1.05f, Gfx.mix(0xC8A24A, 0xF2D98E, b), 256);
        }

        // The text has to leave room for the buttons in the side columns.
        int sideW = compact ? 104 : 150;
        // Each side column reserves sideW + 28. A 700-wide card leaves 700 - 356 = 344 for text. A
        // narrow card can make this negative, which the name width below floors at 40.
        int textW = card.w - (sideW + 28) * 2;
        int y = Math.round(mcy + r + (compact ? 7 : 12));
        Action a = Action.NONE;

        if (!shown) {
            // Mid-flight: no reward, no claim. Say what is being waited for, and that the
            // server already decided.
            String s = "Revealing your reward";
            int w = Text.width(Text.bold, s);
            Text.draw(Text.bold, s, card.cx() - (w + 14) / 2, y, 0xF2D98E, 0);
            // Three marks marching rather than a feigned percentage: nothing here can be
            // measured, so this admits it instead of faking it.
            for (int i = 0; i < 3; i++) {
                double p = Math.sin(ctx.now / 230.0 - i * 0.9);
                Gfx.fillCircle(card.cx() - (w + 14) / 2f + w + 4 + i * 5, y + 10,
                        1.4f, 0xF2D98E, (int) (120 + Math.max(0, p) * 130));
            }
            Text.center(Text.small,
                    Text.fit(Text.small, "Already decided by the server - the reel only shows it.", card.w - 20),
                    card.cx(), y + 16, 0xA39D88, 0);

            // Nothing has landed yet; the player can skip straight to the result.
            int bh = compact ? 24 : 26;
            Rect skipBtn = compact ? new Rect(card.right() - sideW - 14, card.cy() - bh / 2 - 6, sideW, bh)
                                   : new Rect(card.cx() - 80, Math.min(card.bottom() - bh - 10, y + 36), 160, bh);
            // The stage buttons each use a fixed offset from K_BTN: 1 is Skip, 2 is Open another,
            // and 3 is Back. The enabled and disabled Open another share id 2, so they count as
            // one widget.
            if (Widgets.button(ctx, skipBtn, K_BTN + 1, "Skip animation", Widgets.ButtonStyle.SECONDARY, true)) {
                a = Action.SKIP;
            }
            Icons.chevron(skipBtn.right() - 17, skipBtn.cy() + 0.5f, 3.2f, 0, 0xC8A24A, 200);
            Icons.chevron(skipBtn.right() - 12, skipBtn.cy() + 0.5f, 3.2f, 0, 0xC8A24A, 200);
            if (compact) {
                Text.center(Text.small, "Space / Esc", skipBtn.cx(), skipBtn.bottom() + 3, 0x6E6B5D, -1);
            } else {
                Text.draw(Text.small, "Space / Esc", skipBtn.right() + 8,
                        Text.centerY(Text.small, skipBtn.y, skipBtn.h), 0x6E6B5D, -1);
            }
            // Mid-spin, only Skip is offered. Back and Open another appear only once the reward
            // has landed.
            return a;
        }

        // This goes from 0 to 256 as the reveal eases in over 320 after landing.
        int alpha = (int) (256 * in);
        // A tier badge rather than a foil slab: the rarity is a quiet, spaced line, and the
        // name carries the colour.
        if (huge && !compact) {
            BoxUi.spaced(Text.bold, Fx.label(rarity).toUpperCase() + "!",
                    card.cx(), y - 1, Fx.light(rarity), 0, alpha, 3);
        } else {
            BoxUi.spaced(Text.small, Fx.label(rarity).toUpperCase(),
                    card.cx(), y, Fx.light(rarity), 0, alpha, 2);
        }
        y += compact ? 12 : 15;

        // No suffix appears for a single item, so the name alone is centred.
        String amount = spin.amount > 1 ? "  x " + MysteryBoxData.commas(spin.amount) : "";
        int aw = Text.width(Text.regular, amount);
        // The name is fitted into whatever the quantity suffix leaves, but never under 40 px.
        String name = Text.fit(Text.bold, spin.rewardName, Math.max(40, textW - aw));
        int nw = Text.width(Text.bold, name);
        int nx = card.cx() - (nw + aw) / 2;
        Text.draw(Text.bold, name, nx, y, special ? Fx.light(rarity) : 0xF2D98E, 0, alpha);
        // The quantity follows the name in the text colour.
        if (aw > 0) {
            Text.draw(Text.regular, amount, nx + nw, y + 1, 0xF2D98E, 0, alpha);
        }
        y += compact ? 13 : 17;

        String st;
        int sc;
        switch (status) {
            case 1: st = "Added to your inventory"; sc = Theme.EMERALD_LIGHT; break;
            case 2: st = "Inventory full - sent to your bank"; sc = 0xF2D98E; break;
            case 3: st = "Inventory and bank full - dropped under you"; sc = 0xEC8A2C; break;
            // Inventory and bank were both full, so the reward has not been received yet.
            case 4: st = "Inventory and bank full - make space to receive it"; sc = 0xE2443A; break;
            case 5: st = "Delivered - check your inventory or bank"; sc = Theme.EMERALD_LIGHT; break;
            default:
                // Landed, but the server has not confirmed yet. Say that plainly rather than
                // implying anything has arrived.
                st = completeSent ? "Claiming your reward..." : "";
                sc = 0xA39D88;
        }
        st = Text.fit(Text.small, st, textW + 40);
        // The tick marks only the statuses where the reward actually reached inventory or bank. A
        // drop under the player gets no tick.
        boolean tick = status == 1 || status == 2 || status == 5;
        // The 13 px for the tick is counted in the width, so the tick and text centre together as
        // one unit.
        int sw = Text.width(Text.small, st) + (tick ? 13 : 0);
        int sx = card.cx() - sw / 2;
        if (tick) {
            // Drawn rather than a glyph, so it never falls back to a missing-character box
            // on a font that lacks it.
            Gfx.line(sx, y + 6, sx + 3, y + 9, 1.5f, sc, alpha);
            Gfx.line(sx + 3, y + 9, sx + 8, y + 3, 1.5f, sc, alpha);
            sx += 13;
        }
        Text.draw(Text.small, st, sx, y + 1, sc, 0, alpha);

        // Buttons live in the side columns, vertically centred on the card (raised a little
        // when compact).
        int bh = compact ? 26 : 30;
        int by = card.cy() - bh / 2 - (compact ? 6 : 0);
        Rect back = new Rect(card.x + 14, by, sideW, bh);
        if (Widgets.button(ctx, back, K_BTN + 3, "Back", Widgets.ButtonStyle.SECONDARY, true)) {
            a = Action.BACK;
        }
        Icons.chevron(back.x + 13, back.cy() + 0.5f, 3.5f, 2, 0xC8A24A, 220);

        Rect again = new Rect(card.right() - sideW - 14, by, sideW, bh);
        if (boxesLeft > 0) {
            if (Widgets.button(ctx, again, K_BTN + 2,
                    busy ? "Opening..." : "Open another", Widgets.ButtonStyle.PRIMARY, !busy)) {
                a = Action.AGAIN;
            }
            Text.center(Text.small, boxesLeft + (boxesLeft == 1 ? " box left" : " boxes left"),
                    again.cx(), again.bottom() + 3, 0x6E6B5D, -1);
        } else {
            // Shown only as a disabled button; its result is ignored.
            Widgets.button(ctx, again, K_BTN + 2, "No boxes left", Widgets.ButtonStyle.PRIMARY, false);
        }

        // If more than one button fires in a frame, the later one wins. Open another is checked
        // after Back.
        return a;
    }

    static int badge(int x, int y, String text, int color) {
        return Widgets.badge(x, y, text, color, null);
    }

}
