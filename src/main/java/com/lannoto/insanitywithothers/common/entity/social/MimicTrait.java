/*
 * Defines a fixed catalogue of mimic traits. Each constant pairs a BUFF or DEBUFF kind with an Fx
 * bundle of effect values, an optional list of roles it is limited to, and an optional military
 * class. Each constant's Fx is built by chaining setters on a fresh instance before the
 * constructor stores it. Any field left untouched keeps its Java default of zero, false, null or
 * an empty map, and category() and the lookup getters read that default as no effect. Callers read
 * effects through flat getters that return the stored Fx values, classify a trait with category()
 * by testing which fields are non-zero, test whether a mimic may roll it with fits(), and move
 * between constants and translation keys with key(), nameKey(), descKey() and byName().
 */
package com.lannoto.insanitywithothers.common.entity.social;

import static com.lannoto.insanitywithothers.common.entity.social.MimicRole.*;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Every constant calls one of the two constructors at the bottom. The short form (kind, fx,
 * roles...) sets no military class. The long form puts a MilitaryClass before the roles. Listing
 * no roles at all makes the trait universal, so fits() accepts it for any role.
 */
public enum MimicTrait {

    /**
     * Flat health deltas go through hp(). In this block debuffs carry negative values and buffs
     * positive ones: SICKLY stores -10.0 and IRON_BONED stores 6.0. Each of these sets only hp, so
     * category() returns HEALTH for all eight.
     */
    DELICATE(Kind.DEBUFF, new Fx().hp(-1.0)),
    WEAK_BODIED(Kind.DEBUFF, new Fx().hp(-2.0)),
    FRAIL_FRAME(Kind.DEBUFF, new Fx().hp(-4.0)),
    SICKLY(Kind.DEBUFF, new Fx().hp(-10.0)),
    STURDY(Kind.BUFF, new Fx().hp(1.0)),
    HARDY(Kind.BUFF, new Fx().hp(2.0)),
    ROBUST_CONSTITUTION(Kind.BUFF, new Fx().hp(4.0)),
    IRON_BONED(Kind.BUFF, new Fx().hp(6.0)),

    /**
     * These values are percentages. speedFactor() is the one getter that rescales, dividing by
     * 100, so NIMBLE's 8.0 reads back as 0.08 and CRIPPLING_LIMP's -18.0 as -0.18. Each lands in
     * Category.SPEED alone.
     */
    SLIGHTLY_STIFF(Kind.DEBUFF, new Fx().speedPct(-4.0)),
    HURT_LEG(Kind.DEBUFF, new Fx().speedPct(-8.0)),
    SLUGGISH(Kind.DEBUFF, new Fx().speedPct(-12.0)),
    CRIPPLING_LIMP(Kind.DEBUFF, new Fx().speedPct(-18.0)),
    QUICK_STEP(Kind.BUFF, new Fx().speedPct(4.0)),
    NIMBLE(Kind.BUFF, new Fx().speedPct(8.0)),
    LIGHT_ON_ITS_FEET(Kind.BUFF, new Fx().speedPct(12.0)),
    FLEET_FOOTED(Kind.BUFF, new Fx().speedPct(18.0)),

    /**
     * Damage deltas in this block are fractions from 0.10 to 0.75. Later traits pass whole numbers
     * such as 1.0, 2.0 or 5.0 to the same damage() setter. damage() returns whatever was stored
     * with no scaling, so the magnitude is read as written.
     */
    SOFT_TOUCH_IN_A_FIGHT(Kind.DEBUFF, new Fx().damage(-0.10)),
    FRAIL_GRIP(Kind.DEBUFF, new Fx().damage(-0.25)),
    WEAK_SWINGS(Kind.DEBUFF, new Fx().damage(-0.50)),
    FIRM_GRIP(Kind.BUFF, new Fx().damage(0.10)),
    STRONG_ARMS(Kind.BUFF, new Fx().damage(0.25)),
    HEAVY_HITTER(Kind.BUFF, new Fx().damage(0.50)),
    CRUSHING_BLOWS(Kind.BUFF, new Fx().damage(0.75)),

    /**
     * followRange values put a trait in Category.SIGHT. The same setter appears again in the ALERT
     * and OBLIVIOUS block below and under when(NIGHT) or when(DAY), so several traits move one
     * stat under different conditions.
     */
    SHORT_SIGHTED(Kind.DEBUFF, new Fx().followRange(-4.0)),
    SHARP_EYED(Kind.BUFF, new Fx().followRange(4.0)),
    HAWK_EYED(Kind.BUFF, new Fx().followRange(8.0)),

    /**
     * Armour deltas are whole-point doubles. Together with knockback they are the two fields
     * category() files under ARMOUR.
     */
    THIN_SKINNED(Kind.DEBUFF, new Fx().armor(-1.0)),
    THICK_SKINNED(Kind.BUFF, new Fx().armor(1.0)),
    NATURALLY_ARMORED(Kind.BUFF, new Fx().armor(2.0)),

    /**
     * A second universal band of the sight and armour stats. These values (2.0, -8.0, -2.0) sit
     * between and beyond the earlier ones, so a mimic can hold, for example, both SHARP_EYED and
     * ALERT with separate stored values.
     */
    A_BIT_DISTRACTED(Kind.DEBUFF, new Fx().followRange(-2.0)),
    OBLIVIOUS(Kind.DEBUFF, new Fx().followRange(-8.0)),
    ALERT(Kind.BUFF, new Fx().followRange(2.0)),
    EXPOSED_NERVES(Kind.DEBUFF, new Fx().armor(-2.0)),

    /**
     * Knockback deltas are small fractions. EASILY_STAGGERED stores -0.05 and IMMOVABLE 0.10, and
     * knockback() returns them unchanged. The role trait UNYIELDING further down stores 1.0 in the
     * same field.
     */
    EASILY_STAGGERED(Kind.DEBUFF, new Fx().knockback(-0.05)),
    BRACED_FOR_IMPACT(Kind.BUFF, new Fx().knockback(0.05)),
    IMMOVABLE(Kind.BUFF, new Fx().knockback(0.10)),

    /**
     * Percentage changes to relations with players. Buffs are positive and debuffs negative, from
     * ±5.0 to ±25.0. Each trait sets only relPlayerPct, so category() returns SOCIAL.
     */
    A_BIT_OFF_PUTTING(Kind.DEBUFF, new Fx().relPlayerPct(-5.0)),
    HARD_TO_READ(Kind.DEBUFF, new Fx().relPlayerPct(-10.0)),
    STANDOFFISH(Kind.DEBUFF, new Fx().relPlayerPct(-15.0)),
    REPELS_WARMTH(Kind.DEBUFF, new Fx().relPlayerPct(-25.0)),
    PLEASANT(Kind.BUFF, new Fx().relPlayerPct(5.0)),
    EASY_TO_LIKE(Kind.BUFF, new Fx().relPlayerPct(10.0)),
    INSTANTLY_LIKABLE(Kind.BUFF, new Fx().relPlayerPct(15.0)),
    MAGNETIC_PERSONALITY(Kind.BUFF, new Fx().relPlayerPct(25.0)),

    /**
     * Whole-number loyalty changes per day, stored as int. category() files loyaltyPerDay under
     * PURSE, not SOCIAL.
     */
    SLIGHTLY_DISCONTENT(Kind.DEBUFF, new Fx().loyaltyPerDay(-1)),
    RESTLESS_EMPLOYEE(Kind.DEBUFF, new Fx().loyaltyPerDay(-2)),
    WANTS_OUT(Kind.DEBUFF, new Fx().loyaltyPerDay(-3)),
    MILDLY_CONTENT(Kind.BUFF, new Fx().loyaltyPerDay(1)),
    CONTENT_EMPLOYEE(Kind.BUFF, new Fx().loyaltyPerDay(2)),
    GENUINELY_HAPPY_HERE(Kind.BUFF, new Fx().loyaltyPerDay(3)),

    /**
     * For hire cost the signs flip: a positive value marks the DEBUFF (SLIGHTLY_PRICIER +1,
     * PREMIUM_RATES +4) and a negative value the BUFF. isBuff() reads only the declared kind,
     * never the sign, so the kind argument is what tells the two apart.
     */
    SLIGHTLY_PRICIER(Kind.DEBUFF, new Fx().hireCost(1)),
    COSTLY_TO_RETAIN(Kind.DEBUFF, new Fx().hireCost(2)),
    PREMIUM_RATES(Kind.DEBUFF, new Fx().hireCost(4)),
    MODEST_RATES(Kind.BUFF, new Fx().hireCost(-1)),
    CHEAP_TO_RETAIN(Kind.BUFF, new Fx().hireCost(-2)),
    BARGAIN_HIRE(Kind.BUFF, new Fx().hireCost(-4)),

    /**
     * Inventory slot deltas as int, from -3 to +3 in this block. Role traits later reach ±9. All
     * of them file under PACK.
     */
    ONE_POCKET_SEWN_SHUT(Kind.DEBUFF, new Fx().invSlots(-1)),
    CRAMPED_PACK(Kind.DEBUFF, new Fx().invSlots(-2)),
    BARELY_ANY_ROOM(Kind.DEBUFF, new Fx().invSlots(-3)),
    A_FEW_EXTRA_POCKETS(Kind.BUFF, new Fx().invSlots(1)),
    DEEP_POCKETS(Kind.BUFF, new Fx().invSlots(2)),
    PACK_MULE(Kind.BUFF, new Fx().invSlots(3)),

    /**
     * Courage is an int delta read back through courageBonus(). It puts the trait in
     * Category.NERVE.
     */
    JUMPY(Kind.DEBUFF, new Fx().courage(-1)),
    EASILY_RATTLED(Kind.DEBUFF, new Fx().courage(-2)),
    STEADY_NERVE(Kind.BUFF, new Fx().courage(1)),
    UNSHAKEABLE_CALM(Kind.BUFF, new Fx().courage(2)),

    /**
     * A symmetric pair: the same xpPct setter with +10.0 and -10.0, told apart only by the
     * declared kind.
     */
    FAST_LEARNER(Kind.BUFF, new Fx().xpPct(10.0)),
    SLOW_LEARNER(Kind.DEBUFF, new Fx().xpPct(-10.0)),

