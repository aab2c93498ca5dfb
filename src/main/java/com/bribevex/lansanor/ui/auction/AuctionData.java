/*
 * Decodes auction frames from a LansanorUiReader into plain mutable holders, and turns numbers and
 * durations into display text. readState, readPage and readDetail each read their fields in a
 * fixed order, calling readRow for every listing and u32 for 32-bit values. Each row is stamped
 * with the caller's clock so Row.msLeft can count down between updates. Every string and list read
 * is given a cap from AuctionProtocol, and cleanQuery and encodeQuery share one 39-character
 * alphabet, so a query is cleaned first and then packed.
 */
package com.bribevex.lansanor.ui.auction;

import com.bribevex.lansanor.ui.LansanorUiReader;

import java.util.ArrayList;
import java.util.List;

/** Bounded parser + formatting for auction payloads. */
final class AuctionData {
    private AuctionData() {}

    static long u32(LansanorUiReader in) throws LansanorUiReader.MalformedException {
        // Two u16 reads, high half first; the long keeps values above 2^31 positive, so 0x0001
        // then 0x0002 gives 65,538.
        return ((long) in.u16() << 16) | in.u16();
    }

    static final class Category {
        int id;
        String name;
        int icon;
        int count;
    }

    /**
     * One listing as sent by the server; flags is a bit set of AH_ROW_* values, and the accessors
     * below each test one bit.
     */
    static final class Row {
        long id;
        int item;
        String name;
        long quantity;
        int category;
        int flags;
        long bid;
        long start;
        long minNext;
        int bids;
        long secondsLeft;
        String seller;
        String topBidder;
        long receivedAt;

        boolean mine() {
            return (flags & AuctionProtocol.AH_ROW_MINE) != 0;
        }

        boolean winning() {
            return (flags & AuctionProtocol.AH_ROW_WINNING) != 0;
        }

        boolean outbid() {
            return (flags & AuctionProtocol.AH_ROW_OUTBID) != 0;
        }

        boolean stackable() {
            return (flags & AuctionProtocol.AH_ROW_STACKABLE) != 0;
        }

        boolean hasBids() {
            return bid > 0;
        }

        /**
         * The top bid once one exists, else the start price, so a listing with bid 0 and start 500
         * reads as 500.
         */
        long price() {
            return bid > 0 ? bid : start;
        }

        long msLeft(long now) {
            // Countdown runs locally off the server-sent remainder (no epoch coupling).
            final long elapsed = Math.max(0, now - receivedAt);
            // Example: secondsLeft 90 with 30,000 ms since receipt leaves 60,000 ms; a clock that
            // runs backwards counts as no time elapsed, and the result never drops below zero.
            return Math.max(0, secondsLeft * 1000L - elapsed);
        }
    }

    static final class Inv {
        int item;
        long amount;
        int flags;
        int base;
        String name;
        long owned;
        long guide;

        boolean listable() {
            // A base of 65535, the largest u16 value, makes an entry unlistable even when the
            // listable flag is set.
            return (flags & AuctionProtocol.AH_INV_LISTABLE) != 0
                    && base != 65535;
        }

        boolean noted() {
            return (flags & AuctionProtocol.AH_INV_NOTED) != 0;
        }
    }

    static final class State {
        int flags;
        int tab;
        long coins;
        int listings;
        int listingCap;
        int incrementBp;
        long incrementMin;
        int antiSnipe;
        long minStart;
        int[] durations;
        int running;
        final List<Category> categories = new ArrayList<>();
        final List<Row> mine = new ArrayList<>();
        final List<Row> bids = new ArrayList<>();
        /**
         * Each entry is a two-element array holding a u16 then a u32, in the order readState reads
         * them.
         */
        final List<long[]> box = new ArrayList<>();
        final List<Inv> inv = new ArrayList<>();
        String notice;

        boolean open() {
            return (flags & AuctionProtocol.AH_FLAG_OPEN) != 0;
        }

