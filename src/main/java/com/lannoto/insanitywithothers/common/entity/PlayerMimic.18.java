package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.Network.ClassPackets;
import com.lannoto.insanitywithothers.common.entity.building.BuildStyle;
import com.lannoto.insanitywithothers.common.entity.building.HouseDesign;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.Loyalty;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.SocialTemperament;
import com.lannoto.insanitywithothers.common.item.CoinItem;
import com.lannoto.insanitywithothers.core.MimicConfig;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class PlayerMimic extends PathfinderMob {

    @Nullable private BlockPos housePos = null;
    @Nullable private BlockPos bedPos = null;

    private int houseTier = 0;
    private int houseScale = -1;
    private MimicRole role = MimicRole.FARMER;
    private boolean roleAssigned = false;
    private boolean wanted = false;
    private SocialTemperament temperament = SocialTemperament.GROUP_DWELLER;
    private int dangerLevel = 0;
    @Nullable private UUID employerId = null;
    private HireOrder hireOrder = HireOrder.FOLLOW;
    @Nullable private BlockPos hireBuildMarker = null;
    @Nullable private BlockPos hireAreaMax = null;
    private final Set<Block> hireBlockFilter = new HashSet<>();
    private boolean hireBlockFilterBlacklist = false;
    @Nullable private String hireBuildType = null;
    @Nullable private BlockPos hireSupplyChest = null;
    @Nullable private BlockPos hireOutputChest = null;
    private int hireDaysPaid = 0;
    private boolean devotionContract = false;
    private int loyalty = 60;
    private int timesFired = 0;
    /**
     * Long.MIN_VALUE means no payday has been recorded yet; the next tickPayday then only starts
     * the clock and charges nothing.
     */
    private long lastPayday = Long.MIN_VALUE;
    private boolean warnedUnhappy = false;
    private String baseName = "";
    private boolean upgradingHouse = false;

    /**
     * The purse cap equals the value of 32 diamond coins.
     */
    public static final int MAX_COINS = 32 * CoinItem.Denomination.DIAMOND.value;
    private int coins = 12;
    private int playerSpendLeft = 10;
    private long moneyDay = Long.MIN_VALUE;

    /**
     * Insertion order is kept and a student can appear only once.
     */
    private final Set<UUID> students = new LinkedHashSet<>();
    @Nullable private UUID homeContestedBy = null;

    private int level = 1;

    public void setHireOrder(HireOrder o) {
        // Goals are rebuilt only when the order moves into or out of FARM; switching between any
        // other two orders keeps the current goal set.
        boolean moved = (hireOrder == HireOrder.FARM) != (o == HireOrder.FARM);
        hireOrder = o;
        if (moved) {
            rebuildGoals();
        }
        // Summons are refreshed only on the server and only while the mimic has at least one
        // student.
        if (!students.isEmpty() && this.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            ClassPackets.refreshSummons(sl, this);
        }
    }
    public HireOrder getHireOrder() { return hireOrder; }
    public @Nullable BlockPos getHireBuildMarker() { return hireBuildMarker; }
    public void setHireBuildMarker(@Nullable BlockPos p) { this.hireBuildMarker = p; }
    public @Nullable BlockPos getHireAreaMax() { return hireAreaMax; }
    public void setHireAreaMax(@Nullable BlockPos p) { this.hireAreaMax = p; }
    @Nullable public String getHireBuildType() { return hireBuildType; }
    public void setHireBuildType(@Nullable String key) { this.hireBuildType = key; }
    public @Nullable BlockPos getHireSupplyChest() { return hireSupplyChest; }
    public void setHireSupplyChest(@Nullable BlockPos p) { this.hireSupplyChest = p; }
    /** The horse a hired mimic rides, by entity id. */
    @Nullable private UUID hireMountId = null;
    private static final String NIGHT_SHIFT_KEY = "IWONightShift";
    private static final String WAKE_ROLL_KEY = "IWOLastWakeRoll";

    public @Nullable UUID getHireMountId() { return hireMountId; }
    public void setHireMountId(@Nullable UUID id) { this.hireMountId = id; }
    /** The hired mount, if it is loaded, alive, grown and tamed. */
    public @Nullable net.minecraft.world.entity.animal.horse.AbstractHorse findHireMount(net.minecraft.server.level.ServerLevel level) {
        if (hireMountId == null) return null;
        if (!(level.m_8791_(hireMountId) instanceof net.minecraft.world.entity.animal.horse.AbstractHorse h)
                || !h.m_6084_() || h.m_6162_() || !h.m_30614_()) return null;
        return h;
    }
    public @Nullable BlockPos getHireOutputChest() { return hireOutputChest; }
    public void setHireOutputChest(@Nullable BlockPos p) { this.hireOutputChest = p; }
    /**
     * This is the live set, so changes made through it change the filter directly.
     */
    public Set<Block> getHireBlockFilter() { return hireBlockFilter; }
    public boolean isHireBlockFilterBlacklist() { return hireBlockFilterBlacklist; }
    public void setHireBlockFilterBlacklist(boolean blacklist) { this.hireBlockFilterBlacklist = blacklist; }
    public void setHireBlockFilter(Collection<Block> blocks) {
        hireBlockFilter.clear();
        hireBlockFilter.addAll(blocks);
    }
    /** Whether the block filter (whitelist or blacklist) lets this block be gathered. An empty filter
     * lets anything through. */
    public boolean passesGatherFilter(Block block) {
        if (hireBlockFilter.isEmpty()) return true;
        boolean inList = hireBlockFilter.contains(block);
        return hireBlockFilterBlacklist ? !inList : inList;
    }
    public int getHireDaysPaid() { return hireDaysPaid; }
    /**
     * A negative d deducts days, and a deduction larger than the balance stops at 0 rather than
     * going negative.
     */
    public void addHireDays(int d) { this.hireDaysPaid = Math.max(0, hireDaysPaid + d); }
    public boolean isDevotionContract() { return devotionContract; }
    public void setDevotionContract(boolean v) { this.devotionContract = v; }
    /** Whether the mimic works the night shift; kept in the entity's persistent data. */
    public boolean isNightShift() { return this.getPersistentData().m_128471_(NIGHT_SHIFT_KEY); }
    private boolean sleptInOwnBed = false;
    public boolean sleptInOwnBed() { return sleptInOwnBed; }
    public void noteSleptInOwnBed() { this.sleptInOwnBed = true; }
    public void clearSleptInOwnBed() { this.sleptInOwnBed = false; }
    private boolean sleptTonight = false;
    private boolean sleptAlone = false;
    public boolean sleptAlone() { return sleptAlone; }
    public boolean sleptTonight() { return sleptTonight; }
    public void clearSleptTonight() { this.sleptTonight = false; }
    public void setNightShift(boolean on) { this.getPersistentData().m_128379_(NIGHT_SHIFT_KEY, on); }
    public int getLoyalty() { return loyalty; }
    /**
     * Out-of-range values are clamped, so 130 is stored as 100 and -5 as 0.
     */
    public void setLoyalty(int v) { this.loyalty = Math.max(0, Math.min(100, v)); }
    public int getTimesFired() { return timesFired; }
    public void noteFired() {
        timesFired++;
        // The trait's standing change is applied only when it is nonzero, and it goes to the
        // current employer.
        if (traitDesertRep() != 0)
            adjustPlayerRelationship(employerId, traitDesertRep());
    }

    /** The mimic leaves its employer: the contract ends, the employer loses standing with it, loyalty
     *  drops to 30 and the employer, if given, is told with {@code messageKey}. */
    public void desert(@Nullable Player boss, String messageKey) {
        // Both standing changes must run before setEmployerId(null), because
        // adjustPlayerRelationship is given employerId.
        if (traitDesertRep() != 0)
            adjustPlayerRelationship(employerId, traitDesertRep());
        String name = getBaseName();
        devotionContract = false;
        adjustPlayerRelationship(employerId, -10);
        setEmployerId(null);
        // Leaving FARM here also rebuilds the goals, through setHireOrder.
        setHireOrder(HireOrder.FOLLOW);
        setLoyalty(30);
        hireDaysPaid = 0;
        // Resetting to the sentinel makes a later hire start a fresh payday clock.
        lastPayday = Long.MIN_VALUE;
        warnedUnhappy = false;
        m_21573_().m_26573_();
        if (boss != null)
            boss.m_5661_(Component.m_237110_(messageKey, name), false);
        IWOMod.LOGGER.info("[Loyalty] {} has left its employer", name);
    }

    /** Runs one payday right away, counting the employer as online today. */
    public void runPaydayNow(net.minecraft.server.level.ServerLevel level) {
        // Setting the clock to yesterday makes elapsed exactly 1, so only today is counted. For
        // example, at 50000 the day is 2, lastPayday becomes 1 and day 2 is marked.
        this.lastPayday = level.m_46468_() / 24000L - 1;
        markEmployerPresent(level, lastPayday + 1, lastPayday + 1);
        tickPayday(level);
    }

    /** Marks the employer as online on every day from {@code from} to {@code to}, reaching back no
     *  more than 400 days before {@code to}. */
    private void markEmployerPresent(net.minecraft.server.level.ServerLevel level, long from, long to) {
        if (getEmployerId() == null) return;
        com.lannoto.insanitywithothers.common.entity.social.EmployerPresence presence =
                com.lannoto.insanitywithothers.common.entity.social.EmployerPresence.get(level);
        // The start is clamped to to - 400. With from 0 and to 1000, days 600..1000 are marked
        // (401 days). If from is greater than to, nothing is marked.
        for (long d = Math.max(from, to - 400); d <= to; d++)
            presence.mark(getEmployerId(), d);
    }

    /** Runs a payday as if {@code days} days had passed, with the employer online on each of them. */
    public void debugPaydayAfter(net.minecraft.server.level.ServerLevel level, int days) {
        long today = level.m_46468_() / 24000L;
        // With today 10 and days 3, lastPayday becomes 7 and days 8, 9 and 10 are marked. When
        // days is 0, tickPayday sees day <= lastPayday and does nothing.
        this.lastPayday = today - days;
        markEmployerPresent(level, today - days + 1, today);
        tickPayday(level);
    }
    public long getLastPayday() { return lastPayday; }

    /** Refreshes the purse first, then reports what is left. */
    public int getPlayerSpendLeft() { refreshMoney(); return playerSpendLeft; }

    /** Moves the purse's day back by {@code days} (at least one) and logs the coins before and after. */
    public void debugPurseAfter(int days) {
        refreshMoney();
        // Zero or negative input still moves the purse back one day.
        int back = Math.max(1, days);
        long before = coins;
        moneyDay -= back;
        refreshMoney();
        IWOMod.LOGGER.info("[Purse] {} lived {} day(s): {} \u2192 {} coin(s) at {}/day (cap {})",
                getLogName(), back, before, coins, dailyIncome(), MAX_COINS);
    }

    /** Settles wages for the in-game days since the last payday on which the employer was online. */
    private void tickPayday(net.minecraft.server.level.ServerLevel level) {
        // A mimic without an employer keeps no clock, so a later hire begins from the sentinel.
        if (!isHired()) { lastPayday = Long.MIN_VALUE; return; }
        long day = level.m_46468_() / 24000L;
        if (lastPayday == Long.MIN_VALUE) { lastPayday = day; return; } // first check: start the clock
        // Nothing is owed twice on the same day, or if the clock is ahead of the world.
        if (day <= lastPayday) return;
        long elapsed = day - lastPayday; // days since the last payday
        // Only the days the employer was online are charged.
        com.lannoto.insanitywithothers.common.entity.social.EmployerPresence presence =
                com.lannoto.insanitywithothers.common.entity.social.EmployerPresence.get(level);
        // Today is marked before daysOnline is queried, so an employer online right now is charged
        // for today.
        if (level.m_7654_().m_6846_().m_11259_(getEmployerId()) != null)
            presence.mark(getEmployerId(), day); // an employer online now counts for today
        long present = presence.daysOnline(getEmployerId(), lastPayday, day);
        // Capped by the absenceMaxDays setting.
        long owed = Math.min(present, ((Integer) MimicConfig.ABSENCE_MAX_DAYS.get()).intValue());
        // The clock advances even when nothing is owed, so offline days are never charged at a
        // later payday.
        lastPayday = day; // the clock moves on either way
        if (elapsed > 1) {
            IWOMod.LOGGER.info("[Payday] {} was away {} day(s), its employer was on for {} \u2014 charging {}{}",
                    getLogName(), elapsed, present, owed,
                    owed < present ? " (capped by absenceMaxDays)" : "");
        } else if (owed == 0) {
            IWOMod.LOGGER.info("[Payday] {} \u2014 its employer was not on the server today; the contract rests", getLogName());
        }
        boolean walks = false;
        // Loyalty.payday runs once per owed day and stops at the first day that returns true, so
        // no further days are settled after the mimic decides to leave.
        for (long d = 0; d < owed && !walks; d++) walks = Loyalty.payday(this);
        // boss is null when the employer is not in this level; desert still runs, only without a
        // chat message.
        Player boss = getEmployerId() == null ? null : level.m_46003_(getEmployerId());
        // A payday decided the mimic walks out.
        if (walks) {
            desert(boss, "chat.insanitywithothers.loyalty.deserted");
            return;
        }
        if (boss == null) return;
        // The warning is sent once per drop to 30 or below. It is re-armed only after loyalty
        // climbs above 30. Its wording depends on whether any paid days remain.
        if (loyalty <= 30 && !warnedUnhappy) {
            warnedUnhappy = true;
            boss.m_5661_(Component.m_237110_(
                    hireDaysPaid <= 0 ? "chat.insanitywithothers.loyalty.unpaid"
                                      : "chat.insanitywithothers.loyalty.unhappy", getBaseName()), false);
        } else if (loyalty > 30) {
            warnedUnhappy = false; // loyalty recovered; warn again if it drops
        }
    }
    // ---- Daily wages -----------------------------------------------------

    /**
     * The daily wage this mimic asks of {@code player}: the configured base scaled by role, a greed
     * factor seeded from the mimic's UUID and its personality, plus level and trait bonuses, then
     * scaled by the relationship with the player and by past firings. Never below 1.
     */
    public int getHireCostPerDay(@Nullable UUID player) {
        int base = (Integer) MimicConfig.HIRE_COST_PER_DAY.get();
        double roleMod = switch (role) {
            case MERCENARY -> 2.5;
            case MERCHANT, LEADER -> 1.6;
            case GUARD, HUNTER, BUILDER, SCHOLAR -> 1.15;
            case LAZY, FARMER, HERMIT -> 0.7;
            default -> 1.0;
        };
        // Greed is seeded from the mimic's UUID, so it never changes: 0.70× .. 1.30× the going rate.
        java.util.Random greedRng = new java.util.Random(this.m_20148_().hashCode() * 31L + 7L);
        // nextDouble is in [0, 1), so greed falls in [0.70, 1.30).
        double greedMod = 0.70 + greedRng.nextDouble() * 0.60;
        double personalityMod = switch (getPersonality()) {
            case 0 -> 0.90;
            case 2 -> 1.15;
            default -> 1.0;
        };
        // For example, base 10 for a MERCENARY with greed 1.0 and personality 2 gives round(10 *
        // 2.5 * 1.0 * 1.15) = round(28.75) = 29, before the level and trait bonuses are added.
        int price = (int) Math.round(base * roleMod * greedMod * personalityMod)
                + levelHireCostBonus() + traitHireCost();
        double relMod = Loyalty.wageMultiplier(getPlayerRelationship(player));
        // A relationship that would lower the price is ignored for mercenaries, but one that
        // raises it still applies.
        if (role == MimicRole.MERCENARY) relMod = Math.max(1.0, relMod); // mercenaries give no discount
        price = (int) Math.round(price * relMod);
        // Past firings raise the price.
        price = (int) Math.round(price * Loyalty.firedPriceMultiplier(this));
        // Rounding and multipliers could reach 0 or less, and the floor prevents that.
        return Math.max(1, price);
    }

    /** Chance (0.15–0.99) that the mimic obeys its employer, rising with their relationship;
     *  personality 2 obeys a little less often. */
    public double getObedienceChance() {
        int rel = getPlayerRelationship(employerId);
        // Map relationship (-100..+100) to a 0..1 ramp, then scale to a generous floor..ceiling band.
        double t = (rel + 100) / 200.0;
        // Relationship -100 gives 0.35, 0 gives 0.665 and +100 gives 0.98. With personality 2 the
        // range is 0.27..0.90, so the clamp only matters for relationship values outside
        // -100..+100.
        double chance = 0.35 + t * 0.63;
        if (getPersonality() == 2) chance -= 0.08;
        return Math.max(0.15, Math.min(0.99, chance));
    }

    // ---- Faction danger & joining -------------------------------------

    public int getDangerLevel() { return dangerLevel; }

    public void addDanger(int n) {
        // A negative n lowers the danger. Once the mimic is a FACTION_SEEKER the level is never
        // reset here and keeps accumulating.
        dangerLevel += n;
        if (dangerLevel >= 100 && temperament != SocialTemperament.FACTION_SEEKER) {
            temperament = SocialTemperament.FACTION_SEEKER;
            IWOMod.LOGGER.info("[PlayerMimic] Danger pushed {} to seek a faction for safety", getLogName());
            // Reaching 100 switches the temperament once and starts the count again from zero.
            dangerLevel = 0;
        }
    }

    /**
     * When a mimic that hates this one kills it, the killer lays claim to its bed and house and goes to
     * break the bed, unless one of them is hired, the home is missing or a town building, or the killer
     * already has a rival bed to go to. The reason for refusing is logged.
     */
    private void checkRivalHome(DamageSource source) {
        if (!(this.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        if (!(source.m_7639_() instanceof PlayerMimic killer) || killer == this) return;
        String no = null;
        // The checks run in order, and only the first failing reason is logged.
        if (!killer.getRelations().isEnemy(m_20148_()))
            no = "the killer does not hate it (score " + killer.getRelations().getScore(m_20148_()) + ")";
        else if (isHired() || killer.isHired())
            no = "one of them is hired";
        else if (housePos == null || bedPos == null || !bedStillExists())
            no = "it has no standing bed of its own";
        else if (bedPos.m_123331_(housePos) > 256) // more than 16 blocks from the house
            no = "its bed is not in its own house";
        // A bed or house owned by a town is left alone.
        else if (com.lannoto.insanitywithothers.common.entity.social.StoreWatch.owning(level, housePos) != null
                || com.lannoto.insanitywithothers.common.entity.social.StoreWatch.owning(level, bedPos) != null) {
            // owning is queried again to pick the plot for the message. The house's plot is
            // preferred, and the bed's is used when the house has none.
            com.lannoto.insanitywithothers.common.entity.social.StoreWatch.Owned plot =
                    com.lannoto.insanitywithothers.common.entity.social.StoreWatch.owning(level, housePos);
            if (plot == null)
                plot = com.lannoto.insanitywithothers.common.entity.social.StoreWatch.owning(level, bedPos);
            no = "its house is a town building (" + plot.owner().getName() + ") — a town's houses are the town's";
        } else if (killer.getRivalBed() != null)
            no = "the killer is already on its way to another bed";
        if (no != null) {
            IWOMod.LOGGER.info("[Rival] {} downed {} but will not take its home: {}",
                    killer.getLogName(), getLogName(), no);
            return;
        }
        killer.setRivalClaim(bedPos.m_7949_(), housePos.m_7949_(), this.m_20148_(), getBaseName());
        // The victim records who contests its home, alongside the claim given to the killer.
        homeContestedBy = killer.m_20148_();
        IWOMod.LOGGER.info("[Rival] {} downed {}, whom it hates — it will go and break its bed at {}",
                killer.getLogName(), getLogName(), bedPos.m_123344_());
    }

    /**
     * When a mimic of an enemy faction kills a leader of this mimic's faction and no other leader is
     * still alive, the killer's faction conquers the town, unless it is an aggressive (bandit) faction.
     */
    private void checkConquest(DamageSource source) {
        if (!(this.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        if (!(source.m_7639_() instanceof PlayerMimic killer)) return;
        com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr =
                com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(level);
        com.lannoto.insanitywithothers.common.entity.social.Faction mine = mgr.getFactionOf(m_20148_());
        // Only the death of a leader can lead to a conquest; ordinary members return here.
        if (mine == null || !mine.isLeader(m_20148_())) return;
        com.lannoto.insanitywithothers.common.entity.social.Faction theirs = mgr.getFactionOf(killer.m_20148_());
        // A killer with no faction, or one from the same faction, cannot conquer.
        if (theirs == null || theirs.getId().equals(mine.getId())) return;
        if (!mgr.areEnemies(killer.m_20148_(), m_20148_())) return; // these two were not at war
        // Count the other leaders still ruling; unloaded ones count as alive.
        int stillRuling = 0;
        for (UUID u : mine.getLeaders()) {
            if (u.equals(m_20148_())) continue;
            net.minecraft.world.entity.Entity other = level.m_8791_(u);
            if (other != null && !other.m_6084_()) continue;
            stillRuling++;
        }
        if (stillRuling > 0) {
            killer.speak(Component.m_237110_("speech.insanitywithothers.conquest.councillor_down",
                    mine.getName(), stillRuling));
            IWOMod.LOGGER.info("[Conquest] {} killed a councillor of {} — {} still rule, the town holds",
                    killer.getLogName(), mine.getName(), stillRuling);
            return;
        }
        if (theirs.isAggressive()) {
            IWOMod.LOGGER.info("[Conquest] {} killed {}'s leader, but a bandit host takes no towns",
                    killer.getLogName(), mine.getName());
            return;
        }
        String loserName = mine.getName();
        int converted = mgr.conquer(level, theirs, mine);
        if (converted < 0) return; // the conquest did not go through
        killer.speak(Component.m_237110_("speech.insanitywithothers.conquest.town_taken", loserName));
        // Members of the conquering faction nearby may cry out, one in three.
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                killer.m_20191_().m_82400_(48.0), LivingEntity::m_6084_)) {
            if (m != killer && theirs.isMember(m.m_20148_()) && m.m_217043_().m_188503_(3) == 0)
                m.speak(Component.m_237110_("speech.insanitywithothers.conquest.war_cry", theirs.getName()));
        }
    }

    public void setRole(MimicRole r) {
        // The name tag and goals are rebuilt on every call, even when the role is unchanged.
        role = r;
        roleAssigned = true;
        refreshNameTag();
        rebuildGoals();
    }

    public boolean isWanted() { return wanted; }

    private boolean sneakingAbout = false;
    private static final double NAME_VISIBLE_DISTANCE = 24.0;
    private static final double MODEL_DISTANCE_FACTOR = 3.0;

    public boolean isSneakingAbout() { return sneakingAbout; }
    public void setSneakingAbout(boolean on) { this.sneakingAbout = on; }
    public void setWanted(boolean w) { this.wanted = w; }

    private Component buildNameTag(String name) {
        return Component.m_237113_(name).m_130940_(ChatFormatting.WHITE);
    }

    private void refreshNameTag() {
        // A null or empty base name leaves any existing custom name in place.
        if (baseName != null && !baseName.isEmpty())
            m_6593_(buildNameTag(baseName));
    }

    /** The name shows only when nametags are enabled, the mimic is not crouching, has a name and a
     *  player is within the configured nametag distance. */
    public boolean m_6052_() {
        if (!(Boolean) MimicConfig.ENABLE_NAMETAGS.get()) return false;
        if (m_20163_()) return false;
        if (m_7770_() == null) return false;
        double dist = MimicConfig.nametagDistance();
        // No player within the configured distance means the name is hidden.
        Player nearest = m_9236_().m_45930_(this, dist);
        return nearest != null && m_20151_();
    }

    /** Renders from three times the usual distance. */
    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean m_6783_(double distanceSqr) {
        // Dividing the squared distance by 9 (3², matching MODEL_DISTANCE_FACTOR) triples the
        // range. A mimic 90 blocks away (8100) is tested as if it were 30 blocks away (900).
        return super.m_6783_(distanceSqr / 9.0);
    }

    public int homeDigLogAt = -100000;

    /** Simple class names of the goals currently running. */
    public List<String> runningGoalNames() {
        return f_21345_.m_25386_().map(w -> w.m_26015_().getClass().getSimpleName())
                .collect(Collectors.toList());
    }

    public int getHouseTier() { return houseTier; }
    public void setHouseTier(int t) { this.houseTier = t; }
    public int getHouseScale() { return houseScale; }
    public void setHouseScale(int s) { this.houseScale = s; }
    public boolean isUpgradingHouse() { return upgradingHouse; }
    public void setUpgradingHouse(boolean b) { this.upgradingHouse = b; }

    @Nullable private BlockPos crewSite = null;
    private boolean crewHalfHigh = false;
    @Nullable private UUID crewOwner = null;

    public @Nullable BlockPos getCrewSite() { return crewSite; }
    public boolean isCrewHalfHigh() { return crewHalfHigh; }
    public @Nullable UUID getCrewOwner() { return crewOwner; }

    @Nullable private List<HouseDesign.PlaceStep> crewPlan = null;
    private int crewTier = 0;

    public @Nullable List<HouseDesign.PlaceStep> getCrewPlan() { return crewPlan; }
    public int getCrewTier() { return crewTier; }

    /** Joins a building crew; the site and plan are copied. */
    public void joinCrew(BlockPos site, boolean halfHigh, UUID owner, List<HouseDesign.PlaceStep> plan, int tierLevel) {
        // A null site is accepted and leaves the mimic with no crew site.
        crewSite = site == null ? null : site.m_7949_();
        crewHalfHigh = halfHigh;
        crewOwner = owner;
        // The plan is copied into a new list, so later changes to the caller's list do not alter
        // this crew plan.
        crewPlan = plan == null ? null : new ArrayList<>(plan);
        crewTier = tierLevel;
    }

    @Nullable private BuildStyle forcedBuildStyle = null;

    public @Nullable BuildStyle getForcedBuildStyle() { return forcedBuildStyle; }
    public void setForcedBuildStyle(@Nullable BuildStyle s) { this.forcedBuildStyle = s; }

    @Nullable private MimicStyle.WoodType forcedWood = null;
    public static final int RELATIONSHIP_RESERVE = 200;

    public @Nullable MimicStyle.WoodType getForcedWood() { return forcedWood; }
    public void setForcedWood(@Nullable MimicStyle.WoodType w) { this.forcedWood = w; }

    /**
     * Only the crew fields are cleared; the forced build style and wood are kept.
     */
    public void leaveCrew() {
        crewSite = null;
        crewOwner = null;
        crewHalfHigh = false;
        crewPlan = null;
        crewTier = 0;
    }

    private final Map<UUID, Float> relationshipCarry = new HashMap<>();
    @Nullable private UUID factionAtDeath = null;

    public @Nullable UUID getFactionAtDeath() { return factionAtDeath; }
}
