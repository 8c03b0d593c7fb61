package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.common.entity.social.Parley;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The scholar's day.
 *
 * {@link WorkHours#isHourFor} gives it the clock. In the gathering hours a scholar walks to the
 * library — or, on odd days when the town has one, to the portal hall — studies at one of the
 * studiable blocks there for a while, comes away with a finding, copies out a book if it stands at a
 * lectern and can craft one, and then moves on to another studiable block in the same room.
 *
 * In the performing hours it walks to the pulpit of the town hall (or the castle, if the town has no
 * town hall) and gives an address on what it found to whoever is in the room, once a day. If the
 * faction's leader is among the listeners, the leader replies, and everyone listening is cheered.
 */
public class ScholarGoal extends Goal {

    /** Close enough to stand behind a desk or a pulpit and use it. */
    private static final double AT_DESK   = 2.2;
    private static final double AT_PULPIT = 2.0;
    /** Slack once a study session has started. */
    private static final double SLACK = 3.2;

    /** Give up a leg after this long without arriving. */
    private static final int LEG_PATIENCE = 800;
    /** A study leg, in ticks — the moment it finishes, a finding. */
    private static final int STUDY_TICKS = 200;
    /** Longest a study round may run. */
    private static final int ROUND_TICKS = 3600;
    /** How far around the preacher to look for who is in the pews. */
    private static final double CONGREGATION = 14D;

    /** Rest this long after a round ends before looking for work again. */
    private static final int COOLDOWN = 80;
    /** This often, complain (in the log) about having nowhere to study or preach. */
    private static final int GRIPE_EVERY = 1200;
    /** How often to look for work. */
    private static final int RECHECK = 40;

    /** One hypothesis out of how many, when a subject is selected. */
    private static final int FINDINGS = 3;

    /** What was found — one topic per study so the preacher has something to say from the pulpit. */
    public enum Topic {
        BOOKS("books"),
        RUNES("runes"),
        GATEWAY("gateway");

        public final String key;

        Topic(String key) {
            this.key = key;
        }
    }

    private enum Step { TO_DESK, STUDYING, TO_PULPIT, PREACHING, DONE }

    private final PlayerMimic npc;
    private final Approach walk  = new Approach();
    private final Parley   talk  = new Parley();

    private Step step = Step.DONE;
    private BlockPos station = null;   // the lectern / enchanting table / pulpit
    private BlockPos stand = null;
    private KnownBuilding room = null;
    private BuildingType venueType = null;
    private Topic found = null;
    private int finding = 0;            // which of the FINDINGS for this subject
    private boolean spokeAtDesk = false;
    /**
     * This sits far below any day number, so the first address is never mistaken for one already
     * given today.
     */
    private long preachedOn = -9223372036854775807L;

    private int legTicks = 0;
    private int studied = 0;
    private int round = 0;
    private int cooldown = 0;
    private int gripe = 0;
    private int recheck = 0;

    public ScholarGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown counts calls to this check, not ticks, and runs down before the role test.
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.getRole() != MimicRole.SCHOLAR) return false;
        if (recheck > 0) { recheck--; return false; }
        // After a full check, the next 40 calls return at once, so the tests below run once every
        // 41 calls.
        recheck = RECHECK;

        if (npc.isCaptive() || npc.isHired()) return false;
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return false;
        if (npc.m_5803_() || npc.isRestingInBed()) return false;
        if (npc.m_5448_() != null) return false;
        if (npc.isRaidingNow() || npc.isOnExpedition()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;

        // These are cleared so that a failed prepare cannot leave the last round's station or room
        // behind.
        station = null; stand = null; room = null; venueType = null;
        // If an hour counts for both duties, preaching wins.
        if (WorkHours.isHourFor(npc, WorkHours.Duty.PERFORM))         return prepareSermon(level);
        if (WorkHours.isHourFor(npc, WorkHours.Duty.GATHER))          return prepareStudy(level);
        return false; // between times it idles, like anyone else
    }

    private boolean prepareStudy(ServerLevel level) {
        // Whichever of the town's places of learning is built. Where there are both, odd days are spent
        // in the portal hall and even days in the library.
        BlockPos library = plotOrigin(level, BuildingType.LIBRARY);
        BlockPos portal  = plotOrigin(level, BuildingType.PORTAL_HALL);
        // The day number is time divided by 24000. With both buildings, day 3 goes to the portal
        // hall and day 4 to the library. With only a portal hall, every day goes there.
        boolean portalDay = portal != null && (library == null || level.m_46468_() / 24000L % 2L == 1L);
        BlockPos origin = portalDay ? portal : library;
        BuildingType type = portalDay ? BuildingType.PORTAL_HALL : BuildingType.LIBRARY;
        if (origin == null) {
            // One counter is shared by all three complaints and counts failed prepares, so a
            // message appears after 1200 of them, whichever kind they were.
            if (++gripe >= GRIPE_EVERY) {
                gripe = 0;
                IWOMod.LOGGER.info("[Scholar] {} has nothing to study — its town has built neither a library nor a portal hall (the ask is filed)",
                        npc.getBaseName());
            }
            return false;
        }

        station = findStation(level, origin, type);
        if (station == null) {
            if (++gripe >= GRIPE_EVERY) {
                gripe = 0;
                IWOMod.LOGGER.info("[Scholar] {} found the {} at {} but nothing in it to study — no lectern, table or portal in its footprint",
                        npc.getBaseName(), type, origin.m_123344_());
            }
            return false;
        }
        room = BuildingAtlas.get(level).forPlot(level, origin, type);
        stand = FactionStores.standNextTo(level, station);
        if (!safeFromThePortal(level, stand)) {
            // Not worth standing within reach of a lit portal to read.
            IWOMod.LOGGER.warn("[Scholar] {} refused to study {} — the only place to stand is inside reach of a lit portal",
                    npc.getBaseName(), station.m_123344_());
            return false;
        }
        step = Step.TO_DESK;
        return true;
    }

    private boolean prepareSermon(ServerLevel level) {
        if (level.m_46468_() / 24000L == preachedOn) return false; // already spoke today
        BlockPos hall = plotOrigin(level, BuildingType.TOWN_HALL);
        // CASTLE is set even when no castle exists. In that case origin stays null and the sermon
        // is dropped.
        venueType = (hall != null) ? BuildingType.TOWN_HALL : BuildingType.CASTLE;
        BlockPos origin = (hall != null) ? hall : plotOrigin(level, BuildingType.CASTLE);
        if (origin == null) {
            if (++gripe >= GRIPE_EVERY) {
                gripe = 0;
                IWOMod.LOGGER.info("[Scholar] {} has nowhere to preach — its town has neither a town hall nor a castle",
                        npc.getBaseName());
            }
            return false;
        }
        BuildingGenerator.Rostrum r = BuildingGenerator.pulpit(origin, venueType);
        // When the venue has no pulpit the sermon is dropped without a complaint.
        if (r == null) return false;
        station = r.focus();
        stand = r.stand();
        room = BuildingAtlas.get(level).forPlot(level, origin, venueType);
        step = Step.TO_PULPIT;
        // The sermon always begins again from its first line.
        talk.reset();
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (step == Step.DONE || npc.isCaptive() || npc.m_5448_() != null) return false;
        if (!(npc.m_9236_() instanceof ServerLevel)) return false;
        boolean preaching = step == Step.TO_PULPIT || step == Step.PREACHING;
        // The duty hour is checked again on every call, so when the hour ends, the walk, study or
        // address ends with it.
        if (!WorkHours.isHourFor(npc, preaching ? WorkHours.Duty.PERFORM : WorkHours.Duty.GATHER)) return false;
        // Only studying is capped: round counts these calls, so a study round ends after 3600 of
        // them. Preaching runs until the hour ends or the address finishes.
        return preaching || ++round <= ROUND_TICKS;
    }

    @Override
    public void m_8056_() {
        legTicks = 0;
        studied = 0;
        round = 0;
        walk.reset();
        IWOMod.LOGGER.info("[Scholar] {} is {} — {}", npc.getBaseName(),
                step == Step.TO_PULPIT ? "going to speak at the " + venueType : "going to study",
                stand == null ? "nowhere" : stand.m_123344_());
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        walk.reset();
        talk.reset();
        step = Step.DONE;
        cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) { step = Step.DONE; return; }
        switch (step) {
            case TO_DESK   -> tickWalk(level, AT_DESK, Step.STUDYING);
            case STUDYING  -> tickStudying(level);
            case TO_PULPIT -> tickWalk(level, AT_PULPIT, Step.PREACHING);
            case PREACHING -> tickPreaching(level);
            default        -> { }
        }
    }

    // -------------------------------------------------------------- walking

    private void tickWalk(ServerLevel level, double arrive, Step then) {
        if (stand == null) { step = Step.DONE; return; }
        // Arrival also needs the mimic inside the room when the room is known, so standing near
        // the stand through an outside wall does not count.
        boolean indoors = room == null || room.contains(npc.m_20183_());
        if (indoors && npc.m_20183_().m_123314_(stand, arrive)) {
            npc.m_21573_().m_26573_();
            step = then;
            legTicks = 0;
            studied = 0;
            // Cleared so that each new desk gets its own opening remark.
            spokeAtDesk = false;
            IWOMod.LOGGER.info("[Scholar] {} is at {} ({})", npc.getBaseName(), stand.m_123344_(),
                    then == Step.STUDYING ? "its desk — " + describe(level, station)
                                          : "the " + venueType + " — about to speak");
            return;
        }
        walk.to(level, npc, stand, 1.0, 1.5);
        // The leg ends when the walker gives up, or after 800 ticks without arriving.
        if (walk.gaveUp() || ++legTicks > LEG_PATIENCE) {
            IWOMod.LOGGER.info("[Scholar] {} could not reach {} ({}) — standing down",
                    npc.getBaseName(), stand.m_123344_(),
                    walk.gaveUp() ? "no way in" : "took too long");
            step = Step.DONE;
        }
    }

    // -------------------------------------------------------------- studying

    private void tickStudying(ServerLevel level) {
        // SLACK (3.2) is larger than AT_DESK (2.2), so a small nudge does not restart the walk.
        if (stand != null && !npc.m_20183_().m_123314_(stand, SLACK)) {
            // Knocked off the stand. Go back to it.
            legTicks = 0;
            walk.reset();
            step = Step.TO_DESK;
            return;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(station.m_123341_() + 0.5, station.m_123342_() + 0.5, station.m_123343_() + 0.5);

        if (!spokeAtDesk) {
            spokeAtDesk = true;
            Topic t = topicOf(level, station);
            npc.speak(Component.m_237115_("speech.insanitywithothers.scholar.at_work." + t.key));
        }

        // studied starts at 0, so the first burst comes on the first tick. Bursts follow at 40,
        // 80, 120 and 160, and sounds at 30, 90 and 150.
        if (studied % 40 == 0) {
            level.m_8767_(ParticleTypes.f_123809_,
                    station.m_123341_() + 0.5, station.m_123342_() + 1.1, station.m_123343_() + 0.5,
                    6, 0.4, 0.4, 0.4, 0.6);
        }
        if (studied % 60 == 30) {
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11713_,
                    SoundSource.NEUTRAL, 0.6F, 0.9F + npc.m_217043_().m_188501_() * 0.3F);
        }

        if (++studied < STUDY_TICKS) return;
        studied = 0;

        // One hypothesis out of FINDINGS, on the topic of the block studied.
        found = topicOf(level, station);
        // The index picks the speech key suffix, for example finding.runes.2. The pulpit reuses
        // the same index, so the address repeats the latest finding.
        finding = npc.m_217043_().m_188503_(FINDINGS);
        IWOMod.LOGGER.info("[Scholar] {} has been studying {} — it has found something about {} (#{})",
                npc.getBaseName(), describe(level, station), found, finding);
        npc.speak(Component.m_237115_("speech.insanitywithothers.scholar.finding." + found.key + "." + finding));
        npc.speak(Component.m_237115_("speech.insanitywithothers.scholar.hypothesis." + found.key + "." + finding));

        // And write it out.
        copyABook(level);

        // And move on to another one in the room, if there is one safe to stand at.
        BlockPos next = nextStation(level);
        // If there is no other station, or its stand is near a lit portal, the scholar studies the
        // same one again until the round ends.
        if (next != null && !next.equals(station)) {
            BlockPos to = FactionStores.standNextTo(level, next);
            if (safeFromThePortal(level, to)) {
                station = next;
                stand = to;
                legTicks = 0;
                step = Step.TO_DESK;
            }
        }
    }

    /**
     * At a lectern, craft a book from the inventory if a recipe for one can be made.
     */
    private void copyABook(ServerLevel level) {
        MimicInventory inv = npc.getInventory();
        // Without an inventory, or away from a lectern, nothing is crafted.
        if (inv == null || !level.m_8055_(station).m_60713_(Blocks.f_50624_)) return;
        Recipe<?> recipe = MimicCrafting.findRecipeFor(inv, level, Items.f_42614_);
        if (recipe == null) return; // nothing to make it from today
        ItemStack made = MimicCrafting.craft(inv, recipe, level);
        // An empty result means nothing was made, so nothing is logged.
        if (made.m_41619_()) return;
        IWOMod.LOGGER.info("[Scholar] {} copied out a book at its lectern — {} to sell",
                npc.getBaseName(), inv.count(Items.f_42614_));
    }

    // -------------------------------------------------------------- preaching

    private void tickPreaching(ServerLevel level) {
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(station.m_123341_() + 0.5, station.m_123342_() + 1.0, station.m_123343_() + 0.5);

        List<PlayerMimic> pews = congregation(level);
        // The leader is looked up again on every tick, and looking at the leader overrides looking
        // at the pulpit.
        PlayerMimic king = leaderAmong(level, pews);
        if (king != null) {
            npc.m_21563_().m_24946_(king.m_20185_(), king.m_20188_(), king.m_20189_());
        }

        Topic subject = topic(level);
        // Each line returns early while say gives false, so line n+1 is tried only after line n
        // reports true. The leader's reply is line 3.
        if (!talk.say(0, npc, Component.m_237115_(king != null
                ? "speech.insanitywithothers.scholar.report_open"
                : "speech.insanitywithothers.scholar.sermon_open"))) return;
        if (!talk.say(1, npc, Component.m_237115_("speech.insanitywithothers.scholar.finding." + subject.key + "." + finding)))   return;
        if (!talk.say(2, npc, Component.m_237115_("speech.insanitywithothers.scholar.hypothesis." + subject.key + "." + finding))) return;
        if (king != null) {
            if (!talk.say(3, king, Component.m_237115_("speech.insanitywithothers.scholar.king_replies"))) return;
        }

        // The address is done: reward the speaker and cheer everyone who heard it.
        MimicXp.completed(npc, MimicRole.SCHOLAR);
        int sermonMood = 2 + MimicSpecialty.scholarBonusMood(npc);
        for (PlayerMimic listener : pews) {
            listener.adjustMood(sermonMood);
            // The leader is also in the pews, so the preacher's regard for the leader rises by 1
            // here plus 2 below, 3 in all.
            npc.getRelations().adjust(listener.m_20148_(), 1);
        }
        if (king != null) {
            // Being heard is being befriended — by a king, most of all.
            king.getRelations().adjust(npc.m_20148_(), 3);
            npc.getRelations().adjust(king.m_20148_(), 2);
        }
        level.m_8767_(ParticleTypes.f_123809_,
                npc.m_20185_(), npc.m_20188_() + 0.5, npc.m_20189_(), 8, 0.6, 0.4, 0.6, 0.8);
        // This is set only after the rewards, so an address cut short can be tried again the same
        // day.
        preachedOn = level.m_46468_() / 24000L;

        IWOMod.LOGGER.info("[Scholar] {} gave its address on {} (#{}) in the {} — {} listening{}",
                npc.getBaseName(), subject, finding, venueType, pews.size(),
                king == null ? " (no leader present)" : ", including " + king.getBaseName());
        step = Step.DONE;
    }

    // -------------------------------------------------------------- picking the stations

    /**
     * The subject to preach on: the last finding, else the gateway if the town has a portal hall,
     * else books.
     */
    private Topic topic(ServerLevel level) {
        if (found != null) return found;
        if (plotOrigin(level, BuildingType.PORTAL_HALL) != null) return Topic.GATEWAY;
        return Topic.BOOKS;
    }

    private Topic topicOf(ServerLevel level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        if (st.m_60713_(Blocks.f_50201_)) return Topic.RUNES;
        if (st.m_60713_(Blocks.f_50723_)) return Topic.GATEWAY;
        return Topic.BOOKS;
    }

    private String describe(ServerLevel level, BlockPos pos) {
        return pos == null ? "nothing"
                : level.m_8055_(pos).m_60734_().m_49954_().getString() + " at " + pos.m_123344_();
    }

    /**
     * The nearest studiable block inside the plot's footprint.
     */
    private BlockPos findStation(ServerLevel level, BlockPos origin, BuildingType type) {
        // Columns run from 0 up to but not including span[0] and span[1]; heights run from 0
        // through span[2]. On a tie, the first block found is kept.
        int[] span = BuildingGenerator.worldSpanFor(origin, type);
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos from = npc.m_20183_();
        for (int dx = 0; dx < span[0]; dx++)
            for (int dz = 0; dz < span[1]; dz++)
                for (int dy = 0; dy <= span[2]; dy++) {
                    BlockPos p = origin.m_7918_(dx, dy, dz);
                    if (!isStudiable(level, p)) continue;
                    double d = p.m_123331_(from);
                    if (d < bestDist) { bestDist = d; best = p.m_7949_(); }
                }
        return best;
    }

    /** A random studiable block other than {@link #station} in the same room. */
    private BlockPos nextStation(ServerLevel level) {
        // The pick may be near a lit portal. The caller checks this before moving.
        if (room == null || station == null) return null;
        List<BlockPos> others = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(room.min(), room.max())) {
            if (p.equals(station) || !isStudiable(level, p)) continue;
            others.add(p.m_7949_());
        }
        if (others.isEmpty()) return null;
        return others.get(npc.m_217043_().m_188503_(others.size()));
    }

    private boolean isStudiable(ServerLevel level, BlockPos p) {
        BlockState st = level.m_8055_(p);
        return st.m_60713_(Blocks.f_50624_) || st.m_60713_(Blocks.f_50201_) || st.m_60713_(Blocks.f_50723_);
    }

    /**
     * A stand is safe when no lit portal block is within one block of it sideways or one above it.
     */
    private boolean safeFromThePortal(ServerLevel level, BlockPos stand) {
        // A missing stand counts as unsafe, so no study starts.
        if (stand == null) return false;
        // The box covers 3 by 3 columns on the stand's level and the one above, 18 blocks in all.
        for (BlockPos p : BlockPos.m_121940_(stand.m_7918_(-1, 0, -1), stand.m_7918_(1, 1, 1)))
            if (level.m_8055_(p).m_60713_(Blocks.f_50142_)) return false;
        return true;
    }

    // -------------------------------------------------------------- the town, and who heard

    private BlockPos plotOrigin(ServerLevel level, BuildingType type) {
        Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
        if (f == null) return null;
        VillagePlan plan = FactionManager.get(level).getVillagePlan(f.getId());
        if (plan == null) return null;
        // When the plan has several plots of one type, the first one wins.
        for (VillagePlan.Plot p : plan.getPlots())
            if (p.type() == type) return p.origin();
        return null;
    }

    /**
     * Every other living, free mimic within range of the preacher and, when the venue is known,
     * inside it.
     */
    private List<PlayerMimic> congregation(ServerLevel level) {
        // The preacher is excluded, so a scholar who leads its faction never hears itself as the
        // leader.
        return level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(CONGREGATION),
                m -> m != npc && m.m_6084_() && !m.isCaptive()
                        && (room == null || room.contains(m.m_20183_())));
    }

    private PlayerMimic leaderAmong(ServerLevel level, List<PlayerMimic> here) {
        Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
        if (f == null) return null;
        UUID leader = f.getLeader();
        if (leader == null) return null;
        for (PlayerMimic m : here)
            if (leader.equals(m.m_20148_())) return m;
        return null;
    }
}
