package com.bribevex.lansanor.ui.donatorhub;

import com.bribevex.lansanor.ui.LansanorUiReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The decoded shape of one DONATOR HUB state frame: the rank tiers, the prestige zones, the spend counters
 * and the viewer's rank, everything the tabs render from.
 */
final class DonatorHubData {

    private DonatorHubData() {
        // pure data
    }

    /**
     * One decoded frame. {@code flags} bit 0 hub open, bit 1 staff, bit 2 this rank is a staff grant.
     */
    static final class State {
        /**
         * Bits 0x01, 0x02 and 0x04 are tested below as open, staff and granted. They match
         * DH_FLAG_OPEN, DH_FLAG_STAFF and DH_FLAG_RANK_GRANTED.
         */
        final int flags;
        /** The viewer's own rank, 0 none, else the tier. */
        final int rank;
        /** The viewer's highest access, 0..3. */
        final int access;
        /** The last tab the viewer used, clamped to 0 if out of range. */
        final int tab;
        /** Lifetime spend. */
        final int totalSpent;
        /** Prestige credits. */
        final int credits;
        final String player;
        final List<Rank> ranks;
        final List<Zone> zones;

        State(int flags, int rank, int access, int tab, int totalSpent, int credits,
                String player, List<Rank> ranks, List<Zone> zones) {
            this.flags = flags;
            this.rank = rank;
            this.access = access;
            this.tab = tab;
            this.totalSpent = totalSpent;
            this.credits = credits;
            this.player = player;
            this.ranks = ranks;
            this.zones = zones;
        }

        boolean open() {
            return (flags & DonatorHubProtocol.DH_FLAG_OPEN) != 0;
        }

        boolean staff() {
            return (flags & DonatorHubProtocol.DH_FLAG_STAFF) != 0;
        }

        boolean granted() {
            return (flags & DonatorHubProtocol.DH_FLAG_RANK_GRANTED) != 0;
        }

        /** The rank at {@code tier}, null if absent. */
        Rank rank(int tier) {
            // The first match in list order wins. read does not reject two ranks with the same
            // tier.
            for (Rank r : ranks) {
                if (r.tier == tier) {
                    return r;
                }
            }
            return null;
        }

        /** The lowest tier above the viewer's rank whose spend is not yet reached, or null if none. */
        Rank next() {
            Rank best = null;
            for (Rank r : ranks) {
                if (r.tier > rank && totalSpent < r.spend) {
                    if (best == null || r.tier < best.tier) {
                        best = r;
                    }
                }
            }
            return best;
        }

        /** The highest rank spend the viewer's total reaches, 0 if none. */
        int spentFloor() {
            int floor = 0;
            for (Rank r : ranks) {
                if (totalSpent >= r.spend && r.spend > floor) {
                    floor = r.spend;
                }
            }
            return floor;
        }

