/*
 * Turns market messages read from a LansanorUiReader into plain mutable holder objects, and
 * formats numbers and search text for the market screens. readState, readPage and readItem each
 * read their fields in one fixed order, so every read must stay in step with the sender or all
 * later fields shift. Repeated records are read after a count taken through count8 with a
 * MarketProtocol limit. Unsigned 32-bit numbers come from u32, which joins two 16-bit halves.
 * Search text goes through cleanQuery before encodeQuery packs it into base-40 ints.
 */
package com.bribevex.lansanor.ui.market;

import com.bribevex.lansanor.ui.LansanorUiReader;

import java.util.ArrayList;
import java.util.List;

import static com.bribevex.lansanor.ui.market.MarketProtocol.*;

/**
 * Decoders for the market wire surfaces ({@link MarketProtocol}): the pushed
 * state, search pages, and item card, plus formatting and query helpers.
 */
final class MarketData {
    /**
     * The private constructor leaves only the static decoders and helpers.
     */
    private MarketData() {}

    /** Uint32 travels as two u16s (high, low). */
    static long u32(LansanorUiReader in) throws LansanorUiReader.MalformedException {
        // The high half is read first; with hi 1 and lo 2 the result is (1 << 16) | 2 = 65538,
        // held in a long so the top bit never turns it negative.
        long hi = in.u16();
        return (hi << 16) | in.u16();
    }

    // ----------------------------------------------------------------- state

    static final class State {
        /**
         * All fields are filled by readState in wire order; a State built any other way keeps
         * zeros and empty lists.
         */
        int flags, tab, taxBp, slotsUsed, slotLimit, slotMax;
        long coins;
        long forSaleUnits;
        int forSaleItems;
        String notice = "";
        final List<Category> categories = new ArrayList<>();
        final List<Offer> offers = new ArrayList<>();
        final List<Boxed> box = new ArrayList<>();
        final List<InvSlot> inventory = new ArrayList<>();

        /**
         * OPEN and CLOSED are separate bits, so both, one or neither can be set at once.
         */
        boolean open() { return (flags & MK_FLAG_OPEN) != 0; }
        boolean closed() { return (flags & MK_FLAG_CLOSED) != 0; }

        /** The category with the given id, or null if none was sent. */
        Category category(int id) {
            // A linear scan returns the first category whose id matches, so with duplicate ids the
            // later ones are never found.
            for (Category c : categories) {
                if (c.id == id) return c;
            }
            return null;
        }
    }

    static final class Category {
        int id, icon, count;
        String name;
    }
    static final class Offer {
        long id, quantity, filled, price;
        int item, flags, minutes;
        String name;
        boolean buy() { return (flags & MK_OFFER_BUY) != 0; }
        boolean complete() { return (flags & MK_OFFER_COMPLETE) != 0; }
    }
    static final class Boxed {
        int item;
        long amount;
    }
    /** One inventory slot as sent by the server; an empty slot has item 65535. */
    static final class InvSlot {
        /**
         * The 65535 defaults make a freshly built slot report empty, and not marketable, until its
         * fields are read.
         */
        int item = 65535, base = 65535, flags;
        long amount, guide, cheapest, owned;
        String name = "";
        boolean empty() { return item == 65535; }
        /**
         * A slot is marketable only when its marketable bit is set and it also has a base id other
         * than 65535.
         */
        boolean marketable() { return (flags & MK_INV_MARKETABLE) != 0 && base != 65535; }
    }

    static State readState(LansanorUiReader in) throws LansanorUiReader.MalformedException {
        State s = new State();
        s.flags = in.u8();
        s.tab = in.u8();
        s.taxBp = in.u16(); // tax in basis points
        s.slotsUsed = in.u8(); s.slotLimit = in.u8(); s.slotMax = in.u8();
        s.coins = u32(in);
        s.forSaleItems = in.u16();
        s.forSaleUnits = u32(in);
        // Categories, offers, collection-box entries and inventory slots follow one after another,
        // each preceded by its own bounded count.
        int cc = in.count8(MK_CATEGORIES);
        for (int i = 0; i < cc; i++) {
            Category c = new Category();
            c.id = in.u8(); c.name = in.str(MK_CAT_NAME_MAX); c.icon = in.u16(); c.count = in.u16();
            // The id is checked only after the whole record is read, so an out-of-range id stops
            // decoding instead of being stored; only ids 0 to 7 pass.
            if (c.id >= MK_CATEGORIES) throw new LansanorUiReader.MalformedException("category " + c.id);
            s.categories.add(c);
        }
        int oc = in.count8(MK_MAX_OFFERS);
        for (int i = 0; i < oc; i++) {
            Offer o = new Offer();
            o.id = u32(in); o.flags = in.u8(); o.item = in.u16(); o.name = in.str(MK_NAME_MAX);
            o.quantity = u32(in); o.filled = u32(in); o.price = u32(in); o.minutes = in.u16();
            s.offers.add(o);
        }
        int bc = in.count8(MK_MAX_COLLECT);
        for (int i = 0; i < bc; i++) {
            Boxed b = new Boxed(); b.item = in.u16(); b.amount = u32(in); s.box.add(b);
        }
        int ic = in.count8(MK_INV_SLOTS);
        for (int i = 0; i < ic; i++) {
            InvSlot v = new InvSlot();
            v.item = in.u16(); v.amount = u32(in); v.flags = in.u8(); v.base = in.u16(); v.name = in.str(MK_NAME_MAX);
            v.guide = u32(in); v.cheapest = u32(in); v.owned = u32(in);
            s.inventory.add(v);
        }
        // The notice is the last field of the state message, so any earlier misread leaves it
        // garbled.
        s.notice = in.str(MK_TEXT_MAX);
        return s;
    }

