/*
 * Draws the login, loading and notice screens into one static pixel buffer through the platform
 * Painter, and publishes the hit boxes that clicks can be tested against. The logo, card and
 * controls sit in a fixed 765x503 layout centred on a canvas that is clamped to between that size
 * and 4096 pixels. The music button and website link are placed from the canvas corners instead.
 * Each public render runs begin, then drawing helpers, then end, under the class lock because they
 * all share the frame buffer. The login render returns its previous picture when a snapshot of the
 * inputs matches the one it was drawn from.
 */
package com.bribevex.lansanor;

import com.bribevex.platform.AndroidBridge;
import com.bribevex.platform.ImagePixels;
import com.bribevex.platform.Painter;

public final class LansanorLoginScreen {
    public static final int WIDTH = 765;
    public static final int HEIGHT = 503;

    private static final int PAD = 17;
    private static final int FW = 321;
    private static final int FX = PAD + 205;
    /**
     * Field boxes drawn by field() span 230-251 and 253-274, inside these row ranges.
     */
    public static final int USER_ROW_TOP = 228;
    public static final int USER_ROW_BOTTOM = 252;
    public static final int PASS_ROW_TOP = 252;
    public static final int PASS_ROW_BOTTOM = 274;

    private static final int CX = PAD + 188;
    private static final int CY = 172;
    private static final int CW = 355;
    private static final int CH = 199;
    private static final int CR = 16;

    private static final int NIGHT = 0xFF050A07;
    private static final int GOOP = 0xFF8FD14F;
    private static final int GOOP_LIGHT = 0xFFD4FF8A;
    private static final int GOOP_DARK = 0xFF3E8F25;
    private static final int GOOP_DEEP = 0xFF1D4424;
    private static final int GOLD = 0xFFC8A24A;
    private static final int GOLD_LIGHT = 0xFFF2D98E;
    private static final int TEXT = 0xFFECE4CF;
    private static final int MUTED = 0xFFA39D88;
    private static final int DIM = 0xFF6E6B5D;
    private static final int ERROR = 0xFFFF6B5E;
    private static final int DISCORD = 0xFF8C95FF;
    private static final int GOOP_OUTLINE = 0xFF123A0C;
    private static final int WELL = 0xFF090C0B;

    /**
     * Hit boxes are {left, right, top, bottom} in layout coordinates, and in() treats both edges
     * as inside.
     */
    public static final int[] WELCOME_LOGIN = {PAD + 298, 450, 275, 307};

    /**
     * With FX = 222 the log-in button covers 222-410 and cancel covers 418-543, which is FX+FW, on
     * the same rows 305-339.
     */
    public static final int[] LOGIN_BUTTON = {FX, FX + 188, 305, 339};

    public static final int[] CANCEL_BUTTON = {FX + 196, FX + FW, 305, 339};

    /**
     * The checkboxes sit on rows 279-292, below both fields.
     */
    public static final int[] REMEMBER_USER = {FX + 2, FX + 2 + 110, USER_ROW_TOP + 51, USER_ROW_TOP + 64};

    public static final int[] REMEMBER_PASS = {FX + 198, FX + 308, USER_ROW_TOP + 51, USER_ROW_TOP + 64};

    public static final int[] FORGOT = {PAD + 283, PAD + 283 + 165, PASS_ROW_BOTTOM + 71, PASS_ROW_BOTTOM + 85};

    /**
     * Centres the layout on the canvas: a width of 1000 gives (1000-765)/2 = 117, and any width
     * under 765 gives 0.
     */
    public static int originX(int cw) {
        return Math.max(0, (cw - WIDTH) / 2);
    }

    public static int originY(int ch) {
        return Math.max(0, (ch - HEIGHT) / 2);
    }

    /**
     * Canvas coordinates measured from the bottom-right corner; a 765x503 canvas gives {720, 754,
     * 460, 492}.
     */
    public static int[] musicButton(int cw, int ch) {
        return new int[]{cw - 45, cw - 11, ch - 43, ch - 11};
    }

