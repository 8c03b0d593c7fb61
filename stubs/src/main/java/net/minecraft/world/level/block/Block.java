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
            for (Property<?> p : properties) values.put(p, p.first());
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
        return state.m_60734_().drops(state, null);
    }

    /** getDrops(state, level, pos, blockEntity, entity, tool) */
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be, @Nullable Entity entity, ItemStack tool) {
        return state.m_60734_().drops(state, tool);
    }

    /** dropResources(state, level, pos): spawns the drops in the world */
    public static void m_49950_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos) {
        if (level instanceof ServerLevel sl) for (ItemStack s : m_49869_(state, sl, pos, null)) m_49840_(level, pos, s);
    }

    /** popResource */
    public static void m_49840_(net.minecraft.world.level.Level level, BlockPos pos, ItemStack stack) {
        if (stack.m_41619_() || level.f_46443_) return;
        level.m_7967_(new net.minecraft.world.entity.item.ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
    }

    /** The plain loot rule: one of the block's item unless it needs a tool the player lacks, or it has no item. */
    protected List<ItemStack> drops(BlockState state, @Nullable ItemStack tool) {
        List<ItemStack> out = new ArrayList<>();
        if (requiresTool && tool != null && !tool.m_41619_() && !tool.m_41735_(state)) return out;
        Item item = m_5456_();
        if (item != null && item != Items.f_41852_) out.add(new ItemStack(item));
        return out;
    }

    /** canSurvive */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }

    /** randomTick (crops grow etc.) */
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    /** isRandomlyTicking */
    public boolean m_6724_(BlockState state) { return false; }

    /** getStateForPlacement-like rotation of a facing-property state */
    public BlockState rotate(BlockState state, Rotation rot) {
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
