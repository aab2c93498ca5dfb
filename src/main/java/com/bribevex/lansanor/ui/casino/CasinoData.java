/*
 * Decodes casino snapshots from a LansanorUiReader into public-field records, and turns their
 * numbers into display text. Each read method consumes fields in one fixed order, so any added or
 * moved read shifts every later field. Range checks mostly run after the fields are consumed and
 * throw MalformedException. Time-sensitive records stamp receivedAt with the local clock, so their
 * secondsLeft methods can subtract elapsed time. The formatting helpers work only from plain
 * numbers and strings.
 */
package com.bribevex.lansanor.ui.casino;

import com.bribevex.lansanor.ui.LansanorUiReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Casino snapshot records, the readers that build them and the formatting
 * that answers from a snapshot alone. Nothing here touches Swing.
 */
public final class CasinoData
{
    private CasinoData()
    {
    }

    /**
     * Indexed by a hand rank through handName, so rank 0 is "Bust" and rank 6 is "Five of a kind".
     */
    public static final String[] HANDS = {"Bust", "One pair", "Two pair",
        "Three of a kind", "Full house", "Four of a kind", "Five of a kind"};
    /**
     * Flower values are capped at 8 by readGame, which is the last index of these nine entries.
     */
    public static final String[] FLOWERS = {"Pastel", "Red", "Blue", "Yellow",
        "Purple", "Orange", "Rainbow", "White", "Black"};
    /**
     * Card values are capped at 12 by readGame, matching these 13 entries; total() scores index 0
     * as an ace and indexes 9 to 12 as ten.
     */
    public static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8",
        "9", "10", "J", "Q", "K"};

    // --- reading ----------------------------------------------------------

    static long u32(LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        // The high half is read first and cast to long before the shift, so it cannot overflow
        // int; 0x0001 then 0x0002 gives 65538.
        return ((long) in.u16() << 16) | in.u16();
    }

    static long u48(LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        // Three halves, most significant first, so the largest result is 2^48 - 1.
        return ((long) in.u16() << 32) | ((long) in.u16() << 16) | in.u16();
    }

    // ----------------------------------------------------------------------
    // LOBBY
    // ----------------------------------------------------------------------

    public static Lobby readLobby(LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        Lobby l = new Lobby();
        // One timestamp is shared by the lobby and every challenge in it, so all their countdowns
        // start from the same moment.
        long now = System.currentTimeMillis();
        l.receivedAt = now;
        l.flags = in.u8();
        l.view = in.u8();
        l.focusGame = in.u8();
        l.focusHandle = in.u16();
        l.why = in.str(120);
        l.bloodMoney = u32(in);
        l.seeds = in.u16();
        l.minStake = u32(in);
        l.maxStake = u32(in);
        l.tax = in.u8();
        l.seedsNeeded = in.u8();
        l.challengeSeconds = in.u8();
        l.winFrom = in.u8();

        // The stats block is present only when this byte is nonzero; otherwise games, wins,
        // wagered and net stay 0.
        l.hasStats = in.u8() != 0;
        if (l.hasStats)
        {
            l.games = u32(in);
            l.wins = u32(in);
            l.wagered = u48(in);
            // The sign travels as its own byte and net holds only the magnitude, since u48 cannot
            // be negative.
            l.netNegative = in.u8() != 0;
            l.net = u48(in);
        }

        int n = in.count8(120);
        for (int i = 0; i < n; i++)
        {
            PlayerRow p = new PlayerRow();
            p.handle = in.u16();
            p.name = in.str(12);
            p.flags = in.u8();
            l.players.add(p);
        }

        n = in.count8(6);
        for (int i = 0; i < n; i++)
        {
            Challenge c = new Challenge();
            c.handle = in.u16();
            c.name = in.str(12);
            c.game = in.u8();
            c.stake = u32(in);
            c.seconds = in.u8();
            // Only incoming challenges carry a host byte; the outgoing one below does not, so its
            // host stays 0.
            c.host = in.u8();
            c.receivedAt = now;
            l.incoming.add(c);
        }

        // At most one outgoing challenge follows, with the same layout minus the host byte.
        if (in.count8(1) == 1)
        {
            Challenge c = new Challenge();
            c.handle = in.u16();
            c.name = in.str(12);
            c.game = in.u8();
            c.stake = u32(in);
            c.seconds = in.u8();
            c.receivedAt = now;
            l.outgoing = c;
        }

        n = in.count8(5);
        for (int i = 0; i < n; i++)
        {
            TopRow t = new TopRow();
            t.name = in.str(12);
            t.wagered = u48(in);
            t.wins = u32(in);
            t.games = u32(in);
            l.top.add(t);
        }

        l.notice = in.str(120);

        // The view is checked only after the whole payload has been read; values 0 to 4 pass.
        if (l.view >= 5)
        {
            throw new LansanorUiReader.MalformedException("view " + l.view);
        }
        return l;
    }

    // ----------------------------------------------------------------------
    // GAME
    // ----------------------------------------------------------------------

    /** Reads a counted byte array, rejecting values above maxValue; 254 (hidden) passes when hiddenOk. */
    private static int[] bytes(LansanorUiReader in, int max, int maxValue,
        boolean hiddenOk) throws LansanorUiReader.MalformedException
    {
        // The count is limited by max, and each value is checked as soon as it is read. With
        // maxValue 12, a 13 is rejected, while 254 passes only when hiddenOk is set.
        int n = in.count8(max);
        int[] out = new int[n];
        for (int i = 0; i < n; i++)
        {
            out[i] = in.u8();
            if (out[i] > maxValue && !(hiddenOk && out[i] == 254))
            {
                throw new LansanorUiReader.MalformedException("value " + out[i]);
            }
        }
        return out;
    }

    public static Game readGame(LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        Game g = new Game();
        g.receivedAt = System.currentTimeMillis();
        g.flags = in.u8();
        g.game = in.u8();
        g.you = in.u8();
        g.nameA = in.str(12);
        g.nameB = in.str(12);
        g.stake = u32(in);
        g.phase = in.u8();
        g.seconds = in.u8();
        g.round = in.u8();
        g.cardsA = bytes(in, 11, 12, false);
        // Only side B's cards may contain hidden 254 entries; side A's must all be real ranks.
        g.cardsB = bytes(in, 11, 12, true);
        g.totalA = in.u8();
        g.totalB = in.u8();
        g.rollA = in.u8();
        g.rollB = in.u8();
        g.flowersA = bytes(in, 5, 8, false);
        g.flowersB = bytes(in, 5, 8, false);
        g.rankA = in.u8();
        g.rankB = in.u8();
        g.seeds = in.u8();
        g.outcome = in.u8();
        g.payout = u32(in);
        g.status = in.str(120);

        // The game must be 1 to 4, the cases gameName names. The viewer may be 0, 1 or 2, where 2
        // is the value bjResultText treats as watching. Rolls may be at most 100.
        if (g.game < 1 || g.game > 4 || g.you > 2
            || g.outcome > 4 || g.phase > 6
            || g.rollA > 100 || g.rollB > 100)
        {
            throw new LansanorUiReader.MalformedException("game " + g.game
                + " you " + g.you + " outcome " + g.outcome);
        }
        return g;
    }

    public static History readHistory(LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        History h = new History();
        h.flags = in.u8();
        // At most 20 rows; readHistory2 reads the same prefix per row, then three more fields.
        int n = in.count8(20);
        for (int i = 0; i < n; i++)
        {
            HistoryRow r = new HistoryRow();
            r.game = in.u8();
            r.opponent = in.str(12);
            r.stake = u32(in);
            r.result = in.u8();
            r.minutes = in.u16();
            r.details = in.str(60);
            h.rows.add(r);
        }
        return h;
    }

    // ----------------------------------------------------------------------
    // STAKE / ITEMS / HISTORY
    // ----------------------------------------------------------------------

    private static Stack offerRow(LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        Stack s = new Stack();
        s.id = in.u16();
        s.amount = u32(in);
        s.value = u48(in);
        // The id and amount must be positive, and the amount must fit in an int. The u48 value is
        // not checked.
        if (s.id <= 0 || s.amount <= 0 || s.amount > Integer.MAX_VALUE)
        {
            throw new LansanorUiReader.MalformedException("offer " + s.id + " x " + s.amount);
        }
        return s;
    }

    public static Stake readStake(LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        Stake s = new Stake();
        s.receivedAt = System.currentTimeMillis();
        s.flags = in.u8();
        s.game = in.u8();
        s.theirHandle = in.u16();
        s.them = in.str(12);
        s.revision = in.u16();
        s.yourValue = u48(in);
        s.theirValue = u48(in);
        s.slotsNeeded = in.u8();
        s.freeSlots = in.u8();

        // Offered rows carry a value but no flags, while inventory rows below carry flags but no
        // value; each list is limited to 28.
        int n = in.count8(28);
        for (int i = 0; i < n; i++)
        {
            s.mine.add(offerRow(in));
        }
        n = in.count8(28);
        for (int i = 0; i < n; i++)
        {
            s.theirs.add(offerRow(in));
        }
        n = in.count8(28);
        for (int i = 0; i < n; i++)
        {
            Stack st = new Stack();
            st.id = in.u16();
            st.amount = u32(in);
            st.flags = in.u8();
            s.inventory.add(st);
        }

        s.rules = in.str(120);
        s.notice = in.str(120);

        // Only the game is range-checked, and only after every field has been read.
        if (s.game < 1 || s.game > 4)
        {
            throw new LansanorUiReader.MalformedException("stake game " + s.game);
        }
        return s;
    }

    public static Pot readItems(LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        Pot p = new Pot();
        p.flags = in.u8();
        p.valueA = u48(in);
        p.valueB = u48(in);
        // Side a is read first, then side b, with the same row layout: an id and an amount only,
        // without value or flags.
        for (int k = 0; k < 2; k++)
        {
            List<Stack> side = k == 0 ? p.a : p.b;
            int n = in.count8(28);
            for (int i = 0; i < n; i++)
            {
                Stack s = new Stack();
                s.id = in.u16();
                s.amount = u32(in);
                side.add(s);
            }
        }
        return p;
    }

    public static History readHistory2(LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        History h = new History();
        h.flags = in.u8();
        int n = in.count8(20);
        for (int i = 0; i < n; i++)
        {
            HistoryRow r = new HistoryRow();
            r.game = in.u8();
            r.opponent = in.str(12);
            r.stake = u32(in);
            r.result = in.u8();
            r.minutes = in.u16();
            r.details = in.str(60);
            // These three fields follow details in every row, so this reader and readHistory
            // cannot decode each other's data.
            r.kind = in.u8();
            r.yourValue = u48(in);
            r.theirValue = u48(in);
            h.rows.add(r);
        }
        return h;
    }

    public static ItemStats readItemStats(LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        ItemStats s = new ItemStats();
        // The same layout as the optional stats block in readLobby.
        s.has = in.u8() != 0;
        if (s.has)
        {
            s.games = u32(in);
            s.wins = u32(in);
            s.wagered = u48(in);
            s.netNegative = in.u8() != 0;
            s.net = u48(in);
        }
        return s;
    }

    // ----------------------------------------------------------------------
    // BLACKJACK
    // ----------------------------------------------------------------------

    public static Bj readBj(LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        Bj b = new Bj();
        b.receivedAt = System.currentTimeMillis();
        b.flags = in.u8();
        b.cover = in.u8();
        b.stake = u32(in);
        b.playerTotal = u32(in);
        b.hostEscrow = u32(in);
        b.active = in.u8();

        // At most two hands; each hand holds up to 11 card ranks, with no hidden entries allowed.
        int n = in.count8(2);
        for (int i = 0; i < n; i++)
        {
            BjHand h = new BjHand();
            h.flags = in.u8();
            h.bet = u32(in);
            h.cards = bytes(in, 11, 12, false);
            h.total = in.u8();
            h.result = in.u8();
            h.paid = u32(in);
            // Results 0 to 3 are the values bjResultText labels: 0 is "-", 3 is push, and 1 and 2
            // are wins for the player and the host.
            if (h.result > 3)
            {
                throw new LansanorUiReader.MalformedException("hand result " + h.result);
            }
            b.hands.add(h);
        }
        b.playerGets = u32(in);
        b.hostGets = u32(in);
        b.whySplit = in.str(120);
        b.whyDouble = in.str(120);

        // && binds tighter than ||, so this rejects a cover other than 1, 2 or 4, or an active
        // index outside the hands. With no hands, active must be 0 or 255; with two hands, 0, 1 or
        // 255; 255 always passes.
        if (coverOk(b.cover) == 0 || b.active != 255
            && b.active >= Math.max(1, b.hands.size()))
        {
            throw new LansanorUiReader.MalformedException("cover " + b.cover + " active " + b.active);
        }
        return b;
    }

    public static Covers readCovers(LansanorUiReader in) throws LansanorUiReader.MalformedException
    {
        Covers c = new Covers();
        // coverOk turns any bad value into 0, and the check below rejects any 0 it finds, so every
        // stored cover ends up 1, 2 or 4.
        c.mine = coverOk(in.u8());
        int n = in.count8(120);
        for (int i = 0; i < n; i++)
        {
            int handle = in.u16();
            // If a handle repeats, the later entry overwrites the earlier one.
            c.hosts.put(handle, coverOk(in.u8()));
        }
        n = in.count8(6);
        for (int i = 0; i < n; i++)
        {
            int handle = in.u16();
            c.incoming.put(handle, coverOk(in.u8()));
        }
        int out = in.u8();
        // An outgoing byte of 0 means none and is kept as 0; any other value must itself be a
        // valid cover.
        c.outgoing = out == 0 ? 0 : coverOk(out);
        if (c.mine == 0 || out != 0 && c.outgoing == 0
            || c.hosts.containsValue(0) || c.incoming.containsValue(0))
        {
            throw new LansanorUiReader.MalformedException("cover");
        }
        return c;
    }

    /** Returns the cover when it is 1, 2 or 4, otherwise 0. */
    static int coverOk(int c)
    {
        return c == 1 || c == 2 || c == 4 ? c : 0;
    }

    public static String coverShort(int cover)
    {
        // Any value other than 2 or 4, including 1 or 0, is labelled Basic.
        return cover == 2 ? "2x" : cover == 4 ? "4x" : "Basic";
    }

    public static String coverText(int cover)
    {
        return cover == 2
            ? "Cover 2x - split or double"
            : cover == 4
                ? "Cover 4x - split & double"
                : "Basic - no split or double";
    }

    /** Display-only title and summary line built from resolved hand records. */
    public static String[] bjResultText(Game g, Bj b)
    {
        // A positive net means the player side is ahead. With you == 1 the viewer is the host, so
        // the sign is flipped to show the viewer's own gain.
        long net = b.playerNet();
        boolean host = g.you == 1;
        boolean watch = g.you == 2;
        long mine = host ? -net : net;
        StringBuilder sub = new StringBuilder();
        for (int i = 0; i < b.hands.size(); i++)
        {
            BjHand h = b.hands.get(i);
            if (i > 0)
            {
                sub.append(", ");
            }
            // Result 1 is a win for the player side and 2 for the host. A non-host losing hand
            // with flag 4 shows as "bust".
            boolean good = host ? h.result == 2 : h.result == 1;
            String r = h.result == 3 ? "push"
                : h.result == 0 ? "-"
                    : good ? "win" : h.has(4) && !host ? "bust" : "loss";
            sub.append(b.hands.size() > 1 ? "Hand " + (i + 1) + " " : "").append(r)
                .append(h.has(1) ? " (x2)" : "");
        }
        if (watch)
        {
            // A watcher sees the winner by side: a positive net names nameA and a negative one
            // names nameB, upper-cased, followed by the absolute amount.
            return new String[]{net == 0 ? "EVEN" : (net > 0 ? g.nameA : g.nameB).toUpperCase() + " WINS",
                sub + "  -  " + (net == 0 ? "bets returned" : bm(Math.abs(net)))};
        }
        // Example: playerGets 2000 and playerTotal 1000 give net 1000. The host sees mine -1000,
        // "YOU LOSE" and "-1,000 bm", while the player sees "YOU WIN!" and "+1,000 bm".
        String title = mine > 0 ? "YOU WIN!" : mine < 0 ? "YOU LOSE" : "EVEN";
        String money = mine > 0 ? "+" + bm(mine) : mine < 0 ? "-" + bm(-mine) : "+/- 0 bm";
        // Shown only to the host, when the host's escrow exceeded what the player staked at a
        // cover above 1.
        if (host && b.hostEscrow > b.playerTotal && b.cover > 1)
        {
            money += " (unused cover returned)";
        }
        return new String[]{title, sub + "  -  " + money};
    }

    // ----------------------------------------------------------------------
    // FORMATTING - numeric math, no Swing
    // ----------------------------------------------------------------------

    public static String gp(long v)
    {
        return shortAmount(v) + " gp";
    }

    public static String gameName(int game)
    {
        switch (game)
        {
            case 1:
                return "55x2";
            case 2:
                return "Blackjack";
            case 3:
                return "Flower Poker";
            case 4:
                return "Dice duel";
            default:
                return "Casino game";
        }
    }

    public static String handName(int rank)
    {
        return rank >= 0 && rank < HANDS.length ? HANDS[rank] : "";
    }

    public static String commas(long n)
    {
        String s = Long.toString(Math.abs(n));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            // A comma goes before each digit that has a multiple of three digits left from it to
            // the end. For 1234567, commas go before positions 1 and 4, giving 1,234,567.
            if (i > 0 && (s.length() - i) % 3 == 0)
            {
                b.append(',');
            }
            b.append(s.charAt(i));
        }
        return (n < 0 ? "-" : "") + b;
    }

    public static String bm(long n)
    {
        return commas(n) + " bm";
    }

    /** RS shorthand: 100K, 10M, 2.5M, 3B. Plain digits below 1K. */
    public static String shortAmount(long n)
    {
        // Scales by the largest unit that fits. 2_500_000 becomes 2.5 and then "2.5M", while 999
        // stays "999".
        long a = Math.abs(n);
        String sign = n < 0 ? "-" : "";
        if (a >= 1_000_000_000)
        {
            return sign + trim(a / 1_000_000_000.0) + "B";
        }
        if (a >= 1_000_000)
        {
            return sign + trim(a / 1_000_000.0) + "M";
        }
        if (a >= 1_000)
        {
            return sign + trim(a / 1_000.0) + "K";
        }
        return sign + a;
    }

    private static String trim(double v)
    {
        // Floors to one decimal rather than rounding, so 1.99 gives 1.9. The 1e-9 keeps a value
        // such as 2.3, stored as 22.999... after the multiply, from dropping to 2.2.
        double r = Math.floor(v * 10 + 1e-9) / 10.0;
        // Values of 100 or more lose their decimal, so 150.7 gives "150", and whole values print
        // without ".0", so 3.0 gives "3".
        return r >= 100 || r == Math.floor(r)
            ? Long.toString((long) Math.floor(r)) : String.valueOf(r);
    }

    /** "100k", "10m", "2.5m", "3b" or plain digits. -1 on nonsense or a non-positive amount. */
    public static long parseStake(String text)
    {
        if (text == null)
        {
            return -1;
        }
        try
        {
            // Commas are stripped and at most one trailing k, m or b is taken as a multiplier, so
            // "1,000" gives 1000 and "2.5m" gives 2500000.
            String t = text.trim().toLowerCase().replace(",", "");
            double mult = 1;
            if (t.endsWith("k"))
            {
                mult = 1e3;
                t = t.substring(0, t.length() - 1);
            }
            else if (t.endsWith("m"))
            {
                mult = 1e6;
                t = t.substring(0, t.length() - 1);
            }
            else if (t.endsWith("b"))
            {
                mult = 1e9;
                t = t.substring(0, t.length() - 1);
            }
            // A bare suffix such as "k" leaves nothing to parse and is rejected.
            if (t.isEmpty())
            {
                return -1;
            }
            double v = Double.parseDouble(t) * mult;
            // Zero, negative values, values above Integer.MAX_VALUE, "Infinity" and NaN all give
            // -1. The cast then truncates any fraction, so "1.5" gives 1.
            return v <= 0 || v > Integer.MAX_VALUE || Double.isNaN(v) ? -1 : (long) v;
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public static int[] splitStake(long stake)
    {
        // Splits into whole millions and the remainder: 2_500_000 gives {2, 500000}.
        return new int[]{(int) (stake / 1_000_000L), (int) (stake % 1_000_000L)};
    }

    /**
     * 39 characters get codes 1 to 39, and 0 marks padding, so every digit fits base 40.
     */
    private static final String NAME_ALPHABET = " abcdefghijklmnopqrstuvwxyz0123456789_-";

    /** Packs up to 12 name characters, three per int in base 40. */
    public static int[] encodeQuery(String name)
    {
        // Spaces become underscores before filtering, and characters outside the alphabet are
        // dropped without counting toward the 12.
        String s = (name == null ? "" : name.trim().toLowerCase().replace(' ', '_'));
        StringBuilder kept = new StringBuilder();
        for (int i = 0; i < s.length() && kept.length() < 12; i++)
        {
            if (NAME_ALPHABET.indexOf(s.charAt(i)) >= 0)
            {
                kept.append(s.charAt(i));
            }
        }
        // Rounds up to whole groups of three; 4 kept characters need 2 ints.
        int args = (kept.length() + 2) / 3;
        int[] out = new int[args];
        for (int group = 0; group < args; group++)
        {
            int v = 0;
            for (int k = 0; k < 3; k++)
            {
                int i = group * 3 + k;
                int c = i < kept.length() ? NAME_ALPHABET.indexOf(kept.charAt(i)) + 1 : 0;
                // Example "ab": a gives 2 and b gives 3, so v goes 2, then 83, then 83*40+0 =
                // 3320. A full group is at most 63999.
                v = v * 40 + c;
            }
            out[group] = v;
        }
        return out;
    }

    public static String ago(int minutes)
    {
        // 65535, the largest u16, means no time is known and yields an empty string.
        if (minutes == 65535)
        {
            return "";
        }
        if (minutes < 1)
        {
            return "just now";
        }
        if (minutes < 60)
        {
            return minutes + "m ago";
        }
        // Integer division truncates: 90 minutes gives "1h ago" and 3000 gives "2d ago".
        if (minutes < 1440)
        {
            return (minutes / 60) + "h ago";
        }
        return (minutes / 1440) + "d ago";
    }

    /**
     * Computes a blackjack total from card ranks, skipping hidden cards.
     */
    public static int total(int[] ranks)
    {
        int sum = 0, aces = 0;
        for (int r : ranks)
        {
            // 254 marks a hidden card
            if (r == 254)
            {
                continue;
            }
            if (r == 0)
            {
                aces++;
                sum += 11;
            }
            else
            {
                // Ranks 1 to 8 score 2 to 9, and 9 to 12 are capped at 10.
                sum += Math.min(10, r + 1);
            }
        }
        // Each ace is dropped from 11 to 1 only while the sum is over 21. Example [0, 0, 8]:
        // 11+11+9 = 31, then 21 after one ace is reduced.
        while (sum > 21 && aces-- > 0)
        {
            sum -= 10;
        }
        return sum;
    }

    // ----------------------------------------------------------------------
    // MODELS
    // ----------------------------------------------------------------------

    public static final class Lobby
    {
        public long receivedAt;
        public int flags;
        public int view;
        public int focusGame;
        public int focusHandle;
        public String why = "";
        public long bloodMoney;
        public int seeds;
        public long minStake;
        public long maxStake;
        public int tax;
        public int seedsNeeded;
        public int challengeSeconds;
        public int winFrom;
        public boolean hasStats;
        public long games;
        public long wins;
        public long wagered;
        public boolean netNegative;
        public long net;
        public final List<PlayerRow> players = new ArrayList<>();
        public final List<Challenge> incoming = new ArrayList<>();
        public Challenge outgoing;
        public final List<TopRow> top = new ArrayList<>();
        public String notice = "";

        /**
         * Flags are a bitmask, and f may combine bits; the result is true when any of them is set.
         */
        public boolean has(int f)
        {
            return (flags & f) != 0;
        }

        /**
         * A linear scan returning the first row with this handle, or null if none matches.
         */
        public PlayerRow player(int handle)
        {
            for (PlayerRow p : players)
            {
                if (p.handle == handle)
                {
                    return p;
                }
            }
            return null;
        }

        /**
         * Returns the first incoming challenge from this handle, or null if there is none.
         */
        public Challenge incomingFrom(int handle)
        {
            for (Challenge c : incoming)
            {
                if (c.handle == handle)
                {
                    return c;
                }
            }
            return null;
        }
    }

    public static final class PlayerRow
    {
        public int handle;
        public String name = "";
        public int flags;

        public boolean has(int f)
        {
            return (flags & f) != 0;
        }
    }

    public static final class Challenge
    {
        public int handle;
        public String name = "";
        public int game;
        public long stake;
        public int seconds;
        public int host;
        public long receivedAt;

        /**
         * Whole seconds elapsed are subtracted and the result floors at 0. With seconds 30, 12.5 s
         * later gives 18.
         */
        public int secondsLeft(long now)
        {
            return (int) Math.max(0, seconds - (now - receivedAt) / 1000);
        }
    }

    public static final class TopRow
    {
        public String name = "";
        public long wagered;
        public long wins;
        public long games;
    }

    public static final class Game
    {
        public long receivedAt;
        public int flags;
        public int game;
        public int you;
        public String nameA = "";
        public String nameB = "";
        public long stake;
        public int phase;
        public int seconds;
        public int round;
        public int[] cardsA = new int[0];
        public int[] cardsB = new int[0];
        public int totalA;
        public int totalB;
        public int rollA;
        public int rollB;
        public int[] flowersA = new int[0];
        public int[] flowersB = new int[0];
        public int rankA;
        public int rankB;
        public int seeds;
        public int outcome;
        public long payout;
        public String status = "";

        public boolean has(int f)
        {
            return (flags & f) != 0;
        }

        public boolean finished()
        {
            // Bit 2 of the flags marks a finished game.
            return has(2);
        }

        public String me()
        {
            // The host (you == 1) is side B, so any other viewer, watchers included, gets nameA
            // here.
            return you == 1 ? nameB : nameA;
        }

        public String them()
        {
            return you == 1 ? nameA : nameB;
        }

        public int secondsLeft(long now)
        {
            // A seconds value of 255 is passed through unchanged instead of counting down.
            return seconds == 255 ? 255
                : (int) Math.max(0, seconds - (now - receivedAt) / 1000);
        }

        public boolean youWon()
        {
            // Outcome 1 is a win for side A (you == 0) and 2 for side B (you == 1). A watcher
            // never wins or loses here.
            return outcome == 1 && you == 0 || outcome == 2 && you == 1;
        }

        public boolean youLost()
        {
            return outcome == 1 && you == 1 || outcome == 2 && you == 0;
        }
    }

    public static final class History
    {
        public int flags;
        public final List<HistoryRow> rows = new ArrayList<>();

        public boolean has(int f)
        {
            return (flags & f) != 0;
        }
    }

    public static final class HistoryRow
    {
        public int game;
        public int kind;
        public String opponent = "";
        public long stake;
        public int result;
        public int minutes;
        public String details = "";
        public long yourValue;
        public long theirValue;
    }

    public static final class Stack
    {
        public int id;
        public long amount;
        public long value;
        public int flags;

        public boolean has(int f)
        {
            return (flags & f) != 0;
        }
    }

    public static final class Stake
    {
        public long receivedAt;
        public int flags;
        public int game;
        public int theirHandle;
        public String them = "";
        public int revision;
        public long yourValue;
        public long theirValue;
        public int slotsNeeded;
        public int freeSlots;
        public final List<Stack> mine = new ArrayList<>();
        public final List<Stack> theirs = new ArrayList<>();
        public final List<Stack> inventory = new ArrayList<>();
        public String rules = "";
        public String notice = "";

        public boolean has(int f)
        {
            return (flags & f) != 0;
        }

        public boolean confirmStage()
        {
            // Bit 2 of the flags marks the confirm stage.
            return has(2);
        }

        /**
         * Sums every offered row with this id, since one id can appear in several rows.
         */
        public long offered(int id)
        {
            long n = 0;
            for (Stack s : mine)
            {
                if (s.id == id)
                {
                    n += s.amount;
                }
            }
            return n;
        }

        /**
         * Sums every inventory row with this id.
         */
        public long held(int id)
        {
            long n = 0;
            for (Stack s : inventory)
            {
                if (s.id == id)
                {
                    n += s.amount;
                }
            }
            return n;
        }

        /** Inventory amounts left after subtracting what is already offered. */
        public long[] shown()
        {
            long[] out = new long[inventory.size()];
            Map<Integer, Long> left = new HashMap<>();
            // Totals what is offered per id, then takes that total from inventory stacks of the
            // same id in list order.
            for (Stack s : mine)
            {
                left.put(s.id, left.getOrDefault(s.id, 0L) + s.amount);
            }
            for (int i = 0; i < inventory.size(); i++)
            {
                Stack s = inventory.get(i);
                // Rows with id 0 always show 0. Example: 10 of id 5 offered against inventory
                // stacks of 6 and 8 shows 0 and 4.
                long amount = s.id == 0 ? 0 : s.amount;
                Long take = left.get(s.id);
                if (take != null && take > 0 && amount > 0)
                {
                    long t = Math.min(take, amount);
                    amount -= t;
                    left.put(s.id, take - t);
                }
                out[i] = amount;
            }
            return out;
        }
    }

    public static final class Pot
    {
        public int flags;
        public long valueA;
        public long valueB;
        public final List<Stack> a = new ArrayList<>();
        public final List<Stack> b = new ArrayList<>();

        public boolean present()
        {
            // Bit 1 marks a pot as present.
            return (flags & 1) != 0;
        }

        public long total()
        {
            return valueA + valueB;
        }
    }

    public static final class ItemStats
    {
        public boolean has;
        public long games;
        public long wins;
        public long wagered;
        public boolean netNegative;
        public long net;
    }

    public static final class Bj
    {
        public long receivedAt;
        public int flags;
        public int cover;
        public long stake;
        public long playerTotal;
        public long hostEscrow;
        public int active;
        public final List<BjHand> hands = new ArrayList<>();
        public long playerGets;
        public long hostGets;
        public String whySplit = "";
        public String whyDouble = "";

        public boolean has(int f)
        {
            return (flags & f) != 0;
        }

        public boolean split()
        {
            // More than one hand means the hand was split.
            return hands.size() > 1;
        }

        /** True when split OR double was used at this table. */
        public boolean extended()
        {
            // Either a second hand or flag 1 on any hand counts.
            if (hands.size() > 1)
            {
                return true;
            }
            for (BjHand h : hands)
            {
                if (h.has(1))
                {
                    return true;
                }
            }
            return false;
        }

        public long playerNet()
        {
            // Positive when the player was paid more than they staked in total.
            return playerGets - playerTotal;
        }
    }

    public static final class BjHand
    {
        public int flags;
        public long bet;
        public int[] cards = new int[0];
        public int total;
        public int result;
        public long paid;

        public boolean has(int f)
        {
            return (flags & f) != 0;
        }
    }

    public static final class Covers
    {
        /**
         * Starts at the basic cover until readCovers replaces it.
         */
        public int mine = 1;
        public final Map<Integer, Integer> hosts = new HashMap<>();
        public final Map<Integer, Integer> incoming = new HashMap<>();
        public int outgoing;

        /**
         * Returns 0 for an unknown handle. readCovers never stores 0, so 0 always means absent.
         */
        public int host(int handle)
        {
            Integer c = hosts.get(handle);
            return c == null ? 0 : c;
        }

        public int incoming(int handle)
        {
            Integer c = incoming.get(handle);
            return c == null ? 0 : c;
        }
    }

}
