/*
 * Equips a military mimic by crafting its class kit at a nearby table block, in the best weapon
 * and armour tier its carried materials cover. Each check rebuilds the kit as a list of steps, and
 * the goal starts only while some step is undone and affordable. On start it finds the block,
 * walks within reach, then stands there crafting one affordable step every CRAFT_TIME ticks: it
 * consumes materials, equips worn pieces and tells nearby players. It ends with a spoken
 * announcement once nothing is craftable, or waits NO_TABLE_COOLDOWN checks if no block is found
 * or reached in time.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.entity.GearScore;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class CraftMilitaryKitGoal extends Goal {
    private final PlayerMimic npc;

    private static final int SEARCH_RADIUS = 20;
    private static final int CRAFT_TIME    = 30;
    private static final int SWING_INTERVAL = 8;
    private static final int NAV_TIMEOUT    = 200;
    /**
     * Counted down once per start check, not per game tick, so it delays the next attempt by that
     * many checks.
     */
    private static final int NO_TABLE_COOLDOWN = 600;

    private enum Phase { GO_TO_TABLE, CRAFTING, DONE }

    /**
     * Reset to GO_TO_TABLE by the start and stop methods, so a new run always begins by walking;
     * DONE makes the continue check fail.
     */
    private Phase phase = Phase.GO_TO_TABLE;
    private BlockPos tablePos;
    private List<KitStep> steps;
    /**
     * actionTimer paces crafts, swingTimer paces arm swings, navTimer limits walking; all are
     * zeroed on start.
     */
    private int actionTimer, swingTimer, navTimer;
    private int noTableCooldown;

    public CraftMilitaryKitGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * A null slot means the item is only carried or recorded, not worn; consumable steps add qty
     * items instead of marking gear as crafted; mats is the per-craft cost.
     */
    private record KitStep(Item result, EquipmentSlot slot, boolean consumable, int qty, Map<Item, Integer> mats) {}

    @Override
    public boolean m_8036_() {
        // While the cooldown runs the whole kit check is skipped, which keeps a mimic with no
        // reachable table from rescanning every tick.
        if (noTableCooldown > 0) { noTableCooldown--; return false; }
        if (!npc.isMilitary()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel)) return false;
        List<KitStep> steps = buildKit();
        // Starts as soon as one step is both undone and payable, e.g. a warrior already in full
        // armour but carrying enough weapon material for a better sword.
        for (var s : steps) if (!isStepDone(s) && hasMats(s)) return true;
        return false;
    }

    @Override
    public boolean m_8045_() { return phase != Phase.DONE && npc.isMilitary(); }

    @Override
    public void m_8056_() {
        steps = buildKit();
        tablePos = findBlock(Blocks.f_50091_);
        // Setting DONE here makes the continue check fail at once, so the goal stops without
        // moving.
        if (tablePos == null) { noTableCooldown = NO_TABLE_COOLDOWN; phase = Phase.DONE; return; }
        phase = Phase.GO_TO_TABLE; actionTimer = 0; swingTimer = 0; navTimer = 0;
    }

    @Override
    public void m_8041_() { npc.m_21573_().m_26573_(); phase = Phase.GO_TO_TABLE; steps = null; }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return;
        switch (phase) {
            case GO_TO_TABLE -> {
                if (tablePos == null) { phase = Phase.DONE; return; }
                double d2 = npc.m_20275_(tablePos.m_123341_()+0.5, tablePos.m_123342_(), tablePos.m_123343_()+0.5);
                // The distance call gives a squared distance, so 6.25 means the mimic stops within
                // 2.5 blocks of the block centre.
                if (d2 <= 6.25) { npc.m_21573_().m_26573_(); phase = Phase.CRAFTING; actionTimer = 0; }
                else {
                    // A new path is only asked for when the previous one has finished, so a path
                    // in progress is not restarted each tick.
                    if (npc.m_21573_().m_26571_())
                        npc.m_21573_().m_26519_(tablePos.m_123341_()+0.5, tablePos.m_123342_(), tablePos.m_123343_()+0.5, 1.0D);
                    // navTimer is never reset while walking, so any approach longer than
                    // NAV_TIMEOUT ticks gives up, even one still making progress.
                    if (++navTimer > NAV_TIMEOUT) { noTableCooldown = NO_TABLE_COOLDOWN; phase = Phase.DONE; }
                }
            }
            case CRAFTING -> {
                // Stand at the table swinging; every CRAFT_TIME ticks craft the
                // next affordable piece, and finish once nothing is left.
                npc.m_21573_().m_26573_();
                npc.m_21563_().m_24946_(tablePos.m_123341_()+0.5, tablePos.m_123342_()+0.5, tablePos.m_123343_()+0.5);
                if (++swingTimer >= SWING_INTERVAL) { swingTimer = 0; npc.m_6674_(InteractionHand.MAIN_HAND); }
                if (++actionTimer >= CRAFT_TIME) {
                    actionTimer = 0;
                    KitStep next = nextCraftable();
                    // finish runs only after a full interval in which nothing was craftable, so
                    // the announcement comes CRAFT_TIME ticks after the last piece.
                    if (next == null) { finish(); phase = Phase.DONE; return; }
                    doCraft(sl, next);
                }
            }
        }
    }

    // ---- Kit definitions ----

    // The pieces for the mimic's military class, in the best weapon and armour
    // tier its materials allow.
    private List<KitStep> buildKit() {
        List<KitStep> kit = new ArrayList<>();
        // The personality value picks the archer style here, and finish uses it again for the
        // spoken variant label.
        int p = npc.getPersonality();
        WeaponSet w = bestWeapon();
        // Classes not named here fall through with an empty kit, so such a mimic never starts this
        // goal.
        switch (npc.getMilitaryClass()) {
            case WARRIOR -> {
                armorKit(kit);
                kit.add(equip(w.sword(), EquipmentSlot.MAINHAND,
                    mats(w.mat(), 2, Items.f_42398_, 1)));
                kit.add(equip(Items.f_42740_, EquipmentSlot.OFFHAND,
                    mats(Items.f_42416_, 1, Items.f_42647_, 6)));
            }
            case SHAMAN -> {
                // Armour and offhand like a warrior, but an axe as the weapon.
                armorKit(kit);
                kit.add(equip(w.axe(), EquipmentSlot.MAINHAND,
                    mats(w.mat(), 3, Items.f_42398_, 2)));
                kit.add(equip(Items.f_42740_, EquipmentSlot.OFFHAND,
                    mats(Items.f_42416_, 1, Items.f_42647_, 6)));
            }
            case ARCHER -> {
                armorKit(kit);
                switch (MilitaryClass.archerStyle(p)) {
                    case BOW -> {
                        kit.add(equip(Items.f_42411_, EquipmentSlot.MAINHAND,
                            mats(Items.f_42401_, 3, Items.f_42398_, 3)));
                        kit.add(ammo(Items.f_42412_, 16,
                            mats(Items.f_42484_, 4, Items.f_42402_, 4, Items.f_42398_, 4)));
                        // Archers carry axes for melee
                        kit.add(gear(w.axe(),
                            mats(w.mat(), 3, Items.f_42398_, 2)));
                    }
                    case CROSSBOW -> {
                        kit.add(equip(Items.f_42717_, EquipmentSlot.MAINHAND,
                            mats(Items.f_42401_, 2, Items.f_42416_, 1, Items.f_42398_, 3, Items.f_42109_, 1)));
                        kit.add(ammo(Items.f_42412_, 16,
                            mats(Items.f_42484_, 4, Items.f_42402_, 4, Items.f_42398_, 4)));
                        // Secondary melee axe
                        kit.add(gear(w.axe(),
                            mats(w.mat(), 3, Items.f_42398_, 2)));
                    }
                    case ASSASSIN -> kit.add(equip(w.sword(), EquipmentSlot.MAINHAND,
                        mats(w.mat(), 2, Items.f_42398_, 1)));
                }
            }
        }
        // Step order matters: nextCraftable takes the first affordable undone step, so armour
        // comes before weapons for classes that have it.
        return kit;
    }

    private record WeaponSet(Item sword, Item axe, Item mat) {}
    private static final WeaponSet WOOD_WEAPONS    = new WeaponSet(Items.f_42420_, Items.f_42423_, Items.f_42647_);
    private static final WeaponSet STONE_WEAPONS    = new WeaponSet(Items.f_42425_, Items.f_42428_, Items.f_42594_);
    private static final WeaponSet IRON_WEAPONS     = new WeaponSet(Items.f_42383_, Items.f_42386_, Items.f_42416_);
    private static final WeaponSet DIAMOND_WEAPONS  = new WeaponSet(Items.f_42388_, Items.f_42391_, Items.f_42415_);

    // The highest-scoring weapon tier whose material the mimic carries at
    // least matCount of; wood is the fallback.
    private WeaponSet bestWeapon() {
        // Wood needs no material check and is kept even when the mimic carries none; every other
        // tier needs at least three of its material.
        int matCount = 3;
        WeaponSet best = WOOD_WEAPONS;
        int bestTier = weaponScore(WOOD_WEAPONS.sword());

        List<WeaponSet> candidate = new ArrayList<>(List.of(
            STONE_WEAPONS, IRON_WEAPONS, DIAMOND_WEAPONS));
        // Weapon tiers added by other mods.
        for (ModCompat.WeaponKit k : ModCompat.weaponKits())
            candidate.add(new WeaponSet(k.sword(), k.axe(), k.mat()));

        // The comparison is strict, so on equal scores the earlier candidate wins; mod tiers are
        // checked after the built-in ones and beat them only with a higher score.
        for (var ws : candidate) {
            if (npc.getInventory().count(ws.mat()) < matCount) continue;
            int tier = weaponScore(ws.sword());
            if (tier > bestTier) { bestTier = tier; best = ws; }
        }
        return best;
    }

    private static int weaponRank(Item item) {
        // First match wins, so the order of checks decides names holding two keywords; e.g. an
        // item name containing "iron" ranks 3 before "stone" is tested, and 0 means nothing
        // matched.
        String p = item.toString().toLowerCase();
        if (p.contains("netherite")) return 5;
        if (p.contains("diamond"))   return 4;
        if (p.contains("iron"))      return 3;
        if (p.contains("stone"))     return 2;
        if (p.contains("golden"))    return 2;
        if (p.contains("wooden"))    return 1;
        return 0;
    }

    private void armorKit(List<KitStep> kit) {
        ArmorSet a = bestArmor();
        kit.add(equip(a.helmet(), EquipmentSlot.HEAD,  mats(a.mat(), 5)));
        kit.add(equip(a.chest(),  EquipmentSlot.CHEST, mats(a.mat(), 8)));
        kit.add(equip(a.legs(),   EquipmentSlot.LEGS,  mats(a.mat(), 7)));
        kit.add(equip(a.boots(),  EquipmentSlot.FEET,  mats(a.mat(), 4)));
    }

    private record ArmorSet(Item helmet, Item chest, Item legs, Item boots, Item mat) {}
    private static final ArmorSet LEATHER_SET = new ArmorSet(
        Items.f_42407_, Items.f_42408_, Items.f_42462_, Items.f_42463_, Items.f_42454_);
    private static final ArmorSet IRON_SET = new ArmorSet(
        Items.f_42468_, Items.f_42469_, Items.f_42470_, Items.f_42471_, Items.f_42416_);
    private static final ArmorSet DIAMOND_SET = new ArmorSet(
        Items.f_42472_, Items.f_42473_, Items.f_42474_, Items.f_42475_, Items.f_42415_);

    /**
     * Picks the highest-scoring armour set with enough material for all four pieces; leather is
     * the fallback whatever the mimic carries.
     */
    private ArmorSet bestArmor() {
        // Enough material for the whole set (5 + 8 + 7 + 4).
        int matCount = 24;
        ArmorSet best = LEATHER_SET;
        // Scores a set by its chest piece alone, so a set is compared with the others only through
        // that one item.
        int bestTier = armorScore(LEATHER_SET.chest());

        List<ArmorSet> candidate = new ArrayList<>(List.of(IRON_SET, DIAMOND_SET));
        // Armour tiers added by other mods.
        for (ModCompat.ArmorKit k : ModCompat.armorKits())
            candidate.add(new ArmorSet(k.helmet(), k.chest(), k.legs(), k.boots(), k.mat()));

        for (var as : candidate) {
            if (npc.getInventory().count(as.mat()) < matCount) continue;
            int tier = armorScore(as.chest());
            if (tier > bestTier) { bestTier = tier; best = as; }
        }
        return best;
    }

    // Fallbacks for items GearScore doesn't know — a coarse 1-5 rank.
    private static int armorRank(Item item) {
        String p = item.toString().toLowerCase();
        if (p.contains("netherite")) return 5;
        if (p.contains("diamond"))   return 4;
        if (p.contains("iron"))      return 3;
        if (p.contains("chainmail")) return 2;
        if (p.contains("golden"))    return 2;
        if (p.contains("leather"))   return 1;
        return 0;
    }

    private static int armorScore(Item item) {
        int s = GearScore.armor(item);
        // A zero or negative GearScore value falls back to the name-based rank, so unknown modded
        // items still get a coarse tier.
        return s > 0 ? s : armorRank(item);
    }

    private static int weaponScore(Item item) {
        int s = GearScore.weapon(item);
        return s > 0 ? s : weaponRank(item);
    }

    // ---- helpers ----

    private static KitStep equip(Item r, EquipmentSlot s, Map<Item, Integer> m) {
        return new KitStep(r, s, false, 1, m);
    }
    private static KitStep gear(Item r, Map<Item, Integer> m) {
        return new KitStep(r, null, false, 1, m);
    }
    private static KitStep ammo(Item r, int qty, Map<Item, Integer> m) {
        return new KitStep(r, null, true, qty, m);
    }
    /**
     * Reads alternating item and count arguments; a trailing item with no count is ignored, and a
     * wrong type throws ClassCastException. The insertion-ordered map keeps materials in the order
     * given.
     */
    private static Map<Item, Integer> mats(Object... kv) {
        Map<Item, Integer> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((Item) kv[i], (Integer) kv[i + 1]);
        return m;
    }

    // ---- Crafting execution ----

    private KitStep nextCraftable() {
        // Walks the steps in kit order; returns null when every step is done or unaffordable,
        // which ends the crafting phase.
        for (var s : steps) if (!isStepDone(s) && hasMats(s)) return s;
        return null;
    }

    private boolean isStepDone(KitStep s) {
        if (s.consumable()) {
            // Arrows are tracked in a separate counter, not in the inventory, so they are checked
            // through getMimicArrowCount.
            if (s.result() == Items.f_42412_) return npc.getMimicArrowCount() >= s.qty();
            return npc.getInventory().count(s.result()) >= s.qty();
        }
        // Armour is done once the piece worn in that slot scores at least as high as the planned
        // piece; an empty slot falls back to the name-based rank.
        if (s.slot() != null && s.slot().m_20743_() == EquipmentSlot.Type.ARMOR)
            return armorScore(npc.m_6844_(s.slot()).m_41720_()) >= armorScore(s.result());
        // Weapons count as done once the best one carried scores at least as high.
        if (s.result() instanceof SwordItem)
            return weaponScore(npc.getBestSword().m_41720_()) >= weaponScore(s.result());
        // A sword or axe step counts as done when the best one carried scores at least as high, no
        // matter which slot holds it.
        if (s.result() instanceof AxeItem)
            return weaponScore(npc.getBestAxe().m_41720_()) >= weaponScore(s.result());
        // Other gear, such as a step whose result is neither armour nor a sword or axe, is done
        // only once markGearCrafted has recorded it.
        return npc.hasCraftedGear(s.result());
    }

    private boolean hasMats(KitStep s) {
        for (var e : s.mats().entrySet())
            if (npc.getInventory().count(e.getKey()) < e.getValue()) return false;
        return true;
    }

    private void doCraft(ServerLevel sl, KitStep s) {
        // No affordability check happens here; callers reach this only through nextCraftable,
        // which has already checked hasMats for this step.
        for (var e : s.mats().entrySet()) npc.getInventory().consume(e.getKey(), e.getValue());
        if (s.consumable()) {
            if (s.result() == Items.f_42412_) npc.addArrows(s.qty());
            else npc.getInventory().add(s.result(), s.qty());
        } else {
            npc.markGearCrafted(s.result());
            // Carried-only steps from gear() are just recorded as crafted; only steps with a slot
            // put a new item on the mimic.
            if (s.slot() != null) equipVisible(sl, s.result(), s.slot());
        }
        npc.m_6674_(InteractionHand.MAIN_HAND);
        sl.m_5594_(null, npc.m_20183_(), SoundEvents.f_11671_, SoundSource.NEUTRAL, 0.4F, 1.2F);
    }

    private void equipVisible(ServerLevel sl, Item item, EquipmentSlot slot) {
        ItemStack stack = new ItemStack(item);
        // The item already in the slot is copied into storage before being overwritten, so
        // upgrading does not destroy the old piece.
        if (!npc.m_6844_(slot).m_41619_()) npc.stow(npc.m_6844_(slot).m_41777_());
        npc.m_8061_(slot, stack);
        // Sends the equipment change to nearby players so the new piece shows at once.
        broadcast(sl, new ClientboundSetEquipmentPacket(
            npc.m_19879_(), List.of(Pair.of(slot, stack))));
    }

    private void finish() {
        MilitaryClass mc = npc.getMilitaryClass();
        // The variant label is lowercased and appended to a translation key prefix, so each label
        // needs a matching lowercase key.
        String variant = mc.variantLabel(npc.getPersonality());
        npc.speak(Component.m_237110_(
            "speech.insanitywithothers.craftmilitarykitgoal.kit_ready",
            Component.m_237115_(mc.titleKey()),
            Component.m_237115_("gui.insanitywithothers.squad.stance."
                + variant.toLowerCase())));
        IWOMod.LOGGER.info("[MilitaryKit] mimic {} finished {} kit, variant {}",
            npc.m_19879_(), mc, variant);
    }

    private BlockPos findBlock(Block target) {
        BlockPos c = npc.m_20183_();
        // Scans a box 20 blocks out on each side and from 3 below to 5 above, returning the first
        // match in iteration order, not the nearest.
        for (BlockPos p : BlockPos.m_121940_(
                c.m_7918_(-SEARCH_RADIUS, -3, -SEARCH_RADIUS),
                c.m_7918_(SEARCH_RADIUS, 5, SEARCH_RADIUS))) {
            // The iterator reuses one mutable position, so an immutable copy is returned.
            if (npc.m_9236_().m_8055_(p).m_60713_(target)) return p.m_7949_();
        }
        return null;
    }

    private void broadcast(ServerLevel sl, Packet<?> pkt) {
        for (ServerPlayer pl : sl.m_7654_().m_6846_().m_11314_())
            if (pl.m_9236_() == sl && pl.m_20280_(npc) < 64*64)
                pl.f_8906_.m_9829_(pkt);
    }
}
