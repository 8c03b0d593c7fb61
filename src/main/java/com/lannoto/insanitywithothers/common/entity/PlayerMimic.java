package com.lannoto.insanitywithothers.common.entity;
import com.mojang.authlib.GameProfile;
import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.debug.MimicDebug;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.CaptiveState;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicDialogue;
import com.lannoto.insanitywithothers.common.entity.social.MimicPreferences;
import com.lannoto.insanitywithothers.common.entity.social.MimicRelations;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSanityTraits;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.common.entity.social.SocialTemperament;
import com.lannoto.insanitywithothers.common.event.PlayerGrudgeHandler;
import com.lannoto.insanitywithothers.common.item.CoinItem;
import com.lannoto.insanitywithothers.core.MimicConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

public class PlayerMimic extends PathfinderMob {

    private int perchTicks = 0;
    private int trapTicks = 0;

    private int pitTicks = 0;

    /** Lines waiting to be spoken, one at a time. */
    private final java.util.ArrayDeque<Line> speechQueue = new java.util.ArrayDeque<>();
    /** Ticks until the next queued line may be spoken. */
    private int speechGap = 0;
    /** Ticks the next queued line has waited for someone else to go first —
     *  past a point we let it through anyway. */
    private int speechHeld = 0;
    public static final int MAX_WOOD_STACK = 64;
    public static final int HOUSE_STONE_SAVE = 640;

