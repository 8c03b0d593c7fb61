package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.AABB;

/**
 * GatherKitMaterialsGoal — a military mimic going out at night for what its
 * class needs:
 *
 *   ARCHER  → 3 string + 4 feather + 4 flint   (string/feather off spiders and
 *             chickens, flint dug out of nearby gravel)
 *   SHAMAN  → 1 ender pearl                    (off an enderman)
 *
 * Assassin-style archers need nothing. Hunting walks toward the nearest matching
 * mob inside a 32 block box, hits it once every 20 ticks when in reach, and
 * credits the material on a kill; matching drops nearby are picked up too.
 */
public class GatherKitMaterialsGoal extends Goal {

    private final PlayerMimic npc;

    private Mat active;
    private LivingEntity target;

    /** The gravel block being dug, when the material is flint. */
    private net.minecraft.core.BlockPos gravelPos;
    private int attackTimer;
    private int digTicks;
    private int cooldown;
    private int runTicks;
    private boolean announced;

    private static final int SEARCH_RADIUS = 32;
    /** Horizontal search radius for gravel. */
    private static final int GRAVEL_RADIUS = 12;
    /** Ticks of digging needed to break one gravel block. */
    private static final int GRAVEL_DIG_TICKS = 24;
    private static final int ATTACK_COOLDOWN = 20;
    /** Ticks between swing animations while digging. */
    private static final int SWING_INTERVAL = 8;
    /** Don't re-run the search the instant we come off a hunt */
    private static final int GATHER_COOLDOWN = 200;
    private static final int MAX_RUN_TICKS = 1200;

    /**
     * Each material names its item, how many the pack must hold, and the mob it is hunted from. A
     * null mob marks a dug material.
     */
    private enum Mat {
        STRING(Items.f_42401_, 3, Spider.class),
        FEATHER(Items.f_42402_, 4, Chicken.class),
        PEARL(Items.f_42584_, 1, EnderMan.class),
        /** Dug from gravel, not hunted, so `mob` is null. */
        FLINT(Items.f_42484_, 4, null);

        final Item item;
        final int need;
        final Class<? extends LivingEntity> mob;

        Mat(Item item, int need, Class<? extends LivingEntity> mob) {
            this.item = item;
            this.need = need;
            this.mob = mob;
        }

        boolean fromGravel() { return mob == null; }
    }

    public GatherKitMaterialsGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Leftover target, gravel and material from an earlier check are cleared first, so a
        // refused start never leaves stale state behind.
        active = null;
        target = null;
        gravelPos = null;
        if (!npc.isMilitary()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // Debug gathering skips the cooldown, autonomy, house-building and night checks.
        if (!npc.isDebugGather()) {
            // The cooldown only counts down on these checks, and only when debug gathering is off.
            // It stays at 200 after every run until checks use it up.
            if (cooldown > 0) { cooldown--; return false; }
            if (!npc.autonomyAllowed()) return false;
            if (npc.isBuildingHouse()) return false;
            if (!isNight(level)) return false;
        }

        // Materials are taken strictly in list order. Flint is only sought once string and feather
        // are already covered.
        Mat m = firstUnmet();
        if (m == null) return false;

        // If no gravel or no mob is found, the goal does not start and no cooldown is set, so the
        // search runs again on the next check.
        if (m.fromGravel()) {
            gravelPos = findGravel();
            if (gravelPos == null) return false;
        } else {
            target = findMob(m.mob);
            if (target == null) return false;
        }
        active = m;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (active == null || !npc.isMilitary()) return false;
        // A full pack ends the run even while a live target is still being chased.
        if (enough(active)) return false;

        if (active.fromGravel()) {
            // If the chosen gravel is gone, the nearest remaining gravel is taken instead. The run
            // ends only when none is left in range.
            if (gravelPos != null && isGravel(gravelPos)) return true;
            // Our patch is gone — take the nearest other one.
            gravelPos = findGravel();
            return gravelPos != null;
        }

        if (target != null && target.m_6084_()) return true;
        // Our quarry died — keep going while its drop is still around.
        if (nearestDrop(active.item) != null) return true;
        // Otherwise move on to another one nearby.
        LivingEntity next = findMob(active.mob);
        if (next != null) { target = next; return true; }
        return false;
    }

