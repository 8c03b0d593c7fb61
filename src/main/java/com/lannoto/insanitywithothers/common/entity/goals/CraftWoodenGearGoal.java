package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Blocks;

/**
 * El mimic crafta su equipo REAL en una mesa de crafteo con las recetas
 * vanilla. Los intermedios (tablones -> palos) se fabrican primero
 * automaticamente; luego cada pieza de la lista, en ORDEN.
 */
public class CraftWoodenGearGoal extends Goal {

    private final PlayerMimic npc;
    private static final int CRAFT_TIME = 60;
    private static final int SWING_INTERVAL = 10;
    private static final int TABLE_RADIUS = 20;

    // Lista ordenada: item -> coste de material, slot donde ponerlo.
    private record CraftEntry(ItemStack result, int logCost, EquipmentSlot slot) {}
    /**
     * Pieces are crafted strictly in this order. The position is kept in the mimic's craft index,
     * so progress survives the goal stopping and restarting. A piece that has no recipe is skipped
     * for good, except a wooden tool, which makes the mimic wait for wood instead.
     */
    private static final List<CraftEntry> CRAFT_QUEUE = List.of(
            new CraftEntry(new ItemStack(Items.f_42423_), 3, EquipmentSlot.MAINHAND),
            new CraftEntry(new ItemStack(Items.f_42422_), 3, EquipmentSlot.MAINHAND),
            new CraftEntry(new ItemStack(Items.f_42420_), 2, EquipmentSlot.MAINHAND),
            new CraftEntry(new ItemStack(Items.f_42421_), 2, EquipmentSlot.MAINHAND),
            new CraftEntry(new ItemStack(Items.f_42424_), 2, EquipmentSlot.MAINHAND),
            new CraftEntry(new ItemStack(Items.f_42407_), 5, EquipmentSlot.HEAD),    // cuero: 5
            new CraftEntry(new ItemStack(Items.f_42408_), 8, EquipmentSlot.CHEST), // cuero: 8
            new CraftEntry(new ItemStack(Items.f_42462_), 7, EquipmentSlot.LEGS),  // cuero: 7
            new CraftEntry(new ItemStack(Items.f_42463_), 4, EquipmentSlot.FEET),      // cuero: 4
            new CraftEntry(new ItemStack(Items.f_42740_), 6, EquipmentSlot.OFFHAND),             // escudo
            new CraftEntry(new ItemStack(Items.f_42411_), 3, EquipmentSlot.MAINHAND),
            new CraftEntry(new ItemStack(Items.f_42412_, 4), 1, EquipmentSlot.MAINHAND),
            new CraftEntry(new ItemStack(Items.f_42523_), 1, EquipmentSlot.MAINHAND)
    );

    /** Largo de la lista de crafteo. */
    public static int craftQueueSize() {
        return CRAFT_QUEUE.size();
    }

    private BlockPos tablePos = null;
    private int craftIndex = 0;
    private int craftTimer = 0;
    private boolean bonusPiece = false;
    private int swingTimer = 0;
    private boolean atTable = false;
    /**
     * This only counts down inside the start check, and only when the autonomy, house and queue
     * checks pass first. So 100 means 100 refused checks, not 100 ticks.
     */
    private int woodWait = 0;  // espera (en chequeos de canUse) tras quedarse sin material para una herramienta

    // Herramientas de madera: sin material para ellas, el mimic se va a esperar madera.
    private static final Set<Item> TOOLS = Set.of(
            Items.f_42423_, Items.f_42422_, Items.f_42420_,
            Items.f_42421_, Items.f_42424_);
    private boolean isTool(Item i) { return TOOLS.contains(i); }

