// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

/** One Capability object per type name. */
public class CapabilityManager {
    private static final Map<String, Capability<?>> BY_NAME = new HashMap<>();

    public static <T> Capability<T> get(CapabilityToken<T> token) { return get(token.typeName()); }

    @SuppressWarnings("unchecked")
    static synchronized <T> Capability<T> get(String name) {
        return (Capability<T>) BY_NAME.computeIfAbsent(name, Capability::new);
    }
}
