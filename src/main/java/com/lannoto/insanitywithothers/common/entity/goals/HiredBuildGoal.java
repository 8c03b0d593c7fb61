package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.common.entity.Containers;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildCatalog;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Carries out a hired build commission, block by block.
 */
public class HiredBuildGoal extends Goal {

    private final PlayerMimic npc;

    private static final int PLACE_INTERVAL = 6;
    private static final double CHEST_REACH = 2.6;
    /** Base place/dig reach before {@link MimicTradeBonus} adjusts it. */
    private static final double BUILD_REACH = 5.0;
    /** Effective build reach, as adjusted by {@link MimicTradeBonus#builderReach}. */
    private double reach() { return MimicTradeBonus.builderReach(MimicTradeBonus.Who.of(npc), BUILD_REACH); }
    /** Min ticks between chat nags to the employer. */
    private static final int ASK_COOLDOWN = 200;
    private static final int MAX_SKIP = 3;

    private List<BuildCatalog.PlanStep> plan = null;
    /**
     * Blocks that must be removed before any placing starts, cleared top-down.
     */
    private List<BlockPos> demolition = null;
    private int planIndex = 0;
    private BlockPos origin = null;
    /** commission identity, kept for the completion message */
    private String builtKey = null;
    /** Progress kept across stop/start: the same commission resumes where it stopped. */
    private int resumeIndex = 0;
    private String resumeKey = null;
    private BlockPos resumeOrigin = null;
    private int placeTimer = 0;
    private boolean fetching = false;
    private int askCooldown = 0;
    private int lastIndex = -1;
    /** Ticks spent on the current step without it resolving (placing, walking or fetching). */
    private int noProgress = 0;
    /** Steps skipped so far. A build that can skip forever isn't a build. */
    private int skips = 0;

    public HiredBuildGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claims movement and looking, so other goals using either do not run at the same time.
        this.m_7021_(EnumSet.of(Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean commissioned() {
        return npc.isHired() && npc.getHireOrder() == HireOrder.BUILD
                && npc.getHireBuildType() != null && npc.getHireBuildMarker() != null;
    }

    @Override
    public boolean m_8036_() {
        // Captive mimics, and days when a trait skips orders, never start, even when commissioned.
        if (npc.isCaptive()) return false;
        if (npc.traitSkippingOrdersToday()) return false;
        return commissioned();
    }

    @Override
    public boolean m_8045_() {
        // Continues only while a plan exists with steps left. finish sets plan to null.
        return commissioned() && plan != null && planIndex < plan.size();
    }

    @Override
    public void m_8056_() {
        if (!(this.npc.m_9236_() instanceof ServerLevel level)) return;
        this.origin = npc.getHireBuildMarker();
        this.builtKey = npc.getHireBuildType();
        try {
            this.plan = BuildCatalog.plan(builtKey, level, origin, npc);
        } catch (Exception e) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.error(
                    "[PlayerMimic] {} could not plan '{}' — commission cancelled", npc.getLogName(), builtKey, e);
            // An empty plan, together with clearing the build type and marker, makes both the
            // start check and the continue check fail. A plan that throws is therefore not retried
            // every tick.
            this.plan = new ArrayList<>();
            npc.setHireBuildType(null);
            npc.setHireBuildMarker(null);
            return;
        }
        // This is recomputed on every start, resumes included, so blocks that appeared in the
        // footprint in the meantime are cleared again.
        this.demolition = collectSiteBlocks(level);
        // The same build resumes where it stopped, but a different commission starts fresh.
        boolean sameJob = resumeIndex > 0 && java.util.Objects.equals(builtKey, resumeKey)
                && java.util.Objects.equals(origin, resumeOrigin);
        // Resume only when the key and origin match and progress was saved. The saved index is
        // clamped to the new plan's size, so a saved 40 against a 35-step plan gives 35, and the
        // build ends on the next tick.
        this.planIndex = sameJob ? Math.min(resumeIndex, plan.size()) : 0;
        this.resumeKey = builtKey;
        this.resumeOrigin = origin;
        this.placeTimer = 0;
        this.fetching = false;
        this.lastIndex = -1;
        this.noProgress = 0;
        this.skips = 0;
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[PlayerMimic] {} commissioned to build '{}' at {} ({} blocks from {}, {} to clear first)",
                npc.getLogName(), builtKey, origin, plan.size(), planIndex, demolition.size());
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        // Progress survives an interruption.
        this.resumeIndex = this.planIndex;
    }