        boolean closed() {
            return (flags & AuctionProtocol.AH_FLAG_CLOSED) != 0;
        }

        /**
         * Linear scan returning the first category with that id, or null when none matches, so
         * callers must handle null.
         */
        Category category(final int id) {
            for (final Category c : categories) {
                if (c.id == id) {
                    return c;
                }
            }
            return null;
        }
    }

    static final class Page {
        String query;
        int category;
        int sort;
        int page;
        int total;
        final List<Row> rows = new ArrayList<>();
    }

    static final class HistoryEntry {
        String bidder;
        long amount;
        long secondsAgo;
    }

    static final class Detail {
        Row row;
        String examine;
        long guide;
        long coins;
        int durationHours;
        int flags;
        final List<HistoryEntry> history = new ArrayList<>();

        boolean sameConnection() {
            return (flags & AuctionProtocol.AH_DETAIL_SAME_CONNECTION) != 0;
        }
    }

    /**
     * Field order here is the wire order; reading one field out of turn shifts every later field
     * of the frame. receivedAt takes now so msLeft measures from the moment of decoding.
     */
    static Row readRow(final LansanorUiReader in, final long now) throws LansanorUiReader.MalformedException {
        final Row r = new Row();
        r.id = u32(in);
        r.item = in.u16();
        r.name = in.str(AuctionProtocol.AH_NAME_MAX);
        r.quantity = u32(in);
        r.category = in.u8();
        r.flags = in.u8();
        r.bid = u32(in);
        r.start = u32(in);
        r.minNext = u32(in);
        r.bids = in.u16();
        r.secondsLeft = u32(in);
        r.seller = in.str(AuctionProtocol.AH_PLAYER_MAX);
        r.topBidder = in.str(AuctionProtocol.AH_PLAYER_MAX);
        r.receivedAt = now;
        return r;
    }

    static State readState(final LansanorUiReader in, final long now) throws LansanorUiReader.MalformedException {
        final State s = new State();
        s.flags = in.u8();
        s.tab = in.u8();
        s.coins = u32(in);
        s.listings = in.u8();
        s.listingCap = in.u8();
        s.incrementBp = in.u16();
        s.incrementMin = u32(in);
        s.antiSnipe = in.u16();
        s.minStart = u32(in);
        // Each list is preceded by an 8-bit count read with its protocol cap; durations are stored
        // one u8 each.
        final int durations = in.count8(AuctionProtocol.AH_MAX_DURATIONS);
        s.durations = new int[durations];
        for (int i = 0; i < durations; i++) {
            s.durations[i] = in.u8();
        }
        s.running = in.u16();
        final int categories = in.count8(AuctionProtocol.AH_CATEGORIES);
        for (int i = 0; i < categories; i++) {
            final Category c = new Category();
            c.id = in.u8();
            c.name = in.str(AuctionProtocol.AH_CAT_NAME_MAX);
            c.icon = in.u16();
            c.count = in.u16();
            s.categories.add(c);
        }
        final int mine = in.count8(AuctionProtocol.AH_MAX_MINE);
        for (int i = 0; i < mine; i++) {
            // Rows in mine and bids use the same Row layout and the same now stamp, so their
            // countdowns start together.
            s.mine.add(readRow(in, now));
        }
        final int bids = in.count8(AuctionProtocol.AH_MAX_BIDS);
        for (int i = 0; i < bids; i++) {
            s.bids.add(readRow(in, now));
        }
        final int box = in.count8(AuctionProtocol.AH_MAX_COLLECT);
        for (int i = 0; i < box; i++) {
            // Array elements are evaluated left to right, so the u16 is read before the u32, as
            // the wire order requires.
            s.box.add(new long[] {in.u16(), u32(in)});
        }
        final int inv = in.count8(AuctionProtocol.AH_INV_SLOTS);
        for (int i = 0; i < inv; i++) {
            final Inv e = new Inv();
            e.item = in.u16();
            e.amount = u32(in);
            e.flags = in.u8();
            e.base = in.u16();
            e.name = in.str(AuctionProtocol.AH_NAME_MAX);
            e.owned = u32(in);
            e.guide = u32(in);
            s.inv.add(e);
        }
        s.notice = in.str(AuctionProtocol.AH_TEXT_MAX);
        return s;
    }

