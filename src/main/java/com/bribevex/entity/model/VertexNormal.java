package com.bribevex.entity.model;

/**
 * The VertexNormal class stores the X, Y and Z normal components and the magnitude.
 */
public final class VertexNormal
{
    /**
     * Default constructor for Vertex Normal
     */
    public VertexNormal()
    {

    }

    /**
     * The normal x component
     */
    public int normalX;

    /**
     * The normal y component
     */
    public int normalY;

    /**
     * The normal z component
     */
    public int normalZ;

    /**
     * The vertex normal magnitude
     */
    public int magnitude;
}
