package com.bribevex.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The client's link to the game server over plain TCP. Every packet, both ways, is
 * {@code u8 opcode, u16 length (big-endian), payload}; a string is a u8 length and one byte
 * per character. Packets read from the server wait in a queue for the game thread.
 */
public final class PacketSender {
	/** Client to server. */
	public static final int LOGIN = 1, COMMAND = 2, CHAT = 3;
	/** Server to client; {@link #LOST} is queued when the connection ends. */
	public static final int LOGIN_RESULT = 1, MESSAGE = 2, CLOSE_INTERFACE = 3, LOST = -1;

	public static final int CONNECT_TIMEOUT_MS = 10000;

	public static final class Packet {
		public final int opcode;
		public final byte[] payload;
		private int pos;

		Packet(int opcode, byte[] payload) {
			this.opcode = opcode;
			this.payload = payload;
		}

		public int u8() {
			return payload[pos++] & 0xFF;
		}

		public String str() {
			int n = u8();
			String s = new String(payload, pos, n, java.nio.charset.StandardCharsets.ISO_8859_1);
			pos += n;
			return s;
		}
	}

	private Socket socket;
	private OutputStream out;
	/** Each connection has its own queue, so a closed link's last packets never reach the next one. */
	private volatile ConcurrentLinkedQueue<Packet> inbox = new ConcurrentLinkedQueue<>();

	/**
	 * Connect to {@code host:port} and send the login; then read packets on the calling thread
	 * until the connection ends, when {@link #LOST} is queued. A failed connect throws.
	 */
	public void login(String address, String username, String password) throws IOException {
		int colon = address.lastIndexOf(':');
		String host = colon < 0 ? address : address.substring(0, colon);
		int port = colon < 0 ? 43594 : Integer.parseInt(address.substring(colon + 1));
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
		s.setTcpNoDelay(true);
		ConcurrentLinkedQueue<Packet> queue = new ConcurrentLinkedQueue<>();
		synchronized (this) {
			close();
			socket = s;
			out = s.getOutputStream();
			inbox = queue;
		}
		send(LOGIN, username, password);
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		try {
			while (true) {
				int opcode = in.read();
				if (opcode < 0) {
					break;
				}
				byte[] payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
				queue.add(new Packet(opcode, payload));
			}
		} catch (IOException closed) {
			// A reset or a local close ends the link like an end of stream.
		} finally {
			queue.add(new Packet(LOST, new byte[0]));
			synchronized (this) {
				if (socket == s) {
					close();
				}
			}
		}
	}

	/** The next packet from the server, or null. */
	public Packet poll() {
		return inbox.poll();
	}

	public void sendCommand(String command) {
		send(COMMAND, command);
	}

	public void sendChat(String text) {
		send(CHAT, text);
	}

	/** Send one packet of strings; dropped when there is no connection. */
	public synchronized void send(int opcode, String... strings) {
		if (out == null) {
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String s : strings) {
			int n = Math.min(255, s.length());
			body.write(n);
			for (int i = 0; i < n; i++) {
				body.write(s.charAt(i));
			}
		}
		int len = body.size();
		try {
			out.write(new byte[] {(byte) opcode, (byte) (len >> 8), (byte) len});
			body.writeTo(out);
			out.flush();
		} catch (IOException e) {
			// The reader sees the broken link and queues LOST.
			close();
		}
	}

	public synchronized boolean connected() {
		return out != null;
	}

	public synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
		socket = null;
		out = null;
	}
}
