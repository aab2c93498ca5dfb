package com.bribevex.lansanor.ui;

/**
 * Minimal big-endian reader over a received packet payload.
 *
 * <p>{@link MalformedException} is thrown when the stream runs past the end of the payload or when
 * a count exceeds a caller-supplied allocation cap.
 */
public final class LansanorUiReader {
	private final byte[] data;
	private final int end;
	private int pos;

	public LansanorUiReader(byte[] data, int length) {
		this.data = data;
		// Clamping to the array length means a declared length larger than the buffer cannot push
		// reads out of bounds. A negative length makes every read throw.
		this.end = Math.min(length, data.length);
	}

	public int u8() throws MalformedException {
		if (pos + 1 > end) {
			throw new MalformedException("u8 past end at " + pos);
		}
		return data[pos++] & 0xff;
	}

	public int u16() throws MalformedException {
		if (pos + 2 > end) {
			throw new MalformedException("u16 past end at " + pos);
		}
		int v = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
		pos += 2;
		return v;
	}

	public String str(int max) throws MalformedException {
		int len = u8();
		if (len > max) {
			throw new MalformedException("string length " + len + " > " + max);
		}
		// The length is checked against the cap and the remaining bytes before the char array is
		// allocated.
		if (pos + len > end) {
			throw new MalformedException("string past end at " + pos);
		}
		char[] c = new char[len];
		for (int i = 0; i < len; i++) {
			// Each byte maps straight to one char from 0 to 255, with no multi-byte decoding.
			c[i] = (char) (data[pos + i] & 0xff);
		}
		pos += len;
		return new String(c);
	}

	/** A count byte, rejected when it claims more items than the allocation cap allows. */
	public int count8(int max) throws MalformedException {
		int n = u8();
		if (n > max) {
			throw new MalformedException("count " + n + " > " + max);
		}
		return n;
	}

	public int count16(int max) throws MalformedException {
		int n = u16();
		if (n > max) {
			throw new MalformedException("count " + n + " > " + max);
		}
		return n;
	}

	public int remaining() {
		return end - pos;
	}

	public static final class MalformedException extends Exception {
		public MalformedException(String message) {
			super(message);
		}
	}
}
