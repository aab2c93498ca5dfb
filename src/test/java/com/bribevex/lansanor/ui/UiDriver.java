package com.bribevex.lansanor.ui;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.graphics.RSFont;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives LansanorUi as the client joins it: server messages arrive as UI frames, each frame is
 * drawn into a 960x540 raster with the frame's mouse state, and the commands the panels send are
 * collected from the command sink.
 */
public final class UiDriver {
    public static final int W = 960, H = 540;
    public static final Rect VIEWPORT = new Rect(0, 0, W, H);

    public final List<String> sent = new ArrayList<>();
    public final int[] pixels = new int[W * H];
    public int mouseX = -1, mouseY = -1;

    public UiDriver() {
        Rasterizer2D.initDrawingArea(H, W, pixels);
        if (!Text.ready()) {
            Text.init(new RSFont(RSFont.SMALL), new RSFont(RSFont.REGULAR), new RSFont(RSFont.BOLD), new RSFont(RSFont.FANCY));
        }
        LansanorUi.reset();
        LansanorUi.setCommandSink(sent::add);
    }

    /** A message body, written as the screens' readers read it. */
    public static final class Msg {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Msg u8(int v) { out.write(v); return this; }
        public Msg u16(int v) { out.write(v >> 8); out.write(v); return this; }
        public Msg u32(long v) { u16((int) (v >>> 16)); return u16((int) v); }
        public Msg str(String s) {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            out.write(b.length);
            out.write(b, 0, b.length);
            return this;
        }
        public byte[] bytes() { return out.toByteArray(); }
    }

    /** Sends a message the way the server does: split into frames of at most 3800 data bytes. */
    public void send(int screen, int type, byte[] body) {
        int chunks = Math.max(1, (body.length + 3799) / 3800);
        for (int i = 0; i < chunks; i++) {
            int n = Math.min(3800, body.length - i * 3800);
            byte[] frame = new byte[5 + n];
            frame[0] = 1;
            frame[1] = (byte) screen;
            frame[2] = (byte) type;
            frame[3] = (byte) i;
            frame[4] = (byte) chunks;
            System.arraycopy(body, i * 3800, frame, 5, n);
            LansanorUi.onPacket(frame, frame.length);
        }
    }

    public void send(int screen, int type, Msg m) {
        send(screen, type, m.bytes());
    }

    /** One game frame with no click. */
    public void frame() {
        LansanorUi.processInput(mouseX, mouseY, false, 0, 0, 0, false);
        LansanorUi.render(VIEWPORT, mouseX, mouseY);
    }

    /** A tap: the press frame, then the release frame. */
    public void click(int x, int y) {
        mouseX = x;
        mouseY = y;
        LansanorUi.processInput(x, y, true, 1, x, y, true);
        LansanorUi.render(VIEWPORT, x, y);
        frame();
    }

    /**
     * A touch drag, still held: the press at (x, y) arrives with the first move 10 px toward
     * {@code toY}, then the finger pulls on to {@code toY}. The next {@link #frame} releases it.
     */
    public void drag(int x, int y, int toY) {
        mouseX = x;
        mouseY = y + (toY < y ? -10 : 10);
        LansanorUi.processInput(x, mouseY, true, 1, x, y, true);
        LansanorUi.render(VIEWPORT, x, mouseY);
        mouseY = toY;
        LansanorUi.processInput(x, toY, true, 0, 0, 0, false);
        LansanorUi.render(VIEWPORT, x, toY);
    }

    public void click(Rect r) {
        click(r.cx(), r.cy());
    }

    public void key(int key) {
        LansanorUi.keyTyped(key);
        frame();
    }

    public void type(String text) {
        for (char c : text.toCharArray()) key(c);
    }

    /** The last command sent, or null. */
    public String last() {
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }
}
