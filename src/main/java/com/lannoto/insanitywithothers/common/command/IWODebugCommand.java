/*
 * Registers the operator-only `/iwo debug` command tree and carries out each subcommand. Every
 * executable node is wrapped in `gated`, which checks the config debug switch on each run. Nodes
 * that act on a single mimic go through `onMimic`, which first resolves the mimic in view and then
 * hands it to the body. Bodies read their word arguments and turn names into values through
 * `MimicDebug` parsers or the local tables. They then change global debug state or the mimic, and
 * answer through `done`, `tell` or `fail`. The helpers build translation keys from `KEY`, and 1
 * means success, 0 means refusal.
 */
package com.lannoto.insanitywithothers.common.command;

import com.lannoto.insanitywithothers.common.debug.MimicDebug;
import com.lannoto.insanitywithothers.common.economy.Coin;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.HouseDesign;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.social.AbsentRates;
import com.lannoto.insanitywithothers.common.entity.social.AbsentSociety;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.Tether;
import com.lannoto.insanitywithothers.core.SanityConfig;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * {@code /iwo debug ...}: the test controls of {@link MimicDebug} and the debug overrides of
 * {@link PlayerMimic}. Operators only, and refused unless {@code enableDebug} is on in the config.
 * Subcommands that act on a mimic act on the one the player is looking at.
 */
public final class IWODebugCommand {
    private IWODebugCommand() {}

    /**
     * Prefix joined to every message key, so `"spawning.paused"` becomes
     * `"command.insanitywithothers.debug.spawning.paused"`.
     */
    private static final String KEY = "command.insanitywithothers.debug.";

    /** The per-goal debug flags, by the name of their setter. */
    private static final Map<String, BiConsumer<PlayerMimic, Boolean>> FLAGS = new LinkedHashMap<>();
    static {
        // Keys are lowercase because `flag` lowercases its input before lookup. The map is linked,
        // so suggestions and the list shown for an unknown flag follow this insertion order.
        FLAGS.put("mine", PlayerMimic::setDebugMine);
        FLAGS.put("minecave", PlayerMimic::setDebugMineCave);
        FLAGS.put("minebail", PlayerMimic::setDebugMineBail);
        FLAGS.put("minelava", PlayerMimic::setDebugMineLava);
        FLAGS.put("minecampnow", PlayerMimic::setDebugMineCampNow);
        FLAGS.put("farm", PlayerMimic::setDebugFarm);
        FLAGS.put("hunt", PlayerMimic::setDebugHunt);
        FLAGS.put("plant", PlayerMimic::setDebugPlant);
        FLAGS.put("pen", PlayerMimic::setDebugPen);
        FLAGS.put("breed", PlayerMimic::setDebugBreed);
        FLAGS.put("cull", PlayerMimic::setDebugCull);
        FLAGS.put("stable", PlayerMimic::setDebugStable);
        FLAGS.put("tend", PlayerMimic::setDebugTend);
        FLAGS.put("fetch", PlayerMimic::setDebugFetch);
        FLAGS.put("inn", PlayerMimic::setDebugInn);
        FLAGS.put("gather", PlayerMimic::setDebugGather);
        FLAGS.put("smith", PlayerMimic::setDebugSmith);
        FLAGS.put("alchemy", PlayerMimic::setDebugAlchemy);
        FLAGS.put("ride", PlayerMimic::setDebugRide);
        FLAGS.put("raid", PlayerMimic::setDebugRaid);
        FLAGS.put("loot", PlayerMimic::setDebugLoot);
        FLAGS.put("sack", PlayerMimic::setDebugSack);
        FLAGS.put("porter", PlayerMimic::setDebugPorter);
        FLAGS.put("shopkeeper", PlayerMimic::setDebugShopkeeper);
        FLAGS.put("gaoler", PlayerMimic::setDebugGaoler);
        FLAGS.put("recruit", PlayerMimic::setDebugRecruit);
        FLAGS.put("expedition", PlayerMimic::setDebugExpedition);
        FLAGS.put("caravan", PlayerMimic::setDebugCaravan);
        FLAGS.put("patrol", PlayerMimic::setDebugPatrol);
        FLAGS.put("react", PlayerMimic::setDebugReact);
        FLAGS.put("fortify", PlayerMimic::setDebugFortify);
        FLAGS.put("garrison", PlayerMimic::setDebugGarrison);
    }

