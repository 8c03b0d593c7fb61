package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.common.entity.AnimalProtection;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Towns;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.AABB;

/**
 * A mimic hunts Cows, Pigs, Sheep and Chickens nearby — it walks up and kills one with a sword, or
 * shoots it if it has a bow. Food and byproducts it drops are picked up.
 *
 * A mimic only hunts when it has a house, isn't building, is short of food and it is daytime.
 * A pen holding too many animals is thinned first, day or night.
 * Combat:
 * <ul>
 *   <li><b>Bow</b> (has arrows, or a trait lets it shoot without them): keep distance and shoot.</li>
 *   <li><b>Sword</b>: walk up and strike.</li>
 * </ul>
 * The weapon is taken from the pack for the hunt and put back after.
 *
 * After stopping, a long cooldown stops the mimic from re-triggering every tick.
 */
public class HuntAnimalsGoal extends Goal {

    /**
     * Each mimic gets its own instance, so the target, timers and cooldown below belong to that
     * mimic alone.
     */
    private final PlayerMimic npc;

    private static final int    SEARCH_RADIUS     = 32;
    private static final int    ATTACK_COOLDOWN   = 20;
    private static final int    BOW_COOLDOWN      = 40;
    private static final int    PICKUP_RADIUS_SQ  = 4;
    private static final int    MIN_FOOD_ITEMS    = 8;
    /**
     * Counted down only when the start check runs and fails on it, one step per call, so it
     * measures start checks rather than wall time.
     */
    private static final int    HUNT_COOLDOWN     = 1200;   // 1 min before re-triggering after a hunt

    private LivingEntity target   = null;
    private boolean      usingBow = false;   // fixed at start: this hunt's weapon is the bow or the sword
    private boolean      culling  = false;   // thinning an overfull pen rather than hunting
    private int          attackTimer = 0;
    private int          cooldown = 0;

    /** Past this many livestock in the pen, a hunter starts thinning the pen. */
    private static final int CULL_CAPACITY = 6;

    public HuntAnimalsGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Cleared on every check so a finished cull cannot carry its flag into the next ordinary
        // hunt.
        culling = false;
        // Both debug flags skip the cooldown, house, building, food and night checks entirely.
        if (npc.isDebugCull()) {
            target = findCullTarget();
            culling = target != null;
            return culling;
        }
        if (npc.isDebugHunt()) {
            target = findTarget();
            return target != null;
        }

        // The cooldown is looked at before the house and pen checks, so even an overfull pen waits
        // it out.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }

        if (!npc.hasHouse()) return false; // a mimic with no home doesn't wander off to hunt

        if (npc.isBuildingHouse()) return false; // it stays and builds

        // A pen pushed past its capacity is thinned on the spot, by day or night.
        LivingEntity cull = findCullTarget();
        // This comes ahead of the food and night checks on purpose: a pen is thinned however much
        // food is stocked and at any hour.
        if (cull != null) {
            target  = cull;
            culling = true;
            return true;
        }

        // No hunting with enough food stocked, and none at night.
        if (npc.getFoodCount() >= MIN_FOOD_ITEMS) return false;
        if (npc.m_9236_() instanceof ServerLevel sl && isNight(sl)) return false;

