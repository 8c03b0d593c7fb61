package com.lannoto.insanitywithothers.common.entity;
import com.mojang.authlib.GameProfile;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.SquadPackets;
import com.lannoto.insanitywithothers.common.entity.social.BardSet;
import com.lannoto.insanitywithothers.common.entity.social.CaptiveState;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicCorpseData;
import com.lannoto.insanitywithothers.common.entity.social.MimicDialogue;
import com.lannoto.insanitywithothers.common.entity.social.MimicDiary;
import com.lannoto.insanitywithothers.common.entity.social.MimicRosterData;
import com.lannoto.insanitywithothers.common.entity.social.MimicSanityTraits;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;
import com.lannoto.insanitywithothers.common.entity.social.ShopOffer;
import com.lannoto.insanitywithothers.common.item.CoinItem;
import com.lannoto.insanitywithothers.common.item.ModItems;
import com.lannoto.insanitywithothers.common.item.PurseItem;
import com.lannoto.insanitywithothers.core.MimicConfig;
import com.lannoto.insanitywithothers.core.MimicSanityConfig;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A mob that wears a player profile. When it dies near a valid bed, or a healer catches it, it is
 * downed and respawns instead of dying. It also carries captivity, hire and loyalty, coin,
 * classroom and bard state.
 */
public class PlayerMimic extends PathfinderMob {
    @Nullable
    private GameProfile gameProfile;

    @Nullable
    private BlockPos bedPos = null;

    private CaptiveState captiveState   = CaptiveState.FREE;

    private int respawnTimer = 0;

    @Nullable
    private UUID captorFactionId       = null;

    private boolean pendingDeath       = false;

    private int speechTimer = 0;

    private int hideTimer  = 0;

    private MimicSanityTraits.Recovery recoveryType = MimicSanityTraits.Recovery.TIME;

    @Nullable private UUID employerId = null;

    private int     loyalty       = 60;

    private boolean warnedUnhappy = false;

    @Nullable
    private Player lastHurtByPlayerRef = null;

    private final MimicInventory inventory = new MimicInventory();

    private int coins = 12;

    private final Map<Item, Integer> purse = new HashMap<>();

    @Nullable
    private UUID factionAtDeath = null;

