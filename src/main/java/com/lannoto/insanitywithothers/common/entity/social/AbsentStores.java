package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

//summary: the food arithmetic for a faction's off-screen stretch. Each town's fields and
//         pens are worked into its STORAGE_WAREHOUSEs, then the members eat out of them for
//         the days passed, and a town that came up short asks its plan for another field.
public final class AbsentStores {

    //summary: meals one member eats a day, taken out of the warehouses.
    private static final int MEALS_PER_DAY = 2;

    private AbsentStores() {}

    //summary: head a pen is stocked and bred up to.
    private static final int PEN_CAPACITY = 6;

    //summary: one birth for every five days passed.
    private static final int DAYS_PER_BIRTH = 5;

    //summary: a harvest every four in-world days.
    private static final int DAYS_PER_HARVEST = 4;

    //summary: crops one farmer can reap in a day.
    private static final int ROWS_PER_FARMER_DAY = 16;

    //summary: one head per hunter every two days.
    private static final int DAYS_PER_KILL = 2;

    //summary: meals one beast is counted as when sizing the hunt.
    private static final int MEALS_PER_BEAST = 3;

    //summary: days of meals each member's reserve covers.
    private static final int RESERVE_DAYS = 20;

    //summary: head a pen keeps back from the cull.
    private static final int BREEDING_STOCK = 3;

    //summary: a building's footprint in the world, as BuildingGenerator builds it.
    private static int[] span(VillagePlan.Plot p) {
        return BuildingGenerator.worldSpanFor(p.origin(), p.type());
    }

    //summary: every TOWN keeps its own books: its fields and pens are worked into its own
    //         warehouses, then the whole faction eats.
    public static void catchUp(ServerLevel level, Faction faction, int missedDays) {
        // No days, no members or no towns means nothing is worked and nothing is eaten.
        if (missedDays <= 0) return;
        List<PlayerMimic> members = FactionRoster.members(level, faction);
        if (members.isEmpty()) return;
        List<Towns.Town> towns = Towns.of(level, faction);
        if (towns.isEmpty()) return;

        //summary: who eats in which town, by each member's home town.
        Map<UUID, Integer> mouths = new HashMap<>();
        // Meals are counted only under a town whose id is in towns, so a member whose home id
        // matches none of them is not fed in any town's ledger.
        for (PlayerMimic m : members)
            mouths.merge(Towns.homeTownOf(level, faction, m), 1, Integer::sum);

        for (Towns.Town town : towns) {
            int people = mouths.getOrDefault(town.id(), 0);
            //summary: what the town's stores cannot cover of its meals plus its reserve.
            int[] need = {Math.max(0, mealsFor(people, missedDays) + reserveFor(people)
                - foodInStores(level, town.plan()))};
            work(level, faction, town, missedDays, members, need);
        }
        // Eating runs only after every town has been worked, so each town's produce is already in
        // the stores.
        eat(level, faction, towns, members, missedDays, mouths);
    }

