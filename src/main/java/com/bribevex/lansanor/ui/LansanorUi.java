package com.bribevex.lansanor.ui;

import com.bribevex.Client;
import com.bribevex.lansanor.LansanorSidebar;
import com.bribevex.lansanor.WebSocketBridge;
import com.bribevex.lansanor.sidepanel.SidePanelHub;
import com.bribevex.lansanor.ui.adventureguide.AdventureGuideScreen;
import com.bribevex.lansanor.ui.armour.ArmourScreen;
import com.bribevex.lansanor.ui.auction.AuctionScreen;
import com.bribevex.lansanor.ui.battlepass.BattlePassScreen;
import com.bribevex.lansanor.ui.casino.CasinoScreen;
import com.bribevex.lansanor.ui.christmas.ChristmasScreen;
import com.bribevex.lansanor.ui.collectionlog.CollectionLogScreen;
import com.bribevex.lansanor.ui.commandquiz.CommandQuizScreen;
import com.bribevex.lansanor.ui.donatorhub.DonatorHubScreen;
import com.bribevex.lansanor.ui.dropviewer.DropViewerScreen;
import com.bribevex.lansanor.ui.enchant.EnchantScreen;
import com.bribevex.lansanor.ui.halloween.HalloweenScreen;
import com.bribevex.lansanor.ui.market.MarketScreen;
import com.bribevex.lansanor.ui.mysterybox.MysteryBoxScreen;
import com.bribevex.lansanor.ui.petenchant.PetEnchantScreen;
import com.bribevex.lansanor.ui.prestige.PrestigeScreen;
import com.bribevex.lansanor.ui.progression.ProgressionScreen;
import com.bribevex.lansanor.ui.skillingtasks.SkillingTasksScreen;
import com.bribevex.lansanor.ui.teleport.TeleportScreen;
import com.bribevex.lansanor.ui.titles.TitlesScreen;
import com.bribevex.lansanor.ui.welcome.WelcomeScreen;
import com.bribevex.lansanor.ui.welcometour.WelcomeTourScreen;
import com.bribevex.lansanor.ui.worldboss.WorldBossScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Lansanor UI framework core: paints the active screen panel and the HUD
 * elements, runs hover tooltips, routes input, displays toasts, assembles
 * inbound chunk frames and owns the outbound {@code gui 1} channel.
 */
public final class LansanorUi {
    /** Command sink: receives outbound commands instead of the packet sender. */
    public interface CommandSink { void send(String command); }

    /**
     * A frame is a 5-byte header plus up to 3800 data bytes (3805 - 5), so an assembled message
     * never exceeds 16 × 3800 = 60800 bytes.
     */
    private static final int MAX_CHUNKS = 16, MAX_FRAME = 3805;
    private static final int MAX_TOASTS = 3, TOAST_MS = 3200;

    /**
     * Screen ids index this array, so they must be 0..24. Ids 0 and 15 are routed by dispatch
     * before any lookup here.
     */
    private static final UiScreen[] SCREENS = new UiScreen[25];
    private static volatile UiScreen active;
    private static long openedAt;
    private static volatile Rect panelRect;
    private static final UiContext CTX = new UiContext();
    /** Per-screen interaction for its floating HUD element, so several can be
        shown at once and each keeps its own hover/click state. */
    private static final UiContext[] HUD_CTX = new UiContext[25];

    private static final List<Toast> TOASTS = new ArrayList<>();

    // Input bookkeeping.
    private static volatile boolean focus, escape;
    private static final AtomicInteger WHEEL = new AtomicInteger();
    private static volatile int lastMouseX = -1, lastMouseY = -1;

    // Chunk assembly.
    private static int asScreen = -1, asType, asChunks, asNext;
    /**
     * Starts at two full chunks of data (2 × 3800). handleFrame grows it by doubling, up to the
     * 60800-byte cap.
     */
    private static byte[] asBuf = new byte[7600];
    private static int asLen;
    private static CommandSink sink;

    private static boolean warned;

    /** Last reported drag-allowed rect sent to the host page (in canvas coords,
        accounting for the FIXED-chrome offset) — skip re-posting when unchanged. */
    private static String lastDragZones = "";

