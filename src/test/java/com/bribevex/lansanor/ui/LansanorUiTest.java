/*
 * Exercises LansanorUi end to end: messages go in as framed chunks through onPacket, and each test
 * checks the open screen, its parsed state, the drawn pixels or the commands collected by the
 * driver's sink. setUp builds a UiDriver first, which resets LansanorUi, so every test starts with
 * nothing open before screen 18 is fetched. The frame helper writes raw frames directly, so bad
 * headers can be sent that UiDriver.send never produces.
 */
package com.bribevex.lansanor.ui;

import com.bribevex.lansanor.ui.titles.TitlesScreen;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

/** The UI framework: frames, dispatch, toasts, panel input, HUD menus and server closes. */
public class LansanorUiTest {

    private UiDriver d;
    private TitlesScreen titles;

    @Before
    public void setUp() {
        d = new UiDriver();
        titles = (TitlesScreen) LansanorUi.screen(18);
    }

    /** A Titles state with no groups and no rows; flag 1 opens the panel. */
    private static UiDriver.Msg titlesState(int flags) {
        return new UiDriver.Msg().u16(1).u8(flags).u16(0).str("").u8(0).u16(0)
                .u16(0).u8(0).u16(0).str("");
    }

    private static void frame(int version, int screen, int type, int index, int count, byte[] data) {
        // The five header bytes are version, screen, type, chunk index and chunk count, each cut
        // to one byte by the cast, followed by the data.
        byte[] f = new byte[5 + data.length];
        f[0] = (byte) version;
        f[1] = (byte) screen;
        f[2] = (byte) type;
        f[3] = (byte) index;
        f[4] = (byte) count;
        System.arraycopy(data, 0, f, 5, data.length);
        LansanorUi.onPacket(f, f.length);
    }

    @Test
    public void messageSplitOverChunksArrivesWhole() {
        UiDriver.Msg m = new UiDriver.Msg().u16(1).u8(1).u16(0).str("").u8(0).u16(0).u16(250)
                .u8(1).str("Bossing").str("Kill bosses").u16(250);
        String note = "x".repeat(90);
        for (int i = 0; i < 250; i++) m.u8(0).u8(1).str("Title " + i).u8(0x12).u16(0x3456).str(note);
        byte[] body = m.str("the end").bytes();
        // Over 3 × 3800 bytes means send splits the body into at least four frames, so reassembly
        // is tested beyond three chunks.
        assertTrue(body.length > 3 * 3800);

        d.send(18, 1, body);

        assertTrue(LansanorUi.isOpen(titles));
        assertEquals(250, titles.state().rows.size());
        assertEquals("the end", titles.state().notice);
    }

    @Test
    public void badFramesAreDroppedAndTheNextMessageStillWorks() {
        byte[] open = titlesState(1).bytes();
        int half = open.length / 2;
        byte[] a = Arrays.copyOfRange(open, 0, half), b = Arrays.copyOfRange(open, half, open.length);
        // chunk 2 before chunk 1: the partial message is dropped, so the late chunk 1 completes nothing
        frame(1, 18, 1, 0, 3, a);
        frame(1, 18, 1, 2, 3, b);
        frame(1, 18, 1, 1, 3, new byte[0]);
        // over 3800 data bytes
        frame(1, 18, 1, 0, 1, Arrays.copyOf(open, 3801));
        // bad version
        frame(2, 18, 1, 0, 1, open);
        // 17 chunks
        frame(1, 18, 1, 0, 17, open);
        // Indices 1 to 16 fill every slot of the declared 17, so the message would complete if a
        // count of 17 were accepted.
        for (int i = 1; i < 17; i++) frame(1, 18, 1, i, 17, new byte[0]);
        assertFalse(LansanorUi.isOpen());

        // A valid single frame after all the rejected ones still opens the panel, so the refused
        // frames left no partial message in the way.
        frame(1, 18, 1, 0, 1, open);
        assertTrue(LansanorUi.isOpen(titles));
    }

    @Test
    public void toastShowsThenExpires() throws InterruptedException {
        d.send(0, 2, new UiDriver.Msg().u8(1).str("Saved"));
        Thread.sleep(200); // past the fade-in
        d.frame();
        // Index row × W + x picks row 23 at x 480, the horizontal centre of the 960-wide raster.
        assertNotEquals(0, d.pixels[23 * UiDriver.W + 480]);

        Thread.sleep(3100);
        // Clearing the raster first means a nonzero pixel could only come from this frame's
        // drawing, not from the earlier one.
        Arrays.fill(d.pixels, 0);
        d.frame();
        assertEquals(0, d.pixels[23 * UiDriver.W + 480]);
    }

    @Test
    public void openPanelSwallowsClicksTakesKeysAndClosesOnEscape() {
        d.send(18, 1, titlesState(1));
        d.frame();
        Rect p = LansanorUi.panelRect(titles, UiDriver.VIEWPORT);
        // A press at the panel centre must be reported as consumed.
        assertTrue(LansanorUi.processInput(p.cx(), p.cy(), true, 1, p.cx(), p.cy(), false));
        assertTrue(LansanorUi.wantsKeys());

        d.key(27);

        assertFalse(LansanorUi.isOpen());
        assertFalse(LansanorUi.wantsKeys());
        // Escape both closes the panel and reports the close with the same "gui 1 <screen>" prefix
        // the other commands use.
        assertEquals("gui 1 18 close", d.last());
    }

    @Test
    public void hudMenuOfTheBattlePassTrackerRoutesTheChoice() {
        d.send(4, 8, new UiDriver.Msg().u8(1).u8(0).u8(3).u8(0).str("Chop 50 logs").u16(10).u16(50).u8(0));
        d.frame();
        Rect hud = LansanorUi.hudRectThisFrame(4);
        assertNotNull(hud);
        assertNull(LansanorUi.hudMenuOptions(hud.x - 10, hud.y));

        // Top of the HUD, plus the 3 px pad and 18 px header, plus 5 lands inside the first
        // tracker line.
        String[] options = LansanorUi.hudMenuOptions(hud.cx(), hud.y + 3 + 18 + 5);
        assertEquals("Open @gre@Battle Pass@whi@ (Daily)", options[0]);
        LansanorUi.hudMenuSelected(0);

        assertEquals("gui 1 4 open 1", d.last());
    }

    @Test
    public void malformedMessageLeavesTheScreenAsItWas() {
        d.send(18, 1, titlesState(1));
        TitlesScreen.State before = titles.state();

        // 13 groups: over the cap of 12
        d.send(18, 1, new UiDriver.Msg().u16(2).u8(1).u16(0).str("").u8(0).u16(0).u16(0).u8(13));

        // assertSame checks object identity, so the refused message did not swap in even a partly
        // read state.
        assertSame(before, titles.state());
        assertTrue(LansanorUi.isOpen(titles));
    }

    @Test
    public void serverCloseIsIgnoredRightAfterOpening() throws InterruptedException {
        d.send(18, 1, titlesState(1));
        LansanorUi.onInterfaceClosedByServer();
        assertTrue(LansanorUi.isOpen());

        // The first close inside the grace period is dropped; after 320 ms the same call closes
        // the panel.
        Thread.sleep(320);
        LansanorUi.onInterfaceClosedByServer();
        assertFalse(LansanorUi.isOpen());
    }
}
