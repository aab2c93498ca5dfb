package com.bribevex.lansanor.ui.prestige;

import com.bribevex.Client;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Icons;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.graphics.widget.Widget;

import java.util.function.IntFunction;

public final class PrestigeGfx {

  public static final int PURPLE = 0x9A5CFF;

  public static final int PURPLE_LIGHT = 0xC9A6FF;
  public static final int PURPLE_DARK = 0x3D2370;

  /** Gold used for maxed prestige. */
  public static final int MAX_GOLD = 0xFFD75E;

  /** Sprite id of the first skill icon; the other skills follow in skill order. */
  public static final int FIRST_SKILL_SPRITE = 361;

  /** Sprite source; defaults to the client sprite cache. */
  public static volatile IntFunction<Sprite> spriteLoader = id -> Client.spriteCache.lookup(id);

  /**
   * Both caches fill lazily and are never cleared, so a miss stays a miss for the life of the
   * process.
   */
  private static final Sprite[] ICONS = new Sprite[PrestigeProtocol.PR_SKILLS];
  private static final boolean[] MISSING = new boolean[PrestigeProtocol.PR_SKILLS];

  private PrestigeGfx() {}

  /** The skill's icon as an opaque sprite, or null; misses are remembered. */
  static Sprite icon(int skill) {
    // Out-of-range ids and known misses return null without retrying the lookup.
    if (skill < 0 || skill >= ICONS.length || MISSING[skill]) return null;
    Sprite s = ICONS[skill];
    if (s == null) {
      // The skill tab's own sprite is tried before the sprite cache.
      s = fromSkillTab(skill);
      if (s == null) {
        try {
          // Example: skill 3 loads sprite 364. Any exception from the loader counts as a miss.
          s = spriteLoader.apply(FIRST_SKILL_SPRITE + skill);
        } catch (Throwable t) {
          s = null;
        }
      }
      // A sprite with no pixels, or one only 1px wide or tall, is treated as missing.
      if (s == null || s.myPixels == null || s.myWidth <= 1 || s.myHeight <= 1) {
        MISSING[skill] = true;
        return null;
      }
      // The converted copy is what gets cached, so later calls skip the conversion.
      s = opaqueCopy(s);
      ICONS[skill] = s;
    }
    return s;
  }

  /**
   * The skill's icon off the skill tab: the small sprite child whose centre lies inside the
   * skill's button (PrestigeMarks.BUTTONS).
   */
  private static Sprite fromSkillTab(int skill) {
    try {
      Widget[] cache = Widget.interfaceCache;
      Widget tab = cache == null ? null : cache[3917];
      if (tab == null || tab.children == null || skill >= PrestigeMarks.BUTTONS.length) return null;
      int bx = -1, by = -1, bw = 0, bh = 0;
      // Coordinates are relative to the tab; if the button id appears more than once, the last
      // match wins.
      for (int i = 0; i < tab.children.length; i++) {
        Widget c = cache[tab.children[i]];
        if (c != null && c.id == PrestigeMarks.BUTTONS[skill]) {
          bx = tab.childX[i];
          by = tab.childY[i];
          bw = c.width;
          bh = c.height;
        }
      }
      // bx stays -1 when no child matched the button id.
      if (bx < 0) return null;
      // The search starts at offset 0,0, so the offsets it accumulates share the tab's coordinate
      // space with the button.
      return findIcon(cache, tab, 0, 0, bx, by, bw, bh, 0);
    } catch (Throwable t) {
      return null;
    }
  }

  private static Sprite findIcon(
      Widget[] cache, Widget w, int ox, int oy, int bx, int by, int bw, int bh, int depth) {
    // Recursion stops below depth 3, so at most four levels of containers are searched.
    if (w.children == null || depth > 3) return null;
    for (int i = 0; i < w.children.length; i++) {
      Widget c = cache[w.children[i]];
      if (c == null) continue;
      int x = ox + w.childX[i], y = oy + w.childY[i];
      // Type 0 children are searched recursively with the offset added; the first hit in child
      // order wins.
      if (c.type == 0) {
        Sprite found = findIcon(cache, c, x, y, bx, by, bw, bh, depth + 1);
        if (found != null) return found;
      } else if (c.type == 5 && c.disabledSprite != null && c.width <= 30 && c.height <= 30) {
        int cx = x + c.width / 2, cy = y + c.height / 2;
        // Half-open test. Example: a button at x 10 with width 20 accepts centres 10 to 29.
        if (cx >= bx && cx < bx + bw && cy >= by && cy < by + bh) return c.disabledSprite;
      }
    }
    return null;
  }