    /** The missions ExploreGoal knows by name (its Mission constants). */
    private static final List<String> MISSIONS = List.of("recruit", "spy", "campsite", "herd");

    /** The materials GatherKitMaterialsGoal gathers (its Mat constants), with their items. */
    private static final Map<String, Item> GATHER_MATS = new LinkedHashMap<>();
    static {
        // Keys are lowercase to match the lowercased input in `gatherMat`. `gatherMatNames` copies
        // these keys and adds `"off"`.
        GATHER_MATS.put("string", Items.f_42401_);
        GATHER_MATS.put("feather", Items.f_42402_);
        GATHER_MATS.put("pearl", Items.f_42584_);
        GATHER_MATS.put("flint", Items.f_42484_);
    }

    /** A command body that acts on the mimic the player looks at. */
    @FunctionalInterface
    private interface MimicAction {
        /**
         * Unlike a plain `BiFunction`, this signature lets a body throw `CommandSyntaxException`,
         * which `build` and `approach` need for their player lookup.
         */
        int run(CommandContext<CommandSourceStack> ctx, PlayerMimic mimic) throws CommandSyntaxException;
    }

    /**
     * The permission check of level 2 sits on the `debug` node, so brigadier applies it to every
     * child below. Subcommands that need no mimic (`spawning`, `biome`, `feature`, `tether`,
     * `absence`) use `gated` alone, and the rest use `onMimic`. `build` has two executable ends:
     * tier only (any roof) or tier plus roof.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("iwo")
                .then(Commands.m_82127_("debug")
                        .requires(src -> src.m_6761_(2))
                        // Spawning pause
                        .then(Commands.m_82127_("spawning")
                                .then(Commands.m_82127_("pause").executes(gated(ctx -> spawning(ctx, true))))
                                .then(Commands.m_82127_("resume").executes(gated(ctx -> spawning(ctx, false)))))
                        // Biome forcing
                        .then(Commands.m_82127_("biome")
                                .then(Commands.m_82129_("biome", StringArgumentType.word())
                                        .suggests(MimicCommand.suggest(MimicDebug::biomeNames))
                                        .executes(gated(IWODebugCommand::biome))))
                        // House feature overrides
                        .then(Commands.m_82127_("feature")
                                .executes(gated(IWODebugCommand::featureList))
                                .then(Commands.m_82129_("feature", StringArgumentType.word())
                                        .suggests(MimicCommand.suggest(MimicDebug::featureNames))
                                        .then(Commands.m_82127_("on").executes(gated(ctx -> feature(ctx, Boolean.TRUE))))
                                        .then(Commands.m_82127_("off").executes(gated(ctx -> feature(ctx, Boolean.FALSE))))
                                        .then(Commands.m_82127_("default").executes(gated(ctx -> feature(ctx, null))))))
                        // Solo goals and the goal flags
                        .then(Commands.m_82127_("solo")
                                .then(Commands.m_82129_("goal", StringArgumentType.word())
                                        .suggests(MimicCommand.suggest(MimicDebug::goalNames))
                                        .executes(onMimic(IWODebugCommand::solo))))
                        .then(Commands.m_82127_("flag")
                                .then(Commands.m_82129_("flag", StringArgumentType.word())
                                        .suggests(MimicCommand.suggest(() -> new ArrayList<>(FLAGS.keySet())))
                                        .then(Commands.m_82127_("on").executes(onMimic((ctx, m) -> flag(ctx, m, true))))
                                        .then(Commands.m_82127_("off").executes(onMimic((ctx, m) -> flag(ctx, m, false))))))
                        // Creative kit
                        .then(Commands.m_82127_("creative")
                                .then(Commands.m_82127_("on").executes(onMimic((ctx, m) -> creative(ctx, m, true))))
                                .then(Commands.m_82127_("off").executes(onMimic((ctx, m) -> creative(ctx, m, false)))))
                        // Orders read by single goals
                        .then(Commands.m_82127_("build")
                                .then(Commands.m_82129_("tier", StringArgumentType.word())
                                        .suggests(MimicCommand.suggest(MimicDebug::tierNames))
                                        .executes(onMimic((ctx, m) -> build(ctx, m, false)))
                                        .then(Commands.m_82129_("roof", StringArgumentType.word())
                                                .suggests(MimicCommand.suggest(MimicDebug::roofNames))
                                                .executes(onMimic((ctx, m) -> build(ctx, m, true))))))
                        .then(Commands.m_82127_("explore")
                                .then(Commands.m_82129_("mission", StringArgumentType.word())
                                        .suggests(MimicCommand.suggest(() -> MISSIONS))
                                        .executes(onMimic(IWODebugCommand::explore))))
                        .then(Commands.m_82127_("approach").executes(onMimic(IWODebugCommand::approach)))
                        .then(Commands.m_82127_("gathermat")
                                .then(Commands.m_82129_("material", StringArgumentType.word())
                                        .suggests(MimicCommand.suggest(IWODebugCommand::gatherMatNames))
                                        .executes(onMimic(IWODebugCommand::gatherMat))))
                        .then(Commands.m_82127_("rentday").executes(onMimic(IWODebugCommand::rentDay)))
                        // Readouts
                        .then(Commands.m_82127_("stall").executes(onMimic(IWODebugCommand::stall)))
                        .then(Commands.m_82127_("escape").executes(onMimic(IWODebugCommand::escape)))
                        .then(Commands.m_82127_("traits").executes(onMimic(IWODebugCommand::traits)))
                        .then(Commands.m_82127_("coins").executes(onMimic(IWODebugCommand::coins)))
                        .then(Commands.m_82127_("town").executes(onMimic(IWODebugCommand::town)))
                        .then(Commands.m_82127_("tether").executes(gated(IWODebugCommand::tether)))
                        .then(Commands.m_82127_("absence").executes(gated(IWODebugCommand::absence)))));
    }

    // --- subcommands ---------------------------------------------------------------------------------------

    private static int spawning(CommandContext<CommandSourceStack> ctx, boolean paused) {
        // Global switch, not tied to any mimic. The broadcast message reports which way it was
        // flipped.
        MimicDebug.setSpawningPaused(paused);
        return done(ctx, paused ? "spawning.paused" : "spawning.resumed");
    }

    private static int biome(CommandContext<CommandSourceStack> ctx) {
        // `"default"` is tested before parsing. Without that order it would fall into the null
        // branch and be reported as an unknown biome.
        String name = StringArgumentType.getString(ctx, "biome");
        // parseBiome gives null both for "default" and for an unknown name.
        if (name.equalsIgnoreCase("default")) {
            MimicDebug.setBiomeOverride(null);
            return done(ctx, "biome.cleared");
        }
        MimicDebug.BiomeKind kind = MimicDebug.parseBiome(name);
        if (kind == null) return MimicCommand.unknown(ctx, "biome", name, MimicDebug.biomeNames());
        MimicDebug.setBiomeOverride(kind);
        return done(ctx, "biome.set", kind.name().toLowerCase());
    }

    /**
     * One private line per feature with its current state. The return value is the number of
     * features listed, not 1.
     */
    private static int featureList(CommandContext<CommandSourceStack> ctx) {
        for (MimicDebug.Feature f : MimicDebug.Feature.values()) {
            tell(ctx, "feature.state", f.name().toLowerCase(), MimicDebug.featureState(f));
        }
        return MimicDebug.Feature.values().length;
    }