    static Page readPage(final LansanorUiReader in, final long now) throws LansanorUiReader.MalformedException {
        final Page p = new Page();
        p.query = in.str(AuctionProtocol.AH_QUERY_MAX);
        p.category = in.u8();
        p.sort = in.u8();
        p.page = in.u16();
        p.total = in.u16();
        // Header fields come before the rows, and the row count is capped at one page.
        final int rows = in.count8(AuctionProtocol.AH_PAGE_SIZE);
        for (int i = 0; i < rows; i++) {
            p.rows.add(readRow(in, now));
        }
        return p;
    }

    static Detail readDetail(final LansanorUiReader in, final long now) throws LansanorUiReader.MalformedException {
        final Detail d = new Detail();
        // A detail frame begins with a full row in readRow layout, followed by the extra detail
        // fields and then the bid history.
        d.row = readRow(in, now);
        d.examine = in.str(AuctionProtocol.AH_EXAMINE_MAX);
        d.guide = u32(in);
        d.coins = u32(in);
        d.durationHours = in.u8();
        d.flags = in.u8();
        final int history = in.count8(AuctionProtocol.AH_MAX_HISTORY);
        for (int i = 0; i < history; i++) {
            final HistoryEntry e = new HistoryEntry();
            e.bidder = in.str(AuctionProtocol.AH_PLAYER_MAX);
            e.amount = u32(in);
            e.secondsAgo = u32(in);
            d.history.add(e);
        }
        return d;
    }

    // ---- formatting ----

