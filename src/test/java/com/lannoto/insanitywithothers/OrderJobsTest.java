/*
 * Drives hired mimics through the command wand and its editor pages, then checks what they do in
 * the world. Each test hires a mimic at 2 0 with WandJobsTest.hire, marks chests and zone corners
 * with the wand, clicks through the editor screens, and then teleports the player away and waits a
 * number of ticks before checking blocks, chest contents and the hire's order state.
 * GameTestSupport.run returns a transcript of the game's replies. The tests gather it in out and
 * pass it as the assertion message, so a failure shows what the game said.
 */
package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.Network.BuildPreviewPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.WandZonePackets;
import com.lannoto.insanitywithothers.common.entity.Containers;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.goals.HiredLightZoneGoal;
import com.lannoto.insanitywithothers.common.entity.social.GuardOrders;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.WorkshopOrder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.standin.Launcher;

/** ORDER: hired work given through the wand and its pages. */
class OrderJobsTest {
    /**
     * JUnit's default lifecycle makes a new instance for each test method, so each test starts
     * from its own freshly started Launcher.
     */
    private final Launcher game = GameTestSupport.start();

    /**
     * Looks the container up in the live level on every call, so a read after a wait sees what the
     * mimic has done since; nothing is cached between calls.
     */
    private Container chest(int x, int y, int z) { return Containers.at(game.level(), new BlockPos(x, y, z)); }

    /**
     * Adds up the stack sizes of every slot holding the item, so split stacks add together: slots
     * of 64 and 10 give 74. An empty container gives 0.
     */
    private static int count(Container c, Item item) {
        int n = 0;
        for (int i = 0; i < c.m_6643_(); i++) if (c.m_8020_(i).m_41720_() == item) n += c.m_8020_(i).m_41613_();
        return n;
    }

    /**
     * Writes full 64-stacks into slots 0 to stacks-1, replacing what was there; stacks must not
     * exceed the container's slot count. Ten stacks make 640 items, the base of the 640 - 64 bound
     * in the shelter test.
     */
    private static void fill(Container c, Item item, int stacks) {
        for (int i = 0; i < stacks; i++) c.m_6836_(i, new ItemStack(item, 64));
    }

    /** Wand in hand, the wand turned to the given mode (right-clicks in the air), a supply chest at 1 -60 3, corner A at a. */
    private String wandWithSupply(int modeClicks, String cornerA) {
        // The commands are hold, then modeClicks uses, then the chest: with modeClicks 2 the array
        // is hold, use, use, setblock. The chest must exist before the sneaking click below marks
        // it, and it is marked before corner A is set.
        String[] in = new String[modeClicks + 2];
        in[0] = "hold insanitywithothers:mimic_command_wand";
        for (int i = 1; i <= modeClicks; i++) in[i] = "use";
        in[modeClicks + 1] = "setblock 1 -60 3 minecraft:chest";
        return GameTestSupport.run(game, in) + WandJobsTest.sneaking(game, "useon 1 -60 3")
                + GameTestSupport.run(game, "useon " + cornerA);
    }

