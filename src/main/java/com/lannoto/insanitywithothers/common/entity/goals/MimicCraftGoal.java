package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.compat.MelodiesCompat;
import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.core.MimicConfig;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Blocks;

/**
 * Autonomous crafting — a thinking NPC upgrades its own gear.
 * <p>
 * Each pass it decides what to make from {@link MimicCrafting#craftingWishlist}
 * (or role-specific stock), finds a recipe it has the materials for, walks to
 * a crafting table if the recipe needs one (crafting and placing a table first
 * when none is nearby), works, and equips a sword/armor piece into an empty
 * slot.
 */
public class MimicCraftGoal extends Goal {

    private final PlayerMimic npc;

    private static final int CRAFT_TIME      = 50;
    private static final int SWING_INTERVAL  = 10;

    private int     craftTimer   = 0;
    private boolean bonusPiece   = false;
    private int     swingTimer   = 0;
    private Recipe<?> currentRecipe = null;
    private Item    targetItem   = null;
    /** Ticks before considering the next item, so a bot isn't a master crafter. */
    private int     cooldown     = 0;

    // Crafting table for the current pass, if the recipe needs one.
    private BlockPos tablePos    = null;
    /** The current recipe needs a crafting table. */
    private boolean needTable    = false;
    private boolean placingTable = false;
    private static final double TABLE_SEARCH = 16.0;
    private static final double TABLE_REACH_SQ = 6.0;