    /**
     * A 124-wide box centred horizontally; for width 765, integer 765/2 = 382 gives 320-444 on
     * rows 475-495.
     */
    public static int[] websiteLink(int cw, int ch) {
        return new int[]{cw / 2 - 62, cw / 2 + 62, ch - 28, ch - 8};
    }

    public static final int MAX_CANVAS = 4096;

    /**
     * Clamps the value up to the fallback and down to 4096: 500 gives 765, 5000 gives 4096. If
     * fallback exceeds 4096, fallback wins.
     */
    public static int canvasSize(int value, int fallback) {
        return Math.max(fallback, Math.min(MAX_CANVAS, value));
    }

    private LansanorLoginScreen() {
    }

    public static final class State {
        /**
         * 0 draws the welcome panel, 1 the Discord message, and any other value the login form.
         */
        public int screen;
        /**
         * 0 focuses the username field and 1 the password field; any other value focuses neither.
         */
        public int cursor;
        public String username = "";
        public String password = "";
        public String message1 = "";
        public String message2 = "";
        public boolean rememberUser;
        public boolean rememberPass;
        public boolean rememberUserHover;
        public boolean rememberPassHover;
        public boolean forgotHover;
        public boolean music;
        public boolean hideButtons;
        public boolean lite;
        /**
         * Canvas coordinates; render subtracts the layout origin before testing hit boxes.
         */
        public int mouseX;
        public int mouseY;

        /**
         * Passed through canvasSize, so anything below the layout size renders at 765x503.
         */
        public int canvasWidth = WIDTH;
        public int canvasHeight = HEIGHT;

        public boolean showWebsite = true;
    }

    /**
     * Pixel buffer shared by every render; it is reallocated only when the canvas size changes. At
     * the 4096 cap that is 16,777,216 ints.
     */
    private static int[] frame = new int[0];
    private static int frameW;
    private static int frameH;

    private static Painter begin(int w, int h) {
        // Any new drawing overwrites the shared frame, so the cached login picture is no longer valid.
        loginKey.valid = false;
        Painter p = AndroidBridge.frontend().painter();
        p.begin(w, h);
        if (frameW != w || frameH != h) {
            frame = new int[w * h];
            frameW = w;
            frameH = h;
        }
        return p;
    }

    /**
     * Hands the shared frame and its current size to a new ImagePixels.
     */
    private static ImagePixels end(Painter p) {
        p.end(frame);
        return new ImagePixels(frameW, frameH, frame);
    }

    public static ImagePixels render(State s) {
        // Keeps the seconds value in 0 to 3599.999; the caret blink only needs the half-second
        // phase, which the modulo preserves.
        long idleMillis = System.currentTimeMillis() % 3_600_000L;
        return render(s, idleMillis / 1_000.0D);
    }

    /**
     * Null-safe equality; two nulls count as equal.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Snapshot of the state the cached login picture was drawn from. */
    private static final class LoginKey {
        boolean valid;
        int w;
        int h;
        int screen;
        int cursor;
        /**
         * The packed toggle and hover bits computed in render.
         */
        int flags;
        int blink;
        String m1;
        String m2;
        String user;
        String pass;
    }

    private static final LoginKey loginKey = new LoginKey();
    private static ImagePixels loginPicture;

