package com.bribevex.lansanor.ui.casino;

import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.UiDriver;
import com.bribevex.lansanor.ui.UiDriver.Msg;
import org.junit.Before;
import org.junit.Test;

import static com.bribevex.lansanor.ui.casino.CasinoProtocol.*;
import static org.junit.Assert.*;

/*
 * The 760x490 panel sits at (100,25) in the 960x540 viewport, so its content is (114,73,732,430):
 * the lobby's main column is (114,105,472,398) and the action strip along the bottom (114,473,732,30).
 */
public class CasinoScreenTest {

    private UiDriver d;
    private CasinoScreen casino;

    @Before
    public void setUp() {
        d = new UiDriver();
        casino = (CasinoScreen) LansanorUi.screen(24);
    }

    /**
     * An open lobby on {@code view}, focused on dice against handle 7, with {@code players} nearby players
     * and {@code challenges} incoming 1M dice challenges from handles 20 on.
     */
    private static Msg lobby(int view, int players, int challenges) {
        Msg m = new Msg().u8(CS_L_OPEN | CS_L_CASINO_OPEN).u8(view).u8(CS_GAME_DICE).u16(7).str("")
                .u32(10_000_000).u16(0).u32(1_000).u32(50_000_000).u8(5).u8(10).u8(30).u8(55).u8(0)
                .u8(players);
        for (int i = 0; i < players; i++) m.u16(7 + i).str("bob" + i).u8(CS_P_NEARBY);
        m.u8(challenges);
        for (int i = 0; i < challenges; i++) m.u16(20 + i).str("carl" + i).u8(CS_GAME_DICE).u32(1_000_000).u8(30).u8(0);
        return m.u8(0).u8(0).str("");
    }

    /** Blackjack, alice (you, side A) against the host bob, for 1M. */
    private static Msg game(int flags, int phase, int outcome) {
        return new Msg().u8(flags).u8(CS_GAME_BLACKJACK).u8(CS_YOU_A).str("alice").str("bob").u32(1_000_000)
                .u8(phase).u8(CS_NONE).u8(1)
                .u8(2).u8(9).u8(5).u8(2).u8(12).u8(CS_HIDDEN).u8(16).u8(10)
                .u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(outcome).u32(0).str("");
    }

    /** A split table, 2x cover, both hands of 1M still open; {@code active} is the hand to play. */
    private static Msg bj(int cover, int active) {
        Msg m = new Msg().u8(CS_B_DOUBLE_OK | CS_B_SPLIT).u8(cover).u32(1_000_000).u32(2_000_000).u32(2_000_000)
                .u8(active).u8(2);
        for (int i = 0; i < 2; i++) m.u8(0).u32(1_000_000).u8(2).u8(7).u8(2 + i).u8(11 + i).u8(CS_BR_NONE).u32(0);
        return m.u32(0).u32(0).str("Already split").str("");
    }

    /** A present pot: 20 whips on side A, 55,993,088 gp in all on side B. */
    private static Msg pot() {
        return new Msg().u8(1).u16(0).u16(0).u16(0).u16(0).u16(0x355).u16(0x6300).u8(1).u16(4151).u32(20).u8(0);
    }

    @Test
    public void opensFromTheLobbyAndSendsAChallenge() {
        d.send(24, CS_LOBBY, lobby(CS_VIEW_SETUP, 1, 0));
        assertTrue(LansanorUi.isOpen(casino));
        d.frame();

        // Setup view: the stake field is (302,219,160,24), "Send challenge" (436,473,150,30).
        d.click(382, 231);
        d.type("2.5m");
        d.click(511, 488);

        // Handle 7, dice (4), 2.5M split into millions and the rest.
        assertEquals("gui 1 24 chal 7 4 2 500000", d.last());
    }

    @Test
    public void theTableShowsAGameSendsTheActiveHandsMoveAndEndsWithTheResult() {
        d.send(24, CS_GAME, game(CS_G_OPEN | CS_G_YOUR_TURN, CS_PH_PLAYING, CS_OUT_NONE));
        assertTrue(LansanorUi.isOpen(casino));
        // No lobby yet, so the panel asks for one.
        assertEquals("gui 1 24 open", d.last());
        d.send(24, CS_BJ, bj(CS_COVER_2X, 1));
        d.frame();

        // Hit, Stand, Double, Split run right to left from 846: Stand is (606,475,76,26).
        d.click(644, 488);
        assertEquals("gui 1 24 stand 1", d.last());

        // Finished: the moves are gone and Escape first leaves the table, then closes the panel.
        d.send(24, CS_GAME, game(CS_G_OPEN | CS_G_FINISHED, CS_PH_DONE, CS_OUT_B));
        d.frame();
        int sent = d.sent.size();
        d.click(644, 488);
        assertEquals(sent, d.sent.size());
        d.key(27);
        assertTrue(LansanorUi.isOpen(casino));
        d.key(27);
        assertFalse(LansanorUi.isOpen());
        assertEquals("gui 1 24 close", d.last());
    }

