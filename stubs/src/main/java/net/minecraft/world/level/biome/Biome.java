// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.biome;

public class Biome {
    private final float temperature;
    private final MobSpawnSettings mobs;

    public Biome(float temperature, MobSpawnSettings mobs) { this.temperature = temperature; this.mobs = mobs; }

    /** getBaseTemperature */
    public float m_47554_() { return temperature; }
    /** getMobSettings */
    public MobSpawnSettings m_47518_() { return mobs; }
}
