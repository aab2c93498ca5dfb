package com.bribevex.lansanor;

import com.bribevex.Client;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Graphic;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.entity.Npc;
import com.bribevex.entity.model.Model;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.graphics.GameFont;
import com.bribevex.graphics.widget.Widget;

/**
 * Client-side state and drawing for Gloria's strip gag. The server sends which
 * Gloria it is and her stage; the client draws her with a staged variant
 * definition, recolours her worn parts to skin, plays a one-shot strip effect
 * and censors her with a mosaic from stage 8 (unless a custom model is shown).
 */
public final class GloriaGag {
    private GloriaGag() {}

    /** NPC id of Gloria. */
    public static final int GLORIA = 8304;

    /** Default strip effect, used when the server's gfx / anim is not valid. */
    public static final int PUFF_GFX = 354;
    public static final int STRIP_ANIM = 2105;
    public static final int PUFF_HEIGHT = 0;

    public static final int STAGES = 9;
    public static final int TOP_STAGE = 8;
    public static final int SKIRT_STAGE = 9;
    /** Stage variant definitions are keyed STAGE_KEY_BASE + stage. */
    public static final int STAGE_KEY_BASE = 258304;

    static final int BLOCK = 5;
    /** Side of the model's x origin a rule applies to. */
    static final int BOTH = 0, POS = 1, NEG = -1;
    /** The colour stripped faces are painted. */
    static final int SKIN = 4550;
    /** Strip rules: {first stage, part model id, face colour, side}. */
    static final int[][] RULES = {
        {1, 353, 43072, NEG},
        {2, 353, 43072, POS},
        {3, 358, 4626, NEG},
        {3, 428, 0, NEG},
        {4, 358, 4626, POS},
        {4, 428, 0, POS},
        {5, 428, 908, BOTH},
        {6, 348, 8741, NEG},
        {7, 348, 8741, POS},
        {8, 456, 8741, BOTH},
        {9, 428, 25238, BOTH},
    };

    // -- the oops panel -------------------------------------------------------
    private static int npcIndex = -1;
    private static int stage;
    private static String line;
    private static boolean custom;

    // One-shot strip effect, played on her next world draw.
    private static boolean pendingFx;
    private static int fxGfx = -1;
    private static int fxAnim = -1;
    private static int fxHeight;

    // -- state from the server ------------------------------------------------

    public static void onMessage(LansanorUiReader in) throws LansanorUiReader.MalformedException {
        // Layout: u16 index, u8 stage, u8 flags, a string of at most 48, then optional u16 gfx,
        // anim and height. The value 0xFFFF means none.
        int index = in.u16();
        int st = in.u8();
        int flags = in.u8();
        String oops = in.str(48);
        int gfx = 0xFFFF, anim = 0xFFFF, height = 0;
        if (in.remaining() >= 6) {
            gfx = in.u16();
            anim = in.u16();
            height = in.u16();
        }
        // Validation comes before any state is set, so a malformed message changes nothing.
        if (st > STAGES) throw new LansanorUiReader.MalformedException("gloria stage " + st);
        if (height > 400) throw new LansanorUiReader.MalformedException("gloria fx height " + height);

        set(index == 0xFFFF ? -1 : index, st);
        // Read after set, so the custom flag (bit 2) is false whenever the stage was cleared. Bit
        // 1 queues the strip effect.
        custom = stage > 0 && (flags & 2) != 0;
        if (stage > 0 && (flags & 1) != 0) {
            pendingFx = true;
            fxGfx = gfx == 0xFFFF ? -1 : gfx;
            fxAnim = anim == 0xFFFF ? -1 : anim;
            fxHeight = height;
            // The line is replaced only by an effect message with non-empty text; otherwise the
            // previous line stays.
            if (oops != null && !oops.isEmpty()) line = oops;
        }
    }

