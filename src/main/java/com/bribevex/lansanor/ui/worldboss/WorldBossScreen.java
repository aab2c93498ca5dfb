/*
 * Keeps the latest decoded boss snapshot from onMessage and draws it as a HUD panel through the
 * hudRect and renderHud overrides. A WB_STATE message replaces the snapshot and WB_HIDE clears it.
 * live() also drops a snapshot older than fifteen seconds, so hudRect then returns null and
 * renderHud draws nothing. hudRect sizes and places the panel from the snapshot and the collapsed
 * flag, and renderHud draws the shadow, the background and either the one-line bar or the full
 * card. Clicks inside those draw methods flip collapsed, which changes the size at the next
 * hudRect call.
 */
package com.bribevex.lansanor.ui.worldboss;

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

/**
 * The World Boss HUD: a compact slide-in panel that appears over the game world while the boss is alive, fed by a `WB_STATE` stream. Health, phase, fighters and your reward progress, plus the top damage board.
 *
 * <p><b>Collapsed</b> it is a slim one-line meter that expands when clicked; expanded it is the full card, with a chevron to collapse it. It never opens the overlay. When it would cover another HUD panel it moves below it.
 */
public final class WorldBossScreen extends UiScreen {

  static final int ASH = 2757907;
  static final int CRIMSON = 13774890;
  static final int CRIMSON_DARK = 5901579;
  static final int EMBER = 15764012;

  // Last state from the server; it expires locally after STALE_MS so a lost hide cannot leave the panel up.
  private State state;
  /**
   * Starts false, so the card first shows expanded. Only the chevron and a click on the collapsed
   * bar change it, and onReset leaves it as it is.
   */
  private boolean collapsed;
  /** When the panel first appeared, to slide it in once. */
  private long shownAt;

  private static final long STALE_MS = 15_000L;
  /**
   * Base key for hover animations and tooltips; OR-ing in 1 or 2 gives separate keys for the
   * collapsed bar and the chevron.
   */
  private static final long K_HUD = 18704582574080L;

  public WorldBossScreen() { super(17); }

  @Override
  public void onMessage(int type, LansanorUiReader in)
      throws LansanorUiReader.MalformedException {
    // Any other message type is ignored.
    if (type == WorldBossProtocol.WB_STATE) {
      State s = State.read(in);
      // shownAt resets only when no snapshot is held, so the slide-in replays after a hide, reset
      // or expiry but not on each update.
      if (state == null) shownAt = s.at; // first appearance slides in
      state = s;
    } else if (type == WorldBossProtocol.WB_HIDE) {
      state = null;
    }
  }

  @Override
  public void onReset() { state = null; }

  /** No overlay body; the panel is HUD-only. */
  @Override
  public void render(UiContext ctx, Rect panel) {
    // Calls LansanorUi.close() whenever an overlay body is requested, since this screen draws
    // nothing there.
    LansanorUi.close();
  }

  /**
   * Returns null once more than STALE_MS has passed since receipt, e.g. a snapshot stamped at 1000
   * is still live at 16000 and gone at 16001.
   */
  private State live() {
    State s = state;
    if (s != null
        && System.currentTimeMillis() - s.at > STALE_MS) {
      // Clearing the field makes the next WB_STATE count as a new appearance and restart the
      // slide-in.
      state = null;
      return null;
    }
    return s;
  }

  @Override
  public Rect hudRect(Rect v) {
    State s = live();
    if (s == null || v == null) return null;
    // Viewports under 600 px wide get a 206 px panel with at most three board rows; wider ones get
    // 236 px and five rows.
    boolean sm = v.w < 600;
    int w = sm ? 206 : 236;
    int shown = Math.min(s.top.length, sm ? 3 : WorldBossProtocol.WB_MAX_TOP);
    // Expanded height is 92 px fixed plus 13 px per board row, so five rows give 157.
    int ch = collapsed
        ? 24
        : shown * 13 + 92;
    int x = v.right() - w - (sm ? 6 : 8);
    int y0 = v.y + (sm ? 22 : 24);
    // Push the panel below any HUD rect it overlaps.
    Rect[] avoid = LansanorUi.hudAvoid();
    // Makes a single pass in array order: each overlapping rect pushes y0 to 4 px below its
    // bottom, and later rects are tested against the moved position.
    for (Rect b : avoid) {
      if (b == null) continue;
      if (b.x < x + w && b.right() > x && b.y < y0 + ch && b.bottom() > y0)
        y0 = b.bottom() + 4;
    }
    // Slide-in from the top edge (ease-out quad).
    float t = Math.min(1f,
        (System.currentTimeMillis() - shownAt) / 220f);
    // t rises from 0 to 1 over 220 ms. At t = 0.5, ease is 0.75, so the panel sits round(0.25 ×
    // 14) = 4 px above its resting y.
    float ease = 1f - (1f - t) * (1f - t);
    int yPos = y0 - Math.round((1f - ease) * 14f);
    // Keep the panel above the viewport's bottom edge.
    int mh = Math.min(ch,
        Math.max(24, v.bottom() - y0 - 6));
    // Height is cut to the room above the viewport's bottom edge less 6 px, but never below 24 px.
    return new Rect(x, yPos, w, mh);
  }

