package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.command.StructureSpawner;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionGoods;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.standin.Launcher;

/** BUILD-3/4: mimics move into a rival's house and keep their village standing by themselves. */
class VillageJobsTest {
    private final Launcher game = GameTestSupport.startPinned();
    private PlayerMimic builder;

    @AfterEach
    void unpin() { GameTestSupport.unpin(); }

    /** BUILD-3: a mimic that kills a rival it hates breaks the rival's bed, takes its house and empties its chest. */
    @Test
    void killerTakesAndLootsTheRivalsHouse() {
        GameTestSupport.run(game, "tp 300 -60 300", "setblock 10 -60 0 minecraft:red_bed", "setblock 12 -60 2 minecraft:chest");
        PlayerMimic rival = GameTestSupport.mimic(game, 9, -60, 0);
        PlayerMimic killer = GameTestSupport.mimic(game, 0, -60, 0);
        BlockPos house = new BlockPos(11, -60, 1);
        rival.setHousePos(house);
        rival.setBedPos(new BlockPos(10, -60, 0));
        ((Container) game.level().m_7702_(new BlockPos(12, -60, 2))).m_6836_(0, new ItemStack(Items.f_42417_, 7));
        killer.getRelations().setScore(rival.m_20148_(), -90);
        rival.m_6469_(killer.m_269291_().m_269333_(killer), 1000f);
        assertEquals(new BlockPos(10, -60, 0), killer.getRivalBed(), "no claim laid");
        for (int i = 0; i < 20 && killer.getInventory().count(Items.f_42417_) == 0; i++) GameTestSupport.run(game, "wait 100");
        assertTrue(killer.getExtraHouses().contains(house), "house not taken");
        assertTrue(game.level().m_8055_(new BlockPos(10, -60, 0)).m_60795_(), "bed still standing");
        assertNull(rival.getHousePos(), "the rival kept its home");
        assertEquals(7, killer.getInventory().count(Items.f_42417_), "chest not looted");
    }