    /**
     * `on` is tri-state: `TRUE` and `FALSE` force the feature, and `null` (from the `default`
     * node) drops the override. The reply reads the state back from `MimicDebug` after setting, so
     * it shows what `featureState` now gives, not the raw argument.
     */
    private static int feature(CommandContext<CommandSourceStack> ctx, Boolean on) {
        String name = StringArgumentType.getString(ctx, "feature");
        MimicDebug.Feature f = MimicDebug.parseFeature(name);
        if (f == null) return MimicCommand.unknown(ctx, "feature", name, MimicDebug.featureNames());
        MimicDebug.setFeature(f, on);
        return done(ctx, "feature.set", f.name().toLowerCase(), MimicDebug.featureState(f));
    }

    private static int solo(CommandContext<CommandSourceStack> ctx, PlayerMimic m) {
        // No lowercasing here, so case handling of goal keys is left to `MimicDebug.isGoalKey` and
        // `setSoloGoal`.
        String goal = StringArgumentType.getString(ctx, "goal");
        // "off" lifts the pin; "none" is a real key and leaves only swimming and doors.
        if (goal.equalsIgnoreCase("off")) {
            m.clearSoloGoal();
            return done(ctx, "solo.cleared", m.getBaseName());
        }
        if (!MimicDebug.isGoalKey(goal)) return MimicCommand.unknown(ctx, "goal", goal, MimicDebug.goalNames());
        m.setSoloGoal(goal);
        // The reply shows what the mimic now stores as its solo goal, read back after setting,
        // rather than the typed word.
        return done(ctx, "solo.set", m.getBaseName(), m.getDebugSoloGoal());
    }

