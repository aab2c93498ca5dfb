/*
 * Stand-in for the game server, which is not rebuilt: a plain TCP server for one client at a time
 * (a new connection replaces the old one). Run: java stubs/server/GameServer.java [port]
 *
 * Each packet, both ways: u8 opcode, u16 length (big-endian), payload. Strings are a u8 length and
 * one byte per char (Latin-1).
 *   client -> server: 1 login (str username, str password), 2 command (str), 3 chat (str).
 *   server -> client: 1 login result (u8 ok, str message), 2 message (str), 3 close interface,
 *                     129 one Lansanor UI frame (header: 1, screen, type, chunk, chunks; then data).
 * Every packet received is printed. Console lines send to the connected client:
 *   ui <screen> <type> <fields>   fields u8:N u16:N u32:N str:"text" hex:0a0b, packed in order
 *   msg <text>   close   kick
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class GameServer {
	/** Opcodes: client -> server, then server -> client. */
	static final int LOGIN = 1, COMMAND = 2, CHAT = 3;
	static final int LOGIN_RESULT = 1, MESSAGE = 2, CLOSE = 3, UI_FRAME = 129;
	static final int MAX_CHUNK_DATA = 3800, MAX_CHUNKS = 16;

	static volatile Socket client;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 43594;
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		System.out.println("game server stand-in on 127.0.0.1:" + port);
		Thread console = new Thread(GameServer::console, "console");
		console.setDaemon(true);
		console.start();
		while (true) {
			Socket s = server.accept();
			Socket old = client;
			client = s;
			if (old != null) {
				old.close();
			}
			System.out.println("connected " + s.getRemoteSocketAddress());
			new Thread(() -> serve(s), "client").start();
		}
	}

	/** Reads and prints the client's packets until its socket closes. */
	static void serve(Socket s) {
		try (DataInputStream in = new DataInputStream(s.getInputStream())) {
			while (true) {
				int op = in.readUnsignedByte();
				byte[] p = new byte[in.readUnsignedShort()];
				in.readFully(p);
				int[] pos = {0};
				try {
					if (op == LOGIN) {
						String name = str(p, pos), pass = str(p, pos);
						System.out.println("login " + name);
						boolean ok = !name.isEmpty() && !pass.isEmpty();
						send(s, LOGIN_RESULT, concat(new byte[] {(byte) (ok ? 1 : 0)},
								str(ok ? "Welcome to Lansanor, " + name + "." : "Enter your username and password.")));
					} else if (op == COMMAND) {
						System.out.println("command " + str(p, pos));
					} else if (op == CHAT) {
						System.out.println("chat " + str(p, pos));
					} else {
						System.out.println("packet " + op + " (" + p.length + " bytes)");
					}
				} catch (IllegalArgumentException e) {
					System.out.println("bad packet " + op + ": " + e.getMessage());
				}
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException e) {
			// closed by kick or by a newer connection
		}
		System.out.println("disconnected " + s.getRemoteSocketAddress());
	}

	/** Reads console lines and sends what they say to the connected client. */
	static void console() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				String cmd = line.split(" ", 2)[0];
				String rest = line.substring(cmd.length()).trim();
				Socket s = client;
				try {
					if (cmd.isEmpty()) {
						continue;
					}
					if (s == null || s.isClosed()) {
						System.out.println("no client");
					} else if (cmd.equals("ui")) {
						List<String> t = tokens(rest);
						if (t.size() < 2) {
							throw new IllegalArgumentException("usage: ui <screen> <type> <fields>");
						}
						int screen = number(t.get(0), 255), type = number(t.get(1), 255);
						int frames = sendUi(s, screen, type, fields(t.subList(2, t.size())));
						System.out.println("sent " + frames + " frame(s)");
					} else if (cmd.equals("msg")) {
						send(s, MESSAGE, str(rest));
					} else if (cmd.equals("close")) {
						send(s, CLOSE, new byte[0]);
					} else if (cmd.equals("kick")) {
						s.close();
					} else {
						System.out.println("commands: ui <screen> <type> <fields>, msg <text>, close, kick");
					}
				} catch (IllegalArgumentException e) {
					System.out.println(e.getMessage());
				} catch (IOException e) {
					System.out.println("send failed: " + e.getMessage());
				}
			}
		} catch (IOException e) {
			System.out.println("console: " + e.getMessage());
		}
	}

	/** Splits the message body into frames of at most 3800 data bytes and sends each. */
	static int sendUi(Socket s, int screen, int type, byte[] body) throws IOException {
		int chunks = Math.max(1, (body.length + MAX_CHUNK_DATA - 1) / MAX_CHUNK_DATA);
		if (chunks > MAX_CHUNKS) {
			throw new IllegalArgumentException("body of " + body.length + " bytes needs more than " + MAX_CHUNKS + " frames");
		}
		for (int i = 0; i < chunks; i++) {
			int from = i * MAX_CHUNK_DATA, n = Math.min(MAX_CHUNK_DATA, body.length - from);
			byte[] frame = new byte[5 + n];
			frame[0] = 1;
			frame[1] = (byte) screen;
			frame[2] = (byte) type;
			frame[3] = (byte) i;
			frame[4] = (byte) chunks;
			System.arraycopy(body, from, frame, 5, n);
			send(s, UI_FRAME, frame);
		}
		return chunks;
	}

	static void send(Socket s, int op, byte[] payload) throws IOException {
		synchronized (s) {
			OutputStream out = s.getOutputStream();
			out.write(concat(new byte[] {(byte) op, (byte) (payload.length >> 8), (byte) payload.length}, payload));
			out.flush();
		}
	}

	/** Packs fields in order: u8/u16 big-endian, u32 as two u16 high first, str, raw hex. */
	static byte[] fields(List<String> t) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (String f : t) {
			int colon = f.indexOf(':');
			String kind = colon < 0 ? f : f.substring(0, colon), v = colon < 0 ? "" : f.substring(colon + 1);
			if (kind.equals("u8")) {
				b.write(number(v, 0xff));
			} else if (kind.equals("u16")) {
				int n = number(v, 0xffff);
				b.write(n >> 8);
				b.write(n);
			} else if (kind.equals("u32")) {
				long n = Long.parseLong(v);
				if (n < 0 || n > 0xffffffffL) {
					throw new IllegalArgumentException("u32 out of range: " + v);
				}
				b.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
			} else if (kind.equals("str")) {
				b.writeBytes(str(v));
			} else if (kind.equals("hex")) {
				if (v.length() % 2 != 0) {
					throw new IllegalArgumentException("odd hex: " + v);
				}
				for (int i = 0; i < v.length(); i += 2) {
					b.write(Integer.parseInt(v.substring(i, i + 2), 16));
				}
			} else {
				throw new IllegalArgumentException("unknown field: " + f);
			}
		}
		return b.toByteArray();
	}

	/** Splits on spaces, keeping a double-quoted part (quotes removed) inside its token. */
	static List<String> tokens(String line) {
		List<String> t = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false, any = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (c == ' ' && !quoted) {
				if (any) {
					t.add(cur.toString());
				}
				cur.setLength(0);
				any = false;
			} else {
				cur.append(c);
				any = true;
			}
		}
		if (quoted) {
			throw new IllegalArgumentException("unclosed quote");
		}
		if (any) {
			t.add(cur.toString());
		}
		return t;
	}

	static int number(String v, int max) {
		int n = Integer.parseInt(v);
		if (n < 0 || n > max) {
			throw new IllegalArgumentException("out of range 0.." + max + ": " + v);
		}
		return n;
	}

	static byte[] str(String v) {
		if (v.length() > 255) {
			throw new IllegalArgumentException("string longer than 255: " + v.length());
		}
		byte[] b = new byte[1 + v.length()];
		b[0] = (byte) v.length();
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c > 0xff) {
				throw new IllegalArgumentException("not Latin-1: " + c);
			}
			b[1 + i] = (byte) c;
		}
		return b;
	}

	static String str(byte[] p, int[] pos) {
		if (pos[0] >= p.length || pos[0] + 1 + (p[pos[0]] & 0xff) > p.length) {
			throw new IllegalArgumentException("string past end at " + pos[0]);
		}
		int len = p[pos[0]] & 0xff;
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append((char) (p[pos[0] + 1 + i] & 0xff));
		}
		pos[0] += 1 + len;
		return sb.toString();
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
