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
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.goals.BuildHouseGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CombatGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PlayerReactionGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RideToWarGoal;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.goals.AlchemistGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ArmorSmithGoal;
import com.lannoto.insanitywithothers.common.entity.goals.AskForWorkplaceGoal;
import com.lannoto.insanitywithothers.common.entity.goals.AttendClassGoal;
import com.lannoto.insanitywithothers.common.entity.goals.BardGoal;
import com.lannoto.insanitywithothers.common.entity.goals.BreedPennedAnimalsGoal;
import com.lannoto.insanitywithothers.common.entity.goals.BuildAnimalPenGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CalmMadMimicGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CaravanGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ChopTreeGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ClaimMountGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ClaimRivalHomeGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ConfrontPlayerGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CookPotGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CoverFactionJobGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CraftMilitaryKitGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CraftWoodenGearGoal;
import com.lannoto.insanitywithothers.common.entity.goals.DepositToStoreGoal;
import com.lannoto.insanitywithothers.common.entity.goals.FactionTradeGoal;
import com.lannoto.insanitywithothers.common.entity.goals.DineGoal;
import com.lannoto.insanitywithothers.common.entity.goals.EatAndStoreGoal;
import com.lannoto.insanitywithothers.common.entity.goals.EveningOutGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ExpeditionGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ExploreGoal;
import com.lannoto.insanitywithothers.common.entity.goals.FactionGoal;
import com.lannoto.insanitywithothers.common.entity.goals.FarmCropsGoal;
import com.lannoto.insanitywithothers.common.entity.goals.FetchLivestockGoal;
import com.lannoto.insanitywithothers.common.entity.goals.FishGoal;
import com.lannoto.insanitywithothers.common.entity.goals.FloristGoal;
import com.lannoto.insanitywithothers.common.entity.goals.FortifyGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GaolerGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GarrisonGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GatherKitMaterialsGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GatherSandstoneGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GiftGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GroupWorkGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GuardGoal;
import com.lannoto.insanitywithothers.common.entity.goals.GuardPostGoal;
import com.lannoto.insanitywithothers.common.entity.goals.HelpBuilderGoal;
import com.lannoto.insanitywithothers.common.entity.goals.HiredBuildGoal;
import com.lannoto.insanitywithothers.common.entity.goals.HiredGatherZoneGoal;
import com.lannoto.insanitywithothers.common.entity.goals.HiredGoal;
import com.lannoto.insanitywithothers.common.entity.goals.HiredLightZoneGoal;
import com.lannoto.insanitywithothers.common.entity.goals.HiredPorterGoal;
import com.lannoto.insanitywithothers.common.entity.goals.HiredWorkshopGoal;
import com.lannoto.insanitywithothers.common.entity.goals.HuntAnimalsGoal;
import com.lannoto.insanitywithothers.common.entity.goals.IdleWorkerGoal;
import com.lannoto.insanitywithothers.common.entity.goals.InnkeeperGoal;
import com.lannoto.insanitywithothers.common.entity.goals.KitchenGoal;
import com.lannoto.insanitywithothers.common.entity.goals.MerchantStallGoal;
import com.lannoto.insanitywithothers.common.entity.goals.MimicCraftGoal;
import com.lannoto.insanitywithothers.common.entity.goals.MineGoal;
import com.lannoto.insanitywithothers.common.entity.goals.MutinyGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PackDownGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PatrolTerritoryGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PavePathGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PickupItemsGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PlantTreeGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PortalTravelGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PorterGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PrisonerGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RaidGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RebuildFactionGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RecruitGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RepairHouseGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RescueGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RoleBehaviorGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ScholarGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ScoutRelocateGoal;
import com.lannoto.insanitywithothers.common.entity.goals.SeekHealerGoal;
import com.lannoto.insanitywithothers.common.entity.goals.SentryGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ServeTableGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ShadowVisitorGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ShoppingGoal;
import com.lannoto.insanitywithothers.common.entity.goals.SleepGoal;
import com.lannoto.insanitywithothers.common.entity.goals.SmeltAndCraftGoal;
import com.lannoto.insanitywithothers.common.entity.goals.SocialGoal;
import com.lannoto.insanitywithothers.common.entity.goals.SpyGoal;
import com.lannoto.insanitywithothers.common.entity.goals.StablePairGoal;
import com.lannoto.insanitywithothers.common.entity.goals.StableReturnGoal;
import com.lannoto.insanitywithothers.common.entity.goals.StockStableGoal;
import com.lannoto.insanitywithothers.common.entity.goals.TakeRoomGoal;
import com.lannoto.insanitywithothers.common.entity.goals.TakeShelterGoal;
import com.lannoto.insanitywithothers.common.entity.goals.TeachGoal;
import com.lannoto.insanitywithothers.common.entity.goals.TendStableGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ThiefGoal;
import com.lannoto.insanitywithothers.common.entity.goals.TidyStationsGoal;
import com.lannoto.insanitywithothers.common.entity.goals.TimberTripGoal;
import com.lannoto.insanitywithothers.common.entity.goals.TreatWoundedGoal;
import com.lannoto.insanitywithothers.common.entity.goals.UpgradeHouseGoal;
import com.lannoto.insanitywithothers.common.entity.goals.VillageBuildGoal;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.entity.social.Tether;
import com.lannoto.insanitywithothers.core.MimicSanityConfig;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.SquadPackets;
import com.lannoto.insanitywithothers.common.entity.social.BardSet;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.MimicCorpseData;
import com.lannoto.insanitywithothers.common.entity.social.MimicDiary;
import com.lannoto.insanitywithothers.common.entity.social.MimicRosterData;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;
import com.lannoto.insanitywithothers.common.entity.social.ShopOffer;
import com.lannoto.insanitywithothers.common.item.ModItems;
import com.lannoto.insanitywithothers.common.item.PurseItem;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.DigJob;
import com.lannoto.insanitywithothers.common.entity.village.FactionWalls;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import java.util.Arrays;
import com.lannoto.insanitywithothers.common.Network.PlayerMimicSkinPacket;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import java.util.ArrayDeque;
import java.util.Iterator;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.pathfinder.PathComputationType;
import com.lannoto.insanitywithothers.common.entity.social.Medicine;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.building.BuildProvisioner;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import net.minecraft.tags.ItemTags;
import com.lannoto.insanitywithothers.common.entity.social.MimicLevel;
import com.lannoto.insanitywithothers.core.LevelConfig;
import net.minecraft.world.entity.Mob;
import com.lannoto.insanitywithothers.common.entity.social.MimicTrait;
import com.lannoto.insanitywithothers.common.entity.social.MimicTraits;
import com.lannoto.insanitywithothers.common.entity.social.RaidTarget;
import com.lannoto.insanitywithothers.core.TraitConfig;
import java.util.Comparator;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.DyeableLeatherItem;
import com.lannoto.insanitywithothers.common.entity.social.MountEffect;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Monster;
import com.lannoto.insanitywithothers.common.entity.social.MimicSanityBehavior;
import com.lannoto.insanitywithothers.common.menu.MimicKitMenu;
import com.lannoto.insanitywithothers.core.SanityConfig;
import com.lannoto.insanitywithothers.common.Network.ClassPackets;
import com.lannoto.insanitywithothers.common.entity.building.BuildStyle;
import com.lannoto.insanitywithothers.common.entity.building.HouseDesign;
import com.lannoto.insanitywithothers.common.entity.social.Loyalty;
import java.util.stream.Collectors;
import net.minecraft.ChatFormatting;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.TieredItem;
import com.google.common.collect.Iterables;
import com.mojang.authlib.properties.Property;
import com.lannoto.insanitywithothers.common.entity.social.Grievance;
import com.lannoto.insanitywithothers.common.entity.social.Offence;
import com.lannoto.insanitywithothers.common.entity.social.TrapWatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Pathfinding mob whose behaviour comes entirely from the goals registered below. Lower priority
 * numbers take precedence, and several tiers depend on the mimic's role and faction coverage.
 *
 * A mob that wears a player profile. When it dies near a valid bed, or a healer catches it, it is
 * downed and respawns instead of dying. It also carries captivity, hire and loyalty, coin,
 * classroom and bard state.
 *
 * A pathfinding mob carrying a GameProfile and skin flags, plus job, housing, hiring, captivity,
 * bard and inn state, all written out by the save override below.
 *
 * A pathfinding mob that keeps its own inventory, economy, housing, hiring, captivity, classroom,
 * bard and inn state. Every field here is restored by the load method below.
 *
 * Pathfinding mob that logs any server-side removal other than an unload, along with its health
 * and behaviour flags.
 */
public class PlayerMimic extends PathfinderMob {

    // ── Perched-at-the-edge fail-safe ────────────────────────────────────────
    // A mimic that stands still on a ledge while its navigator was asked for a
    // target well below it builds a staircase down, steps off the edge, or
    // walks to a nearby edge it can descend from.
    private int perchTicks = 0;
    // ── Pit-trapped fail-safe ────────────────────────────────────────────────
    // A mimic standing walled in at the bottom of a pit, with open air or
    // diggable terrain above, walks out through a flat opening if there is one
    // and otherwise pillars up until it is out.
    private int trapTicks = 0;

    private int pitTicks = 0;

    /** Lines waiting to be spoken, one at a time. */
    private final ArrayDeque<Line> speechQueue = new ArrayDeque<>();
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
    /** True once a skin has been assigned. */
    private boolean skinAssigned = false;
    private boolean personalitySet = false;
    /**
     * -1 means not yet rolled. assignSkin rolls 0 to 10.
     */
    private int courage = -1; // -1 = not yet assigned.
    /** Wood blocks gathered. */
    private int woodCount = 0;

    /**
     * This flag is never read from a save; load always resets it to false.
     */
    private boolean buildingHouse = false;
    /**
     * Null means no house. hasHouse and the rescue fallback rely on this.
     */
    @Nullable private BlockPos housePos = null;
    /** The site this mimic decided to build on. Null once built or released. */
    @Nullable private BlockPos pendingHomeSite = null;

    /**
     * Null means no mine, so the mine-distance exemption is skipped.
     */
    @Nullable private BlockPos minePos = null;
    /**
     * -1 means no heading is stored. Load only restores it together with MinePos.
     */
    private int mineHeadingOrdinal = -1;

    // The farmer's crofting spot.
    @Nullable private BlockPos croftPos = null;
    // The farmer's field.
    @Nullable private BlockPos fieldPos = null;

    // Scouting state: fruitless hunts and the tick before which no new scout starts.
    private int scoutFruitless = 0;
    private long scoutNextAt = 0;
    private long seedSaplingNextAt = 0, seedPacketNextAt = 0;
    // This mimic's own remembered stations.
    private final List<BlockPos> ownStations = new ArrayList<>();
    private static final int OWN_STATIONS_MAX = 8;

    // Mining upgrade state.
    private int mineLevelsMined  = 0;
    /**
     * Load keeps this default of 48 when the save has no WoodNeededForHouse key.
     */
    private int woodNeededForHouse = 48;
    /**
     * -1 means there is no build step to resume. Load falls back to -1 when the key is missing.
     */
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
    // ── Pen / Bed ─────────────────────────────────────────
    @Nullable private BlockPos penPos = null;
    // ── Relations with players ───────────────────────────────────────
    /**
     * Field initializers run in declaration order. MimicRelations therefore receives this mimic
     * while every field declared below it still holds its Java default.
     */
    private final MimicRelations relations = new MimicRelations(this);
    /** Which players' gift tastes this mimic has learned. */
    private final Set<UUID> knowsTasteOf = new HashSet<>();
    /** Refused gift items, per player. */
    private final Map<UUID, Set<Item>> refusedGifts = new HashMap<>();

    /** A claimed bed, or `null`. */
    @Nullable
    private BlockPos bedPos = null;   // null = no claimed bed yet
    private boolean restingInBed = false;

    // ── Captivity / Respawn ───────────────────────────────
    private CaptiveState captiveState = CaptiveState.FREE;
    private long sentenceUntil = 0;

    @Nullable private UUID escortedBy = null;

    private int respawnTimer       = 0;

    /** Respawn delay in ticks, from the config. */
    private int getRespawnDelay() { return MimicConfig.MIMIC_RESPAWN_TIME.get(); }

    /** Faction holding this mimic captive, if any. */
    @Nullable private UUID captorFactionId = null;

    /**
     * Reported as "downed" in the removal log.
     */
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
    /**
     * -1 means no scale has been set. Load uses the same -1 when the key is absent.
     */
    private int houseScale         = -1;

    private final MimicStyle style = new MimicStyle();
    private boolean styleAssigned  = false;
    private boolean nameAssigned   = false;

    /** The workplace role this mimic performs. */
    private MimicRole      role            = MimicRole.FARMER;
    private boolean        roleAssigned   = false;

    /** Which military class was rolled, if any. NONE otherwise. */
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

    /** Social temperament, fed into the preference roll. */
    private SocialTemperament temperament = SocialTemperament.GROUP_DWELLER;
    private boolean tempAssigned = false;
    private int dangerLevel = 0;

    /** Consecutive unstick rounds near the bed — after five, the mimic digs free instead. */
    private int homeUnstickAttempts = 0;

    // ── Hire contract ────────────────────────────────────────────────
    /** The player this mimic has taken work from, if hired. */
    @Nullable private UUID        employerId = null;
    private HireOrder hireOrder = HireOrder.FOLLOW;
    @Nullable private BlockPos    hireBuildMarker = null;
    @Nullable private BlockPos    hireAreaMax = null;
    private final Set<Block> hireBlockFilter = new HashSet<>();
    /** false = whitelist, true = blacklist. */
    private boolean                hireBlockFilterBlacklist = false;
    @Nullable private String      hireBuildType = null;
    @Nullable private BlockPos hireSupplyChest = null;
    @Nullable private BlockPos hireOutputChest = null;
    private int            hireDaysPaid = 0;
    /** Whether the mimic holds a devotion contract with its employer; set and cleared in checkDevotion(). */
    private boolean         devotionContract = false;
    /**
     * Load falls back to this same 60, so keep the two values in step.
     */
    private int                    loyalty = 60;
    private int           timesFired = 0;
    /**
     * lastPayday, moneyDay and raiseDay start at Long.MIN_VALUE and are always saved. A fresh
     * mimic writes that value instead of leaving the key out.
     */
    private long   lastPayday    = NEVER_PAID;
    /** Whether the unhappy-employer warning has already been sent. */
    private boolean       warnedUnhappy = false;
    private static final int       HIRE_COST_PER_DAY = 9;
    /** Base mimic name. */
    private String          baseName = "";
    private boolean upgradingHouse = false;
    /**
     * Per-player relationship score. A player without an entry reads as
     * {@link #relationshipBaseline}.
     */
    private final Map<UUID, Integer> playerRelationships = new HashMap<>();
    /**
     * Baseline goodwill assumed toward a player this mimic hasn't met yet (no explicit map
     * entry).
     */
    private int relationshipBaseline = 0;
    @Nullable private Player lastHurtByPlayerRef = null;

    /**
     * What the mimic likes and dislikes, rolled once together with its
     * other traits on the first ticks.
     */
    private MimicPreferences preferences = null;
    private boolean prefsAssigned       = false;

    /** How well this mimic feels about life at the moment — drifts with the world around them. */
    private int mimicMood = 0;
    /** Ticks until the next feelings tick — feelings move slowly, not per-tick. */
    private int moodTimer = 0;
    /** Ticks until this mimic may slander a player again. */
    private int slanderTimer = 0;
    /**
     * Load falls back to 4 when the key is missing, and coins and playerSpendLeft use the matching
     * defaults 12 and 10. Keep the field defaults and the load defaults equal.
     */
    private int splashPotionCount = 4;

    // Carried inventory of this mimic.
    private final MimicInventory inventory = new MimicInventory();
    public MimicInventory getInventory() { return inventory; }

    @Nullable private BlockPos travelGoal = null;
    public BlockPos getTravelGoal() { return travelGoal; }
    public void setTravelGoal(BlockPos p) { travelGoal = p; }
    public void clearTravelGoal() { travelGoal = null; }

    // ── Currency ─────────────────────────────────────────────────────
    /**
     * The purse cap equals the value of 32 diamond coins.
     */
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
    private final Map<Item, Integer> minerals = new HashMap<>();
    private int     stoneCount   = 0;
    // tool progression steps
    private boolean hasStoneTools = false;
    // which gear items this individual has crafted
    private final Set<Item> craftedGear = new HashSet<>();
    // building-block stockpile
    private final Map<Item, Integer> buildingBlocks = new HashMap<>();

    // ── Stuck watchdog ───────────────────────────────────────────────
    private static final int     WATCHDOG_TICKS = 600;
    // watchdog: if the mimic is physically stuck for too long, abandon its
    // current task so something else gets a chance.
    private int     watchdogTimer     = 0;
    /** Last idle notice (tick count) — see the watchdog idle branch. */
    private int lastIdleNoticeAt = -100000;
    private boolean traitSumBusy;
    private boolean traitReentryLogged;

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
    /** Consecutive stuck events seen by the watchdog. */
    private int watchdogConsecutiveStuck  = 0;
    private static final int PIT_FLAT_TRIES = 2;
    private int pitFlatTries = 0;
    private static final int WATCHDOG_RELAPSE = 6;
    /**
     * This is 6 blocks squared, compared against squared distances.
     */
    private static final double WATCHDOG_RELAPSE_SQ = 36.0;
    private static final int WATCHDOG_RELAPSE_TICKS = 1200;
    // Where the last watchdog nudge happened and when; a later stall far away
    // or much later starts the escalation count from zero again.
    private BlockPos watchdogWarnPos = null;
    private int watchdogWarnAt = 0;
    // The last place the watchdog teleport-rescued this mob, and the game time of that rescue.
    @Nullable private BlockPos watchdogLastRescue = null;
    /**
     * Long.MIN_VALUE marks that no rescue has happened yet.
     */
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
            if (++speechHeld < MAX_HELD && somebodyElseGoesFirst()) return;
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
    /** Debug mode: reports an unlimited wood stock and never consumes it. */
    private boolean debugCreative = false;
    /** Debug override: when set, the mimic counts as standing still on purpose. */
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
    /** Guards the cage log so it is written once per stuck spell rather than on every check. */
    private boolean cageSpellLogged = false;
    /**
     * Starting at -1200 lets the first "not caged" line through, since f_19797_ - (-1200) is
     * already 1200 at tick 0.
     */
    private int lastNotCagedLog = -1200; // ticks (f_19797_) of the last "not caged" line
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
    @javax.annotation.Nullable private net.minecraft.world.item.Item kitchenOrder = null;
    @javax.annotation.Nullable private java.util.UUID kitchenOrderBy = null;
    private boolean kitchenReady = false;
    @javax.annotation.Nullable private Class<? extends net.minecraft.world.entity.animal.Animal> stableOrder = null;
    @javax.annotation.Nullable private java.util.UUID stableOrderBy = null;
    @javax.annotation.Nullable private net.minecraft.core.BlockPos stableOrderAt = null;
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
    /** Holding cell: inside point and door point, null until assigned. */
    private BlockPos cellPos = null;

    // ---------------- DEBUG-ONLY OVERRIDES ----------------
    public boolean isDebugCreative() { return debugCreative; }
    public void setDebugCreative(boolean on) { this.debugCreative = on;
        // Only switching on equips the kit. Switching off leaves the mimic's equipment as it is.
        if (on) com.lannoto.insanitywithothers.common.debug.MimicDebug.equipCreativeKit(this);
    }

    public String getDebugSoloGoal() { return debugSoloGoal; }

    /** Set or clear the solo-goal override and schedule a goal rebuild. */
    public void setSoloGoal(String key) {
        // Null or blank clears the override. Other keys are lowercased, so "TEND" and "tend"
        // select the same goal.
        this.debugSoloGoal = (key == null || key.isBlank()) ? null : key.toLowerCase();
        // Only marks goals stale. The new set takes effect when applyGoalRebuild runs.
        this.rebuildGoals();
    }
    public void clearSoloGoal() { this.setSoloGoal(null); }

    /** Set when the goal set is stale; applyGoalRebuild does the actual rebuild. */
    private boolean goalsDirty = false;

    /** Marks goals stale; cheap. */
    private void rebuildGoals() {
        // Repeated calls before a rebuild collapse into one rebuild.
        this.goalsDirty = true;
    }

    /** Rebuilds the goal set: the full base set without a solo goal, otherwise
     *  the basics, the solo goal and any enabled debug extras. */
    private void applyGoalRebuild() {
        // Stop running goals before removing them all.
        for (net.minecraft.world.entity.ai.goal.WrappedGoal g
                : new java.util.ArrayList<>(this.f_21345_.m_148105_())) {
            if (g.m_7620_()) g.m_8041_();
        }
        // A trip's state goes with the expedition goal removed here; the new one joins the
        // faction's trip afresh while it is on.
        this.onExpedition = false;
        // The predicate accepts every goal, so the goal set is empty before anything is re-added.
        this.f_21345_.m_262460_(g -> true);

        // Without a solo goal, every debug flag below is ignored; only the base set is installed.
        if (debugSoloGoal == null) {
            // No solo goal: full base set.
            this.m_8099_();
            return;
        }

        // Basics first (swimming, doors), then the chosen goal.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(0, new net.minecraft.world.entity.ai.goal.OpenDoorGoal(this, true));
        net.minecraft.world.entity.ai.goal.Goal solo =
                com.lannoto.insanitywithothers.common.debug.MimicDebug.createGoal(debugSoloGoal, this);
        // An unknown solo key yields null, which leaves only the basics and any enabled extras.
        if (solo != null) this.f_21345_.m_25352_(1, solo);

        if (debugRide) this.f_21345_.m_25352_(2, new RideToWarGoal(this));
        // Patrol, react, raid, expedition and garrison each add their own CombatGoal at priority
        // 0, so enabling several adds several instances.
        if (debugPatrol) this.f_21345_.m_25352_(0, new CombatGoal(this));
        if (debugReact) {
            this.f_21345_.m_25352_(0, new CombatGoal(this));
            this.f_21345_.m_25352_(2, new PlayerReactionGoal(this));
        }
        if (debugGaoler) this.f_21345_.m_25352_(0, new com.lannoto.insanitywithothers.common.entity.goals.GaolerGoal(this));
        if (debugInn) this.f_21345_.m_25352_(2, new BuildHouseGoal(this));
        if (debugRaid) { this.f_21345_.m_25352_(0, new CombatGoal(this)); }
        if (debugExpedition) { this.f_21345_.m_25352_(0, new CombatGoal(this)); this.f_21345_.m_25352_(7, new com.lannoto.insanitywithothers.common.entity.goals.DepositToStoreGoal(this)); }
        // The "tend" and "prisoner" checks match only because setSoloGoal lowercases the key.
        if ("tend".equals(debugSoloGoal)) {
            this.f_21345_.m_25352_(0, new com.lannoto.insanitywithothers.common.entity.goals.StablePairGoal(this));
            this.f_21345_.m_25352_(7, new com.lannoto.insanitywithothers.common.entity.goals.StableReturnGoal(this));
        }
        if ("prisoner".equals(debugSoloGoal)) {
            // Priority comes from tradePriority rather than the fixed 7 used elsewhere, so it can
            // vary with the mimic's trade.
            this.f_21345_.m_25352_(this.tradePriority(7, FactionJob.MINER), new com.lannoto.insanitywithothers.common.entity.goals.MineGoal(this));
            this.f_21345_.m_25352_(8, new com.lannoto.insanitywithothers.common.entity.goals.DepositToStoreGoal(this));
        }
        if (debugFetch) { this.f_21345_.m_25352_(0, new com.lannoto.insanitywithothers.common.entity.goals.FetchLivestockGoal(this)); }
        // When "tend" is the solo goal, the stable pair and return goals above replace
        // TendStableGoal.
        if (debugTend && !"tend".equals(debugSoloGoal)) { this.f_21345_.m_25352_(4, new com.lannoto.insanitywithothers.common.entity.goals.TendStableGoal(this)); }
        if (debugGarrison) { this.f_21345_.m_25352_(0, new CombatGoal(this)); this.f_21345_.m_25352_(8, new com.lannoto.insanitywithothers.common.entity.goals.PatrolTerritoryGoal(this)); }
    }

    public MimicDebug.BuildRequest getDebugBuild() { return this.debugBuild; }
    public void setDebugBuild(MimicDebug.BuildRequest req) { this.debugBuild = req; }
    public void clearDebugBuild() { this.debugBuild = null; }

    public String getDebugExplore() { return this.debugExplore; }

    public void setDebugExplore(String explore) { this.debugExplore = explore; }

    public void clearDebugExplore() { this.debugExplore = null; }

    public boolean isDebugMine() { return this.debugMine; }

    public void setDebugMine(boolean on) { this.debugMine = on; }

    public boolean isDebugMineCave() { return this.debugMineCave; }
    public void setDebugMineCave(boolean on) { this.debugMineCave = on; }

    public boolean isDebugMineBail() { return this.debugMineBail; }
    public void setDebugMineBail(boolean on) { this.debugMineBail = on; }
    public boolean isDebugMineLava() { return this.debugMineLava; }
    public void setDebugMineLava(boolean on) { this.debugMineLava = on; }

    public boolean isDebugFarm() { return this.debugFarm; }

    public void setDebugFarm(boolean on) { this.debugFarm = on; }

    public boolean isDebugHunt() { return this.debugHunt; }

    public void setDebugHunt(boolean on) { this.debugHunt = on; }

    public boolean isDebugPlant() { return this.debugPlant; }

    public void setDebugPlant(boolean on) { this.debugPlant = on; }

    public boolean isDebugPen() { return this.debugPen; }

    public void setDebugPen(boolean on) { this.debugPen = on; }

    public boolean isDebugBreed() { return this.debugBreed; }

    public void setDebugBreed(boolean on) { this.debugBreed = on; }

    public boolean isDebugCull() { return this.debugCull; }

    public void setDebugCull(boolean on) { this.debugCull = on; }

    public boolean isDebugStable() { return this.debugStable; }

    public void setDebugStable(boolean on) { this.debugStable = on; }

    public boolean isDebugTend() { return this.debugTend; }

    public void setDebugTend(boolean on) {
        // Rebuilds only while a solo goal is set, because the base goal set does not read these
        // flags.
        this.debugTend = on; if (this.debugSoloGoal != null) this.rebuildGoals();
    }

    public boolean isDebugFetch() { return this.debugFetch; }

    public void setDebugFetch(boolean on) {
        this.debugFetch = on; if (this.debugSoloGoal != null) this.rebuildGoals();
    }

    public boolean isDebugInn() { return this.debugInn; }

    public void setDebugInn(boolean on) {
        this.debugInn = on; if (this.debugSoloGoal != null) this.rebuildGoals();
    }

    public boolean isDebugGather() { return this.debugGather; }

    public void setDebugGather(boolean on) { this.debugGather = on; }

    public boolean isDebugSmith() { return this.debugSmith; }

    public void setDebugSmith(boolean on) { this.debugSmith = on; }
    public boolean isDebugAlchemy() { return this.debugAlchemy; }

    public void setDebugAlchemy(boolean on) { this.debugAlchemy = on; }
    public boolean isDebugRide() { return this.debugRide; }
    public void setDebugRide(boolean on) { this.debugRide = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }
    public boolean isDebugRaid() { return this.debugRaid; }
    public void setDebugRaid(boolean on) { this.debugRaid = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }
    public boolean isDebugLoot() { return this.debugLoot; }
    public void setDebugLoot(boolean on) { this.debugLoot = on; }
    public boolean isDebugSack() { return this.debugSack; }
    public void setDebugSack(boolean on) { this.debugSack = on; }
    public boolean isRaidingNow() { return this.raidingNow; }
    public void setRaidingNow(boolean on) { this.raidingNow = on; }
    public boolean isOnExpedition() { return this.onExpedition; }
    public void setOnExpedition(boolean on) { this.onExpedition = on; }

    /** Gives the mimic a random name on the server, once. */
    public void ensureNamed() {
        // Returns early once named, so a later nameAs is not overwritten by a random name.
        if (this.nameAssigned || this.m_9236_().f_46443_) return;
        String genName = com.lannoto.insanitywithothers.common.entity.MimicNameGenerator.generate(this.m_217043_());
        this.m_6593_(this.buildNameTag(genName));
        this.m_20340_(true);
        // baseName keeps the plain generated name, while the display uses the tag built from it.
        this.baseName = genName; this.nameAssigned = true;
        IWOMod.LOGGER.info("[PlayerMimic] Assigned name '{}' role={}", genName, this.role);
    }

    /** Manual name override; the stored base name drops dots. */
    public void nameAs(String name) {
        // Null or empty names are ignored. A name of only spaces is still accepted.
        if (name == null || name.isEmpty()) return;
        // The regex escapes the dot so only literal dots are dropped. "J.R." is stored as "JR",
        // while the displayed name keeps "J.R.".
        this.baseName = name.replaceAll("\\.", "");
        // The displayed name is the raw argument, not buildNameTag, unlike ensureNamed.
        this.m_6593_(Component.m_237113_(name));
        this.m_20340_(true);
        this.nameAssigned = true;
    }

    public boolean isBreakingSpawner() { return this.breakingSpawner; }

    public void setBreakingSpawner(boolean on) { this.breakingSpawner = on; }

    public BlockPos getDebugApproachTo() { return this.debugApproachTo; }

    public void setDebugApproachTo(BlockPos to) { this.debugApproachTo = to; }
    private BlockPos cellDoor = null;

    public net.minecraft.core.BlockPos getCellPos() { return this.cellPos; }

    public net.minecraft.core.BlockPos getCellDoor() { return this.cellDoor; }

    /**
     * Inside point and door are always replaced together. Passing nulls clears the cell.
     */
    public void setCell(net.minecraft.core.BlockPos inside, net.minecraft.core.BlockPos door) {
        this.cellPos = inside; this.cellDoor = door;
    }

    public boolean isDebugPorter() { return this.debugPorter; }

    public void setDebugPorter(boolean on) { this.debugPorter = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    public net.minecraft.core.BlockPos getDiningSeat() { return this.diningSeat; }

    public void setDiningSeat(net.minecraft.core.BlockPos seat) { this.diningSeat = seat; }

    /**
     * Waiting requires a seat and no service yet. Setting a new seat does not reset the served
     * flag.
     */
    public boolean isWaitingToOrder() { return this.diningSeat != null && !this.dinerServed; }

    public boolean wasServed() { return this.dinerServed; }

    public void setServed(boolean served) { this.dinerServed = served; }

    @javax.annotation.Nullable public net.minecraft.world.item.Item getKitchenOrder() { return this.kitchenOrder; }
    @javax.annotation.Nullable public java.util.UUID getKitchenOrderBy() { return this.kitchenOrderBy; }
    public boolean isKitchenOrderReady() { return this.kitchenReady; }
    public void setKitchenOrderReady(boolean ready) { this.kitchenReady = ready; }
    /** First order wins; another diner's order is refused until it is cleared. */
    public boolean takeKitchenOrder(net.minecraft.world.item.Item dish, PlayerMimic from) {
        if (dish == null || from == null) return false;
        // The current orderer may replace its own order. Anyone else is refused while an order is
        // held.
        if (this.kitchenOrder != null && !from.m_20148_().equals(this.kitchenOrderBy)) return false;
        // A new or replaced dish always starts as not ready.
        this.kitchenOrder = dish; this.kitchenOrderBy = from.m_20148_(); this.kitchenReady = false;
        return true;
    }
    public void clearKitchenOrder() { this.kitchenOrder = null; this.kitchenOrderBy = null; this.kitchenReady = false; }

    @javax.annotation.Nullable public Class<? extends net.minecraft.world.entity.animal.Animal> getStableOrder() { return this.stableOrder; }
    @javax.annotation.Nullable public java.util.UUID getStableOrderBy() { return this.stableOrderBy; }
    @javax.annotation.Nullable public net.minecraft.core.BlockPos getStableOrderAt() { return this.stableOrderAt; }
    public int getStableOrderFee() { return this.stableOrderFee; }
    /** One order at a time; another sender's order is refused until it is cleared. */
    public boolean takeStableOrder(Class<? extends net.minecraft.world.entity.animal.Animal> kind, net.minecraft.core.BlockPos stable, PlayerMimic from, int fee) {
        if (kind == null || stable == null || from == null) return false;
        // The same sender may overwrite its order, including stable and fee. A different sender
        // gets false while one is held.
        if (this.stableOrder != null && !from.m_20148_().equals(this.stableOrderBy)) return false;
        this.stableOrder = kind; this.stableOrderBy = from.m_20148_(); this.stableOrderAt = stable; this.stableOrderFee = fee;
        return true;
    }
    /**
     * Clearing also resets the fee to 0, so a read after clearing never returns a stale fee.
     */
    public void clearStableOrder() { this.stableOrder = null; this.stableOrderBy = null; this.stableOrderAt = null; this.stableOrderFee = 0; }

    public boolean isDebugShopkeeper() { return this.debugShopkeeper; }

    public void setDebugShopkeeper(boolean on) {
        this.debugShopkeeper = on;
    }

    public boolean isDebugGaoler() { return this.debugGaoler; }

    public void setDebugGaoler(boolean on) { this.debugGaoler = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    public boolean isDebugRecruit() { return this.debugRecruit; }

    public void setDebugRecruit(boolean on) {
        this.debugRecruit = on;
        if (this.debugSoloGoal != null) this.rebuildGoals();
    }

    /** Items carried in the mimic's purse, by count. */
    private final Map<Item, Integer> purse = new HashMap<>();

    public void addToPurse(net.minecraft.world.item.Item item, int count) {
        // Null items and non-positive counts are ignored. Repeated adds of one item sum, so 3 then
        // 4 gives 7.
        if (item == null || count <= 0) return;
        purse.merge(item, count, Integer::sum);
    }

    public int purseCount(net.minecraft.world.item.Item item) {
        return purse.getOrDefault(item, 0);
    }

    /** Spends up to {@code count} of {@code item}; returns what was actually paid. */
    public int spendFromPurse(net.minecraft.world.item.Item item, int count) {
        // Clamps to what is held and treats a negative count as 0. For example, have 5 and count 8
        // pays 5 and removes the entry; have 5 and count 3 pays 3 and leaves 2.
        int have = purseCount(item), paid = Math.min(have, Math.max(0, count));
        if (paid <= 0) return 0;
        // Entries never stay in the map at zero, so purseCount falls back to its default of 0.
        if (have - paid <= 0) purse.remove(item); else purse.put(item, have - paid);
        return paid;
    }

    /** The faction this mimic works for: the captor's while captive, otherwise its own. */
    @javax.annotation.Nullable
    public com.lannoto.insanitywithothers.common.entity.social.Faction workFaction(net.minecraft.server.level.ServerLevel level) {
        var mgr = com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(level);
        // If the captor faction id no longer resolves, the mimic falls back to its own faction.
        if (this.isCaptive() && this.captorFactionId != null) {
            var captor = mgr.getFaction(this.captorFactionId);
            if (captor != null) return captor;
        }
        // Returns null when the mimic belongs to no faction.
        return mgr.getFactionOf(this.m_20148_());
    }

    public boolean joinedUnderThreat() {
        return this.underThreat;
    }

    public void setJoinedUnderThreat(boolean under) {
        this.underThreat = under;
    }

    public boolean isDebugExpedition() { return this.debugExpedition; }

    public void setDebugExpedition(boolean on) { this.debugExpedition = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    public boolean raidSparesCivilians() { return this.sparesCivilians; }

    public void setRaidSparesCivilians(boolean on) { this.sparesCivilians = on; }
    public boolean isDebugCaravan() { return this.debugCaravan; }
    public void setDebugCaravan(boolean on) { this.debugCaravan = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    public boolean isDebugPatrol() { return this.debugPatrol; }

    public void setDebugPatrol(boolean on) { this.debugPatrol = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    public void setDebugReact(boolean on) { this.debugReact = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    public boolean isDebugFortify() { return this.debugFortify; }

    public void setDebugFortify(boolean on) { this.debugFortify = on; }

    public boolean isDebugGarrison() { return this.debugGarrison; }

    public void setDebugGarrison(boolean on) { this.debugGarrison = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    public net.minecraft.world.item.Item getDebugGatherMat() { return this.debugGatherMat; }

    public void setDebugGatherMat(net.minecraft.world.item.Item item) { this.debugGatherMat = item; }

    private boolean debugMineCampNow = false;
    public boolean isDebugMineCampNow() { return this.debugMineCampNow; }
    public void setDebugMineCampNow(boolean on) { this.debugMineCampNow = on; }
    private static final int CHAT_FATIGUE_WINDOW = 100;
    private static final int CHAT_FATIGUE_LIMIT = 5;
    private static final int CHAT_FATIGUE_PENALTY = 3;

    /** Registers the mimic's AI goals; several priorities depend on its role and faction jobs. */
    protected void m_8099_() {
        // Every priority here is computed once, when this method runs. The role and faction
        // coverage at that moment decide the tiers. Priority 0 is the top tier, so talk freeze,
        // floating, door handling and combat are never outranked by any other goal in this list.
        this.f_21345_.m_25352_(0, new TalkFreezeGoal());
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Passing true makes the mob close the door again after passing through.
        this.f_21345_.m_25352_(0, new OpenDoorGoal(this, true));
        this.f_21345_.m_25352_(0, new CombatGoal(this));
        this.f_21345_.m_25352_(2, new PlayerReactionGoal(this));
        this.f_21345_.m_25352_(3, new TakeShelterGoal(this));
        this.f_21345_.m_25352_(3, new ConfrontPlayerGoal(this));
        this.f_21345_.m_25352_(3, new ShadowVisitorGoal(this));
        this.f_21345_.m_25352_(3, new EatAndStoreGoal(this));
        this.f_21345_.m_25352_(3, new PackDownGoal(this));
        this.f_21345_.m_25352_(3, new PortalTravelGoal(this));
        this.f_21345_.m_25352_(3, new SeekHealerGoal(this));
        this.f_21345_.m_25352_(3, new TreatWoundedGoal(this));
        this.f_21345_.m_25352_(4, new RideToWarGoal(this));
        this.f_21345_.m_25352_(4, new CalmMadMimicGoal(this));
        this.f_21345_.m_25352_(4, new GatherKitMaterialsGoal(this));
        this.f_21345_.m_25352_(4, new SleepGoal(this));
        this.f_21345_.m_25352_(4, new SpyGoal(this));
        this.f_21345_.m_25352_(4, new ScoutRelocateGoal(this));
        this.f_21345_.m_25352_(4, new HiredBuildGoal(this));
        this.f_21345_.m_25352_(4, new HiredGatherZoneGoal(this));
        this.f_21345_.m_25352_(4, new HiredLightZoneGoal(this));
        this.f_21345_.m_25352_(4, new HiredWorkshopGoal(this));
        this.f_21345_.m_25352_(4, new HiredPorterGoal(this));
        // Trade goals pass their usual tier through tradePriority with the matching faction job,
        // so their rank can vary by faction. The same call recurs for smith, alchemist, hunter,
        // miner and porter work.
        this.f_21345_.m_25352_(tradePriority(5, FactionJob.BUILDER), new BuildHouseGoal(this));
        this.f_21345_.m_25352_(4, new RepairHouseGoal(this));
        this.f_21345_.m_25352_(5, new TimberTripGoal(this));
        this.f_21345_.m_25352_(5, new UpgradeHouseGoal(this));
        this.f_21345_.m_25352_(4, new ClaimRivalHomeGoal(this));
        this.f_21345_.m_25352_(5, new CraftWoodenGearGoal(this));
        this.f_21345_.m_25352_(5, new SmeltAndCraftGoal(this));
        this.f_21345_.m_25352_(5, new MimicCraftGoal(this));
        this.f_21345_.m_25352_(5, new CraftMilitaryKitGoal(this));
        this.f_21345_.m_25352_(tradePriority(5, FactionJob.SMITH), new ArmorSmithGoal(this));
        this.f_21345_.m_25352_(tradePriority(5, FactionJob.ALCHEMIST), new AlchemistGoal(this));
        this.f_21345_.m_25352_(6, new PickupItemsGoal(this));
        // A lumberjack chops at 4 whatever its faction covers. Every other role goes through
        // tradePriority with base 6, as sandstone gathering does. PlantTreeGoal repeats the same
        // split, 4 for a lumberjack and 6 otherwise.
        this.f_21345_.m_25352_(role == MimicRole.LUMBERJACK ? 4 : tradePriority(6, FactionJob.BUILDER),
                new ChopTreeGoal(this));
        this.f_21345_.m_25352_(tradePriority(6, FactionJob.BUILDER), new GatherSandstoneGoal(this));
        this.f_21345_.m_25352_(6, new GroupWorkGoal(this));
        this.f_21345_.m_25352_(6, new FetchLivestockGoal(this));
        this.f_21345_.m_25352_(tradePriority(7, FactionJob.HUNTER), new HuntAnimalsGoal(this));
        // Fishers fish at 4, ahead of the tier-5 crafting goals. Every other role fishes at 7,
        // below most work.
        this.f_21345_.m_25352_(role == MimicRole.FISHER ? 4 : 7, new FishGoal(this));
        this.f_21345_.m_25352_(4, new FloristGoal(this));
        this.f_21345_.m_25352_(4, new BardGoal(this));
        this.f_21345_.m_25352_(4, new ScholarGoal(this));
        this.f_21345_.m_25352_(4, new TeachGoal(this));
        // Attending class sits at 3, one tier above TeachGoal and the other tier-4 work. A pupil's
        // class therefore outranks that work.
        this.f_21345_.m_25352_(3, new AttendClassGoal(this));
        this.f_21345_.m_25352_(4, new EveningOutGoal(this));
        this.f_21345_.m_25352_(tradePriority(7, FactionJob.MINER), new MineGoal(this));
        this.f_21345_.m_25352_(7, new SocialGoal(this));
        this.f_21345_.m_25352_(6, new GiftGoal(this));
        // Faction duties and covering a faction job sit at 2, alongside the prisoner and guard
        // goals. They outrank all ordinary work.
        this.f_21345_.m_25352_(2, new FactionGoal(this));
        this.f_21345_.m_25352_(2, new CoverFactionJobGoal(this));
        this.f_21345_.m_25352_(6, new DepositToStoreGoal(this));
        this.f_21345_.m_25352_(tradePriority(6, FactionJob.PORTER), new PorterGoal(this));
        this.f_21345_.m_25352_(6, new FactionTradeGoal(this));
        this.f_21345_.m_25352_(7, new CaravanGoal(this));
        this.f_21345_.m_25352_(7, new ShoppingGoal(this));
        this.f_21345_.m_25352_(7, new DineGoal(this));
        this.f_21345_.m_25352_(6, new ServeTableGoal(this));
        this.f_21345_.m_25352_(5, new KitchenGoal(this));
        this.f_21345_.m_25352_(5, new CookPotGoal(this));
        this.f_21345_.m_25352_(tradePriority(6, FactionJob.BUILDER), new RebuildFactionGoal(this));
        this.f_21345_.m_25352_(tradePriority(8, FactionJob.BUILDER), new FortifyGoal(this));
        // Only the priority-0 goals outrank mutiny. HiredGoal shares this tier.
        this.f_21345_.m_25352_(1, new MutinyGoal(this));
        this.f_21345_.m_25352_(2, new PrisonerGoal(this));
        this.f_21345_.m_25352_(5, new RaidGoal(this));
        this.f_21345_.m_25352_(5, new RescueGoal(this));
        this.f_21345_.m_25352_(6, new ExpeditionGoal(this));
        this.f_21345_.m_25352_(7, new RecruitGoal(this));
        this.f_21345_.m_25352_(4, new GaolerGoal(this));
        this.f_21345_.m_25352_(1, new HiredGoal(this));
        this.f_21345_.m_25352_(2, new GuardGoal(this));
        this.f_21345_.m_25352_(4, new SentryGoal(this));
        this.f_21345_.m_25352_(5, new GuardPostGoal(this));
        this.f_21345_.m_25352_(7, new GarrisonGoal(this));
        this.f_21345_.m_25352_(8, new PatrolTerritoryGoal(this));
        this.f_21345_.m_25352_(6, new ThiefGoal(this));
        this.f_21345_.m_25352_(7, new ExploreGoal(this));
        this.f_21345_.m_25352_(role == MimicRole.LUMBERJACK ? 4 : 6, new PlantTreeGoal(this));
        this.f_21345_.m_25352_(6, new AskForWorkplaceGoal(this));
        this.f_21345_.m_25352_(9, new RoleBehaviorGoal(this));
        // Faction coverage is read here and nowhere else for this goal. If the faction covers
        // building, village building runs at 3, otherwise at 8. The priority stays fixed by this
        // call.
        this.f_21345_.m_25352_(FactionRoster.covers(this, FactionJob.BUILDER)
                ? 3 : 8, new VillageBuildGoal(this));
        this.f_21345_.m_25352_(8, new BuildAnimalPenGoal(this));
        this.f_21345_.m_25352_(8, new BreedPennedAnimalsGoal(this));
        // stable master first, then a faction that covers farming, otherwise the default tier
        this.f_21345_.m_25352_(role == MimicRole.STABLE_MASTER ? 4
                : FactionRoster.covers(this, FactionJob.FARMER) ? 5 : 8,
                new StockStableGoal(this));
        // Stable upkeep, mount claiming and returning stay at the low tier 8 for every role. Only
        // stocking the stable is raised, and pairing sits at 7.
        this.f_21345_.m_25352_(8, new TendStableGoal(this));
        this.f_21345_.m_25352_(8, new ClaimMountGoal(this));
        this.f_21345_.m_25352_(7, new StablePairGoal(this));
        this.f_21345_.m_25352_(8, new StableReturnGoal(this));
        this.f_21345_.m_25352_(farmPriority(), new FarmCropsGoal(this));
        // roles whose trade is sold at a stall run it at a higher priority
        boolean shopIsTheTrade = role == MimicRole.LUMBERJACK
                || role == MimicRole.FISHER || role == MimicRole.FLORIST;
        // For example, a lumberjack ends up with chopping, tree planting and the stall all at 4. A
        // fisher gets fishing and the stall at 4. A florist gets the stall at 4, the same tier
        // FloristGoal has for everyone.
        this.f_21345_.m_25352_(shopIsTheTrade ? 4 : 8,
                new MerchantStallGoal(this));
        this.f_21345_.m_25352_(7, new InnkeeperGoal(this));
        this.f_21345_.m_25352_(4, new TakeRoomGoal(this));
        this.f_21345_.m_25352_(8, new PavePathGoal(this));
        // IdleWorkerGoal is registered twice with different modes. SUPPLY at 5 ranks with
        // HelpBuilderGoal. COMPANY_ONLY at 8 ranks with the low-tier chores.
        this.f_21345_.m_25352_(5, new IdleWorkerGoal(this, IdleWorkerGoal.Mode.SUPPLY));
        this.f_21345_.m_25352_(5, new HelpBuilderGoal(this));
        this.f_21345_.m_25352_(8, new IdleWorkerGoal(this, IdleWorkerGoal.Mode.COMPANY_ONLY));
        this.f_21345_.m_25352_(8, new TidyStationsGoal(this));
        // The last tiers act as fallbacks. They wander at normal speed, watch players within 8
        // blocks, then glance around.
        this.f_21345_.m_25352_(9, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(10, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(11, new RandomLookAroundGoal(this));
    }

    /** Remaining ticks during which both escapes hold off for a build. */
    private int buildHold = 0;

    private final StallWatch stallWatch = new StallWatch();

    // ---- the inn ----------------------------------------------------------------
    private boolean innkeeper = false;

    /**
     * -1 means no tick was saved before the unload.
     */
    private long lastSeenTick = -1;

    private Item pendingGiftItem  = null;
    private int  pendingGiftCount = 0;

    private int madnessTargetTicks = 0;

    private int grudgeTargetTicks = 0;

    /** Ticks left on a stand-down order. */
    private int standDown = 0;

    /** The mimic's current level. */
    private int level = 1;

    @Override
    public void m_8119_() {
        // The flag is cleared before the rebuild runs, so a rebuild that marks the goals dirty
        // again is picked up on the next tick rather than looping within this one.
        if (goalsDirty) {
            goalsDirty = false;
            applyGoalRebuild();
        }
        super.m_8119_();
        if (m_9236_().f_46443_) m_21203_();   // update arm swing animation on the client

        tickSpeech();

        if (!m_9236_().f_46443_ && madnessTargetTicks > 0) madnessTargetTicks--;
        if (!m_9236_().f_46443_ && grudgeTargetTicks  > 0) grudgeTargetTicks--;
        if (!m_9236_().f_46443_ && standDown          > 0) standDown--;
        if (!m_9236_().f_46443_) tickFeelings();

        if (!m_9236_().f_46443_) tickHiredReport();

        if (!m_9236_().f_46443_) tickUnstick();

        // Every 200 ticks on the server, refresh the last-seen time and touch the town's absence
        // record.
        if (f_19797_ % 200 == 0 && m_9236_() instanceof ServerLevel asl) {
            long now = asl.m_46467_();
            // lastSeenTick only moves forward when it was already set (not -1) and the gap since
            // then is between 0 and 23999 ticks. After a gap of a full 24000-tick day or more, or
            // a clock that ran backwards, the old value stays as it is.
            if (lastSeenTick >= 0 && now - lastSeenTick >= 0
                    && now - lastSeenTick < 24000L) {
                lastSeenTick = now;
            }
            com.lannoto.insanitywithothers.common.entity.social.Faction myTown
                    = com.lannoto.insanitywithothers.common.entity.social.FactionManager
                    .get(asl).getFactionOf(m_20148_());
            if (myTown != null) {
                com.lannoto.insanitywithothers.common.entity.social.Absence
                        .get(asl).touch(asl, myTown.getId());
            }
        }

        if (f_19797_ % 20 == 0 && m_9236_() instanceof ServerLevel psl) {
            tickPayday(psl);
            Tether.check(psl, this);
        }

        if (!m_9236_().f_46443_) tickSentence();

        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0) {
            tickTradeEffects();
            if (m_9236_() instanceof ServerLevel tsl) {
                tickTeaching(tsl);
            }
        }

        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0) {
            // Courage is rolled once, on the first 20-tick server pass. -1 marks it as not yet
            // rolled, so any negative value triggers a fresh roll with bound 11.
            if (courage < 0) {
                courage = f_19796_.m_188503_(11);
            }
            ensureTrained();
            updateWarriorVigor();
            updateConditionalTraits();
            tickMorningFallback();
            updateMountEffect();
            tickTraitBehaviour();
            tickNaturalRegen();
            pushAura();
            updateFactionClothes();
            
            // Hired military mimics re-equip for their role on every 20-tick pass, but only under
            // FOLLOW, GUARD or STAY orders.
            if (isHired() && fightingClass().isMilitary()) {
                HireOrder o = getHireOrder();
                if (o == HireOrder.FOLLOW || o == HireOrder.GUARD
                        || o == HireOrder.STAY) {
                    equipForRole();
                }
            }
        }

        // Traits are rolled once on the server, after tick 5. Each trait has its own assigned
        // flag, so a trait already marked as assigned keeps its value and only the missing ones
        // are rolled.
        if (!m_9236_().f_46443_ && !skinAssigned && f_19797_ > 5) {
            assignSkin();
            skinAssigned = true;
            
            if (!styleAssigned) {
                MimicStyle rolled = MimicStyle.random(m_217043_());
                // style is final, so the rolled style is copied into it through save and load
                // rather than assigned.
                style.load(rolled.save()); 
                styleAssigned = true;
            }
            
            // Order matters. Role depends on personality, temperament depends on role, and
            // preferences depend on all three.
            if (!roleAssigned) {
                role = MimicRole.assign(getPersonality(), m_217043_());
                roleAssigned = true;
            }
            
            if (!tempAssigned) {
                temperament = SocialTemperament.assign(role, m_217043_());
                tempAssigned = true;

                // Example: a HERMIT with personality 2 gets 0.05 + 0.05 + 0.10 = 0.20.
                float crazyChance = 0.05f;
                if (getPersonality() == 2) crazyChance += 0.05f;
                if (role == MimicRole.HERMIT)  crazyChance += 0.10f;
                crazyTalker = m_217043_().m_188501_() < crazyChance;

                // A HERMIT gets 0.12 + 0.25 = 0.37 and a SCHOLAR gets 0.12 + 0.20 = 0.32. A mimic
                // has only one role, so the bonuses never stack.
                float conspChance = 0.12f;
                if (role == MimicRole.HERMIT)  conspChance += 0.25f;
                if (role == MimicRole.SCHOLAR) conspChance += 0.20f;
                conspiracist = m_217043_().m_188501_() < conspChance;

                // Example: with a configured chance of 0.10, a LEADER rolls against 0.40. If the
                // sum reaches 1.0 or more, the mimic is always a quest giver.
                float questChance = MimicConfig.QUEST_GIVER_CHANCE.get().floatValue();
                if (role == MimicRole.LEADER) questChance += 0.30f;
                if (role == MimicRole.GUARD || role == MimicRole.SCHOLAR
                        || role == MimicRole.MERCENARY) questChance += 0.15f;
                questGiver = m_217043_().m_188501_() < questChance;

                // A random starting cooldown below 6000 keeps newly rolled quest givers from all
                // becoming ready on the same tick.
                questCooldown = m_217043_().m_188503_(6000); 

                // When the config option is off, the && short-circuits, so no random draw is spent
                // on the inverted roll.
                invertedSanity = MimicSanityConfig.ENABLE_INVERTED_TRAIT.get()
                        && MimicSanityTraits.rollInverted(crazyTalker, conspiracist,
                        m_217043_());
                recoveryType = MimicSanityTraits.rollRecovery(getPersonality(),
                        m_217043_());
            }
            
            if (!prefsAssigned) {
                preferences  = MimicPreferences.roll(role, temperament, getPersonality(), m_217043_());
                prefsAssigned = true;
            }
            ensureTraits();
            ensureNamed();
        }

        if (!m_9236_().f_46443_) {
            tickTalking();

            // While asleep, navigation is stopped on every server tick.
            if (m_5803_()) {
                m_21573_().m_26573_();

                BlockPos bp = m_21257_().orElse(null);
                boolean bedBroken = bp == null
                        || !(m_9236_().m_8055_(bp).m_60734_() instanceof net.minecraft.world.level.block.BedBlock);
                boolean timeToGetUp = !com.lannoto.insanitywithothers.common.entity.social.WorkHours
                        .isBedtimeFor(this);
                // A mimic marked for pending death never wakes here. Otherwise it wakes when its
                // hours are over, when the bed block is gone, or when f_20916_ is above zero,
                // which the log reports as "attacked".
                if (!pendingDeath && (timeToGetUp || bedBroken || f_20916_ > 0)) {
                    m_5796_();   // wake up
                    // Wake traits are rolled only on a wake-up at the end of its hours, not when
                    // it is woken by a missing bed or an attack.
                    if (timeToGetUp) {
                        rollWakeTraits();
                    }
                    IWOMod.LOGGER.info("[PlayerMimic] {} woke up ({})",
                            getLogName(),
                            timeToGetUp ? "its hours are over"
                            : bedBroken ? "bed gone" : "attacked");
                }
            } else { 
                // All movement, escape and gear upkeep runs only while the mimic is awake.
                tickWatchdog();
                tickSetBonuses();
                tickHazardGear();
                stallWatch.tick(this, standingStillOnPurpose());
                tickVehicle();
                
                if (buildHold > 0) buildHold--;
                
                tickRavineEscape();
                tickHighPerchEscape();
                tickDescentLock();
                tickTrappedEscape();
                tickPersonalSpace();
                tickFenceGates();
                tickCloseDoors();
                tickSwimAssist();
                tickInnkeeper();
                tickSuffocationRescue();
                tickScaffoldCleanup();
                tickSelfExtinguish();
                tickMlgWaterBucket();
            }

            tickRespawn();
        }
    }

    @Override
    protected boolean m_6107_() {
        // The sleeping state is added on top of the parent's condition.
        return super.m_6107_() || m_5803_();
    }

    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // A raiding mimic, or one that is targeting this player, won't interact.
        if (isRaidingNow() || m_5448_() == player)
            return InteractionResult.PASS;

        // Only the main-hand call is handled, so one click is acted on once and not once per hand.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        // The client only reports success. All changes happen on the server.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;

        if (isCaptive()) return InteractionResult.PASS;

        // Tool items pass so their own use on the mimic takes over.
        ItemStack held = player.m_21120_(hand);

        // Tool items handle their own use on the mimic.
        if (held.m_41720_() instanceof com.lannoto.insanitywithothers.common.item.MimicCommandWandItem
                || held.m_41720_() instanceof com.lannoto.insanitywithothers.common.item.CalmingTotemItem
                || held.m_41720_() instanceof com.lannoto.insanitywithothers.common.item.CursedTotemItem
                || held.m_41720_() instanceof com.lannoto.insanitywithothers.common.item.MonocleItem
                || held.m_41720_() instanceof com.lannoto.insanitywithothers.common.item.MimicDebugStickItem) {
            return InteractionResult.PASS;
        }

        // Sneaking with an empty hand opens the inventory, but only for a player who can manage
        // the mimic.
        if (player.m_6144_() && held.m_41619_() && canManage(player)) {
            openInventoryFor((ServerPlayer) player);
            return InteractionResult.CONSUME;
        }

        if (canManage(player) && !held.m_41619_()) {
            EquipmentSlot slot = getSlotForItem(held);
            if (slot != null) {
                // Exactly one item is moved from the held stack into the slot. Whatever was in the
                // slot goes back to the player.
                ItemStack toEquip = held.m_41777_();
                toEquip.m_41764_(1);                               
                ItemStack previous = m_6844_(slot);               
                m_8061_(slot, toEquip);                          
                held.m_41774_(1);                                   

                // hand back whatever was in the slot, dropping it if the inventory is full
                if (!previous.m_41619_() && !player.m_150109_().m_36054_(previous)) {
                    player.m_36176_(previous, false);
                }
                return InteractionResult.CONSUME;
            }
            
            // With debug enabled, any other held item goes into the mimic's inventory. Example:
            // holding 64 with 14 left over gives 50, and the player keeps 14.
            if (com.lannoto.insanitywithothers.core.SanityConfig.ENABLE_DEBUG.get()) {
                int leftover = inventory.m_19173_(held).m_41613_();
                int given    = held.m_41613_() - leftover;
                if (given > 0) {
                    held.m_41774_(given);
                    player.m_5661_(
                            Component.m_237110_(
                                    "chat.insanitywithothers.mimic.gave_items",
                                    given, getBaseName()),
                            true);
                    return InteractionResult.CONSUME;
                }
                player.m_5661_(
                        Component.m_237115_(
                                "chat.insanitywithothers.mimic.inventory_full"),
                        true);
                return InteractionResult.CONSUME;
            }
        }

        // Items that cannot be equipped, or any item held by a player who cannot manage the mimic,
        // fall through to the talk menu.
        if (player instanceof ServerPlayer sp) {
            tickChatFatigue(sp);
            openInteractionMenu(sp);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    /** How many quick reopens of the chat screen in a row. */
    private int chatFatigue = 0;
    /** Game time of the last chat screen opening. */
    private long lastChatOpenTick = -101L;

    /**
     * Reopening the talk screen within five seconds of the last time wears on
     * the mimic: every fifth quick reopen in a row costs some relationship.
     */
    private void tickChatFatigue(ServerPlayer sp) {
        long now = m_9236_().m_46467_();
        // The window is 100 ticks. Example: five reopens, each within 100 ticks of the last, cost
        // 3 relationship on the fifth and reset the count. Any slower reopen also resets the
        // count.
        if (now - lastChatOpenTick <= CHAT_FATIGUE_WINDOW) {
            chatFatigue++;
            if (chatFatigue >= CHAT_FATIGUE_LIMIT) {
                adjustPlayerRelationship(sp, -CHAT_FATIGUE_PENALTY);
                IWOMod.LOGGER.info(
                        "[PlayerMimic] {} is tired of being talked at by {} — relationship -{}",
                        getLogName(), sp.m_36316_().getName(), CHAT_FATIGUE_PENALTY);
                chatFatigue = 0;
            }
        } else {
            chatFatigue = 0;
        }
        lastChatOpenTick = now;
    }

    /**
     * Open this mimic's interaction menu for {@code player}: starts a
     * conversation and sends the menu packet to that player.
     */
    public void openInteractionMenu(ServerPlayer player) {
        startTalking(player);

        com.lannoto.insanitywithothers.common.Network.SanityNetwork.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                buildMenuPacket(player));
    }

    /**
     * The menu contents this mimic would show right now, without opening it.
     */
    public MimicMenuPackets.OpenMenu previewMenuFor(ServerPlayer player) {
        return buildMenuPacket(player);
    }

    private MimicMenuPackets.OpenMenu buildMenuPacket(ServerPlayer player) {
        MimicMenuPackets.OpenMenu pkt = new MimicMenuPackets.OpenMenu();
        pkt.entityId  = m_19879_();
        pkt.name      = getBaseName();
        pkt.roleName  = role.titleKey();
        pkt.level     = getLevel();
        pkt.hired     = isHired();
        pkt.ownedByMe = isHired() && player.m_20148_().equals(employerId);

        // The shop button shows when the role keeps a shop or when the mimic wants something the
        // player carries. Either way it is hidden from a player the mimic works for.
        boolean keepsShop = com.lannoto.insanitywithothers.common.entity.social.ShopOffer.roleHasShop(role) && !worksFor(player);
        boolean wantsAnything = !worksFor(player) && anythingWantedFrom(player);
        pkt.hasShop = keepsShop || wantsAnything;

        pkt.isMercenary = role == MimicRole.MERCENARY;

        // quests this mimic gave that are ready to hand in
        if (m_9236_() instanceof ServerLevel sl) {
            com.lannoto.insanitywithothers.common.entity.quest.QuestManager qm
                    = com.lannoto.insanitywithothers.common.entity.quest.QuestManager.get(sl);
            // Fetch errands count what the player carries now.
            com.lannoto.insanitywithothers.common.Network.QuestPackets.refreshFetch(player);
            for (com.lannoto.insanitywithothers.common.entity.quest.Quest q
                    : qm.getActiveQuests(player.m_20148_())) {
                // Only quests handed in to this mimic (its own, or a book for its faction) that are
                // ACTIVE with their objective met are offered for hand-in. A missing title falls
                // back to "Quest".
                if (!com.lannoto.insanitywithothers.common.Network.QuestPackets.handsInTo(sl, q, this)) continue;
                if (q.getState() != com.lannoto.insanitywithothers.common.entity.quest.Quest.State.ACTIVE) continue;
                if (!q.isObjectiveMet()) continue;
                pkt.readyQuestIds.add(q.getQuestId().toString());
                pkt.readyQuestTitles.add(
                        q.getTitle() == null ? "Quest" : q.getTitle());
            }
        }

        pkt.hireCost = getHireCostPerDay(player.m_20148_());
        pkt.loyalty  = loyalty;
        pkt.daysPaid = hireDaysPaid;
        pkt.worksFree = com.lannoto.insanitywithothers.common.entity.social
                .Loyalty.worksForFree(this)
                || (!isHired() && com.lannoto.insanitywithothers.common.entity.social
                        .Loyalty.devotedTo(this, player.m_20148_()));

        if (innkeeper) {
            pkt.roomRent      = getRoomRent();
            BlockPos mine     = roomOf(player.m_20148_());
            pkt.roomIsMine    = mine != null;
            pkt.roomNightsLeft = mine == null ? 0 : nightsLeft(mine);
            // 0L stands for no room. When the mimic is not an innkeeper, the room fields are left
            // unset.
            pkt.roomPos       = mine == null ? 0L : mine.m_121878_();
        }

        pkt.relationship = getPlayerRelationship(player);
        pkt.sanity       = getSanity();
        pkt.invertedSanity = isInvertedSanity();
        pkt.mimicCoins   = getTradeBudget();        // what it has to spend

        pkt.mood   = getMood();
        pkt.angry  = isAngry(player.m_20148_());
        pkt.canAskLikes = (isHired() && player.m_20148_().equals(employerId))
                || isPlayerFriend(player);
        pkt.knowsMyTaste = knowsTasteOf(player.m_20148_());
        if (m_9236_() instanceof ServerLevel tl) {
            pkt.tasteSet = com.lannoto.insanitywithothers.common.entity.social
                    .PlayerTastes.get(tl).peek(player.m_20148_()) != null;
        }

        pkt.giftPending = hasGiftFor(player.m_20148_());
        if (pkt.giftPending) {
            pkt.giftItemId = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7981_(pendingGiftItem()).toString();
            pkt.giftCount  = pendingGiftCount();
        }

        // record the meeting in the player's roster
        if (m_9236_() instanceof ServerLevel sl) {
            com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr
                    = com.lannoto.insanitywithothers.common.entity.social.FactionManager
                    .get(sl);
            com.lannoto.insanitywithothers.common.entity.social.Faction fac
                    = mgr.getFactionOf(m_20148_());
            com.lannoto.insanitywithothers.common.entity.social.MimicRosterData
                    .get(sl)
                    .meet(player.m_20148_(), m_20148_(),
                            getBaseName(),
                            fac != null ? fac.getName() : "",
                            role.displayName,
                            getPlayerRelationship(player));
        }

        double brokerCut = com.lannoto.insanitywithothers.common.entity
                .social.MimicTradeBonus.brokerCut(player.m_20148_(), this);
        com.lannoto.insanitywithothers.common.entity.PlayerMimic broker
                = com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus
                .brokerFor(player.m_20148_(), this);
        if (broker != null && brokerCut > 0) {
            pkt.brokerName = broker.getBaseName();
            // Example: a broker cut of 0.125 shows as 13 percent.
            pkt.brokerPct  = (int) Math.round(brokerCut * 100);
        }
        
        IWOMod.LOGGER.info("[Broker] {} priced its shelf for {} — {}",
                getBaseName(), player.m_7755_().getString(),
                com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus
                        .brokerReport(player.m_20148_(), this, brokerCut));

        int rel = getPlayerRelationship(player);
        for (com.lannoto.insanitywithothers.common.entity.social.ShopOffer o
                : com.lannoto.insanitywithothers.common.entity.social.ShopOffer
                .dynamicOffersFor(this)) {
            com.lannoto.insanitywithothers.common.Network.MimicMenuPackets
                    .OpenMenu.OfferData d = new
                    com.lannoto.insanitywithothers.common.Network.MimicMenuPackets
                            .OpenMenu.OfferData();
            d.itemId = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7981_(o.item).toString();
            if (o.sellPrice > 0) {
                int list = com.lannoto.insanitywithothers.common.entity.social
                        .ShopOffer.applyAffinityWithMood(o.sellPrice, rel, getMood(),
                        true, this, o.item);
                d.sellPrice = com.lannoto.insanitywithothers.common.entity
                        .social.MimicTradeBonus.brokeredBuy(list, brokerCut);
                // The mimic's buy price starts from half the list price, using integer division (a
                // list price of 7 gives 3). That amount is brokered, then passed through
                // noRoundTripProfit together with the sell price.
                d.buyPrice  = com.lannoto.insanitywithothers.common.entity
                        .social.MimicTradeBonus.noRoundTripProfit(
                        com.lannoto.insanitywithothers.common.entity.social
                                .MimicTradeBonus.brokeredSell(list / 2, brokerCut),
                        d.sellPrice);
            } else {
                // buy-only offer
                d.sellPrice = 0;
                d.buyPrice  = com.lannoto.insanitywithothers.common.entity
                        .social.MimicTradeBonus.brokeredSell(o.buyPrice, brokerCut);
            }
            d.stock     = o.stock;
            pkt.offers.add(d);
        }

        // add buy offers for items in the player's inventory that the mimic wants
        // and that are not already on the list
        java.util.Set<Item> already = new java.util.HashSet<>();
        for (com.lannoto.insanitywithothers.common.Network.MimicMenuPackets
                .OpenMenu.OfferData o : pkt.offers) {
            already.add(net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7745_(new net.minecraft.resources.ResourceLocation(o.itemId)));
        }
        for (ItemStack st : player.m_150109_().f_35974_) {
            if (st.m_41619_()) continue;
            Item it = st.m_41720_();
            if (!already.add(it)) continue;
            if (!com.lannoto.insanitywithothers.common.entity.social.ShopOffer
                    .wantsToBuy(this, it)) continue;
            com.lannoto.insanitywithothers.common.Network.MimicMenuPackets
                    .OpenMenu.OfferData d = new
                    com.lannoto.insanitywithothers.common.Network.MimicMenuPackets
                            .OpenMenu.OfferData();
            d.itemId    = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7981_(it).toString();
            d.sellPrice = 0;
            d.buyPrice  = com.lannoto.insanitywithothers.common.entity.social
                    .MimicTradeBonus.brokeredSell(
                    com.lannoto.insanitywithothers.common.entity.social
                            .ShopOffer.buyOffer(this, it,
                            m_9236_().m_46468_() / 24000L),
                    brokerCut);
            // Offers built from the player's inventory carry no stock.
            d.stock     = 0;   
            pkt.offers.add(d);
        }
        return pkt;
    }

    /**
     * Returns null for anything that cannot be worn or held in a slot. The caller then tries the
     * debug inventory path or opens the menu.
     */
    @Nullable
    private EquipmentSlot getSlotForItem(ItemStack stack) {
        net.minecraft.world.item.Item item = stack.m_41720_();
        // Armor goes to the slot the armor item names. Swords, digging tools and bows go to the
        // main hand.
        if (item instanceof ArmorItem armor) return armor.m_40402_();

        if (item instanceof net.minecraft.world.item.SwordItem
                || item instanceof net.minecraft.world.item.DiggerItem
                || item instanceof net.minecraft.world.item.BowItem) {
            return EquipmentSlot.MAINHAND;
        }
        if (item == net.minecraft.world.item.Items.f_42740_)
            return EquipmentSlot.OFFHAND;
        return null;
    }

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
            Faction myFaction = FactionManager.get(sl).getFactionOf(this.m_20148_());
            if (myFaction != null) this.factionAtDeath = myFaction.getId();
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
            // Caught by a healer for want of a bed, so no bed is checked while it waits.
            this.caughtByHealer = reviveAt != null;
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
        if (this.m_9236_() instanceof ServerLevel sl) {
            FactionManager.get(sl).succeed(sl, this.m_20148_());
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
     * free mimic downed at its bed has its bed checked whenever the timer is a multiple of 20,
     * before the decrement, so a lost bed is noticed within 20 ticks; one a healer caught has no
     * bed to check.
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
        if (!caughtByHealer && respawnTimer % 20 == 0 && !bedStillExists()) {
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
     * Insertion-ordered, so the Students list is saved in the order the students were added.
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

    /**
     * Insertion-ordered, so BardFavourites keeps the order the favourites were added.
     */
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

    // Melody ids this bard favours, in the order they were pinned.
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

    public Set<String> getBardMelodyFavourites() { return Collections.unmodifiableSet(bardMelodyFavourites); }
    /** Toggle a song's Favourite pin. Returns the new favourited state. */
    public boolean toggleBardMelodyFavourite(String id) {
        // A null or blank id changes nothing and reports not favourited.
        if (id == null || id.isBlank()) return false;
        // Cleared on every valid toggle, in either direction.
        bardSetDone = false;
        // remove() returns false when the id was absent, so one call either unpins it (returns
        // false) or pins it at the end of the order (returns true).
        if (!bardMelodyFavourites.remove(id)) { bardMelodyFavourites.add(id); return true; }
        return false;
    }
    /** The mimic contesting this one's home; settled on the next free respawn, when a missing bed
     *  means the home is lost. */
    @Nullable private UUID homeContestedBy = null;

    // ── Healer raises (a daily budget) ───────────────────
    private long raiseDay = Long.MIN_VALUE;
    private int raisesUsed = 0;

    // Resets the raise count when a new in-game day starts.
    private void rollRaiseDay() {
        if (m_9236_() == null) return;
        // Day index is the time divided by 24000; for example 50000 is day 2. raiseDay starts at
        // Long.MIN_VALUE, so the first call always resets the count.
        long today = m_9236_().m_46468_() / 24000L;
        if (today != raiseDay) {
            raiseDay = today;
            raisesUsed = 0;
        }
    }

    public int raisesLeftToday() {
        rollRaiseDay();
        // Clamped at zero, so a budget that falls below raisesUsed reports 0 rather than a
        // negative count.
        return Math.max(0, MimicTradeBonus.healerRaisesPerDay(MimicTradeBonus.Who.of(this)) - raisesUsed);
    }

    /** Raise a downed mimic, optionally bringing it to this healer at half health. */
    public boolean raiseDowned(PlayerMimic patient, boolean toHealer) {
        if (patient == null || patient == this || !patient.isDowned()) return false;
        if (raisesLeftToday() <= 0) return false;
        if (!patient.adminRevive()) return false;
        // Counted only after the revive succeeds, so a patient that is not pending death costs no
        // raise.
        raisesUsed++;
        if (toHealer) {
            patient.m_7678_(m_20185_(), m_20186_(), m_20189_(), patient.m_146908_(), patient.m_146909_());
            // Half of max health but never under 1; for example max 20 gives 10.
            patient.m_21153_(Math.max(1.0F, patient.m_21233_() * 0.5F));
        }
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123750_, patient.m_20185_(), patient.m_20186_() + 1.0, patient.m_20189_(), 8,
                    0.4, 0.4, 0.4, 0.02);
        }
        IWOMod.LOGGER.info("[Healer] {} (lvl {}) raised {} \u2014 {}, on {}/{} hp ({} raise(s) left today)",
                getBaseName(), getLevel(), patient.getBaseName(),
                toHealer ? "brought to the healer" : "left in its own bed",
                (int) patient.m_21223_(), (int) patient.m_21233_(),
                raisesLeftToday());
        return true;
    }

    public boolean adminRevive() {
        // Only a mimic waiting to respawn can be revived; false lets raiseDowned skip counting it.
        if (!pendingDeath) return false;
        respawnTimer = 0;
        // A captive keeps its captiveState and comes back as a prisoner rather than free.
        if (captiveState.isCaptive()) {
            finishRespawnAsPrisoner();
            return true;
        }
        finishRespawnFree();
        return true;
    }

    /** Spawn a mimic back from its corpse record at the given spot; null if it could not be added. */
    @Nullable
    public static PlayerMimic reviveFromCorpse(ServerLevel level, MimicCorpseData.Corpse corpse, double x, double y,
            double z) {
        if (corpse == null || corpse.mimicId == null) return null;
        PlayerMimic m = null;
        if (corpse.type != null && !corpse.type.isEmpty()) {
            EntityType<?> t = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(corpse.type));
            if (t != null && t.m_20615_(level) instanceof PlayerMimic made) {
                m = made;
            }
        }
        // Falls back to NEUTRAL_MIMIC when the stored type is empty, unknown or does not make a
        // PlayerMimic.
        if (m == null) {
            m = new PlayerMimic(IWOMod.NEUTRAL_MIMIC.get(), level);
        }
        // A record that fails to load is logged and the revive goes on; the id and state below are
        // still applied.
        try {
            if (corpse.nbt != null && !corpse.nbt.m_128456_()) {
                m.m_20258_(corpse.nbt);
            }
        } catch (Exception e) {
            IWOMod.LOGGER.warn("[Corpse] {} had a record this build could not read ({}) \u2014 reviving it as a blank mimic under its own name",
                    corpse.name, e.toString());
        }
        // Applied after the record is read, so corpse.mimicId is the id used whatever the record
        // held.
        m.m_20084_(corpse.mimicId);
        // Reset after reading, so a record saved while down or captive comes back free and alive.
        m.pendingDeath = false;
        m.respawnTimer = 0;
        m.captiveState = CaptiveState.FREE;
        m.captorFactionId = null;
        m.m_20331_(false);
        m.m_21557_(false);
        m.m_6842_(false);
        m.m_20260_(false);
        m.m_7678_(x, y, z, m.m_146908_(), 0.0F);
        // If the mimic cannot be added, null is returned before the roster or faction is touched.
        if (!level.m_7967_(m)) return null;
        m.m_5796_();
        m.m_21153_(m.m_21233_());
        m.setLastSeenTick(level.m_46467_());
        MimicRosterData.get(level).markAlive(corpse.mimicId);
        if (corpse.factionId != null) {
            FactionManager mgr = FactionManager.get(level);
            // Rejoins its old faction only if that faction still exists.
            if (mgr.getFaction(corpse.factionId) != null) {
                mgr.addToFaction(corpse.factionId, corpse.mimicId);
                mgr.markDirty();
            }
        }
        IWOMod.LOGGER.info("[Corpse] {} ({}) revived at {} {} {} \u2014 died {} tick(s) ago, of '{}'",
                m.getBaseName(), corpse.mimicId, (int) x, (int) y,
                (int) z, level.m_46467_() - corpse.when, corpse.cause);
        level.m_8767_(ParticleTypes.f_123767_, x, y + 1.0, z, 40, 0.5, 0.8, 0.5, 0.15);
        return m;
    }

    // Equipment taken off while downed, put back on respawn.
    private final Map<EquipmentSlot, ItemStack> downedKit = new EnumMap<>(EquipmentSlot.class);

    // Downed where a healer caught it rather than at its bed.
    private boolean caughtByHealer = false;

    private void stashKit() {
        // Cleared first so items from an earlier downing cannot come back twice.
        downedKit.clear();
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack held = m_6844_(s);
            if (!held.m_41619_()) {
                // Only non-empty slots are stored, and a copy is kept, so restoreKit leaves other
                // slots as they are.
                downedKit.put(s, held.m_41777_());
                m_8061_(s, ItemStack.f_41583_);
            }
        }
    }

    private void restoreKit() {
        for (Map.Entry<EquipmentSlot, ItemStack> e : downedKit.entrySet()) {
            m_8061_(e.getKey(), e.getValue());
        }
        // Emptied after restoring, so a second restore puts nothing back.
        downedKit.clear();
    }

    private void finishRespawnFree() {
        pendingDeath = false;
        m_5796_();
        captiveState = CaptiveState.FREE;
        m_20331_(false);
        m_21557_(false);
        m_6842_(false);
        restoreKit();
        m_21153_(m_21233_());
        if (m_9236_() instanceof ServerLevel sl) {
            MimicRosterData.get(sl).markAlive(m_20148_());
        }
        setSanity(90.0F);
        // A contest is settled only on a free respawn: if the bed is gone the home is lost; the
        // contest is cleared either way.
        if (homeContestedBy != null) {
            if (!bedStillExists()) {
                loseHomeTo(null);
            }
            homeContestedBy = null;
        }
        m_20260_(false);
        if (bedPos != null) {
            // Aims at the centre of the bed block.
            m_6027_(bedPos.m_123341_() + 0.5, bedPos.m_123342_(), bedPos.m_123343_() + 0.5);
        }
        IWOMod.LOGGER.info("[PlayerMimic] Respawned free at bed {} (sanity restored)", bedPos);
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123767_, m_20185_(), m_20186_() + 1.0, m_20189_(), 20, 0.4, 0.6, 0.4, 0.1);
        }
    }

    private void finishRespawnAsPrisoner() {
        pendingDeath = false;
        m_20331_(false);
        m_21557_(false);
        m_6842_(false);
        restoreKit();
        // A prisoner returns at 60% of max health (20 gives 12), with sanity, roster, contest and
        // position left unchanged.
        m_21153_(m_21233_() * 0.6F);
        IWOMod.LOGGER.info("[PlayerMimic] Now active prisoner ({})", captiveState);
    }

    public boolean bedStillExists() {
        if (bedPos == null) return false;
        return m_9236_().m_8055_(bedPos).m_204336_(BlockTags.f_13038_);
    }

    // A bed with something over it (no open sky).
    public boolean hasShelter() {
        // Short-circuits, so bedPos is non-null whenever it is checked.
        return bedStillExists() && !m_9236_().m_45527_(bedPos);
    }

    public boolean hasBed() {
        return bedStillExists();
    }

    /** The first other faction whose home lies within 24 blocks of this mimic's bed and that is a
     *  rival or aggressive (any faction counts when this mimic has none). */
    @Nullable
    private Faction findControllingEnemyFaction(FactionManager mgr) {
        if (bedPos == null) return null;
        Faction myFaction = mgr.getFactionOf(m_20148_());
        for (Faction f : mgr.getAllFactions()) {
            // Because && binds tighter than ||, a faction is skipped when it is this mimic's own
            // faction or when it has no home at all.
            if (myFaction != null && f.getId().equals(myFaction.getId()) || !f.hasHome()) continue;
            long[] home = f.getHome();
            // Home coordinates are stored as longs and truncated to int here.
            double distSq = bedPos.m_123331_(new BlockPos((int) home[0], (int) home[1], (int) home[2]));
            // 576 is 24 squared, the 24-block radius on a squared distance.
            if (distSq < 576.0 && (myFaction == null || f.isRival(myFaction.getId()) || f.isAggressive())) {
                return f;
            }
        }
        return null;
    }

    private int getCaptorPersonality(Faction captor, FactionManager mgr) {
        // Returns 2 for an aggressive captor, otherwise 1.
        return captor.getStance() == Faction.Stance.AGGRESSIVE ? 2 : 1;
    }

    // ── Talking ───────────────────────────────────────────
    // Ends the conversation on a target, a timeout, or the player leaving (over 8 blocks away).
    private void tickTalking() {
        if (talkingToPlayer == null) return;
        // Having a target ends the conversation before the timer or distance is looked at.
        if (m_5448_() != null) {
            stopTalking();
            return;
        }
        if (talkingTimer <= 0) {
            stopTalking();
            return;
        }
        talkingTimer--;
        Player p = m_9236_().m_46003_(talkingToPlayer);
        // 64 is 8 squared, so the player may be up to 8 blocks away.
        if (p == null || p.m_213877_() || m_20280_(p) > 64.0) {
            stopTalking();
        }
    }

    public void startTalking(ServerPlayer player) {
        talkingToPlayer = player.m_20148_();
        // Counted down once per tickTalking call.
        talkingTimer = 200;
    }

    public void stopTalking() {
        talkingToPlayer = null;
        talkingTimer = 0;
    }

    public boolean isTalking() {
        return talkingToPlayer != null;
    }

    public void refreshInteractionMenu(ServerPlayer player) {
        if (player == null || player.m_213877_()) return;
        MimicMenuPackets.OpenMenu pkt = buildMenuPacket(player);
        pkt.refreshOnly = true;
        SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), pkt);
    }

    // Holds the mimic still, facing the player, while it is talking.
    private class TalkFreezeGoal extends Goal {
        TalkFreezeGoal() {
            // Claiming MOVE and LOOK keeps other goals that need either flag from running while
            // the mimic talks.
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }
        @Override public boolean m_8036_()      { return PlayerMimic.this.isTalking(); }
        @Override public boolean m_8045_() { return PlayerMimic.this.isTalking(); }
        @Override public void m_8056_() {
            PlayerMimic.this.m_21573_().m_26573_();
            PlayerMimic.this.m_21566_()
                    .m_6849_(PlayerMimic.this.m_20185_(), PlayerMimic.this.m_20186_(), PlayerMimic.this.m_20189_(), 0.0);
        }
        @Override public void m_8037_() {
            // Keep looking at the player; don't let anything path us away
            PlayerMimic.this.m_21573_().m_26573_();
            Player p = PlayerMimic.this.talkingToPlayer != null
                    ? PlayerMimic.this.m_9236_().m_46003_(PlayerMimic.this.talkingToPlayer) : null;
            if (p != null) PlayerMimic.this.m_21563_().m_24960_(p, 30.0F, 30.0F);
        }
    }

    // ── Fence / gate handling ─────────────────────────────
    // The gate this mimic opened to pass through; closed again once it has moved away.
    @Nullable private BlockPos openedGate = null;

    // While set, gate handling is left to the pen logic and tickFenceGates does nothing.
    private boolean penGateControl = false;
    public void setPenGateControl(boolean v) { this.penGateControl = v; }

    // Centre and half-size of a pen this mimic is currently working, used instead of its home pen.
    @Nullable private BlockPos activePenCenter = null;
    private int activePenHalf = 4;
    public void setActivePenCenter(@Nullable BlockPos c) { setActivePenCenter(c, 4); }
    /**
     * Half-size is at least 1; the one-argument form uses 4.
     */
    public void setActivePenCenter(@Nullable BlockPos c, int half) { this.activePenCenter = c; this.activePenHalf = Math.max(1, half); }

    private boolean raiding = false;
    public void setRaiding(boolean v) { this.raiding = v; }
    public boolean isRaiding() { return raiding; }

    public boolean isPenningNow() { return activePenCenter != null; }

    private boolean fighting = false;
    private static final int PERCH_MIN_DROP = 4;
    private static final int PERCH_WAIT_TICKS = 160;
    private static final int PERCH_MAX_STEPS = 16;
    private static final int EDGE_SCAN_RADIUS = 8;
    public void setFighting(boolean v) { this.fighting = v; }
    public boolean isFightingNow() { return fighting; }

    /** True while this mimic stands on its OWN faction's fortification.
     *  No faction / no wall = false. */
    public boolean isOnOwnWall() {
        if (!(m_9236_() instanceof ServerLevel sl)) return false;
        Faction f = FactionManager.get(sl).getFactionOf(m_20148_());
        return f != null && f.hasWall() && FactionWalls.onFortification(f, m_20183_());
    }

    /** Is the entity inside this mimic's home pen (4 blocks each way)? */
    public boolean penContains(Entity e) {
        if (penPos == null) return false;
        // Fixed 4-block box around the block centre horizontally, measured from the block's base
        // vertically.
        return Math.abs(e.m_20185_() - (penPos.m_123341_() + 0.5)) <= 4
            && Math.abs(e.m_20189_() - (penPos.m_123343_() + 0.5)) <= 4
            && Math.abs(e.m_20186_() - penPos.m_123342_()) <= 4;
    }
    /** Is this one of the mimic's own animals, which it must not push or harm? */
    public boolean isProtectedAnimal(Entity e) {
        if (!(e instanceof Animal a)) return false;
        // An animal whose m_21524_() is this mimic is protected wherever it stands.
        if (a.m_21524_() == this) return true;
        // A pen being worked takes the place of the home pen.
        if (activePenCenter != null) return insidePenBounds(activePenCenter, a, activePenHalf);
        return insidePenBounds(penPos, a, 4);
    }

    /** Horizontal +-range around {@code center}, vertical +-4. */
    private static boolean insidePenBounds(@Nullable BlockPos center, Entity e, int r) {
        return center != null
            && Math.abs(e.m_20185_() - (center.m_123341_() + 0.5)) <= r
            && Math.abs(e.m_20189_() - (center.m_123343_() + 0.5)) <= r
            && Math.abs(e.m_20186_() - center.m_123342_()) <= 4.0;
    }

    /** Does any pen-owning mimic within 12 blocks of the animal hold it in its pen? */
    public static boolean isPennedByAnyMimic(Level level, Animal a) {
        // Searches 12 blocks around the animal, and only mimics for which hasPen holds.
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class, a.m_20191_().m_82400_(12.0), PlayerMimic::hasPen))
            if (m.penContains(a)) return true;
        return false;
    }

    /** Mimics walk through one another instead of shoving. */
    private static boolean walksThrough(Entity entity) {
        return entity instanceof PlayerMimic;
    }

    @Override
    public void m_7334_(Entity entity) {
        if (isProtectedAnimal(entity) || walksThrough(entity)) return; // own stock / another mimic — never shove them
        super.m_7334_(entity);
    }

    @Override
    protected void m_7324_(Entity entity) {
        if (isProtectedAnimal(entity) || walksThrough(entity)) return;
        super.m_7324_(entity);
    }

    // Every 8 ticks, nudges this mimic away from another it overlaps; harder when it is stuck on its path.
    private void tickPersonalSpace() {
        // Runs only when the low three bits of the tick count are zero, that is once every 8
        // ticks.
        if ((f_19797_ & 7) != 0) return;
        if (m_20159_() || m_5803_() || isDowned()) return;
        // Stuck means still pathing with watchdogTimer at 40 or more.
        boolean iAmJammed = m_21573_().m_26572_() && watchdogTimer >= JAM_TICKS;
        // A mimic making progress on its path is left alone.
        if (m_21573_().m_26572_() && !iAmJammed) return;
        for (PlayerMimic other : m_9236_().m_6443_(PlayerMimic.class, m_20191_().m_82400_(0.4),
                o -> o != this && o.m_6084_())) {
            // Skips a neighbour that is pathing without being jammed, or for which m_20159_() or
            // m_5803_() holds; by precedence the jam check applies only to the pathing case.
            if (other.m_21573_().m_26572_() && other.watchdogTimer < JAM_TICKS || other.m_20159_() || other.m_5803_()) continue;
            double dx = m_20185_() - other.m_20185_(), dz = m_20189_() - other.m_20189_();
            double d = Math.sqrt(dx * dx + dz * dz);
            // Only neighbours within 0.6 blocks horizontally are pushed apart.
            if (d > 0.6) continue;
            // Two mimics at the same spot have no direction between them, so a random one is
            // picked and d is kept at least 0.01 to avoid dividing by zero.
            if (d < 0.01) { dx = f_19796_.m_188500_() - 0.5; dz = f_19796_.m_188500_() - 0.5; d = Math.max(0.01, Math.sqrt(dx * dx + dz * dz)); }
            // The push is a unit vector times this strength; for example dx 0.3, dz 0.4 gives d
            // 0.5, so a push of (0.036, 0.048) at 0.06.
            double shove = iAmJammed ? 0.18 : 0.06;
            m_5997_(dx / d * shove, 0.0, dz / d * shove);
            // At most one neighbour is handled per pass.
            break;
        }
    }

    private void tickFenceGates() {
        // Runs once every 4 ticks.
        if ((f_19797_ & 3) != 0) return; // cheap probe — every few ticks
        if (penGateControl) return;
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        // Relatch a gate we opened once we've stepped clear of it.
        if (openedGate != null) {
            BlockState st = sl.m_8055_(openedGate);
            if (!(st.m_60734_() instanceof FenceGateBlock)) { openedGate = null; }
            else if (m_20183_().m_123331_(openedGate) > 9.0) {
                // Closed only if still open, since something else may have shut it.
                if (st.m_61143_(BlockStateProperties.f_61446_)) {
                    sl.m_7731_(openedGate, st.m_61124_(BlockStateProperties.f_61446_, false), 10);
                    sl.m_5594_(null, openedGate, SoundEvents.f_11872_, SoundSource.BLOCKS, 1.0F, 1.0F);
                }
                openedGate = null;
            }
            // While a gate is tracked, no other gate is opened; only one is held open at a time.
            return;
        }
        // Only open a gate while following a path.
        if (!m_21573_().m_26572_()) return;
        BlockPos feet = m_20183_();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Looks 1 and 2 blocks ahead in each horizontal direction and opens the first closed
            // gate found.
            for (int step = 1; step <= 2; step++) {
                BlockPos p = feet.m_5484_(d, step);
                BlockState st = sl.m_8055_(p);
                if (st.m_60734_() instanceof FenceGateBlock && !st.m_61143_(BlockStateProperties.f_61446_)) {
                    sl.m_7731_(p, st.m_61124_(BlockStateProperties.f_61446_, true), 10);
                    sl.m_5594_(null, p, SoundEvents.f_11873_, SoundSource.BLOCKS, 1.0F, 1.0F);
                    openedGate = p.m_7949_();
                    return;
                }
            }
        }
    }
    private BlockPos perchLastPos = null;
    // Stair blocks still to place, one per check, so the descent is laid step by step.
    private final List<BlockPos> descentStairs = new ArrayList<>();
    // An edge found by the scan that the mimic is still walking to.
    @Nullable private BlockPos walkingToEdge = null;
    private int perchScanCooldown = 0;   // re-scan delay after a failed scan

    // Pit-trap recovery state.
    private static final int TRAP_WAIT_TICKS = 96;
    private static final int TRAP_JUMP_INTERVAL = 8;
    private BlockPos trapLastPos = null;
    /** Highest feet-Y reached while the trap check runs. */
    private int trapBestY = Integer.MIN_VALUE;

    /** In-progress pillar climb out of a pit. */
    private BuilderHelpers.PillarState pitClimb = null;
    private final List<BlockPos> pitClimbScaffold = new ArrayList<>();
    // Scaffold left behind, keyed to the tick it was recorded; broken up later by tickScaffoldCleanup.
    private final java.util.Map<BlockPos, Integer> leftoverScaffold = new java.util.LinkedHashMap<>();
    private static final int LEFTOVER_MIN_AGE = 200;
    private static final int LEFTOVER_MAX = 256;
    private int scaffoldCleanupTimer = 0;

    /** Record scaffold blocks for later cleanup (at most LEFTOVER_MAX are tracked). */
    public void leaveScaffold(java.util.Collection<BlockPos> blocks) {
        for (BlockPos p : blocks) {
            // At most 256 are tracked; once full, further blocks are dropped, and putIfAbsent
            // keeps the first recorded tick of a repeated block.
            if (leftoverScaffold.size() >= LEFTOVER_MAX) break;
            leftoverScaffold.putIfAbsent(p.m_7949_(), f_19797_);
        }
    }

    /** Every 20 ticks, while idle on the ground, breaks up to two aged scaffold blocks, highest
     *  first, skipping any column with a living entity standing on it. */
    private void tickScaffoldCleanup() {
        // The timer advances only while there is scaffold to clean.
        if (leftoverScaffold.isEmpty() || ++scaffoldCleanupTimer < 20) return;
        scaffoldCleanupTimer = 0;
        if (!(m_9236_() instanceof ServerLevel lvl)) return;
        if (!m_20096_() || isFightingNow() || isEscapingNow() || isBuildingHouse() || pitClimb != null
                || !descentStairs.isEmpty() || walkingToEdge != null) return; // busy mimics don't clean up
        java.util.List<BlockPos> due = new java.util.ArrayList<>();
        for (var e : leftoverScaffold.entrySet())
            if (f_19797_ - e.getValue() >= LEFTOVER_MIN_AGE) due.add(e.getKey());
        due.sort((a, b) -> Integer.compare(b.m_123342_(), a.m_123342_())); // highest first
        // Columns with someone standing on them are left alone for this pass.
        java.util.Set<Long> heldColumns = new java.util.HashSet<>();
        int broken = 0, examined = 0;
        for (BlockPos p : due) {
            // Per pass at most 2 blocks are broken and 16 loaded blocks examined; unloaded ones do
            // not count towards the limit.
            if (broken >= 2 || examined >= 16) break; // bounded per pass
            // The column key ignores height, so every block in one column shares it.
            long column = BlockPos.m_121882_(p.m_123341_(), 0, p.m_123343_());
            if (heldColumns.contains(column)) continue;
            if (!lvl.m_46749_(p)) {
                // Not loaded: keep it for later, but forget it once it is a day old.
                if (f_19797_ - leftoverScaffold.get(p) > 24000) leftoverScaffold.remove(p);
                continue;
            }
            examined++;
            if (!BuilderHelpers.isScaffoldMaterial(lvl.m_8055_(p))) {
                leftoverScaffold.remove(p); // gone or transformed — stop tracking
                continue;
            }
            // Looks for living entities in the space just above the block, widened by 0.3
            // sideways.
            if (!lvl.m_6443_(LivingEntity.class,
                    new AABB(p.m_7494_()).m_82377_(0.3, 0.0, 0.3),
                    LivingEntity::m_6084_).isEmpty()) {
                heldColumns.add(column);
                continue;
            }
            lvl.m_46961_(p, false);
            leftoverScaffold.remove(p);
            broken++;
        }
    }

    /** Wall the current climb follows; null when pillaring straight up. */
    @Nullable private Direction climbWallDir = null;

    /** Dig job that clears the block above the head during a climb. */
    private final DigJob escapeDig = new DigJob().forced();

    /** Remaining ticks during which the perch escape stays paused. */
    private int perchEscapePaused = 0;

    // ── Ravine trap ──
    /** Set while the mimic is trapped in a ravine; disables the mining exemption. */
    private boolean ravineTrapped = false;
    private int climbFromY = Integer.MIN_VALUE;
    /** Give-up memory: height near which a climb gave up, valid until {@link #climbBlockUntil}. */
    private int climbGiveUpY = Integer.MIN_VALUE;
    private long climbBlockUntil = 0L;

    public void pausePerchEscape(int ticks) {
        // The longer of the pending and requested pauses wins, so a shorter request never cuts an
        // existing pause short.
        perchEscapePaused = Math.max(perchEscapePaused, ticks);
    }

    public void holdEscapesForBuild(int ticks) {
        // The longer hold wins, as with pausePerchEscape.
        buildHold = Math.max(buildHold, ticks);
    }

    private boolean descentLock = false;
    private int descentLockTicks = 0;
    private static final int DESCENT_LOCK_MAX = 600;
    private static final double SWIM_THRUST = 0.022;
    private static final double SWIM_LIFT = 0.012;
    private static final int WATER_STUCK_TICKS = 200;
    private static final int WATER_SELF_TICKS = 40;
    private static final int WATER_LED_TICKS = 100;
    private static final int SHORE_RADIUS = 12;
    private static final int PUDDLE_CELLS = 4;
    private static final double SHORE_HOP = 0.42;

    /** Hold MOVE while a planned staircase is still going down in front of us. */
    private void tickDescentLock() {
        boolean want = !descentStairs.isEmpty() || walkingToEdge != null;
        // A descent that has held the lock too long is dropped.
        if (want && descentLockTicks > DESCENT_LOCK_MAX) {
            // DESCENT_LOCK_MAX is counted in calls of this method; the log treats them as ticks,
            // so 600 / 20 = 30 s.
            IWOMod.LOGGER.info("[PlayerMimic] {} gave its descent {}s and is still not down — dropping it",
                getLogName(), DESCENT_LOCK_MAX / 20);
            descentStairs.clear();
            walkingToEdge = null;
            want = false;
        }
        // The MOVE flag is changed only when the wanted state changes, and the counter runs only
        // while the lock is held.
        if (want == descentLock) {
            if (descentLock) descentLockTicks++;
            return;
        }
        if (want) f_21345_.m_25355_(Goal.Flag.MOVE);
        else      f_21345_.m_25374_(Goal.Flag.MOVE);
        descentLock = want;
        descentLockTicks = 0;
        // The call that takes the lock counts as the first.
        if (descentLock) descentLockTicks++;
    }

    private void tickHighPerchEscape() {
        // The perch check runs once every 16 ticks; this is why the countdowns below subtract 16.
        if ((this.f_19797_ & 15) != 0) return;
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        if (isCaptive() || m_21525_()
            || miningExemptionHolds()
            || isPenningNow() || isFightingNow() || isOnOwnWall()
            || standingWithEmployer() || buildHold > 0) {
            // The planned descent is dropped rather than kept, so it is planned afresh from
            // wherever the mimic stands afterwards.
            perchTicks = 0;
            descentStairs.clear();
            walkingToEdge = null;
            return;
        }
        if (perchEscapePaused > 0) {
            // This can go below zero, which still reads as not paused.
            perchEscapePaused -= 16;
            perchTicks = 0;
            descentStairs.clear();
            walkingToEdge = null;
            return;
        }
        if (perchScanCooldown > 0) perchScanCooldown -= 16;

        if (!descentStairs.isEmpty()) {
            // Place the next stair block and walk onto it.
            BlockPos next = descentStairs.remove(0);
            BlockState st = sl.m_8055_(next);
            // Only cells with no fluid that pass the open, replaceable or plant test are filled;
            // otherwise the block already there serves as the step.
            if (st.m_60819_().m_76178_()
                    && (st.m_60795_() || st.m_247087_() || BuilderHelpers.isPlant(st))) {
                sl.m_7731_(next, BuilderHelpers.scaffoldMaterial(sl, next).m_49966_(), 3);
                leaveScaffold(java.util.List.of(next));
            }
            // The target is one above the stair block, so the mimic ends up standing on it.
            m_21573_().m_26519_(
                next.m_123341_() + 0.5, next.m_123342_() + 1, next.m_123343_() + 0.5, 1.0);
            return;
        }

        BlockPos feet = m_20183_();
        if (walkingToEdge != null) {
            // Walking to a scanned edge: plan the stairs as soon as a way down
            // opens from where the mimic stands.
            Direction adj = descendDirAt(sl, feet);
            if (adj == null) {
                if (m_21573_().m_26571_()) {
                    boolean pathed = m_21573_().m_26519_(
                        walkingToEdge.m_123341_() + 0.5, walkingToEdge.m_123342_(),
                        walkingToEdge.m_123343_() + 0.5, 1.0);
                    // No path to the edge, or already there without a way down: give up the walk.
                    if (!pathed || feet.equals(walkingToEdge)) walkingToEdge = null;
                }
                return;
            }
            // At most 16 steps. walkingToEdge is cleared even when no plan comes back (null), so
            // the mimic returns to ordinary perch detection.
            List<BlockPos> stairs = BuilderHelpers.planStairsDown(sl, feet, adj, PERCH_MAX_STEPS);
            walkingToEdge = null;
            if (stairs != null) {
                descentStairs.addAll(stairs);
                IWOMod.LOGGER.info(
                    "[PlayerMimic] {} reached the edge at {} — building a {}-step staircase down {}",
                    getLogName(), feet, stairs.size(), adj);
            }
            return;
        }

        // A perch needs the same block position on two checks in a row; any movement starts the
        // count again.
        if (perchLastPos == null || !perchLastPos.equals(feet)) {
            // Moved (or first detection) — just reset the timer.
            perchLastPos = feet;
            perchTicks = 0;
            return;
        }
        // Only a mimic standing solid on dry land is perched.
        if (!m_20096_() || m_20069_()) return;

        // Only act when the navigator was recently asked for a target at least
        // four blocks below the feet.
        BlockPos wanted = (m_21573_() instanceof MimicNavigation mn)
                        ? mn.askedWithin(200) : null;
        // The target must be at least four blocks lower. With feet at Y 70, a target at Y 66
        // qualifies and one at Y 67 resets the timer.
        if (wanted == null || wanted.m_123342_() > feet.m_123342_() - 4) {
            perchTicks = 0;
            return;
        }

        // Find the open side with the shallowest drop below it.
        Direction exit = null;
        int shallowest = Integer.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.m_121945_(d);
            if (!sl.m_8055_(side).m_60795_()) continue;
            int drop = 0;
            BlockPos p = side;
            // The drop is capped at 24, so any deeper fall reads as 24.
            while (drop < 24 && sl.m_8055_(p.m_7495_()).m_60795_()) {
                p = p.m_7495_();
                drop++;
            }
            if (drop == 0) continue;                          // no drop on this side
            // A side with a 1–3 block drop means the mimic can simply step down, so the whole
            // perch resets even if another side is deep.
            if (drop < PERCH_MIN_DROP) { perchTicks = 0; return; }         // a short step down, not a perch
            if (drop < shallowest) { shallowest = drop; exit = d; }
        }
        // This runs even when no side is open (exit is null), so the wait also leads into the edge
        // scan below. 160/16 means ten qualifying checks in a row.
        perchTicks += 16;
        if (perchTicks < PERCH_WAIT_TICKS) return;     // ~8s of wanting to descend, then act
        perchTicks = 0;

        if (exit != null) {
            // Prefer building a staircase down.
            Direction dir = descendDirAt(sl, feet);
            if (dir != null) {
                List<BlockPos> stairs = BuilderHelpers.planStairsDown(sl, feet, dir, PERCH_MAX_STEPS);
                if (stairs != null) {
                    descentStairs.addAll(stairs);
                    IWOMod.LOGGER.info(
                        "[PlayerMimic] {} at edge {} — building a {}-step staircase down {}",
                        getLogName(), feet, stairs.size(), dir);
                    return;
                }
            }
            // Never step off into a pit.
            if (leadsIntoAPit(sl, feet, exit, shallowest)) {
                descentStairs.clear();
                walkingToEdge = null;
                // Logged only every 320 ticks.
                if (f_19797_ % 320 == 0) {
                    IWOMod.LOGGER.info(
                        "[PlayerMimic] {} is at the lip of a {}-block drop at {} — NOT stepping " +
                        "off {}: that is a pit, not a way down",
                        getLogName(), shallowest, feet.m_123344_(), exit);
                }
                return;
            }
            // No room for a staircase: step off the edge.
            m_7292_(new MobEffectInstance(MobEffects.f_19591_, 120, 0, false, false));
            m_21573_().m_26573_();
            // Horizontal push of 0.32 along the exit direction; the current vertical component is
            // kept.
            m_20334_(exit.m_122429_() * 0.32, m_20184_().f_82480_, exit.m_122431_() * 0.32);
            IWOMod.LOGGER.info(
                "[PlayerMimic] {} at edge {} — no room for a staircase, stepping off {} " +
                "({} block drop)", getLogName(), feet, exit, shallowest);
            return;
        }

        // No open side here — scan the surroundings for an edge to descend from.
        if (perchScanCooldown > 0) return;
        BlockPos edge = findNearestDescendableEdge(sl, feet, EDGE_SCAN_RADIUS);
        if (edge == null) {
            // At 16 ticks per check, 300 is about 19 checks.
            perchScanCooldown = 300;   // 15s before the next scan
            return;
        }
        walkingToEdge = edge;
        m_21573_().m_26519_(
            edge.m_123341_() + 0.5, edge.m_123342_(), edge.m_123343_() + 0.5, 1.0);
        IWOMod.LOGGER.info(
            "[PlayerMimic] {} stuck up on a platform at {} — walking to the edge at {} to climb down",
            getLogName(), feet, edge);
    }

    // ── Pit-trapped fail-safe ────────────────────────────────────────────────

    /** Stops the climb; scaffold walled in on three sides stays to fill the shaft, the rest is released. */
    private void endPitClimb(ServerLevel sl) {
        List<BlockPos> free = new ArrayList<>();
        int plugged = 0;
        for (BlockPos p : pitClimbScaffold) {
            int walls = 0;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // A neighbour counts as a wall when its shape at that position is not empty.
                if (!sl.m_8055_(p.m_121945_(d)).m_60812_(sl, p.m_121945_(d)).m_83281_()) walls++;
            }
            // Three or more walls means the block sits inside a shaft, so it stays in place as
            // fill.
            if (walls >= 3) {
                plugged++;
                continue;
            }
            free.add(p);
        }
        leaveScaffold(free);
        if (plugged > 0) {
            IWOMod.LOGGER.info(
                "[PlayerMimic] {} left {} block(s) of its climb in the shaft it came up — the hole stays filled",
                getLogName(), plugged);
        }
        pitClimbScaffold.clear();
        pitClimb = null;
        climbWallDir = null;
        // trapBestY goes back to Integer.MIN_VALUE so the next pit check treats the current height
        // as a new best and starts counting from zero.
        trapBestY = Integer.MIN_VALUE;
        climbFromY = Integer.MIN_VALUE;
        if (escapeDig.active()) escapeDig.cancel(sl, this);
    }

    private void tickTrappedEscape() {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        // Near its own mine shaft the escape waits until the watchdog has seen
        // the mimic stuck.
        boolean atOwnMineShaft = getMinePos() != null
            && !ravineTrapped && m_20183_().m_123314_(getMinePos(), 24.0);
        // Any of these conditions ends a climb in progress at once, on every tick, not only on
        // check ticks.
        if (isCaptive() || m_21525_()
            || miningExemptionHolds()
            || (atOwnMineShaft && watchdogTimer < MINE_WEDGE_TICKS && watchdogConsecutiveStuck == 0)
            || isPenningNow() || isFightingNow()
            || standingWithEmployer() || buildHold > 0) {
            endPitClimb(sl);
            trapTicks = 0;
            return;
        }

        // A climb is in progress.
        if (pitClimb != null) {
            BlockPos feet = m_20183_();

            // Climbing along a natural wall: aim for the top of that wall if it
            // is higher than the rim and within 32 blocks of the start.
            int stopAt = rimHeight(sl, feet);
            if (climbWallDir != null && climbFromY != Integer.MIN_VALUE) {
                BlockPos wc = feet.m_121945_(climbWallDir);
                int wallTop = BuilderHelpers.solidGroundY(
                    sl, wc.m_123341_(), wc.m_123343_());
                // Example: climb started at Y 40, rim at 50, wall top at 60 gives stopAt 61, since
                // 61-40=21 is within 32. With a wall top at 75, 76-40=36 is too far, so the rim
                // stays the target.
                if (wallTop + 1 > stopAt
                        && wallTop + 1 - climbFromY <= MAX_CLIMB_RISE
                        && !BuilderHelpers.isPlayerBuilt(sl.m_8055_(
                            new BlockPos(wc.m_123341_(), wallTop, wc.m_123343_())))) {
                    stopAt = wallTop + 1;
                }
            }
            // More than four blocks above where the climb meant to stop.
            boolean overTheRim = climbWallDir != null && climbFromY != Integer.MIN_VALUE
                              && feet.m_123342_() > stopAt + 4;
            // The climb goes on only while within 32 blocks of where it started; past that, or
            // more than four blocks over the target, it falls through to giving up.
            if (!overTheRim
                    && (climbFromY == Integer.MIN_VALUE || feet.m_123342_() - climbFromY <= MAX_CLIMB_RISE)) {
                Direction exit;
                if (climbWallDir != null) {
                    // Once out of the hole, step out toward the climbed wall.
                    boolean out = isOutOfTheHole(sl, feet);
                    exit = out && isFlatExitTo(sl, feet, climbWallDir) ? climbWallDir : null;
                    // Otherwise any flat side that leads out.
                    if (exit == null && out) {
                        Direction fe = flatExitDir(sl, feet);
                        if (fe != null && canWalkOut(sl, feet)) exit = fe;
                    }
                } else {
                    // Pillaring straight up: take a flat exit unless still
                    // walled in with no way to walk out.
                    Direction fe = flatExitDir(sl, feet);
                    exit = (fe != null && (!hasHighWall(sl, feet) || canWalkOut(sl, feet))) ? fe : null;
                }
                if (exit != null) {
                    endPitClimb(sl);
                    trapTicks = 0;
                    stepOut(feet, exit);
                    IWOMod.LOGGER.info("[PlayerMimic] {} climbed out at {} — stepping out {}",
                        getLogName(), feet, exit);
                    return;
                }
                // The climb can go no further.
                if (BuilderHelpers.climbIsStuckBlocked(pitClimb)) {
                    endPitClimb(sl);
                    return;
                }
                // A solid block above the head is dug out before climbing on.
                BlockPos cap = feet.m_6630_(2);
                BlockState capSt = sl.m_8055_(cap);
                // Only a block with no fluid that is not protected is dug. An unbreakable one ends
                // the climb instead of stalling it.
                if (capSt.m_280296_() && capSt.m_60819_().m_76178_()
                        && !BuilderHelpers.isProtectedBlock(capSt)) {
                    if (!escapeCanClear(sl, cap, capSt)) { endPitClimb(sl); return; }
                    if (escapeDig.active() && !cap.equals(escapeDig.target())) {
                        escapeDig.cancel(sl, this);   // the target changed
                    }
                    // Stand still, centred on the block, while digging.
                    if (!escapeDig.active()) escapeDig.begin(cap);
                    m_21573_().m_26573_();
                    m_20256_(m_20184_().m_82542_(0.0, 1.0, 0.0));
                    if (m_20096_()) m_6034_(feet.m_123341_() + 0.5, m_20186_(), feet.m_123343_() + 0.5);
                    escapeDig.tick(sl, this);
                    return;
                }
                m_21573_().m_26573_();
                m_20256_(m_20184_().m_82542_(0.0, 1.0, 0.0));
                if (m_20096_()) m_6034_(feet.m_123341_() + 0.5, m_20186_(), feet.m_123343_() + 0.5);
                BuilderHelpers.tickPillarClimb(sl, this, pitClimb, pitClimbScaffold, TRAP_JUMP_INTERVAL);
                return;
            }
            // Climbed too far without getting out: give up.
            IWOMod.LOGGER.warn(
                "[PlayerMimic] {} has pillared {} blocks up from {} without getting out "
              + "— abandoning the climb ({})",
                getLogName(), feet.m_123342_() - climbFromY, climbFromY,
                overTheRim ? "already over the rim at " + stopAt
                                + " — the " + climbWallDir + " wall is a cliff"
                           : "the rim reading was wrong");
            // Remember where the climb gave up so it is not retried right away.
            climbGiveUpY = feet.m_123342_();
            // 20 * 60 = 1200 ticks.
            climbBlockUntil = sl.m_46467_() + CLIMB_RETRY_BLOCK_TICKS;   // one minute
            endPitClimb(sl);
            climbFromY = Integer.MIN_VALUE;
            return;
        }

        // Pit detection runs once every 16 ticks, eight ticks after the perch check, so the two
        // never run in the same tick. A climb in progress (above) is driven every tick.
        if ((f_19797_ & 15) != 8) return;   // offset from the perch check's tick
        BlockPos feet = m_20183_();

        // trapBestY starts at Integer.MIN_VALUE, so the first check always lands here. Any rise
        // resets the trap count, so a mimic that keeps gaining height never acts.
        if (feet.m_123342_() > trapBestY) {
            // New highest point: still making progress, reset the trap state.
            trapBestY = feet.m_123342_();
            trapLastPos = feet;
            trapTicks = 0;
            pitFlatTries = 0;
            return;
        }
        trapLastPos = feet;

        if (!m_20096_() || m_20069_()) return;

        // A way up is either an open shaft or natural terrain that can be dug.
        boolean shaft = openShaftAbove(sl, feet);
        boolean digRoof = !shaft && diggableRoofAbove(sl, feet);
        boolean climbable = shaft || digRoof;
        boolean walled = hasHighWall(sl, feet);
        if (walled && climbable) {
            IWOMod.LOGGER.info(
                "[PlayerMimic] {} pit-check at {}: openShaftAbove={} digRoof={} highWall={} "
              + "flatExit={} trapTicks={}",
                getLogName(), feet, shaft, digRoof, walled, flatExitDir(sl, feet), trapTicks);
        }

        // Resetting trapBestY makes the next check start the trap state from scratch.
        if (!climbable) {
            // No way up it may take: nothing to climb.
            trapTicks = 0;
            trapBestY = Integer.MIN_VALUE;
            pitFlatTries = 0;
            return;
        }
        if (!walled) {
            trapTicks = 0;   // not walled in — not a pit
            trapBestY = Integer.MIN_VALUE;
            pitFlatTries = 0;
            return;
        }

        // ~5s at the bottom of the pit before acting.
        trapTicks += 16;
        if (trapTicks < TRAP_WAIT_TICKS) return;
        trapTicks = 0;

        Direction exit = flatExitDir(sl, feet);
        // A flat exit already tried twice doesn't lead out: climb instead.
        if (exit != null && pitFlatTries >= PIT_FLAT_TRIES) {
            IWOMod.LOGGER.info(
                "[PlayerMimic] {} has walked out {} {} time(s) at {} and is still in the pit "
              + "— climbing instead", getLogName(), exit, pitFlatTries, feet);
            exit = null;
            pitFlatTries = 0;
        }
        if (exit != null) {
            // The attempt is counted before canWalkOut and canReachSurface are checked, so two
            // checks where the walk-out is refused also switch the mimic to climbing.
            pitFlatTries++;
            // Only walk out if that actually leads to the surface.
            if (canWalkOut(sl, feet) && canReachSurface(sl, feet)) {
                stepOut(feet, exit);
                IWOMod.LOGGER.info(
                    "[PlayerMimic] {} wedged at {} with an opening {} — walking out that way",
                    getLogName(), feet, exit);
            }
            return;
        }

        if (!climbAllowedHere(sl, feet)) {
            IWOMod.LOGGER.info(
                "[PlayerMimic] {} will not pillar again at {} — a climb already gave up "
              + "near this height; it has to come down first", getLogName(), feet);
            return;
        }
        // Start pillaring straight up from here.
        pitClimb = new BuilderHelpers.PillarState();
        // climbFromY anchors the 32-block limits used while climbing.
        climbFromY = feet.m_123342_();
        climbWallDir = null;
        IWOMod.LOGGER.info("[PlayerMimic] {} trapped in a pit at {} — climbing out (pillaring up)",
            getLogName(), feet);
    }

    /** The feet are less than four blocks below the rim height. */
    private static boolean isOutOfTheHole(ServerLevel sl, BlockPos feet) {
        // Example: rim at 64 and feet at 61 gives 3, so the mimic is out; feet at 60 gives 4, so
        // it is still in the hole.
        return rimHeight(sl, feet) - feet.m_123342_() < RAVINE_DEPTH_MIN;
    }

    /** True when the block in d has room for body and head and solid, dry footing. */
    private static boolean isFlatExitTo(ServerLevel sl, BlockPos feet, Direction d) {
        BlockPos stand = feet.m_121945_(d);
        BlockState body = sl.m_8055_(stand);
        BlockState head = sl.m_8055_(stand.m_7494_());
        BlockState floor = sl.m_8055_(stand.m_7495_());
        return (body.m_60795_() || body.m_247087_())
            && (head.m_60795_() || head.m_247087_())
            && floor.m_280296_() && floor.m_60819_().m_76178_();
    }

    /** Walk two blocks out through the opening. */
    private void stepOut(BlockPos feet, Direction exit) {
        // The target is the centre of the block two steps out, e.g. x 10 facing +x gives 12.5.
        m_21573_().m_26519_(feet.m_123341_() + exit.m_122429_() * 2 + 0.5,
            feet.m_123342_(), feet.m_123343_() + exit.m_122431_() * 2 + 0.5, 1.0);
    }

    /** First horizontal side with room for body and head and solid, dry footing. */
    private static Direction flatExitDir(ServerLevel sl, BlockPos feet) {
        // The first side in HORIZONTAL order wins; what lies beyond each side plays no part in the
        // choice.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos stand = feet.m_121945_(d);
            BlockState body = sl.m_8055_(stand);
            BlockState head = sl.m_8055_(stand.m_7494_());
            BlockState floor = sl.m_8055_(stand.m_7495_());
            if ((body.m_60795_() || body.m_247087_())
                    && (head.m_60795_() || head.m_247087_())
                    && floor.m_280296_() && floor.m_60819_().m_76178_()) {
                return d;
            }
        }
        return null;
    }

    /** At least three of the four neighbours are solid one block above the feet. */
    private static boolean hasHighWall(ServerLevel sl, BlockPos feet) {
        int walls = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Checks each neighbour at head height, one above the feet.
            if (sl.m_8055_(feet.m_121945_(d).m_6630_(1)).m_280296_()) walls++;
        }
        return walls >= 3;
    }

    /** True when the blocks two to four above the feet are all open. */
    private static boolean openShaftAbove(ServerLevel sl, BlockPos feet) {
        // Starts at 2 because the feet and head cells are the body's own space. Cells with the tag
        // also count as open.
        for (int dy = 2; dy <= 4; dy++) {
            BlockState st = sl.m_8055_(feet.m_6630_(dy));
            if (!st.m_60795_() && !st.m_247087_()
                    && !st.m_204336_(BlockTags.f_13035_)) return false;
        }
        return true;
    }

    /**
     * True when the first solid block two to four above the feet is natural
     * terrain that the escape may dig through.
     */
    private static boolean diggableRoofAbove(ServerLevel sl, BlockPos feet) {
        for (int dy = 2; dy <= 4; dy++) {
            BlockPos p = feet.m_6630_(dy);
            BlockState st = sl.m_8055_(p);
            // Only the first blocking cell decides; a diggable block behind one that can't be dug
            // is never considered.
            if (st.m_60795_() || st.m_247087_()
                    || st.m_204336_(BlockTags.f_13035_)) continue;
            return isDiggableTerrain(st) && escapeCanClear(sl, p, st);
        }
        return false;
    }

    private static boolean isDiggableTerrain(BlockState st) {
        return st.m_204336_(BlockTags.f_13061_)
            || st.m_204336_(BlockTags.f_144274_)
            || st.m_204336_(BlockTags.f_13029_)
            || st.m_60734_() == Blocks.f_49994_;
    }

    /** The block is not unbreakable. */
    private static boolean escapeCanClear(ServerLevel sl, BlockPos pos, BlockState st) {
        return st.m_60800_(sl, pos) >= 0f;
    }

    /** A readable summary of what the escape checks see and what they would do. */
    public String escapeReport() {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return "not on a server level";
        BlockPos feet = m_20183_();
        boolean shaft = openShaftAbove(sl, feet);
        boolean digRoof = !shaft && diggableRoofAbove(sl, feet);
        boolean wall = hasHighWall(sl, feet);
        Direction exit = flatExitDir(sl, feet);
        boolean climbing = pitClimb != null;
        // Standing on the ground under an open shaft: look for a nearby wall to climb.
        Direction ravineWall = (shaft && m_20096_() && !m_20069_())
            ? nearestWallDir(sl, feet, 8) : null;
        // walkOut is true whenever no ravine wall was found, so canReachSurface is only consulted
        // when a wall exists.
        boolean walkOut = ravineWall == null || canReachSurface(sl, feet);
        String verdict;
        // The first matching case wins, so water and being off the ground hide every other
        // reading.
        if (m_20069_())                   verdict = "in water — water escape handles this, not the pit climb";
        else if (!m_20096_())             verdict = "not on the ground (falling) — waits until it lands";
        else if (!shaft && !digRoof)      verdict = "roofed by a build (or no shaft) — use the door, won't dig";
        else if (wall && exit != null)    verdict = "a flat way out is " + exit + " — walks out that side";
        else if (wall && digRoof)         verdict = "roofed by natural terrain — mines the ceiling and pillars up (cave escape)";
        else if (wall)                    verdict = "walled in, open shaft above — pillars straight up";
        else if (ravineWall != null && !walkOut)
                                          verdict = "boxed in an open ravine — walks to the " + ravineWall + " wall to climb out";
        else                              verdict = "open / can walk out — nothing to escape";
        return String.format(
            "feet=%s onGround=%s inWater=%s | shaft=%s digRoof=%s highWall=%s flatExit=%s | "
          + "ravineWall=%s canReachSurface=%s | climbing=%s trapTicks=%d%n  → %s",
            feet, m_20096_(), m_20069_(), shaft, digRoof, wall, exit, ravineWall, walkOut,
            climbing, trapTicks, verdict);
    }

    /**
     * True when the mimic is standing still for a reason it recognizes:
     * sleeping, a debug goal, or a trade or order that keeps it in place.
     */
    private boolean standingStillOnPurpose() {
        return m_5803_()   // sleeping
                || debugSoloGoal != null
                || tradeStandsStill();
    }
    private static final int SET_BONUS_INTERVAL = 20;
    private static final int HAZARD_GEAR_INTERVAL = 20;
    private static final int PIT_PATIENCE_TICKS = 160;

    /** True while any of the mimic's activities keeps it standing in one place. */
    private boolean tradeStandsStill() {
        if (isRestingInBed()) return true;
        // Short-circuits: the bed check runs first and later checks run only when earlier ones are
        // false.
        return isPenningNow() || isFightingNow() || isOnOwnWall() || isFishingNow() || isMindingShopNow()
                || isSittingNow() || isSpyingNow() || isAtBenchNow() || isPerformingNow() || isChattingNow()
                || isStandingPostNow() || isDiggingNow() || hiredOrderStandsStill();
    }

    /** A hired mimic on guard or stay holds still; one following holds still once within 5 blocks of its employer. */
    private boolean hiredOrderStandsStill() {
        if (!isHired()) return false;
        HireOrder o = getHireOrder();
        if (o == null) return false;
        switch (o) {
            case GUARD:
            case STAY:
                return true;
            case FOLLOW:
                if (m_9236_() instanceof ServerLevel sl && getEmployerId() != null) {
                    Player emp = sl.m_46003_(getEmployerId());
                    if (emp == null) return false;
                    double r = 5.0;
                    // Compares against r squared: 5 blocks gives 25.
                    return m_20280_(emp) <= r * r;
                }
                return false;
            default:
                return false;
        }
    }

    /** Like {@link #hiredOrderStandsStill()}, but a follower counts within 8 blocks and 3 blocks of height. */
    private boolean standingWithEmployer() {
        if (!isHired()) return false;
        HireOrder o = getHireOrder();
        if (o == null) return false;
        switch (o) {
            case GUARD:
            case STAY:
                return true;
            case FOLLOW:
                if (m_9236_() instanceof ServerLevel sl && getEmployerId() != null) {
                    Player emp = sl.m_46003_(getEmployerId());
                    if (emp == null) return false;
                    double r = 8.0;
                    // 8 blocks gives 64, and the employer's height must also be within 3 blocks.
                    return m_20280_(emp) <= r * r && Math.abs(emp.m_20186_() - m_20186_()) <= 3.0;
                }
                return false;
            default:
                return false;
        }
    }

    /** True when the mimic is at the bottom of an open shaft, walled in high, with no flat way out. */
    public boolean isWedgedInPit() {
        if (!(m_9236_() instanceof ServerLevel sl)) return false;
        if (m_20069_()) return false;
        BlockPos feet = m_20183_();
        return openShaftAbove(sl, feet) && hasHighWall(sl, feet) && flatExitDir(sl, feet) == null;
    }

    /**
     * The direction from {@code pos} over the shallowest drop of at least 4 blocks
     * that a stair can be planned down, skipping stairs that would land in a deep pit.
     */
    private static Direction descendDirAt(ServerLevel sl, BlockPos pos) {
        Direction best = null;
        int shallowest = Integer.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.m_121945_(d);
            if (!sl.m_8055_(side).m_60795_()) continue;
            // Measure the drop below the open side cell, up to 24 blocks.
            int drop = 0;
            // The drop counts air cells below the open side cell, capped at 24. Five air cells and
            // then solid gives 5; a solid block directly below gives 0.
            for (BlockPos p = side; drop < 24 && sl.m_8055_(p.m_7495_()).m_60795_(); p = p.m_7495_(), drop++) {}
            // A drop of 4 or more is required. Only a strictly shallower drop replaces the current
            // best, so ties keep the earlier direction in Direction.Plane.HORIZONTAL order.
            if (drop < PERCH_MIN_DROP || drop >= shallowest) continue;
            List<BlockPos> stairs = BuilderHelpers.planStairsDown(sl, pos, d, PERCH_MAX_STEPS);
            if (stairs == null || stairs.isEmpty()) continue;
            // The landing is the cell above the last planned stair.
            BlockPos landing = stairs.get(stairs.size() - 1).m_7494_();
            if (rimHeight(sl, landing) - landing.m_123342_() >= RAVINE_DEPTH_MIN) continue;   // the stair would end in a pit
            shallowest = drop;
            best = d;
        }
        return best;
    }

    /** The closest standable cell along the four axes, within {@code radius}, from which the mimic can stair down. */
    private static BlockPos findNearestDescendableEdge(ServerLevel sl, BlockPos from, int radius) {
        BlockPos best = null;
        int bestDist = Integer.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int i = 1; i <= radius; i++) {
                BlockPos cell = from.m_5484_(d, i);
                if (!sl.m_8055_(cell).m_60795_() || !sl.m_8055_(cell.m_7494_()).m_60795_()
                        || sl.m_8055_(cell.m_7495_()).m_60795_()) {
                    // A cell is walkable only with air at it and above it and a non-air floor. The
                    // first cell that fails ends this axis.
                    break;   // the walk along this axis is blocked or drops away
                }
                if (descendDirAt(sl, cell) != null) {
                    if (i < bestDist) {
                        bestDist = i;
                        best = cell;
                    }
                    // The first descendable cell on an axis ends that axis. Across axes the
                    // smaller step count wins, and ties keep the earlier direction.
                    break;
                }
            }
        }
        return best;
    }

    /**
     * After a build, a mimic left above the build's origin is set down on the ground
     * in front of it. Always returns true.
     */
    public boolean descendFromBuild(@Nullable BlockPos origin, int width, int depth) {
        if (origin == null) return true;
        // A mimic at or below the origin's height is left where it is. Every path returns true.
        if (m_20183_().m_123342_() <= origin.m_123342_()) return true;
        if (!(m_9236_() instanceof ServerLevel level)) return true;
        // The mimic is set down at the middle of the width and one block past the depth. For
        // example, origin (100,64,200) with width 7 and depth 9 gives x 103 (7 / 2 = 3) and z 210.
        int spotX = origin.m_123341_() + width / 2;
        int spotZ = origin.m_123343_() + depth + 1;
        int groundY = BuilderHelpers.solidGroundY(level, spotX, spotZ);
        // fromY is captured before the move for the log.
        int fromY = m_20183_().m_123342_();
        // The current path is dropped before the move so it does not lead the mimic back up.
        m_21573_().m_26573_();
        m_6021_(spotX + 0.5, groundY + 1, spotZ + 0.5);
        IWOMod.LOGGER.info("[PlayerMimic] {} finished a build up at Y={} — set down at the door ({} {} {})",
                getLogName(), fromY, spotX, groundY + 1, spotZ);
        return true;
    }

    /** How many consecutive ticks the mimic has been treading water in place. */
    private int waterTicks = 0;
    /** Where it last stood, to tell "stuck in place" from "making progress". */
    private BlockPos waterLastPos = null;
    /** Nearest shore cell being steered for. */
    private BlockPos swimTarget = null;
    /** Land further out, steered for when no bank is within 12 blocks. */
    private BlockPos farLand = null;

    /**
     * Swim out of water. The mimic follows its path while it makes progress; once it
     * is stuck it tries to fill a puddle or well it is in, then steers for the nearest
     * bank or far land, and only after 200 stuck ticks is teleported to safe ground.
     */
    private void tickSwimAssist() {
        if (!m_20069_()) {
            // State is kept while the mimic is airborne out of water, so a hop between water cells
            // does not reset the stuck count.
            if (m_20096_()) {   // grounded on land: the swim is over, reset all
                waterTicks = 0;
                waterLastPos = null;
                swimTarget = null;
                farLand = null;
            }
            return;
        }
        if (!(m_9236_() instanceof ServerLevel level)) return;
        BlockPos here = m_20183_();

        // Standing in shallow water right next to a bank: nothing to do.
        if (m_20096_() && level.m_6425_(here.m_7494_()).m_76178_()) {
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                BlockPos n = here.m_121945_(d);
                if (isShoreCell(level, n) || isShoreCell(level, n.m_7494_())) {
                    waterTicks = 0;
                    waterLastPos = null;
                    swimTarget = null;
                    farLand = null;
                    return;
                }
            }
        }

        // Count water ticks — but ONLY while it is not making progress.
        if (waterLastPos != null
                && Math.abs(here.m_123341_() - waterLastPos.m_123341_())
                + Math.abs(here.m_123343_() - waterLastPos.m_123343_()) < 3
                && here.m_123342_() < waterLastPos.m_123342_() + 2) {
            waterTicks++;
        } else {
            waterLastPos = here;
            waterTicks = 0;
        }

        // While a path is being followed and it is not stuck for long, nudge the
        // mimic toward the next waypoint.
        Path wpath = m_21573_().m_26570_();
        // While a path is active this returns before the 40-tick hand-off. So with a path, the
        // puddle, well and shore steps first run once waterTicks reaches 100, not 40.
        if (wpath != null && !wpath.m_77392_() && waterTicks < WATER_LED_TICKS) {
            net.minecraft.world.phys.Vec3 wn = wpath.m_77380_(this);
            double wdx = wn.f_82479_ - m_20185_();
            double wdz = wn.f_82481_ - m_20189_();
            double wlen = Math.sqrt(wdx * wdx + wdz * wdz);
            if (wlen > 0.001) {
                m_20256_(m_20184_().m_82520_(wdx / wlen * SWIM_THRUST, SWIM_LIFT, wdz / wlen * SWIM_THRUST));
            }
            // swimTarget is cleared so the bank is picked fresh if the path is later abandoned.
            swimTarget = null;
            return;
        }

        // Only after sustained stuckness hands off to the land search.
        if (waterTicks < WATER_SELF_TICKS) return;
        // Filling the water it is in comes before swimming away.
        if (fillPuddle(level, here)) return;
        if (fillWell(level, here)) return;
        // Aim for the nearest LAND cell, not just any non-water block.
        if (swimTarget == null || !isShoreCell(level, swimTarget)) {
            swimTarget = findShore(level, here);
            if (swimTarget != null) {
                farLand = null;
                IWOMod.LOGGER.info("[PlayerMimic] {} is adrift at {} — swimming for the bank at {}",
                        getLogName(), here, swimTarget);
            }
        }
        // No bank within 12 blocks (open water): swim for land further out. If
        // none is found, the teleport rescue below catches it after 200 ticks.
        if (swimTarget == null) {
            // Far land is searched once and reused until a reset clears it. It is not rechecked
            // like swimTarget.
            if (farLand == null) {
                farLand = findFarLand(level, here, 32);
                if (farLand != null) {
                    IWOMod.LOGGER.info("[PlayerMimic] {} is adrift at {} with no bank within {} — swimming for the land at {}",
                            getLogName(), here.m_123344_(), SHORE_RADIUS, farLand.m_123344_());
                }
            }
            if (farLand != null) {
                double dx = farLand.m_123341_() + 0.5 - m_20185_();
                double dz = farLand.m_123343_() + 0.5 - m_20189_();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 0.001) {
                    m_21573_().m_26573_();   // drop the path so it does not fight the swim
                    m_20256_(m_20184_().m_82520_(dx / len * SWIM_THRUST, SWIM_LIFT, dz / len * SWIM_THRUST));
                    m_21563_().m_24946_(farLand.m_123341_() + 0.5, farLand.m_123342_() + 1.0, farLand.m_123343_() + 0.5);
                }
            }
        }
        if (swimTarget != null) {
            double dx = swimTarget.m_123341_() + 0.5 - m_20185_();
            double dz = swimTarget.m_123343_() + 0.5 - m_20189_();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 0.001) {
                m_20256_(m_20184_().m_82520_(dx / len * SWIM_THRUST, SWIM_LIFT, dz / len * SWIM_THRUST));
                m_21563_().m_24946_(swimTarget.m_123341_() + 0.5, swimTarget.m_123342_() + 1.0, swimTarget.m_123343_() + 0.5);
            }
            // Beaching: when bumped against the shore, hop up onto the bank.
            if (len < 1.8 && this.f_19862_) {
                m_20334_(m_20184_().f_82479_, SHORE_HOP, m_20184_().f_82481_);
            }
            // Reached the bank → walk onto it and stop steering.
            if (len < 1.2 && !m_20069_()) {
                m_21573_().m_26519_(swimTarget.m_123341_() + 0.5, swimTarget.m_123342_(), swimTarget.m_123343_() + 0.5, 1.0);
                swimTarget = null;
                waterTicks = 0;
                return;
            }
        }
        // The counter is reset before the rescue is tried. If no safe ground is found, the whole
        // cycle (40, 100, 200) starts again rather than retrying every tick.
        if (waterTicks < WATER_STUCK_TICKS) return;
        waterTicks = 0;

        // Still adrift: teleport-rescue as a last resort, logged loudly.
        String why = (swimTarget == null) ? "no bank within 12 blocks" : "could not reach the bank at " + swimTarget.m_123344_();
        BlockPos shore = findNearbySafeGround(here);
        if (shore == null) return;
        m_21573_().m_26573_();
        // Unlike the build set-down, the found cell's own Y is used with no +1, since
        // findNearbySafeGround's result is taken as the stand cell.
        m_6021_(shore.m_123341_() + 0.5, shore.m_123342_(), shore.m_123343_() + 0.5);
        swimTarget = null;
        IWOMod.LOGGER.warn("[PlayerMimic] {} could not swim out at {} ({}) — teleport-rescued to {}. ⚠ This line means the swim failed.",
                getLogName(), here, why, shore);
    }

    /** A shore cell: a solid, dry floor under two cells of air. */
    private static boolean isShoreCell(ServerLevel sl, BlockPos p) {
        BlockState below = sl.m_8055_(p.m_7495_());
        // Both solid and fluid-free: a waterlogged floor does not count.
        return below.m_280296_() && below.m_60819_().m_76178_()   // solid floor under it
                && sl.m_8055_(p).m_60795_() && sl.m_8055_(p.m_7494_()).m_60795_();   // two air cells to stand in
    }

    /** The nearest shore cell within 12 blocks, searched ring by ring, or null. */
    private BlockPos findShore(ServerLevel sl, BlockPos from) {
        for (int r = 1; r <= SHORE_RADIUS; r++) {
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;   // shell of this ring only
                    for (int dy = 1; dy >= -1; dy--) {
                        BlockPos p = from.m_7918_(dx, dy, dz);
                        if (isShoreCell(sl, p)) {
                            double d = from.m_123331_(p);
                            if (d < bestD) { bestD = d; best = p; }
                        }
                    }
                }
            }
            // The first ring with any hit wins, which is not always the closest overall. A ring-3
            // corner at (3,y,3) is about 4.24 away, yet it beats a ring-4 cell at (4,y,0), which
            // is 4 away. Each ring checks 8r columns at three heights, up to 1872 cells by ring
            // 12.
            if (best != null) return best;
        }
        return null;
    }

    /**
     * Fill the well the mimic is stuck in: find a water cell within three blocks
     * that has an exit beside it, swim to it, then fill it with stone, planks, or a
     * natural block dug from beside it, and walk out. True when it acted.
     */
    private boolean fillWell(ServerLevel sl, BlockPos here) {
        if (sl.m_8055_(here).m_60819_().m_76178_()) return false;   // not in water
        if (isOnOrInABuilding(sl, here)) return false;   // never on or in a building
        // A bank right beside it means this is not a well.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            for (int dy = -1; dy <= 1; dy++) {
                if (isShoreCell(sl, here.m_121945_(d).m_6630_(dy))) return false;
            }
        }
        // The nearest water cell on this level that has an exit beside it.
        BlockPos hole = null;
        BlockPos out = null;
        // At r = 0 the mimic's own cell is tested first. The search stays on this Y level and
        // stops at the first hit in ring order.
        for (int r = 0; r <= 3 && hole == null; r++) {
            for (int dx = -r; dx <= r && hole == null; dx++) {
                for (int dz = -r; dz <= r && hole == null; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos w = here.m_7918_(dx, 0, dz);
                    if (sl.m_8055_(w).m_60819_().m_76178_()) continue;
                    BlockPos exit = wellExit(sl, w);
                    if (exit != null) {
                        hole = w;
                        out = exit;
                    }
                }
            }
        }
        if (hole == null) return false;
        // Returns true without filling, so the caller skips shore steering this tick. The hole is
        // searched again every tick as the mimic closes in. The push is twice the usual 0.022.
        if (!hole.equals(here)) {
            // Not at that cell yet: swim to it and fill on arrival.
            double dx = hole.m_123341_() + 0.5 - m_20185_();
            double dz = hole.m_123343_() + 0.5 - m_20189_();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 0.001) {
                m_21573_().m_26573_();
                m_20256_(m_20184_().m_82520_(dx / len * 0.022 * 2.0, 0.012, dz / len * 0.022 * 2.0));
                m_21563_().m_24946_(hole.m_123341_() + 0.5, hole.m_123342_() + 1.0, hole.m_123343_() + 0.5);
            }
            return true;
        }
        BlockPos stand = here.m_7494_();
        BlockState fill;
        if (getStoneCount() > 0) { fill = Blocks.f_50652_.m_49966_(); consumeStone(1); }   // stone
        else if (getWoodCount() > 0) { fill = Blocks.f_50705_.m_49966_(); consumeWood(1); }   // planks
        else {
            // No material in the pack: dig one natural, solid, dry block beside
            // the stand cell (never the one under the exit) and fill with it.
            fill = null;
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                BlockPos side = stand.m_121945_(d);
                // Digging the block under the exit would make the exit fail isShoreCell, which
                // needs a solid, dry floor.
                if (side.equals(out.m_7495_())) continue;   // keep the floor under the exit
                BlockState st = sl.m_8055_(side);
                if (st.m_60795_() || !st.m_60819_().m_76178_()) continue;
                if (!BuilderHelpers.isNaturalBlock(st) || BuilderHelpers.isPlayerBuilt(st)) continue;
                // Only blocks whose m_60800_ value lies from 0 to 50 inclusive are dug.
                if (st.m_60800_(sl, side) < 0.0F || st.m_60800_(sl, side) > 50.0F) continue;
                if (st.m_60812_(sl, side).m_83281_()) continue;
                fill = st.m_204336_(BlockTags.f_144274_) || st.m_60713_(Blocks.f_50440_)
                        ? Blocks.f_50493_.m_49966_()
                        : (st.m_204336_(BlockTags.f_13061_) ? Blocks.f_50652_.m_49966_() : st);
                // The side block is removed before the fill at the well cell is placed, so one dug
                // block yields exactly one fill.
                sl.m_46597_(side, Blocks.f_50016_.m_49966_());   // remove the dug block
                break;
            }
            if (fill == null) {
                // Logged once, on the first stuck tick that reaches here.
                if (waterTicks == 40) {
                    IWOMod.LOGGER.info("[PlayerMimic] {} is under a well at {} with nothing to fill it "
                            + "with and no ground it may dig beside it — waiting for the rescue",
                            getLogName(), here.m_123344_());
                }
                return false;   // the teleport rescue backstops this
            }
        }
        sl.m_46597_(here, fill);   // fill the water cell
        // The mimic is set on top of the new block first. Its path is then replaced by one to the
        // exit.
        m_6034_(here.m_123341_() + 0.5, stand.m_123342_(), here.m_123343_() + 0.5);
        m_21573_().m_26573_();
        // Then walk out onto the exit.
        m_21573_().m_26519_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5, 1.0);
        sl.m_5594_(null, here, net.minecraft.sounds.SoundEvents.f_11996_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.7F, 1.0F);
        waterTicks = 0;
        swimTarget = null;
        IWOMod.LOGGER.info("[PlayerMimic] {} filled the well it was floating in at {} and steps out onto {}",
                getLogName(), here.m_123344_(), out.m_123344_());
        return true;
    }

    /**
     * The exit that makes a well fillable: the cell above the water must be open and
     * dry with two cells of air above it, and a shore cell must lie a step up beside
     * it. Returns the shore cell, or null.
     */
    private static BlockPos wellExit(ServerLevel sl, BlockPos w) {
        BlockPos stand = w.m_7494_();
        // The stand cell must have an empty m_60812_ shape and no fluid.
        if (!sl.m_8055_(stand).m_60812_(sl, stand).m_83281_()
                || !sl.m_8055_(stand).m_60819_().m_76178_()) return null;   // not open / not dry
        if (!sl.m_8055_(stand.m_7494_()).m_60795_()
                || !sl.m_8055_(stand.m_6630_(2)).m_60795_()) return null;   // no headroom
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            // The exit is one block higher than the stand cell, beside it.
            BlockPos up = stand.m_121945_(d).m_7494_();
            if (isShoreCell(sl, up)) return up;
        }
        return null;
    }

    /**
     * Fill a small puddle the mimic is standing in with stone, else planks, and
     * step onto it. True when it filled the cell.
     */
    private boolean fillPuddle(ServerLevel sl, BlockPos here) {
        if (isOnOrInABuilding(sl, here)) return false;   // never on or in a building
        // Count the fluid cells in the 3×3×3 block around it.
        int cells = 0;
        // All 27 cells are counted, including its own. The own cell plus three wet neighbours
        // makes 4 and still fills; a fifth wet cell refuses.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = -1; dy <= 1; dy++)
                    if (!sl.m_8055_(here.m_7918_(dx, dy, dz)).m_60819_().m_76178_()) cells++;
        if (cells > PUDDLE_CELLS) return false;   // more than a puddle
        // Checked after the count, so a dry cell surrounded by up to 4 fluid cells is also
        // refused.
        if (sl.m_8055_(here).m_60819_().m_76178_()) return false;   // not in water
        BlockState fill;
        // Stone is used before planks, and exactly one item is spent.
        if (getStoneCount() > 0) { fill = Blocks.f_50652_.m_49966_(); consumeStone(1); }   // stone
        else if (getWoodCount() > 0) { fill = Blocks.f_50705_.m_49966_(); consumeWood(1); }   // planks
        else return false;
        sl.m_46597_(here, fill);
        // The mimic is lifted onto the block it just placed.
        m_6034_(here.m_123341_() + 0.5, here.m_123342_() + 1.0, here.m_123343_() + 0.5);
        sl.m_5594_(null, here, net.minecraft.sounds.SoundEvents.f_11996_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.7F, 1.0F);
        waterTicks = 0;
        swimTarget = null;
        IWOMod.LOGGER.info("[PlayerMimic] {} filled the puddle it was standing in at {}", getLogName(), here);
        return true;
    }

    /**
     * Suffocation rescue: a mimic stuck inside a block is moved to the nearest
     * open pocket within 4 blocks.
     */
    private void tickSuffocationRescue() {
        if (!m_5830_()) return;
        if (!(m_9236_() instanceof ServerLevel level)) return;
        BlockPos was = m_20183_();
        BlockPos rescue = findNearestAirPocket(level, was, 4);
        if (rescue == null) return;
        m_6021_(rescue.m_123341_() + 0.5, rescue.m_123342_(), rescue.m_123343_() + 0.5);
        IWOMod.LOGGER.warn("[PlayerMimic] {} was sealed inside a wall at {} — rescued to {}",
                getLogName(), was, rescue);
    }

    /** Nearest block position with the 2-air + solid-floor test, within radius. */
    @Nullable
    private BlockPos findNearestAirPocket(ServerLevel level, BlockPos from, int radius) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.m_121940_(from.m_7918_(-radius, -radius, -radius),
                from.m_7918_(radius, radius, radius))) {
            if (level.m_8055_(p).m_60795_()
                    && level.m_8055_(p.m_7494_()).m_60795_()
                    && !level.m_8055_(p.m_7495_()).m_60795_()) {
                double d = p.m_123331_(from);
                if (d < bestDist) {
                    bestDist = d;
                    best = p.m_7949_();
                }
            }
        }
        return best;
    }

    /**
     * Self-extinguish: a burning mimic with a water bucket spends it, keeps the
     * empty bucket, and puts itself out.
     */
    private void tickSelfExtinguish() {
        if (!m_6060_()) return;
        if (inventory.count(Items.f_42447_) <= 0) return;
        // The water bucket is spent before the empty one is added. This runs only while m_6060_
        // holds and a water bucket is present.
        inventory.consume(Items.f_42447_, 1);
        inventory.add(Items.f_42446_, 1);
        m_20095_();
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_5594_(null, m_20183_(), SoundEvents.f_11914_,
                    SoundSource.NEUTRAL, 0.7F, 1.0F);
        }
        IWOMod.LOGGER.info("[PlayerMimic] {} used a water bucket to put itself out", getLogName());
    }

    /** Water placed to break a fall, to be scooped back up on landing. */
    private BlockPos mlgWaterPos = null;

    /**
     * Water-bucket fall breaking: while falling fast, place water on the ground
     * within 4 blocks below, then pick it back up once landed or in water.
     */
    private void tickMlgWaterBucket() {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // While placed water is pending, no new placement happens. The bucket swap only happens if
        // the cell still holds the water block; the position is cleared either way.
        if (mlgWaterPos != null) {
            if (m_20096_() || m_20069_()) {
                if (level.m_8055_(mlgWaterPos).m_60713_(Blocks.f_49990_)) {
                    level.m_7731_(mlgWaterPos, Blocks.f_50016_.m_49966_(), 3);
                    inventory.add(Items.f_42447_, 1);
                    inventory.consume(Items.f_42446_, 1);
                }
                mlgWaterPos = null;
            }
            return;
        }
        if (m_20096_()) return;
        // Needs f_19789_ of at least 3 and a vertical component f_82480_ below -0.5.
        if (f_19789_ < 3.0F) return;
        if (m_20184_().f_82480_ >= -0.5) return;
        if (inventory.count(Items.f_42447_) <= 0) return;
        BlockPos feet = m_20183_();
        // Scans 1 to 4 blocks below the feet, and the first non-air, fluid-free block is the
        // ground. With feet at Y 70 and ground at 67, water goes at 68. Ground directly under the
        // feet puts water in the feet cell. The scan ends at the first ground whether or not water
        // was placed.
        for (int dy = 1; dy <= 4; dy++) {
            BlockPos check = feet.m_6625_(dy);
            BlockState state = level.m_8055_(check);
            if (!state.m_60819_().m_76178_()) return;   // falling into fluid already
            if (state.m_60795_()) continue;
            BlockPos landing = check.m_7494_();
            if (level.m_8055_(landing).m_60795_()) {
                level.m_7731_(landing, Blocks.f_49990_.m_49966_(), 3);
                inventory.consume(Items.f_42447_, 1);
                inventory.add(Items.f_42446_, 1);
                mlgWaterPos = landing;
                IWOMod.LOGGER.info("[PlayerMimic] {} MLG water-bucketed a fall at {}", getLogName(), landing);
            }
            return;
        }
    }

    /**
     * The first dry land surface found on rings 13 to {@code max} blocks out, within
     * 4 blocks of the current height; returns the cell above it, or null. Only used
     * once the 12-block bank search has failed.
     */
    private static BlockPos findFarLand(ServerLevel sl, BlockPos from, int max) {
        for (int r = 13; r <= max; r++) {
            // 24 samples at 15° steps on each ring, starting at +X (angle 0 gives x + r, z
            // unchanged) and turning toward +Z. Rings 13 to 32 make 480 samples in all.
            for (int i = 0; i < 24; i++) {
                double a = i * (Math.PI * 2.0 / 24.0);
                int x = from.m_123341_() + (int) Math.round(Math.cos(a) * r);
                int z = from.m_123343_() + (int) Math.round(Math.sin(a) * r);
                // Columns failing the m_46749_ check are skipped.
                if (!sl.m_46749_(new BlockPos(x, from.m_123342_(), z))) continue;
                // The heightmap value minus 1 is the top block of the column.
                int top = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                BlockPos p = new BlockPos(x, top, z);
                if (!sl.m_8055_(p).m_60819_().m_76178_()) continue;   // still water
                if (Math.abs(top - from.m_123342_()) > 4) continue;   // too far above or below
                return p.m_7494_();                                   // the dry stand cell
            }
        }
        return null;
    }

    // pit escape: walls that could not be reached, and progress toward the current wall cell
    private final java.util.EnumSet<net.minecraft.core.Direction> hugFailed
            = java.util.EnumSet.noneOf(net.minecraft.core.Direction.class);
    @Nullable private net.minecraft.core.BlockPos hugTarget = null;
    private int hugBest = Integer.MAX_VALUE;
    private int hugTries = 0;
    @Nullable private BlockPos innOrigin = null;
    /**
     * Keyed by the bed position long saved under "Bed". playerRooms and nightsPaid use the same
     * key.
     */
    private final Map<Long, UUID> rentedRooms = new HashMap<>();
    private int rentTimer = 0;
    /** Per-room rent arrears: bed-foot → days behind. */
    private final Map<Long, Integer> roomArrears = new HashMap<>();
    /** Rooms where a guest slept but hasn't paid yet. Key: bed-foot. */
    private final Set<Long> rentDue = new HashSet<>();

    public java.util.List<String> stallReport() {
        return stallWatch.reportNow(this);
    }

    /** Once a second, applies the effect of every armor set bonus the mimic wears enough pieces of. */
    private void tickSetBonuses() {
        if (!(m_9236_() instanceof ServerLevel)) {
            return;
        }
        List<ModCompat.SetBonus> bonuses = ModCompat.setBonuses();
        if (bonuses.isEmpty()) {
            return;
        }
        if (f_19797_ % SET_BONUS_INTERVAL != 0) {
            return;
        }
        for (ModCompat.SetBonus b : bonuses) {
            int amp = ModCompat.mimicAmplifier(b.amplifier(), b.drawback());
            // A negative amplifier means this bonus is not applied to mimics at all.
            if (amp < 0 || wornPiecesOf(b.tier()) < b.minPieces()) {
                continue;
            }
            // The effect lasts 60 ticks while it is refreshed every 20, so it never lapses while
            // the set is worn and runs out within three seconds after pieces come off.
            m_7292_(new MobEffectInstance(b.effect(), 60, amp, false, false));
        }
    }

    /** Once a second, fills empty armor slots that the current hazards demand. */
    private void tickHazardGear() {
        if (!(m_9236_() instanceof ServerLevel world)) {
            return;
        }
        if (!ModCompat.anyHazards()) {
            return;
        }
        if (f_19797_ % HAZARD_GEAR_INTERVAL != 0) {
            return;
        }
        MimicInventory inv = getInventory();
        // A missing inventory counts as owning nothing.
        EnumSet<EquipmentSlot> slots = ModCompat.demandedSlots(this, it -> inv != null && inv.count(it) > 0);
        // Faction members also cover their head, but only while some hazard is active, because of
        // the early return above.
        if (keepsHeadCovered(world)) {
            slots.add(EquipmentSlot.HEAD);
        }
        for (EquipmentSlot slot : slots) {
            // Occupied slots are never swapped, only empty ones filled.
            if (!m_6844_(slot).m_41619_()) {
                continue;
            }
            coverSlot(world, slot);
        }
    }

    private boolean keepsHeadCovered(ServerLevel world) {
        return FactionManager.get(world).getFactionOf(m_20148_()) != null;
    }

    /** Wears the best owned piece for the slot, crafting a leather one if none is owned. */
    private boolean coverSlot(ServerLevel world, EquipmentSlot slot) {
        MimicInventory inv = getInventory();
        if (inv == null) {
            return false;
        }
        if (wearBestOwnedFor(inv, slot)) {
            return true;
        }
        Item leather = leatherFor(slot);
        if (leather == null) {
            return false;
        }
        if (!MimicCrafting.craftChain(inv, world, leather, 2)) {
            return false;
        }
        return wearBestOwnedFor(inv, slot);
    }

    private boolean wearBestOwnedFor(MimicInventory inv, EquipmentSlot slot) {
        int bestIdx = -1;
        // Starting at -1 lets a piece scoring 0 qualify; ties keep the earliest slot because the
        // comparison is strict.
        int bestScore = -1;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() instanceof ArmorItem armor && armor.m_40402_() == slot) {
                int score = GearScore.armor(s, GearScore.tasteOf(this));
                if (score > bestScore) {
                    bestScore = score;
                    bestIdx = i;
                }
            }
        }
        if (bestIdx < 0) {
            return false;
        }
        // Only one item is taken from the chosen stack, so the rest stays in the inventory.
        ItemStack piece = inv.m_8020_(bestIdx).m_41620_(1);
        m_8061_(slot, piece);
        return true;
    }

    /**
     * Slots other than the four armor slots get null, which makes coverSlot give up.
     */
    private Item leatherFor(EquipmentSlot slot) {
        switch (slot) {
            case HEAD:
                return Items.f_42407_;
            case CHEST:
                return Items.f_42408_;
            case LEGS:
                return Items.f_42462_;
            case FEET:
                return Items.f_42463_;
            default:
                return null;
        }
    }

    private int wornPiecesOf(String tierName) {
        // gearTiers wins; wornSets is only consulted when that count is zero.
        int n = countWorn(ModCompat.gearTiers(), tierName);
        if (n > 0) {
            return n;
        }
        return countWorn(ModCompat.wornSets(), tierName);
    }

    /** Counts worn pieces of the first tier with the given name. */
    private int countWorn(List<ModCompat.GearTier> from, String tierName) {
        // Only the first tier with this name counts; a tier lacking a piece can reach at most
        // three.
        for (ModCompat.GearTier t : from) {
            if (!t.name().equals(tierName)) {
                continue;
            }
            int n = 0;
            if (t.helmet() != null && m_6844_(EquipmentSlot.HEAD).m_150930_(t.helmet())) {
                n++;
            }
            if (t.chest() != null && m_6844_(EquipmentSlot.CHEST).m_150930_(t.chest())) {
                n++;
            }
            if (t.legs() != null && m_6844_(EquipmentSlot.LEGS).m_150930_(t.legs())) {
                n++;
            }
            if (t.boots() != null && m_6844_(EquipmentSlot.FEET).m_150930_(t.boots())) {
                n++;
            }
            return n;
        }
        return 0;
    }

    private void tickWatchdog() {
        BlockPos currentPos = m_20183_();
        // Each stand-down case also moves watchdogLastPos here, so a stall is timed from where
        // normal work resumes.
        if (m_5803_()) {
            watchdogTimer = 0;
            watchdogLastPos = currentPos;
            watchdogConsecutiveStuck = 0;
            watchdogWarnPos = null;
            return;
        }
        if (tradeStandsStill()) {
            watchdogTimer = 0;
            watchdogLastPos = currentPos;
            watchdogConsecutiveStuck = 0;
            watchdogWarnPos = null;
            return;
        }
        if (buildHold > 0) {
            watchdogTimer = 0;
            watchdogLastPos = currentPos;
            watchdogConsecutiveStuck = 0;
            watchdogWarnPos = null;
            return;
        }
        if (debugSoloGoal != null) {
            watchdogTimer = 0;
            watchdogLastPos = currentPos;
            watchdogConsecutiveStuck = 0;
            watchdogWarnPos = null;
            return;
        }
        // Stuck means the same block as on the previous call; the first call never counts as stuck
        // because watchdogLastPos starts null.
        boolean physicallyStuck = watchdogLastPos != null && watchdogLastPos.equals(currentPos);
        if (!physicallyStuck) {
            watchdogTimer = 0;
            watchdogLastPos = currentPos;
            // moved: forget the escalation once the last nudge is old or far away
            if (watchdogWarnPos == null || f_19797_ - watchdogWarnAt > WATCHDOG_RELAPSE_TICKS
                    || currentPos.m_123331_(watchdogWarnPos) > WATCHDOG_RELAPSE_SQ) {
                watchdogConsecutiveStuck = 0;
                watchdogWarnPos = null;
            }
            return;
        }
        // standing still with nothing to do is idling, not being stuck
        if (m_21573_().m_26571_() && !m_21566_().m_24995_() && onlyIdleGoalsRunning()) {
            watchdogTimer = 0;
            watchdogConsecutiveStuck = 0;
            watchdogWarnPos = null;
            // lastIdleNoticeAt starts far in the past, so the first idle notice is logged at once
            // and later ones at most every 12000 ticks.
            if (f_19797_ - lastIdleNoticeAt > 12000) {
                lastIdleNoticeAt = f_19797_;
                IWOMod.LOGGER.info("[PlayerMimic] {} has nothing to do and stands idle at {} (role={}, tier={}, wood={}, stone={}, axe={}, pick={}, wants={}, houseWants={})",
                        getLogName(), currentPos, getRole(), getHouseTier(),
                        getWoodCount(), getStoneCount(),
                        !getBestAxe().m_41619_(), hasPickaxe(),
                        getWantedMaterial() == null ? "-" : getWantedMaterial(), buildWants == null ? "-" : buildWants);
            }
            return;
        }
        watchdogTimer++;
        // 600 stuck calls in a row trigger a nudge, then the count starts again.
        if (watchdogTimer < WATCHDOG_TICKS) {
            return;
        }
        watchdogTimer = 0;
        watchdogConsecutiveStuck++;
        watchdogWarnPos = currentPos;
        watchdogWarnAt = f_19797_;
        StringBuilder running = new StringBuilder();
        for (WrappedGoal w : f_21345_.m_25386_().toList()) {
            if (running.length() > 0) {
                running.append('+');
            }
            running.append(w.m_26015_().getClass().getSimpleName());
        }
        // Role and stock details are only logged when no goal runs, to show why nothing was
        // picked.
        String idleWhy = "";
        if (running.length() == 0) {
            idleWhy = ", role=" + getRole() + " tier=" + getHouseTier() + " wood=" + getWoodCount() + " stone="
                    + getStoneCount() + " axe=" + !getBestAxe().m_41619_() + " pick=" + hasPickaxe() + " minesToday="
                    + minesRatherThanBuildsToday() + " hired=" + isHired() + " auton=" + autonomyAllowed() + " wants="
                    + (getWantedMaterial() == null ? "-" : getWantedMaterial()) + " houseWants="
                    + (buildWants == null ? "-" : buildWants) + " sanity=" + (int) getSanity();
        }
        String mineLeg = "";
        // If several MineGoals run, the last one found is reported.
        for (WrappedGoal w : f_21345_.m_25386_().toList()) {
            if (w.m_26015_() instanceof MineGoal mg) {
                mineLeg = ", mineLeg=" + mg.phaseName() + (mg.isBreakingBlock() ? "(digging)" : "");
            }
        }
        IWOMod.LOGGER.warn("[PlayerMimic] {} watchdog triggered at {} (wood={}, building={}, house={}, resumeIdx={}, consecutiveStuck={}, running={}, navIdle={}{})",
                getLogName(), currentPos, getWoodCount(), buildingHouse, housePos,
                buildResumeIndex, watchdogConsecutiveStuck,
                running.length() == 0 ? "(nothing)" : running, m_21573_().m_26571_(),
                mineLeg + idleWhy);
        buildingHouse = false;
        // Steps the build progress back four places so a retry re-places the last few steps; 10
        // becomes 6, while 0 to 4 are left as they are.
        if (buildResumeIndex > 4) {
            buildResumeIndex -= 4;
        }
        // Only clears buildOrigin when there is no wood, house or resume point left to continue
        // from.
        if (getWoodCount() == 0 && housePos == null && buildResumeIndex < 0) {
            buildOrigin = null;
            IWOMod.LOGGER.info("[PlayerMimic] Watchdog: full reset \u2014 will chop trees fresh");
        }
        m_21573_().m_26573_();
        for (WrappedGoal wrapped : f_21345_.m_25386_().toList()) {
            wrapped.m_8041_();
        }
        // repeated stalls: teleport to nearby safe ground instead of nudging again
        if (watchdogConsecutiveStuck >= 2) {
            BlockPos rescue = findNearbySafeGround(currentPos);
            if (rescue != null) {
                if (buildingHouse || buildOrigin != null) {
                    buildOrigin = null;
                    buildResumeIndex = -1;
                    IWOMod.LOGGER.info("[PlayerMimic] Watchdog: abandoning current build attempt after repeated teleport rescue");
                }
                for (WrappedGoal wrapped : f_21345_.m_25386_().toList()) {
                    if (wrapped.m_26015_() instanceof MineGoal mineGoal) {
                        // The abandon flag must be set before the stop call below, so that stop
                        // sees it.
                        mineGoal.forceAbandonNextStop();
                    }
                    wrapped.m_26015_().m_8041_();
                }
                m_6021_(rescue.m_123341_() + 0.5, rescue.m_123342_(), rescue.m_123343_() + 0.5);
                IWOMod.LOGGER.warn("[PlayerMimic] Watchdog: teleport rescue to {} after {} failed nudges", rescue,
                        watchdogConsecutiveStuck);
                watchdogConsecutiveStuck = 0;
                watchdogWarnPos = null;
                // The next stuck check measures from the rescue spot, not the old position.
                watchdogLastPos = rescue;
                watchdogLastRescue = rescue.m_7949_();
                watchdogLastRescueAt = m_9236_().m_46467_();
                return;
            }
        }
        watchdogLastPos = currentPos;
        // small random hop to shake loose
        m_20334_((f_19796_.m_188500_() - 0.5) * 0.15, 0.15, (f_19796_.m_188500_() - 0.5) * 0.15);
    }

    /** Once a day, frees rooms whose tenant sleeps elsewhere and marks the rest as due. */
    private void tickInnkeeper() {
        if (!innkeeper || innOrigin == null) {
            return;
        }
        if (!(m_9236_() instanceof ServerLevel world)) {
            return;
        }
        // 24000 calls make one game day at one call per tick.
        if (++rentTimer < 24000) {
            return;
        }
        rentTimer = 0;
        // Rooms to free are gathered first and removed after the loop, because removing from
        // rentedRooms while iterating its entry set would throw.
        List<Long> toFree = new ArrayList<>();
        for (Map.Entry<Long, UUID> e : rentedRooms.entrySet()) {
            UUID renter = e.getValue();
            // Rooms held by the innkeeper itself are never freed or charged.
            if (renter.equals(m_20148_())) {
                continue;
            }
            Entity ent = world.m_8791_(renter);
            // Only a loaded, living PlayerMimic tenant is judged; any other renter keeps the room
            // and is not marked due.
            if (ent instanceof PlayerMimic tenant && tenant.m_6084_()) {
                BlockPos bed = BlockPos.m_122022_(e.getKey());
                if (!bed.equals(tenant.getBedPos())) {
                    toFree.add(e.getKey());
                    continue;
                }
                rentDue.add(e.getKey());
            }
        }
        // Freeing a room also drops its due flag and arrears so no stale debt follows the room to
        // the next tenant.
        for (Long k : toFree) {
            rentedRooms.remove(k);
            rentDue.remove(k);
            roomArrears.remove(k);
        }
    }
    private int ravineBestY = Integer.MIN_VALUE;
    private static final int RAVINE_DEPTH_MIN = 4;
    private static final int MAX_CLIMB_RISE = 32;
    /** One minute at 20 ticks per second. */
    private static final long CLIMB_RETRY_BLOCK_TICKS = 20 * 60;

    /** True when an escape climb may be started at {@code feet}: no give-up is
     *  remembered, it has expired, or the mimic is well below the give-up height. */
    private boolean climbAllowedHere(ServerLevel world, BlockPos feet) {
        if (climbGiveUpY == Integer.MIN_VALUE) return true;
        // An expired give-up is forgotten here, so later calls take the first branch.
        if (world.m_46467_() >= climbBlockUntil) { climbGiveUpY = Integer.MIN_VALUE; return true; }
        // With a give-up at Y 60, a climb may start at Y 55 or lower but not at 56 or higher until
        // the block expires.
        return feet.m_123342_() < climbGiveUpY - 4;
    }

    /** Currently escaping from a ravine. */
    public boolean isEscapingNow() { return ravineTrapped; }

    public boolean isDownAHole() {
        // Always false outside a server level.
        if (!(m_9236_() instanceof ServerLevel world))
            return false;
        return !isOutOfTheHole(world, m_20183_());
    }

    private int vehicleIdleTicks = 0;
    private UUID vehicleRidden = null;

    public void setVehicleIdleTicks(int v) {
        vehicleIdleTicks = v;
    }

    public int bumpVehicleIdleTicks() {
        return ++vehicleIdleTicks;
    }

    /** Records the ridden vehicle; a different one (or none) restarts the idle clock. */
    public void noteVehicle(@Nullable java.util.UUID id) {
        // The same vehicle keeps its idle count; leaving or switching vehicles restarts it.
        if (id == null || !id.equals(vehicleRidden)) {
            vehicleRidden = id;
            vehicleIdleTicks = 0;
        }
    }
    private static final int RIM_SAMPLE_RADIUS = 14;
    private static final int RIM_DEPTH_MIN = 3;

    private void escapeReadingUnclear() {
        // Unclear readings wind the wait down by one check's worth instead of clearing it, so a
        // brief odd reading does not undo a nearly finished wait; 160 needs 20 unclear checks to
        // reach zero.
        pitTicks = Math.max(0, pitTicks - 8);
        if (pitTicks == 0)
            ravineTrapped = false;
    }

    private void tickVehicle() {
        if (!(m_9236_() instanceof ServerLevel world))
            return;
        Entity vh = m_20202_();
        if (!Vehicles.isVehicle(vh)) {
            noteVehicle(null);
            return;
        }
        noteVehicle(vh.m_20148_());
        String why = Vehicles.dismountReason(world, this, vh);
        if (why != null)
            Vehicles.dismount(this, why);
    }

    private void tickRavineEscape() {
        if (!(m_9236_() instanceof ServerLevel world))
            return;
        // cheap throttle: runs every 8 ticks
        if ((f_19797_ & 7) != 0)
            return;

        if (isCaptive() || miningExemptionHolds() || isPenningNow()
                || isFightingNow() || isOnOwnWall() || standingWithEmployer()
                || buildHold > 0) {
            pitTicks = 0;
            ravineTrapped = false;
            ravineBestY = Integer.MIN_VALUE;
            return;
        }
        // Already climbing out of a pit: leave it alone.
        if (pitClimb != null) {
            pitTicks = 0;
            return;
        }
        BlockPos feet = m_20183_();
        if (!m_20096_() || m_20069_())
            return;
        if (!openShaftAbove(world, feet)) {
            if (!diggableRoofAbove(world, feet)) {
                escapeReadingUnclear();
                return;
            }
        }
        // Logs once every 160 ticks, which is every 20th check.
        if (f_19797_ % 160 == 0) {
            Direction wd = nearestWallDir(world, feet, 4);
            if (wd != null) {
                int rim = rimHeight(world, feet);
                IWOMod.LOGGER.info("[Escape] {} ravine-check at {}: wall={} built={} rim={} below={} bestY={} waited={}/{} trapped={}",
                        getLogName(), feet.m_123344_(), wd, nearestWallIsBuilt(world, feet),
                        rim, rim - feet.m_123342_(),
                        ravineBestY == Integer.MIN_VALUE ? "-" : Integer.valueOf(ravineBestY),
                        pitTicks, PIT_PATIENCE_TICKS, ravineTrapped);
            }
        }
        if (nearestWallDir(world, feet, 4) == null) {
            escapeReadingUnclear();
            return;
        }
        if (nearestWallIsBuilt(world, feet)) {
            escapeReadingUnclear();
            return;
        }
        // The pit criterion: the surrounding ground rim lies well above us.
        int escRim = rimHeight(world, feet);
        // Leaving pit depth clears the failed-wall memory too, so every wall is tried again in the
        // next pit.
        if (escRim - feet.m_123342_() < RAVINE_DEPTH_MIN) {
            pitTicks = 0;
            ravineTrapped = false;
            ravineBestY = Integer.MIN_VALUE;
            hugFailed.clear();
            hugTarget = null;
            return;
        }
        // Still gaining height: not trapped.
        if (feet.m_123342_() > ravineBestY) {
            ravineBestY = feet.m_123342_();
            pitTicks = 0; ravineTrapped = false;
            return;
        }
        if (!ravineTrapped) {
            ravineTrapped = true;
            IWOMod.LOGGER.info("[PlayerMimic] {} is boxed in at {} \u2014 cannot reach the surface; dropping other work and looking for a wall to climb", getLogName(), feet);
        }
        // Each check stands for 8 ticks, so reaching 160 takes 20 checks in a row with no new best
        // height.
        pitTicks += 8;
        if (pitTicks < PIT_PATIENCE_TICKS)
            return;
        net.minecraft.core.Direction wallDir = climbableWallDir(world, feet, 8, hugFailed);
        if (wallDir != null) {
            // Walk to the wall cell first, then climb from there.
            net.minecraft.core.BlockPos hug = wallHugCell(world, feet, wallDir);
            if (hug != null && !feet.equals(hug)) {
                if (!hug.equals(hugTarget)) {
                    hugTarget = hug;
                    hugBest = Integer.MAX_VALUE;
                    hugTries = 0;
                    IWOMod.LOGGER.info("[PlayerMimic] {} trapped in a ravine at {} \u2014 walking to the {} wall to climb out",
                            getLogName(), feet, wallDir);
                }
                // Horizontal Manhattan distance to the wall cell; after 9 checks in a row without
                // getting closer, this wall is dropped for the rest of the pit.
                int dn = Math.abs(feet.m_123341_() - hug.m_123341_()) + Math.abs(feet.m_123343_() - hug.m_123343_());
                if (dn < hugBest) {
                    hugBest = dn;
                    hugTries = 0;
                } else if (++hugTries > HUG_TRIES) {
                    hugFailed.add(wallDir);
                    hugTarget = null;
                    IWOMod.LOGGER.info("[PlayerMimic] {} cannot get to the {} wall from {} \u2014 trying another way out", getLogName(), wallDir, feet);
                    return;
                }
                m_21573_().m_26519_(hug.m_123341_() + 0.5, hug.m_123342_(), hug.m_123343_() + 0.5, 1.0);
                return;
            }
            hugTarget = null;
            // The give-up memory is only consulted once the mimic stands at the wall.
            if (!climbAllowedHere(world, feet)) {
                IWOMod.LOGGER.info("[PlayerMimic] {} will not climb the ravine wall again at {} \u2014 a climb already gave up near this height", getLogName(), feet);
                return;
            }
            climbWallDir = wallDir;
            climbFromY = feet.m_123342_();
            pitClimb = new BuilderHelpers.PillarState();
            IWOMod.LOGGER.info("[PlayerMimic] {} at the ravine wall \u2014 climbing out toward {}", getLogName(), wallDir);
            return;
        }
        // No wall to climb: teleport to nearby safe ground.
        net.minecraft.core.BlockPos rescue = findNearbySafeGround(feet);
        if (rescue == null)
            return;
        for (net.minecraft.world.entity.ai.goal.WrappedGoal w : f_21345_.m_25386_().toList()) {
            if (w.m_26015_() instanceof MineGoal mg)
                mg.forceAbandonNextStop();
            w.m_26015_().m_8041_();
        }
        m_21573_().m_26573_();
        m_6021_(rescue.m_123341_() + 0.5, rescue.m_123342_(), rescue.m_123343_() + 0.5);
        // Moves the watchdog's reference point so the teleport is not read as movement or a stall
        // at the old spot.
        watchdogLastPos = rescue;
        IWOMod.LOGGER.warn("[PlayerMimic] {} boxed in at {} with no climbable wall \u2014 teleport-rescued to {}", getLogName(), feet, rescue);
    }

    private static boolean leadsIntoAPit(ServerLevel world, BlockPos feet, Direction exit, int drop) {
        BlockPos landing = feet.m_121945_(exit).m_6625_(drop);
        // A pit if the rim around the landing cell lies at least RAVINE_DEPTH_MIN above it.
        return rimHeight(world, landing) - landing.m_123342_() >= RAVINE_DEPTH_MIN;
    }

    /** Samples the ground height on a ring of radius 14 in 8 directions and returns
     *  the third-lowest; player-built columns count as level with {@code start}. */
    private static int rimHeight(ServerLevel world, BlockPos start) {
        int[] s = new int[8];
        for (int i = 0; i < 8; i++) {
            double a = i * 0.7853981633974483;
            // With radius 14 a diagonal sample rounds to an offset of 10 on each axis, since 14
            // times cos 45 degrees is about 9.9.
            int x = start.m_123341_() + (int) Math.round(Math.cos(a) * RIM_SAMPLE_RADIUS);
            int z = start.m_123343_() + (int) Math.round(Math.sin(a) * RIM_SAMPLE_RADIUS);
            int gy = BuilderHelpers.solidGroundY(world, x, z);
            // A player-built column reads as level with start, so it can never make a spot look
            // deeper than the ground around it; other samples use the cell above solid ground.
            s[i] = BuilderHelpers.isPlayerBuilt(world.m_8055_(new BlockPos(x, gy, z))) ? start.m_123342_() : gy + 1;
        }
        // Taking the third-lowest of eight samples ignores the two lowest, so a channel dipping
        // the ring at two points does not pull the rim down; sorted [60, 61, 70, ...] gives 70.
        Arrays.sort(s);
        return s[2];
    }

    private static boolean canReachSurface(ServerLevel world, BlockPos start) {
        return surfaceRouteFrom(world, start) != null;
    }

    // ── Shared escape searches ──────────────────────────────────────────────
    // Bounded breadth-first searches over walkable cells.

    /** First cell on a walkable route that reaches roughly the rim height,
     *  searched breadth-first within a horizontal box around the start.
     *  Returns the start itself if it is already near the rim, null if no
     *  route was found within the search budget. */
    @Nullable
    private static BlockPos surfaceRouteFrom(ServerLevel sl, BlockPos start) {
        final int RADIUS = 20;
        final int MAX_CELLS = 1200;
        int rim = rimHeight(sl, start);
        // The start is accepted up to 3 below the rim, but searched cells must reach rim - 1. A
        // start 2 below the rim returns at once, while a cell 2 below the rim found by the search
        // does not.
        if (start.m_123342_() >= rim - 3) return start;          // already at the surface

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        queue.add(start);
        seen.add(start.m_121878_());
        int processed = 0;
        // The budget caps polled cells, not queued ones. Null therefore means either the box holds
        // no route or 1200 cells were examined first.
        while (!queue.isEmpty() && processed < MAX_CELLS) {
            BlockPos c = queue.poll();
            processed++;
            if (c.m_123342_() >= rim - 1) return c;             // reached the surface
            // Neighbours: up/level/down one, within the box.
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                // Only the first walkable height per direction is queued. If the cell one up is
                // walkable, the level cell in that direction is not added from here.
                for (int dy = 1; dy >= -1; dy--) {              // prefer up, then level, then down
                    BlockPos n = c.m_121945_(d).m_6630_(dy);
                    // The box is measured from the start, so the search spans at most 41 x 41
                    // columns with no height limit.
                    if (Math.abs(n.m_123341_() - start.m_123341_()) > RADIUS) continue;
                    if (Math.abs(n.m_123343_() - start.m_123343_()) > RADIUS) continue;
                    if (!seen.contains(n.m_121878_()) && isWalkableCell(sl, n)) {
                        seen.add(n.m_121878_());
                        queue.add(n);
                        break;                                   // one neighbour per direction
                    }
                }
            }
        }
        return null;
    }

    /** True if a dry walkable path leads at least {@code ESCAPE_RADIUS} blocks
     *  away horizontally. Bounded breadth-first search over walkable cells
     *  (same model as {@link #surfaceRouteFrom}). */
    private static boolean canWalkOut(ServerLevel sl, BlockPos start) {
        final int ESCAPE_RADIUS = 8;
        final int MAX_CELLS = 600;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        queue.add(start);
        seen.add(start.m_121878_());
        int processed = 0;
        while (!queue.isEmpty() && processed < MAX_CELLS) {
            BlockPos c = queue.poll();
            processed++;
            // Escape is reached when either axis alone is 8 away, e.g. 8 east and 0 south. The
            // search never expands past that distance because such a cell returns as soon as it is
            // polled.
            if (Math.abs(c.m_123341_() - start.m_123341_()) >= ESCAPE_RADIUS
                    || Math.abs(c.m_123343_() - start.m_123343_()) >= ESCAPE_RADIUS) {
                return true;
            }
            // Level first, then one up, then drops of up to three.
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                // Level is tried first so flat routes are preferred. Drops of up to 3 are allowed,
                // but climbs are limited to 1.
                for (int dy : new int[]{0, 1, -1, -2, -3}) {
                    BlockPos n = c.m_121945_(d).m_6630_(dy);
                    // An already-seen height is skipped, but lower heights in the same direction
                    // are still tried.
                    if (seen.contains(n.m_121878_())) continue;
                    if (isWalkableCell(sl, n)) {
                        seen.add(n.m_121878_());
                        queue.add(n);
                        break;
                    }
                }
            }
        }
        return false;
    }

    /** Thorough variant of {@link #canWalkOut}: also accepts swimmable water
     *  cells, allows two blocks of climb and uses a bigger search budget. */
    private static boolean canWalkOutThorough(ServerLevel sl, BlockPos start) {
        final int ESCAPE_RADIUS = 8;
        final int MAX_CELLS = 2000;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        queue.add(start);
        seen.add(start.m_121878_());
        int processed = 0;
        while (!queue.isEmpty() && processed < MAX_CELLS) {
            BlockPos c = queue.poll();
            processed++;
            if (Math.abs(c.m_123341_() - start.m_123341_()) >= ESCAPE_RADIUS
                    || Math.abs(c.m_123343_() - start.m_123343_()) >= ESCAPE_RADIUS) {
                return true;
            }
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                // Two blocks of climb are allowed here, unlike canWalkOut, and water counts as a
                // step.
                for (int dy : new int[]{0, 1, 2, -1, -2, -3}) {
                    BlockPos n = c.m_121945_(d).m_6630_(dy);
                    if (seen.contains(n.m_121878_())) continue;
                    if (isWalkableCell(sl, n) || isSwimCell(sl, n)) {
                        seen.add(n.m_121878_());
                        queue.add(n);
                        break;
                    }
                }
            }
        }
        return false;
    }

    /** A water cell with a passable cell above it. */
    private static boolean isSwimCell(ServerLevel sl, BlockPos p) {
        return sl.m_6425_(p).m_205070_(net.minecraft.tags.FluidTags.f_13131_)
                && standable(sl, p.m_7494_(), sl.m_8055_(p.m_7494_()));
    }

    /** A person-sized cell you could stand in: body and head passable, and a
     *  dry floor with a collision shape — unless both cells are a passable
     *  door, which always counts as walkable. */
    private static boolean isWalkableCell(ServerLevel sl, BlockPos p) {
        BlockState body = sl.m_8055_(p);
        BlockState head = sl.m_8055_(p.m_7494_());
        BlockState floor = sl.m_8055_(p.m_7495_());
        // A door pair is accepted before the floor and tag checks run.
        if (isPassableDoor(body) && isPassableDoor(head)) return true;
        // The floor must have a collision shape and hold no fluid, so waterlogged floors do not
        // count.
        boolean floorOk = !floor.m_60812_(sl, p.m_7495_()).m_83281_() && floor.m_60819_().m_76178_();
        return standable(sl, p, body) && standable(sl, p.m_7494_(), head) && floorOk;
    }
    private static boolean standable(ServerLevel sl, BlockPos p, BlockState st) {
        // Air and replaceable blocks pass before the tag test, so only solid-ish blocks can be
        // rejected by tag.
        if (st.m_60795_() || st.m_247087_()) return true;                 // air / replaceable
        // These tags are rejected even when the block would report itself pathfindable for land.
        if (st.m_204336_(BlockTags.f_13039_) || st.m_204336_(BlockTags.f_13032_)
                || st.m_204336_(BlockTags.f_13055_)) return false;        // excluded block tags
        return st.m_60647_(sl, p, PathComputationType.LAND);
    }
    /** Air, a replaceable block, or a door carrying the door tag. */
    private static boolean isPassableDoor(BlockState st) {
        if (st.m_60795_() || st.m_247087_()) return true;
        return st.m_60734_() instanceof DoorBlock
                && st.m_204336_(BlockTags.f_13095_);
    }

    /** Whether the nearest two-high wall within 4 blocks looks man-made
     *  (see {@link BuilderHelpers#looksManMade}). */
    private static boolean nearestWallIsBuilt(ServerLevel sl, BlockPos feet) {
        net.minecraft.core.Direction d = nearestWallDir(sl, feet, 4);
        if (d == null) return false;
        for (int dist = 1; dist <= 4; dist++) {
            net.minecraft.core.BlockPos p = feet.m_5484_(d, dist);
            // This repeats the nearestWallDir scan to find which distance held the wall. It is
            // man-made if either of the two wall blocks looks built.
            if (sl.m_8055_(p).m_280296_() && sl.m_8055_(p.m_6630_(1)).m_280296_())
                return BuilderHelpers.looksManMade(sl.m_8055_(p))
                        || BuilderHelpers.looksManMade(sl.m_8055_(p.m_6630_(1)));
        }
        return false;
    }

    /** The nearest wall direction whose column top is at most 3 above the
     *  rim; otherwise the nearest wall of any height. {@code skip} names
     *  directions to ignore. */
    private static net.minecraft.core.Direction climbableWallDir(ServerLevel sl, BlockPos feet,
                                                                 int maxDist,
                                                                 java.util.Set<net.minecraft.core.Direction> skip) {
        int rim = rimHeight(sl, feet);
        net.minecraft.core.Direction best = null; int bestDist = Integer.MAX_VALUE;
        net.minecraft.core.Direction nearest = null; int nearestDist = Integer.MAX_VALUE;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            if (skip.contains(d)) continue;
            for (int dist = 1; dist <= maxDist; dist++) {
                net.minecraft.core.BlockPos p = feet.m_5484_(d, dist);
                // Only the first two-high wall per direction is rated. If its column top is above
                // rim + 3, farther walls in that direction are not tried.
                if (sl.m_8055_(p).m_280296_() && sl.m_8055_(p.m_6630_(1)).m_280296_()) {
                    int top = BuilderHelpers.solidGroundY(sl, p.m_123341_(), p.m_123343_());
                    boolean climbable = top <= rim + 3;
                    if (climbable && dist < bestDist) { bestDist = dist; best = d; }
                    if (dist < nearestDist) { nearestDist = dist; nearest = d; }
                    break;
                }
            }
        }
        // When nothing is climbable, the nearest wall is returned anyway. Null only when no
        // unskipped direction has a wall.
        return best != null ? best : nearest;
    }
    private static final int HUG_TRIES = 8;

    /**
     * Only the first two-high solid wall in each direction counts. The smallest distance wins, and
     * ties go to the earlier direction in horizontal order. Returns null when no wall lies within
     * maxDist.
     */
    private static net.minecraft.core.Direction nearestWallDir(ServerLevel sl, BlockPos feet,
                                                               int maxDist) {
        net.minecraft.core.Direction best = null; int bestDist = Integer.MAX_VALUE;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            for (int dist = 1; dist <= maxDist; dist++) {
                net.minecraft.core.BlockPos p = feet.m_5484_(d, dist);
                if (sl.m_8055_(p).m_280296_() && sl.m_8055_(p.m_6630_(1)).m_280296_()) {
                    if (dist < bestDist) { bestDist = dist; best = d; }
                    break;
                }
            }
        }
        return best;
    }

    /** The cell right in front of the first two-high wall in {@code wallDir}
     *  (within 8 blocks), or null if there is no wall or that cell is not
     *  walkable. */
    private static BlockPos wallHugCell(ServerLevel sl, BlockPos feet,
                                        net.minecraft.core.Direction wallDir) {
        for (int dist = 1; dist <= 8; dist++) {
            BlockPos p = feet.m_5484_(wallDir, dist);
            if (sl.m_8055_(p).m_280296_() && sl.m_8055_(p.m_6630_(1)).m_280296_()) {
                // A wall one block away makes the hug cell the feet cell itself.
                BlockPos hug = feet.m_5484_(wallDir, dist - 1);
                return isWalkableCell(sl, hug) ? hug : null;
            }
        }
        return null;
    }

    // Doors this mimic opened, mapped to ticks since they were remembered.
    private final java.util.Map<BlockPos, Integer> doorsIOpened = new java.util.HashMap<>();

    public void rememberOpenedDoor(BlockPos door) {
        // Once 16 doors are remembered, further doors are not recorded and will not be closed by
        // tickCloseDoors. A door that is already stored has its age reset to 0 only while there is
        // room.
        if (doorsIOpened.size() < 16) doorsIOpened.put(door.m_7949_(), 0);
    }

    private static final int MINE_WEDGE_TICKS = 400;
    private static final int JAM_TICKS = 40;

    /** Closes remembered doors once the mimic is more than 3 blocks away and
     *  nobody stands in the doorway; forgets doors it stays near for over 600
     *  ticks and entries that are no longer open doors. */
    private void tickCloseDoors() {
        if (doorsIOpened.isEmpty()) return;
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        Iterator<Map.Entry<BlockPos, Integer>> it = doorsIOpened.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Integer> e = it.next();
            BlockPos pos = e.getKey();
            // Age counts calls to this method, so it only advances on ticks where the map is
            // non-empty.
            int age = e.getValue() + 1;
            e.setValue(age);
            // While the mimic stays within 3 blocks, the door is never closed. After 600 ticks
            // nearby it is dropped without closing.
            if (this.m_20183_().m_123314_(pos, 3.0)) {
                if (age > 600) it.remove();
                continue;
            }
            BlockState st = sl.m_8055_(pos);
            // The door must still be a tagged door that is open. Otherwise the entry is removed
            // without touching the block.
            if (st.m_60734_() instanceof DoorBlock door && st.m_204336_(BlockTags.f_13095_)
                    && st.m_61143_(BlockStateProperties.f_61446_)) {
                // Someone is standing in the doorway: try again later.
                if (!sl.m_45976_(LivingEntity.class, new AABB(pos).m_82400_(0.4)).isEmpty()) continue;
                door.m_153165_(this, sl, st, pos, false);
            }
            // Removal goes through the iterator so the map can shrink during the loop.
            it.remove();
        }
    }

    private boolean isFishingNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.FishGoal);
    }
    private boolean isAtBenchNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.SmeltAndCraftGoal);
    }
    private boolean isPerformingNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.BardGoal);
    }
    private boolean isMindingShopNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.MerchantStallGoal
                || w.m_26015_() instanceof InnkeeperGoal);
    }
    /** Running an evening-out, dining or scholar goal. */
    private boolean isSittingNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.EveningOutGoal
                || w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.DineGoal
                || w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.ScholarGoal);
    }
    /** Actively breaking a block in a mine, or digging out fill while
     *  upgrading the house. */
    private boolean isDiggingNow() {
        // Both goal types are checked for each running goal, so either kind of digging counts.
        return this.f_21345_.m_25386_().anyMatch(w -> {
            if (w.m_26015_() instanceof com.lannoto.insanitywithothers.common.entity.goals.MineGoal m
                    && m.isBreakingBlock()) return true;
            return w.m_26015_() instanceof com.lannoto.insanitywithothers.common.entity.goals.UpgradeHouseGoal u
                    && u.isDiggingFill();
        });
    }
    /** Standing at a guard post. */
    private boolean isStandingPostNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> {
            return w.m_26015_() instanceof com.lannoto.insanitywithothers.common.entity.goals.GuardPostGoal g
                && g.isStandingPost();
        });
    }

    /** Mid-conversation according to
     *  {@link com.lannoto.insanitywithothers.common.entity.goals.SocialGoal#isChattingNow}. */
    private boolean isChattingNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> {
            return w.m_26015_() instanceof com.lannoto.insanitywithothers.common.entity.goals.SocialGoal s
                && s.isChattingNow();
        });
    }

    private boolean isSpyingNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.SpyGoal);
    }

    /** Whether a mining mimic is exempt from stuck handling: not ravine-trapped,
     *  mining or near its own mine/house, and the watchdog has not escalated. */
    private boolean miningExemptionHolds() {
        // Once the timer reaches MINE_WEDGE_TICKS or any stuck event is counted, the exemption
        // ends even mid-mine.
        return !this.ravineTrapped
            && (isMiningRightNow() || isNearOwnUnderground())
            && this.watchdogTimer < MINE_WEDGE_TICKS
            && this.watchdogConsecutiveStuck == 0;
    }
    private boolean isMiningRightNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.MineGoal);
    }

    /** Within 24 blocks of its mine or 16 blocks of its house. */
    private boolean isNearOwnUnderground() {
        BlockPos feet = this.m_20183_();
        // A null mine or house position skips that check, so a mimic with neither is never near
        // its own underground.
        if (this.minePos != null && feet.m_123314_(this.minePos, 24.0))
            return true;
        return this.housePos != null && feet.m_123314_(this.housePos, 16.0);
    }

    /** Whether {@code candidate} is within 6 blocks of the last rescue spot
     *  and that rescue happened at most 2400 ticks ago. */
    @Nullable
    private boolean justRescuedTo(ServerLevel sl, BlockPos candidate) {
        if (this.watchdogLastRescue == null) return false;
        // 2400 ticks is two minutes at 20 ticks per second.
        if (sl.m_46467_() - this.watchdogLastRescueAt > RESCUE_MEMORY) return false;
        return candidate.m_123314_(this.watchdogLastRescue, RESCUE_SPREAD);
    }

    /** A safe spot to put a mimic near {@code center}: first a surface shelf
     *  on rings of radius 3..30, then a standable cell a few blocks down on
     *  the same rings, finally a spot at its house. Roofs, buildings, spots
     *  it could not walk off and the last rescue spot are skipped. Null if
     *  nothing fits. */
    private BlockPos findNearbySafeGround(BlockPos center) {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return null;

        // Counters for the log line: how many candidates were skipped as
        // roofs/buildings or as spots it could not walk off.
        int refusedRoofs = 0;
        int refusedPerches = 0;
        // Ten rings of radius 3, 6, ..., 30 with eight points each gives 80 candidates. The
        // diagonal at radius 3 rounds 2.12 to (2, 0, 2).
        for (int radius = 3; radius <= 30; radius += 3) {
            for (int i = 0; i < 8; i++) {
                double angle = i * (Math.PI / 4.0);
                int dx = (int) Math.round(Math.cos(angle) * radius);
                int dz = (int) Math.round(Math.sin(angle) * radius);
                BlockPos candidate = center.m_7918_(dx, 0, dz);
                // The heightmap gives the first free cell above the column top, so one down is the
                // top block itself.
                BlockPos surface = sl.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        candidate).m_7495_();
                // A fluid-holding top is skipped, so water or lava surfaces are never chosen.
                if (!sl.m_8055_(surface).m_60819_().m_76178_()) continue;
                if (!sl.m_8055_(surface.m_7494_()).m_60795_() || !sl.m_8055_(surface.m_6630_(2)).m_60795_()) continue;
                if (!isRealShelf(sl, surface)) continue;
                if (isOnOrInABuilding(sl, surface.m_7494_())) {
                    // These counters add up across all rings and are only reported in the log.
                    // Candidates skipped as recent rescue spots are not counted.
                    refusedRoofs++;
                    continue;
                }
                if (!canWalkOut(sl, surface.m_7494_())) {
                    refusedPerches++;
                    continue;
                }
                // A spot within 6 blocks of a rescue in the last 2400 ticks is passed over without
                // counting, so the mimic is not sent back to the same place.
                if (!justRescuedTo(sl, surface.m_7494_())) {
                    if (refusedRoofs > 0 || refusedPerches > 0)
                        IWOMod.LOGGER.info(
                            "[PlayerMimic] {} rescued to {} — passed over {} roof(s) and {} spot(s) it could not have walked off",
                            getBaseName(), surface.m_7494_(), refusedRoofs, refusedPerches);
                    return surface.m_7494_();
                }
            }
        }
        // Fallback: standable cells at the same ring points, up to 4 blocks down.
        for (int radius = 3; radius <= 30; radius += 3) {
            for (int i = 0; i < 8; i++) {
                double angle = i * (Math.PI / 4.0);
                int dx = (int) Math.round(Math.cos(angle) * radius);
                int dz = (int) Math.round(Math.sin(angle) * radius);
                // From the centre's height downward, so this finds ledges below the centre, not
                // surface columns.
                for (int dy = 0; dy >= -4; dy--) {
                    BlockPos stand = center.m_7918_(dx, dy, dz);
                    if (isStandable(sl, stand) && !isOnOrInABuilding(sl, stand)
                            && canWalkOut(sl, stand) && !justRescuedTo(sl, stand)) {
                        // The counts come from the first pass, because the fallback does not
                        // update them.
                        IWOMod.LOGGER.info(
                            "[PlayerMimic] {} rescued beside a building at {} — {} column top(s) nearby were roofs and {} were perches",
                            getBaseName(), stand, refusedRoofs, refusedPerches);
                        return stand;
                    }
                }
            }
        }
        // Last resort: a spot beside or on top of the house position.
        if (hasHouse()) {
            for (BlockPos home : new BlockPos[]{housePos.m_7918_(2, 0, 2), housePos.m_7494_()}) {
                if (isStandable(sl, home)) return home;
            }
        }
        return null;
    }

    private boolean isStandable(ServerLevel sl, BlockPos p) {
        // Only true air counts for body and head here. standable accepts replaceable blocks, but
        // this does not.
        return sl.m_8055_(p).m_60795_()
                && sl.m_8055_(p.m_7494_()).m_60795_()
                && !sl.m_8055_(p.m_7495_()).m_60795_()
                && sl.m_8055_(p.m_7495_()).m_60819_().m_76178_();
    }

    /** Under a roof or inside a building known to the {@link BuildingAtlas}. */
    private boolean isOnOrInABuilding(ServerLevel sl, BlockPos stand) {
        BuildingAtlas atlas = BuildingAtlas.get(sl);
        return atlas.roofOver(sl, stand) != null || atlas.containing(sl, stand) != null;
    }

    /** At least 3 of the 4 columns two blocks away have their top within 2
     *  blocks of {@code surface}'s height. */
    private boolean isRealShelf(ServerLevel sl, BlockPos surface) {
        // This rejects pillars and spikes. With a surface at y 70 and neighbour tops at 69, 72, 71
        // and 75, three are within 2, so it is a shelf.
        int nearby = 0;
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos neighborCol = surface.m_5484_(dir, 2);
            BlockPos neighborTop = sl.m_5452_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                neighborCol).m_7495_();
            if (Math.abs(neighborTop.m_123342_() - surface.m_123342_()) <= 2) nearby++;
        }
        return nearby >= 3;
    }
    /** Floor surveys that came back bad. */
    private int noSiteTries = 0;
    /** Timber shortfalls, capped at 100. */
    private int noWoodTries = 0;

    /** Assigns a skin, personality and courage, then syncs the skin to tracking clients. */
    private void assignSkin() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return;
        GameProfile chosen = null;
        int poolSize = com.lannoto.insanitywithothers.common.entity.MimicSkinPool.size();
        if (poolSize > 0) {
            chosen = com.lannoto.insanitywithothers.common.entity.MimicSkinPool.getRandom();
        }
        if (chosen != null) {
            // Resolve the textures property on the server if the profile lacks it;
            // on failure the unresolved profile is used.
            if (!chosen.getProperties().containsKey("textures")) {
                try {
                    var sessionService = serverLevel.m_7654_().m_129925_();
                    chosen = sessionService.fillProfileProperties(chosen, false);
                } catch (Exception ignored) {
                    // use unresolved profile as a fallback
                }
            }
            setGameProfile(chosen);
        } else {
            // Empty pool: random id with a blank name.
            setGameProfile(new GameProfile(java.util.UUID.randomUUID(), ""));
        }

        if (!this.personalitySet) {
            // The personality is 0, 1 or 2, held in synced entity data so clients see it.
            this.f_19804_.m_135381_(DATA_PERSONALITY, this.f_19796_.m_188503_(3));
        }
        // Courage 0-10, rolled only if not already set.
        if (this.courage < 0) this.courage = this.f_19796_.m_188503_(11);

        // This is sent after the profile and personality are set, so tracking clients get the
        // final state.
        SanityNetwork.CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY.with(() -> this),
            PlayerMimicSkinPacket.forNeutral(this));

        IWOMod.LOGGER.info("[PlayerMimic] Spawned at {} skin='{}' personality={}",
            this.m_20183_(), getLogName().isEmpty() ? "default" : getLogName(), getPersonality());
    }

    /** Wood in inventory, counted by item tag. Debug mimics always report 100000. */
    public int getWoodCount() {
        if (debugCreative) return MimicDebug.CREATIVE_STOCK;
        return inventory.countMatching(s -> s.m_204117_(net.minecraft.tags.ItemTags.f_13182_));
    }
    @Deprecated
    public void addWood(int amount) {
        inventory.add(net.minecraft.world.item.Items.f_41837_, amount);
    }
    /** Adds logs; doubled when the mimic's specialty says so. */
    public void addLogItem(net.minecraft.world.item.Item logItem, int amount) {
        // Doubling happens before insertion, so 3 logs add 6.
        if (com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty
                .lumberjackDoublesWood(this)) amount *= 2;
        inventory.add(logItem, amount);
    }
    /** Consume up to {@code amt} wood. No-op for debug mimics. */
    public void consumeWood(int amt) {
        // Consumption stops at what is held, so asking for more than the stock takes everything
        // there is.
        if (debugCreative) return;
        inventory.consumeMatching(s -> s.m_204117_(net.minecraft.tags.ItemTags.f_13182_), amt);
    }
    public boolean isBuildingHouse() { return buildingHouse; }

    /** Fall damage: cut to 10% while building a house, otherwise scaled by
     *  the summed trait fall percentage. */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier,
            net.minecraft.world.damagesource.DamageSource source) {
        // While building, the 10% cut replaces trait scaling entirely.
        if (buildingHouse) return super.m_142535_(fallDistance, multiplier * 0.1f, source);
        double fallPct = traitSum(t -> t.fallPct());
        if (fallPct != 0) {
            // A fallPct of -40 gives a 0.6 multiplier. -150 clamps to 0, so no fall damage is
            // taken.
            return super.m_142535_(fallDistance,
                (float) (multiplier * Math.max(0, 1.0 + fallPct / 100.0)), source);
        }
        return super.m_142535_(fallDistance, multiplier, source);
    }
    public void setBuildingHouse(boolean b) { this.buildingHouse = b; }
    public boolean hasHouse() { return housePos != null; }
    @Nullable public BlockPos getHousePos() { return housePos; }
    public void setHousePos(@Nullable BlockPos pos) { this.housePos = pos; }

    /** Count of floor surveys that came back bad. */
    public int getNoSiteTries() { return noSiteTries; }
    /** Note one bad floor survey. */
    public void noteNoSite() { noSiteTries++; }
    /** Reset the bad-survey count. */
    public void clearNoSiteTries() { noSiteTries = 0; }

    /**
     * The count stops at 100 instead of growing without bound.
     */
    public void noteNoWood() { if (noWoodTries < 100) noWoodTries++; }

    public void clearNoWood() { noWoodTries = 0; }

    public int getNoWoodTries() { return noWoodTries; }

    /** The site this mimic decided to build on. */
    @Nullable public BlockPos getPendingHomeSite() { return pendingHomeSite; }

    /** Set or clear the pending home site. */
    public void setPendingHomeSite(@Nullable BlockPos pos) { this.pendingHomeSite = pos; }

    /** Point this mimic's house at a different spot. */
    public void relocateHousePos(@Nullable BlockPos pos) {
        this.housePos = pos;
        // Work sites tied to the old house are dropped.
        this.minePos = null;
        // The heading belongs to the mine claim, so it is cleared along with minePos and stored as
        // -1.
        setMineHeading(null);
        this.croftPos = null;
        this.fieldPos = null;
        this.penPos = null;
    }
    @Nullable public BlockPos getMinePos() { return minePos; }
    public void setMinePos(@Nullable BlockPos pos) { this.minePos = pos; }
    @Nullable public BlockPos getCroftPos() { return croftPos; }
    public void setCroftPos(@Nullable BlockPos pos) { this.croftPos = pos; }
    @Nullable public BlockPos getFieldPos() { return fieldPos; }
    public void setFieldPos(@Nullable BlockPos pos) { this.fieldPos = pos; }
    public int getScoutFruitless() { return scoutFruitless; }
    /**
     * Negative counts are stored as 0.
     */
    public void setScoutFruitless(int n) { this.scoutFruitless = Math.max(0, n); }
    public long getScoutNextAt() { return scoutNextAt; }
    public void setScoutNextAt(long at) { this.scoutNextAt = at; }
    public long getSeedSaplingNextAt() { return seedSaplingNextAt; }
    public void setSeedSaplingNextAt(long at) { this.seedSaplingNextAt = at; }
    public long getSeedPacketNextAt() { return seedPacketNextAt; }
    public void setSeedPacketNextAt(long at) { this.seedPacketNextAt = at; }
    public java.util.List<BlockPos> getOwnStations() { return ownStations; }
    /** Add a station, keeping only the eight most recent. */
    public void addOwnStation(BlockPos p) {
        // Removing first means a station already in the list moves to the end as the newest,
        // rather than being stored twice. The removal matches by coordinates.
        ownStations.remove(p);
        ownStations.add(p.m_7949_());
        while (ownStations.size() > OWN_STATIONS_MAX) ownStations.remove(0);
    }
    public void forgetOwnStation(BlockPos p) { ownStations.remove(p); }

    // Stations this mimic could not reach.
    private final java.util.Set<BlockPos> unreachableStations = new java.util.HashSet<>();
    public java.util.Set<BlockPos> getUnreachableStations() { return unreachableStations; }

    // The material this mimic is waiting for; null when nothing's wanted.
    @Nullable private Item wantedMaterial = null;
    private long wantedSince = 0L;
    /** Note that this mimic needs {@code item} but can't get it yet. Stamps the time only
     *  when the wanted item changes; null clears it. */
    public void wantsMaterial(net.minecraft.world.item.Item item) {
        if (item == null) { wantedMaterial = null; return; }
        // The timestamp is set only when the wanted item changes. Asking again for the same item
        // keeps the wait growing instead of restarting it.
        if (wantedMaterial != item) { wantedMaterial = item; wantedSince = this.m_9236_().m_46467_(); }
    }
    public void clearWantedMaterial() { wantedMaterial = null; }
    @Nullable public net.minecraft.world.item.Item getWantedMaterial() { return wantedMaterial; }
    /** Ticks this mimic has been waiting for its wanted material; 0 when nothing's wanted. */
    public long wantedWaitingTicks() {
        // Math.max keeps the wait at zero or above if the world clock reads earlier than
        // wantedSince.
        return wantedMaterial == null ? 0 : Math.max(0, this.m_9236_().m_46467_() - wantedSince);
    }

    /** When this mimic's build last stopped for want of wood. Half of Long.MIN_VALUE so the
     *  subtraction against the clock cannot overflow. */
    private long buildStarvedAt = Long.MIN_VALUE / 2;
    /** Until this game time the mimic chops for a builder. */
    private long chopForBuilderUntil = Long.MIN_VALUE / 2;
    /** How long a build shortfall counts as recent. */
    private static final long BUILD_STARVED_FOR = 1200L;

    /** Record that this mimic's build just stopped for want of wood. */
    public void markBuildStarved() { buildStarvedAt = m_9236_().m_46467_(); }
    /** Wipe the starved flag. */
    public void clearBuildStarved() { buildStarvedAt = Long.MIN_VALUE / 2; }
    /** True while a recent shortfall means the build is waiting on timber. */
    public boolean isBuildStarved() { return m_9236_().m_46467_() - buildStarvedAt < BUILD_STARVED_FOR; }

    /** Open the chop-for-builder window until {@code until}. */
    public void chopForBuilder(long until) { this.chopForBuilderUntil = until; }

    /**
     * This uses the same half-of-MIN_VALUE sentinel as the field, so the subtraction can never
     * overflow.
     */
    public void stopChoppingForBuilder() { chopForBuilderUntil = Long.MIN_VALUE / 2; }

    /**
     * The window ends at chopForBuilderUntil itself. For example, until 6000 means chopping at
     * 5999 but not at 6000. The far-past sentinel makes this false for any real clock.
     */
    public boolean isChoppingForBuilder() { return m_9236_().m_46467_() < chopForBuilderUntil; }

    /** True if any running goal is an instance of one of the given types. */
    public boolean isRunningAny(Class<?>... types) {
        // Goals are matched with isInstance, so subclasses of a listed type also match. With no
        // types given, this always returns false.
        return f_21345_.m_25386_().anyMatch(w -> {
            for (Class<?> t : types) {
                if (t.isInstance(w.m_26015_())) return true;
            }
            return false;
        });
    }
    /**
     * A room reaches the limit on its second missed day.
     */
    private static final int ARREARS_LIMIT = 2;

    /** World time until which this mimic will not try an inn again. */
    private long innRefusedUntil = 0L;

    public boolean isInnkeeper() { return innkeeper; }
    @Nullable public BlockPos getInnOrigin() { return innOrigin; }

    /** Rent for one room; a better mood makes it cheaper, never below 4. */
    public int getRoomRent() {
        int base = 12;
        // This uses integer division. Mood 0 gives 12, mood 100 gives 7, and mood 160 or more
        // gives the floor of 4. A negative mood raises the rent, so -40 gives 14.
        return Math.max(4, base - getMood() / 20);
    }

    /** Make this mimic the keeper of the inn at {@code origin}; it takes the first bed itself. */
    public void setupAsInnkeeper(BlockPos origin) {
        innkeeper = true;
        innOrigin = origin.m_7949_();
        setRole(MimicRole.MERCHANT);
        setHousePos(origin);
        List<BlockPos> beds = innBeds();
        // An inn with no bed feet leaves the keeper's bed unchanged.
        if (!beds.isEmpty()) {
            setBedPos(beds.get(0));
            // Entering the keeper under its own id marks this bed as rented, so firstFreeRoom
            // never offers it to a guest.
            rentedRooms.put(beds.get(0).m_121878_(), m_20148_());
        }
    }

    /** The bed feet of this mimic's inn, or an empty list if it keeps none. */
    public List<BlockPos> innBeds() {
        if (innkeeper && innOrigin != null) {
            return BuildingType.INN.bedFeet(innOrigin);
        }
        return List.of();
    }

    /**
     * All room maps and sets are keyed by the bed foot's m_121878_() value. The same bed foot must
     * be passed to every room call.
     */
    @Nullable public UUID roomTenant(BlockPos bedFoot) { return rentedRooms.get(bedFoot.m_121878_()); }

    /** The first inn bed that is not rented, is still a bed, is not occupied and is not
     *  another mimic's bed; null if none. */
    @Nullable public BlockPos firstFreeRoom() {
        // Rooms are only offered on a ServerLevel. On any other level this returns null.
        if (!(this.m_9236_() instanceof ServerLevel sl)) return null;
        for (BlockPos foot : innBeds()) {
            if (rentedRooms.containsKey(foot.m_121878_())) continue;
            var st = sl.m_8055_(foot);
            if (!st.m_204336_(net.minecraft.tags.BlockTags.f_13038_)) continue;  // no bed, no room
            // A bed someone is asleep in is taken.
            if (st.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61445_)
                    && st.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61445_)) continue;
            boolean claimedByOther = false;
            // Only mimics within 48 blocks of the bed are checked. A mimic farther away that holds
            // this bed will not stop it being offered.
            for (PlayerMimic other : sl.m_45976_(PlayerMimic.class,
                    new net.minecraft.world.phys.AABB(foot).m_82400_(48))) {
                if (other != this && foot.equals(other.getBedPos())) { claimedByOther = true; break; }
            }
            if (claimedByOther) continue;
            return foot;
        }
        return null;
    }
    // Rooms rented to players, held in rentedRooms like any other.
    private final Set<Long> playerRooms = new HashSet<>();
    public void rentRoomTo(UUID renter, BlockPos bedFoot) { rentedRooms.put(bedFoot.m_121878_(), renter); }
    public void rentRoomToPlayer(UUID renter, BlockPos bedFoot) { rentRoomTo(renter, bedFoot); playerRooms.add(bedFoot.m_121878_()); }
    // Is this room rented to a player rather than a mimic?
    public boolean isPlayerRoom(BlockPos bedFoot) { return playerRooms.contains(bedFoot.m_121878_()); }

    /** The room rented to {@code player}, or null. */
    @Nullable public BlockPos roomOf(UUID player) {
        for (BlockPos bed : innBeds()) {
            if (player.equals(roomTenant(bed))) return bed;
        }
        return null;
    }

    public boolean rentOwed(BlockPos bedFoot) { return rentDue.contains(bedFoot.m_121878_()); }

    /**
     * Only counts above zero are stored; a bed with no entry has no nights paid.
     */
    private final Map<Long, Integer> nightsPaid = new HashMap<>();
    public int nightsLeft(BlockPos bedFoot) { return nightsPaid.getOrDefault(bedFoot.m_121878_(), 0); }
    /**
     * Zero or negative nights are ignored, so a bad amount can never lower the balance.
     */
    public void addNights(BlockPos bedFoot, int nights) { if (nights > 0) nightsPaid.merge(bedFoot.m_121878_(), nights, Integer::sum); }
    public void spendNight(BlockPos bedFoot) {
        int left = nightsPaid.getOrDefault(bedFoot.m_121878_(), 0);
        // With one night or none left, the entry is removed instead of stored at zero. For
        // example, 3 paid nights become 2 after one night.
        if (left <= 1) nightsPaid.remove(bedFoot.m_121878_());
        else nightsPaid.put(bedFoot.m_121878_(), left - 1);
    }

    /** Note that a tenant slept unpaid — the room now owes its rent. */
    public void noteSleptUnpaid(BlockPos bedFoot) { rentDue.add(bedFoot.m_121878_()); }
    /** Clear the room's debt and arrears. Returns whether rent was owed. */
    public boolean settleRoom(BlockPos bedFoot) {
        // The tenant and any paid nights stay. Only the owed rent and the days behind are cleared.
        boolean owed = rentDue.remove(bedFoot.m_121878_());
        roomArrears.remove(bedFoot.m_121878_());
        return owed;
    }
    /** For a player's room: the skipped rent costs the tenant standing with this mimic and its
     *  faction, the player is told, and the room is vacated. */
    public void chargeUnpaidRent(BlockPos bedFoot) {
        UUID tenant = rentedRooms.get(bedFoot.m_121878_());
        // Mimic tenants are never charged here, and their rooms are not vacated by this call.
        if (tenant == null || !playerRooms.contains(bedFoot.m_121878_())) return;
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        net.minecraft.server.level.ServerPlayer p = sl.m_7654_().m_6846_().m_11259_(tenant);
        int cost = com.lannoto.insanitywithothers.common.entity.social.Offence.UNPAID_RENT.cost(getPersonality());
        adjustPlayerRelationship(tenant, -cost);
        // An offline player still loses standing with this mimic. The faction is not told and no
        // message is sent, but the room is vacated either way.
        if (p != null) {
            com.lannoto.insanitywithothers.common.event.PlayerGrudgeHandler.shareWithFaction(sl, this, p, -cost);
            p.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                    "chat.insanitywithothers.inn.rent_skipped", getBaseName(), cost), false);
        }
        IWOMod.LOGGER.info("[Inn] {} wrote off {}'s unpaid room at {} — -{} and the town told",
                getBaseName(), tenant, bedFoot.m_123344_(), cost);
        vacateRoom(bedFoot);
    }
    public void vacateRoom(BlockPos bedFoot) { rentedRooms.remove(bedFoot.m_121878_()); roomArrears.remove(bedFoot.m_121878_()); rentDue.remove(bedFoot.m_121878_()); playerRooms.remove(bedFoot.m_121878_()); nightsPaid.remove(bedFoot.m_121878_()); }

    /** A room worth visiting about rent: one slept in unpaid first, else one in arrears. */
    @Nullable public BlockPos roomNeedingAVisit() {
        // The set is a HashSet, so which owed room comes first is not defined.
        for (Long k : rentDue) return BlockPos.m_122022_(k);        // slept, unpaid: most urgent
        return roomInArrears();
    }

    /** A room at the arrears limit, or null. */
    @Nullable public BlockPos roomInArrears() {
        // Any room at the limit may be returned, and map order decides which.
        for (java.util.Map.Entry<Long, Integer> e : roomArrears.entrySet()) {
            if (e.getValue() >= ARREARS_LIMIT) return BlockPos.m_122022_(e.getKey());
        }
        return null;
    }

    /** Collect rent for one room from its mimic tenant, if it is alive and can pay.
     *  Returns true when the rent was taken. */
    public boolean takeRentFor(BlockPos bedFoot) {
        UUID id = rentedRooms.get(bedFoot.m_121878_());
        if (id == null || !(this.m_9236_() instanceof ServerLevel sl)) return false;
        // Rent is only collected from a tenant that is loaded as a PlayerMimic and is alive.
        // Otherwise nothing changes.
        if (!(sl.m_8791_(id) instanceof PlayerMimic tenant) || !tenant.m_6084_()) return false;
        int rent = getRoomRent();
        // If payment fails, the debt and arrears stay as they were.
        if (!tenant.payTo(this, rent)) return false;
        rentDue.remove(bedFoot.m_121878_());
        roomArrears.remove(bedFoot.m_121878_());
        IWOMod.LOGGER.info("[Inn] {} COLLECTED {} coin of rent from {} for the room at {}", getBaseName(), rent, tenant.getBaseName(), bedFoot.m_123344_());
        return true;
    }
    /** A tenant didn't pay today. Returns whether the room has reached the arrears limit. */
    public boolean noteMissedRent(BlockPos bedFoot) {
        // Only player rooms keep their slept-unpaid debt.
        if (!playerRooms.contains(bedFoot.m_121878_())) {
            rentDue.remove(bedFoot.m_121878_());
        }
        // merge returns the new count. The first missed day gives 1 and the second gives 2, which
        // reaches ARREARS_LIMIT.
        int misses = roomArrears.merge(bedFoot.m_121878_(), 1, Integer::sum);
        IWOMod.LOGGER.info("[Inn] {} did not get the rent for the room at {} ({} day(s) behind)", getBaseName(), bedFoot.m_123344_(), misses);
        return misses >= ARREARS_LIMIT;
    }
    /** Vacate the room; a living mimic tenant still sleeping there loses its bed and house
     *  and won't try an inn again for a while. */
    public void evictFrom(BlockPos bedFoot) {
        // The tenant is read before vacateRoom, because vacateRoom removes the rented-room entry.
        UUID tid = rentedRooms.get(bedFoot.m_121878_());
        vacateRoom(bedFoot);
        if (tid != null && this.m_9236_() instanceof ServerLevel sl
                && sl.m_8791_(tid) instanceof PlayerMimic m && m.m_6084_() && bedFoot.equals(m.getBedPos())) {
            m.setBedPos(null);
            m.setHousePos(null);
            // Tier 0 and scale -1 are the values written when the tenant loses its house.
            m.setHouseTier(0);
            m.setHouseScale(-1);
            m.noteInnRefused();
        }
    }

    /** Is this room at the arrears limit? */
    public boolean inArrears(BlockPos bedFoot) {
        return roomArrears.getOrDefault(bedFoot.m_121878_(), 0) >= ARREARS_LIMIT;
    }
    /** Debug: run the innkeeper's rent day now. */
    public void debugRentDay() { rentTimer = 24000; tickInnkeeper(); }
    /** The inn turned this mimic away; don't try again for 2400 ticks. */
    public void noteInnRefused() {
        // Without a level the cooldown is 0, so innIsWorthTrying stays true. Refused at 10000, the
        // mimic may try again from 12400.
        innRefusedUntil = this.m_9236_() == null ? 0L : this.m_9236_().m_46467_() + 2400L;
    }
    /** False inside the refusal cooldown. */
    public boolean innIsWorthTrying() {
        return this.m_9236_() == null || this.m_9236_().m_46467_() >= innRefusedUntil;
    }
    /**
     * An ordinal of -1 stands for no heading. Any other value indexes Direction.values().
     */
    @Nullable public Direction getMineHeading() { return mineHeadingOrdinal < 0 ? null : Direction.values()[mineHeadingOrdinal]; }
    public void setMineHeading(@Nullable Direction dir) { this.mineHeadingOrdinal = dir == null ? -1 : dir.ordinal(); }

    public int getMineLevelsMined() { return mineLevelsMined; }
    public void setMineLevelsMined(int n) { this.mineLevelsMined = n; }

    /** The point this mimic was asked to gather at; null once it has expired. */
    @Nullable public BlockPos getGroupRallyPos() {
        if (groupRallyPos == null) return null;
        // The comparison is strictly greater, so the rally still holds on its expire tick. Set at
        // 1000 for 200 ticks, it lasts through tick 1200 and is then cleared the next time it is
        // read.
        if (this.m_9236_() != null && this.m_9236_().m_46467_() > groupRallyExpireTick) {
            groupRallyPos = null;
            return null;
        }
        return groupRallyPos;
    }

    private boolean awayForTimber = false;
    public boolean isAwayForTimber() { return awayForTimber; }
    public void setAwayForTimber(boolean away) { this.awayForTimber = away; }

    public void setGroupRally(BlockPos pos, long durationTicks) {
        groupRallyPos = pos;
        // Without a level the expiry is counted from tick 0.
        groupRallyExpireTick = (this.m_9236_() != null ? this.m_9236_().m_46467_() : 0L) + durationTicks;
    }

    public int getWoodNeededForHouse() { return woodNeededForHouse; }
    public void setWoodNeededForHouse(int n) { this.woodNeededForHouse = n; }

    public int getBuildResumeIndex() { return buildResumeIndex; }
    public void setBuildResumeIndex(int i) { this.buildResumeIndex = i; }
    public long getLastSeenTick() { return lastSeenTick; }
    public void setLastSeenTick(long t) { this.lastSeenTick = t; }

    @Nullable public BlockPos getBuildOrigin() { return buildOrigin; }
    public void setBuildOrigin(@Nullable BlockPos p) { this.buildOrigin = p; }

    public int getCraftIndex() { return craftIndex; }
    public void setCraftIndex(int i) { this.craftIndex = i; }

    public boolean isFinishingTree() { return finishingTree; }
    public void setFinishingTree(boolean b) { this.finishingTree = b; }

    /**
     * Every ration in the inventory counts, not only the item that addFood adds.
     */
    public int getFoodCount() { return inventory.countMatching(Medicine::isRation); }
    public void addFood(int n) { inventory.add(Items.f_42406_, n); }
    public void addFoodItem(Item item) {
        // carriedFoodItem is overwritten even with null, but a null item adds nothing to the
        // inventory.
        carriedFoodItem = item;
        if (item != null) inventory.add(item, 1);
    }
    public void consumeFood(int n) { inventory.consumeMatching(Medicine::isRation, n); }
    /** The first ration in the inventory, else the last food item added. */
    public Item getCarriedFoodItem() {
        // Slots are scanned in order, so the lowest-numbered ration wins. The stored item is only
        // the fallback.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack s = inventory.m_8020_(i);
            if (!s.m_41619_() && Medicine.isRation(s)) return s.m_41720_();
        }
        return carriedFoodItem;
    }
    /**
     * Chest food and carried food are the same inventory count.
     */
    public int getChestFood() { return getFoodCount(); }
    public void addChestFood(int n) { addFood(n); }
    public void consumeChestFood(int n) { consumeFood(n); }

    public boolean hasPen() { return penPos != null; }
    @Nullable public BlockPos getPenPos() { return penPos; }
    public void setPenPos(@Nullable BlockPos p) { this.penPos = p; }

    private static final List<Item> MINERAL_ITEMS = List.of(Items.f_42413_, Items.f_151050_, Items.f_42416_,
            Items.f_151053_, Items.f_42417_, Items.f_151051_, Items.f_151052_, Items.f_42415_, Items.f_42616_,
            Items.f_42451_, Items.f_42534_, Items.f_42692_);

    public int getMineralCount() {
        int total = 0;
        for (Item m : MINERAL_ITEMS) total += inventory.count(m);
        return total;
    }
    public int getMineral(Item item) {
        // In debug creative this reports 100000 for any item. getMineralCount and consumeMineral
        // still use the real inventory.
        if (debugCreative) return 100000;
        return inventory.count(item);
    }
    public void addMineral(Item item, int n) {
        // Doubling happens before both storage and XP, so XP counts the doubled amount. For
        // example, 3 ore become 6.
        if (MimicSpecialty.minerDoublesOre(this)) n *= 2;
        inventory.add(item, n);
        MimicXp.mineral(this, n);
    }
    public void consumeMineral(Item item, int n) { inventory.consume(item, n); }

    /** Stone-type building material on hand. */
    public int getStoneCount() {
        // In debug creative mode the count is fixed high and consumeStone and consumeDirt take
        // nothing, so building never runs short.
        if (debugCreative) return 100000;
        return inventory.count(Items.f_42594_) + inventory.count(Items.f_41905_)
                + inventory.count(Items.f_42018_) + inventory.count(Items.f_151035_) + inventory.count(Items.f_151020_)
                + inventory.count(Items.f_41856_) + inventory.count(Items.f_41993_);
    }

    /**
     * Dump surplus items into a storage container near home, making a chest when none is found.
     * A reserve of each kept item stays on hand, and building materials stay in the pack
     * until the house has reached their tier.
     */
    public void storeAllMineralsInChest() {
        // Runs on the server only.
        if (!(this.m_9236_() instanceof ServerLevel sLevel)) return;
        BlockPos home = this.getHousePos();
        // A mimic without a house stores nothing.
        if (home == null) return;

        // ---- find - or build - a storage container near home ----
        net.minecraft.world.Container chest = null;
        // The search box runs from -12 to 12 in x and z and from -2 to 6 in y, 25 by 9 by 25
        // positions, and the first container found is used.
        for (BlockPos p : BlockPos.m_121940_(
                home.m_7918_(-12, -2, -12), home.m_7918_(12, 6, 12))) {
            net.minecraft.world.Container c = BuilderHelpers.storageAt(sLevel, p);
            if (c != null) {
                chest = c;
                break;
            }
        }
        if (chest == null) {
            chest = placeOwnChest(sLevel, home);
        }
        // Placing a chest can fail. Then nothing is stored this time.
        if (chest == null) return;

        Map<Item, Integer> keep = new HashMap<>();
        keep.put(Items.f_42594_, 16);
        keep.put(Items.f_42413_, 8);
        keep.put(Items.f_42414_, 8);
        keep.put(Items.f_42416_, 4);
        keep.put(Items.f_41837_, 8);
        // tier materials stay in pocket until the house has reached that tier
        int houseTierNow = this.getHouseTier();
        // These budgets are shared across all matching stacks in slot order, so earlier slots get
        // their hold first. Once the house reaches the tier the budget is 0 and those materials
        // are stored like anything else.
        int woodBudget = houseTierNow < HouseTier.WOOD.level ? 256 : 0;   // wood kept
        int stoneBudget = houseTierNow < HouseTier.STONE.level ? HOUSE_STONE_SAVE : 0; // stone-tier stuff kept
        // and a stack of every tier-chain item and ore product
        if (this.m_9236_() instanceof ServerLevel sl) {
            // Merging with max raises an item already in the keep map to at least 64 and never
            // lowers a larger reserve.
            for (Item it : ModCompat.tierChainItems(sl)) keep.merge(it, 64, Math::max);
            for (Item p : ModCompat.oreProducts(sl)) keep.merge(p, 64, Math::max);
        }

        MimicInventory inv = this.getInventory();
        if (inv == null) return;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            // Empty slots are skipped before any reserve is worked out.
            if (stack.m_41619_()) continue;
            if (stack.m_41763_()) continue;        // never store damageable items
            if (stack.m_204117_(ItemTags.f_13180_)) continue; // saplings are never stored
            int reserve = keep.getOrDefault(stack.m_41720_(), 0);
            if (woodBudget > 0 && (stack.m_204117_(ItemTags.f_13182_)
                    || stack.m_204117_(ItemTags.f_13168_))) {
                int per = stack.m_204117_(ItemTags.f_13182_) ? 4 : 1;
                // Each item in the first tag counts 4 toward the wood budget, others count 1, and
                // hold rounds up. With a budget of 6 and per 4, hold is (6+3)/4 = 2, the budget
                // drops by 8 to -2, and no later wood stack is held back.
                int hold = Math.min(stack.m_41613_(), (woodBudget + per - 1) / per);
                woodBudget -= hold * per;
                // Taking the max keeps whichever reserve is larger, the fixed keep amount or the
                // tier hold, so neither rule can lower the other.
                reserve = Math.max(reserve, hold);
            } else if (stoneBudget > 0 && (stack.m_150930_(Items.f_42594_)
                    || stack.m_150930_(Items.f_41905_) || stack.m_150930_(Items.f_42018_)
                    || stack.m_150930_(Items.f_151035_) || stack.m_150930_(Items.f_151020_)
                    || stack.m_150930_(Items.f_41856_) || stack.m_150930_(Items.f_41993_))) {
                // Stone items count 1 each against the shared 640 budget. With 700 spread over
                // slots of 64, the first ten slots are held in full and the eleventh holds none.
                int hold = Math.min(stack.m_41613_(), stoneBudget);
                stoneBudget -= hold;
                reserve = Math.max(reserve, hold);
            }
            int surplus = stack.m_41613_() - reserve;
            // Stacks at or under their reserve stay entirely in the pack.
            if (surplus <= 0) continue;

            // toStore is a separate stack of the surplus size that the chest loop drains. Whatever
            // is left in it afterwards did not fit, which is how stored is worked out below.
            ItemStack toStore = stack.m_255036_(surplus);
            // Transfer into chest
            for (int cs = 0; cs < chest.m_6643_() && !toStore.m_41619_(); cs++) {
                ItemStack slot = chest.m_8020_(cs);
                if (slot.m_41619_()) {
                    // The chest gets a copy before toStore is zeroed, so the stack put in the
                    // chest is not the one being cleared.
                    chest.m_6836_(cs, toStore.m_41777_());
                    toStore.m_41764_(0);
                } else if (ItemStack.m_150942_(slot, toStore) && slot.m_41613_() < slot.m_41741_()) {
                    int room = slot.m_41741_() - slot.m_41613_();
                    int take = Math.min(room, toStore.m_41613_());
                    slot.m_41769_(take);
                    chest.m_6836_(cs, slot);
                    toStore.m_41774_(take);
                }
            }
            // Remove whatever was stored from inventory.
            int stored = surplus - toStore.m_41613_();
            if (stored > 0) stack.m_41774_(stored);
            inv.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        }
        // Tools are fetched after storing so pack slots freed by the transfer can take them.
        retrieveToolsFromChest(chest);
        // The chest is marked changed once, after every insert and removal above.
        chest.m_6596_();
    }

    /**
     * No container near home: obtain a chest and place it on open ground near home.
     * Returns the new chest, or null, in which case the caller tries again later.
     */
    private net.minecraft.world.Container placeOwnChest(ServerLevel level, BlockPos home) {
        // The chest item must be provided first, and without it no placement is tried.
        if (!BuildProvisioner.provideOne(this, level, Items.f_42009_,
                BuildProvisioner.tableInReach(level, home, 10))) return null;
        // Rings 1 to 4 in each of the four horizontal directions give 16 candidates, nearest ring
        // first.
        for (int r = 1; r <= 4; r++) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos at = home.m_5484_(d, r).m_7494_();
                int gy = BuilderHelpers.solidGroundY(level, at.m_123341_(), at.m_123343_());
                BlockPos spot = new BlockPos(at.m_123341_(), gy + 1, at.m_123343_());
                if (!level.m_46749_(spot) || !level.m_8055_(spot).m_60795_()) continue;
                if (!level.m_8055_(spot.m_7495_()).m_60783_(
                        level, spot.m_7495_(), Direction.UP)) continue;
                // A spot inside any building known to the atlas is passed over, so the chest never
                // lands inside a house.
                if (BuildingAtlas.get(level).containing(level, spot) != null) continue;
                level.m_7731_(spot, Blocks.f_50087_.m_49966_(), 3);
                if (level.m_7702_(spot) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity made) {
                    com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                            "[PlayerMimic] {} had nowhere to store anything, so it made a chest at {}",
                            this.getLogName(), spot.m_123344_());
                    return made;
                }
            }
        }
        // The chest provided above goes back into the pack so a later call can try to place it
        // again.
        this.getInventory().add(Items.f_42009_, 1); // no spot found - keep the chest for later
        return null;
    }

    /** For each tool kind not carried, take the highest-tier one of that kind out of the chest. */
    private void retrieveToolsFromChest(net.minecraft.world.Container chest) {
        MimicInventory inv = this.getInventory();
        if (inv == null) return;
        for (Class<?> kind : new Class[]{
                net.minecraft.world.item.PickaxeItem.class, net.minecraft.world.item.AxeItem.class,
                net.minecraft.world.item.ShovelItem.class, net.minecraft.world.item.SwordItem.class}) {
            // skip kinds already carried
            boolean have = false;
            for (int i = 0; i < inv.m_6643_() && !have; i++)
                if (kind.isInstance(inv.m_8020_(i).m_41720_())) have = true;
            // Only the main hand counts here, besides the pack.
            if (kind.isInstance(this.m_21205_().m_41720_())) have = true;
            if (have) continue;
            // Items that are not tiered score tier 0. A strict > keeps the earliest slot on ties.
            int best = -1, bestTier = -1;
            for (int cs = 0; cs < chest.m_6643_(); cs++) {
                ItemStack st = chest.m_8020_(cs);
                if (st.m_41619_() || !kind.isInstance(st.m_41720_())) continue;
                int tier = st.m_41720_() instanceof net.minecraft.world.item.TieredItem ti ? ti.m_43314_().m_6604_() : 0;
                if (tier > bestTier) { bestTier = tier; best = cs; }
            }
            if (best < 0) continue;
            ItemStack tool = chest.m_8020_(best);
            ItemStack one = tool.m_41620_(1);
            chest.m_6836_(best, tool.m_41619_() ? ItemStack.f_41583_ : tool);
            // The add hands back what did not fit. Anything left means the pack had no room.
            if (inv.m_19173_(one).m_41619_()) {
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[PlayerMimic] {} took its {} back out of the chest", this.getLogName(), one.m_41720_());
            } else {
                // pack full: leave it where it was
                chest.m_6836_(best, one);
            }
        }
    }

    /** Alias for {@link #getMineralCount()}. */
    public int getChestMineralCount() {
        return getMineralCount();
    }

    public void addStone(int n) {
        inventory.add(Items.f_42594_, n);
    }

    public void consumeStone(int n) {
        if (debugCreative) return;
        inventory.consume(Items.f_42594_, n);
    }

    /** All earth items on hand. */
    public int getDirtCount() {
        if (debugCreative) return 100000;
        return inventory.countMatching(s -> com.lannoto.insanitywithothers.common.entity.building.BuildMaterials.isEarthItem(s.m_41720_()));
    }

    public void addDirt(int n) { inventory.add(Items.f_42329_, n); }

    /** Bank a specific earth item as it is. */
    public void addEarth(Item item, int n) { inventory.add(item, n); }

    /** Consumes the preferred earth items first, then any other earth item. */
    public void consumeDirt(int n) {
        if (debugCreative) return;
        // Earth is used in a fixed order: the first item, then the second, then any earth item.
        // For n = 10 with 4 and 3 on hand, it takes 4, then 3, then 3 from other earth items.
        int fromDirt = Math.min(n, inventory.count(Items.f_42329_));
        if (fromDirt > 0) inventory.consume(Items.f_42329_, fromDirt);
        int rem = n - fromDirt;
        if (rem <= 0) return;
        int fromSand = Math.min(rem, inventory.count(Items.f_41830_));
        if (fromSand > 0) inventory.consume(Items.f_41830_, fromSand);
        rem -= fromSand;
        if (rem <= 0) return;
        // Whatever remains after the two preferred items comes from any item the earth check
        // accepts.
        inventory.consumeMatching(s -> com.lannoto.insanitywithothers.common.entity.building.BuildMaterials.isEarthItem(s.m_41720_()), rem);
    }

    /** Number of carried saplings. */
    public int getSaplingCount() {
        return inventory.countMatching(s -> s.m_204117_(ItemTags.f_13180_));
    }

    /** The first carried sapling - null when none. */
    @Nullable
    public Item getFirstSapling() {
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack s = inventory.m_8020_(i);
            if (!s.m_41619_() && s.m_204117_(ItemTags.f_13180_)) return s.m_41720_();
        }
        return null;
    }

    /** Take one sapling out of the pack. */
    public void consumeSapling(Item sapling) { inventory.consume(sapling, 1); }

    public boolean hasStoneTools() { return hasStoneTools; }
    public void setHasStoneTools(boolean b) { this.hasStoneTools = b; }

    // --- gear & blocks ---------------------------------------------------

    /** Has this individual crafted {@code item} yet? */
    public boolean hasCraftedGear(Item item) { return craftedGear.contains(item); }
    public void markGearCrafted(Item item) { craftedGear.add(item); }

    /** Add to the building-block stockpile. */
    public void addBuildingBlock(Item item, int n) { buildingBlocks.merge(item, n, Integer::sum); }

    public int getBuildingBlock(Item item) { return buildingBlocks.getOrDefault(item, 0); }

    /** true if a pickaxe is held in the main hand or carried. */
    public boolean hasPickaxe() {
        if (this.m_21205_().m_41720_() instanceof net.minecraft.world.item.PickaxeItem) return true;
        MimicInventory inv = this.getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41720_() instanceof net.minecraft.world.item.PickaxeItem) return true;
        }
        return false;
    }

    /**
     * Some days a mimic would rather mine than build: deterministic per game-day
     * and per mimic, and only while it has a pickaxe.
     */
    public boolean minesRatherThanBuildsToday() {
        if (!hasPickaxe()) return false;
        // A game day is 24000 ticks, so the answer stays fixed for a mimic for a whole day. At
        // time 50000, day is 2.
        long day = this.m_9236_().m_46468_() / 24000L;
        long seed = this.m_20148_().getLeastSignificantBits() * 31L + day;
        // These are shift-and-multiply steps from the MurmurHash3 64-bit finalizer. They spread
        // the UUID and day bits so the low bit changes from day to day.
        seed ^= seed >>> 33; seed *= 0xff51afd7ed558ccdL; seed ^= seed >>> 33;
        // The low bit is 0 on roughly half of all days.
        return (seed & 1L) == 0L;
    }

    /** The best pickaxe owned; never empty. */
    public net.minecraft.world.item.ItemStack getBestPickaxe() {
        // best of the picks, not of everything the mimic happens to be holding
        net.minecraft.world.item.ItemStack scanned =
                bestOwnedOfClass(net.minecraft.world.item.PickaxeItem.class);
        if (!scanned.m_41619_()) return scanned;
        // Fallbacks go by ownership, and crafted gear counts even with no stack left. A new stack
        // is returned, not the owned one.
        if (owns(Items.f_42390_)) return new net.minecraft.world.item.ItemStack(Items.f_42390_);
        if (owns(Items.f_42395_)) return new net.minecraft.world.item.ItemStack(Items.f_42395_);
        if (owns(Items.f_42385_)) return new net.minecraft.world.item.ItemStack(Items.f_42385_);
        if (owns(Items.f_42427_)) return new net.minecraft.world.item.ItemStack(Items.f_42427_);
        // nothing owned: fall back to a default pickaxe
        return new net.minecraft.world.item.ItemStack(Items.f_42422_);
    }

    /** Owned: crafted, held in either hand, or in the pack. */
    private boolean owns(Item item) {
        // Crafted gear counts as owned even if the item is no longer carried.
        if (craftedGear.contains(item)) return true;
        if (this.m_21205_().m_150930_(item) || this.m_21206_().m_150930_(item)) return true;
        return inventory.count(item) > 0;
    }

    /** Has a bow - crafted, carried, or a mod's equivalent (see {@link #ownsKind}). */
    public boolean hasBow() {
        return owns(Items.f_42411_) || ownsKind(net.minecraft.world.item.BowItem.class);
    }

    /** Has a crossbow - crafted, carried, or a mod's equivalent. */
    public boolean hasCrossbow() {
        return owns(Items.f_42717_) || ownsKind(net.minecraft.world.item.CrossbowItem.class);
    }

    /** A bow, crossbow or firearm on hand. */
    public boolean hasRangedWeapon() { return hasBow() || hasCrossbow() || hasFirearm(); }

    /** Carries or wields a firearm (only with Steamatic active). */
    public boolean hasFirearm() {
        if (!com.lannoto.insanitywithothers.common.compat.SteamaticCompat.active()) return false;
        // Only the main hand and the pack are checked, not the off hand.
        if (com.lannoto.insanitywithothers.common.compat.SteamaticCompat.isFirearm(this.m_21205_())) return true;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (com.lannoto.insanitywithothers.common.compat.SteamaticCompat.isFirearm(inventory.m_8020_(i))) return true;
        }
        return false;
    }

    /** A ranged weapon with something to shoot: a firearm, or a bow or crossbow
     *  with arrows (or the trait to shoot without them). */
    public boolean canShootSomething() {
        // A firearm is enough alone. A bow or crossbow also needs arrows or the trait to shoot
        // without them.
        return hasFirearm() || ((this.hasBow() || this.hasCrossbow())
                && (this.hasArrows() || this.traitShootsWithoutArrows()));
    }

    /** Fires the arrow, plus a second one with the extra-arrow trait. Damage is
     *  halved without real arrows and doubled by the trait; real arrows are used up. */
    public void looseArrow(ServerLevel level, net.minecraft.world.entity.projectile.Arrow arrow,
                           double dx, double dy, double dz, float velocity, float spread, double baseDamage) {
        // Damage example: base 4.0 with no real arrows and the doubling trait gives 4.0 × 0.5 ×
        // 2.0 = 4.0.
        arrow.m_6686_(dx, dy, dz, velocity, spread);
        double dmg = baseDamage;
        boolean improvised = !this.hasArrows();
        if (improvised) dmg *= 0.5;
        if (this.traitArrowDoubles()) dmg *= 2.0;
        arrow.m_36781_(dmg);
        level.m_7967_(arrow);
        if (this.traitExtraArrow()) {
            net.minecraft.world.entity.projectile.Arrow second =
                    new net.minecraft.world.entity.projectile.Arrow(level, this);
            second.m_6034_(arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_());
            // The second arrow starts at the first arrow's position with twice the spread and the
            // same damage.
            second.m_6686_(dx, dy, dz, velocity, spread * 2.0f);
            second.m_36781_(dmg);
            level.m_7967_(second);
            // With real arrows the extra shot uses its own arrow, so a double shot takes two.
            // Improvised shots take none.
            if (!improvised) this.consumeArrow();
        }
        if (!improvised) this.consumeArrow();
    }

    /** Has a shield - crafted, carried, or a mod's equivalent. */
    public boolean hasShield() {
        return owns(Items.f_42740_) || ownsKind(net.minecraft.world.item.ShieldItem.class);
    }

    /** Crafted, held or carried gear of the given item class. */
    private boolean ownsKind(Class<?> kind) {
        for (net.minecraft.world.item.Item made : craftedGear)
            if (kind.isInstance(made)) return true;
        if (kind.isInstance(this.m_21205_().m_41720_())
                || kind.isInstance(this.m_21206_().m_41720_())) return true;
        if (inventory == null) return false;
        for (int i = 0; i < inventory.m_6643_(); i++)
            if (kind.isInstance(inventory.m_8020_(i).m_41720_())) return true;
        return false;
    }

    /** The held or carried shield with the highest max durability, or a new shield if none. */
    public net.minecraft.world.item.ItemStack getBestShield() {
        net.minecraft.world.item.ItemStack best = net.minecraft.world.item.ItemStack.f_41583_;
        // Starting at -1 lets any shield qualify, even one with a max durability of 0. Hands are
        // checked first, and a strict > keeps them on ties.
        int bestScore = -1;
        for (net.minecraft.world.item.ItemStack s : new net.minecraft.world.item.ItemStack[]{this.m_21205_(), this.m_21206_()}) {
            if (s.m_41720_() instanceof net.minecraft.world.item.ShieldItem && s.m_41776_() > bestScore) {
                bestScore = s.m_41776_(); best = s.m_41777_();
            }
        }
        if (inventory != null) {
            for (int i = 0; i < inventory.m_6643_(); i++) {
                net.minecraft.world.item.ItemStack s = inventory.m_8020_(i);
                if (s.m_41720_() instanceof net.minecraft.world.item.ShieldItem && s.m_41776_() > bestScore) {
                    bestScore = s.m_41776_(); best = s.m_41777_();
                }
            }
        }
        if (best.m_41619_()) return new net.minecraft.world.item.ItemStack(Items.f_42740_);
        // The result is a single-item copy, never the owned stack.
        best.m_41764_(1);
        return best;
    }

    public boolean hasSplashPotions() { return splashPotionCount > 0; }
    public int getSplashPotionCount()  { return splashPotionCount; }

    /** Count of arrows actually carried. */
    public int getMimicArrowCount() {
        return inventory.count(Items.f_42412_);
    }

    public boolean hasArrows() {
        return getMimicArrowCount() > 0;
    }

    /** Remove one arrow from inventory. */
    public void consumeArrow() {
        inventory.consume(Items.f_42412_, 1);
    }

    /** Add n arrows to inventory. */
    public void addArrows(int n) {
        // Zero or negative amounts are ignored.
        if (n > 0) inventory.add(Items.f_42412_, n);
    }

    /** Consume one splash potion (after use). */
    public void consumeSplashPotion() {
        // The count never goes below zero.
        if (splashPotionCount > 0) splashPotionCount--;
    }

    /** Add splash potions. */
    public void addSplashPotions(int n) {
        splashPotionCount += n;
    }

    /** Best owned sword, or EMPTY. */
    public net.minecraft.world.item.ItemStack getBestSword() {
        net.minecraft.world.item.ItemStack scanned =
                bestOwnedOfClass(net.minecraft.world.item.SwordItem.class);
        if (!scanned.m_41619_()) return scanned;
        if (owns(Items.f_42393_)) return new net.minecraft.world.item.ItemStack(Items.f_42393_);
        if (owns(Items.f_42388_)) return new net.minecraft.world.item.ItemStack(Items.f_42388_);
        if (owns(Items.f_42383_)) return new net.minecraft.world.item.ItemStack(Items.f_42383_);
        if (owns(Items.f_42425_)) return new net.minecraft.world.item.ItemStack(Items.f_42425_);
        if (owns(Items.f_42420_)) return new net.minecraft.world.item.ItemStack(Items.f_42420_);
        // Unlike getBestPickaxe, this can return EMPTY.
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    /** The highest-scoring held or carried item of the given class, scored by the
     *  mimic's own taste, or EMPTY. */
    private net.minecraft.world.item.ItemStack bestOwnedOfClass(Class<?> toolClass) {
        net.minecraft.world.item.ItemStack best = net.minecraft.world.item.ItemStack.f_41583_;
        // Starting at 0 means an item scoring 0 or less is never picked, and the getBest methods
        // then fall back to the owns checks.
        int bestScore = 0;
        for (net.minecraft.world.item.ItemStack hand
                : new net.minecraft.world.item.ItemStack[]{this.m_21205_(), this.m_21206_()}) {
            if (hand.m_41619_() || !toolClass.isInstance(hand.m_41720_())) continue;
            int s = GearScore.weapon(hand, GearScore.tasteOf(this));
            // A copy is kept so callers cannot change the held or carried stack through the
            // result.
            if (s > bestScore) { bestScore = s; best = hand.m_41777_(); }
        }
        if (inventory != null) {
            for (int i = 0; i < inventory.m_6643_(); i++) {
                net.minecraft.world.item.ItemStack s = inventory.m_8020_(i);
                if (s.m_41619_() || !toolClass.isInstance(s.m_41720_())) continue;
                int sc = GearScore.weapon(s, GearScore.tasteOf(this));
                if (sc > bestScore) { bestScore = sc; best = s.m_41777_(); }
            }
        }
        return best;
    }

    /** Best owned axe, or EMPTY. */
    public net.minecraft.world.item.ItemStack getBestAxe() {
        net.minecraft.world.item.ItemStack scanned =
                bestOwnedOfClass(net.minecraft.world.item.AxeItem.class);
        if (!scanned.m_41619_()) return scanned;
        if (owns(Items.f_42396_)) return new net.minecraft.world.item.ItemStack(Items.f_42396_);
        if (owns(Items.f_42391_)) return new net.minecraft.world.item.ItemStack(Items.f_42391_);
        if (owns(Items.f_42386_)) return new net.minecraft.world.item.ItemStack(Items.f_42386_);
        if (owns(Items.f_42428_)) return new net.minecraft.world.item.ItemStack(Items.f_42428_);
        if (owns(Items.f_42423_)) return new net.minecraft.world.item.ItemStack(Items.f_42423_);
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    // --- social ---------------------------------------------------------

    public MimicRelations getRelations() {
        return relations;
    }

    public boolean knowsTasteOf(UUID player) { return knowsTasteOf.contains(player); }

    /** @return true if this is a newly learned taste. */
    public boolean learnTasteOf(UUID player) { return knowsTasteOf.add(player); }

    public void forgetTasteOf(UUID player) { knowsTasteOf.remove(player); }

    /**
     * This is the live set, so changes made by callers affect this mimic.
     */
    public java.util.Set<UUID> knownTastes() { return knowsTasteOf; }

    /** Has this item been refused for this player? */
    public boolean hasRefused(UUID player, Item item) {
        java.util.Set<Item> s = refusedGifts.get(player);
        return s != null && s.contains(item);
    }

    public void rememberRefusal(UUID player, Item item) {
        // Each player's refusal set is created on their first refusal.
        refusedGifts.computeIfAbsent(player, u -> new java.util.HashSet<>()).add(item);
    }

    // --- gifts -----------------------------------------------------------
    private java.util.UUID pendingGiftFor = null;     // who it's offered to
    private long pendingGiftUntil = 0L;           // game time the offer lapses

    /** How long a gift offer stays open, in ticks. */
    public static final int GIFT_OFFER_TICKS = 2400;

    /**
     * There is a single pending offer, and a new offer replaces any earlier one.
     */
    public void offerGift(java.util.UUID player, Item item, int count) {
        pendingGiftFor = player;
        pendingGiftItem = item;
        pendingGiftCount = count;
        // The offer is valid up to and including this tick. Made at tick 1000, it lapses after
        // tick 3400.
        this.pendingGiftUntil = this.m_9236_().m_46467_() + GIFT_OFFER_TICKS;
    }

    /** A valid, unexpired offer for THIS player. */
    public boolean hasGiftFor(java.util.UUID player) {
        // The item must be set, the player must match, and the offer must not have expired.
        return pendingGiftItem != null && player.equals(pendingGiftFor)
                && this.m_9236_().m_46467_() <= pendingGiftUntil;
    }

    public Item pendingGiftItem() { return pendingGiftItem; }

    public int pendingGiftCount() { return pendingGiftCount; }

    public UUID pendingGiftFor() { return pendingGiftFor; }

    /** Clear the offer and return what it was. */
    public Item lapseGiftOffer() {
        // Returns null when no offer was pending.
        Item was = pendingGiftItem;
        pendingGiftItem = null;
        pendingGiftCount = 0;
        pendingGiftFor = null;
        pendingGiftUntil = 0L;
        return was;
    }

    @Nullable
    public BlockPos getBedPos() { return bedPos; }
    public void setBedPos(@Nullable BlockPos p) { this.bedPos = p; }

    // --- rivals ----------------------------------------------------------

    @Nullable private BlockPos rivalBed = null;
    @Nullable private BlockPos rivalHouse = null;
    @Nullable private java.util.UUID rivalId = null;
    @Nullable private String rivalName = null;

    private final java.util.List<BlockPos> extraHouses = new java.util.ArrayList<>();

    private static final int WORK_GATE_REFRESH = 100;

    // ---- rival house ----

    @Nullable
    public BlockPos getRivalBed() {
        return rivalBed;
    }

    /** Rival house position, or null. */
    @Nullable
    public BlockPos getRivalHouse() {
        return rivalHouse;
    }

    @Nullable public java.util.UUID getRivalId() { return rivalId; }

    /** This mimic's other houses. */
    public java.util.List<BlockPos> getExtraHouses() { return extraHouses; }

    @Nullable public String getRivalName() { return rivalName; }

    private int mountCourage = 0;

    /**
     * Compares squared distances, so reach is squared once. The main house is checked before the
     * extra houses.
     */
    public boolean homeWithin(net.minecraft.core.BlockPos pos, double reach) {
        double r2 = reach * reach;
        if (housePos != null && housePos.m_123331_(pos) <= r2) return true;
        for (net.minecraft.core.BlockPos extra : extraHouses) {
            if (extra.m_123331_(pos) <= r2) return true;
        }
        return false;
    }

    public void setRivalClaim(net.minecraft.core.BlockPos bed, net.minecraft.core.BlockPos house,
                              java.util.UUID id, String name) {
        rivalBed = bed;
        rivalHouse = house;
        rivalId = id;
        rivalName = name;
    }

    public void clearRivalClaim() {
        rivalBed = null;
        rivalHouse = null;
        rivalId = null;
        rivalName = null;
    }

    public void addExtraHouse(@Nullable net.minecraft.core.BlockPos p) {
        // Skips null, positions already listed, and the main house.
        if (p == null || extraHouses.contains(p) || p.equals(housePos)) return;
        extraHouses.add(p.m_7949_());
    }

    /**
     * Only the main house and bed are dropped. Extra houses are kept.
     */
    public void loseHomeTo(@Nullable PlayerMimic winner) {
        IWOMod.LOGGER.info("[Rival] {} has lost its home at {} to {} — it will have to start again",
                getLogName(), housePos, winner == null ? "a rival" : winner.getLogName());
        housePos = null;
        bedPos = null;
        homeContestedBy = null;
        speak(net.minecraft.network.chat.Component.m_237115_("speech.insanitywithothers.rival.lost_home"));
    }

    @Nullable
    public BlockPos getDoorPos() { return doorPos; }
    public void setDoorPos(@Nullable BlockPos p) { this.doorPos = p; }

    public boolean isRestingInBed() { return restingInBed; }

    public void setRestingInBed(boolean resting) {
        boolean wasResting = this.restingInBed;
        this.restingInBed = resting;
        // Runs only on the server, and only on the change from not resting to resting.
        if (!resting || wasResting || this.m_9236_().f_46443_) return;
        // Hostiles hunting this mimic lose track of it once it lies down in bed
        for (Mob hunter : this.m_9236_().m_6443_(Mob.class,
                this.m_20191_().m_82400_(48.0),
                other -> other != this
                        && !(other instanceof PlayerMimic)
                        && Hostiles.is(other)
                        && other.m_5448_() == this)) {
            hunter.m_6710_(null);
        }
    }

    public CaptiveState getCaptiveState() { return captiveState; }
    public void setCaptiveState(CaptiveState s) { this.captiveState = s; }

    @Nullable public UUID getEscort() { return escortedBy; }
    public void setEscort(@Nullable UUID guard) { this.escortedBy = guard; }

    public void sentenceTo(int ticks, @Nullable UUID captor) {
        this.captiveState = CaptiveState.LABOR;
        this.captorFactionId = captor;
        // The sentence lasts at least one tick, so sentenceUntil is always past the current time.
        // A value of 0 means no sentence.
        this.sentenceUntil = this.m_9236_().m_46467_() + Math.max(1, ticks);
    }

    public long getSentenceLeft() {
        // Non-captives always report 0 left, even if a stale end time remains.
        if (sentenceUntil <= 0 || !captiveState.isCaptive()) return 0;
        return Math.max(0, sentenceUntil - this.m_9236_().m_46467_());
    }

    private void tickSentence() {
        if (sentenceUntil <= 0) return;
        // Captivity that ended some other way drops the sentence without the release steps below.
        if (!captiveState.isCaptive()) { sentenceUntil = 0; return; }
        if (this.m_9236_().m_46467_() < sentenceUntil) return;
        sentenceUntil = 0;
        this.captiveState = CaptiveState.FREE;
        this.captorFactionId = null;
        // The cell is unlocked only on the server and only when a door was recorded. The cell and
        // escort are cleared either way.
        if (cellDoor != null && this.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            GaolerGoal.unlockCell(sl, cellDoor);
        }
        setCell(null, null);
        setEscort(null);
        IWOMod.LOGGER.info("[Post] {} has served its time and is released", getBaseName());
        this.speak(net.minecraft.network.chat.Component.m_237115_("speech.insanitywithothers.guardpost.released"));
    }

    public boolean isCaptive() {
        return captiveState != null && captiveState.isCaptive();
    }

    public boolean isFemale() {
        // The lowest bit of the UUID's high half decides this. The UUID does not change, so the
        // result stays the same for this entity.
        long bits = this.m_20148_().getMostSignificantBits();
        return (bits & 1L) == 1L;
    }

    public String getBaseName() {
        // An empty or null name shows as "Mimic".
        return (baseName != null && !baseName.isEmpty()) ? baseName : "Mimic";
    }

    public String getLogName() {
        return getBaseName() + "#" + this.m_19879_();
    }

    /**
     * Captives follow their captive state, hired mimics follow their order, and everyone else is
     * gated by the faction. GATHER allows priorities 2 to 4.
     */
    public boolean workAllowed(int priority) {
        if (isCaptive()) return captiveState.canWork();
        if (isHired()) {
            if (traitSkippingOrdersToday()) return true;
            switch (getHireOrder()) {
                case FREE_WILL: return true;
                case GATHER:    return priority >= 2 && priority <= 4;
                case MINE:      return priority == 3;
                case FARM:      return priority == 4;
                case TEACH:     return priority == 4;
                case BUILD:     return priority == 1;
                default:        return false;
            }
        }
        return factionWorkAllowed(priority);
    }

    private boolean workGateReady = false;
    private long workGateAt = 0L;
    // Indexed by work priority 1..4; slot 0 is unused
    private final boolean[] workGate = {true, true, true, true, true};

    private int farmPriority() {
        return isHired() && hireOrder == HireOrder.FARM
                ? 4
                : tradePriority(8, FactionJob.FARMER);
    }

    private int tradePriority(int base, FactionJob job) {
        return FactionRoster.covers(this, job) ? 4 : base;
    }

    private boolean factionWorkAllowed(int priority) {
        // Priorities outside 1..4 are never gated and would fall outside workGate.
        if (priority < 1 || priority > 4) return true;
        // Off the server the gate is not computed, and all work is allowed.
        if (!(this.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) {
            return true;
        }

        long now = sl.m_46467_();
        // The gate is rebuilt at most once every 100 ticks, and always on the first call. Between
        // rebuilds the cached gates, dividesLabour and inFaction are reused, so faction changes
        // take up to 100 ticks to show.
        if (!workGateReady || now - workGateAt >= WORK_GATE_REFRESH) {
            workGateReady = true;
            workGateAt = now;
            recomputeWorkGate(sl);
        }
        return workGate[priority];
    }

    private boolean dividesLabour = false;
    private boolean inFaction = false;

    public boolean dividesLabour() {
        // Uses the same 100-tick throttle as factionWorkAllowed, so these flags may lag the
        // faction state.
        refreshWorkGate();
        return dividesLabour;
    }

    public boolean mayWorkRole() {
        if (isHired()) return true;
        refreshWorkGate();
        return inFaction;
    }

    private void refreshWorkGate() {
        if (this.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            long now = sl.m_46467_();
            if (!workGateReady || now - workGateAt >= WORK_GATE_REFRESH) {
                workGateReady = true;
                workGateAt = now;
                recomputeWorkGate(sl);
            }
        }
    }

    private void recomputeWorkGate(ServerLevel sl) {
        // Every rebuild starts fully open. Each early return below then leaves all gates open
        // instead of keeping the previous result.
        java.util.Arrays.fill(workGate, true);
        dividesLabour = false;
        var mgr = com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(sl);
        var f = mgr.getFactionOf(this.m_20148_());
        inFaction = (f != null);
        // The counter starts at 0, so the first rebuild logs, and after that one rebuild in every
        // 40.
        boolean gateLog = (++gateGripe % 40) == 1;

        if (gateLog && f == null) {
            IWOMod.LOGGER.info("[WorkGate] {} — getFactionOf says NO FACTION, so every gate stays OPEN. Nothing narrows this mimic.",
                    getBaseName());
        }
        if (f == null) return;

        if (com.lannoto.insanitywithothers.common.entity.social.FactionStores.buildingChest(
                sl, f, com.lannoto.insanitywithothers.common.entity.village.BuildingType.STORAGE_WAREHOUSE) == null) {

            if (gateLog) IWOMod.LOGGER.info("[WorkGate] {} of {} — the faction has no working warehouse, "
                    + "so every gate stays OPEN: a band that cannot move goods cannot divide its labour.",
                    getBaseName(), f.getName());
            return;
        }

        dividesLabour = true;

        boolean hasATrade = false;
        for (FactionJob j : FactionJob.realJobs()) {
            if (FactionRoster.covers(this, j)) { hasATrade = true; break; }
        }
        // Covering no roster job, a role still counts as a trade if it has a trade building or is
        // the leader.
        if (!hasATrade) {
            hasATrade = com.lannoto.insanitywithothers.common.entity.village.TradeBuilding.forRole(role) != null
                    || role == com.lannoto.insanitywithothers.common.entity.social.MimicRole.LEADER;
        }

        if (gateLog && !hasATrade) {
            IWOMod.LOGGER.info("[WorkGate] {} of {} — role {} covers NO job and has no workplace, "
                    + "so it counts as spare hands and every gate stays OPEN.",
                    getBaseName(), f.getName(), role);
        }
        // A mimic with no trade counts as spare hands and keeps every gate open.
        if (!hasATrade) return;

        var census = FactionRoster.census(sl, f);

        for (int p = 1; p <= 4; p++) {
            FactionJob job = FactionJob.forWorkPriority(p);
            // A priority with no matching job is never closed.
            if (job == null) continue;
            boolean nobodyAtAll = census.getOrDefault(job,
                    java.util.List.of()).isEmpty();

            // A gate stays open when this mimic covers the job itself, or when nobody in the
            // faction covers it. A job with no workers still gets done.
            workGate[p] = FactionRoster.covers(this, job) || nobodyAtAll;
        }

        // Lumberjacks may always take priority 2 work, whatever the roster says.
        if (role == com.lannoto.insanitywithothers.common.entity.social.MimicRole.LUMBERJACK) {
            workGate[2] = true;
        }

        if (gateLog) {
            StringBuilder counts = new StringBuilder();
            for (int p = 1; p <= 4; p++) {
                FactionJob job = FactionJob.forWorkPriority(p);
                counts.append(' ').append(p).append('=')
                        .append(job == null ? "?" : job.label)
                        .append('(').append(census.getOrDefault(job, java.util.List.of()).size()).append(')')
                        .append(workGate[p] ? "OPEN" : "shut");
            }
            IWOMod.LOGGER.info("[WorkGate] {} of {} — roster {} members —{}",
                    getBaseName(), f.getName(),
                    FactionRoster.members(sl, f).size(), counts);
        }
    }
    private int gateGripe = 0;

    public boolean autonomyAllowed() {
        // Captives never act on their own. Hired mimics do so only under FREE_WILL.
        return !isCaptive() && (!isHired() || getHireOrder() == HireOrder.FREE_WILL);
    }

    public boolean bardWantsToPlay() {
        if (role != MimicRole.BARD || !isHired() || isCaptive()) return false;
        if (this.m_5803_() || isRestingInBed()) return false;
        if (isBuildingHouse() || isUpgradingHouse()) return false;
        if (this.m_5448_() != null) return false;
        if (isRaidingNow()) return false;
        if (isOnExpedition()) return false;
        if (!bardOrderLeavesRoomToPlay()) return false;
        if (isBardSetDone()) return false;
        if (!(this.m_9236_() instanceof ServerLevel sl)) return false;
        net.minecraft.world.entity.player.Player emp = sl.m_46003_(getEmployerId());
        if (emp == null) return false;
        double leash = 48.0;
        // The employer must be online and within 48 blocks, compared as a squared distance.
        if (this.m_20280_(emp) > leash * leash) return false;
        return com.lannoto.insanitywithothers.common.entity.social.WorkHours.isHourFor(
                this, com.lannoto.insanitywithothers.common.entity.social.WorkHours.Duty.PERFORM);
    }

    public boolean bardOrderLeavesRoomToPlay() {
        HireOrder o = getHireOrder();
        return o == HireOrder.FOLLOW || o == HireOrder.STAY;
    }

    @Nullable public UUID getCaptorFactionId() { return captorFactionId; }
    public void setCaptorFactionId(@Nullable UUID id) { this.captorFactionId = id; }

    public int getRespawnTimer() { return respawnTimer; }

    public MimicStyle getStyle() { return style; }

    public MimicRole getRole() { return role; }

    public MilitaryClass getMilitaryClass() { return militaryClass; }
    public void setMilitaryClass(MilitaryClass mc) {
        this.militaryClass = (mc == null) ? MilitaryClass.NONE : mc;
    }

    public void ensureTrained() {
        // Only guards and mercenaries with no class get one. Each of the three classes is equally
        // likely.
        if (militaryClass != MilitaryClass.NONE) return;
        if (role != MimicRole.GUARD && role != MimicRole.MERCENARY) return;
        MilitaryClass[] trained = {
                MilitaryClass.WARRIOR, MilitaryClass.ARCHER, MilitaryClass.SHAMAN
        };
        setMilitaryClass(trained[this.f_19796_.m_188503_(trained.length)]);
        IWOMod.LOGGER.info("[Muster] {} was a {} with no training — made {}",
                getLogName(), role.displayName, militaryClass.displayName);
    }

    public boolean isMilitary() { return militaryClass.isMilitary(); }

    private com.lannoto.insanitywithothers.common.entity.social.FactionJob secondaryJob =
            com.lannoto.insanitywithothers.common.entity.social.FactionJob.NONE;

    public com.lannoto.insanitywithothers.common.entity.social.FactionJob getSecondaryJob() {
        return secondaryJob;
    }

    public void setSecondaryJob(com.lannoto.insanitywithothers.common.entity.social.FactionJob job) {
        this.secondaryJob = (job == null)
                ? com.lannoto.insanitywithothers.common.entity.social.FactionJob.NONE : job;
        rebuildGoals();
    }

    public boolean hasSecondaryJob(com.lannoto.insanitywithothers.common.entity.social.FactionJob job) {
        return this.secondaryJob == job;
    }

    public int getCourage() {
        // A stored -1 means unset and reads as 5. The class minimum raises the base before
        // bonuses, and the total is clamped to 0..10. For example, base 3 with class minimum 6 and
        // level bonus 2 gives 8.
        int base = (courage < 0) ? 5 : courage;
        int fromLevel = LevelConfig.enabled()
                ? MimicTradeBonus.courageBonus(MimicTradeBonus.Who.of(this),
                MimicLevel.courageBonus(level))
                : 0;
        return Math.max(0, Math.min(10,
                Math.max(base, militaryClass.minCourage()) + fromLevel
                        + traitCourage()
                        + mountCourage()));
    }

    public void setCourage(int c) {
        // Clamping here means the unset value -1 cannot be stored again through this setter.
        this.courage = Math.max(0, Math.min(10, c));
    }

    public float cowardice() {
        // Courage 7 gives 0.3, courage 10 gives 0, and courage 0 gives 1.
        return (10 - getCourage()) / 10.0f;
    }

    /**
     * -1 means no tactic was chosen.
     */
    private int tacticChoice = -1;

    private static final float UNTRAINED = 0.7f;

    @Nullable
    private MilitaryClass assignedClass = null;

    @Nullable public MilitaryClass getAssignedClass() { return assignedClass; }

    public void setAssignedClass(@Nullable MilitaryClass c) {
        // NONE is stored as null, so fightingClass falls back to the trained class. A new
        // assignment clears the chosen tactic back to personality.
        assignedClass = (c == null || c == MilitaryClass.NONE) ? null : c;
        tacticChoice = -1;
        updateWarriorVigor();
        equipForRole();
    }

    public void equipForRole() {
        if (this.m_9236_().f_46443_) return;

        // Weapons are not swapped mid-fight.
        if (isFightingNow()) return;
        switch (fightingClass()) {
            case ARCHER -> {
                switch (MilitaryClass.archerStyle(tacticIndex())) {
                    case ASSASSIN -> drawBestSword();
                    case CROSSBOW -> {
                        // The crossbow style and the default style try the same two ranged items
                        // in opposite order, each falling back to the other.
                        if (!drawFromPack(Items.f_42717_)) drawFromPack(Items.f_42411_);
                    }
                    default -> {
                        if (!drawFromPack(Items.f_42411_)) drawFromPack(Items.f_42717_);
                    }
                }
            }
            case WARRIOR -> {
                drawBestSword();
                // The offhand is filled only when empty, taking one item from the pack.
                if (m_21206_().m_41619_() && inventory.count(Items.f_42740_) > 0) {
                    inventory.consume(Items.f_42740_, 1);
                    this.m_8061_(net.minecraft.world.entity.EquipmentSlot.OFFHAND,
                            new ItemStack(Items.f_42740_));
                }
            }
            case SHAMAN -> {
                if (!drawBestAxe()) drawBestSword();
            }
            default -> {
            }
        }
    }

    public void armWith(ItemStack weapon) {
        ItemStack previous = this.m_21205_().m_41777_();
        this.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, weapon);
        if (previous.m_41619_()) return;

        // A previous stack matching the new weapon is not stowed, so the pack does not gain a
        // duplicate.
        if (net.minecraft.world.item.ItemStack.m_150942_(previous, weapon)) return;
        stow(previous);
    }

    public void equipToHand(ItemStack tool) {
        ItemStack had = this.m_21205_();
        if (!had.m_41619_()) {
            stow(had);
        }
        this.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, tool);
    }

    public void stow(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        ItemStack over = inventory.m_19173_(stack);
        if (over.m_41619_()) return;
        // Overflow that will not fit in the pack is dropped in the world rather than lost.
        this.m_19983_(over);

        IWOMod.LOGGER.info("[Equip] {}'s pack was full — dropped {} x{} rather than lose it",
                getLogName(), over.m_41786_().getString(), over.m_41613_());
    }

    private boolean drawBestSword() {
        return drawBestOf(i -> i instanceof net.minecraft.world.item.SwordItem);
    }

    private boolean drawBestAxe() {
        return drawBestOf(i -> i instanceof net.minecraft.world.item.AxeItem);
    }

    private boolean drawBestOf(java.util.function.Predicate<net.minecraft.world.item.Item> kind) {
        boolean holding = kind.test(this.m_21205_().m_41720_());
        // -1 lets any matching pack item, even one scoring 0, beat an empty or unmatched hand.
        // Only a strictly better score swaps, so ties keep the held item.
        float best = holding ? weaponScore(this.m_21205_()) : -1f;
        int bestSlot = -1;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack s = inventory.m_8020_(i);
            if (s.m_41619_() || !kind.test(s.m_41720_())) continue;
            float score = weaponScore(s);
            if (score > best) { best = score; bestSlot = i; }
        }
        // Returns true when a matching item is already held, even without a swap.
        if (bestSlot < 0) return holding;
        ItemStack take = inventory.m_7407_(bestSlot, 1);
        if (take.m_41619_()) return holding;
        ItemStack previous = this.m_21205_().m_41777_();
        this.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, take);
        if (!previous.m_41619_()) stow(previous);
        inventory.m_6596_();
        return true;
    }

    private static float weaponScore(ItemStack stack) {
        // Items without a tier score 0.
        return stack.m_41720_() instanceof net.minecraft.world.item.TieredItem t
                ? t.m_43314_().m_6631_() : 0f;
    }

    private boolean drawFromPack(net.minecraft.world.item.Item item) {
        // Already holding the item counts as success and leaves the pack untouched.
        if (this.m_21205_().m_150930_(item)) return true;
        int slot = -1;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (inventory.m_8020_(i).m_150930_(item)) { slot = i; break; }
        }
        if (slot < 0) return false;
        ItemStack take = inventory.m_7407_(slot, 1);
        if (take.m_41619_()) return false;
        ItemStack previous = this.m_21205_().m_41777_();
        this.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, take);
        stow(previous);
        return true;
    }

    public MilitaryClass fightingClass() {
        return (assignedClass != null) ? assignedClass : militaryClass;
    }

    public boolean isTrainedForRole() {
        MilitaryClass playing = fightingClass();
        // Counts as trained only when the class being played is military and matches the mimic's
        // own class.
        return playing.isMilitary() && playing == militaryClass;
    }

    public int getTacticChoice() { return tacticChoice; }
    public void setTacticChoice(int t) {
        // Only 0..2 are valid tactics. Anything else becomes -1, meaning the personality decides.
        tacticChoice = (t >= 0 && t <= 2) ? t : -1;
        equipForRole();
    }
    public boolean hasChosenTactic() { return tacticChoice >= 0; }

    public int tacticIndex() {
        // With no chosen tactic, the personality picks the tactic.
        return tacticChoice >= 0 ? tacticChoice : getPersonality();
    }

    public boolean steadyEnough() {
        MilitaryClass playing = fightingClass();
        return !playing.isMilitary() || getCourage() >= playing.minCourage();
    }

    public float tacticEffectiveness() {
        float f = 1.0f;
        if (!steadyEnough()) {
            int missing = fightingClass().minCourage() - getCourage();
            // Each point short of the class minimum costs 10%, with a floor of 0.55. For example,
            // minimum 8 with courage 5 gives 0.7. Untrained play then multiplies by 0.7 again, so
            // 0.7 becomes 0.49.
            f = Math.max(0.55f, 1.0f - 0.1f * missing);
        }
        if (fightingClass().isMilitary() && !isTrainedForRole()) {
            f *= UNTRAINED;
        }
        return f;
    }

    public float sanityLossFactor() {
        // Courage 10 gives 0.15 and courage 0 gives 1.0. The product is floored at 0, never
        // negative.
        float fromCourage = 1.0f - getCourage() * 0.085f;
        float fromLevel   = LevelConfig.enabled()
                ? (float) MimicTradeBonus.sanityLossFactor(
                MimicTradeBonus.Who.of(this), MimicLevel.sanityLossFactor(level))
                : 1.0f;
        return Math.max(0.0f, fromCourage * fromLevel
                * (float) traitSanityFactor() * (float) receivedSanityFactor());
    }

    private LivingEntity madnessTarget = null;

    public void setMadnessTarget(LivingEntity e, int ticks) {
        this.madnessTarget = e;
        this.madnessTargetTicks = ticks;
    }

    @Nullable
    public LivingEntity getMadnessTarget() {
        if (madnessTarget == null) return null;
        // Targets that have expired, died or are this mimic itself are cleared here when read.
        if (madnessTargetTicks <= 0 || !madnessTarget.m_6084_() || madnessTarget == this) {
            madnessTarget = null;
            return null;
        }
        return madnessTarget;
    }

    public void clearMadnessTarget() {
        madnessTarget = null;
        madnessTargetTicks = 0;
    }

    private LivingEntity grudgeTarget = null;

    public void setGrudgeTarget(LivingEntity e, int ticks) {
        this.grudgeTarget = e;
        this.grudgeTargetTicks = ticks;
    }

    @Nullable
    public LivingEntity getGrudgeTarget() {
        if (grudgeTarget == null) return null;
        if (grudgeTargetTicks <= 0 || !grudgeTarget.m_6084_() || grudgeTarget == this) {
            grudgeTarget = null;
            return null;
        }
        return grudgeTarget;
    }

    public void clearGrudgeTarget() {
        grudgeTarget = null;
        grudgeTargetTicks = 0;
    }

    /** Traits rolled for this mimic. */
    private final MimicTraits traits = new MimicTraits();

    /** Modifier ids for the trait bonuses that apply only while their condition holds
     *  ({@link #updateConditionalTraits}). */
    private static final UUID COND_HEALTH_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e011");
    /**
     * These ids must stay fixed and distinct from the level and vigor ids. Otherwise one bonus
     * would replace another's modifier.
     */
    private static final UUID COND_DAMAGE_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e012");
    private static final UUID COND_SPEED_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e013");
    private static final UUID COND_RANGE_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e014");
    private static final UUID COND_ARMOR_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e015");
    private static final UUID COND_KNOCK_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e016");
    private static final UUID COND_ASPEED_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e017");

    /** The raid target this mimic was sent against, or {@code null}. */
    @Nullable
    private com.lannoto.insanitywithothers.common.entity.social.RaidTarget sentAgainst = null;

    public void sendOnRaid(com.lannoto.insanitywithothers.common.entity.social.RaidTarget t) {
        this.sentAgainst = t;
    }

    @Nullable private BlockPos stagedFrom = null;

    public void rememberStagedFrom(BlockPos where) { this.stagedFrom = where; }

    @Nullable public BlockPos getStagedFrom() { return stagedFrom; }

    public void clearStagedFrom() { this.stagedFrom = null; }

    @Nullable
    public com.lannoto.insanitywithothers.common.entity.social.RaidTarget getSentAgainst() {
        return sentAgainst;
    }

    /** Ends the raid: drops the raid and all targets, stands down for a while and heads home. */
    public void callOffRaid() {
        this.sentAgainst = null;
        this.setRaidingNow(false);
        this.clearGrudgeTarget();
        this.clearMadnessTarget();
        this.m_6710_(null);
        // Unlike standDownFor, this always resets the stand-down to its full length, even when
        // more time was left.
        this.standDown = STAND_DOWN_TICKS;
        this.goingHome = true;
    }

    public boolean isGoingHome() { return goingHome; }

    public void clearGoingHome() { this.goingHome = false; }

    private boolean goingHome = false;

    /** The player this mimic is sent to rescue, or {@code null}. */
    private UUID rescuing = null;
    private boolean rescuingNow = false;
    private boolean raidScreen = false;
    private static final int STAND_DOWN_TICKS = 300;

    public boolean isRaidScreen() { return raidScreen; }

    public void setRaidScreen(boolean on) { this.raidScreen = on; }

    public UUID getRescuing() { return rescuing; }

    public boolean isRescuingNow() { return rescuingNow; }

    public void setRescuingNow(boolean on) { this.rescuingNow = on; }

    public void sendToRescue(UUID playerId) { this.rescuing = playerId; }

    /** Ends the rescue: drops the rescue and all targets, stands down for a while and heads home. */
    public void callOffRescue() {
        this.rescuing = null;
        this.setRescuingNow(false);
        this.clearGrudgeTarget();
        this.clearMadnessTarget();
        // Same order as callOffRaid: the targets are cleared before the mimic stands down and
        // heads home.
        this.m_6710_(null);
        this.standDown = STAND_DOWN_TICKS;
        this.goingHome = true;
    }
    private static final int SELF_DEFENCE_TICKS = 600;
    /**
     * Colour given to leather worn by a mimic without a faction.
     */
    private static final int NO_FACTION_COLOR = 10511680;

    public boolean isStandingDown() { return standDown > 0; }

    public void standDownFor(int ticks) {
        // Only ever lengthens the stand-down and never shortens one already running.
        if (standDown < ticks) {
            this.standDown = ticks;
        }
    }

    /** Holds a grudge against whoever struck this mimic, unless it already has one, the striker
     *  is a mimic driven mad against it, or the striker is an ally. */
    private void defendAgainst(LivingEntity striker) {
        // Nothing happens on the client side, or when the striker is dead or is this mimic. An
        // existing grudge is never replaced.
        if (!m_9236_().f_46443_ && striker.m_6084_() && striker != this) {
            if (getGrudgeTarget() != null) {
                return;
            }
            if (striker instanceof PlayerMimic mimic) {
                // A mimic driven mad against this one is not held to a grudge.
                if (mimic.getMadnessTarget() == this) {
                    return;
                }
                if (m_9236_() instanceof ServerLevel sl
                        && FactionManager.get(sl).areAllies(m_20148_(), mimic.m_20148_())) {
                    return;
                }
            }
            setGrudgeTarget(striker, SELF_DEFENCE_TICKS);
        }
    }

    /** 0 for no or light armour, 1 for iron, chainmail or gold, 2 for diamond or netherite. */
    public int getArmorTier() {
        int best = 0;
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET}) {
            String n = m_6844_(s).m_41720_().toString().toLowerCase();
            // Item ids are matched by name, checking netherite and diamond before iron, chainmail
            // and golden. The best tier among the four slots wins.
            int r = !n.contains("netherite") && !n.contains("diamond")
                    ? !n.contains("iron") && !n.contains("chainmail") && !n.contains("golden") ? 0 : 1 : 2;
            if (r > best) {
                best = r;
            }
        }
        return best;
    }

    /** Fills empty armour slots with leather clothing and dyes leather pieces in the faction's colours. */
    private void updateFactionClothes() {
        if (m_9236_() instanceof ServerLevel sl) {
            Faction faction = FactionManager.get(sl).getFactionOf(m_20148_());
            EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
            for (int piece = 0; piece < slots.length; piece++) {
                EquipmentSlot slot = slots[piece];
                // Piece 0 to 3 follows head, chest, legs, feet, so each slot can take its own
                // faction colour.
                int color = faction == null ? NO_FACTION_COLOR : faction.getColor(piece);
                ItemStack worn = m_6844_(slot);
                // An empty slot is filled only when the mimic has a faction. Leather already worn
                // is recoloured, to the default colour when there is no faction. Other armour is
                // never touched.
                if ((worn.m_41619_() || worn.m_41720_() instanceof DyeableLeatherItem)
                        && (!worn.m_41619_() || faction != null)) {
                    ItemStack cloth = worn.m_41619_() ? new ItemStack(clothingFor(slot)) : worn;
                    if (cloth.m_41720_() instanceof DyeableLeatherItem dyeable
                            && (worn.m_41619_() || dyeable.m_41121_(cloth) != color)) {
                        dyeable.m_41115_(cloth, color);
                        if (worn.m_41619_()) {
                            m_8061_(slot, cloth);
                        }
                        // Clothing placed or dyed here is given a drop chance of zero.
                        m_21409_(slot, 0.0F);
                    }
                }
            }
        }
    }

    private static Item clothingFor(EquipmentSlot slot) {
        Item item;
        switch (slot) {
            case HEAD:
                item = Items.f_42407_;
                break;
            case CHEST:
                item = Items.f_42408_;
                break;
            case LEGS:
                item = Items.f_42462_;
                break;
            default:
                // Feet, and any slot not listed above.
                item = Items.f_42463_;
                break;
        }
        return item;
    }
    private double xp = 0.0;
    private static final UUID LEVEL_HEALTH_ID = UUID.fromString("2f1a6c30-5b8d-4e11-9c23-7ad4e0f9b110");
    private static final UUID LEVEL_DAMAGE_ID = UUID.fromString("2f1a6c30-5b8d-4e11-9c23-7ad4e0f9b111");
    private static final UUID LEVEL_SPEED_ID = UUID.fromString("2f1a6c30-5b8d-4e11-9c23-7ad4e0f9b112");

    public int getLevel() { return level; }

    public double getXp() { return xp; }

    public double getXpToNextLevel() {
        double need = MimicLevel.xpToNext(level);
        // Reports 0 when there is no next level. Otherwise it never goes below 0.
        return need == Double.MAX_VALUE ? 0.0 : Math.max(0.0, need - xp);
    }

    public void setLevel(int newLevel) {
        this.level = MimicLevel.clampLevel(newLevel);
        // Any progress toward the next level is dropped when the level is set directly.
        this.xp = 0.0;
        applyLevelStats();
    }

    /** Adds XP and levels up as far as it reaches; returns the number of levels gained. */
    public int addXp(double amount) {
        // Nothing is gained when levelling is disabled, the amount is not positive, or the mimic
        // is already at its cap. The amount is scaled by the traits' XP factor first, and a result
        // at or below zero gains nothing.
        if (LevelConfig.enabled() && !(amount <= 0.0) && level < levelCap()) {
            amount *= traitXpFactor();
            if (amount <= 0.0) {
                return 0;
            }
            xp += amount;
            int gained = 0;
            // Carries surplus XP across several levels in one call. With needs of 50 and then 60,
            // adding 120 to 0 XP gives two levels and leaves 10 XP. A need of Double.MAX_VALUE is
            // treated as no further level.
            while (level < levelCap()) {
                double need = MimicLevel.xpToNext(level);
                if (need == Double.MAX_VALUE || xp < need) {
                    break;
                }
                xp -= need;
                level++;
                gained++;
            }
            // Stats and the level-up effects run once per call, not once per level gained.
            if (gained > 0) {
                // Traits may grant a share of the next level's XP right away.
                double head = traitSum(t -> t.levelHeadStartPct());
                if (head != 0.0 && level < levelCap()) {
                    double need = MimicLevel.xpToNext(level);
                    if (need != Double.MAX_VALUE) {
                        xp += need * head / 100.0;
                    }
                }
                applyLevelStats();
                onLevelUp(gained);
            }
            return gained;
        }
        return 0;
    }

    public int levelCap() {
        // Trait bonuses are rounded to whole levels. A negative sum lowers the cap.
        return MimicLevel.cap() + (int) Math.round(traitSum(t -> t.levelCapBonus()));
    }

    private void onLevelUp(int gained) {
        if (m_9236_() instanceof ServerLevel sl) {
            boolean milestone = MimicLevel.crossesTier(level, 25) || MimicLevel.crossesTier(level, 10)
                    || MimicLevel.crossesTier(level, 5);
            sl.m_8767_(milestone ? ParticleTypes.f_123767_ : ParticleTypes.f_123748_, m_20185_(),
                    m_20186_() + m_20206_() * 0.6, m_20189_(), milestone ? 24 : 8, 0.35, 0.5, 0.35,
                    milestone ? 0.12 : 0.02);
            sl.m_5594_(null, m_20183_(), milestone ? SoundEvents.f_12275_ : SoundEvents.f_11871_, SoundSource.NEUTRAL,
                    0.7F, milestone ? 1.0F : 1.4F);
        }
    }

    public void applyLevelStats() {
        // The usable size is set even when levelling is disabled. The level bonus is then 0, so it
        // is 27.
        inventory.setUsable(MimicInventory.BASE_SIZE + levelInventoryBonus());
        if (!LevelConfig.enabled()) {
            return;
        }
        setAttributeBonus(Attributes.f_22276_, LEVEL_HEALTH_ID, "mimic level health",
                MimicTradeBonus.healthBonus(MimicTradeBonus.Who.of(this), MimicLevel.healthBonus(level)),
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22281_, LEVEL_DAMAGE_ID, "mimic level damage", levelDamageBonus(),
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22279_, LEVEL_SPEED_ID, "mimic level speed", levelMoveSpeedBonus(),
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        // Health is clamped after max health may have dropped.
        if (m_21223_() > m_21233_()) {
            m_21153_(m_21233_());
        }
    }

    /** Replaces the modifier with the given id by one of the given amount; zero removes it. */
    private void setAttributeBonus(Attribute which, UUID id, String name, double amount, AttributeModifier.Operation op) {
        AttributeInstance attr = m_21051_(which);
        if (attr == null) {
            return;
        }
        AttributeModifier cur = attr.m_22111_(id);
        double have = cur == null ? 0.0 : cur.m_22218_();
        // Exact equality skips the work when nothing changed, because this runs on every update.
        if (have == amount) {
            return;
        }
        // Removing first keeps at most one modifier per id. A zero amount leaves none at all.
        if (cur != null) {
            attr.m_22120_(id);
        }
        if (amount != 0.0) {
            attr.m_22118_(new AttributeModifier(id, name, amount, op));
        }
    }

    private int teachTimer = 0;

    /** The position of a nearby mimic that can revive, or {@code null}. */
    @Nullable
    private BlockPos healerNearby() {
        if (m_9236_() instanceof ServerLevel sl) {
            // Searches a box grown by 12 blocks in each direction and returns the first healer
            // found. Captive or downed mimics never count.
            for (PlayerMimic healer : sl.m_6443_(PlayerMimic.class, m_20191_().m_82400_(12.0),
                    other -> other != this && other.m_6084_() && !other.isCaptive() && !other.isDowned())) {
                if (MimicTradeBonus.healerRevives(MimicTradeBonus.Who.of(healer))) {
                    return healer.m_20183_();
                }
            }
            return null;
        }
        return null;
    }

    /** Every 60 ticks a scholar hands XP to nearby mimics, its own students and the lowest levels first. */
    private void tickTeaching(ServerLevel level) {
        MimicTradeBonus.Who who = MimicTradeBonus.Who.of(this);
        int xp = MimicTradeBonus.scholarTeachXp(who);
        if (xp <= 0) {
            this.teachTimer = 0;
            return;
        }
        // The timer only runs while this mimic has XP to teach. It resets each time it fires,
        // including when the scholar is sleeping or captive.
        if (++teachTimer < 60) {
            return;
        }
        this.teachTimer = 0;
        if (!m_5803_() && !isCaptive()) {
            List<PlayerMimic> near = level.m_6443_(PlayerMimic.class, m_20191_().m_82400_(12.0),
                    s -> s != this && s.m_6084_() && !s.isCaptive() && !s.m_5803_());
            if (near.isEmpty()) {
                return;
            }
            // False sorts before true, so this mimic's own students come first, then the lowest
            // levels.
            near.sort(Comparator.comparing((PlayerMimic s) -> !isStudent(s.m_20148_()))
                    .thenComparingInt(PlayerMimic::getLevel));
            int taught = 0;
            int cap = MimicTradeBonus.scholarStudents(who);
            // This trait limits teaching to one student, even when the scholar's own limit is
            // higher.
            if (traitOnlyOneStudent()) {
                cap = Math.min(cap, 1);
            }
            for (PlayerMimic student : near) {
                if (taught >= cap) {
                    break;
                }
                // Only students that actually took the XP count toward the cap.
                if (MimicXp.taught(student, xp)) {
                    taught++;
                }
            }
            if (taught > 0) {
                level.m_8767_(ParticleTypes.f_123809_, m_20185_(), m_20186_() + m_20206_() * 0.8, m_20189_(), 6, 0.4,
                        0.3, 0.4, 0.02);
                IWOMod.LOGGER.info("[Scholar] {} taught {} mimic(s) {} XP each (up to {} at once)", getBaseName(),
                        Integer.valueOf(taught), Integer.valueOf(xp), Integer.valueOf(cap));
            }
        }
    }

    private void tickTradeEffects() {
        MimicTradeBonus.Who who = MimicTradeBonus.Who.of(this);
        int resist = MimicTradeBonus.stableMountedResistance(who);
        // A negative value means no resistance. The effect lasts 40 ticks and is reapplied by each
        // call while mounted.
        if (resist >= 0 && m_20159_()) {
            m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, resist, true, false));
        }
        if (MimicTradeBonus.explorerJumpBoost(who)) {
            m_7292_(new MobEffectInstance(MobEffects.f_19603_, 40, 1, true, false));
        }
    }

    /** Multiplier on work durations; never below 0.1. */
    public double workTimeFactor() {
        double fromLevel = LevelConfig.enabled()
                ? MimicTradeBonus.workTimeFactor(MimicTradeBonus.Who.of(this), MimicLevel.workTimeFactor(level)) : 1.0;
        if (LevelConfig.enabled()) {
            if (traitLocks(MimicTrait.Curve.WORK)) {
                fromLevel = 1.0;
            } else {
                // Each level after the first cuts the factor by the traits' percent. With a base
                // of 0.8 at level 11 and 2 percent per level, the factor becomes 0.8 - 0.2 = 0.6.
                double own = (level - 1) * traitSum(t -> t.perLevelWorkPct()) / 100.0;
                fromLevel = Math.max(0.1, fromLevel - own);
            }
        }
        // Both floors hold: the level part and the final product never drop below 0.1.
        return Math.max(0.1, fromLevel * traitWorkFactor());
    }

    public int scaleWorkTicks(int ticks) {
        // Zero and negative durations pass through unscaled. A positive one never rounds down to
        // 0, so 100 ticks at 0.6 becomes 60.
        if (ticks <= 0) {
            return ticks;
        }
        return Math.max(1, (int) Math.round(ticks * workTimeFactor()));
    }

    public double levelDamageBonus() {
        if (!LevelConfig.enabled()) {
            return 0.0;
        }
        double own = (level - 1) * traitSum(t -> t.perLevelDamage());
        return MimicTradeBonus.damageBonus(MimicTradeBonus.Who.of(this), MimicLevel.damageBonus(level)) + own;
    }

    public double levelMoveSpeedBonus() {
        if (!LevelConfig.enabled()) {
            return 0.0;
        }
        if (traitLocks(MimicTrait.Curve.SPEED)) {
            return 0.0;
        }
        double own = (level - 1) * traitSum(t -> t.perLevelSpeedPct()) / 100.0;
        return MimicTradeBonus.moveSpeedBonus(MimicTradeBonus.Who.of(this), MimicLevel.moveSpeedBonus(level)) + own;
    }

    public int packSlots() {
        // Never fewer than 3 slots, whatever the bonuses add up to.
        return Math.max(MIN_PACK_SLOTS, MimicInventory.BASE_SIZE + levelInventoryBonus() + traitInvSlots());
    }

    public int levelInventoryBonus() {
        if (!LevelConfig.enabled()) {
            return 0;
        }
        if (traitLocks(MimicTrait.Curve.INVENTORY)) {
            return 0;
        }
        int base = MimicTradeBonus.inventoryBonus(MimicTradeBonus.Who.of(this), MimicLevel.inventoryBonus(level));
        double pct = traitSum(t -> t.levelInvPct());
        if (pct != 0.0) {
            // A trait percent scales the level bonus and is rounded. For example, 4 slots at +50
            // becomes 6.
            base = (int) Math.round(base * (1.0 + pct / 100.0));
        }
        // Keeps at least one of the 27 base slots usable.
        return Math.max(-26, base);
    }

    public int levelHireCostBonus() {
        if (!LevelConfig.enabled()) {
            return 0;
        }
        return MimicTradeBonus.hireCostBonus(MimicTradeBonus.Who.of(this), MimicLevel.hireCostBonus(level));
    }

    public int levelLoyaltyCushion() {
        if (!LevelConfig.enabled()) {
            return 0;
        }
        return MimicTradeBonus.loyaltyCushion(MimicTradeBonus.Who.of(this), MimicLevel.loyaltyCushion(level));
    }

    private static final UUID WARRIOR_VIGOR_ID = UUID.fromString("7c1d4e20-9a3b-4c5d-8e6f-0a1b2c3d4e5f");

    public void refreshVigor() {
        updateWarriorVigor();
    }

    /** Warriors get extra max health by armour tier: +10 for tier 1, +20 for tier 2. */
    private void updateWarriorVigor() {
        AttributeInstance attr = m_21051_(Attributes.f_22276_);
        if (attr == null) {
            return;
        }
        double bonus;
        if (militaryClass == MilitaryClass.WARRIOR) {
            switch (getArmorTier()) {
                case 1:
                    bonus = 10.0;
                    break;
                case 2:
                    bonus = 20.0;
                    break;
                default:
                    bonus = 0.0;
                    break;
            }
        } else {
            bonus = 0.0;
        }
        // The modifier is kept only for a positive bonus. A non-warrior or light armour ends up
        // with none.
        double want = bonus;
        AttributeModifier cur = attr.m_22111_(WARRIOR_VIGOR_ID);
        double have = cur == null ? 0.0 : cur.m_22218_();
        if (have == want) {
            return;
        }
        if (cur != null) {
            attr.m_22120_(WARRIOR_VIGOR_ID);
        }
        if (want > 0.0) {
            attr.m_22118_(new AttributeModifier(WARRIOR_VIGOR_ID, "warrior vigor", want,
                    AttributeModifier.Operation.ADDITION));
        }
        // Only a growing bonus heals, and only by the difference. Going from tier 0 to tier 2
        // heals 20. A shrinking bonus heals nothing, and health is clamped below.
        if (want > have) {
            m_5634_((float) (want - have));
        }
        if (m_21223_() > m_21233_()) {
            m_21153_(m_21233_());
        }
    }

    /** Sums the bonuses of the traits whose condition holds, plus received auras, into their modifiers. */
    private void updateConditionalTraits() {
        double hp = 0.0;
        double dmg = 0.0;
        double spd = 0.0;
        double rng = 0.0;
        double arm = 0.0;
        double knock = 0.0;
        double aspeed = 0.0;
        // When traits are disabled, on the client, or with no traits, every sum stays zero. The
        // modifiers below are then removed rather than left stale.
        if (TraitConfig.enabled() && m_9236_() instanceof ServerLevel && !traits.all().isEmpty()) {
            for (MimicTrait t : traits.all()) {
                MimicTrait.When w = t.when();
                if (w != null && whenHolds(t)) {
                    hp += t.hp();
                    dmg += t.damage();
                    spd += t.speedFactor();
                    rng += t.followRange();
                    arm += t.armor();
                    knock += t.knockback();
                    // Attack speed is configured as a percent and applied as a total multiplier.
                    // For example, 20 becomes 0.2.
                    aspeed += t.attackSpeedPct() / 100.0;
                }
            }
            spd += auraSpeedPct() / 100.0;
            dmg += auraDamage();
        }
        setAttributeBonus(Attributes.f_22276_, COND_HEALTH_ID, "mimic trait (conditional) health", hp,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22281_, COND_DAMAGE_ID, "mimic trait (conditional) damage", dmg,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22279_, COND_SPEED_ID, "mimic trait (conditional) speed", spd,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        setAttributeBonus(Attributes.f_22277_, COND_RANGE_ID, "mimic trait (conditional) sight", rng,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22284_, COND_ARMOR_ID, "mimic trait (conditional) armour", arm,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22278_, COND_KNOCK_ID, "mimic trait (conditional) knockback", knock,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22283_, COND_ASPEED_ID, "mimic trait (conditional) attack speed", aspeed,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        // The sight cap and trait floors run after all modifiers are set, so they see the final
        // values.
        enforceSightCap();
        enforceTraitFloors();
        // Health is clamped after max health may have dropped.
        if (m_21223_() > m_21233_()) {
            m_21153_(m_21233_());
        }
    }

    public int traitDevotionAt() {
        // The base is 150. Trait values are rounded and added, and may be negative.
        return 150 + (int) Math.round(traitSum(t -> t.devotionAt()));
    }

    public int traitDevotionLapse() {
        // The base is 50. Trait values are rounded and added, and may be negative.
        return 50 + (int) Math.round(traitSum(t -> t.devotionLapse()));
    }

    /** Auras by sender: work, speed, xp, damage, and the tick they expire at. */
    private final Map<UUID, double[]> auras = new HashMap<>();

    public void receiveAura(UUID from, double work, double speed, double xp, double damage) {
        // Each sender keeps one aura, overwritten on each send. It lasts 60 ticks from receipt
        // unless renewed.
        auras.put(from, new double[]{work, speed, xp, damage, f_19797_ + 60});
    }

    /** Sums one value over the live auras, dropping expired ones. */
    private double auraSum(int idx) {
        if (auras.isEmpty()) {
            return 0.0;
        }
        double total = 0.0;
        Iterator<double[]> it = auras.values().iterator();
        while (it.hasNext()) {
            double[] v = it.next();
            // An aura still counts on the tick it expires at and is dropped after that. Expired
            // entries are only cleaned up here.
            if (v[4] < f_19797_) {
                it.remove();
                continue;
            }
            total += v[idx];
        }
        return total;
    }

    public double auraWorkPct() { return auraSum(0); }

    public double auraSpeedPct() { return auraSum(1); }

    public double auraXpPct() { return auraSum(2); }

    public double auraDamage() { return auraSum(3); }

    /** Minute timer for passive trait effects. */
    private int traitMinuteTimer = 0;
    /** Second timer for the getaway stumble check. */
    private int traitSecondTimer = 0;
    /** Tick of the last theft job. */
    private int lastTheftTick = -1073741824; // tick of the last theft
    /**
     * These fixed ids let each setAttributeBonus call refer to the same modifier every tick. They
     * must stay stable.
     */
    private static final UUID MOUNT_SPEED_ID = UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e031");
    private static final UUID MOUNT_ARMOR_ID = UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e032");
    private static final UUID MOUNT_SIGHT_ID = UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e033");

    /** Stats lent by the current (or recently left) mount. */
    private double mountSpeedPct = 0.0;
    private double mountArmor = 0.0;
    private double mountSight = 0.0;
    /**
     * Starts below any tick count, so the first unmounted tick clears the bonuses. receiveMount
     * also treats the slot as free.
     */
    private int mountUntil = Integer.MIN_VALUE;
    private int buckTimer = 0;

    /** Grudge length, in ticks, for a fight a trait picks. */
    private static final int TRAIT_PICKED_FIGHT_TICKS = 600; // 30s

    /** Sends this mimic's aura bonuses to the other loaded members of its faction. */
    private void pushAura() {
        if (!TraitConfig.enabled()) return;
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        double work = 0.0;
        double speed = 0.0;
        double xp = 0.0;
        double dmg = 0.0;
        double sanMin = 0.0;
        for (MimicTrait t : traits.all()) {
            if (!t.isAura() || !whenHolds(t)) continue;
            work += t.auraWorkPct();
            speed += t.auraSpeedPct();
            xp += t.auraXpPct();
            dmg += t.auraDamage();
            sanMin += t.auraSanityPerMin();
        }
        // Nothing to hand out, so the faction lookup is skipped.
        if (work == 0.0 && speed == 0.0 && xp == 0.0 && dmg == 0.0 && sanMin == 0.0) return;
        FactionManager mgr = FactionManager.get(sl);
        Faction f = mgr.getFactionOf(m_20148_());
        if (f == null) return;
        // The sanity part of the aura is only handed out once a minute
        boolean minute = f_19797_ % 1200 == 0;
        for (UUID member : f.getMembers()) {
            // Skips itself, and any member that is not an entity in this level.
            if (member.equals(m_20148_()) || !(sl.m_8791_(member) instanceof PlayerMimic other)) continue;
            other.receiveAura(m_20148_(), work, speed, xp, dmg);
            if (minute && sanMin != 0.0) other.addSanity((float) sanMin);
        }
    }

    /** Once a day: sanity and player standing for the other loaded members of the faction. */
    private void pushDailyAura() {
        if (!TraitConfig.enabled()) return;
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        double perDay = 0.0;
        int repDay = 0;
        // Unlike pushAura, every trait counts here, with no isAura or whenHolds filter.
        for (MimicTrait t : traits.all()) {
            perDay += t.auraSanityPerDay();
            repDay += t.auraRepPerDay();
        }
        if (perDay == 0.0 && repDay == 0) return;
        FactionManager mgr = FactionManager.get(sl);
        Faction f = mgr.getFactionOf(m_20148_());
        if (f == null) return;
        for (UUID member : f.getMembers()) {
            if (member.equals(m_20148_()) || !(sl.m_8791_(member) instanceof PlayerMimic other)) continue;
            if (perDay != 0.0) other.addSanity((float) perDay);
            if (repDay != 0) {
                // Only players this mimic already knows
                for (ServerPlayer pl : sl.m_7654_().m_6846_().m_11314_()) {
                    if (playerRelationships.containsKey(pl.m_20148_())) other.adjustPlayerRelationship(pl, repDay);
                }
            }
        }
        IWOMod.LOGGER.info("[Traits] {} gave its town {} sanity and {} standing this morning", getLogName(),
                perDay, repDay);
    }

    public void onTheft(ItemStack got) {
        // The tick is recorded before the enabled check, so it stays current even while traits are
        // switched off.
        lastTheftTick = f_19797_;
        if (!TraitConfig.enabled()) return;
        double s = traitSum(t -> t.stealSanity());
        if (s != 0.0) addSanity((float) s);
        if (got != null && !got.m_41619_() && traitRoll(traitSum(t -> t.stealDropPct()))) {
            ItemStack one = got.m_41777_(); one.m_41764_(1);
            if (getInventory().m_19170_(one.m_41720_(), 1) != null) {
                m_19983_(one);
                IWOMod.LOGGER.info("[Traits] {} fumbled one {} while robbing the place", getLogName(),
                        one.m_41786_().getString());
            }
        }
    }

    public boolean traitNeverSteals() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.neverSteals()) return true;
        return false;
    }

    /** The prey animal this mimic fears, fixed per mimic by its UUID. */
    @Nullable
    public MimicTrait.Foe traitRolledPrey() {
        if (!TraitConfig.enabled()) return null;
        boolean has = false;
        for (MimicTrait t : traits.all()) if (t.fearsRolledPrey()) { has = true; break; }
        if (!has) return null;
        MimicTrait.Foe[] live = {MimicTrait.Foe.COW, MimicTrait.Foe.SHEEP, MimicTrait.Foe.PIG, MimicTrait.Foe.CHICKEN};
        // floorMod keeps the index in range even when the hash sum is negative or overflows. The
        // result depends only on the UUID, so the same prey comes back after every reload.
        // Example: hashCode 2 gives 2*31+7 = 69, and 69 mod 4 = 1, which is SHEEP.
        return live[Math.floorMod(m_20148_().hashCode() * 31 + 7, live.length)];
    }

    /** The curve this mimic is locked to, fixed per mimic by its UUID. */
    @Nullable
    public MimicTrait.Curve traitRolledLock() {
        if (!TraitConfig.enabled()) return null;
        boolean has = false;
        for (MimicTrait t : traits.all()) if (t.lockRolledCurve()) { has = true; break; }
        if (!has) return null;
        MimicTrait.Curve[] all = MimicTrait.Curve.values();
        // This uses the same UUID trick as the prey roll, but the index rests on the order and
        // count of Curve.values(). Adding or reordering a constant moves every mimic's lock.
        return all[Math.floorMod(m_20148_().hashCode() * 17 + 3, all.length)];
    }

    public int traitSongRep() {
        return (int) Math.round(traitSum(t -> t.songRep()));
    }

    public double traitSongSanity() {
        return traitSum(t -> t.songSanity());
    }

    public double traitSongPaceFactor() {
        // Example: +50 gives 1.5. -150 gives -0.5, which is raised to 0.1.
        return Math.max(0.1, 1.0 + traitSum(t -> t.songPacePct()) / 100.0);
    }

    public int traitSongCooldown() {
        // Seconds are rounded before converting to ticks. 2.4 s becomes 2, so 40 ticks.
        return (int) Math.round(traitSum(t -> t.songCooldownSec())) * 20;
    }

    public int traitSongsPerSet() {
        // At least one song. A sum of -3 gives 1 - 3 = -2, which is raised to 1.
        return Math.max(1, 1 + (int) Math.round(traitSum(t -> t.songsPerSet())));
    }

    public int traitSongsPerDay() {
        return (int) Math.round(traitSum(t -> t.songsPerDay()));
    }

    /** Per-second and per-minute trait effects, server side only. */
    private void tickTraitMinute() {
        if (!TraitConfig.enabled()) return;
        if (m_9236_().f_46443_) return;
        // Once a second: a fresh thief may stumble on the getaway.
        if (++traitSecondTimer >= 20) {
            traitSecondTimer = 0;
            if (whenHoldsRaw(MimicTrait.When.JUST_STOLE)) {
                double pct = traitSum(t -> t.fleeHurtPct());
                if (traitRoll(pct)) {
                    // Health never drops below 1, so a stumble cannot kill. Example: 1.5 health
                    // becomes 1.0.
                    m_21153_((float) Math.max(1.0, m_21223_() - 1.0));
                    // Lasts 200 ticks (10 s) at amplifier 0.
                    m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 0));
                    IWOMod.LOGGER.info("[Traits] {} stumbled making its getaway", getLogName());
                }
            }
        }
        // The minute timer counts every call. The second timer runs alongside it.
        if (++traitMinuteTimer < 1200) return;
        traitMinuteTimer = 0;
        double perMin = traitSum(t -> t.sanityPerMin());
        if (perMin != 0.0) addSanity((float) perMin);
        traitFumbleFromPack();
        double perMinHp = traitSum(t -> t.healthPerMin());
        // Clamped between 1 and max health, so a negative per-minute value cannot kill.
        if (perMinHp != 0.0) m_21153_((float) Math.max(1.0, Math.min(m_21233_(), m_21223_() + perMinHp)));
        tickRivalry();
    }

    /**
     * Lends the mount's stats to the rider as attribute bonuses; they linger for a while
     * after dismounting.
     */
    private void updateMountEffect() {
        if (m_9236_().f_46443_) return;
        boolean riding = m_20159_();
        if (riding) {
            MountEffect eff = MountEffect.of(m_20202_());
            // At night the mount gives nothing, but the linger window is still refreshed.
            if (traitMountFearsNight() && whenHoldsRaw(MimicTrait.When.NIGHT)) eff = MountEffect.NONE;
            mountSpeedPct = eff.speedPct;
            mountArmor = eff.armor;
            mountCourage = eff.courage;
            mountSight = eff.sight;
            // Lingers 40 ticks plus the trait's seconds after the last ridden tick. Example: a
            // linger of 3 gives 40 + 60 = 100 ticks.
            mountUntil = f_19797_ + 40 + traitMountLinger() * 20;
            tickBuck();
            shareMount();
        } else if (f_19797_ > mountUntil) {
            mountSight = 0.0;
            mountArmor = 0.0;
            mountSpeedPct = 0.0;
            mountCourage = 0;
        }
        // The percentage becomes a fraction of the total. 25% gives 0.25, so speed is multiplied
        // by 1.25. All three bonuses are set on every call, zero included.
        setAttributeBonus(Attributes.f_22279_, MOUNT_SPEED_ID, "mimic mount speed", mountSpeedPct / 100.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        setAttributeBonus(Attributes.f_22284_, MOUNT_ARMOR_ID, "mimic mount armour", mountArmor,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22277_, MOUNT_SIGHT_ID, "mimic mount sight", mountSight,
                AttributeModifier.Operation.ADDITION);
    }

    /** Lends this mount's bonus to unmounted mimics within the trait's share radius. */
    private void shareMount() {
        int r = traitMountShare();
        if (r > 0 && m_9236_() instanceof ServerLevel sl) {
            for (PlayerMimic other : sl.m_6443_(PlayerMimic.class, m_20191_().m_82400_(r),
                    o -> o != this && o.m_6084_() && !o.m_20159_())) {
                other.receiveMount(mountSpeedPct, mountArmor, mountCourage, mountSight);
            }
        }
    }

    /** Takes a shared mount bonus unless a faster one is still active. */
    public void receiveMount(double speed, double armor, int courage, double sight) {
        // Keeps the current bonus while it is active and at least as fast. An equal offer does not
        // extend the window.
        if (speed <= mountSpeedPct && f_19797_ <= mountUntil) return;
        mountSpeedPct = speed;
        mountArmor = armor;
        mountCourage = courage;
        mountSight = sight;
        // A shared bonus runs out 60 ticks after the last share.
        mountUntil = f_19797_ + 60;
    }

    /** Once a minute of riding, a chance to be thrown off the mount. */
    private void tickBuck() {
        double pct = traitSum(t -> t.buckPct());
        // buckTimer only advances while riding, because tickBuck is only called then. It pauses
        // between rides and does not reset on dismount.
        if (pct <= 0.0 || traitNeverBucked()) { buckTimer = 0; return; }
        if (++buckTimer < 1200) return;
        buckTimer = 0;
        if (!traitRoll(pct)) return;
        IWOMod.LOGGER.info("[Traits] {} was thrown off its mount", getLogName());
        m_8127_();
    }

    public double traitKillXpPct() {
        return traitSum(t -> t.killXpPct());
    }

    public double traitHealSanityPatient() {
        return traitSum(t -> t.healSanityPatient());
    }

    public double traitHealSanitySelf() {
        return traitSum(t -> t.healSanitySelf());
    }

    public boolean traitHealRegen() {
        return traitRoll(traitSum(t -> t.healRegenPct()));
    }

    public int traitHealCooldown() {
        return (int) Math.round(traitSum(t -> t.healCooldownSec())) * 20;
    }

    public int traitLuckBonus() {
        return (int) Math.round(traitSum(t -> t.luckBonus()));
    }

    public double traitBiteFactor() {
        return Math.max(0.1, 1.0 + traitSum(t -> t.bitePct()) / 100.0);
    }

    /** No blows swung from a high seat. */
    public boolean traitNoAttackWhileRiding() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.noAttackWhileRiding()) return true;
        return false;
    }

    public boolean traitRefusesBadWeather() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.refusesBadWeather()) return true;
        return false;
    }

    public int traitLoyaltySleptAlone() {
        return (int) Math.round(traitSum(t -> t.loyaltySleptAlone()));
    }

    public double traitNightShiftFactor() {
        // A sum of -100 or less gives 0.
        return Math.max(0.0, 1.0 + traitSum(t -> t.nightShiftPct()) / 100.0);
    }

    public boolean traitToolWearsTwice() {
        return traitRoll(traitSum(t -> t.toolWearExtraPct()));
    }

    public int traitBuildReach() {
        return (int) Math.round(traitSum(t -> t.buildReach()));
    }

    public boolean traitWastesBlock() {
        return traitRoll(traitSum(t -> t.placeWastePct()));
    }
    public boolean traitSavesBlock() {
        return traitRoll(traitSum(t -> t.placeSavePct()));
    }

    public boolean traitBonemealFails() {
        return traitRoll(traitSum(t -> t.bonemealFailPct()));
    }

    public boolean traitGrowsOnPlanting() {
        return traitRoll(traitSum(t -> t.instantGrowPct()));
    }

    public boolean traitTillsAndSows() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.tillsAndSows()) return true;
        return false;
    }

    /** A chance to shift loyalty by one, up or down with the sign of the trait. */
    public void traitForgeMood() {
        double pct = traitSum(t -> t.forgeLoyaltyPct());
        // The size of the percentage is the chance, and its sign picks up or down.
        if (pct == 0 || !traitRoll(Math.abs(pct))) return;
        // Loyalty stays within 0 to 100.
        setLoyalty(Math.max(0, Math.min(100, getLoyalty() + (pct > 0 ? 1 : -1))));
    }

    public boolean traitUpgradesTier() {
        return traitRoll(traitSum(t -> t.upgradeTierPct()));
    }

    public double traitTalkXp() {
        return traitSum(t -> t.talkXp());
    }

    public int traitPickupRange() {
        return (int) Math.round(traitSum(t -> t.pickupRange()));
    }

    public boolean traitNoLoyaltyWhenPaid() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all())
            if (t.noLoyaltyWhenPaid()) return true;
        return false;
    }

    public boolean traitAxeWearsThrice() {
        return traitRoll(traitSum(t -> t.axeWasteExtraPct()));
    }

    public boolean traitForgetsAxe() {
        return traitRoll(traitSum(t -> t.forgetsAxePct()));
    }

    /** When the roll lands, one item from the first non-empty slot is dropped on the ground. */
    public void traitFumbleFromPack() {
        // Only the first non-empty slot that yields an item drops, at most one item per roll.
        if (!traitRoll(traitSum(t -> t.dropItemPct()))) return;
        MimicInventory inv = getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (!st.m_41619_()) {
                ItemStack one = st.m_41777_(); one.m_41764_(1);
                if (inv.m_19170_(one.m_41720_(), 1) != null) {
                    m_19983_(one);
                    IWOMod.LOGGER.info("[Traits] {} dropped a {}", getLogName(), one.m_41786_().getString());
                    return;
                }
            }
        }
    }

    private void tickTraitBehaviour() {
        if (!TraitConfig.enabled()) return;
        if (!(m_9236_() instanceof ServerLevel sl) || !m_6084_()) return;
        // Crouching hides them; the invisibility fades once they stand.
        if (traitCrouchInvisible()) {
            if (m_6047_()) {
                // 60 ticks are renewed on every crouching call, which also resets the attack
                // budget.
                m_7292_(new MobEffectInstance(MobEffects.f_19609_, 60, 0, true, false));
                invisAttacksLeft = traitInvisAttacks();
            } else if (m_21124_(MobEffects.f_19609_) != null
                    && m_21124_(MobEffects.f_19609_).m_19557_() <= 60) {
                m_21195_(MobEffects.f_19609_);
            }
        }
        // Idle monsters notice this one from farther away.
        int farther = traitNoticedFartherBy();
        if (farther > 0) {
            // The search box adds 16 blocks. Each mob's own reach is its follow range plus the
            // bonus, compared squared. Example: range 16 and bonus 8 give 24, so 576.
            for (Monster mob : sl.m_6443_(Monster.class, m_20191_().m_82400_(farther + 16.0),
                    m -> m.m_6084_() && m.m_5448_() == null)) {
                double reach = mob.m_21133_(Attributes.f_22277_) + farther;
                if (mob.m_20280_(this) <= reach * reach && mob.m_142582_(this)) mob.m_6710_(this);
            }
        }
        // Goes after the nearest monster in sight when not already fighting.
        if (m_5448_() == null && getGrudgeTarget() == null && traitAttacksOnSight()) {
            Monster near = sl.m_45963_(Monster.class, TargetingConditions.m_148352_().m_26883_(10.0),
                    this, m_20185_(), m_20188_(), m_20189_(), m_20191_().m_82400_(10.0));
            if (near != null) setGrudgeTarget(near, TRAIT_PICKED_FIGHT_TICKS);
        }
        // Underground, monsters lose track of them.
        if (traitUnseenInMines() && whenHoldsRaw(MimicTrait.When.UNDERGROUND)) {
            // Only mobs within 16 blocks that are currently targeting this mimic drop it.
            for (Monster mob : sl.m_6443_(Monster.class, m_20191_().m_82400_(16.0), m -> m.m_5448_() == this)) {
                mob.m_6710_(null);
            }
        }
        // A hireling on follow cheers the mimics near them.
        double tale = traitFollowerSanityPct();
        if (tale != 0 && isHired() && getHireOrder() == HireOrder.FOLLOW) {
            for (PlayerMimic other : sl.m_6443_(PlayerMimic.class, m_20191_().m_82400_(8.0),
                    o -> o != this && o.m_6084_())) {
                other.receiveTale(m_20148_(), tale);
            }
        }
        // Attacks the nearest visible player they dislike enough, within 12 blocks.
        int hatedAt = traitAttacksHatedAt();
        // A threshold of 0 means off, so 0 itself cannot be used as a standing limit.
        if (hatedAt != 0 && m_5448_() == null) {
            Player hated = null;
            // 144 is 12 blocks squared. With <=, the last player at an equal distance wins.
            double best = 12 * 12.0;
            for (ServerPlayer p : sl.m_6907_()) {
                double d = m_20280_(p);
                if (d <= best && !p.m_7500_() && !p.m_5833_()
                        && getPlayerRelationship(p) <= hatedAt && m_142582_(p)) {
                    best = d; hated = p;
                }
            }
            if (hated != null) setGrudgeTarget(hated, TRAIT_PICKED_FIGHT_TICKS);
        }
    }

    /** Crouch-invisibility attack budget. */
    private int invisAttacksLeft = 0;
    public boolean traitCrouchInvisible() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.crouchInvisible()) return true;
        return false;
    }
    public int traitInvisAttacks() {
        return (int) Math.round(traitSum(t -> t.invisAttacks()));
    }

    public int traitNoticedFartherBy() {
        return (int) Math.round(traitSum(t -> t.noticedFartherBy()));
    }

    public boolean traitAttacksOnSight() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.attacksOnSight()) return true;
        return false;
    }

    public int traitAttacksHatedAt() {
        return (int) Math.round(traitSum(t -> t.attacksHatedAt()));
    }

    public boolean traitDisguised() {
        if (!TraitConfig.enabled()) return false;
        // Being wanted overrides every disguise trait.
        if (isWanted()) return false; // being wanted unmasks them
        for (MimicTrait t : traits.all()) if (t.disguised()) return true;
        return false;
    }

    // Rivalry with a nearby mimic of the same role: two minutes in a row near the same one
    // costs relationship with them.
    private UUID rivalSeen = null;
    private int rivalMinutes = 0;
    private void tickRivalry() {
        int cost = (int) Math.round(traitSum(t -> t.bardRivalRep()));
        if (cost == 0 || !(m_9236_() instanceof ServerLevel level)) { rivalMinutes = 0; return; }
        PlayerMimic rival = null;
        // Takes the first match the level query returns, not the nearest.
        for (PlayerMimic o : level.m_6443_(PlayerMimic.class,
                m_20191_().m_82400_(10.0), x -> x != this && x.m_6084_()
                && x.getRole() == getRole())) { rival = o; break; }
        if (rival == null) { rivalSeen = null; rivalMinutes = 0; return; }
        // A different rival restarts the count.
        if (!rival.m_20148_().equals(rivalSeen)) { rivalSeen = rival.m_20148_(); rivalMinutes = 0; }
        // This is called once a minute, so the cost hits every second minute while the same rival
        // stays near.
        if (++rivalMinutes < 2) return;
        rivalMinutes = 0;
        getRelations().adjust(rival.m_20148_(), cost);
        IWOMod.LOGGER.info("[Traits] {} has had quite enough of {}",
                getLogName(), rival.getLogName());
    }

    /** Price factor for an item from the flower, fish and other-goods price traits. */
    public double traitPriceFactorFor(Item item) {
        if (item == null || !TraitConfig.enabled()) return 1.0;
        ItemStack s = new ItemStack(item);
        double v = 0;
        boolean flower = s.m_204117_(ItemTags.f_13149_);
        boolean fish = s.m_204117_(ItemTags.f_13156_);
        for (MimicTrait t : traits.all()) {
            if (!whenHolds(t)) continue;
            // Flower and other prices exclude each other. Fish adds on top of the other-goods
            // percentage.
            if (flower) v += t.flowerPricePct(); else v += t.otherPricePct();
            if (fish) v += t.fishPricePct();
        }
        // Never below 10% of the base price. Example: -95 gives 0.05, which is raised to 0.1.
        return Math.max(0.1, 1.0 + v / 100.0);
    }

    public int traitCraftGap() {
        return (int) Math.round(traitSum(t -> t.craftGapTicks()));
    }

    public boolean traitCraftsBackToBack() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.craftsBackToBack()) return true;
        return false;
    }

    public boolean traitOnlyOneStudent() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.onlyOneStudent()) return true;
        return false;
    }

    public double traitTillFactor() {
        // A floor of 5% instead of the 10% used elsewhere.
        return Math.max(0.05, 1.0 + traitSum(t -> t.tillPct()) / 100.0);
    }

    public boolean traitPicksOneAtATime() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.picksOneAtATime()) return true;
        return false;
    }

    public double traitCookSanity() {
        return traitSum(t -> t.cookSanity());
    }

    public boolean traitForagesSeed() {
        return traitRoll(traitSum(t -> t.forageSeedPct()));
    }

    public int traitHireRep() {
        return (int) Math.round(traitSum(t -> t.hireRep()));
    }

    private long conversationUntil = 0;

    // ===================== TRAITS =====================
    /**
     * This far-past start, rather than Integer.MIN_VALUE, keeps "now minus this" from overflowing,
     * so the first window checks read as long expired.
     */
    private int lastSwingTick = -1073741824; // tick of the last strike

    /** Traits that came up on today's wake roll (the TODAY condition). */
    private final EnumSet<MimicTrait> dayProcs = EnumSet.noneOf(MimicTrait.class);

    /**
     * Trait sums are rounded to the nearest int, not truncated.
     */
    public int traitDesertRep() { return (int) Math.round(traitSum(t -> t.desertRep())); }

    public boolean traitRefusesGifts() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        // Flag queries return true if any trait sets the flag, and false whenever traits are
        // disabled.
        for (MimicTrait t : traits.all()) if (t.refusesGifts()) return true;
        return false;
    }

    public boolean traitUnseenInMines() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.unseenInMines()) return true;
        return false;
    }

    /** uuid -> {sharePct, untilTick}. */
    private final Map<UUID, double[]> heardTales = new HashMap<>();

    public void receiveTale(java.util.UUID from, double pct) {
        // The tale expires 60 ticks from now. A second tale from the same sender replaces the
        // first instead of stacking.
        heardTales.put(from, new double[]{ pct, f_19797_ + 60 });
    }

    /** Sanity factor left after the still-active tales heard; expired tales are dropped. */
    public double receivedSanityFactor() {
        if (heardTales.isEmpty()) return 1.0;
        double pct = 0;
        java.util.Iterator<double[]> it = heardTales.values().iterator();
        while (it.hasNext()) { double[] v = it.next();
            // A tale still counts on its expiry tick and is dropped only on a later call.
            if (v[1] < f_19797_) it.remove(); else pct += v[0]; }
        // Shares add up: 40 and 70 give 110, which is clamped to a factor of 0. A negative share
        // pushes the factor above 1.
        return Math.max(0.0, 1.0 - pct / 100.0);
    }

    public double traitFollowerSanityPct() { return traitSum(t -> t.followerSanityPct()); }

    public int traitReportPrecision() { return (int) Math.round(traitSum(t -> t.reportPrecision())); }
    public int traitFirstImpression() { return (int) Math.round(traitSum(t -> t.firstImpression())); }

    public boolean traitSellsFactionStores() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.sellsFactionStores()) return true;
        return false;
    }

    public boolean traitSeesThroughWalls() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.seesThroughWalls()) return true;
        return false;
    }

    /** Leader/guard authority scaling, carrying the fractional remainder forward. */
    public int traitScaleAuthorityGain(int d, com.lannoto.insanitywithothers.common.entity.social.MimicRole theirRole) {
        // Returns before the carry is touched, so negative gains and gains toward other roles
        // never disturb the stored remainder.
        if (d <= 0 || theirRole == null) return d;   // only a POSITIVE authority gain scales
        if (theirRole != com.lannoto.insanitywithothers.common.entity.social.MimicRole.LEADER
                && theirRole != com.lannoto.insanitywithothers.common.entity.social.MimicRole.GUARD)
            return d;                                 // only gains toward leaders and guards scale
        double pct = traitSum(t -> t.relAuthorityPct());
        if (pct == 0) return d;
        // The fraction carries between calls: with d=3 and pct=+50 the first call adds 4.5 and
        // returns 4, keeping 0.5, and the next call (4.5+0.5=5.0) returns 5. The multiplier is
        // floored at 0.1, so a large negative pct slows gains but never stops them.
        traitAuthCarry += (float) (d * Math.max(0.1, 1.0 + pct / 100.0));
        int whole = (int) traitAuthCarry;
        traitAuthCarry -= whole;
        return whole;
    }
    private float traitAuthCarry = 0f;

    /** A small reward on a craft: an extra loyalty bump or a sanity nudge. */
    public void traitCraftReward() {
        if (!traitRoll(traitSum(t -> t.craftRewardPct()))) return;
        // Roughly one roll in ten gives the loyalty bump, capped at 100. The rest give +1 sanity.
        if (m_217043_().m_188503_(10) == 0) setLoyalty(Math.min(100, getLoyalty() + 1));
        else addSanity(1f);
    }

    public boolean traitRuinsPick() { return traitRoll(traitSum(t -> t.pickLosePct())); }

    /** On a successful roll, takes one health point. */
    public void traitNaturePrick() {
        if (!traitRoll(traitSum(t -> t.natureHurtPct()))) return;
        // Health never drops below 1, so a roll at low health leaves it at 1 instead of killing.
        m_21153_((float) Math.max(1.0, m_21223_() - 1.0));   // never kills
    }
    public boolean traitWastesFeed() { return traitRoll(traitSum(t -> t.breedWastePct())); }

    public boolean traitInstantTame() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.instantTame()) return true;
        return false;
    }

    public boolean traitIgnoresSneak() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.ignoresSneak()) return true;
        return false;
    }

    public boolean traitNeverArrests() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.neverArrests()) return true;
        return false;
    }
    public boolean traitArrestsOnSight() { return traitRoll(traitSum(t -> t.instantArrestPct())); }
    public boolean traitDefendsAnimals() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.defendsAnimals()) return true;
        return false;
    }

    /** Witnessed harm shifts sanity by a percentage of the current value and, for
     *  witness-damage traits, starts a short damage-penalty window. */
    public void traitWitnessedHarm() {
        double pct = traitSum(t -> t.witnessHurtSanity());
        // The shift is proportional to current sanity: at 80 with pct 10 it is -8. A negative pct
        // raises sanity, and setSanity clamps the result.
        if (pct != 0) addSanity((float) (-getSanity() * pct / 100.0));
        if (traitSum(t -> t.witnessHurtDamage()) != 0) lastWitnessTick = f_19797_;
    }
    private int lastWitnessTick = -1073741824;
    public double traitWitnessDamagePenalty() {
        // The penalty lasts 100 ticks after the last witnessed harm and is read fresh from the
        // traits on each call.
        return (f_19797_ - lastWitnessTick) < 100 ? traitSum(t -> t.witnessHurtDamage()) : 0;
    }

    public boolean traitHarvestLosesSeed() { return traitRoll(traitSum(t -> t.harvestLosesSeedPct())); }

    public boolean traitKillLosesDrops() { return traitRoll(traitSum(t -> t.killNoDropPct())); }

    public boolean traitKillDoublesDrops() { return traitRoll(traitSum(t -> t.killDoubleDropPct())); }

    public double traitKillSanity() { return traitSum(t -> t.killSanity()); }

    public double traitKillHeal() { return traitSum(t -> t.killHeal()); }

    public int traitUnpaidLoyalty() { return (int) Math.round(traitSum(t -> t.unpaidLoyalty())); }

    /**
     * -2^30 marks "never" while keeping tick minus this value inside int range, so the first gap
     * check reads as a long gap.
     */
    private int combatSince = -1073741824;
    public double traitRampDamage() {
        double per = traitSum(t -> t.rampDamagePer5s());
        // Gives 0 if the start tick lies in the future.
        if (per == 0 || f_19797_ - combatSince < 0) return 0;
        int run = f_19797_ - combatSince;
        // Resets only when the run is past 300 ticks and the last swing is over 300 ticks old.
        if (run > 300 && f_19797_ - lastSwingTick > 300) return 0; // no swing for a while: back to base
        // Integer division counts whole 100-tick steps. With a run of 250 ticks and per=1.5, the
        // result is 2 steps times 1.5, which is 3.0.
        return per * (run / 100);
    }

    /** Bow draw factor (floor 20% so a -100 can't zero it out). */
    public double traitBowDrawFactor() { return Math.max(0.2, 1.0 + traitSum(t -> t.bowDrawPct()) / 100.0); }
    public boolean traitArrowDoubles() { return traitRoll(traitSum(t -> t.arrowDoublePct())); }
    public boolean traitExtraArrow() { return traitRoll(traitSum(t -> t.extraArrowPct())); }
    public boolean traitShootsWithoutArrows() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.shootsWithoutArrows()) return true;
        return false;
    }

    /** Potion cooldown scaled by traits (floor 5 ticks). */
    public int traitPotionCooldown(int base) {
        double f = 1.0 + traitSum(t -> t.potionCooldownPct()) / 100.0;
        // Base 200 with pct -50 gives 100. The multiplier floor is 0.1 and the result is never
        // under 5 ticks.
        return Math.max(5, (int) Math.round(base * Math.max(0.1, f)));
    }
    public int traitPotionPotency() { return (int) Math.round(traitSum(t -> t.potionPotency())); }
    public int traitPoisonBlade() { return (int) Math.round(traitSum(t -> t.poisonBlade())); }
    public int traitAllyPotionSec() { return (int) Math.round(traitSum(t -> t.allyPotionSec())); }
    public boolean traitSelfDosesBoons() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.selfDosesBoons()) return true;
        return false;
    }
    public boolean traitSelfDosesHexes() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.selfDosesHexes()) return true;
        return false;
    }

    /** The mount courage bonus while it lasts (0 once it lapses). */
    public int mountCourage() { return f_19797_ <= mountUntil ? mountCourage : 0; }
    public int traitMountLinger() { return (int) Math.round(traitSum(t -> t.mountLingerSec())); }
    public int traitMountShare() { return (int) Math.round(traitSum(t -> t.mountShare())); }
    public boolean traitMountFearsNight() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.mountFearsNight()) return true;
        return false;
    }
    public boolean traitNeverBucked() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.neverBucked()) return true;
        return false;
    }

    /** Checks the situational conditions: a recent theft, night time, or being underground. */
    private boolean whenHoldsRaw(MimicTrait.When w) {
        // The theft window lasts 1200 ticks after the last theft.
        if (w == MimicTrait.When.JUST_STOLE) return f_19797_ - lastTheftTick < 1200;
        if (w == MimicTrait.When.NIGHT)
            return m_9236_() instanceof ServerLevel sl && sl.m_46468_() % 24000L >= 12541L;
        if (w == MimicTrait.When.UNDERGROUND)
            return !m_9236_().m_45527_(m_20183_()) && m_20186_() < 55.0;
        return false;
    }

    /** The lowest sanity cap among traits whose condition holds; 0 means no cap. */
    public double traitSanityCeiling() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return 0.0;
        double cap = 0.0;
        for (MimicTrait t : traits.all()) {
            double c = t.sanityCeiling();
            if (c <= 0.0) continue;
            // The first positive ceiling sets the cap and later ones can only lower it. With
            // ceilings of 60 and 40 that both hold, the cap is 40. Ceilings at or below 0 are
            // ignored.
            if (whenHolds(t)) cap = cap <= 0.0 ? c : Math.min(cap, c);
        }
        return cap;
    }

    public boolean traitNeverSleeps() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.neverSleeps()) return true;
        return false;
    }

    public boolean traitAcceptsFirstOffer() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.acceptsFirstOffer()) return true;
        return false;
    }

    public boolean traitRefusesFirstOffer() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.refusesFirstOffer()) return true;
        return false;
    }

    /**
     * The gain factor is floored at 0.1, so gains shrink but never vanish or invert.
     */
    public float sanityGainFactor() { return (float) Math.max(0.1, 1.0 + traitSum(t -> t.sanityGainPct()) / 100.0); }

    public double traitYieldChance() { return traitSum(t -> t.yieldPct()) / 100.0; }

    /** Rolls a percentage chance; non-positive chances never pass. */
    private boolean traitRoll(double pct) { return pct > 0.0 && m_217043_().m_188500_() < pct / 100.0; }

    public boolean traitLosesOutput() { return traitRoll(traitSum(t -> t.loseOutputPct())); }
    public boolean traitLosesOneOutput() { return traitRoll(traitSum(t -> t.loseOneOutputPct())); }
    public boolean traitCraftDoubles() { return traitRoll(traitSum(t -> t.craftDoublePct())); }
    public boolean traitCraftDamaged() { return traitRoll(traitSum(t -> t.craftDamagedPct())); }
    public boolean traitMineHurts() { return traitRoll(traitSum(t -> t.mineHurtPct())); }
    public boolean traitMineLucky() { return traitRoll(traitSum(t -> t.mineLuckPct())); }

    public boolean traitSkippingOrdersToday() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        // Reads only the procs rolled for the current day, not the full trait set.
        for (MimicTrait t : dayProcs) if (t.skipsOrders()) return true;
        return false;
    }

    /** What this mimic is doing this tick, read off its running goals (cached per tick).
     *  null when idle. */
    private MimicTrait.When activityCache = null;
    private int activityCachedAt = Integer.MIN_VALUE;

    public MimicTrait.When currentActivity() {
        // Several calls in the same tick reuse one scan of the running goals.
        if (f_19797_ == activityCachedAt) return activityCache;
        activityCachedAt = f_19797_;
        activityCache = null;
        for (WrappedGoal running : f_21345_.m_25386_().toList()) {
            Goal g = running.m_26015_();
            MimicTrait.When a = activityOf(g);
            // The first mapped goal in the iteration order wins when several run.
            if (a != null) { activityCache = a; break; }
        }
        return activityCache;
    }

    /** Maps a goal, by its class name, to the activity it stands for. */
    private static MimicTrait.When activityOf(Goal g) {
        // Matching is by simple class name, so a renamed goal class silently maps to null (idle).
        String n = g.getClass().getSimpleName();
        return switch (n) {
            case "MineGoal" -> MimicTrait.When.MINING;
            case "FarmCropsGoal" -> MimicTrait.When.FARMING;
            case "ChopTreeGoal" -> MimicTrait.When.CHOPPING;
            case "FishGoal" -> MimicTrait.When.FISHING;
            case "KitchenGoal" -> MimicTrait.When.COOKING;
            case "MimicCraftGoal", "SmeltAndCraftGoal", "CraftWoodenGearGoal",
                 "CraftMilitaryKitGoal", "HiredWorkshopGoal" -> MimicTrait.When.CRAFTING;
            case "ArmorSmithGoal" -> MimicTrait.When.SMITHING;
            case "BuildHouseGoal", "VillageBuildGoal", "HiredBuildGoal", "UpgradeHouseGoal",
                 "RebuildFactionGoal", "BuildAnimalPenGoal" -> MimicTrait.When.BUILDING;
            case "TreatWoundedGoal" -> MimicTrait.When.HEALING;
            case "FloristGoal" -> MimicTrait.When.FARMING;
            case "TendStableGoal", "BreedPennedAnimalsGoal", "StockStableGoal", "StablePairGoal",
                 "StableReturnGoal", "HuntAnimalsGoal" -> MimicTrait.When.ANIMALS;
            case "MerchantStallGoal", "ShoppingGoal" -> MimicTrait.When.TRADING;
            case "BardGoal" -> MimicTrait.When.PERFORMING;
            default -> null;
        };
    }

    /** True when a trait, or the rolled lock, fixes the given curve. */
    public boolean traitLocks(MimicTrait.Curve c) {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.locked() == c) return true;
        return c != null && c == traitRolledLock();
    }

    public double traitCraftSaveChance() { return traitSum(t -> t.craftSavePct()) / 100.0; }
    public double traitCraftWasteChance() { return traitSum(t -> t.craftWastePct()) / 100.0; }

    public float traitHealBonus() { return (float) traitSum(t -> t.healBonusHp()); }
    /** Shop price factor, floored so no discount reaches free. */
    public double traitPriceFactor() { return Math.max(0.1, 1.0 + traitSum(t -> t.pricePct()) / 100.0); }

    public double traitDriftRatePct() { return traitSum(t -> t.driftRatePct()); }
    public int traitDriftBound() { return (int) Math.round(traitSum(t -> t.driftBound())); }
    public int traitMoodBaseline() {
        // The baseline is clamped to the range -50..50.
        return (int) Math.max(-50L, Math.min(50L, Math.round(traitSum(t -> t.moodBaseline()))));
    }
    /**
     * The divisor starts at 15 and is floored at 3.
     */
    public float traitMoodDivisor() { return (float) Math.max(3.0, 15.0 + traitSum(t -> t.moodDivisor())); }
    public float traitOrderedBreak(float base) {
        // The break chance is clamped to 0.05..0.9.
        return (float) Math.max(0.05, Math.min(0.9, base + traitSum(t -> t.orderedBreakPct()) / 100.0));
    }

    public int traitScaleCaught(int base) {
        double f = 1.0 + traitSum(t -> t.caughtPct()) / 100.0;
        // The multiplier floors at 0, so the result can reach 0 but never goes negative.
        return Math.max(0, (int) Math.round(base * Math.max(0.0, f)));
    }

    /** Scales a reputation delta, carrying the fractional remainder forward. */
    private float traitNudgeCarry = 0f;
    public int traitScaleReputationNudge(int d) {
        if (d == 0 || !com.lannoto.insanitywithothers.core.TraitConfig.enabled()) return d;
        double pct = traitSum(t -> t.repNudgePct());
        if (pct == 0) return d;
        // Unlike the authority carry, d may be negative here and one carry serves both signs, so a
        // positive leftover offsets part of a later negative delta. With d=-3 and pct=-50 the sum
        // is -1.5, so -1 is returned and -0.5 is kept, because the int cast truncates toward zero.
        // A multiplier floored at 0 (pct <= -100) makes every delta return 0.
        traitNudgeCarry += (float) (d * Math.max(0.0, 1.0 + pct / 100.0));
        int whole = (int) traitNudgeCarry;
        traitNudgeCarry -= whole;
        return whole;
    }

    /** Reputation at or below which slander starts, shifted by traits from -25. */
    public int traitSlanderThreshold() { return -25 + (int) Math.round(traitSum(t -> t.slanderThreshold())); }

    public boolean traitWillSlander() {
        // Inverted default: when traits are off, every mimic slanders.
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return true;
        for (MimicTrait t : traits.all()) if (t.neverSlanders()) return false;
        return true;
    }

    public boolean traitNeverFree() {
        if (!com.lannoto.insanitywithothers.core.TraitConfig.enabled())
            return false;
        for (MimicTrait t : traits.all()) if (t.neverFree()) return true;
        return false;
    }

    public int traitSlanderCooldown(int base) {
        double f = 1.0 + traitSum(t -> t.slanderCooldownPct()) / 100.0;
        // The cooldown never drops below 20 ticks.
        return Math.max(20, (int) Math.round(base * Math.max(0.1, f)));
    }

    /** True when another living mimic is within 12 blocks. */
    private boolean hasMimicCompany() {
        // Excludes this mimic and any mimic that is not alive.
        return !m_9236_().m_6443_(PlayerMimic.class, m_20191_().m_82400_(12.0),
                e -> e != this && e.m_6084_()).isEmpty();
    }

    @Override
    public float m_6118_() {
        double pct = traitSum(t -> t.jumpPct());
        // Without a trait the base value is returned unscaled. Otherwise the multiplier is floored
        // at 0.3.
        return pct == 0 ? super.m_6118_() : (float) (super.m_6118_() * Math.max(0.3, 1.0 + pct / 100.0));
    }

    // ===================== SANITY + SPEECH =====================

    public Component getSpeech() { return f_19804_.m_135370_(DATA_SPEECH); }

    public float getSanity() { return f_19804_.m_135370_(DATA_SANITY); }

    /**
     * Every sanity write is clamped to 0..100, including writes through addSanity.
     */
    public void setSanity(float s) { f_19804_.m_135381_(DATA_SANITY, Math.max(0f, Math.min(100f, s))); }

    public void addSanity(float s) { setSanity(getSanity() + s); }

    public boolean isInvertedSanity() { return invertedSanity; }

    public MimicSanityBehavior.Level getSanityLevel() { return MimicSanityBehavior.levelOf(getSanity()); }

    private record Line(Component text, long seq) {}

    /**
     * Static, so sequence numbers order lines across all mimics, not per mimic.
     */
    private static long speechSequence = 0L;
    private static final int MAX_QUEUED_LINES = 4;
    private static final double EARSHOT = 9.0;
    private static final int MAX_HELD = 130;

    public boolean isCrazyTalker() { return crazyTalker; }
    public void setCrazyTalker(boolean c) { crazyTalker = c; }
    public boolean isConspiracist() { return conspiracist; }
    public void setConspiracist(boolean c) { conspiracist = c; }

    /**
     * At or below 25 sanity the mimic counts as raving mad.
     */
    public boolean isRavingMad() { return getSanity() <= 25f; }

    /** True when the nearest player in reach is visible and roughly in front of this mimic. */
    public boolean addressingAPlayer() {
        if (!(m_9236_() instanceof ServerLevel sl)) return false;
        // Reach is half the chat distance, but never under 4 blocks.
        double reach = Math.max(4.0, MimicConfig.SPEECH_CHAT_DISTANCE.get() / 2.0);
        Player p = sl.m_45930_(this, reach);
        if (p == null || !m_142582_(p)) return false;
        Vec3 toPlayer = p.m_20182_().m_82546_(m_20182_()).m_82541_();
        // Both vectors are normalised, so a dot product over 0.35 means the player is within about
        // 69.5 degrees of where the mimic faces.
        return toPlayer.m_82526_(m_20154_().m_82541_()) > 0.35;
    }

    public boolean playerWatching() {
        if (!(m_9236_() instanceof ServerLevel sl)) return false;
        Player p = sl.m_45930_(this, MimicConfig.SPEECH_CHAT_DISTANCE.get());
        return p != null && m_142582_(p);
    }

    public void speak(Component message) {
        // These checks repeat in say because speakIdle reaches it without going through speak.
        if (message == null || message.getString().isEmpty()) return;
        if (m_20145_()) return;
        if (!(m_9236_() instanceof ServerLevel)) return;
        say(message, true);
    }

    private void speakIdle(Component message) { say(message, false); }

    /** Queues a line (dropped when the queue is full); addressed lines keep a conversation open. */
    private void say(Component message, boolean toSomebody) {
        if (message == null || message.getString().isEmpty()) return;
        if (m_20145_()) return;
        if (!(m_9236_() instanceof ServerLevel)) return;
        // When the queue is full the new line is discarded, not the oldest.
        if (speechQueue.size() >= MAX_QUEUED_LINES) return;
        // Only addressed lines extend the conversation, to 200 ticks past the current level time.
        if (toSomebody && m_9236_() != null) conversationUntil = m_9236_().m_46467_() + CONVERSATION_WINDOW;
        speechQueue.add(new Line(message, speechSequence++));
    }

    private long pendingSeq() {
        Line head = speechQueue.peek();
        // An empty queue reports Long.MAX_VALUE, so it sorts after any pending line.
        return head == null ? Long.MAX_VALUE : head.seq();
    }

    /**
     * Resets the gap and hold counters along with the queue, so the next line is not delayed by
     * the old timing.
     */
    public void stopTalkingNow() {
        speechQueue.clear();
        speechGap = 0;
        speechHeld = 0;
    }

    // Yields to a nearby mimic that is already speaking or queued its line earlier.
    private boolean somebodyElseGoesFirst() {
        // Outside the server level this never yields.
        if (!(this.m_9236_() instanceof ServerLevel sl)) return false;
        long mine = pendingSeq();
        for (PlayerMimic other : sl.m_6443_(PlayerMimic.class,
                this.m_20191_().m_82400_(EARSHOT),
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
    private static final int CONVERSATION_WINDOW = 200;

    private static final int HALLUCINATIONS = 6;

    public boolean isInConversation() {
        // conversationUntil is a game-time tick; false when there is no level.
        return this.m_9236_() != null && this.m_9236_().m_46467_() < conversationUntil;
    }

    private boolean conversationNearby() {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return false;
        for (PlayerMimic other : sl.m_6443_(PlayerMimic.class,
                this.m_20191_().m_82400_(EARSHOT),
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
        delta *= SANITY_RATE;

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

        // An assassination marks a living mimic the giver is at odds with; with none, none is offered.
        java.util.List<? extends PlayerMimic> foes = server.m_143280_(
                net.minecraft.world.level.entity.EntityTypeTest.m_156916_(PlayerMimic.class),
                o -> fmgr.areEnemies(m_20148_(), o.m_20148_()));
        PlayerMimic mark = foes.isEmpty() ? null : foes.get(m_217043_().m_188503_(foes.size()));
        com.lannoto.insanitywithothers.common.entity.social.Faction to =
                enemyFaction == null ? null : fmgr.getFaction(enemyFaction);
        com.lannoto.insanitywithothers.common.entity.quest.Quest quest =
                com.lannoto.insanitywithothers.common.entity.quest.QuestGenerator.generate(
                        m_20148_(), factionId, role.displayName, getPersonality(),
                        atWar, enemyFaction, to == null ? null : to.getName(),
                        mark == null ? null : mark.m_20148_(), mark == null ? null : mark.getBaseName(), m_217043_());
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
        long owed = Math.min(present, MimicConfig.ABSENCE_MAX_DAYS.get().intValue());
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
        int base = MimicConfig.HIRE_COST_PER_DAY.get();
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
        if (!MimicConfig.ENABLE_NAMETAGS.get()) return false;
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

    /** Fractional remainder kept by {@link #accrueRelationship}. */
    private final Map<UUID, Float> relationshipCarry = new HashMap<>();

    public @Nullable UUID getFactionAtDeath() { return factionAtDeath; }

    /** Per-player fractional carry for trait-scaled relationship changes. */
    private final Map<UUID, Float> traitRelCarry = new HashMap<>();

    /**
     * Adds fractional points to the player's carry and returns the whole points taken out
     * of it (0 if none accrued yet).
     */
    public int accrueRelationship(@Nullable java.util.UUID player, float points) {
        if (player == null) return 0;
        // Truncation runs toward zero, so the carry keeps the sign of the running total. For
        // example, carry 0.4 plus 0.8 gives 1.2, which returns 1 and keeps 0.2. Carry -0.5 plus
        // -0.8 gives -1.3, which returns -1 and keeps -0.3.
        float total = relationshipCarry.getOrDefault(player, 0f) + points;
        int whole = (int) total;
        relationshipCarry.put(player, total - whole);
        return whole;
    }

    /** Relationship with a player (baseline if unknown). Null → the baseline. */
    public int getPlayerRelationship(@Nullable java.util.UUID player) {
        if (player == null) return relationshipBaseline;
        return playerRelationships.getOrDefault(player, relationshipBaseline);
    }

    /** Relationship with a player (baseline if unknown). Null → the baseline. */
    public int getPlayerRelationship(@Nullable Player player) {
        return getPlayerRelationship(player == null ? null : player.m_20148_());
    }

    public java.util.Map<java.util.UUID, Integer> getPlayerRelationships() {
        // This is a read-only view, so callers see later changes but cannot write through it.
        return java.util.Collections.unmodifiableMap(playerRelationships);
    }

    /** The relationship this mimic assumes toward a player it has never met (see field). */
    public int getRelationshipBaseline() { return relationshipBaseline; }

    public void setRelationshipBaseline(int value) {
        // The baseline is kept within -200..200; for example, 250 is stored as 200.
        relationshipBaseline = Math.max(-200, Math.min(200, value));
    }

    /**
     * The relationship with whichever player is closest within {@code range} (the
     * baseline if none).
     */
    public int nearestPlayerRelationship(double range) {
        return getPlayerRelationship(m_9236_().m_45930_(this, range));
    }

    public void resetRelationships() {
        // The fractional carries go too, so leftover fractions from before the reset can't tip the
        // first new points into a whole point.
        playerRelationships.clear();
        relationshipCarry.clear();
        traitRelCarry.clear();
        relationshipBaseline = 0;
    }

    /** Change the relationship with a player. Null players are ignored. */
    public void adjustPlayerRelationship(@Nullable Player player, int d) {
        if (player != null) adjustPlayerRelationship(player.m_20148_(), d);
    }

    public void adjustPlayerRelationship(@Nullable java.util.UUID player, int d) {
        if (player == null) return;
        // d is replaced by its trait-scaled value before the clamp, so the clamp applies to the
        // scaled change.
        d = traitScaleRelationshipGain(player, d);
        int current = getPlayerRelationship(player);
        // Clamped to the trait-dependent bounds (see traitRelBounds).
        int[] bounds = traitRelBounds();
        // bounds[0] is the floor and bounds[1] the ceiling. The entry is written even when d nets
        // to zero, so a player touched once stops following later baseline changes.
        int updated = Math.max(bounds[0], Math.min(bounds[1], current + d));
        playerRelationships.put(player, updated);
        // Record the new value in the server-wide roster data.
        if (updated != current && m_9236_() instanceof ServerLevel sl) {
            MimicRosterData.get(sl).updateRelationship(player, m_20148_(), updated);
        }
        // A change toward the employer may earn or lapse the devotion contract.
        if (updated != current && player.equals(employerId)) {
            checkDevotion();
        }
    }

    /**
     * Re-read the devotion contract against the employer's current relationship: it
     * lapses at or below traitDevotionLapse(), and is earned at or above traitDevotionAt()
     * when Loyalty.devotedTo agrees. The employer is told about either change.
     */
    private void checkDevotion() {
        // A mimic that isn't hired carries no contract.
        if (!isHired()) {
            devotionContract = false;
            return;
        }
        int toward = getPlayerRelationship(employerId);
        boolean lapse = devotionContract && toward <= traitDevotionLapse();
        boolean gain = !devotionContract && com.lannoto.insanitywithothers.common.entity.social.Loyalty.devotedTo(this, employerId) && toward >= traitDevotionAt();
        if (!lapse && !gain) return;
        // A lapse is only possible while a contract is held and a gain only while none is held, so
        // both can't be true at once. Assigning gain covers both cases: true on a gain, false on a
        // lapse.
        devotionContract = gain;
        warnedUnhappy = false;
        // The contract state and the warning reset are already committed here; a missing employer
        // or an offline one only skips the chat message.
        if (employerId == null || !(m_9236_() instanceof ServerLevel sl)) return;
        ServerPlayer boss = sl.m_7654_().m_6846_().m_11259_(employerId);
        if (boss == null) return;
        boss.m_5661_(Component.m_237110_(gain ? "chat.insanitywithothers.hire.devotion_earned" : "chat.insanitywithothers.hire.devotion_lapsed", getBaseName()), false);
    }

    /** Whether this mimic counts {@code player} a friend (relationship ≥ +50). */
    public boolean isPlayerFriend(@Nullable java.util.UUID player) {
        // The friend threshold applies to the stored or baseline value, so a baseline of 50 or
        // more makes every unmet player a friend.
        return player != null && getPlayerRelationship(player) >= 50;
    }

    public boolean isPlayerFriend(@Nullable Player player) {
        return player != null && isPlayerFriend(player.m_20148_());
    }

    public void m_6598_(@Nullable Player p) {
        lastHurtByPlayerRef = p;
    }

    @Nullable
    public Player getLastHurtByPlayerRef() {
        return lastHurtByPlayerRef;
    }

    public void markAggressor(LivingEntity e) {
        m_6703_(e);
    }

    public MimicPreferences ensurePreferences() {
        // Preferences are rolled lazily on first request and then kept, so a later change of role
        // or temperament does not re-roll them.
        if (preferences == null) {
            preferences = MimicPreferences.roll(role, temperament, getPersonality(), m_217043_());
            prefsAssigned = true;
        }
        return preferences;
    }

    @Nullable public MimicPreferences getPreferences() { return preferences; }

    // ─── Mimic Traits (common/entity/social/MimicTrait) ────────────────────────
    private static final int NEVER_ASKED = -1000;

    /** This mimic's traits. Unrolled until {@link #ensureTraits} runs. */
    public MimicTraits traits() { return traits; }

    /** Does it have this trait? False when the kill switch is thrown. */
    public boolean hasTrait(MimicTrait t) {
        // A rolled trait still reads as absent while the kill switch is thrown.
        return TraitConfig.enabled() && traits.has(t);
    }

    /** Server-side trait roll. A no-op once rolled. */
    public void ensureTraits() {
        if (traits.isRolled()) return;
        // Client copies never roll, so the traits stay unrolled there unless filled some other
        // way.
        if (!(m_9236_() instanceof ServerLevel)) return; // only rolled on the server
        // Stats are applied and the birth logged only when roll reports true.
        if (traits.roll(role, militaryClass, m_217043_())) {
            applyTraitStats();
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Traits] {} ({}{}) was born with: {}{}",
                    getLogName(), role,
                    militaryClass != null && militaryClass != MilitaryClass.NONE ? "/" + militaryClass : "",
                    traits.describe(),
                    traits.isShortOfUnique() ? "  — ⚠ NO ROLE TRAIT: the " + role
                            + " pool is empty, so its guaranteed unique could not be drawn" : "");
        }
    }

    // ─── Trait levers (common/entity/social/MimicTrait) ────────────────────────
    // Every lever degrades to a neutral when the kill switch is thrown.

    /** Sum a per-trait value over the traits whose condition currently holds.
     *  Guarded against re-entry: a condition (FLEEING) that asks for a lever value
     *  from inside traitSum gets 0 for the inner call. */
    private double traitSum(java.util.function.ToDoubleFunction<MimicTrait> get) {
        if (!TraitConfig.enabled()) return 0;
        // The busy flag makes nested lever reads return 0 instead of recursing. The warning is
        // logged once per mimic instance, and the finally block clears the flag even if a getter
        // throws.
        if (traitSumBusy) {
            if (!traitReentryLogged) {
                traitReentryLogged = true;
                com.lannoto.insanitywithothers.IWOMod.LOGGER.warn(
                        "[Traits] {} asked a trait lever from inside a trait condition (FLEEING?) "
                                + "— the inner answer is 0, the mimic's value without its traits",
                        getBaseName());
            }
            return 0;
        }
        traitSumBusy = true;
        try {
            double sum = 0;
            for (MimicTrait t : traits.all()) {
                if (!whenHolds(t)) continue;
                sum += get.applyAsDouble(t);
            }
            return sum;
        } finally {
            traitSumBusy = false;
        }
    }

    // Answers for whenHolds() conditions that scan the world or the inventory are
    // cached for 20 ticks, each on its own timestamp field.
    private boolean companyCached; private int companyCachedAt = NEVER_ASKED;
    private boolean bookCached; private int bookCachedAt = NEVER_ASKED;
    private boolean plantCached; private int plantCachedAt = NEVER_ASKED;
    private boolean outsiderCached; private int outsiderCachedAt = NEVER_ASKED;
    private boolean thiefCached; private int thiefCachedAt = NEVER_ASKED;
    private boolean forestCached; private int forestCachedAt = NEVER_ASKED;
    // One shared animal scan feeds both ANIMALS_NEAR and BIG_ANIMALS_NEAR.
    private boolean beastNear, beastBigNear; private int beastCachedAt = NEVER_ASKED;
    private boolean crampedCached; private int crampedCachedAt = NEVER_ASKED;
    private boolean loadCached; private int loadCachedAt = NEVER_ASKED;
    private static final int CRAMPED_HEADROOM = 3;
    /** Mined goods (ores, raw ores, stone-type blocks, coal, gravel), by registry path. */
    private static boolean isMinedGoods(ItemStack s) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(s.m_41720_());
        // Only the registry path is compared and the namespace is ignored, so an item from any mod
        // with a matching path counts.
        return id != null && (id.m_135815_().endsWith("_ore") || id.m_135815_().startsWith("raw_")
                || id.m_135815_().equals("cobblestone") || id.m_135815_().equals("stone")
                || id.m_135815_().contains("deepslate") || id.m_135815_().equals("cobbled_deepslate")
                || id.m_135815_().equals("coal") || id.m_135815_().equals("gravel")
                || id.m_135815_().equals("andesite") || id.m_135815_().equals("diorite")
                || id.m_135815_().equals("granite") || id.m_135815_().equals("tuff"));
    }

    /** Whether the trait's condition holds right now. A trait without a condition always holds. */
    public boolean whenHolds(MimicTrait t) {
        // A null trait never holds, while a trait with no condition always does.
        if (t == null) return false;
        MimicTrait.When w = t.when();
        if (w == null) return true;
        if (w == MimicTrait.When.TODAY) {
            // Only if the trait was rolled into today's procs on waking.
            return dayProcs.contains(t);
        }
        switch (w) {
            case NIGHT: case DAY: {
                if (m_9236_() instanceof ServerLevel sl) {
                    // Day time keeps counting across days, so the modulo brings it back into one
                    // 24000-tick day.
                    boolean night = sl.m_46468_() % 24000 >= 12541; // vanilla day/night split
                    return w == MimicTrait.When.NIGHT ? night : !night;
                }
                return false;
            }
            case RIDING:    return m_20159_();
            case ON_FOOT:   return !m_20159_();
            case RAINING:   return m_9236_().m_46471_();
            // Underground and sheltered both need no sky view and split at y 55. High up starts at
            // 65, so an open-sky position between 55 and 65 matches none of the three.
            case UNDERGROUND: return !m_9236_().m_45527_(m_20183_()) && m_20186_() < 55.0;
            case HIGH_UP:   return m_20186_() >= 65.0;
            case ANIMALS_NEAR:
            case BIG_ANIMALS_NEAR: {
                // One shared 12-block scan, cached 20 ticks.
                if (f_19797_ - beastCachedAt > 20) {
                    beastNear = false;
                    beastBigNear = false;
                    if (m_9236_() instanceof ServerLevel sl) {
                        for (net.minecraft.world.entity.animal.Animal a : sl.m_6443_(
                                net.minecraft.world.entity.animal.Animal.class,
                                m_20191_().m_82400_(12), net.minecraft.world.entity.LivingEntity::m_6084_)) {
                            // "near" means within 10 blocks, not just anywhere in the scan box
                            if (a.m_20280_(this) <= 100.0) beastNear = true;
                            // Size is tested on every animal in the scan box, not only those
                            // within 10 blocks. A big animal 11 blocks away still sets
                            // BIG_ANIMALS_NEAR while ANIMALS_NEAR stays false.
                            if (a.m_20206_() >= 1.3f) beastBigNear = true;
                            // The scan stops early once both answers are known.
                            if (beastNear && beastBigNear) break;
                        }
                    }
                    beastCachedAt = f_19797_;
                }
                return w == MimicTrait.When.ANIMALS_NEAR ? beastNear : beastBigNear;
            }
            case METAL_ARMOUR: return getArmorTier() >= 1;
            case ORDER_OTHER: return isHired() && getHireOrder() != HireOrder.CRAFT;
            // Dividing health by max health is guarded against a zero max. cowardice() may itself
            // read a lever, which the re-entry guard in traitSum answers with 0.
            case FLEEING:   return m_21233_() > 0 && m_21223_() / m_21233_() <= cowardice();
            case HOLDING_BOOK: {
                if (f_19797_ - bookCachedAt > 20) {
                    bookCached = false;
                    MimicInventory inv = getInventory();
                    // The scan stops at the first book found.
                    for (int i = 0; i < inv.m_6643_() && !bookCached; i++) {
                        ItemStack s = inv.m_8020_(i);
                        bookCached = !s.m_41619_() && (s.m_150930_(Items.f_42517_)
                                || s.m_150930_(Items.f_42615_) || s.m_150930_(Items.f_42614_)
                                || s.m_150930_(Items.f_42690_) || s.m_150930_(Items.f_42750_));
                    }
                    bookCachedAt = f_19797_;
                }
                return bookCached;
            }
            case NEAR_PLANTS: {
                // Any plant around the feet, sampled every other block, cached 20 ticks.
                if (f_19797_ - plantCachedAt > 20) {
                    plantCached = false;
                    net.minecraft.core.BlockPos c = m_20183_();
                    plantScan:
                    for (int dx = -4; dx <= 4; dx += 2)
                        for (int dz = -4; dz <= 4; dz += 2)
                            for (int dy = -1; dy <= 2; dy++) {
                                net.minecraft.world.level.block.state.BlockState st =
                                        m_9236_().m_8055_(c.m_7918_(dx, dy, dz));
                                if (com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers.isPlant(st)
                                        || st.m_60713_(net.minecraft.world.level.block.Blocks.f_50440_)) {
                                    plantCached = true;
                                    break plantScan;
                                }
                            }
                    plantCachedAt = f_19797_;
                }
                return plantCached;
            }
            case OUTSIDERS_NEAR: {
                // Another living mimic within 10 blocks that isn't a cook or a waiter.
                if (f_19797_ - outsiderCachedAt > 20) {
                    outsiderCached = false;
                    if (m_9236_() instanceof ServerLevel sl) {
                        outsiderCached = !sl.m_6443_(PlayerMimic.class, m_20191_().m_82400_(10),
                                o -> o != this && o.m_6084_() && o.getRole() != MimicRole.COOK && o.getRole() != MimicRole.WAITER).isEmpty();
                    }
                    outsiderCachedAt = f_19797_;
                }
                return outsiderCached;
            }
            case THIEF_NEAR: {
                // Another living mimic within 12 blocks that is currently wanted.
                if (f_19797_ - thiefCachedAt > 20) {
                    thiefCached = false;
                    if (m_9236_() instanceof ServerLevel sl) {
                        thiefCached = !sl.m_6443_(PlayerMimic.class, m_20191_().m_82400_(12),
                                o -> o != this && o.m_6084_() && o.isWanted()).isEmpty();
                    }
                    thiefCachedAt = f_19797_;
                }
                return thiefCached;
            }
            case IN_FOREST: {
                // A block in either of the two forest block tags around and above the mimic.
                if (f_19797_ - forestCachedAt > 20) {
                    forestCached = false;
                    net.minecraft.core.BlockPos c = m_20183_();
                    canopyScan:
                    for (int dx = -5; dx <= 5; dx += 2)
                        for (int dz = -5; dz <= 5; dz += 2)
                            for (int dy = -1; dy <= 4; dy += 2) {
                                net.minecraft.world.level.block.state.BlockState st =
                                        m_9236_().m_8055_(c.m_7918_(dx, dy, dz));
                                if (st.m_204336_(net.minecraft.tags.BlockTags.f_13106_)
                                        || st.m_204336_(net.minecraft.tags.BlockTags.f_13035_)) {
                                    forestCached = true;
                                    break canopyScan;
                                }
                            }
                    forestCachedAt = f_19797_;
                }
                return forestCached;
            }
            case HOT_BIOME: return m_9236_().m_204166_(m_20183_()).m_203334_().m_47554_() >= 1.0f;
            case AXE_IN_HAND: return m_21205_().m_41720_() instanceof net.minecraft.world.item.AxeItem;
            case SHELTERED: return !m_9236_().m_45527_(m_20183_()) && m_20186_() >= 55.0;
            case UNHIRED:   return !isHired();
            case HAS_FRIEND: {
                // A player friend, or else any friend among its relations.
                for (int v : playerRelationships.values()) if (v >= 50) return true;
                return getRelations() != null && getRelations().hasAnyFriend();
            }
            case JUST_ATTACKED: return f_19797_ - lastSwingTick < 100;   // ~5s
            case JUST_STOLE:    return f_19797_ - lastTheftTick < 1200;  // ~60s
            case CRAMPED: {
                // A solid block that isn't in the leaf-side tag within CRAMPED_HEADROOM
                // blocks above the feet.
                if (f_19797_ - crampedCachedAt > 20) {
                    crampedCached = false;
                    net.minecraft.core.BlockPos c = m_20183_();
                    // Only the 1..3 blocks straight above the feet are tested; the block at the
                    // feet itself is not.
                    for (int dy = 1; dy <= CRAMPED_HEADROOM; dy++) {
                        net.minecraft.world.level.block.state.BlockState st =
                                m_9236_().m_8055_(c.m_6630_(dy));
                        if (!st.m_60795_() && !st.m_204336_(net.minecraft.tags.BlockTags.f_13035_)
                                && st.m_60804_(m_9236_(), c.m_6630_(dy))) {
                            crampedCached = true;
                            break;
                        }
                    }
                    crampedCachedAt = f_19797_;
                }
                return crampedCached;
            }
            case HEAVY_LOAD: {
                // More than half of the occupied slots hold heavy goods: items in one of
                // three item tags, or mined goods.
                if (f_19797_ - loadCachedAt > 20) {
                    MimicInventory inv = getInventory();
                    int carried = 0, heavy = 0;
                    for (int i = 0; i < inv.m_6643_(); i++) {
                        ItemStack s = inv.m_8020_(i);
                        if (s.m_41619_()) continue;
                        carried++;
                        if (s.m_204117_(net.minecraft.tags.ItemTags.f_13165_)
                                || s.m_204117_(net.minecraft.tags.ItemTags.f_13160_)
                                || s.m_204117_(net.minecraft.tags.ItemTags.f_13166_)
                                || isMinedGoods(s)) {
                            heavy++;
                        }
                    }
                    // Heavy must be a strict majority of occupied slots. For example, 3 of 5 gives
                    // 6 > 5 (true), 2 of 4 gives 4 > 4 (false), and an empty inventory gives
                    // false.
                    loadCached = carried > 0 && heavy * 2 > carried;
                    loadCachedAt = f_19797_;
                }
                return loadCached;
            }
            case COMPANY:   case ALONE: {
                // hasMimicCompany(), cached 20 ticks; ALONE is its negation.
                if (f_19797_ - companyCachedAt > 20) {
                    companyCached = hasMimicCompany();
                    companyCachedAt = f_19797_;
                }
                // The cached company answer is returned as is for COMPANY and negated for ALONE.
                return (w == MimicTrait.When.COMPANY) == companyCached;
            }
            case MINING:
            case FARMING:
            case CHOPPING:
            case FISHING:
            case COOKING:
            case CRAFTING:
            case SMITHING:
            case BUILDING:
            case HEALING:
            case ANIMALS:
            case TRADING:
            case PERFORMING:
                return currentActivity() == w;
            default: break; // hire-order conditions are answered below
        }
        // A hired mimic's assignment; an unhired mimic has no order to read.
        if (!isHired()) return false;
        HireOrder order = getHireOrder();
        return switch (w) {
            case ORDER_GUARD  -> order == HireOrder.GUARD;
            case ORDER_GATHER -> order == HireOrder.GATHER;
            case ORDER_HAUL   -> order == HireOrder.HAUL;
            case ORDER_CRAFT  -> order == HireOrder.CRAFT;
            default -> false;
        };
    }
    private static final double XP_FLOOR = 0.1;

    /** Going to bed clears today's procs and notes whether another mimic sleeps within 20 blocks. */
    @Override
    public void m_5802_(BlockPos pos) {
        // Going to bed drops today's procs, so a TODAY trait ends at bedtime rather than at the
        // next wake roll.
        dayProcs.clear();
        sleptTonight = true;
        // Off the server, a mimic always counts as sleeping alone.
        sleptAlone = !(m_9236_() instanceof ServerLevel ssl)
                || ssl.m_6443_(PlayerMimic.class, m_20191_().m_82400_(20.0), o -> o != this && o.m_6084_()).isEmpty();
        super.m_5802_(pos);
    }

    /** Runs the wake roll for a mimic that has gone a full day without sleeping. */
    private void tickMorningFallback() {
        // Sleeping mimics never take this path, because going to bed clears the day's procs and
        // waking is expected to roll instead.
        if (!m_5803_() && m_9236_() instanceof ServerLevel sl) {
            // With the kill switch thrown or no traits, no stamp is written at all.
            if (!TraitConfig.enabled() || traits.all().isEmpty()) return;
            CompoundTag tag = getPersistentData();
            long now = sl.m_46468_();
            // A stamp later than the current time, for example after the time was set back, counts
            // as unusable and is re-seeded. Otherwise the fallback fires once 24000 ticks have
            // passed since the last roll.
            if (tag.m_128441_("IWOLastWakeRoll") && tag.m_128454_("IWOLastWakeRoll") <= now) {
                if (now - tag.m_128454_("IWOLastWakeRoll") >= 24000L) {
                    IWOMod.LOGGER.info("[Traits] {} had a morning without a bed", getLogName());
                    rollWakeTraits();
                }
                return;
            }
            // No usable stamp yet: seed one half a day back.
            tag.m_128356_("IWOLastWakeRoll", now - 12000L);
        }
    }

    /** The morning roll: daily sanity, then each trait's wake chance. */
    private void rollWakeTraits() {
        if (!TraitConfig.enabled()) return;
        if (m_9236_() instanceof ServerLevel sl) {
            CompoundTag tag = getPersistentData();
            long now = sl.m_46468_();
            if (tag.m_128441_("IWOLastWakeRoll")) {
                long last = tag.m_128454_("IWOLastWakeRoll");
                // At most one roll per half day.
                if (now >= last && now - last < 12000L) return;
            }
            // The stamp is written before any effects apply. Off the server no stamp is kept, so
            // the half-day gate does not apply there.
            tag.m_128356_("IWOLastWakeRoll", now);
        }
        dayProcs.clear();
        pushDailyAura();
        double perDay = traitSum(t -> t.sanityPerDay());
        if (perDay != 0.0) addSanity((float) perDay);
        for (MimicTrait t : traits.all()) {
            // The random value is 0..99, so wakeChance reads as a percent. For example, 25 fires
            // on 25 of 100 values, and 100 or more always fires.
            if (t.wakeChance() > 0 && m_217043_().m_188503_(100) < t.wakeChance()) {
                // Traits that skip orders or use the TODAY condition go into dayProcs and last the
                // day. All others apply their wake effect once and are not kept.
                if (!t.skipsOrders() && t.when() != MimicTrait.When.TODAY) {
                    // One-off wake effects.
                    if (t.wakeFlower()) {
                        Item[] flowers = {Items.f_41939_, Items.f_41940_, Items.f_41949_, Items.f_41942_,
                                Items.f_41948_, Items.f_41943_};
                        inventory.add(flowers[m_217043_().m_188503_(flowers.length)], 1);
                    }
                    if (t.wakeSanity() != 0.0) addSanity((float) t.wakeSanity());
                    if (t.wakeHealth() != 0.0) {
                        // Health after a wake effect stays within 1..max health, so this can never
                        // kill. For example, health 3 with wakeHealth -5 ends at 1.
                        m_21153_((float) Math.max(1.0, Math.min(m_21233_(), m_21223_() + t.wakeHealth())));
                    }
                    IWOMod.LOGGER.info("[Traits] {} woke up with {}", getLogName(), t.key());
                    continue;
                }
                // Traits that last the day hold under the TODAY condition.
                dayProcs.add(t);
                IWOMod.LOGGER.info("[Traits] {} got out of bed {}", getLogName(), t.key());
            }
        }
    }

    /** Whether any trait matching {@code has} currently holds. */
    public boolean traitFlag(Predicate<MimicTrait> has) {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) {
            if (has.test(t) && whenHolds(t)) return true;
        }
        return false;
    }

    public double traitPercent(ToDoubleFunction<MimicTrait> get) {
        return traitSum(get);
    }

    /** Own and aura work percentages combined, clamped to 0.1..3. */
    public double traitWorkFactor() {
        // A positive workPct lowers the factor and a negative one raises it. For example, own 20
        // and aura 10 give 0.8 × 0.9 = 0.72.
        double own = 1.0 - traitSum(t -> t.workPct()) / 100.0;
        double them = 1.0 - auraWorkPct() / 100.0;
        return Math.min(WORK_CEILING, Math.max(0.1, own * them));
    }

    public double traitXpFactor() {
        // Own and aura bonuses multiply; for example, +50% and +20% give 1.5 × 1.2 = 1.8. The
        // result never drops below XP_FLOOR.
        return Math.max(XP_FLOOR, (1.0 + traitSum(t -> t.xpPct()) / 100.0) * (1.0 + auraXpPct() / 100.0));
    }

    public double traitSanityFactor() {
        // For example, 30% resistance gives 0.7, and 100% or more gives 0.
        return Math.max(0.0, 1.0 - traitSum(t -> t.sanityResistPct()) / 100.0);
    }

    public int traitHireCost() {
        // Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
        return (int) Math.round(traitSum(t -> t.hireCost()));
    }

    public int traitLoyaltyPerDay() {
        return (int) Math.round(traitSum(t -> t.loyaltyPerDay()));
    }

    public double traitXpPerDay() {
        return traitSum(t -> t.xpPerDay());
    }

    public int traitSleeplessLoyalty() {
        return (int) Math.round(traitSum(t -> t.sleeplessLoyalty()));
    }

    public int traitSleeplessRep() {
        return (int) Math.round(traitSum(MimicTrait::sleeplessRep));
    }

    public boolean traitMadnessImmune() {
        if (!TraitConfig.enabled()) return false;
        for (MimicTrait t : traits.all()) if (t.madnessImmune()) return true;
        return false;
    }

    public int[] traitRelBounds() {
        int lo = -200;
        int hi =  200;
        if (!TraitConfig.enabled()) return new int[] { lo, hi };
        for (MimicTrait t : traits.all()) {
            if (t.relFloor() != 0) lo = Math.max(lo, t.relFloor());
            if (t.relCeil() != 0) hi = Math.min(hi, t.relCeil());
        }
        // Zero in relFloor or relCeil means "no bound", so no trait can set a bound of exactly 0.
        // The tightest floor and ceiling win. If the floor ends above the ceiling, the ceiling is
        // raised to it so the range never inverts. Example: floors -50 and -20 give lo -20.
        return new int[] { lo, Math.max(lo, hi) };
    }

    public int traitInvSlots() {
        return (int) Math.round(traitSum(MimicTrait::invSlots));
    }

    public int traitCourage() {
        return (int) Math.round(traitSum(MimicTrait::courageBonus));
    }

    public static MimicTrait.Foe foeOf(Entity e) {
        if (e instanceof Creeper) return MimicTrait.Foe.CREEPER;
        if (e instanceof Zombie) return MimicTrait.Foe.ZOMBIE;
        if (e instanceof AbstractSkeleton) return MimicTrait.Foe.SKELETON;
        if (e instanceof Spider) return MimicTrait.Foe.SPIDER;
        if (e instanceof EnderMan) return MimicTrait.Foe.ENDERMAN;
        if (e instanceof Witch) return MimicTrait.Foe.WITCH;
        if (e instanceof Chicken) return MimicTrait.Foe.CHICKEN;
        if (e instanceof Cow) return MimicTrait.Foe.COW;
        if (e instanceof Pig) return MimicTrait.Foe.PIG;
        if (e instanceof Sheep) return MimicTrait.Foe.SHEEP;
        // Name fallback for monsters that don't extend the classes above. The checks run in order,
        // so an id containing both "zombie" and "skeleton" maps to ZOMBIE.
        if (e instanceof Monster) {
            String id = EntityType.m_20613_(e.m_6095_()).m_135815_();
            if (id.contains("creeper")) return MimicTrait.Foe.CREEPER;
            if (id.contains("zombie")) return MimicTrait.Foe.ZOMBIE;
            if (id.contains("skeleton")) return MimicTrait.Foe.SKELETON;
            if (id.contains("spider")) return MimicTrait.Foe.SPIDER;
            if (id.contains("enderman")) return MimicTrait.Foe.ENDERMAN;
            if (id.contains("witch")) return MimicTrait.Foe.WITCH;
        }
        // Returns null for anything unmatched. Every caller here treats null as "no effect".
        return null;
    }

    private boolean fearlessOf(MimicTrait.Foe f) {
        for (MimicTrait t : traits.all())
            if (f.livestock() ? t.fearlessLivestock() : t.fearlessHostiles()) return true;
        return false;
    }

    public double traitHumanFoeDamage() {
        return traitSum(MimicTrait::humanFoeDamage);
    }

    public double traitHumanFoeResist() {
        return traitSum(MimicTrait::humanFoeResistPct);
    }

    public double traitFoeDamage(Entity target) {
        if (!TraitConfig.enabled() || target == null) return 0;
        MimicTrait.Foe f = foeOf(target);
        if (f == null) return 0;
        boolean calm = fearlessOf(f);
        double d = 0;
        for (MimicTrait t : traits.all()) {
            double own = t.foeDamage(f);
            // A fearless trait drops only negative damage contributions against this foe. Positive
            // ones still count.
            if (own < 0 && calm) continue;
            d += own;
        }
        return d;
    }

    public float traitFoeBreakShift(Entity target) {
        if (!TraitConfig.enabled() || target == null) return 0f;
        MimicTrait.Foe f = foeOf(target);
        if (f == null) return 0f;
        boolean calm = fearlessOf(f);
        double shift = 0;
        for (MimicTrait t : traits.all()) {
            double own = t.foeBreakShift(f);
            // With fearlessness, positive shifts are dropped and negative ones kept. The total is
            // then clamped to [-0.30, 0.45].
            if (own > 0 && calm) continue;
            shift += own;
        }
        return (float) Math.max(-0.30, Math.min(0.45, shift));
    }

    public boolean fearsPrey(Entity animal) {
        if (!TraitConfig.enabled() || animal == null) return false;
        MimicTrait.Foe f = foeOf(animal);
        if (f == null || !f.livestock()) return false;
        if (fearlessOf(f)) return false;
        for (MimicTrait t : traits.all()) if (t.fearsFoe(f)) return true;
        // When no trait fears this animal, it still counts as feared if it is the rolled prey.
        return f == traitRolledPrey();
    }

    @Override
    public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) {
        double pct = traitSum(t -> t.potionPct());
        if (instance != null && instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
            pct += traitSum(t -> t.potionBadPct());
        if (instance != null && instance.m_19544_() == MobEffects.f_19609_)
            pct += traitSum(t -> t.invisibilityPct());
        if (instance != null && pct != 0 && !instance.m_19544_().m_8093_()) {
            // Scales only the duration, never below 1 tick; the factor is floored at 0.1. Example:
            // 200 ticks at -50% gives 100, and at -95% the floor gives 20. Amplifier and the other
            // flags carry over unchanged.
            int dur = Math.max(1, (int) Math.round(instance.m_19557_() * Math.max(0.1, 1 + pct / 100.0)));
            instance = new MobEffectInstance(instance.m_19544_(), dur, instance.m_19564_(),
                    instance.m_19571_(), instance.m_19572_(), instance.m_19575_());
        }
        return super.m_147207_(instance, source);
    }

    private double regenCharge = 0;

    private static final double REGEN_SECONDS = 30.0;

    private void tickNaturalRegen() {
        if (m_21223_() >= m_21233_() || !m_6084_()) {
            regenCharge = 0;
            return;
        }
        // Having a target or a recent hit (under 200 ticks) restarts the charge from zero.
        if (m_5448_() != null) { regenCharge = 0; return; }
        if (f_19797_ - m_21213_() < 200) { regenCharge = 0; return; }
        // Each call adds the factor. One point heals at 30. Example: factor 1 takes 30 calls, +50%
        // takes 20, and the 0.1 floor takes 300. Leftover charge is discarded.
        double factor = TraitConfig.enabled()
                ? Math.max(0.1, 1 + traitSum(t -> t.regenPct()) / 100.0) : 1.0;
        regenCharge += factor;
        if (regenCharge >= REGEN_SECONDS) {
            regenCharge = 0;
            m_5634_(1.0f);
        }
    }

    private static final UUID FOE_DAMAGE_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e031");

    @Override
    public boolean m_7327_(Entity target) {
        // A gap of more than 300 ticks since the last swing starts a new fight. This runs before
        // the early returns, so refused swings also count.
        if (f_19797_ - lastSwingTick > 300) combatSince = f_19797_;
        lastSwingTick = f_19797_;
        if (m_20159_() && traitNoAttackWhileRiding()) return false;
        if (m_6047_() && traitCrouchInvisible()) return false;
        // While invisible, each attack spends one of invisAttacksLeft. An attack made at zero ends
        // the invisibility.
        if (m_21023_(MobEffects.f_19609_)) {
            if (invisAttacksLeft > 0) invisAttacksLeft--;
            else m_21195_(MobEffects.f_19609_);
        }
        double miss = traitSum(t -> t.missPct());
        if (target instanceof Animal a && a.m_20206_() >= 1.3f)
            miss += traitSum(t -> t.missBigPreyPct());
        // A miss still swings the hand but deals nothing. It returns before the bonus modifier is
        // added, so there is nothing to undo.
        if (traitRoll(miss)) {
            m_6674_(InteractionHand.MAIN_HAND);
            return false;
        }
        double bite = 0;
        if (target instanceof Animal) bite = traitSum(t -> t.preyBitePct());
        boolean bitten = traitRoll(bite);
        if (bitten) {
            // A bite costs 1 health but never drops it below 1. It also takes 1 off this swing's
            // damage below.
            m_21153_((float) Math.max(1.0, m_21223_() - 1.0));
        }
        double bonus = traitFoeDamage(target) + traitRampDamage() + (bitten ? -1.0 : 0)
                + traitWitnessDamagePenalty();
        if (target instanceof PlayerMimic || target instanceof Player)
            bonus += traitHumanFoeDamage();
        AttributeInstance attr = m_21051_(Attributes.f_22281_);
        boolean applied = false;
        if (bonus != 0 && attr != null) {
            attr.m_22118_(new AttributeModifier(FOE_DAMAGE_ID, "mimic trait nemesis", bonus,
                    AttributeModifier.Operation.ADDITION));
            applied = true;
        }
        try {
            boolean hit = super.m_7327_(target);
            int amp = traitPoisonBlade();
            if (hit && amp > 0 && target instanceof LivingEntity le) {
                boolean good = m_21205_().m_41720_() instanceof TieredItem ti
                        && ti.m_43314_().m_6604_() >= 2;
                // Poison lasts 100 ticks. Its level is amp-1, floored at 0, unless the held item
                // is a TieredItem whose tier value is at least 2.
                le.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100,
                        Math.max(0, good ? amp : amp - 1)));
            }
            return hit;
        } finally {
            // The bonus lives only for this one swing. Removing it in finally keeps an exception
            // in the attack from leaving it on the attribute.
            if (applied) attr.m_22120_(FOE_DAMAGE_ID);
        }
    }

    private double traitHpTotal() {
        return traitSum(MimicTrait::hp);
    }

    private double traitDamageTotal() {
        return traitSum(MimicTrait::damage);
    }

    private double traitSpeedTotal() {
        return traitSum(MimicTrait::speedFactor);
    }

    /**
     * Names each floor whose modifier is currently nonzero, comma-separated. Returns null when
     * none are active.
     */
    public String traitFloorNote() {
        StringBuilder sb = new StringBuilder();
        for (Object[] pair : new Object[][] {
                { Attributes.f_22276_, FLOOR_HEALTH_ID, "health" },
                { Attributes.f_22281_, FLOOR_DAMAGE_ID, "damage" },
                { Attributes.f_22279_, FLOOR_SPEED_ID, "speed" } }) {
            AttributeInstance attr = m_21051_((Attribute) pair[0]);
            if (attr == null) continue;
            AttributeModifier mod = attr.m_22111_((UUID) pair[1]);
            if (mod == null || mod.m_22218_() == 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(pair[2]);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    public double navSearchRange() {
        AttributeInstance a = m_21051_(Attributes.f_22277_);
        // Uses the larger of the two attribute values. Without the attribute it falls back to 32.
        return a == null ? 32.0 : Math.max(a.m_22135_(), a.m_22115_());
    }

    /**
     * Must use the same loop as enforceSightCap. Returns the smallest positive cap among traits
     * whose condition holds, or 0 when there is none.
     */
    public double traitSightCapNote() {
        if (!TraitConfig.enabled()) return 0;
        double cap = 0;
        for (MimicTrait t : traits.all()) {
            double c = t.sightCap();
            if (c <= 0 || !whenHolds(t)) continue;
            cap = cap <= 0 ? c : Math.min(cap, c);
        }
        return cap;
    }

    /**
     * The cap modifier is zeroed before measuring so the old cap does not lower the reading and
     * stack. Example: sight 40 with cap 24 gives a modifier of -16.
     */
    private void enforceSightCap() {
        setAttributeBonus(Attributes.f_22277_, SIGHT_CAP_ID, "mimic trait sight cap", 0,
                AttributeModifier.Operation.ADDITION);
        if (!TraitConfig.enabled()) return;
        double cap = 0;
        for (MimicTrait t : traits.all()) {
            double c = t.sightCap();
            if (c <= 0 || !whenHolds(t)) continue;
            cap = cap <= 0 ? c : Math.min(cap, c);
        }
        if (cap <= 0) return;
        double now = m_21133_(Attributes.f_22277_);
        if (now <= cap) return;
        setAttributeBonus(Attributes.f_22277_, SIGHT_CAP_ID, "mimic trait sight cap",
                cap - now, AttributeModifier.Operation.ADDITION);
    }

    /**
     * Each floor modifier is cleared first, so the value read reflects trait penalties only and
     * not an earlier floor.
     */
    private void enforceTraitFloors() {
        //health floor: trait penalties may not push max health below FLOOR_HEALTH
        setAttributeBonus(Attributes.f_22276_, FLOOR_HEALTH_ID, "mimic trait floor health", 0,
                AttributeModifier.Operation.ADDITION);
        // Gives back at most what traits took. Example: traits -8 with max 3 gives min(2, 8) = 2,
        // bringing it to 5.
        double took = Math.max(0, -traitHpTotal());
        double give = Math.min(Math.max(0, FLOOR_HEALTH - m_21233_()), took);
        if (give > 0) setAttributeBonus(Attributes.f_22276_, FLOOR_HEALTH_ID, "mimic trait floor health",
                give, AttributeModifier.Operation.ADDITION);
        //damage floor
        setAttributeBonus(Attributes.f_22281_, FLOOR_DAMAGE_ID, "mimic trait floor damage", 0,
                AttributeModifier.Operation.ADDITION);
        took = Math.max(0, -traitDamageTotal());
        give = Math.min(Math.max(0, FLOOR_DAMAGE - m_21133_(Attributes.f_22281_)), took);
        if (give > 0) setAttributeBonus(Attributes.f_22281_, FLOOR_DAMAGE_ID, "mimic trait floor damage",
                give, AttributeModifier.Operation.ADDITION);
        //speed floor: keep at least a quarter of base speed, undoing no more than the trait slowdown
        setAttributeBonus(Attributes.f_22279_, FLOOR_SPEED_ID, "mimic trait floor speed", 0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        double base = m_21172_(Attributes.f_22279_);
        double now = m_21133_(Attributes.f_22279_);
        double want = base * FLOOR_SPEED_FRACTION;
        double slowed = traitSpeedTotal();
        if (now > 0 && now < want && slowed < 0) {
            // undo cancels the whole trait slowdown under MULTIPLY_TOTAL. Example: slowed -0.6
            // gives undo 1.5. With base 0.3 and now 0.05, want is 0.075 and need 0.5, so 0.5 is
            // applied.
            double undo = 1.0 / (1.0 + slowed) - 1.0;
            double need = want / now - 1.0;
            setAttributeBonus(Attributes.f_22279_, FLOOR_SPEED_ID, "mimic trait floor speed",
                    Math.min(need, undo), AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
    }

    public float traitCauseFactor(MimicSanityTraits.Cause c) {
        if (c == null || !TraitConfig.enabled()) return 1f;
        double pct = 0;
        for (MimicTrait t : traits.all()) pct += t.causePct(c);
        // Never negative. Example: a total of -150% gives 0, which blocks the cause entirely.
        return (float) Math.max(0.0, 1.0 + pct / 100.0);
    }
    private float traitMimicCarry = 0f;

    private static final double WORK_CEILING = 3.0;
    private static final int MIN_PACK_SLOTS = 3;

    private static final double RATE_FLOOR = 0.1;

    public int traitScaleMimicGain(int d) {
        if (d <= 0 || !TraitConfig.enabled()) return d;
        double pct = traitSum(t -> t.relMimicPct());
        if (pct == 0) return d;
        // Fractions carry over between calls, and the rate is floored at RATE_FLOOR. Example: d=3
        // at -50% returns 1 and keeps 0.5, and the next d=3 returns 2.
        traitMimicCarry += (float)(d * Math.max(RATE_FLOOR, 1 + pct / 100.0));
        int whole = (int) traitMimicCarry;
        traitMimicCarry -= whole;
        return whole;
    }

    public int traitScaleRelationshipGain(UUID player, int d) {
        if (d <= 0 || !TraitConfig.enabled()) return d;
        double pct = traitSum(t -> t.relPlayerPct());
        if (pct == 0) return d;
        // Each player has their own carry, so fractions never leak between players.
        float carry = traitRelCarry.getOrDefault(player, 0f)
                + (float)(d * Math.max(RATE_FLOOR, 1 + pct / 100.0));
        int whole = (int) carry;
        traitRelCarry.put(player, carry - whole);
        return whole;
    }

    private static final UUID TRAIT_HEALTH_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e001");
    private static final UUID TRAIT_DAMAGE_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e002");
    private static final UUID TRAIT_SPEED_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e003");
    private static final UUID TRAIT_RANGE_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e004");
    private static final UUID TRAIT_ARMOR_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e005");
    private static final UUID TRAIT_KNOCK_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e006");
    private static final UUID TRAIT_ASPEED_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e007");

    private static final UUID FLOOR_HEALTH_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e021");
    private static final UUID FLOOR_DAMAGE_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e022");
    private static final UUID FLOOR_SPEED_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e023");
    private static final UUID SIGHT_CAP_ID =
            UUID.fromString("6c1d9a44-3e77-4b02-8f15-2a90c3d7e024");

    private static final double FLOOR_HEALTH = 5.0;
    private static final double FLOOR_DAMAGE = 0.5;
    private static final double FLOOR_SPEED_FRACTION = 0.25;

    /**
     * Order matters. Base trait modifiers go first, because the sight cap and floors measure the
     * results. Floors come last so they can undo penalties.
     */
    public void applyTraitStats() {
        boolean on = TraitConfig.enabled();
        double hp = 0, dmg = 0, speed = 0, range = 0, armor = 0, knock = 0, aspeed = 0;
        if (on) {
            for (MimicTrait t : traits.all()) {
                // Traits with a when() condition are left out of these permanent modifiers.
                if (t.when() != null) continue; //conditional traits are skipped here
                hp += t.hp();
                dmg += t.damage();
                speed += t.speedFactor();
                range += t.followRange();
                armor += t.armor();
                knock += t.knockback();
                aspeed += t.attackSpeedPct() / 100.0;
            }
        }
        setAttributeBonus(Attributes.f_22276_, TRAIT_HEALTH_ID, "mimic trait health", hp,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22281_, TRAIT_DAMAGE_ID, "mimic trait damage", dmg,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22279_, TRAIT_SPEED_ID, "mimic trait speed", speed,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        setAttributeBonus(Attributes.f_22277_, TRAIT_RANGE_ID, "mimic trait sight", range,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22284_, TRAIT_ARMOR_ID, "mimic trait armour", armor,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22278_, TRAIT_KNOCK_ID, "mimic trait knockback", knock,
                AttributeModifier.Operation.ADDITION);
        setAttributeBonus(Attributes.f_22283_, TRAIT_ASPEED_ID, "mimic trait attack speed", aspeed,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        enforceSightCap();
        enforceTraitFloors();
        // Lowering the maximum can leave the current value above it, so it is clamped here.
        if (m_21223_() > m_21233_()) m_21153_(m_21233_());
    }

    public int getMood() { return mimicMood; }

    public void adjustMood(int d) {
        // Mood always stays within [-100, 100].
        mimicMood = Math.max(-100, Math.min(100, mimicMood + d));
    }

    /** Daily chat-use tally — how many times each player has spoken each topic TODAY. */
    private final Map<String, Integer> chatToday = new HashMap<>();
    /** The day the chat tallies belong to, from the level's day time. */
    private long chatTodayDay = Long.MIN_VALUE;
    /** Relationship granted through chat today, keyed by player — measured against the per-day cap. */
    private final Map<UUID, Integer> chatRelToday = new HashMap<>();

    private static String chatKey(@Nullable UUID player, String kind) {
        // A null player becomes "-", so shared entries keep one key per kind.
        return (player == null ? "-" : player.toString()) + "|" + kind;
    }

    /** How a mimic meets someone who speaks to them about the same thing again today. */
    public enum ChatWelcome {
        /** Within the daily tolerance — a warm welcome. */
        FRESH,
        /** One too many — they answer, but flat. */
        TIRED,
        /** Far too many — an angry grunt instead of an answer. */
        ANGRY
    }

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

    /**
     * Many values below are written only when non-null or non-empty. Whatever reads this tag has
     * to treat a missing key as null, empty or the field's default.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        // The base entity data goes into the tag before any of the mimic's own keys.
        super.m_7380_(tag);
        tag.m_128365_("MimicInventory", inventory.saveToTag());
        tag.m_128379_("SkinAssigned", skinAssigned);
        tag.m_128405_("Personality", getPersonality());
        tag.m_128405_("Courage", courage);
        tag.m_128405_("Level", level);
        tag.m_128347_("Xp", xp);
        traits.save(tag);
        tag.m_128405_("TacticChoice", tacticChoice);
        tag.m_128379_("Slim", isSlim());
        tag.m_128405_("WoodCount", woodCount);
        tag.m_128379_("BuildingHouse", buildingHouse);
        tag.m_128405_("WoodNeededForHouse", woodNeededForHouse);
        tag.m_128405_("BuildResumeIndex", buildResumeIndex);
        tag.m_128356_("LastSeenTick", lastSeenTick);
        tag.m_128405_("CraftIndex", craftIndex);
        tag.m_128405_("FoodCount", foodCount);
        tag.m_128405_("ChestFoodCount", chestFoodCount);
        // Like the other optional positions, PenPos is stored as the long from m_121878_ and is
        // left out when unset.
        if (penPos != null) tag.m_128356_("PenPos", penPos.m_121878_());
        tag.m_128405_("StoneCount", stoneCount);
        tag.m_128405_("Coins", coins);
        tag.m_128405_("PlayerSpendLeft", playerSpendLeft);
        tag.m_128356_("MoneyDay", moneyDay);
        tag.m_128405_("RelationshipBaseline", relationshipBaseline);
        ListTag rels = new ListTag();
        // Each relationship becomes its own compound, with the player UUID under P and the score
        // under R.
        for (java.util.Map.Entry<UUID, Integer> e : playerRelationships.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("P", e.getKey());
            t.m_128405_("R", e.getValue());
            rels.add(t);
        }
        tag.m_128365_("PlayerRelationships", rels);
        tag.m_128405_("MimicMood", mimicMood);
        tag.m_128379_("PrefsAssigned", prefsAssigned);
        // PrefsAssigned is always written, but Preferences only when non-null, so the flag and the
        // compound can be present independently.
        if (preferences != null) tag.m_128365_("Preferences", preferences.save());
        tag.m_128405_("HouseTier", houseTier);
        tag.m_128405_("HouseScale", houseScale);
        tag.m_128365_("Style", style.save());
        tag.m_128379_("StyleAssigned", styleAssigned);
        tag.m_128379_("NameAssigned", nameAssigned);
        // Enums here are stored by name(). Renaming a constant of MimicRole, MilitaryClass or the
        // other enums saved this way leaves older saves holding a name that no longer matches any
        // constant.
        tag.m_128359_("Role", role.name());
        tag.m_128359_("MilitaryClass", militaryClass.name());
        if (assignedClass != null) {
            tag.m_128359_("AssignedClass", assignedClass.name());
        }
        tag.m_128359_("SecondaryJob", secondaryJob.name());
        tag.m_128379_("JoinedUnderThreat", underThreat);
        if (!purse.isEmpty()) {
            net.minecraft.nbt.ListTag wages = new net.minecraft.nbt.ListTag();
            purse.forEach((item, count) -> {
                net.minecraft.nbt.CompoundTag wage = new net.minecraft.nbt.CompoundTag();
                // Items are keyed by their registry id string, so that id has to resolve to an
                // item again when loading. HashMap iteration gives the list no fixed order.
                wage.m_128359_("Id", net.minecraft.core.registries.BuiltInRegistries.f_257033_
                        .m_7981_(item).toString());
                wage.m_128405_("N", count);
                wages.add(wage);
            });
            tag.m_128365_("Purse", wages);
        }
        tag.m_128359_("Temperament", temperament.name());
        tag.m_128379_("TempAssigned", tempAssigned);
        tag.m_128379_("CrazyTalker", crazyTalker);
        tag.m_128379_("Conspiracist", conspiracist);
        tag.m_128379_("QuestGiver", questGiver);
        tag.m_128405_("QuestCooldown", questCooldown);
        tag.m_128350_("Sanity", getSanity());
        tag.m_128379_("InvertedSanity", invertedSanity);
        tag.m_128359_("RecoveryType", recoveryType.name());
        tag.m_128405_("DangerLevel", dangerLevel);
        if (employerId != null) tag.m_128362_("EmployerId", employerId);
        tag.m_128359_("HireOrder", hireOrder.name());
        if (hireBuildMarker != null)
            tag.m_128356_("HireBuildMarker", hireBuildMarker.m_121878_());
        if (hireAreaMax != null) tag.m_128356_("HireAreaMax", hireAreaMax.m_121878_());
        if (hireBuildType != null) tag.m_128359_("HireBuildType", hireBuildType);
        if (hireSupplyChest != null)
            tag.m_128356_("HireSupplyChest", hireSupplyChest.m_121878_());
        if (hireOutputChest != null)
            tag.m_128356_("HireOutputChest", hireOutputChest.m_121878_());
        if (hireMountId != null) tag.m_128362_("HireMount", hireMountId);
        // The blacklist flag is saved only together with a non-empty filter. With an empty filter,
        // neither key is written.
        if (!hireBlockFilter.isEmpty()) {
            net.minecraft.nbt.ListTag filterList = new net.minecraft.nbt.ListTag();
            for (net.minecraft.world.level.block.Block b : hireBlockFilter) {
                filterList.add(net.minecraft.nbt.StringTag.m_129297_(
                        net.minecraft.core.registries.BuiltInRegistries.f_256975_
                                .m_7981_(b).toString()));
            }
            tag.m_128365_("HireBlockFilter", filterList);
            tag.m_128379_("HireBlockFilterBlacklist", hireBlockFilterBlacklist);
        }
        tag.m_128405_("HireDaysPaid", hireDaysPaid);
        if (!students.isEmpty()) {
            net.minecraft.nbt.ListTag roll = new net.minecraft.nbt.ListTag();
            for (UUID id : students) {
                net.minecraft.nbt.CompoundTag one =
                        new net.minecraft.nbt.CompoundTag();
                one.m_128362_("Id", id);
                roll.add(one);
            }
            tag.m_128365_("Students", roll);
        }
        if (classPost != null) tag.m_128356_("ClassPost", classPost.m_121878_());
        if (classTeacher != null) tag.m_128362_("ClassTeacher", classTeacher);
        // Bard settings are stored by ordinal, unlike the enums saved by name() elsewhere.
        // Reordering or inserting constants in BardSet.Mode or BardSet.When changes what existing
        // saves mean.
        tag.m_128405_("BardMode", bardMode.ordinal());
        tag.m_128405_("BardWhen", bardWhen.ordinal());
        tag.m_128379_("BardLoop", bardLoop);
        if (!bardOne.isEmpty()) tag.m_128359_("BardOne", bardOne);
        if (!bardFavourites.isEmpty()) {
            net.minecraft.nbt.ListTag favs = new net.minecraft.nbt.ListTag();
            for (String id : bardFavourites) {
                favs.add(net.minecraft.nbt.StringTag.m_129297_(id));
            }
            tag.m_128365_("BardFavourites", favs);
        }
        // Same ordinal rule as BardMode: the saved number depends on the constant order in
        // BardSet.Mode.
        tag.m_128405_("BardMelodyMode", bardMelodyMode.ordinal());
        if (!bardMelodyOne.isEmpty())
            tag.m_128359_("BardMelodyOne", bardMelodyOne);
        if (!bardMelodyFavourites.isEmpty()) {
            net.minecraft.nbt.ListTag tunes = new net.minecraft.nbt.ListTag();
            for (String id : bardMelodyFavourites) {
                tunes.add(net.minecraft.nbt.StringTag.m_129297_(id));
            }
            tag.m_128365_("BardMelodyFavourites", tunes);
        }
        tag.m_128356_("RaiseDay", raiseDay);
        tag.m_128405_("RaisesUsed", raisesUsed);
        tag.m_128356_("ChatDay", chatTodayDay);
        CompoundTag relTag = new CompoundTag();
        // UUID keys are turned into their string form, because compound keys are strings.
        chatRelToday.forEach((k, v) -> relTag.m_128405_(k.toString(), v));
        tag.m_128365_("ChatRelTodayBy", relTag);
        CompoundTag saidTag = new CompoundTag();
        // This method reference only compiles if chatToday's keys and values fit the (String, int)
        // shape used for the plain int keys above.
        chatToday.forEach(saidTag::m_128405_);
        tag.m_128365_("ChatSaidToday", saidTag);
        tag.m_128379_("DevotionContract", devotionContract);
        tag.m_128405_("Loyalty", loyalty);
        tag.m_128405_("TimesFired", timesFired);
        tag.m_128356_("LastPayday", lastPayday);
        if (sentAgainst != null) tag.m_128365_("SentAgainst", sentAgainst.save());
        if (stagedFrom != null) {
            // This position is stored as three separate ints in x, y, z order, not as the single
            // long used for the other positions.
            tag.m_128385_("StagedFrom", new int[]{
                    stagedFrom.m_123341_(), stagedFrom.m_123342_(), stagedFrom.m_123343_()});
        }
        tag.m_128379_("RoleAssigned", roleAssigned);
        tag.m_128379_("Wanted", wanted);
        tag.m_128359_("BaseName", baseName);
        tag.m_128365_("MimicRelations", relations.save());
        if (!knowsTasteOf.isEmpty()) {
            ListTag known = new ListTag();
            for (UUID u : knowsTasteOf) {
                CompoundTag one = new CompoundTag();
                one.m_128362_("UUID", u);
                known.add(one);
            }
            tag.m_128365_("KnowsTasteOf", known);
        }
        if (bedPos != null) {
            tag.m_128356_("BedPos", bedPos.m_121878_());
        }
        // The rival is written only when bed, house and id are all set. If any one of them is
        // null, none of the four keys appear. A null rivalName is saved as an empty string.
        if (rivalBed != null && rivalHouse != null && rivalId != null) {
            tag.m_128356_("RivalBed", rivalBed.m_121878_());
            tag.m_128356_("RivalHouse", rivalHouse.m_121878_());
            tag.m_128362_("RivalId", rivalId);
            tag.m_128359_("RivalName", rivalName == null ? "" : rivalName);
        }
        if (homeContestedBy != null) {
            tag.m_128362_("HomeContestedBy", homeContestedBy);
        }
        if (!extraHouses.isEmpty()) {
            tag.m_128388_("ExtraHouses", extraHouses.stream()
                    .mapToLong(BlockPos::m_121878_).toArray());
        }
        if (doorPos != null) tag.m_128356_("DoorPos", doorPos.m_121878_());
        tag.m_128359_("CaptiveState", captiveState.name());
        // Only a positive sentence end is written. A value of 0 or below leaves the key out.
        if (sentenceUntil > 0) tag.m_128356_("SentenceUntil", sentenceUntil);
        if (cellPos != null) tag.m_128356_("CellPos", cellPos.m_121878_());
        if (cellDoor != null) tag.m_128356_("CellDoor", cellDoor.m_121878_());
        tag.m_128405_("RespawnTimer", respawnTimer);
        tag.m_128379_("PendingDeath", pendingDeath);
        if (caughtByHealer) tag.m_128379_("CaughtByHealer", true);
        if (!downedKit.isEmpty()) {
            ListTag kit = new ListTag();
            for (Map.Entry<EquipmentSlot, ItemStack> e : downedKit.entrySet()) {
                CompoundTag one = new CompoundTag();
                // The slot is stored by its name, alongside the stack's own keys.
                one.m_128359_("Slot", e.getKey().m_20751_());
                e.getValue().m_41739_(one);
                kit.add(one);
            }
            tag.m_128365_("DownedKit", kit);
        }
        if (captorFactionId != null) tag.m_128362_("CaptorFaction", captorFactionId);
        tag.m_128405_("SplashPotionCount", splashPotionCount);
        tag.m_128379_("HasStoneTools", hasStoneTools);
        CompoundTag minTag = new CompoundTag();
        for (java.util.Map.Entry<Item, Integer> e : minerals.entrySet()) {
            minTag.m_128405_(net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7981_(e.getKey()).toString(), e.getValue());
        }
        // Minerals, CraftedGear and BuildingBlocks are always written, even when they are empty
        // compounds or lists.
        tag.m_128365_("Minerals", minTag);
        ListTag gearList = new ListTag();
        for (Item item : craftedGear) {
            gearList.add(net.minecraft.nbt.StringTag.m_129297_(
                    net.minecraft.core.registries.BuiltInRegistries.f_257033_
                            .m_7981_(item).toString()));
        }
        tag.m_128365_("CraftedGear", gearList);
        CompoundTag bbTag = new CompoundTag();
        for (java.util.Map.Entry<Item, Integer> e : buildingBlocks.entrySet()) {
            bbTag.m_128405_(net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7981_(e.getKey()).toString(), e.getValue());
        }
        tag.m_128365_("BuildingBlocks", bbTag);
        if (buildOrigin != null) tag.m_128356_("BuildOrigin", buildOrigin.m_121878_());
        if (housePos != null) tag.m_128356_("HousePos", housePos.m_121878_());
        // MineHeading and MineLevelsMined are written only alongside MinePos, so a mimic without a
        // mine keeps no heading or level count in the tag.
        if (minePos != null) {
            tag.m_128356_("MinePos", minePos.m_121878_());
            tag.m_128405_("MineHeading", mineHeadingOrdinal);
            tag.m_128405_("MineLevelsMined", mineLevelsMined);
        }
        if (croftPos != null) tag.m_128356_("CroftPos", croftPos.m_121878_());
        if (fieldPos != null) tag.m_128356_("FieldPos", fieldPos.m_121878_());
        tag.m_128405_("ScoutFruitless", scoutFruitless);
        tag.m_128356_("ScoutNextAt", scoutNextAt);
        tag.m_128356_("SeedSaplingNextAt", seedSaplingNextAt);
        tag.m_128356_("SeedPacketNextAt", seedPacketNextAt);
        // Always written as an array of the longs that m_121878_ returns. An empty station list
        // gives an empty array, whereas ExtraHouses is left out when empty.
        tag.m_128388_("OwnStations", ownStations.stream()
                .mapToLong(BlockPos::m_121878_).toArray());
        tag.m_128379_("Innkeeper", innkeeper);
        if (innOrigin != null) tag.m_128356_("InnOrigin", innOrigin.m_121878_());
        if (!rentedRooms.isEmpty()) {
            net.minecraft.nbt.ListTag rooms = new net.minecraft.nbt.ListTag();
            for (java.util.Map.Entry<Long, UUID> e : rentedRooms.entrySet()) {
                net.minecraft.nbt.CompoundTag r =
                        new net.minecraft.nbt.CompoundTag();
                r.m_128356_("Bed", e.getKey());
                r.m_128362_("Renter", e.getValue());
                // Player and Nights are looked up in playerRooms and nightsPaid by the same bed
                // key. A room missing from nightsPaid is saved with 0 nights. Keys in playerRooms
                // with no matching rentedRooms entry are not saved at all.
                r.m_128379_("Player", playerRooms.contains(e.getKey()));
                r.m_128405_("Nights", nightsPaid.getOrDefault(e.getKey(), 0));
                rooms.add(r);
            }
            tag.m_128365_("RentedRooms", rooms);
        }
        if (gameProfile != null) {
            CompoundTag profileTag = new CompoundTag();
            NbtUtils.m_129230_(profileTag, gameProfile);
            tag.m_128365_("GameProfile", profileTag);
        }
        // Written only when true, so a missing key means false.
        if (debugCreative) tag.m_128379_("DebugCreative", true);
    }

    // ==== Persistence ====

    @Override
    public void m_7378_(CompoundTag tag) {
        // The base mob state is restored first, then this mob's own fields.
        super.m_7378_(tag);
        // The inventory must load before the ArrowCount migration below, because that step checks
        // how many arrows are already held.
        if (tag.m_128441_("MimicInventory")) inventory.loadFromTag(tag.m_128469_("MimicInventory"));
        skinAssigned = tag.m_128471_("SkinAssigned");
        setPersonality(tag.m_128451_("Personality"));
        courage = tag.m_128441_("Courage") ? tag.m_128451_("Courage") : -1;
        // Level + XP; stats are re-derived from the saved level.
        level = tag.m_128441_("Level") ? MimicLevel.clampLevel(tag.m_128451_("Level")) : 1;
        xp = tag.m_128441_("Xp") ? Math.max(0.0, tag.m_128459_("Xp")) : 0.0;
        applyLevelStats();
        // Traits load before applyTraitStats, so the trait stats are applied on top of the level
        // stats just set.
        traits.load(tag);
        applyTraitStats();
        // -1 when the save carries no tactic choice.
        tacticChoice = tag.m_128441_("TacticChoice") ? tag.m_128451_("TacticChoice") : -1;
        setSlim(tag.m_128471_("Slim"));
        woodCount = tag.m_128451_("WoodCount");
        // A house build in progress is not resumed from this flag; buildResumeIndex carries the
        // resume point instead.
        buildingHouse = false;
        if (tag.m_128441_("WoodNeededForHouse")) woodNeededForHouse = tag.m_128451_("WoodNeededForHouse");
        buildResumeIndex = tag.m_128441_("BuildResumeIndex") ? tag.m_128451_("BuildResumeIndex") : -1;
        // Last-seen tick from before the unload; -1 when none was saved.
        lastSeenTick = tag.m_128441_("LastSeenTick") ? tag.m_128454_("LastSeenTick") : -1L;
        craftIndex = tag.m_128441_("CraftIndex") ? tag.m_128451_("CraftIndex") : 0;
        foodCount = tag.m_128441_("FoodCount") ? tag.m_128451_("FoodCount") : 0;
        chestFoodCount = tag.m_128441_("ChestFoodCount") ? tag.m_128451_("ChestFoodCount") : 0;
        if (tag.m_128441_("PenPos")) penPos = BlockPos.m_122022_(tag.m_128454_("PenPos"));
        stoneCount = tag.m_128451_("StoneCount");
        // If neither Coins nor TradeBudget is present, the purse starts at 12.
        coins = tag.m_128441_("Coins")
                // Falls back to the old TradeBudget field.
                ? tag.m_128451_("Coins") : (tag.m_128441_("TradeBudget") ? tag.m_128451_("TradeBudget") : 12);
        playerSpendLeft = tag.m_128441_("PlayerSpendLeft") ? tag.m_128451_("PlayerSpendLeft") : 10;
        moneyDay = tag.m_128441_("MoneyDay") ? tag.m_128454_("MoneyDay") : Long.MIN_VALUE;
        // Migrate: the old ArrowCount counter becomes real arrows in the inventory.
        if (tag.m_128441_("ArrowCount")) {
            int legacy = tag.m_128451_("ArrowCount");
            // The migration is skipped once arrows are already in the inventory. Reloading a save
            // that still carries ArrowCount therefore adds nothing a second time.
            if (legacy > 0 && inventory.count(Items.f_42412_) == 0)
                inventory.add(Items.f_42412_, legacy);
        }
        // The table is cleared first, so an entity that is loaded again does not keep stale
        // entries.
        playerRelationships.clear();
        if (tag.m_128441_("PlayerRelationships")) {
            // The baseline is only read here when the per-player table exists. Entries without a
            // "P" UUID are dropped.
            relationshipBaseline = tag.m_128451_("RelationshipBaseline");
            ListTag rels = tag.m_128437_("PlayerRelationships", 10);
            for (int i = 0; i < rels.size(); i++) {
                CompoundTag t = rels.m_128728_(i);
                if (t.m_128403_("P")) playerRelationships.put(t.m_128342_("P"), t.m_128451_("R"));
            }
        } else {
            // Migrate the old single scalar to the baseline (and an empty table).
            relationshipBaseline = tag.m_128451_("PlayerRelationship");
        }
        // Older saves carry no MimicMood and load as 0.
        mimicMood = tag.m_128451_("MimicMood");
        // Once rolled, the flag keeps likes/dislikes from being re-rolled.
        prefsAssigned = tag.m_128471_("PrefsAssigned") || prefsAssigned;
        if (tag.m_128441_("Preferences")) {
            preferences = new MimicPreferences();
            preferences.load(tag.m_128469_("Preferences"));
        }
        houseTier = tag.m_128451_("HouseTier");
        houseScale = tag.m_128441_("HouseScale") ? tag.m_128451_("HouseScale") : -1;
        // A stored style counts as assigned so it isn't re-rolled.
        if (tag.m_128441_("Style")) {
            style.load(tag.m_128469_("Style"));
            styleAssigned = true;
        }
        // The explicit flag can also set styleAssigned when no Style tag was saved.
        styleAssigned = tag.m_128471_("StyleAssigned") || styleAssigned;
        nameAssigned = tag.m_128471_("NameAssigned") || nameAssigned;
        if (tag.m_128441_("Role")) role = MimicRole.byName(tag.m_128461_("Role"));
        if (tag.m_128441_("MilitaryClass")) militaryClass = MilitaryClass.byName(tag.m_128461_("MilitaryClass"));
        // Assigned class slot + secondary job; NONE is treated as no assigned class.
        assignedClass = tag.m_128441_("AssignedClass") ? MilitaryClass.byName(tag.m_128461_("AssignedClass")) : null;
        if (assignedClass == MilitaryClass.NONE) assignedClass = null;
        if (tag.m_128441_("SecondaryJob"))  secondaryJob = FactionJob.byName(tag.m_128461_("SecondaryJob"));
        underThreat = tag.m_128471_("JoinedUnderThreat");
        // Restore the purse; empty entries are skipped.
        purse.clear();
        if (tag.m_128441_("Purse")) {
            ListTag wages = tag.m_128437_("Purse", 10);
            for (int i = 0; i < wages.size(); i++) {
                CompoundTag e = wages.m_128728_(i);
                Item item = BuiltInRegistries.f_257033_
                        .m_7745_(new ResourceLocation(e.m_128461_("Id")));
                if (item != null && e.m_128451_("N") > 0) purse.put(item, e.m_128451_("N"));
            }
        }
        if (tag.m_128441_("Temperament")) temperament = SocialTemperament.byName(tag.m_128461_("Temperament"));
        tempAssigned = tag.m_128471_("TempAssigned") || tempAssigned;
        crazyTalker = tag.m_128471_("CrazyTalker");
        conspiracist = tag.m_128471_("Conspiracist");
        questGiver = tag.m_128471_("QuestGiver");
        questCooldown = tag.m_128451_("QuestCooldown");
        if (tag.m_128441_("Sanity")) setSanity(tag.m_128457_("Sanity"));
        invertedSanity = tag.m_128471_("InvertedSanity");
        if (tag.m_128441_("RecoveryType")) {
            // The stored name must match a constant exactly, since valueOf throws on any other
            // string. CaptiveState below follows the same rule.
            recoveryType = MimicSanityTraits.Recovery.valueOf(tag.m_128461_("RecoveryType"));
        }
        dangerLevel = tag.m_128451_("DangerLevel");
        innkeeper = tag.m_128471_("Innkeeper");
        if (tag.m_128441_("InnOrigin")) innOrigin = BlockPos.m_122022_(tag.m_128454_("InnOrigin"));
        rentedRooms.clear();
        if (tag.m_128441_("RentedRooms")) {
            ListTag rooms = tag.m_128437_("RentedRooms", 10);
            for (int i = 0; i < rooms.size(); i++) {
                CompoundTag r = rooms.m_128728_(i);
                // Rooms without a Renter UUID are skipped, along with their player flag and
                // nights.
                if (r.m_128403_("Renter")) {
                    rentedRooms.put(r.m_128454_("Bed"), r.m_128342_("Renter"));
                    if (r.m_128471_("Player")) playerRooms.add(r.m_128454_("Bed"));
                    if (r.m_128451_("Nights") > 0) nightsPaid.put(r.m_128454_("Bed"), r.m_128451_("Nights"));
                }
            }
        }
        if (tag.m_128441_("EmployerId")) employerId = tag.m_128342_("EmployerId");
        if (tag.m_128441_("HireOrder")) setHireOrder(HireOrder.byName(tag.m_128461_("HireOrder")));
        if (tag.m_128441_("HireBuildMarker")) hireBuildMarker = BlockPos.m_122022_(tag.m_128454_("HireBuildMarker"));
        if (tag.m_128441_("HireAreaMax")) hireAreaMax = BlockPos.m_122022_(tag.m_128454_("HireAreaMax"));
        if (tag.m_128441_("HireBuildType")) hireBuildType = tag.m_128461_("HireBuildType");
        if (tag.m_128441_("HireSupplyChest")) hireSupplyChest = BlockPos.m_122022_(tag.m_128454_("HireSupplyChest"));
        // Unlike the supply chest, this field is set to null when the key is absent.
        hireOutputChest = tag.m_128441_("HireOutputChest") ? BlockPos.m_122022_(tag.m_128454_("HireOutputChest")) : null;
        // Set to null when the save holds no HireMount UUID.
        hireMountId = tag.m_128403_("HireMount") ? tag.m_128342_("HireMount") : null;
        // The filter and its blacklist flag are only touched when a list was saved; otherwise both
        // keep their current values. Type 8 is the NBT string tag.
        if (tag.m_128441_("HireBlockFilter")) {
            hireBlockFilter.clear();
            ListTag filterList = tag.m_128437_("HireBlockFilter", 8);
            for (int i = 0; i < filterList.size(); i++) {
                // tryParse gives null for a malformed id, and that entry is skipped.
                var id = ResourceLocation.m_135820_(filterList.m_128778_(i));
                if (id != null) {
                    Block b = BuiltInRegistries.f_256975_.m_7745_(id);
                    if (b != null) hireBlockFilter.add(b);
                }
            }
            hireBlockFilterBlacklist = tag.m_128471_("HireBlockFilterBlacklist");
        }
        hireDaysPaid = tag.m_128451_("HireDaysPaid");
        students.clear();
        if (tag.m_128441_("Students")) {
            ListTag roll = tag.m_128437_("Students", 10);
            for (int i = 0; i < roll.size(); i++) {
                CompoundTag one = roll.m_128728_(i);
                if (one.m_128403_("Id")) students.add(one.m_128342_("Id"));
            }
        }
        classPost = tag.m_128441_("ClassPost") ? BlockPos.m_122022_(tag.m_128454_("ClassPost")) : null;
        classTeacher = tag.m_128403_("ClassTeacher") ? tag.m_128342_("ClassTeacher") : null;
        bardMode = BardSet.Mode.byOrdinal(tag.m_128451_("BardMode"));
        bardWhen = BardSet.When.byOrdinal(tag.m_128441_("BardWhen") ? tag.m_128451_("BardWhen") : BardSet.When.ALWAYS.ordinal());
        // BardLoop defaults to on: it is true when the key is missing and follows the saved flag
        // otherwise.
        bardLoop = !tag.m_128441_("BardLoop") || tag.m_128471_("BardLoop"); // default ON
        bardOne = tag.m_128461_("BardOne");
        bardFavourites.clear();
        if (tag.m_128441_("BardFavourites")) {
            ListTag favs = tag.m_128437_("BardFavourites", 8);
            for (int i = 0; i < favs.size(); i++) bardFavourites.add(favs.m_128778_(i));
        }
        bardMelodyMode = BardSet.Mode.byOrdinal(tag.m_128451_("BardMelodyMode"));
        bardMelodyOne = tag.m_128461_("BardMelodyOne");
        bardMelodyFavourites.clear();
        if (tag.m_128441_("BardMelodyFavourites")) {
            ListTag tunes = tag.m_128437_("BardMelodyFavourites", 8);
            for (int i = 0; i < tunes.size(); i++) bardMelodyFavourites.add(tunes.m_128778_(i));
        }
        // Daily raise tally and daily chat tallies.
        raiseDay = tag.m_128441_("RaiseDay") ? tag.m_128454_("RaiseDay") : Long.MIN_VALUE;
        raisesUsed = tag.m_128451_("RaisesUsed");
        // Long.MIN_VALUE when no chat day was saved.
        chatTodayDay = tag.m_128441_("ChatDay") ? tag.m_128454_("ChatDay") : Long.MIN_VALUE;
        chatRelToday.clear();
        if (tag.m_128441_("ChatRelTodayBy")) {
            CompoundTag relTag = tag.m_128469_("ChatRelTodayBy");
            // Keys are UUID strings. A key that does not parse is dropped, and the rest still
            // load.
            for (String k : relTag.m_128431_()) {
                try { chatRelToday.put(UUID.fromString(k), relTag.m_128451_(k)); } catch (IllegalArgumentException ignored) { /* drop a bad key */ }
            }
        }
        chatToday.clear();
        if (tag.m_128441_("ChatSaidToday")) {
            CompoundTag saidTag = tag.m_128469_("ChatSaidToday");
            for (String k : saidTag.m_128431_()) chatToday.put(k, saidTag.m_128451_(k));
        }
        devotionContract = tag.m_128471_("DevotionContract");
        loyalty = tag.m_128441_("Loyalty") ? tag.m_128451_("Loyalty") : 60;
        timesFired = tag.m_128451_("TimesFired");
        lastPayday = tag.m_128441_("LastPayday") ? tag.m_128454_("LastPayday") : Long.MIN_VALUE;
        sentAgainst = tag.m_128441_("SentAgainst") ? RaidTarget.load(tag.m_128469_("SentAgainst")) : null;
        // Only an array of exactly three ints becomes a position. Any other length leaves
        // stagedFrom unchanged.
        if (tag.m_128441_("StagedFrom")) {
            int[] s = tag.m_128465_("StagedFrom");
            if (s.length == 3) stagedFrom = new BlockPos(s[0], s[1], s[2]);
        }
        roleAssigned = tag.m_128471_("RoleAssigned") || roleAssigned;
        wanted = tag.m_128471_("Wanted");
        if (tag.m_128441_("BaseName")) baseName = tag.m_128461_("BaseName");
        // Mimic-to-mimic like/dislike table.
        if (tag.m_128441_("MimicRelations")) relations.load(tag.m_128469_("MimicRelations"));
        knowsTasteOf.clear();
        if (tag.m_128441_("KnowsTasteOf")) {
            ListTag known = tag.m_128437_("KnowsTasteOf", 10);
            for (int i = 0; i < known.size(); i++) knowsTasteOf.add(known.m_128728_(i).m_128342_("UUID"));
        }
        if (tag.m_128441_("BedPos")) bedPos = BlockPos.m_122022_(tag.m_128454_("BedPos"));
        // The rival fields are restored only when both the bed and the rival UUID are present.
        if (tag.m_128441_("RivalBed") && tag.m_128403_("RivalId")) {
            rivalBed = BlockPos.m_122022_(tag.m_128454_("RivalBed"));
            rivalHouse = BlockPos.m_122022_(tag.m_128454_("RivalHouse"));
            rivalId = tag.m_128342_("RivalId");
            rivalName = tag.m_128461_("RivalName");
        }
        if (tag.m_128403_("HomeContestedBy")) homeContestedBy = tag.m_128342_("HomeContestedBy");
        extraHouses.clear();
        // A missing key reads as an empty long array, so the list ends up empty. OwnStations below
        // behaves the same way.
        for (long l : tag.m_128467_("ExtraHouses")) extraHouses.add(BlockPos.m_122022_(l));
        if (tag.m_128441_("DoorPos")) doorPos = BlockPos.m_122022_(tag.m_128454_("DoorPos"));
        if (tag.m_128441_("CaptiveState")) {
            captiveState = CaptiveState.valueOf(tag.m_128461_("CaptiveState"));
        }
        if (tag.m_128441_("SentenceUntil")) sentenceUntil = tag.m_128454_("SentenceUntil");
        if (tag.m_128441_("CellPos")) cellPos = BlockPos.m_122022_(tag.m_128454_("CellPos"));
        if (tag.m_128441_("CellDoor")) cellDoor = BlockPos.m_122022_(tag.m_128454_("CellDoor"));
        respawnTimer = tag.m_128451_("RespawnTimer");
        pendingDeath = tag.m_128471_("PendingDeath");
        caughtByHealer = tag.m_128471_("CaughtByHealer");
        // The kit set aside while downed; older saves carry none.
        downedKit.clear();
        ListTag kit = tag.m_128437_("DownedKit", 10);
        for (int i = 0; i < kit.size(); i++) {
            CompoundTag one = kit.m_128728_(i);
            downedKit.put(EquipmentSlot.m_20747_(one.m_128461_("Slot")), ItemStack.m_41712_(one));
        }
        if (tag.m_128441_("CaptorFaction")) captorFactionId = tag.m_128342_("CaptorFaction");
        // Like buildingHouse, an upgrade in progress is never restored from the save.
        upgradingHouse = false;
        splashPotionCount = tag.m_128441_("SplashPotionCount") ? tag.m_128451_("SplashPotionCount") : 4;
        hasStoneTools = tag.m_128471_("HasStoneTools");
        minerals.clear();
        if (tag.m_128441_("Minerals")) {
            CompoundTag minTag = tag.m_128469_("Minerals");
            for (String key : minTag.m_128431_()) {
                Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(key));
                minerals.put(item, minTag.m_128451_(key));
            }
        }
        craftedGear.clear();
        if (tag.m_128441_("CraftedGear")) {
            ListTag gearList = tag.m_128437_("CraftedGear", 8);
            for (int i = 0; i < gearList.size(); i++) {
                craftedGear.add(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(gearList.m_128778_(i))));
            }
        }
        buildingBlocks.clear();
        if (tag.m_128441_("BuildingBlocks")) {
            CompoundTag bbTag = tag.m_128469_("BuildingBlocks");
            for (String key : bbTag.m_128431_()) {
                Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(key));
                buildingBlocks.put(item, bbTag.m_128451_(key));
            }
        }
        if (tag.m_128441_("BuildOrigin")) buildOrigin = BlockPos.m_122022_(tag.m_128454_("BuildOrigin"));
        if (tag.m_128441_("HousePos")) housePos = BlockPos.m_122022_(tag.m_128454_("HousePos"));
        // The heading and the count of mined levels are only read when a mine position exists.
        if (tag.m_128441_("MinePos")) {
            minePos = BlockPos.m_122022_(tag.m_128454_("MinePos"));
            mineHeadingOrdinal = tag.m_128451_("MineHeading");
            mineLevelsMined = tag.m_128451_("MineLevelsMined");
        }
        if (tag.m_128441_("CroftPos")) croftPos = BlockPos.m_122022_(tag.m_128454_("CroftPos"));
        if (tag.m_128441_("FieldPos")) fieldPos = BlockPos.m_122022_(tag.m_128454_("FieldPos"));
        scoutFruitless = tag.m_128451_("ScoutFruitless");
        scoutNextAt = tag.m_128454_("ScoutNextAt"); // a missing key reads as 0
        seedSaplingNextAt = tag.m_128454_("SeedSaplingNextAt");
        seedPacketNextAt = tag.m_128454_("SeedPacketNextAt");
        ownStations.clear();
        for (long l : tag.m_128467_("OwnStations")) ownStations.add(BlockPos.m_122022_(l));
        if (tag.m_128441_("GameProfile")) {
            GameProfile profile = NbtUtils
                    .m_129228_(tag.m_128469_("GameProfile"));
            // Slim is applied again after the profile is set, so the saved flag is the one that
            // stands.
            if (profile != null) { setGameProfile(profile); setSlim(tag.m_128471_("Slim")); }
        }
        debugCreative = tag.m_128471_("DebugCreative");
        // Goal isolation is session-only: a saved DebugSoloGoal is only logged, and the
        // full goal set is rebuilt below.
        if (tag.m_128441_("DebugSoloGoal")) {
            IWOMod.LOGGER.info(
                    "[IWO] {} was saved isolated to goal '{}' by a /iwo debug command. Isolation is session-only now \u2014 restoring the full goal set.",
                    getBaseName(), tag.m_128461_("DebugSoloGoal"));
        }
        // Runs last, so the rebuilt goals see every field that was loaded above.
        rebuildGoals();
    }

    // Never despawn when far from players.
    public boolean m_6785_(double distanceToPlayer) {
        return false;
    }

    protected boolean m_8028_() {
        return false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Log server-side removals that are not plain chunk or player unloads.
        if (!m_9236_().f_46443_
                && reason != Entity.RemovalReason.UNLOADED_TO_CHUNK
                && reason != Entity.RemovalReason.UNLOADED_WITH_PLAYER) {

            IWOMod.LOGGER.warn("[Vanish] {} left the world: {} at {} — hp {}/{}, downed={}, captive={}, raiding={}, rescuing={}, goingHome={}",
                getBaseName(), reason, m_20183_().m_123344_(),
                (int) this.m_21223_(), (int) this.m_21233_(),
                pendingDeath, this.captiveState.isCaptive(),
                raidingNow, rescuingNow, goingHome);
        }
        // Called after logging, so the logged position and health are read before the parent
        // handles the removal.
        super.m_142687_(reason);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                   MobSpawnType spawnType, @Nullable SpawnGroupData spawnData,
                                   @Nullable CompoundTag dataTag) {
        // Both nullable arguments pass through unchanged, leaving null handling to the parent.
        return super.m_6518_(level, difficulty, spawnType, spawnData, dataTag);
    }
}
