/*
 * Registers the operator-only /iwo admin tree with Brigadier and routes each leaf to a static
 * handler. Mimic handlers first resolve the looked-at mimic through MimicCommand.target and stop
 * with result 0 when there is none. Faction handlers resolve the faction argument through
 * faction(), which matches a name or id and reports unknown input. Every handler replies through
 * MimicCommand.ok or a failure message, using translation keys, and returns a value or count as
 * the command result. The stance, knowledge, reputation and knowledge-rewind handlers call
 * markDirty on FactionManager after changing its data.
 */
package com.lannoto.insanitywithothers.common.command;

import com.lannoto.insanitywithothers.common.Network.TraitPackets;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.social.Absence;
import com.lannoto.insanitywithothers.common.entity.social.AbsentBuilding;
import com.lannoto.insanitywithothers.common.entity.social.AbsentDiplomacy;
import com.lannoto.insanitywithothers.common.entity.social.AbsentHousing;
import com.lannoto.insanitywithothers.common.entity.social.AbsentLabour;
import com.lannoto.insanitywithothers.common.entity.social.AbsentLarder;
import com.lannoto.insanitywithothers.common.entity.social.AbsentWar;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionKnowledge;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRosterData;
import com.lannoto.insanitywithothers.common.event.PlayerGrudgeHandler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * /iwo admin — operator controls. Mimic subcommands act on the mimic the player looks at
 * (level, XP, loyalty, trait editor, payday, purse, relationships, bandit nature, roster and
 * absence readouts); faction subcommands list, disband, set stance, set the player's knowledge
 * and reputation, rewind absence clocks and read the absence outlook.
 */
public final class IWOAdminCommand {

    /**
     * The class holds only static members and is never instantiated.
     */
    private IWOAdminCommand() {}

