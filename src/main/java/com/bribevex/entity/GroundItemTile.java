/*
 * Field-only holder for a tile position, a drop height, a uid and three stacked renderables.
 */
package com.bribevex.entity;

public final class GroundItemTile
{

    public int xPos;
    public int yPos;
    public int zPos;
    public int itemDropHeight;
    public int uid;
    public Renderable topNode;
    public Renderable middleNode;
    public Renderable lowerNode;

    public GroundItemTile() {

    }
}
