package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.goals.FarmCropsGoal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Farm and pen work done out of sight.
 *
 * <p>Fields are tilled, sown, ripened and reaped with direct block writes, frozen water is
 * thawed, and pens are stocked, bred and culled, all in one pass rather than walked through
 * tick by tick.
 */
public final class AbsentFields {

    /** Days between harvests. */
    public static final int DAYS_PER_HARVEST = 4;
    /** Growth stages a day advances a sown crop. */
    public static final int STAGES_PER_DAY = 2;
    /** Meals taken from one beast. */
    public static final int MEALS_PER_BEAST = 3;
    /** Days between births in a pen. */
    public static final int DAYS_PER_BIRTH = 5;
    /** The rows a working hand breaks in a day. */
    public static final int ROWS_PER_FARMER_DAY = 16;
    /** Spacing, in blocks, of the lights posted over thawed water. */
    private static final int TORCH_SPACING = 4;

    private AbsentFields() {}

    // ---- Working ground -------------------------------------------------

    /** Break {@code budget} dirt into farmland, skipping plants we are not pulling up. */
    public static int till(ServerLevel level, BlockPos lo, BlockPos hi, int budget) {
        int done = 0;
        for (BlockPos pos : BlockPos.m_121940_(lo, hi)) {
            // The budget counts tiles turned, not tiles looked at, so a budget of 0 changes
            // nothing.
            if (done >= budget) break;
            if (!level.m_46749_(pos)) continue;
            BlockState soil = level.m_8055_(pos);
            // Only these five soil blocks are turned. Anything else is passed over without using
            // budget.
            if (!soil.m_60713_(Blocks.f_50440_) && !soil.m_60713_(Blocks.f_50493_)
                    && !soil.m_60713_(Blocks.f_50546_) && !soil.m_60713_(Blocks.f_152549_)
                    && !soil.m_60713_(Blocks.f_50599_)) continue;

            BlockPos up = pos.m_7494_();
            BlockState above = level.m_8055_(up);
            // Plants other than crops are pulled up to make room.
            if (above.m_60734_() instanceof BushBlock && !(above.m_60734_() instanceof CropBlock)) {
                level.m_46961_(up, false);
                above = level.m_8055_(up);
            }
            // The soil stays as it is when the block above passes neither check.
            if (!above.m_60795_() && !above.m_247087_()) continue;
            level.m_7731_(pos.m_7949_(), Blocks.f_50093_.m_49966_(), 3);
            done++;
        }
        return done;
    }

    /** Sow up to {@code budget} bare farmland in the region with random seed crops. */
    public static int sow(ServerLevel level, BlockPos lo, BlockPos hi, int budget) {
        int done = 0;
        for (BlockPos pos : BlockPos.m_121940_(lo, hi)) {
            if (done >= budget) break;
            if (!level.m_46749_(pos) || !level.m_8055_(pos).m_60713_(Blocks.f_50093_)) continue;
            BlockPos up = pos.m_7494_();
            BlockState above = level.m_8055_(up);
            if (!above.m_60795_() && !above.m_247087_()) continue;

            // A crop is picked per tile, so one field is sown with a mix from
            // FarmCropsGoal.seedCrops().
            Block[] rows = FarmCropsGoal.seedCrops();
            Block crop = rows[level.m_213780_().m_188503_(rows.length)];
            level.m_7731_(up.m_7949_(), crop.m_49966_(), 3);
            done++;
        }
        return done;
    }

    /**
     * Ripen every sown crop in the region as if {@code days} had passed, in a few direct writes.
     *
     * <p>A fully grown stem instead tries to grow its fruit beside it.
     */
    public static void ripen(ServerLevel level, BlockPos lo, BlockPos hi, int days) {
        for (BlockPos pos : BlockPos.m_121940_(lo, hi)) {
            if (!level.m_46749_(pos)) continue;
            BlockState state = level.m_8055_(pos);

            if (state.m_60734_() instanceof CropBlock crop) {
                if (crop.m_52307_(state)) continue; // already ripe
                // The stage is capped at the crop's top stage. Stage 1 after 3 days is 1 + 6 = 7,
                // then capped.
                int stage = Math.min(crop.m_7419_(),
                        state.m_61143_(ageOf(crop)) + days * STAGES_PER_DAY);
                level.m_7731_(pos.m_7949_(), crop.m_52289_(stage), 2);
            } else if (state.m_60734_() instanceof StemBlock) {
                int stage = state.m_61143_(StemBlock.f_57013_);
                // Stems run to stage 7, and a stem still growing in this pass does not fruit until
                // the next pass. Stage 3 after 1 day becomes 5.
                if (stage < 7) {
                    level.m_7731_(pos.m_7949_(),
                            state.m_61124_(StemBlock.f_57013_, Math.min(7, stage + days * STAGES_PER_DAY)),
                            2);
                } else {
                    growFruit(level, pos.m_7949_(), state);
                }
            }
        }
    }

