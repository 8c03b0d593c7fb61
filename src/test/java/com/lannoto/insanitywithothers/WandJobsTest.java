/*
 * Exercises the mimic command wand inside a scripted game from GameTestSupport. Text inputs such
 * as "use", "useon", "interact", "click" and "screen" are run, and their output is searched for
 * action-bar lines and screen names; the wand's stack and the mimics' hire state are also read
 * back directly. The hire helper sets up a worker through the network Hire action, and sneaking
 * wraps inputs so the sneak key is released even if one throws. Results depend on input order: the
 * mode comes from how many "use" clicks were made, and marks and route points come from click
 * order.
 */
package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.GuardOrders;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.PatrolRoute;
import com.lannoto.insanitywithothers.common.item.MimicCommandWandItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.standin.Launcher;

/** WAND: the command wand's modes, zone, marks, route, hand-over and editor. */
class WandJobsTest {
    /**
     * GameTestSupport.start() runs again for every test method, because JUnit builds a new
     * instance of the class for each one.
     */
    private final Launcher game = GameTestSupport.start();

    /**
     * A mimic hired by the player through the menu's Hire action (paid for a day in gold coins), then given the role.
     * Hired as a mercenary, who always takes paid work from someone he admires; other roles may refuse by their roll.
     */
    static PlayerMimic hire(Launcher game, double x, double z, MimicRole role) {
        // Spawned at height -60, one above the ground blocks the tests click at -61.
        PlayerMimic m = GameTestSupport.mimic(game, x, -60, z);
        // The role is set to mercenary first so the Hire action is accepted. The requested role is
        // applied only after the contract, so that role's own roll never decides the hire.
        m.setRole(MimicRole.MERCENARY);
        // Raises the relationship by 45 so the mercenary admires the player, as the hire condition
        // above requires.
        m.adjustPlayerRelationship(game.player(), 45);
        // Sixty-four gold coins go in the player's hand to pay for the day's contract.
        GameTestSupport.run(game, "hold insanitywithothers:gold_coin 64");
        // The request goes over SanityNetwork the way a client would send it, so the hiring is
        // done by the packet's handler.
        SanityNetwork.CHANNEL.sendToServer(new MimicMenuPackets.DoAction(m.m_19879_(), MimicMenuPackets.Action.HIRE, 0, ""));
        // Closing the menu and waiting a tick lets the packet be handled before isHired is
        // checked.
        GameTestSupport.run(game, "close", "wait 1");
        assertTrue(m.isHired(), "the mimic took the contract");
        m.setRole(role);
        return m;
    }

    /** Runs inputs with the sneak key held. */
    static String sneaking(Launcher game, String... inputs) {
        GameTestSupport.run(game, "sneak on");
        try {
            return GameTestSupport.run(game, inputs);
        } finally {
            GameTestSupport.run(game, "sneak off");
        }
    }

    /**
     * The main-hand stack is read again at each call, so assertions see whatever stack is in the
     * hand at that moment.
     */
    private ItemStack wand() { return game.player().m_21120_(InteractionHand.MAIN_HAND); }