  /**
   * Copies the sprite into plain RGB where 0 is transparent: when the source carries alpha,
   * pixels under alpha 110 become 0 and opaque black pixels become 1 so they stay visible.
   */
  private static Sprite opaqueCopy(Sprite s) {
    int[] src = s.myPixels;
    int[] out = new int[src.length];
    boolean argb = false;
    // Any pixel with a non-zero top byte marks the source as carrying alpha; a source whose top
    // bytes are all zero is copied unchanged.
    for (int c : src)
      if (c >>> 24 != 0 && c >>> 24 != 0xFF) {
        argb = true;
        break;
      } else if (c >>> 24 == 0xFF) argb = true;
    for (int i = 0; i < src.length; i++) {
      int c = src[i];
      if (argb) {
        // Example: 0x40FF0000 (alpha 64) becomes 0, and 0x80000000 (alpha 128, black) becomes 0
        // before the next step.
        c = c >>> 24 < 110 ? 0 : c & 0x00FFFFFF;
        // Raising the value to 1 keeps opaque black from reading as transparent.
        if (c == 0 && src[i] >>> 24 >= 110) c = 1;
      }
      out[i] = c;
    }
    // The copy drops the source's draw offsets.
    return new Sprite(s.myWidth, s.myHeight, 0, 0, out);
  }

  /**
   * Draw a skill icon centered at (cx,cy) into a size x size box. Larger icons scale down
   * uniformly; without an icon, a disc with the skill's first two letters is drawn.
   */
  static void skillIcon(int skill, int cx, int cy, int size, boolean dim, int alpha) {
    Sprite s = icon(skill);
    Icons.Style style = dim ? Icons.Style.LOCKED : Icons.Style.NORMAL;
    if (s == null) {
      // The two-letter abbreviation relies on every name having at least two characters, which all
      // entries in NAMES do.
      String abbrev = skill >= 0 && skill < PrestigeData.NAMES.length
          ? PrestigeData.NAMES[skill].substring(0, 2)
          : "?";
      Gfx.fillCircle(cx, cy, size / 2f, Theme.CARD_EDGE_LIGHT, alpha);
      Text.center(
          Text.small,
          abbrev,
          cx,
          Text.centerY(Text.small, cy - size / 2, size),
          dim ? 0x6E6B5D : 0xECE4CF,
          -1,
          alpha);
      return;
    }
    // Icons that fit are drawn 1:1 and centred; this method never scales up.
    if (s.myWidth <= size && s.myHeight <= size) {
      Icons.drawSprite(s, cx - s.myWidth / 2, cy - s.myHeight / 2, style, alpha);
    } else {
      // Example: a 40x20 icon in a 24 box gives scale 0.6 and draws at 24x12.
      float scale = Math.min((float) size / s.myWidth, (float) size / s.myHeight);
      // The floor of 1 keeps a very thin icon from vanishing.
      int w = Math.max(1, Math.round(s.myWidth * scale));
      int h = Math.max(1, Math.round(s.myHeight * scale));
      Icons.drawScaled(s, cx - w / 2, cy - h / 2, w, h, style, alpha);
    }
  }

  /** Skill icon scaled to fit the size x size box, up or down. */
  static void skillIconLarge(int skill, int cx, int cy, int size, int alpha) {
    Sprite s = icon(skill);
    if (s == null) {
      skillIcon(skill, cx, cy, size, false, alpha);
      return;
    }
    // Unlike skillIcon, this also scales up. Example: 16x16 in a 32 box draws at 32x32.
    float scale = Math.min((float) size / s.myWidth, (float) size / s.myHeight);
    int w = Math.max(1, Math.round(s.myWidth * scale));
    int h = Math.max(1, Math.round(s.myHeight * scale));
    Icons.drawScaled(s, cx - w / 2, cy - h / 2, w, h, Icons.Style.NORMAL, alpha);
  }

  /** Gold once the maximum is reached, light purple below it. */
  static int color(int prestige, int max) {
    // A max of 0 or less never yields gold.
    return max > 0 && prestige >= max
        ? MAX_GOLD
        : PURPLE_LIGHT;
  }

  /**
   * The capsule pin on a prestiged skill: [star][count], purple, gold at max. Returns the drawn
   * width so callers can stack.
   */
  public static int badge(int rightX, int y, int prestige, boolean maxed, int alpha) {
    String text = Integer.toString(prestige);
    int tw = Text.width(Text.small, text);
    // Example: a text width of 6 gives a 21px capsule; the extra 15px holds the star and padding.
    int w = tw + 15, h = 13;
    int x = rightX - w;
    // With max 0, color() always returns PURPLE_LIGHT, so gold comes only from the maxed argument.
    int col = maxed ? MAX_GOLD : color(prestige, 0);
    // Scales the caller's alpha. Example: alpha 256 gives 235.
    Gfx.fillRoundRect(x, y, w, h, 6, Gfx.blend(maxed ? 0x3A2C08 : PURPLE_DARK, 0x000000, 90), alpha * 235 >> 8);
    Gfx.roundRect(
        x, y, w, h, 6, maxed ? Gfx.mix(MAX_GOLD, 0x7D6127, 0.30f) : PURPLE, alpha * 220 >> 8);
    Icons.star(x + 7, y + 6.5f, 4.2f, true, col, alpha);
    Text.draw(Text.small, text, x + 12, Text.centerY(Text.small, y, h), col, 0, alpha);
    return w;
  }

