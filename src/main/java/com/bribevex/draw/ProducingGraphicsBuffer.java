package com.bribevex.draw;

import com.bribevex.platform.ScreenGraphics;

/**
 * An offscreen 0xRRGGBB buffer that the rasterizer draws into and that is then composed
 * onto the host canvas.
 */
public final class ProducingGraphicsBuffer {
	public final int[] canvasRaster;
	public final int canvasWidth;
	public final int canvasHeight;

	public ProducingGraphicsBuffer(int width, int height) {
		canvasWidth = width;
		canvasHeight = height;
		canvasRaster = new int[width * height];
		initDrawingArea();
	}

	/** Point the 2D rasterizer at this buffer. */
	public void initDrawingArea() {
		Rasterizer2D.initDrawingArea(canvasHeight, canvasWidth, canvasRaster);
	}

	/** Compose the buffer onto the host canvas at (x, y) and present it outside a frame. */
	public void drawGraphics(int x, int y, ScreenGraphics g) {
		g.blit(canvasRaster, canvasWidth, canvasHeight, x, y);
		Presentation.afterDraw(g);
	}
}
