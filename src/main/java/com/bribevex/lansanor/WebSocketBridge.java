/*
 * Bridges Java networking and UI reporting to native methods, presenting a native web socket as an
 * ordinary Socket whose streams carry bytes as chars 0 to 255. The constructor waits for the
 * native connection to open before building the streams. In polls native reads into a string
 * buffer, and Out sends each write as one string. The report methods stop calling their native
 * method for the rest of the run once it has thrown.
 */
package com.bribevex.lansanor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public final class WebSocketBridge {
	/**
	 * Each flag is set the first time its native call throws, and its report method then returns
	 * without calling it again.
	 */
	private static volatile boolean textInputMissing;
	private static volatile boolean viewSizeMissing;
	private static volatile boolean dragZonesMissing;

	private WebSocketBridge() {}

	public static native int open(String url);
	public static native void send(int id, String data);
	public static native String read(int id, int max);
	public static native int state(int id);
	public static native void close(int id);
	public static native String viewSize();
	public static native void dragZones(String formatted);
	public static native void status(String message);
	public static native void textInput(int kind, String zones);

	/**
	 * Any Throwable from the native call is swallowed, so a status message can never fail its
	 * caller.
	 */
	public static void showStatus(String message) {
		try {
			status(message);
		} catch (Throwable ignored) {
		}
	}

	public static void reportTextInput(int kind, String zones) {
		if (textInputMissing) {
			return;
		}
		try {
			textInput(kind, zones);
		} catch (Throwable t) {
			textInputMissing = true;
		}
	}

	public static void reportDragZones(String formatted) {
		if (dragZonesMissing) {
			return;
		}
		try {
			dragZones(formatted);
		} catch (Throwable t) {
			dragZonesMissing = true;
		}
	}

	/**
	 * Boolean.getBoolean is true only when the property text equals "true", ignoring case, so an
	 * unset property means false.
	 */
	public static boolean isWebClient() {
		return Boolean.getBoolean("lansanor.web");
	}

	public static boolean webResizable() {
		return isWebClient() && Boolean.getBoolean("lansanor.webResizable");
	}

	public static String url() {
		return System.getProperty("lansanor.ws", "wss://game-server.example/ws");
	}

	/**
	 * The char-range String.getBytes keeps the low 8 bits of each char, so together with
	 * bytesToLatin1 every byte value from 0 to 255 round-trips as exactly one char.
	 */
	static void latin1ToBytes(String src, int from, int len, byte[] dst, int off) {
		src.getBytes(from, from + len, dst, off);
	}

	static String bytesToLatin1(byte[] b, int off, int len) {
		return new String(b, off, len, StandardCharsets.ISO_8859_1);
	}

	public static final class WebSocketSocket extends Socket {
		private final int id;
		private final InputStream in;
		private final OutputStream out;
		private volatile boolean closed;
		private volatile int timeoutMs = 30_000;

		/**
		 * The native handle is opened first, then its state is polled every 10 ms; state 1 means
		 * ready, while state 3 or passing the 15 s deadline closes the handle and fails.
		 */
		public WebSocketSocket(String url) throws IOException {
			this.id = WebSocketBridge.open(url);

			final long deadline = System.currentTimeMillis() + 15_000L;
			while (true) {
				int s = WebSocketBridge.state(id);
				if (s == 1) break;
				if (s == 3 || System.currentTimeMillis() > deadline) {
					WebSocketBridge.close(id);
					throw new IOException("Couldn't connect to the game server");
				}
				sleep(10L);
			}
			this.in = new In();
			this.out = new Out();
		}

		@Override public InputStream getInputStream() { return in; }
		@Override public OutputStream getOutputStream() { return out; }
		/**
		 * Only In.fill reads this value, so a new timeout applies from the next blocking read.
		 */
		@Override public void setSoTimeout(int ms) { this.timeoutMs = ms; }
		@Override public int getSoTimeout() { return timeoutMs; }
		@Override public void setTcpNoDelay(boolean on) {}
		@Override public boolean isConnected() { return !closed; }
		@Override public boolean isClosed() { return closed; }

		@Override
		public synchronized void close() {
			if (!closed) {
				closed = true;
				WebSocketBridge.close(id);
			}
		}

		private static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				// Interrupts are not propagated; the flag is restored so the caller can still see
				// it after the polling loop resumes.
				Thread.currentThread().interrupt();
			}
		}

		private final class In extends InputStream {
			/**
			 * Holds the current native chunk, and pos is the next char to hand out; an empty
			 * buffer forces a native read.
			 */
			private String buf = "";
			private int pos;

			private boolean fill() throws IOException {
				// A timeout of zero or less waits forever, matching Socket's meaning of zero.
				final long deadline = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
				while (pos >= buf.length()) {
					if (closed) return false;
					String next = WebSocketBridge.read(id, 65536);
					if (next != null && !next.isEmpty()) {
						buf = next;
						pos = 0;
						return true;
					}
					// An empty read on a closed handle ends the stream with false, so read returns
					// -1 rather than timing out.
					if (WebSocketBridge.state(id) == 3) return false;
					if (System.currentTimeMillis() > deadline) throw new SocketTimeoutException("Read timed out");
					sleep(1L);
				}
				return true;
			}

			@Override
			public int read() throws IOException {
				if (!fill()) return -1;
				return buf.charAt(pos++) & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0) return 0;
				if (!fill()) return -1;
				// Copies only what remains in the current chunk, so a read may return fewer bytes
				// than len without waiting for the next chunk.
				int n = Math.min(len, buf.length() - pos);
				WebSocketBridge.latin1ToBytes(buf, pos, n, b, off);
				pos += n;
				return n;
			}

			@Override
			public int available() {
				// Makes at most one native read and never sleeps, so it returns 0 when no chunk is
				// ready.
				if (pos >= buf.length() && !closed) {
					String next = WebSocketBridge.read(id, 65536);
					if (next != null && !next.isEmpty()) {
						buf = next;
						pos = 0;
					}
				}
				return buf.length() - pos;
			}
		}

		private final class Out extends OutputStream {
			@Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// The handle state is checked on each write, so writes after a remote close fail
				// instead of being sent.
				if (closed || WebSocketBridge.state(id) == 3) {
					throw new IOException("Connection closed");
				}
				WebSocketBridge.send(id, WebSocketBridge.bytesToLatin1(b, off, len));
			}
		}
	}
}