    /**
     * Synchronized because the frame, loginKey and loginPicture are static and shared with the
     * other renders.
     */
    public static synchronized ImagePixels render(State s, double animT) {

        int w = canvasSize(s.canvasWidth, WIDTH);
        int h = canvasSize(s.canvasHeight, HEIGHT);
        int lx = originX(w);
        int ly = originY(h);
        // Mouse moved into layout coordinates so it can be compared with the hit boxes.
        int mx = s.mouseX - lx;
        int my = s.mouseY - ly;

        // Toggles and hover states packed into one value for the cache check.
        int flags = (s.rememberUser ? 1 : 0)
                | (s.rememberPass ? 2 : 0)
                | (s.rememberUserHover ? 4 : 0)
                | (s.rememberPassHover ? 8 : 0)
                | (s.forgotHover ? 16 : 0)
                | (s.music ? 32 : 0)
                | (s.hideButtons ? 64 : 0)
                | (s.showWebsite ? 128 : 0)
                | (in(WELCOME_LOGIN, mx, my) ? 256 : 0)
                | (in(LOGIN_BUTTON, mx, my) ? 512 : 0)
                | (in(CANCEL_BUTTON, mx, my) ? 1024 : 0);

        // The caret phase, e.g. animT 12.3 gives 24 % 2 = 0 and 12.6 gives 25 % 2 = 1. Other
        // screens keep 0, so passing time alone never forces a redraw there.
        int blink = (s.screen == 2) ? (int) (((long) (animT * 2.0D)) % 2L) : 0;
        LoginKey k = loginKey;
        // Every input that changes the picture must be compared here. A match returns the earlier
        // object without touching the frame.
        if (k.valid && loginPicture != null && k.w == w && k.h == h
                && k.screen == s.screen && k.cursor == s.cursor && k.flags == flags
                && k.blink == blink && same(k.m1, s.message1) && same(k.m2, s.message2)
                && same(k.user, s.username) && same(k.pass, s.password)) {
            return loginPicture;
        }
        // draw calls begin, which clears valid, so the key is filled only after drawing and valid
        // is set last.
        ImagePixels out = draw(s, animT, w, h);
        k.w = w;
        k.h = h;
        k.screen = s.screen;
        k.cursor = s.cursor;
        k.flags = flags;
        k.blink = blink;
        k.m1 = s.message1;
        k.m2 = s.message2;
        k.user = s.username;
        k.pass = s.password;
        k.valid = true;
        loginPicture = out;
        return out;
    }

    private static ImagePixels draw(State s, double animT, int w, int h) {
        Painter p = begin(w, h);
        background(p, w, h);

        int lx = originX(w);
        int ly = originY(h);

        logo(p, lx, ly);
        card(p, lx, ly);

        int mx = s.mouseX - lx;
        int my = s.mouseY - ly;
        if (s.screen == 0) {
            welcome(p, lx, ly, mx, my);
        } else if (s.screen == 1) {

            // The Discord screen shows only the heading and the two messages; no buttons are
            // drawn.
            centered(p, "Discord", lx, ly + CY + 44, 18, true, DISCORD);
            centered(p, s.message1, lx, ly + CY + 74, 13, true, TEXT);
            centered(p, s.message2, lx, ly + CY + 92, 11, false, MUTED);
        } else {
            login(p, s, animT, lx, ly, mx, my);
        }

        // Drawn last so the music button and link sit above the background hills.
        footer(p, s, w, h);
        return end(p);
    }

    public static ImagePixels renderLoading(int cw, int ch, int percent, String status, boolean lite) {
        long idleMillis = System.currentTimeMillis() % 3_600_000L;
        return renderLoading(cw, ch, percent, status, lite, idleMillis / 1_000.0D);
    }

