package com.bribevex.entity;

import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;
import com.bribevex.lansanor.GloriaGag;

/**
 * Stand-in for the engine's NPC entity: its definition, position and the emote and graphic
 * state that GloriaGag starts. Its model comes from the definition GloriaGag picks.
 */
public final class Npc extends Renderable
{
    public NpcDefinition desc;
    /** Index in the server's NPC list. */
    public int serverIndex = -1;
    /** Model height of the last built model. */
    public int height;
    /** Fine scene coordinates. */
    public int x;
    public int y;

    public int emoteAnimation = -1;
    public int displayedEmoteFrames;
    public int emoteTimeRemaining;
    public int animationDelay;
    public int currentAnimationLoops;
    public int anInt1542;
    public int remainingPath;
    public int graphic = -1;
    public int graphicHeight;
    public int graphicDelay;
    public int currentAnimation;
    public int anInt1522;

    @Override
    public Model getRotatedModel()
    {
        if (desc == null)
        {
            return null;
        }
        NpcDefinition def = GloriaGag.worldDef(this);
        Model model;
        try
        {
            model = def.getModel();
        }
        catch (RuntimeException e)
        {
            NpcDefinition fallback = GloriaGag.fallbackDef(this, def, e);
            if (fallback == null)
            {
                throw e;
            }
            model = fallback.getModel();
        }
        if (model != null)
        {
            height = modelHeight(model);
        }
        return model;
    }

    /** Height above the feet; up is negative y. */
    private static int modelHeight(Model model)
    {
        int top = 0;
        for (int v = 0; v < model.numVertices; v++)
        {
            top = Math.min(top, model.vertexY[v]);
        }
        return -top;
    }
}
