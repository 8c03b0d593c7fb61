package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.client.hud.QuestTrackerHud;
import com.lannoto.insanitywithothers.client.screen.QuestJournalScreen;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.quest.Quest;
import com.lannoto.insanitywithothers.common.entity.quest.QuestManager;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.LangText;
import com.lannoto.insanitywithothers.common.item.CoinHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The quest journal and its actions: the client asks for its quests, the server sends them to the
 * journal and the tracker, and the player asks a mimic for an errand, accepts, declines, abandons
 * or hands one in. Every action is answered with a fresh journal.
 */
public final class QuestPackets {
    /** Squared reach to the mimic asked or handed in to: 8 blocks, as in the mimic menu. */
    private static final double REACH_SQ = 64.0;

    private QuestPackets() {
    }

    public enum Act { ACCEPT, DECLINE, ABANDON, TURN_IN, REQUEST_FROM_MIMIC }

    /** Client to server: send me my quests. The key opens the journal; the tracker's refresh does not. */
    public static class RequestJournal {
        public boolean open;

        public RequestJournal() { this(true); }
        public RequestJournal(boolean open) { this.open = open; }
        public RequestJournal(FriendlyByteBuf buf) { open = buf.readBoolean(); }
        public void encode(FriendlyByteBuf buf) { buf.writeBoolean(open); }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                if (p != null) sendJournal(p, open);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** One quest as the journal and the tracker show it. Positions are packed BlockPos longs, 0 for none. */
    public static class QuestData {
        public String questId = "", title = "", description = "", type = "", state = "",
                giverName = "", factionName = "", targetId = "", rewardItem = "";
        public long giverPos, targetPos;
        public int targetCount, progress, rewardCoins, rewardRep;
        public boolean companion;

        public QuestData() {}

        public QuestData(Quest q, FactionManager factions) {
            // A giver without a faction stands in for one with his own id, which names no faction.
            Faction f = factions.getFaction(q.getFactionId());
            questId = q.getQuestId().toString();
            title = orEmpty(q.getTitle());
            description = orEmpty(q.getDescription());
            type = q.getType().name();
            state = q.getState().name();
            giverName = orEmpty(q.getGiverName());
            factionName = f == null ? "" : orEmpty(f.getName());
            targetId = orEmpty(q.getTargetId());
            rewardItem = orEmpty(q.getRewardItem());
            giverPos = q.getGiverPos();
            targetPos = q.getTargetPos();
            targetCount = q.getTargetCount();
            progress = q.getProgress();
            rewardCoins = q.getRewardCoins();
            rewardRep = q.getRewardReputation();
            companion = q.isRewardCompanion();
        }

        /** Fields are read in exactly the order encode writes them. */
        public QuestData(FriendlyByteBuf buf) {
            questId = buf.m_130277_();
            title = buf.m_130277_();
            description = buf.m_130277_();
            type = buf.m_130277_();
            state = buf.m_130277_();
            giverName = buf.m_130277_();
            factionName = buf.m_130277_();
            targetId = buf.m_130277_();
            rewardItem = buf.m_130277_();
            giverPos = buf.readLong();
            targetPos = buf.readLong();
            targetCount = buf.m_130242_();
            progress = buf.m_130242_();
            rewardCoins = buf.m_130242_();
            rewardRep = buf.m_130242_();
            companion = buf.readBoolean();
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130070_(questId);
            buf.m_130070_(title);
            buf.m_130070_(description);
            buf.m_130070_(type);
            buf.m_130070_(state);
            buf.m_130070_(giverName);
            buf.m_130070_(factionName);
            buf.m_130070_(targetId);
            buf.m_130070_(rewardItem);
            buf.writeLong(giverPos);
            buf.writeLong(targetPos);
            buf.m_130130_(targetCount);
            buf.m_130130_(progress);
            buf.m_130130_(rewardCoins);
            // Reputation can be negative, which a var-int still carries.
            buf.m_130130_(rewardRep);
            buf.writeBoolean(companion);
        }
    }

    /** Server to client: the player's quests, for the tracker, and for the journal when open is set. */
    public static class JournalData {
        public List<QuestData> quests = new ArrayList<>();
        public boolean open;

        public JournalData(List<QuestData> quests, boolean open) {
            this.quests = quests;
            this.open = open;
        }

