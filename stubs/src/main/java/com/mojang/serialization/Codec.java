// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** A JSON decoder (the stand-in's whole codec: Forge reads data files with it). */
@FunctionalInterface
public interface Codec<A> {
    /** Stand-in: reads a value from JSON. */
    A decode(JsonElement json);

    static <A> Codec<A> unit(A value) { return json -> value; }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public A decode(com.google.gson.JsonObject object) {
                if (!object.has(name)) throw new IllegalArgumentException("No key " + name + " in " + object);
                return self.decode(object.get(name));
            }
        };
    }
}