    @Override
    public void m_8037_() {
        if (!(this.npc.m_9236_() instanceof ServerLevel level) || plan == null) return;
        if (askCooldown > 0) askCooldown--;

        // Open any door, so the builder isn't stuck waiting on its own gate.
        com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers.openNearbyDoors(level, npc, 2);

        // Demolition first: clear the site before placing.
        if (demolition != null && !demolition.isEmpty()) {
            // Digging and placing share the place timer. Each action waits
            // scaleWorkTicks(PLACE_INTERVAL) ticks.
            if (++placeTimer < npc.scaleWorkTicks(PLACE_INTERVAL)) return;
            placeTimer = 0;
            digOneSiteBlock(level);
            return;
        }

        if (planIndex >= plan.size()) {
            finish(level);
            return;
        }

        // Need a registered supply chest, unless in debug creative mode.
        if (this.npc.getHireSupplyChest() == null && !this.npc.isDebugCreative()) {
            tellEmployer(level, "§eAssign me a supply chest so I can build.");
            npc.m_21573_().m_26573_();
            return;
        }

        // Stall guard. noProgress counts every tick that planIndex stays put, including ticks
        // spent walking, fetching or waiting on the place timer. After ASK_COOLDOWN (200) such
        // ticks the step is skipped, but only while fewer than 12 skips have happened since the
        // goal started. After that, a stall just restarts the count.
        if (planIndex != lastIndex) { lastIndex = planIndex; noProgress = 0; }
        else if (++noProgress > ASK_COOLDOWN) {
            // No forward progress on this step: skip it, up to a fixed number of skips.
            noProgress = 0;
            if (skips++ < 12) planIndex++;
            return;
        }

        BuildCatalog.PlanStep step = plan.get(planIndex);
        BlockPos target = step.pos();
        net.minecraft.world.level.block.state.BlockState want = step.state();

        // Already placed, or it's the supply chest's spot? skip.
        if (level.m_8055_(target).m_60713_(want.m_60734_()) || target.equals(npc.getHireSupplyChest())) {
            planIndex++;
            return;
        }

        // Player-like behaviour: have the block in hand before walking to the site.
        Item need = neededItem(want);
        // canPay also counts items craftable from what is carried. A chest trip happens only when
        // neither applies.
        if (need != null && !canPay(level, need)) {
            // goToChest returns false both while walking and when the chest is missing. Either way
            // the step waits.
            if (!goToChest(level)) return;          // walking to the supply chest
            boolean pulled = restockFromChest(level, need);
            if (!canPay(level, need)) {
                // chestHas is true: just couldn't carry it. Otherwise it isn't in the
                // chest (and can't be crafted) — ask for it.
                if (!pulled) tellEmployer(level, chestHas(level, need)
                        ? "§eI can't pick up the §f" + itemName(need) + "§e — I have no room to carry it."
                        : "§eI need §f" + itemName(need) + "§e. Leave it in the supply chest.");
                // Messages go through tellEmployer's cooldown, so most waiting ticks stay silent.
                return;                              // wait this tick
            }
            this.fetching = false;                  // carrying it now
        }

        // Walk into reach before placing, so it doesn't build blocks from across the village.
        // Horizontal distance only, so height differences don't count against reach.
        if (horizDistSq(npc.m_20183_(), target) > reach() * reach()) {
            this.npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
            if (!npc.m_21573_().m_26572_()) {
                // The path goes to the mimic's own height, not the target's, since only horizontal
                // distance decides reach.
                npc.m_21573_().m_26519_(target.m_123341_() + 0.5, npc.m_20183_().m_123342_(), target.m_123343_() + 0.5, 1.0);
            }
            return;
        }

        // In reach: stand still and place at the build pace.
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);

