// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/** Makes the mod's channels. */
public class NetworkRegistry {
    /** The version a peer without the channel reports. */
    public static final String ABSENT = "ABSENT";
    /** The version a vanilla peer reports. */
    public static final String ACCEPTVANILLA = "ALLOWVANILLA";

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        // Both ends here are this same mod, so each must accept the version it announces.
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version))
            throw new IllegalStateException("channel " + name + " refuses its own version " + version);
        return new SimpleChannel(name, version);
    }
}
