package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.DigJob;
import com.lannoto.insanitywithothers.common.entity.social.CaptiveState;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicCorpseData;
import com.lannoto.insanitywithothers.common.entity.social.MimicRosterData;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;
import com.lannoto.insanitywithothers.common.entity.village.FactionWalls;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public class PlayerMimic extends PathfinderMob {

    // ── Pen / Bed ─────────────────────────────────────────
    @Nullable private BlockPos penPos = null;
    @Nullable private BlockPos bedPos = null;
    // ── Captivity / Respawn ───────────────────────────────
    private CaptiveState captiveState = CaptiveState.FREE;
    private int           respawnTimer = 0;
    
    @Nullable private UUID captorFactionId = null;

    // Set while the mimic is down and waiting to respawn.
    private boolean pendingDeath = false;

    private UUID talkingToPlayer = null;
    private int  talkingTimer    = 0;
    private int  watchdogTimer  = 0;
    
    // Melody ids this bard favours, in the order they were pinned.
    private final Set<String> bardMelodyFavourites = new LinkedHashSet<>();
    public Set<String> getBardMelodyFavourites() { return Collections.unmodifiableSet(bardMelodyFavourites); }
    /** Toggle a song's Favourite pin. Returns the new favourited state. */
    public boolean toggleBardMelodyFavourite(String id) {
        // A null or blank id changes nothing and reports not favourited.
        if (id == null || id.isBlank()) return false;
        // Cleared on every valid toggle, in either direction.
        bardSetDone = false;
        // remove() returns false when the id was absent, so one call either unpins it (returns
        // false) or pins it at the end of the order (returns true).
        if (!bardMelodyFavourites.remove(id)) { bardMelodyFavourites.add(id); return true; }
        return false;
    }
    /** The mimic contesting this one's home; settled on the next free respawn, when a missing bed
     *  means the home is lost. */
    @Nullable private UUID homeContestedBy = null;

    private boolean        bardSetDone       = false;

    // ── Healer raises (a daily budget) ───────────────────
    private long raiseDay = Long.MIN_VALUE;
    private int raisesUsed = 0;

    // Resets the raise count when a new in-game day starts.
    private void rollRaiseDay() {
        if (m_9236_() == null) return;
        // Day index is the time divided by 24000; for example 50000 is day 2. raiseDay starts at
        // Long.MIN_VALUE, so the first call always resets the count.
        long today = m_9236_().m_46468_() / 24000L;
        if (today != raiseDay) {
            raiseDay = today;
            raisesUsed = 0;
        }
    }

    public int raisesLeftToday() {
        rollRaiseDay();
        // Clamped at zero, so a budget that falls below raisesUsed reports 0 rather than a
        // negative count.
        return Math.max(0, MimicTradeBonus.healerRaisesPerDay(MimicTradeBonus.Who.of(this)) - raisesUsed);
    }

    /** Raise a downed mimic, optionally bringing it to this healer at half health. */
    public boolean raiseDowned(PlayerMimic patient, boolean toHealer) {
        if (patient == null || patient == this || !patient.isDowned()) return false;
        if (raisesLeftToday() <= 0) return false;
        if (!patient.adminRevive()) return false;
        // Counted only after the revive succeeds, so a patient that is not pending death costs no
        // raise.
        raisesUsed++;
        if (toHealer) {
            patient.m_7678_(m_20185_(), m_20186_(), m_20189_(), patient.m_146908_(), patient.m_146909_());
            // Half of max health but never under 1; for example max 20 gives 10.
            patient.m_21153_(Math.max(1.0F, patient.m_21233_() * 0.5F));
        }
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123750_, patient.m_20185_(), patient.m_20186_() + 1.0, patient.m_20189_(), 8,
                    0.4, 0.4, 0.4, 0.02);
        }
        IWOMod.LOGGER.info("[Healer] {} (lvl {}) raised {} \u2014 {}, on {}/{} hp ({} raise(s) left today)",
                getBaseName(), getLevel(), patient.getBaseName(),
                toHealer ? "brought to the healer" : "left in its own bed",
                (int) patient.m_21223_(), (int) patient.m_21233_(),
                raisesLeftToday());
        return true;
    }

    public boolean adminRevive() {
        // Only a mimic waiting to respawn can be revived; false lets raiseDowned skip counting it.
        if (!pendingDeath) return false;
        respawnTimer = 0;
        // A captive keeps its captiveState and comes back as a prisoner rather than free.
        if (captiveState.isCaptive()) {
            finishRespawnAsPrisoner();
            return true;
        }
        finishRespawnFree();
        return true;
    }

    /** Spawn a mimic back from its corpse record at the given spot; null if it could not be added. */
    @Nullable
    public static PlayerMimic reviveFromCorpse(ServerLevel level, MimicCorpseData.Corpse corpse, double x, double y,
            double z) {
        if (corpse == null || corpse.mimicId == null) return null;
        PlayerMimic m = null;
        if (corpse.type != null && !corpse.type.isEmpty()) {
            EntityType<?> t = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(corpse.type));
            if (t != null && t.m_20615_(level) instanceof PlayerMimic made) {
                m = made;
            }
        }
        // Falls back to NEUTRAL_MIMIC when the stored type is empty, unknown or does not make a
        // PlayerMimic.
        if (m == null) {
            m = new PlayerMimic(IWOMod.NEUTRAL_MIMIC.get(), level);
        }
        // A record that fails to load is logged and the revive goes on; the id and state below are
        // still applied.
        try {
            if (corpse.nbt != null && !corpse.nbt.m_128456_()) {
                m.m_20258_(corpse.nbt);
            }
        } catch (Exception e) {
            IWOMod.LOGGER.warn("[Corpse] {} had a record this build could not read ({}) \u2014 reviving it as a blank mimic under its own name",
                    corpse.name, e.toString());
        }
        // Applied after the record is read, so corpse.mimicId is the id used whatever the record
        // held.
        m.m_20084_(corpse.mimicId);
        // Reset after reading, so a record saved while down or captive comes back free and alive.
        m.pendingDeath = false;
        m.respawnTimer = 0;
        m.captiveState = CaptiveState.FREE;
        m.captorFactionId = null;
        m.m_20331_(false);
        m.m_21557_(false);
        m.m_6842_(false);
        m.m_20260_(false);
        m.m_7678_(x, y, z, m.m_146908_(), 0.0F);
        // If the mimic cannot be added, null is returned before the roster or faction is touched.
        if (!level.m_7967_(m)) return null;
        m.m_5796_();
        m.m_21153_(m.m_21233_());
        m.setLastSeenTick(level.m_46467_());
        MimicRosterData.get(level).markAlive(corpse.mimicId);
        if (corpse.factionId != null) {
            FactionManager mgr = FactionManager.get(level);
            // Rejoins its old faction only if that faction still exists.
            if (mgr.getFaction(corpse.factionId) != null) {
                mgr.addToFaction(corpse.factionId, corpse.mimicId);
                mgr.markDirty();
            }
        }
        IWOMod.LOGGER.info("[Corpse] {} ({}) revived at {} {} {} \u2014 died {} tick(s) ago, of '{}'",
                m.getBaseName(), corpse.mimicId, (int) x, (int) y,
                (int) z, level.m_46467_() - corpse.when, corpse.cause);
        level.m_8767_(ParticleTypes.f_123767_, x, y + 1.0, z, 40, 0.5, 0.8, 0.5, 0.15);
        return m;
    }

    // Equipment taken off while downed, put back on respawn.
    private final Map<EquipmentSlot, ItemStack> downedKit = new EnumMap<>(EquipmentSlot.class);

    private void stashKit() {
        // Cleared first so items from an earlier downing cannot come back twice.
        downedKit.clear();
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack held = m_6844_(s);
            if (!held.m_41619_()) {
                // Only non-empty slots are stored, and a copy is kept, so restoreKit leaves other
                // slots as they are.
                downedKit.put(s, held.m_41777_());
                m_8061_(s, ItemStack.f_41583_);
            }
        }
    }

    private void restoreKit() {
        for (Map.Entry<EquipmentSlot, ItemStack> e : downedKit.entrySet()) {
            m_8061_(e.getKey(), e.getValue());
        }
        // Emptied after restoring, so a second restore puts nothing back.
        downedKit.clear();
    }

    private void finishRespawnFree() {
        pendingDeath = false;
        m_5796_();
        captiveState = CaptiveState.FREE;
        m_20331_(false);
        m_21557_(false);
        m_6842_(false);
        restoreKit();
        m_21153_(m_21233_());
        if (m_9236_() instanceof ServerLevel sl) {
            MimicRosterData.get(sl).markAlive(m_20148_());
        }
        setSanity(90.0F);
        // A contest is settled only on a free respawn: if the bed is gone the home is lost; the
        // contest is cleared either way.
        if (homeContestedBy != null) {
            if (!bedStillExists()) {
                loseHomeTo(null);
            }
            homeContestedBy = null;
        }
        m_20260_(false);
        if (bedPos != null) {
            // Aims at the centre of the bed block.
            m_6027_(bedPos.m_123341_() + 0.5, bedPos.m_123342_(), bedPos.m_123343_() + 0.5);
        }
        IWOMod.LOGGER.info("[PlayerMimic] Respawned free at bed {} (sanity restored)", bedPos);
        if (m_9236_() instanceof ServerLevel sl1) {
            sl1.m_8767_(ParticleTypes.f_123767_, m_20185_(), m_20186_() + 1.0, m_20189_(), 20, 0.4, 0.6, 0.4, 0.1);
        }
    }

    private void finishRespawnAsPrisoner() {
        pendingDeath = false;
        m_20331_(false);
        m_21557_(false);
        m_6842_(false);
        restoreKit();
        // A prisoner returns at 60% of max health (20 gives 12), with sanity, roster, contest and
        // position left unchanged.
        m_21153_(m_21233_() * 0.6F);
        IWOMod.LOGGER.info("[PlayerMimic] Now active prisoner ({})", captiveState);
    }

    public boolean bedStillExists() {
        if (bedPos == null) return false;
        return m_9236_().m_8055_(bedPos).m_204336_(BlockTags.f_13038_);
    }

    // A bed with something over it (no open sky).
    public boolean hasShelter() {
        // Short-circuits, so bedPos is non-null whenever it is checked.
        return bedStillExists() && !m_9236_().m_45527_(bedPos);
    }

    public boolean hasBed() {
        return bedStillExists();
    }

    /** The first other faction whose home lies within 24 blocks of this mimic's bed and that is a
     *  rival or aggressive (any faction counts when this mimic has none). */
    @Nullable
    private Faction findControllingEnemyFaction(FactionManager mgr) {
        if (bedPos == null) return null;
        Faction myFaction = mgr.getFactionOf(m_20148_());
        for (Faction f : mgr.getAllFactions()) {
            // Because && binds tighter than ||, a faction is skipped when it is this mimic's own
            // faction or when it has no home at all.
            if (myFaction != null && f.getId().equals(myFaction.getId()) || !f.hasHome()) continue;
            long[] home = f.getHome();
            // Home coordinates are stored as longs and truncated to int here.
            double distSq = bedPos.m_123331_(new BlockPos((int) home[0], (int) home[1], (int) home[2]));
            // 576 is 24 squared, the 24-block radius on a squared distance.
            if (distSq < 576.0 && (myFaction == null || f.isRival(myFaction.getId()) || f.isAggressive())) {
                return f;
            }
        }
        return null;
    }

    private int getCaptorPersonality(Faction captor, FactionManager mgr) {
        // Returns 2 for an aggressive captor, otherwise 1.
        return captor.getStance() == Faction.Stance.AGGRESSIVE ? 2 : 1;
    }

    // ── Talking ───────────────────────────────────────────
    // Ends the conversation on a target, a timeout, or the player leaving (over 8 blocks away).
    private void tickTalking() {
        if (talkingToPlayer == null) return;
        // Having a target ends the conversation before the timer or distance is looked at.
        if (m_5448_() != null) {
            stopTalking();
            return;
        }
        if (talkingTimer <= 0) {
            stopTalking();
            return;
        }
        talkingTimer--;
        Player p = m_9236_().m_46003_(talkingToPlayer);
        // 64 is 8 squared, so the player may be up to 8 blocks away.
        if (p == null || p.m_213877_() || m_20280_(p) > 64.0) {
            stopTalking();
        }
    }

    public void startTalking(ServerPlayer player) {
        talkingToPlayer = player.m_20148_();
        // Counted down once per tickTalking call.
        talkingTimer = 200;
    }

    public void stopTalking() {
        talkingToPlayer = null;
        talkingTimer = 0;
    }

    public boolean isTalking() {
        return talkingToPlayer != null;
    }

    public void refreshInteractionMenu(ServerPlayer player) {
        if (player == null || player.m_213877_()) return;
        MimicMenuPackets.OpenMenu pkt = buildMenuPacket(player);
        pkt.refreshOnly = true;
        SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), pkt);
    }

    // Holds the mimic still, facing the player, while it is talking.
    private class TalkFreezeGoal extends Goal {
        TalkFreezeGoal() {
            // Claiming MOVE and LOOK keeps other goals that need either flag from running while
            // the mimic talks.
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }
        @Override public boolean m_8036_()      { return PlayerMimic.this.isTalking(); }
        @Override public boolean m_8045_() { return PlayerMimic.this.isTalking(); }
        @Override public void m_8056_() {
            PlayerMimic.this.m_21573_().m_26573_();
            PlayerMimic.this.m_21566_()
                    .m_6849_(PlayerMimic.this.m_20185_(), PlayerMimic.this.m_20186_(), PlayerMimic.this.m_20189_(), 0.0);
        }
        @Override public void m_8037_() {
            // Keep looking at the player; don't let anything path us away
            PlayerMimic.this.m_21573_().m_26573_();
            Player p = PlayerMimic.this.talkingToPlayer != null
                    ? PlayerMimic.this.m_9236_().m_46003_(PlayerMimic.this.talkingToPlayer) : null;
            if (p != null) PlayerMimic.this.m_21563_().m_24960_(p, 30.0F, 30.0F);
        }
    }

    // ── Fence / gate handling ─────────────────────────────
    // The gate this mimic opened to pass through; closed again once it has moved away.
    @Nullable private BlockPos openedGate = null;

    // While set, gate handling is left to the pen logic and tickFenceGates does nothing.
    private boolean penGateControl = false;
    public void setPenGateControl(boolean v) { this.penGateControl = v; }

    // Centre and half-size of a pen this mimic is currently working, used instead of its home pen.
    @Nullable private BlockPos activePenCenter = null;
    private int activePenHalf = 4;
    public void setActivePenCenter(@Nullable BlockPos c) { setActivePenCenter(c, 4); }
    /**
     * Half-size is at least 1; the one-argument form uses 4.
     */
    public void setActivePenCenter(@Nullable BlockPos c, int half) { this.activePenCenter = c; this.activePenHalf = Math.max(1, half); }

    private boolean raiding = false;
    public void setRaiding(boolean v) { this.raiding = v; }
    public boolean isRaiding() { return raiding; }

    public boolean isPenningNow() { return activePenCenter != null; }

    private boolean fighting = false;
    private static final int PERCH_MIN_DROP = 4;
    private static final int PERCH_WAIT_TICKS = 160;
    private static final int PERCH_MAX_STEPS = 16;
    private static final int EDGE_SCAN_RADIUS = 8;
    public void setFighting(boolean v) { this.fighting = v; }
    public boolean isFightingNow() { return fighting; }

    /** True while this mimic stands on its OWN faction's fortification.
     *  No faction / no wall = false. */
    public boolean isOnOwnWall() {
        if (!(m_9236_() instanceof ServerLevel sl)) return false;
        Faction f = FactionManager.get(sl).getFactionOf(m_20148_());
        return f != null && f.hasWall() && FactionWalls.onFortification(f, m_20183_());
    }

    /** Is the entity inside this mimic's home pen (4 blocks each way)? */
    public boolean penContains(Entity e) {
        if (penPos == null) return false;
        // Fixed 4-block box around the block centre horizontally, measured from the block's base
        // vertically.
        return Math.abs(e.m_20185_() - (penPos.m_123341_() + 0.5)) <= 4
            && Math.abs(e.m_20189_() - (penPos.m_123343_() + 0.5)) <= 4
            && Math.abs(e.m_20186_() - penPos.m_123342_()) <= 4;
    }
    /** Is this one of the mimic's own animals, which it must not push or harm? */
    public boolean isProtectedAnimal(Entity e) {
        if (!(e instanceof Animal a)) return false;
        // An animal whose m_21524_() is this mimic is protected wherever it stands.
        if (a.m_21524_() == this) return true;
        // A pen being worked takes the place of the home pen.
        if (activePenCenter != null) return insidePenBounds(activePenCenter, a, activePenHalf);
        return insidePenBounds(penPos, a, 4);
    }

    /** Horizontal +-range around {@code center}, vertical +-4. */
    private static boolean insidePenBounds(@Nullable BlockPos center, Entity e, int r) {
        return center != null
            && Math.abs(e.m_20185_() - (center.m_123341_() + 0.5)) <= r
            && Math.abs(e.m_20189_() - (center.m_123343_() + 0.5)) <= r
            && Math.abs(e.m_20186_() - center.m_123342_()) <= 4.0;
    }

    /** Does any pen-owning mimic within 12 blocks of the animal hold it in its pen? */
    public static boolean isPennedByAnyMimic(Level level, Animal a) {
        // Searches 12 blocks around the animal, and only mimics for which hasPen holds.
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class, a.m_20191_().m_82400_(12.0), PlayerMimic::hasPen))
            if (m.penContains(a)) return true;
        return false;
    }

    /** Mimics walk through one another instead of shoving. */
    private static boolean walksThrough(Entity entity) {
        return entity instanceof PlayerMimic;
    }

    @Override
    public void m_7334_(Entity entity) {
        if (isProtectedAnimal(entity) || walksThrough(entity)) return; // own stock / another mimic — never shove them
        super.m_7334_(entity);
    }

    @Override
    protected void m_7324_(Entity entity) {
        if (isProtectedAnimal(entity) || walksThrough(entity)) return;
        super.m_7324_(entity);
    }

    // Every 8 ticks, nudges this mimic away from another it overlaps; harder when it is stuck on its path.
    private void tickPersonalSpace() {
        // Runs only when the low three bits of the tick count are zero, that is once every 8
        // ticks.
        if ((f_19797_ & 7) != 0) return;
        if (m_20159_() || m_5803_() || isDowned()) return;
        // Stuck means still pathing with watchdogTimer at 40 or more.
        boolean iAmJammed = m_21573_().m_26572_() && watchdogTimer >= 40;
        // A mimic making progress on its path is left alone.
        if (m_21573_().m_26572_() && !iAmJammed) return;
        for (PlayerMimic other : m_9236_().m_6443_(PlayerMimic.class, m_20191_().m_82400_(0.4),
                o -> o != this && o.m_6084_())) {
            // Skips a neighbour that is pathing without being jammed, or for which m_20159_() or
            // m_5803_() holds; by precedence the jam check applies only to the pathing case.
            if (other.m_21573_().m_26572_() && other.watchdogTimer < 40 || other.m_20159_() || other.m_5803_()) continue;
            double dx = m_20185_() - other.m_20185_(), dz = m_20189_() - other.m_20189_();
            double d = Math.sqrt(dx * dx + dz * dz);
            // Only neighbours within 0.6 blocks horizontally are pushed apart.
            if (d > 0.6) continue;
            // Two mimics at the same spot have no direction between them, so a random one is
            // picked and d is kept at least 0.01 to avoid dividing by zero.
            if (d < 0.01) { dx = f_19796_.m_188500_() - 0.5; dz = f_19796_.m_188500_() - 0.5; d = Math.max(0.01, Math.sqrt(dx * dx + dz * dz)); }
            // The push is a unit vector times this strength; for example dx 0.3, dz 0.4 gives d
            // 0.5, so a push of (0.036, 0.048) at 0.06.
            double shove = iAmJammed ? 0.18 : 0.06;
            m_5997_(dx / d * shove, 0.0, dz / d * shove);
            // At most one neighbour is handled per pass.
            break;
        }
    }

    private void tickFenceGates() {
        // Runs once every 4 ticks.
        if ((f_19797_ & 3) != 0) return; // cheap probe — every few ticks
        if (penGateControl) return;
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        // Relatch a gate we opened once we've stepped clear of it.
        if (openedGate != null) {
            BlockState st = sl.m_8055_(openedGate);
            if (!(st.m_60734_() instanceof FenceGateBlock)) { openedGate = null; }
            else if (m_20183_().m_123331_(openedGate) > 9.0) {
                // Closed only if still open, since something else may have shut it.
                if (st.m_61143_(BlockStateProperties.f_61446_)) {
                    sl.m_7731_(openedGate, st.m_61124_(BlockStateProperties.f_61446_, false), 10);
                    sl.m_5594_(null, openedGate, SoundEvents.f_11872_, SoundSource.BLOCKS, 1.0F, 1.0F);
                }
                openedGate = null;
            }
            // While a gate is tracked, no other gate is opened; only one is held open at a time.
            return;
        }
        // Only open a gate while following a path.
        if (!m_21573_().m_26572_()) return;
        BlockPos feet = m_20183_();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Looks 1 and 2 blocks ahead in each horizontal direction and opens the first closed
            // gate found.
            for (int step = 1; step <= 2; step++) {
                BlockPos p = feet.m_5484_(d, step);
                BlockState st = sl.m_8055_(p);
                if (st.m_60734_() instanceof FenceGateBlock && !st.m_61143_(BlockStateProperties.f_61446_)) {
                    sl.m_7731_(p, st.m_61124_(BlockStateProperties.f_61446_, true), 10);
                    sl.m_5594_(null, p, SoundEvents.f_11873_, SoundSource.BLOCKS, 1.0F, 1.0F);
                    openedGate = p.m_7949_();
                    return;
                }
            }
        }
    }

    // Edge-descent state.
    private int perchTicks = 0;
    private BlockPos perchLastPos = null;
    private final java.util.List<BlockPos> descentStairs = new java.util.ArrayList<>();
    @Nullable private BlockPos walkingToEdge = null;
    private int perchScanCooldown = 0;

    // Pit-trap recovery state.
    private static final int TRAP_WAIT_TICKS = 96;
    private static final int TRAP_JUMP_INTERVAL = 8;
    private int trapTicks = 0;
    private BlockPos trapLastPos = null;
    // Highest Y reached while trapped; MIN_VALUE = not trapped.
    private int trapBestY = Integer.MIN_VALUE;

    // Pillar climb out of a pit, and the scaffold blocks it placed.
    private BuilderHelpers.PillarState pitClimb = null;
    private final java.util.List<BlockPos> pitClimbScaffold = new java.util.ArrayList<>();
    // Scaffold left behind, keyed to the tick it was recorded; broken up later by tickScaffoldCleanup.
    private final java.util.Map<BlockPos, Integer> leftoverScaffold = new java.util.LinkedHashMap<>();
    private static final int LEFTOVER_MIN_AGE = 200;
    private static final int LEFTOVER_MAX = 256;
    private int scaffoldCleanupTimer = 0;

    /** Record scaffold blocks for later cleanup (at most LEFTOVER_MAX are tracked). */
    public void leaveScaffold(java.util.Collection<BlockPos> blocks) {
        for (BlockPos p : blocks) {
            // At most 256 are tracked; once full, further blocks are dropped, and putIfAbsent
            // keeps the first recorded tick of a repeated block.
            if (leftoverScaffold.size() >= LEFTOVER_MAX) break;
            leftoverScaffold.putIfAbsent(p.m_7949_(), f_19797_);
        }
    }

    /** Every 20 ticks, while idle on the ground, breaks up to two aged scaffold blocks, highest
     *  first, skipping any column with a living entity standing on it. */
    private void tickScaffoldCleanup() {
        // The timer advances only while there is scaffold to clean.
        if (leftoverScaffold.isEmpty() || ++scaffoldCleanupTimer < 20) return;
        scaffoldCleanupTimer = 0;
        if (!(m_9236_() instanceof ServerLevel lvl)) return;
        if (!m_20096_() || isFightingNow() || isEscapingNow() || isBuildingHouse() || pitClimb != null
                || !descentStairs.isEmpty() || walkingToEdge != null) return; // busy mimics don't clean up
        java.util.List<BlockPos> due = new java.util.ArrayList<>();
        for (var e : leftoverScaffold.entrySet())
            if (f_19797_ - e.getValue() >= LEFTOVER_MIN_AGE) due.add(e.getKey());
        due.sort((a, b) -> Integer.compare(b.m_123342_(), a.m_123342_())); // highest first
        // Columns with someone standing on them are left alone for this pass.
        java.util.Set<Long> heldColumns = new java.util.HashSet<>();
        int broken = 0, examined = 0;
        for (BlockPos p : due) {
            // Per pass at most 2 blocks are broken and 16 loaded blocks examined; unloaded ones do
            // not count towards the limit.
            if (broken >= 2 || examined >= 16) break; // bounded per pass
            // The column key ignores height, so every block in one column shares it.
            long column = BlockPos.m_121882_(p.m_123341_(), 0, p.m_123343_());
            if (heldColumns.contains(column)) continue;
            if (!lvl.m_46749_(p)) {
                // Not loaded: keep it for later, but forget it once it is a day old.
                if (f_19797_ - leftoverScaffold.get(p) > 24000) leftoverScaffold.remove(p);
                continue;
            }
            examined++;
            if (!BuilderHelpers.isScaffoldMaterial(lvl.m_8055_(p))) {
                leftoverScaffold.remove(p); // gone or transformed — stop tracking
                continue;
            }
            // Looks for living entities in the space just above the block, widened by 0.3
            // sideways.
            if (!lvl.m_6443_(LivingEntity.class,
                    new AABB(p.m_7494_()).m_82377_(0.3, 0.0, 0.3),
                    LivingEntity::m_6084_).isEmpty()) {
                heldColumns.add(column);
                continue;
            }
            lvl.m_46961_(p, false);
            leftoverScaffold.remove(p);
            broken++;
        }
    }

    @Nullable private Direction climbWallDir = null;

    // Forced dig job used to escape.
    private final DigJob escapeDig = new DigJob().forced();

    private int perchEscapePaused = 0;
}
