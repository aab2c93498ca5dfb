package com.bribevex.lansanor;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.Rasterizer3D;

/**
 * Visual effects for the armour items 32100..32189: a tinted glow behind the
 * icon from tier 4, cycling recolours from tier 7, and twinkling motes in
 * front of the icon at tier 10.
 */
public final class ArmourFx
{
   /** Item id range of the set. */
   private static final int FIRST = 32100;
   /**
    * 90 ids in all: three blocks of 30, each holding tiers 1 to 10 with three ids per tier.
    */
   private static final int LAST  = 32189;

   /** Number of cycle phases and the time each one lasts. */
   public static final int PHASES  = 40;
   public static final int STEP_MS = 110;

   /**
    * The source colours (HSL) that colours() replaces.
    */
   public static final int GLOW_A = 22473;
   public static final int GLOW_B = 53191;
   public static final int GLOW_C = 9709;
   private static final int[] SOURCES = { GLOW_A, GLOW_B, GLOW_C };

   /** Set to >= 0 to pin the cycle phase. */
   public static int forcedPhase = -1;

   private ArmourFx()
   {
   }

   public static boolean has(int itemId)
   {
      return itemId >= FIRST && itemId <= LAST;
   }

   /** 1..10 within each block of 30 ids, three ids per tier. */
   public static int tier(int itemId)
   {
      // For example, 32135 gives 5 / 3 + 1 = 2, and 32129 gives 29 / 3 + 1 = 10. Check has()
      // first: below FIRST the remainder goes negative and the result is no valid tier.
      return ((itemId - FIRST) % 30) / 3 + 1;
   }

   /** Tiers 4 and up glow. */
   public static boolean glows(int itemId)
   {
      return has(itemId) && tier(itemId) >= 4;
   }

   public static boolean cycles(int itemId)
   {
      return has(itemId) && tier(itemId) >= 7;
   }

   public static int phase()
   {
      if (forcedPhase >= 0)
      {
         // The modulo lets any non-negative pin land in 0..39.
         return forcedPhase % PHASES;
      }
      // One full cycle takes 40 * 110 = 4400 ms.
      return (int) ((System.currentTimeMillis() / STEP_MS) % PHASES);
   }

   /**
    * 0 when no cycling piece is worn in slots 0, 4 or 7, otherwise the current
    * phase + 1, so the appearance changes as the colours cycle.
    */
   public static long appearanceSalt(int[] equipment)
   {
      for (int slot : new int[] { 0, 4, 7 })
      {
         // Worn entries of 512 and up hold the item id plus 512; smaller values are skipped, and
         // the length check allows short arrays.
         if (slot < equipment.length && equipment[slot] >= 512 && cycles(equipment[slot] - 512))
         {
            // Adds 1 so a worn cycling piece never yields 0, which means none worn.
            return phase() + 1;
         }
      }
      return 0;
   }

   private static int hsl(int hue, int sat, int lum)
   {
      // Hue takes 6 bits at bit 10, saturation 3 bits at bit 7, and lightness 7 bits clamped to
      // 1..126. For example, hsl(22, 7, 66) = 22528 + 896 + 66 = 23490.
      return (hue & 63) << 10 | (sat & 7) << 7 | Math.max(1, Math.min(126, lum)) & 127;
   }

   private static double mix(int phase)
   {
      // Eases from 0 at phase 0 to 1 at phase 20 and back to 0 at phase 40; phase 10 gives 0.5.
      return 0.5 - Math.cos(2.0 * Math.PI * phase / PHASES) * 0.5;
   }

   /**
    * A colour along the cycle: saturated at both ends, lighter and greyer in
    * the middle.
    */
   private static int cycleColour(double f, int lum)
   {
      // d is 1 at f = 0 or 1 and 0 at f = 0.5. So saturation runs from 7 at the ends down to 0,
      // and lightness rises by up to 22 in the middle.
      double d = Math.abs(2.0 * f - 1.0);
      // Hue 21 for the first half, 51 for the second.
      int hue = f < 0.5 ? 21 : 51;
      int sat = (int) Math.round(7.0 * Math.pow(d, 0.6));
      int l = lum + (int) Math.round(22.0 * (1.0 - d) * (1.0 - d));
      return hsl(hue, sat, l);
   }

   /**
    * The source colours that colours() replaces, in the same order.
    */
   public static int[] sources()
   {
      // The shared array itself is returned, so a caller writing to it changes it for every later
      // call.
      return SOURCES;
   }

   public static int[] colours(int itemId)
   {
      int ph = phase();
      double f = mix(ph);
      boolean ascendant = tier(itemId) >= 10;
      int lum = ascendant ? 80 : 70;
      int primary = cycleColour(f, lum);
      // 1 - f mirrors the primary: at phase 0 the primary has hue 21 and the secondary hue 51, and
      // they swap by phase 20.
      int secondary = cycleColour(1.0 - f, lum);
      int accent = GLOW_C;
      if (ascendant)
      {
         // The top tier's third colour pulses four times per cycle.
         double s = 0.5 + 0.5 * Math.sin(2.0 * Math.PI * ph * 4 / PHASES);
         // Hue 9..11, saturation 4..2 and lightness 98..124 as s goes from 0 to 1.
         accent = hsl(9 + (int) Math.round(2.0 * s), 2 + (int) Math.round(2.0 * (1.0 - s)), 98 + (int) Math.round(26.0 * s));
      }
      // The order must match sources(). Below tier 10 the third colour maps GLOW_C to itself, so
      // it stays unchanged.
      return new int[] { primary, secondary, accent };
   }