    static {
        register(new TeleportScreen());
        register(new CollectionLogScreen());
        register(new MysteryBoxScreen());
        register(new BattlePassScreen());
        register(new DonatorHubScreen());
        register(new ProgressionScreen());
        register(new WelcomeTourScreen());
        register(new AdventureGuideScreen());
        register(new ArmourScreen());
        register(new PrestigeScreen());
        register(new MarketScreen());
        register(new DropViewerScreen());
        register(new CommandQuizScreen());
        register(new EnchantScreen());
        register(new AuctionScreen());
        register(new WorldBossScreen());
        register(new TitlesScreen());
        register(new HalloweenScreen());
        register(new ChristmasScreen());
        register(new PetEnchantScreen());
        register(new SkillingTasksScreen());
        register(new WelcomeScreen());
        register(new CasinoScreen());
    }

    private LansanorUi() { }

    public static void register(UiScreen screen) {
        // A later screen with the same id replaces the earlier one. An id outside 0..24 throws
        // during class initialisation.
        SCREENS[screen.screenId] = screen;
    }

    public static UiScreen screen(int screenId) {
        return screenId >= 0 && screenId < SCREENS.length ? SCREENS[screenId] : null;
    }

    public static void open(UiScreen screen) {
        // Reopening the screen that is already open does nothing: no onOpen call and no context
        // reset.
        if (active == screen) return;
        if (active != null) active.onClose();
        active = screen;
        openedAt = System.currentTimeMillis();
        focus = true;
        CTX.reset();
        screen.onOpen();
    }

    public static void close() {
        if (active != null) {
            UiScreen s = active;
            // The screen is cleared before onClose runs, so a close() reached from inside onClose
            // finds nothing open and returns.
            active = null;
            panelRect = null;
            s.onClose();
        }
    }

    public static boolean isOpen() { return active != null; }
    public static boolean isOpen(UiScreen screen) { return active == screen; }

    /** True when (x,y) is inside the open panel — for tooltip overlays. */
    public static boolean panelAt(int x, int y) {
        Rect p = panelRect;
        return active != null && p != null && p.contains(x, y);
    }

    /** Tell the host page (web client only) where the panel's drag zone is,
        as "x1,y1,x2,y2" in canvas coords; in FIXED-screen mode the +4 chrome
        offset goes on both axes. An empty string clears the zone. */
    private static void reportDragZones(Rect panel) {
        if (!WebSocketBridge.isWebClient()) return;
        String z = "";
        if (panel != null) {
            // Example: in FIXED mode, a panel at x=100, y=50 with right()=400 and bottom()=300 is
            // posted as "104,54,404,304".
            int off = Client.frameMode == Client.ScreenMode.FIXED ? 4 : 0;
            z = (panel.x + off) + "," + (panel.y + off) + "," + (panel.right() + off) + ","
                    + (panel.bottom() + off);
        }
        // The host is only told about changes. After a panel closes, the empty string is posted
        // once.
        if (!z.equals(lastDragZones)) {
            lastDragZones = z;
            WebSocketBridge.reportDragZones(z);
        }
    }

    /** Logout / deinit: drop everything. */
    public static void reset() {
        close();
        for (UiScreen s : SCREENS) if (s != null) s.onReset();
        TOASTS.clear();
        for (int i = 0; i < LAST_HUD.length; i++) {
            LAST_HUD[i] = null;
            FRAME_HUD[i] = null;
            if (HUD_CTX[i] != null) HUD_CTX[i].reset();
        }
        hudPress = -1;
        hudMenuScreen = null;
        asScreen = -1;
        asLen = 0;
        escape = false;
        WHEEL.set(0);
    }

    public static void toast(String text, int kind) {
        if (text == null || text.isEmpty()) return;
        // With three toasts showing, the oldest is dropped to make room.
        if (TOASTS.size() >= MAX_TOASTS) TOASTS.remove(0);
        TOASTS.add(new Toast(text, kind, System.currentTimeMillis()));
    }

    // -- outbound -----------------------------------------------------------

    public static void setCommandSink(CommandSink commandSink) { sink = commandSink; }

    /** Send {@code gui 1 <screen> <action> <args>} through the sink or the packet sender. */
    public static void sendCommand(int screen, String action, int... args) {
        StringBuilder b = new StringBuilder("gui").append(' ').append(1).append(' ')
                .append(screen).append(' ').append(action);
        // Negative arguments are sent as 0.
        for (int a : args) b.append(' ').append(Math.max(0, a));
        // The length is checked after the whole command is built. Anything over 64 characters is
        // silently not sent. For example, "gui 1 12 buy 5" is 14 characters.
        if (b.length() > 64) return; // over-long commands are dropped
        String cmd = b.toString();
        if (sink != null) sink.send(cmd);
        else {
            Client c = Client.instance;
            if (c != null && c.packetSender != null) c.packetSender.sendCommand(cmd);
        }
    }