    //summary: the faction's hands out in a town's fields and pens, the town's stores behind
    //         them. need is lowered by whatever the cull and the hunt bring in.
    private static void work(ServerLevel level, Faction faction, Towns.Town town, int missedDays,
                             List<PlayerMimic> members, int[] need) {
        VillagePlan plan = town.plan();
        BlockPos store = FactionStores.buildingChest(level, plan, BuildingType.STORAGE_WAREHOUSE);
        int farmers = 0;
        for (PlayerMimic m : members)
            if (FactionRoster.covers(m, FactionJob.FARMER)) farmers++;

        int reaped = 0;
        int sown = 0;
        int thawed = 0;
        // Without a farmer or a warehouse the fields are neither thawed, sown nor reaped.
        if (farmers > 0 && store != null) {
            //summary: thaw the fields once per stretch, not per harvest cycle.
            thawed = thawFields(level, plan);
            //summary: sow before the first ripening so bare ground has something to grow.
            sown = sowFields(level, plan, farmers, missedDays);
            //summary: then one wave per cycle: ripen, harvest within the remaining labour,
            //         and sow again after the first cycle.
            int cycles = Math.max(1, missedDays / DAYS_PER_HARVEST);
            // For example, 2 farmers over 10 days at 16 rows each give 320 crops of labour for the
            // whole stretch.
            int labour = farmers * missedDays * ROWS_PER_FARMER_DAY;
            for (int cycle = 0; cycle < cycles && labour > 0; cycle++) {
                ripenFields(level, plan, DAYS_PER_HARVEST);
                // Each cycle gets an even share of the labour that is left, so labour a cycle did
                // not use carries into later ones. For example, 320 labour over 5 cycles gives the
                // first cycle a budget of 64. The floor of 1 keeps the budget from reaching 0 when
                // labour is smaller than the cycles left.
                int cut = harvestFields(level, faction, plan, store, Math.max(1, labour / (cycles - cycle)));
                labour -= cut;
                reaped += cut;
                // Fields are sown a second time only after the first cycle, and later cycles only
                // ripen and reap.
                if (cycle == 0) sown += sowFields(level, plan, farmers, missedDays);
            }
        }

        // Stocking and breeding run before the cull, so head brought in or born this stretch
        // beyond BREEDING_STOCK can be butchered in the same stretch.
        int fetched = stockPens(level, faction, town, plan, store, missedDays);
        int born = breedPens(level, plan, missedDays);
        int[] penKills = {0};
        int[] huntKills = {0};
        // The cull is not limited by the need; only the hunt that follows is.
        int culled = cullPens(level, faction, plan, store, penKills);
        need[0] = Math.max(0, need[0] - culled);
        //summary: the hunt only goes after what the cull left of the need.
        int hunted = huntGame(level, faction, town, plan, members, store, missedDays, huntKills, need[0]);
        need[0] = Math.max(0, need[0] - hunted);
        // A town that worked nothing returns here without the summary line below.
        if (reaped <= 0 && sown <= 0 && born <= 0 && fetched <= 0 && thawed <= 0 && culled <= 0 && hunted <= 0) {
            //summary: a second town that worked nothing says why.
            if (!town.capital()) IWOMod.LOGGER.info("[Absence] {}'s second town {} worked nothing: {}",
                faction.getName(), town.name(),
                store == null ? "no warehouse standing in it — nowhere to put a harvest"
                    : farmers == 0 ? "the faction has no farmer"
                    : "no field or pen has been raised there yet");
            return;
        }
        //summary: nothing after the name for the capital, the town's name anywhere else.
        IWOMod.LOGGER.info("[Absence] {}{} sowed {} and reaped {} crop(s) with {} farmer(s) over {} harvest(s), "
                + "penned {} and bred {} animal(s), butchered {} head out of the pens for {} item(s) "
                + "and hunted {} head more for {} over {} day(s){}",
            faction.getName(), town.capital() ? "" : "'s second town " + town.name(),
            sown, reaped, farmers, Math.max(1, missedDays / DAYS_PER_HARVEST), fetched, born, penKills[0], culled,
            huntKills[0], hunted, missedDays,
            thawed > 0 ? " \u2014 thawed and lit " + thawed + " frozen channel cell(s)" : "");
    }

