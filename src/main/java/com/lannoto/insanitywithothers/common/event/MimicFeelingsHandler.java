package com.lannoto.insanitywithothers.common.event;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.Grievance;
import com.lannoto.insanitywithothers.common.entity.social.MimicDialogue;
import com.lannoto.insanitywithothers.common.entity.social.MimicPreferences;
import com.lannoto.insanitywithothers.common.entity.social.MimicRelations;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.common.entity.social.Offence;
import com.lannoto.insanitywithothers.common.entity.social.Witness;
import com.lannoto.insanitywithothers.common.item.CalmingTotemItem;
import com.lannoto.insanitywithothers.common.item.CursedTotemItem;
import com.lannoto.insanitywithothers.common.item.MimicCommandWandItem;
import com.lannoto.insanitywithothers.common.item.MimicDebugStickItem;
import com.lannoto.insanitywithothers.core.LevelConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * How {@link PlayerMimic}s feel about what happens around them: reactions to
 * killing and harm, kill XP and drops, gift reactions, and broken beds.
 */
public class MimicFeelingsHandler {

    /**
     * The search box is the victim's bounding box grown by 12 blocks on every side, so it is a
     * box, not a sphere, and its corners reach farther than 12.
     */
    private static final double WITNESS_RADIUS = 12.0;
    private static final int BED_LOYALTY_COST = 15;

