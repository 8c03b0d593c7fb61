/*
 * Builds a string key naming the world the client is in, tagged sp: or mp:.
 */
package com.lannoto.insanitywithothers.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelResource;

public final class ClientWorlds {
    private ClientWorlds() {}

    // Identifies the current world: save path (plus seed) in singleplayer, server address in multiplayer
    public static String key() {
        var mc = Minecraft.m_91087_();
        if (mc.m_91091_() && mc.m_91092_() != null) {
            var server = mc.m_91092_();
            String path = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().toString();
            long seed;
            // If the seed cannot be read, the key falls back to the path alone, so the same save
            // can yield two different keys.
            try {
                seed = server.m_129910_().m_246337_().m_245499_();
            } catch (Exception ex) {

                return "sp:" + path;
            }
            return "sp:" + path + "@" + seed;
        } else {
            var data = mc.m_91089_();
            // When the server data is null, the key is an empty string.
            return data != null ? "mp:" + data.f_105363_ : "";
        }
    }
}
