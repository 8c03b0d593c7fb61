package com.lannoto.insanitywithothers.common.entity;
import com.mojang.authlib.GameProfile;
import com.lannoto.insanitywithothers.common.entity.social.BardSet;
import com.lannoto.insanitywithothers.common.entity.social.CaptiveState;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicPreferences;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSanityTraits;
import com.lannoto.insanitywithothers.common.entity.social.SocialTemperament;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;

/**
 * A pathfinding mob carrying a GameProfile and skin flags, plus job, housing, hiring, captivity,
 * bard and inn state, all written out by the save override below.
 */
public class PlayerMimic extends PathfinderMob {

    @Nullable
    private GameProfile gameProfile;
    private boolean skinAssigned = false;

    private int courage = -1;

    private int woodCount = 0;

    private boolean buildingHouse = false;

    @Nullable
    private BlockPos housePos = null;

    @Nullable
    private BlockPos minePos = null;

    private int mineHeadingOrdinal = -1;

    @Nullable
    private BlockPos croftPos = null;

    @Nullable
    private BlockPos fieldPos = null;

    private int scoutFruitless = 0;

    private long scoutNextAt = 0L;

    private long seedSaplingNextAt = 0L;

    private long seedPacketNextAt = 0L;

    private final java.util.List<BlockPos> ownStations =
            new java.util.ArrayList<>();

    private int mineLevelsMined = 0;

    private int woodNeededForHouse = 48;

    private int buildResumeIndex = -1;

    private int craftIndex = 0;

    private int foodCount = 0;

    private int chestFoodCount = 0;

    @Nullable
    private BlockPos penPos = null;

    /**
     * Field initializers run in declaration order. MimicRelations therefore receives this mimic
     * while every field declared below it still holds its Java default.
     */
    private final com.lannoto.insanitywithothers.common.entity.social
            .MimicRelations relations =
            new com.lannoto.insanitywithothers.common.entity.social
                    .MimicRelations(this);

    private final Set<UUID> knowsTasteOf = new HashSet<>();

    @Nullable
    private BlockPos bedPos = null;

    private CaptiveState captiveState = CaptiveState.FREE;

    private long sentenceUntil = 0;

    private int respawnTimer = 0;

    @Nullable
    private UUID captorFactionId = null;

    private boolean pendingDeath = false;

    private int houseTier = 0;

    private int houseScale = -1;

    private final com.lannoto.insanitywithothers.common.entity.building
            .MimicStyle style = new com.lannoto.insanitywithothers.common
            .entity.building.MimicStyle();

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

    private MimicSanityTraits.Recovery recoveryType =
            MimicSanityTraits.Recovery.TIME;

    private SocialTemperament temperament =
            SocialTemperament.GROUP_DWELLER;

    private boolean tempAssigned = false;

    private int dangerLevel = 0;

    @Nullable
    private UUID employerId = null;

    private HireOrder hireOrder = HireOrder.FOLLOW;

    @Nullable
    private BlockPos hireBuildMarker = null;

    @Nullable
    private BlockPos hireAreaMax = null;

    private final java.util.Set<net.minecraft.world.level.block.Block>
            hireBlockFilter = new java.util.HashSet<>();

    private boolean hireBlockFilterBlacklist = false;

    @Nullable
    private String hireBuildType = null;

    @Nullable
    private BlockPos hireSupplyChest = null;

    @Nullable
    private BlockPos hireOutputChest = null;

    private int hireDaysPaid = 0;

    private boolean devotionContract = false;

    private int loyalty = 60;

    private int timesFired = 0;

    /**
     * lastPayday, moneyDay and raiseDay start at Long.MIN_VALUE and are always saved. A fresh
     * mimic writes that value instead of leaving the key out.
     */
    private long lastPayday = Long.MIN_VALUE;

    private String baseName = "";

    private final java.util.Map<UUID, Integer> playerRelationships =
            new java.util.HashMap<>();

    private int relationshipBaseline = 0;

    private MimicPreferences preferences = null;

    private boolean prefsAssigned = false;

    private int mimicMood = 0;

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

    private final java.util.Map<Item, Integer> purse =
            new java.util.HashMap<>();

    /**
     * Insertion-ordered, so the Students list is saved in the order the students were added.
     */
    private final java.util.Set<UUID> students =
            new java.util.LinkedHashSet<>();

    private BlockPos classPost = null;

    private UUID classTeacher = null;

    private BardSet.Mode bardMode = BardSet.Mode.RANDOM;

    /**
     * Insertion-ordered, so BardFavourites keeps the order the favourites were added.
     */
    private final java.util.Set<String> bardFavourites =
            new java.util.LinkedHashSet<>();

    private String bardOne = "";

    private boolean bardLoop = true;

    private BardSet.When bardWhen = BardSet.When.ALWAYS;

    private BardSet.Mode bardMelodyMode = BardSet.Mode.RANDOM;

    private final java.util.Set<String> bardMelodyFavourites =
            new java.util.LinkedHashSet<>();

    private String bardMelodyOne = "";

    private long raiseDay = Long.MIN_VALUE;

    private int raisesUsed = 0;

    private boolean innkeeper = false;

    @Nullable
    private BlockPos innOrigin = null;

    private final java.util.Map<Long, UUID> rentedRooms =
            new java.util.HashMap<>();

    private final java.util.Set<Long> playerRooms =
            new java.util.HashSet<>();

    private long lastSeenTick = -1L;

    private int level = 1;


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

}
