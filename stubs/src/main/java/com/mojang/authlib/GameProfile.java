// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.Objects;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }

    public PropertyMap getProperties() { return properties; }

    /**
     * A blank name such as a single space counts as complete here; authlib's check treats blank
     * names as incomplete.
     */
    public boolean isComplete() { return id != null && name != null && !name.isEmpty(); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof GameProfile g && Objects.equals(id, g.id) && Objects.equals(name, g.name);
    }

    @Override public int hashCode() { return Objects.hash(id, name); }

    @Override public String toString() { return "GameProfile[id=" + id + ", name=" + name + "]"; }
}
