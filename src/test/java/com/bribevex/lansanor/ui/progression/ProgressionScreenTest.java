package com.bribevex.lansanor.ui.progression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.ScrollArea;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import java.util.List;
import org.junit.Test;

public class ProgressionScreenTest
{
    /**
     * An opening state with one tier and one source with these flags; the tier holds no weapons,
     * or one whose source index is itemSource.
     */
    private static Msg state(int sourceFlags, int wild, int itemSource)
    {
        Msg m = new Msg().u8(1).u8(0).u8(0).u8(50).u8(1)
            .u8(1).u8(0).str("T1").str("Starter weapons").u16(65535).u8(3).str("1/64").u8(0)
            .str("").str("");
        if (itemSource < 0) m.u8(0);
        else m.u8(1).u16(1277).str("Sword").u8(0).str("").str("").u8(itemSource);
        return m.u8(1).str("Goblins").str("Lumbridge").u16(2).u8(3).u8(wild).u8(sourceFlags)
            .str("Footer");
    }

    /**
     * 700x460 panel at (130,40): with no weapons, the first source row is at (340,202), cw wide,
     * and its 86x22 Teleport button ends 6 px before the row's right edge.
     */
    private static void clickTeleport(UiDriver ui)
    {
        int cw = 470 - ScrollArea.gutter() - 2;
        ui.click(340 + cw - 49, 221);
    }

    @Test
    public void opensFromStateAndTeleportsToASource()
    {
        UiDriver ui = new UiDriver();
        ui.send(6, 1, state(1, 0, -1));
        ui.frame();
        assertTrue(LansanorUi.isOpen(LansanorUi.screen(6)));
        clickTeleport(ui);
        assertEquals("gui 1 6 tp 0 0 0", ui.last());
    }

    @Test
    public void wildernessSourceTeleportsOnlyOnceConfirmed()
    {
        UiDriver ui = new UiDriver();
        ui.send(6, 1, state(1 | 2, 20, -1));
        ui.frame();
        clickTeleport(ui);
        assertTrue(ui.sent.isEmpty());
        ui.key(10);
        assertEquals("gui 1 6 tp 0 0 1", ui.last());
    }

    @Test
    public void malformedStatesAreRefused()
    {
        List<byte[]> bad = List.of(
            new Msg().u8(1).u8(0).u8(0).u8(50).u8(0).str("").bytes(), // no tiers
            state(1, 0, -1).u8(0).bytes(),                     // a trailing byte
            state(1, 0, 1).bytes());                                  // source 1 of 1
        for (byte[] m : bad)
        {
            UiDriver ui = new UiDriver();
            ui.send(6, 1, m);
            assertFalse(LansanorUi.isOpen());
        }
    }
}
