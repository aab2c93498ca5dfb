/*
 * Holds the armour UI state and parses it from LansanorUiReader payloads. State.read reads, in a
 * fixed wire order, the tier table, the costs, the balances and exactly three sets; it throws
 * MalformedException when a range check fails. Tracker.read parses up to three compact rows. Flag
 * bits are exposed through small accessor methods, and Set turns its raw xp bounds into fractions
 * from 0 to 1 with clamp.
 */
package com.bribevex.lansanor.ui.armour;

import com.bribevex.lansanor.ui.LansanorUiReader;

/** Plain holders/readers for the armour UI. */
final class ArmourData {
    private ArmourData() {
    }

    /**
     * Two big-endian 16-bit halves, high half first; for example 0x0001 then 0x0002 gives 65538.
     * The long keeps the value non-negative.
     */
    static long u32(LansanorUiReader in) throws LansanorUiReader.MalformedException {
        return ((long) in.u16() << 16) | in.u16();
    }

    /** `item = 32100 + style*30 + (tier - 1)*3 + piece`. */
    static int item(int style, int tier, int piece) {
        // Example: style 1, tier 2, piece 0 gives 32100 + 30 + 3 + 0 = 32133; each tier takes
        // three consecutive ids, and each style takes thirty.
        return 32100 + style * 10 * 3
                + (tier - 1) * 3 + piece;
    }

    static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Mutable snapshot built only by read; the arrays have ten tier slots and three set slots,
     * filled in wire order.
     */
    static final class State {
        int flags;
        int focus;
        int autoMax;
        int maxLevel;
        final int[] minLevel = new int[10];
        final int[] maxLvl = new int[10];
        final String[] prefix = new String[10];
        final int[] costTokens = new int[10];
        final long[] costCoins = new long[10];
        long tokens;
        long coins;
        final Set[] sets = new Set[3];
        String hint;

        /**
         * Bit 0 is open, bit 1 atTable and bit 2 trackerShown.
         */
        boolean open() {
            return (flags & 1) != 0;
        }

        boolean atTable() {
            return (flags & 2) != 0;
        }

        boolean trackerShown() {
            return (flags & 4) != 0;
        }

        /** Tiers above the automatic ceiling need the table. */
        boolean tableTier(int tier) {
            // Example: with autoMax 5, tiers 6 to 10 return true and tiers 1 to 5 return false.
            return tier > autoMax;
        }

        static State read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            State s = new State();
            s.flags = in.u8();
            s.focus = in.u8();
            s.autoMax = in.u8();
            s.maxLevel = in.u8();
            // autoMax must be 1 to 10 and maxLevel at least 1; the check runs before the tier
            // table is read.
            if (s.autoMax < 1 || s.autoMax > 10
                    || s.maxLevel < 1) {
                throw new LansanorUiReader.MalformedException("tier table");
            }
            // Level bounds and prefix are read per tier and interleaved; the costs follow in a
            // separate loop, so the order of the two loops must match the sender.
            for (int tier = 0; tier < 10; tier++) {
                s.minLevel[tier] = in.u8();
                s.maxLvl[tier] = in.u8();
                s.prefix[tier] = in.str(12);
            }
            for (int tier = 0; tier < 10; tier++) {
                s.costTokens[tier] = in.u16();
                s.costCoins[tier] = u32(in);
            }
            // Balances follow directly after the ten cost records.
            s.tokens = u32(in);
            s.coins = u32(in);
            for (int style = 0; style < 3; style++) {
                Set set = new Set();
                set.styleName = in.str(24);
                set.setName = in.str(24);
                set.tier = in.u8();
                set.level = in.u8();
                set.flags = in.u8();
                set.worn = in.u8();
                // Tier must be 1 to 10 and worn at most 3, checked before the xp fields are read,
                // so a bad set stops parsing there.
                if (set.tier < 1 || set.tier > 10
                        || set.worn > 3) {
                    throw new LansanorUiReader.MalformedException("set " + style);
                }
                // Five 32-bit values in a fixed order: current xp, then the level bounds, then the
                // tier bounds.
                set.xp = u32(in);
                set.levelStart = u32(in);
                set.levelNext = u32(in);
                set.tierStart = u32(in);
                set.tierEnd = u32(in);
                for (int slot = 0; slot < 10; slot++) {
                    set.stats[slot] = in.str(40);
                }
                s.sets[style] = set;
            }
            s.hint = in.str(160);
            // 255 means no focus; any other out-of-range style falls back to it.
            if (s.focus != 255 && s.focus >= 3) {
                s.focus = 255;
            }
            return s;
        }
    }

    /**
     * One armour style's progress as sent in State.read; its flag bits are decoded by the methods
     * below.
     */
    static final class Set {
        int flags;
        int tier;
        int level;
        int worn;
        long xp;
        long levelStart;
        long levelNext;
        long tierStart;
        long tierEnd;
        String styleName;
        String setName;
        final String[] stats = new String[10];

        boolean claimed() {
            return (flags & 1) != 0;
        }

        boolean missing() {
            return (flags & 2) != 0;
        }

        boolean capped() {
            return (flags & 4) != 0;
        }

        boolean max() {
            return (flags & 8) != 0;
        }

        boolean affords() {
            return (flags & 0x10) != 0;
        }

        boolean ready() {
            return (flags & 0x20) != 0;
        }

        /** Fraction of the current level done. */
        float levelProgress() {
            // Returns 1 when capped, at max or when the range is empty. Otherwise, for example, xp
            // 150 between 100 and 200 gives 0.5; clamp keeps xp outside the bounds within 0 to 1.
            if (capped() || max() || levelNext <= levelStart) {
                return 1f;
            }
            return clamp((float) (xp - levelStart) / (levelNext - levelStart));
        }

        float tierProgress() {
            // The same calculation over the tier bounds, with no capped or max shortcut.
            if (tierEnd <= tierStart) {
                return 1f;
            }
            return clamp((float) (xp - tierStart) / (tierEnd - tierStart));
        }
    }

    /**
     * Compact tracker line; its progress values are integers capped at 1000, unlike the fractions
     * computed in Set.
     */
    static final class Row {
        int style;
        int tier;
        int level;
        int flags;
        int levelProgress;
        int tierProgress;

        boolean capped() {
            return (flags & 4) != 0;
        }

        boolean max() {
            return (flags & 8) != 0;
        }
    }

    static final class Tracker {
        int flags;
        Row[] rows;

        boolean shown() {
            return (flags & 1) != 0;
        }

        boolean collapsed() {
            return (flags & 2) != 0;
        }

        static Tracker read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            Tracker t = new Tracker();
            t.flags = in.u8();
            // At most three rows, one per style slot.
            int count = in.count8(3);
            t.rows = new Row[count];
            for (int i = 0; i < count; i++) {
                Row row = new Row();
                row.style = in.u8();
                row.tier = in.u8();
                row.level = in.u8();
                row.flags = in.u8();
                // Values above 1000 are lowered to 1000 instead of being rejected.
                row.levelProgress = Math.min(1000, in.u16());
                row.tierProgress = Math.min(1000, in.u16());
                // Validated only after all of the row's fields are read; style must be below 3 and
                // tier 1 to 10.
                if (row.style >= 3 || row.tier < 1
                        || row.tier > 10) {
                    throw new LansanorUiReader.MalformedException("row " + i);
                }
                t.rows[i] = row;
            }
            return t;
        }
    }
}
