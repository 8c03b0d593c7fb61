// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;

/** A furnace's three slots (0 input, 1 fuel, 2 result); each server tick it burns fuel and cooks by its recipe type. */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    protected int f_58316_;   // litTime
    protected int f_58317_;   // litDuration
    protected int f_58318_;   // cookingProgress
    protected int f_58319_;   // cookingTotalTime

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(type, pos, state, 3);
        this.recipeType = recipeType;
    }

    @Override public void m_142466_(net.minecraft.nbt.CompoundTag tag) {
        super.m_142466_(tag);
        f_58316_ = tag.m_128451_("BurnTime");
        f_58318_ = tag.m_128451_("CookTime");
        f_58319_ = tag.m_128451_("CookTimeTotal");
        // The game sets this from the fuel slot's burn time alone; here it is at least the saved
        // burn time.
        f_58317_ = items[1].m_41619_() ? f_58316_ : Math.max(f_58316_, ForgeHooks.getBurnTime(items[1], recipeType));
    }

    @Override protected void m_183515_(net.minecraft.nbt.CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("BurnTime", f_58316_);
        tag.m_128405_("CookTime", f_58318_);
        // Recipes used, which the game saves for experience, are neither saved nor loaded here.
        tag.m_128405_("CookTimeTotal", f_58319_);
    }

    /** isLit */
    public boolean m_58425_() { return f_58316_ > 0; }

    @SuppressWarnings("unchecked")
    private Optional<AbstractCookingRecipe> recipe() {
        if (f_58857_ == null || items[0].m_41619_()) return Optional.empty();
        return (Optional<AbstractCookingRecipe>) (Optional<?>) f_58857_.m_7465_().m_44015_((RecipeType<AbstractCookingRecipe>) recipeType, this, f_58857_);
    }

    private boolean canBurn(AbstractCookingRecipe r) {
        ItemStack result = r.m_8043_(f_58857_.m_9598_());
        if (result.m_41619_()) return false;
        ItemStack out = items[2];
        if (out.m_41619_()) return true;
        return out.m_41720_() == result.m_41720_() && out.m_41613_() + result.m_41613_() <= out.m_41741_();
    }

    /** One tick of burning and cooking. */
    public void serverTick() {
        boolean wasLit = m_58425_();
        boolean changed = false;
        if (m_58425_()) f_58316_--;
        Optional<AbstractCookingRecipe> r = recipe();
        boolean cookable = r.isPresent() && canBurn(r.get());
        if (!m_58425_() && cookable) {
            ItemStack fuel = items[1];
            int burn = fuel.m_41619_() ? 0 : ForgeHooks.getBurnTime(fuel, recipeType);
            if (burn > 0) {
                f_58316_ = f_58317_ = burn;
                boolean bucket = fuel.m_41720_() == Items.f_42448_;
                fuel.m_41774_(1);
                // Only one fuel item leaves a replacement here; the game gives back any fuel's
                // crafting remainder.
                if (bucket) items[1] = new ItemStack(Items.f_42446_);
                else if (fuel.m_41619_()) items[1] = ItemStack.f_41583_;
                changed = true;
            }
        }
        if (m_58425_() && cookable) {
            f_58319_ = r.get().m_43753_();
            if (++f_58318_ >= f_58319_) {
                f_58318_ = 0;
                ItemStack result = r.get().m_8043_(f_58857_.m_9598_());
                if (items[2].m_41619_()) items[2] = result.m_41777_(); else items[2].m_41769_(result.m_41613_());
                items[0].m_41774_(1);
                if (items[0].m_41619_()) items[0] = ItemStack.f_41583_;
                changed = true;
            }
        } else {
            // Progress resets at once here; the game, when unlit and missing fuel or input, lowers
            // it by 2 per tick.
            f_58318_ = 0;
        }
        if (wasLit != m_58425_() && f_58857_ != null) {
            BlockState st = f_58857_.m_8055_(f_58858_);
            if (st.m_61138_(AbstractFurnaceBlock.f_48684_)) f_58857_.m_7731_(f_58858_, st.m_61124_(AbstractFurnaceBlock.f_48684_, m_58425_()), 3);
        }
        if (changed) m_6596_();
    }
}
