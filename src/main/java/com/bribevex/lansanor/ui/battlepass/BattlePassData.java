/*
 * Decodes battle pass packets from a LansanorUiReader into plain records: a reward table, the pass
 * state, challenge lists, tracked ids, claim results, upgrade text, tracker lines and wardrobe
 * slots. Each read pulls fields in a fixed wire order, so reordering one read shifts every later
 * field. Lists are sized by count8 with a cap from BattlePassProtocol. Bad kinds, periods or slots
 * raise MalformedException.
 */
package com.bribevex.lansanor.ui.battlepass;

import static com.bribevex.lansanor.ui.battlepass.BattlePassProtocol.*;

import com.bribevex.lansanor.ui.LansanorUiReader;

/** Records decoded from battle pass packets. */
final class BattlePassData {
    private BattlePassData() {}

    /**
     * Joins two 16-bit reads, high half first, into an unsigned 32-bit value held in a long. The
     * cast before the shift keeps a high half of 0x8000 or more from going negative. Reads of 1
     * then 2 give 65536 + 2 = 65538.
     */
    static long u32(LansanorUiReader in) throws LansanorUiReader.MalformedException { return ((long) in.u16() << 16) | in.u16(); }

    static final class Reward {
        int kind, itemId, category, rarity, flags;
        long amount;
        String name, type;
        // 65535 marks an empty item id
        boolean item() { return kind == BP_KIND_ITEM && itemId != 65535 && itemId > 0; }
        /**
         * True only for a real item reward whose flags also carry BP_REWARD_MODEL. An unlock
         * reward never qualifies, whatever its flags.
         */
        boolean model() { return item() && (flags & BP_REWARD_MODEL) != 0; }
        static Reward read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            Reward r = new Reward(); r.kind = in.u8(); r.itemId = in.u16(); r.amount = u32(in); r.category = in.u8();
            // Rarity is clamped rather than rejected, so a byte of 7 becomes 4 (legendary).
            r.rarity = Math.min(BP_RARITY_LEGENDARY, in.u8()); r.flags = in.u8(); r.name = in.str(BP_NAME_MAX); r.type = in.str(BP_NAME_MAX);
            // The kind is checked only after the whole record is consumed. A bad kind fails the
            // packet with the reader already past this entry.
            if (r.kind != BP_KIND_ITEM && r.kind != BP_KIND_UNLOCK) throw new LansanorUiReader.MalformedException("reward kind " + r.kind);
            return r;
        }
    }

    static final class Level {
        int level, flags; boolean milestone() { return (flags & BP_LEVEL_MILESTONE) != 0; } boolean last() { return (flags & BP_LEVEL_FINAL) != 0; }
        Reward[] free, premium; Reward[] track(int track) { return track == BP_TRACK_PREMIUM ? premium : free; }
    }

    static final class Table {
        int revision, maxLevel, xpPerLevel; String id, name; Level[] levels;
        static Table read(LansanorUiReader in) throws LansanorUiReader.MalformedException {
            // The header is revision, id, name, max level and XP per level, then up to
            // BP_MAX_LEVELS level records. maxLevel is stored as sent, without being compared to
            // the level count.
            Table t = new Table(); t.revision = in.u16(); t.id = in.str(BP_ID_MAX); t.name = in.str(BP_NAME_MAX); t.maxLevel = in.u8(); t.xpPerLevel = in.u16(); int n = in.count8(BP_MAX_LEVELS); t.levels = new Level[n];
            // Each level holds its number and flags, then its free reward list, then its premium
            // list. Swapping the two calls would swap the tracks.
            for (int i = 0; i < n; i++) { Level lv = new Level(); lv.level = in.u8(); lv.flags = in.u8(); lv.free = rewards(in); lv.premium = rewards(in); t.levels[i] = lv; }
            return t;
        }
        private static Reward[] rewards(LansanorUiReader in) throws LansanorUiReader.MalformedException { Reward[] r = new Reward[in.count8(BP_MAX_REWARDS)]; for (int i = 0; i < r.length; i++) r[i] = Reward.read(in); return r; }
    }

    static final class State {
        int revision, flags, season, level, maxLevel, xpInto, xpNext, tab, passiveToday, passiveCap, unclaimedFree, unclaimedPremium;
        long countdown, xp, receivedAt; int[] bits; String[] badges;
        boolean open() { return (flags & BP_STATE_OPEN) != 0; }
        boolean premium() { return (flags & BP_STATE_PREMIUM) != 0; }
        boolean enabled() { return (flags & BP_STATE_ENABLED) != 0; }
        boolean claims() { return (flags & BP_STATE_CLAIMS) != 0; }
        /**
         * Level numbers are 1-based, so bits(1) reads bits[0]. Zero, negative or past-the-end
         * levels return 0 instead of throwing, which makes reached, claimed and claimable report
         * false. With 10 entries, bits(11) is 0.
         */
        int bits(int n) { return n >= 1 && n <= bits.length ? bits[n - 1] : 0; }
        boolean reached(int n) { return (bits(n) & BP_LV_REACHED) != 0; }
        boolean claimed(int track, int n) { return (bits(n) & (track == BP_TRACK_PREMIUM ? BP_LV_PREMIUM_CLAIMED : BP_LV_FREE_CLAIMED)) != 0; }
        boolean claimable(int track, int n) { return (bits(n) & (track == BP_TRACK_PREMIUM ? BP_LV_PREMIUM_CLAIMABLE : BP_LV_FREE_CLAIMABLE)) != 0; }
        int unclaimed() { return unclaimedFree + unclaimedPremium; }
        /**
         * countdown is in seconds as of receivedAt, and elapsed milliseconds are floored to whole
         * seconds. With countdown 120, receivedAt 10000 and now 15500, elapsed is 5 and the result
         * is 115. A now before receivedAt counts as no time passed, and the result never drops
         * below 0.
         */
        long secondsLeft(long now) { return Math.max(0L, countdown - Math.max(0L, now - receivedAt) / 1000L); }
        /**
         * now must come from the same millisecond clock later passed to secondsLeft, because it
         * becomes receivedAt.
         */
        static State read(LansanorUiReader in, long now) throws LansanorUiReader.MalformedException {
            State s = new State(); s.revision = in.u16(); s.flags = in.u8(); s.season = in.u8(); s.countdown = u32(in); s.level = in.u8(); s.maxLevel = in.u8();
            // tab is clamped to BP_TAB_COUNT - 1, so a byte of 9 selects tab 3.
            s.xpInto = in.u16(); s.xpNext = in.u16(); s.xp = u32(in); s.unclaimedFree = in.u8(); s.unclaimedPremium = in.u8(); s.tab = Math.min(BP_TAB_COUNT - 1, in.u8());
            s.passiveToday = in.u16(); s.passiveCap = in.u16(); s.bits = new int[in.count8(BP_MAX_LEVELS)]; for (int i = 0; i < s.bits.length; i++) s.bits[i] = in.u8();
            s.badges = new String[in.count8(BP_MAX_BADGES)]; for (int i = 0; i < s.badges.length; i++) s.badges[i] = in.str(BP_NAME_MAX); s.receivedAt = now; return s;
        }
    }

    static final class Upgrade { int flags; String title, body, url; boolean links() { return (flags & BP_UPGRADE_LINKS) != 0; } boolean notOnSale() { return (flags & BP_UPGRADE_NOT_ON_SALE) != 0; } static Upgrade read(LansanorUiReader in) throws LansanorUiReader.MalformedException { Upgrade u = new Upgrade(); u.flags = in.u8(); u.title = in.str(BP_NAME_MAX); u.body = in.str(BP_BODY_MAX); u.url = in.str(BP_URL_MAX); return u; } }
    /**
     * tracks and levels are parallel arrays of equal length, filled pair by pair (track then
     * level), followed by one toast string.
     */
    static final class Claimed { int[] tracks, levels; String text; static Claimed read(LansanorUiReader in) throws LansanorUiReader.MalformedException { Claimed c = new Claimed(); int n = in.count8(BP_MAX_CLAIMED); c.tracks = new int[n]; c.levels = new int[n]; for (int i = 0; i < n; i++) { c.tracks[i] = in.u8(); c.levels[i] = in.u8(); } c.text = in.str(BP_TOAST_MAX); return c; } }

    static final class Challenge {
        int category, progress, target, xp; boolean completed; String name, description;
    }

    static final class Challenges {
        long receivedAt, dailyReset, weeklyReset; Challenge[] daily, weekly;
        /**
         * Ages the chosen reset the same way as State.secondsLeft. Both resets are seconds counted
         * from receivedAt.
         */
        long secondsLeft(boolean weeklyList, long now) { return Math.max(0L, (weeklyList ? weeklyReset : dailyReset) - Math.max(0L, now - receivedAt) / 1000L); }
        static Challenges read(LansanorUiReader in, long now) throws LansanorUiReader.MalformedException { Challenges c = new Challenges(); c.dailyReset = u32(in); c.weeklyReset = u32(in); c.daily = list(in); c.weekly = list(in); c.receivedAt = now; return c; }
        private static Challenge[] list(LansanorUiReader in) throws LansanorUiReader.MalformedException { Challenge[] out = new Challenge[in.count8(BP_MAX_CHALLENGES)]; for (int i = 0; i < out.length; i++) { Challenge c = new Challenge(); c.category = in.u8(); c.name = in.str(BP_CH_NAME_MAX); c.description = in.str(BP_CH_DESC_MAX); c.progress = in.u16(); c.target = in.u16(); c.xp = in.u16(); c.completed = in.u8() != 0; out[i] = c; } return out; }
    }

    /**
     * Holds parallel id and tracked arrays per period, where w selects weekly. For an index
     * outside the array, id gives -1 and tracked gives false. trackedCount needs both arrays set,
     * as read does.
     */
    static final class TrackIds { int[] dailyIds, weeklyIds; boolean[] dailyTracked, weeklyTracked; int id(boolean w, int i) { int[] a = w ? weeklyIds : dailyIds; return i >= 0 && i < a.length ? a[i] : -1; } boolean tracked(boolean w, int i) { boolean[] a = w ? weeklyTracked : dailyTracked; return i >= 0 && i < a.length && a[i]; } int trackedCount() { int n = 0; for (boolean b : dailyTracked) if (b) n++; for (boolean b : weeklyTracked) if (b) n++; return n; }
        static TrackIds read(LansanorUiReader in) throws LansanorUiReader.MalformedException { TrackIds t = new TrackIds(); int d = in.count8(BP_MAX_CHALLENGES); t.dailyIds = new int[d]; t.dailyTracked = new boolean[d]; for (int i = 0; i < d; i++) { t.dailyIds[i] = in.u8(); t.dailyTracked[i] = in.u8() != 0; } int w = in.count8(BP_MAX_CHALLENGES); t.weeklyIds = new int[w]; t.weeklyTracked = new boolean[w]; for (int i = 0; i < w; i++) { t.weeklyIds[i] = in.u8(); t.weeklyTracked[i] = in.u8() != 0; } return t; }
    }

    static final class Slot { int slot, applied; int[] ids; String[] names, sets; }

    static final class TrackedLine {
        int period, id, category, progress, target, flags; String name;
        boolean weekly() { return period == BP_PERIOD_WEEKLY; }
        boolean completed() { return (flags & BP_TRK_COMPLETED) != 0; }
        /**
         * Identity is period plus id only, so a line with new progress still matches its older
         * copy. A null never matches.
         */
        boolean same(TrackedLine other) { return other != null && other.period == period && other.id == id; }
    }

    static TrackedLine[] readTracker(LansanorUiReader in) throws LansanorUiReader.MalformedException {
        TrackedLine[] out = new TrackedLine[in.count8(BP_MAX_TRACKED)];
        for (int i = 0; i < out.length; i++) {
            TrackedLine t = new TrackedLine();
            t.period = in.u8(); t.id = in.u8(); t.category = in.u8(); t.name = in.str(BP_CH_NAME_MAX); t.progress = in.u16(); t.target = in.u16(); t.flags = in.u8();
            // The period is checked after the line is fully read. Anything but daily or weekly
            // fails the whole packet.
            if (t.period != BP_PERIOD_DAILY && t.period != BP_PERIOD_WEEKLY) throw new LansanorUiReader.MalformedException("period " + t.period);
            out[i] = t;
        }
        return out;
    }

    static Slot[] readWardrobe(LansanorUiReader in) throws LansanorUiReader.MalformedException {
        Slot[] out = new Slot[in.count8(BP_SLOT_COUNT)];
        for (int i = 0; i < out.length; i++) {
            // The slot is checked as soon as it is read, before its applied id. A slot of
            // BP_SLOT_COUNT or more stops decoding at once.
            Slot s = new Slot(); s.slot = in.u8(); if (s.slot >= BP_SLOT_COUNT) throw new LansanorUiReader.MalformedException("slot " + s.slot); s.applied = in.u16();
            int n = in.count8(BP_MAX_WARDROBE_ITEMS); s.ids = new int[n]; s.names = new String[n]; s.sets = new String[n];
            for (int j = 0; j < n; j++) { s.ids[j] = in.u16(); s.names[j] = in.str(BP_NAME_MAX); s.sets[j] = in.str(BP_SET_MAX); }
            out[i] = s;
        }
        return out;
    }
}