    // -- inbound: chunk assembly → dispatch ----------------------------------

    /** Entry point for inbound UI frames. */
    public static void onPacket(byte[] payload, int length) {
        try {
            handleFrame(payload, length);
        } catch (RuntimeException e) {
            // Any unexpected failure abandons the partly assembled message. The next message must
            // start again at chunk 0.
            asScreen = -1;
            warn("Lansanor UI frame dropped: " + e);
        }
    }

    private static void handleFrame(byte[] payload, int length) {
        // Rejects frames with no full header, frames over the size limit, and lengths that would
        // read past the end of the array.
        if (length < 5 || length > MAX_FRAME || length > payload.length) {
            warn("Lansanor UI frame size " + length);
            return;
        }
        int version = payload[0] & 0xFF;
        int screen = payload[1] & 0xFF;
        int type = payload[2] & 0xFF;
        int chunk = payload[3] & 0xFF;
        int chunks = payload[4] & 0xFF;
        // The header bytes are unsigned, so only the upper bounds need checking. chunk must be
        // below chunks.
        if (version != 1 || screen >= SCREENS.length || chunks < 1
                || chunks > MAX_CHUNKS || chunk >= chunks) {
            warn("Lansanor UI bad header v" + version + " s" + screen + " " + chunk + "/" + chunks);
            asScreen = -1;
            return;
        }
        int dataLen = length - 5;
        // Chunk 0 always starts a new message and discards any partial one.
        if (chunk == 0) {
            asScreen = screen;
            asType = type;
            asChunks = chunks;
            asNext = 0;
            asLen = 0;
        } else if (asScreen != screen || asType != type || asChunks != chunks || asNext != chunk) {
            warn("Lansanor UI chunk out of order");
            asScreen = -1;
            return;
        }
        if (asLen + dataLen > MAX_CHUNKS * (MAX_FRAME - 5)) {
            asScreen = -1;
            return;
        }
        if (asLen + dataLen > asBuf.length) {
            // Example: with 7600 bytes held and a third 3800-byte chunk arriving, 11400 > 7600, so
            // the buffer grows to max(15200, 11400) = 15200.
            byte[] bigger = new byte[Math.min(MAX_CHUNKS * (MAX_FRAME - 5),
                    Math.max(asBuf.length * 2, asLen + dataLen))];
            System.arraycopy(asBuf, 0, bigger, 0, asLen);
            asBuf = bigger;
        }
        System.arraycopy(payload, 5, asBuf, asLen, dataLen);
        asLen += dataLen;
        asNext++;
        if (asNext == asChunks) {
            // Assembly is marked finished before dispatch. The body is copied to its exact length
            // because asBuf is reused for the next message.
            asScreen = -1;
            byte[] body = new byte[asLen];
            System.arraycopy(asBuf, 0, body, 0, asLen);
            dispatch(screen, type, body);
        }
    }

    public static void dispatch(int screen, int type, byte[] body) {
        LansanorUiReader in = new LansanorUiReader(body, body.length);
        try {
            // Screen 0 is the framework itself: type 1 closes the panel, type 2 shows a toast,
            // type 3 carries the spawn list. Other types are ignored.
            if (screen == 0) {
                if (type == 1) {
                    close();
                } else if (type == 2) {
                    int kind = in.u8();
                    String text = in.str(120);
                    toast(text, kind);
                } else if (type == 3) {
                    // 1300 is the bound handed to count16. The three arrays are sized from the
                    // count it returns.
                    int n = in.count16(1300);
                    int[] ids = new int[n];
                    String[] names = new String[n];
                    int[] kinds = new int[n];
                    for (int i = 0; i < n; i++) {
                        ids[i] = in.u16();
                        names[i] = in.str(40);
                        kinds[i] = in.u8();
                    }
                    LansanorSidebar.onSpawnList(ids, names, kinds);
                }
                return;
            }
            // Screen 15 always goes to the side panel hub, whatever is registered in slot 15.
            if (screen == 15) {
                SidePanelHub.onMessage(type, in);
                return;
            }
            UiScreen s = SCREENS[screen];
            if (s != null) s.onMessage(type, in);
        } catch (LansanorUiReader.MalformedException e) {
            warn("Lansanor UI message " + screen + "/" + type + " malformed: " + e.getMessage());
        }
    }

