/*
 * Registers /mimic, whose subcommands either change the mimic the operator looks at or work on the
 * level's corpse register, and holds helpers that IWOStructureCommand also uses. Each make-up
 * handler starts with target, which casts a ray from the player's eye through lookedAt; when
 * nothing is hit, target has already told the player and the handler returns 0. Otherwise the
 * handler validates its argument, calls a setter on the mimic and replies via ok. corpses and
 * revive read MimicCorpseData for the level: corpses lists every record, and revive brings back
 * the newest record of a name at the player, then drops that record. unknown, ok, suggest, byName
 * and names keep refusals, replies and tab completion alike across commands.
 */
package com.lannoto.insanitywithothers.common.command;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildStyle;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.MimicCorpseData;
import com.lannoto.insanitywithothers.common.entity.social.MimicPreferences;
import com.lannoto.insanitywithothers.common.entity.social.SocialTemperament;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * /mimic — operator controls over one mimic's make-up (the mimic the player looks at), and the
 * corpse register: list the dead, bring one back by name.
 */
public final class MimicCommand {

    /** How far along the player's view a mimic is found. */
    public static final double LOOK_REACH = 16.0;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private MimicCommand() {}

    /**
     * One permission check at level 2 on the root covers every subcommand. name, gift and revive
     * take a greedy string, so it can hold spaces and must be the last argument on its branch.
     * courage is bounded 0 to 10 by its argument type, so out-of-range numbers are refused while
     * parsing, before courage runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("mimic")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("name")
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(MimicCommand::name)))
                .then(Commands.m_82127_("temperament")
                        .then(Commands.m_82129_("temperament", StringArgumentType.word())
                                .suggests(suggest(() -> names(SocialTemperament.values())))
                                .executes(MimicCommand::temperament)))
                .then(Commands.m_82127_("courage")
                        .then(Commands.m_82129_("courage", IntegerArgumentType.integer(0, 10))
                                .executes(MimicCommand::courage)))
                .then(Commands.m_82127_("crazytalker")
                        .then(Commands.m_82129_("on", BoolArgumentType.bool())
                                .executes(ctx -> flag(ctx, "crazytalker"))))
                .then(Commands.m_82127_("conspiracist")
                        .then(Commands.m_82129_("on", BoolArgumentType.bool())
                                .executes(ctx -> flag(ctx, "conspiracist"))))
                .then(Commands.m_82127_("buildstyle")
                        .then(Commands.m_82129_("style", StringArgumentType.word())
                                .suggests(suggest(MimicCommand::buildStyleNames))
                                .executes(MimicCommand::buildStyle)))
                .then(Commands.m_82127_("wood")
                        .then(Commands.m_82129_("wood", StringArgumentType.word())
                                .suggests(suggest(MimicCommand::woodNames))
                                .executes(MimicCommand::wood)))
                .then(Commands.m_82127_("gift")
                        .then(Commands.m_82129_("item", StringArgumentType.greedyString())
                                .executes(MimicCommand::gift)))
                .then(Commands.m_82127_("corpses")
                        .executes(MimicCommand::corpses))
                .then(Commands.m_82127_("revive")
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .suggests(suggest(ctx -> corpseNames(ctx.getSource().m_81372_())))
                                .executes(MimicCommand::revive))));
    }

    // --- the mimic's make-up ------------------------------------------------------------------------------

    private static int name(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = target(ctx);
        if (m == null) return 0;
        // The old name is read before nameAs, so the reply can show both the old and the new name.
        String was = m.getBaseName();
        String name = StringArgumentType.getString(ctx, "name");
        m.nameAs(name);
        ok(ctx, Component.m_237110_("command.insanitywithothers.mimic.named", was, name));
        return 1;
    }

    private static int temperament(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = target(ctx);
        if (m == null) return 0;
        String given = StringArgumentType.getString(ctx, "temperament");
        // Matched ignoring case and surrounding spaces; an unknown word is refused with the full
        // list of constants.
        SocialTemperament t = byName(SocialTemperament.values(), given);
        if (t == null) return unknown(ctx, "temperament", given, names(SocialTemperament.values()));
        m.setTemperament(t);
        ok(ctx, Component.m_237110_("command.insanitywithothers.mimic.temperament", m.getBaseName(), t.name()));
        return 1;
    }

    private static int courage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = target(ctx);
        if (m == null) return 0;
        // The typed value is passed to setCourage without further checks; the parser has already
        // kept it within 0 to 10.
        m.setCourage(IntegerArgumentType.getInteger(ctx, "courage"));
        // The reply shows the courage the mimic now fights with, class and traits included.
        ok(ctx, Component.m_237110_("command.insanitywithothers.mimic.courage", m.getBaseName(), m.getCourage()));
        return 1;
    }

    /**
     * register passes only "crazytalker" or "conspiracist"; any word other than "crazytalker"
     * takes the conspiracist branch.
     */
    private static int flag(CommandContext<CommandSourceStack> ctx, String which) throws CommandSyntaxException {
        PlayerMimic m = target(ctx);
        if (m == null) return 0;
        boolean on = BoolArgumentType.getBool(ctx, "on");
        String key;
        if (which.equals("crazytalker")) {
            m.setCrazyTalker(on);
            // The reply key is chosen by the new state, so turning the flag off gets its own
            // message.
            key = on ? "command.insanitywithothers.mimic.crazytalker.on" : "command.insanitywithothers.mimic.crazytalker.off";
        } else {
            m.setConspiracist(on);
            key = on ? "command.insanitywithothers.mimic.conspiracist.on" : "command.insanitywithothers.mimic.conspiracist.off";
        }
        ok(ctx, Component.m_237110_(key, m.getBaseName()));
        return 1;
    }

