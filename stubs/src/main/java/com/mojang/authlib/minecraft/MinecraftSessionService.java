// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Map;

public interface MinecraftSessionService {
    GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure);

    Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile, boolean requireSecure);
}