    private static int flag(CommandContext<CommandSourceStack> ctx, PlayerMimic m, boolean on) {
        // Lowercased before lookup, so `Mine` and `MINE` both find the `"mine"` setter. The
        // lowercased form is what appears in replies and in the unknown-name error.
        String name = StringArgumentType.getString(ctx, "flag").toLowerCase();
        BiConsumer<PlayerMimic, Boolean> setter = FLAGS.get(name);
        if (setter == null) return MimicCommand.unknown(ctx, "flag", name, new ArrayList<>(FLAGS.keySet()));
        setter.accept(m, on);
        return done(ctx, on ? "flag.on" : "flag.off", name, m.getBaseName());
    }

    private static int creative(CommandContext<CommandSourceStack> ctx, PlayerMimic m, boolean on) {
        // Same toggle for both nodes: `on` and `off` differ only in the boolean passed in.
        m.setDebugCreative(on);
        return done(ctx, on ? "creative.on" : "creative.off", m.getBaseName());
    }

    private static int build(CommandContext<CommandSourceStack> ctx, PlayerMimic m, boolean withRoof) throws CommandSyntaxException {
        // The tier is checked first, so a bad tier is reported even when a roof word was also
        // given.
        String tierName = StringArgumentType.getString(ctx, "tier");
        HouseTier tier = MimicDebug.parseTier(tierName);
        if (tier == null) return MimicCommand.unknown(ctx, "tier", tierName, MimicDebug.tierNames());
        // `null` stands for "any roof". It stays null when the roof argument is absent (`withRoof`
        // false) or is `"any"` or `"random"`.
        HouseDesign.RoofStyle roof = null;
        if (withRoof) {
            String roofName = StringArgumentType.getString(ctx, "roof");
            roof = MimicDebug.parseRoof(roofName);
            // parseRoof gives null for "any" and "random" as well as for an unknown name.
            boolean any = roofName.equalsIgnoreCase("any") || roofName.equalsIgnoreCase("random");
            // Worked case: `random` parses to null but sets `any`, so the request goes ahead with
            // a null roof. A misspelt roof parses to null with `any` false and is rejected with
            // the list of roof names.
            if (roof == null && !any) return MimicCommand.unknown(ctx, "roof", roofName, MimicDebug.roofNames());
        }
        // The house is raised where the player stands.
        BlockPos origin = ctx.getSource().m_81375_().m_20183_();
        m.setDebugBuild(new MimicDebug.BuildRequest(tier, roof, origin));
        // A null roof is shown as `"any"` so the reply never prints null.
        return done(ctx, "build.set", m.getBaseName(), tier.name().toLowerCase(),
                roof == null ? "any" : roof.name().toLowerCase(), origin.m_123344_());
    }