        target = findTarget();
        return target != null;
    }

    @Override
    public boolean m_8045_() {
        // A vanished target ends both a cull and a hunt; a dead one once its drops are gathered.
        if (target == null) return false;
        if (!target.m_6084_()) return dropsNear(target);
        // A cull goes on until the animal is dead.
        if (culling) return true;
        // A hunt ends once enough food is stocked.
        return npc.isDebugHunt() || npc.getFoodCount() < MIN_FOOD_ITEMS;
    }

    @Override
    public void m_8056_() {
        attackTimer = 0;
        // A cull always uses the sword.
        usingBow = !culling && npc.hasBow() && (npc.hasArrows() || npc.traitShootsWithoutArrows());
        if (npc.m_9236_() instanceof ServerLevel level) {
            equipWeapon(level);
        }
        npc.m_21573_().m_5624_(target, 1.2);
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        if (npc.m_9236_() instanceof ServerLevel level) {
            unequipWeapon(level);
        }
        target   = null;
        // Set on every stop, including after a cull or a debug hunt.
        cooldown = HUNT_COOLDOWN; // wait at least 1 min before hunting again
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (target == null) return;
        if (!target.m_6084_()) {
            // Walk to where it fell and gather what it dropped.
            npc.m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), 1.0);
            pickUpDrops(level);
            return;
        }

        npc.m_21563_().m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());

        // Ran out of arrows mid-hunt — fall back to the sword and chase.
        if (usingBow && !npc.hasArrows() && !npc.traitShootsWithoutArrows()) {
            usingBow = false;
            unequipWeapon(level);
            equipWeapon(level);
        }

        if (usingBow) {
            // Squared distance, so 25 and 400 below mean 5 and 20 blocks.
            double d2 = npc.m_20280_(target);
            // Back off if it's closer than 5 blocks, close in if it's farther than 20, otherwise
            // stand still. Shoot only when it's in range (≤ 20 blocks).
            if (d2 < 25.0) {
                // The retreat point mirrors the target through the mimic: mimic at x=10 and target
                // at x=8 gives x=12, keeping the same height.
                npc.m_21573_().m_26519_(npc.m_20185_() + (npc.m_20185_() - target.m_20185_()), npc.m_20186_(),
                        npc.m_20189_() + (npc.m_20189_() - target.m_20189_()), 1.0);
            } else if (d2 > 400.0) {
                npc.m_21573_().m_5624_(target, 1.1);
            } else {
                npc.m_21573_().m_26573_();
            }
            attackTimer++;
            // Draw time scales with the mimic's bow-draw trait.
            int bowCooldown = Math.max(1, (int) Math.round(BOW_COOLDOWN * npc.traitBowDrawFactor()));
            // The timer keeps counting while out of range, so a shot fires on the first tick the
            // target comes back within 20 blocks.
            if (attackTimer >= bowCooldown && d2 <= 400.0) {
                attackTimer = 0;
                shootArrow(level);
            }
        } else {
            npc.m_21573_().m_5624_(target, 1.2);
            attackTimer++;
            // Needs 20 ticks since the last strike and a squared distance of at most 9, which is 3
            // blocks.
            if (attackTimer >= ATTACK_COOLDOWN && npc.m_20280_(target) <= 3.0 * 3.0) {
                attackTimer = 0;
                npc.m_7327_(target);
                damageSword();
                sendSwing(level);
            }
        }

        pickUpDrops(level);
    }

    private void shootArrow(ServerLevel level) {
        Arrow arrow = new Arrow(level, npc);
        double dx = target.m_20185_() - npc.m_20185_();
        // Aims at a third of the way up the target's height, measured from the arrow's own
        // starting height.
        double dy = target.m_20227_(0.3333) - arrow.m_20186_();
        double dz = target.m_20189_() - npc.m_20189_();
        double horizDist = Math.sqrt(dx * dx + dz * dz);
        // Aim higher with distance to arc the shot.
        npc.looseArrow(level, arrow, dx, dy + horizDist * 0.2, dz, 1.6F, 6.0F, 2.5);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11687_, SoundSource.NEUTRAL, 1.0F, 1.0F);
        sendSwing(level);
    }

    private void equipWeapon(ServerLevel level) {
        ItemStack weapon;
        boolean fromPack = false;
        if (usingBow) {
            // Draw the bow from the pack, or a fresh one if the pack has none.
            weapon = ItemStack.f_41583_;
            MimicInventory bowInv = npc.getInventory();
            if (bowInv != null) {
                for (int i = 0; i < bowInv.m_6643_(); i++) {
                    ItemStack s = bowInv.m_8020_(i);
                    if (s.m_41720_() == Items.f_42411_) {
                        // A copy is held and the pack slot is emptied, so the weapon is never in
                        // the hand and the pack at the same time.
                        weapon = s.m_41777_();
                        bowInv.m_6836_(i, ItemStack.f_41583_);
                        fromPack = true;
                        break;
                    }
                }
            }
            if (weapon.m_41619_()) weapon = new ItemStack(Items.f_42411_);
        } else {
            // Swords come from the pack too; the best sword only stands in when it carries none.
            weapon = ItemStack.f_41583_;
            MimicInventory inv = npc.getInventory();
            if (inv != null) {
                for (int i = 0; i < inv.m_6643_(); i++) {
                    ItemStack s = inv.m_8020_(i);
                    if (s.m_41720_() instanceof SwordItem) {
                        weapon = s.m_41777_();
                        inv.m_6836_(i, ItemStack.f_41583_);
                        fromPack = true;
                        break;
                    }
                }
            }
            if (weapon.m_41619_()) weapon = npc.getBestSword();
        }
        // Anything held before is stowed first, unless the weapon is a copy of that same item.
        ItemStack held = npc.m_21205_();
        if (!held.m_41619_() && (fromPack || held.m_41720_() != weapon.m_41720_())) npc.stow(held.m_41777_());
        npc.m_8061_(EquipmentSlot.MAINHAND, weapon);
        broadcastEquip(level, weapon);
    }

    private void unequipWeapon(ServerLevel level) {
        // Put a held sword or bow back in the pack and empty the hand.
        ItemStack main = npc.m_21205_();
        // Only a sword or the item matched in equipWeapon is stowed back; any other item in the
        // hand is cleared without being stowed.
        if (!main.m_41619_() && (main.m_41720_() instanceof SwordItem || main.m_41720_() == Items.f_42411_)) {
            npc.stow(main.m_41777_());
        }
        npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        broadcastEquip(level, ItemStack.f_41583_);
    }

    private void damageSword() {
        ItemStack sword = npc.m_21205_();
        if (sword.m_41720_() instanceof SwordItem) {
            // One point of wear per strike; if the sword breaks, the hand is emptied.
            sword.m_41622_(1, npc, e -> e.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_));
        }
    }

    private void broadcastEquip(ServerLevel level, ItemStack item) {
        ClientboundSetEquipmentPacket pkt = new ClientboundSetEquipmentPacket(
                npc.m_19879_(), List.of(Pair.of(EquipmentSlot.MAINHAND, item))
        );
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // Sent only to players in the same level within 64 blocks, as 64 * 64 = 4096 in
            // squared distance.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 64 * 64) {
                sp.f_8906_.m_9829_(pkt);
            }
        }
    }

    private void pickUpDrops(ServerLevel level) {
        // Looks 2 blocks out around the mimic's bounding box, so drops are gathered while it
        // stands near the kill.
        List<ItemEntity> drops = level.m_45976_(
                ItemEntity.class,
                npc.m_20191_().m_82400_(2.0)
        );
        for (ItemEntity drop : drops) {
            ItemStack stack = drop.m_32055_();
            if (isFood(stack)) {
                // Into the pack if it has one, otherwise straight into the food count.
                MimicInventory inv = npc.getInventory();
                if (inv != null) {
                    // The drop's full count is added before the drop is removed.
                    inv.add(stack.m_41720_(), stack.m_41613_());
                } else {
                    npc.addFood(stack.m_41613_());
                }
                drop.m_146870_();
            } else if (isByproduct(stack)) {
                MimicInventory inv = npc.getInventory();
                // With no pack, byproducts are left on the ground, unlike food.
                if (inv != null) {
                    inv.add(stack.m_41720_(), stack.m_41613_());
                    drop.m_146870_();
                }
            }
        }
    }

    private boolean dropsNear(LivingEntity dead) {
        return !npc.m_9236_().m_6443_(ItemEntity.class, dead.m_20191_().m_82400_(2.0),
                d -> isFood(d.m_32055_()) || (isByproduct(d.m_32055_()) && npc.getInventory() != null)).isEmpty();
    }

    // Non-food animal drops worth keeping.
    private boolean isByproduct(ItemStack stack) {
        return stack.m_41720_() == Items.f_42454_
            || stack.m_41720_() == Items.f_42402_
            || stack.m_204117_(ItemTags.f_13167_);
    }

    private LivingEntity findTarget() {
        AABB box = npc.m_20191_().m_82400_(SEARCH_RADIUS);
        // Nearby mimics with pens: animals in their pens aren't prey. Skipped while raiding.
        List<PlayerMimic> pens = npc.isRaiding() ? List.of() : npc.m_9236_().m_6443_(PlayerMimic.class,
                box.m_82400_(8.0), PlayerMimic::hasPen);
        List<LivingEntity> candidates = npc.m_9236_().m_6443_(
                LivingEntity.class,
                box,
                e -> (e instanceof Cow || e instanceof Pig || e instanceof Sheep || e instanceof Chicken)
                        && !npc.fearsPrey(e)
                        && e != npc
                        && !((Animal) e).m_6162_() // never a baby
                        && !isPenned(pens, e)
                        // town pens are off-limits unless raiding
                        && (npc.isRaiding() || !Towns.inTownPen((ServerLevel) npc.m_9236_(), e.m_20182_()))
        );
        if (candidates.isEmpty()) return null;
        // Squared distance orders the candidates the same way as true distance would.
        candidates.sort(Comparator.comparingDouble(e -> npc.m_20280_(e)));
        // Nearest animal that isn't protected.
        int[] floods = {4};
        for (LivingEntity e : candidates) {
            if (!AnimalProtection.isProtected((ServerLevel) npc.m_9236_(), e, npc.isRaiding(), floods)) {
                return e;
            }
        }
        return null;
    }

    private static boolean isPenned(List<PlayerMimic> pens, LivingEntity e) {
        for (PlayerMimic m : pens) if (m.penContains(e)) return true;
        return false;
    }

    /**
     * Past CULL_CAPACITY animals in the pen and with more than two adults, the nearest adult not
     * owned by a player is culled.
     */
    private LivingEntity findCullTarget() {
        BlockPos pen = npc.getPenPos();
        if (pen == null) return null;
        List<Animal> inPen = npc.m_9236_().m_6443_(Animal.class,
                new AABB(pen).m_82400_(4.0),
                a -> a.m_6084_()
                        && (a instanceof Cow || a instanceof Pig || a instanceof Sheep || a instanceof Chicken)
                        && !npc.fearsPrey(a));
        // The count includes babies and player-owned animals: with 7 animals of which 3 are
        // adults, a cull is allowed.
        if (inPen.size() <= CULL_CAPACITY) return null;
        // Keep at least two adults in the pen.
        int adults = 0;
        for (Animal a : inPen) if (!a.m_6162_()) adults++;
        if (adults <= 2) return null;
        Animal best = null;
        double bd = Double.MAX_VALUE;
        for (Animal a : inPen) {
            // babies and player-owned animals are never culled
            if (a.m_6162_() || AnimalProtection.ownedByPlayer(a)) continue;
            double d = npc.m_20280_(a);
            if (d < bd) { bd = d; best = a; }
        }
        // Null when every adult is player-owned, even though the pen is over capacity.
        return best;
    }

    private boolean isFood(ItemStack stack) {
        return stack.m_41720_() == Items.f_42579_
            || stack.m_41720_() == Items.f_42485_
            || stack.m_41720_() == Items.f_42658_
            || stack.m_41720_() == Items.f_42581_
            || stack.m_41720_() == Items.f_42580_
            || stack.m_41720_() == Items.f_42486_
            || stack.m_41720_() == Items.f_42659_
            || stack.m_41720_() == Items.f_42582_
            || stack.m_41720_() == Items.f_42526_
            || stack.m_41720_() == Items.f_42527_
            || stack.m_41720_() == Items.f_42530_
            || stack.m_41720_() == Items.f_42531_
            || stack.m_41720_() == Items.f_42406_
            || stack.m_41720_() == Items.f_42619_
            || stack.m_41720_() == Items.f_42620_
            || stack.m_41720_() == Items.f_42405_;
    }

    /** Night: from tick 12541 of the day on. */
    private boolean isNight(ServerLevel level) {
        // Day time wraps every 24000 ticks, so 36600 gives 12600 and counts as night; ticks 0 to
        // 12540 are day.
        return level.m_46468_() % 24000L >= 12541L;
    }

    private void sendSwing(ServerLevel level) {
        ClientboundAnimatePacket pkt = new ClientboundAnimatePacket(npc, 0);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 64 * 64) {
                sp.f_8906_.m_9829_(pkt);
            }
        }
    }
}
