/*
 * Defines the messages behind a hired guard mimic's order board: four client-to-server requests
 * and one server-to-client snapshot. Each request handler runs its work on the queued main-thread
 * task, looks the mimic up by entity id, and acts only when it is a hired PlayerMimic whose
 * getEmployerId() equals the sender's id. After a request passes those checks, the handler replies
 * to the sender alone with a fresh OpenOrders built from the stored GuardOrders state. On the
 * client, OpenOrders passes itself to ClientPacketBridge. Each class's buffer constructor must
 * read fields in exactly the order its encode writes them.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.client.net.ClientPacketBridge;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.GuardOrders;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The order board's messages. RequestOrders/ToggleSpare/ToggleHit/SetOrder come
 * from the employer's screen and are only obeyed for the mimic's employer;
 * OpenOrders carries the guard's current orders back to the client.
 */
public final class GuardOrderPackets {
    private GuardOrderPackets() {}

    /** Client asks to (re)open the order board for one of my mimics. */
    public static class RequestOrders {
        /**
         * Entity id of the target mimic, resolved against the sender's level when handled.
         */
        public int mimicId;
        public RequestOrders() {}
        public RequestOrders(int mimicId) { this.mimicId = mimicId; }
        /**
         * Reads the single id written by encode below; both sides must agree on this one field.
         */
        public RequestOrders(FriendlyByteBuf buf) { this.mimicId = buf.m_130242_(); }
        public void encode(FriendlyByteBuf buf) { buf.m_130130_(mimicId); }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            // The lookup and reply run later on the queued task, while setPacketHandled below runs
            // at once on the network thread.
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                Entity e = player.m_9236_().m_6815_(mimicId);
                // A missing entity fails the pattern match just like a non-mimic, so an id that no
                // longer resolves is dropped silently.
                if (!(e instanceof PlayerMimic npc) || !npc.isHired()) return;
                // Only the employer gets a reply; anyone else's request is ignored with no answer
                // sent.
                if (!player.m_20148_().equals(npc.getEmployerId())) return;
                // Sends to the requesting player only, so other players never see this guard's
                // orders.
                SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenOrders(npc));
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** Employer says "never you mind {entityTypeId}". */
    public static class ToggleSpare {
        public int mimicId;
        /**
         * Starts as the empty string so encode has a value to write when the no-arg constructor is
         * used.
         */
        public String entityTypeId = "";
        public ToggleSpare() {}
        public ToggleSpare(int mimicId, String entityTypeId) {
            this.mimicId = mimicId;
            this.entityTypeId = entityTypeId;
        }
        /**
         * Reads id then type id, the same order encode writes them.
         */
        public ToggleSpare(FriendlyByteBuf buf) {
            this.mimicId = buf.m_130242_();
            this.entityTypeId = buf.m_130277_();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(mimicId);
            buf.m_130070_(entityTypeId);
        }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                Entity e = player.m_9236_().m_6815_(mimicId);
                if (!(e instanceof PlayerMimic npc) || !npc.isHired()) return;
                if (!player.m_20148_().equals(npc.getEmployerId())) return;
                // The type id must pass the registry check on BuiltInRegistries.f_256780_; if it
                // fails, nothing is toggled and no refreshed board is sent.
                if (!BuiltInRegistries.f_256780_
                        .m_7804_(new ResourceLocation(entityTypeId))) return;
                // A toggle, so sending the same id twice leaves the spare list as it was.
                GuardOrders.toggleSpare(npc, entityTypeId);
                SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenOrders(npc));
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /**
     * Employer aims or clears the hit list: a name adds or drops one target,
     * the empty name clears the list outright.
     */
    public static class ToggleHit {
        /**
         * Entity id of the guard whose hit list is edited.
         */
        public int mimicId;
        public String playerName = "";
        public ToggleHit() {}
        public ToggleHit(int mimicId, String playerName) {
            this.mimicId = mimicId;
            this.playerName = playerName;
        }
        public ToggleHit(FriendlyByteBuf buf) {
            this.mimicId = buf.m_130242_();
            this.playerName = buf.m_130277_();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(mimicId);
            buf.m_130070_(playerName);
        }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                Entity e = player.m_9236_().m_6815_(mimicId);
                if (!(e instanceof PlayerMimic npc) || !npc.isHired()) return;
                if (!player.m_20148_().equals(npc.getEmployerId())) return;
                // An over-long name returns before any change and before the reply, so the screen
                // gets no refresh.
                if (playerName.length() > 16) return;   // a player's name is 16 or fewer
                // The empty string is the clear signal: "" empties the list, while "Steve" adds or
                // removes that one name.
                if (playerName.isEmpty()) GuardOrders.clearHitList(npc);
                else GuardOrders.toggleHit(npc, playerName);
                SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenOrders(npc));
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /**
     * Changes one order. The flags are flipped from the stored order state,
     * not from what the screen showed.
     */
    public static class SetOrder {
        /**
         * Sent by ordinal, so reordering these constants changes what an already-encoded number
         * means on the other side.
         */
        public enum Kind { TARGET, PATROL, ZONE_ONLY, LIST_MODE, HOLD, ENGAGE, APPLY_ALL, STAND_DOWN }

