// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's view of the world. Client and server run in one process, so it shares the server level's world. */
public class ClientLevel extends Level {
    public ClientLevel(Level shared) {
        super(shared);
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        return this.allEntities();
    }
}
