package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionGoods;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;

/**
 * El recadero pone su SOBRANTE donde la facción acumula.
 *
 * <p>Cuando lleva suficiente sobrante, camina al almacén de su facción,
 * lo suelta en los cofres y se le anota a la facción.</p>
 */
public class DepositToStoreGoal extends Goal {

    private final PlayerMimic npc;
    /** Espera (en chequeos de canUse) tras terminar una entrega. */
    private static final int COOLDOWN = 600;
    /** Margen de "llegó" cuando no hay cofre asignado. */
    private static final double ARRIVED = 3.0;
    /** Alcance al contenedor para poner. */
    private static final double REACH = 2.5;
    // Contador para que las quejas se registren solo de vez en cuando.
    private int quietFor = 0;
    /**
     * Counts down only in the start check. It is set to COOLDOWN on every stop, whether the
     * delivery succeeded or failed.
     */
    private int cooldown = 0;
    private int walkTicks = 0;
    private BlockPos chestPos = null;
    /** Ticks de caminata antes de rendirse. */
    private static final int WALK_PATIENCE = 600;
    /** Cada cuántas quejas se registra una. */
    private static final int GRIPE_EVERY = 600;
    /** Punto al que camina para entregar. */
    private BlockPos dropPoint = null;
    private final Approach walk = new Approach();

    public DepositToStoreGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** Registra por qué no entrega, sin llenar el log. */
    private void gripe(String why) {
        quietFor++;
        // The counter is shared by all reasons. The 1st, 601st, 1201st and so on gripes are
        // logged.
        if (quietFor % GRIPE_EVERY != 1) return;
        IWOMod.LOGGER.info("[Store] {} is not making a delivery: {}",
                npc.getLogName(), why);
    }


    @Override
    public boolean m_8036_() {
        if (cooldown > 0) { cooldown--; return false; }
        // Preso sin permiso de trabajar: no entrega.
        if (npc.isCaptive() && !npc.getCaptiveState().canWork()) {
            gripe("it is locked up"); return false;
        }
        // En la cama: no entrega.
        if (npc.isRestingInBed()) { gripe("it is in bed"); return false; }
        // Compuerta de trabajo para acarreo.
        if (!npc.workAllowed(6)) {
            gripe("the work gate is shut for hauling"); return false;
        }
        if (npc.m_9236_() instanceof ServerLevel level) {
            Faction f = npc.workFaction(level);
            if (f == null) { gripe("it works for no faction"); return false; }
            if (!f.hasHome()) { gripe(f.getName() + " has no home set"); return false; }
            // Con poco sobrante no vale el viaje.
            int surplus = FactionGoods.totalSurplus(npc);
            // Starting needs a surplus of at least 8, but continuing only needs a surplus above 0.
            if (surplus < 8) {
                gripe("it is only carrying " + surplus + " surplus good(s) — not worth the walk");
                return false;
            }
            // findStore also sets or clears chestPos, which changes how arrival is judged.
            this.dropPoint = findStore(level, f);
            if (dropPoint == null) {
                gripe(f.getName() + " has nowhere to take a delivery — no store, no chest, no centre");
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        return dropPoint != null && (!npc.isCaptive() || npc.getCaptiveState().canWork())
                && npc.m_9236_() instanceof ServerLevel
                && FactionGoods.totalSurplus(npc) > 0;
    }

    @Override
    public void m_8056_() {
        walkTicks = 0;
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        dropPoint = null;
        cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || dropPoint == null) return;
        Faction f = npc.workFaction(level);
        if (f == null) { dropPoint = null; return; } // sin facción no hay nadie al mostrador
        npc.m_21563_().m_24946_(dropPoint.m_123341_() + 0.5,
                dropPoint.m_123342_() + 1.0, dropPoint.m_123343_() + 0.5);

        if (!atTheChest(level)) {
            walk.to(level, npc, dropPoint, 1.0, 1.6);
            if (walk.gaveUp()) {
                // No encontró camino: abandona esta entrega.
                IWOMod.LOGGER.info("[Economy] {} could not get to the store at {} — it found no way in",
                        npc.getBaseName(), dropPoint.m_123344_());
                dropPoint = null;
                chestPos = null;
                return;
            }
            // walkTicks grows only on ticks spent still walking. It resets on start, and after 600
            // such ticks the delivery is dropped.
            if (++walkTicks > WALK_PATIENCE) { dropPoint = null; chestPos = null; }
            return;
        }
        handOver(level, f);
        // Clearing dropPoint makes the continue check fail, so the goal stops and the cooldown
        // begins.
        dropPoint = null;
        chestPos = null;
    }

    /** ¿Llegó al contenedor? Sin cofre basta con llegar al punto; con cofre
     *  tiene que estar junto al punto y al alcance del cofre. */
    private boolean atTheChest(ServerLevel level) {
        // Without a chest, being within 3.0 of the point is enough. With a chest, the mimic must
        // be within 1.6 of the point and within 2.5 of the chest.
        if (chestPos == null) return npc.m_20183_().m_123314_(dropPoint, ARRIVED);
        return npc.m_20183_().m_123314_(dropPoint, 1.6)
            && npc.m_20183_().m_123314_(chestPos,  REACH);
    }

    /** Suelta todo el sobrante en el almacén y se lo anota a la facción. */
    private void handOver(ServerLevel level, Faction f) {
        int moved = 0;
        Item headline = null;
        int headlineCount = 0;
        for (Item item : FactionGoods.all()) {
            int surplus = FactionGoods.surplusOf(npc, item);
            if (surplus <= 0) continue;
            // Only what was actually taken is placed. What is credited to the faction is that
            // amount minus what came back from full chests.
            int taken = npc.getInventory().consume(item, surplus);
            if (taken <= 0) continue;
            int leftOver = putInChest(level, item, taken);
            if (leftOver > 0) npc.getInventory().add(item, leftOver); // cofre lleno: lo que no entró vuelve
            int stored = taken - leftOver;
            if (stored <= 0) continue;
            f.addMaterial(item, stored);
            moved += stored;
            // The comparison is strictly greater, so on a tie the earlier item in
            // FactionGoods.all() stays the headline.
            if (stored > headlineCount) { headlineCount = stored; headline = item; }
        }
        // With nothing stored there is no dirty mark, sound or speech.
        if (moved <= 0) return;

        FactionManager.get(level).markDirty();
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11747_,
                SoundSource.BLOCKS, 0.6F, 1.0F);
        String what = headline == null ? "supplies"
                : BuiltInRegistries.f_257033_.m_7981_(headline).m_135815_().replace('_', ' ');
        npc.speak(Component.m_237110_("speech.insanitywithothers.deposittostoregoal.handed_in", f.getName(), headlineCount, what));
        IWOMod.LOGGER.info("[Economy] {} deposited {} item(s) into {}'s store (most: {} x{})",
                npc.getLogName(), moved, f.getName(), what, headlineCount);
    }

