/*
 * Registers the /iwo structure command and turns each of its four subcommands into one call on a
 * placement helper. register builds the same subtree twice through kinds: once at the structure
 * literal, with a Where that reads the source's position, and once under at x y z, with a Where
 * that reads the three integers. Each handler is therefore shared by both forms. A handler parses
 * its words against the mod's enums, refuses unknown names through MimicCommand.unknown, places at
 * where.of(ctx) and replies through MimicCommand.ok. Trailing arguments that were not typed come
 * back as null from optional.
 */
package com.lannoto.insanitywithothers.common.command;

import com.lannoto.insanitywithothers.common.debug.MimicDebug;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.worldgen.NaturalStructureSpawner;
import com.lannoto.insanitywithothers.common.worldgen.StructurePlacement;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * /iwo structure — places a house of a tier, a faction building, a natural structure of a
 * category or an inhabited ruin, at the player or at {@code at <x> <y> <z>}.
 */
public final class IWOStructureCommand {

    /** Where a placement goes. */
    private interface Where { BlockPos of(CommandContext<CommandSourceStack> ctx); }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private IWOStructureCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Turns the command source's Vec3 into a block position, so the bare form places where the
        // sender stands.
        Where here = ctx -> {
            Vec3 p = ctx.getSource().m_81371_();
            return BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
        };
        // The x, y and z arguments exist only on the at branch, so this Where may only be handed
        // to that branch's kinds call; on the bare branch, getInteger would throw.
        Where given = ctx -> new BlockPos(IntegerArgumentType.getInteger(ctx, "x"),
                IntegerArgumentType.getInteger(ctx, "y"), IntegerArgumentType.getInteger(ctx, "z"));
        // The permission check at level 2 sits on the structure literal, so it covers the bare
        // form and the at branch hung below it. The tree then reads /iwo structure house <tier> or
        // /iwo structure at 10 64 -5 house <tier>.
        dispatcher.register(Commands.m_82127_("iwo")
                .then(kinds(Commands.m_82127_("structure").requires(src -> src.m_6761_(2)), here)
                        .then(Commands.m_82127_("at")
                                .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("y", IntegerArgumentType.integer())
                                                .then(kinds(Commands.m_82129_("z", IntegerArgumentType.integer()), given)))))));
    }

    /** The four kinds of placement, each at {@code where}. */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T kinds(T node, Where where) {
        // T is the builder's own type, so this returns the node still chainable and register can
        // add at after it. Each optional level carries its own executes, so a command may stop
        // after any argument; every level calls the same handler, which uses optional to see what
        // was typed.
        return node
                .then(Commands.m_82127_("house")
                        .then(Commands.m_82129_("tier", StringArgumentType.word())
                                .suggests(MimicCommand.suggest(MimicDebug::tierNames))
                                .executes(ctx -> house(ctx, where))
                                .then(Commands.m_82129_("style", StringArgumentType.word())
                                        .suggests(MimicCommand.suggest(IWOStructureCommand::styleNames))
                                        .executes(ctx -> house(ctx, where))
                                        .then(Commands.m_82129_("role", StringArgumentType.word())
                                                .suggests(MimicCommand.suggest(IWOStructureCommand::roleNames))
                                                .executes(ctx -> house(ctx, where))
                                                .then(Commands.m_82129_("damaged", BoolArgumentType.bool())
                                                        .executes(ctx -> house(ctx, where))
                                                        .then(Commands.m_82129_("resident", BoolArgumentType.bool())
                                                                .executes(ctx -> house(ctx, where))))))))
                .then(Commands.m_82127_("building")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(MimicCommand.suggest(MimicDebug::buildingNames))
                                .executes(ctx -> building(ctx, where))
                                .then(Commands.m_82129_("tier", StringArgumentType.word())
                                        .suggests(MimicCommand.suggest(MimicDebug::tierNames))
                                        .executes(ctx -> building(ctx, where))
                                        .then(Commands.m_82129_("damaged", BoolArgumentType.bool())
                                                .executes(ctx -> building(ctx, where))))))
                .then(Commands.m_82127_("natural")
                        .then(Commands.m_82129_("category", StringArgumentType.word())
                                .suggests(MimicCommand.suggest(() -> MimicCommand.names(StructurePlacement.Category.values())))
                                .executes(ctx -> natural(ctx, where))))
                .then(Commands.m_82127_("inhabitedruin")
                        .executes(ctx -> inhabitedRuin(ctx, where)));
    }

    /**
     * Only tier is required; style, role, damaged and resident are read if typed. A style or role
     * left out, or given as any, stays null and is passed to placeHouse as null. The result is the
     * number of blocks placed, or 0 from unknown.
     */
    private static int house(CommandContext<CommandSourceStack> ctx, Where where) {
        String tierName = StringArgumentType.getString(ctx, "tier");
        HouseTier tier = MimicDebug.parseTier(tierName);
        if (tier == null) return MimicCommand.unknown(ctx, "tier", tierName, MimicDebug.tierNames());
        MimicStyle style = null;
        String styleName = optional(ctx, "style", String.class);
        // "any" is matched regardless of case and means the same as leaving the style out.
        if (styleName != null && !styleName.equalsIgnoreCase("any")) {
            // Upper-cased and checked with exists before valueOf, so a typed "Birch" is looked up
            // as "BIRCH", and a name that is no wood is refused here instead of reaching valueOf.
            String key = styleName.toUpperCase(Locale.ROOT);
            if (!MimicStyle.WoodType.exists(key)) return MimicCommand.unknown(ctx, "style", styleName, styleNames());
            // Only the wood is fixed; nulls are passed for MimicStyle.of's other two parameters.
            style = MimicStyle.of(MimicStyle.WoodType.valueOf(key), null, null);
        }
        MimicRole role = null;
        String roleName = optional(ctx, "role", String.class);
        if (roleName != null && !roleName.equalsIgnoreCase("any")) {
            // byName trims and ignores case, so " smith " and "SMITH" would find the same
            // constant.
            role = MimicCommand.byName(MimicRole.values(), roleName);
            if (role == null) return MimicCommand.unknown(ctx, "role", roleName, roleNames());
        }
        // Boolean.TRUE.equals turns a missing argument (null) into false without unboxing null.
        boolean damaged = Boolean.TRUE.equals(optional(ctx, "damaged", Boolean.class));
        boolean resident = Boolean.TRUE.equals(optional(ctx, "resident", Boolean.class));
        ServerLevel level = ctx.getSource().m_81372_();
        RandomSource rng = level.m_213780_();
        // The position is computed once here; the reply and the resident use the origin that comes
        // back instead of the typed position.
        StructureSpawner.HouseResult r = StructureSpawner.placeHouse(level, where.of(ctx), tier, style, role, rng, damaged);
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.structure.house",
                r.tierName(), r.blocksPlaced(), at(r.origin())));
        if (resident) {
            // The resident gets the same tier, role and random source as the house and stands at
            // its returned origin.
            PlayerMimic m = StructureSpawner.spawnMimicAtHouse(level, r.origin(), tier, role, -1, rng);
            // Named now rather than on its first tick, so the reply can say who moved in.
            m.ensureNamed();
            MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.structure.resident",
                    m.getBaseName(), m.getRole().name()));
        }
        // The block count becomes the command's result, so 0 can mean either a refusal or nothing
        // placed.
        return r.blocksPlaced();
    }

    private static int building(CommandContext<CommandSourceStack> ctx, Where where) {
        String name = StringArgumentType.getString(ctx, "name");
        // buildingKey maps the typed name to a key; a null key is refused below as unknown.
        String key = MimicDebug.buildingKey(name);
        BuildingType type = null;
        if (key != null) {
            try {
                // Drops as many leading characters as "building:" has and looks up the rest.
                // valueOf throws for a name that is no constant, and that is handled like a
                // missing key.
                type = BuildingType.valueOf(key.substring("building:".length()));
            } catch (IllegalArgumentException e) {
                type = null;
            }
        }
        if (type == null) return MimicCommand.unknown(ctx, "building", name, MimicDebug.buildingNames());
        // Without a tier a building is stone, as the build catalogue prices it.
        HouseTier tier = HouseTier.STONE;
        // When typed, the tier overrides the STONE default and must parse, or the command is
        // refused.
        String tierName = optional(ctx, "tier", String.class);
        if (tierName != null) {
            tier = MimicDebug.parseTier(tierName);
            if (tier == null) return MimicCommand.unknown(ctx, "tier", tierName, MimicDebug.tierNames());
        }
        boolean damaged = Boolean.TRUE.equals(optional(ctx, "damaged", Boolean.class));
        ServerLevel level = ctx.getSource().m_81372_();
        StructureSpawner.BuildingResult r = StructureSpawner.placeFactionBuilding(level, where.of(ctx), type, tier,
                null, level.m_213780_(), damaged);
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.structure.building",
                r.typeName(), tier.name(), r.blocksPlaced(), at(r.origin())));
        return r.blocksPlaced();
    }

    private static int natural(CommandContext<CommandSourceStack> ctx, Where where) {
        String name = StringArgumentType.getString(ctx, "category");
        // The category is matched by byName, so case and surrounding spaces are ignored.
        StructurePlacement.Category cat = MimicCommand.byName(StructurePlacement.Category.values(), name);
        if (cat == null) {
            return MimicCommand.unknown(ctx, "category", name, MimicCommand.names(StructurePlacement.Category.values()));
        }
        // The reply reports the ground position that debugBuildHere returns, not the requested
        // one.
        BlockPos ground = NaturalStructureSpawner.debugBuildHere(ctx.getSource().m_81372_(), where.of(ctx), cat);
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.structure.natural", cat.name(), at(ground)));
        // Always 1, since no block count comes back from this builder.
        return 1;
    }

    private static int inhabitedRuin(CommandContext<CommandSourceStack> ctx, Where where) {
        // Like natural, it reports the returned ground position and always yields 1.
        BlockPos ground = NaturalStructureSpawner.debugBuildInhabitedRuin(ctx.getSource().m_81372_(), where.of(ctx));
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.structure.inhabited_ruin", at(ground)));
        return 1;
    }

    /** An optional argument's value, or null when the command was typed without it. */
    private static <V> V optional(CommandContext<CommandSourceStack> ctx, String name, Class<V> type) {
        // Brigadier's getArgument throws IllegalArgumentException when no argument of that name
        // was parsed, which here means the command stopped before it. A request with the wrong
        // class throws the same exception and also yields null.
        try {
            return ctx.getArgument(name, type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String at(BlockPos p) {
        // The coordinates are joined by single spaces, for example "10 64 -5".
        return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    /** A house style is its wood; "any" leaves it to chance. */
    private static List<String> styleNames() {
        // Starts with "any", then every wood in lower case; these words both drive suggestions and
        // fill the unknown-style refusal.
        List<String> out = new ArrayList<>();
        out.add("any");
        for (MimicStyle.WoodType w : MimicStyle.WoodType.values()) out.add(w.name().toLowerCase(Locale.ROOT));
        return out;
    }

    private static List<String> roleNames() {
        // Starts with "any", then the role constants as declared, in upper case, unlike
        // styleNames. byName ignores case, so either form is accepted.
        List<String> out = new ArrayList<>();
        out.add("any");
        out.addAll(MimicCommand.names(MimicRole.values()));
        return out;
    }
}