    // ----------------------------------------------------------------- pages

    static final class Page {
        String query;
        int category, sort, page, total;
        final List<Row> rows = new ArrayList<>();
    }
    static final class Row {
        int item, category, flags, listings;
        long price, units;
        String name, seller;
        boolean seed() { return (flags & MK_ROW_SEED) != 0; }
        boolean mine() { return (flags & MK_ROW_MINE) != 0; }
        boolean none() { return (flags & MK_ROW_NONE) != 0; }
    }

    static Page readPage(LansanorUiReader in) throws LansanorUiReader.MalformedException {
        Page p = new Page();
        p.query = in.str(MK_QUERY_MAX);
        p.category = in.u8();
        p.sort = in.u8();
        p.page = in.u16();
        p.total = in.u16();
        // A page holds at most MK_PAGE_SIZE rows; total and page are kept as sent and not checked
        // against the row count.
        int n = in.count8(MK_PAGE_SIZE);
        for (int i = 0; i < n; i++) {
            Row r = new Row();
            r.item = in.u16(); r.name = in.str(MK_NAME_MAX); r.category = in.u8(); r.flags = in.u8();
            r.price = u32(in); r.units = u32(in); r.listings = in.u16(); r.seller = in.str(MK_SELLER_MAX);
            p.rows.add(r);
        }
        return p;
    }

    // ------------------------------------------------------------------ card

    static final class Item {
        int item, category, flags;
        long guide, last, avgDay, volDay, avgWeek, volWeek, low, high, bestBid, bidQty, owned, coins;
        long capLeft; // -1 = no cap
        String name, examine;
        int lastMinutes;
        final List<Listing> listings = new ArrayList<>();
        final List<Trade> trades = new ArrayList<>();
        boolean stackable() { return (flags & MK_ITEM_STACKABLE) != 0; }
    }
    static final class Listing {
        long id, price, left;
        int flags;
        String seller;
        boolean seed() { return (flags & MK_LIST_SEED) != 0; }
        boolean mine() { return (flags & MK_LIST_MINE) != 0; }
    }
    static final class Trade {
        long amount, price;
        int minutes;
    }

    /**
     * Card fields are read in one long fixed run, then listings and then trades, each with its own
     * count.
     */
    static Item readItem(LansanorUiReader in) throws LansanorUiReader.MalformedException {
        Item it = new Item();
        it.item = in.u16(); it.name = in.str(MK_NAME_MAX); it.examine = in.str(MK_EXAMINE_MAX);
        it.category = in.u8(); it.flags = in.u8();
        it.guide = u32(in); it.last = u32(in); it.lastMinutes = in.u16();
        it.avgDay = u32(in); it.volDay = u32(in); it.avgWeek = u32(in); it.volWeek = u32(in);
        it.low = u32(in); it.high = u32(in); it.bestBid = u32(in); it.bidQty = u32(in);
        it.owned = u32(in); it.coins = u32(in);
        { int hi = in.u16(), lo = in.u16(); it.capLeft = hi == MK_UNLIMITED_HI ? -1 : ((long) hi << 16) | lo; }
        int lc = in.count8(MK_MAX_LISTINGS);
        for (int i = 0; i < lc; i++) {
            Listing l = new Listing();
            l.id = u32(in); l.price = u32(in); l.left = u32(in); l.flags = in.u8(); l.seller = in.str(MK_SELLER_MAX);
            it.listings.add(l);
        }
        int tc = in.count8(MK_MAX_TRADES);
        for (int i = 0; i < tc; i++) {
            Trade t = new Trade();
            t.amount = u32(in); t.price = u32(in); t.minutes = in.u16();
            it.trades.add(t);
        }
        return it;
    }

