// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {
    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
        this.metadata = metadata;
    }

    public String getUrl() { return url; }

    /**
     * Keeps any extension; authlib returns the base name without one.
     */
    public String getHash() { return url.substring(url.lastIndexOf('/') + 1); }

    public String getMetadata(String key) { return metadata == null ? null : metadata.get(key); }

    public enum Type { SKIN, CAPE, ELYTRA }
}
