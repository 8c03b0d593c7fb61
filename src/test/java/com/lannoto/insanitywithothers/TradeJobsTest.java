package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.Medicine;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;

/** ROLE-5..11: the market, stables, smithy, infirmary, kitchen, inn and library, worked by themselves. */
class TradeJobsTest {
    private final Launcher game = fresh();

    private static Launcher fresh() {
        Launcher game = GameTestSupport.start();
        GameTestSupport.run(game, "tp 300 -60 300");   // the player stays out of the mimics' way
        return game;
    }

    /** A mimic of the given role at x z, housed in a wooden cabin (bed placed); joins faction f (founded when f[0] is null) unless f is null. */
    PlayerMimic settled(MimicRole role, int x, int z, Faction[] f) {
        PlayerMimic m = GameTestSupport.mimic(game, x, -60, z);
        GameTestSupport.run(game, "setblock " + x + " -60 " + (z + 2) + " minecraft:red_bed", "wait 1");
        m.setRole(role);
        m.setHousePos(new BlockPos(x, -60, z));
        m.setHouseTier(1);
        m.setBedPos(new BlockPos(x, -60, z + 2));
        if (f == null) return m;
        FactionManager fm = FactionManager.get(game.level());
        if (f[0] == null) f[0] = fm.createFaction(m.m_20148_(), Faction.Stance.PEACEFUL, new Random(1));
        else fm.addToFaction(f[0].getId(), m.m_20148_());
        return m;
    }

    /** A building of the faction's town at x z: put up as the structure command does, and entered in the town plan as built. */
    BlockPos townBuilding(Faction f, BuildingType type, int x, int z) {
        GameTestSupport.run(game, "/iwo structure at " + x + " -60 " + z + " building " + type.name().toLowerCase());
        FactionManager fm = FactionManager.get(game.level());
        BlockPos at = new BlockPos(x, -60, z);
        VillagePlan plan = fm.getVillagePlan(f.getId());
        if (plan == null) plan = fm.createVillagePlan(f.getId(), at);
        plan.addPlot(type, at, true);
        return at;
    }


    int held(PlayerMimic m, Item item) {
        return m.getInventory().count(item);
    }

    int inChest(int x, int y, int z, Item item) {
        Container box = (Container) game.level().m_7702_(new BlockPos(x, y, z));
        int n = 0;
        for (int i = 0; i < box.m_6643_(); i++) if (box.m_8020_(i).m_150930_(item)) n += box.m_8020_(i).m_41613_();
        return n;
    }

    /** ROLE-5: a merchant on its own keeps shop at home by day: it puts its spare goods on the shelf (the home chest),
     *  no more than it has, and keeps some food for itself. */
    @Test
    void merchantStocksItsStall() {
        PlayerMimic m = settled(MimicRole.MERCHANT, 0, 0, null);
        GameTestSupport.run(game, "setblock 3 -60 0 minecraft:chest");
        m.stow(new ItemStack(Items.f_42416_, 10));   // iron ingots, a general store's ware
        m.stow(new ItemStack(Items.f_42406_, 10));   // bread
        // a shopkeeper without a shift sits some days out: morning after morning until it opens
        for (int day = 0; day < 10 && inChest(3, -60, 0, Items.f_42416_) == 0; day++)
            GameTestSupport.run(game, "/time set " + (day * 24000 + 1000), "wait 300");
        assertTrue(inChest(3, -60, 0, Items.f_42416_) > 0, () -> "nothing on the shelf; " + m.getInventory());
        GameTestSupport.run(game, "wait 200");
        assertEquals(10, inChest(3, -60, 0, Items.f_42416_) + held(m, Items.f_42416_), () -> "goods made or lost; " + m.getInventory());
        assertEquals(10, inChest(3, -60, 0, Items.f_42416_));
        assertTrue(held(m, Items.f_42406_) > 0, "some bread kept to eat");
    }

