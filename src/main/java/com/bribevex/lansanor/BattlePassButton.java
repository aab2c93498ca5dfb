/*
 * Works out where a square HUD button goes and paints it. position() picks its top-left corner
 * from the layout flags and the frame size. draw() paints it there through Gfx, back to front,
 * using the private crown and chevron helpers. Nothing here keeps state, and draw() takes the time
 * from its caller, so the dot's pulse depends only on that argument.
 */
package com.bribevex.lansanor;

import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.Theme;

/**
 * HUD button that opens the battle pass.
 */
public final class BattlePassButton
{
   public static final int SIZE = 26;

   public static final String MENU_TEXT = "Open @gre@Battle Pass";
   public static final int MENU_ACTION  = 852;
   public static final String COMMAND   = "bp";

   // Area taken by the minimap in the top-right corner, avoided when placing the button.
   private static final int MINIMAP_BLOCK_W = 217;
   private static final int MINIMAP_BLOCK_H = 172;

   private BattlePassButton()
   {
   }

   /**
    * {x, y} of the button for the current layout.
    */
   public static int[] position(boolean fixed, int frameWidth, int frameHeight, boolean stackSideStones, boolean showTabComponents)
   {
      // The fixed layout ignores the frame size and returns a constant corner.
      if (fixed)
      {
         return new int[] { 517, 142 };
      }
      if (!stackSideStones)
      {
         // Without stacked side stones, the button sits 239 px left of the right edge and one
         // button height plus a 3 px gap above frameHeight - 336; a 1280x800 frame gives {1041,
         // 435}.
         return new int[] { frameWidth - 239, frameHeight - 336 - SIZE - 3 };
      }
      boolean wide = frameWidth >= 1000;
      int bx;
      int by;
      if (showTabComponents)
      {
         int gridTop = wide ? frameHeight - 311 : frameHeight - 348;
         bx = frameWidth - 202;
         by = gridTop - SIZE - 2;
         // If the spot above the tab grid falls inside the minimap's top-right block, the button
         // moves left of the grid, just below its top. For example, 900x500 gives gridTop 152 and
         // by 124, and bx + SIZE = 724 passes 683, so the corner becomes {667, 154}.
         if (by < MINIMAP_BLOCK_H && bx + SIZE > frameWidth - MINIMAP_BLOCK_W)
         {
            bx = frameWidth - 204 - SIZE - 3;
            by = gridTop + 2;
         }
      }
      else
      {
         bx = wide ? frameWidth - 415 : frameWidth - 224;
         int bottomBand = wide ? frameHeight - 37 : frameHeight - 73;
         by = bottomBand - SIZE - 2;
      }
      return new int[] { bx, by };
   }

   /** Draws the button: backing, crown with chevrons, and an optional pulsing notification dot. */
   public static void draw(int x, int y, boolean hover, boolean dot, long now)
   {
      // The drop shadow is drawn first, offset by (1, 2), so the body drawn over it leaves only
      // its lower-right edge showing.
      Gfx.fillRoundRect(x + 1, y + 2, SIZE, SIZE, 6, 0, 110);
      if (hover)
      {
         Gfx.glow(x, y, SIZE, SIZE, 6, 0xF2D98E, 90, 3);
      }
      // Each later layer is inset further with a smaller corner radius: dark outline, gold rim,
      // dark band, green face, then a highlight and an inner shadow.
      Gfx.fillRoundRect(x, y, SIZE, SIZE, 6, 0x040505, 256);
      Gfx.gradientRoundRect(x + 1, y + 1, SIZE - 2, SIZE - 2, 5, hover ? 0xFFF0B8 : 0xF2D98E, hover ? 0xC8A24A : 0x7D6127, 256);
      Gfx.fillRoundRect(x + 3, y + 3, SIZE - 6, SIZE - 6, 4, 0x3E3013, 256);
      Gfx.gradientRoundRect(x + 4, y + 4, SIZE - 8, SIZE - 8, 3, hover ? 0x3FD283 : 0x27A862, hover ? 0x19703F : Theme.EMERALD_DARK, 256);
      Gfx.fillRoundRect(x + 5, y + 5, SIZE - 10, 7, 2, 0xFFFFFF, hover ? 46 : 30);
      Gfx.innerShadow(x + 4, y + 4, SIZE - 8, SIZE - 8, 40);
      float cx = x + SIZE / 2.0f;
      float cy = y + SIZE / 2.0f;
      // Shadow under the crown, then the crown itself.
      crown(cx + .6f, cy - 2.4f, 0x0B1F14, 200);
      crown(cx,       cy - 3.0f, hover ? 0xFFE7A0 : 0xF2D98E, 256);
      Gfx.fillRect(Math.round(cx - 5), Math.round(cy - .6f), 10, 1, 0x7D6127, 200);
      Gfx.fillCircle(cx, cy - 7.6f, 1.15f, Theme.EMERALD_LIGHT, 256);
      // Two chevrons below the crown, each with a shadow.
      chevronDown(cx, 3.6f + cy, 0x0B1F14, 170, 0.6f);
      chevronDown(cx, 3.0f + cy, hover ? 0xFFE7A0 : 0xC8A24A, 256, 0);
      chevronDown(cx, 6.6f + cy, 0x0B1F14, 170, 0.6f);
      chevronDown(cx, 6.0f + cy, hover ? 0xF2D98E : 0x7D6127, 256, 0);
      // The pulse swings from 0 to 1 and back about every 1634 ms (2π × 260), blending the dot
      // between its two golds.
      if (dot)
      {
         // Pulsing notification dot in the top-right corner.
         float pulse = (float) (0.5 + 0.5 * Math.sin(now / 260.0));
         float dx = x + SIZE - 3.5f;
         float dy = y + 3.5f;
         Gfx.fillCircle(dx, dy, 4.4f, 0x040505, 240);
         Gfx.fillCircle(dx, dy, 3.4f, Gfx.mix(0xE0A812, 0xFFD94A, pulse), 256);
         Gfx.fillCircle(dx - .9f, dy - .9f, 1.2f, 0xFFF6C8, 190);
      }
   }

   /**
    * Two polygons: a 13 px wide base band, and above it a top with three points (the middle one
    * highest) and two dips between them.
    */
   private static void crown(float cx, float cy, int color, int alpha)
   {
      Gfx.fillPolygon(new float[] { cx - 6.5f, cx + 6.5f, cx + 6.5f, cx - 6.5f },
         new float[] { cy + 1.6f, cy + 1.6f, cy + 4.0f, cy + 4.0f }, color, alpha);
      Gfx.fillPolygon(new float[] { cx - 6.5f, cx - 6.5f, cx - 3.2f, cx, cx + 3.2f, cx + 6.5f, cx + 6.5f },
         new float[] { cy + 2.0f, cy - 3.6f, cy - 0.4f, cy - 4.6f, cy - 0.4f, cy - 3.6f, cy + 2.0f }, color, alpha);
   }

   /**
    * A downward V, 10 px wide, made of two 1.7 px strokes that meet at its bottom point; dx shifts
    * it sideways for the shadow copy.
    */
   private static void chevronDown(float cx, float cy, int color, int alpha, float dx)
   {
      Gfx.line(cx - 5f + dx, cy - 1.6f, cx + dx, cy + 1.4f, 1.7f, color, alpha);
      Gfx.line(cx + dx, cy + 1.4f, cx + 5f + dx, cy - 1.6f, 1.7f, color, alpha);
   }
}
