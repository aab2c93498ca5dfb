package com.bribevex.lansanor.ui.petenchant;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.UiDriver;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class PetEnchantScreenTest {

    private UiDriver d;
    private PetEnchantScreen pets;

    @Before
    public void setUp() {
        d = new UiDriver();
        pets = (PetEnchantScreen) LansanorUi.screen(20);
    }

    /**
     * Open at the table: one tier, one pet in the inventory worth 5 essence, {@code pack} pack
     * slots sent, and the optional perk block when {@code perks}.
     */
    private static UiDriver.Msg state(int pack, boolean perks) {
        return state(pack, perks, 3);
    }

    /** As above, with the pet's highest tier {@code max}. */
    private static UiDriver.Msg state(int pack, boolean perks, int max) {
        UiDriver.Msg m = new UiDriver.Msg().u16(1).u8(1 | 2).u8(0)
                .u8(1).str("Enhanced").str("The pack opens").u8(1).u16(995).u32(50_000).u8(1)
                .u8(1).u16(30001).str("Goop (Tier 1)").u8(1).u8(0).u8(max).u8(2).u8(5)
                .u8(1).u8(0).u8(0).str("").u32(1234).u16(1).u16(5).u8(4);
        m.u8(pack);
        for (int i = 0; i < pack; i++) m.u16(995).u32(10);
        m.u8(0).str("");
        return perks ? m.u8(1).u16(30001).u8(3).str("More loot").str("Even more") : m;
    }

    /** The content area under the frame's title bar, as Widgets.frame lays it out, less the screen's 8 px. */
    private Rect content() {
        return LansanorUi.panelRect(pets, UiDriver.VIEWPORT).inset(6).below(34, 2).inset(8);
    }

    @Test
    public void opensFromItsStateAndSwitchesToThePack() {
        d.send(20, 1, state(0, false));
        assertTrue(LansanorUi.isOpen(pets));
        d.frame();

        Rect c = content();
        d.click(c.x + 124 + 60, c.y + 12); // the second 120 px tab, 4 px after the first

        assertEquals("gui 1 20 tab 1", d.last());
        assertEquals(1, pets.state().tab);
    }

    @Test
    public void aPetWhoseHighestTierIsPastVKeepsTheScreenOpen() {
        d.send(20, 1, state(0, false, 7));
        d.frame();
        assertTrue(LansanorUi.isOpen(pets));
    }

    @Test
    public void optionalPerkBlockAndPackCapReadAsTheProtocolSays() {
        d.send(20, 1, state(0, false));
        assertEquals(-1, pets.state().pets.get(0).rarity);

        d.send(20, 1, state(0, true));
        PetEnchantScreen.Pet pet = pets.state().pets.get(0);
        assertEquals(3, pet.rarity);
        assertEquals("More loot", pet.perk);

        // 11 pack slots: over the 10 the pack has
        PetEnchantScreen.State before = pets.state();
        d.send(20, 1, state(11, false));
        assertSame(before, pets.state());
    }

    @Test
    public void escapeCancelsTheDissolveConfirmBeforeClosing() {
        d.send(20, 1, state(0, false));
        d.frame();
        // Under the 24 px tabs, above the 16 px footer: the pet list (24% of the width) over the
        // 58 px bottom row; its Dissolve button is the 18 px strip 22 px above the list's bottom.
        Rect c = content();
        Rect body = new Rect(c.x, c.y + 30, c.w, c.h - 52);
        int listW = Math.max(128, Math.min(170, body.w * 24 / 100));
        int listBottom = body.bottom() - 58 - 6;
        d.click(c.x + listW / 2, listBottom - 22 + 9);

        d.key(27);
        assertTrue(LansanorUi.isOpen(pets));

        d.key(27);
        assertFalse(LansanorUi.isOpen());
        assertEquals("gui 1 20 close", d.last());
    }
}