    /** Herramienta de madera -> su version mejorada. Si ya crafteo ESA,
     *  la de madera se salta. Las armaduras no se tocan. */
    private static final Map<Item, Item> TOOL_UPGRADE = Map.of(
            Items.f_42423_, Items.f_42428_,
            Items.f_42422_, Items.f_42427_,
            Items.f_42420_, Items.f_42425_,
            Items.f_42421_, Items.f_42426_,
            Items.f_42424_, Items.f_42429_);

    /**
     * Only the five wooden tools have an upgrade entry, so any other item returns false here.
     */
    private boolean alreadyHasBetterTool(Item woodItem) {
        Item upgrade = TOOL_UPGRADE.get(woodItem);
        return upgrade != null && npc.hasCraftedGear(upgrade);
    }

    /** En tier DIRT, pasadas las primeras 3 piezas, guarda la madera para la
     *  casa: no crafta hasta tener 48 unidades de tablones. */
    private boolean reservingWoodForHouse() {
        // The first three queue pieces are never held back. Example: at DIRT tier with index 4, 10
        // planks and 9 wood count as 10 + 36 = 46 units, which is under 48, so crafting waits.
        if (com.lannoto.insanitywithothers.common.entity.building.HouseTier
                .fromLevel(npc.getHouseTier()) != HouseTier.DIRT) return false;
        if (npc.getCraftIndex() < 3) return false;
        return plankUnits() < 48;
    }

    /** Madera disponible contada en TABLONES: los tablones del inventario
     *  mas 4 por cada unidad de madera que lleva el mimic. */
    private int plankUnits() {        MimicInventory inv = npc.getInventory();
        if (inv == null) return 0;
        // Example: 3 planks and 2 wood give 3 + 2 * 4 = 11 units.
        int planks = inv.countMatching(s -> s.m_204117_(ItemTags.f_13168_));
        return planks + npc.getWoodCount() * 4;
    }

