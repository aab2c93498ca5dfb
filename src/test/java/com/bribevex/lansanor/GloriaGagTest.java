/*
 * Sends Gloria's messages through UiDriver on screen 7, type 3, then reads GloriaGag's static
 * state back. Each message holds a u16 NPC index, a u8 stage, a u8 (always 1 here) and a line, and
 * one case adds three u16 effect values. Refused messages leave the previous state unchanged.
 */
package com.bribevex.lansanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.UiDriver;

import org.junit.Test;

/** Gloria's stage messages, sent as welcome tour frames (screen 7, type 3). */
public class GloriaGagTest {

    final UiDriver ui = new UiDriver();

    @Test
    public void stageMessageSetsHerState() {
        // Index 12, stage 3, then the panel line.
        gloria(new UiDriver.Msg().u16(12).u8(3).u8(1).str("Oops, my apron!"));

        assertEquals(3, GloriaGag.stage());
        assertEquals(12, GloriaGag.npcIndex());
        assertEquals("Oops, my apron!", GloriaGag.panelLine());
        // A valid stage message also marks an effect as pending.
        assertTrue(GloriaGag.fxPending());
    }

    @Test
    public void malformedMessagesAreRefused() {
        // Sets a known state first, so each refusal can be seen by that state staying put.
        gloria(new UiDriver.Msg().u16(12).u8(3).u8(1).str("Oops!"));

        // Stage past 9, an effect height past 400, a line past 48 characters.
        gloria(new UiDriver.Msg().u16(12).u8(10).u8(1).str("Too far"));
        // The third u16, 401, is the effect height, one past the limit of 400.
        gloria(new UiDriver.Msg().u16(12).u8(4).u8(1).str("High").u16(354).u16(2105).u16(401));
        // 49 characters, one past the limit of 48.
        gloria(new UiDriver.Msg().u16(12).u8(5).u8(1).str("x".repeat(49)));
        assertEquals(3, GloriaGag.stage());
        assertEquals("Oops!", GloriaGag.panelLine());

        // No index clears her.
        gloria(new UiDriver.Msg().u16(0xFFFF).u8(4).u8(1).str("Gone"));
        assertEquals(0, GloriaGag.stage());
        assertEquals(-1, GloriaGag.npcIndex());
        assertNull(GloriaGag.panelLine());
    }

    private void gloria(UiDriver.Msg m) {
        ui.send(7, 3, m);
    }
}
