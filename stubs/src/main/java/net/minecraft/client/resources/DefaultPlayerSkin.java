// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** The skins a player has before (or without) a downloaded one. */
public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png");

    private DefaultPlayerSkin() {}

    /** getDefaultSkin */
    public static ResourceLocation m_118627_(UUID uuid) {
        return isSlim(uuid) ? ALEX : STEVE;
    }

    /** getSkinModelName: "slim" or "default". */
    public static String m_118629_(UUID uuid) {
        return isSlim(uuid) ? "slim" : "default";
    }

    private static boolean isSlim(UUID uuid) {
        return (uuid.hashCode() & 1) == 1;
    }
}
