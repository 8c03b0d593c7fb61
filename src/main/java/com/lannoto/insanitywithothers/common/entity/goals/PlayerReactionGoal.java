package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionKnowledge;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.event.PlayerGrudgeHandler;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * How a {@link PlayerMimic} reacts to a nearby player: it watches them, warms to
 * a player who stays close without tampering, pushes away one who meddles near
 * its house (turning hostile after too many pushes), and may gift food to a
 * liked player.
 * Heart or angry-villager particles may show its mood every 2 seconds.
 */
public class PlayerReactionGoal extends Goal {

    private final PlayerMimic npc;

    private static final double REACT_RANGE   = 6.0;
    private static final double PERSONAL_SPACE = 2.5;

    private static final int PUSH_COOLDOWN = 30;  // ticks between forced pushes
    private static final int MOOD_TICK     = 40;  // ticks between relationship updates
    private static final int GIFT_COOLDOWN = 2400; // ~2 min between gifts

    /**
     * Relationship (or faction reputation) at or below which a mimic is hostile.
     */
    public static final int HOSTILE_THRESHOLD = -80;

    /**
     * Whether this mimic treats the player as hostile. Use this instead of
     * {@code getPlayerRelationship(p) <= HOSTILE_THRESHOLD} at any site that
     * decides whether to attack, anger, hunt, or treat the player as an
     * intruder.
     *
     * Order matters:
     *   1. Personal rep at or below {@link #HOSTILE_THRESHOLD} → hostile.
     *   2. No player → not hostile.
     *   3. Player is the mimic's boss → never hostile to them.
     *   4. PlayerGrudgeHandler.isBornHostileNature returns true → hostile.
     *   5. Faction knowledge puts the player's reputation with this mimic's
     *      faction at or below {@link #HOSTILE_THRESHOLD} → hostile.
     */
    public static boolean isHostileTo(PlayerMimic npc, Player p) {
        // Personal relationship is tested before the employer exemption, so even the employer
        // counts as hostile once their personal value is at or below -80.
        if (npc.getPlayerRelationship(p) <= HOSTILE_THRESHOLD) return true;
        if (p == null) return false;

        UUID boss = npc.getEmployerId();
        if (boss != null && boss.equals(p.m_20148_())) return false;

        if (PlayerGrudgeHandler.isBornHostileNature(npc)) return true;

        if (npc.m_9236_() instanceof ServerLevel sl) {
            FactionManager mgr = FactionManager.get(sl);
            Faction f = mgr.getFactionOf(npc.m_20148_());
            if (f == null) return false;
            FactionKnowledge.Entry e = mgr.getKnowledge().getEntry(p.m_20148_(), f.getId());
            // Only the player's standing with this mimic's own faction counts. A player with no
            // entry for it is not hostile.
            return e != null && e.reputation <= HOSTILE_THRESHOLD;
        }
        return false;
    }

    private Player nearbyPlayer      = null;
    private int    pushTimer         = 0;
    private int    pushCount         = 0;
    private int    moodTimer         = 0;
    private int    presenceTimer     = 0;
    private int    giftTimer         = 0;
    private int    warningTicks      = 0;

    private static final int HOSTILE_FIGHT_TICKS = 600;

