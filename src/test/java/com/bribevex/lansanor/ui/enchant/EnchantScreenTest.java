package com.bribevex.lansanor.ui.enchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class EnchantScreenTest {
	private UiDriver ui;
	private EnchantScreen screen;

	/** A new screen for each test: its send throttle outlives LansanorUi.reset(), as across a relog. */
	@Before
	public void fresh() {
		ui = new UiDriver();
		screen = new EnchantScreen();
		LansanorUi.register(screen);
	}

	/**
	 * One line, "Goop whip": tiers I and II, the regular whip (4151) as its source, and one step
	 * (ready, affordable, held) with the given step number; sources as given.
	 */
	private static Msg state(int flags, int tiers, int sources, int step) {
		Msg m = new Msg().u8(flags).u8(255).u8(255).u8(0).u32(900).u32(50_000_000).str("Use the table.")
			.u8(1).str("Goop whip").u8(0).u8(tiers);
		for (int t = 0; t < tiers; t++) {
			m.u16(32200 + t).str("Goop whip " + (t + 1)).u8(0).str("").u8(1);
		}
		m.u8(sources);
		for (int k = 0; k < sources; k++) {
			m.u16(4151).str("Abyssal whip").u8(2);
		}
		return m.u8(1).u8(step).u8(2 | 8 | 16).u16(100).u32(5_000_000).str("").u16(4151).str("");
	}

	@Test
	public void opensFromStateAndEnchantsTheStarterAfterTheConfirm() {
		ui.send(14, 1, state(1, 2, 1, 0));
		ui.frame();
		assertTrue(LansanorUi.isOpen(screen));

		// 740x480 panel at (110,30): the first step card is (351,256,483,50), its button (742,269,84,24).
		ui.click(784, 281);
		assertTrue(ui.sent.isEmpty()); // the confirm comes first
		ui.key('\n');
		assertEquals("gui 1 14 enchant 0 0 4151", ui.last());
	}

	@Test
	public void armourButtonShowsOnlyWithTheArmourFlag() {
		// The footer (124,472,712,24) ends in a 140 px "Evolving armour" button.
		ui.send(14, 1, state(1, 2, 1, 1));
		ui.frame();
		ui.click(766, 484);
		assertEquals(List.of(), ui.sent);

		ui.send(14, 1, state(1 | 4, 2, 1, 1));
		ui.frame();
		ui.click(766, 484);
		assertEquals("gui 1 14 armour", ui.last());
	}

	@Test
	public void linesWithoutTiersOrWithStepsTheyCannotTakeAreRefused() {
		// No tiers, a step past the last tier, and a starter step with no starting weapon.
		for (Msg m : List.of(state(1, 0, 1, 0), state(1, 2, 1, 2), state(1, 2, 0, 0))) {
			ui.send(14, 1, m);
			assertFalse(LansanorUi.isOpen());
		}
	}
}
