package com.bribevex.draw;

import com.bribevex.entity.model.Model;
import com.bribevex.scene.SceneGraph;

import java.util.Arrays;

/**
 * 2x super-sampled anti-aliasing for the 3D game scene.
 *
 * <p>While AA is on, {@link #begin()} renders the frame into an oversized
 * off-screen buffer at 2x (with rasterizer projection scaled to match), and
 * {@link #end()} box-downsamples it back to the canvas. A no-op when off.
 */
public final class SceneAA {

	public static final int SS = 2; // super-sampling factor

	private static boolean active;
	private static int[] ssPixels;
	private static int ssW;
	private static int ssH;
	private static int[] ssScanOffsets;

	// Saved across the scaled scene so end()/the 2D layer see 1x state again.
	private static int[] savedPixels;
	private static int savedWidth;
	private static int savedHeight;
	private static int savedTop;
	private static int savedBottom;
	private static int savedLeft;
	private static int savedRight;
	private static int[] savedScanOffsets;
	private static int savedOriginX;
	private static int savedOriginY;
	private static int savedViewDistance;
	private static int savedMouseX;
	private static int savedMouseY;

	private SceneAA() {
	}

	public static boolean isActive() {
		return active;
	}

	/** Scene time of the last frame end() timed, in ms. */
	public static volatile double lastSceneMs;
	private static long startNanos;

	/**
	 * Begin rendering the 3D scene. With 2x SSAA selected and not already active,
	 * redirects the rasterizer to a 2x-resolution off-screen buffer and returns
	 * true; otherwise clears the canvas and returns false.
	 */
	public static boolean begin() {
		startNanos = System.nanoTime();
		// The !active check stops a second begin() from overwriting the saved 1x state before
		// end() restores it.
		if (GraphicsOptions.antiAliasing == GraphicsOptions.AA_SSAA_2X && !active) {
			int w = Rasterizer2D.width;
			int h = Rasterizer2D.height;
			int bw = w * SS;
			int bh = h * SS;
			// Reallocates only when the canvas size changes. Example: a 765x503 canvas gives a
			// 1530x1006 buffer of 1,539,180 ints.
			if (ssPixels == null || ssW != bw || ssH != bh) {
				ssPixels = new int[bw * bh];
				ssScanOffsets = new int[bh];
				for (int y = 0; y < bh; y++) {
					ssScanOffsets[y] = y * bw;
				}
				ssW = bw;
				ssH = bh;
			}

			// Save the 1x state to restore at the end.
			savedPixels = Rasterizer2D.pixels;
			savedWidth = w;
			savedHeight = h;
			savedTop = Rasterizer2D.topY;
			savedBottom = Rasterizer2D.bottomY;
			savedLeft = Rasterizer2D.leftX;
			savedRight = Rasterizer2D.bottomX;
			savedScanOffsets = Rasterizer3D.scanOffsets;
			savedOriginX = Rasterizer3D.originViewX;
			savedOriginY = Rasterizer3D.originViewY;
			savedViewDistance = SceneGraph.viewDistance;
			savedMouseX = Model.anInt1685;
			savedMouseY = Model.anInt1686;

			// Render into the 2x buffer, scaling rasterizer projection to match.
			Rasterizer2D.initDrawingArea(bh, bw, ssPixels);
			// The arguments are in the order bottom, left, right, top, the same order end() uses
			// to restore them.
			Rasterizer2D.setDrawingArea(savedBottom * SS, savedLeft * SS, savedRight * SS, savedTop * SS);
			// The buffer is reused across frames, so it is cleared here just as the non-AA path
			// clears the canvas.
			Arrays.fill(ssPixels, 0);
			Rasterizer3D.scanOffsets = ssScanOffsets;
			Rasterizer3D.originViewX = savedOriginX * SS;
			Rasterizer3D.originViewY = savedOriginY * SS;
			SceneGraph.viewDistance = savedViewDistance + 1;
			SceneGraph.clickScale = SS;
			// Keep mouse-picking aligned to the doubled raster: scale the cursor up
			// and offset it by one pixel into its 2x2 block.
			Model.anInt1685 = savedMouseX * SS + 1;
			Model.anInt1686 = savedMouseY * SS + 1;
			active = true;
			return true;
		}
		// Without AA the scene draws directly onto the canvas, so only a clear is needed.
		Rasterizer2D.clear();
		return false;
	}

	/** Finish and, if active, resolve the scene back onto the 1x canvas buffer. */
	public static void end() {
		if (active) {
			active = false;
			// Restore the 1x rasterizer state for the 2D layer.
			Rasterizer2D.initDrawingArea(savedHeight, savedWidth, savedPixels);
			Rasterizer2D.setDrawingArea(savedBottom, savedLeft, savedRight, savedTop);
			Rasterizer3D.scanOffsets = savedScanOffsets;
			Rasterizer3D.originViewX = savedOriginX;
			Rasterizer3D.originViewY = savedOriginY;
			SceneGraph.viewDistance = savedViewDistance;
			SceneGraph.clickScale = 1;
			Model.anInt1685 = savedMouseX;
			Model.anInt1686 = savedMouseY;

			// Resolve: box-filter the 2x buffer onto the canvas.
			downsample2x(ssPixels, ssW, savedPixels, savedWidth, savedHeight);
			// Drops the reference so the canvas array is not held between frames.
			savedPixels = null;
		}
		// Timed from begin(), so the figure includes the downsample.
		lastSceneMs = (System.nanoTime() - startNanos) / 1_000_000.0;
	}

	/** Box-filter a 2x buffer of width sw down to dw x dh. */
	public static void downsample2x(int[] src, int sw, int[] dst, int dw, int dh) {
		// src needs at least 2*dh rows of width sw, with sw >= 2*dw, and dst needs dw*dh entries.
		// Alpha is not carried into dst.
		for (int y = 0; y < dh; y++) {
			// Output row y reads source rows 2y and 2y+1.
			int s0 = y * 2 * sw;
			int d = y * dw;
			for (int x = 0; x < dw; x++, s0 += 2) {
				int p00 = src[s0];
				int p01 = src[s0 + 1];
				int p10 = src[s0 + sw];
				int p11 = src[s0 + sw + 1];
				// Average each 2x2 block. Red and blue are summed together in one
				// word (each field has room for four bytes), green separately; +2
				// per channel rounds before the divide by 4.
				int rbSum = (p00 & 0x00ff00ff) + (p01 & 0x00ff00ff)
						+ (p10 & 0x00ff00ff) + (p11 & 0x00ff00ff);
				int gSum = (p00 & 0x0000ff00) + (p01 & 0x0000ff00)
						+ (p10 & 0x0000ff00) + (p11 & 0x0000ff00);
				// Example: red values 255, 255, 0, 0 sum to 510; (510 + 2) >> 2 = 128. A blue sum
				// is at most 1020 + 2, which fits below bit 16, so it never carries into red.
				dst[d + x] = ((rbSum + 0x00020002) >> 2) & 0x00ff00ff
						| ((gSum + 0x00000200) >> 2) & 0x0000ff00;
			}
		}
	}
}
