/*
 * Declares the mimic sanity settings as one Forge config spec, built once in a static initializer
 * that groups the values into the System, Drain, Recovery, Thresholds, Traits and Healing
 * sections. Each public field is a typed handle that reads its current value from the loaded
 * config, and file values outside the bounds given here fail validation. SPEC is the object handed
 * to Forge, and reading any handle relies on that config having been loaded.
 */
package com.lannoto.insanitywithothers.core;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Configuración del sistema de cordura de los mimics.
 */
public class MimicSanityConfig {

    /**
     * Assigned last in the static block, after every value is defined, because only entries
     * defined before build() become part of the spec.
     */
    public static final ForgeConfigSpec SPEC;

    // ── Sistema ──────────────────────────────────────────────────────────────
    public static final ForgeConfigSpec.BooleanValue ENABLE_MIMIC_SANITY;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MADNESS_BEHAVIORS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_INVERTED_TRAIT;
    public static final ForgeConfigSpec.BooleanValue ENABLE_TOTEM_HEAL;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MADNESS_VISUALS;
    /**
     * Bounded by its spec to 0.0 through 2.0, where 0 turns the player visual effects off and 1
     * leaves them at normal strength.
     */
    public static final ForgeConfigSpec.DoubleValue  MADNESS_VISUAL_INTENSITY;
    // ── Sanity drop rates ────────────────────────────────────────────────────
    public static final ForgeConfigSpec.DoubleValue DROP_DARKNESS;      // pérdida de cordura por segundo en la oscuridad
    /**
     * Each drain rate accepts 0.0 through 50.0; at the darkness default of 0.40 per second,
     * darkness alone takes a mimic from the uneasy default of 80 down to the demented default of
     * 20 in 150 seconds.
     */
    public static final ForgeConfigSpec.DoubleValue DROP_NIGHT;         // pérdida de noche a la intemperie
    public static final ForgeConfigSpec.DoubleValue DROP_SOLITUDE;      // pérdida por aislamiento
    public static final ForgeConfigSpec.DoubleValue DROP_MONSTERS;      // pérdida por monstruos cercanos

    // ── Sanity recovery rates ────────────────────────────────────────────────
    public static final ForgeConfigSpec.DoubleValue RISE_FIRE;          // cordura ganada junto al fuego
    /**
     * The recovery rates use the same 0.0 through 50.0 bounds as the drain rates.
     */
    public static final ForgeConfigSpec.DoubleValue RISE_ALLIES;        // cordura ganada con aliados cerca
    public static final ForgeConfigSpec.DoubleValue RISE_HOME;          // cordura ganada en casa
    public static final ForgeConfigSpec.DoubleValue RISE_CALM_DAY;      // cordura ganada en día calmo
    public static final ForgeConfigSpec.DoubleValue RISE_TIME_RECOVERY; // recuperación natural extra mientras está a salvo

    // ── Sanity thresholds ────────────────────────────────────────────────────
    public static final ForgeConfigSpec.IntValue THRESHOLD_UNEASY;      // incómodo
    /**
     * Thresholds are integers on a 0 to 100 scale, and each is range-checked on its own, so
     * nothing here keeps the descending default order of 80, 60, 40 and 20 if a config file
     * changes one of them.
     */
    public static final ForgeConfigSpec.IntValue THRESHOLD_DISTURBED;   // perturbado (alucina)
    public static final ForgeConfigSpec.IntValue THRESHOLD_DERANGED;    // trastornado (paranoia)
    public static final ForgeConfigSpec.IntValue THRESHOLD_DEMENTED;    // demente (ataca a aliados)

    // ── Inverted trait ───────────────────────────────────────────────────────
    public static final ForgeConfigSpec.DoubleValue INVERTED_BASE_CHANCE;               // chance base de ser inverted
    /**
     * Every trait value is bounded as a probability, 0.0 through 1.0.
     */
    public static final ForgeConfigSpec.DoubleValue INVERTED_CRAZY_BONUS;               // plus si ya es crazy talker
    public static final ForgeConfigSpec.DoubleValue INVERTED_CONSPIRACIST_BONUS;        // plus si es conspiracista

    // ── Totem y curación ─────────────────────────────────────────────────────
    public static final ForgeConfigSpec.DoubleValue TOTEM_HEAL_AMOUNT;                  // cordura recuperada por el totem
    /**
     * Heal amounts share the 0.0 through 100.0 scale of the thresholds, so one totem use at the
     * default 35.0 lifts a mimic at the demented default of 20 to 55, which is above deranged (40)
     * but still below disturbed (60).
     */
    public static final ForgeConfigSpec.DoubleValue HIT_RECOVERY_AMOUNT;                // cordura recuperada por golpe (para hit-recovery mimics)

