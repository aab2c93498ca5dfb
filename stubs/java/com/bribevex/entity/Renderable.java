package com.bribevex.entity;

import com.bribevex.entity.model.Model;

/**
 * Stand-in for the engine's renderable: anything the scene can draw supplies its model for the
 * current frame.
 */
public class Renderable
{
    public Renderable()
    {
    }

    /** The model to draw this frame, or null when there is none. */
    public Model getRotatedModel()
    {
        return null;
    }
}