    /** An interface the server closed: only honoured for a screen that has
        been open for more than 300ms. */
    public static void onInterfaceClosedByServer() {
        // A server close that arrives within 300ms of opening is ignored, so it cannot dismiss the
        // panel that was just opened.
        if (active != null && System.currentTimeMillis() - openedAt > 300) close();
    }

    private static void warn(String s) {
        // Only the first warning of the whole session is printed. warned is never cleared, not
        // even by reset().
        if (!warned) {
            warned = true;
            System.err.println(s);
        }
    }

    // -- frame: input + render ------------------------------------------------

    private static final class Toast {
        final String text;
        final int kind;
        final long start;

        Toast(String text, int kind, long start) {
            this.text = text;
            this.kind = kind;
            this.start = start;
        }
    }

    // -- floating HUD elements --
    //
    // While no panel is open, each screen reports where its HUD element sits
    // (hudRect) and paints it there. A click on an element's rect is queued
    // to that screen and swallowed whole.

    /** Rects of the HUD elements painted last frame; used for hit testing. */
    private static final Rect[] LAST_HUD = new Rect[25];
    /** This frame's reported rect per screen, refreshed in renderHud. */
    private static final Rect[] FRAME_HUD = new Rect[25];
    /** Screen whose HUD element got the press (its drag, and the whole mouse,
        belong to it). */
    private static int hudPress = -1;
    /** Host widget reservations (minimap etc.) installed by the host. */
    private static volatile Rect[] hudAvoid = new Rect[0];
    /** When set, no HUD elements are painted. */
    private static volatile boolean hudBlocked;

    public static void setHudBlocked(boolean blocked) {
        hudBlocked = blocked;
    }

    /** Install the host's reserved widget rects. */
    public static void setHudAvoid(Rect[] rects) {
        // null is stored as an empty array, so readers never see null.
        hudAvoid = rects != null ? rects : new Rect[0];
    }

    /** Reserved widget rects. */
    public static Rect[] hudAvoid() { return hudAvoid; }

    /** Where, this frame, the given screen's HUD element is on screen (or
        null). */
    public static Rect hudRectThisFrame(int screenId) {
        return screenId >= 0 && screenId < FRAME_HUD.length ? FRAME_HUD[screenId] : null;
    }

    /** Places a w×h HUD panel at the viewport's bottom-right, pushed upwards
        past the avoided rects; when it would rise above {@code top} the next
        column to the left is tried. Falls back to the first column clamped to
        {@code top}. */
    public static Rect placeHudPanel(Rect vp, int w, int h, int margin, int top, List<Rect> avoid) {
        // Example: with vp.right()=765, margin 8 and w 100, the first column sits at x=657.
        int x = vp.right() - margin - w;
        int firstX = x;
        int firstY = -1;
        for (int column = 0; column < 4; column++) {
            int y = vp.bottom() - margin - h;
            // Up to six passes, because moving above one reserved rect can make the panel overlap
            // another.
            for (int pass = 0; pass < 6; pass++) {
                boolean moved = false;
                for (Rect a : avoid) {
                    // Edges that only touch do not count as overlapping. An overlap moves the
                    // panel to 4px above that rect.
                    if (x < a.x + a.w && x + w > a.x && y < a.y + a.h && y + h > a.y) {
                        y = a.y - 4 - h;
                        moved = true;
                    }
                }
                if (!moved) break;
            }
            // The column-0 position after pushing is the fallback. It may still overlap a reserved
            // rect once clamped to top.
            if (column == 0) firstY = y;
            if (y >= top) return new Rect(x, y, w, h);
            int minX = x;
            for (Rect a : avoid) {
                // The next column goes 4px left of the leftmost reserved rect that shares this
                // column's horizontal span.
                if (x < a.x + a.w && x + w > a.x) minX = Math.min(minX, a.x);
            }
            x = minX - 4 - w;
            if (x < vp.x + margin) break;
        }
        return new Rect(firstX, Math.max(top, firstY), w, h);
    }

