/*
 * Drives the skilling-tasks screen (id 21) through UiDriver. A built state message opens it, and a
 * click on the first difficulty row sends an assign command. The count of shop rows decides
 * whether a state is accepted, and one extra trailing byte is accepted as well.
 */
package com.bribevex.lansanor.ui.skillingtasks;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.UiDriver;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class SkillingTasksScreenTest {

    private UiDriver d;
    private SkillingTasksScreen tasks;

    @Before
    public void setUp() {
        d = new UiDriver();
        tasks = (SkillingTasksScreen) LansanorUi.screen(21);
    }

    /** Open with no task, two unlocked difficulties and {@code shop} shop rows. */
    private static UiDriver.Msg state(int shop) {
        // Fields are written in the order the screen reads them, with the shop count last but for
        // the closing string, so state(shop) changes only the shop rows.
        UiDriver.Msg m = new UiDriver.Msg().u16(1).u8(1).u8(0)
                .u8(2).str("Easy").u8(2).u8(1).str("Any level").str("Medium").u8(5).u8(1).str("50+ skills")
                .str("").str("").u16(0).u8(0).u16(0).u16(0)
                .u32(70_000).u16(3).u16(12).u8(5).u16(4).str("10 pts").str("20 pts");
        m.u8(shop);
        // Each shop row is three u16 values, so state(41) differs from state(40) by one count and
        // six bytes.
        for (int i = 0; i < shop; i++) m.u16(995).u16(1).u16(100);
        return m.str("");
    }

    @Test
    public void opensFromItsStateAndAssignsADifficulty() {
        d.send(21, 1, state(1));
        assertTrue(LansanorUi.isOpen(tasks));
        d.frame();

        // Widgets.frame's content, the screen's 8 px, the 30 px tab row, then the 96 px task card and 6 px
        Rect c = LansanorUi.panelRect(tasks, UiDriver.VIEWPORT).inset(6).below(34, 2).inset(8);
        // The click lands 40 px in and 30 + 96 + 6 + 10 = 142 px below the content top, which is
        // inside the first difficulty row, Easy, hence index 0 in the command.
        d.click(c.x + 40, c.y + 30 + 96 + 6 + 10);

        assertEquals("gui 1 21 assign 0", d.last());
    }

    @Test
    public void optionalWalletByteIsAcceptedEitherWayAndTheShopCapRefuses() {
        d.send(21, 1, state(0));
        assertTrue(LansanorUi.isOpen(tasks));
        LansanorUi.close();

        // The same state with one more byte after it still opens, so the reader allows that byte
        // as optional.
        d.send(21, 1, state(0).u8(1));
        assertTrue(LansanorUi.isOpen(tasks));
        LansanorUi.close();

        // 41 shop rows: over the cap of 40
        d.send(21, 1, state(41));
        // A refused state leaves no panel open at all.
        assertFalse(LansanorUi.isOpen());
    }
}
