package com.bribevex.lansanor.ui.prestige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import org.junit.Before;
import org.junit.Test;

public class PrestigeScreenTest {
	/** A state with n skills; skill 5 (Prayer) is level 99 and ready, every other skill has 2 prestiges. */
	private static Msg state(int flags, int n) {
		Msg m = new Msg().u8(flags).u8(255).u8(10).u8(99).u32(13_034_431).u16(44).u8(n);
		for (int i = 0; i < n; i++) {
			boolean ready = i == 5;
			m.u8(ready ? 0 : 2).u8(ready ? 99 : 40).u8(0).u8(ready ? 1 : 3)
				.u32(ready ? 200_000_000L : 0).u32(200_000_000L).str(ready ? "" : "+2% xp").str("+3% xp");
		}
		return m.str("Prestige resets a skill for a lasting bonus.");
	}

	private UiDriver ui;
	private PrestigeScreen screen;

	/** A new screen for each test: its cooldowns outlive LansanorUi.reset(), as across a relog. */
	@Before
	public void fresh() {
		ui = new UiDriver();
		screen = new PrestigeScreen();
		LansanorUi.register(screen);
	}

	@Test
	public void opensOnTheReadySkillAndPrestigesItAfterTheConfirm() {
		ui.send(10, 1, state(1 | 2 | 8, 23));
		ui.frame();
		assertTrue(LansanorUi.isOpen(screen));
		assertEquals(5, screen.selected());
		assertEquals(2, PrestigeData.count(0));

		ui.click(screen.buttonRect());
		assertTrue(screen.confirmOpen());
		ui.key(10);
		assertEquals("gui 1 10 prestige 5", ui.last());
	}

	@Test
	public void theButtonNeedsTheSwitchAndAPlaceThatAllowsIt() {
		// Enabled but not placeOk, then placeOk but switched off.
		for (int flags : new int[] {1 | 2, 1 | 8}) {
			ui = new UiDriver();
			ui.send(10, 1, state(flags, 23));
			ui.frame();
			ui.click(screen.buttonRect());
			assertFalse(screen.confirmOpen());
		}
	}

	@Test
	public void statesAndCountListsOutsideTheLimitsAreRefused() {
		// A state must carry exactly 23 skills.
		for (int n : new int[] {22, 24}) {
			ui = new UiDriver();
			ui.send(10, 1, state(1, n));
			assertFalse(LansanorUi.isOpen());
		}
		// Count lists: entries past the 23 skills are read and skipped; more than 64 is refused.
		Msg counts = new Msg().u8(30);
		for (int i = 0; i < 30; i++) counts.u8(i + 1);
		ui.send(10, 2, counts);
		assertEquals(23, PrestigeData.count(22));
		assertEquals(0, PrestigeData.count(23));
		Msg tooMany = new Msg().u8(65);
		for (int i = 0; i < 65; i++) tooMany.u8(9);
		ui.send(10, 2, tooMany);
		assertEquals(1, PrestigeData.count(0));
	}
}