    public MimicCraftGoal(PlayerMimic npc) {
        this.npc = npc;
        // MOVE as well: a crafter walks to its table.
        m_7021_(EnumSet.of(Flag.LOOK, Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!MimicConfig.ENABLE_CRAFTING.get()) return false;
        // The cooldown drains by one per call of m_8036_, not per game tick.
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.isBuildingHouse()) return false;
        if (npc.isCaptive()) return false;
        if (!npc.autonomyAllowed()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return false;

        Item wanted = decideTarget(sl);
        if (wanted == null) return false;
        Recipe<?> recipe = MimicCrafting.findRecipeFor(npc.getInventory(), sl, wanted);
        if (recipe == null) return false;

        targetItem    = wanted;
        currentRecipe = recipe;
        needTable     = MimicCrafting.needsTable(recipe);
        placingTable  = false;
        tablePos      = null;
        // No table around: craft the table first and place it.
        if (needTable) {
            tablePos = findNearbyTable(sl);
            // A table already carried is set down rather than crafting another one.
            if (tablePos == null && npc.getInventory().count(Items.f_41960_) > 0) {
                placeCraftingTable(sl);
                tablePos = findNearbyTable(sl);
                if (tablePos == null) return false;      // nowhere to set the carried table
            }
            if (tablePos == null) {
                // If this succeeds, the pass crafts and places a table instead. The wanted item is
                // tried again on a later pass, once a table can be found.
                Recipe<?> bench = MimicCrafting.findRecipeFor(
                        npc.getInventory(), sl, Items.f_41960_, true);
                if (bench == null) return false;          // no materials for a table either
                currentRecipe = bench;
                targetItem    = Items.f_41960_;
                needTable     = false;                    // the table itself needs no table
                placingTable  = true;
            }
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (npc.isBuildingHouse()) return false;
        if (npc.isCaptive()) return false;
        if (currentRecipe == null) return false;
        // Keep going while still walking to the table.
        if (needTable && tablePos != null && !atTable()) return true;
        return craftTimer < npc.scaleWorkTicks(CRAFT_TIME);
    }

    @Override
    public void m_8056_() {
        // Starting one tick short makes a back-to-back piece finish on its first working tick.
        // Example: a scaled time of 50 starts at 49.
        craftTimer = bonusPiece ? Math.max(0, npc.scaleWorkTicks(CRAFT_TIME) - 1) : 0;
        swingTimer = 0;
    }

    @Override
    public void m_8041_() {
        currentRecipe = null;
        targetItem    = null;
        craftTimer    = 0;
        // A back-to-back crafter goes straight on to the next piece;
        // otherwise rest a while before the next craft.
        cooldown = bonusPiece ? 0 : 100 + npc.m_217043_().m_188503_(200) + npc.traitCraftGap();
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return;

        if (needTable && tablePos != null && !atTable()) {
            if (!npc.m_21573_().m_26519_(tablePos.m_123341_() + 0.5, tablePos.m_123342_(),
                    tablePos.m_123343_() + 0.5, 1.0)) {
                // No further path to the table: end this pass.
                currentRecipe = null;
                return;
            }
            // Look at the table while walking to it.
            npc.m_21563_().m_24946_(tablePos.m_123341_() + 0.5,
                    tablePos.m_123342_() + 0.5, tablePos.m_123343_() + 0.5);
            return;
        }

        // Arm swing while crafting.
        swingTimer++;
        if (swingTimer >= SWING_INTERVAL) {
            swingTimer = 0;
            npc.m_6674_(InteractionHand.MAIN_HAND);
            sl.m_7654_().m_6846_().m_11314_().forEach(p -> {
                // Compared against 64*64, so only players within 64 blocks are sent the swing.
                if (p.m_20280_(npc) < 64 * 64)
                    p.f_8906_.m_9829_(new ClientboundAnimatePacket(npc, 0));
            });
            sl.m_5594_(null, npc.m_20183_(),
                    SoundEvents.f_12635_, SoundSource.NEUTRAL, 0.4f, 1.2f);
        }

        craftTimer++;
        if (craftTimer >= npc.scaleWorkTicks(CRAFT_TIME)) {
            ItemStack result =
                    MimicCrafting.craft(npc.getInventory(), currentRecipe, sl, npc);
            if (!result.m_41619_()) {
                // A placed table is not a crafted item. It earns no XP and does not trigger a
                // bonus piece.
                if (placingTable) placeCraftingTable(sl);
                else {
                    onCrafted(result, sl);
                    // This toggles, so a back-to-back crafter gets at most one quick extra piece
                    // after each normal one.
                    bonusPiece = npc.traitCraftsBackToBack() && !bonusPiece;
                }
            }
            // Clearing the recipe ends the goal through m_8045_, even when the craft returned
            // nothing.
            currentRecipe = null;
        }
    }

    // ---- target selection --------------------------------------------

    private Item decideTarget(ServerLevel sl) {
        boolean isCrafter = npc.getRole() == MimicRole.CRAFTER;

        // A lumberjack restocks its wood goods first.
        if (npc.getRole() == MimicRole.LUMBERJACK) {
            Item stock = decideSawmillStock(sl);
            if (stock != null) return stock;
        }

        // A bard with no instrument builds one.
        if (npc.getRole() == MimicRole.BARD) {
            Item instrument = decideInstrument(sl);
            if (instrument != null) return instrument;
        }

        // "Armed" means carrying a sword anywhere, not just holding something.
        boolean needsWeapon  = !hasAnySword();
        boolean needsPickaxe = !hasAnyPickaxe();
        boolean needsFood    = npc.getFoodCount() < 2;

        for (Item item : MimicCrafting.craftingWishlist(needsWeapon, needsPickaxe, needsFood, isCrafter)) {
            // Armor is capped by what is worn.
            if (isArmor(item) && alreadyWearing(item)) continue;
            // Utility items stop once the NPC holds its cap of them.
            int cap = utilityCap(item);
            // A cap of -1 means no limit. A null inventory also skips the cap check.
            if (cap >= 0 && npc.getInventory() != null
                    && npc.getInventory().count(item) >= cap) continue;
            if (MimicCrafting.findRecipeFor(npc.getInventory(), sl, item) != null) return item;
        }
        return null;
    }

    /**
     * What a lumberjack keeps stocked, with how many of each. Returns the
     * first item below its count that can be crafted now.
     */
    private Item decideSawmillStock(ServerLevel sl) {
        Item[] shelf = {
                Items.f_42647_,
                Items.f_42398_,
                Items.f_42009_,
                Items.f_42768_,
                Items.f_41960_,
                Items.f_42342_,
                Items.f_42038_,
                Items.f_41963_,
                Items.f_42438_,
                Items.f_42453_,
        };
        // Entries in keep line up by index with shelf. The loop runs over shelf.length, so keep
        // must be at least as long.
        int[] keep = { 32, 16, 4, 4, 2, 4, 8, 8, 4, 2 };
        for (int i = 0; i < shelf.length; i++) {
            // With a null inventory nothing is counted as stocked, so the first craftable item is
            // chosen.
            if (npc.getInventory() != null && npc.getInventory().count(shelf[i]) >= keep[i]) continue;
            if (MimicCrafting.findRecipeFor(npc.getInventory(), sl, shelf[i]) != null) return shelf[i];
        }
        return null;
    }

    /**
     * One instrument per bard, only when Melodies is installed and the bard
     * neither holds nor carries one.
     */
    private Item decideInstrument(ServerLevel sl) {
        if (!MelodiesCompat.active()) return null;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return null;
        if (MelodiesCompat.isInstrument(
                npc.m_21205_())) return null;
        for (Item i
                : MelodiesCompat.instruments()) {
            // Carrying any instrument at all stops a bard from crafting another.
            if (inv.count(i) > 0) return null;                 // already has one
        }
        // Only the first craftable instrument in MelodiesCompat's order is chosen.
        for (Item i
                : MelodiesCompat.instruments()) {
            if (MimicCrafting.findRecipeFor(inv, sl, i) != null) return i;
        }
        return null;
    }

    /** How many of this item to hold before crafting more. -1 = no cap. */
    private static int utilityCap(Item item) {
        if (item == Items.f_42000_) return 16;
        if (item == Items.f_42446_)  return 1;
        if (item == Items.f_42740_)  return 1;
        if (item == Items.f_41960_
                || item == Items.f_41962_
                || item == Items.f_42009_
                || item == Items.f_41963_
                || item == Items.f_42342_) return 2;
        return -1;
    }

    // ---- resulting creations -----------------------------------------

    private void onCrafted(ItemStack result, ServerLevel sl) {
        MimicXp.completed(npc, MimicRole.CRAFTER);
        Item item = result.m_41720_();
        EquipmentSlot equipSlot = null;

        if (item instanceof SwordItem)
            equipSlot = EquipmentSlot.MAINHAND;
        else if (item instanceof ArmorItem armor)
            equipSlot = armor.m_40402_();

        // Equip only fills an empty slot — it never trades up or displaces.
        if (equipSlot != null) {
            var current = npc.m_6844_(equipSlot);
            if (current.m_41619_()) {
                npc.m_8061_(equipSlot, new ItemStack(item));
                // The worn piece is removed from the inventory so it is not held twice.
                npc.getInventory().consume(item, 1);
                broadcastEquip(sl, equipSlot);
            }
            // else: the crafted piece stays in the inventory.
        }

        sl.m_5594_(null, npc.m_20183_(),
                SoundEvents.f_11671_, SoundSource.NEUTRAL, 0.5f, 1.5f);
        IWOMod.LOGGER.info("[PlayerMimic] {} crafted {} (role {})",
                npc.getLogName(), item, npc.getRole().displayName);
    }

    private boolean hasAnyPickaxe() {
        for (int i = 0; i < npc.getInventory().m_6643_(); i++)
            if (npc.getInventory().m_8020_(i).m_41720_() instanceof PickaxeItem) return true;
        return npc.m_6844_(EquipmentSlot.MAINHAND).m_41720_() instanceof PickaxeItem;
    }

    private boolean hasAnySword() {
        for (int i = 0; i < npc.getInventory().m_6643_(); i++)
            if (npc.getInventory().m_8020_(i).m_41720_() instanceof SwordItem) return true;
        return npc.m_6844_(EquipmentSlot.MAINHAND).m_41720_() instanceof SwordItem;
    }

    private boolean isArmor(Item item) { return item instanceof ArmorItem; }

    private boolean alreadyWearing(Item item) {
        if (item instanceof ArmorItem armor) {
            var worn = npc.m_6844_(armor.m_40402_());
            return !worn.m_41619_();
        }
        return false;
    }

    private void broadcastEquip(ServerLevel sl, EquipmentSlot slot) {
        sl.m_7654_().m_6846_().m_11314_().forEach(p -> {
            if (p.m_20280_(npc) < 64 * 64)
                p.f_8906_.m_9829_(new ClientboundSetEquipmentPacket(npc.m_19879_(),
                        List.of(Pair.of(slot, npc.m_6844_(slot)))));
        });
    }

    // ---- crafting table: find, walk, or build ------------------------

    private boolean atTable() {
        // A null tablePos counts as already at the table, so walking is skipped.
        if (tablePos == null) return true; // no table to walk to
        // This is a squared distance: 6.0 allows roughly 2.4 blocks.
        return npc.m_20183_().m_123331_(tablePos) <= TABLE_REACH_SQ;
    }

    private BlockPos findNearbyTable(ServerLevel sl) {
        // The search box is centred on home when there is one, but the closest match is measured
        // from the NPC. The box is 33 by 9 by 33, about 9800 block checks.
        BlockPos center = npc.hasHouse() ? npc.getHousePos() : npc.m_20183_();
        int r = (int) TABLE_SEARCH;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -4; dy <= 4; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    // This is the same block that placeCraftingTable sets.
                    if (sl.m_8055_(pos).m_60713_(Blocks.f_50091_)) {
                        double d = npc.m_20183_().m_123331_(pos);
                        if (d < bestDist) { bestDist = d; best = pos; }
                    }
                }
        return best;
    }

    /**
     * Table in hand: set it down near home if there is one, otherwise in
     * front of or at the NPC.
     */
    private void placeCraftingTable(ServerLevel sl) {
        BlockPos spot = null;
        if (npc.hasHouse()) {
            BlockPos house = npc.getHousePos();
            // Searches a 4 by 4 patch, one level above the house position, offset +1 to +4 on x
            // and z. The first free spot in dx-then-dz order is used.
            outer:
            for (int dx = 1; dx <= 4; dx++)
                for (int dz = 1; dz <= 4; dz++) {
                    BlockPos pos = house.m_7918_(dx, 1, dz);
                    if (isPlaceable(sl, pos)) { spot = pos; break outer; }
                }
        }
        if (spot == null) {
            BlockPos front = npc.m_20183_().m_121945_(npc.m_6350_());
            if (isPlaceable(sl, front))            spot = front;
            else if (isPlaceable(sl, npc.m_20183_().m_7494_())) spot = npc.m_20183_().m_7494_();
        }
        if (spot != null) {
            // Flag 3 updates neighbouring blocks and sends the change to clients.
            sl.m_7731_(spot, Blocks.f_50091_.m_49966_(), 3);
            // The table item is only used up when a spot was found. Otherwise it stays in the
            // inventory.
            npc.getInventory().consume(Items.f_41960_, 1);
            sl.m_5594_(null, spot, SoundEvents.f_12635_, SoundSource.BLOCKS, 1, 1);
            IWOMod.LOGGER.info("[PlayerMimic] Placed a crafting table at {}", spot);
        }
    }

    /** Air above a solid block — the only ground a table can stand on. */
    private boolean isPlaceable(ServerLevel sl, BlockPos pos) {
        return sl.m_8055_(pos).m_60795_()
                && sl.m_8055_(pos.m_7495_()).m_60804_(sl, pos.m_7495_());
    }

}
