package com.bribevex.platform;

/**
 * An immediate-mode 2D vector painter implemented by the host: rounded rects,
 * strokes, text and text measurement. All coordinates are in logical (screen)
 * pixels; colours are packed 0xAARRGGBB ints.
 */
public interface Painter {

	/** Start a frame of work over a {@code width*height} logical surface. */
	void begin(int width, int height);

	/** Flush recorded work into the given buffer. */
	void end(int[] argb);

	/**
	 * Draw calls go between begin and end. Nothing reaches a buffer until end writes the recorded
	 * work into it.
	 */
	void fillRect(float x, float y, float w, float h, int argb);

	void fillRoundRect(float x, float y, float w, float h, float arc, int argb);

	/** Stroke the outline of a rounded rect with a width of {@code strokePx}. */
	void strokeRoundRect(float x, float y, float w, float h, float arc, float strokePx, int argb);

	/** Fill a vertical {@code top->bottom} gradient across the given box. */
	void verticalGradient(float x, float y, float w, float h, int topArgb, int bottomArgb);

	/** Draw text with its baseline at {@code baselineY}. */
	void text(String s, float x, float baselineY, float sizePx, boolean strong, int argb);

	/** Text width in pixels. */
	float textWidth(String s, float sizePx, boolean strong);

	/**
	 * The centre and radius are logical pixels. strokeCircle draws only the outline, strokePx
	 * wide.
	 */
	void fillCircle(float cx, float cy, float radius, int argb);

	void strokeCircle(float cx, float cy, float radius, float strokePx, int argb);
}
