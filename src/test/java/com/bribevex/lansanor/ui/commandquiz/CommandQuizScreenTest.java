package com.bribevex.lansanor.ui.commandquiz;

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

public class CommandQuizScreenTest
{
    private UiDriver ui;
    private CommandQuizScreen screen;

    /** A new screen for each test: its send throttle outlives LansanorUi.reset(), as across a relog. */
    @Before
    public void fresh()
    {
        ui = new UiDriver();
        screen = new CommandQuizScreen();
        LansanorUi.register(screen);
    }

    /** A quiz of n steps, the first one done. */
    private static Msg state(int flags, int n)
    {
        Msg m = new Msg().u8(flags).u8(0).u8(n);
        for (int i = 0; i < n; i++)
        {
            m.str("::cmd" + i).str("Does thing " + i).u8(i == 0 ? 1 : 0);
        }
        return m.str("25M blood money").str("Type each command in the chat box.");
    }

    @Test
    public void opensFromStateAndOptsOutAfterTheConfirm()
    {
        ui.send(13, 1, state(1, 3));
        ui.frame();
        assertTrue(LansanorUi.isOpen(screen));
        assertFalse(LansanorUi.wantsKeys()); // typing goes to the chat box

        // 560x528 panel at (200,6): the footer's "Opt out" button is (216,490,120,30).
        ui.click(276, 505);
        assertTrue(LansanorUi.wantsKeys()); // now the confirm takes Enter
        ui.key(10);
        assertEquals("gui 1 13 optout", ui.last());
        assertFalse(LansanorUi.isOpen());
    }

    @Test
    public void hudTracksProgressAndOpensTheWindow()
    {
        ui.send(13, 1, state(0, 3));
        ui.frame();
        Rect r = LansanorUi.hudRectThisFrame(13);
        assertNotNull(r);
        // The expanded card at (8,24,222,100): "Show all commands" spans (19,99,200,16).
        ui.click(119, 107);
        assertEquals("gui 1 13 open", ui.last());
        assertFalse(LansanorUi.isOpen()); // the plugin decides when the window opens
    }

    @Test
    public void completionOpensOnlyOverNoOtherPanelAndOptOutCloses()
    {
        ui.send(13, 1, state(2 | 32, 3)); // just finished, nothing open
        assertTrue(LansanorUi.isOpen(screen));

        ui = new UiDriver();
        LansanorUi.open(LansanorUi.screen(9));
        ui.send(13, 1, state(2 | 32, 3));
        assertTrue(LansanorUi.isOpen(LansanorUi.screen(9))); // the other panel stays

        ui = new UiDriver();
        ui.send(13, 1, state(1, 3));
        ui.send(13, 1, state(4, 3)); // opted out and not asked open
        assertFalse(LansanorUi.isOpen());
    }

    @Test
    public void quizzesWithoutStepsOrOverTheCapAreRefused()
    {
        for (Msg m : List.of(state(1, 0), state(1, 17)))
        {
            ui.send(13, 1, m);
            ui.frame();
            assertFalse(LansanorUi.isOpen());
            assertNull(LansanorUi.hudRectThisFrame(13));
        }
    }
}