    @Override
    public void m_8056_() {
        // Counters start fresh each run. Resetting the announced flag lets each run announce once.
        attackTimer = 0;
        digTicks = 0;
        runTicks = 0;
        announced = false;
        // A weapon is only equipped for hunting. Digging flint leaves the hands alone.
        if (active != null && !active.fromGravel()
                && npc.m_9236_() instanceof ServerLevel level) {
            equipWeapon(level);
            if (target != null) {
                npc.m_21573_().m_5624_(target, 1.2);
            }
        }
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        if (npc.m_9236_() instanceof ServerLevel level) {
            unequipWeapon(level);
        }
        active = null;
        target = null;
        gravelPos = null;
        // Every stop sets the full cooldown, whether the run succeeded, timed out or lost its
        // target.
        cooldown = GATHER_COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (active == null) return;
        // After 1200 ticks the material is cleared. The continue check then sees a null material
        // and ends the run.
        if (++runTicks > MAX_RUN_TICKS) { active = null; return; }

        if (active.fromGravel()) {
            tickGravel(level);
            return;
        }

        // Pick up any nearby drops of the material first.
        pickUp(level, active.item);

        // A dead target is dropped here, and the nearest living match is searched for again on the
        // same tick.
        if (target != null && !target.m_6084_()) target = null;
        if (target == null) {
            target = findMob(active.mob);
            if (target == null) {
                // No quarry left — walk toward the nearest matching drop instead.
                net.minecraft.world.entity.item.ItemEntity drop = nearestDrop(active.item);
                if (drop != null) npc.m_21573_().m_5624_(drop, 1.0);
                return;
            }
        }

        npc.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
        npc.m_21573_().m_5624_(target, 1.2);

        attackTimer++;
        // The distance is squared: 9.0 means within 3 blocks. The timer keeps rising while out of
        // reach, so the first hit lands as soon as the target is close enough.
        if (attackTimer >= ATTACK_COOLDOWN && npc.m_20280_(target) <= 9.0) {
            attackTimer = 0;
            npc.m_6674_(InteractionHand.MAIN_HAND);
            npc.m_7327_(target);
            damageSword();
            if (target.m_21224_()) {
                // A kill is credited straight into the pack.
                npc.getInventory().add(active.item, 1);
                if (enough(active)) {
                    announce();
                }
                target = null;
            }
        }
    }

    /** Walk to the gravel, dig it out and take one flint per block. */
    private void tickGravel(ServerLevel level) {
        if (gravelPos == null || !isGravel(gravelPos)) {
            gravelPos = findGravel();
            digTicks = 0;
            if (gravelPos == null) return;
        }

        // The distance is squared to the block's centre: 6.25 means 2.5 blocks.
        double dist = npc.m_20275_(gravelPos.m_123341_() + 0.5, gravelPos.m_123342_(), gravelPos.m_123343_() + 0.5);
        if (dist > 6.25) {
            if (npc.m_21573_().m_26571_()) {
                npc.m_21573_().m_26519_(gravelPos.m_123341_() + 0.5, gravelPos.m_123342_(), gravelPos.m_123343_() + 0.5, 1.0);
            }
            return;
        }

        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(gravelPos.m_123341_() + 0.5, gravelPos.m_123342_() + 0.5, gravelPos.m_123343_() + 0.5);

        // The swing runs at digTicks 0, 8 and 16, giving three swings per block. The block breaks
        // on the 24th tick.
        if (digTicks % SWING_INTERVAL == 0) {
            npc.m_6674_(InteractionHand.MAIN_HAND);
        }
        if (++digTicks >= GRAVEL_DIG_TICKS) {
            digTicks = 0;
            // The block is removed here, and the flint is added straight to the pack instead of
            // being picked up.
            level.m_46961_(gravelPos, false);
            level.m_5594_(null, gravelPos, net.minecraft.sounds.SoundEvents.f_11993_,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 1.0f);
            npc.getInventory().add(Items.f_42484_, 1); // flint
            if (enough(active)) announce();
            gravelPos = null;
        }
    }