    /**
     * Order matters here. The dodge is rolled first, then the trait modifiers rescale the amount,
     * then the superclass applies it. Every side effect below runs only when the superclass
     * reports the hit landed.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // ── dodge — a chance for the blow to simply not land at all
        if (amount > 0.0F && !source.m_269533_(DamageTypeTags.f_268738_)
            && traitRoll(traitSum(MimicTrait::dodgePct))) return false;

        // A percentage offset summed from traits: 0 leaves damage unchanged, +25 adds a quarter,
        // -25 removes a quarter.
        double takenPct = traitSum(MimicTrait::damageTakenPct);

        // ── danger instinct — hits by another mimic or by a player land softer
        Entity from = source.m_7639_();
        // The resist applies to hits whose source entity is a mimic or a player, except for the
        // two excluded damage types.
        if ((from instanceof PlayerMimic || from instanceof Player)
        && !source.m_276093_(DamageTypes.f_268515_) && !source.m_276093_(DamageTypes.f_268530_)) {
            takenPct -= traitHumanFoeResist();
        }
        // ── fire: the fire modifier stacks multiplicatively on the general damage modifier
        if (source.m_269533_(DamageTypeTags.f_268745_)) {
            // Fire compounds with the general modifier instead of adding to it. With a general +20
            // and fire +50, the result is (1.2 × 1.5 − 1) × 100 = +80, not +70. This runs after
            // the resist subtraction, so that reduction is compounded as well.
            takenPct = ((1.0 + takenPct / 100.0) * (1.0 + traitSum(MimicTrait::fireTakenPct) / 100.0) - 1.0) * 100.0;
        }
        // The multiplier is clamped at 0, so a total of -150 gives zero damage, never a negative
        // amount. Zero or negative amounts are left untouched.
        if (takenPct != 0.0 && amount > 0.0F) amount = (float) (amount * Math.max(0.0, 1.0 + takenPct / 100.0));

        boolean result = super.m_6469_(source, amount);

        if (result && !this.m_9236_().f_46443_ && source.m_7639_() != null) {
            answersOtherworldlyAttack(source.m_7639_());
        }

        if (result && !this.m_9236_().f_46443_) {
            boolean recoversByHit = (recoveryType == MimicSanityTraits.Recovery.HIT
                                  || recoveryType == MimicSanityTraits.Recovery.BOTH);
            // Recovery by being hit only applies below 60 sanity. It also ends hiding, clears the
            // flag set by that call, and drops a mimic target. A target that is a player or
            // another mob is kept.
            if (recoversByHit && this.getSanity() < 60.0F) {
                this.addSanity(MimicSanityConfig.HIT_RECOVERY_AMOUNT.get().floatValue());
                hideTimer = 0;
                this.m_20260_(false);
                if (this.m_5448_() instanceof PlayerMimic) this.m_6710_(null);
                if (this.m_9236_() instanceof ServerLevel sl) {
                    sl.m_8767_(ParticleTypes.f_123797_,
                              this.m_20185_(), this.m_20188_(), this.m_20189_(), 6, 0.3, 0.3, 0.3, 0.1);
                }
                speak(Component.m_237115_("speech.insanitywithothers.mimic_madness.snap_out"));
            }
        }

        // The pm != this check keeps self-inflicted damage from making the mimic defend against
        // itself.
        if (result && source.m_7639_() instanceof PlayerMimic pm && pm != this) {
            // Struck by another mimic — raise danger, maybe shout, and fight back.
            this.addDanger(15);
            if (speechTimer == 0 && m_217043_().m_188501_() < 0.4f) trySpeak(MimicDialogue.Speech.COMBAT);
            defendAgainst(pm);
        }
        // ── anything other than a mimic or a player that hurts them gets fought back
        if (result && source.m_7639_() instanceof LivingEntity foe
        && !(foe instanceof PlayerMimic) && !(foe instanceof Player)) {
            defendAgainst(foe);
        }

        if (result && source.m_7639_() instanceof Player player) {
            this.addDanger(10);
            this.lastHurtByPlayerRef = player;

            // A hit from the player while the mimic is fighting something else counts as a stray blow.
            boolean strayInAFight = m_5448_() != null && m_5448_() != player;

            // Loyalty drops when the employer strikes the mimic; at zero it deserts.
            if (!this.m_9236_().f_46443_ && this.isHired()
            && player.m_20148_().equals(this.employerId) && !strayInAFight) {
                // Loyalty lost is half the damage, rounded, with a floor of 1. The amount is taken
                // after trait scaling. For example, 5 damage costs 3 (2.5 rounds up), and 0.4
                // damage still costs 1.
                setLoyalty(this.loyalty - Math.max(1, Math.round(amount / 2.0f)));
                // Clearing the flag lets the next unhappy check warn again.
                this.warnedUnhappy = false; // a fresh blow re-arms the warning
                if (loyalty <= 0) {
                    desert(player, "chat.insanitywithothers.loyalty.deserted_struck");
                } else {
                    player.m_5661_(Component.m_237110_(
                            "chat.insanitywithothers.loyalty.struck",
                            getBaseName(), loyalty), true);
                }
            }
            if (!this.m_9236_().f_46443_) IWOMod.LOGGER.info("[PlayerMimic] Hurt by player — relationship now {}", this.getPlayerRelationship(player));
        }

        return result;
    }
    /**
     * Death handler. On the client it only defers to the superclass. On the server it either downs
     * the mimic, returning early so it never really dies, or drops everything and dies for good.
     */
    @Override
    public void m_6667_(DamageSource source) {
        if (this.m_9236_().f_46443_) {
            super.m_6667_(source);
            return;
        }

        // The faction is read before the conquest checks and before succeed() runs on the
        // permanent path, while the membership still holds.
        if (this.m_9236_() instanceof ServerLevel sl) {
            FactionManager mgr0 = FactionManager.get(sl);
            Faction muFaction = mgr0.getFactionOf(this.m_20148_());
            if (muFaction != null) this.factionAtDeath = muFaction.getId();
        }

        // Conquest and rival-home checks for this death.
        this.checkConquest(source);
        this.checkRivalHome(source);

        // Both hands are emptied before either branch. The downed mimic holds nothing, and the
        // permanent path's drops never include hand items.
        this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.OFFHAND,  ItemStack.f_41583_);