    /**
     * A player killing an animal sours the mood of nearby mimics that
     * dislike animal harm.
     */
    @SubscribeEvent
    public void onAnimalKilled(LivingDeathEvent event) {
        // Killings that are not an animal killed by a player are ignored, and so are kills in a
        // level that is not a ServerLevel.
        if (!(event.getEntity() instanceof Animal animal)) return;
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        if (!(animal.m_9236_() instanceof ServerLevel level)) return;

        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                animal.m_20191_().m_82400_(WITNESS_RADIUS),
                mm -> mm.m_6084_()
                        && mm.getPreferences() != null
                        && mm.getPreferences().dislikes(MimicPreferences.Subject.ANIMAL_HARM))) {
            // Each matching mimic in the box loses 3 mood per kill, whether or not it could see
            // the killing.
            m.adjustMood(-3);
        }
    }

    /**
     * XP for a mimic's kills: kill orders, the trait kill XP bonus, and role
     * progress for any non-mimic kill.
     */
    @SubscribeEvent
    public void onKillXp(LivingDeathEvent event) {
        // Only a living mimic earns anything; a killer that is already dead gets nothing.
        if (!(event.getSource().m_7639_() instanceof PlayerMimic killer)) return;
        if (!killer.m_6084_()) return;
        // Kill orders are credited for every victim, mimics included, before any other check.
        MimicXp.orderKill(killer, event.getEntity());

        // The trait bonus is a percentage of the base action XP, e.g. 10 XP per action at 50%
        // gives 5 XP.
        double killXp = killer.traitKillXpPct();
        if (killXp != 0.0) {
            killer.addXp(LevelConfig.XP_PER_ACTION.get() * killXp / 100.0);
        }

        // Killing another mimic stops here: it still counts for orders and trait XP, but not for
        // role progress or the animal bonuses.
        if (event.getEntity() instanceof PlayerMimic) return;
        MimicXp.completed(killer, MimicRole.GUARD, MimicRole.LEADER,
                MimicRole.HUNTER, MimicRole.MERCENARY);

        // Animal kills can restore sanity or health, depending on traits
        if (!(event.getEntity() instanceof Animal)) return;
        if (killer.traitKillSanity() != 0.0) killer.addSanity((float) killer.traitKillSanity());
        if (killer.traitKillHeal() != 0.0) {
            // Healing is capped at max health, e.g. 17 of 20 health plus a heal of 5 gives 20, not
            // 22.
            killer.m_21153_((float) Math.min(killer.m_21233_(), killer.m_21223_() + killer.traitKillHeal()));
        }
    }

    /**
     * Drops from an animal killed by a mimic: some traits lose the drops
     * (unless the animal was tamed), hunters and some traits get extra rolls
     * through the animal's loot table.
     */
    @SubscribeEvent
    public void onKillDrops(LivingDropsEvent event) {
        if (!(event.getSource().m_7639_() instanceof PlayerMimic killer)) return;
        if (!killer.m_6084_()) return;
        if (!(event.getEntity() instanceof Animal quarry)) return;
        if (!(quarry.m_9236_() instanceof ServerLevel sl)) return;

        // Tamed pets and tamed horses always keep their drops, even when the killer's trait would
        // spoil them.
        boolean tamed = (quarry instanceof TamableAnimal pet
                && pet.m_21824_())
                || (quarry instanceof AbstractHorse horse
                && horse.m_30614_());
        if (!tamed && killer.traitKillLosesDrops()) {
            // This empties the whole drop list, not only the loot-table items.
            event.getDrops().clear();
            IWOMod.LOGGER.info(
                    "[Traits] {} made a mess of the carcass — nothing usable",
                    killer.getLogName());
            return;
        }

        int extraRolls = 0;
        if (MimicSpecialty.hunterDoublesDrops(killer)) extraRolls++;
        if (killer.traitKillDoublesDrops()) extraRolls++;
        // With no extra rolls, the normal drops are left exactly as they are.
        if (extraRolls == 0) return;
        if (quarry.m_6162_()) return; // babies don't go to the table
        // When this game rule is off, only the extra rolls are skipped; the normal drops stay.
        if (!sl.m_46469_().m_46207_(GameRules.f_46135_)) return;

        // Extra rolls run the animal's own loot table again, so they can turn out different from
        // the normal drops.
        LootTable table = sl.m_7654_()
                .m_278653_().m_278676_(quarry.m_5743_());
        // The parameters set up a death by an entity: the animal, its position, the damage source
        // and both attacking entities.
        LootParams params
                = new LootParams.Builder(sl)
                .m_287286_(LootContextParams.f_81455_, quarry)
                .m_287286_(LootContextParams.f_81460_, quarry.m_20182_())
                .m_287286_(LootContextParams.f_81457_, event.getSource())
                .m_287289_(LootContextParams.f_81458_, event.getSource().m_7639_())
                .m_287289_(LootContextParams.f_81459_, event.getSource().m_7640_())
                .m_287235_(LootContextParamSets.f_81415_);
        for (int i = 0; i < extraRolls; i++) {
            table.m_287276_(params, quarry.m_287233_(), stack -> {
                ItemEntity drop
                        = new ItemEntity(
                        sl, quarry.m_20185_(), quarry.m_20186_(), quarry.m_20189_(), stack);
                drop.m_32060_(); // default pickup delay
                // Adding to the event's drop list makes the extra items spawn with the normal
                // drops, and later listeners see them too.
                event.getDrops().add(drop);
            });
        }
        IWOMod.LOGGER.info(
                "[Traits] {} got {} extra loot roll(s) from a {}",
                killer.getLogName(), extraRolls, quarry.m_6095_().m_147048_());
    }

    /**
     * Harm to an animal or a mimic, seen by nearby mimics: each witness reacts
     * to the harm, and animal defenders turn on the attacker unless it is a
     * mimic they are friendly with or not at war with.
     */
    @SubscribeEvent
    public void onHarmlessHurt(LivingHurtEvent event) {
        // Only harm to animals and mimics is witnessed here.
        if (!(event.getEntity() instanceof Animal || event.getEntity() instanceof PlayerMimic)) return;
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        Entity attacker = event.getSource().m_7639_();
        // Neither the victim nor the attacker counts as its own witness.
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                victim.m_20191_().m_82400_(WITNESS_RADIUS),
                mm -> mm.m_6084_() && mm != victim && mm != attacker)) {
            // Only react if they actually see the victim
            if (!m.m_142582_(victim)) continue;
            // Every witness that sees the victim reacts, even when there is no attacker.
            m.traitWitnessedHarm();
            // Only animal victims with a living attacker can draw a defender's response.
            if (!(victim instanceof Animal) || !m.traitDefendsAnimals()
                    || !(attacker instanceof LivingEntity foe)) continue;
            // A mimic attacker is only fought if it is no friend and an enemy faction
            if (foe instanceof PlayerMimic other
                    && (m.getRelations().isFriend(other.m_20148_())
                    || !FactionManager.get(level)
                    .areEnemies(m.m_20148_(), other.m_20148_()))) {
                continue;
            }
            // The attacker is marked as an aggressor before it is made the target.
            m.markAggressor(foe);
            m.m_6710_(foe);
        }
    }

    /** Fellow mimics remember when one of their own falls. */
    @SubscribeEvent
    public void onMimicKilled(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof PlayerMimic victim)) return;
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;

        // The killer is null when no living entity caused the death; then witnesses only lose
        // mood.
        LivingEntity killer = event.getSource().m_7639_() instanceof LivingEntity le ? le : null;
        for (PlayerMimic witness : level.m_6443_(PlayerMimic.class,
                victim.m_20191_().m_82400_(WITNESS_RADIUS),
                mm -> mm.m_6084_() && !mm.m_20148_().equals(victim.m_20148_()))) {

            // A score of 50 or more costs 12 mood, 1 to 49 costs 4, and 0 or below costs nothing.
            int score = witness.getRelations().getScore(victim.m_20148_());
            if (score >= 50) {
                witness.adjustMood(-12);
                // The killer, if it's a mimic, loses standing fast
                if (killer instanceof PlayerMimic k) {
                    MimicRelations rel = witness.getRelations();
                    // The drop of 25 stops at -100, e.g. -90 becomes -100, not -115.
                    rel.setScore(k.m_20148_(), Math.max(-100, rel.getScore(k.m_20148_()) - 25));
                }
            } else if (score > 0) {
                witness.adjustMood(-4);
            }
        }
    }

    /** A witnessed assault raises hackles among acquaintances. */
    @SubscribeEvent
    public void onMimicHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof PlayerMimic victim)) return;
        // Only harm from a player counts here; harm from mobs and other mimics is ignored.
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;

        // The victim's own mood dips
        victim.adjustMood(-8);

        for (PlayerMimic witness : level.m_6443_(PlayerMimic.class,
                victim.m_20191_().m_82400_(WITNESS_RADIUS),
                mm -> mm.m_6084_() && !mm.m_20148_().equals(victim.m_20148_()))) {
            // The victim always loses mood, but a witness loses mood only if it saw the player.
            if (Witness.saw(witness, player)) witness.adjustMood(-3);
        }
    }

    /**
     * Gifts: a liked item cheers a mimic up, a disliked one sours it.
     */
    @SubscribeEvent
    public void onPlayerInteractWithMimic(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof PlayerMimic mimic)) return;
        Player player = event.getEntity();
        // Gifts are scored only on the server, so each interaction is counted once.
        if (!(mimic.m_9236_() instanceof ServerLevel)) return;

        ItemStack held = player.m_21120_(event.getHand());
        if (held.m_41619_()) return;

        // Tool items used on a mimic are not gifts
        if (held.m_41720_() instanceof MimicCommandWandItem
                || held.m_41720_() instanceof CalmingTotemItem
                || held.m_41720_() instanceof CursedTotemItem
                || held.m_41720_() instanceof MimicDebugStickItem) return;
        if (mimic.getPreferences() == null) return;

        boolean liked = mimic.getPreferences().isLikedGift(held.m_41720_());
        // A liked gift is checked first, so an item that is both liked and a disliked food counts
        // as liked.
        boolean disliked = mimic.getPreferences().isDislikedFood(held.m_41720_());

        // The held stack is not taken or shrunk here.
        if (liked) {
            mimic.adjustPlayerRelationship(player, 12);
            mimic.adjustMood(8);
        } else if (disliked) {
            mimic.adjustPlayerRelationship(player, -5);
            mimic.adjustMood(-3);
        } else {
            // A mimic without preferences never gets here, so it gets no +3 either.
            mimic.adjustPlayerRelationship(player, 3); // gifts are always nice
        }
    }

    /**
     * A player breaking a mimic's bed: the owner's relationship and mood drop
     * (harder if it saw it), the employer loses loyalty, and a stranger seen
     * doing it is marked as an aggressor and a grievance is filed.
     */
    @SubscribeEvent
    public void onBedBroken(BlockEvent.BreakEvent event) {
        // Only blocks in the bed tag are handled.
        if (!event.getState().m_204336_(BlockTags.f_13038_)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Player player = event.getPlayer(); // null for non-player breakers
        if (player == null) return;
        BlockPos pos = event.getPos();

        // This range is far wider than the witness radius, so owners away from their bed still
        // learn of it.
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                new AABB(pos).m_82400_(64.0), LivingEntity::m_6084_)) {
            BlockPos bed = m.getBedPos();
            // The break must be at the bed's height and within one block of it in X and Z, which
            // covers both halves of the bed.
            if (bed == null || pos.m_123342_() != bed.m_123342_()
                    || Math.abs(pos.m_123341_() - bed.m_123341_()) > 1
                    || Math.abs(pos.m_123343_() - bed.m_123343_()) > 1) continue;

            // Seeing it happen costs more than finding the wreckage
            boolean saw = Witness.saw(m, player);
            // The same cost is used for the relationship, the faction share and, as an absolute
            // value, the grievance demand.
            Offence what = saw ? Offence.BED : Offence.BED_UNSEEN;
            int cost = what.delta(m.getPersonality());
            m.adjustPlayerRelationship(player, cost);
            if (m.m_9236_() instanceof ServerLevel bsl) {
                PlayerGrudgeHandler.shareWithFaction(bsl, m, player, cost);
            }
            // Seeing the break costs 60 mood; finding it afterwards costs 20.
            m.adjustMood(saw ? -60 : -20);
            // The grief line is picked using the relationship after this break has been counted.
            if (saw) m.speak(MimicDialogue.pick(
                    MimicDialogue.Speech.GRIEF,
                    m.getRole(), m.getPersonality(), m.isHired(), false,
                    m.getPlayerRelationship(player), m.m_217043_()));
            IWOMod.LOGGER.info("[Caught] {} {} its bed broken by {} ({}, rel={})",
                    m.getBaseName(), saw ? "SAW" : "came home to",
                    player.m_7755_().getString(), cost, m.getPlayerRelationship(player));

            // The employer broke the bed: loyalty drops, no grievance
            if (m.getEmployerId() != null && m.getEmployerId().equals(player.m_20148_())) {
                // Seeing the break costs 15 loyalty; finding it afterwards costs 7.
                m.setLoyalty(m.getLoyalty() - (saw ? BED_LOYALTY_COST : 7));
                m.speak(Component.m_237115_("speech.insanitywithothers.caught.employer_bed"));
                IWOMod.LOGGER.info("[Loyalty] {} lost loyalty — its EMPLOYER broke its bed (now {})",
                        m.getBaseName(), m.getLoyalty());
                // The employer is never marked as an aggressor and never gets a grievance, even
                // when it is seen.
                continue;
            }
            // A break by anyone else that the mimic did not see only costs relationship and mood.
            if (!saw) continue;

            // Broke a stranger's bed: its own response, then the faction's
            m.markAggressor(player);
            m.speak(Component.m_237115_("speech.insanitywithothers.mimicfeelingshandler.0"));
            Grievance.file(level, m, player, Grievance.Kind.BED, pos,
                    new Grievance.Demand(event.getState().m_60734_().m_5456_(), 1, Math.abs(cost)));
            // Other mimics nearby react to the same break.
            PlayerGrudgeHandler.bystandersOf(level, player, m, cost, Grievance.Kind.BED, pos);
        }
    }
}
