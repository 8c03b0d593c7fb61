// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.standin.Console;

/** A player: profile, inventory (its hands are inventory slots), abilities, menus, messages. */
public abstract class Player extends LivingEntity {
    /** Why a player cannot sleep. */
    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE
    }

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final AbstractContainerMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    protected int f_36078_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        m_20084_(profile.getId());
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
        this.f_36095_ = new AbstractContainerMenu(null, 0) {
            @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
            @Override public boolean m_6875_(Player player) { return true; }
        };
        this.f_36096_ = f_36095_;
    }

    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1)
            .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_);
    }

    public GameProfile m_36316_() { return gameProfile; }
    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public boolean m_7500_() { return abilities.f_35937_; }
    public abstract boolean m_5833_();
    @Override public boolean m_6047_() { return m_6144_() || m_20089_() == Pose.CROUCHING; }
    @Override public boolean m_20163_() { return m_6144_(); }
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    // ---- hands and armour live in the inventory ----
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }
    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.f_41583_;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    // ---- messages (what the player sees) ----
    /** Shows a message in chat, or above the hot bar when actionBar is true. */
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) Console.actionBar(message.getString());
        else Console.chat(message.getString());
    }
    @Override public void m_213846_(Component message) { Console.chat(message.getString()); }

    /** Throws a stack in front of the player. */
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean retainOwnership) {
        if (stack.m_41619_()) return null;
        double yr = Math.toRadians(m_146908_());
        ItemEntity e = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack,
            -Math.sin(yr) * 0.3, 0.1, Math.cos(yr) * 0.3);
        e.m_32010_(40);
        if (retainOwnership) e.m_32052_(m_20148_());
        if (!m_9236_().f_46443_) m_9236_().m_7967_(e);
        return e;
    }
    public boolean m_36356_(ItemStack stack) { return inventory.m_36054_(stack); }

    public void m_6915_() { f_36096_ = f_36095_; }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (abilities.f_35934_ || m_5833_()) return false;
        return super.m_6469_(source, amount);
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.save());
        tag.m_128405_("XpTotal", f_36078_);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Inventory")) inventory.load(tag.m_128469_("Inventory"));
        f_36078_ = tag.m_128451_("XpTotal");
    }
}
