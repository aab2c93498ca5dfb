/*
 * Tests the Halloween screen (screen 19) against the messages the server sends it. A type 1
 * message carries the Harvest state, which opens the screen and can be read back through state().
 * The teleport button sends "gui 1 19 tele". A type 2 message switches the season theme.
 */
package com.bribevex.lansanor.ui.halloween;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiDriver;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class HalloweenScreenTest {

    private UiDriver d;
    private HalloweenScreen halloween;

    @Before
    public void setUp() {
        d = new UiDriver();
        halloween = (HalloweenScreen) LansanorUi.screen(19);
    }

    /** An open, live Harvest with the Gourd Cache open; {@code owned} is the pitchfork tier held (2 sent). */
    private static UiDriver.Msg state(int owned) {
        // The owned tier is written twice, followed by a count of 2 pitchfork tiers, so an owned
        // value above 2 is out of range.
        return new UiDriver.Msg().u16(3).u8(1 | 2 | 4).str("The moon is filling").u16(90)
                .u16(150).u16(600).u8(0).u16(0).u32(100_000).u8(owned).u8(owned)
                .u8(2).u16(32700).u16(0).u8(10).u16(32701).u16(5000).u8(25)
                .u8(40).u8(0)
                .u16(500)
                .u8(1).u16(32702).str("Harvest hat").u16(1234).u8(0)
                .u8(1).str("Goop bat").u16(20).u16(1).u16(3).str("Haunted Woods")
                .str("").u16(65535).u16(0);
    }

    @Test
    public void opensFromItsStateAndTeleports() {
        d.send(19, 1, state(1));
        assertTrue(LansanorUi.isOpen(halloween));
        d.frame();

        d.click(halloween.buttonRect("tele"));

        assertEquals("gui 1 19 tele", d.last());
    }

    @Test
    public void stateAndThemeReadAsTheProtocolSays() {
        d.send(19, 1, state(1));
        HalloweenScreen.State s = halloween.state();
        assertEquals(100_000, s.tokens);
        // Closing first means the next refused message can be seen to leave the screen shut.
        LansanorUi.close();

        // a pitchfork tier past the two sent
        d.send(19, 1, state(3));
        assertFalse(LansanorUi.isOpen());
        // A refused message keeps the previous State object rather than clearing or replacing it.
        assertSame(s, halloween.state());

        // A type 2 byte of 1 selects the Halloween season; 0 restores the Lansanor default.
        d.send(19, 2, new UiDriver.Msg().u8(1));
        assertEquals(Theme.SEASON_HALLOWEEN, Theme.season());
        d.send(19, 2, new UiDriver.Msg().u8(0));
        assertEquals(Theme.SEASON_LANSANOR, Theme.season());
    }
}
