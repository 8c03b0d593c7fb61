package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.Medicine;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CropBlock;
import net.minecraftforge.standin.Launcher;

/** ROLE: each trade's work, done by itself. */
class RoleJobsTest {
    private final Launcher game = fresh();

    private static Launcher fresh() {
        Launcher game = GameTestSupport.start();
        GameTestSupport.run(game, "tp 300 -60 300");   // the player stays out of the mimics' way
        return game;
    }

    void tree(int x, int z) {
        for (int y = -60; y < -55; y++) GameTestSupport.run(game, "setblock " + x + " " + y + " " + z + " minecraft:oak_log");
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            GameTestSupport.run(game, "setblock " + (x + dx) + " -55 " + (z + dz) + " minecraft:oak_leaves");
    }

    /** A mimic of the given role at x z, housed (bed placed) and a member of faction f (founded by it when null). */
    PlayerMimic settled(MimicRole role, int x, int z, com.lannoto.insanitywithothers.common.entity.social.Faction[] f) {
        PlayerMimic m = GameTestSupport.mimic(game, x, -60, z);
        GameTestSupport.run(game, "setblock " + x + " -60 " + (z + 2) + " minecraft:red_bed", "wait 1");
        m.setRole(role);
        m.setHousePos(new BlockPos(x, -60, z));
        m.setHouseTier(1);
        m.setBedPos(new BlockPos(x, -60, z + 2));
        FactionManager fm = FactionManager.get(game.level());
        if (f[0] == null) f[0] = fm.createFaction(m.m_20148_(), com.lannoto.insanitywithothers.common.entity.social.Faction.Stance.PEACEFUL, new Random(1));
        else fm.addToFaction(f[0].getId(), m.m_20148_());
        return m;
    }

