package com.bribevex.lansanor.ui.donatorhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import java.util.List;
import org.junit.Test;

public class DonatorHubScreenTest {
	/** A hub state: rank 1 with access 1, one rank of the given tier and donator zone 2. */
	private static Msg state(int flags, int rank, int tab, int tier) {
		return new Msg().u8(flags).u8(rank).u8(1).u8(tab).u16(30).u16(0).str("alice")
				.u8(1).u8(tier).str("Donator").str("[Donator]").u16(25).u8(30)
				.u8(1).u8(0).u8(0).str("Yell every 30s")
				.u8(1).u8(2).u8(1).str("Donator Isle").str("An island").str("Skilling and a bank")
				.u8(1).u8(0).str("Bank");
	}

	/** 660x440 panel at (150,50): the only zone card's Teleport button is at (172,446,616,24). */
	private static final int TP_X = 480, TP_Y = 458;

	@Test
	public void opensFromStateAndTeleportsToAZone() {
		UiDriver ui = new UiDriver();
		ui.send(5, 1, state(1, 1, 1, 1));
		ui.frame();
		assertTrue(LansanorUi.isOpen(LansanorUi.screen(5)));
		ui.click(TP_X, TP_Y);
		assertEquals("gui 1 5 tp 2", ui.last());
	}

	@Test
	public void requestsLockUntilTheServerAnswers() {
		UiDriver ui = new UiDriver();
		ui.send(5, 1, state(1, 1, 1, 1));
		ui.frame();
		// The Battle Pass link ends the tab strip (y 177, 24 high) at x 796.
		int bw = Text.width(Text.small, "Battle Pass (separate purchase)") + 26;
		ui.click(TP_X, TP_Y);
		ui.click(796 - bw / 2, 189); // within the 1.2 s lock: dropped
		assertEquals(List.of("gui 1 5 tp 2"), ui.sent);
		ui.send(5, 1, state(0, 1, 1, 1)); // any update lifts the lock
		ui.click(796 - bw / 2, 189);
		assertEquals("gui 1 5 bp", ui.last());
	}

	@Test
	public void badStatesAreRefusedAndAnUnknownTabReadsAsBenefits() {
		byte[] trailing = state(1, 1, 1, 1).u8(0).bytes();
		List<byte[]> bad = List.of(state(1, 4, 1, 1).bytes(), state(1, 1, 1, 0).bytes(), trailing);
		for (byte[] m : bad) {
			UiDriver ui = new UiDriver();
			ui.send(5, 1, m);
			assertFalse(LansanorUi.isOpen());
		}

		UiDriver ui = new UiDriver();
		ui.send(5, 1, state(1, 1, 7, 1));
		ui.key(9); // Tab: Benefits -> Zones
		ui.click(TP_X, TP_Y);
		assertEquals("gui 1 5 tp 2", ui.last());
	}
}
