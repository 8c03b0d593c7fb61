package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionKnowledge;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.Parley;
import com.lannoto.insanitywithothers.common.entity.social.StoreWatch;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Shadow Visitors. A mimic inside one of its own buildings follows a
 * stranger who shows up there, staying close and watching, until the
 * stranger leaves, becomes trusted, or the watch runs out of patience.
 *
 * What counts as a stranger here:
 *
 * - not the player the mimic works for,
 * - not anyone the mimic trusts, either through its own relationship or
 *   through its faction's reputation for the player
 *   (PlayerInteractionConfig.SHADOW_TRUST sets the bar),
 * - not somebody another mimic has already claimed: two shadows never
 *   trail one stranger - the first claim wins, and a stale claim lapses,
 * - not while the mimic itself has a target, is captive, in bed, raiding,
 *   or out on expedition.
 *
 * Where the watch applies:
 * - the horde's own store plot: strangers anywhere on a plot owned by a
 *   group the mimic belongs to trigger it,
 * - the mimic's own house: the building containing the stranger must also
 *   contain the mimic's house position; a mimic with no house has no
 *   house-watch at all - only plots.
 *
 * After 1800 ticks the watch ends on its own. Gated by
 * PlayerInteractionConfig.SHADOW_VISITORS.
 */
public class ShadowVisitorGoal extends Goal {

    private static final double KEEP = 2.5;
    private static final double NOTICE = 14.0;
    private static final double GIVE_UP = 20.0;
    /**
     * Also the age in level game time after which another mimic may take over a claim.
     */
    private static final int PATIENCE = 900 * 2;      // ticks at ankle range - then done
    private static final int SETTLE = 40;
    private static final int CHECK_EVERY = 10;        // scan twice a second, not every tick

    /**
     * Shared by every mimic's goal and keyed by the stranger's UUID. The first claim wins, only
     * its owner removes it, and anyone may take it over once it is older than PATIENCE.
     */
    private static final Map<UUID, Claim> CLAIMED = new HashMap<>();

    private final PlayerMimic npc;
    private Player player = null;
    private KnownBuilding house = null;
    private BlockPos plotOrigin = null;
    private int ticks = 0;
    private long startedAt = 0;
    private int nextCheck = 0;

    private final Parley talk = new Parley();

    public ShadowVisitorGoal(PlayerMimic npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!PlayerInteractionConfig.SHADOW_VISITORS.get()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // nextCheck is set before the remaining checks, so a rejected scan still waits CHECK_EVERY
        // ticks.
        if (npc.f_19797_ < nextCheck) return false;
        nextCheck = npc.f_19797_ + CHECK_EVERY;

        if (npc.isCaptive() || npc.isRestingInBed()) return false;
        if (npc.m_5448_() != null || npc.isRaidingNow() || npc.isOnExpedition()) return false;

        // Only this one player is considered. If it is filtered out below, no other player is
        // tried until the next scan.
        Player found = level.m_45930_(npc, NOTICE);
        if (found == null || !found.m_6084_()
            || found.m_5833_() || found.m_7500_()) return false;
        if (worksFor(found)) return false;         // employer is never shadowed
        if (claimedByAnybodyElse(level, found)) return false;
        // This also sets house or plotOrigin, which the start log reads, so it must stay in the
        // check that leads to start.
        if (!insideOurBuilding(level, found)) return false;
        if (trusts(level, found)) return false;

        player = found;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (player == null) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (!player.m_6084_() || player.m_5833_() || player.m_7500_()) return false;
        if (npc.m_5448_() != null) return false;
        if (npc.m_20280_(player) > GIVE_UP * GIVE_UP) return false;
        if (level.m_46467_() - startedAt >= PATIENCE) return false;       // watched long enough
        // Rechecked each time, refreshing house and plotOrigin. A stranger moving from a plot into
        // the house keeps the watch going.
        if (!insideOurBuilding(level, player)) return false;
        return !trusts(level, player);             // vouched for mid-watch -> walk away
    }

