/*
 * Drives the titles screen (id 18) from state messages. It checks how a state is parsed into
 * TitlesScreen.State, and that a vertical drag over a row scrolls the list without wearing
 * anything. A tap sends wear with the row index and the state revision. A row naming an unsent
 * group is refused, and Escape shuts the row menu before the panel.
 */
package com.bribevex.lansanor.ui.titles;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.UiDriver;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class TitlesScreenTest {

    private UiDriver d;
    private TitlesScreen titles;

    @Before
    public void setUp() {
        d = new UiDriver();
        titles = (TitlesScreen) LansanorUi.screen(18);
    }

    /** State revision 7: two owned titles (the second worn) and one not earned yet. */
    private static UiDriver.Msg state(int groups, int rowGroup) {
        // The worn colour is a u8 high byte plus a u16 for the low 16 bits: 0x12 and 0x3456 read
        // back as wornRgb 0x123456.
        UiDriver.Msg m = new UiDriver.Msg().u16(7).u8(1).u16(1).str("The Bold").u8(0x12).u16(0x3456).u16(2);
        m.u8(groups);
        for (int i = 0; i < groups; i++) m.str("Group " + i).str("Earn it");
        // Each row is group byte, flag byte, name, colour (u8 + u16) and requirement text. The
        // second row's flag 3 reads as owned and worn, and the third row's 0 as not owned. With
        // one group only group 0 exists, so rowGroup 1 makes the state invalid.
        return m.u16(3)
                .u8(0).u8(1).str("The Brave").u8(0xC8).u16(0xA24A).str("")
                .u8(0).u8(3).str("The Bold").u8(0x12).u16(0x3456).str("")
                .u8(rowGroup).u8(0).str("The Skilled").u8(0).u16(0xFF).str("Max a skill")
                .str("");
    }

    @Test
    public void opensFromItsStateScrollsOnADragFromARowAndWearsATappedTitle() throws InterruptedException {
        // Thirty rows make the list taller than the panel, so a drag has room to scroll.
        UiDriver.Msg m = new UiDriver.Msg().u16(7).u8(1).u16(1).str("The Bold").u8(0).u16(0).u16(30)
                .u8(1).str("Group").str("").u16(30);
        for (int i = 0; i < 30; i++) m.u8(0).u8(1).str("Title " + i).u8(0).u16(0xFF).str("");
        d.send(18, 1, m.str(""));
        assertTrue(LansanorUi.isOpen(titles));
        d.frame();
        Rect row = titles.rowRect(3);

        // Dragging up 70 px from row 3 must move that row by more than 40 px.
        d.drag(row.cx(), row.cy(), row.cy() - 70);
        assertTrue(titles.rowRect(3).y < row.y - 40);
        // Held still past the velocity window, so the release leaves the list where it is.
        Thread.sleep(120);
        LansanorUi.render(UiDriver.VIEWPORT, row.cx(), row.cy() - 70);
        d.frame();
        // The drag started on a row, yet it sent nothing, so it did not count as a tap.
        assertTrue(d.sent.isEmpty());

        d.click(titles.rowRect(3));
        // 3 is the tapped row and 7 is the revision from the state header.
        assertEquals("gui 1 18 wear 3 7", d.last());
    }

    @Test
    public void stateReadsAsTheProtocolSaysAndBadStatesAreRefused() {
        d.send(18, 1, state(2, 1));
        TitlesScreen.State s = titles.state();
        assertEquals(0x123456, s.wornRgb);
        assertTrue(s.rows.get(1).owned() && s.rows.get(1).worn());
        assertFalse(s.rows.get(2).owned());
        LansanorUi.close();

        // a row naming a group that was not sent
        d.send(18, 1, state(1, 1));
        assertFalse(LansanorUi.isOpen());
        // The refused state leaves the State object held before it in place.
        assertSame(s, titles.state());
    }

    @Test
    public void escapeClosesTheRowMenuBeforeThePanel() {
        d.send(18, 1, state(2, 1));
        d.frame();
        Rect row = titles.rowRect(2);
        // This press at row 2's centre opens that row's menu, as menuRow then reports 2.
        LansanorUi.processInput(row.cx(), row.cy(), true, 2, row.cx(), row.cy(), true);
        d.frame();
        assertEquals(2, titles.menuRow());

        // Key 27 is Escape. The first press clears menuRow to -1 and keeps the panel open, and the
        // second closes the panel and sends close.
        d.key(27);
        assertTrue(LansanorUi.isOpen(titles));
        assertEquals(-1, titles.menuRow());

        d.key(27);
        assertFalse(LansanorUi.isOpen());
        assertEquals("gui 1 18 close", d.last());
    }
}
