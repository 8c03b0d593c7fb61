package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.social.CaptiveState;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Pathfinding mob that logs any server-side removal other than an unload, along with its health
 * and behaviour flags.
 */
public class PlayerMimic extends PathfinderMob {

    private CaptiveState captiveState = CaptiveState.FREE;

    /**
     * Reported as "downed" in the removal log.
     */
    private boolean pendingDeath = false;

    private boolean raidingNow = false;

    private boolean goingHome = false;
    private boolean rescuingNow = false;

    // Never despawn when far from players.
    public boolean m_6785_(double distanceToPlayer) {
        return false;
    }

    protected boolean m_8028_() {
        return false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Log server-side removals that are not plain chunk or player unloads.
        if (!m_9236_().f_46443_
                && reason != Entity.RemovalReason.UNLOADED_TO_CHUNK
                && reason != Entity.RemovalReason.UNLOADED_WITH_PLAYER) {

            IWOMod.LOGGER.warn("[Vanish] {} left the world: {} at {} — hp {}/{}, downed={}, captive={}, raiding={}, rescuing={}, goingHome={}",
                getBaseName(), reason, m_20183_().m_123344_(),
                (int) this.m_21223_(), (int) this.m_21233_(),
                pendingDeath, this.captiveState.isCaptive(),
                raidingNow, rescuingNow, goingHome);
        }
        // Called after logging, so the logged position and health are read before the parent
        // handles the removal.
        super.m_142687_(reason);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                   MobSpawnType spawnType, @Nullable SpawnGroupData spawnData,
                                   @Nullable CompoundTag dataTag) {
        // Both nullable arguments pass through unchanged, leaving null handling to the parent.
        return super.m_6518_(level, difficulty, spawnType, spawnData, dataTag);
    }
}
