package com.bribevex.scene;

import com.bribevex.entity.GameObject;
import com.bribevex.entity.Renderable;

/**
 * Stand-in for the engine's scene graph. There is no 3D world here: the scene only keeps the
 * objects added to it, and the view settings that GraphicsOptions and SceneAA adjust.
 */
public final class SceneGraph {

	/** Scene draw distance in tiles (GraphicsOptions, 20..40). */
	public static int renderDistance = 40;
	/** log2 of the projection distance; SceneAA adds 1 for its doubled raster. */
	public static int viewDistance = 9;
	/** Raster pixels per screen pixel (2 during SceneAA), for mouse picking. */
	public static int clickScale = 1;

	private static final int MAX_OBJECTS = 5000;

	/** The objects added to the scene, in order of adding. */
	public final GameObject[] objects = new GameObject[MAX_OBJECTS];
	public int objectCount;

	/**
	 * Adds a moving renderable centred on fine position (x, y) at height z, covering the tiles
	 * within size units of it. False when the scene is full.
	 */
	public boolean addAnimableA(int plane, int rotation, int z, int uid, int y, int size, int x,
			Renderable renderable, boolean flag) {
		if (renderable == null || objectCount >= MAX_OBJECTS) {
			return false;
		}
		GameObject o = new GameObject();
		o.zLoc = plane;
		o.xPos = x;
		o.yPos = y;
		o.tileHeight = z;
		o.uid = uid;
		o.turnValue = rotation;
		o.renderable = renderable;
		o.xLocLow = (x - size) >> 7;
		o.xLocHigh = (x + size) >> 7;
		o.yLocLow = (y - size) >> 7;
		o.yLocHigh = (y + size) >> 7;
		o.widthTiles = o.xLocHigh - o.xLocLow + 1;
		o.lengthTiles = o.yLocHigh - o.yLocLow + 1;
		objects[objectCount++] = o;
		return true;
	}
}
