package com.bribevex.lansanor;

import com.bribevex.entity.Player;
import com.bribevex.entity.Renderable;
import com.bribevex.entity.model.Model;
import com.bribevex.scene.SceneGraph;

/**
 * Animated auras for the two amulets: a model added to the scene at the
 * wearer's position whose vertices are transformed per frame by their
 * vertexVSkin label. Frames are built lazily and cached.
 */
public final class AuraFx
{
   /** Item ids in the same order as MODELS. */
   public static final int EMERALD = 32070;
   public static final int GOLDEN  = 32071;
   private static final int[] ITEMS = { EMERALD, GOLDEN };

   /** 48 frames a cycle, 70ms apart. */
   public static final int FRAMES   = 48;
   public static final int FRAME_MS = 70;

   /** Aura model ids, one per item. */
   private static final int[] MODELS   = { 70340, 70341 };
   /**
    * Two auras by 48 frames, filled on first use and never cleared.
    */
   private static final Model[][] FRAME_CACHE = new Model[ITEMS.length][FRAMES];

   private static final int MOTES = 8;

   /** One renderable per aura. */
   private static final Ring[] RINGS = { new Ring(0), new Ring(1) };

   private AuraFx()
   {
   }

   public static int index(int itemId)
   {
      for (int i = 0; i < ITEMS.length; i++)
      {
         if (ITEMS[i] == itemId)
         {
            return i;
         }
      }
      return -1;
   }

   public static boolean has(int itemId)
   {
      return index(itemId) >= 0;
   }

   /** -1 unless the player wears one of the amulets. Players shown as NPCs never show them. */
   public static int auraOf(Player player)
   {
      if (player == null || player.npcDefinition != null)
      {
         return -1;
      }
      int amulet = player.equipment[2];
      // Slot 2 holds item id plus 512; smaller values mean no aura.
      return amulet >= 512 ? index(amulet - 512) : -1;
   }

   /**
    * Adds the wearer's aura to the scene at the player's position.
    */
   public static void addToScene(SceneGraph scene, int plane, Player player)
   {
      if (player.hideAura)
      {
         return;
      }
      int aura = auraOf(player);
      if (aura < 0)
      {
         return;
      }
      scene.addAnimableA(plane, 0, player.sceneHeight, -1, player.y, 60, player.x, RINGS[aura], false);
   }

   /** Current animation frame, 0..FRAMES-1, from the wall clock. */
   public static int frame()
   {
      // One cycle takes 48 * 70 = 3360 ms.
      return (int) ((System.currentTimeMillis() / FRAME_MS) % FRAMES);
   }

   /**
    * Transformed frame model. Labels: 1 and 2 spin in opposite directions;
    * 3 and up spin at half the label-1 rate while rising, each offset in time.
    */
   public static Model model(int aura, int frame)
   {
      Model m = FRAME_CACHE[aura][frame];
      if (m != null)
      {
         return m;
      }
      Model base = Model.getModel(MODELS[aura]);
      if (base == null || base.vertexVSkin == null)
      {
         // Nothing is cached here, so a later call tries to load it again.
         return null;
      }
      m = base;
      // m and base are the same object, so the vertex arrays are cloned first and every vertex
      // below reads its untransformed position.
      int[] baseX = m.vertexX.clone();
      int[] baseY = m.vertexY.clone();
      int[] baseZ = m.vertexZ.clone();
      // phase runs 0..1 once per FRAMES frames; label 1 turns a quarter-turn
      // per cycle, label 2 a third of a turn the other way.
      double phase = frame / (double) FRAMES;
      // At frame 12 the phase is 0.25, giving coreAngle π/8 and gemAngle -π/6.
      double coreAngle = 2.0 * Math.PI * phase / 4.0;
      double gemAngle  = -2.0 * Math.PI * phase / 3.0;
      for (int v = 0; v < m.numVertices; v++)
      {
         int label = base.vertexVSkin[v];
         int x = baseX[v];
         int y = baseY[v];
         int z = baseZ[v];
         double ang;
         if (label == 1)
         {
            ang = coreAngle;
         }
         else if (label == 2)
         {
            ang = gemAngle;
         }
         else
         {
            ang = coreAngle;
            int g = label - 3;
            // u runs 0..1 twice per cycle; each label past 3 is offset by about 0.202. Label 3 at
            // frame 12 has u 0.5, so y drops by 23.
            double u = (phase * 2 + g / 8.0 * 1.618) % 1.0;
            y -= (int) Math.round(46 * u);
            ang *= 0.5;
         }
         double c = Math.cos(ang);
         double s = Math.sin(ang);
         // Rotation in the x-z plane; y is left unchanged.
         m.vertexX[v] = (int) Math.round(x * c - z * s);
         m.vertexZ[v] = (int) Math.round(x * s + z * c);
         m.vertexY[v] = y;
      }
      // Rising faces fade in quickly and out as they reach the top; label-1
      // faces pulse in alpha.
      if (m.face_alpha != null)
      {
         for (int f = 0; f < m.numTriangles; f++)
         {
            // A face takes its label from its first vertex.
            int label = base.vertexVSkin[m.facePointA[f]];
            if (label >= 3)
            {
               double u = (phase * 2 + (label - 3) / 8.0 * 1.618) % 1.0;
               double bright = Math.min(1.0, u * 6) * (1.0 - u);
               // 255 at u = 0, down to about 97 at u = 1/6, then back towards 255 as u nears 1.
               m.face_alpha[f] = 255 - (int) (190 * bright);
            }
            else if (label == 1)
            {
               // Ranges 85..130 and pulses twice per cycle.
               m.face_alpha[f] = (int) (85 + 45 * (0.5 + 0.5 * Math.sin(4 * Math.PI * phase)));
            }
         }
      }
      // Lighting runs after the vertices move, once per cached frame.
      m.light(96, 900, -30, -50, -30, true);
      m.fits_on_single_square = true;
      FRAME_CACHE[aura][frame] = m;
      return m;
   }

   private static final class Ring extends Renderable
   {
      private final int aura;

      Ring(int aura)
      {
         this.aura = aura;
      }

      @Override
      public Model getRotatedModel()
      {
         return AuraFx.model(aura, AuraFx.frame());
      }
   }
}