  /**
   * The small pin drawn on a skill button of the skill tab. Right edge at rightX, bottom at
   * bottomY, fixed small size. Returns the drawn width.
   */
  public static int tabBadge(int rightX, int bottomY, int prestige, boolean maxed) {
    String text = Integer.toString(prestige);
    int tw = Text.width(Text.small, text);
    int w = tw + 13, h = 11;
    int x = rightX - w, y = bottomY - h;
    int col = maxed ? MAX_GOLD : color(prestige, 0);
    Gfx.fillRoundRect(x, y, w, h, 5, 0x040505, 220); // dark backing over the button
    Gfx.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 4, maxed ? 0x4A3608 : PURPLE_DARK, 250);
    Gfx.roundRect(x + 1, y + 1, w - 2, h - 2, 4, maxed ? Gfx.mix(MAX_GOLD, 0x7D6127, 0.25f) : PURPLE, 230);
    Icons.star(x + 6, y + 5.5f, 3.4f, true, col, 256);
    Text.draw(Text.small, text, x + 10, Text.centerY(Text.small, y, h), col, -1);
    return w;
  }

  /**
   * Star row starting at left edge `x`, vertically centered on `cy`, r-px stars. A pulsing halo
   * glows under the latest earned star, and under every star at max.
   */
  static void stars(
      int x, int cy, int max, int filled, float r, int gap, float pulse, int alpha) {
    // Example: max 5 with filled 5 turns the whole row gold and haloes every star.
    boolean maxed = max > 0 && filled >= max;
    for (int i = 0; i < max; i++) {
      // Star centres are 2r + gap apart, matching starsWidth.
      float cx = x + r + i * (2f * r + gap);
      if (i < filled) {
        int c = maxed ? MAX_GOLD : PURPLE_LIGHT;
        if (i == filled - 1 || maxed) {
          // Halo alpha runs from 40 to 90 as pulse goes from 0 to 1, then is scaled by alpha/256.
          Gfx.fillCircle(cx, cy, r + 2.5f, maxed ? MAX_GOLD : PURPLE, (int) ((40 + 50 * pulse) * alpha / 256f));
        }
        // Dark under-star then the colored star.
        Icons.star(cx, cy + .5f, r + .8f, true, 0x040505, alpha);
        Icons.star(cx, cy, r, true, c, alpha);
      } else {
        Icons.star(cx, cy, r, false, 0x6E6B5D, alpha * 200 >> 8);
      }
    }
  }

  static int starsWidth(int max, float r, int gap) {
    // Example: max 5, r 4, gap 2 gives 40 + 8 = 48. A max of 0 gives 0.
    return Math.round(max * 2 * r + Math.max(0, max - 1) * gap);
  }

  /** Progress bar with a gradient fill from light to dark and an optional centered label. */
  static void bar(int x, int y, int w, int h, float progress, int light, int dark, String label) {
    float p = Math.max(0f, Math.min(1f, progress));
    Gfx.fillRoundRect(x, y, w, h, 4, 0x040505, 256);
    Gfx.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 3, 0x090C0B, 256);
    Gfx.innerShadow(x + 1, y + 1, w - 2, h - 2, 60);
    // The fill spans the inner width w - 4. Example: w 104 at progress 0.5 gives 50.
    int fw = Math.round((w - 4) * p);
    if (fw > 0) {
      Gfx.gradientRoundRect(x + 2, y + 2, fw, h - 4, 2, light, dark, 256);
      Gfx.hline(x + 3, y + 2, Math.max(0, fw - 2), 0xFFFFFF, 70); // glossy top
    }
    Gfx.roundRect(x + 1, y + 1, w - 2, h - 2, 3, Theme.WELL_EDGE, 200);
    if (label != null) {
      Text.center(Text.small, label, x + w / 2, Text.centerY(Text.small, y, h), 0xECE4CF, 0);
    }
  }

  /** One-shot radial star burst fading out as t runs from 0 to 1. */
  static void burst(int cx, int cy, float radius, float t, int color) {
    // Nothing is drawn outside the open range 0 < t < 1.
    if (t <= 0f || t >= 1f) return;
    // Ease-out curve. Example: t 0.5 gives f 0.75.
    float f = 1f - (1f - t) * (1f - t);
    int a = (int) (230 * (1f - t));
    Gfx.ring(cx, cy, 4f + radius * f, 1.6f, color, a / 2);
    final int n = 10;
    for (int i = 0; i < n; i++) {
      // Ten stars 36 degrees apart, with the whole ring turning 0.8 rad over the burst.
      double ang = (Math.PI * i / (n / 2.0)) + t * 0.8;
      float dist = radius * 1.15f * f + 6f;
      Icons.star(
          cx + (float) Math.cos(ang) * dist,
          cy + (float) Math.sin(ang) * dist,
          2.6f * (1f - 0.5f * t),
          true,
          color,
          a);
    }
  }
}
