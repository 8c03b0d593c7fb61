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
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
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
        // The game's inventory menu holds crafting, armour and inventory slots; this one has none,
        // and shift-clicking moves nothing.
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
    @Override public boolean m_6094_() { return !m_5833_() && super.m_6094_(); }
    @Override public boolean m_6047_() { return m_6144_() || m_20089_() == Pose.CROUCHING; }
    @Override public boolean m_20163_() { return m_6144_(); }
    /**
     * Always the right arm; the game reads the player's chosen main hand.
     */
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
        // Throw speed follows the yaw alone; the game also counts the pitch and adds a small
        // random spread.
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
    /** openMenu: only a server's player opens menus */
    public java.util.OptionalInt m_5893_(@javax.annotation.Nullable net.minecraft.world.MenuProvider provider) { return java.util.OptionalInt.empty(); }
    @Override protected void dropFromLootTable(DamageSource source, java.util.List<ItemEntity> into) {}

    // ---- sleeping in a bed ----
    private int sleepCounter;

    /**
     * Stand-in for the game's startSleepInBed: Forge's PlayerSleepInBedEvent may refuse; else only at
     * night and next to the bed. Returns why not, or null when the player now sleeps.
     */
    @Nullable
    public BedSleepingProblem startSleepInBed(BlockPos bed) {
        PlayerSleepInBedEvent event = new PlayerSleepInBedEvent(this, java.util.Optional.of(bed));
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResultStatus() != null) return event.getResultStatus();
        // Dimension, obstruction and nearby-monster checks are left out, so NOT_POSSIBLE_HERE,
        // OBSTRUCTED and NOT_SAFE only come from the event.
        if (m_5803_() || !m_6084_()) return BedSleepingProblem.OTHER_PROBLEM;
        if (m_9236_().m_46461_()) return BedSleepingProblem.NOT_POSSIBLE_NOW;
        if (m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5) > 9.0) return BedSleepingProblem.TOO_FAR_AWAY;
        // Unlike the game's server player, this sets no respawn point at the bed.
        m_5802_(bed);
        sleepCounter = 0;
        return null;
    }
    /** Gets up: Forge's PlayerWakeUpEvent, then out of the bed. */
    public void m_6145_(boolean wakeImmediately, boolean updateLevel) {
        if (!m_5803_()) return;
        MinecraftForge.EVENT_BUS.post(new PlayerWakeUpEvent(this, wakeImmediately, updateLevel));
        BlockPos bed = m_21257_().orElse(null);
        if (bed != null && !m_9236_().f_46443_ && m_9236_().m_8055_(bed).m_60734_() instanceof net.minecraft.world.level.block.BedBlock b) {
            b.setOccupied(m_9236_(), bed, false);
        }
        m_5796_();
        sleepCounter = wakeImmediately ? 0 : 100;
    }
    public boolean m_36318_() { return m_5803_() && sleepCounter >= 100; }
    public int m_36317_() { return sleepCounter; }

    // ---- ticking ----
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        if (m_5803_()) {
            if (sleepCounter < 100) sleepCounter++;
            if (!m_9236_().f_46443_ && m_9236_().m_46461_()) m_6145_(false, true);
        } else if (sleepCounter > 0 && ++sleepCounter >= 110) {
            sleepCounter = 0;
        }
        super.m_8119_();
        if (f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) m_6915_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }
    /** Players are moved by their owner (the launcher's "tp"), not by an AI; they still fall. */
    @Override
    public void m_8107_() {
        inventory.tick();
        f_20902_ = 0F;
        f_20900_ = 0F;
        if (!m_150110_().f_35935_) super.m_8107_();
    }

    // ---- hands on entities ----
    /** Right-click on an entity: Forge's event, the entity's own answer, then the held item's. */
    public InteractionResult m_36157_(Entity target, InteractionHand hand) {
        if (m_5833_()) return InteractionResult.PASS;
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        InteractionResult r = target.m_6096_(this, hand);
        if (r.m_19077_()) return r;
        ItemStack held = m_21120_(hand);
        if (!held.m_41619_() && target instanceof LivingEntity living) {
            InteractionResult used = held.m_41647_(this, living, hand);
            // A creative player's stack is not restored to its count after use, as the game does.
            if (used.m_19077_()) {
                if (held.m_41619_() && !m_7500_()) m_21008_(hand, ItemStack.f_41583_);
                return used;
            }
        }
        return InteractionResult.PASS;
    }

    /** Left-click on an entity: hits it with the attack damage of the hand (the held item's modifiers counted). */
    public void m_5706_(Entity target) {
        if (m_5833_() || !target.m_6097_()) return;
        applyEquipmentChanges();
        // Plain attribute damage: no cooldown scaling, critical hit, sweep, knockback or Forge
        // attack event, unlike the game.
        float damage = (float) m_21133_(Attributes.f_22281_);
        m_6674_(InteractionHand.MAIN_HAND);
        if (target.m_6469_(m_269291_().m_269075_(this), damage)) m_21335_(target);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Invulnerability blocks every source here; in the game some sources, such as the void,
        // still hurt.
        if (abilities.f_35934_ || m_5833_()) return false;
        return super.m_6469_(source, amount);
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The game stores the inventory as a list, with the held slot under SelectedItemSlot; this
        // layout differs.
        tag.m_128365_("Inventory", inventory.save());
        tag.m_128405_("XpTotal", f_36078_);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Inventory")) inventory.load(tag.m_128469_("Inventory"));
        f_36078_ = tag.m_128451_("XpTotal");
    }
}
