package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * remembers when each faction last raided each player, so that faction leaves
 * the player alone for a configurable number of days.
 *
 * scoped per player and per faction; when configured, one raid on a player
 * holds back every faction instead.
 */
public class RaidCooldown extends SavedData {
    private static final String DATA_NAME = "iwo_raid_cooldown";
    /**
     * a day is 24000 game ticks.
     */
    private static final long DAY = 24000L;

    // player -> (faction -> game time of the last raid)
    private final Map<UUID, Map<UUID, Long>> lastRaid = new HashMap<>();

    public static RaidCooldown get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(RaidCooldown::load, RaidCooldown::new, DATA_NAME);
    }

    /** a raid has gone out: start that faction's cooldown on this player. */
    public void raided(ServerLevel level, UUID player, UUID faction) {
        lastRaid.computeIfAbsent(player, k -> new HashMap<>())
                .put(faction, level.m_7654_().m_129783_().m_46467_());
        m_77762_();
        IWOMod.LOGGER.info("[Raid] cooldown started — that faction leaves {} alone for {} day(s)",
                player, PlayerInteractionConfig.RAID_COOLDOWN_DAYS.get());
    }

    /** may this faction raid this player right now? */
    public boolean allows(ServerLevel level, UUID player, UUID faction) {
        // 3 configured days wait 72000 ticks; zero or less turns the cooldown off.
        long wait = PlayerInteractionConfig.RAID_COOLDOWN_DAYS.get() * DAY;
        if (wait <= 0) return true;
        Map<UUID, Long> mine = lastRaid.get(player);
        if (mine == null || mine.isEmpty()) return true;
        long now = level.m_7654_().m_129783_().m_46467_();

        if (PlayerInteractionConfig.RAID_COOLDOWN_ALL.get()) {
            // one attack buys silence from everyone
            for (long at : mine.values()) if (now - at < wait) return false;
            return true;
        }
        Long when = mine.get(faction);
        // exactly wait ticks after the raid already counts as allowed.
        return when == null || now - when >= wait;
    }

    /** days left before this faction may come again; 0 means they may. */
    public int daysLeft(ServerLevel level, UUID player, UUID faction) {
        long wait = PlayerInteractionConfig.RAID_COOLDOWN_DAYS.get() * DAY;
        Map<UUID, Long> mine = lastRaid.get(player);
        if (mine == null || wait <= 0) return 0;
        long now = level.m_7654_().m_129783_().m_46467_();
        long newest = -1;
        if (PlayerInteractionConfig.RAID_COOLDOWN_ALL.get()) {
            // shared mode counts from the newest raid by anyone.
            for (long at : mine.values()) newest = Math.max(newest, at);
        } else {
            Long when = mine.get(faction);
            if (when != null) newest = when;
        }
        if (newest < 0) return 0;
        long remain = wait - (now - newest);
        // a partial day rounds up: with 3 days, a raid at 0 and now at 20000 leaves 52000 ticks,
        // or 2.17 days, shown as 3.
        return remain <= 0 ? 0 : (int) Math.ceil(remain / (double) DAY);
    }

    public void clear(UUID player) {
        // nothing is marked dirty when the player had no record.
        if (lastRaid.remove(player) != null) m_77762_();
    }

    // ---- persistence ----

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        for (var e : lastRaid.entrySet()) {
            CompoundTag pt = new CompoundTag();
            pt.m_128362_("Player", e.getKey());
            ListTag facs = new ListTag();
            for (var f : e.getValue().entrySet()) {
                CompoundTag ft = new CompoundTag();
                ft.m_128362_("Faction", f.getKey());
                ft.m_128356_("At", f.getValue());
                facs.add(ft);
            }
            pt.m_128365_("Factions", facs);
            players.add(pt);
        }
        tag.m_128365_("Players", players);
        return tag;
    }

    public static RaidCooldown load(CompoundTag tag) {
        RaidCooldown out = new RaidCooldown();
        ListTag players = tag.m_128437_("Players", 10); // compound tags
        for (int i = 0; i < players.size(); i++) {
            CompoundTag pt = players.m_128728_(i);
            // a player entry that fails this check is skipped with all its factions; faction
            // entries are checked the same way.
            if (!pt.m_128403_("Player")) continue;
            Map<UUID, Long> mine = new HashMap<>();
            ListTag facs = pt.m_128437_("Factions", 10);
            for (int j = 0; j < facs.size(); j++) {
                CompoundTag ft = facs.m_128728_(j);
                if (ft.m_128403_("Faction")) mine.put(ft.m_128342_("Faction"), ft.m_128454_("At"));
            }
            out.lastRaid.put(pt.m_128342_("Player"), mine);
        }
        return out;
    }
}
