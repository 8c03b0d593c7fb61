// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.common.capabilities;

import net.jodah.typetools.TypeResolver;

/** Subclassed anonymously (new CapabilityToken<IFoo>(){}) so the capability's type can be read. */
public abstract class CapabilityToken<T> {
    protected CapabilityToken() {}

    String typeName() {
        Class<?> type = TypeResolver.resolveRawArgument(CapabilityToken.class, getClass());
        return type == TypeResolver.Unknown.class ? getClass().getName() : type.getName();
    }
}