    // --------------------------------------------------------------- helpers

    /** GP formatted {@code 1,234,567}. Negative values keep their sign. */
    static String fmt(long n) {
        // Commas go before each digit whose count of remaining digits is a multiple of three: for
        // 1234567 (7 digits) that is before positions 1 and 4, giving 1,234,567.
        String s = Long.toString(Math.abs(n));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) b.append(',');
            b.append(s.charAt(i));
        }
        return (n < 0 ? "-" : "") + b;
    }

    /** Compact magnitude: {@code 1,234} below 10,000, {@code 12.5K} / {@code 1.2M} / {@code 3.4B}
     *  otherwise, dropping trailing zero decimals. */
    static String shortFmt(long n) {
        // Values below 10,000 use full comma formatting; the loop stops at B, so 1.5 trillion
        // shows as 1500B.
        if (n < 10_000) return fmt(n);
        long div = 1000;
        String[] sfx = { "K", "M", "B" };
        int i = 0;
        while (i < sfx.length - 1 && n >= div * 1000) { div *= 1000; i++; }
        // two decimals under 10 units of the chosen suffix, one under 100, none above.
        long whole = n / div, decimals = (n % div) * (whole >= 100 ? 1 : whole >= 10 ? 10 : 100) / div;
        String main = Long.toString(whole);
        // The padding keeps leading zeros, so 1,050,000 gives decimals 5, padded to 05, and shows
        // as 1.05M. Trailing zeros are then dropped, so 1,500,000 shows as 1.5M.
        if (whole < 100 && decimals > 0) {
            String t = Long.toString(decimals);
            while (t.length() < (whole < 10 ? 2 : 1)) t = "0" + t;
            while (t.endsWith("0")) t = t.substring(0, t.length() - 1);
            main += "." + t;
        }
        return main + sfx[i];
    }

    /** Relative time from server-computed minutes-ago. */
    static String ago(int minutes) {
        // The MK_MINUTES_MAX sentinel is checked first, and zero or negative minutes read as just
        // now.
        if (minutes >= MK_MINUTES_MAX) return "long ago";
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes + "m ago";
        // Hours are used up to 47; from 2880 minutes days take over, so 2880 shows as 2d ago.
        if (minutes < 60 * 48) return (minutes / 60) + "h ago";
        return (minutes / 1440) + "d ago";
    }

    /** Sanitise free text to the wire alphabet (a-z, 0-9, space, {@code ' -}). */
    static String cleanQuery(String s) {
        // Letters are lowercased and runs of spaces collapse to one. Leading spaces are skipped,
        // other characters are dropped, and the output stops at MK_QUERY_MAX characters.
        StringBuilder b = new StringBuilder();
        String lower = s == null ? "" : s.toLowerCase();
        for (int i = 0; i < lower.length() && b.length() < MK_QUERY_MAX; i++) {
            char c = lower.charAt(i);
            if (c == ' ') { if (b.length() > 0 && b.charAt(b.length() - 1) != ' ') b.append(' '); }
            else if (" abcdefghijklmnopqrstuvwxyz0123456789'-".indexOf(c) >= 0) b.append(c);
        }
        // The trim removes a trailing space, so a capped result can be shorter than MK_QUERY_MAX;
        // for example, "Rune  Sword!" becomes "rune sword".
        return b.toString().trim();
    }

    /** Pack a cleaned query into base-40 values, three characters each. */
    static int[] encodeQuery(String clean) {
        // Codes are the alphabet index plus one (space 1, a 2, through - 39), with 0 as padding,
        // so each int holds three characters and is at most 63999. An empty string yields a single
        // 0.
        int args = Math.max(1, (clean.length() + 2) / 3);
        int[] o = new int[args];
        for (int i = 0; i < args * 3; i++) {
            // Any character outside the alphabet also encodes as 0, the same as padding, so the
            // input is expected to come from cleanQuery.
            int code = i < clean.length() ? " abcdefghijklmnopqrstuvwxyz0123456789'-".indexOf(clean.charAt(i)) + 1 : 0;
            // For "ab" the steps go 2, then 2*40+3 = 83, then 83*40+0 = 3320.
            o[i / 3] = o[i / 3] * 40 + code;
        }
        return o;
    }

    /** Split a non-negative value into {@code [millions, remainder]}. */
    static int[] split(long v) {
        // Negative input clamps to zero; 2,500,000 splits into [2, 500000] using MK_SPLIT.
        long c = Math.max(0, v);
        return new int[]{ (int) (c / MK_SPLIT), (int) (c % MK_SPLIT) };
    }
}
