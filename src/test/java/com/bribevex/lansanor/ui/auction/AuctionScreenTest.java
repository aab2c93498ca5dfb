package com.bribevex.lansanor.ui.auction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class AuctionScreenTest {
    private UiDriver ui;
    private AuctionScreen screen;

    /** A new screen for each test: its refresh clock outlives LansanorUi.reset(), as across a relog. */
    @Before
    public void fresh() {
        ui = new UiDriver();
        screen = new AuctionScreen();
        LansanorUi.register(screen);
    }

    /** An open state on Browse: 1 of 5 listings, durations 12/24/48 h (n of them), and 5 whips
     *  (guide 2.5M for the stack) in inventory slot 3 behind three empty slots. */
    private static Msg state(int durations) {
        Msg m = new Msg().u8(1).u8(0).u32(10_000_000).u8(1).u8(5).u16(500).u32(1_000).u16(120).u32(1_000)
                .u8(durations);
        for (int i = 0; i < durations; i++) m.u8(12 << i);
        m.u16(4).u8(0).u8(0).u8(0).u8(0).u8(4);
        for (int i = 0; i < 3; i++) m.u16(0xFFFF).u32(0).u8(0).u16(0xFFFF).str("").u32(0).u32(0);
        return m.u16(4151).u32(5).u8(1).u16(4151).str("Abyssal whip").u32(5).u32(2_500_000).str("");
    }

    /** One listing, id 2,000,001: a whip at 1.2M, next bid at least 1.26M, an hour left. */
    private static Msg row(Msg m) {
        return m.u32(2_000_001).u16(4151).str("Abyssal whip").u32(1).u8(1).u8(0)
                .u32(1_200_000).u32(1_000_000).u32(1_260_000).u16(3).u32(3_600).str("Bob").str("Amy");
    }

    @Test
    public void opensFromStateAndListsAnItemFromTheInventory() {
        ui.send(16, 1, state(3));
        ui.frame();
        assertTrue(LansanorUi.isOpen(screen));

        // 820x528 panel at (70,6): the "Sell" tab is (198,56,110,22); the inventory grid's
        // 40 px cells start at (90,105), so slot 3 is (219,105).
        ui.click(253, 67);
        ui.click(239, 125);
        ui.frame();
        ui.click(screen.listButton());
        ui.key('\n');
        // 24 h is duration 1: (1*28 + slot 3)*10000 + 0 millions, 5 whips, start 2,500,000.
        assertEquals("gui 1 16 list 310000 5 2 500000", ui.last());
    }

    @Test
    public void bidsOnASelectedAuctionAtItsMinimum() {
        ui.send(16, 1, state(3));
        ui.send(16, 2, row(new Msg().str("").u8(0).u8(0).u16(0).u16(1).u8(1)));
        screen.selectAuction(2_000_001, false);
        assertEquals("gui 1 16 view 2 1", ui.last());
        ui.send(16, 3, row(new Msg()).str("A weapon.").u32(1_500_000).u32(10_000_000).u8(24).u8(0).u8(0));
        ui.frame();
        ui.click(screen.bidButton());
        ui.key('\n');
        assertEquals("gui 1 16 bid 2 1 1 260000", ui.last());
    }

    @Test
    public void statesOverTheirCapsAreRefused() {
        Msg manyMine = new Msg().u8(1).u8(0).u32(0).u8(0).u8(5).u16(500).u32(0).u16(0).u32(0)
                .u8(0).u16(0).u8(0).u8(33);
        for (Msg m : List.of(state(4), manyMine)) {
            ui.send(16, 1, m);
            assertFalse(LansanorUi.isOpen());
        }
    }
}
