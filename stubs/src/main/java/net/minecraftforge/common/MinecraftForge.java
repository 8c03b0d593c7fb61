// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.standin.EventBus;

/** Holds the Forge (game) event bus. */
public class MinecraftForge {
    public static final IEventBus EVENT_BUS = new EventBus("forge");
}
