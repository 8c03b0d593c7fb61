package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.CaptiveState;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Role-based patrol behaviour.
 *
 * Law-enforcer NPCs proactively scan for WANTED PlayerMimic thieves.
 * When one is found within {@value DETECT_RANGE} blocks, the guard gives
 * chase and, once within catch range, applies the faction-stance
 * punishment (see {@link #decidePunishment}).
 *
 * Punishment by faction stance:
 *
 * <table border=1 cellpadding=4>
 *   <tr><th>Stance</th><th>Punishment</th></tr>
 *   <tr><td>PEACEFUL</td><td>Exile — teleport far away</td></tr>
 *   <tr><td>DEFENSIVE</td><td>Jail — set CaptiveState.LABOR on thief</td></tr>
 *   <tr><td>AGGRESSIVE</td><td>Execute — deal lethal damage</td></tr>
 *   <tr><td>(no faction)</td><td>Jail</td></tr>
 * </table>
 */
public class GuardGoal extends Goal {

    // How far ahead to scan for criminals
    private static final double DETECT_RANGE = 24.0;
    // Base range within which a guard can apprehend
    private static final double CATCH_RANGE  = 2.5;
    // Cooldown between guard sweeps (ticks)
    private static final int    GUARD_COOLDOWN = 100;

    private final PlayerMimic npc;
    private PlayerMimic       suspect = null;
    private int               cooldown = 0;

    public GuardGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // This only counts down while the check runs, so a guard waits about 100 of these checks
        // between sweeps.
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.isCaptive()) return false;
        if (!npc.getRole().isLawEnforcer()) return false;

        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        suspect = findWantedThief(level);
        return suspect != null;
    }

    @Override
    public boolean m_8045_() {
        // Once apprehend clears the wanted flag, this fails, so the goal stops and the sweep
        // cooldown starts after every catch.
        return suspect != null
            && suspect.m_6084_()
            && suspect.isWanted()
            && !npc.isCaptive();
    }

    @Override
    public void m_8056_() { }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        suspect = null;
        cooldown = GUARD_COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (suspect == null) return;

        npc.m_21563_().m_24946_(suspect.m_20185_(), suspect.m_20188_(), suspect.m_20189_());

        // Squared distances avoid a square root. For example, an extra 0.5 gives a 3.0-block catch
        // range, compared against 9.0.
        double distSq = npc.m_20280_(suspect);
        // Specialty may extend the catch range
        double effectiveCatch = CATCH_RANGE + MimicSpecialty.guardExtraCatchRange(npc);
        if (distSq > effectiveCatch * effectiveCatch) {
            // Chase — move toward mark
            npc.m_21573_().m_5624_(suspect, 1.35);
            // While chasing, a particle puff is emitted once every 20 ticks rather than every
            // tick.
            if (npc.f_19797_ % 20 == 0) {
                level.m_8767_(ParticleTypes.f_123792_,
                    npc.m_20185_(), npc.m_20188_() + 0.5, npc.m_20189_(), 1, 0.2, 0.2, 0.2, 0.0);
            }
        } else {
            // Within catch range — dispense punishment
            apprehend(level, suspect);
        }
    }

    // -------------------------------------------------------------------------
    // Apprehension
    // -------------------------------------------------------------------------

    private void apprehend(ServerLevel level, PlayerMimic thief) {
        npc.m_21573_().m_26573_();
        // Award XP for a successful catch
        MimicXp.completed(npc, MimicRole.GUARD, MimicRole.LEADER);

        // The punishment follows the guard's faction stance, not the thief's.
        Punishment punishment = decidePunishment(level);
        IWOMod.LOGGER.info("[PlayerMimic] Guard caught thief — punishment: {}", punishment);

        // The wanted flag is cleared whichever branch ran, including after lethal damage.
        switch (punishment) {
            case EXILE   -> exile(level, thief);
            case JAIL    -> jail(level, thief);
            case EXECUTE -> execute(level, thief);
        }

        // Clear wanted status after dealing with it
        thief.setWanted(false);
    }

    private enum Punishment { EXILE, JAIL, EXECUTE }

    private Punishment decidePunishment(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);
        Faction faction = mgr.getFactionOf(npc.m_20148_());
        if (faction == null) return Punishment.JAIL;   // no faction → default jail
        // There is no default case, so a new stance value would need its own case here.
        return switch (faction.getStance()) {
            case PEACEFUL   -> Punishment.EXILE;
            case DEFENSIVE  -> Punishment.JAIL;
            case AGGRESSIVE -> Punishment.EXECUTE;
        };
    }

    /** Teleport the thief to a random point 120–199 blocks away and strip faction ties. */
    private void exile(ServerLevel level, PlayerMimic thief) {
        // Pick a far random surface point
        double angle = npc.m_217043_().m_188500_() * Math.PI * 2;
        // The random int is 0–79, so the distance is 120–199. For example, angle 0 and dist 150
        // gives an offset of (+150, 0, 0). The int cast truncates toward zero.
        int    dist  = 120 + npc.m_217043_().m_188503_(80);
        BlockPos far = npc.m_20183_().m_7918_(
            (int)(Math.cos(angle) * dist), 0, (int)(Math.sin(angle) * dist));
        // The offset keeps the guard's Y, so the height lookup picks the top of that column as the
        // landing point.
        BlockPos safe = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, far);
        // Adding 0.5 centres the thief on the block. Yaw is kept and pitch reset to level.
        thief.m_7678_(safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5, thief.m_146908_(), 0f);
        thief.m_21573_().m_26573_();
        // Remove from faction
        FactionManager.get(level).removeFromFaction(thief.m_20148_());

        // The thief has already been moved, so these effects play at the exile spot, not where it
        // was caught.
        level.m_8767_(ParticleTypes.f_123755_,
            thief.m_20185_(), thief.m_20186_() + 1, thief.m_20189_(), 20, 0.5, 0.8, 0.5, 0.05);
        level.m_5594_(null, thief.m_20183_(), SoundEvents.f_11852_,
            SoundSource.NEUTRAL, 0.8f, 0.8f);
    }

    /** Enter the thief into LABOR captivity (forces them to work). */
    private void jail(ServerLevel level, PlayerMimic thief) {
        // Mark thief as LABOR and give a new captor reference (the guard's faction)
        FactionManager mgr = FactionManager.get(level);
        // Without a guard faction, the thief still becomes LABOR captive, but its captor faction
        // id is left unchanged.
        Faction faction = mgr.getFactionOf(npc.m_20148_());
        thief.setCaptiveState(CaptiveState.LABOR);
        if (faction != null) thief.setCaptorFactionId(faction.getId());
        level.m_5594_(null, thief.m_20183_(), SoundEvents.f_12055_,
            SoundSource.BLOCKS, 0.8f, 0.9f);
        level.m_8767_(ParticleTypes.f_123792_,
            thief.m_20185_(), thief.m_20188_(), thief.m_20189_(), 4, 0.3, 0.3, 0.3, 0.0);
    }

    /** Deal lethal damage. */
    private void execute(ServerLevel level, PlayerMimic thief) {
        level.m_5594_(null, thief.m_20183_(), SoundEvents.f_12313_,
            SoundSource.NEUTRAL, 1.0f, 0.8f);
        level.m_8767_(ParticleTypes.f_123797_,
            thief.m_20185_(), thief.m_20188_(), thief.m_20189_(), 12, 0.3, 0.4, 0.3, 0.2);
        // Deal twice the thief's max health as damage
        thief.m_6469_(npc.m_9236_().m_269111_().m_269333_(npc), thief.m_21233_() * 2f);
    }

    // -------------------------------------------------------------------------
    // Finder
    // -------------------------------------------------------------------------

    private PlayerMimic findWantedThief(ServerLevel level) {
        // The search area is a box grown 24 blocks on each side, so its corners reach farther than
        // 24. Returns null when nothing matches. On equal distances, the first match is kept.
        List<PlayerMimic> nearby = level.m_6443_(
            PlayerMimic.class,
            npc.m_20191_().m_82400_(DETECT_RANGE),
            m -> m != npc && m.m_6084_() && m.isWanted());
        PlayerMimic closest = null;
        double best = Double.MAX_VALUE;
        for (PlayerMimic m : nearby) {
            double d = npc.m_20280_(m);
            if (d < best) { best = d; closest = m; }
        }
        return closest;
    }
}
