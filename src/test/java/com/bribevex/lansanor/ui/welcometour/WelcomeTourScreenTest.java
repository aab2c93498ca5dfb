/*
 * Drives the welcome tour HUD card (id 7) and the Gloria gag messages. A type 1 message shows a
 * stop card, and a type 2 message hides it. Continue sends the stop index once, then stays locked
 * until the next stop arrives. Stop indexes and totals are checked against limits. Type 3 messages
 * set GloriaGag's static stage, line and effect, or clear them.
 */
package com.bribevex.lansanor.ui.welcometour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.GloriaGag;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import java.util.List;
import org.junit.Test;

public class WelcomeTourScreenTest {
    /** A tour stop with a one-row title and one one-row summary line. */
    private static Msg stop(int flags, int stop, int total) {
        // Fields: flags, stop index, total stops, chapter, title, then a count of summary lines
        // with each line and its extra string.
        return new Msg().u8(flags).u8(stop).u8(total).str("Basics").str("Home")
                .u8(1).str("Chop a tree").str("");
    }

    /**
     * The 244 px card sits at (8,24) once its 220 ms slide-in is over; its Continue button is
     * (20,110,114,20) below the chapter row, progress bar, title and summary.
     */
    private static void showCard(UiDriver ui, Msg m) throws InterruptedException {
        ui.send(7, 1, m);
        ui.frame();
        // 250 ms outlasts the 220 ms slide-in, so the next frame draws the card at rest at (8,24).
        Thread.sleep(250);
        ui.frame();
    }

    @Test
    public void stateShowsTheHudCardAndContinueSendsTheStop() throws InterruptedException {
        UiDriver ui = new UiDriver();
        showCard(ui, stop(0, 0, 5));
        // (20,40) lies inside the card at (8,24), which is 244 px wide.
        assertTrue(LansanorUi.hudContains(20, 40));
        assertFalse(LansanorUi.isOpen()); // a HUD card, never a panel
        // (77,120) is the Continue button's centre: 20 + 114/2 = 77 and 110 + 20/2 = 120.
        ui.click(77, 120);
        assertEquals("gui 1 7 continue 0", ui.last());
    }

    @Test
    public void continueLocksUntilTheNextStopAndCloseHidesTheCard() throws InterruptedException {
        UiDriver ui = new UiDriver();
        showCard(ui, stop(0, 0, 5));
        ui.click(77, 120);
        // This second click is ignored while Continue is locked, so only one command was sent.
        ui.click(77, 120);
        assertEquals(List.of("gui 1 7 continue 0"), ui.sent);
        // The next stop unlocks Continue, with no frame needed between this send and the click.
        ui.send(7, 1, stop(0, 1, 5));
        ui.click(77, 120);
        assertEquals("gui 1 7 continue 1", ui.last());

        ui.send(7, 2, new Msg());
        ui.frame();
        assertFalse(LansanorUi.hudVisible());
    }

    @Test
    public void stopsOutsideTheTourAreRefused() {
        // Refused: a total of 0, a stop index equal to the total (5 of 5), and a total of 65.
        for (Msg m : List.of(stop(0, 0, 0), stop(0, 5, 5), stop(0, 0, 65))) {
            UiDriver ui = new UiDriver();
            ui.send(7, 1, m);
            ui.frame();
            assertFalse(LansanorUi.hudVisible());
        }
    }

    @Test
    public void gagMessagesSetGloriasStageAndLine() {
        UiDriver ui = new UiDriver();
        // After the npc index (12) and stage (3), a 1 says the line and three u16 effect values
        // follow, and the last of those is the height. A 0 in that byte leaves all three off, as
        // in the stage 10 message below.
        ui.send(7, 3, new Msg().u16(12).u8(3).u8(1).str("Oops!").u16(354).u16(2105).u16(0));
        assertEquals(12, GloriaGag.npcIndex());
        assertEquals(3, GloriaGag.stage());
        assertEquals("Oops!", GloriaGag.panelLine());
        assertTrue(GloriaGag.fxPending());

        // Refused, nothing changes: stage 10, an effect height over 400.
        ui.send(7, 3, new Msg().u16(12).u8(10).u8(0).str(""));
        ui.send(7, 3, new Msg().u16(12).u8(4).u8(1).str("").u16(354).u16(2105).u16(401));
        // Stage is still 3 because both messages were refused.
        assertEquals(3, GloriaGag.stage());

        ui.send(7, 3, new Msg().u16(12).u8(0).u8(0).str("")); // stage 0 clears her
        // Stage 0 resets the npc index to -1 and the panel line to null.
        assertEquals(-1, GloriaGag.npcIndex());
        assertNull(GloriaGag.panelLine());
    }
}
