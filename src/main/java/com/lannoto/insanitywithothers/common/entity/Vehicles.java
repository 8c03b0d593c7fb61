package com.lannoto.insanitywithothers.common.entity;

import com.lannoto.insanitywithothers.IWOMod;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * How a mimic finds, boards, steers and leaves boats and minecarts.
 */
public final class Vehicles {

    private Vehicles() {}

    /** Search radius for a free vehicle. */
    public static final double LOOK_FOR_ONE = 12.0;

    /** Idle ticks in a still vehicle before the mimic gets out. */
    private static final int STRANDED = 160;

    /** Horizontal speed pushed onto a steered vehicle each call. */
    private static final double DRIVE = 0.22;

    public static boolean isVehicle(Entity e) {
        return e instanceof Boat || e instanceof AbstractMinecart;
    }

    public static boolean hasRoom(Entity vehicle) {
        if (vehicle == null || !vehicle.m_6084_()) return false;
        // A boat takes two, a minecart one.
        int max = vehicle instanceof Boat ? 2 : 1;
        // Full when the passenger count reaches the seat limit: 2 in a boat, 1 in a minecart.
        return vehicle.m_20197_().size() < max;
    }

    /** The vehicle the player is riding, if it has a free seat. */
    public static Entity seatBeside(Player who) {
        Entity v = who == null ? null : who.m_20202_();
        return isVehicle(v) && hasRoom(v) ? v : null;
    }

    /** The nearest vehicle within {@code radius} that still has room. */
    public static Entity nearestFree(ServerLevel level, PlayerMimic npc, double radius) {
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : level.m_6249_(npc, new AABB(npc.m_20183_()).m_82400_(radius), Vehicles::isVehicle)) {
            if (!hasRoom(e)) continue;
            double d = npc.m_20280_(e);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /** Climbs in if the vehicle has room and is close enough. */
    public static boolean board(PlayerMimic npc, Entity vehicle) {
        if (vehicle == null || !hasRoom(vehicle)) return false;
        if (npc.m_20280_(vehicle) > 6.25) return false;     // 2.5 blocks
        boolean on = npc.m_20329_(vehicle);
        if (on) {
            // The idle count is cleared on boarding so each ride's stranded count starts from
            // zero.
            npc.m_21573_().m_26573_();
            npc.setVehicleIdleTicks(0);
            IWOMod.LOGGER.info("[Vehicle] {} climbs into a {}",
                    npc.getLogName(), vehicle instanceof Boat ? "boat" : "minecart");
        }
        return on;
    }

    /** Pushes the vehicle horizontally toward {@code target} and turns it to face it. */
    public static void steer(Entity vehicle, Vec3 target) {
        if (vehicle == null || target == null) return;
        Vec3 to = new Vec3(target.f_82479_ - vehicle.m_20185_(), 0, target.f_82481_ - vehicle.m_20189_());
        double len = to.m_82553_();
        // Below this distance the heading is undefined and the scale factor would blow up.
        if (len < 1.0E-3) return;
        // Scales the offset to length 0.22. For example, an offset of (3, 0, 4) has length 5 and
        // gives a push of (0.132, 0, 0.176).
        Vec3 push = to.m_82490_(DRIVE / len);
        Vec3 now = vehicle.m_20184_();
        // Keeps 60% of the horizontal velocity and adds the push. If nothing else acts, repeated
        // calls settle near 0.22 / 0.4 = 0.55. The vertical speed is left as it is.
        vehicle.m_20334_(now.f_82479_ * 0.6 + push.f_82479_, now.f_82480_, now.f_82481_ * 0.6 + push.f_82481_);
        // With this atan2 order, a target due +Z gives 0° and a target due +X gives -90°.
        vehicle.m_146922_((float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)));
        vehicle.f_19812_ = true;
    }

    public static boolean shouldDismount(ServerLevel level, PlayerMimic npc, Entity vehicle) {
        return dismountReason(level, npc, vehicle) != null;
    }

    /** Why the mimic should get out, or {@code null} if it should stay. */
    public static String dismountReason(ServerLevel level, PlayerMimic npc, Entity vehicle) {
        if (vehicle == null) return null;
        if (!vehicle.m_6084_()) return "the boat is gone";
        boolean drowning = npc.m_204029_(FluidTags.f_13131_) || npc.m_20146_() <= 0;
        // Hurt, drowning and an active target are checked first, so they end a ride even when a
        // player is aboard.
        if (npc.f_20916_ > 0) return "something is hurting it";
        if (drowning) return "it is drowning";
        if (npc.m_5448_() != null && npc.m_5448_().m_6084_()) return "there is fighting to do";

        // Riding with a player: stay, however still.
        if (vehicle.m_20197_().stream().anyMatch(p -> p instanceof Player)) {
            npc.setVehicleIdleTicks(0);
            return null;
        }
        // Aground: no water at or under the boat, and it is on the ground.
        if (vehicle instanceof Boat b
                && !level.m_6425_(b.m_20183_()).m_205070_(FluidTags.f_13131_)
                && !level.m_6425_(b.m_20183_().m_7495_()).m_205070_(FluidTags.f_13131_)
                && b.m_20096_()) return "the boat is aground";

        if (vehicle.m_20184_().m_165925_() > 1.0E-4) {
            npc.setVehicleIdleTicks(0);
            return null;
        }
        // Still: count idle ticks until it has been stranded long enough.
        return npc.bumpVehicleIdleTicks() > STRANDED ? "it is going nowhere" : null;
    }

    /** Gets out of the current vehicle and logs why. */
    public static void dismount(PlayerMimic npc, String why) {
        // Read before getting out, so the log can still name the vehicle type.
        Entity v = npc.m_20202_();
        if (v == null) return;
        npc.m_8127_();
        npc.setVehicleIdleTicks(0);
        IWOMod.LOGGER.info("[Vehicle] {} gets out of the {} — {}",
                npc.getLogName(), v instanceof Boat ? "boat" : "minecart", why);
    }
}
