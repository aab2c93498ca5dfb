package com.bribevex.lansanor.ui.battlepass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BattlePassScreenTest {
    @ClassRule
    public static final TemporaryFolder APP_DIR = new TemporaryFolder();

    /** The tracker keeps its prefs in the app directory: point it at a scratch folder. */
    @BeforeClass
    public static void appDirectory() {
        System.setProperty("lansanor.appdir", APP_DIR.getRoot().getPath() + File.separator);
    }

    /** Table revision 5 with one level whose free track holds a coin reward of the given kind. */
    private static Msg table(int kind) {
        return new Msg().u16(5).str("s1").str("Season of Goop").u8(1).u16(1000)
                .u8(1).u8(1).u8(0)
                .u8(1).u8(kind).u16(995).u32(10_000).u8(1).u8(0).u8(0).str("Coins").str("Currency")
                .u8(0);
    }

    /** State revision 5, active season, level 1 of 1 with the free reward ready to claim. */
    private static Msg state(int flags, int unclaimed) {
        return new Msg().u16(5).u8(flags).u8(2).u32(86_400).u8(1).u8(1).u16(0).u16(1000).u32(1000)
                .u8(unclaimed).u8(0).u8(0).u16(0).u16(100)
                .u8(1).u8(1 | 8).u8(0);
    }

    private static final int OPEN = 1, ENABLED = 4, LOADED = 8, CLAIMS = 16;

    @Test
    public void opensFromStateAndClaimsAll() {
        UiDriver ui = new UiDriver();
        ui.send(4, 1, table(0));
        ui.send(4, 2, state(OPEN | ENABLED | LOADED | CLAIMS, 1));
        ui.frame();
        assertTrue(LansanorUi.isOpen(LansanorUi.screen(4)));
        assertTrue(ui.sent.isEmpty()); // the table revision matches: no refresh

        // 724x470 panel at (118,35): the tab strip is at y 139 (24 high) and ends at x 828.
        int bw = Math.max(112, Text.width(Text.bold, "Claim all (1)") + 24);
        ui.click(828 - bw / 2, 151);
        assertEquals("gui 1 4 claimall", ui.last());
    }

    @Test
    public void trackerLineOpensThePassAndItsMenuFoldsAndHides() throws Exception {
        UiDriver ui = new UiDriver();
        // Refused: a period other than daily/weekly, more than three lines.
        ui.send(4, 8, new Msg().u8(1).u8(2).u8(3).u8(0).str("X").u16(0).u16(1).u8(0));
        ui.send(4, 8, new Msg().u8(4));
        ui.frame();
        assertFalse(LansanorUi.hudVisible());

        ui.send(4, 8, new Msg().u8(1).u8(0).u8(3).u8(0).str("Kill goblins").u16(2).u16(10).u8(0));
        ui.frame();
        // One line: a 204x48 card at the bottom-right, (748,484); its line row is at y 506.
        assertTrue(LansanorUi.hudContains(760, 490));
        ui.click(850, 517);
        assertEquals("gui 1 4 open 1", ui.last());

        String[] menu = LansanorUi.hudMenuOptions(850, 517);
        assertArrayEquals(new String[] {"Open @gre@Battle Pass@whi@ (Daily)",
                "Collapse @gre@challenge tracker", "Hide @gre@challenge tracker"}, menu);
        LansanorUi.hudMenuSelected(1);
        ui.frame();
        assertFalse(LansanorUi.hudContains(760, 490)); // folded to a 20 px strip
        assertEquals("Expand @gre@challenge tracker", LansanorUi.hudMenuOptions(850, 525)[0]);

        LansanorUi.hudMenuSelected(1); // Hide
        ui.frame();
        assertFalse(LansanorUi.hudVisible());
        List<String> prefs = Files.readAllLines(new File(APP_DIR.getRoot(), "lansanor-ui.properties").toPath());
        assertTrue(prefs.contains("bpTrackerHidden=true"));
        assertTrue(prefs.contains("bpTrackerCollapsed=true"));
    }

    @Test
    public void refusedTableRefreshThrottleAndReadyCount() {
        UiDriver ui = new UiDriver();
        ui.send(4, 1, table(2)); // reward kind 2: refused, no table held
        ui.send(4, 2, state(OPEN | ENABLED | LOADED, 1));
        ui.send(4, 2, state(OPEN | ENABLED | LOADED, 1));
        assertEquals(List.of("gui 1 4 refresh"), ui.sent); // once per 5 s
        assertEquals(0, BattlePassScreen.rewardsReady()); // claims switched off
        ui.send(4, 2, state(ENABLED | LOADED | CLAIMS, 1));
        assertEquals(1, BattlePassScreen.rewardsReady());
        ui.send(4, 6, new Msg().u8(1).u8(3).str(""));
        assertEquals(3, BattlePassScreen.rewardsReady());
    }
}
