// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla items the mod names, each registered under its vanilla id. */
public class Items {
    /** AIR */
    public static final Item f_41852_ = block("air");
    /** DARK_OAK_SAPLING */
    public static final Item f_41828_ = block("dark_oak_sapling");
    /** SAND */
    public static final Item f_41830_ = block("sand");
    /** RED_SAND */
    public static final Item f_41831_ = block("red_sand");
    /** GRAVEL */
    public static final Item f_41832_ = block("gravel");
    /** OAK_LOG */
    public static final Item f_41837_ = block("oak_log");
    /** SPRUCE_LOG */
    public static final Item f_41838_ = block("spruce_log");
    /** BIRCH_LOG */
    public static final Item f_41839_ = block("birch_log");
    /** SANDSTONE */
    public static final Item f_41856_ = block("sandstone");
    /** NOTE_BLOCK */
    public static final Item f_41859_ = block("note_block");
    /** COBWEB */
    public static final Item f_41863_ = block("cobweb");
    /** WHITE_WOOL */
    public static final Item f_41870_ = block("white_wool");
    /** GLASS */
    public static final Item f_41904_ = block("glass");
    /** STONE */
    public static final Item f_41905_ = block("stone");
    /** GOLD_BLOCK */
    public static final Item f_41912_ = block("gold_block");
    /** DANDELION */
    public static final Item f_41939_ = block("dandelion");
    /** POPPY */
    public static final Item f_41940_ = block("poppy");
    /** BLUE_ORCHID */
    public static final Item f_41941_ = block("blue_orchid");
    /** ALLIUM */
    public static final Item f_41942_ = block("allium");
    /** AZURE_BLUET */
    public static final Item f_41943_ = block("azure_bluet");
    /** OXEYE_DAISY */
    public static final Item f_41948_ = block("oxeye_daisy");
    /** CORNFLOWER */
    public static final Item f_41949_ = block("cornflower");
    /** WITHER_ROSE */
    public static final Item f_41951_ = block("wither_rose");
    /** GRANITE */
    public static final Item f_41958_ = block("granite");
    /** DIAMOND_BLOCK */
    public static final Item f_41959_ = block("diamond_block");
    /** CRAFTING_TABLE */
    public static final Item f_41960_ = block("crafting_table");
    /** FURNACE */
    public static final Item f_41962_ = block("furnace");
    /** LADDER */
    public static final Item f_41963_ = block("ladder");
    /** COBBLESTONE_STAIRS */
    public static final Item f_41965_ = block("cobblestone_stairs");
    /** SNOW */
    public static final Item f_41979_ = block("snow");
    /** JUKEBOX */
    public static final Item f_41984_ = block("jukebox");
    /** SMOOTH_SANDSTONE */
    public static final Item f_41993_ = block("smooth_sandstone");
    /** BRICKS */
    public static final Item f_41995_ = block("bricks");
    /** BOOKSHELF */
    public static final Item f_41997_ = block("bookshelf");
    /** OBSIDIAN */
    public static final Item f_41999_ = block("obsidian");
    /** TORCH */
    public static final Item f_42000_ = block("torch");
    /** CHEST */
    public static final Item f_42009_ = block("chest");
    /** STONE_BRICKS */
    public static final Item f_42018_ = block("stone_bricks");
    /** IRON_BARS */
    public static final Item f_42025_ = block("iron_bars");
    /** CHAIN */
    public static final Item f_42026_ = block("chain");
    /** GLASS_PANE */
    public static final Item f_42027_ = block("glass_pane");
    /** OAK_FENCE_GATE */
    public static final Item f_42030_ = block("oak_fence_gate");
    /** OAK_FENCE */
    public static final Item f_42038_ = block("oak_fence");
    /** PUMPKIN */
    public static final Item f_42046_ = block("pumpkin");
    /** DIORITE */
    public static final Item f_42064_ = block("diorite");
    /** STONE_BRICK_STAIRS */
    public static final Item f_42092_ = block("stone_brick_stairs");
    /** LILY_PAD */
    public static final Item f_42094_ = block("lily_pad");
    /** NETHER_BRICKS */
    public static final Item f_42095_ = block("nether_bricks");
    /** ENCHANTING_TABLE */
    public static final Item f_42100_ = block("enchanting_table");
    /** TRIPWIRE_HOOK */
    public static final Item f_42109_ = block("tripwire_hook");
    /** EMERALD_BLOCK */
    public static final Item f_42110_ = block("emerald_block");
    /** HAY_BLOCK */
    public static final Item f_42129_ = block("hay_block");
    /** ANVIL */
    public static final Item f_42146_ = block("anvil");
    /** ANDESITE */
    public static final Item f_42170_ = block("andesite");
    /** SUNFLOWER */
    public static final Item f_42206_ = block("sunflower");
    /** ROSE_BUSH */
    public static final Item f_42208_ = block("rose_bush");
    /** TALL_GRASS */
    public static final Item f_42210_ = block("tall_grass");
    /** DIRT */
    public static final Item f_42329_ = block("dirt");
    /** SCAFFOLDING */
    public static final Item f_42340_ = block("scaffolding");
    /** OAK_DOOR */
    public static final Item f_42342_ = block("oak_door");
    /** IRON_SWORD */
    public static final Item f_42383_ = register("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
    /** IRON_SHOVEL */
    public static final Item f_42384_ = register("iron_shovel", new ShovelItem(Tiers.IRON, 1.5F, -3.0F, new Item.Properties()));
    /** IRON_PICKAXE */
    public static final Item f_42385_ = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, 1, -2.8F, new Item.Properties()));
    /** IRON_AXE */
    public static final Item f_42386_ = register("iron_axe", new AxeItem(Tiers.IRON, 6.0F, -3.1F, new Item.Properties()));
    /** IRON_HOE */
    public static final Item f_42387_ = register("iron_hoe", new HoeItem(Tiers.IRON, -2, -1.0F, new Item.Properties()));
    /** DIAMOND_SWORD */
    public static final Item f_42388_ = register("diamond_sword", new SwordItem(Tiers.DIAMOND, 3, -2.4F, new Item.Properties()));
    /** DIAMOND_SHOVEL */
    public static final Item f_42389_ = register("diamond_shovel", new ShovelItem(Tiers.DIAMOND, 1.5F, -3.0F, new Item.Properties()));
    /** DIAMOND_PICKAXE */
    public static final Item f_42390_ = register("diamond_pickaxe", new PickaxeItem(Tiers.DIAMOND, 1, -2.8F, new Item.Properties()));
    /** DIAMOND_AXE */
    public static final Item f_42391_ = register("diamond_axe", new AxeItem(Tiers.DIAMOND, 5.0F, -3.0F, new Item.Properties()));
    /** DIAMOND_HOE */
    public static final Item f_42392_ = register("diamond_hoe", new HoeItem(Tiers.DIAMOND, -3, 0.0F, new Item.Properties()));
    /** NETHERITE_SWORD */
    public static final Item f_42393_ = register("netherite_sword", new SwordItem(Tiers.NETHERITE, 3, -2.4F, new Item.Properties().m_41486_()));
    /** NETHERITE_SHOVEL */
    public static final Item f_42394_ = register("netherite_shovel", new ShovelItem(Tiers.NETHERITE, 1.5F, -3.0F, new Item.Properties().m_41486_()));
    /** NETHERITE_PICKAXE */
    public static final Item f_42395_ = register("netherite_pickaxe", new PickaxeItem(Tiers.NETHERITE, 1, -2.8F, new Item.Properties().m_41486_()));
    /** NETHERITE_AXE */
    public static final Item f_42396_ = register("netherite_axe", new AxeItem(Tiers.NETHERITE, 5.0F, -3.0F, new Item.Properties().m_41486_()));
    /** NETHERITE_HOE */
    public static final Item f_42397_ = register("netherite_hoe", new HoeItem(Tiers.NETHERITE, -4, 0.0F, new Item.Properties().m_41486_()));
    /** STICK */
    public static final Item f_42398_ = item("stick");
    /** BOWL */
    public static final Item f_42399_ = item("bowl");
    /** MUSHROOM_STEW */
    public static final Item f_42400_ = item("mushroom_stew", food(6, 0.6F).m_41487_(1));
    /** STRING */
    public static final Item f_42401_ = block("string", "tripwire", new Item.Properties());
    /** FEATHER */
    public static final Item f_42402_ = item("feather");
    /** GUNPOWDER */
    public static final Item f_42403_ = item("gunpowder");
    /** WHEAT_SEEDS */
    public static final Item f_42404_ = block("wheat_seeds", "wheat", new Item.Properties());
    /** WHEAT */
    public static final Item f_42405_ = item("wheat");
    /** BREAD */
    public static final Item f_42406_ = item("bread", food(5, 0.6F));
    /** LEATHER_HELMET */
    public static final Item f_42407_ = register("leather_helmet", new DyeableArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, new Item.Properties()));
    /** LEATHER_CHESTPLATE */
    public static final Item f_42408_ = register("leather_chestplate", new DyeableArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /** FLINT_AND_STEEL */
    public static final Item f_42409_ = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties().m_41503_(64)));
    /** APPLE */
    public static final Item f_42410_ = item("apple", food(4, 0.3F));
    /** BOW */
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41503_(384)));
    /** ARROW */
    public static final Item f_42412_ = item("arrow");
    /** COAL */
    public static final Item f_42413_ = item("coal");
    /** CHARCOAL */
    public static final Item f_42414_ = item("charcoal");
    /** DIAMOND */
    public static final Item f_42415_ = item("diamond");
    /** IRON_INGOT */
    public static final Item f_42416_ = item("iron_ingot");
    /** GOLD_INGOT */
    public static final Item f_42417_ = item("gold_ingot");
    /** NETHERITE_INGOT */
    public static final Item f_42418_ = item("netherite_ingot");
    /** NETHERITE_SCRAP */
    public static final Item f_42419_ = item("netherite_scrap");
    /** WOODEN_SWORD */
    public static final Item f_42420_ = register("wooden_sword", new SwordItem(Tiers.WOOD, 3, -2.4F, new Item.Properties()));
    /** WOODEN_SHOVEL */
    public static final Item f_42421_ = register("wooden_shovel", new ShovelItem(Tiers.WOOD, 1.5F, -3.0F, new Item.Properties()));
    /** WOODEN_PICKAXE */
    public static final Item f_42422_ = register("wooden_pickaxe", new PickaxeItem(Tiers.WOOD, 1, -2.8F, new Item.Properties()));
    /** WOODEN_AXE */
    public static final Item f_42423_ = register("wooden_axe", new AxeItem(Tiers.WOOD, 6.0F, -3.2F, new Item.Properties()));
    /** WOODEN_HOE */
    public static final Item f_42424_ = register("wooden_hoe", new HoeItem(Tiers.WOOD, 0, -3.0F, new Item.Properties()));
    /** STONE_SWORD */
    public static final Item f_42425_ = register("stone_sword", new SwordItem(Tiers.STONE, 3, -2.4F, new Item.Properties()));
    /** STONE_SHOVEL */
    public static final Item f_42426_ = register("stone_shovel", new ShovelItem(Tiers.STONE, 1.5F, -3.0F, new Item.Properties()));
    /** STONE_PICKAXE */
    public static final Item f_42427_ = register("stone_pickaxe", new PickaxeItem(Tiers.STONE, 1, -2.8F, new Item.Properties()));
    /** STONE_AXE */
    public static final Item f_42428_ = register("stone_axe", new AxeItem(Tiers.STONE, 7.0F, -3.2F, new Item.Properties()));
    /** STONE_HOE */
    public static final Item f_42429_ = register("stone_hoe", new HoeItem(Tiers.STONE, -1, -2.0F, new Item.Properties()));
    /** GOLDEN_SWORD */
    public static final Item f_42430_ = register("golden_sword", new SwordItem(Tiers.GOLD, 3, -2.4F, new Item.Properties()));
    /** GOLDEN_SHOVEL */
    public static final Item f_42431_ = register("golden_shovel", new ShovelItem(Tiers.GOLD, 1.5F, -3.0F, new Item.Properties()));
    /** GOLDEN_PICKAXE */
    public static final Item f_42432_ = register("golden_pickaxe", new PickaxeItem(Tiers.GOLD, 1, -2.8F, new Item.Properties()));
    /** GOLDEN_AXE */
    public static final Item f_42433_ = register("golden_axe", new AxeItem(Tiers.GOLD, 6.0F, -3.0F, new Item.Properties()));
    /** GOLDEN_HOE */
    public static final Item f_42434_ = register("golden_hoe", new HoeItem(Tiers.GOLD, 0, -3.0F, new Item.Properties()));
    /** GOLDEN_APPLE */
    public static final Item f_42436_ = item("golden_apple", food(4, 1.2F).m_41497_(Rarity.RARE));
    /** ENCHANTED_GOLDEN_APPLE */
    public static final Item f_42437_ = item("enchanted_golden_apple", food(4, 1.2F).m_41497_(Rarity.EPIC));
    /** OAK_SIGN */
    public static final Item f_42438_ = block("oak_sign", "oak_sign", new Item.Properties().m_41487_(16));
    /** BUCKET */
    public static final Item f_42446_ = item("bucket", new Item.Properties().m_41487_(16));
    /** WATER_BUCKET */
    public static final Item f_42447_ = item("water_bucket", new Item.Properties().m_41487_(1));
    /** LAVA_BUCKET */
    public static final Item f_42448_ = item("lava_bucket", new Item.Properties().m_41487_(1));
    /** SADDLE */
    public static final Item f_42450_ = item("saddle", new Item.Properties().m_41487_(1));
    /** REDSTONE */
    public static final Item f_42451_ = block("redstone", "redstone_wire", new Item.Properties());
    /** OAK_BOAT */
    public static final Item f_42453_ = item("oak_boat", new Item.Properties().m_41487_(1));
    /** LEATHER */
    public static final Item f_42454_ = item("leather");
    /** MILK_BUCKET */
    public static final Item f_42455_ = item("milk_bucket", new Item.Properties().m_41487_(1));
    /** BRICK */
    public static final Item f_42460_ = item("brick");
    /** LEATHER_LEGGINGS */
    public static final Item f_42462_ = register("leather_leggings", new DyeableArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    /** LEATHER_BOOTS */
    public static final Item f_42463_ = register("leather_boots", new DyeableArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, new Item.Properties()));
    /** CHAINMAIL_HELMET */
    public static final Item f_42464_ = register("chainmail_helmet", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.HELMET, new Item.Properties()));
    /** CHAINMAIL_CHESTPLATE */
    public static final Item f_42465_ = register("chainmail_chestplate", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /** CHAINMAIL_LEGGINGS */
    public static final Item f_42466_ = register("chainmail_leggings", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    /** CHAINMAIL_BOOTS */
    public static final Item f_42467_ = register("chainmail_boots", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.BOOTS, new Item.Properties()));
    /** IRON_HELMET */
    public static final Item f_42468_ = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties()));
    /** IRON_CHESTPLATE */
    public static final Item f_42469_ = register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /** IRON_LEGGINGS */
    public static final Item f_42470_ = register("iron_leggings", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    /** IRON_BOOTS */
    public static final Item f_42471_ = register("iron_boots", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, new Item.Properties()));
    /** DIAMOND_HELMET */
    public static final Item f_42472_ = register("diamond_helmet", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, new Item.Properties()));
    /** DIAMOND_CHESTPLATE */
    public static final Item f_42473_ = register("diamond_chestplate", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /** DIAMOND_LEGGINGS */
    public static final Item f_42474_ = register("diamond_leggings", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    /** DIAMOND_BOOTS */
    public static final Item f_42475_ = register("diamond_boots", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS, new Item.Properties()));
    /** GOLDEN_HELMET */
    public static final Item f_42476_ = register("golden_helmet", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.HELMET, new Item.Properties()));
    /** GOLDEN_CHESTPLATE */
    public static final Item f_42477_ = register("golden_chestplate", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /** GOLDEN_LEGGINGS */
    public static final Item f_42478_ = register("golden_leggings", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    /** GOLDEN_BOOTS */
    public static final Item f_42479_ = register("golden_boots", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.BOOTS, new Item.Properties()));
    /** NETHERITE_HELMET */
    public static final Item f_42480_ = register("netherite_helmet", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, new Item.Properties().m_41486_()));
    /** NETHERITE_CHESTPLATE */
    public static final Item f_42481_ = register("netherite_chestplate", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41486_()));
    /** NETHERITE_LEGGINGS */
    public static final Item f_42482_ = register("netherite_leggings", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS, new Item.Properties().m_41486_()));
    /** NETHERITE_BOOTS */
    public static final Item f_42483_ = register("netherite_boots", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS, new Item.Properties().m_41486_()));
    /** FLINT */
    public static final Item f_42484_ = item("flint");
    /** PORKCHOP */
    public static final Item f_42485_ = item("porkchop", food(3, 0.3F));
    /** COOKED_PORKCHOP */
    public static final Item f_42486_ = item("cooked_porkchop", food(8, 0.8F));
    /** PAINTING */
    public static final Item f_42487_ = item("painting");
    /** BONE_MEAL */
    public static final Item f_42499_ = register("bone_meal", new BoneMealItem(new Item.Properties()));
    /** BONE */
    public static final Item f_42500_ = item("bone");
    /** SUGAR */
    public static final Item f_42501_ = item("sugar");
    /** CAKE */
    public static final Item f_42502_ = block("cake", "cake", new Item.Properties().m_41487_(1));
    /** WHITE_BED */
    public static final Item f_42503_ = block("white_bed", "white_bed", new Item.Properties().m_41487_(1));
    /** PAPER */
    public static final Item f_42516_ = item("paper");
    /** BOOK */
    public static final Item f_42517_ = item("book");
    /** SLIME_BALL */
    public static final Item f_42518_ = item("slime_ball");
    /** EGG */
    public static final Item f_42521_ = item("egg", new Item.Properties().m_41487_(16));
    /** COMPASS */
    public static final Item f_42522_ = item("compass");
    /** FISHING_ROD */
    public static final Item f_42523_ = item("fishing_rod", new Item.Properties().m_41503_(64));
    /** GLOWSTONE_DUST */
    public static final Item f_42525_ = item("glowstone_dust");
    /** COD */
    public static final Item f_42526_ = item("cod", food(2, 0.1F));
    /** SALMON */
    public static final Item f_42527_ = item("salmon", food(2, 0.1F));
    /** TROPICAL_FISH */
    public static final Item f_42528_ = item("tropical_fish", food(1, 0.1F));
    /** PUFFERFISH */
    public static final Item f_42529_ = item("pufferfish", food(1, 0.1F));
    /** COOKED_COD */
    public static final Item f_42530_ = item("cooked_cod", food(5, 0.6F));
    /** COOKED_SALMON */
    public static final Item f_42531_ = item("cooked_salmon", food(6, 0.8F));
    /** INK_SAC */
    public static final Item f_42532_ = item("ink_sac");
    /** LAPIS_LAZULI */
    public static final Item f_42534_ = item("lapis_lazuli");
    /** BREWING_STAND */
    public static final Item f_42543_ = block("brewing_stand");
    /** CAULDRON */
    public static final Item f_42544_ = block("cauldron");
    /** GLISTERING_MELON_SLICE */
    public static final Item f_42546_ = item("glistering_melon_slice");
    /** COW_SPAWN_EGG */
    public static final Item f_42554_ = item("cow_spawn_egg");
    /** RED_BED */
    public static final Item f_42570_ = block("red_bed", "red_bed", new Item.Properties().m_41487_(1));
    /** COOKIE */
    public static final Item f_42572_ = item("cookie", food(2, 0.1F));
    /** SHEARS */
    public static final Item f_42574_ = item("shears", new Item.Properties().m_41503_(238));
    /** MELON_SLICE */
    public static final Item f_42575_ = item("melon_slice", food(2, 0.3F));
    /** PUMPKIN_SEEDS */
    public static final Item f_42577_ = block("pumpkin_seeds", "pumpkin_stem", new Item.Properties());
    /** MELON_SEEDS */
    public static final Item f_42578_ = block("melon_seeds", "melon_stem", new Item.Properties());
    /** BEEF */
    public static final Item f_42579_ = item("beef", food(3, 0.3F));
    /** COOKED_BEEF */
    public static final Item f_42580_ = item("cooked_beef", food(8, 0.8F));
    /** CHICKEN */
    public static final Item f_42581_ = item("chicken", food(2, 0.3F));
    /** COOKED_CHICKEN */
    public static final Item f_42582_ = item("cooked_chicken", food(6, 0.6F));
    /** ROTTEN_FLESH */
    public static final Item f_42583_ = item("rotten_flesh", food(4, 0.1F));
    /** ENDER_PEARL */
    public static final Item f_42584_ = item("ender_pearl", new Item.Properties().m_41487_(16));
    /** BLAZE_ROD */
    public static final Item f_42585_ = item("blaze_rod");
    /** GHAST_TEAR */
    public static final Item f_42586_ = item("ghast_tear");
    /** GOLD_NUGGET */
    public static final Item f_42587_ = item("gold_nugget");
    /** NETHER_WART */
    public static final Item f_42588_ = block("nether_wart", "nether_wart", new Item.Properties());
    /** POTION */
    public static final Item f_42589_ = register("potion", new PotionItem(new Item.Properties().m_41487_(1)));
    /** GLASS_BOTTLE */
    public static final Item f_42590_ = item("glass_bottle");
    /** SPIDER_EYE */
    public static final Item f_42591_ = item("spider_eye", food(2, 0.8F));
    /** BLAZE_POWDER */
    public static final Item f_42593_ = item("blaze_powder");
    /** COBBLESTONE */
    public static final Item f_42594_ = block("cobblestone");
    /** EXPERIENCE_BOTTLE */
    public static final Item f_42612_ = item("experience_bottle", new Item.Properties().m_41497_(Rarity.UNCOMMON));
    /** WRITABLE_BOOK */
    public static final Item f_42614_ = item("writable_book", new Item.Properties().m_41487_(1));
    /** WRITTEN_BOOK */
    public static final Item f_42615_ = item("written_book", new Item.Properties().m_41487_(16));
    /** EMERALD */
    public static final Item f_42616_ = item("emerald");
    /** ITEM_FRAME */
    public static final Item f_42617_ = item("item_frame");
    /** FLOWER_POT */
    public static final Item f_42618_ = block("flower_pot");
    /** CARROT */
    public static final Item f_42619_ = block("carrot", "carrots", food(3, 0.6F));
    /** POTATO */
    public static final Item f_42620_ = block("potato", "potatoes", food(1, 0.3F));
    /** OAK_PLANKS */
    public static final Item f_42647_ = block("oak_planks");
    /** RABBIT_HIDE */
    public static final Item f_42649_ = item("rabbit_hide");
    /** IRON_HORSE_ARMOR */
    public static final Item f_42651_ = item("iron_horse_armor", new Item.Properties().m_41487_(1));
    /** DIAMOND_HORSE_ARMOR */
    public static final Item f_42653_ = item("diamond_horse_armor", new Item.Properties().m_41487_(1));
    /** LEATHER_HORSE_ARMOR */
    public static final Item f_42654_ = item("leather_horse_armor", new Item.Properties().m_41487_(1));
    /** LEAD */
    public static final Item f_42655_ = item("lead");
    /** NAME_TAG */
    public static final Item f_42656_ = item("name_tag");
    /** MUTTON */
    public static final Item f_42658_ = item("mutton", food(2, 0.3F));
    /** COOKED_MUTTON */
    public static final Item f_42659_ = item("cooked_mutton", food(6, 0.8F));
    /** BAKED_POTATO */
    public static final Item f_42674_ = item("baked_potato", food(5, 0.6F));
    /** POISONOUS_POTATO */
    public static final Item f_42675_ = item("poisonous_potato", food(2, 0.3F));
    /** MAP */
    public static final Item f_42676_ = item("map");
    /** GOLDEN_CARROT */
    public static final Item f_42677_ = item("golden_carrot", food(6, 1.2F));
    /** SKELETON_SKULL */
    public static final Item f_42678_ = block("skeleton_skull");
    /** PLAYER_HEAD */
    public static final Item f_42680_ = block("player_head");
    /** ZOMBIE_HEAD */
    public static final Item f_42681_ = block("zombie_head");
    /** PUMPKIN_PIE */
    public static final Item f_42687_ = item("pumpkin_pie", food(8, 0.3F));
    /** ENCHANTED_BOOK */
    public static final Item f_42690_ = item("enchanted_book", new Item.Properties().m_41497_(Rarity.UNCOMMON).m_41487_(1));
    /** QUARTZ */
    public static final Item f_42692_ = item("quartz");
    /** COOKED_RABBIT */
    public static final Item f_42698_ = item("cooked_rabbit", food(5, 0.6F));
    /** MUSIC_DISC_CAT */
    public static final Item f_42701_ = register("music_disc_cat", new RecordItem(2, () -> sound("music_disc.cat"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 185));
    /** MUSIC_DISC_BLOCKS */
    public static final Item f_42702_ = register("music_disc_blocks", new RecordItem(3, () -> sound("music_disc.blocks"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 345));
    /** MUSIC_DISC_CHIRP */
    public static final Item f_42703_ = register("music_disc_chirp", new RecordItem(4, () -> sound("music_disc.chirp"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 185));
    /** MUSIC_DISC_FAR */
    public static final Item f_42704_ = register("music_disc_far", new RecordItem(5, () -> sound("music_disc.far"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 174));
    /** MUSIC_DISC_MALL */
    public static final Item f_42705_ = register("music_disc_mall", new RecordItem(6, () -> sound("music_disc.mall"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 197));
    /** MUSIC_DISC_MELLOHI */
    public static final Item f_42706_ = register("music_disc_mellohi", new RecordItem(7, () -> sound("music_disc.mellohi"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 96));
    /** MUSIC_DISC_STAL */
    public static final Item f_42707_ = register("music_disc_stal", new RecordItem(8, () -> sound("music_disc.stal"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 150));
    /** MUSIC_DISC_STRAD */
    public static final Item f_42708_ = register("music_disc_strad", new RecordItem(9, () -> sound("music_disc.strad"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 188));
    /** MUSIC_DISC_WARD */
    public static final Item f_42709_ = register("music_disc_ward", new RecordItem(10, () -> sound("music_disc.ward"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 251));
    /** MUSIC_DISC_11 */
    public static final Item f_42710_ = register("music_disc_11", new RecordItem(11, () -> sound("music_disc.11"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 71));
    /** MUSIC_DISC_WAIT */
    public static final Item f_42711_ = register("music_disc_wait", new RecordItem(12, () -> sound("music_disc.wait"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 238));
    /** MUSIC_DISC_PIGSTEP */
    public static final Item f_42712_ = register("music_disc_pigstep", new RecordItem(13, () -> sound("music_disc.pigstep"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 149));
    /** NAUTILUS_SHELL */
    public static final Item f_42715_ = item("nautilus_shell", new Item.Properties().m_41497_(Rarity.UNCOMMON));
    /** CROSSBOW */
    public static final Item f_42717_ = register("crossbow", new CrossbowItem(new Item.Properties().m_41487_(1).m_41503_(465)));
    /** LOOM */
    public static final Item f_42719_ = block("loom");
    /** BEETROOT */
    public static final Item f_42732_ = item("beetroot", food(1, 0.6F));
    /** BEETROOT_SEEDS */
    public static final Item f_42733_ = block("beetroot_seeds", "beetroots", new Item.Properties());
    /** SPLASH_POTION */
    public static final Item f_42736_ = register("splash_potion", new PotionItem(new Item.Properties().m_41487_(1)));
    /** SHIELD */
    public static final Item f_42740_ = register("shield", new ShieldItem(new Item.Properties().m_41503_(336)));
    /** IRON_NUGGET */
    public static final Item f_42749_ = item("iron_nugget");
    /** KNOWLEDGE_BOOK */
    public static final Item f_42750_ = item("knowledge_book", new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1));
    /** MUSIC_DISC_13 */
    public static final Item f_42752_ = register("music_disc_13", new RecordItem(1, () -> sound("music_disc.13"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 178));
    /** CRYING_OBSIDIAN */
    public static final Item f_42754_ = block("crying_obsidian");
    /** BLACKSTONE */
    public static final Item f_42755_ = block("blackstone");
    /** BARREL */
    public static final Item f_42768_ = block("barrel");
    /** CARTOGRAPHY_TABLE */
    public static final Item f_42771_ = block("cartography_table");
    /** FLETCHING_TABLE */
    public static final Item f_42772_ = block("fletching_table");
    /** GRINDSTONE */
    public static final Item f_42773_ = block("grindstone");
    /** SMITHING_TABLE */
    public static final Item f_42775_ = block("smithing_table");
    /** BELL */
    public static final Item f_42777_ = block("bell");
    /** LANTERN */
    public static final Item f_42778_ = block("lantern");
    /** SWEET_BERRIES */
    public static final Item f_42780_ = block("sweet_berries", "sweet_berry_bush", food(2, 0.1F));
    /** HONEY_BOTTLE */
    public static final Item f_42787_ = item("honey_bottle", food(6, 0.1F).m_41487_(16));
    /** OAK_SAPLING */
    public static final Item f_42799_ = block("oak_sapling");
    /** SPRUCE_SAPLING */
    public static final Item f_42800_ = block("spruce_sapling");
    /** BIRCH_SAPLING */
    public static final Item f_42801_ = block("birch_sapling");
    /** CUT_COPPER */
    public static final Item f_151004_ = block("cut_copper");
    /** POLISHED_DEEPSLATE */
    public static final Item f_151020_ = block("polished_deepslate");
    /** DEEPSLATE_BRICKS */
    public static final Item f_151022_ = block("deepslate_bricks");
    /** DEEPSLATE_TILES */
    public static final Item f_151024_ = block("deepslate_tiles");
    /** DEEPSLATE */
    public static final Item f_151034_ = block("deepslate");
    /** COBBLED_DEEPSLATE */
    public static final Item f_151035_ = block("cobbled_deepslate");
    /** CHISELED_DEEPSLATE */
    public static final Item f_151040_ = block("chiseled_deepslate");
    /** CALCITE */
    public static final Item f_151047_ = block("calcite");
    /** TUFF */
    public static final Item f_151048_ = block("tuff");
    /** AMETHYST_SHARD */
    public static final Item f_151049_ = item("amethyst_shard");
    /** RAW_IRON */
    public static final Item f_151050_ = item("raw_iron");
    /** RAW_COPPER */
    public static final Item f_151051_ = item("raw_copper");
    /** COPPER_INGOT */
    public static final Item f_151052_ = item("copper_ingot");
    /** RAW_GOLD */
    public static final Item f_151053_ = item("raw_gold");
    /** SPYGLASS */
    public static final Item f_151059_ = item("spyglass", new Item.Properties().m_41487_(1));
    /** GLOW_BERRIES */
    public static final Item f_151079_ = block("glow_berries", "cave_vines", food(2, 0.1F));
    /** MUSIC_DISC_OTHERSIDE */
    public static final Item f_186363_ = register("music_disc_otherside", new RecordItem(14, () -> sound("music_disc.otherside"), new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 195));
    /** MUD */
    public static final Item f_220186_ = block("mud");

    static {
        // Stand-in: every other registered block gets its plain block item, so look-ups by id find it too.
        Blocks.f_50016_.m_49966_();
        // Minecraft has no such loop: each block item there is a named field with its own item
        // class and properties, while blocks reaching this loop get only what Item.m_41439_ gives
        // them.
        for (Block block : BuiltInRegistries.f_256975_) Item.m_41439_(block);
    }

    private static Item item(String id) { return item(id, new Item.Properties()); }

    /**
     * Minecraft gives many of the items made this way a subclass of their own, such as buckets,
     * milk bucket, mushroom stew, eggs, ender pearls, shears, the fishing rod, boats, the spawn
     * egg, maps, compass, bottles, books, horse armour, saddle, lead, name tag, spyglass and the
     * enchanted golden apple; here they are all plain Item and get only what the base Item does.
     */
    private static Item item(String id, Item.Properties properties) { return register(id, new Item(properties)); }

    /**
     * The FoodProperties built here hold only nutrition and saturation with false as the third
     * argument and no status effects, unlike Minecraft, where golden apples give effects and can
     * be eaten when full, rotten flesh, raw chicken, spider eye, pufferfish and poisonous potato
     * carry effect chances, and meats are flagged as meat.
     */
    private static Item.Properties food(int nutrition, float saturation) {
        return new Item.Properties().m_41489_(new FoodProperties(nutrition, saturation, false));
    }

    /**
     * Every block made by this form is a plain BlockItem with default properties, whereas
     * Minecraft places several of them through subclasses: torches and skulls as standing-or-wall
     * items, doors, sunflower, rose bush and tall grass as two-block-high items, the lily pad as a
     * place-on-water item and scaffolding through its own item.
     */
    private static Item block(String id) { return block(id, id, new Item.Properties()); }

    /** A block's item; the block is looked up by its id when first asked for. */
    private static Item block(String id, String blockId, Item.Properties properties) {
        // Minecraft builds the items here whose id differs from their block's (string, the seeds,
        // redstone, carrot, potato, sweet and glow berries) as ItemNameBlockItem, whose name key
        // is the item's own rather than the block's, and signs and beds as SignItem and BedItem;
        // here all of them are plain BlockItem.
        ResourceLocation key = new ResourceLocation("minecraft", blockId);
        // Minecraft's BlockItem takes the block itself; here a supplier is passed, which gives
        // null when no block is registered under the id, and it repeats the registry check on each
        // call.
        return register(id, new BlockItem(() -> BuiltInRegistries.f_256975_.m_7804_(key) ? BuiltInRegistries.f_256975_.m_7745_(key) : null, properties));
    }

    /** The registered sound event, or a fresh one with that id when none is registered. */
    private static SoundEvent sound(String id) {
        // Minecraft hands each disc a sound event registered in its sound events; this stub, when
        // nothing is registered under the id, builds a new unregistered event with m_262824_ on
        // every call, so two such results are distinct objects that no registry knows.
        ResourceLocation key = new ResourceLocation("minecraft", id);
        SoundEvent event = ForgeRegistries.SOUND_EVENTS.getValue(key);
        return event != null ? event : SoundEvent.m_262824_(key);
    }

    /**
     * Minecraft's own item registration step also records each BlockItem in the block-to-item map;
     * this one makes only the registry call. Splash potions also reach it as PotionItem where
     * Minecraft uses SplashPotionItem, so they get PotionItem's behaviour rather than being
     * thrown.
     */
    private static Item register(String id, Item item) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", id), item);
    }
}
