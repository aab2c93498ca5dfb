package com.bribevex.lansanor.ui.adventureguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.ScrollArea;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import java.util.List;
import org.junit.Test;

public class AdventureGuideScreenTest {
    /** Index revision 3 with the given flags: one section announcing one entry. */
    private static Msg index(int flags) {
        return new Msg().u16(3).u8(flags).u8(0)
                .u8(1).str("Getting started").str("First steps").u16(0xFFFF).u8(1)
                .str("Have fun").str("");
    }

    /** Section 0 of the given revision: one teleport entry labelled "Go". */
    private static Msg section(int revision, int linkFlags) {
        return new Msg().u16(revision).u8(0)
                .u8(1).str("Fishing spot").str("Skills").str("").str("Catch shrimp here.").str("")
                .str("fish").u16(0xFFFF).u8(0).u8(1).u8(linkFlags).u8(linkFlags == 0 ? 0 : 12)
                .str("Go");
    }

    /**
     * 720x470 panel at (120,35): the entry list's view starts at (335,135), 485 wide; the first
     * card is below a 20 px group header and its 20 px link button ends 8 px before its right edge.
     */
    private static void clickLink(UiDriver ui) {
        int cardW = 485 - ScrollArea.gutter() - 2;
        int bw = Math.max(78, Text.width(Text.bold, "Go") + 22);
        ui.click(335 + cardW - 8 - bw / 2, 171);
    }

    @Test
    public void opensFromIndexLoadsTheSectionAndFollowsALink() {
        UiDriver ui = new UiDriver();
        ui.send(8, 1, index(1));
        assertEquals("gui 1 8 refresh", ui.last()); // the section body is missing
        ui.send(8, 2, section(3, 0));
        ui.frame();
        assertTrue(LansanorUi.isOpen(LansanorUi.screen(8)));
        clickLink(ui);
        assertEquals("gui 1 8 link 0 0 0 3", ui.last());
    }

    @Test
    public void wildernessLinkWaitsForConfirmAndEscapeUnwinds() {
        UiDriver ui = new UiDriver();
        ui.send(8, 1, index(1));
        ui.send(8, 2, section(3, 1));
        ui.frame();
        clickLink(ui);
        ui.key(27); // cancels the dialog
        assertTrue(LansanorUi.isOpen());
        clickLink(ui);
        ui.key(10);
        assertEquals("gui 1 8 link 0 0 1 3", ui.last());

        ui.type("fish");
        ui.key(27); // clears the search
        assertTrue(LansanorUi.isOpen());
        ui.key(27);
        assertFalse(LansanorUi.isOpen());
    }

    @Test
    public void refreshOncePerRevisionAndBadMessagesAreRefused() {
        UiDriver ui = new UiDriver();
        ui.send(8, 1, index(0));
        ui.send(8, 1, index(0));
        ui.send(8, 1, index(2)); // partial: no request
        assertEquals(List.of("gui 1 8 refresh"), ui.sent);

        ui.send(8, 2, section(4, 0)); // another revision: dropped
        ui.send(8, 1, index(1));
        ui.frame();
        clickLink(ui);
        assertEquals(1, ui.sent.size());

        List<byte[]> bad = List.of(index(1).u8(0).bytes(),
                new Msg().u16(3).u8(1).u8(0).u8(0).str("").str("").bytes());
        for (byte[] m : bad) {
            ui = new UiDriver();
            ui.send(8, 1, m);
            assertFalse(LansanorUi.isOpen());
        }
    }
}
