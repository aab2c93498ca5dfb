package com.bribevex.lansanor.ui.worldboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import org.junit.Before;
import org.junit.Test;

public class WorldBossScreenTest {
  private UiDriver ui;

  /** A new screen for each test: the collapsed choice outlives LansanorUi.reset(), as across a relog. */
  @Before
  public void fresh() {
    ui = new UiDriver();
    LansanorUi.register(new WorldBossScreen());
  }

  /** The boss at 6,000 / 10,000 hp in phase 2 with n top damagers. */
  private static Msg state(int n) {
    Msg m = new Msg().u8(2).str("Goop Colossus").u16(6_000).u16(10_000).u8(2).str("Hardened")
        .u8(14).u8(25).u8(n);
    for (int i = 0; i < n; i++) m.str("Player" + i).u16(900 - i * 100);
    return m.u16(350).u16(250);
  }

  @Test
  public void stateShowsTheCardWhichCollapsesAndHides() throws InterruptedException {
    ui.send(17, 1, state(3));
    Thread.sleep(230); // past the 220 ms slide-in
    ui.frame();
    Rect r = LansanorUi.hudRectThisFrame(17);
    assertNotNull(r);
    assertFalse(LansanorUi.isOpen()); // a HUD card, never a panel
    // 236 wide at the top-right, 24 px down: 3 rows of 13 px under 92 px of header.
    assertEquals(716, r.x);
    assertEquals(24, r.y);
    assertEquals(131, r.h);

    // The chevron sits 10 px in from the right, 8 px down: 14x14.
    ui.click(r.right() - 10 - 7, r.y + 8 + 7);
    ui.frame();
    assertEquals(24, LansanorUi.hudRectThisFrame(17).h);
    assertEquals(0, ui.sent.size()); // the card sends nothing

    ui.send(17, 2, new Msg());
    ui.frame();
    assertNull(LansanorUi.hudRectThisFrame(17));
  }

  @Test
  public void moreThanFiveTopDamagersIsRefused() {
    ui.send(17, 1, state(6));
    ui.frame();
    assertNull(LansanorUi.hudRectThisFrame(17));
  }
}
