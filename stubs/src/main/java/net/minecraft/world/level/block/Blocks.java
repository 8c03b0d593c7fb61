// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

/**
 * The vanilla blocks the mod names, each registered under its vanilla id in BuiltInRegistries' block registry.
 * Which vanilla block each SRG constant is was worked out from the mod's call sites; material values
 * (hardness, solid, sounds, light) are set by id in {@link #material}.
 */
public class Blocks {
    /**
     * Only the blocks registered in this class exist in this stub, each given material values
     * derived from its id by material, whereas Minecraft registers every block with properties set
     * one by one.
     */
    public static final LiquidBlock f_49990_ = reg("water", new LiquidBlock(Fluids.f_76193_));
    public static final LiquidBlock f_49991_ = reg("lava", new LiquidBlock(Fluids.f_76195_));
    public static final FallingBlock f_49992_ = reg("sand", new FallingBlock());
    public static final FallingBlock f_49993_ = reg("red_sand", new FallingBlock());
    public static final FallingBlock f_49994_ = reg("gravel", new FallingBlock());
    public static final Block f_49995_ = reg("gold_ore", new Block());
    public static final Block f_49996_ = reg("iron_ore", new Block());
    public static final Block f_49997_ = reg("coal_ore", new Block());
    public static final RotatedPillarBlock f_49999_ = reg("oak_log", new RotatedPillarBlock());
    public static final RotatedPillarBlock f_50000_ = reg("spruce_log", new RotatedPillarBlock());
    public static final RotatedPillarBlock f_50001_ = reg("birch_log", new RotatedPillarBlock());
    public static final RotatedPillarBlock f_50002_ = reg("jungle_log", new RotatedPillarBlock());
    public static final RotatedPillarBlock f_50003_ = reg("acacia_log", new RotatedPillarBlock());
    public static final RotatedPillarBlock f_50004_ = reg("dark_oak_log", new RotatedPillarBlock());
    public static final AirBlock f_50016_ = reg("air", new AirBlock());
    public static final BedBlock f_50017_ = reg("light_blue_bed", new BedBlock());
    public static final BedBlock f_50018_ = reg("yellow_bed", new BedBlock());
    public static final BedBlock f_50019_ = reg("lime_bed", new BedBlock());
    public static final BedBlock f_50020_ = reg("pink_bed", new BedBlock());
    public static final BedBlock f_50021_ = reg("gray_bed", new BedBlock());
    public static final BedBlock f_50022_ = reg("light_gray_bed", new BedBlock());
    public static final BedBlock f_50023_ = reg("cyan_bed", new BedBlock());
    public static final BedBlock f_50024_ = reg("purple_bed", new BedBlock());
    public static final BedBlock f_50025_ = reg("blue_bed", new BedBlock());
    public static final BedBlock f_50026_ = reg("brown_bed", new BedBlock());
    public static final BedBlock f_50027_ = reg("green_bed", new BedBlock());
    public static final BedBlock f_50028_ = reg("red_bed", new BedBlock());
    public static final BedBlock f_50029_ = reg("black_bed", new BedBlock());
    public static final Block f_50033_ = reg("cobweb", new Block());
    public static final TallGrassBlock f_50034_ = reg("grass", new TallGrassBlock());
    public static final TallGrassBlock f_50035_ = reg("fern", new TallGrassBlock());
    public static final Block f_50041_ = reg("white_wool", new Block());
    public static final LeavesBlock f_50050_ = reg("oak_leaves", new LeavesBlock());
    public static final Block f_50058_ = reg("glass", new Block());
    public static final Block f_50059_ = reg("lapis_ore", new Block());
    public static final Block f_50062_ = reg("sandstone", new Block());
    public static final Block f_50063_ = reg("chiseled_sandstone", new Block());
    public static final Block f_50064_ = reg("cut_sandstone", new Block());
    public static final Block f_50065_ = reg("note_block", new Block());
    public static final BedBlock f_50066_ = reg("white_bed", new BedBlock());
    public static final BedBlock f_50067_ = reg("orange_bed", new BedBlock());
    public static final BedBlock f_50068_ = reg("magenta_bed", new BedBlock());
    public static final Block f_50069_ = reg("stone", new Block());
    public static final BushBlock f_50072_ = reg("brown_mushroom", new BushBlock());
    public static final BushBlock f_50073_ = reg("red_mushroom", new BushBlock());
    public static final Block f_50074_ = reg("gold_block", new Block());
    public static final Block f_50075_ = reg("iron_block", new Block());
    public static final Block f_50076_ = reg("bricks", new Block());
    public static final Block f_50078_ = reg("bookshelf", new Block());
    public static final Block f_50079_ = reg("mossy_cobblestone", new Block());
    public static final Block f_50080_ = reg("obsidian", new Block());
    public static final Block f_50081_ = reg("torch", new Block());
    public static final WallTorchBlock f_50082_ = reg("wall_torch", new WallTorchBlock());
    public static final Block f_50083_ = reg("fire", new Block());
    public static final SpawnerBlock f_50085_ = reg("spawner", new SpawnerBlock());
    public static final StairBlock f_50086_ = reg("oak_stairs", new StairBlock());
    public static final ChestBlock f_50087_ = reg("chest", new ChestBlock());
    public static final Block f_50089_ = reg("diamond_ore", new Block());
    public static final CraftingTableBlock f_50091_ = reg("crafting_table", new CraftingTableBlock());
    public static final CropBlock f_50092_ = reg("wheat", new CropBlock());
    public static final Block f_50093_ = reg("farmland", new Block());
    public static final FurnaceBlock f_50094_ = reg("furnace", new FurnaceBlock());
    public static final StandingSignBlock f_50095_ = reg("oak_sign", new StandingSignBlock());
    public static final BushBlock f_50111_ = reg("dandelion", new BushBlock());
    public static final BushBlock f_50112_ = reg("poppy", new BushBlock());
    public static final BushBlock f_50113_ = reg("blue_orchid", new BushBlock());
    public static final BushBlock f_50115_ = reg("azure_bluet", new BushBlock());
    public static final BushBlock f_50120_ = reg("oxeye_daisy", new BushBlock());
    public static final BushBlock f_50121_ = reg("cornflower", new BushBlock());
    public static final Block f_50122_ = reg("granite", new Block());
    public static final WallTorchBlock f_50123_ = reg("redstone_wall_torch", new WallTorchBlock());
    /**
     * Snow is a plain block here, without the layers property that Minecraft's snow layer block
     * has.
     */
    public static final Block f_50125_ = reg("snow", new Block());
    public static final Block f_50126_ = reg("ice", new Block());
    public static final Block f_50127_ = reg("snow_block", new Block());
    public static final Block f_50129_ = reg("clay", new Block());
    /**
     * Sugar cane is a plain block here, without the age property Minecraft gives it.
     */
    public static final Block f_50130_ = reg("sugar_cane", new Block());
    public static final Block f_50131_ = reg("jukebox", new Block());
    public static final FenceBlock f_50132_ = reg("oak_fence", new FenceBlock());
    public static final Block f_50133_ = reg("pumpkin", new Block());
    public static final Block f_50134_ = reg("netherrack", new Block());
    public static final Block f_50135_ = reg("soul_sand", new Block());
    public static final Block f_50136_ = reg("soul_soil", new Block());
    public static final RotatedPillarBlock f_50137_ = reg("basalt", new RotatedPillarBlock());
    public static final Block f_50139_ = reg("soul_torch", new Block());
    public static final WallTorchBlock f_50140_ = reg("soul_wall_torch", new WallTorchBlock());
    public static final Block f_50141_ = reg("glowstone", new Block());
    public static final NetherPortalBlock f_50142_ = reg("nether_portal", new NetherPortalBlock());
    public static final CarvedPumpkinBlock f_50143_ = reg("carved_pumpkin", new CarvedPumpkinBlock());
    public static final DoorBlock f_50154_ = reg("oak_door", new DoorBlock());
    public static final LadderBlock f_50155_ = reg("ladder", new LadderBlock());
    public static final WallSignBlock f_50158_ = reg("oak_wall_sign", new WallSignBlock());
    public static final LeverBlock f_50164_ = reg("lever", new LeverBlock());
    public static final DoorBlock f_50166_ = reg("iron_door", new DoorBlock());
    public static final Block f_50167_ = reg("oak_pressure_plate", new Block());
    public static final Block f_50173_ = reg("redstone_ore", new Block());
    public static final Block f_50175_ = reg("polished_granite", new Block());
    public static final Block f_50180_ = reg("brown_mushroom_block", new Block());
    public static final Block f_50181_ = reg("red_mushroom_block", new Block());
    public static final Block f_50182_ = reg("mushroom_stem", new Block());
    public static final Block f_50183_ = reg("iron_bars", new Block());
    public static final Block f_50185_ = reg("glass_pane", new Block());
    public static final Block f_50186_ = reg("melon", new Block());
    public static final StemBlock f_50189_ = reg("pumpkin_stem", new StemBlock());
    public static final StemBlock f_50190_ = reg("melon_stem", new StemBlock());
    /**
     * Vines are a plain block here, without Minecraft's per-side face properties.
     */
    public static final Block f_50191_ = reg("vine", new Block());
    public static final FenceGateBlock f_50192_ = reg("oak_fence_gate", new FenceGateBlock());
    public static final StairBlock f_50193_ = reg("brick_stairs", new StairBlock());
    public static final StairBlock f_50194_ = reg("stone_brick_stairs", new StairBlock());
    public static final Block f_50195_ = reg("mycelium", new Block());
    public static final Block f_50197_ = reg("nether_bricks", new Block());
    public static final FenceBlock f_50198_ = reg("nether_brick_fence", new FenceBlock());
    public static final StairBlock f_50199_ = reg("nether_brick_stairs", new StairBlock());
    public static final EnchantmentTableBlock f_50201_ = reg("enchanting_table", new EnchantmentTableBlock());
    public static final Block f_50222_ = reg("stone_bricks", new Block());
    public static final Block f_50224_ = reg("cracked_stone_bricks", new Block());
    public static final Block f_50225_ = reg("chiseled_stone_bricks", new Block());
    public static final Block f_50228_ = reg("diorite", new Block());
    public static final Block f_50231_ = reg("loom", new Block());
    public static final Block f_50233_ = reg("cartography_table", new Block());
    public static final CropBlock f_50249_ = reg("carrots", new CropBlock());
    public static final CropBlock f_50250_ = reg("potatoes", new CropBlock());
    public static final BrewingStandBlock f_50255_ = reg("brewing_stand", new BrewingStandBlock());
    public static final Block f_50256_ = reg("cauldron", new Block());
    public static final StairBlock f_50263_ = reg("sandstone_stairs", new StairBlock());
    public static final Block f_50264_ = reg("emerald_ore", new Block());
    public static final EnderChestBlock f_50265_ = reg("ender_chest", new EnderChestBlock());
    public static final StairBlock f_50269_ = reg("spruce_stairs", new StairBlock());
    public static final StairBlock f_50270_ = reg("birch_stairs", new StairBlock());
    public static final StairBlock f_50271_ = reg("jungle_stairs", new StairBlock());
    /**
     * Walls are plain blocks here, without the connection properties Minecraft's walls have.
     */
    public static final Block f_50274_ = reg("cobblestone_wall", new Block());
    public static final Block f_50275_ = reg("mossy_cobblestone_wall", new Block());
    public static final Block f_50276_ = reg("flower_pot", new Block());
    public static final Block f_50277_ = reg("potted_poppy", new Block());
    public static final Block f_50278_ = reg("potted_dandelion", new Block());
    public static final Block f_50279_ = reg("potted_red_tulip", new Block());
    public static final Block f_50281_ = reg("polished_diorite", new Block());
    public static final HorizontalDirectionalBlock f_50311_ = reg("skeleton_wall_skull", new HorizontalDirectionalBlock());
    public static final AnvilBlock f_50322_ = reg("anvil", new AnvilBlock());
    public static final AnvilBlock f_50323_ = reg("chipped_anvil", new AnvilBlock());
    public static final AnvilBlock f_50324_ = reg("damaged_anvil", new AnvilBlock());
    public static final ChestBlock f_50325_ = reg("trapped_chest", new ChestBlock());
    public static final Block f_50331_ = reg("nether_quartz_ore", new Block());
    public static final Block f_50334_ = reg("andesite", new Block());
    public static final RotatedPillarBlock f_50335_ = reg("hay_block", new RotatedPillarBlock());
    public static final Block f_50336_ = reg("white_carpet", new Block());
    public static final Block f_50344_ = reg("light_gray_carpet", new Block());
    public static final Block f_50346_ = reg("purple_carpet", new Block());
    public static final Block f_50349_ = reg("green_carpet", new Block());
    public static final Block f_50350_ = reg("red_carpet", new Block());
    public static final Block f_50352_ = reg("terracotta", new Block());
    public static final Block f_50354_ = reg("packed_ice", new Block());
    public static final DoublePlantBlock f_50359_ = reg("tall_grass", new DoublePlantBlock());
    public static final DoublePlantBlock f_50360_ = reg("large_fern", new DoublePlantBlock());
    public static final StairBlock f_50372_ = reg("acacia_stairs", new StairBlock());
    public static final StairBlock f_50373_ = reg("dark_oak_stairs", new StairBlock());
    public static final Block f_50387_ = reg("polished_andesite", new Block());
    public static final WallBannerBlock f_50388_ = reg("purple_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50389_ = reg("blue_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50390_ = reg("brown_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50391_ = reg("green_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50392_ = reg("red_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50393_ = reg("black_wall_banner", new WallBannerBlock());
    public static final Block f_50394_ = reg("red_sandstone", new Block());
    public static final SlabBlock f_50398_ = reg("oak_slab", new SlabBlock());
    public static final SlabBlock f_50399_ = reg("spruce_slab", new SlabBlock());
    public static final SlabBlock f_50400_ = reg("birch_slab", new SlabBlock());
    public static final SlabBlock f_50401_ = reg("jungle_slab", new SlabBlock());
    public static final SlabBlock f_50402_ = reg("acacia_slab", new SlabBlock());
    public static final SlabBlock f_50403_ = reg("dark_oak_slab", new SlabBlock());
    public static final SlabBlock f_50406_ = reg("sandstone_slab", new SlabBlock());
    public static final SlabBlock f_50410_ = reg("brick_slab", new SlabBlock());
    public static final SlabBlock f_50411_ = reg("stone_brick_slab", new SlabBlock());
    public static final SlabBlock f_50412_ = reg("nether_brick_slab", new SlabBlock());
    public static final BannerBlock f_50414_ = reg("white_banner", new BannerBlock());
    public static final BannerBlock f_50415_ = reg("orange_banner", new BannerBlock());
    public static final BannerBlock f_50416_ = reg("magenta_banner", new BannerBlock());
    public static final BannerBlock f_50417_ = reg("light_blue_banner", new BannerBlock());
    public static final BannerBlock f_50418_ = reg("yellow_banner", new BannerBlock());
    public static final BannerBlock f_50419_ = reg("lime_banner", new BannerBlock());
    public static final BannerBlock f_50420_ = reg("pink_banner", new BannerBlock());
    public static final BannerBlock f_50421_ = reg("gray_banner", new BannerBlock());
    public static final BannerBlock f_50422_ = reg("light_gray_banner", new BannerBlock());
    public static final BannerBlock f_50423_ = reg("cyan_banner", new BannerBlock());
    public static final BannerBlock f_50424_ = reg("purple_banner", new BannerBlock());
    public static final BannerBlock f_50425_ = reg("blue_banner", new BannerBlock());
    public static final BannerBlock f_50426_ = reg("brown_banner", new BannerBlock());
    public static final BannerBlock f_50427_ = reg("green_banner", new BannerBlock());
    public static final BannerBlock f_50428_ = reg("red_banner", new BannerBlock());
    public static final BannerBlock f_50429_ = reg("black_banner", new BannerBlock());
    public static final WallBannerBlock f_50430_ = reg("white_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50431_ = reg("orange_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50432_ = reg("magenta_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50433_ = reg("light_blue_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50434_ = reg("yellow_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50435_ = reg("lime_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50436_ = reg("pink_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50437_ = reg("gray_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50438_ = reg("light_gray_wall_banner", new WallBannerBlock());
    public static final WallBannerBlock f_50439_ = reg("cyan_wall_banner", new WallBannerBlock());
    public static final Block f_50440_ = reg("grass_block", new Block());
    public static final CropBlock f_50444_ = reg("beetroots", new BeetrootBlock());
    public static final Block f_50449_ = reg("blue_ice", new Block());
    public static final Block f_50450_ = reg("magma_block", new Block());
    public static final Block f_50452_ = reg("red_nether_bricks", new Block());
    public static final Block f_50453_ = reg("shroomlight", new Block());
    public static final Block f_50470_ = reg("smooth_stone", new Block());
    public static final Block f_50471_ = reg("smooth_sandstone", new Block());
    public static final Block f_50473_ = reg("orange_terracotta", new Block());
    public static final FenceGateBlock f_50474_ = reg("spruce_fence_gate", new FenceGateBlock());
    public static final FenceGateBlock f_50475_ = reg("birch_fence_gate", new FenceGateBlock());
    public static final FenceGateBlock f_50476_ = reg("jungle_fence_gate", new FenceGateBlock());
    public static final FenceGateBlock f_50477_ = reg("acacia_fence_gate", new FenceGateBlock());
    public static final FenceGateBlock f_50478_ = reg("dark_oak_fence_gate", new FenceGateBlock());
    public static final FenceBlock f_50479_ = reg("spruce_fence", new FenceBlock());
    public static final FenceBlock f_50480_ = reg("birch_fence", new FenceBlock());
    public static final FenceBlock f_50481_ = reg("jungle_fence", new FenceBlock());
    public static final FenceBlock f_50482_ = reg("acacia_fence", new FenceBlock());
    public static final FenceBlock f_50483_ = reg("dark_oak_fence", new FenceBlock());
    public static final DoorBlock f_50484_ = reg("spruce_door", new DoorBlock());
    public static final DoorBlock f_50485_ = reg("birch_door", new DoorBlock());
    public static final DoorBlock f_50486_ = reg("jungle_door", new DoorBlock());
    public static final DoorBlock f_50487_ = reg("acacia_door", new DoorBlock());
    public static final DoorBlock f_50488_ = reg("dark_oak_door", new DoorBlock());
    public static final Block f_50493_ = reg("dirt", new Block());
    public static final Block f_50546_ = reg("coarse_dirt", new Block());
    public static final Block f_50568_ = reg("frosted_ice", new Block());
    public static final Block f_50599_ = reg("podzol", new Block());
    public static final SlabBlock f_50602_ = reg("polished_andesite_slab", new SlabBlock());
    public static final Block f_50604_ = reg("brick_wall", new Block());
    public static final Block f_50607_ = reg("mossy_stone_brick_wall", new Block());
    public static final Block f_50609_ = reg("stone_brick_wall", new Block());
    public static final Block f_50616_ = reg("scaffolding", new Block());
    public static final BarrelBlock f_50618_ = reg("barrel", new BarrelBlock());
    public static final SmokerBlock f_50619_ = reg("smoker", new SmokerBlock());
    public static final BlastFurnaceBlock f_50620_ = reg("blast_furnace", new BlastFurnaceBlock());
    public static final Block f_50622_ = reg("fletching_table", new Block());
    public static final Block f_50623_ = reg("grindstone", new Block());
    public static final LecternBlock f_50624_ = reg("lectern", new LecternBlock());
    public static final Block f_50625_ = reg("smithing_table", new Block());
    public static final AirBlock f_50627_ = reg("cave_air", new AirBlock());
    public static final StairBlock f_50629_ = reg("polished_granite_stairs", new StairBlock());
    public static final StairBlock f_50632_ = reg("polished_diorite_stairs", new StairBlock());
    public static final StairBlock f_50641_ = reg("polished_andesite_stairs", new StairBlock());
    public static final SlabBlock f_50643_ = reg("polished_granite_slab", new SlabBlock());
    public static final SlabBlock f_50646_ = reg("polished_diorite_slab", new SlabBlock());
    public static final Block f_50652_ = reg("cobblestone", new Block());
    public static final StonecutterBlock f_50679_ = reg("stonecutter", new StonecutterBlock());
    public static final BellBlock f_50680_ = reg("bell", new BellBlock());
    public static final LanternBlock f_50681_ = reg("lantern", new LanternBlock());
    /**
     * The campfire is a plain block here, lacking Minecraft's lit, signal fire, waterlogged and
     * facing properties.
     */
    public static final Block f_50683_ = reg("campfire", new Block());
    public static final SweetBerryBushBlock f_50685_ = reg("sweet_berry_bush", new SweetBerryBushBlock());
    public static final RotatedPillarBlock f_50686_ = reg("warped_stem", new RotatedPillarBlock());
    public static final RotatedPillarBlock f_50695_ = reg("crimson_stem", new RotatedPillarBlock());
    public static final Block f_50705_ = reg("oak_planks", new Block());
    public static final Block f_50706_ = reg("gilded_blackstone", new Block());
    public static final StairBlock f_50707_ = reg("polished_blackstone_stairs", new StairBlock());
    public static final SlabBlock f_50708_ = reg("polished_blackstone_slab", new SlabBlock());
    public static final Block f_50711_ = reg("polished_blackstone_wall", new Block());
    public static final Block f_50712_ = reg("chiseled_nether_bricks", new Block());
    public static final Block f_50713_ = reg("cracked_nether_bricks", new Block());
    /**
     * The composter is a plain block here, without the fill level property it has in Minecraft.
     */
    public static final Block f_50715_ = reg("composter", new Block());
    public static final Block f_50716_ = reg("target", new Block());
    public static final Block f_50722_ = reg("ancient_debris", new Block());
    public static final Block f_50723_ = reg("crying_obsidian", new Block());
    public static final Block f_50724_ = reg("respawn_anchor", new Block());
    public static final Block f_50730_ = reg("blackstone", new Block());
    public static final Block f_50734_ = reg("polished_blackstone", new Block());
    public static final Block f_50735_ = reg("polished_blackstone_bricks", new Block());
    public static final Block f_50736_ = reg("cracked_polished_blackstone_bricks", new Block());
    public static final Block f_50741_ = reg("spruce_planks", new Block());
    public static final Block f_50742_ = reg("birch_planks", new Block());
    public static final Block f_50743_ = reg("jungle_planks", new Block());
    public static final Block f_50744_ = reg("acacia_planks", new Block());
    public static final Block f_50745_ = reg("dark_oak_planks", new Block());
    public static final SaplingBlock f_50746_ = reg("oak_sapling", new SaplingBlock());
    public static final SaplingBlock f_50747_ = reg("spruce_sapling", new SaplingBlock());
    public static final SaplingBlock f_50748_ = reg("birch_sapling", new SaplingBlock());
    public static final SaplingBlock f_50749_ = reg("jungle_sapling", new SaplingBlock());
    public static final SaplingBlock f_50750_ = reg("acacia_sapling", new SaplingBlock());
    public static final SaplingBlock f_50751_ = reg("dark_oak_sapling", new SaplingBlock());
    public static final Block f_50752_ = reg("bedrock", new Block());
    public static final Block f_152467_ = reg("deepslate_gold_ore", new Block());
    public static final Block f_152468_ = reg("deepslate_iron_ore", new Block());
    public static final Block f_152469_ = reg("deepslate_coal_ore", new Block());
    public static final Block f_152472_ = reg("deepslate_lapis_ore", new Block());
    public static final Block f_152473_ = reg("deepslate_redstone_ore", new Block());
    public static final Block f_152474_ = reg("deepslate_diamond_ore", new Block());
    public static final LayeredCauldronBlock f_152476_ = reg("water_cauldron", new LayeredCauldronBlock());
    public static final Block f_152479_ = reg("deepslate_emerald_ore", new Block());
    public static final Block f_152481_ = reg("dirt_path", new Block());
    public static final Block f_152490_ = reg("amethyst_block", new Block());
    public static final Block f_152491_ = reg("budding_amethyst", new Block());
    public static final Block f_152496_ = reg("tuff", new Block());
    public static final Block f_152497_ = reg("calcite", new Block());
    public static final Block f_152498_ = reg("tinted_glass", new Block());
    public static final Block f_152499_ = reg("powder_snow", new Block());
    public static final Block f_152504_ = reg("copper_block", new Block());
    public static final Block f_152505_ = reg("copper_ore", new Block());
    public static final Block f_152506_ = reg("deepslate_copper_ore", new Block());
    public static final Block f_152509_ = reg("exposed_cut_copper", new Block());
    public static final Block f_152510_ = reg("cut_copper", new Block());
    public static final Block f_152537_ = reg("dripstone_block", new Block());
    public static final Block f_152538_ = reg("cave_vines", new Block());
    public static final Block f_152539_ = reg("cave_vines_plant", new Block());
    public static final Block f_152544_ = reg("moss_block", new Block());
    public static final Block f_152549_ = reg("rooted_dirt", new Block());
    public static final Block f_152550_ = reg("deepslate", new Block());
    public static final Block f_152551_ = reg("cobbled_deepslate", new Block());
    public static final Block f_152555_ = reg("polished_deepslate", new Block());
    public static final Block f_152559_ = reg("deepslate_tiles", new Block());
    public static final StairBlock f_152560_ = reg("deepslate_tile_stairs", new StairBlock());
    public static final SlabBlock f_152561_ = reg("deepslate_tile_slab", new SlabBlock());
    public static final StairBlock f_152566_ = reg("cut_copper_stairs", new StairBlock());
    public static final SlabBlock f_152570_ = reg("cut_copper_slab", new SlabBlock());
    public static final Block f_152578_ = reg("waxed_cut_copper", new Block());
    public static final Block f_152588_ = reg("pointed_dripstone", new Block());
    public static final Block f_152589_ = reg("deepslate_bricks", new Block());
    public static final Block f_152592_ = reg("deepslate_brick_wall", new Block());
    public static final Block f_152593_ = reg("chiseled_deepslate", new Block());
    public static final Block f_152594_ = reg("cracked_deepslate_bricks", new Block());
    public static final Block f_152595_ = reg("cracked_deepslate_tiles", new Block());
    public static final Block f_152597_ = reg("smooth_basalt", new Block());
    public static final Block f_152601_ = reg("lightning_rod", new Block());
    public static final RotatedPillarBlock f_220832_ = reg("mangrove_log", new RotatedPillarBlock());
    public static final Block f_220833_ = reg("mangrove_roots", new Block());
    public static final Block f_220834_ = reg("muddy_mangrove_roots", new Block());
    public static final Block f_220844_ = reg("mud_bricks", new Block());
    public static final StairBlock f_220845_ = reg("mud_brick_stairs", new StairBlock());
    public static final SlabBlock f_220849_ = reg("mud_brick_slab", new SlabBlock());
    public static final Block f_220854_ = reg("mud_brick_wall", new Block());
    public static final Block f_220855_ = reg("sculk", new Block());
    public static final Block f_220856_ = reg("sculk_vein", new Block());
    public static final Block f_220857_ = reg("sculk_catalyst", new Block());
    public static final Block f_220864_ = reg("mud", new Block());
    public static final RotatedPillarBlock f_271170_ = reg("cherry_log", new RotatedPillarBlock());

    // the other woods' leaves (saplings grow their own wood's tree; not named by the mod)
    static {
        for (String w : new String[] { "spruce", "birch", "jungle", "acacia", "dark_oak" }) reg(w + "_leaves", new LeavesBlock());
        // blocks of Items' block items that the mod does not name
        for (String id : new String[] { "allium", "wither_rose", "lily_pad", "nether_wart" }) reg(id, new BushBlock());
        for (String id : new String[] { "sunflower", "rose_bush" }) reg(id, new DoublePlantBlock());
        reg("cobblestone_stairs", new StairBlock());
        reg("chain", new RotatedPillarBlock());
        reg("tripwire_hook", new HorizontalDirectionalBlock());
        for (String id : new String[] { "diamond_block", "emerald_block", "tripwire", "redstone_wire", "cake", "skeleton_skull", "player_head", "zombie_head" }) reg(id, new Block());
        net.minecraftforge.standin.BlockTagData.fill();
    }

    private static <B extends Block> B reg(String id, B block) {
        material(id, block);
        return BuiltInRegistries.f_256975_.register(new ResourceLocation(id), block);
    }

    private static boolean has(String id, String... parts) {
        for (String p : parts) if (id.contains(p)) return true;
        return false;
    }

    /** Plain material values from the vanilla id. */
    private static void material(String id, Block b) {
        if (id.equals("air") || id.equals("cave_air") || id.equals("void_air")) { b.destroyTime = 0; b.solid = false; b.replaceable = true; b.collides = false; return; }
        if (b instanceof LiquidBlock) { b.destroyTime = 100; b.solid = false; b.replaceable = true; b.collides = false; b.lightEmission = id.equals("lava") ? 15 : 0; return; }
        boolean plant = b instanceof BushBlock || has(id, "grass", "fern", "sugar_cane", "vine", "cobweb", "dead_bush", "sculk_vein") && !has(id, "grass_block");
        if (id.equals("nether_portal")) { b.destroyTime = -1; b.solid = false; b.collides = false; b.lightEmission = 11; return; }
        boolean thin = has(id, "torch", "lever", "pressure_plate", "carpet", "rail", "fire", "snow", "tripwire", "redstone_wire") && !has(id, "snow_block", "campfire");
        if (plant || thin) {
            // Thin blocks all break instantly here, though in Minecraft levers and pressure plates
            // take 0.5 and carpets 0.1; snow layers always collide here, while in Minecraft a
            // single layer has no collision and carpets do have a thin one.
            b.destroyTime = has(id, "cobweb") ? 4.0F : 0.0F; b.solid = false; b.collides = has(id, "snow");   // a carpet is walked on, not climbed
            // Snow counts as replaceable at any depth here; Minecraft lets only a single layer be
            // replaced by other blocks.
            b.replaceable = has(id, "grass", "fern", "vine", "dead_bush", "fire", "sculk_vein") && !has(id, "grass_block") || id.equals("snow");
            b.soundType = plant ? SoundType.f_56740_ : has(id, "carpet") ? SoundType.f_56745_ : SoundType.f_56736_;
        } else if (has(id, "door", "fence", "pane", "bars", "_wall", "ladder", "lantern", "sign", "banner", "_bed", "flower_pot", "potted", "end_rod", "candle", "lightning_rod", "skull", "bell", "cauldron", "anvil", "stonecutter", "grindstone", "lectern", "brewing_stand", "hopper", "campfire", "scaffolding", "pointed_dripstone", "amethyst_cluster")) {
            b.solid = false;
        }
        if (has(id, "planks", "_log", "_wood", "_stem", "stairs", "slab", "fence", "door", "crafting_table", "chest", "barrel", "bookshelf", "lectern", "composter", "sign", "note_block", "jukebox", "fletching", "smithing", "cartography", "loom", "ladder", "campfire", "roots")
                && !has(id, "muddy", "stone", "brick", "sandstone", "granite", "diorite", "andesite", "deepslate", "blackstone", "copper", "iron", "ender", "mud")) {
            // Several of these differ from Minecraft, where bookshelves take 1.5, signs 1.0, note
            // blocks 0.8, composters 0.6, and lecterns, looms and the cartography, fletching and
            // smithing tables 2.5; mushroom stems also land in this branch with 2.0, against 0.2
            // in Minecraft.
            if (!plant && !thin) { b.destroyTime = has(id, "chest", "crafting", "barrel") ? 2.5F : has(id, "door") ? 3.0F : has(id, "ladder") ? 0.4F : 2.0F; b.soundType = SoundType.f_56736_; }
        } else if (has(id, "dirt", "grass_block", "podzol", "mycelium", "farmland", "path", "clay", "mud", "gravel", "sand", "soul_soil", "snow_block", "powder_snow") && !has(id, "sandstone", "brick")) {
            // Grass blocks, mycelium and farmland take 0.6 in Minecraft and dirt paths 0.65, but
            // 0.5 here.
            b.destroyTime = has(id, "clay", "gravel") ? 0.6F : 0.5F;
            b.soundType = has(id, "sand") ? SoundType.f_56746_ : has(id, "grass_block", "mycelium", "podzol") ? SoundType.f_56740_ : SoundType.f_56739_;
            if (has(id, "snow_block", "powder_snow")) b.destroyTime = 0.2F;
        } else if (has(id, "leaves")) {
            b.destroyTime = 0.2F; b.soundType = SoundType.f_56740_;
        } else if (has(id, "wool", "bed") && !has(id, "bedrock")) {
            b.destroyTime = has(id, "bed") ? 0.2F : 0.8F; b.soundType = SoundType.f_56745_;
        } else if (has(id, "glass", "ice", "glowstone", "sea_lantern", "redstone_lamp")) {
            // Plain and frosted ice get 0.3 here; Minecraft gives them 0.5.
            b.destroyTime = has(id, "packed_ice") ? 0.5F : has(id, "blue_ice") ? 2.8F : 0.3F; b.soundType = SoundType.f_56744_;
        } else if (!plant && !thin && has(id, "pumpkin", "melon", "hay_block", "shroomlight", "sponge", "target", "moss", "mushroom_block", "mushroom_stem") && !has(id, "cobblestone", "brick")) {
            // In Minecraft hay blocks and targets take 0.5, moss blocks 0.1 and mushroom blocks
            // 0.2, rather than 1.0.
            b.destroyTime = 1.0F; b.soundType = SoundType.f_56740_;
        } else if (!plant && !thin) {
            b.requiresTool = true;
            // Some values here differ from Minecraft: cobblestone takes 2.0 there, gold blocks
            // 3.0, lanterns 3.5, deepslate ores 4.5, plain deepslate 3.0, magma blocks 0.5,
            // enchanting tables and spawners 5.0, cauldrons 2.0 and brewing stands 0.5.
            b.destroyTime = id.equals("bedrock") ? -1.0F : has(id, "obsidian", "respawn_anchor") ? 50.0F : has(id, "ore") ? 3.0F
                    : has(id, "iron_block", "gold_block", "iron_door", "iron_bars", "anvil", "lodestone", "bell", "lantern") ? 5.0F
                    : has(id, "furnace", "smoker", "dispenser", "stonecutter") ? 3.5F : has(id, "deepslate") ? 3.5F
                    : has(id, "netherrack") ? 0.4F : has(id, "terracotta") ? 1.25F : has(id, "sandstone") ? 0.8F : has(id, "cauldron", "hopper", "brewing", "enchanting", "spawner") ? 3.0F : 1.5F;
            if (has(id, "iron", "gold", "anvil", "lantern", "bell", "copper", "hopper", "cauldron", "lightning_rod", "chain")) b.soundType = SoundType.f_56743_;
            // Banners take 1.0 in Minecraft, and grindstones take 2.0 and need a tool to drop, yet
            // both are freed of tools and given 0 here.
            if (has(id, "flower_pot", "potted", "campfire", "scaffolding", "candle", "end_rod", "composter", "grindstone", "note_block", "skull", "_head", "banner", "cake")) { b.requiresTool = false; b.destroyTime = has(id, "skull", "_head") ? 1.0F : has(id, "cake") ? 0.5F : 0.0F; }
        }
        // Redstone torches keep light 0 here; in Minecraft a lit one gives 7.
        if (has(id, "torch") && !has(id, "redstone")) b.lightEmission = has(id, "soul") ? 10 : 14;
        if (has(id, "lantern")) b.lightEmission = has(id, "soul") ? 10 : 15;
        if (has(id, "glowstone", "sea_lantern", "shroomlight", "jack_o_lantern", "campfire") || id.equals("fire")) b.lightEmission = 15;
        if (has(id, "end_rod")) b.lightEmission = 14;
        if (has(id, "candle")) b.lightEmission = 3;
        if (has(id, "magma")) b.lightEmission = 3;
        if (has(id, "crying_obsidian")) b.lightEmission = 10;
    }
}
