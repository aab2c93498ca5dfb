/*
 * Holds one placed object's data as public mutable fields with no behaviour: its bounds, position,
 * height, renderable, footprint, mask and turn value.
 */
package com.bribevex.entity;

public final class GameObject
{

    public int     xLocLow;
    public int     xLocHigh;
    public int     yLocLow;
    public int     yLocHigh;
    public int     uid;
    public int     xPos;
    public int     yPos;
    public int     zLoc;
    public Renderable  renderable;
    public int     widthTiles;
    public int     lengthTiles;
    public byte mask;
    public int     turnValue; //rotation
    public int    tileHeight;

}