    /** The first material on the class's list that the pack doesn't yet cover.
     *  A debug-forced material takes precedence over the class's list. */
    private Mat firstUnmet() {
        net.minecraft.world.item.Item forced = npc.getDebugGatherMat();
        if (forced != null) {
            // A forced item that matches no material yields null, so nothing is gathered.
            for (Mat m : Mat.values()) if (m.item == forced) return enough(m) ? null : m;
            return null; // not a gatherable material
        }
        for (Mat m : matsForClass()) {
            if (!enough(m)) return m;
        }
        return null;
    }

    private java.util.List<Mat> matsForClass() {
        return switch (npc.getMilitaryClass()) {
            // Assassin-style archers gather nothing.
            case ARCHER -> com.lannoto.insanitywithothers.common.entity.social.MilitaryClass
                    .archerStyle(npc.getPersonality())
                    == com.lannoto.insanitywithothers.common.entity.social.MilitaryClass
                        .ArcherStyle.ASSASSIN
                    ? java.util.List.of()
                    : java.util.List.of(Mat.STRING, Mat.FEATHER, Mat.FLINT);
            case SHAMAN -> java.util.List.of(Mat.PEARL);
            default -> java.util.List.of();
        };
    }

    private boolean enough(Mat m) {
        return npc.getInventory().count(m.item) >= m.need;
    }

    private void announce() {
        // Both the kill path and the gravel path call this. The flag keeps it to one message per
        // run.
        if (announced || active == null) return;
        announced = true;
        int have = npc.getInventory().count(active.item);
        npc.speak(Component.m_237110_("speech.insanitywithothers.gatherkitmaterialsgoal.gathered", new Object[]{active.name().toLowerCase(), have}));
        IWOMod.LOGGER.info("[GatherKit] mimic {} gathered {} {} ({})", npc.m_19879_(), have,
                active.name().toLowerCase(), npc.getMilitaryClass());
    }

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    private <T extends LivingEntity> LivingEntity findMob(Class<T> cls) {
        AABB box = npc.m_20191_().m_82400_(SEARCH_RADIUS);
        java.util.List<T> found = npc.m_9236_().m_6443_(cls, box, LivingEntity::m_6084_);
        // The sort uses squared distance to the mimic, so candidates are tried nearest first.
        found.sort(java.util.Comparator.comparingDouble(e -> npc.m_20280_((LivingEntity) e)));
        // Nearest first, skipping protected animals.
        int[] flooded = { 4 };
        for (T candidate : found) {
            // This skips the mimic itself in case the searched class includes it.
            if (candidate == npc) continue;
            if (candidate instanceof net.minecraft.world.entity.animal.Animal
                    && npc.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl
                    && com.lannoto.insanitywithothers.common.entity.AnimalProtection
                        .isProtected(sl, candidate, npc.isRaiding(), flooded)) continue;
            return candidate;
        }
        return null;
    }