    static String fmt(long n) {
        // Groups digits by thousands from the right: for 1234567 a comma goes before index 1 and
        // index 4, where 6 and 3 digits remain, giving 1,234,567; the sign is added back
        // afterwards.
        final String s = Long.toString(Math.abs(n));
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) {
                b.append(',');
            }
            b.append(s.charAt(i));
        }
        return (n < 0 ? "-" : "") + b;
    }

    /**
     * Compact coin count for dense panels (catalogue prices): 12,300,000 → "12.3M",
     * 54,200 → "54.2K". Exact below 10K where every digit is eye-meaningful; three
     * significant figures above.
     */
    static String shortFmt(long n) {
        // Values under 10,000, negatives included, go through fmt unchanged.
        if (n < 10_000) {
            return fmt(n);
        }
        final String[] unit = {"K", "M", "B"};
        long div = 1000;
        int u = 0;
        // Climbs from K to M to B while another factor of 1000 still fits; B is the last unit, so
        // 5,000,000,000,000 reads as 5000B.
        while (u < unit.length - 1 && n >= div * 1000) {
            div *= 1000;
            u++;
        }
        final long whole = n / div;
        // Three significant figures: more digits only when they tell a real difference.
        final int decimals = whole >= 100 ? 0 : whole >= 10 ? 1 : 2;
        final long scale = decimals == 0 ? 1 : decimals == 1 ? 10 : 100;
        // The fraction is truncated, not rounded: 1,050,000 gives div 1,000,000, whole 1, two
        // decimals and frac 50,000 × 100 / 1,000,000 = 5.
        final long frac = n % div * scale / div;
        String num = Long.toString(whole);
        // A zero fraction adds no decimal point at all, so 2,000,000 reads as 2M.
        if (decimals > 0 && frac > 0) {
            String f = Long.toString(frac);
            // Left-padding turns frac 5 at two decimals into 05, so the result is 1.05M and not
            // 1.5M.
            while (f.length() < decimals) {
                f = "0" + f;
            }
            // Trim trailing zeros: 1.50M reads as 1.5M.
            while (f.endsWith("0")) {
                f = f.substring(0, f.length() - 1);
            }
            num += "." + f;
        }
        return num + unit[u];
    }

    static String left(long ms) {
        // Only the two largest units are shown: 3,725 s gives 1h 02m, and 90,061 s gives 1d 1h,
        // where h counts hours past the whole days.
        final long s = ms / 1000;
        // Anything under one second, negative input included, reads as ending.
        if (s <= 0) {
            return "Ending...";
        }
        final long d = s / 86400;
        final long h = s / 3600 % 24;
        final long m = s / 60 % 60;
        final long sec = s % 60;
        if (d > 0) {
            return d + "d " + h + "h";
        }
        if (h > 0) {
            return h + "h " + two(m) + "m";
        }
        if (m > 0) {
            return m + "m " + two(sec) + "s";
        }
        return sec + "s";
    }

    static String clock(long ms) {
        final long s = Math.max(0, ms / 1000);
        // Hours do not wrap at 24: 90,061,000 ms gives 25:01:01, and negative input shows 0:00:00.
        return s / 3600 + ":" + two(s / 60 % 60) + ":" + two(s % 60);
    }

    static String ago(long seconds) {
        if (seconds < 60) {
            return "just now";
        }
        final long m = seconds / 60;
        if (m < 60) {
            return m + "m ago";
        }
        // Hours are used up to 47; days start at 2,880 minutes, so the smallest day value shown is
        // 2d ago.
        if (m < 60 * 48) {
            return m / 60 + "h ago";
        }
        return m / 1440 + "d ago";
    }

    private static String two(long v) {
        // Pads single digits to two places: 5 becomes 05, and 12 stays 12.
        return v < 10 ? "0" + v : Long.toString(v);
    }

    /**
     * Normalises a search query: game alphabet, single spaces, 12 chars.
     */
    static String cleanQuery(final String text) {
        final StringBuilder b = new StringBuilder();
        final String lower = text == null ? "" : text.toLowerCase();
        // Must match the alphabet in encodeQuery, since cleaned queries are packed by their index
        // into it.
        final String alphabet = " abcdefghijklmnopqrstuvwxyz0123456789'-";
        // Stops once AH_QUERY_MAX characters are kept. A space is added only after a kept
        // non-space character, so leading spaces and runs of spaces collapse, and other characters
        // are dropped; for example '  Rune  SWORD!!' gives 'rune sword'.
        for (int i = 0; i < lower.length() && b.length() < AuctionProtocol.AH_QUERY_MAX; i++) {
            final char c = lower.charAt(i);
            if (c == ' ') {
                if (b.length() > 0 && b.charAt(b.length() - 1) != ' ') {
                    b.append(' ');
                }
            } else if (alphabet.indexOf(c) >= 0) {
                b.append(c);
            }
        }
        return b.toString().trim();
    }

    /**
     * Expects cleanQuery output; a character missing from the alphabet gets code 0, the same as
     * the end padding.
     */
    static int[] encodeQuery(final String clean) {
        // Three characters per int, rounded up, with at least one int, so an empty query still
        // encodes as a single 0 and 12 characters give 4 ints.
        final int triples = Math.max(1, (clean.length() + 2) / 3);
        final int[] out = new int[triples];
        final String alphabet = " abcdefghijklmnopqrstuvwxyz0123456789'-";
        for (int i = 0; i < triples * 3; i++) {
            int code = 0;
            if (i < clean.length()) {
                code = alphabet.indexOf(clean.charAt(i)) + 1; // 1..39; 0 stays "end"
            }
            // Base-40 packing with the first character most significant: abc gives codes 2, 3 and
            // 4, and (2 × 40 + 3) × 40 + 4 = 3,324. The largest triple, 39 × 1,600 + 39 × 40 + 39
            // = 63,999, fits in 16 bits.
            out[i / 3] = out[i / 3] * 40 + code;
        }
        return out;
    }
}