    public PlayerReactionGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Every poll refreshes nearbyPlayer. The closest eligible player wins, and on a tie the
        // first one listed is kept.
        nearbyPlayer = findNearbyPlayer();
        return nearbyPlayer != null;
    }

    @Override
    public boolean m_8045_() {
        return nearbyPlayer != null
            && nearbyPlayer.m_6084_()
            && npc.m_20280_(nearbyPlayer) < 72.0;
    }

    @Override
    public void m_8056_() {
        pushTimer = 0;
        moodTimer = 0;
    }

    @Override
    public void m_8041_() {
        nearbyPlayer = null;
        // Clearing pushCount gives a returning player a fresh allowance of pushes. presenceTimer
        // and giftTimer are kept.
        pushCount    = 0;
        warningTicks = 0;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (nearbyPlayer == null) return;

        // Face the player
        npc.m_21563_().m_24946_(
            nearbyPlayer.m_20185_(), nearbyPlayer.m_20188_(), nearbyPlayer.m_20189_());

        // Record faction knowledge on every tick of contact
        if (npc.m_9236_() instanceof ServerLevel sl) {
            FactionManager mgr = FactionManager.get(sl);
            Faction f = mgr.getFactionOf(npc.m_20148_());
            if (f != null) {
                mgr.discoverFaction(nearbyPlayer.m_20148_(), f.getId(), 1, level);
                // Once per mood tick, nudge the faction's reputation in the direction of the
                // member's personal mood toward the player (not at all at 0)
                if (moodTimer + 1 >= MOOD_TICK) mgr.getKnowledge().adjustReputation(
                    nearbyPlayer.m_20148_(), f.getId(),
                    npc.traitScaleReputationNudge(
                        Integer.signum(npc.getPlayerRelationship(nearbyPlayer))));
            }
        }

        // Relationship update and mood particles every MOOD_TICK ticks
        moodTimer++;
        if (moodTimer >= MOOD_TICK) {
            moodTimer = 0;
            updateRelationship(level);
            showMoodParticles(level);
        }

        // giftTimer counts every tick, hostile ones included, and stopping the goal never resets
        // it. The 2400-tick (two minute) gift cooldown therefore carries across players and
        // engagements.
        giftTimer++;

        // A hostile mimic skips the persona-driven reactions entirely.
        if (isHostileTo(npc, nearbyPlayer)) {
            // Escalate unless this player is already the grudge target.
            if (npc.getGrudgeTarget() != nearbyPlayer) {
                // Escalating only when this player is not yet the grudge target keeps the sound,
                // particles and log from repeating on every tick of a fight.
                escalateToCombat(level);
            }
            // This return skips tampering and gift handling, but the mood update above has already
            // run this tick.
            return;
        }

        int  personality  = npc.getPersonality();
        boolean tampering = isPlayerTampering(level);

        if (tampering) {
            handleTampering(level, personality);
        } else {
            handlePeacefulPlayer(level, personality);
            // Reset the push count once the player has backed off
            if (npc.m_20280_(nearbyPlayer) > 12.5) pushCount = 0;
        }
    }

    private void handleTampering(ServerLevel level, int personality) {
        switch (personality) {
            case 0 -> {
                // Very friendly — don't push, just show hearts
                if (npc.getPlayerRelationship(nearbyPlayer) > 40) {
                    showHearts(level);
                    // break leaves the switch, so a liked player is never pushed or counted
                    // however long they tamper.
                    break;
                }
                // Personality 0 allows four pushes, 1 allows two and any other value one.
                // pushCount rises only when a shove actually fires, not on every tampering tick.
                if (pushCount < 4) {
                    pushPlayer(level);
                } else {
                    escalateToCombat(level);
                }
            }
            case 1 -> {
                if (pushCount < 2) {
                    pushPlayer(level);
                } else {
                    escalateToCombat(level);
                }
            }
            default -> {
                if (pushCount < 1) {
                    // One push, then straight to hostility
                    pushPlayer(level);
                } else {
                    escalateToCombat(level);
                }
            }
        }
    }

    private void handlePeacefulPlayer(ServerLevel level, int personality) {
        // Only personality 0 gifts, and only with more than 4 food, so at least four remain after
        // the one given away.
        if (personality == 0 && npc.getPlayerRelationship(nearbyPlayer) > 50
                && giftTimer >= GIFT_COOLDOWN && npc.getFoodCount() > 4) {
            giftItem(level);
            giftTimer = 0;
        }
    }

    private void pushPlayer(ServerLevel level) {
        if (npc.m_20280_(nearbyPlayer) > 25.0) {
            // Too far to physically shove — move toward them
            npc.m_21573_().m_5624_(nearbyPlayer, 1.1);
            return;
        }

        // pushTimer advances only while the player is within shove range. It is zeroed on start,
        // so the first shove comes 30 ticks (1.5 s) after the player enters range.
        pushTimer++;
        if (pushTimer < PUSH_COOLDOWN) return;
        pushTimer = 0;
        pushCount++;
        // Counted down once per mood tick, so the haze lasts up to 60 × 40 = 2400 game ticks
        // (about two minutes), unless the goal stops and clears it.
        warningTicks = 60; // warning haze after each push, counted down per mood tick

        // Calculate push direction
        Vec3 dir = new Vec3(
            nearbyPlayer.m_20185_() - npc.m_20185_(), 0,
            nearbyPlayer.m_20189_() - npc.m_20189_()).m_82541_();

        // Shove the player away from the mimic
        nearbyPlayer.m_5997_(dir.f_82479_ * 0.6, 0.25, dir.f_82481_ * 0.6);
        nearbyPlayer.f_19864_ = true;

        // Swing animation + sound
        sendSwing(level);
        level.m_5594_(null, npc.m_20183_(),
            SoundEvents.f_12315_, SoundSource.NEUTRAL, 0.6F, 0.9F);

        // Warning-particles after the push
        spawnParticles(level, ParticleTypes.f_123792_, 3);

        // Record in relationship
        npc.adjustPlayerRelationship(nearbyPlayer, -3);
        IWOMod.LOGGER.info("[PlayerMimic] Pushed player (count={}, rel={})",
            pushCount, npc.getPlayerRelationship(nearbyPlayer));
    }

    private void escalateToCombat(ServerLevel level) {
        if (npc.getGrudgeTarget() == nearbyPlayer) return;
        npc.m_6598_(nearbyPlayer);
        npc.markAggressor(nearbyPlayer);
        npc.setGrudgeTarget(nearbyPlayer, HOSTILE_FIGHT_TICKS);
        level.m_5594_(null, npc.m_20183_(),
            SoundEvents.f_12363_, SoundSource.NEUTRAL, 0.4F, 1.4F);
        spawnParticles(level, ParticleTypes.f_123792_, 6);
        IWOMod.LOGGER.info("[PlayerMimic] {} is coming for {} (rel={})",
            npc.getBaseName(), nearbyPlayer.m_7755_().getString(),
            npc.getPlayerRelationship(nearbyPlayer));
    }

    private void giftItem(ServerLevel level) {
        npc.consumeFood(1);
        ItemStack gift = new ItemStack(npc.getCarriedFoodItem());

        // Toss it toward the player
        ItemEntity item = new ItemEntity(level,
            npc.m_20185_(), npc.m_20186_() + 1.0, npc.m_20189_(), gift);
        // The 0.3 vertical part is normalised with the rest, then replaced by a fixed 0.2 lift. A
        // player 4 blocks east gives about (0.997, 0.075, 0), so the velocity is about (0.30, 0.2,
        // 0).
        Vec3 dir = new Vec3(
            nearbyPlayer.m_20185_() - npc.m_20185_(), 0.3,
            nearbyPlayer.m_20189_() - npc.m_20189_()).m_82541_();
        item.m_20334_(dir.f_82479_ * 0.3, 0.2, dir.f_82481_ * 0.3);
        level.m_7967_(item);

        showHearts(level);
        level.m_5594_(null, npc.m_20183_(),
            SoundEvents.f_12509_, SoundSource.NEUTRAL, 0.6F, 1.2F);
        sendSwing(level);
        IWOMod.LOGGER.info("[PlayerMimic] Gifted item to liked player");
    }

    private void updateRelationship(ServerLevel level) {
        double dist = npc.m_20280_(nearbyPlayer);
        // If any condition fails, presenceTimer is left alone, so progress pauses rather than
        // restarts.
        if (dist < 36.0 && !isPlayerTampering(level) && !nearbyPlayer.f_20911_) {
            // The mimic warms to a player standing quietly nearby — but only up
            // to the configured presence ceiling.
            int ceiling = PlayerInteractionConfig.PRESENCE_CEILING.get();
            if (npc.getPlayerRelationship(nearbyPlayer) < ceiling) {
                // Number of mood ticks per relationship point
                int everyNTicks = Math.max(1,
                    PlayerInteractionConfig.PRESENCE_SECONDS_PER_POINT.get() * 20 / MOOD_TICK);
                presenceTimer++;
                if (presenceTimer >= everyNTicks) {
                    presenceTimer = 0;
                    npc.adjustPlayerRelationship(nearbyPlayer, 1);
                }
            } else {
                presenceTimer = 0;
            }
        }
        // Player swinging up close lowers the relationship
        if (nearbyPlayer.f_20911_ && dist < 25.0) {
            npc.adjustPlayerRelationship(nearbyPlayer, -2);
        }
    }

    private void showMoodParticles(ServerLevel level) {
        int rel = npc.getPlayerRelationship(nearbyPlayer);
        // Each branch rolls its own 30% chance. A relationship from -20 to 40 shows no mood
        // particle.
        if (rel > 40 && npc.m_217043_().m_188501_() < 0.3F)  showHearts(level);
        else if (rel < -20 && npc.m_217043_().m_188501_() < 0.3F)
            spawnParticles(level, ParticleTypes.f_123792_, 1);
        // Warning haze after an unwanted push
        if (warningTicks > 0) {
            warningTicks--;
            spawnParticles(level, ParticleTypes.f_123792_, 1);
        }
    }

    private void showHearts(ServerLevel level) {
        spawnParticles(level, ParticleTypes.f_123750_, 2);
    }

    private void spawnParticles(ServerLevel level, ParticleOptions particle, int count) {
        level.m_8767_(particle,
            npc.m_20185_(), npc.m_20186_() + npc.m_20206_() + 0.3, npc.m_20189_(),
            count, 0.3, 0.2, 0.3, 0.02);
    }

    private Player findNearbyPlayer() {
        List<Player> players = npc.m_9236_().m_45976_(
            Player.class, npc.m_20191_().m_82400_(REACT_RANGE));
        Player closest = null;
        double best = Double.MAX_VALUE;
        for (Player p : players) {
            if (p.m_7500_() || p.m_5833_()) continue;
            double d = npc.m_20280_(p);
            if (d < best) { best = d; closest = p; }
        }
        return closest;
    }

    private boolean isPlayerTampering(ServerLevel level) {
        if (nearbyPlayer == null) return false;
        // Mimics in a friendship never menace their friend, regardless of where
        // they are — trust overrides territory.
        if (npc.isPlayerFriend(nearbyPlayer)) return false;

        // Only counts near home
        BlockPos house = npc.getHousePos();
        // A mimic without a house never sees tampering, so this goal never pushes for it.
        if (house == null) return false;
        double distToHouse = nearbyPlayer.m_20183_().m_123331_(house);
        // 324 and 100 are squared distances: 18² and 10².
        if (distToHouse > 324.0) return false; // >18 blocks from home = not actively tampering

        BlockPos pp = nearbyPlayer.m_20183_();
        for (BlockPos check : List.of(pp, pp.m_7495_(), pp.m_122012_(), pp.m_122019_(),
                pp.m_122029_(), pp.m_122024_())) {
            BlockState st = level.m_8055_(check);
            if (st.m_60713_(Blocks.f_50087_) || st.m_60713_(Blocks.f_50094_)
                    || st.m_60713_(Blocks.f_50091_)) return true;
        }
        // Swinging close to the house counts as tampering
        if (nearbyPlayer.f_20911_ && distToHouse < 100.0) return true;
        return false;
    }

    private void sendSwing(ServerLevel level) {
        ClientboundAnimatePacket pkt =
            new ClientboundAnimatePacket(npc, 0);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096) {
                sp.f_8906_.m_9829_(pkt);
            }
        }
    }
}
