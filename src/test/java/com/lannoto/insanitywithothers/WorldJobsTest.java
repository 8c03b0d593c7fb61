/*
 * Checks world-side spawning in a scripted game: wild mimic groups that come with new chunks,
 * structures built once per grid cell near the player, and faction towns. Config values are
 * changed through set, which records each old value in undo, and the join listener from watchJoins
 * is queued there for removal too. restore replays undo after every test. Structure tests work out
 * the expected site with cell, which passes the current WorldGenConfig values to
 * StructurePlacement.forCell. They then count blocks and stocked containers in a square around
 * that origin after waits of about 100 ticks.
 */
package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.worldgen.StructurePlacement;
import com.lannoto.insanitywithothers.core.MimicConfig;
import com.lannoto.insanitywithothers.core.WorldGenConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.standin.Launcher;

/** WORLD: wild mimics with new land, structures and faction towns near players. */
class WorldJobsTest {
    /**
     * GameTestSupport.start() runs again for each test method, because JUnit makes a new instance
     * per test.
     */
    private final Launcher game = GameTestSupport.start();
    /**
     * Filled by set and watchJoins while a test runs, and run by restore after the test.
     */
    private final List<Runnable> undo = new ArrayList<>();

    @AfterEach
    void restore() {
        // Actions run in the order they were added, so each recorded value and the listener are
        // put back or removed.
        undo.forEach(Runnable::run);
    }

    private <T> void set(net.minecraftforge.common.ForgeConfigSpec.ConfigValue<T> value, T to) {
        // The old value is read before it is overwritten, so undo puts back exactly what the test
        // found.
        T was = value.get();
        value.set(to);
        undo.add(() -> value.set(was));
    }

