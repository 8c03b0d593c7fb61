// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.fml.event.lifecycle;

/** Posted on the mod bus once registries are filled and configs loaded. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
