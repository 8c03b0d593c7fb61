package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicDialogue;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSanityBehavior;
import com.lannoto.insanitywithothers.common.entity.social.MimicSanityTraits;
import com.lannoto.insanitywithothers.common.entity.social.SocialTemperament;
import com.lannoto.insanitywithothers.common.item.ModItems;
import com.lannoto.insanitywithothers.common.menu.MimicKitMenu;
import com.lannoto.insanitywithothers.core.MimicConfig;
import com.lannoto.insanitywithothers.core.MimicSanityConfig;
import com.lannoto.insanitywithothers.core.SanityConfig;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

public class PlayerMimic extends PathfinderMob {

    private static final EntityDataAccessor<net.minecraft.network.chat.Component> DATA_SPEECH =
            SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135031_);

    private MimicRole role = MimicRole.FARMER;
    private int speechTimer = 0;
    private boolean crazyTalker = false;
    private int questCooldown = 0;
    private boolean questGiver = false;
    private int sanityTimer = 0;
    private int crazyTicks = 0;
    private int madnessCooldown = 0;
    private int hideTimer = 0;
    private boolean invertedSanity = false;
    private MimicSanityTraits.Recovery recoveryType = MimicSanityTraits.Recovery.TIME;
    private int safeTimer = 0;
    private SocialTemperament temperament = SocialTemperament.GROUP_DWELLER;
    @Nullable
    private UUID employerId = null;
    private HireOrder hireOrder = HireOrder.FOLLOW;
    private boolean devotionContract = false;
    private String baseName = "";
    private final MimicInventory inventory = new MimicInventory();
    private String debugSoloGoal = null;

    private final java.util.ArrayDeque<Line> speechQueue = new java.util.ArrayDeque<>();
    private int speechGap = 0;

    // Yields to a nearby mimic that is already speaking or queued its line earlier.
    private boolean somebodyElseGoesFirst() {
        // Outside the server level this never yields.
        if (!(this.m_9236_() instanceof ServerLevel sl)) return false;
        long mine = pendingSeq();
        for (PlayerMimic other : sl.m_6443_(PlayerMimic.class,
                this.m_20191_().m_82400_(9D),
                m -> m != this && m.m_6084_())) {
            if (other.isSpeaking()) return true;
            // A strictly lower sequence goes first; equal values do not yield to each other.
            if (other.pendingSeq() < mine) return true;
        }
        return false;
    }

    // Pause after a line grows with its length, capped at 90 ticks.
    private static int sayingTicks(Component line) {
        int len = line.getString().length();
        // A 30-character line pauses 48 ticks. Lines of 72 characters or more hit the 90-tick cap.
        return Math.min(90, 18 + len);
    }

    public boolean isSpeaking() { return speechGap > 0; }

    private long conversationUntil = 0;
    private static final int CONVERSATION_WINDOW = 200;

    private static final int HALLUCINATIONS = 6;

    public boolean isInConversation() {
        // conversationUntil is a game-time tick; false when there is no level.
        return this.m_9236_() != null && this.m_9236_().m_46467_() < conversationUntil;
    }

    private boolean conversationNearby() {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return false;
        for (PlayerMimic other : sl.m_6443_(PlayerMimic.class,
                this.m_20191_().m_82400_(9D),
                m -> m != this && m.m_6084_())) {
            // Any nearby mimic that is conversing or still has lines to say counts.
            if (other.isInConversation() || other.isStillTalking()) return true;
        }
        return false;
    }

    public boolean isStillTalking() {
        // Queued lines count as talking even during the pause between them.
        return speechGap > 0 || !speechQueue.isEmpty();
    }

    private void sayNow(net.minecraft.network.chat.Component message) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        // The line goes into synced entity data so clients can show the bubble even if no player
        // gets the chat message.
        this.f_19804_.m_135381_(DATA_SPEECH, message);
        this.speechTimer = MimicConfig.SPEECH_BUBBLE_TICKS.get();
        speechGap = sayingTicks(message);
        net.minecraft.network.chat.Component line = com.lannoto.insanitywithothers.common.entity.social.SpeechFormat.chat(baseName, message);
        for (net.minecraft.server.level.ServerPlayer p : server.m_6907_()) {
            int cd = MimicConfig.SPEECH_CHAT_DISTANCE.get();
            // Squared distance is compared against the squared configured chat distance, and the
            // mimic must also pass its visibility check toward the player.
            if (p.m_20280_(this) <= cd * cd && this.m_142582_(p))
                p.m_213846_(line);
        }
    }

    public void speak(String message) {
        // Null or empty text is dropped so no blank lines are spoken.
        if (message == null || message.isEmpty()) return;
        speak(net.minecraft.network.chat.Component.m_237113_(message));
    }

    private MimicDialogue.Location currentLocation() {
        // Night runs from tick 12541 to the end of each 24000-tick day, the same test used for
        // sanity.
        boolean night = m_9236_().m_46468_() % 24000L >= 12541;
        net.minecraft.core.BlockPos pos = m_20183_();
        boolean canSeeSky = m_9236_().m_45527_(pos);

        // The first match wins. Underground spots below Y 55 count as CAVE even in water, and
        // water beats height and night.
        if (!canSeeSky && pos.m_123342_() < 55) return MimicDialogue.Location.CAVE;
        if (m_20069_()) return MimicDialogue.Location.WATER;
        if (pos.m_123342_() > 100) return MimicDialogue.Location.HIGH_UP;
        if (night && canSeeSky) return MimicDialogue.Location.NIGHT;
        int leaves = 0;
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.m_121940_(
                pos.m_7918_(-3, 0, -3), pos.m_7918_(3, 3, 3))) {
            if (m_9236_().m_8055_(p).m_204336_(net.minecraft.tags.BlockTags.f_13035_)) {
                // The scan covers a 7x4x7 box and stops early at the ninth leaves block.
                if (++leaves > 8) return MimicDialogue.Location.FOREST;
            }
        }
        return MimicDialogue.Location.OPEN;
    }

    public void speakConspiracy() {
        net.minecraft.network.chat.Component msg;
        // 60 percent of conspiracy lines depend on location; the rest come from the general pool.
        if (m_217043_().m_188501_() < 0.6f) {
            msg = com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.conspiracyByLocation(currentLocation(), m_217043_());
        } else {
            msg = com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.pick(
                    com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.Speech.CONSPIRACY,
                    role, getPersonality(), isHired(), false, m_217043_());
        }
        speakIdle(msg);
    }

    private void tickSanity() {
        if (!MimicSanityConfig.ENABLE_MIMIC_SANITY.get()) return;
        tickTraitMinute();
        sanityTimer++;
        if (madnessCooldown > 0) madnessCooldown--;

        // The environment is re-evaluated every 20 ticks, while madness counters advance every
        // tick.
        if (sanityTimer >= 20) {
            sanityTimer = 0;
            updateSanityFromEnvironment();
        }

        // crazyTicks counts consecutive ticks below 20 sanity and resets as soon as sanity reaches
        // 20.
        if (getSanity() < 20) {
            crazyTicks++;
        } else {
            crazyTicks = 0;
        }

        applyMadness();
    }

    public int getCrazyTicks() { return crazyTicks; }

    public void wakeFromMadness(float sanityBack) {
        addSanity(sanityBack);
        clearMadnessTarget();
        this.m_6710_(null);
        this.m_6703_(null);
        hideTimer = 0;
        crazyTicks = 0;
        // The 100-tick cooldown stops applyMadness from starting a new episode right after waking.
        madnessCooldown = 100;
        this.m_20260_(false);
        if (this.m_9236_() instanceof net.minecraft.server.level.ServerLevel sv)
            sv.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123797_, m_20185_(),
                    m_20188_(), m_20189_(), 8, 0.3, 0.3, 0.3, 0.1);
        speak(net.minecraft.network.chat.Component.m_237115_(
                "speech.insanitywithothers.mimic_madness.snap_out"));
    }

    private void updateSanityFromEnvironment() {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        int pers = getPersonality();
        float delta = 0f;
        boolean safe = true;

        net.minecraft.core.BlockPos pos = m_20183_();

        if (inventory != null
                && (inventory.count(ModItems.CURSED_TOTEM.get()) > 0
                || inventory.count(ModItems.CURSED_FRAGMENT.get()) > 0)) {
            delta -= 0.5F;
            safe = false;
        }
        int light = server.m_46803_(pos);
        if (light < 5) {
            delta -= MimicSanityConfig.DROP_DARKNESS.get().floatValue()
                    * res(pers, MimicSanityTraits.Cause.DARKNESS);
            safe = false;
        }
        boolean night = server.m_46468_() % 24000L >= 12541;
        if (night && server.m_45527_(pos)) {
            delta -= MimicSanityConfig.DROP_NIGHT.get().floatValue()
                    * res(pers, MimicSanityTraits.Cause.NIGHT);
        }
        List<PlayerMimic> nearbyMimics = server.m_6443_(
                PlayerMimic.class, m_20191_().m_82400_(12D),
                m -> m != this && m.m_6084_());
        if (nearbyMimics.isEmpty()) {
            delta -= MimicSanityConfig.DROP_SOLITUDE.get().floatValue()
                    * res(pers, MimicSanityTraits.Cause.SOLITUDE);
        }
        List<net.minecraft.world.entity.Mob> monsters =
                Hostiles.in(server, m_20191_().m_82400_(10D));
        if (!monsters.isEmpty()) {
            delta -= MimicSanityConfig.DROP_MONSTERS.get().floatValue()
                    * res(pers, MimicSanityTraits.Cause.MONSTERS);
            safe = false;
        }

        if (hasLightSourceNearby(server, pos)) {
            delta += MimicSanityConfig.RISE_FIRE.get().floatValue()
                    * res(pers, MimicSanityTraits.Cause.FIRE);
        }
        if (!nearbyMimics.isEmpty()) {
            delta += MimicSanityConfig.RISE_ALLIES.get().floatValue()
                    * res(pers, MimicSanityTraits.Cause.ALLIES);
        }
        boolean atHome = getHousePos() != null
                && pos.m_123331_(getHousePos()) < 100;
        if (atHome) {
            delta += MimicSanityConfig.RISE_HOME.get().floatValue()
                    * res(pers, MimicSanityTraits.Cause.HOME);
        }
        if (!night && light > 10 && monsters.isEmpty()) {
            delta += MimicSanityConfig.RISE_CALM_DAY.get().floatValue()
                    * res(pers, MimicSanityTraits.Cause.CALM_DAY);
        }

        // Inversion flips the whole sum, so comforts hurt and threats help.
        if (invertedSanity) delta = -delta;

        // Loss and gain factors are applied separately. The ceiling blocks gains only, and a
        // ceiling of 0 or less means no ceiling.
        if (delta < 0) {
            delta *= sanityLossFactor();
        } else if (delta > 0) {
            delta *= sanityGainFactor();
            double cap = traitSanityCeiling();
            if (cap > 0 && getSanity() >= cap) delta = 0f;
        }

        // The 0.3 scale comes after inversion and the trait factors, but before the time-recovery
        // bonus, so that bonus is never scaled or inverted.
        delta *= 0.3f;

        boolean recoversByTime = recoveryType == MimicSanityTraits.Recovery.TIME
                || recoveryType == MimicSanityTraits.Recovery.BOTH;
        // Safety is broken only by cursed items, light below 5 or monsters. Night and solitude
        // lower sanity without breaking it. safeTimer counts 20-tick evaluations, so recovery
        // starts on the sixth consecutive safe check and only while sanity is under 80.
        if (safe && !invertedSanity) {
            safeTimer++;
            if (recoversByTime && safeTimer > 5 && getSanity() < 80) {
                delta += MimicSanityConfig.RISE_TIME_RECOVERY.get().floatValue();
            }
        } else {
            safeTimer = 0;
        }

        addSanity(delta);
    }

    private float res(int personality, MimicSanityTraits.Cause cause) {
        // Personality resistance is scaled by the trait factor for the same cause.
        return MimicSanityTraits.resistance(personality, cause) * traitCauseFactor(cause);
    }

    private boolean hasLightSourceNearby(ServerLevel level, net.minecraft.core.BlockPos pos) {
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.m_121940_(
                pos.m_7918_(-4, -2, -4), pos.m_7918_(4, 2, 4))) {
            net.minecraft.world.level.block.state.BlockState st = level.m_8055_(p);
            if (st.m_60713_(net.minecraft.world.level.block.Blocks.f_50081_)
                    || st.m_60713_(net.minecraft.world.level.block.Blocks.f_50082_)
                    || st.m_60713_(net.minecraft.world.level.block.Blocks.f_50683_)
                    || st.m_60713_(net.minecraft.world.level.block.Blocks.f_50681_)
                    || st.m_60713_(net.minecraft.world.level.block.Blocks.f_49991_)
                    || st.m_60713_(net.minecraft.world.level.block.Blocks.f_50083_))
                return true;
        }
        return false;
    }

    private void applyMadness() {
        if (!MimicSanityConfig.ENABLE_MADNESS_BEHAVIORS.get()) return;
        // The cooldown is checked before the sanity level, so no roll happens during it.
        if (madnessCooldown > 0) return;
        MimicSanityBehavior.Level level = getSanityLevel();
        if (level == MimicSanityBehavior.Level.SANE) return;
        if (traitMadnessImmune()) {
            return;
        }
        // Worse sanity levels roll for a madness episode more often.
        int baseChance = switch (level) {
            case UNEASY -> 400;
            case DISTURBED -> 200;
            case DERANGED -> 100;
            case DEMENTED -> 50;
            default -> 1000;
        };
        // Each tick has a 1 in baseChance roll, for example 1 in 50 when DEMENTED. Levels not
        // listed fall back to 1 in 1000.
        if (m_217043_().m_188503_(baseChance) != 0) return;
        MimicSanityBehavior.Madness madness = MimicSanityBehavior.pickMadness(
                level,
                getPersonality(),
                getCourage(),
                m_217043_().m_188501_()
        );
        executeMadness(madness);
        // The next episode waits 60 to 179 ticks.
        madnessCooldown = 60 + m_217043_().m_188503_(120);
    }

    private void executeMadness(MimicSanityBehavior.Madness madness) {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        switch (madness) {
            case TALK_SELF -> trySpeakIdle(com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.Speech.AMBIENT);
            case HALLUCINATE -> {
                boolean gib = com.lannoto.insanitywithothers.common.entity.social.MimicSanityBehavior
                        .speaksGibberish(getSanityLevel());
                if (gib) {
                    // Temporarily force gibberish dialogue for this one line.
                    boolean prev = crazyTalker;
                    crazyTalker = true;
                    trySpeakIdle(com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.Speech.AMBIENT);
                    crazyTalker = prev;
                } else {
                    speakIdle(hallucinationLine());
                }
                server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123771_,
                        m_20185_(), m_20188_() + 0.3, m_20189_(), 6, 0.4, 0.4, 0.4, 0.0);
            }
            case FLEE -> {
                // The target is up to 10 blocks away on each horizontal axis, at the same height.
                net.minecraft.world.phys.Vec3 away = m_20182_().m_82520_(
                        (m_217043_().m_188500_() - 0.5) * 20,
                        0,
                        (m_217043_().m_188500_() - 0.5) * 20
                );
                this.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.4);
                speak(net.minecraft.network.chat.Component.m_237115_(
                        "speech.insanitywithothers.mimic_madness.get_away"));
            }
            case PARALYZE -> {
                this.m_21573_().m_26573_();
                hideTimer = 100;
                server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123769_,
                        m_20185_(), m_20188_(), m_20189_(),
                        3, 0.2, 0.2, 0.2, 0.0);
                speak(net.minecraft.network.chat.Component.m_237115_(
                        "speech.insanitywithothers.mimic_madness.frozen"));
            }
            case HIDE -> {
                hideTimer = 200;
                this.m_20260_(true);
                net.minecraft.world.phys.Vec3 away = m_20182_().m_82520_(
                        (m_217043_().m_188500_() - 0.5) * 10, 0,
                        (m_217043_().m_188500_() - 0.5) * 10);
                this.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.0);
            }

            case ATTACK_ALLIES -> {
                List<PlayerMimic> allies = server.m_6443_(
                        PlayerMimic.class, m_20191_().m_82400_(12D),
                        m -> m != this && m.m_6084_());
                if (!allies.isEmpty()) {
                    // The first entity the query returns is attacked, whatever its distance.
                    PlayerMimic target = allies.get(0);
                    this.m_6710_(target);
                    this.markAggressor(target);
                    this.setMadnessTarget(target, 300);
                    speak(net.minecraft.network.chat.Component.m_237115_(
                            "speech.insanitywithothers.mimic_madness.monster"));
                }
            }

            case RUN_AMOK -> {
                net.minecraft.world.phys.Vec3 rnd = m_20182_().m_82520_(
                        (m_217043_().m_188500_() - 0.5) * 24, 0,
                        (m_217043_().m_188500_() - 0.5) * 24);
                this.m_21573_().m_26519_(rnd.f_82479_, rnd.f_82480_, rnd.f_82481_, 1.5);
                if (m_217043_().m_188499_()) {
                    speak(net.minecraft.network.chat.Component.m_237115_(
                            "speech.insanitywithothers.mimic_madness.cackle"));
                }
            }
            default -> {
            }
        }
    }

    private net.minecraft.network.chat.Component hallucinationLine() {
        return net.minecraft.network.chat.Component.m_237115_(
                "speech.insanitywithothers.mimic_madness.hallucination." + m_217043_().m_188503_(HALLUCINATIONS));
    }

    public boolean isQuestGiver() { return questGiver; }
    public int getQuestCooldown() { return questCooldown; }

    public boolean questsLockedByStanding(net.minecraft.server.level.ServerPlayer player) {
        if (!questGiver) return false;
        // The employer is never locked out by standing.
        if (worksFor(player)) return false;
        return getPlayerRelationship(player)
                < com.lannoto.insanitywithothers.core.PlayerInteractionConfig
                .QUEST_MIN_RELATIONSHIP.get();
    }

    public com.lannoto.insanitywithothers.common.entity.quest.Quest offerQuest(
            net.minecraft.server.level.ServerPlayer player) {
        // Employees are never offered quests.
        if (worksFor(player)) return null;
        if (!questGiver) return null;
        if (questCooldown > 0) return null;
        if (!(m_9236_() instanceof ServerLevel server)) return null;
        int rel = getPlayerRelationship(player);
        int floor = com.lannoto.insanitywithothers.core.PlayerInteractionConfig
                .QUEST_MIN_RELATIONSHIP.get();
        if (rel < floor) return null;
        int base = com.lannoto.insanitywithothers.core.PlayerInteractionConfig
                .QUEST_ASK_PERCENT.get();
        // Chance to offer rises from the base percent towards 100 as relationship climbs above the floor.
        int span = Math.max(1, 100 - floor);
        // Worked example with base 30 and floor 20: span is 80, so relationship 60 gives 30 + 70 *
        // 40 / 80 = 65 percent. Multiplying before dividing keeps integer precision, and any
        // relationship past floor + span is clamped to 100 percent.
        int chance = base + (100 - base) * Math.max(0, Math.min(span, rel - floor)) / span;
        // A failed roll starts a refusal cooldown, configured in seconds and converted to ticks.
        if (m_217043_().m_188503_(100) >= chance) {
            questCooldown = com.lannoto.insanitywithothers.core.PlayerInteractionConfig
                    .QUEST_REFUSED_COOLDOWN_SECONDS.get() * 20;
            return null;
        }

        com.lannoto.insanitywithothers.common.entity.social.FactionManager fmgr =
                com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(server);
        com.lannoto.insanitywithothers.common.entity.social.Faction faction =
                fmgr.getFactionOf(m_20148_());
        // A mimic with no faction uses its own UUID as the faction id.
        java.util.UUID factionId = faction != null ? faction.getId() : m_20148_();
        boolean atWar = false;
        java.util.UUID enemyFaction = null;
        if (faction != null) {
            for (com.lannoto.insanitywithothers.common.entity.social.Faction other : fmgr.getAllFactions()) {
                if (!other.getId().equals(faction.getId()) && faction.isRival(other.getId())) {
                    atWar = true;
                    enemyFaction = other.getId();
                    break;
                }
            }
            // With no rival found, the first other faction becomes the target while atWar stays
            // false. If this is the only faction, enemyFaction stays null.
            if (enemyFaction == null) {
                for (com.lannoto.insanitywithothers.common.entity.social.Faction other : fmgr.getAllFactions()) {
                    if (!other.getId().equals(faction.getId())) { enemyFaction = other.getId(); break; }
                }
            }
        }

        com.lannoto.insanitywithothers.common.entity.quest.Quest quest =
                com.lannoto.insanitywithothers.common.entity.quest.QuestGenerator.generate(
                        m_20148_(), factionId, role.displayName, getPersonality(),
                        atWar, enemyFaction, m_217043_());
        quest.setGiverName(getBaseName());
        quest.setGiverPos(m_20183_().m_121878_());

        com.lannoto.insanitywithothers.common.entity.quest.QuestGenerator
                .placeExploreTarget(quest, server, m_20183_(), m_217043_());
        // After a quest is offered, the next offer waits 6000 to 17999 ticks.
        questCooldown = 6000 + m_217043_().m_188503_(12000);
        return quest;
    }

    public void trySpeak(MimicDialogue.Speech type) {
        net.minecraft.network.chat.Component msg =
                com.lannoto.insanitywithothers.common.entity.social.MimicDialogue.pick(
                        type, role, getPersonality(), isHired(), crazyTalker,
                        nearestPlayerRelationship(16.0), m_217043_());
        speak(msg);
    }

    public void trySpeakIdle(MimicDialogue.Speech type) {
        speakIdle(MimicDialogue.pick(type, role, getPersonality(), isHired(), crazyTalker,
                nearestPlayerRelationship(16.0), m_217043_()));
    }

    public SocialTemperament getTemperament() { return temperament; }
    public void setTemperament(SocialTemperament t) { this.temperament = t; }

    public boolean canManage(Player player) {
        // With debug enabled, any player can manage any mimic.
        boolean owner = isHired() && player.m_20148_().equals(employerId);
        boolean debug = SanityConfig.ENABLE_DEBUG.get();
        return owner || debug;
    }

    public void openInventoryFor(net.minecraft.server.level.ServerPlayer player) {
        net.minecraftforge.network.NetworkHooks.openScreen(player,
                new net.minecraft.world.SimpleMenuProvider((id, inv, p) -> new MimicKitMenu(id, inv, this),
                        net.minecraft.network.chat.Component.m_237110_(
                                "gui.insanitywithothers.mimic.inventory_title", getLogName())),
                buf -> {
                    // These writes must stay in this order so the menu reads the entity id before
                    // the slot count.
                    buf.m_130130_(this.m_19879_());
                    buf.m_130130_(packSlots());
                });
    }

    public boolean worksFor(@Nullable Player p) {
        return employerId != null && p != null && employerId.equals(p.m_20148_());
    }
    public boolean isHired() { return employerId != null; }
    @Nullable
    public UUID getEmployerId() { return employerId; }

    private void traitOnHired(@Nullable UUID id) {
        // The hire bonus applies only to a new employer. Clearing the employer or re-setting the
        // same one gives nothing.
        if (id == null || id.equals(this.employerId)) return;
        int rep = traitHireRep();
        if (rep != 0) this.adjustPlayerRelationship(id, rep);
    }

    public void setEmployerId(@Nullable UUID id) {
        // This must run before employerId is overwritten, so the trait bonus can compare against
        // the previous employer.
        traitOnHired(id);
        UUID was = this.employerId;
        this.employerId = id;
        // The devotion contract survives only when the same employer is set again.
        if (id == null || !id.equals(was)) this.devotionContract = false;
        // The roster entry is cleared only when an existing employer is removed. The packet
        // reaches the former employer only while they are online.
        if (was != null && id == null && this.m_9236_() instanceof ServerLevel sl) {
            com.lannoto.insanitywithothers.common.entity.social.MimicRosterData.get(sl)
                    .clearHired(was, this.m_20148_());
            ServerPlayer boss = sl.m_7654_().m_6846_().m_11259_(was);
            if (boss != null) {
                com.lannoto.insanitywithothers.common.Network.SanityNetwork.CHANNEL.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> boss),
                        new com.lannoto.insanitywithothers.common.Network.SquadPackets.Fallen(
                                this.m_20148_(), ""));
            }
        }
        if (id != null && debugSoloGoal != null) clearSoloGoal();
        // Farm orders depend on employment, so goals are rebuilt whenever the employer changes.
        if (hireOrder == HireOrder.FARM) rebuildGoals();
    }
}