    /**
     * Not cached: each call redraws, and through begin it also invalidates the cached login
     * picture.
     */
    public static synchronized ImagePixels renderLoading(int cw, int ch, int percent, String status,
                                                         boolean lite, double animT) {

        int w = canvasSize(cw, WIDTH);
        int h = canvasSize(ch, HEIGHT);
        Painter p = begin(w, h);
        background(p, w, h);
        int lx = originX(w);
        int ly = originY(h);
        logo(p, lx, ly);
        card(p, lx, ly);

        // Out-of-range input is clamped, e.g. 150 draws as 100 and -5 as 0.
        percent = Math.max(0, Math.min(100, percent));
        centered(p, "Loading Lansanor's RSPS", lx, ly + CY + 46, 18, true, TEXT);

        float barX = lx + FX;
        float barY = ly + CY + 80;
        float barW = FW;
        float barH = 22;
        p.fillRoundRect(barX, barY, barW, barH, barH / 2f, WELL);
        p.strokeRoundRect(barX + 0.5f, barY + 0.5f, barW - 1, barH - 1, barH / 2f, 1f, 0x803E8F25);
        // At 0 percent only the empty well is drawn.
        if (percent > 0) {
            // Keeps the fill at least 18 wide so its rounded ends never overlap. 50 percent gives
            // (321-4)*0.5 = 158.5.
            float fillW = Math.max(barH - 4, (barW - 4) * percent / 100f);
            p.fillRoundRect(barX + 2, barY + 2, fillW, barH - 4, barH / 2f - 2, GOOP);
        }
        // At 50 percent the fill ends at FX+160.5, exactly the label's centre, so the dark colour
        // is chosen once the fill reaches under the text.
        centered(p, percent + "%", lx, barY + 16, 12, true, percent >= 50 ? NIGHT : TEXT);

        centered(p, status == null ? "" : status, lx, ly + CY + 132, 13, false, MUTED);

        return end(p);
    }

    public static synchronized void loadingDone() {

    }

    /**
     * Draws its own panel, 80 wider than the card and shifted 40 left, instead of calling card().
     */
    public static synchronized ImagePixels renderNotice(int cw, int ch, String title,
                                                        String[] lines, boolean lite) {
        int w = canvasSize(cw, WIDTH);
        int h = canvasSize(ch, HEIGHT);
        Painter p = begin(w, h);
        background(p, w, h);
        int lx = originX(w);
        int ly = originY(h);
        logo(p, lx, ly);

        int panelW = CW + 80, panelX = lx + CX - 40, panelY = ly + CY;
        // Grows beyond the card height with the line count: 8 lines give max(199, 70+136) = 206.
        int panelH = Math.max(CH, 70 + (lines == null ? 0 : lines.length) * 17);
        p.fillRoundRect(panelX, panelY, panelW, panelH, CR, 0xF0101812);
        p.strokeRoundRect(panelX + 0.5f, panelY + 0.5f, panelW - 1, panelH - 1, CR, 1.5f, ERROR);

        centered(p, title == null ? "" : title, lx, ly + CY + 34, 16, true, ERROR);
        int y = ly + CY + 62;
        if (lines != null) {
            for (String line : lines) {
                // A null line draws nothing but still advances 17 pixels.
                String t = line == null ? "" : line;
                // Lines indented by two spaces are drawn smaller, indented and muted.
                boolean sub = t.startsWith("  ");
                // After trimming, the leading spaces only choose the style; sub-lines are moved 14
                // pixels right instead.
                p.text(t.trim(), lx + CX - 22 + (sub ? 14 : 0), y,
                        sub ? 11 : 12, sub ? false : true, sub ? MUTED : TEXT);
                y += 17;
            }
        }
        return end(p);
    }

    /** 0 = idle prompt, 1 = progress message, 2 = error. */
    static int messageKind(String message1, String message2) {
        // The messages are joined with a space and trimmed, so an empty message1 with
        // "Connecting..." yields "Connecting...", and two nulls yield "".
        String m = ((message1 == null ? "" : message1) + " "
                + (message2 == null ? "" : message2)).trim();
        if (m.isEmpty() || m.equals("Enter your username & password.")
                || m.startsWith("Opening ")) {
            return 0;
        }
        // "transferred in" matches anywhere in the text, while the other prefixes must start it.
        if (m.startsWith("Connecting") || m.startsWith("Authenticating")
                || m.startsWith("Waiting") || m.contains("transferred in")) {
            return 1;
        }
        // Any text not matched above is treated as an error.
        return 2;
    }

