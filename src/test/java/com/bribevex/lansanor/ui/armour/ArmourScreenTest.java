package com.bribevex.lansanor.ui.armour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class ArmourScreenTest
{
    /** A state: tiers 1..autoMax evolve alone; set 0 is at tier0 with set flags flags0, the others tier 1. */
    private static Msg state(int flags, int autoMax, int tier0, int flags0, int worn0)
    {
        Msg m = new Msg().u8(flags).u8(255).u8(autoMax).u8(99);
        for (int t = 1; t <= 10; t++)
        {
            m.u8(t * 10 - 9).u8(t * 10).str("Tier" + t);
        }
        for (int t = 1; t <= 10; t++)
        {
            m.u16(t * 100).u32(t * 1_000_000L);
        }
        m.u32(5_000).u32(90_000_000L);
        for (int s = 0; s < 3; s++)
        {
            m.str("Style" + s).str("Set" + s).u8(s == 0 ? tier0 : 1).u8(50)
                    .u8(s == 0 ? flags0 : 1).u8(s == 0 ? worn0 : 3)
                    .u32(1_000).u32(900).u32(1_100).u32(0).u32(5_000);
            for (int i = 0; i < 10; i++)
            {
                m.str("+" + i + " str");
            }
        }
        return m.str("Kill monsters while wearing it.");
    }

    private UiDriver ui;
    private ArmourScreen screen;

    /** A new screen for each test: its send throttles outlive LansanorUi.reset(), as across a relog. */
    @Before
    public void fresh()
    {
        ui = new UiDriver();
        screen = new ArmourScreen();
        LansanorUi.register(screen);
    }

    @Test
    public void opensFromStateAndUpgradesACappedSetAtTheTable()
    {
        // At the table; set 0 sits at tier 5 = autoMax: claimed, capped, affordable, ready.
        ui.send(9, 1, state(1 | 2, 5, 5, 1 | 4 | 16 | 32, 3));
        ui.frame();
        assertTrue(LansanorUi.isOpen(screen));

        // 720x470 panel at (120,35): card 0 spans (134,85,226,368), its button (144,417,206,26).
        ui.click(247, 430);
        assertTrue(ui.sent.isEmpty()); // the confirm dialog comes first
        ui.key('\n');
        assertEquals("gui 1 9 upgrade 0", ui.last());

        ui.key(27);
        assertFalse(LansanorUi.isOpen());
        assertEquals("gui 1 9 close", ui.last());
    }

    @Test
    public void trackerSwitchIsThrottledAndBadStatesAreRefused()
    {
        ui.send(9, 1, state(1, 5, 2, 1, 3));
        ui.frame();
        // The footer's "Tracker: Off" switch at (708,465,118,22): a second click within 600 ms is dropped.
        ui.click(767, 476);
        ui.click(767, 476);
        assertEquals(List.of("gui 1 9 track 1"), ui.sent);

        // Refused: autoMax 0, autoMax 11, a set at tier 11, a set worn 4/3.
        ui = new UiDriver();
        List<Msg> bad = List.of(state(1, 0, 2, 1, 3), state(1, 11, 2, 1, 3),
                state(1, 5, 11, 1, 3), state(1, 5, 2, 1, 4));
        for (Msg m : bad)
        {
            ui.send(9, 1, m);
            assertFalse(LansanorUi.isOpen());
        }
    }

    /** A tracker snapshot: each row is {style, tier, flags}. */
    private static Msg tracker(int flags, int[]... rows)
    {
        Msg m = new Msg().u8(flags).u8(rows.length);
        for (int[] r : rows)
        {
            m.u8(r[0]).u8(r[1]).u8(40).u8(r[2]).u16(500).u16(250);
        }
        return m;
    }

    @Test
    public void trackerHudOpensTheStyleAndHidesFromItsMenu()
    {
        ui.send(9, 2, tracker(1, new int[]{0, 3, 0}, new int[]{2, 6, 4}));
        ui.frame();
        Rect r = LansanorUi.hudRectThisFrame(9);
        assertNotNull(r);
        assertTrue(ArmourScreen.upgradeWaiting()); // the mage row is capped

        // Rows start under the 3 px pad and the 18 px header, 21 px each: click the second (style 2).
        int row1 = r.y + 3 + 18 + 21 + 10;
        ui.click(r.cx(), row1);
        assertEquals("gui 1 9 open 2", ui.last());

        String[] menu = LansanorUi.hudMenuOptions(r.cx(), row1);
        assertEquals("Open @gre@Evolving Armour@whi@ (Mage)", menu[0]);
        LansanorUi.hudMenuSelected(2); // Hide
        assertEquals("gui 1 9 track 0", ui.last());
        ui.frame();
        assertNull(LansanorUi.hudRectThisFrame(9));
    }

    @Test
    public void trackerRowsOutsideTheStylesAndTiersAreRefused()
    {
        // Four rows, style 3, tier 0, tier 11 - and a valid snapshot with tracking off.
        List<Msg> none = List.of(
                tracker(1, new int[]{0, 1, 0}, new int[]{1, 1, 0}, new int[]{2, 1, 0}, new int[]{0, 1, 0}),
                tracker(1, new int[]{3, 1, 0}),
                tracker(1, new int[]{0, 0, 0}),
                tracker(1, new int[]{0, 11, 0}),
                tracker(0, new int[]{0, 1, 0}));
        for (Msg m : none)
        {
            ui.send(9, 2, m);
            ui.frame();
            assertNull(LansanorUi.hudRectThisFrame(9));
        }
    }
}
