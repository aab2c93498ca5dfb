package com.bribevex.graphics.sprite;

import com.bribevex.draw.Rasterizer2D;

/**
 * Stand-in for the engine's sprite: a block of 0xRRGGBB pixels where 0 is transparent, with the
 * offset at which it is drawn.
 */
public class Sprite {

	public int[] myPixels;
	public int myWidth;
	public int myHeight;
	public int drawOffsetX;
	public int drawOffsetY;

	public Sprite(int width, int height, int offsetX, int offsetY, int[] pixels) {
		myWidth = width;
		myHeight = height;
		drawOffsetX = offsetX;
		drawOffsetY = offsetY;
		myPixels = pixels;
	}

	/** Blends the sprite into the raster at (x, y) plus its offset; alpha is 0..256. */
	public void drawSprite(int x, int y, int alpha) {
		x += drawOffsetX;
		y += drawOffsetY;
		int x0 = Math.max(x, Rasterizer2D.leftX), x1 = Math.min(x + myWidth, Rasterizer2D.bottomX);
		int y0 = Math.max(y, Rasterizer2D.topY), y1 = Math.min(y + myHeight, Rasterizer2D.bottomY);
		int[] dst = Rasterizer2D.pixels;
		int a = Math.max(0, Math.min(256, alpha));
		for (int yy = y0; yy < y1; yy++) {
			int src = (yy - y) * myWidth - x;
			int row = yy * Rasterizer2D.width;
			for (int xx = x0; xx < x1; xx++) {
				int c = myPixels[src + xx];
				if (c != 0) {
					dst[row + xx] = a >= 256 ? c : blend(c, dst[row + xx], a);
				}
			}
		}
	}

	/** {@code src} over {@code dst} at alpha 0..256. */
	static int blend(int src, int dst, int a) {
		int rb = ((src & 0xFF00FF) * a + (dst & 0xFF00FF) * (256 - a)) >>> 8 & 0xFF00FF;
		int g = ((src & 0x00FF00) * a + (dst & 0x00FF00) * (256 - a)) >>> 8 & 0x00FF00;
		return rb | g;
	}
}
