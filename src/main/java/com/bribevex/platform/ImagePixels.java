package com.bribevex.platform;

/**
 * A decoded image: {@code width*height} packed 0xAARRGGBB pixels, row-major and not
 * premultiplied. The array is kept by reference, so a producer may reuse one buffer.
 */
public final class ImagePixels {
	public final int width;
	public final int height;
	public final int[] pixels;

	public ImagePixels(int width, int height, int[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}
}