        public JournalData(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) quests.add(new QuestData(buf));
            open = buf.readBoolean();
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(quests.size());
            for (QuestData q : quests) q.encode(buf);
            buf.writeBoolean(open);
        }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            // The screen and the HUD are only reached on the client.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                QuestTrackerHud.remember(quests);
                // An open journal is updated in place.
                if (open) QuestJournalScreen.open(quests);
            }));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** Client to server: one quest action. entityId names the mimic asked or handed in to (REQUEST_FROM_MIMIC, TURN_IN). */
    public static class QuestAction {
        public Act act;
        public int entityId;
        public String questId;

        public QuestAction(Act act, int entityId, String questId) {
            this.act = act;
            this.entityId = entityId;
            this.questId = questId;
        }

        public QuestAction(FriendlyByteBuf buf) {
            int ordinal = buf.m_130242_();
            Act[] acts = Act.values();
            // An unknown ordinal becomes null, and handle drops it.
            act = ordinal >= 0 && ordinal < acts.length ? acts[ordinal] : null;
            entityId = buf.m_130242_();
            questId = buf.m_130277_();
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(act.ordinal());
            buf.m_130130_(entityId);
            buf.m_130070_(questId == null ? "" : questId);
        }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                if (p == null || act == null) return;
                QuestManager qm = QuestManager.get(p.m_284548_());
                UUID me = p.m_20148_();
                // The journal opens (or updates in place) after its own buttons and after a new
                // offer; a hand-in from the mimic menu only refreshes the tracker.
                boolean open = true;
                if (act == Act.REQUEST_FROM_MIMIC) {
                    open = request(p, qm);
                } else {
                    Quest q = qm.getQuest(me, idOf(questId));
                    if (q != null) switch (act) {
                        case ACCEPT -> {
                            if (q.getState() == Quest.State.OFFERED) {
                                q.setState(Quest.State.ACTIVE);
                                qm.m_77762_();
                            }
                        }
                        case DECLINE -> {
                            if (q.getState() == Quest.State.OFFERED) {
                                standing(p, q, -q.getDeclinePenalty());
                                q.setState(Quest.State.DECLINED);
                                qm.removeQuest(me, q.getQuestId());
                            }
                        }
                        case ABANDON -> {
                            if (q.getState() == Quest.State.ACTIVE) qm.removeQuest(me, q.getQuestId());
                        }
                        case TURN_IN -> {
                            open = false;
                            turnIn(p, qm, q, entityId);
                        }
                    }
                }
                sendJournal(p, open);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }

        /** Asks the mimic for an errand and adds the one offered; true when one was. */
        private boolean request(ServerPlayer p, QuestManager qm) {
            Entity e = p.m_284548_().m_6815_(entityId);
            if (!(e instanceof PlayerMimic m) || p.m_20280_(m) > REACH_SQ) return false;
            // One live errand per giver; asking again does not spend his offer.
            Quest q = qm.hasQuestFrom(p.m_20148_(), m.m_20148_()) ? null : m.offerQuest(p);
            if (q == null) {
                p.m_5661_(Component.m_237110_("chat.insanitywithothers.quest.refused", m.getBaseName()), false);
                return false;
            }
            qm.addQuest(p.m_20148_(), q);
            p.m_5661_(Component.m_237110_("chat.insanitywithothers.quest.offered",
                    m.getBaseName(), LangText.component(q.getTitle())), false);
            return true;
        }
    }

    /** Brings the player's fetch counts up to what he carries now. */
    public static void refreshFetch(ServerPlayer p) {
        QuestManager.get(p.m_284548_()).refreshFetchProgress(p.m_20148_(), (id, need) -> countOf(p, itemOf(id)));
    }

    /** Sends the player's quests, with fetch counts brought up to what he carries now. */
    public static void sendJournal(ServerPlayer p, boolean open) {
        QuestManager qm = QuestManager.get(p.m_284548_());
        refreshFetch(p);
        FactionManager factions = FactionManager.get(p.m_284548_());
        List<QuestData> list = new ArrayList<>();
        for (Quest q : qm.getActiveQuests(p.m_20148_())) list.add(new QuestData(q, factions));
        SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new JournalData(list, open));
    }

    /** Who takes a finished quest in: a member of a book's target faction, else (or with that faction gone) its giver. */
    public static boolean handsInTo(ServerLevel level, Quest q, Entity e) {
        Faction to = q.getType() == Quest.Type.DELIVER_BOOK && q.getTargetFaction() != null
                ? FactionManager.get(level).getFaction(q.getTargetFaction()) : null;
        return to != null ? to.isMember(e.m_20148_()) : q.getGiverId().equals(e.m_20148_());
    }

    /**
     * Hands a finished quest in to the mimic that takes it, who must be within reach: fetched goods
     * are given over, then the coins, item, standing and any companion are paid.
     */
    private static void turnIn(ServerPlayer p, QuestManager qm, Quest q, int entityId) {
        Entity taker = p.m_284548_().m_6815_(entityId);
        if (q.getState() != Quest.State.ACTIVE || taker == null || !handsInTo(p.m_284548_(), q, taker)
                || p.m_20280_(taker) > REACH_SQ) return;
        boolean fetch = q.getType() == Quest.Type.FETCH_ITEM || q.getType() == Quest.Type.GATHER_FLOWERS
                || q.getType() == Quest.Type.DELIVER_BOOK;
        Item wanted = itemOf(q.getTargetId());
        // Collect progress is what he carries, so it is counted again right before the check.
        if (fetch) qm.refreshFetchProgress(p.m_20148_(), (id, need) -> countOf(p, wanted));
        if (!q.isObjectiveMet()) {
            p.m_5661_(Component.m_237110_("chat.insanitywithothers.quest.not_ready",
                    LangText.component(q.getTitle())), false);
            return;
        }
        if (fetch) {
            int left = q.getTargetCount();
            for (ItemStack s : p.m_150109_().f_35974_) {
                int take = s.m_150930_(wanted) ? Math.min(left, s.m_41613_()) : 0;
                s.m_41774_(take);
                left -= take;
            }
        }
        CoinHelper.pay(p, q.getRewardCoins());
        Item reward = itemOf(q.getRewardItem());
        if (!q.getRewardItem().isEmpty() && reward != Items.f_41852_) {
            ItemStack stack = new ItemStack(reward, Math.max(1, q.getRewardItemCount()));
            // What does not fit is dropped at the player's feet.
            if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
        }
        standing(p, q, q.getRewardReputation());
        if (q.isRewardCompanion()) comrade(p);
        qm.markCompleted(p.m_20148_());
        q.setState(Quest.State.COMPLETE);
        qm.removeQuest(p.m_20148_(), q.getQuestId());
        p.m_5661_(Component.m_237110_("chat.insanitywithothers.quest.completed",
                LangText.component(q.getTitle()), q.getRewardCoins()), false);
    }

    /** Moves the player's reputation with the quest's faction, or with the giver when he has none. */
    private static void standing(ServerPlayer p, Quest q, int delta) {
        FactionManager mgr = FactionManager.get(p.m_284548_());
        if (mgr.getFaction(q.getFactionId()) != null) {
            mgr.getKnowledge().adjustReputation(p.m_20148_(), q.getFactionId(), delta);
            mgr.markDirty();
        } else if (p.m_284548_().m_8791_(q.getGiverId()) instanceof PlayerMimic giver) {
            giver.adjustPlayerRelationship(p, delta);
        }
    }

    /** A comrade-in-arms joins the player at his side: unpaid, devoted and following him. */
    private static void comrade(ServerPlayer p) {
        PlayerMimic m = IWOMod.NEUTRAL_MIMIC.get().m_20615_(p.m_284548_());
        if (m == null) return;
        m.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_(), 0f, 0f);
        m.setEmployerId(p.m_20148_());
        m.setDevotionContract(true);
        m.setLoyalty(60);
        m.setHireOrder(HireOrder.FOLLOW);
        if (p.m_284548_().m_7967_(m)) {
            p.m_5661_(Component.m_237110_("chat.insanitywithothers.quest.companion", m.getBaseName()), false);
        }
    }

    /** How many of the item the player carries in his main inventory; 0 for no item. */
    private static int countOf(ServerPlayer p, Item item) {
        int n = 0;
        for (ItemStack s : p.m_150109_().f_35974_) if (!s.m_41619_() && s.m_150930_(item)) n += s.m_41613_();
        return n;
    }

    /** The item under a registry id; air for an empty, malformed or unknown id. */
    private static Item itemOf(String id) {
        ResourceLocation rl = id == null || id.isEmpty() ? null : ResourceLocation.m_135820_(id);
        return rl == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(rl);
    }

    private static UUID idOf(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
