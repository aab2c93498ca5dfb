package com.bribevex.platform;

/**
 * The link between platform-independent code and the Android host. The host
 * installs a {@link Frontend}; operations that touch the OS or the screen are
 * delegated to it.
 */
public final class AndroidBridge {
	private AndroidBridge() {}

	/**
	 * Volatile so that an install on one thread is visible to the other threads without locking.
	 */
	private static volatile Frontend frontend;

	/** Registers the host frontend. */
	public static void install(Frontend f) {
		frontend = f;
	}

	/** The registered host; throws if the host never installed one. */
	public static Frontend frontend() {
		// Read once into a local so the null check and the return use the same value.
		Frontend f = frontend;
		if (f == null) {
			throw new IllegalStateException("AndroidBridge.install was not called");
		}
		return f;
	}

	/**
	 * Lets callers fall back instead of hitting the exception in frontend().
	 */
	public static boolean installed() {
		return frontend != null;
	}

	/**
	 * The host services the shared client calls.
	 */
	public interface Frontend {
		/** Logical client canvas width. */
		int logicalWidth();

		/** Logical client canvas height. */
		int logicalHeight();

		/**
		 * Upload a completed logical frame to the presentation surface.
		 * {@code argb} is {@code width*height}, 0xAARRGGBB.
		 */
		void present(int[] argb, int width, int height);

		/**
		 * Decode encoded image bytes to packed ARGB. Returns the decoded
		 * {@link ImagePixels}, or {@code null} if the bytes are not a supported image.
		 */
		ImagePixels decode(byte[] data, int offset, int length);

		/** A 2D vector painter (rounded rects, text, circles). */
		Painter painter();

		/** Open a URL in the system browser. */
		void openUrl(String url);
	}
}
