package com.lannoto.insanitywithothers.common.event;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.Network.DemandPackets;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.goals.PlayerReactionGoal;
import com.lannoto.insanitywithothers.common.entity.social.Absence;
import com.lannoto.insanitywithothers.common.entity.social.ArsonWatch;
import com.lannoto.insanitywithothers.common.entity.social.Bystander;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.Grievance;
import com.lannoto.insanitywithothers.common.entity.social.Offence;
import com.lannoto.insanitywithothers.common.entity.social.RaidSession;
import com.lannoto.insanitywithothers.common.entity.social.RaidTrigger;
import com.lannoto.insanitywithothers.common.entity.social.RescueSession;
import com.lannoto.insanitywithothers.common.entity.social.TrapWatch;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * How player mimics react to players: grudges from witnessed offences, born-hostile
 * natures and spawn gear, plus the periodic world passes that drive raids and opinion drift.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers")
public final class PlayerGrudgeHandler {

    /**
     * Set true only for a mimic that rolled bandit or spawned under allBandits. clearBornHostile
     * sets it back to false.
     */
    private static final String BORN_HOSTILE_NATURE_KEY = "IWOBornHostileNature";
    /** Marks that the one-shot start decision was already made — independent of the nature, which is set only for a true bandit. */
    private static final String BORN_HOSTILE_KEY = "IWOBornHostileApplied";

    private PlayerGrudgeHandler() {}

    /** True if this mimic starts out hostile to players. */
    public static boolean isBornHostileNature(PlayerMimic npc) {
        return npc.getPersistentData().m_128471_(BORN_HOSTILE_NATURE_KEY);
    }

    /** Clears the bandit nature so a subdued mimic won't read as a brigand again. */
    public static void clearBornHostile(PlayerMimic npc) {
        // Only the nature is cleared. The applied marker stays, so the spawn handler will not roll
        // this mimic again.
        npc.getPersistentData().m_128379_(BORN_HOSTILE_NATURE_KEY, false);
    }

