// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.standin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads a block state written as the game writes it: "minecraft:red_bed[facing=south,part=head]" (the id alone gives the default state). */
public final class BlockStates {
    private BlockStates() {}

    public static BlockState parse(String text) {
        String s = text.trim();
        int open = s.indexOf('[');
        String id = open < 0 ? s : s.substring(0, open);
        ResourceLocation loc = new ResourceLocation(id);
        if (!BuiltInRegistries.f_256975_.m_7804_(loc)) throw new IllegalArgumentException("Unknown block: " + id);
        Block block = BuiltInRegistries.f_256975_.m_7745_(loc);
        BlockState state = block.m_49966_();
        if (open < 0) return state;
        if (!s.endsWith("]")) throw new IllegalArgumentException("Missing ] in " + text);
        String body = s.substring(open + 1, s.length() - 1).trim();
        if (body.isEmpty()) return state;
        for (String pair : body.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length != 2) throw new IllegalArgumentException("Expected name=value: " + pair);
            // A property named twice takes its last value here, while the game's block state
            // parser rejects a repeated property.
            state = with(state, kv[0].trim(), kv[1].trim());
        }
        return state;
    }

    private static BlockState with(BlockState state, String name, String value) {
        for (Property<?> p : state.m_61147_()) {
            if (p.m_61708_().equals(name)) return set(state, p, value);
        }
        throw new IllegalArgumentException("Block " + state.m_60734_().id() + " has no property " + name);
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> p, String value) {
        T v = p.m_6215_(value).orElseThrow(() -> new IllegalArgumentException("Bad value " + value + " for " + p.m_61708_()));
        return state.m_61124_(p, v);
    }

    /** Air, for callers that need a fallback. */
    public static BlockState air() { return Blocks.f_50016_.m_49966_(); }
}