    int count(String id, int x0, int z0, int x1, int z1) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(x0, -61, z0), new BlockPos(x1, -54, z1)))
            if (game.level().m_8055_(p).toString().startsWith(id)) n++;
        return n;
    }

    int held(PlayerMimic m, String id) {
        int n = 0;
        for (int i = 0; i < m.getInventory().m_6643_(); i++)
            if (m.getInventory().m_8020_(i).toString().endsWith(" " + id)) n += m.getInventory().m_8020_(i).m_41613_();
        return n;
    }

    /** ROLE-1: a lumberjack fells the trees near its home, keeps the logs, and plants its saplings. */
    @Test
    void lumberjackFellsAndReplants() {
        for (int i = 0; i < 2; i++) tree(-6 + i * 5, 10);
        var f = new com.lannoto.insanitywithothers.common.entity.social.Faction[1];
        PlayerMimic m = settled(MimicRole.LUMBERJACK, 0, 0, f);
        m.stow(new ItemStack(Items.f_42799_, 4));   // saplings kept from earlier trees
        int logs = count("minecraft:oak_log", -10, 5, 15, 15);
        GameTestSupport.run(game, "wait 2000");
        assertTrue(count("minecraft:oak_log", -10, 5, 15, 15) < logs, () -> "no tree felled; " + m.getInventory().toString().replace(", 0 air", ""));
        assertTrue(held(m, "oak_log") > 0 || held(m, "oak_planks") > 0, () -> m.getInventory().toString().replace(", 0 air", ""));
        // The felling done, it replants: a lumberjack gathers and plants in the morning shift only.
        for (int i = 0; i < 20 && m.getSaplingCount() == 4; i++) GameTestSupport.run(game, "wait 200");
        assertTrue(m.getSaplingCount() < 4, "no sapling planted");
        BlockPos home = m.getHousePos();   // it may have moved house meanwhile
        assertTrue(count("minecraft:oak_sapling", home.m_123341_() - 17, home.m_123343_() - 17, home.m_123341_() + 17, home.m_123343_() + 17) > 0,
                () -> "nothing planted near " + home + "; " + m.getInventory().toString().replace(", 0 air", ""));
    }

    /** ROLE-4: a hunter kills game near its home and keeps the meat and hides. */
    @Test
    void hunterHuntsGame() {
        GameTestSupport.run(game, "summon minecraft:cow 8 -60 8", "summon minecraft:cow 10 -60 8", "summon minecraft:pig 12 -60 8");
        var f = new com.lannoto.insanitywithothers.common.entity.social.Faction[1];
        PlayerMimic m = settled(MimicRole.HUNTER, 0, 0, f);
        for (int i = 0; i < 15 && held(m, "beef") + held(m, "porkchop") == 0; i++) GameTestSupport.run(game, "wait 200");
        long animals = game.level().allEntities().stream().filter(e -> e instanceof net.minecraft.world.entity.animal.Animal && e.m_6084_()).count();
        assertTrue(animals < 3, () -> "still " + animals + " animals; " + m.getInventory());
        assertTrue(held(m, "beef") + held(m, "porkchop") > 0);
    }

    /** ROLE-4: a hunter that shoots its game from afar walks over to the kill and gathers what it dropped. */
    @Test
    void bowHunterGathersTheDropsOfItsKill() {
        GameTestSupport.run(game, "summon minecraft:cow 14 -60 0");
        var f = new com.lannoto.insanitywithothers.common.entity.social.Faction[1];
        PlayerMimic m = settled(MimicRole.HUNTER, 0, 0, f);
        m.stow(new ItemStack(Items.f_42411_));
        m.stow(new ItemStack(Items.f_42412_, 32));
        var cow = game.level().allEntities().stream().filter(e -> e instanceof net.minecraft.world.entity.animal.Cow).findFirst().get();
        for (int i = 0; i < 150 && cow.m_6084_(); i++) GameTestSupport.run(game, "wait 20");
        assertTrue(!cow.m_6084_(), "the cow was never shot");
        for (int i = 0; i < 30 && held(m, "beef") + held(m, "leather") == 0; i++) GameTestSupport.run(game, "wait 20");
        assertTrue(held(m, "beef") + held(m, "leather") > 0, () -> "the kill's drops were left lying; " + m.getInventory().toString().replace(", 0 air", ""));
    }

    /** ROLE-4: a fisher holding a sword sets off for the water with its rod in the pack; called off by the end of its gathering
     *  hours before it gets there, it still holds the sword (the hand was emptied and the sword lost). */
    @Test
    void fisherCalledOffOnTheWayKeepsWhatItHeld() {
        PlayerMimic m = settled(MimicRole.FISHER, 0, 0, new com.lannoto.insanitywithothers.common.entity.social.Faction[1]);
        m.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        m.stow(new ItemStack(Items.f_42523_));
        GameTestSupport.run(game, "setblock 14 -61 0 minecraft:water", "/time set 1000", "wait 20");
        GameTestSupport.run(game, "/time set 7000", "wait 20");
        assertTrue(m.m_21205_().m_150930_(Items.f_42383_), () -> "holds " + m.m_21205_() + "; " + m.getInventory().toString().replace(", 0 air", ""));
    }

    /** ROLE-3: a farmer with seeds and a hoe tills a field by its home and sows it; once the crop is ripe it harvests it. */
    @Test
    void farmerSowsAndHarvests() {
        var f = new com.lannoto.insanitywithothers.common.entity.social.Faction[1];
        PlayerMimic farmer = settled(MimicRole.FARMER, 0, 0, f);
        farmer.stow(new ItemStack(Items.f_42404_, 16));
        farmer.stow(new ItemStack(Items.f_42424_, 1));
        for (int i = 0; i < 10 && count("minecraft:wheat", -20, -20, 20, 20) < 8; i++) GameTestSupport.run(game, "wait 200");
        assertTrue(count("minecraft:farmland", -20, -20, 20, 20) >= 8);
        assertTrue(count("minecraft:wheat", -20, -20, 20, 20) >= 8);
        int wheat = held(farmer, "wheat");
        // the season passes: every crop of the field is ripe
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(-20, -60, -20), new BlockPos(20, -60, 20))) {
            var st = game.level().m_8055_(p);
            if (st.m_60734_() instanceof CropBlock crop) game.level().m_7731_(p.m_7949_(), crop.m_52289_(crop.m_7419_()), 3);
        }
        for (int i = 0; i < 15 && held(farmer, "wheat") == wheat; i++) GameTestSupport.run(game, "wait 200");
        assertTrue(held(farmer, "wheat") > wheat, () -> farmer.getInventory().toString().replace(", 0 air", ""));
    }

    /** ROLE-3: a farmer with the till-and-sow trait sows each cell in the stroke that tills it (it tilled the ground under the field instead). */
    @Test
    void farmerWithTheTraitSowsAsItTills() {
        var f = new com.lannoto.insanitywithothers.common.entity.social.Faction[1];
        PlayerMimic farmer = settled(MimicRole.FARMER, 0, 0, f);
        farmer.traits().add(com.lannoto.insanitywithothers.common.entity.social.MimicTrait.SCARECROWS_FRIEND);
        farmer.stow(new ItemStack(Items.f_42404_, 16));
        farmer.stow(new ItemStack(Items.f_42424_, 1));
        for (int i = 0; i < 200 && count("minecraft:farmland", -20, -20, 20, 20) < 4; i++) GameTestSupport.run(game, "wait 10");
        int tilled = count("minecraft:farmland", -20, -20, 20, 20);
        assertTrue(tilled >= 4 && count("minecraft:wheat", -20, -20, 20, 20) >= tilled - 1,
                () -> tilled + " tilled, " + count("minecraft:wheat", -20, -20, 20, 20) + " sown");
    }

    /** ROLE-12: an explorer sets out by day on a mission away from home and comes back. */
    @Test
    void explorerGoesOnAMissionAndReturns() {
        var f = new com.lannoto.insanitywithothers.common.entity.social.Faction[1];
        settled(MimicRole.LEADER, 0, 0, f);
        PlayerMimic explorer = settled(MimicRole.EXPLORER, 30, 0, f);
        BlockPos home = explorer.getHousePos();
        double farthest = 0;
        boolean back = false;
        for (int t = 0; t < 6000 && !back; t += 20) {
            GameTestSupport.run(game, "wait 20");
            double d = Math.sqrt(explorer.m_20183_().m_123331_(home));
            farthest = Math.max(farthest, d);
            back = farthest > 15 && d < 6;   // home counts as reached within 6 blocks (ExploreGoal.tickReturn)
        }
        assertTrue(farthest > 15, "never left home");
        assertTrue(back, () -> "never came back; at " + explorer.m_20183_() + " " + explorer.f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName()).toList());
    }

    /** ROLE-8: a healer whose bag holds only rations fetches an apple from the infirmary's shelf and treats a wounded
     *  member (she counted the rations as medicine, went empty-handed and said she had run out, apples on the shelf). */
    @Test
    void healerCarryingRationsFetchesMedicineAndTreats() {
        var f = new com.lannoto.insanitywithothers.common.entity.social.Faction[1];
        PlayerMimic healer = settled(MimicRole.HEALER, 6, 2, f);
        PlayerMimic patient = GameTestSupport.mimic(game, 8.5, -60, 8.5);
        BlockPos shelf = infirmary(f[0], patient);
        FactionStores.insert(game.level(), shelf, Items.f_42436_, 2);   // golden apples
        healer.getInventory().add(Items.f_42677_, 4);                    // golden carrots: rations, not medicine
        healer.setSoloGoal("treat");
        patient.setSoloGoal("none");
        patient.m_21153_(8);
        for (int i = 0; i < 30 && patient.m_21223_() < 16; i++) GameTestSupport.run(game, "wait 100");
        assertTrue(patient.m_21223_() >= 16, () -> "not treated: " + patient.m_21223_() + " hp; healer at " + healer.m_20183_());
        assertTrue(Medicine.applesOnShelf(game.level(), shelf) == 1, "the apple came off the shelf");
    }

    /** ROLE-8: a healer whose bag is full goes to the shelf for draughts; what she cannot carry stays on the shelf
     *  (each draught she drew was lost, so one round emptied the infirmary). */
    @Test
    void healerWithAFullBagLeavesTheDraughtsOnTheShelf() {
        var f = new com.lannoto.insanitywithothers.common.entity.social.Faction[1];
        PlayerMimic healer = settled(MimicRole.HEALER, 6, 2, f);
        PlayerMimic patient = GameTestSupport.mimic(game, 8.5, -60, 8.5);
        BlockPos shelf = infirmary(f[0], patient);
        FactionStores.insertStack(game.level(), shelf, Medicine.healingDraught(), 4);
        for (int i = 0; i < healer.getInventory().m_6643_(); i++) healer.getInventory().m_6836_(i, new ItemStack(Items.f_42594_, 64));
        healer.setSoloGoal("treat");
        patient.setSoloGoal("none");
        patient.m_21153_(8);
        for (int i = 0; i < 150 && !healer.m_20183_().m_123314_(shelf, 3.0); i++) GameTestSupport.run(game, "wait 20");
        assertTrue(healer.m_20183_().m_123314_(shelf, 3.0), () -> "she never went to the shelf: " + healer.m_20183_());
        GameTestSupport.run(game, "wait 40");
        assertTrue(Medicine.potionsOnShelf(game.level(), shelf) == 4, () -> "draughts left on the shelf: " + Medicine.potionsOnShelf(game.level(), shelf));
    }

    /** A member to treat joins the faction, and an alchemist's house at 0 -60 12 in its plan holds the infirmary shelf. */
    private BlockPos infirmary(com.lannoto.insanitywithothers.common.entity.social.Faction f, PlayerMimic patient) {
        FactionManager fm = FactionManager.get(game.level());
        fm.addToFaction(f.getId(), patient.m_20148_());
        GameTestSupport.run(game, "/iwo structure at 0 -60 12 building alchemist");
        fm.createVillagePlan(f.getId(), new BlockPos(0, -61, 0)).addPlot(BuildingType.ALCHEMIST, new BlockPos(0, -61, 12), true);
        return Medicine.infirmaryChest(game.level(), f);
    }

    /** ROLE-8 from the start: the town the game seeds at 1200 -900 has a healer but no infirmary; the player wounds a
     *  member and gives the healer a golden apple, and she treats the member with it. */
    @Test
    void seededTownsHealerTreatsAWoundedMemberWithAGiftedApple() {
        GameTestSupport.run(game, "tp 1180 -60 -870", "/iwo structure at 1200 -60 -900 natural faction", "wait 20");
        PlayerMimic healer = GameTestSupport.mimics(game).stream().filter(m -> m.getRole() == MimicRole.HEALER).findFirst().orElseThrow();
        var f = FactionManager.get(game.level()).getFactionOf(healer.m_20148_());
        PlayerMimic patient = GameTestSupport.mimics(game).stream().filter(m -> m != healer && f.isMember(m.m_20148_()))
                .min(java.util.Comparator.comparingDouble(healer::m_20280_)).orElseThrow();
        GameTestSupport.run(game, "hold minecraft:diamond_sword");
        for (int i = 0; i < 12 && patient.m_21223_() > patient.m_21233_() / 2; i++)
            GameTestSupport.run(game, GameTestSupport.stepTo(patient), "attack " + patient.m_19879_(), "wait 12");
        float wounded = patient.m_21223_();
        String out = GameTestSupport.run(game, GameTestSupport.stepTo(healer), "hold minecraft:golden_apple", "interact " + healer.m_19879_(),
                GameTestSupport.click("gui.insanitywithothers.menu.give_gift"), "click minecraft:golden_apple", "tp 1150 -60 -900");
        // She may have to follow the patient about the town for a while.
        for (int i = 0; i < 40 && healer.getInventory().count(Items.f_42436_) > 0; i++) out += GameTestSupport.run(game, "wait 100");
        assertTrue(patient.m_21223_() >= wounded + 7, "not treated: " + wounded + " -> " + patient.m_21223_() + "\n" + out);
    }
}