    /**
     * The stage property a crop counts its season in: the property named {@code age}, or the
     * default crop age property when there is none.
     */
    private static IntegerProperty ageOf(CropBlock crop) {
        for (Property<?> prop : crop.m_49966_().m_61147_()) {
            if ("age".equals(prop.m_61708_()) && prop instanceof IntegerProperty ints) return ints;
        }
        return CropBlock.f_52244_;
    }

    /** A ripened stem grows its fruit into a free neighbour. */
    private static void growFruit(ServerLevel level, BlockPos stem, BlockState state) {
        // Stems of the one compared block grow the first fruit, and every other stem grows the
        // second.
        Block fruit = state.m_60734_() == Blocks.f_50190_ ? Blocks.f_50186_ : Blocks.f_50133_;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos out = stem.m_121945_(side);
            if (!level.m_46749_(out)) continue;
            BlockState free = level.m_8055_(out);
            // The scan stops at the first side holding fruit or the first free side, whichever
            // comes first, so at most one fruit is added per call.
            if (free.m_60713_(fruit)) return; // already fruited this way
            if (!free.m_60795_() && !free.m_247087_()) continue;
            BlockState under = level.m_8055_(out.m_7495_());
            // The fruit needs the block the fields are tilled into, or a block in that tag,
            // beneath it.
            if (!under.m_60713_(Blocks.f_50093_) && !under.m_204336_(BlockTags.f_144274_)) continue;
            level.m_7731_(out, fruit.m_49966_(), 3);
            return;
        }
    }

    // ---- Reaping season --------------------------------------------------

    /**
     * Gather up to {@code budget} wanted items from the ripe crops in the region into
     * {@code sink}, returning how many were put away.
     *
     * <p>A stem fruit is broken; a ripe crop is broken and replanted. Drops that are not wanted,
     * and whatever {@code sink} could not take, are discarded.
     */
    public static int reap(ServerLevel level, BlockPos lo, BlockPos hi, int budget,
                           Predicate<ItemStack> want, Sink sink) {
        int kept = 0;
        for (BlockPos pos : BlockPos.m_121940_(lo, hi)) {
            // The budget is checked before each tile, so one tile's drops can carry kept past it.
            if (kept >= budget) return kept;
            if (!level.m_46749_(pos)) continue;
            BlockState state = level.m_8055_(pos);

            if (FarmCropsGoal.isStemFruit(state.m_60734_())) {
                // The fruit ripens on the stem: take it and leave the stem standing.
                for (ItemStack item : Block.m_49869_(state, level, pos, null)) {
                    if (!want.test(item)) continue;
                    // Only what the sink accepted counts. A drop of 3 with 1 left over adds 2.
                    kept += item.m_41613_() - sink.put(item.m_41720_(), item.m_41613_());
                }
                // The fruit block is removed whether or not anything was kept, and the stem is
                // left standing.
                level.m_7471_(pos.m_7949_(), false);
                continue;
            }

            // Unripe crops are left standing.
            if (state.m_60734_() instanceof CropBlock crop && crop.m_52307_(state)) {
                for (ItemStack item : Block.m_49869_(state, level, pos, null)) {
                    if (!want.test(item)) continue;
                    kept += item.m_41613_() - sink.put(item.m_41720_(), item.m_41613_());
                }
                // The crop is replanted by writing its m_49966_ state over the reaped one.
                level.m_7731_(pos.m_7949_(), crop.m_49966_(), 3);
            }
        }
        return kept;
    }

    /** Where reaped goods are put away, answering how many did not fit. */
    @FunctionalInterface
    public interface Sink {
        /**
         * Returns the count that did not fit, so 0 means everything was stored.
         */
        int put(Item item, int count);
    }

    // ---- Winter passes ---------------------------------------------------

    /**
     * Thaw the ice in the region into water, clear lying snow, and post a fence and torch over
     * dark water every few blocks. Returns how many ice blocks were thawed.
     */
    public static int thaw(ServerLevel level, BlockPos lo, BlockPos hi) {
        // This counts thawed ice only, not torches or cleared snow.
        int lit = 0;
        for (BlockPos pos : BlockPos.m_121940_(lo, hi)) {
            if (!level.m_46749_(pos)) continue;
            BlockState state = level.m_8055_(pos);

            // These two block kinds thaw. Water that is already there also goes on to the torch
            // check.
            boolean near = state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50449_);
            if (!near && !state.m_60713_(Blocks.f_49990_)) {
                // Lying snow is cleared away.
                if (state.m_60713_(Blocks.f_50125_)) level.m_7471_(pos.m_7949_(), false);
                continue;
            }

            BlockPos surface = pos.m_7949_();
            if (near) {
                level.m_7731_(surface, Blocks.f_49990_.m_49966_(), 3);
                lit++;
            }
            // Light is read after thawing, so freshly thawed water can get a post in the same
            // pass. Water with light 10 or more gets none.
            if (level.m_45517_(LightLayer.BLOCK, surface) >= 10) continue;
            // Java's % keeps the sign, but -8 % 4 is still 0, so the grid holds on negative
            // coordinates. A coordinate of -6 is skipped.
            if (surface.m_123341_() % TORCH_SPACING != 0 || surface.m_123343_() % TORCH_SPACING != 0) continue;
            BlockPos head = surface.m_7494_();
            // The post needs both blocks above the water to pass m_247087_ and hold no fluid.
            if (!level.m_8055_(head).m_247087_() || !level.m_8055_(head.m_7494_()).m_247087_()) continue;
            if (!level.m_8055_(head).m_60819_().m_76178_()
                    || !level.m_8055_(head.m_7494_()).m_60819_().m_76178_()) continue;
            level.m_7731_(head, Blocks.f_50132_.m_49966_(), 3);
            level.m_7731_(head.m_7494_(), Blocks.f_50081_.m_49966_(), 3);
        }
        return lit;
    }

    // ---- Breeding season -------------------------------------------------

    /**
     * Fill a pen up to {@code capacity}: free wild adults within reach are walked in first,
     * counted into {@code herdsmen[0]}, then the rest is spawned from the biome's native stock.
     * Returns how many animals were added.
     */
    public static int stock(ServerLevel level, AABB pen, BlockPos home, int capacity,
                            double walls, int[] herdsmen) {
        // Capacity counts every living animal in the pen, young included.
        int held = level.m_6443_(Animal.class, pen, LivingEntity::m_6084_).size();
        if (held >= capacity) return 0;

        // The height is read once at home, and every animal walked in or spawned is placed there,
        // centred on the block.
        int height = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, home).m_123342_();
        int mead = 0;

        // Unleashed wild adults nearby that no mimic has penned are brought in first.
        for (Animal wild : level.m_6443_(Animal.class,
                new AABB(home).m_82400_(walls),
                animal -> animal.m_6084_() && !animal.m_6162_() && animal.m_21524_() == null
                        && !pen.m_82390_(animal.m_20182_())
                        && !PlayerMimic.isPennedByAnyMimic(level, animal))) {
            // herdsmen[0] counts only walked-in animals. Spawned ones add to the return value but
            // not to it, and the array needs at least one slot.
            if (held >= capacity) break;
            wild.m_7678_(home.m_123341_() + 0.5, height, home.m_123343_() + 0.5, wild.m_146908_(), 0.0F);
            held++;
            mead++;
            herdsmen[0]++;
        }

        // Then fill what remains with fresh animals native to this biome.
        List<EntityType<? extends Animal>> herds = nativeStock(level, home);
        while (held < capacity) {
            // herds is never empty, because nativeStock falls back to FARMYARD. Types appear once
            // per weight share, so a uniform pick follows the spawn weights.
            EntityType<? extends Animal> herd = herds.get(level.m_213780_().m_188503_(herds.size()));
            Animal calf = herd.m_20615_(level);
            // A type that yields no entity ends the stocking and leaves the pen short.
            if (calf == null) break;
            calf.m_7678_(home.m_123341_() + 0.5, height, home.m_123343_() + 0.5,
                    level.m_213780_().m_188501_() * 360.0F, 0.0F);
            calf.m_6518_(level, level.m_6436_(home), MobSpawnType.EVENT, null, null);
            level.m_7967_(calf);
            held++;
            mead++;
        }
        return mead;
    }

    /**
     * Breed up to {@code turns} young in a pen: every adult with another adult of its own kind
     * in the pen bears one, until the pen holds {@code capacity}. Returns how many were born.
     */
    public static int breed(ServerLevel level, AABB pen, int capacity, int turns) {
        if (turns <= 0) return 0;
        // Only adults breed, but held counts every living animal against capacity.
        List<Animal> stock = level.m_6443_(Animal.class, pen,
                animal -> animal.m_6084_() && !animal.m_6162_());
        if (stock.isEmpty()) return 0;
        int held = level.m_6443_(Animal.class, pen, LivingEntity::m_6084_).size();

        List<Animal> dyad = new ArrayList<>();
        for (Animal mate : stock) {
            for (Animal other : stock) {
                // Kinds match by class. Each adult with a partner of the same class is listed
                // once, so two cows bear two young and a lone pig bears none.
                if (mate != other && mate.getClass() == other.getClass()) {
                    dyad.add(mate);
                    break;
                }
            }
        }

        int young = 0;
        for (Animal mate : dyad) {
            // Young born here are not in stock, so they cannot breed during this call.
            if (young >= turns || held >= capacity) break;
            // The mate is passed as its own partner.
            AgeableMob kid = mate.m_142606_(level, mate);
            if (kid == null) continue;
            kid.m_6863_(true);
            kid.m_7678_(mate.m_20185_(), mate.m_20186_(), mate.m_20189_(), mate.m_146908_(), 0.0F);
            level.m_7967_(kid);
            young++;
            held++;
        }
        return young;
    }

    /**
     * Butcher adults in a pen until only {@code ceiling} remain, counting kills into
     * {@code herdsmen[0]} and returning how many items {@code sink} took.
     */
    public static int cull(ServerLevel level, AABB pen, int ceiling, PlayerMimic harvester,
                           int[] herdsmen, Sink sink) {
        // Only adults are counted and culled, so young never count toward the ceiling. A ceiling
        // at or below 0 culls every adult.
        List<Animal> kept = new ArrayList<>(level.m_6443_(Animal.class, pen,
                animal -> animal.m_6084_() && !animal.m_6162_()));
        int remaining = kept.size();
        int taken = 0;

        // Beasts are taken in the order the level query returned them.
        for (Animal beast : kept) {
            if (remaining <= ceiling) break;
            taken += butcher(level, beast, harvester, sink);
            // Each kill is counted whether or not anything was taken.
            herdsmen[0]++;
            remaining--;
        }
        return taken;
    }

    /**
     * Kill {@code beast} and put away what falls beside it; whatever {@code sink} cannot take
     * stays on the ground.
     */
    public static int butcher(ServerLevel level, Animal beast, PlayerMimic harvester, Sink sink) {
        // The kill is credited to the harvester when there is one.
        DamageSource by = harvester != null
                ? level.m_269111_().m_269333_(harvester)
                : level.m_269111_().m_287172_();
        beast.m_6469_(by, Float.MAX_VALUE);

        int taken = 0;
        // Every item lying within 3 blocks of the beast's box is collected, including items that
        // were there before the kill.
        for (ItemEntity spill : level.m_45976_(ItemEntity.class,
                beast.m_20191_().m_82400_(3.0))) {
            ItemStack item = spill.m_32055_();
            if (item.m_41619_()) continue;

            int left = sink.put(item.m_41720_(), item.m_41613_());
            taken += item.m_41613_() - left;
            if (left <= 0) {
                spill.m_146870_();
            } else {
                // A partly stored stack is replaced on the same entity by a new stack holding only
                // the remainder.
                spill.m_32045_(new ItemStack(item.m_41720_(), left));
            }
        }
        return taken;
    }

    /**
     * The animals a pen at {@code home} stocks from: the keepable creatures of the local biome,
     * weighted by spawn weight, or the plain farmyard when the biome has none.
     */
    public static List<EntityType<? extends Animal>> nativeStock(ServerLevel level, BlockPos home) {
        List<EntityType<? extends Animal>> herds = new ArrayList<>();
        WeightedRandomList<MobSpawnSettings.SpawnerData> native_ = level
                .m_204166_(home).m_203334_()
                .m_47518_()
                .m_151798_(MobCategory.CREATURE);

        for (MobSpawnSettings.SpawnerData entry : native_.m_146338_()) {
            EntityType<?> type = entry.f_48404_;
            // Only types in KEEPABLE are stocked, whatever else the biome spawns.
            if (!KEEPABLE.contains(type)) continue;
            // Weight by how thick the animal lies on the ground here.
            int share = Math.max(1, entry.m_142631_().m_146281_() / 2);
            // KEEPABLE holds animal types only, so the cast holds.
            @SuppressWarnings("unchecked") EntityType<? extends Animal> animal = (EntityType<? extends Animal>) type;
            for (int i = 0; i < share; i++) herds.add(animal);
        }

        // FARMYARD is a List.of shared by every caller and cannot be changed. The biome list is
        // built fresh on each call.
        return herds.isEmpty() ? FARMYARD : herds;
    }

    private static final Set<EntityType<?>> KEEPABLE = Set.of(
            EntityType.f_20557_,
            EntityType.f_20520_,
            EntityType.f_20510_,
            EntityType.f_20555_,
            EntityType.f_20517_,
            EntityType.f_147035_,
            EntityType.f_20457_,
            EntityType.f_20560_,
            EntityType.f_20466_,
            EntityType.f_20504_
    );

    private static final List<EntityType<? extends Animal>> FARMYARD = List.of(
            EntityType.f_20557_,
            EntityType.f_20520_,
            EntityType.f_20510_,
            EntityType.f_20555_);
}
