// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A block: its properties (with the default state) and its plain material values.
 * The material values (hardness, solid, replaceable...) are set by Blocks from the vanilla id.
 */
public class Block implements ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    private final List<Property<?>> properties = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;
    private final Map<Property<?>, Comparable<?>> defaults = new HashMap<>();

    // plain material values (Blocks sets them by id)
    public float destroyTime = 1.5F;
    public boolean solid = true;
    public boolean replaceable = false;
    public boolean requiresTool = false;
    public boolean collides = true;
    public int lightEmission = 0;
    public SoundType soundType = SoundType.f_56742_;

    public Block(Property<?>... props) {
        for (Property<?> p : props) properties.add(p);
    }

    /** Adds properties after construction (subclasses with extra properties). */
    protected void addProperties(Property<?>... props) {
        for (Property<?> p : props) if (!properties.contains(p)) properties.add(p);
        defaultState = null;
    }

    public List<Property<?>> declaredProperties() { return properties; }

    /** The value a property has in the default state (else its first value), as the game's registerDefaultState sets it. */
    protected <T extends Comparable<T>> void setDefault(Property<T> p, T value) { defaults.put(p, value); defaultState = null; }

    /** The one state object for a value map (states are shared, so == works as in the game). */
    public synchronized BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        BlockState st = states.get(values);
        if (st == null) {
            Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
            st = new BlockState(this, copy);
            states.put(copy, st);
            synchronized (STATE_IDS) { STATE_IDS.add(st); }
        }
        return st;
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        if (defaultState == null) {
            Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
            for (Property<?> p : properties) values.put(p, defaults.containsKey(p) ? defaults.get(p) : p.first());
            defaultState = stateFor(values);
        }
        return defaultState;
    }

    /** registerDefaultState */
    protected void m_49959_(BlockState state) { defaultState = state; }

    /** builtInRegistryHolder */
    public Holder.Reference<Block> m_204297_() { return BuiltInRegistries.f_256975_.holder(this); }

    public ResourceLocation id() { return BuiltInRegistries.f_256975_.m_7981_(this); }

    /** getDescriptionId */
    public String m_7705_() { ResourceLocation id = id(); return "block." + id.m_135827_() + "." + id.m_135815_(); }

    /** getName */
    public MutableComponent m_49954_() { return Component.m_237115_(m_7705_()); }

    /** asItem */
    @Override public Item m_5456_() { return Item.m_41439_(this); }

    /** getCloneItemStack */
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    /** getId(state): a number standing for the state */
    public static int m_49956_(@Nullable BlockState state) {
        if (state == null) return 0;
        // Ids here are positions in the order stateFor first created each state, not the ids
        // Minecraft gives every state when blocks are registered.
        synchronized (STATE_IDS) { int i = STATE_IDS.indexOf(state); return Math.max(i, 0); }
    }

    /** stateById */
    public static BlockState m_49803_(int id) {
        synchronized (STATE_IDS) { return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.f_50016_.m_49966_(); }
    }

    /** byItem */
    public static Block m_49814_(@Nullable Item item) { return item instanceof BlockItem bi ? bi.m_40614_() : Blocks.f_50016_; }

    /** getDrops(state, level, pos, blockEntity): the block's own item (a plain loot rule) plus a container's contents are not included, as in the game */
    public static List<ItemStack> m_49869_(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be) {
        // Level, position and block entity are ignored and no loot table is read; the fixed rule
        // in drops decides instead, unlike Minecraft.
        return state.m_60734_().drops(state, null);
    }

    /** getDrops(state, level, pos, blockEntity, entity, tool) */
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be, @Nullable Entity entity, ItemStack tool) {
        return state.m_60734_().drops(state, tool);
    }

    /** dropResources(state, level, pos): spawns the drops in the world */
    public static void m_49950_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos) {
        // Unlike Minecraft, spawnAfterBreak is not called afterwards, so breaking the block here
        // yields no experience.
        if (level instanceof ServerLevel sl) for (ItemStack s : m_49869_(state, sl, pos, null)) m_49840_(level, pos, s);
    }

    /** popResource */
    public static void m_49840_(net.minecraft.world.level.Level level, BlockPos pos, ItemStack stack) {
        if (stack.m_41619_() || level.f_46443_) return;
        // The item appears at the block's centre with no random offset and without checking the
        // doTileDrops game rule, both of which Minecraft's popResource applies.
        level.m_7967_(new net.minecraft.world.entity.item.ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
    }

    private static final RandomSource LOOT_RANDOM = RandomSource.m_216327_();

    /**
     * The plain loot rule: nothing when it needs a tool the player lacks (a given, wrong tool);
     * else the vanilla drop for the common blocks (stone gives cobblestone, ores their raw item...),
     * else one of the block's own item.
     */
    protected List<ItemStack> drops(BlockState state, @Nullable ItemStack tool) {
        List<ItemStack> out = new ArrayList<>();
        if (requiresTool && tool != null && !tool.m_41619_() && !tool.m_41735_(state)) return out;
        String id = id().m_135815_();
        if (state.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_)
                && state.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) return out;
        if (state.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61391_)
                && state.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61391_) == net.minecraft.world.level.block.state.properties.BedPart.HEAD) return out;
        RandomSource r = LOOT_RANDOM;
        // No enchantment on the tool is read, so Silk Touch and Fortune change nothing here,
        // unlike Minecraft's loot tables.
        switch (id) {
            case "stone" -> add(out, "cobblestone", 1);
            case "deepslate" -> add(out, "cobbled_deepslate", 1);
            case "grass_block", "podzol", "mycelium", "dirt_path", "farmland", "rooted_dirt" -> add(out, "dirt", 1);
            case "coal_ore", "deepslate_coal_ore" -> add(out, "coal", 1);
            case "iron_ore", "deepslate_iron_ore" -> add(out, "raw_iron", 1);
            case "gold_ore", "deepslate_gold_ore" -> add(out, "raw_gold", 1);
            case "copper_ore", "deepslate_copper_ore" -> add(out, "raw_copper", 2 + r.m_188503_(4));
            case "diamond_ore", "deepslate_diamond_ore" -> add(out, "diamond", 1);
            case "emerald_ore", "deepslate_emerald_ore" -> add(out, "emerald", 1);
            case "lapis_ore", "deepslate_lapis_ore" -> add(out, "lapis_lazuli", 4 + r.m_188503_(6));
            case "redstone_ore", "deepslate_redstone_ore" -> add(out, "redstone", 4 + r.m_188503_(2));
            case "nether_quartz_ore" -> add(out, "quartz", 1);
            case "nether_gold_ore" -> add(out, "gold_nugget", 2 + r.m_188503_(5));
            case "gravel" -> add(out, r.m_188503_(10) == 0 ? "flint" : "gravel", 1);
            case "bookshelf" -> add(out, "book", 3);
            case "clay" -> add(out, "clay_ball", 4);
            case "snow_block" -> add(out, "snowball", 4);
            case "snow" -> add(out, "snowball", 1);
            case "glowstone" -> add(out, "glowstone_dust", 2 + r.m_188503_(3));
            case "melon" -> add(out, "melon_slice", 3 + r.m_188503_(5));
            case "grass", "fern", "tall_grass", "large_fern" -> { if (r.m_188503_(8) == 0) add(out, "wheat_seeds", 1); }
            case "glass", "glass_pane", "ice", "packed_ice", "blue_ice", "cobweb", "fire", "spawner", "budding_amethyst" -> { }
            case "carrots" -> add(out, "carrot", ripe(state) ? 2 + r.m_188503_(4) : 1);
            case "potatoes" -> add(out, "potato", ripe(state) ? 2 + r.m_188503_(4) : 1);
            // Ripe beetroots drop only seeds here; Minecraft also drops a beetroot.
            case "beetroots" -> add(out, "beetroot_seeds", ripe(state) ? 1 + r.m_188503_(3) : 1);
            case "melon_stem" -> add(out, "melon_seeds", 1);
            case "pumpkin_stem" -> add(out, "pumpkin_seeds", 1);
            case "sweet_berry_bush" -> { if (state.m_61143_(SweetBerryBushBlock.f_57244_) > 1) add(out, "sweet_berries", state.m_61143_(SweetBerryBushBlock.f_57244_) - 1); }
            case "wall_torch" -> add(out, "torch", 1);
            case "soul_wall_torch" -> add(out, "soul_torch", 1);
            case "redstone_wall_torch" -> add(out, "redstone_torch", 1);
            case "oak_wall_sign" -> add(out, "oak_sign", 1);
            case "water_cauldron" -> add(out, "cauldron", 1);
            case "cave_air", "air", "water", "lava", "nether_portal" -> { }
            default -> {
                if (id.endsWith("_leaves")) {
                    if (r.m_188503_(20) == 0) add(out, id.replace("_leaves", "_sapling"), 1);
                    if (r.m_188503_(50) == 0) add(out, "stick", 1 + r.m_188503_(2));
                    if (id.equals("oak_leaves") && r.m_188503_(200) == 0) add(out, "apple", 1);
                } else if (id.endsWith("_wall_banner")) {
                    add(out, id.replace("_wall_banner", "_banner"), 1);
                } else if (id.startsWith("potted_")) {
                    add(out, "flower_pot", 1);
                    add(out, id.substring("potted_".length()), 1);
                } else {
                    Item item = m_5456_();
                    if (item != null && item != Items.f_41852_) out.add(new ItemStack(item));
                }
            }
        }
        return out;
    }

    private static boolean ripe(BlockState state) { return state.m_60734_() instanceof CropBlock c && c.m_52307_(state); }

    private static void add(List<ItemStack> out, String item, int count) {
        Item it = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(item));
        if (it != null && it != Items.f_41852_ && count > 0) out.add(new ItemStack(it, count));
    }

    /** canSurvive */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }

    /** use: a player's right click on the block (doors, gates, levers and beds answer) */
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** randomTick (crops grow etc.) */
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    /** isRandomlyTicking */
    public boolean m_6724_(BlockState state) { return false; }

    /** getStateForPlacement-like rotation of a facing-property state */
    public BlockState rotate(BlockState state, Rotation rot) {
        // Minecraft's base rotate returns the state unchanged and leaves turning to each block
        // class; here every direction, axis and rotation property is turned by the same generic
        // rule.
        for (Property<?> p : state.m_61147_()) {
            if (p.m_61709_() == net.minecraft.core.Direction.class) {
                @SuppressWarnings("unchecked") Property<net.minecraft.core.Direction> dp = (Property<net.minecraft.core.Direction>) p;
                net.minecraft.core.Direction turned = rot.m_55954_(state.m_61143_(dp));
                if (dp.m_6908_().contains(turned)) state = state.m_61124_(dp, turned);
            } else if (p.m_61708_().equals("axis") && p.m_61709_() == net.minecraft.core.Direction.Axis.class && (rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90)) {
                @SuppressWarnings("unchecked") Property<net.minecraft.core.Direction.Axis> ap = (Property<net.minecraft.core.Direction.Axis>) p;
                net.minecraft.core.Direction.Axis a = state.m_61143_(ap);
                net.minecraft.core.Direction.Axis b = a == net.minecraft.core.Direction.Axis.X ? net.minecraft.core.Direction.Axis.Z : a == net.minecraft.core.Direction.Axis.Z ? net.minecraft.core.Direction.Axis.X : a;
                if (ap.m_6908_().contains(b)) state = state.m_61124_(ap, b);
            } else if (p.m_61708_().equals("rotation") && p.m_61709_() == Integer.class) {
                @SuppressWarnings("unchecked") Property<Integer> ip = (Property<Integer>) p;
                state = state.m_61124_(ip, Math.floorMod(state.m_61143_(ip) + rot.ordinal() * 4, 16));
            }
        }
        return state;
    }

    @Override public String toString() { return "Block{" + id() + "}"; }
}