    /**
     * Positions and radii scale with the canvas. The two hills start off the left edge or run past
     * the right edge so their rounded ends stay hidden.
     */
    private static void background(Painter p, int w, int h) {
        p.verticalGradient(0, 0, w, h, 0xFF12301A, NIGHT);
        p.fillCircle(w * 0.18f, h * 0.30f, h * 0.30f, 0x148FD14F);
        p.fillCircle(w * 0.84f, h * 0.22f, h * 0.24f, 0x10C8A24A);
        p.fillCircle(w * 0.70f, h * 0.86f, h * 0.34f, 0x128A4FE0);
        p.fillRoundRect(-w * 0.10f, h - 46, w * 0.70f, 120, 60, GOOP_DEEP);
        p.fillRoundRect(w * 0.45f, h - 34, w * 0.70f, 120, 60, 0xFF16361C);
    }

    /**
     * Centred on the layout width. The outline is nine draws at offsets -2, 0 and 2 on each axis,
     * then a shadow 3 lower, then the main colour.
     */
    private static void logo(Painter p, int lx, int ly) {
        String top = "Lansanor's";
        float size = 56;
        float wTop = p.textWidth(top, size, true);
        float x = lx + (WIDTH - wTop) / 2f, y = ly + 112;
        for (int ox = -2; ox <= 2; ox += 2) {
            for (int oy = -2; oy <= 2; oy += 2) {
                p.text(top, x + ox, y + oy, size, true, GOOP_OUTLINE);
            }
        }
        p.text(top, x, y + 3, size, true, GOOP_DARK);
        p.text(top, x, y, size, true, GOOP);

        String sub = "RSPS";
        float subSize = 22;
        float wSub = p.textWidth(sub, subSize, true);
        p.text(sub, lx + (WIDTH - wSub) / 2f + 1, ly + 143, subSize, true, 0xFF5A3A00);
        p.text(sub, lx + (WIDTH - wSub) / 2f, ly + 142, subSize, true, GOLD_LIGHT);
    }

    /**
     * Draws a shadow offset by (4, 6), then the fill and border, then an accent strip inset 36 on
     * each side, CW-72 = 283 wide.
     */
    private static void card(Painter p, int lx, int ly) {
        p.fillRoundRect(lx + CX + 4, ly + CY + 6, CW, CH, CR, 0x66000000);
        p.fillRoundRect(lx + CX, ly + CY, CW, CH, CR, 0xF0101812);
        p.strokeRoundRect(lx + CX + 0.5f, ly + CY + 0.5f, CW - 1, CH - 1, CR, 1.5f, GOOP_DARK);
        p.fillRoundRect(lx + CX + 16 + 20, ly + CY - 2, CW - 32 - 40, 5, 3, GOOP);
    }

    private static boolean in(int[] b, int x, int y) {
        return x >= b[0] && x <= b[1] && y >= b[2] && y <= b[3];
    }

    /**
     * Centres on the layout width, not the canvas; null or empty text draws nothing and skips
     * measuring.
     */
    private static void centered(Painter p, String text, int lx, float baseline, float size, boolean bold, int argb) {
        if (text == null || text.isEmpty()) {
            return;
        }
        float width = p.textWidth(text, size, bold);
        p.text(text, lx + (WIDTH - width) / 2f, baseline, size, bold, argb);
    }

    /**
     * The top edge is inset by 1 and the height shortened by 1. The primary style paints a lighter
     * top 62 percent over a dark base, and the label baseline sits 5 below the middle.
     */
    private static void button(Painter p, int lx, int ly, int[] b, String label, boolean primary, boolean hover) {
        float x = lx + b[0], y = ly + b[2] + 1, width = b[1] - b[0], height = b[3] - b[2] - 1;
        if (primary) {
            p.fillRoundRect(x, y, width, height, 10, GOOP_DARK);
            p.fillRoundRect(x + 1, y + 1, width - 2, height * 0.62f, 9, hover ? GOOP_LIGHT : GOOP);
            p.strokeRoundRect(x + 0.5f, y + 0.5f, width - 1, height - 1, 10, 1.5f, GOOP_OUTLINE);
        } else {
            p.fillRoundRect(x, y, width, height, 10, hover ? 0x30FFFFFF : 0x18FFFFFF);
            p.strokeRoundRect(x + 0.5f, y + 0.5f, width - 1, height - 1, 10, 1f, 0x60FFFFFF);
        }
        float size = 14;
        float lw = p.textWidth(label, size, true);
        p.text(label, x + (width - lw) / 2f, y + height / 2 + 5, size, true,
                primary ? 0xFF0C1F08 : TEXT);
    }