    /**
     * In these tests, one mode click is used for building, two for gather, four for the workshop
     * and five for hauling.
     */
    @Test
    void commissionedDirtShelterIsBuiltFromTheSupplyChest() {
        // The hire's own position is fixed at 2 0, near the supply chest at 1 -60 3 that every
        // wand helper sets up.
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.BUILDER);
        // Corner A on a block above the ground: the floor goes there.
        String out = GameTestSupport.run(game, "setblock 5 -60 5 minecraft:dirt") + wandWithSupply(1, "5 -60 5");
        // Ten full stacks of the supply item, 640 in all, filled only after wandWithSupply has
        // placed the chest.
        fill(chest(1, -60, 3), Items.f_42329_, 10);
        out += GameTestSupport.run(game, "interact " + m.m_19879_(), "key open_zone_editor", "click Pages", "click Build",
                "click Dirt Shelter", "screen", "click Commission");
        // The bill line must read a count, the item name, then the stack split in brackets: 640
        // needed would show as 10×64, and 650 as 10×64+10.
        assertTrue(out.matches("(?s).*\\d+ Dirt \\(\\d+×64(\\+\\d+)?\\).*"), out);
        assertTrue(out.contains("Building set to Dirt Shelter."), out);
        assertEquals("house:DIRT", m.getHireBuildType());
        // The player leaves so it does not hold the builder's attention, and 300 ticks give it
        // time to lay blocks.
        out = GameTestSupport.run(game, "tp -12 -60 -12", "wait 300");
        int dirt = 0;
        // The box takes in the whole site east and south of corner A. The block set at 5 -60 5 for
        // corner A lies inside it, so it can count toward the total.
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(3, -60, 3), new BlockPos(18, -55, 20))) {
            if (game.level().m_8055_(p).m_60713_(Blocks.f_50493_)) dirt++;
        }
        assertTrue(dirt >= 3, "dirt laid on the site: " + dirt + "\n" + out);
        // 640 - 64 = 576, so at least one full stack's worth must have left the chest.
        assertTrue(count(chest(1, -60, 3), Items.f_42329_) <= 640 - 64, "dirt taken from the supply chest");
    }

    @Test
    void commissionNeedsOwnHireAKnownBuildingThenSiteAndChest() {
        // This mimic is never hired by the player, so a commission for it must be refused.
        PlayerMimic stranger = GameTestSupport.mimic(game, -2, -60, 0);
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.BUILDER);
        // Unknown building, or someone else's mimic: nothing happens.
        SanityNetwork.CHANNEL.sendToServer(new BuildPreviewPackets.Commission(m.m_19879_(), "house:NOWHERE"));
        SanityNetwork.CHANNEL.sendToServer(new BuildPreviewPackets.Commission(stranger.m_19879_(), "house:DIRT"));
        // One tick lets the server handle both packets before the state is read.
        String out = GameTestSupport.run(game, "wait 1");
        // FOLLOW is the fresh hire's order, so an unchanged order shows the bad commission did
        // nothing.
        assertEquals(HireOrder.FOLLOW, m.getHireOrder(), out);
        assertTrue(stranger.getHireBuildType() == null, out);
        // A fresh hire is told to get a site, then a chest.
        out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "key open_zone_editor", "click Pages",
                "click Build", "click Dirt Shelter", "click Commission");
        assertTrue(out.contains("Mark a building site first."), out);
        // The order switches to BUILD even though the commission stopped at the missing site.
        assertEquals(HireOrder.BUILD, m.getHireOrder());
        // use turns the wand one mode on, useon marks the site, and interact hands it to the hire;
        // the next commission then stops at the missing chest.
        out = GameTestSupport.run(game, "use", "useon 5 -61 5", "interact " + m.m_19879_(), "key open_zone_editor",
                "click Pages", "click Build", "click Dirt Shelter", "click Commission");
        assertTrue(out.contains("Mark a supply chest first."), out);
    }

    @Test
    void gatherZoneTakesOnlyTheChosenBlocks() {
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.MERCENARY);
        // The two logs and the dirt lie inside one zone, from corner A at the first log to corner
        // B at the dirt, so only the filter decides what is taken.
        String out = GameTestSupport.run(game, "setblock 3 -60 3 minecraft:oak_log", "setblock 4 -60 4 minecraft:oak_log",
                "setblock 5 -60 5 minecraft:dirt")
                + wandWithSupply(2, "3 -60 3") + WandJobsTest.sneaking(game, "useon 5 -60 5")
                + GameTestSupport.run(game, "key open_zone_editor", "click Pages", "click Gather filter (0)",
                        "click minecraft:oak_log", "screen", "close", "interact " + m.m_19879_());
        assertTrue(out.contains("Oak Log: included"), out);
        assertTrue(out.contains("Zone marked for: Gather mode"), out);
        // The hire is kept busy by the player's company while near (PlayerReactionGoal), so walk off.
        GameTestSupport.run(game, "tp -10 -60 -10", "wait 300");
        // Both logs must be gone while the dirt inside the same zone stays.
        assertTrue(game.level().m_8055_(new BlockPos(3, -60, 3)).m_60795_(), "log taken");
        assertTrue(game.level().m_8055_(new BlockPos(4, -60, 4)).m_60795_(), "log taken");
        assertTrue(game.level().m_8055_(new BlockPos(5, -60, 5)).m_60713_(Blocks.f_50493_), "dirt left standing");
    }

    /** ORDER-2: corner A alone hands over that one block as the zone, and its log is gathered. */
    @Test
    void oneCornerZoneGathersThatBlock() {
        // No sneaking click for corner B follows, so the hand-over uses corner A alone.
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.MERCENARY);
        String out = GameTestSupport.run(game, "setblock 3 -60 3 minecraft:oak_log") + wandWithSupply(2, "3 -60 3")
                + GameTestSupport.run(game, "interact " + m.m_19879_(), "tp -10 -60 -10", "wait 300");
        // The message reports the zone's size, here one block.
        assertTrue(out.contains("given the zone (1 blocks)"), out);
        assertTrue(game.level().m_8055_(new BlockPos(3, -60, 3)).m_60795_(), "log taken\n" + out);
    }

    @Test
    void torchesToggleLightsTheDarkZone() {
        // The hire is set up with no log to gather, so its only work in the zone is lighting.
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.MERCENARY);
        // A gather zone for logs only (none there), so the hire has time to light it.
        String out = wandWithSupply(2, "2 -61 2") + WandJobsTest.sneaking(game, "useon 5 -61 5")
                + GameTestSupport.run(game, "key open_zone_editor", "click Pages", "click Gather filter (0)",
                        "click minecraft:oak_log", "close", "interact " + m.m_19879_());
        // Fewer than 16: a fuller load is walked back to the employer as gathered haul.
        chest(1, -60, 3).m_6836_(0, new ItemStack(Items.f_42000_, 8));
        // The button is labelled with the current state, so clicking Torches: off turns torches
        // on.
        out += GameTestSupport.run(game, "key open_zone_editor", "click Pages", "click Torches: off", "close");
        assertTrue(out.contains("will light the zone with torches."), out);
        // Right after the toggle the lighting goal already reports that it wants to run, before
        // any ticks pass.
        assertTrue(HiredLightZoneGoal.wanted(m), out);
        GameTestSupport.run(game, "tp -10 -60 -10", "wait 300");
        // The torch is looked for on the ground above corner B at 5 -61 5.
        assertTrue(game.level().m_8055_(new BlockPos(5, -60, 5)).m_60713_(Blocks.f_50081_), "a torch in the dark spot\n" + out);
        // All 8 placed in slot 0 must be gone from the supply chest.
        assertEquals(0, count(chest(1, -60, 3), Items.f_42000_), "torches taken from the supply chest");
    }

    @Test
    void workshopCraftsTheChosenRecipeIntoTheOutputChest() {
        // The output chest is placed first so the sneaking click can mark it before the click for
        // corner B.
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.MERCENARY);
        String out = GameTestSupport.run(game, "setblock 1 -60 5 minecraft:chest") + wandWithSupply(4, "3 -61 3")
                + WandJobsTest.sneaking(game, "useon 1 -60 5", "useon 5 -61 5");
        // One full stack of the input item goes into the supply chest.
        fill(chest(1, -60, 3), Items.f_41837_, 1);
        // Typing filters the recipe list; the result is then clicked by its item id.
        out += GameTestSupport.run(game, "interact " + m.m_19879_(), "key open_zone_editor", "click Pages", "click Workshop: none",
                "type oak planks", "screen", "click minecraft:oak_planks", "close");
        assertEquals(HireOrder.CRAFT, m.getHireOrder(), out);
        GameTestSupport.run(game, "tp -10 -60 -10", "wait 400");
        // After 400 ticks away, at least one crafted item must be in the output chest, not the
        // supply chest.
        assertTrue(count(chest(1, -60, 5), Items.f_42647_) > 0, out);
    }

    @Test
    void haulSendsEachItemToTheChestThatTakesIt() {
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.MERCENARY);
        // Haul is the sixth mode: five right-clicks from Guard. Source first, then two destinations.
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "use", "use", "use", "use", "use",
                "setblock 1 -60 3 minecraft:chest", "setblock 4 -60 1 minecraft:chest", "setblock 4 -60 3 minecraft:chest")
                + WandJobsTest.sneaking(game, "useon 1 -60 3", "useon 4 -60 1", "useon 4 -60 3");
        // Two item kinds, 20 of each, both in the source chest that was marked first.
        chest(1, -60, 3).m_6836_(0, new ItemStack(Items.f_42594_, 20));
        chest(1, -60, 3).m_6836_(1, new ItemStack(Items.f_41837_, 20));
        // On the Hauling page, clicking a destination and then an item routes that item to that
        // chest.
        out += GameTestSupport.run(game, "interact " + m.m_19879_(), "key open_zone_editor", "click Pages", "click Hauling",
                "click 4,-60,1", "click minecraft:oak_log", "screen", "close");
        assertEquals(HireOrder.HAUL, m.getHireOrder(), out);
        assertTrue(out.contains("4,-60,1 Oak Log"), out);
        GameTestSupport.run(game, "tp -10 -60 -10", "wait 600");
        // The chest with a routed item gets only that item; the other marked destination takes
        // everything else.
        assertEquals(20, count(chest(4, -60, 1), Items.f_41837_), "logs to the chest that takes logs\n" + out);
        assertEquals(20, count(chest(4, -60, 3), Items.f_42594_), "the rest to the catch-all");
        assertEquals(0, count(chest(4, -60, 1), Items.f_42594_));
    }

    @Test
    void haulCarriesAWornSwordWithItsWear() {
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.MERCENARY);
        // The block tag puts a sword with Damage 50 in slot 0, so what is checked is whether the
        // item's data survives the carry.
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "use", "use", "use", "use", "use",
                "setblock 1 -60 3 minecraft:chest{Items:[{Slot:0b,id:\"minecraft:iron_sword\",Count:1b,tag:{Damage:50}}]}",
                "setblock 4 -60 1 minecraft:chest")
                + WandJobsTest.sneaking(game, "useon 1 -60 3", "useon 4 -60 1");
        out += GameTestSupport.run(game, "interact " + m.m_19879_(), "key open_zone_editor", "click Pages", "click Hauling", "close");
        GameTestSupport.run(game, "tp -10 -60 -10", "wait 400");
        assertEquals(1, count(chest(4, -60, 1), Items.f_42383_), "the sword was carried\n" + out);
        // The stack delivered to slot 0 must still show the wear of 50 from the tag.
        assertEquals(50, chest(4, -60, 1).m_8020_(0).m_41773_(), "and keeps its wear");
    }

    @Test
    void haulWaitsAtAFullChestAndDeliversOnceThereIsRoom() {
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.MERCENARY);
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "use", "use", "use", "use", "use",
                "setblock 1 -60 3 minecraft:chest", "setblock 4 -60 1 minecraft:chest")
                + WandJobsTest.sneaking(game, "useon 1 -60 3", "useon 4 -60 1");
        chest(1, -60, 3).m_6836_(0, new ItemStack(Items.f_41837_, 20));
        // Every slot of the destination gets a full 64-stack of another item, so nothing can go
        // in.
        fill(chest(4, -60, 1), Items.f_41905_, chest(4, -60, 1).m_6643_());
        // The porter's pack is full of logs but for room for the twenty it takes.
        var pack = m.getInventory();
        // Slot 0 holds 44 and every other slot 64, leaving exactly 20 free, the size of the
        // source's stack.
        for (int i = 0; i < pack.m_6643_(); i++) pack.m_6836_(i, new ItemStack(Items.f_41837_, i == 0 ? 44 : 64));
        out += GameTestSupport.run(game, "interact " + m.m_19879_(), "key open_zone_editor", "click Pages", "click Hauling", "close");
        assertEquals(HireOrder.HAUL, m.getHireOrder(), out);
        GameTestSupport.run(game, "tp -10 -60 -10", "wait 400");
        // The porter has picked the logs up even though it cannot deliver them.
        assertEquals(0, count(chest(1, -60, 3), Items.f_41837_), "the porter took the logs\n" + out);
        // Emptying one slot makes room, and the porter must then deliver after another 400 ticks.
        chest(4, -60, 1).m_6836_(0, ItemStack.f_41583_);
        GameTestSupport.run(game, "wait 400");
        assertTrue(count(chest(4, -60, 1), Items.f_41837_) > 0, "nothing delivered once there was room\n" + out);
    }

    @Test
    void togglesAndHandOverTellWhatTheHireStillNeeds() {
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.MERCENARY);
        // Following, without torches.
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "key open_zone_editor",
                "click Pages", "click Torches: off", "click Torches: on");
        assertTrue(out.contains("needs torches for the path."), out);
        assertTrue(out.contains("stops placing torches."), out);
        // Night shift off again without a bed.
        out = GameTestSupport.run(game, "click Squad", "click ☾", "click ☀", "close");
        assertTrue(out.contains("has no bed for the night shift."), out);
        assertTrue(!m.isNightShift(), out);
        // A guard zone without a chest: torches need the chest, then a lighting order.
        out = GameTestSupport.run(game, "useon 3 -61 3") + WandJobsTest.sneaking(game, "useon 5 -61 5")
                + GameTestSupport.run(game, "interact " + m.m_19879_(), "close",
                        "key open_zone_editor", "click Pages", "click Torches: off", "click Torches: idle");
        assertTrue(out.contains("needs a supply chest to light the zone."), out);
        // Once the chest is marked, the lighting toggle is refused by the guard order instead.
        out = GameTestSupport.run(game, "setblock 1 -60 3 minecraft:chest") + WandJobsTest.sneaking(game, "useon 1 -60 3")
                + GameTestSupport.run(game, "close", "interact " + m.m_19879_(), "close",
                        "key open_zone_editor", "click Pages", "click Torches: off", "close");
        assertTrue(out.contains("order doesn't allow lighting."), out);
        // Craft: the hand-over reports what the workshop lacks (no item picked yet).
        out = GameTestSupport.run(game, "use", "use", "use", "use", "interact " + m.m_19879_());
        assertTrue(out.contains("Zone marked for: Craft mode"), out);
        assertTrue(out.contains("Pick an item for the workshop."), out);
    }

    @Test
    void nightShiftWorksOnWhileOthersPackTheirStockAway() {
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.MERCENARY);
        // A gather zone for logs (none there) with a supply chest; the hire carries a little stock.
        String out = wandWithSupply(2, "2 -61 2") + WandJobsTest.sneaking(game, "useon 5 -61 5")
                + GameTestSupport.run(game, "key open_zone_editor", "click Pages", "click Gather filter (0)",
                        "click minecraft:oak_log", "close", "interact " + m.m_19879_());
        // The pack is emptied and given just 5 of one item, so the packing-away count below is
        // exact.
        m.getInventory().m_6211_();
        m.getInventory().m_19173_(new ItemStack(Items.f_42594_, 5));
        // Time 18000 is night, the time when hires that are off shift pack their stock away.
        out += GameTestSupport.run(game, "/time set 18000", "key open_zone_editor", "click Pages", "click Squad", "click ☾",
                "screen", "close", "tp -10 -60 -10", "wait 300");
        assertTrue(m.isNightShift(), out);
        assertTrue(out.contains("Night shift: on (8 hours)"), out);
        // While on night shift the stock stays with the hire, so the supply chest still has none.
        assertEquals(0, count(chest(1, -60, 3), Items.f_42594_), "on the night shift it keeps working\n" + out);
        // The player returns to the origin before opening the editor again, then leaves once more
        // to let the hire act.
        out = GameTestSupport.run(game, "tp 0 -60 0", "key open_zone_editor", "click Pages", "click Squad", "click ☀", "close",
                "tp -10 -60 -10", "wait 300");
        assertTrue(!m.isNightShift(), out);
        // Off shift, all 5 end up in the supply chest.
        assertEquals(5, count(chest(1, -60, 3), Items.f_42594_), "off it, the stock is packed away at night\n" + out);
    }

    @Test
    void stockWithoutTheOrderedProductIsPackedIntoTheOutputChest() {
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.MERCENARY);
        String out = GameTestSupport.run(game, "setblock 1 -60 5 minecraft:chest") + wandWithSupply(4, "3 -61 3")
                + WandJobsTest.sneaking(game, "useon 1 -60 5", "useon 5 -61 5");
        out += GameTestSupport.run(game, "interact " + m.m_19879_());
        // The workshop page's pick, as its Done button sends it.
        SanityNetwork.CHANNEL.sendToServer(new WandZonePackets.SetWorkshop(m.m_19879_(), "minecraft:oak_planks", 16));
        out += GameTestSupport.run(game, "wait 1");
        assertEquals(Items.f_42647_, WorkshopOrder.item(m), out);
        // No supply chest any more, and wheat but no planks in the pack.
        m.getInventory().m_6211_();
        m.getInventory().m_19173_(new ItemStack(Items.f_42405_, 5));
        // Breaking the supply chest leaves the output chest as the only place for the stock at
        // night.
        out += GameTestSupport.run(game, "break 1 -60 3", "/time set 18000", "tp -10 -60 -10", "wait 300");
        assertEquals(5, count(chest(1, -60, 5), Items.f_42405_), "the stock is packed into the output chest\n" + out);
    }

    @Test
    void guardOrdersSetStanceEngageTargetsAndSparedMobs() {
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.MERCENARY);
        // Each click changes one guard setting: stance, when to engage, the targets added by spawn
        // egg, and the mobs to spare, before Done saves them.
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "useon 3 -61 3",
                "interact " + m.m_19879_(), "click Stance: patrol", "click ✘ If you hit", "click minecraft:cow_spawn_egg",
                "click Spares: 0", "click insanitywithothers:neutral_mimic_spawn_egg", "click Back", "screen", "click Done");
        // Patrol is not kept once the guard has a zone; it holds its post.
        assertTrue(!GuardOrders.patrols(m), "a zoned guard now holds its post\n" + out);
        assertTrue(GuardOrders.engages(m, GuardOrders.Engage.IF_YOU_HIT), out);
        assertTrue(GuardOrders.has(m, GuardOrders.Target.ANIMALS), out);
        assertEquals(java.util.List.of("insanitywithothers:neutral_mimic"), GuardOrders.spares(m), out);
        assertTrue(out.contains("Spares: 1"), out);
    }

    @Test
    void anotherBuildingsBillOpensAtItsFirstPage() {
        PlayerMimic m = WandJobsTest.hire(game, 2, 0, MimicRole.BUILDER);
        // The first bill on its second page, then another building picked from the list.
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "use", "useon 5 -61 5",
                "interact " + m.m_19879_(), "key open_zone_editor", "click Pages", "click Build", "click >",
                "click Stone House", "screen");
        // The bill's page range must start at 1, even though the previous building's bill had been
        // paged forward.
        assertTrue(out.matches("(?s).*\"1–\\d+ of \\d+\".*"), out);
    }
}
