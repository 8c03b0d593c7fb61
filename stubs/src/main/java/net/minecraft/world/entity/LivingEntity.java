// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/** Something alive: health, damage and death, equipment, attributes, effects, hands. */
public abstract class LivingEntity extends Entity {
    /** Ground grip: at full input a speed of 0.25 covers 0.175 blocks a tick (3.5 blocks a second). */
    private static final double WALK_FACTOR = 0.7;

    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private float health;
    private boolean dead;
    public int f_20919_;
    public int f_20916_, f_20917_;
    protected float f_20898_;
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public boolean f_20911_;
    public int f_20913_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    protected boolean f_20899_;
    public float f_20900_, f_20901_, f_20902_;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTime, lastHurtMobTime;
    protected Player f_20888_;
    protected int f_20889_;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand useHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private BlockPos sleepingPos;
    private boolean sprinting;
    private float speed;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        for (EquipmentSlot s : EquipmentSlot.values()) equipment.put(s, ItemStack.f_41583_);
        this.health = m_21233_();
    }

    /** The attributes every living thing has. */
    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
            .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    // ---- health ----
    public float m_21223_() { return health; }
    public void m_21153_(float h) { this.health = Math.max(0F, Math.min(h, m_21233_())); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public void m_5634_(float amount) { if (health > 0) m_21153_(health + amount); }
    public boolean m_21224_() { return health <= 0F; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0F; }
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_20147_() || m_9236_().f_46443_ || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_21023_(net.minecraft.world.effect.MobEffects.f_19607_) && source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_)) return false;
        if (amount <= 0F) return false;
        // Just hurt: for half a second only the part of a blow above the last one counts.
        boolean fresh = f_19802_ <= 10;
        if (!fresh) {
            if (amount <= f_20898_) return false;
            if (!actuallyHurt(source, amount - f_20898_)) return false;
            f_20898_ = amount;
        } else {
            if (!actuallyHurt(source, amount)) return false;
            f_20898_ = amount;
            f_19802_ = 20;
            f_20916_ = f_20917_ = 10;
        }
        Entity by = source.m_7639_();
        if (by instanceof LivingEntity attacker) {
            m_6703_(attacker);
            if (by instanceof Player p) { f_20888_ = p; f_20889_ = 100; }
            if (fresh) m_147240_(0.4, attacker.m_20185_() - m_20185_(), attacker.m_20189_() - m_20189_());
        }
        f_19864_ = true;
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** Forge's LivingHurtEvent, then armour and resistance, then the health goes down. */
    protected boolean actuallyHurt(DamageSource source, float amount) {
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        amount = hurt.getAmount();
        // Armour is a flat cut of min(20, armour)/25 here, with no toughness, enchantment
        // protection or absorption. For 8 damage against 10 armour this gives 8 × 0.6 = 4.8. The
        // game takes clamp(10 − 8/2, 2, 20) = 6 and gives 8 × 0.76 = 6.08.
        float armour = Math.min(20F, m_21230_());
        amount = amount * (1F - armour / 25F);
        MobEffectInstance resist = m_21124_(net.minecraft.world.effect.MobEffects.f_19606_);
        if (resist != null) amount *= Math.max(0F, 1F - 0.2F * (resist.m_19564_() + 1));
        if (amount <= 0F) return false;
        m_21153_(health - amount);
        if (source.m_7639_() instanceof LivingEntity attacker) attacker.m_21335_(this);
        return true;
    }

    /** Knocked back away from (dx, dz). */
    public void m_147240_(double strength, double dx, double dz) {
        // Knockback resistance and Forge's knockback event are skipped here, unlike the game,
        // which scales the strength by 1 minus that attribute. With dx 3, dz 4 and strength 0.4,
        // this pushes 0.24 and 0.32 away from the attacker on top of half the old motion.
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0E-4) return;
        Vec3 v = m_20184_();
        m_20334_(v.f_82479_ / 2 - dx / len * strength, m_20096_() ? Math.min(0.4, v.f_82480_ / 2 + strength) : v.f_82480_,
            v.f_82481_ / 2 - dz / len * strength);
    }

    public void m_6667_(DamageSource source) {
        if (dead || m_213877_()) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            // On a cancelled death event the game returns without touching health; this stub also
            // lifts health from 0 to 1.
            if (health <= 0F) m_21153_(1F);
            return;
        }
        dead = true;
        m_20124_(Pose.DYING);
        Entity killer = source.m_7639_();
        if (killer instanceof LivingEntity k) k.m_21335_(this);
        if (!m_9236_().f_46443_) dropAllDeathLoot(source);
    }

    protected void dropAllDeathLoot(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        if (!m_6162_()) dropFromLootTable(source, drops);
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack st = equipment.get(s);
            if (!st.m_41619_() && shouldDropEquipment(s)) {
                drops.add(new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), st));
                equipment.put(s, ItemStack.f_41583_);
            }
        }
        // Looting is always passed as 0 here, and the doMobLoot game rule is not checked, unlike
        // the game.
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, f_20889_ > 0))) {
            for (ItemEntity e : drops) m_9236_().m_7967_(e);
        }
    }
    protected boolean shouldDropEquipment(EquipmentSlot slot) { return false; }

    /** The kind's loot table (entities/cow...), rolled for a death by the given source. */
    protected void dropFromLootTable(DamageSource source, List<ItemEntity> into) {
        if (!(m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) || sl.m_7654_() == null) return;
        net.minecraft.resources.ResourceLocation id = m_5743_();
        if (id == null) return;
        var table = sl.m_7654_().m_278653_().m_278676_(id);
        var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(sl)
            .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81455_, this)
            .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81460_, m_20182_())
            .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81457_, source)
            .m_287289_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81458_, source.m_7639_())
            .m_287289_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81459_, source.m_7640_())
            .m_287235_(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.f_81415_);
        table.m_287276_(params, m_287233_(), stack -> into.add(new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack)));
    }
    public long m_287233_() { return 0L; }

    protected void tickDeath() {
        if (++f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // Jump Boost does not shorten the fall here, and no Forge LivingFallEvent is posted; the
        // game first subtracts amplifier + 1 from the distance. A 5.5-block fall at multiplier 1
        // gives ceil(2.5) = 3 damage.
        int dmg = (int) Math.ceil((fallDistance - 3.0F) * multiplier);
        if (dmg <= 0) return false;
        m_6469_(source, dmg);
        return true;
    }

    // ---- ticking ----
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_21224_()) { tickDeath(); return; }
        if (f_20916_ > 0) f_20916_--;
        if (f_20889_ > 0 && --f_20889_ == 0) f_20888_ = null;
        tickEffects();
        tickAir();
        tickUsingItem();
        applyEquipmentChanges();
        m_8107_();
        m_21203_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
    }

    /** Air runs out with the head under water (not with water breathing); then drowning hurts. */
    private void tickAir() {
        if (m_9236_().f_46443_) return;
        if (m_20077_()) {
            m_20254_(15);
            m_6469_(m_269291_().m_269233_(), 4.0F);
        }
        if (m_204029_(net.minecraft.tags.FluidTags.f_13131_) && !m_21023_(net.minecraft.world.effect.MobEffects.f_19608_)) {
            m_20301_(m_20146_() - 1);
            if (m_20146_() <= -20) {
                m_20301_(0);
                m_6469_(m_269291_().m_269063_(), 2.0F);
            }
        } else if (m_20146_() < 300) {
            m_20301_(Math.min(300, m_20146_() + 4));
        }
    }

    /** Moves by the wanted motion and gravity; Mobs steer first. */
    public void m_8107_() {
        if (m_20159_()) return;   // a rider goes where its mount goes
        if (m_6107_()) { f_20900_ = f_20902_ = 0; }
        Vec3 v = m_20184_();
        double vy = v.f_82480_;
        if (f_20899_ && m_20096_()) { vy = m_6118_(); f_20899_ = false; }
        boolean slowFall = vy <= 0 && m_21023_(net.minecraft.world.effect.MobEffects.f_19591_);
        if (slowFall) f_19789_ = 0;
        if (!m_20068_() && !m_20096_()) vy -= slowFall ? 0.01 : 0.08;
        if (m_20069_()) vy = Math.max(vy, -0.1) * m_6108_();
        double yr = Math.toRadians(m_146908_());
        double walk = m_6113_() * WALK_FACTOR;
        double wx = (-Math.sin(yr) * f_20902_ + Math.cos(yr) * f_20900_) * walk;
        double wz = (Math.cos(yr) * f_20902_ + Math.sin(yr) * f_20900_) * walk;
        m_6478_(MoverType.SELF, new Vec3(v.f_82479_ + wx, vy, v.f_82481_ + wz));
        // Ground drag is fixed at 0.546 (0.6 × 0.91), so ice acts like any other block; the game
        // uses the friction of the block underfoot.
        double drag = m_20096_() ? 0.546 : 0.91;
        m_20334_(v.f_82479_ * drag, m_20096_() ? 0 : vy * 0.98, v.f_82481_ * drag);
        f_267362_.m_267566_((float) Math.sqrt(wx * wx + wz * wz) * 4F, 0.4F);
        if (!m_9236_().f_46443_) {
            for (Entity e : m_9236_().m_6249_(this, m_20191_(), e -> e.m_6094_())) m_7324_(e);
        }
        f_20902_ *= 0.98F; f_20900_ *= 0.98F;
    }

    /** Ground speed per tick while walking forward at full input. */
    public float m_6113_() { return speed; }
    public void m_7910_(float speed) { this.speed = speed; }
    protected float m_6118_() {
        MobEffectInstance jump = m_21124_(net.minecraft.world.effect.MobEffects.f_19603_);
        return 0.42F + (jump == null ? 0F : 0.1F * (jump.m_19564_() + 1));
    }
    protected float m_6108_() { return 0.8F; }
    protected boolean m_6107_() { return m_21224_() || m_5803_(); }
    public void m_6862_(boolean jumping) { f_20899_ = jumping; }
    public boolean m_6147_() {
        return m_9236_().m_8055_(m_20183_()).m_204336_(net.minecraft.tags.BlockTags.f_13082_);
    }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean b) { sprinting = b; }
    protected void m_7324_(Entity other) { other.m_7334_(this); }
    @Override public boolean m_6094_() { return m_6084_() && !m_6147_(); }

    // ---- rotation ----
    @Override public float m_6080_() { return f_20885_; }
    @Override public void m_5616_(float yaw) { f_20885_ = yaw; }
    @Override public void m_5618_(float yaw) { f_20883_ = yaw; }

    // ---- sight ----
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = m_146892_(), to = other.m_146892_();
        double dist = Math.sqrt(from.m_82557_(to));
        if (dist > 128.0) return false;
        return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }
    public double m_20968_(@Nullable Entity looker) {
        double d = 1.0;
        if (m_20163_()) d *= 0.8;
        // Invisibility gives a flat 0.07 here; the game uses 0.7 × the armour cover, with cover at
        // least 0.1.
        if (m_20145_()) d *= 0.07;
        return d;
    }
    public boolean m_6162_() { return false; }
    public boolean m_5789_() { return false; }
    public MobType m_6336_() { return MobType.f_21640_; }

    // ---- attributes ----
    public AttributeMap m_21204_() { return attributes; }
    public net.minecraft.resources.ResourceLocation m_5743_() { return m_6095_().m_20677_(); }
    @Nullable public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }
    public double m_21172_(Attribute attribute) { return attributes.m_22185_(attribute); }

    // ---- effects ----
    public boolean m_7292_(MobEffectInstance effect) { return m_147207_(effect, null); }
    public boolean m_147207_(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectInstance old = effects.get(effect.m_19544_());
        if (old == null) {
            effects.put(effect.m_19544_(), new MobEffectInstance(effect));
            effect.m_19544_().onAdded(this, effect.m_19564_());
            return true;
        }
        return old.m_19558_(effect);
    }
    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance gone = effects.remove(effect);
        if (gone != null) effect.onRemoved(this, gone.m_19564_());
        return gone != null;
    }
    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        for (MobEffect e : new ArrayList<>(effects.keySet())) m_21195_(e);
        return any;
    }
    @Nullable public MobEffectInstance m_21124_(MobEffect effect) { return effects.get(effect); }
    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }
    public Collection<MobEffectInstance> m_21220_() { return effects.values(); }
    public Map<MobEffect, MobEffectInstance> m_21221_() { return effects; }
    protected void tickEffects() {
        for (MobEffectInstance e : new ArrayList<>(effects.values())) {
            if (!e.m_19552_(this)) m_21195_(e.m_19544_());
        }
    }

    // ---- equipment and hands ----
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);

    /** Items worn or held bring their attribute modifiers (a sword's damage, armour points). */
    protected void applyEquipmentChanges() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = m_6844_(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            // Stacks are compared by identity, so a stack changed in place is not seen, and no
            // Forge LivingEquipmentChangeEvent is posted; the game compares stack contents.
            if (now == before) continue;
            if (!before.m_41619_()) {
                before.m_41638_(slot).forEach((attr, mod) -> {
                    AttributeInstance inst = m_21051_(attr);
                    if (inst != null) inst.m_22130_(mod);
                });
            }
            if (!now.m_41619_()) {
                now.m_41638_(slot).forEach((attr, mod) -> {
                    AttributeInstance inst = m_21051_(attr);
                    if (inst != null && !inst.m_22109_(mod)) inst.m_22125_(mod);
                });
            }
            lastEquipment.put(slot, now);
        }
        if (health > m_21233_()) m_21153_(m_21233_());
    }

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.get(slot); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); }
    public Iterable<ItemStack> m_6168_() {
        return List.of(equipment.get(EquipmentSlot.FEET), equipment.get(EquipmentSlot.LEGS),
            equipment.get(EquipmentSlot.CHEST), equipment.get(EquipmentSlot.HEAD));
    }
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public boolean m_21093_(java.util.function.Predicate<ItemStack> test) { return test.test(m_21205_()) || test.test(m_21206_()); }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    /** The armour slot an item goes to when worn, else the main hand. */
    public static EquipmentSlot m_147233_(ItemStack stack) {
        // Only ArmorItem is placed here; the game also sends shields to the off hand and other
        // wearables, such as elytra and heads, to their slots.
        if (stack.m_41720_() instanceof ArmorItem armour) return armour.m_40402_();
        return EquipmentSlot.MAINHAND;
    }

    public void m_6674_(InteractionHand hand) { m_21011_(hand, false); }
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        if (!f_20911_ || f_20913_ >= 3 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }
    public void m_21203_() {
        // The swing always lasts 6 ticks here, and m_21011_ ignores updateSelf and sends nothing;
        // in the game Haste shortens the swing and Mining Fatigue lengthens it.
        if (f_20911_ && ++f_20913_ >= 6) { f_20913_ = 0; f_20911_ = false; }
        else if (!f_20911_) f_20913_ = 0;
    }

    public void m_6672_(InteractionHand hand) {
        ItemStack st = m_21120_(hand);
        if (st.m_41619_() || m_6117_() || st.m_41779_() <= 0) return;
        useItem = st;
        useHand = hand;
        useItemRemaining = st.m_41779_();
    }
    /** Counts the use down; at the end the item does its thing (food is eaten) and the hand gets what is left. */
    private void tickUsingItem() {
        if (!m_6117_()) return;
        // Any other stack object in the hand stops the use here, where the game needs only the
        // same item; the per-tick use hook and Forge's finish event are skipped.
        if (m_21120_(useHand) != useItem) { m_5810_(); return; }
        if (--useItemRemaining <= 0 && !m_9236_().f_46443_) {
            ItemStack used = useItem;
            m_5810_();
            m_21008_(useHand, used.m_41671_(m_9236_(), this));
        }
    }
    public boolean m_6117_() { return !useItem.m_41619_(); }
    public InteractionHand m_7655_() { return useHand; }
    public ItemStack m_21211_() { return useItem; }
    public int m_21212_() { return useItemRemaining; }
    public void m_5810_() { useItem = ItemStack.f_41583_; useItemRemaining = 0; }
    public boolean m_21254_() { return false; }

    // ---- who hurt whom ----
    @Nullable public LivingEntity m_21188_() { return lastHurtByMob; }
    public void m_6703_(@Nullable LivingEntity by) { lastHurtByMob = by; lastHurtByMobTime = f_19797_; }
    public int m_21213_() { return lastHurtByMobTime; }
    @Nullable public LivingEntity m_21214_() { return lastHurtMob; }
    public int m_21215_() { return lastHurtMobTime; }
    public void m_21335_(Entity e) {
        if (e instanceof LivingEntity l) { lastHurtMob = l; lastHurtMobTime = f_19797_; }
    }
    public void m_6598_(@Nullable Player p) { f_20888_ = p; f_20889_ = f_19797_; }
    public boolean m_7327_(Entity target) { m_21335_(target); return false; }

    // ---- sleeping ----
    public void m_5802_(BlockPos bed) {
        if (m_20159_()) m_8127_();
        sleepingPos = bed;
        m_20124_(Pose.SLEEPING);
        m_6034_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.6875, bed.m_123343_() + 0.5);
        m_20256_(Vec3.f_82478_);
    }
    public boolean m_5803_() { return sleepingPos != null; }
    public void m_5796_() {
        if (sleepingPos == null) return;
        BlockPos bed = sleepingPos;
        sleepingPos = null;
        m_20124_(Pose.STANDING);
        m_6034_(bed.m_123341_() + 0.5, bed.m_123342_() + 1.0, bed.m_123343_() + 0.5);
    }
    public Optional<BlockPos> m_21257_() { return Optional.ofNullable(sleepingPos); }
    public void m_21250_(BlockPos pos) { sleepingPos = pos; }

    // ---- save and load ----
    public void m_7380_(CompoundTag tag) {
        // The saved layout differs from the game's, which stores ActiveEffects as a list and a
        // mob's equipment under ArmorItems and HandItems.
        tag.m_128350_("Health", health);
        tag.m_128405_("HurtTime", f_20916_);
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack st = equipment.get(s);
            if (!st.m_41619_()) tag.m_128365_("Equip." + s.m_20751_(), st.m_41739_(new CompoundTag()));
        }
        CompoundTag fx = new CompoundTag();
        for (MobEffectInstance e : effects.values()) fx.m_128365_(e.m_19544_().m_19481_(), e.m_19555_(new CompoundTag()));
        if (!effects.isEmpty()) tag.m_128365_("ActiveEffects", fx);
        tag.m_128365_("Attributes", attributes.save());
    }
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Attributes")) attributes.load(tag.m_128469_("Attributes"));
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        f_20916_ = tag.m_128451_("HurtTime");
        for (EquipmentSlot s : EquipmentSlot.values()) {
            String key = "Equip." + s.m_20751_();
            equipment.put(s, tag.m_128441_(key) ? ItemStack.m_41712_(tag.m_128469_(key)) : ItemStack.f_41583_);
        }
        effects.clear();
        if (tag.m_128441_("ActiveEffects")) {
            CompoundTag fx = tag.m_128469_("ActiveEffects");
            for (String id : fx.m_128431_()) {
                MobEffectInstance e = MobEffectInstance.m_19560_(fx.m_128469_(id));
                if (e != null) effects.put(e.m_19544_(), e);
            }
        }
    }
}
