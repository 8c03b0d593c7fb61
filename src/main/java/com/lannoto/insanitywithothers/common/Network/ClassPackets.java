package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.client.screen.ScholarClassScreen;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Teaching. The player asks a Scholar for its register ({@link Ask}), receives it
 *  ({@link Open}), and chooses who attends the class ({@link Enrol} toggles one pupil).
 *
 *  The pupil list is computed server-side from the player's own payroll; the client is
 *  trusted with nothing. */
public final class ClassPackets {
    private ClassPackets() {}

    /** Client -> server: show me this Scholar's register. */
    public static class Ask {
        /**
         * The id of the Scholar entity. It is looked up in the sender's own level, so an id from
         * another level finds nothing.
         */
        public int entityId;

        public Ask() {}
        public Ask(int entityId) { this.entityId = entityId; }
        public Ask(FriendlyByteBuf buf) {
            entityId = buf.m_130242_();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
        }
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // Any failed check drops the request silently. The sender must exist, and the id
                // must name a PlayerMimic. The mimic must be within 8 blocks (the distance is
                // squared, so 64.0 is 8 × 8), and this player must have hired it as a Scholar.
                ServerPlayer p = ctx.get().getSender(); if (p == null) return;
                Entity e = p.m_284548_().m_6815_(entityId);
                if (!(e instanceof PlayerMimic scholar)) return;
                if (p.m_20280_(scholar) > 64.0) return;
                if (!ownsScholar(p, scholar)) return;
                sendList(p, scholar);
            });
            ctx.get().setPacketHandled(true); return true;
        }
    }

    public static class Pupil {
        /**
         * The nil UUID is only a default, because sendList always fills in a real mimic's id.
         */
        public UUID    id       = new UUID(0, 0);
        public String  name     = "";
        public String  role     = "";                 // a lang key
        public int     level    = 0;
        public boolean enrolled = false;
        /**
         * Distance from the Scholar in whole blocks, rounded. It is used as the second sort key.
         */
        public int     blocks   = 0;
    }

    /** Server -> client: this Scholar's state and its list. */
    public static class Open {
        public int entityId;
        public int level;
        public int xpPerMin;
        public int seats;
        public boolean roomMarked;
        public boolean onDuty;
        public List<Pupil> pupils = new ArrayList<>();

        public Open() {}
        /**
         * Fields are read in exactly the order encode writes them. Changing one side alone
         * misaligns every later field.
         */
        public Open(FriendlyByteBuf buf) {
            entityId = buf.m_130242_();
            level    = buf.m_130242_();
            xpPerMin = buf.m_130242_();
            seats    = buf.m_130242_();
            roomMarked = buf.readBoolean();
            onDuty     = buf.readBoolean();
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                Pupil r = new Pupil();
                r.id         = buf.m_130259_();
                // These length limits must match the ones in encode.
                r.name       = buf.m_130136_(64);
                r.role       = buf.m_130136_(128);
                r.level      = buf.m_130242_();
                r.enrolled   = buf.readBoolean();
                r.blocks      = buf.m_130242_();
                pupils.add(r);
            }
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.m_130130_(level);
            buf.m_130130_(xpPerMin);
            buf.m_130130_(seats);
            buf.writeBoolean(roomMarked);
            buf.writeBoolean(onDuty);
            buf.m_130130_(pupils.size());
            for (Pupil r : pupils) {
                buf.m_130077_(r.id);
                buf.m_130072_(r.name, 64);
                buf.m_130072_(r.role, 128);
                // A negative level or distance goes out as 0, so the reader never receives a
                // negative here.
                buf.m_130130_(Math.max(0, r.level));
                buf.writeBoolean(r.enrolled);
                buf.m_130130_(Math.max(0, r.blocks));
            }
        }
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            // DistExecutor keeps the client-only screen class from loading when this runs on a
            // dedicated server.
            ctx.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(
                            Dist.CLIENT,
                            () -> () -> ScholarClassScreen.accept(this)));
            ctx.get().setPacketHandled(true); return true;
        }
    }

    /** Client -> server: the answer. The nil UUID as {@code pupil} teaches no one. */
    public static class Enrol {
        public int  entityId;
        public UUID pupil = new UUID(0, 0);

        public Enrol() {}
        public Enrol(int entityId, UUID pupil) { this.entityId = entityId; this.pupil = pupil; }
        public Enrol(FriendlyByteBuf buf) {
            entityId = buf.m_130242_();
            pupil    = buf.m_130259_();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.m_130077_(pupil);
        }
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender(); if (p == null) return;
                Entity e = p.m_284548_().m_6815_(entityId);
                if (!(e instanceof PlayerMimic scholar)) return;
                if (p.m_20280_(scholar) > 64.0) return;
                if (!ownsScholar(p, scholar)) return;
                // The nil UUID means "teach no one at all": release every student and clear the list.
                if (pupil.equals(new UUID(0, 0))) {
                    // The loop walks a copy, so releasing students cannot disturb iteration over
                    // the Scholar's list. The list is then emptied in one go.
                    for (UUID id : new ArrayList<>(scholar.getStudents()))
                        release(p, id);
                    scholar.clearStudents();
                } else {
                    // The pupil must be loaded in the player's level and either employed by this
                    // player or already enrolled with this Scholar, so it can still be unenrolled.
                    // Otherwise the player gets a message and nothing changes, and no fresh list
                    // is sent back.
                    Entity who = p.m_284548_().m_8791_(pupil);
                    if (!(who instanceof PlayerMimic student)
                            || (!employs(p, student) && !scholar.isStudent(pupil))) {
                        p.m_5661_(Component.m_237115_(
                                "chat.insanitywithothers.teach.not_yours"), true);
                        return;
                    }
                    // Enrolling summons the student; unenrolling releases it.
                    if (scholar.toggleStudent(pupil)) summon(scholar, student);
                        else release(p, pupil);
                }
                // This runs after every change, releases included, so each remaining loaded
                // student is sent to this Scholar again.
                refreshSummons(p.m_284548_(), scholar);
                sendList(p, scholar);
            });
            ctx.get().setPacketHandled(true); return true;
        }

        /** Releases a student from class. */
        private static void release(ServerPlayer p, UUID id) {
            // A student that is not loaded is left untouched, since only loaded mimics are
            // released.
            if (p.m_284548_().m_8791_(id) instanceof PlayerMimic m)
                m.summonToClass(null);
        }

        /** Summons a student to the Scholar's class. */
        private static void summon(PlayerMimic scholar, PlayerMimic student) {
            student.summonToClass(scholar.m_20148_());
        }
    }

    /** Summons every currently loaded student to the Scholar's class again. */
    public static void refreshSummons(ServerLevel sl, PlayerMimic scholar) {
        // Students not loaded in this level are skipped and keep their place on the list.
        for (UUID id : scholar.getStudents())
            if (sl.m_8791_(id) instanceof PlayerMimic student)
                student.summonToClass(scholar.m_20148_());
    }

    /** Build and send this Scholar's list: every loaded, living mimic the player employs,
     *  plus any loaded student not already among them. */
    private static void sendList(ServerPlayer p, PlayerMimic scholar) {
        Open reply = new Open();
        reply.entityId   = scholar.m_19879_();
        reply.level      = scholar.getLevel();
        MimicTradeBonus.Who who = MimicTradeBonus.Who.of(scholar);
        reply.xpPerMin   = MimicTradeBonus.scholarTeachXp(who);
        reply.seats      = MimicTradeBonus.scholarStudents(who);
        reply.roomMarked = scholar.classroomCentre() != null;
        reply.onDuty     = scholar.isHired() && scholar.getHireOrder() == HireOrder.TEACH;

        // The Scholar itself is excluded, and only living mimics employed by this player qualify.
        List<PlayerMimic> found = new ArrayList<>(
                p.m_284548_().m_143280_(EntityTypeTest.m_156916_(PlayerMimic.class),
                        o -> o != scholar && o.m_6084_() && employs(p, o)));
        // Enrolled students are added even if no longer employed or alive, so they still appear
        // and can be unenrolled. The contains check prevents listing anyone twice.
        for (UUID id : scholar.getStudents())
            if (p.m_284548_().m_8791_(id) instanceof PlayerMimic m && !found.contains(m))
                found.add(m);

        IWOMod.LOGGER.info(
                "[Scholar] register for {} (lvl {}): {} on the payroll, {} enrolled, "
                        + "{} seats, {} XP/min, classroom {}, order {}",
                scholar.getBaseName(), scholar.getLevel(), found.size(),
                scholar.getStudents().size(), reply.seats, reply.xpPerMin,
                reply.roomMarked ? scholar.classroomCentre() : "NOT MARKED",
                scholar.isHired() ? scholar.getHireOrder() : "not hired");

        for (PlayerMimic m : found) {
            Pupil r = new Pupil();
            r.id         = m.m_20148_();
            r.name       = m.getBaseName();
            r.role       = m.getRole().titleKey();
            r.level      = m.getLevel();
            r.enrolled   = scholar.isStudent(m.m_20148_());
            // Example: a squared distance of 6.76 has root 2.6 and is shown as 3 blocks.
            r.blocks     = (int) Math.round(Math.sqrt(scholar.m_20280_(m)));
            reply.pupils.add(r);
        }
        // Enrolled pupils first, then nearest first.
        reply.pupils.sort(Comparator
                .comparing((Pupil r) -> !r.enrolled)
                .thenComparingInt(r -> r.blocks));
        SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), reply);
    }

    /** Is this a Scholar hired by {@code p}. */
    private static boolean ownsScholar(ServerPlayer p, PlayerMimic m) {
        // Role, hire and employer must all match. A null employer id fails the comparison rather
        // than throwing, because equals is called on the player's UUID.
        return m.getRole() == MimicRole.SCHOLAR && m.isHired()
                && p.m_20148_().equals(m.getEmployerId());
    }

    /** Is this someone {@code p} employs — to be walked to a classroom, or recalled from it —
     *  of any trade. Distinct from {@link #ownsScholar}, which is only the Scholar itself. */
    private static boolean employs(ServerPlayer p, PlayerMimic m) {
        // Any role qualifies here. A null employer id simply fails, as in ownsScholar.
        return m.isHired() && p.m_20148_().equals(m.getEmployerId());
    }
}