    /** True when any HUD element is on screen. */
    public static boolean hudVisible() {
        // No HUD element counts as visible while a panel is open.
        if (active != null) return false;
        for (Rect r : LAST_HUD) if (r != null) return true;
        return false;
    }

    private static int hudAt(int x, int y) {
        // Where rects overlap, the highest screen id wins the hit test.
        for (int i = LAST_HUD.length - 1; i >= 0; i--) {
            Rect r = LAST_HUD[i];
            if (r != null && r.contains(x, y)) return i;
        }
        return -1;
    }

    /** True when a HUD element covers (x,y). */
    public static boolean hudContains(int x, int y) {
        return active == null && hudAt(x, y) != -1;
    }

    private static UiScreen hudMenuScreen;

    /** Right-click on a HUD element: its screen's custom menu, or null to fall
        through to the game. */
    public static String[] hudMenuOptions(int x, int y) {
        UiScreen s = active == null ? screen(hudAt(x, y)) : null;
        String[] options = null;
        if (s != null) {
            try {
                options = s.hudMenuOptions(x, y);
            } catch (RuntimeException e) {
                warn("Lansanor UI hud menu: " + e);
            }
        }
        // The screen is remembered only when it offered entries. hudMenuSelected later routes to
        // it even if the HUD has changed since.
        hudMenuScreen = options != null && options.length != 0 ? s : null;
        return hudMenuScreen != null ? options : null;
    }

    /** Chosen entry of {@link #hudMenuOptions} routed to the screen. */
    public static void hudMenuSelected(int index) {
        UiScreen s = hudMenuScreen;
        if (s != null) {
            try {
                s.hudMenuSelected(index);
            } catch (RuntimeException e) {
                warn("Lansanor UI hud menu: " + e);
            }
        }
    }

    private static UiContext hudCtx(int screenId) {
        UiContext c = HUD_CTX[screenId];
        // Contexts are created on first use and kept until reset.
        if (c == null) c = HUD_CTX[screenId] = new UiContext();
        return c;
    }

    private static boolean processHudInput(int mouseX, int mouseY, boolean mouseDown,
                                           int clickMode, int clickX, int clickY) {
        boolean consume = false;
        if (clickMode != 0) {
            int id = hudAt(clickX, clickY);
            // A right-click on an element with a custom menu is left to the
            // game's menu; any other click on an element is ours.
            UiScreen s = id == -1 ? null : SCREENS[id];
            String[] menu = null;
            // A right-click on an element with a custom menu is not consumed. It leaves hudPress
            // at -1, so no element sees the button held.
            if (s != null && clickMode == 2) {
                try {
                    menu = s.hudMenuOptions(clickX, clickY);
                } catch (RuntimeException ignored) {
                }
            }
            if (s != null && (menu == null || menu.length == 0)) {
                hudCtx(id).queueClick(clickX, clickY, clickMode == 2 ? 2 : 1,
                        System.currentTimeMillis());
                hudPress = id;
                consume = true; // swallowed whole
            } else {
                hudPress = -1;
            }
        }
        // Every HUD context tracks the mouse; only the pressed one sees it held.
        for (int i = 0; i < HUD_CTX.length; i++) {
            if (HUD_CTX[i] != null) {
                HUD_CTX[i].mouseX = mouseX;
                HUD_CTX[i].mouseY = mouseY;
                HUD_CTX[i].mouseDown = mouseDown && hudPress == i;
            }
        }
        return consume;
    }

    private static void renderHud(Rect viewport, int mouseX, int mouseY, long now) {
        // FRAME_HUD is rebuilt every frame. While a panel is open or HUD is blocked, LAST_HUD is
        // also emptied, so hit tests find nothing.
        for (int i = 0; i < FRAME_HUD.length; i++) FRAME_HUD[i] = null;
        if (active != null || hudBlocked) {
            for (int i = 0; i < LAST_HUD.length; i++) LAST_HUD[i] = null;
            return;
        }
        for (int i = FRAME_HUD.length - 1; i >= 0; i--) {
            UiScreen s = SCREENS[i];
            Rect r = null;
            if (s != null) {
                try {
                    r = s.hudRect(viewport);
                } catch (RuntimeException e) {
                    warn("Lansanor UI hud rect: " + e);
                    r = null;
                }
            }
            FRAME_HUD[i] = r;
        }
        String tip = null;
        for (int i = FRAME_HUD.length - 1; i >= 0; i--) {
            Rect r = FRAME_HUD[i];
            LAST_HUD[i] = r;
            if (r == null) continue;
            UiContext ctx = hudCtx(i);
            ctx.mouseX = mouseX;
            ctx.mouseY = mouseY;
            ctx.beginFrame(now);
            ctx.panel = r;
            ctx.viewport = viewport;
            try {
                SCREENS[i].renderHud(ctx, r);
            } catch (RuntimeException e) {
                warn("Lansanor UI hud render: " + e);
            }
            // Clips are reset after every element so one screen cannot clip the next.
            Gfx.resetClipStack();
            ctx.inputEnabled = true;
            ctx.swallowClicks(r);
            String t = ctx.visibleTooltip();
            ctx.endFrame();
            // The loop runs downwards, so when several tooltips are visible the lowest screen id's
            // tooltip is shown.
            if (t != null) tip = t;
        }
        if (tip != null) Widgets.tooltipBox(viewport, mouseX, mouseY, tip);
    }

