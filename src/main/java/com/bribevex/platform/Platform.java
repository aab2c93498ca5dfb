package com.bribevex.platform;

import com.bribevex.draw.Rasterizer2D;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * The platform-dependent operations the shared client needs: screen size, key
 * names, image decoding, colour conversion, ring drawing and opening URLs.
 * Host-facing work is delegated to the {@link AndroidBridge.Frontend}.
 */
public final class Platform {
	private Platform() {}

	public static String name() {
		return "android";
	}

	/** The logical screen size from the host, or a default when no host is installed. */
	public static int screenWidth() {
		// The 960x540 default keeps layout working before the host installs a frontend.
		return AndroidBridge.installed() ? AndroidBridge.frontend().logicalWidth() : 960;
	}

	public static int screenHeight() {
		return AndroidBridge.installed() ? AndroidBridge.frontend().logicalHeight() : 540;
	}

	/** Human-readable name for an AWT-style key code (letters, digits, F-keys and a few others). */
	public static String keyText(int keyCode) {
		// The key codes 65-90 and 48-57 equal the characters A-Z and 0-9.
		if (keyCode >= 65 && keyCode <= 90 || keyCode >= 48 && keyCode <= 57) {
			return String.valueOf((char) keyCode);
		}
		if (keyCode >= 112 && keyCode <= 123) { // F1-F12
			// Code 112 gives "F1" and 123 gives "F12".
			return "F" + (keyCode - 112 + 1);
		}
		switch (keyCode) {
			case 27: return "Escape";
			case 10: return "Enter";
			case 8: return "Backspace";
			case 32: return "Space";
			default: return "Unknown keyCode: 0x" + Integer.toHexString(keyCode);
		}
	}