    static {
        // The builder carries state: comment() attaches to the next define or push, and push and
        // pop open and close the named section that the following keys are written under, so each
        // push needs its matching pop before the next section starts.
        ForgeConfigSpec.Builder B = new ForgeConfigSpec.Builder();

        // Because this comment comes before push, it describes the whole System section and not
        // any single key.
        B.comment("Mimic sanity system. Set enableMimicSanity=false to disable it entirely").push("System");
        // The section comment calls this the master switch, but the other toggles are separate
        // booleans that are not tied to it here.
        ENABLE_MIMIC_SANITY     = B.comment("Do mimics have sanity?").define("enableMimicSanity", true);
        ENABLE_MADNESS_BEHAVIORS = B.comment("Do they show madness behaviours (attacking allies, fleeing, hallucinating)?")
            .define("enableMadnessBehaviors", true);
        ENABLE_INVERTED_TRAIT    = B.comment("Does the 'inverted mind' trait exist?").define("enableInvertedTrait", true);
        ENABLE_TOTEM_HEAL        = B.comment("Does the calming totem restore mimics' sanity?").define("enableTotemHeal", true);
        ENABLE_MADNESS_VISUALS   = B.comment("PLAYER madness visual effects (vignette, distortion, faces, text...)")
            .define("enableMadnessVisuals", true);
        MADNESS_VISUAL_INTENSITY = B.comment("Global intensity multiplier for the visual effects (0=none, 1=normal, 2=very intense)")
            .defineInRange("madnessVisualIntensity", 1.0, 0.0, 2.0);
        B.pop();

        B.push("Drain");
        DROP_DARKNESS  = B.comment("Sanity lost per second in darkness").defineInRange("dropDarkness", 0.40, 0.0, 50.0);
        DROP_NIGHT     = B.comment("Sanity lost at night out in the open").defineInRange("dropNight", 0.20, 0.0, 50.0);
        DROP_SOLITUDE  = B.comment("Sanity lost from solitude").defineInRange("dropSolitude", 0.15, 0.0, 50.0);
        DROP_MONSTERS  = B.comment("Sanity lost with monsters nearby").defineInRange("dropMonsters", 0.30, 0.0, 50.0);
        B.pop();

        B.push("Recovery");
        RISE_FIRE      = B.comment("Sanity gained near fire").defineInRange("riseFire", 0.30, 0.0, 50.0);
        RISE_ALLIES    = B.comment("Sanity gained with allies nearby").defineInRange("riseAllies", 0.20, 0.0, 50.0);
        RISE_HOME      = B.comment("Sanity gained at home").defineInRange("riseHome", 0.25, 0.0, 50.0);
        RISE_CALM_DAY  = B.comment("Sanity gained on a calm day").defineInRange("riseCalmDay", 0.10, 0.0, 50.0);
        RISE_TIME_RECOVERY = B.comment("Extra natural recovery while safe (time-based recovery)")
            .defineInRange("riseTimeRecovery", 0.30, 0.0, 50.0);
        B.pop();

        B.push("Thresholds");
        THRESHOLD_UNEASY     = B.comment("Sanity below which it is 'uneasy'").defineInRange("thresholdUneasy", 80, 0, 100);
        THRESHOLD_DISTURBED  = B.comment("...'disturbed' (hallucinates)").defineInRange("thresholdDisturbed", 60, 0, 100);
        THRESHOLD_DERANGED   = B.comment("...'deranged' (paranoia)").defineInRange("thresholdDeranged", 40, 0, 100);
        THRESHOLD_DEMENTED   = B.comment("...'demented' (attacks allies)").defineInRange("thresholdDemented", 20, 0, 100);
        B.pop();

        B.push("Traits");
        INVERTED_BASE_CHANCE        = B.comment("Base chance of 'inverted mind'").defineInRange("invertedBaseChance", 0.04, 0.0, 1.0);
        INVERTED_CRAZY_BONUS        = B.comment("Bonus if already crazy (speaks unintelligibly)").defineInRange("invertedCrazyBonus", 0.20, 0.0, 1.0);
        INVERTED_CONSPIRACIST_BONUS = B.comment("Bonus if a conspiracy theorist").defineInRange("invertedConspiracistBonus", 0.10, 0.0, 1.0);
        B.pop();

        B.push("Healing");
        TOTEM_HEAL_AMOUNT  = B.comment("Sanity restored by the totem per use").defineInRange("totemHealAmount", 35.0, 0.0, 100.0);
        HIT_RECOVERY_AMOUNT = B.comment("Sanity recovered per hit (for hit-recovery mimics)").defineInRange("hitRecoveryAmount", 20.0, 0.0, 100.0);
        B.pop();
        SPEC = B.build();
    }
}