    /**
     * Both heading parts are measured together so the two-colour pair is centred as one line.
     */
    private static void welcome(Painter p, int lx, int ly, int mx, int my) {
        String welcome = "Welcome to ";
        String brand = "Lansanor's RSPS";
        float wA = p.textWidth(welcome, 18, true);
        float wB = p.textWidth(brand, 18, true);
        float hx = lx + (WIDTH - wA - wB) / 2f, hy = ly + CY + 40;
        p.text(welcome, hx, hy, 18, true, TEXT);
        p.text(brand, hx + wA, hy, 18, true, GOOP_LIGHT);

        centered(p, "Log in with your Lansanor's RSPS account.", lx, ly + CY + 60, 11, false, MUTED);
        centered(p, "PvP & Wilderness  -  Custom bosses  -  Player market", lx, ly + CY + 84, 10, true, GOLD);

        button(p, lx, ly, WELCOME_LOGIN, "PLAY NOW", true, in(WELCOME_LOGIN, mx, my));

        centered(p, "New? Log in with a new name to make an account.", lx, ly + CY + 160, 11, false, MUTED);
        centered(p, "Type ::commands in game to see everything you can do.", lx, ly + CY + 178, 11, false, DIM);
    }

    private static void login(Painter p, State s, double animT, int lx, int ly, int mx, int my) {
        int kind = messageKind(s.message1, s.message2);
        // Kind 2 selects the error colours, kind 1 gold, and kind 0 green.
        int tone = kind == 2 ? ERROR : kind == 1 ? GOLD_LIGHT : GOOP;
        int box = kind == 2 ? 0x5A781814 : kind == 1 ? 0x466E5514 : 0x373C7828;

        float mx0 = lx + FX, my0 = ly + CY + 12;
        p.fillRoundRect(mx0, my0, FW, 38, 11, box);
        // The border keeps the tone's RGB but replaces its alpha with 0x70.
        p.strokeRoundRect(mx0 + 0.5f, my0 + 0.5f, FW - 1, 37, 11, 1f,
                (tone & 0x00FFFFFF) | 0x70000000);
        String m1 = s.message1 == null ? "" : s.message1;
        String m2 = s.message2 == null ? "" : s.message2;
        // A single message sits at baseline +24 in the 38-high box; two messages use +16 and +31.
        if (m2.isEmpty()) {
            centered(p, m1, lx, my0 + 24, 12, true, tone);
        } else {
            centered(p, m1, lx, my0 + 16, 12, true, tone);
            centered(p, m2, lx, my0 + 31, 11, false, TEXT);
        }

        field(p, lx, ly, 230, "Username", s.username, false, s.cursor == 0, animT);
        field(p, lx, ly, 253, "Password", s.password, true, s.cursor == 1, animT);

        checkbox(p, lx, ly, REMEMBER_USER, s.rememberUser, s.rememberUserHover, "Remember me");
        checkbox(p, lx, ly, REMEMBER_PASS, s.rememberPass, s.rememberPassHover, "Save password");

        // While hidden, one panel spans from the log-in left edge to the cancel right edge:
        // 543-222 = 321 wide.
        if (!s.hideButtons) {
            button(p, lx, ly, LOGIN_BUTTON, "LOG IN", true, in(LOGIN_BUTTON, mx, my));
            button(p, lx, ly, CANCEL_BUTTON, "Cancel", false, in(CANCEL_BUTTON, mx, my));
        } else {
            float bx = lx + LOGIN_BUTTON[0];
            float by = ly + LOGIN_BUTTON[2] + 1;
            float bw = CANCEL_BUTTON[1] - LOGIN_BUTTON[0];
            p.fillRoundRect(bx, by, bw, 31, 10, 0x0CFFFFFF);
            p.strokeRoundRect(bx + 0.5f, by + 0.5f, bw - 1, 30, 10, 1f, 0x788FD14F);
            centered(p, "Please wait...", lx, by + 20, 13, true, TEXT);
        }

        // Baseline 356 falls inside the FORGOT rows 345-359.
        centered(p, "Forgot your password?", lx, ly + 356, 11, false, s.forgotHover ? GOOP_LIGHT : MUTED);
    }