	/** Extended-key code for a typed character: a-z maps to its uppercase code,
	 *  A-Z / 0-9 / space map to themselves, and anything else becomes
	 *  0x01000000 + the char code. */
	public static int extendedKeyCodeForChar(int c) {
		// Lower case shares the upper-case code, so 'a' (97) gives 65.
		if (c >= 'a' && c <= 'z') {
			return c - 'a' + 'A';
		}
		if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == ' ') {
			return c;
		}
		// For example, '!' (33) becomes 0x01000021.
		return 0x01000000 + c;
	}

	/** Decode encoded image bytes to pixels via the host codec. */
	public static ImagePixels decodeImage(byte[] data, Object ctx) throws Exception {
		// The host returns null for unsupported bytes. Turning that into an exception means this
		// never returns null. ctx is unused.
		ImagePixels p = AndroidBridge.frontend().decode(data, 0, data.length);
		if (p == null) {
			throw new IOException("not an image");
		}
		return p;
	}

	/** Decode an image from a file. */
	public static ImagePixels decodeImageFile(String path) throws Exception {
		byte[] data;
		try (FileInputStream in = new FileInputStream(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8 * 1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			data = out.toByteArray();
		}
		return decodeImage(data, null);
	}

	/**
	 * Unlike decodeImage, this returns null for undecodable bytes. The stream is read to its end
	 * but not closed.
	 */
	public static ImagePixels decodeArgb(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8 * 1024];
		int n;
		while ((n = is.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		byte[] data = out.toByteArray();
		return AndroidBridge.frontend().decode(data, 0, data.length);
	}

	/**
	 * Colour from HSB without AWT: hue/sat/bri in [0,1] -> a packed ARGB int
	 * (alpha 0xFF).
	 */
	public static int hsbToRgb(float hue, float saturation, float brightness) {
		int r = 0, g = 0, b = 0;
		// Zero saturation is a grey, so every channel takes the brightness.
		if (saturation == 0) {
			r = g = b = (int) (brightness * 255.0f + 0.5f);
		} else {
			// Only the fractional part of hue counts, so 1.25 acts as 0.25. h picks the sector 0-5
			// and f is the position within it.
			float h = (hue - (float) Math.floor(hue)) * 6.0f;
			float f = h - (float) Math.floor(h);
			float p = brightness * (1.0f - saturation);
			float q = brightness * (1.0f - saturation * f);
			float t = brightness * (1.0f - (saturation * (1.0f - f)));
			// For example, hue 0.5 with saturation 1 and brightness 1 gives h 3, p 0 and q 1, so
			// the result is (0, 255, 255).
			switch ((int) h) {
				case 0:
					r = (int) (brightness * 255.0f + 0.5f);
					g = (int) (t * 255.0f + 0.5f);
					b = (int) (p * 255.0f + 0.5f);
					break;
				case 1:
					r = (int) (q * 255.0f + 0.5f);
					g = (int) (brightness * 255.0f + 0.5f);
					b = (int) (p * 255.0f + 0.5f);
					break;
				case 2:
					r = (int) (p * 255.0f + 0.5f);
					g = (int) (brightness * 255.0f + 0.5f);
					b = (int) (t * 255.0f + 0.5f);
					break;
				case 3:
					r = (int) (p * 255.0f + 0.5f);
					g = (int) (q * 255.0f + 0.5f);
					b = (int) (brightness * 255.0f + 0.5f);
					break;
				case 4:
					r = (int) (t * 255.0f + 0.5f);
					g = (int) (p * 255.0f + 0.5f);
					b = (int) (brightness * 255.0f + 0.5f);
					break;
				case 5:
					r = (int) (brightness * 255.0f + 0.5f);
					g = (int) (p * 255.0f + 0.5f);
					b = (int) (q * 255.0f + 0.5f);
					break;
				default:
					break;
			}
		}
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	/** A drawing target holding the current software raster; {@link #fillRing}
	 *  composites onto it. */
	public static Object vectorGraphics(boolean antialias) {
		// antialias is ignored. The target snapshots Rasterizer2D's buffer and clip at this call.
		return new RasterTarget();
	}

	/**
	 * The target holds only references, so there is nothing to release.
	 */
	public static void disposeVectorGraphics(Object graphics) { }

	/** Fill a ring sector (outer disc minus inner disc, limited to {@code angle}
	 *  degrees) into the raster target's pixel buffer, blending {@code (r,g,b,alpha)}
	 *  over the existing pixel. Edges are anti-aliased with 2x2 sub-sample coverage. */
	public static void fillRing(Object graphics, int outerX, int outerY, int outerSize,
	                            int innerX, int innerY, int innerSize, int angle,
	                            int r, int g, int b, int alpha) {
		RasterTarget t = (RasterTarget) graphics;
		// A missing raster, a non-positive angle or a non-positive alpha draws nothing.
		if (t.pixels == null || angle <= 0 || alpha <= 0) {
			return;
		}
		final double oCx = outerX + outerSize / 2.0;
		final double oCy = outerY + outerSize / 2.0;
		// Squared radii are compared with squared distances, which avoids a square root per
		// sample.
		final double or2 = (outerSize / 2.0) * (outerSize / 2.0);
		final double iCx = innerX + innerSize / 2.0;
		final double iCy = innerY + innerSize / 2.0;
		final double ir2 = (innerSize / 2.0) * (innerSize / 2.0);
		// Angles past 360 draw a full ring.
		final double sweep = Math.min(360, angle);

		// Only the ring's own bounding box (clipped to the raster), not the whole buffer.
		int x0 = Math.max(t.left, outerX);
		int y0 = Math.max(t.top, outerY);
		// The +1 includes the pixel straddling the outer edge. The end is capped by both the clip
		// and the buffer size.
		int x1 = Math.min(Math.min(t.right, t.width), outerX + outerSize + 1);
		int y1 = Math.min(Math.min(t.bottom, t.height), outerY + outerSize + 1);

		final int rgb = r << 16 | g << 8 | b;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				// 2x2 sub-sample coverage: the number of sub-samples that fall inside
				// the ring. Boundary pixels get fractional coverage.
				int cov = 0;
				for (int s = 0; s < 4; s++) {
					// Samples sit at quarter offsets: pixel (10,4) samples (10.25,4.25),
					// (10.75,4.25), (10.25,4.75) and (10.75,4.75).
					final double px = x + 0.25 + (s & 1) * 0.5;
					final double py = y + 0.25 + (s >> 1) * 0.5;
					final double dox = px - oCx;
					final double doy = py - oCy;
					if (dox * dox + doy * doy > or2) {
						continue; // beyond the outer disc -> outside the ring
					}
					final double dix = px - iCx;
					final double diy = py - iCy;
					if (dix * dix + diy * diy < ir2) {
						continue; // inside the inner hole -> not the ring
					}
					if (sweep < 360) {
						// Angles run clockwise from straight up, because screen y grows downward.
						// Right of centre is 90 and below is 180.
						double a = Math.toDegrees(Math.atan2(dox, -doy));
						if (a < 0) {
							a += 360;
						}
						if (a > sweep) {
							continue; // outside the sweep angle
						}
					}
					cov++;
				}
				if (cov == 0) {
					continue;
				}
				// For example, alpha 200 with 3 of 4 samples covered blends at 150.
				int a = alpha * cov / 4;
				final int idx = t.width * y + x;
				final int bg = t.pixels[idx];
				// Per-channel blend in one multiply (0xFF00FF trick): (src*a + dst*(256-a))/256
				final int rb = ((0xFF00FF & rgb) * a + (0xFF00FF & bg) * (256 - a)) >> 8 & 0xFF00FF;
				final int g2 = ((0xFF00 & rgb) * a + (0xFF00 & bg) * (256 - a)) >> 8 & 0xFF00;
				// The written pixel keeps no alpha byte.
				t.pixels[idx] = rb | g2;
			}
		}
	}

	/** Open a URL in the system browser. */
	public static void browse(URI uri) {
		// Without an installed host the request is dropped silently.
		if (AndroidBridge.installed()) {
			AndroidBridge.frontend().openUrl(uri.toASCIIString());
		}
	}

	/** Snapshot of the current Rasterizer2D target and clip bounds. */
	private static final class RasterTarget {
		/**
		 * The array reference is shared, so pixel writes land in the current raster. A later
		 * change of Rasterizer2D's buffer or clip is not seen.
		 */
		final int[] pixels = Rasterizer2D.pixels;
		final int width = Rasterizer2D.width;
		final int height = Rasterizer2D.height;
		final int left = Rasterizer2D.leftX;
		final int top = Rasterizer2D.topY;
		final int right = Rasterizer2D.bottomX;
		final int bottom = Rasterizer2D.bottomY;
	}
}
