// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with values for its properties. One object per combination (see Block.stateFor), so == compares. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    /** getBlock */
    public Block m_60734_() { return block; }
    /** is(Block) */
    public boolean m_60713_(Block b) { return block == b; }
    /** is(TagKey) */
    public boolean m_204336_(TagKey<Block> tag) { return BuiltInRegistries.f_256975_.isIn(tag, block); }
    /** isAir */
    public boolean m_60795_() { return block instanceof AirBlock; }
    /** canBeReplaced */
    public boolean m_247087_() { return block.replaceable || m_60795_(); }
    /** isSolid */
    public boolean m_280296_() { return block.solid; }
    /** canOcclude */
    public boolean m_60815_() { return block.solid; }
    /** isRedstoneConductor */
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return block.solid; }
    /** isFaceSturdy */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return block.solid; }
    /** blocksMotion */
    public boolean m_280555_() { return block.collides && !m_60795_(); }
    /** getDestroySpeed */
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.destroyTime; }
    /** requiresCorrectToolForDrops */
    public boolean m_60834_() { return block.requiresTool; }
    /** getLightEmission */
    public int m_60791_() { return block.lightEmission; }
    /** getSoundType */
    public SoundType m_60827_() { return block.soundType; }
    /** getFluidState */
    public FluidState m_60819_() {
        if (block instanceof LiquidBlock lb) return lb.fluid().m_76145_();
        if (values.containsKey(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61362_)
                && Boolean.TRUE.equals(values.get(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61362_))) {
            return Fluids.f_76193_.m_76145_();
        }
        return Fluids.f_76191_.m_76145_();
    }
    /** getCollisionShape */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        if (!block.collides || m_60795_()) return Shapes.m_83040_();
        boolean opening = block instanceof net.minecraft.world.level.block.DoorBlock || block instanceof net.minecraft.world.level.block.FenceGateBlock;
        // An open door has no collision here; in the game it keeps a thin panel on one side.
        if (opening && Boolean.TRUE.equals(values.get(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61446_))) return Shapes.m_83040_();
        // fences, gates and walls stand a block and a half high: nothing steps onto them
        boolean tall = block instanceof net.minecraft.world.level.block.FenceBlock || block instanceof net.minecraft.world.level.block.FenceGateBlock
            || m_204336_(net.minecraft.tags.BlockTags.f_13032_);
        if (block instanceof net.minecraft.world.level.block.ChestBlock) return CHEST;
        // Every other colliding block, slabs and stairs included, gets a full cube, unlike the
        // game's per-block shapes.
        return tall ? TALL : Shapes.m_83144_();
    }
    private static final VoxelShape TALL = Shapes.m_83064_(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1.5, 1));
    /** a chest stands a sixteenth in from its cell's sides and is 14/16 high */
    private static final VoxelShape CHEST = Shapes.m_83064_(new net.minecraft.world.phys.AABB(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375));
    /** getShape */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return m_60795_() ? Shapes.m_83040_() : Shapes.m_83144_(); }
    /** canSurvive */
    public boolean m_60710_(LevelReader level, BlockPos pos) { return block.m_7898_(this, level, pos); }
    /** rotate */
    public BlockState m_60717_(Rotation rot) { return block.rotate(this, rot); }
    /** isRandomlyTicking */
    public boolean m_60823_() { return block.m_6724_(this); }

    /** isPathfindable */
    public boolean m_60647_(BlockGetter level, BlockPos pos, net.minecraft.world.level.pathfinder.PathComputationType type) {
        return switch (type) {
            // Land and air pass only through an empty collision shape, and any fluid passes for
            // water, lava too; the game's default tests for a shape short of a full block and for
            // water.
            case LAND -> m_60812_(level, pos).m_83281_();
            case WATER -> !m_60819_().m_76178_();
            case AIR -> m_60812_(level, pos).m_83281_();
        };
    }

    /** getDrops(loot params): the block's plain loot with the given tool */
    public List<net.minecraft.world.item.ItemStack> m_287290_(net.minecraft.world.level.storage.loot.LootParams.Builder params) {
        net.minecraft.world.item.ItemStack tool = params.m_287159_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81463_);
        return Block.m_49874_(this, params.m_287258_(), BlockPos.f_121853_, null, null, tool == null ? net.minecraft.world.item.ItemStack.f_41583_ : tool);
    }

    /** Forge: experience dropped when mined (ores) */
    public int getExpDrop(LevelReader level, net.minecraft.util.RandomSource random, BlockPos pos, int fortune, int silkTouch) {
        if (silkTouch > 0) return 0;
        String id = block.id().m_135815_();
        if (id.endsWith("coal_ore")) return random.m_188503_(3);
        if (id.endsWith("diamond_ore") || id.endsWith("emerald_ore")) return 3 + random.m_188503_(5);
        if (id.endsWith("lapis_ore") || id.endsWith("quartz_ore")) return 2 + random.m_188503_(4);
        if (id.endsWith("redstone_ore")) return 1 + random.m_188503_(5);
        return 0;
    }

    /** use */
    public net.minecraft.world.InteractionResult m_60664_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    /** getValue */
    public <T extends Comparable<T>> T m_61143_(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return p.m_61709_().cast(v);
    }
    /** getOptionalValue */
    public <T extends Comparable<T>> Optional<T> m_61145_(Property<T> p) {
        Comparable<?> v = values.get(p);
        return v == null ? Optional.empty() : Optional.of(p.m_61709_().cast(v));
    }
    /** setValue: a property the block does not declare is added to the state (lenient; the game would refuse) */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V value) {
        if (value == null) throw new IllegalArgumentException("null value for " + p);
        if (value.equals(values.get(p))) return this;
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(p, value);
        return block.stateFor(next);
    }
    /** trySetValue */
    public <T extends Comparable<T>, V extends T> BlockState m_263224_(Property<T> p, V value) { return m_61138_(p) ? m_61124_(p, value) : this; }
    /** cycle */
    public <T extends Comparable<T>> BlockState m_61122_(Property<T> p) {
        List<T> all = List.copyOf(p.m_6908_());
        T now = m_61143_(p);
        return m_61124_(p, all.get((all.indexOf(now) + 1) % all.size()));
    }
    /** hasProperty */
    public boolean m_61138_(Property<?> p) { return values.containsKey(p); }
    /** getProperties */
    public Collection<Property<?>> m_61147_() { return values.keySet(); }
    /** getValues */
    public Map<Property<?>, Comparable<?>> m_61148_() { return values; }

    @Override public String toString() {
        // Starts with the bare block id, where the game prints Block{id}.
        StringBuilder sb = new StringBuilder(String.valueOf(block.id()));
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().m_61708_()).append('=').append(name(e.getKey(), e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.m_6940_((T) v); }
}
