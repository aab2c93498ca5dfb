package com.bribevex.graphics.widget;

import com.bribevex.graphics.sprite.Sprite;

/**
 * Stand-in for the engine's interface widget: the plain fields the project reads. No interface
 * archive is decoded here, so {@link #interfaceCache} stays null unless the client fills it.
 */
public class Widget {

	/** Every loaded widget by id. */
	public static Widget[] interfaceCache;

	public int id;
	/** 0 = container, 5 = sprite. */
	public int type;
	public int width;
	public int height;
	/** Child widget ids of a container and their offsets inside it. */
	public int[] children;
	public int[] childX;
	public int[] childY;
	public Sprite disabledSprite;
	/** What a model widget shows (2 = an NPC's chat head) and which one. */
	public int defaultMediaType;
	public int defaultMedia;
}
