// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** The physical side this process runs as; the loader sets it before the mod loads. */
public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