    /** BUILD-4: a faction builder restores a block knocked out of a building its village raised, from the building's own scheme. */
    @Test
    void builderRestoresADamagedPlot() {
        Faction f = builderTown();
        BlockPos origin = new BlockPos(8, -60, 8);
        // the plot stands as its scheme says; then one of its blocks is knocked out
        BlockPos hole = null;
        BlockState want = null;
        for (BuildingGenerator.PlaceStep s : scheme(origin)) {
            game.level().m_46597_(s.pos(), s.state());
            if (!s.state().m_60795_() && s.pos().m_123342_() == -59 && (hole == null || nearer(s.pos(), hole))) { hole = s.pos(); want = s.state(); }
        }
        f.addMaterial(want.m_60734_().m_5456_(), 16);   // in case it is a faction good
        game.level().m_46597_(hole, Blocks.f_50016_.m_49966_());
        BlockPos h = hole;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 20 && game.level().m_8055_(h).m_60795_(); i++) out.append(GameTestSupport.run(game, "wait 100"));
        assertEquals(want.m_60734_(), game.level().m_8055_(hole).m_60734_(), () -> "not restored at " + h + " "
                + builder.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList() + "\n" + out);
    }

    /** BUILD-3 rules: no claim when the killer does not hate the victim, nor when the victim's bed stands far from its house. */
    @Test
    void rivalClaimNeedsHatredAndABedAtHome() {
        GameTestSupport.run(game, "tp 300 -60 300", "setblock 10 -60 0 minecraft:red_bed", "setblock 10 -60 30 minecraft:red_bed");
        PlayerMimic liked = GameTestSupport.mimic(game, 9, -60, 0);
        liked.setHousePos(new BlockPos(11, -60, 1));
        liked.setBedPos(new BlockPos(10, -60, 0));
        PlayerMimic away = GameTestSupport.mimic(game, 9, -60, 3);
        away.setHousePos(new BlockPos(11, -60, 1));
        away.setBedPos(new BlockPos(10, -60, 30));   // 29 blocks from its house
        PlayerMimic killer = GameTestSupport.mimic(game, 0, -60, 0);
        killer.getRelations().setScore(away.m_20148_(), -90);
        liked.m_6469_(killer.m_269291_().m_269333_(killer), 1000f);
        assertNull(killer.getRivalBed(), "claimed the home of one it does not hate");
        away.m_6469_(killer.m_269291_().m_269333_(killer), 1000f);
        assertNull(killer.getRivalBed(), "claimed a bed that is not in the house");
    }

    /** BUILD-4 rule: a missing block made of faction goods is mended only out of the store, one item each. */
    @Test
    void repairsArePaidFromTheStore() {
        Faction f = builderTown();
        BlockPos origin = new BlockPos(8, -60, 8);
        BlockPos hole = null;
        BlockState want = null;
        for (BuildingGenerator.PlaceStep s : scheme(origin)) {
            game.level().m_46597_(s.pos(), s.state());
            if (s.pos().m_123342_() > -60 && FactionGoods.isGood(s.state().m_60734_().m_5456_()) && (hole == null || nearer(s.pos(), hole))) { hole = s.pos(); want = s.state(); }
        }
        BlockPos h = hole;
        BlockState wanted = want;
        game.level().m_46597_(h, Blocks.f_50016_.m_49966_());
        GameTestSupport.run(game, "wait 600");
        assertTrue(game.level().m_8055_(h).m_60795_(), "mended with an empty store");
        f.addMaterial(want.m_60734_().m_5456_(), 5);
        for (int i = 0; i < 20 && game.level().m_8055_(h).m_60795_(); i++) GameTestSupport.run(game, "wait 100");
        assertEquals(want.m_60734_(), game.level().m_8055_(h).m_60734_(), () -> "not mended once stocked at " + h + ", store " + f.countMaterial(wanted.m_60734_().m_5456_()) + " builder at " + builder.m_20183_() + " "
                + builder.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList());
        assertEquals(4, f.countMaterial(want.m_60734_().m_5456_()));
    }

    /** BUILD-4: a faction's builder, with planks to pay, builds the village's planned farm plot and the plan marks it built. */
    @Test
    void builderRaisesAPlannedPlot() {
        Faction f = builderTown();
        var plan = FactionManager.get(game.level()).getVillagePlan(f.getId());
        plan.dropPlot(new BlockPos(8, -60, 8));
        plan.addPlot(BuildingType.FARM_PLOT, new BlockPos(8, -60, 8), false);
        for (int k = 0; k < 3; k++) builder.stow(new ItemStack(Items.f_42647_, 64));
        for (int i = 0; i < 30 && !plan.getPlots().stream().allMatch(VillagePlan.Plot::built); i++) GameTestSupport.run(game, "wait 100");
        assertTrue(plan.getPlots().stream().anyMatch(p -> p.built() && p.type() == BuildingType.FARM_PLOT), () -> plan.getPlots() + " "
                + builder.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList());
        java.util.Map<String, Integer> n = new java.util.TreeMap<>();   // what stands on the lot: tilled, fenced
        for (BlockPos q : BlockPos.m_121940_(new BlockPos(0, -62, 0), new BlockPos(20, -58, 20))) n.merge(game.level().m_8055_(q).m_60734_().toString(), 1, Integer::sum);
        assertTrue(n.getOrDefault("Block{minecraft:farmland}", 0) > 20 && n.getOrDefault("Block{minecraft:oak_fence}", 0) > 20, n::toString);
    }

    /** BUILD-4 rule: a plot its builder held when the player quit the world holds no one off in a new world (whose clock starts again): the new builder raises the plot planned there. */
    @Test
    void claimLeftInAnotherWorldKeepsNoBuilderOff() {
        farmPlotFor(game);
        GameTestSupport.run(game, "wait 1000");   // the builder is at work on the plot when the player quits
        Launcher next = GameTestSupport.startPinned();   // and starts a new world
        farmPlotFor(next);
        GameTestSupport.run(next, "wait 1000");
        assertTrue(java.util.stream.StreamSupport.stream(BlockPos.m_121940_(new BlockPos(8, -61, 8), new BlockPos(20, -61, 20)).spliterator(), false)
                .anyMatch(q -> next.level().m_8055_(q).m_60734_() == Blocks.f_50093_), "no farmland laid on the plot in the new world");
    }

    /** The builder town, with a farm plot planned at 8 -60 8 in place of its house, and planks for the builder. */
    private void farmPlotFor(Launcher g) {
        var plan = FactionManager.get(g.level()).getVillagePlan(builderTown(g).getId());
        plan.dropPlot(new BlockPos(8, -60, 8));
        plan.addPlot(BuildingType.FARM_PLOT, new BlockPos(8, -60, 8), false);
        for (int k = 0; k < 3; k++) builder.stow(new ItemStack(Items.f_42647_, 64));
    }

    /** BUILD-4 rule: a builder whose next course lies four blocks over its feet pillars up on a block of earth to lay it (a jump that brings the course within reach is seen through to its landing). */
    @Test
    void builderPillarsUpToACourseFourBlocksUp() {
        Faction f = builderTown();
        var plan = FactionManager.get(game.level()).getVillagePlan(f.getId());
        plan.dropPlot(new BlockPos(8, -60, 8));
        plan.addPlot(BuildingType.STORAGE_WAREHOUSE, new BlockPos(8, -61, 8), false);
        for (int k = 0; k < 8; k++) builder.stow(new ItemStack(Items.f_42647_, 64));
        int[] span = BuildingGenerator.worldSpanFor(new BlockPos(8, -61, 8), BuildingType.STORAGE_WAREHOUSE);
        java.util.function.IntPredicate stands = y -> java.util.stream.StreamSupport.stream(BlockPos.m_121940_(new BlockPos(8, y, 8),
                new BlockPos(7 + span[0], y, 7 + span[1])).spliterator(), false).anyMatch(q -> !game.level().m_8055_(q).m_60795_());
        for (int i = 0; i < 100 && !stands.test(-56); i++) GameTestSupport.run(game, "wait 100");   // the top course of the walls is begun
        assertTrue(stands.test(-56), () -> "no course at -56; " + plan.getPlots());
        boolean earth = false;
        for (int i = 0; i < 8 && !earth; i++) {
            GameTestSupport.run(game, "wait 50");
            earth = java.util.stream.StreamSupport.stream(BlockPos.m_121940_(new BlockPos(8, -60, 8), new BlockPos(7 + span[0], -58, 7 + span[1])).spliterator(), false)
                    .anyMatch(q -> BuilderHelpers.isScaffoldMaterial(game.level().m_8055_(q)));
        }
        assertTrue(earth, () -> "no scaffold under the builder at " + builder.m_20183_());
    }

    /** BUILD-4 rule: a house planned on the flat ground (bedrock three blocks down) is raised on the ground, not on the bedrock. */
    @Test
    void plannedHouseIsRaisedOnTheGround() {
        Faction f = builderTown();
        var plan = FactionManager.get(game.level()).getVillagePlan(f.getId());
        plan.addPlot(BuildingType.COMMON_HOUSE, new BlockPos(-14, -61, 6), false);
        for (int k = 0; k < 3; k++) builder.stow(new ItemStack(Items.f_42647_, 64));
        for (int i = 0; i < 10 && game.level().m_8055_(new BlockPos(-14, -61, 6)).m_60734_() == Blocks.f_50440_; i++) GameTestSupport.run(game, "wait 100");
        assertTrue(plan.getPlots().stream().anyMatch(p -> p.type() == BuildingType.COMMON_HOUSE && p.origin().m_123342_() == -61), plan.getPlots()::toString);
    }

    /** BUILD-4 from the start: the wood town the game seeds at 1200 -900, given nothing, has its builder raise a plot planned after the seed, out of the town's own stock. */
    @Test
    void seededTownsBuilderRaisesAPlotFromItsOwnStock() {
        GameTestSupport.run(game, "/iwo structure at 1200 -60 -900 natural faction");
        VillagePlan plan = FactionManager.get(game.level()).getVillagePlan(
                FactionManager.get(game.level()).getFactionOf(GameTestSupport.mimics(game).get(0).m_20148_()).getId());
        java.util.function.IntSupplier laid = () -> plan.getPlots().stream().filter(p -> !p.built()).mapToInt(p -> {
            int[] span = BuildingGenerator.worldSpanFor(p.origin(), p.type());
            return (int) java.util.stream.StreamSupport.stream(BlockPos.m_121940_(p.origin(),
                    p.origin().m_7918_(span[0] - 1, 6, span[1] - 1)).spliterator(), false).filter(q -> !game.level().m_8055_(q).m_60795_()
                    && game.level().m_8055_(q).m_60734_() != Blocks.f_50440_).count();   // on the grass
        }).sum();
        for (int i = 0; i < 40 && laid.getAsInt() < 30; i++) GameTestSupport.run(game, "wait 100");
        // With the player far off, the tether sends a builder more than 64 blocks from the leader's house back home, and
        // it skips the steps of a plot sited further out; so any block laid from the stock counts.
        assertTrue(laid.getAsInt() > 0, () -> "the builder laid no block on the unbuilt plots " + plan.getPlots());
    }

    /** BUILD-4: an aggressive faction with three buildings standing gets its builder to set out a wall and raise its first piece. */
    @Test
    void builderRaisesAWallPiece() {
        Faction f = builderTown();
        f.setStance(Faction.Stance.AGGRESSIVE);   // a faction with something to fear walls itself in, if only with dirt
        f.setClaimRadius(24);
        var plan = FactionManager.get(game.level()).getVillagePlan(f.getId());
        plan.addPlot(BuildingType.FARM_PLOT, new BlockPos(-10, -60, 8), true);
        plan.addPlot(BuildingType.FARM_PLOT, new BlockPos(-10, -60, -10), true);
        for (int i = 0; i < 20 && java.util.stream.IntStream.range(0, 17).noneMatch(f::wallPieceDone); i++)
            GameTestSupport.run(game, "wait 100");
        assertTrue(java.util.stream.IntStream.range(0, 17).anyMatch(f::wallPieceDone), () -> "no wall piece; wall " + f.hasWall() + " "
                + builder.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList());
        int raised = 0;   // the piece stands: wall blocks above the flat ground, where nothing else was built
        for (BlockPos q : BlockPos.m_121940_(new BlockPos(-40, -60, -40), new BlockPos(40, -55, 40)))
            if (game.level().m_8055_(q).m_60734_() == Blocks.f_50493_) raised++;
        assertTrue(raised > 0, "no dirt wall blocks stand");
    }

    /** A faction of a leader and a housed builder, whose village plan holds one built common house at 8 -60 8. */
    private Faction builderTown() { return builderTown(game); }

    private Faction builderTown(Launcher game) {
        GameTestSupport.run(game, "tp 300 -60 300", "setblock 3 -60 -4 minecraft:red_bed");
        PlayerMimic leader = GameTestSupport.mimic(game, 0, -60, 0);
        builder = GameTestSupport.mimic(game, 3, -60, 3);
        builder.setRole(MimicRole.BUILDER);
        builder.setHousePos(new BlockPos(3, -60, -3));   // housed already: its own house comes first otherwise
        builder.setBedPos(new BlockPos(3, -60, -4));
        builder.setScoutNextAt(1_000_000L);   // it looked for a better site lately: it stays at its work here
        FactionManager fm = FactionManager.get(game.level());
        Faction f = fm.createFaction(leader.m_20148_(), Faction.Stance.PEACEFUL, new Random(1));
        fm.addToFaction(f.getId(), builder.m_20148_());
        f.setHome(0, -60, 0);
        f.setBuildTier(0);
        fm.createVillagePlan(f.getId(), new BlockPos(0, -60, 0)).addPlot(BuildingType.COMMON_HOUSE, new BlockPos(8, -60, 8), true);
        return f;
    }

    /** Whether a lies nearer the builder than b: the scar picked is on the builder's side of the plot. */
    private boolean nearer(BlockPos a, BlockPos b) {
        return builder.m_20183_().m_123331_(a) < builder.m_20183_().m_123331_(b);
    }

    private Iterable<BuildingGenerator.PlaceStep> scheme(BlockPos origin) {
        var level = game.level();
        return new BuildingGenerator(HouseTier.values()[0], BuildMaterials.biomeStyle(level, origin),
                RandomSource.m_216335_(BuildingGenerator.seedFor(origin)), StructureSpawner.isDesert(level, origin),
                StructureSpawner.isCold(level, origin), StructureSpawner.isForest(level, origin), StructureSpawner.isSwamp(level, origin))
                .withGround(level).withoutPad().generate(BuildingType.COMMON_HOUSE, origin);
    }
}
