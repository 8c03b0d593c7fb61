// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

/** One or more fields of a JSON object. */
public abstract class MapCodec<A> {
    /** Stand-in: reads this codec's fields out of an object. */
    public abstract A decode(JsonObject object);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(this::decode); }

    public Codec<A> codec() { return json -> decode(json.getAsJsonObject()); }
}