    //summary: eating is per TOWN. Each town first eats its own people's meals out of its own
    //         warehouses; only what is still short is drawn from every town's stores. Each
    //         town keeps its own ledger and is judged on its own shortfall.
    private static void eat(ServerLevel level, Faction faction, List<Towns.Town> towns,
                            List<PlayerMimic> members, int missedDays, Map<UUID, Integer> mouths) {
        FactionManager mgr = FactionManager.get(level);
        // The reserve is counted over every member of the faction, not per town, and is only
        // reported, never drawn.
        int reserve = members.size() * RESERVE_DAYS * MEALS_PER_DAY;
        int wanted = 0;
        int ate = 0;
        Map<UUID, int[]> ledger = new HashMap<>();
        for (Towns.Town town : towns) {
            int here = mealsFor(mouths.getOrDefault(town.id(), 0), missedDays);
            wanted += here;
            int got = drain(level, town.plan(), here);
            ate += got;
            // Each ledger entry is { meals wanted here, meals this town's own stores could not
            // cover }.
            ledger.put(town.id(), new int[]{ here, here - got });
        }
        //summary: the faction-wide shortfall reaches across into any town's stores.
        int shortfall = wanted - ate;
        // The second pass walks the towns in list order and takes whatever is left in any of them
        // until the shortfall is met.
        if (shortfall > 0) {
            for (Towns.Town town : towns) {
                if (shortfall <= 0) break;
                int got = drain(level, town.plan(), shortfall);
                shortfall -= got;
                ate += got;
            }
        }
        // hungry is the faction-wide shortfall left after both passes. A town's own entry keeps
        // its first-pass figure even when another town covered it.
        int hungry = wanted - ate;
        IWOMod.LOGGER.info("[Absence] {}'s {} member(s) ate {} of {} meal(s) over {} day(s) across {} town(s){}",
            faction.getName(), members.size(), ate, wanted, missedDays, towns.size(),
            hungry > 0 ? " — SHORT by " + hungry
                : " — and kept " + foodInStores(level, faction) + " back of the " + reserve + " ration(s) it wants in reserve");

        int farmers = 0;
        for (PlayerMimic m : members)
            if (FactionRoster.covers(m, FactionJob.FARMER)) farmers++;
        for (Towns.Town town : towns) {
            VillagePlan plan = town.plan();
            int[] own = ledger.getOrDefault(town.id(), new int[]{0, 0});
            int wantedHere = own[0];
            int shortHere = own[1];
            // noteFood is called for every town, short or not, and its result decides whether the
            // manager is marked dirty.
            boolean moved = plan.noteFood(shortHere, wantedHere);
            if (shortHere <= 0) {
                if (moved) mgr.markDirty();
                continue;
            }
            //summary: a short town asks its builder for another field.
            boolean asked = plan.request(BuildingType.FARM_PLOT, true);
            //summary: and for a pen, if the faction has a farmer.
            if (farmers > 0 && plan.request(BuildingType.ANIMAL_PEN_LARGE, false)) asked = true;
            if (asked || moved) {
                mgr.markDirty();
                IWOMod.LOGGER.info("[Absence] {}'s town {} could not feed its own {} people — short by {} of {} meal(s), so its builder has been asked for another field and hunger has raised its farm quota to +{}",
                    faction.getName(), town.name(), mouths.getOrDefault(town.id(), 0),
                    shortHere, wantedHere, plan.getFoodPressure());
            }
        }
    }

    //summary: draws up to max rations out of every warehouse chest of one town.
    private static int drain(ServerLevel level, VillagePlan plan, int max) {
        // A town with no meals wanted draws nothing.
        if (max <= 0) return 0;
        int got = 0;
        for (BlockPos chest : FactionStores.buildingChests(level, plan, BuildingType.STORAGE_WAREHOUSE)) {
            if (got >= max) break;
            // Each chest is asked only for what is still missing, so the total never goes above
            // max.
            got += FactionStores.remove(level, chest, i -> Medicine.isRation(new ItemStack(i)), max - got);
        }
        return got;
    }

    //summary: thaws the frozen channel cells of every built field. The box reaches one cell
    //         past the field's near sides, THAW_REACH_BELOW down and THAW_REACH_ABOVE up.
    private static final int THAW_REACH_ABOVE = 1;
    private static final int THAW_REACH_BELOW = 2;
    private static int thawFields(ServerLevel level, VillagePlan plan) {
        int lit = 0;
        for (VillagePlan.Plot plot : plan.getPlots()) {
            if (!plot.built() || plot.type() != BuildingType.FARM_PLOT) continue;
            BlockPos o = plot.origin();
            lit += AbsentFields.thaw(level,
                o.m_7918_(-1, -THAW_REACH_BELOW, -1),
                o.m_7918_(span(plot)[0], THAW_REACH_ABOVE, span(plot)[1]));
        }
        return lit;
    }

    //summary: the first member covering HUNTER butchers free grown animals around the town
    //         centre into the warehouse. Budgeted by the need, not by what is standing there.
    private static int huntGame(ServerLevel level, Faction faction, Towns.Town town, VillagePlan plan,
                                List<PlayerMimic> members, BlockPos store, int days, int[] kills, int need) {
        if (store == null || !faction.hasHome()) return 0;
        PlayerMimic hunter = null;
        int hunters = 0;
        for (PlayerMimic m : members) {
            if (!FactionRoster.covers(m, FactionJob.HUNTER)) continue;
            hunters++;
            if (hunter == null) hunter = m;
        }
        if (hunter == null) return 0;

        BlockPos home = town.centre();
        //summary: each hunter takes one head per DAYS_PER_KILL days, at least one.
        int ceiling = hunters * Math.max(1, days / DAYS_PER_KILL);
        //summary: no more head than the need takes at MEALS_PER_BEAST meals each, rounded up.
        int budget = Math.min(ceiling, (need + MEALS_PER_BEAST - 1) / MEALS_PER_BEAST);
        if (budget <= 0) return 0;
        int got = 0;
        BuildingAtlas atlas = BuildingAtlas.get(level);
        for (Animal a : level.m_6443_(Animal.class, new AABB(home).m_82400_(64),
                a -> a.m_6084_() && !a.m_6162_() && a.m_21524_() == null)) {
            // kills starts at 0 from work, so it counts this town's hunt alone.
            if (kills[0] >= budget) break;
            // Animals in the town's own pens or stables, inside any mapped building, or penned by
            // a mimic are left standing.
            if (inOwnLivestock(plan, a.m_20183_())) continue;
            if (atlas.containing(level, a.m_20183_()) != null) continue;
            if (PlayerMimic.isPennedByAnyMimic(level, a)) continue;
            got += AbsentFields.butcher(level, a, hunter, warehouse(level, faction, store));
            kills[0]++;
        }
        return got;
    }

