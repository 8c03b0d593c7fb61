// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** Rules for whether one entity may target another: range, sight, a test. */
public class TargetingConditions {
    private final boolean combat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    @Nullable private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) { this.combat = combat; }
    public static TargetingConditions m_148352_() { return new TargetingConditions(true); }
    public static TargetingConditions m_148353_() { return new TargetingConditions(false); }

    public TargetingConditions m_26883_(double range) { this.range = range; return this; }
    public TargetingConditions m_148355_() { this.checkLineOfSight = false; return this; }
    public TargetingConditions m_26888_(@Nullable Predicate<LivingEntity> selector) { this.selector = selector; return this; }
    /**
     * A no-op here; in the game it turns off the visibility scaling of range.
     */
    public TargetingConditions m_148354_() { return this; }

    public boolean m_26885_(@Nullable LivingEntity looker, LivingEntity target) {
        if (looker == target || !target.m_6084_()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (combat && target instanceof Player p && (p.m_5833_() || p.m_7500_())) return false;
        // The game also rejects combat targets the looker may not attack or is allied with.
        if (looker == null) return true;
        if (range > 0) {
            double r = Math.max(range * target.m_20968_(looker), 2.0);
            if (looker.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_()) > r * r) return false;
        }
        if (checkLineOfSight && looker instanceof Mob mob && !mob.m_21574_().m_148306_(target)) return false;
        return true;
    }
}