    /** True when an open, focused panel wants keyboard input. */
    public static boolean wantsKeys() {
        UiScreen s = active;
        return s != null && focus && s.takesKeys();
    }

    /** Keyboard input for the open panel. ESC is not passed on; it is flagged
        and handled on the next render. */
    public static void keyTyped(int key) {
        if (active == null) return;
        // Key 27 (ESC) is only flagged here. onEscape and close run during the next render().
        if (key == 27) {
            escape = true;
            return;
        }
        try {
            active.onKey(key);
        } catch (RuntimeException e) {
            warn("Lansanor UI key: " + e);
        }
    }

    /** Flags ESC for the open panel; returns true when a panel is open to
        take it. */
    public static boolean escapePressed() {
        if (active == null) return false;
        escape = true;
        return true;
    }

    /** Mouse wheel; swallowed (returns true) while the cursor is over the
        open panel. */
    public static boolean wheel(int rotation) {
        Rect p = panelRect;
        // Uses the position recorded by processInput or render, which is -1,-1 before the first
        // frame.
        if (active != null && p != null && p.contains(lastMouseX, lastMouseY)) {
            // Rotation accumulates across events until render drains it into the context.
            WHEEL.addAndGet(rotation);
            return true;
        }
        return false;
    }

    private static boolean pressInPanel;

    /**
     * Process the frame's mouse state and clicks. Returns true when the raw
     * click must be swallowed (landed on the panel, or in the game view while
     * a panel is open).
     * @param clickMode  0 none, 1 left, 2 right
     * @param clickInGameView true when the click landed on the game view; a
     *        press elsewhere outside the panel simply loses focus
     */
    public static boolean processInput(int mouseX, int mouseY, boolean mouseDown,
                                       int clickMode, int clickX, int clickY,
                                       boolean clickInGameView) {
        // With no panel open, all mouse input goes to the HUD elements.
        if (active == null) return processHudInput(mouseX, mouseY, mouseDown, clickMode, clickX, clickY);
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        CTX.mouseX = mouseX;
        CTX.mouseY = mouseY;
        Rect p = panelRect;
        boolean consume = false;
        if (clickMode != 0) {
            if (p != null && p.contains(clickX, clickY)) {
                CTX.queueClick(clickX, clickY, clickMode == 2 ? 2 : 1, System.currentTimeMillis());
                focus = true;
                // Remembered so that a drag begun outside the panel never shows as held inside it.
                pressInPanel = true;
                consume = true;
            } else if (clickInGameView) {
                // Press in the game view away from the panel: swallowed.
                consume = true;
                pressInPanel = false;
            } else {
                // Press on another interface: just lose focus.
                focus = false;
                pressInPanel = false;
            }
        }
        // the panel only sees the button held when the press started on it
        CTX.mouseDown = mouseDown && pressInPanel;
        return consume;
    }