    private static int buildStyle(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = target(ctx);
        if (m == null) return 0;
        String given = StringArgumentType.getString(ctx, "style");
        // "none", in any case, is checked before byName and clears the forced style by passing
        // null.
        if (given.equalsIgnoreCase("none")) {
            m.setForcedBuildStyle(null);
            ok(ctx, Component.m_237110_("command.insanitywithothers.mimic.buildstyle.cleared", m.getBaseName()));
            return 1;
        }
        // An unknown style is refused with buildStyleNames, so the list shown includes "none".
        BuildStyle s = byName(BuildStyle.values(), given);
        if (s == null) return unknown(ctx, "buildstyle", given, buildStyleNames());
        m.setForcedBuildStyle(s);
        ok(ctx, Component.m_237110_("command.insanitywithothers.mimic.buildstyle", m.getBaseName(), s.name()));
        return 1;
    }

    private static int wood(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = target(ctx);
        if (m == null) return 0;
        String given = StringArgumentType.getString(ctx, "wood");
        // As with build style, "none" clears the forced wood by passing null.
        if (given.equalsIgnoreCase("none")) {
            m.setForcedWood(null);
            ok(ctx, Component.m_237110_("command.insanitywithothers.mimic.wood.cleared", m.getBaseName()));
            return 1;
        }
        // WoodType.valueOf falls back to OAK, so the name is checked against the registry first.
        String key = given.toUpperCase(Locale.ROOT);
        if (!MimicStyle.WoodType.exists(key)) return unknown(ctx, "wood", given, woodNames());
        MimicStyle.WoodType w = MimicStyle.WoodType.valueOf(key);
        m.setForcedWood(w);
        ok(ctx, Component.m_237110_("command.insanitywithothers.mimic.wood", m.getBaseName(), w.name()));
        return 1;
    }

