package com.lannoto.insanitywithothers.common.entity;

import com.google.common.collect.Iterables;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.Grievance;
import com.lannoto.insanitywithothers.common.entity.social.MimicPreferences;
import com.lannoto.insanitywithothers.common.entity.social.Offence;
import com.lannoto.insanitywithothers.common.entity.social.TrapWatch;
import com.lannoto.insanitywithothers.core.MimicConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class PlayerMimic extends PathfinderMob {

    private static final EntityDataAccessor<String> DATA_PROFILE_NAME =
            SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_PROFILE_UUID =
            SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_PROFILE_TEXTURE =
            SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> DATA_IS_SLIM =
            SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_PERSONALITY =
            SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135028_);

    @Nullable
    private GameProfile gameProfile;
    private boolean personalitySet = false;
    /** The mimic's home position. */
    @Nullable
    private BlockPos housePos = null;
    /** A claimed bed, or `null`. */
    @Nullable
    private BlockPos bedPos = null;
    /** Consecutive unstick rounds near the bed — after five, the mimic digs free instead. */
    private int homeUnstickAttempts = 0;
    /** Likes and dislikes of this mimic. */
    private MimicPreferences preferences = null;
    /** How well this mimic feels about life at the moment — drifts with the world around them. */
    private int mimicMood = 0;
    /** Ticks until the next feelings tick — feelings move slowly, not per-tick. */
    private int moodTimer = 0;
    /** Ticks until this mimic may slander a player again. */
    private int slanderTimer = 0;
    /** Guards the cage log so it is written once per stuck spell rather than on every check. */
    private boolean cageSpellLogged = false;
    /**
     * Starting at -1200 lets the first "not caged" line through, since f_19797_ - (-1200) is
     * already 1200 at tick 0.
     */
    private int lastNotCagedLog = -1200; // ticks (f_19797_) of the last "not caged" line
    private boolean cageBafflementLogged = false;
    private boolean idleSparedLogged = false;
    /** The mimic's current level. */
    private int level = 1;

    /** How a mimic meets someone who speaks to them about the same thing again today. */
    public enum ChatWelcome {
        /** Within the daily tolerance — a warm welcome. */
        FRESH,
        /** One too many — they answer, but flat. */
        TIRED,
        /** Far too many — an angry grunt instead of an answer. */
        ANGRY
    }

    /** Daily chat-use tally — how many times each player has spoken each topic TODAY. */
    private final Map<String, Integer> chatToday = new HashMap<>();
    /** The day the chat tallies belong to, from the level's day time. */
    private long chatTodayDay = Long.MIN_VALUE;
    /** Relationship granted through chat today, keyed by player — measured against the per-day cap. */
    private final Map<UUID, Integer> chatRelToday = new HashMap<>();

    /** Clears the daily chat tallies once the level's day has moved on. */
    private void rollChatDay() {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        // 24000 ticks make one day. chatTodayDay starts at Long.MIN_VALUE, so the first call on a
        // server always clears the tallies. Off a ServerLevel the tallies never roll.
        long day = sl.m_46468_() / 24000L;
        if (day == chatTodayDay) return;
        chatTodayDay = day;
        chatToday.clear();
        chatRelToday.clear();
    }

    public ChatWelcome registerChat(@Nullable java.util.UUID player, String kind) {
        rollChatDay();
        int count = chatToday.merge(chatKey(player, kind), 1, Integer::sum);
        int free = chatTolerance();
        if (count <= free) return ChatWelcome.FRESH;
        // Each call counts as one more use. With a tolerance of 2, uses 1 and 2 are FRESH, use 3
        // is TIRED, and use 4 onward is ANGRY.
        return count == free + 1 ? ChatWelcome.TIRED : ChatWelcome.ANGRY;
    }

    /** Greetings a mimic will enjoy freely per kind per day before growing tired — by personality. */
    public int chatTolerance() {
        // Personality 0 allows 3 uses, 2 allows 1, and every other value allows 2.
        return switch (getPersonality()) {
            case 0 -> 3; // patient
            case 2 -> 1; // quick to tire
            default -> 2;
        };
    }

    public int chatSaidToday(@Nullable java.util.UUID player, String kind) {
        rollChatDay();
        return chatToday.getOrDefault(chatKey(player, kind), 0);
    }

    /** Annoyance cost of chatting past the daily tolerance — between 1 and 3, rising with the excess. */
    public int chatAnnoyanceCost(@Nullable java.util.UUID player, String kind) {
        int over = chatSaidToday(player, kind) - chatTolerance() - 1;
        // Read after registerChat, so the count includes the current use. With a tolerance of 2,
        // counts 3 to 5 cost 1, 6 and 7 cost 2, and 8 or more are capped at 3. The outer max keeps
        // the first tired use at 1 instead of 0.
        return Math.max(1, Math.min(3, (1 + Math.max(0, over)) / 2));
    }

    /** Relationship this mimic has already handed OUT today to `player`. */
    public int chatRelationshipToday(@Nullable java.util.UUID player) {
        rollChatDay();
        return player == null ? 0 : chatRelToday.getOrDefault(player, 0);
    }

    /**
     * Give relationship from chat, clamped to the remaining daily chat budget. Returns what was
     * actually granted — 0 when nothing was wanted or the cap is spent.
     */
    public int grantChatRelationship(@Nullable Player player, int wanted) {
        // Returns before rolling the day, so a refused grant leaves the tallies untouched.
        if (wanted <= 0 || player == null) return 0;
        rollChatDay();
        int cap = MimicConfig.CHAT_RELATIONSHIP_PER_DAY.get();
        int had = chatRelToday.getOrDefault(player.m_20148_(), 0);
        // Grants never take the day's total past the cap. If the cap is lowered below what was
        // already given, cap - had is negative and nothing is granted.
        int give = Math.max(0, Math.min(wanted, cap - had));
        if (give <= 0) return 0;
        chatRelToday.put(player.m_20148_(), had + give);
        adjustPlayerRelationship(player, give);
        return give;
    }

    /** True once `player` has squeezed out their full chat relationship for today. */
    public boolean chatRelationshipSpent(@Nullable java.util.UUID player) {
        // True once the granted total reaches the configured cap, including a cap of 0.
        return chatRelationshipToday(player) >= MimicConfig.CHAT_RELATIONSHIP_PER_DAY.get();
    }

    /** Angry at `player` specifically (or simply furious). */
    public boolean isAngry(@Nullable java.util.UUID player) {
        return getPlayerRelationship(player) <= -25 || mimicMood <= -40;
    }

    // ── Stuck detection: if the mimic hasn't moved, un-stick it.
    private BlockPos unstickLastPos = null;
    private int unstickTicks = 0;
    /** Invariant: ticks with no movement before an unbroken cage is broken out of. */
    private static final int CAGED_TICKS = 300; // 15s

    private void tickUnstick() {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        // While m_5803_ holds, time never counts as stalled and the anchor position follows her.
        if (m_5803_()) { unstickTicks = 0; unstickLastPos = m_20183_(); return; }
        BlockPos here = m_20183_();
        // Did she actually move?
        boolean stalled = unstickLastPos != null && unstickLastPos.m_123331_(here) < 1.0D;
        if (stalled) unstickTicks++;
        else { unstickTicks = 0; homeUnstickAttempts = 0; cageSpellLogged = false; cageBafflementLogged = false; idleSparedLogged = false; }
        unstickLastPos = here;
        // Nothing is checked until 70 stalled ticks have passed.
        if (unstickTicks < 70) return;

        // A diggable block at head height in front of her, or two blocks overhead.
        Direction facing = m_6350_();
        boolean caged = canDigOut(sl, here.m_7494_().m_121945_(facing)) // head height in front
                || canDigOut(sl, here.m_6630_(2));                       // roofed in

        // A hired mimic skips this wait and goes straight on to the digging below.
        if (caged && !isHired()) {
            boolean navigating = !m_21573_().m_26571_() || m_21566_().m_24995_();
            if (!navigating) {
                // Not trying to go anywhere: only dig once she has stood still long enough and
                // truly has no way out.
                if (unstickTicks < CAGED_TICKS) return;
                // Past the clock, the costly walk-out search runs only on every 40th tick. With no
                // way out found, control falls through to the digging below.
                if (unstickTicks % 40 != 0) return;
                if (canWalkOutThorough(sl, here)) {
                    if (!idleSparedLogged) {
                        idleSparedLogged = true;
                        IWOMod.LOGGER.info("[Cage] {} at {} has stood {}s beside a natural block but is not trying to go anywhere and has a way out — leaving the terrain alone", getBaseName(), here.m_123344_(), unstickTicks / 20);
                    }
                    return;
                }
            }
        }

        // Nothing diggable ahead or above: check whether she is boxed in, and break out once the clock runs out.
        if (!caged) {
            if (!isHired() && unstickTicks % 40 == 0) {
                boolean out = canWalkOutThorough(sl, here);
                boolean breakingOut = unstickTicks >= CAGED_TICKS;
                // && binds tighter than ||. When boxed in, this logs once per spell and then on
                // every 40-tick check after the clock runs out. When there is a way out, it logs
                // once per spell, and at most once every 1200 ticks across spells.
                if (!out && (!cageSpellLogged || breakingOut)
                        || out && !cageSpellLogged && f_19797_ - lastNotCagedLog >= 1200) {
                    cageSpellLogged = true;
                    if (out) lastNotCagedLog = f_19797_;
                    IWOMod.LOGGER.info("[Cage] {} at {} — still {}s, canWalkOut={} → {}", getBaseName(),
                            here.m_123344_(), (CAGED_TICKS - unstickTicks) / 20, out,
                            out ? "NOT caged, there is a way out"
                            : unstickTicks < CAGED_TICKS ? "boxed in, waiting out the clock"
                            : "boxed in — breaking out now");
                }
            }
            if (tryBreakOutOfCage(sl, here)) return;
            // Nothing was broken. Once the clock has run out, the counter restarts, so the next
            // break-out attempt waits a full CAGED_TICKS again.
            if (unstickTicks < CAGED_TICKS) return;
            unstickTicks = 0;
            return;
        }

        // Read the navigation target before stopping, which clears it.
        BlockPos navGoal = m_21573_().m_26567_();
        m_21573_().m_26573_();

        // Near the bed: give a few rounds of standing still before digging free.
        if (bedPos != null && here.m_123314_(bedPos, 8.0)) {
            m_21573_().m_26573_();
            // The counter is reset here, so each of the five rounds needs another 70 stalled ticks
            // before this point is reached again.
            if (++homeUnstickAttempts < 5) { unstickTicks = 0; return; }
            homeUnstickAttempts = 0;
        }

        int surface = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, here.m_123341_(), here.m_123343_());
        // Buried means more than one block under the motion-blocking heightmap of this column,
        // with the block above the head also passing the m_45527_ check as false.
        boolean buriedUnderground = here.m_123342_() < surface - 1 && !sl.m_45527_(here.m_7494_());
        boolean nearHouse = housePos != null && here.m_123314_(housePos, 10.0);
        // Within 10 blocks of the house, while mining, or when the navigation goal is level with
        // or below her, the step-up is skipped and the sideways dig below runs instead.
        if (buriedUnderground && !nearHouse && !isMiningRightNow()
                && (navGoal == null || navGoal.m_123342_() > here.m_123342_())) {
            // Buried under the surface — cut a step UP instead of tunnelling across.
            breakToEscape(sl, here.m_7494_().m_121945_(m_6350_())); // out of the pit
            breakToEscape(sl, here.m_6630_(2).m_121945_(m_6350_())); // then up to the level above
            breakToEscape(sl, here.m_6630_(2));
            // Requests a jump to climb the step just cut.
            m_21569_().m_24901_();
            IWOMod.LOGGER.info("[PlayerMimic] {} is buried {} block(s) under the surface at {} — cutting a step up, not a tunnel", getBaseName(), surface - here.m_123342_(), here.m_123344_());
            unstickTicks = 0;
            return;
        }
        breakToEscape(sl, here.m_121945_(m_6350_()));        // feet level
        breakToEscape(sl, here.m_7494_().m_121945_(m_6350_()));  // head level
        // Jumps only if the overhead block was actually opened.
        if (breakToEscape(sl, here.m_6630_(2))) m_21569_().m_24901_(); // step up if a roof is in the way
        unstickTicks = 0;
    }

    /**
     * Breaks the first breakable block around a caged mimic so it can get out.
     *
     * @return true when a block was broken
     */
    private boolean tryBreakOutOfCage(ServerLevel sl, BlockPos here) {
        // A hired mimic never breaks out.
        if (isHired()) return false;
        // Both preconditions must hold: the clock has run out, and the thorough search finds no
        // walk-out.
        if (unstickTicks < CAGED_TICKS) return false;
        if (canWalkOutThorough(sl, here)) return false; // not caged

        Direction facing = m_6350_();
        // Ahead, at foot and head height, first; then the flanks; then overhead, last.
        List<BlockPos> candidates = new ArrayList<>();
        // There are nine candidates in all. Facing comes first, at foot then head height. The loop
        // adds the three other horizontal sides. Overhead comes last.
        candidates.add(here.m_121945_(facing));
        candidates.add(here.m_7494_().m_121945_(facing));
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (side == facing) continue;
            candidates.add(here.m_121945_(side));
            candidates.add(here.m_7494_().m_121945_(side));
        }
        candidates.add(here.m_6630_(2));

        for (BlockPos p : candidates) {
            BlockState state = sl.m_8055_(p);
            // A negative destroy speed marks an unbreakable block.
            if (state.m_60795_() || state.m_60800_(sl, p) < 0.0F) continue; // air, or bedrock/barrier
            if (BuilderHelpers.isProtectedBlock(state)) continue; // protected blocks stay
            if (state.m_60734_() instanceof DoorBlock) continue; // doors stay
            if (isWalkableCell(sl, p.m_7494_())) continue; // not actually in the way
            // The culprit is looked up before TrapWatch.gone is called for the same position.
            Player who = TrapWatch.culprit(sl, p);
            // Level event 2001 plays the block-break effect for this state.
            sl.m_46796_(2001, p, Block.m_49956_(state));
            // false: the broken block drops nothing.
            sl.m_46961_(p, false);
            TrapWatch.gone(p);
            IWOMod.LOGGER.info("[PlayerMimic] {} was walled in at {} — broke the {} to get out{}",
                    getBaseName(), here.m_123344_(), state.m_60734_().m_49954_().getString(),
                    who == null ? "" : " (" + who.m_7755_().getString() + " put it there)");
            speak(Component.m_237115_("speech.insanitywithothers.caught.walled_in"));
            if (who != null) {
                Offence what = Offence.WALLED_IN;
                adjustPlayerRelationship(who, what.delta(getPersonality()));
                Grievance.file(sl, this, who, what.kind(), p);
            }
            unstickTicks = 0;
            // Only one block is broken per call.
            return true;
        }

        // Nothing is breakable. Log it once so the next caged mimic is debuggable instead of invisible.
        if (!cageBafflementLogged) {
            cageBafflementLogged = true;
            IWOMod.LOGGER.info("[Cage] {} at {} is boxed in but found NOTHING it may break (bedrock, a protected block, a door — or open air, which means it is PERCHED rather than caged and tickHighPerchEscape owns it)", getBaseName(), here.m_123344_());
        }
        return false;
    }

    /** Whether `p` holds a block a stuck mimic may dig through. */
    private boolean canDigOut(ServerLevel level, BlockPos p) {
        BlockState state = level.m_8055_(p);
        // Air is never dug, since there is nothing to open.
        if (state.m_60795_()) return false; // already passable
        return BuilderHelpers.isClearableObstacle(state) && !BuilderHelpers.isProtectedBlock(state);
    }

    /** Shared body for {@link #tickUnstick}: opens `p` only when {@link #canDigOut} allows it. */
    private boolean breakToEscape(ServerLevel level, BlockPos p) {
        if (!canDigOut(level, p)) return false;
        BlockState state = level.m_8055_(p);
        level.m_46961_(p, false);
        IWOMod.LOGGER.info("[PlayerMimic] {} dug free of {} at {}", getBaseName(),
                BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_(), p);
        return true;
    }

    /** Drifts the mood with the surroundings and lets a sour mimic slander a nearby player. */
    private void tickFeelings() {
        // Without preferences, the slander cooldown does not count down either.
        if (preferences == null) return;
        if (slanderTimer > 0) slanderTimer--;
        // moodTimer starts at 0, so the first call runs the feelings at once. After that it runs
        // every 100 calls.
        if (--moodTimer > 0) return; // feelings tick slowly
        moodTimer = 100; // every 5 seconds

        if (!(m_9236_() instanceof ServerLevel sl)) return;
        List<PlayerMimic> neighbours = sl.m_6443_(PlayerMimic.class, m_20191_().m_82400_(10.0),
                o -> o != this && o.m_6084_());
        long enemies = Hostiles.in(sl, m_20191_().m_82400_(10.0)).size();

        int drift = 0;
        MimicPreferences prefs = preferences;
        boolean alone = neighbours.isEmpty();
        boolean crowded = neighbours.size() >= 4;
        if (prefs.dislikes(MimicPreferences.Subject.SOLITUDE) && alone) drift -= 3;
        if (prefs.likes(MimicPreferences.Subject.SOLITUDE) && !alone) drift -= 2;
        if (prefs.dislikes(MimicPreferences.Subject.CROWDS) && crowded) drift -= 3;
        if (prefs.likes(MimicPreferences.Subject.CROWDS) && !alone && !crowded) drift += 2;
        if (prefs.dislikes(MimicPreferences.Subject.ENEMIES_NEARBY) && enemies > 0) drift -= 3;
        if (prefs.dislikes(MimicPreferences.Subject.HOMELESSNESS) && !hasHouse()) drift -= 2;
        if (prefs.dislikes(MimicPreferences.Subject.FOREIGN_FACTIONS) && !neighbours.isEmpty()) {
            FactionManager mgr = FactionManager.get(sl);
            Faction mine = mgr.getFactionOf(m_20148_());
            for (PlayerMimic other : neighbours) {
                Faction theirs = mgr.getFactionOf(other.m_20148_());
                // A neighbour with no faction never counts. If this mimic has none, any neighbour
                // with a faction does. The penalty applies once, however many foreign neighbours
                // there are.
                if (theirs != null && (mine == null || !theirs.getId().equals(mine.getId()))) {
                    drift -= 2;
                    break;
                }
            }
        }

        // Mood also recovers toward the trait baseline.
        int recovery = -Math.round((mimicMood - traitMoodBaseline()) / traitMoodDivisor());
        adjustMood(drift + recovery);

        // A furious mimic of a faction, or one that hates a nearby player, may slander that player.
        if ((mimicMood <= -40 || nearestPlayerRelationship(12.0D) <= -25)
                && prefs.angerResponse() == MimicPreferences.AngerResponse.SLANDER && slanderTimer <= 0) {
            FactionManager mgr = FactionManager.get(sl);
            Faction mine = mgr.getFactionOf(m_20148_());
            if (mine != null) {
                Player near = sl.m_45930_(this, 12.0D);
                if (near != null && getPlayerRelationship(near) <= traitSlanderThreshold() && traitWillSlander()) {
                    // The slur lowers this player's reputation with her faction.
                    mgr.getKnowledge().adjustReputation(near.m_20148_(), mine.getId(), -3);
                    mgr.markDirty();
                    slanderTimer = traitSlanderCooldown(1200);
                }
            }
        }
    }

    public String getProfileName() {
        return this.f_19804_.m_135370_(DATA_PROFILE_NAME);
    }

    public String getProfileUUID() {
        return this.f_19804_.m_135370_(DATA_PROFILE_UUID);
    }

    public String getProfileTexture() {
        return this.f_19804_.m_135370_(DATA_PROFILE_TEXTURE);
    }

    public boolean isSlim() {
        return this.f_19804_.m_135370_(DATA_IS_SLIM);
    }

    public int getPersonality() {
        return this.f_19804_.m_135370_(DATA_PERSONALITY);
    }

    public void setProfileName(String name) {
        this.f_19804_.m_135381_(DATA_PROFILE_NAME, name);
    }

    public void setProfileUUID(String uuid) {
        this.f_19804_.m_135381_(DATA_PROFILE_UUID, uuid);
    }

    public void setProfileTexture(String texture) {
        this.f_19804_.m_135381_(DATA_PROFILE_TEXTURE, texture);
    }

    public void setSlim(boolean slim) {
        this.f_19804_.m_135381_(DATA_IS_SLIM, slim);
    }

    public void setPersonality(int personality) {
        this.f_19804_.m_135381_(DATA_PERSONALITY, personality);
        // Only this setter marks the personality as chosen. setGameProfile never touches it.
        this.personalitySet = true;
    }

    // --- Game Profile API ---

    @Nullable
    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /**
     * Sets the mimic's game profile for skin rendering.
     * Also updates the synchronized SynchedEntityData fields so the client
     * can read them.
     */
    public void setGameProfile(@Nullable GameProfile profile) {
        this.gameProfile = profile;
        // A null profile clears the field but leaves the synced values as they were.
        if (profile == null) return;

        // Sync to entity data
        this.f_19804_.m_135381_(DATA_PROFILE_NAME, profile.getName() != null ? profile.getName() : "");
        this.f_19804_.m_135381_(DATA_PROFILE_UUID, profile.getId() != null ? profile.getId().toString() : "");

        // Extract texture value from profile
        Property texProp = Iterables.getFirst(
                profile.getProperties().get("textures"),
                null
        );
        this.f_19804_.m_135381_(DATA_PROFILE_TEXTURE,
                texProp != null && texProp.getValue() != null ? texProp.getValue() : "");

        // Infer slim from UUID (odd/even for Alex vs Steve)
        if (profile.getId() != null && profile.getName() != null && !profile.getName().isEmpty()) {
            // The slim flag comes from the lowest bit of the UUID's hashCode. A profile without an
            // id or a non-empty name is always synced as not slim.
            this.f_19804_.m_135381_(DATA_IS_SLIM, (profile.getId().hashCode() & 1) == 1);
        } else {
            this.f_19804_.m_135381_(DATA_IS_SLIM, false);
        }
    }

}