    @Override
    public void m_8056_() {
        ticks = 0;
        talk.reset();
        if (npc.m_9236_() instanceof ServerLevel level) {
            // Stamped with level game time, not the goal's tick count, and not refreshed while
            // watching.
            startedAt = level.m_46467_();
            CLAIMED.put(player.m_20148_(), new Claim(npc.m_20148_(), startedAt));
        }
        IWOMod.LOGGER.info("[Shadow] {} is keeping an eye on {} inside {}",
            npc.getBaseName(), player.m_7755_().getString(),
            house != null ? house.label() : String.valueOf(plotOrigin));
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        if (player != null) {
            Claim c = CLAIMED.get(player.m_20148_());
            // Removes only our own claim, so a claim another mimic has taken over survives our
            // stop.
            if (c != null && c.mimic().equals(npc.m_20148_())) CLAIMED.remove(player.m_20148_());
        }
        player = null;
        house = null;
        plotOrigin = null;
    }

    @Override
    public void m_8037_() {
        if (player == null) return;
        ticks++;
        npc.m_21563_().m_24946_(player.m_20185_(), player.m_20188_(), player.m_20189_());

        double d = npc.m_20280_(player);
        // Squared distance against KEEP squared (6.25), so the mimic closes in beyond 2.5 blocks
        // and halts inside it.
        if (d > KEEP * KEEP) {
            if (npc.m_21573_().m_26571_()) npc.m_21573_().m_5624_(player, 1.0);
        }
        else npc.m_21573_().m_26573_();

        // 20.25 is 4.5 squared, so the line is spoken only after SETTLE ticks and while the
        // stranger is within 4.5 blocks.
        if (ticks > SETTLE && d <= 20.25) {
            talk.say(0, npc, Component.m_237115_("speech.insanitywithothers.shadow.watching"));
        }
    }

    // ------------------------------------------------------------------
    // Where we are watching
    // ------------------------------------------------------------------

    private boolean insideOurBuilding(ServerLevel level, Player player) {
        house = null;
        plotOrigin = null;
        BlockPos p = player.m_20183_();

        // A store plot owned by a group we belong to.
        StoreWatch.Owned owned = StoreWatch.owning(level, p);
        // Plots are checked before the house, so when both apply plotOrigin is set and house stays
        // null.
        if (owned != null && owned.owner().isMember(npc.m_20148_())) {
            plotOrigin = owned.plot().origin();
            return true;
        }

        // Our own house: the building around the player must hold our house position.
        if (npc.hasHouse() && npc.getHousePos() != null) {
            KnownBuilding b = BuildingAtlas.get(level).containing(level, p);
            if (b != null && b.contains(npc.getHousePos())) {
                house = b;
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Trust
    // ------------------------------------------------------------------

    private boolean trusts(ServerLevel level, Player player) {
        int need = PlayerInteractionConfig.SHADOW_TRUST.get();
        // Either the personal relationship or the faction reputation reaching the bar (inclusive)
        // counts as trust.
        if (npc.getPlayerRelationship(player) >= need) return true;

        FactionManager m = FactionManager.get(level);
        Faction f = m.getFactionOf(npc.m_20148_());
        // With no faction, only the personal relationship counts.
        if (f == null) return false;
        FactionKnowledge.Entry e = m.getKnowledge().getEntry(player.m_20148_(), f.getId());
        return e != null && e.reputation >= need;
    }

    /** Another mimic already has eyes on this one? Then we stay out of it. */
    private boolean claimedByAnybodyElse(ServerLevel level, Player player) {
        Claim c = CLAIMED.get(player.m_20148_());
        if (c == null) return false;
        // Our own claim never blocks us, so the same mimic can pick the stranger up again.
        if (c.mimic().equals(npc.m_20148_())) return false;
        // Stale claim, or one stamped after this level's clock (left from another world) - take it over.
        if (level.m_46467_() - c.at() > PATIENCE || c.at() > level.m_46467_()) {
            CLAIMED.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    private boolean worksFor(Player player) {
        java.util.UUID emp = npc.getEmployerId();
        return emp != null && emp.equals(player.m_20148_());
    }

    private record Claim(java.util.UUID mimic, long at) {}
}
