/*
 * Keeps, per player UUID, a list of quests and a count of completed ones, stored as world saved
 * data under DATA_NAME. Quests enter through addQuest. Progress comes in from onKill for kills and
 * from refreshFetchProgress for held items. serverTick ticks every quest, completes EXPLORE quests
 * on arrival, and fails and drops expired ones. Each change calls m_77762_, and m_7176_ and load
 * convert the two maps into a Players list and back.
 */
package com.lannoto.insanitywithothers.common.entity.quest;

import com.lannoto.insanitywithothers.common.entity.social.LangText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-level quest bookkeeping: per-player active quest list, completed
 * count, and a server tick that expires stale quests. SavedData, keyed by
 * player UUID.
 */
public class QuestManager extends SavedData {
    private static final String DATA_NAME = "iwo_quests";

    /**
     * This counts serverTick calls to space out arrival checks. m_7176_ does not write it, so it
     * restarts at 0 after a load.
     */
    private int arrivalTimer = 0;

    /**
     * Lists can hold quests in states other than ACTIVE. Quests leave only through removeQuest or
     * expiry in serverTick, and a player's key stays once created.
     */
    private final Map<UUID, List<Quest>> activeQuests = new HashMap<>();
    private final Map<UUID, Integer> completedCount = new HashMap<>();