    /**
     * Runs the periodic world passes at the end of each server level tick.
     */
    @SubscribeEvent
    public static void onWorldTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof net.minecraft.server.level.ServerLevel sl)) return;
        // Raid and rescue sessions advance on every end-of-tick. The passes below gate themselves
        // on their own countdowns.
        RaidSession.tick(sl);
        RescueSession.tick(sl);

        // Slower passes: opinion drift and territory discovery run on their own countdowns.
        ageOpinions(sl);
        noteTerritory(sl);
        RaidTrigger.tick(sl);
        Absence.tick(sl);
    }

    private static void noteTerritory(ServerLevel level) {
        // The countdown starts at 0, so the first tick runs the pass at once. After that it runs
        // every 200 ticks.
        if (--territoryCountdown > 0) return;
        territoryCountdown = 200;   // ten seconds
        // An empty player list still spends the countdown, so the next check comes ten seconds
        // later.
        if (level.m_6907_().isEmpty()) return;

        FactionManager mgr = FactionManager.get(level);
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            Faction owner = mgr.claimAt(p.m_20183_());
            if (owner == null) continue;

            var k = mgr.getKnowledge();
            // Read before discoverFaction, so the log below fires only the first time this player
            // discovers this faction.
            int before = k.getEntry(p.m_20148_(), owner.getId()) == null ? 0
                    : k.getEntry(p.m_20148_(), owner.getId()).level;
            mgr.discoverFaction(p.m_20148_(), owner.getId(), 1, level);
            if (before == 0) {
                IWOMod.LOGGER.info("[Discovery] {} is standing on {}'s ground — they now know of them",
                        p.m_7755_().getString(), owner.getName());
            }
        }
    }

    private static int territoryCountdown = 0;
    /**
     * The three reaches nest: pen 6, house 9, field 16. The break handler checks them in that
     * order.
     */
    private static final double PEN_REACH = 6.0;
    private static final double HOUSE_REACH = 9.0;
    private static final double FIELD_REACH = 16.0;

    private static int ageCountdown = 0;

    /** Settles reputation drift on the world's day count, not on ticks. */
    private static void ageOpinions(ServerLevel level) {
        // This uses the same scheme as the territory countdown: the first tick runs, then every
        // 200 ticks. A rate of zero or below disables drift but still spends the countdown.
        if (--ageCountdown > 0) return;
        ageCountdown = 200;   // every ten seconds
        int rate = PlayerInteractionConfig.REP_DRIFT_DAYS_PER_POINT.get();
        int bound = PlayerInteractionConfig.REP_DRIFT_BOUND.get();
        if (rate <= 0) return;

        com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr =
                com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(level);

        // Per-faction drift rate and bound, adjusted by the traits of its loaded members.
        java.util.function.Function<java.util.UUID, int[]> perFaction = factionId -> {
            com.lannoto.insanitywithothers.common.entity.social.Faction f = mgr.getFaction(factionId);
            if (f == null) return null;
            double ratePct = 0.0;
            int boundAdd = 0;
            boolean any = false;
            for (java.util.UUID member : f.getMembers()) {
                // Only members loaded in this level count. Unloaded members contribute no traits.
                net.minecraft.world.entity.Entity memberEntity = level.m_8791_(member);
                if (memberEntity instanceof com.lannoto.insanitywithothers.common.entity.PlayerMimic m) {
                    ratePct += m.traitDriftRatePct();
                    boundAdd += m.traitDriftBound();
                    any = true;
                }
            }
            // No override when no member is loaded or the traits change nothing.
            if (!any || (ratePct == 0.0 && boundAdd == 0)) return null;
            // Example: rate 10 with member traits summing to +25% gives 10 / 1.25 = 8 days per
            // point. At -95% the divisor would be 0.05, but it is floored at 0.1, so the result
            // caps at 100. The result is never below 1.
            int r = (int) Math.max(1, Math.round(rate / Math.max(0.1, 1.0 + ratePct / 100.0)));
            // The bound is clamped to 0..200, so bound 50 with traits -70 settles at 0 rather than
            // going negative.
            int b = Math.max(0, Math.min(200, bound + boundAdd));
            return new int[]{ r, b };
        };

        // Integer division by 24000 gives whole days, so 50000 becomes day 2. Opinions are marked
        // dirty only when the settle reports a change.
        if (mgr.getKnowledge().settleAll(level.m_46468_() / 24000L, rate, bound, perFaction)) {
            mgr.markDirty();
        }
    }

    /**
     * A raided player died: the death counts toward the raid's cap, and the raid
     * ends once the cap is reached.
     */
    @SubscribeEvent
    public static void onRaidedPlayerDied(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        // Every LivingDeathEvent reaches all three death handlers in this class. Each filters by
        // entity type, so only a player death is handled here.
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        if (!(p.m_9236_() instanceof ServerLevel level)) return;
        RaidSession.Raid raid = RaidSession.of(p.m_20148_());
        if (raid == null) return;

        // The drops are not collected yet; the setting only logs.
        if (PlayerInteractionConfig.RAID_TAKES_DROPS.get()) {
            IWOMod.LOGGER.info("[Raid] raidTakesDrops is on, but collecting the pile is not built yet");
        }

        // countDeath reports whether the cap has been reached. Below the cap, the death is only
        // logged.
        if (raid.countDeath()) {
            RaidSession.end(level, p.m_20148_(), "they have made their point");
        } else {
            IWOMod.LOGGER.info("[Raid] {} has died {} of {} times to this raid",
                    p.m_7755_().getString(), raid.deaths(), raid.deathCap);
        }
    }

    /**
     * On a mimic's first join: applies the configured starting relationship, optionally
     * scales its gear to the players, and rolls its born-hostile nature.
     */
    @SubscribeEvent
    public static void onMimicSpawn(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof PlayerMimic npc)) return;
        CompoundTag data = npc.getPersistentData();
        // Once only: this one-shot roll must not rerun just because the nature came out false.
        if (data.m_128471_(BORN_HOSTILE_KEY)) return;
        // The marker is written before any of the work below. A later join of the same mimic
        // therefore never reapplies the starting relationship, regears it or rerolls.
        data.m_128379_(BORN_HOSTILE_KEY, true);

        // A configured starting relationship replaces the mimic's baseline.
        int start = com.lannoto.insanitywithothers.core.PlayerInteractionConfig.STARTING_RELATIONSHIP.get();
        // Zero keeps the mimic's own baseline. Any other value replaces it, negative values
        // included.
        if (start != 0) {
            npc.setRelationshipBaseline(start);
        }

        boolean allBandits = com.lannoto.insanitywithothers.core.PlayerInteractionConfig.ALL_BANDITS.get();

        // Gear scales independently of the bandit roll -- a peaceful mimic is equipped too.
        if (com.lannoto.insanitywithothers.core.PlayerInteractionConfig.MATCH_PLAYER_GEAR.get()) {
            armToPlayerTier(npc);
        }

        int chance = com.lannoto.insanitywithothers.core.PlayerInteractionConfig.BORN_HOSTILE_PERCENT.get();
        // With allBandits on, every mimic is born hostile.
        if (!allBandits && (chance <= 0 || !isBornHostile(npc.m_20148_(), chance))) return;
        data.m_128379_(BORN_HOSTILE_NATURE_KEY, true);
        IWOMod.LOGGER.info("[PlayerMimic] {} is born hostile to players (rel={})",
                npc.getLogName(), npc.getRelationshipBaseline());
    }

    /**
     * Gears a freshly-spawned mimic to a tier set by the best gear any online player wears
     * plus the configured offset. Mimics only upgrade: a slot keeps equal-or-better gear and
     * is replaced only when empty or below the target tier.
     */
    private static void armToPlayerTier(PlayerMimic npc) {
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return;
        // Strength = the best player gear visible in the world.
        int best = 0;
        for (ServerPlayer p : sl.m_7654_().m_6846_().m_11314_()) {
            for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
                net.minecraft.world.item.ItemStack st = p.m_6844_(slot);
                if (st.m_41619_()) continue;
                best = Math.max(best, com.lannoto.insanitywithothers.common.entity.social.ShopOffer.gearTier(st.m_41720_()));
            }
        }
        // Checked before the offset is added, so a positive offset never arms mimics when no
        // player wears tiered gear.
        if (best == 0) return;   // players too weak/unknown to set a bar — leave spawn gear alone

        // Clamped to tiers 1..5: best 3 with offset +1 gives 4, best 5 with +2 stays 5, and best 2
        // with -4 rises to 1.
        int tier = Math.max(1, Math.min(5, best + PlayerInteractionConfig.GEAR_TIER_OFFSET.get()));
        // Each kit lists its items in the same order as the slots array below (head, chest, legs,
        // feet, main hand). The two arrays must stay index-aligned. Tier 5 falls to the default
        // kit.
        net.minecraft.world.item.Item[] kit = switch (tier) {
            case 1 -> new net.minecraft.world.item.Item[]{ net.minecraft.world.item.Items.f_42407_, net.minecraft.world.item.Items.f_42408_, net.minecraft.world.item.Items.f_42462_, net.minecraft.world.item.Items.f_42463_, net.minecraft.world.item.Items.f_42420_ };
            case 2 -> new net.minecraft.world.item.Item[]{ net.minecraft.world.item.Items.f_42464_, net.minecraft.world.item.Items.f_42465_, net.minecraft.world.item.Items.f_42466_, net.minecraft.world.item.Items.f_42467_, net.minecraft.world.item.Items.f_42425_ };
            case 3 -> new net.minecraft.world.item.Item[]{ net.minecraft.world.item.Items.f_42468_, net.minecraft.world.item.Items.f_42469_, net.minecraft.world.item.Items.f_42470_, net.minecraft.world.item.Items.f_42471_, net.minecraft.world.item.Items.f_42383_ };
            case 4 -> new net.minecraft.world.item.Item[]{ net.minecraft.world.item.Items.f_42472_, net.minecraft.world.item.Items.f_42473_, net.minecraft.world.item.Items.f_42474_, net.minecraft.world.item.Items.f_42475_, net.minecraft.world.item.Items.f_42388_ };
            default -> new net.minecraft.world.item.Item[]{ net.minecraft.world.item.Items.f_42480_, net.minecraft.world.item.Items.f_42481_, net.minecraft.world.item.Items.f_42482_, net.minecraft.world.item.Items.f_42483_, net.minecraft.world.item.Items.f_42393_ };
        };
        net.minecraft.world.entity.EquipmentSlot[] slots = {
                net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET,
                net.minecraft.world.entity.EquipmentSlot.MAINHAND };
        for (int i = 0; i < slots.length; i++) {
            net.minecraft.world.item.ItemStack have = npc.m_6844_(slots[i]);
            // Only replace when empty or below the target tier — never downgrade existing gear.
            if (have.m_41619_() || com.lannoto.insanitywithothers.common.entity.social.ShopOffer.gearTier(have.m_41720_()) < tier) {
                npc.m_8061_(slots[i], new net.minecraft.world.item.ItemStack(kit[i]));
            }
        }
        IWOMod.LOGGER.info("[Difficulty] {} armed to tier {} (player best {}, offset {})",
                npc.getLogName(), tier, best, PlayerInteractionConfig.GEAR_TIER_OFFSET.get());
    }

    /**
     * Deterministic per UUID: scrambles the UUID bits so the same mimic rolls the
     * same nature on every load.
     */
    private static boolean isBornHostile(UUID id, int percent) {
        // Mixes both halves of the UUID, so UUIDs that differ in only one half still roll apart.
        long h = id.getMostSignificantBits() ^ (id.getLeastSignificantBits() * 31L);
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        h ^= (h >>> 33);
        // floorMod keeps the roll in 0..99 even when the mixed hash is negative. A percent of 30
        // passes roughly 30 in every 100 UUIDs, and 100 or more passes every one.
        return Math.floorMod(h, 100L) < percent;
    }

    /**
     * Hostile mimics refuse to interact with the player and show a refusal on the action bar.
     * Cancelling the interact event stops the normal interaction from running. A non-hostile
     * mimic that is owed something by this player opens its settle-up page instead.
     */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getTarget() instanceof PlayerMimic npc)) return;
        // Only the main-hand event is judged, so one right-click is not handled twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // A raiding mimic, or one already targeting this player, is left to the normal interaction
        // without cancelling.
        if (npc.isRaidingNow() || npc.m_5448_() == event.getEntity()) return;
        // Hostile by RELATIONSHIP, not "actively attacking" -- a low-relationship mimic you
        // haven't struck yet still refuses to open.
        if (!PlayerReactionGoal.isHostileTo(npc, event.getEntity())) {
            // Not hostile: only a debt this exact player owes opens the settle-up page;
            // otherwise the ordinary menu opens.
            if (event.getLevel() instanceof ServerLevel slvl
                    && event.getEntity() instanceof ServerPlayer sp) {
                Grievance.Note owed = Grievance.against(slvl, npc, sp.m_20148_());
                // A note without a demand falls through to the ordinary menu.
                if (owed != null && owed.demand() != null) {
                    event.setCanceled(true);
                    // SUCCESS marks the click as handled while the settle-up page opens. The
                    // refusal below uses FAIL instead.
                    event.setCancellationResult(InteractionResult.SUCCESS);
                    DemandPackets.send(sp, npc);
                    IWOMod.LOGGER.info("[Caught] {} opened its settle-up page for {}",
                            npc.getBaseName(), sp.m_7755_().getString());
                } else if (owed != null) {
                    IWOMod.LOGGER.info("[Caught] {} holds a {} against {} but is owed nothing — ordinary menu",
                            npc.getBaseName(), owed.kind().name().toLowerCase(), sp.m_7755_().getString());
                }
            }
            return;   // ordinary friendly menu
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        if (event.getEntity() instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237113_("§c" + npc.getBaseName() + " §7wants nothing to do with you."), true);
        }
    }

    /**
     * Witnessed animal kill: the owner of the pen takes the full penalty, other witnesses
     * a configured share; with the setting on, an angry owner becomes the player's aggressor.
     */
    @SubscribeEvent
    public static void onAnimalKilled(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.world.entity.animal.Animal animal)) return;
        if (!(animal.m_9236_() instanceof ServerLevel level)) return;
        net.minecraft.world.entity.Entity killer = event.getSource().m_7639_();
        if (!(killer instanceof Player player) || player.m_5833_()) return;

        boolean fightsBack = com.lannoto.insanitywithothers.core.PlayerInteractionConfig.ANIMAL_KILL_FIGHTS_BACK.get();
        int witnessShare = com.lannoto.insanitywithothers.core.PlayerInteractionConfig.CAUGHT_WITNESS_PERCENT.get();
        for (PlayerMimic n : level.m_45976_(PlayerMimic.class,
                animal.m_20191_().m_82400_(FIELD_REACH))) {
            if (!com.lannoto.insanitywithothers.common.entity.social.Witness.saw(n, player)) continue;
            // Only a mimic whose pen holds the animal is the owner. Every other witness takes the
            // configured witness share.
            boolean owner = n.hasPen() && n.penContains(animal);
            int penalty = owner
                    ? Offence.PENNED_ANIMAL.delta(n.getPersonality())
                    : Offence.PENNED_ANIMAL.witnessDelta(n.getPersonality(), 0, witnessShare);
            // A zero penalty files no grievance and cannot make the mimic an aggressor.
            if (penalty == 0) continue;

            n.adjustPlayerRelationship(player, penalty);
            Grievance.file(level, n, player, Offence.PENNED_ANIMAL.kind(), animal.m_20183_());
            // Non-owners stop here, so only the owner can turn on the player.
            if (!owner) continue;
            IWOMod.LOGGER.info("[PlayerMimic] {} SAW the player kill its penned {} ({}, rel={})",
                    n.getLogName(),
                    BuiltInRegistries.f_256780_.m_7981_(animal.m_6095_()).m_135815_(),
                    penalty, n.getPlayerRelationship(player));
            if (fightsBack && n.isAngry(player.m_20148_())) {
                n.m_6598_(player);             // becomes the player's aggressor
                n.markAggressor(player);
            }
        }
    }

    /**
     * This is also the search radius for bystanders and for hurt or kill witnesses. Witness.saw
     * still decides who actually saw.
     */
    private static final double WITNESS_RANGE = 16.0;

    /**
     * A witnessed break of a mimic's pen fence, house block or crop lowers its opinion of the
     * player, files a grievance with a demand (unless the player is its employer), and
     * spreads to tied bystanders.
     */
    @SubscribeEvent
    public static void onPropertyBroken(net.minecraftforge.event.level.BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Player player = event.getPlayer();
        if (player == null || player.m_5833_()) return;

        net.minecraft.core.BlockPos pos = event.getPos();
        net.minecraft.world.level.block.state.BlockState st = event.getState();
        boolean crop = st.m_60734_() instanceof net.minecraft.world.level.block.CropBlock
                || st.m_60713_(net.minecraft.world.level.block.Blocks.f_50093_)
                || st.m_60734_() instanceof net.minecraft.world.level.block.StemBlock;
        boolean fence = st.m_204336_(net.minecraft.tags.BlockTags.f_13039_)
                || st.m_204336_(net.minecraft.tags.BlockTags.f_13055_);

        // Beds are never charged.
        if (st.m_204336_(net.minecraft.tags.BlockTags.f_13038_)) return;

        int crimeWitnessShare = com.lannoto.insanitywithothers.core.PlayerInteractionConfig.CAUGHT_WITNESS_PERCENT.get();
        // Each nearby mimic judges the break once, by the first rule that applies.
        List<PlayerMimic> nearby = level.m_6443_(PlayerMimic.class,
                new net.minecraft.world.phys.AABB(pos).m_82400_(WITNESS_RANGE), net.minecraft.world.entity.LivingEntity::m_6084_);
        for (PlayerMimic npc : nearby) {
            Offence what = null;
            int houseTier = 0;
            // Rule order matters. A fence within pen reach counts as PEN_FENCE even when it is
            // also within house reach. The masonry exemption applies only to the house rule.
            if (fence && npc.hasPen() && near(npc.getPenPos(), pos, PEN_REACH)) {
                what = Offence.PEN_FENCE;
                houseTier = npc.getHouseTier();
            } else if (npc.hasHouse() && near(npc.getHousePos(), pos, HOUSE_REACH)
                    && !isNobodysMasonry(st)) {
                what = crop ? Offence.CROP : Offence.HOUSE_BLOCK;
                houseTier = npc.getHouseTier();
            } else if (crop && npc.hasHouse() && near(npc.getHousePos(), pos, FIELD_REACH)) {
                // A crop within field reach of the house.
                what = Offence.CROP;
            }
            // A mimic no rule applies to is skipped before any sight check.
            if (what == null) continue;
            if (!com.lannoto.insanitywithothers.common.entity.social.Witness.saw(npc, player)) continue;

            // houseTier stays 0 for a crop caught only by the wider field reach.
            int penalty = what.delta(npc.getPersonality(), houseTier);
            npc.adjustPlayerRelationship(player, penalty);
            // The mimic's own employer breaking its property earns no demand; it costs loyalty instead.
            boolean myEmployer = npc.getEmployerId() != null && npc.getEmployerId().equals(player.m_20148_());
            // The employer still takes the relationship penalty above and still triggers
            // bystanders. Only the demand is dropped, traded for 2 loyalty.
            if (myEmployer) {
                npc.setLoyalty(npc.getLoyalty() - 2);
                IWOMod.LOGGER.info("[Loyalty] {} lost loyalty — its EMPLOYER is breaking its {} (now {})",
                        npc.getBaseName(), what.name().toLowerCase(), npc.getLoyalty());
            }
            if (!myEmployer) {
                Grievance.file(level, npc, player, what.kind(), pos, demandFor(st, penalty));
            }
            IWOMod.LOGGER.info("[Caught] {} SAW the player break its {} ({}, {}, rel={}){}",
                    npc.getBaseName(), what.name().toLowerCase(), st.m_60734_().m_49954_().getString(),
                    penalty, npc.getPlayerRelationship(player),
                    myEmployer ? " — no demand: this player is its EMPLOYER" : "");
            bystandersOf(level, player, npc, penalty, what.kind(), pos);
        }
    }

    /** Whether this mimic is employed by the player. */
    private static boolean worksFor(PlayerMimic m, Player p) {
        UUID boss = m.getEmployerId();
        return boss != null && boss.equals(p.m_20148_());
    }

    /**
     * Prices a land offence: the broken block's item when it has one, and the size of the penalty.
     */
    private static Grievance.Demand demandFor(net.minecraft.world.level.block.state.BlockState st, int penalty) {
        net.minecraft.world.item.Item item = st.m_60734_().m_5456_();
        if (item == null || item == net.minecraft.world.item.Items.f_41852_) {
            // With no item to hand back, the demand asks for no items, only the penalty size. For
            // example, a penalty of -6 asks 6.
            return new Grievance.Demand(null, 0, Math.abs(penalty));
        }
        // One block is one count -- you broke one, and you can replace one.
        return new Grievance.Demand(item, 1, Math.abs(penalty));
    }

    /**
     * Spreads an offence against one mimic to witnessing mimics tied to it. Each takes a share
     * set by its tie; strangers ignore it, and enemies are glad.
     */
    public static void bystandersOf(ServerLevel level, Player player, PlayerMimic wronged,
                                            int ownerDelta, Grievance.Kind kind, net.minecraft.core.BlockPos where) {
        List<PlayerMimic> near = level.m_6443_(PlayerMimic.class,
                wronged.m_20191_().m_82400_(WITNESS_RANGE), net.minecraft.world.entity.LivingEntity::m_6084_);
        for (PlayerMimic other : near) {
            if (other == wronged) continue;
            Bystander.Tie tie = Bystander.tie(level, other, wronged);
            // Strangers are skipped before the sight check. A zero share is skipped after it.
            if (tie == Bystander.Tie.STRANGER) continue;
            if (!com.lannoto.insanitywithothers.common.entity.social.Witness.saw(other, player)) continue;

            int share = Bystander.share(tie, ownerDelta);
            if (share == 0) continue;
            other.adjustPlayerRelationship(player, share);
            // Only an angered bystander files a grievance.
            if (share < 0) {
                Grievance.file(level, other, player, Grievance.Kind.KIN_WRONGED, where);
            }
            IWOMod.LOGGER.info("[Caught] {} is {} — {} of {}'s {} ({}{}, rel={})",
                    other.getBaseName(),
                    tie == Bystander.Tie.ENEMY ? "GLAD" : "angry on their behalf",
                    tie.name().toLowerCase(), wronged.getBaseName(), kind.name().toLowerCase(),
                    share > 0 ? "+" : "", share, other.getPlayerRelationship(player));
        }
    }

    /**
     * A mimic took a blow from a player.
     *
     * Its opinion drops in proportion to the damage and its faction shares the loss.
     * Witnessing mimics react by how they stand toward the one hurt: glad if it was an
     * enemy, angry otherwise.
     */
    @SubscribeEvent
    public static void onMimicHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof PlayerMimic hurt)) return;
        if (!(hurt.m_9236_() instanceof ServerLevel level)) return;
        if (!(event.getSource().m_7639_() instanceof Player player) || player.m_5833_()) return;

        float dmg = event.getAmount();
        // Zero or negative damage changes nothing and files nothing.
        if (dmg <= 0f) return;

        // A stray blow from its employer while it fights someone else is not held against them.
        if (worksFor(hurt, player) && hurt.m_5448_() != null && hurt.m_5448_() != player) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Caught] {} took a stray blow from its employer mid-fight — not counted against them",
                    hurt.getBaseName());
            // This early return also skips the hurt mimic's own grievance and every witness.
            return;
        }

        // When this returns 0, no relationship or faction change happens, but the grievance below
        // is still filed.
        int own = hurt.accrueRelationship(player.m_20148_(),
                Offence.forDamage(dmg, Offence.HP_PER_POINT_VICTIM, hurt.getPersonality(), false));
        if (own != 0) {
            hurt.adjustPlayerRelationship(player, own);
            shareWithFaction(level, hurt, player, own);
            if (player instanceof net.minecraft.server.level.ServerPlayer sp2) {
                com.lannoto.insanitywithothers.common.entity.social.MimicDiary.catchUpAndTell(sp2, hurt);
            }
        }
        // The hurt mimic files its own grievance whether or not anyone watched.
        Grievance.file(level, hurt, player, Offence.HIT_ME.kind(), hurt.m_20183_());

        // Witnesses judge the blow through their faction.
        var mgr = com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(level);
        List<PlayerMimic> near = level.m_6443_(PlayerMimic.class,
                hurt.m_20191_().m_82400_(WITNESS_RANGE), net.minecraft.world.entity.LivingEntity::m_6084_);
        for (PlayerMimic w : near) {
            if (w == hurt) continue;
            if (!com.lannoto.insanitywithothers.common.entity.social.Witness.saw(w, player)) continue;

            // A mimic does not judge blows dealt by its own employer.
            if (worksFor(w, player)) continue;

            // Kin and colleagues are charged at a lower rate divisor than other witnesses;
            // an enemy of the one hurt is glad and files no grievance.
            Offence as = killOffence(mgr, w, hurt, player);
            boolean glad = (as == Offence.MIMIC_KILLED_ENEMY);
            boolean kin = (as == Offence.MIMIC_KILLED_FACTION || as == Offence.MIMIC_KILLED_COLLEAGUE);
            // The divisor is 2 for the hurt mimic itself, 3 for kin and colleagues, and 4 for
            // friends and glad enemies.
            float rate = kin ? Offence.HP_PER_POINT_KIN : Offence.HP_PER_POINT_WITNESS;
            int pts = w.accrueRelationship(player.m_20148_(),
                    Offence.forDamage(dmg, rate, w.getPersonality(), glad));
            if (pts != 0) {
                w.adjustPlayerRelationship(player, pts);
                shareWithFaction(level, w, player, pts);
                if (glad) {
                    IWOMod.LOGGER.info("[Caught] {} is GLAD to see {} hurt (+{}, rel={})",
                            w.getBaseName(), hurt.getBaseName(), pts, w.getPlayerRelationship(player));
                }
            }
            // A glad witness may still gain relationship points above, but it files nothing.
            if (!glad) Grievance.file(level, w, player, Grievance.Kind.VIOLENCE, hurt.m_20183_());
        }
    }

    /**
     * How a witnessing mimic reads another mimic being hurt or killed by a player:
     * as an enemy's, a colleague's, a faction member's or a friend's.
     */
    public static Offence killOffence(com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr,
                                              PlayerMimic witness, PlayerMimic dead,
                                              @org.jetbrains.annotations.Nullable Player killer) {
        // A witness employed by the killer is GLAD when the dead was hostile to its employer.
        if (killer != null && worksFor(witness, killer) && wasHostileTo(mgr, dead, killer)) {
            return Offence.MIMIC_KILLED_ENEMY;
        }
        java.util.UUID fw = factionIdOf(mgr, witness);
        java.util.UUID fd = factionIdOf(mgr, dead);

        // Enemy factions are checked before the colleague and kin rules, so two colleagues from
        // rival factions read as enemies.
        if (enemyFactions(mgr, fw, fd)) {
            return Offence.MIMIC_KILLED_ENEMY;
        }
        // Same employer: colleagues.
        if (sameEmployer(witness, dead)) {
            return Offence.MIMIC_KILLED_COLLEAGUE;
        }
        // Same faction -> kin. Otherwise just a friend.
        if (fw != null && fw.equals(fd)) {
            return Offence.MIMIC_KILLED_FACTION;
        }
        return Offence.MIMIC_KILLED_FRIEND;
    }

    /**
     * Spreads a relationship change into the player's reputation with the mimic's faction,
     * scaled down by the faction's size and the configured convergence, and makes the
     * player aware of that faction.
     */
    public static void shareWithFaction(ServerLevel level, PlayerMimic mimic, Player player, int delta) {
        if (delta == 0 || player == null) return;
        com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr =
                com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(level);
        com.lannoto.insanitywithothers.common.entity.social.Faction f = mgr.getFactionOf(mimic.m_20148_());
        if (f == null) return;
        int size = Math.max(1, f.size());
        // Share per head plus a configured common part, never more than the whole delta.
        int converge = Math.max(1, PlayerInteractionConfig.FACTION_ANGER_CONVERGE.get());
        // Example: delta -10, size 4, converge 10 gives -10 × (0.25 + 0.10) = -3.5, which rounds
        // away from zero to -4. A one-member faction would exceed the delta and is capped at -10.
        double scaled = delta * (1.0 / size + 1.0 / converge);
        if (Math.abs(scaled) > Math.abs(delta)) {
            scaled = delta;
        }
        // Round AWAY from zero so even a huge faction moves by at least one point.
        int share = (int) (delta > 0 ? Math.ceil(scaled) : Math.floor(scaled));
        if (share == 0) share = delta > 0 ? 1 : -1;
        // This discovery passes 2, where the territory pass passes 1.
        mgr.discoverFaction(player.m_20148_(), f.getId(), 2);
        mgr.getKnowledge().adjustReputation(player.m_20148_(), f.getId(), share);
        mgr.markDirty();
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[Caught] {} of {} — the town takes {}{} of the {} ({} member(s))",
                mimic.getBaseName(), f.getName(), share > 0 ? "+" : "", share, delta, size);
    }

    /** Was this dead mimic hostile toward the killer -- by personal relationship (e.g. a bandit) or by its faction's standing? */
    private static boolean wasHostileTo(com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr,
                                                PlayerMimic dead, Player boss) {
        // Hostile at or below this value.
        int bar = -80;
        // The bar is inclusive: a relationship of exactly -80 counts as hostile. The personal
        // check decides before the faction's standing is looked at.
        if (dead.getPlayerRelationship(boss) <= bar) return true;
        java.util.UUID fd = factionIdOf(mgr, dead);
        if (fd == null) return false;
        com.lannoto.insanitywithothers.common.entity.social.FactionKnowledge.Entry e =
                mgr.getKnowledge().getEntry(boss.m_20148_(), fd);
        // A player with no entry for the dead mimic's faction is not counted hostile by faction.
        return e != null && e.reputation <= bar;
    }

    /**
     * The faction a mimic belongs to by current membership, or else the faction it had
     * when it died.
     */
    private static java.util.UUID factionIdOf(com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr,
                                                      PlayerMimic m) {
        com.lannoto.insanitywithothers.common.entity.social.Faction f = mgr.getFactionOf(m.m_20148_());
        return f != null ? f.getId() : m.getFactionAtDeath();
    }

    /**
     * Whether two different factions are hostile: rivals either way, or the first is
     * aggressive and not allied with the second.
     */
    private static boolean enemyFactions(com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr,
                                                 java.util.UUID a, java.util.UUID b) {
        // A mimic with no faction, or two mimics of the same faction, are never enemies.
        if (a == null || b == null || a.equals(b)) return false;
        com.lannoto.insanitywithothers.common.entity.social.Faction fa = mgr.getFaction(a);
        com.lannoto.insanitywithothers.common.entity.social.Faction fb = mgr.getFaction(b);
        if (fa == null || fb == null) return false;
        if (fa.isRival(b) || fb.isRival(a)) return true;   // rivals, one-sided or mutual
        // One-sided: only the first faction's aggression counts. killOffence passes the witness's
        // faction first, so an aggressive victim's faction does not by itself make the witness
        // glad.
        return fa.isAggressive() && !fa.isAlly(b);         // aggressive side, no alliance
    }

    /** Both mimics work for the same employer. */
    private static boolean sameEmployer(PlayerMimic a, PlayerMimic b) {
        // A mimic with no employer is never a colleague, not even of another unemployed mimic.
        return a.getEmployerId() != null && a.getEmployerId().equals(b.getEmployerId());
    }

    /**
     * A mimic was killed by a player. Every witnessing mimic reaches its own verdict
     * through its faction and employer, and the dead mimic's grievances are forgotten.
     */
    @SubscribeEvent
    public static void onMimicKilled(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof PlayerMimic dead)) return;
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;
        if (!(event.getSource().m_7639_() instanceof Player player) || player.m_5833_()) return;

        var mgr = com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(level);

        int crimeWitnessShare = com.lannoto.insanitywithothers.core.PlayerInteractionConfig.CAUGHT_WITNESS_PERCENT.get();

        List<PlayerMimic> near = level.m_6443_(PlayerMimic.class,
                dead.m_20191_().m_82400_(WITNESS_RANGE), net.minecraft.world.entity.LivingEntity::m_6084_);
        for (PlayerMimic n : near) {
            if (n == dead) continue;
            if (!com.lannoto.insanitywithothers.common.entity.social.Witness.saw(n, player)) continue;

            Offence what = killOffence(mgr, n, dead, player);
            // Whether a death is welcome comes from the offence. A welcome death files nothing
            // below.
            int d = what.delta(n.getPersonality());
            n.adjustPlayerRelationship(player, d);
            shareWithFaction(level, n, player, d);
            // A welcome death files no grievance.
            if (!what.isWelcome()) Grievance.file(level, n, player, what.kind(), dead.m_20183_());
            IWOMod.LOGGER.info("[Caught] {} WATCHED the player kill {} ({}, {}{}, rel={})",
                    n.getBaseName(), dead.getBaseName(), what.name().toLowerCase(),
                    d > 0 ? "+" : "", d, n.getPlayerRelationship(player));
        }
        // Whatever was owed to the dead mimic leaves with it.
        Grievance.forget(dead.m_20148_());
    }

    /**
     * A player placed a block: it is noted for the trap watch, and a placed fire is
     * recorded for the arson watch.
     */
    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof Player player)) return;
        // Every block a player places is noted for the trap watch, not only certain kinds.
        TrapWatch.placed(level, event.getPos(), player);
        if (event.getPlacedBlock().m_60713_(Blocks.f_50083_)) {
            ArsonWatch.lit(level, event.getPos(), player);
        }
    }

    /**
     * Sweeps the arson ledger once a second.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        // Runs on one tick in twenty, once a second at 20 ticks per second. onWorldTick listens to
        // the same event, so both handlers run on every level tick.
        if (level.m_46467_() % 20L != 0L) return;
        ArsonWatch.tick(level);
    }

    /**
     * Blocks that are nobody's property even next to a house, so breaking them is no offence.
     */
    private static boolean isNobodysMasonry(net.minecraft.world.level.block.state.BlockState st) {
        return st.m_204336_(net.minecraft.tags.BlockTags.f_13047_)
                || st.m_204336_(net.minecraft.tags.BlockTags.f_144279_)
                || st.m_60713_(net.minecraft.world.level.block.Blocks.f_50125_)
                || st.m_60713_(net.minecraft.world.level.block.Blocks.f_152499_);
    }

    private static boolean near(net.minecraft.core.BlockPos marker, net.minecraft.core.BlockPos p, double r) {
        // The radius is squared before the comparison, so PEN_REACH 6 compares against 36. A
        // missing marker is never near.
        return marker != null && marker.m_123331_(p) <= r * r;
    }
}