    //summary: whether a position lies around one of the plan's pens or stables.
    private static boolean inOwnLivestock(VillagePlan plan, BlockPos p) {
        if (plan == null) return false;
        for (VillagePlan.Plot plot : plan.getPlots()) {
            if (plot.type() != BuildingType.ANIMAL_PEN_LARGE && plot.type() != BuildingType.STABLES) continue;
            int[] span = span(plot);
            // This is the same box cullPens, breedPens and stockPens use, so anything they treat
            // as a pen's stock is skipped by the hunt.
            AABB box = new AABB(plot.origin()).m_82400_(Math.max(span[0], span[1]));
            if (box.m_82393_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5)) return true;
        }
        return false;
    }

    //summary: butchers the head in each built pen beyond BREEDING_STOCK into the warehouse.
    private static int cullPens(ServerLevel level, Faction faction, VillagePlan plan,
                                BlockPos store, int[] kills) {
        // With no warehouse there is nowhere to put the meat, so nothing is culled.
        if (store == null) return 0;
        int got = 0;
        for (VillagePlan.Plot plot : plan.getPlots()) {
            if (!plot.built() || plot.type() != BuildingType.ANIMAL_PEN_LARGE) continue;
            int[] span = span(plot);
            got += AbsentFields.cull(level, new AABB(plot.origin()).m_82400_(Math.max(span[0], span[1])),
                BREEDING_STOCK, null, kills, warehouse(level, faction, store));
        }
        return got;
    }

    //summary: a sink that puts produce into the faction's warehouses, starting from store.
    private static AbsentFields.Sink warehouse(ServerLevel level, Faction faction, BlockPos store) {
        // Produce starts at store and can go on to the faction's other warehouses.
        return (item, cost)
            -> FactionStores.insertIntoSiblings(level, faction, BuildingType.STORAGE_WAREHOUSE, store, item, cost);
    }

    //summary: { animals standing around built pens, built pens, built fields } for one town.
    public static int[] penAndFieldCount(ServerLevel level, VillagePlan plan) {
        int animals = 0;
        int fields = 0;
        int pens = 0;
        // A null plan reads as nothing built.
        if (plan == null) return new int[]{ 0, 0, 0 };
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (!p.built()) continue;
            if (p.type() == BuildingType.FARM_PLOT) { fields++; continue; }
            if (p.type() != BuildingType.ANIMAL_PEN_LARGE) continue;
            pens++;
            int[] span = BuildingGenerator.worldSpanFor(p.origin(), p.type());
            animals += level.m_6443_(Animal.class,
                new AABB(p.origin()).m_82400_(Math.max(span[0], span[1])), LivingEntity::m_6084_).size();
        }
        return new int[]{ animals, pens, fields };
    }

    //summary: sows the built fields, three crops per farmer per day at most.
    private static int sowFields(ServerLevel level, VillagePlan plan, int farmers, int days) {
        // For example, 2 farmers over 10 days may sow up to 60 crops in one call.
        int budget = farmers * days * 3;
        int sown = 0;
        for (VillagePlan.Plot plot : plan.getPlots()) {
            if (sown >= budget) break;
            if (!plot.built() || plot.type() != BuildingType.FARM_PLOT) continue;
            BlockPos o = plot.origin();
            sown += AbsentFields.sow(level, o.m_7918_(-1, -2, -1), o.m_7918_(span(plot)[0], 3, span(plot)[1]),
                budget - sown);
        }
        return sown;
    }

    //summary: stocks ONE town's built pens with free animals from around them.
    private static final int HUNT_REACH_NEAR = 64;
    private static final int HUNT_REACH_FAR = 192;
    private static int stockPens(ServerLevel level, Faction faction, Towns.Town town, VillagePlan plan,
                                 BlockPos store, int days) {
        //summary: the reach grows two blocks a day past HUNT_REACH_NEAR, up to HUNT_REACH_FAR.
        double reach = Math.min(HUNT_REACH_FAR, HUNT_REACH_NEAR + days * 2.0);
        int moved = 0;
        int pens = 0;
        for (VillagePlan.Plot p : plan.getPlots()) {
            // Together with the count below, pens ends up counting every pen plot, built or not.
            // It is used only in the log line.
            if (p.type() == BuildingType.ANIMAL_PEN_LARGE && !p.built()) pens++;
            if (!p.built() || p.type() != BuildingType.ANIMAL_PEN_LARGE) continue;
            pens++;
            int[] span = BuildingGenerator.worldSpanFor(p.origin(), p.type());
            BlockPos centre = p.origin().m_7918_(span[0] / 2, 1, span[1] / 2);
            AABB pen = new AABB(p.origin()).m_82400_(Math.max(span[0], span[1]));
            int[] walked = {0};
            // walked reports how many of the head came from the free animals within reach.
            int here = AbsentFields.stock(level, pen, centre, PEN_CAPACITY, reach, walked);
            moved += here;
            if (here > 0) IWOMod.LOGGER.info(
                "[Absence] {} brought {} head home to the pen at {} — {} of them walked in from the free animal(s) within {} block(s), the rest from further out than the loaded world reaches",
                faction.getName(), here, p.origin().m_123344_(), walked[0], (int) reach);
        }
        if (moved == 0) IWOMod.LOGGER.info(
            "[Absence] {} penned nothing: {} pen plot(s) in the plan, none of them wanting stock — either none is BUILT yet, or the ones that are already hold {} head",
            faction.getName() + (town.capital() ? "" : "'s second town " + town.name()),
            pens, PEN_CAPACITY);
        return moved;
    }

    //summary: ages the crops of every built field by the given days.
    private static void ripenFields(ServerLevel level, VillagePlan plan, int days) {
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (!p.built() || p.type() != BuildingType.FARM_PLOT) continue;
            BlockPos o = p.origin();
            AbsentFields.ripen(level, o.m_7918_(-1, -2, -1), o.m_7918_(span(p)[0], 3, span(p)[1]), days);
        }
    }

    //summary: reaps up to budget crops from the built fields into the warehouse.
    private static int harvestFields(ServerLevel level, Faction faction, VillagePlan plan,
                                     BlockPos store, int budget) {
        int reaped = 0;
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (reaped >= budget) break;
            if (!p.built() || p.type() != BuildingType.FARM_PLOT) continue;
            BlockPos o = p.origin();
            reaped += AbsentFields.reap(level, o.m_7918_(-1, -2, -1), o.m_7918_(span(p)[0], 3, span(p)[1]),
                budget - reaped, Medicine::isRation, warehouse(level, faction, store));
        }
        return reaped;
    }

    //summary: breeds the built pens up to PEN_CAPACITY, one birth per DAYS_PER_BIRTH days.
    private static int breedPens(ServerLevel level, VillagePlan plan, int days) {
        // Stretches under DAYS_PER_BIRTH days breed nothing. For example, 12 days give 2 births,
        // shared across the pens in plan order.
        int births = Math.max(0, days / DAYS_PER_BIRTH);
        if (births <= 0) return 0;
        int born = 0;
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (born >= births) break;
            if (!p.built() || p.type() != BuildingType.ANIMAL_PEN_LARGE) continue;
            int[] span = BuildingGenerator.worldSpanFor(p.origin(), p.type());
            born += AbsentFields.breed(level, new AABB(p.origin()).m_82400_(Math.max(span[0], span[1])),
                PEN_CAPACITY, births - born);
        }
        return born;
    }

    /**
     * For example, 3 members over 4 days eat 24 meals.
     */
    public static int mealsFor(int members, int days) {
        return members * days * MEALS_PER_DAY;
    }

    /**
     * For example, 3 members keep a reserve of 120 meals.
     */
    public static int reserveFor(int members) {
        return members * RESERVE_DAYS * MEALS_PER_DAY;
    }

    public static int foodInStores(ServerLevel level, Faction faction) {
        return FactionStores.countInAllTowns(level, faction, i -> Medicine.isRation(new ItemStack(i)));
    }

    public static int foodInStores(ServerLevel level, VillagePlan plan) {
        return FactionStores.countInStores(level, plan, i -> Medicine.isRation(new ItemStack(i)));
    }
}
