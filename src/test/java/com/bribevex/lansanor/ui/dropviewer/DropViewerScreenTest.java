package com.bribevex.lansanor.ui.dropviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class DropViewerScreenTest {
    /** Revision 3, open, nothing selected: a custom boss (entry 0) and a Wilderness monster (entry 1). */
    private static Msg index(int primary0) {
        return new Msg().u16(3).u8(1).u16(0xFFFF).u8(0).str("").u16(0)
                .u16(2)
                .str("Goop King").u16(420).u8(primary0).u8(1).u8(1 | 2).u16(0).u8(0).u32(12)
                .str("Chaos Elemental").u16(305).u8(1).u8(2).u8(2).u16(0).u8(30).u32(0);
    }

    /** A table for an entry of revision rev, teleport 7 into the given Wilderness level, one row of the given tier. */
    private static Msg detail(int rev, int entry, int wild, int tier) {
        return new Msg().u16(rev).u16(entry).u8(8).u32(15).u16(7).u8(wild).str("Goop lair").str("").u16(0)
                .u16(1)
                .u16(4151).str("Abyssal whip").u8(tier).u8(1).u32(1).u32(1)
                .u32(Float.floatToIntBits(0.002f)).u32(Float.floatToIntBits(0.002f)).u32(1_500_000).str("");
    }

    private UiDriver ui;
    private DropViewerScreen screen;

    /** A new screen for each test: its cooldowns outlive LansanorUi.reset(), as across a relog. */
    @Before
    public void fresh() {
        ui = new UiDriver();
        screen = new DropViewerScreen();
        LansanorUi.register(screen);
    }

    @Test
    public void opensOnTheFirstMonsterAndTeleportsToIt() {
        ui.send(12, 1, index(0));
        assertTrue(LansanorUi.isOpen(screen));
        assertEquals("gui 1 12 entry 0", ui.last()); // no saved selection: the first entry's table

        ui.send(12, 2, detail(3, 0, 0, 3));
        ui.frame();
        assertNotNull(screen.teleportRect);
        ui.click(screen.teleportRect);
        assertEquals("gui 1 12 tp 0 0", ui.last());
    }

    @Test
    public void wildernessTeleportAsksFirstAndStaleTablesAskForAFreshOpen() {
        ui.send(12, 1, index(0));
        ui.key('c'); // "c": only "Chaos Elemental" matches, and it is picked
        assertEquals("gui 1 12 entry 1", ui.last());
        ui.send(12, 2, detail(3, 1, 30, 3));
        ui.frame();
        ui.click(screen.teleportRect);
        assertEquals("gui 1 12 entry 1", ui.last()); // the warning comes first
        ui.key('\n');
        assertEquals("gui 1 12 tp 1 1", ui.last());

        ui.send(12, 2, detail(2, 1, 0, 3)); // an older revision
        assertEquals("gui 1 12 open", ui.last());
    }

    @Test
    public void indexesAndTablesOutsideTheLimitsAreRefused() {
        ui.send(12, 1, index(5)); // primary group 5 of 0..4
        assertFalse(LansanorUi.isOpen());

        ui.send(12, 1, index(0));
        ui.send(12, 2, detail(3, 0, 0, 6)); // tier 6 of 0..5
        ui.frame();
        assertNull(screen.teleportRect); // no table: no teleport button
        assertEquals(List.of("gui 1 12 entry 0"), ui.sent);
    }
}
