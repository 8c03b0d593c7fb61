package com.lannoto.insanitywithothers.common.entity.social;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.vehicle.Boat;

/**
 * What riding gives a Mimic: speed, armour, courage and sight, derived from
 * the vehicle it is riding.
 */
public final class MountEffect {

    /**
     * This single shared instance is returned for "no effect"; all its fields are zero.
     */
    public static final MountEffect NONE = new MountEffect(0.0, 0.0, 0, 0.0);

    /** Travel-speed bonus in percent. */
    public final double speedPct;
    /** Flat armour points. */
    public final double armor;
    /** Courage modifier. */
    public final int courage;
    /** Sight bonus. */
    public final double sight;

    private MountEffect(double speedPct, double armor, int courage, double sight) {
        this.speedPct = speedPct;
        this.armor = armor;
        this.courage = courage;
        this.sight = sight;
    }

    public boolean isNothing() {
        // Exact zero comparisons; any non-zero field, however small, counts as an effect.
        return speedPct == 0 && armor == 0 && courage == 0 && sight == 0;
    }

    /** Derive the effect of the entity being ridden. Horses give speed,
     *  courage, sight and their armour attribute (pack animals less);
     *  boats give sight only; anything else is {@link #NONE}. */
    public static MountEffect of(Entity vehicle) {
        if (vehicle == null) return NONE;
        if (vehicle instanceof AbstractHorse horse) {
            // Chested horses count as pack animals and get the smaller bonuses.
            boolean pack = horse instanceof AbstractChestedHorse;
            double armour = 0;
            try {
                AttributeInstance attr = horse.m_21051_(Attributes.f_22284_);
                // A negative attribute value is clamped to 0, and any failure reading it leaves
                // armour at 0, so the horse still gives its other bonuses.
                if (attr != null) armour = Math.max(0, attr.m_22135_());
            } catch (Exception ignored) {}
            // A riding horse gives 12% speed, 2 courage and 4 sight; a pack animal gives 5%, 1 and
            // 2.
            return new MountEffect(pack ? 5 : 12, armour, pack ? 1 : 2, pack ? 2.0 : 4.0);
        }
        // A boat gives 1.0 sight and nothing else.
        if (vehicle instanceof Boat) return new MountEffect(0, 0, 0, 1.0);
        return NONE;
    }
}