    /** ROLE-5: a florist with nothing growing near picks up a sapling lying on the ground (she used to walk up to it and
     *  leave it lying, choosing it again on every tick). */
    @Test
    void floristPicksUpALooseSapling() {
        PlayerMimic m = settled(MimicRole.FLORIST, 0, 0, null);
        GameTestSupport.run(game, "/time set 1000", "summon minecraft:item 6 -60 6 {Item:{id:\"minecraft:oak_sapling\",Count:1b}}");
        for (int i = 0; i < 10 && held(m, Items.f_42799_) == 0; i++) GameTestSupport.run(game, "wait 100");
        assertEquals(1, held(m, Items.f_42799_), () -> "sapling not picked up; " + m.getInventory());
        assertTrue(game.level().allEntities().stream().noneMatch(e -> e instanceof net.minecraft.world.entity.item.ItemEntity && e.m_6084_()),
                "the sapling still lies on the ground");
    }

    /** ROLE-11: a town's scholar studies at the library by day and writes out a book at a lectern from book, ink and feather. */
    @Test
    void scholarStudiesAndWritesABook() {
        Faction[] f = new Faction[1];
        settled(MimicRole.LEADER, -20, 0, f);
        PlayerMimic s = settled(MimicRole.SCHOLAR, 6, 25, f);
        townBuilding(f[0], BuildingType.LIBRARY, 2, 4);   // a 13 by 13 library, its door facing the scholar's house
        s.stow(new ItemStack(Items.f_42517_, 2));   // books
        s.stow(new ItemStack(Items.f_42532_, 2));   // ink sacs
        s.stow(new ItemStack(Items.f_42402_, 2));   // feathers
        GameTestSupport.run(game, "/time set 1000");
        for (int i = 0; i < 12 && held(s, Items.f_42614_) == 0; i++) GameTestSupport.run(game, "wait 100");
        assertTrue(held(s, Items.f_42614_) > 0, () -> "no book written; at " + s.m_20183_() + " " + s.getInventory().toString().replace(", 0 air", ""));
        assertEquals(2, held(s, Items.f_42517_) + held(s, Items.f_42614_), "one book used for each written");
    }

    /** ROLE-10: an innkeeper leaves its room in the morning and minds the reception desk of its inn. */
    @Test
    void innkeeperMindsTheDesk() {
        GameTestSupport.run(game, "tp 20 -60 20", "/iwo structure at 0 -60 0 building inn");
        PlayerMimic keeper = GameTestSupport.mimic(game, 2, -60, 2);
        keeper.setupAsInnkeeper(new BlockPos(0, -60, 0));   // as a settlement sets up its inn
        BlockPos stand = BuildingGenerator.innReception(new BlockPos(0, -60, 0)).stand();
        GameTestSupport.run(game, "/time set 1000");
        for (int i = 0; i < 10 && !keeper.m_20183_().m_123314_(stand, 1.6); i++) GameTestSupport.run(game, "wait 100");
        assertTrue(keeper.m_20183_().m_123314_(stand, 1.6), () -> "not at the desk " + stand + " but at " + keeper.m_20183_());
        GameTestSupport.run(game, "wait 100");
        assertTrue(keeper.m_20183_().m_123314_(stand, 2.5), "it stays at the desk");
    }
    /** ROLE-8: a town's healer walks to a badly wounded member and heals it with a golden apple from its bag. */
    @Test
    void healerTreatsAWoundedMember() {
        Faction[] f = new Faction[1];
        PlayerMimic healer = settled(MimicRole.HEALER, 0, 0, f);
        PlayerMimic hurt = settled(MimicRole.FARMER, 12, 0, f);
        healer.stow(new ItemStack(Items.f_42436_, 2));   // golden apples
        hurt.m_21153_(hurt.m_21233_() * 0.3F);
        float before = hurt.m_21223_();
        GameTestSupport.run(game, "/time set 1000");
        for (int i = 0; i < 8 && held(healer, Items.f_42436_) == 2; i++) GameTestSupport.run(game, "wait 100");
        assertEquals(1, held(healer, Items.f_42436_), "one apple used");
        assertTrue(hurt.m_21223_() >= before + 8, () -> "health " + before + " -> " + hurt.m_21223_());
    }
    /** ROLE-8: the town's healer, as its alchemist, makes a golden apple at the brewing stand from the gold and apple in the infirmary chest. */
    @Test
    void alchemistStocksTheInfirmary() {
        Faction[] f = new Faction[1];
        settled(MimicRole.LEADER, -40, 0, f);
        PlayerMimic healer = settled(MimicRole.HEALER, 4, 14, f);   // lives beside the shop, within reach of its stand
        townBuilding(f[0], BuildingType.ALCHEMIST, 0, 0);
        BlockPos shelf = Medicine.infirmaryChest(game.level(), f[0]);
        assertTrue(shelf != null, "the alchemist's has a chest");
        FactionStores.insert(game.level(), shelf, Items.f_42417_, 2);   // gold ingots
        FactionStores.insert(game.level(), shelf, Items.f_42410_, 1);   // an apple
        GameTestSupport.run(game, "/time set 1000");
        // the apple goes on the shelf, from where the healer may already have packed it into its bag
        java.util.function.IntSupplier apples = () -> inChest(shelf.m_123341_(), shelf.m_123342_(), shelf.m_123343_(), Items.f_42436_) + held(healer, Items.f_42436_);
        for (int i = 0; i < 10 && apples.getAsInt() == 0; i++) GameTestSupport.run(game, "wait 100");
        assertEquals(1, apples.getAsInt(), () -> "no golden apple; healer at " + healer.m_20183_());
        assertEquals(0, inChest(shelf.m_123341_(), shelf.m_123342_(), shelf.m_123343_(), Items.f_42417_), "the gold is spent");
    }