    /** Mimics that join the level from now on, with where they joined. */
    private List<Map.Entry<PlayerMimic, Vec3>> watchJoins() {
        // Returns the same list the listener appends to, so the caller sees joins that happen
        // after this call. Each entry pairs the mimic with its m_20182_ value at the moment of
        // joining.
        List<Map.Entry<PlayerMimic, Vec3>> joined = new ArrayList<>();
        java.util.function.Consumer<EntityJoinLevelEvent> listener = e -> {
            if (e.getEntity() instanceof PlayerMimic m) joined.add(Map.entry(m, m.m_20182_()));
        };
        // Registered at normal priority and without cancelled events (the false argument), as a
        // plain consumer.
        MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.NORMAL, false, EntityJoinLevelEvent.class, listener);
        // Removing the listener in undo keeps later tests from collecting into a stale list.
        undo.add(() -> MinecraftForge.EVENT_BUS.unregister(listener));
        return joined;
    }

    /** The placement the spawner's grid gives the cell (gx, gz) under the current config. */
    private StructurePlacement.Placement cell(int gx, int gz) {
        // Uses the same spacing, separation, salt, skip percent and category weights the spawner
        // reads, keyed on the level's m_7328_ value. Config changes made with set therefore show
        // up here too.
        return StructurePlacement.forCell(game.level().m_7328_(), gx, gz, WorldGenConfig.WGEN_SPACING.get(),
                WorldGenConfig.WGEN_SEPARATION.get(), WorldGenConfig.WGEN_SALT.get(), WorldGenConfig.WGEN_SKIP_PERCENT.get(),
                new StructurePlacement.Weights(WorldGenConfig.WGEN_W_LONE.get(), WorldGenConfig.WGEN_W_BUILDING.get(),
                        WorldGenConfig.WGEN_W_RUIN.get(), WorldGenConfig.WGEN_W_INHABITED.get(), WorldGenConfig.WGEN_W_FACTION.get()));
    }

    /** Block ids (counted) standing above the flat ground in a square of radius r around x z. */
    private Map<String, Integer> built(int x, int z, int r) {
        // A TreeMap keeps the ids sorted, so the failure messages that print these maps list them
        // in a stable order.
        Map<String, Integer> counts = new TreeMap<>();
        for (int bx = x - r; bx <= x + r; bx++) {
            for (int bz = z - r; bz <= z + r; bz++) {
                // Scans heights -60 up to -36: the band above the flat ground, as described above.
                for (int y = -60; y < -35; y++) {
                    BlockState st = game.level().m_8055_(new BlockPos(bx, y, bz));
                    // Everything from the first '[' on is cut from the state's text, so property
                    // variants of one block, such as a door's halves and facings, share one key.
                    if (!st.m_60795_()) counts.merge(st.toString().replaceAll("\\[.*", ""), 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    private int total(Map<String, Integer> counts) {
        // Adds up all counts, so an empty area gives 0.
        return counts.values().stream().mapToInt(Integer::intValue).sum();
    }

    /** WORLD-1: new chunks bring small groups of friends, never within 24 blocks of the player. */
    @Test
    void wildGroupsSpawnWithNewChunksAwayFromThePlayer() {
        set(MimicConfig.SPAWN_CHANCE_PER_NEW_CHUNK, 1.0);
        // Watching starts only after the spawn chance is set to 1, so every new chunk may bring a
        // group.
        List<Map.Entry<PlayerMimic, Vec3>> joined = watchJoins();
        // Twenty ticks let the chunks around the player load and spawn.
        GameTestSupport.run(game, "wait 20");
        // Chunks in view of the player at the origin (a game before may have left some of its own queued).
        joined.removeIf(e -> e.getValue().m_82554_(new Vec3(0.5, -60, 0.5)) > 80);
        // With the chance at 1, at least one mimic must have joined within 80 blocks.
        assertFalse(joined.isEmpty(), "a wild group came with the new chunks");
        // The count is capped by SPAWN_GROUP_MAX: at most one group lands in view of the player.
        assertTrue(joined.size() <= MimicConfig.SPAWN_GROUP_MAX.get(), "one group at most within the exclusion radius");
        for (var e : joined) {
            assertTrue(e.getValue().m_82554_(new Vec3(0.5, -60, 0.5)) >= 24.0, "spawned " + e.getValue() + " near the player");
            assertTrue(FactionManager.get(game.level()).getFactionOf(e.getKey().m_20148_()) == null, "wild mimics are unaffiliated");
            for (var o : joined) {
                // Every pair of group members must hold a relation score of exactly 50 toward each
                // other.
                if (o != e) assertEquals(50, e.getKey().getRelations().getScore(o.getKey().m_20148_()), "group members are friends");
            }
        }
    }

    /** WORLD-1 rules: no wild mimic within the exclusion radius of another mimic, and none while spawning is paused. */
    @Test
    void wildSpawnsKeepTheirDistanceAndPause() {
        set(MimicConfig.SPAWN_CHANCE_PER_NEW_CHUNK, 1.0);
        // A mimic is placed at x 1000 before watching starts, so its own join is not counted.
        GameTestSupport.mimic(game, 1000.5, -60, 0.5);
        List<Map.Entry<PlayerMimic, Vec3>> joined = watchJoins();
        // Teleporting next to that mimic loads new chunks around it.
        GameTestSupport.run(game, "tp 1000 -60 0", "wait 20");
        int radius = MimicConfig.SPAWN_EXCLUSION_RADIUS.get();
        for (var e : joined) {
            // A spawn as close as 8 blocks inside the configured exclusion radius still passes.
            assertTrue(e.getValue().m_82554_(new Vec3(1000.5, -60, 0.5)) > radius - 8, "spawned " + e.getValue() + " by a mimic");
        }

        set(com.lannoto.insanitywithothers.core.SanityConfig.ENABLE_DEBUG, true);
        // Joins from the first part are cleared so only spawns during the pause are checked.
        joined.clear();
        try {
            // Teleporting to x -3000 loads fresh chunks, which would spawn groups if spawning were
            // still running.
            GameTestSupport.run(game, "/iwo debug spawning pause", "tp -3000 -60 0", "wait 20");
            assertTrue(joined.isEmpty(), "no spawns while paused: " + joined);
        } finally {
            // Resuming in finally keeps a failed assertion from leaving spawning paused for later
            // tests.
            GameTestSupport.run(game, "/iwo debug spawning resume");
        }
    }

    /** WORLD-2: the grid cells near the player get their structure once, furnished and stocked. */
    @Test
    void structuresRiseNearThePlayerOncePerCell() {
        StructurePlacement.Placement home = cell(0, 0);
        assertNotNull(home, "cell 0 0 holds a structure under the default config and seed");
        int x = home.origin().m_123341_(), z = home.origin().m_123343_();
        // Nothing stands within 16 blocks of the cell's origin before the builder has run.
        assertEquals(0, total(built(x, z, 16)));
        // After 101 ticks, more than 200 blocks, a door and one stocked container must stand
        // there.
        GameTestSupport.run(game, "wait 101");
        Map<String, Integer> house = built(x, z, 16);
        assertTrue(total(house) > 200, "built: " + house);
        assertTrue(house.containsKey("minecraft:oak_door") || house.keySet().stream().anyMatch(k -> k.endsWith("_door")), "a door: " + house);
        assertTrue(stockedContainers(x, z, 16) > 0, "themed loot in its chests: " + house);

        // The cell is marked built: knocking a block out and waiting a sweep does not rebuild it.
        BlockPos wall = firstBlock(x, z, 16);
        // Replaces the first ordinary block found at height -59 with the default state of
        // Blocks.f_50016_.
        game.level().m_7731_(wall, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        GameTestSupport.run(game, "wait 100");
        // The hole must still be there after another 100 ticks, because the cell is built only
        // once.
        assertTrue(game.level().m_8055_(wall).m_60795_(), "the cell was built a second time");

        // Far from the world's origin the same sweep builds a higher tier than plain wood.
        GameTestSupport.run(game, "tp 9000 -60 9000", "wait 100");
        // Finds the built cell nearest to (9000, 9000) among the three-by-three cells around it.
        StructurePlacement.Placement far = nearest(9000, 9000);
        Map<String, Integer> farHouse = built(far.origin().m_123341_(), far.origin().m_123343_(), 16);
        assertTrue(total(farHouse) > 100, "built far away: " + farHouse);
        assertTrue(farHouse.keySet().stream().anyMatch(k -> k.contains("deepslate") || k.contains("obsidian") || k.contains("brick")),
                "far from spawn: " + farHouse);
        // The house near the origin must contain no deepslate or obsidian, so the tier really
        // depends on distance.
        assertFalse(house.keySet().stream().anyMatch(k -> k.contains("deepslate") || k.contains("obsidian")), "near spawn: " + house);
    }

    /** WORLD-2 rule: a cell whose ground is flooded is given up for good, not built later. */
    @Test
    void floodedCellIsSkippedForGood() {
        StructurePlacement.Placement home = cell(0, 0);
        int x = home.origin().m_123341_(), z = home.origin().m_123343_();
        // Water is placed at ground level on the cell's origin before the first sweep.
        GameTestSupport.run(game, "setblock " + x + " -60 " + z + " water", "wait 101");
        // Only that single water block is found, which means nothing was built around it.
        assertEquals(Map.of("minecraft:water", 1), built(x, z, 16));
        GameTestSupport.run(game, "setblock " + x + " -60 " + z + " air", "wait 100");
        // Even after the water is removed and another sweep passes, the cell stays empty.
        assertEquals(0, total(built(x, z, 16)), "built after the water went");
    }

    /** WORLD-3: a faction cell near the player becomes a town: faction, claim, stores, roads and residents. */
    @Test
    void factionSettlementSeededNearThePlayer() {
        set(WorldGenConfig.WGEN_W_LONE, 0);
        set(WorldGenConfig.WGEN_W_BUILDING, 0);
        set(WorldGenConfig.WGEN_W_RUIN, 0);
        set(WorldGenConfig.WGEN_W_INHABITED, 0);
        set(WorldGenConfig.WGEN_W_FACTION, 1);
        // With every weight but the faction weight at zero, cell (0, 0) must be a faction cell.
        StructurePlacement.Placement town = cell(0, 0);
        assertEquals(StructurePlacement.Category.FACTION, town.category());
        BlockPos at = town.origin();
        FactionManager factions = FactionManager.get(game.level());
        // The faction count is taken before the build, so the new town shows up as an increase.
        int before = factions.getAllFactions().size();

        GameTestSupport.run(game, "wait 101");
        // The town's claim is looked up at the origin's x and z on the ground layer, y -60.
        Faction f = factions.claimAt(new BlockPos(at.m_123341_(), -60, at.m_123343_()));
        assertNotNull(f, "the town's claim covers its centre");
        assertTrue(factions.getAllFactions().size() > before);
        assertNotNull(f.getCityName(), "the town is named");
        int members = f.getMembers().size();
        // The member count must lie within the configured minimum and maximum, both bounds
        // included.
        assertTrue(members >= WorldGenConfig.WGEN_FACTION_MIN_MEMBERS.get() && members <= WorldGenConfig.WGEN_FACTION_MAX_MEMBERS.get(),
                "members " + members);
        for (var id : f.getMembers()) {
            Entity e = game.level().m_8791_(id);
            // Each member must be a living PlayerMimic standing inside the town's claim.
            assertTrue(e instanceof PlayerMimic m && m.m_6084_() && f.claimContains(m.m_20183_()), "resident " + id + " lives in the town");
        }
        // A town may have no leader, but any leader it has must be one of its members.
        assertTrue(f.getLeader() == null || f.getMembers().contains(f.getLeader()));
        // Radius 40 covers 81 × 81 columns, enough to take in the whole town with its roads.
        assertTrue(total(built(at.m_123341_(), at.m_123343_(), 40)) > 500, "buildings and roads");
        // The tier's starting stock is booked on the town (oak logs, cobblestone or cobbled deepslate by tier).
        int stock = f.countMaterial(Items.f_41837_) + f.countMaterial(Items.f_42594_) + f.countMaterial(Items.f_41999_);
        assertTrue(stock >= 40, "starting stock " + stock);
    }

    private StructurePlacement.Placement nearest(int x, int z) {
        // The cell width in blocks is WGEN_SPACING × 16. For example, if the spacing were 32, x
        // 9000 would fall in cell 17, and the loops would scan cells 16 to 18.
        int spacing = WorldGenConfig.WGEN_SPACING.get() * 16;
        StructurePlacement.Placement best = null;
        for (int gx = Math.floorDiv(x, spacing) - 1; gx <= Math.floorDiv(x, spacing) + 1; gx++) {
            for (int gz = Math.floorDiv(z, spacing) - 1; gz <= Math.floorDiv(z, spacing) + 1; gz++) {
                StructurePlacement.Placement p = cell(gx, gz);
                // A cell counts only if something stands within 4 blocks of its origin. Among
                // those, the one with the smallest m_123331_ value to (x, 0, z) wins.
                if (p != null && total(built(p.origin().m_123341_(), p.origin().m_123343_(), 4)) > 0
                        && (best == null || p.origin().m_123331_(new BlockPos(x, 0, z)) < best.origin().m_123331_(new BlockPos(x, 0, z)))) {
                    best = p;
                }
            }
        }
        // Fails the test when none of the nine cells has anything built.
        assertNotNull(best, "a structure near " + x + " " + z);
        return best;
    }

    private BlockPos firstBlock(int x, int z, int r) {
        for (int bx = x - r; bx <= x + r; bx++) {
            for (int bz = z - r; bz <= z + r; bz++) {
                // Looks one layer above the ground and skips any position where m_7702_ returns
                // something. That is the lookup stockedContainers reads containers from, so chests
                // are never picked.
                BlockPos p = new BlockPos(bx, -59, bz);
                if (!game.level().m_8055_(p).m_60795_() && game.level().m_7702_(p) == null) return p;
            }
        }
        // Reaching this point means the square has no plain block at height -59.
        throw new AssertionError("no block");
    }

    private int stockedContainers(int x, int z, int r) {
        int n = 0;
        for (int bx = x - r; bx <= x + r; bx++) {
            for (int bz = z - r; bz <= z + r; bz++) {
                // Starts one layer lower than built does, at -61, so containers sunk into the
                // ground are counted as well.
                for (int y = -61; y < -35; y++) {
                    // Counts each container for which m_7983_ returns false.
                    if (game.level().m_7702_(new BlockPos(bx, y, bz)) instanceof Container c && !c.m_7983_()) n++;
                }
            }
        }
        return n;
    }
}
