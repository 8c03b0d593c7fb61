package com.lannoto.insanitywithothers.common.entity.social;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Which in-game days each player has been online, so a count of days is a
 * number that can be checked rather than claimed.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers")
public class EmployerPresence extends SavedData {

    private static final String DATA_NAME = "iwo_employer_presence";
    /** uuid → sorted, merged runs of in-game days they were logged on */
    private final Map<UUID, List<long[]>> days = new HashMap<>();

    public static EmployerPresence get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                EmployerPresence::load, EmployerPresence::new, DATA_NAME);
    }

    public void mark(UUID player, long day) {
        if (player == null) return;
        List<long[]> ranges = days.computeIfAbsent(player, k -> new ArrayList<>());
        // They're here tick after tick the whole day — almost every mark is the
        // day they already have, so LOOK at the last run before touching anything.
        if (!ranges.isEmpty()) {
            long[] last = ranges.get(ranges.size() - 1);
            // Fast path: a day inside the last run, or the day right after it, needs no sort or
            // merge.
            if (day >= last[0] && day <= last[1]) return;
            if (day == last[1] + 1) { last[1] = day; m_77762_(); return; }
        }
        // A run anywhere (they logged off for a night and came back) — still no sort.
        for (long[] r : ranges) if (day >= r[0] && day <= r[1]) return;
        ranges.add(new long[]{day, day});
        // Sort, then fold runs that overlap or touch: [1,3], [4,4], [6,7] becomes [1,4], [6,7].
        ranges.sort(Comparator.comparingLong(r -> r[0]));
        List<long[]> merged = new ArrayList<>();
        for (long[] r : ranges) {
            long[] tail = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (tail != null && r[0] <= tail[1] + 1) tail[1] = Math.max(tail[1], r[1]);
            else merged.add(new long[]{r[0], r[1]});
        }
        ranges.clear();
        ranges.addAll(merged);
        m_77762_();
    }

    /** Days they were on, counting only those after {@code after} up to and including {@code upTo}. */
    public long daysOnline(UUID player, long after, long upTo) {
        // after is exclusive and upTo inclusive: runs [2,5] and [8,9] with after = 3 and upTo = 8
        // give days 4, 5 and 8, so 3.
        if (player == null || upTo <= after) return 0;
        List<long[]> ranges = days.get(player);
        if (ranges == null) return 0;
        long n = 0;
        for (long[] r : ranges) {
            long from = Math.max(r[0], after + 1);
            long to = Math.min(r[1], upTo);
            if (to >= from) n += to - from + 1;
        }
        return n;
    }

    /** Once a second is plenty — this runs for every player on the server. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // Only every 20th tick of each player marks.
        if (sp.f_19797_ % 20 != 0) return;
        var server = sp.m_20194_();
        if (server == null) return;
        ServerLevel overworld = server.m_129783_();
        get(overworld).mark(sp.m_20148_(), overworld.m_46468_() / 24000L);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag players = new CompoundTag();
        days.forEach((uuid, ranges) -> {
            // Saved flat as start,end pairs in run order.
            long[] flat = new long[ranges.size() * 2];
            for (int i = 0; i < ranges.size(); i++) {
                flat[i * 2] = ranges.get(i)[0];
                flat[i * 2 + 1] = ranges.get(i)[1];
            }
            players.m_128388_(uuid.toString(), flat);
        });
        tag.m_128365_("Players", players);
        return tag;
    }

    public static EmployerPresence load(CompoundTag tag) {
        EmployerPresence data = new EmployerPresence();
        CompoundTag players = tag.m_128469_("Players");
        for (String key : players.m_128431_()) {
            UUID uuid;
            // Keys that are not UUIDs are skipped rather than failing the load.
            try { uuid = UUID.fromString(key); } catch (IllegalArgumentException e) { continue; }
            long[] flat = players.m_128467_(key);
            List<long[]> ranges = new ArrayList<>();
            // A lone trailing value is dropped; runs are kept as stored, with no re-sort or merge.
            for (int i = 0; i + 1 < flat.length; i += 2) ranges.add(new long[]{flat[i], flat[i + 1]});
            data.days.put(uuid, ranges);
        }
        return data;
    }
}
