// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** A block's sounds, named by the material ("stone" -> minecraft:block.stone.break). */
public class SoundType {
    public static final SoundType f_56736_ = new SoundType("wood");
    public static final SoundType f_56739_ = new SoundType("gravel");
    public static final SoundType f_56740_ = new SoundType("grass");
    public static final SoundType f_56742_ = new SoundType("stone");
    public static final SoundType f_56743_ = new SoundType("metal");
    public static final SoundType f_56744_ = new SoundType("glass");
    public static final SoundType f_56745_ = new SoundType("wool");
    public static final SoundType f_56746_ = new SoundType("sand");

    private final String material;
    /**
     * Fixed at 1 for every type; the game takes volume and pitch in its constructor.
     */
    public final float f_56727_ = 1.0F;
    public final float f_56728_ = 1.0F;

    public SoundType(String material) { this.material = material; }

    /**
     * Builds a new event on each call; the game returns events stored in the type.
     */
    private SoundEvent event(String what) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + material + "." + what)); }

    /** getVolume */
    public float m_56773_() { return f_56727_; }
    /** getPitch */
    public float m_56774_() { return f_56728_; }
    /** getBreakSound */
    public SoundEvent m_56775_() { return event("break"); }
    /** getStepSound */
    public SoundEvent m_56776_() { return event("step"); }
    /** getPlaceSound */
    public SoundEvent m_56777_() { return event("place"); }
    /** getHitSound */
    public SoundEvent m_56778_() { return event("hit"); }
    /** getFallSound */
    public SoundEvent m_56779_() { return event("fall"); }
}
