/*
 * Tests the Christmas event screen (screen 23) by feeding it server messages and checking what it
 * sends back. A type 1 message carries the event state, which opens the screen when valid. Clicks
 * on the open screen produce "gui 1 23 ..." commands, read through the driver's last(). A type 2
 * message sets the season theme.
 */
package com.bribevex.lansanor.ui.christmas;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.Theme;
import com.bribevex.lansanor.ui.UiDriver;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class ChristmasScreenTest {

    private UiDriver d;
    private ChristmasScreen christmas;

    @Before
    public void setUp() {
        d = new UiDriver();
        // The driver is created first, then screen 23 is fetched from the registry and cast, so
        // each test works against the registered instance.
        christmas = (ChristmasScreen) LansanorUi.screen(23);
    }

    /** An open, live event at {@code level} of 10 on advent day {@code today}, with one claimable goal. */
    private static UiDriver.Msg state(int level, int today) {
        // The advent mask 0b11 and the 0xFFFF fields are fixed, so only level and today vary
        // between tests.
        return new UiDriver.Msg().u8(1 | 2).str("Snow is falling").u16(600)
                .u8(level).u8(10).u32(1500).u32(1000).u32(2000).u32(250).u8(0)
                .str("Find the elves").u8(1).u8(0).u8(0)
                .u8(0).u8(0).u16(90).str("18:00")
                .u8(1).u8(5).u16(0xFFFF).str("A scarf").u8(0)
                .u8(1).str("Chop 50 logs").u16(10).u16(50).u8(0).u16(100).u16(20)
                .u8(today).u32(0b11).u8(1).str("Door 3 is ready")
                .u8(1).str("Snowballs thrown").u16(900).u16(1000).u16(30).u16(20).u8(1 | 2 | 8).u16(0xFFFF)
                .str("");
    }

    @Test
    public void opensFromItsStateAndClaimsACommunityGoal() {
        d.send(23, 1, state(3, 3));
        assertTrue(LansanorUi.isOpen(christmas));
        d.frame();
        // Claims live on the tab found under "tab3", so the click switches there before pressing
        // the claim button.
        d.click(christmas.buttonRect("tab3"));

        // "claim0" is the button of goal index 0, the single claimable goal in state(), so the
        // expected command ends in "claim 0".
        d.click(christmas.buttonRect("claim0"));

        assertEquals("gui 1 23 claim 0", d.last());
    }

    @Test
    public void outOfRangeStatesAreRefusedAndTheThemeFollowsTheServer() {
        // Advent day 26 and level 11 (past the 10 sent) both lie outside what the screen accepts,
        // so neither message opens it or stores a state.
        d.send(23, 1, state(3, 26));
        d.send(23, 1, state(11, 3));
        assertFalse(LansanorUi.isOpen());
        assertNull(christmas.state());

        // A type 2 byte of 1 selects the winter season; 0 returns the theme to the Lansanor
        // default.
        d.send(23, 2, new UiDriver.Msg().u8(1));
        assertEquals(Theme.SEASON_WINTER, Theme.season());
        d.send(23, 2, new UiDriver.Msg().u8(0));
        assertEquals(Theme.SEASON_LANSANOR, Theme.season());
    }
}