    /** Render the HUD elements, the panel (if open), the toasts and the
        screen overlays. */
    public static void render(Rect viewport, int mouseX, int mouseY) {
        // Fonts are bound lazily on the first render. This requires Client.instance to be set by
        // then.
        if (!Text.ready()) {
            Text.init(Client.instance.newSmallFont,
                    Client.instance.newRegularFont,
                    Client.instance.newBoldFont,
                    Client.instance.newFancyFont);
        }
        long now = System.currentTimeMillis();
        renderHud(viewport, mouseX, mouseY, now);
        if (active != null) {
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            CTX.mouseX = mouseX;
            CTX.mouseY = mouseY;
            CTX.wheel += WHEEL.getAndSet(0);
            CTX.beginFrame(now);
            UiScreen s = active;
            // If onEscape throws, that counts as not handled and the panel closes.
            if (escape) {
                escape = false;
                // A screen may handle ESC itself; otherwise the panel closes.
                boolean handled = false;
                try {
                    handled = s.onEscape();
                } catch (RuntimeException ignored) {
                }
                if (!handled) close();
            }
            // Skips painting when ESC, or onEscape itself, closed or replaced the screen.
            if (active == s) {
                Rect panel = panelRect(s, viewport);
                panelRect = panel;
                reportDragZones(panel);
                CTX.panel = panel;
                CTX.viewport = viewport;
                // the backdrop fades in over 160ms after opening
                float t = Math.min(1f, (now - openedAt) / 160f);
                Gfx.fillRect(viewport.x, viewport.y, viewport.w, viewport.h, 0x000000, (int) (96 * t));
                try {
                    s.render(CTX, panel);
                } catch (RuntimeException e) {
                    warn("Lansanor UI render: " + e);
                    e.printStackTrace();
                    // A screen that throws while rendering is closed. Its stack trace is printed
                    // even after the first warning.
                    close();
                }
                Gfx.resetClipStack(); // a screen may leave clips unbalanced
                CTX.inputEnabled = true;
                CTX.swallowClicks(panel);
                String tip = CTX.visibleTooltip();
                CTX.endFrame();
                // No tooltip is drawn if the screen closed itself while rendering.
                if (tip != null && active == s) Widgets.tooltipBox(viewport, mouseX, mouseY, tip);
            }
        } else {
            escape = false;   // a stale keypress must not insta-close the next panel
            WHEEL.set(0);
            reportDragZones(null);
        }
        renderToasts(viewport, now);
        renderOverlays(viewport, now);
    }

    /** Screen overlay hooks run for every registered screen, open or not.
        {@code panel} is null when no panel is open; a screen that throws is
        reported and the others still render. */
    private static void renderOverlays(Rect viewport, long now) {
        Rect p = active != null ? panelRect : null;
        for (UiScreen s : SCREENS) {
            if (s == null) continue;
            try {
                s.renderOverlay(viewport, p, now);
            } catch (RuntimeException e) {
                warn("Lansanor UI overlay: " + e);
            }
        }
    }

    private static void renderToasts(Rect viewport, long now) {
        Rect p = active != null ? panelRect : null;
        // With a panel open, toasts start 48px below its top (e.g. panel y=100 puts the first
        // toast at y=148) and stack 32px apart.
        int y = p != null ? p.y + 6 + 34 + 8 : viewport.y + 10;
        int cx = p != null ? p.cx() : viewport.cx();
        for (int i = 0; i < TOASTS.size(); i++) {
            Toast t = TOASTS.get(i);
            long age = now - t.start;
            if (age > TOAST_MS) {
                // Stepping i back keeps the next toast from being skipped after a removal.
                TOASTS.remove(i--);
                continue;
            }
            // Toasts fade in over 180ms while sliding down from 10px above, and fade out over the
            // last 300ms. At age 90 the alpha is 128 and the offset is -5.
            float in = Math.min(1f, age / 180f);
            float out = Math.min(1f, (TOAST_MS - age) / 300f);
            float a = Math.min(in, out);
            int slide = Math.round((1f - in) * -10f);
            Widgets.toastBox(cx, y + slide, t.text, t.kind, (int) (256 * a));
            y += 32;
        }
    }

    public static Rect panelRect(UiScreen s, Rect viewport) {
        // The preferred size is capped at the viewport minus 12 (6px each side), but the minimum
        // always wins. Example: a 765 viewport, preferred 800 and min 500 give 753.
        int w = Math.max(s.minWidth(), Math.min(s.preferredWidth(), viewport.w - 12));
        int h = Math.max(s.minHeight(), Math.min(s.preferredHeight(), viewport.h - 12));
        int x = viewport.x + (viewport.w - w) / 2;
        int y = viewport.y + (viewport.h - h) / 2;
        // Clamped at 0, not at the viewport origin. A minimum larger than the viewport can run
        // past its far edge.
        x = Math.max(0, x);
        y = Math.max(0, y);
        return new Rect(x, y, w, h);
    }
}