    private static final EntityDataAccessor<String> DATA_PROFILE_NAME =
        SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_PROFILE_UUID =
        SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_PROFILE_TEXTURE =
        SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> DATA_SANITY =
        SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135029_);

    /** Current speech line — cleared once speechTimer runs out. */
    private static final EntityDataAccessor<Component> DATA_SPEECH =
        SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135031_);
    private static final EntityDataAccessor<Boolean> DATA_IS_SLIM =
        SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Integer> DATA_PERSONALITY =
        SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135028_);
    @Nullable
    private GameProfile gameProfile;
    private boolean skinAssigned = false;
    private boolean personalitySet = false;
    private int courage = -1;
    private int woodCount = 0;

    private boolean buildingHouse = false;
    @Nullable private BlockPos housePos = null;
    @Nullable private BlockPos pendingHomeSite = null;

    @Nullable private BlockPos minePos = null;
    private int mineHeadingOrdinal = -1;

    @Nullable private BlockPos croftPos = null;
    @Nullable private BlockPos fieldPos = null;

    private int scoutFruitless = 0;
    private long scoutNextAt = 0;
    private long seedSaplingNextAt = 0, seedPacketNextAt = 0;
    private final java.util.List<BlockPos> ownStations = new java.util.ArrayList<>();
    private static final int OWN_STATIONS_MAX = 8;

    // Mining upgrade state.
    private int mineLevelsMined  = 0;
    private int woodNeededForHouse = 48;
    private int buildResumeIndex   = -1;

    private int craftIndex = 0;

    @Nullable private BlockPos groupRallyPos = null;
    private long groupRallyExpireTick = 0L;

    private boolean finishingTree = false;

    // ── Farming ──────────────────────────────────────────────────────
    private int foodCount = 0;
    private int chestFoodCount = 0;
    /** The food type currently being carried. */
    private Item carriedFoodItem = Items.f_42406_;
    @Nullable private BlockPos penPos = null;
    // ── Relations with players ───────────────────────────────────────
    private final MimicRelations relations = new MimicRelations(this);
    private final Set<UUID> knowsTasteOf = new HashSet<>();
    /** Per-player refused gift items. */
    private final Map<UUID, Set<Item>> refusedGifts = new HashMap<>();

    @Nullable private BlockPos bedPos = null;
    private boolean restingInBed = false;

    private CaptiveState captiveState = CaptiveState.FREE;
    private long         sentenceUntil      = 0L;

    @Nullable private UUID escortedBy = null;

    private int respawnTimer       = 0;

    /** Respawn delay in ticks, from the config. */
    private int getRespawnDelay() { return (Integer) MimicConfig.MIMIC_RESPAWN_TIME.get(); }

    @Nullable private UUID captorFactionId = null;

    private boolean pendingDeath = false;

    public boolean isDowned() { return pendingDeath; }

    /** Whether this mimic may start a fight with the given entity. Entities
     *  without a mod-compat stance are always fair game; neutral ones never.
     *  Otherwise only soldiers may, and only while they carry none of that
     *  faction's drop. */
    public boolean mayInitiateAgainst(Entity other) {
        ModCompat.Stance stance = ModCompat.stanceOf(other);
        // Entities with no mod-compat stance return true before any inventory check.
        if (stance == null) return true;
        if (stance == ModCompat.Stance.NEUTRAL) return false;
        if (!isMilitary()) return false;
        Item drop = ModCompat.factionDrop(stance);
        if (drop == null) return false;
        MimicInventory inv = getInventory();
        // Carrying even one of the faction's drop items blocks starting a fight with that faction.
        return inv != null && inv.count(drop) <= 0;
    }

    /** True when the mimic fights back against the attacker; false when a
     *  non-soldier instead hides and runs 12 blocks away from it. */
    public boolean answersOtherworldlyAttack(net.minecraft.world.entity.Entity attacker) {
        // Entities without a stance, and any attack on a soldier, are always answered and have no
        // side effects.
        if (ModCompat.stanceOf(attacker) == null || isMilitary()) return true;
        hideTimer = 200;
        // Clearing goes through this class's own target override, which always lets null through.
        m_6710_(null);
        if (m_9236_() instanceof ServerLevel) {
            // The flee point lies 12 blocks out along the line from the attacker through the
            // mimic. If both stand on the same spot, the normalized direction is zero and the
            // point is the mimic's own position.
            Vec3 away = m_20182_().m_82549_(m_20182_().m_82546_(attacker.m_20182_())
                .m_82541_().m_82490_(12.0));
            m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.3);
        }
        return false;
    }

    /** Whether creatures with this stance hunt this mimic: no stance always
     *  does, neutral never; hostile-hunters go after born-hostile mimics,
     *  the rest after the others. */
    public boolean isHuntedByStance(ModCompat.Stance stance) {
        if (stance == null) return true;
        if (stance == ModCompat.Stance.NEUTRAL) return false;
        boolean wicked = PlayerGrudgeHandler.isBornHostileNature(this);
        return stance == ModCompat.Stance.HUNTS_HOSTILE ? wicked : !wicked;
    }

    /** Convenience overload that looks up the stance internally. */
    public boolean isHuntedBy(net.minecraft.world.entity.Entity e) {
        return isHuntedByStance(ModCompat.stanceOf(e));
    }

    /** Refuses targets the mimic may not start a fight with, unless a
     *  soldier is striking back at whoever last hurt it. */
    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // A null target always passes, so clearing a target is never refused.
        if (target != null && !mayInitiateAgainst(target)
            && !(isMilitary() && m_21188_() == target)) return;
        super.m_6710_(target);
    }

    private int houseTier          = 0;
    private int houseScale         = -1;

    private final MimicStyle style = new MimicStyle();
    private boolean styleAssigned  = false;
    private boolean nameAssigned   = false;

    private MimicRole      role            = MimicRole.FARMER;
    private boolean        roleAssigned   = false;

    private MilitaryClass militaryClass = MilitaryClass.NONE;
    private boolean wanted = false;

    /** Countdown until the current speech line is cleared; 0 = no current speech. */
    private int speechTimer        = 0;

    /** Ticks before the next ambient line may be rolled. */
    private int     ambientTalkCooldown = 0;
    private UUID talkingToPlayer = null;
    private int talkingTimer = 0;
    private boolean crazyTalker = false;
    private boolean conspiracist = false;
    private int questCooldown = 0;
    private boolean questGiver = false;
    private int sanityTimer = 0;
    private int crazyTicks = 0;
    private static final float SANITY_RATE = 0.3F;

    private int madnessCooldown = 0;
    private int hideTimer = 0;

    private boolean invertedSanity = false;

    private MimicSanityTraits.Recovery recoveryType = MimicSanityTraits.Recovery.TIME;

    private int safeTimer = 0;

    private SocialTemperament temperament = SocialTemperament.GROUP_DWELLER;
    private boolean tempAssigned = false;
    private int dangerLevel = 0;

    private int homeUnstickAttempts = 0;

    // ── Hire contract ────────────────────────────────────────────────
    /** Employer UUID, or null when not contracted. */
    @Nullable private UUID        employerId = null;
    private HireOrder hireOrder = HireOrder.FOLLOW;
    @Nullable private BlockPos    hireBuildMarker = null;
    @Nullable private BlockPos    hireAreaMax = null;
    private final java.util.Set<net.minecraft.world.level.block.Block> hireBlockFilter = new java.util.HashSet<>();
    /** false = whitelist, true = blacklist. */
    private boolean                hireBlockFilterBlacklist = false;
    @Nullable private String      hireBuildType = null;
    @Nullable private BlockPos hireSupplyChest = null;
    @Nullable private BlockPos hireOutputChest = null;
    private int            hireDaysPaid = 0;
    private boolean         devotionContract = false;
    /** Loyalty to the employer, starting at 60. */
    private int                    loyalty = 60;
    private int           timesFired = 0;
    /** NEVER_PAID == never paid. */
    private long   lastPayday    = NEVER_PAID;
    private boolean       warnedUnhappy = false;
    private static final int       HIRE_COST_PER_DAY = 9;
    private String          baseName = "";
    private boolean upgradingHouse = false;
    private final Map<UUID, Integer> playerRelationships = new HashMap<>();
    private int relationshipBaseline = 0;
    @Nullable private Player lastHurtByPlayerRef = null;

    private MimicPreferences preferences = null;
    private boolean prefsAssigned       = false;

    private int mimicMood = 0;
    private int moodTimer = 0;
    private int slanderTimer = 0;
    /** Splash potions to throw when hunting (starts with 4). */
    private int splashPotionCount = 4;

    private final MimicInventory inventory = new MimicInventory();
    public MimicInventory getInventory() { return inventory; }

    @Nullable private BlockPos travelGoal = null;
    public BlockPos getTravelGoal() { return travelGoal; }
    public void setTravelGoal(BlockPos p) { travelGoal = p; }
    public void clearTravelGoal() { travelGoal = null; }

    // ── Currency ─────────────────────────────────────────────────────
    /** Most coins a mimic keeps: 32 diamonds' worth. */
    public static final int MAX_COINS = 32 * CoinItem.Denomination.DIAMOND.value;

    public int parkourCooldown = 0;

    /** The item the current build is waiting for, if any. */
    @Nullable private Item buildWants = null;
    public void buildWaitsFor(@Nullable Item want) { buildWants = want; }
    @Nullable public Item getBuildWants() { return buildWants; }

    public int walkStillTicks = 0;
    public BlockPos walkLastPos = null;
    // ── Climbing ─────────────────────────────────────────────────────
    public BlockPos rungTarget = null;
    public double rungBestSq = Double.MAX_VALUE;
    public int rungTries = 0;
    public int rungGiveUp = 0;
    // ── Leaping ──────────────────────────────────────────────────────
    public double leapVx, leapVz;
    public int leapTicks = 0;
    @Nullable public BlockPos leapLastTo = null;
    public long leapLastAt = Long.MIN_VALUE;
    public int leapDelay = 0;
    /**
     * START_COINS and PLAYER_SPEND_CAP are compile-time constants, so these initializers may use
     * them before their declarations further down.
     */
    private int coins           = START_COINS;
    // The trade budget — what players can get this mimic to spend, refilled daily.
    private int playerSpendLeft   = PLAYER_SPEND_CAP;
    private static final int START_COINS = 12;
    private static final int    PLAYER_SPEND_CAP   = 10;    // baseline/day
    private static final int    PLAYER_SPEND_MAX   = 300;   // grown-in ceiling
    private static final double PLAYER_SPEND_SHARE = 0.80;  // still not his whole purse
    private static final long   NEVER_PAID = Long.MIN_VALUE;

    private long    moneyDay      = Long.MIN_VALUE;  // last day money was settled through

    /** Catch the wallet up to the current day: run the daily XP tick, refill
     *  the player-spend budget, and — except on the very first settlement —
     *  pay the daily income for each day passed, capped by
     *  {@code ABSENCE_MAX_DAYS}. Every money accessor calls it first. */
    private void refreshMoney() {
        // A day is 24000 ticks of day time, so ticks 0 to 23999 are day 0 and tick 48000 begins
        // day 2. Settling happens at most once per day, however many accessors are called in
        // between.
        long day = m_9236_().m_46468_() / 24000L;
        if (day == moneyDay) return;
        // moneyDay starts at Long.MIN_VALUE, which marks a mimic whose wallet has never been
        // settled, for instance one just spawned.
        boolean first = moneyDay == Long.MIN_VALUE;
        // At least one day always counts, even if the day number went backwards. For example,
        // settling on day 8 after day 5 gives slept = 3.
        long slept = first ? 1 : Math.max(1, day - moneyDay);
        moneyDay = day;
        // The XP tick runs before income is added, and it also runs on the very first settlement.
        MimicXp.dailyTick(this, slept);
        // The budget grows by 10 per day and is capped at 300. From 285, three days give min(300,
        // 285 + 30) = 300. The long cast keeps a large day gap from overflowing before the cap
        // applies.
        playerSpendLeft = (int) Math.min(PLAYER_SPEND_MAX,
                playerSpendLeft + (long) PLAYER_SPEND_CAP * slept);
        // The first settlement refills the budget but pays no income, so a new mimic starts with
        // exactly START_COINS.
        if (!first) {
            // Income is paid for at most ABSENCE_MAX_DAYS days, however long the gap was.
            long earned = Math.min(slept, MimicConfig.ABSENCE_MAX_DAYS.get());
            // The long product is capped at MAX_COINS before it is narrowed back to int.
            coins = (int) Math.min(MAX_COINS, coins + earned * dailyIncome());
        }
    }

    /** Coins earned per day: the role's income (a quarter of it, at least 1,
     *  without a faction) plus the traits' bonuses, never below 0. */
    public int dailyIncome() {
        // A null role earns a base of 1.
        int base = role == null ? 1 : role.dailyIncome();
        // This check runs only on the server. On the client the faction lookup is skipped and the
        // full role income applies.
        if (m_9236_() instanceof ServerLevel sl
            && FactionManager.get(sl).getFactionOf(m_20148_()) == null)
            base = Math.max(1, base / 4);
        // Trait bonuses are rounded and may be negative, but the total is clamped at 0, so daily
        // income never takes coins away.
        return Math.max(0, base + (int) Math.round(traitSum(t -> t.coinsPerDay())));
    }

    public int getCoins() { refreshMoney(); return coins; }
    /**
     * Out-of-range values are clamped to 0..MAX_COINS, never rejected.
     */
    public void setCoins(int n) { refreshMoney(); this.coins = Math.max(0, Math.min(MAX_COINS, n)); }

    /** Pay this mimic, clamped at the cap. */
    public void earn(int amount) {
        refreshMoney();
        // Zero or negative amounts are ignored, and the total never exceeds MAX_COINS.
        if (amount > 0) this.coins = Math.min(MAX_COINS, this.coins + amount);
    }

    /** Spend coins; false, with nothing taken, for a negative or unaffordable amount. */
    public boolean spend(int amount) {
        refreshMoney();
        if (amount < 0 || amount > this.coins) return false;
        this.coins -= amount;
        return true;
    }

    /** Deduct {@code amount} here and credit {@code other}; a missing mimic,
     *  a zero/negative amount or an unaffordable one returns false with
     *  nothing moved. */
    public boolean payTo(@Nullable PlayerMimic other, int amount) {
        if (other == null || amount <= 0) return false;
        // The spend happens before the credit, so a failed spend leaves both purses untouched.
        if (!spend(amount)) return false;
        other.earn(amount);
        return true;
    }

    public int getTradeBudget() { refreshMoney(); return playerSpendable(); }

    /** min(budget left today, a share of the purse). */
    private int playerSpendable() {
        // Only 80% of the purse, rounded down, is offered to players. With 25 coins that is 20,
        // and with 1 coin it is 0.
        int ofItsOwn = (int) Math.floor(coins * PLAYER_SPEND_SHARE);
        // The result is the smaller of today's remaining budget and that share. With 25 coins and
        // 10 budget left, players can draw 10.
        return Math.max(0, Math.min(playerSpendLeft, ofItsOwn));
    }

    /** Coins held back from player trade. */
    public int getReservedCoins() { refreshMoney(); return coins - playerSpendable(); }

    /** Charges both the trade budget and the purse. */
    public boolean spendTradeBudget(int amount) {
        refreshMoney();
        // The amount is checked against playerSpendable, which is at most coins, so neither the
        // purse nor the budget can go negative here.
        if (amount < 0 || amount > playerSpendable()) return false;
        playerSpendLeft -= amount;
        coins -= amount;
        return true;
    }

    /** Adds to both the purse and today's trade budget. */
    public void growTradeBudget(int amount) {
        refreshMoney();
        // Unlike earn, this does not clamp to MAX_COINS. Any budget above PLAYER_SPEND_MAX is
        // pulled back down to it at the next daily refill.
        if (amount <= 0) return;
        coins += amount;
        playerSpendLeft += amount;
    }

    // ── Wants & mining ────────────────────────────────────────────────
    private final Map<Item, Integer> minerals = new java.util.HashMap<>();
    private int     stoneCount   = 0;
    private boolean hasStoneTools = false;
    private final Set<Item> craftedGear = new HashSet<>();
    private final Map<Item, Integer> buildingBlocks = new java.util.HashMap<>();

    // ── Stuck watchdog ───────────────────────────────────────────────
    private static final int     WATCHDOG_TICKS = 600;
    private int     watchdogTimer     = 0;
    private int lastIdleNoticeAt = -100000;
    private boolean traitSumBusy = false;
    private boolean traitReentryLogged = false;

    /** True when every running goal is only floating or looking around. */
    private boolean onlyIdleGoalsRunning() {
        // If no goals are running at all, this returns true.
        for (WrappedGoal w : f_21345_.m_25386_().toList()) {
            Goal g = w.m_26015_();
            // Looking at a player counts as idle, just like floating or looking around.
            if (!(g instanceof RandomLookAroundGoal) && !(g instanceof FloatGoal)
                && !(g instanceof LookAtPlayerGoal)) return false;
        }
        return true;
    }

    private BlockPos watchdogLastPos      = null;
    private int watchdogConsecutiveStuck  = 0;
    private static final int PIT_FLAT_TRIES = 2;
    private int pitFlatTries = 0;
    private static final int WATCHDOG_RELAPSE = 6;
    /**
     * This is 6 blocks squared, compared against squared distances.
     */
    private static final double WATCHDOG_RELAPSE_SQ = 36.0;
    private static final int WATCHDOG_RELAPSE_TICKS = 1200;
    private BlockPos watchdogWarnPos = null;
    private int watchdogWarnAt = 0;
    private BlockPos watchdogLastRescue = null;
    private long watchdogLastRescueAt = Long.MIN_VALUE;
    private static final long RESCUE_MEMORY = 2400L;
    private static final int RESCUE_SPREAD = 6;

    /** Mining made progress, so the stuck timers reset. */
    public void onMiningProgress() {
        // Every stuck counter resets together, so a mimic digging in place is not treated as
        // trapped, pitted or perched.
        watchdogTimer = 0;
        watchdogLastPos = m_20183_();
        watchdogConsecutiveStuck = 0;
        watchdogWarnPos = null;
        trapTicks = 0;
        pitTicks = 0;
        perchTicks = 0;
    }

    @Nullable private BlockPos buildOrigin = null;
    @Nullable private BlockPos doorPos = null;

    public PlayerMimic(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // The default move control is replaced before any goal can use it.
        f_21342_ = new MimicMoveControl(this);
        m_21557_(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
            .m_22268_(Attributes.f_22276_, 40.0)
            .m_22268_(Attributes.f_22279_, 0.25)
            .m_22268_(Attributes.f_22277_, 32.0)
            .m_22268_(Attributes.f_22281_, 3.0);
    }

    @Override protected float m_6108_() { return 0.95f; }

    // ── Speech ───────────────────────────────────────────────────────
    /** Server-side speech tick: counts down the current line, speaks queued
     *  lines (letting others go first for a while), and now and then rolls
     *  an ambient, night or conspiracy line. Downed or captive mimics fall
     *  silent. */
    private void tickSpeech() {
        // The downed or captive case clears the synced line and stops any talk before the
        // client-side check, so the mimic goes silent at once.
        if (pendingDeath || captiveState.isCaptive()) {
            speechTimer = 0;
            stopTalkingNow();
            f_19804_.m_135381_(DATA_SPEECH, Component.m_237119_());
            return;
        }
        // Everything below runs only on the server.
        if (m_9236_().f_46443_) return;
        if (questCooldown > 0) questCooldown--;
        tickDiary();
        tickSanity();
        if (speechTimer > 0) {
            speechTimer--;
            // The line is cleared only if it is non-empty, which avoids rewriting synced data that
            // is already blank.
            if (speechTimer == 0 && !getSpeech().getString().isEmpty())
                f_19804_.m_135381_(DATA_SPEECH, Component.m_237119_());
        }
        if (speechGap > 0) {
            speechGap--;
        } else if (!speechQueue.isEmpty()) {
            // A queued line waits while someone else is speaking, but for no more than 130 ticks.
            // After that it is spoken anyway and the counter resets.
            if (++speechHeld < 130 && somebodyElseGoesFirst()) return;
            speechHeld = 0;
            // poll cannot return null here because the queue was checked for being non-empty.
            sayNow(speechQueue.poll().text());
        }
        if (ambientTalkCooldown > 0) {
            ambientTalkCooldown--;
        } else if (MimicConfig.ENABLE_SPEECH.get() && speechTimer == 0 && !isStillTalking()
                && !isInConversation() && (addressingAPlayer() || isRavingMad())
                && m_217043_().m_188503_(MimicConfig.SPEECH_AMBIENT_RARITY.get()) == 0
                && !conversationNearby()) {
            // Night counts from day-time tick 12541 of each 24000-tick day.
            boolean night = m_9236_().m_46468_() % 24000L >= 12541L;
            // A conspiracist speaks a conspiracy line half the time. Otherwise, at night, it
            // chooses evenly between a night line and an ambient line.
            if (conspiracist && m_217043_().m_188501_() < 0.5F) {
                speakConspiracy();
            } else {
                MimicDialogue.Speech type = night && m_217043_().m_188499_()
                        ? MimicDialogue.Speech.NIGHT : MimicDialogue.Speech.AMBIENT;
                trySpeakIdle(type);
            }
            // The cooldown restarts only after a successful roll, at 200 to 599 ticks.
            ambientTalkCooldown = 200 + m_217043_().m_188503_(400);
        }
    }

    @Override
    protected void m_8097_() {
        // Every synced accessor must be given a default here, or reading it later fails. Sanity
        // starts at 100 and personality at 1.
        super.m_8097_();
        f_19804_.m_135372_(DATA_PROFILE_NAME, "");
        f_19804_.m_135372_(DATA_PROFILE_UUID, "");
        f_19804_.m_135372_(DATA_PROFILE_TEXTURE, "");
        f_19804_.m_135372_(DATA_IS_SLIM, false);
        f_19804_.m_135372_(DATA_PERSONALITY, 1);
        f_19804_.m_135372_(DATA_SPEECH, Component.m_237119_());
        f_19804_.m_135372_(DATA_SANITY, 100.0F);
    }

    protected PathNavigation m_6037_(Level level) {
        GroundPathNavigation nav = new MimicNavigation(this, level);
        nav.m_26477_(true);
        nav.m_148214_(true);
        // Water is given a high path cost and its edges half that cost, so routes avoid water
        // rather than forbid it.
        m_21441_(BlockPathTypes.WATER, 24.0F);
        m_21441_(BlockPathTypes.WATER_BORDER, 12.0F);
        // The search multiplier is read once, when the navigation is built. Later changes to the
        // override or the config affect only navigations created afterwards.
        nav.m_26529_(navNodeMultiplier());
        return nav;
    }

    /** Path search effort: the override when set, else the config value,
     *  else 3 while the config isn't loaded yet. */
    public static float navNodeMultiplier() {
        // Any value at or below 0, including the initial -1, means no override is set.
        if (navNodeMultiplier > 0.0F) return navNodeMultiplier;
        try {
            return (float) MimicConfig.PATHFINDING_EFFORT.get().doubleValue();
        } catch (Exception notLoadedYet) {
            return 3.0F;
        }
    }

    /**
     * The field is volatile so that a value written from another thread is seen by the next
     * navigation built.
     */
    public static volatile float navNodeMultiplier = -1.0F;

    // ── Debug switches ───────────────────────────────────────────────
    private boolean debugCreative = false;
    private String debugSoloGoal = null;
    private MimicDebug.BuildRequest debugBuild = null;
    private String debugExplore = null;
    private boolean debugMine = false;
    private boolean debugMineCave = false;
    private boolean debugMineBail = false;
    private boolean debugMineLava = false;
    private boolean debugFarm = false;
    private boolean debugHunt = false;
    private boolean debugPlant = false;
    private boolean debugPen = false;
    private boolean debugBreed = false;
    private boolean debugCull = false;
    private boolean debugGather = false;
    private boolean debugSmith = false;
    private boolean debugAlchemy = false;
    private boolean debugRide = false;
    private boolean debugPatrol = false;
    private boolean debugReact = false;
    private boolean cageSpellLogged = false;
    private int lastNotCagedLog = -1200;
    private boolean cageBafflementLogged = false;
    private boolean idleSparedLogged = false;
    private boolean debugGarrison = false;
    private boolean debugFortify = false;
    private boolean debugCaravan = false;
    private boolean debugRaid = false;
    private boolean debugLoot = false;
    private boolean debugSack = false;
    private boolean onExpedition = false;
    private boolean debugExpedition = false;
    private boolean breakingSpawner = false;
    private boolean debugRecruit = false;
    private boolean debugGaoler = false;
    private boolean debugPorter = false;
    private boolean debugShopkeeper = false;
    private BlockPos diningSeat = null;
    private boolean dinerServed = false;
    private Item kitchenOrder = null;
    private UUID kitchenOrderBy = null;
    private boolean kitchenReady = false;
    private Class<? extends Animal> stableOrder = null;
    private UUID stableOrderBy = null;
    private BlockPos stableOrderAt = null;
    private int stableOrderFee = 0;
    private boolean debugStable = false;
    private boolean debugTend = false;
    private boolean debugFetch = false;
    private boolean debugInn = false;
    private boolean underThreat = false;
    private boolean raidingNow = false;
    private boolean sparesCivilians = false;
    private Item debugGatherMat = null;
    private BlockPos debugApproachTo = null;
    private BlockPos cellPos = null;
}