    private static int gift(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = target(ctx);
        if (m == null) return 0;
        // Trimmed because the greedy string keeps any spaces typed around the id.
        String given = StringArgumentType.getString(ctx, "item").trim();
        ResourceLocation id = ResourceLocation.m_135820_(given);
        // An id that failed to parse (null) and an id missing from the item registry get the same
        // refusal.
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) {
            ctx.getSource().m_81352_(Component.m_237110_("command.insanitywithothers.mimic.gift.unknown", given));
            return 0;
        }
        MimicPreferences prefs = m.getPreferences();
        // A mimic without preferences cannot be given a liked gift, so the command is refused with
        // its own message.
        if (prefs == null) {
            ctx.getSource().m_81352_(Component.m_237110_("command.insanitywithothers.mimic.gift.no_tastes", m.getBaseName()));
            return 0;
        }
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // Hands the registry's item for the id to the mimic's preferences; the reply prints the id
        // as parsed.
        prefs.forceLikedGift(item);
        ok(ctx, Component.m_237110_("command.insanitywithothers.mimic.gift", m.getBaseName(), id.toString()));
        return 1;
    }

    // --- the corpse register ------------------------------------------------------------------------------

    private static int corpses(CommandContext<CommandSourceStack> ctx) {
        // Returns 0 for an empty register and otherwise the number of corpses listed, so the
        // command's result counts them.
        ServerLevel level = ctx.getSource().m_81372_();
        List<MimicCorpseData.Corpse> all = MimicCorpseData.get(level).all();
        if (all.isEmpty()) {
            ok(ctx, Component.m_237115_("command.insanitywithothers.mimic.corpses.none"));
            return 0;
        }
        ok(ctx, Component.m_237110_("command.insanitywithothers.mimic.corpses.header", all.size()));
        long now = level.m_46467_();
        for (MimicCorpseData.Corpse c : all) {
            // Game ticks since the death, floored at 0 so a death time later than now reads as 0,
            // then divided by 24000 ticks per day and rounded down. For example, now 50000 and
            // when 1000 give 49000 / 24000 = 2 days.
            long daysAgo = Math.max(0L, now - c.when) / 24000L;
            ok(ctx, Component.m_237110_("command.insanitywithothers.mimic.corpses.line",
                    c.name, c.role, c.cause, daysAgo,
                    c.where.m_123341_() + " " + c.where.m_123342_() + " " + c.where.m_123343_()));
        }
        return all.size();
    }

    private static int revive(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Needs a player as the source; the CommandSyntaxException from that lookup is passed on,
        // and the player's level is used as the register's level.
        ServerPlayer player = ctx.getSource().m_81375_();
        ServerLevel level = player.m_284548_();
        String given = StringArgumentType.getString(ctx, "name");
        MimicCorpseData data = MimicCorpseData.get(level);
        List<MimicCorpseData.Corpse> found = data.byName(given);
        // An unknown name is refused with every distinct corpse name in the register.
        if (found.isEmpty()) return unknown(ctx, "corpse", given, corpseNames(level));
        // byName is newest first: the latest death of that name comes back.
        MimicCorpseData.Corpse c = found.get(0);
        // The mimic comes back at the player's exact coordinates. A null result means the revival
        // failed, so the record is kept and the command returns 0.
        PlayerMimic m = PlayerMimic.reviveFromCorpse(level, c, player.m_20185_(), player.m_20186_(), player.m_20189_());
        if (m == null) {
            ctx.getSource().m_81352_(Component.m_237110_("command.insanitywithothers.mimic.revive.failed", c.name));
            return 0;
        }
        // Back among the living, so the record no longer stands for a corpse.
        data.forget(c.mimicId);
        // The reply gives the player's block position, not the exact coordinates used for the
        // spawn.
        ok(ctx, Component.m_237110_("command.insanitywithothers.mimic.revived", m.getBaseName(),
                player.m_20183_().m_123341_() + " " + player.m_20183_().m_123342_() + " " + player.m_20183_().m_123343_()));
        return 1;
    }

    /**
     * Collects distinct corpse names in register order and skips null names, so a name that died
     * twice is suggested once; revive then picks the newest of them.
     */
    private static List<String> corpseNames(ServerLevel level) {
        List<String> out = new ArrayList<>();
        for (MimicCorpseData.Corpse c : MimicCorpseData.get(level).all()) {
            if (c.name != null && !out.contains(c.name)) out.add(c.name);
        }
        return out;
    }

    // --- shared by the mod's commands ---------------------------------------------------------------------

    /**
     * The mimic the player looks at: the first one whose box a ray along the player's view meets
     * within {@code reach} blocks, or null.
     */
    public static PlayerMimic lookedAt(ServerPlayer player, double reach) {
        // Gathers candidates once with the filter given to the entity query, then walks the ray
        // over only those candidates. An empty list returns null without sampling.
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        // The player's box grown by reach plus 1 on each side holds every point the ray reaches
        // within reach of the eye.
        AABB around = player.m_20191_().m_82400_(reach + 1.0);
        List<PlayerMimic> near = player.m_9236_().m_6443_(PlayerMimic.class, around, PlayerMimic::m_6084_);
        if (near.isEmpty()) return null;
        // Steps of a fifth of a block: the first box the ray enters is the nearest along the view.
        for (double d = 0.0; d <= reach; d += 0.2) {
            Vec3 at = eye.m_82549_(look.m_82490_(d));
            for (PlayerMimic m : near) {
                // Each mimic's box is widened by 0.3 with the same call used for the search box,
                // so a sample just beside the body still hits. When two boxes hold the same
                // sample, the earlier one in the list wins.
                if (m.m_20191_().m_82400_(0.3).m_82390_(at)) return m;
            }
        }
        return null;
    }

    /** The mimic the command's player looks at; tells them and gives null when there is none. */
    public static PlayerMimic target(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Always searches at LOOK_REACH. The refusal shows that reach cast to int, 16, and the
        // null is handed back for the caller to return 0.
        PlayerMimic m = lookedAt(ctx.getSource().m_81375_(), LOOK_REACH);
        if (m == null) {
            ctx.getSource().m_81352_(Component.m_237110_("command.insanitywithothers.no_mimic", (int) LOOK_REACH));
        }
        return m;
    }

    /** Refuses an unknown name, listing the valid ones. */
    public static int unknown(CommandContext<CommandSourceStack> ctx, String what, String given, List<String> valid) {
        // Prints "-" when there are no valid names, otherwise the names joined with ", ". It
        // returns 0 so callers can return its result directly as the command's result.
        ctx.getSource().m_81352_(Component.m_237110_("command.insanitywithothers.unknown",
                what, given, valid.isEmpty() ? "-" : String.join(", ", valid)));
        return 0;
    }

    /** A success reply, also told to the other operators. */
    public static void ok(CommandContext<CommandSourceStack> ctx, Component message) {
        ctx.getSource().m_288197_(() -> message, true);
    }

    /** Suggests the names that start with what is typed so far. */
    public static SuggestionProvider<CommandSourceStack> suggest(Supplier<List<String>> names) {
        // Adapts a supplier that ignores the context, for lists that do not depend on who is
        // typing.
        return suggest(ctx -> names.get());
    }

    public static SuggestionProvider<CommandSourceStack> suggest(
            Function<CommandContext<CommandSourceStack>, List<String>> names) {
        return (ctx, builder) -> {
            // Both sides are lower-cased before the prefix test, so typing "ab" offers "ABC" and
            // "abd" alike, each in its original case.
            String typed = builder.getRemainingLowerCase();
            for (String n : names.apply(ctx)) {
                if (n.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(n);
            }
            return builder.buildFuture();
        };
    }

    /** The constant of {@code values} named {@code name}, case ignored; null if none. */
    public static <E extends Enum<E>> E byName(E[] values, String name) {
        // The given name is trimmed and compared ignoring case, so " abc " finds ABC. The first
        // match in declaration order wins.
        for (E e : values) if (e.name().equalsIgnoreCase(name.trim())) return e;
        return null;
    }

    public static <E extends Enum<E>> List<String> names(E[] values) {
        // A fresh list of exact constant names in declaration order, which callers may extend.
        List<String> out = new ArrayList<>();
        for (E e : values) out.add(e.name());
        return out;
    }

    private static List<String> buildStyleNames() {
        // names returns a new list, so adding "none" changes nothing shared.
        List<String> out = names(BuildStyle.values());
        out.add("none");
        return out;
    }

    private static List<String> woodNames() {
        // Upper-case wood names plus "none", unlike the lower-case list in IWOStructureCommand;
        // the upper-cased lookup in wood accepts either form.
        List<String> out = new ArrayList<>();
        for (MimicStyle.WoodType w : MimicStyle.WoodType.values()) out.add(w.name());
        out.add("none");
        return out;
    }
}
