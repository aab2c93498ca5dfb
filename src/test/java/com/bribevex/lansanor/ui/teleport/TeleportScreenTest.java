package com.bribevex.lansanor.ui.teleport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import java.util.List;
import org.junit.Test;

public class TeleportScreenTest {
  /** Catalog revision 7: category 1 "Cities" with Lumbridge (10) and a confirm-first Wilderness spot (11). */
  private static Msg catalog() {
    return new Msg().u16(7).u8(1).u8(1).str("Cities").str("Towns").u16(0)
        .u16(2)
        .u16(10).u8(1).str("Lumbridge").str("Castle town").u16(0).u8(0).u8(0)
        .u16(11).u8(1).str("Graveyard").str("Deep Wilderness").u16(0).u8(20).u8(4 | 1);
  }

  /** State revision 7 with the given flags, on tab 1 with the given destination selected. */
  private static Msg state(int flags, int selected) {
    return new Msg().u16(7).u8(flags).u8(1).u16(selected).u8(0).u8(0);
  }

  @Test
  public void opensFromStateAndTeleportButtonSendsTp() {
    UiDriver ui = new UiDriver();
    ui.send(1, 1, catalog());
    ui.send(1, 2, state(1, 10));
    ui.frame();
    assertTrue(LansanorUi.isOpen(LansanorUi.screen(1)));
    assertTrue(ui.sent.isEmpty()); // the catalog revision matches: no catalog request

    // 660x430 panel at (150,55): the detail column's Teleport button sits at (606,422,182,30).
    ui.click(697, 437);
    assertEquals("gui 1 1 tp 10 0", ui.last());
    ui.key(10); // within the 2.5 s lock: nothing more
    assertEquals(1, ui.sent.size());
  }

  @Test
  public void wildernessDestinationAsksFirstAndInWildernessNothingIsSent() {
    UiDriver ui = new UiDriver();
    ui.send(1, 1, catalog());
    ui.send(1, 2, state(1, 11));
    ui.frame();
    ui.key(10); // opens the confirm dialog
    assertTrue(ui.sent.isEmpty());
    ui.key(10); // confirms it
    assertEquals("gui 1 1 tp 11 1", ui.last());

    ui = new UiDriver();
    ui.send(1, 1, catalog());
    ui.send(1, 2, state(1 | 2, 10)); // the player is in the Wilderness
    ui.frame();
    ui.key(10);
    assertTrue(ui.sent.isEmpty());
  }

  @Test
  public void catalogIsRequestedOnceWhileMissingAndBadCatalogsAreRefused() {
    UiDriver ui = new UiDriver();
    ui.send(1, 2, state(0, 65535));
    ui.send(1, 2, state(0, 65535));
    assertEquals(List.of("gui 1 1 catalog"), ui.sent);

    // Refused: a reserved category id, a destination in an unknown category, 17 categories.
    List<Msg> bad = List.of(
        new Msg().u16(7).u8(1).u8(250).str("X").str("").u16(0).u16(0),
        new Msg().u16(7).u8(1).u8(1).str("X").str("").u16(0)
            .u16(1).u16(10).u8(2).str("A").str("").u16(0).u8(0).u8(0),
        new Msg().u16(7).u8(17));
    for (Msg m : bad) {
      ui = new UiDriver();
      ui.send(1, 1, m);
      ui.send(1, 2, state(1, 65535));
      ui.frame();
      assertEquals("gui 1 1 catalog", ui.last()); // still no catalog held
    }
  }
}