    @Test
    public void aNewGameDropsTheLastGamesHandsAndItemsPot() {
        d.send(24, CS_GAME, game(CS_G_OPEN | CS_G_YOUR_TURN, CS_PH_PLAYING, CS_OUT_NONE));
        d.frame();
        java.util.Arrays.fill(d.pixels, 0);
        d.frame();
        int[] alone = d.pixels.clone();

        // A finished game with split hands and 56M of whips in the pot, then the next game.
        d = new UiDriver();
        d.send(24, CS_GAME, game(CS_G_OPEN | CS_G_FINISHED, CS_PH_DONE, CS_OUT_B));
        d.send(24, CS_BJ, bj(CS_COVER_2X, 1));
        d.send(24, CS_ITEMS, pot());
        d.frame();
        d.send(24, CS_GAME, game(CS_G_OPEN | CS_G_YOUR_TURN, CS_PH_PLAYING, CS_OUT_NONE));
        d.frame();
        java.util.Arrays.fill(d.pixels, 0);
        d.frame();
        assertArrayEquals(alone, d.pixels);

        // No hands of its own yet, so Stand waits for them.
        int sent = d.sent.size();
        d.click(644, 488);
        assertEquals(sent, d.sent.size());
    }

    @Test
    public void anItemBlackjackShowsItsPotWhereABloodMoneyOneShowsItsBet() throws Exception {
        byte[] table = game(CS_G_OPEN | CS_G_YOUR_TURN, CS_PH_PLAYING, CS_OUT_NONE).bytes();
        CasinoData.Game g = CasinoData.readGame(new com.bribevex.lansanor.ui.LansanorUiReader(table, table.length));
        d.send(24, CS_GAME, table);
        d.send(24, CS_ITEMS, pot());
        d.send(24, CS_BJ, bj(CS_COVER_2X, 1));
        assertEquals("Bet 2,000,000 bm  -  cover 2x  -  round 1", casino.stakeLine(g));

        byte[] items = bj(CS_COVER_2X, 1).bytes();
        items[0] |= CS_B_ITEMS;
        d.send(24, CS_BJ, items);
        assertEquals("Items worth 55.9M gp  -  round 1", casino.stakeLine(g));
    }

    @Test
    public void sixIncomingChallengesScrollSoTheLastCanBeDeclined() {
        d.send(24, CS_LOBBY, lobby(CS_VIEW_GAMES, 1, CS_MAX_CHALLENGES));
        d.frame();

        // The side column (596,105,250,398) shows four cards of 58 px from y 119; a pull of 130 px
        // on the first scrolls the 116 px that hide the last two, whose Decline is (698,324,90,19).
        d.drag(620, 140, 0);
        d.frame();
        d.click(743, 333);

        assertEquals("gui 1 24 decline 25", d.last());
    }

    @Test
    public void theStakeWindowOffersAnInventoryStackAtItsRevision() {
        // Open, 55x2 with bob, revision 5, nothing offered yet and 10 whips in the inventory.
        d.send(24, CS_STAKE, new Msg().u8(CS_S_OPEN).u8(CS_GAME_FIFTY_FIVE).u16(7).str("bob").u16(5)
                .u16(0).u32(0).u16(0).u32(0).u8(1).u8(20).u8(0).u8(0)
                .u8(1).u16(4151).u32(10).u8(0).str("").str(""));
        assertTrue(LansanorUi.isOpen(casino));
        d.frame();

        // The inventory grid (608,125,236,320) lays 5 columns of 38 px from x 618.
        d.click(637, 148);

        // Slot 0, the whole stack of 10 (0 millions, 10), made against revision 5.
        assertEquals("gui 1 24 soffer 0 0 10 5", d.last());
    }

    @Test
    public void malformedAndOverCapMessagesAreRefused() {
        byte[] whole = lobby(CS_VIEW_GAMES, 1, 0).bytes();
        byte[] cut = java.util.Arrays.copyOf(whole, whole.length - 1);
        d.send(24, CS_LOBBY, lobby(CS_VIEW_COUNT, 1, 0));
        d.send(24, CS_LOBBY, lobby(CS_VIEW_GAMES, CS_MAX_PLAYERS + 1, 0));
        d.send(24, CS_LOBBY, cut);
        d.send(24, CS_GAME, game(CS_G_OPEN, CS_PH_DONE, CS_OUT_CANCELLED + 1));
        assertFalse(LansanorUi.isOpen());
        assertTrue(d.sent.isEmpty());

        // A bad cover or an active hand past the hands leaves the table as it was.
        d.send(24, CS_GAME, game(CS_G_OPEN | CS_G_YOUR_TURN, CS_PH_PLAYING, CS_OUT_NONE));
        d.send(24, CS_BJ, bj(CS_COVER_2X, 1));
        d.send(24, CS_BJ, bj(3, 0));
        d.send(24, CS_BJ, bj(CS_COVER_2X, 2));
        d.frame();
        d.click(644, 488);
        assertEquals("gui 1 24 stand 1", d.last());
    }

    @Test
    public void stakesParseSplitAndQueriesPackInBase40() {
        assertEquals(250_000, CasinoData.parseStake("250K"));
        assertEquals(2_500_000, CasinoData.parseStake(" 2,500k "));
        assertEquals(1, CasinoData.parseStake("1.9"));
        for (String bad : new String[]{null, "", "k", "0", "-5", "3b", "nan", "1e3x"}) {
            assertEquals(bad, -1, CasinoData.parseStake(bad));
        }

        assertArrayEquals(new int[]{2_147, 483_647}, CasinoData.splitStake(Integer.MAX_VALUE));

        // "ab" = (2*40 + 3)*40 + 0; spaces become '_', other strays drop, and 12 characters are kept.
        assertArrayEquals(new int[]{3320}, CasinoData.encodeQuery(" AB! "));
        assertArrayEquals(new int[0], CasinoData.encodeQuery("!?"));
        int[] q = CasinoData.encodeQuery("bob smith-the-third");
        assertEquals(4, q.length);
        assertEquals((3 * 40 + 16) * 40 + 3, q[0]);
        assertEquals((38 * 40 + 20) * 40 + 14, q[1]);
    }
}
