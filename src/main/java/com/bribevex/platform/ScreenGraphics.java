package com.bribevex.platform;

import java.util.Arrays;

/**
 * A small software framebuffer for the screen: sizing, image composition
 * ({@link #drawImage}) and presentation ({@link #present}). Everything is packed
 * {@code 0xAARRGGBB} with an opaque source.
 */
public final class ScreenGraphics {
	/**
	 * The frame starts at 0x0, so the first setSize always allocates.
	 */
	private int[] frame = new int[0];
	private int width;
	private int height;

	/** Resize (and clear on any size change) to the new presentation resolution. */
	public void setSize(int width, int height) {
		// Sizes below 1 are clamped to 1, so the frame is never empty after a resize.
		int w = Math.max(1, width);
		int h = Math.max(1, height);
		if (w != this.width || h != this.height) {
			this.width = w;
			this.height = h;
			this.frame = new int[w * h];
			Arrays.fill(this.frame, 0xFF000000);
		}
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	/**
	 * Composite an opaque ARGB source ({@code srcW*srcH}) onto the frame at
	 * {@code (x, y)}, clipped to the frame bounds.
	 */
	public void blit(int[] src, int srcW, int srcH, int x, int y) {
		// The destination rectangle is clipped to the frame. A source lying wholly outside returns
		// early.
		int x0 = Math.max(0, x);
		int y0 = Math.max(0, y);
		int x1 = Math.min(width, x + srcW);
		int y1 = Math.min(height, y + srcH);
		if (x0 >= x1 || y0 >= y1) {
			return;
		}
		int[] dst = frame;
		int n = x1 - x0;
		for (int yy = y0; yy < y1; yy++) {
			// The source index skips clipped rows and columns, so x = -3 starts at source column
			// 3.
			int s = (yy - y) * srcW + (x0 - x);
			int d = yy * width + x0;
			for (int i = 0; i < n; i++) {
				// Alpha is forced opaque, so any source alpha is ignored.
				dst[d + i] = src[s + i] | 0xFF000000;
			}
		}
	}

	/** Compose a decoded image at {@code (x, y)}; the observer is ignored. */
	public boolean drawImage(ImagePixels image, int x, int y, Object observer) {
		if (image != null) {
			blit(image.pixels, image.width, image.height, x, y);
		}
		return true;
	}

	/** Present the composed frame through the host bridge (no-op if not installed). */
	public void present() {
		// Width stays 0 until setSize runs, so an unsized frame is never sent.
		if (AndroidBridge.installed() && width > 0) {
			AndroidBridge.frontend().present(frame, width, height);
		}
	}
}
