package com.lannoto.insanitywithothers.common.entity;
import com.mojang.authlib.GameProfile;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.BardSet;
import com.lannoto.insanitywithothers.common.entity.social.CaptiveState;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicLevel;
import com.lannoto.insanitywithothers.common.entity.social.MimicPreferences;
import com.lannoto.insanitywithothers.common.entity.social.MimicRelations;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSanityTraits;
import com.lannoto.insanitywithothers.common.entity.social.RaidTarget;
import com.lannoto.insanitywithothers.common.entity.social.SocialTemperament;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * A pathfinding mob that keeps its own inventory, economy, housing, hiring, captivity, classroom,
 * bard and inn state. Every field here is restored by the load method below.
 */
public class PlayerMimic extends PathfinderMob {

    /** True once a skin has been assigned. */
    private boolean skinAssigned = false;
    private int courage = -1; // -1 = not yet assigned.
    /** Wood blocks gathered. */
    private int woodCount = 0;
    /**
     * This flag is never read from a save; load always resets it to false.
     */
    private boolean buildingHouse = false;
    @Nullable
    private BlockPos housePos = null;
    @Nullable
    private BlockPos minePos = null;
    /**
     * -1 means no heading is stored. Load only restores it together with MinePos.
     */
    private int mineHeadingOrdinal = -1;
    @Nullable
    private BlockPos croftPos = null;
    @Nullable
    private BlockPos fieldPos = null;
    private int scoutFruitless = 0;
    private long scoutNextAt = 0L;
    private long seedSaplingNextAt = 0L;
    private long seedPacketNextAt = 0L;
    private final List<BlockPos> ownStations = new ArrayList<>();
    private int mineLevelsMined = 0;
    /**
     * Load keeps this default of 48 when the save has no WoodNeededForHouse key.
     */
    private int woodNeededForHouse = 48;
    /**
     * -1 means there is no build step to resume. Load falls back to -1 when the key is missing.
     */
    private int buildResumeIndex = -1;
    private int craftIndex = 0;
    private int foodCount = 0;
    private int chestFoodCount = 0;
    @Nullable
    private BlockPos penPos = null;
    private final MimicRelations relations = new MimicRelations(this);
    private final Set<UUID> knowsTasteOf = new HashSet<>();
    @Nullable
    private BlockPos bedPos = null;
    private CaptiveState captiveState = CaptiveState.FREE;
    private long sentenceUntil = 0L;
    private int respawnTimer = 0;

    @Nullable
    private UUID captorFactionId = null;
    private boolean pendingDeath = false;

    private int houseTier = 0;
    /**
     * -1 means no scale has been set. Load uses the same -1 when the key is absent.
     */
    private int houseScale = -1;
    private final MimicStyle style = new MimicStyle();
    private boolean styleAssigned = false;
    private boolean nameAssigned = false;
    private MimicRole role = MimicRole.FARMER;
    private boolean roleAssigned = false;
    private MilitaryClass militaryClass = MilitaryClass.NONE;
    private boolean wanted = false;
    private boolean crazyTalker = false;
    private boolean conspiracist = false;
    private int questCooldown = 0;
    private boolean questGiver = false;
    private boolean invertedSanity = false;
    private MimicSanityTraits.Recovery recoveryType = MimicSanityTraits.Recovery.TIME;
    private SocialTemperament temperament = SocialTemperament.GROUP_DWELLER;
    private boolean tempAssigned = false;
    private int dangerLevel = 0;
    @Nullable
    private UUID employerId = null;
    @Nullable
    private BlockPos hireBuildMarker = null;
    @Nullable
    private BlockPos hireAreaMax = null;
    private final Set<Block> hireBlockFilter = new HashSet<>();
    private boolean hireBlockFilterBlacklist = false;
    @Nullable
    private String hireBuildType = null;
    @Nullable
    private BlockPos hireSupplyChest = null;
    @Nullable
    private BlockPos hireOutputChest = null;
    private int hireDaysPaid = 0;
    private boolean devotionContract = false;
    /**
     * Load falls back to this same 60, so keep the two values in step.
     */
    private int loyalty = 60;
    private int timesFired = 0;
    /**
     * Long.MIN_VALUE means no payday has been recorded. Load restores this value when the key is
     * missing.
     */
    private long lastPayday = Long.MIN_VALUE;
    private String baseName = "";
    private boolean upgradingHouse = false;
    private final Map<UUID, Integer> playerRelationships = new HashMap<>();
    private int relationshipBaseline = 0;
    /**
     * Stays null until it is rolled or loaded. Load only replaces it when a Preferences tag
     * exists.
     */
    private MimicPreferences preferences = null;
    private boolean prefsAssigned = false;
    private int mimicMood = 0;
    /**
     * Load falls back to 4 when the key is missing, and coins and playerSpendLeft use the matching
     * defaults 12 and 10. Keep the field defaults and the load defaults equal.
     */
    private int splashPotionCount = 4;
    private final MimicInventory inventory = new MimicInventory();
    private int coins = 12;
    private int playerSpendLeft = 10;
    private long moneyDay = Long.MIN_VALUE;

    private final Map<Item, Integer> minerals = new HashMap<>();
    private int stoneCount = 0;
    private boolean hasStoneTools = false;
    private final Set<Item> craftedGear = new HashSet<>();
    private final Map<Item, Integer> buildingBlocks = new HashMap<>();

    @Nullable
    private BlockPos buildOrigin = null;
    @Nullable
    private BlockPos doorPos = null;
    private boolean debugCreative = false;
    private boolean underThreat = false;
    private BlockPos cellPos = null;
    private BlockPos cellDoor = null;

    private final Map<Item, Integer> purse = new HashMap<>();

    /**
     * A linked set, so students keep the order they had in the saved list.
     */
    private final Set<UUID> students = new LinkedHashSet<>();
    private BlockPos classPost = null;
    private UUID classTeacher = null;

    private BardSet.Mode bardMode = BardSet.Mode.RANDOM;
    private final Set<String> bardFavourites = new LinkedHashSet<>();
    private String bardOne = "";
    private boolean bardLoop = true;

    private BardSet.When bardWhen = BardSet.When.ALWAYS;

    private BardSet.Mode bardMelodyMode = BardSet.Mode.RANDOM;
    private final Set<String> bardMelodyFavourites = new LinkedHashSet<>();
    private String bardMelodyOne = "";

    private long raiseDay = Long.MIN_VALUE;
    private int raisesUsed = 0;

    private boolean innkeeper = false;
    @Nullable
    private BlockPos innOrigin = null;
    /**
     * Keyed by the bed position long saved under "Bed". playerRooms and nightsPaid use the same
     * key.
     */
    private final Map<Long, UUID> rentedRooms = new HashMap<>();

    private final Set<Long> playerRooms = new HashSet<>();

    /**
     * Only counts above zero are stored; a bed with no entry has no nights paid.
     */
    private final Map<Long, Integer> nightsPaid = new HashMap<>();

    /**
     * -1 means no tick was saved before the unload.
     */
    private long lastSeenTick = -1L;

    /**
     * -1 means no tactic was chosen.
     */
    private int tacticChoice = -1;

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

}
