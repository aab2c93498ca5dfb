package com.bribevex.lansanor.ui.mysterybox;

/**
 * The reel's animation curve: a cubic-ease-out scroll of the strip position from a
 * start near the head of the strip to the stopping tile over {@link #SPIN_MS}.
 * Pure functions of (stopIndex, elapsedMs) - no clock - so the curve can be driven
 * by elapsed time explicitly.
 */
public final class ReelMath
{
	/** Duration of a spin in milliseconds. */
	public static final int SPIN_MS = 4600;

	/**
	 * Static helpers only; no instances.
	 */
	private ReelMath() {}

	/** Cubic ease-out of a duration fraction {@code u} in [0,1]; monotonic, 0 -> 0, 1 -> 1,
	 *  decelerating toward the end (out-cubic). */
	public static double ease(double u)
	{
		if (u <= 0) return 0;
		if (u >= 1) return 1;
		double inv = 1 - u;
		return 1 - inv * inv * inv;
	}

	/** Starting strip position for a spin: the centre of the tile 20 before the stop,
	 *  clamped to the range 0.5 .. 4.5 so it never runs off the head. */
	public static double startPosition(int stopIndex)
	{
		// Stop 30 gives 10.5, clamped to 4.5 for a 26-tile run; stop 3 gives -16.5, clamped to
		// 0.5.
		double s = stopIndex - 20 + 0.5;
		return Math.max(0.5, Math.min(s, 4.5));
	}

	/** Settle strip position: the centre of the stopping tile. */
	public static double endPosition(int stopIndex)
	{
		return stopIndex + 0.5;
	}

	/** Marker-frame position at {@code elapsedMs}: eases from {@link #startPosition}
	 *  to {@link #endPosition}. Clamped to the end once {@code elapsedMs >= SPIN_MS}. Negative
	 *  or zero {@code elapsedMs} returns the start position. */
	public static double position(int stopIndex, long elapsedMs)
	{
		double start = startPosition(stopIndex);
		double end = endPosition(stopIndex);
		// Past the duration the exact end is returned rather than an eased value that could miss
		// it through rounding.
		if (elapsedMs >= SPIN_MS) return end;
		double u = elapsedMs / (double) SPIN_MS;
		return start + (end - start) * ease(u);
	}

	/** Scroll velocity (tiles/second) at {@code elapsedMs} on the eased path - the derivative
	 *  of {@link #position}: {@code 3*(end-start)*(1-u)^2} over the spin duration. It peaks at
	 *  the start and falls to zero at the settle. Returns 0 outside the spin window. */
	public static double speed(int stopIndex, long elapsedMs)
	{
		if (elapsedMs >= SPIN_MS || elapsedMs < 0) return 0;
		double u = elapsedMs / (double) SPIN_MS;
		double dx = endPosition(stopIndex) - startPosition(stopIndex);
		// Dividing by 4.6 s turns the per-duration slope into tiles per second: stop 30 (26 tiles)
		// starts at 3*26/4.6 ≈ 17 tiles/s.
		return 3.0 * dx * (1 - u) * (1 - u) / (SPIN_MS / 1000.0);
	}

	/** Strip index of the tile containing {@code position}. */
	public static int tileAt(double position)
	{
		// Floor rather than a cast so negative positions land in the tile to the left.
		return (int) Math.floor(position);
	}

	/** Centre-x (pixels, same space as {@code markerX}) of strip tile {@code index} given
	 *  the eased {@code position}, {@code markerX}, and the tile {@code stride}. */
	public static double tileCenterX(int index, double position, double markerX, double stride)
	{
		// A tile sits exactly under the marker when position is index + 0.5, as endPosition
		// produces.
		return markerX + (index + 0.5 - position) * stride;
	}

	/** The elapsed time a skip jumps to (== {@link #SPIN_MS}). */
	public static long skipTo()
	{
		// Jumping to SPIN_MS makes position return the exact end and speed return 0.
		return SPIN_MS;
	}
}
