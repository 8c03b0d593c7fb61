package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.common.entity.goals.AlchemistGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ArmorSmithGoal;
import com.lannoto.insanitywithothers.common.entity.goals.AskForWorkplaceGoal;
import com.lannoto.insanitywithothers.common.entity.goals.AttendClassGoal;
import com.lannoto.insanitywithothers.common.entity.goals.BardGoal;
import com.lannoto.insanitywithothers.common.entity.goals.BreedPennedAnimalsGoal;
import com.lannoto.insanitywithothers.common.entity.goals.BuildAnimalPenGoal;
import com.lannoto.insanitywithothers.common.entity.goals.BuildHouseGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CalmMadMimicGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CaravanGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ChopTreeGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ClaimMountGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ClaimRivalHomeGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CombatGoal;
import com.lannoto.insanitywithothers.common.entity.goals.ConfrontPlayerGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CookPotGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CoverFactionJobGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CraftMilitaryKitGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CraftWoodenGearGoal;
import com.lannoto.insanitywithothers.common.entity.goals.DepositToStoreGoal;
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
import com.lannoto.insanitywithothers.common.entity.goals.PlayerReactionGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PortalTravelGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PorterGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PrisonerGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RaidGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RebuildFactionGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RecruitGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RepairHouseGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RescueGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RideToWarGoal;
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
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;

/**
 * Pathfinding mob whose behaviour comes entirely from the goals registered below. Lower priority
 * numbers take precedence, and several tiers depend on the mimic's role and faction coverage.
 */
public class PlayerMimic extends PathfinderMob {

    /** The workplace role this mimic performs. */
    private MimicRole role = MimicRole.FARMER;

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
}