    /**
     * Builds the whole tree in one register call. The requires check with level 2 sits on the
     * admin node, so it guards every subcommand beneath it, and a source below that level sees
     * none of them.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Argument bounds reject bad values before any handler runs: loyalty 0 to 100, payday days
        // 1 to 400, reputation -100 to 100, knowledge between FactionKnowledge.NONE and KNOWN. The
        // faction argument is a greedy string that takes the rest of the input, so on each branch
        // it comes last, after the stance, knowledge, reputation or days value.
        dispatcher.register(Commands.m_82127_("iwo")
                .then(Commands.m_82127_("admin")
                        .requires(src -> src.m_6761_(2))
                        // --- the mimic looked at ---
                        .then(Commands.m_82127_("level")
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(0))
                                                .executes(IWOAdminCommand::setLevel))))
                        .then(Commands.m_82127_("xp")
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("amount", DoubleArgumentType.doubleArg(0.0))
                                                .executes(IWOAdminCommand::addXp))))
                        .then(Commands.m_82127_("loyalty")
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("loyalty", IntegerArgumentType.integer(0, 100))
                                                .executes(IWOAdminCommand::setLoyalty))))
                        .then(Commands.m_82127_("traits")
                                .executes(IWOAdminCommand::traits))
                        .then(Commands.m_82127_("payday")
                                .then(Commands.m_82127_("now")
                                        .executes(ctx -> payday(ctx, 0)))
                                .then(Commands.m_82127_("after")
                                        .then(Commands.m_82129_("days", IntegerArgumentType.integer(1, 400))
                                                .executes(ctx -> payday(ctx, IntegerArgumentType.getInteger(ctx, "days"))))))
                        .then(Commands.m_82127_("purse")
                                .then(Commands.m_82127_("after")
                                        .then(Commands.m_82129_("days", IntegerArgumentType.integer(1))
                                                .executes(IWOAdminCommand::purseAfter))))
                        .then(Commands.m_82127_("relationships")
                                .then(Commands.m_82127_("reset")
                                        .executes(IWOAdminCommand::resetRelationships)))
                        .then(Commands.m_82127_("bornhostile")
                                .then(Commands.m_82127_("clear")
                                        .executes(IWOAdminCommand::clearBornHostile)))
                        .then(Commands.m_82127_("roster")
                                .executes(IWOAdminCommand::roster))
                        .then(Commands.m_82127_("outlook")
                                .executes(IWOAdminCommand::mimicOutlook))
                        // --- factions ---
                        .then(Commands.m_82127_("faction")
                                .then(Commands.m_82127_("list")
                                        .executes(IWOAdminCommand::factionList))
                                .then(Commands.m_82127_("nearest")
                                        .executes(IWOAdminCommand::nearestClaim))
                                .then(Commands.m_82127_("disband")
                                        .then(factionName().executes(IWOAdminCommand::disband)))
                                .then(Commands.m_82127_("stance")
                                        .then(Commands.m_82129_("stance", StringArgumentType.word())
                                                .suggests(MimicCommand.suggest(() -> MimicCommand.names(Faction.Stance.values())))
                                                .then(factionName().executes(IWOAdminCommand::setStance))))
                                .then(Commands.m_82127_("knowledge")
                                        .then(Commands.m_82129_("knowledge", IntegerArgumentType.integer(FactionKnowledge.NONE, FactionKnowledge.KNOWN))
                                                .then(factionName().executes(IWOAdminCommand::setKnowledge))))
                                .then(Commands.m_82127_("reputation")
                                        .then(Commands.m_82129_("reputation", IntegerArgumentType.integer(-100, 100))
                                                .then(factionName().executes(IWOAdminCommand::setReputation))))
                                .then(Commands.m_82127_("rewind")
                                        .then(Commands.m_82129_("days", IntegerArgumentType.integer(0))
                                                .then(factionName().executes(IWOAdminCommand::rewindAbsence))))
                                .then(Commands.m_82127_("outlook")
                                        .then(factionName().executes(IWOAdminCommand::factionOutlook))))
                        .then(Commands.m_82127_("knowledge")
                                .then(Commands.m_82127_("rewind")
                                        .then(Commands.m_82129_("days", IntegerArgumentType.integer(1))
                                                .executes(IWOAdminCommand::rewindKnowledge))))));
    }

    /**
     * A greedy string lets faction names contain spaces. Suggestions are built from the names in
     * the source's level each time completion is asked for.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> factionName() {
        return Commands.m_82129_("faction", StringArgumentType.greedyString())
                .suggests(MimicCommand.suggest(ctx -> factionNames(ctx.getSource().m_81372_())));
    }

    // --- the mimic looked at ------------------------------------------------------------------------------

    private static int setLevel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = MimicCommand.target(ctx);
        // A null target ends the command with result 0 and changes nothing.
        if (m == null) return 0;
        int was = m.getLevel();
        // The old level is read first so the reply can show the change from before to after.
        m.setLevel(IntegerArgumentType.getInteger(ctx, "level"));
        // setLevel clamps to the level range, so the reply reads the level back.
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.level", m.getBaseName(), was, m.getLevel()));
        // The resulting level doubles as the command result, so /execute store sees the new level
        // rather than the requested one.
        return m.getLevel();
    }

    private static int addXp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = MimicCommand.target(ctx);
        if (m == null) return 0;
        double amount = DoubleArgumentType.getDouble(ctx, "amount");
        // The amount is shown to one decimal place, so 12.5 prints as 12.5 and 0.04 as 0.0. The
        // number addXp returns is both reported and used as the command result.
        int gained = m.addXp(amount);
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.xp", m.getBaseName(),
                String.format("%.1f", amount), gained, m.getLevel(), String.format("%.1f", m.getXp())));
        return gained;
    }

    private static int setLoyalty(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = MimicCommand.target(ctx);
        if (m == null) return 0;
        // Loyalty is read before and after the set, and the result is the value read back
        // afterwards.
        int was = m.getLoyalty();
        m.setLoyalty(IntegerArgumentType.getInteger(ctx, "loyalty"));
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.loyalty", m.getBaseName(), was, m.getLoyalty()));
        return m.getLoyalty();
    }

    private static int traits(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Requires a player source: for any other source this throws CommandSyntaxException, which
        // ends the command before the target lookup.
        ServerPlayer player = ctx.getSource().m_81375_();
        PlayerMimic m = MimicCommand.target(ctx);
        if (m == null) return 0;
        // The editor opens on the player's client when this snapshot arrives.
        TraitPackets.send(player, m);
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.traits", m.getBaseName()));
        return 1;
    }

    /** Payday now ({@code days} 0) or as if {@code days} days had passed. */
    private static int payday(CommandContext<CommandSourceStack> ctx, int days) throws CommandSyntaxException {
        PlayerMimic m = MimicCommand.target(ctx);
        if (m == null) return 0;
        // Only a hired mimic has a payday. Otherwise a failure message is sent and the result is
        // 0.
        if (!m.isHired()) {
            ctx.getSource().m_81352_(Component.m_237110_("command.insanitywithothers.admin.payday.not_hired", m.getBaseName()));
            return 0;
        }
        ServerLevel level = ctx.getSource().m_81372_();
        // Loyalty and paid days are captured before the payday runs, so the reply can show both
        // values before and after.
        int loyaltyWas = m.getLoyalty();
        int paidWas = m.getHireDaysPaid();
        // Only the now branch passes 0, and it runs the payday at once. The after branch simulates
        // the given number of days. The reply shows Math.max(1, days), so now reads as 1 day and
        // after 7 reads as 7.
        if (days <= 0) m.runPaydayNow(level);
        else m.debugPaydayAfter(level, days);
        // A payday can end in desertion, which clears the employer.
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.payday", m.getBaseName(),
                Math.max(1, days), loyaltyWas, m.getLoyalty(), paidWas, m.getHireDaysPaid(),
                Component.m_237115_(m.isHired() ? "command.insanitywithothers.admin.payday.still_hired"
                        : "command.insanitywithothers.admin.payday.deserted")));
        return 1;
    }

    private static int purseAfter(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = MimicCommand.target(ctx);
        if (m == null) return 0;
        // The argument guarantees at least one day. The result is the coin count after
        // debugPurseAfter has run.
        int days = IntegerArgumentType.getInteger(ctx, "days");
        int was = m.getCoins();
        m.debugPurseAfter(days);
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.purse", m.getBaseName(), days, was, m.getCoins()));
        return m.getCoins();
    }

    private static int resetRelationships(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = MimicCommand.target(ctx);
        if (m == null) return 0;
        m.resetRelationships();
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.relationships_reset", m.getBaseName()));
        return 1;
    }

    private static int clearBornHostile(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = MimicCommand.target(ctx);
        if (m == null) return 0;
        // The state is read before the clear, so the reply says whether anything changed. Clearing
        // runs either way, but the result is 1 only when the nature had been set.
        boolean was = PlayerGrudgeHandler.isBornHostileNature(m);
        PlayerGrudgeHandler.clearBornHostile(m);
        MimicCommand.ok(ctx, Component.m_237110_(was ? "command.insanitywithothers.admin.bornhostile.cleared"
                : "command.insanitywithothers.admin.bornhostile.was_not", m.getBaseName()));
        return was ? 1 : 0;
    }

    private static int roster(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = MimicCommand.target(ctx);
        if (m == null) return 0;
        // Both roster flags are keyed by the mimic's UUID and shown as translated yes and no
        // words.
        MimicRosterData roster = MimicRosterData.get(ctx.getSource().m_81372_());
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.roster", m.getBaseName(),
                yesNo(roster.isKnownToAnybody(m.m_20148_())), yesNo(roster.isDead(m.m_20148_()))));
        return 1;
    }

    /** What an absent stretch would give this mimic: its larder and croft, and its house work. */
    private static int mimicOutlook(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerMimic m = MimicCommand.target(ctx);
        if (m == null) return 0;
        ServerLevel level = ctx.getSource().m_81372_();
        // The three croft values go into the reply in index order, 0 to 2. Reserve, meals for one,
        // blocks per day, and logs and stone for one day come from the larder and housing helpers.
        int[] croft = AbsentLarder.croftCount(level, m);
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.outlook.larder", m.getBaseName(),
                AbsentLarder.chestFood(level, m), AbsentLarder.reserveFor(), AbsentLarder.mealsFor(1),
                croft[0], croft[1], croft[2]));
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.outlook.housing", m.getBaseName(),
                AbsentHousing.resumeAt(m), AbsentHousing.blocksPerDay(), AbsentHousing.logsFor(1), AbsentHousing.stoneFor(1)));
        return 1;
    }

    // --- factions -----------------------------------------------------------------------------------------

    private static int factionList(CommandContext<CommandSourceStack> ctx) {
        FactionManager mgr = FactionManager.get(ctx.getSource().m_81372_());
        // Ruins are listed along with live factions. An empty list gives the none message and
        // result 0. Otherwise a header with the count is sent, then one line per faction, and the
        // result is that count.
        List<Faction> all = new ArrayList<>(mgr.getAllFactionsAndRuins());
        if (all.isEmpty()) {
            MimicCommand.ok(ctx, Component.m_237115_("command.insanitywithothers.admin.faction.none"));
            return 0;
        }
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.faction.header", all.size()));
        for (Faction f : all) MimicCommand.ok(ctx, line(f));
        return all.size();
    }

    /**
     * Ruined factions use their own key. Both keys take the name, member count, stance, government
     * and number of scars.
     */
    private static Component line(Faction f) {
        return Component.m_237110_(f.isRuined() ? "command.insanitywithothers.admin.faction.line_ruin"
                        : "command.insanitywithothers.admin.faction.line",
                f.getName(), f.getMembers().size(), f.getStance().name(), f.getGovernment().name(), f.scarsView().size());
    }

    private static int nearestClaim(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // The search starts from the player's block position. Null means no claim is near enough,
        // and the result is then 0.
        Faction f = FactionManager.get(ctx.getSource().m_81372_()).nearestClaim(player.m_20183_());
        if (f == null) {
            MimicCommand.ok(ctx, Component.m_237115_("command.insanitywithothers.admin.faction.no_claim"));
            return 0;
        }
        // The edge distance is rounded to the nearest whole block. For example, -3.6 becomes -4
        // and reads as inside, 4 blocks from the edge, while 2.4 becomes 2 and reads as outside. A
        // value of -0.4 rounds to 0 and counts as outside, because only a negative result takes
        // the inside key.
        int edge = (int) Math.round(f.claimEdgeDistance(player.m_20183_().m_123341_(), player.m_20183_().m_123343_()));
        // Inside the claim the distance is negative: say so, and how far the edge is.
        MimicCommand.ok(ctx, Component.m_237110_(edge < 0 ? "command.insanitywithothers.admin.faction.nearest_inside"
                : "command.insanitywithothers.admin.faction.nearest", f.getName(), Math.abs(edge)));
        MimicCommand.ok(ctx, line(f));
        return 1;
    }

    private static int disband(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        Faction f = faction(ctx);
        if (f == null) return 0;
        // Disbanding is done by id. The reply reads the name and member count from the Faction
        // object that was found before the call.
        FactionManager.get(level).disband(f.getId());
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.faction.disbanded", f.getName(), f.getMembers().size()));
        return 1;
    }

    private static int setStance(CommandContext<CommandSourceStack> ctx) {
        // The stance is parsed before the faction is looked up, so an unknown stance is reported
        // first. The value MimicCommand.unknown returns becomes the command result.
        String given = StringArgumentType.getString(ctx, "stance");
        Faction.Stance s = MimicCommand.byName(Faction.Stance.values(), given);
        if (s == null) return MimicCommand.unknown(ctx, "stance", given, MimicCommand.names(Faction.Stance.values()));
        Faction f = faction(ctx);
        if (f == null) return 0;
        // The old stance is kept for the reply. markDirty is needed because the stance is changed
        // on the Faction object directly.
        Faction.Stance was = f.getStance();
        f.setStance(s);
        FactionManager.get(ctx.getSource().m_81372_()).markDirty();
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.faction.stance", f.getName(), was.name(), s.name()));
        return 1;
    }

    private static int setKnowledge(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        Faction f = faction(ctx);
        if (f == null) return 0;
        // The argument's bounds already keep the level within NONE to KNOWN. The level is set for
        // the executing player only.
        int level = IntegerArgumentType.getInteger(ctx, "knowledge");
        FactionManager mgr = FactionManager.get(ctx.getSource().m_81372_());
        mgr.getKnowledge().setLevel(player.m_20148_(), f.getId(), level);
        mgr.markDirty();
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.faction.knowledge", f.getName(), level));
        return 1;
    }

    private static int setReputation(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        Faction f = faction(ctx);
        if (f == null) return 0;
        FactionManager mgr = FactionManager.get(ctx.getSource().m_81372_());
        // The entry is read back after the set, so the reply shows the stored value rather than
        // the requested one. A missing entry is shown as 0.
        mgr.getKnowledge().setReputation(player.m_20148_(), f.getId(), IntegerArgumentType.getInteger(ctx, "reputation"));
        mgr.markDirty();
        FactionKnowledge.Entry e = mgr.getKnowledge().getEntry(player.m_20148_(), f.getId());
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.faction.reputation", f.getName(),
                e == null ? 0 : e.reputation));
        return 1;
    }

    private static int rewindAbsence(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        Faction f = faction(ctx);
        if (f == null) return 0;
        // Zero days is accepted here. The reply adds the days away that Absence reports after the
        // rewind.
        int days = IntegerArgumentType.getInteger(ctx, "days");
        Absence absence = Absence.get(level);
        absence.rewind(level, f.getId(), days);
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.faction.rewound", f.getName(), days,
                absence.peekDaysAway(level, f.getId())));
        return 1;
    }

    /** What the absence catch-up would do for a faction: days owed, war board, building, labour, diplomacy. */
    private static int factionOutlook(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        Faction f = faction(ctx);
        if (f == null) return 0;
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.outlook.away", f.getName(),
                Absence.get(level).peekDaysAway(level, f.getId())));
        // The war outlook is an array of three ints. The first two are always shown; the third
        // appears only when wouldFight names an enemy.
        int[] war = AbsentWar.outlook(level, f);
        Faction enemy = AbsentWar.wouldFight(level, f);
        if (enemy == null) {
            MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.outlook.war_none", war[0], war[1]));
        } else {
            MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.outlook.war", war[0], war[1],
                    enemy.getName(), war[2]));
        }
        // A null affordable tier is shown as a dash instead of a tier name.
        HouseTier affordable = AbsentBuilding.affordableTier(level, f);
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.outlook.building",
                AbsentBuilding.townTier(level, f).name(), affordable == null ? "-" : affordable.name(),
                AbsentBuilding.stoneInStores(level, f), AbsentBuilding.stonePrice()));
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.outlook.labour",
                AbsentLabour.recruitBlocker(level, f)));
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.outlook.diplomacy",
                AbsentDiplomacy.describe(level, f)));
        return 1;
    }

    private static int rewindKnowledge(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        int days = IntegerArgumentType.getInteger(ctx, "days");
        FactionManager mgr = FactionManager.get(level);
        // The day number passed in is the level time divided by 24000, the ticks in one Minecraft
        // day, using integer division: 50000 gives day 2. The count rewindStamps returns is
        // reported and also used as the result.
        int n = mgr.getKnowledge().rewindStamps(days, level.m_46468_() / 24000L);
        mgr.markDirty();
        MimicCommand.ok(ctx, Component.m_237110_("command.insanitywithothers.admin.knowledge_rewound", n, days));
        return n;
    }

    /** The faction named by the command (name, case ignored, or id); refused with the names when unknown. */
    private static Faction faction(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = ctx.getSource().m_81372_();
        // The input is trimmed, then the first faction, ruins included, whose name matches
        // ignoring case or whose UUID string matches exactly is returned. When two factions share
        // a name, the order of getAllFactionsAndRuins decides which one wins.
        String given = StringArgumentType.getString(ctx, "faction").trim();
        for (Faction f : FactionManager.get(level).getAllFactionsAndRuins()) {
            if (f.getName().equalsIgnoreCase(given) || f.getId().toString().equals(given)) return f;
        }
        // An unknown name is reported with every known name. The null return makes each caller
        // stop with result 0.
        MimicCommand.unknown(ctx, "faction", given, factionNames(level));
        return null;
    }

    /**
     * Includes ruins. The list feeds both tab completion and the reply to an unknown faction.
     */
    private static List<String> factionNames(ServerLevel level) {
        List<String> out = new ArrayList<>();
        for (Faction f : FactionManager.get(level).getAllFactionsAndRuins()) out.add(f.getName());
        return out;
    }

    /**
     * Turns a flag into the mod's translated yes or no word for roster replies.
     */
    private static Component yesNo(boolean b) {
        return Component.m_237115_(b ? "command.insanitywithothers.yes" : "command.insanitywithothers.no");
    }
}
