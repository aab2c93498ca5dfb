package com.bribevex.lansanor.ui.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiReader;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class MarketScreenTest {
    /** An open state: 2 of 4 offer slots used, one category with the given id, an inventory of
     *  an empty slot, a coin stack and 5 whips (guide 1.5M) in slot 2. */
    private static Msg state(int categoryId) {
        return new Msg().u8(1).u8(0).u16(200).u8(2).u8(4).u8(8).u32(3_000_000).u16(12).u32(340)
                .u8(1).u8(categoryId).str("Weapons").u16(4151).u16(7)
                .u8(0)
                .u8(0)
                .u8(3)
                .u16(65535).u32(0).u8(0).u16(65535).str("").u32(0).u32(0).u32(0)
                .u16(995).u32(3_000_000).u8(0).u16(65535).str("Coins").u32(0).u32(0).u32(3_000_000)
                .u16(4151).u32(5).u8(1).u16(4151).str("Abyssal whip").u32(1_500_000).u32(1_400_000).u32(5)
                .str("");
    }

    /** A one-row page for the given query: whips for 1.4M each. */
    private static Msg page(String query) {
        return new Msg().str(query).u8(0).u8(0).u16(0).u16(1)
                .u8(1).u16(4151).str("Abyssal whip").u8(1).u8(1).u32(1_400_000).u32(3).u16(1).str("Bob");
    }

    private UiDriver ui;
    private MarketScreen screen;

    /** A new screen for each test: its cooldowns outlive LansanorUi.reset(), as across a relog. */
    @Before
    public void fresh() {
        ui = new UiDriver();
        screen = new MarketScreen();
        LansanorUi.register(screen);
    }

    @Test
    public void opensFromStateAndListsAnInventoryItemForSale() {
        ui.send(11, 1, state(1));
        ui.frame();
        assertTrue(LansanorUi.isOpen(screen));

        // 800x520 panel at (80,10): the tab strip starts at (94,58); "Sell" is (206,60,108,22).
        ui.click(260, 71);
        assertEquals(1, screen.tab());
        screen.pickSellSlot(2);
        assertEquals("gui 1 11 item 4151", ui.last());
        ui.frame();
        ui.click(screen.sellButtonRect());
        assertTrue(screen.confirmOpen());
        ui.key('\n');
        // Slot 2 rides on the quantity's millions: 2*10000+0, 5; the price 1.5M as 1, 500000.
        assertEquals("gui 1 11 sell 20000 5 1 500000", ui.last());
    }

    @Test
    public void pagesForAnotherFilterAreDroppedAndPageZeroReplacesTheRows() {
        ui.send(11, 1, state(1));
        ui.send(11, 2, page("whip")); // the open's query is empty: stale
        assertEquals(0, screen.rowCount());
        assertEquals(-1, screen.totalRows());
        ui.send(11, 2, page(""));
        ui.send(11, 2, page(""));
        assertEquals(1, screen.rowCount());
        assertEquals(1, screen.totalRows());

        ui.frame();
        ui.click(screen.firstRowRect());
        assertEquals("gui 1 11 item 4151", ui.last());
    }

    @Test
    public void malformedStatesAreRefused() {
        // A category id of 8 and 9 offers (8 is the cap).
        Msg nineOffers = new Msg().u8(1).u8(0).u16(200).u8(2).u8(4).u8(8).u32(0).u16(0).u32(0)
                .u8(0).u8(9);
        for (Msg m : List.of(state(8), nineOffers)) {
            ui.send(11, 1, m);
            assertFalse(LansanorUi.isOpen());
        }
    }

    @Test
    public void typedSearchIsSentBase40AfterTheDebounce() throws InterruptedException {
        ui.send(11, 1, state(1));
        ui.frame();
        ui.type("Whip!");
        ui.frame();
        assertEquals(List.of(), ui.sent); // still typing
        Thread.sleep(340);
        ui.frame();
        // "whip": (24*40+9)*40+10, then 'p' = 17 padded: 17*1600.
        assertEquals("gui 1 11 find 38770 27200", ui.last());
    }

    @Test
    public void itemCardReadsTheNoCapSentinel() throws Exception {
        Msg card = new Msg().u16(4151).str("Abyssal whip").str("").u8(1).u8(0).u32(0).u32(0).u16(0);
        for (int i = 0; i < 10; i++) card.u32(0); // averages, volumes, low, high, bid, owned, coins
        byte[] b = card.u16(0xFFFF).u16(5).u8(0).u8(0).bytes();
        assertEquals(-1, MarketData.readItem(new LansanorUiReader(b, b.length)).capLeft);
    }
}