    /** Sets which NPC is the Gloria being stripped and her stage. A negative
     *  index or a stage of 0 or less clears all state. */
    public static void set(int index, int st) {
        if (index < 0 || st <= 0) {
            npcIndex = -1;
            stage = 0;
            line = null;
            pendingFx = false;
            custom = false;
            fxGfx = -1;
            fxAnim = -1;
            fxHeight = 0;
        } else {
            npcIndex = index;
            // Clamped to 9, the highest stage definition and undress support.
            stage = Math.min(STAGES, st);
        }
    }

    /** The line to show in the panel, or null. */
    public static String panelLine() {
        return stage > 0 ? line : null;
    }

    public static boolean fxPending() {
        return pendingFx;
    }

    /** Clears all state. */
    public static void reset() {
        set(-1, 0);
    }

    public static int stage() {
        return stage;
    }

    public static int npcIndex() {
        return npcIndex;
    }

    /** Whether the server allowed her custom model. */
    public static boolean customAllowed() {
        return custom;
    }

    /** Stage 9 with an allowed and accepted custom world model. */
    public static boolean customWorldShown() {
        return custom && stage >= 9 && GloriaCustomModel.worldReady();
    }

    public static boolean customHeadShown() {
        return custom && stage >= 9 && GloriaCustomModel.headReady();
    }

    /** Whether a definition key is one of the stage variant keys (stages 1-9). */
    public static boolean isStageKey(int key) {
        return key > STAGE_KEY_BASE && key <= STAGE_KEY_BASE + STAGES;
    }

    /** Whether this NPC is the Gloria being stripped. */
    public static boolean isOwnGloria(Npc npc) {
        // A server index of -1 never matches, even if npcIndex is -1.
        return stage > 0 && npc != null && npc.desc != null
                && npc.desc.interfaceType == GLORIA
                && npc.serverIndex >= 0 && npc.serverIndex == npcIndex;
    }

    /** The definition to draw this NPC with in the world. */
    public static NpcDefinition worldDef(Npc npc) {
        if (!isOwnGloria(npc)) return npc.desc;
        if (customWorldShown()) return GloriaCustomModel.worldDefinition();
        NpcDefinition d = definition(stage);
        return d != null ? d : npc.desc;
    }

    /**
     * If the definition that failed to draw is the custom world definition,
     * rejects the custom model and returns the stage variant instead.
     * Returns null for any other definition.
     */
    public static NpcDefinition fallbackDef(Npc npc, NpcDefinition failed, Throwable error) {
        // This is an identity comparison with the cached custom definition. Calling
        // worldDefinition creates that definition if it does not exist yet.
        if (failed != null && failed == GloriaCustomModel.worldDefinition()) {
            if (error != null) GloriaCustomModel.worldFailed(error);
            NpcDefinition d = definition(stage);
            return d != null ? d : npc.desc;
        }
        return null;
    }

    /** The custom chat head model for Gloria when it is shown, else null. */
    public static Model chatHeadOverride(int npcId) {
        if (npcId == GLORIA && customHeadShown()) {
            return GloriaCustomModel.headModel();
        }
        return null;
    }

    // -- beat application -----------------------------------------------------

    /** Cached stage variant definitions, indexed by stage. */
    private static final NpcDefinition[] DEFS = new NpcDefinition[STAGES + 1];

    public static NpcDefinition definition(int st) {
        // Stage 0 or below gets the plain definition, which is not cached in DEFS.
        if (st <= 0) return NpcDefinition.lookup(GLORIA);
        int s = Math.min(STAGES, st);
        NpcDefinition d = DEFS[s];
        if (d == null) {
            d = NpcDefinition.lookup(GLORIA).variant(STAGE_KEY_BASE + s);
            DEFS[s] = d;
        }
        return d;
    }