    private static void field(Painter p, int lx, int ly, int top, String label, String value,
                              boolean mask, boolean focused, double animT) {
        float x = lx + FX, y = ly + top, width = FW, height = 21;
        p.fillRoundRect(x, y, width, height, 6, WELL);
        p.strokeRoundRect(x + 0.5f, y + 0.5f, width - 1, height - 1, 6, 1f,
                focused ? GOOP : 0xFF2C3A32);
        p.text(label, x + 8, y + 15, 11, true, focused ? GOOP_LIGHT : MUTED);
        float tx = x + 84;
        String shown;
        if (value == null) {
            shown = "";
        } else {
            shown = value;
        }
        // One bullet per character shows the length but not the content.
        if (mask) {
            StringBuilder stars = new StringBuilder();
            for (int i = 0; i < shown.length(); i++) {
                stars.append('\u2022');
            }
            shown = stars.toString();
        }
        p.text(shown, tx, y + 15, 13, false, TEXT);
        // The caret shows on even half-seconds and is placed after the whole measured text, so it
        // always sits at the end.
        if (focused && ((long) (animT * 2.0D)) % 2 == 0) {
            float visible = p.textWidth(shown, 13, false);
            p.fillRect(tx + visible + 1, y + 4, 1.5f, 13, GOOP_LIGHT);
        }
    }

    /**
     * A 13-pixel square; a checked box gets a 7-pixel inner square inset by 3.
     */
    private static void checkbox(Painter p, int lx, int ly, int[] b, boolean checked, boolean hover, String label) {
        float x = lx + b[0], y = ly + b[2];
        p.fillRoundRect(x, y, 13, 13, 3, WELL);
        p.strokeRoundRect(x + 0.5f, y + 0.5f, 12, 12, 3, 1f, hover ? GOOP_LIGHT : 0xFF4A5A50);
        if (checked) {
            p.fillRoundRect(x + 3, y + 3, 7, 7, 2, GOOP);
        }
        p.text(label, x + 19, y + 11, 11, false, hover ? TEXT : MUTED);
    }

    private static void footer(Painter p, State s, int w, int h) {
        int[] m = musicButton(w, h);
        // For 765x503 the centre is (737, 476), and the circle has radius 15.
        float cx = (m[0] + m[1]) / 2f, cy = (m[2] + m[3]) / 2f;
        p.fillCircle(cx, cy, 15, 0x30000000);
        p.strokeCircle(cx, cy, 15, 1.5f, s.music ? GOOP : DIM);
        float wSym = p.textWidth("\u266A", 16, true);
        p.text("\u266A", cx - wSym / 2, cy + 6, 16, true, s.music ? GOOP_LIGHT : DIM);

        if (s.showWebsite) {
            int[] l = websiteLink(w, h);
            String site = "gameportal.example";
            float lw = p.textWidth(site, 11, true);
            // The text is centred in the link box with its baseline 5 above the box bottom.
            p.text(site, (l[0] + l[1]) / 2f - lw / 2, l[3] - 5, 11, true, GOLD);
        }
    }
}
