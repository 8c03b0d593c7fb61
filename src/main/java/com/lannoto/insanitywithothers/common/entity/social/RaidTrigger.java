package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.core.MimicConfig;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Watches the towns and raids the player the way the player raids them.
 *
 * The attack itself is {@link RaidSession}'s, the party is {@link Muster}'s,
 * and {@link RaidCooldown} keeps a town from coming back for the same player
 * too soon.
 *
 * <p>Every 200 ticks a level's players are checked: anyone not already being
 * raided and with a base to march on is weighed against every town that has
 * a home, and the first town with cause and hands to spare sets out.</p>
 */
public final class RaidTrigger {

    private RaidTrigger() {}

    /** How often, in ticks, each level is scanned. */
    private static final int SCAN_TICKS = 200;

    /**
     * How long a town whose muster for a far march came up empty waits
     * before trying again.
     */
    private static final long FAR_RETRY_TICKS = 6000L;
    /**
     * Faction id to the game time of that town's last empty far muster. It is read in launch to
     * hold off a retry.
     */
    private static final java.util.Map<java.util.UUID, Long> FAR_REFUSED =
            new java.util.HashMap<>();

    /** Towns farther than this from the player's base never march on it, however much they hate them. */
    private static final double MARCH_RANGE = 900.0;

    private static final int TICK_MARGIN = 24;

    /** Aggressive towns may raid players whose base is this close, on a small roll each scan. */
    private static final double BANDIT_RANGE = 160.0;
    /**
     * Drawn once per eligible town and player each scan. 0.004 is one chance in 250, so about 250
     * scans × 200 ticks = 50,000 ticks on average.
     */
    private static final float   BANDIT_ROLL = 0.004f;

    /** The death cap handed to every raid on a player. */
    private static final int DEATH_CAP = 3;

    /**
     * Counts down per dimension, so each level is scanned on its own schedule.
     */
    private static final Map<ResourceLocation, Integer> COUNTDOWN = new HashMap<>();

