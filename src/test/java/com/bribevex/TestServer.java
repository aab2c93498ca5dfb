package com.bribevex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A game server on a loopback port for the tests: it answers logins as the protocol says and
 * queues what the client sends as "login NAME", "command TEXT" and "chat TEXT".
 */
public final class TestServer implements AutoCloseable {
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    public volatile int connections;
    private final ServerSocket server;
    private volatile Socket client;

    public TestServer() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("lansanor.server", "127.0.0.1:" + server.getLocalPort());
        Thread t = new Thread(this::serve, "test-server");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                connections++;
                client = s;
                DataInputStream in = new DataInputStream(s.getInputStream());
                for (int op; (op = in.read()) >= 0; ) {
                    byte[] body = new byte[in.readUnsignedShort()];
                    in.readFully(body);
                    String first = new String(body, 1, body[0] & 0xFF, StandardCharsets.ISO_8859_1);
                    if (op == 1) {
                        // The password "wrong" is refused; any other is taken.
                        boolean ok = !new String(body, StandardCharsets.ISO_8859_1).endsWith("\u0005wrong");
                        send(1, ok ? new byte[] {1, 0} : concat(new byte[] {0}, str("Wrong password.")));
                    }
                    received.add((op == 1 ? "login " : op == 2 ? "command " : "chat ") + first);
                }
            } catch (IOException e) {
                // the client went away, or the server closed
            }
        }
    }

    /** The next thing the client sent, waiting up to 10 s. */
    public String next() throws InterruptedException {
        return received.poll(10, TimeUnit.SECONDS);
    }

    public void send(int opcode, byte[] payload) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(new byte[] {(byte) opcode, (byte) (payload.length >> 8), (byte) payload.length});
        out.write(payload);
        out.flush();
    }

    public static byte[] str(String s) {
        return concat(new byte[] {(byte) s.length()}, s.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Drops the connection, as a kick does. */
    public void kick() throws IOException {
        client.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