    private static int explore(CommandContext<CommandSourceStack> ctx, PlayerMimic m) {
        // Lowercased and then checked against the fixed `MISSIONS` list, so only those four names
        // ever reach `setDebugExplore`.
        String mission = StringArgumentType.getString(ctx, "mission").toLowerCase();
        if (!MISSIONS.contains(mission)) return MimicCommand.unknown(ctx, "mission", mission, MISSIONS);
        m.setDebugExplore(mission);
        return done(ctx, "explore.set", m.getBaseName(), mission);
    }

    private static int approach(CommandContext<CommandSourceStack> ctx, PlayerMimic m) throws CommandSyntaxException {
        // The target is the player's block position when the command runs. The mimic is not told
        // to follow the player as they move.
        BlockPos to = ctx.getSource().m_81375_().m_20183_();
        m.setDebugApproachTo(to);
        return done(ctx, "approach.set", m.getBaseName(), to.m_123344_());
    }

    private static List<String> gatherMatNames() {
        // A fresh list each call, so adding `"off"` never touches `GATHER_MATS`. Result: string,
        // feather, pearl, flint, off.
        List<String> out = new ArrayList<>(GATHER_MATS.keySet());
        out.add("off");
        return out;
    }

    private static int gatherMat(CommandContext<CommandSourceStack> ctx, PlayerMimic m) {
        String name = StringArgumentType.getString(ctx, "material").toLowerCase();
        // `"off"` clears the material by passing null. It must be tested before the map lookup,
        // because `GATHER_MATS` has no `"off"` key and it would be reported unknown.
        if (name.equals("off")) {
            m.setDebugGatherMat(null);
            return done(ctx, "gathermat.cleared", m.getBaseName());
        }
        Item item = GATHER_MATS.get(name);
        if (item == null) return MimicCommand.unknown(ctx, "material", name, gatherMatNames());
        m.setDebugGatherMat(item);
        return done(ctx, "gathermat.set", m.getBaseName(), name);
    }

    private static int rentDay(CommandContext<CommandSourceStack> ctx, PlayerMimic m) {
        // The rent day only runs for an innkeeper with an inn.
        if (!m.isInnkeeper() || m.getInnOrigin() == null) return fail(ctx, "rentday.no_inn", m.getBaseName());
        // Both checks above passed, so the mimic is an innkeeper with a non-null inn origin.
        m.debugRentDay();
        return done(ctx, "rentday.done", m.getBaseName());
    }

    private static int stall(CommandContext<CommandSourceStack> ctx, PlayerMimic m) {
        // The report lines go out as plain literal text, not translated, after a translated
        // header.
        List<String> lines = m.stallReport();
        tell(ctx, "stall.header", m.getBaseName());
        for (String line : lines) ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
        // At least 1, so an empty report still counts as success. Three lines give 3.
        return Math.max(1, lines.size());
    }

    private static int escape(CommandContext<CommandSourceStack> ctx, PlayerMimic m) {
        // A single string passed as an argument of one translated line.
        String report = m.escapeReport();
        tell(ctx, "escape.report", m.getBaseName(), report);
        return 1;
    }

    private static int traits(CommandContext<CommandSourceStack> ctx, PlayerMimic m) {
        // A null note means no floor applies and picks the `no_floor` message.
        String floors = m.traitFloorNote();
        if (floors == null) tell(ctx, "traits.no_floor", m.getBaseName());
        else tell(ctx, "traits.floor", m.getBaseName(), floors);
        // Any value of zero or below counts as no sight cap. A positive one is shown to one
        // decimal place, so 12.345 prints as "12.3".
        double cap = m.traitSightCapNote();
        if (cap <= 0) tell(ctx, "traits.no_sight_cap", m.getBaseName());
        else tell(ctx, "traits.sight_cap", m.getBaseName(), String.format("%.1f", cap));
        return 1;
    }

