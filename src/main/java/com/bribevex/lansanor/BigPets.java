package com.bribevex.lansanor;

import com.bribevex.cache.def.NpcDefinition;

import java.util.Arrays;

/**
 * Pet scale overrides: listed pets are drawn at 150%, the tiny ones at 200%.
 */
public final class BigPets
{
   private BigPets()
   {
   }

   public static final int NORMAL = 150;
   public static final int TINY   = 200;

   /** Sorted, for binary search. */
   public static final int[] PETS = {
      318, 425, 495, 497, 964, 2055, 2130, 2131, 2132, 5536,
      5537, 5561, 5884, 5892, 6628, 6629, 6630, 6631, 6632, 6633,
      6634, 6635, 6636, 6637, 6638, 6639, 6640, 6642, 6715, 6717,
      6718, 6719, 6720, 7334, 7335, 7336, 7337, 7338, 7339, 7340,
      7341, 7342, 7343, 7344, 7345, 7346, 7347, 7348, 7349, 7350,
      7439, 7520, 8210, 8250, 8251, 8252, 8253, 8254, 8255, 8256,
      8257, 8291, 8292, 8293, 8294, 8400, 8401, 8402, 8403, 8404,
      8405, 8406, 8407, 8408, 8409, 8410, 8411, 8412, 8413, 8414,
      8415, 8416, 8417, 8418, 8419, 8500, 8501, 8502, 8503, 8504,
      8505, 8506, 8543, 8617, 8620, 8650, 8668, 8669, 8710, 8711,
      8712
   };

   /** Sorted; the pets drawn at 200%. */
   public static final int[] TINY_PETS = {
      6635, 6640, 6717, 6718, 6719, 6720, 7336, 8210, 8253, 8255,
      8256, 8291, 8293
   };

   /** Display percent for an NPC (100 for anything not listed). */
   public static int percent(int npcId)
   {
      // Both arrays must stay sorted for binarySearch. A tiny id missing from PETS stays at 100%,
      // since PETS is checked first.
      if (Arrays.binarySearch(PETS, npcId) < 0)
      {
         return 100;
      }
      return Arrays.binarySearch(TINY_PETS, npcId) >= 0 ? TINY : NORMAL;
   }

   /** Scales the scale fields of {@code d} in place (no-op for non-pets). */
   public static void apply(NpcDefinition d)
   {
      if (d == null)
      {
         return;
      }
      int percent = percent(d.id);
      if (percent == 100)
      {
         return;
      }
      // Integer scaling truncates: 128 becomes 192 at 150% and 256 at 200%. Applying twice to the
      // same definition compounds the scale.
      d.scaleXZ = d.scaleXZ * percent / 100;
      d.scaleY = d.scaleY * percent / 100;
   }
}
