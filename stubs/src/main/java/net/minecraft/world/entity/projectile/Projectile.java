// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Something shot or thrown, by an owner. */
public abstract class Projectile extends Entity {
    @Nullable private UUID ownerId;
    @Nullable private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void m_5602_(@Nullable Entity e) {
        owner = e;
        ownerId = e == null ? null : e.m_20148_();
    }
    /**
     * The game's getOwner also looks the owner up by the stored UUID when no entity is cached;
     * this stub returns only the cached entity, so after loading from a tag it gives null.
     */
    @Nullable public Entity m_19749_() { return owner; }

    /** Flies along (x, y, z) at the given speed, spread by inaccuracy. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len < 1.0E-7) return;
        // Each axis is nudged uniformly within plus or minus 0.0075 × inaccuracy here, while the
        // game draws each axis from a triangular distribution that reaches further.
        double s = 0.0075 * inaccuracy;
        Vec3 v = new Vec3(x / len + (m_217043_().m_188500_() - 0.5) * 2 * s, y / len + (m_217043_().m_188500_() - 0.5) * 2 * s,
            z / len + (m_217043_().m_188500_() - 0.5) * 2 * s);
        m_20334_(v.f_82479_ * velocity, v.f_82480_ * velocity, v.f_82481_ * velocity);
        m_146922_((float) Math.toDegrees(Math.atan2(v.f_82479_, v.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(v.f_82480_, Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_))));
    }

    /** The first living thing (not its owner) the flight from here to there passes through. */
    @Nullable
    protected LivingEntity hitAlong(Vec3 motion) {
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        double x0 = m_20185_(), y0 = m_20186_(), z0 = m_20189_();
        double x1 = x0 + motion.f_82479_, y1 = y0 + motion.f_82480_, z1 = z0 + motion.f_82481_;
        net.minecraft.world.phys.AABB sweep = new net.minecraft.world.phys.AABB(Math.min(x0, x1) - 0.3, Math.min(y0, y1) - 0.3,
            Math.min(z0, z1) - 0.3, Math.max(x0, x1) + 0.3, Math.max(y0, y1) + 0.3, Math.max(z0, z1) + 0.3);
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, sweep,
                e -> e != owner && e.m_6084_())) {
            double d = e.m_20280_(this);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    @Override protected void m_7380_(CompoundTag tag) { if (ownerId != null) tag.m_128362_("Owner", ownerId); }
    @Override protected void m_7378_(CompoundTag tag) { if (tag.m_128403_("Owner")) ownerId = tag.m_128342_("Owner"); }
}
