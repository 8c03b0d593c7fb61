/*
 * Drives a started game through scripted text commands to check what each specialist role does for
 * the player who hired it. The roles covered are the bard's music, the scholar's class and pupil
 * register, the healer's daily raise of downed mimics, and the explorer's biome and structure
 * lookups. Each test hires mimics through WandJobsTest.hire and sets their level. It then clicks
 * through the contract screens with GameTestSupport.run. It asserts on both the captured output
 * text and the mimics' state. The last test checks the level thresholds and the order that each
 * service needs.
 */
package com.lannoto.insanitywithothers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.standin.Launcher;

/** SPEC: what the bard, scholar, healer and explorer do for their employer. */
class SpecialistJobsTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * Launcher from GameTestSupport.start().
     */
    private final Launcher game = GameTestSupport.start();

    @Test
    void bardPlaysTheDiscChosenForItsSet() {
        PlayerMimic bard = WandJobsTest.hire(game, 2, 0, MimicRole.BARD);
        // The bard holds one stack before its menu opens, so the Music screen has a disc to list
        // and pick.
        bard.getInventory().m_19173_(new ItemStack(Items.f_42701_));
        // The empty hand makes interact open the contract menu rather than use an item. The two
        // screen dumps capture the list before and after the 1× button is clicked.
        String out = GameTestSupport.run(game, "hold minecraft:air", "wait 2", "interact " + bard.m_19879_(), "click Contract",
                "click Music", "screen", "click 1×", "screen", "close");
        assertTrue(out.contains("☆ C418 - cat - Add C418 - cat to favourites."), out);
        assertTrue(out.contains("[button] One (inactive)"), "the set list is now One disc\n" + out);
        // The long wait gives the bard time to start the chosen disc. The checks below then expect
        // both the sound event and its chat line.
        out = GameTestSupport.run(game, "wait 400");
        assertTrue(out.contains("[sound] minecraft:music_disc.cat"), out);
        assertTrue(out.contains("Putting on C418 - cat."), out);
    }

    @Test
    void scholarClassTeachesTheEnrolledPupil() {
        PlayerMimic scholar = WandJobsTest.hire(game, 2, 0, MimicRole.SCHOLAR);
        // Level 10 is the lowest at which a class is held; the last test shows that level 9 holds
        // none.
        scholar.setLevel(10);
        PlayerMimic pupil = WandJobsTest.hire(game, -2, 0, MimicRole.MERCENARY);
        // Teach is the wand's ninth mode: eight right-clicks from Guard.
        String out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand",
                "use", "use", "use", "use", "use", "use", "use", "use", "useon 3 -61 3")
                + WandJobsTest.sneaking(game, "useon 5 -61 5")
                + GameTestSupport.run(game, "interact " + scholar.m_19879_(), "hold minecraft:air", "wait 2",
                        "interact " + scholar.m_19879_(), "click Contract", "click Teach", "screen");
        assertTrue(out.contains("Zone marked for: Teach mode"), out);
        assertEquals(HireOrder.TEACH, scholar.getHireOrder());
        // The regex needs zero pupils enrolled, any cap, and a positive XP rate; a rate of 0 fails
        // the match.
        assertTrue(out.matches("(?s).*Pupils 0/\\d+, [1-9]\\d* XP a minute.*"), out);
        // Clicking a mimic's name on the Teach screen enrols it on the scholar's register.
        out = GameTestSupport.run(game, "click " + pupil.getBaseName(), "screen", "close");
        assertTrue(scholar.isStudent(pupil.m_20148_()), out);
        // Baseline XP, read before the class time passes.
        double xp = pupil.getXp();
        // The player moves out of the way, so the pupil's progress comes from the class alone.
        GameTestSupport.run(game, "tp -10 -60 -10", "wait 1250");
        // The zone was marked from corners 3,3 and 5,5, so its middle is 4,4. The pupil must end
        // within 7 blocks of that point.
        assertTrue(pupil.m_20183_().m_123314_(new BlockPos(4, -60, 4), 7), "pupil at the class: " + pupil.m_20183_());
        // Either a rise in XP or a level above 1 counts, so a level gained during the class also
        // passes.
        assertTrue(pupil.getXp() > xp || pupil.getLevel() > 1, "pupil taught: " + pupil.getXp());
    }

    /** SPEC-2: a pupil let go after enrolling stays on the register, and a click there unenrols it. */
    @Test
    void dismissedPupilIsUnenrolledFromTheRegister() {
        PlayerMimic scholar = WandJobsTest.hire(game, 2, 0, MimicRole.SCHOLAR);
        scholar.setLevel(10);
        PlayerMimic pupil = WandJobsTest.hire(game, -2, 0, MimicRole.MERCENARY);
        // Enrolment and dismissal run in one script, with no wait between them.
        String out = GameTestSupport.run(game, "hold minecraft:air", "wait 2", "interact " + scholar.m_19879_(),
                "click Contract", "click Teach", "click " + pupil.getBaseName(), "close",
                "interact " + pupil.m_19879_(), "click Contract", "click Dismiss");
        assertTrue(scholar.isStudent(pupil.m_20148_()), out);
        assertFalse(pupil.isHired(), out);
        out = GameTestSupport.run(game, "wait 2", "interact " + scholar.m_19879_(), "click Contract", "click Teach",
                "click " + pupil.getBaseName(), "close");
        // The second click on a pupil that is no longer hired must not be refused with this
        // message; it unenrols the pupil instead.
        assertFalse(out.contains("doesn't work for you"), out);
        assertFalse(scholar.isStudent(pupil.m_20148_()), out);
    }

    @Test
    void healerRaisesADownedMimicOncePerDay() {
        PlayerMimic healer = WandJobsTest.hire(game, 2, 0, MimicRole.HEALER);
        // Level 50 is the healer's threshold; the last test shows that 49 raises nobody.
        healer.setLevel(50);
        PlayerMimic fallen = GameTestSupport.mimic(game, -2, -60, 0);
        PlayerMimic second = GameTestSupport.mimic(game, -2, -60, 2);
        GameTestSupport.run(game, "setblock -4 -60 4 minecraft:red_bed", "setblock -5 -60 6 minecraft:red_bed");
        // Each fallen mimic has a bed of its own, which is what makes the heavy hit below down it
        // rather than kill it.
        fallen.setBedPos(new BlockPos(-4, -60, 4));
        second.setBedPos(new BlockPos(-5, -60, 6));
        // 1000 damage is far above the mimic's health, so the hit would be fatal without the bed.
        fallen.m_6469_(game.level().m_269111_().m_269341_(), 1000f);
        second.m_6469_(game.level().m_269111_().m_269341_(), 1000f);
        assertTrue(fallen.isDowned() && second.isDowned(), "with a bed they go down, not die");
        String out = GameTestSupport.run(game, "hold minecraft:air", "wait 2", "interact " + healer.m_19879_(), "click Contract",
                "click Healer", "screen");
        // At level 50 the daily allowance is exactly one raise.
        assertTrue(out.contains("Raises left today: 1 of 1"), out);
        out = GameTestSupport.run(game, "click " + fallen.getBaseName(), "click To me", "wait 2", "screen");
        assertFalse(fallen.isDowned(), out);
        assertTrue(fallen.m_20183_().m_123314_(healer.m_20183_(), 1), "raised where the healer stands");
        assertTrue(out.contains("Raises left today: 0 of 1"), out);
        // The day's raise is spent: the second stays down.
        out = GameTestSupport.run(game, "click " + second.getBaseName(), "click In bed", "wait 2", "close");
        assertTrue(second.isDowned(), out);
    }

    /** MIMIC-3 with a healer: a mimic with no bed that a healer at the level cap catches gets up again after its wait. */
    @Test
    void healerCatchesAMimicWithNoBed() {
        PlayerMimic healer = WandJobsTest.hire(game, 2, 0, MimicRole.HEALER);
        healer.setLevel(100);
        PlayerMimic fallen = GameTestSupport.mimic(game, -2, -60, 0);
        // No bed is set here, unlike the healer test above; the downed state comes from the healer
        // being at level 100.
        fallen.m_6469_(game.level().m_269111_().m_269341_(), 1000f);
        assertTrue(fallen.isDowned(), "caught by the healer");
        // A margin of 5 past the respawn timer keeps the check from racing the timer's last tick.
        GameTestSupport.run(game, "wait " + (fallen.getRespawnTimer() + 5));
        assertTrue(fallen.m_6084_() && !fallen.isDowned(), "up again, not dead for want of a bed");
    }

    @Test
    void explorerSaysWhereABiomeWasSeen() {
        PlayerMimic explorer = WandJobsTest.hire(game, 2, 0, MimicRole.EXPLORER);
        // Level 25 unlocks "What have you scouted?"; at 24 the entry is hidden, as the last test
        // shows.
        explorer.setLevel(25);
        String out = GameTestSupport.run(game, "hold minecraft:air", "wait 2", "interact " + explorer.m_19879_(),
                "click Contract", "click What have you scouted?", "screen");
        assertTrue(out.contains("Structures (inactive)"), "structures need level 60\n" + out);
        // Typing filters the biome list before the click. The reply names where Plains was found.
        out = GameTestSupport.run(game, "type plains", "click Plains", "wait 2");
        assertTrue(out.contains("found Plains at "), out);
        out = GameTestSupport.run(game, "interact " + explorer.m_19879_(), "click Contract", "click What have you scouted?",
                "type desert", "click Desert", "wait 2");
        // A biome the explorer has not seen gives the "knows of no" reply rather than a position.
        assertTrue(out.contains("knows of no Desert."), out);
    }

    /** SPEC-4 at level 60: the structure list comes from the server once and the game goes on; none lies near a flat world. */
    @Test
    void explorerListsStructuresAtSixty() {
        PlayerMimic explorer = WandJobsTest.hire(game, 2, 0, MimicRole.EXPLORER);
        // Level 60 enables the Structures tab, which was inactive at 25.
        explorer.setLevel(60);
        String out = GameTestSupport.run(game, "hold minecraft:air", "wait 2", "interact " + explorer.m_19879_(),
                "click Contract", "click What have you scouted?", "click Structures", "type village", "screen");
        assertTrue(out.contains("[button] Village plains"), out);
        out = GameTestSupport.run(game, "click Village plains", "wait 2");
        // The structure list appears and can be picked, but no village lies near this world, so
        // the lookup fails politely.
        assertTrue(out.contains("knows of no Village plains."), out);
    }

    @Test
    void specialistsBelowTheirLevelOrOffTheirOrderDoNotServe() {
        // A healer under level 50 raises nobody.
        PlayerMimic healer = WandJobsTest.hire(game, 2, 0, MimicRole.HEALER);
        // One level under the healer's threshold of 50.
        healer.setLevel(49);
        PlayerMimic fallen = GameTestSupport.mimic(game, -2, -60, 0);
        GameTestSupport.run(game, "setblock -4 -60 4 minecraft:red_bed");
        fallen.setBedPos(new BlockPos(-4, -60, 4));
        fallen.m_6469_(game.level().m_269111_().m_269341_(), 1000f);
        String out = GameTestSupport.run(game, "hold minecraft:air", "wait 2", "interact " + healer.m_19879_(), "click Contract",
                "click Healer", "click " + fallen.getBaseName(), "click To me", "wait 2", "close");
        assertTrue(fallen.isDowned(), out);
        // An explorer under level 25 has not been far enough.
        PlayerMimic explorer = WandJobsTest.hire(game, 4, 0, MimicRole.EXPLORER);
        // One level under the explorer's threshold of 25; the contract screen must lack the
        // scouting entry.
        explorer.setLevel(24);
        out = GameTestSupport.run(game, "wait 2", "interact " + explorer.m_19879_(), "click Contract", "screen", "close");
        assertTrue(!out.contains("What have you scouted?"), out);
        // A scholar under level 10 holds no class.
        PlayerMimic scholar = WandJobsTest.hire(game, 2, 2, MimicRole.SCHOLAR);
        // One level under the scholar's threshold of 10. The same eight wand uses as the class
        // test put the wand into Teach mode.
        scholar.setLevel(9);
        out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand",
                "use", "use", "use", "use", "use", "use", "use", "use", "useon 3 -61 3")
                + WandJobsTest.sneaking(game, "useon 5 -61 5")
                + GameTestSupport.run(game, "interact " + scholar.m_19879_(), "wait 100");
        // The zone is still marked, so the missing class below is due to the level alone.
        assertTrue(out.contains("Zone marked for: Teach mode"), out);
        // No TeachGoal may appear in the scholar's goal stream after the wait, even with a Teach
        // zone marked.
        assertTrue(scholar.f_21345_.m_25386_().noneMatch(g -> g.m_26015_() instanceof com.lannoto.insanitywithothers.common.entity.goals.TeachGoal), out);
        // A bard on guard duty does not play.
        PlayerMimic bard = WandJobsTest.hire(game, 0, 3, MimicRole.BARD);
        bard.getInventory().m_19173_(new ItemStack(Items.f_42701_));
        // A single wand use on a block, with no mode change, is in Guard mode. Interacting with
        // the bard then puts it on guard.
        out = GameTestSupport.run(game, "hold insanitywithothers:mimic_command_wand", "useon 1 -61 4",
                "interact " + bard.m_19879_(), "close", "wait 400");
        assertEquals(HireOrder.GUARD, bard.getHireOrder(), out);
        // On guard, the bard stays silent even with a disc and a long wait.
        assertTrue(!out.contains("[sound] minecraft:music_disc.cat"), out);
    }
}
