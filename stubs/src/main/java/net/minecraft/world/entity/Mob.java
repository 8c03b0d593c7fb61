// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/** A living thing with an AI: goals, target, navigation, move/look/jump controls. */
public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected LookControl f_21365_;
    protected MoveControl f_21342_;
    protected JumpControl f_21343_;
    private final BodyRotationControl bodyRotationControl;
    protected PathNavigation f_21344_;
    private final Sensing sensing;
    protected int f_21364_;
    private LivingEntity target;
    private boolean persistenceRequired, noAi;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final Map<BlockPathTypes, Float> pathfindingMalus = new EnumMap<>(BlockPathTypes.class);
    private Entity leashHolder;
    private long lootTableSeed;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.bodyRotationControl = new BodyRotationControl(this);
        this.f_21344_ = m_6037_(level);
        this.sensing = new Sensing(this);
        for (EquipmentSlot s : EquipmentSlot.values()) dropChances.put(s, 0.085F);
        if (level != null && !level.f_46443_) m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
    }

    protected void m_8099_() {}
    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }

    public LookControl m_21563_() { return f_21365_; }
    public MoveControl m_21566_() { return f_21342_; }
    public JumpControl m_21569_() { return f_21343_; }
    public PathNavigation m_21573_() { return f_21344_; }
    public Sensing m_21574_() { return sensing; }

    /** getViewVector: a mob looks where its look control turns its head (yHeadRot), not where its body points. */
    @Override public net.minecraft.world.phys.Vec3 m_20252_(float partial) {
        double pr = Math.toRadians(m_146909_()), yr = Math.toRadians(-f_20885_);
        double c = Math.cos(pr);
        return new net.minecraft.world.phys.Vec3(Math.sin(yr) * c, -Math.sin(pr), Math.cos(yr) * c);
    }

    // ---- target ----
    @Nullable public LivingEntity m_5448_() { return target; }
    public void m_6710_(@Nullable LivingEntity newTarget) {
        if (newTarget == target) return;
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, newTarget);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }
    public boolean m_6779_(LivingEntity e) { return e.m_6084_(); }

    // ---- ticking ----
    @Override
    public void m_8107_() {
        if (!noAi && !m_9236_().f_46443_) m_6140_();
        super.m_8107_();
    }

    /** The server side of a mob's mind: sensing, target and goal selectors, navigation, controls. */
    protected void m_6140_() {
        sensing.m_26789_();
        if ((f_19797_ + m_19879_()) % 2 == 0 && f_19797_ > 1) {
            f_21346_.m_25373_();
            f_21345_.m_25373_();
        } else {
            f_21346_.m_186081_(false);
            f_21345_.m_186081_(false);
        }
        f_21344_.m_7638_();
        m_8024_();
        f_21342_.m_8126_();
        f_21365_.m_8128_();
        f_21343_.m_8124_();
        bodyRotationControl.m_8121_();
        if (leashHolder != null && (!leashHolder.m_6084_() || leashHolder.m_20280_(this) > 100.0)) m_21455_(true, true);
        if (leashHolder != null && leashHolder.m_20280_(this) > 36.0) {
            f_21344_.m_5624_(leashHolder, 1.0);
        }
    }
    protected void m_8024_() {}

    public void m_21564_(float forward) { f_20902_ = forward; }
    public void m_21570_(float strafe) { f_20900_ = strafe; }
    public void m_21567_(float up) { f_20901_ = up; }
    @Override public void m_7910_(float speed) { super.m_7910_(speed); }

    // ---- attacking ----
    public boolean m_7327_(Entity target) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        // This stub deals only the attack damage attribute, unlike Minecraft, where the hit also
        // adds enchantment damage bonus, knockback and fire aspect.
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hit) m_21335_(target);
        return hit;
    }

    // ---- interaction ----
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!m_6084_()) return InteractionResult.PASS;
        if (leashHolder == player) {
            m_21455_(true, !player.m_150110_().f_35937_);
            return InteractionResult.SUCCESS;
        }
        // Unlike Minecraft, this stub skips leashing with a lead or naming with a name tag before
        // falling back to the mob's own interaction.
        return m_6071_(player, hand);
    }
    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // This stub returns the data unchanged, unlike Minecraft, which also adds a random
        // follow-range bonus and may make the mob left-handed.
        return data;
    }

    // ---- despawning, AI switch ----
    public void m_21530_() { persistenceRequired = true; }
    public boolean m_21532_() { return persistenceRequired; }
    public boolean m_6785_(double distanceSqr) { return true; }
    protected boolean m_8028_() { return false; }
    public void m_21557_(boolean b) { noAi = b; }
    public boolean m_21525_() { return noAi; }

    // ---- equipment drops ----
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public float m_21519_(EquipmentSlot slot) { return dropChances.get(slot); }
    @Override protected boolean shouldDropEquipment(EquipmentSlot slot) { return m_217043_().m_188501_() < m_21519_(slot); }
    @Override public long m_287233_() { return lootTableSeed; }

    // ---- pathfinding costs ----
    public float m_21439_(BlockPathTypes type) { return pathfindingMalus.getOrDefault(type, 0.0F); }
    public void m_21441_(BlockPathTypes type, float malus) { pathfindingMalus.put(type, malus); }

    // ---- leash ----
    @Nullable public Entity m_21524_() { return leashHolder; }
    public boolean m_21523_() { return leashHolder != null; }
    /**
     * The broadcast flag is ignored here, unlike Minecraft, which sends a link packet to clients
     * on the server side.
     */
    public void m_21463_(Entity holder, boolean broadcast) { leashHolder = holder; }
    public void m_21455_(boolean broadcast, boolean dropLead) {
        if (leashHolder == null) return;
        leashHolder = null;
        if (dropLead && !m_9236_().f_46443_) m_19983_(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42655_));
    }
    /**
     * Unlike Minecraft, this stub does not refuse mobs that are enemies; it only checks for an
     * existing leash.
     */
    public boolean m_6573_(Player player) { return !m_21523_(); }

    // ---- save and load ----
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        if (noAi) tag.m_128379_("NoAI", true);
        CompoundTag chances = new CompoundTag();
        // Drop chances are saved in one compound keyed by slot name, unlike Minecraft's separate
        // armor and hand lists, so saves from the two don't match.
        for (Map.Entry<EquipmentSlot, Float> e : dropChances.entrySet()) chances.m_128350_(e.getKey().m_20751_(), e.getValue());
        tag.m_128365_("DropChances", chances);
        if (leashHolder != null) tag.m_128362_("Leash", leashHolder.m_20148_());
    }
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
        if (tag.m_128441_("DropChances")) {
            CompoundTag chances = tag.m_128469_("DropChances");
            for (EquipmentSlot s : EquipmentSlot.values()) if (chances.m_128441_(s.m_20751_())) dropChances.put(s, chances.m_128457_(s.m_20751_()));
        }
    }
}
