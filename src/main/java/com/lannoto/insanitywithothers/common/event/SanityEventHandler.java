package com.lannoto.insanitywithothers.common.event;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.capability.SanityCapability;
import com.lannoto.insanitywithothers.common.command.IWOAdminCommand;
import com.lannoto.insanitywithothers.common.command.IWODebugCommand;
import com.lannoto.insanitywithothers.common.command.IWOStructureCommand;
import com.lannoto.insanitywithothers.common.command.MimicCommand;
import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.quest.QuestManager;
import com.lannoto.insanitywithothers.common.entity.social.ContainerWatch;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.StoreWatch;
import com.lannoto.insanitywithothers.common.entity.village.DungeonTargets;
import com.lannoto.insanitywithothers.common.item.ModItems;
import com.lannoto.insanitywithothers.common.worldgen.NaturalStructureSpawner;
import com.lannoto.insanitywithothers.core.MimicConfig;
import com.lannoto.insanitywithothers.core.SanityConfig;
import com.lannoto.insanitywithothers.core.WorldGenConfig;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Mimic mechanics (sanity drain/regen, death handling, open-world spawns)
 * live here. Open-world mimics are queued from {@link #onChunkLoad}.
 */
public class SanityEventHandler {

    private static final Random RANDOM = new Random();

    /**
     * Newly generated chunks waiting for a wild-mimic roll. Chunk loading
     * itself does zero world access — we just queue the ChunkPos here and
     * do the real work from {@link #onLevelTick}. When the queue is full
     * (see {@link #NEW_CHUNK_QUEUE_CAP}) we drop new entries rather than
     * allow the queue to grow without bound.
     */
    private static final ConcurrentLinkedQueue<ChunkPos> NEW_CHUNK_SPAWNS = new ConcurrentLinkedQueue<>();
    /** Hard cap on the pending-spawn queue. */
    private static final int NEW_CHUNK_QUEUE_CAP = 256;
    /** Max chunks we actually work on per server tick (rest stay queued). */
    private static final int NEW_CHUNK_SPAWNS_PER_TICK = 4;
    /** Skip a spawn if a player is this close to the chosen spawn position. */
    private static final double NEW_CHUNK_MIN_PLAYER_DIST = 24.0;

    /** Players whose Final Event has already fired for the current stretch at zero sanity. */
    private final Set<UUID> finalEventPlayers = new HashSet<>();

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        IWODebugCommand.register(event.getDispatcher());
        IWOStructureCommand.register(event.getDispatcher());
        MimicCommand.register(event.getDispatcher());
        IWOAdminCommand.register(event.getDispatcher());
    }

    /** Report the chest nearest the player to StoreWatch and ContainerWatch. */
    @SubscribeEvent
    public void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp)) return;
        if (!(sp.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        // Creative players open chests for deco / peeking; don't let them
        // frighten shopkeepers or disturb containers.
        if (sp.m_7500_()) return;

        // Find the nearest chest container within the 11x7x11 box around the player.
        BlockPos p = sp.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // The box runs from -5 to +5 in x and z and -3 to +3 in y, which is 847 positions scanned
        // on every open.
        for (BlockPos bp : BlockPos.m_121940_(p.m_7918_(-5, -3, -5), p.m_7918_(5, 3, 5))) {
            if (FactionStores.isChest(level.m_8055_(bp))
                    && level.m_7702_(bp) instanceof Container) {
                double d = bp.m_203193_(sp.m_20182_());
                // The strict < keeps the first chest found when distances tie. best holds its own
                // converted position, not the loop variable bp.
                if (d < bestD) { bestD = d; best = bp.m_7949_(); }
            }
        }
        if (best != null) {
            StoreWatch.report(level, best, sp);
            ContainerWatch.opened(level, sp, best);
        }
    }

    /** Tell ContainerWatch the player closed their container. */
    @SubscribeEvent
    public void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp)) return;
        if (!(sp.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        // Creative players are ignored — same rationale as Open.
        if (sp.m_7500_()) return;
        ContainerWatch.closed(level, sp);
    }

    /** Per-player sanity mechanics, recalculated once per second. */
    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        Level level = player.m_9236_();
        // Creative / spectator players are immune — no drains, no waves,
        // no final event.
        if (player.m_7500_() || player.m_5833_()) return;

        SanityCapability.get(player).ifPresent(sanity -> {
            // This value is read before the welcome penalty and the net change below, so the
            // nausea and Final Event checks use last second's sanity. A drop to zero is acted on
            // at the next recalculation, one second later.
            float current = sanity.getSanity();

            // --- Welcome debuff: one-time sanity penalty on first join ---
            // The penalty amount is picked randomly from the configured
            // [min, max] range, so every fresh join sees a slightly
            // different starting sanity. The rules are sent to chat.
            if (sanity.getFirstJoinTick() == -1) {
                // Storing the current game time replaces the -1 marker, so the penalty is applied
                // once. It runs before the once-per-second gate, so it applies on the very first
                // tick.
                sanity.setFirstJoinTick((int) player.m_9236_().m_46467_());
                int min = SanityConfig.WELCOME_PENALTY_MIN.get();
                int max = SanityConfig.WELCOME_PENALTY_MAX.get();
                // The bound is clamped to at least 1 because nextInt needs a positive bound. For
                // example, min 5 and max 15 give a penalty from 5 to 15. If max is below min, the
                // penalty is always min.
                int penalty = min + RANDOM.nextInt(Math.max(1, max - min + 1));
                sanity.addSanity(-penalty);
                if (!level.f_46443_) {
                    sendWelcomeRules(player);
                }
            }

            // Game time is shared by every player, so all players recalculate on the same tick,
            // one in every 20.
            int tick = (int) (player.m_9236_().m_46467_() % 20);
            if (tick != 0) return; // Only recalculate every second

            float drain = 0;
            float regen = 0;

            // --- Time of day and light ---
            long time = level.m_46468_() % 24000L;
            // Night is time 13001 to 22999 of the 24000-tick day. Most drains below are skipped
            // when the sky is visible outside that window.
            boolean isNight = time > 13000 && time < 23000;

            int blockLight = level.m_45517_(net.minecraft.world.level.LightLayer.BLOCK, player.m_20183_());
            int skyLight = level.m_45517_(net.minecraft.world.level.LightLayer.SKY, player.m_20183_());
            boolean canSeeSky = level.m_45527_(player.m_20183_().m_7494_());
            boolean isOutdoorDaytime = canSeeSky && !isNight;

            // --- DREAD BIOME: drains at any time of day ---
            if (ModCompat.isDreadBiome(level, player.m_20183_())) {
                drain += SanityConfig.DRAIN_DREAD_BIOME.get().floatValue();
            }

            // --- DRAIN: Night time, unlit interiors, isolation ---
            if (!isOutdoorDaytime) {
                if (isNight) {
                    // Night drain
                    drain += SanityConfig.DRAIN_NIGHT.get().floatValue();
                }
                // Darkness and cave drains only apply when block light is
                // below the configured well-lit threshold.
                boolean wellLit = blockLight >= ((Number) SanityConfig.WELL_LIT_THRESHOLD.get()).intValue();
                if (!wellLit) {
                    if (blockLight < 4) {
                        drain += SanityConfig.DRAIN_DARKNESS.get().floatValue(); // Pitch dark
                    }
                    if (!canSeeSky && player.m_20186_() < 60) {
                        drain += SanityConfig.DRAIN_CAVE.get().floatValue(); // Deep underground
                    }
                } else {
                    // Well-lit: a small residual drain so the edge
                    // doesn't disappear entirely.
                    drain += SanityConfig.DRAIN_WELL_LIT_RESIDUAL.get().floatValue();
                }
            }
            // Alone: no other player within 32 blocks, outside of
            // outdoor daytime.
            boolean noMobsNear = level.m_6907_().stream()
                    .noneMatch(p -> p != player && p.m_20270_(player) < 32);
            if (noMobsNear && !isOutdoorDaytime) {
                drain += SanityConfig.DRAIN_ALONE.get().floatValue();
            }

            // --- DRAIN: Low HP ---
            if (player.m_21223_() < player.m_21233_() * 0.3f && !isOutdoorDaytime) {
                drain += SanityConfig.DRAIN_LOW_HEALTH.get().floatValue();
            }

            // --- DRAIN: Thunder ---
            if (level.m_46470_() && !isOutdoorDaytime) {
                drain += SanityConfig.DRAIN_THUNDER.get().floatValue();
            }

            // --- DRAIN: Idleness (player hasn't moved) ---
            if (player.m_20184_().m_82556_() < 0.001 && !player.m_5803_() && !isOutdoorDaytime) {
                drain += SanityConfig.DRAIN_IDLE.get().floatValue();
            }

            // --- DRAIN: Looking down ---
            if (player.m_146909_() > 60) { // Pitch > 60 means looking down
                // This drain applies at any time of day, even outdoors in daylight.
                drain += SanityConfig.DRAIN_LOOKING_DOWN.get().floatValue();
            }

            // --- REGEN: low skylight at night, day skylight, company ---
            if (time >= 12000 && skyLight <= 10) {
                // Night time and sheltered underground/indoors
                regen += SanityConfig.REGEN_NIGHT_LOW_SKYLIGHT.get().floatValue();
            }
            if (!isNight && skyLight >= 10) {
                regen += SanityConfig.REGEN_DAYLIGHT.get().floatValue();
            }
            // REGEN: Animal companionship
            boolean animalsNearby = !level.m_45976_(net.minecraft.world.entity.animal.Animal.class, player.m_20191_().m_82400_(8.0)).isEmpty();
            // Animals give one flat bonus no matter how many are in the box. The box is the
            // player's bounding box grown 8 blocks on each side, so it is a cube, not a sphere.
            if (animalsNearby) {
                regen += SanityConfig.REGEN_ANIMALS_NEARBY.get().floatValue();
            }
            // REGEN: Calm mimic presence — a living mimic within 8 blocks
            // that isn't angry at the player and whose own sanity is at
            // least 40.
            boolean mimicsNearby = !level.m_45976_(com.lannoto.insanitywithothers.common.entity.PlayerMimic.class, player.m_20191_().m_82400_(8.0)).stream()
                    .filter(m -> m.m_6084_() && !m.isAngry(player.m_20148_()) && m.getSanity() >= 40f)
                    .toList()
                    .isEmpty();
            // Calm mimics also give a single flat bonus. Only followers, below, add up per mimic.
            if (mimicsNearby) {
                regen += SanityConfig.REGEN_MIMICS_NEARBY.get().floatValue();
            }
            boolean holdingCalmedTotem = false;
            boolean holdingCursedItem = false;
            // Any matching stack in this list counts, and more than one copy gives no extra
            // effect.
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (stack.m_150930_(ModItems.CALMING_TOTEM.get())) {
                    holdingCalmedTotem = true;
                } else if (stack.m_150930_(ModItems.CURSED_FRAGMENT.get()) || stack.m_150930_(ModItems.CURSED_TOTEM.get())) {
                    holdingCursedItem = true;
                }
            }

            if (holdingCalmedTotem) {
                regen += SanityConfig.REGEN_CALMING_TOTEM.get().floatValue();
            }
            if (holdingCursedItem) {
                // The cursed drain reuses the calming totem rate. For example, a rate of 0.1 gives
                // a drain of 0.3. The two flags are set from different stacks, so carrying both
                // items applies the regen and the drain together.
                drain += SanityConfig.REGEN_CALMING_TOTEM.get().floatValue() * 3; // Cursed items drain three times the totem rate
            }

            // --- REGEN: Sleeping (resting) ---
            if (player.m_5803_()) {
                regen += SanityConfig.REGEN_SLEEPING.get().floatValue();
            }

            // --- DEEP INSANITY: amplify all drain rates ---
            if (sanity.isDeepInsanity()) {
                // Every drain adjustment here is a multiplication, so deep insanity, followers and
                // the config multiplier give the same result in any order.
                drain *= SanityConfig.DEEP_INSANITY_DRAIN_MULTIPLIER.get().floatValue();
            }

            // --- FOLLOWERS: hired mimics on Follow within 8 blocks ---
            // Each one contributes its traitFollowerSanityPct; the summed
            // percentage shrinks the drain, never below zero.
            float sanityFollowBonusPct = 0f;
            Level trLevel = player.m_9236_();
            // The follower bonus is only gathered on a ServerLevel. Elsewhere it stays 0 and the
            // drain is not reduced.
            if (trLevel instanceof net.minecraft.server.level.ServerLevel chunkLevel) {
                java.util.List<com.lannoto.insanitywithothers.common.entity.PlayerMimic> fm =
                        chunkLevel.m_6443_(com.lannoto.insanitywithothers.common.entity.PlayerMimic.class,
                                player.m_20191_().m_82400_(8.0),
                                e -> {
                                    if (!e.m_6084_()) return false;
                                    return e.isHired() && e.getHireOrder() == HireOrder.FOLLOW;
                                });
                for (com.lannoto.insanitywithothers.common.entity.PlayerMimic fml : fm) {
                    sanityFollowBonusPct += (float) fml.traitFollowerSanityPct();
                }
            }
            if (sanityFollowBonusPct != 0f) {
                // Follower percentages add up. For example, 30 and 50 give 80, so the drain is
                // multiplied by 0.2. At 100 or more the drain becomes zero. A negative sum would
                // raise the factor above 1 and increase the drain.
                drain *= Math.max(0f, 1f - sanityFollowBonusPct / 100f);
            }

            // --- CONFIGURABLE MULTIPLIERS: applied last so user rates work predictably ---
            drain *= SanityConfig.DRAIN_SPEED_MULTIPLIER.get().floatValue();
            regen *= SanityConfig.REGEN_SPEED_MULTIPLIER.get().floatValue();

            // --- Apply net change ---
            sanity.addSanity(regen - drain);

            // Server: update sanity-based ambience for this player.
            if (!level.f_46443_ && player instanceof net.minecraft.server.level.ServerPlayer spAmbient) {
                SanitySoundManager.tick(spAmbient, sanity.getSanity());
            }

            // --- Nausea at low sanity ---
            if (!level.f_46443_ && current < 20 && player.m_9236_().m_46467_() % 100L == 0L) {
                if (current < 10) {
                    // Apply intense visual/movement effects at extreme low sanity
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0, false, false));
                }
            }

            // --- Death: trigger Final Event ---
            if (current <= 0 && !level.f_46443_) {
                if (finalEventPlayers.add(player.m_20148_())) {
                    triggerFinalEvent((net.minecraft.server.level.ServerPlayer) player);
                }
            } else if (!level.f_46443_) {
                finalEventPlayers.remove(player.m_20148_());
            }
        });
    }

    /**
     * Sanity drain on damage taken.
     * Getting hurt is genuinely unsettling — lose sanity based on damage amount.
     */
    @SubscribeEvent
    public void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Creative / spectator players take no sanity loss from damage.
        if (player.m_7500_() || player.m_5833_()) return;
        float damage = event.getAmount();
        // Scale sanity loss: small hits = small loss, big hits = bigger shock.
        // Quadratic increase means big hits are far more punishing than
        // small ones.
        float sanityLoss = damage * damage * 0.009f;
        SanityCapability.get(player).ifPresent(sanity -> sanity.addSanity(-sanityLoss));
    }

    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        // Feed the quest tracker for every non-player death caused by a
        // server player.
        net.minecraft.world.entity.LivingEntity deceased = event.getEntity();
        net.minecraft.world.damagesource.DamageSource cause = event.getSource();
        // Only kills whose source entity is a ServerPlayer credit quests. Player deaths never do.
        if (!(deceased instanceof net.minecraft.world.entity.player.Player)
                && cause.m_7639_() instanceof net.minecraft.server.level.ServerPlayer killer
                && deceased.m_9236_() instanceof net.minecraft.server.level.ServerLevel slevel) {
            String mobId = net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(deceased.m_6095_()).toString();
            // A PlayerMimic that belongs to a faction counts as an enemy
            // mimic kill.
            boolean enemyMimic = false;
            if (deceased instanceof PlayerMimic m) {
                FactionManager fm = FactionManager.get(slevel);
                Faction f = fm.getFactionOf(m.m_20148_());
                // A mimic with no faction still counts as a kill by its mob id, just not as an
                // enemy mimic.
                enemyMimic = (f != null);
            }
            QuestManager.get(slevel).onKill(killer.m_20148_(), mobId, deceased.m_20148_(), enemyMimic);
        }
        // Player deaths fall through here and only raise the death count.
        if (!(deceased instanceof Player player)) return;
        SanityCapability.get(player).ifPresent(sanity -> {
            sanity.incrementDeathCount();
        });
    }

    /**
     * Triggers the "Final Event" when sanity hits zero.
     */
    private void triggerFinalEvent(net.minecraft.server.level.ServerPlayer player) {
        // This adds to the same counter that a real death increments in onPlayerDeath.
        SanityCapability.get(player).ifPresent(sanity -> {
            sanity.incrementDeathCount();
        });
    }

    /**
     * One-time welcome message shown on first join, delivered via chat.
     */
    private void sendWelcomeRules(Player player) {
        player.m_213846_(Component.m_237115_("chat.insanitywithothers.sanity_event_handler.1"));
        player.m_213846_(Component.m_237115_("chat.insanitywithothers.sanity_event_handler.2"));
        player.m_213846_(Component.m_237115_("chat.insanitywithothers.sanity_event_handler.3"));
        player.m_213846_(Component.m_237115_("chat.insanitywithothers.sanity_event_handler.4"));
        player.m_213846_(Component.m_237115_("chat.insanitywithothers.sanity_event_handler.5"));
        player.m_213846_(Component.m_237115_("chat.insanitywithothers.sanity_event_handler.6"));
        player.m_213846_(Component.m_237115_("chat.insanitywithothers.sanity_event_handler.7"));
        player.m_213846_(Component.m_237115_("chat.insanitywithothers.sanity_event_handler.8"));
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp) {
            com.lannoto.insanitywithothers.common.entity.MimicSkinPool.addPlayer(sp.m_36316_());
        }
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Pre-warm the mimic skin pool.
        com.lannoto.insanitywithothers.common.entity.MimicSkinPool.warmUp();
        // Discover crops (from the overworld) and stones provided by loaded mods.
        ModCompat.discoverCrops(event.getServer().m_129783_());
        // Crops are discovered from the overworld level. Stones need no level.
        ModCompat.discoverStones();
        // Clear remembered dungeon structures from any previous run.
        DungeonTargets.forgetStructures();
    }

    /**
     * Server-side Overworld tick: quest expiry bookkeeping every tick,
     * the NaturalStructureSpawner sweep once per WGEN_INTERVAL_TICKS, and
     * draining the new-chunk spawn queue.
     */
    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        // Only run in the Overworld
        if (level.m_46472_() != net.minecraft.world.level.Level.f_46428_) return;
        long t = level.m_46467_();

        // While spawning is paused, quest, worldgen and new-chunk spawn
        // ticks are all skipped.
        if (com.lannoto.insanitywithothers.common.debug.MimicDebug.isSpawningPaused()) return;

        // Quest ageing, arrivals and expiry every tick (Quest.tick counts ticks); a non-positive
        // QUEST_EXPIRY_TICKS disables it.
        int expiryTicks = MimicConfig.QUEST_EXPIRY_TICKS.get();
        if (expiryTicks > 0) {
            // A non-positive expiry is treated as disabled, so serverTick is never called with it.
            QuestManager.get(level).serverTick(level, expiryTicks);
        }
        if (WorldGenConfig.WGEN_ENABLED.get()
                && t % WorldGenConfig.WGEN_INTERVAL_TICKS.get() == 0) {
            NaturalStructureSpawner.tick(level);
        }
        spawnFromNewChunks(level);
    }

    /**
     * Open-world mimic spawn hook: instead of rolling inline on
     * ChunkEvent.Load, queue the ChunkPos and let {@link #onLevelTick}
     * do the actual block reads + spawn at its own cadence.
     */
    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (!event.isNewChunk()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != net.minecraft.world.level.Level.f_46428_) return;
        if (!(event.getChunk() instanceof LevelChunk)) return;
        if (com.lannoto.insanitywithothers.common.debug.MimicDebug.isSpawningPaused()) return;

        // Cheap pre-checks before queueing — no world reads, just the RNG
        // roll and a size check against the hard cap.
        double chance = MimicConfig.SPAWN_CHANCE_PER_NEW_CHUNK.get();
        if (chance <= 0) return;
        // nextDouble is in [0, 1), so a chance of 1 or more always queues. For example, 0.05
        // queues about one new chunk in 20.
        if (ThreadLocalRandom.current().nextDouble() >= chance) return;
        // When the queue is full, new chunks are dropped and the entries already queued are kept.
        // The size check costs at most about 256 steps.
        if (NEW_CHUNK_SPAWNS.size() >= NEW_CHUNK_QUEUE_CAP) return;

        NEW_CHUNK_SPAWNS.add(event.getChunk().m_7697_());
    }

    /**
     * Drains a few queued ChunkPos per tick; for each, finds a buildable
     * surface, checks exclusion, and spawns a group.
     */
    private void spawnFromNewChunks(ServerLevel level) {
        // Skipped chunks still use up one of the 4 slots, so a full queue of 256 takes at least 64
        // ticks to drain.
        for (int n = 0; n < NEW_CHUNK_SPAWNS_PER_TICK; n++) {
            ChunkPos cp = NEW_CHUNK_SPAWNS.poll();
            if (cp == null) return;
            // Chunk might have been unloaded again between queue and drain —
            // skip it silently.
            if (!level.m_7726_().m_5563_(cp.f_45578_, cp.f_45579_)) continue;

            // The offset is 0 to 15 from the chunk's base coordinates, picking a random column
            // inside the chunk.
            int x = cp.m_45604_() + RANDOM.nextInt(16);
            int z = cp.m_45605_() + RANDOM.nextInt(16);
            BlockPos target = findBuildableSurface(level, x, z);
            if (target == null) continue;

            // Player too close?  Skip — we'd spawn an unannounced arrival.
            boolean playerNear = false;
            for (Player p : level.m_6907_()) {
                // Squared distances are compared against 24 * 24 = 576, so no square root is
                // needed. Players anywhere in the level are checked, and height counts too.
                if (p.m_20275_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5) < NEW_CHUNK_MIN_PLAYER_DIST * NEW_CHUNK_MIN_PLAYER_DIST) {
                    playerNear = true;
                    break;
                }
            }
            if (playerNear) continue;

            // Too close to an existing mimic / someone else's building?
            if (isTooClose(level, target)) continue;

            spawnWildGroup(level, target);
        }
    }

    /**
     * Spawn a wild (civilian) mimic group of rolled size around the leader
     * position. They are not joined to any faction at spawn.
     */
    private void spawnWildGroup(ServerLevel level, BlockPos leaderAt) {
        int maxSize = MimicConfig.SPAWN_GROUP_MAX.get();
        // The group size is 1 to maxSize. A maxSize of 0 or less gives a lone leader.
        int size = 1 + RANDOM.nextInt(Math.max(1, maxSize));
        java.util.List<PlayerMimic> group = new java.util.ArrayList<>();
        PlayerMimic leader = spawnWildMimic(level, leaderAt);
        // If the leader fails to spawn, the whole group is abandoned.
        if (leader == null) return;
        group.add(leader);
        // Each group gets at most size * 4 attempts, for example 12 for a group of 3, so a group
        // can end up smaller than rolled.
        for (int tries = 0; group.size() < size && tries < size * 4; tries++) {
            // nextInt(7) - 3 gives -3 to 3, and the extra ±1 widens this to -4 to 4 blocks from
            // the leader.
            int offX = RANDOM.nextInt(7) - 3 + (RANDOM.nextBoolean() ? 1 : -1);
            int offZ = RANDOM.nextInt(7) - 3 + (RANDOM.nextBoolean() ? 1 : -1);
            int x = leaderAt.m_123341_() + offX;
            int z = leaderAt.m_123343_() + offZ;
            BlockPos at = findBuildableSurface(level, x, z);
            if (at == null) continue;
            // Members may be at most 3 blocks above or below the leader.
            if (Math.abs(at.m_123342_() - leaderAt.m_123342_()) > 3) continue;
            // isTooClose is not used here because its mimic-radius check would count the leader
            // that was just spawned.
            if (onSomebodysBuilding(level, at)) continue;
            if (isUnbuildableTerrain(level, at)) continue;
            PlayerMimic next = spawnWildMimic(level, at);
            if (next != null) group.add(next);
        }

        // Open-world groups start unaffiliated with any faction, but the
        // members know each other: seed a friendly relation score so a
        // group that spawned together will hang together.
        if (group.size() > 1) {
            for (PlayerMimic a : group) {
                for (PlayerMimic b : group) {
                    if (a == b) continue;
                    // Each pair is set in both directions, a to b and b to a.
                    a.getRelations().setScore(b.m_20148_(), 50);
                }
            }
            // Single spawns are logged only by spawnWildMimic. This line covers groups of two or
            // more.
            IWOMod.LOGGER.info("[PlayerMimic] Open-world group of {} at {}",
                    group.size(), leaderAt);
        }
    }

    private PlayerMimic spawnWildMimic(ServerLevel level, BlockPos pos) {
        PlayerMimic mimic = IWOMod.NEUTRAL_MIMIC.get().m_20615_(level);
        if (mimic == null) return null;
        mimic.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                RANDOM.nextFloat() * 360f, 0f);
        // If the level rejects the mimic, null is returned and the mimic is never added.
        if (!level.m_7967_(mimic)) return null;
        IWOMod.LOGGER.info("[PlayerMimic] Open-world spawn at {}", pos);
        return mimic;
    }

    /**
     * True if any of these are true:
     * <ul>
     *   <li>another PlayerMimic is within
     *       {@link MimicConfig#SPAWN_EXCLUSION_RADIUS} blocks</li>
     *   <li>the position is on a faction claim or a known building
     *       (see {@link #onSomebodysBuilding})</li>
     *   <li>the terrain is unbuildable (see {@link #isUnbuildableTerrain})</li>
     * </ul>
     */
    private boolean isTooClose(ServerLevel level, BlockPos pos) {
        int r = MimicConfig.SPAWN_EXCLUSION_RADIUS.get();
        // Another mimic within exclusion radius?
        if (!level.m_45976_(PlayerMimic.class, new net.minecraft.world.phys.AABB(pos).m_82400_(r)).isEmpty()) {
            return true;
        }

        if (onSomebodysBuilding(level, pos)) return true;
        return isUnbuildableTerrain(level, pos);
    }

    /**
     * True if a faction claim covers {@code pos}, or a BuildingAtlas
     * building contains {@code pos} or the block directly below it.
     */
    private boolean onSomebodysBuilding(ServerLevel level, BlockPos pos) {
        if (FactionManager.get(level).claimAt(pos) != null) return true;
        BuildingAtlas atlas = BuildingAtlas.get(level);
        // The spawn position is the air block above the floor, so the floor block below is checked
        // as well.
        return atlas.containing(level, pos) != null
                || atlas.containing(level, pos.m_7495_()) != null;
    }

    /**
     * True when the floor below this position holds a fluid or one of the
     * excluded floor blocks, when the column's surface rises more than 6
     * blocks above it, or when the floor block isn't solid.
     */
    private boolean isUnbuildableTerrain(ServerLevel level, BlockPos pos) {
        // 0) Fluid check: any fluid at the anchor's floor is unbuildable.
        BlockState floor = level.m_8055_(pos.m_7495_());
        if (floor.m_60819_().m_76170_()) {
            return true;
        }

        // 0b) Excluded floor blocks are unbuildable.
        if (floor.m_60713_(Blocks.f_50126_)
                || floor.m_60713_(Blocks.f_50449_)
                || floor.m_60713_(Blocks.f_50354_)
                || floor.m_60713_(Blocks.f_50568_)) {
            return true;
        }

        // 1) Cliff check: if the world surface in this column is more than
        // 6 blocks above the target, we're under an overhang or cliff.
        int wx = pos.m_123341_();
        int wz = pos.m_123343_();
        int topAtXZ = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, wx, wz);
        int tolerance = 6;
        // For example, a surface at 70 and a target at 63 differ by 7, so the position is
        // rejected. A difference of exactly 6 passes.
        if (topAtXZ - pos.m_123342_() > tolerance) {
            return true;
        }

        // 2) Solidity: the block directly below the standing position must be
        // solid.
        if (level.m_8055_(pos.m_7495_()).m_280296_() == false) {
            return true;
        }

        return false;
    }

    /** Scan up to 20 blocks down from the WORLD_SURFACE heightmap for a solid
     *  floor with three air blocks above it; falls back to the
     *  MOTION_BLOCKING_NO_LEAVES heightmap. Used by the new-chunk spawn drain. */
    private BlockPos findBuildableSurface(ServerLevel level, int x, int z) {
        int top = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z);
        // The scan covers at most 20 levels and stops above the level's minimum height.
        for (int y = top; y > top - 20 && y > level.m_141937_(); y--) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (!level.m_8055_(candidate.m_7495_()).m_280296_()) continue;
            // The floor below must be solid, and the candidate and the two blocks above it must
            // all be air. That gives three blocks of headroom.
            if (!level.m_8055_(candidate).m_60795_()) continue;
            if (!level.m_8055_(candidate.m_7494_()).m_60795_()) continue;
            if (!level.m_8055_(candidate.m_7494_().m_7494_()).m_60795_()) continue;
            return candidate;
        }
        // The fallback position is returned without the floor and headroom checks.
        return level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(x, 0, z));
    }

}
