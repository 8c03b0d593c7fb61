// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.Nameable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;

/** A thing in the world: position, motion, rotation, box, passengers, name, saved data. */
public abstract class Entity extends CapabilityProvider<Entity> implements Nameable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);
        private final boolean destroy;
        RemovalReason(boolean destroy) { this.destroy = destroy; }
        public boolean m_146965_() { return destroy; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private boolean onGround;
    private RemovalReason removalReason;
    private Component customName;
    private boolean customNameVisible, invisible, noGravity, invulnerable, shiftKeyDown, silent;
    private Pose pose = Pose.STANDING;
    private int remainingFireTicks;
    private int airSupply = 300;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private CompoundTag persistentData;

    public double f_19790_, f_19791_, f_19792_;
    public float f_19859_, f_19860_;
    public int f_19797_;
    public boolean f_19812_, f_19864_, f_19794_, f_19862_, f_19863_;
    public float f_19789_;
    public int f_19802_;
    public final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0, 0, 0);
        this.gatherCapabilities();
    }

    // ---- abstract parts in the game; plain defaults here ----
    protected void m_8097_() {}
    protected void m_7378_(CompoundTag tag) {}
    protected void m_7380_(CompoundTag tag) {}
    public Packet<ClientGamePacketListener> m_5654_() { return null; }

    // ---- identity ----
    public Level m_9236_() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public String m_20149_() { return uuid.toString(); }
    public SynchedEntityData m_20088_() { return f_19804_; }
    public RandomSource m_217043_() { return f_19796_; }
    @Nullable public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public DamageSources m_269291_() { return level.m_269111_(); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public boolean m_20310_(int level) { return false; }

    // ---- position and motion ----
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public double m_20227_(double scale) { return y + m_20206_() * scale; }
    public double m_20188_() { return y + m_20192_(); }
    public float m_20192_() { return m_20206_() * 0.85F; }
    public float m_20206_() { return type == null ? 1.8F : type.height(); }
    public float m_20205_() { return type == null ? 0.6F : type.width(); }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146904_() { return (int) Math.floor(y); }
    public int m_146907_() { return (int) Math.floor(z); }
    public AABB m_20191_() { return bb; }
    public void m_20011_(AABB box) { this.bb = box; }

    public void m_6034_(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        double w = m_20205_() / 2.0;
        this.bb = new AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w);
    }
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19790_ = x; f_19791_ = y; f_19792_ = z;
        m_146922_(yRot); m_146926_(xRot);
    }
    public void m_20035_(BlockPos pos, float yRot, float xRot) {
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, xRot);
    }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public void m_6027_(double x, double y, double z) { m_6021_(x, y, z); }
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void m_5997_(double x, double y, double z) {
        m_20334_(deltaMovement.f_82479_ + x, deltaMovement.f_82480_ + y, deltaMovement.f_82481_ + z);
        f_19812_ = true;
    }
    /** Two entities that overlap push each other apart a little. */
    public void m_7334_(Entity other) {
        if (m_20365_(other) || f_19794_ || other.f_19794_) return;
        double dx = other.x - x, dz = other.z - z, d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        double f = Math.min(1.0, 1.0 / d) * 0.05 / d;
        dx *= f;
        dz *= f;
        if (!m_20160_() && m_6094_()) m_5997_(-dx, 0, -dz);
        if (!other.m_20160_() && other.m_6094_()) other.m_5997_(dx, 0, dz);
    }
    /** Whether the two ride the same vehicle (or one carries the other). */
    public boolean m_20365_(Entity other) {
        // Only one level of riding is checked here; the game compares both root vehicles, so
        // riders anywhere in one stack count as sharing it.
        return other == vehicle || other.vehicle == this || (vehicle != null && vehicle == other.vehicle);
    }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    // ---- rotation ----
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    /**
     * Pitch is clamped to -90..90 on every set here; the game's setter stores any finite value as
     * given and clamps only when turning.
     */
    public void m_146926_(float xRot) { this.xRot = Math.max(-90F, Math.min(90F, xRot)); }
    /**
     * Head yaw is the body yaw here; the game's base entity reports 0, and only living ones keep a
     * separate head yaw.
     */
    public float m_6080_() { return yRot; }
    public void m_5616_(float headYaw) {}
    public void m_5618_(float bodyYaw) {}
    public Vec3 m_20154_() { return m_20252_(1.0F); }
    /**
     * The partial tick is ignored here; the game blends previous and current rotation by it before
     * the same formula.
     */
    public Vec3 m_20252_(float partial) {
        double pr = Math.toRadians(xRot), yr = Math.toRadians(-yRot);
        double c = Math.cos(pr);
        return new Vec3(Math.sin(yr) * c, -Math.sin(pr), Math.cos(yr) * c);
    }
    public Direction m_6350_() {
        Direction[] byYaw = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
        return byYaw[Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4)];
    }

    // ---- distances ----
    public double m_20280_(Entity e) { return m_20275_(e.x, e.y, e.z); }
    public double m_20275_(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_20238_(Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }
    /**
     * One fixed 128-block range applies to every entity here; the game scales the range by the
     * size of the entity's box and a view-scale setting.
     */
    public boolean m_6783_(double distanceSqr) { return distanceSqr < 4096.0 * 4.0; }

    // ---- life ----
    public boolean m_6084_() { return removalReason == null; }
    public boolean m_213877_() { return removalReason != null; }
    @Nullable public RemovalReason m_146911_() { return removalReason; }
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (reason.m_146965_()) invalidateCaps();
        m_8127_();
        for (Entity p : new ArrayList<>(passengers)) p.m_8127_();
    }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    public boolean m_6469_(DamageSource source, float amount) { return false; }
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) { return false; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean b) { invulnerable = b; }
    /**
     * Fire-immune types still count as burning and take damage in m_6075_ here; in the game their
     * fire ticks only wear down faster.
     */
    public boolean m_6060_() { return remainingFireTicks > 0; }
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }
    public void m_20095_() { remainingFireTicks = 0; }
    public int m_20146_() { return airSupply; }
    public void m_20301_(int air) { airSupply = air; }

    /** One game tick (the level calls this 20 times a second). */
    public void m_8119_() { m_6075_(); }

    /** The part of a tick every entity does: remember last position, count, burn. */
    public void m_6075_() {
        f_19790_ = x; f_19791_ = y; f_19792_ = z;
        f_19859_ = yRot; f_19860_ = xRot;
        f_19797_++;
        if (f_19802_ > 0) f_19802_--;
        if (vehicle != null) {
            if (vehicle.m_213877_()) m_8127_();
            else vehicle.positionRider(this);
        }
        if (remainingFireTicks > 0 && m_20069_()) remainingFireTicks = 0;
        if (remainingFireTicks > 0) {
            if (remainingFireTicks % 20 == 0 && level != null && !level.f_46443_) m_6469_(level.m_269111_().m_269387_(), 1.0F);
            remainingFireTicks--;
        }
        // The game tests against the level's bottom height less 64 instead of a fixed -128, and
        // discards a plain entity there rather than killing it.
        if (y < -128) m_6074_();
    }

    /**
     * Moves by the given step with the body's box against the blocks' boxes: up or down first (landing on
     * the highest top below, stopping under a ceiling), then across along x and z, each axis on its own
     * (so it slides along a wall). Standing on the ground it steps up onto a top at most a block higher.
     * Blocks the box already overlaps don't hold it, so a body caught inside one can walk out.
     */
    public void m_6478_(MoverType type, Vec3 step) {
        double dx = step.f_82479_, dy = step.f_82480_, dz = step.f_82481_;
        f_19862_ = false;
        if (f_19794_ || level == null) { m_6034_(x + dx, y + dy, z + dz); return; }
        boolean stepping = onGround;
        double ny = y + dy;
        boolean landed = false;
        if (dy <= 0) {
            double top = highestTop(x, z, y + 1.0E-3, ny - 1.0E-3);
            if (!Double.isNaN(top)) { ny = Math.max(ny, top); landed = true; }
        } else {
            double roof = lowestBottom(x, z, y + m_20206_() - 1.0E-3, ny + m_20206_());
            if (!Double.isNaN(roof)) { ny = Math.min(ny, roof - m_20206_()); deltaMovement = new Vec3(deltaMovement.f_82479_, 0, deltaMovement.f_82481_); }
        }
        if (stepping && dx * dx + dz * dz > 1.0E-6) {   // walking with its feet in a block: it steps up out of it
            double up = stepTop(x, ny, z);
            if (!Double.isNaN(up)) ny = up;
        }
        double nx = x + dx, nz = z;
        if (dx != 0 && boxBlocked(nx, ny, nz)) {
            double up = stepping ? stepTop(nx, ny, nz) : Double.NaN;
            if (!Double.isNaN(up)) ny = up;
            else { nx = face(x, dx); f_19862_ = true; }
        }
        nz = z + dz;
        if (dz != 0 && boxBlocked(nx, ny, nz)) {
            double up = stepping ? stepTop(nx, ny, nz) : Double.NaN;
            if (!Double.isNaN(up)) ny = up;
            else { nz = face(z, dz); f_19862_ = true; }
        }
        if (ny > y + dy && !landed) landed = true;   // stepped up
        if (landed) {
            onGround = true;
            if (f_19789_ > 3.0F) m_142535_(f_19789_, 1.0F, level.m_269111_().m_268989_());
            f_19789_ = 0;
            deltaMovement = new Vec3(deltaMovement.f_82479_, 0, deltaMovement.f_82481_);
        } else {
            onGround = false;
            if (dy < 0) f_19789_ -= (float) dy;
        }
        m_6034_(nx, ny, nz);
    }
    /** The top of a block's box (half a block more for fences, gates and walls); NaN for none (or a ladder). */
    private double topOf(int bx, int by, int bz) {
        BlockPos p = new BlockPos(bx, by, bz);
        net.minecraft.world.level.block.state.BlockState st = level.m_8055_(p);
        net.minecraft.world.phys.shapes.VoxelShape shape = st.m_60812_(level, p);
        if (shape.m_83281_() || st.m_60734_() instanceof net.minecraft.world.level.block.LadderBlock) return Double.NaN;   // a ladder is a thin plate on its wall: a body stands in its cell
        return by + shape.m_83297_(net.minecraft.core.Direction.Axis.Y);
    }
    private int lo(double c) { return (int) Math.floor(c - m_20205_() / 2.0 + 1.0E-7); }
    private int hi(double c) { return (int) Math.floor(c + m_20205_() / 2.0 - 1.0E-7); }
    /** The highest block top under the body's footprint between the two heights (from above), or NaN. */
    private double highestTop(double px, double pz, double from, double to) {
        double best = Double.NaN;
        for (int bx = lo(px); bx <= hi(px); bx++) for (int bz = lo(pz); bz <= hi(pz); bz++)
            for (int by = (int) Math.floor(to) - 1; by <= (int) Math.floor(from); by++) {
                double t = topOf(bx, by, bz);
                if (!Double.isNaN(t) && t <= from && t >= to && !(t <= best)) best = t;
            }
        return best;
    }
    /** The lowest block bottom over the body's footprint between the two heights, or NaN. */
    private double lowestBottom(double px, double pz, double from, double to) {
        for (int by = (int) Math.floor(from); by <= (int) Math.floor(to); by++)
            for (int bx = lo(px); bx <= hi(px); bx++) for (int bz = lo(pz); bz <= hi(pz); bz++)
                if (by >= from && !Double.isNaN(topOf(bx, by, bz))) return by;
        return Double.NaN;
    }
    /** Whether the box at that point overlaps a block's box that it doesn't overlap where it stands now. */
    private boolean boxBlocked(double px, double py, double pz) { return !Double.isNaN(overlapTop(px, py, pz, true)); }
    /** The highest top among the blocks the box overlaps at that point (new ones only, when asked), or NaN. */
    private double overlapTop(double px, double py, double pz, boolean newOnly) {
        double best = Double.NaN, h = m_20206_();
        for (int bx = lo(px); bx <= hi(px); bx++) for (int bz = lo(pz); bz <= hi(pz); bz++)
            for (int by = (int) Math.floor(py) - 1; by <= (int) Math.floor(py + h - 1.0E-7); by++) {
                double t = topOf(bx, by, bz);
                if (Double.isNaN(t) || t <= py + 1.0E-7 || by >= py + h - 1.0E-7) continue;
                if (newOnly && bx >= lo(x) && bx <= hi(x) && bz >= lo(z) && bz <= hi(z) && t > y + 1.0E-7 && by < y + h - 1.0E-7) continue;
                if (!(t <= best)) best = t;
            }
        return best;
    }
    /** The height it steps up to at that point (a top at most a block above its feet, room above), or NaN. */
    private double stepTop(double px, double py, double pz) {
        double top = overlapTop(px, py, pz, false);
        // Any top up to a full block counts as a step here for every body; in the game each entity
        // has its own step height, 0.6 of a block for most mobs.
        if (Double.isNaN(top) || top - py > 1.0 + 1.0E-7 || !Double.isNaN(overlapTop(px, top, pz, false))) return Double.NaN;
        return top;
    }
    /** How far along an axis it goes from c before its box meets the face of the block ahead. */
    private double face(double c, double d) {
        double half = m_20205_() / 2.0;
        if (d > 0) return Math.max(c, Math.floor(c + half + d) - half - 1.0E-4);
        return Math.min(c, Math.floor(c - half + d) + 1 + half + 1.0E-4);
    }
    /** Falls and drifts by its own motion (items, arrows, bobbers). */
    protected void moveByMotion(double gravity, double drag) {
        if (!noGravity) deltaMovement = new Vec3(deltaMovement.f_82479_, deltaMovement.f_82480_ - gravity, deltaMovement.f_82481_);
        m_6478_(MoverType.SELF, deltaMovement);
        double ground = onGround ? 0.6 : 1.0;
        deltaMovement = new Vec3(deltaMovement.f_82479_ * drag * ground, deltaMovement.f_82480_ * drag, deltaMovement.f_82481_ * drag * ground);
    }

    // ---- state flags ----
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean b) { invisible = b; }
    /**
     * No team check here; in the game a player on the same team, when that team may see friendly
     * invisibles, still sees the entity.
     */
    public boolean m_20177_(Player viewer) { return !viewer.m_5833_() && m_20145_(); }
    public float m_278726_() { return m_20206_() + 0.5F; }
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean b) { shiftKeyDown = b; }
    public boolean m_20163_() { return shiftKeyDown; }
    public boolean m_6047_() { return pose == Pose.CROUCHING; }
    public Pose m_20089_() { return pose; }
    public void m_20124_(Pose pose) { this.pose = pose; }
    public boolean m_20067_() { return silent; }
    public void m_20225_(boolean b) { silent = b; }
    /**
     * Water is judged by the block at the feet only; the game measures fluid over the whole box
     * each tick, and its m_20072_ also counts rain and bubble columns.
     */
    public boolean m_20069_() { return level != null && level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_); }
    public boolean m_20072_() { return m_20069_(); }
    public boolean m_20077_() { return level != null && level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13132_); }
    public boolean m_204029_(TagKey<Fluid> fluid) {
        return level != null && level.m_6425_(BlockPos.m_274561_(x, m_20188_(), z)).m_205070_(fluid);
    }
    /** isInWall: the eyes inside a block that stops movement (doors, open or shut, and ladders never suffocate). */
    public boolean m_5830_() {
        if (level == null) return false;
        BlockPos p = BlockPos.m_274561_(x, m_20188_(), z);
        net.minecraft.world.level.block.state.BlockState st = level.m_8055_(p);
        return !(st.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock) && !(st.m_60734_() instanceof net.minecraft.world.level.block.LadderBlock)
            && !st.m_60812_(level, p).m_83281_();
    }
    public boolean m_5829_() { return false; }
    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_142391_() { return true; }
    public boolean m_6052_() { return customNameVisible && customName != null; }

    // ---- names ----
    public Component m_7755_() { return customName != null ? customName : m_6095_().m_20676_(); }
    public Component m_5446_() { return m_7755_(); }
    @Nullable public Component m_7770_() { return customName; }
    public void m_6593_(@Nullable Component name) { this.customName = name; }
    public boolean m_8077_() { return customName != null; }
    public void m_20340_(boolean b) { customNameVisible = b; }
    public boolean m_20151_() { return customNameVisible; }
    /**
     * The game's display name adds team formatting and a hover event; here it is the plain name.
     */
    public Component m_5647_() { return m_5446_(); }
    public void m_213846_(Component message) {}

    // ---- riding ----
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public List<Entity> m_20197_() { return List.copyOf(passengers); }
    @Nullable public Entity m_20202_() { return vehicle; }
    @Nullable public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean m_20329_(Entity mount) { return m_7998_(mount, false); }
    /**
     * None of the game's checks run here (whether the rider may ride, whether the mount takes it,
     * loops of riders), and the rider sits at 0.75 of the mount's height rather than at the
     * mount's riding offset.
     */
    public boolean m_7998_(Entity mount, boolean force) {
        if (mount == this || mount == vehicle) return false;
        m_8127_();
        vehicle = mount;
        mount.passengers.add(this);
        m_6034_(mount.x, mount.y + mount.m_20206_() * 0.75, mount.z);
        return true;
    }
    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }
    public void m_20153_() { for (Entity p : new ArrayList<>(passengers)) p.m_8127_(); }
    protected void positionRider(Entity passenger) {
        passenger.m_6034_(x, y + m_20206_() * 0.75, z);
    }

    // ---- interaction ----
    public SlotAccess m_141942_(int slot) { return SlotAccess.f_147290_; }
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean m_7313_(Entity attacker) { return false; }
    public boolean m_6097_() { return true; }
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (level != null && !silent) level.m_6263_(null, x, y, z, sound, m_5720_(), volume, pitch);
    }
    public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    @Nullable public ItemEntity m_19983_(ItemStack stack) { return m_5552_(stack, 0.0F); }
    @Nullable public ItemEntity m_5552_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level == null || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.m_32010_(10);
        level.m_7967_(item);
        return item;
    }

    // ---- save and load ----
    public CompoundTag m_20240_(CompoundTag tag) {
        // The key layout differs from the game's, which stores position, motion and rotation as
        // lists named Pos, Motion and Rotation and the custom name as JSON text.
        tag.m_128347_("PosX", x); tag.m_128347_("PosY", y); tag.m_128347_("PosZ", z);
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128350_("Yaw", yRot); tag.m_128350_("Pitch", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        tag.m_128365_("ForgeCaps", serializeCaps());
        m_7380_(tag);
        return tag;
    }
    public boolean m_20223_(CompoundTag tag) {
        // Here a killed or discarded entity still saves and one unloaded to its chunk does not; in
        // the game only an entity not removed, or unloaded to its chunk, saves.
        if (removalReason != null && !removalReason.m_146965_()) return false;
        tag.m_128359_("id", EntityType.m_20613_(type).toString());
        m_20240_(tag);
        return true;
    }
    public void m_20258_(CompoundTag tag) {
        m_6034_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"));
        f_19790_ = x; f_19791_ = y; f_19792_ = z;
        deltaMovement = new Vec3(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        yRot = tag.m_128457_("Yaw"); xRot = tag.m_128457_("Pitch");
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) airSupply = tag.m_128451_("Air");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        customName = tag.m_128441_("CustomName") ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData");
        if (tag.m_128441_("ForgeCaps")) deserializeCaps(tag.m_128469_("ForgeCaps"));
        m_7378_(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + String.format("%.2f", x)
            + ", y=" + String.format("%.2f", y) + ", z=" + String.format("%.2f", z) + "]";
    }
}