    @Test
    void wandModeCyclesThroughEveryOrderOnTheActionBar() {
        // Nine clicks in the air step through nine modes. The first click shows Build, and the
        // ninth ends on Guard.
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand",
                "use", "use", "use", "use", "use", "use", "use", "use", "use");
        // lines keeps only the action-bar lines, in the order they were printed, so this list also
        // checks the cycle order.
        assertEquals(List.of("[actionbar] Wand mode: Build mode", "[actionbar] Wand mode: Gather mode",
                "[actionbar] Wand mode: Follow mode", "[actionbar] Wand mode: Craft mode", "[actionbar] Wand mode: Haul mode",
                "[actionbar] Wand mode: Mine mode", "[actionbar] Wand mode: Farm mode", "[actionbar] Wand mode: Teach mode",
                "[actionbar] Wand mode: Guard mode"), GameTestSupport.lines(out, "[actionbar]"));
        assertEquals(MimicCommandWandItem.Mode.GUARD, MimicCommandWandItem.getMode(wand()));
    }

    @Test
    void wandClickMarksCornerASneakClickCornerB() {
        // A plain click on a block sets corner A, and a sneaking click sets corner B. The two
        // outputs are joined so both messages can be searched.
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "useon 3 -61 3")
                + sneaking(game, "useon 5 -61 5");
        assertTrue(out.contains("First corner set at 3, -61, 3."), out);
        assertTrue(out.contains("Second corner set at 5, -61, 5."), out);
        assertEquals(new BlockPos(3, -61, 3), MimicCommandWandItem.getPos1External(wand()));
        assertEquals(new BlockPos(5, -61, 5), MimicCommandWandItem.getPos2External(wand()));
        // After 20 ticks with the wand held, at least one dust particle outlines the zone.
        assertTrue(GameTestSupport.run(game, "wait 20").contains("[particle] 1 minecraft:dust"), "the zone is outlined while the wand is held");
    }

    @Test
    void wandMarksSupplyThenOutputChestHaulRouteBedAndTamedHorse() {
        // Sneaking, so that the chest or bed itself does not answer the click (it would open, or sleep).
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand",
                "setblock 2 -60 2 minecraft:chest", "setblock 3 -60 2 minecraft:chest", "setblock 4 -60 2 minecraft:chest",
                "setblock 2 -60 4 minecraft:red_bed")
                + sneaking(game, "useon 2 -60 2", "useon 2 -60 2", "useon 3 -60 2", "useon 4 -60 2", "useon 2 -60 4");
        // Trace: the first click on (2, -60, 2) marks the supply chest, and the second click on it
        // only reports it. The chest at (3, -60, 2) becomes the output chest. The chest at (4,
        // -60, 2) becomes the new supply and drops that output chest. The bed is marked last.
        assertEquals(List.of("[actionbar] Supply chest marked at 2, -60, 2.", "[actionbar] That chest is already the supply chest.",
                "[actionbar] Output chest marked at 3, -60, 2.", "[actionbar] Supply chest marked at 4, -60, 2.",
                "[actionbar] Bed marked at 2, -60, 4."), GameTestSupport.lines(out, "[actionbar]"));
        assertEquals(new BlockPos(4, -60, 2), MimicCommandWandItem.getSupplyChestExternal(wand()));
        assertNull(MimicCommandWandItem.getOutputChestExternal(wand()), "a new supply starts a new pair");
        assertEquals(new BlockPos(2, -60, 4), MimicCommandWandItem.getBedMark(wand()));

        // Haul mode: chests join the route in click order, a second click unmarks one.
        GameTestSupport.run(game, "use", "use", "use", "use", "use");
        // From a new wand, five clicks step through Build, Gather, Follow, Craft and Haul, the
        // same order as in the first test.
        assertEquals(MimicCommandWandItem.Mode.HAUL, MimicCommandWandItem.getMode(wand()));
        out = sneaking(game, "useon 3 -60 2", "useon 2 -60 2", "useon 4 -60 2", "useon 2 -60 2");
        // Trace: 3 is added, then 2, then 4, and a second click on 2 removes it, which leaves [3,
        // 4] in click order.
        assertEquals(List.of(new BlockPos(3, -60, 2), new BlockPos(4, -60, 2)), MimicCommandWandItem.getHaulChestsExternal(wand()));
        assertEquals(new BlockPos(4, -60, 2), MimicCommandWandItem.getSupplyChestExternal(wand()), "haul clicks leave supply alone");

        // A wild horse is refused, a tamed one marked as the mount.
        out = GameTestSupport.run(game, "summon minecraft:horse 1 -60 3");
        // The first horse entity in the level is the wild one just summoned.
        var horse = game.level().allEntities().stream().filter(e -> e instanceof net.minecraft.world.entity.animal.horse.AbstractHorse)
                .map(e -> (net.minecraft.world.entity.animal.horse.AbstractHorse) e).findFirst().orElseThrow();
        out = GameTestSupport.run(game, "interact " + horse.m_19879_());
        // The wild horse is refused: the mount mark stays null, and the output serves as the
        // failure message.
        assertNull(MimicCommandWandItem.getMountMark(wand()), out);
        out = GameTestSupport.run(game, "summon minecraft:horse 1 -60 3 {Tame:1b}");
        // The m_30614_ check picks the second, tagged horse rather than the first horse found.
        var tamed = game.level().allEntities().stream().filter(e -> e instanceof net.minecraft.world.entity.animal.horse.AbstractHorse h
                && h.m_30614_()).findFirst().orElseThrow();
        out = GameTestSupport.run(game, "interact " + tamed.m_19879_());
        // The mount mark holds the tamed horse's m_20148_ value.
        assertEquals(tamed.m_20148_(), MimicCommandWandItem.getMountMark(wand()), out);
    }

    @Test
    void patrolRouteMarkedInTheEditorGoesToTheGuard() {
        PlayerMimic m = hire(game, 2, 0, MimicRole.MERCENARY);
        // Opens the zone editor and moves through its pages to the patrol route screen.
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "key open_zone_editor",
                "click Pages", "click Zone", "click Patrol route (0)", "screen");
        assertTrue(out.contains("PatrolRouteScreen"), out);
        // With marking on, plain clicks add route points. Here four clicks leave only the first
        // two points, and one more click at (5, -61, 5) below brings the route to three.
        out = GameTestSupport.run(game, "click Marking: off", "close", "useon 3 -61 3", "useon 5 -61 3", "useon 5 -61 5")
                + sneaking(game, "useon 1 -61 1");
        assertEquals(List.of(new BlockPos(3, -61, 3), new BlockPos(5, -61, 3)), MimicCommandWandItem.getRoute(wand()), out);
        // Interacting with the hired mimic hands the route over. This makes the mimic a patrolling
        // guard and ends marking on the wand.
        out = GameTestSupport.run(game, "useon 5 -61 5", "interact " + m.m_19879_());
        assertEquals(3, PatrolRoute.points(m).size(), out);
        assertTrue(GuardOrders.patrols(m), out);
        assertEquals(HireOrder.GUARD, m.getHireOrder());
        assertTrue(!MimicCommandWandItem.isMarkingRoute(wand()), "handing over ends marking");
    }

    @Test
    void handOverGivesZoneOrderAndMarksAndOpensGuardOrders() {
        PlayerMimic m = hire(game, 2, 0, MimicRole.MERCENARY);
        // Corner A is clicked plain. Sneaking clicks then mark the chest as supply and set corner
        // B, and the interaction hands everything over.
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand",
                "setblock 1 -60 3 minecraft:chest", "useon 3 -61 3")
                + sneaking(game, "useon 1 -60 3", "useon 5 -61 5")
                + GameTestSupport.run(game, "interact " + m.m_19879_(), "screen");
        // Worked number: corners (3, -61, 3) and (5, -61, 5) span 3 × 1 × 3 = 9 blocks.
        assertTrue(out.contains("has been given the zone (9 blocks) and the chest."), out);
        // A new wand is in Guard mode, the mode before Build in the cycle, so the zone goes out as
        // a guard order and the Guard Orders screen opens.
        assertTrue(out.contains("Zone marked for: Guard mode"), out);
        assertTrue(out.contains("opened Guard Orders (GuardOrdersScreen)"), out);
        assertEquals(HireOrder.GUARD, m.getHireOrder());
        // The build marker receives corner A, and the area maximum receives corner B.
        assertEquals(new BlockPos(3, -61, 3), m.getHireBuildMarker());
        assertEquals(new BlockPos(5, -61, 5), m.getHireAreaMax());
        assertEquals(new BlockPos(1, -60, 3), m.getHireSupplyChest());
    }

    @Test
    void editorListsHiresOrdersOneAndResizesTheZone() {
        PlayerMimic m = hire(game, 2, 0, MimicRole.MERCENARY);
        // The sneaking click in the air, made after corner B, opens the wand hub instead of
        // changing mode.
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "useon 3 -61 3")
                + sneaking(game, "useon 5 -61 5", "use")
                + GameTestSupport.run(game, "screen");
        assertTrue(out.contains("opened Command Wand (WandHubScreen)"), out);
        // The freshly hired worker is listed with its default follow order.
        assertTrue(out.contains("(follow) - Pick this worker."), out);
        // Clicking Gather in the hub gives the worker a gather order and sends it the wand's zone,
        // starting at corner A.
        out = GameTestSupport.run(game, "click Gather", "wait 2", "close");
        assertEquals(HireOrder.GATHER, m.getHireOrder(), out);
        assertEquals(new BlockPos(3, -61, 3), m.getHireBuildMarker(), out);
        // East + and Up + each move corner B by one: (5, -61, 5) becomes (6, -60, 5).
        out = GameTestSupport.run(game, "key open_zone_editor", "click Pages", "click Zone", "click East +", "click Up +", "screen");
        assertEquals(new BlockPos(6, -60, 5), MimicCommandWandItem.getPos2External(wand()), out);
        out = GameTestSupport.run(game, "click Clear", "close");
        assertNull(MimicCommandWandItem.getPos1External(wand()), out);
        // Recall loads the worker's zone back onto the wand.
        out = GameTestSupport.run(game, "key open_zone_editor", "click Mimics", "click Recall", "close");
        assertEquals(new BlockPos(3, -61, 3), MimicCommandWandItem.getPos1External(wand()), out);
        // Recall also sets the wand's mode back to the worker's order, which is Gather.
        assertEquals(MimicCommandWandItem.Mode.GATHER, MimicCommandWandItem.getMode(wand()), out);
    }

    @Test
    void handOverNeedsMarksAndOwnHireAndTheRouteStopsAtEightPoints() {
        // This mimic is never hired and serves as someone else's mimic in the last part.
        PlayerMimic stranger = GameTestSupport.mimic(game, -2, -60, 0);
        PlayerMimic m = hire(game, 2, 0, MimicRole.MERCENARY);
        // Without any marks, the hand-over is refused and the worker keeps the follow order it was
        // hired with.
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "interact " + m.m_19879_());
        assertTrue(out.contains("[actionbar] Mark a zone first."), out);
        assertEquals(HireOrder.FOLLOW, m.getHireOrder());

        // Trace of the ten clicks: (2, -61, 1) repeats back to back and is dropped. That leaves
        // eight points through (4, -61, 2), and the last click, at (1, -61, 3), is refused because
        // the route is full.
        out = GameTestSupport.run(game, "key open_zone_editor", "click Pages", "click Zone", "click Patrol route (0)",
                "click Marking: off", "close",
                "useon 1 -61 1", "useon 2 -61 1", "useon 2 -61 1", "useon 3 -61 1", "useon 4 -61 1",
                "useon 1 -61 2", "useon 2 -61 2", "useon 3 -61 2", "useon 4 -61 2", "useon 1 -61 3");
        assertEquals(8, MimicCommandWandItem.getRoute(wand()).size(), out);
        assertEquals(new BlockPos(2, -61, 1), MimicCommandWandItem.getRoute(wand()).get(1), "a repeated point is dropped");
        assertTrue(out.contains("[actionbar] The route is full (8 points)."), out);

        // Someone else's mimic (here: nobody's) takes nothing from the wand.
        out = GameTestSupport.run(game, "interact " + stranger.m_19879_());
        assertTrue(PatrolRoute.points(stranger).isEmpty(), out);
        assertTrue(!stranger.isHired(), out);
        // A route with no zone still makes the hire a guard, even with the wand on Haul.
        out = GameTestSupport.run(game, "use", "use", "use", "use", "use", "interact " + m.m_19879_());
        assertTrue(out.contains("Wand mode: Haul mode"), out);
        assertEquals(8, PatrolRoute.points(m).size(), out);
        assertEquals(HireOrder.GUARD, m.getHireOrder(), out);
    }
}
