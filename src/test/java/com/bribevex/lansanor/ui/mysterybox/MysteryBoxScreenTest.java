package com.bribevex.lansanor.ui.mysterybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import java.util.List;
import org.junit.Test;

public class MysteryBoxScreenTest
{
	/** Box 6199 in slot 3, 5 held, one common tier with the given number of entries. */
	private static Msg box(int rarity, int entries)
	{
		Msg m = new Msg().u16(6199).u8(3).u16(5).str("Mystery box").str("Odds per box")
			.u8(1).u8(rarity).u32(1_000_000).str("100%").u8(entries);
		for (int i = 0; i < entries; i++)
		{
			m.u16(995 + i).str("Coins").u32(1).u32(10).u32(1_000_000).str("100%").str("1 in 1");
		}
		return m;
	}

	/** Spin with key 1 2 3 4 on a one-cell strip whose stop cell holds item stopItem. */
	private static Msg spin(int stopItem)
	{
		return new Msg().u16(6199).str("Mystery box").u16(1).u16(2).u16(3).u16(4).u8(0).u8(3)
			.u8(1).u16(stopItem).u8(0)
			.u8(0).u16(995).u32(7).u8(0).str("Coins").u16(4);
	}

	@Test
	public void opensFromBoxSpinsAndReportsTheLanding()
	{
		UiDriver ui = new UiDriver();
		ui.send(3, 1, box(0, 1));
		ui.frame();
		assertTrue(LansanorUi.isOpen(LansanorUi.screen(3)));

		// 640x420 panel at (160,60): the spin card's button is at (186,414,279,30).
		ui.click(325, 429);
		assertEquals("gui 1 3 spin 3 6199", ui.last());

		ui.send(3, 2, spin(995));
		ui.frame();
		ui.key(' '); // skips the reel to its landing
		assertEquals("gui 1 3 complete 1 2 3 4", ui.last());

		ui.key(27); // nothing left to unwind: the panel closes
		assertFalse(LansanorUi.isOpen());
		assertEquals("gui 1 3 close", ui.last());
	}

	@Test
	public void malformedBoxesAndSpinsAreRefused()
	{
		Msg twoBigTiers = new Msg().u16(6199).u8(3).u16(5).str("Box").str("")
			.u8(2).u8(0).u32(1).str("").u8(50);
		for (int i = 0; i < 50; i++)
		{
			twoBigTiers.u16(i).str("").u32(1).u32(1).u32(1).str("").str("");
		}
		twoBigTiers.u8(1).u32(1).str("").u8(47); // 97 entries in all: over the 96 cap

		for (Msg m : List.of(box(5, 1), twoBigTiers))
		{
			UiDriver ui = new UiDriver();
			ui.send(3, 1, m);
			assertFalse(LansanorUi.isOpen());
		}
		UiDriver ui = new UiDriver();
		ui.send(3, 2, spin(996)); // the stop cell is not the reward
		assertFalse(LansanorUi.isOpen());
	}
}