    /**
     * Recolours her worn parts to skin in place, by every rule up to the
     * stage in the key. Colour codes are compared on their low 16 bits.
     * No-op for keys that are not stage keys.
     */
    public static void undress(Model[] parts, int[] partIds, long key) {
        // The key is compared on its low 32 bits. Part models are changed in place, so a part
        // passed here keeps its new colours.
        if (parts == null || partIds == null || !isStageKey((int) key)) return;
        int st = (int) key - STAGE_KEY_BASE;
        for (int i = 0; i < parts.length && i < partIds.length; i++) {
            Model m = parts[i];
            if (m == null || m.triangleColours == null) continue;
            for (int[] rule : RULES) {
                if (rule[0] > st || rule[1] != partIds[i]) continue;
                short[] colours = m.triangleColours;
                for (int f = 0; f < m.numTriangles && f < colours.length; f++) {
                    if ((colours[f] & 0xFFFF) == rule[2] && onSide(m, f, rule[3])) {
                        colours[f] = SKIN;
                    }
                }
            }
        }
    }

    /** Whether a face's centroid lies on the given side of the model's x origin. */
    static boolean onSide(Model m, int f, int side) {
        if (side == BOTH) return true;
        // The sum of the three x values is three times the centroid, so its sign is the same
        // without a division. A centroid at exactly 0 counts as POS.
        int x = m.vertexX[m.facePointA[f]] + m.vertexX[m.facePointB[f]]
                + m.vertexX[m.facePointC[f]];
        return side == NEG ? x < 0 : x >= 0;
    }

    // -- censoring ------------------------------------------------------------

    /** Pixelates a screen rectangle in place, clipped to the raster, by
     *  averaging each block x block square. */
    public static void mosaic(int x, int y, int w, int h, int block) {
        int[] px = Rasterizer2D.pixels;
        int width = Rasterizer2D.width;
        if (px == null || w <= 0 || h <= 0 || block <= 0) return;
        int x0 = Math.max(x, Rasterizer2D.leftX);
        int y0 = Math.max(y, Rasterizer2D.topY);
        // The right and bottom bounds are exclusive. A rectangle fully outside the raster gives x1
        // <= x0 or y1 <= y0, so nothing is drawn.
        int x1 = Math.min(x + w, Rasterizer2D.bottomX);
        int y1 = Math.min(y + h, Rasterizer2D.bottomY);
        for (int by = y0; by < y1; by += block) {
            // Edge blocks are clipped, e.g. width 12 with block 5 gives 5, 5 and 2. The average
            // divides by the clipped pixel count.
            int bh = Math.min(block, y1 - by);
            for (int bx = x0; bx < x1; bx += block) {
                int bw = Math.min(block, x1 - bx);
                int r = 0, g = 0, b = 0;
                int n = bw * bh;
                for (int yy = by; yy < by + bh; yy++) {
                    int row = yy * width;
                    for (int xx = bx; xx < bx + bw; xx++) {
                        int c = px[row + xx];
                        r += c >> 16 & 0xFF;
                        g += c >> 8 & 0xFF;
                        b += c & 0xFF;
                    }
                }
                // The averages are truncated, and the top byte of the result is always 0.
                int c = r / n << 16 | g / n << 8 | b / n;
                for (int yy = by; yy < by + bh; yy++) {
                    int row = yy * width;
                    for (int xx = bx; xx < bx + bw; xx++) {
                        px[row + xx] = c;
                    }
                }
            }
        }
    }

    /** Censors Gloria's chat head from stage 8 unless the custom head is shown. */
    public static void afterInterfaceModel(Widget w, int x, int y) {
        if (stage >= 8 && w != null && w.defaultMediaType == 2 && w.defaultMedia == GLORIA
                && !customHeadShown()) {
            // A 50-wide box on rows cy+19 to cy+40, centred on x.
            int[] box = chatHeadBox(w.width / 2 + x, w.height / 2 + y);
            mosaic(box[0], box[1], box[2], box[3], 4);
        }
    }

    /** {x, y, width, height} of the censored area on a chat head centred at cx, cy. */
    public static int[] chatHeadBox(int cx, int cy) {
        return new int[] {cx - 25, cy + 19, 50, 22};
    }