        BlockPos reviveAt = null;
        // A healer is only looked for when there is no valid bed. A valid bed always wins.
        if (bedPos == null || !bedStillExists()) {
            // No bed to fall into — a healer nearby may still catch the mimic.
            reviveAt = healerNearby();
            if (reviveAt != null) IWOMod.LOGGER.info("[PlayerMimic] {} had no bed to fall into — a healer caught it", getLogName());
        }

        // && binds tighter than ||, so this reads as (bed set and still standing) or a healer was
        // found.
        if (bedPos != null && bedStillExists() || reviveAt != null) {
            // ── Death routing: enemy territory captures, home / neutral respawns cleanly ──
            FactionManager mgr = FactionManager.get((ServerLevel) this.m_9236_());
            Faction captor = findControllingEnemyFaction(mgr);
            if (captor != null) {
                mgr.getFactionOf(this.m_20148_());
                int captorPers = getCaptorPersonality(captor, mgr);
                this.captiveState = CaptiveState.decideTreatment(
                    captor.getStance(), captorPers, false);
                this.captorFactionId = captor.getId();
                IWOMod.LOGGER.info("[PlayerMimic] Died in enemy territory — captured as {} by '{}'",
                    this.captiveState, captor.getName());
            } else {
                this.captiveState = CaptiveState.RESPAWNING;
            }

            // This is the downed state. The respawn timer is scaled up for hired mimics, and
            // health is set to half of the maximum.
            this.pendingDeath = true;
            int delay = getRespawnDelay();
            this.respawnTimer = (isHired())
                ? delay * MimicConfig.COMPANION_RESPAWN_MULTIPLIER.get() : delay;
            this.m_21153_(this.m_21233_() * 0.5f);
            this.m_20331_(true);
            this.m_21557_(true);
            // Set the kit aside while downed.
            stashKit();
            this.m_6842_(false);
            // Lie down at the bed, or where the healer caught the mimic.
            BlockPos downAt = (bedPos != null && bedStillExists()) ? bedPos : reviveAt;
            this.m_6027_(downAt.m_123341_() + 0.5, downAt.m_123342_(), downAt.m_123343_() + 0.5);
            // Reference comparison: the mimic sleeps only when downAt came from bedPos, not from a
            // healer position.
            if (downAt == bedPos) this.m_5802_(bedPos);
            // Ticks shown as seconds, e.g. 600 → 30. The unscaled delay is logged, even for hired
            // mimics.
            IWOMod.LOGGER.info("[PlayerMimic] Downed — respawning at bed in {}s", delay / 20);
            return;
        }