        public int mimicId;
        public Kind kind = Kind.TARGET;
        /** A GuardOrders.Target or Engage ordinal; ignored by the flags. */
        public int arg;

        public SetOrder() {}
        public SetOrder(int mimicId, Kind kind, int arg) {
            this.mimicId = mimicId;
            this.kind = kind;
            this.arg = arg;
        }
        public SetOrder(FriendlyByteBuf buf) {
            this.mimicId = buf.m_130242_();
            int k = buf.m_130242_();
            // An ordinal outside the enum falls back to TARGET; for example, k = 9 becomes TARGET,
            // and arg is then read as a Target ordinal.
            this.kind = k >= 0 && k < Kind.values().length ? Kind.values()[k] : Kind.TARGET;
            this.arg = buf.m_130242_();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(mimicId);
            // Writes the ordinal that the buffer constructor bounds-checks.
            buf.m_130130_(kind.ordinal());
            buf.m_130130_(arg);
        }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                Entity e = player.m_9236_().m_6815_(mimicId);
                if (!(e instanceof PlayerMimic npc) || !npc.isHired()) return;
                if (!player.m_20148_().equals(npc.getEmployerId())) return;

                // Every branch ends at the shared reply below, so even an ignored arg refreshes
                // the board.
                switch (kind) {
                    case TARGET -> {
                        GuardOrders.Target[] all = GuardOrders.Target.values();
                        // An arg outside Target's range, such as -1, toggles nothing, but the
                        // board is still resent.
                        if (arg >= 0 && arg < all.length) GuardOrders.toggle(npc, all[arg]);
                    }
                    // Each flag branch reads the stored value and writes its inverse, so two
                    // PATROL packets in a row leave patrols where it started.
                    case PATROL -> GuardOrders.setPatrols(npc, !GuardOrders.patrols(npc));
                    case ZONE_ONLY -> GuardOrders.setZoneOnly(npc, !GuardOrders.zoneOnly(npc));
                    case LIST_MODE -> GuardOrders.setOnlyListed(npc, !GuardOrders.onlyListed(npc));
                    case HOLD -> GuardOrders.setHold(npc, !GuardOrders.holding(npc));
                    case ENGAGE -> {
                        GuardOrders.Engage[] all = GuardOrders.Engage.values();
                        // Same bounds rule as TARGET, applied to Engage ordinals.
                        if (arg >= 0 && arg < all.length) GuardOrders.toggleEngage(npc, all[arg]);
                    }
                    // Delegates entirely to GuardOrders.standDown; the reply then shows whatever
                    // state it leaves.
                    case STAND_DOWN -> GuardOrders.standDown(npc);
                    // Copy this guard's orders to every other living guard the same employer hired.
                    case APPLY_ALL -> {
                        // Counts guards reached, so the chat message reports, for example, 0 when
                        // the employer has no other guard.
                        int told = 0;
                        // The query covers only the level returned by player.m_284548_(), and the
                        // filter excludes the source guard itself, requires m_6084_(), and
                        // requires a hire by this same employer.
                        for (PlayerMimic other : player.m_284548_().m_143280_(
                                EntityTypeTest.m_156916_(PlayerMimic.class),
                                m -> m != npc && m.m_6084_() && m.isHired()
                                        && player.m_20148_().equals(m.getEmployerId()))) {
                            GuardOrders.copyOrdersTo(npc, other);
                            told++;
                        }
                        // Reports the number of guards copied using a translation key with told as
                        // its argument.
                        player.m_5661_(Component.m_237110_(
                                "gui.insanitywithothers.guard_orders.applied", told), true);
                    }
                }
                // The board is refreshed from the source guard, not from any of the guards it was
                // copied to.
                SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenOrders(npc));
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /**
     * A read-only snapshot of one guard's orders, built on the server from the mimic and rebuilt
     * on the client from the buffer.
     */
    public static class OpenOrders {
        public int mimicId;
        public String name = "";
        public String militaryClass = "";
        /**
         * Copied as-is from GuardOrders.targets; the client decodes it.
         */
        public int targets;
        public boolean patrols;
        public boolean zoneOnly;
        /** Whether a hire area is set that reaches beyond the build marker. */
        public boolean hasArea;
        public List<String> spares = new ArrayList<>();
        public boolean onlyListed;
        /**
         * Filled from GuardOrders.escorting.
         */
        public boolean following;
        /** Whether the guard has been told to hold its position. */
        public boolean holding;
        /**
         * Copied from GuardOrders.engage, the value that SetOrder ENGAGE toggles by Engage
         * ordinal.
         */
        public int engage;
        /** The hit list: names of the players the guard has been told to go after. */
        public List<String> hits = new ArrayList<>();
        /**
         * Names of the players online when the snapshot was taken; left empty if the server lookup
         * returns null.
         */
        public List<String> online = new ArrayList<>();