    /**
     * Each of these stores one percentage per MimicSanityTraits.Cause in the Fx causes map. The
     * sign that marks a buff is not uniform. For DARKNESS, NIGHT, SOLITUDE and MONSTERS the buff
     * stores -100 and the debuff 25. For FIRE, ALLIES, HOME and CALM_DAY the buff stores 100 and
     * the debuff -25. Check which cause is meant before reading a sign as good or bad. A non-empty
     * map puts every one of these in NERVE.
     */
    COMFORTABLE_IN_THE_DARK(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.DARKNESS, -100)),
    AFRAID_OF_THE_DARK(Kind.DEBUFF, new Fx().cause(MimicSanityTraits.Cause.DARKNESS, 25)),
    NIGHT_OWL(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.NIGHT, -100)),
    EARLY_TO_BED(Kind.DEBUFF, new Fx().cause(MimicSanityTraits.Cause.NIGHT, 25)),
    ENJOYS_ITS_OWN_COMPANY(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.SOLITUDE, -100)),
    CRAVES_COMPANY(Kind.DEBUFF, new Fx().cause(MimicSanityTraits.Cause.SOLITUDE, 25)),
    UNFAZED_BY_MONSTERS(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.MONSTERS, -100)),
    ON_EDGE_AROUND_MONSTERS(Kind.DEBUFF, new Fx().cause(MimicSanityTraits.Cause.MONSTERS, 25)),
    FIREPROOF_NERVES(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.FIRE, 100)),
    SKITTISH_AROUND_FLAME(Kind.DEBUFF, new Fx().cause(MimicSanityTraits.Cause.FIRE, -25)),
    WARMED_BY_COMPANY(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.ALLIES, 100)),
    INDEPENDENT_SPIRIT(Kind.DEBUFF, new Fx().cause(MimicSanityTraits.Cause.ALLIES, -25)),
    ATTACHED_TO_HOME(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.HOME, 100)),
    NEVER_HOMESICK(Kind.DEBUFF, new Fx().cause(MimicSanityTraits.Cause.HOME, -25)),
    ENJOYS_THE_QUIET(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.CALM_DAY, 100)),
    RESTLESS_IN_QUIET_TIMES(Kind.DEBUFF, new Fx().cause(MimicSanityTraits.Cause.CALM_DAY, -25)),

    /**
     * EMOTIONALLY_UNAVAILABLE lists five roles, so fits() accepts any one of them.
     * SURVIVED_WORSE_THAN_THIS chains cause() on two different keys, so the map holds two entries,
     * DARKNESS -100 and SOLITUDE -100, rather than one sum.
     */
    EMOTIONALLY_UNAVAILABLE(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.SOLITUDE, -100), LAZY, HERMIT, FISHER, FLORIST, STABLE_MASTER),
    SURVIVED_WORSE_THAN_THIS(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.DARKNESS, -100).cause(MimicSanityTraits.Cause.SOLITUDE, -100), MERCENARY),

    /**
     * From here the trailing role arguments restrict the trait. fits(FARMER, anything) is false
     * for FEAR_OF_THE_DARK, which lists only MINER. BELOVED_BY_THE_PEOPLE chains two causes, so
     * causePct returns -100 for SOLITUDE and 50 for ALLIES.
     */
    NIGHT_OWL_FISHER(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.NIGHT, -100), FISHER),
    NEVER_TAKES_IT_PERSONALLY(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.SOLITUDE, -100), WAITER),
    FEAR_OF_THE_DARK(Kind.DEBUFF, new Fx().cause(MimicSanityTraits.Cause.DARKNESS, 25), MINER),
    IMMUNE_TO_CAVE_FEVER(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.DARKNESS, -100), MINER),
    WEATHERED_TRAVELER(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.DARKNESS, -100), EXPLORER),
    HOMESICKNESS_CREEPS_IN(Kind.DEBUFF, new Fx().cause(MimicSanityTraits.Cause.DARKNESS, 100), EXPLORER),
    ISOLATION_GETS_TO_IT(Kind.DEBUFF, new Fx().cause(MimicSanityTraits.Cause.SOLITUDE, 25), LUMBERJACK),
    BELOVED_BY_THE_PEOPLE(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.SOLITUDE, -100).cause(MimicSanityTraits.Cause.ALLIES, 50), LEADER),

    /**
     * when() attaches a single condition to the whole Fx, so NOCTURNAL_GRACE's 12.0 speed is
     * tagged NIGHT. The enum only stores the tag, and when() hands it back for callers to test. An
     * untagged trait returns null.
     */
    NOCTURNAL_GRACE(Kind.BUFF, new Fx().speedPct(12.0).when(When.NIGHT)),
    STUMBLES_IN_THE_DARK(Kind.DEBUFF, new Fx().speedPct(-12.0).when(When.NIGHT)),
    NIGHT_EYES(Kind.BUFF, new Fx().followRange(4.0).when(When.NIGHT)),
    NIGHT_BLIND(Kind.DEBUFF, new Fx().followRange(-4.0).when(When.NIGHT)),
    CREATURE_OF_THE_NIGHT(Kind.BUFF, new Fx().damage(1.0).when(When.NIGHT)),
    UNEASY_AFTER_DARK(Kind.DEBUFF, new Fx().damage(-1.0).when(When.NIGHT)),
    ON_EDGE_AT_NIGHT(Kind.DEBUFF, new Fx().armor(-1.0).when(When.NIGHT)),

    /**
     * Daytime mirrors of the night block. DRAINED_BY_DAYLIGHT and STUMBLES_IN_THE_DARK hold the
     * same -12.0 speed and differ only in their When tag.
     */
    SUN_POWERED(Kind.BUFF, new Fx().speedPct(12.0).when(When.DAY)),
    DRAINED_BY_DAYLIGHT(Kind.DEBUFF, new Fx().speedPct(-12.0).when(When.DAY)),
    KEEN_EYED_BY_DAY(Kind.BUFF, new Fx().followRange(4.0).when(When.DAY)),
    SQUINTS_IN_DAYLIGHT(Kind.DEBUFF, new Fx().followRange(-4.0).when(When.DAY)),
    STEADIER_BY_DAY(Kind.BUFF, new Fx().armor(1.0).when(When.DAY)),

    /**
     * COMPANY and ALONE are separate When values, so a buff tied to company and a debuff tied to
     * being alone can both sit on one mimic, each checked under its own condition.
     */
    CALMED_BY_COMPANY(Kind.BUFF, new Fx().speedPct(10.0).when(When.COMPANY)),
    UNEASY_WITHOUT_COMPANY(Kind.DEBUFF, new Fx().speedPct(-10.0).when(When.ALONE)),

    /**
     * devotionAt and devotionLapse are int deltas. A negative value is the buff in both pairs:
     * EASILY_WON_OVER stores -25 and ONCE_DEVOTED_ALWAYS_DEVOTED stores -15. category() files both
     * fields under PURSE.
     */
    EASILY_WON_OVER(Kind.BUFF, new Fx().devotionAt(-25)),
    HARD_TO_WIN_OVER(Kind.DEBUFF, new Fx().devotionAt(25)),
    ONCE_DEVOTED_ALWAYS_DEVOTED(Kind.BUFF, new Fx().devotionLapse(-15)),
    DEVOTION_DOESNT_LAST(Kind.DEBUFF, new Fx().devotionLapse(15)),

    /**
     * For moodDivisor a negative delta is the buff (NEVER_STAYS_UPSET_LONG -8) and a positive
     * delta the debuff (STEWS_IN_IT 15). The field counts toward NERVE.
     */
    BOUNCES_BACK_QUICKLY(Kind.BUFF, new Fx().moodDivisor(-2)),
    QUICK_TO_RECOVER(Kind.BUFF, new Fx().moodDivisor(-5)),
    NEVER_STAYS_UPSET_LONG(Kind.BUFF, new Fx().moodDivisor(-8)),
    A_LITTLE_SLOW_TO_LET_GO(Kind.DEBUFF, new Fx().moodDivisor(3)),
    HOLDS_ONTO_BAD_MOODS(Kind.DEBUFF, new Fx().moodDivisor(7)),
    STEWS_IN_IT(Kind.DEBUFF, new Fx().moodDivisor(15)),

    /**
     * For orderedBreakPct, negative values are the buffs and positive values the debuffs, at ±5,
     * ±10 and ±20. The field counts toward NERVE.
     */
    STEADFAST_UNDER_ORDERS(Kind.BUFF, new Fx().orderedBreakPct(-5)),
    HOLDS_THE_LINE(Kind.BUFF, new Fx().orderedBreakPct(-10)),
    FIGHTS_TO_THE_LAST_ORDER(Kind.BUFF, new Fx().orderedBreakPct(-20)),
    A_LITTLE_QUICK_TO_WAVER(Kind.DEBUFF, new Fx().orderedBreakPct(5)),
    BREAKS_UNDER_ORDERS_SOONER(Kind.DEBUFF, new Fx().orderedBreakPct(10)),
    CRACKS_UNDER_PRESSURE(Kind.DEBUFF, new Fx().orderedBreakPct(20)),

    /**
     * Here positive repNudgePct is the buff and negative the debuff. The field counts toward
     * SOCIAL, as does caughtPct in the next block.
     */
    SOMEWHAT_VOCAL_ABOUT_ITS_OPINIONS(Kind.BUFF, new Fx().repNudgePct(10)),
    VOCAL_ABOUT_ITS_OPINIONS(Kind.BUFF, new Fx().repNudgePct(20)),
    IMPOSSIBLE_TO_IGNORE(Kind.BUFF, new Fx().repNudgePct(30)),
    A_LITTLE_QUIET_ABOUT_IT(Kind.DEBUFF, new Fx().repNudgePct(-10)),
    KEEPS_TO_ITSELF(Kind.DEBUFF, new Fx().repNudgePct(-20)),
    NEVER_SPEAKS_UP(Kind.DEBUFF, new Fx().repNudgePct(-30)),

    /**
     * caughtPct uses the same sign rule as the block above: positive for buffs (up to 50) and
     * negative for debuffs.
     */
    TAKES_NOTE(Kind.BUFF, new Fx().caughtPct(15)),
    EAGER_TO_REPORT(Kind.BUFF, new Fx().caughtPct(30)),
    ZEALOUS_ABOUT_JUSTICE(Kind.BUFF, new Fx().caughtPct(50)),
    WILLING_TO_OVERLOOK_A_LITTLE(Kind.DEBUFF, new Fx().caughtPct(-15)),
    LETS_IT_SLIDE(Kind.DEBUFF, new Fx().caughtPct(-30)),
    TURNS_A_BLIND_EYE(Kind.DEBUFF, new Fx().caughtPct(-50)),

    /**
     * RELUCTANT_TO_LIE chains two setters, so its one Fx holds slanderThreshold -10 and
     * slanderCooldownPct 50. WOULDNT_DREAM_OF_LYING sets only the neverSlanders flag. All four
     * fields count toward SOCIAL, so each of these reads as SOCIAL.
     */
    RELUCTANT_TO_LIE(Kind.BUFF, new Fx().slanderThreshold(-10).slanderCooldownPct(50)),
    WOULDNT_DREAM_OF_LYING(Kind.BUFF, new Fx().neverSlanders()),
    PRONE_TO_COMPLAIN(Kind.DEBUFF, new Fx().slanderThreshold(5).slanderCooldownPct(-25)),
    BEARS_FALSE_WITNESS(Kind.DEBUFF, new Fx().slanderThreshold(10).slanderCooldownPct(-50)),

    /**
     * The ORDER_ tags tie a bonus to the order the mimic is carrying out. DEVOTED_GUARDIAN sets
     * both damage and speed, so category() collects DAMAGE and SPEED and returns MIXED.
     */
    DEVOTED_GUARDIAN(Kind.BUFF, new Fx().damage(0.25).speedPct(10.0).when(When.ORDER_GUARD)),
    DISTRACTED_GUARD(Kind.DEBUFF, new Fx().damage(-0.25).speedPct(-10.0).when(When.ORDER_GUARD)),
    BORN_TO_GATHER(Kind.BUFF, new Fx().workPct(10).when(When.ORDER_GATHER)),
    RELUCTANT_GATHERER(Kind.DEBUFF, new Fx().workPct(-10).when(When.ORDER_GATHER)),
    EFFICIENT_PORTER(Kind.BUFF, new Fx().speedPct(18.0).when(When.ORDER_HAUL)),
    SLOW_PORTER(Kind.DEBUFF, new Fx().speedPct(-18.0).when(When.ORDER_HAUL)),
    SKILLED_ARTISAN_ON_CALL(Kind.BUFF, new Fx().workPct(10).when(When.ORDER_CRAFT)),
    FUMBLING_UNDER_INSTRUCTION(Kind.DEBUFF, new Fx().workPct(-10).when(When.ORDER_CRAFT)),

    /**
     * wake() stores chance, sanity and health together, for example 10, -15 and 0 for
     * HAUNTED_BY_NIGHTMARES. category() checks none of the three wake fields, so these four traits
     * come out as OTHER.
     */
    HAUNTED_BY_NIGHTMARES(Kind.DEBUFF, new Fx().wake(10, -15, 0)),
    WAKES_FROM_A_GOOD_DREAM(Kind.BUFF, new Fx().wake(10, 15, 0)),
    WOKE_UP_SORE(Kind.DEBUFF, new Fx().wake(10, 0, -6)),
    WOKE_UP_STRONG(Kind.BUFF, new Fx().wake(10, 0, 6)),

    /**
     * Each foe() call stores {damage, breakShift} for one Foe. NEMESIS_CREEPERS gives
     * foeDamage(CREEPER) -0.5 and foeBreakShift(CREEPER) 0.15, so fearsFoe(CREEPER) is true. The
     * livestock nemeses keep damage at 0.0 but still shift by 0.15, so they still count as fearing
     * that animal.
     */
    NEMESIS_CREEPERS(Kind.DEBUFF, new Fx().foe(Foe.CREEPER, -0.50, 0.15)),
    CREEPER_HUNTER(Kind.BUFF, new Fx().foe(Foe.CREEPER, 0.50, -0.10)),
    NEMESIS_ZOMBIES(Kind.DEBUFF, new Fx().foe(Foe.ZOMBIE, -0.50, 0.15)),
    ZOMBIE_HUNTER(Kind.BUFF, new Fx().foe(Foe.ZOMBIE, 0.50, -0.10)),
    NEMESIS_SKELETONS(Kind.DEBUFF, new Fx().foe(Foe.SKELETON, -0.50, 0.15)),
    SKELETON_HUNTER(Kind.BUFF, new Fx().foe(Foe.SKELETON, 0.50, -0.10)),
    NEMESIS_SPIDERS(Kind.DEBUFF, new Fx().foe(Foe.SPIDER, -0.50, 0.15)),
    SPIDER_HUNTER(Kind.BUFF, new Fx().foe(Foe.SPIDER, 0.50, -0.10)),
    NEMESIS_ENDERMEN(Kind.DEBUFF, new Fx().foe(Foe.ENDERMAN, -0.50, 0.15)),
    ENDERMAN_HUNTER(Kind.BUFF, new Fx().foe(Foe.ENDERMAN, 0.50, -0.10)),
    NEMESIS_WITCHES(Kind.DEBUFF, new Fx().foe(Foe.WITCH, -0.50, 0.15)),
    WITCH_HUNTER(Kind.BUFF, new Fx().foe(Foe.WITCH, 0.50, -0.10)),
    /**
     * FEARLESS_MONSTER_HUNTER sets a flag and adds no foe entries, so foeDamage returns 0.0 for
     * every Foe. The flag alone puts it in DAMAGE.
     */
    FEARLESS_MONSTER_HUNTER(Kind.BUFF, new Fx().fearlessHostiles()),
    NEMESIS_CHICKENS(Kind.DEBUFF, new Fx().foe(Foe.CHICKEN, 0.0, 0.15)),
    CHICKEN_HUNTER(Kind.BUFF, new Fx().foe(Foe.CHICKEN, 0.50, -0.10)),
    NEMESIS_COWS(Kind.DEBUFF, new Fx().foe(Foe.COW, 0.0, 0.15)),
    CATTLE_HUNTER(Kind.BUFF, new Fx().foe(Foe.COW, 0.50, -0.10)),
    NEMESIS_PIGS(Kind.DEBUFF, new Fx().foe(Foe.PIG, 0.0, 0.15)),
    SWINE_HUNTER(Kind.BUFF, new Fx().foe(Foe.PIG, 0.50, -0.10)),
    NEMESIS_SHEEP(Kind.DEBUFF, new Fx().foe(Foe.SHEEP, 0.0, 0.15)),
    SHEEP_HUNTER(Kind.BUFF, new Fx().foe(Foe.SHEEP, 0.50, -0.10)),
    FEARLESS_AROUND_LIVESTOCK(Kind.BUFF, new Fx().fearlessLivestock()),

    /**
     * Potion percentages are grouped with health: potionPct counts toward HEALTH, so each of these
     * eight is HEALTH alone.
     */
    SLIGHTLY_SENSITIVE(Kind.DEBUFF, new Fx().potionPct(-10.0)),
    SENSITIVE_SYSTEM(Kind.DEBUFF, new Fx().potionPct(-20.0)),
    WEAK_CONSTITUTION(Kind.DEBUFF, new Fx().potionPct(-30.0)),
    REJECTS_EVERYTHING(Kind.DEBUFF, new Fx().potionPct(-40.0)),
    SLIGHT_TOLERANCE(Kind.BUFF, new Fx().potionPct(10.0)),
    MILD_RESISTANCE(Kind.BUFF, new Fx().potionPct(20.0)),
    IRON_STOMACH(Kind.BUFF, new Fx().potionPct(30.0)),
    POTION_SPONGE(Kind.BUFF, new Fx().potionPct(40.0)),

    /**
     * The mood baseline is an int delta, ±10 to ±20, and counts toward NERVE.
     */
    GENERALLY_UPBEAT(Kind.BUFF, new Fx().moodBaseline(10)),
    NATURALLY_CHEERFUL(Kind.BUFF, new Fx().moodBaseline(15)),
    RADIATES_POSITIVITY(Kind.BUFF, new Fx().moodBaseline(20)),
    A_BIT_DOWN_MOST_DAYS(Kind.DEBUFF, new Fx().moodBaseline(-10)),
    NATURALLY_GLOOMY(Kind.DEBUFF, new Fx().moodBaseline(-15)),
    PERPETUALLY_GLUM(Kind.DEBUFF, new Fx().moodBaseline(-20)),

    /**
     * FEELS_SAFE_INDOORS and CABIN_FEVER share the SHELTERED tag with opposite regenPct signs. A
     * mimic holding both would carry +25 and -25 under the same condition, as two separate traits.
     */
    COMFORTED_BY_OTHERS(Kind.BUFF, new Fx().regenPct(25).when(When.COMPANY)),
    ON_EDGE_ALONE(Kind.DEBUFF, new Fx().regenPct(-25).when(When.ALONE)),
    FEELS_SAFE_INDOORS(Kind.BUFF, new Fx().regenPct(25).when(When.SHELTERED)),
    CABIN_FEVER(Kind.DEBUFF, new Fx().regenPct(-25).when(When.SHELTERED)),

    /**
     * Each trait here pairs wake(10, 0, 0) with one stat under the TODAY tag. category() ignores
     * the wake fields, so RESTLESS_NIGHT reads as SPEED, GROGGY_START as WORK and
     * OFF_BALANCE_THIS_MORNING as DAMAGE.
     */
    RESTLESS_NIGHT(Kind.DEBUFF, new Fx().wake(10, 0, 0).speedPct(-12.0).when(When.TODAY)),
    WOKE_UP_ENERGIZED(Kind.BUFF, new Fx().wake(10, 0, 0).speedPct(12.0).when(When.TODAY)),
    GROGGY_START(Kind.DEBUFF, new Fx().wake(10, 0, 0).workPct(-10).when(When.TODAY)),
    READY_TO_WORK(Kind.BUFF, new Fx().wake(10, 0, 0).workPct(10).when(When.TODAY)),
    OFF_BALANCE_THIS_MORNING(Kind.DEBUFF, new Fx().wake(10, 0, 0).damage(-1.0).when(When.TODAY)),
    FIRED_UP_THIS_MORNING(Kind.BUFF, new Fx().wake(10, 0, 0).damage(1.0).when(When.TODAY)),

    /**
     * driftRatePct is a percentage (100.0 or -50.0), while driftBound is an int (40). Both count
     * toward SOCIAL.
     */
    FORGIVES_AND_FORGETS(Kind.BUFF, new Fx().driftRatePct(100.0)),
    HOLDS_A_GRUDGE_FOREVER(Kind.DEBUFF, new Fx().driftRatePct(-50.0)),
    LONG_MEMORY_FOR_SLIGHTS(Kind.DEBUFF, new Fx().driftBound(40)),

    /**
     * A long run of role-limited traits begins here. Each constant's trailing roles fill its
     * EnumSet, and fits() rejects any other role. QUIET_AND_RESERVED sets two relation fields,
     * both SOCIAL, so it stays SOCIAL rather than MIXED.
     */
    EFFICIENT_HARVESTER(Kind.BUFF, new Fx().yieldPct(10.0), FARMER),
    GREEN_FINGERED_LEGACY(Kind.BUFF, new Fx().xpPct(25.0), FARMER),
    QUIET_AND_RESERVED(Kind.DEBUFF, new Fx().relPlayerPct(-50.0).relMimicPct(-50.0), FARMER),
    VEIN_FINDER(Kind.BUFF, new Fx().yieldPct(15.0), MINER),
    /**
     * RECKLESS_DIGGER sets hp and damageTakenPct, and both add HEALTH. The EnumSet keeps one copy,
     * so the size stays 1 and category() returns HEALTH, not MIXED.
     */
    RECKLESS_DIGGER(Kind.DEBUFF, new Fx().hp(-4.0).damageTakenPct(15), MINER),
    STRONG_BACK_MINER(Kind.BUFF, new Fx().hp(4.0).damageTakenPct(-10), MINER),
    EFFICIENT_FELLER(Kind.BUFF, new Fx().yieldPct(10.0), LUMBERJACK),
    MASTER_CHEF(Kind.BUFF, new Fx().yieldPct(10.0), COOK),
    RECKLESS(Kind.DEBUFF, new Fx().damageTakenPct(15), MERCENARY),
    OLD_SCAR(Kind.DEBUFF, new Fx().damageTakenPct(10), HUNTER),
    /**
     * DEFENSIVE_STANCE lowers damage by 0.25 and damage taken by 10. That adds DAMAGE and HEALTH,
     * so it reads as MIXED.
     */
    DEFENSIVE_STANCE(Kind.BUFF, new Fx().damage(-0.25).damageTakenPct(-10), GUARD),
    SILVER_TONGUED_NEGOTIATOR(Kind.BUFF, new Fx().pricePct(25.0), MERCHANT),
    POOR_HAGGLER(Kind.DEBUFF, new Fx().pricePct(-25.0), MERCHANT),
    CHARISMATIC_SELLER(Kind.BUFF, new Fx().pricePct(25.0), MERCHANT),
    DESPERATE_FOR_A_SALE(Kind.DEBUFF, new Fx().pricePct(-25.0), MERCHANT),
    UNDERAPPRECIATED_COOK(Kind.BUFF, new Fx().pricePct(25.0), COOK),
    GENTLE_HANDS(Kind.BUFF, new Fx().healBonusHp(4.0), HEALER),
    ROUGH_BEDSIDE_MANNER(Kind.DEBUFF, new Fx().workPct(-50), HEALER),
    MASTER_SMITH(Kind.BUFF, new Fx().craftSavePct(10), BLACKSMITH),
    OLD_FASHIONED_TECHNIQUES(Kind.DEBUFF, new Fx().craftWastePct(10), BLACKSMITH),
    STEADY_AT_THE_ANVIL(Kind.BUFF, new Fx().armor(1.0), BLACKSMITH),
    STARTLED_BY_SPARKS(Kind.DEBUFF, new Fx().armor(-1.0), BLACKSMITH),
    /**
     * fireTakenPct runs from -100 to +100. It is one of the fields that add HEALTH.
     */
    IMMUNE_TO_FORGE_HEAT(Kind.BUFF, new Fx().fireTakenPct(-100), BLACKSMITH),
    BURNT_BY_THE_FORGE(Kind.DEBUFF, new Fx().fireTakenPct(100), BLACKSMITH),
    MASTERFUL_CRAFTSMANSHIP(Kind.BUFF, new Fx().craftSavePct(10), CRAFTER),
    SLOPPY_WORK(Kind.DEBUFF, new Fx().craftWastePct(15), CRAFTER),
    EFFICIENT_WITH_INGREDIENTS(Kind.BUFF, new Fx().craftSavePct(10), COOK),
    BURNT_DISHES(Kind.DEBUFF, new Fx().craftWastePct(10), COOK),
    /**
     * lock() keeps one Curve per Fx, and category() maps it: SPEED goes to SPEED, WORK to WORK,
     * INVENTORY to PACK. So SET_IN_ITS_WAYS is SPEED and OVERLOADED_BUILDER is PACK.
     */
    SET_IN_ITS_WAYS(Kind.DEBUFF, new Fx().lock(Curve.SPEED), LAZY, HERMIT),
    STUBBORN_ABOUT_METHODS(Kind.DEBUFF, new Fx().lock(Curve.WORK), FARMER),
    OVERLOADED_BUILDER(Kind.DEBUFF, new Fx().lock(Curve.INVENTORY), BUILDER),
    STRONG_BACK_BUILDER(Kind.BUFF, new Fx().levelInvPct(100), BUILDER),
    /**
     * The per-level percentages are stored as given (3, 3, -2, 2). perLevelSpeedPct counts toward
     * SPEED and perLevelWorkPct toward WORK.
     */
    FAST_FEET(Kind.BUFF, new Fx().perLevelSpeedPct(3), WAITER),
    EFFICIENT_SCOUT(Kind.BUFF, new Fx().perLevelSpeedPct(3), EXPLORER),
    OVERLY_THOROUGH(Kind.DEBUFF, new Fx().perLevelSpeedPct(-2), EXPLORER),
    WELL_TRAVELED(Kind.BUFF, new Fx().perLevelSpeedPct(2), MERCENARY),
    EARLY_TO_RISE(Kind.BUFF, new Fx().perLevelWorkPct(2), FARMER),
    /**
     * BLADE_MASTER stores 0.025 per level in perLevelDamage, which counts toward DAMAGE.
     */
    BLADE_MASTER(Kind.BUFF, new Fx().perLevelDamage(0.025), MERCENARY),
    BATTLE_WORN_ARMOR(Kind.BUFF, new Fx().armor(2), MERCENARY),
    RECKLESS_SCAFFOLDING(Kind.DEBUFF, new Fx().fallPct(50), BUILDER),
    FENCE_CONNECTIONS(Kind.BUFF, new Fx().jumpPct(35), THIEF),
    KNOWS_EVERY_SHORTCUT(Kind.BUFF, new Fx().jumpPct(35), EXPLORER),
    BROKEN_LEGS(Kind.DEBUFF, new Fx().jumpPct(-40), EXPLORER),
    CHARMING_SMILE(Kind.BUFF, new Fx().hireCost(3).pricePct(25), WAITER),
    GRIM_SATISFACTION(Kind.BUFF, new Fx().xpPct(25), HUNTER),
    NATURAL_AT_THE_JOB(Kind.BUFF, new Fx().xpPct(25), WAITER),
    BURNT_OUT(Kind.DEBUFF, new Fx().xpPct(-50), WAITER),
    NATURAL_PERFORMER(Kind.BUFF, new Fx().xpPct(50), BARD),
    /**
     * STAGE_FRIGHT applies its -50 xp only under COMPANY. NATURAL_PERFORMER's +50 has no tag, so
     * when() returns null for it.
     */
    STAGE_FRIGHT(Kind.DEBUFF, new Fx().xpPct(-50).when(When.COMPANY), BARD),
    KNOWS_THE_MARKET(Kind.BUFF, new Fx().xpPct(50), MERCHANT),
    OUT_OF_TOUCH_WITH_TRENDS(Kind.DEBUFF, new Fx().xpPct(-50), MERCHANT),
    STEADY_UNDER_PRESSURE_WAITER(Kind.BUFF, new Fx().workPct(10).when(When.NIGHT), WAITER),
    /**
     * OVERWHELMED_EASILY sets speed and xp under one COMPANY tag, which gives SPEED and XP, so
     * MIXED.
     */
    OVERWHELMED_EASILY(Kind.DEBUFF, new Fx().speedPct(-10.0).xpPct(-25).when(When.COMPANY), WAITER),
    KNOWS_THE_OLD_TUNNELS(Kind.BUFF, new Fx().speedPct(10.0).when(When.MINING), MINER),
    NIGHT_VISION(Kind.BUFF, new Fx().followRange(4.0).when(When.NIGHT), MINER),
    QUICK_LEARNER(Kind.BUFF, new Fx().xpPct(25).when(When.BUILDING), BUILDER),
    SET_IN_OLD_METHODS(Kind.DEBUFF, new Fx().xpPct(-25).when(When.BUILDING), BUILDER),
    APPRENTICE_MENTOR(Kind.BUFF, new Fx().xpPct(25).when(When.CRAFTING), CRAFTER),
    RESISTANT_TO_NEW_METHODS(Kind.DEBUFF, new Fx().xpPct(-25).when(When.CRAFTING), CRAFTER),
    EFFICIENT_FORGE(Kind.BUFF, new Fx().workPct(20).when(When.SMITHING), BLACKSMITH),
    WASTEFUL_WITH_ORE(Kind.DEBUFF, new Fx().workPct(-20).when(When.SMITHING), BLACKSMITH),
    APPRENTICE_TRAINER_BLACKSMITH(Kind.BUFF, new Fx().xpPct(25).when(When.SMITHING), BLACKSMITH),
    SET_IN_OLD_WAYS(Kind.DEBUFF, new Fx().xpPct(-25).when(When.SMITHING), BLACKSMITH),
    EFFICIENT_TRIAGE(Kind.BUFF, new Fx().workPct(25).when(When.HEALING), HEALER),
    OVERLY_CAUTIOUS(Kind.DEBUFF, new Fx().workPct(-25).when(When.HEALING), HEALER),
    GREEN_FINGERS(Kind.BUFF, new Fx().yieldPct(25).when(When.FARMING), FLORIST),
    ALLERGIC_TO_HAY(Kind.DEBUFF, new Fx().workPct(-25).when(When.FARMING), STABLE_MASTER),
    GREW_UP_ON_A_FARM(Kind.BUFF, new Fx().workPct(25).when(When.FARMING), STABLE_MASTER),
    DOESNT_TRUST_THE_VILLAGE(Kind.DEBUFF, new Fx().relMimicPct(-25.0), HERMIT),
    SILVER_TONGUE(Kind.BUFF, new Fx().relMimicPct(10.0), THIEF),
    SMELLS_LIKE_THE_STABLE(Kind.DEBUFF, new Fx().relMimicPct(-35.0).relPlayerPct(-35.0), STABLE_MASTER),
    KNOWN_BY_TOWN(Kind.BUFF, new Fx().relMimicPct(15.0).relPlayerPct(15.0), STABLE_MASTER),
    ALWAYS_SMILING(Kind.BUFF, new Fx().relMimicPct(25.0).relPlayerPct(25.0), WAITER),
    TIRED_OF_PEOPLE(Kind.DEBUFF, new Fx().relMimicPct(-25.0).relPlayerPct(-25.0), WAITER),
    OFF_DUTY_GRUMP(Kind.DEBUFF, new Fx().relMimicPct(-20.0).relPlayerPct(-20.0), GUARD),
    COMMUNITY_TRUSTED(Kind.BUFF, new Fx().relMimicPct(50.0), GUARD),
    BORN_TO_LEAD(Kind.BUFF, new Fx().relMimicPct(50.0), LEADER),
    PARANOID_ABOUT_BETRAYAL(Kind.DEBUFF, new Fx().relMimicPct(-50.0), LEADER),
    TRUSTED_BY_TRAVELERS(Kind.BUFF, new Fx().relMimicPct(25.0).relPlayerPct(25.0), MERCHANT),
    SHIFTY_EYED(Kind.DEBUFF, new Fx().relMimicPct(-25.0).relPlayerPct(-25.0), MERCHANT),
    SLOW_REFLEXES(Kind.DEBUFF, new Fx().attackSpeedPct(-20.0), LAZY),
    /**
     * attackSpeedPct adds DAMAGE. The AXE_IN_HAND tag is only stored, for callers to check.
     */
    PROUD_OF_THE_WORK(Kind.BUFF, new Fx().attackSpeedPct(25.0).when(When.AXE_IN_HAND), LUMBERJACK),
    UNDERAPPRECIATED_LABORER(Kind.DEBUFF, new Fx().attackSpeedPct(-25.0).when(When.AXE_IN_HAND), LUMBERJACK),
    NATURAL_RIDER(Kind.BUFF, new Fx().armor(2.0).when(When.RIDING), STABLE_MASTER),
    EXPERT_TRAINER(Kind.BUFF, new Fx().damage(0.50).damageTakenPct(-10).when(When.RIDING), STABLE_MASTER),
    WEATHERPROOF_TECHNIQUES(Kind.BUFF, new Fx().workPct(25.0).when(When.RAINING), BUILDER),
    FAIR_WEATHER_WORKER(Kind.DEBUFF, new Fx().workPct(-25.0).when(When.RAINING), BUILDER),
    STORM_WORN(Kind.BUFF, new Fx().workPct(25.0).when(When.RAINING), FISHER),
    ONE_WITH_NATURE(Kind.BUFF, new Fx().regenPct(100.0), HERMIT),
    /**
     * MASTER_OF_EXCUSES and FERAL_TENDENCIES differ in wake chance (15 against 10). The
     * skipsOrders flag is what gives each of them Category.WORK.
     */
    MASTER_OF_EXCUSES(Kind.DEBUFF, new Fx().wake(15, 0, 0).skipsOrders(), LAZY),
    FERAL_TENDENCIES(Kind.DEBUFF, new Fx().wake(10, 0, 0).skipsOrders(), HERMIT),
    /**
     * SEASONAL_DEPRESSION stacks a 25 wake chance with -50 work and -25 speed under TODAY. WORK
     * and SPEED make it MIXED.
     */
    SEASONAL_DEPRESSION(Kind.DEBUFF, new Fx().wake(25, 0, 0).workPct(-50).speedPct(-25.0).when(When.TODAY), FLORIST),
    /**
     * LONELY_AT_THE_TOP sets speed, damage and sanity resistance, which gives SPEED, DAMAGE and
     * NERVE, so MIXED.
     */
    LONELY_AT_THE_TOP(Kind.DEBUFF, new Fx().wake(10, 0, 0).speedPct(-10.0).damage(-0.25).sanityResistPct(-25).when(When.TODAY), LEADER),
    GREEN_THUMB(Kind.BUFF, new Fx().yieldPct(10), FLORIST),
    KEEN_EYESIGHT(Kind.BUFF, new Fx().yieldPct(15), FISHER),
    /**
     * loseOutputPct and loseOneOutputPct are separate fields, and both count toward WORK.
     */
    TANGLED_LINE(Kind.DEBUFF, new Fx().loseOutputPct(25), FISHER),
    CLUMSY_GRIP(Kind.DEBUFF, new Fx().loseOneOutputPct(15), FISHER),
    INNOVATIVE_DESIGNER(Kind.BUFF, new Fx().craftDoublePct(2), CRAFTER),
    WEAK_TEMPER(Kind.DEBUFF, new Fx().craftDamagedPct(10), BLACKSMITH),
    WASTEFUL_COOK(Kind.DEBUFF, new Fx().loseOutputPct(10), COOK),
    /**
     * category() reads mineLuckPct but not mineHurtPct. So PROSPECTORS_LUCK is WORK, while
     * CAVE_IN_PRONE, which sets only mineHurtPct, returns OTHER.
     */
    CAVE_IN_PRONE(Kind.DEBUFF, new Fx().mineHurtPct(1), MINER),
    PROSPECTORS_LUCK(Kind.BUFF, new Fx().mineLuckPct(5), MINER),
    /**
     * Any non-zero aura field makes isAura() true, and that adds SOCIAL. The aura work, speed and
     * xp values do not also add WORK, SPEED or XP, so INSPIRING_PRESENCE returns SOCIAL.
     */
    INSPIRING_PRESENCE(Kind.BUFF, new Fx().auraWorkPct(15.0).auraSpeedPct(3.0).auraSanityPerMin(1.0), LEADER),
    BAD_COMMANDING(Kind.DEBUFF, new Fx().auraWorkPct(-10).auraSpeedPct(-10), LEADER),
    WISE_RULER(Kind.BUFF, new Fx().auraXpPct(25), LEADER),
    SHORT_SIGHTED_DECISIONS(Kind.DEBUFF, new Fx().auraXpPct(-25), LEADER),
    TYRANNICAL_TENDENCIES(Kind.DEBUFF, new Fx().auraDamage(-0.25).auraSanityPerDay(-5), LEADER),
    FOUNDING_SPIRIT(Kind.BUFF, new Fx().auraSanityPerDay(10), LEADER),
    /**
     * OLD_GRUMPY fits three roles and sets speed, hp and damage, giving SPEED, HEALTH and DAMAGE,
     * so MIXED. The int literals -15 and -4 widen to double in the setters.
     */
    OLD_GRUMPY(Kind.DEBUFF, new Fx().speedPct(-15).hp(-4).damage(-0.5), LAZY, HERMIT, MERCENARY),
    CONSTANT_ILLNESS(Kind.DEBUFF, new Fx().hp(-8.0), LAZY),
    KNOWS_THE_WILDS(Kind.BUFF, new Fx().speedPct(10.0), HERMIT),
    BONE_IDLE(Kind.DEBUFF, new Fx().workPct(-25), LAZY, HERMIT, FISHER),
    CHEAP_TASTES(Kind.BUFF, new Fx().hireCost(-4), LAZY, HERMIT, WAITER, FLORIST),
    LOW_EXPECTATIONS(Kind.BUFF, new Fx().loyaltyPerDay(2), LAZY, HERMIT, WAITER),
    DOESNT_SCARE_EASY(Kind.BUFF, new Fx().courage(1), LAZY, HERMIT, MERCENARY, STABLE_MASTER, MINER),
    NEVER_UNPACKS(Kind.DEBUFF, new Fx().invSlots(-3), LAZY, HERMIT),
    BARE_MINIMUM(Kind.DEBUFF, new Fx().xpPct(-15), LAZY),
    SNOOZES_THROUGH_DANGER(Kind.DEBUFF, new Fx().followRange(-2.0), LAZY),
    TALKS_IN_MONOSYLLABLES(Kind.DEBUFF, new Fx().relPlayerPct(-25.0), LAZY),
    PATIENT(Kind.BUFF, new Fx().damage(0.25), LAZY),
    FOREST_SENSE(Kind.BUFF, new Fx().followRange(2.0), HERMIT),
    WEATHERED_SOUL(Kind.BUFF, new Fx().sanityResistPct(25), HERMIT),
    BATTLE_SCARS(Kind.BUFF, new Fx().hp(8.0), MERCENARY),
    CHRONIC_OLD_WOUND(Kind.DEBUFF, new Fx().hp(-4.0), MERCENARY),
    WEAPON_MASTER(Kind.BUFF, new Fx().damage(1.0), MERCENARY),
    GREEDY_FOR_COIN(Kind.DEBUFF, new Fx().hireCost(4), MERCENARY),
    UNSHAKEABLE(Kind.BUFF, new Fx().courage(10), MERCENARY),
    /**
     * BLOODTHIRSTY is declared DEBUFF even though its damage and sight values are positive.
     * isBuff() reads only the declared kind, not the signs in the Fx.
     */
    BLOODTHIRSTY(Kind.DEBUFF, new Fx().damage(2.0).hp(-10.0).followRange(4.0), MERCENARY),
    WATERLOGGED_GEAR(Kind.DEBUFF, new Fx().invSlots(-4), FISHER),
    NET_MENDERS_PRIDE(Kind.DEBUFF, new Fx().hireCost(3), FISHER),
    BALANCES_ANYTHING(Kind.BUFF, new Fx().invSlots(5), WAITER),
    SPILLS_EASILY(Kind.DEBUFF, new Fx().invSlots(-5), WAITER),
    WITHOUT_POCKETS(Kind.DEBUFF, new Fx().invSlots(-9), FLORIST),
    BOUQUET_MASTER(Kind.BUFF, new Fx().invSlots(2), FLORIST),
    FRAGILE_DISPOSITION(Kind.DEBUFF, new Fx().hp(-8.0), FLORIST),
    STEADY_HANDS(Kind.BUFF, new Fx().workPct(25), FLORIST, HEALER),
    ALLERGIC_REACTION(Kind.DEBUFF, new Fx().workPct(-25), FLORIST),
    EFFICIENT_TUNNELER(Kind.BUFF, new Fx().workPct(20), MINER),
    PACK_MULE_MINER(Kind.BUFF, new Fx().invSlots(4), MINER),
    WEAK_WRISTS(Kind.DEBUFF, new Fx().invSlots(-2), MINER),
    EAGLE_EYED(Kind.BUFF, new Fx().followRange(2.0), GUARD),
    HEAVY_SLEEPER(Kind.DEBUFF, new Fx().followRange(-2.0), GUARD),
    IRON_DISCIPLINE(Kind.BUFF, new Fx().armor(2.0), GUARD),
    BATTLE_FATIGUE(Kind.DEBUFF, new Fx().damage(-0.5), GUARD),
    BRUTE_FORCE(Kind.BUFF, new Fx().damage(0.5), GUARD),
    SLOW_TO_TRUST(Kind.DEBUFF, new Fx().relPlayerPct(-25.0), GUARD),
    HARDENED_BY_VIOLENCE(Kind.BUFF, new Fx().sanityResistPct(25).armor(1.0), GUARD),
    EFFICIENT_TRACKER(Kind.BUFF, new Fx().followRange(4.0), HUNTER),
    WEATHERED_TRACKER(Kind.BUFF, new Fx().speedPct(10.0), HUNTER),
    FEARLESS_IN_THE_WILD(Kind.BUFF, new Fx().courage(2), HUNTER),
    RESOURCEFUL(Kind.BUFF, new Fx().invSlots(2), HUNTER),
    LONER_BY_NATURE(Kind.DEBUFF, new Fx().relPlayerPct(-25.0), HUNTER),
    NATURAL_AUTHORITY(Kind.BUFF, new Fx().courage(2).armor(2.0), LEADER),
    STRATEGIC_MIND(Kind.BUFF, new Fx().armor(2.0).hp(10.0), LEADER),
    PROTECTOR_OF_THE_PEOPLE(Kind.BUFF, new Fx().followRange(4.0), LEADER),
    POCKET_HARVEST(Kind.BUFF, new Fx().invSlots(2), FARMER),
    ACHING_BACK(Kind.DEBUFF, new Fx().workPct(-10).hp(-4.0), FARMER),
    WEATHERED_FARMER(Kind.BUFF, new Fx().speedPct(10.0), FARMER),
    FRUGAL(Kind.BUFF, new Fx().hireCost(-4), FARMER),
    DISTRUSTS_NEW_TECHNIQUES(Kind.DEBUFF, new Fx().workPct(-10), FARMER),
    FERTILE_HANDS(Kind.BUFF, new Fx().workPct(20), FARMER),
    GREEDY(Kind.BUFF, new Fx().invSlots(2), THIEF),
    HOARDS_LESS_LOOT(Kind.DEBUFF, new Fx().invSlots(-2), THIEF),
    NERVOUS_ENERGY(Kind.DEBUFF, new Fx().courage(-2), THIEF),
    ICE_IN_THE_VEINS(Kind.BUFF, new Fx().courage(2), THIEF),
    PACK_RAT(Kind.BUFF, new Fx().invSlots(6), MERCHANT),
    OVEREXTENDED_INVENTORY(Kind.DEBUFF, new Fx().invSlots(-6), MERCHANT),
    POOR_MERCHANT(Kind.BUFF, new Fx().hireCost(-3), MERCHANT),
    RICH_MERCHANT(Kind.DEBUFF, new Fx().hireCost(3), MERCHANT),
    WELL_CONNECTED(Kind.BUFF, new Fx().relPlayerPct(25.0).relMimicPct(25.0), MERCHANT),
    CUTTHROAT_COMPETITOR(Kind.DEBUFF, new Fx().relPlayerPct(-25.0).relMimicPct(-25.0), MERCHANT),
    EFFICIENT_STACKER(Kind.BUFF, new Fx().workPct(10), BUILDER),
    CUTS_CORNERS(Kind.DEBUFF, new Fx().workPct(-20), BUILDER),
    RESOURCEFUL_BUILDER(Kind.BUFF, new Fx().invSlots(3), BUILDER),
    OVERAMBITIOUS(Kind.DEBUFF, new Fx().invSlots(-3), BUILDER),
    STEEL_NERVES(Kind.BUFF, new Fx().sanityResistPct(25), BUILDER),
    COMMUNITY_BUILDER(Kind.BUFF, new Fx().relPlayerPct(35.0).relMimicPct(35.0), BUILDER),
    SOLITARY_WORKER(Kind.DEBUFF, new Fx().relPlayerPct(-35.0).relMimicPct(-35.0), BUILDER),
    VORACIOUS_READER(Kind.BUFF, new Fx().xpPct(10.0), SCHOLAR),
    BOOKWORM(Kind.BUFF, new Fx().invSlots(1), SCHOLAR),
    CLUTTERED_DESK(Kind.DEBUFF, new Fx().invSlots(-1), SCHOLAR),
    SHARP_MEMORY(Kind.BUFF, new Fx().sanityResistPct(50), SCHOLAR),
    OVERTHINKS_EVERYTHING(Kind.DEBUFF, new Fx().sanityResistPct(-25), SCHOLAR),
    FRUGAL_WITH_RESOURCES(Kind.BUFF, new Fx().hireCost(-2), SCHOLAR),
    DEMANDS_FAIR_COMPENSATION(Kind.DEBUFF, new Fx().hireCost(2), SCHOLAR),
    EASILY_DISTRACTED(Kind.DEBUFF, new Fx().workPct(-15), SCHOLAR),
    AWKWARD_SOCIALLY(Kind.DEBUFF, new Fx().relPlayerPct(-20.0), SCHOLAR),
    WELL_TRAVELED_MUSICIAN(Kind.BUFF, new Fx().invSlots(2), BARD),
    LOST_THE_WALLET(Kind.DEBUFF, new Fx().invSlots(-2), BARD),
    FRUGAL_PERFORMER(Kind.BUFF, new Fx().hireCost(-4), BARD),
    DIVA_DEMANDS(Kind.DEBUFF, new Fx().hireCost(4), BARD),
    CHARITABLE_PERFORMER(Kind.BUFF, new Fx().loyaltyPerDay(1), BARD),
    DEMANDS_THE_SPOTLIGHT(Kind.DEBUFF, new Fx().loyaltyPerDay(-1), BARD),
    DESTROYED_POCKETS(Kind.DEBUFF, new Fx().invSlots(-9), BARD),
    SILVER_TONGUED_STORYTELLER(Kind.BUFF, new Fx().relPlayerPct(50.0).relMimicPct(50.0), BARD),
    FORGETTABLE_ACT(Kind.DEBUFF, new Fx().relPlayerPct(-50.0).relMimicPct(-50.0), BARD),
    IN_HIGH_DEMAND_HEALER(Kind.DEBUFF, new Fx().hireCost(5), HEALER),
    UNDERVALUES_ITS_OWN_SKILL(Kind.BUFF, new Fx().hireCost(-5), HEALER),
    SQUEAMISH(Kind.DEBUFF, new Fx().workPct(-25), HEALER),
    WELL_STOCKED(Kind.BUFF, new Fx().invSlots(5), HEALER),
    DISORGANIZED_SUPPLIES(Kind.DEBUFF, new Fx().invSlots(-5), HEALER),
    EMPATHETIC(Kind.BUFF, new Fx().relPlayerPct(75.0).relMimicPct(75.0), HEALER),
    CLINICAL_DETACHMENT(Kind.DEBUFF, new Fx().relPlayerPct(-75.0).relMimicPct(-75.0), HEALER),
    FEARLESS_WANDERER(Kind.BUFF, new Fx().courage(2), EXPLORER),
    HOMESICK(Kind.DEBUFF, new Fx().courage(-2), EXPLORER),
    LIGHT_PACKER(Kind.BUFF, new Fx().invSlots(9), EXPLORER),
    OVERPACKED(Kind.DEBUFF, new Fx().invSlots(-9), EXPLORER),
    FRUGAL_TRAVELER(Kind.BUFF, new Fx().hireCost(-2), EXPLORER),
    EXPECTS_FAIR_PAY(Kind.DEBUFF, new Fx().hireCost(2), EXPLORER),
    TRUSTED_GUIDE(Kind.BUFF, new Fx().loyaltyPerDay(1), EXPLORER),
    RESTLESS_SPIRIT(Kind.DEBUFF, new Fx().loyaltyPerDay(-1), EXPLORER),
    CHARISMATIC_WANDERER(Kind.BUFF, new Fx().relPlayerPct(20.0).relMimicPct(20.0), EXPLORER),
    AWKWARD_FIRST_IMPRESSION(Kind.DEBUFF, new Fx().relPlayerPct(-20.0).relMimicPct(-20.0), EXPLORER),
    RESOURCEFUL_CRAFTER(Kind.BUFF, new Fx().invSlots(4), CRAFTER),
    WASTEFUL_WITH_MATERIALS(Kind.DEBUFF, new Fx().invSlots(-4), CRAFTER),
    IN_HIGH_DEMAND_CRAFTER(Kind.DEBUFF, new Fx().hireCost(2), CRAFTER),
    UNDERVALUES_ITS_WORK(Kind.BUFF, new Fx().hireCost(-2), CRAFTER),
    STEADY_HANDS_CRAFTER(Kind.BUFF, new Fx().workPct(10), CRAFTER),
    PRONE_TO_PANIC(Kind.DEBUFF, new Fx().workPct(-10), CRAFTER),
    WELL_CONNECTED_ARTISAN(Kind.BUFF, new Fx().relPlayerPct(10.0).relMimicPct(10.0), CRAFTER),
    RECLUSIVE_WORKSHOP(Kind.DEBUFF, new Fx().relPlayerPct(-10.0).relMimicPct(-10.0), CRAFTER),
    SECRET_RECIPE(Kind.BUFF, new Fx().workPct(10), COOK),
    BLAND_COOKING(Kind.DEBUFF, new Fx().workPct(-10), COOK),
    RENOWNED_CHEF(Kind.DEBUFF, new Fx().hireCost(3), COOK),
    MODEST_ABOUT_SKILL(Kind.BUFF, new Fx().hireCost(-3), COOK),
    WELL_STOCKED_PANTRY(Kind.BUFF, new Fx().invSlots(2), COOK),
    DISORGANIZED_PANTRY(Kind.DEBUFF, new Fx().invSlots(-2), COOK),
    COOKING_PASSION(Kind.BUFF, new Fx().workPct(25), COOK),
    PERFECTIONIST_IN_THE_KITCHEN(Kind.DEBUFF, new Fx().workPct(-25), COOK),
    BELOVED_BY_THE_KITCHEN_STAFF(Kind.BUFF, new Fx().relPlayerPct(25.0).relMimicPct(25.0), COOK),
    TEMPERAMENTAL_CHEF(Kind.DEBUFF, new Fx().relPlayerPct(-25.0).relMimicPct(-25.0), COOK),
    RENOWNED_BLACKSMITH(Kind.DEBUFF, new Fx().hireCost(2), BLACKSMITH),
    UNDERVALUES_ITS_CRAFT(Kind.BUFF, new Fx().hireCost(-2), BLACKSMITH),
    WELL_ORGANIZED_FORGE(Kind.BUFF, new Fx().invSlots(2), BLACKSMITH),
    CLUTTERED_WORKSHOP(Kind.DEBUFF, new Fx().invSlots(-2), BLACKSMITH),
    RESPECTED_CRAFTSMAN(Kind.BUFF, new Fx().relPlayerPct(30.0).relMimicPct(30.0), BLACKSMITH),
    GRUFF_DEMEANOR(Kind.DEBUFF, new Fx().relPlayerPct(-30.0).relMimicPct(-30.0), BLACKSMITH),
    IN_HIGH_DEMAND_LUMBERJACK(Kind.DEBUFF, new Fx().hireCost(1), LUMBERJACK),
    UNDERVALUES_ITS_LABOR(Kind.BUFF, new Fx().hireCost(-1), LUMBERJACK),
    STRONG_BACK_LUMBERJACK(Kind.BUFF, new Fx().invSlots(3), LUMBERJACK),
    OVERLOADED_WITH_LUMBER(Kind.DEBUFF, new Fx().invSlots(-3), LUMBERJACK),
    STEADY_SWINGS(Kind.BUFF, new Fx().workPct(10), LUMBERJACK),
    STARTLED_EASILY(Kind.DEBUFF, new Fx().workPct(-10), LUMBERJACK),
    APPRENTICE_TRAINER_LUMBERJACK(Kind.BUFF, new Fx().xpPct(25), LUMBERJACK),
    RESISTANT_TO_NEW_TOOLS(Kind.DEBUFF, new Fx().xpPct(-25), LUMBERJACK),
    RESPECTED_WOODSMAN(Kind.BUFF, new Fx().relPlayerPct(15.0).relMimicPct(15.0), LUMBERJACK),
    GRUFF_LONER(Kind.DEBUFF, new Fx().relPlayerPct(-15.0).relMimicPct(-15.0), LUMBERJACK),

    /**
     * The role lists end here: the next constants pass no roles and are universal again.
     */
    A_LITTLE_COLD(Kind.DEBUFF, new Fx().relMimicPct(-10.0)),
    PRICKLY(Kind.DEBUFF, new Fx().relMimicPct(-15.0)),
    OFF_PUTTING_TO_PEERS(Kind.DEBUFF, new Fx().relMimicPct(-25.0)),
    FRIENDLY(Kind.BUFF, new Fx().relMimicPct(10.0)),
    SOCIABLE(Kind.BUFF, new Fx().relMimicPct(15.0)),
    BELOVED_BY_PEERS(Kind.BUFF, new Fx().relMimicPct(25.0)),

    /**
     * sightCap stores a distance in blocks (2.0), going by the setter's parameter name, and counts
     * toward SIGHT together with followRange.
     */
    BLIND_EYES(Kind.DEBUFF, new Fx().sightCap(2.0)),
    EAGLE_EYED_CLARITY(Kind.BUFF, new Fx().followRange(16.0)),
    SURE_FOOTED(Kind.BUFF, new Fx().fallPct(-50)),
    CLUMSY_LANDINGS(Kind.DEBUFF, new Fx().fallPct(50)),
    EFFICIENT_WITH_A_TOOL(Kind.BUFF, new Fx().workPct(25)),
    SLOW_WITH_A_TOOL(Kind.DEBUFF, new Fx().workPct(-25)),
    /**
     * neverFree is a flag with no value, and it adds PURSE.
     */
    WORK_FOR_MONEY(Kind.DEBUFF, new Fx().neverFree()),

    /**
     * Another role-limited group, all for MERCENARY. UNYIELDING stores 1.0 in knockback, ten times
     * the largest universal value above.
     */
    UNYIELDING(Kind.BUFF, new Fx().knockback(1.0), MERCENARY),
    HAUNTED_BY_THE_PAST(Kind.DEBUFF, new Fx().wake(25, -25, 0), MERCENARY),
    /**
     * MERCENARY_CODE sets damage, damage taken and attack speed under ALONE. That adds DAMAGE and
     * HEALTH, so it reads as MIXED.
     */
    MERCENARY_CODE(Kind.BUFF, new Fx().damage(1.0).damageTakenPct(-10).attackSpeedPct(20.0).when(When.ALONE), MERCENARY),

    LIGHT_FINGERED(Kind.BUFF, new Fx().attackSpeedPct(25), THIEF),
    SEASICK(Kind.DEBUFF, new Fx().workPct(-25).when(When.RIDING), FISHER),
    DEEP_DIVER_FISHER(Kind.BUFF, new Fx().workPct(25).when(When.RIDING), FISHER),
    CALM_UNDER_PRESSURE(Kind.BUFF, new Fx().sanityResistPct(100).when(When.COMPANY), SCHOLAR),
    NERVOUS_DISPOSITION(Kind.DEBUFF, new Fx().sanityResistPct(-50).when(When.COMPANY), SCHOLAR),
    WARY_OF_THE_UNFAMILIAR(Kind.DEBUFF, new Fx().damage(-0.50).armor(-1.0), STABLE_MASTER),
    NUMB_TO_IT_ALL(Kind.BUFF, new Fx().potionBadPct(-15), LAZY),
    EXHAUSTED_BY_CLOSING_TIME(Kind.DEBUFF, new Fx().speedPct(-20).when(When.NIGHT), WAITER),
    /**
     * xpPerDay is a double even though the values given are whole numbers. It counts toward XP
     * alongside xpPct, so FORGETS_TO_TRAIN, which sets both, stays XP.
     */
    WELL_READ(Kind.BUFF, new Fx().xpPerDay(4), SCHOLAR),
    TRAINED(Kind.BUFF, new Fx().xpPerDay(3), LEADER),
    CHRONICALLY_BEHIND(Kind.DEBUFF, new Fx().xpPct(-50), LAZY),
    FORGETS_TO_TRAIN(Kind.DEBUFF, new Fx().xpPerDay(-1).xpPct(-25), HUNTER),
    /**
     * BURDEN_OF_COMMAND sets sanityPerDay (NERVE) and speedPct (SPEED), so MIXED.
     */
    BURDEN_OF_COMMAND(Kind.DEBUFF, new Fx().sanityPerDay(-1).speedPct(-5), LEADER),
    /**
     * coinsPerDay is an int and counts toward PURSE.
     */
    GENEROUS_WITH_REGULARS(Kind.BUFF, new Fx().coinsPerDay(2), MERCHANT),
    PENNY_PINCHER(Kind.DEBUFF, new Fx().coinsPerDay(-2), MERCHANT),
    COMMUNITY_PRIDE(Kind.BUFF, new Fx().coinsPerDay(1), BUILDER),
    SELFLESS(Kind.BUFF, new Fx().coinsPerDay(3), HEALER),
    BURNT_OUT_FROM_OVERWORK(Kind.DEBUFF, new Fx().coinsPerDay(-3), HEALER),
    /**
     * category() has no direct branch for auraRepPerDay. It reaches SOCIAL only because isAura()
     * includes it.
     */
    RESPECTED_SCHOLAR(Kind.BUFF, new Fx().auraRepPerDay(2), SCHOLAR),
    CONDESCENDING(Kind.DEBUFF, new Fx().auraRepPerDay(-2), SCHOLAR),
    /**
     * The location tags UNDERGROUND, HIGH_UP and ON_FOOT tie each bundle to one condition.
     * DEEP_DIVER_MINER's three effects give WORK, SPEED and HEALTH, so MIXED.
     */
    DEEP_DIVER_MINER(Kind.BUFF, new Fx().workPct(10).speedPct(10.0).damageTakenPct(-10).when(When.UNDERGROUND), MINER),
    FEAR_OF_HEIGHTS(Kind.DEBUFF, new Fx().workPct(-20).speedPct(-20.0).when(When.HIGH_UP), BUILDER),
    BAD_KNEES(Kind.DEBUFF, new Fx().workPct(-10).speedPct(-5.0).when(When.ON_FOOT), FISHER),
    NOBODYS_WATCHING(Kind.BUFF, new Fx().xpPct(100).when(When.UNHIRED), LAZY),
    DILIGENT_RESEARCHER(Kind.BUFF, new Fx().xpPct(10).when(When.HOLDING_BOOK), SCHOLAR),
    LOYAL_PROTECTOR(Kind.BUFF, new Fx().damage(0.50).damageTakenPct(-10).when(When.COMPANY), GUARD),
    MILITARY_COMPANY(Kind.BUFF, new Fx().sanityResistPct(25).when(When.COMPANY), GUARD),
    OVERWHELMING_PRESENCE(Kind.DEBUFF, new Fx().speedPct(-25.0).attackSpeedPct(-25).when(When.COMPANY), GUARD),
    COMFORT_FOOD_SPECIALIST(Kind.BUFF, new Fx().workPct(10).speedPct(5.0).when(When.COMPANY), COOK),
    CALM_IN_A_BUSY_KITCHEN(Kind.BUFF, new Fx().sanityResistPct(25).courage(1).when(When.COMPANY), COOK),
    OVERWHELMED_DURING_A_RUSH(Kind.DEBUFF, new Fx().sanityResistPct(-25).courage(-1).when(When.COMPANY), COOK),
    EFFICIENT_HAULER(Kind.BUFF, new Fx().workPct(10), LUMBERJACK),
    TAKES_IT_SLOW(Kind.DEBUFF, new Fx().workPct(-10), LUMBERJACK),
    STEADY_HANDS_FISHER(Kind.BUFF, new Fx().yieldPct(10), FISHER),
    ONE_WITH_THE_LAND(Kind.BUFF, new Fx().sanityResistPct(100).when(When.FARMING), FARMER),
    FORGOTTEN_BY_SOCIETY(Kind.BUFF, new Fx().cause(MimicSanityTraits.Cause.SOLITUDE, -100), HERMIT),
    PEOPLE_PLEASER(Kind.BUFF, new Fx().loyaltyPerDay(4), WAITER),
    IMMUNE_TO_BURNOUT(Kind.BUFF, new Fx().sanityResistPct(50).when(When.NIGHT), CRAFTER),
    /**
     * Four foe() calls add four separate map entries, each {2.0, 0}. foeDamage is 2.0 for each
     * animal, and with a break shift of 0, fearsFoe is false for all four.
     */
    TRACKERS_INSTINCT(Kind.BUFF, new Fx().foe(Foe.COW, 2.0, 0).foe(Foe.SHEEP, 2.0, 0).foe(Foe.PIG, 2.0, 0).foe(Foe.CHICKEN, 2.0, 0), HUNTER),
    /**
     * relFloor and relCeil are int bounds, -50 and 100 here, and count toward SOCIAL. Both read 0
     * on traits that never set them.
     */
    CONTENT_WITH_LESS(Kind.BUFF, new Fx().relFloor(-50).relCeil(100), LAZY),

    /**
     * madnessImmune adds NERVE. Among the song fields, songRep adds SOCIAL, songSanity adds NERVE,
     * and the pace, cooldown, per-set and per-day fields add WORK.
     */
    UNSHAKEABLE_RESOLVE(Kind.BUFF, new Fx().madnessImmune(), LEADER),
    BELOVED_ENTERTAINER(Kind.BUFF, new Fx().songRep(5), BARD),
    EMOTIONAL_RESONANCE(Kind.BUFF, new Fx().songSanity(15), BARD),
    HARD_TO_HEAR(Kind.DEBUFF, new Fx().songSanity(-10), BARD),
    QUICK_WITH_A_TUNE(Kind.BUFF, new Fx().songPacePct(-50), BARD),
    PERFECTIONIST(Kind.DEBUFF, new Fx().songPacePct(50), BARD),
    MELANCHOLIC_TUNES(Kind.DEBUFF, new Fx().songCooldownSec(60), BARD),
    EXTENSIVE_REPERTOIRE(Kind.BUFF, new Fx().songsPerSet(1), BARD),
    ONE_SONG_WONDER(Kind.DEBUFF, new Fx().songsPerDay(1), BARD),

    /**
     * stealDropPct adds WORK and stealSanity adds NERVE. REFORMED_TENDENCIES sets only
     * neverSteals, which also adds WORK.
     */
    CLUMSY_PICKPOCKET(Kind.DEBUFF, new Fx().stealDropPct(10), THIEF),
    GUILTY_CONSCIENCE(Kind.DEBUFF, new Fx().stealSanity(-10), THIEF),
    KNOWS_EVERY_ESCAPE_ROUTE(Kind.BUFF, new Fx().speedPct(10.0).when(When.JUST_STOLE), THIEF),
    OVERCONFIDENT_THIEF(Kind.DEBUFF, new Fx().speedPct(-10.0).when(When.JUST_STOLE), THIEF),
    REFORMED_TENDENCIES(Kind.BUFF, new Fx().neverSteals(), THIEF),
    /**
     * LONER sets a SOLITUDE cause and a -50 sanity resistance, both NERVE. Its single COMPANY tag
     * covers the whole bundle, cause included, so the enum cannot tag one effect apart from
     * another.
     */
    LONER(Kind.DEBUFF, new Fx().cause(MimicSanityTraits.Cause.SOLITUDE, -100).sanityResistPct(-50).when(When.COMPANY), THIEF),
    /**
     * OVERCOMMITS_TO_THE_KILL stores a whole-number damage of 5.0 with +50 damage taken and -25
     * attack speed, under JUST_ATTACKED. DAMAGE and HEALTH make it MIXED.
     */
    OVERCOMMITS_TO_THE_KILL(Kind.BUFF, new Fx().damage(5.0).damageTakenPct(50).attackSpeedPct(-25).when(When.JUST_ATTACKED), MERCENARY),

    CLAUSTROPHOBIC(Kind.DEBUFF, new Fx().workPct(-20).when(When.CRAMPED), MINER),
    OVERBURDENED(Kind.DEBUFF, new Fx().speedPct(-20).when(When.HEAVY_LOAD), MINER),

    /**
     * SORE_FEET sets sleeplessLoyalty (PURSE) and sleeplessRep (SOCIAL), so MIXED.
     */
    SORE_FEET(Kind.DEBUFF, new Fx().sleeplessLoyalty(-7).sleeplessRep(-5), WAITER),

    /**
     * These two flags say a value is rolled per mimic, but no rolled prey or curve is kept in this
     * enum. fearsRolledPrey adds DAMAGE and lockRolledCurve adds WORK.
     */
    SUPERSTITIOUS_ABOUT_CERTAIN_PREY(Kind.DEBUFF, new Fx().fearsRolledPrey(), HUNTER),
    ABSENT_MINDED(Kind.DEBUFF, new Fx().lockRolledCurve(), SCHOLAR),

    /**
     * when(ALONE) comes before cause() in the chain, but the order does not matter: the Fx has one
     * when field, and it covers the ALLIES cause too.
     */
    PREFERS_SOLITUDE(Kind.BUFF, new Fx().sanityGainPct(25).when(When.ALONE).cause(MimicSanityTraits.Cause.ALLIES, -100), HERMIT),
    /**
     * sanityPerMin and sanityCeiling add NERVE, while fleeHurtPct adds HEALTH.
     */
    PARANOID(Kind.DEBUFF, new Fx().sanityPerMin(-1), THIEF),
    SLOPPY_TRACKS(Kind.DEBUFF, new Fx().fleeHurtPct(5), THIEF),
    SUPERSTITIOUS_ABOUT_CAVES(Kind.DEBUFF, new Fx().sanityCeiling(75).when(When.MINING), MINER),

    /**
     * All three of these are plain flags that add WORK. A mimic with both QUICK_COUNTER and
     * SLOW_TO_CLOSE_A_DEAL would hold two opposite flags, each on its own trait.
     */
    NEVER_OFF_DUTY(Kind.BUFF, new Fx().neverSleeps(), GUARD),
    QUICK_COUNTER(Kind.BUFF, new Fx().acceptsFirstOffer(), MERCHANT),
    SLOW_TO_CLOSE_A_DEAL(Kind.DEBUFF, new Fx().refusesFirstOffer(), MERCHANT),

    /**
     * The mount fields add WORK. EARLY_MOUNT also sets followRange -3.0, which adds SIGHT, so it
     * is MIXED.
     */
    ONE_WITH_THE_HORSE(Kind.BUFF, new Fx().mountLingerSec(120), STABLE_MASTER),
    HERD_MENTALITY(Kind.BUFF, new Fx().mountShare(8), STABLE_MASTER),
    EARLY_MOUNT(Kind.DEBUFF, new Fx().mountFearsNight().followRange(-3.0).when(When.NIGHT), STABLE_MASTER),
    KICKED_ONE_TOO_MANY_TIMES(Kind.DEBUFF, new Fx().buckPct(25), STABLE_MASTER),
    NEVER_BUCKED_OFF(Kind.BUFF, new Fx().neverBucked(), STABLE_MASTER),

    /**
     * Passing MilitaryClass.ARCHER selects the long constructor. fits() now needs a listed role
     * and a class equal to ARCHER: fits(GUARD, ARCHER) is true, while fits(GUARD, null) and
     * fits(FARMER, ARCHER) are false.
     */
    CONTRACT_SNIPER(Kind.BUFF, new Fx().bowDrawPct(-25), MilitaryClass.ARCHER, MERCENARY, GUARD, HUNTER, LEADER),
    TWITCHY_TRIGGER_FINGER(Kind.DEBUFF, new Fx().bowDrawPct(50), MilitaryClass.ARCHER, MERCENARY, GUARD, HUNTER, LEADER),
    MARKSMAN(Kind.BUFF, new Fx().arrowDoublePct(25), MilitaryClass.ARCHER, MERCENARY, GUARD, HUNTER, LEADER),
    OVEREXTENDS_THE_SHOT(Kind.BUFF, new Fx().extraArrowPct(20), MilitaryClass.ARCHER, MERCENARY, GUARD, HUNTER, LEADER),
    ALWAYS_PREPARED(Kind.BUFF, new Fx().shootsWithoutArrows(), MilitaryClass.ARCHER, MERCENARY, GUARD, HUNTER, LEADER),
    /**
     * TROPHY_HUNTER has no military class, so fits(HUNTER, mc) is true for any mc, null included.
     */
    TROPHY_HUNTER(Kind.BUFF, new Fx().damage(1.0).bowDrawPct(-25), HUNTER),

    /**
     * The same four roles, this time paired with MilitaryClass.SHAMAN. Every potion and dosing
     * field here adds DAMAGE.
     */
    BATTLEFIELD_ALCHEMIST(Kind.BUFF, new Fx().potionCooldownPct(-25), MilitaryClass.SHAMAN, MERCENARY, GUARD, HUNTER, LEADER),
    WEAK_BREWS(Kind.DEBUFF, new Fx().potionPotency(-1), MilitaryClass.SHAMAN, MERCENARY, GUARD, HUNTER, LEADER),
    POISONED_BLADE(Kind.BUFF, new Fx().poisonBlade(1), MilitaryClass.SHAMAN, MERCENARY, GUARD, HUNTER, LEADER),
    TRAINED_IN_THE_OLD_WAYS(Kind.BUFF, new Fx().allyPotionSec(30), MilitaryClass.SHAMAN, MERCENARY, GUARD, HUNTER, LEADER),
    SELF_PRESERVATION_INSTINCT(Kind.BUFF, new Fx().selfDosesBoons(), MilitaryClass.SHAMAN, MERCENARY, GUARD, HUNTER, LEADER),
    RECKLESS_WITH_REAGENTS(Kind.DEBUFF, new Fx().selfDosesHexes(), MilitaryClass.SHAMAN, MERCENARY, GUARD, HUNTER, LEADER),

    /**
     * sanityGainPct adds NERVE. The COMPANY tag is the only thing that ties these Florist traits
     * to having company.
     */
    OVERLY_SENTIMENTAL(Kind.BUFF, new Fx().sanityGainPct(25).when(When.COMPANY), FLORIST),
    DISTANT_AND_PROFESSIONAL(Kind.DEBUFF, new Fx().sanityGainPct(-25).when(When.COMPANY), FLORIST),
    /**
     * Three effects under HAS_FRIEND: xpPct adds XP, and the two sanity fields add NERVE, so
     * MIXED.
     */
    KNOWS_EVERY_CUSTOMERS_FAVORITE(Kind.BUFF, new Fx().xpPct(25).sanityGainPct(25).sanityResistPct(25).when(When.HAS_FRIEND), FLORIST),
    /**
     * GREEN_BLESSING reaches WORK only through the wakeFlower flag, since its wake(25, 0, 0)
     * fields are not checked.
     */
    GREEN_BLESSING(Kind.BUFF, new Fx().wake(25, 0, 0).wakeFlower(), FLORIST),

    /**
     * killSanity and killHeal add NERVE. The kill drop percentages add WORK. preyBitePct and
     * missBigPreyPct add DAMAGE.
     */
    RESPECTS_THE_HUNT(Kind.BUFF, new Fx().killSanity(2).killHeal(2), HUNTER),
    TRAPPERS_KNOWLEDGE(Kind.BUFF, new Fx().killDoubleDropPct(25), HUNTER),
    WASTEFUL_KILLS(Kind.DEBUFF, new Fx().killNoDropPct(25), HUNTER),
    /**
     * HAUNTED_BY_THE_HUNT sets two fields that both add DAMAGE, so the result stays DAMAGE.
     */
    HAUNTED_BY_THE_HUNT(Kind.DEBUFF, new Fx().preyBitePct(20).attackSpeedPct(-20), HUNTER),
    OVERCONFIDENT(Kind.DEBUFF, new Fx().missBigPreyPct(50), HUNTER),
    ONE_WITH_THE_WILD(Kind.BUFF, new Fx().sanityGainPct(50).when(When.DAY), HUNTER),

    /**
     * dodgePct, missPct and rampDamagePer5s add DAMAGE, killXpPct adds XP, and the int
     * unpaidLoyalty adds PURSE.
     */
    BATTLE_TESTED_COMPOSURE(Kind.BUFF, new Fx().dodgePct(5.0), MERCENARY),
    RUSTY_TECHNIQUE(Kind.DEBUFF, new Fx().missPct(25), MERCENARY),
    VETERAN_OF_A_HUNDRED_BATTLES(Kind.BUFF, new Fx().rampDamagePer5s(0.10), MERCENARY),
    EFFICIENT_KILLER(Kind.BUFF, new Fx().killXpPct(25), MERCENARY),
    MONEY_OVER_LOYALTY(Kind.DEBUFF, new Fx().unpaidLoyalty(-2), MERCENARY),

    /**
     * All four heal fields here add NERVE, including healRegenPct and healCooldownSec.
     */
    BELOVED_HEALER(Kind.BUFF, new Fx().healSanityPatient(1.0), HEALER),
    OVERWHELMED_BY_SUFFERING(Kind.DEBUFF, new Fx().healSanitySelf(-5), HEALER),
    STEADY_UNDER_PRESSURE_HEALER(Kind.BUFF, new Fx().healSanitySelf(5.0), HEALER),
    HERBALISTS_TOUCH(Kind.BUFF, new Fx().healRegenPct(10.0), HEALER),
    LIMITED_REMEDIES(Kind.DEBUFF, new Fx().healCooldownSec(60), HEALER),

    /**
     * luckBonus and bitePct add WORK. bitePct is negative for the buff.
     */
    PATIENT_ANGLER(Kind.BUFF, new Fx().luckBonus(1), FISHER),
    LUCKY_LURE(Kind.BUFF, new Fx().luckBonus(1), FISHER),
    FISH_WHISPERER(Kind.BUFF, new Fx().bitePct(-25), FISHER),
    /**
     * noAttackWhileRiding adds DAMAGE, refusesBadWeather adds WORK, and loyaltySleptAlone adds
     * PURSE.
     */
    LANDLUBBER(Kind.DEBUFF, new Fx().noAttackWhileRiding(), FISHER),
    SUPERSTITIOUS(Kind.DEBUFF, new Fx().refusesBadWeather(), FISHER),
    QUIET_COMPANY(Kind.BUFF, new Fx().loyaltySleptAlone(3), FISHER),

    /**
     * nightShiftPct adds PURSE. DROUGHT_FEARS sets work and speed under HOT_BIOME, so it is MIXED.
     */
    WEATHERED_BY_THE_SEASONS(Kind.BUFF, new Fx().nightShiftPct(-50), FARMER),
    DROUGHT_FEARS(Kind.DEBUFF, new Fx().workPct(-20).speedPct(-10.0).when(When.HOT_BIOME), FARMER),
    RECKLESS_WITH_TOOLS(Kind.DEBUFF, new Fx().toolWearExtraPct(50), FARMER),
    SUPERSTITIOUS_ABOUT_PLANTING_TIMES(Kind.DEBUFF, new Fx().harvestLosesSeedPct(25), FARMER),

    /**
     * craftRewardPct adds WORK. UNDERAPPRECIATED's daily loyalty under ORDER_OTHER adds PURSE.
     */
    PROUD_OF_THE_CRAFT(Kind.BUFF, new Fx().craftRewardPct(1), CRAFTER),
    UNDERAPPRECIATED(Kind.DEBUFF, new Fx().loyaltyPerDay(-2).when(When.ORDER_OTHER), CRAFTER),

    /**
     * pickLosePct adds WORK and natureHurtPct adds HEALTH. witnessHurt stores a sanity value
     * (NERVE) and a damage value (DAMAGE), so GENTLE_SOUL is MIXED.
     */
    DELICATE_TOUCH(Kind.DEBUFF, new Fx().pickLosePct(5), FLORIST),
    THORN_PRICKED(Kind.DEBUFF, new Fx().natureHurtPct(10), FLORIST),
    GENTLE_SOUL(Kind.DEBUFF, new Fx().witnessHurt(5, -0.50), FLORIST),

    /**
     * ignoresSneak, neverArrests and instantArrestPct are all DAMAGE fields.
     */
    UNFOOLED_BY_STEALTH(Kind.BUFF, new Fx().ignoresSneak(), GUARD),
    CORRUPTIBLE(Kind.DEBUFF, new Fx().neverArrests(), GUARD),
    SHORT_TEMPERED_WITH_THIEVES(Kind.DEBUFF, new Fx().instantArrestPct(10), GUARD),

    /**
     * ANIMAL_WHISPERER sets speed and armor, so MIXED. QUICK_TAMER's flag and RECKLESS_BREEDER's
     * percentage add WORK. defendsAnimals adds DAMAGE.
     */
    ANIMAL_WHISPERER(Kind.BUFF, new Fx().speedPct(10.0).armor(1.0).when(When.ANIMALS_NEAR), STABLE_MASTER),
    TERRIFIED_OF_LARGE_ANIMALS(Kind.DEBUFF, new Fx().workPct(-25).speedPct(-10.0).when(When.BIG_ANIMALS_NEAR), STABLE_MASTER),
    FARRIERS_HANDS(Kind.BUFF, new Fx().workPct(10).sanityResistPct(10).when(When.METAL_ARMOUR), STABLE_MASTER),
    QUICK_TAMER(Kind.BUFF, new Fx().instantTame(), STABLE_MASTER),
    RECKLESS_BREEDER(Kind.DEBUFF, new Fx().breedWastePct(25), STABLE_MASTER),
    OVERPROTECTIVE_OF_THE_HERD(Kind.DEBUFF, new Fx().defendsAnimals(), STABLE_MASTER),

    /**
     * buildReach is an int (1 or 2). It and the placement, bonemeal, instant-grow and till-and-sow
     * fields all add WORK.
     */
    STEADY_HANDS_BUILDER(Kind.BUFF, new Fx().buildReach(1), BUILDER),
    MASTER_ARCHITECT(Kind.BUFF, new Fx().buildReach(2), BUILDER),
    METICULOUS_PLANNED(Kind.BUFF, new Fx().placeSavePct(10), BUILDER),
    BUTTERFINGERS_BUILDER(Kind.DEBUFF, new Fx().placeWastePct(10), BUILDER),
    OVERPLANTS(Kind.DEBUFF, new Fx().bonemealFailPct(25), FARMER),
    SALT_OF_THE_EARTH(Kind.BUFF, new Fx().instantGrowPct(25), FARMER),
    SCARECROWS_FRIEND(Kind.BUFF, new Fx().tillsAndSows(), FARMER),

    /**
     * forgeLoyaltyPct adds PURSE. upgradeTierPct stores a fraction, 0.05, and adds WORK.
     */
    PROUD_OF_THE_FORGE(Kind.BUFF, new Fx().forgeLoyaltyPct(5.0), BLACKSMITH),
    OVERWORKED_SMITH(Kind.DEBUFF, new Fx().forgeLoyaltyPct(-5.0), BLACKSMITH),
    INNOVATIVE_SMITHING(Kind.BUFF, new Fx().upgradeTierPct(0.05), BLACKSMITH),

    /**
     * seesThroughWalls adds SIGHT and relAuthorityPct adds SOCIAL. ELOQUENT_SPEAKER sets talkXp
     * (XP) and relMimicPct (SOCIAL), so MIXED.
     */
    SEES_THROUGH_WALLS(Kind.BUFF, new Fx().seesThroughWalls(), GUARD),
    DISTRUSTFUL_OF_AUTHORITY(Kind.DEBUFF, new Fx().relAuthorityPct(-50.0), MERCENARY),
    ELOQUENT_SPEAKER(Kind.BUFF, new Fx().talkXp(0.10).relMimicPct(20), SCHOLAR),
    KEEPER_OF_KNOWLEDGE(Kind.BUFF, new Fx().levelHeadStartPct(1.0), SCHOLAR),
    LEGACY_OF_LEARNING(Kind.BUFF, new Fx().levelCapBonus(10), SCHOLAR),
    CHARMING_ARRANGEMENTS(Kind.BUFF, new Fx().talkXp(0.25), FLORIST),

    /**
     * QUICK_WITH_ORDERS reuses the ORDER_HAUL tag. dropItemPct and pickupRange add PACK, and
     * noLoyaltyWhenPaid adds PURSE.
     */
    QUICK_WITH_ORDERS(Kind.BUFF, new Fx().speedPct(10.0).when(When.ORDER_HAUL), WAITER),
    BUTTERFINGERS_WAITER(Kind.DEBUFF, new Fx().dropItemPct(2), WAITER),
    REMEMBERS_EVERYTHING(Kind.BUFF, new Fx().pickupRange(3), WAITER),
    UNDERPAID_AND_KNOWS_IT(Kind.DEBUFF, new Fx().noLoyaltyWhenPaid(), WAITER),

    /**
     * The axe fields add WORK. KNOWS_THE_FOREST sets followRange and speed under IN_FOREST, so
     * MIXED.
     */
    DULL_AXE(Kind.DEBUFF, new Fx().axeWasteExtraPct(10), LUMBERJACK),
    CARELESS_WITH_THE_AXE(Kind.DEBUFF, new Fx().forgetsAxePct(5), LUMBERJACK),
    KNOWS_THE_FOREST(Kind.BUFF, new Fx().followRange(2.0).speedPct(7.0).when(When.IN_FOREST), LUMBERJACK),
    ONE_WITH_THE_FOREST(Kind.BUFF, new Fx().sanityResistPct(50).when(When.IN_FOREST), LUMBERJACK),

    /**
     * The stealth and aggression fields all add DAMAGE. MAKES_TO_HIDE sets two of them and stays
     * DAMAGE.
     */
    SILENT_STALKER(Kind.BUFF, new Fx().crouchInvisible(), HUNTER),
    BLOODLUST(Kind.DEBUFF, new Fx().noticedFartherBy(6), HUNTER),
    EXHAUSTED_FROM_THE_CHASE(Kind.DEBUFF, new Fx().speedPct(-20).when(When.FLEEING), HUNTER),
    SHORT_FUSE(Kind.DEBUFF, new Fx().attacksOnSight(), MERCENARY),
    MAKES_TO_HIDE(Kind.BUFF, new Fx().invisibilityPct(50).invisAttacks(1), MERCENARY),
    TRIGGER_HAPPY(Kind.DEBUFF, new Fx().attacksHatedAt(-25), GUARD),
    FEARED_BY_CRIMINALS(Kind.BUFF, new Fx().speedPct(10.0).when(When.THIEF_NEAR), GUARD),
    MASTER_OF_DISGUISE(Kind.BUFF, new Fx().disguised(), THIEF),

    /**
     * healthPerMin adds HEALTH and unseenInMines adds DAMAGE.
     */
    COAL_DUST_LUNGS(Kind.DEBUFF, new Fx().healthPerMin(-2.0).when(When.MINING), MINER),
    DARK_FRIEND(Kind.BUFF, new Fx().unseenInMines(), MINER),

    /**
     * cookSanity adds NERVE. HATES_CUSTOMERS sets work and speed under OUTSIDERS_NEAR, so MIXED.
     */
    CALM_IN_THE_KITCHEN(Kind.BUFF, new Fx().cookSanity(1.0), COOK),
    HATES_CUSTOMERS(Kind.DEBUFF, new Fx().workPct(-10).speedPct(-5.0).when(When.OUTSIDERS_NEAR), COOK),

    /**
     * forageSeedPct adds WORK. hireRep and desertRep are int reputation deltas and add SOCIAL.
     */
    FORAGING_INSTINCT(Kind.BUFF, new Fx().forageSeedPct(25), HERMIT),
    UNKEMPT_APPEARANCE(Kind.DEBUFF, new Fx().hireRep(-10), HERMIT),
    CANT_BE_BOTHERED_TO_LEAVE(Kind.DEBUFF, new Fx().desertRep(-15), LAZY),

    /**
     * refusesGifts and bardRivalRep add SOCIAL.
     */
    FEARED_NOT_LOVED(Kind.DEBUFF, new Fx().refusesGifts(), LEADER),
    RIVALRY_WITH_OTHER_BARDS(Kind.DEBUFF, new Fx().bardRivalRep(-20), BARD),

    /**
     * EYE_FOR_BEAUTY sets two price fields that both add PURSE, so it stays PURSE.
     */
    EYE_FOR_BEAUTY(Kind.BUFF, new Fx().flowerPricePct(25).otherPricePct(-25), FLORIST),
    BAD_GUESSER(Kind.DEBUFF, new Fx().fishPricePct(-25), FISHER),
    SLOW_PICKER(Kind.DEBUFF, new Fx().picksOneAtATime(), CRAFTER),
    BLOOMS_IN_ADVERSITY(Kind.BUFF, new Fx().workPct(10).sanityResistPct(10).when(When.NEAR_PLANTS), FLORIST),
    /**
     * craftsBackToBack adds WORK. craftGapTicks is an int tick count (20 here, 40 for
     * CREATIVE_BLOCK) and adds WORK. onlyOneStudent adds XP.
     */
    ORGANIZED_WORKSHOP(Kind.BUFF, new Fx().craftsBackToBack(), CRAFTER),
    TRADITIONALIST(Kind.DEBUFF, new Fx().craftGapTicks(20), CRAFTER),
    UNKNOWN_TEACHER(Kind.DEBUFF, new Fx().onlyOneStudent(), SCHOLAR),

    /**
     * tillPct stores -90 for the buff and adds WORK.
     */
    KNOWS_THE_SOIL(Kind.BUFF, new Fx().tillPct(-90), FARMER),
    CREATIVE_BLOCK(Kind.DEBUFF, new Fx().craftGapTicks(40), CRAFTER),
    /**
     * humanFoe stores a damage value and a resistance percentage, 1.0 and 10. Either one adds
     * DAMAGE.
     */
    PROFESSIONAL_DETACHMENT(Kind.BUFF, new Fx().humanFoe(1.0, 10), MERCENARY),

    /**
     * reportPrecision is an int, ±1, and adds SIGHT. followerSanityPct adds NERVE.
     */
    KEEN_NAVIGATOR(Kind.BUFF, new Fx().reportPrecision(1), EXPLORER),
    GETS_LOST_EASILY(Kind.DEBUFF, new Fx().reportPrecision(-1), EXPLORER),
    WELL_TRAVELED_STORYTELLER(Kind.BUFF, new Fx().followerSanityPct(50.0), EXPLORER),
    STANDOFFISH_LONER(Kind.DEBUFF, new Fx().followerSanityPct(-50.0), EXPLORER),

    /**
     * sellsFactionStores adds PURSE, and firstImpression (±10) adds SOCIAL. The semicolon closes
     * the constant list.
     */
    CORRUPT_LEADERSHIP(Kind.DEBUFF, new Fx().sellsFactionStores(), LEADER),
    DIPLOMATIC(Kind.BUFF, new Fx().firstImpression(10), LEADER),
    RELUCTANT_LEADER(Kind.DEBUFF, new Fx().firstImpression(-10), LEADER);

    /**
     * The kind is declared per constant and not derived from the Fx, so isBuff() can disagree with
     * the signs of the effects.
     */
    private final Kind kind;

    /**
     * Each constant owns the Fx built in its argument list. Every effect getter below reads from
     * it.
     */
    private final Fx fx;

    /**
     * Copied from the constructor's varargs into a fresh EnumSet. Empty means universal, and the
     * set is filled only in the constructor.
     */
    private final EnumSet<MimicRole> roles;

    /**
     * Null for every constant that uses the short constructor. fits() treats null as accepting any
     * class.
     */
    private final MilitaryClass military;

    public enum Kind {
        BUFF, DEBUFF
    }

    /**
     * The stat curve that lock() pins. category() maps SPEED, WORK and INVENTORY to SPEED, WORK
     * and PACK.
     */
    public enum Curve {
        SPEED, WORK, INVENTORY
    }

    /**
     * An Fx carries at most one When, set by when(). A trait that never calls it returns null from
     * when().
     */
    public enum When {
        NIGHT, DAY, COMPANY, ALONE, SHELTERED, RIDING, ON_FOOT, UNDERGROUND, HIGH_UP, UNHIRED, HAS_FRIEND, HOT_BIOME, IN_FOREST, FLEEING, THIEF_NEAR, OUTSIDERS_NEAR, NEAR_PLANTS, ANIMALS_NEAR, BIG_ANIMALS_NEAR, METAL_ARMOUR, ORDER_OTHER, JUST_ATTACKED, JUST_STOLE, CRAMPED, HEAVY_LOAD, HOLDING_BOOK, RAINING, AXE_IN_HAND, TODAY, ORDER_GUARD, ORDER_GATHER, ORDER_HAUL, ORDER_CRAFT, MINING, FARMING, CHOPPING, FISHING, COOKING, CRAFTING, SMITHING, BUILDING, HEALING, ANIMALS, TRADING, PERFORMING
    }

    /**
     * The declaration order is part of the contract: livestock() splits hostiles from animals at
     * CHICKEN, so a new hostile added after CHICKEN would count as livestock.
     */
    public enum Foe {
        CREEPER, ZOMBIE, SKELETON, SPIDER, ENDERMAN, WITCH, CHICKEN, COW, PIG, SHEEP;

        /**
         * Compares ordinals: CHICKEN, COW, PIG and SHEEP give true, and CREEPER through WITCH give
         * false.
         */
        public boolean livestock() {
            return ordinal() >= CHICKEN.ordinal();
        }
    }

    /**
     * MIXED and OTHER are never rolled directly. category() returns MIXED when more than one
     * category matches and OTHER when none does.
     */
    public enum Category {
        HEALTH, SPEED, DAMAGE, SIGHT, ARMOUR, WORK, XP, PURSE, PACK, NERVE, SOCIAL, MIXED, OTHER
    }

    /**
     * A mutable builder: each setter writes its field and returns this. Fields are
     * package-private, start at zero, false or null, and are read by the enum's getters.
     */
    public static final class Fx {

        /**
         * Flat stat values read back by same-named getters. speedPct is a percentage and the rest
         * are used as given.
         */
        double hp, damage, followRange, armor, speedPct, knockback;

        /**
         * A sanity percentage per cause, filled by cause(). An empty map means the trait touches
         * no cause, which touchesCause() reports as false.
         */
        final EnumMap<MimicSanityTraits.Cause, Double> causes = new EnumMap<>(MimicSanityTraits.Cause.class);

        /**
         * The single condition for the whole bundle. It is null unless when() was called.
         */
        When when;

        /**
         * wakeChance is written only by wake(), along with wakeSanity and wakeHealth below.
         */
        int devotionAt, devotionLapse, moodDivisor, slanderThreshold, wakeChance;

        /**
         * wakeSanity and wakeHealth come only from wake(). potionPct and regenPct have their own
         * setters.
         */
        double wakeSanity, wakeHealth, potionPct, regenPct;

        int moodBaseline;

        double driftRatePct;

        int driftBound;

        double yieldPct, damageTakenPct, pricePct, craftSavePct, craftWastePct;

        double healBonusHp;

        double fireTakenPct;

        double relMimicPct, fallPct, jumpPct, perLevelSpeedPct, perLevelWorkPct;

        double perLevelDamage, levelInvPct;

        /**
         * attackSpeedPct adds DAMAGE in category(). The output-loss and craft-chance fields add
         * WORK.
         */
        double attackSpeedPct, loseOutputPct, loseOneOutputPct, craftDoublePct, craftDamagedPct;

        double mineHurtPct, mineLuckPct;

        boolean skipsOrders;

        /**
         * Any non-zero aura value here, or auraRepPerDay, makes isAura() true.
         */
        double auraWorkPct, auraSpeedPct, auraXpPct, auraDamage, auraSanityPerMin, auraSanityPerDay;

        /**
         * Null unless lock() was called. A second lock() call would replace the first Curve.
         */
        Curve locked;

        /**
         * Each value is a two-element array: index 0 holds damage and index 1 holds breakShift, as
         * read by foeDamage() and foeBreakShift().
         */
        final EnumMap<Foe, double[]> foes = new EnumMap<>(Foe.class);

        /**
         * Flags with no value. Either one adds DAMAGE even when the foes map is empty.
         */
        boolean fearlessHostiles, fearlessLivestock;

        double orderedBreakPct, repNudgePct, caughtPct, slanderCooldownPct;

        boolean neverSlanders;

        double workPct, xpPct, sanityResistPct, relPlayerPct;

        int hireCost, loyaltyPerDay, invSlots, courage;

        double sightCap, potionBadPct;

        boolean neverFree;

        int coinsPerDay, auraRepPerDay;

        /**
         * Int bounds on relations. 0 is both the default and the value that category() reads as
         * unset.
         */
        int relFloor, relCeil;

        double xpPerDay, sanityPerDay;

        boolean madnessImmune;

        double sanityGainPct, stealDropPct, stealSanity;

        boolean neverSteals;

        int songRep;

        int songCooldownSec, songsPerSet, songsPerDay;

        double songSanity, songPacePct;

        int sleeplessLoyalty, sleeplessRep;

        /**
         * These flags only mark that a per-mimic roll applies. The rolled prey or curve is not
         * stored in Fx.
         */
        boolean fearsRolledPrey, lockRolledCurve;

        double sanityPerMin, sanityCeiling, fleeHurtPct, buckPct;

        boolean neverSleeps, acceptsFirstOffer, refusesFirstOffer, mountFearsNight, neverBucked;

        int mountLingerSec, mountShare;

        double bowDrawPct, arrowDoublePct, extraArrowPct, potionCooldownPct;

        int potionPotency, poisonBlade, allyPotionSec;

        boolean shootsWithoutArrows, selfDosesBoons, selfDosesHexes;

        double killXpPct, killNoDropPct, killDoubleDropPct, killSanity, killHeal;

        double dodgePct, missPct, missBigPreyPct, preyBitePct, rampDamagePer5s;

        int unpaidLoyalty;

        boolean wakeFlower;

        double healSanityPatient, healSanitySelf, healRegenPct;

        int healCooldownSec;

        int luckBonus, loyaltySleptAlone;

        double bitePct, nightShiftPct;

        boolean noAttackWhileRiding, refusesBadWeather;

        double toolWearExtraPct, harvestLosesSeedPct, craftRewardPct, pickLosePct, natureHurtPct, breedWastePct;

        boolean instantTame;

        boolean ignoresSneak, neverArrests, defendsAnimals;

        /**
         * Both witnessHurt fields are written together by witnessHurt(), and each adds a different
         * category.
         */
        double instantArrestPct, witnessHurtSanity, witnessHurtDamage;

        double placeWastePct, placeSavePct, bonemealFailPct, instantGrowPct;

        boolean tillsAndSows;

        double forgeLoyaltyPct, upgradeTierPct;

        double relAuthorityPct;

        int buildReach;

        boolean seesThroughWalls;

        double talkXp, levelHeadStartPct;

        int levelCapBonus;

        double dropItemPct;

        int pickupRange;

        boolean noLoyaltyWhenPaid;

        double axeWasteExtraPct, forgetsAxePct;

        boolean crouchInvisible;

        double invisibilityPct;

        int invisAttacks;

        int noticedFartherBy;

        boolean attacksOnSight;

        int attacksHatedAt;

        boolean disguised;

        double healthPerMin;

        boolean unseenInMines;

        double cookSanity;

        double forageSeedPct;

        int hireRep;

        int desertRep;

        boolean refusesGifts;

        int bardRivalRep;

        double flowerPricePct, otherPricePct, fishPricePct;

        boolean picksOneAtATime;

        int craftGapTicks;

        boolean craftsBackToBack, onlyOneStudent;

        double tillPct;

        /**
         * Written together by humanFoe() and read by humanFoeDamage() and humanFoeResistPct().
         */
        double humanFoeDamage, humanFoeResistPct;

        int reportPrecision;

        double followerSanityPct;

        boolean sellsFactionStores;

        int firstImpression;

        /**
         * Every value setter overwrites its field, so calling one twice keeps only the last value.
         * cause() is the one that accumulates.
         */
        public Fx hp(double v) {
            hp = v;
            return this;
        }

        public Fx speedPct(double v) {
            speedPct = v;
            return this;
        }

        public Fx damage(double v) {
            damage = v;
            return this;
        }

        public Fx followRange(double v) {
            followRange = v;
            return this;
        }

        public Fx armor(double v) {
            armor = v;
            return this;
        }

        public Fx knockback(double v) {
            knockback = v;
            return this;
        }

        /**
         * merge() with Double::sum adds to any value already present for the cause, so
         * cause(DARKNESS, -100).cause(DARKNESS, 25) leaves -75. A new key is stored as given.
         */
        public Fx cause(MimicSanityTraits.Cause c, double pct) {
            causes.merge(c, pct, Double::sum);
            return this;
        }

        /**
         * Overwrites the single tag, so in a chain with two when() calls the later one wins for
         * every effect in the bundle.
         */
        public Fx when(When w) {
            when = w;
            return this;
        }

        public Fx devotionAt(int delta) {
            devotionAt = delta;
            return this;
        }

        public Fx devotionLapse(int delta) {
            devotionLapse = delta;
            return this;
        }

        public Fx moodDivisor(int delta) {
            moodDivisor = delta;
            return this;
        }

        public Fx orderedBreakPct(double d) {
            orderedBreakPct = d;
            return this;
        }

        public Fx repNudgePct(double d) {
            repNudgePct = d;
            return this;
        }

        public Fx caughtPct(double d) {
            caughtPct = d;
            return this;
        }

        public Fx slanderThreshold(int d) {
            slanderThreshold = d;
            return this;
        }

        public Fx slanderCooldownPct(double d) {
            slanderCooldownPct = d;
            return this;
        }

        /**
         * Each no-argument flag setter in Fx only sets its flag to true. None of them clears a
         * flag.
         */
        public Fx neverSlanders() {
            neverSlanders = true;
            return this;
        }

        /**
         * Sets three fields from one call. RESTLESS_NIGHT's wake(10, 0, 0) stores chance 10 with
         * zero sanity and zero health.
         */
        public Fx wake(int chance, double sanity, double health) {
            wakeChance = chance;
            wakeSanity = sanity;
            wakeHealth = health;
            return this;
        }

        /**
         * Allocates a new {damage, breakShift} array per call. put() replaces any earlier entry
         * for the same Foe instead of summing, unlike cause().
         */
        public Fx foe(Foe f, double damage, double breakShift) {
            foes.put(f, new double[]{damage, breakShift});
            return this;
        }

        public Fx potionPct(double v) {
            potionPct = v;
            return this;
        }

        public Fx potionBadPct(double v) {
            potionBadPct = v;
            return this;
        }

        /**
         * The value is stored as given. BLIND_EYES passes 2.0, and sightCap() returns 0.0 for
         * traits that never set it.
         */
        public Fx sightCap(double blocks) {
            sightCap = blocks;
            return this;
        }

        public Fx neverFree() {
            neverFree = true;
            return this;
        }

        public Fx coinsPerDay(int v) {
            coinsPerDay = v;
            return this;
        }

        public Fx xpPerDay(double v) {
            xpPerDay = v;
            return this;
        }

        public Fx sanityPerDay(double v) {
            sanityPerDay = v;
            return this;
        }

        public Fx auraRepPerDay(int v) {
            auraRepPerDay = v;
            return this;
        }

        public Fx relFloor(int v) {
            relFloor = v;
            return this;
        }

        public Fx relCeil(int v) {
            relCeil = v;
            return this;
        }

        public Fx madnessImmune() {
            madnessImmune = true;
            return this;
        }

        public Fx sanityGainPct(double v) {
            sanityGainPct = v;
            return this;
        }

        public Fx stealDropPct(double v) {
            stealDropPct = v;
            return this;
        }

        public Fx stealSanity(double v) {
            stealSanity = v;
            return this;
        }

        public Fx neverSteals() {
            neverSteals = true;
            return this;
        }

        public Fx songRep(int v) {
            songRep = v;
            return this;
        }

        public Fx songSanity(double v) {
            songSanity = v;
            return this;
        }

        public Fx songPacePct(double v) {
            songPacePct = v;
            return this;
        }

        public Fx songCooldownSec(int v) {
            songCooldownSec = v;
            return this;
        }

        public Fx songsPerSet(int v) {
            songsPerSet = v;
            return this;
        }

        public Fx songsPerDay(int v) {
            songsPerDay = v;
            return this;
        }

        public Fx sleeplessLoyalty(int v) {
            sleeplessLoyalty = v;
            return this;
        }

        public Fx sleeplessRep(int v) {
            sleeplessRep = v;
            return this;
        }

        public Fx fearsRolledPrey() {
            fearsRolledPrey = true;
            return this;
        }

        public Fx lockRolledCurve() {
            lockRolledCurve = true;
            return this;
        }

        public Fx sanityPerMin(double v) {
            sanityPerMin = v;
            return this;
        }

        public Fx sanityCeiling(double v) {
            sanityCeiling = v;
            return this;
        }

        public Fx fleeHurtPct(double v) {
            fleeHurtPct = v;
            return this;
        }

        public Fx neverSleeps() {
            neverSleeps = true;
            return this;
        }

        public Fx acceptsFirstOffer() {
            acceptsFirstOffer = true;
            return this;
        }

        public Fx refusesFirstOffer() {
            refusesFirstOffer = true;
            return this;
        }

        public Fx mountLingerSec(int v) {
            mountLingerSec = v;
            return this;
        }

        public Fx mountShare(int v) {
            mountShare = v;
            return this;
        }

        public Fx mountFearsNight() {
            mountFearsNight = true;
            return this;
        }

        public Fx buckPct(double v) {
            buckPct = v;
            return this;
        }

        public Fx neverBucked() {
            neverBucked = true;
            return this;
        }

        public Fx bowDrawPct(double v) {
            bowDrawPct = v;
            return this;
        }

        public Fx arrowDoublePct(double v) {
            arrowDoublePct = v;
            return this;
        }

        public Fx extraArrowPct(double v) {
            extraArrowPct = v;
            return this;
        }

        public Fx shootsWithoutArrows() {
            shootsWithoutArrows = true;
            return this;
        }

        public Fx potionCooldownPct(double v) {
            potionCooldownPct = v;
            return this;
        }

        public Fx potionPotency(int v) {
            potionPotency = v;
            return this;
        }

        /**
         * Stores the int amplifier as given. POISONED_BLADE passes 1, and the default 0 is what
         * category() reads as no poison.
         */
        public Fx poisonBlade(int amp) {
            poisonBlade = amp;
            return this;
        }

        public Fx allyPotionSec(int v) {
            allyPotionSec = v;
            return this;
        }

        public Fx selfDosesBoons() {
            selfDosesBoons = true;
            return this;
        }

        public Fx selfDosesHexes() {
            selfDosesHexes = true;
            return this;
        }

        public Fx killXpPct(double v) {
            killXpPct = v;
            return this;
        }

        public Fx killNoDropPct(double v) {
            killNoDropPct = v;
            return this;
        }

        public Fx killDoubleDropPct(double v) {
            killDoubleDropPct = v;
            return this;
        }

        public Fx killSanity(double v) {
            killSanity = v;
            return this;
        }

        public Fx killHeal(double v) {
            killHeal = v;
            return this;
        }

        public Fx missPct(double v) {
            missPct = v;
            return this;
        }

        public Fx missBigPreyPct(double v) {
            missBigPreyPct = v;
            return this;
        }

        public Fx preyBitePct(double v) {
            preyBitePct = v;
            return this;
        }

        public Fx dodgePct(double v) {
            dodgePct = v;
            return this;
        }

        public Fx rampDamagePer5s(double v) {
            rampDamagePer5s = v;
            return this;
        }

        public Fx unpaidLoyalty(int v) {
            unpaidLoyalty = v;
            return this;
        }

        public Fx wakeFlower() {
            wakeFlower = true;
            return this;
        }

        public Fx healSanityPatient(double v) {
            healSanityPatient = v;
            return this;
        }

        public Fx healSanitySelf(double v) {
            healSanitySelf = v;
            return this;
        }

        public Fx healRegenPct(double v) {
            healRegenPct = v;
            return this;
        }

        public Fx healCooldownSec(int v) {
            healCooldownSec = v;
            return this;
        }

        public Fx luckBonus(int v) {
            luckBonus = v;
            return this;
        }

        public Fx bitePct(double v) {
            bitePct = v;
            return this;
        }

        public Fx noAttackWhileRiding() {
            noAttackWhileRiding = true;
            return this;
        }

        public Fx refusesBadWeather() {
            refusesBadWeather = true;
            return this;
        }

        public Fx loyaltySleptAlone(int v) {
            loyaltySleptAlone = v;
            return this;
        }

        public Fx nightShiftPct(double v) {
            nightShiftPct = v;
            return this;
        }

        public Fx toolWearExtraPct(double v) {
            toolWearExtraPct = v;
            return this;
        }

        public Fx harvestLosesSeedPct(double v) {
            harvestLosesSeedPct = v;
            return this;
        }

        public Fx craftRewardPct(double v) {
            craftRewardPct = v;
            return this;
        }

        public Fx pickLosePct(double v) {
            pickLosePct = v;
            return this;
        }

        public Fx natureHurtPct(double v) {
            natureHurtPct = v;
            return this;
        }

        public Fx breedWastePct(double v) {
            breedWastePct = v;
            return this;
        }

        public Fx instantTame() {
            instantTame = true;
            return this;
        }

        public Fx ignoresSneak() {
            ignoresSneak = true;
            return this;
        }

        public Fx neverArrests() {
            neverArrests = true;
            return this;
        }

        public Fx instantArrestPct(double v) {
            instantArrestPct = v;
            return this;
        }

        /**
         * Splits its two arguments into two fields. The sanity part adds NERVE and the damage part
         * adds DAMAGE, so GENTLE_SOUL's (5, -0.50) reads as MIXED.
         */
        public Fx witnessHurt(double sanityPct, double damage) {
            witnessHurtSanity = sanityPct;
            witnessHurtDamage = damage;
            return this;
        }

        public Fx defendsAnimals() {
            defendsAnimals = true;
            return this;
        }

        public Fx buildReach(int v) {
            buildReach = v;
            return this;
        }

        public Fx placeWastePct(double v) {
            placeWastePct = v;
            return this;
        }

        public Fx placeSavePct(double v) {
            placeSavePct = v;
            return this;
        }

        public Fx bonemealFailPct(double v) {
            bonemealFailPct = v;
            return this;
        }

        public Fx instantGrowPct(double v) {
            instantGrowPct = v;
            return this;
        }

        public Fx tillsAndSows() {
            tillsAndSows = true;
            return this;
        }

        public Fx forgeLoyaltyPct(double v) {
            forgeLoyaltyPct = v;
            return this;
        }

        public Fx upgradeTierPct(double v) {
            upgradeTierPct = v;
            return this;
        }

        public Fx relAuthorityPct(double v) {
            relAuthorityPct = v;
            return this;
        }

        public Fx seesThroughWalls() {
            seesThroughWalls = true;
            return this;
        }

        public Fx talkXp(double v) {
            talkXp = v;
            return this;
        }

        public Fx levelHeadStartPct(double v) {
            levelHeadStartPct = v;
            return this;
        }

        public Fx levelCapBonus(int v) {
            levelCapBonus = v;
            return this;
        }

        public Fx dropItemPct(double v) {
            dropItemPct = v;
            return this;
        }

        public Fx pickupRange(int v) {
            pickupRange = v;
            return this;
        }

        public Fx noLoyaltyWhenPaid() {
            noLoyaltyWhenPaid = true;
            return this;
        }

        public Fx axeWasteExtraPct(double v) {
            axeWasteExtraPct = v;
            return this;
        }

        public Fx forgetsAxePct(double v) {
            forgetsAxePct = v;
            return this;
        }

        public Fx crouchInvisible() {
            crouchInvisible = true;
            return this;
        }

        public Fx invisibilityPct(double v) {
            invisibilityPct = v;
            return this;
        }

        public Fx invisAttacks(int v) {
            invisAttacks = v;
            return this;
        }

        public Fx noticedFartherBy(int v) {
            noticedFartherBy = v;
            return this;
        }

        public Fx attacksOnSight() {
            attacksOnSight = true;
            return this;
        }

        public Fx attacksHatedAt(int v) {
            attacksHatedAt = v;
            return this;
        }

        public Fx disguised() {
            disguised = true;
            return this;
        }

        public Fx healthPerMin(double v) {
            healthPerMin = v;
            return this;
        }

        public Fx unseenInMines() {
            unseenInMines = true;
            return this;
        }

        public Fx cookSanity(double v) {
            cookSanity = v;
            return this;
        }

        public Fx forageSeedPct(double v) {
            forageSeedPct = v;
            return this;
        }

        public Fx hireRep(int v) {
            hireRep = v;
            return this;
        }

        public Fx desertRep(int v) {
            desertRep = v;
            return this;
        }

        public Fx refusesGifts() {
            refusesGifts = true;
            return this;
        }

        public Fx bardRivalRep(int v) {
            bardRivalRep = v;
            return this;
        }

        public Fx flowerPricePct(double v) {
            flowerPricePct = v;
            return this;
        }

        public Fx otherPricePct(double v) {
            otherPricePct = v;
            return this;
        }

        public Fx fishPricePct(double v) {
            fishPricePct = v;
            return this;
        }

        public Fx picksOneAtATime() {
            picksOneAtATime = true;
            return this;
        }

        public Fx craftGapTicks(int v) {
            craftGapTicks = v;
            return this;
        }

        public Fx craftsBackToBack() {
            craftsBackToBack = true;
            return this;
        }

        public Fx onlyOneStudent() {
            onlyOneStudent = true;
            return this;
        }

        public Fx tillPct(double v) {
            tillPct = v;
            return this;
        }

        /**
         * Both values count toward DAMAGE in category(), whichever one is non-zero.
         */
        public Fx humanFoe(double damage, double resistPct) {
            humanFoeDamage = damage;
            humanFoeResistPct = resistPct;
            return this;
        }

        public Fx reportPrecision(int v) {
            reportPrecision = v;
            return this;
        }

        public Fx followerSanityPct(double v) {
            followerSanityPct = v;
            return this;
        }

        public Fx sellsFactionStores() {
            sellsFactionStores = true;
            return this;
        }

        public Fx firstImpression(int v) {
            firstImpression = v;
            return this;
        }

        public Fx driftRatePct(double v) {
            driftRatePct = v;
            return this;
        }

        public Fx driftBound(int v) {
            driftBound = v;
            return this;
        }

        public Fx yieldPct(double v) {
            yieldPct = v;
            return this;
        }

        public Fx pricePct(double v) {
            pricePct = v;
            return this;
        }

        public Fx craftSavePct(double v) {
            craftSavePct = v;
            return this;
        }

        public Fx craftWastePct(double v) {
            craftWastePct = v;
            return this;
        }

        public Fx healBonusHp(double v) {
            healBonusHp = v;
            return this;
        }

        public Fx attackSpeedPct(double v) {
            attackSpeedPct = v;
            return this;
        }

        public Fx auraWorkPct(double v) {
            auraWorkPct = v;
            return this;
        }

        public Fx auraSpeedPct(double v) {
            auraSpeedPct = v;
            return this;
        }

        public Fx auraXpPct(double v) {
            auraXpPct = v;
            return this;
        }

        public Fx auraDamage(double v) {
            auraDamage = v;
            return this;
        }

        public Fx auraSanityPerMin(double v) {
            auraSanityPerMin = v;
            return this;
        }

        public Fx auraSanityPerDay(double v) {
            auraSanityPerDay = v;
            return this;
        }

        public Fx loseOutputPct(double v) {
            loseOutputPct = v;
            return this;
        }

        public Fx loseOneOutputPct(double v) {
            loseOneOutputPct = v;
            return this;
        }

        public Fx craftDoublePct(double v) {
            craftDoublePct = v;
            return this;
        }

        public Fx craftDamagedPct(double v) {
            craftDamagedPct = v;
            return this;
        }

        public Fx mineHurtPct(double v) {
            mineHurtPct = v;
            return this;
        }

        public Fx mineLuckPct(double v) {
            mineLuckPct = v;
            return this;
        }

        public Fx skipsOrders() {
            skipsOrders = true;
            return this;
        }

        public Fx fallPct(double v) {
            fallPct = v;
            return this;
        }

        public Fx jumpPct(double v) {
            jumpPct = v;
            return this;
        }

        public Fx perLevelSpeedPct(double v) {
            perLevelSpeedPct = v;
            return this;
        }

        public Fx perLevelWorkPct(double v) {
            perLevelWorkPct = v;
            return this;
        }

        public Fx perLevelDamage(double v) {
            perLevelDamage = v;
            return this;
        }

        public Fx levelInvPct(double v) {
            levelInvPct = v;
            return this;
        }

        /**
         * The Curve chosen here decides the category: SPEED goes to SPEED, WORK to WORK, INVENTORY
         * to PACK.
         */
        public Fx lock(Curve c) {
            locked = c;
            return this;
        }

        public Fx fireTakenPct(double v) {
            fireTakenPct = v;
            return this;
        }

        public Fx damageTakenPct(double v) {
            damageTakenPct = v;
            return this;
        }

        public Fx regenPct(double v) {
            regenPct = v;
            return this;
        }

        public Fx moodBaseline(int v) {
            moodBaseline = v;
            return this;
        }

        public Fx fearlessHostiles() {
            fearlessHostiles = true;
            return this;
        }

        public Fx fearlessLivestock() {
            fearlessLivestock = true;
            return this;
        }

        public Fx workPct(double v) {
            workPct = v;
            return this;
        }

        public Fx xpPct(double v) {
            xpPct = v;
            return this;
        }

        public Fx sanityResistPct(double v) {
            sanityResistPct = v;
            return this;
        }

        public Fx relMimicPct(double v) {
            relMimicPct = v;
            return this;
        }

        public Fx relPlayerPct(double v) {
            relPlayerPct = v;
            return this;
        }

        public Fx hireCost(int v) {
            hireCost = v;
            return this;
        }

        public Fx loyaltyPerDay(int v) {
            loyaltyPerDay = v;
            return this;
        }

        public Fx invSlots(int v) {
            invSlots = v;
            return this;
        }

        public Fx courage(int v) {
            courage = v;
            return this;
        }
    }

    /**
     * Passes null as the military class, so the trait fits any class. With an empty roles array
     * the trait is universal.
     */
    MimicTrait(Kind kind, Fx fx, MimicRole... roles) {
        this(kind, fx, null, roles);
    }

    /**
     * Stores the kind, effect bundle and class, then copies the roles into a fresh EnumSet.
     * Repeated roles collapse to one, and EnumSet rejects a null element with a
     * NullPointerException.
     */
    MimicTrait(Kind kind, Fx fx, MilitaryClass military, MimicRole... roles) {
        this.kind = kind;
        this.fx = fx;
        this.military = military;
        // An empty set is created first so that constants with no roles still get a valid set,
        // which universal() reads as true.
        this.roles = EnumSet.noneOf(MimicRole.class);
        Collections.addAll(this.roles, roles);
    }

    /**
     * The declared kind, unaffected by the values in the Fx.
     */
    public Kind kind() {
        return kind;
    }

    /**
     * Compares the declared kind only, so BLOODTHIRSTY is false despite its positive damage.
     */
    public boolean isBuff() {
        return kind == Kind.BUFF;
    }

    /**
     * True when no role was passed. Such a trait passes the role test in fits() for any role.
     */
    public boolean universal() {
        return roles.isEmpty();
    }

    /**
     * Null for traits built with the short constructor.
     */
    public MilitaryClass military() {
        return military;
    }

    /**
     * A read-only view of the role set. Callers cannot add or remove roles through it.
     */
    public Set<MimicRole> roles() {
        return Collections.unmodifiableSet(roles);
    }

    /**
     * Collects every category touched by a non-zero field or set flag into an EnumSet, then
     * reduces the set to one answer: OTHER when empty, MIXED when larger than one, otherwise its
     * only element. A field added to Fx counts toward no category until a check for it is added
     * here.
     */
    public Category category() {
        // An EnumSet drops duplicates, so several checks adding the same category still count as
        // one.
        EnumSet<Category> s = EnumSet.noneOf(Category.class);
        // fleeHurtPct and the broader health check below both add HEALTH. A trait that sets both
        // stays HEALTH.
        if (fx.fleeHurtPct != 0.0) {
            s.add(Category.HEALTH);
        }
        if (fx.hp != 0.0 || fx.potionPct != 0.0 || fx.potionBadPct != 0.0 || fx.regenPct != 0.0 || fx.damageTakenPct != 0.0 || fx.fireTakenPct != 0.0) {
            s.add(Category.HEALTH);
        }
        // The largest WORK check. It includes locked == WORK and many order, mount and song
        // fields, so STUBBORN_ABOUT_METHODS with only a WORK lock returns WORK.
        if (fx.yieldPct != 0.0 || fx.craftSavePct != 0.0 || fx.craftWastePct != 0.0 || fx.healBonusHp != 0.0 || fx.perLevelWorkPct != 0.0 || fx.locked == Curve.WORK || fx.loseOutputPct != 0.0 || fx.loseOneOutputPct != 0.0 || fx.craftDoublePct != 0.0 || fx.craftDamagedPct != 0.0 || fx.mineLuckPct != 0.0 || fx.skipsOrders || fx.stealDropPct != 0.0 || fx.neverSteals || fx.songPacePct != 0.0 || fx.neverSleeps || fx.acceptsFirstOffer || fx.refusesFirstOffer || fx.mountLingerSec != 0 || fx.mountShare != 0 || fx.mountFearsNight || fx.buckPct != 0.0 || fx.neverBucked || fx.songCooldownSec != 0 || fx.songsPerSet != 0 || fx.songsPerDay != 0 || fx.lockRolledCurve) {
            s.add(Category.WORK);
        }
        // locked == SPEED sits here, so SET_IN_ITS_WAYS returns SPEED.
        if (fx.jumpPct != 0.0 || fx.perLevelSpeedPct != 0.0 || fx.locked == Curve.SPEED) {
            s.add(Category.SPEED);
        }
        if (fx.perLevelDamage != 0.0 || fx.attackSpeedPct != 0.0) {
            s.add(Category.DAMAGE);
        }
        // locked == INVENTORY maps to PACK, so OVERLOADED_BUILDER returns PACK.
        if (fx.levelInvPct != 0.0 || fx.locked == Curve.INVENTORY) {
            s.add(Category.PACK);
        }
        if (fx.fallPct != 0.0) {
            s.add(Category.HEALTH);
        }
        if (fx.pricePct != 0.0) {
            s.add(Category.PURSE);
        }
        if (fx.speedPct != 0.0) {
            s.add(Category.SPEED);
        }
        if (fx.damage != 0.0) {
            s.add(Category.DAMAGE);
        }
        if (fx.followRange != 0.0 || fx.sightCap != 0.0) {
            s.add(Category.SIGHT);
        }
        if (fx.armor != 0.0 || fx.knockback != 0.0) {
            s.add(Category.ARMOUR);
        }
        if (fx.workPct != 0.0) {
            s.add(Category.WORK);
        }
        if (fx.xpPct != 0.0 || fx.xpPerDay != 0.0) {
            s.add(Category.XP);
        }
        if (fx.hireCost != 0 || fx.loyaltyPerDay != 0 || fx.neverFree || fx.coinsPerDay != 0 || fx.sleeplessLoyalty != 0) {
            s.add(Category.PURSE);
        }
        if (fx.invSlots != 0) {
            s.add(Category.PACK);
        }
        // A non-empty causes map is enough for NERVE, so every cause-only trait, such as
        // NIGHT_OWL, returns NERVE.
        if (fx.courage != 0 || fx.sanityResistPct != 0.0 || fx.sanityGainPct != 0.0 || !fx.causes.isEmpty() || fx.moodDivisor != 0 || fx.orderedBreakPct != 0.0 || fx.moodBaseline != 0 || fx.sanityPerDay != 0.0 || fx.madnessImmune || fx.stealSanity != 0.0 || fx.sanityPerMin != 0.0 || fx.sanityCeiling != 0.0 || fx.songSanity != 0.0) {
            s.add(Category.NERVE);
        }
        // Devotion deltas are filed under PURSE, not SOCIAL.
        if (fx.devotionAt != 0 || fx.devotionLapse != 0) {
            s.add(Category.PURSE);
        }
        if (fx.repNudgePct != 0.0 || fx.caughtPct != 0.0 || fx.slanderThreshold != 0 || fx.slanderCooldownPct != 0.0 || fx.neverSlanders || fx.driftRatePct != 0.0 || fx.driftBound != 0) {
            s.add(Category.SOCIAL);
        }
        if (fx.killXpPct != 0.0) {
            s.add(Category.XP);
        }
        if (fx.healSanityPatient != 0.0 || fx.healSanitySelf != 0.0 || fx.healRegenPct != 0.0 || fx.healCooldownSec != 0) {
            s.add(Category.NERVE);
        }
        if (fx.luckBonus != 0 || fx.bitePct != 0.0 || fx.refusesBadWeather || fx.toolWearExtraPct != 0.0 || fx.harvestLosesSeedPct != 0.0) {
            s.add(Category.WORK);
        }
        if (fx.noAttackWhileRiding || fx.witnessHurtDamage != 0.0 || fx.defendsAnimals || fx.instantArrestPct != 0.0 || fx.neverArrests || fx.ignoresSneak) {
            s.add(Category.DAMAGE);
        }
        if (fx.craftRewardPct != 0.0 || fx.pickLosePct != 0.0 || fx.breedWastePct != 0.0 || fx.instantTame) {
            s.add(Category.WORK);
        }
        if (fx.natureHurtPct != 0.0) {
            s.add(Category.HEALTH);
        }
        if (fx.buildReach != 0 || fx.placeWastePct != 0.0 || fx.placeSavePct != 0.0 || fx.bonemealFailPct != 0.0 || fx.instantGrowPct != 0.0 || fx.tillsAndSows || fx.upgradeTierPct != 0.0) {
            s.add(Category.WORK);
        }
        if (fx.forgeLoyaltyPct != 0.0) {
            s.add(Category.PURSE);
        }
        if (fx.relAuthorityPct != 0.0) {
            s.add(Category.SOCIAL);
        }
        if (fx.seesThroughWalls) {
            s.add(Category.SIGHT);
        }
        if (fx.talkXp != 0.0 || fx.levelHeadStartPct != 0.0 || fx.levelCapBonus != 0) {
            s.add(Category.XP);
        }
        if (fx.dropItemPct != 0.0 || fx.pickupRange != 0) {
            s.add(Category.PACK);
        }
        if (fx.noLoyaltyWhenPaid) {
            s.add(Category.PURSE);
        }
        if (fx.axeWasteExtraPct != 0.0 || fx.forgetsAxePct != 0.0) {
            s.add(Category.WORK);
        }
        if (fx.healthPerMin != 0.0) {
            s.add(Category.HEALTH);
        }
        if (fx.cookSanity != 0.0) {
            s.add(Category.NERVE);
        }
        if (fx.forageSeedPct != 0.0 || fx.picksOneAtATime || fx.craftGapTicks != 0 || fx.craftsBackToBack || fx.tillPct != 0.0) {
            s.add(Category.WORK);
        }
        if (fx.onlyOneStudent) {
            s.add(Category.XP);
        }
        if (fx.humanFoeDamage != 0.0 || fx.humanFoeResistPct != 0.0) {
            s.add(Category.DAMAGE);
        }
        if (fx.reportPrecision != 0) {
            s.add(Category.SIGHT);
        }
        if (fx.followerSanityPct != 0.0) {
            s.add(Category.NERVE);
        }
        if (fx.sellsFactionStores) {
            s.add(Category.PURSE);
        }
        if (fx.firstImpression != 0) {
            s.add(Category.SOCIAL);
        }
        if (fx.flowerPricePct != 0.0 || fx.otherPricePct != 0.0 || fx.fishPricePct != 0.0) {
            s.add(Category.PURSE);
        }
        if (fx.hireRep != 0 || fx.desertRep != 0 || fx.refusesGifts || fx.bardRivalRep != 0) {
            s.add(Category.SOCIAL);
        }
        if (fx.unseenInMines) {
            s.add(Category.DAMAGE);
        }
        if (fx.crouchInvisible || fx.invisibilityPct != 0.0 || fx.invisAttacks != 0 || fx.noticedFartherBy != 0 || fx.attacksOnSight || fx.attacksHatedAt != 0 || fx.disguised) {
            s.add(Category.DAMAGE);
        }
        if (fx.witnessHurtSanity != 0.0) {
            s.add(Category.NERVE);
        }
        if (fx.loyaltySleptAlone != 0 || fx.nightShiftPct != 0.0) {
            s.add(Category.PURSE);
        }
        if (fx.killNoDropPct != 0.0 || fx.killDoubleDropPct != 0.0 || fx.wakeFlower) {
            s.add(Category.WORK);
        }
        if (fx.killSanity != 0.0 || fx.killHeal != 0.0) {
            s.add(Category.NERVE);
        }
        if (fx.unpaidLoyalty != 0) {
            s.add(Category.PURSE);
        }
        if (fx.missPct != 0.0 || fx.missBigPreyPct != 0.0 || fx.preyBitePct != 0.0 || fx.dodgePct != 0.0 || fx.rampDamagePer5s != 0.0) {
            s.add(Category.DAMAGE);
        }
        if (fx.bowDrawPct != 0.0 || fx.arrowDoublePct != 0.0 || fx.extraArrowPct != 0.0 || fx.shootsWithoutArrows || fx.poisonBlade != 0 || fx.potionPotency != 0 || fx.potionCooldownPct != 0.0 || fx.allyPotionSec != 0 || fx.selfDosesBoons || fx.selfDosesHexes) {
            s.add(Category.DAMAGE);
        }
        // Any foe entry, one of the two fearless flags, or fearsRolledPrey adds DAMAGE.
        if (!fx.foes.isEmpty() || fx.fearlessHostiles || fx.fearlessLivestock || fx.fearsRolledPrey) {
            s.add(Category.DAMAGE);
        }
        if (fx.relPlayerPct != 0.0 || fx.relMimicPct != 0.0 || fx.relFloor != 0 || fx.relCeil != 0 || fx.songRep != 0 || fx.sleeplessRep != 0) {
            s.add(Category.SOCIAL);
        }
        // Auras add SOCIAL here even though their work, speed and xp fields have no branch of
        // their own.
        if (isAura()) {
            s.add(Category.SOCIAL);
        }
        // Reached by traits whose fields no check reads, such as the wake-only
        // HAUNTED_BY_NIGHTMARES.
        if (s.isEmpty()) {
            return Category.OTHER;
        }
        // Example: DEVOTED_GUARDIAN collects DAMAGE and SPEED, so the size is 2 and it returns
        // MIXED.
        if (s.size() > 1) {
            return Category.MIXED;
        }
        // Exactly one category is left, so its only element is returned. NIMBLE gives SPEED.
        return s.iterator().next();
    }

    /**
     * The single-field getters from here return the stored value as is, 0, 0.0, false or null when
     * unset. speedFactor() is the only one that rescales.
     */
    public double hp() {
        return fx.hp;
    }

    public double workPct() {
        return fx.workPct;
    }

    public double xpPct() {
        return fx.xpPct;
    }

    public double sanityResistPct() {
        return fx.sanityResistPct;
    }

    public double relPlayerPct() {
        return fx.relPlayerPct;
    }

    public double relMimicPct() {
        return fx.relMimicPct;
    }

    public int hireCost() {
        return fx.hireCost;
    }

    public int loyaltyPerDay() {
        return fx.loyaltyPerDay;
    }

    public int invSlots() {
        return fx.invSlots;
    }

    /**
     * The name differs from the field: this returns fx.courage.
     */
    public int courageBonus() {
        return fx.courage;
    }

    /**
     * The only getter that divides by 100, so NOCTURNAL_GRACE's 12.0 becomes 0.12. Other Pct
     * getters return raw percentages.
     */
    public double speedFactor() {
        return fx.speedPct / 100.0;
    }

    public double damage() {
        return fx.damage;
    }

    public double followRange() {
        return fx.followRange;
    }

    public double armor() {
        return fx.armor;
    }

    public double knockback() {
        return fx.knockback;
    }

    /**
     * Null for any trait whose Fx never called when().
     */
    public When when() {
        return fx.when;
    }

    public int devotionAt() {
        return fx.devotionAt;
    }

    public int devotionLapse() {
        return fx.devotionLapse;
    }

    public int moodDivisor() {
        return fx.moodDivisor;
    }

    public double orderedBreakPct() {
        return fx.orderedBreakPct;
    }

    public double repNudgePct() {
        return fx.repNudgePct;
    }

    public double caughtPct() {
        return fx.caughtPct;
    }

    public int slanderThreshold() {
        return fx.slanderThreshold;
    }

    /**
     * Returns element 0 of the stored pair, or 0.0 when the trait has no entry for that foe.
     * CREEPER_HUNTER gives 0.5 for CREEPER and 0.0 for ZOMBIE.
     */
    public double foeDamage(Foe f) {
        double[] v = fx.foes.get(f);
        return v == null ? 0.0 : v[0];
    }

    /**
     * Returns element 1 of the stored pair, or 0.0 when there is no entry. NEMESIS_COWS gives 0.15
     * for COW.
     */
    public double foeBreakShift(Foe f) {
        double[] v = fx.foes.get(f);
        return v == null ? 0.0 : v[1];
    }

    public boolean fearlessHostiles() {
        return fx.fearlessHostiles;
    }

    public boolean fearlessLivestock() {
        return fx.fearlessLivestock;
    }

    /**
     * True only for a strictly positive shift. A nemesis with 0.15 is true, while a hunter's -0.10
     * and TRACKERS_INSTINCT's 0 are false.
     */
    public boolean fearsFoe(Foe f) {
        return foeBreakShift(f) > 0.0;
    }

    public double yieldPct() {
        return fx.yieldPct;
    }

    public double pricePct() {
        return fx.pricePct;
    }

    public double craftSavePct() {
        return fx.craftSavePct;
    }

    public double craftWastePct() {
        return fx.craftWastePct;
    }

    public double healBonusHp() {
        return fx.healBonusHp;
    }

    public double fireTakenPct() {
        return fx.fireTakenPct;
    }

    public double attackSpeedPct() {
        return fx.attackSpeedPct;
    }

    public double loseOutputPct() {
        return fx.loseOutputPct;
    }

    public double loseOneOutputPct() {
        return fx.loseOneOutputPct;
    }

    public double craftDoublePct() {
        return fx.craftDoublePct;
    }

    public double craftDamagedPct() {
        return fx.craftDamagedPct;
    }

    public double mineHurtPct() {
        return fx.mineHurtPct;
    }

    public double mineLuckPct() {
        return fx.mineLuckPct;
    }

    public boolean skipsOrders() {
        return fx.skipsOrders;
    }

    public double auraWorkPct() {
        return fx.auraWorkPct;
    }

    public double auraSpeedPct() {
        return fx.auraSpeedPct;
    }

    public double auraXpPct() {
        return fx.auraXpPct;
    }

    public double auraDamage() {
        return fx.auraDamage;
    }

    public double auraSanityPerMin() {
        return fx.auraSanityPerMin;
    }

    public double auraSanityPerDay() {
        return fx.auraSanityPerDay;
    }

    /**
     * The same aura fields feed category(). auraRepPerDay is the int in the list, tested against
     * 0.
     */
    public boolean isAura() {
        return fx.auraWorkPct != 0.0 || fx.auraSpeedPct != 0.0 || fx.auraXpPct != 0.0 || fx.auraDamage != 0.0 || fx.auraSanityPerMin != 0.0 || fx.auraSanityPerDay != 0.0 || fx.auraRepPerDay != 0;
    }

    public double fallPct() {
        return fx.fallPct;
    }

    public double jumpPct() {
        return fx.jumpPct;
    }

    public double perLevelSpeedPct() {
        return fx.perLevelSpeedPct;
    }

    public double perLevelWorkPct() {
        return fx.perLevelWorkPct;
    }

    public double perLevelDamage() {
        return fx.perLevelDamage;
    }

    public double levelInvPct() {
        return fx.levelInvPct;
    }

    /**
     * Null when the trait never called lock().
     */
    public Curve locked() {
        return fx.locked;
    }

    public double damageTakenPct() {
        return fx.damageTakenPct;
    }

    public double driftRatePct() {
        return fx.driftRatePct;
    }

    public int driftBound() {
        return fx.driftBound;
    }

    public double potionPct() {
        return fx.potionPct;
    }

    public double potionBadPct() {
        return fx.potionBadPct;
    }

    public int coinsPerDay() {
        return fx.coinsPerDay;
    }

    public double xpPerDay() {
        return fx.xpPerDay;
    }

    public double sanityPerDay() {
        return fx.sanityPerDay;
    }

    public int auraRepPerDay() {
        return fx.auraRepPerDay;
    }

    /**
     * 0 for traits that never set it, the same value category() reads as unset. CONTENT_WITH_LESS
     * returns -50.
     */
    public int relFloor() {
        return fx.relFloor;
    }

    /**
     * 0 when unset. CONTENT_WITH_LESS returns 100.
     */
    public int relCeil() {
        return fx.relCeil;
    }

    public boolean madnessImmune() {
        return fx.madnessImmune;
    }

    public double sanityGainPct() {
        return fx.sanityGainPct;
    }

    public double stealDropPct() {
        return fx.stealDropPct;
    }

    public double stealSanity() {
        return fx.stealSanity;
    }

    public boolean neverSteals() {
        return fx.neverSteals;
    }

    public int songRep() {
        return fx.songRep;
    }

    public double songSanity() {
        return fx.songSanity;
    }

    public double songPacePct() {
        return fx.songPacePct;
    }

    public int songCooldownSec() {
        return fx.songCooldownSec;
    }

    public int songsPerSet() {
        return fx.songsPerSet;
    }

    public int songsPerDay() {
        return fx.songsPerDay;
    }

    public int sleeplessLoyalty() {
        return fx.sleeplessLoyalty;
    }

    public int sleeplessRep() {
        return fx.sleeplessRep;
    }

    public boolean fearsRolledPrey() {
        return fx.fearsRolledPrey;
    }

    public boolean lockRolledCurve() {
        return fx.lockRolledCurve;
    }

    public double sanityPerMin() {
        return fx.sanityPerMin;
    }

    /**
     * 0.0 for traits that never set it. SUPERSTITIOUS_ABOUT_CAVES returns 75.
     */
    public double sanityCeiling() {
        return fx.sanityCeiling;
    }

    public double fleeHurtPct() {
        return fx.fleeHurtPct;
    }

    public boolean neverSleeps() {
        return fx.neverSleeps;
    }

    public boolean acceptsFirstOffer() {
        return fx.acceptsFirstOffer;
    }

    public boolean refusesFirstOffer() {
        return fx.refusesFirstOffer;
    }

    public int mountLingerSec() {
        return fx.mountLingerSec;
    }

    public int mountShare() {
        return fx.mountShare;
    }

    public boolean mountFearsNight() {
        return fx.mountFearsNight;
    }

    public double buckPct() {
        return fx.buckPct;
    }

    public boolean neverBucked() {
        return fx.neverBucked;
    }

    public double bowDrawPct() {
        return fx.bowDrawPct;
    }

    public double arrowDoublePct() {
        return fx.arrowDoublePct;
    }

    public double extraArrowPct() {
        return fx.extraArrowPct;
    }

    public boolean shootsWithoutArrows() {
        return fx.shootsWithoutArrows;
    }

    public double potionCooldownPct() {
        return fx.potionCooldownPct;
    }

    public int potionPotency() {
        return fx.potionPotency;
    }

    public int poisonBlade() {
        return fx.poisonBlade;
    }

    public int allyPotionSec() {
        return fx.allyPotionSec;
    }

    public boolean selfDosesBoons() {
        return fx.selfDosesBoons;
    }

    public boolean selfDosesHexes() {
        return fx.selfDosesHexes;
    }

    public double killXpPct() {
        return fx.killXpPct;
    }

    public double killNoDropPct() {
        return fx.killNoDropPct;
    }

    public double killDoubleDropPct() {
        return fx.killDoubleDropPct;
    }

    public double killSanity() {
        return fx.killSanity;
    }

    public double killHeal() {
        return fx.killHeal;
    }

    public double missPct() {
        return fx.missPct;
    }

    public double missBigPreyPct() {
        return fx.missBigPreyPct;
    }

    public double preyBitePct() {
        return fx.preyBitePct;
    }

    public double dodgePct() {
        return fx.dodgePct;
    }

    public double rampDamagePer5s() {
        return fx.rampDamagePer5s;
    }

    public int unpaidLoyalty() {
        return fx.unpaidLoyalty;
    }

    public boolean wakeFlower() {
        return fx.wakeFlower;
    }

    public double healSanityPatient() {
        return fx.healSanityPatient;
    }

    public double healSanitySelf() {
        return fx.healSanitySelf;
    }

    public double healRegenPct() {
        return fx.healRegenPct;
    }

    public int healCooldownSec() {
        return fx.healCooldownSec;
    }

    public int luckBonus() {
        return fx.luckBonus;
    }

    public double bitePct() {
        return fx.bitePct;
    }

    public boolean noAttackWhileRiding() {
        return fx.noAttackWhileRiding;
    }

    public boolean refusesBadWeather() {
        return fx.refusesBadWeather;
    }

    public int loyaltySleptAlone() {
        return fx.loyaltySleptAlone;
    }

    public double nightShiftPct() {
        return fx.nightShiftPct;
    }

    public double toolWearExtraPct() {
        return fx.toolWearExtraPct;
    }

    public double harvestLosesSeedPct() {
        return fx.harvestLosesSeedPct;
    }

    public double craftRewardPct() {
        return fx.craftRewardPct;
    }

    public double pickLosePct() {
        return fx.pickLosePct;
    }

    public double natureHurtPct() {
        return fx.natureHurtPct;
    }

    public double breedWastePct() {
        return fx.breedWastePct;
    }

    public boolean instantTame() {
        return fx.instantTame;
    }

    public boolean ignoresSneak() {
        return fx.ignoresSneak;
    }

    public boolean neverArrests() {
        return fx.neverArrests;
    }

    public double instantArrestPct() {
        return fx.instantArrestPct;
    }

    public double witnessHurtSanity() {
        return fx.witnessHurtSanity;
    }

    public double witnessHurtDamage() {
        return fx.witnessHurtDamage;
    }

    public boolean defendsAnimals() {
        return fx.defendsAnimals;
    }

    public int buildReach() {
        return fx.buildReach;
    }

    public double placeWastePct() {
        return fx.placeWastePct;
    }

    public double placeSavePct() {
        return fx.placeSavePct;
    }

    public double bonemealFailPct() {
        return fx.bonemealFailPct;
    }

    public double instantGrowPct() {
        return fx.instantGrowPct;
    }

    public boolean tillsAndSows() {
        return fx.tillsAndSows;
    }

    public double forgeLoyaltyPct() {
        return fx.forgeLoyaltyPct;
    }

    public double upgradeTierPct() {
        return fx.upgradeTierPct;
    }

    public double relAuthorityPct() {
        return fx.relAuthorityPct;
    }

    public boolean seesThroughWalls() {
        return fx.seesThroughWalls;
    }

    public double talkXp() {
        return fx.talkXp;
    }

    public double levelHeadStartPct() {
        return fx.levelHeadStartPct;
    }

    public int levelCapBonus() {
        return fx.levelCapBonus;
    }

    public double dropItemPct() {
        return fx.dropItemPct;
    }

    public int pickupRange() {
        return fx.pickupRange;
    }

    public boolean noLoyaltyWhenPaid() {
        return fx.noLoyaltyWhenPaid;
    }

    public double axeWasteExtraPct() {
        return fx.axeWasteExtraPct;
    }

    public double forgetsAxePct() {
        return fx.forgetsAxePct;
    }

    public boolean crouchInvisible() {
        return fx.crouchInvisible;
    }

    public double invisibilityPct() {
        return fx.invisibilityPct;
    }

    public int invisAttacks() {
        return fx.invisAttacks;
    }

    public int noticedFartherBy() {
        return fx.noticedFartherBy;
    }

    public boolean attacksOnSight() {
        return fx.attacksOnSight;
    }

    public int attacksHatedAt() {
        return fx.attacksHatedAt;
    }

    public boolean disguised() {
        return fx.disguised;
    }

    public double healthPerMin() {
        return fx.healthPerMin;
    }

    public boolean unseenInMines() {
        return fx.unseenInMines;
    }

    public double cookSanity() {
        return fx.cookSanity;
    }

    public double forageSeedPct() {
        return fx.forageSeedPct;
    }

    public int hireRep() {
        return fx.hireRep;
    }

    public int desertRep() {
        return fx.desertRep;
    }

    public boolean refusesGifts() {
        return fx.refusesGifts;
    }

    public int bardRivalRep() {
        return fx.bardRivalRep;
    }

    public double flowerPricePct() {
        return fx.flowerPricePct;
    }

    public double otherPricePct() {
        return fx.otherPricePct;
    }

    public double fishPricePct() {
        return fx.fishPricePct;
    }

    public boolean picksOneAtATime() {
        return fx.picksOneAtATime;
    }

    public int craftGapTicks() {
        return fx.craftGapTicks;
    }

    public boolean craftsBackToBack() {
        return fx.craftsBackToBack;
    }

    public boolean onlyOneStudent() {
        return fx.onlyOneStudent;
    }

    public double tillPct() {
        return fx.tillPct;
    }

    public double humanFoeDamage() {
        return fx.humanFoeDamage;
    }

    public double humanFoeResistPct() {
        return fx.humanFoeResistPct;
    }

    public int reportPrecision() {
        return fx.reportPrecision;
    }

    public double followerSanityPct() {
        return fx.followerSanityPct;
    }

    public boolean sellsFactionStores() {
        return fx.sellsFactionStores;
    }

    public int firstImpression() {
        return fx.firstImpression;
    }

    /**
     * 0.0 unless set. BLIND_EYES returns 2.0.
     */
    public double sightCap() {
        return fx.sightCap;
    }

    public boolean neverFree() {
        return fx.neverFree;
    }

    public double regenPct() {
        return fx.regenPct;
    }

    public int moodBaseline() {
        return fx.moodBaseline;
    }

    /**
     * Set only through wake(). For RESTLESS_NIGHT this returns 10 even though category() ignores
     * it.
     */
    public int wakeChance() {
        return fx.wakeChance;
    }

    public double wakeSanity() {
        return fx.wakeSanity;
    }

    public double wakeHealth() {
        return fx.wakeHealth;
    }

    public double slanderCooldownPct() {
        return fx.slanderCooldownPct;
    }

    public boolean neverSlanders() {
        return fx.neverSlanders;
    }

    /**
     * Looks up one cause and returns 0.0 when absent. SURVIVED_WORSE_THAN_THIS gives -100 for both
     * DARKNESS and SOLITUDE, after any sums made by repeated cause() calls.
     */
    public double causePct(MimicSanityTraits.Cause c) {
        return fx.causes.getOrDefault(c, 0.0);
    }

    /**
     * True when at least one cause was set, the same test category() uses for NERVE.
     */
    public boolean touchesCause() {
        return !fx.causes.isEmpty();
    }

    /**
     * Two gates in order. A role-limited trait must list the given role, and
     * EnumSet.contains(null) is false, so a null role fails. Then the class must be unset on the
     * trait or equal the argument. NIMBLE fits anything, while MARKSMAN needs a listed role and
     * ARCHER.
     */
    public boolean fits(MimicRole role, MilitaryClass mc) {
        // Universal traits skip the role test entirely, so a null role passes for them.
        if (!roles.isEmpty() && !roles.contains(role)) {
            return false;
        }
        return military == null || military == mc;
    }

    /**
     * Builds the translation key from the lowercase name, so FAST_LEARNER gives
     * trait.insanitywithothers.fast_learner.
     */
    public String nameKey() {
        return "trait.insanitywithothers." + key();
    }

    /**
     * Appends .desc to the name key, for example trait.insanitywithothers.fast_learner.desc.
     */
    public String descKey() {
        return nameKey() + ".desc";
    }

    /**
     * Lowercases with Locale.ROOT so names containing I, such as IRON_BONED, do not change under a
     * locale with its own casing rules.
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null for null, blank or unknown input instead of throwing. The lookup needs the
     * exact constant name and does not trim, so byName("NIMBLE") gives NIMBLE, while
     * byName("nimble") (the key() form) and byName(" NIMBLE") give null.
     */
    public static MimicTrait byName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            return MimicTrait.valueOf(name);
        } catch (Exception ignored) {
            return null;
        }
    }
}