        if (++placeTimer < npc.scaleWorkTicks(PLACE_INTERVAL)) return;
        placeTimer = 0;

        // Pay for the block, unless a trait saves it.
        if (need != null && !npc.traitSavesBlock()) {
            boolean paid = com.lannoto.insanitywithothers.common.entity.building.BuildProvisioner.provideOne(
                    npc, level, need,
                    com.lannoto.insanitywithothers.common.entity.building.BuildProvisioner.tableInReach(
                            level, target, 6));
            if (!paid) return; // stays on this step and retries
            // This runs after payment, and its result does not affect placement.
            if (npc.traitWastesBlock()) npc.getInventory().consume(need, 1); // wasteful trait spends an extra block
        }
        placeBlock(level, target, want);
        // planIndex advances only after a placement. A failed payment leaves it unchanged, which
        // feeds the stall guard.
        planIndex++;
    }

    /** Place the block, award xp, and show the placement to nearby players. */
    private void placeBlock(ServerLevel level, BlockPos target, net.minecraft.world.level.block.state.BlockState want) {

        // Flag 3 both notifies neighbours and sends the change to clients.
        level.m_7731_(target, want, 3);
        com.lannoto.insanitywithothers.common.entity.social.MimicXp.orderBlockPlaced(npc, 1);
        level.m_5594_(null, target, want.m_60827_().m_56777_(), SoundSource.BLOCKS,
                1.0F, want.m_60827_().m_56774_());
        // Beds: the foot half becomes the mimic's bed.
        if (want.m_204336_(net.minecraft.tags.BlockTags.f_13038_)
                && want.m_61143_(net.minecraft.world.level.block.BedBlock.f_49440_)
                == net.minecraft.world.level.block.state.properties.BedPart.FOOT) {
            // Only the foot half sets the bed position, so each bed sets it once.
            npc.setBedPos(target.m_7949_());
        }
        // Show the placing hand motion, with the placed block in their hand.
        net.minecraft.world.item.ItemStack held = new net.minecraft.world.item.ItemStack(
                want.m_60734_().m_5456_());
        net.minecraft.network.protocol.game.ClientboundAnimatePacket swing =
                new net.minecraft.network.protocol.game.ClientboundAnimatePacket(npc, 0);
        net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket equip =
                new net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket(
                        npc.m_19879_(),
                        java.util.List.of(com.mojang.datafixers.util.Pair.of(
                                net.minecraft.world.entity.EquipmentSlot.MAINHAND, held)));
        for (net.minecraft.server.level.ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // 4096 is 64 squared, so only players in this level within 64 blocks get the packets.
            // The equipment packet changes only what clients draw. The mimic's own held item is
            // not touched here.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096) {
                sp.f_8906_.m_9829_(swing);
                sp.f_8906_.m_9829_(equip);
            }
        }
    }

    /** Item the BlockState implies. Upper door halves and bed heads need none. */
    private static Item neededItem(net.minecraft.world.level.block.state.BlockState state) {
        // Upper door halves and bed heads cost nothing, so a door or bed is paid for once, through
        // its lower half or foot.
        if (state.m_61138_(net.minecraft.world.level.block.DoorBlock.f_52730_) &&
                state.m_61143_(net.minecraft.world.level.block.DoorBlock.f_52730_)
                        == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) return null;
        if (state.m_61138_(net.minecraft.world.level.block.BedBlock.f_49440_) &&
                state.m_61143_(net.minecraft.world.level.block.BedBlock.f_49440_)
                        == net.minecraft.world.level.block.state.properties.BedPart.HEAD) return null;
        Item item = state.m_60734_().m_5456_();
        // Blocks with no item form need nothing and are placed free.
        if (item == net.minecraft.world.item.Items.f_41852_) return null; // AIR
        return item;
    }

    /**
     * Can the mimic place one of {@code need} right now — carried, or craftable from
     * what it carries?
     */
    private boolean canPay(ServerLevel level, Item need) {
        // Debug creative never needs materials.
        if (npc.isDebugCreative()) return true;
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        if (inv != null && inv.count(need) > 0) return true;
        if (com.lannoto.insanitywithothers.common.entity.MimicCrafting.findRecipeFor(
                inv, level, need, true) != null) return true;
        // This is a second lookup, with the flag taken from whether tableInReach finds one within
        // 6 blocks of the current step. It relies on planIndex being in range, which is checked
        // before every call.
        return com.lannoto.insanitywithothers.common.entity.MimicCrafting.findRecipeFor(
                inv, level, need,
                !com.lannoto.insanitywithothers.common.entity.building.BuildProvisioner.tableInReach(
                        level, plan.get(planIndex).pos(), 6))
                != null;
    }

    private boolean goToChest(ServerLevel level) {
        BlockPos chest = this.npc.getHireSupplyChest();
        if (chest == null) return false;
        if (!Containers.present(level, chest)) {
            // The registered chest is gone; tell the employer.
            tellEmployer(level, "§cI can't find the supply chest (did you remove it?).");
            return false;
        }
        this.fetching = true;
        double d = npc.m_20183_().m_123331_(chest);
        // Squared block distance: CHEST_REACH 2.6 means a squared distance up to 6.76.
        if (d > CHEST_REACH * CHEST_REACH) {
            this.npc.m_21563_().m_24946_(chest.m_123341_() + 0.5, chest.m_123342_() + 0.5, chest.m_123343_() + 0.5);
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(chest.m_123341_() + 0.5, chest.m_123342_(), chest.m_123343_() + 0.5, 1.0);
            }
            return false;
        }
        npc.m_21573_().m_26573_();
        // Returns true only when in reach. Navigation stops so the chest is used from where the
        // mimic stands.
        return true;
    }

    /**
     * Refill the carried inventory from the supply chest: surplus blocks go in first,
     * then the needed item and basic build stock come out. Returns true if anything
     * was pulled.
     */
    private boolean restockFromChest(ServerLevel level, Item need) {
        BlockPos chest = npc.getHireSupplyChest();
        net.minecraft.world.Container c = chest == null ? null : Containers.at(level, chest);
        if (c == null) return false;
        boolean any = false;
        // Surplus goes home first, so there is room to carry what this fetch came for.
        dumpSurplus(c);
        // There are two separate 64-item caps, so one fetch can take up to 128 items.
        any |= pull(c, s -> s.m_150930_(need), 64);
        any |= pull(c, HiredBuildGoal::isBuildStock, 64);
        if (any) level.m_5594_(null, chest, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.4f, 1.0f);
        return any;
    }

    /**
     * Items the rest of the plan still has to place.
     */
    private java.util.Set<Item> stillNeeded() {
        java.util.Set<Item> keep = new java.util.HashSet<>();
        if (plan == null) return keep;
        for (int i = planIndex; i < plan.size(); i++) {
            net.minecraft.world.level.block.state.BlockState s = plan.get(i).state();
            if (s == null) continue;
            Item it = neededItem(s);
            if (it != null) keep.add(it);
        }
        return keep;
    }

    /**
     * Put block items the plan won't use back into the chest. Build stock and whatever
     * the plan still needs stay, so nothing dumped here is fetched straight back by
     * {@link #restockFromChest}. Returns true if anything moved.
     */
    private boolean dumpSurplus(net.minecraft.world.Container chest) {
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        java.util.Set<Item> keep = stillNeeded();
        boolean moved = false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            net.minecraft.world.item.ItemStack s = inv.m_8020_(i);
            // Empty slots and items still needed by the plan stay carried.
            if (s.m_41619_() || keep.contains(s.m_41720_())) continue;
            // Build stock and non-block items are never dumped.
            if (isBuildStock(s) || !(s.m_41720_() instanceof net.minecraft.world.item.BlockItem)) continue;
            net.minecraft.world.item.ItemStack left = putIn(chest, s);
            if (left.m_41613_() != s.m_41613_()) moved = true;
            // The slot keeps only what the chest could not take.
            inv.m_6836_(i, left.m_41619_() ? net.minecraft.world.item.ItemStack.f_41583_ : left);
        }
        if (moved) chest.m_6596_();
        return moved;
    }

    /** Basic stock a builder always carries: planks, logs and a few staples. */
    private static boolean isBuildStock(net.minecraft.world.item.ItemStack s) {
        return s.m_204117_(net.minecraft.tags.ItemTags.f_13168_)     // planks
                || s.m_204117_(net.minecraft.tags.ItemTags.f_13182_) // logs
                || s.m_150930_(net.minecraft.world.item.Items.f_42398_)
                || s.m_150930_(net.minecraft.world.item.Items.f_42594_);
    }

    /**
     * Insert into a chest slot by slot, merging into matching stacks or taking the first
     * empty slot. Returns what didn't fit.
     */
    private static net.minecraft.world.item.ItemStack putIn(
            net.minecraft.world.Container chest, net.minecraft.world.item.ItemStack stack) {
        net.minecraft.world.item.ItemStack rest = stack.m_41777_();
        for (int i = 0; i < chest.m_6643_() && !rest.m_41619_(); i++) {
            net.minecraft.world.item.ItemStack slot = chest.m_8020_(i);
            // The first empty slot takes the whole remainder at once, so matching stacks after an
            // empty slot are not topped up.
            if (slot.m_41619_()) { chest.m_6836_(i, rest.m_41777_()); return net.minecraft.world.item.ItemStack.f_41583_; }
            if (net.minecraft.world.item.ItemStack.m_150942_(slot, rest)) {
                // Room respects both the item's stack limit and the container's limit. A slot
                // holding 60 of a 64-stack item has room for 4.
                int room = Math.min(slot.m_41741_(), chest.m_6893_()) - slot.m_41613_();
                if (room > 0) {
                    int move = Math.min(room, rest.m_41613_());
                    slot.m_41769_(move);
                    rest.m_41774_(move);
                }
            }
        }
        return rest;
    }

    /**
     * Is {@code need} in the supply chest? Tells "too full to carry" apart from
     * "out of stock" so the mimic says which.
     */
    private boolean chestHas(ServerLevel level, Item need) {
        BlockPos chest = npc.getHireSupplyChest();
        net.minecraft.world.Container c = chest == null ? null : Containers.at(level, chest);
        if (c == null) return false;
        for (int i = 0; i < c.m_6643_(); i++) {
            if (c.m_8020_(i).m_150930_(need)) return true;
        }
        return false;
    }

    /**
     * Move stacks matching {@code want} from the chest into the carried inventory, up to
     * {@code maxItems} total. Returns true if anything moved.
     */
    private boolean pull(net.minecraft.world.Container chest,
                         java.util.function.Predicate<net.minecraft.world.item.ItemStack> want,
                         int maxItems) {
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        int pulled = 0;
        for (int i = 0; i < chest.m_6643_() && pulled < maxItems; i++) {
            net.minecraft.world.item.ItemStack s = chest.m_8020_(i);
            if (s.m_41619_() || !want.test(s)) continue;
            // The cap applies across all slots. Chest stacks of 40 and 40 with maxItems 64 yield
            // 40, then 24. Only what the inventory accepted leaves the chest.
            int take = Math.min(s.m_41613_(), maxItems - pulled);
            int leftover = inv.add(s.m_41720_(), take);
            int took = take - leftover;
            if (took > 0) {
                s.m_41774_(took);
                chest.m_6836_(i, s.m_41619_() ? net.minecraft.world.item.ItemStack.f_41583_ : s);
                pulled += took;
            }
        }
        if (pulled > 0) chest.m_6596_();
        return pulled > 0;
    }

    private void finish(ServerLevel level) {
        com.lannoto.insanitywithothers.common.entity.social.MimicXp.completed(
                npc, com.lannoto.insanitywithothers.common.entity.social.MimicRole.BUILDER);
        tellEmployer(level, "§a" + npc.getBaseName() + " §7has finished building §f"
                + BuildCatalog.displayFor(builtKey) + "§7.");
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[PlayerMimic] {} finished commissioned build '{}'", npc.getLogName(), builtKey);
        // If we just built a *building* (key "building:TYPE"), stamp its entrance sign and
        // — if this mimic belongs to a faction — fly that faction's banner in the doorway.
        if (origin != null && builtKey != null && builtKey.startsWith("building:")) {
            // Only the second field is read. A name that is not a BuildingType throws, and the
            // sign and banner are skipped.
            String[] parts = builtKey.split(":");
            if (parts.length >= 2) {
                try {
                    com.lannoto.insanitywithothers.common.entity.village.BuildingType t =
                            com.lannoto.insanitywithothers.common.entity.village.BuildingType.valueOf(parts[1]);
                    com.lannoto.insanitywithothers.common.entity.village.BuildingSigns.placeFor(level, t, origin);
                    com.lannoto.insanitywithothers.common.entity.social.Faction f =
                            com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(level)
                            .getFactionOf(npc.m_20148_());
                    if (f != null)
                        com.lannoto.insanitywithothers.common.entity.village.FactionBannerPlacer
                        .placeDoorBanner(level, f, t, origin);
                } catch (IllegalArgumentException ignored) { /* unknown type */ }
            }
        }
        // An inn gets a keeper, spawned just inside the building.
        if ("building:INN".equals(builtKey) && origin != null) {
            com.lannoto.insanitywithothers.common.entity.PlayerMimic keeper =
                    com.lannoto.insanitywithothers.IWOMod.NEUTRAL_MIMIC.get().m_20615_(level);
            if (keeper != null) {
                int depth = com.lannoto.insanitywithothers.common.entity.village.BuildingType.INN.depth;
                // The keeper stands 1.5 in x, one block up, and depth minus 2.5 in z from the
                // origin. For example, depth 9 puts them 6.5 blocks in. Yaw is random in 0 to 360.
                keeper.m_7678_(origin.m_123341_() + 1.5, origin.m_123342_() + 1,
                        origin.m_123343_() + depth - 2.5, level.m_213780_().m_188501_() * 360f, 0f);
                level.m_7967_(keeper);
                // Enroll them as the inn's keeper.
                keeper.setupAsInnkeeper(origin);
            }
        }
        // Build done: step off the plan's footprint.
        if (origin != null && plan != null && !plan.isEmpty()) {
            // The footprint is the x/z bounds of every step. Sizes are inclusive, so x from 10 to
            // 14 gives width 5.
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
            for (BuildCatalog.PlanStep s : plan) {
                BlockPos p = s.pos();
                if (p.m_123341_() < minX) minX = p.m_123341_();
                if (p.m_123341_() > maxX) maxX = p.m_123341_();
                if (p.m_123343_() < minZ) minZ = p.m_123343_();
                if (p.m_123343_() > maxZ) maxZ = p.m_123343_();
            }
            npc.descendFromBuild(new BlockPos(minX, origin.m_123342_(), minZ),
                    maxX - minX + 1, maxZ - minZ + 1);
        }
        // Clearing the type ends the commission. The resume fields are reset so the same build at
        // the same spot would start from zero.
        npc.setHireBuildType(null);
        npc.setHireOrder(HireOrder.FOLLOW);
        plan = null;
        resumeIndex = 0;
        resumeKey = null;
        resumeOrigin = null;
        npc.m_21573_().m_26573_();
    }

    /**
     * Non-plan blocks standing in the plan's footprint, from the floor up to six blocks
     * above the plan's top (above the plan, only foliage), sorted top-down. Beds and
     * chests are left alone.
     */
    private List<BlockPos> collectSiteBlocks(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        if (plan == null || plan.isEmpty()) return out;
        Set<Long> keep = new HashSet<>();
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BuildCatalog.PlanStep s : plan) {
            BlockPos p = s.pos();
            // Positions are stored packed as longs, so lookups compare coordinates, not objects.
            keep.add(p.m_121878_());
            minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_());
            minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_());
            maxY = Math.max(maxY, p.m_123342_());
        }
        // Scan from the floor up; a plan entirely below the floor needs no clearing.
        int floorY = origin.m_123342_();
        // Only blocks from the origin's height up are cleared. A plan lying wholly below it gets
        // an empty demolition list.
        if (maxY < floorY) return out;
        // Six blocks above the plan's top catches overhanging foliage.
        BlockPos from = new BlockPos(minX, floorY, minZ);
        BlockPos to = new BlockPos(maxX, maxY + 6, maxZ);
        for (BlockPos p : BlockPos.m_121940_(from, to)) {
            if (keep.contains(p.m_121878_())) continue;       // it is the building
            BlockState st = level.m_8055_(p);
            if (st.m_60795_()) continue;                      // air
            // Beds and chests are never dug, even within the plan's height.
            if (st.m_204336_(net.minecraft.tags.BlockTags.f_13038_)) continue; // beds are kept
            if (st.m_60734_() instanceof net.minecraft.world.level.block.ChestBlock) continue; // a chest may hold stock
            boolean foliage = st.m_204336_(net.minecraft.tags.BlockTags.f_13106_)
                    || st.m_204336_(net.minecraft.tags.BlockTags.f_13035_);
            // Within the plan's height anything goes; above it, only foliage.
            if (p.m_123342_() > maxY && !foliage) continue;
            // The area iterator reuses one position object, so each stored position is copied.
            out.add(p.m_7949_());
        }
        // Top-down, so nothing is underfoot as it goes.
        out.sort((a, b) -> Integer.compare(b.m_123342_(), a.m_123342_()));
        return out;
    }

    /**
     * Break the next site block, walking into reach first.
     */
    private void digOneSiteBlock(ServerLevel level) {
        BlockPos target = demolition.get(0);
        BlockState st = level.m_8055_(target);
        // Blocks gone since the scan, such as foliage broken by earlier digs, are dropped without
        // digging. This still uses up one place interval.
        if (st.m_60795_()) { demolition.remove(0); return; }
        // Walk into reach first.
        if (horizDistSq(npc.m_20183_(), target) > reach() * reach()) {
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(target.m_123341_() + 0.5, npc.m_20183_().m_123342_(), target.m_123343_() + 0.5, 1.0);
            }
            return;
        }
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        npc.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
        // Drops items, except in debug creative mode.
        level.m_46961_(target, !npc.isDebugCreative());
        demolition.remove(0);
    }

    /** Rate-limited action-bar message to the employer. */
    private void tellEmployer(ServerLevel level, String msg) {
        // The cooldown starts even when the employer is unset or not in this level. That message
        // is lost, and the next one waits ASK_COOLDOWN ticks.
        if (askCooldown > 0) return;
        askCooldown = ASK_COOLDOWN;
        if (npc.getEmployerId() == null) return;
        Player player = level.m_46003_(npc.getEmployerId());
        if (player != null) player.m_5661_(Component.m_237113_(msg), true);
    }

    private static String itemName(Item item) {
        return new ItemStack(item).m_41786_().getString();
    }

    /**
     * Squared distance on the horizontal plane only.
     */
    private static double horizDistSq(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

}