    /** Mete en el cofre asignado y, si no entra todo, en los demás cofres del
     *  almacén. Devuelve lo que no entró. */
    private int putInChest(ServerLevel level, Item item, int count) {
        if (chestPos == null) return 0;                       // sin cofre: todo cuenta como guardado
        int left = FactionStores.insert(level, chestPos, item, count);   // primero el cofre asignado
        if (left <= 0) return 0;
        Faction f = npc.workFaction(level);
        if (f == null) return left;
        // Leftovers spill into the other warehouse chests, skipping the assigned chest.
        for (BlockPos c : FactionStores.siblingChests(level, f, BuildingType.STORAGE_WAREHOUSE, chestPos)) {
            if (c.equals(chestPos)) continue;                 // ya descargado arriba
            left = FactionStores.insert(level, c, item, left);
            if (left <= 0) return 0;
        }
        return left;
    }

    private BlockPos findStore(ServerLevel level, Faction f) {
        chestPos = null;
        // El primer cofre del almacén con lugar para lo que más sobra. Si
        // todos están llenos -> pide otro almacén y va al primero.
        List<BlockPos> stores = FactionStores.buildingChests(level, f, BuildingType.STORAGE_WAREHOUSE);
        if (!stores.isEmpty()) {
            // Room is checked only for the item with the biggest surplus. If there is no surplus
            // item, the first chest is taken.
            Item probe = biggestSurplus();
            for (BlockPos c : stores) {
                if (probe != null && FactionStores.roomFor(level, c, probe) <= 0) continue;
                chestPos = c;
                return standNextTo(level, chestPos);
            }
            FactionStores.needAnotherStore(level, f, "all " + stores.size() + " container(s) across its store(s) are full and a load was turned away");
            // Even when every chest is full, the mimic still goes to the first one. Whatever does
            // not fit goes back to its inventory.
            chestPos = stores.get(0);
            return standNextTo(level, chestPos);
        }
        // sin almacén construido: el lote planeado para el almacén
        VillagePlan plan = FactionManager.get(level).getVillagePlan(f.getId());
        if (plan != null) {
            for (VillagePlan.Plot p : plan.getPlots()) {
                if (p.type() != BuildingType.STORAGE_WAREHOUSE) continue;
                // Planned plot origins leave chestPos null, so arrival uses the 3.0 margin.
                return p.origin();
            }
        }
        // sin nada planeado: un cofre cerca del centro reclamado, o el centro mismo
        BlockPos home = f.claimCenter();
        if (home == null) return null;
        chestPos = findChestNear(level, home, 12);
        return chestPos != null ? standNextTo(level, chestPos) : home;
    }

    /** Un cofre dentro del edificio indicado. */
    private BlockPos findChestIn(ServerLevel level, BlockPos origin, BuildingType type) {
        return FactionStores.chestIn(level, origin, type);
    }

    /** Lo que MAS le sobra. */
    private Item biggestSurplus() {
        Item best = null;
        int most = 0;
        for (Item item : FactionGoods.all()) {
            int s = FactionGoods.surplusOf(npc, item);
            if (s > most) { most = s; best = item; }
        }
        return best;
    }

    /** Un contenedor cerca del centro. */
    private BlockPos findChestNear(ServerLevel level, BlockPos centre, int radius) {
        return FactionStores.chestNear(level, centre, radius);
    }

    /** Lugar para pararse junto al cofre. */
    private static BlockPos standNextTo(ServerLevel level, BlockPos chest) {
        return FactionStores.standNextTo(level, chest);
    }

}