    public static QuestManager get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(QuestManager::load, QuestManager::new, DATA_NAME);
    }

    // ---------------------------------------------------------- Access

    public List<Quest> getActiveQuests(UUID player) {
        // A player with no entry gets an immutable empty list, so new quests must go through
        // addQuest; otherwise the live list itself is returned.
        return activeQuests.getOrDefault(player, Collections.emptyList());
    }

    public void addQuest(UUID player, Quest quest) {
        activeQuests.computeIfAbsent(player, k -> new ArrayList<>()).add(quest);
        m_77762_();
    }

    public void removeQuest(UUID player, UUID questId) {
        List<Quest> list = activeQuests.get(player);
        if (list != null) {
            // Every quest with that id is dropped, and m_77762_ still runs when none matched.
            list.removeIf(q -> q.getQuestId().equals(questId));
            m_77762_();
        }
    }

    public Quest getQuest(UUID player, UUID questId) {
        for (Quest q : getActiveQuests(player)) {
            if (q.getQuestId().equals(questId)) return q;
        }
        return null;
    }

    /** True if the player already has a live quest from this giver. */
    public boolean hasQuestFrom(UUID player, UUID giverId) {
        // Quests from this giver in any state other than ACTIVE or OFFERED do not block a new one.
        for (Quest q : getActiveQuests(player)) {
            if (q.getGiverId().equals(giverId)
                    && (q.getState() == Quest.State.ACTIVE || q.getState() == Quest.State.OFFERED)) {
                return true;
            }
        }
        return false;
    }

    public void markCompleted(UUID player) {
        // merge starts a missing player at 1 and adds 1 otherwise.
        completedCount.merge(player, 1, Integer::sum);
        m_77762_();
    }

    public int getCompletedCount(UUID player) {
        return completedCount.getOrDefault(player, 0);
    }

    // ---------------------------------------------------------- Progress hooks

    /** A kill by the player: advances matching active quests. */
    public void onKill(UUID player, String entityId, UUID victim, boolean wasEnemyFactionMimic) {
        List<Quest> list = activeQuests.get(player);
        if (list == null) return;
        boolean changed = false;
        for (Quest q : list) {
            // Only ACTIVE quests advance, so an OFFERED quest gains nothing from kills made before
            // it is accepted.
            if (q.getState() != Quest.State.ACTIVE) continue;
            boolean match = switch (q.getType()) {
                case KILL_MOBS, KILL_ANIMALS -> q.getTargetId().equals(entityId);
                case ASSASSINATE -> victim.equals(q.getTargetEntity());
                case WAR -> wasEnemyFactionMimic;     // generic at-war kills count
                default -> false;
            };
            if (match) {
                // Each matching quest gains one, so a single kill can advance several quests at
                // once.
                q.addProgress(1);
                changed = true;
            }
        }
        if (changed) m_77762_();
    }

    /**
     * Inventory-driven recount for collect quests. "Progress" for FETCH,
     * FLOWERS and the book to deliver means "items you currently hold", so
     * the live count from the counter replaces (rather than adds to) the
     * stored progress.
     */
    public void refreshFetchProgress(UUID player, BiFunction<String, Integer, Integer> counter) {
        List<Quest> list = activeQuests.get(player);
        if (list == null) return;
        boolean changed = false;
        for (Quest q : list) {
            if (q.getState() != Quest.State.ACTIVE) continue;
            Quest.Type t = q.getType();
            if (t != Quest.Type.FETCH_ITEM && t != Quest.Type.GATHER_FLOWERS && t != Quest.Type.DELIVER_BOOK) continue;
            // The counter gets the target id and count, and its result is taken as the number
            // held. For example, stored progress 5 with 3 held passes -2 below.
            int have = counter.apply(q.getTargetId(), q.getTargetCount());
            q.addProgress(have - q.getProgress()); // sync to live inventory
            // Every ACTIVE collect quest marks a change, even when its count was already in sync.
            changed = true;
        }
        if (changed) m_77762_();
    }

    // ---------------------------------------------------------- Ticking

    /** Horizontal radius around an EXPLORE target that counts as arrival. */
    private static final double ARRIVE_RANGE = 12.0;

    /** Expire quests past their lifetime; complete EXPLORE quests once the
     *  player reaches the target. */
    public void serverTick(ServerLevel level, int expiryTicks) {
        boolean dirty = false;
        // Arrival checks run once every 20 ticks.
        boolean checkArrivals = (++arrivalTimer % 20) == 0;
        for (Map.Entry<UUID, List<Quest>> entry : activeQuests.entrySet()) {
            UUID playerId = entry.getKey();
            // A null player means that player is offline. Their quests still tick and can expire,
            // but they get no arrival check and no chat message.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
            List<Quest> toRemove = new ArrayList<>();
            for (Quest q : entry.getValue()) {
                q.tick();
                if (checkArrivals && player != null && q.getState() == Quest.State.ACTIVE
                        && q.getType() == Quest.Type.EXPLORE && !q.isObjectiveMet()
                        && q.getTargetPos() != 0L) {
                    BlockPos at = BlockPos.m_122022_(q.getTargetPos());
                    // The +0.5 offsets measure from the middle of the target block. Because the
                    // radius is horizontal, no third axis enters the sum.
                    double dx = player.m_20185_() - (at.m_123341_() + 0.5);
                    double dz = player.m_20189_() - (at.m_123343_() + 0.5);
                    if (dx * dx + dz * dz < ARRIVE_RANGE * ARRIVE_RANGE) {
                        // This adds at least 1, so a quest with a target count of 0 still receives
                        // progress.
                        q.addProgress(Math.max(1, q.getTargetCount()));
                        dirty = true;
                        player.m_213846_(Component.m_237110_(
                                "chat.insanitywithothers.quest.arrived", LangText.component(q.getTitle())));
                    }
                }
                // Expiry is checked after the arrival step, so a quest reached on the tick it
                // expires is still failed and removed.
                if (q.isExpired(expiryTicks)) {
                    q.setState(Quest.State.FAILED);
                    toRemove.add(q);
                    dirty = true;
                    if (player != null) {
                        player.m_213846_(Component.m_237110_(
                                "chat.insanitywithothers.quest.failed_expired", LangText.component(q.getTitle())));
                    }
                }
            }
            // Removal waits until the inner loop ends, because removing inside the for-each would
            // throw ConcurrentModificationException.
            entry.getValue().removeAll(toRemove);
        }
        if (dirty) m_77762_();
    }

    // ---------------------------------------------------------- Persistence

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        for (Map.Entry<UUID, List<Quest>> e : activeQuests.entrySet()) {
            CompoundTag pTag = new CompoundTag();
            pTag.m_128362_("Player", e.getKey());
            ListTag quests = new ListTag();
            for (Quest q : e.getValue()) {
                quests.add(q.save());
            }
            pTag.m_128365_("Quests", quests);
            // Completed counts are written only inside an activeQuests entry, with 0 when none was
            // recorded.
            pTag.m_128405_("Completed", completedCount.getOrDefault(e.getKey(), 0));
            players.add(pTag);
        }
        tag.m_128365_("Players", players);
        return tag;
    }

    public static QuestManager load(CompoundTag tag) {
        QuestManager mgr = new QuestManager();
        ListTag players = tag.m_128437_("Players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag pTag = players.m_128728_(i);
            UUID player = pTag.m_128342_("Player");
            List<Quest> list = new ArrayList<>();
            ListTag quests = pTag.m_128437_("Quests", 10);
            for (int j = 0; j < quests.size(); j++) {
                // Each quest is rebuilt by Quest.load from the tag that Quest.save produced.
                list.add(Quest.load(quests.m_128728_(j)));
            }
            mgr.activeQuests.put(player, list);
            mgr.completedCount.put(player, pTag.m_128451_("Completed"));
        }
        return mgr;
    }
}