    public CraftWoodenGearGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!npc.autonomyAllowed()) return false;
        if (!npc.hasHouse()) return false; // sin casa a donde volver -> no se va a craftear
        if (npc.getCraftIndex() >= CRAFT_QUEUE.size()) return false;
        if (woodWait > 0) { woodWait--; return false; } // sin madera: espera antes de reintentar
        // No craftea mientras termina un arbol.
        if (npc.isFinishingTree()) return false;
        // De noche NO sale a craftear.
        if (npc.m_9236_() instanceof net.minecraft.server.level.ServerLevel slN && isNight(slN)) return false;
        if (npc.isBuildingHouse()) return false; // mientras construye la casa no crafta
        // Con MENOS de 2 tablones no busca mesa.
        if (plankUnits() < 2) return false;
        if (reservingWoodForHouse()) return false; // guarda la madera para la casa
        // The table is chosen here, and the start step paths to it, so this must stay the last
        // check.
        tablePos = findCraftingTable();
        return tablePos != null;
    }

    @Override
    public boolean m_8045_() {
        if (npc.isBuildingHouse()) return false; // se puso a construir la casa
        if (npc.getCraftIndex() >= CRAFT_QUEUE.size()) return false;
        return tablePos != null;
    }

    @Override
    public void m_8056_() {
        // Work happens on a local copy of the index. The stop step writes it back.
        craftIndex = npc.getCraftIndex();
        craftTimer = 0;
        swingTimer = 0;
        atTable = false;
        npc.m_21573_().m_26519_(tablePos.m_123341_() + 0.5, tablePos.m_123342_(),
                tablePos.m_123343_() + 0.5, 1.0);
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        npc.setCraftIndex(craftIndex);
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (tablePos == null) return;

        if (!atTable) {
            double distSq = npc.m_20183_().m_123331_(tablePos);
            // This compares squared block distance, so the mimic counts as at the table within
            // about 2.4 blocks (the square root of 6).
            if (distSq > 6.0) {
                npc.m_21563_().m_24946_(tablePos.m_123341_() + 0.5, tablePos.m_123342_() + 0.5,
                        tablePos.m_123343_() + 0.5);
                if (!npc.m_21573_().m_26572_()) {
                    npc.m_21573_().m_26519_(tablePos.m_123341_() + 0.5, tablePos.m_123342_(),
                            tablePos.m_123343_() + 0.5, 1.0);
                }
                return;
            }
            npc.m_21573_().m_26573_();
            atTable = true;
        }

        npc.m_21563_().m_24946_(tablePos.m_123341_() + 0.5, tablePos.m_123342_() + 1.0,
                tablePos.m_123343_() + 0.5);

        MimicInventory inv = npc.getInventory();
        if (inv == null) return;

        // This runs every tick at the table. The per-type and stick caps stop it from turning all
        // logs into planks at once.
        makeWoodIntermediates(level); // primero los intermedios (tablones y palos)
        // Salta las herramientas de madera ya mejoradas y las piezas sin receta;
        // una herramienta sin material manda a esperar madera.
        while (craftIndex < CRAFT_QUEUE.size()) {
            CraftEntry e = CRAFT_QUEUE.get(craftIndex);
            Item wanted = e.result().m_41720_();
            if (isTool(wanted) && alreadyHasBetterTool(wanted)) { craftIndex++; npc.setCraftIndex(craftIndex); continue; }
            if (MimicCrafting.findRecipeFor(inv, level, wanted, false) != null) break; // receta existe -> craft REAL
            if (isTool(wanted)) { woodWait = 100; tablePos = null; return; } // sin material -> espera madera
            craftIndex++; npc.setCraftIndex(craftIndex);
        }
        if (craftIndex >= CRAFT_QUEUE.size()) return; // nada mas que crear
        CraftEntry current = CRAFT_QUEUE.get(craftIndex);

        // The swing and held-item packets go out every 10 ticks while the timer runs.
        swingTimer++;
        if (swingTimer % SWING_INTERVAL == 0) {
            sendSwingAndItem(level, current.result());
        }

        craftTimer++;
        // Example: with a trait gap of 20, a piece finishes after 80 ticks.
        if (craftTimer < CRAFT_TIME + npc.traitCraftGap()) return;

        // With the back-to-back trait, this flag alternates. After a normal craft the timer is
        // left full, so the next piece finishes on the next tick. After that bonus craft the timer
        // resets to 0. Without the trait the flag is always false.
        bonusPiece = npc.traitCraftsBackToBack() && !bonusPiece;
        craftTimer = bonusPiece ? (CRAFT_TIME + npc.traitCraftGap()) : 0;

        // Craft REAL contra el inventario: si no rinde nada, no se equipa nada.
        Item wanted = current.result().m_41720_();
        Recipe<?> recipe = MimicCrafting.findRecipeFor(inv, level, wanted, false);
        ItemStack crafted = ItemStack.f_41583_;
        if (recipe != null) {
            crafted = MimicCrafting.craft(inv, recipe, level, npc);
            if (!crafted.m_41619_()) {
                equipItem(level, crafted, current.slot());
                // Only this item is marked as crafted here.
                if (crafted.m_41720_() == Items.f_42411_) {
                    npc.markGearCrafted(Items.f_42411_);
                }
                IWOMod.LOGGER.info("[PlayerMimic] Crafteado (real) {}", crafted.m_41720_());
            }
        }
        if (crafted.m_41619_()) {
            // si era una HERRAMIENTA -> espera y va a buscar madera
            if (isTool(current.result().m_41720_())) {
                woodWait = 100; tablePos = null; craftTimer = 0;
                return;
            }
            craftIndex++; npc.setCraftIndex(craftIndex);
            atTable = false;
            return;
        }

        craftIndex++;
        npc.setCraftIndex(craftIndex);
        // Clearing atTable makes the next tick re-check distance and stop navigation again before
        // the next piece.
        atTable = false;
    }

    /** troncos -> tablones + palos, en el inventario del mimic. */
    private void makeWoodIntermediates(ServerLevel level) {
        MimicInventory inv = npc.getInventory();
        if (inv == null) return;
        for (MimicStyle.WoodType wt : MimicStyle.WoodType.values()) {
            Item plank = wt.planks.m_5456_();
            // Hasta 3 crafteos por tipo de madera, mientras queden troncos y haya menos de 6 tablones.
            int made = 0;
            // The post-increment allows at most 3 crafts per wood type. Because of
            // short-circuiting, made only counts when logs remain and there are fewer than 6
            // planks.
            while (inv.count(wt.log.m_5456_()) > 0
                    && inv.count(plank) < 6 && made++ < 3) {
                Recipe<?> r = MimicCrafting.findRecipeFor(inv, level, plank, false);
                if (r == null || MimicCrafting.craft(inv, r, level, npc).m_41619_()) break;
            }
        }
        int madeSticks = 0; // palos hasta tener 4, maximo 3 crafteos
        // At most 3 stick crafts are tried, and they stop once 4 sticks are held.
        while (inv.count(Items.f_42398_) < 4 && madeSticks++ < 3) {
            Recipe<?> r = MimicCrafting.findRecipeFor(inv, level, Items.f_42398_, false);
            if (r == null || MimicCrafting.craft(inv, r, level, npc).m_41619_()) break;
        }
    }

    /** Busca una mesa de crafteo cerca de la casa (o de la posicion actual si no hay casa). */
    private BlockPos findCraftingTable() {
        net.minecraft.core.BlockPos origin = npc.getHousePos() != null
                ? npc.getHousePos() : npc.m_20183_();
        // This scans a 41 x 11 x 41 box (18,491 blocks) on every start check that gets this far.
        // The first table found in iteration order wins.
        for (BlockPos pos : BlockPos.m_121940_(
                origin.m_7918_(-TABLE_RADIUS, -2, -TABLE_RADIUS),
                origin.m_7918_(TABLE_RADIUS, 8, TABLE_RADIUS))) {
            if (npc.m_9236_().m_8055_(pos).m_60713_(Blocks.f_50091_)) {
                return pos.m_7949_();
            }
        }
        return null;
    }

    private void equipItem(ServerLevel level, ItemStack stack, EquipmentSlot slot) {
        // If the slot is already filled, nothing is equipped or consumed, and the crafted item
        // stays in the inventory.
        if (!npc.m_6844_(slot).m_41619_()) {
            return;
        }
        npc.m_8061_(slot, stack.m_41777_());

        // Lo equipado sale del inventario.
        npc.getInventory().consume(stack.m_41720_(), 1);

        ClientboundSetEquipmentPacket packet = new ClientboundSetEquipmentPacket(
                npc.m_19879_(), List.of(Pair.of(slot, stack.m_41777_())));
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // The distance check is squared, so players within 128 blocks in the same level get
            // the packet.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 128.0 * 128.0) {
                sp.f_8906_.m_9829_(packet);
            }
        }
    }

    /**
     * This only sends packets to players within 64 blocks. The mimic's own main-hand slot is not
     * changed here.
     */
    private void sendSwingAndItem(ServerLevel level, ItemStack stack) {
        ClientboundSetEquipmentPacket equipPkt = new ClientboundSetEquipmentPacket(
                npc.m_19879_(), List.of(Pair.of(EquipmentSlot.MAINHAND, stack.m_41777_())));
        ClientboundAnimatePacket swingPkt = new ClientboundAnimatePacket(npc, 0);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 64.0 * 64.0) {
                sp.f_8906_.m_9829_(equipPkt);
                sp.f_8906_.m_9829_(swingPkt);
            }
        }
    }
    private boolean isNight(ServerLevel level) {
        // Day time 12541 through 23999 counts as night, so the start of the day is not night.
        long time = level.m_46468_() % 24000L;
        // Noche: desde que el cielo ya se oscurecio.
        return time >= 12541L;
    }}