    /** ROLE-7: a town's blacksmith with iron in the town's stock forges a set of plate at its anvil and straps it on a soldier. */
    @Test
    void blacksmithArmsASoldier() {
        Faction[] f = new Faction[1];
        settled(MimicRole.BLACKSMITH, 0, 0, f);
        PlayerMimic soldier = settled(MimicRole.GUARD, 10, 0, f);
        soldier.setMilitaryClass(MilitaryClass.WARRIOR);
        GameTestSupport.run(game, "setblock 3 -60 -3 minecraft:anvil");
        f[0].addMaterial(Items.f_42416_, 30);   // iron ingots in the town's stock
        GameTestSupport.run(game, "/time set 1000");
        for (int i = 0; i < 10 && soldier.m_6844_(EquipmentSlot.CHEST).m_41720_() != Items.f_42469_; i++) GameTestSupport.run(game, "wait 100");
        assertEquals(Items.f_42469_, soldier.m_6844_(EquipmentSlot.CHEST).m_41720_(), () -> "not armed; " + soldier.m_6844_(EquipmentSlot.CHEST));
        assertEquals(30 - 24, f[0].countMaterial(Items.f_42416_), "a set costs 24 iron");
    }
    /** ROLE-6: a town's stable master breaks in a wild horse standing in a stall of its stables. */
    @Test
    void stableMasterTamesAWildHorse() {
        Faction[] f = new Faction[1];
        settled(MimicRole.LEADER, -20, 0, f);
        settled(MimicRole.STABLE_MASTER, 0, -10, f);
        townBuilding(f[0], BuildingType.STABLES, 0, 0);
        GameTestSupport.run(game, "summon minecraft:horse 2 -59 2");   // shut in the first stall
        AbstractHorse horse = (AbstractHorse) game.level().allEntities().stream().filter(e -> e instanceof AbstractHorse).findFirst().orElseThrow();
        GameTestSupport.run(game, "/time set 1000");
        for (int i = 0; i < 20 && !horse.m_30614_(); i++) GameTestSupport.run(game, "wait 100");
        assertTrue(horse.m_30614_(), () -> "still wild at " + horse.m_20183_());
    }
}
