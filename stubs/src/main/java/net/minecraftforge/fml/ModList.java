// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.fml;

import java.util.Set;

/** The loaded mods: only this one (other mods the compat classes look for are absent). */
public class ModList {
    private static final ModList INSTANCE = new ModList(Set.of("minecraft", "forge", "insanitywithothers"));
    private final Set<String> ids;

    private ModList(Set<String> ids) { this.ids = ids; }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return ids.contains(modId); }
}