    public static void tick(ServerLevel level) {
        if (!MimicConfig.ENABLE_RAIDS.get()) return;
        // The level's key is absent on the first call, so merge yields -1 and the scan runs at
        // once. It is then reset to 200, so the next scan comes on the 200th call after.
        int left = COUNTDOWN.merge(level.m_46472_().m_135782_(), -1, Integer::sum);
        if (left > 0) return;
        COUNTDOWN.put(level.m_46472_().m_135782_(), SCAN_TICKS);

        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            // A player already being raided is not being scanned — and that is
            // not the same as not needing a reason: they are owed one.
            if (RaidSession.isRaided(p.m_20148_())) { note(p, "already being raided"); continue; }

            // A base that cannot be marched on gets its reason logged.
            PlayerHome.Refusal no = PlayerHome.refuse(level, p);
            // The refusal is asked for before the home, so its reason reaches the log. A null home
            // without a refusal still gets a plainer reason.
            if (no != null) { note(p, "no base to march on — " + no.why); continue; }

            BlockPos home = PlayerHome.of(level, p);
            if (home == null) { note(p, "no base to march on"); continue; }
            consider(level, p, home);
        }
    }

    /** Last reason logged per player, and when, so a repeated reason is not logged every scan. */
    private static final Map<java.util.UUID, Long>    LAST_NOTE = new java.util.HashMap<>();
    private static final Map<java.util.UUID, String>  LAST_WHY  = new java.util.HashMap<>();

    /** Tell the log why nobody is coming — but not all the time, since the scan repeats. */
    private static void note(ServerPlayer p, String why) {
        long now = p.m_9236_().m_46467_();
        Long last = LAST_NOTE.get(p.m_20148_());
        // The gap is measured against the last reason actually logged. The same reason waits
        // 12,000 ticks, while a different one may log after 1,200.
        long gap = why.equals(LAST_WHY.get(p.m_20148_())) ? 12_000L : 1_200L;   // ten minutes, or one
        // A player with no earlier note is always logged.
        if (last == null || now - last >= gap) {
            LAST_NOTE.put(p.m_20148_(), now);
            LAST_WHY.put(p.m_20148_(), why);
            IWOMod.LOGGER.info("[RaidTrigger] nobody is coming for {}: {}", p.m_7755_().getString(), why);
        }
    }

    private static void consider(ServerLevel level, ServerPlayer p, BlockPos home) {
        FactionManager mgr = FactionManager.get(level);
        RaidCooldown cd = RaidCooldown.get(level);

        // Keep the best reason nobody is coming, so the log can say why.
        int floor = PlayerInteractionConfig.PLAYER_RAID_HATRED_FLOOR.get();
        // Each later town with a reason overwrites this, so the log shows the last town's reason,
        // not the strongest. A town at standing 0 or above that is not chosen leaves it unchanged.
        String bestExcuse = "no town within reach has any quarrel with you";
        for (Faction f : mgr.getAllFactions()) {
            if (!f.hasHome()) continue;
            // Checked before standing and distance, so a cooling town is reported even if it is
            // out of reach.
            if (!cd.allows(level, p.m_20148_(), f.getId())) {
                bestExcuse = f.getName() + " would, but is still cooling off ("
                        + cd.daysLeft(level, p.m_20148_(), f.getId()) + " day(s) left)";
                continue;
            }

            long[] h = f.getHome();
            double dx = home.m_123341_() - h[0], dz = home.m_123343_() - h[2];
            double distSq = dx * dx + dz * dz;

            FactionKnowledge.Entry e = mgr.getKnowledge().getEntry(p.m_20148_(), f.getId());
            // A player this town has never met counts as 0. That is above a negative floor, so
            // they are never provoked.
            int standing = (e == null) ? 0 : e.reputation;

            // Two ways to be chosen: they hate you and your base is near, or
            // they are a bandit town that fancies you while your base is close
            // to theirs.
            boolean provoked = standing <= floor && distSq <= MARCH_RANGE * MARCH_RANGE;
            // Only considered when not provoked. Because of the short-circuit, the random roll is
            // drawn only when every other condition holds. 160 blocks means distSq ≤ 25,600.
            boolean bandit   = !provoked
                            && PlayerInteractionConfig.BANDIT_RAIDS_ON_PLAYERS.get()
                            && f.isAggressive()
                            && distSq <= BANDIT_RANGE * BANDIT_RANGE
                            && level.m_213780_().m_188501_() < BANDIT_ROLL;

            if (!provoked && !bandit) {
                // Still worth saying why not.
                if (standing <= floor) {
                    bestExcuse = f.getName() + " hates you (" + standing + ") but is "
                            + (int) Math.sqrt(distSq) + " blocks away — past the 900 they will march";
                } else if (standing < 0) {
                    bestExcuse = f.getName() + " dislikes you (" + standing + ") but not yet enough — the floor is " + floor;
                }
                continue;
            }
            // Bandits go out as if at standing -70, whatever their real standing, and secondsFor
            // turns that into the raid's length. The first town that launches ends the scan for
            // this player, so at most one town sets out per scan.
            if (launch(level, p, f, provoked ? standing : -70, provoked)) return;
            // Nobody could be spared — try the next grudge rather than going quiet.
            bestExcuse = f.getName() + " wanted to come but could spare nobody";
        }
        note(p, bestExcuse);
    }

    /**
     * Muster a party and start marching on the player's base. Returns whether
     * anybody went.
     */
    static boolean launch(ServerLevel level, ServerPlayer p, Faction f, int standing, boolean provoked) {
        // Measured from where the player stands, not from the base used for choosing the town.
        boolean far = f.hasHome() && distanceToTown(level, p, f) > simulatedRadius(level);

        // A town too far to walk whose last muster came up empty waits
        // before trying again.
        long now = level.m_46467_();
        Long refusedAt = FAR_REFUSED.get(f.getId());
        // A negative difference (game time behind the stored value) lets the retry through. For
        // example, refused at 10,000 means held off until 16,000.
        if (far && refusedAt != null && now - refusedAt >= 0 && now - refusedAt < FAR_RETRY_TICKS)
            return false;
        Muster.Party party = Muster.pick(level, f, true, far);
        if (!party.any()) {
            // Only far musters are remembered. An empty near muster may try again next scan.
            if (far) FAR_REFUSED.put(f.getId(), now);
            IWOMod.LOGGER.info("[RaidTrigger] {} would raid {} but did not: {}",
                    f.getName(), p.m_7755_().getString(), party.refusal());
            return false;
        }

        RaidTarget target = new RaidTarget.PlayerBase(p.m_20148_());
        RaidSession.Raid raid = RaidSession.begin(level, p, target,
                RaidSession.secondsFor(standing), DEATH_CAP, f.getName());
        raid.setAttackerFaction(f.getId());

        // A town beyond the simulation distance would never arrive on foot,
        // so its party is set down at the edge of the ticked area instead.
        int staged = stageIfTooFar(level, p, f, party.marching());

        // Staging runs first, so the party is sent from where it was set down.
        for (PlayerMimic m : party.marching()) {
            m.sendOnRaid(target);
            RaidSession.join(p.m_20148_(), m);
        }
        // Tell the raid whether its party was staged.
        raid.setStaged(staged > 0);
        // The cooldown starts only when someone actually set out.
        RaidCooldown.get(level).raided(level, p.m_20148_(), f.getId());

        p.m_213846_(Component.m_237110_(provoked
                ? "raid.insanitywithothers.muster_provoked"
                : "raid.insanitywithothers.muster_bandit", f.getName()));
        IWOMod.LOGGER.info("[RaidTrigger] {} musters {} against {} — {} (standing {}), {} on the ground once they arrive{}",
                f.getName(), party.size(), p.m_7755_().getString(),
                provoked ? "provoked" : "bandits", standing,
                RaidSession.secondsFor(standing), staged > 0 ? ", " + staged + " staged at the edge of the tick ring" : "");
        return true;
    }

    /**
     * If the town is beyond the simulation distance, set the party down at
     * the edge of it, on the line from the player toward their town.
     *
     * @return how many were set down at the edge, or 0 if the whole march was left to walk.
     */
    private static int stageIfTooFar(ServerLevel level, ServerPlayer p, Faction f, java.util.List<PlayerMimic> party) {
        int radius = simulatedRadius(level);
        long[] h = f.getHome();
        double dx = h[0] - p.m_20185_(), dz = h[2] - p.m_20189_();
        double townDist = Math.sqrt(dx * dx + dz * dz);
        // Compared in full blocks against the margin-reduced radius.
        if (townDist <= radius) return 0;                     // close enough to walk

        // Aim at the edge of the ring toward the town, turning a few degrees
        // at a time in case that spot is someone's building or under fluid.
        double len = Math.max(0.001, townDist);
        double ux = dx / len, uz = dz / len;
        BlockPos spot = null;
        BuildingAtlas atlas = BuildingAtlas.get(level);
        // Turns of 0, 12, 24, 36, 48 and 60 degrees, all to one side. If none is clear, nobody is
        // staged.
        for (int attempt = 0; attempt < 6 && spot == null; attempt++) {
            double turn = Math.toRadians(attempt * 12);
            double rx = ux * Math.cos(turn) - uz * Math.sin(turn);
            double rz = ux * Math.sin(turn) + uz * Math.cos(turn);
            // The aim is radius blocks from the player at the player's height, and the heightmap
            // then finds the surface there.
            BlockPos aim = BlockPos.m_274561_(p.m_20185_() + rx * radius, p.m_20186_(), p.m_20189_() + rz * radius);
            BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, aim);
            // The spot is skipped if it lies inside a building the atlas knows, or if the block
            // beneath the surface holds fluid.
            if (atlas.containing(level, ground) != null) continue;
            if (!level.m_6425_(ground.m_7495_()).m_76178_()) continue;
            spot = ground;
        }
        if (spot == null) {
            IWOMod.LOGGER.info("[RaidTrigger] {} is {} blocks away and no clear ground was found at the edge of the tick ring — they stay home",
                    f.getName(), (int) townDist);
            return 0;
        }

        // Set them down as a band: rows of three behind the chosen spot.
        int moved = 0;
        for (PlayerMimic m : party) {
            // The offsets run along the world x and z axes, not the line to the town. For example,
            // the fifth raider (index 4) goes to side 1, row 1, at spot + (1, 0, 1).
            int side = (moved % 3), row = (moved / 3);
            BlockPos at = spot.m_7918_(side, 0, row);
            BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);
            // Recorded before the move, while the raider still stands at its old position.
            m.rememberStagedFrom(m.m_20183_());
            // +0.5 puts each raider in the middle of its block.
            m.m_6021_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5);
            moved++;
        }
        IWOMod.LOGGER.info("[RaidTrigger] {} is {} blocks from {} — {} raider(s) staged at {} ({} blocks out, the edge of a {}-chunk simulation distance)",
                f.getName(), (int) townDist, p.m_7755_().getString(), moved, spot, radius,
                level.m_7654_().m_6846_().m_184213_());
        return moved;
    }

    /** Straight-line distance, ignoring height, from the player to the faction's home. */
    public static double distanceToTown(ServerLevel level, ServerPlayer p, Faction f) {
        long[] h = f.getHome();
        double dx = h[0] - p.m_20185_(), dz = h[2] - p.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * How far around a player the server simulates, in blocks, less a
     * margin, and never under 48.
     */
    public static int simulatedRadius(ServerLevel level) {
        int chunks = level.m_7654_().m_6846_().m_184213_();
        // At 10 chunks this is 160 - 24 = 136 blocks. At 4 chunks it is 40, raised to 48.
        return Math.max(48, chunks * 16 - TICK_MARGIN);
    }
}