        public OpenOrders() {}

        public OpenOrders(PlayerMimic npc) {
            this.mimicId = npc.m_19879_();
            this.name = npc.getLogName();
            // A guard with no military class sends "" rather than null, so encode always has a
            // string to write.
            this.militaryClass = npc.getMilitaryClass() == null
                    ? "" : npc.getMilitaryClass().name();
            this.targets = GuardOrders.targets(npc);
            this.patrols = GuardOrders.patrols(npc);
            this.zoneOnly = GuardOrders.zoneOnly(npc);
            // False when no max corner is set, and also when the max corner equals the build
            // marker.
            this.hasArea = npc.getHireAreaMax() != null
                    && !npc.getHireAreaMax().equals(npc.getHireBuildMarker());
            this.spares = GuardOrders.spares(npc);
            this.onlyListed = GuardOrders.onlyListed(npc);
            this.following = GuardOrders.escorting(npc);
            this.holding = GuardOrders.holding(npc);
            this.engage = GuardOrders.engage(npc);
            this.hits = GuardOrders.hitList(npc);
            // Guards against m_7654_() returning null; in that case the online list stays empty.
            if (npc.m_9236_().m_7654_() != null) {
                for (ServerPlayer p : npc.m_9236_().m_7654_().m_6846_().m_11314_()) {
                    this.online.add(p.m_36316_().getName());
                }
            }
        }

        /**
         * Order: id, name, class, targets, patrols, zoneOnly, hasArea, spares, onlyListed,
         * following, holding, engage, hits, online; it must match encode field for field.
         */
        public OpenOrders(FriendlyByteBuf buf) {
            this.mimicId = buf.m_130242_();
            this.name = buf.m_130277_();
            this.militaryClass = buf.m_130277_();
            this.targets = buf.m_130242_();
            this.patrols = buf.readBoolean();
            this.zoneOnly = buf.readBoolean();
            this.hasArea = buf.readBoolean();
            // Each list is preceded by its count; a count of 0 reads no strings and leaves the
            // list empty.
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) this.spares.add(buf.m_130277_());
            this.onlyListed = buf.readBoolean();
            this.following = buf.readBoolean();
            this.holding = buf.readBoolean();
            this.engage = buf.m_130242_();
            int h = buf.m_130242_();
            for (int i = 0; i < h; i++) this.hits.add(buf.m_130277_());
            int on = buf.m_130242_();
            for (int i = 0; i < on; i++) this.online.add(buf.m_130277_());
        }

        /**
         * Any field added here must be read at the same position in the buffer constructor, or
         * every later field is misread.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(mimicId);
            buf.m_130070_(name);
            buf.m_130070_(militaryClass);
            buf.m_130130_(targets);
            buf.writeBoolean(patrols);
            buf.writeBoolean(zoneOnly);
            buf.writeBoolean(hasArea);
            buf.m_130130_(spares.size());
            for (String s : spares) buf.m_130070_(s);
            buf.writeBoolean(onlyListed);
            buf.writeBoolean(following);
            buf.writeBoolean(holding);
            buf.m_130130_(engage);
            buf.m_130130_(hits.size());
            for (String s : hits) buf.m_130070_(s);
            buf.m_130130_(online.size());
            for (String s : online) buf.m_130070_(s);
        }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            // The nested supplier means ClientPacketBridge is reached only on the client dist;
            // elsewhere the handler only marks the packet handled.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> ClientPacketBridge.openOrRefreshGuardOrders(this)));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }
}