    private net.minecraft.core.BlockPos findGravel() {
        net.minecraft.core.BlockPos o = npc.m_20183_();
        net.minecraft.core.BlockPos best = null;
        double bd = Double.MAX_VALUE;
        // The search covers ±12 blocks horizontally and ±3 vertically around the mimic: 25×7×25 =
        // 4375 positions per call.
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.m_121940_(
                o.m_7918_(-GRAVEL_RADIUS, -3, -GRAVEL_RADIUS), o.m_7918_(GRAVEL_RADIUS, 3, GRAVEL_RADIUS))) {
            if (!npc.m_9236_().m_8055_(p).m_60713_(net.minecraft.world.level.block.Blocks.f_49994_)) continue;
            double d = o.m_123331_(p);
            // A copy is kept because the loop's position object is reused between iterations. On a
            // tie, the first block found wins.
            if (d < bd) { bd = d; best = p.m_7949_(); }
        }
        return best;
    }

    private boolean isGravel(net.minecraft.core.BlockPos p) {
        return npc.m_9236_().m_8055_(p).m_60713_(net.minecraft.world.level.block.Blocks.f_49994_);
    }

    private net.minecraft.world.entity.item.ItemEntity nearestDrop(Item item) {
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = npc.m_9236_().m_6443_(
                net.minecraft.world.entity.item.ItemEntity.class,
                npc.m_20191_().m_82400_(SEARCH_RADIUS),
                e -> e.m_32055_().m_41720_() == item);
        net.minecraft.world.entity.item.ItemEntity best = null;
        double bd = Double.MAX_VALUE;
        for (net.minecraft.world.entity.item.ItemEntity e : drops) {
            double d = npc.m_20280_(e);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    private void pickUp(ServerLevel level, Item item) {
        for (net.minecraft.world.entity.item.ItemEntity d : level.m_45976_(
                net.minecraft.world.entity.item.ItemEntity.class,
                // The personality widens the pickup range.
                npc.m_20191_().m_82400_(2.0 + npc.traitPickupRange()))) {
            if (d.m_32055_().m_41720_() != item) continue;
            // The whole stack counts toward the material, and the drop is removed from the world.
            npc.getInventory().add(item, d.m_32055_().m_41613_());
            d.m_146870_();
            // Some personalities take only one stack per tick.
            if (npc.traitPicksOneAtATime()) return;
        }
    }

    /**
     * Takes the first sword out of the pack into the main hand, falling back to
     * the mimic's best sword, and tells nearby players.
     */
    private void equipWeapon(ServerLevel level) {
        // The first sword in the pack is copied into the hand and its slot is emptied, so the
        // sword is never in both places.
        ItemStack weapon = ItemStack.f_41583_;
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        if (inv != null) {
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (s.m_41720_() instanceof SwordItem) {
                    weapon = s.m_41777_();
                    inv.m_6836_(i, ItemStack.f_41583_);
                    break;
                }
            }
        }
        boolean fromPack = !weapon.m_41619_();
        if (weapon.m_41619_()) weapon = npc.getBestSword();
        if (weapon.m_41619_()) return;
        ItemStack held = npc.m_21205_();
        // The best sword is a copy of a sword already held, so that one is not stowed as well.
        if (!held.m_41619_() && (fromPack || held.m_41720_() != weapon.m_41720_())) npc.stow(held.m_41777_());
        npc.m_8061_(EquipmentSlot.MAINHAND, weapon);
        broadcastEquip(level, weapon);
    }

    /**
     * Puts a held sword back into the pack and clears the main hand.
     */
    private void unequipWeapon(ServerLevel level) {
        ItemStack main = npc.m_21205_();
        // Only a sword goes back into the pack. Any other held item stays in hand.
        if (main.m_41619_() || !(main.m_41720_() instanceof SwordItem)) return;
        npc.stow(main.m_41777_());
        npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        broadcastEquip(level, ItemStack.f_41583_);
    }

    private void damageSword() {
        ItemStack sword = npc.m_21205_();
        if (sword.m_41720_() instanceof SwordItem) {
            // If the sword breaks, the main hand is emptied.
            sword.m_41622_(1, npc, e -> e.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_));
        }
    }

    private void broadcastEquip(ServerLevel level, ItemStack item) {
        ClientboundSetEquipmentPacket pkt = new ClientboundSetEquipmentPacket(
                npc.m_19879_(), List.of(Pair.of(EquipmentSlot.MAINHAND, item)));
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // The check uses squared distance: 4096 means within 64 blocks, and only players in
            // the same level are counted.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096) {
                sp.f_8906_.m_9829_(pkt);
            }
        }
    }

    private boolean isNight(ServerLevel level) {
        // Time of day is taken within a 24000-tick cycle. Night runs from 12541 to the end of the
        // cycle and does not wrap past it.
        return level.m_46468_() % 24000L >= 12541L;
    }
}