  @Override
  public void renderHud(UiContext ctx, Rect r) {
    // Returns early when live() has no snapshot, matching hudRect returning null.
    State s = live();
    if (s == null) return;

    // Soft drop shadow fading outwards, then the panel background.
    for (int i = 1; i <= 5; i++) {
      // The five rings fade with the square of f: the innermost gets alpha (int)(90 × 0.694) = 62,
      // the outermost 2.
      float f = 1f - i / 6f;
      Gfx.roundRect(r.x - i, r.y - i + 2, r.w + i * 2, r.h + i * 2, i + 3, 0,
          (int) (90f * f * f));
    }
    Gfx.gradientRoundRect(r.x, r.y, r.w, r.h, 4,
        Gfx.mix(Theme.BG_TOP, ASH, 0.6f), Theme.BG_BOTTOM, 240);
    if (collapsed) {
      drawWbCollapsed(ctx, s, r);
    } else {
      drawWbExpanded(ctx, s, r);
    }
  }

  /**
   * Lays out rows top to bottom by advancing y: header, health bar, phase pips, fighters and
   * reward, then the damage board. Everything is clipped to r, so a height cut by hudRect hides
   * the lower rows.
   */
  private void drawWbExpanded(UiContext ctx, State s, Rect r) {
    Widgets.border(r);
    Gfx.pushClip(r.x, r.y, r.w, r.h);
    int pad = 10;
    int x = r.x + pad;
    int w = r.w - pad * 2;
    int y = r.y + 8;
    int chevSize = 14;
    Rect chev = new Rect(r.right() - pad - chevSize, y, chevSize, chevSize);
    String wild = "Wild " + s.wild;
    // The name is fitted into the space between x and the danger badge, which sits 4 px left of
    // the chevron.
    int dw = Widgets.badgeWidth(wild, true);
    Text.draw(Text.bold,
        Text.fit(Text.bold, s.name, (chev.x - 6 - dw) - x), x,
        Text.centerY(Text.bold, y, chevSize), EMBER, 0);
    Widgets.dangerBadge(chev.x - 4 - dw, y, s.wild);
    // The click sets collapsed now; the shorter height appears at the next hudRect call.
    if (chevron(ctx, chev, K_HUD | 2)) collapsed = true;
    ctx.tooltip(chev, (K_HUD | 2),
        "Collapse the World Boss panel");
    y += 19;

    // State.read keeps max at 1 or more, so this cannot divide by zero. hp is not capped, so frac
    // can exceed 1; hpBar clamps the fill but the label shows the raw percent.
    float frac = (float) s.hp / (float) s.max;
    hpBar(ctx, new Rect(x, y, w, 14), frac,
        String.format("%,d / %,d  (%d%%)", s.hp, s.max, Math.round(frac * 100)));
    y += 19;

    // Four 7 px pips 9 px apart end at x + 34, so the phase text starts at x + 40. Pips below the
    // current phase are lit, blending from EMBER toward CRIMSON, and the fourth is gold.
    for (int p = 0; p < 4; p++) {
      int dx = x + p * 9;
      Gfx.fillRoundRect(dx, y + 3, 7, 7, 2, 0x040505, 256);
      int c = p < s.phase
          ? (p == 3 ? 0xF2D98E
              : Gfx.mix(EMBER, CRIMSON, p / 3f))
          : 0x090C0B;
      Gfx.fillRoundRect(dx + 1, y + 4, 5, 5, 1, c, 256);
    }
    String phase = "Phase " + s.phase + ": " + s.phaseName;
    // Room for the Carapace badge is taken from the phase text only when that flag bit is set.
    int tagW = s.has(WorldBossProtocol.WB_FLAG_CARAPACE)
        ? Widgets.badgeWidth("Carapace", false) + 4 : 0;
    Text.draw(Text.small,
        Text.fit(Text.small, phase, w - 40 - tagW), x + 40,
        Text.centerY(Text.small, y, 13),
        s.phase >= 4 ? 0xF2D98E : 0xECE4CF, 0);
    if (tagW > 0) {
      Widgets.badge(r.right() - pad - tagW + 4, y, "Carapace",
          0x8A8F96, null);
    }
    y += 16;

    String who = s.fighters + (s.fighters == 1 ? " fighter" : " fighters");
    Text.draw(Text.small, who, x, Text.centerY(Text.small, y, 13),
        0xA39D88, 0);
    // Three cases: eligible with a shared IP shows "(IP shared)", eligible alone shows "reward
    // ok", and not eligible shows own damage against the required amount.
    String mine = "You: " + String.format("%,d", s.mine)
        + (s.has(WorldBossProtocol.WB_FLAG_ELIGIBLE) ? s.has(WorldBossProtocol.WB_FLAG_IP_SHARED)
            ? " (IP shared)" : " - reward ok"
            : " / " + String.format("%,d", s.required));
    // The line is green only when eligible and the IP is not shared; otherwise it uses the muted
    // text colour.
    int mc = (s.has(WorldBossProtocol.WB_FLAG_ELIGIBLE) && !s.has(WorldBossProtocol.WB_FLAG_IP_SHARED))
        ? Theme.EMERALD_LIGHT : 0xA39D88;
    Text.right(Text.small, mine, x + w, Text.centerY(Text.small, y, 13),
        mc, 0);
    y += 16;

    Widgets.separator(x, y, w);
    y += 5;
    // Tests the drawn width rather than the viewport, which gives the same 3 or 5 rows as hudRect
    // for its 206 and 236 px widths.
    int n = Math.min(s.top.length, r.w < 220 ? 3 : WorldBossProtocol.WB_MAX_TOP);
    for (int i = 0; i < n; i++) {
      int col = i == 0 ? 0xF2D98E : 0xECE4CF;
      Text.draw(Text.small, (i + 1) + ".", x, y, 0x6E6B5D, 0);
      String d = String.format("%,d", s.topDamage[i]);
      int dmgW = Text.width(Text.small, d);
      // Each name gets the width left after the rank, the right-aligned damage figure and a 6 px
      // gap.
      Text.draw(Text.small,
          Text.fit(Text.small, s.top[i], (w - 18 - dmgW - 6)), x + 14, y,
          col, 0);
      Text.draw(Text.small, d, x + w - dmgW, y, col, 0);
      y += 13;
    }
    // With an empty board, the hint takes the first row's place.
    if (n == 0)
      Text.draw(Text.small, "No damage yet - attack it!", x, y,
          0x6E6B5D, 0);
    Gfx.popClip();
  }