        // Permanent path. Items are dropped before the inventory is cleared, and roster, corpse
        // and succession updates come before the superclass finishes the death.
        for (ItemStack drop : inventory.getAllForDrop()) {
            this.m_19983_(drop);
        }
        dropWornGear();
        inventory.m_6211_();
        dropHead();
        dropWealth(source);
        if (this.m_9236_() instanceof ServerLevel sl) {
            MimicRosterData.get(sl).markDead(this.m_20148_());
            if (employerId != null) { ServerPlayer boss = sl.m_7654_().m_6846_().m_11259_(employerId);
                if (boss != null) SanityNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> boss),
                    new SquadPackets.Fallen(this.m_20148_(), getBaseName())); }
        }
        recordCorpse("killed with no valid bed");

        // No bed, no second life — the faction moves on without this mimic.
        if (this.m_9236_() instanceof ServerLevel sl2) {
            FactionManager.get(sl2).succeed(sl2, this.m_20148_());
        }

        IWOMod.LOGGER.info("[PlayerMimic] Permanent death (no valid bed) — inventario soltado");

        super.m_6667_(source);
    }

    /**
     * True at the first non-empty stack this mimic wants to buy. An empty inventory gives false.
     */
    private boolean anythingWantedFrom(ServerPlayer player) {
        for (ItemStack s : player.m_150109_().f_35974_) {
            if (!s.m_41619_() && ShopOffer.wantsToBuy(this, s.m_41720_())) return true;
        }
        return false;
    }

    private int diaryTimer = 0;
    /**
     * Runs once every 20 calls and only tells the nearest player within 8 blocks.
     */
    private void tickDiary() {
        if (++diaryTimer < 20) return;
        diaryTimer = 0;
        if (!(this.m_9236_() instanceof ServerLevel)) return;
        Player pl = this.m_9236_().m_45930_(this, 8.0);
        if (pl instanceof ServerPlayer sp) MimicDiary.catchUpAndTell(sp, this);
    }

    private int hiredReportTimer = 0;
    private void tickHiredReport() {
        // The counter advances even while unhired, so a new employer's first report can come at
        // any point in the cycle.
        if (++hiredReportTimer < 20) return;      // once a second is plenty
        hiredReportTimer = 0;
        if (this.employerId == null) return;
        if (this.m_9236_() instanceof ServerLevel sl) {
            MimicRosterData.get(sl).reportHired(
                this.employerId, this.m_20148_(), true, this.loyalty,
                this.m_146903_(), this.m_146904_(), this.m_146907_());
        } else {
            return;
        }
    }

    /**
     * A captive counts down to exactly 0 once and then becomes a prisoner, with no bed checks. A
     * free mimic has its bed checked whenever the timer is a multiple of 20, before the decrement,
     * so a lost bed is noticed within 20 ticks.
     */
    private void tickRespawn() {
        if (!pendingDeath) return;

        if (captiveState.isCaptive()) {
            if (respawnTimer > 0) {
                respawnTimer--;
                if (respawnTimer == 0) finishRespawnAsPrisoner();
            }
            return;
        }

        // FREE/etc path. Check bed validity first — no point waiting if the
        // bed is gone.
        if (respawnTimer % 20 == 0 && !bedStillExists()) {
            permanentDeathFromLostBed();
            return;
        }
        respawnTimer--;
        if (respawnTimer <= 0) finishRespawnFree();
    }

    /**
     * Does nothing when the entity is no longer alive, so repeated calls cannot drop loot twice.
     */
    public void killOutright(String why) {
        if (!this.m_6084_()) return;
        permanentDeath(why);
    }

    private void permanentDeathFromLostBed() {
        permanentDeath("bed destroyed while downed");
    }

    /**
     * Coins are zeroed first, so a second call drops nothing. A killing mimic takes the whole sum
     * and nothing hits the ground.
     */
    private void dropWealth(@Nullable DamageSource source) {
        int money = getCoins();
        if (money <= 0) return;
        setCoins(0);

        Entity killer = (source != null) ? source.m_7639_() : null;
        if (killer instanceof PlayerMimic looter && looter != this) {
            looter.earn(money);
            IWOMod.LOGGER.info("[Purse] {} took {} coin(s) off {}", looter.getLogName(), money, this.getLogName());
            return;
        }

        int dValue = CoinItem.Denomination.DIAMOND.value;
        int gValue = CoinItem.Denomination.GOLD.value;
        // Greedy split: whole diamond coins first, then gold from the remainder, then iron as the
        // sum modulo the gold value.
        int[] out = { money / dValue, (money % dValue) / gValue, money % gValue };
        Item[] kinds = {
            ModItems.DIAMOND_COIN.get(),
            ModItems.GOLD_COIN.get(),
            ModItems.IRON_COIN.get() };

        List<ItemStack> coins = new ArrayList<>();
        // Each denomination is split into stacks of at most 64.
        for (int i = 0; i < 3; i++) for (int left = out[i]; left > 0;) {
            int n = Math.min(left, 64);
            coins.add(new ItemStack(kinds[i], n));
            left -= n;
        }
        if (coins.isEmpty()) return;

        int threshold = PlayerInteractionConfig.PURSE_DROP_VALUE.get();
        // At or above the configured value, the coins go into a purse. Whatever the purse cannot
        // hold is dropped loose beside it.
        if (money >= threshold) {
            ItemStack purse = new ItemStack(ModItems.COIN_PURSE.get());
            List<ItemStack> spill = PurseItem.fill(purse, coins);
            this.m_19983_(purse);
            for (ItemStack s : spill) this.m_19983_(s);
            IWOMod.LOGGER.info("[Purse] {} dropped a purse holding {} value", this.getLogName(), money);
        } else {
            for (ItemStack s : coins) this.m_19983_(s);
            IWOMod.LOGGER.info("[Purse] {} dropped {} value in loose coin(s)", this.getLogName(), money);
        }
    }

    /**
     * Slots whose drop chance is 0 or below keep their item. Each dropped item is copied and its
     * slot emptied, so it cannot be dropped again.
     */
    private void dropWornGear() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack worn = this.m_6844_(slot);
            if (worn.m_41619_() || this.m_21519_(slot) <= 0.0F) continue;
            this.m_19983_(worn.m_41777_());
            this.m_8061_(slot, ItemStack.f_41583_);
        }
    }

    private void dropHead() {
        if (gameProfile == null) return;
        // A profile with neither textures nor a name never leaves a head.
        boolean anonymous = gameProfile.getProperties().get("textures").isEmpty()
                         && (gameProfile.getName() == null || gameProfile.getName().isEmpty());
        if (anonymous) return;

        int chance = PlayerInteractionConfig.HEAD_DROP_PERCENT.get();
        // The roll is 0–99, so a chance of 100 always drops and 0 never does.
        if (chance <= 0 || this.f_19796_.m_188503_(100) >= chance) return;

        ItemStack head = new ItemStack(Items.f_42680_);
        CompoundTag owner = new CompoundTag();
        // Only the id is written when there are no textures. Otherwise the full profile is
        // serialised.
        if (gameProfile.getProperties().get("textures").isEmpty() && gameProfile.getId() != null) {
            owner.m_128362_("Id", gameProfile.getId());   // no textures — the skin is resolved from the uuid
        } else {
            NbtUtils.m_129230_(owner, gameProfile);
        }
        head.m_41784_().m_128365_("SkullOwner", owner);
        head.m_41714_(Component.m_237110_("item.insanitywithothers.mimic_head", getBaseName()));
        this.m_19983_(head);
        IWOMod.LOGGER.info("[Head] {} left its head behind (skin profile '{}', textures={})", getLogName(), gameProfile.getName(),
            gameProfile.getProperties().get("textures").isEmpty() ? "default-from-uuid" : "fetched");
    }

    /**
     * The stashed kit is restored first, so it is part of the inventory when everything drops. The
     * downed flags are cleared before the entity is removed as killed.
     */
    private void permanentDeath(String why) {
        restoreKit();
        pendingDeath = false;
        this.captiveState = CaptiveState.FREE;
        this.respawnTimer = 0;

        this.m_5796_();

        this.m_20331_(false);
        this.m_21557_(false);
        this.m_6842_(false);

        for (ItemStack drop : inventory.getAllForDrop()) {
            this.m_19983_(drop);
        }
        dropWornGear();
        inventory.m_6211_();
        dropHead();
        dropWealth(null);

        recordCorpse(why);

        if (this.m_9236_() instanceof ServerLevel sl) {
            MimicRosterData.get(sl).markDead(this.m_20148_());
            FactionManager.get(sl).succeed(sl, this.m_20148_());
        }

        IWOMod.LOGGER.info("[PlayerMimic] {} — {}, permanent death", getLogName(), why);
        this.m_142687_(RemovalReason.KILLED);
    }

    /**
     * Server only. Any failure is logged and swallowed, so the death carries on without a corpse
     * record.
     */
    private void recordCorpse(String cause) {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        try {
            MimicCorpseData.Corpse c = new MimicCorpseData.Corpse();
            c.mimicId = this.m_20148_();
            c.name    = getBaseName();
            c.role    = getRole() == null ? "" : getRole().displayName;
            c.cause   = cause == null ? "" : cause;
            c.when    = sl.m_46467_();
            c.where   = this.m_20183_().m_7949_();
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(this.m_6095_());
            c.type    = key == null ? "" : key.toString();
            Faction fac = FactionManager.get(sl).getFactionOf(this.m_20148_());
            c.faction = fac == null ? "" : fac.getName();
            c.factionId = (fac == null) ? null : fac.getId();

            CompoundTag nbt = new CompoundTag();
            // Gear, hand items, health, timers, riders and leash are stripped from the snapshot.
            // The gear has already been dropped by the time this is called.
            this.m_20240_(nbt);
            nbt.m_128473_("ArmorItems");
            nbt.m_128473_("HandItems");
            nbt.m_128473_("ArmorDropChances");
            nbt.m_128473_("HandDropChances");
            nbt.m_128473_("Health");
            nbt.m_128473_("DeathTime");
            nbt.m_128473_("HurtTime");
            nbt.m_128473_("Fire");
            nbt.m_128473_("Passengers");
            nbt.m_128473_("Leash");
            c.nbt = nbt;

            MimicCorpseData.get(sl).record(c);
            IWOMod.LOGGER.info("[Corpse] recorded {} ({}) — {}", c.name, c.mimicId, c.cause);
        } catch (Exception e) {
            IWOMod.LOGGER.warn("[Corpse] could not record {}: {}", this.getLogName(), e.toString());
        }
    }

    /**
     * Insertion order is kept.
     */
    private final Set<UUID> students = new LinkedHashSet<>();

    private BlockPos classPost = null;

    @Nullable
    private UUID classTeacher = null;

    public Set<UUID> getStudents() {
        return Collections.unmodifiableSet(students);
    }

    public boolean isStudent(UUID player) {
        return player != null && students.contains(player);
    }

    /**
     * Returns true when the player was added and false when removed. Null is ignored.
     */
    public boolean toggleStudent(UUID player) {
        if (player == null) return false;
        if (students.remove(player)) return false;
        students.add(player);
        return true;
    }

    public void clearStudents() { students.clear(); }

    @Nullable
    public UUID getClassTeacher() { return classTeacher; }

    /**
     * While the teacher is loaded it must be alive, hired, on the teach order, still list this
     * mimic and have scholar XP. Otherwise the answer is null. A qualifying teacher's classroom is
     * cached for when it is unloaded.
     */
    @Nullable
    public BlockPos classroomCalledTo() {
        if (classTeacher == null) return null;
        if (!(this.m_9236_() instanceof ServerLevel sl)) return null;
        if (sl.m_8791_(classTeacher) instanceof PlayerMimic teacher) {
            // Only a living, hired teacher on the teach order who still counts this mimic as a student calls it in.
            if (teacher.m_6084_() && teacher.isHired() && teacher.getHireOrder() == HireOrder.TEACH
                && teacher.isStudent(this.m_20148_())
                && MimicTradeBonus.scholarTeachXp(MimicTradeBonus.Who.of(teacher)) > 0) {
                BlockPos room = teacher.classroomCentre();
                if (room != null) this.classPost = room;
                return room;
            }
            return null;
        }
        // Teacher not loaded — fall back to the last known classroom.
        return classPost;
    }

    public void summonToClass(@Nullable UUID teacher) {
        this.classTeacher = teacher;
        // Clearing the teacher also forgets the cached classroom.
        if (teacher == null) this.classPost = null;
    }

    /**
     * Midpoint in x and z, higher of the two y values. For example, (0,64,0) and (10,70,6) give
     * (5,70,3). Integer division truncates toward zero, so x of -3 and 0 gives -1.
     */
    @Nullable
    public BlockPos classroomCentre() {
        BlockPos a = getHireBuildMarker();
        if (a == null) return null;
        BlockPos b = getHireAreaMax() != null ? getHireAreaMax() : a;
        return new BlockPos((a.m_123341_() + b.m_123341_()) / 2,
            Math.max(a.m_123342_(), b.m_123342_()),
            (a.m_123343_() + b.m_123343_()) / 2);
    }

    private BardSet.Mode bardMode = BardSet.Mode.RANDOM;

    private final Set<String> bardFavourites = new LinkedHashSet<>();

    private String bardOne = "";

    private boolean bardLoop = true;

    public BardSet.Mode getBardMode() { return bardMode; }

    /**
     * Every bard setter resets bardSetDone so the set plays anew. Null modes are ignored, and null
     * ids are stored as "".
     */
    public void setBardMode(BardSet.Mode m) { if (m != null) { this.bardMode = m; this.bardSetDone = false; } }

    private BardSet.When bardWhen = BardSet.When.ALWAYS;

    public BardSet.When getBardWhen() { return bardWhen; }

    public void setBardWhen(BardSet.When w) { if (w != null) { this.bardWhen = w; this.bardSetDone = false; } }

    public String getBardOne() { return bardOne; }

    public void setBardOne(String id) { this.bardOne = (id == null) ? "" : id; this.bardSetDone = false; }

    public boolean isBardLooping() { return bardLoop; }

    public void setBardLooping(boolean on) { this.bardLoop = on; this.bardSetDone = false; }

    private boolean bardSetDone = false;

    public boolean isBardSetDone() { return bardSetDone; }

    public void setBardSetDone(boolean done) { this.bardSetDone = done; }

    public boolean isBardFavourite(String trackId) {
        return trackId != null && bardFavourites.contains(trackId);
    }

    public Set<String> getBardFavourites() {
        return Collections.unmodifiableSet(bardFavourites);
    }

    /**
     * Null or blank ids are rejected. Returns true when added and false when removed.
     */
    public boolean toggleBardFavourite(String trackId) {
        if (trackId == null || trackId.isBlank()) return false;
        this.bardSetDone = false;                // the set changed — play it anew
        if (bardFavourites.remove(trackId)) return false;
        bardFavourites.add(trackId);
        return true;
    }

    private BardSet.Mode bardMelodyMode = BardSet.Mode.RANDOM;

    private final Set<String> bardMelodyFavourites = new LinkedHashSet<>();

    private String bardMelodyOne = "";

    public BardSet.Mode getBardMelodyMode() { return bardMelodyMode; }

    /**
     * Melody settings share bardSetDone with the song settings, so changing either replays the
     * whole set.
     */
    public void setBardMelodyMode(BardSet.Mode m) { if (m != null) { this.bardMelodyMode = m; this.bardSetDone = false; } }

    public String getBardMelodyOne() { return bardMelodyOne; }

    public void setBardMelodyOne(String id) { this.bardMelodyOne = (id == null) ? "" : id; this.bardSetDone = false; }

    public boolean isBardMelodyFavourite(String trackId) {
        return trackId != null && bardMelodyFavourites.contains(trackId);
    }

}
