/*
 * Decodes one progression-window state message from a LansanorUiReader into immutable value
 * objects: a State holding header bytes and its Tiers, each Tier holding its Items and Sources.
 * State.read is the only parser. It reads fields in a fixed order, validates each item's source
 * index against its own tier's sources, then reads a footer and rejects any leftover bytes. The
 * State and Tier constructors compute their owned-item totals from the lists they are given, so
 * those lists must be complete before construction.
 */
package com.bribevex.lansanor.ui.progression;

import com.bribevex.lansanor.ui.LansanorUiReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ProgressionData
{
    /**
     * Holds the decoded header plus the tiers; have and total are computed once from the tier list
     * at construction.
     */
    static final class State
    {
        final int flags, selected, current, combat, have, total;
        final List<Tier> tiers;
        final String footer;

        State(int f, int s, int c, int cb, List<Tier> ts, String fo)
        {
            flags   = f;
            selected = s;
            current  = c;
            combat   = cb;
            tiers    = ts;
            footer   = fo;

            int h = 0, t = 0;

            // have sums each tier's owned count and total counts every item, e.g. tiers at 3 of 5
            // and 0 of 2 give have 3 and total 7.
            for (Tier tier : ts) { h += tier.have; t += tier.items.size(); }

            have  = h;
            total = t;
        }

        boolean open() { return (flags & ProgressionProtocol.WP_FLAG_OPEN) != 0; }

        /**
         * An out-of-range index yields null rather than an exception, e.g. a current of WP_NONE
         * (255) when there are fewer tiers, so callers must check for null.
         */
        Tier tier(int i) { return i >= 0 && i < tiers.size() ? tiers.get(i) : null; }

        static State read(LansanorUiReader in) throws LansanorUiReader.MalformedException
        {
            // The header is four single bytes followed by a tier count capped at WP_MAX_TIERS;
            // each tier follows in order.
            int flags = in.u8(), selected = in.u8(), current = in.u8(),
                combat = in.u8(), n = in.count8(ProgressionProtocol.WP_MAX_TIERS);
            List<Tier> tiers = new ArrayList<Tier>(n);

            for (int i = 0; i < n; i++)
            {
                // The per-tier order is number, flags, label, name, icon, recommended, rate text,
                // rate status, unlock and notes, then items, then sources.
                int number = in.u8(), tf = in.u8();
                String label = in.str(ProgressionProtocol.WP_LABEL_MAX),
                    name = in.str(ProgressionProtocol.WP_NAME_MAX);
                int icon = in.u16(), rec = in.u8();
                String rate = in.str(ProgressionProtocol.WP_RATE_MAX);
                int rs = in.u8();
                String unlock = in.str(ProgressionProtocol.WP_TEXT_MAX),
                    notes  = in.str(ProgressionProtocol.WP_TEXT_MAX);
                int ni = in.count8(ProgressionProtocol.WP_MAX_ITEMS);
                List<Item> items = new ArrayList<Item>(ni);

                for (int k = 0; k < ni; k++)
                {
                    int id = in.u16();
                    String iname = in.str(ProgressionProtocol.WP_ITEM_NAME_MAX);
                    int st = in.u8();
                    String stats = in.str(ProgressionProtocol.WP_STATS_MAX),
                        req   = in.str(ProgressionProtocol.WP_REQ_MAX);
                    int src = in.u8();

                    // Unknown item states above OWNED (2) become MISSING (0), e.g. 7 reads as 0,
                    // so have() never counts them.
                    if (st > ProgressionProtocol.WP_ITEM_OWNED) st = ProgressionProtocol.WP_ITEM_MISSING;

                    // 65535 marks "no item id"
                    items.add(new Item(
                        id == 65535 ? -1 : id, iname, st, stats, req, src));
                }

                // Sources come after the tier's items on the wire, so item source indexes can only
                // be checked once this loop is done.
                int ns = in.count8(ProgressionProtocol.WP_MAX_SOURCES);
                List<Source> sources = new ArrayList<Source>(ns);

                for (int k = 0; k < ns; k++)
                {
                    String sname = in.str(ProgressionProtocol.WP_SOURCE_NAME_MAX),
                        loc   = in.str(ProgressionProtocol.WP_LOCATION_MAX);
                    int cb = in.u16(), srec = in.u8(), wild = in.u8(), sf = in.u8();
                    sources.add(new Source(sname, loc, cb, srec, wild, sf));
                }

                for (Item it : items)
                {
                    // A source must be WP_NONE (255) or an index into this tier's sources, e.g.
                    // with two sources 0, 1 and 255 pass and 2 rejects the message.
                    if (it.source != ProgressionProtocol.WP_NONE && it.source >= ns)
                        throw new LansanorUiReader.MalformedException("item source");
                }

                // 65535 marks "no icon"
                tiers.add(new Tier(i, number, tf, label, name,
                    icon == 65535 ? -1 : icon, rec, rate, rs,
                    unlock, notes, Collections.unmodifiableList(items),
                    Collections.unmodifiableList(sources)));
            }

            String footer = in.str(ProgressionProtocol.WP_TEXT_MAX);

            // Every byte must be consumed; a message with anything after the footer fails as a
            // whole.
            if (in.remaining() != 0) throw new LansanorUiReader.MalformedException("trailing data");
            // Zero tiers is checked only after the full read, so a trailing-data error is reported
            // first.
            if (n == 0)              throw new LansanorUiReader.MalformedException("no tiers");
            // An out-of-range selection falls back to the first tier, e.g. 5 with three tiers
            // becomes 0, which is valid because n is at least 1.
            if (selected >= n)       selected = 0;
            // current keeps WP_NONE as "no current tier", and any other out-of-range value is
            // turned into WP_NONE.
            if (current != ProgressionProtocol.WP_NONE && current >= n)
                current = ProgressionProtocol.WP_NONE;

            return new State(flags, selected, current, combat, Collections.unmodifiableList(tiers),
                footer);
        }
    }

    /**
     * index is the tier's position in the message, while number is the separate value read from
     * the wire.
     */
    static final class Tier
    {
        final int index, number, flags, icon, recommended, rateStatus, have;
        final String label, name, rate, unlock, notes;
        final List<Item> items;
        final List<Source> sources;

        Tier(int i, int n, int tf, String lb, String nm, int ic, int rc, String tor, int tr,
             String ur, String nt, List<Item> its, List<Source> ss)
        {
            index       = i;
            number      = n;
            flags       = tf;
            label       = lb;
            name        = nm;
            icon        = ic;
            recommended = rc;
            rate        = tor;
            rateStatus  = tr;
            unlock      = ur;
            notes       = nt;
            items       = its;
            sources     = ss;

            int h = 0;

            // Counts items that are obtained or owned; missing items do not count.
            for (Item it : its) if (it.have()) h++;

            have  = h;
        }

        boolean milestone() { return (flags & ProgressionProtocol.WP_TIER_MILESTONE) != 0; }
        /**
         * A tier is special if it has the special flag bit (2) or a number equal to WP_SPECIAL
         * (255).
         */
        boolean special()   { return (flags & ProgressionProtocol.WP_TIER_SPECIAL)   != 0 || number == ProgressionProtocol.WP_SPECIAL; }
        boolean upgrade()   { return (flags & ProgressionProtocol.WP_TIER_UPGRADE)   != 0; }
        /**
         * A tier with no items is never complete, even though its have of 0 equals its size of 0.
         */
        boolean complete()  { return !items.isEmpty() && have == items.size(); }
    }

    /**
     * id is -1 when absent, and source is an index into the owning tier's sources or WP_NONE.
     */
    static final class Item
    {
        final int id, state, source;
        final String name, stats, requirement;

        Item(int i, String n, int s, String st, String r, int src)
        {
            id          = i;
            name        = n;
            state       = s;
            stats       = st;
            requirement = r;
            source      = src;
        }

        /**
         * Both OBTAINED (1) and OWNED (2) count as having the item.
         */
        boolean have(){ return state == ProgressionProtocol.WP_ITEM_OWNED
            || state == ProgressionProtocol.WP_ITEM_OBTAINED; }
    }

    /**
     * flags is a bit set, so a source can be, for example, both teleport (1) and confirm (2) at
     * once, with the value 3.
     */
    static final class Source
    {
        final int combat, recommended, wildLevel, flags;
        final String name, location;

        Source(String n, String l, int cb, int r, int w, int f)
        {
            name        = n;
            location    = l;
            combat      = cb;
            recommended = r;
            wildLevel   = w;
            flags       = f;
        }

        boolean teleport(){ return (flags & ProgressionProtocol.WP_SRC_TELEPORT)    != 0; }

        boolean confirm(){ return (flags & ProgressionProtocol.WP_SRC_CONFIRM) != 0; }

        boolean unavailable(){ return (flags & ProgressionProtocol.WP_SRC_UNAVAILABLE) != 0; }

        boolean multi(){ return (flags & ProgressionProtocol.WP_SRC_MULTI) != 0; }
    }

    private ProgressionData(){}
}