  /**
   * The whole bar is one click target. Hover animates its fill from CRIMSON_DARK toward CRIMSON,
   * and a click clears collapsed.
   */
  private void drawWbCollapsed(UiContext ctx, State s, Rect r) {
    float frac = (float) s.hp / (float) s.max;
    int pct = Math.round(frac * 100);
    boolean hot = ctx.hover(r);
    float h = ctx.anim(K_HUD | 1, hot);
    Gfx.roundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
    Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
        Gfx.mix(CRIMSON_DARK, CRIMSON, h), 256);

    Gfx.pushClip(r.x, r.y, r.w, r.h);
    Icons.skull(r.x + 12, r.cy(), 4.0f, EMBER, 256);
    // The right-hand text is measured first, so the name is fitted between x + 22 (after the
    // skull) and 14 px left of that text.
    String right = pct + "%  P" + s.phase;
    int rw = Text.width(Text.small, right);
    Text.draw(Text.small, right, r.right() - 8 - rw,
        Text.centerY(Text.small, r.y, r.h), 0xECE4CF, 0);
    String nm = Text.fit(Text.small, s.name,
        (r.right() - 14 - rw) - (r.x + 22));
    Text.draw(Text.small, nm, r.x + 22,
        Text.centerY(Text.small, r.y, r.h), 0xF2D98E, 0);
    // Draws a dark 1 px track along the bottom, overdrawn with a CRIMSON line scaled by health;
    // e.g. 60% of a 198 px track is 119 px.
    Gfx.hline(r.x + 4, r.bottom() - 3, r.w - 8, 0x090C0B, 256);
    Gfx.hline(r.x + 4, r.bottom() - 3, Math.round((r.w - 8) * frac),
        CRIMSON, 256);
    Gfx.popClip();
    ctx.tooltip(r, (K_HUD | 1),
        "Show the World Boss panel");
    if (ctx.clicked(r)) collapsed = false;
  }


  /**
   * Draws an outlined well, a fill of (w - 4) × the clamped fraction, and the centred label; e.g.
   * a 216 px bar at 0.5 fills 106 px.
   */
  private void hpBar(UiContext ctx, Rect r, float frac, String label) {
    float f = Math.max(0f, Math.min(1f, frac));
    Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 4, 0x040505, 256);
    Gfx.fillRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3,
        0x090C0B, 256);
    Gfx.innerShadow(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 0x3C);
    int fw = Math.round((r.w - 4) * f);
    // At zero width, neither the gradient nor the highlight line is drawn.
    if (fw > 0) {
      Gfx.gradientRoundRect(r.x + 2, r.y + 2, fw, r.h - 4, 2,
          Gfx.mix(CRIMSON, EMBER, 0.35f), CRIMSON_DARK,
          256);
      Gfx.hline(r.x + 3, r.y + 2, Math.max(0, fw - 2), 0xFFD0A0, 0x50);
      // Below 20% health, a white overlay pulses with alpha ctx.pulse() × 40.
      if (f < 0.20f)
        Gfx.fillRoundRect(r.x + 2, r.y + 2, fw, r.h - 4, 2, 0xFFFFFF,
            (int) (ctx.pulse() * 40));
    }
    Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 3, Theme.WELL_EDGE,
        0xC8);
    Text.center(Text.small, label, r.cx(),
        Text.centerY(Text.small, r.y, r.h), 0xECE4CF, 0);
  }

  /**
   * Draws a small button whose fill, border and icon colours follow the hover animation stored
   * under key, and returns ctx.clicked(r).
   */
  private static boolean chevron(UiContext ctx, Rect r, long key) {
    boolean hot = ctx.hover(r);
    float h = ctx.anim(key, hot);
    Gfx.fillRoundRect(r.x, r.y, r.w, r.h, 3, 0x040505, 256);
    Gfx.gradientRoundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2,
        Gfx.mix(0x30201E, 0x48302A, h),
        0x1A1110, 256);
    Gfx.roundRect(r.x + 1, r.y + 1, r.w - 2, r.h - 2, 2,
        Gfx.mix(CRIMSON_DARK, CRIMSON, h), 256);
    Icons.chevron(r.cx() + 0.5f, r.cy() + 0.5f, 3.0f, 3,
        Gfx.mix(EMBER, 0xF2D98E, h), 256);
    return ctx.clicked(r);
  }

  /** The decoded `WB_STATE` snapshot, plus the local receive time so it can expire. */
  static final class State {
    int flags;
    String name;
    int hp, max, phase, fighters, wild;
    String phaseName;
    String[] top;
    int[] topDamage;
    int mine, required;
    long at;

    /**
     * True when any bit of the given mask is set in flags.
     */
    boolean has(int bit) { return (flags & bit) != 0; }

    /**
     * Fields are read in a fixed order: flags, name, hp, max, phase, phase name, fighters, wild, a
     * counted list of name and damage pairs, then own and required damage.
     */
    static State read(LansanorUiReader in)
        throws LansanorUiReader.MalformedException {
      State s = new State();
      s.flags = in.u8();
      s.name = in.str(WorldBossProtocol.WB_NAME_MAX);
      s.hp = in.u16();
      // max is forced to at least 1 and phase into 1 to 4, so the drawing code can divide by max
      // and the pip and gold-text rules always see a valid phase.
      s.max = Math.max(1, in.u16());
      s.phase = Math.max(1, Math.min(4, in.u8()));
      s.phaseName = in.str(WorldBossProtocol.WB_PHASE_MAX);
      s.fighters = in.u8();
      s.wild = in.u8();
      // One count sizes both arrays, so top[i] and topDamage[i] always pair up.
      int n = in.count8(WorldBossProtocol.WB_MAX_TOP);
      s.top = new String[n];
      s.topDamage = new int[n];
      for (int i = 0; i < n; i++) {
        s.top[i] = in.str(WorldBossProtocol.WB_PLAYER_MAX);
        s.topDamage[i] = in.u16();
      }
      s.mine = in.u16();
      s.required = in.u16();
      // Stamped with local time on receipt; live() compares this against STALE_MS.
      s.at = System.currentTimeMillis();
      return s;
    }
  }

}