   /**
    * The rgb for an HSL colour from Rasterizer3D's table, or the fallback when
    * that entry is still 0.
    */
   private static int rgb(int hsl, int fallback)
   {
      // Only the low 16 bits index the table. Any entry of 0, including a real black, gives the
      // fallback.
      int rgb = Rasterizer3D.hslToRgb[hsl & 0xffff];
      return rgb == 0 ? fallback : rgb;
   }

   private static int glowRgb(int itemId)
   {
      if (!cycles(itemId))
      {
         return rgb(hsl(22, 7, 66), 3793018);
      }
      return rgb(cycleColour(mix(phase()), tier(itemId) >= 10 ? 78 : 70), 10116351);
   }

   /** Glow drawn behind the item's icon. */
   public static void drawBehind(int itemId, int x, int y)
   {
      if (!glows(itemId))
      {
         return;
      }
      int tier  = tier(itemId);
      long now  = System.currentTimeMillis();
      // A per-item offset keeps icons from pulsing in step.
      double breath = 0.72 + 0.28 * Math.sin((now + (itemId - FIRST) * 211) / 300.0);
      // Tier 7 strength, for example, swings between 118 (165 * 0.72) and 165.
      int strength  = (int) ((tier >= 10 ? 200 : tier >= 7 ? 165 : 120) * breath);
      glow(x + 16, y + 16, tier >= 7 ? 19 : 17, glowRgb(itemId), strength);
      if (tier >= 10)
      {
         // Tier 10 adds a bright core.
         glow(x + 16, y + 16, 9, rgb(hsl(10, 3, 112), 16774344), (int) (130 * breath));
      }
   }

   /** Twinkling motes over tier 10 icons. */
   public static void drawFront(int itemId, int x, int y)
   {
      if (!has(itemId) || tier(itemId) < 10)
      {
         return;
      }
      long now   = System.currentTimeMillis();
      int glowColour  = glowRgb(itemId);
      int warm   = rgb(hsl(10, 4, 100), 16769162);
      int idx    = itemId - FIRST;
      for (int i = 0; i < 4; i++)
      {
         int cycle = 800 + i * 190;
         long t    = now + idx * 173L + i * 331L;
         long n    = t / cycle;
         double progress = (t % cycle) / (double) cycle;
         int hash  = (int) (n * 7919L + i * 104729 + itemId * 31);
         // floorMod keeps the result in range after int overflow. The mote lands at x+4..x+28 and
         // y+3..y+28, and moves only when n changes, once per lifespan.
         int mx    = x + 4 + Math.floorMod(hash * 1103515245 + 12345, 25);
         int my    = y + 3 + Math.floorMod((hash >> 3) * 22695477 + 1, 26);
         // Alpha rides a sine over the mote's lifespan; the arms grow in the second half.
         int alpha = (int) (255 * Math.sin(Math.PI * progress));
         int size  = progress < 0.5 ? 1 : 2;
         int core  = i % 2 == 0 ? 16777215 : warm;
         int arm   = i % 2 == 0 ? glowColour : warm;
         plot(mx, my, core, alpha);
         for (int d = 1; d <= size; d++)
         {
            int a = size + 1 - d;
            // Arms fade outward: with size 2, d = 1 gets 2/3 of alpha and d = 2 gets 1/3.
            a = alpha * a / (size + 1);
            plot(mx - d, my, arm, a);
            plot(mx + d, my, arm, a);
            plot(mx, my - d, arm, a);
            plot(mx, my + d, arm, a);
         }
      }
   }

   /** A cheap radial glow at pane position (cx,cy), with alpha top (0-255). */
   private static void glow(int cx, int cy, int radius, int rgb, int maxA)
   {
      int r0 = rgb >> 16 & 255, g0 = rgb >> 8 & 255, b0 = rgb & 255;
      int rr = radius * radius;
      for (int y = -radius; y <= radius; y++)
      {
         int py = cy + y;
         if (py < Rasterizer2D.topY || py >= Rasterizer2D.bottomY)
         {
            continue;
         }
         for (int x = -radius; x <= radius; x++)
         {
            int px = cx + x;
            if (px < Rasterizer2D.leftX || px >= Rasterizer2D.bottomX)
            {
               continue;
            }
            int d2 = x * x + y * y;
            if (d2 > rr)
            {
               continue;
            }
            double falloff = 1.0 - Math.sqrt(d2) / radius;
            // Full maxA at the centre and 0 at the rim; at half the radius it is about 0.35 of
            // maxA.
            int a = (int) (maxA * Math.pow(falloff, 1.5));
            if (a > 0)
            {
               blend(Rasterizer2D.width * py + px, r0, g0, b0, a);
            }
         }
      }
   }

   private static void plot(int x, int y, int rgb, int alpha)
   {
      if (alpha <= 0 || x < Rasterizer2D.leftX || x >= Rasterizer2D.bottomX || y < Rasterizer2D.topY || y >= Rasterizer2D.bottomY)
      {
         return;
      }
      // Capped at 255 so blend() always keeps at least 1/256 of the old pixel.
      blend(Rasterizer2D.width * y + x, rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Math.min(255, alpha));
   }

   private static void blend(int pos, int r0, int g0, int b0, int a)
   {
      int[] px = Rasterizer2D.pixels;
      // Guards against clip bounds that reach past the pixel buffer.
      if (pos < 0 || pos >= px.length)
      {
         return;
      }
      int o  = px[pos];
      int ia = 256 - a;
      int r  = ((o >> 16 & 255) * ia + r0 * a) >> 8;
      int g  = ((o >> 8 & 255) * ia + g0 * a) >> 8;
      int b  = ((o & 255) * ia + b0 * a) >> 8;
      // The top byte of the written pixel is always 0.
      px[pos] = r << 16 | g << 8 | b;
   }
}