    /** Plays a pending strip effect on her, and from stage 8 censors her in the world. */
    public static void drawWorldCensor(Client client, Npc npc, GameFont font) {
        if (!isOwnGloria(npc)) return;
        if (pendingFx) {
            // Cleared before playing, so the effect plays only once. It plays at any stage, before
            // the censor check.
            pendingFx = false;
            playStripFx(npc);
        }
        if (stage < 8 || npc.height <= 0 || customWorldShown()) return;
        int h = npc.height;
        // From 80% of her height down to 56%, or to 36% at stage 9.
        client.calcEntityScreenPos(npc.x, h * 80 / 100, npc.y);
        int topX = client.spriteDrawX;
        int topY = client.spriteDrawY;
        client.calcEntityScreenPos(npc.x, (stage >= 9 ? 36 : 56) * h / 100, npc.y);
        int bottomY = client.spriteDrawY;
        // A negative position or a non-positive box height is skipped.
        if (topX >= 0 && topY >= 0 && bottomY > topY) {
            drawCensor(topX, topY, bottomY, stage, font);
        }
    }

    // -- emotes ---------------------------------------------------------------

    /** Starts the strip animation and graphic on her, falling back to
     *  STRIP_ANIM and PUFF_GFX when the server's ids are not valid. */
    public static void playStripFx(Npc npc) {
        boolean ownGfx = validGfx(fxGfx);
        // Each invalid server id falls back on its own, so a valid anim can play with PUFF_GFX.
        npc.emoteAnimation = validAnim(fxAnim) ? fxAnim : STRIP_ANIM;
        npc.displayedEmoteFrames = 0;
        npc.emoteTimeRemaining = 0;
        npc.animationDelay = 0;
        npc.currentAnimationLoops = 0;
        npc.anInt1542 = npc.remainingPath;
        npc.graphic = ownGfx ? fxGfx : PUFF_GFX;
        npc.graphicHeight = ownGfx ? fxHeight : PUFF_HEIGHT;
        // Setting the delay to the current tick starts the graphic now.
        npc.graphicDelay = Client.tick;
        npc.currentAnimation = 0;
        npc.anInt1522 = 0;
    }

    public static boolean validAnim(int id) {
        Animation[] a = Animation.animations;
        return id >= 0 && a != null && id < a.length && a[id] != null && a[id].primaryFrames != null
                && a[id].frameCount > 0;
    }

    public static boolean validGfx(int id) {
        Graphic[] g = Graphic.cache;
        return id >= 0 && g != null && id < g.length && g[id] != null && g[id].animationSequence != null
                && g[id].animationSequence.primaryFrames != null && g[id].animationSequence.frameCount > 0;
    }

    /** {gfx, anim, height} of the strip effect. */
    public static int[] pendingAccident() {
        return new int[] {fxGfx, fxAnim, fxHeight};
    }

    /** Draws a mosaic box from topY to bottomY centred on x, with a "CENSORED" tag. */
    public static void drawCensor(int x, int topY, int bottomY, int st, GameFont font) {
        int bh = bottomY - topY;
        if (bh <= 0) return;
        // For example, bh 48 at stage 8 gives a width of 45 and a block of 8. The width is never
        // under 10.
        int bw = Math.max(10, (st >= 9 ? 70 : 95) * bh / 100);
        // The block is bh/6 clamped to 3..8, e.g. bh 12 gives 3.
        int block = Math.max(3, Math.min(8, bh / 6));
        mosaic(x - bw / 2, topY, bw, bh, block);
        if (font != null) {
            String tag = "CENSORED";
            // The tag box is 12 tall, 6 wider than the text, and sits 6 above the vertical middle
            // of the mosaic.
            int tw = font.getTextWidth(tag) + 6;
            int ty = bh / 2 + topY - 6;
            Rasterizer2D.drawBox(x - tw / 2, ty, tw, 12, 0);
            font.drawText(0xFFFF00, tag, ty + 10, x);
        }
    }
}
