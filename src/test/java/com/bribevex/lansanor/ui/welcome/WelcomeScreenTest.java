/*
 * Walks the welcome screen (id 22) through its three pages. An intro message (type 1) opens page
 * 1. The footer's right button moves to page 2, the modes, and sends the chosen mode after a
 * confirm. Escape steps back a page, and on page 1 it closes with "later". A type 2 message opens
 * page 3, whose button closes with "play".
 */
package com.bribevex.lansanor.ui.welcome;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.UiDriver;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

public class WelcomeScreenTest {

    private UiDriver d;
    private WelcomeScreen welcome;

    @Before
    public void setUp() {
        d = new UiDriver();
        welcome = (WelcomeScreen) LansanorUi.screen(22);
    }

    /** The About content with {@code modes} modes; the second (id 7) is recommended. */
    private static UiDriver.Msg intro(int modes) {
        // Intro order: title, subtitle, a feature count with its text pair and u16 icon, then the
        // modes and a closing note.
        UiDriver.Msg m = new UiDriver.Msg().str("Welcome to Lansanor").str("A world of goop")
                .u8(1).str("Bosses").str("Dozens of them").u16(4151);
        m.u8(modes);
        for (int i = 0; i < modes; i++)
            m.u8(i == 0 ? 3 : 7).str(i == 0 ? "Normal" : "Hardcore").str("x10 XP").str("Perk").str("").u8(i);
        return m.str("You can't change it later.");
    }

    /** The footer's right-hand button (Choose your difficulty, Play on ..., Start playing). */
    private void clickFooterRight() {
        Rect c = LansanorUi.panelRect(welcome, UiDriver.VIEWPORT).inset(6).below(34, 2).inset(10, 8);
        // The click falls 20 px left of and 15 px above the content's bottom-right corner, where
        // that button lies on every page.
        d.click(c.right() - 20, c.bottom() - 15);
    }

    @Test
    public void introOpensAndTheConfirmedModeIsSent() {
        d.send(22, 1, intro(2));
        assertTrue(LansanorUi.isOpen(welcome));
        assertEquals(1, welcome.page());
        d.frame();
        clickFooterRight();
        assertEquals(2, welcome.page());

        clickFooterRight(); // Play on Hardcore: asks first
        // Key 10 (Enter) accepts the confirm, which sends the mode and closes the panel.
        d.key(10);

        assertFalse(LansanorUi.isOpen());
        // The exact list also proves that turning from page 1 to page 2 sent nothing.
        assertEquals(List.of("gui 1 22 mode 7"), d.sent);
    }

    @Test
    public void escapeStepsBackFromTheModesAndClosingReportsLater() {
        d.send(22, 1, intro(2));
        d.frame();
        clickFooterRight();

        d.key(27);
        assertTrue(LansanorUi.isOpen(welcome));
        assertEquals(1, welcome.page());

        d.key(27);
        assertFalse(LansanorUi.isOpen());
        // Stepping back from page 2 sent nothing; only the close from page 1 reports "later".
        assertEquals(List.of("gui 1 22 later"), d.sent);
    }

    @Test
    public void introWithoutModesIsRefusedAndTheReadyPageClosesWithPlay() {
        d.send(22, 1, intro(0));
        // An intro with zero modes is refused and no panel opens.
        assertFalse(LansanorUi.isOpen());

        // A type 2 message opens straight on page 3 with no intro needed, carrying reward, task
        // and tip entries.
        d.send(22, 2, new UiDriver.Msg().str("You're ready").str("Go get them")
                .u8(1).u16(995).str("1M").str("")
                .u8(1).str("Kill a goblin").str("Lumbridge").str("0/1").str("500 coins").u8(0).str("")
                .u8(1).str("Teleports").str("::tele").str("Anywhere").u16(0xFFFF)
                .str("Have fun"));
        assertEquals(3, welcome.page());
        d.frame();
        clickFooterRight();

        assertFalse(LansanorUi.isOpen());
        assertEquals(List.of("gui 1 22 play"), d.sent);
    }
}