        static State read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            int flags = in.u8();
            int rank = in.u8();
            int access = in.u8();
            int tab = in.u8();
            int spent = in.u16();
            int credits = in.u16();
            String player = in.str(DonatorHubProtocol.DH_PLAYER_MAX);
            // Rank and access share the tier bound (0..DH_MAX_TIER). A value above it rejects the
            // whole frame. It is not clamped the way tab is.
            if (rank > DonatorHubProtocol.DH_MAX_TIER || access > DonatorHubProtocol.DH_MAX_TIER) {
                throw new LansanorUiReader.MalformedException("rank");
            }
            // An unknown tab falls back to the first tab, and the frame is still accepted.
            if (tab >= DonatorHubProtocol.DH_TAB_COUNT) {
                tab = 0;
            }
            int nr = in.count8(DonatorHubProtocol.DH_MAX_RANKS);
            List<Rank> ranks = new ArrayList<Rank>(nr);
            for (int i = 0; i < nr; i++) {
                int tier = in.u8();
                String name = in.str(DonatorHubProtocol.DH_NAME_MAX);
                String tag = in.str(DonatorHubProtocol.DH_TAG_MAX);
                int need = in.u16();
                int yell = in.u8();
                int np = in.count8(DonatorHubProtocol.DH_MAX_PERKS);
                List<Perk> perks = new ArrayList<Perk>(np);
                for (int k = 0; k < np; k++) {
                    int kind = in.u8();
                    int pf = in.u8();
                    // Only bit 0 of the perk flag byte is kept. Any other bits are read and
                    // dropped.
                    perks.add(new Perk(kind, (pf & DonatorHubProtocol.DH_PERK_NEW) != 0,
                            in.str(DonatorHubProtocol.DH_PERK_MAX)));
                }
                // The tier is checked only after the whole rank record, perks included, has been
                // consumed. A tier outside 1..DH_MAX_TIER fails the frame.
                if (tier < 1 || tier > DonatorHubProtocol.DH_MAX_TIER) {
                    throw new LansanorUiReader.MalformedException("tier");
                }
                ranks.add(new Rank(tier, name, tag, need, yell,
                        Collections.unmodifiableList(perks)));
            }
            int nz = in.count8(DonatorHubProtocol.DH_MAX_ZONES);
            List<Zone> zones = new ArrayList<Zone>(nz);
            for (int i = 0; i < nz; i++) {
                int id = in.u8();
                int tier = in.u8();
                String name = in.str(DonatorHubProtocol.DH_ZONE_NAME_MAX);
                String grounds = in.str(DonatorHubProtocol.DH_GROUNDS_MAX);
                String blurb = in.str(DonatorHubProtocol.DH_BLURB_MAX);
                int nf = in.count8(DonatorHubProtocol.DH_MAX_FACILITIES);
                List<Facility> fac = new ArrayList<Facility>(nf);
                for (int k = 0; k < nf; k++) {
                    int kind = in.u8();
                    fac.add(new Facility(kind, in.str(DonatorHubProtocol.DH_FACILITY_MAX)));
                }
                zones.add(new Zone(id, tier, name, grounds, blurb,
                        Collections.unmodifiableList(fac)));
            }
            // The layout must be consumed exactly. Any byte left after the last zone rejects the
            // frame, so a field added on one end must be added on both.
            if (in.remaining() != 0) {
                throw new LansanorUiReader.MalformedException("trailing data");
            }
            // The outer lists, like each perk and facility list, are wrapped unmodifiable, so a
            // render pass cannot alter a decoded frame.
            return new State(flags, rank, access, tab, spent, credits, player,
                    Collections.unmodifiableList(ranks), Collections.unmodifiableList(zones));
        }
    }

    /** One rank tier card. */
    static final class Rank {
        final int tier;
        final String name;
        /** The chat/overhead tag. */
        final String tag;
        /** The lifetime spend that attains this rank. */
        final int spend;
        /** The yell cooldown in seconds. */
        final int yellSeconds;
        final List<Perk> perks;

        Rank(int tier, String name, String tag, int spend, int yellSeconds, List<Perk> perks) {
            this.tier = tier;
            this.name = name;
            this.tag = tag;
            this.spend = spend;
            this.yellSeconds = yellSeconds;
            this.perks = perks;
        }
    }

    /** One perk bullet: kind plus its text. */
    static final class Perk {
        final int kind;
        /** The upgrade variant of a perk (flag bit 0). */
        final boolean better;
        final String text;

        Perk(int kind, boolean better, String text) {
            this.kind = kind;
            this.better = better;
            this.text = text;
        }
    }

    /** One prestige-zone card. */
    static final class Zone {
        final int id;
        final int tier;
        final String name;
        final String grounds;
        final String blurb;
        final List<Facility> facilities;

        Zone(int id, int tier, String name, String grounds, String blurb, List<Facility> facilities) {
            this.id = id;
            this.tier = tier;
            this.name = name;
            this.grounds = grounds;
            this.blurb = blurb;
            this.facilities = facilities;
        }
    }

    static final class Facility {
        final int kind;
        final String label;

        Facility(int kind, String label) {
            this.kind = kind;
            this.label = label;
        }
    }
}
