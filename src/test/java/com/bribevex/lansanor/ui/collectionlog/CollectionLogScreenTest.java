package com.bribevex.lansanor.ui.collectionlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import org.junit.Test;

public class CollectionLogScreenTest {
    /** Index revision 3, opening: group "Bosses", category "Raids", one entry of the given counts. */
    private static Msg index(int open, int obtained, int total) {
        return index(3, open, obtained, total);
    }

    private static Msg index(int revision, int open, int obtained, int total) {
        return new Msg().u16(revision).u8(open).u8(0).u16(0xFFFF)
                .u8(1).str("Bosses").u16(0)
                .u8(1).str("Raids").u8(0)
                .u16(1).u8(0).str("Chambers").u16(0).u16(obtained).u16(total).u8(0);
    }

    /** Detail of entry 0 with a claimable reward and one unlocked item. */
    private static Msg detail(int revision) {
        return new Msg().u16(revision).u16(0).u8(4).u16(1).u16(2).u32(12).str("Kills").str("Pet")
                .u16(1).u16(995).str("Coins").u8(1).u32(5).u16(0);
    }

    @Test
    public void opensFromIndexFetchesEntryAndClaimsReward() {
        UiDriver ui = new UiDriver();
        ui.send(2, 1, index(1, 1, 2));
        ui.frame();
        assertTrue(LansanorUi.isOpen(LansanorUi.screen(2)));
        assertEquals("gui 1 2 entry 0", ui.last());

        ui.send(2, 2, detail(3));
        ui.frame();
        // 700x456 panel at (130,42): the entry pane is x 331..816, its control row at y 200, 22 high.
        int bw = Text.width(Text.bold, "Claim reward") + 26;
        ui.click(816 - bw / 2, 211);
        assertEquals("gui 1 2 claim 0", ui.last());
    }

    @Test
    public void searchIsSentBase40AfterTypingPausesAndAgainForANewRevision() throws InterruptedException {
        UiDriver ui = new UiDriver();
        ui.send(2, 1, index(1, 1, 2));
        ui.frame();
        ui.type("Ab");
        assertEquals("gui 1 2 entry 0", ui.last()); // still inside the 260 ms debounce
        Thread.sleep(300);
        ui.frame();
        assertEquals("gui 1 2 search 3320", ui.last());

        // A new revision drops the results, so the search still showing is sent again.
        ui.sent.clear();
        ui.send(2, 1, index(4, 0, 1, 2));
        ui.frame();
        assertEquals("gui 1 2 search 3320", ui.last());
    }

    @Test
    public void badIndexIsRefusedAndStaleDetailAsksForTheLogAgain() {
        // Over the 200 item cap, more obtained than total, a category in an unknown group.
        Msg[] bad = {
            index(1, 0, 201),
            index(1, 3, 2),
            new Msg().u16(3).u8(1).u8(0).u16(0xFFFF).u8(1).str("Bosses").u16(0)
                    .u8(1).str("Raids").u8(1).u16(0),
        };
        for (Msg m : bad) {
            UiDriver ui = new UiDriver();
            ui.send(2, 1, m);
            ui.frame();
            assertFalse(LansanorUi.isOpen());
        }

        UiDriver ui = new UiDriver();
        ui.send(2, 1, index(0, 1, 2));
        ui.send(2, 2, detail(4)); // another revision than the index
        assertEquals("gui 1 2 open", ui.last());
    }
}