    private static int coins(CommandContext<CommandSourceStack> ctx, PlayerMimic m) {
        // Sends the raw coin count and its `Coin.debugFormat` text as two separate message
        // arguments.
        int worth = m.getCoins();
        tell(ctx, "coins", m.getBaseName(), worth, Coin.debugFormat(worth));
        return 1;
    }

    private static int town(CommandContext<CommandSourceStack> ctx, PlayerMimic m) {
        // Faction data is looked up per server level. On a level that is not a `ServerLevel` the
        // command returns 0 without sending any message.
        if (!(m.m_9236_() instanceof ServerLevel level)) return 0;
        // The lookup is keyed by the mimic's identifier. A mimic without a faction gets a failure
        // message rather than an empty report.
        Faction f = FactionManager.get(level).getFactionOf(m.m_20148_());
        if (f == null) return fail(ctx, "town.no_faction", m.getBaseName());
        tell(ctx, "town.header", f.getName());
        tell(ctx, "town.shops", AbsentSociety.shopReport(level, f));
        tell(ctx, "town.ties", AbsentSociety.tieReport(level, f));
        // The war board (AbsentWar.outlook) is read by /iwo admin faction outlook.
        return 1;
    }

    private static int tether(CommandContext<CommandSourceStack> ctx) {
        // Not tied to a mimic. The header carries the total from `Tether.firedCount()`, and the
        // recent entries follow as plain lines.
        List<String> recent = Tether.recent();
        tell(ctx, "tether.header", Tether.firedCount());
        for (String line : recent) ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
        // At least 1, as in `stall`, so an empty list still reports success.
        return Math.max(1, recent.size());
    }

    private static int absence(CommandContext<CommandSourceStack> ctx) {
        // Global readout: the whole summary string goes into one translated line.
        tell(ctx, "absence", AbsentRates.summary());
        return 1;
    }

    // --- plumbing ------------------------------------------------------------------------------------------

    /** Runs {@code body} only while debug mode is on in the config. */
    private static Command<CommandSourceStack> gated(Command<CommandSourceStack> body) {
        // The config is read on every run, not at registration. Turning `enableDebug` off takes
        // effect at once, and the body is then never reached.
        return ctx -> {
            if (!SanityConfig.ENABLE_DEBUG.get()) return fail(ctx, "disabled");
            return body.run(ctx);
        };
    }

    /** Runs {@code body} on the mimic the player looks at, while debug mode is on. */
    private static Command<CommandSourceStack> onMimic(MimicAction body) {
        // The debug check comes before the target lookup, so with debug off the player sees only
        // the `disabled` failure. No "no mimic" message is sent.
        return gated(ctx -> {
            // MimicCommand.target tells the player when no mimic is in view.
            PlayerMimic m = MimicCommand.target(ctx);
            // A null target returns 0 with no further message, since `target` has already told the
            // player.
            return m == null ? 0 : body.run(ctx, m);
        });
    }

    /** A change: told to the player and to the other operators. */
    private static int done(CommandContext<CommandSourceStack> ctx, String key, Object... args) {
        // Always returns 1, so a body can end with `return done(...)` to report success.
        MimicCommand.ok(ctx, Component.m_237110_(KEY + key, args));
        return 1;
    }

    /** A readout line, to the player only. */
    private static void tell(CommandContext<CommandSourceStack> ctx, String key, Object... args) {
        // `false` keeps the line from being broadcast to other operators. The supplier builds the
        // component only when it is sent.
        ctx.getSource().m_288197_(() -> Component.m_237110_(KEY + key, args), false);
    }

    private static int fail(CommandContext<CommandSourceStack> ctx, String key, Object... args) {
        // Sent as a failure message. The 0 result marks the command as not having succeeded, so
        // callers can `return fail(...)` directly.
        ctx.getSource().m_81352_(Component.m_237110_(KEY + key, args));
        return 0;
    }
}
