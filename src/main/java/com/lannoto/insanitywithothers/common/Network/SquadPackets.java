/*
 * Carries a hired-companion roster between server and client and lets the employer change one
 * companion's tactic or class. Request, SetTactic and SetClass are handled server-side, and each
 * ends in send(), which builds a Roster of every mimic in the sender's level hired by that player
 * and sends it to that player alone. On the client, Roster either opens SquadScreen or updates
 * SquadHud, depending on its open flag, and Fallen tells SquadHud to forget one member by UUID and
 * name. Every handler defers its work through enqueueWork and marks the packet handled straight
 * away.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.client.hud.SquadHud;
import com.lannoto.insanitywithothers.client.screen.SquadScreen;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Loyalty;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class SquadPackets {

    private static final double RADIUS = 64.0;

    /**
     * Holds only nested packet types and static helpers, so it is never instantiated.
     */
    private SquadPackets() {}

    // ---- C2S: open squad menu -------------------------------------------

    public static class Request {
        /**
         * Defaults to true; the handler passes it to send(), so false yields a Roster that updates
         * the HUD instead of opening the screen.
         */
        public boolean open = true;
        public Request() {}
        public Request(boolean open) { this.open = open; }
        public Request(FriendlyByteBuf buf) { open = buf.readBoolean(); }
        public void encode(FriendlyByteBuf buf) { buf.writeBoolean(open); }
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            // Work runs later on the game thread rather than on the network thread that decoded
            // the packet.
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                // With no sender there is no player to build a roster for, so nothing happens.
                if (player != null) send(player, open);
            });
            // Marked handled at once, even if the queued work later returns early.
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ---- C2S: set tactic choice ----------------------------------------

    public static class SetTactic {
        public int mimicId, tactic;
        public SetTactic() {}
        public SetTactic(int mimicId, int tactic) {
            this.mimicId = mimicId;
            this.tactic = tactic;
        }
        public SetTactic(FriendlyByteBuf buf) {
            mimicId = buf.m_130242_();
            tactic = buf.m_130242_();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(mimicId);
            buf.m_130130_(tactic);
        }
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                // Anything that is not a PlayerMimic, including null, makes the instanceof check
                // below fail and ends the handler.
                Entity entity = player.m_284548_().m_6815_(mimicId);
                if (!(entity instanceof PlayerMimic mimic)) return;
                // Only the hiring player may change the mimic: it must be hired, and the sender's
                // id must equal getEmployerId(). Any other sender is ignored without a reply.
                if (!mimic.isHired() || !player.m_20148_().equals(mimic.getEmployerId())) return;
                mimic.setTacticChoice(tactic);
                // Refresh so the screen shows the new tactic, not the old.
                send(player);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ---- C2S: set an employee's assigned military class ----------------

    /** Change an OWN employee's assigned military class. An out-of-range
     *  classOrdinal clears the assignment; otherwise MilitaryClass. Validated
     *  server-side: the caller must own the mimic. */
    public static class SetClass {
        public int mimicId, classOrdinal;
        public SetClass() {}
        public SetClass(int mimicId, int classOrdinal) {
            this.mimicId = mimicId;
            this.classOrdinal = classOrdinal;
        }
        public SetClass(FriendlyByteBuf buf) {
            mimicId = buf.m_130242_();
            classOrdinal = buf.m_130242_();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(mimicId);
            buf.m_130130_(classOrdinal);
        }
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                Entity entity = player.m_284548_().m_6815_(mimicId);
                if (!(entity instanceof PlayerMimic mimic)) return;
                if (!mimic.isHired() || !player.m_20148_().equals(mimic.getEmployerId())) return;
                MilitaryClass[] all = MilitaryClass.values();
                // An ordinal inside the enum's range picks that constant, and any other value
                // clears the class. For example, -1 or values().length both set null, while 0
                // picks the first constant.
                mimic.setAssignedClass((classOrdinal >= 0 && classOrdinal < all.length)
                        ? all[classOrdinal] : null);
                send(player); // refresh the open sheet / roster
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ---- S2C: an employee was removed -----------------------------------

    public static class Fallen {
        /**
         * Non-null defaults mean a default-built Fallen still has a UUID and name to encode.
         */
        public java.util.UUID uuid = new java.util.UUID(0, 0);
        public String name = "";

        public Fallen() {}
        public Fallen(java.util.UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
        public Fallen(FriendlyByteBuf buf) {
            uuid = buf.m_130259_();
            name = buf.m_130277_();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130077_(uuid);
            buf.m_130070_(name);
        }
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            // unsafeRunWhenOn(Dist.CLIENT, ...) runs the nested supplier only on the client, so
            // SquadHud is never touched on a dedicated server.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () ->
                    com.lannoto.insanitywithothers.client.hud.SquadHud.forget(uuid, name)));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ---- S2C: roster reply (opens the screen or updates the HUD) ---------

    /** The employer's hired companions. Plain fields only. */
    public static class Roster {
        /**
         * One companion's snapshot, filled by send(). className comes from getMilitaryClass(),
         * while playingAs and minCourage both come from fightingClass(). weapon stays "" when the
         * held-item check in send() is true.
         */
        public static class Member {
            public int entityId;
            public java.util.UUID uuid = new java.util.UUID(0, 0);
            public String name = "";
            public float health, maxHealth;
            public int armour;
            public String className = "";
            public String playingAs = "";
            public boolean trained;
            public int courage, minCourage;
            public int tactic;
            public boolean chosen;
            public String orderName = "";
            public int loyalty;
            public boolean free;
            public int daysPaid;
            public boolean nightShift;
            public String weapon = "";
        }

        public List<Member> members = new ArrayList<>();
        public boolean open = true;

        public Roster() {}

        /**
         * Reads open, then the member count, then the 19 Member fields in the exact order encode()
         * writes them. A field added to Member must be added at the same position in both methods
         * and filled in send().
         */
        public Roster(FriendlyByteBuf buf) {
            open = buf.readBoolean();
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                Member m = new Member();
                m.entityId = buf.m_130242_();
                m.uuid = buf.m_130259_();
                m.name = buf.m_130277_();
                m.health = buf.readFloat();
                m.maxHealth = buf.readFloat();
                m.armour = buf.m_130242_();
                m.className = buf.m_130277_();
                m.playingAs = buf.m_130277_();
                m.trained = buf.readBoolean();
                m.courage = buf.m_130242_();
                m.minCourage = buf.m_130242_();
                m.tactic = buf.m_130242_();
                m.chosen = buf.readBoolean();
                m.orderName = buf.m_130277_();
                m.loyalty = buf.m_130242_();
                m.free = buf.readBoolean();
                m.daysPaid = buf.m_130242_();
                m.nightShift = buf.readBoolean();
                m.weapon = buf.m_130277_();
                members.add(m);
            }
        }

        /**
         * Mirror of the decoding constructor. Any change in field order or type here must also be
         * made there, or every later field is misread.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.writeBoolean(open);
            buf.m_130130_(members.size());
            for (Member m : members) {
                buf.m_130130_(m.entityId);
                buf.m_130077_(m.uuid);
                buf.m_130070_(m.name);
                buf.writeFloat(m.health);
                buf.writeFloat(m.maxHealth);
                buf.m_130130_(m.armour);
                buf.m_130070_(m.className);
                buf.m_130070_(m.playingAs);
                buf.writeBoolean(m.trained);
                buf.m_130130_(m.courage);
                buf.m_130130_(m.minCourage);
                buf.m_130130_(m.tactic);
                buf.writeBoolean(m.chosen);
                buf.m_130070_(m.orderName);
                buf.m_130130_(m.loyalty);
                buf.writeBoolean(m.free);
                buf.m_130130_(m.daysPaid);
                buf.writeBoolean(m.nightShift);
                buf.m_130070_(m.weapon);
            }
        }

        @SuppressWarnings("deprecation")
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> {
                    // open true opens the squad screen with this roster, and false only refreshes
                    // the HUD's stored copy.
                    if (open) SquadScreen.open(this);
                    else com.lannoto.insanitywithothers.client.hud.SquadHud.remember(this);
                }));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ---- Server: gather + reply -----------------------------------------

    public static void send(ServerPlayer player) { send(player, true); }

    /**
     * Does nothing unless the player is in a ServerLevel. Otherwise one Roster is built and sent,
     * even if the player employs no one, in which case members is empty.
     */
    public static void send(ServerPlayer player, boolean openScreen) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        Roster out = new Roster();
        out.open = openScreen;

        List<PlayerMimic> mine = new ArrayList<>();
        // The registry object is cast through Object so it can serve as the EntityTypeTest for
        // PlayerMimic. The filter keeps only mimics that are hired and whose employer id equals
        // the player's.
        level.m_260813_((EntityTypeTest<Entity, PlayerMimic>) (Object) IWOMod.NEUTRAL_MIMIC.get(),
            m -> m.isHired() && player.m_20148_().equals(m.getEmployerId()), mine);

        for (PlayerMimic m : mine) {
            Roster.Member e = new Roster.Member();
            e.entityId = m.m_19879_();
            e.uuid = m.m_20148_();
            e.name = m.getBaseName();
            e.health = m.m_21223_();
            e.maxHealth = m.m_21233_();
            e.armour = m.m_21230_();
            e.className = m.getMilitaryClass().name();
            e.playingAs = m.fightingClass().name();
            e.trained = m.isTrainedForRole();
            e.courage = m.getCourage();
            e.minCourage = m.fightingClass().minCourage();
            e.tactic = m.tacticIndex();
            e.chosen = m.hasChosenTactic();
            e.orderName = m.getHireOrder().name();
            e.loyalty = m.getLoyalty();
            e.free = Loyalty.worksForFree(m);
            e.daysPaid = m.getHireDaysPaid();
            e.nightShift = m.isNightShift();
            e.weapon = m.m_21205_().m_41619_()
                ? "" : m.m_21205_().m_41786_().getString();
            out.members.add(e);
        }

        // Addressed with PacketDistributor.PLAYER, so only the requesting player receives their
        // roster.
        SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), out);
    }
}
